/*
 * Tests the all-games page, fed by fake installed packages, the server's region lists and a
 * simulated location. The first test installs five games and stubs the geocoder before launch. It
 * waits until the hall has the region lists and has asked for a network location, then sends a
 * fix. Once the region is known it opens the page and reads each row's title and tile names. The
 * second test trims the region lists to the nation-wide entries. The helpers lay the list out to
 * read its top row, and send a down and up touch at a letter's slot in the side bar.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.HallGames.installPackage;
import static com.selmetix.chesshall.controller.HallGames.nextStarted;
import static com.selmetix.chesshall.controller.HallGames.openPage;
import static com.selmetix.chesshall.controller.HallGames.rows;
import static com.selmetix.chesshall.controller.HallGames.tap;
import static com.selmetix.chesshall.controller.HallGames.text;
import static com.selmetix.chesshall.controller.HallGames.tile;
import static com.selmetix.chesshall.controller.HallGames.tiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.selmetix.chesshall.ChessHallApplication;
import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.GameState;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;
import com.selmetix.chesshall.view.custom.GameIconView;
import com.selmetix.chesshall.view.sortListView.SideBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The all-games page (9): the games by region, my games and local games, rows of four, the A-Z side bar. */
public class AllGamesPageTest extends HallTestBase {

	/**
	 * With the player located in 广东 and the server's region lists (0x7153): installed games
	 * first, in rows of four, then the local games, the nation-wide ones, then each region; the
	 * side bar jumps to a letter's group, and a tile there downloads its game.
	 */
	@Test
	public void gamesAreGroupedByRegionAndSideBarJumps() throws Exception {
		// Set before launchHall, so the hall starts on Wi-Fi.
		useWifi();
		// Only the geocoder answer is set up here; the fix itself is sent once the hall has asked
		// for one.
		locateIn("广东省");
		// Five installed games fill a row of four plus a second, untitled row holding the fifth,
		// as the assertions below expect.
		for (String game : new String[] { "landlord", "xiangqi", "gomoku", "weiqi", "tiaoqi" }) {
			installPackage(null, "com.example.hallgames." + game, 99, 1 << 20);
		}
		MainActivity main = launchHall();
		// The waits read fields of this object, so they only pass if the hall updates this same
		// instance.
		Models.LBSGameInfo lbs = ModelLoader.getInstance(main).getLocalLoader().get(Models.LBS_GAMEINFO, Models.LBSGameInfo.class);
		waitFor("the region lists", () -> !lbs.regionList.isEmpty());
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// simulateLocation reaches only listeners already registered, so the fix waits for the
		// hall's network-provider request.
		waitFor("the location request", () -> !shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// The geocoder's admin area "广东省" must become the region "广东".
		waitFor("the province", () -> "广东".equals(lbs.region));

		SecondaryActivity page = openPage(main, R.id.allGames).get();
		ListView list = (ListView) page.findViewById(R.id.country_lvcountry);
		List<String> titles = new ArrayList<String>();
		List<List<String>> games = new ArrayList<List<String>>();
		for (View row : rows(list)) {
			// A row without a visible title is recorded as "", so titles stays index-aligned with
			// games.
			boolean titled = row.findViewById(R.id.allGamesInSort_title).getVisibility() == View.VISIBLE;
			titles.add(titled ? text(row, R.id.allGamesInSort_title) : "");
			List<String> names = new ArrayList<String>();
			for (GameIconView tile : tiles(row)) {
				names.add(HallGames.name(tile));
			}
			games.add(names);
		}
		// Seven rows: my games spilling into an untitled second row, then local games,
		// nation-wide, and the regions 北京, 广东 and 四川.
		assertEquals(Arrays.asList("我的游戏：", "", "本地游戏：", "大众：", "北京：", "广东：", "四川："), titles);
		assertEquals(Arrays.asList("斗地主", "中国象棋", "五子棋", "围棋"), games.get(0));
		assertEquals(Arrays.asList("跳棋"), games.get(1));
		// The local row for 广东 holds its own mahjong plus 斗地主, which also appears in other
		// sections.
		assertEquals(Arrays.asList("广东麻将", "斗地主"), games.get(2));
		assertEquals(Arrays.asList("斗地主", "中国象棋", "五子棋"), games.get(3));
		// Row 6 is the 四川 group; rows 4 and 5 are checked by title only.
		assertEquals(Arrays.asList("四川麻将", "升级"), games.get(6));

		SideBar sideBar = (SideBar) page.findViewById(R.id.sidrbar);
		touch(sideBar, "G");
		// "G" jumps to row 5, the 广东 group; "*" below returns to row 0.
		assertEquals(5, firstShownRow(list));
		touch(sideBar, "*");
		assertEquals(0, firstShownRow(list));

		// Tapping a tile that isn't installed in the local row starts the installer for its apk,
		// and game 103 changes to INSTALLING_NORMALLY.
		tap(tile(rows(list).get(2), "广东麻将"));
		Intent installer = nextStarted("the installer", HallGames::isInstaller);
		assertTrue(installer.getData().getPath().endsWith("/com.example.hallgames.gdmahjong.apk"));
		assertEquals(GameState.INSTALLING_NORMALLY, GameManager.getInstance().findGameById(103).getState());
	}

	/**
	 * With region lists that hold only the nation-wide games and no local games, those games
	 * still follow the installed ones.
	 */
	@Test
	public void nationWideGamesFollowMyGamesWhenNoRegionComesAfter() throws Exception {
		installPackage(null, "com.example.hallgames.landlord", 99, 1 << 20);
		MainActivity main = launchHall();
		Models.LBSGameInfo lbs = ModelLoader.getInstance(main).getLocalLoader().get(Models.LBS_GAMEINFO, Models.LBSGameInfo.class);
		waitFor("the region lists", () -> !lbs.regionList.isEmpty());
		// Keeping only region 1 leaves no local games and no other regions.
		lbs.regionList.removeIf(region -> region.region != 1);

		SecondaryActivity page = openPage(main, R.id.allGames).get();
		List<View> rows = rows((ListView) page.findViewById(R.id.country_lvcountry));
		// One installed game fits a single row, so only the my-games row and the nation-wide row
		// remain.
		assertEquals(2, rows.size());
		assertEquals("我的游戏：", text(rows.get(0), R.id.allGamesInSort_title));
		assertEquals("大众：", text(rows.get(1), R.id.allGamesInSort_title));
		List<String> names = new ArrayList<String>();
		for (GameIconView tile : tiles(rows.get(1))) {
			names.add(HallGames.name(tile));
		}
		assertEquals(Arrays.asList("斗地主", "中国象棋", "五子棋"), names);
	}

	/** The row at the top of a list a little shorter than a row. */
	private static int firstShownRow(ListView list) {
		// After the side bar's jump, the top row only shows in getFirstVisiblePosition after a
		// measure and layout pass.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 60);
		return list.getFirstVisiblePosition();
	}

	/** A finger put down on the letter's place in the side bar and lifted. */
	private static void touch(SideBar sideBar, String letter) {
		// y is the centre of the letter's slot, (index + 0.5) × height / count. For example, with
		// a 270 px bar and 27 letters, index 7 gets y = 7.5 × 10 = 75. A letter not in LETTERS
		// gives index -1 and a y half a slot above the top.
		float y = (Arrays.asList(SideBar.LETTERS).indexOf(letter) + 0.5f)
				* sideBar.getHeight() / SideBar.LETTERS.length;
		// Both events share the down time; the up event comes 50 ms later at the same point.
		long now = SystemClock.uptimeMillis();
		sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, y, 0));
	}

	/**
	 * Grants both location permissions and makes the application's geocoder answer with a single
	 * address whose admin area is the province.
	 */
	private static void locateIn(String province) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		Address address = new Address(Locale.SIMPLIFIED_CHINESE);
		address.setAdminArea(province);
		shadowOf(ChessHallApplication.getInstance().getLocationClient().getGeocoder())
				.setFromLocation(Collections.singletonList(address));
	}
}
