/*
 * Downloads the kiosque publication list for a download token on an AsyncTask and hands the result
 * to a single listener on the main thread. The no-argument downloadKiosqueList reads the default
 * token from preferences. Network and parsing work run in TWKiosquePublicationsParser inside
 * doInBackground. The listener must be set before starting, because onPostExecute calls it without
 * a null check.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtazo.twpublishing.api.model.TWKiosquePublicationsRemoteObject;
import com.ixtazo.twpublishing.api.parser.TWKiosquePublicationsParser;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that downloads the list of available publications.
 */
public class TWKiosquePublicationsDownloaderHelper {

    private static final String TAG = "TWNewsstandInfoDownloaderHelper";
    private final Context mContext;
    private onKiosquePublicationsDownloaderHelper listener;
    private List<String> mDownloadTokens;

    public TWKiosquePublicationsDownloaderHelper(Context context) {
        this.mContext = context;
        this.mDownloadTokens = new ArrayList<>();
    }

    public void setOnKiosquePublicationsDownloaderHelper(
            onKiosquePublicationsDownloaderHelper listener) {
        this.listener = listener;
    }

    public static abstract class onKiosquePublicationsDownloaderHelper {
        public abstract void onKiosquePublicationsDownloadFinished(TWKiosquePublicationsRemoteObject kiosquePublicationsObject);

        public abstract void onApiException(TWApiException ex);
    }

    public void downloadKiosqueList() {
        String downloadToken = TWPreferencesHelper.getDownloadToken(mContext);

        // Start downloading
        downloadKiosqueList(downloadToken);
    }




    public void downloadKiosqueList(final String downloadToken) {
        // A new task is created on each call, since an AsyncTask instance can be executed only
        // once.
        DownloadKiosquePublicationsTask dNewsStandInfoTask = new DownloadKiosquePublicationsTask();
        dNewsStandInfoTask.downloadToken = downloadToken;
        dNewsStandInfoTask.execute((Void) null);
    }


    private class DownloadKiosquePublicationsTask extends AsyncTask<Void, Void, TWKiosquePublicationsRemoteObject> {
        String downloadToken;
        TWApiException mException;

        @Override
        protected TWKiosquePublicationsRemoteObject doInBackground(Void... params) {

            TWKiosquePublicationsRemoteObject publications = null;
            try {

                TWKiosquePublicationsParser kiosquePublicationsParser = new TWKiosquePublicationsParser(mContext);
                publications = kiosquePublicationsParser.downloadContentpackageList(downloadToken);

            } catch (Exception e) {
                // Any exception is reduced to a TWApiException carrying only its message, and
                // publications stays null.
                mException = new TWApiException(e.getMessage());
            }
            return publications;
        }

        @Override
        protected void onPostExecute(final TWKiosquePublicationsRemoteObject publications) {
            // Success needs both a result and no exception. A null result with no exception
            // reaches onApiException with a null argument.
            if ((publications != null) && (mException == null)) {
                listener.onKiosquePublicationsDownloadFinished(publications);
            } else {
                listener.onApiException(mException);
            }
        }
    }
}
