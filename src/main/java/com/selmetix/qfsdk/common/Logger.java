package com.selmetix.qfsdk.common;

import android.util.Log;

/**
 * The SDK's log: every line goes to logcat under one tag.
 */
public final class Logger {
    private static final String TAG = "QFSDK";

    private Logger() {
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }
}
