/*
 * Base fragment for a publication cover: it stores a content package id, a publication id and a
 * download-button flag taken from the arguments, and it drives a shared download/read button.
 * onViewCreated passes the arguments to updateWithArguments, which then calls the subclass's
 * updateCover. updateButton checks which versions are on disk and records the state and downloaded
 * type. The click listener reads that record, together with the preferred reader version, and
 * either opens a reader or asks the host to download. The host activity must implement
 * TWCoverListener; onAttach enforces this, and all reader and download actions go through it.
 */
package com.ixtazo.twpublishing.ui.to;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 */
public abstract class TWAbstractCoverFragment extends Fragment {

    /**
     * Set only by updateWithArguments; a missing key leaves 0, the Bundle default for getInt.
     */
    protected int mContentPackageId, mPublicationId;

    /**
     * To override in sub classes if downloadButton is available
     */
    protected Button mCoverDownloadButton;


    /**
     * Constants for bundle keys
     */

    public final static String COVER_CONTENTPACKAGE_ID = "coverContentPackageId";
    public final static String COVER_PUBLICATION_ID = "coverPublicationId";
    public final static String COVER_SHOW_DOWNLOADBUTTON = "coverShowDownloadButton";
    private final static String TAG = "TWAbstractCoverFragment";
    protected boolean mShowDownloadButton;
    /**
     * Null until updateButton runs with a button present; while null, a click takes the download
     * branch, because null is not DOWNLOADED.
     */
    protected DownloadState mDownloadState;
    /**
     * Written only when a version is found downloaded; on NOT_DOWNLOADED it keeps its previous
     * value.
     */
    protected TWDownloadHelper.DownloadMode mDownloadedType;
    protected TWCoverListener mListener;


    public TWAbstractCoverFragment() {
        // Required empty public constructor
    }


    protected abstract void updateCover();

    protected abstract void updateCover(boolean isFromEdition);

    public abstract void hideCoverButtons();

    public abstract void showDownloadProgress(boolean show);

    public abstract void updateDownloadProgress(int progress, String fileSize);

    public abstract void setDownloadButtonState(String tag);

    public abstract void showReadButton(boolean show);

    /**
     * Default reports no initial state to return to; subclasses that support one override both
     * this and moveToTheInitialState.
     */
    public boolean canMoveToTheInitialState() {
        return false;
    }

