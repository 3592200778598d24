package com.ixtazo.twpublishing.model;

/**
 * The CDN URL patterns of one download (GetDownloadCredentials), filled by Gson. xmlPattern holds
 * %XML_NAME%, pdfPattern %PUBPAGE_ID%, previewPattern %SIZENAME% and %PUBPAGE_ID%, imagePattern
 * %SIZENAME% and %IMAGE_ID%.
 */
public class DownloadCredentials {
    public String xmlPattern;
    public String pdfPattern;
    public String previewPattern;
    public String imagePattern;
}
