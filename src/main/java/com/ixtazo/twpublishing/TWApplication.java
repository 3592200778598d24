/*
 * Sets up the whole app process: it configures crash reporting, analytics, networking and locale.
 * It seeds default download tokens, opens the DAO session, and settles the stored preferred-reader
 * mode by device type. It can archive all content packages after an upgrade, and it starts several
 * remote fetches. After startup it holds state that activities share in memory: the download flag
 * and the package id being downloaded, a lazily measured screen size, and an isolated-reader flag.
 * It also detects when the app has gone to the background with a timer: a start call arms it, and
 * a stop call cancels it and clears wasInBackground.
 */
package com.ixtazo.twpublishing;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.util.AQUtility;
import com.crashlytics.android.Crashlytics;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.analytics.TWDreAnalyticsAsync;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWAuthenticationProviderHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWNextgenShareUrlHelper;
import com.ixtazo.twpublishing.api.TWReplicaShareUrlHelper;
import com.ixtazo.twpublishing.api.TWSharingTemplateHelper;
import com.ixtazo.twpublishing.api.TWSpeedDetectionHelper;
import com.ixtazo.twpublishing.component.reader.ReaderAnalytics;
import com.ixtazo.twpublishing.component.reader.ReaderDataManager;
import com.ixtazo.twpublishing.dao.DaoMaster;
import com.ixtazo.twpublishing.dao.DaoSession;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.TWReadingPreferenceHelper;
import com.ixtazo.twpublishing.model.SharingTemplate;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.ReplicaLightController;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import io.fabric.sdk.android.Fabric;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base application class
 */
public class TWApplication extends Application {

    private final static String TAG = "TWApplication";
    private final static String UPDATE_INFO_FILE = "update_info_file";
    /**
     * Public, static and mutable, starting as true when the class loads; nothing in this class
     * reads or changes it.
     */
    public static boolean RUN_SUBSCRIPTION_RESTORE = true;
    /**
     * Both the database and daoSession are assigned once in onCreate, so they stay null if read
     * before onCreate has run.
     */
    public SQLiteDatabase database;
    public DaoSession daoSession;
    /**
     * Volatile because the Timer thread writes it while other threads may read it.
     */
    public volatile boolean wasInBackground;
    /**
     * Grace period in milliseconds before the timer marks the app as backgrounded.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /**
     * A width or height of zero means "not measured yet"; getDeviceWidth and getDeviceHeight fill
     * them on first use.
     */
    private int width;
    private int height;
    /**
     * This flag only takes effect together with the isolated-mode setting; see
     * shouldOpenInIsolatedReader.
     */
    private boolean openInIsolatedReader = false;
    /**
     * Kept only in memory, so each new process starts with no download in progress.
     */
    private boolean isDownloading;
    private int contentPackageIdDownloading;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load when onCreate first touches them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {

        TWUtils.log(getApplicationContext(), "Application created", TWApplication.class, "onCreate");

        Log.e(TAG, "** ON CREATE APPLICATION **");
        // Records an AppStart event on every process launch, before any other setup.
        AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("AppStart", "", "", 0);

        //debug
        AQUtility.setDebug(true);

        // This is required Disk cache is done with Reader
        ReaderDataManager.initialize(getApplicationContext());

        //Init ReaderAnalytics
        ReaderAnalytics.initialize(getApplicationContext());

        //for debugging Javascript from a WebView:
        // check console log in Chrome browser on Desktop by clicking on Menu > Other Tools > Inspect Devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Allows WebView inspection from desktop Chrome, but only in debuggable builds on
            // KitKat or later, which is the API level that added this call.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Firebase is set up only when the app configuration asks for it.
        if (TWAppManager.useFirebase(this)) {
            FirebaseManager.getInstance().init(this);
        }

        ReplicaLightController.getInstance().initialize(this);

        //Network timeout of 30 seconds
        AbstractAjaxCallback.setTimeout(30000);

        // Registers Crashlytics with Fabric so that crashes in the rest of this startup can be
        // reported.
        Fabric.with(this, new Crashlytics());

        //Init Analytics Manager.
        TWAnalyticsManager.getInstance(getApplicationContext());

        // Runs before the string resources below are read, so any fallback locale is already in
        // place when they load.
        updateLanguage();

        // The default download token is stored only when none is saved yet and the app does not
        // show a region choice after first startup.
        if (TWPreferencesHelper.getDownloadToken(getApplicationContext()) == null
                && !TWAppManager.showRegionAfterFirstStartup(getApplicationContext())) {
            //Save default download token to preferences
            String downloadToken = getResources().getString(R.string.download_token);
            TWPreferencesHelper.setDownloadToken(getApplicationContext(), downloadToken);
        }

        if (TWPreferencesHelper.getLiveNewsDownloadToken(getApplicationContext()) == null) {
            //Save default live news download token to preferences
            String downloadToken = getResources().getString(R.string.livenews_download_token);
            if (downloadToken != null) {
                TWPreferencesHelper.setLiveNewsDownloadToken(getApplicationContext(), downloadToken);
            }
        }

        if (TWPreferencesHelper.getSecondaryDownloadToken(getApplicationContext()) == null) {
            //Save default secondary download token to preferences
            String downloadToken = getResources().getString(R.string.secondary_download_token);
            if (downloadToken != null) {
                TWPreferencesHelper.setSecondaryDownloadToken(getApplicationContext(), downloadToken);
            }
        }

        //SQLLite Manager
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getApplicationContext(), getResources().getString(R.string.database_name), null);

