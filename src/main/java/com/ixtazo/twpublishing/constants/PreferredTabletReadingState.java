package com.ixtazo.twpublishing.constants;

/**
 * How a tablet shows the replica in landscape: one page or a spread of two pages.
 */
public enum PreferredTabletReadingState {
    SINGLE_PAGE,
    DOUBLE_PAGE
}
