/*
 * Downloads a cover preview image for one page of a content package into a local file, then
 * reports success or failure on the main thread. downloadAndSaveCoverThumbnail queues the work on
 * a static pool shared by every instance. The queued task checks connectivity, builds the URL with
 * getCoverDownloadUrl, gets a fresh client from DownloadHelper, streams the body to disk through
 * downloadCoverFile, and then shuts the client down.
 */
package com.ixtazo.twpublishing.service;

import android.content.Context;
import android.os.Handler;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.utils.ReplicaLightController;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class CoverDownloadService {

    /**
     * Shared by all instances, so at most three covers download at once and further requests wait
     * in the pool's queue.
     */
    private static ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private Context mContext;
    private CoverDownloadListener mCoverDownloadListener;

    /**
     * When a listener is set, each request ends in exactly one of these calls, run on the main
     * looper's thread.
     */
    public interface CoverDownloadListener {
        void onCoverDownloadSucceeded();
        void onCoverDownloadFailed();
    }

    public CoverDownloadService(Context ctx, CoverDownloadListener listener) {
        mContext = ctx;
        mCoverDownloadListener = listener;
    }

    /**
     * Throws a RuntimeException when the bucket preference is missing or empty. No separator is
     * added after the bucket value. For bucket B, package 12, page 34 and a main cover, the result
     * is B + "data/12/covers/Preview-MEDIUM-34.jpg?t=" + current millis, so repeated calls give
     * different URLs.
     */
    public static String getCoverDownloadUrl(Context ctx, int contentPackageId, int publicationPageId, boolean isMainCover) {
        String freeContentBucketUrl = TWPreferencesHelper.getStringValue(ctx, "UD_FREECONTENTBUCKETURL");
        if (freeContentBucketUrl == null || freeContentBucketUrl.isEmpty()) {
            throw new RuntimeException("FreeContentBucketUrl not defined.");
        }
        String coverDownloadUrl = freeContentBucketUrl + "data/" + contentPackageId + "/covers/";
        String coverName = "Preview-";
        coverName += isMainCover ? "MEDIUM" : "XSMALL";
        coverName += "-" + publicationPageId;
        coverDownloadUrl += coverName + ".jpg?t=" + System.currentTimeMillis();
        return coverDownloadUrl;
    }

    /**
     * Returns at once. No network, a missing bucket URL or any download error all end in
     * onCoverDownloadFailed instead of reaching the caller.
     */
    public void downloadAndSaveCoverThumbnail(final int publicationPageId, final boolean isMainCover, final int contentPackageId, final File coverFileInfo) throws TWApiException {
        EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                try {
                    if (TWUtils.haveNetworkConnection(mContext)) {
                        HttpClient mHttpClient = DownloadHelper.createHttpClient();
                        try {
                            String coverDownloadUrl = getCoverDownloadUrl(mContext, contentPackageId, publicationPageId, isMainCover);
                            downloadCoverFile(mHttpClient, coverDownloadUrl, coverFileInfo);
                        } finally {
                            // Runs whether or not the download threw, since each request owns its
                            // client.
                            mHttpClient.getConnectionManager().shutdown();
                        }
                        result = true;
                    }
                } catch (Exception e) {
                    // result stays false; the listener is told about the failure below
                }
                // A final copy is needed for the posted runnable to capture it.
                final boolean fResult = result;
                if (mCoverDownloadListener != null) {
                    // Hands the callback from the pool thread to the main thread.
                    new Handler(mContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (fResult) {
                                mCoverDownloadListener.onCoverDownloadSucceeded();
                            } else {
                                mCoverDownloadListener.onCoverDownloadFailed();
                            }
                        }
                    });
                }
            }
        });
    }

    private void downloadCoverFile(HttpClient mHttpClient, String url, File saveFileInfo) throws TWApiException {
        HttpGet httpget = new HttpGet(url);
        try {
            HttpResponse resp = mHttpClient.execute(httpget);
            int respCode = resp.getStatusLine().getStatusCode();
            // Any status outside 200–299 fails; the catch below replaces this exception with the
            // generic one.
            if (respCode < 200 || respCode >= 300) {
                throw new TWApiException("Failure: downloadCoverFile failed for " + url);
            }
            HttpEntity entity = resp.getEntity();
            InputStream is = entity.getContent();
            // A failure to pre-create the file is only printed; FileOutputStream then fails if the
            // file cannot be written.
            saveFileInfo.getParentFile().mkdirs();
            if (!saveFileInfo.exists()) {
                try {
                    saveFileInfo.createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            OutputStream output = null;
            boolean completed = false;
            try {
                output = new FileOutputStream(saveFileInfo);
                byte data[] = new byte[1024];
                int count;
                // Copies in 1 KB chunks until read returns -1, reporting each chunk's byte count
                // to ReplicaLightController before writing it.
                while ((count = is.read(data)) > 0) {
                    ReplicaLightController.getInstance().registerDownloadedDataSize(count);
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                // Set before the input closes, so an error there keeps a fully written file.
                completed = true;
                is.close();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
                try {
                    is.close();
                } catch (IOException ignored) {
                }
                // The partial file is deleted only when the output stream was opened. The repeated
                // closes above cover early exits, and their IOExceptions are ignored.
                if (!completed && output != null) {
                    saveFileInfo.delete();
                }
            }
        } catch (Exception e) {
            throw new TWApiException("Failure in processing downloadCoverFile for url: " + url);
        }
    }


}
