package com.ixtazo.twpublishing.event;

/**
 * Posted on the EventBus when a download was free for a logged-out user; freeDownloads is the
 * allowance (free downloads plus credits) including this download.
 */
public class FreeDownloadEvent {

    public final int freeDownloads;

    public FreeDownloadEvent(int freeDownloads) {
        this.freeDownloads = freeDownloads;
    }
}
