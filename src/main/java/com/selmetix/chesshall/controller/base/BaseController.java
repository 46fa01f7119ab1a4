/*
 * Common base for controllers that hold screen logic apart from Android components. It defines
 * empty lifecycle hooks, reaches the model loaders through the current context, starts secondary
 * or little-game activities, and creates ControllerComponent helpers bound to itself. Navigation
 * checks the top of the ActivityControllerManager stack so that a page already in front is not
 * started again.
 */
package com.selmetix.chesshall.controller.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selmetix.chesshall.controller.MainActivityController;
import com.selmetix.chesshall.controller.SecondaryPageController;
import com.selmetix.chesshall.littlegames.LittleGamesAvtivity;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.ModelLoaderLocal;
import com.selmetix.chesshall.model.ModelLoaderNetwork;
import com.selmetix.chesshall.view.SecondaryActivity;

/**
 * BaseController
 * 行为逻辑控制器的基类。Controller类仅针对行为做逻辑控制
 * 包括提供获取数据模型的方法等。
 * 例如控制Fragment行为的FragmentController；控制View行为的ViewController；控制Activity行为的ActivityController
 */
public abstract class BaseController {

	private static final String TAG = BaseController.class.getSimpleName();

	/**
	 * Set by the owning fragment or view binder. ActivityController keeps its own field instead
	 * and overrides getContext.
	 */
	protected Context mContext;
	protected Bundle mArgments;

	protected BaseController() {
	}

	public void onCreate(Bundle argments) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestory() {
	}

	/**
	 * 系统返回键操作
	 * @return		true:拦截返回键 false:返回键有效
	 */
	public boolean onBackPressed() {
		// The default false lets the caller fall through to the system back handling.
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * 获取对应的Activity实例
	 * @return
	 */
	public Context getContext() {
		return mContext;
	}

	public Bundle getArgments() {
		return mArgments;
	}

	/***********************************************************
	 * 获取数据部分
	 ***********************************************************/
	public ModelLoaderLocal getLocalLoader() {
		// Calls getContext() rather than reading mContext, so that subclasses which override it,
		// such as ActivityController, supply the context.
		return ModelLoader.getInstance(getContext()).getLocalLoader();
	}

	public ModelLoaderNetwork getNetworkLoader() {
		return ModelLoader.getInstance(getContext()).getNetworkLoader();
	}

    /**
     * 进入二级页面
     * @param page 	二级界面序号
     */
	public void enterSecondaryPage(int page) {
		enterSecondaryPage(page, null);
	}
	public void enterSecondaryPage(int page, Bundle argments) {
		// Only the upper bound is checked; negative page values pass.
		if (page >= SecondaryPageController.getAllPageCount()) {
			Log.e(TAG, "#enterSecondaryPage:page=" + page + " out of index");
			return;
		}

		// When the stack is empty nothing is started, because the intent is built only inside the
		// non-null branch.
		BaseController topController = ActivityControllerManager.getInstance().getLastController();
		if (topController != null) {
			if (topController.getClass().equals(SecondaryActivity.getControllerByPageIndex(page))) {
				Log.e(TAG, "#current page is page " + page + ", no need start again!");
			} else {

				Intent intent = new Intent(getContext(), SecondaryActivity.class);
				if (argments != null) {
					intent.putExtras(argments);
				} 
				
				// The argments extras are copied first, so a "page" or "fromPrimaryLevel" key in
				// them is overwritten by these values.
				intent.putExtra("page", page);
				if (this instanceof MainActivityController) {
					intent.putExtra("fromPrimaryLevel", true);
				} else {
					intent.putExtra("fromPrimaryLevel", false);
				}
				getContext().startActivity(intent);
			}
		}
	}

	public void enterLittleGamePage(int page) {
		enterLittleGamePage(page, null);
	}
	public void enterLittleGamePage(int page, Bundle argments) {
		// Pages 3 and above are ignored. The duplicate check below compares against
		// SecondaryActivity's page-to-controller mapping.
		if(page >= 3)
			return;
		BaseController topController = ActivityControllerManager.getInstance().getLastController();
		if (topController.getClass().equals(SecondaryActivity.getControllerByPageIndex(page))) {
			Log.e(TAG, "#current page is page " + page + ", no need start again!");
		} else {
			Intent intent = new Intent(getContext(), LittleGamesAvtivity.class);
			if (argments != null) {
				intent.putExtras(argments);
			}
			intent.putExtra("page", page);
			getContext().startActivity(intent);
		}
	}

	/**
	 * 创建Controller Component实例(用来提供给其他Controller调用)
	 * @param c		Controller component
	 * @return		Component的实例
	 */
	public <T extends ControllerComponent> T getComponent(Class<T> c) {
		ControllerComponent component = null;
		try {
			// Each call builds a fresh component and nothing is cached, so state held in one
			// instance is not seen by later calls. The method returns null if the class cannot be
			// created, for example when it has no accessible no-argument constructor.
			component = c.newInstance();
			component.setController(this);
		} catch (Exception e) {
			Log.e(TAG, "Failed to new component " + c.getSimpleName(), e);
			component = null;
		}
		return (T)component;
	}

}
