// Stand-in for the carrier's closed security library (com.unicom.smspurchase.PurSecurityIF), which
// encrypts the billing server's traffic and builds the billing SMS. Its cipher and codes cannot be
// had: here the server traffic goes as plain text (the billing server's stand-in, PayServer in
// stubs/hallserver, reads it), the SMS number and text come from the server's pay list, and the
// order number and check codes are made from the order's own data. It bills nothing: whether the
// SMS leaves the phone is the radio's answer.
package com.unicom.smspurchase;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.xmlpull.v1.XmlPullParser;

public final class PurSecurityIF {

	private PurSecurityIF() {
	}

	/**
	 * SMS number and text for the money from the server's pay list
	 * (&lt;payList&gt;&lt;pay money= unicom_smsnum= unicom_smsmsg= tele_smsnum= tele_smsmsg=/&gt;...); null = none.
	 */
	public static Map gettelecomXmlStringLoad(Context context, String money, String payList, String operator) {
		if (payList == null || payList.isEmpty()) {
			return null;
		}
		String prefix = "telecom".equals(operator) ? "tele_" : "unicom_";
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(payList));
			for (int tag = parser.getEventType(); tag != XmlPullParser.END_DOCUMENT; tag = parser.next()) {
				if (tag == XmlPullParser.START_TAG && "pay".equals(parser.getName())
						&& String.valueOf(money).equals(parser.getAttributeValue(null, "money"))) {
					String num = parser.getAttributeValue(null, prefix + "smsnum");
					String msg = parser.getAttributeValue(null, prefix + "smsmsg");
					if (num == null || msg == null) {
						return null;
					}
					Map<String, String> params = new HashMap<String, String>();
					params.put(prefix + "smsnum", num);
					params.put(prefix + "smsmsg", msg);
					return params;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/** A new 16-character order number for the product. */
	public static String getCustomOrderNumber(String productId) {
		String time = String.valueOf(System.currentTimeMillis());
		return (check(productId + time) + time).substring(0, 16);
	}

	public static String SmsVerCode(String appId, String smsNum, String channelId, String orderNo, String productId) {
		return check(appId + smsNum + channelId + orderNo + productId).substring(0, 4);
	}

	/** Telecom SMS payload. */
	public static String getTelSmsContext(String appId, String productId, String orderNo) {
		return orderNo + check(appId + productId + orderNo).substring(0, 4);
	}

	public static String getHttpReturn(String body) throws Exception {
		return body;
	}

	public static String getEncryptDataByServerKey(byte[] plain) throws Exception {
		return new String(plain, "UTF-8");
	}

	private static String check(String s) {
		CRC32 crc = new CRC32();
		crc.update(s.getBytes());
		return String.format("%08d", crc.getValue() % 100000000L);
	}
}
