/*
 * Collects usage statistics (sessions, events, errors, tags, device data) as JSON records and
 * delivers them to a statistics server. Every record starts from makeRecord, gets its own fields,
 * and is passed to send, which runs on the single worker thread. There it either posts the record
 * or appends it to the cache file through saveToCache. Settings such as the report policy, the
 * session length and the bound user live in the "ums_agent" preferences, which updateOnlineConfig
 * may overwrite from the server. onResume and onPause share static session state and must be
 * called in pairs.
 */
package com.selmetix.chesshall.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;

import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.statistics.common.NetworkUitlity;
import com.selmetix.chesshall.statistics.common.UmsConstants;
import com.selmetix.chesshall.statistics.dao.GetInfoFromFile;
import com.selmetix.chesshall.statistics.objects.LatitudeAndLongitude;
import com.selmetix.chesshall.statistics.objects.MyMessage;
import com.selmetix.chesshall.statistics.objects.SCell;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Statistics client (Cobub Razor style). Records go to the statistics server one by one when the
 * report policy is "real time" and a network is up; otherwise, or when a post fails, they are
 * kept in files/ums_cache and uploaded whole by postClientData on a later start. All posts run in
 * order on one worker thread.
 */
public class UmsAgent {
	private static final String TAG = UmsAgent.class.getSimpleName();

	/**
	 * send compares only against POLICY_REAL_TIME, so POLICY_ON_START or any other stored value
	 * makes every record go to the cache.
	 */
	public static final int POLICY_ON_START = 0;
	public static final int POLICY_REAL_TIME = 1;

	private static final String PREFS_NAME = "ums_agent";
	private static final String CACHE_FILE = "ums_cache";

	/**
	 * One thread runs every queued post and cache write, one after another in the order they were
	 * queued.
	 */
	private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();

	/**
	 * Static session state, shared by onResume, onPause and the event and error builders, which
	 * copy sPageName into their records.
	 */
	private static String sSessionId;
	private static String sPageName = "";
	/**
	 * Zero means no onResume since the last onPause; onPause checks for this.
	 */
	private static long sResumeMillis;
	private static long sPauseMillis;

	public static void setBaseURL(String url) {
		// A null or empty URL is ignored and the previous base stays; paths are appended to it as
		// they stand, with no separator added.
		if (url != null && url.length() > 0) {
			UmsConstants.preUrl = url;
		}
	}

	public static void setDefaultReportPolicy(Context context, int policy) {
		// updateOnlineConfig overwrites this value whenever the server reply carries
		// "reportpolicy".
		getPrefs(context).edit().putInt("reportpolicy", policy).apply();
	}

