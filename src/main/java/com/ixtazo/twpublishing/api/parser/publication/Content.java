package com.ixtazo.twpublishing.api.parser.publication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A mutable content item. Every field starts as null except the four lists, which start empty, and
 * the extra-properties map. The Object-typed fields take any value, so callers must check the
 * runtime type before casting.
 */
public class Content {

    private Integer ContentId;
    private Object ArticleType;
    private String Size;
    private String Section;
    private String SubSection;
    private Integer ContentPosition;
    private String PageReference;
    private Object LocationDisplayName;
    private Object Format;
    private String ExternalContentReference;
    private String Title;
    private Object SupTitle;
    private String SubTitle;
    private String Text;
    private String Introduction;
    private String ShortText;
    private String Information;
    private Object Results;
    /**
     * Getters return this list itself rather than a copy, so changes made by a caller are seen by
     * this object. A setter can replace it with null, so callers cannot rely on the initial empty
     * list.
     */
    private List<Author> Authors = new ArrayList<Author>();
    private List<Quote> Quotes = new ArrayList<Quote>();
    /**
     * The Media and AdvertisementData fields share their type's name. In an expression the field
     * name wins, so a static member of either type has to be reached through its qualified name.
     */
    private Media Media;
    private List<Object> Answers = new ArrayList<Object>();
    private List<Object> Questions = new ArrayList<Object>();
    private Object ExternalDataUrl;
    private Object RelatedContent;
    private AdvertisementData AdvertisementData;

    /**
     * Final, so it is the one map for the object's whole life. Only single entries can be added,
     * never a whole map.
     */
    private final Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The ContentId
     */
    public Integer getContentId() {
        return ContentId;
    }

    /**
     * 
     * @param ContentId
     *     The ContentId
     */
    public void setContentId(Integer ContentId) {
        this.ContentId = ContentId;
    }

    /**
     * 
     * @return
     *     The ArticleType
     */
    public Object getArticleType() {
        return ArticleType;
    }

    /**
     * 
     * @param ArticleType
     *     The ArticleType
     */
    public void setArticleType(Object ArticleType) {
        this.ArticleType = ArticleType;
    }

    /**
     * 
     * @return
     *     The Size
     */
    public String getSize() {
        return Size;
    }

    /**
     * 
     * @param Size
     *     The Size
     */
    public void setSize(String Size) {
        this.Size = Size;
    }

    /**
     * 
     * @return
     *     The Section
     */
    public String getSection() {
        return Section;
    }

    /**
     * 
     * @param Section
     *     The Section
     */
    public void setSection(String Section) {
        this.Section = Section;
    }

    /**
     * 
     * @return
     *     The SubSection
     */
    public String getSubSection() {
        return SubSection;
    }

    /**
     * 
     * @param SubSection
     *     The SubSection
     */
    public void setSubSection(String SubSection) {
        this.SubSection = SubSection;
    }

    /**
     * 
     * @return
     *     The ContentPosition
     */
    public Integer getContentPosition() {
        return ContentPosition;
    }

    /**
     * 
     * @param ContentPosition
     *     The ContentPosition
     */
    public void setContentPosition(Integer ContentPosition) {
        this.ContentPosition = ContentPosition;
    }

    /**
     * 
     * @return
     *     The PageReference
     */
    public String getPageReference() {
        return PageReference;
    }

    /**
     * 
     * @param PageReference
     *     The PageReference
     */
    public void setPageReference(String PageReference) {
        this.PageReference = PageReference;
    }

    /**
     * 
     * @return
     *     The LocationDisplayName
     */
    public Object getLocationDisplayName() {
        return LocationDisplayName;
    }

    /**
     * 
     * @param LocationDisplayName
     *     The LocationDisplayName
     */
    public void setLocationDisplayName(Object LocationDisplayName) {
        this.LocationDisplayName = LocationDisplayName;
    }

    /**
     * 
     * @return
     *     The Format
     */
    public Object getFormat() {
        return Format;
    }

    /**
     * 
     * @param Format
     *     The Format
     */
    public void setFormat(Object Format) {
        this.Format = Format;
    }

    /**
     * 
     * @return
     *     The ExternalContentReference
     */
    public String getExternalContentReference() {
        return ExternalContentReference;
    }

    /**
     * 
     * @param ExternalContentReference
     *     The ExternalContentReference
     */
    public void setExternalContentReference(String ExternalContentReference) {
        this.ExternalContentReference = ExternalContentReference;
    }

    /**
     * 
     * @return
     *     The Title
     */
    public String getTitle() {
        return Title;
    }

    /**
     * 
     * @param Title
     *     The Title
     */
    public void setTitle(String Title) {
        this.Title = Title;
    }

