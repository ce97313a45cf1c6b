package com.google.android.gms.common;

/**
 * Stand-in for the Play services result codes (the Play services library is not served by the
 * registries this build uses): only the codes the app compares with.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
