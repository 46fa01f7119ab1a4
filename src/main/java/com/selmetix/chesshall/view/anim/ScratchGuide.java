/*
 * Shows a looping scratch-gesture hint over a dimmed layer: a hint image near the bottom and a
 * hand image sliding left, jumping back once it reaches a limit. The view consumes all touches and
 * reports, on release, whether the finger moved far enough horizontally to count as a scratch.
 * Sizes are read on the first drawn frame, when layout has given the view its dimensions.
 */
package com.selmetix.chesshall.view.anim;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selmetix.chesshall.R;

/**
 * 刮奖引导动画
 * 
 */
public class ScratchGuide extends OneShotAnimationView {
    
    /**
     * Pixels the hand moves left per frame.
     */
    private static final int SPEED = 5;
    
    private Drawable mHand;
    
    private Drawable mHint;
    
    private float position = 0;
    
    private int mHeight = 0;
    
    private int mWidth = 0;
    
    private int mHintWidth = 0;
    
    /**
     * Vertical placement factors: the hand sits at 1 − 0.335 of the height and the hint at 0.8 of
     * the height.
     */
    private final float SCAPE1 = 0.335f;
    
    private final float SCAPE2 = 0.8f;
    
    /**
     * Start offset of the hand: 60% of the view width.
     */
    private float mTransDistance;
    
    /**
     * Public and also set through setScratchListener; either way both callbacks come from
     * onTouchEvent.
     */
    public ScratchEndListener mListener;
    
    private float mTouchBegin = 0;
    
    /**
     * Minimum horizontal finger travel in pixels between down and up for a scratch.
     */
    private int SCRATCH_SCAPE = 100;
    
    public interface ScratchEndListener {
        void onScratchEnd();
        
        void onTouchEnd();
    }
    
    public ScratchGuide(Context context) {
        super(context);
        init();
    }
    
    public ScratchGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public ScratchGuide(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        Resources resources = getResources();
        mHand = resources.getDrawable(R.drawable.guide_scratch_hand);
        mHand.setBounds(0, 0, mHand.getIntrinsicWidth(), mHand.getIntrinsicHeight());
        
        mHint = resources.getDrawable(R.drawable.guide_scratch_message);
        mHint.setBounds(0, 0, mHint.getIntrinsicWidth(), mHint.getIntrinsicHeight());
        
        setFrameInterval(10);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionType = event.getAction();
        switch (actionType) {
            case MotionEvent.ACTION_DOWN:
                mTouchBegin = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // Only the horizontal distance counts; e.g. down at x 50 and up at x 180 is 130
                // px, which reports onScratchEnd.
                if (Math.abs(event.getX() - mTouchBegin) >= SCRATCH_SCAPE) {
                    if (mListener != null) {
                        mListener.onScratchEnd();
                    }
                } else {
                    if (mListener != null) {
                        mListener.onTouchEnd();
                    }
                }
            default:
                break;
        }
        // Returning true keeps the ACTION_UP events coming, since a view that declines ACTION_DOWN
        // receives no later events of that gesture.
        return true;
    }
    
    @Override
    protected void onUpdate(Canvas canvas, float dt) {
        // Repeated until width, height and hint width are all non-zero, so a frame drawn before
        // layout does not fix zero sizes.
        if (mWidth == 0 || mHeight == 0 || mHintWidth == 0) {
            mWidth = getWidth();
            mHeight = getHeight();
            mHintWidth = mHint.getIntrinsicWidth();
            mTransDistance = mWidth * 0.6f;//手的位移
            position = mTransDistance;//手的位置
        }
        
        //半透明层
        canvas.drawColor(0xBB000000);
        
        //底部提示语
        canvas.save();
        // Centres the hint horizontally using integer division.
        canvas.translate((mWidth - mHintWidth) / 2, SCAPE2 * mHeight);
        mHint.draw(canvas);
        canvas.restore();
        
        //手
        canvas.save();
        canvas.translate(position, mHeight - SCAPE1 * mHeight);
        mHand.draw(canvas);
        canvas.restore();
        
        position -= SPEED;
        
        //重置手的位置
        if (position <= (mWidth - mTransDistance) / 2 + mHand.getIntrinsicWidth() / 2) {
            position = mTransDistance;
        }
    }
    
    public void setScratchListener(ScratchEndListener listener) {
        mListener = listener;
    }
}
