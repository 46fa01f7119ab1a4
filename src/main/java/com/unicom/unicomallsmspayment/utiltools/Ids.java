package com.unicom.unicomallsmspayment.utiltools;

/**
 * 页面组件ID 
 */
public class Ids {
	//支付主界面组件ids
	public static final int SHELLPAY_MAIN_ACTIVITY_HEADER_LINEAR_ID = 1000;
	public static final int SHELLPAY_MAIN_ACTIVITY_TITLE_REALTIVE_ID = 1001;
	public static final int SHELLPAY_MAIN_ACTIVITY_COPYRIGHT_TEXTVIEW_ID = 1002;
	public static final int SHELLPAY_MAIN_ACTIVITY_SHADOW_IMAGEVIEW_ID = 1003;

	//支付失败组件ids
	public static final int SHELLPAY_PAY_FAILD_COPYRIGHT_TEXTVIEW_ID = 1004;
	public static final int SHELLPAY_PAY_FAILD_HEADER_LINEAR_ID = 1005;
	public static final int SHELLPAY_PAY_FAILD_TITLE_RELATIVE_ID = 1006;
	public static final int SHELLPAY_PAY_FAILD_SHADOW_IMAGEVIEW_ID = 1007;
	
	//支付成功提示组件ids
	public static final int SHELLPAY_PAY_SUCCESS_COPYRIGHT_TEXTVIEW_ID = 1008;
	public static final int SHELLPAY_PAY_SUCCESS_HEADER_LINEAR_ID = 1009;
	public static final int SHELLPAY_PAY_SUCCESS_TITLE_RELATIVE_ID = 1010;
	public static final int SHELLPAY_PAY_SUCCESS_SHADOW_IMAGEVIEW_ID = 1011;
	
	//支付超时提示组件ids
	public static final int SHELLPAY_PAY_TIMEOUT_COPYRIGHT_TEXTVIEW_ID = 1012;
	public static final int SHELLPAY_PAY_TIMEOUT_HEADER_LINEAR_ID = 1013;
	public static final int SHELLPAY_PAY_TIMEOUT_TITLE_RELATIVE_ID = 1014;
	public static final int SHELLPAY_PAY_TIMEOUT_SHADOW_IMAGEVIEW_ID = 1015;
}
