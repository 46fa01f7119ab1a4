// Stand-in for the mellario pay server's order request: the device info plus the order fields the
// prepay request sets.
package com.mellario.payment.android.model.third;

import com.mellario.payment.android.model.common.TerminalInfos;

import java.util.Map;

public class CardOrders extends TerminalInfos {
	private double cardAmount;
	private int cardIndex;
	private int parentCardIndex;
	private String paymentExt1;
	private String payMethod;
	private Map<String, String> cpOrderInfoMap;

	public void setCardAmount(double cardAmount) {
		this.cardAmount = cardAmount;
	}

	public void setCardIndex(int cardIndex) {
		this.cardIndex = cardIndex;
	}

	public void setParentCardIndex(int parentCardIndex) {
		this.parentCardIndex = parentCardIndex;
	}

	public void setPaymentExt1(String paymentExt1) {
		this.paymentExt1 = paymentExt1;
	}

	public void setPayMethod(String payMethod) {
		this.payMethod = payMethod;
	}

	public void setCpOrderInfoMap(Map<String, String> cpOrderInfoMap) {
		this.cpOrderInfoMap = cpOrderInfoMap;
	}
}
