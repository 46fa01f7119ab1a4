/*
 * Sends a string body by HTTP POST and returns the response bytes, or null. openConnection picks a
 * proxied or direct connection according to ApnInfos, post configures and writes the request, and
 * readStream drains the reply. No exception leaves post.
 */
package com.mellario.pay.wechat.util;

import android.content.Context;
import android.net.Proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

public final class HttpUtils {
	
	private static HttpURLConnection openConnection(Context context,URL url) {
		// With the proxy flag set, the system's default proxy host and port are used; a null host
		// or any error falls through to a direct connection.
		if(context != null && ApnInfos.getInstance(context).isUseProxy()) {
			try {
				String proxyHost = Proxy.getDefaultHost();
				int proxyPort = Proxy.getDefaultPort();
				if(proxyHost != null) {
					return (HttpURLConnection)url.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
				}
			} catch (Exception e) {
			}
		}
		if(url != null) {
			try {
				return (HttpURLConnection)url.openConnection();
			} catch (IOException e) {
			}
		}
		// Null here makes post throw on its first setter, which its catch turns into a null
		// result.
		return null;
	}
	
	public static byte[] post(Context context, String path, String params) {
		byte[] response = null;
		DataOutputStream out = null;
		HttpURLConnection conn = null;
		try {
			byte[] byteData = params.getBytes("UTF-8");
			if(!path.startsWith("http://") && !path.startsWith("https://")){
				path = "http://" + path;
			}
			URL url = new URL(path);
			conn = openConnection(context, url);
			conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);  
            conn.setDoOutput(true);  
            conn.setUseCaches(false);  
            conn.setRequestMethod("POST");  
            conn.setRequestProperty("Connection", "Keep-Alive");  
            conn.setRequestProperty("Charset", "UTF-8");  
            if(byteData != null){
            	conn.setRequestProperty("Content-Length", byteData.length + "");
            }
            conn.setRequestProperty("Content-Type", "application/json-skyencoded");
            out = new DataOutputStream(conn.getOutputStream());
            if(byteData!=null){
            	out.write(byteData);
            }
            int code = conn.getResponseCode();
            // Any status other than 200 leaves response null, the same as a thrown exception.
            if(code == HttpURLConnection.HTTP_OK){
            	response = readStream(conn.getInputStream());
            }
		} catch (Exception e) {
		} finally {
			// Closing and disconnecting run on both the success and failure paths; their own
			// failures are ignored.
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return response;
	}
	
	private static byte[] readStream(InputStream in) throws IOException{
		 ByteArrayOutputStream bout = new ByteArrayOutputStream();
		 byte []buf = new byte[1024];
		 int len = 0;
		 // Copies in 1024-byte chunks until end of stream, then closes the input stream too.
		 while((len = in.read(buf)) != -1){
			  bout.write(buf, 0, len);
		 }
		 byte [] value = bout.toByteArray();
		 bout.close();
		 in.close();
		 return value;
	 }
}
