/*
 * A publication subclass that copies another publication's values and adds one boolean flag,
 * isGeneratedFromNonExpiredShelfPublicationObject. The flag starts false and changes only through
 * its setter.
 */
package com.ixtazo.twpublishing.dao;

public class ContentPackagePublicationExtendedForNonExpiredShelf extends ContentPackagePublication {

    private static final String TAG = ContentPackagePublicationExtendedForNonExpiredShelf.class.getSimpleName();

    private boolean isGeneratedFromNonExpiredShelfPublicationObject;

    /**
     * Copies field values through the setters and reuses the source's session, so the copy can
     * resolve its package and pages and can use update or delete. Cached relations are not copied;
     * they load again on first use.
     */
    public ContentPackagePublicationExtendedForNonExpiredShelf(ContentPackagePublication originalObject) {
        setPublicationID(originalObject.getPublicationID());
        setPublicationName(originalObject.getPublicationName());
        setPublicationThumbnail(originalObject.getPublicationThumbnail());
        setPublicationPosition(originalObject.getPublicationPosition());
        setPublicationType(originalObject.getPublicationType());
        setPublicationTitleFormat(originalObject.getPublicationTitleFormat());
        setTextAvailable(originalObject.getTextAvailable());
        setImagesAvailable(originalObject.getImagesAvailable());
        setOptional(originalObject.getOptional());
        setNumberOfPages(originalObject.getNumberOfPages());
        setTimestamp(originalObject.getTimestamp());
        setDownloaded(originalObject.getDownloaded());
        setRead(originalObject.getRead());
        setContentPackageID(originalObject.getContentPackageID());
        setShelfDate(originalObject.getShelfDate());
        __setDaoSession(originalObject.__getDaoSession());
    }

    public ContentPackagePublicationExtendedForNonExpiredShelf() {
        super();
    }

    public boolean isGeneratedFromNonExpiredShelfPublicationObject() {
        return isGeneratedFromNonExpiredShelfPublicationObject;
    }

    public void setGeneratedFromNonExpiredShelfPublicationObject(boolean generatedFromNonExpiredShelfPublicationObject) {
        isGeneratedFromNonExpiredShelfPublicationObject = generatedFromNonExpiredShelfPublicationObject;
    }
}
