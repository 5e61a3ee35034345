/*
 * Stand-in for Google Cloud Messaging's client library (gcm.jar), which no
 * registry here serves: the receiver of GCM's broadcasts, which hands each
 * to the app's GCM intent service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Unlike gcm.jar, this takes no wake lock.
		Intent service = new Intent(intent);
		service.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(service);
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
