package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Sends HTTP requests to server and if not successful HTTP request fails, HTTP request will be retried as soon as possible. This class checks automatically if all HTTP requests in preferences can be successfully send to server.
 */
public class TWGuaranteedHttpRequest {
    private static final String TAG = "TWGuaranteedHttpRequest";
    /**
     * The "Z" gives a numeric offset such as +0200. The time is in the device's default time zone.
     */
    private static final SimpleDateFormat UTCZ_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");


    private final Context mContext;

    public TWGuaranteedHttpRequest(Context mContext) {
        // Creating an instance flushes the queued requests stored in preferences, but only when a
        // network is available.
        this.mContext = mContext;

        //If network connection is available and HTTP requests are pending, send these requests first to the server

        if (TWUtils.haveNetworkConnection(mContext)) {
            //Get pending HTTP requests
            List<String> requests = TWPreferencesHelper.getPendingRequests(mContext);
            Log.d(TAG, "Requests -> " + requests);
            if (requests != null && requests.size() > 0) {
                //Clear pending HTTP requests
                TWPreferencesHelper.removeAllPendingRequests(mContext);

                //Execute pending HTTP request if any
                for(String request : requests) {
                    startAsynchronous(request);
                }
            }
        }
    }


    public void reportOpenNewspaper( TWDownloadHelper.DownloadMode downloadMode, int contentPackageId, long publicationID) {

        try {
            String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            String eventTime = UTCZ_FORMAT.format(cal.getTime());
            // The value is "TO" for every mode except DownloadModePDF.
            String publicatie = "TO";
            if (downloadMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                publicatie = "PDF";
            }
            // The user and session ids are read from preferences each time. The query values are
            // joined in as they are, except that the plus sign of the event time offset is percent-encoded.
            String url = TWApiClient.getApiUrl(mContext) + "reportOpenNewspaper.xhtml?UserID=" + TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID")
                    + "&SessionID=" + TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID")
                    + "&contentpackageId=" + contentPackageId
                    + "&Device=Android"
                    + "&version=" + version
                    + "&publicatie=" + publicatie
                    + "&publicationId=" + publicationID
                    + "&eventtime=" + eventTime.replace("+", "%2B");
            // A failed delivery is queued and resent by the next instance created with a network.
            startAsynchronous(url);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }



    public void trackAdvertiseUrl(String url) {
        Log.d(TAG, "trackAdvertiseUrl "+url);
        // Without a network, the URL is queued at once and no attempt is made.
        if (TWUtils.haveNetworkConnection(mContext)) {
            startAsynchronous(url);
        } else {
            requestFailed(url);
        }
    }

    private void startAsynchronous(final String url) {

        try {
            RecurrentAndroidQuery.RecurrentQueryListener<String> listener = new RecurrentAndroidQuery.RecurrentQueryListener<String>() {

                @Override
                public void onQuerySuccess(String data) {
                    Log.e(TAG, "Succesfully delivered HTTP request to "+url);
                }

                @Override
                public void onQueryFailure() {
                    Log.e(TAG, "Failed delivered HTTP request to "+url);

                    requestFailed(url);
                }
            };

            TWApiClient client = new TWApiClient(mContext);

            client.executeAsync(url, String.class, listener);

        } catch (Exception e) {
            // Errors while setting up the client queue the URL the same way a failed query does.
            requestFailed(url);
        }
    }

    private void requestFailed(String url) {
        Log.d(TAG, "request failed - add to pending "+url);
        //Request failed - add to pending requests
        TWPreferencesHelper.addPendingRequest(mContext, url);
    }

}
