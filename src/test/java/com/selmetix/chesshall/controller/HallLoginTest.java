package com.selmetix.chesshall.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.custom.GameIconView;
import com.selmetix.chesshall.view.custom.ViewPager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The hall's login at start (LoginComponent from MainActivityController) and what reaches the screen. */
public class HallLoginTest extends HallTestBase {

	private static final List<Integer> LOGIN_CHAIN = Arrays.asList(0x7100, 0x7101, 0x7104, 0x710E, 0x7123, 0x7131, 0x7137, 0x7153);

	/**
	 * First start: a visitor is registered and logged in, then the user data, games and regions
	 * come in turn; the hall shows the nickname, the recommended games, the game pages and the
	 * broadcast.
	 */
	@Test
	public void firstStartRegistersVisitorAndFillsHall() throws Exception {
		MainActivity main = launchHall();
		waitFor("the login and the broadcast", () -> received().containsAll(LOGIN_CHAIN)
				&& received().containsAll(Arrays.asList(0x7127, 0x7118, 0x7122)) && !marquee(main).isEmpty());
		List<Integer> ids = received();
		ids.retainAll(LOGIN_CHAIN);
		assertEquals(LOGIN_CHAIN, ids);
		for (int id : new int[] {0x7127, 0x7118, 0x7122}) {
			assertTrue(received().indexOf(id) > received().indexOf(0x710E));
		}

		Models.UserInfo user = local().get(Models.USER_INFO, Models.UserInfo.class);
		assertFalse(user.nickName.isEmpty());
		assertEquals(user.nickName, text(main, R.id.nick_name));
		ViewGroup gallery = (ViewGroup) main.findViewById(R.id.rec_games);
		assertTrue(gallery.getChildCount() > 0);
		assertTrue(text(gallery.getChildAt(0), R.id.txt_peopleOnline).endsWith("人在线"));

		// The seed data holds more than 8 recent or special games: two pages, first 8 then the rest.
		ArrayList<GameInfo> games = GameManager.getInstance().getRecentPlayedAndSpecialGames();
		assertTrue(games.size() > 8 && games.size() <= 16);
		ViewGroup pager = (ViewGroup) main.findViewById(R.id.game_pager);
		assertEquals(2, pager.getChildCount());
		List<String> shown = new ArrayList<>();
		shown.addAll(names(pager.getChildAt(0)));
		shown.addAll(names(pager.getChildAt(1)));
		assertEquals(8, names(pager.getChildAt(0)).size());
		List<String> expected = new ArrayList<>();
		for (GameInfo g : games) {
			expected.add(g.getName());
		}
		assertEquals(expected, shown);
		assertEquals(View.VISIBLE, main.findViewById(R.id.indicator).getVisibility());
		assertTrue(main.findViewById(R.id.indicator1).isSelected());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.arrow_left).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.arrow_right).getVisibility());

		Models.BroadcastMessage broadcasts = local().get(Models.BROADCASTS, Models.BroadcastMessage.class);
		assertFalse(broadcasts.messages.isEmpty());
		assertEquals(String.join("", broadcasts.messages), marquee(main));
	}

	/** On the first start the game pages come with the login; the right arrow then turns to the second page. */
	@Test
	public void firstStartArrowTurnsGamePage() throws Exception {
		MainActivity main = launchHall();
		waitFor("the game pages", () -> received().contains(0x7153) && main.findViewById(R.id.arrow_right).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.arrow_right).performClick();
		assertEquals(1, ((ViewPager) main.findViewById(R.id.game_pager)).getCurrentItem());
		assertTrue(main.findViewById(R.id.indicator2).isSelected());
		assertEquals(View.VISIBLE, main.findViewById(R.id.arrow_left).getVisibility());
	}

	/** A later start logs in with the stored account: no visitor is registered. */
	@Test
	public void laterStartLogsInWithStoredAccount() throws Exception {
		storeAccount("tester01", "abc123");
		MainActivity main = launchHall();
		waitFor("the games", () -> received().contains(0x7153));
		assertFalse(received().contains(0x7101));
		assertEquals("测试玩家", text(main, R.id.nick_name));
	}

	/** The first start of this version takes the account of the old version's userdata.plist. */
	@Test
	public void firstStartTakesOldVersionsAccount() throws Exception {
		File plist = new File(RuntimeEnvironment.getApplication().getFilesDir(), "userdata.plist");
		Files.write(plist.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict><key>userdatas</key><array>"
				+ "<dict><key>username</key><string>tester01</string><key>userpsw</key><string>abc123</string></dict>"
				+ "</array></dict></plist>").getBytes("UTF-8"));
		MainActivity main = launchHall();
		waitFor("the games", () -> received().contains(0x7153));
		assertFalse(received().contains(0x7101));
		assertEquals("测试玩家", text(main, R.id.nick_name));
		assertFalse(plist.exists());
	}

	/** The server refuses the stored password: its toast, and the hall stays without data. */
	@Test
	public void refusedLoginToastsAndLeavesHallEmpty() throws Exception {
		storeAccount("tester01", "wrong-password");
		MainActivity main = launchHall();
		String nick = text(main, R.id.nick_name);
		waitFor("the login answer", () -> received().contains(0x7104) && ShadowToast.getLatestToast() != null);
		idleFor(1);
		assertEquals(main.getString(R.string.msg_error_psw), ShadowToast.getTextOfLatestToast());
		List<Integer> after = received();
		after.retainAll(LOGIN_CHAIN);
		assertEquals(Arrays.asList(0x7100, 0x7104), after);
		assertHallEmpty(main, nick);
	}

	/** Without a network nothing is sent: the no-network toast, and the hall stays without data. */
	@Test
	public void noNetworkToastsAndLeavesHallEmpty() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = launchHall();
		String nick = text(main, R.id.nick_name);
		idleFor(2);
		assertEquals(main.getString(R.string.msg_no_network), ShadowToast.getTextOfLatestToast());
		assertTrue(received().isEmpty());
		assertHallEmpty(main, nick);
	}

	private void assertHallEmpty(MainActivity main, String layoutNick) {
		assertEquals(layoutNick, text(main, R.id.nick_name));
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.rec_games)).getChildCount());
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.game_pager)).getChildCount());
		assertTrue(local().get(Models.BROADCASTS, Models.BroadcastMessage.class).messages.isEmpty());
	}

	private List<Integer> received() {
		return mServer.getReceivedIds();
	}


	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(MainActivity main, int id) {
		return text(main.getWindow().getDecorView(), id);
	}

	private static String marquee(MainActivity main) {
		return ReflectionHelpers.getField(main.findViewById(R.id.txt_broadcast), "mContent");
	}

	/** The names of the games shown on one pager page, in order. */
	private static List<String> names(View page) {
		List<String> names = new ArrayList<>();
		for (int row : new int[] {R.id.row1, R.id.row2}) {
			ViewGroup group = (ViewGroup) page.findViewById(row);
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				View icon = child instanceof GameIconView ? child : ((ViewGroup) child).getChildAt(0);
				if (icon.getVisibility() == View.VISIBLE) {
					names.add(text(icon, R.id.name));
				}
			}
		}
		return names;
	}
}
