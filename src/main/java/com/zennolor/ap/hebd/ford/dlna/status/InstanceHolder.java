/*
 * Keeps one eagerly created instance, returned by getInstance; it has no fields.
 */
package com.zennolor.ap.hebd.ford.dlna.status;

public class InstanceHolder {
    private static final String TAG = "b";
    private static InstanceHolder instance = new InstanceHolder();

    public static InstanceHolder getInstance() {
        return instance;
    }
}
