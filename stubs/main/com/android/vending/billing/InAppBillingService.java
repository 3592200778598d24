// Stand-in for the store's in-app billing service (version 3, package com.android.vending.billing,
// reached through the store app; not served): the service the app's billing helper (IabHelper)
// talks to. It answers unpaid: billing is supported, nothing is owned, and a purchase flow ends
// without a purchase (RESPONSE_CODE 1, user cancelled). Only test code may switch it to paid with
// setPaidForTesting(true); then a purchase is granted at once and stays owned until consumed.
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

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

    private static final InAppBillingService INSTANCE = new InAppBillingService();

    private static volatile boolean sPaid;

    /** Owned purchases by token: [item type, purchase data JSON]. Only a paid store fills it. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    private InAppBillingService() {
    }

    /** The store's service, as the bound connection hands it over. */
    public static InAppBillingService getInstance() {
        return INSTANCE;
    }

    /**
     * For test code only: the app's code never calls this. Switching back to unpaid also forgets
     * every purchase.
     */
    public static void setPaidForTesting(boolean paid) {
        sPaid = paid;
        if (!paid) {
            synchronized (INSTANCE) {
                INSTANCE.owned.clear();
            }
        }
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        Log.d(TAG, "isBillingSupported " + apiVersion + " " + packageName + " " + type);
        return BILLING_RESPONSE_RESULT_OK;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (sPaid) {
            for (String[] purchase : owned.values()) {
                if (purchase[0].equals(type)) {
                    try {
                        skus.add(new JSONObject(purchase[1]).getString("productId"));
                    } catch (JSONException e) {
                        continue;
                    }
                    data.add(purchase[1]);
                    signatures.add("");
                }
            }
        }
        Log.d(TAG, "getPurchases " + type + ": " + skus);
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(RESPONSE_INAPP_ITEM_LIST, skus);
        bundle.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST, data);
        bundle.putStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST, signatures);
        return bundle;
    }

    /**
     * The purchase screen's outcome comes back at once: unpaid, the user cancelled; paid, the
     * purchase data of the new purchase.
     */
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (!sPaid) {
            Log.d(TAG, "getBuyIntent " + sku + ": not paid");
            bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
            return bundle;
        }
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "order." + token);
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload);
            purchase.put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, new String[]{type, purchase.toString()});
        Log.d(TAG, "getBuyIntent " + sku + ": bought");
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putString(RESPONSE_INAPP_PURCHASE_DATA, purchase.toString());
        bundle.putString(RESPONSE_INAPP_SIGNATURE, "");
        return bundle;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        boolean consumed = purchaseToken != null && owned.remove(purchaseToken) != null;
        Log.d(TAG, "consumePurchase " + purchaseToken + ": " + consumed);
        return consumed ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
