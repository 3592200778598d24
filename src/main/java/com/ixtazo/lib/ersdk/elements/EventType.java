package com.ixtazo.lib.ersdk.elements;

/**
 * The type of a tracked event; its name is passed to the javascript SDK.
 */
public enum EventType {

    /**
     * The reader's current view: the bundle, publication, pages and articles in view.
     */
    VIEWSTATE

}
