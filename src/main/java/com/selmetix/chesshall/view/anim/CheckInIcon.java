/*
 * Draws a fixed-size icon that, once startSharking is called, shakes briefly and then rests for a
 * spell. Frame time is accumulated from dt while the icon is still. When the total passes 3000 and
 * shaking is enabled, a seven-frame sequence of small canvas rotations about the view centre plays
 * before the icon is drawn.
 */
package com.selmetix.chesshall.view.anim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.selmetix.chesshall.R;

public class CheckInIcon extends AnimationView {
    
    /**
     * Threshold for the accumulated dt; for example, with dt of 40 the total reaches 3040 after 76
     * frames, so the shake starts on the 77th.
     */
    private static final int SHARKING_INTERVAL = 3000;
    
    private boolean mEnable;
    
    /**
     * Advanced on every still frame, even while disabled, so enabling after a long idle period
     * starts a shake on the very next frame.
     */
    private int mPassedTime;
    
    /**
     * Index 0–6 into the shake sequence; reset to 0 when the sequence finishes.
     */
    private int mSharkFrames;
    
    private boolean mSharking;
    
    private Drawable mIcon;
    
    public CheckInIcon(Context context) {
        super(context);
        init();
    }
    
    public CheckInIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public CheckInIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        mIcon = getResources().getDrawable(R.drawable.ic_checkin);
        mIcon.setBounds(0, 0, mIcon.getIntrinsicWidth(), mIcon.getIntrinsicHeight());
    }
    
    public void startSharking() {
        mEnable = true;
    }
    
    public void endSharking() {
        // Only stops new shakes from starting; a shake already under way still runs to its seventh
        // frame.
        mEnable = false;
    }
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs; the view is always exactly the icon's intrinsic
        // size.
        setMeasuredDimension(mIcon.getIntrinsicWidth(), mIcon.getIntrinsicHeight());
    }
    
    @Override
    public void onAnimationUpdate(Canvas canvas, float dt) {
        // Resetting the counter here means the rest period is measured from the start of each
        // shake.
        if (mEnable && mPassedTime > SHARKING_INTERVAL) {
            mSharking = true;
            mPassedTime = 0;
        }
        
        /* 启用后每隔一段时间，图标晃动一次 */
        if (mSharking) {
            if (mSharkFrames == 0) {
                // The seven steps are +2, -4, +4, -4, +4, -4 and +2 degrees, which sum to zero.
                canvas.rotate(2, getWidth() / 2, getHeight() / 2);
                mSharkFrames++;
            } else if (mSharkFrames == 1) {
                canvas.rotate(-4, getWidth() / 2, getHeight() / 2);
                mSharkFrames++;
            } else if (mSharkFrames == 2) {
                canvas.rotate(4, getWidth() / 2, getHeight() / 2);
                mSharkFrames++;
            } else if (mSharkFrames == 3) {
                canvas.rotate(-4, getWidth() / 2, getHeight() / 2);
                mSharkFrames++;
            } else if (mSharkFrames == 4) {
                canvas.rotate(4, getWidth() / 2, getHeight() / 2);
                mSharkFrames++;
            } else if (mSharkFrames == 5) {
                canvas.rotate(-4, getWidth() / 2, getHeight() / 2);
                mSharkFrames++;
            } else if (mSharkFrames == 6) {
                canvas.rotate(2, getWidth() / 2, getHeight() / 2);
                mSharkFrames = 0;
                mSharking = false;
            }
        } else {
            // The compound assignment truncates the float dt to fit the int counter.
            mPassedTime += dt;
        }
        
        mIcon.draw(canvas);
    }
    
}
