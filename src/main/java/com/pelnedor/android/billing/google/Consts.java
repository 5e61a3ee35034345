package com.pelnedor.android.billing.google;

public class Consts {

	/**
	 * Purchase states, in the order of their numbers 0, 1, 2.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}
}
