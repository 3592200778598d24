package com.ixtazo.twpublishing.api.model;

/**
 * One brand: choosing it makes url the app's API URL and brandPrefix its brand prefix. url ends
 * with a slash; defaultdownloadtoken lists the brand's editions for its tile thumbnail.
 */
public class TWBrandProductBrand {

    public String label;
    public String url;
    public String defaultdownloadtoken;
    public String brandPrefix;
}
