package com.selmetix.chesshall.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.GameState;
import com.selmetix.chesshall.view.SecondaryActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** Opens the hall's reward pages as a user would and reads what they show. */
final class RewardPages {

	private RewardPages() {
	}

	/** Waits for the secondary page the last click opened and starts it. */
	static SecondaryActivity nextPage(int page) throws InterruptedException {
		return nextPageController(page).get();
	}

	/** As nextPage, with the controller that moves the page through its lifecycle. */
	static ActivityController<SecondaryActivity> nextPageController(int page) throws InterruptedException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent[] found = new Intent[1];
		waitForIntent(app, found);
		assertEquals(SecondaryActivity.class.getName(), found[0].getComponent().getClassName());
		assertEquals(page, found[0].getIntExtra("page", -1));
		return Robolectric.buildActivity(SecondaryActivity.class, found[0]).setup();
	}

	private static void waitForIntent(ShadowApplication app, Intent[] found) throws InterruptedException {
		for (int i = 0; i < 100 && found[0] == null; i++) {
			HallDialogs.settle();
			found[0] = app.getNextStartedActivity();
			// Intents for other apps (no component) are not pages.
			while (found[0] != null && found[0].getComponent() == null) {
				found[0] = app.getNextStartedActivity();
			}
		}
		assertNotNull("no page opened", found[0]);
	}

	static void click(View root, int id) {
		View v = root.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static View root(android.app.Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/** The row of a list whose text view id shows this text, the list laid out as on a 480x800 screen. */
	static View row(ListView list, int id, String text) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			View v = child.findViewById(id);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				return child;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** The texts that view id shows in each row of a list, laid out as on a 480x800 screen. */
	static java.util.List<String> column(ListView list, int id) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		java.util.List<String> texts = new java.util.ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(id);
			if (v instanceof TextView) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}

	/** Sends one hall protocol message as another client of the same account would. */
	static String post(int port, int id, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/hall").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("{\"id\":" + id + ",\"msgBody\":" + body + "}").getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Waits until the game's download has started and ended (the installer is then opened), so no download outlives the test. */
	static void waitForDownload(int gameId) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			HallDialogs.settle();
			int state = GameManager.getInstance().findGameById(gameId).getState();
			if (state == GameState.DOWNLOADED || state == GameState.INSTALLING_NORMALLY || state == GameState.INSTALLING_SLIENTLY) {
				return;
			}
		}
		throw new AssertionError("game " + gameId + " not downloaded");
	}

	/** What the stand-in serves at a web page's URL (the part before any fragment), fetched the way the app's hosts reach it. */
	static String served(int port, String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(new URI(url.replaceFirst("#.*", "")).toASCIIString()).openConnection(
				new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
