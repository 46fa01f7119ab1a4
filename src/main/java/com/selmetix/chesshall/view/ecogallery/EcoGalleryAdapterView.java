package com.selmetix.chesshall.view.ecogallery;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of EcoGallery: a ViewGroup whose children show a window of an adapter's items, starting at
 * the first visible position, with one selected position and a listener told when it changes.
 */
public abstract class EcoGalleryAdapterView<T extends Adapter> extends ViewGroup {

	public static final int INVALID_POSITION = -1;

	/**
	 * Told when the selected item changes. Calls made during a layout are posted, so they arrive
	 * after it.
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(EcoGalleryAdapterView<?> parent);
	}

	/** Adapter position of the first child. */
	int mFirstPosition;

	int mItemCount;

	int mSelectedPosition = INVALID_POSITION;

	/** The position to select at the next layout; what getSelectedItemPosition reports. */
	int mNextSelectedPosition = INVALID_POSITION;

	/** The selection last reported to the listener. */
	int mOldSelectedPosition = INVALID_POSITION;

	boolean mDataChanged;

	boolean mInLayout;

	boolean mBlockLayoutRequests;

	private OnItemSelectedListener mOnItemSelectedListener;

	private Runnable mSelectionNotifier;

	private Rect mTouchFrame;

	public EcoGalleryAdapterView(Context context) {
		super(context);
	}

	public EcoGalleryAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EcoGalleryAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public abstract View getSelectedView();

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	public final OnItemSelectedListener getOnItemSelectedListener() {
		return mOnItemSelectedListener;
	}

	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	public int getSelectedItemPosition() {
		return mNextSelectedPosition;
	}

	/**
	 * Adapter position of the visible child under the point, in this view's coordinates, or
	 * INVALID_POSITION.
	 */
	public int pointToPosition(int x, int y) {
		if (mTouchFrame == null) {
			mTouchFrame = new Rect();
		}
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				child.getHitRect(mTouchFrame);
				if (mTouchFrame.contains(x, y)) {
					return mFirstPosition + i;
				}
			}
		}
		return INVALID_POSITION;
	}

	void setSelectedPositionInt(int position) {
		mSelectedPosition = position;
	}

	void setNextSelectedPositionInt(int position) {
		mNextSelectedPosition = position;
	}

	/**
	 * Layout passes add and move children themselves; their requests would only loop.
	 */
	@Override
	public void requestLayout() {
		if (!mBlockLayoutRequests && !mInLayout) {
			super.requestLayout();
		}
	}

	void checkSelectionChanged() {
		if (mSelectedPosition != mOldSelectedPosition) {
			selectionChanged();
			mOldSelectedPosition = mSelectedPosition;
		}
	}

	void selectionChanged() {
		if (mOnItemSelectedListener == null) {
			return;
		}
		if (mInLayout || mBlockLayoutRequests) {
			if (mSelectionNotifier == null) {
				mSelectionNotifier = new Runnable() {
					@Override
					public void run() {
						fireOnSelected();
					}
				};
			}
			removeCallbacks(mSelectionNotifier);
			post(mSelectionNotifier);
		} else {
			fireOnSelected();
		}
	}

	private void fireOnSelected() {
		if (mOnItemSelectedListener == null) {
			return;
		}
		int selection = getSelectedItemPosition();
		T adapter = getAdapter();
		if (selection >= 0 && adapter != null && selection < adapter.getCount()) {
			mOnItemSelectedListener.onItemSelected(this, getSelectedView(), selection,
					adapter.getItemId(selection));
		} else {
			mOnItemSelectedListener.onNothingSelected(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mSelectionNotifier != null) {
			removeCallbacks(mSelectionNotifier);
		}
	}

}
