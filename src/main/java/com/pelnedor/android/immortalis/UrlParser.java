/*
 * Splits a URL into scheme, raw authority, decoded path and query parameters, lets callers edit
 * each part, and rebuilds a URL with makeUrl. If the URL cannot be parsed, the stack trace is
 * printed, the three parts stay null and the parameter map stays empty.
 */
package com.pelnedor.android.immortalis;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class UrlParser {

	private String scheme;
	private String domain;
	private String path;

	/**
	 * Query parameters held as decoded text in name order. A repeated name keeps its last value,
	 * so "?b=2&a=1&a=3" is held as {a=3, b=2}.
	 */
	private TreeMap<String, String> paramMap = new TreeMap<String, String>();

	public UrlParser(String url) {

		try {
			URI reqUri = new URI(url);

			scheme = reqUri.getScheme(); // http or https
			domain = reqUri.getRawAuthority(); // host[:port]
			path = reqUri.getPath();

			List<NameValuePair> list = URLEncodedUtils.parse(reqUri, "UTF-8");
			Iterator<NameValuePair> i = list.iterator();
			while (i.hasNext()) {
				NameValuePair entry = i.next();
				paramMap.put(entry.getName(), entry.getValue());
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	public void dropParamValue(String key) {
		paramMap.remove(key);
	}

	public String getDomain() {
		return domain;
	}

	public String getParamValue(String key) {
		return paramMap.get(key);
	}

	public String getPath() {
		return path;
	}

	public String getScheme() {
		return scheme;
	}

	public String makeUrl() {

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		String returnUrl = new String();

		Iterator<Map.Entry<String, String>> i = paramMap.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, String> param = i.next();
			list.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		String query = URLEncodedUtils.format(list, "UTF-8");

		try {
			// the query is encoded already: the URI must not quote it again
			URI newRequest = new URI(scheme, domain, path, null, null);
			returnUrl = newRequest.toString() + "?" + query;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return returnUrl;
	}

	public void setDomain(String newDomain) {
		domain = newDomain;
	}

	public void setParamValue(String key, String value) {
		paramMap.put(key, value);
	}

	public void setPath(String newPath) {
		path = newPath;
	}

	public void setScheme(String newScheme) {
		scheme = newScheme;
	}

}
