package com.ixtazo.twpublishing.api.model;

import org.json.JSONObject;

/**
 * One replica interstitial advert of an array answer, kept with its JSON so the adverts can be
 * sorted by page before they are parsed.
 */
public class TWTempAdvertise {

    private final JSONObject jsonObject;
    private final int page;

    /** A missing or non-numeric "page" counts as page 0. */
    public TWTempAdvertise(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        this.page = jsonObject.optInt("page");
    }

    public int getPage() {
        return page;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
