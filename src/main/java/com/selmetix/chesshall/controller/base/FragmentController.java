/*
 * Ties a Fragment to a controller. SimpleControlledFragment.newInstance creates the controller by
 * reflection and links it to the fragment. onCreateView then inflates the layout, gives the
 * controller its activity context and root view, and only after that calls its onCreate. Later
 * fragment callbacks forward resume, pause, hide or show, and view destruction to the controller.
 */
package com.selmetix.chesshall.controller.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment控制器基类
 */
public abstract class FragmentController extends BaseController {

	private static final String TAG = FragmentController.class.getSimpleName();

	private Fragment mFragment;
	private View mView;

	public Fragment getFragment() {
		return mFragment;
	}

	public FragmentManager getFragmentManager() {
		return mFragment != null ? mFragment.getFragmentManager() : null;
	}

	public LoaderManager getLoaderManager() {
		return mFragment != null ? mFragment.getLoaderManager() : null;
	}

	public View findViewById(int id) {
		return mView != null ? mView.findViewById(id) : null;
	}

	/**
	 * Finishes the whole hosting activity, not just this fragment.
	 */
	public void finish() {
		if (mFragment != null) {
			Activity activity = mFragment.getActivity();
			if (activity != null) {
				activity.finish();
			}
		}
	}

	public View getView() {
		return mView;
	}

    /**
     * Fragment类，用于在对应的Fragment类（继承于该类）中捆绑一个FragmentController的子类。
     */
	public static class SimpleControlledFragment extends Fragment {
		private int mLayoutId;

		private FragmentController mController;

		public static SimpleControlledFragment newInstance(int layoutId, 
				Class<? extends FragmentController> clazz, Bundle argments) {
			SimpleControlledFragment fragment = new SimpleControlledFragment();

			try {
				fragment.mLayoutId = layoutId;
				fragment.mController = clazz.newInstance();
				fragment.mController.mFragment = fragment;
				fragment.mController.mArgments = argments;

				fragment.setArguments(argments);
			} catch (Exception e) {
				// If the controller cannot be created, the whole fragment is discarded and null is
				// returned. The exception is not passed to the log call.
				fragment = null;
				Log.e(TAG, "make instance of [" + clazz.getSimpleName() + "] failed!");
			}
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = null;
			// With a layout id of 0 no view is created and the controller's onCreate never runs,
			// though resume and pause are still forwarded to it.
			if (mLayoutId != 0) {
				// The layout is inflated with a null parent, so layout parameters on its root
				// element are not resolved against the container.
				view = inflater.inflate(mLayoutId, null);

				if (mController != null) {
					mController.mContext = getActivity();
					mController.mView = view;

					// getArguments returns the same Bundle that newInstance stored as mArgments.
					mController.onCreate(getArguments());
				}
			}
			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
			if (mController != null) {
				mController.onResume();
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			if (mController != null) {
				mController.onPause();
			}
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			if (mController != null) {
				// This runs on view destruction, so if the view is recreated, onCreateView calls
				// onCreate again on the same controller object.
				mController.onDestory();
			}
		}

		@Override
		public void onHiddenChanged(boolean hidden) {
			super.onHiddenChanged(hidden);
			if (mController == null) {
				return;
			}
			// Hiding or showing through a FragmentManager transaction counts as a pause or a
			// resume, on top of the real lifecycle calls.
			if (hidden) {
				mController.onPause();
			} else {
				mController.onResume();
			}
		}

		/**
		 * 获取对应的Controller
		 * @return	the controller of this {@link FragmentController}
		 */
		public FragmentController getController() {
			return mController;
		}
	}
}
