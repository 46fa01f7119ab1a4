/*
 * Handler that dispatches the payment flow's numbered messages using Payment's static state. Code
 * 0 dismisses the progress dialog, 1 shows the init dialog, 2 opens the SMS payment screen, 3
 * reports code 1 with the message text to the listener, and 4 starts the direct verification task
 * on a new thread. Any other code is ignored.
 */
package com.unicom.unicomallsmspayment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class PaymentHandler extends Handler {

	@Override
	public final void handleMessage(Message message) {
		super.handleMessage(message);
		switch (message.what) {
		case 0:
			Payment.progressDialog.dismiss();
			break;
		case 1:
			Payment.initDialog(Payment.activity, Payment.payParams, Payment.listener);
			break;
		case 2:
			// Uses the same keys, and the same "null" text for missing values, as
			// ContinuePayClickListener builds from its own map; keep the two in step.
			Bundle bundle = new Bundle();
			bundle.putString("appKey", String.valueOf(Payment.payParams.get("appKey")));
			bundle.putString("productId", String.valueOf(Payment.payParams.get("productId")));
			bundle.putString("productName", String.valueOf(Payment.payParams.get("productName")));
			bundle.putString("money", String.valueOf(Payment.payParams.get("money")));
			bundle.putString("serviceTel", String.valueOf(Payment.payParams.get("serviceTel")));
			bundle.putString("gameName", String.valueOf(Payment.payParams.get("gameName")));
			bundle.putString("cpName", String.valueOf(Payment.payParams.get("cpName")));
			bundle.putString("cpDefine",  String.valueOf(Payment.payParams.get("customorderno")));
			bundle.putString("channelId", String.valueOf(Payment.payParams.get("channelId")));
			
			Intent intent = new Intent(Payment.activity, SshellSMSMainActivity.class);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Payment.activity.startActivity(intent);
			
			// After the screen starts, the listener is handed over through the static
			// listenerHandler as a what-0 message.
			Message message1 = new Message();
			message1.what = 0;
			message1.obj = Payment.listener;
			SshellSMSMainActivity.listenerHandler.sendMessage(message1);
			break;
		case 3:
			// A null obj is reported as the text "null".
			Payment.listener.paymentResult(1, String.valueOf(message.obj));
			break;
		case 4:
			(new Thread(Payment.directVerifyTask)).start();
			break;
		}
	}

}
