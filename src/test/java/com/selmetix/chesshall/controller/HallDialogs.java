package com.selmetix.chesshall.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.selmetix.chesshall.view.custom.DialogView;

/** Finds the hall's dialogs (DialogView fragments, tagged with their type), works their views, lets answers arrive. */
final class HallDialogs {

	private HallDialogs() {
	}

	/** The dialog of this type on screen, or null. */
	static DialogView shown(Activity activity, int type) {
		DialogView view = (DialogView) activity.getFragmentManager().findFragmentByTag(String.valueOf(type));
		Dialog dialog = view == null || !view.isAdded() ? null : view.getDialog();
		return dialog != null && dialog.isShowing() ? view : null;
	}

	static void click(DialogView dialog, int id) {
		dialog.getView().findViewById(id).performClick();
	}

	static String text(DialogView dialog, int id) {
		return ((TextView) dialog.getView().findViewById(id)).getText().toString();
	}

	/** The text of view id inside the view parent (dialogs repeat ids in their slots). */
	static String text(DialogView dialog, int parent, int id) {
		return ((TextView) dialog.getView().findViewById(parent).findViewById(id)).getText().toString();
	}

	/** Gives answers already on their way a second to arrive and be handled on the main thread. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
