/*
 * Shows the cover of the newest stored content package and lets the user download or open it, with
 * side buttons for region choice and a companion news app. After the host activity is created, the
 * latest package is loaded into currentContentPackage and its cover is shown. The download button
 * goes through downloadOrOpenContentPackage, which either opens the reader or runs network checks,
 * an initializer and then TWDownloadHelper. When the user must log in first, TWPhoneLoginActivity
 * is started and its result comes back through onActivityResult. A single progressDialog and the
 * mReaderOpened and mProgressDownloadStarted flags are shared by these paths and the
 * downloadListener callbacks. The reader is opened through the host activity, which must implement
 * OnDownloadFragmentListener.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWDownloadPublicationListHelper;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.service.CoverDownloadService;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.HashMap;

/**
 * Phone home screen for one content package; every download and open action acts on
 * currentContentPackage, not on a package chosen elsewhere.
 */
public class TWHomeDownloadFragment extends Fragment {
    private static final String TAG = "TWHomeDownloadFragment";

    /**
     * Guards against opening the reader twice for one download. It is set once the reader opens
     * and cleared by updateForStartDownload and by the "already downloaded" branch of
     * downloadOrOpenContentPackage.
     */
    private boolean mReaderOpened;
    private Button btnDownload;
    private Button btnRegio;
    private Button btnNewsupdates;
    /**
     * Set only by updateWithLatestContentPackage, so it stays null when no package is stored; the
     * button click and onActivityResult both rely on it.
     */
    private ContentPackage currentContentPackage;
    /**
     * False until the first progress event of the current download, which swaps the spinner for a
     * horizontal bar.
     */
    private boolean mProgressDownloadStarted;
    private String currentDownloadToken;
    /**
     * The host activity, cast in onAttach; used to prepare pages and show the reader.
     */
    OnDownloadFragmentListener mListener;
    private View titleView;

    /**
     * One dialog reused across downloads: a spinner while a download is being prepared, then a
     * horizontal bar once progress arrives; onDestroy dismisses it so it does not outlive the
     * fragment.
     */
    private ProgressDialog progressDialog;

    /**
     * Kept hidden until a cover has been requested in updateUIForLatestCP, so an empty home screen
     * shows no download area.
     */
    private LinearLayout phoneDownloadLayout;

    /**
     * Each path that opens the reader calls initPagesForContentPackage before openPdfFragment with
     * the same package's id.
     */
    public interface OnDownloadFragmentListener {
        void initPagesForContentPackage(ContentPackage contentPackage);

        void openPdfFragment(int contentPackageId);
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement the listener fails here at attach time instead of on the
        // first download callback.
        super.onAttach(activity);
        try {
            mListener = (OnDownloadFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDownloadFragmentListener");
        }
    }

    public void fireTrackerEvent(String label) {
        // Every home-screen event uses category "Home" and action "Click" with value 0; only the
        // label varies.
        AnalyticsUtils.getInstance(this.getActivity().getApplicationContext()).trackEvent("Home", "Click", label, 0);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home_download, container, false);

        currentDownloadToken = TWPreferencesHelper.getDownloadToken(getActivity());

