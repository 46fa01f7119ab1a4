/*
 * Installs two game packages before the hall starts, then checks that the uninstall page lists
 * them with their sizes and drops one once its package is removed. The click only asks the system
 * uninstaller to open. removePackage then plays the user's confirmation, and the page's pause and
 * resume make it read the list again.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.HallGames.installPackage;
import static com.selmetix.chesshall.controller.HallGames.nextStarted;
import static com.selmetix.chesshall.controller.HallGames.openPage;
import static com.selmetix.chesshall.controller.HallGames.removePackage;
import static com.selmetix.chesshall.controller.HallGames.rows;
import static com.selmetix.chesshall.controller.HallGames.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.GameState;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The uninstall page (20): the installed games with their sizes, uninstall, the list follows. */
public class UninstallPageTest extends HallTestBase {

	@Test
	public void installedGamesAreListedWithSizesAndUninstalled() throws Exception {
		// Sizes are in bytes: 4 << 20 is 4,194,304 bytes, shown as 4.00 M, and 3 << 19 is
		// 1,572,864 bytes, shown as 1.50 M.
		installPackage(null, "com.example.hallgames.landlord", 21, 4 << 20);
		installPackage(null, "com.example.hallgames.xiangqi", 13, 3 << 19);
		MainActivity main = launchHall();
		GameManager gm = GameManager.getInstance();
		// Waiting for game 102 to be INSTALLED shows that the game list has loaded and been
		// matched against the installed packages.
		waitFor("the game list", () -> gm.findGameById(102) != null && gm.findGameById(102).getState() == GameState.INSTALLED);
		SecondaryActivity more = openPage(main, R.id.btn_more2).get();
		ActivityController<SecondaryActivity> page = openPage(more, R.id.btn_uninstall);
		ListView list = (ListView) page.get().findViewById(R.id.list_uninstall);
		List<View> rows = rows(list);
		assertEquals(2, rows.size());
		assertEquals("斗地主", text(rows.get(0), R.id.uninstall_game_name));
		assertEquals("4.00 M", text(rows.get(0), R.id.uninstall_message));
		assertEquals("中国象棋", text(rows.get(1), R.id.uninstall_game_name));
		assertEquals("1.50 M", text(rows.get(1), R.id.uninstall_message));

		rows.get(0).findViewById(R.id.btn).performClick();
		Intent uninstall = nextStarted("the uninstaller", i -> Intent.ACTION_DELETE.equals(i.getAction()));
		assertEquals("package:com.example.hallgames.landlord", uninstall.getDataString());

		// The user confirms in the system's dialog and comes back to the page.
		removePackage(main, "com.example.hallgames.landlord");
		// Game 101 is the landlord entry, so removing its package returns it to NONE.
		assertEquals(GameState.NONE, gm.findGameById(101).getState());
		// The page is paused and resumed as when the user returns from the system dialog, and the
		// list is then read again.
		page.pause().resume();
		rows = rows(list);
		assertEquals(1, rows.size());
		assertEquals("中国象棋", text(rows.get(0), R.id.uninstall_game_name));
	}
}
