/*
 * Static wrapper that forwards app analytics calls to UmsAgent and, for some calls, also to
 * UMGameAgent, so callers never touch either agent directly. init sets up UmsAgent, including its
 * server base URL from ServerConfig. The lifecycle and event methods report to both agents. The
 * game install, launch and uninstall methods report the game to UmsAgent and also send UMGameAgent
 * a named event built from the game id.
 */
package com.selmetix.chesshall.statistics;

import android.content.Context;

import com.selmetix.chesshall.common.ServerConfig;
import com.selmetix.chesshall.model.GameInfo;
import com.umeng.analytics.game.UMGameAgent;

public class Statistics {
	public static void init(Context context) {
		// The base URL is set before the error, policy and online-config calls that follow it in
		// this method.
		UmsAgent.setBaseURL(ServerConfig.getStatisticsServer());
		UmsAgent.onError(context);
		UmsAgent.setDefaultReportPolicy(context, UmsAgent.POLICY_REAL_TIME);
		UmsAgent.updateOnlineConfig(context);
	}
	
	public static void bindUser(Context context, String userid,String username){
		UmsAgent.bindUserIdentifier(context, userid, username);
	}
	/**
	 * Paired with onPause; each agent is told about the resume and the pause, so both see the same
	 * sessions.
	 */
	public static void onResume(Context context, String str){
		UmsAgent.onResume(context, str);
		UMGameAgent.onResume(context);
	}
	
	public static void onPause(Context context){
		UmsAgent.onPause(context);
		UMGameAgent.onPause(context);
	}
	
	public static void postClientData(Context context){
		UmsAgent.postClientData(context);
	}
	
	public static void postTags(Context context,String log){
		UmsAgent.postTags(context, log);
	}
	
	public static void postError(Context context,String error){
		UmsAgent.onError(context, error);
	}
	
	/**
	 * The same event name goes to both agents, so their counts can be compared.
	 */
	public static void onEvent(Context context,String event){
		UmsAgent.onEvent(context, event);
		UMGameAgent.onEvent(context, event);
	}
	
	public static void onUserLogined(Context context) {
		UmsAgent.onUserLogined(context);
	}
	
	public static void onGameDownloadStarted(Context context,GameInfo game){
		UmsAgent.onGameDownloadStarted(context, game);
	}
	
	public static void onGameDownloadEnd(Context context, GameInfo game, boolean success, String err){
		UmsAgent.onGameDownloadEnd(context, game,success,err);
	}
	
	public static void onGameInstalled(Context context,GameInfo game){
		UmsAgent.onGameInstalled(context, game);
		// The event name carries the game id, e.g. a game with id 42 gives "InstallGameDone_42".
		UMGameAgent.onEvent(context, "InstallGameDone_" + game.getId());
	}
	
	public static void onGameLaunched(Context context,GameInfo game){
		UmsAgent.onGameLaunched(context, game);
		UMGameAgent.onEvent(context, "EnterGame_" + game.getId());
	}
	
	public static void onGameUninstalled(Context context,GameInfo game){
		UmsAgent.onGameUninstalled(context, game);
		UMGameAgent.onEvent(context, "UninstallGame_" + game.getId());
	}
	
	/**
	 * Integer codes from 0 (NONE) to 12 (MY_BAG) naming where a game entry came from; each value
	 * is distinct.
	 */
	public interface GameSource {
		int NONE = 0;
		int ALL_GAMES = 1;
		int REC_GAMES = 2;
		int SP_GAMES = 3;
		int ACTIIVTIES = 4;
		int TASKS = 5;
		int REC_DOWNLOADS = 6;
		int SHOPPING = 7;
		int COMMUNITY = 8;
		int MY_GAME = 9;
		int REC_INSTALL=10;
		int GAME_UPDATE=11;
		int MY_BAG=12;
	}
	
}
