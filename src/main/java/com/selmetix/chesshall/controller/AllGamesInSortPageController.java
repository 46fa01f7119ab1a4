/*
 * Builds the grouped game list for the all-games page and keeps a side letter index in step with
 * it. onCreate collects games into SortModel sections in one of two ways. It uses the locally
 * cached location region lists (sortAllGamesToRegions, then addGameInfosToListItem), or, when that
 * list is empty, matches each game's own region text. Both paths add the "*我的游戏" section through
 * getMyGames and cut every section into rows of up to four in mInfoForPositon. initViews then
 * sorts those rows by letter, binds them to SortAdapter, and points the side bar and scroll
 * handling at positions in that same row list.
 */
package com.selmetix.chesshall.controller;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.sortListView.CharacterParser;
import com.selmetix.chesshall.view.sortListView.PinyinComparator;
import com.selmetix.chesshall.view.sortListView.SideBar;
import com.selmetix.chesshall.view.sortListView.SortAdapter;
import com.selmetix.chesshall.view.sortListView.SortModel;

import java.util.ArrayList;
import java.util.Collections;

public class AllGamesInSortPageController extends FragmentController {

	private static final String TAG = AllGamesInSortPageController.class.getSimpleName();
	/**
	 * ListView
	 */
	private ListView mSortListView;
	/**
	 * 中间显示A-Z
	 */
	private TextView dialog;
	/**
	 * 右侧索引行
	 */
	private SideBar mSideBar;
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser mCharacterParser;

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private ArrayList<SortModel> SourceDateList;
	private PinyinComparator pinyinComparator;

	/**
	 * First visible row seen at the last scroll callback; the side bar is refreshed only when this
	 * changes.
	 */
	private int currentVisableItem = 0;

	private GameManager gm;
	private int mGameId = -1;
	/**
	 * Display rows, each holding at most MAX_COUNT games; the adapter, scroll handling and
	 * selection all index into this list.
	 */
	private ArrayList<SortModel> mInfoForPositon = new ArrayList<SortModel>();
	private ArrayList<SortModel> mAllGamesSorted;// 全部游戏
	/**
	 * Game ids per region key, where a key is a 1-based position in REGIONS, as produced by
	 * getSparseArrayKeyByRegion.
	 */
	private SparseArray<ArrayList<Integer>> mSparseRegionList = new SparseArray<ArrayList<Integer>>();
	private SortAdapter adapter;
	private String mLocalRegion = "";

	/**
	 * Order in which region sections are built. It differs from REGIONS, which only supplies the
	 * numeric keys.
	 */
	public static final String[] ALLSORTED = new String[] { "大众", "安徽", "澳门", "北京", "福建", "甘肃",
			"广东", "广西", "贵州", "海南", "河北", "河南", "黑龙江", "湖北", "湖南", "吉林", "江苏", "江西",
			"辽宁", "内蒙古", "宁夏", "青海", "山东", "山西", "陕西", "上海", "四川", "台湾", "天津",
			"西藏", "香港", "新疆", "云南", "浙江", "重庆" };

	/**
	 * Key order for regions: the key of a region is its index here plus one.
	 */
	private static final String[] REGIONS = new String[] { "大众", "北京", "安徽", "福建", "甘肃",
			"广东", "广西", "贵州", "海南", "河北", "河南", "黑龙江", "湖北", "湖南", "吉林", "江苏", "江西",
			"辽宁", "内蒙古", "宁夏", "青海", "山东", "山西", "陕西", "上海", "四川", "天津",
			"西藏", "新疆", "云南", "浙江", "重庆", "香港", "澳门", "台湾"};

	@Override
	public void onCreate(Bundle argments) {
		super.onCreate(argments);
		gm = GameManager.getInstance();

		if (argments != null && argments.containsKey("gid")) {
			mGameId = argments.getInt("gid");
		}
		
		mAllGamesSorted = new ArrayList<SortModel>();
		Models.LBSGameInfo lbsgaGameInfo = getLocalLoader().get(Models.LBS_GAMEINFO, Models.LBSGameInfo.class);
		// An empty region list selects the fallback that groups games by their own getRegion text
		// instead of the cached location data.
		if (lbsgaGameInfo.regionList.size() > 0) {
			sortAllGamesToRegions(lbsgaGameInfo);
			addGameInfosToListItem();
			
			sortAllGamesForLBS();
		}else{

			sortAllGamesForNoLBS();
		}
		initViews();
		initForScrollingEvent();
	}

