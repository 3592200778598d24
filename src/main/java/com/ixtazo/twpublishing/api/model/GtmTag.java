/*
 * String-to-string map kept in insertion order, parsed from JSON and exposed as an Android Bundle,
 * with named getters for two keys.
 */
package com.ixtazo.twpublishing.api.model;

import android.os.Bundle;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

public class GtmTag extends LinkedHashMap<String, String> {

    /**
     * Never returns null: null input, or JSON that Gson reads as null, gives an empty tag.
     */
    public static GtmTag from(String json) {
        GtmTag gtmTag = null;
        if (json != null) {
            gtmTag = new Gson().fromJson(json, GtmTag.class);
        }

        if (gtmTag == null) {
            gtmTag = new GtmTag();
        }

        return gtmTag;
    }

    /**
     * Copies every entry as a string extra, in map order.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        for (Map.Entry<String, String> entry : entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        return bundle;
    }

    public String getCodeCoupon() {
        return get("codeCoupon");
    }

    public String getCodePromo() {
        return get("codePromo");
    }
}
