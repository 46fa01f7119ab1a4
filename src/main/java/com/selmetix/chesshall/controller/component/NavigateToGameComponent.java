/*
 * Takes a game id and opens, installs or downloads that game depending on the state GameManager
 * reports for it. The work is posted to the main looper, and each run first pops back to the main
 * controller. A game id that cannot be found does nothing beyond that pop, and any state without a
 * case of its own is only recorded as recently played.
 */
package com.selmetix.chesshall.controller.component;

import android.os.Handler;
import android.os.Looper;

import com.selmetix.chesshall.controller.base.ActivityControllerManager;
import com.selmetix.chesshall.controller.base.ControllerComponent;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.statistics.Statistics;

/**
 * 导航到游戏的逻辑，如果是已安装游戏，就去启动游戏。如果是系统已下载但未安装的游戏就去安装游戏。如果没下载就去下载游戏
 */
public class NavigateToGameComponent extends ControllerComponent {

    public NavigateToGameComponent(){

    }

    /**
     * Defaults needLaunchGame to true.
     */
    public void navigate(int gameId, int source){
        navigate(gameId, source, true);
    }

    public void navigate(final int gameId, final int source, final boolean needLaunchGame){
        // Posting to the main looper runs the controller pop and game actions on the UI thread
        // even when called from another thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ActivityControllerManager.getInstance().popToMainContoller();
                GameManager gm = GameManager.getInstance();
                GameInfo gameInfo = gm.findGameById(gameId);
                if (gameInfo != null) {
                    switch (gameInfo.getState()) {
                        // States 3 and 6 record the install source before installing.
                        case 3:
                        case 6: {//已下载未安装就去安装。
                            gameInfo.setInstallSource(source);
                            gm.installGame(gameId);
                        }
                        break;

                        // State 0 records the download source before downloading; state 2
                        // downloads without setting a source.
                        case 0: {
                            gameInfo.setDownloadSource(source);
                            //去下载，下载完成后自动进行安装。
                            getController().getComponent(DownloadGames.class).downloadGame(gameId);
                        }
                        break;

                        case 2://已预约的游戏，点击直接下载。
                            getController().getComponent(DownloadGames.class).downloadGame(gameId);
                            break;

                        case 4: {//已安装就去启动。
                            // With needLaunchGame false, an installed game is only added to the
                            // recent list and not started.
                            if (needLaunchGame) {
                                gameInfo.setLaunchSource(source);
                                Statistics.onGameLaunched(getContext(), gameInfo);
                                gm.launchGame(gameInfo.getId());
                            }
                            else{
                                gm.addRecentPlayedGame(gameId);
                            }
                        }
                        break;

                        // Every other state only records the game as recently played.
                        default:
                            gm.addRecentPlayedGame(gameId);
                            break;
                    }
                }
            }
        });
    }
}
