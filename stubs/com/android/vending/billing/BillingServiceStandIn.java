// Stand-in for the store's in-app billing service (served by no registry here). It answers unpaid:
// no purchase is owned, and a purchase is not granted (billing unavailable). Only a test's own call
// to setOwnedPurchases makes it report owned purchases.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class BillingServiceStandIn extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static final ArrayList<String> ownedPurchases = new ArrayList<>();

    /** For tests: the purchase data (JSON) reported as owned; null or empty for none. */
    public static synchronized void setOwnedPurchases(ArrayList<String> purchaseData) {
        ownedPurchases.clear();
        if (purchaseData != null)
            ownedPurchases.addAll(purchaseData);
    }

    private static synchronized ArrayList<String> getOwnedPurchases() {
        return new ArrayList<>(ownedPurchases);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            // The list stays empty whatever SKUs are asked for, while the real service returns one
            // JSON entry per known SKU.
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", getOwnedPurchases().isEmpty() ? RESULT_BILLING_UNAVAILABLE : RESULT_ITEM_ALREADY_OWNED);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            // Only the purchase data list is put in here; the real service also returns
            // INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST beside it.
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", getOwnedPurchases());
            return result;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
