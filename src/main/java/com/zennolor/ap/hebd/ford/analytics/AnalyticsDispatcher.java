/*
 * Fans each analytics call out to the Google, Firebase and Treasure Data tracker singletons, which
 * it fetches once at construction. Single entries go to the screen methods and lists go to the
 * event methods. flush marks a session end for the Google and Treasure Data trackers only, and
 * identifiers reach Treasure Data alone.
 */
package com.zennolor.ap.hebd.ford.analytics;

import com.zennolor.ap.hebd.ford.model.KeyValue;

import java.util.ArrayList;

public class AnalyticsDispatcher
{
    private GoogleTracker googleTracker;
    private FirebaseTracker firebaseTracker;
    private TreasureDataTracker treasureTracker;

    public AnalyticsDispatcher()
    {
        googleTracker = GoogleTracker.getInstance();
        firebaseTracker = FirebaseTracker.getInstance();
        treasureTracker = TreasureDataTracker.getInstance();
    }

    protected void flush()
    {
        googleTracker.markSessionEnd();
        treasureTracker.markSessionEnd();
    }

    protected void track(KeyValue entry)
    {
        if (entry == null)
            return;

        googleTracker.sendScreen(entry);

        firebaseTracker.logScreen(entry);

        treasureTracker.track(entry);
    }

    protected void setDeviceId(String deviceId)
    {
        treasureTracker.setDeviceId(deviceId);
    }

    protected void setIdentifiers(String adId, String userId)
    {
        treasureTracker.setAdId(adId);
        treasureTracker.setUserId(userId);
    }

    protected void trackAll(ArrayList<KeyValue> entries)
    {
        // An empty list is dropped here, so none of the three trackers sees a hit without fields.
        if (entries == null || entries.size() <= 0)
        {
            return;
        }

        googleTracker.sendEvent(entries);

        firebaseTracker.logEventParams(entries);

        treasureTracker.trackEvent(entries);
    }
}
