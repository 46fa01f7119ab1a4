/*
 * Attaches a controller to a View that is already inflated. bindController creates the controller
 * by reflection, gives it the context, view and arguments, then runs its onCreate, and returns
 * null if any step throws.
 */
package com.selmetix.chesshall.controller.base;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * 对应View基类
 */
public abstract class ViewController extends BaseController {

	private static final String TAG = ViewController.class.getSimpleName();

	private View mView;

	public static ViewController bindController(Context context, View view, 
			Class<? extends ViewController> clazz, Bundle argments) {
		ViewController controller = null;

		try {
			controller = clazz.newInstance();

			controller.mContext = context;
			controller.mView = view;
			controller.mArgments = argments;

			controller.onCreate(argments);
		} catch (Exception e) {
			controller = null;
			Log.e(TAG, "make view controller [" + clazz.getSimpleName() + "] failed!", e);
		}
		return controller;
	}

	protected ViewController() {

	}

	public View getView() {
		return mView;
	}

	/**
	 * Searches only within the bound view's subtree, and returns null when no view is bound.
	 */
	protected View findViewById(int id) {
		return mView != null ? mView.findViewById(id) : null;
	}
}
