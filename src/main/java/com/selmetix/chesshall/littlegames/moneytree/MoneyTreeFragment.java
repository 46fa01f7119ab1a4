/*
 * Runs a shake-to-collect reward game. A strong accelerometer reading or a tap on the tree
 * container asks the server for a reward, and a valid reward plays a timed shake, a fruit drop and
 * a dialog that claims it on the server and restarts a per-second countdown. The flags
 * enableSensor, isOnGettingReward, shake_ing and isOnCountDown are shared by these steps so that
 * new shakes are ignored or only show a loading view while a request, animation or dialog is
 * active. Bag contents and bag config come from the local model cache and are refreshed over the
 * network. Setup runs once on the first onResume, after onCreateView has inflated the view, and
 * onDestroy stores a timestamp so the next instance can subtract the time spent away from the
 * static countdown.
 */
package com.selmetix.chesshall.littlegames.moneytree;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.littlegames.LittleGameLoadingView;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.network.ImageDownloadExecutor;
import com.selmetix.chesshall.network.RequestQueue;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;
import com.selmetix.chesshall.view.SecondaryActivity;
import com.selmetix.chesshall.view.custom.LoadingView;
import com.selmetix.chesshall.view.custom.StrokeTextView;
import com.selmetix.chesshall.view.custom.ToastView;

import java.io.File;
import java.util.HashMap;

/**
 * The fragment is registered both as the accelerometer listener and as the tree container's
 * listener, so onSensorChanged and onDropDownEnd both arrive on this instance.
 */
public class MoneyTreeFragment extends Fragment implements SensorEventListener, MoneytreeContainer.MoneyTreeListener{

    private static final String TAG = MoneyTreeFragment.class.getSimpleName();

    public static final int MONEYTREE_GET_REWARD = 268464467;
    public static final int MONEYTREE_START_COUNTDOWN = 268464468;
    public final int MONEYTREE_ERRORCODE = 103;

    private Context mContext;
    private View mView;

    /**
     * Compared with the absolute value of each accelerometer axis in m/s²; gravity alone (about
     * 9.8) stays below 15, so only a sharp movement passes.
     */
    private final int VIBRITEDEGREE = 15;// 当手机震动时，各轴的值；
    private MoneytreeImage mTreeImageText;

    /**
     * Keys 1 and 3 map to the SoundPool ids of the start and end sounds loaded in init; playSound
     * looks them up by these keys.
     */
    private HashMap<Integer,Integer> soundMap = new HashMap<Integer, Integer>();
    private SoundPool soundPool;//声音池
    private boolean isSoundOn;

    private SensorManager mSensorManager = null;
    private Vibrator mVibrator = null;
    private MoneytreeContainer treeContainer;
    /**
     * Length of one shake animation; shakeCheckTime ends the shake once this many milliseconds
     * have passed since shake_starttime.
     */
    final long shakeTimeLeft = 1200;//单位毫秒
    private boolean shake_ing;//是否正在震动
    private long shake_starttime;
    private View btnGoToMybag;
    private LittleGameLoadingView mLView = null;
    private boolean hasDestroyed;
    private ModelLoader mModelLoader = null;
    /**
     * True while a reward request is pending; shakes and taps in that time only show the loading
     * view instead of sending another request.
     */
    private boolean isOnGettingReward;
    /**
     * Holds a reward that has been fetched but not yet claimed; it is valid only while both fields
     * are positive, and it is reset after the claim succeeds.
     */
    private RewardInfo mRewardInfo = null;
    private boolean isOnCountDown;
    /**
     * Static, so the remaining seconds outlive this fragment instance; -1 means no countdown is
     * known, and getRewardFromServer then takes the server value as it is.
     */
    private static int mCountDown = -1;
    /**
     * Milliseconds from the last successful reward response; after a claim succeeds,
     * putRewareToBag turns it into whole seconds to seed the countdown.
     */
    private long timeSpan = -1;

