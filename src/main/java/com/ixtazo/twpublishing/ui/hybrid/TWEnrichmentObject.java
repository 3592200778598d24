package com.ixtazo.twpublishing.ui.hybrid;

import com.ixtazo.twpublishing.dao.ContentItem;

import java.util.ArrayList;

/**
 * One enrichment on a page: its rectangle (in newspaper units) and its content items. Serialised with
 * Gson inside TWEnrichmentObjects; the reader reads the keys startX, startY, width, height and types.
 */
public class TWEnrichmentObject {
    private int startX;
    private int startY;
    private int width;
    private int height;
    private ArrayList<ContentItem> types;
    private int publicationPageContentItemId;
    private int publicationPageContentId;

    public int getStartX() {
        return startX;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }

    public int getStartY() {
        return startY;
    }

    public void setStartY(int startY) {
        this.startY = startY;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public ArrayList<ContentItem> getContentItems() {
        return types;
    }

    public void setContentItems(ArrayList<ContentItem> contentItems) {
        this.types = contentItems;
    }

    public int getPublicationPageContentItemId() {
        return publicationPageContentItemId;
    }

    public void setPublicationPageContentItemId(int publicationPageContentItemId) {
        this.publicationPageContentItemId = publicationPageContentItemId;
    }

    public void setPublicationPageContentId(int publicationPageContentId) {
        this.publicationPageContentId = publicationPageContentId;
    }
}
