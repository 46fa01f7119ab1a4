package com.selmetix.chesshall.model;

import com.selmetix.chesshall.util.Expose;
import com.selmetix.chesshall.util.LocalStorage;
import com.selmetix.chesshall.util.Unexpose;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 游戏数据类，表示游戏，包含游戏标签，游戏下载状态，游戏地图图标，游戏角色图标，游戏包名，游戏名称，游戏更新信息等信息
 */
public class GameInfo {
	/**
	 * 该游戏的唯一id标识
	 */
	@Expose(SerializedName = "gameId")
	private int mId;
	/**
	 * 游戏名称
	 */
	@Expose(SerializedName = "displayName")
	private String mName;
	/**
	 * 游戏类型
	 */
	@Expose(SerializedName = "gameType")
	private int mType;
	/**
	 * 游戏包名
	 */
	@Expose(SerializedName = "packageName")
	private String mPackageName;
	/**
	 * 游戏地图图标网络地址url
	 */
	@Expose(SerializedName = "iconURL")
	private String mIconUrl;
	/**
	 * 游戏地图图标文件的MD5码
	 */
	@Expose(SerializedName = "iconMD5")
	private String mIconMD5;
	/**
	 * 游戏图标本地路径
	 */
	@Expose(SerializedName = "iconLocalPath")
	private String mIconLocalPath;
	/**
	 * 游戏apk文件的网络地址url
	 */
	@Expose(SerializedName = "downloadURL")
	private String mApkUrl;
	/**
	 * 游戏安装包apk文件的MD5码
	 */
	@Expose(SerializedName = "apkMD5")
	private String mApkMD5;
	/**
	 * 游戏安装包apk文件大小
	 */
	@Expose(SerializedName = "packageSize")
	private long mFileSize;// apk file size
	/**
	 * 游戏版本
	 */
	@Expose(SerializedName = "version")
	private String mVersion = "0";
	/**
	 * 游戏版本号
	 */
	@Expose(SerializedName = "versionCode")
	private int mVersionCode = 0;
	/**
	 * 游戏玩家组面标签状态
	 */
	@Expose(SerializedName = "iconStatus")
	private int mTagStatus;
	/**
	 * 游戏角色图标网络地址url
	 */
	@Expose(SerializedName = "roleURL")
	private String mRoleUrl;
	/**
	 * 角色图标MD5码
	 */
	@Expose(SerializedName = "roleIconMD5")
	private String mRoleIconMD5;
	/**
	 * 游戏角色图标本地路径
	 */
	@Expose(SerializedName = "roleLocalPath")
	private String mRoleLocalPath;
	/**
	 * 游戏所在大区
	 */
	@Expose(SerializedName = "region")
	private String mRegion = "";
	/**
	 * 游戏在线人数
	 */
	private long peopleOnlineNum = 0;
	/**
	 * 游戏图标文件大小
	 */
	private long iconSize=-1;
	/**
	 * 游戏角色图标文件大小
	 */
	private long roleSize=-1;
	/**
	 * 是否在本地安装后就被启动过
	 */
	private boolean mIsLaunched = false;

	/**
	 * 游戏下载来源。
	 */
	@Expose(SerializedName = "downloadSource")
	private int mDownloadSource = 0;
	/**
	 * 游戏安装来源。
	 */
	@Expose(SerializedName = "installSource")
	private int mInstallSource = 0;
	
	/**
	 * 游戏安装方式
	 * 
	 * @see {@link GameInstallMethods}
	 */
	@Expose(SerializedName = "installMethod")
	private int mInstallMethod = GameInstallMethods.OTHER;
	/**
	 * 游戏启动途径
	 */
	@Expose(SerializedName = "launchSource")
	private int mLaunchSource = 0;
	/**
	 * 游戏状态：是否需要更新
	 */
	@Expose(SerializedName = "needUpdate")
	private boolean mNeedUpdate = false;
	/**
	 * 游戏状态：提示更新消息
	 */
	@Expose(SerializedName = "updateNotify")
	private String mUpdatePrompt;
	/**
	 * 有更新时是否已经提示过
	 */
	@Unexpose
	private boolean mIsUpdatePrompted = false;

