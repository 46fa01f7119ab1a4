/*
 * Receives the prepay reply, which is null when the request or its decoding failed.
 */
package com.mellario.pay.wechat.util;

import com.mellario.payment.android.model.common.ResponseInfos;

public interface PrepayCallback {
	public void onResponse(ResponseInfos info);
}
