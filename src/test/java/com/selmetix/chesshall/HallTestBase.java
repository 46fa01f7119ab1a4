package com.selmetix.chesshall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.controller.FindPswPageController;
import com.selmetix.chesshall.controller.component.SendForVerifyCode;
import com.selmetix.chesshall.controller.base.ActivityControllerManager;
import com.selmetix.chesshall.model.ActivityManager;
import com.selmetix.chesshall.model.FeedbackManager;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.ModelLoaderLocal;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.model.NoticeManager;
import com.selmetix.chesshall.util.ImageExchangeDownloader;
import com.selmetix.chesshall.view.LoadingActivity;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.custom.ToastView;

import hallserver.HallServer;

import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Starts the stand-in hall server, points the app's hosts at it and opens the app from its launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class HallTestBase {
	protected HallServer mServer;

	@Before
	public void startServer() throws Exception {
		resetApp();
		mServer = HallServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 50000, 50000);
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/**
	 * Each test is a fresh start of the app, but Robolectric keeps static fields between tests:
	 * the app's singletons (stored models, games, listeners, controller stack, toast) start empty.
	 */
	private static void resetApp() {
		ModelLoader.getInstance(RuntimeEnvironment.getApplication()).dispose();
		ReflectionHelpers.setStaticField(GameManager.class, "sInstance", null);
		ReflectionHelpers.<Map<?, ?>>getStaticField(EventDispatcher.class, "sListeners").clear();
		ReflectionHelpers.<Collection<?>>getField(ActivityControllerManager.getInstance(), "mControllerStack").clear();
		ReflectionHelpers.setStaticField(ToastView.class, "sToast", null);
		ImageExchangeDownloader.instance = null;
		ReflectionHelpers.setField(NoticeManager.getInstance(), "mNotices", null);
		ReflectionHelpers.setField(FeedbackManager.getInstance(), "mFeedbacks", null);
		ReflectionHelpers.setField(ActivityManager.getInstance(), "mActivities", null);
		SendForVerifyCode.mPhoneNum = "";
		ReflectionHelpers.setStaticField(FindPswPageController.class, "reqVeryCodeUserName", null);
		ReflectionHelpers.setStaticField(FindPswPageController.class, "getPhoneNum", null);
	}

	protected static ModelLoaderLocal local() {
		return ModelLoader.getInstance(RuntimeEnvironment.getApplication()).getLocalLoader();
	}

	/** The hall's stored user. */
	protected static Models.UserInfo user() {
		return local().get(Models.USER_INFO, Models.UserInfo.class);
	}

	/** The account a returning user logged in with: the hall logs it in at start. */
	protected static void storeAccount(String name, String password) {
		Models.UserInfo user = user();
		user.userName = name;
		user.pwd = password;
		local().save(Models.USER_INFO, user);
	}

	/** The scratch guide already seen, so that no startup dialog stands in the way. */
	protected static void skipScratchGuide() {
		Models.SettingsInfo settings = local().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
		settings.isVirginForScratch = false;
		local().save(Models.SETTINGS_INFO, settings);
	}

	/** Runs the launcher through its countdown and opens the hall it starts. */
	protected MainActivity launchHall() {
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// The countdown's ticks drift by a frame each, so it may end a little after 3 s.
		for (int i = 0; i < 5 && shadowOf(loading).peekNextStartedActivity() == null; i++) {
			idleFor(1);
		}
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** Makes the active network Wi-Fi (Robolectric's default is mobile data). */
	protected static void useWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Lets the app's threads answer and runs what they post to the main looper, until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}
}
