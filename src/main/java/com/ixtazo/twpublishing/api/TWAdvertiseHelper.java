/*
 * Fetches advertisement data from remote endpoints and stores it for display. It covers four kinds
 * of ad: a splash image with its settings kept in preferences, banner and live-news ads that are
 * parsed and handed back, PDF interstitials added as PublicationPage rows in the database, and
 * interstitials written into per-ad folders and the publication JSON file. Every result and error
 * goes to the one listener set through setOnAdvertiseHelperListener, so it must be set before any
 * download method runs. The only state shared across calls is the inserted-ad counter, which
 * downloadPdfInterstitialAdvertises resets and parsePdfInterstitalAdvertise and insertPdfAdvertise
 * use to offset later page numbers. Splash and banner requests use executeAsync with callbacks,
 * while the interstitial methods get their JSON back directly from execute and report through the
 * listener before returning.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery.RecurrentQueryListener;
import com.ixtazo.twpublishing.api.RedirectorManager.RedirectorType;
import com.ixtazo.twpublishing.api.model.TWAdvertise;
import com.ixtazo.twpublishing.api.model.TWTempAdvertise;
import com.ixtazo.twpublishing.api.parser.AdvertiseParser;
import com.ixtazo.twpublishing.api.parser.DownloadHelperParser;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.AdvertiseDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.FileLocationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.utils.FileUtility;
import com.ixtazo.twpublishing.utils.ScalingUtilities;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * downloads and stores advertises
 * 
 */

public class TWAdvertiseHelper {
    private final static String TAG = "TWAdvertiseHelper";
    /**
     * Single receiver of every success and failure callback; nothing here checks it for null, so
     * calling a download method before it is set throws NullPointerException at the first report.
     */
    private onAdvertiseHelperListener listener;

    /**
     * Used for preferences, resources, orientation checks and, cast to TWApplication, for the DAO
     * session.
     */
    private final Context mContext;

    /**
     * Number of ad pages inserted into the database during the current
     * downloadPdfInterstitialAdvertises run. It is added to each later ad's requested page so that
     * the ad still lands before the intended original page. For example, with ads for pages 2 and
     * 5, the first goes in at 2 and the count becomes 1, so the second goes in at 6.
     */
    private int mInstertedAdvertisementCount = 0;

    public TWAdvertiseHelper(Context context) {
        mContext = context;
    }

    public void setOnAdvertiseHelperListener(onAdvertiseHelperListener listener) {
        this.listener = listener;
    }

