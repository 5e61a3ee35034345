package com.pelnedor.android.billing.google;

import android.app.Activity;
import android.os.Handler;

/**
 * Base of the Google Play billing observers, made for an activity and the
 * handler that its callbacks run on.
 */
public abstract class PurchaseObserver {

	public PurchaseObserver(Activity activity, Handler handler) {
	}

	/**
	 * Whether billing of the type (inapp or subs; null for both) is supported.
	 */
	public abstract void onBillingSupported(boolean supported, String type);
}
