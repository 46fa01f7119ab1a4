/*
 * Full-screen activity that loads its layout and passes the launching intent's extras, unchanged,
 * to FeedbackImgViewPagController, which does all the work.
 */
package com.selmetix.chesshall.view;

import android.os.Bundle;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.FeedbackImgViewPagController;
import com.selmetix.chesshall.controller.base.ActivityController.BaseControlledActivity;

/**
 * Shows one feedback image full screen (extras "ImgFilePath", "Index"), see
 * FeedbackImgViewPagController.
 */
public class FeedbackShowImageActivty extends BaseControlledActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback_imageview);
		// The extras are null when the activity was started without any.
		bindController(FeedbackImgViewPagController.class, getIntent().getExtras());
	}
}
