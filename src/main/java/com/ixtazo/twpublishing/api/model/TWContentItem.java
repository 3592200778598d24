/*
 * Serializable value object that carries one image to the image viewer inside an Intent. Only the
 * id can be set at construction; every other field is filled through setters afterwards.
 */
package com.ixtazo.twpublishing.api.model;

import java.io.Serializable;

/**
 * An image handed to the image viewer in an Intent. It is shown from its URL when online, from
 * its file name or path otherwise; the HTML text is its caption.
 */
public class TWContentItem implements Serializable {

    /**
     * A fixed serialVersionUID keeps the serialized form tied to this value rather than to a
     * computed one; changing it breaks reading data written with the old value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 when the no-argument constructor is used.
     */
    private long contentItemId;
    /**
     * Has a setter but no getter in this class.
     */
    private String contentType;
    private String contentItemUrl;
    private String contentItemPath;
    /**
     * Defaults to false, so an item counts as offline unless this is set.
     */
    private boolean onlineImage;
    private String htmlText;
    private String fileName;

    public TWContentItem() {
    }

    public TWContentItem(long contentItemId) {
        this.contentItemId = contentItemId;
    }

    public long getContentItemId() {
        return contentItemId;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentItemUrl() {
        return contentItemUrl;
    }

    public void setContentItemUrl(String contentItemUrl) {
        this.contentItemUrl = contentItemUrl;
    }

    public String getContentItemPath() {
        return contentItemPath;
    }

    public void setContentItemPath(String contentItemPath) {
        this.contentItemPath = contentItemPath;
    }

    public boolean isOnlineImage() {
        return onlineImage;
    }

    public void setOnlineImage(boolean onlineImage) {
        this.onlineImage = onlineImage;
    }

    public String getHtmlText() {
        return htmlText;
    }

    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
