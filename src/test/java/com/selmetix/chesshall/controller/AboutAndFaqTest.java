/*
 * Two Robolectric tests that launch the hall and walk through secondary pages with MorePages.open,
 * each step opening from the activity the previous step returned. They then check what the about
 * page and the FAQ page render. The FAQ test also reaches the FAQ a second way, from page 22. It
 * lays that list out to check where it is scrolled.
 */
package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.MorePages.open;
import static com.selmetix.chesshall.controller.MorePages.rows;
import static com.selmetix.chesshall.controller.MorePages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.view.MainActivity;
import com.selmetix.chesshall.view.SecondaryActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The about page (8) and the FAQ page (3). */
public class AboutAndFaqTest extends HallTestBase {

	/** About shows the hall's version and the site link in its colour. */
	@Test
	public void aboutShowsVersionAndSite() throws Exception {
		MainActivity main = launchHall();
		// open is given the activity to start from, a button id and the page number expected, so
		// the about page is reached through page 17.
		ActivityController<SecondaryActivity> more = open(main, R.id.btn_more2, 17);
		SecondaryActivity about = open(more.get(), R.id.btn_about, 8).get();
		assertTrue(text(about, R.id.text_megAbout).contains("V2.0.0"));
		TextView url = (TextView) about.findViewById(R.id.our_url);
		assertTrue(url.getText().toString().contains("gamehall.example"));
		// The colour must be one span over the link: none, or the text split into two spans, fails
		// here.
		assertEquals(1, ((Spanned) url.getText()).getSpans(0, url.length(), ForegroundColorSpan.class).length);
	}

	/**
	 * The FAQ lists the questions and answers of the string arrays, the last entry (no question)
	 * as the contact details; the rank page's "more diamonds" opens it at the diamonds question.
	 */
	@Test
	public void faqListsQuestionsAndRankPageScrollsToDiamonds() throws Exception {
		MainActivity main = launchHall();
		ActivityController<SecondaryActivity> more = open(main, R.id.btn_more2, 17);
		SecondaryActivity faq = open(more.get(), R.id.btn_normalQA, 3).get();
		String[] questions = faq.getResources().getStringArray(R.array.commonQA_Questions);
		String[] answers = faq.getResources().getStringArray(R.array.commonQA_Content);
		ListView list = (ListView) faq.findViewById(R.id.listView_commonQA);
		// Both the adapter and the built rows must match the question count, so the answers array
		// is indexed with the same positions.
		assertEquals(questions.length, list.getAdapter().getCount());
		View[] rows = rows(list);
		assertEquals(questions.length, rows.length);
		for (int i = 0; i < rows.length; i++) {
			TextView question = (TextView) rows[i].findViewById(R.id.user_id);
			TextView answer = (TextView) rows[i].findViewById(R.id.content);
			assertEquals(answers[i], answer.getText().toString());
			// An empty question marks the contact entry: its question view is GONE and its answer
			// carries eight colour spans.
			if (questions[i].isEmpty()) {
				assertEquals(View.GONE, question.getVisibility());
				assertEquals(8, ((Spanned) answer.getText()).getSpans(0, answer.length(), ForegroundColorSpan.class).length);
			} else {
				assertEquals(questions[i], question.getText().toString());
			}
		}
		// Opened from page 17 the list starts at the top, unlike the same page opened from the
		// rank page below.
		assertEquals(0, list.getFirstVisiblePosition());

		SecondaryActivity rank = open(main, R.id.ranklist, 22).get();
		SecondaryActivity diamonds = open(rank, R.id.rank_getMoreDiamond, 3).get();
		ListView scrolled = (ListView) diamonds.findViewById(R.id.listView_commonQA);
		// The list must be measured and laid out before getFirstVisiblePosition and getChildAt
		// reflect the scroll position. A 20 px high list leaves little more than the target row
		// showing.
		scrolled.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
		scrolled.layout(0, 0, 480, 20);
		// Item 7 sits 11 px below the list's top.
		assertEquals(11, scrolled.getChildAt(7 - scrolled.getFirstVisiblePosition()).getTop());
	}
}
