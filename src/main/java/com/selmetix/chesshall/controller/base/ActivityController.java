/*
 * Ties an Activity to a controller object. A subclass of BaseControlledActivity calls
 * bindController, which creates the controller class by reflection, gives it the activity and
 * arguments, runs its onCreate and pushes it onto the shared ActivityControllerManager stack. The
 * activity then forwards resume, pause, destroy and back presses to the controller, and the
 * controller's onDestory removes it from the stack again. The helper methods delegate to the bound
 * activity and return null or do nothing when none is set.
 */
package com.selmetix.chesshall.controller.base;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.selmetix.chesshall.statistics.Statistics;

/**
 * 对应Activity基类
 */
public abstract class ActivityController extends BaseController {
	private static final String TAG = ActivityController.class.getSimpleName();

	private BaseControlledActivity mContext;

    /**
     * 构造一个Activity控制器
     * @param context	对应的Activity
     * @param clazz		需要创建的控制器类型
     * @param argments	控制器构造数据
     * @return			Activity控制器
     */
	private static ActivityController newController(BaseControlledActivity context,
			Class<? extends ActivityController> clazz, Bundle argments) {
		// The controller is pushed only after onCreate returns. If creating it or onCreate throws,
		// the error is logged and null is returned, so the activity runs with no controller and
		// its forwarding checks skip it.
		ActivityController controller = null;
		try {
			controller = clazz.newInstance();
			// This assigns this class's private field, which shadows BaseController's protected
			// mContext. getContext is overridden below so that inherited helpers such as
			// getLocalLoader see this activity.
			controller.mContext = context;
			controller.mArgments = argments;
			controller.onCreate(argments);

			ActivityControllerManager.getInstance().pushController(controller);
		} catch (Exception e) {
			Log.e(TAG, "make activity controller [" + clazz.getSimpleName() + "] failed!", e);
			controller = null;
		}
		return controller;
	}

	@Override
	public void onDestory() {
		super.onDestory();
		ActivityControllerManager.getInstance().removeController(this);
	}

	@Override
	public BaseControlledActivity getContext() {
		return mContext;
	}

	public View findViewById(int id) {
		return mContext != null ? mContext.findViewById(id) : null;
	}
	public FragmentManager getFragmentManager() {
		return mContext != null ? mContext.getFragmentManager() : null;
	}
	public LoaderManager getLoaderManager() {
		return mContext != null ? mContext.getLoaderManager() : null;
	}

	public void finish() {
		if (mContext != null) {
			mContext.finish();
		}
	}

	public void setResult(int resultCode, Intent data) {
		if (mContext != null) {
			mContext.setResult(resultCode, data);
		}
	}

    /**
     * 受控的Activity类，用于在对应的Activity类（继承于该类）中捆绑一个ActivityController的子类。
     */
	public static class BaseControlledActivity extends Activity {
		/**
		 * Null until bindController runs, and set back to null after destruction so that later
		 * callbacks skip it.
		 */
		private ActivityController mController;

		@Override
		protected void onResume() {
			super.onResume();
			Statistics.onResume(this, getClass().getSimpleName());
			if (mController != null) {
				mController.onResume();
			}
		}

		@Override
		protected void onPause() {
			super.onPause();
			Statistics.onPause(this);
			if (mController != null) {
				mController.onPause();
			}
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			if (mController != null) {
				mController.onDestory();
				mController = null;
			}
		}

		protected void bindController(Class<? extends ActivityController> clazz) {
			bindController(clazz, null);
		}

		protected void bindController(Class<? extends ActivityController> clazz, Bundle argments) {
			mController = ActivityController.newController(this, clazz, argments);
		}

        /**
         * 获取对应Activity捆绑的控制器
         */
		public ActivityController getController() {
			return mController;
		}
		
		@Override
		public void onBackPressed() {
			// The controller sees the back press first. The default handling runs only when there
			// is no controller or its onBackPressed returns false.
			if (mController == null || !mController.onBackPressed()) {
				super.onBackPressed();
			}
		}
	}
}
