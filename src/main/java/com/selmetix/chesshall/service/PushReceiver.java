package com.selmetix.chesshall.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.selmetix.chesshall.common.EventDispatcher;

/**
 * Keeps the push ids where the hall reads them and tells the hall the bind succeeded, so it sends
 * them to its server.
 */
public class PushReceiver extends PushMessageReceiver {
	private static final String TAG = PushReceiver.class.getSimpleName();

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
		if (errorCode != 0) {
			Log.e(TAG, "Push bind failed: " + errorCode);
			return;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("BaiduPushUserId", userId);
		editor.putString("BaiduPushChannelId", channelId);
		editor.commit();
		EventDispatcher.dispatch("BAIDU_PUSH_BIND_SUCCESS");
	}
}
