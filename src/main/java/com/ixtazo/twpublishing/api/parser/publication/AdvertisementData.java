/*
 * Holds two URL strings for a content item, a click-through link and a tracker link. They are set
 * through the constructor or the setters and read back unchanged.
 */
package com.ixtazo.twpublishing.api.parser.publication;

public class AdvertisementData {

    private String ClickThroughUrl;
    private String TrackerUrl;

    public AdvertisementData(String clickThroughUrl, String trackerUrl) {
        ClickThroughUrl = clickThroughUrl;
        TrackerUrl = trackerUrl;
    }

    public String getClickThroughUrl() {
        return ClickThroughUrl;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        ClickThroughUrl = clickThroughUrl;
    }

    public String getTrackerUrl() {
        return TrackerUrl;
    }

    public void setTrackerUrl(String trackerUrl) {
        TrackerUrl = trackerUrl;
    }

}
