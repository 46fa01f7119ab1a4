/*
 * Receives payment outcomes: success, failure with a code, or cancellation.
 */
package com.selmetix.qfsdk.payment;

public interface QFPaymentListener {
    void onCancel();
    
    void onSuccess(QFPaymentOrder order);

    void onFailed(int code, QFPaymentOrder order);

    void onCancel(QFPaymentOrder order);
}
