/*
 * Sizes an ImageView against a 480x800 reference screen, using the smaller of the width and height
 * ratios so the image keeps its proportions on any display. Each constructor loads the display
 * metrics before calling setScale, which reads them. onMeasure then rescales the size the
 * superclass measured.
 */
package com.selmetix.chesshall.littlegames;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class CustomImageView extends ImageView {
	/* 图片的原始宽度 */
	private static final float WIDTH = 480;
	/* 图片的原始高度 */
	private static final float HEIGHT = 800;
	/* x,y轴拉伸或缩放的值 */
	private float mScaleX = 1;
	private float mScaleY = 1;
	/* x,y轴拉伸或缩放的值中选取较小值 */
	private float mScaled = 1;
	/* 屏幕相关的参数，用于保存手机的分辨率宽高和密度 */
	private DisplayMetrics mDisplayMetrics;

	public CustomImageView(Context context) {
		super(context);
		mDisplayMetrics = getContext().getResources().getDisplayMetrics();
		setScale();
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDisplayMetrics = getContext().getResources().getDisplayMetrics();
		setScale();
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDisplayMetrics = getContext().getResources().getDisplayMetrics();
		setScale();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();
		// A view already as wide as the screen keeps its width and only its height is scaled. For
		// example, a 720x1280 screen at density 2 gives mScaled = 1.5, so the factor is 1.5 * 1.5
		// / 2 = 1.125 and a 400 px height becomes 450.
		if (measuredWidth == mDisplayMetrics.widthPixels) {
			setMeasuredDimension(measuredWidth,
					(int) (measuredHeight * mScaled * 1.5f / mDisplayMetrics.density));
		} else {

			// Otherwise both sides get the same factor, so the aspect ratio the superclass
			// measured is kept.
			setMeasuredDimension(
					(int) (measuredWidth * mScaled * 1.5f / mDisplayMetrics.density),
					(int) (measuredHeight * mScaled * 1.5f / mDisplayMetrics.density));
		}
	}

	/**
	 * 每次布局变化后，需要重绘子视图都可以调用到这个方法
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * 计算图片宽度的缩放比例
	 */
	private void setScale() {
		mScaleX = mDisplayMetrics.widthPixels / WIDTH;
		mScaleY = mDisplayMetrics.heightPixels / HEIGHT;
		// Taking the smaller ratio keeps the scaled image inside both screen bounds: on 720x1280,
		// 1.5 is chosen over 1.6.
		mScaled = mScaleX > mScaleY ? mScaleY : mScaleX;
	}

}
