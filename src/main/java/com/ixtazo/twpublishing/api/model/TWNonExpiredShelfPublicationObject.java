/*
 * Gson-mapped shelf publication entry whose fields match the capitalized JSON names. Dates stay as
 * raw strings and are not parsed here. asContentPackage converts the entry to a ContentPackage.
 */
package com.ixtazo.twpublishing.api.model;

import com.google.gson.annotations.SerializedName;
import com.ixtazo.twpublishing.dao.ContentPackage;

import java.util.Date;

public class TWNonExpiredShelfPublicationObject {

    @SerializedName("FullPdfAvailable")
    public boolean fullPdfAvailable;
    @SerializedName("PublicationDate")
    public String publicationDate ;
    @SerializedName("PublicationId")
    public long publicationId;
    @SerializedName("PublicationName")
    public String publicationName;
    @SerializedName("PublicationTitleId")
    public long publicationTitleId ; 
    @SerializedName("PublicationType")
    public String publicationType;
	@SerializedName("ShelfDate")
    public String shelfDate;
    @SerializedName("ThumbnailPublicationPageId")
    public long thumbnailPublicationPageId;
    @SerializedName("ContentPackageId")
    public long contentPackageId;

	@Override
    public String toString() {
        return "TWNonExpiredShelfPublicationObject{" +
                "fullPdfAvailable=" + fullPdfAvailable +
                ", publicationDate='" + publicationDate + '\'' +
                ", publicationId=" + publicationId +
                ", publicationName='" + publicationName + '\'' +
                ", publicationTitleId=" + publicationTitleId +
                ", publicationType='" + publicationType + '\'' +
                ", shelfDate='" + shelfDate + '\'' +
                ", thumbnailPublicationPageId=" + thumbnailPublicationPageId +
                ", contentPackageId=" + contentPackageId +
                '}';
    }

    /**
     * Sets only the ID, name and thumbnail page. Unlike TWKiosquePublication, no format is set.
     * The publication date is the current time rather than publicationDate or shelfDate. The
     * thumbnail ID is narrowed to int and wraps past Integer.MAX_VALUE.
     */
    public ContentPackage asContentPackage() {
        ContentPackage contentPackage = new ContentPackage();
        contentPackage.setContentPackageID(this.contentPackageId);
        contentPackage.setContentPackagePublicationDate(new Date());
        contentPackage.setContentPackageName(this.publicationName);
        contentPackage.setThumbnailPublicationPageID((int) this.thumbnailPublicationPageId);
        return contentPackage;
    }
}
