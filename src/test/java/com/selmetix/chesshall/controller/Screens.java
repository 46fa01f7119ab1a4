package com.selmetix.chesshall.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.view.CropPhotoActivty;
import com.selmetix.chesshall.view.SecondaryActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs the app's activities as Android would, above the hall: opens the pages it starts, closes
 * the ones it finishes, resumes the one below and hands it the result.
 */
final class Screens {
	private final List<Activity> mStack = new ArrayList<>();
	private final List<Intent> mForResult = new ArrayList<>();
	private final List<Intent> mPassed = new ArrayList<>();

	Screens(Activity hall) {
		mStack.add(hall);
		mForResult.add(null);
	}

	Activity top() {
		return mStack.get(mStack.size() - 1);
	}

	Activity bottom() {
		return mStack.get(0);
	}

	int depth() {
		return mStack.size();
	}

	View find(int id) {
		View v = top().findViewById(id);
		assertTrue("no view " + id + " on " + top(), v != null);
		return v;
	}

	String text(int id) {
		return ((TextView) find(id)).getText().toString();
	}

	void type(int id, String text) {
		((TextView) find(id)).setText(text);
	}

	void click(int id) {
		find(id).performClick();
		follow();
	}

	/** The secondary page's title. */
	String title() {
		return text(R.id.title);
	}

	/** Opens the activities started so far and closes the finished ones, until nothing changes; returns the depth. */
	int follow() {
		Instrumentation in = ShadowInstrumentation.getInstrumentation();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (boolean changed = true; changed;) {
			shadowOf(Looper.getMainLooper()).idle();
			changed = false;
			Intent next = app.getNextStartedActivity();
			if (next != null && next.getComponent() != null && (next.getComponent().getClassName().equals(SecondaryActivity.class.getName())
					|| next.getComponent().getClassName().equals(CropPhotoActivty.class.getName()))) {
				Intent request = forResult(next);
				in.callActivityOnPause(top());
				Class<? extends Activity> cls = next.getComponent().getClassName().equals(SecondaryActivity.class.getName())
						? SecondaryActivity.class : CropPhotoActivty.class;
				mStack.add(Robolectric.buildActivity(cls, next).setup().get());
				mForResult.add(request);
				changed = true;
			} else if (next != null) {
				mPassed.add(next);
				changed = true;
			}
			for (int i = mStack.size() - 1; i > 0; i--) {
				Activity a = mStack.get(i);
				if (a.isFinishing()) {
					boolean wasTop = i == mStack.size() - 1;
					if (wasTop) {
						in.callActivityOnPause(a);
					}
					in.callActivityOnStop(a);
					in.callActivityOnDestroy(a);
					mStack.remove(i);
					Intent request = mForResult.remove(i);
					if (wasTop) {
						if (request != null) {
							shadowOf(top()).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
						}
						resume(top());
					}
					changed = true;
				}
			}
		}
		return mStack.size();
	}

	/** Intents for other apps (gallery, camera) in the order they were started. */
	Intent nextOutside() {
		follow();
		return mPassed.isEmpty() ? null : mPassed.remove(0);
	}

	private static void resume(Activity a) {
		// Instrumentation.callActivityOnResume would skip the fragments; performResume reaches the page.
		ReflectionHelpers.callInstanceMethod(Activity.class, a, "performResume", ClassParameter.from(boolean.class, false),
				ClassParameter.from(String.class, "back"));
	}

	/** The request intent if the top activity started this one for a result. */
	private Intent forResult(Intent started) {
		for (ShadowActivity.IntentForResult r; (r = shadowOf(top()).getNextStartedActivityForResult()) != null;) {
			if (r.intent.filterEquals(started)) {
				return r.intent;
			}
		}
		return null;
	}

	/** The back key on the top activity. */
	void back() {
		top().onBackPressed();
		follow();
	}
}
