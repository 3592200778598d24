/*
 * Plain data holder for one page's enrichments: a publication page id, a list of
 * TWEnrichmentObject entries and a tablet flag. Each value is set and read through its own getter
 * and setter, with no checks and no copying of the list.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import java.util.ArrayList;

public class TWEnrichmentObjects {
    private int pubPageId;
    private ArrayList<TWEnrichmentObject> enrichments;
    private boolean  isTablet;

    public ArrayList<TWEnrichmentObject> getEnrichments() {
        return enrichments;
    }

    public void setEnrichments(ArrayList<TWEnrichmentObject> enrichments) {
        this.enrichments = enrichments;
    }

    public int getPubPageId() {
        return pubPageId;
    }

    public void setPubPageId(int pubPageId) {
        this.pubPageId = pubPageId;
    }

    public boolean isTablet() {
        return isTablet;
    }

    public void setTablet(boolean isPhone) {
        this.isTablet = isPhone;
    }
}
