/*
 * Keeps one process-wide stack of live controllers in order of creation, so other code can find
 * the root or topmost controller or unwind back to the main screen. Activity controllers push
 * themselves when created and remove themselves when destroyed. The pop methods call finish on
 * each activity controller they pop.
 */
package com.selmetix.chesshall.controller.base;

import com.selmetix.chesshall.controller.MainActivityController;

import java.util.Stack;

/**
 * Activity控制器管理类
 */
public final class ActivityControllerManager {
	private static final String TAG = ActivityControllerManager.class.getSimpleName();

	private static final ActivityControllerManager instance = new ActivityControllerManager();
	/**
	 * Index 0 holds the oldest controller and peek returns the newest.
	 */
	private Stack<BaseController> mControllerStack;

	public static synchronized ActivityControllerManager getInstance() {
		return instance;
	}

	private ActivityControllerManager() {
		mControllerStack = new Stack<BaseController>();
	}

	public void pushController(BaseController controller) {
		// 不要把同样的连续的多次压入
		if (mControllerStack.isEmpty() || mControllerStack.peek() != controller) {
			mControllerStack.push(controller);
		}
	}

	public void removeController(BaseController controller) {
		if (!mControllerStack.isEmpty()) {
			// Stack.remove drops only the first occurrence, counting from the bottom.
			mControllerStack.remove(controller);
		}
	}
	
	public BaseController getRootController() {
		return mControllerStack.isEmpty() ? null
				: mControllerStack.elementAt(0);
	}
	
	public BaseController getLastController() {
		return mControllerStack.isEmpty() ? null
				: mControllerStack.peek();
	}

	public void popToMainContoller() {
		// Stops at the first MainActivityController from the top, which stays on the stack; if
		// there is none, the stack is emptied. The popped controllers are already gone when their
		// own onDestory later tries to remove them.
		while (!mControllerStack.isEmpty() && !(mControllerStack.peek() instanceof MainActivityController)) {
            BaseController controller = mControllerStack.pop();
            // 只结束ActivityController，不包括FragmentController
            if (controller != null && controller instanceof ActivityController) {
                ((ActivityController)controller).finish();
            }
		}
	}

	public void popAll() {
		while (!mControllerStack.isEmpty()) {
            BaseController controller = mControllerStack.pop();
            // 只结束ActivityController，不包括FragmentController
            if (controller != null && controller instanceof ActivityController) {
                ((ActivityController)controller).finish();
            }
		}
	}

	public void empty() {
		mControllerStack.clear();
	}

	public void dump() {
	}
}
