// Stand-in for the store's in-app billing service (version 3, package com.android.vending.billing,
// reached through the store app; not served): the service the app's billing helper (IabHelper)
// talks to. It answers unpaid: billing is supported, nothing is owned, and a purchase flow ends
// without a purchase (RESPONSE_CODE 1, user cancelled). It has no paid path; a test may hand in a
// store of its own, written among the tests, through the package's sInstance.
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class InAppBillingService {

    private static final String TAG = "InAppBillingService";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    static InAppBillingService sInstance = new InAppBillingService();

    protected InAppBillingService() {
    }

    /** The store's service, as the bound connection hands it over. */
    public static InAppBillingService getInstance() {
        return sInstance;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        Log.d(TAG, "isBillingSupported " + apiVersion + " " + packageName + " " + type);
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Nothing is owned. */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Log.d(TAG, "getPurchases " + type + ": none");
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(RESPONSE_INAPP_ITEM_LIST, new ArrayList<String>());
        bundle.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        bundle.putStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST, new ArrayList<String>());
        return bundle;
    }

    /** The purchase screen's outcome comes back at once: the user cancelled, nothing is bought. */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Log.d(TAG, "getBuyIntent " + sku + ": not paid");
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
        return bundle;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Log.d(TAG, "consumePurchase " + purchaseToken + ": not owned");
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
