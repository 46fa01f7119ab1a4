/*
 * Reads SIM status from the system TelephonyManager into a SimInfo. The subscriber ID is copied
 * only when READ_PHONE_STATE is granted and the value is non-null, otherwise it stays empty; the
 * SIM state is mapped to a small code.
 */
package com.dralevan.sdk.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.dralevan.sdk.PermissionHelper;

public final class SimInfoReader {
    public final SimInfo getSimInfo(Context context) {
        SimInfo simInfo = new SimInfo(this);
        // Stays -1 when any step throws, e.g. a null TelephonyManager, because state is assigned
        // after the try.
        int state = -1;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
            if (PermissionHelper.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                if (telephonyManager.getSubscriberId() != null) {
                    simInfo.subscriberId = telephonyManager.getSubscriberId();
                }
            }
            switch (telephonyManager.getSimState()) {
                case TelephonyManager.SIM_STATE_ABSENT:
                    state = 1;
                    break;
                case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                    state = 2;
                    break;
                case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                    state = 3;
                    break;
                case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                    state = 4;
                    break;
                case TelephonyManager.SIM_STATE_READY:
                    state = 5;
                    break;
                // Unknown and any state not listed above become 0.
                default:
                    state = 0;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        simInfo.simState = state;
        return simInfo;
    }
}
