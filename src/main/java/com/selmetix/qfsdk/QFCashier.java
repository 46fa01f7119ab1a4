/*
 * Takes a purchase request from intent extras (a JSON-encoded request, user, app and version
 * strings, and a config map), builds one QFPaymentOrder from them and the device's identifiers,
 * and draws a grid of payment ways. Tapping a way sets the order's payChannelId and hands the
 * order to a channel from QFPaymentChannelFactory, or first opens a prepaid-card screen whose
 * answer returns through onActivityResult. Success, failure, a missing SIM and back navigation are
 * each reported as a JSON result in a broadcast limited to this package and tagged with the local
 * trade id, which is then cleared. init must run before any pay path, because they all read and
 * mutate mPayingOrder.
 */
package com.selmetix.qfsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.selmetix.qfsdk.payment.channel.QFPaymentChannel;
import com.selmetix.qfsdk.payment.channel.QFPaymentChannelFactory;
import com.selmetix.qfsdk.payment.way.QFPaymentWayInfo;
import com.selmetix.qfsdk.payment.way.QFPaymentWayManager;
import com.selmetix.qfsdk.transaction.QFPay;
import com.selmetix.qfsdk.transaction.QFPayResult;
import com.selmetix.qfsdk.transaction.QFTransactionResult;
import com.selmetix.qfsdk.utils.AppUtils;
import com.selmetix.qfsdk.utils.JsonUtils;
import com.ehoo.app.OnInitListener;
import com.ehoo.app.PaySDK;

import java.util.ArrayList;
import java.util.HashMap;

public class QFCashier extends Activity {

	private static final String TAG = QFSDK.class.getSimpleName();

	/**
	 * Container that initPaymentTypes empties and refills with horizontal rows of payment-way
	 * buttons.
	 */
	private LinearLayout mPaymentTypeList;
	private TextView selType;
	/**
	 * Trade id from the launching intent, echoed in each result broadcast and matched against the
	 * prepaid-card screen's reply; it is set to null once a result is sent, so later replies and
	 * broadcasts from this instance see null until init runs again.
	 */
	private String mLocalTradeId;
	/**
	 * Extra settings from the "config" extra; only the "payment-ways" key is read, as a
	 * comma-separated list of way ids.
	 */
	private HashMap<String, String> mSDKConfigs;
	/**
	 * Channel picked by the latest pay call; the loading dialog's cancel listener calls cancel on
	 * whichever channel is stored here.
	 */
	private QFPaymentChannel mPayChannel;

	/**
	 * Action for result broadcasts; setPackage on each intent keeps delivery inside this app's
	 * package.
	 */
	private static final String ACTION_CASHIER_RESULT = "com.selmetix.cashier.CASHIER_RESULT";
	/**
	 * Order built by init and then mutated by each pay path (payChannelId, and for prepaid cards
	 * also price, cardCode and cardPwd) before being passed to a channel.
	 */
	private QFPaymentOrder mPayingOrder;
	/**
	 * Read from the "isportrait" extra, defaulting to true, and forwarded to the prepaid-card
	 * screen under the key "isPortrait".
	 */
	private boolean mIsPortrait;

	/* 请求码常量 */
	private static final int REQCODE_PREPAID_CARD = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title request below has to come before setContentView, because Android rejects
		// requestFeature once content has been added.
		super.onCreate(savedInstanceState);

		// 隐藏标题栏
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// 初始化屏幕方向
		mIsPortrait = getIntent().getBooleanExtra("isportrait", true);
		// The orientation chosen here also decides layout later: initPaymentTypes reads
		// getRequestedOrientation to put 6 ways per row in landscape and 3 otherwise.
		if (mIsPortrait)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// 设置视图层
		setContentView(getResId("layout", "qf_payment"));