    /**
     * get start up advertise json data
     */
    public void getStartupAdvertise() {
        try {
            // The splash endpoint is resolved through the redirector using the stored download
            // token. A null or empty URL means no splash is configured.
            String url = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorType.ADVERTISE_SPLASH, TWPreferencesHelper.getDownloadToken(mContext), mContext);
            if (url == null || url.length() == 0) {
                // The exception passed here is null, so onApiException implementations must accept
                // a null argument.
                listener.onApiException(null);
            } else {
                // Callbacks run once the async JSON query completes. A parsed advertise goes on to
                // the image download, and a null parse result clears any stored splash.
                RecurrentQueryListener<JSONObject> queryListener = new RecurrentQueryListener<JSONObject>() {

                    @Override
                    public void onQuerySuccess(JSONObject json) {
                        try {
                            Advertise advertise = AdvertiseParser.createSplashAdvertiseWithJson(json, mContext);
                            if (advertise != null) {
                                downloadSplashAdvertiseImage(advertise);
                            } else {
                                removeSplashAdvertise();
                            }
                        } catch (TWApiException e) {
                            // On a parse error, the stored splash is cleared before the error is
                            // reported, so a stale image is not shown with missing data.
                            AdvertiseParser.removeSplashAdvertise(mContext);
                            listener.onApiException(e);
                        }
                    }

                    @Override
                    public void onQueryFailure() {
                        // A failed query also clears the stored splash before reporting.
                        AdvertiseParser.removeSplashAdvertise(mContext);
                        listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
                    }
                };
                TWApiClient client = new TWApiClient(mContext);
                client.executeAsync(url, JSONObject.class, queryListener, false);
            }
        } catch (Exception e) {
            listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
        }
    }

    /**
     * download the splash image locally
     * 
     */
    private void downloadSplashAdvertiseImage(final Advertise advertise) {
        // Downloads the splash image only when the advertise ID differs from the one saved in
        // preferences. A matching ID reports the advertise at once, because the file from the
        // earlier download is reused. The long ID is cast to int before the comparison and before
        // it is saved.
        int newAdvertiseId = (int) advertise.getAdvertiseID();
        int savedAdvertiseId = TWPreferencesHelper.getIntvalue(mContext, "splashAdvertiseId");
        // After removeSplashAdvertise the saved ID is 0, so any non-zero new ID triggers a fresh
        // download.
        if (newAdvertiseId != savedAdvertiseId) {
            String advertiseUrl;
            // Tablets pick the landscape or portrait image from the orientation at fetch time, and
            // phones always take portrait. Only one file is stored, so the orientation at download
            // time decides which image is kept.
            if (TWUtils.isHoneycombTablet(mContext)) {
                if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    advertiseUrl = advertise.getUrlLandscape();
                } else {
                    advertiseUrl = advertise.getUrlPortrait();
                }
            } else {
                advertiseUrl = advertise.getUrlPortrait();
            }
            // The same fixed target file is used for every splash, so a new download replaces the
            // old image.
            File targetFile = FileLocationHelper.splashAdvertiseImage(mContext);
            Log.d(TAG, "download splash " + targetFile);
            Log.e(TAG, "download advertise url " + advertiseUrl);
            // An empty or missing image URL clears the stored splash and reports an error instead
            // of downloading.
            if (advertiseUrl != null && advertiseUrl.length() > 0) {
                try {
                    RecurrentQueryListener<File> queryListener = new RecurrentQueryListener<File>() {

                        @Override
                        public void onQuerySuccess(File file) {
                            // Preferences are written only after the download succeeds, so the
                            // saved ID always refers to an image that was fully fetched. This is
                            // what lets the ID check above skip the download next time.
                            int advertiseDuration = advertise.getDuration();
                            Log.d(TAG, "advertiseDuration " + advertiseDuration);
                            TWPreferencesHelper.saveIntValue(mContext, advertiseDuration, "splashAdvertiseDuration");
                            TWPreferencesHelper.saveIntValue(mContext, (int) advertise.getAdvertiseID(), "splashAdvertiseId");
                            TWPreferencesHelper.saveStringValue(mContext, advertise.getTrackerUrl(), "splashAdvertiseTrackerUrl");
                            TWPreferencesHelper.saveStringValue(mContext, advertise.getTrackingUrl(), "splashAdvertiseTrackingUrl");
                            TWPreferencesHelper.saveStringValue(mContext, advertise.getBackgroundColor(), "splashBackgroundColor");
                            Log.d(TAG, "advertise downloaded");
                            listener.onAdvertiseResult(advertise);
                        }

                        @Override
                        public void onQueryFailure() {
                            Log.d(TAG, "advertise download failed");
                            // A failed download clears the stored splash so the previous ID does
                            // not suppress a retry.
                            AdvertiseParser.removeSplashAdvertise(mContext);
                            listener.onApiException(new TWApiException("advertise download failed", false));
                        }
                    };
                    TWApiClient apiClient = new TWApiClient(mContext);
                    apiClient.executeDownload(advertiseUrl, targetFile, queryListener, "image/");
                } catch (TWApiException e) {
                    Log.d(TAG, "advertise download failed");
                    AdvertiseParser.removeSplashAdvertise(mContext);
                    listener.onApiException(new TWApiException("advertise download failed"));
                }
            } else {
                Log.d(TAG, "advertise url is empty");
                AdvertiseParser.removeSplashAdvertise(mContext);
                listener.onApiException(new TWApiException("advertise url is empty!"));
            }
        } else {
            Log.d(TAG, "we have the latest advertise");
            listener.onAdvertiseResult(advertise);
        }
    }

    /**
     * delete downloaded splash image and reset the preferences
     * 
     */
    private void removeSplashAdvertise() {
        // Deletes the splash image if it is present and zeroes the duration and ID preferences.
        // The tracker URLs and the background color preferences are left untouched.
        Log.d(TAG, "removeSplashAdvertise");
        File targetFile = FileLocationHelper.splashAdvertiseImage(mContext);
        if (targetFile.exists()) {
            targetFile.delete();
        }
        TWPreferencesHelper.saveIntValue(mContext, 0, "splashAdvertiseDuration");
        TWPreferencesHelper.saveIntValue(mContext, 0, "splashAdvertiseId");
        // A null result tells the listener that no splash is available; it is not an error.
        listener.onAdvertiseResult(null);
    }

    public void getLiveNewsAdvertise() {
        // Uses a fixed URL constant instead of the redirector. Whatever the body-XHTML parser
        // returns, including null, is passed to the listener without a check.
        try {
            String url = TWApiClient.ADVERTIE_LIVENEWS_URL;

            RecurrentQueryListener<JSONObject> queryListener = new RecurrentQueryListener<JSONObject>() {

                @Override
                public void onQuerySuccess(JSONObject json) {
                    try {
                        Advertise advertise = AdvertiseParser.parseAdvertiseForBodyXhtml(json, mContext);
                        listener.onAdvertiseResult(advertise);
                    } catch (TWApiException e) {
                        e.printStackTrace();
                        listener.onApiException(e);
                    }
                }

                @Override
                public void onQueryFailure() {
                    // An async query failure is reported with the same generic message used for a
                    // parse failure.
                    listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
                }
            };

            TWApiClient client = new TWApiClient(mContext);
            client.executeAsync(url, JSONObject.class, queryListener, false);
        } catch (TWApiException e) {
            listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
        }
    }

    public void downloadAdvertiseForNewsDetail(String category) {
        // Picks one of four banner URLs from the placement and device type. "bottom" selects the
        // bottom banner, and any other value, including "top", selects the top banner.
        try {
            String url;
            // A null category throws NullPointerException here. Only TWApiException is caught
            // below, so that exception reaches the caller.
            if (category.equals("bottom")) {
                if (TWUtils.isHoneycombTablet(mContext)) {
                    url = TWAppManager.getAdvertiseTabletBannerBottom(mContext);
                } else {
                    url = TWAppManager.getAdvertisePhoneBannerBottom(mContext);
                }
            } else {
                if (TWUtils.isHoneycombTablet(mContext)) {
                    url = TWAppManager.getAdvertisetabletBannerTop(mContext);
                } else {
                    url = TWAppManager.getAdvertisePhoneBannerTop(mContext);
                }
            }

            RecurrentQueryListener<JSONObject> queryListener = new RecurrentQueryListener<JSONObject>() {

                @Override
                public void onQuerySuccess(JSONObject json) {
                    try {
                        // The banner JSON is parsed the same way as the live-news ad, and the
                        // result is passed on without a null check.
                        Advertise advertise = AdvertiseParser.parseAdvertiseForBodyXhtml(json, mContext);
                        listener.onAdvertiseResult(advertise);
                    } catch (TWApiException e) {
                        e.printStackTrace();
                        listener.onApiException(e);
                    }
                }

                @Override
                public void onQueryFailure() {
                    listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
                }
            };

            TWApiClient client = new TWApiClient(mContext);
            client.executeAsync(url, JSONObject.class, queryListener, false);
        } catch (TWApiException e) {
            listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
        }
    }


    /**
     * Returns true only when the remainder modulo 2 is exactly zero. For example, 4.0 gives true,
     * while 3.0 and 2.5 give false.
     */
    boolean isEven(double num) {
        return (num % 2 == 0) ? true : false;
    }

    /**
     * Turns one interstitial JSON object into a stored Advertise and an inserted "Ad" page. It
     * downloads the images, writes the Advertise row and shifts the publication pages. It returns
     * null after reporting the error through the listener when required keys are missing or any
     * step throws.
     */
    private Advertise parsePdfInterstitalAdvertise(JSONObject json, final ContentPackage contentPackage) {
        Advertise advertise = null;

        try {
            // Tablets need both the landscape "src" and "src_portrait" images, and phones need
            // only "src_portrait". Either way an "id" is required.
            if (json.has("id") && ((TWUtils.isHoneycombTablet(mContext)) ? (json.has("src") && json.has("src_portrait")) : json.has("src_portrait"))) {

                Log.d(TAG, "JSON ADVERTISE " + json);

                final String advertiseId = json.getString("id");

                // The target page defaults to 2. optInt returns 0 for a missing or non-numeric
                // value, so 0 also falls back to 2.
                int page = 2;
                if (json.has("page")) {
                    page = json.optInt("page");
                }
                if (page == 0) {
                    page = 2;
                }

                // Finds the main PDF publication of the content package, whose ID is used for the
                // page lookup and for the insertion.
                ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage((int) contentPackage.getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModePDF, mContext);

                TWApplication application = (TWApplication) mContext.getApplicationContext();
                PublicationPageDao publicationPageDao = application.daoSession.getPublicationPageDao();

                PublicationPage rootPublicationPage = publicationPageDao.queryBuilder().where(PublicationPageDao.Properties.PublicationID.eq(publication.getPublicationID()), PublicationPageDao.Properties.PageNumber.eq(page))
                        .limit(1).unique();

                // Offsets by the ads already inserted in this run. For example, a requested page 5
                // after two insertions becomes 7.
                page += mInstertedAdvertisementCount;

                // Each ad gets its own folder under the content package. mkdir creates only the
                // last directory level, so its parent must already exist.
                final File advertiseFilePath = ContentPackageHelper.advertiseFilePathForContentPackageID((int) contentPackage.getContentPackageID(), advertiseId, mContext);

                if (!advertiseFilePath.exists()) {
                    advertiseFilePath.mkdir();
                }

                Log.e(TAG, "ADVERTISE - " + advertiseFilePath.getAbsolutePath());

                // The landscape image is downloaded with executeDownloadSync. Its callbacks only
                // log, so a failed download does not stop the Advertise from being created.
                if (json.has("src")) {
                    final String imageUrl = json.getString("src");
                    RecurrentQueryListener<File> queryListener = new RecurrentQueryListener<File>() {

                        @Override
                        public void onQuerySuccess(File result) {
                            Log.d(TAG, "OK");
                        }

                        @Override
                        public void onQueryFailure() {
                            Log.d(TAG, "Failed");
                        }
                    };

                    TWApiClient client = new TWApiClient(mContext);
                    File advertiseOutputFile = ContentPackageHelper.advertiseImageFilePath(advertiseFilePath, advertiseId, false);
                    client.executeDownloadSync(imageUrl, advertiseOutputFile, queryListener, "image/");

                    // create thumbnail here
                    final File advertiseOutputFile2 = advertiseOutputFile;
                    // The 160 by 225 JPEG thumbnail is made on a separate thread. This method can
                    // therefore return before the thumbnail exists, and a thumbnail failure is
                    // only logged.
                    new Thread("resizer thread - contentPackageId, publicationPageID: " + (int) contentPackage.getContentPackageID() + "," + advertiseId) {
                        public void run() {
                            try {
                                File outputFileJPEGThumb = ContentPackageHelper.advertiseImageThumbFilePath(advertiseFilePath, advertiseId, false);
                                ScalingUtilities.saveThumbnailToFile(advertiseOutputFile2.getAbsolutePath(), outputFileJPEGThumb.getAbsolutePath(), 160, 225, Bitmap.CompressFormat.JPEG);
                            } catch (IOException e) {
                                Log.e(TAG, "advertisement image thumbnail creation failed: " + advertiseId);
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }

                if (json.has("src_portrait")) {
                    final String imageUrl = json.getString("src_portrait");
                    RecurrentQueryListener<File> queryListener = new RecurrentQueryListener<File>() {

                        @Override
                        public void onQuerySuccess(File result) {
                            Log.d(TAG, "OK");
                        }

                        @Override
                        public void onQueryFailure() {
                            Log.d(TAG, "Failed");
                        }
                    };

                    TWApiClient client = new TWApiClient(mContext);

                    // The portrait image and its thumbnail use the same folder, with the portrait
                    // flag set to true to pick the file names.
                    final File advertiseOutputFilePortrait = ContentPackageHelper.advertiseImageFilePath(advertiseFilePath, advertiseId, true);
                    client.executeDownloadSync(imageUrl, advertiseOutputFilePortrait, queryListener, "image/");

                    // create thumbnail here
                    new Thread("resizer thread - contentPackageId, publicationPageID: " + (int) contentPackage.getContentPackageID() + "," + advertiseId) {
                        public void run() {
                            try {
                                File outputFileJPEGThumb = ContentPackageHelper.advertiseImageThumbFilePath(advertiseFilePath, advertiseId, true);
                                ScalingUtilities.saveThumbnailToFile(advertiseOutputFilePortrait.getAbsolutePath(), outputFileJPEGThumb.getAbsolutePath(), 160, 225, Bitmap.CompressFormat.JPEG);
                            } catch (IOException e) {
                                Log.e(TAG, "advertisement image thumbnail creation failed: " + advertiseId);
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }

                // create the advertise entity
                AdvertiseDao advertiseDao = application.daoSession.getAdvertiseDao();
                // Both images have already been downloaded by this point. A non-numeric ID throws
                // NumberFormatException in Long.valueOf, which the outer catch reports before
                // returning null.
                if (advertiseId != null && advertiseId.length() > 0) {
                    advertise = new Advertise(Long.valueOf(advertiseId));

                    String url = null;

                    if (json.has("url")) {
                        url = json.getString("url");
                    }

                    // The landscape click-through URL is "url", or null when that key is absent.
                    advertise.setUrl(url);

                    // The portrait click-through falls back to "url" when "url_portrait" is
                    // missing or empty. For example, url "a" with url_portrait "" gives portrait
                    // "a", and url_portrait "b" gives "b".
                    if (json.has("url_portrait")) {
                        String urlPortrait = json.getString("url_portrait");
                        if (!urlPortrait.equals("")) {
                            url = urlPortrait;
                        }

                        advertise.setUrlPortraitClickThrough(url);
                    } else {
                        advertise.setUrlPortraitClickThrough(url);
                    }

                    if (json.has("campaign_name")) {
                        advertise.setCampaignName(json.getString("campaign_name"));
                    }

                    if (json.has("isHTML")) {
                        // The type is set to "html" only when isHTML is true; otherwise it stays
                        // at the entity's default.
                        if (json.getBoolean("isHTML")) { // html
                            advertise.setType("html");
                        }
                    }

                    if (json.has("tracker")) {
                        advertise.setTrackerUrl(json.getString("tracker"));
                    }

                    if (json.has("trackingUrl")) {
                        advertise.setTrackingUrl(json.getString("trackingUrl"));
                    }

                    // insertOrReplace means a repeated ad ID overwrites its earlier row instead of
                    // failing.
                    advertiseDao.insertOrReplace(advertise);

                    // The page passed here is already offset by the earlier insertions in this
                    // run.
                    insertPdfAdvertise(page, advertiseId, (int) publication.getPublicationID());
                } else {
                    listener.onApiException(new TWApiException("no valid advertise id", false));
                }

            } else {
                listener.onApiException(new TWApiException("no src or src_portrait in advertise", false));
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onApiException(new TWApiException(e.getMessage(), false));
            advertise = null;
        }

        return advertise;
    }

    public void downloadPdfInterstitialAdvertises(final ContentPackage contentPackage) {
        // The offset counter starts over for each content package download, so offsets from an
        // earlier run do not carry over.
        mInstertedAdvertisementCount = 0;

        String url = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorType.ADVERTISE_REPLICA_INTERSTITIAL, contentPackage.getDownloadToken(), mContext);

        // When enabled, the publication date is added to the URL as an extra path segment
        // formatted as four-digit year, month and day.
        if (TWAppManager.enableDataOnReplicaInterstitial(mContext)) {
            url = url + "/" + ContentPackageHelper.getFormattedPubicationDateWithPattern(contentPackage.getContentPackagePublicationDate(), "yyyyMMdd", mContext);
        }

        String jsonResult = null;

        try {
            // Fetch errors are only printed. jsonResult then stays null and the "no advertise
            // available" branch reports the failure.
            TWApiClient client = new TWApiClient(mContext);
            jsonResult = client.execute(url, String.class);
        } catch (TWApiException e1) {
            e1.printStackTrace();
        }

        if (jsonResult != null && jsonResult.length() > 0) {
            try {
                // The first JSON value is read to tell whether the server returned a single ad
                // object or an array of ads.
                Object json = new JSONTokener(jsonResult).nextValue();

                if (json instanceof JSONObject) {
                    Log.d(TAG, "advertise is an object");

                    JSONObject jsonObj;
                    jsonObj = new JSONObject(jsonResult);
                    Advertise advertise = parsePdfInterstitalAdvertise(jsonObj, contentPackage);

                    // Success is reported with a null result rather than the parsed advertise,
                    // because the ad has already been stored in the database.
                    if (advertise != null) {
                        listener.onAdvertiseResult(null);
                    } else {
                        listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - no advertise", false));
                    }
                } else {
                    Log.d(TAG, "advertise is an array");

                    // The else branch covers every non-object value. A bare string or number makes
                    // this constructor throw, which the catch below reports.
                    JSONArray jsonArray = new JSONArray(jsonResult);
                    if (jsonArray != null && jsonArray.length() > 0) {

                        ArrayList<TWTempAdvertise> twAdvertises = new ArrayList<TWTempAdvertise>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            TWTempAdvertise twAdvertise = new TWTempAdvertise(obj);
                            twAdvertises.add(twAdvertise);
                        }

                        // Sorting ascending by page is what makes the counter offset correct: each
                        // insertion shifts only pages at or after it. For example, server order 5,
                        // 2 becomes 2, 5; the ad for 2 goes in first, and the ad for 5 is placed
                        // at 6, before the shifted original page 5.
                        Collections.sort(twAdvertises, new Comparator<TWTempAdvertise>() {
                            @Override
                            public int compare(TWTempAdvertise lhs, TWTempAdvertise rhs) {
                                // Ads with the same page keep their server order, because
                                // Collections.sort is stable.
                                Integer lPage = new Integer(lhs.getPage());
                                Integer rPage = new Integer(rhs.getPage());
                                return lPage.compareTo(rPage);
                            }
                        });

                        // On the array path, completion is reported once after the loop. Each item
                        // reports its own failure through parsePdfInterstitalAdvertise and the loop
                        // continues with the next item.
                        for (int i = 0; i < twAdvertises.size(); i++) {
                            TWTempAdvertise twAdvertise = twAdvertises.get(i);
                            JSONObject json2;
                            json2 = twAdvertise.getJsonObject();
                            parsePdfInterstitalAdvertise(json2, contentPackage);
                        }
                        listener.onAdvertiseResult(null);

                    } else {
                        listener.onApiException(new TWApiException("AdvertiseHelper - Parsing error - json is null", false));
                    }
                }
            } catch (Exception e) {
                // Any exception from parsing, sorting or insertion ends the run with a single
                // error report.
                listener.onApiException(new TWApiException("advertise error: " + e.getMessage(), false));
            }
        } else {
            listener.onApiException(new TWApiException("AdvertiseHelper - no advertise available", false));
        }
    }

    public void downloadToInterstitialAdvertise(final ContentPackage contentPackage) {
        // Resolves the interstitial endpoint with the content package's download token and fetches
        // the array directly. For each ad that has a "page", it writes the ad's files into a
        // per-ad folder and inserts the ad into the publication JSON file.
        String url = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorType.ADVERTISE_NEXTGEN_INTERSTITIAL, contentPackage.getDownloadToken(), mContext);

        try {
            TWApiClient client = new TWApiClient(mContext);
            JSONArray jsonArray = client.execute(url, JSONArray.class);

            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    // Items without "page" report an error and the loop carries on. Success is
                    // still reported once after the loop, so the listener can get both errors and
                    // a result in one run.
                    if (json.has("page")) {

                        // A missing "id" or "src" makes getString throw, and the outer catch then
                        // ends the whole loop with one error.
                        String advertiseId = json.getString("id");

                        int contentPackageId = (int) contentPackage.getContentPackageID();

                        // Uses the same per-ad folder layout as the PDF interstitials; mkdir needs
                        // the parent directory to exist.
                        File advertiseFilePath = ContentPackageHelper.advertiseFilePathForContentPackageID(contentPackageId, advertiseId, mContext);

                        if (!advertiseFilePath.exists()) {
                            advertiseFilePath.mkdir();
                        }

                        final String imageUrl = json.getString("src");
                        RecurrentQueryListener<File> queryListener = new RecurrentQueryListener<File>() {

                            @Override
                            public void onQuerySuccess(File result) {
                            }

                            @Override
                            public void onQueryFailure() {
                                Log.d(TAG, "Failed");
                            }
                        };

                        // The image is saved as image.jpg in the ad folder. Its callbacks only
                        // log, so a failed image download does not skip the remaining files.
                        client.executeDownload(imageUrl, new File(advertiseFilePath, "image.jpg"), queryListener, "image/");

                        String html = null;
                        if (json.has("bodyXhtml")) {
                            html = json.getString("bodyXhtml");
                        }
                        // index.html is always written, with html left null when "bodyXhtml" is
                        // absent.
                        File htmlFile = new File(advertiseFilePath, "index.html");
                        FileUtility.writeFileToSDCard(html, htmlFile);

                        String html5 = null;
                        if (json.has("html5")) {
                            html5 = json.getString("html5");
                            if (html5 != null && html5.length() > 0) {
                                // index5.html, tracker, tracker2 and url are written only when
                                // their keys hold non-empty strings.
                                File html5File = new File(advertiseFilePath, "index5.html");
                                FileUtility.writeFileToSDCard(html5, html5File);
                            }
                        }

                        String tracker = null;
                        if (json.has("tracker")) {
                            tracker = json.getString("tracker");
                            if (tracker != null && tracker.length() > 0) {
                                File trackerFile = new File(advertiseFilePath, "tracker");
                                FileUtility.writeFileToSDCard(tracker, trackerFile);
                            }
                        }

                        String tracker2 = null;
                        if (json.has("trackingUrl")) {
                            tracker2 = json.getString("trackingUrl");
                            if (tracker2 != null && tracker2.length() > 0) {
                                File tracker2File = new File(advertiseFilePath, "tracker2");
                                FileUtility.writeFileToSDCard(tracker2, tracker2File);
                            }
                        }

                        String urlString = null;
                        if (json.has("url")) {
                            urlString = json.getString("url");
                            if (urlString != null && urlString.length() > 0) {
                                File urlFile = new File(advertiseFilePath, "url");
                                FileUtility.writeFileToSDCard(urlString, urlFile);
                            }
                        }

                        // The night-edition flag picks which publication JSON file receives the ad
                        // pages.
                        boolean isNightEdition = TWAppManager.isNightEdition(mContext);
                        final File publicationFile = ContentPackageHelper.publicationFileForContentPackageId((int) contentPackage.getContentPackageID(), mContext, isNightEdition);
                        if (publicationFile != null) {

                            // this function is editing the publication json
                            // file to add the advertise to the pages
                            insertAdvertise(json.getInt("page"), json.getInt("id"), publicationFile);
                        } else {
                            listener.onApiException(new TWApiException("no valid publication json file"));
                        }
                    } else {
                        listener.onApiException(new TWApiException("no page in advertise"));
                    }

                }

                listener.onAdvertiseResult(null);
            } else {
                listener.onApiException(new TWApiException("AdvertiseHelper - empty JSON result returned", false));
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onApiException(new TWApiException(e.getMessage()));
        }
    }

    public void downloadAdvertiseForTONightEdition(final ContentPackage contentPackage) {
        // Uses the same interstitial endpoint as downloadToInterstitialAdvertise, but stores the
        // images in the content package directory and lists the ads in interstitial.json instead
        // of editing the publication file.
        String url = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorType.ADVERTISE_NEXTGEN_INTERSTITIAL, contentPackage.getDownloadToken(), mContext);

        // A missing endpoint is reported as an error before any request is made.
        if (url == null || url.isEmpty()) {
            listener.onApiException(new TWApiException("no advertise setup"));
        } else {
            try {
                TWApiClient client = new TWApiClient(mContext);
                JSONArray jsonArray = client.execute(url, JSONArray.class);

                ArrayList<TWAdvertise> advertises = new ArrayList<TWAdvertise>();

                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        if (json.has("page")) {
                            // Each ad with a "page" is wrapped in TWAdvertise, which also supplies
                            // the file name for the portrait image.
                            TWAdvertise twAdvertise = new TWAdvertise(json);

                            File advertiseFilePath = TWDownloadFileManager.getContentDirectoryForContentPackageId(mContext, (int) contentPackage.getContentPackageID());

                            // A missing "src_portrait" makes getString throw, and the catch below
                            // ends the whole loop with one error.
                            final String imageUrl = json.getString("src_portrait");
                            if (imageUrl != null) {
                                RecurrentQueryListener<File> queryListener = new RecurrentQueryListener<File>() {

                                    @Override
                                    public void onQuerySuccess(File result) {
                                        Log.d(TAG, "advertise downloaded");
                                    }

                                    @Override
                                    public void onQueryFailure() {
                                        Log.w(TAG, "Failed ");
                                    }
                                };

                                // The download callbacks only log, so an ad is added to the list
                                // even if its image fails to download.
                                client.executeDownload(imageUrl, new File(advertiseFilePath, twAdvertise.getImagePortraitFilename()), queryListener, "image/");
                                advertises.add(twAdvertise);
                            }
                        }
                    }

                    // The collected ads are serialized with Gson into interstitial.json in the
                    // content directory. On this success path the method returns without calling
                    // the listener; only errors are reported.
                    Gson gson = new Gson();
                    String jsonAdvertises = gson.toJson(advertises);

                    File advertiseFilePath = TWDownloadFileManager.getContentDirectoryForContentPackageId(mContext, (int) contentPackage.getContentPackageID());
                    File jsonFile = new File(advertiseFilePath, "interstitial.json");
                    FileUtility.writeFileToSDCard(jsonAdvertises, jsonFile);
                } else {
                    listener.onApiException(new TWApiException("AdvertiseHelper - empty JSON result returned", false));
                }
            } catch (Exception e) {
                e.printStackTrace();
                listener.onApiException(new TWApiException(e.getMessage()));
            }
        }
    }

    /**
     * insert advertise page into the database
     * 
     */
    private void insertPdfAdvertise(int page, String advertiseId, int publicationId) {
        Log.e(TAG, "ADVERTISE - insertPdfAdvertise  " + page + ", advertiseId " + advertiseId + ",publicationId: " + publicationId);

        TWApplication application = (TWApplication) mContext.getApplicationContext();
        // Gets the page DAO from the application's DAO session, the same one
        // parsePdfInterstitalAdvertise uses.
        PublicationPageDao publicationPageDao = application.daoSession.getPublicationPageDao();

        // update the publication pages following the advertise
        List<PublicationPage> pubPagesAfterAdvertise = publicationPageDao.queryBuilder().where(PublicationPageDao.Properties.PublicationID.eq(publicationId), PublicationPageDao.Properties.PageNumber.ge(page))
                .list();

        for (PublicationPage publicationPage : pubPagesAfterAdvertise) {
            // Existing pages at or after the target move up by one, because the target page was
            // already offset by the caller. For example, with page 6, a page numbered 7 becomes 8.
            publicationPage.setPageNumber(publicationPage.getPageNumber() + 1);
            publicationPageDao.update(publicationPage);
        }

        // create and insert publicationPage for advertisement
        PublicationPage adPage = new PublicationPage();

        // The page ID is the sum of the publication ID and the ad ID. For example, publication
        // 1000 with ad 37 gives 1037.
        long pubPageId = publicationId + Long.valueOf(advertiseId);
        adPage.setPublicationPageID(pubPageId); // set the unique advertise ID
        adPage.setPublicationID(Long.valueOf(publicationId)); // link to the publication
        adPage.setPageNumber(page);
        // The ad ID doubles as the page label, and the "Ad" category marks the page as an
        // advertisement.
        adPage.setPageLabel(advertiseId);
        adPage.setPageCategory("Ad");
        adPage.setPDFDownloaded(true);
        // insertOrReplace lets a re-run for the same publication and ad reuse the same page ID.
        publicationPageDao.insertOrReplace(adPage);

        // The count is incremented once the ad page has been inserted.
        mInstertedAdvertisementCount++;

    }

    /**
     * insert the advertise page into the publication json file
     * 
     */
    private void insertAdvertise(int page, int advertiseId, File publicationFile) {
        FileInputStream fis = null;
        BufferedReader reader = null;
        String readString;
        try {
            fis = new FileInputStream(publicationFile);
            reader = new BufferedReader(new InputStreamReader(fis));

            String publicationString = new String();
            StringBuffer buffer = new StringBuffer();

            // Lines are joined without separators. This is enough for parsing JSON but drops any
            // line breaks the file had.
            while ((readString = reader.readLine()) != null) {
                buffer.append(readString);
            }

            JSONObject jsonObj = new JSONObject(buffer.toString());

            DownloadHelperParser parser = new DownloadHelperParser(mContext);
            ArrayList<PublicationPage> pubPages = parser.publicationPagesForContentpackageId(jsonObj);

            for (PublicationPage publicationPage : pubPages) {
                // Pages numbered at or after the target move up by one. For example, with target
                // 3, pages 3 and 4 become 4 and 5.
                if (publicationPage.getPageNumber() >= page) {
                    publicationPage.setPageNumber(publicationPage.getPageNumber() + 1);
                }
            }

            PublicationPage advertisePage = new PublicationPage();
            advertisePage.setPageCategory("Ad");
            advertisePage.setPageNumber(page);
            advertisePage.setPublicationPageID(advertiseId);
            // The ad goes in at list index page - 1, so the list is taken to be ordered by page
            // number. For example, page 3 lands at index 2. A page below 1 or above size + 1
            // throws IndexOutOfBoundsException, which the catch reports.
            pubPages.add(page - 1, advertisePage);

            // The rebuilt JSON holds only PublicationId and, for each page, its category, number
            // and ID. Any other keys in the original file are not written back.
            JSONObject publicationXml = new JSONObject();

            publicationXml.put("PublicationId", jsonObj.get("PublicationId"));
            JSONArray pubPagesJson = new JSONArray();

            for (int i = 0; i < pubPages.size(); i++) {
                JSONObject pub = new JSONObject();

                pub.put("PageCategory", pubPages.get(i).getPageCategory());
                pub.put("PageNumber", pubPages.get(i).getPageNumber());
                pub.put("PublicationPageId", pubPages.get(i).getPublicationPageID());

                pubPagesJson.put(pub);
            }

            publicationXml.put("PublicationPages", pubPagesJson);

            // The old file is deleted first. Opening the FileWriter in append mode on the missing
            // file then starts it empty, so the new content replaces the old.
            publicationFile.delete();
            BufferedWriter out = new BufferedWriter(new FileWriter(publicationFile, true));
            out.write(publicationXml.toString());
            out.close();
        } catch (Exception e) {
            // Parse and write errors are reported to the listener, and the caller's loop goes on
            // to its next ad.
            listener.onApiException(new TWApiException("AdvertiseHelper - " + e.getMessage()));
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                listener.onApiException(new TWApiException("AdvertiseHelper  - " + e.getMessage()));
            }
        }
    }

    /**
     * advertise helper listener class
     * 
     */
    public static abstract class onAdvertiseHelperListener {
        public abstract void onAdvertiseResult(Advertise advertise);

        public abstract void onApiException(TWApiException exception);
    }

}
