package com.selmetix.chesshall.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;
import com.selmetix.chesshall.view.custom.DialogView;
import com.selmetix.qfsdk.QFCashier;

import hallserver.PayServer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A purchase from the hall's recharge page through the SDK's cashier and the pay server. */
public class HallPurchaseTest extends PaymentTestBase {

	/**
	 * A tap on the second goods opens the cashier with its name, price and ways; the order comes from
	 * get_order, the channel says paid, but check_order never confirms it: the cashier gives up after
	 * its six checks and the hall toasts the failure.
	 */
	@Test
	public void rechargeGoodsBuysThroughCashierAndEndsUnconfirmed() throws Exception {
		SecondaryActivity recharge = openRecharge(hallLoggedIn());
		QFCashier cashier = buy(recharge, 1);
		assertEquals("6" + recharge.getString(R.string.msg_coin), text(cashier, R.id.qf_productName));
		assertEquals("6.00", text(cashier, R.id.qf_price));
		assertEquals(Arrays.asList("支付宝", "银行卡", "充值卡"), ways(cashier));

		PayTask.setPaidForTest(true);
		chooseWay(cashier, "支付宝");
		waitLong("the end of the order checks", () -> ShadowToast.showedToast("支付失败"));
		PayServer.Order order = pay().orders().get(0);
		assertEquals(Arrays.asList("2", 6, 7, 0), Arrays.asList(order.product, order.price, order.channel, order.status));
		assertEquals(6, pay().requests().stream().filter(r -> r.endsWith("/check_order")).count());
		assertTrue(ShadowToast.showedToast("对单超时,交易未确认！"));
		assertTrue(cashier.isFinishing());
	}

	/** Back on the cashier gives the hall -2: no order, no toast. */
	@Test
	public void backOnCashierCancelsWithoutToast() throws Exception {
		SecondaryActivity recharge = openRecharge(hallLoggedIn());
		QFCashier cashier = buy(recharge, 0);
		int toasts = ShadowToast.shownToastCount();
		cashier.onBackPressed();
		idleFor(1);
		assertTrue(cashier.isFinishing());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertTrue(pay().orders().isEmpty());
	}

	/** The big-gift dialog's "get" buys the gift the server offers through the same cashier. */
	@Test
	public void bigGiftBuysThroughCashier() throws Exception {
		MainActivity main = hallLoggedIn();
		main.findViewById(R.id.btn_recharge_bag).performClick();
		waitFor("the big-gift dialog", () -> {
			DialogView d = (DialogView) main.getFragmentManager().findFragmentByTag("9");
			return d != null && d.getView() != null;
		});
		((DialogView) main.getFragmentManager().findFragmentByTag("9")).getView().findViewById(R.id.btn_get).performClick();
		QFCashier cashier = next(main, QFCashier.class);
		assertEquals("首充6元，额外赠送1200钻石", text(cashier, R.id.qf_productName));
		assertEquals("6.00", text(cashier, R.id.qf_price));
	}
}
