/*
 * Downloads a content package or a single publication in two formats: a tablet-optimized pair of
 * zip files (reader HTML plus content) that are unzipped, and a page-by-page PDF replica.
 * startDownload fetches the publication list on DownloadPublicationListTask, picks a DownloadMode
 * from what is available, and starts DownloadTOTask or DownloadPDFTask; in hybrid mode the finish
 * of one format starts the other. The fields describe one active download on the singleton, and
 * each start overwrites them. Progress and results go to listeners stored under string keys built
 * from package and publication ids. Each download is kept as a serialized confirmation record in
 * preferences until the server accepts its final state.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.format.Formatter;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.api.model.DownloadPublicationStatusHistory;
import com.ixtazo.twpublishing.api.model.TWDownloadData;
import com.ixtazo.twpublishing.api.parser.DownloadHelperParser;
import com.ixtazo.twpublishing.api.parser.publication.Page;
import com.ixtazo.twpublishing.api.parser.publication.PublicationTDM;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.DebugHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.service.CoverDownloadService;
import com.ixtazo.twpublishing.utils.FileUtility;
import com.ixtazo.twpublishing.utils.ObjectSerializer;
import com.ixtazo.twpublishing.utils.ReplicaLightController;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Unzipper;
import com.ixtazo.twpublishing.view.TWToast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download state lives in instance fields, so callers normally go through getInstance and
 * share one object. AsyncTask callbacks and listener notifications run on the main thread, but
 * DownloadTOTask also writes the progress and exception fields from two worker threads.
 */
public class TWDownloadHelper {

    /**
     * Prefix for listener keys tied to a content package. Keys look like "cp_42", or "cp_42_pub_7"
     * once a publication id has been appended.
     */
    public static final String LISTENER_ID_PREFIX_CONTENTPACKAGE = "cp_";
    /**
     * Prefix for listener keys tied to one publication, such as "pub_7". Notification loops test
     * keys with contains, so this also matches keys extended by
     * addExtraPublicationDownloadListenerToContentPackage.
     */
    public static final String LISTENER_ID_PREFIX_PUBLICATION = "pub_";
    private static final String TAG = "TWDownloadHelper";
    private static TWDownloadHelper instance = null;
    /**
     * Set once the first format of a download has finished. In hybrid mode it moves progress into
     * the upper half, and on failure it decides whether the download still ends as confirmed.
     */
    public boolean toOrPdfDownloaded;
    /**
     * Last progress value that was logged. It only throttles logging to steps of ten, and each
     * task's onPreExecute sets it back to -1.
     */
    int prevProgress = -1;
    private final Context mContext;
    /**
     * Chooses the night-edition file paths and advertise call during a TO download.
     */
    private boolean downloadNightEdition = true;
    private boolean isLiveNewsPackage;
    private boolean isNewsstandDownload;
    /**
     * When true, a package that offers both formats downloads only the preferred reader version
     * instead of both.
     */
    private boolean mDownloadOnlyPreferred = false;
    /**
     * When true, DownloadPublicationListTask stops after reporting the list result and starts no
     * file download.
     */
    private boolean mDownloadOnlyPublicationList = false;
    private DownloadMode mDownloadMode;
    private boolean mPdfPublicationsAvailable;
    /**
     * Count of PDF pages finished so far. It is reset to 0 just before the parser starts, and
     * together with mNumberOfPagesToDownload it gives the percentage.
     */
    private int mDownloadDone;
    private int mNumberOfPagesToDownload;
    /**
     * Publication currently downloading. When set, completion events are routed to "pub_<id>"
     * keys; when null, they go to the package key.
     */
    private ContentPackagePublication mPublciationToDownload;
    private ContentPackage mContentPackage;
    /**
     * Confirmation record of the running download. It is also an element of mSavedConfirmations,
     * so changing its state and then calling saveDownloadData persists the change.
     */
    private TWDownloadData mActiveDownloadData;
    /**
     * Every confirmation not yet accepted by the server, stored serialized under the
     * "saved_confirmations" preference. It stays null until initSavedConfirmations runs, which the
     * add, remove and save helpers require.
     */
    private ArrayList<TWDownloadData> mSavedConfirmations;
    private int mContentPackageIdToDownload;
    private boolean mToPublicationsAvailable;
    private boolean mDownloadingHomeTO;
    private int currentProgress;
    private onDownloadContentPackagePublicationListener mOnDownloadContentPackagePublicationListener;
    /**
     * Total size of the reader HTML zip. -1 means not yet known, and progress is published only
     * once both sizes are known.
     */
    private long mReaderSize = -1;
    private long mReaderProgress = -1;
    /**
     * Total size of the content zip. It uses the same -1 convention, and all four size and
     * progress fields go back to -1 after both TO threads have joined.
     */
    private long mContentSize = -1;
    private long mContentProgress = -1;
    /**
     * Listeners keyed by id string. A ConcurrentHashMap lets entries be removed through an
     * iterator or a key set while it is being walked.
     */
    private ConcurrentHashMap<String, onDownloadHelperListener<?>> onDownloadHelperListeners = new ConcurrentHashMap<>();
    /**
     * One-shot listeners. They are called once when a confirmed download finishes and then the
     * list is cleared.
     */
    private ArrayList<InstantOnDownloadCompletedListener> mDownloadCompletedListenerList = new ArrayList<>();

    public TWDownloadHelper(Context context) {
        mContext = context;
        TWUtils.log(mContext, "new TWDownloadHelper", TWDownloadHelper.class, "constructor");
    }

