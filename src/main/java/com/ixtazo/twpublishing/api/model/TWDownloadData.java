/*
 * Holds one download confirmation, with its id, state and status history, in serializable form so
 * it can be kept until the server accepts it. Only the state can change after construction.
 */
package com.ixtazo.twpublishing.api.model;

import java.io.Serializable;

/**
 * A download confirmation still to be sent: kept serialized in the "saved_confirmations" setting
 * until the server accepts it.
 */
public class TWDownloadData implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored confirmations readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private int downloadId;
    /** "aborted", "confirmed" or "failed". */
    private String downloadState;
    /**
     * Java serialization of this object needs this history type to be serializable as well, or
     * writing fails with a NotSerializableException.
     */
    private DownloadPublicationStatusHistory downloadPublicationStatusHistory;

    public TWDownloadData(int downloadId, String downloadState, DownloadPublicationStatusHistory downloadPublicationStatusHistory) {
        this.downloadId = downloadId;
        this.downloadState = downloadState;
        this.downloadPublicationStatusHistory = downloadPublicationStatusHistory;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public String getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(String downloadState) {
        this.downloadState = downloadState;
    }

    public DownloadPublicationStatusHistory getDownloadPublicationStatusHistory() {
        return downloadPublicationStatusHistory;
    }

    @Override
    public String toString() {
        // The history is left out, so logs show only the id and the state.
        return "TWDownloadData{" +
                "downloadId=" + downloadId +
                ", downloadState='" + downloadState + '\'' +
                '}';
    }
}
