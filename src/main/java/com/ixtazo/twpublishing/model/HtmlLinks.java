package com.ixtazo.twpublishing.model;

import java.util.List;

/**
 * The "go to" links the HTML5 edition sends (sendLinksToClient), filled by Gson. Each link opens a
 * publication page; the colours are RGB component lists.
 */
public class HtmlLinks {

    public List<HtmlLink> htmlLinks;

    public static class HtmlLink {
        public String displayName;
        public int publicationPageId;
        public List<Integer> textColor;
        public List<Integer> bgColor;
    }
}
