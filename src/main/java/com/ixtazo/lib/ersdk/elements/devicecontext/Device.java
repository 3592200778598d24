package com.ixtazo.lib.ersdk.elements.devicecontext;

/**
 * The device part of the device context.
 */
public class Device {

    /**
     * "phone" or "tablet"
     */
    public String deviceType;

}
