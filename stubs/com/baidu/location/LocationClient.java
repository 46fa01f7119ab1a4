// Stand-in for the Baidu location SDK: a client over Android's LocationManager (network
// provider, as Battery_Saving asks) that geocodes each fix to a province when the option says so.
// Fixes reach the listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private static final String TAG = LocationClient.class.getSimpleName();

	private final Context mContext;
	private final Geocoder mGeocoder;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final CopyOnWriteArrayList<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private volatile BDLocation mLastLocation;
	private volatile boolean mIsStarted;

	private final LocationListener mSystemListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			report(location);
		}
	};

	public LocationClient(Context context) {
		mContext = context.getApplicationContext();
		mGeocoder = new Geocoder(mContext, Locale.SIMPLIFIED_CHINESE);
	}

	/**
	 * The platform Geocoder this client asks for provinces: one per client, so that a test can feed
	 * it (Robolectric's ShadowGeocoder keeps its addresses per instance).
	 */
	public Geocoder getGeocoder() {
		return mGeocoder;
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null) {
			mOption = option;
		}
	}

	/**
	 * The last fix this client delivered, or null before the first one.
	 */
	public BDLocation getLastKnownLocation() {
		return mLastLocation;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null) {
			mListeners.addIfAbsent(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void start() {
		if (mIsStarted) {
			return;
		}
		mIsStarted = true;
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return;
		}
		try {
			String provider = LocationManager.NETWORK_PROVIDER;
			if (!manager.getAllProviders().contains(provider)) {
				provider = LocationManager.PASSIVE_PROVIDER;
			}
			Location last = manager.getLastKnownLocation(provider);
			if (last != null) {
				report(last);
			}
			if (mOption.mScanSpan >= 1000) {
				manager.requestLocationUpdates(provider, mOption.mScanSpan, 0, mSystemListener, Looper.getMainLooper());
			} else {
				manager.requestSingleUpdate(provider, mSystemListener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			Log.e(TAG, "No location permission", e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "No location provider", e);
		}
	}

	public void stop() {
		mIsStarted = false;
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (manager != null) {
			manager.removeUpdates(mSystemListener);
		}
	}

	private void report(final Location location) {
		if (!mOption.mIsNeedAddress) {
			deliver(new BDLocation(null));
			return;
		}
		// The Geocoder may go to the network, so it runs off the main thread.
		new Thread("LocationClient-geocoder") {
			@Override
			public void run() {
				final BDLocation result = new BDLocation(findProvince(location));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						deliver(result);
					}
				});
			}
		}.start();
	}

	private void deliver(BDLocation location) {
		mLastLocation = location;
		if (mIsStarted) {
			for (BDLocationListener listener : mListeners) {
				listener.onReceiveLocation(location);
			}
		}
	}

	private String findProvince(Location location) {
		if (!Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> addresses = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				return addresses.get(0).getAdminArea();
			}
		} catch (Exception e) {
			Log.e(TAG, "Geocoding failed", e);
		}
		return null;
	}
}
