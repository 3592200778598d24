package com.ixtazo.twpublishing.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.RelativeLayout;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadAuthorizerHelper;
import com.ixtazo.twpublishing.api.TWRequestOrderHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

/**
 * in app purchase without login
 *
 */
public class TWDayInAppPurchaseHelper{

    protected static final String TAG = "TWDayInAppPurchaseHelper";
    /**
     * Request code handed to launchPurchaseFlow; the purchase result comes back through
     * onActivityResult under this code.
     */
    public static final int DAY_PURCHASE_REQUEST = 10001;

    private IabHelper mHelper;
    private ContentPackage mContentPackageToBuy;

    private RelativeLayout waitingLayout;

    private Activity mContext;
    private onPurchaseDayProductListener mListener;

    // set while consuming a purchase that was already found in the inventory
    private boolean isConsumingPurchase;


    /**
     * The Activity serves as context and launches the purchase flow, so it must forward its
     * onActivityResult calls to this helper.
     */
    public TWDayInAppPurchaseHelper(Activity context) {
        mContext = context;
    }

    //listener
    public interface onPurchaseDayProductListener{
        void onShowLoading(boolean show);
        void onInAppPurchaseSuccess(ContentPackage contentPackage);
    }

    public void setOnPurchaseDayProductListener(onPurchaseDayProductListener listener){
        mListener = listener;
    }


    /**
     * Request the content package copy to buy
     * @param contentPackage
     */
    public void purchaseDayContentPackage(ContentPackage contentPackage){
        // Offline, only a toast is shown: nothing is stored, billing is not set up and no listener
        // method runs.
        if(!TWUtils.haveNetworkConnection(mContext)) {
            new TWToast(mContext, R.string.no_internet).show();
        }else {
            // Stored before setup because every asynchronous callback below reads this package.
            mContentPackageToBuy = contentPackage;
            setupInAppBilling();
        }
    }

