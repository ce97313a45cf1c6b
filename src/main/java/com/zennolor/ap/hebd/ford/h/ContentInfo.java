/*
 * Describes one content item whose contentSourceType is "rec", "channel" or "tuner", as public
 * fields that ContentUrls and other callers read. The fields are filled by one of four methods:
 * fromJson takes a JSON string, mergeJson takes such a string with a parsed record's values
 * written over it, fromRecord takes a download record, and fromSchedule takes a schedule entry.
 * withAppId only rewrites appId. Each filler returns false when an exception is thrown, keeping
 * whatever it had assigned so far. toString returns the JSON last accepted, and copy also copies
 * the nested ad and drag objects.
 */
package com.zennolor.ap.hebd.ford.h;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.download.DownloadRecord;
import com.zennolor.ap.hebd.ford.model.RecordInfoParser;
import com.zennolor.ap.hebd.ford.model.RecordedItem;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class ContentInfo implements Serializable, Cloneable {

    /**
     * ContentUrls picks its URL form by this value and calls equals on it, so it must be non-null
     * there.
     */
    public String contentSourceType;
    public String title;
    public String serviceName;
    public String deviceId16;
    public String contMngType;
    public String updateResumeInterval;
    public String memId;
    public String requestId;
    public String diskId;
    public String contentId;
    public String duration;
    public String resumePoint;
    /**
     * Channel URLs parse this back to milliseconds. fromRecord writes it with "P" in place of "+",
     * the same form ContentUrls writes.
     */
    public String date;
    public String networkId;
    public String tsId;
    public String serviceId;
    public String eventId;
    public String startTime;
    public boolean contFlag;
    /**
     * ContentUrls parses this as a decimal integer and prints it as four lowercase hex digits in
     * channel and tuner ids; for example, "16" becomes "0010".
     */
    public String input;
    public String subInput;
    public String physicalCh;
    public String chNumber;
    public String serviceLogoUrl;
    public boolean chaseMode;
    public String appId;
    public boolean encryption;
    /**
     * Every filler falls back to "1" when this is missing or empty.
     */
    public String contentCapability;
    public DragInfo drag;
    public AdInfo advertisement;
    public String playStartCallback;
    public String playResultCallback;

    /**
     * The JSON text last accepted by fromJson, mergeJson or withAppId. toString returns it, and
     * fromRecord and fromSchedule reset it to null.
     */
    private String json = null;

    public ContentInfo() {
        contFlag = false;
    }

    /**
     * Object.clone copies fields shallowly, so advertisement and drag are replaced with their own
     * copies; without this, changes to the copy's nested objects would reach this object.
     */
    public ContentInfo copy() {
        try {
            ContentInfo copy = (ContentInfo) super.clone();
            if (this.advertisement != null)
                copy.advertisement = this.advertisement.copy();
            if (this.drag != null)
                copy.drag = this.drag.copy();
            return copy;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the record's type, title, date and duration, first as resumePoint, second as
     * chaseMode, contentCapability 1 and the preference's display device id as appId over the
     * incoming JSON, then reads the result like fromJson. diskId and contentId come from recInfo
     * only when its type is "rec" and are never read from the JSON, so other types keep their
     * earlier values.
     */
    public boolean mergeJson(String jsonStr, RecordInfoParser recInfo, String first, String second) {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            jsonObj.put("contentSourceType", recInfo.type);
            jsonObj.put("title", recInfo.title);
            jsonObj.put("date", recInfo.date);
            jsonObj.put("duration", recInfo.duration);
            jsonObj.put("resumePoint", first);
            jsonObj.put("contentCapability", 1);
            jsonObj.put("chaseMode", second);
            jsonObj.put("appId", AppPreferences.getDispDeviceId());
            if ("rec".equals(recInfo.type)) {
                this.diskId = recInfo.diskId;
                this.contentId = recInfo.contentId;
            }
            // The merged text, not the input, is what JsonParams reads and what toString later
            // returns.
            jsonStr = jsonObj.toString();
            JsonParams params = new JsonParams(jsonStr);
            this.json = jsonStr;
            this.contentSourceType = params.get("contentSourceType");
            this.title = params.get("title");
            this.serviceName = params.get("serviceName");
            this.deviceId16 = params.get("deviceId16");
            this.contMngType = params.get("contentMngType");
            this.updateResumeInterval = params.get("updateResumeInterval");
            this.memId = params.get("memId");
            this.requestId = params.get("requestId");
            this.duration = params.get("duration");
            this.resumePoint = params.get("resumePoint");
            this.date = params.get("date");
            this.networkId = params.get("networkId");
            this.tsId = params.get("tsId");
            this.serviceId = params.get("serviceId");
            this.eventId = params.get("eventId");
            this.startTime = params.get("startTime");
            if ("1".equals(params.get("cont_q"))) {
                this.contFlag = true;
            } else {
                this.contFlag = false;
            }
            this.input = params.get("input");
            this.subInput = params.get("subInput");
            this.physicalCh = params.get("physicalCh");
            this.chNumber = params.get("chNumber");
            this.serviceLogoUrl = params.get("serviceLogoUrl");
            // chaseMode was set from the second argument, so this is true only when that argument
            // was "1".
            if ("1".equals(params.get("chaseMode"))) {
                this.chaseMode = true;
            } else {
                this.chaseMode = false;
            }
            this.appId = params.get("appId");

            // The encryption key must be present. Without it get returns null, this call throws,
            // and the method returns false with the earlier fields already assigned.
            if (params.get("encryption").equals("on")) {
                this.encryption = true;
            } else {
                this.encryption = false;
            }
            this.contentCapability = params.get("contentCapability");
            if (this.contentCapability == null || this.contentCapability.length() == 0) {
                this.contentCapability = Integer.toString(1);
            }

            // A failed ad parse drops the ad. When the key is absent, the previous advertisement
            // is kept rather than cleared.
            String adv = params.get("advertisement");
            if (adv != null) {
                this.advertisement = new AdInfo();
                if (!this.advertisement.fromJson(adv))
                    this.advertisement = null;
            }

            // Unlike fromJson, the parse result is ignored here, so after a failure the drag keeps
            // whatever fields were set before it.
            String drag = params.get("drag");
            if (drag != null) {
                this.drag = new DragInfo();
                this.drag.fromJson(drag);
            }

            this.playStartCallback = params.get("playStartCallback");
            this.playResultCallback = params.get("playResultCallback");

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Maps each known key straight onto its field, including diskId and contentId, and absent keys
     * become null through JsonParams.get. JsonParams swallows malformed JSON, so it is the missing
     * encryption entry that makes this return false.
     */
    public boolean fromJson(String jsonStr) {
        try {
            JsonParams params = new JsonParams(jsonStr);
            this.json = jsonStr;
            this.contentSourceType = params.get("contentSourceType");
            this.title = params.get("title");
            this.serviceName = params.get("serviceName");
            this.deviceId16 = params.get("deviceId16");
            this.contMngType = params.get("contentMngType");
            this.updateResumeInterval = params.get("updateResumeInterval");
            this.memId = params.get("memId");
            this.requestId = params.get("requestId");
            this.diskId = params.get("diskId");
            this.contentId = params.get("contentId");
            this.duration = params.get("duration");
            this.resumePoint = params.get("resumePoint");
            this.date = params.get("date");
            this.networkId = params.get("networkId");
            this.tsId = params.get("tsId");
            this.serviceId = params.get("serviceId");
            this.eventId = params.get("eventId");
            this.startTime = params.get("startTime");
            if ("1".equals(params.get("cont_q"))) {
                this.contFlag = true;
            } else {
                this.contFlag = false;
            }
            this.input = params.get("input");
            this.subInput = params.get("subInput");
            this.physicalCh = params.get("physicalCh");
            this.chNumber = params.get("chNumber");
            this.serviceLogoUrl = params.get("serviceLogoUrl");
            if ("1".equals(params.get("chaseMode"))) {
                this.chaseMode = true;
            } else {
                this.chaseMode = false;
            }
            this.appId = params.get("appId");

            if (params.get("encryption").equals("on")) {
                this.encryption = true;
            } else {
                this.encryption = false;
            }
            this.contentCapability = params.get("contentCapability");
            if (this.contentCapability == null || this.contentCapability.length() == 0) {
                this.contentCapability = Integer.toString(1);
            }

            String adv = params.get("advertisement");
            if (adv != null) {
                this.advertisement = new AdInfo();
                if (!this.advertisement.fromJson(adv))
                    this.advertisement = null;
            }

            String drag = params.get("drag");
            if (drag != null) {
                this.drag = new DragInfo();
                // A failed drag parse resets all three fields to the defaults that fromRecord also
                // uses.
                if (!this.drag.fromJson(drag)) {
                    this.drag.ctrlType = "0";
                    this.drag.iconUrl = null;
                    this.drag.callbackFunction = null;
                }
            }

            this.playStartCallback = params.get("playStartCallback");
            this.playResultCallback = params.get("playResultCallback");

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Puts the preference's display device id into the JSON as appId and stores the result for
     * toString. No other field is touched.
     */
    public boolean withAppId(String jsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            jsonObj.put("appId", AppPreferences.getDispDeviceId());
            jsonStr = jsonObj.toString();
            JsonParams params = new JsonParams(jsonStr);
            this.json = jsonStr;
            this.appId = params.get("appId");

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a "rec" item with no JSON behind it, so toString returns null afterwards. The ad is
     * removed, drag is reset, and fields the record lacks are nulled. eventId, startTime,
     * chNumber, chaseMode and appId are not assigned and keep their earlier values.
     */
    public boolean fromRecord(DownloadRecord from) {
        try {
            this.json = null;
            this.contentSourceType = "rec";
            this.title = from.title;
            this.serviceName = from.serviceName;
            this.deviceId16 = from.deviceId16;
            this.contMngType = null;
            this.updateResumeInterval = null;
            this.memId = null;
            this.requestId = null;
            this.diskId = from.diskId;
            this.contentId = from.contentId;
            // 8-digit ids are padded to the full 40-digit form
            if (this.contentId != null && this.contentId.length() == 8) {
                this.contentId = String.format("%032d", 0) + this.contentId;
            }
            this.duration = String.valueOf(from.duration);
            this.resumePoint = String.valueOf(from.resumePoint / 1000);
            String date = AppUtils.formatIsoTimestamp(from.startTime);
            this.date = date.replace("+", "P");
            // Negative ids become null; others become four uppercase hex digits, so 255 gives
            // "00FF" and 4 gives "0004".
            this.networkId = from.networkId >= 0 ? String.format("%04X", from.networkId) : null;
            this.tsId = from.tsId >= 0 ? String.format("%04X", from.tsId) : null;
            this.serviceId = from.serviceId >= 0 ? String.format("%04X", from.serviceId) : null;
            this.contFlag = false;
            // input "0" and physicalCh "0000" are set only when there is no contentId; when there
            // is one, both stay null.
            this.input = this.contentId == null ? "0" : null;
            this.subInput = null;
            this.physicalCh = this.contentId == null ? "0000" : null;
            this.serviceLogoUrl = null;
            this.encryption = false;
            this.contentCapability = Integer.toString(1);
            this.advertisement = null;
            this.drag = new DragInfo();
            this.drag.ctrlType = "0";
            this.drag.iconUrl = null;
            this.drag.callbackFunction = null;
            this.playStartCallback = null;
            this.playResultCallback = null;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * recordType 0 gives "rec" with contentId built from prefix plus suffix; any other value gives
     * "channel" with no contentId. deviceId16 comes from the first argument, and the same five
     * fields as in fromRecord are left unassigned.
     */
    public boolean fromSchedule(String dummyDeviceId, RecordedItem from) {
        try {
            this.json = null;
            this.contentSourceType = from.recordType == 0 ? "rec" : "channel";
            this.title = from.title;
            this.serviceName = from.serviceName;
            this.deviceId16 = dummyDeviceId;
            this.contMngType = null;
            this.updateResumeInterval = null;
            this.memId = null;
            this.requestId = null;
            this.diskId = from.diskId;
            this.contentId = from.recordType == 0 ? from.contentIdPrefix + from.contentIdSuffix : null;
            // durationHms must start with six digits in HHMMSS form; for example, "013005" gives
            // 1*3600 + 30*60 + 5 = 5405. A shorter or non-numeric value throws, and the method
            // returns false.
            this.duration = String.valueOf(1 * 60 * 60
                    * Integer.valueOf(from.durationHms.substring(0, 2)).intValue()
                    + 1 * 60 * Integer.valueOf(from.durationHms.substring(2, 4)).intValue()
                    + 1 * Integer.valueOf(from.durationHms.substring(4, 6)).intValue());
            this.resumePoint = "0";
            // The date is assembled as startDate, "T", startTime and the fixed suffix "P0900",
            // rather than formatted from a timestamp.
            this.date = from.startDate + "T" + from.startTime + "P0900";
            this.networkId = from.networkId;
            this.tsId = from.tsId;
            this.serviceId = from.serviceId;
            this.contFlag = false;
            this.input = null;
            this.subInput = null;
            this.physicalCh = null;
            this.serviceLogoUrl = null;

            // A null encryptionFlag throws, which makes the method return false. Only "1" turns
            // encryption on.
            if (from.encryptionFlag.equals("1")) {
                this.encryption = true;
            } else {
                this.encryption = false;
            }

            this.contentCapability = Integer.toString(1);
            this.advertisement = null;
            this.drag = new DragInfo();
            this.drag.ctrlType = "0";
            this.drag.iconUrl = null;
            this.drag.callbackFunction = null;
            this.playStartCallback = null;
            this.playResultCallback = null;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same arguments and result as mergeJson.
     */
    public boolean merge(String jsonStr, RecordInfoParser recInfo, String first, String second) {
        return mergeJson(jsonStr, recInfo, first, second);
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Returns the stored JSON text, not a description of the fields. It is null on a new object
     * and after fromRecord or fromSchedule.
     */
    @Override
    public String toString() {
        return this.json;
    }

    /**
     * ContentUrls subtracts this from a channel's parsed date before formatting the time in
     * thumbnail and chapter-list paths, so 30000 moves that time 30 seconds earlier. It is shared
     * and mutable, so a change affects every URL built afterwards.
     */
    public static long timeOffsetMillis = 30000;

}
