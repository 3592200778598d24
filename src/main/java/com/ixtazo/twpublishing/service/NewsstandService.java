/*
 * Runs one automatic newsstand download per start command and shows its progress and result as
 * notifications. onStartCommand blocks overlapping runs with a static flag, posts a foreground
 * notification and calls handleNewsstand. From there each step hands off to the next, directly or
 * from a listener callback: eligibility and Wi-Fi checks, opening a session, fetching the content
 * package list and then the newsstand info, preparing the download and running it through the
 * shared TWDownloadHelper. Each step reports a numeric status through TWStatusReporter. Every
 * failure ends in newsstandDidFail and success ends in downloadCompleted, and both stop the
 * service. The steps share the builder, notification id, content package and newsstand info kept
 * in fields.
 */
package com.ixtazo.twpublishing.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWImageDownloadHelper;
import com.ixtazo.twpublishing.api.TWNewsstandInfoDownloaderHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.TWStatusReporter;
import com.ixtazo.twpublishing.api.model.TWNewsstandInfoObject;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.FileLocationHelper;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainPhoneActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extends IntentService, but the work starts from onStartCommand, and it ends by calling stopSelf
 * from newsstandDidFail or downloadCompleted.
 */
public class NewsstandService extends IntentService {

    /**
     * Shared by all instances and incremented in onStartCommand and again in downloadCompleted, so
     * the start notification and the completion notification get different ids: on a first run the
     * start notification gets 1 and the completion notification gets 2.
     */
    public static AtomicInteger NOTIFICATION_COUNTER = new AtomicInteger(0);
    private static final String TAG = "NewsstandService";
    private static final String NEWSSTAND_CHANNEL_ID = "newsstand";
    /**
     * Id of the notification that showProgress updates, that newsstandDidFail cancels and that
     * downloadCompleted replaces with a new value.
     */
    private int mCurrentNotificationID;

    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private ContentPackage mContentPackage;
    private TWNewsstandInfoObject mCurrentNewsstandInfo;

    /**
     * Static, so the guard in onStartCommand applies across service instances in the same process.
     * It is cleared by downloadCompleted and by newsstandDidFail, but only when cancelNotification
     * is true.
     */
    private static boolean mNewsstandDownloadInProgress;

    public NewsstandService() {
        // Name of the IntentService worker thread.
        super("NewsstandService");
    }

