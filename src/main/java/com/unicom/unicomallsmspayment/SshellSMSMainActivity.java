/*
 * Drives a phone-bill payment screen. onCreate maps the SIM operator to SIMType, builds the layout
 * in code and reads the order from intent extras. Unless sdk_available_flag is set, it also checks
 * the monthly spending cap and loads SMS parameters through PurSecurityIF. sendSMS sends a billing
 * SMS and arms a 20 s timeout for Unicom and Telecom SIMs, or passes the order to YPPurchase for
 * China Mobile SIMs. The SMSReceiver, the timeout tasks and onActivityResult share smsSent,
 * resultHandled, paySuccess and the timer fields, and outcomes reach the caller through the static
 * listener, which must be set before a result is reported.
 */
package com.unicom.unicomallsmspayment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.unicom.smspurchase.PurSecurityIF;
import com.unicom.unicomallsmspayment.utiltools.DensityUtil;
import com.unicom.unicomallsmspayment.utiltools.Ids;
import com.unicom.unicomallsmspayment.utiltools.ResourceTool;
import com.unicom.unicomallsmspayment.utiltools.UiFunctions;

import java.io.File;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import mm.yp.purchasesdk.YPPurchase;

public class SshellSMSMainActivity extends Activity {
	protected static final String CHINAUNICONSTR = "unicom";
	protected static final String CHINAMOBILESTR = "chinamobile";
	protected static final String CHINATELESTR = "telecom";
	protected static final int CHINAUNICON = 0;
	protected static final int CHINAMOBILE = 1;
	protected static final int CHINATELE = 2;
	/**
	 * These are shared-data keys. PAY_MONEY holds this month's running total in the units of
	 * moneyAmount, and PAY_MONTH holds the year-and-month string that total belongs to. PAYLIMIT
	 * holds the cap, which is written as 300 on first run. PAY_TIME_LONG holds the time in
	 * milliseconds of the last successful send, which drives the 10 s lockout in onCreate.
	 */
	protected static final String PAY_MONEY = "sshellpay_money";
	protected static final String PAY_MONTH = "pay_month";
	protected static final String PAY_LIST = "pay_list";
	protected static final String PAYLIMIT = "pay_limit";
	protected static final String PAY_TIME_LONG = "pau_time_long";

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FALSE = 1;
	public static final int EXIT = 2;
	public static final int PAY_AGAIN = 1;

	public static String SCREEN_SHOT_PATH = "/storage/sdcard0/ScreenShot/";
	public static final String SDKVer = "31";
	protected static String appName;
	protected static String appId;
	/**
	 * SIMType is static, so it keeps its value between launches. onCreate overwrites it only when
	 * it recognises the operator; an unrecognised operator returns before this field is set.
	 */
	protected static int SIMType = -1;

	protected static String orderno;
	protected static String goodname; // 商品名称
	protected static final String PAY_TWICON = "twiCon";
	protected static final String PURAYTH_DESC = "purAuthDesc";

	public static final String SMS_NUM = "10655560"; // 支付短信断啊
	protected static String mCostMoney = "";// 话费支付商品价格
	
	public static final String S_CONTEXT = "DC";
	public static final String ACTION_SMS_SEND = "lab.sodino.sms.send"; // 短信发送广播接受器
	public static final String ACTION_SMS_DELIVERY = "lab.sodino.sms.delivery"; // 短信到达广播接受器
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Extra key for the random per-send token that SMSReceiver matches against sendToken, so that
	 * broadcasts from other sends are ignored.
	 */
	static final String EXTRA_SEND_TOKEN = "sendToken";

	public static String ERROR_STR = "";
	public static final int MAX_MONEY = 300;
	public static PaymentListener listener;
	public static Handler listenerHandler = new ListenerHandler();
	private TextView backButton;
	private TextView appNameView;
	private TextView providerView;
	private TextView goodsNameView;
	private TextView moneyView;
	private TextView serviceTelView;
	private EditText verifyCodeInput;
	private TextView promptView;
	private String verifyCode;

	Button payButton;
	/**
	 * Price parsed from the "money" extra; for example, "6" gives 6. onCreate uses it for the
	 * monthly-cap check, and the receiver adds it to PAY_MONEY on success.
	 */
	int moneyAmount;
	Timer countdownTimer;
	TimerTask countdownTask;
	/**
	 * Seconds remaining in the post-payment lockout shown on the pay button; set in onCreate and
	 * handed over to CountdownTask.
	 */
	int countdownSeconds = 0;

	private String productId;
	private String serviceTel;
	private String channelId;

