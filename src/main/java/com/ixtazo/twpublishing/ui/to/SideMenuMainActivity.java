package com.ixtazo.twpublishing.ui.to;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.FTLiveNewsUpdateHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.api.TWHomeScreenCoverTypeEnum;
import com.ixtazo.twpublishing.api.TWHorsSerieValidationEnum;
import com.ixtazo.twpublishing.api.TWImageDownloadHelper;
import com.ixtazo.twpublishing.api.TWNonExpiredShelfPublicationsManager;
import com.ixtazo.twpublishing.api.TWProfilesByTypeHelper;
import com.ixtazo.twpublishing.api.TWRegioHelper;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.model.ProfilesByType;
import com.ixtazo.twpublishing.ui.SideMenuFragment;
import com.ixtazo.twpublishing.ui.TWDownloadEditionDialogFragment;
import com.ixtazo.twpublishing.ui.TWHomeBaseActivity;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderFragment;
import com.ixtazo.twpublishing.ui.hybrid.TWSupplementsActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneRegioActivity;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Home of the side menu style (home style 4): a drawer with the side menu, and in the content
 * frame either the cover of the current content package or a reader (the hybrid replica reader
 * or the HTML5 reader).
 */
public class SideMenuMainActivity extends TWHomeBaseActivity implements SideMenuFragment.SideMenuActionListener,
        TWCoverListener, HtmlFragment.onHtmlFragmentListener {

    private static final String TAG = "SideMenuMainActivity";

    private static final String SIDE_MENU_TAG = "side_menu";
    private static final String COVER_TAG = "cover";
    private static final String READER_TAG = "reader";
    private static final String HTML_READER_TAG = "html_reader";
    private static final String ARCHIVE_TAG = "archive";
    private static final String NEW_EDITION_TAG = "new_edition_dialog";

    /**
     * Request code for TWSupplementsActivity; 10 is taken by the phone archive.
     */
    private static final int SUPPLEMENTS_REQUEST_CODE = 20;

    /**
     * The publication shown in a reader, null while the cover is shown.
     */
    protected ContentPackagePublication mCurrentOpenedPublication;

    /**
     * The content package of the cover and of the readers.
     */
    protected int mCurrentContentPackageId;

    /**
     * Set when the user picked the edition to open; cleared once a reader is opened.
     */
    protected boolean mIsOpenPublicationFromClick;

    private ContentPackagePublication mPreviousOpenedMainPublication;

    private DrawerLayout mDrawerLayout;
    private SideMenuFragment mSideMenuFragment;
    private String mDownloadToken;
    private boolean mDownloadingContentPackageList;
    private String mCoverThumbnailsToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_side_menu_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.side_menu_drawer_layout);

        FragmentManager fm = getSupportFragmentManager();
        mSideMenuFragment = (SideMenuFragment) fm.findFragmentByTag(SIDE_MENU_TAG);
        if (mSideMenuFragment == null) {
            mSideMenuFragment = new SideMenuFragment();
            fm.beginTransaction().add(R.id.side_menu_drawer_frame, mSideMenuFragment, SIDE_MENU_TAG).commit();
        }
        mSideMenuFragment.setListener(this);

        mDownloadToken = TWPreferencesHelper.getDownloadToken(this);
        ContentPackage latest = ContentPackageHelper.latestContentPackage(this);
        if (latest != null) {
            mCurrentContentPackageId = (int) latest.getContentPackageID();
        }
        mSideMenuFragment.setContentPackageId(mCurrentContentPackageId);

        new TWProfilesByTypeHelper(this, new TWProfilesByTypeHelper.OnProfileListener() {
            @Override
            public void onProfileFetched(ProfilesByType profiles) {
                if (mSideMenuFragment != null) {
                    mSideMenuFragment.setProfilesByType(profiles);
                }
            }
        }).getProfileByType();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }
        // On the cover the home button opens the side menu, in a reader it goes back to the cover.
        showHomeButton(true);

        if (savedInstanceState == null) {
            showCover(true);
            // A new start archives the editions older than the archive period setting.
            new ArchiveHelper(this).archiveContentPackages();
        }

        checkAppUpdate();
        // The splash advertise is shown by the next start; the special editions fill the side menu.
        downloadSplashAdvertise();
        downloadSpecialContentPackages();
        refreshNonExpiredShelfPublications();
    }

    /**
     * Fetches the supplements still on sale (the non-expired shelf), then rebuilds the side menu.
     */
    private void refreshNonExpiredShelfPublications() {
        TWNonExpiredShelfPublicationsManager manager = TWNonExpiredShelfPublicationsManager.getInstance(getApplicationContext());
        manager.setNonExpiredShelfPublicationsChangeListener(new TWNonExpiredShelfPublicationsManager.NonExpiredShelfPublicationsChangeListener() {
            @Override
            public void onNonExpiredShelfPublicationsUpdated() {
                if (!isFinishing()) {
                    updateSlideMenuWithLatestCP();
                }
            }

            @Override
            public void onNonExpiredShelfPublicationsUpdateStarted() {
            }

            @Override
            public void onNonExpiredShelfPublicationsUpdateFailed(TWApiException exception) {
                Log.e(TAG, "non expired shelf " + exception);
            }
        });
        manager.refreshNonExpiredShelfPublications();
    }

    /**
     * Fetches the additional (special edition) download tokens, their content package lists and
     * cover thumbnails, then rebuilds the side menu.
     */
    private void downloadSpecialContentPackages() {
        TWRegioHelper regioHelper = new TWRegioHelper(this);
        regioHelper.setOnRegioHelperListener(new TWRegioHelper.onRegioHelperListener() {
            @Override
            public void onCompleted(List<TWRegio> specials) {
                TWContentPackageDownloaderHelper helper = new TWContentPackageDownloaderHelper(SideMenuMainActivity.this);
                helper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
                    @Override
                    public void onContentPackageListFinished() {
                        TWImageDownloadHelper imageHelper = new TWImageDownloadHelper(SideMenuMainActivity.this);
                        imageHelper.setOnDownloadHelperParserListener(new TWImageDownloadHelper.onImageDownloadHelperListener() {
                            @Override
                            public void onImageDownloaded() {
                                if (!isFinishing()) {
                                    updateSlideMenuWithLatestCP();
                                }
                            }

                            @Override
                            public void onImageDownloadFailed(TWApiException ex) {
                                Log.e(TAG, "special covers " + ex);
                            }
                        });
                        imageHelper.downloadCoverThumbnailsForSpecialContentPackages(SideMenuMainActivity.this, TWAppManager.numberOfContentPackages(SideMenuMainActivity.this));
                    }

                    @Override
                    public void onApiException(TWApiException exception) {
                        Log.e(TAG, "special content packages " + exception);
                    }
                });
                helper.downloadContentPackageListForDownloadTokens(TWPreferencesHelper.getAdditionalDownloadTokens(SideMenuMainActivity.this));
            }

            @Override
            public void onApiException(TWApiException exception) {
                Log.e(TAG, "specials " + exception);
            }
        });
        regioHelper.downloadSpecials();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A region change in the settings gives another download token, so another latest edition.
        String downloadToken = TWPreferencesHelper.getDownloadToken(this);
        if (downloadToken != null && !downloadToken.equals(mDownloadToken)) {
            mDownloadToken = downloadToken;
            mCurrentContentPackageId = 0;
            showCover(true);
        }

        TWApplication application = (TWApplication) getApplicationContext();
        TWDownloadHelper helper = TWDownloadHelper.getInstance(getApplicationContext());
        if (application.isDownloading() && !helper.isNewsstandDownload()) {
            helper.removeOnDownloadHelperListenerByValue(downloadListener);
            helper.addOnDownloadHelperListener(downloadListener);
        }
    }

    @Override
    protected void onDestroy() {
        TWDownloadHelper.getInstance(getApplicationContext()).removeOnDownloadHelperListenerByValue(downloadListener);
        super.onDestroy();
    }

    @Override
    protected void refreshFromBackground() {
        Log.d(TAG, "refreshFromBackground");
        if (getReaderFragment() == null) {
            updateSlideMenuWithLatestCP();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (getReaderFragment() != null) {
                showCover();
            } else {
                toggle();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (getReaderFragment() != null) {
            showCover();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SUPPLEMENTS_REQUEST_CODE) {
            if (data != null && (resultCode == TWSupplementsActivity.RESULT_OPEN || resultCode == TWSupplementsActivity.RESULT_DOWNLOAD)) {
                long publicationId = data.getLongExtra(TWSupplementsActivity.SELECTED_PUBLICATION, 0);
                boolean isolated = data.getBooleanExtra(TWSupplementsActivity.OPEN_IN_ISOLATED_READER, false);
                onOpenSupplementClicked(PublicationHelper.publicationForPublicationId(publicationId, this), isolated);
            }
        } else if (requestCode == TWImageViewerActivity.REQUEST_IMAGEVIEWER) {
            HtmlFragment htmlFragment = getHtmlReaderFragment();
            if (htmlFragment != null) {
                htmlFragment.onCloseImageViewer();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // SIDE MENU

    /**
     * Opens the side menu when it is closed and closes it when it is open.
     */
    public void toggle() {
        if (mDrawerLayout == null) {
            return;
        }
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    protected void closeSideMenu() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    public void showHomeButton(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(show);
        }
    }

    /**
     * Rebuilds the side menu for the current content package, or for the latest one when the
     * current one no longer exists.
     */
    public void updateSlideMenuWithLatestCP() {
        if (ContentPackageHelper.contentPackageForContentPackageId(mCurrentContentPackageId, this) == null) {
            ContentPackage latest = ContentPackageHelper.latestContentPackage(this);
            mCurrentContentPackageId = latest != null ? (int) latest.getContentPackageID() : 0;
        }
        if (mSideMenuFragment != null) {
            // Rebuilds the menu once the fragment has shown it.
            mSideMenuFragment.setContentPackageId(mCurrentContentPackageId);
        }
    }

    @Override
    public void onHomeClicked() {
        closeSideMenu();
        showCover(true);
    }

    @Override
    public void onArchiveClicked() {
        openArchive(0);
    }

    @Override
    public void onRegioClicked() {
        closeSideMenu();
        openRegioSettings();
    }

    @Override
    public void onSettingsClicked() {
        closeSideMenu();
        startActivity(new Intent(this, TWPreferencesActivity.class));
    }

    @Override
    public void onReplicaClicked() {
        closeSideMenu();
        openReplicaReader();
    }

    @Override
    public void onNextGenClicked() {
        closeSideMenu();
        openOrDownloadNextGenReaderFromCover();
    }

    @Override
    public void onContentPackageClicked(ContentPackage contentPackage) {
        onContentPackageClicked(contentPackage, true, false);
    }

    /**
     * @param closeMenu    closes the side menu first
     * @param openDirectly opens (or downloads) the edition at once instead of showing its cover
     */
    public void onContentPackageClicked(ContentPackage contentPackage, boolean closeMenu, boolean openDirectly) {
        if (closeMenu) {
            closeSideMenu();
        }
        if (contentPackage == null) {
            return;
        }
        mCurrentContentPackageId = (int) contentPackage.getContentPackageID();
        mIsOpenPublicationFromClick = true;
        if (openDirectly) {
            showCover(false);
            downloadOrOpenContentPackage(contentPackage);
        } else {
            showCover(true);
        }
    }

    @Override
    public void onSpecialContentPackageClicked(ContentPackage contentPackage) {
        onSpecialContentPackageClicked(contentPackage, true);
    }

    /**
     * A downloaded special edition opens; otherwise the edition dialog offers its download, or
     * its purchase when the hors-série validation asks for the store.
     */
    public void onSpecialContentPackageClicked(ContentPackage contentPackage, boolean closeMenu) {
        if (closeMenu) {
            closeSideMenu();
        }
        if (contentPackage == null) {
            return;
        }
        if (contentPackage.getContentPackageDownloaded() != null && contentPackage.getContentPackageDownloaded()) {
            mCurrentContentPackageId = (int) contentPackage.getContentPackageID();
            downloadOrOpenContentPackage(contentPackage);
        } else {
            TWHorsSerieValidationEnum validation = TWAppManager.getHorsSerieValidation(this);
            boolean special = validation == TWHorsSerieValidationEnum.INAPP
                    || (validation == TWHorsSerieValidationEnum.BOTH && "Extra".equals(contentPackage.getContentPackageFormat()));
            showEditionDialog((int) contentPackage.getContentPackageID(), 0, getString(R.string.extra_edition), special, false);
        }
    }

    @Override
    public void onSpecialContentPackagePriceClicked(ContentPackage contentPackage) {
        closeSideMenu();
        if (contentPackage != null) {
            showEditionDialog((int) contentPackage.getContentPackageID(), 0, getString(R.string.extra_edition), true, false);
        }
    }

    @Override
    public void onOpenSupplementClicked(ContentPackagePublication supplement) {
        onOpenSupplementClicked(supplement, false);
    }

    /**
     * Opens a downloaded supplement in the replica reader; a supplement not yet on the device is
     * downloaded first through the edition dialog.
     */
    @Override
    public void onOpenSupplementClicked(ContentPackagePublication supplement, boolean openInIsolatedReader) {
        closeSideMenu();
        if (supplement == null) {
            return;
        }
        ((TWApplication) getApplicationContext()).setOpenInIsolatedReader(openInIsolatedReader);
        if (supplement.getDownloaded() != null && supplement.getDownloaded()) {
            openPublicationInReplicaReader(supplement);
        } else {
            downloadPublicationWithId(supplement.getPublicationID());
        }
    }

    @Override
    public void onUrlClicked(String url) {
        closeSideMenu();
        openUrl(url);
    }

    @Override
    public void onPublicationPageIdClicked(int publicationPageId) {
        closeSideMenu();
        HtmlFragment htmlFragment = getHtmlReaderFragment();
        if (htmlFragment != null) {
            htmlFragment.openAtPage(publicationPageId);
        } else {
            TWHybridReaderFragment.broadcastUpdatePage(this, publicationPageId);
        }
    }

    /**
     * Starts the app with the given package name, or opens its store page when it is not installed.
     */
    @Override
    public void onAppClicked(String url) {
        closeSideMenu();
        PackageManager packageManager = getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(url);
        if (launchIntent != null) {
            startActivity(launchIntent);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + url)));
        }
    }

    // COVER

    public void showCover() {
        showCover(true);
    }

    /**
     * Removes any reader and shows the cover of the current content package (the latest one when
     * none is set).
     *
     * @param sendHomeEvent tracks the home page view
     */
    protected void showCover(boolean sendHomeEvent) {
        Log.d(TAG, "showCover " + sendHomeEvent);
        if (ContentPackageHelper.contentPackageForContentPackageId(mCurrentContentPackageId, this) == null) {
            ContentPackage latest = ContentPackageHelper.latestContentPackage(this);
            mCurrentContentPackageId = latest != null ? (int) latest.getContentPackageID() : 0;
        }
        if (mCurrentContentPackageId == 0) {
            // No edition stored for this download token yet (first start, new region): the cover
            // follows the content package list.
            downloadContentPackageList();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment reader = fm.findFragmentByTag(READER_TAG);
        if (reader != null) {
            transaction.remove(reader);
        }
        Fragment htmlReader = fm.findFragmentByTag(HTML_READER_TAG);
        if (htmlReader != null) {
            transaction.remove(htmlReader);
        }
        mCurrentOpenedPublication = null;
        mReaderOpened = false;

        TWApplication application = (TWApplication) getApplicationContext();
        boolean downloadingThis = application.isDownloading() && application.getContentPackageIdDownloading() == mCurrentContentPackageId;

        Bundle args = new Bundle();
        args.putInt(TWAbstractCoverFragment.COVER_CONTENTPACKAGE_ID, mCurrentContentPackageId);
        ContentPackagePublication mainPublication = ContentPackageHelper.mainPublicationForContentPackage(mCurrentContentPackageId,
                TWPreferencesHelper.getPreferedReaderVersion(this), this);
        args.putInt(TWAbstractCoverFragment.COVER_PUBLICATION_ID, mainPublication != null ? (int) mainPublication.getPublicationID() : 0);
        args.putBoolean(TWAbstractCoverFragment.COVER_SHOW_DOWNLOADBUTTON, !downloadingThis);

        Fragment cover = fm.findFragmentByTag(COVER_TAG);
        Class<? extends Fragment> coverClass = getCoverFragmentClass();
        if (cover instanceof TWAbstractCoverFragment && cover.getClass() == coverClass && cover.getView() != null) {
            transaction.show(cover);
            transaction.commitAllowingStateLoss();
            ((TWAbstractCoverFragment) cover).updateWithArguments(args);
        } else {
            try {
                cover = coverClass.newInstance();
            } catch (Exception e) {
                Log.e(TAG, "cover " + e);
                return;
            }
            cover.setArguments(args);
            transaction.replace(R.id.side_menu_content_frame, cover, COVER_TAG);
            transaction.commitAllowingStateLoss();
        }

        if (mSideMenuFragment != null) {
            mSideMenuFragment.setContentPackageId(mCurrentContentPackageId);
        }
        if (sendHomeEvent) {
            AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("Home");
        }
        if (!TWDownloadFileManager.getContentPackageCoverThumbPathWithID(mCurrentContentPackageId, this).exists()) {
            downloadCoverThumbnails();
        }
    }

    /**
     * Fetches the cover thumbnails of the editions of the stored download token (once per token),
     * then redraws the cover and the side menu.
     */
    private void downloadCoverThumbnails() {
        String downloadToken = TWPreferencesHelper.getDownloadToken(this);
        if (downloadToken == null || downloadToken.equals(mCoverThumbnailsToken)) {
            return;
        }
        mCoverThumbnailsToken = downloadToken;
        TWImageDownloadHelper helper = new TWImageDownloadHelper(this);
        helper.setOnDownloadHelperParserListener(new TWImageDownloadHelper.onImageDownloadHelperListener() {
            @Override
            public void onImageDownloaded() {
                if (isFinishing()) {
                    return;
                }
                TWAbstractCoverFragment cover = getCoverFragment();
                if (cover != null) {
                    cover.updateWithArguments(null);
                }
                updateSlideMenuWithLatestCP();
            }

            @Override
            public void onImageDownloadFailed(TWApiException ex) {
                Log.e(TAG, "cover thumbnails " + ex);
            }
        });
        helper.downloadCoverThumbnailsForAllContentPackages(this, TWAppManager.numberOfContentPackages(this));
    }

    /**
     * Fetches the content package list of the stored download token, then shows the latest
     * edition's cover; without any edition the user is told so.
     */
    private void downloadContentPackageList() {
        if (mDownloadingContentPackageList) {
            return;
        }
        mDownloadingContentPackageList = true;
        TWContentPackageDownloaderHelper helper = new TWContentPackageDownloaderHelper(this);
        helper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
            @Override
            public void onContentPackageListFinished() {
                mDownloadingContentPackageList = false;
                if (isFinishing()) {
                    return;
                }
                if (ContentPackageHelper.latestContentPackage(SideMenuMainActivity.this) != null) {
                    showCover(true);
                } else {
                    new TWToast(SideMenuMainActivity.this, R.string.startup_error_no_contentpackage).show();
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                mDownloadingContentPackageList = false;
                Log.e(TAG, "content package list " + exception);
                if (!isFinishing()) {
                    new TWToast(SideMenuMainActivity.this, R.string.startup_error_no_contentpackage).show();
                }
            }
        });
        helper.downloadContentPackageList();
    }

    /**
     * The landscape cover for tablets whose cover type is landscape, the cover with the kiosk
     * strip on other tablets, the single cover on phones.
     */
    protected Class<? extends Fragment> getCoverFragmentClass() {
        if (TWUtils.isTablet(this)) {
            if (TWAppManager.getHomeScreenCoverType(this) == TWHomeScreenCoverTypeEnum.LANDSCAPE) {
                return TWCoverLandscapeFragment.class;
            }
            return TWCoverKiosqueFragment.class;
        }
        return TWCoverFragment.class;
    }

    private TWAbstractCoverFragment getCoverFragment() {
        Fragment cover = getSupportFragmentManager().findFragmentByTag(COVER_TAG);
        if (cover instanceof TWAbstractCoverFragment && cover.getView() != null) {
            return (TWAbstractCoverFragment) cover;
        }
        return null;
    }

    @Override
    public void onCoverReady() {
        Log.d(TAG, "onCoverReady");
        TWApplication application = (TWApplication) getApplicationContext();
        TWAbstractCoverFragment cover = getCoverFragment();
        if (cover != null && application.isDownloading() && application.getContentPackageIdDownloading() == mCurrentContentPackageId) {
            cover.showDownloadProgress(true);
        }
    }

    @Override
    public void onCoverReady(boolean sendHomeEvent) {
        // showCover has already tracked the home page view.
        onCoverReady();
    }

    @Override
    public void startDownload() {
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mCurrentContentPackageId, this);
        if (contentPackage != null) {
            downloadCP(contentPackage);
        }
    }

    @Override
    public void openReplicaReader() {
        openOrDownloadMode(DownloadMode.DownloadModePDF);
    }

    @Override
    public void openOrDownloadNextGenReaderFromCover() {
        openOrDownloadMode(DownloadMode.DownloadModeTabletOptimized);
    }

    /**
     * Opens the current edition in the given version when that is on the device; otherwise
     * downloads its main publication of that version.
     */
    private void openOrDownloadMode(DownloadMode mode) {
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mCurrentContentPackageId, this);
        if (contentPackage == null) {
            return;
        }
        ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(mCurrentContentPackageId, mode, this);
        if (publication != null && ContentPackageHelper.isPublicationViewable(publication, this)) {
            mReaderOpened = false;
            openContentPackageForReaderMode(contentPackage, mode);
        } else if (publication != null) {
            downloadPublicationWithId(publication.getPublicationID());
        } else if (mode == DownloadMode.DownloadModePDF) {
            new TWToast(this, R.string.paper_version_not_available).show();
        } else {
            new TWToast(this, R.string.tablet_version_not_available).show();
        }
    }

    @Override
    public void downloadPublicationWithId(long publicationId) {
        ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(publicationId, this);
        if (publication == null) {
            return;
        }
        if (((TWApplication) getApplicationContext()).isDownloading()) {
            new TWToast(this, R.string.downloading_only1).show();
            return;
        }
        String title = "Main".equalsIgnoreCase(publication.getPublicationType()) ? getString(R.string.new_edition_available) : getString(R.string.supplement);
        showEditionDialog((int) publication.getContentPackageID(), (int) publicationId, title, false, true);
    }

    /**
     * Shows the edition dialog, which downloads (or sells) one edition or publication and reports
     * back what to open.
     */
    private void showEditionDialog(int contentPackageId, int publicationId, String title, boolean specialEdition, boolean autoStartDownload) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment previous = fm.findFragmentByTag(NEW_EDITION_TAG);
        if (previous instanceof TWDownloadEditionDialogFragment) {
            ((TWDownloadEditionDialogFragment) previous).dismissAllowingStateLoss();
        }
        final TWDownloadEditionDialogFragment dialog = TWDownloadEditionDialogFragment.newInstance(contentPackageId, publicationId, title,
                false, specialEdition, autoStartDownload, false);
        dialog.setNewEditionListener(new TWDownloadEditionDialogFragment.NewEditionListener() {
            @Override
            public void openReplicaReaderWithPublicationId(int publicationId) {
                dialog.dismissAllowingStateLoss();
                openPublicationInReplicaReader(PublicationHelper.publicationForPublicationId(publicationId, SideMenuMainActivity.this));
            }

            @Override
            public void openNextGenReader() {
                dialog.dismissAllowingStateLoss();
                SideMenuMainActivity.this.openNextGenReader();
            }

            @Override
            public void onOpenContentPackage(int contentPackageId) {
                dialog.dismissAllowingStateLoss();
                openOrDownloadContentPackage(contentPackageId, true);
            }

            @Override
            public void onInAppPurchaseSuccess(ContentPackage contentPackage) {
                mCurrentContentPackageId = (int) contentPackage.getContentPackageID();
                showCover(false);
                ((TWApplication) getApplicationContext()).setDownloading(true);
                ((TWApplication) getApplicationContext()).setContentPackageIdDownloading((int) contentPackage.getContentPackageID());
                startDownloadForContentPackage(contentPackage);
            }
        });
        dialog.show(fm, NEW_EDITION_TAG);
    }

    public void openPayWallForPublication(ContentPackagePublication publication) {
        if (publication == null) {
            return;
        }
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(publication.getContentPackageID(), this);
        if (contentPackage != null) {
            openPayWall(contentPackage);
        }
    }

    /**
     * @param download true downloads the edition, or opens it when it is on the device; false
     *                 only shows its cover
     */
    @Override
    public void openOrDownloadContentPackage(int contentPackageId, boolean download) {
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, this);
        if (contentPackage == null) {
            return;
        }
        mCurrentContentPackageId = contentPackageId;
        showCover(!download);
        if (download) {
            downloadOrOpenContentPackage(contentPackage);
        }
    }

    public void openRegioSettings() {
        if (TWUtils.isTablet(this)) {
            Intent intent = new Intent(this, TWPreferencesActivity.class);
            intent.putExtra(TWPreferencesActivity.OPEN_REGION, true);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, TWPhoneRegioActivity.class));
        }
    }

    /**
     * Opens the archive dialog. The index the HTML5 reader sends is not used.
     */
    public void openArchive(int index) {
        Log.d(TAG, "openArchive " + index);
        closeSideMenu();
        if (((TWApplication) getApplicationContext()).isDownloading()) {
            new TWToast(this, R.string.downloading_in_progress).show();
            return;
        }
        fireTrackerEvent("Archive");
        FragmentManager fm = getSupportFragmentManager();
        Fragment previous = fm.findFragmentByTag(ARCHIVE_TAG);
        if (previous instanceof DSAArchiveDialogFragment) {
            ((DSAArchiveDialogFragment) previous).dismissAllowingStateLoss();
        }
        final DSAArchiveDialogFragment archive = new DSAArchiveDialogFragment();
        Bundle args = new Bundle();
        args.putString("DOWNLOAD_TOKEN", TWPreferencesHelper.getDownloadToken(this));
        args.putString(DSAArchiveDialogFragment.ARCHIVE_TITLE, getString(R.string.archive));
        archive.setArguments(args);
        archive.setArchiveDialogListener(new DSAArchiveDialogFragment.onArchiveListener() {
            @Override
            public void onContentPackageSelected(int contentPackageId, boolean isDownloadToken) {
                archive.dismissAllowingStateLoss();
                ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, SideMenuMainActivity.this);
                if (contentPackage == null) {
                    return;
                }
                TWHorsSerieValidationEnum validation = TWAppManager.getHorsSerieValidation(SideMenuMainActivity.this);
                if (isDownloadToken && (validation == TWHorsSerieValidationEnum.INAPP
                        || (validation == TWHorsSerieValidationEnum.BOTH && "Extra".equals(contentPackage.getContentPackageFormat())))) {
                    onSpecialContentPackageClicked(contentPackage, false);
                } else {
                    mIsOpenPublicationFromClick = true;
                    openOrDownloadContentPackage(contentPackageId, true);
                }
            }

            @Override
            public void onContentPackageDeleted(int contentPackageId) {
                if (mCurrentContentPackageId == contentPackageId) {
                    showCover();
                }
                updateSlideMenuWithLatestCP();
            }
        });
        archive.show(fm, ARCHIVE_TAG);
    }

    // READERS

    /**
     * Opens the replica reader for PDF and the HTML5 reader for the tablet optimized version. A
     * customExtraId other than 0 names the publication to open.
     */
    @Override
    protected void openReaderActivity(long contentPackageID, int mode, long customExtraId) {
        DownloadMode downloadMode = DownloadMode.fromInteger(mode);
        mCurrentContentPackageId = (int) contentPackageID;
        if (downloadMode == DownloadMode.DownloadModePDF) {
            ContentPackagePublication publication = customExtraId != 0
                    ? PublicationHelper.publicationForPublicationId(customExtraId, this)
                    : ContentPackageHelper.mainPublicationForContentPackage(contentPackageID, DownloadMode.DownloadModePDF, this);
            openPublicationInReplicaReader(publication);
        } else {
            openNextGenReader();
        }
    }

    private void openPublicationInReplicaReader(ContentPackagePublication publication) {
        if (publication == null) {
            return;
        }
        mCurrentContentPackageId = (int) publication.getContentPackageID();
        ContentPackagePublication mainPublication = ContentPackageHelper.mainPublicationForContentPackage(mCurrentContentPackageId,
                DownloadMode.DownloadModePDF, this);
        mPreviousOpenedMainPublication = mainPublication != null ? mainPublication : publication;
        mCurrentOpenedPublication = publication;

        TWHybridReaderFragment reader = TWHybridReaderFragment.newInstance(publication.getContentPackageID(), publication.getPublicationID(),
                DownloadMode.DownloadModePDF.ordinal());
        showReader(reader, READER_TAG);
    }

    /**
     * Opens the HTML5 reader on the tablet optimized version of the current content package.
     */
    @Override
    public void openNextGenReader() {
        ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(mCurrentContentPackageId,
                DownloadMode.DownloadModeTabletOptimized, this);
        if (publication == null) {
            new TWToast(this, R.string.tablet_version_not_available).show();
            return;
        }
        mCurrentOpenedPublication = publication;
        if (getHybridReaderFragment() != null) {
            // Asked from the reader (its header's buttons): the tablet version opens in that reader.
            showReader(TWHybridReaderFragment.newInstance(mCurrentContentPackageId, publication.getPublicationID(),
                    DownloadMode.DownloadModeTabletOptimized.ordinal()), READER_TAG);
            return;
        }
        HtmlFragment htmlFragment = HtmlFragment.newInstance(mCurrentContentPackageId, false, (int) publication.getPublicationID());
        showReader(htmlFragment, HTML_READER_TAG);
    }

    private void showReader(Fragment reader, String tag) {
        closeSideMenu();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment cover = fm.findFragmentByTag(COVER_TAG);
        if (cover != null) {
            transaction.hide(cover);
        }
        for (String readerTag : new String[]{READER_TAG, HTML_READER_TAG}) {
            Fragment previous = fm.findFragmentByTag(readerTag);
            if (previous != null) {
                transaction.remove(previous);
            }
        }
        transaction.add(R.id.side_menu_content_frame, reader, tag);
        transaction.commitAllowingStateLoss();
        mIsOpenPublicationFromClick = false;
        showHomeButton(true);
        if (mSideMenuFragment != null) {
            mSideMenuFragment.setContentPackageId(mCurrentContentPackageId);
        }
    }

    private Fragment getReaderFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment reader = fm.findFragmentByTag(READER_TAG);
        return reader != null ? reader : fm.findFragmentByTag(HTML_READER_TAG);
    }

    private HtmlFragment getHtmlReaderFragment() {
        return (HtmlFragment) getSupportFragmentManager().findFragmentByTag(HTML_READER_TAG);
    }

    public TWHybridReaderFragment getHybridReaderFragment() {
        return (TWHybridReaderFragment) getSupportFragmentManager().findFragmentByTag(READER_TAG);
    }

    /** The reader header's page mode button (android:onClick in to_header_layout). */
    public void switchPageMode(View v) {
        TWHybridReaderFragment reader = getHybridReaderFragment();
        if (reader != null) {
            reader.switchPageMode(v);
        }
    }

    /** The reader header's live news button: checks for the newest live edition, then opens it. */
    public void onLiveNewsClicked(View v) {
        FTLiveNewsUpdateHelper liveNewsHelper = new FTLiveNewsUpdateHelper(this);
        liveNewsHelper.setOnLiveNewsUpdateHelperListener(new FTLiveNewsUpdateHelper.onLiveNewsUpdateHelperListener() {
            @Override
            public void onLiveNewsCheckFinished() {
                ContentPackage liveNews = ContentPackageHelper.latestLiveNewsContentPackage(SideMenuMainActivity.this);
                if (liveNews != null && liveNews.getContentPackageDownloaded() != null && liveNews.getContentPackageDownloaded()) {
                    openContentPackageOfPreferredMode(liveNews);
                }
            }
        });
        liveNewsHelper.checkLatestLiveNews();
    }

    /** The reader header's newspaper / tablet button: the open edition in its other version. */
    public void onSwitchNewspaperClicked(View v) {
        openOrDownloadMode(getCurrentlyOpenedPublicationType() == DownloadMode.DownloadModePDF
                ? DownloadMode.DownloadModeTabletOptimized : DownloadMode.DownloadModePDF);
    }

    public DownloadMode getCurrentlyOpenedPublicationType() {
        if (getHybridReaderFragment() != null) {
            return getHybridReaderFragment().getOpenMode();
        }
        if (getHtmlReaderFragment() != null) {
            return DownloadMode.DownloadModeTabletOptimized;
        }
        return TWPreferencesHelper.getPreferedReaderVersion(this);
    }

    /**
     * The last main publication opened in the replica reader, used to come back from a
     * supplement.
     */
    public ContentPackagePublication getPreviousOpenedMainPublication() {
        return mPreviousOpenedMainPublication;
    }

    /**
     * Called by the replica reader after it switched publication: a main publication that was
     * open is kept as the one to come back to, and the reader's publication becomes the open one.
     */
    public void savePreviousOpenedPublication() {
        if (mCurrentOpenedPublication != null && "Main".equalsIgnoreCase(mCurrentOpenedPublication.getPublicationType())) {
            mPreviousOpenedMainPublication = mCurrentOpenedPublication;
        }
        TWHybridReaderFragment reader = getHybridReaderFragment();
        if (reader != null) {
            mCurrentOpenedPublication = reader.getPublication();
        }
    }

    @Override
    public void onReady() {
        Log.d(TAG, "reader ready");
        showHomeButton(true);
    }

    // HTML5 READER

    @Override
    public void sendLinksToClient(HtmlLinks htmlHomeLinks) {
        if (mSideMenuFragment != null) {
            mSideMenuFragment.setHtmlLinks(htmlHomeLinks);
        }
    }

    /**
     * The HTML5 reader's menu button opens the side menu.
     */
    @Override
    public void openSettings() {
        toggle();
    }

    @Override
    public void goBack() {
        showCover();
    }

    @Override
    public void shareArticle(TWShareObject shareObject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, shareObject.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, shareObject.getUrl());
        startActivity(Intent.createChooser(intent, shareObject.getTitle()));
    }

    @Override
    public void getSupplementsNotOpenedValue() {
        HtmlFragment htmlFragment = getHtmlReaderFragment();
        if (htmlFragment != null) {
            int unread = PublicationHelper.getUnreadAndNonOptionalSupplementsForContentPackageId(mCurrentContentPackageId, this);
            htmlFragment.setSupplementsNotOpenedValue(unread, PublicationHelper.supplementsAvailable(mCurrentContentPackageId, this));
        }
    }

    @Override
    public void categoryChanged(String category) {
        Log.d(TAG, "categoryChanged " + category);
    }

    @Override
    public void openUrl(String url) {
        Intent intent = new Intent(this, TWWebviewActivity.class);
        intent.putExtra(TWWebviewActivity.WEB_URL, url);
        startActivity(intent);
    }

    /**
     * Supplements style 1 shows the supplements screen; the other styles list them in the side
     * menu.
     */
    @Override
    public void openSupplements() {
        if (TWAppManager.getSupplementsStyle(this) == 1) {
            Intent intent = new Intent(this, TWSupplementsActivity.class);
            intent.putExtra(TWSupplementsActivity.CONTENTPACKAGE_ID, (long) mCurrentContentPackageId);
            startActivityForResult(intent, SUPPLEMENTS_REQUEST_CODE);
        } else {
            toggle();
        }
    }

    /**
     * Opens the first supplement of the current edition whose name starts with the prefix the
     * page sent (its JSON quotes removed).
     */
    @Override
    public void showSupplementWithPrefix(String prefix) {
        String cleanPrefix = prefix.replace("\"", "").trim();
        List<ContentPackagePublication> supplements = PublicationHelper.getAllPdfSupplementsForContentPackageId(mCurrentContentPackageId, this);
        if (supplements != null) {
            for (ContentPackagePublication supplement : supplements) {
                if (supplement.getPublicationName() != null && supplement.getPublicationName().startsWith(cleanPrefix)) {
                    onOpenSupplementClicked(supplement, false);
                    return;
                }
            }
        }
        Log.w(TAG, "no supplement with prefix " + cleanPrefix);
    }

    @Override
    public void openImageViewer(ArrayList<TWContentItem> twContentItems, int index) {
        Intent intent = new Intent(this, TWImageViewerActivity.class);
        intent.putExtra(TWImageViewerActivity.IMAGES, twContentItems);
        intent.putExtra(TWImageViewerActivity.OPEN_INDEX, index);
        intent.putExtra(TWImageViewerActivity.CONTENTPACKAGE_ID, mCurrentContentPackageId);
        startActivityForResult(intent, TWImageViewerActivity.REQUEST_IMAGEVIEWER);
    }

    // DOWNLOAD PROGRESS

    @Override
    public void updateForStartDownload() {
        TWAbstractCoverFragment cover = getCoverFragment();
        if (cover != null) {
            cover.showDownloadProgress(true);
        }
        HtmlFragment htmlFragment = getHtmlReaderFragment();
        if (htmlFragment != null) {
            htmlFragment.showDownloadProgress(true);
        }
    }

    @Override
    public void resetDownloadProgressStatus() {
        TWAbstractCoverFragment cover = getCoverFragment();
        if (cover != null) {
            cover.showDownloadProgress(false);
        }
        HtmlFragment htmlFragment = getHtmlReaderFragment();
        if (htmlFragment != null) {
            htmlFragment.showDownloadProgress(false);
        }
        updateSlideMenuWithLatestCP();
    }

    @Override
    public void updateProgress(float value, int cpID) {
        TWAbstractCoverFragment cover = getCoverFragment();
        if (cover != null) {
            cover.updateDownloadProgress((int) value, null);
        }
        HtmlFragment htmlFragment = getHtmlReaderFragment();
        if (htmlFragment != null) {
            htmlFragment.updateDownloadProgress((int) value);
        }
    }

    @Override
    protected void downloadFailed() {
        resetDownloadProgressStatus();
    }

    @Override
    protected void payWallClosed() {
        resetDownloadProgressStatus();
    }
}
