/*
 * Handles the button of the security-service install failure alert (code 4). It closes the dialog,
 * finishes and clears the payment activity when set, and reports 1 (WxPay.PAY_FAIL) when a
 * callback exists.
 */
package com.mellario.pay.wechat;

import android.content.DialogInterface;

final class SecurityFailListener implements DialogInterface.OnClickListener {
    final PayHandler handler;

    SecurityFailListener(PayHandler aHandler) {
        this.handler = aHandler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.handler.owner.dialogHelper.dismiss();
        if (this.handler.owner.activity != null) {
            this.handler.owner.activity.finish();
            this.handler.owner.activity = null;
        }
        if (this.handler.owner.callback != null)
            this.handler.owner.callback.onCallBack(1);
    }
}
