/*
 * Reports the status of a push message to a notification queue endpoint and logs only whether the
 * request succeeded. A device token and a message id are kept in static fields shared by all
 * callers. setMessageId should therefore be called before reportStatus, and setDeviceToken also
 * persists the token so that later processes can fall back to it. The URL is the base, the token,
 * the message id and the status plus 10000, joined by slashes after the base.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

public class TWStatusReporter {
    private static final String TAG = "TWStatusReporter";

    /**
     * In-memory token; when it is null, reportStatus reloads it from preferences and caches it
     * here.
     */
    private static String mDeviceToken;
    /**
     * Stays 0 until setMessageId is called, and is shared by every later report.
     */
    private static int mMessageId;


    public static void setMessageId(int messageId) {
        mMessageId = messageId;
    }


    public static void setDeviceToken(Context context, String deviceToken){
        mDeviceToken = deviceToken;
        TWPreferencesHelper.setRegistrationDeviceToken(context, mDeviceToken);
        TWUtils.log(context, "Report status", TWStatusReporter.class, "setDeviceToken", "token: " + deviceToken);
    }

    public static void reportStatus(Context context, int status){

        // fall back to the stored device token if none is set
        if(mDeviceToken == null)
            mDeviceToken = TWPreferencesHelper.getRegistrationDeviceToken(context);

        // status is reported offset by 10000
        int offsetStatus = status + 10000;
        String queueUrl = TWPreferencesHelper.getStringValue(context, "UD_NOTIFICATION_QUEUE_URL");
        // The base comes from the UD_NOTIFICATION_QUEUE_URL preference or the built-in constant,
        // and no slash is added after it. For example, status 3 with message 42 gives base + token
        // + /42/10003.
        String url = (queueUrl != null ? queueUrl : TWApiClient.Functions.NOTIFICATION_QUEUE_URL) + mDeviceToken + "/" + mMessageId + "/" + offsetStatus;
        TWUtils.log(context, "Report status", TWStatusReporter.class, "reportStatus", "status: " + offsetStatus, "messageId: " + mMessageId, "url: " + url);

        try {
            RecurrentAndroidQuery.RecurrentQueryListener<String> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<String>() {
                @Override
                public void onQuerySuccess(String response) {
                    // Both outcomes are logged at error level and nothing else happens.
                    Log.e(TAG, "Success");
                }

                @Override
                public void onQueryFailure() {
                    Log.e(TAG, "Failure");
                }
            };

            TWApiClient client = new TWApiClient(context);
            client.executeAsync(url, String.class, queryListener);
       } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
