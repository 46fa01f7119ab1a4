/*
 * Scrolls text in one of two styles chosen by setText. HORIZONTAL draws the same string twice, one
 * content width apart, both moving left each frame and jumping back to the right once off-screen.
 * VERTICAL splits a list of broadcast messages into lines that fit the view width and shows two
 * lines at a time. After a pause the pair slides up until the second line reaches the first line's
 * place, then the next line is loaded. breakTexts does the splitting lazily in the frame callback
 * when setText has marked the content dirty.
 */
package com.selmetix.chesshall.view.anim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.selmetix.chesshall.R;

import java.util.ArrayList;

public class MarqueeTextView extends AnimationView {
    
    /** 间距 */
    private static final int SPACING = 50;
    
    /** 速度 */
    private static final int SPEED = 3;
    
    /**
     * Pause before each vertical scroll, counted in frames rather than milliseconds.
     */
    private static final int DELAY_TIME = 75;
    
    public interface STYLE {
        /** 竖滚 */
        int VERTICAL = 0;
        
        /** 横滚 */
        int HORIZONTAL = 1;
    }
    
    private String mContent = "";
    
    private Paint mPaint;
    
    private int mTextColor = 0xffffffff;
    
    private float mTextSize = 20;
    
    /**
     * Left x of the two copies in HORIZONTAL mode.
     */
    private float x1;
    
    private float x2;
    
    /** 内容宽度 */
    private float mContentWidth;
    
    private int mStyle = STYLE.HORIZONTAL;
    
    /**
     * Frames waited so far in the current vertical pause; compared with DELAY_TIME.
     */
    private int countForTime = 0;
    
    private ArrayList<String> mBrocastList = new ArrayList<String>();
    
    /**
     * Lines produced by breakTexts; getContent walks this list to pick each next line.
     */
    private ArrayList<String> mSubContent; // 按视图宽度拆分后的广播内容
    
    /**
     * Set by setText; breakTexts clears it only when the message list is non-empty.
     */
    private boolean mIsDirty = true;
    
    /**
     * Baselines of the two visible lines in VERTICAL mode, with mContent1 drawn at y1 and
     * mContent2 at y2.
     */
    private float y1;
    
    private float y2;
    
    private String mContent1;
    
    private String mContent2;
    
    private float mInitPositionY;
    
    public MarqueeTextView(Context context) {
        super(context);
        init();
    }
    
