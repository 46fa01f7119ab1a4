package com.selmetix.chesshall.view.sortListView;

import java.util.Comparator;

/**
 * Orders rows by their sort letter: the "*" section first, then A to Z, then "#". The local games
 * rows count as part of the "*" section, right after it, as the side bar and SortAdapter treat
 * them. Rows with the same letter compare equal, so a stable sort keeps their order (a region's
 * continuation rows stay after its first row).
 */
public class PinyinComparator implements Comparator<SortModel> {

	private static final String LOCAL_GAMES = "本地游戏";

	@Override
	public int compare(SortModel o1, SortModel o2) {
		int rank1 = rank(o1);
		int rank2 = rank(o2);
		if (rank1 != rank2) {
			return rank1 - rank2;
		}
		if (rank1 == 2) {
			return o1.getSortLetters().compareTo(o2.getSortLetters());
		}
		return 0;
	}

	private static int rank(SortModel model) {
		String letters = model.getSortLetters();
		if ("*".equals(letters)) {
			return 0;
		}
		if (model.getTitle() != null && model.getTitle().contains(LOCAL_GAMES)) {
			return 1;
		}
		if (letters == null || "#".equals(letters)) {
			return 3;
		}
		return 2;
	}

}
