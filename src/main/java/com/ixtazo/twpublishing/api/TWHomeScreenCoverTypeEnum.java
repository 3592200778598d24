package com.ixtazo.twpublishing.api;

/**
 * The home screen cover layout of the app (TWAppManager.getHomeScreenCoverType). LANDSCAPE locks
 * tablet covers and readers to landscape.
 */
public enum TWHomeScreenCoverTypeEnum {
    PORTRAIT,
    LANDSCAPE
}
