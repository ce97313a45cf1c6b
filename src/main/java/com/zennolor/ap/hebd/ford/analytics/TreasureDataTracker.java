/*
 * Sends screen and event records to Treasure Data as rows in the "diga_app_log_android" table of
 * the default database, uploading after each record. trackEvent maps the known entry keys to
 * column names. upload drops the record unless a user id and an advertising id have been set;
 * otherwise it adds the identifiers and the shared custom dimensions. markSessionEnd sets a flag
 * that the next upload consumes to end the current Treasure Data session and start a new one.
 */
package com.zennolor.ap.hebd.ford.analytics;

import android.content.Context;

import com.treasuredata.android.TDCallback;
import com.treasuredata.android.TreasureData;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.model.KeyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TreasureDataTracker
{
    private TreasureData client;
    private Context context;
    private String databaseName;
    private String userId;
    private String deviceId;
    private String adId;

    private static boolean sessionStarted;
    private static boolean pendingEnd;

    private static TreasureDataTracker INSTANCE = new TreasureDataTracker();

    public static TreasureDataTracker getInstance()
    {
        return INSTANCE;
    }

    private TreasureDataTracker()
    {
        databaseName = "cmj_prod_db";
        userId = null;
        deviceId = null;
        adId = null;
        context = ForDigaApplication.getInstance();

        TreasureData.setSessionTimeoutMilli(0L);
        TreasureData.initializeApiEndpoint("https://tokyo.in.treasuredata.com");
        TreasureData.initializeEncryptionKey("YOUR_ENCRYPTION_KEY");

        client = new TreasureData(ForDigaApplication.getInstance(), "YOUR_TREASURE_DATA_API_KEY");
        client.setDefaultDatabase(databaseName);
        client.startSession("diga_app_log_android");
        client.enableAutoAppendUniqId();
        client.enableAutoAppendModelInformation();
        client.enableAutoAppendAppInformation();
        client.enableAutoAppendLocaleInformation();
        client.enableAutoRetryUploading();
    }

    /**
     * Nothing is sent for an empty record, a missing or empty user id, a user id of "0", or a
     * missing or empty advertising id. The device id is optional and is added only when set.
     */
    private void upload(Map<String, Object> data)
    {
        if (data == null)
            return;
        else if (data.size() == 0)
            return;

        if (userId == null || userId.isEmpty())
        {
            return;
        }
        else if (userId.equals("0"))
        {
            return;
        }
        data.put("cpc_usr_id", userId);

        if (adId == null || adId.isEmpty())
        {
            return;
        }

        data.put("ad_id", adId);

        if (deviceId != null)
        {
            data.put("device_id", deviceId);
        }

        // This runs before addEvent, so any session restart it triggers happens before this event
        // is queued.
        addCustomDimensions(data);

        client.addEvent("diga_app_log_android", data);

        TreasureDataCallback callback = new TreasureDataCallback(data);

        // Each record queues its event and then asks the client to upload everything queued;
        // errors are only printed.
        client.uploadEvents(callback);
    }

    private class TreasureDataCallback implements TDCallback
    {
        private Map<String, Object> data;

        private TreasureDataCallback(Map<String, Object> data)
        {
            this.data = data;
        }

        @Override
        public void onSuccess()
        {
        }

        @Override
        public void onError(String s, Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the single entry so it goes through the same key mapping. Only a "screen" key produces
     * a screen column; other keys are mapped like event fields.
     */
    public void track(KeyValue entry)
    {
        ArrayList<KeyValue> entries = new ArrayList<KeyValue>();
        entries.add(entry);
        trackEvent(entries);
    }

    public void setUserId(String userId)
    {
        this.userId = userId;

    }

    public void trackEvent(ArrayList<KeyValue> entries)
    {
        Map<String, Object> data = new HashMap<>();

        // Keys other than screen, category, action, label and value are ignored. The value entry
        // must be a Long and the text entries Strings, or the casts throw.
        for (KeyValue entry : entries)
        {
            if ("screen".equals(entry.getKey()) == true)
            {
                data.put("screen_name", (String) entry.getValue());
            }
            else if ("category".equals(entry.getKey()) == true)
            {
                data.put("event_category", (String) entry.getValue());
            }
            else if ("action".equals(entry.getKey()) == true)
            {
                data.put("event_action", (String) entry.getValue());
            }
            else if ("label".equals(entry.getKey()) == true)
            {
                // A JSON label is stored as its serialized text, and a label of any other type
                // adds no column.
                Object labelObj = entry.getValue();

                if (labelObj instanceof String)
                    data.put("event_label", (String) labelObj);
                else if (labelObj instanceof JSONObject)
                    data.put("event_label", ((JSONObject) labelObj).toString());
                else
                    continue;
            }
            else if ("value".equals(entry.getKey()) == true)
            {
                data.put("event_value", (Long) entry.getValue());
            }
        }

        upload(data);
    }

    public void addCustomDimensions(Map<String, Object> data)
    {
        String cdKey;
        ArrayList<AnalyticsTracker.Entry> entries;

        // The first upload of the process, and the first after each markSessionEnd, restart the
        // Treasure Data session before the dimensions are added.
        if (consumeNewSession() == true)
        {
            flush();
        }

        entries = AnalyticsTracker.getEntries();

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

            switch (entry.getId())
            {
                case 1:
                    cdKey = "cd_member_status";
                    break;
                case 2:
                    cdKey = "cd_selected_device";
                    break;
                case 3:
                    cdKey = "cd_setting_status";
                    break;
                case 4:
                    cdKey = "cd_smapho_detail";
                    break;
                case 5:
                    cdKey = "cd_external_storage";
                    break;
                default:
                    continue;
            }
            if (cdKey == null)
                continue;

            // Ids 1 to 5 map to the same property names the Firebase tracker uses, but values are
            // stored whole, without the 36-character cut.
            data.put(cdKey, entry.getValue());
        }
    }

    private boolean consumeNewSession()
    {
        if (sessionStarted == false)
        {
            sessionStarted = true;
            return true;
        }
        if (pendingEnd)
        {
            pendingEnd = false;
            return true;
        }
        return false;
    }



    /**
     * Ends the current session only if one exists, waits 10 ms, then always starts a new one; an
     * interrupt just cuts the wait short.
     */
    public void flush()
    {
        if (TreasureData.getSessionId(context) != null)
        {
            TreasureData.endSession(context);
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            { }
        }

        TreasureData.startSession(context);
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public void markSessionEnd()
    {
        pendingEnd = true;
    }

    public void setAdId(String adId)
    {
        this.adId = adId;
    }

}
