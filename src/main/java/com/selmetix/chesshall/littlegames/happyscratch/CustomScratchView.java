/*
 * A scratch-card view: a scaled cover image is painted into an off-screen bitmap, and finger drags
 * erase strokes from it. After each move the same bitmap is posted to a background handler thread,
 * which counts fully transparent pixels in a centred region the size of the target TextView and
 * stores that fraction. On lift with at least 0.8 cleared, the listener receives the reward and
 * touches are ignored until setRewardDianond schedules the result text one second later, after
 * which reset() redraws the cover. A looping sound plays while the finger is moving.
 */
package com.selmetix.chesshall.littlegames.happyscratch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.util.AppUtils;

/**
 * Description: 中心区域的刮刮乐控件
 */
public class CustomScratchView extends View {
    private static final String TAG = CustomScratchView.class.getSimpleName();
    /**
     * Reference screen size; the scale factors are screen pixels divided by these, e.g. a
     * 1080x1920 screen gives 2.25 and 2.4.
     */
    private static final float WIDTH = 480;
    private static final float HEIGHT = 800.0f;

    private ScratchEnd scratchEndListener;   // 刮刮乐完成监听器
    private boolean isSoundOn;    // 声音是否开启
    private MyHandler mHandler;   // 处理bitmap的handler
    private Canvas tempCanvas;

    private float x, y, ox, oy;
    private Path mPath;
    private Paint mPaint;
    private Bitmap mBitmap;
    private DisplayMetrics mDisplayMetrics;
    private float mScaleX = 1.0f;
    private float mScaleY = 1.0f;
    private Context mContext;
    private HandlerThread mHandlerThread;
    private TextView mTargetView;  // 用来获得进度的textView

    /**
     * Written from the worker thread through setScratchPercentage and read in onTouchEvent.
     */
    private float mScratchPercentage = 0f; // 刮过的面积百分比
    /**
     * Set when a scratch completes and cleared by mTargetHandler once the result has been shown.
     */
    private boolean mIsOnScrolling; // 为true时忽略触摸,不能刮除
    private SoundPool mSoundPool;
    /**
     * These belong to this view's pool; -1 means no stream is playing.
     */
    private int scratchMusicPlayId = -1;
    private int scratchMusicLoadId;

    /**
     * After a completed scratch this returns to -1, so setRewardDianond must supply a new value
     * before the card can be scratched again.
     */
    private int mRewardDiamond = -1; // 砖石数量,-1表示获奖次数超过上限无效值
    /**
     * The previous touch point, used only to measure per-move distance for the sound.
     */
    private Position touchBtgin = new Position();


