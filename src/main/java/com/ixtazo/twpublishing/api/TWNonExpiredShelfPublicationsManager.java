/*
 * Holds an app-wide, in-memory list of non-expired shelf publications and refreshes it from the
 * server. refreshNonExpiredShelfPublications first tells the change listener that an update
 * started. It then downloads through TWNonExpiredShelfPublicationsDownloaderHelper and later
 * either replaces the list and reports an update, or reports a failure. Only one change listener
 * is kept at a time.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.dao.ContentPackage;

import java.util.ArrayList;
import java.util.List;

public class TWNonExpiredShelfPublicationsManager {
    /**
     * Starts empty. Each successful refresh assigns a new list rather than changing the old one.
     */
    private ArrayList<TWNonExpiredShelfPublicationObject> mNonExpiredShelfPublicaitons;
    private Context mContext;
    private NonExpiredShelfPublicationsChangeListener mListener;

    private TWNonExpiredShelfPublicationsManager(Context context) {
        this.mContext = context;
        mNonExpiredShelfPublicaitons = new ArrayList<>();
    }

    private static TWNonExpiredShelfPublicationsManager mInstance;

    /**
     * Created lazily on first use. The context from that first call is kept for every later
     * download, and contexts passed afterwards are ignored.
     */
    public static final TWNonExpiredShelfPublicationsManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TWNonExpiredShelfPublicationsManager(context);
        }
        return mInstance;
    }

    /**
     * Returns the list object itself. After a refresh, a reference obtained earlier still holds
     * the previous contents.
     */
    public ArrayList<TWNonExpiredShelfPublicationObject> getNonExpiredShelfPublications() {
        return mNonExpiredShelfPublicaitons;
    }

    /**
     * Linear search by id that converts the first matching publication. Returns null when no entry
     * matches, including when the list is empty.
     */
    public ContentPackage getAsContentPackage(long contentPackageId){
        if(mNonExpiredShelfPublicaitons != null){
            for (TWNonExpiredShelfPublicationObject publication : mNonExpiredShelfPublicaitons){
                if(publication.contentPackageId == contentPackageId){
                    return publication.asContentPackage();
                }
            }
        }
        return null;
    }

    public void refreshNonExpiredShelfPublications() {

        TWNonExpiredShelfPublicationsDownloaderHelper helper = new TWNonExpiredShelfPublicationsDownloaderHelper(mContext);
        helper.setNonExpiredShelfPublicationsDownloadHelperListener(new TWNonExpiredShelfPublicationsDownloaderHelper.onNonExpiredShelfPublicationsDownloadHelperListener() {
            @Override
            public void onNonExpiredShelfPublicationsDownloadFinished(List<TWNonExpiredShelfPublicationObject> resultObject) {
                // Replaced with a new list before the contents are added, so stale entries never
                // mix with new ones.
                mNonExpiredShelfPublicaitons = new ArrayList<>();
                if (resultObject != null) {
                    mNonExpiredShelfPublicaitons.addAll(resultObject);
                    if (mListener != null) {
                        mListener.onNonExpiredShelfPublicationsUpdated();
                    }
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                if (mListener != null) {
                    mListener.onNonExpiredShelfPublicationsUpdateFailed(exception);
                }
            }
        });
        // Started always fires before the request. Because the download is asynchronous, Updated
        // or UpdateFailed arrives later, on the main thread.
        if (mListener != null) {
            mListener.onNonExpiredShelfPublicationsUpdateStarted();
        }
        helper.downloadContentPackageList();
    }

    public void setNonExpiredShelfPublicationsChangeListener(NonExpiredShelfPublicationsChangeListener listener) {
        this.mListener = listener;

    }

    /**
     * Failure callbacks may receive a null exception when the download returned no list and no
     * exception was captured.
     */
    public interface NonExpiredShelfPublicationsChangeListener {
        void onNonExpiredShelfPublicationsUpdated();

        void onNonExpiredShelfPublicationsUpdateStarted();

        void onNonExpiredShelfPublicationsUpdateFailed(TWApiException exception);
    }

}
