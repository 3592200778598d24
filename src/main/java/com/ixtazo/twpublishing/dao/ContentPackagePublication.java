/*
 * Holds one publication row for greenDAO, plus its links to a parent content package and to its
 * pages. The DAO fills the fields from a cursor. When the DAO attaches the object, it hands it a
 * session through __setDaoSession. getContentPackage, getPages, delete, update and refresh all
 * rely on that session, and each throws DaoException while it is null. The package and the page
 * list are loaded lazily and cached in fields. Besides the column values, the class reports
 * whether the shelf date is still in the future, and defines equality on the publication and
 * package IDs.
 */
package com.ixtazo.twpublishing.dao;

import de.greenrobot.dao.DaoException;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * An entity which represents a publication.
 */
public class ContentPackagePublication {

    public static final String PUBLICATION_TYPE_MAIN = "Main";

    private long PublicationID;
    private String PublicationName;
    private int PublicationThumbnail;
    private int PublicationPosition;
    private String PublicationType;
    private String PublicationTitleFormat;
    private boolean TextAvailable;
    private boolean ImagesAvailable;
    private boolean Optional;
    private int NumberOfPages;
    private String Timestamp;
    /**
     * Boxed so it can hold null, which the DAO writes as a NULL column and reads back as null,
     * distinct from false.
     */
    private Boolean Downloaded;
    private boolean Read;
    private long ContentPackageID;
    private String ShelfDate;
    /**
     * May hold a negative value, but getLastPage reports any negative as 0.
     */
    private int LastPage;

    /** Used for active entity operations. */
    private transient ContentPackagePublicationDao myDao;

    /**
     * Set together with myDao by __setDaoSession; null means the entity is detached.
     */
    private transient DaoSession daoSession;

    // KEEP FIELDS - put your custom fields here
    private String publicationDate;

    // KEEP FIELDS END

    private ContentPackage contentPackage;
    /**
     * The ContentPackageID value the cached contentPackage was loaded for; null until first
     * resolved. When it differs from the current ContentPackageID, the package is loaded again.
     */
    private Long contentPackage__resolvedKey;

    /**
     * Cached page list; null until getPages first runs, or after resetPages.
     */
    private List<PublicationPage> pages;

    public ContentPackagePublication() {
    }

    public ContentPackagePublication(long PublicationID) {
        this.PublicationID = PublicationID;
    }

    public ContentPackagePublication(long PublicationID, String PublicationName, int PublicationThumbnail, int PublicationPosition, String PublicationType, String PublicationTitleFormat, boolean TextAvailable, boolean ImagesAvailable, boolean Optional, int NumberOfPages, String Timestamp, Boolean Downloaded, boolean Read, long ContentPackageID, String ShelfDate, int LastPage) {
        this.PublicationID = PublicationID;
        this.PublicationName = PublicationName;
        this.PublicationThumbnail = PublicationThumbnail;
        this.PublicationPosition = PublicationPosition;
        this.PublicationType = PublicationType;
        this.PublicationTitleFormat = PublicationTitleFormat;
        this.TextAvailable = TextAvailable;
        this.ImagesAvailable = ImagesAvailable;
        this.Optional = Optional;
        this.NumberOfPages = NumberOfPages;
        this.Timestamp = Timestamp;
        this.Downloaded = Downloaded;
        this.Read = Read;
        this.ContentPackageID = ContentPackageID;
        this.ShelfDate = ShelfDate;
        this.LastPage = LastPage;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, update and refresh throw instead of using a
        // stale DAO.
        myDao = daoSession != null ? daoSession.getContentPackagePublicationDao() : null;
    }

    protected DaoSession __getDaoSession() {
        return daoSession;
    }

    public long getPublicationID() {
        return PublicationID;
    }

    public void setPublicationID(long PublicationID) {
        this.PublicationID = PublicationID;
    }

    public String getPublicationName() {
        return PublicationName;
    }

    public void setPublicationName(String PublicationName) {
        this.PublicationName = PublicationName;
    }

    public int getPublicationThumbnail() {
        return PublicationThumbnail;
    }

    public void setPublicationThumbnail(int PublicationThumbnail) {
        this.PublicationThumbnail = PublicationThumbnail;
    }

    public int getPublicationPosition() {
        return PublicationPosition;
    }

    public void setPublicationPosition(int PublicationPosition) {
        this.PublicationPosition = PublicationPosition;
    }

    public String getPublicationType() {
        return PublicationType;
    }

    public void setPublicationType(String PublicationType) {
        this.PublicationType = PublicationType;
    }

    public String getPublicationTitleFormat() {
        return PublicationTitleFormat;
    }

    public void setPublicationTitleFormat(String PublicationTitleFormat) {
        this.PublicationTitleFormat = PublicationTitleFormat;
    }

    public boolean getTextAvailable() {
        return TextAvailable;
    }

    public void setTextAvailable(boolean TextAvailable) {
        this.TextAvailable = TextAvailable;
    }

    public boolean getImagesAvailable() {
        return ImagesAvailable;
    }

    public void setImagesAvailable(boolean ImagesAvailable) {
        this.ImagesAvailable = ImagesAvailable;
    }

