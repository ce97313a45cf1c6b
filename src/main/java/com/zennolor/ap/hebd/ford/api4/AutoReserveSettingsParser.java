/*
 * Reads the auto-reservation settings response into an AutoReserveSettingsResult. With status OK
 * it collects the device ID, the two lists of recording modes, and the nested auto_rsv object
 * holding the chosen modes and numeric settings. With status NG it copies the error code and
 * message. Key names are fixed in the constructor and each call starts from a new result, so the
 * parser keeps no state between calls. Some failures only reset one field; others mark the result
 * NG and end the parse.
 */
package com.zennolor.ap.hebd.ford.api4;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoReserveSettingsParser {

    final  String errorCodeKey;
    final String errorMsgKey;

    final String deviceIdKey;
    final String autoRsvKey;
    final String autoRecModeKey;
    final String autoRecMode4kKey;
    final String autoQualityKey;
    final String autoRecNumKey;
    final String autoZHourKey;
    final String autoRecMaxKey;
    final String recModeListKey;
    final String recMode4kListKey;

    /**
     * The defaults stand for anything the response omits: quality -1, the other numbers 0, and
     * empty strings and lists.
     */
    public class AutoReserveSettingsResult {
        public String status = "NG";
        public String errorCode = "";
        public String errorMsg = "";
        public String deviceId = "";
        public String autoRecMode = "";
        public String autoRecMode4k = "";
        public int quality = -1;
        public int recNum = 0;
        public int zHour = 0;
        public int recMax = 0;
        public ArrayList<String> recModes = new ArrayList<String>();
        public ArrayList<String> recModes4k = new ArrayList<String>();
    }

    public AutoReserveSettingsParser() {
        this.errorCodeKey = "error_code";
        this.errorMsgKey = "error_msg";
        this.deviceIdKey = "deviceid16";
        this.autoRsvKey = "auto_rsv";
        this.autoRecModeKey = "a_recmode";
        this.autoRecMode4kKey = "a_4krecmode";
        this.autoQualityKey = "a_quality";
        this.autoRecNumKey = "a_recnum";
        this.autoZHourKey = "a_zhour";
        this.autoRecMaxKey = "a_recmax";
        this.recModeListKey = "recmode";
        this.recMode4kListKey = "4krecmode";
    }

    /**
     * Parse order decides partial results: device ID, the recmode list, the 4krecmode list, then
     * auto_rsv. An exception outside the per-entry and quality catches skips everything after it.
     */
    public AutoReserveSettingsResult parse(JSONObject response) {
        AutoReserveSettingsResult result = new AutoReserveSettingsResult();
        try {
            if(response.has("status")) {
                result.status = response.getString("status");
                if(result.status.equals("NG")) {
                    // A missing error_code or error_msg throws to the outer catch, which leaves
                    // status NG.
                    result.errorCode = response.getString(this.errorCodeKey);
                    result.errorMsg = response.getString(this.errorMsgKey);
                    return result;

                } else if(result.status.equals("OK")) {
                    if(response.has(this.deviceIdKey)) {
                        result.deviceId = response.getString(this.deviceIdKey);
                    }

                    // a bad entry marks the result NG and stops reading that list only
                    loop:
                    if(response.has(this.recModeListKey)) {
                        // getJSONArray throws if the value is not an array. That reaches the outer
                        // catch and skips the 4K list and auto_rsv.
                        JSONArray array = response.getJSONArray(recModeListKey);
                        for(int i=0; i < array.length(); i++) {

                            try {
                                String value = array.getString(i);
                                result.recModes.add(value);
                            } catch(Exception ex) {
                                result.status = "NG";
                                // Entries read before the bad one stay in recModes. Parsing then
                                // continues with the 4K list and auto_rsv, so an NG result can
                                // still carry settings.
                                break loop;
                            }
                        }
                    }
                    loop:
                    if(response.has(this.recMode4kListKey)) {
                        JSONArray array = response.getJSONArray(recMode4kListKey);
                        for(int i=0; i < array.length(); i++) {

                            try {
                                String value = array.getString(i);
                                result.recModes4k.add(value);
                            } catch(Exception ex) {
                                result.status = "NG";
                                break loop;
                            }
                        }
                    }
                    if(response.has(this.autoRsvKey)) {
                        // getJSONObject throws when auto_rsv is not an object, which ends the
                        // parse with NG.
                        JSONObject obj = response.getJSONObject(autoRsvKey);
                        if(obj.has(this.autoRecModeKey)) {
                            result.autoRecMode = obj.getString(this.autoRecModeKey);
                        }
                        if(obj.has(this.autoRecMode4kKey)) {
                            result.autoRecMode4k = obj.getString(this.autoRecMode4kKey);
                        }

                        if (obj.has(this.autoQualityKey)) {
                            // Because of its own catch, an unreadable quality only falls back to
                            // -1 and leaves status untouched.
                            try {
                                result.quality = obj.getInt(this.autoQualityKey);
                            } catch (Exception ex) {
                                result.quality = -1;
                            }
                        }
                        if(obj.has(this.autoRecNumKey)) {
                            // Unlike quality, a value getInt cannot convert here throws to the
                            // outer catch and marks the result NG. Because zHour and recMax are
                            // read after recNum, a failure on recNum leaves both at 0.
                            result.recNum = obj.getInt(this.autoRecNumKey);
                        }
                        if(obj.has(this.autoZHourKey)) {
                            result.zHour = obj.getInt(this.autoZHourKey);
                        }
                        if(obj.has(this.autoRecMaxKey)) {
                            result.recMax = obj.getInt(this.autoRecMaxKey);
                        }
                    }
                }
            }
        } catch(Exception ex) {
            result.status = "NG";
        }

        return result;
    }

}
