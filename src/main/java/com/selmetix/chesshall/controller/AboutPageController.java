/*
 * Sets up the about page: it puts the app version into the page's text template, tints the site
 * link, and can show every DialogView type in turn.
 */
package com.selmetix.chesshall.controller;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.custom.DialogView;

public class AboutPageController extends FragmentController {

	public static final String NOTIFICATION_SERVICE = "notification";

	@Override
	public void onCreate(Bundle argments) {
		super.onCreate(argments);
		TextView content = (TextView) findViewById(R.id.text_megAbout);
		// The layout text is used as a format template, so it needs a specifier for the
		// "V"-prefixed version; if it has none, String.format ignores the extra argument and no
		// version appears.
		content.setText(String.format(content.getText().toString(), "V" + AppUtils.getChessHallVersionName()));
		setTextColorLinkForUrl();
	}

	private void setTextColorLinkForUrl() {
		TextView url = (TextView) findViewById(R.id.our_url);
		String holeString = url.getText().toString();
		SpannableStringBuilder builder = new SpannableStringBuilder(holeString);
		// The span runs from 0 to the text length, so the whole link string takes the colour.
		builder.setSpan(new ForegroundColorSpan(Color.rgb(255, 239, 129)), 0, holeString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		url.setText(builder);
	}

	/**
	 * Shows the dialog at dialogIndex, and cancelling it opens the next index. Starting at 0, this
	 * shows indexes 0 to getDialogViewLength()-1 one at a time and stops after the last.
	 */
	public void testDialogViewForIndex(final int dialogIndex) {
		final DialogView bindPhoneSuccess = DialogView.make(dialogIndex);
		bindPhoneSuccess.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {

			@Override
			public void onViewCreated(View view) {

			}
		});
		bindPhoneSuccess.setOnDialogCancelListener(new DialogView.OnDialogCancelListener() {

			@Override
			public void onCancel() {
				bindPhoneSuccess.dismiss();
				// show the next dialog type until all have been shown
				if (dialogIndex < DialogView.getDialogViewLength()-1){
					testDialogViewForIndex(dialogIndex+1);
				}
			}
		});
		bindPhoneSuccess.show(getFragmentManager());
	}


}
