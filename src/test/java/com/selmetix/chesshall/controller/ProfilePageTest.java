/*
 * Drives the hall's profile page through Robolectric: each test launches MainActivity, waits until
 * the test server has received the login's requests, opens the profile tab through a Screens
 * helper and checks what the page shows or opens. The first test follows a nickname change end to
 * end, from a rejected input through the sent request to a second login that must bring the new
 * name back. The second fills the recent-games list with five ids to check the two-page pager,
 * then opens and leaves each button's page. The third runs with no stored account, as a visitor,
 * and walks the guide overlays, which touchHole must lay out and draw before they take a touch.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.LoginPageTest.nick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.view.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The profile page (10): the user's data, nickname change, recent games, the buttons, guides and the visitor branch. */
public class ProfilePageTest extends HallTestBase {

	/** Nickname, diamonds, coins and head; the nickname change is checked, sent (0x710A), reaches the hall and is kept by the server. */
	@Test
	public void profileShowsUserAndChangesNickname() throws Exception {
		// profileOf stores the account, waits until the login has ended with this nickname and
		// opens the profile page, so the three strings must match what the server holds for that
		// account or the wait times out.
		Screens screens = profileOf("tester01", "abc123", "测试玩家");
		MainActivity main = (MainActivity) screens.bottom();
		assertEquals("测试玩家", screens.text(R.id.txt_nickName));
		assertEquals("800", screens.text(R.id.txt_diamond));
		assertEquals("120", screens.text(R.id.txt_coins));
		// The head is checked by the drawable resource the ImageView was created from, not by its
		// pixels.
		assertEquals(R.drawable.head5, headRes(screens));
		// A registered user sees this label; the visitor test expects a different one on the same
		// view.
		assertEquals("注册账号", screens.text(R.id.txt_userinfo_registe));

		// The edit icon toggles: one click swaps the nickname text for the edit box, the next
		// submits what was typed.
		screens.click(R.id.img_editNickName);
		assertEquals(View.VISIBLE, screens.find(R.id.nickEdit).getVisibility());
		assertEquals(View.INVISIBLE, screens.find(R.id.txt_nickName).getVisibility());
		// This name is rejected on the client: a toast appears and no 0x710A request may reach the
		// server.
		screens.type(R.id.edit_nickName, "bad name!");
		screens.click(R.id.img_editNickName);
		assertEquals(main.getString(R.string.msg_wf_nickName), ShadowToast.getTextOfLatestToast());
		HallDialogs.settle();
		assertFalse(mServer.getReceivedIds().contains(0x710A));

		// The icon is clicked once more before typing, so the edit box is open again for the
		// second name.
		screens.click(R.id.img_editNickName);
		screens.type(R.id.edit_nickName, "棋友007");
		screens.click(R.id.img_editNickName);
		// The profile text and the main screen's nickname are both polled, because they change
		// only once the server's reply arrives.
		waitFor("the new nickname", () -> "棋友007".equals(screens.text(R.id.txt_nickName)) && "棋友007".equals(nick(main)));
		assertTrue(mServer.getReceivedIds().contains(0x710A));
		assertEquals(View.INVISIBLE, screens.find(R.id.nickEdit).getVisibility());
		// user() reads the stored user info, so the new name must also have been kept locally.
		assertEquals("棋友007", user().nickName);

		// The server keeps it: a new login (0x7104) brings it back.
		screens.back();
		// After this second login the main screen's nickname comes from the server's login reply,
		// which proves the change was kept there.
		ChangeHeadTest.logInAgain(screens);
		assertEquals("棋友007", nick(main));
	}

