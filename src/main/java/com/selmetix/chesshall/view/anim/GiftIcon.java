/*
 * Draws a fixed-size icon whose background drawable spins one degree per frame about the view
 * centre while the gift drawable on top stays still. Both drawables get their bounds once in init.
 * The view measures to the background's intrinsic size.
 */
package com.selmetix.chesshall.view.anim;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.selmetix.chesshall.R;

public class GiftIcon extends AnimationView {
    
    private int mDegree;
    
    private Drawable mBg;
    
    private Drawable mGift;
    
    public GiftIcon(Context context) {
        super(context);
        init();
    }
    
    public GiftIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public GiftIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        Resources resources = getResources();
        
        mBg = resources.getDrawable(R.drawable.bg_checkin);
        int lightWidth = mBg.getIntrinsicWidth();
        int lightHeight = mBg.getIntrinsicHeight();
        mBg.setBounds(0, 0, lightWidth, lightHeight);
        
        mGift = resources.getDrawable(R.drawable.btn_recharge_bag);
        int giftWidth = mGift.getIntrinsicWidth();
        int giftHeight = mGift.getIntrinsicHeight();
        // Centres the gift horizontally over the background at the top; for example, background
        // width 200 and gift width 80 give bounds 60 to 140.
        mGift.setBounds(lightWidth / 2 - giftWidth / 2, 0, lightWidth / 2 + giftWidth / 2,
                giftHeight);
    }
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mBg.getIntrinsicWidth(), mBg.getIntrinsicHeight());
    }
    
    @Override
    public void onAnimationUpdate(Canvas canvas, float dt) {
        canvas.save();
        // Post-increment rotates by the current angle, then advances it; the reset below keeps it
        // in 0–359.
        canvas.rotate(mDegree++, getWidth() / 2, getHeight() / 2);
        if (mDegree >= 360) {
            mDegree = 0;
        }
        mBg.draw(canvas);
        // Restoring before drawing the gift keeps the rotation off the gift.
        canvas.restore();
        
        mGift.draw(canvas);
    }
    
}
