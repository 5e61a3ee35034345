/*
 * Connects the in-app purchasing SDK's asynchronous callbacks to the game's IABObserver interface.
 * onSdkAvailable marks billing as supported and records sandbox mode. onGetUserIdResponse stores
 * the user id that onPurchaseResponse later sends to a RequestUpdateGC task, together with the
 * receipt token and SKU, after it reports the sale to the app's marketing tracker. requestPurchase
 * starts a purchase, reports the start to the tracker and returns the SDK request id; the outcome
 * arrives later in onPurchaseResponse. The lifecycle, consume and product-data methods of
 * IABObserver take no action here.
 */
package com.pelnedor.android.billing.amazon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.pelnedor.android.iab.IABObserver;
import com.pelnedor.android.iab.PurchaseRequestLog;
import com.pelnedor.android.iab.RequestUpdateGC;
import com.pelnedor.android.immortalis.ImmortalisApp;
import com.pelnedor.android.util.GameProperties;
import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.GetUserIdResponse.GetUserIdRequestStatus;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Map;

public class AmazonObserver extends BasePurchasingObserver implements IABObserver {

	private static final String TAG = "AmazonObserver";
	/**
	 * Stays null until a user-id response succeeds, so a purchase that completes before then is
	 * forwarded with a null user id.
	 */
	private String currentUserID = null;
	private Activity mActivity;
	
	/**
	 * False from construction until the SDK calls onSdkAvailable; isBillingSupported reports this
	 * value.
	 */
	private boolean mBillingSupported;
	private boolean mSandboxMode =  false;
	
	private RequestUpdateGC mUpdateGCTask = null;

	private PurchaseRequestLog mPurchaseRequest = new PurchaseRequestLog();

	public AmazonObserver(Activity activity) {
		super(activity);
		mActivity = activity;
		mBillingSupported = false;
	}
	
	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		Log.v(TAG, "Sandbox?:" + (isSandboxMode?"YES":"NO"));
        mBillingSupported = true;
        mSandboxMode = isSandboxMode;
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdRequestStatus.SUCCESSFUL) {
            // Only a SUCCESSFUL status updates the id; any other status keeps the previous value,
            // which starts as null.
            currentUserID = getUserIdResponse.getUserId();
            /* Request purchase updates from the beginning for this user */
            PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
        }
	}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        // SUCCESSFUL_WITH_UNAVAILABLE_SKUS has no break, so after it logs the unavailable SKUs it
        // falls through and logs the available items, as for SUCCESSFUL.
        switch (itemDataResponse.getItemDataRequestStatus()) {
        case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
            for (String sku : itemDataResponse.getUnavailableSkus()) {
                Log.v(TAG, "Unavailable SKU:" + sku);
            }
        case SUCCESSFUL:
            final Map<String, Item> items = itemDataResponse.getItemData();
            for (String key : items.keySet()) {
                Item i = items.get(key);
                Log.v(TAG, String.format(
                        "Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", 
                        i.getTitle(),
                        i.getItemType(),
                        i.getSku(),
                        i.getPrice(),
                        i.getDescription()));
            }
            break;
        case FAILED:
            Log.v(TAG, "ItemDataRequestStatus: FAILED");
            break;
        }
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        final PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
        Log.v(TAG, "onPurchaseResponse:" + status.toString());
        if (status == PurchaseRequestStatus.SUCCESSFUL) {
            final Receipt receipt = purchaseResponse.getReceipt();
            final String sku = receipt.getSku();
            final String purchaseToken = receipt.getPurchaseToken();
            Log.v(TAG, String.format("User: %s\n purchaseToken: %s\n SKU: %s\n", 
                    currentUserID, 
                    purchaseToken,
                    sku));
            
            // The price is read from a GameProperties entry keyed by the SKU itself; a SKU with no
            // such entry is tracked at "0.00".
            String price = GameProperties.getInstance().getProperty(sku);
            if (price == null) {
                price = "0.00";
            }
            String currencyCode = GameProperties.getInstance().getProperty("game.currency");
            String category = GameProperties.getInstance().getProperty("game.package");
            
            ImmortalisApp app = (ImmortalisApp) mActivity.getApplicationContext();
            app.getMarketingTracker().trackPurchase("amazon", category, sku, price, currencyCode);
            
            // The task arguments, in order, are the user id, the purchase token, the SKU,
            // "sandbox" or an empty string, and a trailing empty string. Each successful purchase
            // replaces the task held in the field.
            mUpdateGCTask = new RequestUpdateGC(mActivity);
            mUpdateGCTask.execute(new String[] {
            		currentUserID,
            		purchaseToken,
            		sku,
            		(mSandboxMode?"sandbox":""),""});
            
        } else {
            // Every status other than SUCCESSFUL shows the same connectivity message, whatever the
            // actual failure was.
            new AlertDialog.Builder(mActivity)
            .setMessage("Network connectivity error. Please try again later.")
            .setPositiveButton(android.R.string.ok, null)
            .show();
        }
	}

	/**
	 * The purchase-update results requested after the user-id response arrive here and are not
	 * acted on.
	 */
	@Override
	public void onPurchaseUpdatesResponse(
			PurchaseUpdatesResponse purchaseUpdatesResponse) {
	}

	@Override
	public boolean isBillingSupported() {
		Log.v(TAG, "Billing Supported?:" + (mBillingSupported?"YES":"NO"));
		Log.v(TAG, "Sandbox?:" + (mSandboxMode?"YES":"NO"));
		return mBillingSupported;
	}
	
	@Override
	public String requestPurchase(String SKU, String type, String payload) {
		Log.v(TAG, "REQUESTING:" + SKU);
		// The SDK returns a request id at once and delivers the outcome later through
		// onPurchaseResponse, so the tracker below records only that a purchase was started.
		String rqId = PurchasingManager.initiatePurchaseRequest(SKU);
		Log.v(TAG, "REQUESTED:" + rqId);
        String price = GameProperties.getInstance().getProperty(SKU);
        if (price == null) {
            price = "0.00";
        }
        String currencyCode = GameProperties.getInstance().getProperty("game.currency");
        
        ImmortalisApp app = (ImmortalisApp) mActivity.getApplicationContext();
        app.getMarketingTracker().trackPurchaseStart(SKU, price, currencyCode);
        
        return rqId;
	}
	
	/**
	 * These lifecycle hooks take no action for this store.
	 */
	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
	}
	
	@Override
	public void purchaseResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void initiateProductDataRequest(WebView webView) {
	}

	@Override
	public void consumePurchases(String itemType) {
	}
	
	/**
	 * Always -1; this observer has no consume step, since purchases are forwarded as they arrive
	 * in onPurchaseResponse.
	 */
	@Override
	public int consume(String token) {
		return -1;
	}
}
