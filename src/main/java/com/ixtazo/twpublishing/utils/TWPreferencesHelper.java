/*
 * Stores and reads the app's settings in one private SharedPreferences file, through static typed
 * getters and setters with per-key defaults. Most writes go through setPreference, which picks the
 * editor method from the value's runtime type and commits on the calling thread. The remaining
 * writers open their own editor and commit: the comma-joined lists, the millisecond timestamps and
 * removal. Some defaults come from resources or TWAppManager, and ReplicaLight is kept as Gson
 * JSON. The nested classes hold the stored key strings, grouped by user, download and order data.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.model.ReplicaLight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class TWPreferencesHelper {

    /**
     * Every accessor here opens this same file, so changing the name makes all previously saved
     * values unreachable.
     */
    public static final String PREFS_NAME = "ds-prefs";

    private static final String TAG = "TWPreferencesHelper";

    // Replica page modes
    public static final int REPLICA_PAGE_MODE_SINGLE = 0;
    public static final int REPLICA_PAGE_MODE_SPREAD = 1;

    // Values to distinguish between Tablet- and Readeroptimized Version
    public static final int PREFERED_TABLET = 0;
    public static final int PREFERED_PDF = 1;

    //Const to check if the GA key was saved in the shared prefs
    public static final String KEY_GOOGLEANALYTICS = "enableGAnalytics";

    public static final String SERVICE_ALERT = "opensession_service_alert";

    public static final String LAST_STARTED_VERSION = "last_started_version";

    // Value to Which versionCode the user was updated
    public static final String UPGRADE_TO_102 = "upgrade_to_102";

    public static final String PENDING_REQUESTS = "PENDING_REQUESTS_LIST";
    public static final String SAVED_CONFIRMATIONS = "saved_confirmations";

    /**
     * Looks the file up through the Context on each call; no SharedPreferences instance is cached
     * in this class.
     */
    private static SharedPreferences getSettings(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Save a string value with given key
     *
     * @param ctx
     * @param value
     * @param key
     */
    public static void saveStringValue(Context ctx, String value, String key) {
        // A null value matches no branch in setPreference, so nothing is stored and any earlier
        // value under the key stays.
        setPreference(ctx, key, value);
    }

    public static String getStringValue(Context ctx, String key) {
        SharedPreferences settings = getSettings(ctx);
        // Returns null when the key was never saved or was removed.
        return settings.getString(key, null);
    }

    /**
     * Save a boolean value with given key
     *
     * @param ctx
     * @param value Value to save
     * @param key   Key under which the value is saved
     */
    public static void saveBooleanValue(Context ctx, Boolean value, String key) {
        // A null Boolean stores nothing, for the same reason as a null string.
        setPreference(ctx, key, value);
    }

    /**
     * Get a boolean value with given key
     *
     * @param ctx
     * @param key Key to get element
     * @return Boolean value with given Key, 'false' is default value
     */
    public static Boolean getBooleanValue(Context ctx, String key) {
        SharedPreferences settings = getSettings(ctx);
        return settings.getBoolean(key, false);
    }


    /**
     * Return a saved Boolean or 'true' as default
     *
     * @param ctx
     * @param key
     * @return Return the saved Boolean Value, default is 'true'
     */
    public static Boolean getBooleanValueDefaultTrue(Context ctx, String key) {
        SharedPreferences settings = getSettings(ctx);
        return settings.getBoolean(key, true);
    }

    /**
     * Get the Settings Boolean Value from the SharedPreferences. Default value is 'true'
     *
     * @param ctx
     * @param key
     * @return Return the saved boolean value
     */
    public static Boolean getSettingsBooleanValue(Context ctx, String key) {
        SharedPreferences settings = getSettings(ctx);
        return settings.getBoolean(key, true);
    }

    /**
     * Save int Value to SharedPreferences
     *
     * @param ctx
     * @param value Integer Value that will be saved
     * @param key   saved with given key
     * @see TWPreferencesHelper#saveBooleanValue(android.content.Context, Boolean, String)
     */
    public static void saveIntValue(Context ctx, int value, String key) {
        // The int is boxed to Integer, so setPreference takes the putInt branch; read it back with
        // getIntvalue or getIntvalueWithoutDefault.
        setPreference(ctx, key, value);
    }

    /**
     * Sentinel from getIntvalueWithoutDefault for a missing key, so callers can tell "never set"
     * from a stored 0; a stored -99999 looks the same as missing.
     */
    public static final int INT_VALUE_NOT_PRESENTED = -99999;

    public static int getIntvalue(Context ctx, String key) {
        SharedPreferences settings = getSettings(ctx);
        // Missing keys read as 0, so an absent value and a stored 0 cannot be told apart here.
        return settings.getInt(key, 0);
    }


    public static int getIntvalueWithoutDefault(Context ctx, String key) {
        SharedPreferences settings = getSettings(ctx);
        return settings.getInt(key, INT_VALUE_NOT_PRESENTED);
    }

    /**
     * Set long Value to the SharedPreferences
     *
     * @param ctx
     * @param value Value to save
     * @param key   Key under which the Value is saved
     */
    public static void saveLongValue(Context ctx, long value, String key) {
        // Boxed to Long, so the putLong branch is used; getLongvalue reads it back with 0 as
        // default.
        setPreference(ctx, key, value);
    }

    public static long getLongvalue(Context ctx, String key) {
        SharedPreferences settings = getSettings(ctx);
        return settings.getLong(key, 0);
    }


    public static int getArchiveIntValue(Context ctx, String key) {
        SharedPreferences settings = getSettings(ctx);
        // The default is the resource integer default_archive_value, used only when the key is
        // absent.
        return settings.getInt(key, ctx.getResources().getInteger(R.integer.default_archive_value));
    }

    public static int getFontSize(Context context) {
        // The default is the string entry at the index chosen by TWAppManager, parsed to int. It
        // is computed on every call even when a value is stored, so a non-numeric entry or an
        // out-of-range index throws regardless.
        String[] testArray = context.getResources().getStringArray(R.array.pref_lettergrootte_values);
        int index = TWAppManager.getDefaultPhoneALBFontSizeIndex(context);
        SharedPreferences settings = getSettings(context);
        return settings.getInt("pref_fontsize", Integer.parseInt(testArray[index]));
    }

    public static int getFontSizeTablet(Context context) {
        String[] testArray = context.getResources().getStringArray(R.array.pref_lettergrootte_tablet_values);
        int index = TWAppManager.getDefaultTabletALBFontSizeIndex(context);
        SharedPreferences settings = getSettings(context);
        // Reads the same "pref_fontsize" key as getFontSize; only the default list and index
        // differ between phone and tablet.
        return settings.getInt("pref_fontsize", Integer.parseInt(testArray[index]));
    }

    public static int getPageQuality(Context context) {
        SharedPreferences settings = getSettings(context);
        // Page quality defaults to 2 when never saved.
        return settings.getInt("pref_pagequality", 2);
    }

    public static void setReplicaLight(Context context, ReplicaLight replicaLight) {
        // Serialised to a JSON string under REPLICA_LIGHT; getReplicaLight parses it back.
        String jsonReplica = new Gson().toJson(replicaLight);
        setPreference(context, UserPrefs.REPLICA_LIGHT, jsonReplica);
    }

    public static ReplicaLight getReplicaLight(Context context) {
        SharedPreferences sp = getSettings(context);
        String jsonReplica = sp.getString(UserPrefs.REPLICA_LIGHT, null);
        // When no JSON is stored, a freshly constructed ReplicaLight is returned rather than null.
        if (jsonReplica != null) {
            return new Gson().fromJson(jsonReplica, ReplicaLight.class);
        }
        return new ReplicaLight();
    }

    public static void setDownloadToken(Context context, String value) {
        setPreference(context, UserPrefs.UD_DOWNLOAD_TOKEN, value);
    }

    public static String getDownloadToken(Context context) {
        // Returns null when no token has been saved; the live news and secondary token getters
        // below behave the same.
        return getSettings(context).getString(UserPrefs.UD_DOWNLOAD_TOKEN, null);
    }

    public static void setLiveNewsDownloadToken(Context context, String value) {
        setPreference(context, UserPrefs.UD_LIVENEWS_DOWNLOAD_TOKEN, value);
    }

    public static String getLiveNewsDownloadToken(Context context) {
        return getSettings(context).getString(UserPrefs.UD_LIVENEWS_DOWNLOAD_TOKEN, null);
    }

    public static void setSecondaryDownloadToken(Context context, String value) {
        setPreference(context, UserPrefs.UD_SECONDARY_DOWNLOAD_TOKEN, value);
    }

    public static String getSecondaryDownloadToken(Context context) {
        return getSettings(context).getString(UserPrefs.UD_SECONDARY_DOWNLOAD_TOKEN, null);
    }

    public static void setRegioName(Context context, String value) {
        // The Firebase event is logged before the value is stored, on every call, even if the
        // value is unchanged.
        FirebaseManager.getInstance().logModifReglage("Changement édition", value);
        setPreference(context, UserPrefs.UD_REGIO_NAME, value);
    }

    public static String getRegioName(Context context) {
        // Without a saved value, the default region name comes from TWAppManager.
        return getSettings(context).getString(UserPrefs.UD_REGIO_NAME, TWAppManager.getDefaultRegionName(context));
    }


    public static int getLastStartedVersion(Context context) {
        SharedPreferences settings = getSettings(context);
        // Returns -1 when no version was ever recorded, which callers can read as a first launch
        // of any version.
        return settings.getInt(LAST_STARTED_VERSION, -1);
    }

    public static void setLastStartedVersion(Context context, int currentVersion) {
        setPreference(context, LAST_STARTED_VERSION, currentVersion);
    }

    /**
     * Four separate setPreference calls, each with its own commit, so the four keys are not
     * written as one unit. The order id goes under DownloadPrefs.ORDER_ID, a different key from
     * the OrderPrefs.ORDER_ID that getOrderId reads.
     */
    public static void setDownloadPrefs(Context context, int downloadID, int orderId, String status, String downloadServer) {
        setPreference(context, DownloadPrefs.DOWNLOAD_ID, downloadID);
        setPreference(context, DownloadPrefs.ORDER_ID, orderId);
        setPreference(context, DownloadPrefs.DOWNLOAD_STATUS, status);
        setPreference(context, DownloadPrefs.DOWNLOAD_SERVER, downloadServer);
    }

    public static String getDownloadID(Context context) {
        SharedPreferences settings = getSettings(context);
        // The stored int is turned into text, giving "0" when nothing was saved.
        return String.valueOf(settings.getInt(DownloadPrefs.DOWNLOAD_ID, 0));
    }

    public static void setDownloadIDForNewsstand(Context context, int downloadID) {
        // Overwrites only the download id; status, server and the download order id keep their
        // previous values.
        setPreference(context, DownloadPrefs.DOWNLOAD_ID, downloadID);
    }

    public static int getOrderId(Context context) {
        SharedPreferences settings = getSettings(context);
        // Reads the key written by setOrderPrefs, not the one written by setDownloadPrefs.
        return settings.getInt(OrderPrefs.ORDER_ID, 0);
    }

    public static void setOrderPrefs(Context context, int contentPackageID, int orderID, String paymentMethod) {
        setPreference(context, OrderPrefs.CONTENTPACKAGE_ID, contentPackageID);
        setPreference(context, OrderPrefs.ORDER_ID, orderID);
        setPreference(context, OrderPrefs.PAYMENT_METHOD, paymentMethod);
    }

    /**
     * Dispatches on the runtime type: Boolean, Float, Integer, Long or String. Any other type, or
     * null, matches no branch, so the commit writes nothing and the key keeps its old value.
     */
    private static void setPreference(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getSettings(context).edit();
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof String)
            editor.putString(key, (String) value);
        // commit writes synchronously on the calling thread, and its success result is ignored.
        editor.commit();
    }

    public static TWDownloadHelper.DownloadMode getPreferedReaderVersion(Context context) {
        // Maps the stored int: 0 is tablet-optimised, 1 is PDF and 2 is both, matching
        // PREFERED_TABLET and PREFERED_PDF for 0 and 1. A missing key reads as 0, and any other
        // number, such as 5, falls to the default tablet-optimised mode.
        int pref = getIntvalue(context, UserPrefs.UD_PREFERED_READER);
        TWDownloadHelper.DownloadMode mDownloadMode = TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
        switch (pref) {
            case 0:
                mDownloadMode = TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
                break;
            case 1:
                mDownloadMode = TWDownloadHelper.DownloadMode.DownloadModePDF;
                break;
            case 2:
                mDownloadMode = TWDownloadHelper.DownloadMode.DownloadModeTabletOptimizedAndPDF;
                break;
            default:
                break;
        }
        return mDownloadMode;

    }

    public static int getPreferredReaderVersionWithoutDefault(Context context) {
        // Returns INT_VALUE_NOT_PRESENTED when the user never chose a reader, unlike
        // getPreferedReaderVersion, which maps that case to tablet-optimised.
        int pref = getIntvalueWithoutDefault(context, UserPrefs.UD_PREFERED_READER);
        return pref;
    }

    public static void addPendingRequest(Context context, String requestUrl) {
        // Read, append, rewrite: the whole list is rebuilt on each call. Duplicates are kept, and
        // a URL containing a comma would come back as several entries after the split.
        List<String> pendingRequests = getPendingRequests(context);
        pendingRequests.add(requestUrl);

        // Update pref
        SharedPreferences.Editor editor = getSettings(context).edit();
        // Joins with commas, so ["a", "b"] is stored as "a,b".
        editor.putString(PENDING_REQUESTS, TextUtils.join(",", pendingRequests));
        editor.commit();
    }

    public static List<String> getPendingRequests(Context context) {
        String pendingRequests = getSettings(context).getString(PENDING_REQUESTS, null);
        List<String> pendingRequestsList;
        // A missing key gives an empty ArrayList. Otherwise the split array, for example "a,b"
        // into [a, b], is copied into a LinkedList because Arrays.asList is fixed-size and callers
        // such as addPendingRequest append to it.
        if (pendingRequests != null) {
            String[] urls = TextUtils.split(pendingRequests, ",");
            pendingRequestsList = new LinkedList<String>(Arrays.asList(urls));
        } else {
            pendingRequestsList = new ArrayList<String>();
        }
        return pendingRequestsList;
    }

    public static void removeAllPendingRequests(Context context) {
        // Update pref
        SharedPreferences.Editor editor = getSettings(context).edit();
        // Putting null for a key removes it on commit, so getPendingRequests then returns an empty
        // list.
        editor.putString(PENDING_REQUESTS, null);
        editor.commit();
    }

    public static void saveLastContentPackageUpdate(Date date, Context ctx) {
        SharedPreferences.Editor editor = getSettings(ctx).edit();
        // Stored as milliseconds since the epoch.
        editor.putLong(LAST_CONTENTPACKAGE_UPDATE, date.getTime());
        editor.commit();
    }

    public static final String LAST_CONTENTPACKAGE_UPDATE = "LastContentPackageUpdate";

    public static Date getLastContentPackageUpdate(Context ctx) {
        SharedPreferences sharedPreferences = getSettings(ctx);
        // Returns epoch zero when no update was ever saved, so the stored time is never null.
        long time = sharedPreferences.getLong(LAST_CONTENTPACKAGE_UPDATE, 0);
        return new Date(time);
    }

    public static void saveLastSessionUpdateDate(Date date, Context ctx) {
        SharedPreferences.Editor editor = getSettings(ctx).edit();
        // Uses the same millisecond format as the content package timestamp.
        editor.putLong(LAST_SESSION_UPDATE, date.getTime());
        editor.commit();
    }

    public static final String LAST_SESSION_UPDATE = "LastSessionUpdate";

    public static Date getLastSessionUpdateDate(Context ctx) {
        SharedPreferences settings = getSettings(ctx);
        // Falls back to epoch zero when no session update was saved.
        long time = settings.getLong(LAST_SESSION_UPDATE, 0);
        return new Date(time);
    }

    public static int getReplicaPageMode(Context context) {
        SharedPreferences settings = getSettings(context);
        // Defaults to the two-page spread mode (1) when the user never chose a mode.
        return settings.getInt(UserPrefs.UD_REPLICA_PAGE_MODE, REPLICA_PAGE_MODE_SPREAD);
    }

    public static void setReplicaPageMode(int mode, Context ctx) {
        setPreference(ctx, UserPrefs.UD_REPLICA_PAGE_MODE, mode);
    }

    public static final String ADDITIONAL_DOWNLOAD_TOKENS = "ADDITIONAL_DOWNLOAD_TOKENS";

    public static List<String> getAdditionalDownloadTokens(Context ctx) {
        // Uses the same comma-joined format and list types as getPendingRequests.
        String pendingRequests = getSettings(ctx).getString(ADDITIONAL_DOWNLOAD_TOKENS, null);
        List<String> pendingRequestsList;
        if (pendingRequests != null) {
            String[] tokens = TextUtils.split(pendingRequests, ",");
            pendingRequestsList = new LinkedList<>(Arrays.asList(tokens));
        } else {
            pendingRequestsList = new ArrayList<>();
        }
        return pendingRequestsList;
    }

    public static void saveAdditionalDownloadTokens(Context ctx, List<String> downloadTokens) {
        // Update pref
        SharedPreferences.Editor editor = getSettings(ctx).edit();
        // An empty list joins to "", which TextUtils.split turns back into an empty array, so the
        // round trip gives an empty list.
        editor.putString(ADDITIONAL_DOWNLOAD_TOKENS, TextUtils.join(",", downloadTokens));
        editor.commit();
    }

    /**
     * These values are the literal key strings in the preference file; changing one leaves data
     * saved under the old string unread.
     */
    public static class UserPrefs {

        public static final String UD_USER_ID = "UD_USER_ID";
        public static final String UD_USER_TECHNICAL = "UD_USER_TECHNICAL";
        public static final String UD_USER_PREVIEW = "UD_USER_PREVIEW";
        public static final String UD_LOGGEDIN = "LoggedIn";
        public static final String UD_SUBSCRIPTION_FIRST_NAME = "SubscriptionFirstName";
        public static final String UD_SUBSCRIPTION_LAST_NAME = "SubscriptionLastName";
        public static final String UD_SUBSCRIPTION_EMAIL = "SubscriptionEmail";
        public static final String UD_SUBSCRIPTION_REFERENCE = "SubscriptionReference";
        public static final String UD_SUBSCRIPTION_USER_REFERENCE = "SubscriptionUserReference";
        public static final String UD_SUBSCRIPTION_PASSWORD = "SubscriptionPassword";
        public static final String UD_SUBSCRIPTION_ID = "SubscriptionID";
        public static final String UD_SUBSCRIPTION_TYPE = "SubscriptionType";
        public static final String UD_SUPPORTED_PRODUCTS = "SupportedProducts";
        public static final String UD_SUPPORTED_NUMEO = "SupportedNumeo";
        public static final String UD_PREFERED_READER = "UD_PREFERED_READER";
        public static final String UD_DOWNLOAD_TOKEN = "UD_DOWNLOAD_TOKEN";
        public static final String UD_LIVENEWS_DOWNLOAD_TOKEN = "UD_LIVENEWS_DOWNLOAD_TOKEN";
        public static final String UD_SECONDARY_DOWNLOAD_TOKEN = "UD_SECONDARY_DOWNLOAD_TOKEN";
        public static final String UD_NUMBER_CREDITS = "UD_NUMBER_CREDITS";
        public static final String UD_NUMBER_FREE_DOWNLOADS = "UD_NUMBER_FREE_DOWNLOADS";
        public static final String UD_REGIO_NAME = "UD_REGIO_NAME";
        public static final String UD_FREECONTENTBUCKETURL = "UD_FREECONTENTBUCKETURL";
        public static final String UD_SUGGEST_UPDATE = "UD_SUGGEST_UPDATE";
        public static final String UD_FORCE_UPDATE = "UD_FORCE_UPDATE";
        public static final String UD_GTM_TAG = "GtmTag";
        public static final String UD_ERTAG = "UD_ERTAG";
        public static final String UD_BRANDPREFIX = "UD_BRANDPREFIX";
        public static final String UD_APIURL = "UD_APIURL";
        public static final String REPLICA_LIGHT = "ReplicaLight";
        public static final String AUTHENTICATION_PROVIDERS = "AuthenticationProviders";
        public static final String UD_AUTHENTICATION_PROVIDER = "AuthenticationProvider";
        public static final String APP_FIRST_START = "ApplicationFirstStart";
        public static final String UD_SESSION_ID = "UD_SESSION_ID";
        public static final String UD_REPLICA_PAGE_MODE = "ReplicaPageMode";
        public static final String UD_ALLOW_PUBLISHER_MESSAGES = "news_alert";
        public static final String UD_ALLOW_SERVICE_MESSAGES = "service_alert";
        public static final String UD_ALLOW_MARKETING_MESSAGES = "marketing_alert";
        public static final String UD_ALLOW_ALL_MESSAGES = "all_alerts";
    }

    /**
     * Keys written together by setDownloadPrefs; DOWNLOAD_ID is also set alone by
     * setDownloadIDForNewsstand.
     */
    public static class DownloadPrefs {
        public static final String DOWNLOAD_ID = "DD_DOWNLOAD_ID";
        public static final String ORDER_ID = "DD_ORDER_ID";
        public static final String DOWNLOAD_STATUS = "DD_DOWNLOAD_STATUS";
        public static final String DOWNLOAD_SERVER = "DD_DOWNLOAD_SERVER";
    }

    /**
     * Keys written by setOrderPrefs; getOrderId reads ORDER_ID back.
     */
    public static class OrderPrefs {
        public static final String CONTENTPACKAGE_ID = "OD_CONTENTPACKAGE_ID";
        public static final String ORDER_ID = "OD_ORDER_ID";
        public static final String PAYMENT_METHOD = "OD_PAYMENT_METHOD";
    }

    public static final String C2DM_REGISTRATION_DEVICE_TOKEN = "c2dm_registration_device_token";

    /**
     * Is the first time the app is started?
     *
     * @param ctx
     * @return
     */
    public static boolean isFirstStart(Context ctx) {
        // An absent key reads as true, so the app counts as first started until
        // saveFirstStartValue stores false.
        return getSettingsBooleanValue(ctx, UserPrefs.APP_FIRST_START);
    }

    /**
     * Save the information of the first started.
     *
     * @param ctx
     * @param isFirstStart if first start will be 'true'
     */
    public static void saveFirstStartValue(Context ctx, boolean isFirstStart) {
        saveBooleanValue(ctx, isFirstStart, UserPrefs.APP_FIRST_START);
    }

    /**
     * Removes a preference from the shared preferences
     *
     * @param ctx
     * @param key Key of the preference
     */
    public static void removePreference(Context ctx, String key) {
        SharedPreferences.Editor editor = getSettings(ctx).edit();
        // Removing the key makes every getter fall back to its own default for it.
        editor.remove(key);
        editor.commit();
    }

    public static final String NEWSSTAND_SETTING_ENABLED = "newsstand_manually_status_changed";

    /**
     * Save whether the newsstand setting is enabled
     *
     * @param ctx
     * @param enabled
     */
    public static void saveNewsstandSettingValue(Context ctx, boolean enabled) {
        saveBooleanValue(ctx, enabled, NEWSSTAND_SETTING_ENABLED);
    }

    /**
     * Whether the newsstand setting is enabled, default is 'true'
     *
     * @param ctx
     * @return Return 'true' or 'false'
     */
    public static boolean isNewsstandSettingEnabled(Context ctx) {
        // A missing key reads as true, so the setting is on until saveNewsstandSettingValue stores
        // false.
        return getBooleanValueDefaultTrue(ctx, TWPreferencesHelper.NEWSSTAND_SETTING_ENABLED);
    }

    public static void saveNewsstandCompletedContentPackageID(Context ctx, long id) {
        saveLongValue(ctx, id, NEWSSTAND_COMPLETED_CONTENTPACKAGE_ID);
    }

    public static final String NEWSSTAND_COMPLETED_CONTENTPACKAGE_ID = "newsstand_completed_content_package_id";

    public static long getNewsstandCompletedContentPackageID(Context ctx) {
        // Returns -1 when no completed package id has been saved.
        return getSettings(ctx).getLong(NEWSSTAND_COMPLETED_CONTENTPACKAGE_ID, -1);
    }

    /**
     * Get the registered c2dm. If no token is available a empty String is
     * returned.
     *
     * @param ctx
     * @return
     */
    public static String getRegistrationDeviceToken(Context ctx) {
        SharedPreferences settings = getSettings(ctx);
        // Defaults to an empty string rather than null, so callers can test with isEmpty.
        return settings.getString(C2DM_REGISTRATION_DEVICE_TOKEN, ""); // Return String.Empty as default value
    }

    /**
     * Save the token of the device provided from google c2dm
     *
     * @param ctx
     * @param token
     */
    public static void setRegistrationDeviceToken(Context ctx, String token) {
        saveStringValue(ctx, token, C2DM_REGISTRATION_DEVICE_TOKEN);
    }

    /**
     * Returns true if the User is a tech user
     *
     * @param ctx - Context
     * @return boolean
     */
    public static boolean isTechnicalUser(Context ctx) {
        // A missing flag reads as false, so users count as non-technical until the flag is stored.
        boolean isTechnicalUser = TWPreferencesHelper.getBooleanValue(ctx, UserPrefs.UD_USER_TECHNICAL);
        return isTechnicalUser;
    }

    /**
     * Returns true if the User is a preview user
     *
     * @param ctx - Context
     * @return boolean
     */
    public static boolean isPreviewUser(Context ctx) {
        // A missing flag likewise reads as false, so users count as non-preview until it is
        // stored.
        boolean isPreviewUser = TWPreferencesHelper.getBooleanValue(ctx, UserPrefs.UD_USER_PREVIEW);
        return isPreviewUser;
    }

    public static boolean onUAT(Context ctx) {
        String apiURL = TWPreferencesHelper.getStringValue(ctx, UserPrefs.UD_APIURL);

        // A null or empty API URL yields false; otherwise any URL whose lower-cased text contains
        // "uat" yields true.
        if (!TextUtils.isEmpty(apiURL)) {
            if (apiURL.toLowerCase().contains("uat")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each constant carries a fixed numeric key from 1 to 3; getFromIndex maps a number back to
     * its constant.
     */
    public enum MessageTypes {
        PUBLISHER(1),
        SERVICE(2),
        MARKETING(3);

        private final int key;

        MessageTypes(final int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }

        public static MessageTypes getFromIndex(int key) {
            MessageTypes type;
            // Unknown numbers, such as 0 or 7, fall back to PUBLISHER rather than failing.
            switch (key) {
                case 1:
                    type = PUBLISHER;
                    break;
                case 2:
                    type = SERVICE;
                    break;
                case 3:
                    type = MARKETING;
                    break;
                default:
                    type = PUBLISHER;
            }

            return type;
        }
    }
}
