/*
 * downloadHomeImages reads the front items from the DAO session, makes sure the folder exists and
 * sets mImagesToDownload to the item count; downloadHomeImage then either counts a cached file
 * down at once or starts a TWApiClient download whose success and failure callbacks count it down.
 * homeImageDone is the only place that decrements the shared counter and reports completion at
 * zero. Set the listener before calling downloadHomeImages, because a run with no items or only
 * cached files completes during that call.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;

import java.io.File;
import java.util.List;

/**
 * Downloads the home (front list) images: one image per stored "image/front" content item, saved
 * as front-{ContentItemId}.jpg in frontListImageDirectory. Images already on disk are kept. The
 * listener hears once when every image is accounted for, whether downloaded, failed or cached.
 */
public class HomeImagesHelper {
    private static final String TAG = "HomeImagesHelper";

    private static final String FRONT_LIST_DIRECTORY = "FrontList";

    /**
     * The requested image size, 1024 by 768, is passed as strings to downloadAndSaveFile for both
     * of its size pairs.
     */
    private static final String FRONT_IMAGE_WIDTH = "1024";
    private static final String FRONT_IMAGE_HEIGHT = "768";

    private final Context mContext;
    private onHomeImagesHelperListener listener;
    private int mImagesToDownload;

    public HomeImagesHelper(Context context) {
        this.mContext = context;
    }

    /**
     * An API error is reported through onApiException but still counts the image as done, so
     * onDownloadHomeImagesComplete follows even after errors.
     */
    public static abstract class onHomeImagesHelperListener {

        public abstract void onDownloadHomeImagesComplete();

        public abstract void onApiException(TWApiException e);
    }

    public void setOnHomeImagesHelperListener(onHomeImagesHelperListener listener) {
        this.listener = listener;
    }

    /**
     * The folder of the front list images; it may not exist yet.
     */
    public static File frontListImageDirectory(Context context) {
        return new File(FileLocationHelper.minolixBaseDirectory(context), FRONT_LIST_DIRECTORY);
    }

    public void downloadHomeImages() {
        TWApplication app = (TWApplication) mContext.getApplicationContext();
        // Only items whose ContentType equals "image/front" are fetched; each becomes
        // front-{id}.jpg, so item 42 is saved as front-42.jpg.
        List<ContentItem> frontItems = app.daoSession.getContentItemDao().queryBuilder()
                .where(ContentItemDao.Properties.ContentType.eq("image/front")).list();

        File directory = frontListImageDirectory(mContext);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // Set before the loop, because cached images count down inside it.
        mImagesToDownload = frontItems.size();
        // With no front items no download callback will ever come, so completion is reported here
        // directly.
        if (mImagesToDownload == 0) {
            if (listener != null) {
                listener.onDownloadHomeImagesComplete();
            }
            return;
        }

        for (ContentItem item : frontItems) {
            downloadHomeImage(item.getContentItemId(), new File(directory, "front-" + item.getContentItemId() + ".jpg"));
        }
    }

    private void downloadHomeImage(final long contentItemId, File target) {
        // A zero-length file counts as missing and is fetched again.
        if (target.exists() && target.length() > 0) {
            homeImageDone();
            return;
        }
        try {
            TWApiClient twApiClient = new TWApiClient(mContext);
            twApiClient.setOnApiClientListener(new TWApiClient.onApiClientListener() {
                @Override
                public void onFileFailed() {
                    Log.d(TAG, "home image failed " + contentItemId);
                    homeImageDone();
                }

                @Override
                public void onFileDownload() {
                    Log.d(TAG, "home image downloaded " + contentItemId);
                    homeImageDone();
                }
            });
            twApiClient.downloadAndSaveFile(TWApiClient.getApiUrl(mContext), FRONT_IMAGE_WIDTH, FRONT_IMAGE_HEIGHT,
                    FRONT_IMAGE_WIDTH, FRONT_IMAGE_HEIGHT, String.valueOf(contentItemId), TWApiClient.Functions.PUBLICATION_CONTENTITEM_IMAGE,
                    false, target, "image/");
        } catch (TWApiException e) {
            Log.e(TAG, "home image " + contentItemId + ": " + e.getMessage());
            if (listener != null) {
                listener.onApiException(e);
            }
            homeImageDone();
        }
    }

    /**
     * Synchronized so each decrement and its zero check run as one step; whichever image finishes
     * last, whether cached, downloaded or failed, brings the count to zero and fires completion.
     */
    private synchronized void homeImageDone() {
        mImagesToDownload--;
        if (mImagesToDownload == 0 && listener != null) {
            listener.onDownloadHomeImagesComplete();
        }
    }
}
