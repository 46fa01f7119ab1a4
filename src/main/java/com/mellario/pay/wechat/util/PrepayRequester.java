/*
 * Fetches a prepay response once and caches it. requestPrepay builds a CardOrders from the order
 * string and device data, passes it through DataProcess.a and hands it to a PrepayTask on a new
 * thread. That task fills response and notifies listener, both shared with it; reset clears them
 * so the next call posts again.
 */
package com.mellario.pay.wechat.util;

import android.content.Context;

import com.mellario.payment.android.model.common.ResponseInfos;
import com.mellario.payment.android.model.common.TerminalInfos;
import com.mellario.payment.android.model.third.CardOrders;
import com.mellario.payment.android.util.DataProcess;

import java.util.HashMap;
import java.util.Map;

public final class PrepayRequester {
	
	PrepayCallback listener = null;
	ResponseInfos response = null;
	
	public final void reset () {
		listener = null;
		response = null;
	}
	
	public final void requestPrepay(Context context, String orderString, PrepayCallback listener) {
		// A cached reply goes straight to the new listener on the calling thread, and no request
		// is sent.
		if (response != null) {
			if (listener != null) {
				listener.onResponse(response);
			}
			return;
		}
		this.listener = listener;
		
		Map<String, String> cpOrderInfoMap = getTestOrderInfo(orderString);
		// Price stays 2.00 when the map is null or lacks a parseable price, since the resulting
		// exception is caught.
		double priceInYuan = 2.00d;
		try {
			priceInYuan = Double.parseDouble(cpOrderInfoMap.get("price"));
		} catch (Exception e) {
		}
		
		final String dataString = DataProcess.a(JsonUtils2.toJson(fillTerminalInfos(context, priceInYuan, cpOrderInfoMap)));
			new Thread(new PrepayTask(this, context, dataString)).start();
	}
	
	static {
		// Failures to load either native library are ignored.
		try{
			System.loadLibrary("mylib");
			System.loadLibrary("local");
		} catch(Throwable e){
		}
	}

	private static Map<String, String> getTestOrderInfo(String orderString) {
		if (orderString == null || orderString.length() == 0) {
			return null;
		}
		Map<String,String> cpOrderInfoMap = new HashMap<String, String>();
		{
			final String[] splitStrings = orderString.split("&");
			// E.g. "price=1.5&id=a&id=b&x" gives {price=1.5, id=a,b}; "x" has no '=' and is
			// dropped, and splitting at the first '=' lets values contain '='.
			for (String s : splitStrings) {
				final int index = s.indexOf("=");
				if (-1 == index) {
					continue;
				}
				String key = s.substring(0, index).trim();// 去掉首尾空格
				String value = s.substring(index + 1);// 不要去掉首尾空格
				String oldValue = cpOrderInfoMap.get(key);
				if (null == oldValue) {
					// Only a key's first value turns "null" into empty; a later one is appended,
					// so "k=null&k=b" gives ",b".
					if("null".equals(value)){
						value = "";
					}
					cpOrderInfoMap.put(key, value);
				} else {
					cpOrderInfoMap.put(key, oldValue + "," + value);// 重复的键用逗号拼接
				}
			}
			
			return cpOrderInfoMap;
		}
	}

	private static CardOrders fillTerminalInfos(Context context, double priceInYuan, Map<String,String> cpOrderInfoMap) {
		TerminalInfos ti = PhoneInfos.getInstance(context);
		// The JSON round trip copies PhoneInfos fields whose names match CardOrders fields.
		String json = JsonUtils2.toJson(ti);
		CardOrders cards = JsonUtils2.fromJson(json, CardOrders.class);

		cards.setCardAmount(priceInYuan);
		cards.setCardIndex(89);
		cards.setParentCardIndex(89);
		cards.setPaymentExt1("wxpay_plugin");
		cards.setPayMethod("3rd");
		cards.setCpOrderInfoMap(cpOrderInfoMap);
		return cards;
	}
}
