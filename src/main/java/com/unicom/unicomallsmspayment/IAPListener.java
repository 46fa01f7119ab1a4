/*
 * Relays the SMS purchase SDK's billing result to the Handler: message 0 first, then message 4
 * when the code is 1001, or otherwise message 5 carrying the SDK's reason text.
 */
package com.unicom.unicomallsmspayment;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

import mm.yp.purchasesdk.OnSMSPurchaseListener;
import mm.yp.purchasesdk.YPPurchase;

public class IAPListener implements OnSMSPurchaseListener {
	/**
	 * Supplied by the caller; every result is posted here, so it is handled on that Handler's
	 * thread.
	 */
	private Handler handler;

	public IAPListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onBillingFinish(int code, HashMap hashMap) {
		if (code == 1001) {
			// 发送回调请求

			this.handler.sendEmptyMessage(0);
			this.handler.sendEmptyMessage(4);
		} else {
			System.out.println("code=" + code);
			this.handler.sendEmptyMessage(0);
			Message msg = new Message();
			msg.what = 5;
			msg.obj = YPPurchase.getReason(code);
			this.handler.sendMessage(msg);
		}
	}
}
