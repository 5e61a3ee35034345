/*
 * Stand-in for Amazon's in-app purchasing SDK (IAP v1), a billing service
 * whose jar no registry here serves: the answer to a purchase updates request (this store keeps no entitlements).
 */
package com.amazon.inapp.purchasing;

/**
 * This carries nothing; the SDK's carries receipts.
 */
public class PurchaseUpdatesResponse {

	PurchaseUpdatesResponse() {
	}
}
