package com.mellario.pay.wechat.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.mellario.pay.wechat.WxPay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Checks on WeChat and the pay plugin app, and the plugin apk shipped in the assets.
 */
public final class WeChatUtils {
	private static final String TAG = "WeChatUtils";

	/** WeChat pays from version 5.0 on. */
	private static final int WECHAT_MIN_MAJOR = 5;
	/** The plugin apk in the assets, copied out for the installer. */
	private static final String PLUGIN_ASSET = "wxplugin.apk";

	private static PackageInfo getPackageInfo(Context context, String pkg) {
		try {
			return context.getPackageManager().getPackageInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isPackageInstalled(Context context, String pkg) {
		return getPackageInfo(context, pkg) != null;
	}

	public static boolean isWeChatVersionSupported(Context context) {
		PackageInfo info = getPackageInfo(context, "com.tencent.mm");
		if (info == null || info.versionName == null) {
			return false;
		}
		// versionName is like "5.0.3.1": compare the leading number
		String major = info.versionName.split("\\.")[0].trim();
		try {
			return Integer.parseInt(major) >= WECHAT_MIN_MAJOR;
		} catch (NumberFormatException e) {
			Log.e(TAG, "bad WeChat version " + info.versionName);
			return false;
		}
	}

	/** True when the app is installed at WxPay.PAY_VERSION or later. */
	public static boolean isPackageUpToDate(Context context, String pkg) {
		PackageInfo info = getPackageInfo(context, pkg);
		return info != null && info.versionCode >= WxPay.PAY_VERSION;
	}

	/**
	 * Copies the plugin apk from the assets to the files folder and returns its path, or null when
	 * it cannot be had.
	 */
	public static String getPluginApkPath(Context context) {
		if (context == null) {
			return null;
		}
		File apk = new File(context.getFilesDir(), PLUGIN_ASSET);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(PLUGIN_ASSET);
			out = new FileOutputStream(apk);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return apk.getAbsolutePath();
		} catch (Exception e) {
			Log.e(TAG, "plugin apk not available", e);
			apk.delete();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
