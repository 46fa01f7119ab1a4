/*
 * Shows one shared loading dialog with two counter-rotating layers. Every show and hide goes
 * through a single main-looper Handler: show queues message 0 and hide queues message 1. The
 * static isShowing flag turns true as soon as a show is queued, not when the dialog appears, so a
 * repeated show while it is set only returns the instance. Because show first drops any pending
 * hide, a dismiss followed by a show within the dismiss delay leaves the dialog up.
 */
package com.selmetix.chesshall.view.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.selmetix.chesshall.R;

public class LoadingView extends DialogFragment {

	private static LoadingView instance;
	private final static String VIEW_TAG = "LOADING_DIALOG";
	private static boolean isShowing;

	/**
	 * Message 0 adds the fragment to the FragmentManager carried in msg.obj. Message 1 first
	 * removes every queued show and hide, so a delayed show cannot reappear after the hide.
	 */
	private static Handler sHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (instance != null) {
					instance.show((FragmentManager) msg.obj, VIEW_TAG);
				}
				break;

			case 1:
				sHandler.removeMessages(0);
				sHandler.removeMessages(1);
				if (isShowing) {
					if (instance != null)
						try {
							// dismissAllowingStateLoss does not throw once the activity state is
							// saved. A failure in either call is ignored, and the flag is still
							// cleared.
							if (Build.VERSION.SDK_INT > 11)
								instance.dismissAllowingStateLoss();
							else
								instance.dismiss();
						} catch (Exception e) {
						}
					isShowing = false;
				}

				break;
			}
		}
	};


	public static LoadingView show(FragmentManager fm) {
		return show(fm, true, true);
	}

	public static LoadingView show(FragmentManager fm, boolean cancelable) {
		return show(fm, true, cancelable);
	}

	public static LoadingView show(FragmentManager fm, boolean isOnDelay, boolean isCancelable) {
		// Cancels a pending delayed hide. For example, dismiss(fm) then show(fm) 100 ms later
		// keeps the dialog, since isShowing is still true and no new show is queued.
		sHandler.removeMessages(1);
		if (!isShowing) {
			if (instance == null) {
				instance = new LoadingView();
				instance.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialog);
			}
			if (!isCancelable) {
				instance.setCancelable(false);
			} else {
				instance.setCancelable(true);
			}
			// The dialog appears 200 ms later, so a dismiss within that window removes the queued
			// show. With isOnDelay false the show is queued without delay.
			if (isOnDelay) {
				Message message = sHandler.obtainMessage(0);
				message.obj = fm;
				message.what = 0;
				sHandler.sendMessageDelayed(message, 200);
			} else {
				sHandler.sendMessage(sHandler.obtainMessage(0, fm));
			}
			isShowing = true;
		}
		return instance;
	}
	
	
	public static void dismiss(FragmentManager fm) {
		dismiss(fm, 200);
	}

	@SuppressLint("NewApi")
	public static void dismiss(FragmentManager fm, int delayTime) {
		// A positive delay queues message 1, handled like the branch below when it fires. Zero or
		// a negative value hides at once on the calling thread.
		if (delayTime > 0) {
			Message message = sHandler.obtainMessage(1);
			message.obj = fm;
			message.what = 1;
			sHandler.sendMessageDelayed(message, delayTime);
		} else {
			sHandler.removeMessages(0);
			sHandler.removeMessages(1);
			if (isShowing) {
				if (instance != null)
					try {
						if (Build.VERSION.SDK_INT > 11)
							instance.dismissAllowingStateLoss();
						else
							instance.dismiss();
					} catch (Exception e) {
					}
				isShowing = false;
			}
		}
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// The normal commit can throw after state is saved. The fallback commits while allowing
		// state loss, and a second failure is dropped.
		try {
			super.show(manager, tag);
		} catch (Exception e) {
			try {
				FragmentTransaction ft = manager.beginTransaction();
				ft.add(this, tag);
				ft.commitAllowingStateLoss();
			} catch (Exception e2) {
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Taps outside never cancel, even when setCancelable(true) lets the back key do so.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.loading, null);

		View cover = view.findViewById(R.id.border);
		View bg = view.findViewById(R.id.bg);

		startAnimation(cover, bg);

		return view;
	}

	private void startAnimation(View cover, View bg) {
		// Both layers pivot on their own centre with endless linear rotation: the background turns
		// clockwise every 1.1 s and the cover turns the other way every 1.6 s.
		RotateAnimation animBg = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5F);
		animBg.setInterpolator(new LinearInterpolator());
		animBg.setDuration(1100);
		animBg.setRepeatCount(Animation.INFINITE);
		bg.startAnimation(animBg);

		RotateAnimation anim2 = new RotateAnimation(0, -360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5F);
		anim2.setInterpolator(new LinearInterpolator());
		anim2.setDuration(1600);
		anim2.setRepeatCount(Animation.INFINITE);
		cover.startAnimation(anim2);
	}
}
