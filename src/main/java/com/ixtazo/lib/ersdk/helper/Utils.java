/*
 * Stateless helpers for API-level checks, intent resolution, reading text assets and UTC
 * timestamps. None of them depends on another, so they can be called in any order.
 */
package com.ixtazo.lib.ersdk.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * @return true, if an activity of this app's manifest answers the intent
     */
    public static boolean isActivityRegisteredInManifest(final Context context, final Intent intent) {
        // The result is true as soon as the package manager resolves at least one activity for the
        // intent; no filter flags narrow the query.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Reads a text file from the assets (UTF-8).
     */
    public static String loadAssetFile(final String fileName, final Context context) throws IOException {
        InputStream in = context.getAssets().open(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding once, after all bytes are read, keeps a multi-byte character intact even
            // when it is split across two 4096-byte reads.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read fails; the IOException still reaches the
            // caller.
            in.close();
        }
    }

    /**
     * Formats a date as UTC, e.g. 2016-03-01T06:00:00Z. A null date gives null.
     */
    public static String formatDateToUTCZ(final Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter on each call means threads share no formatter, and Locale.US keeps the
        // digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // For example, 08:30 local time in a UTC+2 zone is written as 06:30:00Z.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

}
