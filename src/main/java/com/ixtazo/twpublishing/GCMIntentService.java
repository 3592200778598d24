/*
 * Implements the GCM library callbacks. Messages, errors and unregistration are only logged, and
 * message payloads are not processed here. On registration, the regId is stored through
 * TWStatusReporter and then posted as JSON to the server's Register_DeviceToken endpoint, with the
 * push type fixed to GCM. A successful post triggers a user-profile refresh, and a failed one is
 * only logged.
 */
package com.ixtazo.twpublishing;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWStatusReporter;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {


    @Override
    protected void onMessage(Context context, Intent intent) {

        Log.d("GCMBaseIntentService", "onMessage");
    }

    @Override
    protected void onError(Context context, String errorId) {

        Log.d("GCMBaseIntentService", "onError");
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Log.d("GCMBaseIntentService", "onRegistered");

        TWStatusReporter.setDeviceToken(context, regId);
        registerDeviceTokenPost(context, regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d("GCMBaseIntentService", "onUnregistered");
    }

    /**
     * Returning false tells the GCM base service not to retry after this error.
     */
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.d("GCMBaseIntentService", "onRecoverableError");
        return false;
    }


    /**
     * Builds the request from ANDROID_ID, the Newsstand setting and the stored UD_USER_ID, then
     * posts it asynchronously. Unlike the C2DM receiver, it never checks GCM availability and
     * always sends GCM.
     */
    private void registerDeviceTokenPost(final Context context, final String registration) {

        String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        boolean allowNewsstand = TWUtils.isNewsstandEnabled(context);
        int userId = TWPreferencesHelper.getIntvalue(context, "UD_USER_ID");

        RegisterDeviceTokenRequest registerDeviceTokenRequest = new RegisterDeviceTokenRequest();

        registerDeviceTokenRequest.userId = userId;
        registerDeviceTokenRequest.deviceToken = registration;
        registerDeviceTokenRequest.deviceReference = uuid;
        registerDeviceTokenRequest.allowNewsStandNotifications = allowNewsstand;
        registerDeviceTokenRequest.allowTextNotifications = true;
        registerDeviceTokenRequest.pushType = "GCM";

        String registerDeviceToken = TWApiClient.getApiUrl(context) + "Newsstand/Newsstandservice.svc/Register_DeviceToken";


        try {

            RecurrentAndroidQuery.RecurrentQueryListener<JSONObject> listener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                @Override
                public void onQuerySuccess(JSONObject result) {

                    // The captured context is used later, when the async request completes, to
                    // refresh the user profiles.
                    TWUserValidationHelper twUserValidationHelper = new TWUserValidationHelper(context);
                    twUserValidationHelper.updateUserProfiles();
                }

                @Override
                public void onQueryFailure() {
                    Log.d("GCMBaseIntentService", "registerDeviceToken failure");
                }
            };

            Gson gson = new Gson();

            TWApiClient twApiClient = new TWApiClient(context);
            twApiClient.executeAsyncPost(registerDeviceToken, gson.toJson(registerDeviceTokenRequest), listener);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * JSON body with the same keys as the request class in C2DMBroadcastReceiver, so both paths
     * send the same shape to the server.
     */
    public class RegisterDeviceTokenRequest {

        @SerializedName("UserId")
        public int userId;

        @SerializedName("DeviceToken")
        public String deviceToken;

        @SerializedName("DeviceReference")
        public String deviceReference;

        @SerializedName("AllowNewsStandNotifications")
        public boolean allowNewsStandNotifications;

        @SerializedName("AllowTextNotifications")
        public boolean allowTextNotifications;

        @SerializedName("PushType")
        public String pushType;
    }
}
