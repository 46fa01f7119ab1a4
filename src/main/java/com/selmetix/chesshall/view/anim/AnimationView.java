package com.selmetix.chesshall.view.anim;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.selmetix.chesshall.common.Common;
import com.selmetix.chesshall.util.AppUtils;

/**
 * View that redraws on every tick of the shared AnimationScheduler while it is attached to a
 * window. Subclasses draw each frame in onAnimationUpdate, with the milliseconds passed since
 * the previous frame.
 */
public abstract class AnimationView extends View implements AnimationScheduler.OnUpdateListener {

	private final Object mLock = new Object();

	/** Ticks not yet drawn, in ms; the scheduler thread adds and onDraw takes. */
	private float mPendingDelta;

	private volatile boolean mPaused;

	private boolean mClickEffectEnable;

	public AnimationView(Context context) {
		super(context);
	}

	public AnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Draws one frame. dt is the time in ms since the previous frame.
	 */
	public abstract void onAnimationUpdate(Canvas canvas, float dt);

	/**
	 * When enabled, the view shrinks to Common.MAX_CLICK_ZOOM_FACTOR while pressed.
	 */
	public void setClickEffectEnable(boolean enable) {
		mClickEffectEnable = enable;
		if (!enable) {
			AppUtils.scaleTo(this, 1.0f);
		}
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if (mClickEffectEnable) {
			AppUtils.scaleTo(this, pressed ? Common.MAX_CLICK_ZOOM_FACTOR : 1.0f);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		AnimationScheduler scheduler = AnimationScheduler.getInstance();
		scheduler.addAnimationUpdateListener(this);
		scheduler.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		AnimationScheduler.getInstance().removeAnimationUpdateListener(this);
		super.onDetachedFromWindow();
	}

	/**
	 * Called on the scheduler thread.
	 */
	@Override
	public void onUpdate(float delta) {
		if (mPaused) {
			return;
		}
		synchronized (mLock) {
			mPendingDelta += delta;
		}
		postInvalidate();
	}

	@Override
	public void onPause() {
		mPaused = true;
	}

	@Override
	public void onResume() {
		mPaused = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float dt;
		synchronized (mLock) {
			dt = mPendingDelta;
			mPendingDelta = 0;
		}
		onAnimationUpdate(canvas, dt);
	}

}
