package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.HallDialogs.shown;
import static com.selmetix.chesshall.controller.RewardPages.click;
import static com.selmetix.chesshall.controller.RewardPages.column;
import static com.selmetix.chesshall.controller.RewardPages.nextPage;
import static com.selmetix.chesshall.controller.RewardPages.nextPageController;
import static com.selmetix.chesshall.controller.RewardPages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.payment.PaymentTestBase;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;
import com.selmetix.chesshall.view.custom.DialogView;
import com.selmetix.qfsdk.QFSDK;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Page 11 from the profile: recharge and exchange records (0x7111, 0x7112) kept for a minute, recharge and gift links, the coins. */
public class ConsumptionRecordsTest extends HallTestBase {

	private ActivityController<SecondaryActivity> profile;

	private ActivityController<SecondaryActivity> openRecords(String name, String password) throws Exception {
		storeAccount(name, password);
		skipScratchGuide();
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153) && user().isLogined());
		HallDialogs.settle();
		main.findViewById(R.id.btn_mine).performClick();
		profile = nextPageController(10);
		profile.get().findViewById(R.id.btn_consumption_userInfo).performClick();
		ActivityController<SecondaryActivity> records = nextPageController(11);
		HallDialogs.settle();
		return records;
	}

	/** Both tabs show the account's records; within a minute they come from the cache, after it from the server. */
	@Test
	public void recordsTabsAreKeptForAMinute() throws Exception {
		SecondaryActivity page = openRecords("tester01", "abc123").get();
		View root = page.getWindow().getDecorView();
		assertEquals("120", text(root, R.id.txt_coins));
		ListView list = (ListView) page.findViewById(R.id.list_rechargeRecords);
		waitFor("the recharges", () -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
		assertEquals(Collections.singletonList("60个金币"), column(list, R.id.txt_coins));
		assertEquals(Collections.singletonList("移动短信充值6元"), column(list, R.id.txt_gameName));
		assertEquals(Collections.singletonList("充值成功"), column(list, R.id.txt_result));

		click(root, R.id.tab_exchange_records);
		waitFor("the exchanges", () -> mServer.getReceivedIds().contains(0x7112) && column(list, R.id.txt_gameName).contains("兑换至话费充值卡"));
		assertEquals(Collections.singletonList("兑换成功"), column(list, R.id.txt_result));

		click(root, R.id.tab_recharge_records);
		click(root, R.id.tab_exchange_records);
		HallDialogs.settle();
		assertEquals(Arrays.asList(1, 1), Arrays.asList(count(0x7111), count(0x7112)));

		// A minute later (the page times its cache by the wall clock, so the stored time is moved back).
		Models.Timer timer = local().get(Models.TIMERS, Models.Timer.class);
		timer.rechargeRecords -= 61000;
		local().save(Models.TIMERS, timer);
		click(root, R.id.tab_recharge_records);
		waitFor("the recharges again", () -> count(0x7111) == 2);
	}

	/** Without records: the blank hint; the gift opens its offer, "recharge" opens the recharge page. */
	@Test
	public void emptyRecordsLeadToGiftAndRecharge() throws Exception {
		SecondaryActivity page = openRecords("player_two", "pass888").get();
		View root = page.getWindow().getDecorView();
		waitFor("the answer", () -> mServer.getReceivedIds().contains(0x7111) && page.findViewById(R.id.blank_all).getVisibility() == View.VISIBLE);
		assertEquals("您还没有充值记录哦~", text(root, R.id.txt_blank));

		click(root, R.id.consumpation_biggift);
		waitFor("the gift offer", () -> shown(page, DialogView.DialogTypes.RECHARGE_BAG) != null);
		click(shown(page, DialogView.DialogTypes.RECHARGE_BAG).getView(), R.id.recharge_bag_exit);
		click(root, R.id.btn_addCoins);
		nextPage(16);
	}

	/** Closing the records leaves the profile's labels following user changes. */
	@Test
	public void profileStillFollowsUserAfterRecordsClose() throws Exception {
		openRecords("champion88", "win888").pause().stop().destroy();
		profile.pause().resume();
		profile.get().findViewById(R.id.myBag).performClick();
		SecondaryActivity bag = nextPage(25);
		waitFor("the bag", () -> mServer.getReceivedIds().contains(0x7150));
		HallDialogs.settle();
		View line = bag.findViewById(bag.getResources().getIdentifier("bag_line1", "id", bag.getPackageName()));
		line.findViewById(bag.getResources().getIdentifier("line1_item1", "id", bag.getPackageName())).performClick();
		waitFor("the item", () -> shown(bag, DialogView.DialogTypes.MYBAG_PACKAGE_INFO) != null);
		click(shown(bag, DialogView.DialogTypes.MYBAG_PACKAGE_INFO).getView(), R.id.packageInfo_use);
		waitFor("the profile's diamonds", () -> "60040".equals(text(profile.get().getWindow().getDecorView(), R.id.txt_diamond)));
		assertNotNull(profile.get());
	}

	/** A game spends 50 of the 120 coins; the records page, open before the profile's 0x710E answers, follows it to 70. */
	@Test
	public void coinsFollowUserInfoChanged() throws Exception {
		storeAccount("tester01", "abc123");
		skipScratchGuide();
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153) && user().isLogined());
		HallDialogs.settle();
		PaymentTestBase.launchGame("qf-demo-game-key", null);
		assertEquals(70, PaymentTestBase.exchange("5", 50).remainCoins);
		QFSDK.dispose();
		SecondaryActivity page;
		// The stand-in answers under its state's lock: held, the profile's 0x710E waits (a slow network) till the records are open.
		synchronized (ReflectionHelpers.getField(mServer, "mHall")) {
			main.findViewById(R.id.btn_mine).performClick();
			nextPage(10).findViewById(R.id.btn_consumption_userInfo).performClick();
			page = nextPage(11);
			assertEquals("120", text(page.getWindow().getDecorView(), R.id.txt_coins));
		}
		waitFor("the coins", () -> "70".equals(text(page.getWindow().getDecorView(), R.id.txt_coins)));
	}

	private int count(int id) {
		int n = 0;
		for (int x : mServer.getReceivedIds()) {
			n += x == id ? 1 : 0;
		}
		return n;
	}
}
