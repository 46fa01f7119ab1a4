/*
 * Gson type token whose getType() yields ResponseInfos, used by PrepayTask to parse replies.
 */
package com.mellario.pay.wechat.util;

import com.google.gson.reflect.TypeToken;
import com.mellario.payment.android.model.common.ResponseInfos;

final class ResponseInfosType extends TypeToken<ResponseInfos> {
	
	final PrepayTask owner;
	
	ResponseInfosType (PrepayTask owner) {
		super();
		this.owner = owner;
	}
}
