/*
 * Stand-in for Google Cloud Messaging's client library (gcm.jar), which no
 * registry here serves: the intent service that turns GCM's REGISTRATION and
 * RECEIVE intents into the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			} else {
				// Every error goes straight to onError here. gcm.jar's service first passes
				// SERVICE_NOT_AVAILABLE to onRecoverableError and retries with backoff when that
				// returns true.
				onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String total = intent.getStringExtra("total_deleted");
				onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
			} else {
				onMessage(context, intent);
			}
		}
	}

	protected abstract void onRegistered(Context context, String regId);

	protected abstract void onUnregistered(Context context, String regId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
