/*
 * A Robolectric test of the hall's game-name polling. The hall starts PollingGameRename, which the
 * test builds by hand from the intent the hall started. The fake server meanwhile renames game 102
 * and gives 104 the flag 0 before the poll. The test then checks the pager after a single 0x7154
 * request: the new name appears, the old name is gone, "五子棋" no longer shows, and untouched games
 * stay.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.HallGames.firstPageNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.service.PollingGameRename;
import com.selmetix.chesshall.view.MainActivity;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** PollingGameRename, started by the hall, asks the server for game names (0x7154). */
public class GameRenameTest extends HallTestBase {

	@Test
	public void gamesRenamedOrHiddenOnServerChangeOnHall() throws Exception {
		MainActivity main = launchHall();
		waitFor("the pager", () -> firstPageNames(main).contains("五子棋"));
		mServer.renameGame(102, "象棋大师", 1);
		mServer.renameGame(104, "五子棋", 0);

		Intent started = null;
		// Drains the hall's started services and keeps the last intent aimed at PollingGameRename,
		// so the service is built with the intent the hall sent.
		for (Intent next; (next = shadowOf(main).getNextStartedService()) != null;) {
			started = PollingGameRename.class.getName().equals(next.getComponent().getClassName()) ? next : started;
		}
		// Android creates the service the hall started; its first poll comes 5 s later.
		ServiceController<PollingGameRename> service = Robolectric.buildService(PollingGameRename.class, started).create();
		try {
			waitFor("the renamed game", () -> firstPageNames(main).contains("象棋大师"));
			// Exactly one 0x7154 has arrived by then, so one poll was enough for the change.
			assertEquals(1, Collections.frequency(mServer.getReceivedIds(), 0x7154));
			assertFalse(firstPageNames(main).contains("中国象棋"));
			assertFalse(firstPageNames(main).contains("五子棋"));
			assertTrue(firstPageNames(main).contains("围棋"));
		} finally {
			// Destroyed in finally, so its polling does not outlive the test even when an
			// assertion fails.
			service.destroy();
		}
	}
}
