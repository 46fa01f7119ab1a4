/*
 * Callback that receives a QFPayResult together with its QFPay request.
 */
package com.selmetix.qfsdk.transaction;

public interface QFPayCallback extends QFTransactionCallback<QFPayResult, QFPay> { }
