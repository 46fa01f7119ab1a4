/*
 * Payment result fields. The int constructor records a status code and leaves every other field
 * unset.
 */
package com.selmetix.qfsdk.transaction;

public class QFPayResult extends QFTransactionResult {
    public String userId;
    public String orderId;
    public int price;
    public String productId;
    public String gameOrder;
    public QFPayResult() {}
    public QFPayResult(int statusCode) {
        this.statusCode = statusCode;
    }
}
