/*
 * Chooses the hall and statistics server base URLs by index from fixed tables. The mutable static
 * type fields select the entry. The getters fall back to the PRODUCTION entry when the index falls
 * outside the table.
 */
package com.selmetix.chesshall.common;

public final class ServerConfig {

	/** 服务器宏定义. */
	public final static int TEST_INTERNAL = 0;
	public final static int TEST_EXTERNAL_VIRTUAL = 1;
	public final static int PRODUCTION = 2;

	/** 大厅服务器入口网址 */
	private static String[] sHallServers = new String[] {
			"http://192.168.1.133:29999",
			"http://test.gamehall.example:29999",
			"http://product.gamehall.example:29999"};

	/** 后台统计服务器入口网址 */
	private static String[] sStatisticsServers = new String[] {
			"http://192.168.1.11/razor-web/index.php?",
			"",
			"http://count.gamehall.example/index.php?"};

	/**
	 * This field is public and mutable, and a change applies to every later getHallServer call.
	 */
	public static int HallServerType = PRODUCTION;
	
	public static int StatisticsServerType = PRODUCTION;

	/**
	 * For example, HallServerType 5 is out of range for the three entries, so the PRODUCTION entry
	 * at index 2 is returned.
	 */
	public static String getHallServer() {
		if (HallServerType < 0 || HallServerType >= sHallServers.length) {
			return sHallServers[PRODUCTION];
		} else {
			return sHallServers[HallServerType];
		}
	}

	public static String getStatisticsServer() {
		if (StatisticsServerType < 0 || StatisticsServerType >= sStatisticsServers.length) {
			return sStatisticsServers[ServerConfig.PRODUCTION];
		} else {
			return sStatisticsServers[StatisticsServerType];
		}
	}
	
	/** 启动页广告URL */
	public final static String URL_LOADING = "http://api.boardgames.example/chess/loading";
	
	/** 大厅页广告URL */
	public final static String URL_AD = "http://api.boardgames.example/chess/ad";

}
