/*
 * Persists a device capability list string in the private "DeviceCapabilityList" preferences file,
 * using the application instance as context.
 */
package com.zennolor.ap.hebd.ford.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.zennolor.app.hebd.ford.ForDigaApplication;

public class CapabilityStore {
    private static void putCapabilityList(Context context, String capabilityList) {
        SharedPreferences prefs = context.getSharedPreferences("DeviceCapabilityList", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        // commit() writes synchronously, so the value is stored before saveCapabilityList returns.
        prefs.edit().putString("DEVICE_CAPABILITY_LIST", capabilityList).commit();
    }

    public static void saveCapabilityList(String capabilityList) {
        putCapabilityList(ForDigaApplication.getInstance(), capabilityList);
    }
}
