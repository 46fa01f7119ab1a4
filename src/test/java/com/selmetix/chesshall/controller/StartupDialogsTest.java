package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.HallDialogs.click;
import static com.selmetix.chesshall.controller.HallDialogs.shown;
import static com.selmetix.chesshall.controller.HallDialogs.text;
import static com.selmetix.chesshall.view.custom.DialogView.DialogTypes.CHECK_UPDATE;
import static com.selmetix.chesshall.view.custom.DialogView.DialogTypes.RECOMMEND_INSTALL;
import static com.selmetix.chesshall.view.custom.DialogView.DialogTypes.RECOMMEND_LOGIN;
import static com.selmetix.chesshall.view.custom.DialogView.DialogTypes.SLIDE_GUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.GameState;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.custom.DialogView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The hall's startup dialog queue: update offer, scratch guide, login and install recommendations. */
public class StartupDialogsTest extends HallTestBase {

	/**
	 * First start with a newer hall on the server and more than 8 games: each queued dialog
	 * appears only once the one before it has closed.
	 */
	@Test
	public void firstStartShowsQueuedDialogsInTurn() throws Exception {
		mServer.setHallVersion("2.1", "2.0");
		MainActivity main = launchHall();
		waitFor("the update offer", () -> shown(main, CHECK_UPDATE) != null);
		assertEquals("2.1", text(shown(main, CHECK_UPDATE), R.id.version));
		assertNull(shown(main, SLIDE_GUID));

		click(shown(main, CHECK_UPDATE), R.id.btn_cancel);
		waitFor("the scratch guide", () -> shown(main, SLIDE_GUID) != null);
		assertNull(shown(main, CHECK_UPDATE));
		assertNull(shown(main, RECOMMEND_LOGIN));
		View guide = shown(main, SLIDE_GUID).getView();
		guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		guide.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));

		// The visitor account is offered a login; meanwhile a game finishes downloading, not installed.
		waitFor("the login recommendation", () -> shown(main, RECOMMEND_LOGIN) != null);
		assertNull(shown(main, SLIDE_GUID));
		GameManager gm = GameManager.getInstance();
		gm.downloadGame(101, false);
		waitFor("the download", () -> gm.findGameById(101).getState() == GameState.DOWNLOADED);
		assertNull(shown(main, RECOMMEND_INSTALL));

		click(shown(main, RECOMMEND_LOGIN), R.id.btn_cancel);
		waitFor("the install offer", () -> shown(main, RECOMMEND_INSTALL) != null);
		DialogView install = shown(main, RECOMMEND_INSTALL);
		assertEquals("斗地主", text(install, R.id.recInstall_layout2, R.id.name));
		click(install, R.id.btn_install);
		Intent installer = nextApkInstaller();
		assertTrue(installer.getData().getPath().endsWith("com.example.hallgames.landlord.apk"));
		assertEquals(GameState.INSTALLING_NORMALLY, gm.findGameById(101).getState());
	}

	/**
	 * A hall older than the server's minimum version must update: the offer has no cancel, OK
	 * downloads the new hall and opens the installer, and the queue goes on.
	 */
	@Test
	public void forcedUpdateDownloadsHallAndOpensInstaller() throws Exception {
		mServer.setHallVersion("2.1", "2.1");
		MainActivity main = launchHall();
		waitFor("the update offer", () -> shown(main, CHECK_UPDATE) != null);
		DialogView update = shown(main, CHECK_UPDATE);
		assertEquals(View.GONE, update.getView().findViewById(R.id.btn_cancel).getVisibility());

		click(update, R.id.btn_ok);
		Intent installer = nextApkInstaller();
		assertTrue(installer.getData().getPath().endsWith("chesshall-2.1.apk"));
		waitFor("the scratch guide", () -> shown(main, SLIDE_GUID) != null);
	}

	/** Waits for the system installer to be opened on an apk. */
	private static Intent nextApkInstaller() throws InterruptedException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent[] found = new Intent[1];
		waitFor("the installer", () -> {
			Intent next = app.getNextStartedActivity();
			while (next != null && !"application/vnd.android.package-archive".equals(next.getType())) {
				next = app.getNextStartedActivity();
			}
			found[0] = next;
			return next != null;
		});
		return found[0];
	}
}