	/** Recent games in pages of four with arrows and dots; each button opens its page. */
	@Test
	public void recentGamesPagerAndButtons() throws Exception {
		storeAccount("tester01", "abc123");
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153) && "测试玩家".equals(nick(main)));
		// Five games with pages of four give two pages, four on the first and one on the second,
		// hence the pager's two children below.
		for (int id : new int[] {105, 104, 103, 102, 101}) {
			GameManager.getInstance().addRecentPlayedGame(id);
		}
		Screens screens = new Screens(main);
		// The games are added before the tab opens, so the page builds its list from them.
		screens.click(R.id.layout_mine);

		ViewGroup pager = (ViewGroup) screens.find(R.id.list_rec_play);
		assertEquals(2, pager.getChildCount());
		assertEquals(View.VISIBLE, screens.find(R.id.indicator).getVisibility());
		assertTrue(screens.find(R.id.indicator1).isSelected());
		// On the first page the left arrow is hidden; after moving right the last page hides the
		// right arrow instead.
		assertEquals(View.INVISIBLE, screens.find(R.id.arrow_left).getVisibility());
		assertEquals(View.VISIBLE, screens.find(R.id.icon4).getVisibility());
		screens.click(R.id.arrow_right);
		assertTrue(screens.find(R.id.indicator2).isSelected());
		assertEquals(View.VISIBLE, screens.find(R.id.arrow_left).getVisibility());
		assertEquals(View.INVISIBLE, screens.find(R.id.arrow_right).getVisibility());
		View second = pager.getChildAt(1);
		// The second page holds only the fifth game, so icon1 is shown and the other slots are
		// hidden.
		assertEquals(View.VISIBLE, second.findViewById(R.id.icon1).getVisibility());
		assertEquals(View.INVISIBLE, second.findViewById(R.id.icon2).getVisibility());

		// Each pair is a button id and the title of the page it must open; both charge buttons
		// lead to the same recharge page.
		int[][] buttons = {
				{ R.id.change_head_icon, R.string.title_change_head }, { R.id.btn_changePsw_userInfo, R.string.title_change_pwd },
				{ R.id.btn_registe_userInfo, R.string.title_register }, { R.id.btn_coin_charge, R.string.title_recharge },
				{ R.id.btn_diamond_charge, R.string.title_recharge }, { R.id.btn_consumption_userInfo, R.string.title_consumption_records },
				{ R.id.shop, R.string.title_shop }, { R.id.myBag, R.string.title_my_bag } };
		for (int[] b : buttons) {
			screens.click(b[0]);
			assertEquals(main.getString(b[1]), screens.title());
			// Going back must land on the profile page each time, so every button is clicked from
			// the same screen.
			screens.back();
			assertEquals(main.getString(R.string.title_user_profile), screens.title());
		}
	}

	/**
	 * A visitor sees "upgrade", may not change password or bind a phone, and is shown the user
	 * guides once: skipping the bag guide shows the register guide, whose hole opens the register page.
	 */
	@Test
	public void visitorGetsGuidesAndRestrictions() throws Exception {
		// No account is stored, so the hall logs in as a visitor.
		MainActivity main = launchHall();
		waitFor("the visitor login", () -> mServer.getReceivedIds().contains(0x7153));
		Screens screens = new Screens(main);
		screens.click(R.id.layout_mine);
		// The same label that reads 注册账号 for a registered user reads 升级账号 for a visitor.
		assertEquals("升级账号", screens.text(R.id.txt_userinfo_registe));

		screens.click(R.id.btn_changePsw_userInfo);
		assertEquals(main.getString(R.string.msg_vistor_changePsw), ShadowToast.getTextOfLatestToast());
		screens.click(R.id.btn_bindPhone_userInfo);
		assertEquals(main.getString(R.string.msg_vistor_bindphone), ShadowToast.getTextOfLatestToast());
		// Both restricted buttons only show a toast; the depth shows neither click opened a page.
		assertEquals(2, screens.depth());

		// Each guide is added as the last child of rootView, so the guide on top is read from the
		// end.
		ViewGroup root = (ViewGroup) screens.find(R.id.rootView);
		View guide = root.getChildAt(root.getChildCount() - 1);
		assertNotNull(guide.findViewById(R.id.guide_exit));
		// The bag guide has an exit button but no txt_msg2; the register guide shown after it has
		// txt_msg2, which tells the two apart.
		assertNull(guide.findViewById(R.id.txt_msg2));
		guide.findViewById(R.id.guide_exit).performClick();
		guide = root.getChildAt(root.getChildCount() - 1);
		assertNotNull(guide.findViewById(R.id.txt_msg2));
		// The cover finds its hole only when drawn, so it is laid out and drawn before the touch.
		touchHole(guide.findViewById(R.id.coverView));
		screens.follow();
		assertEquals(main.getString(R.string.title_register), screens.title());
		screens.back();
		// Coming back from the register page, the cover is gone from the root.
		assertNull(root.findViewById(R.id.coverView));

		// Seen once: the next visit shows no guide.
		screens.back();
		screens.click(R.id.layout_mine);
		// The guide is shown once: on the next visit no cover is added.
		assertNull(screens.top().findViewById(R.id.coverView));
	}

	private Screens profileOf(String name, String password, String nick) throws Exception {
		storeAccount(name, password);
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153) && nick.equals(nick(main)));
		Screens screens = new Screens(main);
		screens.click(R.id.layout_mine);
		assertEquals(main.getString(R.string.title_user_profile), screens.title());
		return screens;
	}

	private static int headRes(Screens screens) {
		return shadowOf(((ImageView) screens.find(R.id.image_headIcon)).getDrawable()).getCreatedFromResId();
	}

	/** Lays the cover out, draws it once (it finds its hole then) and touches the hole's centre. */
	private static void touchHole(View cover) {
		// Without a layout the cover has zero size and nothing to touch, so it is given a fixed
		// 480×800 area; 240,400 is that area's centre.
		cover.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		cover.layout(0, 0, 480, 800);
		cover.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		// Down and up share the down time t, the up 50 ms later, so the view sees one tap at the
		// same point.
		long t = SystemClock.uptimeMillis();
		cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 400, 0));
		cover.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 240, 400, 0));
	}
}
