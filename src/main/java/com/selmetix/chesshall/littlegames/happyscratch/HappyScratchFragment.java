/*
 * Runs a scratch-card game inside a fragment: on first resume it fetches the next card's reward
 * over the network, shows an ad, the nickname and the diamond count, and wires each card's scratch
 * cover back to this class. When a card is scratched, onScratchEnd submits the result and opens a
 * dialog; closing it flips a two-page ViewFlipper to a fresh card carrying the prefetched reward
 * and the next ad. mState and mReceived are shared between the network callbacks and the dialog
 * handlers, so a dialog closed before its request finishes shows a loading view, or retries,
 * according to mState.
 */
package com.selmetix.chesshall.littlegames.happyscratch;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.littlegames.CustomImageView;
import com.selmetix.chesshall.littlegames.LittleGameLoadingView;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.ModelLoaderLocal;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.ImageExchangeDownloader;
import com.selmetix.chesshall.view.SecondaryActivity;
import com.selmetix.chesshall.view.custom.ToastView;

/**
 * Implements ScratchEnd so that the scratch cover on each flipper page, registered through
 * setScratchEndListener, reports the revealed reward and fetch failures back here.
 */
public class HappyScratchFragment extends Fragment implements ScratchEnd {
    private static final String TAG = HappyScratchFragment.class.getSimpleName();
    /**
     * When true, getRewardInfo fixes the reward at 10 without a request, and submitRewardInfo only
     * calls getRewardInfo.
     */
    private boolean isTest = false;
    private final String GET_OR_SUB_FAILED = "网络不给力，获取服务器数据失败！";
    private final static String TIMES_OUT = "您今日刮开刮刮乐机会已用光，明天再来吧。";

