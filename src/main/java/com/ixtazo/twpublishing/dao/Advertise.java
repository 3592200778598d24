/*
 * Holds the values of a single advertisement as mutable fields, with one getter and one setter per
 * field. Nothing is checked or derived, so each value read back is exactly the last one set or
 * passed to a constructor.
 */
package com.ixtazo.twpublishing.dao;

public class Advertise {
    /**
     * Primitive long, so an instance made with the no-argument constructor reports an ID of 0,
     * never null, until setAdvertiseID is called.
     */
    private long AdvertiseID;
    /**
     * Boxed Integer rather than int, so a missing duration stays null; callers that unbox the
     * result of getDuration into an int must check for null first.
     */
    private Integer Duration;
    private String UrlPortrait;
    private String UrlLandscape;
    /**
     * Stored as free text; no set of allowed values is enforced here.
     */
    private String Type;
    private String Url;
    private String BodyXhtml;
    private String BodyXhtmlPortrait;
    /**
     * Independent of TrackingUrl; neither setter touches the other field.
     */
    private String TrackerUrl;
    private String TrackingUrl;
    private String CampaignName;
    private String BackgroundColor;
    private String UrlPortraitClickThrough;

    /**
     * Leaves every field at its default: AdvertiseID 0 and all other fields null.
     */
    public Advertise() {
    }

    /**
     * Sets only the ID; the twelve other fields stay null until their setters run.
     */
    public Advertise(long AdvertiseID) {
        this.AdvertiseID = AdvertiseID;
    }

    /**
     * Copies each argument into the field of the same name with no checks. Many of the arguments
     * are adjacent Strings, so a caller that passes two of them in the wrong order still compiles
     * and stores the swapped values.
     */
    public Advertise(long AdvertiseID, Integer Duration, String UrlPortrait, String UrlLandscape, String Type, String Url, String BodyXhtml, String BodyXhtmlPortrait, String TrackerUrl, String TrackingUrl, String CampaignName, String BackgroundColor, String UrlPortraitClickThrough) {
        this.AdvertiseID = AdvertiseID;
        this.Duration = Duration;
        this.UrlPortrait = UrlPortrait;
        this.UrlLandscape = UrlLandscape;
        this.Type = Type;
        this.Url = Url;
        this.BodyXhtml = BodyXhtml;
        this.BodyXhtmlPortrait = BodyXhtmlPortrait;
        this.TrackerUrl = TrackerUrl;
        this.TrackingUrl = TrackingUrl;
        this.CampaignName = CampaignName;
        this.BackgroundColor = BackgroundColor;
        this.UrlPortraitClickThrough = UrlPortraitClickThrough;
    }

    public long getAdvertiseID() {
        return AdvertiseID;
    }

    public void setAdvertiseID(long AdvertiseID) {
        this.AdvertiseID = AdvertiseID;
    }

    public Integer getDuration() {
        return Duration;
    }

    public void setDuration(Integer Duration) {
        this.Duration = Duration;
    }

    public String getUrlPortrait() {
        return UrlPortrait;
    }

    public void setUrlPortrait(String UrlPortrait) {
        this.UrlPortrait = UrlPortrait;
    }

    public String getUrlLandscape() {
        return UrlLandscape;
    }

    public void setUrlLandscape(String UrlLandscape) {
        this.UrlLandscape = UrlLandscape;
    }

    public String getType() {
        return Type;
    }

    public void setType(String Type) {
        this.Type = Type;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String Url) {
        this.Url = Url;
    }

    public String getBodyXhtml() {
        return BodyXhtml;
    }

    public void setBodyXhtml(String BodyXhtml) {
        this.BodyXhtml = BodyXhtml;
    }

    public String getBodyXhtmlPortrait() {
        return BodyXhtmlPortrait;
    }

    public void setBodyXhtmlPortrait(String BodyXhtmlPortrait) {
        this.BodyXhtmlPortrait = BodyXhtmlPortrait;
    }

    public String getTrackerUrl() {
        return TrackerUrl;
    }

    public void setTrackerUrl(String TrackerUrl) {
        this.TrackerUrl = TrackerUrl;
    }

    public String getTrackingUrl() {
        return TrackingUrl;
    }

    public void setTrackingUrl(String TrackingUrl) {
        this.TrackingUrl = TrackingUrl;
    }

    public String getCampaignName() {
        return CampaignName;
    }

    public void setCampaignName(String CampaignName) {
        this.CampaignName = CampaignName;
    }

    public String getBackgroundColor() {
        return BackgroundColor;
    }

    public void setBackgroundColor(String BackgroundColor) {
        this.BackgroundColor = BackgroundColor;
    }

    public String getUrlPortraitClickThrough() {
        return UrlPortraitClickThrough;
    }

    public void setUrlPortraitClickThrough(String UrlPortraitClickThrough) {
        this.UrlPortraitClickThrough = UrlPortraitClickThrough;
    }

}
