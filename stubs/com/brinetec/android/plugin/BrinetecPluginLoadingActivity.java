// Stand-in for the Brinetec bank-card pay plugin's entry activity (its web page is not here). It takes
// the order (extra "upPay.Req"), asks for the card PIN on the plugin's keyboard (PasswordKeyboard, its
// result through JsBridge) and answers on the action named by extra "Broadcast" with "upPay.Rsp": the
// order is unpaid (Status "01"), which reaches the payment's failure callback; only a test's own
// setPaid(true) call answers paid (Status "02"). Back before a PIN is given answers "W101" (cancelled).
package com.brinetec.android.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.brinetec.android.plugin.bridge.JsBridge;
import com.brinetec.android.plugin.keyboard.PasswordKeyboard;

import org.json.JSONObject;

public class BrinetecPluginLoadingActivity extends Activity implements JsBridge {
	private static final String TAG = "BrinetecPluginLoading";
	private static final int PIN_LENGTH = 6;

	private static boolean sPaid = false;

	private boolean mAnswered = false;

	/** For tests only. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FrameLayout root = new FrameLayout(this);
		setContentView(root);
		String salt = "";
		try {
			salt = new JSONObject(getIntent().getStringExtra("upPay.Req")).optString("orderId");
		} catch (Exception e) {
			Log.e(TAG, "bad upPay.Req", e);
		}
		final String orderId = salt;
		root.post(new Runnable() {
			@Override
			public void run() {
				PasswordKeyboard.show2(BrinetecPluginLoadingActivity.this, root, "pin", BrinetecPluginLoadingActivity.this,
						PIN_LENGTH, PIN_LENGTH, orderId);
			}
		});
	}

	/** The PIN keyboard's result: with or without a PIN block, the card is not charged here. */
	@Override
	public void exeJsMethodFromFuncs(String callbackId, int code, String msg, int length, String data) {
		Log.e(TAG, "pin " + callbackId + ": code " + code + " " + msg);
		answer("0000", sPaid ? "02" : "01");
	}

	@Override
	public void onBackPressed() {
		answer("W101", "");
		super.onBackPressed();
	}

	private void answer(String respCode, String status) {
		String action = getIntent().getStringExtra("Broadcast");
		if (mAnswered || action == null) {
			return;
		}
		mAnswered = true;
		Intent result = new Intent(action);
		result.setPackage(getPackageName());
		result.putExtra("upPay.Rsp", "{\"respCode\":\"" + respCode + "\",\"respDesc\":\"\",\"Status\":\"" + status + "\"}");
		sendBroadcast(result);
		finish();
	}
}
