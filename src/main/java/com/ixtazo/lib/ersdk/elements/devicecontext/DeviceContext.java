package com.ixtazo.lib.ersdk.elements.devicecontext;

/**
 * Information about the app and the device, sent with each tracked event.
 */
public class DeviceContext {

    public App app;

    public Device device;

}
