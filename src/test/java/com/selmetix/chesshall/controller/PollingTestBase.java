package com.selmetix.chesshall.controller;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.service.PollingService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** Tests that run the polling service the hall started: it stops when the test ends. */
public abstract class PollingTestBase extends HallTestBase {
	private ServiceController<PollingService> mPolling;

	@After
	public void stopPolling() {
		if (mPolling != null) {
			mPolling.destroy();
		}
	}

	/** Runs the polling service that the hall started, as the system would; the first poll comes 3 s later. */
	protected void startPolling() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent started; (started = app.getNextStartedService()) != null;) {
			if (PollingService.class.getName().equals(started.getComponent().getClassName())) {
				mPolling = Robolectric.buildService(PollingService.class, started).create().startCommand(0, 1);
				return;
			}
		}
		fail("the hall started no polling service");
	}
}
