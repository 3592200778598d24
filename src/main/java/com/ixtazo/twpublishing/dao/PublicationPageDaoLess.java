/*
 * Wraps a PublicationPage so its page number can be changed without touching the wrapped entity.
 * The number lives in the wrapper's own field, filled once by create. Every other getter and
 * setter, along with delete, update and refresh, forwards to the wrapped instance. Because update
 * and delete act on the wrapped entity, a page number set on the wrapper never reaches the
 * database.
 */
package com.ixtazo.twpublishing.dao;

import java.util.List;

public class PublicationPageDaoLess extends PublicationPage {
    /**
     * Holds the page number for this wrapper alone; no method copies it back to innerObject.
     */
    private int PageNumberNotSynced;
    /**
     * Set only by create; an instance made with new keeps it null, and every forwarding method
     * then throws NullPointerException.
     */
    private PublicationPage innerObject;

    @Override
    public void setPageNumber(int PageNumber) {
        this.PageNumberNotSynced = PageNumber;
    }

    @Override
    public int getPageNumber() {
        return PageNumberNotSynced;
    }


    /**
     * Copies the wrapped page's current number into the local field; after this, a page number
     * change on either object is not seen by the other.
     */
    public static PublicationPageDaoLess create(PublicationPage p) {
        PublicationPageDaoLess pageLess = new PublicationPageDaoLess();
        pageLess.innerObject = p;
        pageLess.setPageNumber(p.getPageNumber());
        return pageLess;
    }

    @Override
    public String toString() {
        // Shows the local page number next to the wrapped entity's ID.
        return "PublicationPageDaoLess{" +
                "PageNumber=" + getPageNumber() +
                ", PublicationPageID=" + getPublicationPageID() +
                '}';
    }

    @Override
    public void __setDaoSession(DaoSession daoSession) {
        // The session is given to the wrapped entity, which carries out the relationship and
        // persistence calls forwarded below.
        innerObject.__setDaoSession(daoSession);
    }

    @Override
    public void setPublicationPageID(long PublicationPageID) {
        innerObject.setPublicationPageID(PublicationPageID);
    }

    @Override
    public long getPublicationPageID() {
        return innerObject.getPublicationPageID();
    }

    @Override
    public String getPageLabel() {
        return innerObject.getPageLabel();
    }

    @Override
    public void setPageLabel(String PageLabel) {
        innerObject.setPageLabel(PageLabel);
    }

    @Override
    public String getPagePositionType() {
        return innerObject.getPagePositionType();
    }

    @Override
    public void setPagePositionType(String PagePositionType) {
        innerObject.setPagePositionType(PagePositionType);
    }

    @Override
    public String getExternalPageReference() {
        return innerObject.getExternalPageReference();
    }

    @Override
    public void setExternalPageReference(String ExternalPageReference) {
        innerObject.setExternalPageReference(ExternalPageReference);
    }

    @Override
    public String getPageCategory() {
        return innerObject.getPageCategory();
    }

    @Override
    public void setPageCategory(String PageCategory) {
        innerObject.setPageCategory(PageCategory);
    }

    @Override
    public Boolean getPDFDownloaded() {
        return innerObject.getPDFDownloaded();
    }

    @Override
    public void setPDFDownloaded(Boolean PDFDownloaded) {
        innerObject.setPDFDownloaded(PDFDownloaded);
    }

    @Override
    public String getTemplate() {
        return innerObject.getTemplate();
    }

    @Override
    public void setTemplate(String Template) {
        innerObject.setTemplate(Template);
    }

    @Override
    public String getTimestamp() {
        return innerObject.getTimestamp();
    }

    @Override
    public void setTimestamp(String Timestamp) {
        innerObject.setTimestamp(Timestamp);
    }

    @Override
    public long getPublicationID() {
        return innerObject.getPublicationID();
    }

    @Override
    public void setPublicationID(long PublicationID) {
        innerObject.setPublicationID(PublicationID);
    }

    @Override
    public synchronized List<PublicationPageContent> getPagecontent() {
        // Relationship lists are loaded and reset on the wrapped entity; the synchronized modifier
        // here locks the wrapper, not the inner object.
        return innerObject.getPagecontent();
    }

    @Override
    public synchronized void resetPagecontent() {
        innerObject.resetPagecontent();
    }

    @Override
    public synchronized List<PublicationPageContentItem> getPageContentItems() {
        return innerObject.getPageContentItems();
    }

    @Override
    public synchronized void resetPageContentItems() {
        innerObject.resetPageContentItems();
    }

    @Override
    public void delete() {
        innerObject.delete();
    }

    @Override
    public void update() {
        // Saves the wrapped entity, including its own page number rather than the wrapper's local
        // one.
        innerObject.update();
    }

    @Override
    public void refresh() {
        innerObject.refresh();
    }
}