	private void sortAllGamesForNoLBS() {
		ArrayList<GameInfo> allGameInfos = gm.getAllGames();
		// Called before the region loop so that the "*我的游戏" section is the first entry of
		// mAllGamesSorted.
		getMyGames();
		for (int i = 0; i < ALLSORTED.length; i++) {
			boolean isAdded = false;
			String region;
			SortModel gameInSortInfo = new SortModel();
			region = ALLSORTED[i];
			for(GameInfo gameInfo : allGameInfos){
				String province = gameInfo.getRegion();
				// A game goes into the first section whose name its region text starts with,
				// unless its id is in the hidden set.
				if (province!= null&&province.startsWith(region)&&!gm.getConfig().gamesHided.contains(gameInfo.getId())) {// 这个地区有游戏
					if (gameInSortInfo.mTitle == null) {
						gameInSortInfo.mTitle = region;
					}
					isAdded = true;
					gameInSortInfo.mGames.add(gameInfo);
				}
			}
			// Regions without any matching game get no section, so no section has a null title.
			if (isAdded) {
				mAllGamesSorted.add(gameInSortInfo);
			}
		}
		initListItemDatas();
	}

	/**
	 * 缓存地区游戏列表
	 */
	private void sortAllGamesToRegions(Models.LBSGameInfo lbsgaGameInfo) {
		mLocalRegion = lbsgaGameInfo.region;
		
		for (Models.RegionInfo regionInfo : lbsgaGameInfo.regionList) {
			// Several RegionInfo entries can share a region key: a list already in the map is
			// extended in place, and only a newly created list has to be put.
			boolean isNewed = false;
			ArrayList<Integer> gameIdList = mSparseRegionList
					.get(regionInfo.region);
			if (gameIdList == null) {
				gameIdList = new ArrayList<Integer>();
				isNewed = true;
			}
			for(int gameId : regionInfo.applist){
				// Skips ids the config does not know or has hidden, so later lookups mostly find a
				// GameInfo.
				if (gm.getConfig().isGameExistInGameList(gameId)&&!gm.getConfig().gamesHided.contains(gameId)) {
					gameIdList.add(Integer.valueOf(gameId));
				}
			}
			if (isNewed) {
				mSparseRegionList.put(regionInfo.region, gameIdList);
			}
		}
	}
	

	/**按照拼音顺序将游戏全部加入到ListItem中*/
	private void addGameInfosToListItem(){
		for (int i = 0; i < ALLSORTED.length; i++) {
			String province = null;
			// The key comes from REGIONS, not from the ALLSORTED index: for "安徽", ALLSORTED index
			// is 1 but the key is 3 (REGIONS index 2 plus one).
			int regionIndex = getSparseArrayKeyByRegion(ALLSORTED[i]);
			ArrayList<Integer> gameIds = mSparseRegionList.get(regionIndex);
			if(gameIds!=null){
				SortModel gameInSortInfo = new SortModel();
				for(Integer gameIdValue : gameIds){
					int gameId = gameIdValue;
					GameInfo gameInfo = gm.findGameById(gameId);
					if(gameInfo!=null){
						province = ALLSORTED[i];
						if (province!= null) {
							if (gameInSortInfo.mTitle == null) {
								gameInSortInfo.mTitle = province;
							}
							gameInSortInfo.mGames.add(gameInfo);
						}
					}else{
						Log.e(TAG, "#GameManager.findGameById(gameId)==null:gameId = "+gameId);
					}

				}
				// The section is added even if none of its ids resolved to a GameInfo; it then has
				// no games and a null title, and initListItemDatas turns it into no rows.
				mAllGamesSorted.add(gameInSortInfo);
				if(mLocalRegion!=null&&mLocalRegion.startsWith(ALLSORTED[i])){
					// For the region that mLocalRegion starts with, a copy titled "本地游戏" is
					// inserted at index 1, right after the current first section.
					SortModel model = gameInSortInfo.cloneMe();
					model.mTitle = "本地游戏";
					mAllGamesSorted.add(1, model);
				}
			}
		}
	}

	private void sortAllGamesForLBS() {
		// Here the "*我的游戏" section is appended after all region sections, the reverse of the order
		// in the fallback path.
		getMyGames();
		initListItemDatas();
	}

	/**
	 * Number of games shown per list row.
	 */
	final int MAX_COUNT = 4;

	private void initListItemDatas() {
		for (int i = 0; i < mAllGamesSorted.size(); i++) {
			SortModel gameInSortInfo = mAllGamesSorted.get(i);
			int size = gameInSortInfo.mGames.size();
			int count = 0;
			// Rounds up: 10 games give quotient 2 and remainder 2, so count is 3. An empty section
			// gives 0 rows, so the untitled empty section from getMyGames never reaches the list.
			if (size > 0) {
				int quotient = size / MAX_COUNT;
				int remainder = size % MAX_COUNT;
				if (remainder == 0) {
					count += quotient;
				} else if (remainder != 0) {
					count += quotient + 1;
				}
			}
			for (int j = 0; j < count; j++) {
				SortModel itemInfo = new SortModel();
				itemInfo.mTitle = gameInSortInfo.mTitle;
				// Only a section's first row shows its title; the continuation rows keep the title
				// for letter lookup.
				if (j != 0)
					itemInfo.isShowTitle = false;
				int upMost = (j + 1) * MAX_COUNT;
				if (upMost > size)
					upMost = size;
				// Row j takes games j*4 up to (j+1)*4, capped at size; with 10 games the rows hold
				// 0–3, 4–7 and 8–9.
				for (int k = j * MAX_COUNT; k < upMost; k++) {
					itemInfo.mGames.add(gameInSortInfo.mGames.get(k));
				}
				mInfoForPositon.add(itemInfo);
			}
		}
	}

