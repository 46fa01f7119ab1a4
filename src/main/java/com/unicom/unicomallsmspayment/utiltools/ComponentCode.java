/*
 * Holds the fixed Chinese text shown by the SMS payment screens: prompts, dialog titles, button
 * captions, field labels, result messages and validation errors. Every member is a public static
 * final String, so callers read them directly and no state or call order is involved. Several
 * strings are fragments meant to be joined with runtime values, such as an amount or a product
 * name.
 */
package com.unicom.unicomallsmspayment.utiltools;

public class ComponentCode {

	public static final String sshellpay_prompt = "提示";
	/**
	 * The three payment alerts have the same wording and differ only in the carrier they name.
	 */
	public static final String sshellpay_chinamobile_payment_alert = "欢迎使用中国移动手机话费支付功能，支付成功后系统会向您发送提示短信。";
	public static final String sshellpay_chinaltele_payment_alert = "欢迎使用中国电信手机话费支付功能，支付成功后系统会向您发送提示短信。";
	public static final String sshellpay_chinaunicom_payment_alert = "欢迎使用中国联通手机话费支付功能，支付成功后系统会向您发送提示短信。";
	public static final String sshellpay_waiting_title = "请稍等";
	/**
	 * The 30-second figure exists only inside this text, and nothing here ties it to a timer
	 * value.
	 */
	public static final String sshellpay_sms_timeout_prompt="支付短信息经过30秒未发送成功，请确认短信息是否被拦截。如果被拦截，请点击下方退出按钮退出支付，如果未被拦截，请等待支付短信息发送。";
	public static final String sshellpay_sms_timeout_dialog_message="如果未进行短信拦截，请不要退出支付，退出可能会导致扣费并且得不到游戏物品！";
	public static final String sshellpay_back = "退出";
	
	/**
	 * Labels ending in a full-width colon are prefixes, each followed by a value such as the
	 * product name, app name or amount.
	 */
	public static final String sshellpay_product_title = "商品：" ;
	public static final String sshellpay_gamename_title = "应用名称：" ;
	public static final String sshellpay_paidamount_title = "支付金额：" ;
	public static final String sshellpay_verificationcode = "验证码：" ;
	public static final String sshellpay_please_enter_verificationcode_toast = "请输入验证码";
	public static final String sshellpay_please_enter_verificationcode = "请输入验证码：";
	public static final String sshellpay_cancel = "取消";
	public static final String sshellpay_confirm = "确认";
	/**
	 * There are two confirm captions: sshellpay_confirm is "确认" and sshellpay_confirm_char is
	 * "确定". Exitdialog uses sshellpay_confirm_char for its button.
	 */
	public static final String sshellpay_confirm_char = "确定";
	public static final String sshellpay_confirm_purchase = "确认支付";
	public static final String sshellpay_verificationcode_wrong = "验证码输入错误";
	public static final String sshellpay_service_phonenum = "客服电话：";
	public static final String sshellpay_company_title = "提供商：" ;
	public static final String sshellpay_deduction_from_your_phonenum = "已从您的手机账户中扣除";
	public static final String sshellpay_pay_success = "支付操作完成，请通过系统发送的计费短信判断支付是否成功";
	public static final String sshellpay_verification_product = "商品验证中";
	public static final String sshellpay_waiting_SMS_pay = "短信支付中";
	public static final String sshellpay_pay_faild = "支付失败";
	public static final String sshellpay_pay_faild_prompt = "支付失败，请重新购买！";
	public static final String sshellpay_timeout = "支付超时";
	
	/**
	 * These read as pieces of one sentence: willpay, then an amount, then yuan_huafei, then a
	 * product name. For example, an amount of 2 gives "您将支付2元话费,用于支付" before the product name.
	 */
	public static final String willpay = "您将支付";
	public static final String yuan_huafei = "元话费,用于支付";
	public static final String sshellpay_yuan = "元";
	public static final String sshellpay_payagain = "重新购买";
	/**
	 * Input errors come in pairs for product name, app name and provider name. The "wrong" text
	 * covers a bad value and the "long" text covers a value that is too long.
	 */
	public static final String sshellpay_wrong_productName = "商品名称错误";
	public static final String sshellpay_long_productName = "商品名称超长";	
	public static final String sshellpay_wrong_appName = "应用名称错误";
	public static final String sshellpay_long_appName = "应用名称超长";
	public static final String sshellpay_wrong_money = "支付额数错误，不能支付";
	public static final String sshellpay_out_of_money = "支付额数过大，不能支付";	
	public static final String sshellpay_wrong_CPName = "提供商传入错误";
	public static final String sshellpay_long_CPName = "提供商传入超长";
	/**
	 * The monthly limit itself is not set in this class; only the message text is.
	 */
	public static final String sshellpay_morethen_300_thismonth = "对不起，已经超出月限额";
	public static final String sshellpay_chinatele_copyright = "版权所有  中国电信";
	public static final String sshellpay_chinamobile_copyright = "版权所有  中国移动";
	public static final String sshellpay_chinaunicon_copyright = "版权所有  中国联通";
	public static final String sshellpay_mobile_calls_pay = "手机话费支付";
	public static final String unicom_sms_payment = "银贝壳支付";
	public static final String sshellpay_isBlackList = "黑名单用户";
	public static final String sshellpay_product_expired = "商品已过期";
	public static final String sshellpay_callss = "话费！";
	public static final String sshellpay_wrong_productId = "商品ID错误";
	public static final String sshellpay_wrong_payment_return = "游戏参数错误，不能支付";
	public static final String sshellpay_no_payment_return = "用户未支付退出";
	public static final String sshellpay_wrong_appKey = "appkey传入错误";
	public static final String sshellpay_wrong_getsim = "获取SIM卡状态失败";
	public static final String sshellpay_wrong_channelid = "渠道信息错误";
	public static final String sshellpay_wrong_ordernum = "订单号错误";
	public static final String sshellpay_wrong_payment_number = "请使用联通号码进行支付";
	/**
	 * These messages cover failures in fetching encrypted data or payment data, a wrong amount,
	 * and an empty product or appkey.
	 */
	public static final String sshellpay_GETENCODEMESSAGE_WRONG ="获取加密信息错误";
	public static final String sshellpay_PAYMESSAGE_WRONG = "获取支付信息错误";
	public static final String sshellpay_PAYMONEY_WRONG = "支付金额错误";
	public static final String sshellpay_NO_PRODUCTID_WRONG = "product为空";
	public static final String sshellpay_NO_APPKEY_WRONG = "appkey为空";
	
	public static final String sure_to_pay = "点击确认进行支付";
}
