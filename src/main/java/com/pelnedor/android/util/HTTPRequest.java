/*
 * Sends form POSTs and file downloads over HttpURLConnection and reads each body whole into
 * memory. open attaches the CookieManager cookie for the url and sets the timeouts. response saves
 * every Set-Cookie header back into CookieManager before it checks the status, so cookies from
 * error responses are kept too. post turns an IOException into a logged null, while send and
 * fileDownload throw it. Every connection is disconnected in a finally.
 */
package com.pelnedor.android.util;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * HTTP requests to the game server. Cookies are kept in the WebView's
 * CookieManager, so the game page shares the session that these requests open.
 */
public class HTTPRequest {

	/**
	 * Milliseconds, used for both the connect and the read timeout, so 15000 is 15 s each.
	 */
	private static final int TIMEOUT = 15000;

	private final Context mContext;

	public HTTPRequest(Context context) {
		mContext = context;
	}

	/**
	 * POSTs the already encoded form parameters.
	 * @return the response body, or null on failure
	 */
	public String post(String url, String encodedParams) {
		try {
			return send(url, encodedParams);
		} catch (IOException e) {
			LogUtil.e(this, "POST " + url + " failed", e);
			return null;
		}
	}

	/**
	 * Package-private so that Util.post gets the IOException rather than post's null.
	 */
	String send(String url, String encodedParams) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			// encodedParams must already be form-encoded, because only its UTF-8 bytes are written
			// and nothing is escaped here.
			out.write(encodedParams.getBytes("UTF-8"));
			out.close();
			return new String(read(response(conn, url)), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Saves the file at url into the app's files under filename.
	 */
	public void fileDownload(String url, String filename) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			// The body is read completely before openFileOutput runs, so a download that fails
			// leaves any earlier file of that name untouched.
			byte[] data = read(response(conn, url));
			OutputStream out = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Drops the session cookies.
	 */
	public static void deleteCookie() {
		CookieManager.getInstance().removeSessionCookie();
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		return conn;
	}

	private static InputStream response(HttpURLConnection conn, String url) throws IOException {
		int code = conn.getResponseCode();
		// getHeaderFields may hold a null key for the status line, and calling equalsIgnoreCase on
		// the constant copes with that without a null check.
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				for (String cookie : header.getValue()) {
					CookieManager.getInstance().setCookie(url, cookie);
				}
			}
		}
		// Any code but 200 throws, even another 2xx such as 201.
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code + " for " + url);
		}
		return conn.getInputStream();
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
