/*
 * Static helpers for an SMS payment flow: resource-id lookup by name, typed reads and writes on
 * one private preferences file named "data", hex digests (SHA-1, MD5, SHA-256), phone identifiers,
 * fixed code strings chosen by price text, a 60-character lookup table and network checks. Each
 * preference getter and setter opens the same file, so a value written by setX is read back by the
 * matching getX under the same key. The readers fall back to "", 0 or 0L when a key is missing.
 */
package com.unicom.unicomallsmspayment.utiltools;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 系统参数数据的操作类
 * 
 */
public class ResourceTool {

	/**
	 * 根据id命名获取代码中的资源id
	 */
	public static int GetResourceId(Context context, String value, String type) {
		// Looks the name up under the given type (for example "ehoo_vid_title" with "id") in the
		// app's own package; Android returns 0 when nothing matches, so callers must treat 0 as
		// not found.
		String packname = context.getPackageName();
		int id = context.getResources().getIdentifier(value, type, packname);
		return id;
	}

	/**
	 * Public and not final, so any caller can change this value at run time.
	 */
	public static int SDK_DATA_REQ = 1000;
	public static final String SDK_AVAILABLE_FLAG = "sdk_available_flag";
	public static final String Day_FLAG = "day";
	
	public static String getShareData(Context ctx, String key) {
		SharedPreferences sdkDateFormat = ctx.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		String s = sdkDateFormat.getString(key, "");
		// The guard keeps the result non-null in every case, so callers can use it without their
		// own null check.
		if (s == null) {
			s = "";
		}
		return s;
	}

	public static int getIntShareData(Context ctx, String key) {
		SharedPreferences sdkDateFormat = ctx.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		// A missing key and a stored 0 both read as 0, so callers cannot tell them apart; the same
		// holds for getLongShareData.
		int s = sdkDateFormat.getInt(key, 0);
		return s;
	}

	public static long getLongShareData(Context ctx, String key) {
		SharedPreferences sdkDateFormat = ctx.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		long l = sdkDateFormat.getLong(key, 0);
		return l;
	}

	public static void setShareData(Context ctx, String key, String value) {
		SharedPreferences sdkDateFormat = ctx.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = sdkDateFormat.edit();
		localEditor.putString(key, value);
		// commit() writes synchronously on the calling thread before returning, so a get that
		// follows sees the new value; the same pattern is used by the int and long setters.
		localEditor.commit();
	}

	public static void setIntShareData(Context ctx, String key, int value) {
		SharedPreferences sdkDateFormat = ctx.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = sdkDateFormat.edit();
		localEditor.putInt(key, value);
		localEditor.commit();
	}

	public static void setLongShareData(Context ctx, String key, long value) {
		SharedPreferences sdkDateFormat = ctx.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = sdkDateFormat.edit();
		localEditor.putLong(key, value);
		localEditor.commit();
	}

	/**
	 * SHA1安全加密算法
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public static String sha1(String inStr)throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest md;
		// "SHA" is the Java alias for SHA-1, giving a 20-byte digest and so a 40-character hex
		// string.
		md = MessageDigest.getInstance("SHA");
		byte[] digest = md.digest(inStr.getBytes("utf8"));
		// Capacity is twice the digest length because each byte becomes two hex digits.
		StringBuilder sb = new StringBuilder(digest.length << 1);
		for (int i = 0; i < digest.length; i++) {
			// High nibble first, then low; the 0x0f mask turns the sign-extended shift into 0..15,
			// e.g. byte -89 (0xA7) >> 4 is -6, masked to 10, giving 'a', then 7 gives "a7" in
			// lowercase.
			sb.append(Character.forDigit((digest[i] >> 4) & 0x0f, 16));
			sb.append(Character.forDigit(digest[i] & 0x0f, 16));
		}
		return sb.toString();
	}

	/**
	 * MD5算法
	 */
	public static String Md5Encrypt(String s) {
		String reValue = new String();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, which on Android is UTF-8, while sha1
			// names UTF-8 explicitly.
			md.update(s.getBytes());
			byte b[] = md.digest();
			StringBuffer buf = new StringBuffer("");
			int i;
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				// Negative bytes get 256 added to reach 0..255 (e.g. -1 becomes 255, "ff"), and
				// values below 16 get a leading "0" so every byte yields two characters (10
				// becomes "0a"), giving 32 characters in all.
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			reValue = buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return reValue;
	}
	 public static final String KEY_SHA = "SHA-256";
	    
		public static String encryptSHA(byte[] data) throws NoSuchAlgorithmException {
		    
		    // SHA-256 yields 32 bytes, which bytes2Hex renders as 64 lowercase hex characters.
		    MessageDigest sha = MessageDigest.getInstance(KEY_SHA);
		    sha.update(data);
		    return bytes2Hex(sha.digest());
		    
		}
		public static String bytes2Hex(byte[] bts) {
		    String des = "";
		    String tmp = null;
		    for (int i = 0; i < bts.length; i++) {
		        // Masking with 0xFF removes sign extension (-1 becomes 255, "ff"); a one-digit
		        // result such as "5" is padded to "05" below.
		        tmp = (Integer.toHexString(bts[i] & 0xFF));
		        if (tmp.length() == 1) {
		            des += "0";
		        }
		        des += tmp;
		    }
		    return des;
		}
		
