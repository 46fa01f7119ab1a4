package com.selmetix.chesshall.view.sortListView;

import com.selmetix.chesshall.model.GameInfo;

import java.util.ArrayList;

/**
 * One row of the all-games list: a region title, up to four games, and the first letter of the
 * title's pinyin that the side bar and the comparator sort by.
 */
public class SortModel {

	public String mTitle;

	public ArrayList<GameInfo> mGames = new ArrayList<GameInfo>();

	/** False for the continuation rows of a region that needs more than one row. */
	public boolean isShowTitle = true;

	private String mSortLetters;

	public SortModel() {
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getSortLetters() {
		return mSortLetters;
	}

	public void setSortLetters(String sortLetters) {
		mSortLetters = sortLetters;
	}

	/**
	 * A copy with its own game list, so the copy's title and games can change without touching
	 * this row.
	 */
	public SortModel cloneMe() {
		SortModel model = new SortModel();
		model.mTitle = mTitle;
		model.mGames = new ArrayList<GameInfo>(mGames);
		model.isShowTitle = isShowTitle;
		model.mSortLetters = mSortLetters;
		return model;
	}

}
