/*
 * Holds URL templates for the daily, weekend and Sunday editions, which Gson fills from JSON
 * cached in preferences under "SupportedNumeo". getUrl picks the template for an edition type and
 * inserts a date. sendRequest fires a GET at a URL on a new thread and only logs the response
 * body. None of these methods write shared state.
 */
package com.ixtazo.twpublishing.api.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class SupportedNumeo {
    public enum Type {
        DAILY,
        WEEKEND,
        SUNDAY
    }
    @SerializedName("Daily")
    public String daily;
    @SerializedName("Weekend")
    public String weekend;
    @SerializedName("Sunday")
    public String sunday;

    /**
     * Any type other than DAILY or WEEKEND, null included, falls through to the Sunday template.
     * Pattern.quote makes the brackets match literally, and every occurrence is replaced, so
     * "a/[date_parution]/b" with date "D" becomes "a/D/b". The date is used as a regex replacement
     * string, so a "$" or a backslash in it is read specially. An absent template gives null.
     */
    public String getUrl(Type type, String date){
        String url = null;
        if(type == Type.DAILY){
            url = daily;
        }else if(type == Type.WEEKEND){
            url = weekend;
        }else{
            url = sunday;
        }

        return url == null ? null : url.replaceAll(Pattern.quote("[date_parution]"), date);
    }

    /**
     * With nothing stored, returns an empty instance whose getUrl yields null for every type.
     */
    public static SupportedNumeo getLocalSupportedNumeo(Context context){
        String json = TWPreferencesHelper.getStringValue(context, "SupportedNumeo");
        return json != null ? new Gson().fromJson(json, SupportedNumeo.class) : new SupportedNumeo();
    }


    /**
     * Returns at once. The response is only logged, any exception is printed and swallowed, and
     * the connection is disconnected in finally whether or not reading succeeded.
     */
    public void sendRequest(final String urlString) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    String result = IOUtils.toString(in);
                    Log.d(SupportedNumeo.class.getSimpleName(), result);
                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    if(urlConnection != null){
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }
}
