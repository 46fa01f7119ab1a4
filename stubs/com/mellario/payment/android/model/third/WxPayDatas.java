// Stand-in for the mellario pay server's WeChat prepay data (read by Gson from
// CardResults.paymentExt1), handed to the pay plugin.
package com.mellario.payment.android.model.third;

import android.text.TextUtils;

public class WxPayDatas {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;

	/** True when every field the plugin needs is present. */
	public boolean checkOK() {
		return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(partnerId)
				&& !TextUtils.isEmpty(prepayId) && !TextUtils.isEmpty(nonceStr)
				&& !TextUtils.isEmpty(timeStamp) && !TextUtils.isEmpty(packageValue)
				&& !TextUtils.isEmpty(sign);
	}
}
