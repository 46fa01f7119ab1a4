package com.selmetix.chesshall.payment;

import static org.junit.Assert.assertEquals;

import com.selmetix.qfsdk.QFSDK;
import com.selmetix.qfsdk.transaction.QFExchangeResult;
import com.selmetix.qfsdk.transaction.QFGetAccountInfoResult;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** A game spends the hall account's coins (QFSDK.exchange) and reads the account (QFSDK.getAccountInfo). */
public class GameExchangeTest extends PaymentTestBase {

	private static QFGetAccountInfoResult accountInfo() throws InterruptedException {
		AtomicReference<QFGetAccountInfoResult> result = new AtomicReference<>();
		QFSDK.getAccountInfo((r, q) -> result.set(r));
		waitFor("the account", () -> result.get() != null);
		return result.get();
	}

	/** 50 coins for product 5: the server takes them from the account, and the account then shows 70. */
	@Test
	public void exchangeSpendsCoinsAndAccountShowsRest() throws Exception {
		startGame("qf-demo-game-key", null);
		QFExchangeResult r = exchange("5", 50);
		assertEquals(Arrays.asList(0, "5", 50, 70, "game-order-1"), Arrays.asList(r.statusCode, r.productId, r.costCoins, r.remainCoins, r.gameOrder));
		QFGetAccountInfoResult info = accountInfo();
		assertEquals(Arrays.asList(0, "测试玩家", 70), Arrays.asList(info.statusCode, info.nickname, info.qfCoinCount));
	}

	/** More coins than the account holds: -202; no product: -306; both leave the coins as they were. */
	@Test
	public void exchangeRefusalsKeepCoins() throws Exception {
		startGame("qf-demo-game-key", null);
		assertEquals(-202, exchange("5", 500).statusCode);
		assertEquals(-306, exchange("", 50).statusCode);
		assertEquals(120, accountInfo().qfCoinCount);
	}

	/** A game whose key the pay server does not know: -302. */
	@Test
	public void unknownAppIsRefused() throws Exception {
		startGame("wrong-key", null);
		assertEquals(-302, exchange("5", 50).statusCode);
		assertEquals(120, accountInfo().qfCoinCount);
	}

	/** A token the hall no longer holds: the exchange is denied (-301), the account unknown (-307). */
	@Test
	public void staleTokenIsRefused() throws Exception {
		startGame("qf-demo-game-key", "stale-token");
		assertEquals(-301, exchange("5", 50).statusCode);
		assertEquals(-307, accountInfo().statusCode);
	}
}
