package com.selmetix.chesshall.network;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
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
 * The one HttpClient the hall shares between the request dispatchers, the polling services and
 * the statistics agent. Routes follow the system proxy setting (http.proxyHost / http.proxyPort),
 * read at each request. Replies are handed over as sent: no transparent gzip decoding, since the
 * game list (0x7131) is gzip that the caller decodes itself.
 */
public final class HttpClientManager {
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	private static final int MAX_CONNECTIONS = 24;
	private static final int MAX_CONNECTIONS_PER_ROUTE = 12;

	private static DefaultHttpClient sClient;

	private HttpClientManager() {
	}

	public static synchronized HttpClient getDefaultHttpClient() {
		if (sClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
			// A caller that never releases its connection must not block the others for ever.
			ConnManagerParams.setTimeout(params, CONNECT_TIMEOUT);
			ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
			ConnManagerParams.setMaxConnectionsPerRoute(params,
					new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
			sClient = new DefaultHttpClient(manager, params);
			sClient.setRoutePlanner(new ProxySelectorRoutePlanner(registry, ProxySelector.getDefault()));
		}
		return sClient;
	}
}
