package com.selmetix.chesshall.model;

/**
 * Interface definition for game states:{@link GameInfo}
 */
public interface GameState {
	/**
	 * 无状态
	 */
	int NONE = 0;
	/**
	 * 正在下载
	 */
	int DOWNLOADING = 1;
	
	/**
	 * 下载暂停
	 */
	int DOWNLOADING_PAUSED = 2;
	
	/**
	 * 已下载
	 */
	int DOWNLOADED = 3;

	/**
	 * 已安装
	 */
	int INSTALLED = 4;
	
	/**
	 * 正在静默安装
	 */
	int INSTALLING_SLIENTLY = 5;
	
	/**
	 * 正在正常安装
	 */
	int INSTALLING_NORMALLY = 6;
	/**
	 * 等待下载
	 */
	int DOWNLOADING_WAIT = 7;
}
