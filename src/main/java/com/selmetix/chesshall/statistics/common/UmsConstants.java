package com.selmetix.chesshall.statistics.common;

import com.selmetix.chesshall.common.ServerConfig;

/**
 * Statistics server paths, relative to preUrl (set by UmsAgent.setBaseURL).
 */
public class UmsConstants {
	public static String preUrl = ServerConfig.getStatisticsServer();

	public static final String eventUrl = "/ums/postEvent";
	public static final String errorUrl = "/ums/postErrorLog";
	public static final String clientDataUrl = "/ums/postClientData";
	public static final String activityUrl = "/ums/postActivityLog";
	public static final String onlineConfigUrl = "/ums/getOnlineConfiguration";
	public static final String uploadUrl = "/ums/uploadLog";
	public static final String tagUrl = "/ums/postTag";

	/** Pages resumed within this time after a pause stay in the same session. */
	public static long kContinueSessionMillis = 30 * 1000L;
}
