/*
 * Posts a JSON-encoded request protocol to a URL and turns the reply into the typed response
 * class, then routes it on the handler thread. The parameters are wrapped in a
 * RequesetProtocolPackage and optionally compressed. The reply is parsed first as a
 * ResponseProtocolPackage, and its msgBody is parsed again into T. A result of 1 goes to
 * onLoadCompleted. Any other result shows a toast and goes to onError. A null model, from any
 * network, HTTP or parsing failure, calls onError(null).
 */
package com.selmetix.chesshall.network;

import android.util.Log;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.JsonUtils;
import com.selmetix.chesshall.view.custom.ToastView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

/**
 * 网络请求请求执行器
 */
public class NetworkRequestExecutor<T extends Protocols.ResponseProtocol> extends
		RequestExecutor<Void, T> {
	private static final String TAG = NetworkRequestExecutor.class
			.getSimpleName();

	private String mUrl;
	private Class<T> mResponseClass;
	private Protocols.RequestProtocol mParams;
	private INetworkLoader.LoaderCallback<T> mCallback;

	public NetworkRequestExecutor(String url, Protocols.RequestProtocol params,
			Class<T> clazz, INetworkLoader.LoaderCallback<T> callback) {
		super();
		mUrl = url;
		mParams = params;
		mResponseClass = clazz;
		mCallback = callback;
	}

	@Override
	public Priority getPriority() {
		// compareTo places IMMEDIATE ahead of every lower priority, so these requests jump queued
		// downloads and uploads.
		return Priority.IMMEDIATE;
	}

	@Override
	public void onPerformRequest() {
		T model = null;
		InputStream in = null;
		try {
			HttpPost post = new HttpPost(mUrl);
			String json = JsonUtils
					.toJson(new Protocols.RequesetProtocolPackage(mParams));
			// Each flag in the params is independent: one compresses the request body into raw
			// bytes, the other decompresses the reply stream before parsing.
			if (mParams.needRequestCompress) {
				byte[] data = AppUtils.compress(json);
				post.setEntity(new ByteArrayEntity(data));
			} else {
				post.setEntity(new StringEntity(json, "UTF-8"));
			}

			HttpResponse response = HttpClientManager.getDefaultHttpClient()
					.execute(post);
			if (response != null
					&& response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					in = entity.getContent();
					Protocols.ResponseProtocolPackage responsePkg = null;
					if (mParams.needResponseDecompress) {
						responsePkg = JsonUtils.fromJson(
								AppUtils.decompress(in),
								Protocols.ResponseProtocolPackage.class);
					} else {
						responsePkg = JsonUtils.fromJson(in,
								Protocols.ResponseProtocolPackage.class);
					}

					if (responsePkg != null) {
						// Second stage: the envelope's msgBody holds the typed response as JSON.
						model = JsonUtils.fromJson(responsePkg.msgBody,
								mResponseClass);
					}

					entity.consumeContent();
				} else {
					// No content
					post.abort();
				}
			} else {

				// Non-200 replies abort the request, and model stays null.
				post.abort();
			}
		} catch (Exception e) {
			Log.e(TAG, "Load model from network failed! url=" + mUrl, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		deliverResult(model);
	}

	@Override
	public void onDeliverResult(T result) {
		super.onDeliverResult(result);
		if (result == null) {
			// The connection-error toast appears only when getNetWorkConnectType() returns 0, but
			// the callback gets onError(null) in every null case.
			if(AppUtils.getNetWorkConnectType()==0){
				ToastView.show(R.string.msg_error_connecterror);
			}
			if (mCallback != null) {
				mCallback.onError(null);
			}
		} else if (result.result == 1) {
			if (mCallback != null) {
				mCallback.onLoadCompleted(result);
			}
		} else {
			ToastView.showByAckResult(result.result);
			// Result codes 8 and 9 also dispatch TOKEN_ERROR, except for GetPhoneAndVerifyCodeAck
			// responses.
			if(!(result instanceof Protocols.GetPhoneAndVerifyCodeAck) && (result.result == 8 || result.result==9)){
				//发送token过期的消息
				EventDispatcher.dispatch("TOKEN_ERROR");
			}
			if (mCallback != null) {
				mCallback.onError(result);
			}
		}
	}
}
