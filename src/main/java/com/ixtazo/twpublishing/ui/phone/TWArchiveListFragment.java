/*
 * Lists the archived content packages for the default download token and lets the user open,
 * download or delete them. A tap opens a package that is already downloaded or is the one
 * downloading; any other package goes through a network check and an entitlement check, with a
 * login activity as fallback whose result resumes the flow. It then runs an initializer that
 * prepares publications, and finally the shared download helper, whose progress callbacks drive a
 * progress dialog and open the reader once the first pages exist. The application object records
 * whether a download runs and for which package, while this fragment keeps the pending package,
 * the dialog and a reader-opened flag across these asynchronous steps. A long press on a
 * downloaded row starts a contextual action mode whose delete action runs a background task that
 * removes that package's files and database rows.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWArchiveListAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWDownloadPublicationListHelper;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentDao;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import de.greenrobot.dao.query.DeleteQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TWArchiveListFragment extends ListFragment {

    private static final String TAG = "TWArchiveListFragment";

    /**
     * The package the current download or login flow is about. It is set by
     * downloadOrOpenContentPackage and read later by the download listener and onActivityResult,
     * so it must be set before those run.
     */
    private ContentPackage mContentPackageToDownload;
    /**
     * Cleared by updateForStartDownload and set by the first progress callback after that, so the
     * spinner is swapped for a horizontal bar only once per download.
     */
    private boolean mProgressDownloadStarted;
    /**
     * True once the reader has been shown for the current flow and reset before a new open or
     * download, so later progress or completion callbacks do not open the reader a second time.
     */
    private boolean mReaderOpened;

    /**
     * Intent extra key that carries the package ID to the login activity.
     */
    public static final String CONTENTPACKAGE_ID = "contentPackageId";

    /**
     * The active contextual action mode, or null; checked so a second long press does not start
     * another mode.
     */
    private ActionMode mMode;

    /**
     * Packages the delete task processes. A long press replaces it with a one-item list, so only
     * the last long-pressed package is deleted; onPostExecute resets it to empty.
     */
    private ArrayList<ContentPackage> contentPackagesToDelete;
    /**
     * Blocking dialog shown while DeleteNewspapersTask runs.
     */
    private ProgressDialog mDeleteDialog;

    /**
     * Sends an analytics event with a fixed category, the "Click" action, the given label and
     * value 0; the fragment must be attached because getActivity() is dereferenced.
     */
    public void fireTrackerEvent(String action) {
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Archief", "Click", action, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The following lines cast the host to AppCompatActivity and set standard navigation with
        // the archive title, so the host must be an AppCompatActivity with a support action bar.
        Log.e(TAG, "onCreate");

        ((AppCompatActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.phone_menu_archive));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The package list is loaded once, synchronously; afterwards the list is only refreshed
        // through notifyDataSetChanged after a deletion.
        List<ContentPackage> contentPackages = ContentPackageHelper.getAllContentPackagesForDefaultDownloadToken(getActivity());
        TWArchiveListAdapter adapter = new TWArchiveListAdapter(getActivity());
        adapter.setData(contentPackages);
        setListAdapter(adapter);

        getListView().setItemsCanFocus(false);
        // Multiple choice mode lets rows appear checked while the action mode is open;
        // onDestroyActionMode unchecks every row again.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
                Log.d(TAG, "LONG CLICK!!");
                ContentPackage contentPackage = (ContentPackage)getListView().getItemAtPosition(position);
                // Only a package whose downloaded flag is non-null and true can be selected for
                // deletion; for other rows the long press does nothing, but returning true still
                // consumes it so no click follows.
                if (contentPackage.getContentPackageDownloaded() != null && contentPackage.getContentPackageDownloaded()) {
                    contentPackagesToDelete = new ArrayList<ContentPackage>();
                    contentPackagesToDelete.add(contentPackage);
                    if (mMode == null) {
                        mMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ModeCallback());
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.e(TAG, "view created");
    }

    @Override
    public void onDestroy() {
        // The download dialog can still be showing when the fragment goes away, so it is dismissed
        // here rather than left attached to the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // A normal tap ends any open action mode, which unchecks all rows through
        // onDestroyActionMode.
        if (mMode != null) {
            mMode.finish();
        }

        ContentPackage contentPackage = (ContentPackage)l.getAdapter().getItem(position);
        if (contentPackage != null) {
            ContentPackageHelper.getFormattedPubicationDateWithPattern(contentPackage.getContentPackagePublicationDate(), "yyyyMMdd", getActivity());
            TWPreferencesHelper.getRegioName(getActivity());

            // Clicking a cel opens the publication
            boolean isDownloadingCurrentContentPackage =
                    (((TWApplication)getActivity().getApplicationContext()).isDownloading() &&
                            (((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading() == contentPackage.getContentPackageID()));

            // Three outcomes: a downloaded package, or the one currently downloading, opens
            // directly; any other package is refused with a toast while another download runs;
            // otherwise it goes through downloadOrOpenContentPackage.
            if ((contentPackage.getContentPackageDownloaded() != null && contentPackage.getContentPackageDownloaded()) || isDownloadingCurrentContentPackage) {
                // Open contentPackage
                openContentPackage(contentPackage);
            } else {
                if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
                    // A download is in progress
                    new TWToast(getActivity(), R.string.downloading_in_progress).show();
                } else {
                    downloadOrOpenContentPackage(contentPackage);
                }
            }
        }
    }

    /**
     * Fetches the publication list for the package when online and, on success, re-enters
     * downloadOrOpenContentPackage with the same package; on failure it only shows a toast.
     */
    private void downloadPublicationListForContentPackage(final ContentPackage contentPackage) {

        if (!TWUtils.haveNetworkConnection(getActivity())) {
            new TWToast(getActivity(), R.string.no_internet).show();
        } else {

            TWDownloadPublicationListHelper publiationListDownloadHelper = new TWDownloadPublicationListHelper(getActivity());

            TWDownloadPublicationListHelper.onPublicationListDownloadHelperListener listener = new TWDownloadPublicationListHelper.onPublicationListDownloadHelperListener() {
                @Override
                public void onPublicationListDownloaded() {
                    Log.e(TAG, "onPublicationList Downloaded SUCCESS");
                    downloadOrOpenContentPackage(contentPackage);
                }

                @Override
                public void onApiException(TWApiException exception) {
                    // The callback can arrive after the fragment is detached, so getActivity() is
                    // checked before any toast is shown.
                    if (getActivity() != null) {
                        Log.e(TAG, "onPublicationList Downloaded FAILED " + exception.getMessage());
                        new TWToast(getActivity(), getString(R.string.phone_no_paper_available)).show();
                    }
                }
            };

            publiationListDownloadHelper.setOnPublicationListDownloadHelperListener(listener);

            publiationListDownloadHelper.downloadPublicationListForContentPackage((int)contentPackage.getContentPackageID());
        }
    }

    /**
     * Returns silently when detached or given null. The package is stored in
     * mContentPackageToDownload before branching so that the login result and the download
     * callbacks refer to it.
     */
    public void downloadOrOpenContentPackage(ContentPackage contentPackage) {

        if ((getActivity() == null) || (contentPackage == null))
            return;

        mContentPackageToDownload = contentPackage;
        boolean isDownloadingCurrentContentPackage =
                (((TWApplication)getActivity().getApplicationContext()).isDownloading() &&
                        (((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading() == contentPackage.getContentPackageID()));

        if ((contentPackage.getContentPackageDownloaded() != null && contentPackage.getContentPackageDownloaded()) || isDownloadingCurrentContentPackage) {
            // Open contentPackage
            if (ContentPackageHelper.firstPagesAreDownloadedForContentPackageId((int)contentPackage.getContentPackageID(), getActivity())) {
                mReaderOpened = false;
                openContentPackage(contentPackage);
            } else {
                // It's downloading, but we're not there yet
                new TWToast(getActivity(), R.string.downloading_in_progress).show();
            }
        } else {
            if (!TWUtils.haveNetworkConnection(getActivity())) {
                new TWToast(getActivity(), R.string.no_internet).show();
            } else {
                // If the helper allows the download, the prepare step runs; otherwise the login
                // activity starts with request code 1, and onActivityResult continues the flow.
                if (TWDownloadHelper.isAbleToDownloadContentPackage(mContentPackageToDownload, getActivity())) {
                    mReaderOpened = false;
                    // if all pass the check, prepareForDownload
                    prepareDownloadForContentpackage(contentPackage);
                } else {
                    fireTrackerEvent("Login");
                    Intent intent = new Intent(getActivity(), TWPhoneLoginActivity.class);
                    intent.putExtra(CONTENTPACKAGE_ID, mContentPackageToDownload.getContentPackageID());
                    startActivityForResult(intent, 1);
                }
            }
        }
    }

    /**
     * Picks the main publication in the preferred reader mode and opens the reader if it is
     * viewable or the package is the one downloading. Example: preferred PDF is not viewable, but
     * tablet-optimized is viewable and tablet mode is available, so a "paper version not
     * available" toast shows, "Open-TO" is tracked and the reader opens unless already open. If
     * neither mode works, the package is marked not downloaded.
     */
    void openContentPackage(ContentPackage contentPackage) {
        // Check if contentPackage has main publication
        // Check the last value from the preferences
        int contentPackageID = (int)contentPackage.getContentPackageID();
        TWDownloadHelper.DownloadMode preferedMode = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
        ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageID, preferedMode, getActivity());

        boolean isDownloadingCurrentContentPackage =
                (((TWApplication)getActivity().getApplicationContext()).isDownloading() &&
                        (((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading() == contentPackage.getContentPackageID()));

        if ((publication != null && ContentPackageHelper.isPublicationViewable(publication, getActivity())) || isDownloadingCurrentContentPackage) {
            // The analytics label follows the mode actually being opened.
            if (preferedMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                fireTrackerEvent("Open-PDF");
            } else {
                fireTrackerEvent("Open-TO");
            }

            openReplicaFragmentForContentPackage(contentPackage);
            resetButtonStatus();
            mReaderOpened = true;

        } else {

            // Preferred mode not available yet. Find the alternate one
            TWDownloadHelper.DownloadMode alternateMode = preferedMode == TWDownloadHelper.DownloadMode.DownloadModePDF ? TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized : TWDownloadHelper.DownloadMode.DownloadModePDF;
            ContentPackagePublication altPublication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageID, alternateMode, getActivity());
            if ((altPublication != null) && (ContentPackageHelper.isPublicationViewable(altPublication, getActivity())) && TWAppManager.isTabletAvailable(getActivity())) {
                // Alternate found. open the pdf
                // Output an appropriate message for the preferred mode
                if (preferedMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                    new TWToast(getActivity(), R.string.paper_version_not_available).show();
                } else {
                    new TWToast(getActivity(), R.string.digital_version_not_available).show();
                }

                if (alternateMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                    fireTrackerEvent("Open-PDF");
                } else {
                    fireTrackerEvent("Open-TO");
                }

                if (!mReaderOpened) {
                    openReplicaFragmentForContentPackage(contentPackage);
                    resetButtonStatus();
                    mReaderOpened = true;
                }
            } else {
                // Mark the edition as not downloaded so it can be redownloaded.
                Log.e(TAG, "No PDF nor TabletOptimized publication available, marking as not downloaded!");
                // Storing the cleared flag makes the next tap take the download path instead of
                // trying to open the package again.
                contentPackage.setContentPackageDownloaded(false);
                TWApplication app = ((TWApplication) getActivity().getApplicationContext());
                ContentPackageDao contentPackageDao = app.daoSession.getContentPackageDao();
                contentPackageDao.update(contentPackage);
            }
        }
    }

    /**
     * Network and the app-wide downloading flag are checked again because this is also reached
     * from onActivityResult; only one download may run at a time.
     */
    private void prepareDownloadForContentpackage(ContentPackage contentPackage) {
        if (!TWUtils.haveNetworkConnection(getActivity())) {
            new TWToast(getActivity(), R.string.no_internet).show();
        } else {
            // Check if any other download is in progress
            if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
                // notify the user that the action failed.
                new TWToast(getActivity(), R.string.downloading_only1).show();
            } else {
                // get the preference for download
                TWDownloadHelper.DownloadMode preferedMode = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
                if (preferedMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                    fireTrackerEvent("Download-PDF");
                } else {
                    fireTrackerEvent("Download-TO");
                }

                // initialize Publications
                TWDownloadInitializerHelper downloadInitializerHelper = new TWDownloadInitializerHelper(getActivity(), (int)contentPackage.getContentPackageID());
                // On success the real download starts; on failure a toast shows the exception
                // message, or a generic text when the exception is null, and the dialog is
                // dismissed even if the fragment is detached.
                TWDownloadInitializerHelper.onDownloadInitializerHelperListener listener = new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
                    @Override
                    public void onInitizalierDidSucceed() {
                        startDownloadForContentPackage(contentPackage);
                    }

                    @Override
                    public void onApiException(TWApiException exception) {
                        if (getActivity() != null) {
                            if (exception != null) {
                                new TWToast(getActivity(), exception.getMessage()).show();
                            } else {
                                new TWToast(getActivity(), R.string.download_failed).show();
                            }
                        }
                        resetButtonStatus();
                    }
                };
                downloadInitializerHelper.setOnDownloadInitializerListener(listener);

                // Make sure to update the status before the asynctask starts
                updateForStartDownload();

                // run downloadInitializerHelper
                downloadInitializerHelper.prepareDownload();
            }
        }
    }

    /**
     * Returns early when the package is null or the fragment is detached. updateForStartDownload
     * is called again to reset mProgressDownloadStarted; the spinner from the prepare step is
     * still non-null and is kept rather than recreated.
     */
    private void startDownloadForContentPackage(ContentPackage contentPackage) {

        if (contentPackage == null || getActivity() == null) {
            Log.e(TAG, "CANNOT START DOWNLOAD");
            return;
        }

        // start the twdownloadhelper
        updateForStartDownload();
        // The package and this fragment's listener go to the application-wide download helper
        // instance.
        TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getActivity().getApplicationContext());
        downloadHelper.startDownload(contentPackage, downloadListener, true);
    }

    /**
     * The listener is built with this fragment as its parent, which getParent() returns inside the
     * callbacks.
     */
    protected final TWDownloadHelper.onDownloadHelperListener<TWArchiveListFragment> downloadListener = new TWDownloadHelper.onDownloadHelperListener<TWArchiveListFragment>(this) {
        @Override
        public void onDownloadProgress(float progress, int totalPublicationsToDownload, String pageUUID) {
            // The first progress callback replaces the spinner with a horizontal bar; later
            // callbacks only update the bar.
            if (!mProgressDownloadStarted) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = new android.app.ProgressDialog(getActivity());

                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getString(R.string.downloading_newspaper));
                progressDialog.setCancelable(false);
                progressDialog.show();

                mProgressDownloadStarted = true;
            }
            if (progressDialog != null) {
                // Progress is truncated to an int, for example 42.7 becomes 42, and the maximum is
                // set to the publication count on every call.
                progressDialog.setProgress((int) progress);
                progressDialog.setMax(totalPublicationsToDownload);
            }

            Log.d(TAG, "progress " + progress + " readerOpened " + mReaderOpened);
            // At 100 or more, if the reader is not yet open, it opens only once the first pages
            // exist; otherwise opening waits for onDownloadCompleted.
            if (progress >= 100.f && !mReaderOpened) {
                // 100% reached: open reader
                int contentPackageID = (int)mContentPackageToDownload.getContentPackageID();
                if (ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(contentPackageID, getActivity())) {
                    openReplicaFragmentForContentPackage(mContentPackageToDownload);
                    resetButtonStatus();
                    mReaderOpened = true;
                }
            }
        }

        // Completion of a single format changes nothing here; only progress and overall completion
        // touch the UI.
        @Override
        public void onToDownloadComplete() {

        }

        @Override
        public void onPdfDownloadComplete() {

        }

        @Override
        public void onDownloadFailed(TWApiException exception) {

            // The toast needs an attached fragment, but the dialog is dismissed in every case.
            if (getActivity() != null) {
                if (exception != null) {
                    new TWToast(getParent().getActivity(), exception.getMessage()).show();
                } else {
                    new TWToast(getParent().getActivity(), R.string.download_failed).show();
                }
            }
            resetButtonStatus();
        }

        @Override
        public void onDownloadCompleted() {
            Log.d(TAG, "activity " + getParent());
            // If the reader already opened at 100 percent, completion does nothing. Otherwise the
            // dialog is closed, the package is reloaded by ID so its stored state is current, and
            // openContentPackage decides what to show.
            if (!mReaderOpened) {
                progressDialog.dismiss();
                progressDialog = null;
                int contentPackageID = (int)mContentPackageToDownload.getContentPackageID();

                if (mContentPackageToDownload != null) {
                    ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageID, getParent().getActivity());
                    openContentPackage(contentPackage);
                }
            }
        }
    };

    /**
     * Holds the spinner and later the horizontal bar; null whenever no download UI is shown.
     */
    private ProgressDialog progressDialog;


    /**
     * Dismisses and forgets the download dialog; does nothing when none exists.
     */
    public void resetButtonStatus() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Marks the start of a download and shows a spinner only if no dialog exists, so the prepare
     * and start steps reuse the same dialog.
     */
    public void updateForStartDownload() {
        mProgressDownloadStarted = false;
        Log.d(TAG, "progressDialog " + progressDialog);
        if (progressDialog == null) {
            progressDialog = new android.app.ProgressDialog(getActivity());

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.download_started));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }



    /**
     * Drives the delete action bar: the menu is inflated on creation, and onPrepareActionMode
     * returns false because the menu never changes. Any action item finishes the mode, but only
     * the delete item runs the task.
     */
    private final class ModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.contextual_actions, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Every row is unchecked, and mMode is cleared only if it is this mode, so a newer
            // mode is not forgotten.
            for (int i = 0; i < getListView().getAdapter().getCount(); i++) {
                getListView().setItemChecked(i, false);
            }
            if (mode == mMode) {
                mMode = null;
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.cab_action_delete) {
                deleteSelectedItems();
            }
            mode.finish();
            return true;
        }
    }

    private void deleteSelectedItems() {

        // The task works on contentPackagesToDelete as it stands when it runs.
        new DeleteNewspapersTask().execute();

    }

    /**
     * Shows a dialog on the UI thread, deletes in the background and refreshes the list
     * afterwards. For each package, each publication's folder is removed and its database rows are
     * deleted in a transaction. The package's own folders are then removed and its downloaded flag
     * cleared.
     */
    private class DeleteNewspapersTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Set when a TWApiException stops the loop; read in onPostExecute to show its message.
         */
        TWApiException mException;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDeleteDialog = ProgressDialog.show(getActivity(), "", getString(R.string.deleting_newspaper), true);
            mDeleteDialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... objects) {

            try {
                for (final ContentPackage contentPackage : contentPackagesToDelete) {

                    // Delete content package files, publications, pages, page content and add-ons

                    boolean isNightEdition = TWAppManager.isNightEdition(getActivity());
                    File filePath = ContentPackageHelper.unzipFilePathForContentPackageID((int)contentPackage.getContentPackageID(), getActivity(), isNightEdition);
                    File fileUnzip = ContentPackageHelper.unzipHTMLFilePathForContentPackageID((int)contentPackage.getContentPackageID(), getActivity(), isNightEdition);
                    File fileAdvertise = ContentPackageHelper.advertiseFilePathForContentPackageID((int)contentPackage.getContentPackageID(), getActivity());

                    if (contentPackage.getPublications() != null) {
                        for (final ContentPackagePublication publication : contentPackage.getPublications()) {
                            // delete the publication
                            File publicationFilePath = PublicationHelper.publicationFilePathForPublicationID((int)publication.getPublicationID(), getActivity());
                            TWUtils.deleteRecursive(publicationFilePath);

                            final TWApplication application = ((TWApplication)getActivity().getApplicationContext());
                            // delete the page data
                            // delete the page's content-parent reference
                            // delete the page content itself
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {


                                    // Deletion order: pages, page contents, the content items of
                                    // each content, then the contents themselves.
                                    DeleteQuery<PublicationPage> pageDeleteQuery = application.daoSession.getPublicationPageDao()
                                            .queryBuilder()
                                            .where(PublicationPageDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .buildDelete();
                                    pageDeleteQuery.executeDeleteWithoutDetachingEntities();
                                    DeleteQuery<PublicationPageContent> ppcDeleteQuery = application.daoSession.getPublicationPageContentDao()
                                            .queryBuilder()
                                            .where(PublicationPageContentDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .buildDelete();
                                    ppcDeleteQuery.executeDeleteWithoutDetachingEntities();

                                    List<Content> contentArray = application.daoSession.getContentDao().queryBuilder()
                                            .where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .list();

                                    // Content items are found through the content rows, so they
                                    // must be deleted before the contents; the other order would
                                    // leave items that can no longer be found.
                                    for (Content content : contentArray) {
                                        DeleteQuery<ContentItem> ciDeleteQuery = application.daoSession.getContentItemDao()
                                                .queryBuilder()
                                                .where(ContentItemDao.Properties.ContentID.eq(content.getContentID()))
                                                .buildDelete();
                                        ciDeleteQuery.executeDeleteWithoutDetachingEntities();
                                    }

                                    DeleteQuery<Content> contentDeleteQuery = application.daoSession.getContentDao()
                                            .queryBuilder()
                                            .where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .buildDelete();
                                    contentDeleteQuery.executeDeleteWithoutDetachingEntities();

                                    ContentPackagePublicationDao publicationDao = application.daoSession.getContentPackagePublicationDao();
                                    // The publication row is kept but marked not downloaded, with
                                    // its last page reset to 0 so reading starts at the first page
                                    // after a redownload.
                                    publication.setDownloaded(false);
                                    publication.setLastPage(0);
                                    publicationDao.update(publication);

                                    // The deletes ran without detaching entities, so the session
                                    // cache is cleared and no removed rows stay cached.
                                    application.daoSession.clear();

                                }
                            };
                            // Each publication's database changes commit together or not at all.
                            application.daoSession.runInTx(runnable);
                        }
                    }

                    // Package folders are removed only after every publication's database work is
                    // done.
                    TWUtils.deleteRecursive(filePath);
                    TWUtils.deleteRecursive(fileUnzip);
                    TWUtils.deleteRecursive(fileAdvertise);

                    // The package row is updated so the list shows it as not downloaded.
                    contentPackage.setContentPackageDownloaded(false);
                    TWApplication app = ((TWApplication) getActivity().getApplicationContext());
                    ContentPackageDao contentPackageDao = app.daoSession.getContentPackageDao();
                    contentPackageDao.update(contentPackage);

                }
            } catch (TWApiException e) {
                // The loop stops at the first TWApiException, so packages after the failing one
                // are left as they are.
                mException = e;
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            mDeleteDialog.dismiss();
            contentPackagesToDelete = new ArrayList<ContentPackage>();
            ((TWArchiveListAdapter)getListAdapter()).notifyDataSetChanged();

            // Only a failure produces a message; success ends silently.
            if (mException != null)
                new TWToast(getActivity(), mException.getMessage()).show();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "requestCode " + requestCode + " resultCode " + resultCode);
        // Request code 1 is the login activity. Result 2 runs the full prepare path with the
        // initializer; result 3 marks the app as downloading this package and starts the download
        // directly, without the initializer. Other codes are ignored.
        if (requestCode == 1) {
            if (resultCode == 2) {
                prepareDownloadForContentpackage(mContentPackageToDownload);
            } else if (resultCode == 3) {
                ((TWApplication)getActivity().getApplicationContext()).setDownloading(true);
                ((TWApplication)getActivity().getApplicationContext()).setContentPackageIdDownloading((int)mContentPackageToDownload.getContentPackageID());
                startDownloadForContentPackage(mContentPackageToDownload);
            }
        }
    }

    /**
     * The host activity must implement TWHomeDownloadFragment.OnDownloadFragmentListener, or the
     * casts fail. Pages are initialized before the PDF fragment opens for the package ID.
     */
    private void openReplicaFragmentForContentPackage(ContentPackage contentPackage) {
        ((TWHomeDownloadFragment.OnDownloadFragmentListener)getActivity()).initPagesForContentPackage(contentPackage);
        ((TWHomeDownloadFragment.OnDownloadFragmentListener)getActivity()).openPdfFragment((int)contentPackage.getContentPackageID());
    }

}
