/*
 * Lays out nine card views from a DrawAdapter in a 3×3 grid and runs a flip-card prize round on
 * them, with STATE_POKER as the shared phase that gates clicks and each animation step. A round
 * starts when pokerMoveToCenter gathers the cards onto the centre cell step by step through the
 * overridden invalidate. A staggered shuffle animation with a looping sound follows, then the
 * cards slide back to the positions onLayout recorded, leaving the state BACK. A click in BACK
 * asks the OnDrawGameListener for the prize, flips that card face up, then flips the other eight
 * to show the remaining prizes, and the last of those flips calls onFlipCardReq. The caller
 * answers with onFlipCardOver, which may open the reward dialog, and the card's again button flips
 * every card back so the cycle repeats from the gathering step.
 */
package com.selmetix.chesshall.littlegames.flipcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.littlegames.CustomImageView;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.custom.StrokeTextView;
import com.selmetix.chesshall.view.custom.ToastView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * Children are placed in row-major order, and index 4 is used as the centre cell, so the code
 * relies on the 3×3 grid given by mColumn and mRow.
 */
public class DrawGameView extends ViewGroup {

    /**
     * 动画帧数
     */
    public static final int FRAME_COUNT = 90;
    /**
     * Log tag, used when a card is clicked while no listener is set.
     */
    private static final String TAG = DrawGameView.class.getSimpleName();
    /**
     * Values held in STATE_POKER. While REF_ING, TRUE_BACK_ING or TRUE_FRONT_ING is set, card
     * clicks do nothing; SUBMITTING blocks the again button unless the connection type is 0.
     */
    public final int STATE_POKER_BACK = 1;//扑克背面
    public static final int STATE_POKER_FRONT = 2;//扑克正面
    public static final int STATE_POKER_REF_ING = 3;//RefAnim中
    public static final int STATE_POKER_TRUE_BACK_ING = 4;//扑克翻转中（正面转背面）
    public static final int STATE_POKER_TRUE_FRONT_ING = 5;//扑克翻转中（背面转正面）
    public static final int STATE_POKER_SUBMITTING = 6;//扑克提交
    public static final int STATE_POKER_SUBMIT_FAILED = 7;//扑克提交失败
    public static final int EXIT = 8;//退出游戏
    private DrawAdapter mAdapter;
    /**
     * Shuffled positions, as strings, into the prize list for the eight unselected cards;
     * randomizeInPlace builds it and lookForEvery reads it in order.
     */
    String value[];
    /**
     * Comma-terminated list of all nine positions; the selected position is cut out of it before
     * shuffling.
     */
    String sortStr;
    /**
     * Counts animation endings in TurnFrontListener; pokerMoveFrame resets it to 0 on each step,
     * and the eleventh ending calls invalidate.
     */
    private int count = 0;
    /**
     * Step counter shared by the gather (updateLayout) and the return (pokerMoveFrame);
     * pokerMoveEnd resets it when either one finishes.
     */
    private int mFrameIndex;//动画帧数
    private Interpolator mInterpolator;//补间器
    /**
     * Three by three must match the adapter's nine cards, since updateLayout uses child 4 and
     * sortStr lists positions 0 to 8.
     */
    private int mColumn = 3, mRow = 3;//表格的列数/行数
    /**
     * Left/top of child 4, captured on the first gather and reused afterwards as the point every
     * card slides to.
     */
    private int centerX, centerY;//中心点
    /**
     * Cell size, computed once in onLayout and reused for every manual layout during the moves.
     */
    private int oneWidth, oneHeight;//单个格子的宽高
    /**
     * Sample IDs returned by SoundPool.load in init; mShuffleStopID, declared below, keeps the
     * stream ID of the looping shuffle sound so it can be stopped.
     */
    private int mFlipLoadID;
    private int mShuffleLoadID;
    private OnDrawGameListener mOnDrawGameListener;
    /**
     * Current phase of the round; 0 is the state before the first gather.
     */
    private int STATE_POKER = 0;//初始状态
    /**
     * Prize fetched when the card was clicked; the again button and case 4 check it before a new
     * round may begin.
     */
    private Models.RewardItem mRewardItem;
    /**
     * Card the player clicked; clearAnim leaves its animation in place.
     */
    private View clickView;
    /**
     * Read by onBack to report whether the reward dialog is open.
     */
    private boolean isDialogShowing = false;
    /**
     * Set by onBack; once true, showRewardDialog returns without opening anything.
     */
    private boolean isDestroyed = false;
    /**
     * Reused Point that receives the display size for the diamond margin choice.
     */
    private Point displayMetics;

    public DrawGameView(Context context) {
        super(context);
        init(context);
    }

    public DrawGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawGameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Plays the shuffle and flip samples loaded in init.
     */
    public SoundPool mSoundPool;
    /**
     * isMove makes the overridden invalidate advance one move step per call; isZoom picks the
     * gather (true) or the return home (false).
     */
    private boolean isMove = false;//是否移动中
    private boolean isZoom;//是否放大中
    private int mShuffleStopID;

