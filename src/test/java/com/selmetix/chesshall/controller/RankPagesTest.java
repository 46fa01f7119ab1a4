/*
 * Tests the rank pages: openRanks logs in a stored account, opens the rank list from the main
 * screen and waits until page 22 has sent its own-rank request and its list has an adapter; the
 * reward tests then open page 23 from there. The list test checks the header, the first ten rows,
 * loading the next page by reporting an idle scroll at the end, and reloading page one by a
 * pull-down gesture. The reward tests claim diamonds as rank 6 and a prize as the champion, whose
 * address form must pass its checks before the claim is sent. Rows are found and read by their
 * text with the RewardPages helpers.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.HallDialogs.shown;
import static com.selmetix.chesshall.controller.RewardPages.click;
import static com.selmetix.chesshall.controller.RewardPages.column;
import static com.selmetix.chesshall.controller.RewardPages.nextPage;
import static com.selmetix.chesshall.controller.RewardPages.row;
import static com.selmetix.chesshall.controller.RewardPages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;
import com.selmetix.chesshall.view.custom.AutoListView;
import com.selmetix.chesshall.view.custom.DialogView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Page 22: own rank (0x7139) and the rank list in pages of ten (0x7140); page 23: rank rewards (0x7143-0x7145). */
public class RankPagesTest extends HallTestBase {

	/**
	 * The first page's nicknames in rank order; the list must show exactly these after loading and
	 * again after the refresh.
	 */
	private static final List<String> FIRST_TEN = Arrays.asList("冠军玩家", "棋圣", "雀神", "小飞侠", "老街坊", "测试玩家", "路人甲",
			"二号玩家", "象棋迷", "麻将王");

