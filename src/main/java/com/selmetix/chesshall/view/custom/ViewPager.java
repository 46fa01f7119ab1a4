/*
 * Lays out one child per adapter page side by side, each as wide as the pager's client area, and
 * shows a page by scrolling the pager itself to page index times that width. populate keeps the
 * live pages in mItems around mCurItem, wrapped in the adapter's startUpdate and finishUpdate, and
 * dataSetChanged remaps them when the adapter reports a change. Touches pass through
 * onInterceptTouchEvent and onTouchEvent, which follow the finger with performDrag; on release
 * determineTargetPage picks the page that setCurrentItemInternal settles to. A settle steps
 * mScroller once per frame in mSettleRunnable until completeScroll, and mScrollState, reported to
 * the listener, tracks idle, dragging and settling.
 */
package com.selmetix.chesshall.view.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Horizontal pager of full-width pages from a FragmentStatePagerAdapter, after the
 * support-library ViewPager. A swipe, or setCurrentItem, moves to another page; the pages within
 * the offscreen limit of the current one are kept, the others are given back to the adapter.
 * The pager needs a view id, since the adapter adds the pages' fragments to it by id.
 */
public class ViewPager extends ViewGroup {

	/**
	 * Scroll states passed to onPageScrollStateChanged; mScrollState always holds one of these
	 * three.
	 */
	public static final int SCROLL_STATE_IDLE = 0;

	public static final int SCROLL_STATE_DRAGGING = 1;

	public static final int SCROLL_STATE_SETTLING = 2;

	/**
	 * Upper bound smoothScrollTo puts on every settle, however slow the fling or far the move.
	 */
	private static final int MAX_SETTLE_DURATION = 600; // ms

	/**
	 * Least finger travel from the down point for a release to count as a fling in
	 * determineTargetPage; init scales it by density.
	 */
	private static final int MIN_DISTANCE_FOR_FLING = 25; // dips

	/**
	 * Least release speed in dips per second for a fling; init scales it into mMinimumVelocity.
	 */
	private static final int MIN_FLING_VELOCITY = 400; // dips

	/**
	 * Marks that no finger is tracked; the move branches then stop at their pointerIndex < 0
	 * check.
	 */
	private static final int INVALID_POINTER = -1;

	public interface OnPageChangeListener {
		/**
		 * position is the page at the left edge and the offsets are how far past it the pager is
		 * scrolled, as a fraction of the width and in pixels.
		 */
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	/**
	 * One live page: the object the adapter returned for it and its page index.
	 */
	private static class ItemInfo {
		Object object;
		int position;
	}

	/**
	 * Orders pages by ascending position, so mItems can be re-sorted after appending or remapping.
	 */
	private static final Comparator<ItemInfo> COMPARATOR = new Comparator<ItemInfo>() {
		@Override
		public int compare(ItemInfo lhs, ItemInfo rhs) {
			return lhs.position - rhs.position;
		}
	};

	/**
	 * Quintic ease-out, f(t) = (t - 1)^5 + 1: f(0) = 0, f(1) = 1 and f(0.5) = 0.96875, so a settle
	 * covers most of its distance early.
	 */
	private static final Interpolator sInterpolator = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};

	/**
	 * Live pages sorted by position; after populate they span at most mCurItem minus to mCurItem
	 * plus mOffscreenPageLimit.
	 */
	private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();

	private FragmentStatePagerAdapter mAdapter;

	/**
	 * Both notifications go to dataSetChanged; setAdapter registers it and unregisters it from a
	 * replaced adapter.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataSetChanged();
		}

		@Override
		public void onInvalidated() {
			dataSetChanged();
		}
	};

	private int mCurItem;

	/**
	 * Pages kept on each side of mCurItem; setOffscreenPageLimit never lets it drop below 1.
	 */
	private int mOffscreenPageLimit = 1;

	private OnPageChangeListener mOnPageChangeListener;

	private Scroller mScroller;

