package com.selmetix.chesshall.littlegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.littlegames.flipcards.DrawGameView;
import com.selmetix.chesshall.model.Models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Flip cards: the card list (0x10007147), the prize drawn before the pick (0x10007148), the flip
 * and the reveal of all nine cards, the submit (0x10007149).
 */
public class FlipCardsTest extends LittleGamesTestBase {

	private static final List<String> SEED_CARDS = Arrays.asList("x 10", "x 15", "x 20", "x 50", "x 100",
			"移动 ¥10", "移动 ¥50", "联通 ¥10", "联通 ¥50");

	/**
	 * Cards shuffle once the prize is known; the picked card shows it, then all nine turn over, the
	 * draw is paid and the reward dialog shows it (its share opens the share sheet); "again" plays
	 * another round.
	 */
	@Test
	public void pickedCardWinsPrizeThenAllTurnAndPlayAgain() throws Exception {
		LittleGamesAvtivity game = openGame(R.id.startgame_flipcard);
		DrawGameView cards = game.findViewById(R.id.drawgame_view);
		waitTicking("the cards to be dealt", () -> cards.getPokerState() == cards.STATE_POKER_BACK);
		assertEquals(Arrays.asList(0x10007147, 0x10007148), gameIds());
		assertEquals(9, local().get(Models.FLIP_CARD_REWARDS, Models.FlipCardRewardsList.class).rewards.size());
		assertEquals("x800 ", text(game, R.id.diamonds));
		assertEquals("测试玩家", text(game, R.id.nickName));

		cards.getChildAt(4).performClick();
		waitTicking("the submit", () -> gameIds().size() == 4);
		waitFor("the reward dialog", () -> dialogWith(R.id.btn_sure) != null);
		assertEquals(Arrays.asList(0x10007147, 0x10007148, 0x10007149, 0x10007148), gameIds());
		String prize = face(cards.getChildAt(4));
		List<String> faces = new ArrayList<>();
		for (int i = 0; i < 9; i++) {
			faces.add(face(cards.getChildAt(i)));
		}
		assertEquals(SEED_CARDS, sorted(faces));
		assertEquals(View.VISIBLE, cards.getChildAt(4).findViewById(R.id.drawitem_restart).getVisibility());
		long won = prize.startsWith("x") ? Long.parseLong(prize.substring(2)) : 0;
		assertEquals(800 - 50 + won, score());
		assertEquals("x" + score() + " ", text(game, R.id.diamonds));
		Dialog reward = dialogWith(R.id.btn_sure);
		if (won > 0) {
			assertEquals(" X " + won + " ", text(reward, R.id.diamond_num));
		} else {
			assertEquals(prize.substring(3), text(reward, R.id.phonecard_num).trim());
		}
		click(reward, R.id.btn_share);
		assertTrue(sharedText().getStringExtra(Intent.EXTRA_TEXT).contains("http://www.gamehall.example"));
		click(reward, R.id.btn_sure);
		assertFalse(reward.isShowing());

		cards.getChildAt(4).findViewById(R.id.drawitem_restart).performClick();
		waitTicking("the cards to be dealt again", () -> cards.getPokerState() == cards.STATE_POKER_BACK);
		assertEquals(View.INVISIBLE, cards.getChildAt(4).findViewById(R.id.poker).getVisibility());
		cards.getChildAt(0).performClick();
		waitTicking("the second submit", () -> gameIds().size() == 6);
		assertEquals(0x10007149, (int) gameIds().get(4));
	}

	/** A server that sends no card list: the built-in nine cards are kept and the draw goes on. */
	@Test
	public void emptyServerListUsesBuiltInCards() throws Exception {
		mServer.setFlipCards(50, false);
		LittleGamesAvtivity game = openGame(R.id.startgame_flipcard);
		DrawGameView cards = game.findViewById(R.id.drawgame_view);
		waitTicking("the cards to be dealt", () -> cards.getPokerState() == cards.STATE_POKER_BACK);
		List<String> stored = new ArrayList<>();
		for (Models.RewardItem item : local().get(Models.FLIP_CARD_REWARDS, Models.FlipCardRewardsList.class).rewards) {
			stored.add(item.type + ":" + item.num + ":" + item.message);
		}
		assertEquals(Arrays.asList("0:10:", "0:15:", "0:20:", "0:50:", "0:100:", "1:10:", "1:50:", "2:10:", "2:50:"), stored);
	}

	/** A draw dearer than the diamonds held: its toast and no draw, also when a card is tapped. */
	@Test
	public void tooFewDiamondsToasts() throws Exception {
		mServer.setFlipCards(1000, true);
		LittleGamesAvtivity game = openGame(R.id.startgame_flipcard);
		waitFor("the card list", () -> gameIds().contains(0x10007147));
		settle();
		assertEquals("对不起，您当前的钻石不足！", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		DrawGameView cards = game.findViewById(R.id.drawgame_view);
		cards.getChildAt(0).performClick();
		settle();
		assertEquals("对不起，您当前的钻石不足！", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(0x10007147), gameIds());
		assertFalse(spinnerShowing());
	}

	/** The day's draws are used up (code 100): a tapped card gives the limit's toast and asks no more. */
	@Test
	public void dailyLimitToasts() throws Exception {
		mServer.setDailyLimits(0, 5);
		LittleGamesAvtivity game = openGame(R.id.startgame_flipcard);
		waitFor("the refused draw", () -> gameIds().contains(0x10007148));
		settle();
		DrawGameView cards = game.findViewById(R.id.drawgame_view);
		cards.getChildAt(0).performClick();
		settle();
		assertEquals("您今天已翻够20次，请明天再来吧。", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(0x10007147, 0x10007148), gameIds());
	}

	/** What a turned card shows: "x N" diamonds, or the operator and "¥N" of a phone card. */
	private static String face(View card) {
		if (card.findViewById(R.id.content_diamond).getVisibility() == View.VISIBLE) {
			return text(card, R.id.diamond_num).trim();
		}
		String title = text(card, R.id.phonecard_title).trim();
		return title.substring(title.length() - 2) + " " + text(card, R.id.phonecard_num).trim();
	}

	private static List<String> sorted(List<String> faces) {
		List<String> out = new ArrayList<>();
		for (String s : SEED_CARDS) {
			if (faces.remove(s)) {
				out.add(s);
			}
		}
		out.addAll(faces);
		return out;
	}

}
