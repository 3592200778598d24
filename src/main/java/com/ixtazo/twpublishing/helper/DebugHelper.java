package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class helps out to send technical error messages to be accessible in the support case for our
 * internal support users only.
 */
public class DebugHelper {

    /**
     * Posts a technical error message to our TWPublishing API with the parameters described below.
     *
     * @param context       Needs the application context to fetch the API URL.
     * @param device        The device identifier.
     * @param version       The current application version.
     * @param type          The device type, e.g. manufacturer and model.
     * @param description   The description identifying the error/warning/debug output.
     * @param errorLevel    Can be an arbitrary String, but normally "ERROR" or "WARN" or "DEBUG"
     */
    public static void postMessage(Context context, String device, String version, String type, String description, String errorLevel) {
        TWApiClient apiClient = new TWApiClient(context);
        JSONObject dataToPost = new JSONObject();
        // org.json drops a key whose value is null, so null arguments are left out of the payload
        // instead of being sent.
        try {
            dataToPost.put("Device", device);
            dataToPost.put("Version", version);
            dataToPost.put("Type", type);
            dataToPost.put("Description", description);
            dataToPost.put("ErrorLevel", errorLevel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Any TWApiException is only printed, so callers get no sign of whether the post was
            // accepted.
            apiClient.executeAsync(TWApiClient.getApiUrl(context), "Reporting/Errorhandling.svc/LogError", dataToPost);
        } catch (TWApiException e) {
            e.printStackTrace();
        }
    }

    // -------------------------------------------------------------------------------------------
    // Helper stuff for more easier handling:
    // -------------------------------------------------------------------------------------------

    /**
     * This is a simple helper method that doesn't do anything unless the user is a technical user.
     * It also collects all parameters from the current environment that are needed to identify
     * the users device.
     *
     * @param context       Used to fetch some data for the request and needs the application context.
     * @param description   The description to be posted to our backend.
     */
    public static void reportTechnical(Context context, String description) {

        // Non-technical users send nothing, and no device data is gathered for them.
        if (TWPreferencesHelper.isTechnicalUser(context)) {
            try {
                String deviceIdentifier = TWUtils.deviceIdentifier(context);
                String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                // Despite its name, this holds manufacturer and model and is sent as the Type
                // field.
                String apiVersion = Build.MANUFACTURER + " " + Build.MODEL;

                // Reports from here always use the DEBUG level.
                postMessage(context, deviceIdentifier, appVersion, apiVersion, description, "DEBUG");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
