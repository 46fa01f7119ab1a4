/*
 * Tests the notifications page (4), opened from the More page (17), before and after polling, and
 * the notice detail page (14). The same More page stays open throughout, and each notifications
 * page is opened anew, so it reads the notices current at that moment. Read state is checked both
 * by title colour in the list and in the locally saved notices.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.MorePages.back;
import static com.selmetix.chesshall.controller.MorePages.open;
import static com.selmetix.chesshall.controller.MorePages.rows;
import static com.selmetix.chesshall.controller.MorePages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.model.NoticeManager;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The notifications page (4) and the notice detail page (14). */
public class NotificationPagesTest extends PollingTestBase {
	/**
	 * Without notices the page shows its blank; the polled notices are listed in the unread
	 * colour; opening one shows its detail and marks it read, in the list and on disk.
	 */
	@Test
	public void noticesListedAndMarkedReadWhenOpened() throws Exception {
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153));
		ActivityController<SecondaryActivity> more = open(main, R.id.btn_more2, 17);
		ActivityController<SecondaryActivity> notices = open(more.get(), R.id.btn_notification, 4);
		// Before polling starts, the notice list is empty and the blank view is shown.
		assertEquals(View.VISIBLE, notices.get().findViewById(R.id.blank_notice).getVisibility());
		// The first notifications page is closed so that a fresh one can read the polled notices.
		back(notices);

		startPolling();
		waitFor("the notices", () -> NoticeManager.getInstance().getNotices().notices.size() == 2);
		// Pausing and resuming the More page stands for the user returning to it before opening
		// notifications again.
		more.pause().resume();
		notices = open(more.get(), R.id.btn_notification, 4);
		assertEquals(View.INVISIBLE, notices.get().findViewById(R.id.blank_notice).getVisibility());
		ListView list = (ListView) notices.get().findViewById(R.id.list_notification);
		View[] rows = rows(list);
		assertEquals(2, rows.length);
		assertEquals("新版大厅上线", title(rows[0]).getText().toString());
		// Both rows start in the unread colour 0xff00ffd2.
		assertEquals(0xff00ffd2, title(rows[1]).getCurrentTextColor());

		rows[1].performClick();
		SecondaryActivity detail = MorePages.openNext(14);
		assertEquals("防骗提醒", text(detail, R.id.noticedetail_tile));
		assertEquals("官方不会以任何理由索要您的密码和验证码。", text(detail, R.id.noticedetail_content));
		assertEquals("客服中心", text(detail, R.id.noticedetail_sender));
		assertTrue(text(detail, R.id.noticedetail_time).matches("\\d{4}-\\d{2}-\\d{2}"));

		// The list is laid out again so that the rows reflect the read mark set by opening row 1.
		// Row 0 keeps the unread colour, and row 1 turns white.
		rows = rows(list);
		assertEquals(0xff00ffd2, title(rows[0]).getCurrentTextColor());
		assertEquals(Color.WHITE, title(rows[1]).getCurrentTextColor());
		// Only the opened notice is saved as read; the first stays unread.
		Models.Notices saved = ModelLoader.getInstance(main).getLocalLoader().get(Models.NOTICES, Models.Notices.class);
		assertFalse(saved.notices.get(0).isRead);
		assertTrue(saved.notices.get(1).isRead);
	}

	private static TextView title(View row) {
		return (TextView) row.findViewById(R.id.txt_noticeTitle);
	}
}