    /**
     * Lazily creates the shared instance. The context from the first call is kept for the life of
     * the singleton, and later calls ignore their argument.
     */
    public static TWDownloadHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TWDownloadHelper(context);
        }
        return instance;
    }

    /**
     * Registers a listener for every download. The key becomes "<current millis>_cp_-1", and the
     * notification loops match it through the "cp_-1" substring. The timestamp keeps repeated
     * registrations from overwriting each other.
     */
    public void addOnDownloadHelperListener(onDownloadHelperListener<?> listener) {

        if (listener != null) {
            addOnDownloadHelperListener(System.currentTimeMillis() + "_" + LISTENER_ID_PREFIX_CONTENTPACKAGE +
                    onDownloadHelperListener.LISTEN_FOR_ALL_DOWNLOADS, listener);
        }
        TWUtils.log(mContext, "listener set", TWDownloadHelper.class, "addOnDownloadHelperListener");
    }

    /**
     * Null listeners are skipped because ConcurrentHashMap rejects null values.
     */
    private void addOnDownloadHelperListener(String id, onDownloadHelperListener<?> listener) {
        TWUtils.log(mContext, "addOnDownloadHelperListener: id:" + id, TWDownloadHelper.class, listener != null ? listener.toString() : "null");
        if (listener != null) {
            onDownloadHelperListeners.put(id, listener);
        }
    }

    /**
     * Removes the package listener and any key extended from it. For id 42, this removes "cp_42"
     * and "cp_42_pub_7" but not "cp_420", thanks to the underscore check.
     */
    public void removeOnDownloadHelperListenerForID(long id) {
        String packageKey = LISTENER_ID_PREFIX_CONTENTPACKAGE + id;
        for (String key : onDownloadHelperListeners.keySet()) {
            if (key.equals(packageKey) || key.startsWith(packageKey + "_")) {
                onDownloadHelperListeners.remove(key);
            }
        }
    }

    /**
     * Removes every entry holding this listener, through the map's live values view. A null
     * argument matches nothing, since the map never holds null values.
     */
    public void removeOnDownloadHelperListenerByValue(onDownloadHelperListener<?> listener) {
        TWUtils.log(mContext, "removeOnDownloadHelperListenerByValue:", TWDownloadHelper.class, listener != null ? listener.toString() : "null");
        Collection<onDownloadHelperListener<?>> listeners = onDownloadHelperListeners.values();
        listeners.removeAll(Collections.singleton(listener));
    }

    public void setNewsstandDownloadOnlyPreferred(boolean onlyPreferred) {
        mDownloadOnlyPreferred = onlyPreferred;
    }

    public void setOnDownloadContentPackagePublicationListener(onDownloadContentPackagePublicationListener listener) {
        mOnDownloadContentPackagePublicationListener = listener;
    }

    public void addInstantOnDownloadCompletedListener(InstantOnDownloadCompletedListener listener) {
        mDownloadCompletedListenerList.add(listener);
    }

    /**
     * Each listener fires once; clearing the list afterwards means a listener must register again
     * for the next download.
     */
    private void notifyInstantOnDownloadCompletedListeners() {
        for (InstantOnDownloadCompletedListener l : mDownloadCompletedListenerList) {
            if (l != null) {
                l.onDownloadCompleted();
            }
        }
        TWUtils.log(mContext, "notyfying complete download", TWDownloadHelper.class, "notifyInstantOnDownloadCompletedListeners");
        mDownloadCompletedListenerList.clear();
    }


    /**
     * Reloads pending confirmations from preferences and starts resending them. A missing or
     * unreadable value ends up as an empty list, so the later add, remove and save helpers always
     * have a list to work on.
     */
    private void initSavedConfirmations() {
        try {
            mSavedConfirmations = (ArrayList<TWDownloadData>) ObjectSerializer.deserialize(TWPreferencesHelper.getStringValue(mContext, "saved_confirmations"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mSavedConfirmations == null) {
            mSavedConfirmations = new ArrayList<>();
        }

        Log.d(TAG, "CONFIRM - savedConfirmations " + mSavedConfirmations);

        launchAllConfirmations();
        TWUtils.log(mContext, "CONFIRM - savedConfirmations " + mSavedConfirmations, TWDownloadHelper.class, "initSavedConfirmations");
    }

    /**
     * Sends each saved record's stored state to the server with its own confirmer. On success the
     * record is removed and the list is saved again; on failure it stays for the next call.
     */
    private void launchAllConfirmations() {
        if (mSavedConfirmations != null && mSavedConfirmations.size() > 0) {
            Log.d(TAG, "CONFIRM - need to send " + mSavedConfirmations.size());

            TWUtils.log(mContext, "CONFIRM - need to send " + mSavedConfirmations.size(), TWDownloadHelper.class, "launchAllConfirmations");
            for (final TWDownloadData data : mSavedConfirmations) {
                Log.d(TAG, "CONFIRM - send confirm for " + data.getDownloadId() + " with status " + data.getDownloadState());

                TWDownloadConfirmerHelper helper = new TWDownloadConfirmerHelper(mContext);
                helper.setOnDownloadConfirmerHelperListener(new TWDownloadConfirmerHelper.onDownloadConfirmerHelperListener() {
                    @Override
                    public void onConfirmDidSucceed() {

                        Log.d(TAG, "CONFIRM - remove confirm for " + data.getDownloadId() + " with status " + data.getDownloadState());
                        mSavedConfirmations.remove(data);
                        saveDownloadData();
                        TWUtils.log(mContext, "saveDownloadData" + mSavedConfirmations, TWDownloadHelper.class, "onConfirmDidSucceed");
                    }

                    @Override
                    public void onApiException(TWApiException e) {
                        Log.w(TAG, "CONFIRM - resend failed for " + data.getDownloadId() + ": " + (e != null ? e.getMessage() : "not confirmed"));
                        TWUtils.log(mContext, "downloadFailed" + mSavedConfirmations, TWDownloadHelper.class, "onApiException");
                    }
                });

                // Resends the state the record was saved with. A record written by
                // addNewDownloadDataAndSave and never updated is sent as "aborted".
                helper.confirmDownload(data.getDownloadId(), data.getDownloadState(), data.getDownloadPublicationStatusHistory());
            }
        } else {
            Log.d(TAG, "CONFIRM - all confirms are send!");
        }
    }

    /**
     * Entry point for a full package download. It resets the per-download fields, marks the
     * application as downloading, registers the listener under "cp_<id>", persists an "aborted"
     * record, and then fetches the publication list. The mode is chosen in the list task's
     * onPostExecute.
     */
    public void startDownload(@NonNull ContentPackage contentPackage, onDownloadHelperListener listener, boolean isManual) {

        // Only manual downloads are logged to analytics, with the package date formatted like "05
        // March 2021" plus the region and package name.
        if (isManual) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
            String date = dateFormat.format(contentPackage.getContentPackagePublicationDate());
            String region = TWPreferencesHelper.getRegioName(mContext);

            FirebaseManager.getInstance().logDownloadJN(date, region, contentPackage.getContentPackageName());
        }

        Log.d(TAG, "download is initialized!");

        mContentPackageIdToDownload = (int) contentPackage.getContentPackageID();
        mContentPackage = contentPackage;
        // Cleared so completion events go to "cp_<id>" until a TO or PDF start sets the
        // publication and re-keys the listener.
        mPublciationToDownload = null;
        mDownloadOnlyPublicationList = false;
        mDownloadingHomeTO = false;
        currentProgress = 0;
        toOrPdfDownloaded = false;
        mPdfPublicationsAvailable = false;
        mToPublicationsAvailable = false;
        //retain information about currently downloading package
        ((TWApplication) mContext.getApplicationContext()).setDownloading(true);
        ((TWApplication) mContext.getApplicationContext()).setContentPackageIdDownloading(mContentPackageIdToDownload);
        //retain listener
        addOnDownloadHelperListener(LISTENER_ID_PREFIX_CONTENTPACKAGE + mContentPackageIdToDownload, listener);
        // Must run before addNewDownloadDataAndSave, which appends to mSavedConfirmations. Calling
        // it first also resends leftovers from earlier runs before the new record joins the list.
        initSavedConfirmations();
        addNewDownloadDataAndSave();
        TWUtils.log(mContext, "listener " + listener, TWDownloadHelper.class, "startDownload");

        // The package id goes in as params[0] of DownloadPublicationListTask.
        new DownloadPublicationListTask().execute(mContentPackageIdToDownload);
    }

    /**
     * Fetches only the publication list. The result reaches only
     * mOnDownloadContentPackagePublicationListener, and no confirmation record is created.
     */
    public void downloadOnlyPublicationList(int contentPackageId) {
        mContentPackageIdToDownload = contentPackageId;
        mDownloadOnlyPublicationList = true;
        new DownloadPublicationListTask().execute(contentPackageId);
        TWUtils.log(mContext, "contentPackageId " + contentPackageId, TWDownloadHelper.class, "downloadOnlyPublicationList");
    }

    /**
     * Downloads a single publication. The listener is keyed "pub_<id>", so it receives the events
     * routed to that publication.
     */
    public void startDownloadPublication(@NonNull ContentPackagePublication publication, onDownloadHelperListener listener) {

        mPublciationToDownload = publication;
        mDownloadingHomeTO = false;
        mContentPackageIdToDownload = (int) publication.getContentPackageID();
        currentProgress = 0;
        toOrPdfDownloaded = false;
        //retain information about currently downloading package
        ((TWApplication) mContext.getApplicationContext()).setDownloading(true);
        ((TWApplication) mContext.getApplicationContext()).setContentPackageIdDownloading(mContentPackageIdToDownload);
        addOnDownloadHelperListener(LISTENER_ID_PREFIX_PUBLICATION + mPublciationToDownload.getPublicationID(), listener);
        initSavedConfirmations();
        //check for publication to download - PDF or TO
        String pubTitle = publication.getPublicationTitleFormat();
        // A publication whose title format equals the PDF mode's display string takes the optional
        // PDF path; any other title takes the TO path for its package.
        if (pubTitle.equalsIgnoreCase(ContentPackageHelper.stringForDownloadMode(DownloadMode.DownloadModePDF, mContext))) {
            // The mode is set before addNewDownloadDataAndSave, because the record's status
            // history reads mDownloadMode.
            mDownloadMode = DownloadMode.DownloadModePDF;
            addNewDownloadDataAndSave();
            new DownloadOptionalPublicationTask().execute((int) publication.getPublicationID());
        } else {
            mDownloadMode = DownloadMode.DownloadModeTabletOptimized;
            // The package is loaded here because the TO path and the status history read
            // mContentPackage, while the PDF path does not.
            mContentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageIdToDownload, mContext);
            addNewDownloadDataAndSave();
            startDownloadTOZipFiles(mContentPackageIdToDownload);
        }
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageIdToDownload, mContext);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
        String date = dateFormat.format(contentPackage.getContentPackagePublicationDate());
        String region = TWPreferencesHelper.getRegioName(mContext);
        FirebaseManager.getInstance().logDownloadJN(date, region, publication.getPublicationName());

        TWUtils.log(mContext, "startDownloadPublication", TWDownloadHelper.class, "startDownloadPublication");
    }

    public boolean isDownloadNightEdition() {
        return downloadNightEdition;
    }

    public void setDownloadNightEdition(boolean downloadNightEdition) {
        this.downloadNightEdition = downloadNightEdition;
        TWUtils.log(mContext, "downloadNightEdition " + downloadNightEdition, TWDownloadHelper.class, "setDownloadNightEdition");
    }

    public void setNewsstandDownload(boolean isNewsstandDownload) {
        this.isNewsstandDownload = isNewsstandDownload;
        TWUtils.log(mContext, "setNewsstandDownload", TWDownloadHelper.class, "setNewsstandDownload", "NewsstandDownload" + isNewsstandDownload);
    }

    public boolean isNewsstandDownload() {
        return this.isNewsstandDownload;
    }

    public void setIsLiveNewsPackage(boolean isLiveNews) {
        isLiveNewsPackage = isLiveNews;
    }

    public boolean isLiveNewsPackage() {
        return isLiveNewsPackage;
    }

    /**
     * Starts the first format for the chosen mode, switching on the field mDownloadMode. In hybrid
     * mode the preferred reader version goes first, and its completion handler starts the other
     * format.
     */
    private void downloadPackageWithID(int contentPackageId, DownloadMode downloadMode) {
        //download publications
        switch (mDownloadMode) {
            case DownloadModeTabletOptimized:
                startDownloadTOZipFiles(contentPackageId);
                break;
            case DownloadModePDF:
                startDownloadPdfPublication(mContentPackageIdToDownload);
                break;

            //HYBRID
            case DownloadModeTabletOptimizedAndPDF:
                //allways two package (publications) to download

                DownloadMode readerMode = TWPreferencesHelper.getPreferedReaderVersion(mContext);
                if (readerMode == DownloadMode.DownloadModePDF) {
                    startDownloadPdfPublication(mContentPackageIdToDownload);
                } else {
                    startDownloadTOZipFiles(contentPackageId);
                }
                break;
        }
        TWUtils.log(mContext, "contentPackageId " + contentPackageId, TWDownloadHelper.class, "downloadPackageWithID");
    }

    //START DOWNLOAD FILES
    public boolean toPublicationsAvailable() {
        return mToPublicationsAvailable;
    }

    public boolean replicaPublicationsAvailable() {
        return mPdfPublicationsAvailable;
    }

    /**
     * Looks up the package's main PDF publication. If there is none, the whole download fails at
     * once; otherwise it becomes mPublciationToDownload, the listener key is extended, and
     * DownloadPDFTask runs.
     */
    private void startDownloadPdfPublication(int contentPackageId) {

        TWUtils.log(mContext, "contentPackageId: " + contentPackageId, TWDownloadHelper.class, "startDownloadPdfPublication()");

        final ContentPackagePublication pdfPublication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, DownloadMode.DownloadModePDF, mContext);
        if (pdfPublication != null) {
            mPublciationToDownload = pdfPublication;
            addExtraPublicationDownloadListenerToContentPackage(contentPackageId);
            new DownloadPDFTask().execute(contentPackageId);
        } else {
            Log.d(TAG, "no PDF publication to download");
            downloadFailed(new TWApiException("no PDF publication to download"));
        }

    }

    /**
     * TO counterpart of startDownloadPdfPublication. It passes the package id and the main TO
     * publication id to DownloadTOTask as its two Integer parameters.
     */
    private void startDownloadTOZipFiles(int contentPackageId) {

        TWUtils.log(mContext, "contentPackageId: " + contentPackageId, TWDownloadHelper.class, "startDownloadTOZipFiles()");

        final ContentPackagePublication toPublication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, DownloadMode.DownloadModeTabletOptimized, mContext);
        if (toPublication != null) {
            mPublciationToDownload = toPublication;
            addExtraPublicationDownloadListenerToContentPackage(contentPackageId);
            new DownloadTOTask().execute(contentPackageId, (int) toPublication.getPublicationID());
        } else {
            Log.d(TAG, "no TO publication to download");
            downloadFailed(new TWApiException("no nextgen publication to download"));
        }
    }

    /**
     * This re-keys the package listener so it matches both the package and the publication. A key
     * such as "cp_42" becomes "cp_42_pub_7", which contains both ids; a second publication of a
     * hybrid download extends it again to "cp_42_pub_7_pub_8".
     */
    private void addExtraPublicationDownloadListenerToContentPackage(int contentPackageId) {
        // The lookup uses contains rather than equals, so a key that has already been extended is
        // still found. Only the first matching key is moved.
        String key = LISTENER_ID_PREFIX_CONTENTPACKAGE + contentPackageId;
        String newKey = null;
        TWUtils.log(mContext, "contentPackageId " + contentPackageId, TWDownloadHelper.class, "addExtraPublicationDownloadListenerToContentPackage");
        for (String longKey : onDownloadHelperListeners.keySet()) {
            if (longKey.contains(key)) {
                newKey = longKey;
                break;
            }
        }
        if (newKey != null) {
            // remove returns the listener under the old key, so the listener moves to the longer
            // key without being duplicated.
            addOnDownloadHelperListener(newKey + "_" + LISTENER_ID_PREFIX_PUBLICATION + mPublciationToDownload.getPublicationID(), onDownloadHelperListeners.remove(newKey));
        }
    }

    /**
     * Tells matching listeners that the TO part has finished. Unlike onConfirmFinished, it leaves
     * the listeners registered, because the download may continue with the PDF part or still be
     * confirming.
     */
    private void notifyListenersOnToDownloadComplete() {

        TWUtils.log(mContext, "notifyListenersOnToDownloadComplete ", TWDownloadHelper.class, "notifyListenersOnToDownloadComplete");

        Iterator<Map.Entry<String, onDownloadHelperListener<?>>> iter = onDownloadHelperListeners.entrySet().iterator();
        while (iter.hasNext()) {

            Map.Entry<String, onDownloadHelperListener<?>> entry = iter.next();
            String key = entry.getKey();

            // A listener matches if its key contains the current publication or package id, or the
            // "cp_-1" marker for all-download listeners.
            if (key.contains(getReportedDownloadedPublicationIDForListener()) || key.contains(LISTENER_ID_PREFIX_CONTENTPACKAGE + onDownloadHelperListener.LISTEN_FOR_ALL_DOWNLOADS)) {
                onDownloadHelperListener listener = entry.getValue();
                if (listener != null) {
                    listener.onToDownloadComplete();
                }
            }
        }
    }

    //DOWNLOAD COMPLETE - HELPER METHODS
    private void tabletOptimizedDownloadComplete() {
        TWUtils.log(mContext, "mDownloadMode " + mDownloadMode, TWDownloadHelper.class, "tabletOptimizedDownloadComplete");

        toOrPdfDownloaded = true;
        // Other modes do nothing here, so a TO success while in PDF mode leaves confirmation to
        // the PDF path.
        switch (mDownloadMode) {
            case DownloadModeTabletOptimized:
                //DOWNLOAD COMPLETE
                downloadComplete("confirmed");
                break;
            case DownloadModeTabletOptimizedAndPDF:
                boolean pdfPublicationDownloaded = ContentPackageHelper.mainPdfPublicationDownloaded(mContentPackage, mContext);
                if (pdfPublicationDownloaded) {
                    //DOWNLOAD COMPLETE
                    downloadComplete("confirmed");
                } else {
                    startDownloadPdfPublication(mContentPackageIdToDownload);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Mirror of tabletOptimizedDownloadComplete for the PDF part. In hybrid mode it checks whether
     * the main TO publication is marked downloaded and otherwise starts the TO download.
     */
    private void pdfDownloadComplete() {
        toOrPdfDownloaded = true;
        TWUtils.log(mContext, "mDownloadMode " + mDownloadMode, TWDownloadHelper.class, "pdfDownloadComplete");
        switch (mDownloadMode) {
            case DownloadModePDF:
                //DOWNLOAD COMPLETE
                downloadComplete("confirmed");
                break;
            case DownloadModeTabletOptimizedAndPDF:
                boolean toPublicationDownloaded = ContentPackageHelper.mainTOPublicationDownloaded(mContentPackage, mContext);
                if (toPublicationDownloaded) {
                    //DOWNLOAD COMPLETE
                    downloadComplete("confirmed");
                } else {
                    startDownloadTOZipFiles(mContentPackageIdToDownload);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Downloads the PDF pages of the package after DownloadPDFTask has fetched their data.
     * Advertises load in parallel, while the parser reports page progress, failure and completion
     * through the listener below.
     */
    private void startPdfDownload() {
        try {
            TWUtils.log(mContext, "mContentPackageIdToDownload " + mContentPackageIdToDownload, TWDownloadHelper.class, "startPdfDownload");

            // From API 11, execute runs AsyncTasks one after another, so the thread pool executor
            // keeps the advertise task from waiting behind other tasks.
            if (Build.VERSION.SDK_INT >= 11) {
                new DownloadPdfAdvertiseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else {
                new DownloadPdfAdvertiseTask().execute((Void) null);
            }

            DownloadHelperParser parser = new DownloadHelperParser(mContext);
            parser.setOnDownloadHelperParserListener(new DownloadHelperParser.onDownloadHelperParserListener() {
                @Override
                public void onPDFFileDownloadComplete() {

                    // Each finished page adds one to the count. For example, 3 of 12 pages gives
                    // 3/12 = 0.25, which becomes 25 percent, and the label shows the same two
                    // numbers.
                    mDownloadDone = mDownloadDone + 1;
                    float res = (float) mDownloadDone / (float) mNumberOfPagesToDownload;
                    int progress = (int) (res * 100);

                    String labelText = String.format(mContext.getResources().getString(R.string.replica_progress),
                            mDownloadDone, mNumberOfPagesToDownload);

                    updateDownloadProgress(progress, labelText);
                }

                @Override
                public void onDownloadFailed(TWApiException e) {
                    downloadFailed(e);
                    DebugHelper.reportTechnical(mContext.getApplicationContext(), "DownloadFailed in PDF Publication");
                }

                @Override
                public void onDownloadStarted(int numberOfPages) {
                    // The total arrives before the first page completes, so it must be set before
                    // any progress can be computed.
                    mNumberOfPagesToDownload = numberOfPages;
                }

                @Override
                public void onDownloadFinished() {
                    ReplicaLightController.getInstance().stop(String.valueOf(mContentPackageIdToDownload));
                    pdfDownloadFinished();
                }

                private void pdfDownloadFinished() {
                    // Looks up the main publication again using the current mode. In hybrid mode
                    // this depends on ContentPackageHelper resolving that mode to the PDF
                    // publication.
                    ContentPackagePublication pdfPublication = ContentPackageHelper.mainPublicationForContentPackage(mContentPackageIdToDownload, mDownloadMode, mContext);
                    markDownloadedPublication(pdfPublication); //ContentPackagePublicationsDownloaded

                    // This runs before the UI callback. In hybrid mode it may already have started
                    // the TO download or sent the confirmation when listeners hear that the PDF
                    // part is done.
                    pdfDownloadComplete();

                    notifyListenersOnPdfDownloadComplete(); //UI notified!
                }
            });


            // Reset before the parser starts, so page counts from an earlier PDF download do not
            // carry over.
            mDownloadDone = 0;

            // Light mode is tracked per package id here. getDownloadPublicationStatusHistory later
            // reads it, keyed by the publication or package id, to report "Light" or "Full".
            ReplicaLightController.getInstance().start(String.valueOf(mContentPackageIdToDownload));
            parser.downloadPdFFilesForContentPackage(mContentPackageIdToDownload);

        } catch (TWApiException e) {
            e.printStackTrace();
            downloadFailed(e);
        }
    }

    /**
     * PDF download for a single optional publication, started by DownloadOptionalPublicationTask.
     * Progress works as in startPdfDownload, but light mode is keyed by the publication id and no
     * advertises are loaded.
     */
    private void startPdfDownloadForOptionalPublication() {
        try {
            DownloadHelperParser parser = new DownloadHelperParser(mContext);
            parser.setOnDownloadHelperParserListener(new DownloadHelperParser.onDownloadHelperParserListener() {
                @Override
                public void onPDFFileDownloadComplete() {

                    mDownloadDone = mDownloadDone + 1;
                    float res = (float) mDownloadDone / (float) mNumberOfPagesToDownload;
                    int progress = (int) (res * 100);

                    String labelText = String.format(mContext.getResources().getString(R.string.replica_progress),
                            mDownloadDone, mNumberOfPagesToDownload);

                    updateDownloadProgress(progress, labelText);
                }

                @Override
                public void onDownloadFailed(TWApiException e) {
                    downloadFailed(e);
                    DebugHelper.reportTechnical(mContext.getApplicationContext(), "DownloadFailed in optionalPublication");
                }

                @Override
                public void onDownloadStarted(int numberOfPages) {
                    mNumberOfPagesToDownload = numberOfPages;
                }

                @Override
                public void onDownloadFinished() {
                    pdfDownloadFinished();
                }

                private void pdfDownloadFinished() {
                    ReplicaLightController.getInstance().stop(String.valueOf(mPublciationToDownload.getPublicationID()));

                    boolean shouldOpenIsolated = ((TWApplication) mContext.getApplicationContext()).shouldOpenInIsolatedReader();
                    // The package's main publication is marked downloaded only when the reader
                    // will not open in isolated mode and the app manager setting asks for it.
                    if (!shouldOpenIsolated && TWAppManager.markMainPublicationAsDownloadedWhenWeDownloadASupplementInNonIsolatedMode(mContext)) {
                        ContentPackagePublication pdfPublication = ContentPackageHelper.mainPublicationForContentPackage(mContentPackageIdToDownload, mDownloadMode, mContext);
                        markDownloadedPublication(pdfPublication); //ContentPackagePublicationsDownloaded
                    }

                    // Here listeners hear about the PDF before pdfDownloadComplete runs, which is
                    // the opposite order to startPdfDownload.
                    notifyListenersOnPdfDownloadComplete(); //UI notified

                    pdfDownloadComplete();//DOWNLOAD COMPLETED
                }
            });


            mDownloadDone = 0;

            ReplicaLightController.getInstance().start(String.valueOf(mPublciationToDownload.getPublicationID()));
            parser.downloadOptionalPublication(mPublciationToDownload);

        } catch (TWApiException e) {
            e.printStackTrace();
            downloadFailed(e);
        }
    }

    /**
     * Tells matching listeners that the PDF part has finished, without removing them.
     */
    private void notifyListenersOnPdfDownloadComplete() {
        Iterator<Map.Entry<String, onDownloadHelperListener<?>>> iter = onDownloadHelperListeners.entrySet().iterator();
        while (iter.hasNext()) {

            Map.Entry<String, onDownloadHelperListener<?>> entry = iter.next();
            String key = entry.getKey();

            if (key.contains(getReportedDownloadedPublicationIDForListener()) || key.contains(LISTENER_ID_PREFIX_CONTENTPACKAGE + onDownloadHelperListener.LISTEN_FOR_ALL_DOWNLOADS)) {
                onDownloadHelperListener listener = entry.getValue();
                if (listener != null) {
                    listener.onPdfDownloadComplete();
                }
            }
        }
    }

    /**
     * A null publication is ignored; otherwise the downloaded flag is set and written through the
     * session's DAO.
     */
    private void markDownloadedPublication(final @NonNull ContentPackagePublication downloadedPublication) {


        if (downloadedPublication != null) {
            TWApplication application = (TWApplication) mContext.getApplicationContext();
            ContentPackagePublicationDao publicationDao = application.daoSession.getContentPackagePublicationDao();
            downloadedPublication.setDownloaded(true);
            publicationDao.update(downloadedPublication);

        }
    }

    //HOME TO DOWNLOAD
    public void downloadHomeTO(int contentPackageId, int publicationId) {
        mContentPackageIdToDownload = contentPackageId;
        // mPublciationToDownload is not reset here, so events are routed by whatever publication
        // or package the last download left set.
        mDownloadingHomeTO = true;
        new DownloadTOTask().execute(contentPackageId, publicationId);
    }

    //EVENTS METHOD
    private void downloadComplete(String state) {


        // The flag is cleared first, so the next download goes through normal confirmation unless
        // it is set again.
        if (isLiveNewsPackage) {
            isLiveNewsPackage = false;
            TWUtils.log(mContext, "status " + state, TWDownloadHelper.class, "downloadComplete");

            TWApplication application = (TWApplication) mContext.getApplicationContext();
            ContentPackageDao contentpackageDao = application.daoSession.getContentPackageDao();
            ContentPackage contentPackage = contentpackageDao.load((long) mContentPackageIdToDownload);
            contentPackage.setContentPackageDownloaded(true);

            contentpackageDao.update(contentPackage);

            onConfirmFinished();
            removeActiveDownloadDataAndSave();
        } else {
//          CONFIRMING
            mActiveDownloadData.setDownloadState("confirmed");
            saveDownloadData();

            TWDownloadConfirmerHelper helper = new TWDownloadConfirmerHelper(mContext);
            helper.setOnDownloadConfirmerHelperListener(new TWDownloadConfirmerHelper.onDownloadConfirmerHelperListener() {
                @Override
                public void onConfirmDidSucceed() {
                    onConfirmFinished();

                    removeActiveDownloadDataAndSave();
                }

                @Override
                public void onApiException(TWApiException e) {
                    // A rejected confirmation turns into a download failure, which rewrites the
                    // record's state to "failed".
                    downloadFailed(e);
                }
            });

            // The download id is stored in preferences as a string; Integer.valueOf throws
            // NumberFormatException if that string is not a number.
            int downloadID = Integer.valueOf(TWPreferencesHelper.getDownloadID(mContext));
            helper.confirmDownload(downloadID, state, getDownloadPublicationStatusHistory());
        }
    }

    /**
     * Builds the status sent with a confirmation: the publication id (or the package id when no
     * publication is set), Light or Full from the replica controller, TabletOptimized or Newspaper
     * from the mode, and the current time with its zone offset.
     */
    private DownloadPublicationStatusHistory getDownloadPublicationStatusHistory() {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        String publicationId;
        if (mPublciationToDownload != null) {
            publicationId = String.valueOf(mPublciationToDownload.getPublicationID());
        } else {
            publicationId = String.valueOf(mContentPackageIdToDownload);
        }
        boolean isNextGen;
        // In hybrid mode the format is reported as TabletOptimized only when the main PDF
        // publication is already downloaded; TO mode always reports it, and PDF or unset mode
        // never does.
        if (mDownloadMode == DownloadMode.DownloadModeTabletOptimizedAndPDF) {
            isNextGen = ContentPackageHelper.mainPdfPublicationDownloaded(mContentPackage, mContext);
        } else if (mDownloadMode == DownloadMode.DownloadModeTabletOptimized) {
            isNextGen = true;
        } else {
            isNextGen = false;
        }
        DownloadPublicationStatusHistory downloadPublicationStatusHistory =
                new DownloadPublicationStatusHistory(publicationId,
                        ReplicaLightController.getInstance().isInLightMode(publicationId) ? "Light" : "Full",
                        isNextGen ? "TabletOptimized" : "Newspaper",
                        "",
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(calendar.getTime()));

        return downloadPublicationStatusHistory;
    }

    /**
     * Returns the key fragment that completion and progress events are matched against: "pub_<id>"
     * while a publication is set, otherwise "cp_<package id>".
     */
    private String getReportedDownloadedPublicationIDForListener() {
        String idForListenerEventFinished = null;

        if (mPublciationToDownload != null) {
            idForListenerEventFinished = LISTENER_ID_PREFIX_PUBLICATION + mPublciationToDownload.getPublicationID();
        } else {
            idForListenerEventFinished = LISTENER_ID_PREFIX_CONTENTPACKAGE + mContentPackageIdToDownload;
        }
        return idForListenerEventFinished;
    }

    /**
     * Final step after a successful confirmation. It clears the application's downloading flags,
     * then tells each matching listener that the download completed and unregisters it, so a
     * listener must be added again for the next download.
     */
    private void onConfirmFinished() {
        Iterator<Map.Entry<String, onDownloadHelperListener<?>>> iter;

        //REMOVE CONTENT PACKAGE ISDOWNLOADING INFO
        ((TWApplication) mContext.getApplicationContext()).setDownloading(false);
        ((TWApplication) mContext.getApplicationContext()).setContentPackageIdDownloading(0);

        //DEACTIVATE NEWSTSTAND DOWNLOAD
        if (isNewsstandDownload) {
            isNewsstandDownload = false;
        }

        //SEND REPORT DOWNLOAD COMPLETE TO THE LISTENER
        iter = onDownloadHelperListeners.entrySet().iterator();
        while (iter.hasNext()) {

            Map.Entry<String, onDownloadHelperListener<?>> entry = iter.next();
            String key = entry.getKey();

            if (key.contains(getReportedDownloadedPublicationIDForListener()) || key.contains(LISTENER_ID_PREFIX_CONTENTPACKAGE + onDownloadHelperListener.LISTEN_FOR_ALL_DOWNLOADS)) {

                onDownloadHelperListener listener = entry.getValue();
                if (listener != null) {
                    listener.onDownloadCompleted();
                }

                TWUtils.log(mContext, "remove listener " + key + ", " + (listener != null ? listener.toString() : "null"), TWDownloadHelper.class, "onConfirmFinished()");
                // Removing through the iterator drops the entry just visited without disturbing
                // the walk.
                iter.remove();

            }
        }
        // Instant listeners fire after the keyed ones, and only on success; downloadFailed does
        // not call them.
        notifyInstantOnDownloadCompletedListeners();
    }

    /**
     * Ends a download as failed. It saves the record as "failed", reports it to the server when a
     * network is available, clears the downloading flags, and sends matching listeners a generic
     * failure built from R.string.download_failed rather than the original exception.
     */
    private void downloadFailed(TWApiException exc) {

        TWUtils.log(mContext, "", TWDownloadHelper.class, "onDownloadFailed()");

        Iterator<Map.Entry<String, onDownloadHelperListener<?>>> iter;

        // The record can be null when no download has created one yet in this process, for example
        // after downloadHomeTO.
        if (mActiveDownloadData != null) {
            mActiveDownloadData.setDownloadState("failed");
            saveDownloadData();
        }

        // Without a network, no request is made and the "failed" record stays saved for
        // initSavedConfirmations to resend later.
        if (TWUtils.haveNetworkConnection(mContext)) {
            TWDownloadConfirmerHelper helper = new TWDownloadConfirmerHelper(mContext);
            helper.setOnDownloadConfirmerHelperListener(new TWDownloadConfirmerHelper.onDownloadConfirmerHelperListener() {
                @Override
                public void onConfirmDidSucceed() {
                    removeActiveDownloadDataAndSave();
                }

                @Override
                public void onApiException(TWApiException e) {
                }
            });

            int downloadID = Integer.valueOf(TWPreferencesHelper.getDownloadID(mContext));
            helper.confirmDownload(downloadID, "failed", getDownloadPublicationStatusHistory());
        }

        ((TWApplication) mContext.getApplicationContext()).setDownloading(false);
        ((TWApplication) mContext.getApplicationContext()).setContentPackageIdDownloading(0);

        if (isNewsstandDownload) {
            isNewsstandDownload = false;
        }

        if (exc != null) {
            Log.e(TAG, "exception: " + exc.getMessage());
            TWUtils.log(mContext, "Error: " + exc.getMessage(), TWDownloadHelper.class, "onDownloadFailed()");
        }

        // Listeners always get this generic message, so the detail of exc only appears in the logs
        // above.
        TWApiException failedException = new TWApiException(mContext.getString(R.string.download_failed), false);

        //REPORT FAIL TO LISTENER

        iter = onDownloadHelperListeners.entrySet().iterator();
        while (iter.hasNext()) {

            Map.Entry<String, onDownloadHelperListener<?>> entry = iter.next();
            String key = entry.getKey();

            if (key.contains(getReportedDownloadedPublicationIDForListener()) || key.contains(LISTENER_ID_PREFIX_CONTENTPACKAGE + onDownloadHelperListener.LISTEN_FOR_ALL_DOWNLOADS)) {
                onDownloadHelperListener listener = entry.getValue();
                if (listener != null) {
                    listener.onDownloadFailed(failedException);
                }

                TWUtils.log(mContext, "remove listener " + key + ", " + (listener != null ? listener.toString() : "null"), TWDownloadHelper.class, "onDownloadFailed()");

                iter.remove();

            }
        }

    }

    /**
     * Convenience overload that passes no label text.
     */
    private void updateDownloadProgress(int progress) {
        updateDownloadProgress(progress, null);
    }

    /**
     * Scales raw progress to the whole download and sends it to matching listeners. In hybrid mode
     * the first format fills 0 to 50 and the second 50 to 100. For example, a raw 60 becomes 30
     * before toOrPdfDownloaded is set and 80 after; other modes pass the value through.
     */
    private void updateDownloadProgress(int progress, String progressText) {
        //ADJUST PROGRESS
        if (mDownloadMode == DownloadMode.DownloadModeTabletOptimizedAndPDF && !toOrPdfDownloaded) {
            currentProgress = progress / 2;
        } else if (mDownloadMode == DownloadMode.DownloadModeTabletOptimizedAndPDF && toOrPdfDownloaded) {
            currentProgress = (progress / 2) + 50;
        } else {
            currentProgress = progress;
        }


        Iterator<Map.Entry<String, onDownloadHelperListener<?>>> iter = onDownloadHelperListeners.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, onDownloadHelperListener<?>> entry = iter.next();
            String key = entry.getKey();

            if (key.contains(getReportedDownloadedPublicationIDForListener()) || key.contains(LISTENER_ID_PREFIX_CONTENTPACKAGE + onDownloadHelperListener.LISTEN_FOR_ALL_DOWNLOADS)) {
                onDownloadHelperListener listener = entry.getValue();
                if (listener != null) {
                    // This check only limits logging to 0 and multiples of ten that rise above the
                    // last logged value. After 0 it stores 1 so the next logged value is 10;
                    // listeners get every update either way.
                    if (currentProgress > prevProgress && (currentProgress == 0 || (currentProgress % 10) == 0)) {
                        if (currentProgress == 0) {
                            prevProgress = 1;
                        } else {
                            prevProgress = currentProgress;
                        }
                        TWUtils.log(mContext, "Download progress changed on listener: " + listener, TWDownloadHelper.class, "updateDownloadProgress",
                                "Progress: " + progress, "Progress text:" + progressText);
                    }
                    listener.onDownloadProgress(currentProgress, 100, progressText);
                }
            }
        }


    }

    //GETTERS/SETTERS
    public boolean partiallyDownloaded() {
        return toOrPdfDownloaded;
    }

    public int getCurrentDownloadProgress() {
        return currentProgress;
    }

    //SHOULD I ALLOW TO DOWNLOAD A PACKAGE ? METHODS
    public static boolean isAbleToDownloadContentPackage(@NonNull ContentPackage contentPackage, Context context) {
        boolean validUser = TWLoginHelper.isLoggedIn(context);
        int freeDownloads = TWPreferencesHelper.getIntvalue(context, "UD_NUMBER_FREE_DOWNLOADS");
        int freeCredits = TWPreferencesHelper.getIntvalue(context, "UD_NUMBER_CREDITS");
        String price = contentPackage.getContentPackagePrice();
        if (price == null || price.equals("")) {
            price = "0";
        }
        // Float equality matches any zero spelling, such as "0" or "0.00".
        boolean free = Float.parseFloat(price) == 0;
        return free || validUser || freeDownloads > 0 || freeCredits > 0;
    }

    /**
     * Same rule as isAbleToDownloadContentPackage, but with no price check.
     */
    public static boolean isAbleToDownload(Context context) {
        boolean validUser = TWLoginHelper.isLoggedIn(context);
        int freeDownloads = TWPreferencesHelper.getIntvalue(context, "UD_NUMBER_FREE_DOWNLOADS");
        int freeCredits = TWPreferencesHelper.getIntvalue(context, "UD_NUMBER_CREDITS");
        return validUser || freeDownloads > 0 || freeCredits > 0;
    }

    //CONFIRMATION HELPER METHODS
    private void addNewDownloadDataAndSave() {
        Log.d(TAG, "CONFIRM - addNewDownloadDataAndSave");

        mActiveDownloadData = new TWDownloadData(Integer.valueOf(TWPreferencesHelper.getDownloadID(mContext)),
                "aborted", getDownloadPublicationStatusHistory());
        mSavedConfirmations.add(mActiveDownloadData);

        saveDownloadData();
        TWUtils.log(mContext, "Add New Download Data And Save", TWDownloadHelper.class, "addNewDownloadDataAndSave");
    }

    /**
     * Removes the record by equality and persists the shorter list. It is called only once the
     * server has accepted the final state.
     */
    private void removeActiveDownloadDataAndSave() {
        Log.d(TAG, "CONFIRM - removeActiveDownloadDataAndSave");
        mSavedConfirmations.remove(mActiveDownloadData);

        saveDownloadData();
        TWUtils.log(mContext, "Active Download Data And Save", TWDownloadHelper.class, "removeActiveDownloadDataAndSave");
    }

    /**
     * Writes the whole list as one serialized string. A serialization error is printed and the
     * stored value stays as it was.
     */
    private void saveDownloadData() {
        TWUtils.log(mContext, "Save Download Data", TWDownloadHelper.class, "saveDownloadData");
        Log.d(TAG, "CONFIRM - saveDownloadData");
        Log.d(TAG, "CONFIRM - savedConfirmations - " + mSavedConfirmations.size());

        try {

            TWPreferencesHelper.saveStringValue(mContext, ObjectSerializer.serialize(mSavedConfirmations), "saved_confirmations");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ENUMS
    public enum DownloadMode {

        DownloadModeTabletOptimized,
        DownloadModePDF,
        DownloadModeTabletOptimizedAndPDF;

        /**
         * Maps 0, 1 and 2 to the constants in declaration order; any other value returns null.
         */
        public static DownloadMode fromInteger(int x) {
            switch (x) {
                case 0:
                    return DownloadModeTabletOptimized;
                case 1:
                    return DownloadModePDF;
                case 2:
                    return DownloadModeTabletOptimizedAndPDF;
            }
            return null;
        }
    }

    // INTERNAL TASKS
    private class DownloadTOTask extends AsyncTask<Integer, Object, Boolean> {

        /**
         * Set by either worker thread or by the outer catch. If both threads fail, it keeps the
         * exception written last. onPostExecute treats any value as a failure.
         */
        private TWApiException mException;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prevProgress = -1;
            //update UI
            updateDownloadProgress(0, mContext.getResources().getString(R.string.preparing_download));
        }

        @Override
        protected Boolean doInBackground(Integer... contentPackageTOInfos) {
            try {
                TWUtils.log(mContext, "background processing", TWDownloadHelper.class, "DownloadTOTask.doInBackground()");
                final int contentPackageId = contentPackageTOInfos[0];
                final int publicationId = contentPackageTOInfos[1];
                DownloadHelperParser parser = new DownloadHelperParser(mContext);

                //START DOWNLOADING
                parser.downloadPublicationListForContentPackage(contentPackageId);

                // The reader HTML zip and the content zip download on separate threads. Each
                // unzips its own file and feeds updateCurrentProgress from its own listener.
                Thread t1 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadHTMLFilesZip(contentPackageId);
                            unzipTOHtmlFile(contentPackageId);
                        } catch (TWApiException e) {
                            TWUtils.log(mContext, "Thread 1 exception", TWDownloadHelper.class, "doInBackground", "Exception: " + e.getMessage(),
                                    "Content Package Id: " + contentPackageId);
                            mException = e;
                        }
                    }
                });
                Thread t2 = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            downloadPublicationZip(contentPackageId, publicationId);
                            unzipTOPublicationFile(contentPackageId);


                        } catch (TWApiException e) {
                            mException = e;
                            TWUtils.log(mContext, "Thread 2 exception", TWDownloadHelper.class, "doInBackground", "Exception: " + e.getMessage(),
                                    "Content Package Id: " + contentPackageId);
                        }
                    }
                });
                t1.start();
                t2.start();

                // Joining both threads makes the zip work finish before validation. Progress
                // published meanwhile reaches onProgressUpdate on the main thread.
                t1.join();
                t2.join();


                // Resets the sizes to "unknown" so the next TO download waits for fresh sizes
                // before publishing progress.
                mReaderSize = mContentSize = mReaderProgress = mContentProgress = -1;

                Log.d(TAG, "__finished both");



                if (mException != null) {
                    return false;
                }


                // * ***********************************
                // *  DOWNLOAD AND UNZIP FINISHED
                // ************************************


                //REMOVE DOWNLOADED ZIP FILES AFTER UNZIP JOB
                removeDownloadedZipFiles();


                // A missing publicationTDM file makes the check throw, and the catch below stores
                // the exception and returns false.
                if (checkValidPublicationTDMJson()) {
                    removePuzzleTemplateFromPublicationTDM();

                    TWUtils.log(mContext, "Is valid publication TDM", TWDownloadHelper.class, "doInBackground", "Content Package Id: " + contentPackageId);

                    //DOWNLOAD SUPPLEMENTS COVER IMAGES
                    downloadCoverImagesForSupplementPublications(contentPackageId);

                    // The home TO download stops before loading advertises; a full download loads
                    // them before reporting success.
                    if (mDownloadingHomeTO) {
                        TWUtils.log(mContext, "Downloading Home TO", TWDownloadHelper.class, "doInBackground", "Content Package Id: " + contentPackageId);
                        return true;
                    } else {
                        //DOWNLOAD ADVERTISE
                        TWUtils.log(mContext, "Download advertise", TWDownloadHelper.class, "doInBackground", "Content Package Id: " + contentPackageId);
                        downloadAdvertise();
                        return true;
                    }
                } else {
                    TWUtils.log(mContext, "Is not valid publication TDM", TWDownloadHelper.class, "doInBackground", "Content Package Id: " + contentPackageId);
                    return false;
                }

            } catch (TWApiException e) {
                mException = e;
                TWUtils.log(mContext, "Download TwApiException", TWDownloadHelper.class, "doInBackground", "Exception: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                TWUtils.log(mContext, "Download Exception", TWDownloadHelper.class, "doInBackground", "Exception: " + e.getMessage());
            }
            return false;
        }

        /**
         * Fetches the cover thumbnail of each PDF supplement into the supplement thumbnail path
         * for this package. A failure on one cover is printed and the loop goes on to the next.
         */
        private void downloadCoverImagesForSupplementPublications(int contentPackageId) {
            List<ContentPackagePublication> pdfSupplements = PublicationHelper.getAllPdfSupplementsForContentPackageId(contentPackageId, mContext);
            TWUtils.log(mContext, "contentPackageId " + contentPackageId, TWDownloadHelper.class, "downloadCoverImagesForSupplementPublications");
            if (pdfSupplements != null && pdfSupplements.size() > 0) {
                int sessionId = TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID");
                int userID = TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID");
                String appVersion = "";
                try {
                    appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                for (ContentPackagePublication publication : pdfSupplements) {
                    int thumbnailId = publication.getPublicationThumbnail();
                    File downloadPath = TWDownloadFileManager.getSupplementThumbnailPathForTOContentPackagePublication(publication, contentPackageId, mContext);
                    try {
                        TWApiClient apiClient = new TWApiClient(mContext);
                        CoverDownloadService coverDownloadService = new CoverDownloadService(mContext, null);
                        coverDownloadService.downloadAndSaveCoverThumbnail(thumbnailId, false, contentPackageId, downloadPath);
                    } catch (TWApiException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Combines progress from both zip threads into one percentage. A zero argument leaves that
         * side unchanged, so each thread updates only its own counter. For example, sizes of 4 MB
         * and 6 MB with 2 MB and 3 MB received give 5/10, which is 50 percent.
         */
        private void updateCurrentProgress(long readerProgress, long contentProgress) {

            TWUtils.log(mContext, "contentProgress " + contentProgress, TWDownloadHelper.class, "updateCurrentProgress");

            if (readerProgress > 0) {
                mReaderProgress = readerProgress;
            }
            if (contentProgress > 0) {
                mContentProgress = contentProgress;
            }

            // Nothing is published until both onObtainedSize callbacks have stored a size, because
            // the total would otherwise be wrong.
            if (mReaderSize >= 0 && mContentSize >= 0) {
                double zipFilesSize = (double) mReaderSize + (double) mContentSize;
                double zipFilesDownloadProgress = (double) mReaderProgress + (double) mContentProgress;
                double progress = zipFilesDownloadProgress / zipFilesSize;

                String labelText = mContext.getString(R.string.nextgen_progress, Formatter.formatFileSize(mContext, (long) zipFilesDownloadProgress), Formatter.formatFileSize(mContext, (long) zipFilesSize));
                // publishProgress hands the values to onProgressUpdate on the main thread, since
                // this runs on a worker thread.
                publishProgress((int) (progress * 100), labelText);
            }
        }

        private void downloadPublicationZip(int contentPackageId, int publicationId) throws TWApiException {
            Log.d(TAG, "start download CONTENT zip for CP " + contentPackageId + " and publicationId " + publicationId);
            TWUtils.log(mContext, "contentPackageId " + contentPackageId, TWDownloadHelper.class, "downloadPublicationZip");

            RecurrentAndroidQuery.RecurrentProgressListener listener = new RecurrentAndroidQuery.RecurrentProgressListener() {
                @Override
                public void onProgressChanged(long sizeDownloaded) {
                    updateCurrentProgress(0, sizeDownloaded);
                }

                @Override
                public void onObtainedSize(long sizeToDownload) {
                    // Only the first reported size is kept, so later reports cannot change the
                    // total during the download.
                    if (mContentSize == -1) {
                        mContentSize = sizeToDownload;
                    }
                }
            };

            TWApiClient apiClient = new TWApiClient(mContext);

            String url = apiClient.getTOPublicationZipForContentPackageId(contentPackageId, publicationId);
            // Target path for the content zip. unzipTOPublicationFile and removeDownloadedZipFiles
            // must compute the same path with the same night-edition flag.
            File file = ContentPackageHelper.zipFilePathForContentPackageID(contentPackageId, mContext, downloadNightEdition);

            new TWApiClient(mContext).executeDownloadHttp(url, file, listener, "application/zip");
        }

        /**
         * Reader counterpart of downloadPublicationZip. Its progress goes into the first argument
         * of updateCurrentProgress and its size into mReaderSize.
         */
        private void downloadHTMLFilesZip(int contentPackageId) throws TWApiException {
            Log.d(TAG, "start download HTML zip");
            TWUtils.log(mContext, "contentPackageId " + contentPackageId, TWDownloadHelper.class, "downloadHTMLFilesZip");

            RecurrentAndroidQuery.RecurrentProgressListener listener = new RecurrentAndroidQuery.RecurrentProgressListener() {
                @Override
                public void onProgressChanged(long sizeDownloaded) {
                    updateCurrentProgress(sizeDownloaded, 0);
                }

                @Override
                public void onObtainedSize(long sizeToDownload) {
                    if (mReaderSize == -1) {
                        mReaderSize = sizeToDownload;
                    }
                }
            };
            TWApiClient apiClient = new TWApiClient(mContext);
            String url = apiClient.getTOHtmlZipForContentPackageId(contentPackageId);
            Log.e(TAG, "htmlZip URL " + url);
            File file = ContentPackageHelper.zipHTMLFilePathForContentPackageID(contentPackageId, mContext, downloadNightEdition);

            apiClient.executeDownloadHttp(url, file, listener, "application/zip");
        }

        /**
         * Extracts the content zip into the package's unzip directory. A TWApiException is
         * rethrown carrying only its message.
         */
        private void unzipTOPublicationFile(int contentPackageId) throws TWApiException
        //unzip nextgen content file
        {
            TWUtils.log(mContext, "contentPackageId " + contentPackageId, TWDownloadHelper.class, "unzipTOPublicationFile");

            Log.d(TAG, "start unzip to CONTENT");
            try {
                String unzipLocation = ContentPackageHelper.unzipFilePathForContentPackageID(contentPackageId, mContext, downloadNightEdition).getAbsolutePath();
                String zipFileLocation = ContentPackageHelper.zipFilePathForContentPackageID(contentPackageId, mContext, downloadNightEdition).getAbsolutePath();
                //create unzipper
                Unzipper unzipper = new Unzipper(zipFileLocation, unzipLocation);
                unzipper.unzip();
                Log.e(TAG, "unzipLocation " + zipFileLocation);
                Log.d(TAG, "end unzip to CONTENT");
            } catch (TWApiException e) {
                throw new TWApiException(e.getMessage());
            }
        }

        /**
         * Extracts the reader HTML zip into its own directory. Errors are rewrapped the same way
         * as in unzipTOPublicationFile.
         */
        private void unzipTOHtmlFile(int contentPackageId) throws TWApiException
        //unzip nextgen html file
        {
            TWUtils.log(mContext, "contentPackageId " + contentPackageId, TWDownloadHelper.class, "unzipTOHtmlFile");

            Log.d(TAG, "start unzip to HTML");
            try {
                String unzipLocation = ContentPackageHelper.unzipHTMLFilePathForContentPackageID(contentPackageId, mContext, downloadNightEdition).getAbsolutePath();
                String zipFileLocation = ContentPackageHelper.zipHTMLFilePathForContentPackageID(contentPackageId, mContext, downloadNightEdition).getAbsolutePath();
                Log.e(TAG, "unzipLocation " + unzipLocation);
                //create unzipper
                Unzipper unzipper = new Unzipper(zipFileLocation, unzipLocation);
                unzipper.unzip();
                Log.d(TAG, "end unzip to HTML");
            } catch (TWApiException e) {
                throw new TWApiException(e.getMessage());
            }
        }

        /**
         * Deletes both zip files for the current package id if they exist. A failed delete is only
         * logged.
         */
        private void removeDownloadedZipFiles() {
            TWUtils.log(mContext, "mContentPackageIdToDownload " + mContentPackageIdToDownload, TWDownloadHelper.class, "removeDownloadedZipFiles");
            Log.d(TAG, "remove zip files");

            File zipPublicationFile = ContentPackageHelper.zipFilePathForContentPackageID(mContentPackageIdToDownload, mContext, downloadNightEdition);
            Log.e(TAG, "zip publication file " + zipPublicationFile);
            if (zipPublicationFile.exists()) {
                boolean deleted = zipPublicationFile.delete();
                Log.e(TAG, "deleted " + deleted);
            }

            File zipHTMLFile = ContentPackageHelper.zipHTMLFilePathForContentPackageID(mContentPackageIdToDownload, mContext, downloadNightEdition);
            Log.e(TAG, "zip HTML file " + zipHTMLFile);
            if (zipHTMLFile.exists()) {
                boolean deleted = zipHTMLFile.delete();
                Log.e(TAG, "deleted " + deleted);
            }
        }

        /**
         * Removes pages whose template is named "Puzzles" from the unzipped publicationTDM JSON
         * and rewrites the file only if a page was removed. A missing file is left alone.
         */
        private void removePuzzleTemplateFromPublicationTDM() throws TWApiException {
            TWUtils.log(mContext, "mContentPackageIdToDownload " + mContentPackageIdToDownload, TWDownloadHelper.class, "removePuzzleTemplateFromPublicationTDM");
            File publicationTDMFile = ContentPackageHelper.publicationTDMFileForContentPackageId(mContentPackageIdToDownload, mContext, downloadNightEdition);
            if (publicationTDMFile != null && publicationTDMFile.exists()) {

                Gson gson = new Gson();
                String publicationTDMFileContents = TWUtils.contentsFromFile(publicationTDMFile);
                PublicationTDM publicationTDM = gson.fromJson(publicationTDMFileContents, PublicationTDM.class);
                // The loop walks the original list and removes from this copy, which avoids
                // changing a list while iterating over it.
                ArrayList<Page> newPages = new ArrayList<>(publicationTDM.getPages());
                boolean pageRemoved = false;
                for (Page page : publicationTDM.getPages()) {
                    Log.d(TAG, "page " + page);
                    if (page.getPageTemplate().getName().equals("Puzzles")) {
                        pageRemoved = true;
                        newPages.remove(page);
                    }
                }
                Log.d(TAG, "pageRemoved " + pageRemoved);

                if (pageRemoved) {
                    publicationTDM.setPages(newPages);
                    String publicationTDMContents = gson.toJson(publicationTDM);
                    // The old file is deleted before the write. A write failure shows only in the
                    // logged fileWrite result.
                    publicationTDMFile.delete();
                    boolean fileWrite = FileUtility.writeFileToSDCard(publicationTDMContents, publicationTDMFile);
                    Log.d(TAG, "fileWrite " + fileWrite);
                }
            }
        }

        /**
         * Returns true or throws. A missing publicationTDM file becomes a TWApiException, which
         * doInBackground catches and records as the task's failure.
         */
        private boolean checkValidPublicationTDMJson() throws TWApiException {

            if (ContentPackageHelper.isPublicationTDMFileForContentPackageIdExists(mContentPackageIdToDownload, mContext, downloadNightEdition)) {
                return true;
            } else {
                throw new TWApiException("no valid TDM json publication file found!!");
            }
        }

        /**
         * Older check: it needs exactly one file starting with "publicationTDM" in the unzip
         * directory and at least one parsed page. Otherwise it throws with a message saying which
         * check failed.
         */
        @Deprecated
        private boolean checkValidPublicationJson() throws TWApiException {
            Log.e(TAG, "mContentPackageIdToDownload " + mContentPackageIdToDownload);
            File unzipDirectory = ContentPackageHelper.unzipFilePathForContentPackageID(mContentPackageIdToDownload, mContext, downloadNightEdition);
            File[] pubFiles = unzipDirectory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith("publicationTDM");
                }
            });
            // there should be only one file in the folder and only one json inside
            if (pubFiles != null && pubFiles.length == 1) {
                //retrieve information about pages
                List<PublicationPage> pages = ContentPackageHelper.publicationPagesForTOContentPackageID(mContentPackageIdToDownload, mContext);
                if (pages != null && pages.size() > 0) {
                    return true;
                } else {
                    throw new TWApiException("no pages in the json publication file!");
                }
            } else {
                throw new TWApiException("no valid json publication file found!!");
            }
        }

        /**
         * Requests the advertise that matches the edition for mContentPackage. The result is not
         * used and errors are only logged, so an advertise problem never fails the download.
         */
        private void downloadAdvertise() {


            TWUtils.log(mContext, "mContentPackage " + mContentPackage, TWDownloadHelper.class, "downloadAdvertise");

            TWAdvertiseHelper advertiseHelper = new TWAdvertiseHelper(mContext);
            advertiseHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
                @Override
                public void onAdvertiseResult(Advertise advertise) {
                }

                @Override
                public void onApiException(TWApiException e) {
                    Log.e(TAG, "Advertise TO empty or ERROR");
                }
            });

            if (isDownloadNightEdition()) {
                advertiseHelper.downloadAdvertiseForTONightEdition(mContentPackage);
            } else {
                advertiseHelper.downloadToInterstitialAdvertise(mContentPackage);
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            //values: progress (int) & progressText (String) is passed as parameters
            int downloadProgress = (int) values[0];
            String progressText = (String) values[1];

            updateDownloadProgress(downloadProgress, progressText);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Log.e(TAG, "onPostExecute!");
            TWUtils.log(mContext, "Finished download in async task", TWDownloadHelper.class, "onPostExecute", "Result: " + success);

            ContentPackagePublication mainPublication;
            if (mException == null && success != null && success) {
                if (mDownloadingHomeTO) {
                    //DOWNLOADED HOME TO
                    mainPublication = ContentPackageHelper.homeToPublicationForContentPackage(mContentPackageIdToDownload, mContext);
                    TWUtils.log(mContext, "Mark publication downloaded if not null", TWDownloadHelper.class, "onPostExecute", "Publication: " + mainPublication);

                    if (mainPublication != null) {
                        markDownloadedPublication(mainPublication);
                    }
                    // Home TO ends here, without downloadComplete, so no confirmation or listener
                    // removal happens.
                    notifyListenersOnToDownloadComplete();
                } else {
                    ContentPackagePublication toPublication = ContentPackageHelper.mainPublicationForContentPackage(
                            mContentPackageIdToDownload, mDownloadMode, mContext);

                    markDownloadedPublication(toPublication);

                    // UI listeners hear about the TO part before tabletOptimizedDownloadComplete,
                    // which may start the PDF download or send the confirmation.
                    notifyListenersOnToDownloadComplete(); //UI notified
                    tabletOptimizedDownloadComplete();
                }
            } else {
                if (mDownloadingHomeTO) {
                    // Failed home TO downloads notify listeners with the raw exception, which can
                    // be null, and leave them registered.
                    Iterator<Map.Entry<String, onDownloadHelperListener<?>>> iter = onDownloadHelperListeners.entrySet().iterator();
                    while (iter.hasNext()) {

                        Map.Entry<String, onDownloadHelperListener<?>> entry = iter.next();
                        String key = entry.getKey();

                        if (key.contains(getReportedDownloadedPublicationIDForListener()) || key.contains(LISTENER_ID_PREFIX_CONTENTPACKAGE + onDownloadHelperListener.LISTEN_FOR_ALL_DOWNLOADS)) {
                            onDownloadHelperListener listener = entry.getValue();
                            if (listener != null) {
                                listener.onDownloadFailed(mException);
                            }
                        }

                    }
                } else if (!toOrPdfDownloaded) {

                    //HYBRID GO FOR PDF DOWNLOAD
                    if (mDownloadMode == DownloadMode.DownloadModeTabletOptimizedAndPDF) {
                        // In hybrid mode a TO failure does not end the download; the PDF format is
                        // tried instead.
                        startDownloadPdfPublication(mContentPackageIdToDownload);
                    } else {
                        //not hybrid, so report the failure
                        downloadFailed(mException);
                        DebugHelper.reportTechnical(mContext.getApplicationContext(), "DownloadFailed in DownloadTOTask");
                    }
                } else {
                    // The other format already succeeded, so the download is confirmed as complete
                    // and a toast reports that the digital part failed.
                    downloadComplete("confirmed");
                    new TWToast(mContext, R.string.download_digital_failed).show();
                }
            }
        }
    }

    /**
     * Fetches the publication list for a package and then decides which formats to download. Its
     * parameter is the package id as an Integer.
     */
    private class DownloadPublicationListTask extends AsyncTask<Object, Void, Boolean> {
        TWApiException mException;
        private int mContentPackageId;

        @Override
        protected Boolean doInBackground(Object... params) {

            try {
                TWUtils.log(mContext, "Start download in background", TWDownloadHelper.class, "DownloadPublicationListTask.doInBackground");
                mContentPackageId = (Integer) params[0];
                DownloadHelperParser parser = new DownloadHelperParser(mContext);
                //download publication list
                return parser.downloadPublicationListForContentPackage(mContentPackageId);
            } catch (TWApiException e) {
                mException = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The separate publication-list listener hears the result first, whether the task is
            // list-only or a full download.
            if (success != null && success && mException == null) {
                if (mOnDownloadContentPackagePublicationListener != null) {
                    mOnDownloadContentPackagePublicationListener.onDownloadCompleted();
                }
                if (mDownloadOnlyPublicationList) {
                    super.onPostExecute(success);
                    return;
                }
            } else {

                if (mOnDownloadContentPackagePublicationListener != null) {
                    mOnDownloadContentPackagePublicationListener.onDownloadFailed(mException);
                }

                // A list-only failure is reported only to that listener; downloadFailed would also
                // change the saved record and the keyed listeners.
                if (mDownloadOnlyPublicationList) {
                    return;
                }

                // A failed list download reports the failure to the download listeners.
                downloadFailed(mException);
                super.onPostExecute(success);
                return;
            }

            TWUtils.log(mContext, "Post execute", TWDownloadHelper.class, "DownloadPublicationListTask.onPostExecute");

            //DOWNLOADED SUCCESSFULLY THE PUBLICATION LIST

            //***********************************
            // CHECK FOR AVAIABILITY
            //  ONLY PDF,
            //  ONLY TO,
            //  PDF + TO,
            //  NO PDF & NO TO
            //***********************************
            DownloadMode preferredReaderVersion;

            // Availability is read from mContentPackage, which startDownload sets before starting
            // this task.
            mPdfPublicationsAvailable = ContentPackageHelper.pdfPublicationsAvailable(mContentPackage, mContext);
            mToPublicationsAvailable = ContentPackageHelper.toPublicationAvailable(mContentPackage, mContext);

            Log.d(TAG, "publications available --> PDF " + mPdfPublicationsAvailable + " TO " + mToPublicationsAvailable);

            if (mPdfPublicationsAvailable && mToPublicationsAvailable) {

                TWUtils.log(mContext, "PdfPublicationsAvailable && ToPublicationsAvailable", TWDownloadHelper.class, "DownloadPublicationListTask.onPostExecute");
                //                  BOTH PDF and TO AVV

                if (TWAppManager.canOnlyDownloadPreferredReaderVersion(mContext) || mDownloadOnlyPreferred) {
                    //  START DOWNLOADING THE PREFFERED VERSION OF READER
                    preferredReaderVersion = TWPreferencesHelper.getPreferedReaderVersion(mContext);
                    if (preferredReaderVersion == DownloadMode.DownloadModePDF) {
                        mDownloadMode = DownloadMode.DownloadModePDF;
                    } else {
                        mDownloadMode = DownloadMode.DownloadModeTabletOptimized;
                    }
                } else {
                    mDownloadMode = DownloadMode.DownloadModeTabletOptimizedAndPDF;
                }
                Log.e(TAG, "start download with mode " + String.valueOf(mDownloadMode));
                downloadPackageWithID(mContentPackageIdToDownload, mDownloadMode);

            } else if (mToPublicationsAvailable) {
                TWUtils.log(mContext, "ToPublicationsAvailable", TWDownloadHelper.class, "DownloadPublicationListTask.onPostExecute");
                //////                   ONLY THE TO AVAILABLE
                mDownloadMode = DownloadMode.DownloadModeTabletOptimized;
                downloadPackageWithID(mContentPackageIdToDownload, mDownloadMode);

            } else if (mPdfPublicationsAvailable) {
                TWUtils.log(mContext, "PdfPublicationsAvailable", TWDownloadHelper.class, "DownloadPublicationListTask.onPostExecute");
                //                      ONLY THE PDF AVAILABLE
                mDownloadMode = DownloadMode.DownloadModePDF;
                downloadPackageWithID(mContentPackageIdToDownload, mDownloadMode);

            } else {

                //                       NO PDF AND NO TO

                TWUtils.log(mContext, "Download failed, no publications available", TWDownloadHelper.class, "DownloadPublicationListTask.onPostExecute");
                //SHOW ERROR and READ FAIL
                Log.w(TAG, "no publications available");
                downloadFailed(new TWApiException("no publications available"));
                DebugHelper.reportTechnical(mContext.getApplicationContext(), "DownloadFailed in DownloadPublicationList");

            }
            //the download data was added to the list and saved in startDownload

            super.onPostExecute(success);

        }
    }

    /**
     * Fetches the data of one optional PDF publication, then starts its page download on the main
     * thread. Its parameter is the publication id as an Integer.
     */
    private class DownloadOptionalPublicationTask extends AsyncTask<Object, Void, Boolean> {
        TWApiException mException;
        private int mPublicationId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prevProgress = -1;
            //update UI
            updateDownloadProgress(0, mContext.getResources().getString(R.string.preparing_download));
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            try {
                mPublicationId = (Integer) params[0];
                DownloadHelperParser parser = new DownloadHelperParser(mContext);
                //download information for the optional publication
                parser.downloadInformationForOptionalPublication(mPublicationId);

                return true;
            } catch (TWApiException e) {
                mException = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The page download starts from onPostExecute so its parser listener is set up on the
            // main thread.
            if (success != null && success && mException == null) {
                //START PDF DOWNLOADING
                startPdfDownloadForOptionalPublication();

            } else {

                // With nothing downloaded yet this is a plain failure; if the other format already
                // finished, the paper part is dropped and the download is confirmed.
                if (!toOrPdfDownloaded) {
                    downloadFailed(mException);
                } else {
                    new TWToast(mContext, R.string.download_paper_failed).show();
                    downloadComplete("confirmed");
                }
            }

        }
    }

    /**
     * One-shot callback registered with addInstantOnDownloadCompletedListener and called only
     * after a confirmed success.
     */
    public interface InstantOnDownloadCompletedListener {
        void onDownloadCompleted();
    }

    /**
     * Fetches the data of every required PDF publication of the package in the background, then
     * starts the page download on the main thread.
     */
    private class DownloadPDFTask extends AsyncTask<Object, Void, Boolean> {
        TWApiException mException;
        private int mContentPackageId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prevProgress = -1;
            //update UI
            updateDownloadProgress(0, mContext.getResources().getString(R.string.preparing_download));
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            try {
                TWUtils.log(mContext, "background processing", TWDownloadHelper.class, "DownloadPDFTask.doInBackground()");
                mContentPackageId = (Integer) params[0];

                DownloadHelperParser parser = new DownloadHelperParser(mContext);
                //download all required Replica publications
                return parser.downloadAllRequiredPdfPublicationsForContentPackage(mContentPackageId);
            } catch (TWApiException e) {
                mException = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {

            super.onPostExecute(success);
            Log.v(TWDownloadHelper.class.getSimpleName(), "download publication:" + mContentPackageId);

            // A false result without an exception is also treated as a failure, so downloadFailed
            // may receive null here.
            if (success != null && success && mException == null) {
                //START PDF DOWNLOADING
                startPdfDownload();
                TWUtils.log(mContext, "mContentPackageId " + mContentPackageId, DownloadPDFTask.class, "onPostExecute");

            } else {
                downloadFailed(mException);
                DebugHelper.reportTechnical(mContext.getApplicationContext(), "DownloadFailed in DownloadPDFTask");
            }
        }
    }

    /**
     * Loads the PDF interstitial advertises for mContentPackage. The result is not used, and
     * errors are only logged.
     */
    private class DownloadPdfAdvertiseTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            TWAdvertiseHelper advertiseHelper = new TWAdvertiseHelper(mContext);
            advertiseHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
                @Override
                public void onAdvertiseResult(Advertise advertise) {
                }

                @Override
                public void onApiException(TWApiException e) {
                    TWUtils.log(mContext, "onApiException " + String.valueOf(mDownloadMode), DownloadPdfAdvertiseTask.class, "onApiException");
                    Log.w(TAG, "advertise: " + e.getMessage());
                }
            });


            //*************************************
            //ADVERTISES FOR PDF
            advertiseHelper.downloadPdfInterstitialAdvertises(mContentPackage);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Receives only the result of fetching the publication list, for both list-only and full
     * downloads.
     */
    public interface onDownloadContentPackagePublicationListener {

        void onDownloadCompleted();

        void onDownloadFailed(TWApiException e);
    }

    /**
     * Base class for download listeners that keep their owner, usually a screen, through a weak
     * reference. A listener stored in the long-lived singleton therefore does not keep the owner
     * in memory.
     */
    public abstract static class onDownloadHelperListener<T> {

        /**
         * Id used in place of a package id to build the "cp_-1" key that every notification loop
         * matches.
         */
        public static final long LISTEN_FOR_ALL_DOWNLOADS = -1;

        /**
         * Weak link to the owner. getParent returns null once the owner has been garbage
         * collected, so callbacks must check it.
         */
        WeakReference<T> activity;

        public onDownloadHelperListener(T activity, long idOfPackageRelatedToActivity) {
            this.activity = new WeakReference<>(activity);
        }

        public onDownloadHelperListener(T activity) {
            this.activity = new WeakReference<>(activity);
        }

        public T getParent() {
            return activity.get();
        }

        /**
         * Receives progress already scaled to 0 to 100 for the whole download, together with a
         * label that may be null.
         */
        public abstract void onDownloadProgress(float progress, int maximum, String progressText);

        public abstract void onDownloadFailed(TWApiException e);

        public abstract void onDownloadCompleted();

        public abstract void onToDownloadComplete();

        public abstract void onPdfDownloadComplete();

    }
}
