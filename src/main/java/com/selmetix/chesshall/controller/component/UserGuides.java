/*
 * Shows new-user guide overlays one after another over the activity's root view. The persisted
 * SettingsInfo.userGuidePageIndex is 1-based and picks the layout. startUserGuides advances it
 * before showing, and each exit click removes the overlay, advances again and shows the next one.
 * A page whose mission is already done is skipped by advancing and recursing. mPageShowed limits
 * one instance to guideIndex.length overlays, after which progress is no longer saved.
 */
package com.selmetix.chesshall.controller.component;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.BaseController;
import com.selmetix.chesshall.controller.base.ControllerComponent;
import com.selmetix.chesshall.model.ModelLoaderLocal;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.SecondaryActivity;
import com.selmetix.chesshall.view.custom.CoverView;

/**
 * 新手教学用户引导
 */
public class UserGuides extends ControllerComponent {

    /**
     * Position i holds the layout for stored page index i + 1.
     */
    private static final int[] guideIndex = {
            R.layout.fragment_guide_mybag,
            R.layout.fragment_guide_registe
    };
    private RelativeLayout mRootView;
    private View mGuidView = null;
    private UserGuideTouchListener mUserGuideTouchListener;
    /**
     * Counts overlays added by this instance and is not persisted.
     */
    private int mPageShowed = 0;
    /**
     * When true, mission checks are skipped and the stored index wraps back to 0 past the last
     * page.
     */
    private boolean debug = false;

    public void startUserGuides(UserGuideTouchListener l) {
        mUserGuideTouchListener = l;
        saveUserGuidePageIndex();
        showNextGuidView();
    }

    private void showNextGuidView() {
        Models.SettingsInfo settingsInfo = getController().getLocalLoader()
                .get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
        // Example: a stored 0 becomes 1 through startUserGuides and shows the first layout. Once
        // the index reaches 3, which is past the two-entry array, nothing more is shown.
        if (settingsInfo.userGuidePageIndex != 0 && settingsInfo.userGuidePageIndex <= guideIndex.length
                && mPageShowed != guideIndex.length) {
            if (debug || !isMissionDone(settingsInfo.userGuidePageIndex)) {
                mPageShowed++;
                BaseController controller = getController();
                LayoutInflater inflater = LayoutInflater.from(controller.getContext());
                mGuidView = inflater.inflate(guideIndex[settingsInfo.userGuidePageIndex - 1], null); // guideIndex对应的layout id
                // The context must be a SecondaryActivity whose controller has a RelativeLayout
                // with id rootView, otherwise the casts throw.
                mRootView = (RelativeLayout) ((SecondaryActivity) controller.getContext()).getController().findViewById(R.id.rootView);
                mRootView.addView(mGuidView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                setClickListener();
            } else {
                saveUserGuidePageIndex();
                // Recursion ends because each save raises the index until it exceeds
                // guideIndex.length.
                showNextGuidView();
            }
        }
    }

    private void setClickListener() {
        Models.SettingsInfo settingsInfo = getController().getLocalLoader()
                .get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
        // For page indexes other than 1, colours the characters from length - 8 up to, but not
        // including, length - 3. For a 20-character text that is indices 12 to 16. The text needs
        // at least 8 characters.
        if (settingsInfo.userGuidePageIndex != 1) {
            TextView msg2 = (TextView) mGuidView.findViewById(R.id.txt_msg2);
            String holeString = msg2.getText().toString();
            SpannableStringBuilder builder = new SpannableStringBuilder(holeString);
            builder.setSpan(new ForegroundColorSpan(0xFF00F6FF),
                    holeString.length() - 8, holeString.length() - 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            msg2.setText(builder);
        }
        View exit = mGuidView.findViewById(R.id.guide_exit);
        if (exit != null) {
            AppUtils.setClickZoomEffect(exit);
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current overlay is removed before advancing, so two overlays are never
                    // stacked.
                    removeView();
                    saveUserGuidePageIndex();
                    showNextGuidView();
                }
            });
        }
        CoverView coverView = (CoverView) mGuidView.findViewById(R.id.coverView);
        if (coverView != null) {
            // The CoverView receives the page number along with the listener.
            coverView.setTouchInListener(mUserGuideTouchListener, settingsInfo.userGuidePageIndex);
        }
    }

    private boolean isMissionDone(int userGuideIndex) {
        ModelLoaderLocal loader = getController().getLocalLoader();
        Models.GetDiamonds getdiamDinmonds = loader.get(Models.GET_DIAMONDS, Models.GetDiamonds.class);
        switch (userGuideIndex) {
            case 2:
                // Only page 2 is checked, against mission 1. A non-zero status counts as done, and
                // a missing item counts as not done, so the page is shown.
                Protocols.DiamondTaskItemInfo item = getdiamDinmonds.getMissionInfoById(1);
                return item != null && item.status != 0;
            default:
                return false;
        }
    }

    private void saveUserGuidePageIndex() {
        // Once every page has been shown in this instance, the stored index stops changing.
        if (mPageShowed != guideIndex.length) { // 所有引导页都已显示后不再保存进度
            ModelLoaderLocal loader = getController().getLocalLoader();
            Models.SettingsInfo settingsInfo = loader.get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
            settingsInfo.userGuidePageIndex++;
            if (debug && settingsInfo.userGuidePageIndex > guideIndex.length) {
                settingsInfo.userGuidePageIndex = 0;
            }
            loader.save(Models.SETTINGS_INFO, settingsInfo);
        }
    }

    public void removeView() {
        // Does nothing until an overlay has been added.
        if (mGuidView != null && mRootView != null) {
            mRootView.removeView(mGuidView);
        }
    }

    public interface UserGuideTouchListener {

        void onTouchIn(int page);

    }
}
