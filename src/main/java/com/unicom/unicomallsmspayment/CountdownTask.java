/*
 * Timer task that, on every run, posts message 8 to the main activity's handler, so each countdown
 * tick is handled on that handler's thread rather than the timer thread.
 */
package com.unicom.unicomallsmspayment;

import java.util.TimerTask;

final class CountdownTask extends TimerTask {
    private SshellSMSMainActivity activity;

    CountdownTask(SshellSMSMainActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.handler.sendEmptyMessage(8);
    }
}
