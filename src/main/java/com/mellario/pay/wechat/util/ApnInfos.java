/*
 * Records once, at the first getInstance, whether requests are to use a proxy, judged from the
 * active network and the preferred APN entry; HttpUtils reads only that flag.
 */
package com.mellario.pay.wechat.util;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public final class ApnInfos {
	private static ApnInfos instance = null;
	public static final Uri APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	private String apnName;
	private String proxyHost;
	private String proxyPort;
	private boolean useProxy;
	/**
	 * The first context fixes the result; later network changes are not seen because the instance
	 * is cached.
	 */
	public static ApnInfos getInstance(Context context) {
		if(instance == null) {
			instance = new ApnInfos(context);
		}
		return instance;
	}
	@SuppressWarnings("deprecation")
	private ApnInfos(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
		// No active network leaves useProxy at its default false.
		if(networkinfo == null) {
			return;
		}
		String type = networkinfo.getTypeName();
		// Type names are compared lowercased, so "WIFI" and "wifi" both skip the APN lookup.
		if(!"wifi".equals(type.toLowerCase())) {
			Cursor cursor = context.getContentResolver().query(APN_URI, new String[]{ "apn", "proxy", "port" }, null, null, null);
			if(cursor != null && cursor.moveToFirst()) {
				apnName = cursor.getString(cursor.getColumnIndex("apn"));
				proxyHost = cursor.getString(cursor.getColumnIndex("proxy"));
				proxyPort = cursor.getString(cursor.getColumnIndex("port"));
				// A non-empty proxy column enables the proxy and forces port "80" regardless of
				// the stored port.
				if (proxyHost != null && proxyHost.length() > 0) {
					proxyPort = "80";
					useProxy = true;
				} else {
					String upperApnName = apnName.toUpperCase();
					if (upperApnName.equalsIgnoreCase("CMWAP") || upperApnName.equalsIgnoreCase("UNIWAP") || upperApnName.equalsIgnoreCase("3GWAP")) {
						useProxy = true;
						proxyHost = "10.0.0.172";
						proxyPort = "80";
					} else if (upperApnName.equals("CTWAP")) {
						useProxy = true;
						proxyHost = "10.0.0.200";
						proxyPort = "80";
					} else {
						useProxy = true;
						proxyPort = "80";
					}
				}
			} else {
				useProxy = false;
			}
			if (cursor != null) {
				cursor.close();
			}
		} else {
			useProxy = false;
		}
	}
	public final boolean isUseProxy() {
		return useProxy;
	}
}
