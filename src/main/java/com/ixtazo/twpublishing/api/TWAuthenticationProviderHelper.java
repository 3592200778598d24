/*
 * Process-wide singleton that refreshes the stored list of authentication providers from the
 * backend at most once per hour. getAuthenticationProviders fires a background GET to the
 * AuthenticationProviders profile endpoint. When the first element of the returned array is
 * described as AuthenticationProviderList, its Value string is handed to TWLoginHelper for
 * storage.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWAuthenticationProviderHelper {

    private final Context mContext;
    /**
     * Start time of the last request. It is 0 at first, so the first call always fetches.
     */
    private long timestamp;
    private final static long INTERVAL = 1000 * 60 * 60;  // 1 hour
    /**
     * Created by the first getInstance call, which keeps the context it was given; contexts passed
     * on later calls are ignored.
     */
    private static TWAuthenticationProviderHelper mInstance;
    private static final String TAG = TWAuthenticationProviderHelper.class.getSimpleName();

    private TWAuthenticationProviderHelper(Context context) {
        this.mContext = context;
    }

    public static synchronized TWAuthenticationProviderHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TWAuthenticationProviderHelper(context);
        }
        return mInstance;
    }

    public synchronized void getAuthenticationProviders() {

        // We only need to get the authentication providers every 1 hour
        if (System.currentTimeMillis() - timestamp >= INTERVAL) {
            // Stamped before the request is sent, so a failed or still-running request blocks new
            // attempts for the full hour. Because the method is synchronized, a concurrent caller
            // sees the new time and returns without fetching.
            timestamp = System.currentTimeMillis();

            try {
                String baseUrl = TWApiClient.getApiUrl(mContext) + TWApiClient.Functions.AUTHENTICATE_PROVIDER;

                RecurrentAndroidQuery.RecurrentQueryListener<JSONArray> listener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONArray>() {
                    @Override
                    public void onQuerySuccess(JSONArray responseObject) {
                        try {
                            // Only the first array element is examined. A null or empty array, or
                            // a different Description, leaves the stored providers untouched.
                            if (responseObject != null && responseObject.length() > 0) {
                                try {
                                    JSONObject jsonObject = responseObject.getJSONObject(0);
                                    String description = jsonObject.getString("Description");
                                    String authenticationProviders = jsonObject.getString("Value");

                                    if (description != null && description.equals("AuthenticationProviderList") && authenticationProviders != null) {
                                        TWLoginHelper.storeAuthenticationProviders(mContext, authenticationProviders);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Failures are ignored; a retry happens only once the hour since the timestamp
                    // has passed.
                    @Override
                    public void onQueryFailure() {
                    }
                };

                // A fresh client is built for each refresh; building one also seeds UD_APIURL if
                // it is still unset.
                TWApiClient twApiClient = new TWApiClient(mContext);
                twApiClient.executeAsync(baseUrl, JSONArray.class, listener);

            } catch (TWApiException ignore) {
            }
        }
    }
}
