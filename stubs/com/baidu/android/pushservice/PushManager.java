// Stand-in for the Baidu push SDK's PushManager (outside this tree): a plain push service that
// binds this app on this device and hands the ids on to the app's PushMessageReceiver, as the
// SDK does after its server answers. The service gives an app one user id and a device one
// channel id; here they are made from the package name and the Android id. No message is pushed.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public final class PushManager {

	private PushManager() {
	}

	public static void startWork(Context context, int loginType, String apiKey) {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String channelId = String.valueOf(Math.abs((long) String.valueOf(device).hashCode()));
		String userId = String.valueOf(Math.abs((long) (context.getPackageName() + device).hashCode()));
		Intent intent = new Intent(PushConstants.ACTION_RECEIVE).setPackage(context.getPackageName());
		intent.putExtra(PushConstants.EXTRA_METHOD, PushConstants.METHOD_BIND);
		intent.putExtra(PushConstants.EXTRA_ERROR_CODE, 0);
		intent.putExtra("appid", apiKey);
		intent.putExtra("user_id", userId);
		intent.putExtra("channel_id", channelId);
		context.sendBroadcast(intent);
	}
}
