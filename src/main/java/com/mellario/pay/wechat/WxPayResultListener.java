/*
 * Receives one payment outcome as a success flag plus a user-facing message.
 */
package com.mellario.pay.wechat;

public interface WxPayResultListener {
	public void onResult(boolean result, String innerMsg);
}
