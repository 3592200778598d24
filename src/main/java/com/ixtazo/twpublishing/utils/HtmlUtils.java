package com.ixtazo.twpublishing.utils;

public class HtmlUtils {

    public static final String fromHtml(String html) {
        if (html != null) {
            // Removes anything between angle brackets. Entities such as &amp; are left as they
            // are, and null is returned unchanged.
            html = html.replaceAll("<[^>]+>", "");
        }
        return html;
    }

}
