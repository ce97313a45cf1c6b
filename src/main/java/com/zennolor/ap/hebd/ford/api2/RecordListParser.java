/*
 * Turns a recording list reply into Session objects along with status and error details. parse
 * first checks status. "NG" copies the error fields, "OK" goes on to read recsize and the record
 * array, and any other value stops early. Each record's JSON keys are copied into Session fields,
 * and a few of them are hex-decoded, converted from timestamps or reduced to flags. Any exception,
 * whether in one record or in the reply as a whole, ends parsing with status "NG".
 */
package com.zennolor.ap.hebd.ford.api2;

import android.util.Log;

import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.model.Session;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class to parse a JSON in a recording list response
 *
 */

public class RecordListParser {

    /**
     * The defaults matter: status starts as "NG", so an early return on a reply without status
     * still reports failure, with empty error strings and an empty list.
     */
    public class RecordListParseResult {
        public String status = "NG";
        public String errorCode = "";
        public String errorMsg = "";
        public int recSize = 0;
        public ArrayList<Session> records = new ArrayList<Session>();
    }

    /**
     * JSON key names read from the reply and from each record.
     */
    final String keyErrorCode = "error_code";
    final String keyErrorMsg = "error_msg";
    final String keyRecSize = "recsize";
    final String keyRecord = "record";

    final String keyContentId = "contentid";
    final String keyRequestId = "requestid";
    final String keyDeviceId16 = "deviceid16";
    final String keyDiskId = "diskid";
    final String keyDiskType = "disktype";
    final String keyPairLimitFlg = "pairlimitflg";
    final String keyEventId = "eventid";
    final String keyNetworkId = "networkid"; //<networkid>{hexidecimal};</networkid>
    final String keyTsId = "tsid"; //<tsid>{hexidecimal}</tsid>
    final String keyServiceId = "serviceid"; //<serviceid>{hexidecimal}</serviceid>
    final String keyTitle = "title"; //title
    final String keyServiceName = "servicename"; //servicename
    final String keyStartTime = "starttime";
    final String keyEndTime = "endtime";
    final String keyDuration = "duration";
    final String keyResumePoint = "resumepoint";
    final String keyRecView = "recview";
    final String keyPlayFlag = "playflag";
    final String keyEditStatus = "edit_status";
    final String keyTranId = "tranId";
    final String keyEncryption = "encryption";

    final String keyRecTakeOut = "rectakeout";
    final String keyRecQuality = "recquality";
    final String keyRecMoveMethod = "recmovemethod";
    final String keyRecModeNow = "recmode_now";
    final String keyOmksFlag = "omks_flag";
    final String keyInputObject = "inputObject";
    final String keyDeviceName = "devicename";

