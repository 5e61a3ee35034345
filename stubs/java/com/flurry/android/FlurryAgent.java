/*
 * Stand-in for the Flurry analytics agent (its old API), an ad service that
 * no registry here serves. It logs what it is given under the tag
 * "FlurryAgent" and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "start session " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "end session");
	}

	public static void logEvent(String eventName) {
		Log.i(TAG, eventName);
	}

	public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
		Log.i(TAG, eventName + " " + new TreeMap<String, String>(parameters) + (timed ? " timed" : ""));
	}
}