	public static String getDeviceId(Context context) {

		TelephonyManager telephonyManager = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));
		// Requires the READ_PHONE_STATE permission; a null or empty id becomes "" so callers never
		// receive null, and getSubscriberId follows the same rule.
		String deviceId = telephonyManager.getDeviceId();
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = "";
		}
		return deviceId;
	}

	public static String getSubscriberId(Context context) {

		TelephonyManager tm = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));
		String subscriberId = tm.getSubscriberId();

		if (TextUtils.isEmpty(subscriberId)) {
			subscriberId = "";
		}
		return subscriberId;
	}

	
	/**
	 * Maps price text to a fixed code by exact string match; the literals are distinct, so at most
	 * one branch matches, and text not listed, such as "1.0" or " 1", returns "". A null money
	 * throws NullPointerException.
	 */
	public static String getGoodsId(String money){
		String goodsNumber ="";
		  if(money.equals("0.1")){
			  goodsNumber="131000ER000000B000KC00111802115001";
		  }
		  if(money.equals("0.2")){
			  goodsNumber="131000ER000000B000KD00111802115002";
		  }
		  if(money.equals("0.5")){
			  goodsNumber="131000ER000000B000KE00111802115003";
		  }
		  if(money.equals("1")){
			  goodsNumber="131000ER000000B000KF001";
		  }
		  if(money.equals("2")){
			  goodsNumber="131000ER000000B000KG001";
		  }
		  if(money.equals("3")){
			  goodsNumber="131000ER000000B000KH001";
		  }
		  if(money.equals("4")){
			  goodsNumber="131000ER000000B000KI001";
		  }
		  if(money.equals("5")){
			  goodsNumber="131000ER000000B000KJ001";
		  }
		  if(money.equals("6")){
			  goodsNumber="131000ER000000B000KK001";
		  }
		  if(money.equals("7")){
			  goodsNumber="131000ER000000B000KL001";
		  }
		  if(money.equals("8")){
			  goodsNumber="131000ER000000B000KM001";
		  }
		  if(money.equals("9")){
			  goodsNumber="131000ER000000B000KN001";
		  }
		  if(money.equals("10")){
			  goodsNumber="131000ER000000B000KO001";
		  }
		  if(money.equals("12")){
			  goodsNumber="131000ER000000B000KP001";
		  }
		  if(money.equals("15")){
			  goodsNumber="131000ER000000B000KQ001";
		  }
		  if(money.equals("20")){
			  goodsNumber="131000ER000000B000KR001";
		  }
		  if(money.equals("25")){
			  goodsNumber="131000ER000000B000KS001";
		  }
		  if(money.equals("30")){
			  goodsNumber="131000ER000000B000KT001";
		  }
		  return goodsNumber;
	}
	
	 /**
	  * Uses the same price keys as getGoodsId; for "0.1", "0.2" and "0.5" it returns the same
	  * strings as getGoodsId, and for whole amounts a different code.
	  */
	 public static String getSendnumber(String money) {
		 String sendNumber="";
		  if(money.equals("0.1")){
		   sendNumber="131000ER000000B000KC00111802115001";
		  }
		  if(money.equals("0.2")){
			   sendNumber="131000ER000000B000KD00111802115002";
		  }
		  if(money.equals("0.5")){
			   sendNumber="131000ER000000B000KE00111802115003";
		  }
		  if(money.equals("1")){
			   sendNumber="11802115010";
		  }
		  if(money.equals("2")){
			   sendNumber="11802115020";
		  }
		  if(money.equals("3")){
			   sendNumber="11802115030";
		  }
		  if(money.equals("4")){
			   sendNumber="11802115040";
		  }
		  if(money.equals("5")){
			   sendNumber="11802115050";
		  }
		  if(money.equals("6")){
			   sendNumber="11802115060";
		  }
		  if(money.equals("7")){
			   sendNumber="11802115070";
		  }
		  if(money.equals("8")){
			   sendNumber="11802115080";
		  }
		  if(money.equals("9")){
			   sendNumber="11802115090";
		  }
		  if(money.equals("10")){
			   sendNumber="11802115100";
		  }
		  if(money.equals("12")){
			   sendNumber="11802115120";
		  }
		  if(money.equals("15")){
			   sendNumber="11802115150";
		  }
		  if(money.equals("20")){
			   sendNumber="11802115200";
		  }
		  if(money.equals("25")){
			   sendNumber="11802115250";
		  }
		  if(money.equals("30")){
			   sendNumber="11802115300";
		  }
		  // An unmatched price leaves the initial "" literal in place, and this replaces it with
		  // an error message, so unlike getGoodsId this method never returns "".
		  if(sendNumber==""){
			   sendNumber = "返回地址错误";
		  }
		  return sendNumber;
	 }
	
	
	/**
	 * Returns the table character at position: 0–9 give digits, 10–35 give 'A'–'Z' and 36–59 give
	 * 'a'–'x', e.g. 37 gives 'b'; a position outside 0..59 throws ArrayIndexOutOfBoundsException.
	 */
	public static char GetSixty(int position) {
		char[] charArray = digits.clone();
		// 所有字符放入数组
		char cResult = charArray[position];
		return cResult;
	}

	/**
	 * Ends at 'x', so the table holds exactly 60 characters.
	 */
	private static final char[] digits =
	"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwx".toCharArray();

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			// Returns true as soon as any network, of any type, reports CONNECTED; it returns
			// false when the service is missing or nothing is connected.
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	public static String getTime(){
		 
		return null ;
	}
	// wifi 是否连接
	public static boolean isWifiConnected(Context context) {
		// A null context gives false; the Wi-Fi info itself can be null on devices without Wi-Fi,
		// and mobile data never counts here.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				return mWiFiNetworkInfo.isConnected();
			}
		}
		return false;
	}
}