    public RecordListParseResult parse(JSONObject json) {
        RecordListParseResult result = new RecordListParseResult();

        try {
            if (!json.has("status")) {
                // invalid response
                return result;
            }

            // From here status holds the server's value, so a status other than "OK" or "NG" is
            // returned unchanged.
            result.status = json.getString("status");

            if (result.status.equals("NG")) {
                // Both error keys are required; if error_msg is missing, the outer catch returns
                // with errorCode set and errorMsg still "".
                result.errorCode = json.getString(keyErrorCode);
                result.errorMsg = json.getString(keyErrorMsg);

                return result;
            } else if (!result.status.equals("OK")) {
                // invalid response
                return result;
            }

            // recsize is the server's total and is not checked against the number of records
            // parsed.
            if (json.has(keyRecSize))
                result.recSize = json.getInt(keyRecSize);
            else
                result.recSize = 0;

            // Without a record array, recSize is forced to 0 even if the reply gave a non-zero
            // recsize.
            if (!json.has(keyRecord)) {
                result.recSize = 0;

                // no record
                return result;
            }

            JSONArray jarr = json.getJSONArray(keyRecord);
            for (int i = 0; i < jarr.length(); i++) {
                try {
                    JSONObject jrecord = jarr.getJSONObject(i);
                    Session r = new Session();

                    // contentid is optional; when absent, token keeps the Session default.
                    if (jrecord.has(keyContentId))
                        r.token = jrecord.getString(keyContentId);

                    r.deviceId = jrecord.has(keyRequestId)?jrecord.getString(keyRequestId):"";
                    // deviceid16, diskid, disktype, title, servicename, starttime, endtime,
                    // duration, resumepoint and encryption are required, because getString and
                    // getInt throw when a key is missing.
                    r.id = jrecord.getString(keyDeviceId16);
                    r.device= jrecord.has(keyDeviceName)?jrecord.getString(keyDeviceName):null;
                    r.url = jrecord.getString(keyDiskId);
                    // disktype is read as an int and stored as decimal text, so 2 becomes "2".
                    r.title = String.valueOf(jrecord.getInt(keyDiskType));
                    try {
                        // pairlimitflg "1" gives true, any other value gives false, and a missing
                        // key gives true through the catch.
                        r.active = jrecord.getString(keyPairLimitFlg).equals("1");
                    } catch (Exception e) {
                        r.active = true;
                    }

                    r.user = jrecord.has(keyEventId)?jrecord.getString(keyEventId):null;

                    try {
                        // The ID is trimmed and parsed as hexadecimal, so "7FE0" gives 32736; a
                        // missing or non-hex value gives -1.
                        r.width = Integer.parseInt(jrecord.getString(keyNetworkId).trim(), 16);
                    } catch (Exception e) {
                        r.width = -1;
                    }

                    try {
                        r.height = Integer.parseInt(jrecord.getString(keyTsId).trim(), 16);
                    } catch (Exception e) {
                        r.height = -1;
                    }

                    try {
                        r.bitrate = Integer.parseInt(jrecord.getString(keyServiceId).trim(), 16);
                    } catch (Exception e) {
                        r.bitrate = -1;
                    }

                    r.codec = jrecord.getString(keyTitle);
                    r.format = jrecord.getString(keyServiceName);
                    // Both times pass through formatIcalTimestamp and are then converted to
                    // milliseconds by parseTimestampMillis.
                    r.startMs= AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(jrecord.getString(keyStartTime)));
                    r.endMs= AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(jrecord.getString(keyEndTime)));
                    r.position = jrecord.getInt(keyDuration);
                    // resumepoint must be integer text; otherwise parseInt throws and the whole
                    // list fails.
                    r.priority = Integer.parseInt(jrecord.getString(keyResumePoint));

                    try {
                        // Unlike pairlimitflg, a missing recview or playflag defaults to false.
                        r.paused = jrecord.getString(keyRecView).equals("1");
                    } catch (Exception e) {
                        r.paused = false;
                    }

                    try {
                        r.muted = jrecord.getString(keyPlayFlag).equals("1");
                    } catch (Exception e) {
                        r.muted = false;
                    }

                    if(jrecord.has(keyEditStatus))
                        r.channel = jrecord.getString(keyEditStatus);

                    if (jrecord.has(keyTranId))
                        r.region = jrecord.getString(keyTranId);

                    // Only the exact value "on" sets autoplay; a missing encryption key throws.
                    if(jrecord.getString(keyEncryption).equals("on")){
                        r.autoplay=true;
                    }else{
                        r.autoplay=false;
                    }

                    // These optional integer fields are set only when present and otherwise keep
                    // the Session defaults.
                    if(jrecord.has(keyRecTakeOut)){
                        r.retryCount=jrecord.getInt(keyRecTakeOut);

                    }
                    if(jrecord.has(keyRecQuality)){
                        r.errorCode=jrecord.getInt(keyRecQuality);

                    }
                    if(jrecord.has(keyRecMoveMethod)){
                        r.state=jrecord.getInt(keyRecMoveMethod);

                    }
                    if(jrecord.has(keyRecModeNow)){
                        r.message=jrecord.getString(keyRecModeNow);

                    }
                    if(jrecord.has(keyOmksFlag)){
                        int pres = jrecord.getInt(keyOmksFlag);
                        // Only the lowest bit counts: 3 gives true and 2 gives false.
                        r.completed = (pres&0X01)==0x01;
                    }

                    if(jrecord.has(keyInputObject))
                    {
                        // inputObject holds JSON as a string, which ContentInfo parses through
                        // fromJson.
                        String inputObject=jrecord.getString(keyInputObject);
                        ContentInfo ctinfo=new ContentInfo();
                        ctinfo.fromJson(inputObject);
                        r.contentInfo = ctinfo;
                    }

                    result.records.add(r);

                } catch (Exception e) {
                    // a malformed entry fails the whole list
                    Log.e(getClass().getSimpleName(), e.getMessage());
                    // Records added before the failing entry stay in result.records; only status
                    // marks the failure.
                    result.status = "NG";
                    return result;
                }
            }
        } catch (Exception e) {
            // format error
            Log.e(getClass().getSimpleName(), e.getMessage());
            // Reached for reply-level errors, for example when record is present but is not an
            // array.
            result.status = "NG";
            return result;
        }

        return result;
    }
}
