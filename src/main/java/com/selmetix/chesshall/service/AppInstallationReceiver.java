/*
 * Reacts to package-added and package-removed broadcasts by updating every stored game record
 * whose package name matches the changed package, then reporting one statistics event per
 * broadcast. The package name is cut from the intent's data string, and the record work is posted
 * to the UI thread of the receiving context, which must be an Activity for the cast to succeed. On
 * install each match has its download cancelled, its downloaded file deleted and its state
 * rechecked before saving. On removal the state is reset and saved. Removals with EXTRA_REPLACING
 * set to true are ignored.
 */
package com.selmetix.chesshall.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.LocalStorage;

import java.io.File;
import java.util.ArrayList;

public class AppInstallationReceiver extends BroadcastReceiver {

    protected static final String TAG = AppInstallationReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if(Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            String str = intent.getDataString();
            if(str != null && str.length() > 0) {
                // Strips the "package:" prefix from the data URI, e.g. "package:com.example.game"
                // becomes "com.example.game".
                final String pkgName = str.substring("package:".length());
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GameManager gm = GameManager.getInstance();
                        ArrayList<GameInfo> list = gm.findGameByPackageName(pkgName);
                        // Several records can share one package name, so this flag limits the
                        // statistics call to the first non-null match of this broadcast.
                        boolean isCalled = false;

                        //更新状态
                        for (GameInfo gameInfo : list) {
                            if (gameInfo != null) {
                                //安装完成取消下载，并删除安装包文件
                                gm.cancelGameDownloading(gameInfo.getId());
                                gameInfo.setIsLaunched(false);
                                String downloadedPath = gameInfo.getDownloadedPath();
                                if(downloadedPath != null && !downloadedPath.isEmpty()) {
                                    LocalStorage.delete(new File(downloadedPath));
                                }
                                // Cleared to an empty string, which the check above already treats
                                // the same as null, so a later pass deletes nothing.
                                gameInfo.setDownloadedPath("");
                                // The state is recomputed only after the launch flag and the
                                // download path are reset, so it sees the post-install values
                                // before the record is saved.
                                gm.checkGameState(gameInfo);
                                gm.saveGame(gameInfo);

                                if (!isCalled) {
                                    isCalled = true;
                                    Statistics.onGameInstalled(context, gameInfo);
                                }
                            }
                        }
                    }
                });
            }
        }
        else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            String str = intent.getDataString();
            if(str != null && str.length() > 0) {
                final String pkgName = str.substring("package:".length());
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GameManager gm = GameManager.getInstance();
                        ArrayList<GameInfo> list = gm.findGameByPackageName(pkgName);
                        boolean isCalled = false;

                        //更新状态
                        for (GameInfo gameInfo : list) {
                            if (gameInfo != null) {
                                gameInfo.setIsLaunched(false);
                                // On removal the state is set to 0 directly instead of going
                                // through checkGameState.
                                gameInfo.setState(0);
                                gm.saveGame(gameInfo);

                                if (!isCalled) {
                                    isCalled = true;
                                    Statistics.onGameUninstalled(context, gameInfo);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

}
