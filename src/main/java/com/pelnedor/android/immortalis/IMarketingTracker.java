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
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent);
	public void trackTutorialCompletion(String... eventName);
	public void trackRegister(String... battleTag);
	public void trackLevelUp(String... modeTag);
	public void trackPurchase(String... itemTag);
	public void trackPurchase(String itemTag,String item_Id, String amount, String orderId, String userId);
	public void trackPurchaseStart(String userId,String saleAmount,String itemTag);
	public void trackUniversal(String eventName);
	public void igniteLaunchDashboard();
	
	
}
