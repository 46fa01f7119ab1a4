/*
 * Tests one launch on Wi-Fi from start to finish. LoadingActivity shows the bundled start
 * background and counts down from 3, and meanwhile it fetches the start-page picture into the
 * local model store. When it finishes it starts MainActivity, which in turn starts the polling
 * services. A second LoadingActivity then shows a background other than the bundled one.
 */
package com.selmetix.chesshall.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.MainActivityController;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.service.PollingGameRename;
import com.selmetix.chesshall.service.PollingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends HallTestBase {

	/**
	 * On Wi-Fi the launcher counts down over its start page, fetches the newest start-page picture
	 * for the next start, and opens the hall, which starts its polling services; the next start shows
	 * that picture.
	 */
	@Test
	public void launcherCountsDownFetchesPictureAndOpensHall() throws Exception {
		// Wi-Fi must be on before the launcher starts, because the test depends on it fetching the
		// picture.
		useWifi();
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		TextView countDown = (TextView) loading.findViewById(R.id.msg_countDown);
		assertEquals("3", countDown.getText().toString());
		// Drawables are compared by their ConstantState, which is the same for drawables loaded
		// from the same resource.
		Drawable.ConstantState fallback = loading.getDrawable(R.drawable.bg_loading).getConstantState();
		assertSame(fallback, loading.findViewById(R.id.mainContainer).getBackground().getConstantState());
		// Waits until the stored start-page info's file check passes, which means the picture is
		// on disk for the next start.
		waitFor("the start-page picture", () -> ModelLoader.getInstance(loading).getLocalLoader()
				.get(Models.IMAGE_EXCHANGE, Models.ImageExchangeInfos.class).loading.checkFile());
		idleFor(1);
		// One idle second after the start, the count has gone from 3 to 2.
		assertEquals("2", countDown.getText().toString());

		// Allows up to three more idle seconds for the countdown to end the launcher.
		for (int i = 0; i < 3 && !loading.isFinishing(); i++) {
			idleFor(1);
		}
		assertTrue(loading.isFinishing());
		Intent next = shadowOf(loading).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(main.getController() instanceof MainActivityController);
		assertNotNull(main.findViewById(R.id.game_pager));
		List<String> services = new ArrayList<>();
		// Takes every service MainActivity started, one by one, until there are none left.
		for (Intent started; (started = shadowOf(main).getNextStartedService()) != null;) {
			services.add(started.getComponent().getClassName());
		}
		assertTrue(services.containsAll(Arrays.asList(PollingService.class.getName(), PollingGameRename.class.getName())));

		LoadingActivity again = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertNotSame(fallback, again.findViewById(R.id.mainContainer).getBackground().getConstantState());
	}
}
