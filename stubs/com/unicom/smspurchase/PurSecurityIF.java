// Stand-in for the carrier's closed security library (com.unicom.smspurchase.PurSecurityIF), which
// encrypts the billing server's traffic and builds the billing SMS. Without it nothing can be
// billed: the server calls fail before anything is sent (the module then uses its cached state),
// no SMS parameters or order numbers are made, and the module reports failure to its listener.
package com.unicom.smspurchase;

import android.content.Context;

import java.util.Map;

public final class PurSecurityIF {

	private PurSecurityIF() {
	}

	/** SMS number and text for the money from the server's pay list; null = none to be had. */
	public static Map gettelecomXmlStringLoad(Context context, String money, String payList, String operator) {
		return null;
	}

	/** A new order number for the product; "" = none could be made. */
	public static String getCustomOrderNumber(String productId) {
		return "";
	}

	public static String SmsVerCode(String appId, String smsNum, String channelId, String orderNo, String productId) {
		return "";
	}

	/** Telecom SMS payload; "" = none could be made. */
	public static String getTelSmsContext(String appId, String productId, String orderNo) {
		return "";
	}

	public static String getHttpReturn(String body) throws Exception {
		throw new Exception("carrier security library not available");
	}

	public static String getEncryptDataByServerKey(byte[] plain) throws Exception {
		throw new Exception("carrier security library not available");
	}
}
