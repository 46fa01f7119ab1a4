/*
 * Application subclass that publishes itself as a process-wide singleton in onCreate and lazily
 * builds one shared location client. The static helpers getContext and isForFlashing read through
 * that singleton, so onCreate must have run before they are used.
 */
package com.selmetix.chesshall;

import android.content.Context;

import com.baidu.frontia.FrontiaApplication;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.selmetix.chesshall.util.AppUtils;

public class ChessHallApplication extends FrontiaApplication {

	private static final String KEY_QF_IS_FOR_FLASHING = "QF_IS_FOR_FLASHING";
	private LocationClient mLocationClient;

	@Override
	public void onCreate() {
		super.onCreate();
		// Until this runs, sInstance is null and getInstance, getContext and isForFlashing have
		// nothing to work with.
		sInstance = this;
	}

	private static ChessHallApplication sInstance;

	public static ChessHallApplication getInstance() {
		return sInstance;
	}

	/**
	 * The client is created on the first call and reused afterwards; its options ask for address
	 * data, battery-saving mode and a 1000 ms scan span.
	 */
	public LocationClient getLocationClient() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext());
			LocationClientOption option = new LocationClientOption();
			option.setIsNeedAddress(true);
			option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
			option.setScanSpan(1000);
			mLocationClient.setLocOption(option);
		}
		return mLocationClient;
	}

	public static Context getContext() {
		return sInstance.getApplicationContext();
	}

	/**
	 * Boolean.parseBoolean yields true only for the text true in any letter case, so null or any
	 * other value gives false.
	 */
	public static boolean isForFlashing() {
		String result = AppUtils.getApplicationMetaDataValue(sInstance, KEY_QF_IS_FOR_FLASHING);
		return Boolean.parseBoolean(result);
	}
}
