package com.selmetix.chesshall.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.brinetec.android.plugin.BrinetecPluginLoadingActivity;
import com.selmetix.chesshall.R;
import com.selmetix.qfsdk.LoadingView;
import com.selmetix.qfsdk.QFCashier;
import com.selmetix.qfsdk.QFPrepaidCardActivity;

import hallserver.PayServer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The cashier's Alipay, bank-card and prepaid-card ways, each ending unpaid. */
public class CashierChannelsTest extends PaymentTestBase {

	/** Alipay: the order is signed with the server's key and the Alipay stand-in answers 4000 (failed): no order check. */
	@Test
	public void alipayEndsUnpaid() throws Exception {
		QFCashier cashier = buy(openRecharge(hallLoggedIn()), 0);
		chooseWay(cashier, "支付宝");
		waitFor("the hall's toast", () -> ShadowToast.showedToast("支付失败"));
		assertTrue(cashier.isFinishing());
		assertEquals(7, pay().orders().get(0).channel);
		assertFalse(pay().requests().stream().anyMatch(r -> r.endsWith("/check_order")));
	}

	/**
	 * Bank card: the plugin asks for the PIN on its shuffled keyboard; too short a PIN shows the
	 * keyboard's error, six digits are taken, and the plugin answers unpaid (Status 01).
	 */
	@Test
	public void bankCardTakesPinAndEndsUnpaid() throws Exception {
		QFCashier cashier = buy(openRecharge(hallLoggedIn()), 2);
		chooseWay(cashier, "银行卡");
		waitFor("the order", () -> shadowOf(cashier).peekNextStartedActivity() != null);
		BrinetecPluginLoadingActivity plugin = next(cashier, BrinetecPluginLoadingActivity.class);
		idleFor(1);
		PopupWindow keyboard = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(keyboard.isShowing());
		View keys = keyboard.getContentView();
		for (char c : "123".toCharArray()) {
			digit(keys, c).performClick();
		}
		keys.findViewById(R.id.brinetec_confirm_keyboard).performClick();
		assertTrue(ShadowToast.showedToast("密码位数不宜小于6位"));
		assertTrue(keyboard.isShowing());
		for (char c : "456".toCharArray()) {
			digit(keys, c).performClick();
		}
		keys.findViewById(R.id.brinetec_confirm_keyboard).performClick();
		waitFor("the hall's toast", () -> ShadowToast.showedToast("支付失败"));
		assertFalse(keyboard.isShowing());
		assertTrue(plugin.isFinishing());
		assertTrue(cashier.isFinishing());
		assertEquals(Arrays.asList(8, 0), Arrays.asList(pay().orders().get(0).channel, pay().orders().get(0).status));
	}

	/** The system ends the cashier's process while the bank card's plugin is open, then restores it with its loading dialog. */
	@Test
	public void cashierRestoredInNewProcessDrawsItsLoadingDialog() throws Exception {
		QFCashier cashier = buy(openRecharge(hallLoggedIn()), 2);
		chooseWay(cashier, "银行卡");
		waitFor("the order", () -> shadowOf(cashier).peekNextStartedActivity() != null);
		Bundle saved = new Bundle();
		ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(cashier, saved);
		// A new process holds none of the old one's static fields.
		ReflectionHelpers.setStaticField(LoadingView.class, "scontext", null);
		QFCashier restored = Robolectric.buildActivity(QFCashier.class, cashier.getIntent()).setup(saved).get();
		assertNotNull(restored.getFragmentManager().findFragmentByTag("LOADING_DIALOG").getView());
	}

	/**
	 * Prepaid card: number and password lengths depend on the operator (Unicom: 15 and 19); the card's
	 * amount replaces the price, and the pay server cannot charge the card: check_order says failed.
	 */
	@Test
	public void prepaidCardChecksLengthsAndServerFailsCharge() throws Exception {
		QFCashier cashier = buy(openRecharge(hallLoggedIn()), 0);
		chooseWay(cashier, "充值卡");
		Intent started = shadowOf(cashier).peekNextStartedActivity();
		QFPrepaidCardActivity card = next(cashier, QFPrepaidCardActivity.class);
		card.findViewById(R.id.text_cucc).performClick();
		((Spinner) card.findViewById(R.id.launchrepair_spinner1)).setSelection(1);
		idleFor(1);
		EditText no = (EditText) card.findViewById(R.id.qf_ppc_no);
		EditText pwd = (EditText) card.findViewById(R.id.qf_ppc_pwd);
		no.setText("12345678901234567");
		payButton(card).performClick();
		assertTrue(ShadowToast.showedToast(card.getString(R.string.qf_msg_wrong_ppc_no)));
		no.setText("123456789012345");
		payButton(card).performClick();
		assertTrue(ShadowToast.showedToast(card.getString(R.string.qf_msg_empty_ppc_pwd)));
		pwd.setText("123456789012345678");
		payButton(card).performClick();
		assertTrue(ShadowToast.showedToast(card.getString(R.string.qf_msg_wrong_ppc_pwd)));
		assertFalse(card.isFinishing());
		pwd.setText("1234567890123456789");
		payButton(card).performClick();
		assertTrue(card.isFinishing());

		shadowOf(cashier).receiveResult(started, Activity.RESULT_OK, shadowOf(card).getResultIntent());
		waitLong("the hall's toast", () -> ShadowToast.showedToast("支付失败"));
		assertTrue(ShadowToast.showedToast("与服务器对单失败，交易失败！"));
		PayServer.Order order = pay().orders().get(0);
		assertEquals(Arrays.asList(5, 30, 2), Arrays.asList(order.channel, order.price, order.status));
	}

	private static View digit(View keys, char c) {
		ViewGroup body = (ViewGroup) keys.findViewById(R.id.brinetec_digitBodyLayout);
		View found = find(body, String.valueOf(c));
		if (found == null) {
			throw new AssertionError("no key " + c);
		}
		return found;
	}

	private static View payButton(Activity activity) {
		return find((ViewGroup) activity.getWindow().getDecorView(), "支付");
	}

	private static View find(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
				return v;
			}
			if (v instanceof ViewGroup) {
				View f = find((ViewGroup) v, text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