	private SecondaryActivity openRanks(String name, String password) throws Exception {
		storeAccount(name, password);
		skipScratchGuide();
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153) && user().isLogined());
		HallDialogs.settle();
		main.findViewById(R.id.ranklist).performClick();
		// nextPage(22) returns the secondary activity started for page 22.
		SecondaryActivity page = nextPage(22);
		// Rows can be read only once the 0x7139 request has gone out and the list has an adapter,
		// so both are waited for.
		waitFor("the ranks", () -> mServer.getReceivedIds().contains(0x7139) && ((ListView) page.findViewById(R.id.listview)).getAdapter() != null);
		HallDialogs.settle();
		return page;
	}

	/** Own rank in the header; ten rows with crowns and heads; load-more adds the rest; pull-down refreshes page one. */
	@Test
	public void rankListPagesByTenWithRefresh() throws Exception {
		SecondaryActivity page = openRanks("tester01", "abc123");
		assertEquals("800", text(page.getWindow().getDecorView(), R.id.diamondCount));
		assertEquals("排行榜按钻石数排名，每周一结算", text(page.getWindow().getDecorView(), R.id.hintMsg));
		assertEquals("差1500钻提升名次", text(page.getWindow().getDecorView(), R.id.notInRank_info));
		// The placeholder image marks the user's own rank: rank_n6 here for rank 6, rank_g1 for
		// the champion below.
		assertEquals("rank_n6", drawable((ImageView) page.findViewById(R.id.placeHolder)));

		AutoListView list = (AutoListView) page.findViewById(R.id.listview);
		// column reads the nickname of each row in list order.
		assertEquals(FIRST_TEN, column(list, R.id.txt_nickName));
		View first = row(list, R.id.txt_nickName, "冠军玩家");
		assertEquals(View.VISIBLE, first.findViewById(R.id.ranklist_crown).getVisibility());
		assertEquals("head3", drawable((ImageView) first.findViewById(R.id.img_headIcon)));
		assertEquals("head5", drawable((ImageView) row(list, R.id.txt_nickName, "测试玩家").findViewById(R.id.img_headIcon)));

		// The user scrolls to the end: the next page comes.
		list.setSelection(list.getCount() - 1);
		// Its result is dropped; the call is made for its effect on the rows before the idle
		// scroll event, as it is before the pull gesture below.
		column(list, R.id.txt_nickName);
		// The idle scroll state is reported directly with the last row selected, which is when
		// AutoListView asks for the next page.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The outer adapter also counts the list's header and footer, so more than 10 + 2 means
		// more than ten data rows.
		waitFor("the second page", () -> list.getAdapter().getCount() > 10 + 2);
		HallDialogs.settle();
		// Avatar 8 is the last bundled head; a secure picture link gets a bundled head until it comes.
		assertEquals("head9", drawable((ImageView) row(list, R.id.txt_nickName, "夜猫子").findViewById(R.id.img_headIcon)));
		// Only the prefix is checked, since which bundled head stands in for the picture is not
		// fixed here.
		assertTrue(drawable((ImageView) row(list, R.id.txt_nickName, "新手村").findViewById(R.id.img_headIcon)).startsWith("head"));
		// Back to the top, so the pull-down below starts from the first row.
		list.setSelection(0);
		// The wrapped adapter counts data rows only: ten from page one plus four from page two
		// makes 14.
		assertEquals(14, ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());

		// Pulled down at the top: page one again.
		int calls = count(0x7140);
		column(list, R.id.txt_nickName);
		long t = SystemClock.uptimeMillis();
		// The gesture goes down at y = 10, moves in 20-pixel steps to 600 and lifts there, each
		// event y ms after the first.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 600; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
		waitFor("the refresh", () -> count(0x7140) > calls);
		HallDialogs.settle();
		// The refresh replaces the list with page one: the 14 rows fall back to 10.
		assertEquals(10, ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		assertEquals(FIRST_TEN, column(list, R.id.txt_nickName));
	}

	/**
	 * Rank 6 may claim the 4-10 diamonds only: they are added and the row shows it claimed, also when
	 * it is drawn anew as when it is scrolled away and back.
	 */
	@Test
	public void rankRewardClaimsDiamonds() throws Exception {
		SecondaryActivity ranks = openRanks("tester01", "abc123");
		// This button on page 22 opens the rewards page, page 23.
		click(ranks.getWindow().getDecorView(), R.id.ranklist_precious);
		SecondaryActivity page = nextPage(23);
		ListView list = (ListView) page.findViewById(R.id.listview);
		waitFor("the rewards", () -> list.getAdapter() != null);
		assertEquals(Arrays.asList("冠军奖励", "2-3名奖励", "4-10名奖励", "11-50名奖励"), column(list, R.id.txt_message));
		// A rank 6 user may not claim the champion's reward, so its button is disabled.
		assertFalse(row(list, R.id.txt_message, "冠军奖励").findViewById(R.id.btn_action).isEnabled());

		View mine = row(list, R.id.txt_message, "4-10名奖励");
		click(mine, R.id.btn_action);
		// The header showed 800 diamonds, so waiting for 1100 means this claim added 300.
		waitFor("the diamonds", () -> user().score == 1100);
		HallDialogs.settle();
		assertEquals("恭喜您钻石领取成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.img_mission_finished).getVisibility());

		// Setting the same adapter again makes the list rebuild its rows, so the claimed state
		// must come from the data and not from the old row view.
		list.setAdapter(list.getAdapter());
		View again = row(list, R.id.txt_message, "4-10名奖励");
		assertEquals(View.VISIBLE, again.findViewById(R.id.img_mission_finished).getVisibility());
		assertEquals(View.INVISIBLE, again.findViewById(R.id.btn_action).getVisibility());
	}

	/** The champion claims the prize: name, address and an 11-digit phone are checked before it is sent. */
	@Test
	public void rankRewardPrizeTakesAddress() throws Exception {
		SecondaryActivity ranks = openRanks("champion88", "win888");
		assertEquals("rank_g1", drawable((ImageView) ranks.findViewById(R.id.placeHolder)));
		click(ranks.getWindow().getDecorView(), R.id.ranklist_precious);
		SecondaryActivity page = nextPage(23);
		ListView list = (ListView) page.findViewById(R.id.listview);
		waitFor("the rewards", () -> list.getAdapter() != null);
		View prize = row(list, R.id.txt_message, "冠军奖励");
		// The prize's name is read from the reward container of the champion's row.
		assertEquals("充电宝", text(prize.findViewById(R.id.rewardContainer), R.id.rewardmsg));
		click(prize, R.id.btn_action);
		waitFor("the address form", () -> shown(page, DialogView.DialogTypes.RANK_REWARD_GETOBJECT) != null);
		View form = shown(page, DialogView.DialogTypes.RANK_REWARD_GETOBJECT).getView();

		((EditText) form.findViewById(R.id.rank_edt_realName)).setText("王冠");
		((EditText) form.findViewById(R.id.rank_edt_phoneNum)).setText("13900000088");
		// The first submit lacks the address, the second has a 7-digit phone; neither may send
		// 0x7145, and the second shows the phone toast.
		click(form, R.id.btn_submit);
		((EditText) form.findViewById(R.id.rank_edt_address)).setText("北京市东城区一号");
		((EditText) form.findViewById(R.id.rank_edt_phoneNum)).setText("1390000");
		click(form, R.id.btn_submit);
		HallDialogs.settle();
		assertEquals("您输入的手机号不正确，请重新输入", ShadowToast.getTextOfLatestToast());
		assertFalse(mServer.getReceivedIds().contains(0x7145));

		((EditText) form.findViewById(R.id.rank_edt_phoneNum)).setText("13900000088");
		click(form, R.id.btn_submit);
		// The form closes once the claim is accepted.
		waitFor("the claim", () -> shown(page, DialogView.DialogTypes.RANK_REWARD_GETOBJECT) == null);
		// Exactly one 0x7145 shows the rejected submits sent nothing and the accepted one sent
		// once.
		assertEquals(1, count(0x7145));
		assertEquals("领奖消息已受理，请耐心等待！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, prize.findViewById(R.id.img_mission_finished).getVisibility());
	}

	/**
	 * Counts every request with this id the server has received, repeats included.
	 */
	private int count(int id) {
		int n = 0;
		for (int x : mServer.getReceivedIds()) {
			n += x == id ? 1 : 0;
		}
		return n;
	}

	/**
	 * Returns the entry name of the resource the image was created from, such as head3, and fails
	 * if the image has no drawable.
	 */
	private static String drawable(ImageView image) {
		assertTrue(image.getDrawable() != null);
		return image.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
	}
}
