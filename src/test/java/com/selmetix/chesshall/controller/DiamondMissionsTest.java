/*
 * Robolectric tests drive the diamond missions page (page 19) of the hall against the fake server,
 * whose list of received message ids shows what the app sent. openMissions stores an account,
 * launches the hall, waits for the login, opens the page and keeps the hall in the main field. The
 * tests then use the RewardPages helpers to find mission rows by their text and press their action
 * buttons. They follow a mission from "go" to its report (0x7124) and then to the diamond claim,
 * and they check the URL and script bridge of the activities web page.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.RewardPages.click;
import static com.selmetix.chesshall.controller.RewardPages.column;
import static com.selmetix.chesshall.controller.RewardPages.nextPage;
import static com.selmetix.chesshall.controller.RewardPages.row;
import static com.selmetix.chesshall.controller.RewardPages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Page 19: the diamond missions (0x7123, 0x7124, 0x7125) and the activities web page. */
public class DiamondMissionsTest extends HallTestBase {

	/**
	 * Hall activity launched by openMissions, kept so launchedGameCompletesItsMission can pause
	 * and resume it and open the missions again from its button.
	 */
	private MainActivity main;

	/**
	 * Callers must use the returned page only after this wait, because the rows are built from the
	 * adapter set here.
	 */
	private SecondaryActivity openMissions() throws Exception {
		storeAccount("tester01", "abc123");
		skipScratchGuide();
		main = launchHall();
		// The login counts as done only when the server has received 0x7153 and the local user is
		// also marked as logged in, so later steps never run against a half-finished login.
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153) && user().isLogined());
		// Settles the hall's startup dialogs before the click, so the button press is not taken by
		// a dialog on top.
		HallDialogs.settle();
		main.findViewById(R.id.btn_diamondTask).performClick();
		SecondaryActivity page = nextPage(19);
		waitFor("the missions", () -> ((ListView) page.findViewById(R.id.list_diamondmission)).getAdapter() != null);
		return page;
	}

	/**
	 * "Go" on the nickname mission opens the profile with its nickname editor; the new name
	 * completes the mission, which then comes first with "claim"; claiming adds its diamonds.
	 */
	@Test
	public void nicknameMissionGoesCompletesAndClaims() throws Exception {
		SecondaryActivity page = openMissions();
		ListView list = (ListView) page.findViewById(R.id.list_diamondmission);
		assertEquals(Arrays.asList("手机注册", "修改昵称", "绑定手机", "自定义头像", "下载并启动斗地主"), column(list, R.id.txt_message));
		assertEquals("去完成", text(row(list, R.id.txt_message, "修改昵称"), R.id.btn_action));

		click(row(list, R.id.txt_message, "修改昵称"), R.id.btn_action);
		SecondaryActivity profile = nextPage(10);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.nickEdit).getVisibility());
		((EditText) profile.findViewById(R.id.edit_nickName)).setText("钻石猎人");
		profile.findViewById(R.id.img_editNickName).performClick();
		// 0x7124 is the id this test waits for as the mission's report after the nickname editor
		// is confirmed.
		waitFor("the mission's report", () -> mServer.getReceivedIds().contains(0x7124));
		HallDialogs.settle();
		assertEquals("修改昵称成功，请到活动领取奖励哦。", ShadowToast.getTextOfLatestToast());
		// Finishing the profile page returns to the same missions list, whose rows are read again
		// without reopening the page.
		profile.finish();

		assertEquals("修改昵称", column(list, R.id.txt_message).get(0));
		View claim = row(list, R.id.txt_message, "修改昵称");
		assertEquals("领取", text(claim, R.id.btn_action));
		click(claim, R.id.btn_action);
		// The wait ends only when the user's score reaches 820, which is the diamond total this
		// test expects after the claim.
		waitFor("the diamonds", () -> user().score == 820);
		HallDialogs.settle();
		assertEquals("恭喜您钻石领取成功。", ShadowToast.getTextOfLatestToast());
		View done = row(list, R.id.txt_message, "修改昵称");
		assertEquals(View.VISIBLE, done.findViewById(R.id.img_mission_finished).getVisibility());
		assertEquals(View.INVISIBLE, done.findViewById(R.id.btn_action).getVisibility());
	}

	/** "Go" on a game's mission goes back to the hall and starts that game's download. */
	@Test
	public void gameMissionStartsTheGame() throws Exception {
		// Wi-Fi is set before launch, as in the Wi-Fi tile tests, so the game's download can start
		// without a mobile-data question.
		useWifi();
		SecondaryActivity page = openMissions();
		ListView list = (ListView) page.findViewById(R.id.list_diamondmission);
		click(row(list, R.id.txt_message, "下载并启动斗地主"), R.id.btn_action);
		RewardPages.waitForDownload(101);
		// The missions page closes itself when it hands the game back to the hall.
		assertTrue(page.isFinishing());
	}

	/** The activities tab loads the activities page for this user; its script can open a page or a game. */
	@Test
	public void activitiesPageBridgeOpensPagesAndGames() throws Exception {
		useWifi();
		SecondaryActivity page = openMissions();
		click(page.getWindow().getDecorView(), R.id.tab_rec_activities);
		assertEquals(View.VISIBLE, page.findViewById(R.id.webview).getVisibility());
		ShadowWebView web = shadowOf((android.webkit.WebView) page.findViewById(R.id.web_merged_activity));
		String url = web.getLastLoadedUrl();
		// The query carries this user's id, name and token from user(), so the page is opened for
		// the logged-in account. The nickname is percent-encoded.
		assertTrue(url, url.startsWith("http://www.gamehub.example/index.php?s=activities&nickname=%E6%B5%8B%E8%AF%95%E7%8E%A9%E5%AE%B6&uid=" + user().id + "&uname=tester01&token=" + user().token));
		// Fetches the page the URL points at from the fake server's port and checks that its
		// script calls the bridge.
		assertTrue(RewardPages.served(mServer.getPort(), url).contains("activities.onNavigateToGame(22)"));

		// The bridge's class is not typed here, so onNavigateToGame is called through reflection
		// with the same int the page's script passes.
		Object bridge = web.getJavascriptInterface("activities");
		bridge.getClass().getMethod("onNavigateToGame", int.class).invoke(bridge, 22);
		// Id 22 opens page 22, while id 101 starts game 101's download.
		nextPage(22);
		bridge.getClass().getMethod("onNavigateToGame", int.class).invoke(bridge, 101);
		RewardPages.waitForDownload(101);
	}

	/** A nickname with "&" and a space reaches the activities page whole, as one parameter. */
	@Test
	public void activitiesPageGetsWholeNickname() throws Exception {
		SecondaryActivity page = openMissions();
		Models.UserInfo info = user();
		info.nickName = "黑&白 棋手";
		// Saved before the tab is clicked because the URL is built from the stored user info when
		// the tab opens.
		local().save(Models.USER_INFO, info);
		click(page.getWindow().getDecorView(), R.id.tab_rec_activities);
		Uri url = Uri.parse(shadowOf((android.webkit.WebView) page.findViewById(R.id.web_merged_activity)).getLastLoadedUrl());
		assertEquals("黑&白 棋手", url.getQueryParameter("nickname"));
		assertEquals(String.valueOf(user().id), url.getQueryParameter("uid"));
		assertEquals("tester01", url.getQueryParameter("uname"));
	}

	/** Launching the mission's installed game records it; back in the hall the mission is reported and can be claimed. */
	@Test
	public void launchedGameCompletesItsMission() throws Exception {
		String pkg = "com.example.hallgames.landlord";
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// Registers the game's package with a MAIN launcher activity, so the mission's "go" finds
		// the game installed and starts it instead of downloading it.
		pm.installPackage(info);
		ComponentName game = new ComponentName(pkg, pkg + ".GameActivity");
		pm.addActivityIfNotPresent(game);
		pm.addIntentFilterForActivity(game, new IntentFilter(Intent.ACTION_MAIN));

		SecondaryActivity page = openMissions();
		ListView list = (ListView) page.findViewById(R.id.list_diamondmission);
		click(row(list, R.id.txt_message, "下载并启动斗地主"), R.id.btn_action);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent[] started = new Intent[1];
		// A one-element array lets the lambda keep the last intent it pops; each call takes the
		// next started activity until one targets the game.
		waitFor("the game", () -> (started[0] = app.getNextStartedActivity()) != null && game.equals(started[0].getComponent()));
		// Launching alone reports nothing; the report is expected only once the hall comes back.
		assertFalse(mServer.getReceivedIds().contains(0x7124));

		// The user comes back from the game to the hall.
		ReflectionHelpers.callInstanceMethod(main, "onPause");
		ReflectionHelpers.callInstanceMethod(main, "onResume");
		waitFor("the mission's report", () -> mServer.getReceivedIds().contains(0x7124));
		HallDialogs.settle();
		assertEquals("下载并启动斗地主成功，请到活动领取奖励哦。", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.btn_diamondTask).performClick();
		SecondaryActivity again = nextPage(19);
		ListView list2 = (ListView) again.findViewById(R.id.list_diamondmission);
		// Waits for a mission list (0x7123) fetched after the first report (0x7124), so the row
		// shows the state that follows the report and not an earlier copy.
		waitFor("the missions", () -> list2.getAdapter() != null && mServer.getReceivedIds().lastIndexOf(0x7123) > mServer.getReceivedIds().indexOf(0x7124));
		assertEquals("领取", text(row(list2, R.id.txt_message, "下载并启动斗地主"), R.id.btn_action));
	}
}
