package com.selmetix.chesshall.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.qfsdk.QFCashier;
import com.selmetix.qfsdk.QFSDK;
import com.selmetix.qfsdk.transaction.QFPay;
import com.selmetix.qfsdk.transaction.QFPayResult;
import com.unicom.unicomallsmspayment.SshellSMSFaildActivity;
import com.unicom.unicomallsmspayment.SshellSMSMainActivity;

import dialog.CustomStyleDialog;

import hallserver.Socks;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The cashier's SMS way through the carrier SMS module (com.unicom.unicomallsmspayment). */
public class SmsPayTest extends PaymentTestBase {
	/**
	 * The relay started by unicomPhone. Tests that never call unicomPhone leave it null, and
	 * stopSocks checks for that.
	 */
	private Socks mSocks;

	/**
	 * The proxy settings are JVM-wide system properties, so they must be cleared after each test;
	 * otherwise a later test's sockets would still go to a relay that has been stopped.
	 */
	@After
	public void stopSocks() {
		System.clearProperty("socksProxyHost");
		System.clearProperty("socksProxyPort");
		if (mSocks != null) {
			mSocks.stop();
		}
	}

	/** A Unicom SIM on mobile data; the JVM's plain sockets to outside addresses go to the SOCKS stand-in. */
	private void unicomPhone() throws Exception {
		mSocks = Socks.start(mServer.getPort());
		System.setProperty("socksProxyHost", "127.0.0.1");
		System.setProperty("socksProxyPort", String.valueOf(mSocks.getPort()));
		// Both permissions are granted because the module reads the SIM's identity and sends the
		// billing SMS.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimOperator("46001");
		shadowOf(tm).setSubscriberId("460011234567890");
		shadowOf(tm).setDeviceId("865000000000017");
		// Wi-Fi switched off; the hall's screen on top of the task
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		// The running-tasks list is faked with QFCashier on top, so any code that asks
		// ActivityManager for the top activity finds the cashier.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), QFCashier.class);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Arrays.asList(task));
	}

	/**
	 * The module looks the phone number up (its GET to the fixed address arrives here through the SOCKS
	 * setting), gets its pay config, asks for confirmation, shows the billing screen and sends the
	 * billing SMS; the radio reports the send failed: the failure screen, then exit, ends it unpaid.
	 */
	@Test
	public void smsSendsBillingMessageAndFailedSendEndsUnpaid() throws Exception {
		unicomPhone();
		QFCashier cashier = buy(openRecharge(hallLoggedIn(false)), 0);
		startHiddenWay(cashier, "短信");
		View ok = null;
		// Polls for up to 600 rounds of 100 ms, about a minute. Each round runs the main looper's
		// pending work and then searches every dialog still showing for a view whose text is
		// exactly the confirm label.
		for (int i = 0; i < 600 && ok == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Keeps the first match found and skips dialogs that are no longer showing.
				ok = ok != null || !d.isShowing() ? ok : find(d.getWindow().getDecorView(), "确定");
			}
			Thread.sleep(100);
		}
		assertTrue("no confirmation", ok != null);
		// Exactly one target means every outside connection the module made went to that single
		// address.
		assertEquals(Arrays.asList("203.0.113.10:8010"), mSocks.getTargets());
		// containsAll rather than equals, because other requests may be recorded as well.
		assertTrue(pay().requests().containsAll(Arrays.asList("203.0.113.10:8010 /sdkManager/netNumber.jsp",
				"203.0.113.10:8010 /sdkManager/setPayConfOffline")));
		ok.performClick();

		SshellSMSMainActivity billing = next(cashier, SshellSMSMainActivity.class);
		idleFor(1);
		find(billing.getWindow().getDecorView(), "确认支付").performClick();
		// The shadow SmsManager keeps the last text message sent, so its destination and text can
		// be checked without a radio.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("1065515888", sms.getDestinationAddress());
		assertTrue(sms.getText().startsWith("QF1"));