    public MarqueeTextView(Context context, AttributeSet attrs) {
        // Delegates so that init runs only once for inflated views.
        this(context, attrs, 0);
    }
    
    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MarqueeTextView);
        mContent = typedArray.getString(1);
        if (mContent == null) {
            mContent = "";
        }
        mTextColor = typedArray.getColor(0, mTextColor);
        mTextSize = typedArray.getDimension(2, mTextSize);
        typedArray.recycle();
        
        // Must run after the attributes are read so the paint takes the styled colour and size.
        init();
        
        // Measured like setText's HORIZONTAL case so both copies start one content width apart.
        mContentWidth = mPaint.measureText(mContent) + SPACING;
        x1 = 0;
        x2 = x1 + mContentWidth;
    }
    
    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mTextColor);
        mPaint.setTextSize(mTextSize);
        
        mSubContent = new ArrayList<String>();
    }
    
    @Override
    public void onAnimationUpdate(Canvas canvas, float dt) {
        
        // Cheap on most frames: it returns at once unless the content is dirty and there are
        // messages.
        breakTexts();
        
        switch (mStyle) {
            case STYLE.VERTICAL:
                if (countForTime < DELAY_TIME) {
                    // for wait time at the begin of broadcast showing
                    countForTime++;
                } else {
                    // y2 starts at 2.5 × mInitPositionY, so the scroll covers 1.5 ×
                    // mInitPositionY; e.g. height 60 and text size 20 give 36, so y2 moves 90 → 36
                    // over 18 frames.
                    y1 -= SPEED;
                    y2 -= SPEED;
                    
                    if (y2 <= mInitPositionY) {
                        countForTime = 0;
                        // Snapping y1 back to the start with the old second line in mContent1
                        // makes the swap seamless.
                        y1 = mInitPositionY;
                        y2 = mInitPositionY * 2 + (mInitPositionY / 2);
                        mContent1 = mContent2;
                        mContent2 = getContent();
                    }
                }
                // Nothing is drawn until breakTexts has filled both lines, or if getContent found
                // no next line.
                if (mContent1 == null || mContent2 == null) {
                    break;
                }
                canvas.drawText(mContent1, 0, y1, mPaint);
                canvas.drawText(mContent2, 0, y2, mPaint);
                
                break;
            case STYLE.HORIZONTAL:
                x1 -= SPEED;
                x2 -= SPEED;
                // A copy that has scrolled more than one content width off the left edge jumps to
                // +mContentWidth, behind the other copy.
                if (x1 < -mContentWidth) {
                    x1 = mContentWidth;
                }
                if (x2 < -mContentWidth) {
                    x2 = mContentWidth;
                }
                // Centres the baseline vertically, with a 4 px upward nudge.
                canvas.drawText(mContent, x1, (getHeight() + mTextSize) / 2 - 4, mPaint);
                canvas.drawText(mContent, x2, (getHeight() + mTextSize) / 2 - 4, mPaint);
                break;
        }
    }
    
    /**
     * HORIZONTAL uses only text; VERTICAL shows only messages and marks them for re-splitting on
     * the next frame.
     */
    public void setText(String text, ArrayList<String> messages, int style) {
        mContent = text;
        mStyle = style;
        
        String s = "";
        mIsDirty = true;
        
        switch (style) {
            case STYLE.VERTICAL:
                s = text;
                mContentWidth = mPaint.measureText(s);//宽度
                
                // The list is kept by reference, not copied.
                if (mBrocastList.isEmpty() || mBrocastList == messages) {
                    mBrocastList = messages;
                } else {
                    // This clears the previously passed list object itself, so a caller that still
                    // holds that list sees it emptied.
                    mBrocastList.clear();
                    mBrocastList = messages;
                }
                
                break;
            case STYLE.HORIZONTAL:
                s = mContent;
                mContentWidth = mPaint.measureText(s) + SPACING;//宽度+50
                // Restarts the horizontal scroll from the left edge with the second copy one
                // content width behind.
                x1 = 0;
                x2 = x1 + mContentWidth;
                break;
            default:
                break;
        }
        mIsDirty = true;
    }
    
    /**
     * Returns the line after the first one equal to mContent2, wrapping to the first line after
     * the last; returns null if no line matches.
     */
    private String getContent() {
        int size = mSubContent.size();
        String s = null;
        
        for (int i = 0; i < size; i++) {
            String item = mSubContent.get(i);
            
            if (item.equals(mContent2)) {
                
                if ((i + 1) < size) {
                    s = mSubContent.get(i + 1);
                } else {
                    // to the begin brocast till all showed out;
                    s = mSubContent.get(0);
                }
                break;
            }
        }
        return s;
    }
    
    /**
     * broken the long text to short ones
     */
    private void breakTexts() {
        if (mIsDirty && mBrocastList.size() > 0) {
            float width = getWidth();
            
            // Same baseline formula as the horizontal style, so the first line starts where
            // horizontal text would sit.
            mInitPositionY = (getHeight() + mTextSize) / 2 - 4;
            y1 = mInitPositionY;
            y2 = mInitPositionY * 2 + (mInitPositionY / 2);
            
            mSubContent.clear();
            for (String item : mBrocastList) {
                String subStr = item;
                String remaining = subStr;
                
                // Each pass cuts off the longest prefix whose measured width fits the view width,
                // taking at least one character.
                // The final remainder is added whole.
                while (!remaining.isEmpty()) {
                    boolean isAdded = false;
                    for (int i = 0; i < remaining.length(); i++) {
                        // substring(0, i) has length i, so the first i that overflows means i − 1
                        // characters fit; e.g. width 100 and 12 px characters overflow at i = 9,
                        // giving an 8-character line.
                        String subContent = remaining.substring(0, i);
                        if (mPaint.measureText(subContent) > width) {
                            // At least one character is taken per pass, so a line always advances
                            // even when a single character is wider than the view.
                            int end = Math.max(i - 1, 1);
                            String adding = remaining.substring(0, end);
                            mSubContent.add(adding);
                            
                            remaining = remaining.substring(end);
                            
                            isAdded = true;
                            break;
                        }
                    }
                    if (!isAdded) {
                        mSubContent.add(remaining);
                        break;
                    }
                }
            }
            
            // Needs at least one line, which the size check above guarantees; a single line is
            // shown in both slots.
            mContent1 = mSubContent.get(0);
            if (mSubContent.size() == 1) {
                mContent2 = mContent1;
            } else {
                mContent2 = mSubContent.get(1);
            }
            
            mIsDirty = false;
        }
    }
}
