package com.google.android.gms.common;

/**
 * Stand-in for the Play services "repairable" error.
 */
public class GooglePlayServicesRepairableException extends Exception {
    private final int connectionStatusCode;

    /**
     * Unlike Play services, whose constructor also takes the Intent that repairs the error, this
     * stub takes and keeps none.
     */
    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
