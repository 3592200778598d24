package com.ixtazo.twpublishing.api.model;

/**
 * One supplement as the HTML5 reader receives it; Gson writes the field names as JSON keys.
 */
public class TWJsonSupplement {

    private String title;
    private boolean opened;
    /** Null when the publication's downloaded flag was never stored. */
    private Boolean downloaded;
    /** Relative to the reader's html folder, for example "../42/thumbnails/t1.jpg". */
    private String coverPath;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }
}
