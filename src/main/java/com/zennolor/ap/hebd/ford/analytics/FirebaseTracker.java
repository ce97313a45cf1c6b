/*
 * Sends screen and event data to Firebase Analytics as Bundle parameters and mirrors the shared
 * custom dimension entries as user properties. Collection starts disabled in the private
 * constructor and is switched on inside logEvent once the application reports that no EULA update
 * is pending. logScreen and logEventParams both refresh the user properties first, then build a
 * Bundle and pass it to logEvent. Event labels that are JSON objects are flattened into the Bundle
 * by putJsonValues, which recurses through nested objects and arrays.
 */
package com.zennolor.ap.hebd.ford.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.model.KeyValue;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseTracker
{
    private FirebaseAnalytics firebase;
    private static FirebaseTracker INSTANCE = new FirebaseTracker();

    public static FirebaseTracker getInstance()
    {
        return INSTANCE;
    }

    private FirebaseTracker()
    {
        firebase = FirebaseAnalytics.getInstance(ForDigaApplication.getInstance());

        firebase.setAnalyticsCollectionEnabled(false);
        // The session timeout is in milliseconds: 180000 ms is three minutes.
        firebase.setSessionTimeoutDuration(180000L);
    }

    /**
     * Keeps only the last 36 characters, so a 40-character value loses its first 4. A null value
     * makes length throw; the exception is swallowed and the null is returned unchanged.
     */
    private String truncateKey(String key)
    {
        try
        {
            int keyLength = key.length();
            if (keyLength > 36)
                return key.substring(keyLength - 36);
        }
        catch (Exception e)
        { }


        return key;
    }

    /**
     * Prefixes the key with at most the first three characters of the parent and an underscore.
     * For example, parent "product" and key "name" give "pro_name". A null or empty parent leaves
     * the key as it is.
     */
    private String buildKey(String parent, String key)
    {
        String newKey = key;
        if (parent == null)
            return newKey;
        else if (parent.isEmpty())
            return newKey;
        else
        {
            if (parent.length() > 3)
                newKey = parent.substring(0, 3) + "_" + newKey;
            else
                newKey = parent + "_" + newKey;
            return newKey;
        }
    }

    private void putBundleString(Bundle bundle, String key, String value)
    {
        String newKey = key;

        // A key already in the bundle gets a single "_sub" suffix, so a third value under the same
        // key overwrites the "_sub" one.
        if (bundle.containsKey(key))
            newKey += "_sub";

        bundle.putString(newKey, value);
    }

    /**
     * Only String values are written. Nested objects, and the objects inside arrays, recurse with
     * their own key as the next parent rather than a combined path, so {"a":{"b":{"c":"x"}}} ends
     * up as "b_c". Numbers, booleans and non-object array elements are skipped.
     */
    private void putJsonValues(Bundle bundle, String parent, JSONObject json)
    {
        String newParent;
        Iterator<String> keys = json.keys();

        while (keys.hasNext())
        {
            String key = keys.next();
            Object object = null;
            try
            {
                object = json.get(key);
            }
            catch (JSONException e)
            {
                continue;
            }

            if (object instanceof String)
            {
                newParent = buildKey(parent, key);
                putBundleString(bundle, newParent, (String) object);
            }
            else if (object instanceof JSONObject)
            {
                putJsonValues(bundle, key, (JSONObject) object);
            }
            else if (object instanceof JSONArray)
            {
                JSONArray array = (JSONArray) object;

                for (int i = 0 ; i < array.length() ; i++)
                {
                    JSONObject arrayObject;

                    try
                    {
                        Object element = array.get(i);
                        if (!(element instanceof JSONObject))
                            continue;
                        arrayObject = (JSONObject) element;
                    }
                    catch (JSONException e)
                    {
                        continue;
                    }

                    putJsonValues(bundle, key, arrayObject);
                }
            }
        }
    }

    private void putJsonObject(Bundle bundle, JSONObject json)
    {
        putJsonValues(bundle, null, json);
    }

    public void logScreen(KeyValue entry)
    {
        sendCustomDimensions();

        Bundle eventValues = new Bundle();
        eventValues.putString(entry.getKey(), (String) entry.getValue());
        logEvent("screen_name", eventValues);
    }

    public void logEvent(String category, Bundle eventValues)
    {
        // After the constructor this class never turns collection off, so once the EULA check
        // passes, collection stays enabled for later events too.
        if (ForDigaApplication.getInstance().isEulaUpdateNeeded() == false)
        {
            firebase.setAnalyticsCollectionEnabled(true);
        }


        eventValues.putString("extend_session", "1");
    }

    public void logEventParams(ArrayList<KeyValue> entries)
    {
        sendCustomDimensions();

        Bundle eventValues = new Bundle();
        String category = null;

        for (KeyValue entry : entries)
        {
            // Only the keys category, action, label and value are recognised. The category becomes
            // the name handed to logEvent; the others become the event_action, event_label and
            // event_value parameters.
            if ("category".equals(entry.getKey()) == true)
            {
                category = (String) entry.getValue();
            }
            else if ("action".equals(entry.getKey()) == true)
            {
                eventValues.putString("event_action", (String) entry.getValue());
            }
            else if ("label".equals(entry.getKey()) == true)
            {
                Object labelObj = entry.getValue();
                if (labelObj instanceof String)
                    eventValues.putString("event_label", (String) labelObj);
                else if (labelObj instanceof JSONObject)
                    putJsonObject(eventValues, (JSONObject) labelObj);
            }
            else if ("value".equals(entry.getKey()) == true)
            {
                // The value entry must hold a Long, since the cast fails on any other type.
                eventValues.putLong("event_value", (Long) entry.getValue());
            }
        }

        // Without a category nothing is passed to logEvent, although the user properties above
        // have already been refreshed.
        if (category == null || category.isEmpty())
            return;

        logEvent(category, eventValues);
    }

    /**
     * Reads the shared entries on every call, with no changed check, and sets one user property
     * for each entry whose id is 1 to 5; other ids are skipped.
     */
    public void sendCustomDimensions()
    {
        String cdKey, cdValue;
        ArrayList<AnalyticsTracker.Entry> entries = AnalyticsTracker.getEntries();

        if (entries == null)
        {
            return;
        }
        else if (entries.size() == 0)
        {
            return;
        }

        for (AnalyticsTracker.Entry entry : entries)
        {
            cdKey = null;
            cdValue = null;

            switch (entry.getId())
            {
                case 1:
                    cdKey = "cd_member_status";
                    cdValue = entry.getValue();
                    break;
                case 2:
                    cdKey = "cd_selected_device";
                    cdValue = entry.getValue();
                    break;
                case 3:
                    cdKey = "cd_setting_status";
                    cdValue = entry.getValue();
                    cdValue = truncateKey(cdValue);
                    break;
                case 4:
                    cdKey = "cd_smapho_detail";
                    cdValue = entry.getValue();
                    break;
                case 5:
                    cdKey = "cd_external_storage";
                    cdValue = entry.getValue();
                    break;
                default:
                    continue;
            }
            if (cdKey == null)
                continue;

            firebase.setUserProperty(cdKey, cdValue);
        }
    }
}
