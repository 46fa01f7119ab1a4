/*
 * Receives the prepay order response. A null response, a code other than 200, or data that does
 * not parse into CardResults sends message 5, the order failure alert. Otherwise the parsed
 * CardResults is stored on WxPay and payment is attempted, which proceeds only once the plugin is
 * also ready.
 */
package com.mellario.pay.wechat;

import com.mellario.pay.wechat.util.JsonUtils2;
import com.mellario.pay.wechat.util.PrepayCallback;
import com.mellario.payment.android.model.common.ResponseInfos;
import com.mellario.payment.android.model.third.CardResults;

final class PayResponseListener implements PrepayCallback {
    final WxPay owner;

    PayResponseListener(WxPay aOwner) {
        this.owner = aOwner;
    }

    @Override
    public final void onResponse(ResponseInfos aResponseInfos) {
        if (aResponseInfos == null) {
            this.owner.handler.sendEmptyMessage(5);
        } else {
            CardResults obj = JsonUtils2.fromJson(
                    aResponseInfos.getResponseData(),
                    new CardResultsTypeToken(this.owner).getType()
            );
            if ((aResponseInfos.getMsgCode() == 200)
                    && (obj != null)) {
                this.owner.cardResults = obj;
                this.owner.startPaymentIfReady();
            } else {
                this.owner.handler.sendEmptyMessage(5);
            }
        }
    }
}
