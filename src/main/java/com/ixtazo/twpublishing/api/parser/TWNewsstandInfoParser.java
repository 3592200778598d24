/*
 * Requests newsstand info for a download token and this device, then maps the JSON reply with Gson
 * onto TWNewsstandInfoObject. A reply whose returnCode is not "ok" in any case becomes
 * TWApiException carrying returnMessage. A null response is logged and gives null, and JSON errors
 * during the download give null as well.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.model.TWNewsstandInfoObject;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.json.JSONException;

public class TWNewsstandInfoParser {

    private static final String TAG = "TWNewsstandInfoParser";
    private final Context mContext;

    public TWNewsstandInfoParser(Context c) {
        mContext = c;
    }

    public TWNewsstandInfoObject downloadContentpackageList(String downloadToken) throws TWApiException {
        TWUtils.log(mContext, "start newsstandifo download()", TWNewsstandInfoObject.class, "downloadContentpackageList");
        try {
            int userID = TWPreferencesHelper.getIntvalue(mContext.getApplicationContext(),"UD_USER_ID");
            // The device type comes from TWUtils and the device identifier from ANDROID_ID. The
            // URL path order is token, device type, user ID, device identifier.
            String deviceType = TWUtils.deviceIdentifier(mContext);

            // Get the unique device ID
            String deviceIdentifier = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            String baseURL = TWApiClient.getApiUrl(mContext) + "NewsStand/GetNewsStandInfo/" + downloadToken + "/" + deviceType + "/" + userID + "/" + deviceIdentifier;

            TWApiClient client = new TWApiClient(mContext);
            String response = client.execute(baseURL, String.class);
            return contentpackageListFinished(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public TWNewsstandInfoObject contentpackageListFinished(String response) throws TWApiException, JSONException {

        TWUtils.log(mContext, "NewsstandInfo Download Finished", TWNewsstandInfoParser.class, "downloadNewsstandInfoFinished");

        if(response != null) {
            TWUtils.log(mContext, "NewsstandInfo Download Finished", TWNewsstandInfoParser.class, "response: " + response);
            Gson gson = new Gson();
            TWNewsstandInfoObject newsstandInfoRemoteObject = gson.fromJson(response, TWNewsstandInfoObject.class);
            Log.d(TAG, "ReturnCode: " + newsstandInfoRemoteObject.returnCode);
            Log.d(TAG, "ReturnCode isOK?: " + newsstandInfoRemoteObject.returnCode.equalsIgnoreCase("ok"));
            // The comparison ignores case, so "OK" passes. Any other code throws, even though the
            // reply was parsed.
            if(!newsstandInfoRemoteObject.returnCode.equalsIgnoreCase("ok")) {
                throw new TWApiException(newsstandInfoRemoteObject.returnMessage);
            }
            return newsstandInfoRemoteObject;
        } else {
            // A null response is only logged, and the method returns null rather than throwing.
            TWUtils.log(mContext, "NewsstandInfo response is null", TWNewsstandInfoParser.class, "contentpackageListFinished");
        }

        return null;
    }
}
