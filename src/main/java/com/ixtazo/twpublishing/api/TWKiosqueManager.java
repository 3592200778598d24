/*
 * Keeps the in-memory list of kiosque publications in a process-wide singleton and rebuilds it
 * from the server on request. refreshKiosquePublications tells the listener an update started,
 * then runs TWKiosquePublicationsDownloaderHelper. Its callback flattens each remote package's
 * publications into TWKiosquePublication entries sorted by descending priority. The list is
 * replaced only when the server hash is null or differs from the last one seen. The getter returns
 * the live list, so callers see it cleared and refilled on the next change.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.api.model.TWKiosquePublication;
import com.ixtazo.twpublishing.api.model.TWKiosquePublicationsRemoteObject;
import com.ixtazo.twpublishing.dao.ContentPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Class manages and contains all the publications within the kiosque.
 */
public class TWKiosqueManager {


    /**
     * Created on the first getInstance call and kept for the process. The context passed on that
     * first call is the one used for every later download.
     */
    private static TWKiosqueManager mInstance;
    private ArrayList<TWKiosquePublication> mKiosquePublicaitons;
    private Context mContext;
    private String mCurrentHash;
    private KiosqueChangeListener mListener;

    private TWKiosqueManager(Context context) {
        mContext = context;
        mKiosquePublicaitons = new ArrayList<>();
    }

    /**
     * Get singleton instance of {@link TWKiosqueManager}
     * @param context - current context
     * @return instance of current kiosqueManger
     */
    public static final TWKiosqueManager getInstance(Context context){
        if (mInstance == null) {
            mInstance = new TWKiosqueManager(context);
        }
        return mInstance;
    }

    public ArrayList<TWKiosquePublication> getKiosquePublicaitons(){
        return mKiosquePublicaitons;
    }

    /**
     * Linear search that returns the first publication with a matching package id, converted
     * through asContentPackage, or null when none matches.
     */
    public ContentPackage getAsContentPackage(long contentPackageId){
        if (mKiosquePublicaitons!=null){
            for(TWKiosquePublication kiosquePublication: mKiosquePublicaitons){
                if (kiosquePublication.contentPackageId == contentPackageId){
                    return kiosquePublication.asContentPackage();
                }
            }
        }

        return null;
    }

    public void refreshKiosquePublications() {
        final TWKiosquePublicationsDownloaderHelper downloadHelper = new TWKiosquePublicationsDownloaderHelper(mContext);
        downloadHelper.setOnKiosquePublicationsDownloaderHelper(new TWKiosquePublicationsDownloaderHelper.onKiosquePublicationsDownloaderHelper() {
            @Override
            public void onKiosquePublicationsDownloadFinished(TWKiosquePublicationsRemoteObject kiosquePublicationsObject) {
                if (kiosquePublicationsObject != null) {
                    String hash = kiosquePublicationsObject.kiosqueHash;

                    // A null hash always forces a rebuild. An unchanged hash leaves the list alone
                    // and sends no onKiosqueUpdated, so the listener only hears of real changes.
                    if ((hash == null) || (!hash.equals(mCurrentHash))) {
                        mCurrentHash = kiosquePublicationsObject.kiosqueHash;
                        // Clear the current contentpackage list
                        mKiosquePublicaitons.clear();
                        // Null package or publication entries are skipped. Each publication
                        // becomes its own entry carrying its package's id, so one package can
                        // appear several times.
                        for (TWKiosquePublicationsRemoteObject.KiosquePublication kiosquePublication : kiosquePublicationsObject.kiosquePublicationsList) {
                            if (kiosquePublication != null) {
                                for (TWKiosquePublicationsRemoteObject.Publication publicationRemoteObject : kiosquePublication.publications) {
                                    if (publicationRemoteObject != null) {
                                        mKiosquePublicaitons.add(new TWKiosquePublication(kiosquePublication.contentPackageId, publicationRemoteObject));
                                    }
                                }
                            }
                        }
                        // Returning 1 when lhs has the lower priority puts higher priorities
                        // first; for example, priorities 2, 5, 3 sort to 5, 3, 2. Collections.sort
                        // is stable, so equal priorities keep their parsed order.
                        Collections.sort(mKiosquePublicaitons, new Comparator<TWKiosquePublication>() {
                            @Override
                            public int compare(TWKiosquePublication lhs, TWKiosquePublication rhs) {
                                // Highest priority first
                                return lhs.priority < rhs.priority ? 1 :
                                        (lhs.priority > rhs.priority ? -1 : 0);
                            }
                        });
                        if (mListener != null) {
                            mListener.onKiosqueUpdated();
                        }
                    }
                }
            }

            @Override
            public void onApiException(TWApiException apiException) {
                if (mListener != null) {
                    mListener.onKiosqueUpdateFailed(apiException);
                }
            }

        });
        // Started is sent before the download task is launched, so it reaches the listener ahead
        // of the result callback.
        if (mListener != null) {
            mListener.onKiosqueUpdateStarted();
        }
        downloadHelper.downloadKiosqueList();
    }

    public void setKisoqueChangeListener(KiosqueChangeListener listener){
        this.mListener = listener;
    }


    public interface KiosqueChangeListener {
        public void onKiosqueUpdateStarted();
        public void onKiosqueUpdated();
        public void onKiosqueUpdateFailed(TWApiException exception);
    }

}
