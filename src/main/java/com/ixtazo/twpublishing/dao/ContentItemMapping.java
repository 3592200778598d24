package com.ixtazo.twpublishing.dao;

/**
 * Links a page content item (an enrichment zone on a page) to a related content item of the same
 * publication.
 */
public class ContentItemMapping {

    /** Null until the row is inserted; SQLite then assigns it. */
    private Long id;
    private long PublicationPageContentItemID;
    private long PublicationID;
    private long ContentItemID;

    public ContentItemMapping() {
    }

    public ContentItemMapping(Long id, long PublicationPageContentItemID, long PublicationID, long ContentItemID) {
        this.id = id;
        this.PublicationPageContentItemID = PublicationPageContentItemID;
        this.PublicationID = PublicationID;
        this.ContentItemID = ContentItemID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getPublicationPageContentItemID() {
        return PublicationPageContentItemID;
    }

    public void setPublicationPageContentItemID(long PublicationPageContentItemID) {
        this.PublicationPageContentItemID = PublicationPageContentItemID;
    }

    public long getPublicationID() {
        return PublicationID;
    }

    public void setPublicationID(long PublicationID) {
        this.PublicationID = PublicationID;
    }

    public long getContentItemID() {
        return ContentItemID;
    }

    public void setContentItemID(long ContentItemID) {
        this.ContentItemID = ContentItemID;
    }

}
