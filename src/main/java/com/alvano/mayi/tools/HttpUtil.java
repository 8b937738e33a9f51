/*
 * getBytes and doGet open a connection for a URL after url has rewritten its host, and read drains
 * the reply into memory; HttpConnectionUtils reuses url and read for its own requests.
 */
package com.alvano.mayi.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP helpers, and the one place that decides which host a URL of the app goes to.
 */
public class HttpUtil {

	/**
	 * Where the system property api.base is set (e.g. http://127.0.0.1:8080), the URL's path and
	 * query are sent to that base instead of the host the URL names; otherwise the URL is unchanged.
	 */
	public static String url(String url) {
		String base = System.getProperty("api.base");
		if (base == null || base.length() == 0) {
			return url;
		}
		int start = url.indexOf("://");
		int slash = url.indexOf('/', start == -1 ? 0 : start + 3);
		return base + (slash == -1 ? "" : url.substring(slash));
	}

	/**
	 * 同步GET，返回响应的全部字节
	 */
	public static byte[] getBytes(String url) throws IOException {
		return read((HttpURLConnection) new URL(url(url)).openConnection());
	}

	/**
	 * 读出连接的响应正文，然后断开
	 */
	static byte[] read(HttpURLConnection conn) throws IOException {
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toByteArray();
		} finally {
			// disconnect runs even when reading throws, so callers never have to close the
			// connection themselves.
			conn.disconnect();
		}
	}

	/**
	 * 同步GET，返回响应正文；请求失败时返回null
	 */
	public static String doGet(String url) {
		try {
			return new String(getBytes(url), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
