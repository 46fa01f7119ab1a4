/*
 * Background job that asks the server for payment configuration and turns the answer into messages
 * on Payment.resultHandler. It posts request fields read from Payment's static state. On a good
 * reply it caches the limit, list and flags in shared data. On a build error, a parse error or a
 * non-zero resultCode it replays the last cached flags instead. Every path first sends code 0,
 * which PaymentHandler uses to dismiss the progress dialog. It then sends one of 1 (show the init
 * dialog), 2 (open the SMS payment screen) or 3 (report the carried text to the listener).
 */
package com.unicom.unicomallsmspayment;

import android.os.Message;

import com.unicom.unicomallsmspayment.utiltools.HttpUtil;
import com.unicom.unicomallsmspayment.utiltools.ResourceTool;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class PayConfigRequest implements Runnable {
	
	@Override
	public final void run() {
		JSONObject jsonObject = new JSONObject();
		String msg;
		try {
			jsonObject.put("serverid", "setPayConfOffline");
			jsonObject.put("appId", String.valueOf(Payment.payParams.get("appKey")));
			jsonObject.put("productId", String.valueOf(Payment.payParams.get("productId")));
			jsonObject.put("payVer", "31");
			jsonObject.put("IMSI", ResourceTool.getSubscriberId(Payment.activity));
			jsonObject.put("IMEI", ResourceTool.getDeviceId(Payment.activity));
			jsonObject.put("actName", Payment.getActivity(Payment.activity));
			jsonObject.put("appName", String.valueOf(Payment.payParams.get("gameName")));
			jsonObject.put("phoneNumber", Payment.phoneNumber);
			jsonObject.put("money", String.valueOf(Payment.payParams.get("money")));
		} catch (JSONException e1) {
			e1.printStackTrace();
			Payment.resultHandler.sendEmptyMessage(0);
			if (ResourceTool.getIntShareData(Payment.activity, "sdk_available_flag") == 0) {
				if (ResourceTool.getIntShareData(Payment.activity, "twiCon") == 0) {
					Payment.resultHandler.sendEmptyMessage(1);
				} else {
					Payment.resultHandler.sendEmptyMessage(2);
				}
			} else {
				String msgString = ResourceTool.getShareData(Payment.activity, "purAuthDesc");
				Message message = new Message();
				message.what = 3;
				message.obj = msgString;
				Payment.resultHandler.sendMessage(message);
			}
			return;
		}
		
		String resultInfo = HttpUtil.sendHttpEncodeMsg(jsonObject);
		JSONTokener jsonTokener = new JSONTokener(resultInfo);
		try {
			// Each getInt or getString below throws JSONException on a missing or mistyped key,
			// which sends control to the cached fallback in the catch block. All fields are read
			// before any is stored, so a partial reply caches nothing.
			JSONObject jsonObject0 = (JSONObject) jsonTokener.nextValue();
			if (jsonObject0.getInt("resultCode") == 0) {
				int twi_con = jsonObject0.getInt("twiCon");
				int pur_auth = jsonObject0.getInt("purAuth");
				try {
					// purAuthDesc arrives URL-encoded; msg becomes empty if decoding fails.
					msg = URLDecoder.decode(jsonObject0.getString("purAuthDesc"), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					msg = "";
				}
				int payLimit = jsonObject0.getInt("payLimit");
				String payList = jsonObject0.getString("payList");
				ResourceTool.setIntShareData(Payment.activity, "pay_limit", payLimit);
				ResourceTool.setShareData(Payment.activity, "pay_list", payList);
				ResourceTool.setIntShareData(Payment.activity, "twiCon", twi_con);
				Payment.resultHandler.sendEmptyMessage(0);
				// Example: purAuth 0 with twiCon 0 sends codes 0 then 1, while twiCon 1 sends 0
				// then 2. purAuth 0 is also cached, so later fallbacks take the same branch.
				if (pur_auth == 0) {
					if (twi_con == 0) {
						Payment.resultHandler.sendEmptyMessage(1);
					} else {
						Payment.resultHandler.sendEmptyMessage(2);
					}
					ResourceTool.setIntShareData(Payment.activity, "sdk_available_flag", pur_auth);
				} else if (pur_auth == 2) {
					Message message = new Message();
					message.what = 3;
					message.obj = msg;
					Payment.resultHandler.sendMessage(message);
				} else {
					// Any other purAuth value is cached with its text, so later fallbacks report
					// that same text through code 3.
					ResourceTool.setIntShareData(Payment.activity, "sdk_available_flag", pur_auth);
					ResourceTool.setShareData(Payment.activity, "purAuthDesc", msg);
					Message message = new Message();
					message.what = 3;
					message.obj = msg;
					Payment.resultHandler.sendMessage(message);
				}
			} else {
				Payment.resultHandler.sendEmptyMessage(0);
				if (ResourceTool.getIntShareData(Payment.activity, "sdk_available_flag") == 0) {
					if (ResourceTool.getIntShareData(Payment.activity, "twiCon") == 0) {
						Payment.resultHandler.sendEmptyMessage(1);
					} else {
						Payment.resultHandler.sendEmptyMessage(2);
					}
				} else {
					String msgString = ResourceTool.getShareData(Payment.activity, "purAuthDesc");
					Message message = new Message();
					message.what = 3;
					message.obj = msgString;
					Payment.resultHandler.sendMessage(message);
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			Payment.resultHandler.sendEmptyMessage(0);
			if (ResourceTool.getIntShareData(Payment.activity, "sdk_available_flag") == 0) {
				if (ResourceTool.getIntShareData(Payment.activity, "twiCon") == 0) {
					Payment.resultHandler.sendEmptyMessage(1);
				} else {
					Payment.resultHandler.sendEmptyMessage(2);
				}
			} else {
				String msgString = ResourceTool.getShareData(Payment.activity, "purAuthDesc");
				Message message = new Message();
				message.what = 3;
				message.obj = msgString;
				Payment.resultHandler.sendMessage(message);
			}
		}
	}
}
