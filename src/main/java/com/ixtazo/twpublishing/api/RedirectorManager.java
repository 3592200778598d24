/*
 * Builds the redirect service URL for a given purpose, such as an advertisement slot, the help
 * page or a contact form. getRedirectorUrlForRedirectorType joins the API base URL with the app
 * version, the device identifier, the stored user ID and the path name for the type, plus an
 * optional download token.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

public class RedirectorManager {

    public enum RedirectorType {
        ADVERTISE_NEXTGEN_INTERSTITIAL, ADVERTISE_REPLICA_INTERSTITIAL, ADVERTISE_SPLASH,
        DISCLAIMER, FAQ, ABOBANNER, PASSWORD_FORGOTTEN, PASSWORD_FORGOTTEN_MEDIAID,
        CONTACT_CLIENT, CONTACT_MINOLIX
    }

    /**
     * Maps each of the ten constants to its path segment. Most names follow the constant, except
     * FAQ, which maps to "Help".
     */
    private static String redirectorTypeString(RedirectorType redirectorType) {

        String redirectorTypeString = null;

        switch (redirectorType) {

            case ADVERTISE_SPLASH:
                redirectorTypeString = "Splash";
                break;
            case ADVERTISE_REPLICA_INTERSTITIAL:
                redirectorTypeString = "ReplicaInterstitial";
                break;
            case ADVERTISE_NEXTGEN_INTERSTITIAL:
                redirectorTypeString = "NextGenInterstitial";
                break;
            case DISCLAIMER:
                redirectorTypeString = "Disclaimer";
                break;
            case FAQ:
                redirectorTypeString = "Help";
                break;
            case ABOBANNER:
                redirectorTypeString = "AboBanner";
                break;
            case PASSWORD_FORGOTTEN:
                redirectorTypeString = "PasswordForgotten";
                break;
            case PASSWORD_FORGOTTEN_MEDIAID:
                redirectorTypeString = "PasswordForgottenMediaId";
                break;
            case CONTACT_CLIENT:
                redirectorTypeString = "ContactClient";
                break;
            case CONTACT_MINOLIX:
                redirectorTypeString = "ContactMinolix";
                break;
        }
        return redirectorTypeString;

    }

    /**
     * Returns null only if this app's package info cannot be read. For example, version "2.1",
     * device "phone", user ID 7, FAQ and no token give the base URL followed by
     * "Redirector/RedirectorService.svc/GetRedirection/2.1/phone/7/Help".
     */
    public static String getRedirectorUrlForRedirectorType(RedirectorType redirectorType, String downloadToken, Context context) {
        String url = null;
        try {
            String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String deviceType = TWUtils.deviceIdentifier(context);
            // The user ID is read as an int from preferences under UD_USER_ID and written into the
            // path as a number.
            int userId = TWPreferencesHelper.getIntvalue(context, "UD_USER_ID");

            url = TWApiClient.getApiUrl(context) + "Redirector/RedirectorService.svc/GetRedirection/" + appVersion + "/" + deviceType + "/"
                    + userId + "/" + redirectorTypeString(redirectorType);
            // A null token leaves the path ending at the type segment; otherwise the token is
            // appended as one more segment.
            if (downloadToken != null) {
                url += "/" + downloadToken;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return url;
    }

}