    /**
     * Configure Google in App Purchase Library
     */
    private void setupInAppBilling() {
        // Without in-app billing nothing happens at all: no wait screen and no listener callback.
        if(TWAppManager.isInAppBillingAvailable(mContext)){

            // The wait screen stays up through the asynchronous chain; each ending path hides it
            // again.
            setWaitScreen(true);

            // Create the helper, passing it our context and the public key to verify signatures with
            mHelper = new IabHelper(mContext, TWAppManager.getBillingPublicKey(mContext));

            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");
                    // On success the order request and the inventory query are both started, and
                    // neither waits for the other.
                    if (result.isSuccess()) {
                        // if success in inAppBilling, request an order to the api to know if we should complete checkout or not
                        requestOrder();
                    } else {
                        complain("Problem setting up in-app billing: " + result);
                        setWaitScreen(false);
                        return;
                    }
                    // Reached only after a successful setup, since the failure branch returns.
                    checkItemsAlreadyOnwed();
                }
            });
        }
    }

    /**
     * If in app billing setup success, check if there is no items already on wed by the user
     * packages or daily
     */
    private void checkItemsAlreadyOnwed() {
        // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
        Log.d(TAG, "Setup successful. Querying inventory.");
        setWaitScreen(true);
        // The result arrives in mGotInventoryListener.
        mHelper.queryInventoryAsync(mGotInventoryListener);
    }

    /**
     * request order to the api to get metadata informations
     */
    private void requestOrder(){

        // Order result: true skips payment and requests the download directly; false starts the
        // purchase flow. An API error only hides the wait screen.
        TWRequestOrderHelper orderHelper = new TWRequestOrderHelper(mContext);
        orderHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {
            @Override
            public void onAuthorizeDidSucceed(boolean success) {
                Log.e(TAG,"onAuthorizeDidSucceed "+success);
                if(success){
                    // will request download for this content package
                    Log.e(TAG,"skip payment - start download!");
                    // No payment took place, so the confirmation reference is null. The long
                    // package ID is narrowed to int for this call.
                    requestDownloadForInAppPurchase((int)mContentPackageToBuy.getContentPackageID(),mContentPackageToBuy.getContentPackageiTunesID(),null);
                }
                else{
                    Log.e(TAG,"go to billing");
                    startBillingForInAppPurchase();
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                setWaitScreen(false);
                exception.printStackTrace();
            }});
        Log.e(TAG,"mContentPackage "+mContentPackageToBuy);
        // With no package set, no order request is sent and neither callback above runs.
        if(mContentPackageToBuy != null){
            orderHelper.requestOrderForInAppPurchase((int)mContentPackageToBuy.getContentPackageID(), mContentPackageToBuy.getContentPackageiTunesID());
        }
        else{
            Log.e(TAG,"no Cp info");
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // A failed query does nothing further here.
            if (!result.isFailure()) {
                Log.d(TAG, "Query inventory was successful.");

                // Check whether the day product is already owned
                Purchase dayPurchase = inventory.getPurchase(mContentPackageToBuy.getContentPackageiTunesID());
                // A purchase whose developer payload fails verification is treated as not owned.
                boolean dayExists = ((dayPurchase != null) && Security.verifyDeveloperPayload(dayPurchase));
                Log.d(TAG, "User has " + (dayExists ? "DAILY" : "NO DAILY"));

                // We should consume the purchase and fill up their balance
                if(dayExists) {
                    // Marks this consumption as clearing an earlier purchase, so the consume
                    // listener only hides the wait screen and requests no download.
                    isConsumingPurchase = true;
                    mHelper.consumeAsync(dayPurchase, mConsumeFinishedListener);
                }else{
                    setWaitScreen(false);
                }
            }
        }
    };

    /**
     * will be executed if we should start a new billing for in app purchase
     */
    private void startBillingForInAppPurchase(){
        Log.d(TAG, "Launching purchase flow in app purchase");
        String sku = mContentPackageToBuy.getContentPackageiTunesID();

        // The payload carries the SKU, package ID and download token, so the download can be
        // rebuilt from the purchase alone after consumption.
        DeveloperPayload devPayload = new DeveloperPayload(sku,mContentPackageToBuy.getContentPackageID(),mContentPackageToBuy.getDownloadToken());
        String payload = devPayload.getPayload();

        Log.e(TAG,"payload "+payload);
        // The outcome is delivered via onActivityResult, then mPurchaseFinishedListener.
        mHelper.launchPurchaseFlow(mContext, sku, DAY_PURCHASE_REQUEST, mPurchaseFinishedListener, payload);
    }

    /**
     * Purchase listener
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }
            else if (!Security.verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }

            Log.d(TAG, "Purchase successful of " + purchase.getSku());
            String sku = mContentPackageToBuy.getContentPackageiTunesID();

            // Only a purchase of the requested SKU is consumed; any other SKU gets neither
            // consumption nor a download.
            if (purchase.getSku().equals(sku)) {
                // the day product is consumable, so consume it
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    /**
     * Consume listener
     */
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            Log.e(TAG, "isConsumingPurchase " + isConsumingPurchase);
            // Clears the flag and returns whatever the consume result was.
            if (isConsumingPurchase) {
                setWaitScreen(false);
                isConsumingPurchase = false;
                return;
            }

            // We know this is the "day" sku because it's the only one we consume,
            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");

                // IDs come from the purchase's own payload rather than mContentPackageToBuy, and
                // the purchase token becomes the payment confirmation reference.
                DeveloperPayload devPayload = new DeveloperPayload(purchase.getDeveloperPayload());
                requestDownloadForInAppPurchase(devPayload.getContentPackageId().intValue(), devPayload.getProductId(), purchase.getToken());
            }
            else {
                setWaitScreen(false);
                complain("Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Will request the download for one In App purchase
     * @param cpID
     */
    private void requestDownloadForInAppPurchase(int cpID, String contentPackageiTunesID, String paymentConfirmationReference) {

        Log.e(TAG, "requestDownloadForInAppPurchase " + cpID);

        TWDownloadAuthorizerHelper dlAuth = new TWDownloadAuthorizerHelper(mContext);
        dlAuth.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {

            @Override
            public void onAuthorizeDidSucceed() {
                Log.d(TAG, "onAuthorizeDidSucceed!");
                if (mListener != null) {
                    setWaitScreen(false);
                    // Reports the stored package, not the IDs passed to this method.
                    mListener.onInAppPurchaseSuccess(mContentPackageToBuy);
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                setWaitScreen(false);
            }
        });

        dlAuth.isDownloadAuthorizedForInAppPurchaseWithContentPackageID(cpID, contentPackageiTunesID, paymentConfirmationReference);
    }

    /**
     * Display the loading screen
     * @param show
     */
    private void setWaitScreen(boolean show) {
        // Without a listener no loading state is shown anywhere.
        if(mListener!=null){
            mListener.onShowLoading(show);
        }
    }

    /**
     * Only logs; the user sees no message.
     */
    void complain(String message) {
        Log.e(TAG, "**** TWPublishing Error: " + message);
    }

    /**
     * Activity life cycle
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // Pass on the activity result to the helper for handling
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
}
