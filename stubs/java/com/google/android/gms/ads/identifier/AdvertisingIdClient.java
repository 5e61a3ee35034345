/*
 * Stand-in for Google Play services' advertising id, an ad service that no
 * registry here serves: an id made once for the device and kept there,
 * with ad tracking not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {

	private AdvertisingIdClient() {}

	public static synchronized Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.ads.identifier", 0);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return new Info(id, false);
	}

	public static final class Info {

		private final String mId;
		private final boolean mLimitAdTracking;

		Info(String id, boolean limitAdTracking) {
			mId = id;
			mLimitAdTracking = limitAdTracking;
		}

		public String getId() {
			return mId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return mLimitAdTracking;
		}
	}
}
