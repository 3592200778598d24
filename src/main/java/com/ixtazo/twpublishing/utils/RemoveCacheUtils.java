/*
 * Moves the app's external cache directory into its external files directory and then deletes the
 * cache, on a background thread. removeCacheFolderFiles reads a stored CACHE_REMOVED flag and does
 * nothing once it is set. Otherwise it copies with copyDir only when
 * TWAppManager.copyFilesFromCacheOnUpdate agrees, then calls removeDir, then sets the flag so
 * later calls skip the work.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWAppManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class RemoveCacheUtils {

    private static final String CACHE_REMOVED = "CACHE_REMOVED";

    public static void removeCacheFolderFiles(final Context context) {
        // Skip when the cache is flagged as already removed
        boolean cachedRemoved = TWPreferencesHelper.getBooleanValue(context, CACHE_REMOVED);
        if (!cachedRemoved) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Move the external cache contents to the external files directory, then delete the cache
                        File cacheFolder = context.getExternalCacheDir();
                        File newFolder = context.getExternalFilesDir(null);
                        // Deletion below runs either way, so when this returns false the cache
                        // contents are discarded rather than moved.
                        if (TWAppManager.copyFilesFromCacheOnUpdate(context)) {
                            try {
                                copyDir(cacheFolder, newFolder);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // Each step has its own catch so that a failed copy or delete still
                        // reaches the flag write.
                        try {
                            removeDir(cacheFolder);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // Skipped only if the folder lookups or the copy check throw, in which
                        // case the next call tries again.
                        TWPreferencesHelper.saveBooleanValue(context, true, CACHE_REMOVED);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }).start();


        }

    }


    /**
     * An IOException ends the loop at the failing entry, so later entries are not copied, and the
     * caller is not told.
     */
    private static void copyDir(File oldFolder, File newFolder){

        try {
            File[] list = oldFolder.listFiles();
            for (File file : list) {
                Log.d(RemoveCacheUtils.class.getSimpleName(), "file: "+file.getAbsolutePath()+" to "+newFolder);
                // Subdirectories are copied whole under their own name inside newFolder, while
                // plain files go directly into it.
                if (file.isDirectory())
                    FileUtils.copyDirectory(file, new File(newFolder.getAbsolutePath()+"/"+file.getName()));
                else
                    FileUtils.copyFileToDirectory(file, newFolder);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Lists the target after copying so the log shows what arrived.
        File[] list = newFolder.listFiles();
        for (File file : list) {
            Log.d(RemoveCacheUtils.class.getSimpleName(), "copied file: "+file.getAbsolutePath());
        }
    }

    private static void removeDir(File dir){
        try {
            FileUtils.deleteDirectory(dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs every file under dir, recursing into all subdirectories.
     */
    private static void printFiles(File dir){
        List<File> files =  (List<File>) FileUtils.listFiles(dir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);

        for (File file : files) {
            Log.d(RemoveCacheUtils.class.getSimpleName(), "file: "+file.getAbsolutePath()+"/"+file.getName());
        }
    }
}
