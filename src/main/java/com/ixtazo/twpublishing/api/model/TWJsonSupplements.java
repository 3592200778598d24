package com.ixtazo.twpublishing.api.model;

import java.util.ArrayList;

/**
 * The supplement list sent to the HTML5 reader.
 */
public class TWJsonSupplements {

    private ArrayList<TWJsonSupplement> supplements;

    public ArrayList<TWJsonSupplement> getSupplements() {
        return supplements;
    }

    public void setSupplements(ArrayList<TWJsonSupplement> supplements) {
        this.supplements = supplements;
    }
}
