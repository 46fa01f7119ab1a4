/*
 * Click handler for a dialog's continue control. It closes the dialog, copies the payment
 * parameters from its map into a Bundle and starts SshellSMSMainActivity with them. It then passes
 * the caller's listener to that activity's static listenerHandler as a what-0 message.
 */
package com.unicom.unicomallsmspayment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import java.util.Map;

final class ContinuePayClickListener implements View.OnClickListener {
	
	private final Dialog dialog;
	
	private final Map params;
	
	private final Activity activity;
	
	private final PaymentListener listener;
	
	ContinuePayClickListener(Dialog dialog, Map params, Activity activity, PaymentListener listener) {
		this.dialog = dialog;
		this.params = params;
		this.activity = activity;
		this.listener = listener;
	}
	
	@Override
	public final void onClick(View paramView) {
		dialog.cancel();
		Bundle bundle = new Bundle();
		// String.valueOf turns a missing key into the text "null" rather than failing.
		// PaymentHandler case 2 builds the same keys from Payment.payParams, so change both
		// together.
		bundle.putString("appKey", String.valueOf(params.get("appKey")));
		bundle.putString("productId", String.valueOf(params.get("productId")));
		bundle.putString("productName", String.valueOf(params.get("productName")));
		bundle.putString("money", String.valueOf(params.get("money")));
		bundle.putString("serviceTel", String.valueOf(params.get("serviceTel")));
		bundle.putString("gameName", String.valueOf(params.get("gameName")));
		bundle.putString("cpName", String.valueOf(params.get("cpName")));
		// The map's customorderno value travels under the key cpDefine.
		bundle.putString("cpDefine",  String.valueOf(params.get("customorderno")));
		bundle.putString("channelId", String.valueOf(params.get("channelId")));
		
		Intent intent = new Intent(activity, SshellSMSMainActivity.class);
		intent.putExtras(bundle);
		// If SshellSMSMainActivity is already in the task, the activities above it are cleared and
		// that instance receives the intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		
		Message message = new Message();
		message.what = 0;
		message.obj = listener;
		SshellSMSMainActivity.listenerHandler.sendMessage(message);
	}

}
