/*
 * Uploads the cached log file "ums_cache" from the app's files directory to the "/ums/uploadLog"
 * endpoint under UmsConstants.preUrl. It is meant to run on a worker thread as a Runnable. The
 * file is deleted only when the response flag reports success, so a failed upload leaves the file
 * in place for a later run. Read and network errors are printed and swallowed.
 */
package com.selmetix.chesshall.statistics.dao;

import android.content.Context;

import com.selmetix.chesshall.statistics.common.NetworkUitlity;
import com.selmetix.chesshall.statistics.common.UmsConstants;
import com.selmetix.chesshall.statistics.objects.MyMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class GetInfoFromFile implements Runnable {

	public Context context;

	public GetInfoFromFile(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		// Checks that the file exists first, because openFileInput throws FileNotFoundException
		// for a missing file.
		File file = new File(context.getFilesDir(), "ums_cache");
		if (file.exists()) {
			FileInputStream openFileInput = null;
			try {
				openFileInput = context.openFileInput("ums_cache");
				ByteArrayOutputStream sResult = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count = 0;
				// Reads in 4096-byte chunks until read returns -1; toString then decodes the bytes
				// with the platform default charset.
				while ((count = openFileInput.read(buffer)) != -1) {
					sResult.write(buffer, 0, count);
				}
				MyMessage message = NetworkUitlity.post(UmsConstants.preUrl + "/ums/uploadLog", sResult.toString());
				// Deleting only on success keeps the cached data when the server rejects it or the
				// post fails.
				if (message.isFlag())
					file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (openFileInput != null) {
					try {
						openFileInput.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