    /**
     * 
     * @return
     *     The SupTitle
     */
    public Object getSupTitle() {
        return SupTitle;
    }

    /**
     * 
     * @param SupTitle
     *     The SupTitle
     */
    public void setSupTitle(Object SupTitle) {
        this.SupTitle = SupTitle;
    }

    /**
     * 
     * @return
     *     The SubTitle
     */
    public String getSubTitle() {
        return SubTitle;
    }

    /**
     * 
     * @param SubTitle
     *     The SubTitle
     */
    public void setSubTitle(String SubTitle) {
        this.SubTitle = SubTitle;
    }

    /**
     * 
     * @return
     *     The Text
     */
    public String getText() {
        return Text;
    }

    /**
     * 
     * @param Text
     *     The Text
     */
    public void setText(String Text) {
        this.Text = Text;
    }

    /**
     * 
     * @return
     *     The Introduction
     */
    public String getIntroduction() {
        return Introduction;
    }

    /**
     * 
     * @param Introduction
     *     The Introduction
     */
    public void setIntroduction(String Introduction) {
        this.Introduction = Introduction;
    }

    /**
     * 
     * @return
     *     The ShortText
     */
    public String getShortText() {
        return ShortText;
    }

    /**
     * 
     * @param ShortText
     *     The ShortText
     */
    public void setShortText(String ShortText) {
        this.ShortText = ShortText;
    }

    /**
     * 
     * @return
     *     The Information
     */
    public String getInformation() {
        return Information;
    }

    /**
     * 
     * @param Information
     *     The Information
     */
    public void setInformation(String Information) {
        this.Information = Information;
    }

    /**
     * 
     * @return
     *     The Results
     */
    public Object getResults() {
        return Results;
    }

    /**
     * 
     * @param Results
     *     The Results
     */
    public void setResults(Object Results) {
        this.Results = Results;
    }

    /**
     * 
     * @return
     *     The Authors
     */
    public List<Author> getAuthors() {
        // Returns the live list, which is null if setAuthors(null) was called.
        return Authors;
    }

    /**
     * 
     * @param Authors
     *     The Authors
     */
    public void setAuthors(List<Author> Authors) {
        // The list is stored as given, not copied. Later changes to it by the caller show up here.
        this.Authors = Authors;
    }

    /**
     * 
     * @return
     *     The Quotes
     */
    public List<Quote> getQuotes() {
        return Quotes;
    }

    /**
     * 
     * @param Quotes
     *     The Quotes
     */
    public void setQuotes(List<Quote> Quotes) {
        this.Quotes = Quotes;
    }

    /**
     * 
     * @return
     *     The Media
     */
    public Media getMedia() {
        return Media;
    }

    /**
     * 
     * @param Media
     *     The Media
     */
    public void setMedia(Media Media) {
        this.Media = Media;
    }

    /**
     * 
     * @return
     *     The Answers
     */
    public List<Object> getAnswers() {
        // Answers and Questions hold untyped elements, so each element's type must be checked
        // before use.
        return Answers;
    }

    /**
     * 
     * @param Answers
     *     The Answers
     */
    public void setAnswers(List<Object> Answers) {
        this.Answers = Answers;
    }

    /**
     * 
     * @return
     *     The Questions
     */
    public List<Object> getQuestions() {
        return Questions;
    }

    /**
     * 
     * @param Questions
     *     The Questions
     */
    public void setQuestions(List<Object> Questions) {
        this.Questions = Questions;
    }

    /**
     * 
     * @return
     *     The ExternalDataUrl
     */
    public Object getExternalDataUrl() {
        return ExternalDataUrl;
    }

    /**
     * 
     * @param ExternalDataUrl
     *     The ExternalDataUrl
     */
    public void setExternalDataUrl(Object ExternalDataUrl) {
        this.ExternalDataUrl = ExternalDataUrl;
    }

    /**
     * 
     * @return
     *     The RelatedContent
     */
    public Object getRelatedContent() {
        return RelatedContent;
    }

    /**
     * 
     * @param RelatedContent
     *     The RelatedContent
     */
    public void setRelatedContent(Object RelatedContent) {
        this.RelatedContent = RelatedContent;
    }

    /**
     * Returns the live map. Callers can add or remove entries through it directly.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Adds a single entry despite the plural name. An existing name is overwritten, and HashMap
     * accepts a null name and a null value.
     */
    public void setAdditionalProperties(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public AdvertisementData getAdvertisementData() {
        return AdvertisementData;
    }

    public void setAdvertisementData(AdvertisementData advertisementData) {
        // The field is assigned without "this." because its capitalised name differs from the
        // lower-case parameter.
        AdvertisementData = advertisementData;
    }


}
