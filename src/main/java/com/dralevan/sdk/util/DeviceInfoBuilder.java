/*
 * Puts the record's identifiers, the current time, app and build details, and the SIM state and
 * subscriber id into one JSON object, and returns its text. The fields go in one by one inside a
 * single try, so an error keeps the fields already put. The app version has its own catch, so a
 * missing package entry drops only that field.
 */
package com.dralevan.sdk.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

/**
 * Builds the device report of one upload record as JSON text: the record's keyword and index, the
 * time, the app, the device and its SIM.
 */
public final class DeviceInfoBuilder {
    private static final String TAG = "DeviceInfoBuilder";

    public final String buildDeviceInfo(Context context, int maxid, int keyword) {
        JSONObject info = new JSONObject();
        try {
            info.put("keyword", keyword);
            info.put("dataIndex", maxid);
            // Milliseconds since the epoch, read from the device clock at build time.
            info.put("time", System.currentTimeMillis());
            info.put("package", context.getPackageName());
            try {
                info.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (Exception e) {
                Log.e(TAG, "no package info", e);
            }
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("osVersion", Build.VERSION.RELEASE);
            info.put("sdkInt", Build.VERSION.SDK_INT);
            SimInfo sim = new SimInfoReader().getSimInfo(context);
            info.put("simState", sim.simState);
            info.put("imsi", sim.subscriberId);
        } catch (Exception e) {
            Log.e(TAG, "buildDeviceInfo failed", e);
        }
        return info.toString();
    }
}
