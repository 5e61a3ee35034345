package com.pelnedor.android.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Util {

	// the game page is laid out 320 dp wide
	private static final float SCREEN_WIDTH_DP = 320f;

	private Util() {}

	/**
	 * Sets the activity's display metrics so that the screen is 320 dp wide.
	 */
	public static void changeScreenDensity(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		float density = metrics.widthPixels / SCREEN_WIDTH_DP;
		metrics.density = density;
		metrics.scaledDensity = density;
		metrics.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * AES encryption of text with key, Base64 without line breaks.
	 */
	public static String encryptString(String key, String text)
			throws GeneralSecurityException, UnsupportedEncodingException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
		return android.util.Base64.encodeToString(encrypted, android.util.Base64.NO_WRAP);
	}

	/**
	 * POSTs the parameters, whose values the callers have encoded, as a form.
	 * @return the response body
	 */
	public static String post(Context context, String url, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(param.getKey()).append('=').append(param.getValue() == null ? "" : param.getValue());
		}
		return new HTTPRequest(context).send(url, body.toString());
	}

	/**
	 * Strips c from both ends of s.
	 */
	public static String trim(String s, char c) {
		int start = 0;
		int end = s.length();
		while (start < end && s.charAt(start) == c) {
			start++;
		}
		while (end > start && s.charAt(end - 1) == c) {
			end--;
		}
		return s.substring(start, end);
	}

	public static String getFileNameFromPath(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
