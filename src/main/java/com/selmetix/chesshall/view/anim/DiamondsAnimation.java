/*
 * Plays a one-shot animation of twenty diamonds falling from above the view, each bouncing once
 * off the bottom and then dropping out of sight. Diamonds get random positions and speeds when the
 * view gets its size. Each frame on the OneShotAnimationView worker thread moves them and draws
 * them with a shared Matrix. Once none are active, end() stops the animation and fires the end
 * listener.
 */
package com.selmetix.chesshall.view.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;

import com.selmetix.chesshall.R;

import java.util.Random;

/**
 * 钻石掉落动画
 * 
 */
public class DiamondsAnimation extends OneShotAnimationView {
    
    private static class Diamond {
        
        public boolean isActive;
        
        /** 加速度 */
        public float acceleration;
        
        /** 速度, 用于碰撞检测 */
        public float speedy;
        
        /** 水平速度 */
        public float speedx;
        
        public float rotate;
        
        public int bouncedTimes;
        
        public float x;
        
        public float y;
    }
    
    /**
     * Fixed pool size; the array is filled once per size change and never grown.
     */
    private static final int MAX_DIAMOND_COUNT = 20;
    
    private Diamond[] mDiamonds;
    
    private Bitmap mBitmap;
    
    private float mDiamondWidth;
    
    private float mDiamondHeight;
    
    private Matrix mMatrix;
    
    private Random mRandom;
    
    public DiamondsAnimation(Context context) {
        super(context);
        init();
    }
    
    public DiamondsAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public DiamondsAnimation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        mDiamonds = new Diamond[MAX_DIAMOND_COUNT];
        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_diamond);
        mDiamondWidth = mBitmap.getWidth();
        mDiamondHeight = mBitmap.getHeight();
        mMatrix = new Matrix();
        
        /* 设置动画刷新频率 */
        setFrameInterval(10);
    }
    
    /**
     * Diamonds are created here because their start positions depend on the view size; onUpdate
     * relies on this having run, as every slot must be non-null.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        /* 在视图开始绘制前，初始化钻石 */
        for (int i = 0; i < MAX_DIAMOND_COUNT; i++) {
            mDiamonds[i] = new Diamond();
            randomDiamond(mDiamonds[i]);
        }
    }
    
    private void randomDiamond(Diamond diamond) {
        if (mRandom == null) {
            mRandom = new Random();
        }
        // nextInt needs a positive bound, so the view must be wider than the bitmap; x falls in
        // [0, width − bitmap width) so the diamond starts fully inside horizontally.
        diamond.x = mRandom.nextInt((int)(this.getWidth() - mDiamondWidth));
        // Starts between one bitmap height and about one view height above the top, so diamonds
        // enter at staggered times.
        diamond.y = -mDiamondHeight - mRandom.nextInt(this.getHeight()); // 初始位置为屏幕上方
        diamond.isActive = true;
        // Acceleration lies in [0.04, 0.09), initial fall speed in [0.5, 1.5) and the stored angle
        // in −29..30 degrees.
        diamond.acceleration = 0.04f + mRandom.nextFloat() * 0.05f;
        diamond.speedy = 0.5f + mRandom.nextFloat();
        diamond.rotate = 30 - mRandom.nextInt(60);
    }
    
    @Override
    public void onUpdate(Canvas canvas, float dt) {
        
        Matrix m = mMatrix;
        Bitmap bitmap = mBitmap;
        Diamond[] diamonds = mDiamonds;
        boolean allDead = true;
        
        // 更新并绘制每个钻石
        for (int i = 0; i < MAX_DIAMOND_COUNT; i++) {
            Diamond diamond = diamonds[i];
            
            if (!diamond.isActive) {
                // 跳过已失效的钻石
                continue;
            }
            
            allDead = false;
            
            // dt is not used; speed grows by a fixed amount each frame. For example, acceleration
            // 0.05 turns speed 1.0 into 1.5, moving the diamond down 1.5 px.
            diamond.speedy += diamond.acceleration * 10;
            diamond.y += diamond.speedy;
            
            // After one bounce there is no collision test, so the diamond keeps falling until it
            // leaves the bottom and is deactivated.
            if (diamond.bouncedTimes >= 1) {
                /* 如果钻石已经弹起过一次，不再进行碰撞检测，最终钻石将落到下方范围外 */
                if (diamond.y > this.getHeight()) {
                    diamond.isActive = false;
                }
            } else if (diamond.y > (this.getHeight() - mDiamondHeight)) {
                /* 碰撞检测，如果屏幕的冲撞距离(碰撞发生的高度),钻石将产生一个速度为原来的0.3的反弹 */
                if (diamond.speedy > 0) {
                    // Horizontal drift is chosen once, in (−10, 10] px per frame; vertical speed
                    // is reversed and cut to 30%, e.g. 12 becomes −3.6.
                    diamond.speedx = 10 - mRandom.nextFloat() * 20;
                    diamond.speedy = -diamond.speedy * 0.3f;
                    diamond.bouncedTimes++;
                }
            }
            
            // Before the bounce speedx is still 0, so x changes only after bouncing.
            diamond.x += diamond.speedx;
            
            m.reset();
            
            // 旋转钻石
            if (diamond.bouncedTimes > 0) {
                float rotate = 0;
                if (diamond.speedx > 0) {
                    // Post-increment uses the old value, then turns the angle by one degree per
                    // frame in the direction of horizontal drift.
                    rotate = diamond.rotate++;
                } else {
                    rotate = diamond.rotate--;
                }
                // Rotating about the bitmap centre before translating spins each diamond in place.
                m.postRotate(rotate, mDiamondWidth / 2, mDiamondHeight / 2);
            }
            m.postTranslate((int)diamond.x, (int)diamond.y);
            
            canvas.drawBitmap(bitmap, m, null);
        }
        
        // True only when every slot was inactive this frame, i.e. all diamonds have fallen out.
        if (allDead) {
            end();
        }
    }
    
}
