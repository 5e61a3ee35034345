/*
 * Holds one process-wide billing bridge that chooses a store-specific IABObserver and forwards
 * purchase, consume and lifecycle calls to it. init must run first: it either keeps an observer
 * the caller supplies, or reads game.billing from GameProperties and builds a Google or Amazon
 * observer, starting it at once. Every other method checks mObserver for null and then delegates,
 * returning false, null or -1 when there is no observer. mIsStopped links onStop and onStart so
 * that the observer is restarted only after a stop.
 */
package com.pelnedor.android.iab;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.pelnedor.android.billing.amazon.AmazonObserver;
import com.pelnedor.android.billing.google.GoogleBillingObserver;
import com.pelnedor.android.util.GameProperties;
import com.amazon.inapp.purchasing.PurchasingManager;

public class IABManager 
{
	private static final String TAG = "IABManager";
	
	public static final String BILLING_TYPE_GOOGLE = "google";
	public static final String BILLING_TYPE_AMAZON = "amazon";
	
	private String mShopURL;
	private String mBillingType;
	
	private IABObserver mObserver;
	private Activity mActivity;
	private boolean mIsStopped;
	
	/**
	 * Created lazily by getInstance, which is synchronized so that concurrent first calls share
	 * one instance.
	 */
	private static IABManager mInstance = null;
	
	private IABManager() {}
	
	public static synchronized IABManager getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new IABManager();
		}
		return mInstance;
	}
	
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		// Cloning is refused, so the singleton cannot be duplicated through clone.
		throw new CloneNotSupportedException();
	}
	
	public void init(Activity activity, IABObserver observer)
	{
		if (activity == null)
		{
			Log.e(TAG, "Invalid activity!!!");
			// A null activity leaves all earlier state untouched, including any observer from a
			// previous init.
			return;
		}
		
		mIsStopped = false;
		
		mObserver = observer;
		if (mObserver != null)
		{
			// use the observer supplied by the caller
			return;
		}
		
		mActivity = activity;
		
		GameProperties gameProperties = GameProperties.getInstance();
        mShopURL = gameProperties.getProperty("game.url");
        // trim and toLowerCase let a value such as " Google " match. Any value other than google
        // or amazon leaves mObserver null and mShopURL without the suffix.
        mBillingType = gameProperties.getProperty("game.billing").trim().toLowerCase();
        if (mBillingType.equals(BILLING_TYPE_GOOGLE))
        {
        	Log.d(TAG, "mBillingType: google");
        	mObserver = new GoogleBillingObserver(mActivity);
        	// The suffix is appended directly, so game.url must end with a path separator for the
        	// shop path to form correctly.
        	mShopURL = mShopURL + "purchaseandroid/index";
        }
        else if (mBillingType.equals(BILLING_TYPE_AMAZON))
        {
        	mObserver = new AmazonObserver(mActivity);
        	// Registering the observer with PurchasingManager lets the Amazon SDK deliver its
        	// purchasing callbacks to it.
        	PurchasingManager.registerObserver((AmazonObserver)mObserver);
        	Log.d(TAG, "mBillingType: amazon");
        	mShopURL = mShopURL + "purchaseandroid/index";
        }
        
        if (mObserver != null)
        {
        	mObserver.onStart();
        }
	}
	
	public String getShopURL()
	{
		return mShopURL;
	}

	public void onStart()
	{
		Log.i(TAG, "onStart");
		// init already starts the observer, so onStart restarts it only after onStop has set
		// mIsStopped, which avoids a second start.
		if (mIsStopped)
		{
			mIsStopped = false;
			if (mObserver != null)
			{
				mObserver.onStart();
			}
		}
	}
	
	public void onStop()
	{
		Log.i(TAG, "onStop");
		mIsStopped = true;
		if (mObserver != null)
		{
			mObserver.onStop();
		}
	}
	
	public void onPause()
	{
		Log.i(TAG, "onPause");
		if (mObserver != null)
		{
			mObserver.onPause();
		}
	}
	
	public void onResume()
	{
		Log.i(TAG, "onResume");
		if (mObserver != null)
		{
			mObserver.onResume();
		}
	}
	
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy");
		if (mObserver != null)
		{
			mObserver.onDestroy();
		}	
	}
	
	public boolean isBillingSupported()
	{
		if (mObserver == null)
		{
			Log.d(TAG, "mObserver is null");
	    	return false;
	    }
		
		return mObserver.isBillingSupported();
	}
	
	public String purchase(String productId, String productType, String developerPayload)
	{
		if (mObserver == null)
	    {
            Log.d(TAG, "mObserver is null");
	    	return null;
	    }
		
		Log.d(TAG, "start requestPurchase");
		return mObserver.requestPurchase(productId, productType, developerPayload);
	}
	
	public void purchaseResult(int requestCode, int result, Intent extras)
	{
		Log.i(TAG, "IAB purchaseResult. requestCode" + requestCode);
		Log.i(TAG, "IAB purchaseResult. resultCode" + result);
		if (mObserver != null)
		{
			mObserver.purchaseResult(requestCode, result, extras);
		}
	}
	
	public void initiateProductDataRequest(WebView mWebView)
	{
		if (mObserver != null)
		{
			mObserver.initiateProductDataRequest(mWebView);
		}
	}
	
	public void consumePurchases(String productType)
	{
		if (mObserver != null)
		{
			mObserver.consumePurchases(productType);
		}		
	}
	
	public int consumePurchase(String purchase_token)
	{
		if (mObserver != null)
		{
			return mObserver.consume(purchase_token);
		}

		// -1 signals that there is no observer to consume the token.
		return -1;
	}
}
