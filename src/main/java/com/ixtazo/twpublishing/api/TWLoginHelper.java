/*
 * Keeps the signed-in subscriber's state in the "login_prefs" shared preferences and starts
 * server-side checks of that state. The instance methods start background work: credential checks
 * through TWLoginHelperParser, or a password mail request through TWApiClient. Each reports back
 * through the single registered onSubscriptionsHelperListener, which must be set before any of
 * these methods is called. The static methods read or write individual preference keys: the two
 * store-credentials methods set LoggedIn to true, and logoutUser clears every stored subscriber
 * field. isLoggedIn combines the LoggedIn flag with either a Google-type subscription id or a
 * stored email and password.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URLEncoder;

import com.androidquery.util.XmlDom;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.parser.TWLoginHelperParser;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

public class TWLoginHelper {
    private static final String TAG = "TWLoginHelper";
    public static final String SUBSCRIPTIONTYPE_DIGITAL = "DIGITAL";
    public static final String SUBSCRIPTIONTYPE_PAPER = "PAPER";
    public static final String SUBSCRIPTIONTYPE_GOOGLE = "GOOGLE";
    private static final String PREFS_NAME = "login_prefs";
    private final Context mContext;
    /**
     * Set through setOnSubscriptionsHelperListener; every callback path below dereferences it
     * without a null check, so it has to be assigned before authenticate,
     * authenticateLoggedInUser, authenticateInAppSubscription or sendPassword runs.
     */
    private onSubscriptionsHelperListener listener;

    public TWLoginHelper(Context context) {
        mContext = context;
    }

    public void setOnSubscriptionsHelperListener(
              onSubscriptionsHelperListener listener) {
        this.listener = listener;
    }

    public void authenticate(final String userName, final String userPassword, String provider, boolean forceRefresh) {
        // AsyncTask parameters here are all strings, so the force-refresh flag travels as text:
        // any non-null fourth value means force a refresh, and null means do not. ValidateTask
        // only tests whether the value is null.
        new ValidateTask().execute(userName, userPassword, provider, forceRefresh ? "forceRefresh" : null);
    }

    public void authenticateLoggedInUser(boolean forceRefresh) {
        // Without both a stored email and a stored password there is nothing to validate, so the
        // listener gets onApiException with a null exception and no task is started.
        if (TWLoginHelper.getEmail(mContext) == null || TWLoginHelper.getPassword(mContext) == null) {
            listener.onApiException(null);
        } else {
            // May be null if no provider was ever stored or after logout; it is passed to the task
            // unchanged.
            String provider = getAuthenticationProvider(mContext);
            new ValidateTask().execute(TWLoginHelper.getEmail(mContext), TWLoginHelper.getPassword(mContext), provider, forceRefresh ? "forceRefresh" : null);
        }
    }

    public void authenticateInAppSubscription() {
        new ValidateInAppSubscriptionTask().execute();
    }

    public void sendPassword(String email) {
        try {
            // A failed package lookup throws into the catch below and is reported as
            // lost_password_fail, like any other failure while building the request.
            String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            String baseApiUrl = TWApiClient.getApiUrl(mContext)
                    + "SendPassword.xhtml?"
                    + "UserID=" + TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID")
                    + "&SessionID=" + TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID")
                    + "&email=" + URLEncoder.encode(email, "UTF-8")
                    + "&Device=Android"
                    + "&version=" + appVersion
                    + "&downloadToken="
                    + TWPreferencesHelper.getDownloadToken(mContext);

            RecurrentAndroidQuery.RecurrentQueryListener<XmlDom> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<XmlDom>() {

                @Override
                public void onQuerySuccess(XmlDom xml) {
                    // A non-empty Status element is treated as a refusal, and its StatusMessage is
                    // passed on as the exception text. An empty Status means the request succeeded
                    // and onLoginResult fires.
                    String result = xml.text("Status");
                    if (result.length() > 0) {
                        listener.onApiException(new TWApiException(xml.text("StatusMessage")));
                    } else {
                        listener.onLoginResult();
                    }
                }

                @Override
                public void onQueryFailure() {
                    // Called when the request itself fails; the listener gets the localized
                    // lost_password_fail text rather than any server message.
                    listener.onApiException(new TWApiException(mContext.getString(R.string.lost_password_fail)));
                }
            };

            TWApiClient client = new TWApiClient(mContext);
            client.executeAsync(baseApiUrl, XmlDom.class, queryListener);
        } catch (Exception e) {
            // The context check guards the getString call that builds the message; with a null
            // context the exception is dropped and no callback fires.
            if (mContext != null)
                listener.onApiException(new TWApiException(mContext.getString(R.string.lost_password_fail)));
        }
    }

    /**
     * Returns null when the context is null or the key is absent. After logout,
     * resetUserCredentials has written null, which removes the key, so the default null comes
     * back.
     */
    public static String getEmail(Context context) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            String email = settings.getString("SubscriptionEmail", null);
            return email;
        }
        return null;
    }

    public static String getPassword(Context context) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            String sp = settings.getString("SubscriptionPassword", null);
            return sp;
        }
        return null;
    }

    /**
     * Unlike getEmail, this method and the other getters without a null check need a non-null
     * context.
     */
    public static String getSubscriptionType(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString("SubscriptionType", null);
    }

    /**
     * Reads any string key from the same preference file, defaulting to null.
     */
    public static String getPreference(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString(key, null);
    }

    public static String getAuthenticationProvider(Context context) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            String sp = settings.getString("AuthenticationProvider", null);
            return sp;
        }
        return null;
    }

    /**
     * The providers are kept as one comma-separated string. getPrimaryAuthenticationProvider and
     * getAvailableAuthenticationProviders read that string back.
     */
    public static void storeAuthenticationProviders(Context context, String providers) {
        // Store in preferences
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AuthenticationProviders", providers);
        editor.commit();
    }

    /**
     * Takes the first comma-separated entry without trimming: "MEDIAID,X" gives "MEDIAID". An
     * empty stored string splits into one empty element and gives "". A null context or an absent
     * key gives null.
     */
    public static String getPrimaryAuthenticationProvider(Context context) {
        String primaryProvider = null;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            String providers = settings.getString("AuthenticationProviders", null);
            String[] split = null;
            if (providers != null) {
                split = providers.split(",");
            }
            if (split != null && split.length > 0) {
                primaryProvider = split[0];
            }
        }

        return primaryProvider;
    }

    public static String getAvailableAuthenticationProviders(Context context) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            String providers = settings.getString("AuthenticationProviders", null);
            return providers;
        }
        return null;
    }

    /**
     * A case-sensitive substring test on the raw list, so "MEDIAID" anywhere in the string
     * matches. isLoggedInWithMediaId instead compares the current provider ignoring case.
     */
    public static boolean hasMediaId(Context context) {
        String availableProviders = getAvailableAuthenticationProviders(context);
        return availableProviders != null && availableProviders.contains("MEDIAID");
    }

    public static boolean isLoggedInWithMediaId(Context context) {
        String provider = getAuthenticationProvider(context);
        // Requires the stored current provider to equal MEDIAID ignoring case, and the user to
        // pass isLoggedIn.
        return provider != null && provider.equalsIgnoreCase("MEDIAID") && isLoggedIn(context);
    }

    /**
     * 0 is the default and the reset value, and isLoggedIn treats it as no Google subscription.
     */
    public static int getSubscriptionID(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getInt("SubscriptionID", 0);
    }

    /**
     * Defaults to an empty string rather than null, as getSubscriptionUserReference does.
     */
    public static String getSubscriptionReference(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString("SubscriptionReference", "");
    }

    public static String getSubscriptionUserReference(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString("SubscriptionUserReference", "");
    }

    public static String getUserFirstName(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString("SubscriptionFirstName", null);
    }

    public static String getUserLastName(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString("SubscriptionLastName", null);
    }

    public static boolean getBooleanForKey(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getBoolean(key, false);
    }

    /**
     * Note the parameter order: password comes before email.
     */
    public static void storeUserEmailAndPassword(Context context, String password, String email) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("SubscriptionPassword", password);
        editor.putString("SubscriptionEmail", email);
        editor.commit();
    }

    /**
     * Writes the profile fields, sets LoggedIn, and records the provider used, all in one
     * synchronous commit. The email and password are left to storeUserEmailAndPassword.
     */
    public static void storeUserCredentials(Context context, int subscriptionID,
                                            String subscriptionFirstName,
                                            String subscriptionLastName, String subscriptionType, String provider, String subscriptionReference, String subscriptionUserReference) {
        // Store in preferences
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("SubscriptionID", subscriptionID);
        editor.putString("SubscriptionFirstName", subscriptionFirstName);
        editor.putString("SubscriptionLastName", subscriptionLastName);
        editor.putString("SubscriptionType", subscriptionType);
        editor.putString("SubscriptionReference", subscriptionReference);
        editor.putString("SubscriptionUserReference", subscriptionUserReference);
        editor.putBoolean("LoggedIn", true);
        editor.putString("AuthenticationProvider", provider);
        editor.commit();
    }

    /**
     * Writes only the id, the type and the flag. Names, references and provider keep whatever
     * values they already had.
     */
    public static void storeInAppSubscriptionCredentials(Context context, int subscriptionID, String subscriptionType) {
        Log.w(TAG, "storeInAppSubscriptionCredentials " + subscriptionID + " type " + subscriptionType);
        // Store in preferences
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("SubscriptionID", subscriptionID);
        editor.putString("SubscriptionType", subscriptionType);
        editor.putBoolean("LoggedIn", true);

        editor.commit();
    }

    /**
     * Changes only the flag. Stored email, password and subscription fields stay, so setting it
     * back to true can make isLoggedIn true again without re-authenticating.
     */
    public static void setLoggedIn(boolean loggedIn, Context context) {
        // Store in preferences
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("LoggedIn", loggedIn);
        editor.commit();
    }

    /**
     * Writing null to a string key removes it, so afterwards the getters return their defaults:
     * null for most strings, "" for the two references, and 0 for the id. commit is synchronous,
     * so isLoggedIn is false as soon as this returns.
     */
    private static void resetUserCredentials(Context context) {
        // Store in preferences
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("SubscriptionID", 0);
        editor.putString("SubscriptionFirstName", null);
        editor.putString("SubscriptionLastName", null);
        editor.putString("SubscriptionType", null);
        editor.putString("SubscriptionPassword", null);
        editor.putString("SubscriptionEmail", null);
        editor.putString("SubscriptionReference", null);
        editor.putString("SubscriptionUserReference", null);
        editor.putString("AuthenticationProvider", null);
        editor.putBoolean("LoggedIn", false);
        editor.commit();
    }

    public static boolean isLoggedIn(Context context) {
        boolean loggedIn = false;

        if (context != null) {
            // Two ways to count as logged in. The Google in-app path needs LoggedIn, a non-zero id
            // and a type exactly equal to GOOGLE. Otherwise LoggedIn plus a stored email and
            // password is enough. For example, type GOOGLE with id 42 and no email gives true,
            // while type DIGITAL with id 42 and no email gives false.
            if (getBooleanForKey(context, "LoggedIn") && getSubscriptionID(context) != 0 && TWLoginHelper.SUBSCRIPTIONTYPE_GOOGLE.equals(getSubscriptionType(context))) {
                loggedIn = true;
            } else if (getEmail(context) != null && getPassword(context) != null && getBooleanForKey(context, "LoggedIn")) {
                loggedIn = true;
            }
        }

        return loggedIn;
    }

    /**
     * Builds up to two letters from the stored names. A name that is null, blank or the literal
     * text "null" contributes nothing, so first "Anna" with last "null" gives "A", and two missing
     * names give "".
     */
    public static String getUserInitials(Context context) {
        String result = "";
        String subscriptionFirstNameInit = "";
        String subscriptionLastNameInit = "";

        String subscriptionFirstName = getUserFirstName(context);
        String subscriptionLastName = getUserLastName(context);

        if (subscriptionFirstName != null && !subscriptionFirstName.trim().equals("null") && subscriptionFirstName.trim().length() > 0) {
            subscriptionFirstNameInit = subscriptionFirstName.substring(0, 1);
        }

        if (subscriptionLastName != null && !subscriptionLastName.trim().equals("null") && subscriptionLastName.trim().length() > 0) {
            subscriptionLastNameInit = subscriptionLastName.substring(0, 1);
        }

        result = subscriptionFirstNameInit + subscriptionLastNameInit;

        return result;

    }


    /**
     * Takes username, password, provider and the force-refresh marker, in that order. It reports a
     * TWApiException through mException and a false result.
     */
    private class ValidateTask extends
            AsyncTask<String, Void, Boolean> {
        TWApiException mException;

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean result = true;
            try {
                String username = strings[0];
                String password = strings[1];
                String provider = strings[2];
                boolean forceRefresh = strings[3] == null ? false : true;
                TWLoginHelperParser loginHelper = new TWLoginHelperParser(mContext);
                // validateUser can also return false without throwing. In that case onPostExecute
                // calls onApiException with a null exception.
                result = loginHelper.validateUser(username, password, provider, forceRefresh);

            } catch (TWApiException e) {
                mException = e;
                result = false;
            }


            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread, so the listener callbacks do too. Success needs both a true
            // result and no captured exception.
            if (result && mException == null) {
                listener.onLoginResult();
            } else {
                listener.onApiException(mException);
            }
        }
    }


    /**
     * Same flow as ValidateTask, but without arguments: the parser works out the in-app
     * subscription on its own.
     */
    private class ValidateInAppSubscriptionTask extends
            AsyncTask<String, Void, Boolean> {
        TWApiException mException;

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean result = true;
            try {
                TWLoginHelperParser loginHelper = new TWLoginHelperParser(mContext);
                result = loginHelper.validateInAppSubscription();
            } catch (TWApiException e) {
                mException = e;
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result && mException == null) {
                listener.onLoginResult();
            } else {
                listener.onApiException(mException);
            }
        }
    }


    /**
     * Logging out here only resets the stored subscriber preferences.
     */
    public static void logoutUser(Context context) {
        resetUserCredentials(context);
    }

    /**
     * onApiException can receive null, both when no credentials are stored and when validation
     * returns false without an exception.
     */
    public static abstract class onSubscriptionsHelperListener {
        // These events are triggered depending on the result of the login task
        public abstract void onLoginResult();

        public abstract void onApiException(TWApiException exception);
    }
}
