package com.unicom.unicomallsmspayment;

/**
 * 支付接口
 * 
 */
public interface PaymentListener {

	/**
	 * 
	 * @param payResult 支付结果
	 * @param des 结果描述
	 */
	public void paymentResult(int payResult, String des);

}
