package com.zennolor.ap.hebd.ford.ui.utility;

/**
 * コールバック・バンドル
 */
public class Callbacks {
    /**
     * Receives an integer result from a StringRequester request.
     */
    public interface IntCallback {
        void onResult(int result);
    }

    public interface StringRequester {
        void requestOne(String msg, IntCallback callback);
        void requestMany(String[] captions, IntCallback callback);
    }

    /** Receives the result of a permission request: 0 (PERMISSION_GRANTED) when all are granted. */
    public interface PermissionCallback extends IntCallback {
    }
}
