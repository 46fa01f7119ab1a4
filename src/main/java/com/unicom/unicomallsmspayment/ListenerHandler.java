/*
 * Handler that installs the payment listener: a message with what 0 stores its obj as the main
 * activity's static listener.
 */
package com.unicom.unicomallsmspayment;

import android.os.Handler;
import android.os.Message;

final class ListenerHandler extends Handler {
    ListenerHandler() {
    }

    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 0) {
            // The obj must be a PaymentListener, or the cast throws; other message codes are
            // ignored.
            SshellSMSMainActivity.listener = (PaymentListener) msg.obj;
        }
    }
}
