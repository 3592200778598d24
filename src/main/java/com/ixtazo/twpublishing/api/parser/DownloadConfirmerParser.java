/*
 * Reports the outcome of a download to the session service through Confirm_Download and applies
 * local bookkeeping when the server answers with success. confirmDownload sends the download id,
 * the status and the status history. On success it logs an analytics event and uses up one free
 * download from preferences. For confirmed downloads outside isolated reader mode, it also flags
 * the matching ContentPackage row as downloaded through markContentPackageDownloaded. JSON errors
 * are caught and reported as false.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.model.DownloadPublicationStatusHistory;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadConfirmerParser {
    private static final String TAG = "DownloadConfirmerParser";
    private final Context mContext;

    public DownloadConfirmerParser(Context context) {
        mContext = context;
    }


    /**
     * request confirmation of download
     *
     * @param downloadStatus
     * @param downloadID
     * @param history
     * @return boolean
     */
    public boolean confirmDownload(final String downloadStatus, final int downloadID, final DownloadPublicationStatusHistory history) throws TWApiException {
        TWApiClient apiClient = new TWApiClient(mContext);
        try {
            final JSONObject jsonPostObject = apiClient.getDefaultJsonPostObject();
            jsonPostObject.put("DownloadId", downloadID);
            jsonPostObject.put("DownloadStatus", downloadStatus);
            // history must be non-null, since its JSON form is embedded as
            // DownloadPublicationStatusHistory.
            jsonPostObject.put("DownloadPublicationStatusHistory", history.getAsJsonObject());
            Log.v("json object", jsonPostObject.toString());
            final JSONObject jsonResult = apiClient.execute(TWApiClient.getApiUrl(mContext), "Session/SessionService.svc/json/Confirm_Download", jsonPostObject);
            if (jsonResult != null) {
                Log.e(TAG, "jsonResult " + jsonResult);
                if (jsonResult instanceof JSONObject) {

                    if (jsonResult.getString("Status").equalsIgnoreCase("success") || jsonResult.getString("Status").equalsIgnoreCase("succes")) {
                        String status = jsonResult.getString("Status");

                        // The analytics action is the status sent by the caller, not the server's
                        // reply.
                        AnalyticsUtils.getInstance(mContext).trackEvent("Download", downloadStatus, "", 0);

                        if (status.equalsIgnoreCase("refused")) {
                            TWLoginHelper.logoutUser(mContext);

                            throw new TWApiException("download refused");
                        }

                        int freeDownloads = TWPreferencesHelper.getIntvalue(mContext, "UD_NUMBER_FREE_DOWNLOADS");

                        // The free-download counter never goes below 0: for example 1 becomes 0
                        // and is saved, while 0 is left untouched.
                        if (freeDownloads>0){
                            freeDownloads--;
                            TWPreferencesHelper.saveIntValue(mContext, freeDownloads, "UD_NUMBER_FREE_DOWNLOADS");
                        }

                        TWApplication application = (TWApplication) mContext.getApplicationContext();
                        boolean isolatedMode = application.shouldOpenInIsolatedReader();

                        // if isolated mode contentpackage should not be saved
                        if (downloadStatus.equals("confirmed") && !isolatedMode) {
                            markContentPackageDownloaded(jsonResult.getInt("ContentPackageID"));
                        }

                        return true;
                    }

                    // a non-success status means the download was not confirmed
                    return false;
                }
            }
        } catch (JSONException e) {
            // JSON problems in the request or the reply are swallowed and end in the final return
            // false.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Loads the row by primary key and sets its downloaded flag; it does nothing if the context is
     * null or no row has that id.
     */
    private void markContentPackageDownloaded(int contentPackageId) {

        if (mContext != null) {
            TWApplication application = (TWApplication) mContext.getApplicationContext();
            ContentPackageDao dao = application.daoSession.getContentPackageDao();
            ContentPackage pacc = dao.load((long) contentPackageId);
            if (pacc != null) {
                pacc.setContentPackageDownloaded(true);
                dao.update(pacc);
            }
        }
    }

}
