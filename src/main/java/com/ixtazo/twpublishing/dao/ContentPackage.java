/*
 * Holds one edition row: plain fields with getters and setters, an isExpired check against the
 * current time, and a lazily loaded list of its publications. The list comes from
 * ContentPackagePublicationDao through the DaoSession that __setDaoSession attaches. Once loaded,
 * it is cached on the instance.
 */
package com.ixtazo.twpublishing.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

/**
 * An edition (content package) as listed by the backend. Its publications load lazily through
 * the attached DaoSession.
 */
public class ContentPackage {

    /** Not-null value. */
    private long ContentPackageID;
    private String ContentPackageName;
    private String ContentPackageFormat;
    private String ContentPackageStatus;
    private String ContentPackageiTunesID;
    /** The store price as the backend sends it, for example "0" or "1.99". */
    private String ContentPackagePrice;
    private String DownloadToken;
    /**
     * Either date may be null; isExpired reads only the expiration date.
     */
    private Date ContentPackagePublicationDate;
    private Date ContentPackageExpirationDate;
    /** "1" while the package is in the latest listing, "0" after a listing that lacked it. */
    private String Quality;
    /** Null means unknown; callers that read it unboxed rely on inserted rows setting it. */
    private Boolean ContentPackageDownloaded;
    /**
     * A primitive int, so it is 0 after the no-argument or ID-only constructor.
     */
    private int ThumbnailPublicationPageID;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Null until getPublications first loads it, then cached; later changes to the rows are not
     * seen through this list.
     */
    private List<ContentPackagePublication> publications;

    public ContentPackage() {
    }

    /**
     * Leaves every other field null, apart from ThumbnailPublicationPageID, which is 0.
     */
    public ContentPackage(long ContentPackageID) {
        this.ContentPackageID = ContentPackageID;
    }

    /**
     * Arguments follow the field order, with ContentPackageID first and ThumbnailPublicationPageID
     * last.
     */
    public ContentPackage(long ContentPackageID, String ContentPackageName, String ContentPackageFormat, String ContentPackageStatus, String ContentPackageiTunesID, String ContentPackagePrice, String DownloadToken, Date ContentPackagePublicationDate, Date ContentPackageExpirationDate, String Quality, Boolean ContentPackageDownloaded, int ThumbnailPublicationPageID) {
        this.ContentPackageID = ContentPackageID;
        this.ContentPackageName = ContentPackageName;
        this.ContentPackageFormat = ContentPackageFormat;
        this.ContentPackageStatus = ContentPackageStatus;
        this.ContentPackageiTunesID = ContentPackageiTunesID;
        this.ContentPackagePrice = ContentPackagePrice;
        this.DownloadToken = DownloadToken;
        this.ContentPackagePublicationDate = ContentPackagePublicationDate;
        this.ContentPackageExpirationDate = ContentPackageExpirationDate;
        this.Quality = Quality;
        this.ContentPackageDownloaded = ContentPackageDownloaded;
        this.ThumbnailPublicationPageID = ThumbnailPublicationPageID;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // getPublications needs this session to load the list.
        this.daoSession = daoSession;
    }

    /** Not-null value. */
    public long getContentPackageID() {
        return ContentPackageID;
    }

    public void setContentPackageID(long ContentPackageID) {
        this.ContentPackageID = ContentPackageID;
    }

    public String getContentPackageName() {
        return ContentPackageName;
    }

    public void setContentPackageName(String ContentPackageName) {
        this.ContentPackageName = ContentPackageName;
    }

    public String getContentPackageFormat() {
        return ContentPackageFormat;
    }

    public void setContentPackageFormat(String ContentPackageFormat) {
        this.ContentPackageFormat = ContentPackageFormat;
    }

    public String getContentPackageStatus() {
        return ContentPackageStatus;
    }

    public void setContentPackageStatus(String ContentPackageStatus) {
        this.ContentPackageStatus = ContentPackageStatus;
    }

    public String getContentPackageiTunesID() {
        return ContentPackageiTunesID;
    }

    public void setContentPackageiTunesID(String ContentPackageiTunesID) {
        this.ContentPackageiTunesID = ContentPackageiTunesID;
    }

    public String getContentPackagePrice() {
        return ContentPackagePrice;
    }

    public void setContentPackagePrice(String ContentPackagePrice) {
        this.ContentPackagePrice = ContentPackagePrice;
    }

    public String getDownloadToken() {
        return DownloadToken;
    }

    public void setDownloadToken(String DownloadToken) {
        this.DownloadToken = DownloadToken;
    }

    public Date getContentPackagePublicationDate() {
        return ContentPackagePublicationDate;
    }

    public void setContentPackagePublicationDate(Date ContentPackagePublicationDate) {
        this.ContentPackagePublicationDate = ContentPackagePublicationDate;
    }

    public Date getContentPackageExpirationDate() {
        return ContentPackageExpirationDate;
    }

    public void setContentPackageExpirationDate(Date ContentPackageExpirationDate) {
        this.ContentPackageExpirationDate = ContentPackageExpirationDate;
    }

    public String getQuality() {
        return Quality;
    }

    public void setQuality(String Quality) {
        this.Quality = Quality;
    }

    public Boolean getContentPackageDownloaded() {
        return ContentPackageDownloaded;
    }

    public void setContentPackageDownloaded(Boolean ContentPackageDownloaded) {
        this.ContentPackageDownloaded = ContentPackageDownloaded;
    }

    public int getThumbnailPublicationPageID() {
        return ThumbnailPublicationPageID;
    }

    public void setThumbnailPublicationPageID(int ThumbnailPublicationPageID) {
        this.ThumbnailPublicationPageID = ThumbnailPublicationPageID;
    }

    /**
     * True when the expiration date lies before now. A package without an expiration date is not
     * expired.
     */
    public boolean isExpired() {
        // Each call compares with a fresh Date, so the answer can change over time: an expiry date
        // of yesterday gives true and one of tomorrow gives false.
        return ContentPackageExpirationDate != null && ContentPackageExpirationDate.before(new Date());
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<ContentPackagePublication> getPublications() {
        // The method is synchronized, so two threads cannot both run the first load, and an empty
        // result is cached like any other list.
        if (publications == null) {
            if (daoSession == null) {
                // Thrown only while nothing is cached; a list loaded earlier is returned even
                // without a session.
                throw new DaoException("Entity is detached from DAO context");
            }
            ContentPackagePublicationDao targetDao = daoSession.getContentPackagePublicationDao();
            // The query is by this package's ID, and the list returned is stored and handed out as
            // it is.
            publications = targetDao._queryContentPackage_Publications(ContentPackageID);
        }
        return publications;
    }

}
