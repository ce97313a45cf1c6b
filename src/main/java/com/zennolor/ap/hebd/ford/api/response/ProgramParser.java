/*
 * Converts server JSON into settings model objects. parseCategories turns a category listing into
 * SettingsSection groups holding SettingsData programs, and parseRecords turns a flat record list
 * into SettingsData entries. Both read the top-level status first, fill items only for OK, and
 * copy error_code and error_msg for NG. Neither method throws: any JSON failure sets status to NG
 * and keeps whatever was added before the failure. Both methods map each item's hex ids, times and
 * optional keys onto the same SettingsData fields.
 */
package com.zennolor.ap.hebd.ford.api.response;

import com.zennolor.ap.hebd.ford.data.settings.SettingsData;
import com.zennolor.ap.hebd.ford.data.settings.SettingsSection;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramParser {
    /**
     * The defaults describe a failure, so a result whose status key cannot be read already reads
     * as NG with empty errors.
     */
    public class CategoryResult {
        public String status = "NG";
        public String errorCode = "";
        public String errorMsg = "";
        public ArrayList<SettingsSection> categories = new ArrayList<>();
    }

    /**
     * Same defaults as CategoryResult; records holds the flat list built by parseRecords.
     */
    public class RecordResult {
        public String status = "NG";
        public String errorCode = "";
        public String errorMsg = "";
        public ArrayList<SettingsData> records = new ArrayList<>();
    }
    /**
     * A status other than OK or NG is returned as received, with no categories and empty error
     * fields.
     */
    public CategoryResult parseCategories(JSONObject json) {
        CategoryResult result = new CategoryResult();
        try {
            result.status = json.getString("status");

            if (result.status.equals("OK")) {
                JSONArray categoryArray = json.getJSONArray("category");

                // Each category is appended once built. If a later category throws, the earlier
                // ones stay in categories while status becomes NG.
                for (int i = 0; i < categoryArray.length(); ++i) {
                    SettingsSection category = new SettingsSection();
                    JSONObject categoryObject = categoryArray.getJSONObject(i);

                    // categoryid goes into title and categoryname into summary; either key missing
                    // becomes an empty string instead of failing.
                    try {
                        category.title = categoryObject.getString("categoryid");
                    } catch(Exception exception) {
                        category.title = "";
                    }

                    try {
                        category.summary = categoryObject.getString("categoryname");
                    } catch(Exception exception) {
                        category.summary = "";
                    }

                    // Unlike the two keys above, program is required: a category without it throws
                    // and ends the whole parse.
                    JSONArray programArray = categoryObject.getJSONArray("program");

                    for (int j = 0; j < programArray.length(); ++j) {
                        JSONObject programObject = programArray.getJSONObject(j);
                        SettingsData program = new SettingsData();

                        // An absent servicename yields an empty format rather than an error.
                        program.settings.format = programObject.has("servicename") ? programObject.getString("servicename") : "";

                        // The three ids are read as hexadecimal after trimming, so " 1A " becomes
                        // 26. A missing key or non-hex text stores -1.
                        try {
                            program.settings.height = Integer.parseInt(programObject.getString("tsid").trim(), 16);
                        } catch(Exception exception) {
                            program.settings.height = -1;
                        }

                        try {
                            program.settings.bitrate = Integer.parseInt(programObject.getString("serviceid").trim(), 16);
                        } catch(Exception exception) {
                            program.settings.bitrate = -1;
                        }

                        try {
                            program.settings.width = Integer.parseInt(programObject.getString("networkid").trim(), 16);
                        } catch(Exception exception) {
                            program.settings.width = -1;
                        }

                        // starttime, endtime and title are required, and a missing key throws and
                        // marks the whole result NG. Each time string passes through
                        // formatIcalTimestamp before parseTimestampMillis turns it into
                        // milliseconds.
                        program.settings.startMs = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(programObject.getString("starttime")));
                        program.settings.endMs = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(programObject.getString("endtime")));

                        program.settings.codec = programObject.getString("title");

                        if (programObject.has("description"))
                            program.address = programObject.getString("description");

                        if (programObject.has("eventid"))
                            program.settings.user = programObject.getString("eventid");
                        // enabled is true only when reserveflag begins with RR, so "RR1" gives
                        // true and "R" gives false. Without the key, the SettingsData default
                        // stays.
                        if (programObject.has("reserveflag"))
                            program.enabled = programObject.getString("reserveflag").startsWith("RR");
                        // duration and reservecnt use getInt, so a non-numeric value throws and
                        // fails the whole parse rather than just this field.
                        if (programObject.has("duration"))
                            program.settings.position = programObject.getInt("duration");
                        if (programObject.has("tranId"))
                            program.settings.region = programObject.getString("tranId");
                        if (programObject.has("pgmimage"))
                            program.username = programObject.getString("pgmimage");
                        if (programObject.has("reservecnt"))
                            program.interval = programObject.getInt("reservecnt");
                        if (programObject.has("genre"))
                            program.token = programObject.getString("genre");

                        category.entries.add(program);
                    }

                    result.categories.add(category);
                }
            } else if (result.status.equals("NG")) {
                // If error_code is missing, both error fields keep their empty defaults. If only
                // error_msg is missing, errorCode is kept. In both cases the catch sets status NG.
                result.errorCode = json.getString("error_code");
                result.errorMsg = json.getString("error_msg");
            }
        } catch(Exception exception) {
            result.status = "NG";
        }

        return result;
    }

    /**
     * Parses the flat record array with the same per-item mapping as the program loop in
     * parseCategories, plus rank and recommendlevel. Failures follow the same rules, and records
     * added before the error are kept.
     */
    public RecordResult parseRecords(JSONObject json) {
        RecordResult result = new RecordResult();
        try {
            result.status = json.getString("status");

            if (result.status.equals("OK")) {
                JSONArray array = json.getJSONArray("record");

                for (int i = 0; i < array.length(); ++i) {
                    JSONObject object = array.getJSONObject(i);
                    SettingsData record = new SettingsData();

                    record.settings.format = object.has("servicename") ? object.getString("servicename") : "";

                    try {
                        // Same hex parsing as in parseCategories, with -1 for a missing or
                        // malformed id.
                        record.settings.height = Integer.parseInt(object.getString("tsid").trim(), 16);
                    } catch(Exception exception) {
                        record.settings.height = -1;
                    }

                    try {
                        record.settings.bitrate = Integer.parseInt(object.getString("serviceid").trim(), 16);
                    } catch(Exception exception) {
                        record.settings.bitrate = -1;
                    }

                    try {
                        record.settings.width = Integer.parseInt(object.getString("networkid").trim(), 16);
                    } catch(Exception exception) {
                        record.settings.width = -1;
                    }

                    // Required times: a missing starttime or endtime aborts the loop with status
                    // NG.
                    record.settings.startMs = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(object.getString("starttime")));
                    record.settings.endMs = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(object.getString("endtime")));

                    record.settings.codec = object.getString("title");

                    if (object.has("description"))
                        record.address = object.getString("description");

                    if (object.has("eventid"))
                        record.settings.user = object.getString("eventid");
                    if (object.has("reserveflag"))
                        record.enabled = object.getString("reserveflag").startsWith("RR");
                    if (object.has("duration"))
                        record.settings.position = object.getInt("duration");
                    if (object.has("tranId"))
                        record.settings.region = object.getString("tranId");
                    if (object.has("pgmimage"))
                        record.username = object.getString("pgmimage");
                    if (object.has("reservecnt"))
                        record.interval = object.getInt("reservecnt");
                    if (object.has("genre"))
                        record.token = object.getString("genre");
                    // rank is stored in port and recommendlevel in retryCount, both via getInt, so
                    // non-numeric text fails the parse.
                    if (object.has("rank"))
                        record.port = object.getInt("rank");
                    if (object.has("recommendlevel"))
                        record.retryCount = object.getInt("recommendlevel");

                    result.records.add(record);
                }
            } else if (result.status.equals("NG")) {
                // A missing error key leaves that field and any after it at the empty default, and
                // status ends as NG.
                result.errorCode = json.getString("error_code");
                result.errorMsg = json.getString("error_msg");
            }
        } catch (Exception exception) {
            result.status = "NG";
        }

        return result;
    }
}
