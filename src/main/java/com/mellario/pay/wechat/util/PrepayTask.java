/*
 * Runs one prepay POST off the caller's thread and decodes the reply through DataProcess.b and
 * Gson into the owner's response. It then notifies the owner's current listener on this worker
 * thread.
 */
package com.mellario.pay.wechat.util;

import android.content.Context;

import com.mellario.payment.android.model.common.ResponseInfos;
import com.mellario.payment.android.util.DataProcess;

final class PrepayTask implements Runnable {
	
	final PrepayRequester owner;
	
	private final Context context;
	private final String requestBody;
	
	PrepayTask (PrepayRequester owner, Context context, String requestBody) {
		this.owner = owner;
		this.context = context;
		this.requestBody = requestBody;
	}

	@Override
	public final void run() {
		final byte[] postResult = HttpUtils.post(context, "http://pay-server.example:8077/android/third/commit.do" , requestBody);
		try {
			// A null post result makes this throw; the catch leaves owner.response unchanged and
			// the listener is still called.
			String responseStr = new String(postResult);
			responseStr = DataProcess.b(responseStr);
			owner.response = JsonUtils2.fromJson(responseStr, new ResponseInfosType(this).getType());
		} catch (Exception e) {
		}
		// The listener is read only now, so a reset before the reply suppresses the call but the
		// response is still stored.
		if (owner.listener != null) {
			owner.listener.onResponse(owner.response);
		}
	}

}
