// Stand-in for the mellario pay server's order answer (read by Gson): paymentExt1 holds the
// WxPayDatas JSON that starts the plugin payment.
package com.mellario.payment.android.model.third;

public class CardResults {
	private String paymentExt1;

	public String getPaymentExt1() {
		return paymentExt1;
	}
}
