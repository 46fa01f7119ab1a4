/*
 * Handles the sent-status broadcast of a payment SMS for SshellSMSMainActivity, reading and
 * writing that activity's package-private fields directly. A broadcast counts only if its action
 * is ACTION_SMS_SEND and its token equals the activity's current sendToken. While resultHandled is
 * false, RESULT_OK marks the payment successful, adds the price to the stored monthly total and
 * opens the success screen, and any other result code opens the failure screen. In both cases the
 * send-timeout timer and task are then cancelled and cleared.
 */
package com.unicom.unicomallsmspayment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unicom.unicomallsmspayment.utiltools.ResourceTool;

import java.util.Calendar;

public class SshellSMSMainActivity$SMSReceiver extends BroadcastReceiver {
	private SshellSMSMainActivity activity;

	public SshellSMSMainActivity$SMSReceiver(
			SshellSMSMainActivity mSshellMainActivity) {		
		this.activity = mSshellMainActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int resultCode = getResultCode();
		if (action.equals(SshellSMSMainActivity.ACTION_SMS_SEND)) {
			String token = intent.getStringExtra(SshellSMSMainActivity.EXTRA_SEND_TOKEN);
			// A null sendToken or a token from another send returns here and leaves the flags and
			// timers untouched.
			if (activity.sendToken == null || !activity.sendToken.equals(token)) {
				return;
			}
			if (resultCode == Activity.RESULT_OK) {
				if (!activity.resultHandled) {
					activity.smsSent = true;
					activity.paySuccess = true;
					Calendar now = Calendar.getInstance();
					// The year is followed by Calendar's zero-based month index with no separator.
					// onCreate builds the same string to decide whether PAY_MONEY still belongs to
					// the current month.
					String currentMonth = "" + now.get(Calendar.YEAR)+now.get(Calendar.MONTH);
					int payMoney = ResourceTool.getIntShareData(activity, SshellSMSMainActivity.PAY_MONEY);
					payMoney += activity.moneyAmount;
					ResourceTool.setIntShareData(activity, SshellSMSMainActivity.PAY_MONEY, payMoney);
					ResourceTool.setShareData(activity, SshellSMSMainActivity.PAY_MONTH, currentMonth);
					
					long currentTime = System.currentTimeMillis();
					ResourceTool.setLongShareData(activity, SshellSMSMainActivity.PAY_TIME_LONG, currentTime);				
					
					if(activity.progressDialog.isShowing()) {
						activity.progressDialog.dismiss();
					}
					
					Intent successi = new Intent(activity, SshellSMSSuccessActivity.class);
					successi.putExtra("costMoney", SshellSMSMainActivity.mCostMoney);
					activity.startActivityForResult(successi, 2000);					
				}
			} else {				
				if (!activity.resultHandled) {
					activity.smsSent = true;
					activity.paySuccess = false;
					if(activity.progressDialog.isShowing()) {
						activity.progressDialog.dismiss();
					}
					Intent faildi = new Intent(activity, SshellSMSFaildActivity.class);
					faildi.putExtras(activity.extras);
					activity.startActivityForResult(faildi, 3000);	
				}
			}
			if (activity.sendTimeoutTimer != null) {
				activity.sendTimeoutTimer.cancel();
				activity.sendTimeoutTimer = null;
			}
			if (activity.sendTimeoutTask != null) {
				activity.sendTimeoutTask.cancel();
				activity.sendTimeoutTask = null;
			}
		}
	}
}
