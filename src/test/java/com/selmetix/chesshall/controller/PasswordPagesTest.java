package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.LoginPageTest.nick;
import static com.selmetix.chesshall.controller.LoginPageTest.openLogin;
import static org.junit.Assert.assertEquals;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.view.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Find password (7) from the login page, and change password (13) from the profile. */
public class PasswordPagesTest extends HallTestBase {

	/** A code to the bound phone (0x7138), the new password (0x7141); the login page holds the name and the new password logs in. */
	@Test
	public void findPasswordThenLogInWithNewOne() throws Exception {
		MainActivity main = launchHall();
		waitFor("the visitor login", () -> mServer.getReceivedIds().contains(0x7153));
		Screens screens = openLogin(main);
		screens.click(R.id.btn_findPsw);
		assertEquals(main.getString(R.string.title_find_password), screens.title());

		screens.type(R.id.edt_findPsw_uName, "tester01");
		screens.click(R.id.btn_sendVCD);
		waitFor("the code to tester01's phone", () -> mServer.getSentCode(13800000001L) != null);
		waitFor("its toast", () -> main.getString(R.string.msg_vcdhasSend).equals(ShadowToast.getTextOfLatestToast()));
		screens.type(R.id.et_vcd, mServer.getSentCode(13800000001L));
		screens.type(R.id.edt_psw_fingPsw, "found456");
		screens.click(R.id.btn_findPsw_submit);
		waitFor("the login page again", () -> screens.follow() == 3
				&& main.getString(R.string.msg_success_set_password).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(main.getString(R.string.title_login), screens.title());
		assertEquals("tester01", screens.text(R.id.et_userName));

		screens.type(R.id.et_password, "found456");
		screens.click(R.id.btn_login);
		waitFor("the hall as tester01", () -> screens.follow() == 1 && "测试玩家".equals(nick(main)));
	}

	/** A wrong old password gets the code's toast and changes nothing; the right one changes it (0x710B), and it logs in. */
	@Test
	public void changePasswordFromProfile() throws Exception {
		storeAccount("tester01", "abc123");
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153) && "测试玩家".equals(nick(main)));
		Screens screens = new Screens(main);
		screens.click(R.id.layout_mine);
		screens.click(R.id.btn_changePsw_userInfo);
		assertEquals(main.getString(R.string.title_change_pwd), screens.title());

		screens.type(R.id.edt_oldPsw, "wrong12");
		screens.type(R.id.edt_newPsw, "changed789");
		screens.click(R.id.btn_sure);
		waitFor("the refusal", () -> mServer.getReceivedIds().contains(0x710B)
				&& main.getString(R.string.msg_unknown_error).equals(ShadowToast.getTextOfLatestToast()));
		HallDialogs.settle();
		assertEquals(3, screens.follow());
		assertEquals("abc123", user().pwd);

		screens.type(R.id.edt_oldPsw, "abc123");
		screens.click(R.id.btn_sure);
		waitFor("the profile again", () -> screens.follow() == 2
				&& main.getString(R.string.msg_success_change_password).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(main.getString(R.string.title_user_profile), screens.title());
		assertEquals("changed789", user().pwd);

		// The server took it: the old password is refused, the new one logs in.
		screens.back();
		openLogin(main, screens);
		screens.type(R.id.et_userName, "tester01");
		screens.type(R.id.et_password, "abc123");
		screens.click(R.id.btn_login);
		waitFor("the refusal", () -> main.getString(R.string.msg_error_psw).equals(ShadowToast.getTextOfLatestToast()));
		screens.type(R.id.et_password, "changed789");
		screens.click(R.id.btn_login);
		waitFor("the hall again", () -> screens.follow() == 1);
	}
}
