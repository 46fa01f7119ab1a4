/*
 * Broadcast receiver that reloads one game's info when the intent carries a GameId extra, then
 * tells listeners that recently played games changed.
 */
package com.selmetix.chesshall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.model.GameManager;

public class RefreshGamePagesReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// A default of -1 marks a missing extra, so intents without GameId are ignored.
		int gameId = intent.getIntExtra("GameId", -1);
		if (gameId != -1) {
			GameManager manager = GameManager.getInstance();
			manager.reloadGameInfo(gameId);

			EventDispatcher.dispatch("RECENT_PLAYED_CHANGED", false);
		}

	}

}
