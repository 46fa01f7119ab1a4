/*
 * Keeps one lazily created shared request queue that splits work into two priority queues, one for
 * FileDownloadExecutor instances and one for every other executor. Each queue is drained by its
 * own pair of RequestDispatcher threads, and all four share a Handler on the main looper to
 * deliver responses. add() starts the dispatchers on first use or after stop(), stamps each
 * executor with an increasing sequence number, then places it in the queue matching its type.
 * start() always calls stop() first, so a restart replaces the running threads instead of adding
 * more.
 */
package com.selmetix.chesshall.network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueue {

    @SuppressWarnings("unused")
    private static final String TAG = RequestQueue.class.getSimpleName();
    /**
     * Each count sets how many threads drain the matching queue, so with 2 and 2, start() creates
     * four dispatcher threads in total.
     */
    private static final int MAX_COMMON_THREAD_COUNT = 2;
    private static final int MAX_FILE_DOWNLOADER_THREAD_COUNT = 2;
    /**
     * Written only inside the synchronized getInstance(), so concurrent first calls still build a
     * single instance.
     */
    private static RequestQueue instance;

    /**
     * PriorityBlockingQueue is thread-safe and orders executors by their natural ordering, so
     * add() on the caller's thread and the dispatcher threads can share it.
     */
    private final PriorityBlockingQueue<RequestExecutor<?,?>> mQueue;
    private final PriorityBlockingQueue<RequestExecutor<?,?>> mFileDownloadQueue;

    /**
     * Used for generating monotonically-increasing sequence numbers for requests.
     */
    private AtomicInteger mSequenceGenerator = new AtomicInteger();

    /** The common request dispatchers. */
    private RequestDispatcher[] mCommonDispatchers;

    private RequestDispatcher[] mFileDownloaderDispatchers;

    /** Main-thread handler used to deliver responses. */
    private final Handler mCallbackHandler;

    public static synchronized RequestQueue getInstance() {
        if (instance == null) {
            instance = new RequestQueue();
        }
        return instance;
    }

    private RequestQueue() {
        mQueue = new PriorityBlockingQueue<RequestExecutor<?,?>>();
        mFileDownloadQueue= new PriorityBlockingQueue<RequestExecutor<?,?>>();
        // Bound to the main looper, so callbacks run on the UI thread whichever thread first calls
        // getInstance().
        mCallbackHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Starts the dispatchers;
     */
    public void start() {
        // Quitting any running dispatchers first means a second start() still leaves two threads
        // per queue rather than four.
        stop();

        mCommonDispatchers = new RequestDispatcher[MAX_COMMON_THREAD_COUNT];
        for (int i = 0; i < mCommonDispatchers.length; i++) {
            // Both common dispatchers take from the same mQueue, so whichever thread is free
            // handles the next executor; the names are numbered from 1.
            mCommonDispatchers[i] = new RequestDispatcher("CommonRequestDispatcher #"+ (i+1), mQueue, mCallbackHandler);
            mCommonDispatchers[i].start();
        }

        mFileDownloaderDispatchers = new RequestDispatcher[MAX_FILE_DOWNLOADER_THREAD_COUNT];
        for (int i = 0; i < mFileDownloaderDispatchers.length; i++) {
            mFileDownloaderDispatchers[i] = new RequestDispatcher("FileDownloadDispatcher #"+ (i+1), mFileDownloadQueue, mCallbackHandler);
            mFileDownloaderDispatchers[i].start();
        }
    }

    /**
     * Stops all dispatchers.
     */
    public void stop() {
        if (mCommonDispatchers != null) {
            for (int i = 0; i < mCommonDispatchers.length; i++) {
                if (mCommonDispatchers[i] != null) {
                    mCommonDispatchers[i].quit();
                }
            }
            // add() treats a null array as "not running" and restarts; executors already queued
            // stay in the queues.
            mCommonDispatchers = null;
        }

        if (mFileDownloaderDispatchers != null) {
            for (int i = 0; i < mFileDownloaderDispatchers.length; i++) {
                if (mFileDownloaderDispatchers[i] != null) {
                    mFileDownloaderDispatchers[i].quit();
                }
            }
            mFileDownloaderDispatchers = null;
        }
    }

    /**
     * Adds the executor to its queue, starting the dispatchers if needed.
     * Returns false if the executor is null or already queued.
     */
    public boolean add(RequestExecutor<?,?> executor) {
        if (null == executor) {
            return false;
        }

        // On the first add, or any add after stop(), this starts both dispatcher pools before
        // queuing.
        if(null == mCommonDispatchers || null == mFileDownloaderDispatchers) {
            start();
        }

        // Assign a sequence number and add it to the matching queue
        executor.setSequence(getSequenceNumber());
        // Download executors get their own queue and threads, so they never occupy the two common
        // dispatchers.
        if (executor instanceof FileDownloadExecutor) {
            // contains() uses equals(), so an executor already in the queue is not added twice and
            // add() returns false.
            if(!mFileDownloadQueue.contains(executor)) {
                mFileDownloadQueue.add(executor);
                return true;
            }
        } else {
            if(!mQueue.contains(executor)) {
                mQueue.add(executor);
                return true;
            }

        }

        return false;
    }

    /** Gets a sequence number. */
    private int getSequenceNumber() {
        // incrementAndGet() starts from 0, so the first request gets 1, the second 2, and so on.
        return mSequenceGenerator.incrementAndGet();
    }

}
