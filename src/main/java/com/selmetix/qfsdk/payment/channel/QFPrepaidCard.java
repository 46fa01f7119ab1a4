/*
 * Prepaid-card channel with no client-side payment step: get_order has already sent the card code
 * and password, so onPay treats the payment as done. It then either confirms it through
 * check_order polling or reports success at once.
 */
package com.selmetix.qfsdk.payment.channel;

import android.content.Context;

import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;

public class QFPrepaidCard extends QFPaymentChannel {
    @Override
    public void onPay(Context context, QFPaymentOrder order, QFPaymentListener listener, boolean needValidate, boolean isQuickly) {
        if (!mIsCancelled) {
            // 表示充值成功，按需对订单进行最终确认
            if (needValidate) {
                Logger.d("充值卡支付成功，对订单进行校验。");
                validateOrderWithServer(order, listener);
            } else {
                Logger.d("充值卡支付成功，不对订单进行校验。");
                if (listener != null) {
                    listener.onSuccess(order);
                }
            }
        }
    }
}
