/*
 * Stand-in for Amazon Device Messaging (ADM), whose jar no registry here
 * serves; ADM is a server that commands devices. Registering makes an id and
 * delivers it to the app as ADM does: a REGISTRATION broadcast to the app's
 * receiver. The id is kept on the device once the app's handler has it.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {

	static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	private final Context mContext;

	public ADM(Context context) {
		mContext = context.getApplicationContext();
	}

	public String getRegistrationId() {
		return prefs(mContext).getString(EXTRA_REGISTRATION_ID, null);
	}

	public void startRegister() {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(mContext.getPackageName());
		intent.addCategory(mContext.getPackageName());
		// This stub makes a random id locally and broadcasts it at once, while ADM obtains the id
		// from its servers.
		intent.putExtra(EXTRA_REGISTRATION_ID, "amzn1.adm-registration.v1." + UUID.randomUUID().toString().replace("-", ""));
		mContext.sendBroadcast(intent);
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
	}
}
