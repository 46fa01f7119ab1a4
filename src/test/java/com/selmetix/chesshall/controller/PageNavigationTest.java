package com.selmetix.chesshall.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.view.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Secondary pages opened from the hall: title, back buttons by level, and no second copy of the page on top. */
public class PageNavigationTest extends HallTestBase {

	@Test
	public void pagesOpenWithTitleAndGoBackByLevel() throws Exception {
		MainActivity main = launchHall();
		waitFor("the visitor login", () -> mServer.getReceivedIds().contains(0x7153));
		Screens screens = new Screens(main);

		// From the hall: the first-level back button; the more page lights its title.
		screens.click(R.id.btn_more2);
		assertEquals(2, screens.depth());
		assertEquals(main.getString(R.string.title_more), screens.title());
		assertEquals(View.VISIBLE, screens.find(R.id.btn_back1).getVisibility());
		assertEquals(View.INVISIBLE, screens.find(R.id.btn_back2).getVisibility());
		assertEquals(View.VISIBLE, screens.find(R.id.light).getVisibility());

		// From a page: the second-level one.
		screens.click(R.id.btn_changeAccount);
		assertEquals(3, screens.depth());
		assertEquals(main.getString(R.string.title_login), screens.title());
		assertEquals(View.INVISIBLE, screens.find(R.id.btn_back1).getVisibility());
		assertEquals(View.VISIBLE, screens.find(R.id.btn_back2).getVisibility());
		assertEquals(View.GONE, screens.find(R.id.light).getVisibility());

		screens.click(R.id.btn_back2);
		assertEquals(main.getString(R.string.title_more), screens.title());
		screens.click(R.id.btn_back1);
		assertEquals(main, screens.top());

		// The profile opens once; a tap on the hall arriving while it is on top starts nothing.
		screens.click(R.id.layout_mine);
		assertEquals(main.getString(R.string.title_user_profile), screens.title());
		main.findViewById(R.id.layout_mine).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		screens.follow();
		assertEquals(2, screens.depth());
	}
}
