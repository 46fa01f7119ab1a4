/*
 * Close button handler for the success screen that finishes that screen without setting any
 * result.
 */
package com.unicom.unicomallsmspayment;

import android.view.View;

final class SuccessActivityCloseClickListener implements View.OnClickListener {
    private SshellSMSSuccessActivity activity;

    SuccessActivityCloseClickListener(SshellSMSSuccessActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View v) {
        this.activity.finish();
    }
}
