/*
 * Runs one transaction at a time for a host activity: a payment, a coin exchange or an
 * account-info query. init stores the activity and app credentials, reads user fields from the
 * launch intent, binds the hall service, loads name/value pairs from an asset XML and registers a
 * receiver for cashier results. Each entry point stores its request and callback in sRunningReq
 * and sRunningCallback and checks initialization and credentials. It then posts JSON to a server,
 * starts the QFCashier activity, or hands a QFPaymentOrder to a payment channel. finishTransaction
 * and failTransaction call the callback matching the stored type and clear the running state;
 * onServiceConnected resumes a request that was waiting for the hall.
 */
package com.selmetix.qfsdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.selmetix.chesshall.ipc.IChessHallService;
import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.network.QFNetwork;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.selmetix.qfsdk.payment.channel.QFPaymentChannel;
import com.selmetix.qfsdk.payment.channel.QFPaymentChannelFactory;
import com.selmetix.qfsdk.payment.way.QFPaymentWayManager;
import com.selmetix.qfsdk.transaction.QFExchange;
import com.selmetix.qfsdk.transaction.QFExchangeCallback;
import com.selmetix.qfsdk.transaction.QFExchangeResult;
import com.selmetix.qfsdk.transaction.QFGetAccountInfoCallback;
import com.selmetix.qfsdk.transaction.QFGetAccountInfoRequest;
import com.selmetix.qfsdk.transaction.QFGetAccountInfoResult;
import com.selmetix.qfsdk.transaction.QFPay;
import com.selmetix.qfsdk.transaction.QFPayCallback;
import com.selmetix.qfsdk.transaction.QFPayResult;
import com.selmetix.qfsdk.transaction.QFTransactionCallback;
import com.selmetix.qfsdk.transaction.QFTransactionRequest;
import com.selmetix.qfsdk.transaction.QFTransactionResult;
import com.selmetix.qfsdk.utils.AppUtils;
import com.selmetix.qfsdk.utils.JsonUtils;
import com.ehoo.app.OnInitListener;
import com.ehoo.app.PaySDK;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * @Description:【封装SDK，将所有对外接口封装起来 】
 */
public final class QFSDK {
	/**
	 * The cashier's result broadcast uses this action; init registers sResultReceiver for it, and
	 * the receiver ignores intents with any other action.
	 */
	private static final String ACTION_CASHIER_RESULT    = "com.selmetix.cashier.CASHIER_RESULT";
	/**
	 * bindChessHallService joins this action with the hall package to form the bind intent.
	 */
	private static final String ACTION_CHESSHALL_SERVICE = "com.selmetix.chesshall.ipc.ChessHallService";
	/**
	 * Sent to servers as paySdkVersion or sdkversion, and to the cashier as an extra.
	 */
	private static final String VERSION                  = "2.2.0";
	private static final String TAG                      = QFSDK.class.getSimpleName();
	private static String       sAppId                   = null;
	private static String       sAppKey                  = null;
	/**
	 * Sent in account-info requests; stays "-1" until the launch intent or the hall service
	 * supplies a value.
	 */
	private static String       sAvatarNo                = "-1";
	/**
	 * Host activity from init, used for toasts, loading dialogs, assets, service binding and
	 * starting QFCashier; dispose sets it back to null.
	 */
	private static Activity     sContext                 = null;
	private static String       sHallVersion             = null;
	private static boolean      sInitialized             = false;
	/**
	 * Replaced by the "userChannelId" extra when present; 20000 is also the getInt fallback in
	 * init.
	 */
	private static int          sUserChannelId           = 20000;
	/**
	 * pay sets a fresh random UUID here, sent to the cashier as "tradeid", so sResultReceiver can
	 * match only the broadcast for the current payment.
	 */
	private static String       sRunningTradeId          = null;
	/**
	 * The credentials come from the launch intent, the hall service or the get_userid lookup;
	 * exchange and pay treat a null token or a user id of "0" as logged out.
	 */
	private static String       sToken                   = null;
	private static String       sUserid                  = null;
	private static String       sUsername                = null;
	private static boolean      sIsPortrait              = false;
	/**
	 * Null until onServiceConnected; disconnect, a failed connection and dispose clear it, which
	 * lets bindChessHallService bind again.
	 */
	private static IChessHallService sService            = null;                               //【连接大厅服务】