	/**
	 * 游戏状态：已下载的安装包文件大小
	 */
	@Expose(SerializedName = "downloadedSize")
	private long mDownloadedSize;
	/**
	 * 游戏状态：已下载的安装包文件本地路径
	 */
	@Expose(SerializedName = "downloadPath")
	private String mDownloadedPath;
	/**
	 * 游戏下载状态{@link GameState}
	 */
	@Expose(SerializedName = "state")
	private int mState;

	/**
	 * ConcurrentLinkedQueue lets listeners be added or removed while a notification loop runs,
	 * without ConcurrentModificationException.
	 */
	@Unexpose
	private ConcurrentLinkedQueue<OnStateChangedListener> mStateListeners = new ConcurrentLinkedQueue<OnStateChangedListener>();
	@Unexpose
	private ConcurrentLinkedQueue<OnIconDownloadedListener> mIconListeners = new ConcurrentLinkedQueue<OnIconDownloadedListener>();

	private static final String TAG = GameInfo.class.getSimpleName();
	/**
	 * Get the game's unique identification
	 * 
	 * @return The unique identification of this game instance
	 */
	public int getId() {
		return mId;
	}

	/**
	 * Set the game's unique identification
	 */
	public void setId(int id) {
		this.mId = id;
	}

	/**
	 * Get the game name
	 * 
	 * @return The game name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Set the game name
	 */
	public void setName(String name) {
		mName = name;
	}

	public int getType() {
		return mType;
	}

	public void setType(int gameType) {
		mType = gameType;
	}

	/**
	 * Get the game's package name
	 * 
	 * @return The game's package name
	 */
	public String getPackageName() {
		return mPackageName;
	}

	/**
	 * Set the game's package name
	 */
	public void setPackageName(String pakName) {
		// trim() throws NullPointerException on a null argument. The same holds for setIconUrl,
		// setApkUrl and setDownloadedPath.
		mPackageName = pakName.trim();
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	/**
	 * Set the url of game's icon
	 * 
	 * @param iconUrl
	 *            The url of game's icon
	 */
	public void setIconUrl(String iconUrl) {
		mIconUrl = iconUrl.trim();
	}

	/**
	 * Get the path of game's icon which is saved in local mobile phones
	 * 
	 * @return The local path of game's icon
	 */
	public String getIconLocalPath() {
		return mIconLocalPath;
	}

	/**
	 * Set the path of game's icon which is saved in local mobile phones
	 */
	public void setIconLocalPath(String localPath) {
		// A null path, or a path whose file does not exist, is ignored. The old path is kept and
		// no listener is called.
		if (localPath == null || !new File(localPath).exists()) {
			return;
		}
		mIconLocalPath = localPath.trim();

		// notify gui to refresh icon
		for (OnIconDownloadedListener lis : mIconListeners) {
			// Listeners receive the trimmed path, the same value that is stored.
			lis.onIconDownloaded(localPath.trim(), this);
		}
	}

	/**
	 * Get the url of game's .apk file.The url is provided to download the apk
	 * file
	 */
	public String getApkUrl() {
		return mApkUrl;
	}

	/**
	 * Set the url of game's .apk file.The url is provided to download the apk
	 * file
	 */
	public void setApkUrl(String Url) {
		this.mApkUrl = Url.trim();
	}

	/**
	 * Get the size of the game's installation package apk file
	 */
	public long getFileSize() {
		return mFileSize;
	}

	/**
	 * Set the size of the game's installation package apk file
	 */
	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}

	/**
	 * Get the state of this game.See {@link GameState}
	 */
	public int getState() {
		return mState;
	}

