/*
 * Animation listener with empty start and repeat callbacks, so subclasses implement only
 * onAnimationEnd.
 */
package com.selmetix.chesshall.common;

import android.view.animation.Animation;

public abstract class AnimationEndListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

}
