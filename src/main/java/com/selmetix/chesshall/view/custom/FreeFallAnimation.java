/*
 * Animates an image in two chained phases. It first rises from a start offset to a top point while
 * spinning, then falls to an end point while spinning and fading out, after which the image is
 * hidden and the caller's listener is told. Callers construct with the start offset, set the top
 * and end points with setTopLoc and setEndLoc, optionally set a listener, then call startAnim;
 * points that are not set stay at 0.
 */
package com.selmetix.chesshall.view.custom;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class FreeFallAnimation{

	/**
	 * Offsets in pixels relative to the image's laid-out position, as passed to
	 * TranslateAnimation's absolute-value constructor.
	 */
	float topX;
	float topY;
	float endX;
	float endY;
	
	float fromY;
	float fromX;
	
	int anim_duration = 600;
	
	ImageView imgview;
	Animation.AnimationListener listener;
	private TranslateAnimation tAnimation;
	private RotateAnimation rAnimation;
	
	/**
	 * Length of one phase; a full rise and fall takes twice this, 1200 milliseconds by default.
	 */
	public int getSingleAnimDuration(){
		return anim_duration;
	}
	
	public FreeFallAnimation(ImageView img,float fromx,float fromy) {
		imgview = img;
		fromX = fromx;
		fromY = fromy;
	}
	
	public void setAnimationListener(AnimationListener l){
		listener = l;
	}
	
	public void setTopLoc(float x,float y) {
		topX = x;
		topY = y;
	}
	
	public void setEndLoc(float x,float y) {
		endX = x;
		endY = y;
	}
	
	public void startAnim(){
		raiseTop();
	}
	
	private void raiseTop() {
		tAnimation = new TranslateAnimation(fromX,topX,fromY,topY);
		tAnimation.setInterpolator(new DecelerateInterpolator());
		tAnimation.setDuration(anim_duration);
		tAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Chains the fall so it begins only once the rise's translation ends.
				falldown();
			}
		});	
		
		rAnimation = new RotateAnimation(0, 360
				, RotateAnimation.RELATIVE_TO_SELF, 0.5f
				, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rAnimation.setInterpolator(new DecelerateInterpolator());
		// Each spin takes half a phase, 300 milliseconds by default, and repeat count 2 asks for
		// three turns in all.
		rAnimation.setDuration(anim_duration / 2);
		rAnimation.setRepeatCount(2);
		
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(rAnimation);
		set.addAnimation(tAnimation);
		imgview.startAnimation(set);
	}
	
	private void falldown() {
		tAnimation = new TranslateAnimation(topX,endX,topY,endY);
		tAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		tAnimation.setDuration(anim_duration);
		tAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hidden once it lands; the caller's listener then receives the fall's translation
				// animation.
				imgview.setVisibility(View.GONE);
				if(listener != null)
					listener.onAnimationEnd(animation);
			}
		});	
		
		rAnimation = new RotateAnimation(0, 360
				, RotateAnimation.RELATIVE_TO_SELF, 0.5f
				, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		rAnimation.setDuration(anim_duration / 2);
		rAnimation.setRepeatCount(2);
		
		AlphaAnimation alAnim = new AlphaAnimation(1, 0);
		// The fade starts halfway through the fall and lasts the remaining half: with 600 it waits
		// 300 milliseconds, then fades over 300.
		int alpha_offset = anim_duration / 2;
		alAnim.setDuration(anim_duration - alpha_offset);
		alAnim.setStartOffset(alpha_offset);
		
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(rAnimation);
		set.addAnimation(tAnimation);
		set.addAnimation(alAnim);
		imgview.startAnimation(set);
	}
}
