/*
 * Runs as a started service whose worker thread polls the server every minute for changes while a
 * user is logged in. Each request carries the user's id, token and the stored highest seen
 * activity, notice and answer ids, and the reply feeds the activity, notice and feedback managers,
 * the saved settings flags, the online-player list and the diamond task counters. The worker
 * reports each kind of change with a numeric code through publishProgress, which posts to a
 * Handler created in onCreate so the matching EventDispatcher events fire on that thread.
 * onDestroy stops the loop by setting the quit flag and interrupting the worker.
 */
package com.selmetix.chesshall.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.model.ActivityManager;
import com.selmetix.chesshall.model.FeedbackManager;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.ModelLoaderLocal;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.model.NoticeManager;
import com.selmetix.chesshall.protocol.Protocols;

import java.util.ArrayList;

public class PollingService extends Service {

    private static final String TAG = PollingService.class.getSimpleName();
    /**
     * 1 * 60 * 1000 = 60000 ms between polls.
     */
    private static final int INTERVAL_POLLING = 1 * 60 * 1000;

    public static void start(Context context) {
        context.startService(new Intent(context, PollingService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, PollingService.class));
    }

    private Handler mHandler;
    private PollingWorker mWorker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created on the thread running onCreate, so publishProgress runnables run on that
        // thread's looper.
        mHandler = new Handler();
        if (mWorker == null) {
            mWorker = new PollingWorker(this, mHandler);
            mWorker.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mWorker != null) {
            mWorker.mQuit = true;
            // mQuit is set first because an interrupted sleep leaves the loop only when the flag
            // is already true.
            mWorker.interrupt();
            mWorker = null;
        }
    }

    private static class PollingWorker extends Thread {

        private Handler mHandler;
        private PollingService mService;
        private boolean mQuit;

        PollingWorker(PollingService service, Handler handler) {
            mService = service;
            mHandler = handler;

            setName("PollingWorker");
        }

        public void run() {
            try {
                // A 3 second delay before the first poll; an interrupt here is ignored and the
                // loop condition decides.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }

            while (!mQuit) {
                try {
                    ModelLoader loader = ModelLoader.getInstance(mService);
                    ModelLoaderLocal localLoader = loader.getLocalLoader();

                    //用户没有登录就不轮询
                    Models.UserInfo userInfo = localLoader.get(Models.USER_INFO, Models.UserInfo.class);
                    // A user counts as logged out when the id is 0 or the token is null or empty;
                    // nothing is sent and the worker simply sleeps, so polling resumes on its own
                    // once a login is stored.
                    if (userInfo.id == 0L || userInfo.token == null || userInfo.token.isEmpty()) {
                        //do nothing
                    } else {
                        Models.SettingsInfo settingsInfo = localLoader.get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
                        Protocols.FetchChangesReq req = new Protocols.FetchChangesReq();
                        req.userId = userInfo.id;
                        req.token = userInfo.token;
                        // These stored ids act as cursors sent to the server with each request;
                        // they advance only when the block further down saves new ones.
                        Models.FetchChangeMaxIDs maxIDs = localLoader.get(Models.FETCH_CHANGE_MAXIDS, Models.FetchChangeMaxIDs.class);
                        req.maxAnswersId = maxIDs.maxAnswersId;
                        req.maxActivityId = maxIDs.maxActivityId;
                        req.maxNoticeId = maxIDs.maxNoticeId;
                        Protocols.FetchChangesAck ack = loader.getNetworkLoader().get(req, Protocols.FetchChangesAck.class);

                        // Set when activities arrive, when notices actually change something, or
                        // when answers arrive; only then are the last polling time and the new
                        // cursor ids saved.
                        boolean hasActivity = false;
                        if (ack != null) {
                            long pollingTime = ack.time;

                            //activity
                            if (ack != null && ack.activities != null && ack.activities.size() > 0) {
                                hasActivity = true;
                                ActivityManager.getInstance().updateActivities(ack.activities, pollingTime);
                                publishProgress(1, null);
                            }

                            //notice
                            if (ack.notices != null && ack.notices.size() > 0) {
                                // Notices count only when updateNotices reports a change, so a
                                // reply with unchanged notices neither raises the flag nor
                                // publishes code 2.
                                boolean hasUpdate = NoticeManager.getInstance().updateNotices(ack.notices, pollingTime);
                                if(hasUpdate) {
                                    hasActivity = true;
                                    // The settings flags changed here live in memory until a later
                                    // save; the save is certain because hasActivity is now true.
                                    settingsInfo.isNoticeUpdated = true;
                                    publishProgress(2, null);
                                }
                            }

                            //answer
                            if (ack.answers != null && ack.answers.size() > 0) {
                                hasActivity = true;
                                settingsInfo.isFeedbackAnswerUpdated = true;
                                FeedbackManager.getInstance().updateFeedbacks(ack.answers);
                                publishProgress(3, null);
                            }

                            if(hasActivity) {
                                //last polling time
                                settingsInfo.lastPollingTime = pollingTime;
                                localLoader.save(Models.SETTINGS_INFO, settingsInfo);

                                // A fresh object replaces all three stored ids with the reply's
                                // values, including categories that had no new items this round.
                                Models.FetchChangeMaxIDs fetchChangeMaxIDs = new Models.FetchChangeMaxIDs();
                                fetchChangeMaxIDs.maxActivityId = ack.maxActivitiesId;
                                fetchChangeMaxIDs.maxAnswersId = ack.maxAnswersId;
                                fetchChangeMaxIDs.maxNoticeId = ack.maxNoticeId;
                                localLoader.save(Models.FETCH_CHANGE_MAXIDS, fetchChangeMaxIDs);
                            }

                            // Online counts are handled apart from hasActivity: the stored list is
                            // replaced by the reply's list and code 4 is published whenever the
                            // list is non-empty.
                            if(ack.onlines.size() > 0) {
                                Models.RecGamesPeopleOnLineInfo recGamesPeopleOnLineInfo = localLoader.get(Models.REC_GAMES_PEO_ONLINE,
                                        Models.RecGamesPeopleOnLineInfo.class);
                                if(recGamesPeopleOnLineInfo.peopleOnlineInfos == null)
                                    recGamesPeopleOnLineInfo.peopleOnlineInfos = new ArrayList<>();
                                recGamesPeopleOnLineInfo.peopleOnlineInfos.clear();
                                recGamesPeopleOnLineInfo.peopleOnlineInfos = ack.onlines;
                                localLoader.save(Models.REC_GAMES_PEO_ONLINE, recGamesPeopleOnLineInfo);
                                publishProgress(4, null);
                            }

                            //diamond task
                            Models.UserInfo userInfoDisk = localLoader.get(Models.USER_INFO, Models.UserInfo.class);
                            if(userInfoDisk.diamondTaskSize != ack.taskCount
                                    || userInfoDisk.maxDiamondTaskId != ack.maxTaskId) {
                                settingsInfo.isDiamondTaskUpdate = true;
                                userInfoDisk.diamondTaskSize = ack.taskCount;
                                userInfoDisk.maxDiamondTaskId = ack.maxTaskId;
                                // Settings are saved here too, because this branch can run in a
                                // round where hasActivity stayed false.
                                localLoader.save(Models.SETTINGS_INFO, settingsInfo);
                                localLoader.save(Models.USER_INFO, userInfoDisk);
                                publishProgress(5, null);
                            }

                            //forum
                            publishProgress(6, ack.newTalk == 1);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "#polling exception, e=" + e);
                }

                try {
                    Thread.sleep(INTERVAL_POLLING);
                } catch (InterruptedException e) {
                    if (mQuit) {
                        break;
                    }
                }
            }
        }

        /**
         * Codes are 1 activity, 2 notice, 3 answer, 4 online players, 5 diamond tasks and 6 forum.
         * Code 4 always dispatches; every other code re-reads the settings when the runnable runs
         * and dispatches only if notifications are on.
         */
        private void publishProgress(int i, Object obj) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (i == 4) {
                        EventDispatcher.dispatch("PEOPLE_ONLINE", obj);
                    } else {
                        ModelLoader loader = ModelLoader.getInstance(mService);
                        ModelLoaderLocal localLoader = loader.getLocalLoader();
                        Models.SettingsInfo settingsInfo = localLoader.get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
                        if (settingsInfo.isNotificationOn) {
                            switch (i) {
                                case 1:
                                    EventDispatcher.dispatch("ACTIVITY_UPDATE", obj);
                                    break;
                                case 2:
                                // Notice and answer updates share one event, which fires only when
                                // the stored feedback list is non-empty, so a notice update alone
                                // with no stored feedback dispatches nothing.
                                case 3:
                                    ModelLoader loader1 = ModelLoader.getInstance(mService);
                                    ModelLoaderLocal localLoader1 = loader1.getLocalLoader();
                                    Models.Feedbacks feedbacks = localLoader1.get(Models.FEEBACKS, Models.Feedbacks.class);
                                    if (feedbacks.feedbacks.size() > 0) {
                                        EventDispatcher.dispatch("MORE_POINT", obj);
                                    }
                                    break;
                                case 5:
                                    EventDispatcher.dispatch("DIAMOND_TASK_UPDATE", obj);
                                    break;
                                case 6:
                                    EventDispatcher.dispatch("FORUM_GET_MESSAGE", obj);
                                    break;
                                // Code 4 is handled before the switch and never reaches it; any
                                // other unlisted code dispatches nothing.
                                default:
                                    break;
                            }
                        }
                    }
                }
            });
        }

    }

}
