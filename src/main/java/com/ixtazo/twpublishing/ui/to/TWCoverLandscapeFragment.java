/*
 * Builds the tablet landscape cover as two child fragments: an image slideshow in the left
 * container and a TWHomeOverlayInternetFragment in the right one. The right fragment receives this
 * fragment as its callback and is kept in internetFragment. onCreateView adds both panes. onResume
 * then refreshes the reader-version preference, the download button and the overlay, and starts a
 * home-image download whose completion starts the slideshow animation. updateButton sets the
 * download button text and mDownloadState from the preferred reader version and from which formats
 * of mContentPackageId are on disk, and it runs again whenever the preference changes or progress
 * is hidden.
 */
package com.ixtazo.twpublishing.ui.to;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWHomeScreenCoverTypeEnum;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.HomeImagesHelper;
import com.ixtazo.twpublishing.ui.TWHomeOverlayInternetFragment;
import com.ixtazo.twpublishing.ui.TWImageSlideshowFragment;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

/**
 *
 * this fragment builds the layout for showing a tablet landscape cover layout
 *
 */
public class TWCoverLandscapeFragment extends TWAbstractCoverFragment implements TWCoverLandscapeFragmentInterface {

    private static final String TAG = "TWCoverLandscapeFragment";
    /**
     * Fragment tags for finding the child panes again in the child fragment manager, including
     * after the manager has restored them.
     */
    private static final String RIGHT_LAYOUT = "right_layout";
    private static final String LEFT_LAYOUT = "left_layout";
    private TWHomeOverlayInternetFragment internetFragment;
    /**
     * Created only when a delayed slideshow start is requested; it is bound to the looper of the
     * thread that calls showFrontListSlideshow.
     */
    private static Handler mSlideshowHandler;

    @Override
    public void setDownloadButton(Button button) {
        // updateButton writes this button's text, so the button must be set here before onResume
        // or any progress callback reaches updateButton.
        mCoverDownloadButton = button;
        mCoverDownloadButton.setOnClickListener(downloadClickListener);
    }

