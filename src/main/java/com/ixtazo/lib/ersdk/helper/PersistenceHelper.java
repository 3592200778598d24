/*
 * Reads and writes two strings, an MD5 value and an SDK URL, in one private SharedPreferences file
 * named DRE_SDK. Every accessor opens that file through the stored Context, and each getter
 * returns null until its matching save has run.
 */
package com.ixtazo.lib.ersdk.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class PersistenceHelper {

    private static final String DRE_SDK_SHARED_PREFERENCES_KEY                            = "DRE_SDK";
    private static final String DRE_SDK_SHARED_PREFERENCE_MD5_VALUE                       = "DRE_SDK_SHARED_PREFERENCE_MD5_VALUE";
    private static final String DRE_SDK_SHARED_PREFERENCE_SDK_URL_KEY                     = "DRE_SDK_SHARED_PREFERENCE_SDK_URL_KEY";

    private final Context mContext;

    public PersistenceHelper(final Context context) {
        mContext = context;
    }

    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(DRE_SDK_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    public String getSavedMd5Value() {
        return getSharedPreferences().getString(DRE_SDK_SHARED_PREFERENCE_MD5_VALUE, null);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getter already sees the new value.
     */
    public void saveNewMd5Value(String md5Value) {
        getSharedPreferences().edit().putString(DRE_SDK_SHARED_PREFERENCE_MD5_VALUE, md5Value).apply();
    }

    public String getSdkUrl() {
        return getSharedPreferences().getString(DRE_SDK_SHARED_PREFERENCE_SDK_URL_KEY, null);
    }

    public void saveSdkUrl(final String sdkUrl) {
        getSharedPreferences().edit().putString(DRE_SDK_SHARED_PREFERENCE_SDK_URL_KEY, sdkUrl).apply();
    }

}
