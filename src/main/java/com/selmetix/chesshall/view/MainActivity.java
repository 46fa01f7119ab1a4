package com.selmetix.chesshall.view;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.MainActivityController;
import com.selmetix.chesshall.controller.base.ActivityController.BaseControlledActivity;
import com.selmetix.chesshall.service.AppInstallationReceiver;
import com.selmetix.chesshall.service.PollingGameRename;
import com.selmetix.chesshall.service.PollingService;

/**
 * The hall, started by LoadingActivity; its behaviour is in MainActivityController. While it
 * lives, game installs and uninstalls update the game list (the receiver needs an Activity), and
 * the polling services fetch changes and game renames.
 */
public class MainActivity extends BaseControlledActivity {

	private AppInstallationReceiver mInstallationReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The game pager's fragments cannot be rebuilt by the system (no controller), so none is
		// restored.
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		bindController(MainActivityController.class);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		mInstallationReceiver = new AppInstallationReceiver();
		registerReceiver(mInstallationReceiver, filter);
		PollingService.start(this);
		PollingGameRename.start(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mInstallationReceiver);
		PollingService.stop(this);
		PollingGameRename.stop(this);
	}
}
