/*
 * A worker thread that takes executors from a shared blocking queue one at a time, attaches the
 * handler and runs onPerformRequest. An exception thrown by a request becomes a null result
 * delivered through the handler. quit() sets the flag before interrupting, so a blocked take()
 * exits, while interrupts without the flag are ignored.
 */
package com.selmetix.chesshall.network;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.BlockingQueue;

public class RequestDispatcher extends Thread {
    private static final String TAG = RequestDispatcher.class.getSimpleName();
	private final BlockingQueue<RequestExecutor<?, ?>> mQueue;
    private final Handler mHandler;
	private boolean mQuit;

	RequestDispatcher(String name, BlockingQueue<RequestExecutor<?, ?>> queue, Handler handler) {
		setName(name);
		mQueue = queue;
        mHandler = handler;
	}

	public void quit() {
		mQuit = true;
		interrupt();
	}

	@Override
	public void run() {
		while (true) {
			RequestExecutor<?, ?> request;
			
			try {
				request = mQueue.take();
			} catch (InterruptedException e) {
				if (mQuit) {
					return;
				} else {
					continue;
				}
			}
			
			// The handler must be set before performing, because deliverResult and publishProgress
			// post nothing while it is null.
			request.setHandler(mHandler);
			try {
				request.onPerformRequest();
			} catch (Exception e) {
				Log.e(TAG, "Perform request failed!", e);
				request.deliverResult(null);
			}
		}
	}
}
