/*
 * Registers an order with the session service for an in-app purchase receipt and tells the caller
 * whether the purchase is authorized. requestOrderForInAppPurchase posts the receipt to
 * Request_Order, saves the returned OrderID in preferences and derives its result from the reply.
 * Every failure path throws TWApiException instead of returning false.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRequestOrderParser {
    private static final String TAG = "DownloadRequestOrderParser";
    private final Context mContext;

    public DownloadRequestOrderParser(Context context) {
        mContext = context;
    }


    /**
     * Richiede l'ordine per una ContentPackage
     *
     * @param contentPackageID
     * @param signedReceipt
     * @param paymentMethod
     * @return boolean
     */


    public boolean requestOrderForInAppPurchase(int contentPackageID, String signedReceipt, String paymentMethod) throws TWApiException {
        TWApiClient apiClient = new TWApiClient(mContext);

        try {
            final JSONObject jsonPostObject = apiClient.getDefaultJsonPostObject();
            jsonPostObject.put("PaymentMethod", paymentMethod);

            // The package id is sent only when it is non-zero and the method is exactly InApp;
            // other methods, such as a subscription restore, post without it.
            if (contentPackageID != 0 && paymentMethod.equals("InApp")) {
                jsonPostObject.put("ContentPackageId", String.valueOf(contentPackageID));
            }

            jsonPostObject.put("PaymentReference", signedReceipt);
            jsonPostObject.put("SubscriptionType", "GOOGLE");
            Log.e(TAG, "jsonPostObject " + jsonPostObject);
            final JSONObject jsonResult = apiClient.execute(TWApiClient.getApiUrl(mContext), "Session/SessionService.svc/json/Request_Order", jsonPostObject);
            // A null reply throws RequestOrder failed instead of returning false.
            if (jsonResult != null && jsonResult instanceof JSONObject) {
                Log.e(TAG, "jsonResult " + jsonResult);
                if (jsonResult.getString("Status").equalsIgnoreCase("success") || jsonResult.getString("Status").equalsIgnoreCase("succes")) {
                    // salviamo l'OrderId
                    int orderId = jsonResult.getInt("OrderID");



                    // Saved before the authorization check, so the order id is kept even when the
                    // result is false.
                    TWPreferencesHelper.setOrderPrefs(mContext, contentPackageID, orderId, signedReceipt);

                    boolean authorize;
                    // For a subscription restore, any non-zero OrderID counts as authorized: 0
                    // gives false and 512 gives true. Other methods rely on the server's
                    // Authorized flag, and its absence throws.
                    if ("InAppRestoreSubscription".equals(paymentMethod)) {
                        authorize = (orderId != 0) ? true : false;

                    } else {
                        authorize = jsonResult.getBoolean("Authorized");
                    }

                    return authorize;

                } else {
                    throw new TWApiException(jsonResult.getString("StatusMessage"));
                }
            } else
                throw new TWApiException("RequestOrder failed");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new TWApiException(e.getMessage());
        }
    }
}
