/*
 * Collects device, storage, network and app facts into the inherited TerminalInfos fields, for
 * PrepayRequester to copy into an order. getInstance is synchronized and caches the first
 * instance, so all values reflect the moment of first use and the first context passed. The
 * constructor fills every field, and the two helpers read the calling app's own package info.
 */
package com.mellario.pay.wechat.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.WindowManager;

import com.mellario.payment.android.model.common.TerminalInfos;

import java.io.File;

public class PhoneInfos extends TerminalInfos {
	private static PhoneInfos instance = null;
	
	public static synchronized PhoneInfos getInstance(Context context) {
		if(instance == null) {
			instance = new PhoneInfos(context);
		}
		return instance;
	}
	
	private PhoneInfos(Context context){
		// Fixed values set here and at the end of the constructor are sent unchanged for every
		// device.
		cap = "000000011";
		
		File path = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(path.getPath()); 
		long blockSize = stat.getBlockSize(); 
		long availableBlocks = stat.getAvailableBlocks(); 
		long totalBlocks = stat.getBlockCount(); 
		// Sizes are in bytes, block size times block count, e.g. 4096 × 1,000,000 = 4,096,000,000;
		// long arithmetic keeps this from overflowing int.
		totalRomSize = blockSize * totalBlocks;
		availRomSize = blockSize * availableBlocks; 
		// Without mounted external storage, the sdcard sizes keep whatever default TerminalInfos
		// gives them.
		if(android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())){
			path = Environment.getExternalStorageDirectory(); 
			stat = new StatFs(path.getPath()); 
			blockSize = stat.getBlockSize(); 
			totalBlocks = stat.getBlockCount(); 
			availableBlocks = stat.getAvailableBlocks(); 

			totalSdcardSize = blockSize * totalBlocks;
			availSdcardSize = blockSize * availableBlocks;
		}
		
		haman = android.os.Build.BRAND;
		// Brand and model are cut to their first 20 characters.
		if(haman.length() > 20) {
			haman = haman.substring(0, 20);
		}

		hstype = android.os.Build.MODEL;
		if(hstype.length() > 20){
			hstype = hstype.substring(0, 20);
		}

		sdk = android.os.Build.VERSION.SDK;

		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		imsi = tm.getSubscriberId();
		imei = tm.getDeviceId();
		// Without a device id, the Settings.Secure android_id value is used instead.
		if(imei == null){
			imei = Settings.Secure.getString(context.getContentResolver(), "android_id");
		}
		
		// Zero when no default display is available.
		height = ( (WindowManager)context.getSystemService(Context.WINDOW_SERVICE) )
				.getDefaultDisplay() != null ? ( (WindowManager)context
				.getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay()
				.getHeight() : 0;
		width = ( (WindowManager)context.getSystemService(Context.WINDOW_SERVICE) )
				.getDefaultDisplay() != null ? ( (WindowManager)context
				.getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay()
				.getWidth() : 0;

		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		// The literal "null" marks no network, a mobile network without extra info, or any type
		// other than mobile and Wi-Fi.
		String type = "null";
		if (activeInfo != null) {
			int dtype = activeInfo.getType();
			if (dtype == ConnectivityManager.TYPE_MOBILE) {// 获取当前的网络类型，GPRS还是3G网络
				type = activeInfo.getExtraInfo();
				if(type==null) {
					type = "null";
				}
			}else if(dtype == ConnectivityManager.TYPE_WIFI) {
				type = "wifi";
			}
		}
		networkType = type;
		isNetworkRoaming = tm.isNetworkRoaming();
		appPackageName = context.getPackageName();
		
		smsc = "";
		
		// The cast throws on non-GSM location types; the exception is ignored and cellId and lac
		// keep their defaults.
		try{
			GsmCellLocation location = (GsmCellLocation)tm.getCellLocation();
			if(location != null){
				cellId = location.getCid();
				lac = location.getLac();
			}
		} catch(Exception e){
		}
		
		charver = 9999;
		readAppVersion = getAppVersionCode(context);
		readAppName = getAppName(context);
		charmodelid = 100;
		charPackageName = "com.mellario.pay.wechat";
		thirdPayChannelVer = "3002";
		surpportAuth = false;
	}
	
	/**
	 * Returns 0 when the package manager is absent or the package is not found.
	 */
	private static int getAppVersionCode(Context context) {
		int versionCode = 0;
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		if (pm != null) {
			PackageInfo pi;
			try {
				pi = pm.getPackageInfo(packageName, 0);
				if (pi != null) {
					versionCode = pi.versionCode;
				} 
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return versionCode;
	}
	/**
	 * Returns null in the same cases; otherwise returns the application label as text.
	 */
	private static String getAppName(Context context) {
		String appName = null;
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		if (pm != null) {
			PackageInfo pi;
			try {
				pi = pm.getPackageInfo(packageName, 0);
				if (pi != null) {
					CharSequence lable = pi.applicationInfo.loadLabel(pm);
					appName = lable.toString();
				} 
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return appName;
	}
}
