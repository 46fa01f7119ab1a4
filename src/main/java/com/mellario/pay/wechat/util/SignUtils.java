package com.mellario.pay.wechat.util;

import android.util.Log;

import java.security.MessageDigest;

/**
 * Order string helpers: name/value pairs given as {name1, value1, name2, value2, ...}.
 */
public final class SignUtils {
	private static final String TAG = "SignUtils";

	/** "n1=v1&n2=v2..."; a null value is written as "null", which the order parser reads as "". */
	public static String toQueryString(Object[] nameValuePairs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(nameValuePairs[i]).append('=').append(nameValuePairs[i + 1]);
		}
		return sb.toString();
	}

	/** Lowercase MD5 hex of the query string followed by "&key=" and the merchant key. */
	public static String sign(String key, Object[] nameValuePairs) {
		String plain = toQueryString(nameValuePairs) + "&key=" + key;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(plain.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			Log.e(TAG, "sign failed", e);
			return "";
		}
	}
}
