/*
 * Opens a server session and spreads the returned session data across preferences, a content
 * database and the file system. openNewSession gathers device, app and screen details into a JSON
 * request, sends it to the OpenSession endpoint through TWApiClient, and passes the reply to
 * openNewSessionFinished. That method reads user profiles, credits, configuration URLs, update
 * flags, channel products and publication title data, saving each into TWPreferencesHelper. The
 * front list of the first publication title goes to insertFrontlistInDatabase, which rewrites the
 * "image/front" content rows and clears the cached front list images when the stored list differs
 * from the server's.
 */
package com.ixtazo.twpublishing.api.parser;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.analytics.TWDreAnalyticsAsync;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.model.TWChannelProduct;
import com.ixtazo.twpublishing.api.model.TWChannelProducts;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.helper.HomeImagesHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens sessions and stores the returned session data.
 */
public class TWSessionHelperParser {


    private final static String TAG = "TWSessionHelperParser";
    /**
     * Used for package info, settings, resources and preferences, and cast to an Activity, Service
     * or TWApplication to reach the application object.
     */
    private final Context mContext;

    /**
     * The context must belong to an app whose application object is a TWApplication, because
     * insertFrontlistInDatabase casts getApplicationContext() to that type.
     */
    public TWSessionHelperParser(Context context) {
        mContext = context;
    }

