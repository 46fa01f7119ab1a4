package com.selmetix.chesshall.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.custom.DialogView;
import com.selmetix.qfsdk.QFCashier;
import com.selmetix.qfsdk.QFSDK;
import com.selmetix.qfsdk.transaction.QFPay;
import com.selmetix.qfsdk.transaction.QFPayCallback;
import com.selmetix.qfsdk.transaction.QFPayResult;

import hallserver.HallServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Games ask the hall who is logged in through ipc.ChessHallService. Robolectric runs no other app and
 * runs no service by itself on a start or a bind: the test builds the hall's ChessHallService (from
 * the intent the hall started it with, where it does), and registers the binder its onBind returns
 * for the intent a game binds with (action com.selmetix.chesshall.ipc.ChessHallService, the hall's
 * package) through ShadowApplication.setComponentNameAndServiceForBindServiceForIntent; the game's
 * bindService then gets that binder in onServiceConnected.
 */
public class GamesAskHallTest extends HallTestBase {
	private static final String ACTION = "com.selmetix.chesshall.ipc.ChessHallService";

	@After
	public void disposeSdk() {
		QFSDK.dispose();
		for (String field : new String[] {"sUserid", "sToken", "sUsername"}) {
			ReflectionHelpers.setStaticField(QFSDK.class, field, null);
		}
	}

	/**
	 * The hall server restarted (tokens gone): the user's check-in is refused with a token error, so
	 * the hall logs in again (loginLite) and starts ChessHallService; a game bound to that service
	 * gets the logged-in user with the new token.
	 */
	@Test
	public void boundGameGetsUserAfterHallLogsInAgain() throws Exception {
		storeAccount("tester01", "abc123");
		Models.VersionInfo version = local().get(Models.VERSION, Models.VersionInfo.class);
		version.versionName = "2.0.0";
		local().save(Models.VERSION, version);
		skipScratchGuide();
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153));
		String oldToken = user().token;
		int port = mServer.getPort();
		mServer.stop();
		mServer = HallServer.start(port);

		Application app = RuntimeEnvironment.getApplication();
		for (Intent before; (before = shadowOf(app).getNextStartedService()) != null; ) {
			assertNotEquals(ChessHallService.class.getName(), before.getComponent().getClassName());
		}

		main.findViewById(R.id.btn_sign).performClick();
		waitFor("the check-in", () -> main.getFragmentManager().findFragmentByTag("0") != null);
		((DialogView) main.getFragmentManager().findFragmentByTag("0")).getView().findViewById(R.id.btn_checkIn).performClick();
		List<Intent> starts = new ArrayList<>();
		waitFor("the service start", () -> {
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
				if (ChessHallService.class.getName().equals(next.getComponent().getClassName())) {
					starts.add(next);
				}
			}
			return !starts.isEmpty();
		});
		List<Integer> ids = mServer.getReceivedIds();
		ids.retainAll(Arrays.asList(0x7109, 0x7100, 0x7104));
		assertEquals(Arrays.asList(0x7109, 0x7100, 0x7104), ids);
		Intent started = starts.get(0);
		ChessHallService service = Robolectric.buildService(ChessHallService.class, started).create().startCommand(0, 1).get();
		Intent bind = new Intent(ACTION).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, started.getComponent(), service.onBind(bind));

		Activity game = game();
		List<IChessHallService> bound = new ArrayList<>();
		game.bindService(new Intent(ACTION).setPackage("com.selmetix.chesshall"), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound.add(IChessHallService.Stub.asInterface(binder));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		waitFor("the connection", () -> !bound.isEmpty());
		IChessHallService hall = bound.get(0);
		Models.UserInfo user = user();
		assertTrue(user.id > 0);
		assertNotEquals(oldToken, user.token);
		assertEquals(String.valueOf(user.id), hall.getUserId());
		assertEquals(user.token, hall.getAccessToken());
		assertEquals("tester01", hall.getUserName());
		assertEquals("4", hall.getAvaterNo());
	}

	/**
	 * A game started from the launcher (no user in its intent) inits QFSDK, which binds the hall's
	 * service; its payment then opens the cashier for the hall's user.
	 */
	@Test
	public void qfsdkPaysForHallsUser() throws Exception {
		launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x710E));
		offerHallService();
		Models.UserInfo user = user();

		Activity game = game();
		QFSDK.init(game, game.getIntent(), "1001", "key", true);
		waitFor("the hall service", () -> ReflectionHelpers.getStaticField(QFSDK.class, "sService") != null);
		List<QFPayResult> results = new ArrayList<>();
		QFSDK.pay(order(), callback(results));

		Intent cashier = shadowOf(game).getNextStartedActivity();
		assertNotNull(cashier);
		assertEquals(QFCashier.class.getName(), cashier.getComponent().getClassName());
		assertEquals(String.valueOf(user.id), cashier.getStringExtra("userId"));
		assertEquals(user.token, cashier.getStringExtra("token"));
		assertEquals(user.userName, cashier.getStringExtra("userName"));
		assertTrue(results.isEmpty());
	}

	/** With nobody logged in (no network at start) the hall answers user 0, and the payment ends as not logged in. */
	@Test
	public void qfsdkRefusesPaymentWhenNobodyLoggedIn() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		launchHall();
		idleFor(2);
		offerHallService();

		Activity game = game();
		QFSDK.init(game, game.getIntent(), "1001", "key", true);
		waitFor("the hall service", () -> ReflectionHelpers.getStaticField(QFSDK.class, "sService") != null);
		List<QFPayResult> results = new ArrayList<>();
		QFSDK.pay(order(), callback(results));

		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals(1, results.size());
		assertEquals(-307, results.get(0).statusCode);
		assertEquals("0", results.get(0).userId);
	}

	/** The hall's service as Android would run it, answering binds with the game's intent. */
	private static void offerHallService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(ACTION).setPackage(app.getPackageName());
		ChessHallService service = Robolectric.buildService(ChessHallService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, ChessHallService.class), service.onBind(bind));
	}

	private static Activity game() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(Activity.class, launch).setup().get();
	}

	private static QFPay order() {
		QFPay pay = new QFPay();
		pay.productId = "7";
		pay.productName = "金币";
		pay.price = 6;
		pay.gameOrder = "g-1";
		return pay;
	}

	private static QFPayCallback callback(List<QFPayResult> results) {
		return new QFPayCallback() {
			@Override
			public void onCallback(QFPayResult result, QFPay request) {
				results.add(result);
			}
		};
	}
}
