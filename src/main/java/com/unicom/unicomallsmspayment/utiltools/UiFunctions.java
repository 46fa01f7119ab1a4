/*
 * Shows the two dialogs of the payment flow: an exit dialog that cannot be closed with Back, whose
 * message is also stored in the shared static error string, and a spinner that the user cannot
 * cancel.
 */
package com.unicom.unicomallsmspayment.utiltools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.unicom.unicomallsmspayment.SshellSMSMainActivity;

/**
 * 常用界面相关方法类
 * 
 */
public class UiFunctions {

	/**
	 * 点击确定按钮退出计费验证界面
	 * 
	 * @param activity
	 * @param msg
	 * @param dialogType
	 */
	public static void exitDialog(Activity activity, String msg, int dialogType) {
		// Stored before the dialog is shown because ExitClickListener passes ERROR_STR to
		// paymentResult when the exit button is clicked.
		SshellSMSMainActivity.ERROR_STR = msg;
		Exitdialog dialog = new Exitdialog(activity, dialogType);
		dialog.setTitle(msg);
		// BackKeyListener consumes Back, so only the dialog's own controls can close it.
		dialog.setOnKeyListener(new BackKeyListener());
		dialog.show();
	}

	/**
	 * 等待界面的设定
	 * 
	 * @param title
	 * @param dialogWaiting
	 * @param self
	 */
	public static void startWaitDialog(String title, ProgressDialog dialogWaiting,
			Context self) {
		dialogWaiting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The title is fixed, and the title argument becomes the message; because the dialog
		// cannot be cancelled, the caller must dismiss it.
		dialogWaiting.setTitle("请稍等");
		dialogWaiting.setMessage(title);
		dialogWaiting.setIndeterminate(false);
		dialogWaiting.setCancelable(false);
		dialogWaiting.show();
	}
}
