/*
 * Shows one of a fixed set of dialog layouts as a DialogFragment, chosen by an integer type that
 * make stores in the arguments and onCreateView uses as an index into sLayoutIds. Callers build an
 * instance with make, optionally register listeners, then call show. show adds the fragment tagged
 * with its type, so a second dialog of the same type is skipped unless repeats are allowed. The
 * created-view listener fires once, whether it is registered before or after inflation, and cancel
 * events are forwarded to the cancel listener.
 */
package com.selmetix.chesshall.view.custom;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selmetix.chesshall.R;

public class DialogView extends DialogFragment{
	/**
	 * Each constant is the index of its layout in sLayoutIds, so both lists must keep the same
	 * order and length, currently 26 entries.
	 */
	public interface DialogTypes{
		public static final int CHECKIN = 0;
		public static final int CHECK_UPDATE = 1;
		public static final int DOWNLOAD_APK = 2;
		public static final int BIND_PHONE_SUCCESS = 3;
		public static final int REGISTE_SUCCESS = 4;
		public static final int RESPSW_EXIT_PROMPTATION = 5;
		public static final int EXIT = 6;
		public static final int LOGIN = 7;
		public static final int CHECK_DOWNLOAD = 8;
		public static final int RECHARGE_BAG = 9;
		public static final int DIAMOND_MISSION = 10;
		public static final int RECOMMEND_GAMES = 11;
		public static final int RECOMMEND_INSTALL = 12;
		public static final int SLIDE_GUID = 13;
		public static final int RECOMMEND_LOGIN = 14;
		public static final int APP_UPDATE = 15;
		public static final int RANK_REWARD_GETOBJECT = 16;
		public static final int LITTLE_GAMES = 17;
		public static final int GET_PACKAGE = 18;
		public static final int MYBAG_PACKAGE_INFO = 19;
		public static final int BINDED_PHONE = 20;
		public static final int MYBAG_DELETE_ITEM = 21;
		public static final int MYBAG_CDK = 22;
		public static final int MYBAG_USE_CHARGECARD = 23;
		public static final int MYBAG_USED_CHARGECARD = 24;
		public static final int SHARE = 25;
	}
	private static final int[] sLayoutIds = {
			R.layout.dialog_checkin, R.layout.dialog_check_update,
			R.layout.dialog_updating, R.layout.dialog_bind_phonesuccess,
			R.layout.dialog_registe_success, R.layout.dialog_resetpassword_prompt,
			R.layout.dialog_exit, R.layout.dialog_login, 
			R.layout.dialog_download, R.layout.dialog_recharge_bag,
			R.layout.dialog_diamond_task, R.layout.dialog_recommend_games,
			R.layout.dialog_recommend_install, R.layout.dialog_slide_guid,
			R.layout.dialog_recommend_login, R.layout.dialog_app_update,
			R.layout.dialog_rank_getobject, R.layout.dialog_littlegames,
			R.layout.dialog_get_package, R.layout.dialog_mybag_packageinfo,
			R.layout.dialog_binded_phone, R.layout.dialog_mybag_deleteitem,
			R.layout.dialog_mybag_cdk, R.layout.dialog_mybag_use_rechargecard,
			R.layout.dialog_mybag_used_rechargecard, R.layout.dialog_share
	};
	/**
	 * Number of dialog types, 26, since each type has exactly one layout.
	 */
	public static int getDialogViewLength(){
		return sLayoutIds.length;
	}
	
	/**
	 * Stays -1 until show reads the type from the arguments, and dismiss resets it to -1.
	 */
	private int mDialogType = -1;
	private View mView = null;
	private OnDialogViewCreatedListener mViewCreatedListener;
	private OnDialogCancelListener mCancelListener;
	/**
	 * Guards against notifying the created-view listener twice; it is never cleared, so a
	 * re-inflated view is not reported again.
	 */
	private boolean mIsViewCreatedNotified = false;
	
	public static DialogView make(int dialogType){
		return DialogView.make(dialogType, false);
	}
	
	public static DialogView make(int dialogType, boolean fullScreen){
		return DialogView.make(dialogType, fullScreen, true);
	}
	
	/**
	 * Theme choice: without fullScreen the plain AppDialog theme is used whatever transpant is.
	 * fullScreen with transpant gives AppDialog_FullScreen, and fullScreen without it gives
	 * AppDialog_FullScreen_Transparent.
	 */
	public static DialogView make(int dialogType, boolean fullScreen, boolean transpant){
		DialogView view = new DialogView();
		Bundle args = new Bundle();
		args.putInt("type", dialogType);
		
		view.setArguments(args);
		view.setCancelable(true);
		int theme = R.style.AppDialog;
		if(fullScreen && !transpant){
			theme = R.style.AppDialog_FullScreen_Transparent;
		}else if(fullScreen && transpant){
			theme = R.style.AppDialog_FullScreen;
		}
		view.setStyle(DialogFragment.STYLE_NO_TITLE, theme);
		return view;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void dismiss() {
		try{
			// Dismissing with state loss allowed avoids the exception a normal dismiss can raise
			// after the host has saved its state; anything else thrown is ignored.
			dismissAllowingStateLoss();
			mDialogType = -1;
		}catch(Exception e){
			
		}
	}
	
	public void setOnDialogViewCreatedListener(OnDialogViewCreatedListener listener){
		mViewCreatedListener = listener;
		// Covers a listener registered after onCreateView has already inflated the view, so it
		// still receives the view exactly once.
		if(mView != null && !mIsViewCreatedNotified && listener != null){
			listener.onViewCreated(mView);
			mIsViewCreatedNotified = true;
		}
	}
	
	public void setOnDialogCancelListener(OnDialogCancelListener listener){
		mCancelListener = listener;
	}
	
	public void show(FragmentManager fm){
		try{
			mDialogType = getArguments().getInt("type");
			// The tag is the type number as text, for example "7" for LOGIN. An existing fragment
			// with that tag means this type is already shown, and the call then does nothing.
			if(fm.findFragmentByTag(String.valueOf(mDialogType)) == null){
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(this, String.valueOf(mDialogType));
				ft.commitAllowingStateLoss();
			}		
		}catch(Exception e){
			
		}
	}
	
	public void show(FragmentManager fm, boolean allowRepeat){
		try{
			mDialogType = getArguments().getInt("type");
			// With repeats allowed, the fragment is added even if one with the same tag exists, so
			// several dialogs of one type can be on screen.
			if(allowRepeat){
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(this, String.valueOf(mDialogType));
				ft.commitAllowingStateLoss();
			}else{
				show(fm);
			}
		}catch(Exception e){
			
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layoutRes = getArguments().getInt("type");
		// The type doubles as the array index, so a type outside 0 to 25 throws here.
		mView = inflater.inflate(sLayoutIds[layoutRes], null);
		if(!mIsViewCreatedNotified && mViewCreatedListener != null){
			mViewCreatedListener.onViewCreated(mView);
			mIsViewCreatedNotified = true;
		}
		return mView;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Runs after the base handling and only for cancels, not for calls to dismiss.
		if(mCancelListener != null){
			mCancelListener.onCancel();
		}
	}

	public interface OnDialogViewCreatedListener{
		public void onViewCreated(View view);
	}
	
	public interface OnDialogCancelListener{
		public void onCancel();
	}
}
