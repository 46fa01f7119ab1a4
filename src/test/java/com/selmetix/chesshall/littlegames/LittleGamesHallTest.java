/*
 * Drives the hall's little-games dialog through LittleGamesTestBase's helpers: each test logs in
 * tester01, taps a game's button and builds the LittleGamesAvtivity from the intent the hall
 * started. The first test walks three games in turn, taking the first two through pause, stop and
 * destroy by hand, then reads EventDispatcher's static listener map to compare the
 * USERINFO_CHANGED count with the one taken before any page opened. The second test follows each
 * page's exchange button to the SecondaryActivity it starts and builds that page as well.
 */
package com.selmetix.chesshall.littlegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The hall's little-games dialog opens each game; the game page's back, and its exchange link to the shop. */
public class LittleGamesHallTest extends LittleGamesTestBase {

	/** Each game opens with its title and the first-level back button; back button or BACK key leaves it. */
	@Test
	public void dialogOpensEachGameAndBackLeaves() throws Exception {
		MainActivity main = loggedInHall();
		// Taken after the login, so listeners the hall itself registers are part of the baseline.
		int listeners = userInfoListeners();

		// A controller rather than openGame, so the test can later destroy this page itself.
		ActivityController<LittleGamesAvtivity> scratchPage = gamePage(main, R.id.startgame_scratch).setup();
		LittleGamesAvtivity scratch = scratchPage.get();
		assertEquals(main.getString(R.string.title_happy_scratch), text(scratch, R.id.title));
		assertEquals(View.VISIBLE, scratch.findViewById(R.id.btn_back1).getVisibility());
		assertEquals(View.INVISIBLE, scratch.findViewById(R.id.btn_back2).getVisibility());
		// Waits for the server to receive the first request, then lets its answer be handled
		// before leaving.
		waitFor("the card's reward", () -> gameIds().contains(0x10007150));
		settle();
		scratch.findViewById(R.id.btn_back1).performClick();
		assertTrue(scratch.isFinishing());
		scratchPage.pause().stop().destroy();

		ActivityController<LittleGamesAvtivity> flipPage = gamePage(main, R.id.startgame_flipcard).setup();
		LittleGamesAvtivity flip = flipPage.get();
		assertEquals(main.getString(R.string.title_nine_pokers), text(flip, R.id.title));
		waitFor("the prize", () -> gameIds().contains(0x10007148));
		settle();
		// A full press, down then up, so the BACK key reaches the activity's back handling.
		flip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		flip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(flip.isFinishing());
		flipPage.pause().stop().destroy();
		// The closed pages leave no diamond-count listener behind.
		assertEquals(listeners, userInfoListeners());

		// Never destroyed, so it comes after the listener check.
		LittleGamesAvtivity tree = openGame(main, R.id.startgame_moneytree);
		assertEquals(main.getString(R.string.title_money_tree), text(tree, R.id.title));
		waitFor("the package", () -> gameIds().contains(0x10007153));
		settle();
		tree.findViewById(R.id.btn_back1).performClick();
		assertTrue(tree.isFinishing());
		// Leaving a game finishes only its page; the hall stays open.
		assertFalse(main.isFinishing());
	}

	private static int userInfoListeners() {
		// Maps each event name to its listener list; an event never registered counts as zero.
		Map<String, List<?>> all = ReflectionHelpers.getStaticField(EventDispatcher.class, "sListeners");
		return all.containsKey("USERINFO_CHANGED") ? all.get("USERINFO_CHANGED").size() : 0;
	}

	/** "Exchange" on the scratch and flip-card pages opens the shop page (15) as a second-level page. */
	@Test
	public void exchangeOpensShop() throws Exception {
		MainActivity main = loggedInHall();
		for (int button : new int[] {R.id.startgame_scratch, R.id.startgame_flipcard}) {
			LittleGamesAvtivity game = openGame(main, button);
			settle();
			game.findViewById(R.id.toExchange).performClick();
			Intent shop = shadowOf(game).getNextStartedActivity();
			assertEquals(SecondaryActivity.class.getName(), shop.getComponent().getClassName());
			assertEquals(15, shop.getIntExtra("page", -1));
			// The default true makes this fail when the extra is missing.
			assertFalse(shop.getBooleanExtra("fromPrimaryLevel", true));
			Activity page = Robolectric.buildActivity(SecondaryActivity.class, shop).setup().get();
			assertNotNull(page.findViewById(R.id.webView));
			// Finishing the shop and backing out of the game leaves the hall ready for the next
			// button.
			page.finish();
			game.findViewById(R.id.btn_back1).performClick();
		}
	}
}
