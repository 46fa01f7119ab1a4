package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.LoginPageTest.nick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.custom.DialogView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Bind phone (12) and change the binding (26), from the profile. */
public class PhoneBindingTest extends HallTestBase {

	private static final int BIND_PHONE_SUCCESS = 3;
	private static final int BINDED_PHONE = 20;

	/**
	 * An unbound account binds a phone (0x7108 + 0x710D) and sees the success dialog; the profile
	 * then offers to change the binding, which verifies the bound phone (0x7148) and opens the
	 * bind page again.
	 */
	@Test
	public void bindPhoneThenChangeBinding() throws Exception {
		storeAccount("player_two", "pass888");
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153) && "二号玩家".equals(nick(main)));
		Screens screens = new Screens(main);
		screens.click(R.id.layout_mine);
		screens.click(R.id.btn_bindPhone_userInfo);
		assertEquals(main.getString(R.string.title_bind_phone), screens.title());

		screens.type(R.id.edt_bindPhoneNum, "13700000003");
		screens.click(R.id.btn_sendVCD);
		waitFor("the code", () -> mServer.getSentCode(13700000003L) != null);
		screens.type(R.id.edt_veryCode, mServer.getSentCode(13700000003L));
		screens.click(R.id.btn_bindPhone);
		waitFor("the success dialog", () -> HallDialogs.shown(screens.top(), BIND_PHONE_SUCCESS) != null);
		DialogView done = HallDialogs.shown(screens.top(), BIND_PHONE_SUCCESS);
		assertEquals(main.getString(R.string.msg_change_phone_prompt, "0003"), HallDialogs.text(done, R.id.bindPhone_message));
		assertEquals(13700000003L, user().mobile);
		HallDialogs.click(done, R.id.btn_sure);
		assertEquals(2, screens.follow());

		// Bound now: the profile asks about changing the binding instead.
		screens.click(R.id.btn_bindPhone_userInfo);
		DialogView bound = HallDialogs.shown(screens.top(), BINDED_PHONE);
		assertEquals(main.getString(R.string.msg_change_phone_prompt, "0003"), HallDialogs.text(bound, R.id.bindPhone_message));
		HallDialogs.click(bound, R.id.btn_unbundling);
		screens.follow();
		assertEquals(main.getString(R.string.title_change_phonebind), screens.title());

		// The code just sent holds the send button for a minute.
		idleFor(61);
		screens.type(R.id.edt_bindPhoneNum, "13700000003");
		screens.click(R.id.btn_sendVCD);
		waitFor("the new code", () -> mServer.getSentCode(13700000003L) != null);
		screens.type(R.id.edt_veryCode, mServer.getSentCode(13700000003L));
		screens.click(R.id.btn_verify);
		waitFor("the bind page", () -> screens.follow() == 3 && main.getString(R.string.title_bind_phone).equals(screens.title()));
		assertEquals(main.getString(R.string.msg_unbundling_success), ShadowToast.getTextOfLatestToast());
		assertEquals(0, user().mobile);
		assertNull(mServer.getSentCode(13700000003L));
	}

	/** Changing the binding checks the typed phone against the one the code went to, and the server checks the bound one. */
	@Test
	public void changeBindingRefusesOtherPhone() throws Exception {
		storeAccount("tester01", "abc123");
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153) && user().mobile == 13800000001L);
		Screens screens = new Screens(main);
		screens.click(R.id.layout_mine);
		screens.click(R.id.btn_bindPhone_userInfo);
		HallDialogs.click(HallDialogs.shown(screens.top(), BINDED_PHONE), R.id.btn_unbundling);
		screens.follow();

		// A code to a phone that is not the bound one: the server refuses it.
		screens.type(R.id.edt_bindPhoneNum, "13600000004");
		screens.click(R.id.btn_sendVCD);
		waitFor("the code", () -> mServer.getSentCode(13600000004L) != null);
		screens.type(R.id.edt_veryCode, mServer.getSentCode(13600000004L));
		screens.click(R.id.btn_verify);
		waitFor("the answer", () -> mServer.getReceivedIds().contains(0x7148));
		HallDialogs.settle();
		assertEquals(3, screens.follow());
		assertEquals(13800000001L, user().mobile);

		// Typed phone differs from the one the code went to: refused before sending.
		screens.type(R.id.edt_bindPhoneNum, "13800000001");
		screens.click(R.id.btn_verify);
		assertEquals(main.getString(R.string.msg_error_unbind_diffent), ShadowToast.getTextOfLatestToast());
		HallDialogs.settle();
		assertEquals(1, java.util.Collections.frequency(mServer.getReceivedIds(), 0x7148));
		assertFalse(screens.top().isFinishing());
	}
}
