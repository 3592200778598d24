package com.ixtazo.twpublishing.api.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * A next-gen (HTML5 edition) interstitial advert. The list is written with Gson to the edition's
 * interstitial.json, with the redirector's keys plus the local image file name.
 */
public class TWAdvertise {

    @SerializedName("id")
    private String id;
    @SerializedName("page")
    private int page;
    @SerializedName("src")
    private String src;
    @SerializedName("src_portrait")
    private String srcPortrait;
    @SerializedName("bodyXhtml")
    private String bodyXhtml;
    @SerializedName("html5")
    private String html5;
    @SerializedName("url")
    private String url;
    @SerializedName("tracker")
    private String tracker;
    @SerializedName("trackingUrl")
    private String trackingUrl;
    /** Name of the downloaded portrait image inside the edition's content directory. */
    @SerializedName("imagePortraitFilename")
    private String imagePortraitFilename;

    /**
     * Reads one entry of the NextGenInterstitial answer. Missing keys stay null (page 0).
     */
    public TWAdvertise(JSONObject json) {
        id = json.optString("id", null);
        page = json.optInt("page");
        src = json.optString("src", null);
        srcPortrait = json.optString("src_portrait", null);
        bodyXhtml = json.optString("bodyXhtml", null);
        html5 = json.optString("html5", null);
        url = json.optString("url", null);
        tracker = json.optString("tracker", null);
        trackingUrl = json.optString("trackingUrl", null);
        imagePortraitFilename = "interstitial-" + id + "-portrait.jpg";
    }

    public String getImagePortraitFilename() {
        return imagePortraitFilename;
    }
}
