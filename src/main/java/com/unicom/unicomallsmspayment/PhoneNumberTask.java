/*
 * Background lookup of the phone number from the device and subscriber ids. A non-empty answer is
 * trimmed into Payment.phoneNumber and cached along with the current subscriber id.
 */
package com.unicom.unicomallsmspayment;

import com.unicom.unicomallsmspayment.utiltools.HttpUtil;
import com.unicom.unicomallsmspayment.utiltools.ResourceTool;

final class PhoneNumberTask implements Runnable {

	@Override
	public final void run() {
		String resultString = HttpUtil.getNetUnicomNum(ResourceTool.getDeviceId(Payment.activity), ResourceTool.getSubscriberId(Payment.activity));
		if (!"".equals(resultString)) {
			Payment.phoneNumber = resultString.trim();
			ResourceTool.setShareData(Payment.activity, "phone_num", Payment.phoneNumber);
			ResourceTool.setShareData(Payment.activity, "sim_imsi", ResourceTool.getSubscriberId(Payment.activity));
		}
		// Code 4 is sent whether or not a number came back, so PaymentHandler starts the direct
		// verification task in either case.
		Payment.resultHandler.sendEmptyMessage(4);
	}

}
