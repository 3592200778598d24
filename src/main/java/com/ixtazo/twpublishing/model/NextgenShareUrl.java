package com.ixtazo.twpublishing.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Encapsuliert Templates fuer Teilen-Funktion in Nextgen. Template wird mit Daten des Artikels ergaenzt.
 */
public class NextgenShareUrl {
    /**
     * Name der Shared Preferences, um die Templates zu sichern
     */
    public static String NAME_TEMLPATES = "com.ixtazo.twipepublishing.model.NextgenShareUrl";

    /**
     * Key, unter dem die Templates in der Shared Preferences gespeichert werden.
     */
    public static String KEY_TEMPLATES = "com.ixtazo.twipepublishing.model.NEXTGEN_SHARE_KEY";

    /**
     * Template der Teilen-URL
     */
    public String Description;

    /**
     * Fills the placeholders {0} to {6} of the template. Introduction, title and image URL are
     * URL-encoded, and the other values go in as given. Returns null if no template is set.
     */
    public String getUrl(String cpid, String pubId, String pageNumber, String contentId,
                         String introduction, String title, String imageUrl) {
        String url = null;
        if (Description != null) {
            url = "" + Description;
            // Pattern.quote is needed because a bare "{0}" is not a valid regular expression in
            // Java. If a step throws, for example on a null value whose placeholder is present,
            // the url keeps only the replacements made before that step.
            try {
                url = url.replaceAll(Pattern.quote("{0}"), cpid);
                url = url.replaceAll(Pattern.quote("{1}"), pubId);
                url = url.replaceAll(Pattern.quote("{2}"), pageNumber);
                url = url.replaceAll(Pattern.quote("{3}"), contentId);
                url = url.replaceAll(Pattern.quote("{4}"), URLEncoder.encode(introduction, "UTF-8"));
                url = url.replaceAll(Pattern.quote("{5}"), URLEncoder.encode(title, "UTF-8"));
                url = url.replaceAll(Pattern.quote("{6}"), URLEncoder.encode(imageUrl, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    public String getUrlForEmail(String cpid, String pubId, String pageNumber, String contentId,
                                 String introduction, String title, String imageUrl) {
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
                // Only this exact text is removed. If {4} or {5} appear in any other form, they
                // remain in the result.
                url = url.replaceAll(Pattern.quote("&description={4}&title={5}"), "");
                url = url.replaceAll(Pattern.quote("{6}"), URLEncoder.encode(imageUrl, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Wandelt einen JSON-String in NextgenShareUrl um.
     *
     * @param json JSON-String mit NextgenShareUrl-Daten
     * @return NextgenShareUrl-Objekt
     */
    public static NextgenShareUrl create(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, NextgenShareUrl.class);
    }

    /**
     * Speichert das Set der Templates in den Shared Preferences ab.
     *
     * @param context Context, der fuer den Zugriff auf die Shared Preferences benoetigt wird.
     */
    public void store(Context context) {
        // Stores the JSON from toString, which restore parses again, so the two must stay in step.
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
    public static NextgenShareUrl restore(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences(NAME_TEMLPATES, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // Returns null when nothing has been stored yet.
        return gson.fromJson(mPrefs.getString(KEY_TEMPLATES, null), NextgenShareUrl.class);
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        return json;
    }
}
