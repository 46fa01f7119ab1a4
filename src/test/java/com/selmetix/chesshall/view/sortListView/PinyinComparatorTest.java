/*
 * Checks how PinyinComparator orders the rows of the all-games page. Each row's sort letter is set
 * from the pinyin of its title, as the controller sets it. The input mixes the controller's region
 * titles, local-games rows, "*我的游戏" and "3D游戏", and the expected order is built from the same
 * region list.
 */
package com.selmetix.chesshall.view.sortListView;

import static org.junit.Assert.assertEquals;

import com.selmetix.chesshall.controller.AllGamesInSortPageController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinyinComparatorTest {
	private final CharacterParser mParser = CharacterParser.getInstance();

	/** The all-games page's rows: my games first, local games next, regions A to Z, "#" last. */
	@Test
	public void rowsSortByTheirTitlesFirstLetter() {
		List<SortModel> rows = new ArrayList<SortModel>();
		rows.add(row("3D游戏", true));
		for (String region : AllGamesInSortPageController.ALLSORTED) {
			rows.add(row(region, true));
			if (region.equals("广东")) {
				rows.add(row(region, false));
			}
		}
		// These are inserted at index 2 and 3 so that the local-games rows do not already start in
		// their sorted place.
		rows.add(2, row("本地游戏", true));
		rows.add(3, row("本地游戏", false));
		rows.add(row("*我的游戏", true));
		Collections.sort(rows, new PinyinComparator());

		// A "+" marks a row whose isShowTitle is false, so the two rows with the same title can be
		// told apart in the result.
		List<String> expected = new ArrayList<String>(Arrays.asList("*我的游戏", "本地游戏", "本地游戏+"));
		for (String region : AllGamesInSortPageController.ALLSORTED) {
			// "大众" is left out of the regions' own order because the comparator puts it right
			// after "北京".
			if (!region.equals("大众")) {
				expected.add(region);
			}
			if (region.equals("北京")) {
				expected.add("大众");
			} else if (region.equals("广东")) {
				expected.add("广东+");
			}
		}
		// "3D游戏" ends last because its sort letter is "#".
		expected.add("3D游戏");
		List<String> titles = new ArrayList<String>();
		for (SortModel row : rows) {
			titles.add(row.getTitle() + (row.isShowTitle ? "" : "+"));
		}
		assertEquals(expected, titles);
	}

	/** A row with its sort letter set as AllGamesInSortPageController.filledData sets it. */
	private SortModel row(String title, boolean isShowTitle) {
		SortModel row = new SortModel();
		row.setTitle(title);
		row.isShowTitle = isShowTitle;
		String first = mParser.getSelling(title).substring(0, 1).toUpperCase();
		// A letter A to Z is kept and "*" is kept; anything else becomes "#". For example, "3D游戏"
		// starts with "3" and gets "#", while "*我的游戏" keeps "*".
		row.setSortLetters(first.matches("[A-Z]") ? first : first.equals("*") ? "*" : "#");
		return row;
	}
}
