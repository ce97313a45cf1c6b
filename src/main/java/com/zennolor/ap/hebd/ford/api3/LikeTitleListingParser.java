/*
 * Turns a liked-title listing JSON reply into a list of MediaItem records. The top-level status
 * chooses between reading the record array and reading the error fields. Each record's keys are
 * mapped onto MediaItem fields, some required and some defaulted, and a single unreadable record
 * stops the whole parse with status NG.
 */
package com.zennolor.ap.hebd.ford.api3;

import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.model2.MediaItem;
import com.zennolor.ap.hebd.ford.ui.utility.ObjectCopier;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikeTitleListingParser {

    public class LikeTitleListingResult {
        public String status;
        public String errorCode;
        public String errorMessage;
        public int count;
        public ArrayList<MediaItem> items;

        public LikeTitleListingResult() {
            this.status = "NG";
            this.errorCode = "";
            this.errorMessage = "";
            this.count = 0;
            this.items = new ArrayList<MediaItem>();
        }
    }

    public LikeTitleListingResult parse(JSONObject responseBody) {
        JSONObject itemObject;
        MediaItem mediaItem;
        JSONArray recordArray;
        LikeTitleListingResult result = new LikeTitleListingResult();
        try {
            result.status = responseBody.getString("status");
            if (result.status.equals("OK")) {
                if ( responseBody.has("record") ) {
                    recordArray = responseBody.getJSONArray("record");
                    // count is taken from the array length before any record is read, so it can
                    // exceed items.size(): five records with a bad third one give NG, count 5 and
                    // two items.
                    result.count = recordArray.length();
                    for ( int i = 0; i < recordArray.length(); ++i ) {
                        try {
                            itemObject = recordArray.getJSONObject(i);
                            mediaItem = new MediaItem();
                            // When absent, requestid becomes empty, devicename and eventid become
                            // null, and title, url and eventRecord keep their MediaItem defaults.
                            if ( itemObject.has("contentid") ) {  mediaItem.title = itemObject.getString("contentid"); }
                            if ( itemObject.has("requestid") ) {  mediaItem.requestId = itemObject.getString("requestid"); } else { mediaItem.requestId = ""; }
                            // deviceid16, diskid and disktype have no has() check, so a record
                            // lacking any of them ends the parse as NG.
                            mediaItem.source = itemObject.getString("deviceid16");
                            if ( itemObject.has("devicename") ) {  mediaItem.description = itemObject.getString("devicename"); } else { mediaItem.description = null; }
                            mediaItem.category = itemObject.getString("diskid");
                            mediaItem.subtitle = String.valueOf(itemObject.getInt("disktype"));

                            // Only the exact string 1 enables the item and 0 disables it; a
                            // missing or unreadable pairlimitflg defaults to enabled.
                            try { mediaItem.enabled = itemObject.getString("pairlimitflg").equals("1"); } catch (Exception e) { mediaItem.enabled = true; }

                            if ( itemObject.has("eventid") ) { mediaItem.eventId =  itemObject.getString("eventid"); } else { mediaItem.eventId = null; }

                            // The identifiers are hexadecimal text with spaces trimmed, so " 00A1"
                            // gives 161; a missing or non-hex value yields -1 instead of failing
                            // the record.
                            try { mediaItem.networkId = Integer.parseInt( itemObject.getString("networkid").trim(),16); } catch (Exception e) { mediaItem.networkId = -1; }
                            try { mediaItem.tsId = Integer.parseInt( itemObject.getString("tsid").trim(),16); } catch (Exception e) { mediaItem.tsId = -1; }
                            try { mediaItem.serviceId = Integer.parseInt( itemObject.getString("serviceid").trim(),16); } catch (Exception e) { mediaItem.serviceId = -1; }

                            // title, servicename, starttime, endtime, duration, resumepoint and
                            // encryption are required; unlike the identifiers, a failure here is
                            // not caught locally and ends the parse.
                            mediaItem.genre = itemObject.getString("title");  // LikeTitleListingは title がtitleで入っている
                            mediaItem.rating = itemObject.getString("servicename");
                            mediaItem.startTime = ObjectCopier.parseTimestampMillis(ObjectCopier.formatIcalTimestamp(itemObject.getString("starttime")));
                            mediaItem.endTime = ObjectCopier.parseTimestampMillis(ObjectCopier.formatIcalTimestamp(itemObject.getString("endtime")));
                            mediaItem.thumbnailUrl = itemObject.getInt("duration");
                            // resumepoint is decimal text, so "120" becomes 120, while an empty or
                            // non-numeric string aborts the parse.
                            mediaItem.imageUrl = Integer.parseInt(itemObject.getString("resumepoint"));
                            try { mediaItem.isLive = itemObject.getString("recview").equals("1"); } catch (Exception e){ mediaItem.isLive = false; }
                            try {
                                mediaItem.isRecorded = itemObject.getString("playflag").equals("1");
                            } catch (Exception e) {
                                mediaItem.isRecorded = false;
                            }
                            // isVisible is true only for the exact value on; any other string
                            // gives false.
                            if (itemObject.getString("encryption").equals("on")) {
                                mediaItem.isVisible = true;
                            } else  {
                                mediaItem.isVisible = false;
                            }
                            if ( itemObject.has("genre") ) { mediaItem.url =  itemObject.getString("genre"); }

                            // inputObject holds nested JSON as a string, which
                            // ContentInfo.fromJson reads into eventRecord.
                            if ( itemObject.has("inputObject") ) {
                                String jsonString = itemObject.getString("inputObject");
                                ContentInfo content = new ContentInfo();
                                content.fromJson(jsonString);
                                mediaItem.eventRecord = content;
                            }
                            result.items.add(mediaItem);
                        } catch (Exception e) {
                            // a malformed record ends parsing with NG
                            result.status = "NG";
                            // Items added before the failure stay in the list, so callers must
                            // check status rather than rely on items being empty.
                            return result;
                        }
                    }
                } else {
                    // A successful reply without a record key is an empty listing that keeps
                    // status OK.
                    result.count = 0;
                }
            } else if (result.status.equals("NG")) {
                result.errorCode = responseBody.getString("error_code");
                result.errorMessage = responseBody.getString("error_msg");
            }
        } catch (Exception e) {
            result.status = "NG";
        }

        return result;
    }
}