	/**
	 * Set the state of this game.See {@link GameState}
	 */
	public void setState(int state, boolean isCallback) {
		this.mState = state;
		// Only the reset to NONE clears download progress, all three sources and the update flag.
		// Other states keep these values.
		if (mState == GameState.NONE) {// 游戏状态重置
			mDownloadedPath = "";
			mDownloadedSize = 0;

			mDownloadSource = 0;
			mInstallSource = 0;
			mLaunchSource = 0;

			mNeedUpdate = false;
		}

		// Passing false changes the state without notifying any listener.
		if (isCallback) {
			// notify gui to refresh state
			for (OnStateChangedListener lis : mStateListeners) {
				lis.onStateChanged(state, this);
			}
		}
	}

	/**
	 * Set the state of this game.See {@link GameState}
	 */
	public void setState(int state) {
		setState(state, true);
	}

	public long getDownloadedSize() {
		return mDownloadedSize;
	}

	/**
	 * Set the size bytes of downloaded installation package apk file
	 */
	public void setDownloadedSize(long downloadedSize) {
		this.mDownloadedSize = downloadedSize;
	}

	public String getDownloadedPath() {
		return mDownloadedPath;
	}

	/**
	 * Set the path of installation package apk file's downloaded to
	 */
	public void setDownloadedPath(String downloadedPath) {
		this.mDownloadedPath = downloadedPath.trim();
	}

	public void removeOnIconDownloadedListener(OnIconDownloadedListener l) {
		mIconListeners.remove(l);
	}

	public void addOnIconDownloadedListener(OnIconDownloadedListener l) {
		// The contains check makes adding the same listener twice a no-op. The check and the add
		// together are not atomic.
		if (!mIconListeners.contains(l)) {
			mIconListeners.add(l);
		}
	}

	public void removeOnStateChangedListener(OnStateChangedListener l) {
		mStateListeners.remove(l);
	}

	public void addOnStateChangedListener(OnStateChangedListener l) {
		if (!mStateListeners.contains(l)) {
			mStateListeners.add(l);
		}
	}

	public interface OnIconDownloadedListener {
		public void onIconDownloaded(String path, GameInfo game);
	}

	public interface OnStateChangedListener {
		public void onStateChanged(int state, GameInfo game);
	}

	public void removeOnRoleIconDownloadedListener() {
		mRoleIconListener = null;
	}

	/**
	 * Only one role icon listener is held, and setting a new one replaces the previous one.
	 */
	public void setOnRoleIconDownloadedListener(OnRoleIconDownloadedListener l) {
		this.mRoleIconListener = l;
	}

	/**
	 * Register a listener to the game's online people number, and when there is
	 * change, the {@code OnPeopleOnlineNumChangedListener} will be notified
	 */
	public void setOnPeopleOnlineNumChangedListener(
			OnPeopleOnlineNumChangedListener l) {
		mPeopleNumChangedListener = l;
	}

	/**
	 * Remove the registered {@code OnPeopleOnlineNumChangedListener}
	 */
	public void removeOnPeopleOnlineNumChangedListener() {
		mPeopleNumChangedListener = null;
	}

	@Unexpose
	private OnRoleIconDownloadedListener mRoleIconListener;
	@Unexpose
	private OnPeopleOnlineNumChangedListener mPeopleNumChangedListener;

	public interface OnRoleIconDownloadedListener {
		public void onRoleIconDownloaded(String path, GameInfo game);
	}

	/**
	 * 玩家游戏的在线人数监听事件
	 */
	public interface OnPeopleOnlineNumChangedListener {
		/**
		 * peopleOnlineNum发生变化是被通知，以通知Gui去更新数据
		 */
		public void onPeopleNumChanged(Long peopleOnlineNum);
	}

	public String getRoleUrl() {
		return mRoleUrl;
	}

	public void setRoleUrl(String mRoleurl) {
		this.mRoleUrl = mRoleurl;
	}

	/**
	 * Get the tag status of player's group,see {@link GameTags}
	 */
	public int getTagStatus() {
		return mTagStatus;
	}

