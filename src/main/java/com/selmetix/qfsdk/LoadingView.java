/*
 * Shows a loading dialog fragment that is always added under one fixed tag. make returns the
 * fragment already attached under that tag, or a new one, and the static dismiss removes it by the
 * same tag. Showing and removing both commit with state loss allowed, so they do not throw after
 * the host's state is saved. Touching outside never cancels the dialog. Cancelling through the
 * dialog reaches the listener registered with setOnCancelListener.
 */
package com.selmetix.qfsdk;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LoadingView extends DialogFragment {
	private static final String VIEW_TAG = "LOADING_DIALOG";

	private OnCancelListener mCancelListener;

	/**
	 * Static, so it is shared by every instance; onCreateView uses it to pick the package in which
	 * the layout name is looked up.
	 */
	private static Context scontext;

	public static LoadingView make(Context context, FragmentManager manager) {

		Fragment fragment = manager.findFragmentByTag(VIEW_TAG);

		if (fragment == null) {
			fragment = new LoadingView();
			// Only a newly created fragment stores the context. A fragment found by tag keeps
			// whatever context was stored earlier.
			scontext = context;
			((LoadingView) fragment).setStyle(DialogFragment.STYLE_NO_TITLE,
					android.R.style.Theme_Dialog);
		}

		return (LoadingView) fragment;
	}

	public static void dismiss(FragmentManager manager) {
		// Any exception thrown while finding or removing the fragment is swallowed.
		try {
			Fragment viewDialog = manager.findFragmentByTag(VIEW_TAG);

			if (viewDialog != null) {
				manager.beginTransaction().remove(viewDialog)
						.commitAllowingStateLoss();
			}
		} catch (Exception e) {
			// ignore
		}
	}

	public void show(FragmentManager manager) {
		show(manager, VIEW_TAG);
	}

	public interface OnCancelListener {
		void onCancel();
	}

	public void setOnCancelListener(OnCancelListener listener) {

		// Registering a listener also makes the dialog cancelable, for example by the back key.
		setCancelable(true);
		mCancelListener = listener;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The framework's cancel handling runs first, then the optional listener.
		super.onCancel(dialog);
		if (mCancelListener != null) {
			mCancelListener.onCancel();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void show(FragmentManager manager, String tag) {

		// Adds this fragment under the given tag. Using commitAllowingStateLoss means a call after
		// state saving does not throw, but the change may be lost if the host is restored.
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout is resolved by name in the stored context's package, or in the host activity's
		// when the system restored the dialog without make. getIdentifier returns 0 if
		// "qf_loading" is absent.
		View view = inflater.inflate(getResId("layout", "qf_loading",
				scontext != null ? scontext : getActivity()), null);
		return view;
	}

	// Get resource id
	private int getResId(String string, String name, Context context) {
		// Resolves the identifier through this fragment's resources, using the given context only
		// for its package name.
		return getResources().getIdentifier(name, string,
				context.getPackageName());
	}
}
