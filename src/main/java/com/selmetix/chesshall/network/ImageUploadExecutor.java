/*
 * Uploads one image file as a multipart/form-data POST to a fixed URL and passes the string the
 * server returns to a callback. The body is built by hand: an opening boundary, a
 * Content-Disposition header, a blank line, the raw file bytes, then the closing boundary. A 200
 * response is parsed as JSON into UploadResponse, and its info becomes the result only when status
 * is 1. Any other outcome delivers null, and the callback then receives succeeded=false.
 */
package com.selmetix.chesshall.network;

import android.util.Log;

import com.selmetix.chesshall.util.JsonUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 上传图片的请求执行器
 */
public class ImageUploadExecutor extends RequestExecutor<Void, String> {

	private static final String TAG = ImageUploadExecutor.class.getSimpleName();

	private static final String URL = "http://www.upload-host.example/index.php?s=/Home/File/uploadPhoto.html";

	private File mFile;

	private ImageUploadCallback mCallback;

	public ImageUploadExecutor(File imgFile, ImageUploadCallback callback) {
		super();
		mFile = imgFile;
		mCallback = callback;
	}

	@Override
	public void onPerformRequest() {
		final String newLine = "\r\n";
		final String boundaryPrifix = "--";
		// The header declares "*****" as the boundary, so each delimiter is written as "--*****"
		// and the final one adds a trailing "--".
		final String boundaryString = "*****";
		final int maxBufferSize = 1 * 1024 * 1024;
		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		FileInputStream fis = null;
		String result = null;

		// A missing or non-regular file delivers null without opening a connection.
		if (mFile == null || !(mFile.isFile()) || !(mFile.exists())) {
			// Has a invalidate file.
			deliverResult(result);
			return;
		}

		try {
			fis = new FileInputStream(mFile);
			URL url = new URL(URL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("ENCTYPE", "multipart/form-data");
			conn.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + boundaryString);
			String fileName = mFile.getName();
			conn.setRequestProperty("file", fileName);

			dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(boundaryPrifix + boundaryString + newLine);
			dos.writeBytes("Content-Disposition: form-data; name=\"file\";"
					+ "filename=\"" + fileName + "\"" + newLine);
			dos.writeBytes(newLine);

			// The chunk size follows available(), capped at 1 MiB: a 300 KB file is read in one
			// 300 KB chunk, a 3 MB file in 1 MiB chunks. When available() reports 0, the read size
			// is 0, read returns 0 and the loop ends.
			int bytesAvailable = fis.available();
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];
			int bytesRead = fis.read(buffer, 0, bufferSize);
			while (bytesRead > 0) {
				dos.write(buffer, 0, bytesRead);
				bytesAvailable = fis.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fis.read(buffer, 0, bufferSize);
			}

			dos.writeBytes(newLine);
			dos.writeBytes(boundaryPrifix + boundaryString + boundaryPrifix
					+ newLine);

			// Reading the status code completes the request and waits for the server's reply.
			int serverResponseCode = conn.getResponseCode();
			conn.getResponseMessage();

			if (serverResponseCode == 200) {
				UploadResponse response = JsonUtils.fromJson(
						conn.getInputStream(), UploadResponse.class);
				// On status 1, info is passed to the callback as its second argument.
				if (response.status == 1) {
					result = response.info;
				}
			}

			dos.flush();
			dos.close();
		} catch (Exception e) {
			Log.e("Upload file to server Exception",
					"Exception : " + e.getMessage(), e);
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		deliverResult(result);
	}

	@Override
	public void onDeliverResult(String result) {
		super.onDeliverResult(result);
		if (mCallback != null) {
			// Success is derived only from whether a string came back.
			mCallback.onUploadCompleted(result != null, result);
		}
	}

	/**
	 * 图片上传回调
	 */
	public interface ImageUploadCallback {
		void onUploadCompleted(boolean succeeded, String downloadUrl);
	}

	/**
	 * Filled by JsonUtils from the response body.
	 */
	public static class UploadResponse {
		int status;
		String info;
	}
}
