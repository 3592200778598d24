/*
 * Builds request URLs and JSON bodies for the publishing backend and runs them through
 * RecurrentAndroidQuery, either blocking via sync() or in the background with a listener. The
 * backend base URL lives in the UD_APIURL preference, which the constructor seeds from resources
 * the first time. Endpoint suffixes from Functions are appended to that base. Session id, user id
 * and app version are read again from preferences and the package manager on each call. Path-style
 * XML requests carry these values as slash-separated segments, while JSON requests post a
 * caller-supplied JSONObject whose common fields getDefaultJsonPostObject supplies. File downloads
 * report their outcome through the onApiClientListener set on the instance.
 */
package com.ixtazo.twpublishing.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.androidquery.util.XmlDom;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery.FileDescription;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery.RecurrentProgressListener;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery.RecurrentQueryListener;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TWApiClient {
    public static final String TAG = "TWApiClient";

    /**
     * Static and overwritten with the advertise live-news resource string every time a TWApiClient
     * is constructed, so it stays null until the first instance exists.
     */
    public static String ADVERTIE_LIVENEWS_URL;

    public TWApiClient(final Context context) {

        this.context = context;
        // A URL already stored in UD_APIURL wins over the resource default; the resource value is
        // written to preferences only when nothing is stored yet, so getApiUrl has a value from
        // then on.
        String apiUrl = TWPreferencesHelper.getStringValue(context, "UD_APIURL");
        if (apiUrl == null) {
            apiUrl = context.getResources().getString(R.string.api_url);
            TWPreferencesHelper.saveStringValue(context, apiUrl, "UD_APIURL");
        }

        ADVERTIE_LIVENEWS_URL = context.getResources().getString(R.string.advertise_livenews_url);
    }

    /**
     * Used for preferences, resources and package info by every request builder below, and handed
     * to each RecurrentAndroidQuery.
     */
    private final Context context;

    /**
     * Receives the outcome of downloadAndSaveFile and downloadAndSaveFreePreviewFile. Their
     * callbacks read this field when the download finishes, not when it starts, so it must be set
     * by then.
     */
    private onApiClientListener listener;

    public void setOnApiClientListener(onApiClientListener listener) {
        this.listener = listener;
    }

    /**
     * Callback pair for the file downloads: onFileDownload on success, onFileFailed on failure;
     * neither receives the file or an error.
     */
    public abstract static class onApiClientListener {
        public abstract void onFileFailed();

        public abstract void onFileDownload();
    }

    /**
     * Names used as JSON keys in POST bodies and as BasicNameValuePair names. getRequestUri keeps
     * only the values of pairs, so for path-style requests the order of pairs matters, not these
     * names.
     */
    public static class Fields {
        public static final String SESSION_ID = "SessionId";
        public static final String USER_ID = "UserId";
        public static final String DOWNLOAD_TOKEN = "DownloadToken";
        public static final String ORDER_ID = "OrderId";
        public static final String SUBSCRIPTION_EMAIL = "Email";
        public static final String SUBSCRIPTION_PASSWORD = "Password";
        public static final String VERSION = "Version";
        public static final String DOWNLOAD_ID = "DownloadId";

        public static final String ITUNES_PRODUCT_ID = "iTunesproductid";
        public static final String SUBSCRIPTION_ID = "SubscriptionId";
        public static final String SUBSCRIPTION_TYPE = "SubscriptionType";

        public static final String DOWNLOAD_STATUS = "DownloadStatus";

        public static final String DOWNLOAD_CONTENTPACKAGE_ID = "ContentPackageId";
        public static final String DOWNLOAD_PAYMENTCONFIRMATION_REFERENCE = "PaymentConfirmationReference";
        public static final String DOWNLOAD_PAYMENTREFERENCE = "PaymentReference";
        public static final String DOWNLOAD_PAYMENTMETHOD = "PaymentMethod";

        public static final String DOWNLOAD_PUBLICATION_PAGE_ID = "PublicationPageId";
        public static final String DOWNLOAD_PUBLICATION_ID = "PublicationId";
        public static final String DOWNLOAD_CONTENT_ITEM_ID = "ContentItemId";

        public static final String DOWNLOAD_PUBLICATION_STATUS_HISTORY = "DownloadPublicationStatusHistory";

        public static final String DOWNLOAD_PUBLICATION_IMAGE_WIDTH = "Width";
        public static final String DOWNLOAD_PUBLICATION_IMAGE_HEIGHT = "Height";
        public static final String AUTHENTICATION_PROVIDER = "AuthenticationProvider";

        public static final String FORCE_REFRESH = "ForceRefresh";

        public static final String DEVICE = "Device";
    }

    /**
     * Endpoint suffixes appended to the base URL from getApiUrl; entries ending in "/" expect
     * further path segments, and those ending in "?" expect a query string.
     */
    public static class Functions {
        public static final String SEND_PASSWORD = "SendPassword.xhtml?";

        public static final String REPORT_OPEN_NEWSPAPER = "reportOpenNewspaper.xhtml?";
        public static final String PHONE_SPEED_DETECTION = "Data/DataService.svc/GetProfileValues/AndroidPhoneSpeedDetection";
        public static final String TABLET_SPEED_DETECTION = "Data/DataService.svc/GetProfileValues/AndroidTabletSpeedDetection";
        public static final String SHARING_TEMPLATES = "Data/DataService.svc/GetSharingTemplate/";
        public static final String REPLICA_SHARE_URL = "Data/DataService.svc/GetProfileValues/WebappReplicaShareUrl";
        public static final String NEXTGEN_SHARE_URL = "Data/DataService.svc/GetProfileValues/WebappNextgenShareUrl";
        public static final String AUTHENTICATE_PROVIDER = "Data/DataService.svc/GetProfileValues/AuthenticationProviders";
        public static final String ADDITIONAL_DOWNLOAD_TOKENS = "Data/DataService.svc/GetProfileValues/AdditionalDownloadTokens";

        public static final String OPEN_NEW_SESSION = "Session/SessionService.svc/json/OpenSession";
        public static final String STORE_USER_PROFILES = "Session/SessionService.svc/json/StoreUserProfiles";
        public static final String GET_PROFILES_BY_TYPE = "Session/SessionService.svc/json/GetProfilesByType";
        public static final String REQUEST_SUBSCRIPTION = "Session/SessionService.svc/json/Request_Subscription";
        public static final String REQUEST_DOWNLOAD = "Session/SessionService.svc/json/Request_Download";
        public static final String VALIDATE_SUBSCRIPTION = "Session/SessionService.svc/json/Validate_Subscription";
        public static final String CONFIRM_DOWNLOAD = "Session/SessionService.svc/json/Confirm_Download";
        public static final String REQUEST_ORDER = "Session/SessionService.svc/json/Request_Order";
        public static final String UPDATE_USER = "Session/SessionService.svc/json/UpdateUser";
        public static final String PUBLICATION_CONTENTITEM_IMAGE = "image/";
        public static final String PUBLICATION_PDF = "pdf/";
        public static final String PUBLICATION_PREVIEW = "preview/";
        public static final String KIOSQUE_PUBLICATIONS = "api/data/KiosquePublications/";
        public static final String REDIRECTOR_SERVICE = "Redirector/RedirectorService.svc/GetRedirection/";
        public static final String REDIRECTOR_ADVERTISE = "Redirector/RedirectorService.svc/GetRedirection/";
        public static final String PUBLICATION_PAGE_CONTENT = "GetPublicationPageContent/";
        public static final String PUBLICATION_PAGE_CONTENT_ITEMS = "GetPublicationContentItems/";
        public static final String PUBLICATION_PAGE_EXTRA_CONTENT_ITEMS = "GetPublicationPageContentItem/";
        public static final String NEWSSTAND_INFO = "NewsStand/GetNewsStandInfo/";
        public static final String CONTENTPACKAGE_PUBLICATIONS = "GetContentPackagePublications/";
        public static final String CONTENTPACKAGE_LIST = "Data/DataService.svc/GetContentPackageList/";
        public static final String TEASER_LIST = "Data/DataService.svc/GetTeaserList";
        public static final String PUBLICATION_PAGES = "GetPublicationPages/";
        public static final String TO_PUBLICATION_ZIP = "PublicationZip/";
        public static final String TO_HTML_ZIP = "HTMLZip/";
        public static final String NON_EXPIRED_SHELF_PUBLICATIONS = "data/dataservice.svc/GetNonExpiredShelfPublications/";

        /**
         * Unlike the other entries, this is a complete absolute URL rather than a suffix for the
         * API base.
         */
        public static final String NOTIFICATION_QUEUE_URL = "http://queue.publisher.example/MessageService/web/NewsstandFeedback/";

        public static final String REPORTING_LOG_ERROR = "Reporting/Errorhandling.svc/LogError";
        public static final String PROFILE_BRANDS = "Data/DataService.svc/GetProfileValues/Brands";
        public static final String PROFILE_REGIO = "Data/DataService.svc/GetProfileValues/Regio";


    }

    /**
     * MIME type strings for downloads; the image entry is only the "image/" prefix, not a full
     * type.
     */
    public static class ContentTypes {
        public static final String CONTENT_TYPE_PDF = "application/pdf";
        public static final String CONTENT_TYPE_ZIP = "application/zip";
        public static final String CONTENT_TYPE_IMAGE = "image/";
    }

    /**
     * Static, so URLs can be built without an instance; it returns whatever the constructor or a
     * later save put into UD_APIURL.
     */
    public static String getApiUrl(Context context) {
        return TWPreferencesHelper.getStringValue(context, "UD_APIURL");
    }

    /**
     * Common fields for JSON POST bodies. Session and user ids go in as ints from preferences, and
     * the download token, the app's versionName and a device identifier are added alongside them.
     * Both checked failures are rethrown as TWApiException carrying only the original message.
     */
    public JSONObject getDefaultJsonPostObject() throws TWApiException {
        JSONObject jsonPostOuter = new JSONObject();
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            jsonPostOuter.put(Fields.SESSION_ID, TWPreferencesHelper.getIntvalue(context, "UD_SESSION_ID"));
            jsonPostOuter.put(Fields.USER_ID, TWPreferencesHelper.getIntvalue(context, "UD_USER_ID"));
            jsonPostOuter.put(Fields.DOWNLOAD_TOKEN, TWPreferencesHelper.getDownloadToken(context));
            jsonPostOuter.put(Fields.VERSION, versionName);

            String device = TWUtils.deviceIdentifier(context);
            jsonPostOuter.put(Fields.DEVICE, device);

        } catch (JSONException e) {
            throw new TWApiException(e.getMessage());
        } catch (PackageManager.NameNotFoundException e) {
            throw new TWApiException(e.getMessage());
        }
        return jsonPostOuter;
    }

    /**
     * Joins only the values of extraParams onto baseUrl, separated by "/". The names are ignored.
     * For example, "<api>GetPublicationPages/" with pairs [PublicationId=42, Version=2.1] gives
     * "<api>GetPublicationPages/42/2.1".
     */
    public String getRequestUri(String baseUrl, List<NameValuePair> extraParams) {
        StringBuffer uri = new StringBuffer();
        uri.append(baseUrl);
        // A null list returns baseUrl unchanged; an empty list does the same.
        if (extraParams != null) {
            for (int i = 0; i < extraParams.size(); i++) {
                NameValuePair curPair = extraParams.get(i);
                uri.append(curPair.getValue());
                // Skips the separator after the last value, so the URI never ends with a slash
                // added here.
                if (i != (extraParams.size() - 1)) {
                    uri.append("/");
                }
            }
        }

        return uri.toString();
    }

    /**
     * The version, session and user ids are embedded as path segments rather than as query
     * parameters. Failure to read the package's own info surfaces as TWApiException.
     */
    public String getTOPublicationZipForContentPackageId(int contentPackageId, int editionId) throws TWApiException {

        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new TWApiException(e.getMessage());
        }

        String uri;
        // The V2 layout inserts editionId after the package id. With package 12, edition 3,
        // version 2.1, session 5 and user 7 it gives <api>PublicationZip/12/3/2.1/5/7, while V1
        // gives <api>PublicationZip/12/2.1/5/7.
        if (TWAppManager.hasPublicationZipV2(context)) {
            uri = getApiUrl(context) + TWApiClient.Functions.TO_PUBLICATION_ZIP + contentPackageId + "/" + editionId + "/" + versionName + "/" + TWPreferencesHelper.getIntvalue(context, "UD_SESSION_ID") + "/" + TWPreferencesHelper.getIntvalue(context, "UD_USER_ID");
        } else {
            // Publication zip V1: no edition id in the path
            uri = getApiUrl(context) + Functions.TO_PUBLICATION_ZIP + contentPackageId + "/" + versionName + "/" + TWPreferencesHelper.getIntvalue(context, "UD_SESSION_ID") + "/" + TWPreferencesHelper.getIntvalue(context, "UD_USER_ID");
        }

        return uri;
    }

    /**
     * Same segment layout as the V1 publication zip, but under HTMLZip/. Package 12, version 2.1,
     * session 5 and user 7 give <api>HTMLZip/12/2.1/5/7.
     */
    public String getTOHtmlZipForContentPackageId(int contentPackageId) throws TWApiException {

        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new TWApiException(e.getMessage());
        }

        String uri = getApiUrl(context) + TWApiClient.Functions.TO_HTML_ZIP + contentPackageId + "/" + versionName + "/" + TWPreferencesHelper.getIntvalue(context, "UD_SESSION_ID") + "/" + TWPreferencesHelper.getIntvalue(context, "UD_USER_ID");
        return uri;
    }

    /**
     * Blocking request with no body; sync() returns the response already parsed into returnType.
     */
    public <T> T execute(String baseUrl, Class<T> returnType) throws TWApiException {
        RecurrentAndroidQuery<T> query = new RecurrentAndroidQuery<T>(context, returnType, baseUrl);
        return query.sync();
    }


    /**
     * Posts jsonPostOuter as a UTF-8 body to baseUrl + function, with the query's content type set
     * to application/json, and blocks until the parsed result is returned.
     */
    public <T> T execute(String baseUrl, Class<T> returnType, String mimeType, String function, JSONObject jsonPostOuter) throws TWApiException {
        Map<String, Object> objectsMap = new HashMap<String, Object>();
        try {
            // Any exception while wrapping the body is converted to TWApiException, so callers
            // only handle one exception type.
            StringEntity stringEntity = new StringEntity(jsonPostOuter.toString(), "UTF-8");
            // The "%entity" key hands the query a raw request body instead of form fields.
            objectsMap.put("%entity", stringEntity);
        } catch (Exception e) {
            throw new TWApiException(e.getMessage());
        }
        RecurrentAndroidQuery<T> query = new RecurrentAndroidQuery<T>(context, returnType, "application/json", baseUrl + function, objectsMap, -1);
        return query.sync();
    }

    /**
     * JSONObject-typed form of the blocking POST above, with the same body handling.
     */
    public JSONObject execute(String baseUrl, String function, JSONObject jsonPostOuter) throws TWApiException {
        Map<String, Object> objectsMap = new HashMap<String, Object>();
        try {
            StringEntity stringEntity = new StringEntity(jsonPostOuter.toString(), "UTF-8");
            objectsMap.put("%entity", stringEntity);
        } catch (Exception e) {
            throw new TWApiException(e.getMessage());
        }
        RecurrentAndroidQuery<JSONObject> query = new RecurrentAndroidQuery<JSONObject>(context, JSONObject.class, "application/json", baseUrl + function, objectsMap, -1);
        return query.sync();
    }

    /**
     * Shorthand for the reporting overload, with reporting switched on.
     */
    public <T> void executeAsync(String baseUrl, Class<T> returnType, RecurrentQueryListener<T> listener) throws TWApiException {
        executeAsync(baseUrl, returnType, listener, true);

    }

    /**
     * Posts an already serialized JSON string to baseUrl as given, with no function suffix
     * appended, and delivers the parsed JSONObject to the listener in the background.
     */
    public void executeAsyncPost(String baseUrl, String postParameter, RecurrentQueryListener<JSONObject> listener) throws TWApiException {

        Map<String, Object> objectsMap = new HashMap<String, Object>();

        try {
            StringEntity stringEntity = new StringEntity(postParameter, "UTF-8");
            objectsMap.put("%entity", stringEntity);
        } catch (Exception e) {
            throw new TWApiException(e.getMessage());
        }
        RecurrentAndroidQuery<JSONObject> query = new RecurrentAndroidQuery<JSONObject>(context, JSONObject.class, "application/json", baseUrl, objectsMap, -1);
        query.setListener(listener);
        query.async(true);
    }


    /**
     * The reporting flag goes to async(boolean). The cache and full-parameter overloads call
     * async() with no flag.
     */
    public <T> void executeAsync(String baseUrl, Class<T> returnType, RecurrentQueryListener<T> listener, boolean reporting) throws TWApiException {

        RecurrentAndroidQuery<T> query = new RecurrentAndroidQuery<T>(context, returnType, baseUrl, -1);
        query.setListener(listener);
        query.async(reporting);
    }

    /**
     * The only GET overload that lets the caller pick the cache expiration; the listener-only GET
     * overloads pass -1.
     */
    public <T> void executeAsync(String baseUrl, Class<T> returnType, RecurrentQueryListener<T> listener, int cacheExpirationMs) throws TWApiException {

        RecurrentAndroidQuery<T> query = new RecurrentAndroidQuery<T>(context, returnType, baseUrl, cacheExpirationMs);
        query.setListener(listener);
        query.async();
    }

    /**
     * Passes every query option through to RecurrentAndroidQuery unchanged. Note that this
     * constructor takes baseUrl before returnType, unlike the shorter ones.
     */
    public <T> void executeAsync(String baseUrl, Class<T> returnType, String mimeType, Object handler, String callback, Map<String, Object> params, RecurrentQueryListener<T> listener, int cacheExpirationMs, boolean cache, int progress) throws TWApiException {

        RecurrentAndroidQuery<T> query = new RecurrentAndroidQuery<T>(context, baseUrl, returnType, mimeType, handler, callback, params, cacheExpirationMs, cache, progress);
        query.setListener(listener);
        query.async();
    }

    /**
     * Same as the previous overload but leaves expiration, caching and progress to the query's
     * constructor defaults.
     */
    public <T> void executeAsync(String baseUrl, Class<T> returnType, String mimeType, Object handler, String callback, Map<String, Object> params, RecurrentQueryListener<T> listener) throws TWApiException {

        RecurrentAndroidQuery<T> query = new RecurrentAndroidQuery<T>(context, baseUrl, returnType, mimeType, handler, callback, params);
        query.setListener(listener);
        query.async();
    }

    /**
     * Background POST with no listener attached, so the response is never handed back to the
     * caller.
     */
    public void executeAsync(String baseUrl, String function, JSONObject jsonPostOuter, final Activity activity, final String callback) throws TWApiException {

        Map<String, Object> objectsMap = new HashMap<String, Object>();

        try {
            StringEntity stringEntity = new StringEntity(jsonPostOuter.toString(), "UTF-8");
            objectsMap.put("%entity", stringEntity);
        } catch (Exception e) {
            throw new TWApiException(e.getMessage());
        }
        RecurrentAndroidQuery<JSONObject> query = new RecurrentAndroidQuery<JSONObject>(context, JSONObject.class, "application/json", baseUrl + function, objectsMap, -1);
        query.async();
    }

    public void executeAsync(String baseUrl, String function, JSONObject jsonPostOuter) throws TWApiException {
        executeAsync(baseUrl, function, jsonPostOuter, null, null);
    }

    /**
     * Starts a background download of baseUrl into file. There is no FileDescription, so only the
     * URL is given, and the outcome reaches listener.
     */
    public void executeDownload(String baseUrl, File file, RecurrentQueryListener<File> listener, String contentType) throws TWApiException {
        RecurrentAndroidQuery<File> query = new RecurrentAndroidQuery<File>(context, File.class, baseUrl, -1);
        query.setListener(listener);
        query.downloadAsync(null, file, contentType);
    }

    /**
     * Same as executeDownload but blocks until the download ends; the listener still receives the
     * outcome.
     */
    public void executeDownloadSync(String baseUrl, File file, RecurrentQueryListener<File> listener, String contentType) throws TWApiException {
        RecurrentAndroidQuery<File> query = new RecurrentAndroidQuery<File>(context, File.class, baseUrl, -1);
        query.setListener(listener);
        query.downloadSync(null, file, contentType);
    }

    /**
     * Blocking download that reports progress through httpListener instead of a result listener;
     * the query gets no return type.
     */
    public void executeDownloadHttp(String baseUrl, File file, RecurrentProgressListener httpListener, String contentType) throws TWApiException {
        RecurrentAndroidQuery<File> query = new RecurrentAndroidQuery<File>(context, null, baseUrl);
        query.setProgressListener(httpListener);
        query.downloadSync(null, file, contentType);
    }

    /**
     * Path-style XML request without the download id segment.
     */
    public XmlDom execute(String baseUrl, String function, List<NameValuePair> extraParams) throws TWApiException {
        return execute(baseUrl, function, extraParams, false);
    }

    /**
     * Builds a path-style GET and parses the reply as XML. With function "GetPublicationPages/",
     * caller pairs [PublicationId=42], version 2.1, session 5, user 7 and addDownloadId false, it
     * requests <api>GetPublicationPages/42/2.1/5/7.
     */
    public XmlDom execute(String baseUrl, String function, List<NameValuePair> extraParams, boolean addDownloadId) throws TWApiException {

        // A null list becomes a fresh list. A non-null list is appended to in place, so the
        // caller's list gains the version, session, user and optional download id pairs.
        if (extraParams == null) {
            extraParams = new ArrayList<NameValuePair>();
        }
        baseUrl += function;

        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            extraParams.add(new BasicNameValuePair(Fields.VERSION, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            throw new TWApiException(e.getMessage());
        }

        // These pairs are added after the caller's pairs and after the version, and getRequestUri
        // keeps their order, so the server sees segments in exactly this sequence.
        extraParams.add(new BasicNameValuePair(Fields.SESSION_ID, String.valueOf(TWPreferencesHelper.getIntvalue(context, "UD_SESSION_ID"))));
        extraParams.add(new BasicNameValuePair(Fields.USER_ID, String.valueOf(TWPreferencesHelper.getIntvalue(context, "UD_USER_ID"))));

        if (addDownloadId) {

            extraParams.add(new BasicNameValuePair(Fields.DOWNLOAD_ID, TWPreferencesHelper.getDownloadID(context)));
        }
        String requestUri = getRequestUri(baseUrl, extraParams);
        // No params map is given, so every value travels in the path built above.
        RecurrentAndroidQuery<XmlDom> query = new RecurrentAndroidQuery<XmlDom>(context, XmlDom.class, "application/xml", requestUri, null, -1);
        return query.sync();
    }

    /**
     * Downloads a content item into file in the background. Original and requested sizes and the
     * content item id are sent, along with version, session and user ids, plus the download id
     * only when addDownloadId is true.
     */
    public void downloadAndSaveFile(String baseUrl, String width, String height, String newWidth, String newHeight, String contentItemID, String function, boolean addDownloadId, File file, String mimeType) throws TWApiException {
        baseUrl += function;

        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new TWApiException(e.getMessage());
        }
        // Ids are turned into strings here because FileDescription takes strings; downloadID stays
        // null unless requested.
        String sessionID = String.valueOf(TWPreferencesHelper.getIntvalue(context, "UD_SESSION_ID"));
        String userID = String.valueOf(TWPreferencesHelper.getIntvalue(context, "UD_USER_ID"));
        String downloadID = null;
        if (addDownloadId) {
            downloadID = TWPreferencesHelper.getDownloadID(context);
        }

        FileDescription fileDescription = new FileDescription(width, height, newWidth, newHeight, contentItemID, versionName, sessionID, userID, downloadID);

        // Adapts the query callbacks to the instance listener; the resulting File is not passed
        // on, so callers must already hold the target file.
        RecurrentQueryListener<File> downloadListener = new RecurrentQueryListener<File>() {
            @Override
            public void onQueryFailure() {
                listener.onFileFailed();
            }

            @Override
            public void onQuerySuccess(File resultFile) {
                listener.onFileDownload();
            }
        };

        // The query is built without a MIME type; the type travels with the downloadAsync call
        // instead.
        RecurrentAndroidQuery<File> query = new RecurrentAndroidQuery<File>(context, File.class, null, baseUrl, null, -1);
        query.setListener(downloadListener);
        query.downloadAsync(fileDescription, file, mimeType);
    }

    /**
     * Downloads a free preview in the background without any user identity.
     */
    public void downloadAndSaveFreePreviewFile(String baseUrl, String width, String height, String contentItemID, String function, File file, String mimeType) throws TWApiException {
        baseUrl += function;

        // The same width and height are given as both the original and the requested size, and
        // version, session, user and download ids are all null.
        FileDescription fileDescription = new FileDescription(width, height, width, height, contentItemID, null, null, null, null);

        // Same forwarding as in downloadAndSaveFile; success and failure go to the instance
        // listener with no file or error details.
        RecurrentQueryListener<File> downloadListener = new RecurrentQueryListener<File>() {
            @Override
            public void onQueryFailure() {
                listener.onFileFailed();
            }

            @Override
            public void onQuerySuccess(File resultFile) {
                listener.onFileDownload();
            }
        };

        RecurrentAndroidQuery<File> query = new RecurrentAndroidQuery<File>(context, File.class, null, baseUrl, null, -1);
        query.setListener(downloadListener);
        query.downloadAsync(fileDescription, file, mimeType);
    }
}