	private VelocityTracker mVelocityTracker;

	/**
	 * Horizontal travel in pixels before a touch becomes a drag, and the distance a settle must
	 * still have left for a down to catch it.
	 */
	private int mTouchSlop;

	private int mMinimumVelocity;

	private int mMaximumVelocity;

	private int mFlingDistance;

	/**
	 * Finger x the last drag step scrolled from; startDrag shifts it by the slop and performDrag
	 * carries the fractional scroll into it.
	 */
	private float mLastMotionX;

	private float mInitialMotionX;

	private float mInitialMotionY;

	private int mActivePointerId = INVALID_POINTER;

	private boolean mIsBeingDragged;

	/**
	 * Set once a gesture moves vertically past the slop before any drag; stays until UP or CANCEL
	 * so the page's content keeps the gesture.
	 */
	private boolean mIsUnableToDrag;

	private int mScrollState = SCROLL_STATE_IDLE;

	/**
	 * True from attach until the next onLayout; meanwhile setCurrentItem only records mCurItem and
	 * the layout jumps there.
	 */
	private boolean mFirstLayout = true;

	/** Moves a settling pager one step per animation frame. */
	private final Runnable mSettleRunnable = new Runnable() {
		@Override
		public void run() {
			// A completeScroll or a caught settle has already ended the settle, so a frame posted
			// earlier does nothing.
			if (mScrollState != SCROLL_STATE_SETTLING) {
				return;
			}
			boolean more = mScroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			if (x != getScrollX()) {
				scrollTo(x, 0);
				pageScrolled(x);
			}
			// Reposts itself until the scroller finishes; the last frame goes through
			// completeScroll, which turns idle and repopulates.
			if (more && !mScroller.isFinished()) {
				postOnAnimation(this);
			} else {
				completeScroll();
			}
		}
	};

	public ViewPager(Context context) {
		super(context);
		init(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setFocusable(true);
		mScroller = new Scroller(context, sInterpolator);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		float density = context.getResources().getDisplayMetrics().density;
		// Uses the paging touch slop rather than the general one.
		mTouchSlop = configuration.getScaledPagingTouchSlop();
		// 400 dips at density 2.0 gives 800 pixels per second.
		mMinimumVelocity = (int) (MIN_FLING_VELOCITY * density);
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		// 25 dips at density 2.0 gives 50 pixels.
		mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
	}

	public void setAdapter(FragmentStatePagerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
			// Every live page goes back to the old adapter inside one startUpdate and finishUpdate
			// pair before the list and scroll reset to page 0.
			mAdapter.startUpdate(this);
			for (ItemInfo ii : mItems) {
				mAdapter.destroyItem(this, ii.position, ii.object);
			}
			mAdapter.finishUpdate(this);
			mItems.clear();
			mCurItem = 0;
			scrollTo(0, 0);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
			// Before the first layout the next onMeasure populates instead.
			if (!mFirstLayout) {
				populate();
			}
			requestLayout();
		}
	}

