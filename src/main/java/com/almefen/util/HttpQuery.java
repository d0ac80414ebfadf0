package com.almefen.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * 访问服务器的工具类
 */
public class HttpQuery {

	/**
	 * GET请求 http://host/path?参数
	 * 
	 * @return 返回内容，失败时返回null
	 */
	public static String httpGetQuery(String host, String path, Map params) {
		try {
			String query = getQuery(params);
			String urlStr = "http://" + host + "/" + path;
			// No trailing "?" is added when the map was empty or every parameter in it was null.
			if (!"".equals(query)) {
				urlStr = urlStr + "?" + query;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(urlStr)
					.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
			return getResult(conn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * POST请求 http://host/path，参数放在表单中
	 * 
	 * @return 返回内容，失败时返回null
	 */
	public static String httpPostQuest(String host, String path, Map params) {
		try {
			byte[] body = getQuery(params).getBytes("UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL("http://"
					+ host + "/" + path).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// The exact body length is declared in advance, so the body is streamed rather than
			// buffered.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.flush();
			out.close();
			return getResult(conn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** 拼接参数 k=v&k=v，值为null的参数不加 **/
	private static String getQuery(Map params) throws Exception {
		StringBuffer sb = new StringBuffer();
		if (params == null) {
			return "";
		}
		Iterator iter = params.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			Object value = params.get(key);
			// Null keys and values are dropped, so mapping a parameter to null leaves it out; the
			// order follows the map's own iteration order. For example, {user=a b} becomes
			// "user=a+b".
			if (key == null || value == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(URLEncoder.encode(String.valueOf(key), "UTF-8"));
			sb.append("=");
			sb.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
		}
		return sb.toString();
	}

	/** 读取返回内容 **/
	private static String getResult(HttpURLConnection conn) throws Exception {
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line = in.readLine();
			while (line != null) {
				sb.append(line);
				line = in.readLine();
				// Lines are rejoined with "\n" and the result is trimmed, so a body of "1\n"
				// returns "1".
				if (line != null) {
					sb.append("\n");
				}
			}
			in.close();
			return sb.toString().trim();
		} finally {
			conn.disconnect();
		}
	}
}
