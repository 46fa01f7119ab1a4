// Stand-in for the China Mobile SMS purchase SDK (mm.yp.purchasesdk): no carrier billing here, so
// every order answers BILLING_FAILED (not 1001) on the main thread, which reaches the caller's
// failure screen. Only a test may make it answer paid (1001), through setPaidForTest.
package mm.yp.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public class YPPurchase {
	private static final String TAG = "YPPurchase";

	public static final int ORDER_OK = 1001;
	public static final int BILLING_FAILED = 1002;

	private static volatile boolean sPaidForTest = false;
	private static YPPurchase sInstance;

	private YPPurchase() {
	}

	public static synchronized YPPurchase getInstance() {
		if (sInstance == null) {
			sInstance = new YPPurchase();
		}
		return sInstance;
	}

	/** For tests only: makes later orders answer paid. */
	public static void setPaidForTest(boolean paid) {
		sPaidForTest = paid;
	}

	public static String getReason(int code) {
		return code == ORDER_OK ? "订购成功" : "计费失败(" + code + ")";
	}

	public void order(Context context, String payCode, final OnSMSPurchaseListener listener, String appVersion, String orderNo) {
		final int code = sPaidForTest ? ORDER_OK : BILLING_FAILED;
		Log.e(TAG, "order " + payCode + " -> " + getReason(code));
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onBillingFinish(code, new HashMap<String, String>());
				}
			});
		}
	}
}
