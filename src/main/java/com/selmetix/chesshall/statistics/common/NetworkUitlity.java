/*
 * Sends one form-encoded POST and folds every outcome into a MyMessage instead of throwing. The
 * status code sets the flag, and the reply body, or on failure the exception text, becomes the
 * message.
 */
package com.selmetix.chesshall.statistics.common;

import android.util.Log;

import com.selmetix.chesshall.network.HttpClientManager;
import com.selmetix.chesshall.statistics.objects.MyMessage;

import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Posts to the statistics server through the hall's shared HttpClient.
 */
public class NetworkUitlity {
	private static final String TAG = NetworkUitlity.class.getSimpleName();

	/**
	 * Sends data as the form field "content". Blocks; call it off the main thread.
	 */
	public static MyMessage post(String url, String data) {
		MyMessage message = new MyMessage();
		HttpPost post = null;
		try {
			post = new HttpPost(url);
			// The data is URL-encoded after the "content=" prefix is chosen, so characters such as
			// & or = inside it stay within that one field.
			StringEntity entity = new StringEntity("content=" + URLEncoder.encode(data, "UTF-8"), "UTF-8");
			entity.setContentType("application/x-www-form-urlencoded");
			post.setEntity(entity);
			HttpResponse response = HttpClientManager.getDefaultHttpClient().execute(post);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity body = response.getEntity();
			// A reply without an entity gives an empty message rather than null.
			String content = body == null ? "" : EntityUtils.toString(body, "UTF-8");
			message.setFlag(status == 200);
			message.setMsg(content);
			if (status != 200) {
				Log.e(TAG, "Post to " + url + " answered " + status);
			}
		} catch (Exception e) {
			Log.e(TAG, "Post to " + url + " failed", e);
			// post is still null only when the HttpPost constructor itself threw, for example on a
			// malformed url, so there is nothing to abort.
			if (post != null) {
				post.abort();
			}
			message.setFlag(false);
			message.setMsg(e.toString());
		}
		return message;
	}
}
