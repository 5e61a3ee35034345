/*
 * Stand-in for Google Play's in-app billing interface (the AIDL of billing
 * v3), which no registry here serves. Its Stub is the binder that the Play
 * Store's billing service hands out; here that service runs in the app's
 * process (PlayStoreBillingService), so asInterface gives it directly.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A remote binder gives null; AIDL's generated Stub wraps it in a proxy.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
