package com.ixtazo.twpublishing.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Encapsuliert Teile-URL, um Replikaseite zu teilen. Template wird mit Daten der Refenz der Seite ergaezt.
 */
public class ReplicaShareUrl {
    /**
     * Name der Shared Preferences, um die Templates zu sichern
     */
    public static String NAME_TEMLPATES = "com.ixtazo.twipepublishing.model.ReplicaShareUrl";

    /**
     * Key, unter dem die Templates in der Shared Preferences gespeichert werden.
     */
    public static String KEY_TEMPLATES = "com.ixtazo.twipepublishing.model.REPLICA_SHARE_KEY";

    /**
     * Template der Teilen-URL
     */
    public String Description;

    /**
     * Fills the placeholders {0} to {7}. Only introduction and title are URL-encoded, and
     * publicationPageId is inserted as given. Returns null if no template is set.
     */
    public String getUrl(String cpid, String pubId, String pageNumber, String contentId,
                         String introduction, String title, String publicationPageId) {
        String url = null;
        if (Description != null) {
            url = "" + Description;
            // Pattern.quote is needed because a bare "{0}" is not a valid regular expression in
            // Java. If a step throws, the url keeps only the replacements made before it.
            try {
                url = url.replaceAll(Pattern.quote("{0}"), cpid);
                url = url.replaceAll(Pattern.quote("{1}"), pubId);
                url = url.replaceAll(Pattern.quote("{2}"), pageNumber);
                url = url.replaceAll(Pattern.quote("{3}"), contentId);

                url = url.replaceAll(Pattern.quote("{4}"), URLEncoder.encode(introduction, "UTF-8"));
                url = url.replaceAll(Pattern.quote("{5}"), URLEncoder.encode(title, "UTF-8"));
                url = url.replaceAll(Pattern.quote("{6}"), publicationPageId);

                // {7} gets the current time in milliseconds, so two calls with the same arguments
                // give different URLs.
                url = url.replaceAll(Pattern.quote("{7}"), "" + System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    public String getUrlForEmail(String cpid, String pubId, String pageNumber, String contentId,
                                 String introduction, String title, String publicationPageId) {
        String url = null;
        if (Description != null) {
            url = "" + Description;
            String[] parts = url.split("&");
            for (String part : parts) {
                if (part.contains("url=")) {
                    try {
                        url = URLDecoder.decode(part.split("url=")[1], "UTF-8");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                url = url.replaceAll(Pattern.quote("{0}"), cpid);
                url = url.replaceAll(Pattern.quote("{1}"), pubId);
                url = url.replaceAll(Pattern.quote("{2}"), pageNumber);
                url = url.replaceAll(Pattern.quote("{3}"), contentId);

                // Only this exact text is removed. In any other form, {4} and {5} stay in the
                // result.
                url = url.replaceAll(Pattern.quote("&description={4}&title={5}"), "");

                url = url.replaceAll(Pattern.quote("{6}"), publicationPageId);
                url = url.replaceAll(Pattern.quote("{7}"), "" + System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Wandelt einen JSON-String in ReplicaShareUrl um.
     *
     * @param json JSON-String mit ReplicaShareUrl-Daten
     * @return ReplicaShareUrl-Objekt
     */
    public static ReplicaShareUrl create(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, ReplicaShareUrl.class);
    }

    /**
     * Speichert das Set der Templates in den Shared Preferences ab.
     *
     * @param context Context, der fuer den Zugriff auf die Shared Preferences benoetigt wird.
     */
    public void store(Context context) {
        // Stores the JSON from toString, which restore parses again.
        SharedPreferences mPrefs = context.getSharedPreferences(NAME_TEMLPATES, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString(KEY_TEMPLATES, this.toString());
        prefsEditor.commit();
    }

    /**
     * Laedt das Set der Templates aus den Shared Preferences
     *
     * @return Set aus Templates, das die Methode store geschrieben hat
     */
    public static ReplicaShareUrl restore(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences(NAME_TEMLPATES, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // Returns null when nothing has been stored.
        return gson.fromJson(mPrefs.getString(KEY_TEMPLATES, null), ReplicaShareUrl.class);
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        return json;
    }
}
