/*
 * Back button handler for the failure screen that returns an intent with extra "result" set to 2
 * under result code 3000 and closes the screen.
 */
package com.unicom.unicomallsmspayment;

import android.content.Intent;
import android.view.View;

final class FailedActivityBackClickListener implements View.OnClickListener {
    private SshellSMSFaildActivity activity;

    FailedActivityBackClickListener(SshellSMSFaildActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("result", 2);
        // 3000 is also the request code the main handler passes when it starts the failure screen,
        // so this result pairs with that request.
        this.activity.setResult(3000, intent);
        this.activity.finish();
    }
}
