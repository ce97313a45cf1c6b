/*
 * Turns an auto-reservation message response into an AutoReserveMessageResult. The top-level
 * status picks the branch: NG copies the error code and message, and OK converts each object in
 * the record array into a ReservationRecord. The lookup key names are fixed in the constructor and
 * only read by parse. Each parse call builds a fresh result, so one parser can be reused. Failures
 * are caught and reported as status NG instead of escaping to the caller.
 */
package com.zennolor.ap.hebd.ford.api4;

import com.zennolor.ap.hebd.ford.model.ReservationRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoReserveMessageParser {
    final String errorCodeKey;
    final String errorMsgKey;

    final String deviceIdKey;
    final String recordKey;
    final String arsvDateKey;
    final String msgCodeKey;
    final String msgKey;
    final String pgTitleKey;
    final String pgStartDateKey;
    final String kws4Key;

    /**
     * The defaults describe a response with no status key: status NG, empty error strings and an
     * empty record list.
     */
    public class AutoReserveMessageResult {
        public String status = "NG";
        public String errorCode = "";
        public String errorMsg = "";
        public ArrayList<ReservationRecord> records = new ArrayList<>();
    }

    public AutoReserveMessageParser() {
        this.errorCodeKey = "error_code";
        this.errorMsgKey = "error_msg";

        this.deviceIdKey = "deviceid16";
        this.recordKey = "record";

        this.arsvDateKey = "arsvdate";
        this.msgCodeKey = "msgcode";
        this.msgKey = "msg";
        this.pgTitleKey = "pgtitle";
        this.pgStartDateKey = "pgstartdt";
        this.kws4Key = "kws4";
    }

    /**
     * A status other than OK or NG is kept exactly as sent, and no records are read for it.
     */
    public AutoReserveMessageResult parse(JSONObject json) {
        AutoReserveMessageResult result = new AutoReserveMessageResult();

        try {
            if(json.has("status")) {
                result.status = json.getString("status");
                if(result.status.equals("NG")) {
                    // getString throws when error_code or error_msg is absent, which sends control
                    // to the outer catch with status NG. If only error_msg is missing, the error
                    // code already read stays set.
                    result.errorCode = json.getString(this.errorCodeKey);
                    result.errorMsg = json.getString(this.errorMsgKey);
                } else if(result.status.equals("OK")) {
                    // An OK response without a record key yields OK with an empty list.
                    if(json.has(this.recordKey)) {
                        JSONArray array = json.getJSONArray(this.recordKey);
                        for(int i=0; i < array.length(); i++) {
                            try {
                                // getJSONObject throws for an entry that is not an object, which
                                // ends the parse through the catch below.
                                JSONObject object = array.getJSONObject(i);

                                ReservationRecord rec = new ReservationRecord();
                                // Each key is optional, and an absent one leaves that field as
                                // ReservationRecord initialises it.
                                if (object.has(deviceIdKey)) {
                                    rec.deviceId = object.getString(deviceIdKey);
                                }
                                if (object.has(arsvDateKey)) {
                                    rec.arsvDate = object.getString(arsvDateKey);
                                }
                                if (object.has(msgCodeKey)) {
                                    rec.msgCode = object.getString(msgCodeKey);
                                }
                                if (object.has(msgKey)) {
                                    rec.msg = object.getString(msgKey);
                                }
                                if (object.has(pgTitleKey)) {
                                    rec.pgTitle = object.getString(pgTitleKey);
                                }
                                if (object.has(pgStartDateKey)) {
                                    rec.pgStartDate = object.getString(pgStartDateKey);
                                }
                                // Keywords are appended in array order. An entry that cannot be
                                // read as a string throws out of this whole record.
                                if (object.has(kws4Key)) {
                                    JSONArray keywordArray = object.getJSONArray(kws4Key);
                                    for (int j=0; j< keywordArray.length(); j++) {
                                        String value = keywordArray.getString(j);
                                        rec.keywords.add(value);
                                    }
                                }
                                // The result screen reads the same values under these names.
                                rec.title = rec.pgTitle;
                                rec.startDate = rec.pgStartDate;
                                rec.recordTime = rec.arsvDate;
                                rec.statusCode = rec.msgCode;
                                rec.statusMessage = rec.msg;
                                // The record is added only after all its reads succeed, so an
                                // entry that fails midway never reaches the list.
                                result.records.add(rec);
                            } catch (Exception e) {
                                // This ends the whole parse. Records read before the bad entry
                                // stay in the list and later ones are skipped, so for entries
                                // [object, 5, object] the result is NG with one record.
                                result.status = "NG";
                                return result;
                            }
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
