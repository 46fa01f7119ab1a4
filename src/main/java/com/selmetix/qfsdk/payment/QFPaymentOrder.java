/*
 * Mutable record of one payment order, carrying user, product, price, device and channel data that
 * payment channels read directly.
 */
package com.selmetix.qfsdk.payment;

public class QFPaymentOrder {
    public int userChannelId = 20000;
    public String userId;
    public String userName;
    public String id;
    public String productId;
    public String productName;
    public int price;
    public String transactionExtra;
    public boolean isInSandbox;
    public int payChannelId;
    public String hallVersion;
    public String gameVersion;
    public String sdkVersion;
    public String osVersion;
    public String device;
    public boolean needValidate;
    /**
     * Holds a JSON string that the Alipay and Ehoo channels parse for their keys, addresses and
     * pay-point settings.
     */
    public String serverExtraParams;
    public String imei;
    public String imei2;
    public String imsi;
    public String appKey;
    public String appId;
    public String cardCode;
    public String cardPwd;
    public int SMSPayType = 1;
    public String accessToken;
}
