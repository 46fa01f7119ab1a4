/*
 * Swallows the Back key on a dialog: returning true for KEYCODE_BACK marks the event as handled so
 * the dialog stays open, while every other key returns false and passes through.
 */
package com.unicom.unicomallsmspayment.utiltools;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * 对话框的监听
 * 
 */
final class BackKeyListener implements DialogInterface.OnKeyListener {

	@Override
	public final boolean onKey(DialogInterface dialogInterface, int keyCode,
			KeyEvent event) {
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			return true;
		}		
		return false;
	}
}