    public static final int SCRATCH_GET_REWARD = 268464464;
    public static final int SCRATCH_SUBMIT = 268464465;
    private Context mContext;
    private View mView;
    private boolean isInited;
    /**
     * Reward for the next card from the last successful fetch; -1 means none is known (no network,
     * error, or cleared after a submit). getRewardInfo writes it into the current card only while
     * it is -1, and changeContainer copies it onto the incoming card.
     */
    private int mReceived = -1;
    /**
     * Index of the next ad image to show; setAdImage advances it and resets it to 1 after wrapping
     * to the first image.
     */
    private int mAdsIndex = 0;
    /**
     * Set to true just before each result dialog is shown and cleared by mDialogDismissed; onBack
     * returns its negation.
     */
    private boolean isDialogShowing = false;
    private final DialogInterface.OnDismissListener mDialogDismissed = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            isDialogShowing = false;
        }
    };

    /**
     * mState 当前状态，取值见 STATE
     */
    private int mState;
    /**
     * Non-null only while a blocking loading view is on screen; every path that dismisses it also
     * nulls it, and the null checks keep a second one from being stacked.
     */
    private LittleGameLoadingView mLoadingView;
    private EventDispatcher.EventListener mDiamondsListener;
    /**
     * Second flipper page, inflated on the first changeContainer call; the cards then alternate
     * between it and the page from the fragment layout.
     */
    private View mNewContainer;
    private ViewFlipper mViewFlipper;
    /**
     * Looked up again from the current flipper page by every setADImageParams call, since each
     * page has its own scratch_ad view.
     */
    private CustomImageView mADView;

    public HappyScratchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_happyscratch, container, false);

        return mView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // onResume repeats on every return to the fragment, so the isInited guard keeps setup and
        // the ad info download to the first resume.
        if (!isInited) {
            init();
            ImageExchangeDownloader.getScratchADInfos();
        }
    }

    /**
     * mContext and mViewFlipper must be assigned first, because getRewardInfo, setAdImage and the
     * other steps read them.
     */
    private void init() {
        mContext = getActivity();
        mViewFlipper = (ViewFlipper) mView.findViewById(R.id.viewFlipper);
        getRewardInfo();
        setAdImage();
        initNickName();
        setDiamondsNum();
        toExchange();
        setScratchEndListener(mView);
        isInited = true;

        initDiamondChangedListener();


    }

    /**
     * getFilePathByIndex returns either a path or a marker string. A path containing "/" is shown
     * and the index advances; on "OUT_OF_INDEX" the first image is shown and the index becomes 1.
     * For example, if three ads exist and index 3 reports OUT_OF_INDEX, the images run 0, 1, 2, 0,
     * 1, 2. A null result leaves the current image as it was.
     */
    private void setAdImage() {
        ModelLoaderLocal localLoader = AppUtils.getModelLoaderLocal();
        Models.ImageExchangeInfos infoList = localLoader.get(Models.IMAGE_EXCHANGE, Models.ImageExchangeInfos.class);
        String filePath = infoList.getFilePathByIndex(mAdsIndex);
        if (filePath != null) {
            setADImageParams();
            if (filePath.contains("/")) { //有效filePath
                mADView.setImageDrawable(Drawable.createFromPath(filePath));
                mAdsIndex++;
            } else if (filePath.equals("OUT_OF_INDEX")) { //超出数组索引
                filePath = infoList.getFilePathByIndex(0);
                mADView.setImageDrawable(Drawable.createFromPath(filePath));
                mAdsIndex = 1;//下一个广告位
            } else if (filePath.equals("FILE_NOT_EXIST")) { //该数组元素对应的file不存在
                setAdImage();
            }
        }
    }

    /**
     * The ad is sized from a 378x254 base scaled by density / 1.5: density 1.5 gives 378x254, 2.0
     * gives 504x338 (338.67 truncated), and 3.0 gives 756x508.
     */
    private void setADImageParams() {
        mADView = (CustomImageView) mViewFlipper.getCurrentView().findViewById(R.id.scratch_ad);

        ViewGroup.LayoutParams params = mADView.getLayoutParams();

        float density = getDensity();
        params.width = (int) (378 * (density / 1.5));
        params.height = (int) (254 * (density / 1.5));
        mADView.setLayoutParams(params);
    }

    private float getDensity() {
        return mContext.getResources().getDisplayMetrics().density;
    }


    private void initDiamondChangedListener() {
        mDiamondsListener = new EventDispatcher.EventListener() {
            @Override
            public void onEvent(String event, Object extra) {
                setDiamondsNum();
            }
        };
        EventDispatcher.addListener("USERINFO_CHANGED", mDiamondsListener);
    }

    /**
     * Prefetches the reward for the next card; the result arrives asynchronously in the callback,
     * which updates mReceived and mState.
     */
    private void getRewardInfo() {
        if (isTest) {
            mReceived = 10;
            setRewardDiamond(mReceived);
            return;
        }
        // With no connection, the reward is cleared and the state becomes NO_NET without sending a
        // request.
        if (AppUtils.getNetWorkConnectType() == 0) {
            ToastView.show(R.string.msg_no_network);
            mReceived = -1;
            mState = STATE.NO_NET;
            return;
        }

        if (mState == STATE.TIMES_OUT) {
            ToastView.show(TIMES_OUT);
            if (mLoadingView != null) {
                mLoadingView.dismiss();
                mLoadingView = null;
            }
            return;
        }

        mState = STATE.GETING_REWARD;
        // The loading view blocks the screen only when no reward is cached yet. A refetch while a
        // reward is already held runs silently.
        if (mReceived == -1 && mLoadingView == null) {
            mLoadingView = new LittleGameLoadingView(mContext, false);
            mLoadingView.show();
        }

        ModelLoaderLocal localLoader = AppUtils.getModelLoaderLocal();
        Models.UserInfo userInfo = localLoader.get(Models.USER_INFO, Models.UserInfo.class);
        Protocols.GetScratchRewardReq req = new Protocols.GetScratchRewardReq();
        req.userId = userInfo.id;
        req.token = userInfo.token;

        INetworkLoader loader = AppUtils.getNetworkLoader();
        loader.get(req, Protocols.GetScratchRewardAck.class, new INetworkLoader.LoaderCallback<Protocols.GetScratchRewardAck>() {
            @Override
            public void onLoadCompleted(Protocols.GetScratchRewardAck body) {
                // A reward fetched while none was known is written straight into the card on
                // screen. After a submit this is the card just scratched, and changeContainer
                // later copies the same value onto the incoming card.
                if (mReceived == -1) {
                    setRewardDiamond(body.diamondReceived);
                }
                mReceived = body.diamondReceived;
                if (mLoadingView != null) {
                    mLoadingView.dismiss();
                    mLoadingView = null;
                }
                mState = STATE.DONE;
                Log.e(TAG, "#getRewardDiamond = " + mReceived);

            }

            @Override
            public void onError(Protocols.GetScratchRewardAck body) {
                Log.e(TAG, "#getRewardInfo:GetScratchRewardReq:Error!");
                if (mLoadingView != null) {
                    mLoadingView.dismiss();
                    mLoadingView = null;
                }
                mReceived = -1;
                if (body != null && body.result == 100) {
                    mState = STATE.TIMES_OUT;
                    ToastView.show(TIMES_OUT);
                } else {
                    mState = STATE.GETING_REWARD_ERROR;

                    ToastView.show(GET_OR_SUB_FAILED);
                }
                setRewardDiamond(mReceived);
            }
        });
    }


    /**
     * Reports the scratched card to the network loader, then chains into getRewardInfo to prefetch
     * the next card's reward.
     */
    private void submitRewardInfo() {
        if (isTest) {
            getRewardInfo();
            return;
        }
        if (AppUtils.getNetWorkConnectType() == 0) {
            ToastView.show(R.string.msg_no_network);
            return;
        }
        if (mState == STATE.TIMES_OUT) {
            ToastView.show(TIMES_OUT);
            if (mLoadingView != null) {
                mLoadingView.dismiss();
                mLoadingView = null;
            }
            return;
        }
        // ONSUBMIT tells checkStateForGetDiamond that the reply has not arrived yet, so closing
        // the dialog shows the loading view until the callback dismisses it.
        mState = STATE.ONSUBMIT;
        ModelLoader mlLoader = ModelLoader.getInstance(mContext);
        final Models.UserInfo userInfo = mlLoader.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        Protocols.SubmitScratchRewardReq req = new Protocols.SubmitScratchRewardReq();
        req.userId = userInfo.id;
        req.token = userInfo.token;
        final ModelLoader finalMlLoader = mlLoader;
        mlLoader.getNetworkLoader().get(req, Protocols.SubmitScratchRewardAck.class, new INetworkLoader.LoaderCallback<Protocols.SubmitScratchRewardAck>() {

            @Override
            public void onLoadCompleted(Protocols.SubmitScratchRewardAck body) {
                // The stored score changes only when the ack carries a positive score that differs
                // from the local one; it is saved locally and the label is refreshed from the
                // saved copy.
                if (body.score > 0 && userInfo.score != body.score) {
                    userInfo.score = body.score;
                    finalMlLoader.getLocalLoader().save(Models.USER_INFO, userInfo);
                    setDiamondsNum();
                }
                // The stored reward belonged to the card just scratched, so it is cleared and
                // getRewardInfo then fetches the next one, leaving GETING_REWARD as the state.
                mState = STATE.DONE;
                if (mLoadingView != null) {
                    mLoadingView.dismiss();
                    mLoadingView = null;
                }
                mReceived = -1;
                getRewardInfo();
            }

            @Override
            public void onError(Protocols.SubmitScratchRewardAck body) {
                if (body != null) {
                    Log.e(TAG, "#SubmitScratchRewardAck = Error" + (body == null ? "ack=null" : body.toString()));
                }
                // With result 100 the state stays ONSUBMIT_ERROR, so closing the diamond dialog
                // submits again. Otherwise getRewardInfo runs and sets its own state, which
                // replaces ONSUBMIT_ERROR when the network is up.
                mState = STATE.ONSUBMIT_ERROR;
                if (mLoadingView != null) {
                    mLoadingView.dismiss();
                    mLoadingView = null;
                }
                if (body != null && body.result == 100) {
                    ToastView.show(TIMES_OUT);
                    mReceived = -1;
                } else {
                    getRewardInfo();
                }
            }

        });
    }

    /**
     * The flipper starts with one page. The first call inflates a second one with the same scratch
     * wiring, and later calls alternate with (i + 1) % 2, so 0 goes to 1 and 1 goes to 0.
     */
    private void changeContainer() {
        if (mViewFlipper.getChildCount() == 1) {
             mNewContainer = LayoutInflater.from(mContext).inflate(R.layout.fragment_happyscratch_container, null);
            setScratchEndListener(mNewContainer);
            mViewFlipper.addView(mNewContainer);
        }
        int i = mViewFlipper.getDisplayedChild();
        int next = (i + 1) % 2;
        setAnimation(next);

    }

    /**
     * The incoming card gets mReceived before it is shown. setAdImage runs after setDisplayedChild
     * because setADImageParams takes the ad view from the page now displayed.
     */
    private void setAnimation(int next) {
        CustomScratchView scratchView = getScratchViewByIndex(next);
        if (scratchView != null) {
            scratchView.setRewardDianond(mReceived);
        }
        mViewFlipper.setOutAnimation(mContext, R.anim.happy_scratch_left_out);
        mViewFlipper.setInAnimation(mContext, R.anim.happy_scratch_right_in);
        mViewFlipper.setDisplayedChild(next);
        setAdImage();
    }

    /**
     * The nickname comes from the locally stored user info.
     */
    private void initNickName() {
        TextView nickName = (TextView) mView.findViewById(R.id.nickName);
        if (nickName != null) {
            ModelLoader mlLoader = ModelLoader.getInstance(mContext);
            Models.UserInfo user = mlLoader.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
            nickName.setText(user.nickName);

        }
    }

    /**
     * Reads the stored user each time, so the label follows saves from submitRewardInfo and
     * USERINFO_CHANGED events; a score of 120 shows as "x120 ".
     */
    private void setDiamondsNum() {
        ModelLoader mlLoader = ModelLoader.getInstance(mContext);
        Models.UserInfo user = mlLoader.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        TextView diamonds = (TextView) mView.findViewById(R.id.diamonds);
        if (diamonds != null) {
            diamonds.setText("x" + user.score + " ");
        }
    }

    /**
     * Opens SecondaryActivity with the extras "page" = 15 and "fromPrimaryLevel" = false.
     */
    private void toExchange() {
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
     * A reward of zero or more is submitted before its dialog opens, so the request runs while the
     * dialog is up. A negative reward skips the submit and shows only the out-of-scratch dialog.
     */
    @Override
    public void onScratchEnd(int rewardDiamond) {
        if (rewardDiamond > 0) {
            submitRewardInfo();
            showGetDiamondsDialog(rewardDiamond);
        } else if (rewardDiamond == 0) {
            submitRewardInfo();
            showGetNoDiamondDialog();
        } else {
            showOutOfScratchDialog();

        }

    }

    /**
     * Set in onDestroy; each dialog method returns early once it is true.
     */
    private boolean isDestroyed = false;

    /**
     * setContentView is called after show(), replacing the content the AlertDialog installs when
     * it is shown. The collect button, the exit button and cancelling all go through
     * checkStateForGetDiamond; share leaves the dialog open.
     */
    private void showGetDiamondsDialog(int diamondCount) {
        if (isDestroyed)
            return;
        isDialogShowing = true;
        final AlertDialog dia = new AlertDialog.Builder(mContext).create();
        dia.show();

        Window win = dia.getWindow();
        win.setContentView(R.layout.dialog_happyscratch_yes

        );

        TextView diamond = (TextView) win.findViewById(R.id.msg2);
        if (diamond != null) {
            diamond.setText(" x " + diamondCount);
        }

        View getDiamond = win.findViewById(R.id.btn_getdiamond);
        AppUtils.setClickZoomEffect(getDiamond);
        getDiamond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStateForGetDiamond(dia);
            }
        });
        View share = win.findViewById(R.id.btn_share);
        AppUtils.setClickZoomEffect(share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.shareIME();
            }
        });

        View exit = win.findViewById(R.id.happyScratch_exit);
        AppUtils.setClickZoomEffect(exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStateForGetDiamond(dia);
            }
        });
        dia.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                checkStateForGetDiamond(dia);
            }
        });
        dia.setOnDismissListener(mDialogDismissed);
    }


    /**
     * Same layout pattern as the diamond dialog; scratch-again, exit and cancel all go through
     * checkStateForGetNothing.
     */
    private void showGetNoDiamondDialog() {
        if (isDestroyed)
            return;
        isDialogShowing = true;
        final AlertDialog alert = new AlertDialog.Builder(mContext).create();
        alert.show();

        Window win = alert.getWindow();
        win.setContentView(R.layout.dialog_happy_scratch_no);

        View scratchAagin = win.findViewById(R.id.btn_scratchAgain);
        AppUtils.setClickZoomEffect(scratchAagin);
        scratchAagin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStateForGetNothing(alert);
            }
        });
        View share = win.findViewById(R.id.btn_share);
        AppUtils.setClickZoomEffect(share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.shareIME();
            }
        });

        View exit = win.findViewById(R.id.happyScratch_exit);
        AppUtils.setClickZoomEffect(exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStateForGetNothing(alert);
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                checkStateForGetNothing(alert);
            }
        });
        alert.setOnDismissListener(mDialogDismissed);
    }

    /**
     * After flipping cards, GETING_REWARD means the prefetch is still running, so the loading view
     * blocks until its callback dismisses it. GETING_REWARD_ERROR shows the loading view and
     * fetches again; getRewardInfo does not add a second view because mLoadingView is already set.
     * Other states need nothing.
     */
    private void checkStateForGetNothing(AlertDialog alert) {
        if (alert != null) {
            alert.dismiss();
        }
        changeContainer();
        switch (mState) {
            case STATE.GETING_REWARD:
                if (mLoadingView == null) {
                    mLoadingView = new LittleGameLoadingView(mContext, false);
                }
                mLoadingView.show();
                break;
            case STATE.GETING_REWARD_ERROR:
                if (mLoadingView == null) {
                    mLoadingView = new LittleGameLoadingView(mContext, false);
                }
                mLoadingView.show();
                getRewardInfo();
                break;

        }
    }

    /**
     * Counterpart for the diamond dialog, keyed on the submit states. ONSUBMIT waits behind the
     * loading view, and ONSUBMIT_ERROR shows it and resubmits.
     */
    private void checkStateForGetDiamond(AlertDialog alert) {
        alert.dismiss();
        changeContainer();
        switch (mState) {
            case STATE.ONSUBMIT:
                if (mLoadingView == null) {
                    mLoadingView = new LittleGameLoadingView(mContext, false);
                }
                mLoadingView.show();
                break;
            case STATE.ONSUBMIT_ERROR:
                if (mLoadingView == null) {
                    mLoadingView = new LittleGameLoadingView(mContext, false);
                }
                mLoadingView.show();
                Log.e(TAG, "#submitNotFinished!");
                submitRewardInfo();
                break;

        }
    }

    /**
     * The tomorrow button finishes the hosting activity. Exit and cancel only flip to the next
     * card.
     */
    private void showOutOfScratchDialog() {
        if (isDestroyed)
            return;
        isDialogShowing = true;
        final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.show();
        Window win = alertDialog.getWindow();
        win.setContentView(R.layout.dialog_happy_scratch_out);
        View tomorrow = win.findViewById(R.id.btn_tomorrow);
        AppUtils.setClickZoomEffect(tomorrow);
        tomorrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                getActivity().finish();
            }
        });
        View exit = win.findViewById(R.id.happyScratch_exit);
        AppUtils.setClickZoomEffect(exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                changeContainer();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                alertDialog.dismiss();
                changeContainer();
            }
        });
        alertDialog.setOnDismissListener(mDialogDismissed);
    }


    /**
     * Links the page's scratch cover to this fragment and to the page's scratch_msg view; a page
     * without a cover is skipped.
     */
    private void setScratchEndListener(View view) {
        CustomScratchView viewById = (CustomScratchView) view.findViewById(R.id.scratch_cover);
        if (viewById != null) {
            viewById.setScratchEndListener(this, view.findViewById(R.id.scratch_msg));
        }
    }

    /**
     * Returns the cover of the page the flipper is showing, or null before mViewFlipper is
     * assigned.
     */
    private CustomScratchView getCurrentScratchView() {
        CustomScratchView scratchView;
        if (mViewFlipper != null) {
            int i = mViewFlipper.getDisplayedChild();
            scratchView = getScratchViewByIndex(i);
        } else {
            scratchView = null;
        }
        return scratchView;
    }

    /**
     * Returns null when the flipper is missing, when the index is past the child count (for
     * example index 1 before the second page is inflated), or when the page has no cover.
     */
    private CustomScratchView getScratchViewByIndex(int i) {
        CustomScratchView scratchView;
        if (mViewFlipper != null && i < mViewFlipper.getChildCount()) {

            View newContainer = mViewFlipper.getChildAt(i);

            CustomScratchView scratch_cover = (CustomScratchView) newContainer.findViewById(R.id.scratch_cover);
            if (scratch_cover != null) {
                scratchView = scratch_cover;
            } else {
                scratchView = null;
            }
        } else {
            scratchView = null;
        }
        return scratchView;
    }

    /**
     * Writes the reward into the visible card; if there is none, it is only logged.
     */
    private void setRewardDiamond(int diamond) {
        CustomScratchView scratchView = getCurrentScratchView();
        if (scratchView != null) {
            scratchView.setRewardDianond(diamond);
        } else {
            Log.e(TAG, "#setRewardDiamond:failed!");
        }
    }

    /**
     * A new fetch starts only when no loading view exists, so repeated failure reports while one
     * fetch is already blocking the screen do nothing.
     */
    @Override
    public void onGetRewardFailed() {
        if (AppUtils.getNetWorkConnectType() == 0) {
            ToastView.show(R.string.msg_no_network);
        } else {
            if (mLoadingView == null) {
                mLoadingView = new LittleGameLoadingView(mContext, false);
                mLoadingView.show();
                getRewardInfo();
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroyed = true; //避免由于activity意外onDestroy后弹出dialog
        // Unregisters the listener added in initDiamondChangedListener.
        EventDispatcher.removeListener("USERINFO_CHANGED", mDiamondsListener);
    }

    /**
     * States are compared only for equality, so the numeric order carries no meaning. The default
     * mState of 0 matches none of them, which lets the first getRewardInfo pass its TIMES_OUT
     * check.
     */
    public interface STATE {
        int GETING_REWARD = 1;

        int GETING_REWARD_ERROR = 2;
        int DONE = 6; //奖励已领取，并成功提交

        int ONSUBMIT = 3; //正在提交
        int ONSUBMIT_ERROR = 4; //提交出错

        int NO_NET = 5;
        int TIMES_OUT = 7;
    }


    public boolean onBack() {

        return !isDialogShowing;
    }
}
