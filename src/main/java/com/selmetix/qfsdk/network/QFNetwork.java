/*
 * Sends a JSON string to a server as a Base64-encoded HTTP POST body and parses the Base64-encoded
 * JSON reply, either directly with performRequest or on an AsyncTask with performRequestAsync. The
 * class is a lazily created singleton that tracks only the most recent async worker in
 * mLastWorker, cancelling it before starting the next. performRequest returns null on a non-200
 * status, a missing entity or any exception, and the async path turns that null into
 * Callback.onError. dispose cancels the pending worker, drops the singleton so the next
 * getInstance builds a new one, and disposes the shared HTTP client manager.
 */
package com.selmetix.qfsdk.network;

import android.os.AsyncTask;
import android.util.Base64;

import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.utils.AppUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public final class QFNetwork {
    private static QFNetwork instance = null;
    
    private Worker mLastWorker;
    
    public static synchronized QFNetwork getInstance() {
        if (instance == null) {
            instance = new QFNetwork();
        }
        return instance;
    }
    
    private QFNetwork() {
        
    }
    
    public void dispose() {
        if (mLastWorker != null) {
            mLastWorker.cancel(true);
            mLastWorker = null;
        }
        
        instance = null;
        
        HttpClientManager.dispose();
    }

    public JSONObject performRequest(String url, String content) {
        
        InputStream is = null;
        JSONObject result = null;
        
        try {
            HttpPost httpPost = new HttpPost(url);
            
            // The body is the Base64 text of content's default-charset bytes, sent as a UTF-8
            // string entity; Base64.DEFAULT wraps the encoded text at 76 characters.
            httpPost.setEntity(new StringEntity(Base64.encodeToString(content.getBytes(), Base64.DEFAULT), HTTP.UTF_8));
            
            Logger.d("#send json to server: " + content);
            
            HttpClient httpClient = HttpClientManager.getDefaultHttpClient();
            
            HttpResponse httpResponse = httpClient.execute(httpPost);
            
            // Only a 200 response is read; any other status or a null response aborts the request
            // and leaves result null.
            if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = httpResponse.getEntity();
                if (entity == null) {
                    httpPost.abort();
                } else {
                    is = entity.getContent();
                    
                    // the response body is Base64-encoded JSON
                    String strBase64Res = new String(Base64.decode(AppUtils.readBytes(is), Base64.DEFAULT), "utf-8");
                    entity.consumeContent();
                    
                    if (strBase64Res != null) {
                        
                        result = new JSONObject(strBase64Res);
                    }
                }
            } else {
                httpPost.abort();
            }
        } catch (Exception e) {
            // I/O errors, bad Base64 and malformed JSON all end up here, so callers get null
            // instead of an exception.
            Logger.e("Perform request failed! url=" + url, e);
        } finally {
            if (is != null){
                try {
                    is.close();
                } catch (IOException e){
                
                }
            }
        }
        return result;
    }
    
    public interface Callback {
        void onSuccess(JSONObject resp);
        void onError();
    }
    
    /**
     * A cancelled AsyncTask runs onCancelled rather than onPostExecute, so the replaced request's
     * callback is not invoked.
     */
    public void performRequestAsync(String url, String content, Callback callback) {
        if (mLastWorker != null) {
            mLastWorker.cancel(true);
        }
        mLastWorker = new Worker();
        // doInBackground unpacks these arguments by position, so the order network, url, content,
        // callback must match it.
        mLastWorker.execute(this, url, content, callback);
    }
    
    public void cancelAll() {
        if (mLastWorker != null) {
            mLastWorker.cancel(true);
        }
    }
    
    private static class Worker extends AsyncTask<Object, Void, JSONObject> {
        
        private QFNetwork mNetwork;
        private Callback mCallback;
        
        @Override
        protected JSONObject doInBackground(Object... params) {
            mNetwork = (QFNetwork) params[0];
            String url = (String) params[1];
            String content = (String) params[2];
            mCallback = (Callback) params[3];
            return mNetwork.performRequest(url, content);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            
            // Releases the network instance's reference once this request has delivered its
            // result.
            mNetwork.mLastWorker = null;
            
            if (result == null) {
                if (mCallback != null) {
                    mCallback.onError();
                }
            } else {
                if (mCallback != null) {
                    mCallback.onSuccess(result);
                }
            }
        }
        
    }
}
