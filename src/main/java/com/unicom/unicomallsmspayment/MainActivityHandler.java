/*
 * Main activity's message handler, which runs every UI step of the payment flow on its own thread,
 * chosen by message code. Timer tasks post 2 for a timeout and 8 for a countdown tick, and other
 * codes dismiss the wait dialog, show exit dialogs, open the success or failure screens, or check
 * the monthly limit and load SMS parameters. It reads and writes shared fields on the activity
 * (smsSent, smsParams, countdownSeconds, the timer and task, the pay button) and shared-preference
 * counters through ResourceTool.
 */
package com.unicom.unicomallsmspayment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.unicom.smspurchase.PurSecurityIF;
import com.unicom.unicomallsmspayment.utiltools.ResourceTool;
import com.unicom.unicomallsmspayment.utiltools.UiFunctions;

import java.util.Calendar;

final class MainActivityHandler extends Handler {
    private SshellSMSMainActivity activity;

    MainActivityHandler(SshellSMSMainActivity sshellSMSMainActivity) {
        this.activity = sshellSMSMainActivity;
    }

    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // Code 0 ends the wait that PayClickListener starts with its progress dialog.
            case 0:
                this.activity.progressDialog.dismiss();
                return;
            case 1:
                UiFunctions.exitDialog(this.activity, "商品已过期", 1);
                return;
            case 2:
                // Setting smsSent first makes any timeout task that runs later skip posting a
                // second timeout message.
                this.activity.setSMSSent(true);
                if (this.activity.smsReceiver != null) {
                    try {
                        // unregisterReceiver throws if the receiver is not registered, so the
                        // exception is caught and the exit dialog is still shown.
                        this.activity.unregisterReceiver(this.activity.smsReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                UiFunctions.exitDialog(this.activity, "支付超时", 1);
                return;
            case 3:
                UiFunctions.exitDialog(this.activity, "获取SIM卡状态失败", 1);
                return;
            case 4:
                Intent intent = new Intent(this.activity, SshellSMSSuccessActivity.class);
                intent.putExtra("costMoney", SshellSMSMainActivity.mCostMoney);
                // Request code 2000 identifies the success screen when the activity gets the
                // result back.
                this.activity.startActivityForResult(intent, 2000);
                return;
            case 5:
                if (msg.obj != null) {
                    Toast.makeText(this.activity, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
                }
                Intent intent2 = new Intent(this.activity, SshellSMSFaildActivity.class);
                // The activity's original extras are passed on so the failure screen gets the same
                // payment data; its back or retry buttons answer with result code 3000.
                intent2.putExtras(this.activity.extras);
                this.activity.startActivityForResult(intent2, 3000);
                return;
            case 6:
                // Calendar field 1 is YEAR and field 2 is the zero-based MONTH, joined with no
                // padding to form the key compared with the stored "pay_month".
                Calendar now = Calendar.getInstance();
                String nowYear = "" + now.get(1);
                String nowMonth = "" + now.get(2);
                if ((nowYear + nowMonth).equals(ResourceTool.getShareData(this.activity, "pay_month"))) {
                    // Within the stored month, the spent total plus this amount must not exceed
                    // the limit; for example, 90 spent plus 20 against a limit of 100 gives 110
                    // and stops the payment.
                    if (ResourceTool.getIntShareData(this.activity, "sshellpay_money") + this.activity.moneyAmount > ResourceTool.getIntShareData(this.activity, "pay_limit")) {
                        UiFunctions.exitDialog(this.activity, "对不起，已经超出月限额", 1);
                        return;
                    }
                } else {
                    // A different month means a new period, so the spent total goes back to 0;
                    // "pay_month" itself is not written here.
                    ResourceTool.setIntShareData(this.activity, "sshellpay_money", 0);
                }
                String payData = ResourceTool.getShareData(this.activity, "pay_list");
                // SIM type 0 and type 2 load parameters under different carrier tags, type 1 and
                // any other value load nothing, and a null result ends the flow with an error
                // dialog.
                if (SshellSMSMainActivity.SIMType == 0) {
                    this.activity.smsParams = PurSecurityIF.gettelecomXmlStringLoad(this.activity, SshellSMSMainActivity.mCostMoney, payData, "unicom");
                    if (this.activity.smsParams == null) {
                        UiFunctions.exitDialog(this.activity, "获取支付信息错误", 1);
                        return;
                    }
                    return;
                } else if (SshellSMSMainActivity.SIMType == 2) {
                    this.activity.smsParams = PurSecurityIF.gettelecomXmlStringLoad(this.activity, SshellSMSMainActivity.mCostMoney, payData, "telecom");
                    if (this.activity.smsParams == null) {
                        UiFunctions.exitDialog(this.activity, "获取支付信息错误", 1);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 7:
                this.activity.showPromptDialog();
                return;
            case 8:
                // Each tick lowers the count by one; starting from 3, ticks show 2, 1 and 0 on a
                // disabled button, and the fourth tick reaches -1 and enables it.
                this.activity.countdownSeconds = this.activity.countdownSeconds - 1;
                if (this.activity.countdownSeconds >= 0) {
                    this.activity.payButton.setEnabled(false);
                    this.activity.payButton.setBackgroundResource(ResourceTool.GetResourceId(this.activity, "sshellpay_cont_button", "drawable"));
                    this.activity.payButton.setText("确认（" + this.activity.countdownSeconds + "）");
                    return;
                }
                this.activity.payButton.setEnabled(true);
                // The enabled background depends on SIM type 0, 1 or 2; any other value keeps the
                // countdown background.
                if (SshellSMSMainActivity.SIMType == 0) {
                    this.activity.payButton.setBackgroundResource(ResourceTool.GetResourceId(this.activity, "sshellpay_chinaunicom_paymentbutton_selector", "drawable"));
                } else if (SshellSMSMainActivity.SIMType == 1) {
                    this.activity.payButton.setBackgroundResource(ResourceTool.GetResourceId(this.activity, "sshellpay_chinamobile_paymentbutton_selector", "drawable"));
                } else if (SshellSMSMainActivity.SIMType == 2) {
                    this.activity.payButton.setBackgroundResource(ResourceTool.GetResourceId(this.activity, "sshellpay_chinatele_paymentbutton_selector", "drawable"));
                }
                this.activity.payButton.setText("确认");
                // Cancelling and clearing both timer and task stops further code-8 messages once
                // the countdown is over.
                if (this.activity.countdownTimer != null) {
                    this.activity.countdownTimer.cancel();
                    this.activity.countdownTimer = null;
                }
                if (this.activity.countdownTask != null) {
                    this.activity.countdownTask.cancel();
                    this.activity.countdownTask = null;
                    return;
                }
                return;
            default:
                return;
        }
    }
}