    public void moveToTheInitialState() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity that does not implement TWCoverListener fails with a
        // ClassCastException that names the activity.
        try {
            mListener = (TWCoverListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onCoverListener");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are applied only once the view exists, so the subclass's updateCover can work
        // on its views.
        updateWithArguments(getArguments());
    }

    public void updateWithArguments(Bundle arguments) {
        // Null arguments keep the fields from the previous call, but the cover is still refreshed.
        if (arguments != null) {
            mContentPackageId = arguments.getInt(TWAbstractCoverFragment.COVER_CONTENTPACKAGE_ID);
            mPublicationId = arguments.getInt(TWAbstractCoverFragment.COVER_PUBLICATION_ID);
            mShowDownloadButton = arguments.getBoolean(
                    TWAbstractCoverFragment.COVER_SHOW_DOWNLOADBUTTON);
        }

        updateCover();
    }

    public void updateWithArguments(Bundle arguments, boolean isFromEdition) {
        if (arguments != null) {
            mContentPackageId = arguments.getInt(TWAbstractCoverFragment.COVER_CONTENTPACKAGE_ID);
            mPublicationId = arguments.getInt(TWAbstractCoverFragment.COVER_PUBLICATION_ID);
            mShowDownloadButton = arguments.getBoolean(
                    TWAbstractCoverFragment.COVER_SHOW_DOWNLOADBUTTON);
        }

        updateCover(isFromEdition);
    }

    protected void updateButton() {
        Log.d(TAG, "updateButton!");
        // Without a download button nothing is recomputed, so mDownloadState and mDownloadedType
        // keep their earlier values.
        if (mCoverDownloadButton != null) {
            final boolean isTabletDownloaded =
                    ContentPackageHelper.isPublicationDownloaded(mContentPackageId,
                            TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized,
                            getActivity());
            final boolean isReplicaDownloaded =
                    ContentPackageHelper.isPublicationDownloaded(mContentPackageId,
                            TWDownloadHelper.DownloadMode.DownloadModePDF, getActivity());

            TWPreferencesHelper.getPreferedReaderVersion(getActivity());
            // The replica (PDF) check comes first, so when both versions are on disk the recorded
            // type is PDF.
            if (isReplicaDownloaded) {
                mDownloadState = DownloadState.DOWNLOADED;
                mDownloadedType = TWDownloadHelper.DownloadMode.DownloadModePDF;
                mCoverDownloadButton.setText(R.string.read);
            } else if (isTabletDownloaded) {
                mDownloadState = DownloadState.DOWNLOADED;
                mDownloadedType = TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
                mCoverDownloadButton.setText(R.string.read);
            } else {
                mDownloadState = DownloadState.NOT_DOWNLOADED;
                mCoverDownloadButton.setText(R.string.kiosque_download);
            }

            Typeface type = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.default_font));
            mCoverDownloadButton.setTypeface(type);
        }
    }

    //Click on the cover download button
    protected final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When something is downloaded, the preferred version opens if it is the one on disk,
            // otherwise the other reader opens. For example, a tablet-optimized preference with
            // only PDF on disk calls openReplicaReader.
            if (mDownloadState == DownloadState.DOWNLOADED) {

                final TWDownloadHelper.DownloadMode preferedReaderVersion =
                        TWPreferencesHelper.getPreferedReaderVersion(getActivity());

                switch (preferedReaderVersion) {
                    case DownloadModePDF: {
                        if (mDownloadedType == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                            mListener.openReplicaReader();
                        } else {
                            mListener.openOrDownloadNextGenReaderFromCover();
                        }
                        break;
                    }
                    case DownloadModeTabletOptimized:
                        if (mDownloadedType == TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized) {
                            mListener.openOrDownloadNextGenReaderFromCover();
                        } else {
                            mListener.openReplicaReader();
                        }
                        break;
                    // Any other preferred mode leaves the click with no effect.
                    default:
                        break;
                }
            } else {
                // The package is looked up by the stored id; its publication date goes into the
                // analytics event below.
                final ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
                if (TWAnalyticsManager.getInstance(getActivity()).hasAnalytics()) {
                    // The click event is sent only when analytics is configured, and before any
                    // download decision is made.
                    HashMap<String, Object> values = new HashMap<String, Object>();
                    values.put("tag", "Ouverture");
                    values.put("name", "Telechargement");
                    values.put("type", "action");
                    values.put("edition", TWPreferencesHelper.getDownloadToken(getActivity()));
                    values.put("date", contentPackage.getContentPackagePublicationDate());
                    TWAnalyticsManager.getInstance(getActivity()).sendClick(values);
                }
                // Check if main publications are downloaded for
                // a given content package
                final boolean hasToMainPublicationDownloaded =
                        ContentPackageHelper.mainPdfPublicationDownloaded(contentPackage,
                                getActivity());
                final boolean hasTabMainPublicationDownloaded =
                        ContentPackageHelper.mainTOPublicationDownloaded(contentPackage,
                                getActivity());

                // Both checks have already run, so the non-short-circuit OR gives the same result
                // as ||. If either main publication is on disk, the main publication for the
                // preferred mode is fetched instead of starting a full download.
                if (hasToMainPublicationDownloaded | hasTabMainPublicationDownloaded) {
                    // We need to download the other version
                    final TWDownloadHelper.DownloadMode preferedReaderVersion =
                            TWPreferencesHelper.getPreferedReaderVersion(getActivity());
                    ContentPackagePublication mainPublication =
                            ContentPackageHelper.mainPublicationForContentPackage(
                                    mContentPackageId, preferedReaderVersion, getActivity());
                    if (null != mainPublication) {
                        if (mListener != null) {
                            mListener.downloadPublicationWithId(mainPublication.getPublicationID());
                        }
                    } else {
                        // With no publication for the preferred mode, the toast names the missing
                        // version: if the PDF is on disk, the tablet version is reported
                        // unavailable; otherwise the paper version is.
                        if (hasToMainPublicationDownloaded) {
                            new TWToast(getActivity(), R.string.tablet_version_not_available)
                                    .show();
                        } else {
                            new TWToast(getActivity(), R.string.paper_version_not_available)
                                    .show();
                        }
                    }
                } else {
                    // No Publication has been downloaded
                    if (mListener != null) {
                        // Neither main publication is on disk, so the host starts the package's
                        // download; without a listener the click does nothing.
                        mListener.startDownload();
                    }
                }
            }
        }
    };

    /**
     * Values written by updateButton and read by the click listener to choose between reading and
     * downloading.
     */
    protected enum DownloadState {
        DOWNLOADED,
        NOT_DOWNLOADED
    }
}
