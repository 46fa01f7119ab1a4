package com.selmetix.chesshall.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.controller.MainActivityController;
import com.selmetix.chesshall.controller.base.ActivityControllerManager;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.ImageExchangeDownloader;

/**
 * Launcher: shows the start page (the downloaded picture of slot 31, else bg_loading) with a
 * countdown, then opens the hall.
 */
public class LoadingActivity extends Activity {
	private static final String TAG = LoadingActivity.class.getSimpleName();

	/** Seconds the start page stays up. */
	private static final int COUNT_DOWN_SECONDS = 3;

	private static boolean sStatisticsInited = false;

	private Handler mHandler = new Handler();
	private TextView mMsgCountDown;
	private int mSecondsLeft;

	private final Runnable mCountDown = new Runnable() {
		@Override
		public void run() {
			mSecondsLeft--;
			if (mSecondsLeft > 0) {
				mMsgCountDown.setText(String.valueOf(mSecondsLeft));
				mHandler.postDelayed(this, 1000);
			} else {
				enterHall();
			}
		}
	};

	/**
	 * Reloads the hall after an account change: closes every page above it and runs its login
	 * again. With no hall open, the app starts anew from here.
	 */
	public static void reloading() {
		ActivityControllerManager manager = ActivityControllerManager.getInstance();
		manager.popToMainContoller();
		if (manager.getLastController() instanceof MainActivityController) {
			EventDispatcher.dispatch("RELOADING");
		} else {
			Context context = AppUtils.getContext();
			Intent intent = new Intent(context, LoadingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);

		if (!sStatisticsInited) {
			Statistics.init(getApplicationContext());
			sStatisticsInited = true;
		}

		showStartPage();
		// The newest start-page picture is fetched for the next start.
		ImageExchangeDownloader.getLoadingPageData();

		mMsgCountDown = (TextView) findViewById(R.id.msg_countDown);
		mSecondsLeft = COUNT_DOWN_SECONDS;
		mMsgCountDown.setText(String.valueOf(mSecondsLeft));
		mHandler.postDelayed(mCountDown, 1000);
	}

	@SuppressWarnings("deprecation")
	private void showStartPage() {
		View container = findViewById(R.id.mainContainer);
		Models.ImageExchangeInfos infos = ModelLoader.getInstance(this).getLocalLoader()
				.get(Models.IMAGE_EXCHANGE, Models.ImageExchangeInfos.class);
		Drawable picture = null;
		if (!TextUtils.isEmpty(infos.loading.filePath) && infos.loading.checkFile()) {
			picture = Drawable.createFromPath(infos.loading.filePath);
		}
		if (picture != null) {
			container.setBackgroundDrawable(picture);
		} else {
			container.setBackgroundResource(R.drawable.bg_loading);
		}
	}

	private void enterHall() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Statistics.onResume(this, TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Statistics.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving early (back key) must not open the hall later.
		mHandler.removeCallbacks(mCountDown);
	}
}
