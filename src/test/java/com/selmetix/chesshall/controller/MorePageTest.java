/*
 * Tests the hall's More page, numbered 17, which is opened from the hall's button once the login
 * has reached 0x7153. The first test clicks each button and hands its expected page number to
 * nextPage, then pauses and resumes the More page as if the user came back. The share button is
 * checked apart, through the chooser intent it starts. The second test writes the settings' flags
 * to local storage before the page opens and reads the red dots and the stored flags afterwards,
 * so each open sees the flags saved just before it.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.MorePages.back;
import static com.selmetix.chesshall.controller.MorePages.comeBack;
import static com.selmetix.chesshall.controller.MorePages.nextPage;
import static com.selmetix.chesshall.controller.MorePages.open;
import static com.selmetix.chesshall.controller.MorePages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The More page (17): its buttons and its red dots. */
public class MorePageTest extends HallTestBase {

	/**
	 * Each button opens its page; feedback opens the new-feedback page while there is no
	 * question yet; share opens the system's share sheet.
	 */
	@Test
	public void buttonsOpenTheirPages() throws Exception {
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153));
		// Every later lookup goes through more.get(), so a page reopened further down replaces
		// this controller.
		ActivityController<SecondaryActivity> more = open(main, R.id.btn_more2, 17);
		assertEquals(main.getString(R.string.title_more), text(more.get(), R.id.title));

		// Each pair holds a button id and the page number nextPage expects for it; settings is
		// page 0 and uninstall page 20.
		int[][] buttons = { { R.id.btn_all_game, 9 }, { R.id.btn_shopping, 15 }, { R.id.btn_feedback, 1 },
				{ R.id.btn_changeAccount, 5 }, { R.id.btn_registe, 6 }, { R.id.btn_normalQA, 3 },
				{ R.id.btn_notification, 4 }, { R.id.btn_settings, 0 }, { R.id.btn_about, 8 }, { R.id.btn_uninstall, 20 } };
		for (int[] button : buttons) {
			more.get().findViewById(button[0]).performClick();
			Intent page = nextPage(button[1]);
			// Only feedback carries an extra that is checked; with no question stored it must say
			// it came from the More page.
			if (button[0] == R.id.btn_feedback) {
				assertTrue(page.getBooleanExtra("IsFromPageMore", false));
			}
			// The user comes back to the More page.
			more.pause().resume();
		}

		more.get().findViewById(R.id.btn_share).performClick();
		// Share starts no numbered page, so it is read straight from the started activities and
		// unwrapped from its chooser.
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.gamehall.example"));
	}

	/**
	 * The dots show the settings' notice and answer flags while notifications are on; opening
	 * notifications or feedback clears its flag; with notifications off no dot shows.
	 */
	@Test
	public void redDotsFollowSettingsFlags() throws Exception {
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153));
		// The flags are stored before the page opens, since the dots are checked on the freshly
		// built page.
		setFlags(true, true, true);
		ActivityController<SecondaryActivity> more = open(main, R.id.btn_more2, 17);
		assertEquals(View.VISIBLE, more.get().findViewById(R.id.img_point).getVisibility());
		assertEquals(View.VISIBLE, more.get().findViewById(R.id.feedback_point).getVisibility());

		more.get().findViewById(R.id.btn_notification).performClick();
		nextPage(4);
		// The dot and the stored flag are read right after the click, without leaving the page
		// first.
		assertEquals(View.INVISIBLE, more.get().findViewById(R.id.img_point).getVisibility());
		assertFalse(settings().isNoticeUpdated);
		more.pause().resume();
		more.get().findViewById(R.id.btn_feedback).performClick();
		nextPage(1);
		assertEquals(View.INVISIBLE, more.get().findViewById(R.id.feedback_point).getVisibility());
		assertFalse(settings().isFeedbackAnswerUpdated);
		// The page is left and the hall resumed before reopening, so the new More page reads the
		// cleared flags.
		back(more);
		comeBack(main);

		more = open(main, R.id.btn_more2, 17);
		assertEquals(View.INVISIBLE, more.get().findViewById(R.id.img_point).getVisibility());
		assertEquals(View.INVISIBLE, more.get().findViewById(R.id.feedback_point).getVisibility());
		back(more);
		comeBack(main);

		// Both update flags stay true here, so hidden dots can only come from notifications being
		// off.
		setFlags(false, true, true);
		more = open(main, R.id.btn_more2, 17);
		assertEquals(View.INVISIBLE, more.get().findViewById(R.id.img_point).getVisibility());
		assertEquals(View.INVISIBLE, more.get().findViewById(R.id.feedback_point).getVisibility());
	}

	/**
	 * Starts from the stored settings, so only these three fields change and the rest are saved
	 * back as they were.
	 */
	private static void setFlags(boolean notificationOn, boolean noticeUpdated, boolean answerUpdated) {
		Models.SettingsInfo settings = settings();
		settings.isNotificationOn = notificationOn;
		settings.isNoticeUpdated = noticeUpdated;
		settings.isFeedbackAnswerUpdated = answerUpdated;
		local().save(Models.SETTINGS_INFO, settings);
	}

	private static Models.SettingsInfo settings() {
		return local().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
	}

}
