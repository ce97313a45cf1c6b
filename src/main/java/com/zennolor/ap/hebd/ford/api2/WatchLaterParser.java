/*
 * Turns a watch-later JSON reply into a ParseResult of ContentItem records. parse checks "status":
 * for "NG" it reads the error code and message, and for "OK" it reads the takeout quality from the
 * settings object and every entry of the "record" array. Each record is filled field by field,
 * then copied into the alias fields. A record that throws is dropped on its own, while a failure
 * outside the loop makes parse return null.
 */
package com.zennolor.ap.hebd.ford.api2;

import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.model.ContentItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WatchLaterParser {

    public WatchLaterParser() {
    }

    /**
     * Without a "status" key, or with a value other than "NG" or "OK", parse returns this with
     * every string null and no items.
     */
    public class ParseResult {
        public String status = null;
        public String errorCode = null;
        public String errorMsg = null;
        public String takeoutQuality = null;
        public ArrayList<ContentItem> items = new ArrayList<ContentItem>();
    }

    /**
     * Key names read by parse. Keys read with getString or getInt without a has check are
     * required, and a record missing one is dropped.
     */
    final String errorCodeKey = "error_code";
    final String errorMsgKey = "error_msg";
    final String watchLaterSettingsKey = "watchlater_settings";
    final String takeoutQualityKey = "takeoutquality";
    final String recordKey = "record";
    final String watchLaterIdKey = "watchlaterid";
    final String updateResumePointKey = "update_resumepoint";
    final String deviceIdKey = "deviceid16";
    final String pairLimitFlagKey = "pairlimitflg";
    final String encryptionKey = "encryption";
    final String requestIdKey = "requestid";
    final String diskTypeKey = "disktype";
    final String diskIdKey = "diskid";
    final String contentIdKey = "contentid";
    final String tsIdKey = "tsid";
    final String serviceIdKey = "serviceid";
    final String networkIdKey = "networkid";
    final String startTimeKey = "starttime";
    final String titleKey = "title";
    final String eventIdKey = "eventid";
    final String reserveFlagKey = "reserveflag";
    final String recFlagKey = "recflag";
    final String durationKey = "duration";
    final String resumePointKey = "resumepoint";
    final String typeKey = "type";
    final String recTakeoutKey = "rectakeout";
    final String recQualityKey = "recquality";
    final String recMoveMethodKey = "recmovemethod";
    final String inputObjectKey = "inputObject";

    /**
     * A null jsonObject throws inside the try, so parse returns null.
     */
    public ParseResult parse(JSONObject jsonObject) {
        ParseResult result = new ParseResult();
        try {
            if (jsonObject.has("status")) {
                result.status = jsonObject.getString("status");
                if (result.status.equals("NG")) {
                    // Both error keys are required; if either is missing the whole result is null.
                    result.errorCode = jsonObject.getString(errorCodeKey);
                    result.errorMsg = jsonObject.getString(errorMsgKey);
                } else if (result.status.equals("OK")) {
                    // A missing settings object or record array makes parse return null.
                    JSONObject watchLaterSettings = jsonObject.getJSONObject(watchLaterSettingsKey);
                    result.takeoutQuality = watchLaterSettings.getString(takeoutQualityKey);

                    JSONArray arr = jsonObject.getJSONArray(recordKey);
                    for (int i = 0; i < arr.length(); i++) {
                        try {
                            // A non-object entry throws here and is skipped like any other bad
                            // record.
                            JSONObject JSONItem = arr.getJSONObject(i);
                            ContentItem item = new ContentItem();

                            // The required keys are watchlaterid, update_resumepoint, deviceid16,
                            // pairlimitflg, encryption, tsid, serviceid, networkid, starttime,
                            // title and type. The others are read only when present and otherwise
                            // keep whatever ContentItem starts with.
                            item.watchLaterId = JSONItem.getString(watchLaterIdKey);
                            item.updateResumePoint = JSONItem.getString(updateResumePointKey);
                            item.deviceId16 = JSONItem.getString(deviceIdKey);
                            item.pairLimitFlag = JSONItem.getString(pairLimitFlagKey);
                            item.encryption = JSONItem.getString(encryptionKey);

                            if (JSONItem.has(requestIdKey)) {
                                item.requestId = JSONItem.getString(requestIdKey);
                            }
                            if (JSONItem.has(diskTypeKey)) {
                                item.diskType = JSONItem.getString(diskTypeKey);
                            }
                            if (JSONItem.has(diskIdKey)) {
                                item.diskId = JSONItem.getString(diskIdKey);
                            }
                            if (JSONItem.has(contentIdKey)) {
                                item.contentId = JSONItem.getString(contentIdKey);
                            }
                            item.tsId = JSONItem.getString(tsIdKey);
                            item.serviceId = JSONItem.getString(serviceIdKey);
                            item.networkId = JSONItem.getString(networkIdKey);
                            item.startTime = JSONItem.getString(startTimeKey);
                            // Reshapes a 14-character value "YYYYMMDDhhmmss" into
                            // "YYYYMMDDThhmmss+0900" with a fixed +0900 offset. Characters past
                            // the 14th are dropped, and a shorter value throws, which drops the
                            // record.
                            item.startTime = item.startTime.substring(0, 8) + "T" + item.startTime.substring(8, 14) + "+0900";
                            item.title = JSONItem.getString(titleKey);
                            if (JSONItem.has(eventIdKey)) {
                                item.eventId = JSONItem.getString(eventIdKey);
                            }
                            if (JSONItem.has(reserveFlagKey)) {
                                item.reserveFlag = JSONItem.getString(reserveFlagKey);
                            }

                            if (JSONItem.has(recFlagKey)) {
                                item.recFlag = JSONItem.getString(recFlagKey);
                            }

                            if (JSONItem.has(durationKey)) {
                                item.duration = JSONItem.getString(durationKey);
                            }

                            if (JSONItem.has(resumePointKey)) {
                                item.resumePoint = JSONItem.getString(resumePointKey);
                            }

                            item.type = JSONItem.getString(typeKey);

                            if (JSONItem.has(recTakeoutKey)) {
                                // getInt accepts a number or a numeric string; anything else
                                // throws and drops the record.
                                item.recTakeout = JSONItem.getInt(recTakeoutKey);
                            }

                            if (JSONItem.has(recQualityKey)) {
                                item.recQuality = JSONItem.getInt(recQualityKey);
                            }

                            if (JSONItem.has(recMoveMethodKey)) {
                                item.recMoveMethod = JSONItem.getInt(recMoveMethodKey);
                            }

                            if (JSONItem.has(inputObjectKey)) {
                                String str = JSONItem.getString(inputObjectKey);
                                // The "inputObject" value is read as text and handed to
                                // ContentInfo.fromJson. Without the key, inputObject keeps its
                                // initial value, and so do the aliases copied from it below.
                                ContentInfo contentInfo = new ContentInfo();
                                contentInfo.fromJson(str);
                                item.inputObject = contentInfo;
                            }
                            // The watch-later screen and the auto download read the same values
                            // under these names.
                            item.contentInfo = item.inputObject;
                            item.content = item.inputObject;
                            item.contentType = item.type;
                            item.deviceId = item.deviceId16;
                            item.position = item.resumePoint;
                            item.positionUpdatedAt = item.updateResumePoint;
                            item.updatedAt = item.updateResumePoint;
                            item.reserveStatus = item.reserveFlag;
                            item.recordStatus = item.recFlag;
                            item.pairingStatus = item.pairLimitFlag;
                            item.itemId = item.watchLaterId;
                            item.objectId = item.contentId;
                            item.startDateTime = item.startTime;
                            // Only records that reach this point are added, so items keeps the
                            // record order with the dropped ones left out.
                            result.items.add(item);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }
}
