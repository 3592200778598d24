/*
 * Fetches the WebappReplicaShareUrl profile value asynchronously and persists it with
 * ReplicaShareUrl.store. Nothing is reported back to the caller, so consumers read the stored
 * value later. Query failures and request setup errors are ignored without any callback or log.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.model.ReplicaShareUrl;

import org.json.JSONArray;
import org.json.JSONObject;

public class TWReplicaShareUrlHelper {

    private static final String TAG = TWReplicaShareUrlHelper.class.getSimpleName();

    private final Context mContext;

    public TWReplicaShareUrlHelper(Context context) {
        mContext = context;
    }

    public void getShareUrl() {

        try {
            TWApiClient client = new TWApiClient(mContext);
            String downloadPath = TWApiClient.getApiUrl(mContext) + "Data/DataService.svc/GetProfileValues/WebappReplicaShareUrl";

            final RecurrentAndroidQuery.RecurrentQueryListener<JSONArray> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONArray>() {
                @Override
                public void onQuerySuccess(JSONArray response) {
                    try {
                        // Only the first row is used and any further rows are ignored; an empty
                        // array throws JSONException, which the catch below prints.
                        JSONObject replicaShareUrlJson = response.getJSONObject(0);
                        // The row is serialized back to a JSON string because create takes text
                        // rather than a JSONObject.
                        ReplicaShareUrl replicaShareUrl = ReplicaShareUrl.create(replicaShareUrlJson.toString());
                        replicaShareUrl.store(mContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onQueryFailure() {
                }
            };

            client.executeAsync(downloadPath, JSONArray.class, queryListener);

        } catch (TWApiException e) {
        }
    }
}
