/*
 * Performs a GET with fixed timeouts, refuses any status outside 2xx, and reads the whole body
 * into memory as UTF-8 text. getJSONString is the same call under another name, and the finally
 * block disconnects the connection whatever the outcome.
 */
package com.velnelin.bargains_tw.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP GET helpers. Every caller is already on a worker thread and catches the
 * exception, which stands for any failure, a non-2xx answer included.
 */
public class HttpUtils {

	public static String getJSONString(Context context, String url) throws IOException {
		return httpGetRequest(context, url);
	}

	/**
	 * Returns the body of a GET to url as a UTF-8 string.
	 */
	public static String httpGetRequest(Context context, String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Fifteen seconds each for connecting and for every read; a stalled server ends in a
			// SocketTimeoutException, which is an IOException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int code = connection.getResponseCode();
			// For example, 204 passes and yields an empty string, while 304 or 404 throws.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
