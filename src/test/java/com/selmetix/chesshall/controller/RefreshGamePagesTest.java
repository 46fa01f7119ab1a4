package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.HallGames.firstPageNames;
import static com.selmetix.chesshall.controller.HallGames.pageNames;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.ModelLoaderDisk;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A game tells the hall, by the receiver's class name, to read one game again (RefreshGamePagesReceiver). */
public class RefreshGamePagesTest extends HallTestBase {

	@Test
	public void gameBroadcastReloadsThatGameOnThePager() throws Exception {
		MainActivity main = launchHall();
		waitFor("the pager", () -> firstPageNames(main).contains("围棋"));
		ModelLoaderDisk disk = ModelLoader.getInstance(main).getLocalLoader().getDiskLoader();
		waitFor("the hall's start stored", () -> startStored(main, disk));
		// Later, another process of the hall stores a change to the game.
		GameManager.GameConfig stored = disk.get(Models.MYGAME, GameManager.GameConfig.class);
		for (GameInfo game : stored.games) {
			if (game.getId() == 105) {
				game.setName("围棋名人");
			}
		}
		disk.save(Models.MYGAME, stored);

		ComponentName receiver = new ComponentName(main.getPackageName(), "com.selmetix.chesshall.RefreshGamePagesReceiver");
		assertTrue(main.getPackageManager().getReceiverInfo(receiver, PackageManager.GET_META_DATA).exported);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent().setComponent(receiver).putExtra("GameId", 105));
		waitFor("the game read again", () -> firstPageNames(main).contains("围棋名人"));
	}

	/**
	 * The hall has answered the region's games (0x7153, the login's last step), and each picture
	 * that its pager's tiles and its gallery fetch has arrived: every arrival writes the whole
	 * game list again (GameManager.saveGame).
	 */
	private static boolean startStored(MainActivity main, ModelLoaderDisk disk) {
		if (local().get(Models.LBS_GAMEINFO, Models.LBSGameInfo.class).regionTime == 0) {
			return false;
		}
		List<String> tiles = new ArrayList<String>();
		for (int page = 0; page < 20; page++) {
			tiles.addAll(pageNames(main, page));
		}
		List<Integer> gallery = new ArrayList<Integer>();
		for (GameInfo game : GameManager.getInstance().getRecommendGames()) {
			gallery.add(game.getId());
		}
		for (GameInfo game : disk.get(Models.MYGAME, GameManager.GameConfig.class).games) {
			if (tiles.contains(game.getName()) && TextUtils.isEmpty(game.getIconLocalPath())
					|| gallery.contains(game.getId()) && TextUtils.isEmpty(game.getRoleLocalPath())) {
				return false;
			}
		}
		return true;
	}
}
