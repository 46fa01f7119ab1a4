/*
 * Abstract base of the request types, holding the shared product ID.
 */
package com.selmetix.qfsdk.transaction;

/**
 * 巧付交易请求
 */
public abstract class QFTransactionRequest {
    public String productId; // 商品ID
}
