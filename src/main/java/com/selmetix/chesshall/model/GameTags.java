package com.selmetix.chesshall.model;

/**
 * Interface definition for game tags:{@link GameInfo}
 */
public interface GameTags {
	/**
	 * 没有tag
	 */
	int TAG_NONE = 0;
	/**
	 * 下载
	 */
	int TAG_DOWNLOAD = 1;
	/**
	 * 最新
	 */
	int TAG_NEW = 2;
	/**
	 * 推荐
	 */
	int TAG_RECOMMEND = 3;
	/**
	 * 热门
	 */
	int TAG_HOT = 4;
	/**
	 * 有活动
	 */
	int TAG_ACTIVITY = 5;
	/**
	 * 支持手机计费
	 */
	int TAG_MOBILE_BILL=6;
}
