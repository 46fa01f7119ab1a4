package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.MorePages.open;
import static com.selmetix.chesshall.controller.MorePages.pollNow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.ActivityManager;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.model.NoticeManager;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;

import org.junit.Test;

/** service.PollingService, started by the hall: 0x7116 and what its answer reaches. */
public class PollingServiceTest extends PollingTestBase {
	/**
	 * The first poll brings the server's notices, activities, online counts and task counters:
	 * they reach the managers, the hall's game stage and its activity dot, and the More page's
	 * notice dot. The next poll sends the new maximum ids and brings only what is newer.
	 */
	@Test
	public void pollBringsChangesToPagesAndDots() throws Exception {
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153));
		View activityDot = main.findViewById(R.id.point_diamond);
		activityDot.setVisibility(View.INVISIBLE);
		mServer.setOnline(101, 4321);
		startPolling();
		waitFor("the poll's events", () -> activityDot.getVisibility() == View.VISIBLE && online(101) > 4000
				&& local().get(Models.USER_INFO, Models.UserInfo.class).diamondTaskSize == 5);

		assertEquals(2, NoticeManager.getInstance().getNotices().notices.size());
		assertEquals("签到送钻石", ActivityManager.getInstance().getActivities().activities.get(0).title);
		// 4321 players plus this visitor, on the hall's recommended-games stage too.
		assertEquals(4322, online(101));
		assertTrue(stageTexts(main).contains("4322人在线"));
		Models.UserInfo user = local().get(Models.USER_INFO, Models.UserInfo.class);
		assertEquals(5, user.diamondTaskSize);
		Models.SettingsInfo settings = local().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
		assertTrue(settings.isNoticeUpdated && settings.isDiamondTaskUpdate);
		Models.FetchChangeMaxIDs ids = local().get(Models.FETCH_CHANGE_MAXIDS, Models.FetchChangeMaxIDs.class);
		assertEquals(2, ids.maxNoticeId);
		assertEquals(1, ids.maxActivityId);

		SecondaryActivity more = open(main, R.id.btn_more2, 17).get();
		assertEquals(View.VISIBLE, more.findViewById(R.id.img_point).getVisibility());

		mServer.addNotice("大厅运营", "周末双倍钻石", "本周末签到钻石翻倍。", 7);
		pollNow();
		waitFor("the new notice", () -> NoticeManager.getInstance().getNotices().notices.size() == 3
				&& local().get(Models.FETCH_CHANGE_MAXIDS, Models.FetchChangeMaxIDs.class).maxNoticeId == 3);
		assertEquals("周末双倍钻石", NoticeManager.getInstance().getNotices().notices.get(2).title);
		assertEquals(1, ActivityManager.getInstance().getActivities().activities.size());
	}

	private static long online(int gameId) {
		return GameManager.getInstance().findGameById(gameId).getPeopleOnlineNum();
	}

	/** The online texts under the recommended games. */
	private static String stageTexts(MainActivity main) {
		StringBuilder sb = new StringBuilder();
		ViewGroup gallery = (ViewGroup) main.findViewById(R.id.rec_games);
		for (int i = 0; i < gallery.getChildCount(); i++) {
			sb.append(((TextView) gallery.getChildAt(i).findViewById(R.id.txt_peopleOnline)).getText()).append(' ');
		}
		return sb.toString();
	}

}
