package com.ixtazo.twpublishing.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes text files to the app's storage.
 */
public class FileUtility {

    private static final String TAG = "FileUtility";

    /**
     * Writes content (UTF-8) to file, replacing it, and creates missing parent folders. Returns
     * false when the file could not be written.
     */
    public static boolean writeFileToSDCard(String content, File file) {
        if (content == null || file == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
            writer.write(content);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeFileToSDCard failed for " + file + ": " + e.getMessage());
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, "close failed: " + e.getMessage());
                }
            }
        }
    }
}
