/*
 * Callback that receives a QFExchangeResult together with its QFExchange request.
 */
package com.selmetix.qfsdk.transaction;

public interface QFExchangeCallback extends QFTransactionCallback<QFExchangeResult, QFExchange> { }
