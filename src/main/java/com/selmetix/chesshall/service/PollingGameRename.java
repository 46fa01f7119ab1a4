/*
 * Runs as a started service whose background thread waits 5 seconds, then every 15 minutes asks
 * the server for per-game names and display flags. For each known game id it applies any non-empty
 * name and records games whose display flag is not 1 in the GameManager config's hidden set. If
 * anything changed, it posts a "REFRESG_GAMEINFO" event through a Handler so listeners run on the
 * thread that created the service. The static start and stop methods wrap startService and
 * stopService, and onDestroy sets the worker's quit flag before interrupting it so that a sleeping
 * worker exits.
 */
package com.selmetix.chesshall.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.protocol.Protocols;

public class PollingGameRename extends Service {

	private static final String TAG = PollingGameRename.class.getSimpleName();
	/**
	 * 15 * 60 * 1000 = 900000 ms between polls.
	 */
	private static final int INTERVAL_POLLING = 15 * 60 * 1000;
	
	public static void start(Context context) {
		context.startService(new Intent(context, PollingGameRename.class));
	}
	
	public static void stop(Context context) {
		context.stopService(new Intent(context, PollingGameRename.class));
	}
	
	private Handler mHandler;
	private PollingWorker mWorker;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// A no-argument Handler binds to the looper of the thread running onCreate, so runnables
		// posted by the worker run there and not on the worker thread.
		mHandler = new Handler();
		if(mWorker == null) {
			mWorker = new PollingWorker(this, mHandler);
			mWorker.start();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(mWorker != null) {
			mWorker.mQuit = true;
			// The flag is set before the interrupt because the sleep's catch block exits only when
			// mQuit is already true.
			mWorker.interrupt();
			mWorker = null;
		}
	}
	
	private static class PollingWorker extends Thread {
		private Handler mHandler;
		private PollingGameRename mService;
		/**
		 * Set by onDestroy; read at the head of each loop pass and when a sleep is interrupted.
		 */
		private boolean mQuit;
		
		PollingWorker(PollingGameRename service, Handler handler) {
			mHandler = handler;
			mService = service;
			
			setName("PollingWorkerGameRename");
		}
		
		public void run() {
			try {
				// An interrupt during this first delay is swallowed; the loop condition then
				// decides whether to poll.
				Thread.sleep(5000);
			} catch (InterruptedException e) {}
			
			while(!mQuit) {
				try {
					//检测游戏是否需要重命名
					ModelLoader loader = ModelLoader.getInstance(mService);
					Protocols.GetGameNameReq req = new Protocols.GetGameNameReq();
					Protocols.GetGameNameAck ack = loader.getNetworkLoader().get(req, Protocols.GetGameNameAck.class);
					if (ack != null) {
						if (ack.result == 1 && ack.nameList.size() > 0) {
							GameManager gm = GameManager.getInstance();
							// The hidden set is rebuilt only on a successful, non-empty reply, so
							// a failed or empty reply keeps the previous hidden ids, while ids
							// left out of a new list become visible again.
							gm.getConfig().gamesHided.clear();
							boolean isNeedDispatch = false;
							for (Protocols.GameNameInfo info : ack.nameList) {
								if (info.gameId > 0) {
									GameInfo gameInfo = gm.findGameById(info.gameId);
									if (gameInfo != null) {
										//判断是否需要修改掉名字
										if (!info.gameName.isEmpty()) {
											gameInfo.setName(info.gameName);
											gm.saveGame(gameInfo);
											if (!isNeedDispatch) isNeedDispatch = true;
										}
										// Any display value other than 1 hides the game; hiding
										// changes only the in-memory config and triggers the
										// refresh without saving the game.
										if (info.display != 1) {
											//不需要显示的动态插入到缓存中
											gm.getConfig().gamesHided.add(info.gameId);
											if (!isNeedDispatch) isNeedDispatch = true;
										}
									}
								}
							}
							if (isNeedDispatch) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										EventDispatcher.dispatch("REFRESG_GAMEINFO");
									}
								});
							}
						}
					}
				}catch (Exception e) {
					// Any failure in one pass is logged and the worker still sleeps and tries
					// again.
					Log.e(TAG, "#PollingGameRename exception, e="+e);
				}
				
				try {
					Thread.sleep(INTERVAL_POLLING);
				} catch (InterruptedException e) {
					// An interrupt without the quit flag just ends this sleep early and starts the
					// next poll at once.
					if(mQuit) {
						break;
					}
				}
			}
		}
		
	}
	
}
