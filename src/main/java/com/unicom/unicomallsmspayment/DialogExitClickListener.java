/*
 * Dialog button handler that closes the dialog, reports an unpaid exit to the main activity's
 * static payment listener and then finishes the activity it was given.
 */
package com.unicom.unicomallsmspayment;

import android.content.DialogInterface;

final class DialogExitClickListener implements DialogInterface.OnClickListener {
    private SshellSMSMainActivity activity;

    DialogExitClickListener(SshellSMSMainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialogInterface, int _which) {
        dialogInterface.dismiss();
        // Result code 1 plus a message is the unpaid-exit report; it is sent before finish() so
        // the listener hears it while the activity is still alive.
        SshellSMSMainActivity.listener.paymentResult(1, "用户未支付退出");
        this.activity.finish();
    }
}
