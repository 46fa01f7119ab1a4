/*
 * Draws a row of animated lights along a shallow arc whose circle lies far above the view. The
 * constructor loads two sets of three light images and scales the arc radius by screen density.
 * onSizeChanged derives the arc span, light count and circle centre from the width, and onDraw
 * places each light and moves its image index one step. A posted runnable redraws the view once a
 * second while it is shown.
 */
package com.selmetix.chesshall.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.selmetix.chesshall.R;

import java.util.ArrayList;

public class ColorLight extends View
{
	public ColorLight(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ColorLight(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// 图片
		Resources resources = getResources();
		mLights1 = new Drawable[3];
		mLights1[0] = resources.getDrawable(R.drawable.light111);
		mLights1[1] = resources.getDrawable(R.drawable.light11);
		mLights1[2] = resources.getDrawable(R.drawable.light1);
		mLights2 = new Drawable[3];
		mLights2[0] = resources.getDrawable(R.drawable.light222);
		mLights2[1] = resources.getDrawable(R.drawable.light22);
		mLights2[2] = resources.getDrawable(R.drawable.light2);

		// 灯宽高
		mLightWidth = mLights1[0].getIntrinsicWidth();
		mLightHeight = mLights1[0].getIntrinsicHeight();
		// All six images share the size of the first one, so each draws in the same box before
		// translation.
		for (int i = 0; i < 3; i++)
		{
			mLights1[i].setBounds(0, 0, mLightWidth, mLightHeight);
			mLights2[i].setBounds(0, 0, mLightWidth, mLightHeight);
		}

		// 初始化路径
		mPathRadius *= getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// 起止弧度
		mRadian = (float) Math.asin(w / 2 / mPathRadius) * 2;
		// 灯数量
		mCount = (int) (mRadian * mPathRadius / (mLightWidth / 2));
		mStartRadian = (3.14f - mRadian) / 2;
		// 灯间弧度
		mPieceRadian = mRadian / mCount;
		// 圆心位置
		mCenterX = (float) Math.sin(mRadian / 2) * mPathRadius;
		// The centre sits half a width right and about 1936px above the top in the example, so the
		// arc's ends meet the top corners and it dips about 64px in the middle.
		mCenterY = -(float) Math.cos(mRadian / 2) * mPathRadius;

		// 初始化状态
		mLightStates = new ArrayList<Integer>(mCount);
		for (int i = 0; i < mCount; i++)
		{
			// Starting states are staggered by index mod 3, so neighbouring lights show different
			// images.
			mLightStates.add(i % 3);
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);

		// 尽量不占用不必要的CPU与内存
		if (visibility == VISIBLE)
		{
			// Removing before posting keeps at most one pending runnable when visibility changes
			// repeatedly.
			removeCallbacks(mAnimWorker);
			postDelayed(mAnimWorker, 1000);
		}
		else
		{
			removeCallbacks(mAnimWorker);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (isShown())
		{
			// Until onSizeChanged runs, mCount is 0 and the loop draws nothing.
			ArrayList<Integer> states = mLightStates;
			for (int i = 0; i < mCount; i++)
			{
				canvas.save();

				float atomRadian = mStartRadian + i * mPieceRadian;
				float lightX = mCenterX - mPathRadius * (float) Math.cos(atomRadian) - mLightWidth / 2 / 2;
				float lightY = mCenterY + mPathRadius * (float) Math.sin(atomRadian);

				canvas.translate(lightX, lightY);
				int state = states.get(i);
				// Even and odd lights use the two image sets, and the state picks one of three
				// images in that set.
				Drawable light = (i % 2 == 0) ? mLights1[state] : mLights2[state];
				light.draw(canvas);

				canvas.restore();

				// Every draw moves each light to its next image, 0 to 1 to 2 and back to 0, so any
				// redraw advances the animation, not only the timer.
				if (++state == 3)
				{
					state = 0;
				}
				states.set(i, state);
			}

		}
	}

	private int mCount, mLightWidth, mLightHeight;
	private float mPathRadius = 2000, mCenterX, mCenterY, mRadian, mStartRadian, mPieceRadian;
	private Drawable[] mLights1, mLights2;
	private ArrayList<Integer> mLightStates;
	private Rect mTempRect = new Rect();
	private Runnable mAnimWorker = new Runnable()
	{
		@Override
		public void run()
		{
			// The drawing rectangle is read once, on the first run, and reused for later redraws.
			if (mTempRect.isEmpty())
			{
				getDrawingRect(mTempRect);
			}
			ColorLight.this.invalidate(mTempRect);
			if (ColorLight.this.isShown())
			{
				ColorLight.this.postDelayed(this, 1000);
			}
		}
	};
}
