package com.treasuredata.android;

/**
 * Stand-in for the TreasureData upload callback.
 */
public interface TDCallback {
    void onSuccess();

    void onError(String errorCode, Exception e);
}
