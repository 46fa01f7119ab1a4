package com.selmetix.chesshall.view.ecogallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.Adapter;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import com.selmetix.chesshall.R;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Horizontal strip of adapter items that keeps the selected item in its centre, after the
 * platform Gallery. Dragging scrolls the strip and a fling keeps it moving; when it stops, the
 * item nearest the centre is selected and scrolled into the centre. Items that scroll out are
 * handed back to the adapter as convertView. Each scroll step calls onScrollChanged(0, 0, 0, 0),
 * so subclasses can restyle the children as they move.
 */
public class EcoGallery extends EcoGalleryAdapterView<SpinnerAdapter> implements
		GestureDetector.OnGestureListener {

	private static final int MAX_SCRAP_VIEWS = 4;

	private SpinnerAdapter mAdapter;

	private DataSetObserver mDataSetObserver;

	private int mWidthMeasureSpec;

	private int mHeightMeasureSpec;

	/** Children detached during a layout or scroll step, by position, until placed again. */
	private final SparseArray<View> mRecycler = new SparseArray<View>();

	/** Removed children, offered to the adapter as convertView. */
	private final ArrayList<View> mScrapViews = new ArrayList<View>();

	/** Item view type each adapter view was built for. */
	private final WeakHashMap<View, Integer> mViewTypes = new WeakHashMap<View, Integer>();

	/** View built while measuring, for the next layout to place. */
	private View mMeasureView;

	private int mMeasurePosition = INVALID_POSITION;

	private int mSpacing = 0;

	private int mAnimationDuration = 400;

	private float mUnselectedAlpha = 0.5f;

	private int mGravity = Gravity.TOP;

	private GestureDetector mGestureDetector;

	private int mDownTouchPosition = INVALID_POSITION;

	private View mDownTouchView;

	private FlingRunnable mFlingRunnable;

	/** Set when filling finds no child to continue from, so a running fling ends. */
	private boolean mShouldStopFling;

	private View mSelectedChild;

	/** How far the selected child's centre is off the gallery's centre during a scroll. */
	private int mSelectedCenterOffset;

	public EcoGallery(Context context) {
		this(context, null);
	}

	public EcoGallery(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.ecoGalleryStyle);
	}

	public EcoGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mGestureDetector = new GestureDetector(context, this);
		mGestureDetector.setIsLongpressEnabled(true);
		mFlingRunnable = new FlingRunnable();

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EcoGallery, defStyle, 0);
		// Indices follow R.styleable.EcoGallery: gravity, animationDuration, unselectedAlpha,
		// spacing.
		int gravity = a.getInt(0, -1);
		if (gravity >= 0) {
			setGravity(gravity);
		}
		int animationDuration = a.getInt(1, -1);
		if (animationDuration > 0) {
			mAnimationDuration = animationDuration;
		}
		mUnselectedAlpha = a.getFloat(2, 0.5f);
		setSpacing(a.getDimensionPixelOffset(3, 0));
		a.recycle();

		// The selected child is drawn last, over its neighbours, and the others are dimmed.
		setChildrenDrawingOrderEnabled(true);
		setStaticTransformationsEnabled(true);
	}

	@Override
	public SpinnerAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
			resetList();
		}
		mAdapter = adapter;
		mOldSelectedPosition = INVALID_POSITION;
		dropMeasureView();
		mRecycler.clear();
		mScrapViews.clear();
		if (mAdapter != null) {
			mItemCount = mAdapter.getCount();
			mDataSetObserver = new AdapterDataSetObserver();
			mAdapter.registerDataSetObserver(mDataSetObserver);
			int position = mItemCount > 0 ? 0 : INVALID_POSITION;
			setSelectedPositionInt(position);
			setNextSelectedPositionInt(position);
			if (mItemCount == 0) {
				checkSelectionChanged();
			}
		} else {
			mItemCount = 0;
			resetList();
		}
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		if (mItemCount > 0 && mSelectedPosition >= 0) {
			return getChildAt(mSelectedPosition - mFirstPosition);
		}
		return null;
	}

	/**
	 * Selects the item at the next layout and centres it there, without animation.
	 */
	public void setSelection(int position) {
		mFlingRunnable.stop(false);
		mSelectedCenterOffset = 0;
		setNextSelectedPositionInt(position);
		requestLayout();
		invalidate();
	}

	/**
	 * Vertical placement of the items: Gravity.TOP, CENTER_VERTICAL or BOTTOM.
	 */
	public void setGravity(int gravity) {
		if (mGravity != gravity) {
			mGravity = gravity;
			requestLayout();
		}
	}

	/**
	 * Horizontal space in pixels between items.
	 */
	public void setSpacing(int spacing) {
		mSpacing = spacing;
		requestLayout();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		t.clear();
		t.setAlpha(child == mSelectedChild ? 1.0f : mUnselectedAlpha);
		return true;
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		int selectedIndex = mSelectedPosition - mFirstPosition;
		if (selectedIndex < 0 || selectedIndex >= childCount) {
			return i;
		}
		if (i == childCount - 1) {
			return selectedIndex;
		} else if (i >= selectedIndex) {
			return i + 1;
		}
		return i;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			handleDataChanged();
		}
		int preferredWidth = getPaddingLeft() + getPaddingRight();
		int preferredHeight = getPaddingTop() + getPaddingBottom();
		int position = getSelectedItemPosition();
		if (mAdapter != null && position >= 0 && position < mItemCount) {
			// The gallery is as tall as its selected item.
			View view = obtainMeasureView(position);
			if (view != null) {
				if (view.getLayoutParams() == null) {
					mBlockLayoutRequests = true;
					view.setLayoutParams(generateDefaultLayoutParams());
					mBlockLayoutRequests = false;
				}
				measureChild(view, widthMeasureSpec, heightMeasureSpec);
				preferredWidth += view.getMeasuredWidth();
				preferredHeight += view.getMeasuredHeight();
			}
		}
		preferredWidth = Math.max(preferredWidth, getSuggestedMinimumWidth());
		preferredHeight = Math.max(preferredHeight, getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSizeAndState(preferredWidth, widthMeasureSpec, 0),
				resolveSizeAndState(preferredHeight, heightMeasureSpec, 0));
		mWidthMeasureSpec = widthMeasureSpec;
		mHeightMeasureSpec = heightMeasureSpec;
	}

	private View obtainMeasureView(int position) {
		if (!mDataChanged) {
			View child = getChildAt(position - mFirstPosition);
			if (child != null) {
				return child;
			}
		}
		if (mMeasureView == null || mMeasurePosition != position) {
			dropMeasureView();
			mMeasureView = obtainView(position);
			mMeasurePosition = position;
		}
		return mMeasureView;
	}

	private void dropMeasureView() {
		if (mMeasureView != null) {
			addScrap(mMeasureView);
			mMeasureView = null;
		}
		mMeasurePosition = INVALID_POSITION;
	}

	private View obtainView(int position) {
		int type = mAdapter.getItemViewType(position);
		View convertView = null;
		if (type != Adapter.IGNORE_ITEM_VIEW_TYPE) {
			for (int i = mScrapViews.size() - 1; i >= 0; i--) {
				Integer scrapType = mViewTypes.get(mScrapViews.get(i));
				if (scrapType != null && scrapType == type) {
					convertView = mScrapViews.remove(i);
					break;
				}
			}
		}
		View view = mAdapter.getView(position, convertView, this);
		mViewTypes.put(view, type);
		return view;
	}

	private void addScrap(View view) {
		if (mScrapViews.size() < MAX_SCRAP_VIEWS) {
			mScrapViews.add(view);
		}
	}

	/**
	 * Keeps the selection inside the new item count.
	 */
	private void handleDataChanged() {
		int position = mNextSelectedPosition;
		if (mItemCount <= 0) {
			position = INVALID_POSITION;
		} else if (position < 0) {
			position = 0;
		} else if (position >= mItemCount) {
			position = mItemCount - 1;
		}
		setNextSelectedPositionInt(position);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mInLayout = true;
		layout();
		mInLayout = false;
	}

	/**
	 * Places the selected item in the centre, then fills both sides with its neighbours.
	 */
	private void layout() {
		if (mDataChanged) {
			handleDataChanged();
		}
		if (mAdapter == null || mItemCount == 0) {
			resetList();
			return;
		}
		if (mNextSelectedPosition >= 0) {
			setSelectedPositionInt(mNextSelectedPosition);
		}
		if (mDataChanged) {
			mSelectedCenterOffset = 0;
		}

		int childrenLeft = getPaddingLeft();
		int childrenWidth = getWidth() - getPaddingLeft() - getPaddingRight();

		for (int i = 0; i < getChildCount(); i++) {
			mRecycler.put(mFirstPosition + i, getChildAt(i));
		}
		detachAllViewsFromParent();

		mFirstPosition = mSelectedPosition;
		View sel = makeAndAddView(mSelectedPosition, 0, 0, true);
		int selectedOffset = childrenLeft + (childrenWidth / 2) - (sel.getWidth() / 2)
				+ mSelectedCenterOffset;
		sel.offsetLeftAndRight(selectedOffset);

		fillToGalleryRight();
		fillToGalleryLeft();

		clearRecycler();
		dropMeasureView();
		invalidate();
		mDataChanged = false;
		setNextSelectedPositionInt(mSelectedPosition);
		updateSelectedItemMetadata();
		checkSelectionChanged();
	}

	private void resetList() {
		mDataChanged = false;
		mFlingRunnable.stop(false);
		removeAllViewsInLayout();
		mRecycler.clear();
		mSelectedChild = null;
		mSelectedCenterOffset = 0;
		setSelectedPositionInt(INVALID_POSITION);
		setNextSelectedPositionInt(INVALID_POSITION);
		checkSelectionChanged();
		invalidate();
	}

	/**
	 * Removes the detached children that were not placed again.
	 */
	private void clearRecycler() {
		for (int i = 0; i < mRecycler.size(); i++) {
			View view = mRecycler.valueAt(i);
			removeDetachedView(view, false);
			addScrap(view);
		}
		mRecycler.clear();
	}

	private void fillToGalleryLeft() {
		int galleryLeft = getPaddingLeft();
		View prevIterationView = getChildAt(0);
		int curPosition;
		int curRightEdge;
		if (prevIterationView != null) {
			curPosition = mFirstPosition - 1;
			curRightEdge = prevIterationView.getLeft() - mSpacing;
		} else {
			curPosition = 0;
			curRightEdge = getWidth() - getPaddingRight();
			mShouldStopFling = true;
		}
		while (curRightEdge > galleryLeft && curPosition >= 0) {
			prevIterationView = makeAndAddView(curPosition, curPosition - mSelectedPosition,
					curRightEdge, false);
			mFirstPosition = curPosition;
			curRightEdge = prevIterationView.getLeft() - mSpacing;
			curPosition--;
		}
	}

	private void fillToGalleryRight() {
		int galleryRight = getWidth() - getPaddingRight();
		int numChildren = getChildCount();
		View prevIterationView = getChildAt(numChildren - 1);
		int curPosition;
		int curLeftEdge;
		if (prevIterationView != null) {
			curPosition = mFirstPosition + numChildren;
			curLeftEdge = prevIterationView.getRight() + mSpacing;
		} else {
			mFirstPosition = curPosition = mItemCount - 1;
			curLeftEdge = getPaddingLeft();
			mShouldStopFling = true;
		}
		while (curLeftEdge < galleryRight && curPosition < mItemCount) {
			prevIterationView = makeAndAddView(curPosition, curPosition - mSelectedPosition,
					curLeftEdge, true);
			curLeftEdge = prevIterationView.getRight() + mSpacing;
			curPosition++;
		}
	}

	/**
	 * Gets the view for a position (a detached child if it is still there, else from the
	 * adapter), adds it and lays it out with its left edge at x (fromLeft) or its right edge at x.
	 */
	private View makeAndAddView(int position, int offset, int x, boolean fromLeft) {
		View child = null;
		boolean detached = false;
		if (!mDataChanged) {
			child = mRecycler.get(position);
			if (child != null) {
				mRecycler.remove(position);
				detached = true;
			}
		}
		if (child == null && mMeasureView != null && mMeasurePosition == position) {
			child = mMeasureView;
			mMeasureView = null;
			mMeasurePosition = INVALID_POSITION;
		}
		if (child == null) {
			child = obtainView(position);
		}
		setUpChild(child, offset, x, fromLeft, detached);
		return child;
	}

	private void setUpChild(View child, int offset, int x, boolean fromLeft, boolean detached) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = generateDefaultLayoutParams();
		}
		int index = fromLeft ? -1 : 0;
		if (detached) {
			attachViewToParent(child, index, lp);
		} else {
			addViewInLayout(child, index, lp, true);
		}
		child.setSelected(offset == 0);

		int childHeightSpec = getChildMeasureSpec(mHeightMeasureSpec,
				getPaddingTop() + getPaddingBottom(), lp.height);
		int childWidthSpec = getChildMeasureSpec(mWidthMeasureSpec,
				getPaddingLeft() + getPaddingRight(), lp.width);
		child.measure(childWidthSpec, childHeightSpec);

		int width = child.getMeasuredWidth();
		int childLeft = fromLeft ? x : x - width;
		int childTop = calculateTop(child);
		child.layout(childLeft, childTop, childLeft + width, childTop + child.getMeasuredHeight());
	}

	private int calculateTop(View child) {
		int myHeight = getMeasuredHeight();
		int childHeight = child.getMeasuredHeight();
		switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				int availableSpace = myHeight - getPaddingBottom() - getPaddingTop() - childHeight;
				return getPaddingTop() + availableSpace / 2;
			case Gravity.BOTTOM:
				return myHeight - getPaddingBottom() - childHeight;
			default:
				return getPaddingTop();
		}
	}

	/**
	 * Moves all children by deltaX (negative moves them left), no further than centring the first
	 * or last item, drops the children that left the view, fills the gap and selects the child
	 * over the centre.
	 */
	void trackMotionScroll(int deltaX) {
		if (getChildCount() == 0) {
			return;
		}
		boolean toLeft = deltaX < 0;
		int limitedDeltaX = getLimitedMotionScrollAmount(toLeft, deltaX);
		if (limitedDeltaX != deltaX) {
			// The end of the items is reached: stop any fling.
			mFlingRunnable.endFling(false);
			onFinishedMovement();
		}
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).offsetLeftAndRight(limitedDeltaX);
		}
		detachOffScreenChildren(toLeft);
		if (toLeft) {
			fillToGalleryRight();
		} else {
			fillToGalleryLeft();
		}
		clearRecycler();
		setSelectionToCenterChild();

		if (mSelectedChild != null) {
			mSelectedCenterOffset = getCenterOfView(mSelectedChild) - getCenterOfGallery();
		}
		onScrollChanged(0, 0, 0, 0);
		invalidate();
	}

	private int getLimitedMotionScrollAmount(boolean motionToLeft, int deltaX) {
		int extremeItemPosition = motionToLeft ? mItemCount - 1 : 0;
		View extremeChild = getChildAt(extremeItemPosition - mFirstPosition);
		if (extremeChild == null) {
			return deltaX;
		}
		int extremeChildCenter = getCenterOfView(extremeChild);
		int galleryCenter = getCenterOfGallery();
		if (motionToLeft) {
			if (extremeChildCenter <= galleryCenter) {
				return 0;
			}
		} else {
			if (extremeChildCenter >= galleryCenter) {
				return 0;
			}
		}
		int centerDifference = galleryCenter - extremeChildCenter;
		return motionToLeft ? Math.max(centerDifference, deltaX)
				: Math.min(centerDifference, deltaX);
	}

	private int getCenterOfGallery() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	private void detachOffScreenChildren(boolean toLeft) {
		int numChildren = getChildCount();
		int firstPosition = mFirstPosition;
		int start = 0;
		int count = 0;
		if (toLeft) {
			int galleryLeft = getPaddingLeft();
			for (int i = 0; i < numChildren; i++) {
				View child = getChildAt(i);
				if (child.getRight() >= galleryLeft) {
					break;
				}
				count++;
				mRecycler.put(firstPosition + i, child);
			}
		} else {
			int galleryRight = getWidth() - getPaddingRight();
			for (int i = numChildren - 1; i >= 0; i--) {
				View child = getChildAt(i);
				if (child.getLeft() <= galleryRight) {
					break;
				}
				start = i;
				count++;
				mRecycler.put(firstPosition + i, child);
			}
		}
		detachViewsFromParent(start, count);
		if (toLeft) {
			mFirstPosition += count;
		}
	}

	/**
	 * Scrolls the selected child into the centre.
	 */
	private void scrollIntoSlots() {
		if (getChildCount() == 0 || mSelectedChild == null) {
			return;
		}
		int scrollAmount = getCenterOfGallery() - getCenterOfView(mSelectedChild);
		if (scrollAmount != 0) {
			mFlingRunnable.startUsingDistance(scrollAmount);
		} else {
			onFinishedMovement();
		}
	}

	private void onFinishedMovement() {
		mSelectedCenterOffset = 0;
		invalidate();
	}

	/**
	 * Selects the child over the centre of the gallery, or the one whose edge is nearest to it.
	 */
	private void setSelectionToCenterChild() {
		View selView = mSelectedChild;
		if (selView == null) {
			return;
		}
		int galleryCenter = getCenterOfGallery();
		if (selView.getParent() == this && selView.getLeft() <= galleryCenter
				&& selView.getRight() >= galleryCenter) {
			return;
		}
		int closestEdgeDistance = Integer.MAX_VALUE;
		int newSelectedChildIndex = 0;
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child.getLeft() <= galleryCenter && child.getRight() >= galleryCenter) {
				newSelectedChildIndex = i;
				break;
			}
			int childClosestEdgeDistance = Math.min(Math.abs(child.getLeft() - galleryCenter),
					Math.abs(child.getRight() - galleryCenter));
			if (childClosestEdgeDistance < closestEdgeDistance) {
				closestEdgeDistance = childClosestEdgeDistance;
				newSelectedChildIndex = i;
			}
		}
		int newPos = mFirstPosition + newSelectedChildIndex;
		if (newPos != mSelectedPosition) {
			setSelectedPositionInt(newPos);
			setNextSelectedPositionInt(newPos);
			checkSelectionChanged();
		}
	}

	@Override
	void setSelectedPositionInt(int position) {
		super.setSelectedPositionInt(position);
		updateSelectedItemMetadata();
	}

	private void updateSelectedItemMetadata() {
		View oldSelectedChild = mSelectedChild;
		View child = mSelectedChild = getChildAt(mSelectedPosition - mFirstPosition);
		if (child == null) {
			return;
		}
		child.setSelected(true);
		if (oldSelectedChild != null && oldSelectedChild != child) {
			oldSelectedChild.setSelected(false);
		}
		invalidate();
	}

	/**
	 * Scrolls the child at the given index into the centre, animated.
	 */
	private boolean scrollToChild(int childPosition) {
		View child = getChildAt(childPosition);
		if (child != null) {
			mFlingRunnable.startUsingDistance(getCenterOfGallery() - getCenterOfView(child));
			return true;
		}
		return false;
	}

	/**
	 * Scrolls the item before the selected one into the centre. False at the first item.
	 */
	public boolean movePrevious() {
		if (mItemCount > 0 && mSelectedPosition > 0) {
			return scrollToChild(mSelectedPosition - mFirstPosition - 1);
		}
		return false;
	}

	/**
	 * Scrolls the item after the selected one into the centre. False at the last item.
	 */
	public boolean moveNext() {
		if (mItemCount > 0 && mSelectedPosition < mItemCount - 1) {
			return scrollToChild(mSelectedPosition - mFirstPosition + 1);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// A finger on the strip stops any running scroll, even if a subclass handles onDown.
			mFlingRunnable.stop(false);
		}
		boolean retValue = mGestureDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (mFlingRunnable.isFinished()) {
				scrollIntoSlots();
			}
			dispatchUnpress();
		}
		return retValue;
	}

	private void dispatchUnpress() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).setPressed(false);
		}
		setPressed(false);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		mFlingRunnable.stop(false);
		mDownTouchPosition = pointToPosition((int) e.getX(), (int) e.getY());
		mDownTouchView = null;
		if (mDownTouchPosition >= 0) {
			mDownTouchView = getChildAt(mDownTouchPosition - mFirstPosition);
			if (mDownTouchView != null) {
				mDownTouchView.setPressed(true);
			}
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// The pressed state is already set in onDown.
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (mDownTouchPosition >= 0) {
			// A tapped item becomes the selection.
			return scrollToChild(mDownTouchPosition - mFirstPosition);
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		trackMotionScroll(-1 * (int) distanceX);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (mDownTouchView != null && isLongClickable()) {
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			showContextMenuForChild(mDownTouchView);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		mFlingRunnable.startUsingVelocity((int) -velocityX);
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		mFlingRunnable.stop(false);
		super.onDetachedFromWindow();
	}

	private class AdapterDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			mDataChanged = true;
			mItemCount = mAdapter.getCount();
			dropMeasureView();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			mItemCount = 0;
			dropMeasureView();
			requestLayout();
		}
	}

	/**
	 * Moves the children frame by frame, from a fling velocity or over a fixed distance, then
	 * scrolls the nearest item into the centre.
	 */
	private class FlingRunnable implements Runnable {

		private final Scroller mScroller;

		/** Scroller x at the previous frame. */
		private int mLastFlingX;

		FlingRunnable() {
			mScroller = new Scroller(getContext());
		}

		boolean isFinished() {
			return mScroller.isFinished();
		}

		void startUsingVelocity(int initialVelocity) {
			if (initialVelocity == 0) {
				return;
			}
			removeCallbacks(this);
			int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
			mLastFlingX = initialX;
			mScroller.fling(initialX, 0, initialVelocity, 0, 0, Integer.MAX_VALUE, 0,
					Integer.MAX_VALUE);
			postOnAnimation(this);
		}

		void startUsingDistance(int distance) {
			if (distance == 0) {
				return;
			}
			removeCallbacks(this);
			mLastFlingX = 0;
			mScroller.startScroll(0, 0, -distance, 0, mAnimationDuration);
			postOnAnimation(this);
		}

		void stop(boolean scrollIntoSlots) {
			removeCallbacks(this);
			endFling(scrollIntoSlots);
		}

		void endFling(boolean scrollIntoSlots) {
			mScroller.forceFinished(true);
			if (scrollIntoSlots) {
				scrollIntoSlots();
			}
		}

		@Override
		public void run() {
			if (mItemCount == 0) {
				endFling(true);
				return;
			}
			mShouldStopFling = false;
			boolean more = mScroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			// Finger direction to item direction, at most one gallery width per frame.
			int delta = mLastFlingX - x;
			int maxDelta = getWidth() - getPaddingLeft() - getPaddingRight() - 1;
			if (delta > 0) {
				delta = Math.min(maxDelta, delta);
			} else {
				delta = Math.max(-maxDelta, delta);
			}
			trackMotionScroll(delta);
			if (more && !mShouldStopFling) {
				mLastFlingX = x;
				postOnAnimation(this);
			} else {
				endFling(true);
			}
		}
	}

}
