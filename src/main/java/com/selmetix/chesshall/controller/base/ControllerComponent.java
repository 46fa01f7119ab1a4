/*
 * Base for helper objects attached to a controller. getContext and getComponent route through the
 * controller stored by setController, which BaseController.getComponent calls right after it
 * creates the instance.
 */
package com.selmetix.chesshall.controller.base;

import android.content.Context;

/**
 * 所有Controller中需要引用的Component的基类。
 * 
 * 记住：
 * 1.Controller Component仅是提供给Controller调用的功能模块。
 * 2.所有的Controller Component都必须预先继承自该类。
 */
public abstract class ControllerComponent {
	private BaseController mController;

	public BaseController getController() {
		return mController;
	}

	public void setController(BaseController controller) {
		mController = controller;
	}
	
	public Context getContext() {
		return mController.getContext();
	}

	public <T extends ControllerComponent> T getComponent(Class<T> c) {
		return mController.getComponent(c);
	}
}
