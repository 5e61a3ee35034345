/*
 * Stand-in for the MobileAppTracker (MAT, HasOffers) SDK, an ad-tracking
 * service that no registry here serves: the callback interface.
 */
package com.mobileapptracker;

import org.json.JSONObject;

public interface MATResponse {

	void didSucceedWithData(JSONObject data);

	void didFailWithError(JSONObject error);

	void enqueuedActionWithRefId(String refId);
}
