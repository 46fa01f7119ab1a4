/*
 * Registers new accounts on the hall's register page and checks both the server's messages and the
 * screens that follow. Screens drives the activities, and openRegister opens the page from the
 * More button once the visitor login is done. Each test first checks that the page refuses a bad
 * attempt, then that a good one succeeds. logInNow then presses the success dialog's button and
 * waits until only the hall is left, showing the new account.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.LoginPageTest.nick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.custom.DialogView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The register page (6) from the hall: by phone with a verification code, and by user name. */
public class RegisterPageTest extends HallTestBase {

	/**
	 * Dialog type that HallDialogs.shown looks up on the top activity; the tests treat it as the
	 * registration success dialog.
	 */
	private static final int REGISTE_SUCCESS = 4;

	/** Code by SMS (0x7108), then 0x7102 (a wrong code is refused); the success dialog's "log in now" reloads the hall as the new account. */
	@Test
	public void registerByPhoneThenLogInNow() throws Exception {
		MainActivity main = launchHall();
		Screens screens = openRegister(main);
		assertTrue(screens.find(R.id.tab_reg_phone).isSelected());
		assertEquals(View.VISIBLE, screens.find(R.id.btn_login).getVisibility());

		screens.type(R.id.edt_uName_phoneNum, "13900000002");
		screens.click(R.id.btn_sendVCD);
		// The server records the code it sends for each number, so waiting for it proves the
		// request arrived before the toast and the code are used.
		waitFor("the code", () -> mServer.getSentCode(13900000002L) != null);
		waitFor("its toast", () -> main.getString(R.string.msg_vcdhasSend).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screens.find(R.id.btn_sendVCD).isEnabled());
		screens.type(R.id.edt_psw, "phone123");
		screens.type(R.id.edt_vcd, "000000");
		screens.click(R.id.btn_registe);
		waitFor("the wrong code's answer", () -> main.getString(R.string.msg_error_veycode_wrong).equals(ShadowToast.getTextOfLatestToast()));
		// Lets pending UI work run, so a success dialog posted late would already be showing when
		// the next line checks that there is none.
		HallDialogs.settle();
		assertNull(HallDialogs.shown(screens.top(), REGISTE_SUCCESS));
		// Types back the code the server recorded for this number, so the second attempt must
		// succeed.
		screens.type(R.id.edt_vcd, mServer.getSentCode(13900000002L));
		screens.click(R.id.btn_registe);
		waitFor("the success dialog", () -> HallDialogs.shown(screens.top(), REGISTE_SUCCESS) != null);
		assertTrue(mServer.getReceivedIds().contains(0x7102));
		DialogView dialog = HallDialogs.shown(screens.top(), REGISTE_SUCCESS);
		// The dialog text only has to end with the number and the password, so any text before
		// them is allowed.
		assertTrue(HallDialogs.text(dialog, R.id.txt_userName).endsWith("13900000002"));
		assertTrue(HallDialogs.text(dialog, R.id.txt_userPsw).endsWith("phone123"));

		logInNow(main, screens, dialog, "13900000002");
	}

	/** By user name (0x7103): a name already taken gets the server's answer; a free one registers and logs in. */
	@Test
	public void registerByNameRefusesTakenName() throws Exception {
		MainActivity main = launchHall();
		Screens screens = openRegister(main);
		screens.click(R.id.tab_reg_username);
		assertTrue(screens.find(R.id.tab_reg_username).isSelected());
		assertFalse(screens.find(R.id.tab_reg_phone).isSelected());

		screens.type(R.id.edt_uNameNormal, "tester01");
		screens.type(R.id.edt_uPswNormal, "name123");
		screens.click(R.id.btn_register);
		waitFor("the refusal", () -> main.getString(R.string.msg_error_been_registed).equals(ShadowToast.getTextOfLatestToast()));
		HallDialogs.settle();
		assertNull(HallDialogs.shown(screens.top(), REGISTE_SUCCESS));

		screens.type(R.id.edt_uNameNormal, "newplayer9");
		screens.click(R.id.btn_register);
		waitFor("the success dialog", () -> HallDialogs.shown(screens.top(), REGISTE_SUCCESS) != null);
		DialogView dialog = HallDialogs.shown(screens.top(), REGISTE_SUCCESS);
		assertTrue(HallDialogs.text(dialog, R.id.txt_userName).endsWith("newplayer9"));
		// Two 0x7103 messages: one for the taken name and one for the free one.
		assertEquals(2, Collections.frequency(mServer.getReceivedIds(), 0x7103));

		logInNow(main, screens, dialog, "newplayer9");
	}

	private void logInNow(MainActivity main, Screens screens, DialogView dialog, String name) throws Exception {
		// Counted before the click, so the check below sees exactly one new 0x7104 whatever logins
		// came earlier.
		int logins = Collections.frequency(mServer.getReceivedIds(), 0x7104);
		HallDialogs.click(dialog, R.id.btn_loginRightNow);
		// follow() returns 1 only when every page above the hall has closed; the nick must also
		// show the new name.
		waitFor("the hall reloaded as " + name, () -> screens.follow() == 1 && name.equals(nick(main)));
		assertEquals(logins + 1, Collections.frequency(mServer.getReceivedIds(), 0x7104));
		assertEquals(name, user().userName);
		assertFalse(user().isVistor);
	}

	/**
	 * Waits for 0x7153 so the hall's visitor login has reached the server before any page is
	 * opened over it; the title check confirms the register page is on top.
	 */
	private Screens openRegister(MainActivity main) throws InterruptedException {
		waitFor("the visitor login", () -> mServer.getReceivedIds().contains(0x7153));
		Screens screens = new Screens(main);
		screens.click(R.id.btn_more2);
		screens.click(R.id.btn_registe);
		assertEquals(main.getString(R.string.title_register), screens.title());
		return screens;
	}
}
