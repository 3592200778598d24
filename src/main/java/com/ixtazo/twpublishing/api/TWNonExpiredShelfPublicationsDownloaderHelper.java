/*
 * Downloads the list of non-expired shelf publications in the background through
 * TWNonExpiredShelfPublicationsParser and hands it to one listener on the main thread. The caller
 * sets the listener, then calls downloadContentPackageList with an explicit token or the stored
 * one. Each call runs its own task.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.api.parser.TWNonExpiredShelfPublicationsParser;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class TWNonExpiredShelfPublicationsDownloaderHelper {

    private static final String TAG = "TWNonExpiredShelfPublicationsDownloaderHelper";

    private final Context mContext;
    private List<String> mDownloadTokens;
    /**
     * Needed before any download, because onPostExecute dereferences it directly.
     */
    private onNonExpiredShelfPublicationsDownloadHelperListener listener;

    public TWNonExpiredShelfPublicationsDownloaderHelper(Context context) {
        this.mContext = context;
        mDownloadTokens = new ArrayList<>();
    }

    public void setNonExpiredShelfPublicationsDownloadHelperListener(onNonExpiredShelfPublicationsDownloadHelperListener listener) {
        this.listener = listener;
    }

    public void downloadContentPackageList() {
        downloadContentPackageList(TWPreferencesHelper.getDownloadToken(mContext));
    }

    public void downloadContentPackageList(String downloadToken) {
        DownloadNonExpiredShelfPublicationsPublicationsTask task = new DownloadNonExpiredShelfPublicationsPublicationsTask();
        // Set before execute so that doInBackground sees the token.
        task.downloadToken = downloadToken;
        task.execute((Void) null);
    }

    private class DownloadNonExpiredShelfPublicationsPublicationsTask extends
              AsyncTask<Void, Void, List<TWNonExpiredShelfPublicationObject>> {
        String downloadToken;
        TWApiException mException;

        @Override
        protected List<TWNonExpiredShelfPublicationObject> doInBackground(
                  Void... params) {
            List<TWNonExpiredShelfPublicationObject> result = null;

            try {
                TWNonExpiredShelfPublicationsParser parser = new TWNonExpiredShelfPublicationsParser(
                          mContext);
                result = parser.downloadPublicationList(downloadToken);
            } catch (Exception e) {
                // Every exception type becomes a TWApiException carrying only the message, which
                // may be null.
                mException = new TWApiException(e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(final List<TWNonExpiredShelfPublicationObject> result) {
            // A null list, with or without an exception, goes to onApiException, so a successful
            // callback always receives a non-null list.
            if (result != null && mException == null) {
                listener.onNonExpiredShelfPublicationsDownloadFinished(result);
            } else {
                listener.onApiException(mException);
            }
        }
    }

    public static abstract class onNonExpiredShelfPublicationsDownloadHelperListener {
        public abstract void onNonExpiredShelfPublicationsDownloadFinished(List<TWNonExpiredShelfPublicationObject> resultObject);

        public abstract void onApiException(TWApiException exception);
    }
}
