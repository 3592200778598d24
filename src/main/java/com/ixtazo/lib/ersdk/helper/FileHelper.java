/*
 * Resolves SDK folders under the app's private files directory, creating each folder when it is
 * first requested, and points to the survey page inside the survey folder.
 */
package com.ixtazo.lib.ersdk.helper;

import android.content.Context;

import java.io.File;

public class FileHelper {

    public static File getSdkUpdateDir(final Context context) {
        File sdkDir = new File(context.getFilesDir(), "sdk");
        if (!sdkDir.exists()) sdkDir.mkdir();
        return sdkDir;
    }

    public static File getSdkSurveyDir(final Context context) {
        File surveyDir = new File(context.getFilesDir(), "sdk/survey");
        if (!surveyDir.exists()) surveyDir.mkdirs();
        return surveyDir;
    }

    public static File getSdkSurveyIndexHtml(final Context context) {
        // Only the folder is created here; the returned index.html may not exist yet, so callers
        // check exists() before using it.
        File surveyIndexHtmlFile = new File(getSdkSurveyDir(context), "index.html");
        return surveyIndexHtmlFile;
    }

}
