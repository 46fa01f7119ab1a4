// Stand-in for the Baidu location SDK: one fix as reported by Android's location service, with
// the province taken from the platform Geocoder when an address was asked for.
package com.baidu.location;

public class BDLocation {
	private final String mProvince;

	BDLocation(String province) {
		mProvince = province;
	}

	/**
	 * null when no address was asked for or none was found.
	 */
	public String getProvince() {
		return mProvince;
	}
}
