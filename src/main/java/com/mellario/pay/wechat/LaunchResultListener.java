package com.mellario.pay.wechat;

/**
 * Passes the plugin's pay result to the pay handler: 6 shows "支付成功", 7 "支付失败", with the text.
 */
final class LaunchResultListener implements WxPayResultListener {
	final WxPay owner;

	LaunchResultListener(WxPay owner) {
		this.owner = owner;
	}

	@Override
	public final void onResult(boolean result, String innerMsg) {
		owner.handler.obtainMessage(result ? 6 : 7, innerMsg).sendToTarget();
	}
}
