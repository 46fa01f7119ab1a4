package com.selmetix.chesshall.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;
import com.selmetix.qfsdk.QFCashier;
import com.selmetix.qfsdk.QFSDK;
import com.selmetix.qfsdk.payment.way.QFPaymentWayManager;
import com.selmetix.qfsdk.transaction.QFExchange;
import com.selmetix.qfsdk.transaction.QFExchangeResult;

import hallserver.PayServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Opens the recharge page from the hall as a user does, buys, and works the payment SDK's cashier. */
public abstract class PaymentTestBase extends HallTestBase {

	@Before
	public void resetSdk() {
		QFSDK.dispose();
		ReflectionHelpers.setStaticField(QFPaymentWayManager.class, "sInstance", null);
		PayTask.setPaidForTest(false);
	}

	@After
	public void disposeSdk() {
		QFSDK.dispose();
	}

	protected PayServer pay() {
		return mServer.getPayServer();
	}


	/** The hall, logged in: its user data has come. */
	protected MainActivity hallLoggedIn() throws InterruptedException {
		return hallLoggedIn(true);
	}

	/** The hall, logged in on Wi-Fi or on Robolectric's mobile data. */
	protected MainActivity hallLoggedIn(boolean wifi) throws InterruptedException {
		if (!wifi) {
			MainActivity main = launchHall();
			waitFor("the login", () -> mServer.getReceivedIds().contains(0x710E));
			return main;
		}
		useWifi();
		// as a device names it (the shadow's network has no type name)
		ReflectionHelpers.setField(((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo(), "mTypeName", "WIFI");
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x710E));
		return main;
	}

	/** The hall's player (120 coins) starts a game; the game inits the SDK with the user extras the hall launches it with. */
	protected Activity startGame(String appKey, String token) throws InterruptedException {
		storeAccount("tester01", "abc123");
		hallLoggedIn();
		return launchGame(appKey, token);
	}

	/** A game launched by the hall for its logged-in player inits the SDK with the user extras (token: the hall's if null). */
	public static Activity launchGame(String appKey, String token) {
		Models.UserInfo user = user();
		Intent intent = new Intent();
		intent.putExtra("userid", String.valueOf(user.id));
		intent.putExtra("userName", user.userName);
		intent.putExtra("token", token != null ? token : user.token);
		Activity game = Robolectric.buildActivity(Activity.class, intent).setup().get();
		QFSDK.init(game, game.getIntent(), "qf-demo-game", appKey, true);
		idleFor(1);
		return game;
	}

	/** The game spends the hall account's coins for a product (QFSDK.exchange) and gets the result. */
	public static QFExchangeResult exchange(String productId, int coins) throws InterruptedException {
		QFExchange req = new QFExchange();
		req.productId = productId;
		req.requiredCoins = coins;
		req.gameOrder = "game-order-1";
		AtomicReference<QFExchangeResult> result = new AtomicReference<>();
		QFSDK.exchange(req, (r, q) -> result.set(r));
		waitFor("the exchange", () -> result.get() != null);
		return result.get();
	}

	/** The activity that from started last, built and shown. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Mine, then coin recharge: the recharge page (16) with its goods from 0x7147. */
	protected SecondaryActivity openRecharge(MainActivity main) throws InterruptedException {
		main.findViewById(R.id.btn_mine).performClick();
		SecondaryActivity profile = next(main, SecondaryActivity.class);
		profile.findViewById(R.id.btn_coin_charge).performClick();
		SecondaryActivity recharge = next(profile, SecondaryActivity.class);
		ListView list = (ListView) recharge.findViewById(R.id.list_recharge);
		waitFor("the goods", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return recharge;
	}

	/** Taps the goods at index (two to a row) and opens the cashier that the SDK starts. */
	protected QFCashier buy(SecondaryActivity recharge, int index) {
		ListView list = (ListView) recharge.findViewById(R.id.list_recharge);
		View row = list.getChildAt(index / 2);
		row.findViewById(index % 2 == 0 ? R.id.item1 : R.id.item2).performClick();
		return next(recharge, QFCashier.class);
	}

	/** The payment ways on the cashier, as shown: name of each visible way. */
	protected static List<String> ways(QFCashier cashier) {
		List<String> names = new ArrayList<>();
		ViewGroup rows = (ViewGroup) cashier.findViewById(R.id.qf_payment_types);
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				if (row.getChildAt(i).getVisibility() == View.VISIBLE) {
					names.add(((TextView) row.getChildAt(i).findViewById(R.id.qf_name)).getText().toString());
				}
			}
		}
		return names;
	}

	/** Taps the way with this name. */
	protected static void chooseWay(QFCashier cashier, String name) {
		View cell = cell(cashier, name);
		assertEquals(name + " is hidden", View.VISIBLE, cell.getVisibility());
		cell.findViewById(R.id.qf_btn_payment_way).performClick();
	}

	/** A way the cashier lays out hidden (WeChat, SMS): started from its public entry with the info its cell holds. */
	protected static void startHiddenWay(QFCashier cashier, String name) {
		View cell = cell(cashier, name);
		assertEquals(View.INVISIBLE, cell.getVisibility());
		View.OnClickListener listener = shadowOf((View) cell.findViewById(R.id.qf_btn_payment_way)).getOnClickListener();
		assertNotNull(name + " is disabled", listener);
		cashier.onPayChannelClicked(ReflectionHelpers.getField(listener, "val$info"));
	}

	private static View cell(QFCashier cashier, String name) {
		ViewGroup rows = (ViewGroup) cashier.findViewById(R.id.qf_payment_types);
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				if (name.equals(((TextView) row.getChildAt(i).findViewById(R.id.qf_name)).getText().toString())) {
					return row.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no way " + name + " in " + ways(cashier));
	}

	/** Lets the looper's clock run a second at a time (delayed posts, as the order checks), until the condition holds. */
	protected static void waitLong(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
			idleFor(1);
			Thread.sleep(100);
		}
		waitFor(what, condition);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