		// Firing the send PendingIntent with RESULT_ERROR_GENERIC_FAILURE plays the radio
		// reporting that the send failed.
		sms.getSentIntent().send(RuntimeEnvironment.getApplication(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		idleFor(1);
		// The failure screen's Intent is only peeked here, because next() consumes it and it is
		// needed again below to route that screen's result back to the billing screen.
		Intent failedIntent = shadowOf(billing).peekNextStartedActivity();
		SshellSMSFaildActivity failed = next(billing, SshellSMSFaildActivity.class);
		find(failed.getWindow().getDecorView(), "退出").performClick();
		// Robolectric does not pass results between these activities itself, so the failure
		// screen's result code and data are handed to the billing screen by hand.
		shadowOf(billing).receiveResult(failedIntent, shadowOf(failed).getResultCode(), shadowOf(failed).getResultIntent());
		waitFor("the hall's toast", () -> ShadowToast.showedToast("支付失败"));
		assertTrue(billing.isFinishing());
		assertTrue(cashier.isFinishing());
		// The first recorded order is checked as the pair channel 2 and status 0, so it exists but
		// stays unpaid.
		assertEquals(Arrays.asList(2, 0), Arrays.asList(pay().orders().get(0).channel, pay().orders().get(0).status));
	}

	/** A game's quick pay (no cashier) by SMS, with the ehoo SDK the pay server names: unpaid (-1). */
	@Test
	public void quickPayByEhooEndsUnpaid() throws Exception {
		unicomPhone();
		pay().setSmsPayType(2);
		startGame("qf-demo-game-key", null);
		AtomicReference<QFPayResult> result = startQuickPay();
		// The SDK's dialog is recognised by its CustomStyleDialog class rather than by its text.
		waitFor("the SDK's dialog in the app's skin", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CustomStyleDialog));
		Dialog skin = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CustomStyleDialog).findFirst().get();
		assertEquals("短信支付", ((TextView) skin.findViewById(R.id.ehoo_vid_title)).getText().toString());
		skin.findViewById(R.id.ehoo_vid_button_positive).performClick();
		waitFor("the payment", () -> result.get() != null);
		assertEquals(-1, result.get().statusCode);
		assertEquals(Arrays.asList(2, 0), Arrays.asList(pay().orders().get(0).channel, pay().orders().get(0).status));
	}

	/** Quick pay with no SIM ready: -213, and no order. */
	@Test
	public void quickPayWithoutSimIsRefused() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM is absent, so the refusal comes before any order is made, as the empty order
		// list below confirms.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		startGame("qf-demo-game-key", null);
		AtomicReference<QFPayResult> result = startQuickPay();
		waitFor("the payment", () -> result.get() != null);
		assertEquals(-213, result.get().statusCode);
		assertTrue(ShadowToast.showedToast("无法识别SIM卡"));
		assertTrue(pay().orders().isEmpty());
	}

	/** Quick pay with a SIM of no operator the SDK knows: -213, and no order. */
	@Test
	public void quickPayWithUnknownOperatorIsRefused() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		// The operator id is one the SDK does not recognise. The SIM itself is ready, so this
		// refusal comes from the operator alone.
		shadowOf(tm).setSimOperator("31026");
		startGame("qf-demo-game-key", null);
		AtomicReference<QFPayResult> result = startQuickPay();
		waitFor("the payment", () -> result.get() != null);
		assertEquals(-213, result.get().statusCode);
		assertTrue(pay().orders().isEmpty());
	}

	/** The cashier's SMS way with no SIM ready: the hall toasts the failure and the cashier closes. */
	@Test
	public void cashierSmsWithoutSimEndsAndCloses() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		QFCashier cashier = buy(openRecharge(hallLoggedIn()), 0);
		startHiddenWay(cashier, "短信");
		waitFor("the hall's toast", () -> ShadowToast.showedToast("支付失败"));
		assertTrue(ShadowToast.showedToast("无法识别SIM卡"));
		assertTrue(cashier.isFinishing());
		assertTrue(pay().orders().isEmpty());
	}

	/**
	 * Builds a quick-pay request for product 7 at price 2, with no cashier, and hands it to
	 * QFSDK.pay. The result arrives later, so the method returns a holder that the callback fills
	 * and callers poll with waitFor.
	 */
	private static AtomicReference<QFPayResult> startQuickPay() {
		QFPay req = new QFPay();
		req.productId = "7";
		req.productName = "2元礼包";
		req.price = 2;
		req.needValidateOrder = true;
		req.gameOrder = "game-order-2";
		req.isQuickPay = true;
		AtomicReference<QFPayResult> result = new AtomicReference<>();
		QFSDK.pay(req, (r, q) -> result.set(r));
		return result;
	}

	/**
	 * Depth-first search from v, visiting children in index order. It returns the first TextView
	 * whose text equals the given text exactly; buttons count because they are TextViews. Returns
	 * null if none matches.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
