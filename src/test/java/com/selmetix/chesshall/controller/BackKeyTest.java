package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.HallDialogs.click;
import static com.selmetix.chesshall.controller.HallDialogs.settle;
import static com.selmetix.chesshall.controller.HallDialogs.shown;
import static com.selmetix.chesshall.controller.HallDialogs.text;
import static com.selmetix.chesshall.view.custom.DialogView.DialogTypes.EXIT;
import static com.selmetix.chesshall.view.custom.DialogView.DialogTypes.RECOMMEND_GAMES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.custom.DialogView;

import org.junit.Test;

/** The back key on the hall asks before leaving: the exit dialog, or on Wi-Fi the games to download first. */
public class BackKeyTest extends HallTestBase {

	@Test
	public void backAsksThenExits() throws Exception {
		MainActivity main = loggedInHall();
		main.onBackPressed();
		waitFor("the exit dialog", () -> shown(main, EXIT) != null);
		assertEquals("明天再来登录可以领取20钻石，确定要退出吗？", text(shown(main, EXIT), R.id.txt_msg));

		// Closing the dialog stays in the hall; the next back asks again.
		click(shown(main, EXIT), R.id.img_exit_exit);
		waitFor("the dialog to close", () -> shown(main, EXIT) == null);
		assertFalse(main.isFinishing());
		main.onBackPressed();
		waitFor("the exit dialog again", () -> shown(main, EXIT) != null);

		click(shown(main, EXIT), R.id.btn_exit);
		assertTrue(main.isFinishing());
	}

	/** On Wi-Fi the server's recommended downloads (0x7127) are offered instead; its cancel button exits. */
	@Test
	public void backOnWifiOffersRecommendedGamesThenExits() throws Exception {
		useWifi();
		MainActivity main = loggedInHall();
		main.onBackPressed();
		waitFor("the recommended games", () -> shown(main, RECOMMEND_GAMES) != null);
		assertNull(shown(main, EXIT));
		DialogView games = shown(main, RECOMMEND_GAMES);
		assertEquals("斗地主", text(games, R.id.recdownload_layout1, R.id.name));
		assertEquals("x 20", text(games, R.id.recdownload_layout1, R.id.diamondNum));
		assertEquals("退 出", text(games, R.id.btn_cancel));

		click(games, R.id.btn_cancel);
		assertTrue(main.isFinishing());
	}

	/** The hall after the visitor login and its follow-up requests (recommended downloads, tomorrow's award). */
	private MainActivity loggedInHall() throws InterruptedException {
		MainActivity main = launchHall();
		waitFor("the login's follow-up requests",
				() -> mServer.getReceivedIds().contains(0x7127) && mServer.getReceivedIds().contains(0x7122));
		settle();
		return main;
	}
}
