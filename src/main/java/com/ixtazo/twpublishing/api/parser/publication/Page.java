package com.ixtazo.twpublishing.api.parser.publication;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a publicationTDM file: its id, its page template and the contents placed on it.
 */
public class Page {

    private Integer PublicationPageId;
    private PageTemplate PageTemplate;
    private List<Content> Contents = new ArrayList<Content>();

    /**
     * 
     * @return
     *     The PageTemplate
     */
    public PageTemplate getPageTemplate() {
        return PageTemplate;
    }

    @Override
    public String toString() {
        return "Page{" +
                "PublicationPageId=" + PublicationPageId +
                ", PageTemplate=" + (PageTemplate != null ? PageTemplate.getName() : null) +
                '}';
    }

    /**
     * The layout a page uses, for example "Puzzles".
     */
    public static class PageTemplate {

        private String Name;

        /**
         * 
         * @return
         *     The Name
         */
        public String getName() {
            return Name;
        }

    }

}
