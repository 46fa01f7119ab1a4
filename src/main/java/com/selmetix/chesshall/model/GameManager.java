package com.selmetix.chesshall.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.network.FileDownloadExecutor;
import com.selmetix.chesshall.network.ImageDownloadExecutor;
import com.selmetix.chesshall.network.RequestQueue;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;
import com.selmetix.chesshall.util.PackageUtils;
import com.selmetix.chesshall.util.Unexpose;
import com.selmetix.chesshall.view.custom.ToastView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 游戏管理器：游戏列表（来自大厅协议 0x7131）、最近玩过、下载、安装、启动和图标下载。
 * <p>
 * Every game record, the rank lists and the recent-played list live in one {@link GameConfig}
 * kept in slot {@link Models#MYGAME}. Downloads, installs and their callbacks run on the main
 * thread; lookups and saves may come from other threads (PollingGameRename).
 */
public class GameManager {
	private static final String TAG = GameManager.class.getSimpleName();

	private static GameManager sInstance;

	public static synchronized GameManager getInstance() {
		if (sInstance == null) {
			sInstance = new GameManager();
		}
		return sInstance;
	}

	private final Object mLock = new Object();
	private final GameConfig mConfig;
	private final SparseArray<FileDownloadExecutor> mDownloaders = new SparseArray<FileDownloadExecutor>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** Pictures being fetched: one download per file, which tells all the game's listeners. */
	private final Set<String> mPictureUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private GameManager() {
		mConfig = getLocalLoader().get(Models.MYGAME, GameConfig.class);
		// Downloads and installs of an earlier process are gone: start from what the disk shows.
		for (GameInfo game : mConfig.games) {
			int state = game.getState();
			if (state == GameState.DOWNLOADING || state == GameState.DOWNLOADING_WAIT
					|| state == GameState.INSTALLING_SLIENTLY) {
				game.setState(GameState.DOWNLOADING_PAUSED, false);
			} else if (state == GameState.INSTALLING_NORMALLY) {
				// The installer was left without installing: the package waits for RecInstall.
				game.setState(GameState.DOWNLOADED, false);
			}
			checkGameState(game);
		}
		saveConfig();
	}

	public GameConfig getConfig() {
		return mConfig;
	}

	/**
	 * @return the game with this id, or null
	 */
	public GameInfo findGameById(int id) {
		synchronized (mLock) {
			int index = indexOfGame(id);
			return index >= 0 ? mConfig.games.get(index) : null;
		}
	}

	private int indexOfGame(int id) {
		for (int i = 0; i < mConfig.games.size(); i++) {
			if (mConfig.games.get(i).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the first game shown under this name, or null
	 */
	public GameInfo findGameByName(String name) {
		if (name == null) {
			return null;
		}
		synchronized (mLock) {
			for (GameInfo game : mConfig.games) {
				if (name.equals(game.getName())) {
					return game;
				}
			}
		}
		return null;
	}

	/**
	 * Several games may share one package; the list is empty when none has it.
	 */
	public ArrayList<GameInfo> findGameByPackageName(String packageName) {
		ArrayList<GameInfo> result = new ArrayList<GameInfo>();
		synchronized (mLock) {
			for (GameInfo game : mConfig.games) {
				if (packageName != null && packageName.equals(game.getPackageName())) {
					result.add(game);
				}
			}
		}
		return result;
	}

	/**
	 * Every known game, in the order of the server's list, hidden ones included.
	 */
	public ArrayList<GameInfo> getAllGames() {
		synchronized (mLock) {
			return new ArrayList<GameInfo>(mConfig.games);
		}
	}

	/**
	 * The games of the recommend rank list, for the gallery.
	 */
	public ArrayList<GameInfo> getRecommendGames() {
		ArrayList<GameInfo> result = new ArrayList<GameInfo>();
		addShownGames(result, mConfig.getRecmmondGameRankList());
		return result;
	}

	public ArrayList<GameInfo> getRecentPlayedGames() {
		ArrayList<GameInfo> result = new ArrayList<GameInfo>();
		addShownGames(result, mConfig.getRecentPlayedGames());
		return result;
	}

	/**
	 * The main pager: games played lately first, then the games of the user's province (when
	 * the location is known), then the special rank list.
	 */
	public ArrayList<GameInfo> getRecentPlayedAndSpecialGames() {
		ArrayList<GameInfo> result = new ArrayList<GameInfo>();
		addShownGames(result, mConfig.getRecentPlayedGames());

		Models.LBSGameInfo lbsInfo = getLocalLoader().get(Models.LBS_GAMEINFO, Models.LBSGameInfo.class);
		String region = lbsInfo != null ? lbsInfo.region : null;
		if (region != null && region.length() > 0) {
			ArrayList<Integer> localGames = new ArrayList<Integer>();
			for (GameInfo game : getAllGames()) {
				String gameRegion = game.getRegion();
				if (gameRegion != null && gameRegion.length() > 0 && gameRegion.startsWith(region)) {
					localGames.add(game.getId());
				}
			}
			addShownGames(result, localGames);
		}

		addShownGames(result, mConfig.getSpecialGameRankList());
		return result;
	}

	private void addShownGames(ArrayList<GameInfo> result, ArrayList<Integer> ids) {
		for (Integer id : ids) {
			GameInfo game = findGameById(id);
			if (game != null && !result.contains(game) && !mConfig.gamesHided.contains(id)) {
				result.add(game);
			}
		}
	}

	/**
	 * Moves the game to the front of the recent-played list.
	 */
	public void addRecentPlayedGame(int id) {
		synchronized (mLock) {
			ArrayList<Integer> recent = mConfig.recentPlayedGames;
			if (!recent.isEmpty() && recent.get(0) == id) {
				return;
			}
			recent.remove(Integer.valueOf(id));
			recent.add(0, id);
		}
		saveConfig();
		dispatchOnMainThread("RECENT_PLAYED_CHANGED", null);
	}

	/**
	 * Merges the game list of a newer version (0x7131): known games are updated, new ones added.
	 */
	public void updateGameInfos(GameUpdateTable table) {
		synchronized (mLock) {
			if (table.games != null) {
				for (GameInfo newGame : table.games) {
					int index = indexOfGame(newGame.getId());
					if (index < 0) {
						mConfig.games.add(newGame);
					} else {
						GameInfo game = mConfig.games.get(index);
						game.update(newGame);
						// update() leaves these server fields alone.
						game.setType(newGame.getType());
						if (newGame.getRegion() != null) {
							game.setRegion(newGame.getRegion());
						}
						if (newGame.getPackageName() != null && newGame.getPackageName().length() > 0) {
							game.setPackageName(newGame.getPackageName());
						}
					}
				}
			}
			if (table.recommondGames != null) {
				mConfig.recommendGames = new ArrayList<Integer>(table.recommondGames);
			}
			if (table.specialGames != null) {
				mConfig.specialGames = new ArrayList<Integer>(table.specialGames);
			}
			mConfig.version = table.newVersion;
		}
		for (GameInfo game : getAllGames()) {
			checkGameState(game);
		}
		saveConfig();
	}

	/**
	 * Writes the game (and with it the whole game list) to disk.
	 */
	public void saveGame(GameInfo game) {
		if (game == null) {
			return;
		}
		synchronized (mLock) {
			int index = indexOfGame(game.getId());
			if (index < 0) {
				mConfig.games.add(game);
			} else if (mConfig.games.get(index) != game) {
				mConfig.games.set(index, game);
			}
		}
		saveConfig();
	}

	private void saveConfig() {
		synchronized (mLock) {
			getLocalLoader().save(Models.MYGAME, mConfig);
		}
	}

	/**
	 * Reads the game again from disk, where another process may have changed it.
	 */
	public void reloadGameInfo(int id) {
		GameConfig stored = getLocalLoader().getDiskLoader().get(Models.MYGAME, GameConfig.class);
		if (stored == null) {
			return;
		}
		GameInfo storedGame = null;
		for (GameInfo game : stored.games) {
			if (game.getId() == id) {
				storedGame = game;
				break;
			}
		}
		if (storedGame == null) {
			return;
		}
		GameInfo game = findGameById(id);
		if (game == null) {
			saveGame(storedGame);
			return;
		}
		game.update(storedGame);
		String path = storedGame.getDownloadedPath();
		game.setDownloadedPath(path != null ? path : "");
		game.setDownloadedSize(storedGame.getDownloadedSize());
		game.setNeedUpdate(storedGame.isNeedUpdate());
		game.setInstallMethod(storedGame.getInstallMethod());
		game.setIsLaunched(storedGame.isIsLaunched());
		if (!isDownloading(id)) {
			game.setState(storedGame.getState());
		}
		saveGame(game);
	}

	/**
	 * Works the state out again from the device: installed (with needUpdate when the installed
	 * version is older), a complete or partial package, or nothing. A running download is left
	 * alone, except that the update flag is still refreshed.
	 */
	public void checkGameState(GameInfo game) {
		if (game == null) {
			return;
		}
		String packageName = game.getPackageName();
		boolean isDownloading = isDownloading(game.getId());
		if (packageName != null && packageName.length() > 0 && AppUtils.isAppInstalled(packageName)) {
			game.setNeedUpdate(AppUtils.getAppVersionCode(packageName) < game.getVersionCode());
			// A downloaded update waits for its install; the old version stays playable otherwise.
			boolean isUpdateReady = game.isNeedUpdate() && (game.getState() == GameState.DOWNLOADED
					|| game.getState() == GameState.INSTALLING_NORMALLY);
			if (!isDownloading && !isUpdateReady) {
				changeState(game, GameState.INSTALLED);
			}
			return;
		}
		if (isDownloading) {
			return;
		}
		String path = game.getDownloadedPath();
		File apk = (path != null && path.length() > 0) ? new File(path) : null;
		if (apk != null && apk.isFile() && apk.length() > 0) {
			game.setDownloadedSize(apk.length());
			if (game.getFileSize() > 0 && apk.length() >= game.getFileSize()) {
				if (game.getState() != GameState.INSTALLING_NORMALLY) {
					changeState(game, GameState.DOWNLOADED);
				}
			} else {
				changeState(game, GameState.DOWNLOADING_PAUSED);
			}
		} else {
			changeState(game, GameState.NONE);
		}
	}

	private void changeState(GameInfo game, int state) {
		if (game.getState() != state) {
			game.setState(state);
		}
	}

	private boolean isDownloading(int id) {
		synchronized (mDownloaders) {
			FileDownloadExecutor downloader = mDownloaders.get(id);
			return downloader != null && downloader.isAlive();
		}
	}

	public int getRunningDownloaderCount() {
		int count = 0;
		synchronized (mDownloaders) {
			for (int i = 0; i < mDownloaders.size(); i++) {
				if (mDownloaders.valueAt(i).isAlive()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Downloads (or resumes) the game's apk; with isInstall the install starts once it is there.
	 */
	public void downloadGame(final int id, final boolean isInstall) {
		final GameInfo game = findGameById(id);
		if (game == null || isDownloading(id)) {
			return;
		}
		final String url = game.getApkUrl();
		if (url == null || url.trim().length() == 0 || game.getFileSize() <= 0) {
			ToastView.show(R.string.msg_download_faild_invalid_url);
			return;
		}

		// A partial package is resumed where it lies.
		File dir = null;
		String oldPath = game.getDownloadedPath();
		if (oldPath != null && oldPath.length() > 0 && new File(oldPath).isFile()) {
			dir = new File(oldPath).getParentFile();
		}
		if (dir == null) {
			dir = LocalStorage.getAvaliableDir("apks", game.getFileSize(), true);
		}
		if (dir == null) {
			ToastView.show(R.string.msg_download_faild_storage);
			return;
		}

		final FileDownloadExecutor[] holder = new FileDownloadExecutor[1];
		holder[0] = new FileDownloadExecutor(url, game.getFileSize(), dir,
				new FileDownloadExecutor.DownloadCallback() {
					@Override
					public void onDownloading(long downloadedSize, long totalSize) {
						game.setDownloadedSize(downloadedSize);
						game.setState(GameState.DOWNLOADING);
					}

					@Override
					public void onDownloadCompleted(String url, File destFile) {
						removeDownloader(id, holder[0]);
						onGameDownloaded(game, destFile, isInstall);
					}

					@Override
					public void onFailed(int errorCode) {
						removeDownloader(id, holder[0]);
						Log.e(TAG, "Download of game " + id + " failed: " + errorCode);
						Statistics.onGameDownloadEnd(AppUtils.getContext(), game, false,
								"error " + errorCode);
						checkGameState(game);
						saveGame(game);
						ToastView.show(R.string.msg_download_faild_network);
					}
				});

		game.setDownloadedPath(new File(dir, AppUtils.getFileName(url)).getAbsolutePath());
		synchronized (mDownloaders) {
			mDownloaders.put(id, holder[0]);
		}
		if (holder[0].start()) {
			game.setState(GameState.DOWNLOADING_WAIT);
		} else {
			// The stopped download of this url is still queued.
			removeDownloader(id, holder[0]);
			holder[0].stop();
			checkGameState(game);
		}
		saveGame(game);
	}

	private void removeDownloader(int id, FileDownloadExecutor downloader) {
		synchronized (mDownloaders) {
			if (mDownloaders.get(id) == downloader) {
				mDownloaders.remove(id);
			}
		}
	}

	private void onGameDownloaded(GameInfo game, File apk, boolean isInstall) {
		Context context = AppUtils.getContext();
		String path = apk.getAbsolutePath();
		String md5 = game.getApkMD5();
		boolean isValid = (md5 != null && md5.length() > 0) ? AppUtils.validateFileWithMD5(path, md5)
				: AppUtils.validatePackage(path);
		if (!isValid) {
			Log.e(TAG, "Downloaded package of game " + game.getId() + " is broken: " + path);
			Statistics.onGameDownloadEnd(context, game, false, "invalid package");
			LocalStorage.delete(apk);
			game.setState(GameState.NONE);
			saveGame(game);
			ToastView.show(R.string.msg_wrong_apk);
			return;
		}

		game.setDownloadedPath(path);
		game.setDownloadedSize(apk.length());
		game.setState(GameState.DOWNLOADED);
		saveGame(game);
		Statistics.onGameDownloadEnd(context, game, true, "");
		reportRecommendedDownload(game);
		if (isInstall) {
			installGame(game.getId());
		}
	}

	/**
	 * A finished download of a recommended game (0x7127 list, picked in the recommend dialog)
	 * earns its diamonds (0x7128).
	 */
	private void reportRecommendedDownload(GameInfo game) {
		final ModelLoader loader = ModelLoader.getInstance(AppUtils.getContext());
		final Models.RecDownloadGamesInfo recInfo = loader.getLocalLoader().get(Models.REC_DOWNLOAD_GAMES,
				Models.RecDownloadGamesInfo.class);
		final Integer id = game.getId();
		if (!recInfo.gameIdsSaved.contains(id) || recInfo.recDownloadCompleted.contains(id)) {
			return;
		}
		final Models.UserInfo userInfo = loader.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
		if (!userInfo.isLogined()) {
			return;
		}
		Protocols.RecDownloadCompleteReq req = new Protocols.RecDownloadCompleteReq();
		req.userId = userInfo.id;
		req.token = userInfo.token;
		req.gameId = id;
		int index = recInfo.gameIds.indexOf(id);
		req.diamond = (index >= 0 && index < recInfo.diamonds.size()) ? recInfo.diamonds.get(index) : 0;
		loader.getNetworkLoader().get(req, Protocols.RecDownloadCompleteAck.class,
				new INetworkLoader.LoaderCallback<Protocols.RecDownloadCompleteAck>() {
					@Override
					public void onLoadCompleted(Protocols.RecDownloadCompleteAck ack) {
						recInfo.onDownloadedComplete(id);
						loader.getLocalLoader().save(Models.REC_DOWNLOAD_GAMES, recInfo);
						if (ack.score > 0 && userInfo.score != ack.score) {
							userInfo.score = ack.score;
							loader.getLocalLoader().save(Models.USER_INFO, userInfo);
							EventDispatcher.dispatch("USERINFO_CHANGED");
						}
						ToastView.show(R.string.msg_finish_recdownload_games);
					}

					@Override
					public void onError(Protocols.RecDownloadCompleteAck ack) {
						Log.e(TAG, "#RecDownloadComplete failed for game " + id);
					}
				});
	}

	public void pauseDownloadGame(int id) {
		cancelGameDownloading(id);
		GameInfo game = findGameById(id);
		if (game != null) {
			game.setState(GameState.DOWNLOADING_PAUSED);
			saveGame(game);
		}
	}

	/**
	 * Stops the download without touching the game's state.
	 */
	public void cancelGameDownloading(int id) {
		FileDownloadExecutor downloader;
		synchronized (mDownloaders) {
			downloader = mDownloaders.get(id);
			mDownloaders.remove(id);
		}
		if (downloader != null) {
			downloader.stop();
		}
	}

	/**
	 * Installs the downloaded package: silently through "pm" when the setting allows it and the
	 * device is rooted, otherwise through the system installer.
	 */
	public void installGame(int id) {
		final GameInfo game = findGameById(id);
		if (game == null) {
			return;
		}
		final String path = game.getDownloadedPath();
		if (path == null || path.length() == 0 || !new File(path).isFile()) {
			Log.e(TAG, "No package to install for game " + id);
			checkGameState(game);
			saveGame(game);
			return;
		}
		if (LocalStorage.isInternalFile(path)) {
			new File(path).setReadable(true, false);
		}
		Models.SettingsInfo settings = getLocalLoader().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
		if (!settings.isInstallSliently) {
			installNormally(game, path);
			return;
		}
		// su may wait for the user, so the root check and pm run off the main thread.
		new Thread("GameInstaller") {
			@Override
			public void run() {
				boolean isInstalled = false;
				if (AppUtils.isRootSystem()) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							game.setInstallMethod(GameInstallMethods.INSTALL_SILENTLY);
							game.setState(GameState.INSTALLING_SLIENTLY);
						}
					});
					isInstalled = PackageUtils.installSilent(path);
				}
				final boolean result = isInstalled;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result) {
							checkGameState(game);
							saveGame(game);
						} else {
							installNormally(game, path);
						}
					}
				});
			}
		}.start();
	}

	private void installNormally(GameInfo game, String path) {
		game.setInstallMethod(GameInstallMethods.INSTALL_NORMALLY);
		if (PackageUtils.installNormal(AppUtils.getContext(), path)) {
			game.setState(GameState.INSTALLING_NORMALLY);
		} else {
			game.setState(GameState.DOWNLOADED);
		}
		saveGame(game);
	}

	public void launchGame(int id) {
		GameInfo game = findGameById(id);
		if (game == null) {
			return;
		}
		if (!AppUtils.isAppInstalled(game.getPackageName())) {
			checkGameState(game);
			saveGame(game);
			return;
		}
		AppUtils.launchApp(game.getPackageName(), getUserExtras());
		game.setIsLaunched(true);
		addRecentPlayedGame(id);
		AppUtils.saveGameIdForDiamondMission(id);
	}

	/**
	 * The hall's user for QFSDK.init, in a game or the hall's own purchases: the keys it reads from the launch intent.
	 */
	public Bundle getUserExtras() {
		Models.UserInfo user = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
		Bundle extras = new Bundle();
		extras.putString("userid", String.valueOf(user.id));
		extras.putString("userName", user.userName);
		extras.putString("token", user.token);
		extras.putString("avaterNo", user.avatarType == Models.AvataType.DEFAULT ? user.avatar : "-1");
		extras.putInt("userChannelId", AppUtils.getUserChannel());
		extras.putString("hallVersion", AppUtils.getChessHallVersionName());
		return extras;
	}

	/**
	 * Fetches the icon; its listeners hear of the new file through GameInfo.setIconLocalPath.
	 */
	public void downloadGameIcon(int id) {
		final GameInfo game = findGameById(id);
		if (game == null || game.getIconUrl() == null || game.getIconUrl().length() == 0) {
			return;
		}
		downloadPicture(game.getIconUrl(), "icons", new PictureCallback() {
			@Override
			void onPicture(File file) {
				game.setIconSize(file.length());
				game.setIconLocalPath(file.getAbsolutePath());
				saveGame(game);
			}
		});
	}

	public void downloadGameRolePicture(int id) {
		final GameInfo game = findGameById(id);
		if (game == null || game.getRoleUrl() == null || game.getRoleUrl().length() == 0) {
			return;
		}
		downloadPicture(game.getRoleUrl(), "roles", new PictureCallback() {
			@Override
			void onPicture(File file) {
				game.setRoleSize(file.length());
				game.setRoleLocalPath(file.getAbsolutePath());
				saveGame(game);
			}
		});
	}

	private abstract class PictureCallback implements ImageDownloadExecutor.ImageDownloadCallback {
		private volatile long mContentLength = -1;
		private String mUrl;

		abstract void onPicture(File file);

		@Override
		public void onDownloaded(File destFile) {
			mPictureUrls.remove(mUrl);
			// A cut-off transfer would pass the size check of the icon loaders.
			if (mContentLength > 0 && destFile.length() != mContentLength) {
				Log.e(TAG, "Picture cut off: " + destFile);
				LocalStorage.delete(destFile);
				return;
			}
			onPicture(destFile);
		}

		@Override
		public void onFailed(int errorCode) {
			mPictureUrls.remove(mUrl);
			Log.e(TAG, "Picture download failed: " + errorCode);
		}

		@Override
		public void onGetContentLength(long length) {
			mContentLength = length;
		}
	}

	private void downloadPicture(String url, String dirName, PictureCallback callback) {
		File dir = LocalStorage.getAvaliableDir(dirName, 0, false);
		if (dir == null) {
			Log.e(TAG, "No room for " + url);
			return;
		}
		// A second tile of the game would write the same file while the first download's listeners read it.
		if (!mPictureUrls.add(url)) {
			return;
		}
		callback.mUrl = url;
		if (!RequestQueue.getInstance().add(new ImageDownloadExecutor(url, dir, callback))) {
			mPictureUrls.remove(url);
		}
	}

	private void dispatchOnMainThread(final String event, final Object data) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			EventDispatcher.dispatch(event, data);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					EventDispatcher.dispatch(event, data);
				}
			});
		}
	}

	private static ModelLoaderLocal getLocalLoader() {
		return ModelLoader.getInstance(AppUtils.getContext()).getLocalLoader();
	}

	/**
	 * What GameManager keeps on disk: the game list version (sent with 0x7131), all games, the
	 * rank lists and the recent-played ids. gamesHided (filled by PollingGameRename) is kept in
	 * memory only.
	 */
	public static class GameConfig extends Models.Model {
		public int version = 0;
		public ArrayList<GameInfo> games = new ArrayList<GameInfo>();
		public ArrayList<Integer> recommendGames = new ArrayList<Integer>();
		public ArrayList<Integer> specialGames = new ArrayList<Integer>();
		public ArrayList<Integer> recentPlayedGames = new ArrayList<Integer>();

		@Unexpose
		public Set<Integer> gamesHided = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

		public ArrayList<Integer> getRecmmondGameRankList() {
			return new ArrayList<Integer>(recommendGames);
		}

		public ArrayList<Integer> getSpecialGameRankList() {
			return new ArrayList<Integer>(specialGames);
		}

		ArrayList<Integer> getRecentPlayedGames() {
			return new ArrayList<Integer>(recentPlayedGames);
		}

		public boolean isGameExistInGameList(int id) {
			for (GameInfo game : new ArrayList<GameInfo>(games)) {
				if (game.getId() == id) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * One 0x7131 answer: the new list version, its games and the two rank lists.
	 */
	public static class GameUpdateTable {
		public int newVersion;
		public ArrayList<GameInfo> games;
		public ArrayList<Integer> specialGames;
		public ArrayList<Integer> recommondGames;
	}
}
