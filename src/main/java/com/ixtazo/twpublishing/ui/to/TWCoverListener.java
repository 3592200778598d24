package com.ixtazo.twpublishing.ui.to;

/**
 * Implemented by the activity that hosts a TWAbstractCoverFragment.
 */
public interface TWCoverListener {

    void onCoverReady();

    void onCoverReady(boolean sendHomeEvent);

    void openReplicaReader();

    void openOrDownloadNextGenReaderFromCover();

    void downloadPublicationWithId(long publicationId);

    void startDownload();
}
