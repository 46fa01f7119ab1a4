package com.selmetix.qfsdk.transaction;

/**
 * 巧付支付请求
 */
public class QFPay extends QFTransactionRequest {
    /**
     * Unset fields keep Java defaults: price 0, both flags false, strings null.
     */
    public int price; // 商品价格
    public String productName; // 商品名称
    public String gameOrder; // 游戏订单号
    public boolean needValidateOrder; // 是否需要订单验证
    public boolean isQuickPay; // 是否快捷支付
}
