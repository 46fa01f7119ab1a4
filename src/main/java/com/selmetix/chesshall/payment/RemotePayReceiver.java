/*
 * Takes a broadcast whose "order" extra is a JSON order, turns it into a QFPaymentOrder and passes
 * channel 10 orders to QFPayWx. A missing or empty extra does nothing.
 */
package com.selmetix.chesshall.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.selmetix.qfsdk.utils.JsonUtils;

/**
 * 远程支付Receiver
 */
public class RemotePayReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.e("接收到SDK发过来的支付请求");
		// 获取发过来的订单
		String strOrder = intent.getStringExtra("order");
		if (strOrder != null && !strOrder.isEmpty()) {
			// JSON转对象
			QFPaymentOrder order = JsonUtils.fromJson(strOrder,	QFPaymentOrder.class);
			// Only channel id 10 is handled; orders on any other channel are ignored without a
			// result broadcast.
			if (order.payChannelId == 10) {
				Logger.e("分辨出是微信支付请求");
				// 微信
				QFPayWx thirdPartySdk = new QFPayWx();
				thirdPartySdk.onPay(context,order);
			}
		}
	}

}
