/*
 * Implements IABObserver against the platform's in-app billing service, bound through
 * IInAppBillingService and called with API version 3. onStart binds the service; once it connects,
 * billing is marked supported and IABManager is asked to consume leftover purchases, which calls
 * back into consumePurchases here. requestPurchase gets a buy intent and launches it for an
 * activity result, and that result is expected back through purchaseResult. purchaseResult parses
 * the purchase JSON and hands completed purchases to a RequestUpdateGC task and the marketing
 * tracker, and consumePurchases does the same for each owned item. onDestroy unbinds the service
 * and cancels the pending task.
 */
package com.pelnedor.android.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.WebView;

import com.pelnedor.android.iab.IABManager;
import com.pelnedor.android.iab.IABObserver;
import com.pelnedor.android.iab.PurchaseRequestLog;
import com.pelnedor.android.iab.RequestUpdateGC;
import com.pelnedor.android.immortalis.ImmortalisApp;
import com.pelnedor.android.util.GameProperties;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingObserver extends PurchaseObserver implements IABObserver{

	private static final String TAG = "GoogleBillingObserver";
    /**
     * Static and created when the class loads, so it is bound to the looper of the thread that
     * first loads the class; the constructor passes it to PurchaseObserver.
     */
    public static Handler mHandler = new Handler(); 
    
    private Activity mActivity;
    private boolean mBillingSupported;
    
    /**
     * Values of the RESPONSE_CODE field from the billing service that requestPurchase branches on.
     */
    private final static int BILLING_RESPONSE_RESULT_OK = 0;
    private final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; requestPurchase and
     * consumePurchases return early while it is null.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    
    private RequestUpdateGC mUpdateGCTask = null;

    private PurchaseRequestLog mPurchaseRequest = new PurchaseRequestLog();
    
    public GoogleBillingObserver(Activity activity)
    {
        super(activity, mHandler);
        Log.i(TAG, "initialize...");
        mActivity = activity;
        Security.setActivity(mActivity);
        mBillingSupported = false;
    }
    
    @Override
	public void onBillingSupported(boolean supported, String type)
    {
        // A null type reports both inapp and subs; only inapp support changes mBillingSupported,
        // and subs support is ignored.
        Log.d(TAG, "IAB supported: "+supported);

        // type: inapp or subs; null means both
        if (type == null || type.equals("inapp")) mBillingSupported = supported;
        if (type == null || type.equals("subs")) {}

        
        if (supported && (type == null || type.equals("inapp"))) Log.i(TAG, "IN APP BILLING SUPPORTED");
    }

	@Override
	public void initiateProductDataRequest(WebView webView)
	{
		//not used
	}
	
	@Override
	public boolean isBillingSupported()
	{
		return this.mBillingSupported;
	}

	@Override
	public void onStart()
	{
		Log.i(TAG, "onStart");

        // The connection is kept so onDestroy can unbind it; each call to onStart creates and
        // binds a new one.
        mServiceConn = new ServiceConnection() {
           @Override
           public void onServiceDisconnected(ComponentName name) {
              mService = null;
           }

           @Override
           public void onServiceConnected(ComponentName name, 
              IBinder service) {
               mBillingSupported = true;
               Log.d(TAG, "IABv3 supported");
        	   mService = IInAppBillingService.Stub.asInterface(service);
        	   
        	   //clear unfinished purchase
               IABManager.getInstance().consumePurchases("inapp");
           }
        };

        Intent serviceIntent =
           new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package limits the bind to the store app's service instead of any app that
        // answers the action.
        serviceIntent.setPackage("com.android.vending");
        mActivity.bindService(serviceIntent,
           mServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop()
	{
		Log.i(TAG, "onStop");
	}
	
	@Override
	public void onPause()
	{
		Log.i(TAG, "onPause");
	}

	@Override
	public void onResume()
	{
		Log.i(TAG, "onResume");
	}

	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy");
        if (mServiceConn != null) {
           mActivity.unbindService(mServiceConn);
        }
        // Any RequestUpdateGC task still held is cancelled and dropped together with the activity.
        if (mUpdateGCTask != null){
        	mUpdateGCTask.cancel(true);
        	mUpdateGCTask = null;
        }
	}

	@Override
	public String requestPurchase(String SKU, String type, String payload)
	{
		if (mService == null || !this.isBillingSupported()) {
			 Log.d(TAG, "IABv3 is not supported.");
			 return null;
		 }
		// Set to true only when the buy intent was launched. Every other path, including a
		// RemoteException, leaves it false, and the method then returns null instead of "OK".
		boolean b = false;
		
		try{
			Bundle buyIntentBundle = mService.getBuyIntent(3, mActivity.getPackageName(),SKU, type, payload);
			Log.d(TAG, "RESPONSE_CODE: "+buyIntentBundle.get("RESPONSE_CODE"));
			// An already-owned SKU blocks a new purchase, so owned items are first sent on through
			// consumePurchases and the buy is retried; the retry repeats for as long as the
			// service keeps answering ITEM_ALREADY_OWNED.
			if(buyIntentBundle.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED){
				// Already owned: consume and request again
				this.consumePurchases(type);
				return this.requestPurchase(SKU, type, payload);
			}
			else if(buyIntentBundle.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK){
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
							 1001, new Intent(),Integer.valueOf(0),Integer.valueOf(0),Integer.valueOf(0));
				b = true;

				// Opens a purchase log entry; its request_history_id is later sent with the
				// purchase to RequestUpdateGC.
				mPurchaseRequest.beginLog(SKU);

		        String price = GameProperties.getInstance().getProperty( SKU );
		        if (price == null) {price = "0.00";}
		        String currencyCode = GameProperties.getInstance().getProperty("game.currency");
		        
		        ImmortalisApp app = (ImmortalisApp) mActivity.getApplicationContext();
		        app.getMarketingTracker().trackPurchaseStart(SKU, price, currencyCode);
			}
			else {
				b = false;
			}
		}
		catch (IntentSender.SendIntentException e){
			Log.e(TAG, e.getLocalizedMessage());
			Log.e(TAG, "SendIntentException productId "+SKU);
			b = false;
		}
		catch (RemoteException e){
			Log.e(TAG, e.getLocalizedMessage());
			Log.e(TAG, "RemoteException productId "+SKU);
		}
		if(b) {
			return "OK";
		}
		else {
			Log.d(TAG, "requestPurchase false");
			return null;
		}
	}
	
	@Override
	public void purchaseResult(int requestCode, int resultCode, Intent result) 
	{
		Log.d(TAG, "purchaseResult. requestCode: "+requestCode);
		Log.d(TAG, "purchaseResult. resultCode: "+resultCode);
		
		if(result==null) {
			// No result intent means there is no purchase data, so only the log is updated, with
			// the fixed code 9.
			mPurchaseRequest.updateLog(9);
		} else {
			
			// A missing RESPONSE_CODE extra defaults to 0, the same value as
			// BILLING_RESPONSE_RESULT_OK.
			int responseCode = result.getIntExtra("RESPONSE_CODE", 0);
			String signature = result.getStringExtra("INAPP_DATA_SIGNATURE");
			String purchaseData = result.getStringExtra("INAPP_PURCHASE_DATA");
	
			Log.d(TAG, "purchaseResult. responseCode: "+responseCode);
			Log.d(TAG, "purchaseResult. purchaseData: "+purchaseData);
			Log.d(TAG, "purchaseResult. signature: "+signature);

			this.mPurchaseRequest.updateLog(responseCode);

			// Purchase data is parsed only for RESULT_OK; for any other result code only the log
			// entry is updated.
			if(resultCode == Activity.RESULT_OK)
			{
				try{
					JSONObject jo = new JSONObject(purchaseData);
					String orderId = jo.getString("orderId");
					String packageName = jo.getString("packageName");
					String productId = jo.getString("productId");
					String purchaseToken= jo.getString("purchaseToken");
						
					int purchaseState = jo.getInt("purchaseState");

					Log.d(TAG, "purchaseResult. productId: "+productId);
					Log.d(TAG, "purchaseToken:"+purchaseToken);
				
					// A purchaseState of 0 is handled as a completed purchase; any other state is
					// logged as cancelled, and nothing is sent or tracked.
					if(purchaseState == 0){
					
						mUpdateGCTask = new RequestUpdateGC(mActivity);
						// The arguments, in order, are the signature, the raw purchase JSON, the
						// log's request_history_id, the purchase token and an empty string.
						mUpdateGCTask.execute(	new String[] {
								signature,
								purchaseData,
								Integer.toString(mPurchaseRequest.request_history_id),
								purchaseToken,
								""});

				        // The price comes from a GameProperties entry keyed by the product id,
				        // with "0.00" when the entry is absent.
				        String price = GameProperties.getInstance().getProperty(productId);
				        if (price == null) {
				            price = "0.00";
				        }
				        String currencyCode = GameProperties.getInstance().getProperty("game.currency");
				        
				        ImmortalisApp app = (ImmortalisApp) mActivity.getApplicationContext();
				        app.getMarketingTracker().trackPurchase(orderId, packageName, productId, price, currencyCode);
					}
					else {
						Log.d(TAG, "purchaseResult. purchaseState: "+purchaseState);
						Log.d(TAG, "purchaseResult. cancelled.");
					}
					
				}  catch (JSONException e)
				{
					// A missing field in the purchase JSON ends handling here, so neither the task
					// nor the tracker runs.
					Log.e("purchaseResult", e.getLocalizedMessage());
				}
			} 
		}
	}//end of purchaseResult
	
	@Override
	public void consumePurchases(String type) {
		if (mService == null || !this.isBillingSupported() ) {
			 Log.d(TAG, "IABv3 is not supported.");
			 return;
		 }
		try{
					// A null continuation token asks the service for the first batch of owned
					// items of the given type.
					Bundle ownedItems = mService.getPurchases(3, mActivity.getPackageName(),type,null);
					int response = ownedItems.getInt("RESPONSE_CODE");
					
					Log.d(TAG, "On failed response: "+response);
					ArrayList<String> purchaseDataList =new ArrayList(); 
					ArrayList<String> signatureList = new ArrayList();
					// The lists are read only for response 0; any other code returns with nothing
					// processed.
					if (response == 0) {
						purchaseDataList= ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						signatureList= ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						String continuationToken= ownedItems.getString("INAPP_CONTINUATION_TOKEN");
						Log.d(TAG, "On failed:  continuationToken: "+continuationToken);
						Log.d(TAG, "On failed data size: "+purchaseDataList.size());
						for(int i=0; i<purchaseDataList.size();i++) {
							String purchaseData = purchaseDataList.get(i);
							// The signature list is read at the same index, so the two lists are
							// treated as parallel.
							String signature =signatureList.get(i);
							JSONObject jo = new JSONObject(purchaseData);
							String orderId = jo.getString("orderId");
							String packageName = jo.getString("packageName");
							String productId = jo.getString("productId");
							String purchaseToken= jo.getString("purchaseToken");
								
							int purchaseState = jo.getInt("purchaseState");
							
							Log.d(TAG, "On failed:  signature: "+signature);

							Log.d(TAG, "On failed:  orderId: "+orderId);
							
							Log.d(TAG, "On failed:  productId: "+productId);
							
							// The first item whose state is not 0 ends the whole pass, so items
							// after it in the list are not handled.
							if(purchaseState != 0){
								Log.d(TAG, "On failed:  purchaseResult. purchaseState: "+purchaseState);
								Log.d(TAG, "On failed:  purchaseResult. cancelled.");
								return;
							}
							
							Log.d(TAG, "ownedItems purchaseData: "+purchaseData);
							Log.d(TAG, "ownedItems purchaseToken: "+purchaseToken);
								
							if(purchaseState != 0){
									
								Log.d(TAG, "purchaseResult. purchaseState: "+purchaseState);
								Log.d(TAG, "purchaseResult. cancelled.");
								return;
							}
								// Each purchased item starts its own task while the field keeps
								// only the latest, so onDestroy can cancel only that one.
								mUpdateGCTask = new RequestUpdateGC(mActivity);
								mUpdateGCTask.execute(	new String[] {
										signature,
										purchaseData,
										Integer.toString(mPurchaseRequest.request_history_id),
										purchaseToken,
										""});
								
						        String price = GameProperties.getInstance().getProperty(productId);
						        if (price == null) {
						            price = "0.00";
						        }
						        String currencyCode = GameProperties.getInstance().getProperty("game.currency");
						        
						        ImmortalisApp app = (ImmortalisApp) mActivity.getApplicationContext();
						        app.getMarketingTracker().trackPurchase(orderId, packageName, productId, price, currencyCode);
						}//end of for
						
						if(continuationToken!=null){
							consumePurchases(type); 
							return;
						}
						else{
							return;
						}
					}					
					else {
						return;
					}
				
            
		}//end of try
		catch (JSONException e) {
				// A malformed entry stops the loop; items before it have already been handed on.
				Log.e("purchaseResult", e.getLocalizedMessage());
				return;
		} catch (RemoteException e){
			Log.e("purchaseResult", e.getLocalizedMessage());
			return;
		}	
			
	}
    @Override
	public int consume(String token) {
    	// Returns -1 when the service call throws RemoteException; otherwise the service's
    	// response code comes back unchanged.
    	int i = -1;
    	try{
    		i = mService.consumePurchase(3, mActivity.getPackageName(),token);
    	}
    	catch(RemoteException r){
    		r.printStackTrace();
    	}
    	return i;
	}
	

}
