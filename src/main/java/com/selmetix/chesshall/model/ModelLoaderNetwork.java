/*
 * Sends request protocols to a server as JSON over HTTP POST and turns the replies into response
 * protocol objects. The callback form checks connectivity and any required token before queuing a
 * NetworkRequestExecutor on the shared RequestQueue. The direct form runs the request on the
 * calling thread and returns the result or null. The target URL depends on the protocol id, and
 * most ids use the hall address stored locally.
 */
package com.selmetix.chesshall.model;

import android.content.Context;
import android.util.Log;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.ServerConfig;
import com.selmetix.chesshall.network.HttpClientManager;
import com.selmetix.chesshall.network.NetworkRequestExecutor;
import com.selmetix.chesshall.network.RequestQueue;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.JsonUtils;
import com.selmetix.chesshall.view.custom.ToastView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * 网络加载
 */
public class ModelLoaderNetwork implements INetworkLoader {
    private static final String TAG = ModelLoaderNetwork.class.getSimpleName();
    private Context mContext;

    ModelLoaderNetwork(Context ct) {
        mContext = ct;
    }

    @Override
    public <T extends Protocols.ResponseProtocol> void get(Protocols.RequestProtocol params, Class<T> cls, LoaderCallback<T> callback) {
        int type = AppUtils.getNetWorkConnectType();
        // With no connection, the user sees a toast and the callback gets onError(null) at once;
        // nothing is queued.
        if (type > 0) {
            // Authenticated requests without a token fail through onError(null) before any network
            // work.
            if (params instanceof Protocols.AuthenticatedReq && ((Protocols.AuthenticatedReq) params).token == null) {
                if (callback != null) {
                    callback.onError(null);
                }
                Log.e(TAG, "#token = null");
            } else {
                NetworkRequestExecutor<T> executor = new NetworkRequestExecutor<>(
                        getUrlByProtocolId(params.id), params, cls, callback);
                RequestQueue.getInstance().add(executor);
            }
        } else {
            //没有网络
            ToastView.show(R.string.msg_no_network);
            if (callback != null) {
                callback.onError(null);
            }
        }
    }

    @Override
    public <T extends Protocols.ResponseProtocol> T get(Protocols.RequestProtocol params, Class<T> cls) {
        // Runs the whole HTTP exchange on the caller's thread and returns null on any failure.
        return request(getUrlByProtocolId(params.id), params, cls);
    }

    private String getUrlByProtocolId(int protocId) {
        String url;
        switch (protocId) {
            // Protocol 28928 goes to the address from ServerConfig; every other id loads the
            // HallInfo model from local storage and uses its url field.
            case 28928:
                url = ServerConfig.getHallServer();
                break;
            default:
                Models.HallInfo hallInfo = ModelLoader.getInstance(mContext).getLocalLoader().get(Models.HALL_INFO, Models.HallInfo.class);
                url = hallInfo.url;
                break;
        }

        return url;
    }

    private static <T extends Protocols.ResponseProtocol> T request(String url, Protocols.RequestProtocol reqProtocol, Class<T> cls) {
        T t = null;
        InputStream is = null;
        try {
            //Construct request package
            HttpPost httpPost = new HttpPost(url);
            // The request protocol is wrapped in a package object before serialization, so the
            // body is the package's JSON, sent as UTF-8.
            Protocols.RequesetProtocolPackage reqPkg = new Protocols.RequesetProtocolPackage(reqProtocol);
            String json = JsonUtils.toJson(reqPkg);
            httpPost.setEntity(new StringEntity(json, "UTF-8"));
            HttpResponse httpResponse = HttpClientManager.getDefaultHttpClient().execute(httpPost);
            // Only status 200 with a body is parsed; any other status or a missing entity aborts
            // the post and leaves the result null.
            if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    is = entity.getContent();
                    //Parse response package
                    Protocols.ResponseProtocolPackage respPkg = JsonUtils.fromJson(is, Protocols.ResponseProtocolPackage.class);
                    // The response package carries the payload in msgBody, which is parsed a
                    // second time into the requested class.
                    t = JsonUtils.fromJson(respPkg.msgBody, cls);
                    entity.consumeContent();
                } else {
                    httpPost.abort();
                }
            } else {
                httpPost.abort();
            }
        } catch (Exception e) {
            t = null;
            Log.e(TAG, "Load model from network failed! url=" + url, e);
        } finally {
            // The content stream is closed in every case, including after a parse exception; a
            // failure to close is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return t;
    }
}
