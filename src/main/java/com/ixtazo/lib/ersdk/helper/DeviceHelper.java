/*
 * Static lookups of the Android ID, the app label, the version name and a phone or tablet class,
 * each taken from a Context. No state is kept, so every call asks the system again.
 */
package com.ixtazo.lib.ersdk.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;

public class DeviceHelper {

    private static final String TAG = "ErSDK.DeviceHelper";

    public static String getAndroidID(final Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppName(final Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(applicationInfo));
    }

    public static String getAppVersion(final Context context) {
        try {
            // Flag 0 asks for no extra package data; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DreLogger.w(TAG, "getAppVersion(): " + e.getMessage());
            // Callers get null instead of an exception when the package cannot be found.
            return null;
        }
    }

    /**
     * @return "tablet" for a screen at least 600dp wide on its smallest side, "phone" otherwise
     */
    public static String getDeviceType(final Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // For example, a 360dp-wide phone gives "phone", a tablet whose smallest side is 800dp
        // gives "tablet", and exactly 600dp also counts as "tablet".
        return configuration.smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

}
