package com.ixtazo.twpublishing.api.model;

import java.util.ArrayList;

/**
 * A titled group of brands on the brand choice screen.
 */
public class TWBrandProductCategory {

    public String label;
    public ArrayList<TWBrandProductBrand> brands;
}
