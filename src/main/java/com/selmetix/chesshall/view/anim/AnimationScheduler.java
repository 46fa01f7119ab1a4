/*
 * Runs one shared background thread that drives frame callbacks for registered OnUpdateListener
 * objects at roughly 40 ms intervals. getInstance hands out the single instance and start launches
 * its loop. The loop blocks on the instance monitor while the listener queue is empty or
 * animations are paused; addAnimationUpdateListener and resumeAllAnimation notify that monitor to
 * wake it. Each pass calls onUpdate on the listeners in queue order on this one thread, then
 * sleeps whatever is left of the interval. end stops the loop and drops the singleton, so the next
 * getInstance builds a new thread, while the static listener queue is kept.
 */
package com.selmetix.chesshall.view.anim;

import android.os.Process;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class AnimationScheduler extends Thread {
    
    /**
     * Target frame length in milliseconds, used both for the sleep and as the fixed delta passed
     * to every onUpdate, whatever the real elapsed time.
     */
    private static final int FRAME_INTERVAL = 40;
    
    private static AnimationScheduler scheduler;
    
    /**
     * Static, so it outlives end(): listeners registered with one scheduler instance are still
     * updated by the instance getInstance creates afterwards.
     */
    private static volatile ConcurrentLinkedQueue<OnUpdateListener> mListeners = new ConcurrentLinkedQueue<OnUpdateListener>();
    
    /**
     * Volatile because it is written by callers of start/end and read by the loop thread.
     */
    private volatile boolean mIsRunning;
    
    private boolean mIsPaused;
    
    /**
     * 获取AnimationScheduler单例
     */
    public static synchronized AnimationScheduler getInstance() {
        // A Thread can be started only once, so after end() clears this field a new thread object
        // is needed.
        if (scheduler == null) {
            scheduler = new AnimationScheduler();
        }
        return scheduler;
    }
    
    private AnimationScheduler() {
        setName("AnimationScheduler");
    }
    
    /**
     * 注册一个动画回调
     */
    public void addAnimationUpdateListener(OnUpdateListener listener) {
        // The contains check keeps a listener from being registered twice and so updated twice per
        // frame.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            // wait() in run uses this same monitor, so this notify wakes a loop that is blocked
            // for lack of listeners.
            synchronized (AnimationScheduler.this) {
                notify();
            }
        }
    }
    
    /**
     * 反注册一个动画回调
     */
    public void removeAnimationUpdateListener(OnUpdateListener listener) {
        // No notify is needed here; if the queue becomes empty the loop blocks at its next check.
        mListeners.remove(listener);
    }
    
    public void start() {
        if (!mIsRunning) {
            // mIsRunning prevents a second super.start(), which would throw
            // IllegalThreadStateException. It is set first, so the new thread's loop sees it.
            mIsRunning = true;
            super.start();
        }
    };
    
    /**
     * 结束动画线程
     */
    public void end() {
        mIsRunning = false;
        // The interrupt breaks the loop out of wait() or sleep(), after which it sees mIsRunning
        // is false and exits.
        this.interrupt();
        scheduler = null;
    }
    
    /**
     * 暂停所有动画
     */
    public void pauseAllAnimation() {
        // Takes effect at the loop's next check; a frame already in progress still completes.
        mIsPaused = true;
        for (OnUpdateListener listener : mListeners) {
            if (listener != null) {
                try {
                    // Exceptions are swallowed so one failing listener cannot stop the others from
                    // being paused.
                    listener.onPause();
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * 恢复所有动画
     */
    public void resumeAllAnimation() {
        mIsPaused = false;
        for (OnUpdateListener listener : mListeners) {
            if (listener != null) {
                try {
                    listener.onResume();
                } catch (Exception e) {
                }
            }
        }
        // Wakes the loop if it blocked in wait() while paused.
        synchronized (AnimationScheduler.this) {
            notify();
        }
    }
    
    public void run() {
        // No Runnable was given to this Thread, so super.run() returns at once and does nothing.
        super.run();
        
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        
        while (mIsRunning) {
            try {
                // Checked under the lock that addAnimationUpdateListener notifies with, so a
                // listener added just after the check still wakes the wait.
                synchronized (AnimationScheduler.this) {
                    if (mListeners.isEmpty() || mIsPaused) {
                        // Returns on notify or on interrupt; the interrupt case is swallowed below
                        // and handled by the mIsRunning check.
                        wait();
                    }
                }
            } catch (InterruptedException e) {
            }
            
            if (!mIsRunning) {
                break;
            }
            
            /* 所有注册的动画视图在同一个线程，按照顺序调用 */
            long start = System.currentTimeMillis();
            // The concurrent queue's iterator tolerates listeners being added or removed during a
            // frame; such listeners may or may not get this frame.
            for (OnUpdateListener listener : mListeners) {
                if (listener != null) {
                    try {
                        listener.onUpdate(FRAME_INTERVAL);
                    } catch (Exception e) {
                    }
                }
            }
            // For example, if the listeners take 15 ms, the thread sleeps 25 ms; at 40 ms or more
            // it goes straight to the next frame.
            long cost = System.currentTimeMillis() - start;
            /* 控制动画频率 */
            if (FRAME_INTERVAL > cost) {
                try {
                    Thread.sleep(FRAME_INTERVAL - cost);
                } catch (InterruptedException e) {
                }
            }
        }
        
    }
    
    public boolean isRunning() {
        return mIsRunning;
    }
    
    /**
     * 动画更新回调
     *
     */
    public interface OnUpdateListener {
        /**
         * 每一帧调用一次
         * 
         * @param delta 距离上一帧之间的时间间隔
         */
        void onUpdate(float delta);
        
        void onPause();
        
        void onResume();
    }
}
