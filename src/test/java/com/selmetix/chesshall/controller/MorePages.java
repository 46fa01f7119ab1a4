package com.selmetix.chesshall.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetix.chesshall.view.SecondaryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

/** Opens the secondary pages the hall's clicks start, and works their views. */
final class MorePages {

	private MorePages() {
	}

	/** The next activity the app started; it must be a secondary page of this index. */
	static Intent nextPage(int page) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no page started, expected " + page, next);
		assertEquals(SecondaryActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(page, next.getIntExtra("page", -1));
		return next;
	}

	/** Opens the secondary page (of this index) that the last click started. */
	static SecondaryActivity openNext(int page) {
		return Robolectric.buildActivity(SecondaryActivity.class, nextPage(page)).setup().get();
	}

	/** Clicks the view and opens the secondary page (of this index) that the click started. */
	static ActivityController<SecondaryActivity> open(Activity from, int viewId, int page) {
		from.findViewById(viewId).performClick();
		return Robolectric.buildActivity(SecondaryActivity.class, nextPage(page)).setup();
	}

	/** Closes a page as the back key does, so the page under it is on top again. */
	static void back(ActivityController<SecondaryActivity> page) {
		page.get().onBackPressed();
		page.pause().stop().destroy();
	}

	/** The user comes back to this activity (e.g. the hall) from a page above it. */
	static void comeBack(Activity activity) {
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
	}

	/** Wakes the polling worker from its minute's sleep, so it polls again now. */
	static void pollNow() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("PollingWorker".equals(t.getName())) {
				t.interrupt();
			}
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Lays the list out and returns its row views. */
	static View[] rows(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		View[] rows = new View[((ViewGroup) list).getChildCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = list.getChildAt(i);
		}
		return rows;
	}
}
