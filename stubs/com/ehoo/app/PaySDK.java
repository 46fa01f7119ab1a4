// Stand-in for the ehoo SMS pay SDK: merchant setup and init. Init always reports ready ("0000")
// on the main thread; payments themselves answer unpaid (see Pay).
package com.ehoo.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PaySDK {
	static String sMerId;
	static String sOpenAppId;
	static String sFeetype;

	public static void setMerID(String merId) {
		sMerId = merId;
	}

	public static void setOpenAppID(String openAppId) {
		sOpenAppId = openAppId;
	}

	public static void setFeetype(String feetype) {
		sFeetype = feetype;
	}

	public static void init(Context context, final OnInitListener listener) {
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onInitResult("0000");
			}
		});
	}
}
