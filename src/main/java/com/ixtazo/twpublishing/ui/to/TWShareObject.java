package com.ixtazo.twpublishing.ui.to;

/**
 * Article to share, as sent by the HTML5 reader's "shareArticle" message.
 */
public class TWShareObject {

    private String mTitle;
    private String mUrl;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
