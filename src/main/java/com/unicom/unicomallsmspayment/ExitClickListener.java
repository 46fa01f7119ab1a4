/*
 * View click handler that reports an unpaid exit with result code 1 to the main activity's static
 * payment listener, then finishes that activity.
 */
package com.unicom.unicomallsmspayment;

import android.view.View;

final class ExitClickListener implements View.OnClickListener {
    private SshellSMSMainActivity activity;

    ExitClickListener(SshellSMSMainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View v) {
        SshellSMSMainActivity.listener.paymentResult(1, "用户未支付退出");
        this.activity.finish();
    }
}
