/*
 * Builds one pooled client on the first call and returns it to every later caller. Both methods
 * lock the class, so two threads can't build it twice or race disposal. dispose shuts the pool
 * down and clears the field, so the next getDefaultHttpClient builds a fresh client.
 */
package com.selmetix.qfsdk.network;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import java.net.ProxySelector;

/**
 * The one HttpClient the SDK shares between its threads. Routes go through the system proxy
 * setting (http.proxyHost / http.proxyPort), read at each request.
 */
public final class HttpClientManager {
    /**
     * In milliseconds: 20 s for connecting, for each read, and for waiting on a pooled connection.
     */
    private static final int TIMEOUT = 20 * 1000;

    private static DefaultHttpClient sClient = null;

    private HttpClientManager() {
    }

    public static synchronized HttpClient getDefaultHttpClient() {
        if (sClient == null) {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT);
            // Bounds the wait for a free connection from the pool, separately from the socket
            // timeouts above.
            ConnManagerParams.setTimeout(params, TIMEOUT);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // The thread-safe manager lets callers on several threads run requests on the shared
            // client at once.
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
            sClient = new DefaultHttpClient(manager, params);
            sClient.setRoutePlanner(new ProxySelectorRoutePlanner(registry, ProxySelector.getDefault()));
        }
        return sClient;
    }

    public static synchronized void dispose() {
        if (sClient != null) {
            // Closes every pooled connection before the field is cleared.
            sClient.getConnectionManager().shutdown();
            sClient = null;
        }
    }
}