	public FragmentStatePagerAdapter getAdapter() {
		return mAdapter;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	public int getCurrentItem() {
		return mCurItem;
	}

	/**
	 * Moves to the page, smoothly once the pager has been laid out.
	 */
	public void setCurrentItem(int item) {
		// Before the first layout the move is instant, as there is no width yet to animate over.
		setCurrentItemInternal(item, !mFirstLayout, false, 0);
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		setCurrentItemInternal(item, smoothScroll, false, 0);
	}

	/**
	 * How many pages on each side of the current one are kept; at least 1.
	 */
	public void setOffscreenPageLimit(int limit) {
		// 0 or less becomes 1; a limit of 3 keeps up to 7 pages.
		if (limit < 1) {
			limit = 1;
		}
		if (limit != mOffscreenPageLimit) {
			mOffscreenPageLimit = limit;
			// Destroys or builds pages at once to fit the new range.
			populate();
		}
	}

	/**
	 * always forces the move even onto the current page, which a released drag and dataSetChanged
	 * need to settle back or repopulate; velocity only shapes the settle duration.
	 */
	private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always, int velocity) {
		if (mAdapter == null || mAdapter.getCount() <= 0) {
			return;
		}
		// With mItems empty the call still goes on, so the pages get built.
		if (!always && mCurItem == item && mItems.size() != 0) {
			return;
		}
		// Out-of-range items are clamped: -3 becomes 0, and 9 with 5 pages becomes 4.
		if (item < 0) {
			item = 0;
		} else if (item >= mAdapter.getCount()) {
			item = mAdapter.getCount() - 1;
		}
		// The listener hears onPageSelected only when the index really changes.
		boolean dispatchSelected = mCurItem != item;
		mCurItem = item;
		if (mFirstLayout) {
			// The first layout scrolls to mCurItem.
			if (dispatchSelected) {
				dispatchOnPageSelected(item);
			}
			requestLayout();
		} else {
			// Pages around the new index are built before scrolling, so the destination already
			// has a child.
			populate();
			scrollToItem(item, smoothScroll, velocity, dispatchSelected);
		}
	}

	private void scrollToItem(int item, boolean smoothScroll, int velocity, boolean dispatchSelected) {
		// Page 3 at a client width of 1080 gives destX 3240.
		int destX = getClientWidth() * item;
		if (smoothScroll) {
			smoothScrollTo(destX, velocity);
			if (dispatchSelected) {
				dispatchOnPageSelected(item);
			}
		} else {
			if (dispatchSelected) {
				dispatchOnPageSelected(item);
			}
			// An instant jump first ends any settle so its pending frame cannot move the pager
			// afterwards.
			completeScroll();
			scrollTo(destX, 0);
			pageScrolled(destX);
		}
	}

