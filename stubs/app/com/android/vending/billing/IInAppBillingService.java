// Stand-in for Google Play's billing service interface (the store app's AIDL), with the members
// the app calls. The store's side is standin.PlayStore. Not the real interface.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	/** A bundle whose RESPONSE_CODE is 0 with a BUY_INTENT, or the store's error code. */
	Bundle getBuyIntent(int p_apiVersion, String p_packageName, String p_sku, String p_type, String p_developerPayload) throws RemoteException;

	/** 0 when the purchase with the token is consumed, or the store's error code. */
	int consumePurchase(int p_apiVersion, String p_packageName, String p_purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder p_binder) {
			return (IInAppBillingService) p_binder;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
