package com.ixtazo.twpublishing.ui.flanderstoday.data;

import java.util.List;

/**
 * Teaser list of a content package as the data service returns it (Gson), also saved as
 * teaser_<id>.json.
 */
public class TeaserList {

    private long ContentPackageID;
    private List<TeaserPage> TeaserPages;

    public List<TeaserPage> getTeaserPages() {
        return TeaserPages;
    }

    @Override
    public String toString() {
        return "TeaserList{ContentPackageID=" + ContentPackageID + ", TeaserPages=" + TeaserPages + "}";
    }
}
