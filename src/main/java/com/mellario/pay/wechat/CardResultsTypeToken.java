package com.mellario.pay.wechat;

import com.mellario.pay.wechat.util.gson.reflect.TypeToken;
import com.mellario.payment.android.model.third.CardResults;

final class CardResultsTypeToken extends TypeToken<CardResults> {
    final WxPay owner;

    CardResultsTypeToken(WxPay aOwner) {
        super();
        this.owner = aOwner;
    }
}
