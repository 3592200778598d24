/*
 * Restores in-app billing subscriptions for a user with a stored session and reports the outcome
 * to an optional OnRestoreListener. restoreSubscriptions gates the flow, and startRestore asks the
 * server through TWRequestOrderHelper. Only if that succeeds does queuryOwnedItems set up an
 * IabHelper and query the owned inventory asynchronously. The inventory listener picks the owned
 * purchases that apply to this app, checks their developer payload and sends each purchase token
 * to the server through requestInAppSubscription. Every step runs in callbacks, so mHelper,
 * mListener and mActivity are read well after they are set, and setOnRestoreListener should be
 * called before restoreSubscriptions.
 */
package com.ixtazo.twpublishing.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadAuthorizerHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWRequestOrderHelper;
import com.ixtazo.twpublishing.api.TWRequestSubscriptionHelper;
import com.ixtazo.twpublishing.api.model.TWChannelProduct;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.ArrayList;
import java.util.List;

public class BillingRestoreController {

    // Tag for logging
    protected static final String TAG = "BillingRestoreController";

    // The helper object
    private IabHelper mHelper;
    /**
     * Optional. Every callback checks it for null, so a restore with no listener still runs but
     * reports nothing.
     */
    private OnRestoreListener mListener;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Receives the inventory queried in queuryOwnedItems. Multi-brand apps filter all owned
        // SKUs by prefix, while other apps look up each channel product reference from
        // TWUtils.getChannelProducts directly.
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            if (TWAppManager.isMultipleBrandProductApp(mActivity)) {
                String userBrandPrefix = TWPreferencesHelper.getStringValue(mActivity, "UD_BRANDPREFIX");
                // Becomes true once any qualifying SKU yields a verified purchase; it is checked
                // after the loop so that one failure is reported when none did.
                boolean success = false;

                List<String> allSkus = inventory.getAllOwnedSkus();
                for (String sku : allSkus) {
                    boolean isAppSku = false;
                    // A SKU qualifies when it contains the app's in-app subscription prefix and,
                    // if a non-empty brand prefix is stored under UD_BRANDPREFIX, also starts with
                    // that brand prefix. Example with prefix "sub" and brand "abc":
                    // "abc_sub_month" is kept and "xyz_sub_month" is dropped.
                    isAppSku = sku.contains(TWAppManager.inAppSubscriptionPrefix(mActivity));

                    if (null != userBrandPrefix && !userBrandPrefix.equals("")) {

                        if (isAppSku && sku.startsWith(userBrandPrefix)) {
                            isAppSku = true;

                        } else {
                            isAppSku = false;
                        }
                    }

                    if(isAppSku) {

                        Purchase mSubscription = inventory.getPurchase(sku);

                        // A purchase counts only if one exists for the SKU and
                        // Security.verifyDeveloperPayload accepts it.
                        boolean hasSubscription = mSubscription != null
                                && Security.verifyDeveloperPayload(mSubscription);
                        Log.d(TAG, "User has "
                                + (hasSubscription ? "SUBSCRIPTION"
                                : "NO SUBSCRIPTION"));

                        if (hasSubscription) {

                            DeveloperPayload dp = null;
                            // The developer payload string is parsed into a content package id and
                            // a product id, and the purchase token is passed on as the payment
                            // confirmation reference.
                            dp = new DeveloperPayload(
                                    mSubscription.getDeveloperPayload());
                            requestInAppSubscription(dp.getContentPackageId(), dp.getProductId(), mSubscription.getToken());

                            success = true;
                        } else {

                            // A qualifying SKU without a verified purchase reports failure at
                            // once, so the listener can receive onRestoreFailed more than once in
                            // a single restore.
                            Log.d(TAG, "restore failed!!");
                            if (mListener != null) {
                                mListener.onRestoreFailed();

                            }
                        }
                    }
                }

                //no subscriptions fitting found
                if(!success) {
                    Log.d(TAG, "restore failed!!");
                    if (mListener != null) {
                        mListener.onRestoreFailed();
                    }
                }

            } else {
                // Here owned purchases are looked up by each channel product's reference instead
                // of by scanning all owned SKUs. There is no overall success flag, so failure is
                // reported per product.
                ArrayList<TWChannelProduct> products = TWUtils.getChannelProducts(mActivity);

                if(products != null) {
                    for (TWChannelProduct p : products) {
                        Log.e(TAG, "product " + p.getChannelProductReference());

                        Purchase mSubscription = inventory.getPurchase(p.getChannelProductReference());

                        boolean hasSubscription = mSubscription != null
                                && Security.verifyDeveloperPayload(mSubscription);
                        Log.d(TAG, "User has "
                                + (hasSubscription ? "SUBSCRIPTION"
                                : "NO SUBSCRIPTION"));

                        if (hasSubscription) {

                            DeveloperPayload dp = null;
                            dp = new DeveloperPayload(
                                    mSubscription.getDeveloperPayload());
                            requestInAppSubscription(dp.getContentPackageId(), dp.getProductId(), mSubscription.getToken());

                        } else {

                            Log.d(TAG, "restore failed!!");
                            if (mListener != null) {
                                mListener.onRestoreFailed();

                            }
                        }
                    }
                }
            }

        }

    };

    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // On success, the payload's content package id and product id are passed with the purchase
        // token to requestDownloadForInAppPurchase. On failure, the result is shown to the user
        // through complain.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                DeveloperPayload dp = new DeveloperPayload(purchase.getDeveloperPayload());
                //request single download for contentPackageId
                requestDownloadForInAppPurchase(dp.getContentPackageId(), dp.getProductId(), purchase.getToken());
            }
            else {
                complain("Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Context used for preferences, the API helpers, the billing helper and alert dialogs; alert
     * skips the dialog when it is null.
     */
    protected Context mActivity;

    public BillingRestoreController(Context activity) {
        mActivity = activity;
    }

    public void setOnRestoreListener(OnRestoreListener listener) {
        mListener = listener;
    }

    /**
     * Does nothing, and calls no listener, unless a nonzero session id is stored under
     * UD_SESSION_ID and TWAppManager reports in-app subscriptions as available.
     */
    public void restoreSubscriptions() {
        int sessionId = TWPreferencesHelper.getIntvalue(mActivity, "UD_SESSION_ID");
        if (sessionId != 0) {
            if (TWAppManager.isInAppSubscriptionAvailable(mActivity)) {

                Log.e(TAG, "start restore");
                startRestore();

            }
        }

    }

    /**
     * The server order request must succeed before the store inventory is read. A false result or
     * an API exception ends the restore with onRestoreFailed.
     */
    private void startRestore() {
        TWRequestOrderHelper orderHelper = new TWRequestOrderHelper(mActivity);
        orderHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {

            @Override
            public void onAuthorizeDidSucceed(boolean success) {
                Log.e(TAG, "RESTORE OK? " + success);
                if (success) {
                    // query for subscriptions to enable subscription enabled
                    // channels
                    queuryOwnedItems();
                } else {
                    if (mListener != null) {
                        mListener.onRestoreFailed();
                    }
                }

            }

            @Override
            public void onApiException(TWApiException e) {
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onRestoreFailed();
                }

            }

        });
        orderHelper.requestOrderForRestore();

    }

    private void queuryOwnedItems() {
        // A new IabHelper is built on each call with the app's billing public key and kept in
        // mHelper, which the setup callback then uses to start the inventory query.
        mHelper = new IabHelper(mActivity, TWAppManager.getBillingPublicKey(mActivity));

        mHelper.enableDebugLogging(true);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Opps, something went wrong
                    // response 3: billing unavailable
                    if (result.getResponse() == 3) {
                        if (mActivity != null) {
                            alert(mActivity.getString(R.string.inapp_service_not_available));
                        }
                    } else {
                        complain("Problem setting up in-app billing: " + result);
                    }
                    return;
                }

                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);

                return;
            }
        });
    }

    /**
     * Sends the purchase token and product id to the server. Its success callback reports
     * onRestoreSucceeded and its exception callback reports onRestoreFailed.
     */
    private void requestInAppSubscription(int cpId, String productId, String paymentConfirmationReference) {
        Log.e(TAG, "requestInAppSubscription!!");

        TWRequestSubscriptionHelper subscriptionHelper = new TWRequestSubscriptionHelper(mActivity);

        subscriptionHelper.setOnRequestSubscriptionHelperListener(new TWRequestSubscriptionHelper.onRequestSubscriptionHelperListener() {

            @Override
            public void onAuthorizeDidSucceed(boolean success) {
                Log.e(TAG, "onAuthorizeDidSucceed " + success);
                Log.e(TAG, "LoggedIn? " + TWLoginHelper.isLoggedIn(mActivity) + " type " + TWLoginHelper.getSubscriptionType(mActivity));
                if (mListener != null) {
                    mListener.onRestoreSucceeded();
                }
            }

            @Override
            public void onApiException(TWApiException e) {
                if (mListener != null) {
                    mListener.onRestoreFailed();
                }
            }

        });
        subscriptionHelper.requestSubscriptionForRestore(paymentConfirmationReference, productId);
    }

    /**
     * Asks the server to authorize a download of the given content package for this purchase. Both
     * callbacks are empty, so the outcome is not acted on here.
     */
    private void requestDownloadForInAppPurchase(int cpId, String productId, String paymentConfirmationReference) {

        TWDownloadAuthorizerHelper authorizeDownloadHelper = new TWDownloadAuthorizerHelper(mActivity);

        authorizeDownloadHelper.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {
            @Override
            public void onAuthorizeDidSucceed() {
            }

            @Override
            public void onApiException(TWApiException e) {
            }
        });

        authorizeDownloadHelper.isDownloadAuthorizedForInAppPurchaseWithContentPackageID(cpId, productId, paymentConfirmationReference);
    }

    /**
     * Logs the message and shows it in a dialog with an "Error: " prefix.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);

    }

    /**
     * Shows a dialog with a single OK button whose null listener just closes it.
     */
    void alert(String message) {
        Log.e(TAG, "in-app error: " + message);
        if (mActivity != null) {
            AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
            bld.setMessage(message);
            bld.setNeutralButton("OK", null);
            bld.create().show();
        }
    }

    /**
     * Subclasses must implement both callbacks. The controller calls them from billing and server
     * callbacks, possibly several times in one restore.
     */
    public static abstract class OnRestoreListener {

        public abstract void onRestoreSucceeded();

        public abstract void onRestoreFailed();
    }
}
