package com.ixtazo.twpublishing.api.model;

import java.util.ArrayList;

/**
 * Gson model of the Brands profile value: the brand categories shown on the brand choice screen.
 */
public class TWBrandProductCallResponse {

    public ArrayList<TWBrandProductCategory> categories;
}