        btnDownload = (Button) rootView.findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // currentContentPackage may still be null here; downloadOrOpenContentPackage then
                // does nothing.
                downloadOrOpenContentPackage(currentContentPackage);
            }

        });

        btnRegio = (Button) rootView.findViewById(R.id.btnRegio);
        // Visibility is decided once when the view is created; the button text is refreshed in
        // updateUI on every resume.
        if (TWAppManager.showRegionAfterFirstStartup(getActivity())) {
            btnRegio.setVisibility(View.VISIBLE);
        } else {
            btnRegio.setVisibility(View.GONE);
        }

        btnRegio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TWPhoneRegioActivity.class);
                startActivity(intent);
            }
        });

        btnNewsupdates = (Button) rootView.findViewById(R.id.btnNewsupdates);
        if (TWAppManager.phoneNewsupdatesAppLinkAvailable(getActivity())) {
            btnNewsupdates.setVisibility(View.VISIBLE);
        } else {
            btnNewsupdates.setVisibility(View.GONE);
        }

        btnNewsupdates.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                PackageManager packageManager = getActivity().getPackageManager();
                // getLaunchIntentForPackage returns null when the news app is not installed, so
                // the else branch opens its Play Store page instead.
                Intent i = packageManager.getLaunchIntentForPackage(TWAppManager.getNewsAppPackageName(getActivity()));
                if (i != null) {
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(i);
                } else {
                    Intent marketIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                    "https://play.google.com/store/apps/details?id=" + TWAppManager.getNewsAppPackageName(getActivity())
                            )
                    );
                    startActivity(marketIntent);
                }
            }
        });

        // The layout is hidden here and shown only after updateUIForLatestCP runs for a stored
        // package.
        phoneDownloadLayout = (LinearLayout) rootView.findViewById(R.id.phoneDownloadLayout);

        // Update UI
        phoneDownloadLayout.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enables this fragment's options menu and clears the action bar title set by earlier
        // screens.
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");

    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e(TAG, "ON RESUME HOME DOWNLOAD");
        // Running on every resume lets a region picked in TWPhoneRegioActivity appear as soon as
        // the user returns.
        updateUI();
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void updateUI() {
        // The region label is only updated when the region button is shown at all.
        if (TWAppManager.showRegionAfterFirstStartup(getActivity())) {
            String regionText = TWPreferencesHelper.getRegioName(getActivity());
            Log.e(TAG, "REGION NAME " + regionText);
            if (regionText != null) {
                // Longer names get a smaller font to fit: a 31-character name is set at 12, a
                // 30-character one at 17.
                if (regionText.length() > 30) {
                    btnRegio.setTextSize(12);
                } else {
                    btnRegio.setTextSize(17);
                }
                btnRegio.setText(regionText);
            }
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs once the host activity exists, because loading the cover needs the activity
        // context.
        updateWithLatestContentPackage();
    }

    /**
     * Metoda ta na podstawie zapisanych w bazie danych contentPackage szuka najnowszego i go wyswietla
     */
    private void updateWithLatestContentPackage() {
        // A null result leaves currentContentPackage untouched and the download layout hidden.
        ContentPackage mostRecentCp = ContentPackageHelper.latestContentPackage(getActivity());
        if (mostRecentCp != null) {
            currentContentPackage = mostRecentCp;
            updateUIForLatestCP();
        }
    }

    /**
     * Shared by every download this fragment starts. mReaderOpened makes sure the reader is opened
     * only once per download, whether that happens from a progress event or from completion.
     * mProgressDownloadStarted lets the first progress event replace the spinner with a horizontal
     * bar.
     */
    protected final TWDownloadHelper.onDownloadHelperListener<TWHomeDownloadFragment> downloadListener = new TWDownloadHelper.onDownloadHelperListener<TWHomeDownloadFragment>(this) {
        // Progress is compared against 100 so the reader can open early, before
        // onDownloadCompleted, once progress reaches 100 and the first pages are on disk.
        public void onDownloadProgress(float progress, int totalToDownload, String progressText) {
            // Callbacks can arrive after the fragment has left its activity; without an activity,
            // progress is ignored.
            if (getActivity() != null) {
                if (mProgressDownloadStarted == false) {
                    // The spinner from updateForStartDownload is dismissed before the horizontal
                    // bar replaces it.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage(((AppCompatActivity) getActivity()).getString(R.string.downloading_newspaper));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    mProgressDownloadStarted = true;
                }

                progressDialog.setProgress((int) progress);
                progressDialog.setMax(totalToDownload);

                // This assumes currentContentPackage is the package being downloaded, which holds
                // because both download entry points pass it.
                if (progress >= 100 && mReaderOpened == false && ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(currentContentPackage.getContentPackageID(), getActivity())) {
                    new TWToast(getActivity(), R.string.progress_open_newspaper).show();
                    mListener.initPagesForContentPackage(currentContentPackage);
                    mListener.openPdfFragment((int) (currentContentPackage.getContentPackageID()));
                    resetButtonStatus();
                    mReaderOpened = true;
                }
            }
        }

        ;

        // Shows the exception message when there is one, else a generic failure text; the dialog
        // is dismissed even if the activity is gone.
        public void onDownloadFailed(TWApiException e) {
            Log.e(TAG, "DOWNLOAD FAILED! " + e);

            if (e != null) {
                if (getActivity() != null)
                    new TWToast(getActivity().getApplicationContext(), e.getMessage()).show();
            } else {
                if (getActivity() != null)
                    new TWToast(getActivity().getApplicationContext(), R.string.download_failed).show();
            }

            resetButtonStatus();
        }

        ;

        @Override
        public void onToDownloadComplete() {
        }

        ;

        // Fallback opening for when the progress path did not open the reader, for example when
        // the first pages were not ready at 100.
        public void onDownloadCompleted() {
            if (mReaderOpened == false) {
                // Without an activity the dialog is left alone.
                if (progressDialog != null && getActivity() != null) {
                    progressDialog.dismiss();
                }

                if (currentContentPackage != null) {
                    // The package is reloaded by id through ContentPackageHelper, so
                    // openContentPackage sees its stored state after the download instead of the
                    // instance held here.
                    int contentPackageIdProcessing = (int) (currentContentPackage.getContentPackageID());
                    openContentPackage(ContentPackageHelper.contentPackageForContentPackageId(contentPackageIdProcessing, ((TWHomeDownloadFragment) getParent()).getActivity()));
                    // The flag is set even if openContentPackage found nothing viewable, so later
                    // callbacks for this download do not retry.
                    mReaderOpened = true;
                }
            }
        }

        ;

        @Override
        public void onPdfDownloadComplete() {
        }

        ;
    };

    /**
     * Fetches the publication list for one package; success and failure both refresh the cover,
     * since the stored package is shown either way.
     */
    private void downloadPublicationListForContentPackageId(int contentPackageId) {
        TWDownloadPublicationListHelper publiationListDownloadHelper = new TWDownloadPublicationListHelper(getActivity());

        publiationListDownloadHelper.setOnPublicationListDownloadHelperListener(new TWDownloadPublicationListHelper.onPublicationListDownloadHelperListener() {
            public void onPublicationListDownloaded() {
                Log.e(TAG, "onPublicationList Downloaded SUCCESS");
                // The callback may come after the user left the screen, so the UI is touched only
                // while the activity is alive and the fragment is attached.
                if (getActivity() != null && !getActivity().isFinishing() && TWHomeDownloadFragment.this.isAdded()) {
                    reloadUI();
                }
            }

            public void onApiException(TWApiException e) {
                Log.e(TAG, "onPublicationList Downloaded FAILED " + e.getMessage());
                if (getActivity() != null && !getActivity().isFinishing() && TWHomeDownloadFragment.this.isAdded()) {
                    reloadUI();
                }
            }
        });

        publiationListDownloadHelper.downloadPublicationListForContentPackage(contentPackageId);
    }

    private void reloadUI() {
        updateUIForLatestCP();

    }

    /**
     * Requires currentContentPackage to be non-null. The cover URL is built from the package id
     * and its thumbnail page id, and AQuery loads it with memory and file caching.
     */
    private void updateUIForLatestCP() {

        AQuery aq = new AQuery(getActivity());

        int pageIDForThumbnail = currentContentPackage.getThumbnailPublicationPageID();
        String coverUrl = CoverDownloadService.getCoverDownloadUrl(getActivity(), (int) (currentContentPackage.getContentPackageID()), pageIDForThumbnail, true);

        aq.id(R.id.imgNewspaper).image(coverUrl, true, true, 0, 0).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Update UI
        phoneDownloadLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a package whose downloaded flag is true. Otherwise it logs an analytics click, checks
     * the network, and either starts preparing the download or sends the user to log in. A null
     * package does nothing.
     */
    public void downloadOrOpenContentPackage(ContentPackage contentPackage) {
        if (contentPackage != null) {
            // The flag is a nullable Boolean; a null value counts as not downloaded and is never
            // unboxed.
            if (contentPackage.getContentPackageDownloaded() != null && contentPackage.getContentPackageDownloaded() == true) {
                // Open
                mReaderOpened = false;
                openContentPackage(contentPackage);
            } else {
                // Start download
                if (TWAnalyticsManager.getInstance(getActivity()).hasAnalytics()) {
                    // The click is sent before the network check, so a tap made offline is still
                    // recorded.
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("tag", "Ouverture");
                    map.put("name", "Telechargement");
                    map.put("type", "action");
                    map.put("edition", TWPreferencesHelper.getDownloadToken(getActivity()));
                    map.put("date", contentPackage.getContentPackagePublicationDate());
                    TWAnalyticsManager.getInstance(getActivity()).sendClick(map);
                }

                // Offline taps stop here with a toast; prepareDownloadForContentpackage repeats
                // the check for the login-result path.
                if (!TWUtils.haveNetworkConnection(getActivity())) {
                    new TWToast(getActivity(), R.string.no_internet).show();
                    return;
                }

                if (TWDownloadHelper.isAbleToDownloadContentPackage(contentPackage, getActivity())) {
                    prepareDownloadForContentpackage(contentPackage);
                } else {
                    // Show Login to start Download
                    fireTrackerEvent("Login");

                    // Request code 1 marks the login flow; its result comes back in
                    // onActivityResult.
                    Intent intent = new Intent(getActivity(), TWPhoneLoginActivity.class);
                    intent.putExtra("contentPackageId", contentPackage.getContentPackageID());
                    startActivityForResult(intent, 1);
                }

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled, and it acts on currentContentPackage rather than the id
        // sent to the login screen. Result 2 takes the full prepare path with the initializer.
        // Result 3 marks the application as downloading this package and starts the download
        // directly, skipping the initializer and the one-download guard.
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "requestCode " + requestCode + " resultCode " + resultCode);

        if (requestCode == 1) {
            if (resultCode == 2) {
                prepareDownloadForContentpackage(currentContentPackage);
            } else if (resultCode == 3) {
                ((TWApplication) getActivity().getApplicationContext()).setDownloading(true);
                ((TWApplication) getActivity().getApplicationContext()).setContentPackageIdDownloading((int) (currentContentPackage.getContentPackageID()));
                startDownloadForContentPackage(currentContentPackage);
            }
        }
    }

    /**
     * This method opens a content package in the preferred reader version,
     * falls back to the other version when only that one is viewable, and
     * marks the content package as not downloaded when neither is.
     *
     * @param contentPackage the content package to open
     */
    void openContentPackage(ContentPackage contentPackage) {
        // The open is reported to the server only on Honeycomb or newer, and an analytics event is
        // logged. The reader is opened only if mReaderOpened is false.
        if (contentPackage != null) {
            int contentPackageId = (int) (contentPackage.getContentPackageID());
            // The preferred version comes from user preferences; it decides which publication is
            // tried first.
            TWDownloadHelper.DownloadMode readerVersion = TWPreferencesHelper.getPreferedReaderVersion(getActivity());

            ContentPackagePublication contentPackagePublication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, readerVersion, getActivity());

            if (contentPackagePublication != null && ContentPackageHelper.isPublicationViewable(contentPackagePublication, getActivity())) {
                if (TWUtils.hasHoneycomb()) { // report only on Honeycomb or newer
                    TWGuaranteedHttpRequest httpRequest = new TWGuaranteedHttpRequest(getActivity());
                    httpRequest.reportOpenNewspaper(readerVersion, (int) contentPackage.getContentPackageID(), contentPackagePublication.getPublicationID());
                }

                if (readerVersion == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                    fireTrackerEvent("Open-PDF");
                } else {
                    fireTrackerEvent("Open-TO");
                }
                // A second call in the same download, such as from onDownloadCompleted after the
                // progress path, is ignored here.
                if (!mReaderOpened) {
                    mListener.initPagesForContentPackage(contentPackage);
                    mListener.openPdfFragment(contentPackageId);
                    resetButtonStatus();
                    mReaderOpened = true;
                }
            } else { // ContentPackage not expected version

                // The other version is the opposite of the preference: TabletOptimized when PDF is
                // preferred, otherwise PDF.
                TWDownloadHelper.DownloadMode preferedVersion = TWDownloadHelper.DownloadMode.DownloadModePDF;
                if (readerVersion == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                    preferedVersion = TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
                }

                ContentPackagePublication contentPackagePublication2 = ContentPackageHelper.mainPublicationForContentPackage(
                        contentPackageId,
                        preferedVersion, getActivity());
                // The fallback also needs isTabletAvailable to be true. Example: with
                // TabletOptimized preferred but only PDF viewable, the user sees
                // digital_version_not_available, "Open-PDF" is tracked and the open is reported
                // with the PDF mode.
                if (contentPackagePublication2 != null && ContentPackageHelper.isPublicationViewable(contentPackagePublication2, getActivity()) && TWAppManager.isTabletAvailable(getContext())) {
					/*
                     * The chosen version is not available, open the other
					 * version instead.
					 */
                    if (readerVersion == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                        new TWToast(getActivity(), R.string.paper_version_not_available).show();
                    } else {
                        new TWToast(getActivity(), R.string.digital_version_not_available).show();
                    }

                    if (preferedVersion == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                        fireTrackerEvent("Open-PDF");
                    } else {
                        fireTrackerEvent("Open-TO");
                    }

                    if (TWUtils.hasHoneycomb()) {
                        // report only on Honeycomb or newer
                        TWGuaranteedHttpRequest httpRequest = new TWGuaranteedHttpRequest(getActivity());
                        httpRequest.reportOpenNewspaper(preferedVersion, (int) contentPackage.getContentPackageID(), contentPackagePublication2.getPublicationID());
                    }

                    if (!mReaderOpened) {
                        mListener.initPagesForContentPackage(contentPackage);
                        mListener.openPdfFragment(contentPackageId);
                        mReaderOpened = true;
                        resetButtonStatus();
                    }

                } else { // ContentPackage neither version is available, but downloaded

                    // Reached when neither version is viewable, or the fallback is not allowed,
                    // even though the package was marked downloaded.
                    Log.e(TAG, "No PDF nor TabletOptimized publication available, marking as not downloaded!");

                    // Mark ContentPackage as not downloaded
                    contentPackage.setContentPackageDownloaded(false);
                    // The flag change is written through the DAO so the next tap starts a download
                    // instead of another failed open.
                    TWApplication application = (TWApplication) getActivity().getApplicationContext();
                    ContentPackageDao mContentPackageDao = application.daoSession.getContentPackageDao();
                    mContentPackageDao.update(contentPackage);
                }
            }
        }
    }

    /**
     * Checks run in order: network, then the application-wide downloading flag, then a null
     * package. Only after all three pass is the initializer started; it calls
     * startDownloadForContentPackage on success.
     */
    private void prepareDownloadForContentpackage(final ContentPackage contentPackage) {
        if (!TWUtils.haveNetworkConnection(getActivity())) {
            new TWToast(getActivity(), R.string.no_internet).show();
            return;
        }

        // Only one download may run across the application; a second request is refused with a
        // toast.
        if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
            new TWToast(getActivity(), R.string.downloading_only1).show();
            return;
        }

        if (contentPackage == null) {
            return;
        }

        TWDownloadHelper.DownloadMode readerVersion = TWPreferencesHelper.getPreferedReaderVersion(getActivity());

        if (readerVersion == TWDownloadHelper.DownloadMode.DownloadModePDF) {
            fireTrackerEvent("Download-PDF");
        } else {
            fireTrackerEvent("Download-TO");
        }

        TWDownloadInitializerHelper initializer = new TWDownloadInitializerHelper(getActivity(), (int) (contentPackage.getContentPackageID()));
        initializer.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
            public void onInitizalierDidSucceed() {
                startDownloadForContentPackage(contentPackage);
            }

            // Without an activity no toast is shown, but the dialog is still dismissed.
            public void onApiException(TWApiException e) {
                if (getActivity() != null) {
                    if (e != null) {
                        new TWToast(getActivity(), e.getMessage()).show();
                    } else {
                        new TWToast(getActivity(), R.string.download_failed).show();
                    }
                }
                resetButtonStatus();
            }
        });

        // The spinner is shown and the flags reset before prepareDownload, so the user sees
        // progress while the initializer works.
        updateForStartDownload();
        initializer.prepareDownload();
    }

    /**
     * Shared by the initializer success callback and result code 3 from the login screen; it does
     * nothing without a package or an attached activity.
     */
    private void startDownloadForContentPackage(ContentPackage contentPackage) {
        Log.e(TAG, "startDownloadForContentPackage!!");

        if (contentPackage == null || (AppCompatActivity) getActivity() == null) {
            return;
        }

        // Resets the per-download flags again; because a dialog already exists after
        // prepareDownloadForContentpackage, no second spinner is created.
        updateForStartDownload();

        // The helper is obtained with the application context, and downloadListener receives the
        // progress, failure and completion callbacks.
        TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(((AppCompatActivity) getActivity()).getApplicationContext());
        downloadHelper.startDownload(contentPackage, downloadListener, true);
    }

    /**
     * Only dismisses the progress dialog; it does not change the download flags.
     */
    public void resetButtonStatus() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Starts each download with fresh flags. A spinner is created and shown only when no dialog
     * has been created yet.
     */
    public void updateForStartDownload() {
        Log.e(TAG, "updateForStartDownload!!");
        mProgressDownloadStarted = false;
        mReaderOpened = false;

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(((AppCompatActivity) getActivity()).getString(R.string.download_started));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
