/*
 * Dims the whole view with a colour, except for one rectangular hole, and outlines the hole with a
 * rounded stroke. The hole's size, margins, gravity, colours and stroke come from styled
 * attributes read by index in the constructor. The hole rectangle is computed on the first draw
 * from the view size at that moment and is not recomputed later. A touch inside the outlined area
 * calls a one-shot guide listener, and the return value decides whether the cover consumes
 * touches.
 */
package com.selmetix.chesshall.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.component.UserGuides;

public class CoverView extends View
{
	/**
	 * Bit flags combined in the gravity attribute: left wins over right, top wins over bottom, and
	 * center overrides both axes.
	 */
	private static final int GRAVITY_LEFT = 0x02;
	private static final int GRAVITY_RIGHT = 0x04;
	private static final int GRAVITY_TOP = 0x08;
	private static final int GRAVITY_BOTTOM = 0x10;
	private static final int GRAVITY_CENTER = 0x20;

	public CoverView(Context context)
	{
		super(context);
		init();
	}

	public CoverView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CoverView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray typedArry = context.obtainStyledAttributes(attrs, R.styleable.CoverView, defStyle, 0);

		// 色彩
		mCoverColor = typedArry.getColor(0, mCoverColor);
		// 裁剪区域大小
		mClipWidth = typedArry.getDimension(6, 0);
		mClipHeight = typedArry.getDimension(7, 0);
		// gravity参数
		mGravityFlag = typedArry.getInt(5, GRAVITY_RIGHT);
		mMarginLeft = typedArry.getDimension(1, 0);
		mMarginRight = typedArry.getDimension(3, 0);
		mMarginTop = typedArry.getDimension(2, 0);
		mMarginBottom = typedArry.getDimension(4, 0);
		// 边框
		mStrokeCornerRadius = typedArry.getDimension(8, 0);
		mStrokeThick = typedArry.getDimension(9, mStrokeThick);
		mStrokeColor = typedArry.getColor(10, mStrokeColor);

		// 是否拦截触摸事件
		mSwallowTouchEvent = typedArry.getBoolean(11, false);

		typedArry.recycle();
		// init runs after the attributes are read, so the paint takes the stroke colour and width
		// from them; the one-argument constructor uses the field defaults.
		init();
	}

	// 根据gravity与边距计算裁剪矩形
	private void calculateClipRect()
	{
		// Axes without a matching flag stay at zero. Example, right gravity: width 1080, hole
		// width 200 and right margin 40 give left 840 and right 1040.
		mClipRect.set(0, 0, 0, 0);

		// left
		if ((mGravityFlag & GRAVITY_LEFT) == GRAVITY_LEFT)
		{
			mClipRect.left += mMarginLeft;
			mClipRect.right = mClipRect.left + mClipWidth;
		}
		// right
		else if ((mGravityFlag & GRAVITY_RIGHT) == GRAVITY_RIGHT)
		{
			mClipRect.left = getWidth() - mClipWidth - mMarginRight;
			mClipRect.right = mClipRect.left + mClipWidth;
		}

		// top
		if ((mGravityFlag & GRAVITY_TOP) == GRAVITY_TOP)
		{
			mClipRect.top += mMarginTop;
			mClipRect.bottom = mClipRect.top + mClipHeight;
		}
		// bottom
		else if ((mGravityFlag & GRAVITY_BOTTOM) == GRAVITY_BOTTOM)
		{
			mClipRect.top = getHeight() - mClipHeight - mMarginBottom;
			mClipRect.bottom = mClipRect.top + mClipHeight;
		}

		// center
		if ((mGravityFlag & GRAVITY_CENTER) == GRAVITY_CENTER)
		{
			mClipRect.left = (getWidth() - mClipWidth) / 2;
			mClipRect.top = (getHeight() - mClipHeight) / 2;
			mClipRect.right = mClipRect.left + mClipWidth;
			mClipRect.bottom = mClipRect.top + mClipHeight;
		}

		// The outline rectangle is only set when the hole has both width and height; it is grown
		// by half the stroke width, e.g. 2.5px for a 5px stroke, so the stroke's inner edge sits
		// on the hole border.
		if (mClipRect.width() != 0 && mClipRect.height() != 0)
		{
			float half = mStrokeThick / 2;
			mStrokeRect.set(mClipRect);
			mStrokeRect.inset(-half, -half);
		}
	}

	/**
	 * Returns the live rectangle object, which is filled on the first draw.
	 */
	public RectF getCropRect()
	{
		return mClipRect;
	}

	private void init()
	{
		// Drawing in a software layer makes the canvas honour the XOR clip used in onDraw.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(mStrokeColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mStrokeThick);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (mIsMesured == false)
		{
			calculateClipRect();
			mIsMesured = true;
		}

		// 涂层
		canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight());
		// XOR with the full-view clip leaves the view minus the hole, so drawColor dims everything
		// but the hole.
		canvas.clipRect(mClipRect, Region.Op.XOR);
		canvas.drawColor(mCoverColor);
		canvas.restore();
		// 边框
		canvas.drawRoundRect(mStrokeRect, mStrokeCornerRadius, mStrokeCornerRadius, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mTouchInListener != null)
		{
			float x = event.getX(), y = event.getY();
			// 落在区域内
			if (x >= mStrokeRect.left && x <= mStrokeRect.right && y >= mStrokeRect.top && y <= mStrokeRect.bottom)
			{
				mTouchInListener.onTouchIn(mGuideIndex);
				// Clearing the listener makes the callback fire at most once per
				// setTouchInListener call.
				mTouchInListener = null;
			}
		}
		// Returning false on a down event means this view gets no further events of that gesture,
		// so it reacts only to where the finger first lands.
		return mSwallowTouchEvent;
	}

	public void setSwallowTouchEvent(boolean enable)
	{
		mSwallowTouchEvent = enable;
	}

	@Override
	public boolean isInEditMode()
	{
		return true;
	}

	/**
	 * The index is passed back to the listener unchanged when a touch lands inside the outline.
	 */
	public void setTouchInListener(UserGuides.UserGuideTouchListener listener, int index)
	{
		mTouchInListener = listener;
		mGuideIndex = index;
	}

	private boolean mIsMesured, mSwallowTouchEvent;
	private int mCoverColor = 0x88000000, mStrokeColor = 0xffffffff, mGuideIndex = -1;
	private float mClipWidth, mClipHeight, mStrokeThick = 5.0f, mStrokeCornerRadius, mMarginLeft, mMarginRight, mMarginTop, mMarginBottom;
	private int mGravityFlag;
	private Paint mPaint;
	private RectF mClipRect = new RectF(), mStrokeRect = new RectF();
	private UserGuides.UserGuideTouchListener mTouchInListener = null;
}
