/*
 * Pay button handler that, while the activity allows payment, turns payment off, shows a wait
 * dialog and asks the activity to send the payment SMS.
 */
package com.unicom.unicomallsmspayment;

import android.view.View;

import com.unicom.unicomallsmspayment.utiltools.UiFunctions;

final class PayClickListener implements View.OnClickListener {
    private SshellSMSMainActivity activity;

    PayClickListener(SshellSMSMainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View v) {
        if (this.activity.canPay) {
            // canPay is cleared before sending, so a second tap during the send is ignored until
            // something sets it back to true.
            this.activity.setCanPay(false);
            UiFunctions.startWaitDialog("短信支付中", this.activity.progressDialog, this.activity);
            this.activity.sendSMS();
        }
    }
}
