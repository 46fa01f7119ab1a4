/*
 * Base for short-lived animations drawn on a translucent SurfaceView placed above the window.
 * start spawns a worker thread that, each frame while the view is shown, locks the surface canvas,
 * clears it, applies the view's scale, lets the subclass draw in onUpdate, and posts the canvas,
 * then sleeps out the frame interval. end stops the loop and posts onAnimationEnd to the UI
 * thread, while surfaceDestroyed stops the worker and waits for it to finish.
 */
package com.selmetix.chesshall.view.anim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Process;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 基于SurfaceView的一次性动画视图基类
 * 
 */
public abstract class OneShotAnimationView extends SurfaceView implements SurfaceHolder.Callback,
        Runnable {
    
    public interface OnAnimationListener {
        void onAnimationEnd(OneShotAnimationView view);
    }
    
    private SurfaceHolder mHolder;
    
    /**
     * Volatile so the worker's identity check in run sees a thread replaced by a later start.
     */
    private volatile Thread mWorkerThread;
    
    /** 默认40ms一帧 */
    private int mFrameInterval = 40;
    
    private volatile boolean mIsRunning;
    
    private OnAnimationListener mListener;
    
    /** 自定义画笔 */
    private Paint paint;
    
    public OneShotAnimationView(Context context) {
        super(context);
        init();
    }
    
    public OneShotAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public OneShotAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        paint = new Paint();
        mHolder = this.getHolder();
        mHolder.addCallback(this);
        // A translucent format plus the clear in run lets the content under the view show through
        // undrawn areas.
        mHolder.setFormat(PixelFormat.TRANSLUCENT);
        this.setZOrderOnTop(true);
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {}
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Copied once so that interrupt and join act on the same thread even if start replaces the
        // field meanwhile.
        Thread worker = mWorkerThread;
        if (mIsRunning) {
            mIsRunning = false;
            // Non-null here because start assigns the thread before setting the flag.
            worker.interrupt();
        }
        if (worker != null) {
            boolean interrupted = false;
            // Joining keeps the surface from being torn down while the worker may still be drawing
            // into it; the loop retries join after interrupts.
            while (worker.isAlive()) {
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                // Restores the caller's interrupt status after the join loop has swallowed it.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Frame length in milliseconds; it is also the dt passed to onUpdate.
     */
    public void setFrameInterval(int ms) {
        mFrameInterval = ms;
    }
    
    public void start() {
        if (!mIsRunning) {
            // A fresh Thread each time, since a Thread cannot be started twice.
            mWorkerThread = new Thread(this);
            mIsRunning = true;
            mWorkerThread.start();
        }
    }
    
    public void end() {
        if (mIsRunning) {
            mIsRunning = false;
            // Wakes the worker from its sleep so it exits promptly; this also works when the
            // worker itself calls end from inside onUpdate.
            mWorkerThread.interrupt();
            
            // Posting runs the listener on the thread that owns the view, not on the worker.
            post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onAnimationEnd(OneShotAnimationView.this);
                    }
                }
            });
        }
    }
    
    public void setOnAnimationListener(OnAnimationListener listener) {
        mListener = listener;
    }
    
    @Override
    public void run() {
        /* 将该线程的优先级设为后台 */
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        
        // The identity check makes a thread from an earlier start exit once a newer start has
        // replaced mWorkerThread.
        while (mIsRunning && mWorkerThread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            
            // While the view is hidden the loop keeps ticking at the frame rate but draws nothing.
            if (isShown()) {
                try {
                    Canvas canvas = mHolder.lockCanvas();
                    if (canvas != null) {
                        
                        // 清理屏幕
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));// 清除下层画布内容
                        // CLEAR mode wipes the previous frame to full transparency before the
                        // subclass draws.
                        canvas.drawPaint(paint);
                        // 重新设置画笔模式
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                        
                        // Applies the view's scaleX and scaleY to the subclass drawing.
                        canvas.scale(getScaleX(), getScaleY());
                        
                        // dt is the configured interval, not the measured time since the last
                        // frame.
                        onUpdate(canvas, mFrameInterval);
                        
                        mHolder.unlockCanvasAndPost(canvas);
                    }
                } catch (Exception e) {
                }
            }
            /* 每完成一次绘制后，会控制动画频率 */
            long cost = System.currentTimeMillis() - start;
            // 调整时间间隔
            if (mFrameInterval > cost) {
                try {
                    // For example, with a 10 ms interval and a 4 ms frame, the worker sleeps 6 ms.
                    Thread.sleep(mFrameInterval - cost);
                } catch (InterruptedException e) {
                }
            }
        }
    }
    
    /**
     * 核心的绘制方法
     */
    abstract protected void onUpdate(Canvas canvas, float dt);
    
}
