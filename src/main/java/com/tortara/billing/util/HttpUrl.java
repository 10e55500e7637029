/*
 * Sends one form-encoded POST with HttpURLConnection and returns the whole reply, read as UTF-8
 * text. Any IOException, including the one getInputStream throws for an HTTP error status, becomes
 * a null result, and the connection is disconnected on every path.
 */
package com.tortara.billing.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrl {

	/**
	 * POSTs params, already form-encoded ("k=v&k2=v2"), to url. Returns the response body, or
	 * null when the request fails.
	 */
	public static String executeHttpPost(String url, String params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			// Without setDoOutput(true), getOutputStream throws, so the form body could not be
			// written.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(params.getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
