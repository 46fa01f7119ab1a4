package com.selmetix.chesshall.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.MainActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The login page (5): user-name history, links, checks and the login that reloads the hall. */
public class LoginPageTest extends HallTestBase {

	/**
	 * The visitor's name from 0x7137 is filled in; logging in as another user reloads the hall
	 * with that user's nickname; the page then offers both names in its drop-down.
	 */
	@Test
	public void loginReloadsHallAsUserAndKeepsHistory() throws Exception {
		MainActivity main = launchHall();
		waitFor("the visitor login", () -> mServer.getReceivedIds().contains(0x7153));
		String visitor = user().userName;
		Screens screens = openLogin(main);
		assertEquals(visitor, screens.text(R.id.et_userName));
		assertEquals(View.INVISIBLE, screens.find(R.id.img_downlist).getVisibility());

		screens.type(R.id.et_userName, "tester01");
		screens.type(R.id.et_password, "abc123");
		int logins = count(0x7104);
		screens.click(R.id.btn_login);
		waitFor("the hall reloaded as tester01", () -> screens.follow() == 1 && "测试玩家".equals(nick(main)) && count(0x710E) >= 2);
		screens.follow();
		assertEquals(logins + 2, count(0x7104));
		assertEquals("tester01", user().userName);
		assertFalse(user().isVistor);

		// The history now holds both names, the last login first.
		openLogin(main, screens);
		assertEquals("tester01", screens.text(R.id.et_userName));
		assertEquals(View.VISIBLE, screens.find(R.id.img_downlist).getVisibility());
		screens.click(R.id.img_downlist);
		ListView list = (ListView) screens.find(R.id.list_userNameHistory);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(Arrays.asList("tester01", visitor), rows(list));

		// Picking a name fills it in, closes the list and moves it first.
		row(list, 1).findViewById(R.id.txt_account).performClick();
		screens.follow();
		assertEquals(visitor, screens.text(R.id.et_userName));
		assertEquals(View.INVISIBLE, list.getVisibility());
		screens.click(R.id.img_downlist);
		assertEquals(Arrays.asList(visitor, "tester01"), rows(list));

		// Deleting a name removes it from the list and from the stored history.
		row(list, 1).findViewById(R.id.delete).performClick();
		screens.follow();
		assertEquals(Collections.singletonList(visitor), rows(list));
		assertEquals(Collections.singletonList(visitor), history().userList);
	}

	/** The shown name, deleted from the drop-down, stays out of it when another name is picked. */
	@Test
	public void deletedShownNameStaysOutOfHistory() throws Exception {
		storeAccount("tester01", "abc123");
		Models.UserNameHistory stored = history();
		stored.userList.addAll(Arrays.asList("tester01", "tester02", "tester03"));
		stored.isGetUserNamesFromServerDone = true;
		local().save(Models.USER_NAME_HISTORY, stored);
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153));
		Screens screens = openLogin(main);
		assertEquals("tester01", screens.text(R.id.et_userName));
		screens.click(R.id.img_downlist);
		ListView list = (ListView) screens.find(R.id.list_userNameHistory);

		row(list, 0).findViewById(R.id.delete).performClick();
		screens.follow();
		row(list, 1).findViewById(R.id.txt_account).performClick();
		screens.follow();
		assertEquals("tester03", screens.text(R.id.et_userName));
		screens.click(R.id.img_downlist);
		assertEquals(Arrays.asList("tester03", "tester02"), rows(list));
	}

	/** Empty fields are refused before anything is sent; a wrong password gets the server's answer and the page stays. */
	@Test
	public void emptyFieldsAndWrongPasswordToast() throws Exception {
		MainActivity main = launchHall();
		waitFor("the visitor login", () -> mServer.getReceivedIds().contains(0x7153));
		Screens screens = openLogin(main);
		int logins = count(0x7104);

		screens.type(R.id.et_userName, "");
		screens.click(R.id.btn_login);
		assertEquals(main.getString(R.string.msg_wf_uName), ShadowToast.getTextOfLatestToast());
		screens.type(R.id.et_userName, "tester01");
		screens.type(R.id.et_password, "");
		screens.click(R.id.btn_login);
		assertEquals(main.getString(R.string.msg_wf_psw), ShadowToast.getTextOfLatestToast());
		HallDialogs.settle();
		assertEquals(logins, count(0x7104));

		screens.type(R.id.et_password, "abc999");
		screens.click(R.id.btn_login);
		waitFor("the refusal", () -> main.getString(R.string.msg_error_psw).equals(ShadowToast.getTextOfLatestToast()));
		HallDialogs.settle();
		screens.follow();
		assertEquals(logins + 1, count(0x7104));
		assertEquals(3, screens.depth());
		assertEquals(main.getString(R.string.title_login), screens.title());
		assertTrue(user().userName.startsWith("QF"));
	}

	/** Register opens without its own login link; find password takes a typed phone number along. */
	@Test
	public void linksOpenRegisterAndFindPassword() throws Exception {
		MainActivity main = launchHall();
		waitFor("the visitor login", () -> mServer.getReceivedIds().contains(0x7153));
		Screens screens = openLogin(main);

		screens.click(R.id.btn_registe);
		assertEquals(main.getString(R.string.title_register), screens.title());
		assertEquals(View.INVISIBLE, screens.find(R.id.btn_login).getVisibility());
		screens.back();

		screens.type(R.id.et_userName, "tester01");
		screens.click(R.id.btn_findPsw);
		assertEquals(main.getString(R.string.title_find_password), screens.title());
		assertEquals("", screens.text(R.id.edt_findPsw_uName));
		screens.back();

		screens.type(R.id.et_userName, "13800000001");
		screens.click(R.id.btn_findPsw);
		assertEquals("13800000001", screens.text(R.id.edt_findPsw_uName));
	}

	/** The login page, opened from the hall's more page. */
	static Screens openLogin(MainActivity main) {
		return openLogin(main, new Screens(main));
	}

	static Screens openLogin(MainActivity main, Screens screens) {
		screens.click(R.id.btn_more2);
		screens.click(R.id.btn_changeAccount);
		assertEquals(main.getString(R.string.title_login), screens.title());
		return screens;
	}

	private int count(int id) {
		return Collections.frequency(mServer.getReceivedIds(), id);
	}

	private static Models.UserNameHistory history() {
		return local().get(Models.USER_NAME_HISTORY, Models.UserNameHistory.class);
	}

	static String nick(MainActivity main) {
		return ((TextView) main.findViewById(R.id.nick_name)).getText().toString();
	}

	private static View row(ListView list, int i) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(i);
	}

	private static java.util.List<String> rows(ListView list) {
		java.util.List<String> names = new java.util.ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) row(list, i).findViewById(R.id.txt_account)).getText().toString());
		}
		return names;
	}
}
