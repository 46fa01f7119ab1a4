package com.selmetix.chesshall.view;

import android.os.Bundle;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.CropPhotoController;
import com.selmetix.chesshall.controller.base.ActivityController.BaseControlledActivity;

/**
 * Crops the photo given by the "uri" extra into the head picture (CropPhotoController); the
 * result goes back to PickHeadPageController.
 */
public class CropPhotoActivty extends BaseControlledActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_photo);
		bindController(CropPhotoController.class, getIntent().getExtras());
	}
}
