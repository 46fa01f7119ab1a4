/*
 * Tests the hall's check-in dialog and its big gift offer against the test server's accounts. Each
 * test first logs in through loggedIn. It then clicks a hall button and finds the resulting dialog
 * with HallDialogs.shown. The check-in test drives the diamonds animation by hand until the signed
 * button appears, then checks the server request and the user's new totals. Two helpers read the
 * dialog's views: digits, which rebuilds a number from its digit images, and day, which finds a
 * day's checked mark by its resource name.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.HallDialogs.shown;
import static com.selmetix.chesshall.controller.RewardPages.click;
import static com.selmetix.chesshall.controller.RewardPages.nextPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.anim.DiamondsAnimation;
import com.selmetix.chesshall.view.custom.DialogView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The hall's daily check-in dialog (0x7109) and its big gift offer (0x7119). */
public class CheckInAndBigGiftTest extends HallTestBase {

	/**
	 * The account and the scratch-guide skip are set before launchHall, so the hall starts with
	 * them. The wait needs both the 0x7153 request and a logged-in user.
	 */
	private MainActivity loggedIn(String name, String password) throws Exception {
		storeAccount(name, password);
		skipScratchGuide();
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153) && user().isLogined());
		HallDialogs.settle();
		return main;
	}

	/** Day 1 is today's open slot; signing adds its diamonds and the animation marks the day. */
	@Test
	public void checkInAddsTodaysDiamonds() throws Exception {
		MainActivity main = loggedIn("tester01", "abc123");
		// tester01 starts at 800; day 1 is worth 10, giving 810 after signing.
		assertEquals(800, user().score);
		main.findViewById(R.id.btn_sign).performClick();
		waitFor("the check-in dialog", () -> shown(main, DialogView.DialogTypes.CHECKIN) != null);
		View dialog = shown(main, DialogView.DialogTypes.CHECKIN).getView();
		// Before signing, day 1's checked mark is INVISIBLE and the check-in button is showing.
		assertEquals(View.INVISIBLE, day(dialog, 1).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_checkIn).getVisibility());

		click(dialog, R.id.btn_checkIn);
		DiamondsAnimation anim = (DiamondsAnimation) dialog.findViewById(R.id.checkInAnim);
		// Frames are drawn only once the animation view is visible.
		waitFor("the animation", () -> anim.getVisibility() == View.VISIBLE);
		// Robolectric gives the surface no canvas: the test draws the frames the worker would.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, anim.getWidth()), Math.max(1, anim.getHeight()), Bitmap.Config.ARGB_8888));
		// Each pass advances the animation by 10, then idles the main looper so posted UI updates
		// run. The loop stops when btn_checkIned shows. The cap of 5000 passes (50000 in all)
		// keeps a stuck animation from hanging the test; the assertions then fail instead.
		for (int i = 0; i < 5000 && dialog.findViewById(R.id.btn_checkIned).getVisibility() != View.VISIBLE; i++) {
			anim.onUpdate(canvas, 10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(mServer.getReceivedIds().contains(0x7109));
		assertEquals(810, user().score);
		assertEquals(1, user().signCount);
		assertTrue(user().isSignToday);
		assertEquals(View.VISIBLE, day(dialog, 1).getVisibility());
		// Only day 1 is marked; day 2 stays INVISIBLE after a single check-in.
		assertEquals(View.INVISIBLE, day(dialog, 2).getVisibility());
	}

	/** The account signed today elsewhere: the server's answer is toasted and the day is kept as signed. */
	@Test
	public void secondCheckInOnOneDayIsRefused() throws Exception {
		MainActivity main = loggedIn("player_two", "pass888");
		// Posting 0x7109 straight to the server with this user's id and token checks the account
		// in first, so the dialog's own request is the second one that day.
		RewardPages.post(mServer.getPort(), 0x7109, "{\"userId\":" + user().id + ",\"token\":\"" + user().token + "\"}");
		main.findViewById(R.id.btn_sign).performClick();
		waitFor("the check-in dialog", () -> shown(main, DialogView.DialogTypes.CHECKIN) != null);
		click(shown(main, DialogView.DialogTypes.CHECKIN).getView(), R.id.btn_checkIn);
		// Any toast ends the wait; its text must then be the already-checked-in message.
		waitFor("the answer", () -> ShadowToast.getLatestToast() != null);
		assertEquals(main.getString(R.string.msg_error_have_checkin), ShadowToast.getTextOfLatestToast());
		assertTrue(user().isSignToday);
		assertEquals(1, user().signCount);
		// After the refusal the score is 150 and the sign count 1.
		assertEquals(150, user().score);
	}

	/** Not yet bought: the offer shows its price, coins and diamonds in digits, and closes. */
	@Test
	public void bigGiftOfferShowsItsDigits() throws Exception {
		MainActivity main = loggedIn("player_two", "pass888");
		main.findViewById(R.id.btn_recharge_bag).performClick();
		waitFor("the gift offer", () -> shown(main, DialogView.DialogTypes.RECHARGE_BAG) != null);
		assertTrue(mServer.getReceivedIds().contains(0x7119));
		View offer = shown(main, DialogView.DialogTypes.RECHARGE_BAG).getView();
		// The offer shows a price of 6, 60 coins and 1200 diamonds, each read from its digit
		// images.
		assertEquals("6", digits(offer, R.id.rmb_num));
		assertEquals("60", digits(offer, R.id.coin_num));
		assertEquals("1200", digits(offer, R.id.diamond_num));

		click(offer, R.id.recharge_bag_exit);
		HallDialogs.settle();
		assertNull(shown(main, DialogView.DialogTypes.RECHARGE_BAG));
	}

	/** Once bought, the gift icon opens the recharge page instead of the offer. */
	@Test
	public void boughtGiftOpensRechargePage() throws Exception {
		MainActivity main = loggedIn("tester01", "abc123");
		main.findViewById(R.id.btn_recharge_bag).performClick();
		// For tester01 the click must lead to page 16, and no offer dialog may be showing.
		nextPage(16);
		assertNull(shown(main, DialogView.DialogTypes.RECHARGE_BAG));
	}

	/** The digits the number images show, num_1 first; a hidden image shows none. */
	private static String digits(View dialog, int group) {
		// Checks the slots in order num_1 to num_4, skipping any that is missing, hidden or has no
		// drawable. Each shown image adds its resource entry name minus "checkin_num". For
		// example, checkin_num6 and checkin_num0 shown, with the rest hidden, give "60".
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] {R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4}) {
			ImageView image = (ImageView) dialog.findViewById(group).findViewById(id);
			if (image != null && image.getVisibility() == View.VISIBLE && image.getDrawable() != null) {
				String name = image.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
				sb.append(name.replace("checkin_num", ""));
			}
		}
		return sb.toString();
	}

	private static View day(View dialog, int day) {
		// The day's item id is looked up by name, for example day 2 gives "checkIn_item2". The
		// item's checkin_checked child is the mark returned.
		int id = dialog.getResources().getIdentifier("checkIn_item" + day, "id", dialog.getContext().getPackageName());
		return dialog.findViewById(id).findViewById(R.id.checkin_checked);
	}
}
