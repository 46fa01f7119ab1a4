/*
 * Click handler for a payment dialog's cancel control: it dismisses the dialog, then reports code
 * 1 to the listener with a message saying the user quit without paying.
 */
package com.unicom.unicomallsmspayment;

import android.app.Dialog;
import android.view.View;

final class CancelPayClickListener implements View.OnClickListener {

	private final Dialog dialog;
	
	private final PaymentListener listener;
	
	CancelPayClickListener(Dialog dialog, PaymentListener listener) {
		this.dialog = dialog;
		this.listener = listener;
	}
	
	@Override
	public final void onClick(View paramView) {
		dialog.dismiss();
		listener.paymentResult(1, "用户未支付退出");
	}

}
