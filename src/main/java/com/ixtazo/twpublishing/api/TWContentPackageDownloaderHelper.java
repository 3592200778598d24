/*
 * Fetches content package lists in the background through TWContentPackageDownloaderParser and
 * reports the outcome to one listener. A list can be fetched for the stored download token, for
 * one given token, for a list of tokens, or for live news. For a token list, each successful fetch
 * removes the head token and starts the next. The tokens are therefore fetched one after another,
 * and the listener hears once at the end or at the first failure. mDownloadTokens is the state
 * shared between the public calls and the task callbacks.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.api.parser.TWContentPackageDownloaderParser;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class TWContentPackageDownloaderHelper {

    private static final String TAG = "TWContentPackageDownloaderHelper";

    // Parent context
    private final Context mContext;

    // To give result
    private onContentPackageDownloaderHelperListener listener;

    //Download tokens to fetch
    private List<String> mDownloadTokens;

    // Constructor
    public TWContentPackageDownloaderHelper(Context context) {
        mContext = context;
        // Starts empty so a single-token fetch sees no further tokens and finishes after one call.
        mDownloadTokens = new ArrayList<>();
    }

    // Set listener
    public void setOnContentPackageDownloaderHelperListener(
            onContentPackageDownloaderHelperListener listener) {
        this.listener = listener;
    }

    // Abstract class for listener
    public static abstract class onContentPackageDownloaderHelperListener {

        public abstract void onContentPackageListFinished();

        public abstract void onApiException(TWApiException exception);

    }

    // Get content package list
    public void downloadContentPackageList() {
        downloadContentPackageList(TWPreferencesHelper.getDownloadToken(mContext));

    }

    //fetch cp based on download token list.
    public void downloadContentPackageListForDownloadTokens(List<String> downloadTokens) {
        if (downloadTokens != null && downloadTokens.size() > 0) {
            // The caller's list is kept by reference and shortened as tokens complete, so this
            // call consumes it. Example: [A, B, C] fetches A, then becomes [B, C] and fetches B,
            // then becomes [C] and fetches C, after which the listener is told it finished.
            mDownloadTokens = downloadTokens;
            downloadContentPackageList(downloadTokens.get(0));
        } else {
            // An empty or null list is reported as an error at once; the listener must already be
            // set, as it is called without a check.
            listener.onApiException(new TWApiException("no download tokens to fetch", false));
        }
    }

    //Fetch cp based on 1 token
    public void downloadContentPackageList(String downloadToken) {
        DownloadCPListTask downloadCPListTask = new DownloadCPListTask();
        downloadCPListTask.downloadToken = downloadToken;
        // The token is set on the task before execute so doInBackground reads it on the worker
        // thread.
        downloadCPListTask.execute((Void) null);
    }

    // Get live news content package list
    public void downloadLiveNewsContentPackageList() {
        new DownloadLiveNewsCPListTask().execute((Void) null);
    }

    private class DownloadLiveNewsCPListTask
            extends AsyncTask<Void, Void, Boolean> {

        // Error message when an special exception occurs
        TWApiException mException;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                TWContentPackageDownloaderParser downloadParser = new TWContentPackageDownloaderParser(
                        mContext);
                result = downloadParser.downloadLiveNewsContentpackageList(
                );
            } catch (Exception e) {
                // Any exception from the parser is turned into a TWApiException carrying only its
                // message.
                mException = new TWApiException(e.getMessage());
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            Log.d(TAG, "result " + result + " exeption " + mException);
            // When the parser returns false without throwing, mException is still null and the
            // listener receives null.
            if (result && (mException == null)) {
                listener.onContentPackageListFinished();
            } else {
                listener.onApiException(mException);
            }
        }
    }

    private class DownloadCPListTask extends AsyncTask<Void, Void, Boolean> {

        // Download token + information for api call
        String downloadToken;

        // Error message when an special exception occurs
        TWApiException mException;

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean result = false;

            try {
                TWContentPackageDownloaderParser downloadParser = new TWContentPackageDownloaderParser(
                        mContext);
                result = downloadParser.downloadContentpackageList(
                        downloadToken);
            } catch (Exception e) {
                mException = new TWApiException(e.getMessage());
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            if (result && (mException == null)) {

                // More than one token means the head was just fetched and others remain; with one
                // or none the list is done.
                if (mDownloadTokens != null && mDownloadTokens.size() > 1) {
                    // remove 1 token
                    mDownloadTokens.remove(0);

                    // try to fetch other token
                    downloadContentPackageList(mDownloadTokens.get(0));
                } else {
                    listener.onContentPackageListFinished();
                }
            } else {
                // The remaining tokens are dropped on the first failure, so no later token is
                // fetched.
                mDownloadTokens = new ArrayList<>();
                listener.onApiException(mException);
            }
        }
    }
}
