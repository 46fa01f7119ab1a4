/*
 * Timer task with the same timeout check: if smsSent is still false, it sets it and posts message
 * 2 to the main activity's handler.
 */
package com.unicom.unicomallsmspayment;

import java.util.TimerTask;

final class PaymentTimeoutTask extends TimerTask {
    private SshellSMSMainActivity activity;

    PaymentTimeoutTask(SshellSMSMainActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        if (!this.activity.smsSent) {
            this.activity.setSMSSent(true);
            this.activity.handler.sendEmptyMessage(2);
        }
    }
}
