package com.selmetix.chesshall.view.custom;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of a ViewPager as fragments, after the support-library class of the same name. A page is
 * added to the pager through the given FragmentManager when the pager needs it, and removed when
 * it goes out of the pager's range; its saved state is handed to the fragment that later takes
 * its place.
 */
public abstract class FragmentStatePagerAdapter {

	private static final String TAG = FragmentStatePagerAdapter.class.getSimpleName();

	/** getItemPosition: the page keeps its position. */
	public static final int POSITION_UNCHANGED = -1;

	/** getItemPosition: the page is gone; the pager rebuilds its position. */
	public static final int POSITION_NONE = -2;

	private final FragmentManager mFragmentManager;

	private FragmentTransaction mCurTransaction;

	private final ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();

	private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

	private final DataSetObservable mObservable = new DataSetObservable();

	public FragmentStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/**
	 * A new fragment for the page at position.
	 */
	public abstract Fragment getItem(int position);

	public abstract int getCount();

	/**
	 * Where the page shown by object now is: a position, POSITION_UNCHANGED or POSITION_NONE.
	 * Called by the pager after notifyDataSetChanged.
	 */
	public int getItemPosition(Object object) {
		return POSITION_UNCHANGED;
	}

	/**
	 * Tells the pager that the pages changed.
	 */
	public void notifyDataSetChanged() {
		mObservable.notifyChanged();
	}

	void registerDataSetObserver(DataSetObserver observer) {
		mObservable.registerObserver(observer);
	}

	void unregisterDataSetObserver(DataSetObserver observer) {
		mObservable.unregisterObserver(observer);
	}

	/**
	 * Starts a batch of instantiateItem and destroyItem calls.
	 */
	public void startUpdate(ViewGroup container) {
		if (container.getId() == View.NO_ID) {
			throw new IllegalStateException("ViewPager with adapter " + this
					+ " requires a view id");
		}
	}

	/**
	 * Adds the fragment for position to the container and returns it. Null when getItem gives
	 * none.
	 */
	public Object instantiateItem(ViewGroup container, int position) {
		if (mFragments.size() > position) {
			Fragment f = mFragments.get(position);
			if (f != null) {
				return f;
			}
		}
		Fragment fragment = getItem(position);
		if (fragment == null) {
			return null;
		}
		if (mSavedState.size() > position) {
			Fragment.SavedState fss = mSavedState.get(position);
			if (fss != null) {
				fragment.setInitialSavedState(fss);
			}
		}
		while (mFragments.size() <= position) {
			mFragments.add(null);
		}
		mFragments.set(position, fragment);
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		mCurTransaction.add(container.getId(), fragment);
		return fragment;
	}

	/**
	 * Removes the page's fragment, keeping its state for the position.
	 */
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment == null) {
			return;
		}
		while (mSavedState.size() <= position) {
			mSavedState.add(null);
		}
		mSavedState.set(position, fragment.isAdded()
				? mFragmentManager.saveFragmentInstanceState(fragment) : null);
		if (position < mFragments.size() && mFragments.get(position) == fragment) {
			mFragments.set(position, null);
		}
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		mCurTransaction.remove(fragment);
	}

	/**
	 * Ends the batch: the adds and removes take effect now, or, when called while the
	 * FragmentManager is running transactions, right after those.
	 */
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			if (mFragmentManager.isDestroyed()) {
				// The host is gone, and its fragments with it.
				mCurTransaction = null;
				return;
			}
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			try {
				mFragmentManager.executePendingTransactions();
			} catch (IllegalStateException e) {
				Log.e(TAG, "pages updated later: " + e.getMessage());
			}
		}
	}

	/**
	 * Whether view is the page view of the fragment object.
	 */
	public boolean isViewFromObject(View view, Object object) {
		return object != null && ((Fragment) object).getView() == view;
	}

}
