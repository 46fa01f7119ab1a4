/*
 * Robolectric tests follow game tiles and gallery stages in the hall's pager through GameState. A
 * tap downloads a game from the fake server, opens the installer, and then launches the game once
 * HallGames.installPackage has registered the package. A listener on GameInfo records the
 * downloaded size during DOWNLOADING, and this gives the progress from 0 to the full file size.
 * Other tests cover an update offered for an older installed version and a download whose data
 * ends short of the listed size.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.HallDialogs.click;
import static com.selmetix.chesshall.controller.HallDialogs.shown;
import static com.selmetix.chesshall.controller.HallDialogs.text;
import static com.selmetix.chesshall.controller.HallGames.firstPageNames;
import static com.selmetix.chesshall.controller.HallGames.installPackage;
import static com.selmetix.chesshall.controller.HallGames.nextStarted;
import static com.selmetix.chesshall.controller.HallGames.pagerPage;
import static com.selmetix.chesshall.controller.HallGames.tap;
import static com.selmetix.chesshall.controller.HallGames.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.GameState;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.custom.DialogView;
import com.selmetix.chesshall.view.custom.GameIconView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A game tile on the hall's pager: download, install, launch, update. */
public class GameTilesTest extends HallTestBase {

	/**
	 * On mobile data a tap on a game not yet downloaded asks first; then the apk (the URL from the
	 * game list) comes down with progress, the installer opens, and once the package is there the
	 * game launches with the user's extras and moves to the front of the pager.
	 */
	@Test
	public void tileDownloadsInstallsAndLaunchesGame() throws Exception {
		MainActivity main = launchHall();
		waitFor("the pager", () -> firstPageNames(main).contains("五子棋"));
		assertTrue(firstPageNames(main).indexOf("五子棋") > 0);
		GameInfo game = GameManager.getInstance().findGameById(104);
		List<Long> progress = new ArrayList<Long>();
		// The listener records the downloaded size each time the game reports DOWNLOADING, so the
		// first value shows where the download starts and the last shows where it ends.
		game.addOnStateChangedListener((state, g) -> {
			if (state == GameState.DOWNLOADING) {
				progress.add(g.getDownloadedSize());
			}
		});
		// Tags: 斗地主 is hot, 五子棋 has none.
		assertEquals(View.VISIBLE, tile(pagerPage(main, 0), "斗地主").findViewById(R.id.tag_new).getVisibility());
		assertEquals(View.INVISIBLE, tile(pagerPage(main, 0), "五子棋").findViewById(R.id.tag_new).getVisibility());
		tap(tile(pagerPage(main, 0), "五子棋"));
		DialogView confirm = shown(main, DialogView.DialogTypes.CHECK_DOWNLOAD);
		assertTrue(text(confirm, R.id.txt_msg).contains("五子棋"));
		// The question alone does not change the game's state.
		assertEquals(GameState.NONE, game.getState());

		click(confirm, R.id.checkdownload_continue);
		Intent installer = nextStarted("the installer", HallGames::isInstaller);
		assertEquals(game.getDownloadedPath(), installer.getData().getPath());
		assertTrue(installer.getData().getPath().endsWith("/com.example.hallgames.gomoku.apk"));
		// The first recorded size is 0 and the last equals the listed file size, so the whole file
		// came down with progress reported along the way.
		assertEquals(0L, (long) progress.get(0));
		assertEquals(game.getFileSize(), (long) progress.get(progress.size() - 1));
		assertEquals(GameState.INSTALLING_NORMALLY, game.getState());

		installPackage(main, "com.example.hallgames.gomoku", 1, 4 << 20);
		assertEquals(GameState.INSTALLED, game.getState());
		GameIconView tile = tile(pagerPage(main, 0), "五子棋");
		assertEquals(View.VISIBLE, tile.findViewById(R.id.gameIcon_point).getVisibility());
		tap(tile);
		Intent launch = nextStarted("the game", i -> Intent.ACTION_MAIN.equals(i.getAction()));
		assertEquals("com.example.hallgames.gomoku", launch.getComponent().getPackageName());
		Models.UserInfo user = ModelLoader.getInstance(main).getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
		Bundle extras = launch.getExtras();
		assertEquals(String.valueOf(user.id), extras.getString("userid"));
		assertEquals(user.userName, extras.getString("userName"));
		assertEquals(user.token, extras.getString("token"));
		assertEquals("2.0.0", extras.getString("hallVersion"));
		waitFor("the game first on the pager", () -> "五子棋".equals(firstPageNames(main).get(0)));
		assertEquals(View.INVISIBLE, tile(pagerPage(main, 0), "五子棋").findViewById(R.id.gameIcon_point).getVisibility());
	}