	/**
	 * Reads the INPUT_CHANNEL_ID string from the manifest meta-data and removes every "U", so
	 * "U001" becomes "001". It returns an empty string when the entry is absent or reading it
	 * throws, so callers must cope with an empty channel id. sendSMS appends this value to the SMS
	 * text and slices its last three characters.
	 */
	private String getInputChannelId() {
		String inputChannelId = "";
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data. The resulting exception is
			// caught, and the empty default is returned.
			Object object = info.metaData.getString("INPUT_CHANNEL_ID");
			if (object != null) {
				inputChannelId = object.toString();
				inputChannelId = inputChannelId.replace("U", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputChannelId;
	}

	/**
	 * Returns the class name of the top activity in the most recent running task. "activity" is
	 * the ACTIVITY_SERVICE name, and get(0) assumes at least one task comes back.
	 */
	protected static String getActivity(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService("activity");
		return activityManager
				.getRunningTasks(1).get(0).topActivity.getClassName();
	}

	/**
	 * Picks a writable root: first the external storage directory, then the first writable of
	 * /sdcard0, /sdcard1 and /sdcard2, and finally the app's /data/data/<package> directory. For
	 * example, if external storage and /sdcard0 are read-only but /sdcard1 is writable, the result
	 * is "/sdcard1".
	 */
	public static String getStoragePath(Context context) {
		String pathStr = Environment.getExternalStorageDirectory().getPath();
		if (!new File(pathStr).canWrite()) {
			if (new File("/sdcard0").canWrite()) {
				pathStr = "/sdcard0";
			} else if (new File("/sdcard1").canWrite()) {
				pathStr = "/sdcard1";
			} else if (new File("/sdcard2").canWrite()) {
				pathStr = "/sdcard2";
			} else {
				pathStr = "";
			}
		}
		if (TextUtils.isEmpty(pathStr)) {
			pathStr = "/data/data/" + context.getPackageName();
		}
		return pathStr;
	}

	private RelativeLayout rootLayout;

	/**
	 * Operator-specific SMS settings that PurSecurityIF loads for the current price. sendSMS reads
	 * the number and message prefix by key: "unicom_smsnum" and "unicom_smsmsg", or "tele_smsnum"
	 * and "tele_smsmsg". The field stays null for China Mobile and when sdk_available_flag is
	 * non-zero.
	 */
	Map smsParams;

	/**
	 * Clears the input box, generates a fresh four-digit code and shows it in promptView.
	 * nextInt(9) yields 0 to 8, so the digit 9 never appears. Concatenation keeps leading zeros;
	 * for example, draws 0, 3, 8, 1 give "0381".
	 */
	public void getVerificationCode() {
		verifyCodeInput.setText("");
		verifyCode = "";

		Random rand = new Random();
		for (int i = 0; i < 4; i++) {
			verifyCode = verifyCode + rand.nextInt(9);
		}

		String text = "验证码：" + verifyCode;
		SpannableString str;
		str = new SpannableString(text);

		// The label "验证码：" is four characters long, so the span from index 4 to the end colours
		// only the code.
		str.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6600")), 4,
				text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		promptView.setText(str);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2000) {
			SshellSMSMainActivity.listener.paymentResult(RESULT_SUCCESS, "");
			finish();
		} else if (requestCode == 3000) {
			int payPram = data.getIntExtra("result", 2);
			if (EXIT == payPram) {
				SshellSMSMainActivity.listener.paymentResult(RESULT_FALSE,
						"支付失败");
				this.finish();
			} else {
				// Unregistering here lets the next sendSMS register a new receiver. The catch
				// covers a receiver that is not registered, and onDestroy repeats the same guarded
				// call.
				if (smsReceiver != null) {
					try {
						unregisterReceiver(smsReceiver);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				canPay = true;
			}
		} else if (requestCode == 4000) {
			progressDialog.dismiss();
			// A false smsSent means no outcome was recorded for the send, so the attempt is
			// reported as failed without showing either result screen.
			if (smsSent) {
				if (paySuccess) {
					Intent successi = new Intent(this,
							SshellSMSSuccessActivity.class);
					successi.putExtra("costMoney", mCostMoney);
					startActivityForResult(successi, 2000);
				} else {
					Intent faildi = new Intent(this,
							SshellSMSFaildActivity.class);
					faildi.putExtras(extras);
					startActivityForResult(faildi, 3000);
				}
			} else {
				SshellSMSMainActivity.listener.paymentResult(RESULT_FALSE,
						"支付失败");
				this.finish();
			}
		}
	}

	/**
	 * Receives numeric messages. onCreate and sendSMS post 3 when the operator is unsupported, and
	 * onCreate posts 1 when sdk_available_flag is non-zero. The China Mobile IAPListener is also
	 * given this handler.
	 */
	Handler handler = new MainActivityHandler(this);
	ProgressDialog progressDialog;
	/**
	 * The launching intent's extras, kept whole so they can be forwarded unchanged to the failure
	 * screen.
	 */
	Bundle extras;
	private YPPurchase purchase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String simOperator = tm.getSimOperator();
		if (simOperator != null) {
			// Operator codes 46001 and 46006 select Unicom; 46000, 46002, 46007 and 46020 select
			// China Mobile; 46003 and 46005 select Telecom. Any other code, or a null operator,
			// posts message 3 and returns without building a layout or calling setContentView.
			if ((!"46001".equals(simOperator)) && (!"46006".equals(simOperator))) {
				if (("46000".equals(simOperator))
						|| ("46002".equals(simOperator))
						|| ("46007".equals(simOperator))
						|| ("46020".equals(simOperator))) {
					SIMType = CHINAMOBILE;
				} else if ((("46003".equals(simOperator)))
						|| ("46005".equals(simOperator))) {
					SIMType = CHINATELE;
				} else {
					handler.sendEmptyMessage(3);
					return;
				}
			} else {
				SIMType = CHINAUNICON;
			}

		} else {
			handler.sendEmptyMessage(3);
			return;
		}

		// Build Layout
		rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		rootLayout.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_background_xml", "drawable"));

		TextView copyright = new TextView(this);
		RelativeLayout.LayoutParams tvparams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tvparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tvparams.setMargins(0, 10, 0, 5);
		copyright.setLayoutParams(tvparams);
		// The header background, logo size, pay-button background and tip text all follow SIMType.
		// No other value reaches this point, because an unrecognised operator returns before the
		// layout is built.
		if (SIMType == CHINAUNICON) {
			copyright.setText("版权所有  中国联通");

		} else if (SIMType == CHINAMOBILE) {
			copyright.setText("版权所有  中国移动");
		} else if (SIMType == CHINATELE) {
			copyright.setText("版权所有  中国电信");

		}

		copyright.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		copyright.setTextColor(Color.parseColor("#666666"));
		copyright.setGravity(Gravity.CENTER);
		copyright.setId(Ids.SHELLPAY_MAIN_ACTIVITY_COPYRIGHT_TEXTVIEW_ID);
		rootLayout.addView(copyright);

		LinearLayout header = new LinearLayout(this);
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, DensityUtil.dipToPx(this, 55));
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		header.setLayoutParams(headerParams);
		if (SIMType == CHINAUNICON) {
			header.setBackgroundResource(ResourceTool.GetResourceId(this,
					"sshellpay_header", "drawable"));
		} else if (SIMType == CHINAMOBILE) {
			header.setBackgroundResource(ResourceTool.GetResourceId(this,
					"sshellpay_chinamobile_title_bg", "drawable"));
		} else if (SIMType == CHINATELE) {
			header.setBackgroundResource(ResourceTool.GetResourceId(this,
					"sshellpay_egame_titlebar_bg", "drawable"));
		}

		header.setGravity(Gravity.CENTER);
		header.setId(Ids.SHELLPAY_MAIN_ACTIVITY_HEADER_LINEAR_ID);

		ImageView logo = new ImageView(this);
		if (SIMType == CHINAUNICON) {
			logo.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil
					.dipToPx(this, 200), DensityUtil.dipToPx(this, 40)));
			logo.setBackgroundResource(ResourceTool.GetResourceId(this,
					"sshellpay_chinaunicom_logo", "drawable"));
		} else if (SIMType == CHINAMOBILE) {
			logo.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil
					.dipToPx(this, 119), DensityUtil.dipToPx(this, 40)));
			logo.setBackgroundResource(ResourceTool.GetResourceId(this,
					"sshellpay_chinamobile_logo", "drawable"));
		} else if (SIMType == CHINATELE) {
			logo.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil
					.dipToPx(this, 93), DensityUtil.dipToPx(this, 40)));
			logo.setBackgroundResource(ResourceTool.GetResourceId(this,
					"sshellpay_egame_ct_logo", "drawable"));
		}
		header.addView(logo);
		rootLayout.addView(header);

		RelativeLayout titleBar = new RelativeLayout(this);
		RelativeLayout.LayoutParams titleBarParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, DensityUtil.dipToPx(this, 40));
		titleBarParams.addRule(RelativeLayout.BELOW, Ids.SHELLPAY_MAIN_ACTIVITY_HEADER_LINEAR_ID);
		titleBar.setLayoutParams(titleBarParams);
		titleBar.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_title", "drawable"));
		titleBar.setId(Ids.SHELLPAY_MAIN_ACTIVITY_TITLE_REALTIVE_ID);

		backButton = new TextView(this);
		RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
				DensityUtil.dipToPx(this, 55), DensityUtil.dipToPx(this, 30));
		backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		backButtonParams.setMargins(DensityUtil.dipToPx(this, 10), 0, 0, 0);
		backButton.setLayoutParams(backButtonParams);
		backButton.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_backbutton_selector", "drawable"));
		backButton.setPadding(DensityUtil.dipToPx(this, 5), 0, 0, 0);
		backButton.setGravity(Gravity.CENTER);
		backButton.setText("退出");
		backButton.setTextColor(Color.WHITE);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

		titleBar.addView(backButton);

		LinearLayout titleContent = new LinearLayout(this);
		titleContent.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		titleContent.setGravity(Gravity.CENTER);

		ImageView titleIcon = new ImageView(this);
		titleIcon.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil
				.dipToPx(this, 30), DensityUtil.dipToPx(this, 30)));
		titleIcon.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_icon", "drawable"));

		titleContent.addView(titleIcon);

		TextView titleText = new TextView(this);
		LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textparams.setMargins(DensityUtil.dipToPx(this, 5), 0, 0, 0);
		titleText.setLayoutParams(textparams);
		titleText.setText("手机话费支付");
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		titleText.setTextColor(Color.parseColor("#666666"));
		titleContent.addView(titleText);

		titleBar.addView(titleContent);

		rootLayout.addView(titleBar);

		ImageView shadow = new ImageView(this);
		RelativeLayout.LayoutParams sparams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, DensityUtil.dipToPx(this, 6));
		sparams.addRule(RelativeLayout.BELOW, Ids.SHELLPAY_MAIN_ACTIVITY_TITLE_REALTIVE_ID);
		shadow.setLayoutParams(sparams);
		shadow.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_shadow", "drawable"));
		shadow.setId(Ids.SHELLPAY_MAIN_ACTIVITY_SHADOW_IMAGEVIEW_ID);
		rootLayout.addView(shadow);

		ScrollView scrollView = new ScrollView(this);
		RelativeLayout.LayoutParams svparams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		svparams.addRule(RelativeLayout.ABOVE, Ids.SHELLPAY_MAIN_ACTIVITY_COPYRIGHT_TEXTVIEW_ID);
		svparams.addRule(RelativeLayout.BELOW, Ids.SHELLPAY_MAIN_ACTIVITY_SHADOW_IMAGEVIEW_ID);
		scrollView.setLayoutParams(svparams);

		LinearLayout content = new LinearLayout(this);
		content.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		content.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(DensityUtil.dipToPx(this, 10),
				DensityUtil.dipToPx(this, 10), DensityUtil.dipToPx(this, 10),
				DensityUtil.dipToPx(this, 5));

		LinearLayout appNameLayout = new LinearLayout(this);
		appNameLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		appNameLayout.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_shape_top", "drawable"));

		TextView tvAppName = new TextView(this);
		tvAppName.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tvAppName.setText("应用名称：");
		tvAppName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tvAppName.setTextColor(Color.parseColor("#666666"));
		appNameLayout.addView(tvAppName);

		appNameView = new TextView(this);
		appNameView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		appNameView.setTextColor(Color.BLACK);
		appNameLayout.addView(appNameView);

		content.addView(appNameLayout);

		LinearLayout providerLayout = new LinearLayout(this);
		LinearLayout.LayoutParams plParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The -2 top margin is in raw pixels, not converted with DensityUtil, and pulls this row
		// up so it overlaps the row above.
		plParams.setMargins(0, -2, 0, 0);
		providerLayout.setLayoutParams(plParams);
		providerLayout.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_shape_center", "drawable"));

		TextView tvProvider = new TextView(this);
		tvProvider.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tvProvider.setText("提供商：");
		tvProvider.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tvProvider.setTextColor(Color.parseColor("#666666"));
		providerLayout.addView(tvProvider);

		providerView = new TextView(this);
		providerView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		providerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		providerView.setTextColor(Color.BLACK);
		providerLayout.addView(providerView);

		content.addView(providerLayout);

		LinearLayout goodsNameLayout = new LinearLayout(this);
		LinearLayout.LayoutParams gnParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		gnParams.setMargins(0, -2, 0, 0);
		goodsNameLayout.setLayoutParams(gnParams);
		goodsNameLayout.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_shape_center", "drawable"));
		TextView tvGoodsName = new TextView(this);
		tvGoodsName.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tvGoodsName.setText("商品：");
		tvGoodsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tvGoodsName.setTextColor(Color.parseColor("#666666"));
		goodsNameLayout.addView(tvGoodsName);
		goodsNameView = new TextView(this);
		goodsNameView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		goodsNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		goodsNameView.setTextColor(Color.BLACK);
		goodsNameLayout.addView(goodsNameView);

		content.addView(goodsNameLayout);

		LinearLayout moneyLayout = new LinearLayout(this);
		LinearLayout.LayoutParams mlParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mlParams.setMargins(0, -2, 0, 0);
		moneyLayout.setLayoutParams(mlParams);
		moneyLayout.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_shape_bottom", "drawable"));

		TextView tvMoney = new TextView(this);
		tvMoney.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tvMoney.setText("支付金额：");
		tvMoney.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tvMoney.setTextColor(Color.parseColor("#666666"));
		moneyLayout.addView(tvMoney);

		moneyView = new TextView(this);
		moneyView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		moneyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		moneyView.setTextColor(Color.parseColor("#ff6600"));

		moneyLayout.addView(moneyView);

		content.addView(moneyLayout);

		LinearLayout serviceTelLayout = new LinearLayout(this);
		LinearLayout.LayoutParams stlParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		stlParams.setMargins(0, DensityUtil.dipToPx(this, 10), 0, 0);
		serviceTelLayout.setLayoutParams(stlParams);
		serviceTelLayout.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_shape", "drawable"));

		TextView tvServiceTel = new TextView(this);
		tvServiceTel.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tvServiceTel.setText("客服电话：");
		tvServiceTel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tvServiceTel.setTextColor(Color.parseColor("#666666"));
		serviceTelLayout.addView(tvServiceTel);

		serviceTelView = new TextView(this);
		serviceTelView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		serviceTelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		serviceTelView.setTextColor(Color.BLACK);
		serviceTelLayout.addView(serviceTelView);

		content.addView(serviceTelLayout);

		LinearLayout codeLayout = new LinearLayout(this);
		LinearLayout.LayoutParams clParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		clParams.setMargins(0, DensityUtil.dipToPx(this, 10), 0, 0);
		codeLayout.setLayoutParams(clParams);
		codeLayout.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_shape", "drawable"));
		codeLayout.setOrientation(LinearLayout.VERTICAL);
		// The verification-code block and its input are built GONE. getVerificationCode writes
		// into promptView and verifyCodeInput inside this block.
		codeLayout.setVisibility(View.GONE);

		promptView = new TextView(this);
		promptView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		promptView.setTextColor(Color.parseColor("#666666"));
		promptView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		codeLayout.addView(promptView);

		LinearLayout inputLayout = new LinearLayout(this);
		inputLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		inputLayout.setVisibility(View.GONE);

		TextView tvInputPrompt = new TextView(this);
		tvInputPrompt.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tvInputPrompt.setText("请输入验证码：");
		tvInputPrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tvInputPrompt.setTextColor(Color.parseColor("#666666"));
		tvInputPrompt.setVisibility(View.GONE);
		inputLayout.addView(tvInputPrompt);

		verifyCodeInput = new EditText(this);
		verifyCodeInput.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil
				.dipToPx(this, 100), LayoutParams.WRAP_CONTENT));
		verifyCodeInput.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_shape", "drawable"));
		verifyCodeInput.setVisibility(View.GONE);

		inputLayout.addView(verifyCodeInput);

		codeLayout.addView(inputLayout);
		content.addView(codeLayout);

		payButton = new Button(this);
		LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, DensityUtil.dipToPx(this, 60));
		pbParams.setMargins(0, DensityUtil.dipToPx(this, 10), 0, 0);
		payButton.setLayoutParams(pbParams);

		if (SIMType == CHINAUNICON) {
			payButton.setBackgroundResource(ResourceTool.GetResourceId(this,
					"sshellpay_chinaunicom_paymentbutton_selector", "drawable"));
		} else if (SIMType == CHINAMOBILE) {
			payButton.setBackgroundResource(ResourceTool.GetResourceId(this,
					"sshellpay_chinamobile_paymentbutton_selector", "drawable"));
		} else if (SIMType == CHINATELE) {
			payButton.setBackgroundResource(ResourceTool.GetResourceId(this,
					"sshellpay_chinatele_paymentbutton_selector", "drawable"));
		}
		payButton.setText("确认支付");
		payButton.setTextColor(Color.WHITE);
		payButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		content.addView(payButton);

		TextView tvTipContent = new TextView(this);
		LinearLayout.LayoutParams tvparams1 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tvparams1.setMargins(0, DensityUtil.dipToPx(this, 10), 0, 0);
		tvTipContent.setLayoutParams(tvparams1);
		tvTipContent.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_shape", "drawable"));
		if (SIMType == CHINAUNICON) {
			tvTipContent.setText("欢迎使用中国联通手机话费支付功能，支付成功后系统会向您发送提示短信。");
		} else if (SIMType == CHINAMOBILE) {
			tvTipContent.setText("欢迎使用中国移动手机话费支付功能，支付成功后系统会向您发送提示短信。");
		} else if (SIMType == CHINATELE) {
			tvTipContent.setText("欢迎使用中国电信手机话费支付功能，支付成功后系统会向您发送提示短信。");
		}

		tvTipContent.setTextColor(Color.parseColor("#666666"));
		tvTipContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		content.addView(tvTipContent);

		scrollView.addView(content);
		rootLayout.addView(scrollView);

		// SetContentView
		setContentView(rootLayout);

		// Order data arrives as string extras. appId, goodname, mCostMoney, appName and orderno
		// are static, so they persist between launches until the next onCreate replaces them.
		extras = getIntent().getExtras();
		appId = extras.getString("appKey");
		productId = extras.getString("productId");
		goodname = extras.getString("productName");
		mCostMoney = extras.getString("money");
		serviceTel = extras.getString("serviceTel");

		appName = extras.getString("gameName");
		String providerName = extras.getString("cpName");
		orderno = extras.getString("cpDefine");
		channelId = getInputChannelId();
		// A stored limit of 0 is treated as unset, so the first run writes 300 as the monthly cap.
		if (ResourceTool.getIntShareData(this, "pay_limit") == 0) {
			ResourceTool.setIntShareData(this, "pay_limit", 300);
		}

		goodsNameView.setText(goodname);
		appNameView.setText(appName);
		providerView.setText(providerName);
		moneyView.setText(mCostMoney + "元");
		serviceTelView.setText(serviceTel);

		// A price that is not a whole number, such as "0.5", an empty string or null, shows an
		// exit dialog. The method then returns before the progress dialog and button listeners are
		// created.
		try {
			moneyAmount = Integer.parseInt(mCostMoney);
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
			UiFunctions.exitDialog(this, "支付金额错误", 1);
			return;
		}

		progressDialog = new ProgressDialog(this);
		payButton.setOnClickListener(new PayClickListener(this));

		backButton.setOnClickListener(new ExitClickListener(this));
		// A non-zero sdk_available_flag skips both the monthly cap and the PurSecurityIF load and
		// posts message 1, leaving smsParams null.
		int sdk_flag = ResourceTool.getIntShareData(this, "sdk_available_flag");
		if (sdk_flag != 0) {
			handler.sendEmptyMessage(1);
		} else {
			Calendar now = Calendar.getInstance();
			String currentMonth = "" + now.get(Calendar.YEAR) + now.get(Calendar.MONTH);
			// Within the same month, the cap is enforced against the running total. For example,
			// 295 already spent plus a price of 10 gives 305, which exceeds a limit of 300, so the
			// exit dialog shows; a total of exactly 300 is allowed. A different or missing stored
			// month resets the total to 0, but PAY_MONTH itself is rewritten only by the receiver
			// on success.
			if (currentMonth.equals(ResourceTool.getShareData(this, PAY_MONTH))) {
				int payMoney = ResourceTool.getIntShareData(this, PAY_MONEY);
				int maxMoney = ResourceTool.getIntShareData(this, PAYLIMIT);
				if (payMoney + moneyAmount > maxMoney) {
					UiFunctions.exitDialog(this, "对不起，已经超出月限额", 1);
					return;
				}
			} else {
				ResourceTool.setIntShareData(this, PAY_MONEY, 0);
			}

			String payCogfig = ResourceTool.getShareData(this, PAY_LIST);

			// Only Unicom and Telecom load SMS parameters, each with its own operator string, and
			// a null result ends in the exit dialog. China Mobile needs none, because sendSMS
			// passes its order to YPPurchase.
			if (SIMType == CHINAUNICON) {
				smsParams = PurSecurityIF.gettelecomXmlStringLoad(this,
						mCostMoney, payCogfig, CHINAUNICONSTR);

				if (smsParams == null) {
					UiFunctions.exitDialog(this, "获取支付信息错误", 1);
					return;
				}
			} else if (SIMType == CHINATELE) {
				smsParams = PurSecurityIF.gettelecomXmlStringLoad(this,
						mCostMoney, payCogfig, CHINATELESTR);

				if (smsParams == null) {
					UiFunctions.exitDialog(this, "获取支付信息错误", 1);
					return;
				}
			}
		}

		// Keep the pay button locked for the rest of the 10 s after the last payment
		long currentTime = System.currentTimeMillis();
		long lastTime = ResourceTool.getLongShareData(this, PAY_TIME_LONG);
		// The lockout applies only when the last payment was under 10 s ago and not in the future.
		// A stored 0 gives a huge difference and skips it. Example: a payment 3500 ms ago gives
		// 3500 / 1000 + 1 = 4, so 10 - 4 = 6 seconds are shown as "确认（6）".
		if (currentTime > lastTime && currentTime - lastTime < 10000) {
			countdownSeconds = (int) ((currentTime - lastTime) / 1000 + 1);
			countdownSeconds = 10 - countdownSeconds;

			payButton.setEnabled(false);
			payButton.setBackgroundResource(ResourceTool.GetResourceId(this,
					"sshellpay_cont_button", "drawable"));
			payButton.setText("确认（" + countdownSeconds + "）");

			countdownTimer = new Timer();
			countdownTask = new CountdownTask(this);

			// The first tick comes one second after scheduling and then once per second. Ticks run
			// on the Timer's own thread, not the UI thread.
			countdownTimer.schedule(countdownTask, 1000, 1000);
		}
	}

	/**
	 * Builds a two-button alert with an empty title and message that back and outside touches
	 * cannot dismiss. show is skipped while the activity is finishing.
	 */
	public void showPromptDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("");
		builder.setMessage("");

		builder.setPositiveButton("确定", new DialogDismissClickListener(this));
		builder.setNegativeButton("退出", new DialogExitClickListener(this));
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		if (!isFinishing()) {
			dialog.show();
		}

	}

	/**
	 * These fields are shared with SshellSMSMainActivity$SMSReceiver and the timeout tasks.
	 * smsSent records that a send reached an outcome, resultHandled that the outcome was claimed,
	 * and paySuccess whether it succeeded. onActivityResult reads smsSent and paySuccess for
	 * request 4000.
	 */
	SshellSMSMainActivity$SMSReceiver smsReceiver;
	boolean smsSent = false;
	boolean resultHandled = false;
	boolean paySuccess = false;
	/**
	 * Timeout for the current send; the receiver and onKeyDown cancel it and set both fields back
	 * to null.
	 */
	Timer sendTimeoutTimer;
	TimerTask sendTimeoutTask;
	boolean canPay = true;
	/**
	 * Token of the most recent send, replaced on each createSentIntent call. It is null until the
	 * first send, and until then the receiver ignores every broadcast.
	 */
	String sendToken;

	/**
	 * The send timeout marks the send as over; it also claims the result, so a late sent
	 * broadcast changes nothing.
	 */
	void setSMSSent(boolean sent) {
		smsSent = sent;
		resultHandled = sent;
	}

	/**
	 * False while a send is under way, so further pay clicks are ignored.
	 */
	void setCanPay(boolean canPay) {
		this.canPay = canPay;
	}

	/**
	 * Creates the sent-status PendingIntent for one SMS. The token joins two random longs in
	 * unpadded hex, so its length can vary. It is stored in sendToken before the intent is built,
	 * so the receiver can match it. setPackage limits delivery to this app, and
	 * FLAG_UPDATE_CURRENT makes the PendingIntent carry this call's token extra.
	 */
	private PendingIntent createSentIntent() {
		sendToken = Long.toHexString(new SecureRandom().nextLong())
				+ Long.toHexString(new SecureRandom().nextLong());
		Intent sent = new Intent(ACTION_SMS_SEND);
		sent.setPackage(getPackageName());
		sent.putExtra(EXTRA_SEND_TOKEN, sendToken);
		return PendingIntent.getBroadcast(this, 0, sent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
		if (smsReceiver != null) {
			try {
				unregisterReceiver(smsReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			if (sendTimeoutTimer != null) {
				sendTimeoutTimer.cancel();
				sendTimeoutTimer = null;
			}
			if (sendTimeoutTask != null) {
				sendTimeoutTask.cancel();
				sendTimeoutTask = null;
			}

			SshellSMSMainActivity.listener
					.paymentResult(SshellSMSMainActivity.RESULT_FALSE,
							"用户未支付退出");
			this.finish();
		} else {
			result = super.onKeyDown(keyCode, event);

		}
		return result;
	}

	/**
	 * Sends the payment for the current SIMType. For Unicom and Telecom, the receiver is
	 * registered before the SMS is sent, so it is already listening when the sent broadcast
	 * arrives; a 20 s timeout is then scheduled. China Mobile calls YPPurchase.order with an
	 * IAPListener bound to handler. Any other type posts message 3.
	 */
	public void sendSMS() {

		if (SIMType == CHINAUNICON) {
			smsReceiver = new SshellSMSMainActivity$SMSReceiver(this);
			IntentFilter filter = new IntentFilter(ACTION_SMS_SEND);
			filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			registerReceiver(smsReceiver, filter);

			SmsManager sms = SmsManager.getDefault();
			PendingIntent pi = createSentIntent();
			PendingIntent backi = PendingIntent.getBroadcast(this, 0,
					new Intent(ACTION_SMS_DELIVERY), 0);
			String imsi = ResourceTool.getSubscriberId(this);
			String imei = ResourceTool.getDeviceId(this);

			String smsNum = String.valueOf(smsParams.get("unicom_smsnum"));
			String sms_msg;
			// An empty orderno makes PurSecurityIF generate an order number from productId;
			// otherwise orderno is used. The text is the unicom_smsmsg prefix, productId, the
			// verification code and channelId, followed by the IMSI, IMEI and order number, each
			// preceded by '*'.
			if ("".equals(orderno)) {
				String cpDefine = PurSecurityIF.getCustomOrderNumber(this.productId);
				String verCode = PurSecurityIF.SmsVerCode(appId, smsNum,
						this.channelId, cpDefine, this.productId);
				// "".endsWith(x) is true only for an empty x. An empty generated order number
				// therefore shows the exit dialog and returns without sending or arming the
				// timeout, and the receiver stays registered.
				if ("".endsWith(cpDefine)) {
					UiFunctions.exitDialog(this, "获取加密信息错误", 1);
					return;
				}
				sms_msg = String.valueOf(smsParams.get("unicom_smsmsg"))
						+ this.productId +verCode +
						this.channelId + '*' + imsi + '*' + imei + '*'
						+ cpDefine;

				sms.sendTextMessage(smsNum, null, sms_msg, pi, backi);
			} else {
				String verCode = PurSecurityIF.SmsVerCode(appId, smsNum,
						this.channelId, orderno, this.productId);
				sms_msg = String.valueOf(smsParams.get("unicom_smsmsg"))
						+ this.productId +verCode +
						this.channelId + '*' + imsi + '*' + imei + '*'
						+ orderno;

				sms.sendTextMessage(smsNum, null, sms_msg, pi, backi);
			}

			// The receiver was registered without a handler, so it runs on the main thread. Its
			// onReceive therefore cannot run before this method returns, and it always sees
			// resultHandled already false.
			resultHandled = false;

			// After 20000 ms, PaymentTimeoutTask runs on the Timer's thread unless the receiver or
			// onKeyDown cancels it first.
			sendTimeoutTimer = new Timer();
			sendTimeoutTask = new PaymentTimeoutTask(this);
			sendTimeoutTimer.schedule(sendTimeoutTask, 20000);

		} else if (SIMType == CHINAMOBILE) {
			// For China Mobile, appversion is the last three characters of channelId when it is
			// longer than three, otherwise empty. orderno is passed only when it is exactly 16
			// characters long, otherwise null. The result comes back through IAPListener to
			// handler, not through SMSReceiver.
			final IAPListener mListener = new IAPListener(handler);
			purchase = YPPurchase.getInstance();
			// "001" has length 3, so appversion always stays empty in this branch.
			if ("001".equals(this.channelId)) {
				String appversion = "";
				if (this.channelId.length() > 3) {
					appversion = this.channelId
							.substring(this.channelId.length() - 3,
									this.channelId.length());
				}
				if (orderno != null && orderno.length() == 16) {
					purchase.order(this, productId, mListener, appversion,
							orderno);
				} else {
					purchase.order(this, productId, mListener, appversion, null);
				}
			} else {
				String appversion = "";
				if (channelId.length() > 3) {
					appversion = channelId.substring(channelId.length() - 3,
							channelId.length());
				}
				if (orderno != null && orderno.length() == 16) {
					purchase.order(this, productId, mListener, appversion,
							orderno);
				} else {
					purchase.order(this, productId, mListener, appversion, null);
				}
			}
		} else if (SIMType == CHINATELE) {
			// Telecom uses the same receiver, token and timeout pattern as Unicom. The body comes
			// from PurSecurityIF.getTelSmsContext, and the timeout is PaymentTimeoutCheckTask.
			smsReceiver = new SshellSMSMainActivity$SMSReceiver(this);
			IntentFilter filter = new IntentFilter(ACTION_SMS_SEND);
			filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			registerReceiver(smsReceiver, filter);

			PendingIntent pi = createSentIntent();
			PendingIntent backi = PendingIntent.getBroadcast(this, 0,
					new Intent(ACTION_SMS_DELIVERY), 0);

			SmsManager sms = SmsManager.getDefault();
			String msg = PurSecurityIF.getTelSmsContext(appId,
					this.productId, orderno);
			// An empty body shows the exit dialog without sending or scheduling a timeout, and the
			// receiver registered above stays registered.
			if ("".equals(msg)) {
				UiFunctions.exitDialog(this, "获取加密信息错误", 1);

			} else {

				// The text is the tele_smsmsg prefix, a literal "1", productId, channelId and the
				// body; it goes to the tele_smsnum number from smsParams.
				String sendmsg = String.valueOf(smsParams.get("tele_smsmsg"))
						+ "1" +this.productId
						+ this.channelId  + msg;
				sms.sendTextMessage(String.valueOf(smsParams.get("tele_smsnum")), null,
						sendmsg, pi, backi);
				resultHandled = false;

				sendTimeoutTimer = new Timer();
				sendTimeoutTask = new PaymentTimeoutCheckTask(this);
				sendTimeoutTimer.schedule(sendTimeoutTask, 20000);
			}
		}else {
			// The current SIMType has no SMS or purchase path, so this posts message 3, the same
			// signal onCreate posts for an unsupported operator.
			handler.sendEmptyMessage(3);
		}

	}

}