	private void dispatchOnPageSelected(int position) {
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageSelected(position);
		}
	}

	private void setScrollState(int newState) {
		// Repeated states are not reported twice.
		if (mScrollState == newState) {
			return;
		}
		mScrollState = newState;
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageScrollStateChanged(newState);
		}
	}

	private void pageScrolled(int xpos) {
		int width = getClientWidth();
		// Before measuring the width is 0, which would divide by zero below.
		if (width <= 0 || mOnPageChangeListener == null) {
			return;
		}
		// xpos 2500 at width 1000 gives page 2, offset 0.5 and 500 pixels.
		int position = xpos / width;
		int offsetPixels = xpos - position * width;
		mOnPageChangeListener.onPageScrolled(position, (float) offsetPixels / width, offsetPixels);
	}

	private int getClientWidth() {
		// Every page is this wide and page n starts n times this from the padding.
		return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
	}

	private ItemInfo infoForPosition(int position) {
		for (ItemInfo ii : mItems) {
			if (ii.position == position) {
				return ii;
			}
		}
		return null;
	}

	/**
	 * Matches a child view to its page by asking the adapter, since a page's object need not be
	 * the view itself.
	 */
	private ItemInfo infoForChild(View child) {
		for (ItemInfo ii : mItems) {
			if (mAdapter.isViewFromObject(child, ii.object)) {
				return ii;
			}
		}
		return null;
	}

	/**
	 * Makes the pages from mCurItem - limit to mCurItem + limit exist, and gives the others back
	 * to the adapter. Waits while the pager is not attached, since the pages go in by view id.
	 */
	void populate() {
		if (mAdapter == null || !isAttachedToWindow()) {
			return;
		}
		int count = mAdapter.getCount();
		// mCurItem 4, limit 1 and 10 pages give the range 3 to 5; with 0 pages endPos is -1, so
		// all pages are destroyed and none built.
		int startPos = Math.max(0, mCurItem - mOffscreenPageLimit);
		int endPos = Math.min(count - 1, mCurItem + mOffscreenPageLimit);

		mAdapter.startUpdate(this);
		// Runs backwards so a removal does not shift the next unvisited index.
		for (int i = mItems.size() - 1; i >= 0; i--) {
			ItemInfo ii = mItems.get(i);
			if (ii.position < startPos || ii.position > endPos) {
				mItems.remove(i);
				mAdapter.destroyItem(this, ii.position, ii.object);
			}
		}
		for (int pos = startPos; pos <= endPos; pos++) {
			if (infoForPosition(pos) == null) {
				ItemInfo ii = new ItemInfo();
				ii.position = pos;
				ii.object = mAdapter.instantiateItem(this, pos);
				mItems.add(ii);
			}
		}
		// New pages are appended at the end, so sorting restores position order.
		Collections.sort(mItems, COMPARATOR);
		mAdapter.finishUpdate(this);
	}

	/**
	 * Asks the adapter where each kept page went; pages that are gone (POSITION_NONE) are
	 * rebuilt.
	 */
	void dataSetChanged() {
		int count = mAdapter.getCount();
		boolean needPopulate = false;
		int newCurrItem = mCurItem;
		boolean isUpdating = false;
		for (int i = 0; i < mItems.size(); i++) {
			ItemInfo ii = mItems.get(i);
			int newPos = mAdapter.getItemPosition(ii.object);
			if (newPos == FragmentStatePagerAdapter.POSITION_UNCHANGED) {
				// A page past the new end is left for the populate below, which destroys
				// out-of-range pages.
				if (ii.position >= count) {
					needPopulate = true;
				}
				continue;
			}
			if (newPos == FragmentStatePagerAdapter.POSITION_NONE) {
				// Stepping i back keeps the element that slides into slot i from being skipped.
				mItems.remove(i);
				i--;
				// The update is opened only when a page is destroyed and closed once after the
				// loop.
				if (!isUpdating) {
					mAdapter.startUpdate(this);
					isUpdating = true;
				}
				mAdapter.destroyItem(this, ii.position, ii.object);
				needPopulate = true;
				if (mCurItem == ii.position) {
					// The selection keeps its index, clamped to the new count: current 7 with 5
					// pages left becomes 4.
					newCurrItem = Math.max(0, Math.min(mCurItem, count - 1));
				}
				continue;
			}
			if (ii.position != newPos) {
				// The selection follows the current page when it moves.
				if (ii.position == mCurItem) {
					newCurrItem = newPos;
				}
				ii.position = newPos;
				needPopulate = true;
			}
		}
		if (isUpdating) {
			mAdapter.finishUpdate(this);
		}
		Collections.sort(mItems, COMPARATOR);
		// Fewer pages than the window holds, such as 2 with limit 1 and 10 items where 3 fit,
		// forces a repopulate.
		if (mItems.size() < Math.min(count, mOffscreenPageLimit * 2 + 1)) {
			needPopulate = true;
		}
		if (needPopulate) {
			// With no pages setCurrentItemInternal returns at once, so populate alone clears what
			// is left.
			if (count == 0) {
				mCurItem = 0;
				populate();
			} else {
				// always = true repopulates and realigns the scroll even when the index is
				// unchanged.
				setCurrentItemInternal(newCurrItem, false, true, 0);
			}
			requestLayout();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// populate does nothing while detached, so each attach redoes the first-layout jump.
		mFirstLayout = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// A running settle is finished first so no frame remains posted.
		completeScroll();
		// The pages leave with the pager, so none is left in the FragmentManager without its
		// container; they come back at the next measure if the pager is attached again.
		if (mAdapter != null && !mItems.isEmpty()) {
			mAdapter.startUpdate(this);
			for (ItemInfo ii : mItems) {
				mAdapter.destroyItem(this, ii.position, ii.object);
			}
			mAdapter.finishUpdate(this);
			mItems.clear();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The pager takes all the room it is given; every page is as large as the pager.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		// After attach this is where pages are first built, before children are measured.
		populate();
		// Exact specs make every child the client width and height; max(0, ...) keeps the size
		// non-negative when padding exceeds the pager.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, getClientWidth()),
				MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredHeight()
				- getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidthSpec, childHeightSpec);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a width change moves pages; at 1000 to 1200 pixels, page 2 moves from 2000 to 2400.
		if (w != oldw) {
			completeScroll();
			scrollTo(mCurItem * getClientWidth(), 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getClientWidth();
		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			ItemInfo ii = infoForChild(child);
			// The adapter matches no live page to this child.
			if (ii == null) {
				// A page on its way out.
				child.layout(0, 0, 0, 0);
				continue;
			}
			// Page 2 at width 1000 with left padding 16 starts at 2016.
			int childLeft = paddingLeft + width * ii.position;
			child.layout(childLeft, paddingTop, childLeft + child.getMeasuredWidth(),
					paddingTop + child.getMeasuredHeight());
		}
		if (mFirstLayout) {
			// No selection call here, since setCurrentItemInternal already sent it.
			scrollToItem(mCurItem, false, 0, false);
		}
		mFirstLayout = false;
	}

	private void smoothScrollTo(int x, int velocity) {
		int sx = getScrollX();
		int dx = x - sx;
		// Already there: end any settle, repopulate and turn idle.
		if (dx == 0) {
			completeScroll();
			populate();
			setScrollState(SCROLL_STATE_IDLE);
			return;
		}
		setScrollState(SCROLL_STATE_SETTLING);
		int width = getClientWidth();
		int halfWidth = width / 2;
		// Moves of more than one page count as one page for the distance.
		float distanceRatio = Math.min(1f, 1.0f * Math.abs(dx) / width);
		// distance runs from about 0.767 to 1.233 times halfWidth as the ratio goes from 0 to 1.
		float distance = halfWidth + halfWidth * distanceInfluenceForSnapDuration(distanceRatio);
		int duration;
		velocity = Math.abs(velocity);
		if (velocity > 0) {
			// Four times the milliseconds to cover distance at the release speed: width 1000, one
			// page, distance about 616.7 and 2000 px/s give 1232, capped to 600 below.
			duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
		} else {
			float pageDelta = (float) Math.abs(dx) / width;
			// 100 ms per page plus 100: one page takes 200 ms, half a page 150.
			duration = (int) ((pageDelta + 1) * 100);
		}
		duration = Math.min(duration, MAX_SETTLE_DURATION);
		mScroller.startScroll(sx, 0, dx, 0, duration);
		// Drops a posted frame so only one settle loop runs.
		removeCallbacks(mSettleRunnable);
		postOnAnimation(mSettleRunnable);
	}

	/**
	 * Maps 0 to 1 onto the sine of (f - 0.5) times 0.15 pi, about -0.233 to 0.233.
	 */
	private static float distanceInfluenceForSnapDuration(float f) {
		f -= 0.5f;
		f *= 0.3f * Math.PI / 2.0f;
		return (float) Math.sin(f);
	}

	/**
	 * Ends a settle at its final place.
	 */
	private void completeScroll() {
		if (mScrollState != SCROLL_STATE_SETTLING) {
			return;
		}
		removeCallbacks(mSettleRunnable);
		// abortAnimation puts the scroller at its final x, which is then applied.
		mScroller.abortAnimation();
		int x = mScroller.getCurrX();
		if (getScrollX() != x) {
			scrollTo(x, 0);
			pageScrolled(x);
		}
		setScrollState(SCROLL_STATE_IDLE);
		populate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// UP or CANCEL ends the gesture without taking it, so a child gets its tap.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			resetTouch();
			return false;
		}
		// Once decided, later events skip the tests: a drag is taken and a vertical gesture is
		// left alone.
		if (action != MotionEvent.ACTION_DOWN) {
			if (mIsBeingDragged) {
				return true;
			}
			if (mIsUnableToDrag) {
				return false;
			}
		}
		switch (action) {
			case MotionEvent.ACTION_MOVE: {
				int pointerIndex = ev.findPointerIndex(mActivePointerId);
				if (pointerIndex < 0) {
					break;
				}
				float x = ev.getX(pointerIndex);
				float dx = x - mLastMotionX;
				float xDiff = Math.abs(dx);
				float yDiff = Math.abs(ev.getY(pointerIndex) - mInitialMotionY);
				// Needs travel past the slop and more than twice the vertical: at slop 16, dx 40
				// and dy 19 start a drag, dy 20 does not.
				if (xDiff > mTouchSlop && xDiff * 0.5f > yDiff) {
					startDrag(dx);
				} else if (yDiff > mTouchSlop) {
					// A vertical move belongs to the page's content.
					mIsUnableToDrag = true;
				}
				if (mIsBeingDragged) {
					performDrag(x);
				}
				break;
			}
			case MotionEvent.ACTION_DOWN: {
				mLastMotionX = mInitialMotionX = ev.getX();
				mInitialMotionY = ev.getY();
				mActivePointerId = ev.getPointerId(0);
				mIsUnableToDrag = false;
				// Brings the scroller's current x up to date before measuring what is left of the
				// settle.
				mScroller.computeScrollOffset();
				// More than the slop still to go catches the settle; less finishes it at once.
				if (mScrollState == SCROLL_STATE_SETTLING
						&& Math.abs(mScroller.getFinalX() - mScroller.getCurrX()) > mTouchSlop) {
					// Catch the page while it settles.
					removeCallbacks(mSettleRunnable);
					mScroller.abortAnimation();
					mIsBeingDragged = true;
					requestParentDisallowInterceptTouchEvent();
					setScrollState(SCROLL_STATE_DRAGGING);
				} else {
					completeScroll();
					mIsBeingDragged = false;
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
				onSecondaryPointerUp(ev);
				break;
		}
		// Velocity is tracked from the down, so a drag taken here has a full history.
		trackVelocity(ev);
		// True hands the rest of the gesture to onTouchEvent.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no pages the touch is declined and passes on.
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return false;
		}
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				removeCallbacks(mSettleRunnable);
				mScroller.abortAnimation();
				if (mScrollState == SCROLL_STATE_SETTLING) {
					// Caught while settling: the finger now drags the page.
					mIsBeingDragged = true;
					requestParentDisallowInterceptTouchEvent();
					setScrollState(SCROLL_STATE_DRAGGING);
				}
				mLastMotionX = mInitialMotionX = ev.getX();
				mInitialMotionY = ev.getY();
				mActivePointerId = ev.getPointerId(0);
				break;
			case MotionEvent.ACTION_MOVE: {
				int pointerIndex = ev.findPointerIndex(mActivePointerId);
				if (pointerIndex < 0) {
					break;
				}
				float x = ev.getX(pointerIndex);
				if (!mIsBeingDragged) {
					float xDiff = Math.abs(x - mLastMotionX);
					float yDiff = Math.abs(ev.getY(pointerIndex) - mInitialMotionY);
					// Looser than the intercept test: more horizontal than vertical travel is
					// enough.
					if (xDiff > mTouchSlop && xDiff > yDiff) {
						startDrag(x - mInitialMotionX);
					}
				}
				if (mIsBeingDragged) {
					performDrag(x);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
				if (mIsBeingDragged) {
					mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					int initialVelocity = (int) mVelocityTracker.getXVelocity(mActivePointerId);
					// max(1, ...) keeps the divisions below from dividing by zero.
					int width = Math.max(1, getClientWidth());
					int scrollX = getScrollX();
					// scrollX 2300 at width 1000 gives page 2 and offset 0.3.
					int currentPage = scrollX / width;
					float pageOffset = (float) (scrollX - currentPage * width) / width;
					int pointerIndex = ev.findPointerIndex(mActivePointerId);
					float x = pointerIndex >= 0 ? ev.getX(pointerIndex) : mLastMotionX;
					int totalDelta = (int) (x - mInitialMotionX);
					int nextPage = determineTargetPage(currentPage, pageOffset, initialVelocity,
							totalDelta);
					// always = true settles even onto the current page, snapping a partial drag
					// back.
					setCurrentItemInternal(nextPage, true, true, initialVelocity);
				}
				resetTouch();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					// A cancelled drag settles back to the current page.
					scrollToItem(mCurItem, true, 0, false);
				}
				resetTouch();
				break;
			case MotionEvent.ACTION_POINTER_DOWN: {
				int index = ev.getActionIndex();
				mLastMotionX = ev.getX(index);
				// The newest finger takes over the drag from its own x.
				mActivePointerId = ev.getPointerId(index);
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				onSecondaryPointerUp(ev);
				// The active pointer may have changed, so its x is read again.
				int index = ev.findPointerIndex(mActivePointerId);
				if (index >= 0) {
					mLastMotionX = ev.getX(index);
				}
				break;
			}
		}
		return true;
	}

	private void startDrag(float dx) {
		mIsBeingDragged = true;
		requestParentDisallowInterceptTouchEvent();
		setScrollState(SCROLL_STATE_DRAGGING);
		// Shifts the reference by the slop toward the finger so the page does not jump by it: down
		// at 100, slop 16, moving right gives 116.
		mLastMotionX = dx > 0 ? mInitialMotionX + mTouchSlop : mInitialMotionX - mTouchSlop;
	}

	/**
	 * Follows the finger, between the first and the last page.
	 */
	private void performDrag(float x) {
		// A finger moving left gives a positive delta and scrolls toward later pages.
		float deltaX = mLastMotionX - x;
		mLastMotionX = x;
		float scrollX = getScrollX() + deltaX;
		// The last page's start: 5 pages at width 1000 give 4000.
		float rightBound = getClientWidth() * Math.max(0, mAdapter.getCount() - 1);
		scrollX = Math.max(0, Math.min(rightBound, scrollX));
		// The fraction lost to the int scroll position is carried to the next move.
		mLastMotionX += scrollX - (int) scrollX;
		scrollTo((int) scrollX, getScrollY());
		pageScrolled((int) scrollX);
	}

	/**
	 * A fast, long enough swipe goes one page in its direction; otherwise the page that shows
	 * most wins, leaning to the current one.
	 */
	private int determineTargetPage(int currentPage, float pageOffset, int velocity, int deltaX) {
		int targetPage;
		if (Math.abs(deltaX) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity) {
			// Positive velocity moves the finger right, toward earlier pages, so the page at the
			// left edge is chosen; negative picks the next one.
			targetPage = velocity > 0 ? currentPage : currentPage + 1;
		} else {
			// Going past mCurItem needs offset 0.6, going back only 0.4: offset 0.55 from page 2
			// stays at 2 when mCurItem is 2, and reaches 3 when mCurItem is 3.
			float truncator = currentPage >= mCurItem ? 0.4f : 0.6f;
			targetPage = currentPage + (int) (pageOffset + truncator);
		}
		// Keeps the target between page 0 and the last page.
		return Math.max(0, Math.min(mAdapter.getCount() - 1, targetPage));
	}

	private void onSecondaryPointerUp(MotionEvent ev) {
		int pointerIndex = ev.getActionIndex();
		if (ev.getPointerId(pointerIndex) == mActivePointerId) {
			// The lifted finger was active: the other of the first two takes over and the velocity
			// history restarts.
			int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			mLastMotionX = ev.getX(newPointerIndex);
			mActivePointerId = ev.getPointerId(newPointerIndex);
			if (mVelocityTracker != null) {
				mVelocityTracker.clear();
			}
		}
	}

	private void trackVelocity(MotionEvent ev) {
		// Obtained lazily on the first tracked event; resetTouch recycles it.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void resetTouch() {
		mIsBeingDragged = false;
		mIsUnableToDrag = false;
		mActivePointerId = INVALID_POINTER;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void requestParentDisallowInterceptTouchEvent() {
		// Keeps parents from taking over the drag.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

}
