/*
 * Downloads the newsstand information object in the background through TWNewsstandInfoParser and
 * hands it to one listener on the main thread. The caller sets the listener, then calls
 * downloadContentPackageList, either with an explicit download token or with the one stored in
 * preferences. Each call starts its own task, so overlapping calls each end in a separate
 * callback.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtazo.twpublishing.api.model.TWNewsstandInfoObject;
import com.ixtazo.twpublishing.api.parser.TWNewsstandInfoParser;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.ArrayList;
import java.util.List;

public class TWNewsstandInfoDownloaderHelper {

    private static final String TAG = "TWNewsstandInfoDownloaderHelper";

    private final Context mContext;
    private List<String> mDownloadTokens;
    /**
     * Must be set before a download starts, because onPostExecute calls it without a null check.
     */
    private TWNewsstandInfoDownloaderHelper.onNewsstandInfoDownloaderHelperListener listener;

    public TWNewsstandInfoDownloaderHelper(Context context) {
        this.mContext = context;
        mDownloadTokens = new ArrayList<>();
    }

    public void setOnNewsstandInfoDownloaderHelperListener(onNewsstandInfoDownloaderHelperListener listener) {
        this.listener = listener;
    }

    public void downloadContentPackageList() {
        downloadContentPackageList(TWPreferencesHelper.getDownloadToken(mContext));
    }

    public void downloadContentPackageList(String downloadToken) {
        DownloadNewsstandInfoTask task = new DownloadNewsstandInfoTask();
        // Assigned before execute so that the background thread reads the intended token.
        task.downloadToken = downloadToken;
        task.execute((Void) null);
    }

    private class DownloadNewsstandInfoTask extends
            AsyncTask<Void, Void, TWNewsstandInfoObject> {
        String downloadToken;
        TWApiException mException;

        @Override
        protected TWNewsstandInfoObject doInBackground(
                Void... params) {
            TWNewsstandInfoObject result = null;

            try {
                TWUtils.log(mContext, "start newsstandifo download()",
                        TWNewsstandInfoDownloaderHelper.class,
                        "DownloadNewsstandInfoTask.doInBackground");
                TWNewsstandInfoParser parser = new TWNewsstandInfoParser(
                        mContext);
                result = parser.downloadContentpackageList(downloadToken);
            } catch (Exception e) {
                // Any exception, not only an API one, is rewrapped keeping just its message, which
                // may be null. The original type and stack trace are not kept.
                mException = new TWApiException(e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(final TWNewsstandInfoObject result) {
            // A null result with no exception also ends in onApiException, with a null argument.
            if (result != null && mException == null) {
                listener.onNewsstandInfoFinished(result);
            } else {
                listener.onApiException(mException);
            }
        }
    }

    public static abstract class onNewsstandInfoDownloaderHelperListener {
        public abstract void onNewsstandInfoFinished(TWNewsstandInfoObject resultObject);

        public abstract void onApiException(TWApiException exception);
    }
}