    @Override
    public void onReadingPreferenceChanged() {

        updateButton();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() ");
        // The inflated layout provides the left_layout and right_layout containers that the child
        // transactions below target; the commits are only scheduled, so they run after this view
        // is returned and attached.
        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.layout_landscape_cover, null);
        showLeftLayout();
        showRightFragment();
        return v;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume() ");
        super.onResume();
        // Runs before the overlay refresh, so the button and overlay reflect the current preferred
        // reader version.
        updatePrefReaderVersion();
        internetFragment.updateWithContentPackage(mContentPackageId);
        startFrontImageDownload();
    }

    @Override
    protected void updateCover() {
        Log.d(TAG, "updateCover() ");
        if(getActivity()!=null) {
            // Orientation is locked to sensor landscape only when the configured cover type is
            // LANDSCAPE and the device is a tablet; otherwise the requested orientation is left
            // unchanged.
            if (TWAppManager.getHomeScreenCoverType(getActivity()) == TWHomeScreenCoverTypeEnum.LANDSCAPE && TWUtils.isTablet(getActivity())) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        internetFragment.updateWithContentPackage(mContentPackageId);

        // The listener is notified only after the overlay has been refreshed for the current
        // content package.
        if (mListener != null) {
            mListener.onCoverReady();
        }
        }
    }

    @Override
    protected void updateCover(boolean sendHomeEvent) {

    }

    @Override
    public void showDownloadProgress(boolean show) {
        Log.d(TAG, "showDownloadProgress " + show);
        // Only the hide case does work: the button is recomputed from what is now on disk and the
        // overlay buttons are reset.
        if (!show) {
            updateButton();
            internetFragment.resetButtons();
        }

    }

    @Override
    public void updateDownloadProgress(int percentage, String message) {
        // The overlay gets the value against a fixed maximum of 100, so percentage is expected in
        // 0..100; message is not passed on.
        internetFragment.updateProgress(percentage, 100);
    }

    @Override
    public void showReadButton(boolean show) {
        Log.d(TAG, "showReadButton() ");
    }

    @Override
    public void setDownloadButtonState(String state) {
        Log.d(TAG, "setDownloadButtonState() ");
    }

    private void updatePrefReaderVersion() {
        internetFragment.updatePrefReaderVersion();
        updateButton();
    }

    @Override
    public void hideCoverButtons() {
        Log.d(TAG, "hideCoverButtons() ");
    }

    private Runnable mSlideshowTask = new Runnable() {
        public void run() {
            Log.e(TAG, "start slideshow task!");
            // The pane is looked up when the task runs rather than captured earlier, so if it has
            // been removed by then the task does nothing.
            TWImageSlideshowFragment leftFragment = (TWImageSlideshowFragment) getChildFragmentManager()
                    .findFragmentByTag(LEFT_LAYOUT);

            if (leftFragment != null) {
                leftFragment.startAnimation();
            }
        }
    };

    private void showFrontListSlideshow(boolean needToWait) {

        if (getChildFragmentManager().findFragmentByTag(LEFT_LAYOUT) != null) {

            TWImageSlideshowFragment imageSlideshowFragment = (TWImageSlideshowFragment) getChildFragmentManager()
                    .findFragmentByTag(LEFT_LAYOUT);

            // With needToWait the animation starts 5000 ms later via mSlideshowTask; without it,
            // the animation starts at once. Nothing happens if the left pane has not been added
            // yet.
            if (needToWait) {
                mSlideshowHandler = new Handler();
                // start slideshow after 5 seconds
                mSlideshowHandler.postDelayed(mSlideshowTask, (5000));
            } else {
                imageSlideshowFragment.startAnimation();

            }

        }
    }

    private void startFrontImageDownload() {

        HomeImagesHelper helper = new HomeImagesHelper(getActivity());
        helper.setOnHomeImagesHelperListener(new HomeImagesHelper.onHomeImagesHelperListener() {

            @Override
            public void onDownloadHomeImagesComplete() {
                // The slideshow starts at once after its images are downloaded; on an API
                // exception nothing is done, so the slideshow is not started from here.
                showFrontListSlideshow(false);

            }

            @Override
            public void onApiException(TWApiException e) {

            }
        });
        helper.downloadHomeImages();

    }

    private void showLeftLayout() {
        try {
            TWImageSlideshowFragment existingLeftFragment = (TWImageSlideshowFragment) getChildFragmentManager()
                    .findFragmentByTag(LEFT_LAYOUT);

            FragmentTransaction transaction = getChildFragmentManager()
                    .beginTransaction();
            // A left pane already held by the child manager, for example after the fragment was
            // recreated, is shown with a fade instead of adding a second slideshow.
            if (existingLeftFragment != null) {
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                transaction.show(existingLeftFragment).commitAllowingStateLoss();
            } else {
                TWImageSlideshowFragment leftFragment = TWImageSlideshowFragment.newInstance();
                transaction.add(R.id.left_layout,
                        leftFragment, LEFT_LAYOUT);
                transaction.commitAllowingStateLoss();

            }

        } catch (IllegalStateException e) {
            // If the transaction throws IllegalStateException, the trace is printed and the left
            // pane is left as it was.
            e.printStackTrace();
            TWApiException exception = new TWApiException(e.getMessage());
        }
    }

    private void showRightFragment() {
        Log.e(TAG, "SHOW RIGHT FRAGMENT");

        try {
            FragmentTransaction transaction = getChildFragmentManager()
                    .beginTransaction();


            // replace discards any earlier right pane, so internetFragment always refers to the
            // instance created by the latest call.
            internetFragment = TWHomeOverlayInternetFragment.newInstance(this);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(
                    R.id.right_layout,internetFragment, RIGHT_LAYOUT)
                    .commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateButton() {
        Log.d(TAG, "updateButton!");

        boolean tablet_downloaded = ContentPackageHelper.isPublicationDownloaded(mContentPackageId, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, getActivity());
        boolean pdf_downloaded = ContentPackageHelper.isPublicationDownloaded(mContentPackageId, TWDownloadHelper.DownloadMode.DownloadModePDF, getActivity());

        TWDownloadHelper.DownloadMode preferedPublication = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
        // Example: with PDF preferred and only the tablet-optimized edition on disk, the code
        // falls to the else branch, so the state is NOT_DOWNLOADED and the button offers a
        // download even though another format exists. mDownloadedType is written only when a match
        // is found.
        if (preferedPublication == TWDownloadHelper.DownloadMode.DownloadModePDF && pdf_downloaded) {
            mDownloadState = TWAbstractCoverFragment.DownloadState.DOWNLOADED;
            mDownloadedType = TWDownloadHelper.DownloadMode.DownloadModePDF;
            mCoverDownloadButton.setText(R.string.lees_de_krant);
        } else if (preferedPublication == TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized && tablet_downloaded) {
            mDownloadState = TWAbstractCoverFragment.DownloadState.DOWNLOADED;
            mDownloadedType = TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
            mCoverDownloadButton.setText(R.string.lees_de_krant);
        } else {
            mDownloadState = TWAbstractCoverFragment.DownloadState.NOT_DOWNLOADED;
            mCoverDownloadButton.setText(R.string.download_newspaper);

        }

    }

}
