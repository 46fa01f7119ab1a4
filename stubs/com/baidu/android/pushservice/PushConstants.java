// Stand-in for the Baidu push SDK (outside this tree): the constants the hall and the other
// stand-in files use.
package com.baidu.android.pushservice;

public final class PushConstants {
	public static final int LOGIN_TYPE_API_KEY = 0;
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String EXTRA_METHOD = "method";
	public static final String EXTRA_ERROR_CODE = "error_msg";
	public static final String METHOD_BIND = "method_bind";

	private PushConstants() {
	}
}
