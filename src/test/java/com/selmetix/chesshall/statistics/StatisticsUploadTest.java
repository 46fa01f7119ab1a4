package com.selmetix.chesshall.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.littlegames.LittleGamesAvtivity;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.LoadingActivity;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.custom.DialogView;

import hallserver.HallServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Statistics (Statistics → UmsAgent) reach the stand-in's statistics endpoint, one by one or as the cache upload. */
public class StatisticsUploadTest extends HallTestBase {

	@Before
	public void freshStatistics() {
		// Statistics.init runs once per process; each test is a new start of the app.
		ReflectionHelpers.setStaticField(LoadingActivity.class, "sStatisticsInited", false);
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/**
	 * Report policy "real time" (the server's online configuration): the start's events, the user's
	 * login and the page left on pause are posted as they happen.
	 */
	@Test
	public void eventsArePostedAsTheyHappen() throws Exception {
		MainActivity main = launchHall();
		waitFor("the login events", () -> !records("/ums/postEvent", "user_logined").isEmpty()
				&& !records("/ums/postEvent", "Enter_Chesshall_LoginSuccess").isEmpty());
		assertFalse(records("/ums/getOnlineConfiguration", "").isEmpty());
		assertFalse(records("/ums/postEvent", "\"Enter_Chesshall\"").isEmpty());
		Models.UserInfo user = local().get(Models.USER_INFO, Models.UserInfo.class);
		JSONObject login = records("/ums/postEvent", "user_logined").get(0);
		assertEquals(String.valueOf(user.id), login.getString("userid"));
		assertEquals(user.userName, login.getString("username"));

		// The user leaves the hall (home key).
		new Instrumentation().callActivityOnPause(main);
		waitFor("the page's time", () -> !records("/ums/postActivityLog", "\"MainActivity\"").isEmpty());
		JSONObject page = records("/ums/postActivityLog", "\"MainActivity\"").get(0);
		assertTrue(page.getLong("duration") >= 0);
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ums_cache").exists());
	}

	/**
	 * Report policy "on start": events and a crash report stay in files/ums_cache, and opening a
	 * little game uploads the cache whole to uploadLog; once the server took it, it is deleted.
	 */
	@Test
	public void cacheIsUploadedWhenLittleGamesOpen() throws Exception {
		mServer.setStatisticsConfig("reportpolicy", "0");
		MainActivity main = laterStart();
		drainStatistics();
		File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ums_cache");
		assertTrue(cache.exists());
		assertTrue(records("/ums/postEvent", "").isEmpty());

		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("hall thread crashed");
		});
		crashing.start();
		crashing.join();

		openFlipCards(main);
		waitFor("the upload", () -> !uploads().isEmpty());
		JSONObject upload = uploads().get(0);
		assertTrue(has(upload.getJSONArray("eventInfo"), "event_identifier", "Enter_Chesshall"));
		assertTrue(has(upload.getJSONArray("eventInfo"), "event_identifier", "user_logined"));
		assertTrue(upload.getJSONArray("errorInfo").getJSONObject(0).getString("stacktrace").contains("hall thread crashed"));
		assertTrue(upload.has("clientData"));
		drainStatistics();
		assertFalse(cache.exists());
	}

	/** An upload the server does not take (it is down) keeps the cache for the next one. */
	@Test
	public void failedUploadKeepsCache() throws Exception {
		mServer.setStatisticsConfig("reportpolicy", "0");
		MainActivity main = laterStart();
		drainStatistics();
		int port = mServer.getPort();
		showLittleGames(main);
		mServer.stop();
		Intent flipCards = chooseFlipCards(main);
		drainStatistics();
		File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ums_cache");
		assertTrue(cache.exists());

		// The server is back; the flip cards are opened again.
		mServer = HallServer.start(port);
		Robolectric.buildActivity(LittleGamesAvtivity.class, flipCards).create();
		waitFor("the upload", () -> !uploads().isEmpty());
		assertTrue(has(uploads().get(0).getJSONArray("eventInfo"), "event_identifier", "Enter_Chesshall"));
		drainStatistics();
		assertFalse(cache.exists());
	}

	/**
	 * A later start of this version with a stored account that has seen the scratch guide: no
	 * startup dialog stands in the way. It waits for the login.
	 */
	private MainActivity laterStart() throws Exception {
		Models.VersionInfo version = local().get(Models.VERSION, Models.VersionInfo.class);
		version.versionName = "2.0.0";
		local().save(Models.VERSION, version);
		storeAccount("tester01", "abc123");
		skipScratchGuide();
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153));
		return main;
	}

	/** The little-games button, then the flip-cards game in its dialog. */
	private static void openFlipCards(MainActivity main) throws Exception {
		showLittleGames(main);
		chooseFlipCards(main);
	}

	private static void showLittleGames(MainActivity main) throws Exception {
		main.findViewById(R.id.littleGames).performClick();
		waitFor("the little games", () -> main.getFragmentManager().findFragmentByTag("17") != null);
	}

	private static Intent chooseFlipCards(MainActivity main) {
		DialogView dialog = (DialogView) main.getFragmentManager().findFragmentByTag("17");
		dialog.getView().findViewById(R.id.startgame_flipcard).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(LittleGamesAvtivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(LittleGamesAvtivity.class, next).create();
		return next;
	}

	/** Waits until the statistics worker has done what was handed to it. */
	private static void drainStatistics() throws Exception {
		ExecutorService worker = ReflectionHelpers.getStaticField(UmsAgent.class, "sWorker");
		worker.submit(() -> { }).get();
	}

	private List<JSONObject> uploads() {
		return records("/ums/uploadLog", "");
	}

	/** The records posted to this endpoint whose text contains the given text. */
	private List<JSONObject> records(String endpoint, String containing) {
		List<JSONObject> found = new ArrayList<>();
		for (String post : mServer.getStatisticsPosts()) {
			int space = post.indexOf(' ');
			if (post.substring(0, space).endsWith(endpoint) && post.contains(containing)) {
				try {
					found.add(new JSONObject(post.substring(space + 1)));
				} catch (Exception e) {
					throw new AssertionError("not JSON: " + post, e);
				}
			}
		}
		return found;
	}

	private static boolean has(JSONArray records, String key, String value) throws Exception {
		for (int i = 0; i < records.length(); i++) {
			if (value.equals(records.getJSONObject(i).optString(key))) {
				return true;
			}
		}
		return false;
	}

}
