package com.ixtazo.twpublishing.api.model;

/**
 * A page of an HTML5 (tablet optimised) edition with the name of its page template.
 */
public class TWPublicationPage {

    private int publicationPageId;
    private String pageTemplateName;

    public int getPublicationPageId() {
        return publicationPageId;
    }

    public void setPublicationPageId(int publicationPageId) {
        this.publicationPageId = publicationPageId;
    }

    public void setPageTemplateName(String pageTemplateName) {
        this.pageTemplateName = pageTemplateName;
    }
}
