/*
 * Both show methods dismiss the current dialog before anything else, so a null or finishing
 * activity still loses its old dialog and gets no new one. New dialogs are not cancelable, and one
 * is remembered only after it showed without error.
 */
package com.mellario.pay.wechat.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

/**
 * Holds the one dialog the pay screen shows; each new one replaces the last.
 */
public final class DialogHelper {
	private static final String TAG = "DialogHelper";

	private Dialog mDialog = null;

	public final void showProgress(Activity activity, String title, String msg) {
		dismiss();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		ProgressDialog progress = new ProgressDialog(activity);
		progress.setTitle(title);
		progress.setMessage(msg);
		progress.setCancelable(false);
		show(progress);
	}

	public final void showAlert(Activity activity, String title, String msg,
			DialogInterface.OnClickListener listener) {
		dismiss();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		AlertDialog alert = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton("确定", listener)
				.setCancelable(false)
				.create();
		show(alert);
	}

	public final void dismiss() {
		if (mDialog != null) {
			try {
				mDialog.dismiss();
			} catch (Exception e) {
				Log.e(TAG, "dismiss failed", e);
			}
			// Cleared even when dismiss threw, so the next call does not try the same dialog
			// again.
			mDialog = null;
		}
	}

	private void show(Dialog dialog) {
		try {
			dialog.show();
			// Stays null when show fails, leaving nothing for dismiss to close.
			mDialog = dialog;
		} catch (Exception e) {
			Log.e(TAG, "show failed", e);
		}
	}
}
