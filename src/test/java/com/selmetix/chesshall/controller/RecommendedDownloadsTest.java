/*
 * Follows the exit offer of recommended games in one test: the back press on the main screen shows
 * the recommended-games dialog, two of three games are picked, both installers start, the diamonds
 * are credited and the hall stays open. A second back press offers the game left out; cancelling
 * it finishes the activity. The model loader and the GameManager singleton are then dropped so
 * that a fresh launch reads only stored state; after the scratch guide and the login
 * recommendation, its install offer must list the two downloaded games, and installing starts the
 * installer of the one still selected.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.HallDialogs.click;
import static com.selmetix.chesshall.controller.HallDialogs.settle;
import static com.selmetix.chesshall.controller.HallDialogs.shown;
import static com.selmetix.chesshall.controller.HallGames.nextStarted;
import static com.selmetix.chesshall.controller.HallDialogs.text;
import static com.selmetix.chesshall.view.custom.DialogView.DialogTypes.RECOMMEND_GAMES;
import static com.selmetix.chesshall.view.custom.DialogView.DialogTypes.RECOMMEND_INSTALL;
import static com.selmetix.chesshall.view.custom.DialogView.DialogTypes.RECOMMEND_LOGIN;
import static com.selmetix.chesshall.view.custom.DialogView.DialogTypes.SLIDE_GUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.GameState;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.custom.DialogView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The recommended downloads offered on exit (0x7127): download, install, diamonds for each (0x7128);
 * what is left uninstalled is offered again by the recommend-install dialog of the next start.
 */
public class RecommendedDownloadsTest extends HallTestBase {

	@Test
	public void pickedRecommendedGamesDownloadInstallAndEarnDiamonds() throws Exception {
		useWifi();
		MainActivity main = launchHall();
		waitFor("the login's follow-up requests",
				() -> mServer.getReceivedIds().contains(0x7127) && mServer.getReceivedIds().contains(0x7122));
		settle();
		// The score before the exit is the base the reward is checked against.
		Models.UserInfo user = ModelLoader.getInstance(main).getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
		long score = user.score;

		// A back press on the main screen is the exit that brings up the recommended games.
		main.onBackPressed();
		waitFor("the recommended games", () -> shown(main, RECOMMEND_GAMES) != null);
		// 五子棋 is left out; 斗地主 (20 diamonds) and 中国象棋 (30) are taken.
		click(shown(main, RECOMMEND_GAMES), R.id.recdownload_layout3);
		click(shown(main, RECOMMEND_GAMES), R.id.btn_sure);
		HashSet<String> installed = new HashSet<String>();
		// One installer is started per picked game in no fixed order, so their file names are
		// gathered into a set.
		for (int i = 0; i < 2; i++) {
			String path = nextStarted("the installer", HallGames::isInstaller).getData().getPath();
			installed.add(path.substring(path.lastIndexOf('/') + 1));
		}
		assertEquals(new HashSet<String>(Arrays.asList("com.example.hallgames.landlord.apk", "com.example.hallgames.xiangqi.apk")),
				installed);
		// 20 diamonds for 斗地主 plus 30 for 中国象棋 make 50.
		waitFor("the diamonds", () -> user.score == score + 50);
		// One 0x7128 request is sent for each downloaded game.
		assertEquals(2, Collections.frequency(mServer.getReceivedIds(), 0x7128));
		assertEquals("推荐游戏下载完成，奖励已发放", ShadowToast.getTextOfLatestToast());
		assertEquals(GameState.NONE, GameManager.getInstance().findGameById(104).getState());
		// Picking and downloading must not close the hall; only cancelling the dialog does.
		assertFalse(main.isFinishing());
		assertTrue(shown(main, RECOMMEND_GAMES) == null);

		// The user leaves both installers and exits; the next start of the app offers the install.
		main.onBackPressed();
		waitFor("the rest of the recommended games", () -> shown(main, RECOMMEND_GAMES) != null);
		// Only the game left out is offered now, in the second slot.
		assertEquals("五子棋", text(shown(main, RECOMMEND_GAMES), R.id.recdownload_layout2, R.id.name));
		click(shown(main, RECOMMEND_GAMES), R.id.btn_cancel);
		assertTrue(main.isFinishing());
		// Disposing the loader and clearing sInstance makes the next launch build its state from
		// storage, as a new start of the app would.
		ModelLoader.getInstance(main).dispose();
		ReflectionHelpers.setStaticField(GameManager.class, "sInstance", null);
		MainActivity next = launchHall();
		waitFor("the scratch guide", () -> shown(next, SLIDE_GUID) != null);
		View guide = shown(next, SLIDE_GUID).getView();
		// One tap on the scratch guide dismisses it, which lets the login recommendation follow.
		guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		guide.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
		waitFor("the login recommendation", () -> shown(next, RECOMMEND_LOGIN) != null);
		click(shown(next, RECOMMEND_LOGIN), R.id.btn_cancel);
		waitFor("the install offer", () -> shown(next, RECOMMEND_INSTALL) != null);
		DialogView install = shown(next, RECOMMEND_INSTALL);
		assertEquals("斗地主", text(install, R.id.recInstall_layout1, R.id.name));
		assertEquals("中国象棋", text(install, R.id.recInstall_layout3, R.id.name));
		// Clicking 斗地主 deselects it, so only 中国象棋 is installed.
		click(install, R.id.recInstall_layout1);
		click(install, R.id.btn_install);
		String path = nextStarted("the installer", HallGames::isInstaller).getData().getPath();
		assertTrue(path.endsWith("/com.example.hallgames.xiangqi.apk"));
		assertEquals(GameState.DOWNLOADED, GameManager.getInstance().findGameById(101).getState());
	}
}
