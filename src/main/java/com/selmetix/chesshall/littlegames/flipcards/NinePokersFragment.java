/*
 * Runs a nine-card flip game screen. On the first resume it sets up the header views (nickname,
 * diamond count, shop link and info dialog), then loads the reward list from local storage or the
 * server and asks the server for a prize before any flip. DrawGameView drives play and calls back
 * through the listener methods: it reads the pending reward, submits a flip, or reports a missing
 * prize. mReward is the shared state: the prize request sets it, and a submit or any failure
 * clears it. After each successful flip the next prize is requested. mLoadingView is shared by all
 * network paths and is dismissed in their callbacks.
 */
package com.selmetix.chesshall.littlegames.flipcards;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.littlegames.LittleGameLoadingView;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.SecondaryActivity;
import com.selmetix.chesshall.view.custom.ToastView;

/**
 * DrawGameView keeps no prize state of its own here; it reads the selection and the pending reward
 * through these listener overrides.
 */
public class NinePokersFragment extends Fragment implements DrawGameView.OnDrawGameListener {

    public static final String FLIPCARD_TIMESOUT = "您今天已翻够20次，请明天再来吧。";
    public static final int GET_REWARD_LIST = 268464455;
    public static final int GET_REWARD_ID = 268464456;
    public static final int START_FLIP = 268464457;

    private static final String TAG = NinePokersFragment.class.getSimpleName();
    private final String GET_OR_SUB_FAILED = "网络不给力，获取服务器数据失败！";
    private final String DIAMOND_NOT_ENOUGH = "对不起，您当前的钻石不足！";

    private Context mContext;
    private DrawGameView mDrawGameView;
    private View mView;
    private ModelLoader mModelLoader;
    private LittleGameLoadingView mLoadingView;
    private EventDispatcher.EventListener mUserInfoListener;

    /**
     * Stays -1 until the game view calls setSelectedIndex.
     */
    private int selIndex = -1;
    private boolean isInited;
    /**
     * Null means no prize is ready to submit; getPrizeFromServer's success callback is the only
     * place it is set.
     */
    private Models.RewardItem mReward;

