package com.selmetix.chesshall.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selmetix.chesshall.model.Models;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.selmetix.qfsdk.payment.channel.QFPaymentChannelFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A game pays by WeChat through the hall (QFRemotePay → RemotePayReceiver → QFPayWx). */
public class RemotePayTest extends PaymentTestBase {

	/**
	 * The game's order (channel 10) comes from the pay server; the hall's receiver takes the pay request
	 * and asks the WeChat SDK, which finds no WeChat: the hall answers -1 on wx_result and the game's
	 * payment fails with it.
	 */
	@Test
	public void gamePaysThroughHallAndWeChatIsMissing() throws Exception {
		hallLoggedIn();
		Models.UserInfo user = user();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		QFPaymentOrder order = new QFPaymentOrder();
		order.appId = "qf-demo-game";
		order.appKey = "qf-demo-game-key";
		order.userId = String.valueOf(user.id);
		order.accessToken = user.token;
		order.productId = "7";
		order.price = 2;
		order.payChannelId = 10;
		AtomicReference<Integer> failed = new AtomicReference<>();
		QFPaymentChannelFactory.getPaymentChannelById(10).pay(game, order, new QFPaymentListener() {
			public void onCancel() {
			}

			public void onSuccess(QFPaymentOrder o) {
				failed.set(0);
			}

			public void onFailed(int code, QFPaymentOrder o) {
				failed.set(code);
			}

			public void onCancel(QFPaymentOrder o) {
			}
		}, true, false);
		waitFor("the hall's answer", () -> failed.get() != null);
		assertEquals(-1, (int) failed.get());
		assertTrue(ShadowToast.showedToast("请安装最新版本微信!"));
		List<String> sent = new ArrayList<>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (i.getAction().startsWith("com.selmetix.cashier.")) {
				sent.add(i.getAction() + " to " + i.getPackage());
			}
		}
		// The order goes to the hall alone; the answer to whichever game asked.
		assertEquals(Arrays.asList("com.selmetix.cashier.pay_request to com.selmetix.chesshall", "com.selmetix.cashier.wx_result to null"), sent);
		assertEquals(10, pay().orders().get(0).channel);
	}
}
