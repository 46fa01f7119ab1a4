/*
 * Runs a payment request: pay stores the caller's activity, parameters and listener in static
 * fields, checks the parameters in a fixed order, reads the SIM operator to set SIMType, and then
 * either starts a background verification task or posts a result message to resultHandler. Every
 * early failure is posted as message 3 carrying a text reason and ends the call. initDialog builds
 * a confirmation dialog whose title, logo and button colour follow SIMType and whose size
 * conversions read the static activity, so pay has to run before it. All state is static, so each
 * pay call replaces what the previous one left.
 */
package com.unicom.unicomallsmspayment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unicom.unicomallsmspayment.utiltools.DensityUtil;
import com.unicom.unicomallsmspayment.utiltools.ResourceTool;
import com.unicom.unicomallsmspayment.utiltools.UiFunctions;

import java.util.Map;

/**
 * @text 支付模块类
 * 
 */
public class Payment {

	/**
	 * Created anew in each pay call before validation, and passed to the wait dialog helper only
	 * on the online paths.
	 */
	static ProgressDialog progressDialog;

	/**
	 * Set by pay; read by getChannelId and pay, and by the dp conversions in initDialog.
	 */
	static Activity activity;

	/**
	 * Holds the same map reference the caller passed, not a copy.
	 */
	static Map payParams;

	/**
	 * Saved phone number loaded at the start of pay; an empty value sends the SIMType 0, non-wifi
	 * case to the phone verification task.
	 */
	static String phoneNumber = "";

	/**
	 * -1 until pay recognises an operator code, then 0, 1 or 2 by code group. Any value other than
	 * 0 or 1, including -1, gets the third title, logo and button style in initDialog.
	 */
	protected static int SIMType = -1;

	/**
	 * Holds the callback from the latest pay call; nothing in this class calls it directly.
	 */
	static PaymentListener listener;

	/**
	 * Returns the class name of the top activity in the most recent running task. getRunningTasks
	 * is deprecated, hence the suppression, and an empty task list makes get(0) throw.
	 */
	@SuppressWarnings("deprecation")
	protected static String getActivity(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		String runningActivity = activityManager.getRunningTasks(1).get(0).topActivity
				.getClassName();
		return runningActivity;
	}

