package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWChannelProduct;
import com.ixtazo.twpublishing.api.model.TWChannelProducts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide helpers: device kind, network state, logging to the log file, files and push
 * registration.
 */
public class TWUtils {

    private static final String TAG = "TWUtils";

    private static final String LOG_FILE_NAME = "twpublishing_log.txt";

    /**
     * The log file is started anew once it grows past this size.
     */
    private static final long LOG_FILE_MAX_SIZE = 1024 * 1024;

    // DEVICE

    /**
     * Phone or tablet comes from the screen: the bool is_tablet is true in values-sw600dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    public static boolean isHoneycombTablet(Context context) {
        return hasHoneycomb() && isTablet(context);
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * The device kind sent to the backend ("Device" field and the device type path segment).
     */
    public static String deviceIdentifier(Context context) {
        return isTablet(context) ? "AndroidTablet" : "AndroidPhone";
    }

    public static Locale getAppLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * True when this app has a resource of the given name and type (for example "layout_home",
     * "id").
     */
    public static boolean isResourceAvailable(String name, String type, Context context) {
        return context.getResources().getIdentifier(name, type, context.getPackageName()) != 0;
    }

    // NETWORK

    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean haveWifiNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // LOGGING

    /**
     * Logs to logcat and appends the line to the log file that the feedback mail attaches.
     */
    public static void log(Context context, String message, Class<?> clazz, String method, String... extras) {
        StringBuilder line = new StringBuilder();
        line.append(clazz != null ? clazz.getSimpleName() : "").append('.').append(method).append(": ").append(message);
        if (extras != null) {
            for (String extra : extras) {
                line.append(" | ").append(extra);
            }
        }
        Log.d(TAG, line.toString());
        if (context != null) {
            writeLogToFile(line.toString(), context);
        }
    }

    public static File logFile(Context context) {
        File directory = context.getExternalFilesDir(null);
        if (directory == null) {
            directory = context.getFilesDir();
        }
        return new File(directory, LOG_FILE_NAME);
    }

    public static synchronized void writeLogToFile(String message, Context context) {
        if (context == null) {
            return;
        }
        File file = logFile(context);
        if (file.exists() && file.length() > LOG_FILE_MAX_SIZE) {
            file.delete();
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            Log.e(TAG, "writeLogToFile failed: " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, "writeLogToFile close failed: " + e.getMessage());
                }
            }
        }
    }

    // FILES

    public static String contentsFromFile(File file) throws TWApiException {
        try {
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            throw new TWApiException("Could not read " + file + ": " + e.getMessage());
        }
    }

    /**
     * Reads a text file: from the file system when fromFileSystem is set, else from the assets.
     */
    public static String loadFile(String path, boolean fromFileSystem, Context context) throws IOException {
        InputStream is = fromFileSystem ? new FileInputStream(path) : context.getAssets().open(path);
        return readStream(is);
    }

    private static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
            }
            return builder.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Deletes a file or a folder with everything in it. A missing file is no error.
     */
    public static void deleteRecursive(File fileOrDirectory) throws TWApiException {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        if (!fileOrDirectory.delete()) {
            throw new TWApiException("Could not delete " + fileOrDirectory.getAbsolutePath());
        }
    }

    // APP

    /**
     * The broadcast action that tells the home screens to refresh their lists.
     */
    public static String actionRefreshFilter(Context context) {
        return context.getPackageName() + ".ACTION_REFRESH";
    }

    /**
     * Newsstand background downloads need both the app's configuration and the user's setting.
     */
    public static boolean isNewsstandEnabled(Context context) {
        return TWAppManager.isNewsstandEnabledByConfig(context) && TWPreferencesHelper.isNewsstandSettingEnabled(context);
    }

    /**
     * The backend's own message for a failed call, or null when it sent none.
     */
    public static String getErrorMessageForException(TWApiException exception, Context context) {
        if (exception == null) {
            return null;
        }
        return exception.getCustomStatusMessage();
    }

    /**
     * The store products of this app's channel, as stored from the last session; null when none
     * are stored.
     */
    public static ArrayList<TWChannelProduct> getChannelProducts(Context context) {
        String channelProductsString = TWPreferencesHelper.getStringValue(context, "channelProducts");
        if (channelProductsString == null || channelProductsString.length() == 0) {
            return null;
        }
        TWChannelProducts channelProducts = new Gson().fromJson(channelProductsString, TWChannelProducts.class);
        return channelProducts != null ? channelProducts.getChannelProducts(context) : null;
    }

    /**
     * Registers the device with GCM when the app has push. The registration id reaches the backend
     * in GCMIntentService.onRegistered.
     */
    public static void registerForPushNotifications(Context context) {
        if (!TWAppManager.isGCMAvailable(context)) {
            log(context, "Push not available", TWUtils.class, "registerForPushNotifications");
            return;
        }
        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            String registrationId = GCMRegistrar.getRegistrationId(context);
            if (registrationId == null || registrationId.length() == 0) {
                GCMRegistrar.register(context, context.getString(R.string.gcm_sender_id));
            } else {
                log(context, "Already registered", TWUtils.class, "registerForPushNotifications", "RegistrationId: " + registrationId);
            }
        } catch (UnsupportedOperationException e) {
            Log.e(TAG, "GCM not supported on this device: " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG, "GCM manifest incomplete: " + e.getMessage());
        }
    }
}
