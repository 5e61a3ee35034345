/*
 * Stand-in for the MobileAppTracker (MAT, HasOffers) SDK, an ad-tracking
 * service that no registry here serves: an item of a measured event.
 */
package com.mobileapptracker;

public class MATEventItem {

	public final String item;
	public final int quantity;
	public final double unitPrice;
	public final double revenue;

	public MATEventItem(String item, int quantity, double unitPrice, double revenue) {
		this.item = item;
		this.quantity = quantity;
		this.unitPrice = unitPrice;
		this.revenue = revenue;
	}
}
