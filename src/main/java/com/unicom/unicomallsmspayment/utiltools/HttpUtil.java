/*
 * Talks to a fixed payment server over HTTP. getNetUnicomNum sends IMEI and IMSI as a GET query
 * and returns the raw response body. sendHttpEncodeMsg turns a JSON object into a string, encrypts
 * it with PurSecurityIF's server key and POSTs it. The reply is then passed through
 * PurSecurityIF.getHttpReturn before it is returned. Every exception is caught and printed, so
 * callers get "" or null instead of an exception.
 */
package com.unicom.unicomallsmspayment.utiltools;

import com.unicom.smspurchase.PurSecurityIF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class HttpUtil {
	protected static final String NETNUM_HTTP = "bcuarkFBSz5peMpjorrhzpOKF8RaO284KBuGJcDLt3edD.pK98nT8.9VmfWK3TXpCXuG4HyH67MaQHt3SXNl0w==";
	private HttpUtil() {
	}

	/*
	 * Http Post
	 */
	private static String post(String urlPath, String content) {

		// Stays "" on a non-200 status, on an I/O error, or when getHttpReturn throws.
		String result = "";

		HttpURLConnection conn = null;

		try {
			URL url = new URL(urlPath);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// Content-length counts UTF-8 bytes rather than characters. For example, two Chinese
			// characters take 6 bytes.
			byte[] data = content.getBytes("UTF-8");
			conn.setRequestProperty("Content-length", "" + data.length);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Version", "1.0");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Connection", "Close");
			// Connect and read each wait up to 4000 ms, and exceeding either produces "".
			conn.setConnectTimeout(4000);
			conn.setReadTimeout(4000);
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();

			if (200 == conn.getResponseCode()) {
				BufferedReader in1;
				String line;
				in1 = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuffer sb = new StringBuffer();
				// readLine strips line endings, so each line gets "\n" back, including a trailing
				// one after the last line.
				while ((line = in1.readLine()) != null) {
					sb.append(line).append("\n");
				}
				in1.close();
				String str = sb.toString();

				try {
					result = PurSecurityIF.getHttpReturn(str);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return result;
	}

	/*
	 * Http Post encrypted String
	 */
	private static String postEncrypted(String urlPath, JSONObject json) {
		// Stays null if encryption throws, unlike post, which returns "" on failure.
		String result = null;
		String data = json.toString();
		try {
			// 加密
			String encrypted = PurSecurityIF.getEncryptDataByServerKey(data.getBytes());

			result = post(urlPath, encrypted);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return result;
	}

	/*
	 * Http Get
	 */
	protected static String getMsg(String url) {
		String result="";
		HttpGet httpRequest = new HttpGet(url);
		HttpClient httpClient = new DefaultHttpClient();
		// 超时时间
		httpClient.getParams().setParameter("http.connection.timeout", 4000);
		// These are the same 4-second limits as post, set through the raw HttpClient parameter
		// names.
		httpClient.getParams().setParameter("http.socket.timeout", 4000);
		try {

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// The body is read whatever the status code, so an error page comes back like a normal
			// reply.
			result = EntityUtils.toString(httpResponse.getEntity());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 关闭连接 ,释放资源
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

	/*
	 * 根据IMEI和IMSI获取号码
	 */
	public static String getNetUnicomNum(String IMEI, String IMSI) {
		// IMEI and IMSI are appended as given, without URL encoding, so they must already be
		// URL-safe.
		StringBuilder sb = new StringBuilder("http://203.0.113.10:8010/sdkManager/netNumber.jsp");
		sb.append("?imei=")
			.append(IMEI)
			.append("&imsi=")
			.append(IMSI);
		return getMsg(sb.toString());
	}

	/*
	 * Http Post, 上传离线加密数据
	 */
	public static String sendHttpEncodeMsg(JSONObject json) {
		return postEncrypted("http://203.0.113.10:8010/sdkManager/setPayConfOffline", json);
	}

}
