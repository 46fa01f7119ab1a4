/*
 * Runs the login sequence as a chain of asynchronous server requests, with each stage started from
 * the previous stage's callback. The stages are: server address (0), visitor registration (1),
 * login (2), user data (3), diamond tasks (4), game info (5), account-name history (6) and
 * regional game list (7). Each stage reports its step number, a success flag and an update flag to
 * the OnLoginProgressListener. Results are stored through the controller's local loader under
 * Models keys, and later stages read back what earlier ones saved, such as the user id and token.
 * A failure at stage 1 ends the chain, and so does a failure at stage 2 or 3 when the stored user
 * is not logged in; other failures pass on to the next stage. loginLite is a shorter path: it
 * refreshes the address, logs in with stored credentials and starts ChessHallService.
 */
package com.selmetix.chesshall.controller.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.BaseController;
import com.selmetix.chesshall.controller.base.ControllerComponent;
import com.selmetix.chesshall.ipc.ChessHallService;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.ModelLoaderLocal;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.network.ImageDownloadExecutor;
import com.selmetix.chesshall.network.RequestQueue;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds no login state of its own beyond the controller reference and a cached local loader; all
 * progress lives in the stored Models objects.
 */
public class LoginComponent extends ControllerComponent{
    private final String TAG = LoginComponent.class.getSimpleName();
    /**
     * step is the stage number from 0 to 7 and isOK whether the stage succeeded or was treated as
     * success; each call site decides the value of everUpdated.
     */
    public interface OnLoginProgressListener{
        void onStep(int step, boolean isOK, boolean everUpdated);
    }

    /**
     * Null until execute or loginLite runs, and every callback below reads it, so one of those two
     * entry points must be called first.
     */
    private BaseController mController;
    /**
     * Filled lazily by getLocalLoader and reused afterwards.
     */
    private ModelLoaderLocal mLocaLoader;
    public LoginComponent(){

    }

    /**
     * Returns once the stage 0 request is issued; all further progress arrives through the
     * listener from network callbacks.
     */
    public void execute(final OnLoginProgressListener listener){
        // Must be assigned before UpdateCompatibilityComponent runs and before getServerAddress,
        // which calls mController.getNetworkLoader().
        mController = getController();
        UpdateCompatibilityComponent updateCompatibilityComponent =
                mController.getComponent(UpdateCompatibilityComponent.class);
        updateCompatibilityComponent.execute();
        getServerAddress(listener);
    }

    /**
     * Returns null if called before mController is set; after that, the first call caches the
     * controller's loader and later calls return the cached one.
     */
    private ModelLoaderLocal getLocalLoader(){
        if(mController != null && mLocaLoader == null){
            mLocaLoader = mController.getLocalLoader();
        }
        return mLocaLoader;
    }

    /**
     * 阶段 0 : 获取服务器地址
     */
    private void getServerAddress(final OnLoginProgressListener listener){
        // Stage 0 identifies the caller by user id and device UUID only.
        Protocols.ServerAddressReq req = new Protocols.ServerAddressReq();
        req.userId = AppUtils.getUserId();
        req.devUUID = AppUtils.getUUID();

        mController.getNetworkLoader().get(req, Protocols.ServerAddressAck.class, new INetworkLoader.LoaderCallback<Protocols.ServerAddressAck>() {
            @Override
            public void onLoadCompleted(Protocols.ServerAddressAck ack) {
                boolean infoUpdated = false;

                Models.HallInfo hallInfo = LoginComponent.this.getLocalLoader().get(Models.HALL_INFO, Models.HallInfo.class);
                // Saves only when the stored URL is missing or differs. For example, stored "a"
                // and ack "b" saves "b" and reports everUpdated true, while stored "b" and ack "b"
                // saves nothing and reports false.
                if(hallInfo.url == null || !hallInfo.url.equals(ack.serverURL)){
                    hallInfo.url = ack.serverURL;
                    LoginComponent.this.getLocalLoader().save(Models.HALL_INFO, hallInfo);
                    infoUpdated = true;
                }

                if(listener != null){
                    listener.onStep(0, true, infoUpdated);
                }

                //获取服务器地址响应无错，则获取游客信息并注册
                LoginComponent.this.vistorRegiste(listener);
            }

            @Override
            public void onError(Protocols.ServerAddressAck errorInfo) {
                Log.e(TAG, "#ServerAddressAck::Failed for getting Url Address!");

                // A failed address lookup is not fatal; stage 1 still runs, and later requests use
                // whatever URL is already stored.
                if(listener != null){
                    listener.onStep(0, false, false);
                }

                //游客注册
                LoginComponent.this.vistorRegiste(listener);
            }
        });
    }

