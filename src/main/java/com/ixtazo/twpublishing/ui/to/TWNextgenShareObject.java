/*
 * Plain mutable holder for one shared article: each setter stores its argument as given, with no
 * parsing, checking or copying, and each getter returns the stored reference. Fields start null,
 * so a value whose setter never ran reads back as null.
 */
package com.ixtazo.twpublishing.ui.to;

/**
 * Article to share, as sent by the HTML5 reader's "nextgenSharing" message. Every value is kept
 * as the text the page sent.
 */
public class TWNextgenShareObject {

    /**
     * No field is required by this class before the object is handed on, so readers of any field
     * must allow for null.
     */
    private String mContentPackageID;
    private String mPublicationID;
    private String mPageNumber;
    private String mPublicationDate;
    private String mContentId;
    private String mTitle;
    private String mIntro;
    private String mImageUrl;
    private String mImageFileName;

    public String getContentPackageID() {
        return mContentPackageID;
    }

    public void setContentPackageID(String contentPackageID) {
        mContentPackageID = contentPackageID;
    }

    public String getPublicationID() {
        return mPublicationID;
    }

    public void setPublicationID(String publicationID) {
        mPublicationID = publicationID;
    }

    public String getPageNumber() {
        return mPageNumber;
    }

    /**
     * The page number stays text, so an empty or non-numeric value is kept exactly as the page
     * sent it.
     */
    public void setPageNumber(String pageNumber) {
        mPageNumber = pageNumber;
    }

    public void setPublicationDate(String publicationDate) {
        mPublicationDate = publicationDate;
    }

    public String getContentId() {
        return mContentId;
    }

    public void setContentId(String contentId) {
        mContentId = contentId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getIntro() {
        return mIntro;
    }

    public void setIntro(String intro) {
        mIntro = intro;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setImageFileName(String imageFileName) {
        mImageFileName = imageFileName;
    }
}
