package com.zennolor.ap.hebd.ford.model;

import com.zennolor.ap.hebd.ford.h.ContentInfo;

/**
 * One play history row: a record of the server's play history list (PlayHistoryRequest), or a
 * downloaded recording shown in the same list (historyId null). EventRecord.fromListing reads its
 * channel ids and time.
 */
public class PlayHistoryItem {

    /** Server id of the row; null for a downloaded recording, which is never sent for deletion. */
    public String historyId;
    /** Device id (16 hex digits) of the recorder that played it. */
    public String deviceId;
    /** Pairing limit flag; play is allowed when it equals the default code. */
    public String pairingStatus;
    public String requestId;
    public String contentId;
    /** Hex ids of the channel. */
    public String tsId;
    public String serviceId;
    public String networkId;
    /** "yyyyMMddTHHmmss+0900". */
    public String startTime;
    public String title;
    public String eventId;
    public String recFlag;
    /** Length in seconds. */
    public String duration;
    public String resumePoint;
    /** Resume position of a downloaded recording. */
    public String position;
    /** Time it was played, "yyyyMMddHHmmss", compared as a number when lists are merged. */
    public String playedTime;
    public String watchLaterFlg;
    /** The playable content. */
    public ContentInfo content;

    public PlayHistoryItem() {
    }
}
