/*
 * Holds one placement of a content record on a publication page: the ids of its page, publication
 * and content, an optional box given by start coordinates and size, and an order value.
 * PublicationPage.getPagecontent loads these for a page and sorts them by getOrder in ascending
 * order. Equality depends on the content id alone.
 */
package com.ixtazo.twpublishing.dao;

public class PublicationPageContent {

    /** Not-null value. */
    private long PublicationPageContentID;
    /**
     * The only field that equals compares.
     */
    private int ContentID;
    private int PublicationID;
    /**
     * These coordinates and the size below are boxed so that an unknown position or size stays
     * null instead of reading as 0; callers must check for null before unboxing.
     */
    private Integer StartX;
    private Integer StartY;
    private Integer Width;
    private Integer Height;
    private long PublicationPageID;

    /** order on page */
    private int Order;

    public PublicationPageContent() {
    }

    public PublicationPageContent(long PublicationPageContentID) {
        this.PublicationPageContentID = PublicationPageContentID;
    }

    public PublicationPageContent(long PublicationPageContentID, int ContentID, int PublicationID, Integer StartX, Integer StartY, Integer Width, Integer Height, long PublicationPageID, int Order) {
        this.PublicationPageContentID = PublicationPageContentID;
        this.ContentID = ContentID;
        this.Order = Order;
        this.PublicationID = PublicationID;
        this.StartX = StartX;
        this.StartY = StartY;
        this.Width = Width;
        this.Height = Height;
        this.PublicationPageID = PublicationPageID;
    }

    /** Not-null value. */
    public long getPublicationPageContentID() {
        return PublicationPageContentID;
    }

    public void setPublicationPageContentID(long PublicationPageContentID) {
        this.PublicationPageContentID = PublicationPageContentID;
    }

    public int getContentID() {
        return ContentID;
    }

    public void setContentID(int ContentID) {
        this.ContentID = ContentID;
    }

    public int getOrder() {
        return Order;
    }

    public void setOrder(int Order) {
        this.Order = Order;
    }

    public int getPublicationID() {
        return PublicationID;
    }

    public void setPublicationID(int PublicationID) {
        this.PublicationID = PublicationID;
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

    public long getPublicationPageID() {
        return PublicationPageID;
    }

    public void setPublicationPageID(long PublicationPageID) {
        this.PublicationPageID = PublicationPageID;
    }

    /**
     * Two placements with the same ContentID are equal even if they sit on different pages or at
     * different orders. For example, content 7 at order 1 on page 3 equals content 7 at order 2 on
     * page 9, so List.contains, indexOf and remove treat them as the same entry.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof PublicationPageContent && ((PublicationPageContent) obj).ContentID == ContentID;
    }
}