        // Opens or creates the database on the calling (main) thread; daoSession is built on top
        // of it.
        database = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();

        isDownloading = false;


        // Both values must be read here, before saveFirstStartValue(false) further down, or this
        // start would never count as the first one.
        boolean isFirstTimeRun = TWPreferencesHelper.isFirstStart(getApplicationContext());
        // Call this only once per start: it records the current version, so a second call would
        // return false.
        boolean shouldDeleteContentPackagesAfterUpdate = shouldDeleteContentPackagesAfterUpdate();

        boolean shouldForce = TWAppManager.forceToNextgenAfterReplicaToNextgenUpgrade(this);
        // Archives every content package on a first run when the upgrade forces nextgen, or on the
        // first start of a version set to delete packages.
        if ((isFirstTimeRun && shouldForce) || shouldDeleteContentPackagesAfterUpdate) {
            ArchiveHelper archiveHelper = new ArchiveHelper(this);
            archiveHelper.archiveAllContentPackages();
        }


        // Phones and tablets choose the stored UD_PREFERED_READER differently; in both branches
        // the forced reading preference is applied last, so it can override earlier writes.
        if (!TWUtils.isTablet(getApplicationContext())) {

            Log.d(TAG, "is FirstStart  flag there?: " + TWPreferencesHelper.isFirstStart(getApplicationContext()));
            // Example: on a phone whose stored version equals -99999 and where nextgen is
            // preferred, the DownloadModeTabletOptimized ordinal is saved; if nextgen is not
            // preferred, the DownloadModePDF ordinal is saved.
            if (TWPreferencesHelper.getPreferredReaderVersionWithoutDefault(getApplicationContext()) == -99999 ||
                    (TWPreferencesHelper.isFirstStart(getApplicationContext()) && shouldForce)) {
                if (TWAppManager.isNextgenPreferredOnPhone(getApplicationContext())) {
                    TWPreferencesHelper.saveIntValue(getApplicationContext(), TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized.ordinal(), "UD_PREFERED_READER");
                } else {
                    TWPreferencesHelper.saveIntValue(getApplicationContext(), TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");
                }

            }

            TWUtils.log(getApplicationContext(), "Tablet update app state", TWApplication.class, "onCreate", "ShouldDeleteContentPackagesAfterUpdate: " + shouldDeleteContentPackagesAfterUpdate);

            forceReadingPreferenceIfNeeded(TWAppManager.getPreferredPhoneReadingPreference(getApplicationContext()));

        } else {

            // On tablets, the PDF mode is written whenever the tablet reader is unavailable.
            if (!TWAppManager.isTabletAvailable(getApplicationContext())) {
                TWPreferencesHelper.saveIntValue(getApplicationContext(), TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");
            }

            // Tablets that fail isHoneycombTablet get PDF on every start, whatever was stored
            // before.
            if (!TWUtils.isHoneycombTablet(getApplicationContext())) {
                //Default is newspaper reader.
                TWPreferencesHelper.saveIntValue(getApplicationContext(), TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");
            }


            forceReadingPreferenceIfNeeded(TWAppManager.getPreferredTabletReadingPreference(getApplicationContext()));

        }

        //Save first time startup flag.
        TWPreferencesHelper.saveFirstStartValue(getApplicationContext(), false);

        // For this one app id, pref_archive is overwritten with 1000 on every start.
        if (TWAppManager.getAppId(getApplicationContext()).equals("wanifra")) {
            TWPreferencesHelper.saveIntValue(getApplicationContext(), 1000, "pref_archive");
        }

        //call endpoint
        if (TWAppManager.hasTabletOptimizedSharing(getApplicationContext())) {
            // This fetch and the three update calls after it are only started here; their helpers
            // receive the results.
            updateSharingTemplate();
        }

        updateSpeedDetection();
        updateShareUrl();
        updateNextgenShareUrl();

        //Will fetch Authentication Provider info
        TWAuthenticationProviderHelper.getInstance(getApplicationContext()).getAuthenticationProviders();

        // Both callbacks ignore the outcome, so this request has no effect here beyond starting
        // the fetch.
        TWSharingTemplateHelper.OnSharingTemplateListener listener = new TWSharingTemplateHelper.OnSharingTemplateListener() {
            @Override
            public void onSharingTemplateFetched(SharingTemplate sharingTemplate) {
            }

            @Override
            public void onSharingTemplateError(String error) {
            }
        };

        TWSharingTemplateHelper sharingTemplateHelper = new TWSharingTemplateHelper(getApplicationContext(), listener);
        sharingTemplateHelper.getSharingTemplate(true);

        //Start DRE analytics activity tracking if enabled
        if (TWDreAnalyticsAsync.isDreAnalyticsEnabled(this)) {
            // init must come before enableActivityTracking; both run only when DRE analytics is
            // enabled.
            TWDreAnalyticsAsync.init(this);
            TWDreAnalyticsAsync.enableActivityTracking();
        }

        super.onCreate();
        initFirebaseRemoteConfig();
    }

    private void initFirebaseRemoteConfig() {
        if (!TWAppManager.useFirebase(getApplicationContext())) {
            return;
        }
    }

    /**
     * Maps 0 to the PDF ordinal and 1 to the TabletOptimized ordinal, then stores it under
     * UD_PREFERED_READER. Other values are only logged. Nothing happens unless
     * shouldForceReadingPreference is true. The method is protected so subclasses can change the
     * mapping.
     */
    protected void forceReadingPreferenceIfNeeded(int readerPreference) {

        if (!TWReadingPreferenceHelper.shouldForceReadingPreference(getApplicationContext())) {
            return;
        }

        switch (readerPreference) {
            case 0:
                TWPreferencesHelper.saveIntValue(getApplicationContext(), TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");
                break;
            case 1:
                TWPreferencesHelper.saveIntValue(getApplicationContext(), TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized.ordinal(), "UD_PREFERED_READER");
                break;
            default:
                Log.d(TAG, "Unknown reading preference: " + readerPreference);
        }
    }

    /**
     * Keeps a serialized map from version name to the delete flag in the private files directory.
     * The configured flag is returned only on the first start of a version name; after that, and
     * on any I/O, class or version-lookup error, the method returns false. Example: the file holds
     * {"1.0"=false} and version "1.1" is set to delete. The method adds "1.1"=true, rewrites the
     * file and returns true, and the next start returns false.
     */
    protected boolean shouldDeleteContentPackagesAfterUpdate() {
        boolean shouldDeleteContentPackagesAfterUpdate = TWAppManager.deleteContentPackagesAfterUpdate(this);
        //read/write, shared only between this app and its child processes
        File readFile = new File(this.getFilesDir() + "/" + UPDATE_INFO_FILE);

        if (!readFile.exists()) {
            try {
                // A newly created file is empty, so the read below hits EOFException and an empty
                // map is used.
                readFile.createNewFile();
            } catch (IOException e) {
                Log.w(TAG, "update info file creation error: " + e.getMessage());
                return false;
            }
        }

        HashMap<String, Boolean> updateInfo = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(readFile);
            try {
                ObjectInputStream objInputStream = new ObjectInputStream(fileInputStream);
                // Unchecked cast: the file is expected to hold only the HashMap written below.
                updateInfo = (HashMap<String, Boolean>) objInputStream.readObject();
                objInputStream.close();
            } catch (EOFException ex) {
                Log.w(TAG, "EOF reached: " + ex.getMessage());
            } finally {
                // Closes the underlying stream even when the object stream could not be built or
                // read.
                fileInputStream.close();
            }

            if (updateInfo == null) {
                updateInfo = new HashMap<>();
            }

            // The key is the versionName from the manifest, so two builds with the same version
            // name share one entry.
            String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

            if (!updateInfo.containsKey(versionName)) {
                updateInfo.put(versionName, shouldDeleteContentPackagesAfterUpdate);
                // Passing false to FileOutputStream truncates the file, and the whole updated map
                // replaces it.
                ObjectOutputStream objOutputStream = new ObjectOutputStream(new FileOutputStream(readFile, false));
                objOutputStream.writeObject(updateInfo);
                objOutputStream.flush();
                objOutputStream.close();
            } else {
                // This version has already been recorded, so nothing is deleted again.
                return false;
            }
        } catch (IOException e) {
            Log.w(TAG, "update info file opening error: " + e.getMessage());
            return false;
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "update info file opening error: " + e.getMessage());
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getting app version error: " + e.getMessage());
            return false;
        }

        return shouldDeleteContentPackagesAfterUpdate;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the fallback locale again, because a configuration change brings the system
        // locale back.
        updateLanguage();
    }

    private void updateSharingTemplate() {
        TWSharingTemplateHelper.OnSharingTemplateListener listener = new TWSharingTemplateHelper.OnSharingTemplateListener() {
            @Override
            public void onSharingTemplateFetched(SharingTemplate sharingTemplate) {
                Log.d(TAG, "SharingTemplate updated" + sharingTemplate);
            }

            @Override
            public void onSharingTemplateError(String error) {
                Log.e(TAG, "SharingTemplate updated" + error);
            }
        };
        TWSharingTemplateHelper sharingTemplateHelper = new TWSharingTemplateHelper(getApplicationContext(), listener);

        sharingTemplateHelper.getSharingTemplate(true);

    }

    private void updateSpeedDetection() {
        TWSpeedDetectionHelper helper = new TWSpeedDetectionHelper(getApplicationContext());

        helper.getSpeedDetection();

    }

    private void updateShareUrl() {
        TWReplicaShareUrlHelper helper = new TWReplicaShareUrlHelper(getApplicationContext());

        helper.getShareUrl();

    }

    private void updateNextgenShareUrl() {
        TWNextgenShareUrlHelper helper = new TWNextgenShareUrlHelper(getApplicationContext());

        helper.getShareUrl();
    }

    /**
     * If the device language is one of nl, de, en, fr, es or it, nothing changes and null is
     * returned. Otherwise the app's default language is applied, and the context from the N+ or
     * legacy path is returned. Example: with "pt" the default is applied, while with "de" the
     * result is null. onCreate and onConfigurationChanged ignore the returned value.
     */
    @SuppressWarnings("deprecation")
    public Context updateLanguage() {

        String curLang;
        String[] languagesArray = {"nl", "de", "en", "fr", "es", "it"};
        Boolean currLangAvailable = false;

        Context con = null;

        //handle app localization
        curLang = getBaseContext().getResources().getConfiguration().locale.getLanguage();

        if (!Arrays.asList(languagesArray).contains(curLang)) {
            String newLocale = TWAppManager.getDefaultLanguage(getApplicationContext());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                con = updateResources(this.getApplicationContext(), newLocale);
            } else {
                con = updateResourcesLegacy(this.getApplicationContext(), newLocale);
            }
        }

        return con;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Changes the JVM-wide default Locale, which affects all later locale-dependent formatting
        // in the process.
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);

