package com.ixtazo.twpublishing.dao;

/**
 * One content (an article) of a publication. Its items live in CONTENT_ITEM under the same
 * ContentID.
 */
public class Content {

    /** Not-null value. */
    private long ContentID;
    private int PublicationID;
    private String Category;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    public Content() {
    }

    public Content(long ContentID, int PublicationID, String Category) {
        this.ContentID = ContentID;
        this.PublicationID = PublicationID;
        this.Category = Category;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    /** Not-null value. */
    public long getContentID() {
        return ContentID;
    }

    public void setContentID(long ContentID) {
        this.ContentID = ContentID;
    }

    public int getPublicationID() {
        return PublicationID;
    }

    public void setPublicationID(int PublicationID) {
        this.PublicationID = PublicationID;
    }

    public String getCategory() {
        return Category;
    }

    public void setCategory(String Category) {
        this.Category = Category;
    }

}
