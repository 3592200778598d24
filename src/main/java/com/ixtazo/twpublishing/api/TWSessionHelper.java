/*
 * Handles two separate jobs: opening a new server session in the background, and recording the
 * front-list home publication in the local database. openNewSession runs
 * TWSessionHelperParser.openNewSession on an AsyncTask and reports to onSessionHelperListener on
 * the UI thread. insertToHomePublications reads a content package id, a publication id and a
 * timestamp that are stored in preferences under keys suffixed with the current download token.
 * When both ids are nonzero it inserts a ContentPackagePublication row, first replacing any
 * existing row for the same pair whose timestamp differs and deleting that row's files.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.parser.TWSessionHelperParser;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.Date;

public class TWSessionHelper {

    private static final String TAG = "TWSessionHelper";

    private final Context mContext;

    /**
     * Must be set before openNewSession, since onPostExecute calls it without a null check.
     */
    private onSessionHelperListener listener;

    public static abstract class onSessionHelperListener {

        public abstract void onApiException(TWApiException exception);

        public abstract void onOpenNewSessionFinished();
    }

    public TWSessionHelper(Context context) {
        mContext = context;
    }

    public void setOnSessionHelperListener(onSessionHelperListener listener) {
        this.listener = listener;
    }

    /**
     * Each call starts a new AsyncTask; execute is meant to be called from the main thread, where
     * onPostExecute then delivers the result.
     */
    public void openNewSession() {
        new OpenNewSessionTask().execute();
    }

    public void insertToHomePublications() {
        String downloadToken = TWPreferencesHelper.getDownloadToken(mContext);

        // Keys are scoped per download token; for example, token abc gives
        // FrontListCPIDForDTokenabc.
        String contentPackageIdKey = "FrontListCPIDForDToken" + downloadToken;
        int contentPackageID = TWPreferencesHelper.getIntvalue(mContext, contentPackageIdKey);

        String publicationIdKey = "FrontListPBIDForDToken" + downloadToken;
        int publicationId = TWPreferencesHelper.getIntvalue(mContext, publicationIdKey);

        String timestampKey = "FrontListPBDateForDToken" + downloadToken;
        // The stored value is read as milliseconds since the epoch.
        Date publicationTimestamp = new Date(TWPreferencesHelper.getLongvalue(mContext, timestampKey));

        // A zero id is treated as not stored, so nothing is inserted unless both ids are present.
        if (contentPackageID != 0 && publicationId != 0) {
            insertTOPublicationWithPublicationID(publicationId, contentPackageID, publicationTimestamp);
        }
    }

    private void insertTOPublicationWithPublicationID(int publicationId, int contentPackageId, Date timestamp) {

        TWApplication application = (TWApplication) mContext.getApplicationContext();
        ContentPackagePublicationDao publicationDao = application.daoSession.getContentPackagePublicationDao();

        // greenDAO's unique returns null when no row matches the content package and publication
        // pair.
        ContentPackagePublication existingPublication = publicationDao.queryBuilder().where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId), ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId)).unique();

        if (existingPublication != null) {
            // The timestamp is stored as a decimal string of milliseconds, as written further
            // down; a non-numeric value throws NumberFormatException out of this method.
            long existingTimestamp = Long.valueOf(existingPublication.getTimestamp());
            Date existingPublicationTimestamp = new Date(existingTimestamp);

            // Equal millisecond values mean the row is already current, so it and its files are
            // left untouched.
            if (existingPublicationTimestamp != null && timestamp != null && existingPublicationTimestamp.compareTo(timestamp) == 0) {
                //publication with the same timestamp is already stored
                return;
            }

            // The stale row is removed along with its zip and unzipped HTML, so no old files
            // remain for the new row, which starts as not downloaded.
            existingPublication.delete();

            File zipFile = ContentPackageHelper.unzipFilePathForContentPackageID(contentPackageId, mContext, false);
            File unzipFolder = ContentPackageHelper.unzipHTMLFilePathForContentPackageID(contentPackageId, mContext, false);
            try {
                TWUtils.deleteRecursive(zipFile);
                TWUtils.deleteRecursive(unzipFolder);
            } catch (TWApiException e) {
                e.printStackTrace();
            }
        }

        // The new row starts at page 0, not downloaded, with hometo as its title format, name and
        // type; insert failures are only logged.
        try {
            ContentPackagePublication cpp = new ContentPackagePublication();
            cpp.setContentPackageID(contentPackageId);
            cpp.setDownloaded(false);
            cpp.setLastPage(0);
            cpp.setPublicationID(publicationId);
            cpp.setTimestamp(String.valueOf(timestamp.getTime()));
            cpp.setPublicationTitleFormat("hometo");
            cpp.setPublicationName("hometo");
            cpp.setPublicationType("hometo");
            publicationDao.insert(cpp);
        } catch (Exception e) {
            Log.e(TAG, "Failed to insert home publication", e);
        }
    }

    private class OpenNewSessionTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set only when the parser throws; onPostExecute uses it to choose which callback to call.
         */
        TWApiException mException;

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            try {
                TWSessionHelperParser parser = new TWSessionHelperParser(mContext);
                result = parser.openNewSession();
            } catch (TWApiException e) {
                mException = e;
                return false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Success needs both a true result and no exception. A false result without an
            // exception calls onApiException with null.
            if (result && mException == null) {
                listener.onOpenNewSessionFinished();
            } else {
                listener.onApiException(mException);
            }
        }
    }
}
