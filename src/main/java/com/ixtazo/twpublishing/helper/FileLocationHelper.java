package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Provides helper methods for the different file locations.
 */
public class FileLocationHelper {

    /** Debugging tag for the logging information */
    private static final String TAG = "FileLocationHelper";

    /**
     * Returns a reference to the base directory this application uses to store data. Please use a sub
     * directory structure depending on your current app id whenever you're writing files within this
     * location to have a good structure.
     *
     * @param context   The application context.
     * @return File reference.
     */
    public static File minolixBaseDirectory(Context context) {
        // Can be null when shared storage is not mounted; callers receive that value unchanged.
        File minolixBasePath = context.getExternalFilesDir(null);
        // A .nomedia marker stops the media scanner from indexing the cached images here. It is
        // checked on every call and created only when absent.
        if (!new File(minolixBasePath, ".nomedia").exists()) {
            try {
                // A failed create is only printed; the directory is returned anyway.
                new File(minolixBasePath, ".nomedia").createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return minolixBasePath;
    }

    /**
     * Returns the file reference for the splash advertisement image.
     *
     * @param context   The application context.
     * @return File reference to a possible splash advertisement image.
     */
    public static File splashAdvertiseImage(Context context) {

        File minolixBaseDirectory = minolixBaseDirectory(context);
        File advertisingFile = new File(minolixBaseDirectory, "splash_advertise.png");

        return advertisingFile;
    }

    /**
     * Returns true, if more than 40 MB of free storage are available.
     *
     * @param context   The application context.
     * @return boolean  Flag, which indicates if there's more than 40mb free space available.
     */
    public static boolean freeMemoryAvailable(Context context) {
        Log.e(TAG, "getAvailableSpaceInMB " + getAvailableSpaceInMB(context));
        // Strictly more than 40; the -1 for an unknown size counts as not enough space.
        return (getAvailableSpaceInMB(context) > 40);
    }

    /**
     * Returns the physical, available device space for external storage or -1 if it could not be determined.
     *
     * @param context   The current application context.
     * @return The amount of free space in MB or -1 if it could not be determined.
     */
    public static long getAvailableSpaceInMB(Context context) {
        long sizeAvailable = -1;
        try {
            StatFs stat = new StatFs(minolixBaseDirectory(context).getPath());
            // Casting before multiplying avoids int overflow: 1,000,000 blocks of 4096 bytes is
            // 4,096,000,000, beyond int range.
            long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
            // Integer division rounds down: 41,943,039 bytes gives 39, not 40.
            sizeAvailable = bytesAvailable / (1024 * 1024);
        } catch (Exception ex) {
            Log.w(TAG, "getAvailableSpaceInMB() exception: " + ex.getMessage());
        }
        return sizeAvailable;
    }
}
