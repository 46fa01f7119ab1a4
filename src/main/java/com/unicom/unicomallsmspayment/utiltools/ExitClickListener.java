/*
 * Click handler for an exit dialog's button: it dismisses the dialog, reports the dialog's type
 * together with the shared static ERROR_STR to the static result listener, then finishes the
 * activity held by the dialog.
 */
package com.unicom.unicomallsmspayment.utiltools;

import android.view.View;

import com.unicom.unicomallsmspayment.SshellSMSMainActivity;

/**
 * 退出点击
 * 
 */
final class ExitClickListener implements View.OnClickListener {
	private Exitdialog dialog;

	ExitClickListener(Exitdialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
		SshellSMSMainActivity.listener.paymentResult(dialog.dialogType,
				SshellSMSMainActivity.ERROR_STR);
		dialog.activity.finish();
	}
}
