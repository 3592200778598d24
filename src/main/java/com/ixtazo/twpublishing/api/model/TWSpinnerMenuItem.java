/*
 * Pairs a TWSection with a page number string. getMenuName reads the section's name, so the
 * section must be non-null.
 */
package com.ixtazo.twpublishing.api.model;

public class TWSpinnerMenuItem {

    private TWSection section;
    private String pageNumber;

    public TWSpinnerMenuItem(TWSection menuName, String pageNumber) {
        this.section = menuName;
        this.pageNumber = pageNumber;
    }

    public String getMenuName() {
        return section.getName();
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public TWSection getSection() {
        return section;
    }
}
