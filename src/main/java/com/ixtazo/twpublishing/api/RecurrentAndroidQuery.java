/*
 * Wraps AQuery and Apache HttpClient requests in a retry loop that lengthens the timeout on each
 * attempt. A query is configured through its constructors and setters, then run with sync(),
 * async() or one of the file download methods. sync and async go through a single AQuery instance
 * shared by all queries, while file downloads open their own HttpClient for each attempt. Every
 * path allows up to MAX_RETRIES extra attempts, with a timeout of (retry + 1) times
 * mTimeoutInterval. Asynchronous results reach the RecurrentQueryListener, and file downloads
 * report their size and byte progress to the optional RecurrentProgressListener.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixtazo.twpublishing.api.ssl.TlsSniSocketFactory;
import com.ixtazo.twpublishing.utils.ReplicaLightController;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RecurrentAndroidQuery<T> {

    /**
     * Base timeout in milliseconds. Attempt n (counting from 0) waits (n + 1) times this value, so
     * 5000, 10000 and 15000 ms by default.
     */
    private static final int TIMEOUT_INTERVAL = 5000;
    /**
     * Retries allowed after the first attempt, giving at most three attempts in total.
     */
    private static final int MAX_RETRIES = 2;
    private static final String TAG = "RecurrenAndroidQuery";

    /**
     * Shared by every query and created lazily from the first context passed to getAQuery.
     */
    private static AQuery mAQuery;
    private Context mContext;
    private String mUrl;
    private Map<String, Object> mParams;
    private String mContentType;
    private Object mHandler;
    private String mCallback;
    private Class<T> mType;
    private RecurrentQueryListener<T> mListener;
    private boolean mCache;

    /**
     * Runs the downloadAsync work; at most three file downloads proceed at once, and further ones
     * wait in the pool's queue.
     */
    private static ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    /**
     * A value of -1 in mExpiration or mProgress means unset, so fillAjaxCallback leaves that
     * option off.
     */
    private int mExpiration = -1;
    private int mProgress = -1;
    private int mTimeoutInterval = TIMEOUT_INTERVAL;
    private RecurrentProgressListener mProgressListener;

    /**
     * Chains into the six-argument constructor with no content type, no params and an expiration
     * of -1.
     */
    public RecurrentAndroidQuery(Context context, Class<T> type, String url) {
        this(context, type, null, url, null, -1);
    }

    public RecurrentAndroidQuery(Context context, Class<T> type, String url, int expiration) {
        this(context, type, null, url, null, expiration);
    }

    /**
     * Goes through the four-argument constructor, which leaves content type and params null, then
     * sets them along with the weak handler and its callback name.
     */
    public RecurrentAndroidQuery(Context context, String url, Class<T> type, String contentType, Object
            handler, String callback, Map<String, Object> params) {
        this(context, type, url, -1);

        mContentType = contentType;
        mHandler = handler;
        mCallback = callback;
        mParams = params;
    }

    public RecurrentAndroidQuery(Context context, String url, Class<T> type, String contentType, Object
            handler, String callback, Map<String, Object> params, int expiration, boolean cache, int progress) {
        this(context, url, type, contentType, handler, callback, params);

        mExpiration = expiration;
        mCache = cache;
        mProgress = progress;
    }

    /**
     * Every other constructor ends here; the handler, callback, cache and progress fields keep
     * their defaults.
     */
    public RecurrentAndroidQuery(Context context, Class<T> type, String contentType, String url, Map<String, Object>
            params, int expiration) {
        mContext = context;
        mType = type;
        mUrl = url;
        mParams = params;
        mContentType = contentType;
        mExpiration = expiration;
    }

    public static AQuery getAQuery(Context context) {
        if (mAQuery == null) {
            mAQuery = new AQuery(context);
        }
        return mAQuery;
    }

    public void setTimeoutInterval(int timeoutInterval) {
        mTimeoutInterval = timeoutInterval;
    }

    public void setListener(RecurrentQueryListener<T> listener) {
        mListener = listener;
    }

    public void setProgressListener(RecurrentProgressListener listener) {
        mProgressListener = listener;
    }

    public T sync() {
        return sync(0);
    }

    public void async() throws TWApiException {
        async(true);
    }

    public void async(boolean reporting) throws TWApiException {
        async(0, reporting);
    }

    /**
     * Blocks the calling thread and throws TWApiException once all attempts have failed.
     */
    public void downloadSync(FileDescription fileDescription, File file, String requiredContentType) throws TWApiException {
        downloadFileSync(fileDescription, 0, file, requiredContentType);
    }

    /**
     * Returns at once. The result arrives on the main thread through mListener, which the posted
     * runnable calls directly, so it must be set.
     */
    public void downloadAsync(FileDescription fileDescription, File file, String requiredContentType) throws TWApiException {
        download(fileDescription, 0, file, requiredContentType);
    }

    /**
     * Retries recursively: a 2xx status ends the loop, and otherwise it repeats until retry
     * reaches MAX_RETRIES. The caller gets whatever the last attempt produced, even when that
     * attempt failed.
     */
    private T sync(int retry) {
        boolean success = false;
        boolean isFinalResponse = false;
        int timeout = (retry + 1) * mTimeoutInterval;

        SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        AjaxCallback<T> cb = new AjaxCallback<>();
        fillAjaxCallback(cb, timeout);
        AjaxCallback.setTimeout(100000);
        getAQuery(mContext).sync(cb);

        // Only codes 200 to 299 count as success, so a 304 or a 500 both trigger another attempt
        // while retries remain.
        if (cb.getStatus().getCode() < 300 && cb.getStatus().getCode() >= 200) {
            success = true;
        }
        if (success || retry >= MAX_RETRIES) {
            isFinalResponse = true;
        }
        Log.d(TAG, "sync execute: timeout: " + timeout + " retry: " + retry + " isFinalResponse: " + isFinalResponse);
        if (!isFinalResponse) {
            return sync(retry + 1);
        }
        return cb.getResult();
    }

    /**
     * Each retry builds a fresh callback with the longer timeout, and only the final attempt
     * reaches the listener.
     */
    private void async(final int retry, final boolean reporting) {
        int timeout = (retry + 1) * mTimeoutInterval;
        AjaxCallback<T> cb = new AjaxCallback<T>() {
            @Override
            public void callback(String url, T object, AjaxStatus status) {
                boolean success = false;
                boolean isFinalResponse = false;
                Log.d(TAG, "callback status " + status.getCode());

                if (status.getCode() < 300 && status.getCode() >= 200) {
                    success = true;
                }
                // For example, a 500 at retry 0 repeats with retry 1 (timeout 10000 ms) and then
                // retry 2; the result of retry 2 is final, whatever its status.
                if (success || retry >= MAX_RETRIES) {
                    isFinalResponse = true;
                }
                Log.d(TAG, "async execute: " + url + " timeout: " + timeout + " retry: " + retry + " isFinalResponse: " + isFinalResponse);
                if (!isFinalResponse) {
                    RecurrentAndroidQuery.this.async(retry + 1, reporting);
                } else if (mListener != null) {
                    // A 2xx response whose parsed object is null still ends in onQueryFailure,
                    // because at this point the object, not the status, picks the listener method.
                    if (object != null) {
                        mListener.onQuerySuccess(object);
                    }
                    else {
                        new TWApiException("async call " + url + " failed with status code " + status.getCode(), reporting);
                        mListener.onQueryFailure();
                    }
                }
            }
        };

        fillAjaxCallback(cb, timeout);

        // AQuery 0.25.9 has no redirect(boolean): its HTTP client follows redirects by default.
        getAQuery(mContext).ajax(cb);
    }

    /**
     * Runs the blocking download on EXECUTOR and posts the outcome to the main looper. Without a
     * network connection it reports failure without trying, and any exception from the attempts
     * also becomes onQueryFailure.
     */
    private void download(final FileDescription fileDescription, final int retry, final File file, final String requiredContentType) throws TWApiException {
        EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                try {
                    Log.v(RecurrentAndroidQuery.class.getSimpleName(), "download(" + mUrl + ")");
                    if (TWUtils.haveNetworkConnection(mContext)) {

                        downloadFileSync(fileDescription, retry, file, requiredContentType);
                        result = true;
                    } else {
                        result = false;
                    }
                } catch (Exception e) {
                }
                final boolean fResult = result;
                new Handler(mContext.getMainLooper()).post(new Runnable() {

                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        if (fResult) {
                            // The downloaded File itself is passed as the result, so this path
                            // expects T to be File or a supertype of it.
                            mListener.onQuerySuccess((T) file);
                        } else {
                            mListener.onQueryFailure();
                        }

                    }
                });
            }
        });

    }

    /**
     * Makes one attempt per call and recurses on failure. A non-2xx status, a Content-Type that
     * does not start with requiredContentType, or any I/O error counts as a failure; after the
     * last attempt, the final error is rethrown as TWApiException.
     */
    private void downloadFileSync(FileDescription fileDescription, int retry, File file, String requiredContentType) throws TWApiException {
        Exception exceptionReceived = null;
        int timeout = (retry + 1) * mTimeoutInterval;
        String url;
        // With a FileDescription, mUrl is only the prefix: the description appends the size and ID
        // segments, using the light dimensions when ReplicaLightController reports light mode.
        if (fileDescription != null) {
            url = fileDescription.getFileUrl(mUrl, ReplicaLightController.getInstance().getLight());
        }
        else {
            url = mUrl;
        }

        // Declared outside the try so that the finally block can shut down this attempt's
        // connection pool whether or not the attempt succeeded.
        ThreadSafeClientConnManager cm = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();

            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
            HttpConnectionParams.setSoTimeout(httpParameters, timeout);
            HttpGet httpget = new HttpGet(url);

            HttpParams params = new BasicHttpParams();
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(25));
            HttpConnectionParams.setSocketBufferSize(params, 8192);

            // Create an HttpClient with the ThreadSafeClientConnManager.
            // This connection manager must be used if more than one thread will
            // be using the HttpClient.

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(
                    new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(
                    new Scheme("https", TlsSniSocketFactory.getSocketFactory(), 443));

            // The manager and the client get the pool and buffer settings; setParams below then
            // replaces the client's parameters with the timeout ones.
            cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);

            // Timeouts
            httpClient.setParams(httpParameters);

            HttpResponse response = httpClient.execute(httpget);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode >= 200 && statusCode < 300) {
                String contentType = response.getHeaders("Content-Type")[0].getValue();
                Log.d(TAG, "WANT contentType " + requiredContentType + " GOT contentType " + contentType);
                // A prefix match accepts a trailing parameter, so a requiredContentType of
                // "text/xml" matches "text/xml; charset=utf-8".
                if (contentType.startsWith(requiredContentType)) {

                    Header lenghtOfFileHeaders[] = response.getHeaders("Content-Length");
                    if (lenghtOfFileHeaders != null && lenghtOfFileHeaders.length > 0) {
                        // When the header is present, Content-Length goes to onObtainedSize before
                        // any data is read; without it, only onProgressChanged is called.
                        int lenghtOfFile = Integer.parseInt(lenghtOfFileHeaders[0].getValue());
                        if (mProgressListener != null) {
                            mProgressListener.onObtainedSize(lenghtOfFile);
                        }
                    }

                    InputStream is = response.getEntity().getContent();
                    file.getParentFile().mkdirs();
                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // FileOutputStream truncates the file, so a retry overwrites any bytes left by
                    // a failed earlier attempt instead of appending to them.
                    OutputStream output = new FileOutputStream(file);
                    try {

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    // Reads 1 KB at a time. Each chunk is added to the replica light data counter
                    // and the running total is reported, for example 1024, 2048 and then 2548 for
                    // a 2548-byte file.
                    while ((count = is.read(data)) > 0) {
                        total += count;
                        ReplicaLightController.getInstance().registerDownloadedDataSize(count);
                        if (mProgressListener != null) {
                            mProgressListener.onProgressChanged((int) total);
                        }
                        output.write(data, 0, count);
                    }
                    output.flush();
                    } finally {
                        output.close();
                        is.close();
                    }
                } else {
                    throw new TWApiException("error downloading " + url + " -- wrong header " + contentType);
                }
            } else {
                throw new TWApiException("Failed status: " + statusCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exceptionReceived = e;
        } finally {
            if (cm != null) {
                cm.shutdown();
            }
        }
        boolean isFinalResponse = false;
        // Success ends the loop at once, and a failure at retry 2 is final and is rethrown below.
        if (exceptionReceived == null || retry >= MAX_RETRIES) {
            isFinalResponse = true;
        }
        Log.d(TAG, "download file sync " + url + " timeout: " + timeout + " retry: " + retry + " isFinalResponse: " + isFinalResponse);
        if (!isFinalResponse) {
            downloadFileSync(fileDescription, retry + 1, file, requiredContentType);
        } else if (exceptionReceived != null) {
            throw new TWApiException(exceptionReceived.getMessage());
        }
    }

    /**
     * Copies this query's settings onto a callback. Options are applied only when set, so a
     * default query sends a plain request with just the URL and the timeout. AQuery's own retry
     * value is set to -1 here; repeat attempts come from this class's recursion.
     */
    private void fillAjaxCallback(AjaxCallback<T> ajaxCallback, int timeout) {
        ajaxCallback.url(mUrl);
        ajaxCallback.timeout(timeout);
        ajaxCallback.retry(-1);
        AjaxCallback.setSSF(new TlsSniSocketFactory());

        if (mProgress != -1) {
            ajaxCallback.progress(mProgress);
        }

        if (mCache) {
            ajaxCallback.fileCache(mCache);
        }

        if (mExpiration != -1) {
            ajaxCallback.expire(mExpiration);
        }

        if (mType != null) {
            ajaxCallback.type(mType);
        }

        // The weak handler needs both the object and the callback method name; with only one of
        // them, neither is set.
        if (mHandler != null && mCallback != null) {
            ajaxCallback.weakHandler(mHandler, mCallback);
        }

        if (mParams != null) {
            ajaxCallback.params(mParams);
        }

        if (mContentType != null) {
            ajaxCallback.header("Content-Type", mContentType);
        }
    }

    public interface RecurrentQueryListener<T> {
        void onQuerySuccess(T result);

        void onQueryFailure();
    }

    /**
     * Both values are byte counts from downloadFileSync: the Content-Length header and the running
     * total read so far.
     */
    public interface RecurrentProgressListener {
        void onObtainedSize(long size);

        void onProgressChanged(long progress);
    }

    /**
     * Describes a sized file item whose fields become URL path segments; the width and height come
     * from either the normal pair or the light pair.
     */
    public static class FileDescription {
        private String mContentItemId;
        private String mVersion;
        private String mSessionId;
        private String mUserId;
        private String mDownloadId;
        private String mImageWidth;
        private String mImageHeight;
        private String mImageLightWidth;
        private String mImageLightHeight;

        public FileDescription(String imageWidth, String imageHeight, String imageLightWidth, String imageLightHeight,
                String contentItemId, String version, String sessionId, String userId, String downloadId) {
            mImageWidth = imageWidth;
            mImageHeight = imageHeight;
            mImageLightWidth = imageLightWidth;
            mImageLightHeight = imageLightHeight;
            mContentItemId = contentItemId;
            mVersion = version;
            mSessionId = sessionId;
            mUserId = userId;
            mDownloadId = downloadId;
        }

        /**
         * No separator is added after imageUrl, so the prefix must end with one. For example,
         * prefix "base/" with light off, width "800", height "600", item "42", version "3" and the
         * other fields null gives "base/800/600/42/3"; each null optional field is skipped
         * together with its slash.
         */
        public String getFileUrl(String imageUrl, boolean imageLight) {
            return imageUrl + (imageLight ? mImageLightWidth : mImageWidth) + "/" + (imageLight ? mImageLightHeight : mImageHeight) + "/" + mContentItemId
                    + (mVersion != null ? "/" + mVersion : "") + (mSessionId != null ? "/" + mSessionId : "") + (mUserId != null ? "/" + mUserId : "")
                    + (mDownloadId != null ? "/" + mDownloadId : "");
        }
    }
}