    /**
     * SoundPool.load works asynchronously, so a play call made before loading has finished does
     * not sound.
     */
    private void init(Context context) {
        mInterpolator = new LinearInterpolator();
        // At most two streams at once, so the looping shuffle and a flip sound can overlap.
        mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 5);
        mShuffleLoadID = mSoundPool.load(context, R.raw.shuffle, 1);
        mFlipLoadID = mSoundPool.load(context, R.raw.flip, 1);
    }

    /**
     * View 尺寸
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs only while either cell dimension is still 0, so later layout passes reuse the size.
        // For example, a width of 1080 gives (1080 − 40) / 3 = 346 px per column, and a height of
        // 950 gives (950 − 50) / 3 = 300 px per row.
        if (oneWidth == 0 || oneHeight == 0) {
            int mHeight = getHeight() - 50;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Displays under 900 px tall subtract only 40 px from the height instead of 50.
            if (dm.heightPixels < 900) {
                mHeight = getHeight() - 40;
            }
            oneWidth = (getWidth() - 20 - 20) / mColumn;
            oneHeight = mHeight / mRow;
        }

        // Child i goes to row i / 3, column i % 3. For example, with the sizes above, i = 7 lands
        // at row 2, column 1, so left = 346 + 20 = 366 and top = 2 × 300 + 5 = 605.
        for (int i = 0; i < getChildCount(); i++) {
            View tempView = getChildAt(i);
            int currentIndexRow = i / mColumn;
            int currentIndexColum = i % mColumn;
            int mTop = oneHeight * currentIndexRow + 5;
            int mLeft = oneWidth * currentIndexColum + 20;
            tempView.layout(mLeft, mTop, mLeft + oneWidth, mTop + oneHeight);
            // The plain tag is the position the click handler reads. The two keyed tags store the
            // home left/top that pokerMoveFrame slides each card back to; the resource IDs serve
            // only as distinct tag keys.
            tempView.setTag(i);
            tempView.setTag(R.string.action_settings, mLeft);
            tempView.setTag(R.string.app_name, mTop);
        }
    }

    /**
     * View 尺寸
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with exact cell sizes taken from the full spec minus 40 px across
        // and 50 px down; onLayout works out its own cell size, which is the one used for placing
        // and moving.
        int count = getChildCount();
        int mWidth = MeasureSpec.getSize(widthMeasureSpec);
        int mHeight = MeasureSpec.getSize(heightMeasureSpec);


        // A zero width or height skips child measuring and leaves sizing to the default.
        if (mWidth > 0 && mHeight > 0) {
            mWidth = mWidth - 20 - 20;
            mHeight = mHeight - 40 - 10;
            int oneWidth = mWidth / mColumn;
            int oneHeight = mHeight / mRow;

            int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(oneHeight, MeasureSpec.EXACTLY);
            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(oneWidth, MeasureSpec.EXACTLY);
            for (int i = 0; i < count; i++) {
                View view = getChildAt(i);
                // Hidden children are not measured.
                if (view.getVisibility() == VISIBLE) {
                    view.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Setting the adapter immediately creates the card views and adds them through
     * initPokerClickListener.
     */
    public void setAdapter(DrawAdapter mAdapter) {
        this.mAdapter = mAdapter;
        initPokerClickListener();
    }

    private void initPokerClickListener() {
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // getChildAt(i) is passed as the view to reuse; before any card has been added it
                // is null.
                View view = mAdapter.getView(i, getChildAt(i), null);
                // Position tag read by the click handler; onLayout writes the same value again.
                view.setTag(i);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks are dropped while a shuffle or a flip is running.
                        if (STATE_POKER == STATE_POKER_REF_ING
                                || STATE_POKER == STATE_POKER_TRUE_BACK_ING
                                || STATE_POKER == STATE_POKER_TRUE_FRONT_ING) {
                            return;
                        }
                        // Only in BACK is a card picked: the listener learns the position and
                        // supplies its prize before any animation starts.
                        if (STATE_POKER == STATE_POKER_BACK) {
                            clickView = v;
                            if (mOnDrawGameListener != null) {
                                //记录点击位置
                                int index = (Integer) v.getTag();
                                mOnDrawGameListener.setSelectedIndex(index);
                                //对空指针做处理...-_-!!!
                                mRewardItem = mOnDrawGameListener.getSelectedContext();
                                if (mRewardItem != null) {
                                    // TRUE_FRONT_ING blocks further clicks. The first half,
                                    // back_scale_zoom, ends in case 0, which shows the face and
                                    // the again button; the second half, front_zoom, ends in case
                                    // 1, which flips the other cards.
                                    STATE_POKER = STATE_POKER_TRUE_FRONT_ING;
                                    //执行动画
                                    turnPoker(true, v, mRewardItem, R.anim.back_scale_zoom, R.anim.front_zoom, 0, 1, View.VISIBLE);
                                } else {
                                    mOnDrawGameListener.onGetPrizeFailed();
                                }
                            } else {
                                Log.e(TAG, "#mOnDrawGameListener = null");
                            }

                        } else if (STATE_POKER == 0) {
                            if (mOnDrawGameListener != null) {
                                mOnDrawGameListener.onGetPrizeFailed();
                            }
                        }
                    }
                });
                addView(view);
            }
        }
    }

    /**
     * poker移动
     * 移动到指定点
     */
    public void pokerMoveToCenter() {
        // Starts the gather only from the initial state or after a flip-back, since case 4 sets
        // REF_ING; other states ignore the call.
        if (STATE_POKER == 0 || STATE_POKER == STATE_POKER_REF_ING) {
            isMove = true;
            isZoom = true;
            invalidate();
        }
    }

    /**
     * poker移动
     * 移动到原位置
     */
    private void pokerMoveBack() {
        // Return home: pokerMoveFrame steps the cards toward their tagged positions and sets BACK
        // when done.
        isMove = true;
        isZoom = false;
        invalidate();
    }

    /**
     * 执行放大动画
     * （中间的位置）
     */
    public void updateLayout() {
        // The centre is captured once, from child 4's position at the first gather, which is its
        // home cell.
        if (centerX == 0) {
            View centerView = getChildAt(4);
            centerX = centerView.getLeft();
            centerY = centerView.getTop();
        }
        Interpolator interpolator = mInterpolator;
        if (mFrameIndex < FRAME_COUNT) {
            // Fraction for this step: frame 0 gives 1/90 and frame 89 gives 90/90 = 1. It applies
            // to the distance left from each card's current position, so cards cover more ground
            // early, and the last step lands exactly on the centre.
            float partTime = 1.0f * (mFrameIndex + 1) / FRAME_COUNT;
            partTime = interpolator.getInterpolation(partTime);
            for (int i = 0; i < getChildCount(); i++) {
                View mPokerView = getChildAt(i);
                int mStartX = mPokerView.getLeft();
                int mEndX = centerX;
                int mStartY = mPokerView.getTop();
                int mEndY = centerY;
                int mMoveX = mStartX + (int) ((mEndX - mStartX) * partTime);
                int mMoveY = (int) ((mEndY - mStartY) * partTime) + mStartY + getPaddingTop();
                mPokerView.layout(mMoveX, mMoveY, mMoveX + oneWidth, mMoveY + oneHeight);
            }
        } else {
            // The call after the last step ends the move and starts the shuffle.
            pokerMoveEnd();
            //poke ref
            refAnim();
        }
        mFrameIndex++;
    }

    /**
     * 发送延迟处理
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0, sent 200 ms after a flip-back, starts the gather. Message 1, sent by
            // refAnim, ends the shuffle only if no other state has taken over meanwhile.
            int pokerState = getPokerState();
            switch (msg.what) {
                case 0:
                    pokerMoveToCenter();
                    break;
                case 1:
                    if (pokerState == STATE_POKER_REF_ING) {
                        stopRefAndMoveBack();
                    }
                    break;
            }
        }
    };

    /**
     * ref animation
     */
    private void refAnim() {
        // Sets REF_ING first, so cards ignore clicks; message 1, queued at the end of this method
        // for 1000 ms later, ends the shuffle only if the state is still REF_ING.
        STATE_POKER = STATE_POKER_REF_ING;
        int size = getChildCount();
        // Cards are scheduled from last to first, 100 ms apart; with nine cards, child 8 starts at
        // 0 ms and child 0 at 800 ms.
        for (int i = size - 1; i >= 0; i--) {
            final View view = getChildAt(i);
            final int index = i;
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation refAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.ref);
                    refAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The shuffle sound loops (−1) from the first card's start and is
                            // stopped when the last card, child 0, starts.
                            if (index == size - 1) {
                                mShuffleStopID = mSoundPool.play(mShuffleLoadID, 1.0f, 1.0f, 0, -1, 1);
                            }
                            if (index == 0) {
                                mSoundPool.stop(mShuffleStopID);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }
                    });
                    view.setAnimation(refAnimation);
                }
            }, 100 * (size - 1 - i));
        }

        //发送延迟处理
        mHandler.sendEmptyMessageDelayed(1, 1000);
    }

    /**
     * stop ref and poker move back
     */
    public void stopRefAndMoveBack() {
        // The return move and the removal of animations run side by side; animations are cleared
        // in the same last-to-first order with 100 ms gaps as they were started.
        pokerMoveBack();
        for (int i = 0; i < getChildCount(); i++) {
            final View view = getChildAt(i);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation animation = view.getAnimation();
                    if (animation != null) {
                        animation.cancel();
                    }
                    view.setAnimation(null);
                }
            }, 100 * (getChildCount() - 1 - i));
        }
    }

    /**
     * POKER移动过程
     */
    private void pokerMoveFrame() {
        // Same stepping as updateLayout, but each card's target is its home left/top from the
        // keyed tags; the final step sets BACK so cards become clickable.
        Interpolator interpolator = mInterpolator;
        if (mFrameIndex < FRAME_COUNT) {
            float partTime = 1.0f * (mFrameIndex + 1) / FRAME_COUNT;
            partTime = interpolator.getInterpolation(partTime);
            // count is cleared on every step, so the eleven-endings trigger counts only endings
            // since the latest step.
            count = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View mPokerView = getChildAt(i);
                int mStartX = mPokerView.getLeft();
                int mEndX = (Integer) mPokerView.getTag(R.string.action_settings);
                int mStartY = mPokerView.getTop();
                int mEndY = (Integer) mPokerView.getTag(R.string.app_name);
                int mMoveX = mStartX + (int) ((mEndX - mStartX) * partTime);
                int mMoveY = (int) ((mEndY - mStartY) * partTime) + mStartY + getPaddingTop();
                mPokerView.layout(mMoveX, mMoveY, mMoveX + oneWidth, mMoveY + oneHeight);
            }
        } else {
            // 执行结束
            STATE_POKER = STATE_POKER_BACK;
            pokerMoveEnd();
        }
        mFrameIndex++;
    }


    /**
     * POKER移动过程结束
     */
    private void pokerMoveEnd() {
        // Clearing isMove stops the invalidate loop.
        mFrameIndex = 0;
        isMove = false;
    }


    /**
     * 移动过程
     */
    public void invalidate() {
        // While a move runs, each call moves the cards one step, and postInvalidate schedules
        // another invalidate, so the steps run as a chain until pokerMoveEnd clears isMove.
        if (isMove) {
            if (isZoom) {
                updateLayout();
            } else {
                pokerMoveFrame();
            }
            postInvalidate();
        } else {
            super.invalidate();
        }
    }

    /**
     * 查看每一张Poker翻转动画
     */
    private void lookForEvery(ArrayList<Models.RewardItem> mValues, View rootView, int selectIndex) {
        // index walks value only for unselected cards. For example, with selectIndex 4, cards
        // 0,1,2,3,5,6,7,8 take the prizes at value[0]..value[7], and only the card given value[7]
        // passes nType 2, so its second half ends in case 2 and starts the submission.
        int index = 0;
        sortStr = "0,1,2,3,4,5,6,7,8,";
        randomizeInPlace(mValues, selectIndex);
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View childAt = getChildAt(i);
            View view = mAdapter.getView(i, childAt, null);
            if (i != selectIndex) {
                // Unselected cards use the plain animations and keep the again button GONE; nType
                // −1 means their second half has no listener.
                turnPoker(false, view, mValues.get(Integer.parseInt(value[index])), R.anim.back_scale, R.anim.front, 0, index == value.length - 1 ? 2 : -1, View.GONE);
                index++;
            }
        }
    }

    /**
     * Finds the first entry equal to the selected prize. That entry is given the content of the
     * entry at selectIndex, and the entry at selectIndex is given the selected prize, so that
     * position shows what the player won.
     */
    private void randomizeInPlace(ArrayList<Models.RewardItem> mValues, int selectIndex) {
        Models.RewardItem reward = mOnDrawGameListener.getSelectedContext();
        for (Models.RewardItem item : mValues) {
            boolean isEqual = item.isEqualsTo(reward);
            if (isEqual) {
                Models.RewardItem temp = mValues.get(selectIndex);
                item.setContent(temp);
                temp.setContent(reward);
                break;
            }
        }
        // Removes the selected position: for example, selectIndex 4 turns "0,1,2,3,4,5,6,7,8,"
        // into "0,1,2,3,5,6,7,8,". split drops the trailing empty field, leaving 8 entries;
        // positions are single digits, so "4," cannot match inside another number.
        String sub = selectIndex + ",";
        String temp = sortStr;
        temp = temp.replace(sub, "");
        value = temp.split(",");
        // Seeded with the current second (0–59), then six passes of len random swaps, which is 48
        // swaps for 8 entries; a swap that picks the same slot twice changes nothing.
        Random rand = new Random(Calendar.getInstance().get(Calendar.SECOND));
        int len = value.length;
        for (int d = 0; d < 6; d++) {
            for (int index = 0; index < len; index++) {
                int random1 = (int) (rand.nextDouble() * len);
                int random2 = (int) (rand.nextDouble() * len);
                String t = value[random1];
                value[random1] = value[random2];
                value[random2] = t;
            }
        }
    }

    /**
     * 获取当前状态
     */
    public int getPokerState() {
        return STATE_POKER;
    }

    /**
     * Returns the value just stored.
     */
    public int setPokerState(int state) {
        return STATE_POKER = state;
    }

    /**
     * 所有poker从正面翻回背面
     */
    public void turnBackFromFront(View selView) {
        // Every card flips back: the clicked one with the zoom_two animations and the others with
        // the plain ones, all with no prize and the again button GONE, so each second half ends in
        // case 4.
        STATE_POKER = STATE_POKER_TRUE_BACK_ING;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            int fanimId, banimId;
            if (view.equals(selView)) {
                fanimId = R.anim.back_scale_zoom_two;
            } else {
                fanimId = R.anim.back_scale;
            }
            banimId = view.equals(selView) ? R.anim.front_zoom_two : R.anim.front;
            turnPoker(false, view, null, fanimId, banimId, 0, 4, View.GONE);
        }
    }

    public void setOnDrawGameListener(OnDrawGameListener mOnDrawGameListener) {
        this.mOnDrawGameListener = mOnDrawGameListener;
    }

    //执行扑克翻转动画
    private void turnPoker(boolean isSelect, View view, Models.RewardItem reward, int fanimId, int banimId, int type, int nType, int bVis) {
        Animation mScaleAnimation = AnimationUtils.loadAnimation(getContext(), fanimId);
        mScaleAnimation.setAnimationListener(new TurnFrontListener(isSelect, view, reward, type, banimId, bVis, nType));
        view.startAnimation(mScaleAnimation);
    }

    /**
     * Removes animations from every card except clickView, so the clicked card keeps its held
     * zoom; if no card was clicked, all are cleared.
     */
    private void clearAnim() {
        for (int i = 0; i < getChildCount(); i++) {
            final View view = getChildAt(i);
            boolean b = clickView == null ? true : !view.equals(clickView);
            if (b) {
                view.setAnimation(null);
            }
        }
        System.gc();
    }

    //真正的背面翻转
    private void trueOtherHalf(View rootView, View poker, int animId, int type, int nType) {
        // Second half of a flip. With type −1 no listener is set, so that card ends silently;
        // otherwise its ending runs case type. setFillAfter holds the last frame, so the card
        // keeps its final scale.
        Animation eanimation = AnimationUtils.loadAnimation(getContext(), animId);
        if (type != -1) {
            eanimation.setAnimationListener(new TurnFrontListener(false, rootView, null, type, -1, View.GONE, nType));
        }
        eanimation.setFillAfter(true);
        rootView.startAnimation(eanimation);
    }

    /**
     * One listener per animation half: mType selects the action when it ends, and mNType is passed
     * on as the type of the second half's listener.
     */
    private class TurnFrontListener implements Animation.AnimationListener {
        private View mView;
        private int mType;
        private int mAnimId;
        private Models.RewardItem mReward;
        private View mPoker;
        private CustomImageView mPokerImg;
        private ImageView mBtnAgain;
        private int mBtnVisibility;
        private int mNType;
        private View mContainerPhonecard;
        private View mContainerDiamond;
        private boolean mIsSelected;

        public TurnFrontListener(boolean isSelect, View view, Models.RewardItem reward, int type, int animId, int bvis, int nType) {
            mView = view;
            // Sub-views come from keyed tags on the card view; the numeric keys must match those
            // used when the card views were built.
            mPoker = (View) view.getTag(555819296);
            mPokerImg = (CustomImageView) view.getTag(555819297);
            mBtnAgain = (ImageView) view.getTag(555819298);
            mContainerPhonecard = (View) view.getTag(555819299);
            mContainerDiamond = (View) view.getTag(555819300);
            mType = type;
            mAnimId = animId;
            mReward = reward;
            mBtnVisibility = bvis;
            mNType = nType;
            mIsSelected = isSelect;
        }

        @Override
        public void onAnimationEnd(Animation anim) {
            switch (mType) {
                case 0:
                    // A prize shows the face side; a null prize, as in a flip-back, shows the back
                    // side instead.
                    if (mReward != null) {
                        mSoundPool.play(mFlipLoadID, 1.0f, 1.0f, 0, 0, 1);
                        mPoker.setVisibility(View.VISIBLE);
                        mPokerImg.setImageResource(R.drawable.flipcard_poker_picked);
                        mView.findViewById(R.id.pokerBack).setVisibility(View.INVISIBLE);

                        // Type 0 shows the diamond container with its count; types 1 and 2 show
                        // the phone-card container with their own image, stroke colour and title;
                        // any other type leaves both containers as they were.
                        switch (mReward.type) {
                            case 0://钻石
                                mContainerDiamond.setVisibility(View.VISIBLE);
                                mContainerPhonecard.setVisibility(View.INVISIBLE);

                                TextView diamondNum = (TextView) mPoker.findViewById(R.id.diamond_num);
                                diamondNum.setText(" x " + mReward.num + " ");
                                MarginLayoutParams layoutParamsDiamond = (MarginLayoutParams) diamondNum.getLayoutParams();
                                // mBtnVisibility 0 equals View.VISIBLE, so this branch covers the
                                // selected card with its again button; displays at least 1080 px
                                // tall get a bottom margin of 45 instead of 30.
                                if (mIsSelected && mBtnVisibility == 0) {
                                    if (displayMetics == null) {
                                        displayMetics = new Point();
                                    }
                                    ((Activity) getContext()).getWindowManager().getDefaultDisplay().getSize(displayMetics);
                                    if (displayMetics.y >= 1080) {
                                        layoutParamsDiamond.bottomMargin = 45;
                                    } else {
                                        layoutParamsDiamond.bottomMargin = 30;
                                    }
                                    layoutParamsDiamond.topMargin = -4;
                                } else {
                                    layoutParamsDiamond.bottomMargin = 0;
                                    layoutParamsDiamond.topMargin = 0;
                                }

                                break;
                            case 1://移动话费
                                mContainerDiamond.setVisibility(View.INVISIBLE);
                                mContainerPhonecard.setVisibility(View.VISIBLE);

                                ImageView phonecardImgMobile = (ImageView) mContainerPhonecard.findViewById(R.id.img_phonecard);
                                phonecardImgMobile.setImageResource(R.drawable.flipcard_phonecard1);
                                StrokeTextView phonecardNumMobile = (StrokeTextView) mContainerPhonecard.findViewById(R.id.phonecard_num);
                                if (phonecardNumMobile != null) {
                                    phonecardNumMobile.setText(" ¥" + mReward.num + " ");
                                    phonecardNumMobile.setStrokeColor(0xFF076FB2);
                                }
                                TextView phonecardTitleMobile = (TextView) mContainerPhonecard.findViewById(R.id.phonecard_title);
                                if (phonecardTitleMobile != null) {
                                    phonecardTitleMobile.setText(" " + getContext().getResources().getString(R.string.title_flipcard_chinamobile) + " ");
                                    phonecardTitleMobile.setTextColor(0xFF5EE6ED);
                                }
                                if (mIsSelected && mBtnVisibility == 0) {
                                    MarginLayoutParams layoutParamsPhonecardMobile = (MarginLayoutParams) mContainerPhonecard.getLayoutParams();
                                    layoutParamsPhonecardMobile.bottomMargin = 15;
                                } else {
                                    MarginLayoutParams layoutParamsPhonecardMobile = (MarginLayoutParams) mContainerPhonecard.getLayoutParams();
                                    layoutParamsPhonecardMobile.bottomMargin = 0;
                                }
                                break;

                            case 2://联通话费
                                mContainerDiamond.setVisibility(View.INVISIBLE);
                                mContainerPhonecard.setVisibility(View.VISIBLE);

                                ImageView phonecardImgLianTong = (ImageView) mContainerPhonecard.findViewById(R.id.img_phonecard);
                                phonecardImgLianTong.setImageResource(R.drawable.flipcard_phonecard2);
                                StrokeTextView phonecardNumLianTong = (StrokeTextView) mContainerPhonecard.findViewById(R.id.phonecard_num);
                                if (phonecardNumLianTong != null) {
                                    phonecardNumLianTong.setText(" ¥" + mReward.num + " ");
                                    phonecardNumLianTong.setStrokeColor(0xFF931208);
                                }
                                TextView phonecardTitleLianTong = (TextView) mContainerPhonecard.findViewById(R.id.phonecard_title);
                                if (phonecardTitleLianTong != null) {
                                    phonecardTitleLianTong.setText(" " + getContext().getResources().getString(R.string.title_flipcard_chinaunicom) + " ");
                                    phonecardTitleLianTong.setTextColor(0xFFEF7464);
                                }
                                if (mIsSelected && mBtnVisibility == 0) {
                                    MarginLayoutParams layoutParamsPhonecardLianTong = (MarginLayoutParams) mContainerPhonecard.getLayoutParams();
                                    layoutParamsPhonecardLianTong.bottomMargin = 15;
                                } else {
                                    MarginLayoutParams layoutParamsPhonecardLianTong = (MarginLayoutParams) mContainerPhonecard.getLayoutParams();
                                    layoutParamsPhonecardLianTong.bottomMargin = 0;
                                }
                                break;
                        }

                        // The again button gets a fresh listener on every face-up flip, bound to
                        // this card's view.
                        mBtnAgain.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // success becomes false when a submission is running, and the
                                // press is then ignored.
                                boolean success = true;
                                int netType = AppUtils.getNetWorkConnectType();
                                // For connection type 0 the state moves to FRONT unless a
                                // flip-back is already running, so a new round can begin without
                                // waiting for the submission.
                                if (netType == 0) {
                                    if (STATE_POKER != STATE_POKER_TRUE_BACK_ING) {
                                        STATE_POKER = STATE_POKER_FRONT;
                                    }
                                } else if (STATE_POKER == STATE_POKER_SUBMITTING) {
                                    success = false;
                                }
                                if (success) {
                                    if (mRewardItem != null) {
                                        if (STATE_POKER == STATE_POKER_FRONT) {
                                            STATE_POKER = STATE_POKER_TRUE_BACK_ING;
                                            //再次抽奖
                                            turnBackFromFront(mView);
                                        }
                                    } else {
                                        // With no prize from the click, error code 100, the same
                                        // daily-limit result onFlipCardOver checks, suppresses the
                                        // failure callback.
                                        int code = mOnDrawGameListener.onGetErrorCode();
                                        if (code != 100) {
                                            mOnDrawGameListener.onGetPrizeFailed();
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        mPoker.setVisibility(View.INVISIBLE);
                        mView.findViewById(R.id.pokerBack).setVisibility(View.VISIBLE);
                    }
                    // In both branches, the again button's visibility and the larger 1.05× card
                    // image follow bVis; the second half then starts with the next stage as its
                    // type.
                    mBtnAgain.setVisibility(mBtnVisibility);
                    if (mBtnVisibility == View.VISIBLE) {
                        mPokerImg.setImageResource(R.drawable.flipcard_pokerbig);
                        mPokerImg.setScaleX(1.05f);
                        mPokerImg.setScaleY(1.05f);
                    } else {
                        mPokerImg.setImageResource(R.drawable.flipcard_poker);
                        mPokerImg.setScaleX(1f);
                        mPokerImg.setScaleY(1f);
                    }
                    trueOtherHalf(mView, mPoker, mAnimId, mNType, -1);
                    break;
                case 1://看牌动画结束
                    // The selected card's second half is done, so the other cards are revealed;
                    // without a listener the position defaults to 0.
                    int index = 0;
                    if (mOnDrawGameListener != null) {
                        index = mOnDrawGameListener.getSelectedIndex();
                    }
                    lookForEvery(mAdapter.getCloneValues(), mView, index);
                    break;
                case 2://翻好牌，提交进度
                    // Runs when the last unselected card is done. In this class, SUBMITTING
                    // returns to FRONT through onFlipCardOver with a failure, the dialog's buttons
                    // or cancel, or the again button when the connection type is 0.
                    clearAnim();
                    if (mOnDrawGameListener != null) {
                        STATE_POKER = STATE_POKER_SUBMITTING;
                        mOnDrawGameListener.onFlipCardReq();
                    } else {
                        STATE_POKER = STATE_POKER_FRONT;
                    }
                    break;
                case 4://再次游戏翻背动画结束
                    clearAnim();
                    // REF_ING is a state pokerMoveToCenter accepts. Each card's ending replaces
                    // any pending message 0, so one is sent 200 ms after the last ending.
                    STATE_POKER = STATE_POKER_REF_ING;
                    if (mRewardItem != null) {
                        mHandler.removeMessages(0);
                        mHandler.sendEmptyMessageDelayed(0, 200);
                    }
                    break;
            }
            // With nine cards per stage, the eleventh ending since the last move step triggers an
            // invalidate.
            count++;
            if (count == 11) {
                invalidate();
            }
        }


        @Override
        public void onAnimationRepeat(Animation arg0) {

        }

        @Override
        public void onAnimationStart(Animation arg0) {

        }
    }

    /**
     * setSelectedIndex and getSelectedIndex keep the clicked position, getSelectedContext supplies
     * its prize, onFlipCardReq asks for the submission, and onGetErrorCode with onGetPrizeFailed
     * handle a missing prize.
     */
    public interface OnDrawGameListener {
        boolean onChildClick(View v);

        void onFlipCardReq();

        void setSelectedIndex(int index);

        int getSelectedIndex();

        Models.RewardItem getSelectedContext();

        void onGetPrizeFailed();

        int onGetErrorCode();
    }

    public void exitGame() {
        // EXIT matches neither click branch, so card clicks are ignored afterwards.
        STATE_POKER = EXIT;
    }

    public void onFlipCardOver(boolean isSuccess) {
        // Passes result 0, which is not the daily-limit code.
        onFlipCardOver(isSuccess, 0);
    }

    public void onFlipCardOver(boolean isSuccess, int result) {
        // Result 100 shows the daily-limit toast and leaves the state unchanged.
        if (result == 100) {//今天已经完成20次翻牌了，请明天再来吧
            ToastView.show("您今天已翻够20次，请明天再来吧。");
        } else {
            if (isSuccess) {
                showRewardDialog();
            } else {
                // A failed submission returns to FRONT, which lets the again button start a new
                // round.
                STATE_POKER = STATE_POKER_FRONT;
            }
        }
    }

    private void showRewardDialog() {
        if (isDestroyed) {
            return;
        } else {
            // isDialogShowing stays true until the dialog is dismissed.
            isDialogShowing = true;
            // The layout is set on the window after show(), because AlertDialog installs its own
            // content when first shown and would replace anything set earlier.
            final AlertDialog rewardDialog = new AlertDialog.Builder(getContext(), R.style.AppDialog_FullScreen).create();
            rewardDialog.show();
            // Touching outside does not close it; a cancel, such as the back key, is handled by
            // the cancel listener, which sets FRONT.
            rewardDialog.setCanceledOnTouchOutside(false);
            rewardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isDialogShowing = false;
                }
            });
            Window window = rewardDialog.getWindow();
            window.setContentView(R.layout.dialog_flipcard_reward);
            // The dialog shows the prize the listener reports at this moment; with none, it is
            // dismissed at once and the state is left as it was.
            Models.RewardItem rewardItem = mOnDrawGameListener.getSelectedContext();

            if (rewardItem != null) {
                View containerPhonecard = window.findViewById(R.id.content_phonecard);
                View containerDiamond = window.findViewById(R.id.container_diamond);

                switch (rewardItem.type) {
                    case 0:
                        containerDiamond.setVisibility(View.VISIBLE);
                        containerPhonecard.setVisibility(View.INVISIBLE);

                        TextView diamondNum = (TextView) window.findViewById(R.id.diamond_num);
                        if (diamondNum != null) {
                            diamondNum.setText(" X " + rewardItem.num + " ");
                        }
                        break;
                    case 1:
                        containerDiamond.setVisibility(View.INVISIBLE);
                        containerPhonecard.setVisibility(View.VISIBLE);

                        CustomImageView phonecardImgMobile = (CustomImageView) containerPhonecard.findViewById(R.id.img_phonecard);
                        if (phonecardImgMobile != null) {
                            phonecardImgMobile.setImageResource(R.drawable.flipcard_phonecard1);
                        }
                        StrokeTextView phonecardNumMobile = (StrokeTextView) containerPhonecard.findViewById(R.id.phonecard_num);
                        if (phonecardNumMobile != null) {
                            phonecardNumMobile.setText(" ¥" + rewardItem.num + " ");
                            phonecardNumMobile.setStrokeColor(0xFF076FB2);
                        }
                        TextView phonecardTitleMobile = (TextView) containerPhonecard.findViewById(R.id.phonecard_title);
                        if (phonecardTitleMobile != null) {
                            phonecardTitleMobile.setText(" " + getContext().getResources().getString(R.string.title_flipcard_chinamobile) + " ");
                            phonecardTitleMobile.setTextColor(0xFF5EE6ED);
                        }
                        break;
                    case 2:
                        containerDiamond.setVisibility(View.INVISIBLE);
                        containerPhonecard.setVisibility(View.VISIBLE);

                        CustomImageView phonecardImgUnicom = (CustomImageView) containerPhonecard.findViewById(R.id.img_phonecard);
                        if (phonecardImgUnicom != null) {
                            phonecardImgUnicom.setImageResource(R.drawable.flipcard_phonecard2);
                        }
                        StrokeTextView phonecardNumUnicom = (StrokeTextView) containerPhonecard.findViewById(R.id.phonecard_num);
                        if (phonecardNumUnicom != null) {
                            phonecardNumUnicom.setText(" ¥" + rewardItem.num + " ");
                            phonecardNumUnicom.setStrokeColor(0xFF931208);
                        }
                        TextView phonecardTitleUnicom = (TextView) containerPhonecard.findViewById(R.id.phonecard_title);
                        if (phonecardTitleUnicom != null) {
                            phonecardTitleUnicom.setText(" " + getContext().getResources().getString(R.string.title_flipcard_chinaunicom) + " ");
                            phonecardTitleUnicom.setTextColor(0xFFEF7464);
                        }
                        break;
                }

                View btnSure = window.findViewById(R.id.btn_sure);
                if (btnSure != null) {
                    AppUtils.setClickZoomEffect(btnSure);
                    btnSure.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            STATE_POKER = STATE_POKER_FRONT;
                            rewardDialog.dismiss();
                        }
                    });
                }

                View btnShare = window.findViewById(R.id.btn_share);
                if (btnShare != null) {
                    AppUtils.setClickZoomEffect(btnShare);
                    btnShare.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.shareIME();
                        }
                    });
                }


                rewardDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        STATE_POKER = STATE_POKER_FRONT;
                    }
                });
            } else {
                rewardDialog.dismiss();
            }
        }
    }

    /**
     * Marks the view as closing, so no later reward dialog opens.
     */
    public boolean onBack() {
        // After this, showRewardDialog returns early. The result is false while a dialog is
        // showing.
        isDestroyed = true;

        if (isDialogShowing) {
            return false;
        } else {
            return true;
        }
    }
}
