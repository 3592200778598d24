package com.ixtazo.twpublishing.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store subscription product of this app's channel, read from the session's
 * ProductData.ChannelSubscriptionProducts. Stored with Gson inside {@link TWChannelProducts}.
 */
public class TWChannelProduct {

    /** The store's product id (sku), for example "subscription_month". */
    private String channelProductReference;
    /** The price in cents as the backend sends it, for example "499". */
    private String channelProductPrice;

    /**
     * Reads ProductReference (required) and Price (optional) from one entry of
     * ChannelSubscriptionProducts.
     */
    public TWChannelProduct(JSONObject json) throws JSONException {
        channelProductReference = json.getString("ProductReference");
        channelProductPrice = json.optString("Price", null);
    }

    public String getChannelProductReference() {
        return channelProductReference;
    }

    public String getChannelProductPrice() {
        return channelProductPrice;
    }
}
