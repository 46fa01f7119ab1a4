package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.HallGames.firstPageNames;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.ModelLoaderDisk;
import com.selmetix.chesshall.view.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A game tells the hall, by the receiver's class name, to read one game again (RefreshGamePagesReceiver). */
public class RefreshGamePagesTest extends HallTestBase {

	@Test
	public void gameBroadcastReloadsThatGameOnThePager() throws Exception {
		MainActivity main = launchHall();
		waitFor("the pager", () -> firstPageNames(main).contains("围棋"));
		// Another process of the hall has stored a change to the game.
		ModelLoaderDisk disk = ModelLoader.getInstance(main).getLocalLoader().getDiskLoader();
		GameManager.GameConfig stored = disk.get(24, GameManager.GameConfig.class);
		for (GameInfo game : stored.games) {
			if (game.getId() == 105) {
				game.setName("围棋名人");
			}
		}
		disk.save(24, stored);

		ComponentName receiver = new ComponentName(main.getPackageName(), "com.selmetix.chesshall.RefreshGamePagesReceiver");
		assertTrue(main.getPackageManager().getReceiverInfo(receiver, PackageManager.GET_META_DATA).exported);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent().setComponent(receiver).putExtra("GameId", 105));
		waitFor("the game read again", () -> firstPageNames(main).contains("围棋名人"));
	}
}
