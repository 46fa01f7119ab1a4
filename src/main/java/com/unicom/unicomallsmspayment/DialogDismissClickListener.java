/*
 * Dialog button handler that only dismisses the dialog it belongs to; the activity passed to its
 * constructor is not kept.
 */
package com.unicom.unicomallsmspayment;

import android.content.DialogInterface;

final class DialogDismissClickListener implements DialogInterface.OnClickListener {
    DialogDismissClickListener(SshellSMSMainActivity sshellSMSMainActivity) {
    }

    public final void onClick(DialogInterface dialogInterface, int _which) {
        dialogInterface.dismiss();
    }
}
