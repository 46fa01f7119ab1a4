// Stand-in for the ehoo SMS pay SDK: one payment. start() asks the user to confirm in a dialog drawn
// by the app's skin (the DialogProxy the SDK finds by its class name, dialog.CustomUIProxy), then
// answers on the main thread: confirmed, an unpaid ResultBean (not success, no hidden message,
// detail code 0), which reaches the caller's onFailed; cancelled, the user-cancel code. Only a test
// may make it answer paid, through setPaidForTest.
package com.ehoo.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public class Pay {
	private static final String TAG = "Pay";

	private static final String SKIN = "dialog.CustomUIProxy";
	private static final int USER_CANCELLED = 0x00010105;

	private static volatile boolean sPaidForTest = false;

	private final Context mContext;
	private PayOption mOption;
	private OnPayListener mListener;

	public Pay(Context context) {
		mContext = context;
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
		final ResultBean result = new ResultBean(sPaidForTest, false, 0, 0);
		Log.e(TAG, "start: order " + (mOption == null ? null : mOption.mOrderId) + " -> "
				+ (result.isSuccess() ? "paid (test)" : "unpaid"));
		DialogProxy skin;
		try {
			skin = (DialogProxy) Class.forName(SKIN).newInstance();
		} catch (Exception e) {
			answer(result);
			return;
		}
		HashMap<String, DialogInterface.OnClickListener> btns = new HashMap<String, DialogInterface.OnClickListener>();
		btns.put("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				answer(result);
			}
		});
		btns.put("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				answer(new ResultBean(false, false, USER_CANCELLED, 1));
			}
		});
		HashMap<String, Object> ui = new HashMap<String, Object>();
		ui.put("title", "短信支付");
		ui.put("content", "计费点 " + (mOption == null ? null : mOption.mChargePoint));
		ui.put("btns", btns);
		skin.create(mContext, ui).show();
	}

	private void answer(final ResultBean result) {
		final OnPayListener listener = mListener;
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
