/*
 * Holds one content item's text, metadata and link fields, including an optional ContentID that
 * ties it to a Content row, and offers a single check for whether its HTML body is present.
 */
package com.ixtazo.twpublishing.dao;

public class ContentItem {

    /**
     * Primitive key, so it is never null; ContentItemDao writes the SQLite row id back into it
     * after an insert.
     */
    private long ContentItemId;
    /**
     * Must be set before the item is saved, because ContentItemDao binds it without a null check
     * into a NOT NULL column.
     */
    private String ContentType;
    private String Title;
    private String SubTitle;
    private String ShortText;
    private String IntroText;
    private String HtmlText;
    private String Author;
    private String ContentItemUrl;
    private String Byline;
    private String ExternalContentItemReference;
    /**
     * Boxed Long, so an item with no owning Content keeps null. ContentItemDao stores that as SQL
     * NULL and filters on this value when loading a Content's items.
     */
    private Long ContentID;

    /**
     * Leaves ContentItemId at 0 and every other field null.
     */
    public ContentItem() {
    }

    public ContentItem(long ContentItemId) {
        this.ContentItemId = ContentItemId;
    }

    /**
     * The argument list puts ContentID before ExternalContentItemReference, the same order as
     * cursor columns 10 and 11 in ContentItemDao.readEntity. The order of the assignments inside
     * does not matter.
     */
    public ContentItem(long ContentItemId, String ContentType, String Title, String SubTitle, String ShortText, String IntroText, String HtmlText, String Author, String ContentItemUrl, String Byline, Long ContentID, String ExternalContentItemReference) {
        this.ContentItemId = ContentItemId;
        this.ContentType = ContentType;
        this.Title = Title;
        this.SubTitle = SubTitle;
        this.ShortText = ShortText;
        this.IntroText = IntroText;
        this.HtmlText = HtmlText;
        this.Author = Author;
        this.ContentItemUrl = ContentItemUrl;
        this.Byline = Byline;
        this.ExternalContentItemReference = ExternalContentItemReference;
        this.ContentID = ContentID;
    }

    public long getContentItemId() {
        return ContentItemId;
    }

    public void setContentItemId(long ContentItemId) {
        this.ContentItemId = ContentItemId;
    }

    public String getContentType() {
        return ContentType;
    }

    public void setContentType(String ContentType) {
        this.ContentType = ContentType;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    public String getSubTitle() {
        return SubTitle;
    }

    public void setSubTitle(String SubTitle) {
        this.SubTitle = SubTitle;
    }

    public String getShortText() {
        return ShortText;
    }

    public void setShortText(String ShortText) {
        this.ShortText = ShortText;
    }

    public String getIntroText() {
        return IntroText;
    }

    public void setIntroText(String IntroText) {
        this.IntroText = IntroText;
    }

    public String getHtmlText() {
        return HtmlText;
    }

    public void setHtmlText(String HtmlText) {
        this.HtmlText = HtmlText;
    }

    public String getAuthor() {
        return Author;
    }

    public void setAuthor(String Author) {
        this.Author = Author;
    }

    public String getContentItemUrl() {
        return ContentItemUrl;
    }

    public void setContentItemUrl(String ContentItemUrl) {
        this.ContentItemUrl = ContentItemUrl;
    }

    public String getByline() {
        return Byline;
    }

    public void setByline(String Byline) {
        this.Byline = Byline;
    }

    public String getExternalContentItemReference() {
        return ExternalContentItemReference;
    }

    public void setExternalContentItemReference(String ExternalContentItemReference) {
        this.ExternalContentItemReference = ExternalContentItemReference;
    }

    public Long getContentID() {
        return ContentID;
    }

    public void setContentID(Long ContentID) {
        this.ContentID = ContentID;
    }

    /**
     * True for null or an empty string. A body of only whitespace, such as " ", has length 1 and
     * so counts as not empty.
     */
    public boolean hasEmptyHtmlBody(){
        return (HtmlText == null || HtmlText.length() == 0);
    }

}
