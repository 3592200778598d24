package com.ixtazo.lib.ersdk.helper;

import android.util.Log;

/**
 * Logging of the SDK: debug and info lines only in debug mode, warnings always.
 */
public class DreLogger {

    private static boolean mDebugEnabled = false;

    public static void enableDebug(boolean enabled) {
        mDebugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return mDebugEnabled;
    }

    public static void d(String tag, String message) {
        if (mDebugEnabled) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (mDebugEnabled) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

}