    View selBitmap = null;
    /**
     * Holds the result of the last failed prize request, or -1 when the ack was null; a successful
     * request does not reset it.
     */
    private int mErrorCod = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_flipcard, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guard makes init run once per fragment instance. Later diamond updates arrive
        // through the USERINFO_CHANGED listener instead.
        if (!isInited) {
            init();
        }
    }

    /**
     * mContext and mModelLoader must be assigned first because every helper uses them.
     * getRewardsList goes last because its network callbacks touch views and listeners set up by
     * the earlier calls.
     */
    private void init() {
        mContext = getActivity();
        mModelLoader = ModelLoader.getInstance(mContext);

        initNickName();
        gotoShopping();
        showFreeMessage();
        setUserDiamonds();
        getRewardsList();
        isInited = true;
    }

    private void getRewardsList() {
        // A connect type of 0 is treated as offline everywhere in this class. Here only the view
        // is created; no prize is requested, so mReward stays null.
        if (AppUtils.getNetWorkConnectType() == 0) {
            ToastView.show(R.string.msg_no_network);
            if (mDrawGameView == null) {
                initDrawGameView();
            }
        } else {
            // 1.从本地获取“翻牌项”列表；
            final Models.FlipCardRewardsList rewardsList = mModelLoader.getLocalLoader().get(
                    Models.FLIP_CARD_REWARDS,
                    Models.FlipCardRewardsList.class);
            // FLIP_CARD_REWARDS holds the reward list. An empty list is what triggers the server
            // fetch.
            if (rewardsList.rewards.isEmpty()) {
                // 2.若本地列表为空，则从服务器获取“翻牌项”列表，以及“消费物”；
                Models.UserInfo userInfo = mModelLoader.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
                // The request is authenticated with the id and token of the locally stored user.
                Protocols.GetRewardListReq req = new Protocols.GetRewardListReq();
                req.userId = userInfo.id;
                req.token = userInfo.token;
                // This loading view is not dismissed in this method; getPrizeFromServer's
                // callbacks or its low-diamond branch dismiss it.
                mLoadingView = new LittleGameLoadingView(mContext);
                mLoadingView.show();
                mModelLoader.getNetworkLoader().get(req, Protocols.GetRewardListAck.class,
                        new INetworkLoader.LoaderCallback<Protocols.GetRewardListAck>() {
                            @Override
                            public void onLoadCompleted(Protocols.GetRewardListAck ack) {
                                // 2.1 若成功，则用服务器反馈数据更新本地数据；
                                rewardsList.flipConsumption = ack.flipConsumption;
                                rewardsList.rewards = ack.rewards;
                                // 2.1.1 若获取到的“翻牌项”列表为空，则采用代码初始化数据；
                                if (rewardsList.rewards.isEmpty()) {
                                    rewardsList.init();
                                }
                                mModelLoader.getLocalLoader().save(Models.FLIP_CARD_REWARDS,
                                        rewardsList);
                                // initDrawGameView is guarded, so repeated calls keep the same
                                // view and adapter.
                                initDrawGameView();
                                // 3.若更新成功，则向服务器索取奖项；
                                getPrizeFromServer();
                            }

                            @Override
                            public void onError(Protocols.GetRewardListAck ack) {
                                // 2.2 若不成功，就直接使用本地列表，以及本地“消费物”；
                                Log.e(TAG, "#GetRewardListAck:Error");
                                // On error nothing is saved and the view is not created here.
                                // getPrizeFromServer creates it in its online branches, but not
                                // when it finds the device offline.
                                getPrizeFromServer();
                            }
                        });
            } else {
                // 4.若本地列表不为空，则直接从服务器索取奖项；
                initDrawGameView();
                getPrizeFromServer();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener call in setUserDiamonds, so the destroyed fragment's TextView
        // is no longer updated.
        EventDispatcher.removeListener("USERINFO_CHANGED", mUserInfoListener);
        // exitGame is called only when a sound pool exists, together with its release.
        if (mDrawGameView != null && mDrawGameView.mSoundPool != null) {
            mDrawGameView.mSoundPool.release();
            mDrawGameView.exitGame();
        }
    }

    private void showFreeMessage() {
        View btnFreee = mView.findViewById(R.id.btn_free);
        AppUtils.setClickZoomEffect(btnFreee);
        btnFreee.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                // The custom layout is set on the dialog window after show(). Both buttons only
                // dismiss the dialog.
                final AlertDialog dialog = builder.create();
                dialog.show();
                Window window = dialog.getWindow();
                window.setContentView(R.layout.dialog_flipcard_freemessage);
                View btnSure = window.findViewById(R.id.btn_sure);
                AppUtils.setClickZoomEffect(btnSure);
                btnSure.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                View btnExit = window.findViewById(R.id.flipcard_exit);
                AppUtils.setClickZoomEffect(btnExit);
                btnExit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    // 创建翻牌界面；
    private void initDrawGameView() {
        // Only the first call looks up the view, registers this fragment as its listener and
        // attaches the adapter.
        if (mDrawGameView == null) {
            mDrawGameView = (DrawGameView) mView.findViewById(R.id.drawgame_view);
            mDrawGameView.setOnDrawGameListener(this);
            mDrawGameView.setAdapter(new DrawAdapter(mContext));
        }
    }

    private void initNickName() {
        // If the layout has no nickName view, the text is skipped.
        final Models.UserInfo userInfo = ModelLoader.getInstance(mContext).getLocalLoader()
                .get(Models.USER_INFO, Models.UserInfo.class);
        final TextView nickName = (TextView) mView.findViewById(R.id.nickName);
        if (nickName != null) {
            nickName.setText(userInfo.nickName);
        }
    }

    private void setUserDiamonds() {
        final Models.UserInfo userInfo = ModelLoader.getInstance(mContext).getLocalLoader()
                .get(Models.USER_INFO, Models.UserInfo.class);
        final TextView diamonds = (TextView) mView.findViewById(R.id.diamonds);
        if (diamonds != null) {
            // For example, a score of 35 shows "x35 ".
            diamonds.setText("x" + userInfo.score + " ");
        }
        // The listener reads the score from the userInfo object captured above instead of
        // reloading it from local storage.
        mUserInfoListener = new EventDispatcher.EventListener() {

            @Override
            public void onEvent(String key, Object extra) {
                diamonds.setText("x" + userInfo.score + " ");
            }
        };
        EventDispatcher.addListener("USERINFO_CHANGED", mUserInfoListener);
    }

    private void gotoShopping() {
        mView.findViewById(R.id.toExchange).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SecondaryActivity.class);
                intent.putExtra("page", 15);
                intent.putExtra("fromPrimaryLevel", false);
                mContext.startActivity(intent);

            }
        });
    }

    /**
     * Both values are reloaded from local storage on each call, so this sees a score saved by
     * onFlipCardReq just before.
     */
    private void getPrizeFromServer() {

        Models.UserInfo userInfo = mModelLoader.getLocalLoader().get(Models.USER_INFO,
                Models.UserInfo.class);
        Models.FlipCardRewardsList rewardsList = mModelLoader.getLocalLoader().get(
                Models.FLIP_CARD_REWARDS, Models.FlipCardRewardsList.class);

        int netType = AppUtils.getNetWorkConnectType();
        // Offline, the loading view is closed and any pending reward is dropped; the game view is
        // left as it is.
        if (netType == 0) {
            if (mLoadingView != null && mLoadingView.isShowing()) {
                mLoadingView.dismiss();
            }
            if (this.mReward != null) {
                this.mReward = null;
            }
        } else {
            // For example, with a score of 5 and a flipConsumption of 10, only a toast is shown
            // and no prize request is sent.
            if (userInfo.score < rewardsList.flipConsumption) {
                if (mLoadingView != null) {
                    mLoadingView.dismiss();
                }
                if (mDrawGameView == null) {
                    initDrawGameView();
                }
                ToastView.show(DIAMOND_NOT_ENOUGH);
            } else {
                Protocols.GetRewardIdReq req = new Protocols.GetRewardIdReq();
                req.userId = userInfo.id;
                req.token = userInfo.token;
                mModelLoader.getNetworkLoader().get(req, Protocols.GetRewardIdAck.class,
                        new INetworkLoader.LoaderCallback<Protocols.GetRewardIdAck>() {
                            @Override
                            public void onLoadCompleted(Protocols.GetRewardIdAck ack) {
                                Log.e(TAG, "#GetPrizeFromServer:prize = " + ack.reward.num);
                                // The reward is stored before pokerMoveToCenter starts the round,
                                // so getSelectedContext already returns it. The view may not exist
                                // yet if this is the first path to reach here.
                                mReward = ack.reward;
                                if (mDrawGameView == null) {
                                    initDrawGameView();
                                }
                                mDrawGameView.pokerMoveToCenter();
                                if (mLoadingView != null) {
                                    mLoadingView.dismiss();
                                    mLoadingView = null;
                                }
                            }

                            @Override
                            public void onError(Protocols.GetRewardIdAck ack) {
                                // mErrorCod is later read by onGetPrizeFailed and onGetErrorCode.
                                if (ack != null) {
                                    mErrorCod = ack.result;
                                } else {
                                    mErrorCod = -1;
                                }
                                if (mReward != null) {
                                    mReward = null;
                                }
                                Log.e(TAG, "#GetRewardListAck:Error");
                                if (mLoadingView != null) {
                                    mLoadingView.dismiss();
                                    mLoadingView = null;
                                }
                                // A result of 100 skips the generic toast. The FLIPCARD_TIMESOUT
                                // text is shown instead when the view calls onGetPrizeFailed or
                                // onGetErrorCode. A null ack shows no toast.
                                if (ack != null && ack.result != 100) {
                                    ToastView.show(GET_OR_SUB_FAILED);
                                }
                                if (mDrawGameView == null) {
                                    initDrawGameView();
                                }
                            }
                        });
            }
        }
    }

    @Override
    public Models.RewardItem getSelectedContext() {
        return mReward;
    }

    @Override
    public int getSelectedIndex() {
        return selIndex;
    }

    @Override
    public void setSelectedIndex(int index) {
        selIndex = index;
    }

    /**
     * check always returns true, so every card click is accepted.
     */
    @Override
    public boolean onChildClick(View view) {
        return check();
    }

    // 翻牌后是否继续下一项抽奖；
    private boolean check() {
        return true;
    }

    @Override
    public void onGetPrizeFailed() {
        // This is the retry path. Offline, or with mErrorCod at 100, only a toast is shown.
        // Otherwise a loading view is shown and the prize is requested again; the callbacks of
        // that request dismiss it.
        if (AppUtils.getNetWorkConnectType() == 0) {
            ToastView.show(R.string.msg_no_network);
        } else if (mErrorCod == 100) {
            ToastView.show(FLIPCARD_TIMESOUT);
        } else {
            if (mLoadingView == null) {
                mLoadingView = new LittleGameLoadingView(mContext);
            }
            mLoadingView.show();
            getPrizeFromServer();
        }
    }

    @Override
    public void onFlipCardReq() {
        // Offline, the pending reward is dropped and the view is told the flip failed.
        if (AppUtils.getNetWorkConnectType() == 0) {
            ToastView.show(R.string.msg_no_network);
            this.mReward = null;
            if (mDrawGameView != null) {
                mDrawGameView.onFlipCardOver(false);
            }
        } else {
            // With no pending reward this only logs: no loading view is shown and the view is not
            // notified.
            if (this.mReward == null) {
                Log.e(TAG, "#翻牌奖励项为空：onFlipCardReq()");
            } else {
                // Creates the loading view only when none exists, so one left over from an earlier
                // call is reused.
                if (mLoadingView == null) {
                    mLoadingView = new LittleGameLoadingView(mContext, false);
                }
                mLoadingView.show();
                final ModelLoader mLoader = ModelLoader.getInstance(mContext);
                final Models.UserInfo userInfo = mLoader.getLocalLoader().get(
                        Models.USER_INFO, Models.UserInfo.class);
                Protocols.FlipCardOverReq req = new Protocols.FlipCardOverReq();
                req.userId = userInfo.id;
                req.token = userInfo.token;
                req.reward = this.mReward;
                mLoader.getNetworkLoader().get(req, Protocols.FlipCardOverAck.class,
                        new INetworkLoader.LoaderCallback<Protocols.FlipCardOverAck>() {
                            @Override
                            public void onLoadCompleted(Protocols.FlipCardOverAck ack) {
                                // A score of -1 skips the whole success path; then only the
                                // loading view is closed, mReward is kept and the view is not told
                                // the result.
                                if (ack.score != -1L) {
                                    userInfo.score = ack.score;
                                    mLoader.getLocalLoader().save(Models.USER_INFO,
                                            userInfo);
                                    // The dispatch makes the diamond label's listener redraw the
                                    // score.
                                    mDrawGameView.onFlipCardOver(true);
                                    EventDispatcher
                                            .dispatch("USERINFO_CHANGED");
                                    // The reward is cleared before the next request, so clearing
                                    // it cannot erase the reward that request's callback stores.
                                    NinePokersFragment.this.mReward = null;
                                    getPrizeFromServer();
                                }
                                // The loading view is dismissed but the field is kept, so later
                                // calls reuse it rather than creating a new one.
                                if (mLoadingView != null) {
                                    mLoadingView.dismiss();
                                }
                            }

                            @Override
                            public void onError(Protocols.FlipCardOverAck ack) {
                                ToastView.show(GET_OR_SUB_FAILED);
                                if (mLoadingView != null) {
                                    mLoadingView.dismiss();
                                }
                                // The view is told the flip failed and the reward is cleared.
                                // getSelectedContext then returns null until another prize is
                                // fetched.
                                mDrawGameView.onFlipCardOver(false);
                                if (NinePokersFragment.this.mReward != null) {
                                    NinePokersFragment.this.mReward = null;
                                }
                                Log.e(TAG, "#翻牌结果提交失败：onFlipCardReq()");
                            }
                        });
            }
        }
    }

    @Override
    public int onGetErrorCode() {
        // Shows the limit message only for code 100 and always returns the stored code to the
        // caller.
        if (mErrorCod == 100) {
            ToastView.show(FLIPCARD_TIMESOUT);
        }
        return mErrorCod;
    }

    public boolean onBack() {
        // With no game view the back press is reported as true; otherwise the view decides.
        return mDrawGameView == null ? true : mDrawGameView.onBack();
    }
}
