/*
 * Sends screen views and events to Google Analytics through one tracker, created in the private
 * constructor with auto activity tracking off and a dispatch period read from an integer resource.
 * Every hit goes through applyCommon. It flags a new session on the first hit and on the first hit
 * after markSessionEnd, and attaches the shared custom dimensions only when they are marked as
 * changed. Session state lives in static fields used by the single instance.
 */
package com.zennolor.ap.hebd.ford.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class GoogleTracker
{
    private static GoogleAnalytics analytics;
    private static Tracker tracker;
    private static String trackingId = "UA-XXXXXXXXX-X";
    private static GoogleTracker INSTANCE = new GoogleTracker();
    private static boolean sessionStarted;
    private static boolean pendingSessionEnd;

    public static GoogleTracker getInstance()
    {
        return INSTANCE;
    }

    private GoogleTracker()
    {
        analytics = GoogleAnalytics.getInstance(ForDigaApplication.getInstance());
        analytics.setLocalDispatchPeriod(ForDigaApplication.getInstance().getResources().getInteger(R.integer.ga_dispatchPeriod));

        tracker = analytics.newTracker(trackingId);

        tracker.enableAutoActivityTracking(false);
        tracker.enableAdvertisingIdCollection(true);
    }

    /**
     * Returns true once for the first hit of the process and once after each markSessionEnd.
     * Several markSessionEnd calls before a hit still yield only one new session.
     */
    private boolean consumeNewSession()
    {
        if (sessionStarted == false)
        {
            sessionStarted = true;
            return true;
        }
        if (pendingSessionEnd == true)
        {
            pendingSessionEnd = false;
            return true;
        }
        return false;
    }

    public void applyCommon(HitBuilders.HitBuilder builder)
    {
        if (consumeNewSession())
        {
            builder.setNewSession();
        }

        if (AnalyticsTracker.isChanged())
        {

            // When the entry list is null or empty the method returns before clearing the changed
            // flag, so the check repeats on the next hit.
            ArrayList<AnalyticsTracker.Entry> entries = AnalyticsTracker.getEntries();

            if (entries == null)
            {
                return;
            }
            else if (entries.size() == 0)
            {
                return;
            }

            for (int i = 0 ; i < entries.size() ; i++)
            {
                AnalyticsTracker.Entry entry = entries.get(i);

                // Only entries flagged by isSent are attached, each under its own id as the
                // dimension index. The flag is then cleared so each value goes out once.
                if (entry.isSent())
                {
                    builder.setCustomDimension(entry.getId(), entry.getValue());
                    entry.clearSent();
                }
            }
            AnalyticsTracker.setChanged(false);
        }
    }

    public void sendScreen(KeyValue entry)
    {
        HitBuilders.ScreenViewBuilder  builder = new HitBuilders.ScreenViewBuilder();

        // The value must be a String; the entry key is not read.
        tracker.setScreenName((String) entry.getValue());

        applyCommon(builder);

        tracker.send(builder.build());

    }
    public void sendEvent(ArrayList<KeyValue> entries)
    {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        for (KeyValue entry : entries)
        {
            if ("category".equals(entry.getKey()) == true)
            {
                builder.setCategory((String) entry.getValue());
            }
            else if ("action".equals(entry.getKey()) == true)
            {
                builder.setAction((String) entry.getValue());
            }
            else if ("label".equals(entry.getKey()) == true)
            {

                String label = null;
                Object labelObj = entry.getValue();
                // A JSON label is sent as its serialized text, and a label of any other type
                // leaves the label unset.
                if (labelObj instanceof String)
                    label = (String) labelObj;
                else if (labelObj instanceof JSONObject)
                    label = ((JSONObject) labelObj).toString();
                else
                    continue;

                builder.setLabel(label);
            }
            else if ("value".equals(entry.getKey()) == true)
            {
                builder.setValue((Long) entry.getValue());
            }
        }

        applyCommon(builder);

        tracker.send(builder.build());
    }

    public void markSessionEnd()
    {
        pendingSessionEnd = true;
    }
}
