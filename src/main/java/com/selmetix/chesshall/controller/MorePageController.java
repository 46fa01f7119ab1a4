/*
 * Builds the "more" menu page: eleven buttons, each sending a statistics event and then opening a
 * secondary page, except the share button, which calls AppUtils.shareIME. Each listener keeps its
 * array index, and one switch maps that index to its action. The isBtnClicked flag lets only the
 * first tap through until onResume clears it. When notifications are enabled in the stored
 * settings, onCreate shows red-dot markers for updated notices and feedback answers, and the
 * matching buttons clear them.
 */
package com.selmetix.chesshall.controller;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.model.FeedbackManager;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;

public class MorePageController extends FragmentController {
	
	private View[] mMoreButtons;
	private boolean isBtnClicked = false;

	@Override 
	public void onCreate(Bundle argments) {
        super.onCreate(argments);
        setButtonClickingZoom();
        Models.SettingsInfo settingsInfo = getLocalLoader().get(Models.SETTINGS_INFO,Models.SettingsInfo.class);
        // Both markers depend on isNotificationOn. With notifications off, neither dot is shown,
        // whatever the update flags say.
        if(settingsInfo.isNotificationOn){
	        if(settingsInfo.isNoticeUpdated){
	        	findViewById(R.id.img_point).setVisibility(View.VISIBLE);
	        }
	        if(settingsInfo.isFeedbackAnswerUpdated){
	        	findViewById(R.id.feedback_point).setVisibility(View.VISIBLE);
	        }
        }
	}

	public void setButtonClickingZoom(){
		// The array order defines the index used by the switch below, so a new button needs both a
		// slot here and a matching case.
		mMoreButtons = new View[11];
		mMoreButtons[0] = findViewById(R.id.btn_all_game);
		mMoreButtons[1] = findViewById(R.id.btn_shopping);
		mMoreButtons[2] = findViewById(R.id.btn_feedback);
		mMoreButtons[3] = findViewById(R.id.btn_changeAccount);
		mMoreButtons[4] = findViewById(R.id.btn_registe);
		mMoreButtons[5] = findViewById(R.id.btn_normalQA);
		mMoreButtons[6] = findViewById(R.id.btn_notification);
		mMoreButtons[7] = findViewById(R.id.btn_settings);
		mMoreButtons[8] = findViewById(R.id.btn_about);
		mMoreButtons[9] = findViewById(R.id.btn_uninstall);
		mMoreButtons[10] = findViewById(R.id.btn_share);
		
		for(int i = 0; i < mMoreButtons.length; i++){
			// A copy of the loop counter is captured by the listener. Each button then dispatches
			// on its own position.
			final int index = i; 
			AppUtils.setClickZoomEffect(mMoreButtons[i]);
			mMoreButtons[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the first tap gets through. onResume clears the flag when this page is
					// shown again.
					if(!isBtnClicked){
						isBtnClicked = true;
						AppUtils.soundPlay(0);
						switch (index) {
							case 0:
								Statistics.onEvent(getContext(), "More_AllGames");
								enterSecondaryPage(9);
								break;
							case 1:
								Statistics.onEvent(getContext(), "More_Shopping");
								enterSecondaryPage(15);
								break;
							case 2:
								Statistics.onEvent(getContext(), "More_Feedback");
								// The dot is hidden at once. The stored flag is saved only when it
								// was set, which avoids a write when there is nothing to clear.
								findViewById(R.id.feedback_point).setVisibility(View.INVISIBLE);
								Models.SettingsInfo feedbackSettings = getLocalLoader().get(Models.SETTINGS_INFO,Models.SettingsInfo.class);
								if(feedbackSettings.isFeedbackAnswerUpdated){
									feedbackSettings.isFeedbackAnswerUpdated = false;
									getLocalLoader().save(Models.SETTINGS_INFO, feedbackSettings);
								}
								// With stored feedback questions, page 21 opens. Without any, page
								// 1 opens with IsFromPageMore=true.
								if (FeedbackManager.getInstance().getQuestionsLength() > 0) {
									enterSecondaryPage(21);
								} else {
									Bundle bundle = new Bundle();
									bundle.putBoolean("IsFromPageMore", true);
									enterSecondaryPage(1,bundle);
								}
								break;
							case 3:
								Statistics.onEvent(getContext(), "More_ChangeAccount");
								enterSecondaryPage(5);
								break;
							case 4:
								Statistics.onEvent(getContext(), "More_Registe");
								enterSecondaryPage(6);
								break;
							case 5:
								Statistics.onEvent(getContext(), "More_NormalQ");
								enterSecondaryPage(3);
								break;
							case 6:
								Statistics.onEvent(getContext(), "More_Notifications");
								// Same pattern as feedback: hide the dot, clear and save
								// isNoticeUpdated if it was set, then open page 4.
								findViewById(R.id.img_point).setVisibility(View.INVISIBLE);
								Models.SettingsInfo noticeSettings = getLocalLoader().get(Models.SETTINGS_INFO,Models.SettingsInfo.class);
								if(noticeSettings.isNoticeUpdated){
									noticeSettings.isNoticeUpdated = false;
									getLocalLoader().save(Models.SETTINGS_INFO, noticeSettings);
								}
								enterSecondaryPage(4);
								break;
							case 7:
								Statistics.onEvent(getContext(), "More_Settings");
								enterSecondaryPage(0);
								break;
							case 8:
								Statistics.onEvent(getContext(), "More_About");
								enterSecondaryPage(8);
								break;
							case 9:
								Statistics.onEvent(getContext(), "More_Uninstall");
								enterSecondaryPage(20);
								break;
							case 10:
								Statistics.onEvent(getContext(), "More_Share");
								AppUtils.shareIME();
								break;
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		isBtnClicked = false;
	}

}
