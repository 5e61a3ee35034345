/*
 * Stand-in for the MobileAppTracker (MAT, HasOffers) SDK, an ad-tracking
 * service that no registry here serves. One tracker; it keeps what it is set,
 * logs each measured event under the tag "MobileAppTracker" and hands the set
 * MATResponse the event as JSON, as the SDK does when its server takes an
 * event. It sends nothing anywhere.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileAppTracker {

	private static final String TAG = "MobileAppTracker";

	private static final MobileAppTracker sInstance = new MobileAppTracker();

	private String mAdvertiserId;
	private String mPackageName;
	private String mUserId;
	private String mGoogleAdvertisingId;
	private boolean mLimitAdTracking;
	private String mInstallReferrer;
	private String mReferralSource;
	private String mEventAttribute1;
	private String mEventAttribute2;
	private MATResponse mResponse;

	private MobileAppTracker() {}

	public static void init(Context context, String advertiserId, String conversionKey) {
		synchronized (sInstance) {
			sInstance.mPackageName = context.getPackageName();
			sInstance.mAdvertiserId = advertiserId;
		}
		Log.i(TAG, "init advertiser " + advertiserId + " key " + conversionKey);
	}

	public static MobileAppTracker getInstance() {
		return sInstance;
	}

	public synchronized void setMATResponse(MATResponse response) {
		mResponse = response;
	}

	public synchronized void setUserId(String userId) {
		mUserId = userId;
	}

	public synchronized void setGoogleAdvertisingId(String id, boolean limitAdTracking) {
		mGoogleAdvertisingId = id;
		mLimitAdTracking = limitAdTracking;
	}

	public synchronized String getGoogleAdvertisingId() {
		return mGoogleAdvertisingId;
	}

	public synchronized void setReferralSources(Activity activity) {
		mReferralSource = activity.getCallingPackage();
	}

	public synchronized void setInstallReferrer(String referrer) {
		mInstallReferrer = referrer;
	}

	public synchronized void setEventAttribute1(String value) {
		mEventAttribute1 = value;
	}

	public synchronized void setEventAttribute2(String value) {
		mEventAttribute2 = value;
	}

	public void measureSession() {
		measureAction("session", null, 0, null, null, null, null);
	}

	public void measureAction(String event) {
		measureAction(event, null, 0, null, null, null, null);
	}

	public void measureAction(String event, double revenue, String currency) {
		measureAction(event, null, revenue, currency, null, null, null);
	}

	public void measureAction(String event, double revenue, String currency, String refId) {
		measureAction(event, null, revenue, currency, refId, null, null);
	}

	public void measureAction(String event, List<MATEventItem> items, double revenue, String currency,
			String refId, String receiptData, String receiptSignature) {
		JSONObject data = new JSONObject();
		MATResponse response;
		synchronized (this) {
			try {
				data.put("event", event);
				data.put("advertiser_id", mAdvertiserId);
				data.put("package_name", mPackageName);
				data.put("user_id", mUserId);
				data.put("google_aid", mGoogleAdvertisingId);
				data.put("google_ad_tracking_disabled", mLimitAdTracking);
				data.put("install_referrer", mInstallReferrer);
				data.put("referral_source", mReferralSource);
				data.put("attribute_sub1", mEventAttribute1);
				data.put("attribute_sub2", mEventAttribute2);
				data.put("revenue", revenue);
				data.put("currency_code", currency);
				data.put("advertiser_ref_id", refId);
				// Only the number of items is stored here, whereas the SDK sends each item's
				// details.
				data.put("items", items == null ? 0 : items.size());
				data.put("receipt_data", receiptData);
				data.put("receipt_signature", receiptSignature);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			response = mResponse;
		}
		Log.i(TAG, data.toString());
		if (response != null) {
			response.didSucceedWithData(data);
		}
	}
}