	/**
	 * Set the tag status of player's group,see {@link GameTags}
	 */
	public void setTagStatus(int status) {
		this.mTagStatus = status;
	}

	public String getRoleLocalPath() {
		return mRoleLocalPath;
	}

	public void setRoleLocalPath(String mPath) {
		if (mPath == null || !new File(mPath).exists()) {
			return;
		}
		this.mRoleLocalPath = mPath.trim();
		if (mRoleIconListener != null) {
			synchronized (mRoleIconListener) {
				mRoleIconListener.onRoleIconDownloaded(this.mRoleLocalPath,this);
			}
		}

	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String version) {
		this.mVersion = version;
	}

	public boolean isIsLaunched() {
		return mIsLaunched;
	}

	public void setIsLaunched(boolean mIsLaunched) {
		// Saves through GameManager only when the value actually changes.
		if (this.mIsLaunched != mIsLaunched) {
			this.mIsLaunched = mIsLaunched;
			// persist the change
			GameManager.getInstance().saveGame(this);
		}
	}

	public String getRegion() {
		return mRegion;
	}

	public void setRegion(String mRegion) {
		this.mRegion = mRegion;
	}

	/**
	 * Get the game's online people number
	 * 
	 * @return online people
	 */
	public long getPeopleOnlineNum() {
		return peopleOnlineNum;
	}

	/**
	 * Set the game's online people number
	 */
	public void setPeopleOnlineNum(long peopleOnlineNum) {
		this.peopleOnlineNum = peopleOnlineNum;

		if (null != mPeopleNumChangedListener) {
			synchronized (mPeopleNumChangedListener) {
				// The long is boxed to Long for the callback.
				mPeopleNumChangedListener.onPeopleNumChanged(peopleOnlineNum);
			}
		}
	}

	/**
	 * 返回游戏下载源。
	 */
	public int getDownloadSource() {
		return mDownloadSource;
	}

	/**
	 * 强制设置游戏下载源。
	 */
	public void setDownloadSourceForced(int source) {
		mDownloadSource = source;
	}

	/**
	 * 设置游戏下载源。只有当前状态为“无状态”才会生效。
	 */
	public void setDownloadSource(int source) {
		// Each source is recorded only in one state. The download source needs NONE, the install
		// source needs DOWNLOADED and the launch source needs INSTALLED. Calls in any other state
		// are ignored. setDownloadSourceForced skips this check.
		if (mState == GameState.NONE) {
			mDownloadSource = source;
		}
	}

	/**
	 * 返回游戏安装源。
	 */
	public int getInstallSource() {
		return mInstallSource;
	}

	/**
	 * 设置游戏安装源。只有当前状态为“已下载”才会生效。
	 */
	public void setInstallSource(int source) {
		if (GameState.DOWNLOADED == mState) {
			mInstallSource = source;
		}
	}

	/**
	 * 返回游戏启动源。
	 */

	public int getLaunchSource() {
		return mLaunchSource;
	}

	/**
	 * 设置游戏启动源。此方法为可调用方法，只有当前状态为“已安装”才会生效。
	 */
	public void setLaunchSource(int source) {
		if (GameState.INSTALLED == mState) {
			mLaunchSource = source;
		}
	}

	public String getRoleIconMD5() {
		return mRoleIconMD5;
	}

	public void setRoleIconMD5(String mRoleIconMD5) {
		this.mRoleIconMD5 = mRoleIconMD5;
	}

	public String getApkMD5() {
		return mApkMD5;
	}

	public void setApkMD5(String mApkMD5) {
		this.mApkMD5 = mApkMD5;
	}

	public String getIconMD5() {
		return mIconMD5;
	}

	public void setIconMD5(String mIconMD5) {
		this.mIconMD5 = mIconMD5;
	}

	public long getIconSize() {
		return iconSize;
	}

	public void setIconSize(long iconSize) {
		this.iconSize = iconSize;
	}

	public long getRoleSize() {
		return roleSize;
	}

	public void setRoleSize(long roleSize) {
		this.roleSize = roleSize;
	}