    /**
     * Returns null, so clients cannot bind; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android O and later the service goes to the foreground at once with an empty
        // notification on the newsstand channel and id 1. The titled notification posted in
        // onStartCommand replaces it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, new Notification.Builder(this, newsstandChannelId()).build());

        }

        Log.e(TAG, "create newsstand service");


        TWUtils.log(getApplicationContext(), "Creating NewstandService", NewsstandService.class, "onCreate");
    }

    /**
     * Creates the low-importance channel on O and later each time it is called; creating a channel
     * whose id already exists does not add a second one. The id is returned on every version, and
     * older versions ignore it.
     */
    private String newsstandChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NEWSSTAND_CHANNEL_ID,
                    getString(R.string.notification_newsstand_title), NotificationManager.IMPORTANCE_LOW));
        }
        return NEWSSTAND_CHANNEL_ID;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    /**
     * Gates the run in a fixed order: the device must be able to download, the application must
     * not be downloading already, the newsstand must be enabled, and then Wi-Fi must be present.
     * Each refusal reports a code and passes the same code to newsstandDidFail, which stops the
     * service.
     */
    private void handleNewsstand() {

        TWUtils.log(getApplicationContext(), "Checking if able to download", NewsstandService.class, "handleNewsstand");

        if (TWDownloadHelper.isAbleToDownload(getApplicationContext())) {
            TWUtils.log(getApplicationContext(), "Able to download", NewsstandService.class, "handleNewsstand");
            boolean isDownloading = ((TWApplication) getApplicationContext()).isDownloading();
            if (isDownloading) {
                TWUtils.log(getApplicationContext(), "Is downloading already, fail", NewsstandService.class, "handleNewsstand");
                // Code 177 is used when the application reports a download already running, for
                // example one started from the UI.
                TWStatusReporter.reportStatus(this, 177);
                newsstandDidFail(177);
            } else {
                // Reported before the settings check, whatever its outcome.
                TWStatusReporter.reportStatus(this, 150);

                // Both the user preference and the app configuration must allow the newsstand; if
                // either is off the run fails with 61.
                if (TWPreferencesHelper.isNewsstandSettingEnabled(this) && TWAppManager.isNewsstandEnabledByConfig(this)) {
                    TWUtils.log(getApplicationContext(), "Newstand setting is enabled", NewsstandService.class, "handleNewsstand");
                    TWStatusReporter.reportStatus(this, 60);
                    checkIfWifiAvailable();
                } else {
                    TWUtils.log(getApplicationContext(), "Newstand setting not enabled, fail", NewsstandService.class, "handleNewsstand");
                    TWStatusReporter.reportStatus(this, 61);
                    newsstandDidFail(61);
                }
            }
        } else {
            TWUtils.log(getApplicationContext(), "Not able to download, fail", NewsstandService.class, "handleNewsstand");
            TWStatusReporter.reportStatus(this, 555);
            newsstandDidFail(555);
        }
    }

    /**
     * Only a Wi-Fi connection counts. canDownloadNewsstand checks Wi-Fi again later, together with
     * free storage.
     */
    private void checkIfWifiAvailable() {
        TWStatusReporter.reportStatus(this, 170);

        if (TWUtils.haveWifiNetworkConnection(getApplicationContext())) {
            TWUtils.log(getApplicationContext(), "Wifi available", NewsstandService.class, "checkIfWifiAvailable");
            TWStatusReporter.reportStatus(this, 172);
            startNewsstand();
        } else {
            TWUtils.log(getApplicationContext(), "Wifi not available", NewsstandService.class, "checkIfWifiAvailable");
            TWStatusReporter.reportStatus(this, 171);
            newsstandDidFail(171);
        }
    }

    private void newsstandDidFail(int errorStatus) {
        // Integer codes default to cancelling the notification and ending the run.
        newsstandDidFail(errorStatus, true);
    }

    private void newsstandDidFail(int errorStatus, boolean cancelNotification) {
        // Turns the code into a string so that numeric codes and exception messages share one
        // failure path.
        newsstandDidFail("" + errorStatus, cancelNotification);
    }

    private void newsstandDidFail(String errorMessage) {
        newsstandDidFail(errorMessage, true);
    }

    /**
     * With cancelNotification false only the log line runs. onStartCommand uses this so a refused
     * second start leaves the running download, its notification, the flag and the service
     * untouched.
     */
    private void newsstandDidFail(String errorMessage, boolean cancelNotification) {

        Log.e(TAG, "newsstandDidFail! : " + errorMessage + ", cancelNotification: " + cancelNotification);

        if (cancelNotification) {
            // mNotifyManager is set only in showProgress or downloadCompleted, so this null check
            // covers failures that happen before any progress was shown.
            if (mNotifyManager != null) {
                mNotifyManager.cancel(mCurrentNotificationID);
            }
            TWUtils.log(getApplicationContext(), "Save completed content package id", NewsstandService.class, "newsstandDidFail", "id: "+errorMessage);
            // -1 marks the run as ended without a completed package; on success downloadCompleted
            // stores the real id instead.
            saveCompletedContentPackageID(-1);
            // The flag must be cleared before stopSelf so the next start command can begin a new
            // run.
            mNewsstandDownloadInProgress = false;
            this.stopSelf();
        }
    }

    /**
     * Opens a new session and, once it finishes, moves on to downloadContentPackageList. A refused
     * precheck and a session error both report and fail with 251.
     */
    private void startNewsstand() {
        TWStatusReporter.reportStatus(this, 190);
        if (canDownloadNewsstand()) {
            TWUtils.log(getApplicationContext(), "Can download newstand", NewsstandService.class, "startNewsstand");
            TWStatusReporter.reportStatus(this, 250);
            TWSessionHelper helper = new TWSessionHelper(NewsstandService.this);
            helper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {
                @Override
                public void onOpenNewSessionFinished() {
                    TWUtils.log(getApplicationContext(), "opensession finished: ", NewsstandService.class, "startNewsstand");
                    Log.d(TAG, "open new session finished");
                    downloadContentPackageList();
                }

                @Override
                public void onApiException(TWApiException exception) {
                    TWUtils.log(getApplicationContext(), "openSession failed: " + exception, NewsstandService.class, "startNewsstand");
                    TWStatusReporter.reportStatus(NewsstandService.this, 251);
                    newsstandDidFail(251);
                }
            });
            helper.openNewSession();
        } else {
            TWUtils.log(getApplicationContext(), "Can't download newstand", NewsstandService.class, "startNewsstand");
            TWStatusReporter.reportStatus(NewsstandService.this, 251);
            newsstandDidFail(251);
        }
    }

    /**
     * Returns true only when Wi-Fi is connected and free storage is available. It reports 200 or
     * 201 for Wi-Fi and, when Wi-Fi is there, 230 or 231 for storage.
     */
    private boolean canDownloadNewsstand() {
        boolean canDownloadNewsstand = false;
        if (TWUtils.haveWifiNetworkConnection(getApplicationContext())) {
            TWStatusReporter.reportStatus(this, 200);
            if (FileLocationHelper.freeMemoryAvailable(this)) {
                TWStatusReporter.reportStatus(this, 230);
                canDownloadNewsstand = true;
            } else {
                TWStatusReporter.reportStatus(this, 231);
            }
        } else {
            TWStatusReporter.reportStatus(this, 201);
        }
        return canDownloadNewsstand;
    }

    /**
     * Fetches in two stages. The content package list is fetched first, and only when it finishes
     * is the newsstand info fetched, so startNewsstandDownload can look up the package it names. A
     * list error fails with the exception message and an info error fails with 301.
     */
    private void downloadContentPackageList() {
        Log.d(TAG, "downloadContentPackageList()");
        TWStatusReporter.reportStatus(this, 300);
        TWContentPackageDownloaderHelper cpHelper = new TWContentPackageDownloaderHelper(NewsstandService.this);
        cpHelper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
            @Override
            public void onContentPackageListFinished() {
                Log.d(TAG, "onContentPackageListFinished()");
                TWUtils.log(getApplicationContext(), "Newsstand Content Package Info Finished", NewsstandService.class, "downloadContentPackageList.onContentPackageListFinished()");

                TWNewsstandInfoDownloaderHelper newsstandDownloader = new TWNewsstandInfoDownloaderHelper(NewsstandService.this);
                newsstandDownloader.setOnNewsstandInfoDownloaderHelperListener(new TWNewsstandInfoDownloaderHelper.onNewsstandInfoDownloaderHelperListener() {
                    @Override
                    public void onNewsstandInfoFinished(TWNewsstandInfoObject newsstandInfo) {
                        TWUtils.log(getApplicationContext(), "Newsstand Content Package Info Finished", NewsstandService.class, "downloadContentPackageList.onNewsstandInfoFinished()");
                        Log.d(TAG, "onNewsstandInfoFinished(): " + newsstandInfo);
                        TWStatusReporter.reportStatus(NewsstandService.this, 302);
                        startNewsstandDownload(newsstandInfo);
                        // Cover thumbnails start right after startNewsstandDownload returns,
                        // whatever that step decided.
                        startDownloadCovers();
                    }

                    @Override
                    public void onApiException(TWApiException exception) {
                        Log.d(TAG, "onApiException(): " + exception);
                        TWUtils.log(getApplicationContext(), "Newsstand Content Package Info Failed", NewsstandService.class, "downloadContentPackageList");
                        TWStatusReporter.reportStatus(NewsstandService.this, 301);
                        newsstandDidFail(301);
                    }
                });
                TWUtils.log(getApplicationContext(), "start newsstandifo download()", NewsstandService.class, "downloadContentPackageList");
                Log.d(TAG, "start newsstandifo download()");
                newsstandDownloader.downloadContentPackageList();
            }

            @Override
            public void onApiException(TWApiException exception) {
                Log.d(TAG, "onApiException(): " + exception.getMessage());
                // Here the failure carries the exception text instead of a numeric code.
                newsstandDidFail("" + (exception != null ? exception.getMessage() : "unkown error"));
            }
        });

        Log.d(TAG, "start contentpackageList download()");
        TWUtils.log(getApplicationContext(), "Download content package list", NewsstandService.class, "downloadContentPackageList");
        cpHelper.downloadContentPackageList();
    }

    /**
     * Both listener methods are empty, so the outcome of the cover download never affects the
     * newsstand run. The number of covers comes from TWAppManager.numberOfContentPackages.
     */
    private void startDownloadCovers() {
        TWImageDownloadHelper imageDownloader = new TWImageDownloadHelper(this);
        imageDownloader.setOnDownloadHelperParserListener(new TWImageDownloadHelper.onImageDownloadHelperListener() {
            @Override
            public void onImageDownloaded() {
                // nothing to do
            }

            @Override
            public void onImageDownloadFailed(TWApiException exception) {
                // nothing to do
            }
        });
        imageDownloader.downloadCoverThumbnailsForAllContentPackages(this, TWAppManager.numberOfContentPackages(this));
    }

    /**
     * Stores the info because startDownloadForContentPackage later reads downloadOnlyPreferred and
     * downloadCompleted reads thumbnailUrl. It then resolves the local content package by id and
     * fails with 313 if it is unknown or 311 if it is already downloaded; otherwise it prepares
     * the download.
     */
    private void startNewsstandDownload(TWNewsstandInfoObject newestNewsstandInfo) {
        Log.d(TAG, "startNewsstandDownload(): " + newestNewsstandInfo);
        mCurrentNewsstandInfo = newestNewsstandInfo;
        TWStatusReporter.reportStatus(this, 310);
        final ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(newestNewsstandInfo.contentPackageId, this);
        Log.d(TAG, "startNewsstandDownload CP: " + contentPackage);
        if (contentPackage != null) {
            // A null downloaded flag counts as not downloaded, so such a package is fetched.
            if (contentPackage.getContentPackageDownloaded() != null && contentPackage.getContentPackageDownloaded()) {
                TWUtils.log(getApplicationContext(), "Content package already downloaded, fail", NewsstandService.class, "startNewsstandDownload");
                TWStatusReporter.reportStatus(NewsstandService.this, 311);
                Log.d(TAG, "already downloaded(): " + contentPackage);
                newsstandDidFail(311);
            } else {
                // The session's download id is saved in preferences as an int before the download
                // is prepared.
                TWPreferencesHelper.setDownloadIDForNewsstand(this,(int)newestNewsstandInfo.sessionInfo.downloadId);
                TWUtils.log(getApplicationContext(), "Content package not downloaded, prepare download", NewsstandService.class, "startNewsstandDownload");
                TWStatusReporter.reportStatus(NewsstandService.this, 312);
                prepareDownload(contentPackage);
            }
        } else {
            TWUtils.log(getApplicationContext(), "Content package is null, not yet downloaded, fail", NewsstandService.class, "startNewsstandDownload");
            TWStatusReporter.reportStatus(NewsstandService.this, 313);
            Log.d(TAG, "ContentPackage is null, not yet downloaded");
            newsstandDidFail(313);
        }
    }

    /**
     * Keeps the package in mContentPackage so downloadCompleted can save its id. The initializer
     * gets the id as an int; on success the download starts, and on an API error the run fails
     * with 451.
     */
    private void prepareDownload(final ContentPackage contentPackage) {
        Log.d(TAG, "prepareDownload(): " + contentPackage);
        mContentPackage = contentPackage;
        TWStatusReporter.reportStatus(this, 450);
        TWDownloadInitializerHelper initializerHelper = new TWDownloadInitializerHelper(this, (int)contentPackage.getContentPackageID());
        initializerHelper.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
            @Override
            public void onInitizalierDidSucceed() {
                Log.d(TAG, "onInitizalierDidSucceed()");
                TWUtils.log(getApplicationContext(), "Prepare download success, start download for content package", NewsstandService.class, "prepareDownload", "Content package ID:" +(int)contentPackage.getContentPackageID());
                TWStatusReporter.reportStatus(NewsstandService.this, 452);
                startDownloadForContentPackage(contentPackage);
            }

            @Override
            public void onApiException(TWApiException exception) {
                Log.d(TAG, "onApiException(): " + exception.getMessage());
                TWUtils.log(getApplicationContext(), "Prepare download failed", NewsstandService.class, "prepareDownload", "Content package ID:" +(int)contentPackage.getContentPackageID());
                TWStatusReporter.reportStatus(NewsstandService.this, 451);
                newsstandDidFail(451);
            }
        });
        TWUtils.log(getApplicationContext(), "Prepare download for content package", NewsstandService.class, "prepareDownload", "Content package ID:" +(int)contentPackage.getContentPackageID());
        initializerHelper.prepareDownload(true);
    }

    /**
     * Created when the service is constructed and passed to the shared download helper. Progress
     * updates the notification, failure ends the run with the exception message, and completion
     * calls downloadCompleted. The TO and PDF callbacks only log.
     */
    protected final TWDownloadHelper.onDownloadHelperListener<NewsstandService> downloadListener = new TWDownloadHelper.onDownloadHelperListener<NewsstandService>(this) {

        @Override
        public void onDownloadProgress(float progress, int totalToDownload, String key) {
            TWUtils.log(getApplicationContext(), "Show download progress", NewsstandService.class, "onDownloadProgress", "Progress: "+progress, "Total To Download: "+totalToDownload, "Text: "+key);
            // Redraws only when the value changes: after a report of 42.0, another 42.0 does not
            // post again. Because mCurrentProgress starts at 0, a first report of 0 posts nothing.
            if (mCurrentProgress != progress) {
                Log.e(TAG, "download progress " +progress+ " total " +totalToDownload);
                mCurrentProgress = progress;
                showProgress(progress, totalToDownload);
            }
        }

        @Override
        public void onDownloadFailed(TWApiException exception) {
            // newsstandDidFail stops the service before the log line below runs.
            NewsstandService.this.newsstandDidFail(exception.getMessage());
            TWUtils.log(getApplicationContext(), "Download failed", NewsstandService.class, "onDownloadFailed");
        }

        @Override
        public void onDownloadCompleted() {
            Log.e(TAG, "download complete!");
            TWUtils.log(getApplicationContext(), "Download completed", NewsstandService.class, "onDownloadCompleted");
            NewsstandService.this.downloadCompleted();
        }

        @Override
        public void onToDownloadComplete() {
            Log.e(TAG, "TO download complete!");
            TWUtils.log(getApplicationContext(), "TO Download completed", NewsstandService.class, "onToDownloadComplete");
        }

        @Override
        public void onPdfDownloadComplete() {
            Log.e(TAG, "PDF download complete!");
            TWUtils.log(getApplicationContext(), "PDF download completed", NewsstandService.class, "onPdfDownloadComplete");
        }
    };

    /**
     * Uses the application-wide TWDownloadHelper instance and sets its night edition, newsstand
     * and preferred-only options before each start. Only a downloadOnlyPreferred value of exactly
     * 1 enables preferred-only; any other number disables it.
     */
    private void startDownloadForContentPackage(ContentPackage contentPackage) {
        Log.d(TAG, "startDownloadForContentPackage(): " + contentPackage);
        TWStatusReporter.reportStatus(this, 500);
        TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getApplicationContext());
        downloadHelper.setDownloadNightEdition(TWAppManager.isNightEdition(this));
        downloadHelper.setNewsstandDownload(true);
        downloadHelper.setNewsstandDownloadOnlyPreferred(mCurrentNewsstandInfo.downloadOnlyPreferred == 1 );
        downloadHelper.startDownload(contentPackage, downloadListener, false);
        TWUtils.log(getApplicationContext(), "Start download", NewsstandService.class, "startDownloadForContentPackage", "Content package ID:" +(int)contentPackage.getContentPackageID());
    }

    /**
     * Last progress value shown; starts at 0 for each service instance.
     */
    private float mCurrentProgress;

    /**
     * Reuses mBuilder from onStartCommand, so a start command must have run first. The float is
     * truncated for the bar: 42.7 out of 100 shows as 42 of 100. Posting under
     * mCurrentNotificationID replaces the start notification instead of adding a new one.
     */
    private void showProgress(float progress, int total) {
        if (mNotifyManager == null) {
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            TWUtils.log(getApplicationContext(), "Set NotificationManager", NewsstandService.class, "showProgress");
        }

        mBuilder.setContentTitle(getString(R.string.notification_newsstand_title))
                .setContentText(getString(R.string.notification_newsstand_text))
                .setSmallIcon(R.drawable.ic_download);
        TWUtils.log(getApplicationContext(), "Set NotificationCompat.Builder", NewsstandService.class, "showProgress");
        mBuilder.setProgress(total, (int) progress, false);
        mNotifyManager.notify(mCurrentNotificationID, mBuilder.build());
        TWUtils.log(getApplicationContext(), "Notify NotificationManager", NewsstandService.class, "showProgress", "Progress: "+progress, "Total: "+total);
    }

    private void downloadCompleted() {
        Log.d(TAG, "downloadCompleted()");
        TWStatusReporter.reportStatus(this, 800);
        // A new id keeps the completion notice apart from the foreground progress notification.
        // For example, if progress used 3, completion uses 4, and the notice can stay after the
        // service stops.
        mCurrentNotificationID = NOTIFICATION_COUNTER.incrementAndGet();
        if (mNotifyManager == null) {
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        ArchiveHelper helper = new ArchiveHelper(this);
        // Archiving runs before the notification is built and before the completed id is saved.
        helper.archiveContentPackages();

        Intent notificationIntent;
        PendingIntent contentIntent;

        ComponentName cn;
        String packageName;

        // The target screen depends on two choices, tablet or phone and whether useOFRHomeScreen
        // is set, which gives four possible activities.
        if (TWUtils.isHoneycombTablet(this)) {
            TWUtils.log(getApplicationContext(), "Download completed on tablet", NewsstandService.class, "downloadCompleted");
            if (TWAppManager.useOFRHomeScreen(getApplicationContext())) {
                notificationIntent = new Intent();
                packageName = getApplicationContext().getPackageName();
                // The home screen activity is named by a class name string inside this app's
                // package, so no class reference is needed at compile time.
                cn = new ComponentName(packageName, "com.ixtazo.ouestfrance.activity.HomeScreenActivity");
                notificationIntent.setComponent(cn);
            } else {
                notificationIntent = new Intent(this, SideMenuMainActivity.class);
            }
        } else {
            TWUtils.log(getApplicationContext(), "Download completed on phone", NewsstandService.class, "downloadCompleted");
            if (TWAppManager.useOFRHomeScreen(getApplicationContext())) {
                notificationIntent = new Intent();
                packageName = getApplicationContext().getPackageName();
                cn = new ComponentName(packageName, "com.ixtazo.ouestfrance.activity.HomeScreenPhoneActivity");
                notificationIntent.setComponent(cn);
            } else {
                notificationIntent = new Intent(this, SideMenuMainPhoneActivity.class);
            }
        }

        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP removes
        // activities above an existing instance of the target so it comes to the front.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // CANCEL_CURRENT cancels any earlier matching pending intent with request code 0, so only
        // the newest one works.
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        // The rich notification needs Jelly Bean or later and a thumbnail URL. It is posted at
        // once with a check icon in the custom view, and Picasso later loads the thumbnail into
        // R.id.image and posts the same notification id again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mCurrentNewsstandInfo != null && mCurrentNewsstandInfo.thumbnailUrl != null) {

            TWUtils.log(getApplicationContext(), "Current status info not null and thumbnail not null", NewsstandService.class, "downloadCompleted");

            RemoteViews mContentView = new RemoteViews(getPackageName(), R.layout.layout_remote_view);
            mContentView.setImageViewResource(R.id.image, R.drawable.ic_check);
            mContentView.setTextViewText(R.id.title, getString(R.string.notification_newsstand_complete));
            mContentView.setTextViewText(R.id.text, getString(R.string.notification_newsstand_tap_to_open));

            mBuilder.setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_check)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_check))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setCustomContentView(mContentView)
                    .setCustomBigContentView(mContentView)
                    .setContentTitle(getString(R.string.notification_newsstand_complete))
                    .setContentText(getString(R.string.notification_newsstand_tap_to_open))
                    .setStyle(new NotificationCompat.BigPictureStyle().setSummaryText(getString(R.string.notification_newsstand_tap_to_open)));


            // Built once and handed to Picasso, so the update after the image loads keeps the same
            // intent, text and auto-cancel settings.
            final Notification notification = mBuilder.build();

            mNotifyManager.notify(mCurrentNotificationID, notification);

            TWUtils.log(getApplicationContext(), "Download thumbnail icon and display downloaded notification", NewsstandService.class, "downloadCompleted");

            Picasso.with(getApplicationContext())
                    .load(mCurrentNewsstandInfo.thumbnailUrl)
                    .into(mContentView, R.id.image, mCurrentNotificationID, notification);
        } else {

            // Without a thumbnail a plain notice is posted. It reuses the same builder, so the
            // small icon set in onStartCommand stays.
            TWUtils.log(getApplicationContext(), "Current status info null or thumbnail null, complete notification", NewsstandService.class, "downloadCompleted");

            mBuilder.setContentTitle(getString(R.string.notification_newsstand_complete))
                    .setContentText(getString(R.string.notification_newsstand_tap_to_open))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);

            mNotifyManager.notify(mCurrentNotificationID, mBuilder.build());
        }

        // save content package id
        if (mContentPackage != null) {
            // Saved only if prepareDownload ran; otherwise no completed id is written on this
            // path.
            saveCompletedContentPackageID(mContentPackage.getContentPackageID());
        }

        mNewsstandDownloadInProgress = false;
        TWUtils.log(getApplicationContext(), "Stop self", NewsstandService.class, "downloadCompleted");
        this.stopSelf();
    }

    /**
     * Stores the id of the last completed newsstand package, or -1 after a failed run.
     */
    protected void saveCompletedContentPackageID(long contentPackageID) {
        Log.d(TAG, "saveCompletedContentPackageID: " + contentPackageID);
        TWPreferencesHelper.saveNewsstandCompletedContentPackageID(this, contentPackageID);
        TWUtils.log(getApplicationContext(), "Save newsstand completed", NewsstandService.class, "saveCompletedContentPackageID", "Id: "+contentPackageID);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "starting newsstand service " + intent + "object: " + this.toString());
        if (!mNewsstandDownloadInProgress) {
            // Set before any work, so a start command arriving during the run takes the else
            // branch.
            mNewsstandDownloadInProgress = true;

            mCurrentNotificationID = NOTIFICATION_COUNTER.incrementAndGet();
            // The builder is kept in a field because showProgress and downloadCompleted update the
            // same builder.
            mBuilder = new NotificationCompat.Builder(this, newsstandChannelId());

            Notification noti = mBuilder.setContentTitle(getString(R.string.notification_newsstand_title))
                    .setContentText(getString(R.string.notification_newsstand_text))
                    .setSmallIcon(R.drawable.ic_download)
                    .build();
            // The flags are added after build, making the notification non-dismissable and ongoing
            // while the service is in the foreground.
            noti.flags |= Notification.FLAG_NO_CLEAR
                    | Notification.FLAG_ONGOING_EVENT
                    | Notification.FLAG_FOREGROUND_SERVICE;

            startForeground(mCurrentNotificationID, noti);

            TWUtils.log(getApplicationContext(), "Service started", NewsstandService.class, "onStartCommand");
            Log.d(TAG, "service started");
            handleNewsstand();
        } else {
            Log.d(TAG, "service is already operating...");
            TWUtils.log(getApplicationContext(), "Newstand already in progress, fail", NewsstandService.class, "onStartCommand");
            TWStatusReporter.reportStatus(this, 175);
            // Passes false so the download already running keeps its notification, its flag and
            // its service.
            newsstandDidFail(175, false);
        }

        // START_STICKY asks the system to restart the service after it is killed; the restarted
        // call gets a null intent, which here is only logged.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        TWUtils.log(getApplicationContext(), "Service stopped", NewsstandService.class, "onDestroy");
        super.onDestroy();
    }
}