	private void initForScrollingEvent() {
		mSortListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (firstVisibleItem != currentVisableItem) {
					currentVisableItem = firstVisibleItem;
					findTheChoosedLetter();
				}
			}
		});
	}

	private void findTheChoosedLetter() {
		// Bounds check, because a scroll callback can report a position past the row list, for
		// example when the list is empty.
		if (mInfoForPositon.size() > currentVisableItem) {
			SortModel sortModel = mInfoForPositon.get(currentVisableItem);
			String title = sortModel.getTitle();
			// Sections for popular, owned and local games have no letter of their own and map to
			// "*" on the side bar.
			if (title.contains("大众") || title.contains("我的游戏")||title.contains("本地游戏")) {
				mSideBar.refreshSideBar("*");
			} else {
				String string = sortModel.getSortLetters();
				mSideBar.refreshSideBar(string);
			}
		}
	}

	private void initViews() {
		// 实例化汉字转拼音类
		mCharacterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();

		mSideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		mSideBar.setTextView(dialog);
		mSortListView = (ListView) findViewById(R.id.country_lvcountry);

		// filledData returns the same list it was given, so the sort below reorders
		// mInfoForPositon itself, which is the list then handed to the adapter.
		SourceDateList = filledData(mInfoForPositon);
		// 根据a-z进行排序源数据
		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new SortAdapter(getContext(),mGameId, mInfoForPositon, this);
		mSortListView.setAdapter(adapter);
		// Selection is only attempted when the page was opened with a "gid" argument.
		if (mGameId != -1) {
			initSelectionForListView();
		}

		// 设置右侧触摸监听
		mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// "*" jumps to the top row; a letter jumps to the first row of that section, and
				// if the adapter returns -1 the position is left unchanged.
				if (s.equals("*")) {
					mSortListView.setSelection(0);
				} else {
					// 该字母首次出现的位置
					int position = adapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						mSortListView.setSelection(position);
					}
				}
			}
		});

	}

	/**
	 * 为ListView填充数据
	 */
	private ArrayList<SortModel> filledData(ArrayList<SortModel> allGamesSorted) {
		for (int i = 0; i < allGamesSorted.size(); i++) {
			SortModel sortModel = allGamesSorted.get(i);
			// 汉字转换成拼音
			String pinyin = mCharacterParser.getSelling(sortModel.getTitle());
			if (pinyin != null) {
				// Takes the first character of the pinyin in upper case: A–Z keep the letter, "*"
				// stays "*", and anything else becomes "#". A null pinyin leaves the row's letter
				// unset.
				String sortString = pinyin.substring(0, 1).toUpperCase();
				// 正则表达式，判断首字母是否是英文字母
				if (sortString.matches("[A-Z]")) {
					sortModel.setSortLetters(sortString.toUpperCase());
				} else if (sortString.equals("*")) {
					sortModel.setSortLetters("*");
				} else {
					sortModel.setSortLetters("#");
				}
			}
		}

		return allGamesSorted;
	}

	private void getMyGames() {
		SortModel gameInSortInfo = new SortModel();
		for (GameInfo item : gm.getAllGames()) {
			// Collects games whose getState() returns 4; the title is set only once a game is
			// found, so an empty section keeps a null title.
			if (item.getState() == 4) {
				gameInSortInfo.mGames.add(item);
				
				if (gameInSortInfo.mTitle == null) {
					gameInSortInfo.setTitle("*我的游戏");
				}
			}
		}
		mAllGamesSorted.add(gameInSortInfo);
	}

	private void initSelectionForListView() {
		for (SortModel item : mInfoForPositon) {
			boolean isFind = false;
			for (GameInfo gameInfo : item.mGames) {
				if (gameInfo.getId() == mGameId) {
					isFind = true;
					break;
				}
			}
			if (isFind) {
				// Scrolls to the first row of the matched row's letter section, not to the row
				// itself. If that lookup returns -1, later rows are still tried.
				int position = adapter.getPositionForSection(item.getSortLetters()
						.charAt(0));
				if (position != -1) {
					mSortListView.setSelection(position);
					return;
				}
			}
		}
	}
	
	/**
	 * Returns the 1-based index of the first REGIONS entry that starts with region, or -1 if none
	 * does. For example, "北京" gives 2.
	 */
	public static int getSparseArrayKeyByRegion(String region) {
		for (int i = 0; i < REGIONS.length; i++) {
			String province = REGIONS[i];
			if (province.startsWith(region)) {
				return i + 1;
			}
		}
		return -1;
	}


}
