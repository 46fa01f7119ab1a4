package com.selmetix.chesshall.littlegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.model.Models;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Happy scratch: the card's reward comes first (0x10007150), a finger scratches the cover off, and
 * past 80 % the card is submitted (0x10007151). At the design density (hdpi, 480x800), where the
 * cover's pixels and the view's match.
 */
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class HappyScratchTest extends LittleGamesTestBase {

	private static final String TIMES_OUT = "您今日刮开刮刮乐机会已用光，明天再来吧。";

	/** The last cover the test painted. */
	private Bitmap mPainted;

	/**
	 * The spinner waits for the reward; half a card scratched is not enough, the whole card wins
	 * its diamonds (its dialog's share opens the share sheet); closing the dialog brings the next
	 * card with the next ad picture.
	 */
	@Test
	public void scratchedCardWinsAndNextCardShowsNextAd() throws Exception {
		mServer.setScratchAmounts(5);
		LittleGamesAvtivity game = openGame(R.id.startgame_scratch);
		waitFor("the reward", () -> !spinnerShowing());
		assertEquals(1, spinnersShown());
		assertEquals(Arrays.asList(0x10007150), gameIds());
		idleFor(1);
		assertEquals("钻石x5", cardText(game));
		waitFor("the scratch ads", () -> adFiles().size() == 2);

		scratch(card(game), 0.4f);
		assertNull(dialogWith(R.id.btn_getdiamond));
		scratch(card(game), 1f);
		Dialog won = dialogWith(R.id.btn_getdiamond);
		assertEquals(" x 5", text(won, R.id.msg2));
		waitFor("the submit and the next reward", () -> gameIds().size() == 3);
		assertEquals(Arrays.asList(0x10007150, 0x10007151, 0x10007150), gameIds());
		assertEquals(805, score());
		assertEquals("x805 ", text(game, R.id.diamonds));

		click(won, R.id.btn_share);
		assertTrue(sharedText().getStringExtra(Intent.EXTRA_TEXT).contains("http://www.gamehall.example"));
		assertTrue(won.isShowing());
		click(won, R.id.btn_getdiamond);
		ViewFlipper flipper = game.findViewById(R.id.viewFlipper);
		assertEquals(1, flipper.getDisplayedChild());
		idleFor(1);
		assertEquals("钻石x5", cardText(game));
		String firstAd = adPicture(game);

		scratch(card(game), 1f);
		click(dialogWith(R.id.btn_getdiamond), R.id.happyScratch_exit);
		assertEquals(0, flipper.getDisplayedChild());
		String secondAd = adPicture(game);
		assertNotEquals(firstAd, secondAd);
		assertTrue(adFiles().containsAll(Arrays.asList(firstAd, secondAd)));
	}

	/**
	 * A card without diamonds: the no-win dialog, whose share opens the share sheet; scratch again
	 * gives the next card. The header's diamonds follow the hall's USERINFO_CHANGED.
	 */
	@Test
	public void emptyCardSharesAndScratchesAgain() throws Exception {
		mServer.setScratchAmounts(0);
		LittleGamesAvtivity game = openGame(R.id.startgame_scratch);
		waitFor("the reward", () -> !spinnerShowing());
		idleFor(1);
		assertEquals("继续努力！", cardText(game));

		scratch(card(game), 1f);
		Dialog lost = dialogWith(R.id.btn_scratchAgain);
		click(lost, R.id.btn_share);
		assertTrue(sharedText().getStringExtra(Intent.EXTRA_TEXT).contains("http://www.gamehall.example"));
		waitFor("the submit and the next reward", () -> gameIds().size() == 3);
		assertEquals(800, score());

		click(lost, R.id.btn_scratchAgain);
		assertFalse(lost.isShowing());
		assertEquals(1, ((ViewFlipper) game.findViewById(R.id.viewFlipper)).getDisplayedChild());

		Models.UserInfo user = local().get(Models.USER_INFO, Models.UserInfo.class);
		user.score = 1234;
		local().save(Models.USER_INFO, user);
		EventDispatcher.dispatch("USERINFO_CHANGED");
		assertEquals("x1234 ", text(game, R.id.diamonds));
	}

	/**
	 * The last card of the day is submitted, then the next reward is refused (code 100): its toast,
	 * and the next card only repeats it without asking the server.
	 */
	@Test
	public void dailyLimitToasts() throws Exception {
		mServer.setDailyLimits(20, 1);
		mServer.setScratchAmounts(10);
		LittleGamesAvtivity game = openGame(R.id.startgame_scratch);
		waitFor("the reward", () -> !spinnerShowing());
		idleFor(1);
		scratch(card(game), 1f);
		waitFor("the refused reward", () -> gameIds().size() == 3);
		settle();
		assertEquals(TIMES_OUT, ShadowToast.getTextOfLatestToast());
		assertEquals(810, score());

		click(dialogWith(R.id.btn_getdiamond), R.id.btn_getdiamond);
		ShadowToast.reset();
		idleFor(1);
		View next = card(game);
		long t = SystemClock.uptimeMillis();
		next.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		settle();
		assertEquals(TIMES_OUT, ShadowToast.getTextOfLatestToast());
		assertEquals(3, gameIds().size());
		assertFalse(spinnerShowing());
	}

	/**
	 * The won dialog closed before the submit is answered: the next card waits for its own reward
	 * and shows it, not the reward of the card just scratched.
	 */
	@Test
	public void nextCardShowsItsOwnRewardWhenDialogClosedEarly() throws Exception {
		mServer.setScratchAmounts(5);
		LittleGamesAvtivity game = openGame(R.id.startgame_scratch);
		waitFor("the reward", () -> !spinnerShowing());
		idleFor(1);
		assertEquals("钻石x5", cardText(game));
		mServer.setScratchAmounts(8);

		stroke(card(game), 1f);
		click(dialogWith(R.id.btn_getdiamond), R.id.btn_getdiamond);
		waitFor("the submit and the next reward", () -> gameIds().size() == 3);
		settle();
		idleFor(1);
		assertEquals(1, ((ViewFlipper) game.findViewById(R.id.viewFlipper)).getDisplayedChild());
		assertEquals("钻石x8", cardText(game));
	}

	/** The scratch cover of the card on screen. */
	private static View card(LittleGamesAvtivity game) {
		ViewFlipper flipper = game.findViewById(R.id.viewFlipper);
		return flipper.getCurrentView().findViewById(R.id.scratch_cover);
	}

	private static String cardText(LittleGamesAvtivity game) {
		ViewFlipper flipper = game.findViewById(R.id.viewFlipper);
		return text(flipper.getCurrentView(), R.id.scratch_msg);
	}

	/**
	 * One finger stroke in rows over the top part of the cover, then lifted once its progress is
	 * counted. Legacy graphics leave bitmaps' pixels as they are, so the test paints in the view's
	 * stead: a new cover opaque, and each row's 50 px stroke band transparent before its moves.
	 */
	private void scratch(View cover, float part) throws InterruptedException {
		stroke(cover, part);
		settle();
	}

	/** The stroke of scratch, without waiting for the answers it brings. */
	private void stroke(View cover, float part) throws InterruptedException {
		Bitmap bitmap = ReflectionHelpers.getField(cover, "mBitmap");
		if (bitmap != mPainted) {
			bitmap.eraseColor(Color.GRAY);
			mPainted = bitmap;
		}
		long t = SystemClock.uptimeMillis();
		int w = cover.getWidth();
		int h = (int) (cover.getHeight() * part);
		cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		for (int y = 0, row = 0; y <= h; y += 25, row++) {
			int top = Math.max(0, y - 25);
			int band = Math.min(bitmap.getHeight(), y + 25) - top;
			synchronized (bitmap) {
				bitmap.setPixels(new int[bitmap.getWidth() * band], 0, bitmap.getWidth(), 0, top, bitmap.getWidth(), band);
			}
			for (int x = 0; x <= w; x += 20) {
				cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, row % 2 == 0 ? x : w - x, y, 0));
			}
		}
		Thread.sleep(1000);
		cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, h, 0));
	}

	private static List<String> adFiles() {
		Models.ImageExchangeInfos infos = local().get(Models.IMAGE_EXCHANGE, Models.ImageExchangeInfos.class);
		List<String> files = new java.util.ArrayList<>();
		for (Models.ImageExchangeItemInfo ad : infos.ads) {
			if (new File(ad.filePath).isFile()) {
				files.add(ad.filePath);
			}
		}
		return files.size() == infos.ads.size() ? files : Collections.emptyList();
	}

	/**
	 * The file of the ad picture on the card on screen. Legacy graphics keep no pixels of a picture
	 * decoded from a file stream, so it is told by the stream it was decoded from.
	 */
	private static String adPicture(LittleGamesAvtivity game) {
		ViewFlipper flipper = game.findViewById(R.id.viewFlipper);
		ImageView ad = flipper.getCurrentView().findViewById(R.id.scratch_ad);
		Bitmap shown = ((BitmapDrawable) ad.getDrawable()).getBitmap();
		return ReflectionHelpers.getField(shadowOf(shadowOf(shown).getCreatedFromBitmap()).getCreatedFromStream(), "path");
	}
}
