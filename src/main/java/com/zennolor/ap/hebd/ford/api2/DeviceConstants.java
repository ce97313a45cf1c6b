package com.zennolor.ap.hebd.ford.api2;

/**
 * Device id values that the requests share.
 */
public class DeviceConstants {
    /** The id that a screen holds while no recorder is chosen. */
    public static final String DEFAULT_DEVICE_ID = "";
}
