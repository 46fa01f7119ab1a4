// Stand-in for the China Mobile SMS purchase SDK (mm.yp.purchasesdk): billing result callback,
// code 1001 = paid.
package mm.yp.purchasesdk;

import java.util.HashMap;

public interface OnSMSPurchaseListener {
	void onBillingFinish(int code, HashMap info);
}
