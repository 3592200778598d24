/*
 * Plain data holder for one PUBLICATION_PAGE_CONTENT_ITEM row. PublicationPageContentItemDao fills
 * it through the full constructor or the setters, and the class does no I/O and keeps no session
 * itself. Its primitive fields map to NOT NULL columns, and its four Integer box fields map to
 * nullable ones.
 */
package com.ixtazo.twpublishing.dao;

/**
 * An extra content item placed on a page (an enrichment zone). The box fields are nullable; the
 * related items are found through ContentItemMapping.
 */
public class PublicationPageContentItem {

    /** Not-null value. */
    private long PublicationPageContentItemID;
    /**
     * The parent page's ID, which the DAO's to-many query matches against when listing a page's
     * items.
     */
    private long PublicationPageID;
    private int ContentItemID;
    private int ContentID;
    /**
     * A null value here leaves the START_X column NULL, because the DAO skips binding it.
     */
    private Integer StartX;
    private Integer StartY;
    private Integer Width;
    private Integer Height;
    private int PublicationID;

    /**
     * Leaves the primitive fields at 0 and the box fields null until setters run.
     */
    public PublicationPageContentItem() {
    }

    /**
     * The argument order follows the Properties ordinals, which is the order in which readEntity
     * passes the cursor columns.
     */
    public PublicationPageContentItem(long PublicationPageContentItemID, long PublicationPageID, int ContentItemID, int ContentID, Integer StartX, Integer StartY, Integer Width, Integer Height, int PublicationID) {
        this.PublicationPageContentItemID = PublicationPageContentItemID;
        this.PublicationPageID = PublicationPageID;
        this.ContentItemID = ContentItemID;
        this.ContentID = ContentID;
        this.StartX = StartX;
        this.StartY = StartY;
        this.Width = Width;
        this.Height = Height;
        this.PublicationID = PublicationID;
    }

    /** Not-null value. */
    public long getPublicationPageContentItemID() {
        return PublicationPageContentItemID;
    }

    /**
     * Also called by the DAO's updateKeyAfterInsert to store the rowId after an insert.
     */
    public void setPublicationPageContentItemID(long PublicationPageContentItemID) {
        this.PublicationPageContentItemID = PublicationPageContentItemID;
    }

    public long getPublicationPageID() {
        return PublicationPageID;
    }

    public void setPublicationPageID(long PublicationPageID) {
        this.PublicationPageID = PublicationPageID;
    }

    public int getContentItemID() {
        return ContentItemID;
    }

    public void setContentItemID(int ContentItemID) {
        this.ContentItemID = ContentItemID;
    }

    public int getContentID() {
        return ContentID;
    }

    public void setContentID(int ContentID) {
        this.ContentID = ContentID;
    }

    public Integer getStartX() {
        return StartX;
    }

    public void setStartX(Integer StartX) {
        this.StartX = StartX;
    }

    public Integer getStartY() {
        return StartY;
    }

    public void setStartY(Integer StartY) {
        this.StartY = StartY;
    }

    public Integer getWidth() {
        return Width;
    }

    public void setWidth(Integer Width) {
        this.Width = Width;
    }

    public Integer getHeight() {
        return Height;
    }

    public void setHeight(Integer Height) {
        this.Height = Height;
    }

    public int getPublicationID() {
        return PublicationID;
    }

    public void setPublicationID(int PublicationID) {
        this.PublicationID = PublicationID;
    }

}