	/**
	 * @MethodName: onExchange
	 * @Description:【向服务端发送兑换请求】
	 */
	private static synchronized void onExchange() {
		// The cast relies on callers: exchange and onServiceConnected only reach here with a
		// QFExchange running.
		QFExchange req = (QFExchange)sRunningReq;

		// An empty product id or zero coins fails with -306 before any network work.
		if (req.productId.isEmpty() || req.requiredCoins == 0) {
			failTransaction(-306);
			return;
		}

		final int productId;
		final int requiredCoins;
		final String gameorder;
		// parseInt is the step that can throw: "12" becomes 12, while "12a" lands in the catch and
		// fails with -306.
		try {
			productId    = Integer.parseInt(req.productId);
			requiredCoins= req.requiredCoins;
			gameorder    = req.gameOrder;
		} catch (Exception e) {
			dumpErrorMessage(e, "当执行兑换时，传入了无效参数！"); //exception 说明productId不能成功转换
			failTransaction(-306);
			return;
		}
		// A JSONException from put is swallowed, so the request still goes out with the fields
		// added before it.
		JSONObject object = new JSONObject();
		try {
			final String gameversion = AppUtils.getVersionName(sContext);
			final String imei        = AppUtils.getIMEI(sContext);
			final String imsi        = AppUtils.getIMSI(sContext);
			object.put("appId", sAppId);
			object.put("appKey", sAppKey);
			object.put("userId", sUserid);
			object.put("userName", sUsername);
			object.put("token", sToken);
			object.put("product" , productId);
			object.put("coins" , requiredCoins);
			object.put("userChannelId" , sUserChannelId);
			object.put("paySdkVersion" , VERSION);
			object.put("gameVersion"   , gameversion);
			object.put("hallVersion", sHallVersion);
			object.put("imei",imei);
			object.put("imsi",imsi);
			object.put("gameOrder", gameorder);
		} catch (JSONException e) {
		}
		// 显示加载等待标志
		showLoadingView();
		// Asynchronous: the transaction stays running until onSuccess or onError ends it through
		// finishTransaction or failTransaction.
		QFNetwork.getInstance().performRequestAsync("http://pay.gamehall.example:30002/spend", object.toString(), new QFNetwork.Callback() {

			@Override
			public void onSuccess(JSONObject response) {
				dismissLoadingView(); // 去除加载等待标志

				int    result    = 0;
				String orderId  = null;
				int    productId= 0;
				int    costCoins= 0;
				int    remainCoins= 0;
				String gameorder  = null;

				// The first missing field throws, and the fields after it keep their defaults. If
				// "result" is absent, result stays 0 and the default branch reports -300. If only
				// "gameorder" is absent, a success is still built with a null game order.
				try {
					result    = response.getInt("result");
					orderId   = response.getString("order");
					productId = response.getInt("product");
					costCoins = response.getInt("coins");
					remainCoins = response.getInt("finalCoins");
					gameorder   = response.getString("gameorder");
				} catch (JSONException e) {
				}
				// Server result 1 builds a success from the response; 2 maps to -202, 4 to -301, 5
				// to -302, and any other value, including 0 and 3, maps to -300 with a network
				// toast.
				switch (result) {
					case 1:
						QFExchangeResult qfexresult = new QFExchangeResult();
						qfexresult.userId     = sUserid;
						// If "order" was missing, orderId is null and String.valueOf yields the
						// text "null".
						qfexresult.orderId    = String.valueOf(orderId);
						qfexresult.productId  = String.valueOf(productId);
						qfexresult.costCoins  = costCoins;
						qfexresult.remainCoins= remainCoins;
						// Status 0 marks success here, as it does in the channel listener's
						// onSuccess.
						qfexresult.statusCode = 0;
						qfexresult.gameOrder = gameorder;
						finishTransaction(qfexresult);
						break;
					case 2:
						failTransaction(-202);
						break;
					case 4:
						failTransaction(-301);
						break;
					case 5:
						failTransaction(-302);
						break;
					default:
						failTransaction(-300);
						Toast.makeText(sContext, "无法连接网络或者服务器发生错误，请检查网络！",
								Toast.LENGTH_LONG).show();
						break;
				}
			}
			@Override
			public void onError() {
				dismissLoadingView(); // 去除加载等待标志
				failTransaction(-300);
				Toast.makeText(sContext, "无法连接网络或者服务器发生错误，请检查网络！", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * @MethodName: onGetUserInfo
	 * @Description:【根据imei向服务端查询用户】
	 */
	private static synchronized void onGetUserInfo() {
		// The get_userid lookup sends only the device IMEI.
		JSONObject object = new JSONObject();
		try {
			object.put("imei", AppUtils.getIMEI(sContext));
		} catch (JSONException e) {
		}
		showLoadingView();
		// No transaction is registered for this lookup, yet onError still calls
		// failTransaction(-300), which reaches whichever transaction is running at that moment.
		QFNetwork.getInstance().performRequestAsync("http://user.gamehall.example:30002/get_userid", object.toString(), new QFNetwork.Callback() {
			@Override
			public void onSuccess(JSONObject response) {
				dismissLoadingView();
				int    result = 0;
				int    userId = 0;
				String username = null;
				String token = null;

				try {
					result = response.getInt("result");
					userId = response.getInt("userId");
					username= response.getString("userName");
					token   = response.getString("token");
					Logger.d("收到服务器获消息result=" + result);
				} catch (JSONException e) {
				}
				// Only result 1 overwrites the user id, name and token; other codes are only
				// logged.
				switch (result) {
					case 1:
						sUserid  = String.valueOf(userId);
						sUsername= username;
						sToken   = token;
						break;
					default:
						Logger.e("根据imei获取用户ID失败！ code=" + result);
						break;
				}
			}

			@Override
			public void onError() {
				dismissLoadingView();
				failTransaction(-300);
			}
		});
	}

	/**
	 * @MethodName: showLoadingView
	 * @Description:【显示加载等待标志】
	 */
	private static synchronized void showLoadingView() {
		// The loading dialog is a fragment shown through the activity's FragmentManager; every
		// network callback here dismisses it before doing anything else.
		if (sContext != null && sContext instanceof Activity) {
			FragmentManager fm = sContext.getFragmentManager();
			LoadingView.make(sContext, fm).show(fm);
		}
	}

	/**
	 * @MethodName: dismissLoadingView
	 * @Description:【去除加载等待标志】
	 */
	private static synchronized void dismissLoadingView() {
		if (sContext != null && sContext instanceof Activity) {
			FragmentManager fm = sContext.getFragmentManager();
			LoadingView.dismiss(fm);
		}
	}

	/**
	 * One shared connection instance, because unbindService in dispose must receive the same
	 * object that bindService was given.
	 */
	private final static ServiceConnection sConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			sService = null;
			// With no positive user id after the hall goes away, fall back to the IMEI lookup; for
			// example, a user id of "0" parses to 0 and triggers it.
			if (sUserid == null || Integer.parseInt(sUserid) <= 0) {
				//在没有用户ID时请求获取userid
				getUserInfo();
			}
			Log.i(TAG,"大厅服务解除绑定！");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The credentials are read before the pending request resumes, so the resumed call
			// sends the hall's values.
			try {
				sService = IChessHallService.Stub.asInterface(service);
				sUserid  = sService.getUserId();
				sToken   = sService.getAccessToken();
				sUsername= sService.getUserName();
				sAvatarNo= sService.getAvaterNo();
				// Resumes a request that checkUserState left running while the bind was in
				// progress, dispatching on the request type.
				if (sRunningReq != null) {
					if (sRunningReq instanceof QFPay) {
						onPay();
					} else if (sRunningReq instanceof QFExchange) {
						onExchange();
					} else if (sRunningReq instanceof QFGetAccountInfoRequest) {
						onGetAccountInfo();
					}
				}
				Log.i(TAG,"大厅绑定服务成功！");
			} catch(Exception e) {
				Logger.e("大厅服务绑定失败！");
				sService = null;
				if (sUserid == null || sToken == null) {
					failTransaction(-304);
				}
			}
		}
	};
	private final static BroadcastReceiver sResultReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Acts only while a QFPay request with a QFPayCallback is running, so a stray
			// broadcast cannot finish an exchange or an account query.
			if (ACTION_CASHIER_RESULT.equals(intent.getAction())                     &&
					sRunningReq != null && sRunningCallback != null && sRunningReq instanceof QFPay && sRunningCallback instanceof QFPayCallback) { //检测running状态
				Bundle bundle = intent.getExtras();
				// The tradeid must equal the current sRunningTradeId, so results from earlier
				// trades are ignored; the "result" extra is JSON decoded into a QFPayResult.
				if (bundle.containsKey("result") &&
						bundle.containsKey("tradeid") &&
						bundle.getString("tradeid").equals(sRunningTradeId)) {  //sRunningTradeId贯穿QFSDK以及QFCashier
					finishTransaction(JsonUtils.fromJson(bundle.getString("result"), QFPayResult.class));
				}
			}
		}
	};

	/**
	 * Set by each pay(QFPaymentOrder) call from the order's channel id.
	 */
	private static QFPaymentChannel mPayChannel;

	public synchronized final static Activity getContext() {
		return sContext;
	}


	/**
	 * 初始化易迅SDK
	 */
	private static void initPaySDK() {
		// Sets the merchant fields and fee type, then initializes PaySDK with the host activity;
		// any init result other than "0000" shows an error toast.
		PaySDK.setMerID("YOUR_MER_ID");
		PaySDK.setOpenAppID("YOUR_OPEN_APP_ID");
		PaySDK.setFeetype("0");
		Toast.makeText(sContext, "易迅sdk初始化开始",Toast.LENGTH_SHORT);
		Logger.e("易迅sdk初始化开始");
		PaySDK.init(sContext, new OnInitListener() {

			@Override
			public void onInitResult(String s) {
				if(!s.equals("0000")){
					Toast.makeText(sContext, Html.fromHtml("传入数据错误，<font color=red>PaySDK初始化失败！</font> code = "+ s),Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	/**
	 * Must run before exchange, pay or getAccountInfo, which fail with -303 until sInitialized is
	 * set on the last line. The intent overrides user fields only for keys that are present, so a
	 * missing "token" keeps the earlier value.
	 */
	public synchronized final static void init(Activity context, Intent intent, String appId, String appKey, boolean isPortrait) {
		if (context == null) {
			dumpErrorMessage("初始化QFSDK，context不能为null！");
			return ;
		}
		sContext = context;
		sAppId   = appId;
		sAppKey  = appKey;
		sIsPortrait = isPortrait;
		// Recreated on every init before parseConfigFile fills it, so entries from an earlier init
		// are dropped.
		sConfigs    = new HashMap<String, String>();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("userid")) {
					sUserid  = bundle.getString("userid");
				}
				if (bundle.containsKey("userName")) {
					sUsername= bundle.getString("userName");
				}
				if (bundle.containsKey("token")) {
					sToken = bundle.getString("token");
				}
				if (bundle.containsKey("avaterNo")) {
					sAvatarNo = bundle.getString("avaterNo");
				}
				if (bundle.containsKey("userChannelId")) {
					// The 20000 fallback applies when the key exists but its value is not an int.
					sUserChannelId = bundle.getInt("userChannelId", 20000);
				}
				if (bundle.containsKey("hallVersion")) {
					sHallVersion = bundle.getString("hallVersion");
				}
				if (bundle.containsKey("payAbility")) {
					String payAbility = bundle.getString("payAbility");
					// The payAbility string is merged into the payment-way manager singleton,
					// which handles its format.
					QFPaymentWayManager.getInstance(sContext).mergePayAbility(payAbility);
				}
			}
		}
		// Binding is asynchronous; the service's credentials arrive later in onServiceConnected.
		bindChessHallService();//连接大厅服务
		parseConfigFile();
		// The receiver stays registered on this activity until dispose unregisters it.
		context.registerReceiver(sResultReceiver, new IntentFilter(ACTION_CASHIER_RESULT));
		sInitialized = true;
	}

	/**
	 * @MethodName: parseConfigFile
	 * @Description: 【解析配置文件】
	 */
	private static synchronized void parseConfigFile() {
		if (sContext == null) {
			Log.e(TAG, "解析配置文件，context不能为null！");
			return ;
		}
		InputStream in = null;
		try {
			in = sContext.getAssets().open("qf_cashier_config.xml");
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(in, "utf-8");
			// Only START_TAG events named "config" are kept, as name-to-value pairs; <config
			// name="a" value="1"/> stores "a"→"1", and a repeated name overwrites the earlier
			// value.
			for (int tag = parser.nextTag(); XmlPullParser.END_DOCUMENT  != tag; tag = parser.next()) {
				String name = parser.getName();
				switch (tag) {
					case XmlPullParser.START_TAG:
						if ("config".equals(name)) {
							sConfigs.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
						}
						break;
				}
			}
			// The stream is also closed in finally; that second close has its own catch.
			in.close();
		} catch (FileNotFoundException e) {
			Log.i(TAG, "没有配置qf_cashier_config.xml");
		} catch (Exception e) {
			Log.e(TAG, "解析配置文件qf_cashier_config出现错误！", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * @MethodName: bindChessHallService
	 * @Description:【绑定大厅服务】
	 * @throws SecurityException if IPC permission not declared
	 */
	private static synchronized void bindChessHallService() {
		// Binds only when no service is held.
		if (sService == null) {
			Intent intent = new Intent(ACTION_CHESSHALL_SERVICE);
			// Android 5+ binds only explicit service intents: name the hall's package.
			intent.setPackage("com.selmetix.chesshall");
			// bindService may throw SecurityException, which checkUserState catches and turns into
			// -304.
			sContext.bindService(intent, sConnection, Context.BIND_AUTO_CREATE);
		} else {
			Log.w(TAG, "大厅服务已经绑定！");
		}
	}

	/**
	 * @MethodName: dispose
	 * @Description:【对QFSDK进行一些释放工作】
	 */
	public synchronized final static void dispose() {
		// Each teardown step has its own catch, so a failed unregister does not prevent the
		// unbind.
		if (sContext != null) {
			try {
				sContext.unregisterReceiver(sResultReceiver);
			} catch (Exception e) {
			}
			try {
				sContext.unbindService(sConnection);
			} catch (Exception e){
			}
			sContext = null;
		}
		// Clearing the running state drops any pending callback without calling it.
		sRunningReq = null;
		sRunningCallback = null;
		sRunningTradeId = null;
		sService = null;
		sInitialized = false;
	}

	/**
	 * Returns true whenever appid is non-null; appkey is not checked.
	 */
	public static boolean setAppID_Key(String appid, String appkey){
		sAppId = appid;
		sAppKey = appkey;
		if (sAppId != null) {
			return true;
		}
		return  false;
	}

	/**
	 * sConfigs is handed to the cashier as the "config" extra.
	 */
	private static HashMap<String, String> sConfigs         = null;
	/**
	 * A non-null request or callback marks a transaction in progress; finishTransaction,
	 * failTransaction, ClearCashier and dispose clear the pair together.
	 */
	private static QFTransactionRequest    sRunningReq      = null;
	private static QFTransactionCallback<?,?> sRunningCallback = null;

	public static synchronized void exchange(QFExchange request, QFExchangeCallback callback) {
		// ClearCashier empties the running state before the busy check, so an earlier transaction
		// is discarded without its callback, and the busy branch below cannot match.
		ClearCashier();
		if (sContext == null) {
			dumpErrorMessage("执行兑换，context不能为null！");
			return ;
		} else if (request == null || callback == null) {
			dumpErrorMessage("执行兑换，request和callback不能为null！");
			return ;
		} else if (sRunningReq != null || sRunningCallback != null) {
			dumpErrorMessage("有交易正在执行！");
			return ;
		}
		sRunningReq = request;
		sRunningCallback = callback;
		Logger.e("userId=" + sUserid);
		Logger.e("accessToken=" + (sToken == null ? "null" : "***"));
		// Logged-in test: the user id is not "0" and a token exists. A null user id passes here
		// and is handled by checkUserState. A user id of "0" returns -307 at once, with the
		// product id and game order.
		if (!"0".equals(sUserid) && sToken != null) {
			// When checkUserState starts a bind and returns false, the request stays running and
			// onServiceConnected calls onExchange later.
			if (checkSDKInitState() && checkUserState()) {
				onExchange();
			}
		} else {
			QFExchangeResult result = new QFExchangeResult();
			result.userId = sUserid;
			result.orderId = null;
			result.productId = ((QFExchange) sRunningReq).productId;
			result.gameOrder = ((QFExchange) sRunningReq).gameOrder;
			result.statusCode = -307;
			finishTransaction(result);
			return;
		}
	}


	/**
	 * This method does not clear the running state first, so it refuses to start while another
	 * transaction is pending.
	 */
	public static synchronized void getAccountInfo(QFGetAccountInfoCallback callback) {
		if (sRunningReq != null || sRunningCallback != null) {
			dumpErrorMessage("有交易正在执行！");
			return ;
		}
		sRunningCallback = callback;
		sRunningReq = new QFGetAccountInfoRequest();
		if (checkSDKInitState() && checkUserState()) {
			onGetAccountInfo();
		}
	}

	/**
	 * @MethodName: onGetAccountInfo
	 * @Description:【向服务端请求用户账户信息】
	 */
	private static synchronized void onGetAccountInfo() {
		JSONObject object = new JSONObject();
		// Refreshes the avatar number from the hall when bound; a RemoteException keeps the
		// previous value.
		if (sService != null) {//已经绑定大厅
			try {
				sAvatarNo = sService.getAvaterNo();
			} catch (RemoteException e) {
			}
		}
		try {
			object.put("userId", sUserid);
			object.put("userName", sUsername);
			object.put("token", sToken);
			object.put("sdkversion", VERSION);
			object.put("avatarNo", sAvatarNo);
			object.put("imei",AppUtils.getIMEI(sContext));
			object.put("imsi",AppUtils.getIMSI(sContext));
		} catch (JSONException e) {
		}
		showLoadingView();
		QFNetwork.getInstance().performRequestAsync("http://user.gamehall.example:30002/get_userinfo", object.toString(), new QFNetwork.Callback() {

			@Override
			public void onSuccess(JSONObject response) {
				// optInt logs 0 when "result" is missing.
				Logger.d("#收到服务器获消息result=" + response.optInt("result"));
				dismissLoadingView();
				int    result = 0;
				int    userId = 0;
				int    qfCoinCount = 0;
				String token = null;
				String avatar = null;
				String nickname = null;

				// The first missing field stops parsing. For example, result 1 without "avatar"
				// still reports success, with the avatar and nickname null and the coin count 0.
				try {
					result = response.getInt("result");
					userId = response.getInt("userId");
					token = response.getString("token");
					avatar = response.getString("avatar");
					nickname = response.getString("nickName");
					qfCoinCount = response.getInt("coins");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 1 builds the account result, 2 maps to -307, and any other code maps to -300;
				// the failing branches also toast a message.
				switch (result) {
					case 1:
						QFGetAccountInfoResult accountinfo = new QFGetAccountInfoResult();
						accountinfo.userId = String.valueOf(userId);
						accountinfo.nickname = nickname;
						accountinfo.token = token;
						accountinfo.avatarUrl = avatar;
						accountinfo.qfCoinCount = qfCoinCount;
						accountinfo.statusCode = 0;
						finishTransaction(accountinfo);
						break;
					case 2:
						dumpErrorMessage("用户未登录！ code=" + result);
						failTransaction(-307);
						break;
					default:
						dumpErrorMessage("获取用户信息失败！ code=" + result);
						failTransaction(-300);
						break;
				}
			}
			@Override
			public void onError() {
				dismissLoadingView();
				failTransaction(-300);
			}
		});
	}

	private static synchronized void getUserInfo() {
		onGetUserInfo();
	}

	/**
	 * @MethodName: onPay
	 * @Description:【启动SDK中的收银台QFCashier】
	 */
	private static synchronized void onPay() {
		// Hands the whole payment to QFCashier; the outcome returns as a broadcast carrying the
		// same tradeid, which sResultReceiver consumes.
		Intent intent = new Intent(sContext, QFCashier.class);
		//注意：tradeid用于标记当前交易id
		intent.putExtra("tradeid", sRunningTradeId);
		// The request travels as JSON, so the cashier sees the state of fields such as isQuickPay
		// at this moment; sConfigs travels as a serializable HashMap.
		intent.putExtra("request", JsonUtils.toJson(sRunningReq));
		intent.putExtra("sdkversion", VERSION);
		intent.putExtra("hallversion", sHallVersion);
		intent.putExtra("userchannelid", sUserChannelId);
		intent.putExtra("appid", sAppId);
		intent.putExtra("appkey", sAppKey);
		intent.putExtra("userId", sUserid);
		intent.putExtra("userName", sUsername);
		intent.putExtra("token", sToken);
		intent.putExtra("isportrait", sIsPortrait);
		intent.putExtra("config", sConfigs);
		sContext.startActivity(intent);
	}

	private static QFPaymentOrder mPayingOrder;

	public static synchronized void pay(QFPay request, QFPayCallback callback) {
		ClearCashier();
		if (sContext == null) {
			dumpErrorMessage("执行支付，context不能为null！");
			return ;
		} else if (request == null || callback == null) {
			dumpErrorMessage("执行支付，request和callback不能为null！");
			return ;
		} else if (sRunningReq != null || sRunningCallback != null) {
			dumpErrorMessage("有交易正在执行！");
			return ;
		}
		sRunningReq = request;
		sRunningCallback = callback;
		// Each payment gets its own trade id, so a late broadcast from an earlier cashier session
		// does not match.
		sRunningTradeId = UUID.randomUUID().toString();
		Logger.e("userId=" + sUserid);
		Logger.e("accessToken=" + (sToken == null ? "null" : "***"));
		// Same logged-in test as exchange; the -307 result also carries the price.
		if (!"0".equals(sUserid) && sToken != null) {
			if (checkSDKInitState() && checkUserState()) {
				// Quick pay goes straight to a channel only when AppUtils reports the SIM ready;
				// otherwise it finishes with -213, copying product, price and game order from the
				// request.
				if(((QFPay) sRunningReq).isQuickPay){//快捷支付
					if(AppUtils.getIsSIMReady(sContext)){
						payByQSMS();//快捷支付

					}else{
						Toast.makeText(sContext, "无法识别SIM卡", Toast.LENGTH_SHORT).show();
						QFPayResult result = new QFPayResult();
						result.userId = sUserid;
						result.orderId = null;
						result.productId = ((QFPay) sRunningReq).productId;
						result.price = ((QFPay) sRunningReq).price;
						result.gameOrder = ((QFPay) sRunningReq).gameOrder;
						result.statusCode = -213;
						finishTransaction(result);
						return;
					}
				}else {//弹出支付界面
					onPay();
				}
			}
		} else {
			QFPayResult result = new QFPayResult();
			result.userId = sUserid;
			result.orderId = null;
			result.productId = ((QFPay) sRunningReq).productId;
			result.price = ((QFPay) sRunningReq).price;
			result.gameOrder = ((QFPay) sRunningReq).gameOrder;
			result.statusCode = -307;
			finishTransaction(result);
			return;
		}

	}

	/**
	 * Builds an order from the session fields and the running QFPay request, picks a channel from
	 * the operator type and starts pay(QFPaymentOrder).
	 */
	private static void payByQSMS() {
		int paymentChannelId = 0;
		String imei = "";
		String imei2 = "";
		ArrayList<String> imeis = AppUtils.getIMEIs(sContext);
		// Two device ids fill imei and imei2; one fills only imei, leaving imei2 ""; none falls
		// back to getIMEI.
		if (imeis.size() == 2) {
			imei = imeis.get(0);
			imei2 = imeis.get(1);
		} else if (imeis.size() == 1) {
			imei = imeis.get(0);
		} else {
			imei = AppUtils.getIMEI(sContext);
		}

		mPayingOrder = new QFPaymentOrder();
		mPayingOrder.userId = sUserid;
		mPayingOrder.accessToken = sToken;
		mPayingOrder.userName = sUsername;
		mPayingOrder.appId = sAppId;
		mPayingOrder.appKey = sAppKey;
		mPayingOrder.hallVersion = sHallVersion;
		mPayingOrder.sdkVersion = VERSION;
		mPayingOrder.gameVersion = AppUtils.getVersionName(sContext);
		mPayingOrder.imei = imei;
		mPayingOrder.imei2 = imei2;
		mPayingOrder.imsi = AppUtils.getIMSI(sContext);
		mPayingOrder.needValidate = ((QFPay) sRunningReq).needValidateOrder;
		mPayingOrder.price = ((QFPay) sRunningReq).price;
		mPayingOrder.productId = ((QFPay) sRunningReq).productId;
		mPayingOrder.productName = ((QFPay) sRunningReq).productName;
		mPayingOrder.transactionExtra = ((QFPay) sRunningReq).gameOrder;
		mPayingOrder.userChannelId = sUserChannelId;
		mPayingOrder.device = AppUtils.getDevice(sContext);
		mPayingOrder.osVersion = AppUtils.getOsVersion(sContext);
		int operatorType = AppUtils.getOperatorType(sContext);
		// 按运营商类型选择支付渠道
		switch (operatorType) {
			case 0:
				paymentChannelId = 1;
				break;
			case 1:
				paymentChannelId = 2;
				break;
			case 2:
				paymentChannelId = 3;
				break;
			default:
				break;
		}

		// Channel 0 shows the qf_msg_invalid_sim string and fails with -213.
		if (paymentChannelId == 0) {
			Toast.makeText(sContext, getResId("string", "qf_msg_invalid_sim"), Toast.LENGTH_SHORT).show();
			failTransaction(-213);
		} else {
			mPayingOrder.payChannelId = paymentChannelId;
			pay(mPayingOrder);
		}
	}


	/**
	 * Looks up the channel from mPayingOrder.payChannelId rather than from the argument; both
	 * callers pass mPayingOrder, so the two agree. Each listener branch turns the order into a
	 * QFPayResult and finishes the transaction.
	 */
	static void pay(QFPaymentOrder payingOrder){
		if(payingOrder != null){
			mPayChannel = QFPaymentChannelFactory.getPaymentChannelById(mPayingOrder.payChannelId);
			mPayChannel.pay(sContext, payingOrder, new QFPaymentListener() {
				@Override
				public void onSuccess(QFPaymentOrder order) {
					QFPayResult result = new QFPayResult();
					result.userId = order.userId;
					result.orderId = order.id;
					result.productId = order.productId;
					result.price = order.price;
					// The game order is copied only when non-null; otherwise the result keeps its
					// default.
					if (mPayingOrder.transactionExtra!=null){
						result.gameOrder = mPayingOrder.transactionExtra;
					}
					result.statusCode = 0;
					finishTransaction(result);
				}

				@Override
				public void onFailed(int errorCode, QFPaymentOrder order) {
					QFPayResult result = new QFPayResult();
					result.userId = order.userId;
					result.orderId = order.id;
					result.productId = order.productId;
					result.price = order.price;
					if (mPayingOrder.transactionExtra!=null){
						result.gameOrder = mPayingOrder.transactionExtra;
					}
					result.statusCode = errorCode;
					Log.e(TAG, "errorCode=" + errorCode);
					// Only -300, -203 and -201 show a toast; other codes finish without one.
					if (result.statusCode == -300) {
						Toast.makeText(sContext, "无法连接网络或者服务器发生错误，请检查网络！",
								Toast.LENGTH_LONG).show();
					} else if (result.statusCode   == -203) {
						Toast.makeText(sContext,"生成订单失败！",
								Toast.LENGTH_LONG).show();
					} else if(result.statusCode == -201) {
						Toast.makeText(sContext,"对单超时,交易未确认！",
								Toast.LENGTH_LONG).show();
					}
					finishTransaction(result);
				}

				@Override
				public void onCancel(QFPaymentOrder order) {
					QFPayResult result = new QFPayResult();
					result.userId = order.userId;
					result.orderId = order.id;
					result.productId = order.productId;
					result.price = order.price;
					if (mPayingOrder.transactionExtra!=null){
						result.gameOrder = mPayingOrder.transactionExtra;
					}
					// A cancel reports -2, the same code SetRemotePayResult treats as cancel.
					result.statusCode = -2;
					finishTransaction(result);
				}

				@Override
				public void onCancel() {
					// The no-argument cancel reuses the current mPayingOrder to build the result.
					onCancel(mPayingOrder);
				}
			}, payingOrder.needValidate, ((QFPay) sRunningReq).isQuickPay);
		}
	}

	/**
	 * Resolves a resource id by name at runtime; getIdentifier returns 0 when no such resource
	 * exists.
	 */
	private static int getResId(String type, String name) {
		return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
	}

	//使用支付宝渠道支付
	public static void payByAlipay(){
		// Builds the order like payByQSMS, but with a single IMEI and channel id 7; the casts
		// require a QFPay request to be running.
		mPayingOrder = new QFPaymentOrder();
		mPayingOrder.userId = sUserid;
		mPayingOrder.accessToken = sToken;
		mPayingOrder.userName = sUsername;
		mPayingOrder.appId = sAppId;
		mPayingOrder.appKey = sAppKey;
		mPayingOrder.hallVersion = sHallVersion;
		mPayingOrder.sdkVersion = VERSION;
		mPayingOrder.gameVersion = AppUtils.getVersionName(sContext);
		mPayingOrder.imei = AppUtils.getIMEI(sContext);
		mPayingOrder.imsi = AppUtils.getIMSI(sContext);
		mPayingOrder.needValidate = ((QFPay) sRunningReq).needValidateOrder;
		mPayingOrder.price = ((QFPay) sRunningReq).price;
		mPayingOrder.productId = ((QFPay) sRunningReq).productId;
		mPayingOrder.productName = ((QFPay) sRunningReq).productName;
		mPayingOrder.transactionExtra = ((QFPay) sRunningReq).gameOrder;
		mPayingOrder.userChannelId = sUserChannelId;
		mPayingOrder.device = AppUtils.getDevice(sContext);
		mPayingOrder.osVersion = AppUtils.getOsVersion(sContext);
		// This id is what pay(QFPaymentOrder) reads to choose the channel.
		mPayingOrder.payChannelId = 7;

		pay(mPayingOrder);
	}

	/**
	 * Drops the running request, callback and trade id without invoking the callback.
	 */
	private static void ClearCashier(){
			sRunningReq = null;
			sRunningCallback = null;
			sRunningTradeId = null;
	}

	public static void payByCashier(){
		// Switches a running request to the cashier: isQuickPay is cleared before onPay serializes
		// the request, and the existing trade id is reused.
		if (sRunningReq != null) {
			((QFPay) sRunningReq).isQuickPay = false;
			onPay();
		}
	}

	/**
	 * Result 0 calls onSuccess, -2 calls onCancel(), and any other code calls onFailed with that
	 * code. A null listener only gets the log line.
	 */
	public static synchronized void SetRemotePayResult(QFPaymentOrder order, QFPaymentListener listener, int result, String tip) {
		if (result == 0) {
			Log.e(TAG, "远程支付成功！payChannelId=" + order.payChannelId);
			if (listener != null) {
				listener.onSuccess(order);
			}
		} else if(-2 == result) {
			Log.e(TAG, "远程支付取消！payChannelId=" + order.payChannelId);
			if (listener != null) {
				listener.onCancel();
			}
		} else {
			Log.e(TAG, "远程支付失败！payChannelId=" + order.payChannelId + ", result="
					+ result+"reason="+tip);
			if (listener != null) {
				listener.onFailed(result, order);
			}
		}
	}

	/**
	 * @MethodName: dumpErrorMessage
	 * @Description:【输出错误信息】
	 * @param message
	 */
	private static void dumpErrorMessage(String message) {
		// Logs the message and shows it as a toast on sContext.
		Log.e(TAG, message);
		Toast.makeText(sContext, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @MethodName: dumpErrorMessage
	 * @Description:【输出异常信息】
	 * @param e
	 * @param message
	 */
	private static void dumpErrorMessage(Exception e, String message) {
		Log.e(TAG, message, e);
		Toast.makeText(sContext, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @MethodName: failTransaction
	 * @Description: 【事务失败】
	 * @param statusCode
	 */
	private static synchronized void failTransaction(int statusCode) {

		// Builds a result that holds only the status code and sends it to the callback whose type
		// matches. With no callback set, it only clears the state.
		if (sRunningCallback instanceof QFPayCallback) {
			((QFPayCallback) sRunningCallback).onCallback(new QFPayResult(statusCode),
					(QFPay) sRunningReq);
		} else if (sRunningCallback instanceof QFExchangeCallback) {
			((QFExchangeCallback) sRunningCallback).onCallback(new QFExchangeResult(statusCode),
					(QFExchange) sRunningReq);
		} else if (sRunningCallback instanceof QFGetAccountInfoCallback) {
			((QFGetAccountInfoCallback) sRunningCallback).onCallback(new QFGetAccountInfoResult(statusCode),
					(QFGetAccountInfoRequest) sRunningReq);
		}
		// Cleared after the callback, so a callback that starts a new transaction sees the old one
		// as still running.
		sRunningReq = null;
		sRunningCallback = null;
		sRunningTradeId = null;
	}

	/**
	 * @MethodName: finishTransaction
	 * @Description:【完成事务】
	 * @param reuslt
	 */
	private static synchronized void finishTransaction(QFTransactionResult reuslt) {
		// The result is cast to the subtype for the callback; a caller passing another subtype
		// gets a ClassCastException.
		if (sRunningCallback instanceof QFPayCallback) {
			((QFPayCallback) sRunningCallback).onCallback((QFPayResult) reuslt,
					(QFPay) sRunningReq);
		} else if (sRunningCallback instanceof QFExchangeCallback) {
			((QFExchangeCallback) sRunningCallback).onCallback((QFExchangeResult) reuslt,
					(QFExchange) sRunningReq);
		} else if (sRunningCallback instanceof QFGetAccountInfoCallback) {
			((QFGetAccountInfoCallback) sRunningCallback).onCallback((QFGetAccountInfoResult) reuslt,
					(QFGetAccountInfoRequest) sRunningReq);
		}
		sRunningReq = null;
		sRunningCallback = null;
		sRunningTradeId = null;
	}

	//支付过程中 检测用户状态
	private static synchronized boolean checkUserState() {
		// Tries the bound hall first, then starts a new bind. Returns false while credentials are
		// missing, leaving the transaction running for onServiceConnected, unless binding threw,
		// in which case it fails with -304.
		if (sUserid == null || sToken == null) {
			//若无userid和token则尝试从大厅获取
			if (sService != null) {
				try {
					sUserid = sService.getUserId();
					sToken  = sService.getAccessToken();
					sUsername = sService.getUserName();
				} catch (RemoteException e) {
				}
			}
			if (sUserid == null || sToken == null) {//从大厅获取不到时重新绑定大厅服务
				try {
					bindChessHallService();
				} catch (SecurityException e) {
					dumpErrorMessage(e, "无法绑定大厅服务，没有声明IPC权限。");
					failTransaction(-304);
				} catch (Exception e){
					dumpErrorMessage(e, "绑定大厅服务失败！");
					failTransaction(-304);
				}
				return false;
			}
		}
		return true;
	}
	//支付过程中 检测SDK是否初始化
	private static synchronized boolean checkSDKInitState() {
		// The -303 failure also clears the request and callback that the caller stored just
		// before.
		if (!sInitialized) {
			dumpErrorMessage("QFSDK尚未初始化！");
			failTransaction(-303);
			return false;
		}
		return true;
	}
}
