/*
 * Runs the checks needed before a content package download can start and tells the listener
 * whether it may begin. It marks the application as downloading and checks free disk space, then
 * picks a path by login state and subscription type. A subscription is validated with
 * TWLoginHelper and, if valid, the download is authorized as Subscription; otherwise, or if
 * validation fails, it is authorized as Free. Each step continues from the previous step's
 * callback, so the chain runs asynchronously and ends in a call to the listener.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.helper.FileLocationHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

public class TWDownloadInitializerHelper {

    private static final String TAG = "TWDownloadInitializerHelper";

    // Parent context
    private final Context mContext;

    /**
     * Fixed at construction, so one helper serves one content package.
     */
    private final int mContentPackageID;

    // To give result
    private onDownloadInitializerHelperListener listener;

    // Constructor
    public TWDownloadInitializerHelper(Context mContext, int contentPackageID) {
        this.mContext = mContext;
        mContentPackageID = contentPackageID;
    }

    // Set listener
    public void setOnDownloadInitializerListener(
            onDownloadInitializerHelperListener listener) {
        this.listener = listener;
    }

    // Abstract class for listener
    public static abstract class onDownloadInitializerHelperListener {

        public abstract void onInitizalierDidSucceed();

        public abstract void onApiException(TWApiException exception);

    }

    public void prepareDownload() {
        prepareDownload(false);
    }

    public void prepareDownload(boolean skipCheckValidSubscription) {
        Log.d(TAG, "prepareDownload!");

        // Each call counts as a started download for analytics, even if a check below stops it.
        AnalyticsUtils.getInstance(mContext).trackEvent("Download", "Started", "", 0);

        //Indicate we are downloading now.
        ((TWApplication) mContext.getApplicationContext()).setDownloading(true);

        ((TWApplication) mContext.getApplicationContext()).setContentPackageIdDownloading(
                mContentPackageID);

        // The disk space check runs before the skip flag, so even a skipped subscription check
        // fails when storage is short.
        if (!FileLocationHelper.freeMemoryAvailable(mContext)) {
            onFailed(new TWApiException(
                    mContext.getString(R.string.no_diskspace_available)));
            return;
        }

        if (skipCheckValidSubscription) {
            // Skipping goes straight to success without any server authorization.
            listener.onInitizalierDidSucceed();
            return;
        }

        checkForValidSubscription();

    }

    private void checkForValidSubscription() {
        //Check valid subscription
        Log.d(TAG, "checkForValidSubscription " + TWLoginHelper.isLoggedIn(mContext));

        // Users who are not logged in go only through the Free authorization.
        if (!TWLoginHelper.isLoggedIn(mContext)) {
            //Not logged in. Check if is free newspaper
            checkForFreeDownload();
        } else {
            Log.e(TAG, "SUBSCRIPTION TYPE -->" + TWLoginHelper.getSubscriptionType(mContext));
            // Subscription type is compared case-insensitively; only "GOOGLE" goes through the
            // in-app subscription check, and any other value, null included, uses the regular
            // account check.
            if (!"GOOGLE".equalsIgnoreCase(
                    TWLoginHelper.getSubscriptionType(mContext))) {
                validateSubscription();
            } else {
                validateInAppSubscription();
            }
        }
    }

    private void validateInAppSubscription() {
        TWLoginHelper twLoginHelper = new TWLoginHelper(mContext);

        twLoginHelper.setOnSubscriptionsHelperListener(
                new TWLoginHelper.onSubscriptionsHelperListener() {
                    @Override
                    public void onLoginResult() {
                        requestDownloadForValidSubscription();
                    }

                    @Override
                    public void onApiException(TWApiException exception) {

                        // A failed subscription check is not reported; the error is dropped and
                        // the Free authorization decides the outcome.
                        checkForFreeDownload();

                    }
                });

        twLoginHelper.authenticateInAppSubscription();
    }

    private void validateSubscription() {
        TWLoginHelper twLoginHelper = new TWLoginHelper(mContext);

        twLoginHelper.setOnSubscriptionsHelperListener(
                new TWLoginHelper.onSubscriptionsHelperListener() {
                    @Override
                    public void onLoginResult() {
                        // User is due to his valid subscription allowed
                        // to download
                        // Request to download to server
                        requestDownloadForValidSubscription();
                    }

                    @Override
                    public void onApiException(TWApiException exception) {

                        checkForFreeDownload();

                    }
                });

        twLoginHelper.authenticateLoggedInUser(false);
    }

    private void checkForFreeDownload() {
        TWDownloadAuthorizerHelper docurosDownloadAuthorizerHelper = new TWDownloadAuthorizerHelper(
                mContext);

        docurosDownloadAuthorizerHelper.setOnDownloadAuthorizerHelperListener(
                new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {

                    @Override
                    public void onApiException(TWApiException exception) {

                        onFailed(exception);

                    }

                    @Override
                    public void onAuthorizeDidSucceed() {

                        //Start download
                        listener.onInitizalierDidSucceed();
                    }
                });

        // Failure here is final and goes to onFailed, unlike subscription failures, which fall
        // back to this check.
        docurosDownloadAuthorizerHelper.isDownloadAuthorizedWithContentPackageID(
                mContentPackageID, TWDownloadAuthorizerHelper.PAYMENT_FREE);
    }

    //Authorize download on server
    private void requestDownloadForValidSubscription() {
        TWDownloadAuthorizerHelper docurosDownloadAuthorizerHelper = new TWDownloadAuthorizerHelper(
                mContext);

        docurosDownloadAuthorizerHelper.setOnDownloadAuthorizerHelperListener(
                new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {

                    @Override
                    public void onApiException(TWApiException exception) {

                        onFailed(exception);

                    }

                    @Override
                    public void onAuthorizeDidSucceed() {

                        //Start download
                        listener.onInitizalierDidSucceed();
                    }
                });

        // Requested as Subscription, but TWDownloadAuthorizerHelper switches it to Free if the
        // package price is zero.
        docurosDownloadAuthorizerHelper.isDownloadAuthorizedWithContentPackageID(
                mContentPackageID, TWDownloadAuthorizerHelper.PAYMENT_SUBSCRIPTION);
    }

    /**
     * The downloading flag is cleared only on failure, after the listener is notified; on success
     * the flag set in prepareDownload stays set.
     */
    private void onFailed(TWApiException e) {
        // A null exception, as the authorizer sends when the server returns false without an
        // error, is replaced by the generic download-failed message.
        if (e != null) {
            listener.onApiException(e);
        } else {
            listener.onApiException(new TWApiException(
                    mContext.getString(R.string.download_failed)));
        }
        ((TWApplication) mContext.getApplicationContext()).setDownloading(false);
    }

}