    /**
     * 阶段 1 : 获取本地用户信息，若本地没有存储用戶信息或用戶信息不完整，则向服务器请求注册用戶。
     */
    private void vistorRegiste(final OnLoginProgressListener listener){
        // The same object is filled by a successful registration and passed to stage 2, so
        // registration and login share one instance.
        final Models.UserInfo userInfo = LoginComponent.this.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);

        //Local userInfo not enough.
        if(userInfo == null || userInfo.userName.isEmpty() || userInfo.pwd.isEmpty()){
            // Registration runs only when no stored user exists or its userName or pwd is empty;
            // otherwise stage 2 starts directly with the stored credentials.
            Protocols.VisitorRegisterReq req = new Protocols.VisitorRegisterReq();
            req.userId = AppUtils.getUserId();
            req.devType = AppUtils.getDeviceInfo();
            req.userChannel = AppUtils.getUserChannel();
            req.version = AppUtils.getChessHallVersionName();

            mController.getNetworkLoader().get(req, Protocols.VisitorRegisterAck.class, new INetworkLoader.LoaderCallback<Protocols.VisitorRegisterAck>() {
                @Override
                public void onLoadCompleted(Protocols.VisitorRegisterAck ack) {
                    // Overwrites the stored credentials with the server-issued visitor name and
                    // password.
                    userInfo.userName = ack.visitorName;
                    userInfo.pwd = ack.password;
                    // Math.random() is in [0, 1), so the truncated product is 0 to 8. For example,
                    // 0.5 * 9 = 4.5 gives "4".
                    userInfo.avatar = String.valueOf((int)(Math.random()*9));
                    // Saved before stage 2 starts, so the credentials survive even if login then
                    // fails.
                    LoginComponent.this.getLocalLoader().save(Models.USER_INFO, userInfo);

                    if(listener != null){
                        listener.onStep(1, true, true);
                    }

                    //游客注册处理完毕后进行下一环节, 用户信息登录服务器
                    LoginComponent.this.UserLoginLogic(userInfo, listener);
                }

                @Override
                public void onError(Protocols.VisitorRegisterAck errorInfo) {
                    Log.e(TAG, "#VisitorRegisterAck:Failed!");
                    //服务器返回游客数已满
                    if(errorInfo != null && errorInfo.result == 3){
                        // A result of 3 sets isRegisteTooMany and persists it; loginLite checks
                        // this flag and does nothing while it is set.
                        userInfo.isRegisteTooMany = true;
                        LoginComponent.this.getLocalLoader().save(Models.USER_INFO, userInfo);
                    }
                    else if(userInfo.isRegisteTooMany){
                        // Any other failure clears a previously set flag, so only the latest
                        // registration outcome is kept.
                        userInfo.isRegisteTooMany = false;
                        LoginComponent.this.getLocalLoader().save(Models.USER_INFO, userInfo);
                    }

                    if(listener !=null){
                        // The chain stops here on registration failure; no later stage is called.
                        listener.onStep(1, false, false);
                    }
                }
            });
        }
        else{
            //本地用户信息存在
            UserLoginLogic(userInfo, listener);
        }
    }

    /**
     * 阶段 2:用户信息登录服务器
     */
    private void UserLoginLogic(final Models.UserInfo userInfo, final OnLoginProgressListener listener){
        // Stage 2 sends the stored credentials together with device UUID, app version, IMEIs and
        // network type.
        Protocols.LoginReq req = new Protocols.LoginReq();
        req.userId = AppUtils.getUserId();
        req.userName = userInfo.userName;
        req.password = userInfo.pwd;
        req.devUUID = AppUtils.getUUID();
        req.version = AppUtils.getChessHallVersionName();

        // One or two IMEIs from the list are sent as they are; with an empty list, or more than
        // two entries, the request falls back to the single value from getIMEI. For example, a
        // list of size 3 takes the else branch.
        ArrayList<String> imeis = AppUtils.getIMEIs();
        if(imeis.size() == 2){
            req.imei = imeis.get(0);
            req.imei2 = imeis.get(1);
        }
        else if(imeis.size() == 1){
            req.imei = imeis.get(0);
        }
        else{
            req.imei = AppUtils.getIMEI();
        }

        req.devNetEnv = AppUtils.getNetTypeInString();

        mController.getNetworkLoader().get(req, Protocols.LoginAck.class, new INetworkLoader.LoaderCallback<Protocols.LoginAck>() {
            @Override
            public void onLoadCompleted(Protocols.LoginAck ack) {
                // Becomes true if the id, nickname, token or visitor flag changes, and the user is
                // saved only in that case.
                boolean dataIsUpdated = false;
                // A userId of 0 in the ack is ignored and the stored id is kept.
                if(ack.userId != 0L && userInfo.id != ack.userId){
                    userInfo.id = ack.userId;
                    dataIsUpdated = true;
                }
                // equals is called on the stored nickName and token, so both must be non-null in
                // the stored user.
                if(!userInfo.nickName.equals(ack.nickname)){
                    userInfo.nickName = ack.nickname;
                    if(!dataIsUpdated){
                        dataIsUpdated = true;
                    }
                }
                if(!userInfo.token.equals(ack.token)){
                    userInfo.token = ack.token;
                    if(!dataIsUpdated){
                        dataIsUpdated = true;
                    }
                }

                // userType 1 leaves isVistor untouched. Any other value clears it and counts as an
                // update even when it was already false; for example, with isVistor false and
                // userType 2, the user is still saved.
                if(1 != ack.userType){
                    userInfo.isVistor = false;
                    if(!dataIsUpdated) dataIsUpdated = true;
                }


                if(dataIsUpdated){
                    LoginComponent.this.getLocalLoader().save(Models.USER_INFO, userInfo);
                }

                if(listener != null){
                    listener.onStep(2, true, dataIsUpdated);
                }

                //用户登录处理完毕后，进行下一环节
                LoginComponent.this.getUserData(listener);

                // Statistics binding runs after stage 3's request has been issued, using the id as
                // a decimal string.
                Statistics.bindUser(LoginComponent.this.mController.getContext(), String.valueOf(userInfo.id), userInfo.userName);
                Statistics.onUserLogined(LoginComponent.this.mController.getContext());
            }

            @Override
            public void onError(Protocols.LoginAck errorInfo) {
                Log.e(TAG, "#UserLoginLogic:LoginAck:Failed!");
                // Re-reads the stored user rather than using the one passed in. If it reports
                // being logged in, stage 2 counts as success with no update and stage 3 runs;
                // otherwise the chain stops.
                Models.UserInfo userInfo = mController.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
                if(userInfo.isLogined()){
                    if(listener != null) listener.onStep(2, true, false);
                    LoginComponent.this.getUserData(listener);

                }
                else{
                    if(listener != null) listener.onStep(2, false, false);
                }

            }
        });
    }

    //开启远程ChessHallService服务
    private void startRemoteService(){
        // Only loginLite calls this, after a successful lite login.
        final Context context = getController().getContext();
        Intent serviceIntent = new Intent(context, ChessHallService.class);
        context.startService(serviceIntent);
    }

    /**
     * 阶段 3:获取用户信息
     */
    private void getUserData(final OnLoginProgressListener listener){
        // Uses the id and token saved by stage 2, or left from an earlier session when login
        // failed but the user was still logged in.
        final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);

        final Protocols.UserDataReq req = new Protocols.UserDataReq();
        req.userId = userInfo.id;
        req.token = userInfo.token;

        mController.getNetworkLoader().get(req, Protocols.UserDataAck.class, new INetworkLoader.LoaderCallback<Protocols.UserDataAck>() {
            @Override
            public void onLoadCompleted(Protocols.UserDataAck ack) {
                // Each compare-and-assign below leaves the field equal to the ack's value, so
                // after this block coins, score, sign state, mobile, date and signCount all mirror
                // the server.
                if(userInfo.coins != ack.coins){
                    userInfo.coins = ack.coins;
                }
                if(userInfo.score != ack.score){
                    userInfo.score = ack.score;
                }
                if(ack.isSignToday){
                    userInfo.isSignToday = true;
                }
                else{
                    userInfo.isSignToday = false;
                }
                if(userInfo.mobile != ack.mobile){
                    userInfo.mobile = ack.mobile;
                }
                if(userInfo.date != ack.date){
                    userInfo.date = ack.date;
                }
                if(userInfo.signCount != ack.signCount){
                    userInfo.signCount = ack.signCount;
                }

                // The avatar kind is chosen by whether the ack's string parses as an int. "4"
                // becomes a DEFAULT preset id, while a URL throws and goes to the catch, as does
                // null, since Integer.parseInt(null) throws NumberFormatException.
                try{
                    Integer.parseInt(ack.avatar);
                    //服务端存着的avatar是预设头像,string类型的预设头像id
                    userInfo.avatarType = Models.AvataType.DEFAULT;
                    userInfo.avatar = ack.avatar;
                }
                catch (Exception e){
                    //转型失败，说明服务端存着的是自定义头像地址
                    if(userInfo.avatarType == Models.AvataType.CUSTOM){
                        //本地自定义头像与服务端不一致或文件不存在，则以服务端头像为准
                        String fileName = AppUtils.getFileName(userInfo.avatar);
                        // Only the file names are compared, so a local custom path and a server
                        // URL that end in the same name count as the same avatar.
                        String downloadedFileName = AppUtils.getFileName(ack.avatar);

                        // A CUSTOM avatar is kept only if the names match and the local file still
                        // exists. For example, local ".../a.png" with server ".../a.png" and the
                        // file present keeps the local copy; a different name or a deleted file
                        // switches to the REMOTE URL.
                        if(!fileName.equals(downloadedFileName) || !new File(userInfo.avatar).exists()){
                            userInfo.avatar = ack.avatar;
                            userInfo.avatarType = Models.AvataType.REMOTE;
                        }
                    }
                    else{
                        userInfo.avatar = ack.avatar;
                        userInfo.avatarType = Models.AvataType.REMOTE;
                    }
                }

                // Saved on every success, which is why stage 3 always reports everUpdated true.
                LoginComponent.this.getLocalLoader().save(Models.USER_INFO, userInfo);

                if(listener != null){
                    listener.onStep(3, true, true);
                }

                //用户信息处理完毕后，进行下一环节
                getDiamondTaskList(listener);
            }

            @Override
            public void onError(Protocols.UserDataAck errorInfo) {
                Log.e("LoginComponent", "#GetUserDataFailed!");
                // Same rule as stage 2: an already logged-in stored user lets the chain continue
                // without fresh data.
                if(userInfo.isLogined()){
                    if(listener != null) listener.onStep(3, true, false);
                    getDiamondTaskList(listener);
                }
                else{
                    if(listener != null) listener.onStep(3, false, false);
                }

            }
        });
    }

    /**
     * 阶段 4:拉钻石任务列表
     */
    private void getDiamondTaskList(final OnLoginProgressListener listener){
        // Stage 4 uses the id and token saved by stages 2 or 3.
        final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);

        final Protocols.GetDiamondTasksReq req = new Protocols.GetDiamondTasksReq();
        req.userId = userInfo.id;
        req.token = userInfo.token;
        req.page = 0;
        req.pageLimit = 0;

        mController.getNetworkLoader().get(req, Protocols.GetDiamondTasksAck.class, new INetworkLoader.LoaderCallback<Protocols.GetDiamondTasksAck>() {
            @Override
            public void onLoadCompleted(Protocols.GetDiamondTasksAck ack) {
                // The stored task list is replaced wholesale, not merged, and initSparseArray is
                // called after the replacement and before saving.
                Models.GetDiamonds getDinmonds = LoginComponent.this.getLocalLoader().get(Models.GET_DIAMONDS, Models.GetDiamonds.class);
                getDinmonds.allDiamondTasks = ack.taskList;
                getDinmonds.initSparseArray();
                LoginComponent.this.getLocalLoader().save(Models.GET_DIAMONDS, getDinmonds);
                if(listener != null){
                    listener.onStep(4, true, true);
                }

                //钻石任务列表处理完毕后，进行下一环节
                LoginComponent.this.getGamesInfo(listener);
            }

            @Override
            public void onError(Protocols.GetDiamondTasksAck errorInfo) {
                Log.d(TAG, "#GetDiamondTaskList:Failed!");
                // A failure here does not stop the chain; stage 5 runs either way.
                if(listener != null) listener.onStep(4, false, false);

                //钻石任务列表失败不影响下一环节，进行下一环节
                LoginComponent.this.getGamesInfo(listener);
            }
        });
    }

    /**
     * 阶段 5:获取游戏信息
     */
    public void getGamesInfo(final OnLoginProgressListener listener){
        // Stage 5 is public and can be called outside the chain; it sends the locally held game
        // config version.
        final Protocols.GamesInfoReq req = new Protocols.GamesInfoReq();
        final GameManager.GameConfig config = GameManager.getInstance().getConfig();
        req.userId = AppUtils.getUserId();
        req.gameInfoVersion = config.version;

        mController.getNetworkLoader().get(req, Protocols.GamesInfoAck.class, new INetworkLoader.LoaderCallback<Protocols.GamesInfoAck>() {
            @Override
            public void onLoadCompleted(Protocols.GamesInfoAck ack) {

                String html5Url = ack.shortcutIconUrl;// 快捷方式的图标链接，需要下载，然后本地缓存，读取并用于快捷方式

                boolean isDataUpdated = false;
                // Game tables and H5 settings change only when the server version is strictly
                // newer. With local 5, an ack of 6 updates them, while an ack of 5 leaves both
                // untouched.
                if(ack.gameInfoVersion > config.version){
                    isDataUpdated = true;
                    GameManager.GameUpdateTable gameUpdateTable = new GameManager.GameUpdateTable();
                    gameUpdateTable.newVersion = ack.gameInfoVersion;
                    gameUpdateTable.games = ack.games;
                    gameUpdateTable.specialGames = ack.hotList;
                    gameUpdateTable.recommondGames = ack.recList;
                    GameManager.getInstance().updateGameInfos(gameUpdateTable);

                    Models.SettingsInfo settingsInfo = getLocalLoader().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
                    Models.HallInfo hallInfo = getLocalLoader().get(Models.HALL_INFO, Models.HallInfo.class);
                    //tag:1显示  0隐藏
                    if(ack.displayHtml == 1){
                        //h5图标之前没有显示过
                        if(!settingsInfo.isH5IconShow){
                            // The H5 URL is stored only on the transition from hidden to shown; if
                            // the icon was already shown, a new shortcutIconUrl is not saved here.
                            settingsInfo.isH5IconShow = true;
                            getLocalLoader().save(Models.SETTINGS_INFO, settingsInfo);

                            //h5 图标链接存本地
                            if(html5Url != null && !html5Url.isEmpty()){
                                hallInfo.html5url = html5Url;
                                getLocalLoader().save(Models.HALL_INFO, hallInfo);
                            }
                        }
                    }
                    else{
                        //无论之前有无显示过h5图标，此时都要在配置表中置空
                        settingsInfo.isH5IconShow = false;
                        // Any value of displayHtml other than 1 hides the icon and clears the
                        // stored URL; html5url must be non-null for the isEmpty check.
                        getLocalLoader().save(Models.SETTINGS_INFO, settingsInfo);
                        if(!hallInfo.html5url.isEmpty()){
                            hallInfo.html5url = "";
                            getLocalLoader().save(Models.HALL_INFO, hallInfo);
                        }
                    }

                }

                //快捷方式相关处理
                if(ack.genShortcut == 1){
                    // Runs whenever genShortcut is 1, even without a version change;
                    // generateShortcut itself skips the work once a shortcut has been recorded.
                    generateShortcut(ack.shortcutName, html5Url, ack.shortcutIntent);
                }

                if(listener != null){
                    listener.onStep(5, true, isDataUpdated);
                }

                //游戏信息列表获取处理完畢，進入下一环节
                LoginComponent.this.getUserList(listener);
            }

            @Override
            public void onError(Protocols.GamesInfoAck errorInfo) {
                Log.e("#LoginComponent", "GetGameInfosFailed!");
                if(listener != null){
                    // Failure still moves on to stage 6.
                    listener.onStep(5, false, true);
                }

                //获取游戏信息失败不影响进入下一环节
                LoginComponent.this.getUserList(listener);
            }
        });
    }

    /***
     * 阶段6:获取游戏账号
     * @param listener
     */
    private void getUserList(final OnLoginProgressListener listener){

        // Stage 6 contacts the server only until isGetUserNamesFromServerDone has been saved as
        // true; later logins take the else branch.
        final Models.UserNameHistory userNameList = getLocalLoader().get(Models.USER_NAME_HISTORY, Models.UserNameHistory.class);
        if (!userNameList.isGetUserNamesFromServerDone) {
            final Protocols.UserNameListReq req = new Protocols.UserNameListReq();
            req.userId = AppUtils.getUserId();
            req.devUUID = AppUtils.getUUID();

            mController.getNetworkLoader().get(req, Protocols.UserNameListAck.class, new INetworkLoader.LoaderCallback<Protocols.UserNameListAck>() {
                @Override
                public void onLoadCompleted(Protocols.UserNameListAck ack) {
                    // Names are appended to the existing history without removing duplicates.
                    for (String userName : ack.userName) {
                        userNameList.userList.add(userName);
                    }

                    userNameList.isGetUserNamesFromServerDone = true;

                    getLocalLoader().save(Models.USER_NAME_HISTORY, userNameList);

                    if (listener != null) {
                        listener.onStep(6, true, true);
                    }

                    //游戏账号获取完毕，进入下一环节
                    LoginComponent.this.getLBSGames(listener);

                }

                @Override
                public void onError(Protocols.UserNameListAck errorInfo) {
                    Log.e(TAG, "#GetHistoryAccountsForTargetDeviceFailed!");
                    if (listener != null) {
                        listener.onStep(6, false, false);
                    }

                    //获取游戏账号信息，失败不影响进入下一环节
                    LoginComponent.this.getLBSGames(listener);
                }
            });
        }
        else{
            if(listener != null){
                // The skip case reports success with no update.
                listener.onStep(6,true, false);
            }

            //获取游戏账号信息，无需更新，进入下一环节
                LoginComponent.this.getLBSGames(listener);
        }
    }

    /**
     * 阶段7:获取LBS游戏列表
     * @param listener
     */
    private void getLBSGames(final OnLoginProgressListener listener){
     // Stage 7 is the last stage; neither of its callbacks calls anything further.
     final   Models.LBSGameInfo lbsGameInfo = getLocalLoader().get(Models.LBS_GAMEINFO, Models.LBSGameInfo.class);

        final Protocols.GetRegionGameListReq req = new Protocols.GetRegionGameListReq();
        req.userId = AppUtils.getUserId();
        // The stored regionTime is sent and is replaced only when the server returns a non-empty
        // list.
        req.regionTime = lbsGameInfo.regionTime;

        mController.getNetworkLoader().get(req, Protocols.GetRegionGameListAck.class, new INetworkLoader.LoaderCallback<Protocols.GetRegionGameListAck>() {
            @Override
            public void onLoadCompleted(Protocols.GetRegionGameListAck ack) {
                boolean isDataUpdate = false;
                // An empty list leaves both the stored time and the stored list unchanged and
                // reports no update.
                if(ack.list.size() > 0){
                    lbsGameInfo.regionTime = ack.time;
                    lbsGameInfo.regionList = ack.list;
                    getLocalLoader().save(Models.LBS_GAMEINFO, lbsGameInfo);
                    isDataUpdate = true;
                }

                if(listener != null){
                    listener.onStep(7, true, isDataUpdate);
                }
            }

            @Override
            public void onError(Protocols.GetRegionGameListAck errorInfo) {
                Log.e(TAG, "#GetRegionListAck:Failed!");
                if(listener != null){
                    listener.onStep(7, false, false);
                }
            }
        });
    }

    /**
     * Makes at most one recorded shortcut: it returns early when the name or intent is missing,
     * and does nothing once isShortcutGenerated has been saved.
     */
    private void generateShortcut(final String shortcutName, String url, final String shortcutIntent){
        if(shortcutName == null || shortcutName.isEmpty() || shortcutIntent == null || shortcutIntent.isEmpty()){
            return;
        }

        final Models.SettingsInfo settingsInfo = getLocalLoader().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
        // The flag is set only after addShortcut returns without throwing, so a failed attempt is
        // retried the next time genShortcut is 1.
        if(!settingsInfo.isShortcutGenerated){

            if(url != null && !url.isEmpty()){
                //用图标链接来获取图标来生成快捷方式
                ImageDownloadExecutor executor = new ImageDownloadExecutor(url,
                        LocalStorage.getAvaliableDir("imgs", 0L, false), new ImageDownloadExecutor.ImageDownloadCallback() {
                    // Length and failure callbacks are empty; a failed download leaves the flag
                    // false.
                    @Override
                    public void onGetContentLength(long length) {
                    }

                    @Override
                    public void onFailed(int error) {
                    }

                    @Override
                    public void onDownloaded(File destFile) {
                        // No shortcut is made without a downloaded file.
                        if(destFile == null || !destFile.exists()){
                            return;
                        }

                        try{
                            // shortcutIntent is parsed with Intent.URI_INTENT_SCHEME; a parse or
                            // add error is caught, and the flag stays unset.
                            AppUtils.addShortcut(Intent.parseUri(shortcutIntent, Intent.URI_INTENT_SCHEME), shortcutName , BitmapFactory.decodeFile(destFile.getAbsolutePath()));
                            settingsInfo.isShortcutGenerated = true;
                            getLocalLoader().save(Models.SETTINGS_INFO, settingsInfo);
                        }
                        catch (Exception e){
                            return;
                        }
                    }
                });

                // The download is queued, so the flag is set later, from onDownloaded, not before
                // this method returns.
                RequestQueue.getInstance().add(executor);

            }
            else {
                //用默认图标来生成快捷方式
                try{
                    // With no icon URL, the app's own drawable is used as the icon.
                    AppUtils.addShortcut(Intent.parseUri(shortcutIntent, Intent.URI_INTENT_SCHEME), shortcutName, R.drawable.icon);
                    settingsInfo.isShortcutGenerated = true;
                    getLocalLoader().save(Models.SETTINGS_INFO, settingsInfo);
                }
                catch (Exception e){
                    //Don't care if generate shortcut failed.
                }
            }
        }
    }

    /**
     * 只有本地一套流程：
     * 1.获取地址
     * 2.利用已有地址，登录
     */
    public void loginLite(Context context){
        // Can run without execute having been called, since it sets the controller itself.
        if(mController == null) mController = getController();

        Models.UserInfo userInfo = mController.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        // Does nothing when the connect type is 0 or registration was refused with result 3.
        if(AppUtils.getNetWorkConnectType() == 0 || userInfo.isRegisteTooMany){
            return;
        }

        Protocols.ServerAddressReq req = new Protocols.ServerAddressReq();
        final Models.HallInfo hallInfo = getLocalLoader().get(Models.HALL_INFO, Models.HallInfo.class);
        req.userId = AppUtils.getUserId();
        req.devUUID = AppUtils.getUUID();

        mController.getNetworkLoader().get(req, Protocols.ServerAddressAck.class, new INetworkLoader.LoaderCallback<Protocols.ServerAddressAck>() {
            @Override
            public void onLoadCompleted(Protocols.ServerAddressAck ack) {
                // Unlike stage 0, the URL is always saved, whether or not it changed.
                hallInfo.url = ack.serverURL;
                LoginComponent.this.getLocalLoader().save(Models.HALL_INFO, hallInfo);
                LoginComponent.this.loginLite();
            }

            @Override
            public void onError(Protocols.ServerAddressAck errorInfo) {
                // If the lookup fails, login still goes ahead with a non-empty stored URL;
                // otherwise nothing further happens and only the log line runs.
                if(hallInfo.url != null && !hallInfo.url.isEmpty()){
                    LoginComponent.this.loginLite();
                }
                Log.e("LoginComponent", "#LoginLite(Context):getHallUrl ERROR!");
            }
        });
    }

    /**
     * LoginLite()内部函数，登录并开启远程Service
     */
    private void loginLite(){
        // Requires credentials already stored by a full login; this path never registers a
        // visitor.
        final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        if(userInfo.userName.isEmpty() || userInfo.pwd.isEmpty()){
            return;
        }

        Protocols.LoginReq req = new Protocols.LoginReq();
        req.userId = AppUtils.getUserId();
        req.userName = userInfo.userName;
        req.password = userInfo.pwd;
        req.devUUID = AppUtils.getUUID();
        req.version = AppUtils.getChessHallVersionName();

        // Same IMEI selection as stage 2: one or two list entries are used, otherwise getIMEI.
        ArrayList<String> imeis = AppUtils.getIMEIs();
        if(imeis.size() == 2){
            req.imei = imeis.get(0);
            req.imei2 = imeis.get(1);
        }
        else if(imeis.size() == 1){
            req.imei = imeis.get(0);
        }
        else{
            req.imei = AppUtils.getIMEI();
        }

        req.devNetEnv = AppUtils.getNetTypeInString();

        mController.getNetworkLoader().get(req, Protocols.LoginAck.class, new INetworkLoader.LoaderCallback<Protocols.LoginAck>() {
            @Override
            public void onLoadCompleted(Protocols.LoginAck ack) {
                if(ack.userId != 0L){
                    userInfo.id = ack.userId;
                }
                userInfo.nickName = ack.nickname;
                // Falls back to userName when the nickname is null, empty or the literal string
                // "null". For example, an ack nickname of "null" stores userName instead.
                if(userInfo.nickName == null || userInfo.nickName.length() <= 0 || userInfo.nickName.equals("null")){
                    userInfo.nickName = userInfo.userName;
                }
                userInfo.token = ack.token;

                if(1 != ack.userType){
                    userInfo.isVistor = false;
                }
                // Saves unconditionally, then starts the remote service; the service is started
                // only on a successful login.
                getLocalLoader().save(Models.USER_INFO, userInfo);

                startRemoteService();
            }

            @Override
            public void onError(Protocols.LoginAck errorInfo) {
                // A failed lite login only logs the result code.
                if(errorInfo != null){
                    Log.e(TAG, "#LoginLite:loginLite()_ERROR::ack.result="+errorInfo.result);
                }
            }
        });
    }
}
