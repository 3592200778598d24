/*
 * Asks the session service whether a content package may be downloaded and, on success, records
 * the download and order details in preferences. Both public entry points funnel into the private
 * authorize. It builds a POST body from the client's default object plus fields chosen by payment
 * method, calls Request_Download and reads the reply. A successful reply also triggers side work
 * before the preferences are written: a FreeDownloadEvent for anonymous users spending free
 * downloads or credits, and a SupportedNumeo request for Daily, Weekend or Sunday packages. Server
 * refusals and JSON errors surface as TWApiException.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.model.SupportedNumeo;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.event.FreeDownloadEvent;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAuthorizerParser {
    private static final String TAG = "DownloadAuthorizerParser";
    /**
     * Passed to every API, login and preference helper; when it is null, authorize returns false
     * without making a request.
     */
    private final Context mContext;

    public DownloadAuthorizerParser(Context context) {
        mContext = context;
    }

    /**
     * Autorizza il download di una ContentPackage
     *
     * @param contentPackageID
     * @param paymentMethod
     * @return boolean
     */
    public boolean authorize(int contentPackageID, String paymentMethod) throws TWApiException {
        // Passes null for both references, so for an InApp method neither PaymentReference nor
        // PaymentConfirmationReference is sent.
        return authorize(contentPackageID, paymentMethod, null, null);
    }

    /**
     * Autorizza il download di una ContentPackage per inAPP
     *
     * @param contentPackageID
     * @param paymentMethod
     * @param paymentReference
     * @param paymentConfirmationReference
     * @return
     * @throws TWApiException
     */
    public boolean authorizeForInAppPurchase(int contentPackageID, String paymentMethod, String paymentReference, String paymentConfirmationReference) throws TWApiException {
        return authorize(contentPackageID, paymentMethod, paymentReference, paymentConfirmationReference);
    }

    /**
     * Autorizza il download di una ContentPackage
     *
     * @param contentPackageID
     * @param paymentMethod
     * @param paymentReference
     * @param paymentConfirmationReference
     * @return boolean
     * @throws TWApiException
     */
    private boolean authorize(int contentPackageID, String paymentMethod, String paymentReference, String paymentConfirmationReference) throws TWApiException {

        if (mContext == null) return false;
        TWApiClient apiClient = new TWApiClient(mContext);
        boolean authorized=false;
        try {
            final JSONObject jsonPostObject = apiClient.getDefaultJsonPostObject();

            // Free and Subscription are matched case-sensitively, while InApp ignores case. Any
            // other method gets only PaymentMethod and ContentPackageId in the body.
            if (paymentMethod.equals("Free")) {
                jsonPostObject.put("OrderId", "0");
            } else if (paymentMethod.equals("Subscription")) {
                jsonPostObject.put("SubscriptionId", TWLoginHelper.getSubscriptionID(mContext));
                jsonPostObject.put("OrderId", "0");
            } else if (paymentMethod.equalsIgnoreCase("InApp")) {
                if (paymentReference != null)
                    jsonPostObject.put("PaymentReference", paymentReference);
                if (paymentConfirmationReference != null)
                    jsonPostObject.put("PaymentConfirmationReference", paymentConfirmationReference);
                // Uses the order id saved in preferences, for example by
                // DownloadRequestOrderParser after Request_Order succeeded.
                jsonPostObject.put("OrderId", TWPreferencesHelper.getOrderId(mContext));
                jsonPostObject.put("SubscriptionType", "GOOGLE");
            }
            jsonPostObject.put("PaymentMethod", paymentMethod);

            jsonPostObject.put("ContentPackageId", String.valueOf(contentPackageID));

            Log.e(TAG, "jsonPostObject " + jsonPostObject);
            final JSONObject jsonResult = apiClient.execute(TWApiClient.getApiUrl(mContext), "Session/SessionService.svc/json/Request_Download", jsonPostObject);
            Log.d(TAG, "jsonResult " + jsonResult);

            if (jsonResult != null && jsonResult instanceof JSONObject) {


                // The status counts as success when it equals success or succes, ignoring case;
                // anything else goes to the else branch and throws.
                if (jsonResult.getString("Status").equalsIgnoreCase("success") || jsonResult.getString("Status").equalsIgnoreCase("succes")) {

                    String downloadStatus = jsonResult.getString("DownloadStatus");
                    // A refused download logs the user out before throwing, so the caller gets an
                    // exception and a logged-out session together.
                    if (downloadStatus.equalsIgnoreCase("refused")) {
                        TWLoginHelper.logoutUser(mContext);

                        throw new TWApiException("download refused");
                    }

                    // il download è autorizzato quindi vedo che tipo di numeo abbiamo tra le mani
                    ContentPackage content = ContentPackageHelper.contentPackageForContentPackageId(contentPackageID, mContext);
                    String contentPackageFormat = content.getContentPackageFormat();

                    SupportedNumeo.Type type = null;
                    // Only Daily, Weekend and Sunday produce a type. Extra formats and unknown
                    // formats leave it null, which skips the SupportedNumeo request.
                    if (!"Extra".equals(contentPackageFormat) &&
                            !"ExtraSubscription".equals(contentPackageFormat) &&
                            !"ExtraFree".equals(contentPackageFormat)) {
                        if ("Daily".equals(contentPackageFormat)) {
                            type = SupportedNumeo.Type.DAILY;
                        } else if ("Weekend".equals(contentPackageFormat)) {
                            type = SupportedNumeo.Type.WEEKEND;
                        } else if ("Sunday".equals(contentPackageFormat)) {
                            type = SupportedNumeo.Type.SUNDAY;
                        }
                    }

                    // tracking dei download gratuiti

                    boolean userLoggedIn = TWLoginHelper.isLoggedIn(mContext);
                    int freeDownloads = TWPreferencesHelper.getIntvalue(mContext, "UD_NUMBER_FREE_DOWNLOADS");
                    int credits = TWPreferencesHelper.getIntvalue(mContext, "UD_NUMBER_CREDITS");
                    String price = content.getContentPackagePrice();
                    // A null or empty price counts as 0. A non-numeric price makes
                    // Float.parseFloat throw NumberFormatException, which is not caught here.
                    if (price == null || price.equals(""))
                        price = "0";

                    boolean isGratis = (Float.parseFloat(price) == 0) ? true : false;

                    // Example: a logged-out user with 2 free downloads and 1 credit, buying at
                    // price 1.99, gets an event carrying 3. A price of 0, a logged-in user or a
                    // total of 0 skips it.
                    if (!userLoggedIn && freeDownloads + credits > 0 && !isGratis) {
                        EventBus.getDefault().post(new FreeDownloadEvent(freeDownloads + credits));
                    }


                    // invio della richiesta del numeo supportato
                    if (type != null) {
                        SupportedNumeo numeo = SupportedNumeo.getLocalSupportedNumeo(mContext);
                        // The toString form of the publication date is URL-encoded before it goes
                        // into the URL for the chosen type.
                        numeo.sendRequest(numeo.getUrl(type, URLEncoder.encode(content.getContentPackagePublicationDate().toString())));

                    }

                    // These keys are read after the event and the SupportedNumeo request were
                    // already sent. A missing key raises JSONException, which is rethrown as
                    // TWApiException, and no preferences are written.
                    String downloadServer = jsonResult.getString("DownloadServer");
                    int orderID = jsonResult.getInt("OrderID");
                    int downloadID = jsonResult.getInt("DownloadID");

                    TWPreferencesHelper.setDownloadPrefs(mContext, downloadID, orderID, downloadStatus, downloadServer);

                    // Stores the server's order id together with the package id and the payment
                    // method used.
                    TWPreferencesHelper.setOrderPrefs(mContext, contentPackageID, orderID, paymentMethod);

                    authorized=true;


                } else {
                    String customMsg = jsonResult.has("CustomStatusMessage") ? jsonResult.getString("CustomStatusMessage") : null;
                    // CustomStatusMessage is optional and passed as null when absent;
                    // StatusMessage must exist, or a JSONException replaces this error.
                    throw new TWApiException(jsonResult.getString("StatusMessage"), customMsg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new TWApiException(e.getMessage());
        }
        // Stays false when the server returned no JSON; it is true only after both preference
        // writes.
        return authorized;
    }

}
