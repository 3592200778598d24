/*
 * Sends login checks and in-app subscription checks to the Validate_Subscription service and
 * stores what comes back. Both methods start their POST body from the client's default JSON
 * object. A Status of "success" or "succes" in any case counts as success, and any other status
 * becomes TWApiException, with the user logged out first when StatusMessage is "E21". validateUser
 * stores the email and password before the call and, on success, stores the subscription details
 * and logs a login event. validateInAppSubscription sends the stored subscription ID with type
 * GOOGLE. Both methods return false on a JSON error or a null result.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.model.GtmTag;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TWLoginHelperParser {

    private static final String TAG = "TWLoginHelperParser";

    private final Context mContext;

    public TWLoginHelperParser(Context c) {
        mContext = c;
    }


    /**
     * Returns true only on a success status. The credentials are stored before the request, so
     * they stay stored even when validation fails or throws.
     */
    public boolean validateUser(String email, String password, String authenticationProvider, boolean forceRefresh)
            throws TWApiException {

        // Store login credentials
        TWLoginHelper.storeUserEmailAndPassword(mContext, password, email);

        TWApiClient apiClient = new TWApiClient(mContext);

        try {
            JSONObject jsonPostObject = apiClient.getDefaultJsonPostObject();

            jsonPostObject.put("Email", email);
            jsonPostObject.put("Password", password);
            // SubscriptionType here comes from the app configuration, not from any earlier
            // response.
            jsonPostObject.put("SubscriptionType", TWAppManager.getSubscriptionClientType(mContext));

            // only send the ForceRefresh parameter when it is enabled for this app
            if (TWAppManager.enableLoginForceFresh(mContext)) {
                jsonPostObject.put("ForceRefresh", forceRefresh);
            }
            Log.d(TAG, "ForceRefresh: "+forceRefresh);
            // AuthenticationProvider is omitted from the body when null. The same value, possibly
            // null, is stored with the credentials on success.
            if (authenticationProvider != null)
                jsonPostObject.put("AuthenticationProvider", authenticationProvider);


            // Then attempt to execute the json POST call and fetch the response
            Log.e(TAG, "jsonPostObject prepared");
            // The base URL and the service path are passed separately to the client.
            JSONObject jsonResult = apiClient.execute(TWApiClient.getApiUrl(mContext),
                    "Session/SessionService.svc/json/Validate_Subscription",
                    jsonPostObject);

            Log.e(TAG, "jsonResult " + jsonResult);

            // A null result skips all handling and falls through to return false without an
            // exception.
            if (jsonResult != null && jsonResult instanceof JSONObject) {
                // Then check the response status is not error
                String status = jsonResult.getString("Status");

                // Both spellings are accepted case-insensitively, so "Success" and "SUCCES" both
                // pass.
                if (!(status.equalsIgnoreCase("success") ||
                        status.equalsIgnoreCase("succes"))) {
                    String statusMessage = jsonResult.getString("StatusMessage");
                    // A missing StatusMessage throws JSONException, which ends in false. "E21"
                    // logs the user out, and the exception is still thrown afterwards.
                    if (statusMessage.equalsIgnoreCase("E21")) {
                        // log out user
                        TWLoginHelper.logoutUser(mContext);
                    }
                    // include a CustomStatusMessage for full message
                    String customStatusMessage = jsonResult.has("CustomStatusMessage") ? jsonResult.getString("CustomStatusMessage") : null;
                    if(customStatusMessage != null) {
                        // With a CustomStatusMessage the exception carries both the status code
                        // and the full message; otherwise it carries only the code.
                        throw new TWApiException(jsonResult.getString("StatusMessage"), customStatusMessage);
                    }

                    throw new TWApiException(statusMessage);
                } else {
                    // Then parse the Json and fetch the user details & store them
                    int subscriptionId = jsonResult.getInt("SubscriptionID");

                    // First and last names may be JSON null and are then stored as null, while the
                    // other fields are required.
                    String subscriptionFirstName = jsonResult.isNull("SubscriptionFirstName") ? null : jsonResult.getString("SubscriptionFirstName");
                    String subscriptionLastName = jsonResult.isNull("SubscriptionLastName") ? null : jsonResult.getString("SubscriptionLastName");
                    String subscriptionType = jsonResult.getString("SubscriptionType");
                    String subscriptionReference = jsonResult.getString("SubscriptionReference");
                    String subscriptionUserReference = jsonResult.getString("SubscriptionUserReference");

                    // When the app allows one subscription type to cover everything, the type from
                    // the response is replaced with "all" before it is stored.
                    if(TWAppManager.oneSubscriptionTypeAllAvailable(mContext)) {
                        subscriptionType = "all";
                    }

                    // Firebase Analytics logLogin
                    String gtmTag = TWPreferencesHelper.getStringValue(mContext, "GtmTag");
                    // The stored GtmTag string supplies the promo and coupon codes for the login
                    // event, which is logged before the credentials are stored.
                    GtmTag gtm = GtmTag.from(gtmTag);
                    FirebaseManager.getInstance().logLogin("Login", gtm.getCodePromo(), gtm.getCodeCoupon(), subscriptionReference);
                    // Store the user credentials
                    TWLoginHelper.storeUserCredentials(mContext, subscriptionId, subscriptionFirstName, subscriptionLastName, subscriptionType, authenticationProvider, subscriptionReference, subscriptionUserReference);

                    return true;
                }
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }

        return false;
    }


    /**
     * Revalidates the stored subscription ID as a Google in-app subscription. On success only the
     * returned ID and type are stored.
     */
    public boolean validateInAppSubscription() throws TWApiException {

        TWApiClient apiClient = new TWApiClient(mContext);

        try {
            JSONObject jsonPostObject = apiClient.getDefaultJsonPostObject();

            jsonPostObject.put("SubscriptionId", TWLoginHelper.getSubscriptionID(mContext));
            jsonPostObject.put("SubscriptionType", "GOOGLE");

            // Then attempt to execute the json POST call and fetch the response
            Log.e(TAG, "validateInAppSubscription!! jsonPostObject " + jsonPostObject.toString());

            JSONObject jsonResult = apiClient.execute(TWApiClient.getApiUrl(mContext),
                    "Session/SessionService.svc/json/Validate_Subscription",
                    jsonPostObject);

            Log.e(TAG, "validateInAppSubscription!! jsonResult " + jsonResult);

            String status;
            if (jsonResult != null && jsonResult instanceof JSONObject) {
                // Then check the response status is not error
                status = jsonResult.getString("Status");

                if (!(status.equalsIgnoreCase("success") ||
                        status.equalsIgnoreCase("succes"))) {
                    String statusMessage = jsonResult.getString("StatusMessage");
                    if (statusMessage != null && statusMessage.equalsIgnoreCase("E21")) {
                        // log out user
                        TWLoginHelper.logoutUser(mContext);
                    }
                    // The message joins code and status, so StatusMessage "E21" with Status
                    // "error" becomes "E21 - error".
                    throw new TWApiException(jsonResult.getString("StatusMessage") + " - " + jsonResult.getString("Status"));

                } else {


                    // Parse the Json and fetch the subscription details & store them
                    int subscriptionID = jsonResult.getInt("SubscriptionID");
                    // The ID and type from the response replace the stored in-app subscription
                    // values.
                    String subscriptionType = jsonResult.getString("SubscriptionType");
                    TWLoginHelper.storeInAppSubscriptionCredentials(mContext, subscriptionID, subscriptionType);
                    return true;

                }
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }

        return false;
    }


}
