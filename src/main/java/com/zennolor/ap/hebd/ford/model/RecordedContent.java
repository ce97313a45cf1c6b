package com.zennolor.ap.hebd.ford.model;

import com.zennolor.ap.hebd.ford.h.ContentInfo;

/**
 * One recording that a keyword search found on a recorder of the account.
 */
public class RecordedContent {
    public String contentId = null;
    public String objectId = null;
    public String deviceId = null;
    public String requestId = null;
    public String diskId = null;
    public String title = null;
    public long startTime = 0;
    public long endTime = 0;
    public int duration = 0;
    public int playPosition = 0;
    public boolean viewed = false;
    /** "0" HDD, "1" USB disk. */
    public String storageType = null;
    /** False when the pairing limit of the recorder is reached. */
    public boolean available = true;
    public boolean pairingExpired = false;
    public boolean encrypted = false;
    /** Recording mode now, e.g. "DR"; null when the reply has none. */
    public String recMode = null;
    /** True once the recording was converted to another mode. */
    public boolean converted = false;
    public int networkId = -1;
    public int transportStreamId = -1;
    public int serviceId = -1;
    /** Take-out: 2 allows a transfer; highSpeedTransfer 1 and transferQuality describe it. */
    public int transferType = 0;
    public int highSpeedTransfer = 0;
    public int transferQuality = 0;
    /** Edit status, sent back with an edit or delete so the recorder can refuse a stale one. */
    public String version = null;
    /** Job and transaction of an edit or delete still running on the recorder, "" for none. */
    public String pendingJob = null;
    public String pendingTranId = null;
    /** How to play the recording. */
    public ContentInfo content = null;

    public RecordedContent() {
    }

    /**
     * The recording as the search reply's parser (api2.RecordListParser) leaves it in a Session:
     * content id in token, recorder id in id, title in codec, duration (seconds) in position,
     * resume point in priority, watched flag in paused, request id in deviceId, the channel's
     * ids in width, height and bitrate (as EventRecord.fromSummary reads them), disk id in url,
     * disk type in title, encryption in autoplay, take-out in retryCount,
     * errorCode and state, mode now in message, edit status in channel, transaction in region and
     * how to play it in contentInfo.
     */
    public RecordedContent(Session session) {
        this.contentId = session.token;
        this.deviceId = session.id;
        this.requestId = session.deviceId;
        this.networkId = session.width;
        this.transportStreamId = session.height;
        this.serviceId = session.bitrate;
        this.diskId = session.url;
        this.storageType = session.title;
        this.encrypted = session.autoplay;
        this.transferType = session.retryCount;
        this.transferQuality = session.errorCode;
        this.highSpeedTransfer = session.state;
        this.recMode = session.message;
        this.version = session.channel;
        this.pendingTranId = session.region;
        this.content = session.contentInfo;
        this.title = session.codec;
        this.startTime = session.startMs;
        this.endTime = session.endMs;
        this.duration = session.position;
        this.playPosition = session.priority;
        this.viewed = session.paused;
    }
}
