/*
 * Walks through the settings page, opened from the hall's More page, and checks what its controls
 * change. The first test turns the three switches off and follows each one to where it is read:
 * the saved settings, the More page's dot, the button sound and the game installer. Those checks
 * need the pages to be closed and reopened in between. The second test counts 0x7106 update checks
 * against two server versions, then opens the register and login pages from the settings page.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.HallDialogs.click;
import static com.selmetix.chesshall.controller.HallDialogs.shown;
import static com.selmetix.chesshall.controller.MorePages.back;
import static com.selmetix.chesshall.controller.MorePages.comeBack;
import static com.selmetix.chesshall.controller.MorePages.nextPage;
import static com.selmetix.chesshall.controller.MorePages.open;
import static com.selmetix.chesshall.controller.MorePages.text;
import static com.selmetix.chesshall.view.custom.DialogView.DialogTypes.CHECK_UPDATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.View;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.GameState;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings page (0): version, switches, update check, register and login. */
public class SettingsPageTest extends HallTestBase {

	/**
	 * The three switches turn off and are saved; the settings page, the More page's dots, the
	 * button sound and the game installer read them back.
	 */
	@Test
	public void switchesAreSavedAndReadBack() throws Exception {
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153));
		// Marks something new in the saved settings, so the More page has a reason to show its dot
		// while notifications are on.
		Models.SettingsInfo flags = ModelLoader.getInstance(main).getLocalLoader().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
		flags.isNoticeUpdated = true;
		ModelLoader.getInstance(main).getLocalLoader().save(Models.SETTINGS_INFO, flags);
		ActivityController<SecondaryActivity> more = open(main, R.id.btn_more2, 17);
		assertEquals(View.VISIBLE, more.get().findViewById(R.id.img_point).getVisibility());
		// AppUtils keeps its SoundPool in the private static sSoundPool; its shadow records which
		// sounds were played, and clearing it here means only the settings click is checked.
		ShadowSoundPool sound = shadowOf(ReflectionHelpers.<SoundPool>getStaticField(AppUtils.class, "sSoundPool"));
		sound.clearPlayed();
		ActivityController<SecondaryActivity> settings = open(more.get(), R.id.btn_settings, 0);
		assertTrue(sound.wasResourcePlayed(R.raw.voice_button));
		SecondaryActivity page = settings.get();
		assertEquals("2.0.0", text(page, R.id.version));
		int[] switches = { R.id.switch_notify, R.id.switch_sound, R.id.switch_installation };
		for (int id : switches) {
			assertEquals("ON", text(page, id));
		}
		page.findViewById(R.id.btn_activity_notify).performClick();
		page.findViewById(R.id.btn_sound_switch).performClick();
		page.findViewById(R.id.btn_installation_switch).performClick();
		for (int id : switches) {
			assertEquals("OFF", text(page, id));
		}
		Models.SettingsInfo saved = ModelLoader.getInstance(page).getLocalLoader().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
		// The OR is false only if all three saved flags are off.
		assertFalse(saved.isNotificationOn || saved.isSoundOn || saved.isInstallSliently);

		// Back in the hall: no click sound, and the More page shows no dot while notifications are off.
		back(settings);
		// Closing both pages and coming back to the hall makes the More page open fresh and read
		// the saved switches again.
		back(more);
		comeBack(main);
		sound.clearPlayed();
		more = open(main, R.id.btn_more2, 17);
		assertFalse(sound.wasResourcePlayed(R.raw.voice_button));
		// INVISIBLE although isNoticeUpdated is still set, because notifications are now off.
		assertEquals(View.INVISIBLE, more.get().findViewById(R.id.img_point).getVisibility());
		settings = open(more.get(), R.id.btn_settings, 0);
		for (int id : switches) {
			assertEquals("OFF", text(settings.get(), id));
		}

		// Without silent install a downloaded game goes straight to the system installer.
		GameManager gm = GameManager.getInstance();
		gm.downloadGame(101, false);
		// The download finishes later, so its state is polled rather than checked right after the
		// call.
		waitFor("the download", () -> gm.findGameById(101).getState() == GameState.DOWNLOADED);
		gm.installGame(101);
		assertEquals(GameState.INSTALLING_NORMALLY, gm.findGameById(101).getState());
	}

	/**
	 * Check for update asks 0x7106: "no update" while the server offers this version, the update
	 * offer once it has a newer one. Register and login open their pages.
	 */
	@Test
	public void checkForUpdateThenRegisterAndLogin() throws Exception {
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153));
		ActivityController<SecondaryActivity> more = open(main, R.id.btn_more2, 17);
		ActivityController<SecondaryActivity> settings = open(more.get(), R.id.btn_settings, 0);
		SecondaryActivity page = settings.get();
		assertEquals("升级账号", text(page, R.id.txt_settings_registe));

		// Counted before the click, so the next check sees exactly one new 0x7106 request.
		int checks = count(0x7106);
		page.findViewById(R.id.btn_check_version).performClick();
		waitFor("the no-update toast", () -> page.getString(R.string.msg_no_need_update).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(checks + 1, count(0x7106));
		// No CHECK_UPDATE dialog while the server's version matches this one; the toast is the
		// only answer.
		assertNull(shown(page, CHECK_UPDATE));

		// The server now offers 2.1 with 2.0 as the lowest accepted version, so the offer can be
		// cancelled.
		mServer.setHallVersion("2.1", "2.0");
		page.findViewById(R.id.btn_check_version).performClick();
		waitFor("the update offer", () -> shown(page, CHECK_UPDATE) != null);
		assertEquals("2.1", HallDialogs.text(shown(page, CHECK_UPDATE), R.id.version));
		click(shown(page, CHECK_UPDATE), R.id.btn_cancel);
		HallDialogs.settle();
		assertNull(shown(page, CHECK_UPDATE));

		page.findViewById(R.id.btn_register).performClick();
		nextPage(6);
		// The register page took the foreground; pausing and resuming the settings page brings it
		// back before the login button is clicked.
		settings.pause().resume();
		page.findViewById(R.id.btn_login).performClick();
		nextPage(5);
	}

	/**
	 * Number of times the server has received this message id so far.
	 */
	private int count(int id) {
		int n = 0;
		for (int received : mServer.getReceivedIds()) {
			n += received == id ? 1 : 0;
		}
		return n;
	}
}
