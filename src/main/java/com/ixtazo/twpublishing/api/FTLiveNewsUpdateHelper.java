/*
 * Checks whether a newer live-news content package exists and, if so, fetches and installs it as a
 * chain of asynchronous steps. checkLatestLiveNews requests the live package list. When the latest
 * package is not yet marked downloaded, its teaser list is fetched, the existing live packages are
 * archived, and the package download starts on the shared TWDownloadHelper. Each step reads the
 * latest package again from ContentPackageHelper instead of passing it along, and each completion
 * callback starts the next step. Errors from the list, teaser and download steps end the check
 * through onLiveNewsCheckFinished, just as success does, so the listener has to be set before
 * checkLatestLiveNews is called.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

public class FTLiveNewsUpdateHelper {

    protected static final String TAG = "FTLiveNewsUpdateHelper";

    private final Context mContext;
    /**
     * Receives the single end-of-check notice; the callbacks call it without a null check, so it
     * must be set first.
     */
    private onLiveNewsUpdateHelperListener listener;

    public FTLiveNewsUpdateHelper(Context context) {
        mContext = context;
    }

    public void setOnLiveNewsUpdateHelperListener(onLiveNewsUpdateHelperListener listener) {
        this.listener = listener;
    }

    public void checkLatestLiveNews() {
        downloadLiveNewsContentPackageList();
    }

    /**
     * Second step: downloads the teaser list for the latest live package, and once that completes,
     * moves on to archiving and downloading the package.
     */
    private void downloadTeaserList() {
        ContentPackage latestLiveContentPackage = ContentPackageHelper.latestLiveNewsContentPackage(mContext);
        TWTeaserListHelper twTeaserListHelper = new TWTeaserListHelper(mContext);
        twTeaserListHelper.setOnTeaserListHelperListener(new TWTeaserListHelper.onTeaserListHelperListener() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "teaser completed");
                downloadLatestLiveNewsContentPackage();
            }

            @Override
            public void onApiException(final TWApiException apiException) {
                listener.onLiveNewsCheckFinished();
            }
        });
        twTeaserListHelper.downloadTeaserListForContentPackageId((int) latestLiveContentPackage.getContentPackageID());
    }

    /**
     * First step, run only when a network connection is present: refreshes the live package list,
     * then decides whether there is anything new to fetch.
     */
    private void downloadLiveNewsContentPackageList() {
        if (TWUtils.haveNetworkConnection(mContext)) {

            // Get content packages.
            TWContentPackageDownloaderHelper twContentPackageDownloaderHelper = new TWContentPackageDownloaderHelper(mContext);
            twContentPackageDownloaderHelper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
                @Override
                public void onContentPackageListFinished() {
                    Log.e(TAG, "live news CP list finished!");
                    ContentPackage latestLiveContentPackage = ContentPackageHelper.latestLiveNewsContentPackage(mContext);
                    Log.e(TAG, "Live CP " + latestLiveContentPackage.getContentPackageDownloaded());

                    // A null downloaded flag counts as not downloaded, because Boolean.TRUE.equals
                    // returns false for null as well as for FALSE.
                    if (!Boolean.TRUE.equals(latestLiveContentPackage.getContentPackageDownloaded())) {
                        downloadTeaserList();
                    } else {
                        Log.e(TAG, "we have latest live news CP");
                        listener.onLiveNewsCheckFinished();
                    }
                }

                @Override
                public void onApiException(final TWApiException apiException) {
                    apiException.printStackTrace();
                    listener.onLiveNewsCheckFinished();
                }
            });
            twContentPackageDownloaderHelper.downloadLiveNewsContentPackageList();
        }

    }

    private ContentPackage getLatestCP() {
        return ContentPackageHelper.latestLiveNewsContentPackage(mContext);
    }

    /**
     * Third step: reads the downloaded flag again and, if it is still unset, archives the existing
     * live packages; the download then starts in the archive callback.
     */
    private void downloadLatestLiveNewsContentPackage() {
        ContentPackage lastCP = getLatestCP();

        if (!Boolean.TRUE.equals(lastCP.getContentPackageDownloaded())) {

            ArchiveHelper archiveHelper = new ArchiveHelper(mContext);
            archiveHelper.setOnArchiveHelperListener(new ArchiveHelper.onArchiveHelperListener() {
                @Override
                public void onArchived() {
                    Log.e(TAG, "archive finished");
                    startDownloadCP();
                }
            });

            archiveHelper.archiveLiveNewsContentPackages();
        } else {
            Log.e(TAG, "we have the latest CP");
            listener.onLiveNewsCheckFinished();
        }
    }

    /**
     * Final step: both flags are set on the shared singleton before startDownload, so this
     * download runs as a live-news package, and its outcome comes back through downloadListener.
     */
    private void startDownloadCP() {
        ContentPackage lastCP = getLatestCP();
        TWDownloadHelper twDownloadHelper = TWDownloadHelper.getInstance(mContext);
        twDownloadHelper.setDownloadNightEdition(true);
        twDownloadHelper.setIsLiveNewsPackage(true);
        twDownloadHelper.startDownload(lastCP, downloadListener, true);
    }

    public abstract static class onLiveNewsUpdateHelperListener {
        public abstract void onLiveNewsCheckFinished();
    }

    /**
     * Built with the enclosing helper. Only failure and completion end the check; the to-download,
     * progress and PDF events are ignored.
     */
    protected final TWDownloadHelper.onDownloadHelperListener<FTLiveNewsUpdateHelper> downloadListener = new TWDownloadHelper.onDownloadHelperListener<FTLiveNewsUpdateHelper>(this) {

        @Override
        public void onToDownloadComplete() {

        }

        @Override
        public void onDownloadProgress(final float overallDownloadProgress, final int numberOfElementsToDownload, final String uid) {
        }

        @Override
        public void onDownloadFailed(final TWApiException apiException) {
            listener.onLiveNewsCheckFinished();
        }

        @Override
        public void onDownloadCompleted() {
            listener.onLiveNewsCheckFinished();
        }

        @Override
        public void onPdfDownloadComplete() {

        }
    };

}