	public boolean isNeedUpdate() {
		return mNeedUpdate;
	}

	public void setNeedUpdate(boolean isNeedUpdate) {
		this.mNeedUpdate = isNeedUpdate;
	}

	public String getUpdatePrompt() {
		return mUpdatePrompt;
	}

	public void setUpdatePrompt(String prompt) {
		this.mUpdatePrompt = prompt;
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	public void setVersionCode(int versionCode) {
		this.mVersionCode = versionCode;
	}

	public void setInstallMethod(int InstallMethod) {
		mInstallMethod = InstallMethod;
	}

	public int getInstallMethod() {
		return mInstallMethod;
	}

	/**
	 * Merges fields from another GameInfo and returns true if any of them changed. A null string
	 * in game never overwrites a stored value. Primitive fields are always compared. State,
	 * download progress, sources, install method and the prompted flag are not touched.
	 */
	public boolean update(GameInfo game) {
		boolean isChanged = false;
		if (game.mName != null && !game.mName.equals(mName)) {
			mName = game.mName;
			isChanged = true;
		}

		if (game.mIconUrl != null && !game.mIconUrl.equals(mIconUrl)) {
			mIconUrl = game.mIconUrl;
			// When the icon URL changes, the cached icon file is deleted and the path is set to
			// "", so the old image is not kept for the new URL.
			if (mIconLocalPath != null) {
				File icon = new File(mIconLocalPath);
				if (icon.exists()) {
					LocalStorage.delete(icon);
				}
				mIconLocalPath = "";
			}
			isChanged = true;
		}

		if (game.mIconMD5 != null && !game.mIconMD5.equals(mIconMD5)) {
			mIconMD5 = game.mIconMD5;
			isChanged = true;
		}

		if (game.mApkUrl != null && !game.mApkUrl.equals(mApkUrl)) {
			mApkUrl = game.mApkUrl;
			isChanged = true;
		}

		if (game.mApkMD5 != null && !game.mApkMD5.equals(mApkMD5)) {
			mApkMD5 = game.mApkMD5;
			isChanged = true;
		}

		// The size is copied even when it is 0. Example: game holds 0 and 1024 is stored, so the
		// stored size becomes 0 and the method returns true.
		if (game.mFileSize != mFileSize) {
			mFileSize = game.mFileSize;
			isChanged = true;
		}

		if (game.mRoleUrl != null && !game.mRoleUrl.equals(mRoleUrl)) {
			mRoleUrl = game.mRoleUrl;
			// The role icon gets the same handling: a new URL removes the old file and clears the
			// path.
			if (mRoleLocalPath != null) {
				File icon = new File(mRoleLocalPath);
				if (icon.exists()) {
					LocalStorage.delete(icon);
				}
				mRoleLocalPath = "";
			}
			isChanged = true;
		}

		if (game.mRoleIconMD5 != null && !game.mRoleIconMD5.equals(mRoleIconMD5)) {
			mRoleIconMD5 = game.mRoleIconMD5;
			isChanged = true;
		}

		if (game.mTagStatus != mTagStatus) {
			mTagStatus = game.mTagStatus;
			isChanged = true;
		}

		if (game.mVersion != null && !game.mVersion.equals(mVersion)) {
			mVersion = game.mVersion;
			isChanged = true;
		}

		if (game.mVersionCode != mVersionCode) {
			mVersionCode = game.mVersionCode;
			isChanged = true;
		}

		if (game.mUpdatePrompt != null
				&& !game.mUpdatePrompt.equals(mUpdatePrompt)) {
			mUpdatePrompt = game.mUpdatePrompt;
			isChanged = true;
		}

		return isChanged;
	}

	public boolean isUpdatePrompted() {
		return mIsUpdatePrompted;
	}

	/**
	 * update() never changes this flag.
	 */
	public void setIsUpdatePrompted(boolean isPrompted) {
		this.mIsUpdatePrompted = isPrompted;
	}
}
