// Stand-in for the ehoo SMS pay SDK: one payment. start() answers on the main thread with an
// unpaid ResultBean (not success, no hidden message, detail code 0), which reaches the caller's
// onFailed. Only a test may make it answer paid, through setPaidForTest.
package com.ehoo.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Pay {
	private static final String TAG = "Pay";

	private static volatile boolean sPaidForTest = false;

	private PayOption mOption;
	private OnPayListener mListener;

	public Pay(Context context) {
	}

	/** For tests only: makes later payments answer paid. */
	public static void setPaidForTest(boolean paid) {
		sPaidForTest = paid;
	}

	public void setPayOptions(PayOption option) {
		mOption = option;
	}

	public void setOnPayListener(OnPayListener listener) {
		mListener = listener;
	}

	public void start() {
		final OnPayListener listener = mListener;
		final ResultBean result = new ResultBean(sPaidForTest, false, 0, 0);
		Log.e(TAG, "start: order " + (mOption == null ? null : mOption.mOrderId) + " -> "
				+ (result.isSuccess() ? "paid (test)" : "unpaid"));
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onPostPayResult(result);
			}
		});
	}
}
