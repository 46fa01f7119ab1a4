package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.RewardPages.nextPage;
import static com.selmetix.chesshall.controller.RewardPages.served;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Page 15 (shop) and page 24 (forum): web pages loaded for the user, their bridges and back through
 * the web history. Robolectric's WebView runs no script: the test calls the bridge as the page would.
 */
public class WebPagesTest extends HallTestBase {

	private MainActivity main;

	private SecondaryActivity open(int button, int page) throws Exception {
		storeAccount("tester01", "abc123");
		skipScratchGuide();
		main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153) && user().isLogined());
		HallDialogs.settle();
		main.findViewById(button).performClick();
		return nextPage(page);
	}

	/** The shop page for this user; its bridge copies text, opens a page or a game; back leaves the web history first. */
	@Test
	public void shopPageBridgeAndBack() throws Exception {
		useWifi();
		SecondaryActivity shop = open(R.id.btn_shop, 15);
		WebView web = (WebView) shop.findViewById(R.id.webView);
		ShadowWebView shadow = shadowOf(web);
		String url = shadow.getLastLoadedUrl();
		assertEquals("http://mall.shop.example/#/index?uid=" + user().id + "&token=" + user().token, url);
		assertTrue(served(mServer.getPort(), url).contains("shopping.onNavigateToGame(101)"));

		Object bridge = shadow.getJavascriptInterface("shopping");
		bridge.getClass().getMethod("onClipText", String.class).invoke(bridge, "棋牌大厅商城");
		ClipboardManager clip = (ClipboardManager) shop.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("棋牌大厅商城", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("内容已经复制到剪切板", ShadowToast.getTextOfLatestToast());
		bridge.getClass().getMethod("onNavigateToGame", int.class).invoke(bridge, 16);
		nextPage(16);

		// A link inside the shop, then back: first to the shop's index, then out of the page.
		// Robolectric's WebView keeps no history of what it loads: the test records it as the engine would.
		shadow.pushEntryToHistory(url);
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://mall.shop.example/#/goods/3");
		shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
		shop.onBackPressed();
		assertEquals(url, web.getUrl());
		assertFalse(shop.isFinishing());
		shop.onBackPressed();
		assertTrue(shop.isFinishing());

		bridge.getClass().getMethod("onNavigateToGame", int.class).invoke(bridge, 101);
		RewardPages.waitForDownload(101);
	}

	/** The forum page for this user; a thread, then back to the forum, then out. */
	@Test
	public void forumPageAndBack() throws Exception {
		SecondaryActivity forum = open(R.id.btn_forum2, 24);
		WebView web = (WebView) forum.findViewById(R.id.webView);
		ShadowWebView shadow = shadowOf(web);
		String url = shadow.getLastLoadedUrl();
		assertEquals("http://bbs.gamehall.example/forum.php?uid=" + user().id + "&token=" + user().token, url);
		assertTrue(served(mServer.getPort(), url).contains("/thread-1.html"));

		String thread = "http://bbs.gamehall.example/thread-1.html";
		shadow.pushEntryToHistory(url);
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, thread);
		shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
		assertTrue(served(mServer.getPort(), thread).contains("欢迎来到棋牌大厅"));
		forum.onBackPressed();
		assertEquals(url, web.getUrl());
		assertFalse(forum.isFinishing());
		forum.onBackPressed();
		assertTrue(forum.isFinishing());
	}
}
