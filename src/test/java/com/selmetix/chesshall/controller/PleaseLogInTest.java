/*
 * Tests the "please log in" dialog (type 7), which the profile buttons raise for a visitor who is
 * not logged in. One test starts the hall with no network. With still no network, a profile click
 * shows only the no-network toast. Once Wi-Fi is on, the dialog appears: cancel keeps the hall,
 * and confirm runs the hall's login again. The other test has the server refuse more visitors from
 * the device, so confirm opens the login page instead, and a normal login then lets the profile
 * open.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.LoginPageTest.nick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.custom.DialogView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** "Please log in" (AppUtils.checkLogin, dialog 7): the profile asked for by a visitor who is not logged in. */
public class PleaseLogInTest extends HallTestBase {

	private static final int LOGIN = 7;

	/** The hall started without a network: later the profile asks to log in, and "log in" runs the hall's login again. */
	@Test
	public void logInRunsHallLoginAgain() throws Exception {
		// Clearing the active network makes the hall launch offline, so no login happens.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = launchHall();
		idleFor(2);
		Screens screens = new Screens(main);

		// Still no network: only the toast.
		screens.click(R.id.layout_mine);
		// Without a network, the click shows only the toast and raises no dialog.
		assertEquals(main.getString(R.string.msg_no_netconnect), ShadowToast.getTextOfLatestToast());
		assertNull(HallDialogs.shown(main, LOGIN));

		useWifi();
		screens.click(R.id.btn_mine);
		DialogView dialog = HallDialogs.shown(main, LOGIN);
		// Cancel closes the dialog and leaves the hall as the only screen, depth 1.
		HallDialogs.click(dialog, R.id.btn_cancel);
		screens.follow();
		assertNull(HallDialogs.shown(main, LOGIN));
		assertEquals(1, screens.depth());

		screens.click(R.id.btn_mine);
		// Confirm sends the login again: the wait needs the login answer and a logged-in user, and
		// the launch request must also have been received.
		HallDialogs.click(HallDialogs.shown(main, LOGIN), R.id.btn_sure);
		waitFor("the visitor login", () -> mServer.getReceivedIds().contains(0x7153) && user().isLogined());
		assertTrue(mServer.getReceivedIds().contains(0x7101));
		assertEquals(user().nickName, nick(main));

		screens.click(R.id.btn_mine);
		assertEquals(main.getString(R.string.title_user_profile), screens.title());
	}

	/** The server took no more visitors from this device: "log in" opens the login page instead. */
	@Test
	public void tooManyVisitorsLogInOpensLoginPage() throws Exception {
		// Allowing zero visitors per device makes the visitor login fail at launch.
		mServer.setVisitorsPerDevice(0);
		MainActivity main = launchHall();
		waitFor("the refusal", () -> main.getString(R.string.msg_error_registetoomany).equals(ShadowToast.getTextOfLatestToast()));
		HallDialogs.settle();
		assertTrue(user().isRegisteTooMany);
		assertFalse(user().isLogined());
		Screens screens = new Screens(main);

		screens.click(R.id.btn_mine);
		HallDialogs.click(HallDialogs.shown(main, LOGIN), R.id.btn_sure);
		screens.follow();
		assertEquals(main.getString(R.string.title_login), screens.title());
		// 0x7101 was received only once, so confirm opened the login page without sending that
		// request again.
		assertEquals(1, Collections.frequency(mServer.getReceivedIds(), 0x7101));

		screens.type(R.id.et_userName, "tester01");
		screens.type(R.id.et_password, "abc123");
		screens.click(R.id.btn_login);
		waitFor("the hall as tester01", () -> screens.follow() == 1 && "测试玩家".equals(nick(main)));
		screens.click(R.id.btn_mine);
		assertEquals(main.getString(R.string.title_user_profile), screens.title());
	}
}
