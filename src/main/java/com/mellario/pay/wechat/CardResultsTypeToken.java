/*
 * Subclasses Gson's TypeToken so that getType() yields the CardResults type, which
 * PayResponseListener passes to JsonUtils2.fromJson.
 */
package com.mellario.pay.wechat;

import com.google.gson.reflect.TypeToken;
import com.mellario.payment.android.model.third.CardResults;

final class CardResultsTypeToken extends TypeToken<CardResults> {
    final WxPay owner;

    CardResultsTypeToken(WxPay aOwner) {
        super();
        this.owner = aOwner;
    }
}