	/** A stage of the recommended-games gallery: on Wi-Fi a tap downloads its game, then launches it. */
	@Test
	public void galleryStageDownloadsAndLaunchesItsGame() throws Exception {
		useWifi();
		MainActivity main = launchHall();
		ViewGroup gallery = (ViewGroup) main.findViewById(R.id.rec_games);
		waitFor("the gallery", () -> gallery.getChildCount() > 0);
		View stage = gallery.getChildAt(0);
		// The stage's game id is read from its private field, since the stage exposes no getter
		// here.
		GameInfo game = GameManager.getInstance().findGameById(ReflectionHelpers.<Integer>getField(stage, "mGameId"));
		tapStage(gallery, stage);
		Intent installer = nextStarted("the installer", HallGames::isInstaller);
		assertEquals(game.getDownloadedPath(), installer.getData().getPath());

		// The version code is the game's own, so the installed game is up to date and the next tap
		// launches it and does not offer an update.
		installPackage(main, game.getPackageName(), game.getVersionCode(), 1 << 20);
		tapStage(gallery, stage);
		Intent launch = nextStarted("the game", i -> Intent.ACTION_MAIN.equals(i.getAction()));
		assertEquals(game.getPackageName(), launch.getComponent().getPackageName());
	}

	private static void tapStage(ViewGroup gallery, View stage) {
		// Touches the middle of the stage in the gallery's coordinates; the down and up 50 ms
		// apart go through the gallery's own touch handling like a short tap.
		float x = stage.getLeft() + stage.getWidth() / 2f;
		float y = stage.getTop() + stage.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * An installed game older than the server's versionCode shows the update mark; the tap offers
	 * the update, and OK (on Wi-Fi, no question) downloads and installs the new version.
	 */
	@Test
	public void olderInstalledGameIsUpdatedFromItsTile() throws Exception {
		useWifi();
		// Installed before the hall starts, so the game list finds game 101 already installed with
		// version code 20.
		installPackage(null, "com.example.hallgames.landlord", 20, 4 << 20);
		MainActivity main = launchHall();
		waitFor("the pager", () -> firstPageNames(main).contains("斗地主"));
		GameInfo game = GameManager.getInstance().findGameById(101);
		assertEquals(GameState.INSTALLED, game.getState());
		GameIconView tile = tile(pagerPage(main, 0), "斗地主");
		assertEquals(View.VISIBLE, tile.findViewById(R.id.ic_update).getVisibility());

		tap(tile);
		DialogView update = shown(main, DialogView.DialogTypes.APP_UPDATE);
		assertNotNull(update);
		assertEquals("2.1.0", text(update, R.id.version));
		click(update, R.id.btn_ok);
		Intent installer = nextStarted("the installer", HallGames::isInstaller);
		assertTrue(installer.getData().getPath().endsWith("/com.example.hallgames.landlord.apk"));

		// With version code 21 installed, the update mark is hidden again.
		installPackage(main, "com.example.hallgames.landlord", 21, 4 << 20);
		assertEquals(GameState.INSTALLED, game.getState());
		assertEquals(View.INVISIBLE, tile(pagerPage(main, 0), "斗地主").findViewById(R.id.ic_update).getVisibility());
	}

	/**
	 * A download whose data ends before the size the game list gives is a failed download: its
	 * toast, the tile paused, and no downloader left running.
	 */
	@Test
	public void downloadEndingShortOfListedSizeFails() throws Exception {
		useWifi();
		MainActivity main = launchHall();
		waitFor("the pager", () -> firstPageNames(main).contains("五子棋"));
		GameInfo game = GameManager.getInstance().findGameById(104);
		// Raising the expected size by 1024 makes the served data end 1024 bytes short, so the
		// download counts as failed.
		game.setFileSize(game.getFileSize() + 1024);
		tap(tile(pagerPage(main, 0), "五子棋"));
		waitFor("the failure", () -> ShadowToast.showedToast("下载失败，请检查网络连接"));
		assertEquals(GameState.DOWNLOADING_PAUSED, game.getState());
		// The failed download leaves the game paused, so a later tap can resume it, and no
		// downloader is left running.
		assertEquals(0, GameManager.getInstance().getRunningDownloaderCount());
	}
}
