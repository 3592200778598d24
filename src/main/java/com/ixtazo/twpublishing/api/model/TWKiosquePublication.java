/*
 * Immutable description of one publication listing entry, tied to a content package ID. It is
 * built either from explicit values or by copying a remote publication entry together with a
 * separately supplied package ID. asContentPackage turns it into a ContentPackage, and toString
 * lists every field.
 */
package com.ixtazo.twpublishing.api.model;

import com.ixtazo.twpublishing.dao.ContentPackage;

import java.util.Date;

public class TWKiosquePublication {

    public final long contentPackageId;
    public final long publicationId;
    public final long thumbnailPublicationPageId;
    public final String publicationName;
    public final String publicationType;
    public final String publicationTitleFormat;
    public final int priority;

    public TWKiosquePublication(long contentPackageId,
                                long publicationId,
                                long thumbnailPublicationPageId,
                                String publicationName,
                                String publicationType,
                                String publicationTitleFormat,
                                int priority) {
        this.contentPackageId = contentPackageId;
        this.publicationId = publicationId;
        this.thumbnailPublicationPageId = thumbnailPublicationPageId;
        this.publicationName = publicationName;
        this.publicationType = publicationType;
        this.publicationTitleFormat = publicationTitleFormat;
        this.priority = priority;
    }

    /**
     * The content package ID comes from the caller, not from the remote object. Every other field
     * is copied one to one.
     */
    public TWKiosquePublication(long contentPackageId, TWKiosquePublicationsRemoteObject.Publication remotePublicationObject){
        this.contentPackageId = contentPackageId;
        this.publicationId = remotePublicationObject.publicationId;
        this.thumbnailPublicationPageId = remotePublicationObject.thumbnailPublicationPageId;
        this.publicationName = remotePublicationObject.publicationName;
        this.publicationType = remotePublicationObject.publicationType;
        this.publicationTitleFormat = remotePublicationObject.publicationTitleFormat;
        this.priority = remotePublicationObject.priority;
    }

    @Override
    public String toString() {
        return "Publication{" +
                "contentPackageId=" + contentPackageId +
                ", publicationId=" + publicationId +
                ", thumbnailPublicationPageId=" + thumbnailPublicationPageId +
                ", publicationName='" + publicationName + '\'' +
                ", publicationType='" + publicationType + '\'' +
                ", publicationTitleFormat='" + publicationTitleFormat + '\'' +
                ", priority=" + priority +
                '}';
    }

    /**
     * Builds a new ContentPackage that carries only the ID, name, format and thumbnail page. The
     * publication date is the current time, not anything from the publication, and publicationId,
     * type and priority are dropped. The thumbnail ID is cast to int, so values past
     * Integer.MAX_VALUE wrap: 2147483648 becomes -2147483648.
     */
    public ContentPackage asContentPackage() {
        ContentPackage contentPackage = new ContentPackage();
        contentPackage.setContentPackageID(contentPackageId);
        contentPackage.setContentPackagePublicationDate(new Date());
        contentPackage.setContentPackageFormat(this.publicationTitleFormat);
        contentPackage.setContentPackageName(this.publicationName);
        contentPackage.setThumbnailPublicationPageID((int) this.thumbnailPublicationPageId);
        return contentPackage;
    }
}
