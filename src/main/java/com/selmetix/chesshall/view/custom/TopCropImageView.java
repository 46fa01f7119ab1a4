/*
 * Scales its drawable to cover the whole view, keeping the top edge and centring horizontally. The
 * image matrix is recomputed each time the frame is set.
 */
package com.selmetix.chesshall.view.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopCropImageView extends ImageView {

	public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TopCropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TopCropImageView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		setScaleType(ScaleType.MATRIX);
		// Queued so a further layout pass, and with it setFrame, runs after construction.
		post(new Runnable() {
			public void run() {
				requestLayout();
			}

		});
	}
	

	
	//给图片加了imagematrix
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		if(getDrawable() == null) {
			return super.setFrame(l, t, r, b);
		}
		Matrix matrix = getImageMatrix();
		float factorW = (float)(r - l)/ (float)getDrawable().getIntrinsicWidth();
		float factorH = (float)(b - t)/ (float)getDrawable().getIntrinsicHeight();
		
		// The larger factor covers both axes. For example, a 100 by 100 image in a view 100 wide
		// and 200 high gets scale 2 and width 200, and is shifted left by 50. There is no vertical
		// shift, so overflow is cut from the bottom.
		float scale = factorW > factorH ? factorW : factorH; 
		matrix.setScale(scale, scale, 0, 0);
		
		
		if(scale == factorH) { //图片太扁，进行水平居中
			float tanslateX = (getDrawable().getIntrinsicWidth() * scale - (r - l))/2;
			matrix.postTranslate(-tanslateX, 0);
		}
		
		setImageMatrix(matrix);

		return super.setFrame(l, t, r, b);
	}

}
