/*
 * Downloads two lists of profile values from the data service, each a JSON array of
 * Description/Value rows, and turns each row into a formatted TWRegio. Both methods build an async
 * query listener and pass it to TWApiClient.executeAsync, and on success they report the list
 * through onRegioHelperListener.onCompleted. downloadSpecials also saves each entry's download
 * token to preferences. Failures, whether building the request throws TWApiException or the query
 * reports failure, show a toast with the api_exception string rather than calling onApiException.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWRegioHelper {

    private final Context mContext;

    /**
     * Callback class set through setOnRegioHelperListener; within this class only onCompleted is
     * invoked.
     */
    public abstract static class onRegioHelperListener {

        public abstract void onApiException(TWApiException e);

        public abstract void onCompleted(List<TWRegio> regios);
    }

    private static final String TAG = "TWRegioHelper";
    private onRegioHelperListener listener;

    public TWRegioHelper(Context context) {
        mContext = context;
    }

    public void setOnRegioHelperListener(onRegioHelperListener listener) {
        this.listener = listener;
    }

    /**
     * Call setOnRegioHelperListener first: the success path here calls listener.onCompleted
     * without a null check.
     */
    public void downloadRegios() {
        try {
            // The path is appended to getApiUrl with no leading slash; the last segment names the
            // profile value list, here Regio.
            String url = TWApiClient.getApiUrl(mContext) + "Data/DataService.svc/GetProfileValues/Regio";
            final RecurrentAndroidQuery.RecurrentQueryListener<JSONArray> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONArray>() {
                @Override
                public void onQuerySuccess(JSONArray response) {
                    final ArrayList<TWRegio> regiosList = new ArrayList<TWRegio>();

                    // A row that is not an object or lacks Description or Value is skipped with a
                    // stack trace, so the list can be shorter than the response. An empty array
                    // still reaches onCompleted with an empty list.
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONObject row = response.getJSONObject(i);
                            TWRegio regio = new TWRegio(row.getString("Description"), row.getString("Value"));
                            // formatName runs before the entry is added, so listeners only ever
                            // receive formatted entries.
                            regio.formatName();
                            regiosList.add(regio);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    listener.onCompleted(regiosList);
                }

                @Override
                public void onQueryFailure() {
                    new TWToast(mContext, mContext.getResources().getString(R.string.api_exception)).show();
                }
            };
            TWApiClient client = new TWApiClient(mContext);
            client.executeAsync(url, JSONArray.class, queryListener);
        } catch (TWApiException e) {
            new TWToast(mContext, mContext.getResources().getString(R.string.api_exception)).show();
        }
    }

    /**
     * Parses the AdditionalDownloadTokens list the same way as downloadRegios, but persists the
     * tokens and tolerates a missing listener.
     */
    public void downloadSpecials() {
        try {
            String url = TWApiClient.getApiUrl(mContext) + "Data/DataService.svc/GetProfileValues/AdditionalDownloadTokens";
            final RecurrentAndroidQuery.RecurrentQueryListener<JSONArray> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONArray>() {
                @Override
                public void onQuerySuccess(JSONArray response) {
                    final ArrayList<TWRegio> regiosList = new ArrayList<TWRegio>();

                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONObject row = response.getJSONObject(i);
                            TWRegio regio = new TWRegio(row.getString("Description"), row.getString("Value"));
                            regio.formatName();
                            regiosList.add(regio);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // One token per parsed row, in response order; for example, three valid rows
                    // give a three-element token list.
                    final ArrayList<String> tokensList = new ArrayList<String>();
                    for (TWRegio regio : regiosList) {
                        tokensList.add(regio.getDownloadToken());
                    }

                    // Tokens are saved before the listener is told, so onCompleted already sees
                    // the updated preferences.
                    TWPreferencesHelper.saveAdditionalDownloadTokens(mContext, tokensList);
                    if (listener != null)
                        listener.onCompleted(regiosList);
                }

                @Override
                public void onQueryFailure() {
                    new TWToast(mContext, mContext.getResources().getString(R.string.api_exception)).show();
                }
            };
            TWApiClient client = new TWApiClient(mContext);
            client.executeAsync(url, JSONArray.class, queryListener);
        } catch (TWApiException e) {
            new TWToast(mContext, mContext.getResources().getString(R.string.api_exception)).show();
        }
    }
}