    /**
     * Open a new session on the network and store the received session context in the preferences.
     *
     * @return true if the session is created or the response is empty, false if the server returned a return code
     * or the request could not be built.
     */
    public boolean openNewSession() throws TWApiException {

        try {

            // A PackageManager.NameNotFoundException or JSONException thrown while building or
            // sending the request is printed and turns into a false return, while a TWApiException
            // from the client or the reply parser reaches the caller.
            TWApiClient client = new TWApiClient(mContext);

            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String version = pInfo.versionName;
            String osVersion = android.os.Build.VERSION.RELEASE;
            final String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Screen size falls back to 0 by 0 when the context is neither an Activity nor a
            // Service. For example, a plain application context leaves app null and sends "0x0".
            int screen_width = 0;
            int screen_heght = 0;

            // A failed cast of the application object is reported to Crashlytics and does not stop
            // the session request. The zero sizes are kept in that case.
            try {

                TWApplication app = null;
                if (mContext instanceof Activity) {
                    app = (TWApplication) ((Activity) mContext).getApplication();
                }
                if (mContext instanceof Service) {
                    app = (TWApplication) ((Service) mContext).getApplication();
                }
                if (app != null) {
                    screen_width = app.getDeviceWidth();
                    screen_heght = app.getDeviceHeight();
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            JSONObject data = new JSONObject();
            data.put("Version", version);
            data.put("OsVersion", osVersion);
            // The user id saved by the previous successful session is sent back here, so each
            // session reuses the id stored at the end of openNewSessionFinished.
            data.put("UserId", TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID"));
            data.put("DeviceReference", android_id);
            String deviceIdentifier = TWUtils.deviceIdentifier(mContext);
            data.put("Device", deviceIdentifier);

            // Width and height are joined with an "x", so 1080 and 1920 give "1080x1920".
            data.put("ScreenSize", screen_width + "x" + screen_heght);
            data.put("UserAgent", Build.MANUFACTURER + " " + Build.MODEL);
            data.put("Brand", Build.MANUFACTURER);
            data.put("Model", Build.MODEL);

            data.put("ConfigurationType", "Production");

            JSONObject result = client.execute(TWApiClient.getApiUrl(mContext), "Session/SessionService.svc/json/OpenSession", data);
            // The reply is handed on unchanged, so the boolean result and any TWApiException come
            // straight from the parser.
            return openNewSessionFinished(result);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true for a null reply and false when ReturnCode holds any non-null value, and stores
     * nothing in either case. A missing key or a wrongly typed value raises JSONException, which
     * is rethrown as TWApiException. Preferences are written step by step, so a failure part way
     * through can leave the URL, tag and product values saved while the session and user values
     * from the end of the method are not.
     */
    private boolean openNewSessionFinished(JSONObject object) throws TWApiException {

        Log.d(TAG, "openNewSessionFinished " + object);
        int sessionID;
        int userID;
        int nbrFreeDownloads;
        int nbrFreeCredits;
        boolean technical;
        boolean preview;
        boolean forceUpdate;
        boolean suggestUpdate;
        String supportedProducts = null;
        String supportedNumeo = null;
        String gtmTag = null;

        if (object != null) {

            try {
                // ReturnCode must be present; a missing key throws and ends as a TWApiException
                // rather than a false return.
                if (object.get("ReturnCode") == JSONObject.NULL) {
                    JSONObject appDataObject = object.getJSONObject("AppData");
                    JSONObject sessionInfoObject = object.getJSONObject("SessionInfo");
                    JSONObject appConfigDataObject = object.getJSONObject("AppConfigData");
                    JSONObject userDataObject = object.getJSONObject("UserData");
                    JSONObject productDataObject = object.getJSONObject("ProductData");

                    // GET UserData
                    String profilekey;
                    // Only the UserProfiles entry is used. Each profile is a Key/Value pair, and
                    // when a key repeats, the later value overwrites the earlier one. Profiles
                    // that are absent leave their variable null, and null is what gets stored at
                    // the end.
                    Iterator<?> keys = userDataObject.keys();
                    while (keys.hasNext()) {
                        profilekey = (String) keys.next().toString();

                        if (profilekey.equals("UserProfiles")) {
                            JSONArray profileArray = userDataObject.getJSONArray(profilekey);
                            for (int i = 0; i < profileArray.length(); i++) {
                                JSONObject jsonObject = profileArray.getJSONObject(i);
                                if ("Regio".equals(jsonObject.getString("Key"))) {
                                    jsonObject.getString("Value");
                                }
                                if ("SupportedProducts".equals(jsonObject.getString("Key"))) {
                                    supportedProducts = jsonObject.getString("Value");
                                }
                                if ("SupportedNumeo".equals(jsonObject.getString("Key"))) {
                                    supportedNumeo = jsonObject.getString("Value");
                                }
                                if ("GtmTag".equals(jsonObject.getString("Key"))) {
                                    gtmTag = jsonObject.getString("Value");
                                }
                            }
                        }
                    }

                    // get ER tag parameter
                    String newErTag = "";
                    // A missing or JSON null ErTag is treated as the empty string, so it is
                    // compared against the stored tag like any other value.
                    if (appConfigDataObject.has("ErTag") && !appConfigDataObject.isNull("ErTag")) {
                        newErTag = appConfigDataObject.getString("ErTag");
                    }
                    String currentErTag = TWPreferencesHelper.getStringValue(mContext, "UD_ERTAG");
                    boolean erReInitHappened = false;
                    // A changed tag is only detected and saved when a tag is already stored, and
                    // the comparison ignores case, so "AbC" and "abc" count as equal.
                    if (currentErTag != null && !currentErTag.toLowerCase().equalsIgnoreCase(newErTag)){
                        TWPreferencesHelper.saveStringValue(mContext, newErTag, "UD_ERTAG");

                        // The flag records that analytics has already been reinitialised, so a URL
                        // change later in this same reply does not trigger a second reinit.
                        if (TWDreAnalyticsAsync.isDreAnalyticsEnabled(mContext))
                        {
                            erReInitHappened = true;
                            TWDreAnalyticsAsync.reinit();
                        }
                    }

                    JSONObject defaultUrlsObject = appConfigDataObject.getJSONObject("DefaultUrls");
                    if (defaultUrlsObject != null)
                    {
                        // getString throws when ApiUrl is missing, which ends the parse as a
                        // TWApiException. An empty value leaves the stored URL untouched.
                        String newApiUrl = defaultUrlsObject.getString("ApiUrl");
                        String currentAPiUrl = TWApiClient.getApiUrl(mContext);

                        Log.d(TAG, "newApiUrl " + newApiUrl + " currentAPiUrl " + currentAPiUrl);
                        if (newApiUrl != null && newApiUrl.length() > 0)
                        {
                            // The new URL is saved under UD_APIURL only when it differs from the
                            // current one, ignoring case.
                            if (!newApiUrl.toLowerCase().equalsIgnoreCase(currentAPiUrl))
                            {
                                TWPreferencesHelper.saveStringValue(mContext, newApiUrl, "UD_APIURL");
                                if (TWDreAnalyticsAsync.isDreAnalyticsEnabled(mContext) && !erReInitHappened)
                                {
                                    TWDreAnalyticsAsync.reinit();
                                }
                            }
                        }
                        // An empty bucket URL falls back to the free_content_bucket_url string
                        // resource, so UD_FREECONTENTBUCKETURL is written on every successful
                        // reply.
                        String newFreeContentBucketUrl =  defaultUrlsObject.getString("FreeContentBucketUrl");
                        if (newFreeContentBucketUrl == null || newFreeContentBucketUrl.isEmpty()){
                            String defaultFreeContentBucketUrl = mContext.getResources().getString(R.string.free_content_bucket_url);
                            TWPreferencesHelper.saveStringValue(mContext, defaultFreeContentBucketUrl, "UD_FREECONTENTBUCKETURL");
                        } else {
                            TWPreferencesHelper.saveStringValue(mContext, newFreeContentBucketUrl, "UD_FREECONTENTBUCKETURL");
                        }

                    }

                    // GET SessionInfo
                    sessionID = sessionInfoObject.getInt("SessionId");
                    // The session and user ids are held in locals here and only written to
                    // preferences at the end, after every other section has parsed.
                    userID = sessionInfoObject.getInt("UserId");


                    technical = userDataObject.getBoolean("Technical");
                    preview = userDataObject.getBoolean("Preview");
                    JSONArray userCreditsArray = userDataObject.getJSONArray("UserCredits");

                    // Both counts start at zero, so a credit type missing from UserCredits is
                    // stored as 0.
                    nbrFreeDownloads = 0;
                    nbrFreeCredits = 0;

                    // When a credit type appears more than once, the last entry wins, and unknown
                    // type ids are ignored. For example, [{1,3},{2,10}] gives 3 free downloads and
                    // 10 credits.
                    for (int i = 0; i < userCreditsArray.length(); i++) {

                        JSONObject userCredit = userCreditsArray.getJSONObject(i);
                        int creditTypeID = userCredit.getInt("CreditTypeId");
                        int nbrCredits = userCredit.getInt("Credits");

                        // 1 = free downloads, 2 = credits
                        switch (creditTypeID) {
                            case 1:
                                nbrFreeDownloads = nbrCredits;
                                break;
                            case 2:
                                nbrFreeCredits = nbrCredits;
                                break;
                            default:
                                break;
                        }
                    }


                    forceUpdate = appDataObject.getBoolean("ForceUpdate");
                    suggestUpdate = appDataObject.getBoolean("AskForUpdate");

                    // Store the communication message in the preferences
                    JSONArray communicationObject = appDataObject.getJSONArray("Communication");
                    // Only the Text of the first Communication entry is kept. An empty array
                    // leaves the previously stored alert text in place.
                    if (communicationObject != null && communicationObject.length() > 0) {
                        JSONObject infoObject = communicationObject.getJSONObject(0);
                        if (infoObject != null) {
                            String communicationText = infoObject.getString("Text");
                            TWPreferencesHelper.saveStringValue(mContext, communicationText, "opensession_service_alert");
                        }
                    }


                    // GET ProductData
                    JSONArray accessProducts = productDataObject.getJSONArray("ChannelSubscriptionProducts");
                    if (accessProducts != null) {
                        // Each channel product is wrapped in TWChannelProduct and saved as one
                        // Gson string under "channelProducts". A JSONException here is caught
                        // locally, so a bad product skips the whole product list but not the rest
                        // of the session data.
                        try {
                            Gson gs = new Gson();
                            TWChannelProducts channels = new TWChannelProducts();
                            ArrayList<TWChannelProduct> channelProductsArray = new ArrayList<TWChannelProduct>();
                            for (int i = 0; i < accessProducts.length(); i++) {
                                channelProductsArray.add(new TWChannelProduct(accessProducts.getJSONObject(i)));
                            }
                            channels.setChannelProducts(channelProductsArray);
                            String channelProducts = gs.toJson(channels);
                            TWPreferencesHelper.saveStringValue(mContext, channelProducts, "channelProducts");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // GET AppConfigData -> frontlist
                    JSONArray publicationTitlesArray = appConfigDataObject.getJSONArray("PublicationTitles");
                    // Inmediately add the first frontlist to the db...
                    if (publicationTitlesArray.length() > 0) {
                        // Only the first publication title supplies the front list written to the
                        // database. The other titles only contribute preference values in the loop
                        // below.
                        JSONObject first = publicationTitlesArray.getJSONObject(0);
                        JSONObject lastPackage = first.getJSONObject("LastContentPackage");
                        // Get the frontlist array with all the images names
                        if (!lastPackage.isNull("FrontList") && lastPackage.get("FrontList") != null) {
                            // getJSONArray throws when ContentItems is missing, which ends the
                            // parse as a TWApiException.
                            JSONObject frontlist = lastPackage.getJSONObject("FrontList");
                            JSONArray facebook = frontlist.getJSONArray("ContentItems");

                            if (facebook != null && facebook.length() > 0) {
                                insertFrontlistInDatabase(facebook);
                            }
                        }


                        // Every title stores its values under keys suffixed with its
                        // DownloadToken. For example, the token "abc" with package id 42 writes 42
                        // under "FrontListCPIDForDToken" plus "abc".
                        for (int i = 0; i < publicationTitlesArray.length(); i++) {
                            JSONObject tempObject = publicationTitlesArray.getJSONObject(i);
                            JSONObject lastContentPackageObject = tempObject.getJSONObject("LastContentPackage");
                            String downloadToken = tempObject.getString("DownloadToken");
                            if (lastContentPackageObject.getClass().equals(JSONObject.class)) {

                                // saving CPid
                                int ContentPackageId = lastContentPackageObject.getInt("ContentPackageId");
                                // A package id of 0 is treated as no package, and nothing is saved
                                // for it.
                                if (ContentPackageId != 0) {
                                    String Key = "FrontListCPIDForDToken" + downloadToken;
                                    TWPreferencesHelper.saveIntValue(mContext, ContentPackageId, Key);
                                }

                                //saving thumbnailid

                                int ThumbnailId = lastContentPackageObject.getInt("ThumbnailId");
                                // The thumbnail id is gated on the package id rather than its own
                                // value, so it is saved only for titles with a non-zero package
                                // id, even when the thumbnail id itself is 0.
                                if (ContentPackageId != 0) {
                                    String Key = "FrontListThumbIDForDToken" + downloadToken;
                                    TWPreferencesHelper.saveIntValue(mContext, ThumbnailId, Key);
                                }

                                // saving Publication id
                                if (!lastContentPackageObject.isNull("FrontList")) {
                                    JSONObject aux = lastContentPackageObject.getJSONObject("FrontList");
                                    if (aux != null) {
                                        // The publication id comes from the first publication
                                        // only. An empty array keeps it at 0, and 0 is not stored.
                                        int publicationID = 0;
                                        JSONArray publicationArray = aux.getJSONArray("Publications");
                                        if (publicationArray != null && publicationArray.length() > 0) {
                                            JSONObject publicationObject = publicationArray.getJSONObject(0);
                                            publicationID = publicationObject.getInt("PublicationId");
                                        }
                                        if (publicationID != 0) {
                                            String Key = "FrontListPBIDForDToken" + downloadToken;
                                            TWPreferencesHelper.saveIntValue(mContext, publicationID, Key);
                                        }
                                    }
                                }

                                // savind PublishTime
                                if (!lastContentPackageObject.isNull("PublishTime")) {
                                    // PublishTime is converted from the "/Date(...)/" form and
                                    // stored as epoch milliseconds.
                                    Date date = JsonDateToDate(lastContentPackageObject.getString("PublishTime"));
                                    String Key = "FrontListPBDateForDToken" + downloadToken;
                                    TWPreferencesHelper.saveLongValue(mContext, date.getTime(), Key);
                                }
                            }
                        }
                    }

                    // These writes go last and use the application context. The user id saved here
                    // is the one that openNewSession sends with the next request.
                    TWPreferencesHelper.saveIntValue(mContext.getApplicationContext(), userID, "UD_USER_ID");

                    TWPreferencesHelper.saveIntValue(mContext.getApplicationContext(), sessionID, "UD_SESSION_ID");
                    TWPreferencesHelper.saveBooleanValue(mContext.getApplicationContext(), technical, "UD_USER_TECHNICAL");
                    TWPreferencesHelper.saveBooleanValue(mContext.getApplicationContext(), preview, "UD_USER_PREVIEW");
                    TWPreferencesHelper.saveIntValue(mContext.getApplicationContext(), nbrFreeDownloads, "UD_NUMBER_FREE_DOWNLOADS");
                    TWPreferencesHelper.saveIntValue(mContext.getApplicationContext(), nbrFreeCredits, "UD_NUMBER_CREDITS");
                    TWPreferencesHelper.saveBooleanValue(mContext.getApplicationContext(), forceUpdate, "UD_FORCE_UPDATE");
                    TWPreferencesHelper.saveBooleanValue(mContext.getApplicationContext(), suggestUpdate, "UD_SUGGEST_UPDATE");
                    TWPreferencesHelper.saveLastSessionUpdateDate(new Date(), mContext);
                    TWPreferencesHelper.saveStringValue(mContext.getApplicationContext(), supportedProducts, "SupportedProducts");
                    TWPreferencesHelper.saveStringValue(mContext.getApplicationContext(), supportedNumeo, "SupportedNumeo");
                    TWPreferencesHelper.saveStringValue(mContext.getApplicationContext(), gtmTag, "GtmTag");

                    // A true result means every section parsed, since any earlier JSONException
                    // would have left the method through the catch below.
                    return true;
                } else {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The message of the JSON error is carried over to the TWApiException.
                throw new TWApiException(e.getMessage());
            }
        } else {
            // A null reply counts as success, but no preferences are changed.
            return true;
        }
    }

    /**
     * The string must start with the six characters "/Date(" followed by exactly 13 millisecond
     * digits. Any timezone offset after them is dropped, so "+0100" has no effect. A shorter
     * number would pull in a non-digit and make Long.valueOf throw NumberFormatException.
     */
    private static Date JsonDateToDate(String json) {
        // get the milliseconds "/Date(1292633157515+0100)/"
        String milis = json.substring(6, 19);
        // cast to long
        long date = Long.valueOf(milis);
        // return date
        return new Date(date);
    }

    /**
     * Replaces the stored front list rows and the front list image directory only when the
     * server's list differs from what is stored. This keeps cached images when nothing has
     * changed.
     */
    private void insertFrontlistInDatabase(final JSONArray array) {

        // An empty array returns early, so the existing rows and images are kept.
        if (array.length() == 0) {
            return;
        }

        TWApplication app = (TWApplication) mContext.getApplicationContext();
        final ContentItemDao contentItemDao = app.daoSession.getContentItemDao();

        boolean insert = true;

        // Loads every row with content type "image/front". This list serves both the comparison
        // and the deletion below.
        List<ContentItem> list = contentItemDao.queryBuilder().where(ContentItemDao.Properties.ContentType.eq("image/front")).list();


        // The lists match only when they have the same length and the same ContentItemId at each
        // position. For example, stored [5,7] against server [5,7] skips the rewrite, while [7,5]
        // or [5,7,9] triggers it.
        if (array.length() == list.size()) {
            insert = false;
            // An entry that fails to parse is skipped, so it does not by itself force a rewrite.
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject jsonObject = array.getJSONObject(i);
                    int contentItemId = jsonObject.getInt("ContentItemId");
                    if (contentItemId != list.get(i).getContentItemId()) {
                        insert = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        // Old rows are deleted first. If that fails, the method returns before the image directory
        // is touched or any new rows are inserted.
        if (insert) {
            try {
                for (ContentItem item : list) {
                    contentItemDao.delete(item);
                }
            } catch (SQLiteException ex) {
                // The SQLite error is logged together with its stack trace.
                Log.e(TAG, "Could not delete frontlist items: " + ex.getMessage(), ex);
                return;
            }

            // Images for the old list are removed. A TWApiException here is only printed, so the
            // new rows are still inserted.
            File frontListImageDir = HomeImagesHelper.frontListImageDirectory(mContext);
            try {
                TWUtils.deleteRecursive(frontListImageDir);
            } catch (TWApiException e) {
                e.printStackTrace();
            }


            // All inserts run inside one DAO transaction through runInTx.
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONObject jsonObject = array.getJSONObject(i);
                            int contentItemId = jsonObject.getInt("ContentItemId");
                            String contentType = jsonObject.getString("ContentType");

                            // Any row with the same id is removed before the insert, whatever its
                            // content type, so that the insert does not collide with an existing
                            // primary key.
                            if (contentItemDao.load((long) contentItemId) != null) {
                                contentItemDao.delete(contentItemDao.load((long) contentItemId));
                            }

                            ContentItem cItem = new ContentItem(contentItemId);
                            cItem.setContentType(contentType);
                            // New rows get a content id of 0.
                            cItem.setContentID(0L);
                            contentItemDao.insert(cItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // Entries whose JSON or argument values are bad are skipped one by one inside the
            // loop. The remaining rows are still inserted in the same transaction.
            app.daoSession.runInTx(r);
        }
    }
}
