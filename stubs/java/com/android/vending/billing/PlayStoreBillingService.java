/*
 * Stand-in for the Google Play Store's billing service (a billing service:
 * not rebuilt), which the host binds for the intent
 * com.android.vending.billing.InAppBillingService.BIND. Nothing is paid by
 * default; only a test's own call to setPaid marks a SKU paid, which makes a
 * signed purchase that the buy screen's result (buyResult) and getPurchases
 * give, until consumePurchase removes it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingService extends Service {

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	// paid and unconsumed purchases: purchase token -> purchase data
	private static final Map<String, JSONObject> sPurchases = new LinkedHashMap<String, JSONObject>();
	private static KeyPair sKeys;

	/**
	 * Marks a purchase of sku by packageName paid. Only tests call this.
	 */
	public static synchronized void setPaid(String packageName, String sku) throws JSONException {
		JSONObject purchase = new JSONObject();
		String token = UUID.randomUUID().toString();
		purchase.put("orderId", "GPA." + UUID.randomUUID());
		purchase.put("packageName", packageName);
		purchase.put("productId", sku);
		purchase.put("purchaseTime", System.currentTimeMillis());
		purchase.put("purchaseState", 0);
		purchase.put("purchaseToken", token);
		sPurchases.put(token, purchase);
	}

	/**
	 * What the buy screen returns for sku: its paid purchase, else a cancel.
	 */
	public static synchronized Intent buyResult(String sku) throws GeneralSecurityException {
		Intent result = new Intent();
		result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		for (JSONObject purchase : sPurchases.values()) {
			if (sku.equals(purchase.optString("productId"))) {
				result.putExtra("RESPONSE_CODE", RESULT_OK);
				result.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
				result.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
			}
		}
		return result;
	}

	/**
	 * Signs with an RSA key made once in this process, so checking against the app's Google Play
	 * public key fails, unlike the signatures Google Play gives.
	 */
	private static String sign(String data) throws GeneralSecurityException {
		if (sKeys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			sKeys = generator.generateKeyPair();
		}
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(sKeys.getPrivate());
		signature.update(data.getBytes());
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IInAppBillingService.Stub() {

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
					String developerPayload) {
				// This stub always answers RESULT_OK, while Google Play answers 7 (item already
				// owned) for an unconsumed purchase.
				Intent buy = new Intent("com.android.vending.billing.PURCHASE");
				buy.putExtra("sku", sku);
				buy.putExtra("developerPayload", developerPayload);
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", RESULT_OK);
				bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayStoreBillingService.this, 0, buy,
						PendingIntent.FLAG_IMMUTABLE));
				return bundle;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				ArrayList<String> items = new ArrayList<String>();
				ArrayList<String> data = new ArrayList<String>();
				ArrayList<String> signatures = new ArrayList<String>();
				synchronized (PlayStoreBillingService.class) {
					for (JSONObject purchase : sPurchases.values()) {
						if (packageName.equals(purchase.optString("packageName"))) {
							items.add(purchase.optString("productId"));
							data.add(purchase.toString());
							try {
								signatures.add(sign(purchase.toString()));
							} catch (GeneralSecurityException e) {
								throw new IllegalStateException(e);
							}
						}
					}
				}
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", RESULT_OK);
				bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
				bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return bundle;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				synchronized (PlayStoreBillingService.class) {
					return sPurchases.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
				}
			}
		};
	}
}
