/*
 * Plain holder of one ShareArticle with public string fields, among them page data (pageThumb,
 * pageNumber) and both publicationDate and publicationDateRaw; nothing here fills or checks them.
 */
package com.ixtazo.twpublishing.model;

/**
 * The article whose values fill a sharing template (SharingTemplate.getReturnMessage).
 */
public class ShareAlert {

    public ShareArticle shareArticle;

    public static class ShareArticle {
        public String url;
        public String title;
        public String introduction;
        public String publicationDate;
        public String contentId;
        public String externalContentReference;
        public String imageId;
        public String imageFilename;
        public String pageThumb;
        public String pageNumber;
        public String publicationDateRaw;
    }
}
