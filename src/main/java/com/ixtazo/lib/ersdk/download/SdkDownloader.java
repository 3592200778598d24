/*
 * Keeps the JavaScript SDK on the device up to date by comparing a remote MD5 with the last one
 * saved. A HEAD request to the zip location reads the MD5 from the response headers. Only when it
 * differs from the saved value, or none is found, a GET downloads the zip, unzips it into the
 * update directory, and records the extracted script's path and the new MD5 through
 * PersistenceHelper. getJsSdkUrl then returns that recorded path, or the packaged asset URL when
 * nothing was saved. Requests run asynchronously on one shared OkHttpClient, and results reach the
 * caller through SdkDownloaderCallback on OkHttp's callback thread.
 */
package com.ixtazo.lib.ersdk.download;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ixtazo.lib.ersdk.ErSdkException;
import com.ixtazo.lib.ersdk.helper.DreLogger;
import com.ixtazo.lib.ersdk.helper.FileHelper;
import com.ixtazo.lib.ersdk.helper.PersistenceHelper;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class SdkDownloader {
    private static final String TAG = "ErSDK.SdkDownloader";

    public static final int UNKNOWN_ERROR = -1;
    private static final String ZIP_URL = "https://sdk.analytics-vendor.example/v1.3/sdk.zip"; // link to the sdk zipfile
    /**
     * Fallback returned by getJsSdkUrl while no downloaded copy has been recorded; it points at
     * the script packaged in the app's assets.
     */
    private static String JS_SDK_URL = "file:///android_asset/minolix-er-sdk.min.js";

    protected final Context mContext;
    /**
     * Created lazily by getInstance; later calls reuse it and ignore the context they pass.
     */
    protected static SdkDownloader mInstance;
    /**
     * One client shared by every request this class sends.
     */
    protected static OkHttpClient client = new OkHttpClient();

    /**
     * Persists the downloaded script's path and the last MD5 across app runs.
     */
    protected PersistenceHelper mPersistenceHelper;

    public static SdkDownloader getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SdkDownloader(context);
        }
        return mInstance;
    }

    protected SdkDownloader(Context mContext) {
        this.mContext = mContext;
        mPersistenceHelper = new PersistenceHelper(mContext);
    }

    /**
     * Returns the path saved by the last successful download, so the packaged script is used until
     * startDownload has completed once.
     */
    public String getJsSdkUrl() {
        String jsSDKUrl = mPersistenceHelper.getSdkUrl();
        if (jsSDKUrl == null) {
            jsSDKUrl = JS_SDK_URL;
        }
        return jsSDKUrl;
    }

    private void setJsSdkUrl(String jsSdkUrl) {
        mPersistenceHelper.saveSdkUrl(jsSdkUrl);
    }

    private void setJsSdkUrl(@NonNull File jsSdkUrl) {
        setJsSdkUrl(jsSdkUrl.getAbsolutePath());
    }

    protected static void get(String url, Headers headers, Callback responseHandler) {
        // A null headers argument becomes an empty set; both calls in this class pass null.
        Headers finalHeaders = headers != null ? headers : new Headers.Builder().build();
        Request request = new Request.Builder().url(url).headers(finalHeaders).get().build();
        Call call = client.newCall(request);
        // enqueue returns at once and the callback later runs on OkHttp's worker thread, so
        // nothing here blocks the caller.
        call.enqueue(responseHandler);
    }

    protected static void post(String url, Headers headers, RequestBody body, Callback responseHandler) {
        Headers finalHeaders = headers != null ? headers : new Headers.Builder().build();
        Request request = new Request.Builder().url(url).headers(finalHeaders).post(body).build();
        Call call = client.newCall(request);
        call.enqueue(responseHandler);
    }

    protected static void head(String url, Headers headers, Callback responseHandler) {
        Headers finalHeaders = headers != null ? headers : new Headers.Builder().build();
        Request request = new Request.Builder().url(url).headers(finalHeaders).head().build();
        Call call = client.newCall(request);
        call.enqueue(responseHandler);
    }

    /**
     * Starts only the update check; the download happens later, and only if checkUpdateAvailable
     * decides it is needed.
     */
    public void downloadSDK(@NonNull final SdkDownloaderCallback responseHandler) {
        DreLogger.d(TAG, "downloadSDK()");
        checkUpdateAvailable(responseHandler);

    }

    protected void checkUpdateAvailable(@NonNull final SdkDownloaderCallback responseHandler) {
        DreLogger.d(TAG, "checkUpdateAvailable()");
        head(ZIP_URL, null, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing first is fine because only the status code and headers are read below,
                // and a HEAD response carries no body.
                response.close();
                if (!response.isSuccessful()) {
                    responseHandler.onFailure(response.code(), new IOException("Unexpected code " + response), null);
                } else {
                    String md5Value = getMd5HeaderValue(response.headers());
                    DreLogger.d(TAG, "md5Value: " + md5Value);
                    // A null MD5 never matches, so a missing or unparsable header always leads to
                    // a download. An unchanged version is reported through onFailure with an
                    // ErSdkException and the success code, for example 200.
                    if ((md5Value != null) && (md5Value.equals(mPersistenceHelper.getSavedMd5Value()))) {
                        DreLogger.w(TAG, "Available version is already downloaded!, " + md5Value);
                        responseHandler.onFailure(response.code(), new ErSdkException("Available version is already downloaded!, " + md5Value), null);
                    } else {
                        startDownload(responseHandler);
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                responseHandler.onFailure(UNKNOWN_ERROR, e, null);
            }
        });
    }

    protected void startDownload(@NonNull final SdkDownloaderCallback responseHandler) {
        DreLogger.d(TAG, "startDownload()");
        // Fixed name in the update directory, so each download overwrites the previous zip.
        final File file = new File(FileHelper.getSdkUpdateDir(mContext), "sdk.zip");

        get(ZIP_URL, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DreLogger.w(TAG, "onFailure: " + file.getAbsolutePath() + ", error: " + e.getMessage());
                responseHandler.onFailure(UNKNOWN_ERROR, e, file);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                DreLogger.d(TAG, "Download successful");
                if (!response.isSuccessful()) {
                    response.close();
                    // No file was written on an HTTP error, so null is passed instead of the file.
                    responseHandler.onFailure(response.code(), new IOException("Unexpected code " + response), null);
                } else {
                    try {
                        BufferedSink sink = Okio.buffer(Okio.sink(file));
                        try {
                            sink.writeAll(response.body().source());
                        } finally {
                            sink.close();
                        }
                        // Extracts into the zip's own directory, which is where the next step
                        // expects minolix-er-sdk.min.js.
                        Unzipper unzipper = new Unzipper(file.getAbsolutePath(), file.getParent());
                        unzipper.unzip();

                        setJsSdkUrl(new File(FileHelper.getSdkUpdateDir(mContext), "minolix-er-sdk.min.js"));

                        // The MD5 comes from the GET headers and is saved only after writing and
                        // unzipping succeed, so a failure leaves the old value and the next check
                        // downloads again.
                        String newMd5Value = getMd5HeaderValue(response.headers());
                        mPersistenceHelper.saveNewMd5Value(newMd5Value);
                        responseHandler.onSuccess();
                    } catch (ErSdkException e) {
                        e.printStackTrace();
                        responseHandler.onFailure(response.code(), e, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                        responseHandler.onFailure(response.code(), e, file);
                    } finally {
                        // Runs on success and on failure, so the response body is released on
                        // every path.
                        response.close();
                    }
                }
            }
        });
    }

    /**
     * Finds the x-amz-meta-s3cmd-attrs header, splits it on "/", and takes the part after ":" from
     * any segment containing "md5" that has exactly two pieces. For example,
     * "uid:0/md5:ab12/mode:33188" gives "ab12". If several segments match, the last one wins.
     * Without the header the result is null.
     */
    private String getMd5HeaderValue(Headers headers) {
        String newMD5 = null;
        for (int i = 0, size = headers.size(); i < size; i++) {
            if (headers.name(i).equalsIgnoreCase("x-amz-meta-s3cmd-attrs")) {
                String value = headers.value(i);
                String[] splitvalue = value.split("/");
                if ((splitvalue != null) && (splitvalue.length > 0)) {
                    for (String tempstr : splitvalue) {
                        if (tempstr.contains("md5")) {
                            String[] temp = tempstr.split(":");
                            if (temp.length == 2) {
                                newMD5 = temp[1];
                            }
                        }
                    }
                }
            }
        }
        return newMD5;
    }


}
