/*
 * onPay saves the context, listener, order and validation flag in fields, then branches on
 * order.SMSPayType. Type 1 builds a parameter map for the carrier module and pays through it. Its
 * asynchronous callback reads the saved fields through succeed and fail, so it reports against
 * whatever the latest onPay stored. Type 2 hands the original arguments to a new QFEhooPay, and
 * any other type fails at once.
 */
package com.selmetix.qfsdk.payment.channel;

import android.app.Activity;
import android.content.Context;

import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.common.QFStatusCode;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.unicom.unicomallsmspayment.Payment;
import com.unicom.unicomallsmspayment.PaymentListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * SMS (phone bill) payment. The server's smsPayType picks the SDK: 1 the carrier SMS module
 * (com.unicom.unicomallsmspayment), 2 the ehoo SDK (QFEhooPay). The server's extraParams give the
 * module's appKey, productId, gameName and cpName.
 */
public class QFSMSPay extends QFPaymentChannel {
    /**
     * Values of order.SMSPayType, as chosen by the server.
     */
    static final int SMS_PAY_TYPE_UNICOM = 1;
    static final int SMS_PAY_TYPE_EHOO = 2;

    /** The carrier module's text when the user leaves without paying. */
    private static final String DES_USER_QUIT = "用户未支付退出";
    /** The carrier module takes order numbers of at most 16 characters. */
    private static final int MAX_ORDER_NO_LENGTH = 16;

    // read by QFAliPay(QFSMSPay)
    Context mcontext;
    /**
     * Saved for the carrier module's callback, which runs after onPay returns.
     */
    QFPaymentListener mlistener;
    QFPaymentOrder morder;
    boolean mneedValidate;

    public QFSMSPay() {
    }

    @Override
    public void onPay(Context context, QFPaymentOrder order, QFPaymentListener listener, boolean needValidate, boolean isQuickly) {
        if (mIsCancelled) {
            return;
        }
        mcontext = context;
        mlistener = listener;
        morder = order;
        mneedValidate = needValidate;

        // Any type other than 1 or 2, such as 0, fails with ERROR_SMS_NO_AVAILABLE_CHANNEL.
        switch (order.SMSPayType) {
            case SMS_PAY_TYPE_UNICOM:
                payByUnicom();
                break;
            case SMS_PAY_TYPE_EHOO:
                // QFEhooPay gets the arguments directly, so the fields set above go unused on this
                // path.
                new QFEhooPay().onPay(context, order, listener, needValidate, isQuickly);
                break;
            default:
                Logger.e("没有可用的短信支付渠道！smsPayType=" + order.SMSPayType);
                fail(QFStatusCode.ERROR_SMS_NO_AVAILABLE_CHANNEL);
                break;
        }
    }

    private void payByUnicom() {
        if (!(mcontext instanceof Activity)) {
            Logger.e("短信支付需要Activity！");
            fail(QFStatusCode.ERROR_SMS_INVALID_PRARMETERS);
            return;
        }
        JSONObject params;
        try {
            params = new JSONObject(morder.serverExtraParams);
        } catch (Exception e) {
            Logger.e("短信支付参数错误！extraParams=" + morder.serverExtraParams, e);
            fail(QFStatusCode.ERROR_SMS_INVALID_PRARMETERS);
            return;
        }
        String orderNo = morder.id;
        // An id longer than 16 characters, say 20, is sent as empty text rather than cut short; a
        // null id is sent the same way.
        if (orderNo == null || orderNo.length() > MAX_ORDER_NO_LENGTH) {
            orderNo = "";
        }
        // The app's label is the fallback gameName when extraParams has none.
        String appName = String.valueOf(mcontext.getApplicationInfo().loadLabel(mcontext.getPackageManager()));

        HashMap<String, String> payInfo = new HashMap<String, String>();
        payInfo.put("appKey", params.optString("appKey"));
        // productId falls back to the order's own; appKey and cpName fall back to empty text.
        payInfo.put("productId", params.optString("productId", morder.productId));
        payInfo.put("productName", morder.productName);
        payInfo.put("gameName", params.optString("gameName", appName));
        payInfo.put("cpName", params.optString("cpName"));
        payInfo.put("customorderno", orderNo);
        payInfo.put("money", String.valueOf(morder.price));

        Payment.pay((Activity) mcontext, payInfo, new PaymentListener() {
            @Override
            public void paymentResult(int payResult, String des) {
                // 0 means paid. A cancel is recognised only by the exact DES_USER_QUIT text and
                // calls both onCancel overloads; any other result fails with FAILED.
                if (payResult == 0) {
                    succeed();
                } else if (DES_USER_QUIT.equals(des)) {
                    if (mlistener != null) {
                        mlistener.onCancel();
                        mlistener.onCancel(morder);
                    }
                } else {
                    Logger.e("短信支付失败：" + des);
                    fail(QFStatusCode.FAILED);
                }
            }
        });
    }

    private void succeed() {
        // With needValidate, the order goes to the server check with the saved listener instead of
        // reporting success here.
        if (mneedValidate) {
            validateOrderWithServer(morder, mlistener);
        } else if (mlistener != null) {
            mlistener.onSuccess(morder);
        }
    }

    private void fail(int code) {
        if (mlistener != null) {
            mlistener.onFailed(code, morder);
        }
    }
}
