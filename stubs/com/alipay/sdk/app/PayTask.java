// Stand-in for the Alipay SDK (2015-era jar form, pay(String)): no Alipay here, so every payment
// answers unpaid with resultStatus 4000 ("order failed"), which reaches the caller's onFailed.
// Only a test may make it answer paid (9000), through setPaidForTest.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {
	private static final String TAG = "PayTask";

	private static volatile boolean sPaidForTest = false;

	private final Activity mActivity;

	public PayTask(Activity activity) {
		mActivity = activity;
	}

	/** For tests only: makes later payments answer paid. */
	public static void setPaidForTest(boolean paid) {
		sPaidForTest = paid;
	}

	/** Runs on the caller's worker thread; returns the SDK's result text. */
	public String pay(String payInfo) {
		Log.e(TAG, "pay: " + (sPaidForTest ? "paid (test)" : "unpaid") + ", activity=" + mActivity);
		String status = sPaidForTest ? "9000" : "4000";
		return "resultStatus={" + status + "};memo={};result={}";
	}
}
