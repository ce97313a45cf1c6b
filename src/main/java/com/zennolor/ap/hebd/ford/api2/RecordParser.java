/*
 * Builds a ParseResult from the listing, and also writes to storage as it goes. parseResponse
 * walks the devices array, and parseDevice and readTariffs turn each object into a ServiceConfig.
 * The stored capability list is only saved when the status is "OK". A recorder's JSON is only kept
 * on a saved device whose id matches.
 */
package com.zennolor.ap.hebd.ford.api2;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.CapabilityStore;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the capability listing: {"status":"OK","error_code":..,"error_msg":..,"devices":[...]},
 * one object per recorder of the account. Each recorder's object is kept on the paired device it
 * names ("deviceid") and the whole list is stored.
 */
public class RecordParser {

    /**
     * records keeps the order of the devices array and stays empty unless the status is "OK".
     */
    public class ParseResult {
        public String status;
        public String errorCode;
        public String errorMsg;
        public ArrayList<ServiceConfig> records = new ArrayList<ServiceConfig>();
    }

    public ParseResult parseResponse(ForDigaApplication application, JSONObject json) throws Exception {
        ParseResult result = new ParseResult();
        result.status = json.getString("status");
        // With a null fallback, an absent key gives null rather than a string.
        result.errorCode = json.optString("error_code", null);
        result.errorMsg = json.optString("error_msg", null);
        // Returning here skips every store, so capabilities saved by an earlier call stay as they
        // were.
        if (!"OK".equals(result.status)) {
            return result;
        }
        JSONArray devices = json.optJSONArray("devices");
        // A missing array counts as empty, so an empty list is still saved below.
        if (devices == null) {
            devices = new JSONArray();
        }
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            result.records.add(parseDevice(device));
            // A device with no matching saved entry is still added to records, but nothing is
            // stored for it.
            DeviceSettings settings = DeviceHistory.findByDeviceId(device.optString("deviceid"));
            if (settings != null) {
                settings.setDeviceCapabilityJson(device.toString());
                DeviceHistory.recordDevice(settings);
            }
        }
        // A malformed device throws before this line, which leaves the list unsaved even though
        // devices earlier in the loop were already recorded.
        CapabilityStore.saveCapabilityList(devices.toString());
        return result;
    }

    /**
     * One recorder's capability object: its name and flags, its channels and its rate tariffs.
     */
    public static ServiceConfig parseDevice(JSONObject json) throws Exception {
        ServiceConfig config = new ServiceConfig();
        config.serviceName = json.optString("name", json.optString("deviceid"));
        // Flags that are absent read as false.
        config.enabled = json.optBoolean("enabled");
        config.active = json.optBoolean("active");
        config.recordable = json.optBoolean("recordable");
        config.playable = json.optBoolean("playable");
        config.downloadable = json.optBoolean("downloadable");
        config.streaming = json.optBoolean("streaming");
        config.live = json.optBoolean("live");
        config.extended = json.optBoolean("extended");
        config.hdEnabled = json.optBoolean("hd");
        config.drmEnabled = json.optBoolean("drm");
        JSONArray channels = json.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i);
            ServiceConfig.ChannelEntry entry = new ServiceConfig.ChannelEntry();
            // Each channel must have name, number and id, and a missing one fails the whole parse.
            // "default" may be left out.
            entry.name = c.getString("name");
            entry.number = c.getInt("number");
            entry.id = c.getString("id");
            entry.isDefault = c.optBoolean("default");
            config.channels.add(entry);
        }
        readTariffs(json.optJSONArray("tariffs"), config.tariffs);
        readTariffs(json.optJSONArray("extra_tariffs"), config.extraTariffs);
        return config;
    }

    /**
     * Appends without clearing, and a null array adds nothing. Each tariff needs a code and a
     * numeric rate, or the call throws.
     */
    private static void readTariffs(JSONArray array, ArrayList<ServiceConfig.Tariff> into) throws Exception {
        for (int i = 0; array != null && i < array.length(); i++) {
            ServiceConfig.Tariff tariff = new ServiceConfig.Tariff();
            tariff.code = array.getJSONObject(i).getString("code");
            tariff.rate = array.getJSONObject(i).getDouble("rate");
            into.add(tariff);
        }
    }
}
