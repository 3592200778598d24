package com.ixtazo.twpublishing.api.model;

import android.content.Context;

import java.util.ArrayList;

/**
 * The channel's subscription products, kept as one Gson string in the "channelProducts" setting.
 */
public class TWChannelProducts {

    private ArrayList<TWChannelProduct> channelProducts;

    public TWChannelProducts() {
    }

    /**
     * Never null: a stored value without products gives an empty list.
     */
    public ArrayList<TWChannelProduct> getChannelProducts(Context context) {
        return channelProducts != null ? channelProducts : new ArrayList<TWChannelProduct>();
    }

    public void setChannelProducts(ArrayList<TWChannelProduct> channelProducts) {
        this.channelProducts = channelProducts;
    }
}
