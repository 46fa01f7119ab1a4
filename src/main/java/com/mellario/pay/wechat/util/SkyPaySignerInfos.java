/*
 * Holds merchant order parameters and turns them into a signed order string. Setters store the
 * fields, and the three reserved ones can be URL-encoded on the way in. getOrderString feeds the
 * same ordered name/value list to SignUtils.sign, keyed by merchantPasswd, and to
 * SignUtils.toQueryString, then joins the results as merchantSign=<signature>&<query>.
 */
package com.mellario.pay.wechat.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SkyPaySignerInfos {

	private String appId;
	private String appName;
	private String appVersion;
	private String merchantId;
	private String merchantPasswd;
	private String notifyAddress;
	private String orderId;
	private String payType;
	private String price;
	/**
	 * reserved1 (reserved用utf-8编码，若有中文)
	 */
	private String reserved1;
	/**
	 * reserved2 (reserved用utf-8编码，若有中文)
	 */
	private String reserved2;
	/**
	 * reserved3 (reserved用utf-8编码，若有中文)
	 */
	private String reserved3;

	/**
	 * UTF-8 URL encoding, e.g. "a b&c" becomes "a+b%26c"; if encoding throws, the value is
	 * returned as given.
	 */
	private static String encodeValue(String value, boolean encode) {
		if (encode) {
			try {
				value = URLEncoder.encode(value, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public String getMerchantPasswd() {
		return merchantPasswd;
	}

	public String getNotifyAddress() {
		return notifyAddress;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOrderString() {
		// The notify address is encoded here, at build time, whereas the reserved fields are
		// encoded when set; a null address stays null.
		String encodedNotifyAddress = null;
		if (notifyAddress != null) {
			try {
				encodedNotifyAddress = URLEncoder.encode(notifyAddress, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// Both arrays list names and values alternately in the same fixed order; merchantPasswd
		// goes only to sign and never into the query part.
		String orderSignString = "merchantSign="
				+ SignUtils
				.sign(merchantPasswd, new Object[] { "merchantId", merchantId, "appId", appId, "notifyAddress", encodedNotifyAddress, "appName", appName, "appVersion",
						appVersion, "payType", payType, "price", price, "orderId",orderId, "reserved1", reserved1, "reserved2", reserved2,
						"reserved3", reserved3 })
				+ "&"
				+ SignUtils
						.toQueryString(new Object[] { "merchantId", merchantId, "appId", appId, "notifyAddress", encodedNotifyAddress, "appName", appName, "appVersion",
								appVersion, "payType", payType, "price", price, "orderId",orderId, "reserved1", reserved1, "reserved2",
								reserved2, "reserved3", reserved3 });
		return orderSignString;
	}

	public String getPayType() {
		return payType;
	}

	public String getPrice() {
		return price;
	}

	public String getReserved1() {
		return reserved1;
	}

	public String getReserved2() {
		return reserved2;
	}

	public String getReserved3() {
		return reserved3;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public void setMerchantPasswd(String merchantPasswd) {
		this.merchantPasswd = merchantPasswd;
	}

	/**
	 * 服务器通知回调地址。
	 */
	public void setNotifyAddress(String notifyAddress) {
		// The raw address is stored; getOrderString encodes it.
		this.notifyAddress = notifyAddress;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/**
	 * 支付方式。
	 */
	public void setPayType(String payType) {
		this.payType = payType;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * 保留字段1。
	 * 
	 * @param encode
	 *            是否对该字段进行URLEncoder.encode()操作
	 */
	public void setReserved1(String reserved1, boolean encode) {
		// With encode true, the stored value is already URL-encoded, so the getter and the order
		// string both see the encoded form, e.g. "a b" reads back as "a+b".
		this.reserved1 = encodeValue(reserved1, encode);
	}

	/**
	 * 保留字段2。
	 * 
	 * @param encode
	 *            是否对该字段进行URLEncoder.encode()操作
	 */
	public void setReserved2(String reserved2, boolean encode) {
		this.reserved2 = encodeValue(reserved2, encode);
	}

	/**
	 * 保留字段3。
	 * 
	 * @param encode
	 *            是否对该字段进行URLEncoder.encode()操作
	 */
	public void setReserved3(String reserved3, boolean encode) {
		this.reserved3 = encodeValue(reserved3, encode);
	}

	@Override
	public String toString() {
		// Includes every field, merchantPasswd among them.
		return "SkyPaySignerInfos [appId=" + appId + ", appName=" + appName + ", appVersion=" + appVersion + ", merchantId=" + merchantId
				+ ", merchantPasswd=" + merchantPasswd + ", notifyAddress=" + notifyAddress + ", orderId=" + orderId + ", payType=" + payType
				+ ", price=" + price + ", reserved1=" + reserved1 + ", reserved2=" + reserved2 + ", reserved3=" + reserved3 + "]";
	}

}
