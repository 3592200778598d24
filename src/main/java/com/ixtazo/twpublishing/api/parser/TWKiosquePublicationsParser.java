/*
 * Downloads the kiosque publication data for a download token as a raw JSON string and maps it
 * with Gson onto TWKiosquePublicationsRemoteObject. A null response gives null, and any mapping
 * error is logged and rethrown as TWApiException.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.model.TWKiosquePublicationsRemoteObject;

import org.json.JSONException;

public class TWKiosquePublicationsParser {

    private static final String TAG = "TWKiosquePublicationsParser";

    private final Context mContext;

    public TWKiosquePublicationsParser(Context c) {
        mContext = c;
    }

    public TWKiosquePublicationsRemoteObject downloadContentpackageList(String downloadToken) throws TWApiException {

        try {
            // The token is placed raw in the path, and "format=json" asks for a JSON reply.
            String baseURL = TWApiClient.getApiUrl(mContext) + "api/data/KiosquePublications/" + downloadToken + "?format=json";
            TWApiClient client = new TWApiClient(mContext);
            String response = client.execute(baseURL, String.class);
            return contentpackageListFinished(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public TWKiosquePublicationsRemoteObject contentpackageListFinished(String response) throws TWApiException, JSONException {
        if(response != null) {

            Gson gson = new Gson();
            try{
                // Any exception from Gson, for example on malformed JSON, is logged and turned
                // into TWApiException carrying the same message.
                return gson.fromJson(response, TWKiosquePublicationsRemoteObject.class);
            } catch (Exception e) {
                Log.e(TAG, "kiosque parsing error: " + e.getMessage());
                throw new TWApiException(e.getMessage());
            }

        }

        return null;
    }
}
