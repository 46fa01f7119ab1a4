package com.selmetix.chesshall.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.mellario.pay.wechat.WxPay;
import com.mellario.pay.wechat.WxPayActivity;
import com.selmetix.qfsdk.QFCashier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The cashier's WeChat way (QFSKWXPay → WxPay → WxPayActivity → the pay plugin). */
public class WeChatPayTest extends PaymentTestBase {

	/**
	 * WxPay holds a static instance in mWxPay. Clearing it before each test keeps an instance made
	 * by an earlier test from being reused.
	 */
	@Before
	public void resetWxPay() {
		ReflectionHelpers.setStaticField(WxPay.class, "mWxPay", null);
	}

	/**
	 * Registers a package with the given name and version in the shadow package manager, so
	 * lookups by that package name find it.
	 */
	private static void install(String pkg, String versionName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = versionName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private WxPayActivity openWxPay() throws InterruptedException {
		QFCashier cashier = buy(openRecharge(hallLoggedIn()), 0);
		startHiddenWay(cashier, "微信");
		// The cashier starts the next screen only after the order round trip, so this waits for
		// that start before taking the screen.
		waitFor("the order", () -> shadowOf(cashier).peekNextStartedActivity() != null);
		return next(cashier, WxPayActivity.class);
	}

	/**
	 * Fails unless the newest alert's message contains the given text, then presses its positive
	 * button.
	 */
	private static void confirmAlert(String message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString().contains(message));
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * With WeChat and the plugin on the phone: the prepay order comes from its server's stand-in (the
	 * plugin's native codec is not needed), the plugin is started with it, and its answer "failed"
	 * (10002) ends the payment unpaid.
	 */
	@Test
	public void wechatPrepaysLaunchesPluginAndEndsUnpaid() throws Exception {
		// Both packages are installed here; missingWeChatEndsUnpaid installs neither.
		install("com.tencent.mm", "6.3.9", 640);
		install("com.mellario.pay.wxplugin", "1.0.2", 1002);
		WxPayActivity wx = openWxPay();
		waitFor("the plugin", () -> shadowOf(wx).peekNextStartedActivity() != null);
		Intent plugin = shadowOf(wx).getNextStartedActivity();
		assertEquals("com.mellario.pay.wxplugin.wxapi.WXPayEntryActivity", plugin.getComponent().getClassName());
		Bundle data = plugin.getBundleExtra("data");
		assertEquals("wxp" + pay().orders().get(0).id, data.getString("prepayId"));
		assertTrue(pay().requests().contains("pay-server.example:8077 /android/third/commit.do"));

		// Plays the plugin's answer: it broadcasts to the result action the pay screen put in the
		// bundle, carrying result 10002.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(data.getString("resultAction")).putExtra("result", 10002));
		idleFor(1);
		confirmAlert("订单支付失败！");
		waitFor("the hall's toast", () -> ShadowToast.showedToast("支付失败"));
	}

	/** Without WeChat the pay screen says so, and the payment fails without a prepay order. */
	@Test
	public void missingWeChatEndsUnpaid() throws Exception {
		openWxPay();
		idleFor(1);
		confirmAlert("微信");
		waitFor("the hall's toast", () -> ShadowToast.showedToast("支付失败"));
		// No request path contains commit.do, so no prepay order was ever asked for.
		assertTrue(pay().requests().stream().noneMatch(r -> r.contains("commit.do")));
	}
}
