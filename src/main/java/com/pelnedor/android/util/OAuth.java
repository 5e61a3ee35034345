/*
 * Builds an OAuth 1.0 HMAC-SHA1 Authorization header. The oauth_* values and the url's query
 * parameters are percent-encoded into one sorted map and joined as name=value pairs. Those pairs
 * are appended to the method and the url without its query to form the base string. The signing
 * key is the encoded consumer secret plus '&', with an empty token secret.
 */
package com.pelnedor.android.util;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0 Authorization header (HMAC-SHA1, consumer key and secret
 * from the settings, no token), signing the url's query parameters.
 */
public final class OAuth {

	private OAuth() {}

	public static String oAuthorizationHeader(String url, String method)
			throws GeneralSecurityException, UnsupportedEncodingException {
		GameProperties props = GameProperties.getInstance();
		Map<String, String> oauth = new TreeMap<String, String>();
		oauth.put("oauth_consumer_key", props.getProperty("oauth.consumer.key"));
		oauth.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		// Seconds since the epoch, as OAuth expects, not milliseconds.
		oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		oauth.put("oauth_version", "1.0");

		// parameters in the signature base string, sorted by encoded name
		Map<String, String> signed = new TreeMap<String, String>();
		for (Map.Entry<String, String> param : oauth.entrySet()) {
			signed.put(encode(param.getKey()), encode(param.getValue()));
		}
		URI uri = URI.create(url);
		// The map is keyed by name, so a repeated query name such as a=1&a=2 keeps only the last
		// value. A query name equal to an oauth_ name overwrites that one.
		for (NameValuePair param : URLEncodedUtils.parse(uri, "UTF-8")) {
			signed.put(encode(param.getName()), encode(param.getValue()));
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> param : signed.entrySet()) {
			if (normalized.length() > 0) {
				normalized.append('&');
			}
			normalized.append(param.getKey()).append('=').append(param.getValue());
		}
		// Query and fragment are dropped, while a port written in the url stays in the authority.
		String baseUrl = uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath();
		String baseString = method.toUpperCase() + "&" + encode(baseUrl) + "&" + encode(normalized.toString());

		Mac mac = Mac.getInstance("HmacSHA1");
		String key = encode(props.getProperty("oauth.consumer.secret")) + "&";
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		byte[] signature = mac.doFinal(baseString.getBytes("UTF-8"));
		oauth.put("oauth_signature", android.util.Base64.encodeToString(signature, android.util.Base64.NO_WRAP));

		StringBuilder header = new StringBuilder("OAuth ");
		for (Map.Entry<String, String> param : oauth.entrySet()) {
			// A length of 6 is "OAuth " alone, so the comma goes before every parameter but the
			// first.
			if (header.length() > 6) {
				header.append(", ");
			}
			header.append(encode(param.getKey())).append("=\"").append(encode(param.getValue())).append('"');
		}
		return header.toString();
	}

	// RFC 3986 percent-encoding
	private static String encode(String s) throws UnsupportedEncodingException {
		// URLEncoder writes form encoding, and the replaces turn '+' into %20, '*' into %2A and
		// %7E back into '~'; for example "a b*~" becomes "a+b*%7E" and then "a%20b%2A~". Null is
		// encoded as an empty string.
		return URLEncoder.encode(s == null ? "" : s, "UTF-8")
				.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
