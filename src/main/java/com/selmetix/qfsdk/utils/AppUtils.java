package com.selmetix.qfsdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selmetix.qfsdk.common.OperatorTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Device, SIM and stream helpers of the SDK. Reads that need READ_PHONE_STATE give "" when the
 * permission is missing (Android 10 and later refuse IMEI/IMSI to normal apps).
 */
public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /** versionName of the host app (the game), "" when unknown. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionName failed", e);
            return "";
        }
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getIMEI(Context context) {
        try {
            String imei = getTelephonyManager(context).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            Log.e(TAG, "getIMEI failed: " + e);
            return "";
        }
    }

    /**
     * IMEIs of every SIM slot, without empty or repeated ones; an empty list when none can be read.
     */
    public static ArrayList<String> getIMEIs(Context context) {
        ArrayList<String> imeis = new ArrayList<String>();
        try {
            TelephonyManager tm = getTelephonyManager(context);
            int count = tm.getPhoneCount();
            for (int slot = 0; slot < count; slot++) {
                String imei = tm.getDeviceId(slot);
                if (imei != null && imei.trim().length() > 0 && !imeis.contains(imei.trim())) {
                    imeis.add(imei.trim());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getIMEIs failed: " + e);
        }
        return imeis;
    }

    public static String getIMSI(Context context) {
        try {
            String imsi = getTelephonyManager(context).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            Log.e(TAG, "getIMSI failed: " + e);
            return "";
        }
    }

    public static boolean getIsSIMReady(Context context) {
        try {
            return getTelephonyManager(context).getSimState() == TelephonyManager.SIM_STATE_READY;
        } catch (Exception e) {
            Log.e(TAG, "getIsSIMReady failed: " + e);
            return false;
        }
    }

    /**
     * Operator of the SIM (OperatorTypes) from its MCC+MNC, or from the IMSI when the SIM gives none.
     */
    public static int getOperatorType(Context context) {
        String code = null;
        try {
            code = getTelephonyManager(context).getSimOperator();
        } catch (Exception e) {
            Log.e(TAG, "getSimOperator failed: " + e);
        }
        if (code == null || code.length() < 5) {
            code = getIMSI(context);
        }
        if (code == null || code.length() < 5) {
            return OperatorTypes.UNKNOWN;
        }
        String mccMnc = code.substring(0, 5);
        if ("46000".equals(mccMnc) || "46002".equals(mccMnc) || "46004".equals(mccMnc)
                || "46007".equals(mccMnc) || "46008".equals(mccMnc) || "46020".equals(mccMnc)) {
            return OperatorTypes.CMCC;
        } else if ("46001".equals(mccMnc) || "46006".equals(mccMnc) || "46009".equals(mccMnc)) {
            return OperatorTypes.CUCC;
        } else if ("46003".equals(mccMnc) || "46005".equals(mccMnc) || "46011".equals(mccMnc)) {
            return OperatorTypes.CTCC;
        }
        return OperatorTypes.UNKNOWN;
    }

    public static String getDevice(Context context) {
        return Build.MODEL;
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    /** Reads the stream to its end; the caller closes it. */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /** Reads the stream to its end as UTF-8 text and closes it. */
    public static String readString(InputStream in) throws IOException {
        try {
            return new String(readBytes(in), "UTF-8");
        } finally {
            in.close();
        }
    }
}
