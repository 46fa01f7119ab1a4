/*
 * Downloads an image with the shared HttpClient into a file named after its URL and reports the
 * File, or an error code, through a callback on the handler thread. onPerformRequest runs on the
 * dispatcher thread. On failure it stores a code in mErrorCode and delivers null, and
 * onDeliverResult reads that code back. With reload turned off, an existing file is returned
 * without any request. A failed write or a thrown exception deletes the partial file.
 */
package com.selmetix.chesshall.network;

import android.util.Log;

import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * 下载图片的请求执行器
 */
public class ImageDownloadExecutor extends RequestExecutor<Void, File> {

	private static final String TAG = ImageDownloadExecutor.class
			.getSimpleName();

	public static final int ERROR_NETWORK_ISSUE = -1;
	public static final int ERROR_INVALIDATE_URL = -2;
	public static final int ERROR_STORAGE_ISSUE = -3;

	private int mErrorCode;

	private ImageDownloadCallback mCallback;

	private String mUrl;
	private File mDestDir;

	/**
	 * When true, an existing file is always fetched again and overwritten.
	 */
	private boolean mIsReLoad=true;//是否重新下载，默认为true

	public ImageDownloadExecutor(String url, File destDir,ImageDownloadCallback callback) {
		super();
		mUrl = url;
		mDestDir = destDir;
		mCallback = callback;
	}

	public ImageDownloadExecutor(boolean isReload,String url, File destDir,ImageDownloadCallback callback) {
		super();
		mUrl = url;
		mDestDir = destDir;
		mCallback = callback;
		if(mIsReLoad!=isReload){
			mIsReLoad=isReload;
		}
	}
	@Override
	public String getIdentify() {
		return mUrl;
	}

	@Override
	public void onPerformRequest() {
		InputStream in = null;
		File result = null;

		if (mDestDir == null) {
			mErrorCode = ERROR_STORAGE_ISSUE;
			deliverResult(null);
			return;
		}

		// A null or empty URL skips the download and delivers null, with mErrorCode still at its
		// default of 0 on a first run.
		if (mUrl != null && !(mUrl.isEmpty())) {
			String fileName = AppUtils.getFileName(mUrl);
			File destFile = new File(mDestDir, fileName);
			try {
				// The cached file is returned only when reload is off; it is not checked for
				// completeness.
				if (!mIsReLoad && destFile.exists()) {
					deliverResult(destFile);
					return;
				}

				HttpGet get=new HttpGet(mUrl);
				HttpResponse response=HttpClientManager.getDefaultHttpClient().execute(get);
				if(response!=null && response.getStatusLine().getStatusCode()== 200){
					HttpEntity entity=response.getEntity();
					if(entity!=null){
						in=entity.getContent();
						long contentLength=entity.getContentLength();
						// Unlike the other callbacks, this one is called directly on the
						// dispatcher thread, not through the handler.
						if(contentLength>0 && mCallback!=null)
							mCallback.onGetContentLength(contentLength);
						if (LocalStorage.write(destFile, in)) {
							result = destFile;
						} else {
							mErrorCode = ERROR_STORAGE_ISSUE;
							if (destFile.exists()) {
								destFile.delete();
							}
						}
						// Consuming the entity releases the connection back to the shared client.
						entity.consumeContent();
					}else
						get.abort();
				}else{
					// Any status other than 200 aborts the request and leaves result null.
					mErrorCode = ERROR_NETWORK_ISSUE;
					get.abort();
				}
			} catch (MalformedURLException mue) {
				Log.e(TAG, "Failed to download image : " + mUrl, mue);
				mErrorCode = ERROR_INVALIDATE_URL;
				if (destFile.exists()) {
					destFile.delete();
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed to download image : " + mUrl, e);
				mErrorCode = ERROR_NETWORK_ISSUE;
				if (destFile.exists()) {
					destFile.delete();
				}
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// Single delivery point for every path past the directory check, except the cached-file
		// return.
		deliverResult(result);
	}

	@Override
	public void onDeliverResult(File result) {
		super.onDeliverResult(result);
		if (result == null) {
			if (mCallback != null) {
				mCallback.onFailed(mErrorCode);
			}
		} else if (mCallback != null){
			mCallback.onDownloaded(result);
		}
	}

	/**
	 * 图片下载回调
	 */
	public interface ImageDownloadCallback {
		public void onDownloaded(File destFile);

		public void onFailed(int errorCode);

		public void onGetContentLength(long length);
	}

}
