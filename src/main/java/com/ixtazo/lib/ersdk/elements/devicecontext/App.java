package com.ixtazo.lib.ersdk.elements.devicecontext;

/**
 * The app part of the device context.
 */
public class App {

    public String appInstanceReference;

    public String appName;

    public String appVersion;

}