	/**
	 * Keeps a crash report in the cache before the previous handler ends the process.
	 */
	public static void onError(Context context) {
		final Context app = context.getApplicationContext();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Returns early if the default handler is already a CrashHandler, so a second install does
		// not chain a CrashHandler to itself.
		if (previous instanceof CrashHandler) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(app, previous));
	}

	public static void onError(Context context, String error) {
		// Goes through send, so the report policy and connectivity decide whether it is posted or
		// cached.
		send(context, "errorInfo", UmsConstants.errorUrl, makeError(context, error));
	}

	/**
	 * Asks the server for its settings (report policy, session length) and keeps them.
	 */
	public static void updateOnlineConfig(Context context) {
		final Context app = context.getApplicationContext();
		final JSONObject data = new JSONObject();
		try {
			data.put("appkey", getAppKey(app));
		} catch (Exception e) {
		}
		sWorker.execute(new Runnable() {
			@Override
			public void run() {
				if (!isOnline(app)) {
					return;
				}
				// Runs on the worker, after every post queued before it.
				MyMessage message = NetworkUitlity.post(UmsConstants.preUrl + UmsConstants.onlineConfigUrl, data.toString());
				if (!message.isFlag()) {
					return;
				}
				try {
					JSONObject config = new JSONObject(message.getMsg());
					SharedPreferences.Editor editor = getPrefs(app).edit();
					if (config.has("reportpolicy")) {
						// If any value fails to parse, the catch is reached before apply, so none
						// of the reply's settings are kept.
						editor.putInt("reportpolicy", Integer.parseInt(config.getString("reportpolicy")));
					}
					if (config.has("autogetlocation")) {
						// Only the string "1" turns location on; any other value turns it off.
						editor.putBoolean("autogetlocation", "1".equals(config.getString("autogetlocation")));
					}
					if (config.has("sessionmillis")) {
						long seconds = Long.parseLong(config.getString("sessionmillis"));
						// The server gives seconds; preferences keep milliseconds, e.g. "30"
						// becomes 30000.
						editor.putLong("sessionmillis", seconds * 1000);
					}
					editor.apply();
				} catch (Exception e) {
					Log.e(TAG, "Bad online configuration: " + message.getMsg(), e);
				}
			}
		});
	}

	public static void bindUserIdentifier(Context context, String userId, String userName) {
		getPrefs(context).edit().putString("userid", userId).putString("username", userName).apply();
	}

	public static void onResume(Context context, String pageName) {
		long now = System.currentTimeMillis();
		long sessionMillis = getPrefs(context).getLong("sessionmillis", UmsConstants.kContinueSessionMillis);
		// A new session starts the first time, or when the gap since the last pause exceeds the
		// session length: with 30000 ms, a pause at 100000 and a resume at 140000 give a 40000 ms
		// gap, so a new id is made.
		if (sSessionId == null || now - sPauseMillis > sessionMillis) {
			sSessionId = UUID.randomUUID().toString();
		}
		// With no page name, the calling context's class name is used instead.
		sPageName = pageName != null ? pageName : context.getClass().getName();
		sResumeMillis = now;
	}

	public static void onPause(Context context) {
		// A second onPause, or one with no onResume before it, sends nothing.
		if (sResumeMillis == 0) {
			return;
		}
		long now = System.currentTimeMillis();
		JSONObject record = makeRecord(context);
		try {
			record.put("session_id", sSessionId);
			record.put("start_millis", formatTime(sResumeMillis));
			record.put("end_millis", formatTime(now));
			// Duration is in milliseconds, while the start and end fields are formatted strings.
			record.put("duration", now - sResumeMillis);
			record.put("activities", sPageName);
		} catch (Exception e) {
		}
		// Saved for the next onResume's session-gap check, then the resume time is cleared.
		sPauseMillis = now;
		sResumeMillis = 0;
		send(context, "activityInfo", UmsConstants.activityUrl, record);
	}

	/**
	 * Reports the device, then uploads whatever earlier runs left in the cache.
	 */
	public static void postClientData(Context context) {
		final Context app = context.getApplicationContext();
		JSONObject record = makeRecord(app);
		try {
			DisplayMetrics metrics = app.getResources().getDisplayMetrics();
			record.put("platform", "android");
			record.put("os_version", Build.VERSION.RELEASE);
			record.put("language", Locale.getDefault().getLanguage());
			record.put("resolution", metrics.widthPixels + "x" + metrics.heightPixels);
			record.put("devicename", Build.MANUFACTURER + " " + Build.MODEL);
			record.put("network", AppUtils.getNetTypeInString());
			record.put("ismobiledevice", true);
			// Location is sent unless the server turned it off; the default when no setting was
			// ever received is on.
			if (getPrefs(app).getBoolean("autogetlocation", true)) {
				LatitudeAndLongitude position = getLatitudeAndLongitude(app);
				if (position != null) {
					record.put("latitude", position.latitude);
					record.put("longitude", position.longitude);
				}
			}
			SCell cell = getCellInfo(app);
			if (cell != null) {
				record.put("mccmnc", cell.MCCMNC);
				record.put("cellid", cell.CID);
				record.put("lac", cell.LAC);
			}
		} catch (Exception e) {
			Log.e(TAG, "Client data incomplete", e);
		}
		send(app, "clientData", UmsConstants.clientDataUrl, record);
		// This task is queued after the clientData send, so a clientData record that failed and
		// was cached is already in the file when GetInfoFromFile runs.
		sWorker.execute(new Runnable() {
			@Override
			public void run() {
				if (isOnline(app)) {
					new GetInfoFromFile(app).run();
				}
			}
		});
	}

	public static void postTags(Context context, String tags) {
		JSONObject record = makeRecord(context);
		try {
			record.put("tags", tags);
		} catch (Exception e) {
		}
		send(context, "tagInfo", UmsConstants.tagUrl, record);
	}

	public static void onEvent(Context context, String eventId) {
		postEvent(context, makeEvent(context, eventId, null));
	}

	public static void onUserLogined(Context context) {
		postEvent(context, makeEvent(context, "user_logined", null));
	}

	public static void onGameDownloadStarted(Context context, GameInfo game) {
		JSONObject event = makeEvent(context, "game_download_start", game);
		put(event, "source", game.getDownloadSource());
		postEvent(context, event);
	}

	public static void onGameDownloadEnd(Context context, GameInfo game, boolean success, String error) {
		JSONObject event = makeEvent(context, "game_download_end", game);
		put(event, "source", game.getDownloadSource());
		put(event, "success", success);
		put(event, "error", error != null ? error : "");
		postEvent(context, event);
	}

	public static void onGameInstalled(Context context, GameInfo game) {
		JSONObject event = makeEvent(context, "game_installed", game);
		put(event, "source", game.getInstallSource());
		put(event, "method", game.getInstallMethod());
		postEvent(context, event);
	}

	public static void onGameLaunched(Context context, GameInfo game) {
		JSONObject event = makeEvent(context, "game_launched", game);
		put(event, "source", game.getLaunchSource());
		postEvent(context, event);
	}

	public static void onGameUninstalled(Context context, GameInfo game) {
		postEvent(context, makeEvent(context, "game_uninstalled", game));
	}

	private static void postEvent(Context context, JSONObject event) {
		send(context, "eventInfo", UmsConstants.eventUrl, event);
	}

	private static JSONObject makeEvent(Context context, String eventId, GameInfo game) {
		JSONObject event = makeRecord(context);
		put(event, "event_identifier", eventId);
		put(event, "activity", sPageName);
		// Always 1: each call reports one occurrence.
		put(event, "acc", 1);
		if (game != null) {
			// The game id goes in twice, as a string label and as the raw "gameid" value.
			put(event, "label", String.valueOf(game.getId()));
			put(event, "gameid", game.getId());
			put(event, "packagename", game.getPackageName());
			put(event, "gameversion", game.getVersionCode());
		}
		return event;
	}

	private static JSONObject makeError(Context context, String stackTrace) {
		JSONObject error = makeRecord(context);
		put(error, "stacktrace", stackTrace);
		put(error, "activity", sPageName);
		put(error, "os_version", Build.VERSION.RELEASE);
		put(error, "devicename", Build.MANUFACTURER + " " + Build.MODEL);
		return error;
	}

	/**
	 * Fields every record carries.
	 */
	private static JSONObject makeRecord(Context context) {
		SharedPreferences prefs = getPrefs(context);
		JSONObject record = new JSONObject();
		put(record, "appkey", getAppKey(context));
		put(record, "deviceid", getDeviceId(context));
		// Empty strings until bindUserIdentifier has stored a user.
		put(record, "userid", prefs.getString("userid", ""));
		put(record, "username", prefs.getString("username", ""));
		put(record, "version", getVersionName(context));
		put(record, "channel", AppUtils.getChannelName());
		put(record, "time", formatTime(System.currentTimeMillis()));
		return record;
	}

	private static void put(JSONObject object, String key, Object value) {
		// Each failing field is logged and skipped, so one bad value does not lose the whole
		// record.
		try {
			object.put(key, value);
		} catch (Exception e) {
			Log.e(TAG, "Bad value for " + key, e);
		}
	}

	private static void send(Context context, final String type, final String path, final JSONObject record) {
		final Context app = context.getApplicationContext();
		sWorker.execute(new Runnable() {
			@Override
			public void run() {
				boolean isSent = false;
				// With no policy stored, real-time is assumed; offline or with any other policy
				// the post is not tried.
				if (getPrefs(app).getInt("reportpolicy", POLICY_REAL_TIME) == POLICY_REAL_TIME && isOnline(app)) {
					isSent = NetworkUitlity.post(UmsConstants.preUrl + path, record.toString()).isFlag();
				}
				if (!isSent) {
					// A failed post and a skipped post both end here, so the record is kept under
					// its type for a later upload.
					saveToCache(app, type, record);
				}
			}
		});
	}

	/**
	 * The cache is one JSON object holding an array of records per type, the body of uploadLog.
	 */
	private static synchronized void saveToCache(Context context, String type, JSONObject record) {
		// synchronized because the crash handler writes from the crashing thread while the worker
		// may be writing too; the read, append and rewrite must not interleave.
		File file = new File(context.getFilesDir(), CACHE_FILE);
		try {
			JSONObject cache = new JSONObject();
			if (file.exists()) {
				String content = LocalStorage.read(file);
				if (content != null && content.length() > 0) {
					// An empty or missing file starts a fresh object; unparsable content throws,
					// so the record is logged and dropped and the file is left as it was.
					cache = new JSONObject(content);
				}
			}
			// e.g. {"eventInfo":[r1,r2],"activityInfo":[r3]}: the record is appended to its type's
			// array, which is created on first use, and the whole file is rewritten each time.
			JSONArray records = cache.optJSONArray(type);
			if (records == null) {
				records = new JSONArray();
				cache.put(type, records);
			}
			records.put(record);
			LocalStorage.write(file, cache.toString());
		} catch (Exception e) {
			Log.e(TAG, "Cannot keep the record in " + file, e);
		}
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static String getAppKey(Context context) {
		String key = AppUtils.getApplicationMetaDataValue(context, "UMS_APPKEY");
		// Empty string when the manifest meta-data "UMS_APPKEY" is absent.
		return key != null ? key : "";
	}

	private static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any lookup failure gives an empty version rather than dropping the record.
			return "";
		}
	}

	/**
	 * The hall's own device UUID; the Android id when that cannot be read.
	 */
	private static String getDeviceId(Context context) {
		try {
			return AppUtils.getUUID();
		} catch (Exception e) {
			// Empty string if the Android id is also unavailable.
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			return id != null ? id : "";
		}
	}

	private static String formatTime(long millis) {
		// A new formatter per call, because SimpleDateFormat is not thread-safe and this runs on
		// the worker, the caller's thread and the crashing thread; Locale.US keeps the digits
		// ASCII, and the device's time zone applies.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}

	private static LatitudeAndLongitude getLatitudeAndLongitude(Context context) {
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Only last known fixes are read, network first and then passive; no new fix is
			// requested.
			Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location == null) {
				location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}
			if (location != null) {
				LatitudeAndLongitude result = new LatitudeAndLongitude();
				result.latitude = String.valueOf(location.getLatitude());
				result.longitude = String.valueOf(location.getLongitude());
				return result;
			}
		} catch (Exception e) {
			Log.e(TAG, "No location for client data", e);
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	private static SCell getCellInfo(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String operator = tm.getNetworkOperator();
			// Only GSM cells are reported; fewer than five operator digits cannot hold a 3-digit
			// MCC plus an MNC of at least 2 digits.
			if (!(tm.getCellLocation() instanceof GsmCellLocation) || operator == null || operator.length() < 5) {
				return null;
			}
			GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
			SCell cell = new SCell();
			// e.g. "31026" gives MCCMNC 31026, MCC 310 and MNC 26.
			cell.MCCMNC = Integer.parseInt(operator);
			cell.MCC = Integer.parseInt(operator.substring(0, 3));
			cell.MNC = Integer.parseInt(operator.substring(3));
			cell.CID = location.getCid();
			cell.LAC = location.getLac();
			return cell;
		} catch (Exception e) {
			Log.e(TAG, "No cell for client data", e);
			return null;
		}
	}

	/**
	 * Chains to the handler that was the default when onError installed it, after writing the
	 * crash to the cache.
	 */
	private static class CrashHandler implements Thread.UncaughtExceptionHandler {
		private final Context mContext;
		private final Thread.UncaughtExceptionHandler mPrevious;

		CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
			mContext = context;
			mPrevious = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				StringWriter writer = new StringWriter();
				ex.printStackTrace(new PrintWriter(writer));
				// Written straight to the cache on the crashing thread rather than queued, so the
				// record is stored before the previous handler runs.
				saveToCache(mContext, "errorInfo", makeError(mContext, writer.toString()));
			} catch (Throwable t) {
				Log.e(TAG, "Crash report not kept", t);
			}
			// With no previous handler, nothing more is done here after the report.
			if (mPrevious != null) {
				mPrevious.uncaughtException(thread, ex);
			}
		}
	}
}
