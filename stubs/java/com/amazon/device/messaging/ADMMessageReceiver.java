/*
 * Stand-in for Amazon Device Messaging (ADM), whose jar no registry here
 * serves: the receiver of ADM's broadcasts, which hands each to the app's
 * message handler service.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

	private final Class<?> mHandler;

	public ADMMessageReceiver(Class<?> handler) {
		mHandler = handler;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClass(context, mHandler);
		context.startService(service);
	}
}
