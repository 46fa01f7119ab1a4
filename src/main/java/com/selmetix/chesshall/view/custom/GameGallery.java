/*
 * Shows the game list as an endlessly repeating horizontal carousel of GameStageView items,
 * scaling each item by its distance from the center so the middle one is largest. The adapter
 * reports Integer.MAX_VALUE items and maps each position back onto the list with a modulo.
 * setGames starts the selection deep in that range so the carousel can scroll both ways. The
 * gallery takes every touch for itself: onDown shrinks the item under the finger, a tap, long
 * press or scroll restores it, and only a tap triggers the item's game icon click.
 */
package com.selmetix.chesshall.view.custom;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.ActivityController;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.ecogallery.EcoGallery;
import com.selmetix.chesshall.view.ecogallery.EcoGalleryAdapterView;

import java.util.ArrayList;

public class GameGallery extends EcoGallery{
	private ArrayList<GameInfo> mGames;
	private float mSpacing;
	private Rect mTouchFrame;
	private float mStageViewHeight;
	private ActivityController mController;
	private GameStageView mDownTouchView;
	private static final int MAX_VELOCITY = 100;
	/**
	 * Only half of the height change caused by scaling is applied as a vertical shift, in both
	 * getView and zoomItem.
	 */
	private static final float FACTOR_SCALE_ANCHOR_Y = 1.0f / 2;
	private int mDownTouchPosition;
	/**
	 * Scale of an item exactly at the center; items fall back to scale 1 at one item pitch away.
	 */
	private float mMaxScaleFactor = 1.3f;
	
	public GameGallery(Context context) {
		super(context);
		init();
	}

	public GameGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GameGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setController(ActivityController controller){
		mController = controller;
	}
	
	private void init(){
		setGravity(Gravity.BOTTOM);
		setLongClickable(false);
		mStageViewHeight = getResources().getDimension(R.dimen.game_stage_height);
		
		setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(EcoGalleryAdapterView<?> parent, View view,
					int position, long id) {
				GameStageView gameStageView = (GameStageView)view;
				if(view != null){
					// The selected item is marked 2, its left neighbour 1 and its right neighbour
					// 3.
					gameStageView.setStatisticsPosition(2);
				}
				// Adapter positions become child indexes by subtracting the first visible
				// position, and neighbours outside the current children are skipped.
				int preIndex = position - 1 - getFirstVisiblePosition();
				if(preIndex < parent.getChildCount() && preIndex >= 0){
					View child = parent.getChildAt(preIndex);
					if(child != null)
						((GameStageView)child).setStatisticsPosition(1);
				}
				int nextIndex = position + 1 - getFirstVisiblePosition();
				if(nextIndex < parent.getChildCount()&& nextIndex >= 0){
					View child = parent.getChildAt(nextIndex);
					if(child != null)
						((GameStageView)child).setStatisticsPosition(3);
				}
			}
			
			@Override
			public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
			}
		});
		
		setAdapter(new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = View.inflate(getContext(), R.layout.item_stage, null);
				GameStageView item = (GameStageView)view;
				item.setController(mController);
				item.setGameId(mGames.get(position % mGames.size()).getId());
				// The selected item gets the center scale at once. With a stage height of 200 its
				// shift is 200*(1-1.3)/2*0.5 = -15, moving it up and matching what zoomItem
				// computes at distance 0.
				if(position == getSelectedItemPosition()){
					AppUtils.scaleTo(item, mMaxScaleFactor);
					item.setTranslationY(mStageViewHeight * (1-mMaxScaleFactor) / 2 * FACTOR_SCALE_ANCHOR_Y);
				}else{
					AppUtils.scaleTo(item, 1);
					item.setTranslationY(0);
				}
				return view;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return null;
			}
			
			@Override
			public int getCount() {
				// A near-endless count gives the wrap-around effect; the count is 0 until games
				// are set, so nothing is shown before then.
				return (mGames == null) ? 0 : Integer.MAX_VALUE;
			}
		});
		mSpacing = getResources().getDimension(R.dimen.stage_game_spacing);
		setSpacing((int)mSpacing);
	}
	
	public void setGames(ArrayList<GameInfo> games){
		// An empty list is ignored and the previous games stay, which also keeps the modulo in
		// getView from dividing by zero.
		if(games.isEmpty()){
			return;
		}
		mGames = games;
		// Starts near the middle of the range, on a multiple of the list size plus one. With 5
		// games, 2147483647/5/2*5 = 1073741820, so selection 1073741821 shows game index 1.
		setSelection(Integer.MAX_VALUE / games.size() / 2 * games.size() + 1);
		((BaseAdapter)getAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Scrolling cancels the pressed state, then every child is rescaled for its new place.
		if(mDownTouchView != null){
			mDownTouchView.zoomIn();
			mDownTouchView = null;
		}
		for(int i = 0; i < getChildCount(); ++i){
			zoomItem((GameStageView)getChildAt(i));
		}
		
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Taking all touches away from the children routes clicks through onDown and onSingleTapUp
		// instead.
		return true;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		if(mDownTouchView != null){
			mDownTouchView.zoomIn();
			mDownTouchView = null;
		}
		mDownTouchPosition = pointToPosition((int) e.getX(), (int) e.getY());
		if(mDownTouchPosition >= 0){
			// The touched position is turned into a child index the same way as in onItemSelected.
			mDownTouchView = (GameStageView)getChildAt(mDownTouchPosition - getFirstVisiblePosition());
			if(mDownTouchView != null){
				mDownTouchView.zoomOut();
			}
		}
		return true;
	}
	
	@Override
	public int pointToPosition(int x, int y) {
		Rect frame = mTouchFrame;
		if (frame == null)
			mTouchFrame = new Rect();
		int count = getChildCount();
		// Children are checked from last to first, so where bounds overlap the later child wins.
		for (int i = count - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				Rect bounds = AppUtils.getBounds(child);
				if (bounds.contains(x, y))
					return getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(mDownTouchView != null){
			mDownTouchView.zoomIn();
			// Only a tap counts as a click, and the pressed view is restored before the click
			// runs.
			mDownTouchView.performGameIconClick();
			mDownTouchView = null;
		}
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		if(mDownTouchView != null){
			mDownTouchView.zoomIn();
			mDownTouchView = null;
		}
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Whatever its speed, the fling is consumed here and never reaches the superclass's
		// handling.
		if(Math.abs(velocityX) > MAX_VELOCITY){
			if(velocityX > 0){
			}else{
			}
		}
		return true;
	}
	
	public void moveToNext(){
		moveNext();
	}
	
	public void moveToPrevious(){
		movePrevious();
	}
	
	private void zoomItem(GameStageView item){
		if(item != null){
			float x = item.getLeft() + item.getWidth() / 2f;
			float midx = getWidth() / 2f;
			float w = mSpacing + item.getWidth();
			float h = item.getHeight();
			float d = Math.abs(x - midx);
			if( d >= w){
				AppUtils.scaleTo(item, 1);
				item.setTranslationY(0);
			}else{
				// Scale falls linearly from 1.3 at the center to 1 at distance w. Width 100 and
				// spacing 20 give w = 120, so d = 60 yields 1.3 - 0.3*0.5 = 1.15, and with height
				// 200 the shift is (200-230)/2*0.5 = -7.5.
				float scaleFactor = mMaxScaleFactor + (1 - mMaxScaleFactor) * d / w;
				AppUtils.scaleTo(item, scaleFactor);
				float offset = (h - h * scaleFactor) / 2;
				item.setTranslationY(offset * FACTOR_SCALE_ANCHOR_Y);
			}
		}
	}
}
