// Stand-in for the Brinetec bank-card pay plugin's entry activity. It takes the order (extra
// "upPay.Req") and answers at once on the action named by extra "Broadcast" with "upPay.Rsp":
// the order is unpaid (Status "01"), which reaches the payment's failure callback; only a test's
// own setPaid(true) call answers paid (Status "02").
package com.brinetec.android.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class BrinetecPluginLoadingActivity extends Activity {
	private static final String TAG = "BrinetecPluginLoading";

	private static boolean sPaid = false;

	/** For tests only. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String action = getIntent().getStringExtra("Broadcast");
		if (action != null) {
			Intent result = new Intent(action);
			result.setPackage(getPackageName());
			result.putExtra("upPay.Rsp", "{\"respCode\":\"0000\",\"respDesc\":\"\",\"Status\":\""
					+ (sPaid ? "02" : "01") + "\"}");
			sendBroadcast(result);
		} else {
			Log.e(TAG, "no Broadcast extra, nothing to answer");
		}
		finish();
	}
}
