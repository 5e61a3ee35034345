/*
 * Returns a UUID kept in private SharedPreferences, made and saved by the first call. The method
 * is synchronized so that two first calls in one process cannot save different ids.
 */
package com.pelnedor.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random id for each install.
 */
public final class UserID {

	private static final String PREFS = "com.pelnedor.android.util.UserID";
	private static final String KEY = "uuid";

	private UserID() {}

	public static synchronized String getUUID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String uuid = prefs.getString(KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY, uuid).commit();
		}
		return uuid;
	}
}
