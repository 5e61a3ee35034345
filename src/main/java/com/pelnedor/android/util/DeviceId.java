/*
 * Reads the Wi-Fi MAC address through WifiManager, giving null when the Wi-Fi service or its
 * connection info is missing.
 */
package com.pelnedor.android.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The device's Wi-Fi MAC address.
 */
public class DeviceId {

	private final Context mContext;

	private DeviceId(Context context) {
		mContext = context;
	}

	public static DeviceId getInstance(Context context) {
		// Keeps the application context rather than the caller's, so an activity is not held by
		// this object.
		return new DeviceId(context.getApplicationContext());
	}

	public String getMacAddress() {
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		return info == null ? null : info.getMacAddress();
	}
}
