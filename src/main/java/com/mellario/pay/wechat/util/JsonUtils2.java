/*
 * Gson wrappers that return null for null input or whenever Gson throws, so callers must
 * null-check instead of catching; each call builds a new Gson.
 */
package com.mellario.pay.wechat.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public final class JsonUtils2 {
	
	public static <T> T fromJson(final String json, final Type type) {
		T value = null;
		if (json != null) {
			try {
				value = (new Gson()).fromJson(json, type);
			} catch (Exception e) {
			}
		}
		return value;
	}

	public static String toJson(final Object obj) {
		String value = null;
		if (obj != null) {
			try {
				value = (new Gson()).toJson(obj);
			} catch (Exception e) {
			}
		}
		return value;
	}
	
}