	// 读取渠道号
	private static String getChannelId() {
		// Empty is the fallback for every failure, and pay rejects it as invalid channel info.
		String result = "";
		// A missing metaData bundle throws NullPointerException, which is caught below, so the
		// result stays empty.
		try {
			ApplicationInfo appInfo = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(),
							PackageManager.GET_META_DATA);
			String input_channel_id = appInfo.metaData
					.getString("INPUT_CHANNEL_ID");
			// Bundle.getString returns null when the manifest stores the value as a number rather
			// than a string, so such a value also leaves the result empty.
			if (input_channel_id != null) {
				input_channel_id = input_channel_id.toString();
				// Removes every 'U', not only a leading one; for example 'U123456' becomes
				// '123456', which passes pay's six-character check.
				result = input_channel_id.replace("U", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 付费确认框
	 * 
	 * @param activity
	 * @param payInfo
	 * @param listener
	 */
	public static void initDialog(final Activity activity,
			final Map payInfo, final PaymentListener listener) {

		// 对话框根布局
		LinearLayout llayout = new LinearLayout(activity);
		llayout.setBackgroundColor(Color.RED);
		llayout.setOrientation(LinearLayout.VERTICAL);
		llayout.setLayoutParams(new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		// title
		RelativeLayout titleLayout = new RelativeLayout(activity);
		// The 50dp height is converted with the static Payment.activity rather than the parameter,
		// so pay must already have set it.
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				DensityUtil.dipToPx(Payment.activity, 50));
		titleLayout.setLayoutParams(titleParams);
		if (SIMType == 0) {
			String resName_title = "sshellpay_header";
			int resId_title = ResourceTool.GetResourceId(activity, resName_title,
					"drawable");
			titleLayout.setBackgroundResource(resId_title);
		} else if (SIMType == 1) {
			String resName_title = "sshellpay_chinamobile_title_bg";
			int resId_title = ResourceTool.GetResourceId(activity, resName_title,
					"drawable");
			titleLayout.setBackgroundResource(resId_title);
		} else {
			String resName_title = "sshellpay_egame_titlebar_bg";
			int resId_title = ResourceTool.GetResourceId(activity, resName_title,
					"drawable");
			titleLayout.setBackgroundResource(resId_title);
		}

		// title_text
		TextView tv_title = new TextView(activity);
		RelativeLayout.LayoutParams tv_title_params = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		tv_title_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		tv_title.setLayoutParams(tv_title_params);
		tv_title.setText("示例支付");
		tv_title.setTextSize(20);
		tv_title.setTextColor(Color.WHITE);
		// cancel button
		Button btn_cancel = new Button(activity);
		RelativeLayout.LayoutParams btn_cancel_params = new RelativeLayout.LayoutParams(
				DensityUtil.dipToPx(Payment.activity, 30),
				DensityUtil.dipToPx(Payment.activity, 30));
		// These margins are raw pixels, unlike the 30dp size set above.
		btn_cancel_params.setMargins(10, 10, 10, 10);
		// No horizontal rule is added, so the button sits at the left edge while the title is
		// centred across the full width.
		btn_cancel_params.addRule(RelativeLayout.CENTER_VERTICAL);
		btn_cancel.setLayoutParams(btn_cancel_params);
		String resName_close = "sshellpay_cancel_button";
		int resId_close = ResourceTool.GetResourceId(activity, resName_close,
				"drawable");
		btn_cancel.setBackgroundResource(resId_close);
		// add
		titleLayout.addView(tv_title);
		titleLayout.addView(btn_cancel);

		// 正文
		LinearLayout contentLayout = new LinearLayout(activity);
		// Padding is in raw pixels, not dp.
		contentLayout.setPadding(0, 20, 0, 15);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setBackgroundColor(Color.WHITE);
		// tips1
		TextView tipInfo1TextView = new TextView(activity);
		tipInfo1TextView.setGravity(Gravity.CENTER_HORIZONTAL);
		// The money value is concatenated as-is; when the key is missing, the text shows 'null'.
		String str = "您将支付" + payInfo.get("money") + "元话费,用于支付";
		SpannableStringBuilder spannable = new SpannableStringBuilder(str);
		// Colours characters 4 and 5, the two right after the four-character prefix; with money 10
		// that is '10'.
		spannable.setSpan(new ForegroundColorSpan(Color.RED), 4, 6,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// setText
		tipInfo1TextView.setText(spannable);
		tipInfo1TextView.setTextSize(20);
		contentLayout.addView(tipInfo1TextView);
		// tips2
		TextView tipInfo2TextView = new TextView(activity);
		tipInfo2TextView.setGravity(Gravity.CENTER_HORIZONTAL);
		tipInfo2TextView.setText("《" + payInfo.get("gameName") + "》"
				+ payInfo.get("productName"));
		tipInfo2TextView.setTextSize(20);
		tipInfo2TextView.setTextColor(Color.parseColor("#686579"));
		contentLayout.addView(tipInfo2TextView);
		// tips3
		TextView tipInfo3TextView = new TextView(activity);
		tipInfo3TextView.setGravity(Gravity.CENTER_HORIZONTAL);
		tipInfo3TextView.setText("点击确认进行支付");
		tipInfo3TextView.setTextSize(20);
		contentLayout.addView(tipInfo3TextView);

		// 按钮面板
		RelativeLayout btnLayout = new RelativeLayout(activity);
		btnLayout.setPadding(0,
				DensityUtil.dipToPx(Payment.activity, 10), 0, 0);
		// A fixed 140dp height holds the icon near the top and the button at the bottom.
		btnLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil
						.dipToPx(activity, 140)));
		btnLayout.setBackgroundColor(Color.parseColor("#EDEEF0"));
		// 下方的logo
		ImageView logoImageView = new ImageView(activity);
		RelativeLayout.LayoutParams logo_params = new RelativeLayout.LayoutParams(
				DensityUtil.dipToPx(activity, 100),
				DensityUtil.dipToPx(activity, 70));
		logo_params.setMargins(DensityUtil.dipToPx(Payment.activity, 50), 0, 0,
				0);
		logo_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		logoImageView.setLayoutParams(logo_params);
		if (SIMType == 0) {
			String resName_logo = "sshellpay_unicom_liantong_logo";
			int resId_logo = ResourceTool.GetResourceId(activity, resName_logo,
					"drawable");
			logoImageView.setBackgroundResource(resId_logo);
		} else if (SIMType == 1) {
			String resName_logo = "sshellpay_unicom_yidong_logo";
			int resId_logo = ResourceTool.GetResourceId(activity, resName_logo,
					"drawable");
			logoImageView.setBackgroundResource(resId_logo);
		} else {
			String resName_logo = "sshellpay_unicom_dianxin_logo";
			int resId_logo = ResourceTool.GetResourceId(activity, resName_logo,
					"drawable");
			logoImageView.setBackgroundResource(resId_logo);
		}
		// The operator logo is chosen and added but hidden with GONE, so it takes no space in the
		// panel.
		logoImageView.setVisibility(View.GONE);
		// 支付图标
		ImageView logoIconImageView = new ImageView(activity);
		RelativeLayout.LayoutParams logoIcon_params = new RelativeLayout.LayoutParams(
				DensityUtil.dipToPx(activity, 146),
				DensityUtil.dipToPx(activity, 60));
		logoIcon_params.setMargins(0, 0, DensityUtil
				.dipToPx(Payment.activity, 50), 0);
		logoIcon_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		logoIconImageView.setLayoutParams(logoIcon_params);
		String resName_logo_icon = "sshell_pay_icon";
		int resId_logo_icon = ResourceTool.GetResourceId(activity,
				resName_logo_icon, "drawable");
		logoIconImageView.setBackgroundResource(resId_logo_icon);
		// 下方的按钮
		Button btn_release = new Button(activity);
		RelativeLayout.LayoutParams btn_params = new RelativeLayout.LayoutParams(
				DensityUtil.dipToPx(activity, 150),
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// Anchored to the panel bottom with a 10dp gap, below the icon.
		btn_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btn_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		btn_params.setMargins(0, 0, 0, DensityUtil.dipToPx(Payment.activity,
				10));
		btn_release.setLayoutParams(btn_params);
		if (SIMType == 0) {
			btn_release.setBackgroundColor(Color.RED);
		} else if (SIMType == 1) {
			btn_release.setBackgroundColor(Color.parseColor("#005bab"));
		} else {
			btn_release.setBackgroundColor(Color.parseColor("#70c51d"));
		}
		btn_release.setText("确定");
		btn_release.setTextColor(Color.WHITE);
		btn_release.setTextSize(20);
		// 将布局添加到按钮面板
		btnLayout.addView(logoImageView);
		btnLayout.addView(logoIconImageView);
		btnLayout.addView(btn_release);

		// 添加到容器
		llayout.addView(titleLayout);
		llayout.addView(contentLayout);
		llayout.addView(btnLayout);

		// 对话框
		Dialog dialog = new AlertDialog.Builder(activity).create();

		// The content view is set after show() because AlertDialog installs its own layout when it
		// is first shown; a view set earlier would be replaced.
		dialog.show();
		// 不可以取消
		dialog.setCancelable(false);
		// 触摸对话框别的地方不退出
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setContentView(llayout);
		// 按钮监听
		btn_release.setOnClickListener(new ContinuePayClickListener(dialog,
				payInfo, activity, listener));
		btn_cancel.setOnClickListener(new CancelPayClickListener(dialog,
				listener));
	}

	/**
	 * One instance is reused by every thread started with it, so any state it keeps carries over
	 * between pay calls.
	 */
	private static Runnable phoneVerifyTask = new PhoneNumberTask();

	/**
	 * Also one reused instance; it is started on wifi, when the saved IMSI matches, and whenever
	 * SIMType 1 or 2 is online.
	 */
	static Runnable directVerifyTask = new PayConfigRequest();

	
	/**
	 * Every outcome produced in pay goes through this handler: 1 or 2 for the offline flag cases,
	 * and 3 with a text reason for each rejection.
	 */
	static Handler resultHandler = new PaymentHandler();

	/**
	 * 对外提供支付接口
	 * 
	 * @param mActivity
	 * @param payInfo
	 * @param callback
	 */
	public static void pay(Activity mActivity, Map payInfo, PaymentListener callback) {
		// These are stored before any check, so even a rejected call replaces the previous
		// activity, map and callback.
		activity = mActivity;
		payParams = payInfo;
		listener = callback;

		progressDialog = new ProgressDialog(mActivity);

		// Read once per call and compared with the empty string only on the SIMType 0 mobile-data
		// path.
		phoneNumber = ResourceTool.getShareData(activity, "phone_num");
		// 商品接口参数校验
		String appKey = String.valueOf(payInfo.get("appKey"));
		String productId = String.valueOf(payInfo.get("productId"));
		String productName = String.valueOf(payInfo.get("productName"));
		String money = String.valueOf(payInfo.get("money"));
		String gameName = String.valueOf(payInfo.get("gameName"));
		String cpName = String.valueOf(payInfo.get("cpName"));
		String orderNo = String.valueOf(payInfo.get("customorderno"));
		String channelId = getChannelId();
		// check params
		if ("".equals(appKey) || "null".equals(appKey)) {
			Message message = new Message();
			message.what = 3;
			message.obj = "appkey传入错误";
			resultHandler.sendMessage(message);
			return;
		}
		if ("".equals(productId) || "null".equals(productId)) {
			Message message = new Message();
			message.what = 3;
			message.obj = "商品ID错误";
			resultHandler.sendMessage(message);
			return;
		}
		if ("".equals(productName) || "null".equals(productName)) {
			Message message = new Message();
			message.what = 3;
			message.obj = "商品名称错误";
			resultHandler.sendMessage(message);
			return;
		} else if (productName.length() > 20) {
			Message message = new Message();
			message.what = 3;
			message.obj = "商品名称超长";
			resultHandler.sendMessage(message);
			return;
		}
		if ("".equals(gameName) || "null".equals(gameName)) {
			Message message = new Message();
			message.what = 3;
			message.obj = "应用名称错误";
			resultHandler.sendMessage(message);
			return;
		} else if (gameName.length() > 20) {
			Message message = new Message();
			message.what = 3;
			message.obj = "应用名称超长";
			resultHandler.sendMessage(message);
			return;
		}
		if ("".equals(cpName) || "null".equals(cpName)) {
			Message message = new Message();
			message.what = 3;
			message.obj = "提供商传入错误";
			resultHandler.sendMessage(message);
			return;
		} else if (cpName.length() > 20) {
			Message message = new Message();
			message.what = 3;
			message.obj = "提供商传入超长";
			resultHandler.sendMessage(message);
			return;
		}
		// Unlike the other fields, an empty order number passes; only a missing one ('null') or
		// one longer than 16 characters fails.
		if ("null".equals(orderNo) || orderNo.length() > 16) {
			Message message = new Message();
			message.what = 3;
			message.obj = "订单号错误";
			resultHandler.sendMessage(message);
			return;
		}
		// The channel id must be exactly six characters after every 'U' has been removed.
		if ("".equals(channelId) || channelId.length() != 6) {
			Message message = new Message();
			message.what = 3;
			message.obj = "渠道信息错误";
			resultHandler.sendMessage(message);
			return;
		}
		// Must parse as a whole number, so '5.0' or ' 5' fails; the accepted range is 1 to 30
		// inclusive, so 30 passes while 0 and 31 fail.
		int money_check = 0;
		try {
			money_check = Integer.parseInt(money);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Message message = new Message();
			message.what = 3;
			message.obj = "支付金额错误";
			resultHandler.sendMessage(message);
			return;
		}
		if (money_check <= 0 || money_check > 30) {
			Message message = new Message();
			message.what = 3;
			message.obj = "支付金额错误";
			resultHandler.sendMessage(message);
			return;
		}

		// 获取SIM卡类型
		TelephonyManager iPhoneManager = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Matching against the code lists is exact; an unlisted or empty code goes to the last
		// else branch, and null goes to the outer else.
		String simOperatorString = iPhoneManager.getSimOperator();
		if (simOperatorString != null) {
			// SIMType 0 group: when online it shows the wait dialog and chooses between the direct
			// task and the phone-number task, and it is the only group that uses the phone-number
			// task.
			if ("46001".equals(simOperatorString)
					|| "46006".equals(simOperatorString)) {
				SIMType = 0;
				// 判断网络可用
				if (ResourceTool.isConnectingToInternet(mActivity)) {
					// 走业务流程
					UiFunctions.startWaitDialog("商品验证中", progressDialog,
							mActivity);
					// On wifi the phone number and IMSI checks are skipped entirely.
					if (ResourceTool.isWifiConnected(activity)) {
						// 走正常流程
						new Thread(directVerifyTask).start();
					} else {
						// On mobile data with no saved phone number, phone verification runs
						// first.
						if ("".equals(phoneNumber)) {
							// 手机号为空时走手机号验证流程
							new Thread(phoneVerifyTask).start();
						} else {
							// 比对当前IMSI与已保存的IMSI,相同则走正常流程,否则走手机号验证流程
							String imsi = ResourceTool.getSubscriberId(activity);
							String imsi_phone = ResourceTool.getShareData(activity,
									"sim_imsi");
							// The direct path runs only when the current subscriber id is
							// non-empty and equals the one saved under 'sim_imsi'; an empty or
							// different id forces phone verification again.
							if (!("".equals(imsi)) && imsi.equals(imsi_phone)) {
								// 走正常流程
								new Thread(directVerifyTask).start();
							} else {
								new Thread(phoneVerifyTask).start();
							}
						}
					}
				} else {
					// Offline: with 'sdk_available_flag' 0 the result is message 1 or 2 depending
					// on 'twiCon'; any other flag value posts message 3 with the saved
					// 'purAuthDesc' text.
					if (ResourceTool.getIntShareData(activity, "sdk_available_flag") == 0) {
						if (ResourceTool.getIntShareData(activity, "twiCon") == 0) {
							resultHandler.sendEmptyMessage(1);
						} else {
							resultHandler.sendEmptyMessage(2);
						}
					} else {
						String desc = ResourceTool.getShareData(activity,
								"purAuthDesc");
						Message message = new Message();
						message.what = 3;
						message.obj = desc;
						resultHandler.sendMessage(message);
					}
				}
			} else if ("46000".equals(simOperatorString)
					|| "46002".equals(simOperatorString)
					|| "46007".equals(simOperatorString)
					|| "46020".equals(simOperatorString)) {
				// SIMType 1 group: when online it always starts the direct task, with no
				// phone-number or IMSI check.
				SIMType = 1;
				// 判断网络可用
				if (ResourceTool.isConnectingToInternet(mActivity)) {
					// 走业务流程
					UiFunctions.startWaitDialog("商品验证中", progressDialog,
							mActivity);
					new Thread(directVerifyTask).start();
				} else {
					// Same offline handling as in the first group.
					if (ResourceTool.getIntShareData(activity, "sdk_available_flag") == 0) {
						if (ResourceTool.getIntShareData(activity, "twiCon") == 0) {
							resultHandler.sendEmptyMessage(1);
						} else {
							resultHandler.sendEmptyMessage(2);
						}
					} else {
						String desc = ResourceTool.getShareData(activity,
								"purAuthDesc");
						Message message = new Message();
						message.what = 3;
						message.obj = desc;
						resultHandler.sendMessage(message);
					}
				}
			} else if ("46003".equals(simOperatorString)
					|| "46005".equals(simOperatorString)) {
				// SIMType 2 group: it behaves like group 1, with only the dialog style differing.
				SIMType = 2;
				// 判断网络可用
				if (ResourceTool.isConnectingToInternet(mActivity)) {
					// 走业务流程
					UiFunctions.startWaitDialog("商品验证中", progressDialog,
							mActivity);
					new Thread(directVerifyTask).start();
				} else {
					if (ResourceTool.getIntShareData(activity, "sdk_available_flag") == 0) {
						if (ResourceTool.getIntShareData(activity, "twiCon") == 0) {
							resultHandler.sendEmptyMessage(1);
						} else {
							resultHandler.sendEmptyMessage(2);
						}
					} else {
						String desc = ResourceTool.getShareData(activity,
								"purAuthDesc");
						Message message = new Message();
						message.what = 3;
						message.obj = desc;
						resultHandler.sendMessage(message);
					}
				}
			} else {
				// A code outside all three groups; SIMType keeps whatever value an earlier call
				// set, or -1.
				Message message = new Message();
				message.what = 3;
				message.obj = "获取SIM卡状态失败";
				resultHandler.sendMessage(message);
			}
		} else {
			// A null operator string gets the same failure message as an unknown code.
			Message message = new Message();
			message.what = 3;
			message.obj = "获取SIM卡状态失败";
			resultHandler.sendMessage(message);
		}
	}
}
