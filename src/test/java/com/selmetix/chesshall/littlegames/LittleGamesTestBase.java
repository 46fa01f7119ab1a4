package com.selmetix.chesshall.littlegames;

import static com.selmetix.chesshall.view.custom.DialogView.DialogTypes.LITTLE_GAMES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.custom.DialogView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Opens the little games from the hall's dialog, logged in as the seed account tester01 (800 diamonds). */
abstract class LittleGamesTestBase extends HallTestBase {

	/** The hall after tester01's login, with no startup dialog left in the way. */
	MainActivity loggedInHall() throws InterruptedException {
		storeAccount("tester01", "abc123");
		skipScratchGuide();
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153));
		settle();
		return main;
	}

	/** Taps the little-games button, then the game's button in the dialog, and opens the page it starts. */
	LittleGamesAvtivity openGame(MainActivity main, int button) throws InterruptedException {
		return gamePage(main, button).setup().get();
	}

	/** Like openGame, but the page is left to the caller to take through its lifecycle. */
	ActivityController<LittleGamesAvtivity> gamePage(MainActivity main, int button) throws InterruptedException {
		main.findViewById(R.id.littleGames).performClick();
		waitFor("the little-games dialog", () -> shownDialog(main) != null);
		shownDialog(main).getView().findViewById(button).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LittleGamesAvtivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(LittleGamesAvtivity.class, next);
	}

	LittleGamesAvtivity openGame(int button) throws InterruptedException {
		return openGame(loggedInHall(), button);
	}

	private static DialogView shownDialog(Activity main) {
		DialogView view = (DialogView) main.getFragmentManager().findFragmentByTag(String.valueOf(LITTLE_GAMES));
		Dialog dialog = view == null || !view.isAdded() ? null : view.getDialog();
		return dialog != null && dialog.isShowing() ? view : null;
	}

	/** The game's spinner (LittleGameLoadingView's dialog) is on screen. */
	static boolean spinnerShowing() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.border) != null) {
				return true;
			}
		}
		return false;
	}

	/** How many times the game's spinner has been shown. */
	static int spinnersShown() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			n += d.findViewById(R.id.border) != null ? 1 : 0;
		}
		return n;
	}

	/** The game's dialog on screen that holds this view id. */
	static Dialog dialogWith(int id) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(id) != null) {
				return d;
			}
		}
		return null;
	}

	static void click(Dialog dialog, int id) {
		assertNotNull(dialog);
		dialog.findViewById(id).performClick();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static long score() {
		return local().get(Models.USER_INFO, Models.UserInfo.class).score;
	}

	/** Gives answers already on their way a second to arrive and be handled on the main thread. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Like waitFor, but the clock moves on (animations, delayed steps) while waiting. */
	static void waitTicking(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** The little games' protocol ids the server received, in order. */
	List<Integer> gameIds() {
		List<Integer> ids = mServer.getReceivedIds();
		ids.removeIf(id -> id < 0x10000000);
		return ids;
	}

	/** The share sheet the game opened last: Android's chooser around an ACTION_SEND. */
	static Intent sharedText() {
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
			chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull(chooser);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}
}
