// Stand-in for the mellario pay server's codec (native in the real library, wire format unknown):
// a() encodes the order request that HttpUtils posts, b() decodes the server's reply into the
// ResponseInfos JSON. It makes no connection itself. Since the real server cannot be read, every
// reply decodes as a refused order (msgCode 500), which reaches "获取订单信息失败" and
// WxPayCallBack PAY_FAIL; only a test's own setPaidOrder call makes a reply carry an order.
package com.mellario.payment.android.util;

import com.google.gson.JsonObject;

public class DataProcess {
	private static final int MSG_OK = 200;
	private static final int MSG_REFUSED = 500;

	private static String sPaidOrder = null;

	/** For tests: the CardResults JSON later replies carry (msgCode 200); null refuses again. */
	public static void setPaidOrder(String cardResultsJson) {
		sPaidOrder = cardResultsJson;
	}

	/** The request goes out as the plain order JSON. */
	public static String a(String json) {
		return json;
	}

	public static String b(String body) {
		JsonObject reply = new JsonObject();
		if (sPaidOrder != null) {
			reply.addProperty("msgCode", MSG_OK);
			reply.addProperty("responseData", sPaidOrder);
		} else {
			reply.addProperty("msgCode", MSG_REFUSED);
		}
		return reply.toString();
	}
}
