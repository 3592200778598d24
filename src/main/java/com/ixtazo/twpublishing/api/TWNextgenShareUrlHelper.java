/*
 * Fetches the WebappNextgenShareUrl profile value as a JSON array and stores its first element
 * locally through NextgenShareUrl. Nothing is reported to the caller, and all failures are
 * swallowed, so earlier stored data stays as it was.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.model.NextgenShareUrl;

import org.json.JSONArray;

public class TWNextgenShareUrlHelper {

    private final Context mContext;
    private static final String TAG = TWNextgenShareUrlHelper.class.getSimpleName();
    public TWNextgenShareUrlHelper(Context context) {
        this.mContext =context;
    }

    public void getShareUrl() {
        try {
            String shareUrl = TWApiClient.getApiUrl(mContext)
                    + "Data/DataService.svc/GetProfileValues/WebappNextgenShareUrl";
            RecurrentAndroidQuery.RecurrentQueryListener<JSONArray> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONArray>() {

                @Override
                public void onQuerySuccess(JSONArray array) {

                    try {
                        // Only element 0 is used. An empty array makes getJSONObject throw, which
                        // is caught here, so nothing is stored.
                        NextgenShareUrl shareUrlObject = NextgenShareUrl.create(array.getJSONObject(0).toString());
                        shareUrlObject.store(mContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onQueryFailure() {

                }
            };
            TWApiClient client = new TWApiClient(mContext);
            client.executeAsync(shareUrl, JSONArray.class, queryListener);
        } catch (TWApiException e) {
        }

    }

}
