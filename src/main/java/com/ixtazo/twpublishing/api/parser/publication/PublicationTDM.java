package com.ixtazo.twpublishing.api.parser.publication;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of an HTML5 edition's publicationTDM-*.json: its pages in reading order. The download
 * drops "Puzzles" pages and writes the model back, so only the fields held here are kept then.
 */
public class PublicationTDM {

    private List<Page> Pages = new ArrayList<Page>();

    /**
     * 
     * @return
     *     The Pages
     */
    public List<Page> getPages() {
        return Pages;
    }

    /**
     * 
     * @param Pages
     *     The Pages
     */
    public void setPages(List<Page> Pages) {
        this.Pages = Pages;
    }

}
