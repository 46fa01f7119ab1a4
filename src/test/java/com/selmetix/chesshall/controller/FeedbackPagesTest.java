/*
 * Robolectric tests cover the hall's feedback flow: the new-topic page (1), the topic list (21)
 * and a topic's thread (2), all reached from the More page (17) through the MorePages helpers.
 * They fill in the form, answer the gallery pick with PNG pictures, check the refusals, and
 * inspect what the fake server received as feedback JSON. The answer test uses PollingTestBase's
 * polling to deliver the server's reply, then checks the unread dots, the title colours, the
 * thread and a reply. send and assertToast share a pattern of typing text and pressing send. They
 * differ in what they wait for: the first waits for the topic count, the second checks that the
 * server's feedback count did not change.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.MorePages.back;
import static com.selmetix.chesshall.controller.MorePages.comeBack;
import static com.selmetix.chesshall.controller.MorePages.nextPage;
import static com.selmetix.chesshall.controller.MorePages.open;
import static com.selmetix.chesshall.controller.MorePages.openNext;
import static com.selmetix.chesshall.controller.MorePages.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.FeedbackManager;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.FeedbackShowImageActivty;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** New feedback (1), the feedback list (21) and a topic's thread (2). */
public class FeedbackPagesTest extends PollingTestBase {
	/**
	 * A topic with type, recent game, text, QQ contact and pictures: three are picked, the second
	 * is viewed and deleted, the third still opens its own; the empty text is refused; then the
	 * two pictures are uploaded, 0x7135 carries their URLs, and the topic heads the feedback list.
	 */
	@Test
	public void newFeedbackWithPicturesReachesServerAndList() throws Exception {
		// Makes 101 the recent game, so the game spinner offers it at position 0 with "其它" after
		// it, which is why its count is 2 and the sent gameId is 101.
		GameManager.getInstance().addRecentPlayedGame(101);
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153));
		ActivityController<SecondaryActivity> more = open(main, R.id.btn_more2, 17);
		// The user has left the page once before.
		back(open(more.get(), R.id.btn_feedback, 1));
		// Pausing and resuming the More page before reopening the feedback page reproduces a
		// return from an earlier visit.
		more.pause().resume();
		SecondaryActivity page = open(more.get(), R.id.btn_feedback, 1).get();
		Spinner games = (Spinner) page.findViewById(R.id.game_sorts);
		assertEquals(2, games.getCount());
		assertEquals("其它", games.getItemAtPosition(1));
		games.setSelection(0);
		((Spinner) page.findViewById(R.id.sorts)).setSelection(2);
		page.findViewById(R.id.check2).performClick();
		((TextView) page.findViewById(R.id.et_phoneNum)).setText("12345678");

		int[] slots = { R.id.img1, R.id.img2, R.id.img3 };
		for (int i = 0; i < 3; i++) {
			pickPicture(page, i);
			assertEquals(View.VISIBLE, page.findViewById(slots[i]).getVisibility());
		}
		// After three pictures the add button hides, so the third picture is the limit.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.btn_upload).getVisibility());

		// The viewer is started with the slot's index and its temp file; index 1 with temp2.jpg is
		// the second picture.
		Intent show = showPicture(page, R.id.img2, 1, "temp2.jpg");
		FeedbackShowImageActivty viewer = Robolectric.buildActivity(FeedbackShowImageActivty.class, show).setup().get();
		idleFor(1);
		assertNotNull(((ImageView) viewer.findViewById(R.id.imgView)).getDrawable());
		viewer.findViewById(R.id.img_delete).performClick();
		assertTrue(viewer.isFinishing());
		// Deleting hides the second slot and shows the add button again, because only two pictures
		// remain.
		assertEquals(View.GONE, page.findViewById(R.id.img2).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.btn_upload).getVisibility());
		// The third picture keeps index 2 and its own temp3.jpg after the delete, so removal does
		// not shift the remaining files.
		showPicture(page, R.id.img3, 2, "temp3.jpg");

		page.findViewById(R.id.feedback_send).performClick();
		// With empty text nothing is sent, and the server's feedback list stays empty.
		waitFor("the empty-text toast", () -> page.getString(R.string.msg_wf_feedback).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(mServer.getFeedback().isEmpty());

		((TextView) page.findViewById(R.id.feedback_edit)).setText("斗地主结算时卡住了");
		page.findViewById(R.id.feedback_send).performClick();
		waitFor("the topic", () -> FeedbackManager.getInstance().getQuestionsLength() == 1);
		List<JsonObject> sent = mServer.getFeedback();
		assertEquals(1, sent.size());
		JsonObject content = sent.get(0).getAsJsonObject("fbContent");
		assertEquals("游戏/活动BUG", content.get("type").getAsString());
		assertEquals(101, content.get("gameId").getAsInt());
		assertEquals("QQ12345678", content.get("contact").getAsString());
		List<String> urls = new ArrayList<>();
		for (JsonElement url : content.getAsJsonArray("urls")) {
			assertTrue(url.getAsString().startsWith("http://www.upload-host.example/"));
			// The greedy ".*_" removes everything up to the last underscore, so a URL such as
			// ".../abc_temp1.jpg" leaves "temp1.jpg". The sort then makes the check independent of
			// upload order.
			urls.add(url.getAsString().replaceAll(".*_", ""));
		}
		Collections.sort(urls);
		assertEquals(Arrays.asList("temp1.jpg", "temp3.jpg"), urls);
		assertEquals(page.getString(R.string.msg_feedback_success), ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());

		SecondaryActivity list = openNext(21);
		View[] rows = rows((ListView) list.findViewById(R.id.newFeedbackList));
		assertEquals(1, rows.length);
		TextView title = (TextView) rows[0].findViewById(R.id.txt_title);
		assertEquals("斗地主结算时卡住了", title.getText().toString());
		// 0xFF3EE6FF is the title colour of this new, unanswered topic, unlike the answered colour
		// in answerArrivesThreadShowsItAndReplyIsSent.
		assertEquals(0xFF3EE6FF, title.getCurrentTextColor());
	}

	/**
	 * The checks of a new topic: too long, a wrong phone number, and a third topic within a
	 * minute give their toasts and send nothing.
	 */
	@Test
	public void feedbackChecksRefuseWithToasts() throws Exception {
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153));
		ActivityController<SecondaryActivity> more = open(main, R.id.btn_more2, 17);
		SecondaryActivity page = open(more.get(), R.id.btn_feedback, 1).get();
		StringBuilder tooLong = new StringBuilder();
		// 1001 characters is one more than the length the page accepts; the phone number is valid,
		// so only the length check can refuse.
		for (int i = 0; i < 1001; i++) {
			tooLong.append('长');
		}
		((TextView) page.findViewById(R.id.et_phoneNum)).setText("13800000002");
		assertToast(page, tooLong.toString(), R.string.msg_content_too_long);
		((TextView) page.findViewById(R.id.et_phoneNum)).setText("1380000");
		// "1380000" has 7 digits, too few for a phone number, so only the format check refuses
		// while the text is short.
		assertToast(page, "手机号少了几位", R.string.msg_feedback_contactformat_wrong);

		((TextView) page.findViewById(R.id.et_phoneNum)).setText("13800000002");
		send(page, "第一条反馈", 1);
		// nextPage gives the intent of the list page, built here by hand so it can be paused and
		// resumed later.
		ActivityController<SecondaryActivity> list = Robolectric.buildActivity(SecondaryActivity.class, nextPage(21)).setup();
		list.get().findViewById(R.id.btn_addNew).performClick();
		ActivityController<SecondaryActivity> second = Robolectric.buildActivity(SecondaryActivity.class, nextPage(1)).setup();
		((TextView) second.get().findViewById(R.id.et_phoneNum)).setText("13800000002");
		send(second.get(), "第二条反馈", 2);
		assertTrue(second.get().isFinishing());
		back(second);
		// Resuming the list after closing the second page puts the user back on it before adding
		// the third topic.
		list.pause().resume();
		list.get().findViewById(R.id.btn_addNew).performClick();
		SecondaryActivity third = openNext(1);
		((TextView) third.findViewById(R.id.et_phoneNum)).setText("13800000002");
		// Two topics have been sent within the minute, so the third is refused before it is sent,
		// and the server count stays at 2.
		assertToast(third, "第三条反馈", R.string.msg_error_feedback_too_frequency);
		assertEquals(2, mServer.getFeedback().size());
	}

	/**
	 * The server's answer comes with the next poll: the hall's and the More page's dots, the
	 * answered colour in the list; opening the topic marks it read and shows the thread; a reply
	 * goes out as 0x7136 and joins the thread.
	 */
	@Test
	public void answerArrivesThreadShowsItAndReplyIsSent() throws Exception {
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153));
		ActivityController<SecondaryActivity> more = open(main, R.id.btn_more2, 17);
		ActivityController<SecondaryActivity> page = open(more.get(), R.id.btn_feedback, 1);
		((TextView) page.get().findViewById(R.id.et_phoneNum)).setText("13800000002");
		send(page.get(), "钻石没有到账", 1);
		// Consumes the list page that follows a sent topic, so later page lookups do not pick it
		// up.
		nextPage(21);
		back(page);
		back(more);
		comeBack(main);

		startPolling();
		// Both the hall's dot and the stored maxAnswersId must update, so the answer has been
		// received and also recorded locally before the pages are reopened.
		waitFor("the answer", () -> main.findViewById(R.id.point_more).getVisibility() == View.VISIBLE
				&& ModelLoader.getInstance(main).getLocalLoader().get(Models.FETCH_CHANGE_MAXIDS, Models.FetchChangeMaxIDs.class).maxAnswersId > 0);
		more = open(main, R.id.btn_more2, 17);
		assertEquals(View.VISIBLE, more.get().findViewById(R.id.feedback_point).getVisibility());
		ActivityController<SecondaryActivity> list = open(more.get(), R.id.btn_feedback, 21);
		ListView topics = (ListView) list.get().findViewById(R.id.newFeedbackList);
		View row = rows(topics)[0];
		// 0xFF00FF78 is the title colour of a topic with an unread answer.
		assertEquals(0xFF00FF78, ((TextView) row.findViewById(R.id.txt_title)).getCurrentTextColor());

		row.performClick();
		SecondaryActivity thread = openNext(2);
		// The same row turns white once the thread is opened, so opening marks the topic read.
		assertEquals(Color.WHITE, ((TextView) rows(topics)[0].findViewById(R.id.txt_title)).getCurrentTextColor());
		ListView qa = (ListView) thread.findViewById(R.id.feedback_listView);
		// The thread has two lines: the question and the server's answer.
		waitFor("the thread", () -> qa.getAdapter() != null && qa.getAdapter().getCount() == 2);
		View[] lines = rows(qa);
		assertEquals("问题描述:钻石没有到账", text(lines[0], R.id.describe));
		assertEquals("A:", text(lines[1], R.id.type1));
		assertTrue(text(lines[1], R.id.describe).startsWith("回复内容：已收到您的反馈"));

		((TextView) thread.findViewById(R.id.feedback_edit)).setText("还是没有到账");
		thread.findViewById(R.id.feedback_send).performClick();
		waitFor("the reply in the thread", () -> qa.getAdapter().getCount() == 3);
		assertEquals("问题描述:还是没有到账", text(rows(qa)[2], R.id.describe));
		List<JsonObject> sent = mServer.getFeedback();
		assertEquals(2, sent.size());
		// The reply is sent with the first topic's topicId, so it joins that thread and does not
		// start a new topic.
		assertEquals(sent.get(0).get("topicId"), sent.get(1).get("topicId"));
		assertEquals("还是没有到账", sent.get(1).getAsJsonObject("fbContent").get("content").getAsString());
	}

	/** Types the text, sends it and waits until the server has that many topics. */
	private void send(Activity page, String text, int topics) throws InterruptedException {
		((TextView) page.findViewById(R.id.feedback_edit)).setText(text);
		page.findViewById(R.id.feedback_send).performClick();
		waitFor("topic " + topics, () -> FeedbackManager.getInstance().getQuestionsLength() == topics);
	}

	/**
	 * Checks a refusal: the toast must match and the server's feedback count must stay as it was
	 * before the click.
	 */
	private void assertToast(Activity page, String text, int toast) throws InterruptedException {
		int sent = mServer.getFeedback().size();
		((TextView) page.findViewById(R.id.feedback_edit)).setText(text);
		page.findViewById(R.id.feedback_send).performClick();
		HallDialogs.settle();
		assertEquals(page.getString(toast), ShadowToast.getTextOfLatestToast());
		assertEquals(sent, mServer.getFeedback().size());
	}

	/** Clicks a picture: the viewer is started on its file. */
	private static Intent showPicture(SecondaryActivity page, int slot, int index, String file) {
		page.findViewById(slot).performClick();
		// Pops the next started activity, so the call must come right after the click, with no
		// other activity started in between.
		Intent show = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FeedbackShowImageActivty.class.getName(), show.getComponent().getClassName());
		assertEquals(index, show.getIntExtra("Index", -1));
		assertTrue(show.getStringExtra("ImgFilePath").endsWith(file));
		return show;
	}

	/** Clicks "add picture" and answers the gallery's pick with a picture. */
	private static void pickPicture(SecondaryActivity page, int n) throws Exception {
		page.findViewById(R.id.btn_upload).performClick();
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		// One red pixel at (n, n) makes each picked image different; the PNG bytes are served for
		// the URI ending in n + 1.
		image.setRGB(n, n, 0xFF0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		Uri uri = Uri.parse("content://media/external/images/media/" + (n + 1));
		shadowOf(page.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
		// Delivers the gallery's answer to the page as the result of the pick intent, as
		// onActivityResult would see it.
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
