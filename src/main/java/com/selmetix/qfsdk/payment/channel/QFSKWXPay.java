/*
 * onPay checks for cancellation and that the context is an Activity, builds and signs the order
 * string from the order and the server's JSON, then starts the plugin with a callback. Each exit
 * makes at most one listener call. A cancelled channel returns silently, and success with
 * needValidate hands off to validateOrderWithServer.
 */
package com.selmetix.qfsdk.payment.channel;

import android.app.Activity;
import android.content.Context;

import com.mellario.pay.wechat.WxPay;
import com.mellario.pay.wechat.util.SkyPaySignerInfos;
import com.mellario.pay.wechat.util.WxPayCallBack;
import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.common.QFStatusCode;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;

import org.json.JSONObject;

/**
 * WeChat pay through the WeChat pay plugin (com.mellario.pay.wechat). The order string is signed
 * here with the merchant data from the server's extraParams (merchantId, merchantPasswd, appId,
 * notifyAddress, appName, appVersion, payType); the price is in yuan.
 */
public class QFSKWXPay extends QFPaymentChannel {

    public QFSKWXPay() {
    }

    @Override
    public void onPay(Context context, final QFPaymentOrder order, final QFPaymentListener listener, final boolean needValidate, boolean isQuickly) {
        if (mIsCancelled) {
            return;
        }
        // startPay needs an Activity, so any other Context fails at once with FAILED.
        if (!(context instanceof Activity)) {
            Logger.e("微信支付需要Activity！");
            if (listener != null) {
                listener.onFailed(QFStatusCode.FAILED, order);
            }
            return;
        }
        String info;
        // getString throws when merchantId, merchantPasswd or appId is missing, and unparsable
        // JSON throws too; both end in the catch below. The optString keys fall back to empty text
        // instead.
        try {
            JSONObject params = new JSONObject(order.serverExtraParams);
            SkyPaySignerInfos signer = new SkyPaySignerInfos();
            signer.setMerchantId(params.getString("merchantId"));
            signer.setMerchantPasswd(params.getString("merchantPasswd"));
            signer.setAppId(params.getString("appId"));
            signer.setNotifyAddress(params.optString("notifyAddress"));
            signer.setAppName(params.optString("appName"));
            // appVersion falls back to the order's game version when the server leaves it out.
            signer.setAppVersion(params.optString("appVersion", order.gameVersion));
            signer.setPayType(params.optString("payType"));
            signer.setPrice(String.valueOf(order.price));
            signer.setOrderId(order.id);
            info = signer.getOrderString();
        } catch (Exception e) {
            Logger.e("微信支付参数错误！extraParams=" + order.serverExtraParams, e);
            if (listener != null) {
                listener.onFailed(QFStatusCode.FAILED, order);
            }
            return;
        }

        WxPay.getInstance().startPay((Activity) context, info, new WxPayCallBack() {
            @Override
            public void onCallBack(int resultCode) {
                // Only PAY_SUCC counts as paid; every other result code goes to onFailed, as there
                // is no cancel path here.
                if (resultCode == WxPay.PAY_SUCC) {
                    if (needValidate) {
                        // The listener is passed on to the server check instead of being told of
                        // success here.
                        validateOrderWithServer(order, listener);
                    } else if (listener != null) {
                        listener.onSuccess(order);
                    }
                } else {
                    Logger.e("微信支付失败！resultCode=" + resultCode);
                    if (listener != null) {
                        listener.onFailed(QFStatusCode.FAILED, order);
                    }
                }
            }
        });
    }
}
