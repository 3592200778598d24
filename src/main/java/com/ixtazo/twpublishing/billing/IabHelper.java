/*
 * Wraps the InAppBillingService for setup, purchase, inventory and consumption. startSetup fetches
 * the service, checks in-app and subscription support and sets mSetupDone. Every purchase,
 * inventory and consume call checks that flag before it touches mService. Service calls run on the
 * caller's thread, and only the listener call is posted to the main thread through mHandler.
 * launchPurchaseFlow stores the request code and listener of the one pending purchase, and
 * handleActivityResult matches, reports and clears them. Purchase data is checked with
 * Security.verifyPurchase before it reaches a listener or an Inventory.
 */
package com.ixtazo.twpublishing.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (version 3): setup, inventory of owned purchases,
 * purchase flow and consumption. Listeners are called on the main thread. Every operation but
 * setup and dispose needs a finished setup, or throws IllegalStateException.
 */
public class IabHelper {

    protected static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Negative codes are made here, not read from the service: handleActivityResult uses all four,
     * and queryInventoryAsync uses IABHELPER_BAD_RESPONSE.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * These item types are passed to the service; setup and inventory query both of them.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Passed as the first argument of every service call.
     */
    private static final int API_VERSION = 3;

    private final Context mContext;
    private final String mBase64PublicKey;
    /**
     * Bound to the main looper, so listeners run on the main thread from whatever thread the
     * operation was started on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null before startSetup and again after dispose; checkSetupDone guards its use because
     * dispose also clears mSetupDone.
     */
    private InAppBillingService mService;
    private boolean mDebugLog;
    private boolean mSetupDone;
    /**
     * Subscriptions are asked about only when the in-app check returned OK, because &&
     * short-circuits; otherwise this stays false.
     */
    private boolean mSubscriptionsSupported;
    /**
     * mRequestCode and mPurchaseListener describe the one pending purchase; a second launch before
     * the first is handled overwrites both.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept instead of the caller's context, so the helper holds no
        // Activity.
        mContext = ctx.getApplicationContext();
        mBase64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mService = InAppBillingService.getInstance();
        final String packageName = mContext.getPackageName();
        // The in-app answer alone decides setup; for example, response 3 leaves mSetupDone false
        // and the listener receives IabResult(3, ...).
        final int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
        mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK
                && mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
        // Even though the result is known at this point, the listener is called later on the main
        // thread, and a null listener is skipped.
        mHandler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    // mSetupDone is read when the runnable runs, not when it is posted.
                    listener.onIabSetupFinished(mSetupDone
                            ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                            : new IabResult(response, "Error checking for billing v3 support."));
                }
            }
        });
    }

    public void dispose() {
        logDebug("Disposing.");
        // Clearing the listener makes handleActivityResult return false for a purchase still
        // pending.
        mSetupDone = false;
        mService = null;
        mPurchaseListener = null;
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    /**
     * Shortcut for a one-time (in-app) item.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /**
     * The store answers the purchase screen's outcome with the buy request; it is handed to
     * handleActivityResult as the purchase activity's result would be.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, final int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
        // extraData goes to the service unchanged with the SKU and item type.
        Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
        // Bundle.getInt returns 0 for a missing key, and 0 equals BILLING_RESPONSE_RESULT_OK.
        int response = buyIntentBundle.getInt(InAppBillingService.RESPONSE_CODE);
        // On this error path the listener runs right away on the caller's thread, and the
        // pending-purchase fields are left unchanged.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            Log.e(TAG, "Unable to buy item, Error response: " + getResponseDesc(response));
            if (listener != null) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            }
            return;
        }
        // Stored before posting so the posted handleActivityResult call finds a matching request
        // code and a listener.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        final Intent data = new Intent();
        // The whole buy bundle becomes the extras, so handleActivityResult reads the response
        // code, purchase data and signature under the same keys.
        data.putExtras(buyIntentBundle);
        mHandler.post(new Runnable() {
            public void run() {
                // Posted with RESULT_OK, so this path never reaches the cancellation branch.
                handleActivityResult(requestCode, Activity.RESULT_OK, data);
            }
        });
    }

    /** Returns false if the result is not the purchase flow's, true when it was handled. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Before any launch mRequestCode is 0 but the listener is null, so a stray result with
        // code 0 is still ignored.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so each purchase is reported once, and a listener that
        // starts a new purchase keeps its new state.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing response code counts as OK, so purchase data with a valid signature succeeds
        // without it.
        int responseCode = data.getIntExtra(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(InAppBillingService.RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(InAppBillingService.RESPONSE_INAPP_SIGNATURE);
        // For example, RESULT_OK with response code 7 falls through to the last branch (-1006),
        // and so does RESULT_OK with no purchase data.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                // Parsed before verification so failure messages can name the SKU; malformed JSON
                // is reported as IABHELPER_BAD_RESPONSE.
                Purchase purchase = new Purchase(purchaseData);
                // The raw purchase-data string, not the parsed object, is what the signature is
                // checked against.
                if (!Security.verifyPurchase(mBase64PublicKey, purchaseData, dataSignature)) {
                    Log.e(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), null);
                    return true;
                }
                logDebug("Purchase successful: " + purchase.getSku());
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse purchase data.", e);
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        // True for every matched result, including failures reported to the listener.
        return true;
    }

    /**
     * Both service queries run synchronously here; only the listener call is posted.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        final Inventory inventory = new Inventory();
        // Starts as success and is replaced by the first failure, which also ends the loop.
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        // In-app runs first. If it fails, subscriptions are not queried and the inventory is
        // empty. If subscriptions fail, the in-app purchases already added are kept and come with
        // the failure result.
        for (String itemType : new String[]{ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null);
            int response = ownedItems.getInt(InAppBillingService.RESPONSE_CODE);
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(InAppBillingService.RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(InAppBillingService.RESPONSE_INAPP_SIGNATURE_LIST);
            // A missing purchase list is treated as an error, just like a non-OK response.
            if (response != BILLING_RESPONSE_RESULT_OK || purchaseDataList == null) {
                result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                break;
            }
            try {
                // The two lists are paired by index: signature i belongs to purchase data i.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    // A purchase that fails verification is logged and left out, but the overall
                    // result stays successful.
                    if (Security.verifyPurchase(mBase64PublicKey, purchaseData, signature)) {
                        // Keyed by SKU, so a later purchase with the same SKU replaces the earlier
                        // one.
                        inventory.addPurchase(new Purchase(purchaseData));
                    } else {
                        Log.e(TAG, "Purchase signature verification FAILED. Not adding item: " + purchaseData);
                    }
                }
            } catch (JSONException e) {
                // Purchases added before the parse error stay in the inventory that is handed to
                // the listener.
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                break;
            }
        }
        logDebug("Owned items: " + inventory.getAllOwnedSkus());
        final IabResult finalResult = result;
        mHandler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onQueryInventoryFinished(finalResult, inventory);
                }
            }
        });
    }

    /**
     * The service call runs synchronously on the caller's thread; only the listener call is
     * posted.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        // The purchase is consumed by its token; the SKU is used only in the result message.
        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
        final IabResult result = response == BILLING_RESPONSE_RESULT_OK
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(response, "Error consuming sku " + purchase.getSku());
        mHandler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /**
     * IabResult calls this to append "code:text" to each message; any unlisted code, for example
     * 5, gives "5:Unknown".
     */
    static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                return "0:OK";
            case InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED:
                return "1:User Canceled";
            case 3:
                return "3:Billing Unavailable";
            case InAppBillingService.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                return "8:Item not owned";
            case IABHELPER_BAD_RESPONSE:
                return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED:
                return "-1003:Purchase signature verification failed";
            case IABHELPER_USER_CANCELLED:
                return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
                return "-1006:Unknown purchase response";
            default:
                return code + ":Unknown";
        }
    }

    /**
     * Runs first in each guarded operation, so nothing reaches mService before setup succeeds.
     */
    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            Log.e(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Only debug messages depend on enableDebugLogging; errors go to Log.e regardless.
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * info is non-null only for a verified, parsed purchase; every failure passes null.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * purchase is the same object that was passed to consumeAsync.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
