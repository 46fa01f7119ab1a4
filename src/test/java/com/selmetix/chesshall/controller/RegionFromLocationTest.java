/*
 * Tests how a location fix becomes the player's region: setUpLocation grants the location
 * permissions and makes the location client's geocoder answer every lookup with one address in
 * 广东省. Each test launches the hall, waits until a request is registered on the network provider,
 * then simulates a fix and watches the games on the pager's first page. isListening reads the
 * registered requests, and firstPageGames walks the first page's fragment view for visible game
 * icons.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.HallDialogs.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetix.chesshall.ChessHallApplication;
import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.custom.GameIconView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The player's province, from the location service, brings its region's games to the game pager. */
public class RegionFromLocationTest extends HallTestBase {
	/**
	 * Kept so the tests can simulate fixes and inspect the registered requests.
	 */
	private LocationManager mLocationManager;

	@Before
	public void setUpLocation() {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before any launch, since the hall asks for the location after the login.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		mLocationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Every lookup returns this one address, so the fix's coordinates need not match it.
		Address address = new Address(Locale.SIMPLIFIED_CHINESE);
		address.setAdminArea("广东省");
		shadowOf(ChessHallApplication.getInstance().getLocationClient().getGeocoder())
				.setFromLocation(Collections.singletonList(address));
	}

	/**
	 * After the login the hall asks for the location; the fix's province (geocoded to 广东省, kept
	 * as 广东) puts the games of 广东 first on the pager, and the client stops listening.
	 */
	@Test
	public void locatedProvinceBringsItsGamesToThePager() throws Exception {
		MainActivity main = launchHall();
		// The first page must be filled as well, so that the absence check below is made on a
		// shown page and not an empty one.
		waitFor("the location request", () -> isListening() && !firstPageGames(main).isEmpty());
		assertFalse(firstPageGames(main).contains("广东麻将"));

		shadowOf(mLocationManager).simulateLocation(fix());
		waitFor("the region's games", () -> firstPageGames(main).contains("广东麻将"));
		// The region's game is placed first, at index 0.
		assertEquals("广东麻将", firstPageGames(main).get(0));
		// After one fix the client removes its request.
		assertFalse(isListening());
	}

	/** A region found less than a day ago is kept: the next start asks for no location. */
	@Test
	public void regionIsKeptForADay() throws Exception {
		MainActivity first = launchHall();
		waitFor("the location request", this::isListening);
		shadowOf(mLocationManager).simulateLocation(fix());
		waitFor("the region's games", () -> firstPageGames(first).contains("广东麻将"));
		first.finish();

		MainActivity next = launchHall();
		// The second 0x7153 marks the second launch's login as finished, so the check below comes
		// after the point where a location request would be made.
		waitFor("the region list again", () -> Collections.frequency(mServer.getReceivedIds(), 0x7153) == 2);
		settle();
		// No request is registered on the second start, because the region was found less than a
		// day ago.
		assertFalse(isListening());
		assertEquals("广东麻将", firstPageGames(next).get(0));
	}

	private boolean isListening() {
		// Only the network provider is checked, the same provider fix() reports from.
		return !shadowOf(mLocationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty();
	}

	private static Location fix() {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(23.13);
		location.setLongitude(113.26);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** The names shown on the game pager's first page. */
	@SuppressWarnings("deprecation")
	private static List<String> firstPageGames(MainActivity main) {
		List<String> names = new ArrayList<String>();
		for (Fragment page : main.getFragmentManager().getFragments()) {
			Bundle args = page.getArguments();
			// Pager fragments carry ids and page arguments; page 0 is the first page, and
			// fragments without a view are skipped.
			if (page.getView() != null && args != null && args.containsKey("ids") && args.getInt("page") == 0) {
				collectNames(page.getView(), names);
			}
		}
		return names;
	}

	private static void collectNames(View view, List<String> names) {
		// The walk stops at each GameIconView; hidden icons are left out, so empty slots are not
		// counted.
		if (view instanceof GameIconView) {
			if (view.getVisibility() == View.VISIBLE) {
				names.add(((TextView) view.findViewById(R.id.name)).getText().toString());
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are visited depth first in order, so names keep the order the tests read
			// index 0 from.
			for (int i = 0; i < group.getChildCount(); i++) {
				collectNames(group.getChildAt(i), names);
			}
		}
	}
}
