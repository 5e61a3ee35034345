/*
 * Stand-in for Amazon Device Messaging (ADM), whose jar no registry here
 * serves: the intent service that turns ADM's REGISTRATION and RECEIVE
 * intents into the app's callbacks.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

	protected ADMMessageHandlerBase(String name) {
		super(name);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
			String regId = intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID);
			if (regId != null) {
				ADM.prefs(this).edit().putString(ADM.EXTRA_REGISTRATION_ID, regId).commit();
				onRegistered(regId);
			} else if (intent.getStringExtra("unregistered") != null) {
				ADM.prefs(this).edit().remove(ADM.EXTRA_REGISTRATION_ID).commit();
				onUnregistered(intent.getStringExtra("unregistered"));
			} else {
				onRegistrationError(intent.getStringExtra("error"));
			}
		} else if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(intent);
		}
	}

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);

	protected abstract void onRegistrationError(String errorId);

	protected abstract void onMessage(Intent intent);
}
