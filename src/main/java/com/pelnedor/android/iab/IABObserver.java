/*
 * Store-specific billing contract that IABManager forwards to: lifecycle callbacks, a support
 * check, purchase requests and results, loading product data into a WebView, and consuming
 * purchases.
 */
package com.pelnedor.android.iab;

import android.content.Intent;
import android.webkit.WebView;

public interface IABObserver
{
	public void onStart();
	
	public void onStop();
	
	public void onPause();
	
	public void onResume();
	
	public void onDestroy();
	
	public boolean isBillingSupported();
	
	public String requestPurchase(String productId, String productType, String developerPayload);
	
	public void purchaseResult(int requestCode, int result, Intent extras);
	
	public void initiateProductDataRequest(WebView mWebView);
	
	public void consumePurchases(String productType);
	
	public int consume(String purchase_token);
}
