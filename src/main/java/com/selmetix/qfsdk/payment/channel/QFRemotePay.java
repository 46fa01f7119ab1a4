/*
 * Delegates payment to another app. onPay registers a one-shot receiver for the result action,
 * then broadcasts the order as a JSON string in a pay request limited to one package. The reply's
 * integer result decides the outcome: 0 is success, passed through server validation when
 * needValidate is set, and -2 is a cancel. Any other value, including -1 when the result extra is
 * missing, goes to onFailed unchanged as the error code.
 */
package com.selmetix.qfsdk.payment.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.selmetix.qfsdk.QFSDK;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.selmetix.qfsdk.utils.JsonUtils;

public class QFRemotePay extends QFPaymentChannel {
    private final static String ACTION_REMOTE_WX_RESULT = "com.selmetix.cashier.wx_result";
    private final static String ACTION_REMOTE_PAY_REQUEST = "com.selmetix.cashier.pay_request";

    /**
     * Uses the SDK class's simple name, so these logs share the SDK's tag.
     */
    private static final String TAG = QFSDK.class.getSimpleName();

    private static QFPaymentListener m_listener = null;

    @Override
    public void onPay(Context context, final QFPaymentOrder order, final QFPaymentListener listener, final boolean needValidate, boolean isQuickly) {
        m_listener = listener;

        IntentFilter filter = new IntentFilter(ACTION_REMOTE_WX_RESULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //一次性的广播接收器，接收到消息后就解注册
                context.unregisterReceiver(this);
                Log.e(TAG, "收到微信返回消息！payChannelId=" + order.payChannelId);
                // The receiver is unregistered before this cancel check, so a cancelled payment
                // still frees it but reports nothing.
                if (!mIsCancelled) {
                    int result = intent.getIntExtra("result", -1);
                    String reason = "";
                    if (intent.hasExtra("tip")) {
                        reason = intent.getStringExtra("tip");
                    }
                    if (result == 0) {
                        // 支付成功
                        Log.e(TAG, "远程支付成功！payChannelId=" + order.payChannelId);
                        if (needValidate) {
                            validateOrderWithServer(order, listener);
                        } else {
                            if (listener != null) {
                                listener.onSuccess(order);
                            }
                        }
                    } else if (-2 == result) {
                        Log.e(TAG, "远程支付取消！payChannelId=" + order.payChannelId);
                        if (listener != null) {
                            listener.onCancel();
                        }
                    } else {
                        Log.e(TAG, "远程支付失败！payChannelId=" + order.payChannelId + ", result=" + result + "reason=" + reason);
                        if (listener != null) {
                            // The remote app's own code is passed through as the failure code, so
                            // its values share the range of the SDK's negative codes such as -300.
                            listener.onFailed(result, order);
                        }
                    }
                }
            }
        };
        // The receiver is registered before the request is sent, so a fast reply is not missed.
        context.registerReceiver(receiver, filter);
        Intent intent = new Intent(ACTION_REMOTE_PAY_REQUEST);
        intent.putExtra("order", JsonUtils.toJson(order));
        // Only the hall answers pay requests, so the order goes to its package alone.
        intent.setPackage("com.selmetix.chesshall");
        context.sendBroadcast(intent);
        Log.e(TAG, "向大厅发送微信支付消息");
    }
}
