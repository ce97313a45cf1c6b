package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (an analytics service that is not rebuilt here): it hands out
 * trackers that keep their hits on this phone and send them nowhere.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private int dispatchPeriod;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        this.dispatchPeriod = seconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
