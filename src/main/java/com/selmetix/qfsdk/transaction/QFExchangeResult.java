/*
 * Result fields for an exchange, including the remaining and spent coin counts. The int
 * constructor sets only the status code and leaves the other fields unset.
 */
package com.selmetix.qfsdk.transaction;

public class QFExchangeResult extends QFTransactionResult {
    public String userId;
    public int remainCoins;
    public String orderId;
    public int costCoins;
    public String productId;
    public String gameOrder;
    public QFExchangeResult() {}
    public QFExchangeResult(int statusCode) {
        this.statusCode = statusCode;
    }
}
