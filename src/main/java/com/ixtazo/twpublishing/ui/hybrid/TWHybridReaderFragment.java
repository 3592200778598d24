/*
 * Hosts one publication reader and the header and bottom-bar child fragments around it. The reader
 * is either a page-image ReaderFragment or a TWHtmlReaderFragment, and both are kept under the
 * same child tag. Publication and content-package ids come from the fragment arguments into a
 * PublicationLogic holder, and most data is read from the ReaderDataManager singleton by those
 * ids. Page changes come in through onPageOpened and update the bottom bar, the header category,
 * the saved last page and analytics. Taps come in through onPageClicked and open an article
 * lightbox, an enrichment or a web view. Supplement choices and downloads go through dialogs,
 * TWSupplementsActivity results and TWDownloadHelper listeners, and end in openPublication, which
 * swaps in a new ReaderFragment.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import be.minolix.pdfreader.ReplicaReaderComponentFragment;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWEnrichmentsAdapter;
import com.ixtazo.twpublishing.adapter.TWSupplementsAdapter;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWKiosqueManager;
import com.ixtazo.twpublishing.api.TWNonExpiredShelfPublicationsManager;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.api.model.TWSection;
import com.ixtazo.twpublishing.component.reader.ReaderAnalytics;
import com.ixtazo.twpublishing.component.reader.ReaderDataManager;
import com.ixtazo.twpublishing.component.reader.ReaderHelper;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageDaoLess;
import com.ixtazo.twpublishing.fragment.ReaderFragment;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.ui.TWDownloadEditionDialogFragment;
import com.ixtazo.twpublishing.ui.TWHomeActivity;
import com.ixtazo.twpublishing.ui.TWHomeArchiveSplitActivity;
import com.ixtazo.twpublishing.ui.TWHomeNewsPaperActivity;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.ReplicaLightController;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TWHybridReaderFragment extends Fragment implements ReaderFragment.OnPdfReaderListener, TWBottomBarInterface.BottomBarSliderChangeListener {

    private static final String EXTRA_OPEN_MODE = "EXTRA_OPEN_MODE";
    private static final String EXTRA_PUBLICATION_ID = "EXTRA_PUBLICATION_ID";
    private static final String EXTRA_CONTENTPACKAGE_ID = "EXTRA_CONTENTPACKAGE_ID";
    /**
     * Action of the broadcast that updatePublicationAsRead sends after it stores a publication's
     * read flag, so that badge views can refresh.
     */
    public static String UPDATE_SUPPLEMENTS_BADGE = "update_supplenments_badge";
    /**
     * Tag shared by both reader kinds, so every lookup by this tag finds whichever reader is
     * present. Callers check the result with instanceof to tell the page-image reader from the
     * HTML reader.
     */
    private static final String HTML_FRAGMENT_TAG = "HTML_FRAGMENT_TAG";
    /**
     * Action and extra used as a pair by broadcastUpdatePage and the receiver built in
     * onCreateView.
     */
    private static final String PAGE_CHANGE_ACTION = "PAGE_CHANGE_ACTION";
    private static final String EXTRA_PAGE_ID = "EXTRA_PAGE_ID";
    private static final String TAG = "TWHybridReaderFragment";
    public static final String FINISH_READER_NEW_EDITION = "finish_reader_new_edition";
    /**
     * Decoded from the int argument in onCreateView. DownloadModePDF selects the page-image
     * ReaderFragment, and every other mode selects the HTML reader and tablet-optimized header
     * categories.
     */
    private DownloadMode mOpenMode;
    /**
     * Non-null only while startDownloadOptionalPublication's progress dialog is up. onResume skips
     * checkDownloading while it is set, because that download reports through its own listener and
     * not the shared one.
     */
    private ProgressDialog mDownloadOptionalDialog;
    /**
     * True only while updateForRotation runs. While it is set, onPageOpened and
     * updateCategoryInHeaderBar reselect the bottom bar's and header's current selection instead
     * of the reported page.
     */
    private boolean mDisableUpdateHeaderBottom;
    private PublicationLogic mPublicationLogic = new PublicationLogic();
    private ProgressBar mProgressBar;
    /**
     * Set together with mSupplementPublicationIdToDownload when TWSupplementsActivity returns
     * RESULT_DOWNLOAD. Both are consumed and the flag cleared by
     * startDownloadingSupplementAfterSupplementActivityClosed.
     */
    private boolean mReturningWithResult;
    private int mSupplementPublicationIdToDownload;
    private BroadcastReceiver mReceiver;
    /**
     * Keeps a second article lightbox from starting while one is open. Set in openArticleLightBox
     * and cleared when request code 501 comes back in onActivityResult.
     */
    private boolean mArticleLightboxOpened;

    /**
     * Stores the three values as fragment arguments so they survive recreation. onCreateView reads
     * them back, and the int download mode is turned into a DownloadMode there.
     */
    public static TWHybridReaderFragment newInstance(long contentPackageId, long publicationId, int downloadMode) {
        TWHybridReaderFragment pageFragment = new TWHybridReaderFragment();

        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_CONTENTPACKAGE_ID, contentPackageId);
        bundle.putLong(EXTRA_PUBLICATION_ID, publicationId);
        bundle.putInt(EXTRA_OPEN_MODE, downloadMode);
        pageFragment.setArguments(bundle);

        return pageFragment;
    }

    /**
     * Sends an implicit app-wide broadcast. Each attached instance's receiver from onCreateView
     * picks it up and moves its page-image reader to the page whose publication page id matches.
     */
    public static void broadcastUpdatePage(Context context, long publicationPageId) {
        Intent intent = new Intent();
        intent.setAction(PAGE_CHANGE_ACTION);
        intent.putExtra(EXTRA_PAGE_ID, publicationPageId);
        context.sendBroadcast(intent);
    }

    /**
     * Logs an "Open-Menu"/"Click" event with value 0 under the given label. It needs an attached
     * activity for the application context.
     */
    public void fireTrackerEvent(String label) {
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Open-Menu", "Click", label, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's XML layout parameters are not resolved against
        // container.
        View root = inflater.inflate(R.layout.fragment_hybrid_reader, null);
        mProgressBar = (ProgressBar) root.findViewById(R.id.progress_bar_slim);
        // The slim bar starts visible. checkDownloading, run from onResume, hides it when no
        // download is in progress.
        mProgressBar.setVisibility(View.VISIBLE);

        TWApplication applicationContext = (TWApplication) getActivity().getApplicationContext();
        // The ids must be set before initPages, because initPages and every data lookup read the
        // publication id through PublicationLogic.
        mOpenMode = DownloadMode.fromInteger(getArguments().getInt(EXTRA_OPEN_MODE));
        mPublicationLogic.setPublicationId(getArguments().getLong(EXTRA_PUBLICATION_ID));
        mPublicationLogic.setContentPackageId(getArguments().getLong(EXTRA_CONTENTPACKAGE_ID));
        int orientation = getResources().getConfiguration().orientation;
        // Only a fresh creation adds the reader child and sets the requested orientation. After
        // recreation the child FragmentManager restores the reader itself, so adding it again
        // would stack a second one, and only the header and bottom bar are rebuilt.
        if (savedInstanceState == null) {
            // Marks the publication read, reorders ad pages in landscape, and builds the header
            // categories and bottom bar before the reader is added.
            initPages();
            enableAllDeviceOrientation();
            ContentPackagePublication publication = ReaderDataManager.getInstance().getContentPackagePublication(mPublicationLogic.getPublicationId());
            ArrayList<String> uris = ReaderDataManager.getInstance().getPublicationPagesUris(mPublicationLogic.getPublicationId());
            Map<Integer, Object> enrichments = ReaderDataManager.getInstance().getPublicationPagesEnrichment(mPublicationLogic.getPublicationId());
            // PDF mode gets the page URIs, the saved last page and the per-page enrichments. Any
            // other mode gets the HTML reader keyed by content package id.
            Fragment fragment = (mOpenMode == DownloadMode.DownloadModePDF) ? ReaderFragment.newInstance(uris, publication.getLastPage(), enrichments) : TWHtmlReaderFragment.newInsance(mPublicationLogic.getContentPackageId());
            getChildFragmentManager().beginTransaction().add(R.id.layout_content, fragment, HTML_FRAGMENT_TAG).commit();
        } else {
            Log.e(TAG, "on create UPDATE!");
            updateForReaderMode();
        }
        updateNewspaperSwitchModeView();
        TWHeaderBaseFragment headerFragment = getHeaderFragment();
        // Lays out the header for the orientation read at the start of this method.
        headerFragment.updateForOrientation(orientation);
        ReplicaLightController.getInstance().checkForDownloadSpeedLimit(getActivity());

        // Reads the page id with -1 as default. The move is posted to a Handler so it runs in a
        // later main-looper message, after onReceive has returned. An id of -1 matches no page, so
        // moveToPublicationPage does nothing for it.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final long publicationPageId = intent.getLongExtra(EXTRA_PAGE_ID, -1);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        moveToPublicationPage(publicationPageId);
                    }
                }, 0);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(PAGE_CHANGE_ACTION);
        // Registered on the activity every time the view is created. onDestroyView unregisters it,
        // which keeps the pair balanced across view recreation.
        getActivity().registerReceiver(mReceiver, filter);
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("TOReplicaReader");
        return root;
    }

    /**
     * In PDF mode tablets follow the sensor and phones are locked to portrait. In any other mode
     * every device is held to sensor landscape.
     */
    private void enableAllDeviceOrientation() {
        if(mOpenMode == DownloadMode.DownloadModePDF) {
            if (TWUtils.isTablet(getActivity())) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }else{
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }else{
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are put in portrait before the view exists. On a fresh creation onCreateView then
        // calls enableAllDeviceOrientation, which can override this, for example to sensor
        // landscape in HTML mode.
        if (!TWUtils.isTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Tells the hosting activity, which must be a SideMenuMainActivity for this cast, that the
        // reader view is ready.
        super.onViewCreated(view, savedInstanceState);
        ((SideMenuMainActivity) getActivity()).onReady();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TWHybridReaderFragment.class.getSimpleName(), "onDestroyView");
        // The null check and reset make sure the receiver is unregistered only once per
        // registration.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        // The bottom bar's listener is cleared so slider callbacks no longer reach this fragment
        // once its view is gone.
        TWBottomBarInterface bottomFragment = (TWBottomBarInterface) getChildFragmentManager().findFragmentById(R.id.layout_bottom);
        if (bottomFragment != null) {
            bottomFragment.createViews();
            bottomFragment.setBottomBarChangeListener(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TWHybridReaderFragment.class.getSimpleName(), "onDestroy");
        if (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) != null) {
            if (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWHtmlReaderFragment) {
                TWHtmlReaderFragment htmlFragment = (TWHtmlReaderFragment) getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(getActivity()).activityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(getActivity()).activityStop(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume and checkDownloading. EventBus delivery stops and the shared
        // download listener is detached while paused, then both are attached again on resume.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        TWDownloadHelper.getInstance(getActivity().getApplicationContext()).removeOnDownloadHelperListenerByValue(downloadHelperListener);
        ((TWApplication) getActivity().getApplication()).startActivityTransitionTimer();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only when the activity handles configuration changes itself. The reader is then
        // rebuilt in place instead of the fragment being recreated.
        updateForRotation();
    }

    /**
     * Scans the publication's pages in order and moves the page-image reader to the list index of
     * the first page with this id. Nothing happens in HTML mode, when the publication or its pages
     * are missing, or when no page matches.
     */
    private void moveToPublicationPage(long publicationPageId) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
        if (fragment instanceof ReaderFragment) {
            ContentPackagePublication contentPackagePublication = ReaderDataManager.getInstance().getContentPackagePublication(mPublicationLogic.getPublicationId());
            if (contentPackagePublication != null && contentPackagePublication.getPages() != null) {
                for (int i = 0; i < contentPackagePublication.getPages().size(); i++) {
                    if (contentPackagePublication.getPages().get(i).getPublicationPageID() == publicationPageId) {
                        ((ReaderFragment) fragment).moveToPage(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Stores the position as the publication's last page and reports the page change to
     * ReaderAnalytics. In double-page mode position + 1 is reported as well, but the second page
     * object is resolved only when that index is in range and above 1. For example, position 0
     * gives second index 1, so secondPage is null, while position 2 gives index 3 if at least four
     * pages exist.
     */
    private void trackPageOpen(int position) {
        boolean doublePage = false;
        ReaderFragment pdfFragment = (ReaderFragment) getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
        if (pdfFragment != null) {
            if (pdfFragment.getPageMode() == ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE) {
                doublePage = true;
            } else {
                doublePage = false;
            }
        }
        ContentPackagePublication contentPackagePublication = ReaderDataManager.getInstance().getContentPackagePublication(mPublicationLogic.getPublicationId());
        ReaderDataManager.getInstance().setLastPage(mPublicationLogic.getPublicationId(), position);
        // Content package lookup chain: first the local helper, then the kiosk manager, then the
        // non-expired shelf manager. The first non-null result wins and it may stay null.
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackagePublication.getContentPackageID(), getActivity());
        if (contentPackage == null) {
            contentPackage = TWKiosqueManager.getInstance(getActivity()).getAsContentPackage(contentPackagePublication.getContentPackageID());
        }
        if (contentPackage == null) {
            contentPackage = TWNonExpiredShelfPublicationsManager.getInstance(getActivity()).getAsContentPackage(contentPackagePublication.getContentPackageID());
        }
        PublicationPage page;
        // A position past the end of the page list sends a null page to the analytics call instead
        // of throwing.
        if (contentPackagePublication.getPages() != null && contentPackagePublication.getPages().size() > position) {
            page = contentPackagePublication.getPages().get(position);
        } else {
            page = null;
        }
        ReaderAnalytics.getInstance().trackReaderPageChanged(contentPackagePublication, position);
        PublicationPage secondPage;
        if (doublePage) {
            int secondPageNumber = position + 1;
            ReaderAnalytics.getInstance().trackReaderPageChanged(contentPackagePublication, secondPageNumber);

            if (contentPackagePublication.getPages() != null && contentPackagePublication.getPages().size() > secondPageNumber && secondPageNumber > 1) {
                secondPage = contentPackagePublication.getPages().get(secondPageNumber);
            } else {
                secondPage = null;
            }
            ReaderAnalytics.getInstance().sendGotoPageDreEventForPages(contentPackage, contentPackagePublication.getPublicationID(), page, secondPage);
        } else {
            ReaderAnalytics.getInstance().sendGotoPageDreEventForPages(contentPackage, contentPackagePublication.getPublicationID(), page);
        }
    }

    /**
     * Null-safe so it can be called before onCreateView has set the bar.
     */
    private void showDownloadProgress(boolean show) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * One shared instance, so that removeOnDownloadHelperListenerByValue in onPause matches the
     * exact object checkDownloading added. It is attached only while a non-newsstand download is
     * running.
     */
    TWDownloadHelper.onDownloadHelperListener<TWHybridReaderFragment> downloadHelperListener = new TWDownloadHelper.onDownloadHelperListener<TWHybridReaderFragment>(TWHybridReaderFragment.this) {

        @Override
        public void onDownloadProgress(float progress, int totalToDownload, String text) {
            // The float progress is cut to an int, so 42.9 shows as 42. Every tick also marks the
            // bottom bar as not finished.
            mProgressBar.setProgress((int) progress);
            setBottomBarDownloadFinished(false);
        }

        @Override
        public void onDownloadFailed(TWApiException exception) {
            // Failure and completion end in the same state: bar hidden, switch button
            // re-evaluated, bottom bar marked finished. Failure also shows the exception message
            // in a toast when an exception is given.
            if (exception != null) {
                Log.d(TAG, "download failed: " + exception.getMessage());
                new TWToast(getActivity(), exception.getMessage()).show();
            }
            showDownloadProgress(false);
            evaluateSwitchButton();
            setBottomBarDownloadFinished(true);
        }

        @Override
        public void onDownloadCompleted() {
            showDownloadProgress(false);
            evaluateSwitchButton();
            setBottomBarDownloadFinished(true);
        }

        @Override
        public void onToDownloadComplete() {

        }

        @Override
        public void onPdfDownloadComplete() {

        }
    };

    private void updateForRotation() {
        // The flag stays set across the whole rebuild, so any onPageOpened call made synchronously
        // inside it keeps the current bottom bar and header selection instead of jumping.
        mDisableUpdateHeaderBottom = true;
        int orientation = getResources().getConfiguration().orientation;
        // initPages runs again, so the read flag is stored again, the landscape ad reordering runs
        // again in landscape, and the header and bottom bar are rebuilt.
        initPages();
        if (mOpenMode == DownloadMode.DownloadModePDF) {
            Fragment pdfFragment = getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
            if (pdfFragment instanceof ReaderFragment) {
            }
        }
        // Supplements skip this second rebuild. Main publications get their header categories and
        // bottom bar built once more after initPages.
        if(!ReaderDataManager.getInstance().isSupplement(mPublicationLogic.getPublicationId())) {
            updateForReaderMode();
        }
        updateNewspaperSwitchModeView();
        TWHeaderBaseFragment headerFragment = getHeaderFragment();
        headerFragment.updateForOrientation(orientation);

        mDisableUpdateHeaderBottom = false;
    }

    public void onBackClicked(View v) {
        getActivity().finish();
    }

    /**
     * Home styles 0, 1 and 2 start their home activity with FLAG_ACTIVITY_CLEAR_TOP, so an
     * existing instance in the task is reused and the activities above it are closed. Styles 4 and
     * 5 only finish this activity. Any other style does nothing.
     */
    public void onHomeClicked(View v) {
        if (TWAppManager.getHomeStyle(getActivity()) == 0) {
            Intent intent = new Intent(getActivity(), TWHomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (TWAppManager.getHomeStyle(getActivity()) == 1) {
            Intent intent = new Intent(getActivity(), TWHomeNewsPaperActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (TWAppManager.getHomeStyle(getActivity()) == 2) {
            Intent intent = new Intent(getActivity(), TWHomeArchiveSplitActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (TWAppManager.getHomeStyle(getActivity()) == 4 || TWAppManager.getHomeStyle(getActivity()) == 5) {
            getActivity().finish();
        }
    }

    /**
     * Takes the current publication's position within the package plus one and maps it back to an
     * id. If that lookup yields 0, openPublication falls back to the package's main publication.
     */
    public void showNextSupplement() {
        long publicationId = ReaderDataManager.getInstance().getPublicationId(mPublicationLogic.getContentPackageId(), ReaderDataManager.getInstance().getPublicationPosition(mPublicationLogic.getPublicationId()) + 1);
        openPublication(publicationId);
    }

    /**
     * A next publication counts as available exactly when the position lookup yields a nonzero id,
     * the same test openPublication uses to choose its fallback.
     */
    public boolean nextPublicationAvailable() {
        long publicationId = ReaderDataManager.getInstance().getPublicationId(mPublicationLogic.getContentPackageId(), ReaderDataManager.getInstance().getPublicationPosition(mPublicationLogic.getPublicationId()) + 1);
        return publicationId != 0;
    }

    /**
     * Same as showNextSupplement with position minus one.
     */
    public void showPreviousSupplement() {
        long publicationId = ReaderDataManager.getInstance().getPublicationId(mPublicationLogic.getContentPackageId(), ReaderDataManager.getInstance().getPublicationPosition(mPublicationLogic.getPublicationId()) - 1);
        openPublication(publicationId);
    }

    /**
     * With a supplement open, it returns to the main publication the activity remembered from an
     * earlier openPublication. With a main publication open, supplements style 0 shows the list
     * dialog, style 1 starts TWSupplementsActivity for a result with no transition animation, and
     * any other style moves the page-image reader to its supplements page. The analytics call runs
     * for all styles in the main branch.
     */
    public void openMainOrSupplements() {
        Log.d(TAG, "openMainOrSupplements");
        if (ReaderDataManager.getInstance().isSupplement(mPublicationLogic.getPublicationId())) {
            //currently supplement is open, open previously open main
            ContentPackagePublication prevMainPublication = ((SideMenuMainActivity) getActivity()).getPreviousOpenedMainPublication();
            openPublication(prevMainPublication.getPublicationID());
            fireTrackerEvent("Main");
        } else {
            //currently main publication is open
            if (TWAppManager.getSupplementsStyle(getActivity()) == 0) {
                showSupplementDialog();
            } else if (TWAppManager.getSupplementsStyle(getActivity()) == 1){
                Intent intent = new Intent(getActivity(), TWSupplementsActivity.class);
                intent.putExtra("CONTENTPACKAGE_ID", mPublicationLogic.getContentPackageId());
                startActivityForResult(intent, TWSupplementsActivity.SUPPLEMENT_SELECT);
                getActivity().overridePendingTransition(0, 0);
                fireTrackerEvent("Supplements");
            }else if (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof ReaderFragment) {
                ReaderFragment pdfFragment = (ReaderFragment) getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
                pdfFragment.moveToSupplementsPage();
            }
            ReaderAnalytics.getInstance().sendOpenMainOrSupplement(mPublicationLogic.getPublicationId());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the RESULT_OPEN and RESULT_DOWNLOAD branches read the chosen publication id from
        // the "SelectedPublication" extra.
        Log.d(TAG, "requestCode " + requestCode + " resultCode " + resultCode);
        switch (requestCode) {
            case TWSupplementsActivity.SUPPLEMENT_SELECT:
                if (resultCode == TWSupplementsActivity.RESULT_OPEN) {
                    long publicationId = data.getLongExtra("SelectedPublication", 0);
                    // A missing extra gives 0, which would otherwise open the main publication, so
                    // it is ignored here.
                    if (publicationId != 0) {
                        openSupplementWithPublicationId(publicationId);
                    }
                } else if (resultCode == TWSupplementsActivity.RESULT_DOWNLOAD) {
                    mReturningWithResult = true;
                    // Narrowed to int because showDialogDownloadEdition takes an int publication
                    // id.
                    mSupplementPublicationIdToDownload = (int) data.getLongExtra("SelectedPublication", 0);
                    // The thread only hops back to the UI thread, so the download dialog is shown
                    // in a later main-loop message and not inside this result callback.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            TWHybridReaderFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startDownloadingSupplementAfterSupplementActivityClosed();
                                }
                            });
                        }
                    };
                    thread.start();
                }
                break;
            // 501 is the request code openArticleLightBox starts the lightbox with. Returning
            // clears the guard so the next tap can open it again, and the current page is tracked
            // again, which also saves it as the last page.
            case 501:
                mArticleLightboxOpened = false;
                ReaderFragment pdfFragment = (ReaderFragment) getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
                if (pdfFragment != null) {
                    trackPageOpen(pdfFragment.getCurrentPageIndex());
                }
                // Result code 502 with a nonzero "contentID" extra opens the enrichment list for
                // that content.
                if (resultCode == 502) {
                    int contentId = data.getIntExtra("contentID", 0);
                    if (contentId != 0) {
                        openEnrichment(contentId);
                    }
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acts only when a download result is pending with a nonzero id. It passes content package 0,
     * the stored supplement id, not-a-new-edition, the supplement title and auto-start. The flag
     * is cleared either way, so a second call does nothing.
     */
    public void startDownloadingSupplementAfterSupplementActivityClosed() {
        Log.d(TAG, "startDownloadingSupplementAfterSupplementActivityClosed!");
        if (mReturningWithResult && mSupplementPublicationIdToDownload != 0) {
            showDialogDownloadEdition(0, mSupplementPublicationIdToDownload, false, getResources().getString(R.string.supplement), true);
        }
        mReturningWithResult = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment so onEventMainThread receives download speed limit events until
        // onPause unregisters it.
        if (!EventBus.getDefault().isRegistered(getActivity())) {
            EventBus.getDefault().register(this);
        }
        // While an optional-publication download dialog is up, the shared listener is not
        // attached, because that download already has its own listener.
        if (mDownloadOptionalDialog == null) {
            checkDownloading();
        }
    }

    /**
     * EventBus calls methods with this name on the main thread. The event is passed to the light
     * controller together with the activity.
     */
    public void onEventMainThread(ReplicaLightController.DownloadSpeedLimitExceededEvent event) {
        ReplicaLightController.getInstance().handleDownloadSpeedLimitEvent(getActivity(), event);
    }

    /**
     * Replaces any download dialog still showing under the same tag, then builds a new one. Only
     * openReplicaReaderWithPublicationId does anything in the listener: it dismisses the dialog
     * and opens the publication in the reader.
     */
    private void showDialogDownloadEdition(int contentPackageId, int publicationId, boolean isNewEdition, String title, boolean autoStartDownload) {
        Log.d(TAG, "showDialogNewCP!!");

        // Dismiss any download dialog that is still showing
        FragmentManager fm = getChildFragmentManager();
        Fragment prev = getChildFragmentManager().findFragmentByTag("new_edition_dialog");
        if (prev != null) {
            TWDownloadEditionDialogFragment df = (TWDownloadEditionDialogFragment) prev;
            // Dismissal allows state loss so it cannot throw when the state has already been
            // saved.
            df.dismissAllowingStateLoss();
        }
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, getActivity());
        if (contentPackage == null) {
            contentPackage = TWKiosqueManager.getInstance(getActivity()).getAsContentPackage(contentPackageId);
        }
        if (contentPackage == null) {
            contentPackage = TWNonExpiredShelfPublicationsManager.getInstance(getActivity()).getAsContentPackage(contentPackageId);
        }
        // When a package is found and a title was given, the caller's title is replaced by the
        // extra-edition string for formats starting with "Extra" and by the new-edition string
        // otherwise. So the caller's title shows only when no package is found.
        if (contentPackage != null && title != null) {
            if (contentPackage.getContentPackageFormat().startsWith("Extra")) {
                title = getResources().getString(R.string.extra_edition);
            } else {
                title = getResources().getString(R.string.new_edition_available);
            }
        }
        final TWDownloadEditionDialogFragment newEditionDialog = TWDownloadEditionDialogFragment.newInstance(contentPackageId, publicationId, title, isNewEdition, false, autoStartDownload, false);
        newEditionDialog.setNewEditionListener(new TWDownloadEditionDialogFragment.NewEditionListener() {
            @Override
            public void onOpenContentPackage(int contentpackageId) {

            }

            @Override
            public void openReplicaReaderWithPublicationId(int publicationId) {
                if (newEditionDialog != null) {
                    newEditionDialog.dismissAllowingStateLoss();
                }
                openPublication(publicationId);
            }

            @Override
            public void onInAppPurchaseSuccess(ContentPackage contentPackage) {

            }

            @Override
            public void openNextGenReader() {

            }
        });
        newEditionDialog.show(fm, "new_edition_dialog");
    }

    /**
     * Thin alias; an id of 0 opens the main publication through openPublication.
     */
    public void openSupplementWithPublicationId(long publicationId) {
        openPublication(publicationId);
    }

    /**
     * Loads the publication entity by id and starts its download with a progress dialog.
     */
    public void downloadSupplementWithPublicationId(long publicationId) {
        ContentPackagePublication contentPackagePublication = PublicationHelper.publicationForPublicationId(publicationId, getActivity());
        startDownloadOptionalPublication(contentPackagePublication);
    }

    /**
     * Lists the supplements of the current package. The second argument is true whenever the open
     * mode is not PDF. A null or empty list only shows a toast.
     */
    public void showSupplementDialog() {
        fireTrackerEvent("Bijlagen");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Kies een bijlage");
        final ListView modeList = new ListView(getActivity());
        ArrayList<ContentPackagePublication> stringArray = PublicationHelper.supplementPublicationsForContentPackage(ReaderDataManager.getInstance().getContentPackage(mPublicationLogic.getContentPackageId()), (mOpenMode == DownloadMode.DownloadModePDF) ? false : true);
        if (stringArray != null && stringArray.size() > 0) {
            final TWSupplementsAdapter modeAdapter = new TWSupplementsAdapter(getActivity());
            modeAdapter.setData(stringArray);
            modeList.setAdapter(modeAdapter);
            builder.setView(modeList);
            final Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.show();

            // The dialog is dismissed first. A downloaded supplement opens at once. Otherwise the
            // package download is prepared and, once that succeeds, the publication download runs
            // with a progress dialog. While the application reports another download in progress,
            // only a toast is shown and nothing is prepared.
            modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    dialog.dismiss();
                    final ContentPackagePublication publication = (ContentPackagePublication) modeAdapter.getItem(position);
                    if (publication.getDownloaded()) {
                        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Bijlage", "Click", "Open", 0);
                        openPublication(publication.getPublicationID());
                    } else {
                        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Bijlage", "Click", "Download", 0);
                        TWDownloadInitializerHelper initializerHelper = new TWDownloadInitializerHelper(getActivity(), (int) publication.getContentPackageID());
                        initializerHelper.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
                            @Override
                            public void onInitizalierDidSucceed() {
                                startDownloadOptionalPublication(publication);
                            }

                            @Override
                            public void onApiException(TWApiException exception) {
                                new TWToast(getActivity(), R.string.download_failed).show();
                            }
                        });
                        if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
                            new TWToast(getActivity(), R.string.downloading_only1).show();
                        } else {
                            initializerHelper.prepareDownload();
                        }
                    }
                }
            });
        } else {
            new TWToast(getActivity(), R.string.no_supplements_found).show();
        }
    }

    /**
     * Found by container id in the child manager. It returns null when no header fragment is
     * attached there.
     */
    private TWHeaderBaseFragment getHeaderFragment() {
        TWHeaderBaseFragment headerFragment = (TWHeaderBaseFragment) getChildFragmentManager().findFragmentById(R.id.headerFragment);
        return headerFragment;
    }

    /**
     * If a download runs and it is not a newsstand download, the bar is shown and the shared
     * listener attached, and that listener then drives progress and the final state. A newsstand
     * download leaves the bar as it is. With nothing downloading, the final state is set directly.
     */
    protected void checkDownloading() {
        TWDownloadHelper helper = TWDownloadHelper.getInstance(getActivity().getApplicationContext());
        boolean isDownloading = ((TWApplication) getActivity().getApplicationContext()).isDownloading();
        if (isDownloading) {
            if (!helper.isNewsstandDownload()) {
                showDownloadProgress(true);
                helper.addOnDownloadHelperListener(downloadHelperListener);
            }
        } else {
            showDownloadProgress(false);
            evaluateSwitchButton();
            setBottomBarDownloadFinished(true);
        }
    }

    /**
     * Null-safe; without a bottom bar fragment the flag is dropped.
     */
    private void setBottomBarDownloadFinished(boolean finished) {
        TWBottomBarInterface bottomFragment = (TWBottomBarInterface) getChildFragmentManager().findFragmentById(R.id.layout_bottom);
        if (bottomFragment != null) {
            bottomFragment.setDownloadFinished(finished);
        }
    }

    /**
     * The id is set first so that initPages and every later lookup use the new publication. The
     * activity then saves the previously opened publication, which openMainOrSupplements uses to
     * return to the main one. Whatever the open mode, the content is replaced by a page-image
     * ReaderFragment. An id of 0 opens the package's main publication, and if there is none, the
     * current reader stays.
     */
    private void openPublication(long publicationId) {
        Log.e(TAG, "open supplement publication " + publicationId);
        mPublicationLogic.setPublicationId(publicationId);
        ((SideMenuMainActivity) getActivity()).savePreviousOpenedPublication();
        if (publicationId != 0) {
            initPages();
            openPdfFragment(publicationId);
        } else {
            initPages();
            ContentPackagePublication mainPublication = ReaderDataManager.getInstance().getMainContentPackagePublication(mPublicationLogic.getContentPackageId());
            if (mainPublication != null) {
                openPdfFragment(mainPublication.getPublicationID());
            }
        }
        updateNewspaperSwitchModeView();
    }

    /**
     * Stores the read flag through the entity's own update and broadcasts
     * UPDATE_SUPPLEMENTS_BADGE. It is called from inside initPages' try block, so a null
     * publication there is only printed.
     */
    private void updatePublicationAsRead(ContentPackagePublication publication) {
        Log.e(TAG, "updatePublicationAsRead " + publication.getPublicationID());
        publication.setRead(true);
        publication.update();
        Intent in = new Intent();
        in.setAction(UPDATE_SUPPLEMENTS_BADGE);
        getActivity().sendBroadcast(in);
   }

    /**
     * When analytics is enabled, a navigation click with the section name, download token and
     * package date is sent first. Supplement sections open their publication if it is downloaded
     * and otherwise go to handleNotDownloadedSupplementInCategoryView. Other sections navigate by
     * name through categoryClickedWithText.
     */
    public void categoryClicked(final TWSection section) {
        fireTrackerEvent("Sectie");
        Log.e(TAG, "section " + section.getName() + " supplement " + section.isSupplement());
        if (TWAnalyticsManager.getInstance(getActivity()).hasAnalytics())  {
            HashMap<String,Object> analyticsMap = new HashMap<String, Object>();
            analyticsMap.put("tag", "raccourci");
            analyticsMap.put("name", section.getName());
            analyticsMap.put("type", "navigation");
            analyticsMap.put("edition", TWPreferencesHelper.getDownloadToken(getActivity()));
            analyticsMap.put("date", ReaderDataManager.getInstance().getContentPackage(mPublicationLogic.getContentPackageId()).getContentPackagePublicationDate());
            TWAnalyticsManager.getInstance(getActivity()).sendClick(analyticsMap);
        }
        if (section.isSupplement()) {
            TWApplication application = (TWApplication) getActivity().getApplicationContext();
            // Fetches at most one stored publication whose PublicationID equals the section's, or
            // null when none exists.
            final ContentPackagePublication pub = application.daoSession.getContentPackagePublicationDao().queryBuilder().where(ContentPackagePublicationDao.Properties.PublicationID.eq(section.getPublicationId())).limit(1).unique();
            if (pub != null) {
                if (!pub.getDownloaded()) {
                    Log.d(TAG, "publication is not downloaded, check nextgen version");
                    handleNotDownloadedSupplementInCategoryView(pub);
                } else {
                    openPublication(pub.getPublicationID());
                }
            } else if (section.isNonexpiredSelfDateSupplement()) {
                TWDownloadHelper twDownloadHelper = TWDownloadHelper.getInstance(getActivity());
                twDownloadHelper.setOnDownloadContentPackagePublicationListener(new TWDownloadHelper.onDownloadContentPackagePublicationListener() {
                    @Override
                    public void onDownloadFailed(TWApiException exception) {
                        Log.e(TAG, exception.getMessage());
                    }

                    @Override
                    public void onDownloadCompleted() {
                        ContentPackagePublication reloadedPublicaiton = PublicationHelper.publicationForPublicationId(section.getPublicationId(), getActivity());
                        if (reloadedPublicaiton != null) {
                            if (reloadedPublicaiton.getDownloaded()) {
                                openPublication(reloadedPublicaiton.getPublicationID());
                            } else {
                                handleNotDownloadedSupplementInCategoryView(reloadedPublicaiton);
                            }
                        }
                    }
                });
                twDownloadHelper.downloadOnlyPublicationList((int) section.getContentPackageId());
            }
        } else {
            categoryClickedWithText(section.getName());
        }
    }

    /**
     * Both callers in categoryClicked pass a publication that is not downloaded, so from them the
     * download branch runs. That branch prepares the package download and then downloads this
     * publication with a progress dialog. While another download runs, only a toast is shown.
     */
    protected void handleNotDownloadedSupplementInCategoryView(final ContentPackagePublication pub) {
        if (pub != null && pub.getDownloaded()) {
            Log.d(TAG, "open NextGen");
            ((SideMenuMainActivity) getActivity()).openNextGenReader();
        } else {
            Log.d(TAG, "NextGen is not available, download publication");
            TWDownloadInitializerHelper initializerHelper = new TWDownloadInitializerHelper(getActivity(), (int) pub.getContentPackageID());
            initializerHelper.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
                @Override
                public void onInitizalierDidSucceed() {
                    downloadSupplementWithPublicationId(pub.getPublicationID());
                }

                @Override
                public void onApiException(TWApiException exception) {
                    new TWToast(getActivity(), R.string.download_failed).show();
                }
            });
            if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
                new TWToast(getActivity(), R.string.downloading_only1).show();
            } else {
                initializerHelper.prepareDownload();
            }
        }
    }

    /**
     * "bijlagen", compared ignoring case, opens the supplement dialog. "ds2" in PDF mode opens the
     * publication named "DS2" and stops if it exists. Everything else, including a missing DS2,
     * goes to the page index of the category's first page.
     */
    public void categoryClickedWithText(String categoryText) {
        if (categoryText.equalsIgnoreCase("bijlagen")) {
            showSupplementDialog();
        } else {
            if (categoryText.equalsIgnoreCase("ds2") && mOpenMode == DownloadMode.DownloadModePDF) {
                ContentPackagePublication publication = PublicationHelper.publicationWithName(ReaderDataManager.getInstance().getContentPackage(mPublicationLogic.getContentPackageId()), "DS2");
                if (publication != null) {
                    openPublication(publication.getPublicationID());
                    return;
                }
            }
            int pagePositionForCategory = ReaderDataManager.getInstance().getPageIndexForCategory(mPublicationLogic.getPublicationId(), categoryText);
            // -1 means no page has this category, which is only logged. HTML mode moves through
            // the static TWHtmlReaderFragment method. PDF mode moves the tagged ReaderFragment.
            if (pagePositionForCategory != -1) {
                if (mOpenMode != DownloadMode.DownloadModePDF) {
                    TWHtmlReaderFragment.moveToPage(pagePositionForCategory);
                } else {
                    Fragment fragment = getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
                    if (fragment instanceof ReaderFragment) {
                        ReaderFragment pdfFragment = (ReaderFragment) getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
                        if (pdfFragment != null) {
                            pdfFragment.moveToPage(pagePositionForCategory);
                        }
                    }
                }
            } else {
                Log.w(TAG, getString(R.string.no_page_for_category));
            }
        }
    }

    /**
     * Replaces the content with a fade. commitAllowingStateLoss lets this run after the state has
     * been saved, for example from a download callback, without throwing; the change is then not
     * part of the saved state. Unlike the first creation, no enrichment map is passed. An
     * IllegalStateException from the transaction is caught so callers continue.
     */
    private void openPdfFragment(long publicationId) {
        try{
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            ContentPackagePublication publication = ReaderDataManager.getInstance().getContentPackagePublication(publicationId);
            ArrayList<String> uris = ReaderDataManager.getInstance().getPublicationPagesUris(publicationId);
            Fragment fragment = ReaderFragment.newInstance(uris, publication.getLastPage());
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.layout_content, fragment, HTML_FRAGMENT_TAG);
            transaction.commitAllowingStateLoss();
        }catch (IllegalStateException e ) {
            new TWApiException(e.getMessage());
        }
    }

    /**
     * Marking read and the landscape ad reordering run inside the try, so a failure there is only
     * printed. The header and bottom bar rebuild and the switch button check after it run
     * regardless.
     */
    private void initPages() {
        try {
            updatePublicationAsRead(ReaderDataManager.getInstance().getContentPackagePublication(mPublicationLogic.getPublicationId()));
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                changeAdvertisementOrderingInLandscapeMode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateForReaderMode();
        evaluateSwitchButton();
    }

    /**
     * For each "Ad" page after the first, the list held by ReaderDataManager gets detached copies
     * in which the ad and the page before it swap page numbers, while list positions stay the
     * same. For example, with numbers [1, 2, 3] and an ad at index 2, index 2 becomes number 2 and
     * index 1 becomes number 3. A null category throws here, which initPages catches.
     */
    private void changeAdvertisementOrderingInLandscapeMode() {
        for (int index = 0; index < ReaderDataManager.getInstance().getContentPackagePublicationPages(mPublicationLogic.getPublicationId()).size(); index++) {
            PublicationPage pp = ReaderDataManager.getInstance().getContentPackagePublicationPages(mPublicationLogic.getPublicationId()).get(index);
            if (pp.getPageCategory().equals("Ad") && index > 0) {
                PublicationPageDaoLess daoLessPP = PublicationPageDaoLess.create(pp);
                int pageNumber = pp.getPageNumber();
                daoLessPP.setPageNumber(pageNumber - 1);
                ReaderDataManager.getInstance().getContentPackagePublicationPages(mPublicationLogic.getPublicationId()).set(index, daoLessPP);

                PublicationPageDaoLess daoLessPPNext = PublicationPageDaoLess.create(ReaderDataManager.getInstance().getContentPackagePublicationPages(mPublicationLogic.getPublicationId()).get(index - 1));

                daoLessPPNext.setPageNumber(pageNumber);
                ReaderDataManager.getInstance().getContentPackagePublicationPages(mPublicationLogic.getPublicationId()).set(index - 1, daoLessPPNext);
            }
        }
    }

    /**
     * Builds the header categories for PDF or tablet-optimized mode, then rebuilds the bottom bar
     * and sets this fragment as its listener, so slider moves reach onSliderChanged. Each child is
     * skipped if absent.
     */
    public void updateForReaderMode() {
        Log.e(TAG, "updateForReaderMode!");
        TWHeaderBaseFragment headerFragment = getHeaderFragment();
        if (headerFragment != null) {
            if (mOpenMode == DownloadMode.DownloadModePDF) {
                headerFragment.createCategories(DownloadMode.DownloadModePDF);
            } else {
                headerFragment.createCategories(DownloadMode.DownloadModeTabletOptimized);
            }
        }
        TWBottomBarInterface bottomFragment = (TWBottomBarInterface) getChildFragmentManager().findFragmentById(R.id.layout_bottom);
        if (bottomFragment != null) {
            bottomFragment.createViews();
            bottomFragment.setBottomBarChangeListener(this);
        }
    }

    /**
     * Reader callback for a newly shown page. It updates the bottom bar selection and the header
     * category, then tracks the page, which also stores it as the last page. An
     * IndexOutOfBoundsException from any of these is printed instead of crashing.
     */
    @Override
    public void onPageOpened(int position) {
        Log.e(TAG, "onPageOpened " + position);
        try {

            TWBottomBarInterface bottomFragment = (TWBottomBarInterface) getChildFragmentManager().findFragmentById(R.id.layout_bottom);
            if (mDisableUpdateHeaderBottom) {
                bottomFragment.updateSelectedPosition(bottomFragment.getCurrentPosition());
            } else {
                bottomFragment.updateSelectedPosition(position);
            }
            updateCategoryInHeaderBar(position);
            trackPageOpen(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores page indexes outside the page list. A hit test finds the article under the tap
     * location.
     */
    @Override
    public void onPageClicked(int page, PointF location, PointF pageSize) {
        ContentPackagePublication publication = ReaderDataManager.getInstance().getContentPackagePublication(mPublicationLogic.getPublicationId());
        if (publication != null && publication.getPages().size() > page && page >= 0) {
            PublicationPage publicationPage = publication.getPages().get(page);
            PublicationPageContent publicationPageContent = ReaderHelper.getInstance(getContext()).getArticleAtCoordinates(location, pageSize, publicationPage);
            List<ContentItem> urlContentItems = null;
            if (publicationPageContent != null) {
                urlContentItems = ContentHelper.getContentItemsForContentType(publicationPageContent.getContentID(), "ad/url", getContext());
            }
            ContentItem textContentItem = null;
            if (publicationPageContent != null) {
                textContentItem = ContentHelper.getTextContentItem(publicationPageContent.getContentID(), getContext());
            }
            ContentItem imageContentItem = null;
            if (publicationPageContent != null) {
                imageContentItem = ContentHelper.getImageContentItem(publicationPageContent.getContentID(), getContext());
            }
            // An article with stored content and a non-empty text or image body opens in the
            // lightbox. Otherwise, when multiple-article mode is on, a page with exactly one
            // article opens that article and a page with none or several shows the no-article
            // image. In that mode the URL branch below is never reached.
            if (publicationPageContent != null && ContentHelper.getContentForContentID(publicationPageContent.getContentID(), getContext()) != null && (textContentItem != null && !textContentItem.hasEmptyHtmlBody() || (imageContentItem != null && !imageContentItem.hasEmptyHtmlBody()))) {
                openArticleLightBox(publicationPageContent.getContentID(), publicationPage.getPublicationPageID(), publicationPage.getPublicationID(), publicationPage.getPageCategory());
            } else if (getActivity() != null && TWAppManager.pdfMultipleArticlesAvailable(getActivity())) {
                ArrayList<PublicationPageContent> articles = PublicationPageHelper.getArticlesForPage(publicationPage, getActivity());
                if (articles != null && articles.size() > 0) {
                    if (articles.size() == 1) {
                        openArticleLightBox(articles.get(0).getContentID(), publicationPage.getPublicationPageID(), publicationPage.getPublicationID(), publicationPage.getPageCategory());
                    } else {
                        ReaderHelper.getInstance(getContext()).showNoArticleFoundImage();
                    }
                } else {
                    ReaderHelper.getInstance(getContext()).showNoArticleFoundImage();
                }
            } else if (urlContentItems != null && urlContentItems.size() > 0) {
                String url = urlContentItems.get(0).getContentItemUrl();
                Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
                intent.putExtra(TWWebviewActivity.WEB_URL, url);
                startActivity(intent);
            } else {
                ReaderHelper.getInstance(getContext()).showNoArticleFoundImage();
            }
        }
    }

    /**
     * Leaves the header unchanged when there are no pages, the position is past the end, or the
     * page has no category. Supplements under category style 0 always select "Bijlagen" instead of
     * the page's own category.
     */
    private void updateCategoryInHeaderBar(int position) {
        ReaderDataManager.getInstance().getContentPackagePublication(mPublicationLogic.getPublicationId());
        List<PublicationPage> publicationPages = ReaderDataManager.getInstance().getContentPackagePublicationPages(mPublicationLogic.getPublicationId());
        if (publicationPages != null) {
            TWHeaderBaseFragment headerFragment = getHeaderFragment();
            if (position < publicationPages.size()) {
                PublicationPage publicationPage = publicationPages.get(position);
                String category = publicationPage.getPageCategory();
                if (category != null) {
                    if (ReaderDataManager.getInstance().isSupplement(mPublicationLogic.getPublicationId())) {
                        if (TWAppManager.getCategoryStyle(getActivity()) == 0) {
                            category = "Bijlagen";
                        }
                    }
                    if (mDisableUpdateHeaderBottom) {
                        headerFragment.selectCategory(headerFragment.getCurrentCategory());
                    } else {
                        headerFragment.selectCategory(category);
                    }
                }
            }
        }
    }

    public ContentPackagePublication getPublication() {
        return ReaderDataManager.getInstance().getContentPackagePublication(mPublicationLogic.getPublicationId());
    }

    public ContentPackage getContentPackage() {
        return ReaderDataManager.getInstance().getContentPackage(mPublicationLogic.getContentPackageId());
    }

    public List<PublicationPage> getPublicationPagesList() {
        return ReaderDataManager.getInstance().getContentPackagePublicationPages(mPublicationLogic.getPublicationId());
    }

    public DownloadMode getOpenMode() {
        return mOpenMode;
    }

    /**
     * Reads the format of the current content package from ReaderDataManager.
     */
    public String getContentpackageFormat(){
        return ReaderDataManager.getInstance().getContentPackage(mPublicationLogic.getContentPackageId()).getContentPackageFormat();
    }

    /**
     * Hides the switch button first. It shows the button again only when the package is loaded and
     * a viewable main publication exists for the current open mode. With no package loaded, the
     * button stays hidden and the switch image is not refreshed.
     */
    private void evaluateSwitchButton() {
        TWHeaderBaseFragment headerFragment = getHeaderFragment();
        if (headerFragment != null) {
            headerFragment.showSwitchButton(false);
        }
        if (ReaderDataManager.getInstance().getContentPackage(mPublicationLogic.getContentPackageId()) != null) {
            ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(mPublicationLogic.getContentPackageId(), mOpenMode, getActivity());
            if (publication != null && ContentPackageHelper.isPublicationViewable(publication, getActivity())) {
                if (headerFragment != null) {
                    headerFragment.showSwitchButton(true);
                }
            } else {
                if (headerFragment != null) {
                    headerFragment.showSwitchButton(false);
                }
            }
            updateNewspaperSwitchModeView();
        }
    }

    /**
     * Flips the stored replica page mode between 0 and 1, then applies it to the reader and the
     * header button and refreshes the reader's data. For example, stored 0 becomes 1 and is
     * tracked as "SwitchReplicaSpread". It does nothing unless the page-image reader is shown.
     */
    public void switchPageMode(View v) {
        if (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof ReaderFragment) {
            ReaderFragment pdfFragment = (ReaderFragment) getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
            if (pdfFragment != null) {
                int currentPageMode = TWPreferencesHelper.getReplicaPageMode(getActivity());
                int newPageMode = (currentPageMode == 0) ? 1 : 0;
                TWPreferencesHelper.setReplicaPageMode(newPageMode, getActivity());
                pdfFragment.updateForPageMode(newPageMode);
                TWHeaderBaseFragment headerFragment = getHeaderFragment();
                headerFragment.updatePageModeButton(newPageMode);
                pdfFragment.notifyDataSetChanged();
                if (newPageMode == 1) {
                    fireTrackerEvent("SwitchReplicaSpread");
                } else {
                    fireTrackerEvent("SwitchReplicaSingle");
                }
            }
        }

    }

    /**
     * Applies the stored page mode again without flipping it, then tracks it the same way as the
     * toggling version.
     */
    public void switchPageMode() {
        if (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof ReaderFragment) {
            ReaderFragment pdfFragment = (ReaderFragment) getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
            if (pdfFragment != null) {
                int newPageMode = TWPreferencesHelper.getReplicaPageMode(getActivity());
                pdfFragment.updateForPageMode(newPageMode);
                if (newPageMode == 1) {
                    fireTrackerEvent("SwitchReplicaSpread");
                } else {
                    fireTrackerEvent("SwitchReplicaSingle");
                }
            }
        }

    }

    /**
     * The header image is told true for any mode other than PDF.
     */
    private void updateNewspaperSwitchModeView() {
        TWHeaderBaseFragment headerFragment = getHeaderFragment();
        if (headerFragment != null) {
            headerFragment.changeSwitchButtonImage((mOpenMode != DownloadMode.DownloadModePDF) ? true : false);
        }
    }

    /**
     * Shows a non-cancelable horizontal progress dialog and downloads through a listener of its
     * own, not the shared one. Keeping the dialog in the field makes onResume skip
     * checkDownloading meanwhile. On success the publication is marked downloaded, stored through
     * the DAO, announced in a toast and opened. On failure the dialog is closed and the field
     * cleared.
     */
    private void startDownloadOptionalPublication(final ContentPackagePublication publication) {
        TWDownloadHelper helper = TWDownloadHelper.getInstance(getActivity().getApplicationContext());
        mDownloadOptionalDialog = new ProgressDialog(getActivity());
        mDownloadOptionalDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDownloadOptionalDialog.setMessage("Downloading " + publication.getPublicationName());
        mDownloadOptionalDialog.setCancelable(false);
        mDownloadOptionalDialog.show();
        helper.startDownloadPublication(publication, new TWDownloadHelper.onDownloadHelperListener<TWHybridReaderFragment>(TWHybridReaderFragment.this) {

            @Override
            public void onDownloadProgress(float progress, int totalToDownload, String text) {
                ((TWHybridReaderFragment) getParent()).mDownloadOptionalDialog.setProgress((int) progress);
                ((TWHybridReaderFragment) getParent()).mDownloadOptionalDialog.setMax(totalToDownload);
            }

            @Override
            public void onDownloadFailed(TWApiException exception) {
                if (exception != null) {
                    new TWToast(getActivity(), exception.getMessage()).show();
                }
                mDownloadOptionalDialog.dismiss();
                mDownloadOptionalDialog = null;
            }

            @Override
            public void onDownloadCompleted() {
                // Any exception from dismissing is caught, so the publication is still marked
                // downloaded and opened.
                try {
                    mDownloadOptionalDialog.dismiss();
                    mDownloadOptionalDialog = null;
                } catch (Exception e) {
                    new TWApiException(e.getMessage());
                }


                // The entity passed in is updated in memory and in the database, so later reads
                // through it see it as downloaded.
                TWApplication application = (TWApplication) getActivity().getApplicationContext();
                ContentPackagePublicationDao publicationDao = application.daoSession.getContentPackagePublicationDao();
                publication.setDownloaded(true);
                publicationDao.update(publication);
                new TWToast(getActivity(), R.string.download_finished).show();
                openPublication(publication.getPublicationID());
            }

            @Override
            public void onToDownloadComplete() {

            }

            @Override
            public void onPdfDownloadComplete() {

            }
        });
    }

    public int getPublicationPosition() {
        return ReaderDataManager.getInstance().getPublicationPosition(mPublicationLogic.getPublicationId());
    }

    /**
     * Forwards only to the page-image reader; in HTML mode nothing happens.
     */
    public void articlePopupClosed() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
        if (fragment != null && fragment instanceof ReaderFragment) {
            ((ReaderFragment) fragment).articlePopupClosed();
        }
    }

    /**
     * Holds the two ids the whole fragment works from.
     */
    private class PublicationLogic {
        private long mPublicationId;
        private long mContentPackageId;

        public void setPublicationId(long publicationId) {
            mPublicationId = publicationId;
        }

        public void setContentPackageId(long contentPackageId) {
            mContentPackageId = contentPackageId;
        }

        public long getContentPackageId() {
                return mContentPackageId;
        }

        /**
         * A stored id of 0 falls back to the package's main publication on each call, and to 0
         * when there is none. For example, with id 0 and a package whose main publication has id
         * 34, every call returns 34.
         */
        public long getPublicationId() {
            if (mPublicationId != 0) {
                return mPublicationId;
            } else {
                ContentPackagePublication mainPublication = ReaderDataManager.getInstance().getMainContentPackagePublication(mContentPackageId);
                return mainPublication != null ? mainPublication.getPublicationID() : 0;
            }
        }
    }

    public void setupCategoriesDropdown() {
    }

    /**
     * Loads the content's extra items of all types, since the type filter is null. Several items
     * open a list dialog where a tap dismisses the dialog and shows the chosen item. Exactly one
     * item is shown directly. Null or none does nothing.
     */
    @Override
    public void openEnrichment(int contentId) {
        AnalyticsUtils.getInstance(getActivity()).trackEvent(getString(R.string.enrichmet_dialog_title), "click", "OpenEnrichmentCallOut", 0);
        final List<ContentItem> contentItems = PublicationPageHelper.getExtraContentItemsForContentID(contentId, null, getActivity());
        if (contentItems != null) {
            Log.d(TAG, "content items " + contentItems.size());
            if (contentItems.size() > 1) {
                final AlertDialog myDialog = new AlertDialog.Builder(getActivity()).create();
                myDialog.setTitle(getString(R.string.enrichmet_dialog_title));
                ListView listview = new ListView(getActivity());
                myDialog.setView(listview);
                TWEnrichmentsAdapter arrayAdapter = new TWEnrichmentsAdapter(getActivity(), contentItems);
                listview.setAdapter(arrayAdapter);
                final int finalContentId = contentId;
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        Log.d(TAG, "object " + adapterView.getAdapter().getItem(position));
                        myDialog.dismiss();
                        ContentItem contentItem = (ContentItem) adapterView.getAdapter().getItem(position);
                        showEnrichmentForContentItem(contentItem, finalContentId, position);
                    }
                });
                myDialog.show();
            } else if (contentItems.size() == 1) {
                ContentItem contentItem = contentItems.get(0);
                showEnrichmentForContentItem(contentItem, contentId, 0);
            }
        }
    }

    /**
     * Dispatches on the item type, ignoring case. Types other than the four listed are ignored.
     */
    private void showEnrichmentForContentItem(ContentItem contentItem, int contentId, int index) {
        if (contentItem.getContentType().equalsIgnoreCase("ad/url")) {
            showLinkForContentItem(contentItem);
        } else if (contentItem.getContentType().equalsIgnoreCase("video/url")) {
            showVideoForContentItem(contentItem);
        } else if (contentItem.getContentType().equalsIgnoreCase("image/url")) {
            showImagesForEnrichment(contentItem, contentId);
        } else if (contentItem.getContentType().equalsIgnoreCase("ContentItemImageEnrichment")) {
            showInternalImagesForEnrichment(contentItem, contentId);
        }
    }

    /**
     * Video and link enrichments both open the item URL in the web view; only the analytics label
     * differs.
     */
    private void showVideoForContentItem(ContentItem contentItem) {
        AnalyticsUtils.getInstance(getActivity()).trackEvent(getString(R.string.enrichmet_dialog_title), "click", "OpenEnrichmentVideo", 0);
        Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
        intent.putExtra(TWWebviewActivity.WEB_URL, contentItem.getContentItemUrl());
        startActivity(intent);
    }

    private void showLinkForContentItem(ContentItem contentItem) {
        AnalyticsUtils.getInstance(getActivity()).trackEvent(getString(R.string.enrichmet_dialog_title), "click", "OpenEnrichmentWeb", 0);
        Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
        intent.putExtra(TWWebviewActivity.WEB_URL, contentItem.getContentItemUrl());
        startActivity(intent);
    }

    /**
     * Re-queries the content's "image/url" items and turns each into an online image, with the
     * byline as its text. openIndex ends at the last item whose content id equals the clicked
     * item's, or 0 if none.
     */
    private void showImagesForEnrichment(ContentItem clickedContentItem, int contentId) {
        AnalyticsUtils.getInstance(getActivity()).trackEvent(getString(R.string.enrichmet_dialog_title), "click", "OpenEnrichmentImage", 0);
        List<ContentItem> contentItems = PublicationPageHelper.getExtraContentItemsForContentID(contentId, "image/url", getActivity());
        if (contentItems != null) {
            ArrayList<TWContentItem> contentItemsArray = new ArrayList<TWContentItem>();
            int openIndex = 0;
            for (int i = 0; i < contentItems.size(); i++) {
                ContentItem contentItem = contentItems.get(i);

                TWContentItem newContentItem = new TWContentItem(contentItem.getContentItemId());
                newContentItem.setContentType("ContentItemImage");
                newContentItem.setContentItemUrl(contentItem.getContentItemUrl());
                newContentItem.setOnlineImage(true);
                newContentItem.setHtmlText(contentItem.getByline());

                contentItemsArray.add(newContentItem);
                if (contentItem.getContentID() == clickedContentItem.getContentID()) {
                    openIndex = i;
                }
            }

            Intent intent = new Intent(getActivity(), TWImageViewerActivity.class);
            intent.putExtra("images", contentItemsArray);
            intent.putExtra("from_pdf", true);
            intent.putExtra("open_index", openIndex);
            startActivity(intent);

        }
    }

    /**
     * Turns items of the enrichment or "image/url" type into local images. Their file paths are
     * built from the publication id of the owning content. openIndex is set from the loop index of
     * the last item whose content id matches the clicked one.
     */
    private void showInternalImagesForEnrichment(ContentItem clickedContentItem, int contentId) {
        AnalyticsUtils.getInstance(getActivity()).trackEvent(getString(R.string.enrichmet_dialog_title), "click", "OpenEnrichmentImage", 0);
        List<ContentItem> contentItems = PublicationPageHelper.getExtraContentItemsForContentID(contentId, "ContentItemImageEnrichment", getActivity());
        int publicationId = ContentHelper.getContentForContentID(contentId, getActivity()).getPublicationID();
        if (contentItems != null && contentItems.size() > 0) {
            ArrayList<TWContentItem> contentItemsArray = new ArrayList<TWContentItem>();
            int openIndex = 0;
            for (int i = 0; i < contentItems.size(); i++) {
                ContentItem contentItem = contentItems.get(i);
                if (contentItem.getContentType().equals("ContentItemImageEnrichment") || contentItem.getContentType().equals("image/url")) {
                    TWContentItem newContentItem = new TWContentItem(contentItem.getContentItemId());
                    newContentItem.setContentType("ContentItemImage");
                    newContentItem.setContentItemPath(ContentHelper.filePathForContentItemId(publicationId, (int) contentItem.getContentItemId(), getActivity()).getAbsolutePath());
                    newContentItem.setOnlineImage(false);
                    newContentItem.setHtmlText(contentItem.getByline());
                    contentItemsArray.add(newContentItem);

                    if (contentItem.getContentID() == clickedContentItem.getContentID()) {
                        openIndex = i;
                    }

                }
            }

            Intent intent = new Intent(getActivity(), TWImageViewerActivity.class);
            intent.putExtra("images", contentItemsArray);
            intent.putExtra("from_pdf", true);
            intent.putExtra("open_index", openIndex);
            startActivity(intent);
        }
    }

    /**
     * Starts the lightbox only when none is open, with request code 501 so that onActivityResult
     * can clear the guard. The lightbox slides up over the reader.
     */
    public void openArticleLightBox(int contentId, Long publicationPageId, Long publicationId, String pageCategory) {
        if (!mArticleLightboxOpened) {
            mArticleLightboxOpened = true;
            Intent intent = new Intent(getActivity(), TWArticleLightBoxActivity.class);
            intent.putExtra("contentID", contentId);
            intent.putExtra("publicationPageID", publicationPageId);
            intent.putExtra("publicationID", publicationId);
            fireTrackerEvent("ArticlePopup");
            startActivityForResult(intent, 501);
            getActivity().overridePendingTransition(R.anim.slide_in_up, 0);
        }
    }

    /**
     * On phones only, the bottom bar is hidden while zoomed. INVISIBLE keeps its layout space, so
     * the reader does not resize. onZoomReset makes it visible again.
     */
    public void onZoomIn() {
        if (!TWUtils.isTablet(getActivity())) {
            View bottomFragment = getView().findViewById(R.id.layout_bottom);
            if (bottomFragment != null) {
                bottomFragment.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void onZoomReset() {
        if (!TWUtils.isTablet(getActivity())) {
            View bottomFragment = getView().findViewById(R.id.layout_bottom);
            if (bottomFragment != null) {
                bottomFragment.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With the page-image reader shown, it moves to the slider position and, when analytics is
     * enabled and a current page exists, sends a navigation click. The click is named after the
     * page's external reference, or after its page number when that reference is empty, for
     * example "7". In any other case the content is replaced by a page-image reader for the
     * current publication, without using the slider position.
     */
    @Override
    public void onSliderChanged(int position) {
        if (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof ReaderFragment) {
            ReaderFragment pdfFragment = (ReaderFragment) getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
            if (pdfFragment != null) {
                pdfFragment.moveToPage(position);
                if (getChildFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof ReaderFragment) {
                    if (TWAnalyticsManager.getInstance(getActivity()).hasAnalytics() && pdfFragment.getCurrentPage() != null) {
                        HashMap<String,Object> analyticsMap = new HashMap<String, Object>();
                        analyticsMap.put("tag", "raccourci");
                        if (pdfFragment.getCurrentPage().getExternalPageReference() != null && !pdfFragment.getCurrentPage().getExternalPageReference().equals("")) {
                            analyticsMap.put("name", "" + pdfFragment.getCurrentPage().getExternalPageReference());
                        } else {
                            analyticsMap.put("name", "" + pdfFragment.getCurrentPage().getPageNumber());
                        }
                        analyticsMap.put("type", "navigation");
                        analyticsMap.put("edition", TWPreferencesHelper.getDownloadToken(getActivity()));
                        analyticsMap.put("date", ReaderDataManager.getInstance().getContentPackage(mPublicationLogic.getContentPackageId()).getContentPackagePublicationDate());
                        TWAnalyticsManager.getInstance(getActivity()).sendClick(analyticsMap);
                    }
                }
                return;
            }
        }
        openPdfFragment(mPublicationLogic.getPublicationId());
    }

    @Override
    public void onSliderChangeStart() {
    }

    @Override
    public void onSliderChangeStop() {
    }
}
