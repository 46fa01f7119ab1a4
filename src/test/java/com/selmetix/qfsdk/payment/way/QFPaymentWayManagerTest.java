/*
 * Tests which payment ways QFPaymentWayManager returns and which of them are enabled. Ways are
 * keyed by id 0 to 5 in a SparseArray, and ways() writes each one as "id:name" followed by "+" if
 * it is enabled or "-" if not, so a whole result can be compared as one string. The inputs are the
 * price, a configured list of ids, and the hall's pay-ability string.
 */
package com.selmetix.qfsdk.payment.way;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QFPaymentWayManagerTest {
	private final QFPaymentWayManager mManager = QFPaymentWayManager.getInstance(RuntimeEnvironment.getApplication());

	/** Ids 0..5 as the cashier lays them out; SMS takes 1 to 30 yuan, "pay later" waits for the hall. */
	@Test
	public void priceDecidesWhichWaysAreEnabled() {
		// 30 is the highest price that still enables SMS, 31 disables it, and a price of 0
		// disables every way.
		assertEquals("0:支付宝+ 1:银行卡+ 2:充值卡+ 3:微信+ 4:短信+ 5:打白条-", ways(mManager.getPaymentWayInfos(30)));
		assertEquals("0:支付宝+ 1:银行卡+ 2:充值卡+ 3:微信+ 4:短信- 5:打白条-", ways(mManager.getPaymentWayInfos(31)));
		assertEquals("0:支付宝- 1:银行卡- 2:充值卡- 3:微信- 4:短信- 5:打白条-", ways(mManager.getPaymentWayInfos(0)));
	}

	/** The cashier's "payment-ways" config and the hall's "payAbility" launch extra. */
	@Test
	public void configuredIdsAndHallAbilityNarrowTheWays() {
		// The output follows id order, not the order given, and " 0" with a leading space is still
		// read as id 0.
		assertEquals("0:支付宝+ 3:微信+", ways(mManager.getPaymentWayInfos(new String[] {"3", " 0"}, 6)));
		// the cashier falls back to every way on these
		assertThrows(IllegalArgumentException.class, () -> mManager.getPaymentWayInfos(new String[] {"0", "9"}, 6));
		assertThrows(NumberFormatException.class, () -> mManager.getPaymentWayInfos(new String[] {"wx"}, 6));

		// "0:0" disables way 0 and "5:1" enables way 5; the "x:1" entry does not cause a throw.
		mManager.mergePayAbility("0:0,5:1,x:1");
		try {
			assertEquals("0:支付宝- 1:银行卡+ 2:充值卡+ 3:微信+ 4:短信+ 5:打白条+", ways(mManager.getPaymentWayInfos(6)));
		} finally {
			// The manager comes from getInstance, so the ability is set back in finally to keep
			// this test's change out of other tests.
			mManager.mergePayAbility("0,5:0");
		}
	}

	/**
	 * Also fails if any key in the SparseArray differs from its info's own id.
	 */
	private static String ways(SparseArray<QFPaymentWayInfo> infos) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < infos.size(); i++) {
			QFPaymentWayInfo info = infos.valueAt(i);
			assertEquals(infos.keyAt(i), info.getId());
			text.append(i > 0 ? " " : "").append(info.getId()).append(':').append(info.getName())
					.append(info.isEnable() ? '+' : '-');
		}
		return text.toString();
	}
}
