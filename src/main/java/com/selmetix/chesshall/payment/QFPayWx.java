/*
 * Starts a WeChat app payment from an order whose serverExtraParams hold a JSON object with appId,
 * partnerId, prepayId, nonceStr, timeStamp, packageValue and sign. It registers the appId with the
 * WeChat open SDK and checks the supported API level of the installed WeChat. Only then does it
 * send a PayReq. Failures are not thrown but reported through a broadcast.
 */
package com.selmetix.chesshall.payment;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class QFPayWx {
    /**
     * Receivers of this action read "result", which is -1 for both failure paths, and "tip" when
     * the version check fails.
     */
    private static final String ACTION_REMOTE_PAY_RESULT = "com.selmetix.cashier.wx_result";

    private IWXAPI api;

    // 取消支付请求
    protected boolean mIsCancelled = false;

    String TAG = QFPayWx.class.getSimpleName();

    @SuppressWarnings("deprecation")
    public void onPay(Context context, QFPaymentOrder order) {
        try {
            Logger.e("order.serverExtraParams"+order.serverExtraParams);
            JSONObject json = new JSONObject(order.serverExtraParams);
            // A new API object is created on every call from the order's appId, and the same appId
            // is then registered.
            api = WXAPIFactory.createWXAPI(context,
                    json.getString("appId"));
            api.registerApp(json.getString("appId"));
            // Below this minimum no request is sent; the user sees a toast instead.
            boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
            if (!isPaySupported) {
                String tip = "请安装最新版本微信!";
                Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
                Logger.e(tip);

                // 返回结果
                Intent intent = new Intent(ACTION_REMOTE_PAY_RESULT);
                intent.putExtra("result", -1);
                intent.putExtra("tip", tip);
                context.sendBroadcast(intent);
                return;
            }
            // Every field is read with getString, so any missing key throws JSONException and ends
            // in the catch branch.
            PayReq request = new PayReq();
            request.appId = json.getString("appId");
            request.partnerId = json.getString("partnerId");
            request.prepayId = json.getString("prepayId");
            request.nonceStr = json.getString("nonceStr");
            request.timeStamp = json.getString("timeStamp");
            request.packageValue = json.getString("packageValue");
            request.sign = json.getString("sign");
            api.sendReq(request);
        } catch (Exception e) {
            // Catches JSON parsing and SDK errors alike; this broadcast carries no "tip" extra.
            Log.e(TAG, "微信支付 failed!", e);

            // 返回结果
            Intent intent = new Intent(ACTION_REMOTE_PAY_RESULT);
            intent.putExtra("result", -1);
            context.sendBroadcast(intent);
        }
    }

}