    /**
     * A pid or count of -1 marks an empty slot; isValidate needs both to be above zero, so a
     * partly filled reward counts as none.
     */
    public class RewardInfo{
        public int pId = -1;
        public int pNum = -1;
        public RewardInfo(int pid,int num) {pId= pid; pNum = num;}
        public boolean isValidate() {return pId > 0 && pNum > 0;}
        public void reset() {pId = -1; pNum = -1;}
    }

    public MoneyTreeFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_moneytree, container ,false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // init needs mView, so it waits for the first resume; later resumes only re-enable the
        // sensor and the My Bag button, which its own click handler disables.
        if (!isInited)
            init();

        enableSensor = true;

        if(btnGoToMybag != null)
        btnGoToMybag.setClickable(true);
    }


    //判断开启
    private boolean enableSensor;
    /**
     * Set at the end of init so init never runs twice for the same instance.
     */
    private boolean isInited;

    /**
     * mRewardInfo is created before the sensor and the tap listener are wired, because both read
     * it, and setTimeCountDown binds mTreeImageText before the silent reward request, because that
     * request's callback reads the tree text.
     */
    private void init() {
        mContext = getActivity();
        //声音池
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
        soundMap.put(1, soundPool.load(mContext, R.raw.money_tree_start, 1));// 1为优先级
        soundMap.put(3, soundPool.load(mContext, R.raw.money_tree_end, 1));// 1为优先级

        mModelLoader = ModelLoader.getInstance(mContext);
        // The sound setting is read once here, so a change made while this fragment lives is not
        // picked up.
        isSoundOn = mModelLoader.getLocalLoader().get(Models.SETTINGS_INFO, Models.SettingsInfo.class).isSoundOn;

        //获取奖励初始化
        mRewardInfo = new RewardInfo( -1, -1);

        // false means the result only refreshes the cached config, with no toast and no dialog.
        getBagConfigInfos(false);

        getUserBagInfos();

        //摇一摇初始化
        mSensorManager = (SensorManager) mContext.getSystemService(Service.SENSOR_SERVICE);
        mSensorManager.registerListener(MoneyTreeFragment.this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        mVibrator = (Vibrator) mContext.getSystemService(Service.VIBRATOR_SERVICE);

        treeContainer = (MoneytreeContainer) mView.findViewById(R.id.moneytree_container);
        treeContainer.setMoneyTreeListener(this);
        // Unlike onSensorChanged, a tap starts the shake for an already fetched reward before the
        // bag-full check, which runs only before a new request.
        treeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enableSensor) {
                    if (mRewardInfo.isValidate()) {
                        startShakeAction();
                        return;
                    }
                    if (isOnGettingReward) {
                        lViewShow();
                    } else if (!checkIsMyBagFull() ) {
                        getRewardFromServer(true);
                    }


                }
            }
        });

        //设置倒计时
        setTimeCountDown();

        //init 用户信息
        initUserInfo();

        isInited = true;

        // Silent fetch on open: with false there is no loading view and no immediate shake, so a
        // reward found here waits for the next shake or tap.
        if (!checkIsMyBagFull()){
            getRewardFromServer(false);
        }

        refreshUserInfo();
    }

    /**
     * Called from init and on every USERINFO_CHANGED event; the labels are rebound each time,
     * while the My Bag listener is attached only once.
     */
    private void initUserInfo() {

        Models.UserInfo userInfo = ModelLoader.getInstance(mContext).getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);

        TextView nickName = (TextView)mView. findViewById(R.id.nickName);
        if (nickName != null)
            nickName.setText(userInfo.nickName);

        TextView diamondNum = (TextView)mView. findViewById(R.id.diamonds);
        if (diamondNum != null)
            diamondNum.setText("x" + userInfo.score + " ");

        if(btnGoToMybag == null) {
            btnGoToMybag = mView.findViewById(R.id.toMybag);
            btnGoToMybag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sensor and button stay disabled while the bag page is opened; onResume turns
                    // both back on when the user returns.
                    enableSensor = false;
                    btnGoToMybag.setClickable(false);
                    Statistics.onEvent(mContext, "MonetTree_MyBag");
                    Intent intent = new Intent(mContext, SecondaryActivity.class);
                    intent.putExtra("page", 25);
                    intent.putExtra("fromPrimaryLevel", false);
                    mContext.startActivity(intent);
                }
            });
        }
    }

    /**
     * Subtracts the time since onDestroy saved its timestamp from the static countdown. Example:
     * mCountDown 300 and a timestamp saved 45,500 ms ago give 300 - 45 = 255. The timestamp is
     * cleared to 0 so the same gap is never subtracted twice, and a result of 0 or less starts no
     * countdown.
     */
    private void setTimeCountDown() {
        if(mTreeImageText == null)
        mTreeImageText = (MoneytreeImage)mView. findViewById(R.id.moneytree_tree_text);
        Models.Timer timer = mModelLoader.getLocalLoader().get(Models.TIMERS, Models.Timer.class);
        if (mCountDown > 0){
            if (timer.moneyTreeTimeSpan > 0){
                long curTime = System.currentTimeMillis();
                long span = curTime - timer.moneyTreeTimeSpan;
                mCountDown = mCountDown - (int)(span / 1000);
                timer.moneyTreeTimeSpan = 0;
                mModelLoader.getLocalLoader().save(Models.TIMERS, timer);
            }
            if (mCountDown > 0){
                mTreeImageText.setText(mCountDown);
                startCountDown();
            }
        }
    }

    /**
     * isShowToast is true only when showGetPackageDialogView found the reward id missing from the
     * cached config; the result then either reopens the dialog or reports failure and re-enables
     * the sensor.
     */
    private void getBagConfigInfos(final boolean isShowToast) {

        final Models.UserInfo mUserInfo = mModelLoader.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        final Models.MyBagInfo model =  mModelLoader.getLocalLoader().get(Models.MY_BAG, Models.MyBagInfo.class);

        Protocols.BagConfigReq req = new Protocols.BagConfigReq();
        req.userId = mUserInfo.id;
        req.token = mUserInfo.token;
        req.configToken = model.configToken;

        mModelLoader.getNetworkLoader().get(req, Protocols.BagConfigAck.class, new INetworkLoader.LoaderCallback<Protocols.BagConfigAck>() {

            @Override
            public void onLoadCompleted(Protocols.BagConfigAck resultObj) {
                // An empty config list keeps the cached config; the dialog is retried only when
                // the config now holds the reward id.
                if(resultObj.bagConfigs.size() > 0){
                    model.configToken = resultObj.configToken;
                    model.allBagInfos = resultObj.bagConfigs;
                    mModelLoader.getLocalLoader().save(Models.MY_BAG,model);
                }

                if(isShowToast) {
                    if (model.getBagItemInfosById(mRewardInfo.pId) != null) {
                        showGetPackageDialogView();
                    } else {
                        ToastView.show("对不起，获取礼包详细信息失败。");
                        enableSensor = true;
                    }
                }
            }
            @Override
            public void onError(Protocols.BagConfigAck req) {
                if(isShowToast) {
                    ToastView.show("对不起，获取礼包详细信息失败。");
                    enableSensor = true;
                }
            }
        });


    }

    /**
     * Stores the destroy time that setTimeCountDown subtracts from the countdown in the next
     * instance.
     */
    private void saveTimeStart(){
        Models.Timer timer = mModelLoader.getLocalLoader().get(Models.TIMERS, Models.Timer.class);
        timer.moneyTreeTimeSpan = System.currentTimeMillis();
        mModelLoader.getLocalLoader().save(Models.TIMERS, timer);
    }

    /**
     * With no network it returns before setting isOnGettingReward, so the next shake tries again.
     * isShowLoadingView also decides whether a received reward starts shaking at once.
     */
    private void getRewardFromServer(final boolean isShowLoadingView) {

        if(AppUtils.getNetWorkConnectType() == 0){
            ToastView.show(R.string.msg_no_network);
            return;
        }

        if (isShowLoadingView){
            lViewShow();
        }

        isOnGettingReward = true;

        final Models.UserInfo mUserInfo = mModelLoader.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        Protocols.MoneyTreeGetPackageReq req = new Protocols.MoneyTreeGetPackageReq();
        req.userId = mUserInfo.id;
        req.token = mUserInfo.token;
        mModelLoader.getNetworkLoader().get(req, Protocols.MoneyTreeGetPackageAck.class, new INetworkLoader.LoaderCallback<Protocols.MoneyTreeGetPackageAck>() {

            @Override
            public void onLoadCompleted(Protocols.MoneyTreeGetPackageAck resultObj) {

                    if (resultObj.countDown > 0){//时间没到

                        int temp;
                        // Rounds milliseconds up to whole seconds: 12,001 ms gives 13 and 12,000
                        // ms gives 12.
                        if (resultObj.countDown % 1000 > 0){
                            temp = (int)resultObj.countDown / 1000 + 1;
                        }else {
                            temp = (int)resultObj.countDown / 1000;
                        }

                        //当服务器发过来的时间和本机记录的时间相差20秒以上，则以服务器发过来的为准
                        if (mCountDown == -1 || Math.abs(mCountDown - temp) > 20){
                            if (resultObj.countDown % 1000 > 0){
                                mCountDown = (int)resultObj.countDown / 1000 + 1;
                            }else {
                                mCountDown = (int)resultObj.countDown / 1000;
                            }
                        }
                        // startCountDown does nothing while a countdown is already running; that
                        // running chain shows any new mCountDown on its next tick.
                        startCountDown();
                        // The text currently shown on the tree is appended to the toast; an empty
                        // text shows no toast.
                        String info = mTreeImageText.getText();
                        if (info.isEmpty() == false){
                            ToastView.show("对不起，您" + info);
                        }

                    }else if (resultObj.countDown == 0 && resultObj.pID > 0 && resultObj.num > 0){//获取到礼包
                        // Cleared so the claim started when the dialog opens is treated as not
                        // done until its success callback sets this flag.
                        hasGetPackageSuccess = false;
                        playSound(soundMap.get(1));
                        mRewardInfo.pId = resultObj.pID;
                        mRewardInfo.pNum = resultObj.num;

                        // The silent fetch only stores the reward; a fetch started by a shake or
                        // tap plays the shake at once.
                        if (isShowLoadingView){
                            startShakeAction();//立即晃动
                        }
                    }
                    // Dismissed in every branch, including a zero countdown that carries no
                    // reward.
                    lViewDismiss();

                isOnGettingReward = false;
                // Recorded on every successful response, with or without a reward, so a later
                // claim can seed the countdown from it.
                timeSpan = resultObj.timeSpan;

            }
            @Override
            public void onError(Protocols.MoneyTreeGetPackageAck req) {
                lViewDismiss();

                // req may be null; result 103 shows the tree's text instead of the generic failure
                // message.
                if (req != null && req.result == MONEYTREE_ERRORCODE){
                    ToastView.show("对不起，您" + mTreeImageText.getText());
                }else {
                    ToastView.show("获取摇钱树奖励失败，请稍后重试！");
                }

                isOnGettingReward = false;
            }
        });
    }

    /**
     * shake_ing drops repeated calls while an animation runs; the sensor stays off until a dialog
     * handler or onResume turns it back on.
     */
    private void startShakeAction(){
        if (!shake_ing){
            shake_ing = true;
            enableSensor = false;
            treeContainer.shakeFruits();
            shake_starttime = System.currentTimeMillis();
            mVibrator.vibrate(100);
            shakeCheckTime();
        }
    }

    /**
     * Called right after shake_starttime is set, so time_used is near 0 and the end is posted
     * about 1200 ms later on the container's handler.
     */
    void shakeCheckTime() {
        long time_used = System.currentTimeMillis() - shake_starttime;
        if(time_used >= shakeTimeLeft){
            stopShakeActionEnd();
        }else {
            treeContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed end can fire after onDestroy; it is skipped then so no animation
                    // or toast runs on a dead page.
                    if (!hasDestroyed)//页面已销毁时不再处理
                    stopShakeActionEnd();
                }
            },(shakeTimeLeft - time_used));
        }
    }

    /**
     * With a valid reward the fruit drops and the container later calls onDropDownEnd; without one
     * only a failure toast is shown.
     */
    void stopShakeActionEnd() {

        treeContainer.stopShakeFruits();
        shake_ing = false;

        if (mRewardInfo.isValidate()) {
            treeContainer.fruitDropDownAction();
        }else {
            ToastView.show(R.string.msg_moneytree_get_reward_failed);
        }
    }


    @Override
    public void onDropDownEnd() {
        playSound(soundMap.get(3));
        // Plays the end sound, then opens the reward dialog, which also claims the reward.
        showGetPackageDialogView();
    }

    /**
     * Read by onBack; it is set when either dialog opens and cleared by the shared dismiss
     * listener.
     */
    private boolean isDialogShowing;
    private final DialogInterface.OnDismissListener mDialogDismissed = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            isDialogShowing = false;
        }
    };
    /**
     * If the cached config lacks the reward id, the config is fetched with isShowToast true, which
     * calls back here on success. The claim is sent as the dialog opens, so the dialog's button
     * only retries the claim when that request has not succeeded.
     */
    private void showGetPackageDialogView() {

        final Models.MyBagInfo model = mModelLoader.getLocalLoader().get(Models.MY_BAG, Models.MyBagInfo.class);
        Models.BagConfigInfo packageInfo = model.getBagItemInfosById(mRewardInfo.pId);
        if (packageInfo == null){
            getBagConfigInfos(true);
            return;
        }

        if(hasDestroyed){
            return;
        }

        putRewareToBag(false);
        enableSensor = false;
        isDialogShowing = true;

        // The dialog is shown before its window content is replaced with the custom layout, and
        // all view lookups below search that window.
        final AlertDialog dia = new AlertDialog.Builder(mContext).create();
        dia.show();
        Window window = dia.getWindow();
        window.setContentView(R.layout.dialog_get_package);



        if(mRewardInfo.isValidate()) {

            ImageView pIcon = (ImageView) window.findViewById(R.id.img_package);
            setPackageIcon(pIcon, model);

            StrokeTextView pNum = (StrokeTextView) window.findViewById(R.id.packageNum);
            if(pNum != null) {
                pNum.setText("x" + mRewardInfo.pNum);
            }

            TextView titleAndNum = (TextView) window.findViewById(R.id.titleAndNum);
            if(titleAndNum != null){
                titleAndNum.setText(packageInfo.title + "x" + mRewardInfo.pNum);
            }

        }

        TextView pContent = (TextView)window.findViewById(R.id.pContent);
        if(pContent != null){
            // The description is cut at the marker, and the fixed usage sentence is appended after
            // any text the layout already holds. Example: "A gift.使用方法：x" becomes "A gift."
            // followed by the appended sentence.
            int index = packageInfo.describe.indexOf("使用方法：");
            String tempContent = index >= 0 ? packageInfo.describe.substring(0,index) : packageInfo.describe;
            pContent.setText(pContent.getText() + tempContent + "使用方法：请到背包中查看并及时使用");
        }


        View btnShare =window.findViewById(R.id.btn_share);
        if (btnShare != null){
            AppUtils.setClickZoomEffect(btnShare);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.shareIME();
                }

            });
        }

        View btnGetPackage =window.findViewById(R.id.btn_getPackage);
        if (btnGetPackage != null){
            AppUtils.setClickZoomEffect(btnGetPackage);
            btnGetPackage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dia.dismiss();

                    // false means the claim sent when the dialog opened has not succeeded, so it
                    // is sent again with a jump to the bag page; true opens the bag page directly.
                    if (!hasGetPackageSuccess){
                        putRewareToBag(true);
                    }else {
                        Intent intent = new Intent(mContext, SecondaryActivity.class);
                        intent.putExtra("page", 25);
                        intent.putExtra("fromPrimaryLevel", false);
                        mContext.startActivity(intent);
                    }

                    enableSensor = true;
                }
            });
        }

        // Back or an outside touch cancels the dialog; the sensor is re-enabled here, and
        // isDialogShowing is cleared by the dismiss listener.
        dia.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                enableSensor = true;
            }
        });

        dia.setOnDismissListener(mDialogDismissed);
    }

    /**
     * Set true by a successful claim and false when a new reward arrives from the server.
     */
    private boolean hasGetPackageSuccess;
    /**
     * Sends the claim request. On success it clears the reward, seeds the countdown from timeSpan
     * when none is running and refreshes the bag. Example: a timeSpan of 3,600,000 ms gives
     * mCountDown 3600.
     */
    private void putRewareToBag(final boolean isGoToMybag) {

        lViewShow();

        Models.UserInfo mUserInfo = mModelLoader.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        Protocols.MoneyTreeStartCountdownReq req = new Protocols.MoneyTreeStartCountdownReq();
        req.userId = mUserInfo.id;
        req.token = mUserInfo.token;
        mModelLoader.getNetworkLoader().get(req, Protocols.ResponseProtocol.class, new INetworkLoader.LoaderCallback<Protocols.ResponseProtocol>() {
            @Override
            public void onLoadCompleted(Protocols.ResponseProtocol resultObj) {
                mRewardInfo.reset();
                shake_ing = false;
                hasGetPackageSuccess = true;


                // A running countdown keeps its value; only an idle one is replaced from timeSpan.
                if (!isOnCountDown) {
                    mCountDown = (int)(timeSpan / 1000);
                    startCountDown();
                }

                startCountDown();

                if (isGoToMybag) {
                    Intent intent = new Intent(mContext, SecondaryActivity.class);
                    intent.putExtra("page", 25);
                    intent.putExtra("fromPrimaryLevel", false);
                    mContext.startActivity(intent);
                }

                // Refetches the bag so checkIsMyBagFull counts the newly added item.
                getUserBagInfos();
                lViewDismiss();
            }
            @Override
            public void onError(Protocols.ResponseProtocol req) {
                lViewDismiss();
            }
        });

    }

    /**
     * Ids 14, 15 and 16 leave the layout's icon unchanged, id 12 uses the bundled coin image, and
     * any other id loads from iconLocalPath or downloads the icon first.
     */
    private void setPackageIcon(final ImageView pIcon ,final Models.MyBagInfo model) {

        final Models.BagConfigInfo packageInfo = model.getBagItemInfosById(mRewardInfo.pId);
        if (pIcon == null || packageInfo == null){
            return;
        }

        if(packageInfo.id == 14 || packageInfo.id ==15 ||packageInfo.id == 16 ){
            return;
        }

        if(packageInfo.id == 12){
            pIcon.setImageResource(R.drawable.coin);
        }else {
            File file = new File(packageInfo.iconLocalPath);
            // A missing icon is downloaded into the "mybag" directory, and its path is saved in
            // MY_BAG so later dialogs read it from disk.
            if (!file.exists()){//本地不存在
				// A missing file is downloaded into the "mybag" directory; onDownloaded saves the
				// new path in MY_BAG, so later dialogs read the icon from disk.
				RequestQueue.getInstance().add(new ImageDownloadExecutor(packageInfo.iconURL, LocalStorage.getAvaliableDir("mybag", 0, false),
						new ImageDownloadExecutor.ImageDownloadCallback() {

							@Override
							public void onFailed(int errCode) {
							}

							@Override
							public void onDownloaded(File destFile) {
								// The view may belong to a dialog that is already closed; the path
								// is still stored in the model and saved.
								packageInfo.iconLocalPath = destFile
										.getAbsolutePath();
								Drawable drawable = Drawable
										.createFromPath(packageInfo.iconLocalPath);
								pIcon.setImageDrawable(drawable);
								
								mModelLoader.getLocalLoader().save(Models.MY_BAG,
										model);
							}

							@Override
							public void onGetContentLength(long resourceSize) {
							}
						}));
			} else {
				Drawable drawable = Drawable
						.createFromPath(packageInfo.iconLocalPath);
				pIcon.setImageDrawable(drawable);
			}
		}

    }


    private void refreshUserInfo() {

        // Registered under the event name; onDestroy removes the listener by the same name.
        EventDispatcher.addListener("USERINFO_CHANGED", new EventDispatcher.EventListener() {
            @Override
            public void onEvent(String type, Object msg) {
                initUserInfo();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Saves the timestamp, releases the pool (playSound and stopSound check for null),
        // unregisters the sensor and sets hasDestroyed so posted runnables stop.
        super.onDestroy();

        saveTimeStart();

        if( soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        if( mSensorManager != null ) {
            mSensorManager.unregisterListener(this);
        }

        hasDestroyed = true;

        EventDispatcher.removeListener("USERINFO_CHANGED");
    }


    //传感器回调
    @Override
    public void onSensorChanged(SensorEvent event) {
        // The listener stays registered while paused; this flag alone gates readings during
        // pauses, dialogs and shakes.
        if (!enableSensor){
            return;
        }

        float[] values = event.values;
        int sensorType = event.sensor.getType();
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                // Any one axis is enough. Example: values of 3, 16 and 9 pass on the second axis.
                if ((Math.abs(values[0]) > VIBRITEDEGREE)
                        || Math.abs(values[1]) > VIBRITEDEGREE
                        || Math.abs(values[2]) > VIBRITEDEGREE) {
                    // A full bag returns here; the dialog it opens disables the sensor, so further
                    // readings are dropped instead of stacking dialogs.
                    if (checkIsMyBagFull() ){
                        return;
                    }

                    // A reward already fetched is played out before any new request is sent.
                    if(mRewardInfo.isValidate()) {
                        startShakeAction();
                        return;
                    }
                    if (isOnGettingReward) {
                        lViewShow();
                    }else {
                        getRewardFromServer(true);
                    }

                }
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * Returns the stream id from SoundPool, or -1 when sound is off or the pool is released,
     * which stopSound ignores.
     */
    public int playSound(int sound) {
        return isSoundOn && soundPool != null ? soundPool.play(sound, 1, 1, 1, 0, 1f):-1;
    }

    public void stopSound(int sid){
        if (soundPool != null && sid != -1){
            soundPool.stop(sid);
        }
    }
    /**
     * 显示背包满弹窗
     */
    private void showBagFullDialog() {
        // OK and exit re-enable the sensor; clear-up opens the bag page without doing so, and
        // onResume re-enables it when the user returns.
        if(hasDestroyed){
            return;
        }

        isDialogShowing = true;

        final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
        dialog.show();
        enableSensor = false;
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_mybag_full);


        View btn = window.findViewById(R.id.mybagfull_ok);
        if(btn != null){
            AppUtils.setClickZoomEffect(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    enableSensor = true;
                }
            });
        }

        btn = window.findViewById(R.id.mybagfull_exit);
        if(btn != null){
            AppUtils.setClickZoomEffect(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    enableSensor = true;
                }
            });
        }

        btn = window.findViewById(R.id.mybagfull_clearUp);
        if(btn != null){
            AppUtils.setClickZoomEffect(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(mContext, SecondaryActivity.class);
                    intent.putExtra("page", 25);
                    intent.putExtra("fromPrimaryLevel", false);
                    mContext.startActivity(intent);
                }
            });
        }

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                enableSensor = true;
            }
        });

        dialog.setOnDismissListener(mDialogDismissed);
    }

    private void getUserBagInfos(){

        // The shared loading view is shown here and dismissed in both callbacks.
        LoadingView.show(getFragmentManager(),false);


        final Models.MyBagInfo model =mModelLoader.getLocalLoader().get(Models.MY_BAG, Models.MyBagInfo.class);
        final Models.UserInfo mUserInfo = mModelLoader.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        // A cached bag that belongs to another user is reset first, so that user's bagToken is not
        // sent with this request.
        if (mUserInfo.id != model.userId) {
            model.resetUserData();
        }
        Protocols.GetMyBagPackagesReq _req = new Protocols.GetMyBagPackagesReq();
        _req.userId = mUserInfo.id;
        _req.token = mUserInfo.token;
        _req.bagToken = model.bagToken;

        mModelLoader.getNetworkLoader().get(_req, Protocols.GetMyBagPackagesAck.class, new INetworkLoader.LoaderCallback<Protocols.GetMyBagPackagesAck>() {

            @Override
            public void onLoadCompleted(Protocols.GetMyBagPackagesAck ack) {
                // An empty list keeps the cached bag and its token.
                if(ack.bags.size() >0){
                    model.userId = mUserInfo.id;
                    model.bagToken = ack.bagToken;
                    model.myBagListInfos = ack.bags;
                    mModelLoader.getLocalLoader().save(Models.MY_BAG,model);
                }
                LoadingView.dismiss(getFragmentManager());
            }
            @Override
            public void onError(Protocols.GetMyBagPackagesAck req) {
                LoadingView.dismiss(getFragmentManager());
            }

        });
    }

    /**
     * Shows the full-bag dialog as a side effect whenever the cached bag holds 16 or more items,
     * so callers use only the boolean.
     */
    private boolean checkIsMyBagFull() {
        boolean bagFull = false;
        Models.MyBagInfo model =mModelLoader.getLocalLoader().get(Models.MY_BAG, Models.MyBagInfo.class);
        if (model.myBagListInfos.size() >= 16) {
            showBagFullDialog();
            bagFull = true;
        }
        return bagFull;
    }

    /**
     * The loading view is reused while it exists; lViewDismiss drops it, so the next show builds a
     * new one.
     */
    private void lViewShow() {
        if (mLView == null){
            mLView = new LittleGameLoadingView(mContext);
        }

        mLView.show();
    }

    private void lViewDismiss() {
        if (mLView != null){
            mLView.dismiss();
        }

        mLView = null;
    }

    /**
     * Returns false while either dialog is open.
     */
    public boolean onBack() {
        return !isDialogShowing;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Readings are ignored while paused, but the listener stays registered until onDestroy.
        enableSensor = false;
    }

    /**
     * isOnCountDown limits the page to one runnable chain, which shows the value and then
     * decrements it once a second. Example: starting at 2 it shows 2, 1 and 0, reaches -1 and
     * stops, clearing the flag.
     */
    private void startCountDown(){
        if (mTreeImageText != null && !isOnCountDown){
            isOnCountDown = true;
            mTreeImageText.post(new Runnable() {
                @Override
                public void run() {
                    if (mTreeImageText != null){
                        mTreeImageText.setText(mCountDown);
                    }
                    if (mCountDown >= 0){
                        mCountDown--;
                    }
                    if (mCountDown >= 0 && !hasDestroyed){
                        mTreeImageText.postDelayed(this, 1000);
                        isOnCountDown = true;
                    }else {
                        isOnCountDown = false;
                    }
                }
            });
        }
    }

}
