/*
 * Stand-in for Amazon's in-app purchasing SDK (IAP v1), a billing service
 * whose jar no registry here serves: the answer to an item data request.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse {

	public enum ItemDataRequestStatus {
		SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED
	}

	private final ItemDataRequestStatus mStatus;
	private final Set<String> mUnavailableSkus;
	private final Map<String, Item> mItemData;

	ItemDataResponse(ItemDataRequestStatus status, Set<String> unavailableSkus, Map<String, Item> itemData) {
		mStatus = status;
		mUnavailableSkus = unavailableSkus;
		mItemData = itemData;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return mStatus;
	}

	public Set<String> getUnavailableSkus() {
		return mUnavailableSkus;
	}

	public Map<String, Item> getItemData() {
		return mItemData;
	}
}