    /**
     * With no looper given, this handler binds to the constructing thread's looper. It runs one
     * second after setRewardDianond, shows the result (zero or less shows the encouragement text),
     * then restores the cover and re-enables touch.
     */
    private Handler mTargetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mRewardDiamond <= 0) { // 没有获取到钻石(该抽奖已经结束&未知错误)
                mTargetView.setText("继续努力！");
                if (mRewardDiamond < 0) {
                    Log.e(TAG, "##reward=-1");
                }
            } else
                mTargetView.setText("钻石x" + mRewardDiamond);
            reset();
            mIsOnScrolling = false;
        }
    };

    public CustomScratchView(Context context) {
        super(context);
        init(context);
    }

    public CustomScratchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomScratchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mDisplayMetrics = mContext.getResources().getDisplayMetrics();
        // At most one stream plays at a time.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        scratchMusicLoadId = mSoundPool.load(mContext, R.raw.scratch, 1);
        // The sound setting is read once here, so later changes are not seen by this instance.
        isSoundOn = AppUtils.getModelLoaderLocal().get(Models.SETTINGS_INFO, Models.SettingsInfo.class).isSoundOn;

        setScale();
        //init handler thread
        mHandlerThread = new HandlerThread("Blade_Scratch");
        mHandlerThread.start();
        mHandler = new MyHandler(mHandlerThread.getLooper());

        //init the mPath mPaint
        mPath = new Path();
        mPaint = new Paint();
        // DST_IN keeps the destination scaled by the source alpha, so a zero-alpha stroke clears
        // the cover to fully transparent pixels, which the worker counts.
        mPaint.setAlpha(0);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN)); //颜色的叠加方式
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        // With density 3 this gives 3 / 1.5 * 50 = 100 pixels.
        mPaint.setStrokeWidth((mDisplayMetrics.density / 1.5f) * 50);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        tempCanvas = new Canvas();

        //创建bitmap,设置背景图片,TODO:优化
        Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.scratch_cover);
        // ARGB_4444 keeps an alpha channel, which the transparency count depends on.
        mBitmap = Bitmap.createBitmap((int) (tempBitmap.getWidth() * mScaleX), (int) (tempBitmap.getHeight() * mScaleY), Bitmap.Config.ARGB_4444);
        tempCanvas.setBitmap(mBitmap);
        Matrix matrix = new Matrix();
        // The draw scale is scale * 1.5 / density; with density 3 and mScaleX 2.25 the image is
        // drawn at 1.125 times its decoded width.
        matrix.postScale(1.5f * mScaleX / mDisplayMetrics.density, 1.5f * mScaleY / mDisplayMetrics.density);
        tempCanvas.drawBitmap(tempBitmap, matrix, null);
    }

    private void playScratchSound() {
        if (isSoundOn && scratchMusicPlayId < 0) {
            scratchMusicPlayId = mSoundPool.play(scratchMusicLoadId, 1, 1, 0, -1, 1);
        }
    }

    private void stopScratchMusic() {
        //TODO:可以设置为播放一定时间暂停,免得两次播放中间没音
        if (mSoundPool != null && scratchMusicPlayId != -1) {
            mSoundPool.stop(scratchMusicPlayId);
            scratchMusicPlayId = -1;
        }
    }

    /**
     * Replaces mBitmap with a new one rather than clearing it, and resets the path so the next
     * move does not redraw old strokes onto the fresh cover.
     */
    public void reset() {
        mScratchPercentage = 0f;
        Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.scratch_cover);
        mBitmap = Bitmap.createBitmap((int) (tempBitmap.getWidth() * mScaleX), (int) (tempBitmap.getHeight() * mScaleY), Bitmap.Config.ARGB_4444);
        tempCanvas.setBitmap(mBitmap);
        Matrix matrix = new Matrix();
        matrix.postScale(1.5f * mScaleX / mDisplayMetrics.density, 1.5f * mScaleY / mDisplayMetrics.density);
        mPath.reset();
        tempCanvas.drawBitmap(tempBitmap, matrix, null);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        // Uses the same 1.5 / density factor as the matrix; a 900-pixel bitmap at density 3
        // measures 450.
        setMeasuredDimension((int) (width * 1.5f / mDisplayMetrics.density), (int) (height * 1.5f / mDisplayMetrics.density));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Quitting the worker drops any queued count messages; the pool is nulled so
        // stopScratchMusic skips it.
        if (mHandlerThread != null)
            mHandlerThread.quit();
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    /**
     * 设置X/Y轴缩放比例
     */
    private void setScale() {
        // These ratios size the cover bitmap and the draw matrix.
        mScaleX = mDisplayMetrics.widthPixels / WIDTH;
        mScaleY = mDisplayMetrics.heightPixels / HEIGHT;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are still consumed so nothing beneath reacts while the result is pending.
        if (mIsOnScrolling)
            return true;
        int action = event.getAction();
        // -1 means no valid reward; only touch-down reports it, so one drag triggers a single
        // callback.
        if (mRewardDiamond == -1) { // 刮刮乐奖励次数达到上限的处理
            if (scratchEndListener != null && action == MotionEvent.ACTION_DOWN)
                scratchEndListener.onGetRewardFailed();
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                playScratchSound();
                touchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                // The percentage comes from the last finished background count, so it can lag the
                // most recent moves.
                if (mScratchPercentage >= 0.8f && scratchEndListener != null) {
                    mIsOnScrolling = true;
                    scratchEndListener.onScratchEnd(mRewardDiamond);
                    mRewardDiamond = -1;
                }
                stopScratchMusic();
                break;
        }
        return true;
    }

    private void touchDown(MotionEvent event) {
        x = event.getX();
        ox = x;
        y = event.getY();
        oy = y;
        mPath.reset();
        // Restarting the path keeps separate touches from being joined by a stroke.
        mPath.moveTo(ox, oy);
        touchBtgin.x = x;
        touchBtgin.y = y;
    }

    private void touchMove(MotionEvent event) {
        x = event.getX();
        y = event.getY();
        // The control point is the midpoint, so each segment is straight. The whole path is
        // redrawn each move, which is harmless because clearing an already-clear pixel changes
        // nothing.
        mPath.quadTo((x + ox) / 2, (y + oy) / 2, x, y);
        tempCanvas.drawPath(mPath, mPaint);
        ox = x;
        oy = y;
        // A finger resting within 0.3 pixels of its last position silences the sound until it
        // moves again.
        double length = Math.sqrt(Math.pow(x - touchBtgin.x, 2) + Math.pow(y - touchBtgin.y, 2));
        if (length <= 0.3) {
            stopScratchMusic();
        } else {
            playScratchSound();
        }
        touchBtgin.x = x;
        touchBtgin.y = y;
        invalidate();

        // The bitmap itself is sent, not a copy; the worker locks on it while reading.
        Message message = mHandler.obtainMessage();
        message.obj = mBitmap;
        message.sendToTarget();
    }

    /**
     * Runs on the background thread and turns a bitmap snapshot into a cleared fraction.
     */
    class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bitmap tempBit = (Bitmap) msg.obj;
            if (tempBit != null) {
                synchronized (tempBit) {
                    //获取TextView的宽高,以便截取Bitmap中的像素
                    int tWidth = mTargetView.getWidth();
                    int tHeight = mTargetView.getHeight();
                    //获取mBitmap的宽高
                    int bWidth = tempBit.getWidth();
                    int bHeight = tempBit.getHeight();
                    int[] allpx = new int[tWidth * tHeight];
                    try {
                        // The offsets centre the region: a 900-pixel bitmap at density 3 gives 900
                        // / 2 = 450, and a 200-pixel TextView then starts at (450 - 200) / 2 =
                        // 125. If getPixels throws, the array keeps its zeros, which equal
                        // Color.TRANSPARENT.
                        tempBit.getPixels(allpx, 0, tWidth,
                                (int) ((bWidth / (mDisplayMetrics.density / 1.5f) - tWidth) / 2),
                                (int) ((bHeight / (mDisplayMetrics.density / 1.5f) - tHeight) / 2),
                                tWidth, tHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    float alphaPixels = 0;
                    int pixelsNum = allpx.length;
                    for (int pixel : allpx) {
                        // Only fully transparent pixels count, so the partially faded edges of a
                        // stroke are not included.
                        if (pixel == Color.TRANSPARENT) {
                            alphaPixels++;
                        }
                    }
                    // 设置进度
                    setScratchPercentage(alphaPixels / pixelsNum);
                }
            }
        }
    }

    /**
     * 位置坐标
     */
    private class Position {
        public float x = 0;
        public float y = 0;
    }

    /**
     * 设置刮奖百分比
     *
     * @param per 百分比
     */
    public void setScratchPercentage(float per) {
        if (per != mScratchPercentage)
            mScratchPercentage = per;
    }

    /**
     * 设置奖励钻石数
     *
     * @param rewardDiamond 奖励钻石
     */
    public void setRewardDianond(int rewardDiamond) {
        mRewardDiamond = rewardDiamond;
        // The one-second delay keeps the result from appearing immediately.
        mTargetHandler.sendEmptyMessageDelayed(0, 1000); // 结果显示时间为1s
    }

    /**
     * 获取砖石数
     *
     * @return number
     */
    public int getRewardDianond() {
        return mRewardDiamond;
    }

    /**
     * 设置刮奖结束监听器
     *
     * @param listener
     */
    public void setScratchEndListener(ScratchEnd listener, View textView) {
        this.scratchEndListener = listener;
        // The cast fails unless the passed view is a TextView.
        mTargetView = (TextView) textView;
    }
}
