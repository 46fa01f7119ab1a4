/*
 * Turns the plugin's result broadcast into a single WxPayResultListener call for the WxPayLauncher
 * that registered this receiver.
 */
package com.mellario.pay.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class WxPayResultReceiver extends BroadcastReceiver {
	
	final WxPayLauncher owner;
	
	WxPayResultReceiver (WxPayLauncher owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (owner.activity != null) {
			owner.activity.setStartRequested(false);
		}

		// Unregisters on the first delivery, so each startPay yields at most one result.
		owner.unregisterResultReceiver();

		if (intent.getAction().equals(owner.prepayId)) {
			// A missing extra gives -1, which falls to the default branch and reports the code,
			// e.g. "(-1)".
			int result = intent.getIntExtra("result", -1);
			if (owner.callback != null) {
				switch (result) {
				case 10000:
					owner.callback.onResult(true, "订单支付成功！");
					break;
				case 10001:
					owner.callback.onResult(false, "用户取消支付！");
					break;
				case 10002:
					owner.callback.onResult(false, "订单支付失败！");
					break;
				default:
					owner.callback.onResult(false, "未知错误！(" + result + ")");
					break;
				}
			}
			owner.callback = null;
		}
	}

}
