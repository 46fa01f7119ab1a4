/*
 * Timer task that, if no SMS has been sent yet, marks it as sent and posts message 2 so the
 * handler shows the timeout dialog.
 */
package com.unicom.unicomallsmspayment;

import java.util.TimerTask;

final class PaymentTimeoutCheckTask extends TimerTask {
    private SshellSMSMainActivity activity;

    PaymentTimeoutCheckTask(SshellSMSMainActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        if (!this.activity.smsSent) {
            // Marking smsSent here, and again in the handler, means only the first timeout check
            // posts message 2.
            this.activity.setSMSSent(true);
            this.activity.handler.sendEmptyMessage(2);
        }
    }
}
