// Stand-in for the Baidu location SDK: the client options the hall sets.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		/** Network positioning only (cell and Wi-Fi), no GPS. */
		Battery_Saving
	}

	boolean mIsNeedAddress;
	LocationMode mLocationMode = LocationMode.Battery_Saving;
	int mScanSpan;

	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}

	public void setLocationMode(LocationMode mode) {
		mLocationMode = mode;
	}

	/**
	 * Milliseconds between fixes; below 1000 means a single fix.
	 */
	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}
}
