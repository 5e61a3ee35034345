/*
 * Stand-in for Amazon's in-app purchasing SDK (IAP v1), a billing service
 * whose jar no registry here serves: the store, a sandbox with no
 * catalogue. It answers each request through the registered observer on the
 * main thread; a request made before an observer registered gets no answer.
 * A purchase answers FAILED (unpaid) unless a test's own call to
 * setPaid has paid that SKU, which pays for one purchase.
 */
package com.amazon.inapp.purchasing;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {

	private static BasePurchasingObserver sObserver;
	private static final Set<String> sPaidSkus = new HashSet<String>();

	private PurchasingManager() {}

	public static synchronized void registerObserver(final BasePurchasingObserver observer) {
		sObserver = observer;
		post(new Runnable() {
			public void run() {
				observer.onSdkAvailable(true);
			}
		});
	}

	/**
	 * Pays for the next purchase of sku. Only tests call this.
	 */
	public static synchronized void setPaid(String sku) {
		sPaidSkus.add(sku);
	}

	public static String initiateGetUserIdRequest() {
		final BasePurchasingObserver observer = sObserver;
		post(new Runnable() {
			public void run() {
				observer.onGetUserIdResponse(new GetUserIdResponse(
						GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId(observer)));
			}
		});
		return newRequestId();
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final BasePurchasingObserver observer = sObserver;
		final Set<String> unavailable = new HashSet<String>(skus);
		post(new Runnable() {
			public void run() {
				observer.onItemDataResponse(new ItemDataResponse(unavailable.isEmpty()
						? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
						: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
						unavailable, new HashMap<String, Item>()));
			}
		});
		return newRequestId();
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final BasePurchasingObserver observer = sObserver;
		post(new Runnable() {
			public void run() {
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse());
			}
		});
		return newRequestId();
	}

	public static String initiatePurchaseRequest(final String sku) {
		final BasePurchasingObserver observer = sObserver;
		final boolean paid;
		synchronized (PurchasingManager.class) {
			paid = sPaidSkus.remove(sku);
		}
		post(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(paid
						? new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
								new Receipt(sku, newRequestId()))
						: new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null));
			}
		});
		return newRequestId();
	}

	// the store's user: one id for the device
	private static String userId(BasePurchasingObserver observer) {
		SharedPreferences prefs = observer.mContext.getSharedPreferences("com.amazon.inapp.purchasing", 0);
		String userId = prefs.getString("user_id", null);
		if (userId == null) {
			userId = "amzn1.account." + newRequestId();
			prefs.edit().putString("user_id", userId).commit();
		}
		return userId;
	}

	private static String newRequestId() {
		return UUID.randomUUID().toString();
	}

	private static void post(Runnable answer) {
		if (sObserver != null) {
			new Handler(Looper.getMainLooper()).post(answer);
		}
	}
}
