package com.ixtazo.twpublishing.dao;

import de.greenrobot.dao.DaoException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Page entity. Its related contents and content items load lazily through the attached DaoSession
 * and are cached on this object.
 */
public class PublicationPage {

    /** Not-null value. */
    private long PublicationPageID;
    private int PageNumber;
    private String PageLabel;
    private String PagePositionType;
    private String ExternalPageReference;
    private String PageCategory;
    private Boolean PDFDownloaded;
    private String Template;
    private String Timestamp;
    private long PublicationID;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PublicationPageDao myDao;

    /**
     * null means not loaded yet, or reset. The getters query the database only while these are
     * null.
     */
    private List<PublicationPageContent> pagecontent;
    private List<PublicationPageContentItem> pageContentItems;

    public PublicationPage() {
    }

    public PublicationPage(long PublicationPageID) {
        this.PublicationPageID = PublicationPageID;
    }

    public PublicationPage(long PublicationPageID, int PageNumber, String PageLabel, String PagePositionType, String ExternalPageReference, String PageCategory, Boolean PDFDownloaded, String Template, String Timestamp, long PublicationID) {
        this.PublicationPageID = PublicationPageID;
        this.PageNumber = PageNumber;
        this.PageLabel = PageLabel;
        this.PagePositionType = PagePositionType;
        this.ExternalPageReference = ExternalPageReference;
        this.PageCategory = PageCategory;
        this.PDFDownloaded = PDFDownloaded;
        this.Template = Template;
        this.Timestamp = Timestamp;
        this.PublicationID = PublicationID;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, update and refresh then throw DaoException.
        myDao = daoSession != null ? daoSession.getPublicationPageDao() : null;
    }

    /** Not-null value. */
    public long getPublicationPageID() {
        return PublicationPageID;
    }

    public void setPublicationPageID(long PublicationPageID) {
        this.PublicationPageID = PublicationPageID;
    }

    public int getPageNumber() {
        return PageNumber;
    }

    public void setPageNumber(int PageNumber) {
        this.PageNumber = PageNumber;
    }

    public String getPageLabel() {
        return PageLabel;
    }

    public void setPageLabel(String PageLabel) {
        this.PageLabel = PageLabel;
    }

    public String getPagePositionType() {
        return PagePositionType;
    }

    public void setPagePositionType(String PagePositionType) {
        this.PagePositionType = PagePositionType;
    }

    public String getExternalPageReference() {
        return ExternalPageReference;
    }

    public void setExternalPageReference(String ExternalPageReference) {
        this.ExternalPageReference = ExternalPageReference;
    }

    public String getPageCategory() {
        return PageCategory;
    }

    public void setPageCategory(String PageCategory) {
        this.PageCategory = PageCategory;
    }

    public Boolean getPDFDownloaded() {
        return PDFDownloaded;
    }

    public void setPDFDownloaded(Boolean PDFDownloaded) {
        this.PDFDownloaded = PDFDownloaded;
    }

    public String getTemplate() {
        return Template;
    }

    public void setTemplate(String Template) {
        this.Template = Template;
    }

    public String getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(String Timestamp) {
        this.Timestamp = Timestamp;
    }

    public long getPublicationID() {
        return PublicationID;
    }

    public void setPublicationID(long PublicationID) {
        this.PublicationID = PublicationID;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<PublicationPageContent> getPagecontent() {
        // The detached check applies only to the first load. A list already cached is still
        // returned after the session is cleared.
        if (pagecontent == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PublicationPageContentDao targetDao = daoSession.getPublicationPageContentDao();
            pagecontent = targetDao._queryPublicationPage_Pagecontent(PublicationPageID);
            // Sorts the loaded list in place by ascending order. For example, orders 2, 0, 1
            // become 0, 1, 2. Collections.sort is stable, so equal orders keep their query order.
            Collections.sort(pagecontent, new Comparator<PublicationPageContent>() {
                @Override
                public int compare(PublicationPageContent lhs, PublicationPageContent rhs) {
                    // Compares with < and > rather than subtracting, which could overflow for
                    // orders far apart.
                    return lhs.getOrder() < rhs.getOrder() ? -1 : lhs.getOrder() > rhs.getOrder() ? 1 : 0;
                }
            });
        }
        // Returns the cached list itself, so every caller sees the same instance until
        // resetPagecontent.
        return pagecontent;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPagecontent() {
        // Call after changing PublicationPageContent rows for this page, otherwise the old sorted
        // list keeps being returned.
        pagecontent = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<PublicationPageContentItem> getPageContentItems() {
        if (pageContentItems == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PublicationPageContentItemDao targetDao = daoSession.getPublicationPageContentItemDao();
            // Unlike getPagecontent, this list is left in query order and is not sorted.
            pageContentItems = targetDao._queryPublicationPage_PageContentItems(PublicationPageID);
        }
        return pageContentItems;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPageContentItems() {
        pageContentItems = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    @Override
    public String toString() {
        // Shows only the page number and id, with no relation lists, so printing never triggers a
        // query.
        return "PublicationPage{" +
                "PageNumber=" + PageNumber +
                ", PublicationPageID=" + PublicationPageID +
                '}';
    }
}
