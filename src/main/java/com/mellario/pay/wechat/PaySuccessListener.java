/*
 * Handles the button of the payment success alert (code 6). It closes the dialog, finishes and
 * clears the payment activity when set, and reports 0 (WxPay.PAY_SUCC) to the callback when
 * present.
 */
package com.mellario.pay.wechat;

import android.content.DialogInterface;

final class PaySuccessListener implements DialogInterface.OnClickListener {
    final PayHandler handler;

    PaySuccessListener(PayHandler aHandler) {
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
            this.handler.owner.callback.onCallBack(0);
    }
}
