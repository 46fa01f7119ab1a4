/*
 * Checks how GameManager merges a game-list update into its config and derives its lookups and
 * shown lists from it. Each test starts from fresh singletons: setUp clears them and only then
 * takes a new GameManager instance. merge wraps JSON game entries, built by game, into a table and
 * hands it to updateGameInfos, and ids turns any returned list into ids in order.
 */
package com.selmetix.chesshall.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.JsonUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameManagerTest {
	private GameManager mManager;

	@Before
	public void setUp() throws Exception {
		resetSingletons();
		mManager = GameManager.getInstance();
	}

	/** The app's singletons outlive a test in Robolectric's shared sandbox: start and end with fresh ones. */
	@After
	public void resetSingletons() throws Exception {
		// The loader is disposed before the manager is dropped, so the next getInstance cannot
		// read state left by an earlier test.
		ModelLoader.getInstance(AppUtils.getContext()).dispose();
		Field instance = GameManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void newListUpdatesKnownGamesAndAddsNewOnes() {
		merge(game(1, "斗地主", "test.cards", "") + "," + game(2, "象棋", "test.cards", ""), "1", "2");
		GameInfo chess = mManager.findGameById(2);
		int version = mManager.getConfig().version;

		// Game 1 is absent from this second list, yet getAllGames still holds it, while game 2 is
		// updated in the same object. The recommended order 3, 1 follows recList exactly as sent.
		merge(game(2, "中国象棋", "test.xiangqi", "广东") + "," + game(3, "麻将", "test.cards", ""), "", "3,1");
		assertEquals(version + 1, mManager.getConfig().version);
		assertSame(chess, mManager.findGameById(2));
		assertEquals("test.xiangqi", chess.getPackageName());
		assertEquals("广东", chess.getRegion());
		assertSame(chess, mManager.findGameByName("中国象棋"));
		assertNull(mManager.findGameByName("象棋"));
		assertNull(mManager.findGameById(4));
		assertEquals(Arrays.asList(1, 3), ids(mManager.findGameByPackageName("test.cards")));
		assertTrue(mManager.findGameByPackageName("test.none").isEmpty());
		assertEquals(Arrays.asList(1, 2, 3), ids(mManager.getAllGames()));
		assertEquals(Arrays.asList(3, 1), ids(mManager.getRecommendGames()));
	}

	@Test
	public void shownListsPutRecentFirstAndLeaveHiddenOut() {
		merge(game(1, "广东麻将", "a", "广东") + "," + game(2, "b", "b", "") + "," + game(3, "c", "c", "")
				+ "," + game(4, "d", "d", ""), "4,2", "2,3");
		ModelLoaderLocal loader = ModelLoader.getInstance(AppUtils.getContext()).getLocalLoader();
		Models.LBSGameInfo lbs = loader.get(Models.LBS_GAMEINFO, Models.LBSGameInfo.class);
		lbs.region = "广东";
		loader.save(Models.LBS_GAMEINFO, lbs);
		// Game 3 is added twice, and the list holds it once, first: the newest add leads, so 3
		// then 2.
		mManager.addRecentPlayedGame(3);
		mManager.addRecentPlayedGame(2);
		mManager.addRecentPlayedGame(3);
		assertEquals(Arrays.asList(3, 2), ids(mManager.getRecentPlayedGames()));
		// Expected after the recent 3 and 2: game 1, whose region matches the saved location
		// region, then hot game 4, with hot game 2 not shown again.
		assertEquals(Arrays.asList(3, 2, 1, 4), ids(mManager.getRecentPlayedAndSpecialGames()));

		// PollingGameRename hides a game this way
		mManager.getConfig().gamesHided.add(2);
		assertEquals(Arrays.asList(3), ids(mManager.getRecentPlayedGames()));
		assertEquals(Arrays.asList(3, 1, 4), ids(mManager.getRecentPlayedAndSpecialGames()));
		assertEquals(Arrays.asList(3), ids(mManager.getRecommendGames()));
		assertEquals(4, mManager.getAllGames().size());
	}

	/** Feeds a 0x7131 answer the way LoginComponent.getGamesInfo does. */
	private void merge(String games, String hotList, String recList) {
		// The version is one above the current config version, so each call is a newer update; the
		// first test expects exactly that increase.
		Protocols.GamesInfoAck ack = JsonUtils.fromJson("{\"gameInfoVersion\":" + (mManager.getConfig().version + 1)
				+ ",\"games\":[" + games + "],\"hotList\":[" + hotList + "],\"recList\":[" + recList + "]}",
				Protocols.GamesInfoAck.class);
		GameManager.GameUpdateTable table = new GameManager.GameUpdateTable();
		table.newVersion = ack.gameInfoVersion;
		table.games = ack.games;
		table.specialGames = ack.hotList;
		table.recommondGames = ack.recList;
		mManager.updateGameInfos(table);
	}

	private static String game(int id, String name, String packageName, String region) {
		// Values go into the JSON unescaped, so names, packages and regions must hold no quote or
		// backslash.
		return "{\"gameId\":" + id + ",\"displayName\":\"" + name + "\",\"packageName\":\"" + packageName
				+ "\",\"region\":\"" + region + "\"}";
	}

	private static List<Integer> ids(List<GameInfo> games) {
		List<Integer> ids = new ArrayList<Integer>();
		for (GameInfo game : games) {
			ids.add(game.getId());
		}
		return ids;
	}
}
