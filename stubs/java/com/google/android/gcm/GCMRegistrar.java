/*
 * Stand-in for Google Cloud Messaging's client library (gcm.jar), which no
 * registry here serves; GCM is a server that commands devices. This one keeps
 * the registration id and the on-server flag on the device, and delivers a
 * registration or an unregistration to the app as GCM does: a REGISTRATION
 * broadcast to the app's receiver.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {}

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("GCM needs API level 8");
		}
	}

	/**
	 * Checks that the app declares a receiver for GCM's broadcasts.
	 */
	public static void checkManifest(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
			throw new IllegalStateException("No receiver for " + ACTION_REGISTRATION);
		}
	}

	public static void register(Context context, String... senderIds) {
		deliver(context, EXTRA_REGISTRATION_ID, "APA91" + UUID.randomUUID().toString().replace("-", ""));
	}

	public static void unregister(Context context) {
		deliver(context, EXTRA_UNREGISTERED, context.getPackageName());
	}

	public static void onDestroy(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	private static void deliver(Context context, String extra, String value) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(extra, value);
		context.sendBroadcast(intent);
	}
}
