package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.HallDialogs.click;
import static com.selmetix.chesshall.controller.HallDialogs.settle;
import static com.selmetix.chesshall.controller.HallDialogs.shown;
import static com.selmetix.chesshall.controller.HallDialogs.text;
import static com.selmetix.chesshall.view.custom.DialogView.DialogTypes.CHECK_UPDATE;
import static com.selmetix.chesshall.view.custom.DialogView.DialogTypes.DOWNLOAD_APK;
import static com.selmetix.chesshall.view.custom.DialogView.DialogTypes.SLIDE_GUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;
import com.selmetix.chesshall.view.custom.DialogView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** The hall's own update (CheckUpdateComponent, 0x7106): the offer, the apk download with progress, the installer. */
public class HallUpdateTest extends HallTestBase {

	@Test
	public void updateDownloadsHallWithProgressAndOpensInstaller() throws Exception {
		mServer.setHallVersion("2.1", "2.0");
		MainActivity main = launchHall();
		waitFor("the update offer", () -> shown(main, CHECK_UPDATE) != null);
		DialogView offer = shown(main, CHECK_UPDATE);
		assertEquals("2.1", text(offer, R.id.version));
		assertEquals(View.VISIBLE, offer.getView().findViewById(R.id.btn_cancel).getVisibility());

		click(offer, R.id.btn_ok);
		// The main thread takes the download's reports one at a time, as the screen would show them.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		List<String> progress = new ArrayList<String>();
		Intent installer = null;
		for (int i = 0; i < 2000 && installer == null; i++) {
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
			DialogView updating = shown(main, DOWNLOAD_APK);
			String text = updating == null || updating.getView() == null ? "" : text(updating, R.id.progress);
			if (text.startsWith("(") && (progress.isEmpty() || !text.equals(progress.get(progress.size() - 1)))) {
				progress.add(text);
			}
			installer = app.getNextStartedActivity();
			if (installer != null && !HallGames.isInstaller(installer)) {
				installer = null;
			}
		}
		assertTrue(installer.getData().getPath().endsWith("/chesshall-2.1.apk"));
		assertEquals("(0%)", progress.get(0));
		assertEquals("(100%)", progress.get(progress.size() - 1));
		settle();
		assertNull(shown(main, DOWNLOAD_APK));

		// Back from the installer without installing, the user asks again in the settings: the apk
		// already on disk goes to the installer at once.
		SecondaryActivity more = HallGames.openPage(main, R.id.btn_more2).get();
		SecondaryActivity settings = HallGames.openPage(more, R.id.btn_settings).get();
		settings.findViewById(R.id.btn_check_version).performClick();
		waitFor("the update offer", () -> shown(settings, CHECK_UPDATE) != null);
		click(shown(settings, CHECK_UPDATE), R.id.btn_ok);
		assertTrue(HallGames.nextStarted("the installer", HallGames::isInstaller).getData().getPath().endsWith("/chesshall-2.1.apk"));
	}

	/**
	 * On a later start the queue also opens from the hall's resume, before the login ends; the
	 * offer on screen holds the queue, so the login's turn does not check and offer again.
	 */
	@Test
	public void laterStartOffersUpdateOnce() throws Exception {
		MainActivity first = launchHall();
		waitFor("the scratch guide", () -> shown(first, SLIDE_GUID) != null);
		View guide = shown(first, SLIDE_GUID).getView();
		guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		guide.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
		settle();
		first.finish();

		mServer.setHallVersion("2.1", "2.0");
		int checks = Collections.frequency(mServer.getReceivedIds(), 0x7106);
		MainActivity next = launchHall();
		waitFor("the login", () -> Collections.frequency(mServer.getReceivedIds(), 0x7153) == 2);
		settle();
		assertEquals(checks + 1, Collections.frequency(mServer.getReceivedIds(), 0x7106));
		click(shown(next, CHECK_UPDATE), R.id.btn_cancel);
		settle();
		assertNull(shown(next, CHECK_UPDATE));
	}
}
