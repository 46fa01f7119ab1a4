/*
 * Draws a dimmed, stretched copy of an icon as a cover and cuts transparent holes in it, so
 * whatever lies behind the view shows through. On the first usable draw, onDraw builds the cover
 * bitmap: the icon darkened by a multiply filter, with a ring cleared at 0.3 times the width. Each
 * setProgress then clears a pie wedge from the top. dismissProgress grows a cleared ring frame by
 * frame until the limit, then frees the cover and notifies the listener. setImageBitmap must be
 * called before the view is first drawn while shown.
 */
package com.selmetix.chesshall.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {
    // Constants
    private static final int DIM_COLOR = 0xFF666666;
    /**
     * Pixels added to the dismiss ring radius per frame.
     */
    private static final float DISMISS_SPEED = 8;

    // Variables
    private Bitmap mBitmap;
    private Bitmap mIconCover;
    private boolean mIsDismissing;
    private int mProgress;
    private int mMaxProgress = 100;
    private int mZoom;
    private Rect mRect;
    private RectF mRectF;
    private Canvas mCoverCanvas;
    private Paint mDimPaint;
    private Paint mProgressPaint;
    private Paint mCirclePaint;
    /**
     * Set once the cover is built and not cleared after dismissal, so the cover is not rebuilt and
     * isIconSet keeps returning true.
     */
    private boolean hasDone = false;

    private OnProgressChangedListener mListener;

    public ProgressView(Context context) {
        super(context);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mDimPaint = new Paint();
        mDimPaint.setColorFilter(new PorterDuffColorFilter(DIM_COLOR, PorterDuff.Mode.MULTIPLY));

        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(Color.BLACK);
        mCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mCirclePaint.setStyle(Paint.Style.STROKE);

        mProgressPaint = new Paint();
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setColor(Color.BLACK);
        mProgressPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mProgressPaint.setStyle(Paint.Style.FILL);

        mRect = new Rect();
        mRectF = new RectF();
    }

    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
    }

    public void setProgress(int progress) {
        // isShown also checks ancestors, so VISIBLE is set even when only a parent is hidden,
        // though that changes only this view.
        if (!isShown()) {
            setVisibility(VISIBLE);
        }
        if (progress != mProgress) {
            mProgress = progress;
            // mRect stays empty until the cover is built, so early updates invalidate the whole
            // view.
            if (!mRect.isEmpty()) {
                invalidate(mRect);
            } else {
                invalidate();
            }
        }
    }

    public void dismissProgress() {
        mIsDismissing = true;
        if (!mRect.isEmpty()) {
            invalidate(mRect);
        } else {
            invalidate();
        }
    }

    public boolean isIconSet() {
        return hasDone;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isShown()) {
            return;
        }
        if (!hasDone) {
            // Build the cover once
            int w = this.getWidth();
            int h = this.getHeight();
            float hw = w / 2.0f, hh = h / 2.0f;
            // A centre pixel of 0 is fully transparent. The draw then returns without drawing
            // anything, and the check runs again on the next draw.
            int pix = mBitmap.getPixel(mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
            if (pix == 0) { // transparent center pixel: skip building the cover
                return;
            }
            mIconCover = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCoverCanvas = new Canvas(mIconCover);
            Matrix matrix = new Matrix();
            // Each axis is scaled separately, so the icon fills the view whatever its aspect
            // ratio.
            matrix.setScale((float)w / mBitmap.getWidth(), (float)h / mBitmap.getHeight());
            mCoverCanvas.drawBitmap(mBitmap, matrix, mDimPaint);
            // Uses integer division: a view 200 pixels wide gets a 10-pixel ring at radius 60.
            mCirclePaint.setStrokeWidth(w / 20);
            mRect.set(0, 0, w, h);
            float r = w * 0.3f;
            mCoverCanvas.drawCircle(hw, hh, r, mCirclePaint);
            mRectF.set(hw - r, hh - r, hw + r, hh + r);
            hasDone = true;
        }
        if (hasDone) {
            if (mIsDismissing) {
                // Each frame widens the cleared ring by 8 up to the width divided by root 2. For a
                // width of 200 the limit is about 141.4, so radii 8 through 136 are drawn and the
                // frame at 144 ends the dismissal.
                mZoom += DISMISS_SPEED;
                float maxRaduis = (float) getWidth() / (float) Math.sqrt(2.0);
                if (mZoom < maxRaduis) {
                    mCoverCanvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mZoom, mCirclePaint);
                    invalidate(mRect);
                } else {
                    mIsDismissing = false;
                    mProgress = 0;
                    mZoom = 0;
                    if (mIconCover != null) {
                        mIconCover.recycle();
                        mIconCover = null;
                    }
                    if (mListener != null) {
                        mListener.onProgressDone();
                    }
                }
            } else {
                if (mProgress <= mMaxProgress && mIconCover != null) {
                    // Sweeps clockwise from the top; progress 25 of 100 gives a 90 degree wedge.
                    // Wedges accumulate in the same bitmap, so a lower value does not restore
                    // cleared area.
                    mCoverCanvas.drawArc(mRectF, 270.0f, mProgress * 360.0f / mMaxProgress, true, mProgressPaint);
                }
            }
        }
        if (hasDone && (mIconCover != null)) {
            canvas.drawBitmap(mIconCover, 0, 0, null);
        }
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.mListener = listener;
    }

    public interface OnProgressChangedListener {
        public void onProgressDone();
    }
}
