package com.ixtazo.twpublishing.ui.flanderstoday.data;

/**
 * One teaser: an article of the content package with the id of its image.
 */
public class TeaserPage {

    private int ArticleImageID;
    private long ContentID;
    private long PublicationID;
    private int PageNumber;
    private String Title;
    private String Introduction;

    public int getArticleImageID() {
        return ArticleImageID;
    }

    @Override
    public String toString() {
        return "TeaserPage{ArticleImageID=" + ArticleImageID + ", ContentID=" + ContentID + ", Title=" + Title + "}";
    }
}
