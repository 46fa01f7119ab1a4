/*
 * Single-method callback that delivers an integer result code.
 */
package com.mellario.pay.wechat.util;

public interface WxPayCallBack {
	public void onCallBack(int resultCode);
}
