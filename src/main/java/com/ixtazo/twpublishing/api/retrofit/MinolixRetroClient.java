package com.ixtazo.twpublishing.api.retrofit;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.ui.flanderstoday.data.TeaserList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * Retrofit client for the data service calls that use Retrofit instead of AQuery. The endpoint is
 * the stored API URL, so it follows the same setting as TWApiClient.
 */
public class MinolixRetroClient {
    private static final String TAG = "MinolixRetroClient";

    public final MinolixService minolixService;

    public MinolixRetroClient(Context context) {
        String apiUrl = TWApiClient.getApiUrl(context);
        if (apiUrl == null) {
            apiUrl = context.getResources().getString(R.string.api_url);
        }
        Log.d(TAG, "endpoint " + apiUrl);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(apiUrl)
                .build();
        minolixService = restAdapter.create(MinolixService.class);
    }

    public interface MinolixService {

        /**
         * Teasers of a content package, e.g. "<api>Data/DataService.svc/GetTeaserList/12/55/9".
         * The callback runs on the main thread.
         */
        @GET("/" + TWApiClient.Functions.TEASER_LIST + "/{contentPackageId}/{sessionId}/{userId}")
        void teaserList(@Path("contentPackageId") int contentPackageId, @Path("sessionId") int sessionId,
                        @Path("userId") int userId, Callback<TeaserList> callback);
    }
}
