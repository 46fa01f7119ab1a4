/*
 * Tests the bag page, reached from the hall through the profile. openBag logs a stored account in,
 * opens the profile (page 10) and then the bag (page 25), and returns once the server has received
 * both bag requests and a slot shows a name. Each test then works the page through three helpers:
 * slot finds a grid cell by index, open clicks a cell and waits for a dialog type, and names reads
 * the visible names in grid order. The tests share the fake server, user() and the latest toast,
 * and every test needs openBag to run first.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.HallDialogs.shown;
import static com.selmetix.chesshall.controller.RewardPages.click;
import static com.selmetix.chesshall.controller.RewardPages.nextPage;
import static com.selmetix.chesshall.controller.RewardPages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;
import com.selmetix.chesshall.view.custom.DialogView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Page 25, the bag: sixteen slots from the config and items (0x7149, 0x7150) and what each item does. */
public class MyBagTest extends HallTestBase {

	/**
	 * The account is stored before launchHall so that the hall logs in with it rather than as a
	 * visitor.
	 */
	private SecondaryActivity openBag() throws Exception {
		storeAccount("champion88", "win888");
		skipScratchGuide();
		MainActivity main = launchHall();
		// The profile click waits until the user is logged in, so that nextPage(10) finds the
		// profile page.
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153) && user().isLogined());
		HallDialogs.settle();
		main.findViewById(R.id.btn_mine).performClick();
		SecondaryActivity profile = nextPage(10);
		profile.findViewById(R.id.myBag).performClick();
		SecondaryActivity bag = nextPage(25);
		// The requests alone are not enough to wait for: the answers fill the slots later, so the
		// wait also needs at least one visible name.
		waitFor("the bag", () -> mServer.getReceivedIds().containsAll(Arrays.asList(0x7149, 0x7150)) && !names(bag).isEmpty());
		HallDialogs.settle();
		return bag;
	}

	/** Slot details, claiming a diamond bag, then deleting an item in organize mode. */
	@Test
	public void bagShowsItemsClaimsAndOrganizes() throws Exception {
		SecondaryActivity bag = openBag();
		// Five items fill slots 0 to 4 in server order, and slots 5 to 15 stay invisible.
		assertEquals(Arrays.asList("钻石袋", "话费碎片", "话费充值卡", "斗地主新手礼包", "小钻石礼包"), names(bag));
		assertEquals(" x2 ", text(slot(bag, 0), R.id.num));
		for (int i = 5; i < 16; i++) {
			assertEquals(View.INVISIBLE, slot(bag, i).getVisibility());
		}

		// Slot 0 holds two diamond bags of 20 each, so claiming gives 2 × 20 = 40 diamonds. The
		// whole stack goes, and each remaining item moves up one slot.
		View info = open(bag, 0, DialogView.DialogTypes.MYBAG_PACKAGE_INFO);
		assertEquals("钻石袋", text(info, R.id.title));
		assertEquals(" x2 ", text(info, R.id.packageInfo_num));
		assertTrue(text(info, R.id.pContent).contains("打开可获得20钻石"));
		assertEquals("领  取", text(info, R.id.packageInfo_use));
		click(info, R.id.packageInfo_use);
		waitFor("the diamonds", () -> user().score == 60040 && "使用礼包成功，恭喜您获得40钻石。".equals(ShadowToast.getTextOfLatestToast()));
		HallDialogs.settle();
		assertEquals(Arrays.asList("话费碎片", "话费充值卡", "斗地主新手礼包", "小钻石礼包"), names(bag));

		// This button switches organize mode on; its label changes and each slot shows its cover.
		click(bag.getWindow().getDecorView(), R.id.btn_clear);
		assertEquals("完  成", text(bag.getWindow().getDecorView(), R.id.btn_clear));
		assertEquals(View.VISIBLE, slot(bag, 0).findViewById(R.id.cover).getVisibility());
		// After the shift, slot 2 holds the beginner gift pack that was in slot 3. Deleting it
		// leaves the score unchanged.
		View delete = open(bag, 2, DialogView.DialogTypes.MYBAG_DELETE_ITEM);
		assertEquals("斗地主新手礼包x1", text(delete, R.id.titleAndNum));
		click(delete, R.id.delete_item_ok);
		waitFor("the deletion", () -> names(bag).size() == 3);
		assertEquals(Arrays.asList("话费碎片", "话费充值卡", "小钻石礼包"), names(bag));
		assertEquals(60040, user().score);
		// In organize mode, back only leaves that mode: the label returns and the page stays open.
		bag.onBackPressed();
		assertEquals("整  理", text(bag.getWindow().getDecorView(), R.id.btn_clear));
		assertFalse(bag.isFinishing());
	}

	/** Five pieces compose a recharge card; a card takes an 11-digit phone number before it is used. */
	@Test
	public void composeAndUseRechargeCard() throws Exception {
		// Slot 1 holds the pieces, and its button reads compose. The composed card is appended
		// after the last item, while the older card stays in slot 1.
		SecondaryActivity bag = openBag();
		View info = open(bag, 1, DialogView.DialogTypes.MYBAG_PACKAGE_INFO);
		assertEquals("合  成", text(info, R.id.packageInfo_use));
		click(info, R.id.packageInfo_use);
		waitFor("the composed card", () -> mServer.getReceivedIds().contains(0x7152) && !names(bag).contains("话费碎片"));
		assertEquals(Arrays.asList("钻石袋", "话费充值卡", "斗地主新手礼包", "小钻石礼包", "话费充值卡"), names(bag));

		info = open(bag, 1, DialogView.DialogTypes.MYBAG_PACKAGE_INFO);
		assertEquals("立即使用", text(info, R.id.packageInfo_use));
		click(info, R.id.packageInfo_use);
		waitFor("the phone form", () -> shown(bag, DialogView.DialogTypes.MYBAG_USE_CHARGECARD) != null);
		View form = shown(bag, DialogView.DialogTypes.MYBAG_USE_CHARGECARD).getView();
		assertEquals("话费充值卡", text(form, R.id.title));
		((EditText) form.findViewById(R.id.et_phoneNum)).setText("1390000");
		click(form, R.id.exchange);
		assertEquals(bag.getString(R.string.msg_wf_phoneNum), ShadowToast.getTextOfLatestToast());
		assertNotNull(shown(bag, DialogView.DialogTypes.MYBAG_USE_CHARGECARD));

		((EditText) form.findViewById(R.id.et_phoneNum)).setText("13900000088");
		click(form, R.id.exchange);
		waitFor("the card's use", () -> "充值卡兑换请求成功。".equals(ShadowToast.getTextOfLatestToast()));
		HallDialogs.settle();
		assertNull(shown(bag, DialogView.DialogTypes.MYBAG_USE_CHARGECARD));
		// The card used was the older one in slot 1, so the composed card is now last.
		assertEquals(Arrays.asList("钻石袋", "斗地主新手礼包", "小钻石礼包", "话费充值卡"), names(bag));
	}

	/** A gift code is copied when shown; "exchange" goes to the game that takes it. */
	@Test
	public void giftCodeIsCopiedAndLeadsToItsGame() throws Exception {
		// Wi-Fi is turned on before the bag opens, because this test ends by waiting on the
		// download for 101.
		useWifi();
		SecondaryActivity bag = openBag();
		View info = open(bag, 3, DialogView.DialogTypes.MYBAG_PACKAGE_INFO);
		click(info, R.id.packageInfo_use);
		waitFor("the code", () -> shown(bag, DialogView.DialogTypes.MYBAG_CDK) != null);
		View cdk = shown(bag, DialogView.DialogTypes.MYBAG_CDK).getView();
		ClipboardManager clip = (ClipboardManager) bag.getSystemService(Context.CLIPBOARD_SERVICE);
		String code = clip.getPrimaryClip().getItemAt(0).getText().toString();
		// The code is read back from the clipboard and must be 12 uppercase letters or digits. The
		// same code must then appear in the dialog's text.
		assertTrue(code.matches("[A-Z0-9]{12}"));
		assertEquals("兑换码:" + code, text(cdk, R.id.txt_cdk));
		assertEquals("请在斗地主中使用兑换码领取奖励。", text(cdk, R.id.txt_msg));
		assertEquals("兑换码已复制到剪切板，请及时使用。", ShadowToast.getTextOfLatestToast());

		click(cdk, R.id.mybagCdk_exchange);
		RewardPages.waitForDownload(101);
	}

	/**
	 * Clicks the slot and waits until the dialog of the given type is shown, then returns that
	 * dialog's view.
	 */
	private static View open(SecondaryActivity bag, int slot, int dialog) throws InterruptedException {
		slot(bag, slot).performClick();
		waitFor("the dialog", () -> shown(bag, dialog) != null);
		return shown(bag, dialog).getView();
	}

	/**
	 * Index i is row i/4+1, column i%4+1, with ids looked up by name at run time. For example, i=5
	 * gives bag_line2/line2_item2, and i=15 gives bag_line4/line4_item4.
	 */
	private static View slot(SecondaryActivity bag, int i) {
		String pkg = bag.getPackageName();
		View line = bag.findViewById(bag.getResources().getIdentifier("bag_line" + (i / 4 + 1), "id", pkg));
		return line.findViewById(bag.getResources().getIdentifier("line" + (i / 4 + 1) + "_item" + (i % 4 + 1), "id", pkg));
	}

	/** The names of the visible slots, in order. */
	private static List<String> names(SecondaryActivity bag) {
		// Invisible slots are skipped, so the list shrinks as items leave and reflects the shifted
		// order.
		List<String> names = new ArrayList<>();
		for (int i = 0; i < 16; i++) {
			if (slot(bag, i).getVisibility() == View.VISIBLE) {
				names.add(text(slot(bag, i), R.id.pName));
			}
		}
		return names;
	}
}
