package com.google.firebase.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics (an analytics service that is not rebuilt here): it keeps the
 * collection switch, the session timeout and the user properties, and sends nothing.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private boolean collectionEnabled = true;
    private long sessionTimeoutMillis = 1800000L;
    private final Map<String, String> userProperties = new HashMap<String, String>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.collectionEnabled = enabled;
    }

    public void setSessionTimeoutDuration(long millis) {
        this.sessionTimeoutMillis = millis;
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }
}
