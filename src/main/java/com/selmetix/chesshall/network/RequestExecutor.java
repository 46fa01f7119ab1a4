package com.selmetix.chesshall.network;

import android.os.Handler;

/**
 * Async requests executor.
 *
 * <P><B>Note: You must override {@link #onPerformRequest()} method to
 * perform network request.</B>
 *
 * @param <Progress> the type of the progress unit
 * @param <Result> the type of the result
 */
public abstract class RequestExecutor<Progress, Result>
        implements Comparable<RequestExecutor<Progress, Result>> {

    private Handler mHandler;
	private int mSequence;

    /**
     * The priority level of request queue.
     */
    public enum Priority {
        /**
         * Lowest priority level.
         */
        LOW,
        /**
         * Normal priority level. Default level for most request tasks.
         */
        NORMAL,
        /**
         * High priority level.
         */
        HIGH,
        /**
         * Highest priority level.
         */
        IMMEDIATE
    }

    /**
     * Sets handler that will execute the callbacks.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

	/**
	 * Set sequence for FIFO queue implementation
	 */
	public void setSequence(int sequence) {
		mSequence = sequence;
	}
	
	/**
	 * Get the identify of the request that differentiate to other request. By default, 
	 * it will return the hash code by calling java.lang.Object#hashCode().
	 * 
	 * <p>Note: subclasses should override this method to provide more readable name.</p>
	 * 
	 * @return the custom identify.
	 */
	public String getIdentify() {
		return String.valueOf(hashCode());
	}

	/**
     * Override to indicate your request's priority. Must not return null.
     */
    public Priority getPriority() {
        return Priority.NORMAL;
    }

    /**
     * Implement this method to perform the actual network process.
     *
     * <p><b>Note: No need to consider the thread executing this method, as
     * this method is running on the request dispatcher thread. You should handle
     * all network & storage ops here.</b></p>
     */
    public abstract void onPerformRequest();

    /**
     * Executes on the handler's thread and accept result of this execution.
     * @param result result passed to {@link #deliverResult(Object)}.
     */
    public void onDeliverResult(Result result) {
        // By default, empty implement. Subclasses should override this method to
        // handle execution result.
    }

    /**
     * Posts the result to the handler, which then calls {@link #onDeliverResult(Object)}.
     */
    void deliverResult(Result result) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDeliverResult(result);
                }
            });
        }
    }

    /**
     * You can call this method from {@link #onPerformRequest()} to publish the
     * progress status.
     *
     * <p>Depending on the situation, you can update both model (data) and views
     * here, all of this operations are running on the handler's thread.
     *
     * @param updates The progress units (if any).
     */
    void publishProgress(Progress... updates) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdate(updates);
                }
            });
        }
    }

    public void onProgressUpdate(Progress... updates) {
        // By default, empty implement. Subclasses should override this method to
        // handle execution progress.
    }

	@Override
	public boolean equals(Object o) {
		boolean isIdentifySame = false;
		if (o instanceof RequestExecutor<?, ?>) {
			isIdentifySame = getIdentify().equals(
					((RequestExecutor<?, ?>) o).getIdentify());
		}
		return super.equals(o) || isIdentifySame;
	}

	@Override
	public int compareTo(RequestExecutor<Progress, Result> another) {
		Priority left = this.getPriority();
		Priority right = another.getPriority();
		// High-priority requests are "lesser" so they are sorted to the front.
		// Equal priorities are sorted by sequence number to provide FIFO ordering.
		return left == right ?
				this.mSequence - another.mSequence :
					right.ordinal() - left.ordinal();
	}
}
