/*
 * Backs a ListView of game categories, where each row shows an optional title, a divider line and
 * up to four game icons. The constructor first records whether any category title contains "本地游戏",
 * and only then sorts, because the sort reads that flag. The sort moves the first run of "大众"
 * categories to sit after the "本地游戏" run, or after the "我的游戏" run, or at the front. getView reuses
 * rows through ViewHolder, and setIcon may click one requested game's icon a single time.
 */
package com.selmetix.chesshall.view.sortListView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.AllGamesInSortPageController;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.view.custom.GameIconView;

import java.util.ArrayList;

/**
 * 
 * 功能：展示全部棋牌游戏 
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {
	
    /**
     * Rows in display order; getCount, getItem, getView and both section lookups all index into
     * this list.
     */
    private ArrayList<SortModel> mAllGamesInSort = new ArrayList<SortModel>();
    /**
     * Game id whose icon should be clicked automatically when first bound; setIcon resets it to -1
     * so this happens once.
     */
    private int mNeedFindGameId;
    private LayoutInflater mInflater;
    private boolean isHasLocalGames = false;
    
    private AllGamesInSortPageController mController;
    
	public SortAdapter(Context mContext, int needFindGameId, ArrayList<SortModel> datas,
							AllGamesInSortPageController controller) {
		mInflater = LayoutInflater.from(mContext);   
		mNeedFindGameId = needFindGameId;
		//检测本地游戏标志
		isHasLocalGames(datas);
		//对原有数据进行循环利用
		mAllGamesInSort = sort(datas);
		mController = controller;
	}

	/**
	 * 排序
	 */
	private ArrayList<SortModel> sort(ArrayList<SortModel> datas) {
		
		// Holds the first contiguous run of "大众" rows. The loop stops at the first non-matching
		// row after that run, so a later, separate "大众" row stays where it is.
		ArrayList<SortModel> tmp = new ArrayList<SortModel>();
		ArrayList<Integer> gameIds = new ArrayList<Integer>();
		
		int sortId;
		boolean flag = false;
		for (sortId = 0; sortId < datas.size(); ++sortId) {
			
			SortModel item = datas.get(sortId);
			if (item != null
					&& item.getTitle().contains("大众")) {
				flag = true;
				tmp.add(item);
				gameIds.add(sortId);
			} else if (flag) {
				break;
			}
		}
		
		// Removes each collected row from the caller's list, which is then edited in place and
		// returned.
		for (SortModel sModel : tmp) {
			datas.remove(sModel);
		}
		
		// Without "本地游戏", the run goes after the last row of the first "我的游戏" run. For example,
		// [A, 我的游戏, B, 大众1, 大众2] becomes [A, 我的游戏, B] and then [A, 我的游戏, 大众1, 大众2, B].
		if (!isHasLocalGames) {
			flag = false;
			boolean isHasMyGames = false;
			
			for (int i = 0; i < datas.size(); ++i) {
				SortModel item = datas.get(i);
				if (item != null
						&& item.getTitle().contains("我的游戏")) {
					flag = true;
					isHasMyGames = true;
				} else if (flag) {
					for (int j = 0; j < tmp.size(); ++j) {
						datas.add(i + j, tmp.get(j));
					}
					flag = false;
					break;
				}
			}
			
			// The "我的游戏" run reached the end of the list, so the rows are appended.
			if (flag)
				datas.addAll(tmp);
			// 如果没有“我的游戏”，直接把“大众”插到最前方
			if (!isHasMyGames) {
				for (int i = 0; i < tmp.size(); ++i)
					datas.add(i, tmp.get(i));
			}
			return datas;
		}
		
		// 有“本地游戏”的插在“本地游戏”后面
		flag = false;
		// Same insertion as above, but placed after the first "本地游戏" run.
		for (int i = 0; i < datas.size(); ++i) {
			SortModel item = datas.get(i);
			if (item != null
					&& item.getTitle().contains("本地游戏")) {
				flag = true;
			} else if (flag) {
				for (int j = 0; j < tmp.size(); ++j)
					datas.add(i + j, tmp.get(j));
				flag = false;
				break;
			}
		}
		if (flag)
			datas.addAll(tmp);
		return datas;
	}
	
	private void isHasLocalGames(ArrayList<SortModel> datas) {
		
		for (int i = 0; i < datas.size(); ++i) {
			SortModel item = datas.get(i);
			if (item != null && item.getTitle().contains("本地游戏")) {
				isHasLocalGames = true;
				return;
			}
		}
		isHasLocalGames = false;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 * 
	 * @param list 新的数据
	 */
	public void updateListView(ArrayList<SortModel> list) {
		// Replaces the rows as given; neither the sort nor the local-games check is run again.
		mAllGamesInSort = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mAllGamesInSort.size();
	}

	@Override
	public Object getItem(int position) {
		return mAllGamesInSort.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
		
        // Each icon is wired to the controller only when its row is inflated; reused rows keep
        // that setup.
        if (convertView == null) {
        	
        	viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_all_gameinsort, null);
            viewHolder.title = (TextView) convertView.findViewById(R.id.allGamesInSort_title);
            
            viewHolder.icon1 = (GameIconView) convertView.findViewById(R.id.icon1);
            viewHolder.icon1.setController(mController);
            viewHolder.icon1.setGameSource(1);
            
            viewHolder.icon2 = (GameIconView) convertView.findViewById(R.id.icon2);
            viewHolder.icon2.setController(mController);
            viewHolder.icon2.setGameSource(1);
            
            viewHolder.icon3 = (GameIconView) convertView.findViewById(R.id.icon3);
            viewHolder.icon3.setController(mController);
            viewHolder.icon3.setGameSource(1);
            
            viewHolder.icon4 = (GameIconView) convertView.findViewById(R.id.icon4);
            viewHolder.icon4.setController(mController);
            viewHolder.icon4.setGameSource(1);
            
            viewHolder.line = (ImageView) convertView.findViewById(R.id.gameinsort_line);
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolder) convertView.getTag();
        	// Hides every icon on a reused row, so that icons bound for a previous position do not
        	// show through when this category has fewer games.
        	viewHolder.init();
        }
        
        final SortModel gameInSortInfo = mAllGamesInSort.get(position);
        
        // Icons are chosen by index % 4, so a fifth game would be bound to icon1 again.
        for (int index = 0; index < gameInSortInfo.mGames.size(); index ++) {
        	final GameInfo item = gameInSortInfo.mGames.get(index);
        	setIcon(viewHolder, item, index);
        }
        
        if (gameInSortInfo.isShowTitle) {
            viewHolder.title.setVisibility(View.VISIBLE);
            String title = gameInSortInfo.mTitle;
            
            // Drops the first character whenever '*' appears anywhere in the title. For example,
            // "*热门" is shown as "热门：".
            if (title.contains("*")) {
            	viewHolder.title.setText(title.substring(1, title.length()) + "：");
            } else {
            	viewHolder.title.setText(title + "：");
            }
            
            viewHolder.line.setVisibility(View.VISIBLE);
        } else {
            viewHolder.title.setVisibility(View.GONE);
            viewHolder.line.setVisibility(View.GONE);
        }
        
        return convertView;
	}
	
	static final class ViewHolder {
		
        TextView title;
        ImageView line;
        
        GameIconView icon1;
        GameIconView icon2;
        GameIconView icon3;
        GameIconView icon4;		
		
		public void init() {
			title.setVisibility(View.INVISIBLE);
			icon1.setVisibility(View.INVISIBLE);
			icon2.setVisibility(View.INVISIBLE);
			icon3.setVisibility(View.INVISIBLE);
			icon4.setVisibility(View.INVISIBLE);
			line.setVisibility(View.INVISIBLE);
		}
		
		GameIconView getIconView(int index) {
			
			GameIconView iconView = null;
			// A negative index gives a negative remainder and falls through to null.
			int count = index%4;
			
			switch (count) {
			
			case 0:
				iconView = icon1;
				break;
				
			case 1:
				iconView = icon2;
				break;
				
			case 2:
				iconView = icon3;
				break;
				
			case 3:
				iconView = icon4;
				break;
				
			default:
				iconView = null;
				break;
			}
			return iconView;
		}
	}
	
	/**
	 * 从ListView中根据position获取分类的首字母的Char ascii值
	 */
	@Override
	public int getSectionForPosition(int position) {
		// Returns the character code of the first sort letter, for example 65 for "A". This value
		// is not upper-cased, while getPositionForSection upper-cases before comparing.
		return mAllGamesInSort.get(position).getSortLetters().charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现的位置
	 */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = mAllGamesInSort.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		// No row's first letter matches the section.
		return -1;
	}
	
	@Override
	public Object[] getSections() {
		return null;
	}
	
	private void setIcon(ViewHolder viewHolder, GameInfo gameInfo, int index) {
		
		GameIconView currentIcon = viewHolder.getIconView(index);
		currentIcon.setGameId(gameInfo.getId());
		currentIcon.setVisibility(View.VISIBLE);
		// Only fires when the game's state is not 1; otherwise the request stays pending for a
		// later bind.
		if(mNeedFindGameId == gameInfo.getId() && (gameInfo.getState() != 1)) {
			currentIcon.performGameIconClick();
			mNeedFindGameId = -1;
		}
		
	}	
}
