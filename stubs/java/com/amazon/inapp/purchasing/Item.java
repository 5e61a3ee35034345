/*
 * Stand-in for Amazon's in-app purchasing SDK (IAP v1), a billing service
 * whose jar no registry here serves: an item of the store's catalogue.
 */
package com.amazon.inapp.purchasing;

public class Item {

	private final String mSku;
	private final String mItemType;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;

	Item(String sku, String itemType, String price, String title, String description) {
		mSku = sku;
		mItemType = itemType;
		mPrice = price;
		mTitle = title;
		mDescription = description;
	}

	public String getSku() {
		return mSku;
	}

	/**
	 * This is a String here; the SDK returns Item.ItemType.
	 */
	public String getItemType() {
		return mItemType;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
