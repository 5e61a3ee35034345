/*
 * Stand-in for the Facebook SDK 3 app-events logger, an ad service that no
 * registry here serves. It logs each event it is given under the tag
 * "AppEventsLogger" and sends nothing anywhere.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeSet;

public class AppEventsLogger {

	private static final String TAG = "AppEventsLogger";

	private final String mApplicationId;

	private AppEventsLogger(Context context) {
		mApplicationId = applicationId(context);
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger(context);
	}

	public static void activateApp(Context context) {
		Log.i(TAG, "activateApp " + applicationId(context));
	}

	// the Facebook app id, from the manifest's meta-data
	private static String applicationId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString("com.facebook.sdk.ApplicationId");
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public String getApplicationId() {
		return mApplicationId;
	}

	public void logEvent(String eventName, Bundle parameters) {
		StringBuilder text = new StringBuilder(eventName);
		if (parameters != null) {
			for (String key : new TreeSet<String>(parameters.keySet())) {
				text.append(' ').append(key).append('=').append(parameters.get(key));
			}
		}
		Log.i(TAG, text.toString());
	}

	public void logPurchase(BigDecimal amount, Currency currency) {
		Log.i(TAG, "purchase " + amount + " " + currency);
	}

	public void flush() {
		Log.i(TAG, "flush");
	}
}
