/*
 * Defines the marketing tracker that ImmortalisApp exposes: activity lifecycle hooks,
 * activity-result forwarding, and event calls for registration, tutorial completion, level-up,
 * purchases and named events. GameWebViewClient calls trackRegister, trackTutorialCompletion,
 * trackUniversal and igniteLaunchDashboard from custom URLs.
 */
package com.pelnedor.android.immortalis;

import android.app.Activity;
import android.content.Intent;

public interface IMarketingTracker {

    public static final String TAG = "MarketingTracker";
    
    public void fireOffMarketingSDK(Activity activity);
    public void onResume(Activity activity);
    public void onPause(Activity activity);
    public void onStart(Activity activity);
    public void onStop(Activity activity);
    public void onDestroy(Activity activity);
    public void onActivityResult(int requestCode, int resultCode, Intent data);
	public void trackTutorialCompletion(String... eventName);
	public void trackRegister(String... args);
	public void trackLevelUp(String... args);
	public void trackPurchase(String... args);
	public void trackPurchase(String orderId, String packageName, String productId, String price, String currency);
	public void trackPurchaseStart(String productId, String price, String currency);
	public void trackUniversal(String eventName);
	public void igniteLaunchDashboard();
	
	
}
