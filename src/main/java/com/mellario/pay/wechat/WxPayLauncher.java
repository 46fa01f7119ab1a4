/*
 * Starts a payment in a separate plugin app and routes its answer back to a WxPayResultListener.
 * startPay decodes the order's paymentExt1 JSON into WxPayDatas and copies its fields into a
 * Bundle. It then registers a WxPayResultReceiver for a broadcast whose action is the prepayId,
 * and launches the plugin's explicit activity. The receiver reads activity, callback and prepayId
 * from this object, so those package-visible fields are state shared by both classes; reset drops
 * that state and stops listening.
 */
package com.mellario.pay.wechat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.mellario.pay.wechat.util.JsonUtils2;
import com.mellario.payment.android.model.third.CardResults;
import com.mellario.payment.android.model.third.WxPayDatas;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class WxPayLauncher {

	private Context appContext = null;
	WxPayActivity activity = null;
	WxPayResultListener callback = null;
	String prepayId = null;
	private WxPayResultReceiver receiver = null;

	/**
	 * Exceptions from unregistering, for example when the receiver is already gone, are ignored;
	 * the field is cleared either way, so later calls do nothing.
	 */
	final void unregisterResultReceiver() {
		if (appContext != null && receiver != null) {
			try {
				appContext.unregisterReceiver(receiver);
			} catch (Exception e) {
			}
			receiver = null;
		}
	}

	public final void reset() {
		unregisterResultReceiver();
		callback = null;
		prepayId = null;
	}

	public final void startPay(WxPayActivity activity, CardResults card, WxPayResultListener callback) {
		this.activity = activity;
		appContext = activity.getApplicationContext();
		this.callback = callback;
		WxPayDatas wxPayDatas = JsonUtils2.fromJson(card.getPaymentExt1(), WxPayDatas.class);
		// Missing data, or data that fails checkOK, reports failure synchronously and registers no
		// receiver.
		if (wxPayDatas == null || !wxPayDatas.checkOK()) {
			callback.onResult(false, "订单支付失败！");
			return;
		}
		prepayId = wxPayDatas.prepayId;

		Map<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("appId", wxPayDatas.appId);
		userInfo.put("partnerId", wxPayDatas.partnerId);
		userInfo.put("prepayId", wxPayDatas.prepayId);
		userInfo.put("nonceStr", wxPayDatas.nonceStr);
		userInfo.put("timeStamp", wxPayDatas.timeStamp);
		userInfo.put("packageValue", wxPayDatas.packageValue);
		userInfo.put("sign", wxPayDatas.sign);
		userInfo.put("extData", "app data");

		// The prepayId is also passed as resultAction, the same string used as the broadcast
		// action in the filter below.
		userInfo.put("resultAction", prepayId);

		ComponentName componetName = new ComponentName("com.mellario.pay.wxplugin", "com.mellario.pay.wxplugin.wxapi.WXPayEntryActivity");

		Intent intent = new Intent();
		intent.setComponent(componetName);
		intent.setAction("android.intent.action.VIEW");
		Bundle bundle = new Bundle();
		{
			String key = null;
			Iterator<String> iterator = userInfo.keySet().iterator();
			while (iterator.hasNext()) {
				key = iterator.next();
				// Every value is cast to String, so each WxPayDatas field placed in the map must
				// be a String.
				bundle.putString(key, (String) userInfo.get(key));
			}
		}

		intent.putExtra("data", bundle);

		// Drops a receiver left from an earlier startPay so that only one stays registered.
		if (receiver != null) {
			unregisterResultReceiver();
			receiver = null;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(prepayId);
		receiver = new WxPayResultReceiver(this);
		appContext.registerReceiver(receiver, filter);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		this.activity.startActivity(intent);
		// The receiver sets this flag back to false when the result broadcast arrives.
		this.activity.setStartRequested(true);
	}

}
