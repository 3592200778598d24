/*
 * Fetches a content package listing from the GetContentPackageList endpoint and merges it into the
 * local ContentPackage table. The download methods build a URL from the API base, a download
 * token, the stored user ID and a count, then hand the JSON array to contentpackageListFinished.
 * That method first sets Quality "0" on every stored package with the same token. It then updates
 * or inserts each listed package through updateContentpackage, which sets Quality back to "1", so
 * stored packages missing from the listing stay at "0". It ends by saving the current time as the
 * last content package update.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWContentPackageDownloaderParser {

    private static final String TAG = "TWContentPackageDownloaderParser";

    private final Context mContext;

    public TWContentPackageDownloaderParser(Context c) {
        mContext = c;
    }

    /**
     * Uses the package count configured for the app as the count segment of the request.
     */
    public boolean downloadContentpackageList(String downloadToken) throws TWApiException {
        int numberOfContentPackages = TWAppManager.numberOfContentPackages(mContext);
        return downloadContentpackageList(downloadToken, numberOfContentPackages);
    }

    public boolean downloadContentpackageList(String downloadToken, int numberOfCP) throws TWApiException {

        try {
            int userID = TWPreferencesHelper.getIntvalue(mContext.getApplicationContext(), "UD_USER_ID");
            // Segments go token, user ID, count: token "abc", user 42 and count 10 give
            // ".../GetContentPackageList/abc/42/10". The token is inserted as it stands, without
            // encoding.
            String baseURL = TWApiClient.getApiUrl(mContext) + "Data/DataService.svc/GetContentPackageList/" + downloadToken + "/" + userID + "/" + numberOfCP;
            TWApiClient client = new TWApiClient(mContext);
            JSONArray response = client.execute(baseURL, JSONArray.class);
            // JSON errors are caught below and reported as false, while a TWApiException from the
            // client or the merge reaches the caller.
            return contentpackageListFinished(response, downloadToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Like downloadContentpackageList but return a JSONAray with the ContentPackage listing.
     */
    public static JSONArray downloadContentpackageListOnly(Context c, String apiUrl, String downloadToken, int numberOfCP) throws TWApiException {
        // Unlike the instance variant, the caller supplies the base URL and nothing is written to
        // the database. Any Exception thrown here is printed and turned into a null result.
        try {
            int userID = TWPreferencesHelper.getIntvalue(c.getApplicationContext(), "UD_USER_ID");
            String baseURL = apiUrl + "Data/DataService.svc/GetContentPackageList/" + downloadToken + "/" + userID + "/" + numberOfCP;
            TWApiClient client = new TWApiClient(c);
            return client.execute(baseURL, JSONArray.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean downloadLiveNewsContentpackageList() throws TWApiException {

        try {
            int userID = TWPreferencesHelper.getIntvalue(mContext.getApplicationContext(), "UD_USER_ID");
            String downloadToken = TWPreferencesHelper.getLiveNewsDownloadToken(mContext);
            // Live news reads its own token from preferences and always asks for a count of 1.
            String baseURL = TWApiClient.getApiUrl(mContext) + "Data/DataService.svc/GetContentPackageList/" + downloadToken + "/" + userID + "/" + 1;

            TWApiClient client = new TWApiClient(mContext);
            JSONArray response = client.execute(baseURL, JSONArray.class);
            return contentpackageListFinished(response, downloadToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Merges one listing into the database for the given token. A null response skips the merge
     * but still records the update time and returns true, so true means only that no exception was
     * thrown.
     */
    public boolean contentpackageListFinished(JSONArray response, String downloadToken) throws TWApiException, JSONException {

        TWApplication app = (TWApplication) mContext.getApplicationContext();
        final ContentPackageDao contentPackageDao = app.daoSession.getContentPackageDao();

        if (response != null) {

            // The rows for this token are loaded before the merge, so the reset below only covers
            // rows that existed before this listing arrived.
            final List<ContentPackage> contentPackages = app.daoSession.getContentPackageDao().queryBuilder()
                    .where(ContentPackageDao.Properties.DownloadToken.eq(downloadToken))
                    .orderDesc(ContentPackageDao.Properties.ContentPackagePublicationDate)
                    .list();

            Runnable r = new Runnable() {
                public void run() {
                    for (ContentPackage cp : contentPackages) {
                        cp.setQuality("0");
                        contentPackageDao.update(cp);
                    }
                }
            };
            // The reset runs in a single transaction. Rows that are listed again get Quality "1"
            // back in updateContentpackage, so after the loop "0" marks packages the server no
            // longer lists.
            app.daoSession.runInTx(r);

            for (int i = 0; i < response.length(); i++) {

                JSONObject json = response.getJSONObject(i);
                // The ID arrives as a string and is used as the row key for both load and the new
                // ContentPackage.
                long contentPackageID = Long.valueOf(json.getString("ContentPackageId"));

                try {
                    // Existing rows get their fields overwritten and their token reassigned, and
                    // their downloaded flag is left as it was.
                    if (contentPackageDao.load(contentPackageID) != null) {

                        ContentPackage cp = contentPackageDao.load(contentPackageID);

                        cp = updateContentpackage(cp, json);
                        cp.setDownloadToken(downloadToken);

                        contentPackageDao.update(cp);

                        Log.d(TAG, "CP updated: " + cp);
                    } else {
                        ContentPackage cp = new ContentPackage(contentPackageID);
                        cp = updateContentpackage(cp, json);
                        cp.setDownloadToken(downloadToken);
                        // Only newly inserted packages are marked not downloaded.
                        cp.setContentPackageDownloaded(false);

                        contentPackageDao.insert(cp);

                        Log.d(TAG, "CP inserted: " + cp);
                    }

                } catch (IllegalArgumentException e) {
                    // Argument errors and constraint violations are both rethrown as
                    // TWApiException with the same message. The inserts and updates run outside a
                    // transaction, so rows written earlier in the loop remain.
                    throw new TWApiException(e.getMessage());
                } catch (SQLiteConstraintException ex) {
                    throw new TWApiException(ex.getMessage());
                }

            }
        }

        // This runs even when the response was null.
        TWPreferencesHelper.saveLastContentPackageUpdate(new Date(), mContext);

        return true;
    }

    /**
     * Copies one listing entry onto the package and marks it Quality "1". Every key read here
     * except ThumbnailId is required, and a missing one throws JSONException.
     */
    private ContentPackage updateContentpackage(ContentPackage cp, JSONObject json) throws JSONException {

        // When ThumbnailId is absent or JSON null, the package keeps its previous thumbnail page
        // ID.
        if (json.has("ThumbnailId") && !json.isNull("ThumbnailId")) {
            cp.setThumbnailPublicationPageID(Integer.valueOf(json.getString("ThumbnailId")));
        }

        cp.setQuality("1");
        cp.setContentPackageName(json.getString("ContentPackageName"));
        cp.setContentPackageFormat(json.getString("ContentPackageFormat"));
        cp.setContentPackageStatus(json.getString("Status"));

        JSONArray storeProductsJSON = json.getJSONArray("StoreProducts");

        // Only store products whose Channel equals the app's channel set the product reference and
        // price. If several match, the last one wins, and if none match the previous values stay.
        for (int j = 0; j < storeProductsJSON.length(); j++) {
            JSONObject storeProductJSON = storeProductsJSON.getJSONObject(j);
            int channel = storeProductJSON.getInt("Channel");
            if (channel == TWAppManager.getChannelId(mContext)) {
                cp.setContentPackageiTunesID(storeProductJSON.getString("ProductReference"));
                cp.setContentPackagePrice(storeProductJSON.getString("Price"));
            }
        }

        String contentPackagePublicationDate = json.getString("PublicationDate");
        String contentPackageExpirationDate = json.getString("ContentPackageExpirationDate");

        // SimpleDateFormat is not thread-safe, so a new instance is used here.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        // Dates are parsed without an offset, so they are read in the device's default time zone.
        // If the publication date fails to parse, the expiration date is not set either; the error
        // is only printed and the package keeps its old dates.
        try {
            cp.setContentPackagePublicationDate(formatter.parse(contentPackagePublicationDate));
            cp.setContentPackageExpirationDate(formatter.parse(contentPackageExpirationDate));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return cp;
    }

}