        // Returns a new context built with the changed configuration.
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        // Changes the Resources' configuration object in place; updateConfiguration then makes the
        // change take effect for that same context.
        configuration.locale = locale;

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }

    public void setOpenInIsolatedReader(boolean openInIsolatedReader) {
        this.openInIsolatedReader = openInIsolatedReader;
    }

    /**
     * Both must hold: isolated mode enabled in the app configuration and the flag set through
     * setOpenInIsolatedReader.
     */
    public boolean shouldOpenInIsolatedReader() {
        return TWAppManager.isIsolatedModeEnabled(this) && openInIsolatedReader;
    }

    private void initResolution() {

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        // Display.getSize exists from API 13; older devices use the deprecated getWidth and
        // getHeight instead.
        if (Build.VERSION.SDK_INT >= 13) {

            Point size = new Point();
            d.getSize(size);

            width = size.x;
            height = size.y;

        } else {

            width = d.getWidth();
            height = d.getHeight();

        }
    }

    public int getDeviceWidth() {

        // Measured only once, when the value is still zero; after that the cached size keeps the
        // orientation of that first call until the process ends.
        if (width == 0) {
            initResolution();
        }

        return width;
    }

    public int getDeviceHeight() {

        if (height == 0) {
            initResolution();
        }

        return height;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean isDownloading) {
        Log.e(TAG, "APP DOWNLOADING " + isDownloading);
        // Every change is logged, so the download state can be traced across screens.
        this.isDownloading = isDownloading;
        TWUtils.log(getApplicationContext(), "Set downloading parameter", TWApplication.class, "setDownloading", "Downloading: " + isDownloading);
    }


    public int getContentPackageIdDownloading() {
        return contentPackageIdDownloading;
    }

    public void setContentPackageIdDownloading(int contentPackageIdDownloading) {
        this.contentPackageIdDownloading = contentPackageIdDownloading;
    }

    public void startActivityTransitionTimer() {
        Log.i(TAG, "startActivityTransitionTimer");
        // A new Timer is created on each call; its task runs once on the timer's own thread after
        // MAX_ACTIVITY_TRANSITION_TIME_MS.
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Reaching this means no stop call came within 2000 ms, so the app is treated as
                // having gone to the background.
                wasInBackground = true;
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        Log.i(TAG, "stopActivityTransitionTimer");
        // The null checks cover a stop call made before any start call.
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            // Cancelling the Timer also ends its background thread.
            this.mActivityTransitionTimer.cancel();
        }

        // The flag is cleared here, so it reads true only after an unbroken 2000 ms gap following
        // a start call.
        this.wasInBackground = false;
    }
}
