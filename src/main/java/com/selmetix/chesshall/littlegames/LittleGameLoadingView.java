/*
 * Shows a full-screen loading spinner in a separate Dialog that this object creates and owns,
 * rather than in itself. show builds and shows that dialog, fills its window with the loading
 * layout and starts two rotating layers. dismiss closes it and clears the reference, so the next
 * show builds a fresh one.
 */
package com.selmetix.chesshall.littlegames;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.selmetix.chesshall.R;

public class LittleGameLoadingView extends Dialog{
	
    private Context mContext;
    private Dialog mDialog;
    /**
     * Set by show and cleared only by dismiss; it stops a second show from stacking another dialog
     * on top.
     */
    private boolean isOnShowing = false;
    /**
     * When false, back presses cannot cancel the spinner, so only dismiss removes it.
     */
    private boolean isCancelAble = true; // 是否允许点击后退

	public LittleGameLoadingView(Context context) {
		super(context);
		mContext = context;
	}

	public LittleGameLoadingView(Context context, boolean onBackDismiss) {
		super(context);
		mContext = context;
		isCancelAble = onBackDismiss;
	}
	
	public void show()
	{
		// A new inner dialog is created only when none exists or the previous one was dismissed
		// through this class.
		if (mDialog == null || !isOnShowing) {
			mDialog = new Dialog(mContext, R.style.AppDialog_FullScreen);
	        mDialog.show();
            // The window is fetched after show(), and the layout is then set on it before its
            // views are looked up for animation.
            Window window = mDialog.getWindow();
            window.setContentView(R.layout.loading);
		    startAnimation(window);
	        
	        isOnShowing = true;
	        
	        if (!isCancelAble)
	        {
		        mDialog.setCancelable(false);
	        }
		}
	}	

	private void startAnimation(Window window)
	{
		View cover = window.findViewById(R.id.border);
        View bg = window.findViewById(R.id.bg);
        
        // The background turns clockwise once every 1.1 s around its own center, forever.
        RotateAnimation bgAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        bgAnimation.setInterpolator(new LinearInterpolator());
        bgAnimation.setDuration(1100);
        bgAnimation.setRepeatCount(Animation.INFINITE);
        bg.startAnimation(bgAnimation);
        
        // The border turns the opposite way, once every 1.6 s, so the two layers visibly
        // counter-rotate.
        RotateAnimation coverAnimation = new RotateAnimation(0, -360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        coverAnimation.setInterpolator(new LinearInterpolator());
        coverAnimation.setDuration(1600);
        coverAnimation.setRepeatCount(Animation.INFINITE);
        cover.startAnimation(coverAnimation);
	}
	
	public void dismiss()
	{
		if (mDialog != null)
		{
			mDialog.dismiss();
			// Clearing the reference and the flag lets a later show start over.
			mDialog = null;
			isOnShowing = false;
		}
	}
	
}