    public boolean getOptional() {
        return Optional;
    }

    public void setOptional(boolean Optional) {
        this.Optional = Optional;
    }

    public int getNumberOfPages() {
        return NumberOfPages;
    }

    public void setNumberOfPages(int NumberOfPages) {
        this.NumberOfPages = NumberOfPages;
    }

    public String getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(String Timestamp) {
        this.Timestamp = Timestamp;
    }

    public Boolean getDownloaded() {
        return Downloaded;
    }

    public void setDownloaded(Boolean Downloaded) {
        this.Downloaded = Downloaded;
    }

    public boolean getRead() {
        return Read;
    }

    public void setRead(boolean Read) {
        this.Read = Read;
    }

    // KEEP METHODS - put your custom methods here
    public int getLastPage() {
        // Clamps negatives to 0, so a stored -1 is reported as 0. The DAO binds this getter's
        // value, so a negative set here is saved as 0.
        return LastPage > 0 ? LastPage : 0;
    }

    public void setLastPage(int LastPage) {
        this.LastPage = LastPage;
    }

    public long getContentPackageID() {
        return ContentPackageID;
    }

    public void setContentPackageID(long ContentPackageID) {
        this.ContentPackageID = ContentPackageID;
    }

    public boolean hasValidShelfDate() {
        boolean hasValidShelfDate = false;
        String shelfDateAsString = getShelfDate();
        if (shelfDateAsString != null) {
            // The pattern carries no zone, so the text is read in the default time zone.
            // parse(String) may stop before the end of the text, so trailing characters do not
            // cause a failure.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                Date shelfDate = sdf.parse(shelfDateAsString);
                // Only a date strictly later than the current moment counts as valid. A date at or
                // before now, a null shelf date or unparseable text all give false.
                if (shelfDate.after(new Date())) {
                    hasValidShelfDate = true;
                }
            } catch (Exception e) {
                // A parse failure is printed and swallowed, leaving the result false.
                e.printStackTrace();
            }

        }
        return hasValidShelfDate;
    }

    public String getShelfDate() {
        return ShelfDate;
    }

    public void setShelfDate(String ShelfDate) {
        this.ShelfDate = ShelfDate;
    }
    // KEEP METHODS END

    public void setPublicationDate(String publicationDate) {
        this.publicationDate = publicationDate;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public ContentPackage getContentPackage() {
        // Resolves again whenever ContentPackageID changed after the last load. For example,
        // setContentPackageID from 3 to 4 makes the next call load package 4.
        if (contentPackage__resolvedKey == null || !contentPackage__resolvedKey.equals(ContentPackageID)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ContentPackageDao targetDao = daoSession.getContentPackageDao();
            // load can return null when no package row has this ID; that null stays cached until
            // the ID changes.
            contentPackage = targetDao.load(ContentPackageID);
            contentPackage__resolvedKey = ContentPackageID;
        }
        return contentPackage;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void setContentPackage(ContentPackage contentPackage) {
        if (contentPackage == null) {
            throw new DaoException("To-one property 'ContentPackageID' has not-null constraint; cannot set to-one to null");
        }
        this.contentPackage = contentPackage;
        // Copies the package key into the foreign key and marks it resolved, so the next
        // getContentPackage returns this object without a query.
        ContentPackageID = contentPackage.getContentPackageID();
        contentPackage__resolvedKey = ContentPackageID;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public synchronized List<PublicationPage> getPages() {
        // Synchronized so two threads do not both query and sort. The cached list itself is
        // returned, and edits to it are not persisted.
        if (pages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PublicationPageDao targetDao = daoSession.getPublicationPageDao();
            // Pages are found by this publication's PublicationID.
            pages = targetDao._queryContentPackagePublication_Pages(PublicationID);

            // Sort pages.
            Collections.sort(pages, new Comparator<PublicationPage>() {
                @Override
                public int compare(PublicationPage p1, PublicationPage p2) {
                    // Orders by page number ascending, so pages 3, 1, 2 become 1, 2, 3. Equal
                    // numbers compare as 0 and keep their order, because Collections.sort is
                    // stable.
                    return p1.getPageNumber() < p2.getPageNumber() ? -1 : p1.getPageNumber() > p2.getPageNumber() ? 1 : 0;
                }
            });
        }
        return pages;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetPages() {
        // The next getPages queries the database again.
        pages = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // delete, update and refresh all go through myDao, which is non-null only after
        // __setDaoSession received a non-null session.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets a subclass instance equal a base instance that has the same IDs.
        if (!(o instanceof ContentPackagePublication)) return false;

        ContentPackagePublication that = (ContentPackagePublication) o;

        // Two publications match only when both PublicationID and ContentPackageID agree; every
        // other field is ignored.
        if (PublicationID != that.PublicationID) return false;
        return ContentPackageID == that.ContentPackageID;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XORing its two halves, consistent with equals. For
        // example, IDs 5 and 7 give 5, then 31*5+7 = 162.
        int result = (int) (PublicationID ^ (PublicationID >>> 32));
        result = 31 * result + (int) (ContentPackageID ^ (ContentPackageID >>> 32));
        return result;
    }
    // KEEP METHODS END

}
