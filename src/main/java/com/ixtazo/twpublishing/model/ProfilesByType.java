package com.ixtazo.twpublishing.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The profile values of one type (GetProfilesByType), filled by Gson from a JSON array of
 * {Key, Description}: the side menu shows Key and opens Description (a URL or an app:// link).
 */
public class ProfilesByType extends ArrayList<ProfilesByType.ProfileByType> {

    /**
     * Name of the shared preferences that keep the last profiles.
     */
    public static String NAME_PROFILES = "com.ixtazo.twpublishing.model.PROFILES_BY_TYPE";

    /**
     * Key under which the profiles are kept.
     */
    public static String KEY_PROFILES = "com.ixtazo.twpublishing.model.PROFILES_BY_TYPE_KEY";

    public static class ProfileByType {
        public String Key;
        public String Description;
    }

    /**
     * Keeps these profiles in the shared preferences.
     */
    public void store(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NAME_PROFILES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PROFILES, new Gson().toJson(this));
        editor.commit();
    }

    /**
     * Returns the profiles that store kept, or null when none are kept. This object is left
     * unchanged.
     */
    public ProfilesByType restore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NAME_PROFILES, Context.MODE_PRIVATE);
        return new Gson().fromJson(prefs.getString(KEY_PROFILES, null), ProfilesByType.class);
    }
}