		// 初始化数据
		init(getIntent());
	}

	private void showTANC() {
		Dialog TANCDialog;
		TANCDialog = new Dialog(this, getResId("style", "TANCStyle"));
		TANCDialog.setContentView(getResId("layout", "qf_quick"));
		TANCDialog.setTitle("111111");
		TANCDialog.setCancelable(true);

		WindowManager.LayoutParams lp = TANCDialog.getWindow()
				.getAttributes();
		lp.width = 100;
		lp.height = 100;
		lp.alpha = 0.f;

		TANCDialog.getWindow().setAttributes(lp);
		TANCDialog.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// When a running instance receives a new intent, init rebuilds the order, trade id and
		// list from it. getIntent() still returns the original intent, so only the passed intent
		// is used.
		super.onNewIntent(intent);

		// 重新初始化数据
		init(intent);
	}

	/**
	 * Reads every input into fields and mPayingOrder, fills the header views, then picks which
	 * payment ways to list. A null intent only logs, so fields keep their earlier values.
	 */
	private void init(Intent intent) {
		// 检测Intent是否为null
		if (intent == null) {
			Log.e(TAG, "初始化收银台失败，intent为null!");
			return;
		}

		// 获取经过json编码之后的参数
		String json = intent.getStringExtra("request");
		// The "request" extra is JSON for QFPay; its price, productId, productName, gameOrder and
		// needValidateOrder are copied into the order below.
		QFPay pay = JsonUtils.fromJson(json, QFPay.class);

		// 获取特殊参数
		mLocalTradeId = intent.getStringExtra("tradeid");

		// 设置AppInfo
		String sdkversion = intent.getStringExtra("sdkversion");
		String hallversion = intent.getStringExtra("hallversion");

		// 设置UserInfo
		String userid = intent.getStringExtra("userId");
		String username = intent.getStringExtra("userName");
		String token = intent.getStringExtra("token");

		// 获取DeviceInfo
		String gameversion = AppUtils.getVersionName(this); // 获取手机游戏版本
		// Falls back to 20000 when the launching intent has no "userchannelid".
		int userchannelid = intent.getIntExtra("userchannelid",20000); // 设置AppChannelId

		// imei2 stays an empty string unless exactly two IMEIs are found. A list of zero entries,
		// or of three or more, falls through to the single getIMEI lookup.
		String imei2 = "";
		String imei;
		ArrayList<String> imeis = AppUtils.getIMEIs(this);
		if (imeis.size() == 2) {
			// 设置双卡IMEI
			imei = imeis.get(0);
			imei2 = imeis.get(1);

		} else if (imeis.size() == 1) {
			// 设置单卡IMEI
			imei = imeis.get(0);
		} else {
			// 设置单卡IMEI
			imei = AppUtils.getIMEI(this);
		}
		String imsi = AppUtils.getIMSI(this); // 设置ISMI

		// 配置AppInfo
		String appId = intent.getStringExtra("appid");
		String appKey = intent.getStringExtra("appkey");

		// 获取传递过来的其它配置
		mSDKConfigs = (HashMap<String, String>) intent
				.getSerializableExtra("config");

		// 初始化完毕，记录环境信息
		Log.i(TAG, "##############################");
		Log.i(TAG, "# <收银台启动>");
		Log.i(TAG, "# 游戏版本为" + gameversion);
		Log.i(TAG, "# 大厅版本为" + hallversion);
		Log.i(TAG, "# SDK版本为" + sdkversion);
		Log.i(TAG, "##############################");

		// 创建PayingOrder
		mPayingOrder = new QFPaymentOrder();
		// The game's own order reference travels as transactionExtra and is copied back into each
		// result as gameOrder.
		mPayingOrder.userId = userid;
		mPayingOrder.accessToken = token;
		mPayingOrder.userName = username;
		mPayingOrder.appId = appId;
		mPayingOrder.appKey = appKey;
		mPayingOrder.hallVersion = hallversion;
		mPayingOrder.sdkVersion = sdkversion;
		mPayingOrder.gameVersion = gameversion;
		mPayingOrder.imei = imei;
		mPayingOrder.imei2 = imei2;
		mPayingOrder.imsi = imsi;
		mPayingOrder.needValidate = pay.needValidateOrder;
		mPayingOrder.price = pay.price;
		mPayingOrder.productId = pay.productId;
		mPayingOrder.productName = pay.productName;
		mPayingOrder.transactionExtra = pay.gameOrder;
		mPayingOrder.userChannelId = userchannelid;
		mPayingOrder.device = AppUtils.getDevice(this);
		mPayingOrder.osVersion = AppUtils.getOsVersion(this);

		// 获取控件并初始化
		TextView txtProductName = (TextView) findViewById(getResId("id",
				"qf_productName"));
		TextView txtPrice = (TextView) findViewById(getResId("id", "qf_price"));
		mPaymentTypeList = (LinearLayout) findViewById(getResId("id",
				"qf_payment_types"));
		selType = (TextView) findViewById(getResId("id", "qf_selType"));

		// 填充内容
		if (txtProductName != null) {
			txtProductName.setText(pay.productName);
		}

		// Price is a whole number shown with a fixed ".00" suffix, for example 6 shows as "6.00".
		// The same value is passed to the way manager to filter ways by price.
		int price = pay.price;

		if (txtPrice != null) {
			txtPrice.setText(price + ".00");
		}

		// 初始化支付方式管理器
		QFPaymentWayManager pwm = QFPaymentWayManager
				.getInstance(this);
		SparseArray<QFPaymentWayInfo> infos = null;

		// A "payment-ways" value such as "0,3,4" splits into ["0","3","4"] and limits the list to
		// those ids. Any exception while looking them up falls back to every way for the price.
		if (mSDKConfigs != null && mSDKConfigs.containsKey("payment-ways")) {
			try {
				String[] idStrings = mSDKConfigs.get("payment-ways").split(
						",");
				infos = pwm.getPaymentWayInfos(idStrings, price);
			} catch (Exception e) {
				// 当CFG中提供的ID配置不正确时，显示全量的支付类型
				infos = pwm.getPaymentWayInfos(price);
			}
		} else
			infos = pwm.getPaymentWayInfos(price);

		// 初始化支付方式列表
		initPaymentTypes(infos);
	}

	/**
	 * Lays ways out left to right, starting a new row every itemInRow items. For example, five
	 * ways in portrait give rows of 3 and 2. Each item has zero width and weight 1, so items in a
	 * row share its width equally.
	 */
	private void initPaymentTypes(SparseArray<QFPaymentWayInfo> infos) {
		int itemInRow;
		LinearLayout row = null;

		// 根据屏幕方向决定每行显示的数量
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			itemInRow = 6;
		else
			itemInRow = 3;

		LinearLayout list = this.mPaymentTypeList;
		// Clearing first keeps a second init from onNewIntent from adding a duplicate grid.
		list.removeAllViews();

		// 开始填充内容
		for (int i = 0; i < infos.size(); i++) {
			// 每行一个LinearLayout
			if (i % itemInRow == 0) {
				row = new LinearLayout(this);
				row.setGravity(Gravity.CENTER_VERTICAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				list.addView(row, params);
			}

			// 添加内容
			// 填充布局文件
			View v = getLayoutInflater().inflate(
					getResId("layout", "qf_payment_way"), null);
			LinearLayout.LayoutParams newparam = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			newparam.weight = 1f;
			v.setLayoutParams(newparam);

			// 获取控件并填充内容
			TextView name = (TextView) v.findViewById(getResId("id", "qf_name"));
			ImageView icon = (ImageView) v.findViewById(getResId("id",
					"qf_icon"));
			LinearLayout ll = (LinearLayout) v.findViewById(getResId("id",
					"qf_btn_payment_way"));

			// 添加至View
			row.addView(v);

			// 填充内容
			final QFPaymentWayInfo info = infos.valueAt(i);
			name.setText(info.getName());

			// Only enabled ways get a click listener. Disabled ones get their disabled colour,
			// background and icon and ignore taps. Color.parseColor throws on a malformed colour
			// string.
			if (info.isEnable()) {
				name.setTextColor(Color.parseColor(info.getColor()));
				icon.setImageBitmap(info.getIcon());
				ll.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						onPayChannelClicked(info);
					}
				});
			} else {
				name.setTextColor(Color.parseColor(info.getDisableColor()));
				ll.setBackgroundDrawable(new BitmapDrawable(getResources(),
						info.getDisableBackground()));
				icon.setBackgroundDrawable(new BitmapDrawable(getResources(),
						info.getDisableIcon()));
			}

			// The fourth to sixth items are hidden with INVISIBLE, which keeps the space they take
			// in the row but stops them from being seen or tapped.
			if (i == 3 || i == 4 || i == 5) {
				v.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The cancel broadcast goes out before the default back handling finishes the activity.
		cancelPaymentOrder();
		super.onBackPressed();
	}

	/**
	 * Public with a single View parameter, the form needed for an android:onClick handler in a
	 * layout. It sends the same cancel result as the back key, then finishes.
	 */
	public void onBackClicked(View v) {
		cancelPaymentOrder();
		finish();
	}

	private void initPaySDK() {
		PaySDK.setMerID("1267");
		PaySDK.setOpenAppID("0003");
		PaySDK.setFeetype("0");
		PaySDK.init(this, new OnInitListener() {
			@Override
			public void onInitResult(String result) {
				// Any init result other than "0000" shows a toast with the code in red HTML text.
				// A successful init shows nothing.
				if (!result.equals("0000")) {
					// 初始化支付，将初始化结果返回。0000为成功，其他为失败
					Toast.makeText(
							QFCashier.this,
							Html.fromHtml("传入数据错误，<font color=red>PaySDK初始化失败！</font> code = "
									+ result), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a prepaid-card reply with RESULT_OK is handled. Its tradeid must equal
		// mLocalTradeId, so a reply for another trade, or one arriving after a result was already
		// broadcast, is ignored.
		if (REQCODE_PREPAID_CARD == requestCode
				&& Activity.RESULT_OK == resultCode) {
			// A missing "ppc_type" defaults to -1, which matches no card type in payByPrepaidCard
			// and shows the invalid-operator toast.
			int ppcType = data.getIntExtra("ppc_type", -1);
			int ppcPrice = data.getIntExtra("ppc_price", 0);
			String ppcNo = data.getStringExtra("ppc_no");
			String ppcPwd = data.getStringExtra("ppc_pwd");
			String tradeid = data.getStringExtra("tradeid");

			if (tradeid != null && tradeid.equals(mLocalTradeId))
				payByPrepaidCard(ppcType, ppcPrice, ppcNo, ppcPwd);
		}
	}

	public void onPayChannelClicked(QFPaymentWayInfo info) {
		// Way id maps to channel: 0 to 7, 1 to 8, 3 to 12, and 4 to 1, 2 or 3 by operator. Way 2
		// goes through the prepaid-card screen first. Way 5 and unknown ids only log or do
		// nothing.
		switch (info.getId()) {
		case 0:
			Log.i(TAG, "# <选择支付宝支付>");
			payByAliPay();
			break;
		case 1:
			Log.i(TAG, "# <选择银行卡支付>");
			payByUnitPay();
			break;
		case 2:
			Log.i(TAG, "# <选择充值卡支付>");

			Intent intent = new Intent(this, QFPrepaidCardActivity.class);
			intent.putExtra("isPortrait", mIsPortrait);
			intent.putExtra("tradeid", this.mLocalTradeId);
			startActivityForResult(intent, REQCODE_PREPAID_CARD);

			break;
		case 3:
			Log.i(TAG, "# <选择微信支付>");
			payBySKWX();
			break;
		case 4:
			Log.i(TAG, "# <选择短信支付>");

			// With no usable SIM, no channel is contacted: a result with statusCode -213 and a
			// null orderId is broadcast and the cashier closes.
			boolean isSIMReady = AppUtils.getIsSIMReady(this);
			if (isSIMReady) {
				payBySMS();
			} else {
				Toast.makeText(this, "无法识别SIM卡", Toast.LENGTH_SHORT).show();
				QFPayResult result = new QFPayResult();
				result.userId = mPayingOrder.userId;
				result.orderId = null;
				result.productId = mPayingOrder.productId;
				result.price = mPayingOrder.price;
				if (mPayingOrder.transactionExtra != null)
					result.gameOrder = mPayingOrder.transactionExtra;

				result.statusCode = -213;
				finishPaymentOrder(result);
				finish();

				break;
			}
			break;
		case 5:
			Log.i(TAG, "# <选择打白条支付>");
			break;
		default:
			break;
		}
	}

	private void payBySMS() {
		// 获取合法的短信支付类型，并确保可用
		int paymentChannelId = 0;
		// Operator types 0, 1 and 2 map to channels 1, 2 and 3. Any other value leaves 0, so only
		// a toast is shown and the cashier stays open.
		int optype = AppUtils.getOperatorType(this);
		switch (optype) {
		case 0:
			paymentChannelId = 1;
			break;
		case 1:
			paymentChannelId = 2;
			break;
		case 2:
			paymentChannelId = 3;
			break;
		}

		if (paymentChannelId == 0) {
			Toast.makeText(getApplicationContext(),
					getResId("string", "qf_msg_invalid_sim"),
					Toast.LENGTH_SHORT).show();
		} else {
			mPayingOrder.payChannelId = paymentChannelId;
			pay(mPayingOrder);
		}
	}

	private void payByPrepaidCard(int ppcType, int ppcPrice, String ppcNo,
			String ppcPwd) {
		// The card's face value replaces the product price before the type is checked, so an
		// invalid type still leaves the order price changed. For example, type 1 with price 50
		// pays 50 on channel 5.
		mPayingOrder.price = ppcPrice;
		mPayingOrder.cardCode = ppcNo;
		mPayingOrder.cardPwd = ppcPwd;

		int paymentChannelId = 0;
		switch (ppcType) {
		case 0:
			paymentChannelId = 4;
			break;
		case 1:
			paymentChannelId = 5;
			break;
		case 2:
			paymentChannelId = 6;
			break;
		}

		if (paymentChannelId == 0) {
			Toast.makeText(getApplicationContext(),
					getResId("string", "qf_msg_invalid_operator"),
					Toast.LENGTH_SHORT).show();
		} else {
			mPayingOrder.payChannelId = paymentChannelId;
			pay(mPayingOrder);
		}
	}

	private void payByUnitPay() {
		mPayingOrder.payChannelId = 8;
		pay(mPayingOrder);
	}

	private void payByAliPay() {
		mPayingOrder.payChannelId = 7;
		pay(mPayingOrder);
	}

	private void payBySKWX() {
		mPayingOrder.payChannelId = 12;
		pay(mPayingOrder);
	}

	/**
	 * The channel is looked up from mPayingOrder.payChannelId rather than from the parameter.
	 * Every caller here passes mPayingOrder, so both name the same order. The loading dialog is
	 * shown before the channel starts.
	 */
	void pay(QFPaymentOrder payingOrder) {
		if (payingOrder != null) {
			mPayChannel = QFPaymentChannelFactory
					.getPaymentChannelById(mPayingOrder.payChannelId);
			final LoadingView dialog = LoadingView.make(this, getFragmentManager());
			dialog.setOnCancelListener(new LoadingView.OnCancelListener() {
				
				@Override
				public void onCancel() {
					mPayChannel.cancel();
				}
			});
			dialog.show(getFragmentManager());
			mPayChannel.pay(this, payingOrder, new QFPaymentListener() {
				// A success result carries status 0 and the order id the channel placed on the
				// order. It is broadcast and the cashier finishes.
				public void onSuccess(QFPaymentOrder payingOrder) {
					LoadingView.dismiss(getFragmentManager());
					QFPayResult result = new QFPayResult();
					result.userId = payingOrder.userId;
					result.orderId = payingOrder.id;
					result.productId = payingOrder.productId;
					result.price = payingOrder.price;
					if (mPayingOrder.transactionExtra != null)
						result.gameOrder = mPayingOrder.transactionExtra;

					result.statusCode = 0;
					finishPaymentOrder(result);
					QFCashier.this.finish();
				}

				// Failures report the channel's error code as the status. Codes -300, -203 and
				// -201 also show a specific toast, and other codes show none. Every failure
				// broadcasts and finishes.
				public void onFailed(int errorCode, QFPaymentOrder payingOrder) {
					LoadingView.dismiss(getFragmentManager());
					QFPayResult result = new QFPayResult();
					result.userId = payingOrder.userId;
					result.orderId = payingOrder.id;
					result.productId = payingOrder.productId;
					result.price = payingOrder.price;
					if (mPayingOrder.transactionExtra != null)
						result.gameOrder = mPayingOrder.transactionExtra;

					result.statusCode = errorCode;
					Log.e(TAG, "errorCode=" + errorCode);

					//接下来处理异常情况
					if(result.statusCode==-300)
					{
						Toast.makeText(QFCashier.this, "无法连接网络或者服务器发生错误，请检查网络！", Toast.LENGTH_LONG).show();
					}
					//下订单步骤出现异常
					else  if(result.statusCode==-203)
					{
						Toast.makeText(QFCashier.this, "生成订单失败！", Toast.LENGTH_LONG).show();
					}     
					//对单超时
					else  if(result.statusCode==-201)
					{
						Toast.makeText(QFCashier.this, "对单超时,交易未确认！", Toast.LENGTH_LONG).show();
					}     
					finishPaymentOrder(result);
					QFCashier.this.finish();
				}

				public void onCancel(QFPaymentOrder payingOrder) {
				}
				
				// Cancelling the channel's dialog only removes the loading view. Nothing is
				// broadcast and the cashier stays open so another way can be chosen.
				@Override
				public void onCancel() {
					// 支付对话框被取消
					LoadingView.dismiss(getFragmentManager());
				}
			}, payingOrder.needValidate, false);
		}
	}

	/**
	 * Sends status -2 with every other result field left at its default value. The broadcast shape
	 * is otherwise identical to finishPaymentOrder.
	 */
	void cancelPaymentOrder() {
		QFPayResult result = new QFPayResult();
		result.statusCode = -2;

		Intent intent = new Intent(ACTION_CASHIER_RESULT);
		intent.setPackage(getPackageName());
		intent.putExtra("result", JsonUtils.toJson(result));
		intent.putExtra("tradeid", this.mLocalTradeId);
		sendBroadcast(intent);
		this.mLocalTradeId = null;
	}

	/**
	 * Serialises the result to JSON under "result", adds the current trade id, and then clears it,
	 * so a second call sends a null "tradeid".
	 */
	void finishPaymentOrder(QFTransactionResult result) {
		Intent intent = new Intent(ACTION_CASHIER_RESULT);
		intent.setPackage(getPackageName());
		intent.putExtra("result", JsonUtils.toJson(result));
		intent.putExtra("tradeid", this.mLocalTradeId);
		sendBroadcast(intent);
		this.mLocalTradeId = null;
	}

	/**
	 * 获取资源文件ID
	 * 
	 * @param type
	 *            文件类别
	 * @param name
	 *            文件名称
	 * @return 资源ID
	 */
	public int getResId(String type, String name) {
		// Resolves a resource by type and name in this app's package at runtime. getIdentifier
		// returns 0 when no such resource exists.
		return getResources().getIdentifier(name, type, getPackageName());
	}
}
