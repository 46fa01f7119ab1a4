/*
 * Downloads one file over HTTP into a destination directory and resumes from whatever bytes the
 * file already holds. start() marks the executor as downloading and adds it to the RequestQueue.
 * The dispatcher thread then runs onPerformRequest, which streams the body into the file and posts
 * progress and a Boolean result through the handler. stop() only changes the shared volatile
 * state. The read loop then breaks at its next chunk, and the handler-side callbacks are skipped.
 * Before reporting success, onDeliverResult checks the file length against the expected size.
 */
package com.selmetix.chesshall.network;

import android.util.Log;

import com.selmetix.chesshall.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载Request执行器
 */
public class FileDownloadExecutor extends RequestExecutor<Long, Boolean> {
	private static final String TAG = FileDownloadExecutor.class
			.getSimpleName();

	private static final int STATE_IDEL = 0;
	private static final int STATE_DOWNLOADING = 1;
	private static final int STATE_END = 2;

	public static final int ERROR_NETWORK_ISSUE = -1;
	public static final int ERROR_INVALIDATE_URL = -2;
	public static final int ERROR_WRONG_STATE = -3;

	private String mUrl;
	private long mFileSize;
	private DownloadCallback mCallback;
	private File mDestFile;
	/**
	 * Set on the dispatcher thread just before deliverResult(false) and read later in
	 * onDeliverResult on the handler thread.
	 */
	private int mFailCode;
	/**
	 * Written by start() and stop() on the caller's thread and read on the dispatcher and handler
	 * threads, so it is volatile.
	 */
	private volatile int mState = STATE_IDEL;
	public boolean isInstall = true;

	public FileDownloadExecutor(String downloadUrl, long fileSize,
			File destDir, DownloadCallback callback) {
		super();
		// Invalid arguments are only logged, so mUrl, mFileSize and mDestFile keep their defaults.
		if (downloadUrl == null || downloadUrl.trim().length() <= 0) {
			Log.e(TAG, "Invalidate download url : " + downloadUrl);
		} else if (fileSize <= 0) {
			Log.e(TAG, "Invalidate file size : " + fileSize);
		} else if (destDir == null) {
			Log.e(TAG, "Invalidate destination directory : " + destDir);
		} else {
			mUrl = downloadUrl;
			mFileSize = fileSize;
			mCallback = callback;
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			// The file name comes from the URL, so two URLs with the same derived name write to
			// the same file.
			mDestFile = new File(destDir, AppUtils.getFileName(downloadUrl));
		}
	}

	@Override
	public String getIdentify() {
		// RequestExecutor.equals compares identities, so two executors for the same URL compare
		// equal.
		return mUrl;
	}

	/**
	 * Start perform this executor
	 * 
	 * @return the result of adding it to the request queue
	 */
	public boolean start() {
		// The state must be set before queueing; otherwise onPerformRequest fails at once with
		// ERROR_WRONG_STATE.
		mState = STATE_DOWNLOADING;
		return RequestQueue.getInstance().add(this);
	}

	/**
	 * Stop download
	 */
	public void stop() {
		mState = STATE_END;
	}

	public boolean isAlive() {
		return mState == STATE_DOWNLOADING;
	}

	@Override
	public void onPerformRequest() {
		// A stop() before dispatch lands here; the false result is then dropped by onDeliverResult
		// because the state is STATE_END.
		if (mState != STATE_DOWNLOADING) {
			mFailCode = ERROR_WRONG_STATE;
			deliverResult(false);
			return;
		}

		URL url = null;
		HttpURLConnection conn = null;
		InputStream in = null;
		RandomAccessFile out = null;
		long downloadSize = 0;

		// The length already on disk becomes the resume offset, and a file at or above the
		// expected size succeeds with no request.
		if (mDestFile.exists()) {
			downloadSize = mDestFile.length();
			if (downloadSize >= mFileSize) {
				deliverResult(true);
				return;
			}
		}

		publishProgress(downloadSize);

		try {
			url = new URL(mUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			// For example, 1000 bytes on disk and a size of 5000 sends "bytes=1000-5000".
			conn.setRequestProperty("Range", "bytes=" + downloadSize + "-"
					+ mFileSize);
			in = conn.getInputStream();
			out = new RandomAccessFile(mDestFile, "rwd");
			// A server that ignores Range answers with something other than 206 and sends the
			// whole body, so the partial file is truncated and writing restarts at zero.
			if (downloadSize != 0
					&& conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				downloadSize = 0;
				out.setLength(0);
			}
			if (downloadSize != 0) {
				out.seek(downloadSize);
			}

			byte[] buffer = new byte[4096];
			long offset = 0;
			int len;
			long now = System.currentTimeMillis();
			// For a size of 1,000,000 the tick is 10,000. Three 4096-byte reads give an offset of
			// 12,288, which publishes and leaves 2,288. Sizes under 100 give a tick of 0, so every
			// chunk publishes.
			long tickSize = mFileSize / 100;

			while ((len = in.read(buffer, 0, buffer.length)) != -1) {
				// 1 is STATE_DOWNLOADING; after stop() the loop breaks but still delivers true,
				// which the handler then ignores.
				if (1 != mState) {
					break;
				}

				out.write(buffer, 0, len);
				downloadSize += len;
				offset += len;

				if (offset > tickSize) {
					offset -= tickSize;
					publishProgress(downloadSize);
				}
			}

			publishProgress(downloadSize);
			long cost = System.currentTimeMillis() - now;
			deliverResult(true);
		} catch (Exception e) {
			// Every exception, including a malformed URL, is reported as a network issue.
			mFailCode = ERROR_NETWORK_ISSUE;
			Log.e(TAG, "Failed to download file : " + mUrl.toString(), e);
			deliverResult(false);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	public void onProgressUpdate(Long... progress) {
		super.onProgressUpdate(progress);
		if (mState != STATE_END) {
			if (mCallback != null) {
				mCallback.onDownloading(progress[0], mFileSize);
			}
		}
	}

	@Override
	public void onDeliverResult(Boolean result) {
		super.onDeliverResult(result);
		if (mState != STATE_END) {
			if (result == null || !result) {
				Log.e(TAG, "#Download file [" + mUrl.toString() + "] error!");
				if (mCallback != null) {
					mCallback.onFailed(mFailCode);
				}
			} else if (mCallback != null) {
				// A true result counts as complete only if the file reached mFileSize; a shorter
				// file is reported as a network failure.
				if (mDestFile.exists() && mDestFile.length() >= mFileSize) {
					mCallback.onDownloadCompleted(mUrl.toString(), mDestFile);
				} else {
					mCallback.onFailed(ERROR_NETWORK_ISSUE);
				}
			}
		}
	}

	/**
	 * 文件下载回调
	 */
	public static abstract class DownloadCallback {
		/**
		 * Optional hook; the default does nothing.
		 */
		public void onDownloading(long downloadedSize, long totalSize) {

		}

		public abstract void onDownloadCompleted(String url, File destFile);

		public abstract void onFailed(int errorCode);
	}
}
