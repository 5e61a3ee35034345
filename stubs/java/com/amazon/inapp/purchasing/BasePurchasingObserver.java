/*
 * Stand-in for Amazon's in-app purchasing SDK (IAP v1), a billing service
 * whose jar no registry here serves: the observer that the SDK answers through.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {

	final Context mContext;

	public BasePurchasingObserver(Context context) {
		mContext = context.getApplicationContext();
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onItemDataResponse(ItemDataResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
