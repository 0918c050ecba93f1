// Stand-in for the Android Market in-app billing service interface (com.android.vending.billing.IMarketBillingService,
// the AIDL of billing API v2), which no registry serves and which the Market app alone implements. No Market is
// installed here: a binding that carries no local implementation of this interface (such as the empty binding
// Robolectric hands out) is answered by MarketBillingService, the stand-in that never takes a payment.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMarketBillingService asInterface(IBinder obj) {
            if (obj != null) {
                IInterface local = obj.queryLocalInterface(DESCRIPTOR);
                if (local instanceof IMarketBillingService) {
                    return (IMarketBillingService) local;
                }
            }
            return MarketBillingService.UNPAID;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
