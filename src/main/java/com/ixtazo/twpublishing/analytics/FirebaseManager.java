/*
 * Sends named Firebase Analytics events whose parameters are built from a saved GTM tag plus
 * caller values. One shared instance comes from getInstance, and init must run before any event,
 * because it sets the context and the FirebaseAnalytics handle that log needs. Each log helper
 * turns its arguments into key/value pairs and hands them to log, which starts a Bundle from the
 * stored tag, adds each non-null value after HTML conversion and truncation, adds the "ua" tag
 * from resources, and calls logEvent.
 */
package com.ixtazo.twpublishing.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.GtmTag;
import com.ixtazo.twpublishing.utils.HtmlUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

public class FirebaseManager {
    private static final String TAG = FirebaseManager.class.getSimpleName();

    // Singleton pattern
    private static FirebaseManager mInstance;

    // Firebase
    private FirebaseAnalytics mAnalytics;

    // Context
    private Context mContext;


    /**
     * Get the instance of FirebaseManager in singleton pattern.
     *
     * @return the instance of the Firebase Manager
     */
    public static synchronized FirebaseManager getInstance() {
        // Check and creation run under the class lock, so concurrent first calls still produce
        // only one instance.
        if (mInstance == null) {
            mInstance = new FirebaseManager();
        }
        return mInstance;
    }

    /**
     * @param context the context
     */
    public void init(Context context) {
        // Both fields are replaced on each call, so a later init switches all following events to
        // the new context.
        this.mContext = context;
        mAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * @param event  the name of the event to track
     * @param params trackers as key/value pairs
     */
    public void log(String event, Pair<String, String>... params) {
        // Before init has run, mContext is null and the event is dropped with no log line or
        // error.
        if (mContext != null) {
            // The preference key "GtmTag" supplies the base parameters every event carries before
            // its own pairs are added.
            String tag = TWPreferencesHelper.getStringValue(mContext.getApplicationContext(), "GtmTag");
            Bundle values = GtmTag.from(tag).toBundle();

            Log.d(TAG, event);
            for (Pair<String, String> entry : params) {
                // A null value leaves its key out of the event entirely rather than sending it
                // empty.
                if (entry.second != null) {
                    // Warning : value string is limited to a maximum of 100 characters length
                    String value = HtmlUtils.fromHtml(entry.second);
                    // For example, a 150-character converted value keeps characters 0 to 99; the
                    // cut applies to the text after HTML conversion, while the debug line below
                    // also prints the raw input.
                    value = value.substring(0, Math.min(value.length(), 100));
                    values.putString(entry.first, value);
                    Log.d(TAG, entry.first + " " + entry.second + " [" + value + "]");
                }
            }

            String uaTag = mContext.getString(R.string.firebase_ua_tag);
            // Put after the caller's pairs, so "ua" replaces any same-named key from the tag
            // bundle or the parameters.
            values.putString("ua", uaTag);

            mAnalytics.logEvent(event, values);
        }
    }

    public void logStaticScreen(String screenStatique)

    {
        log("screenStatique",
                new Pair<>("screenStatique", screenStatique)
        );
    }


    public void logScreenSettings(String screenSettingsMenu, String screenSettingsSousMenu)

    {
        // Turning null into an empty string keeps the submenu key in the event, where log would
        // otherwise skip it.
        if (screenSettingsSousMenu == null)
            screenSettingsSousMenu = "";
        log("screenSettings",
                new Pair<>("screenSettingsMenu", screenSettingsMenu),
                new Pair<>("screenSettingsSousMenu", screenSettingsSousMenu)
        );

    }

    public void logDownloadJN(String downloadJNdate, String downloadJNedition, String downloadJNtype)

    {
        log("downloadJN",
                new Pair<>("downloadJNdate", downloadJNdate),
                new Pair<>("downloadJNedition", downloadJNedition),
                new Pair<>("downloadJNtype", downloadJNtype));

    }


    public void logScreenJN(String screenJNdate, String screenJNedition, String screenJNpage, String screenJNrubrique, String screenJNtype) {
        log("screenJN",
                new Pair<>("screenJNdate", screenJNdate),
                new Pair<>("screenJNedition", screenJNedition),
                new Pair<>("screenJNpage", screenJNpage),
                new Pair<>("screenJNrubrique", screenJNrubrique),
                new Pair<>("screenJNtype", screenJNtype)
        );
    }

    /**
     * The last argument is sent under the key screenArticleJNtype, not under its parameter name.
     */
    public void logScreenArticleJN(String screenArticleJNname, String screenArticleJNdate, String screenArticleJNnbmots, String screenArticleJNauteur, String screenArticletype) {
        log("screenArticleJN",
                new Pair<>("screenArticleJNname", screenArticleJNname),
                new Pair<>("screenArticleJNdate", screenArticleJNdate),
                new Pair<>("screenArticleJNnbmots", screenArticleJNnbmots),
                new Pair<>("screenArticleJNauteur", screenArticleJNauteur),
                new Pair<>("screenArticleJNtype", screenArticletype)
        );
    }

    public void logArriveeApp(String arriveeAppSource, String arriveeAppNotif)

    {
        log("arriveeApp",
                new Pair<>("arriveeAppSource", arriveeAppSource),
                new Pair<>("arriveeAppNotif", arriveeAppNotif)
        );

    }

    public void logAchat(String achatType, String achatDate, String achatEdition)

    {
        log("achat",
                new Pair<>("achatType", achatType),
                new Pair<>("achatDate", achatDate),
                new Pair<>("achatEdition", achatEdition)
        );
    }

    public void logClicHomeScreen(String clicHomeScreenButton, String clicHomeScreenProduct, String clicHomeScreenDate, String clicHomeScreenEdition)

    {
        log("clicHomeScreen",
                new Pair<>("clicHomeScreenButton", clicHomeScreenButton),
                new Pair<>("clicHomeScreenProduct", clicHomeScreenProduct),
                new Pair<>("clicHomeScreenDate", clicHomeScreenDate),
                new Pair<>("clicHomeScreenEdition", clicHomeScreenEdition)
        );
    }


    public void logSocialShare()

    {
        // No pairs are passed, so the event carries only the stored tag values and "ua".
        log("socialShare");
    }

    public void logModifReglage(String modifReglageType, String modifReglageLibelle)

    {
        log("modifReglage",
                new Pair<>("modifReglageType", modifReglageType),
                new Pair<>("modifReglageLibelle", modifReglageLibelle)
        );
    }

    public void logLogin(String loginType, String codePromo, String codeCoupon, String loginIdRegister)

    {
        log("login",
                new Pair<>("loginType", loginType),
                new Pair<>("codePromo", codePromo),
                new Pair<>("codeCoupon", codeCoupon),
                new Pair<>("loginIdRegister", loginIdRegister)
        );
    }

    public void logClicBurger(String clicBurgerLabel)

    {
        log("clicBurger",
                new Pair<>("clicBurgerLabel", clicBurgerLabel)
        );
    }
}
