package com.zennolor.ap.hebd.ford.model;

/**
 * One recording that a keyword search found on a recorder of the account.
 */
public class RecordedContent {
    public String contentId = null;
    public String deviceId = null;
    public String title = null;
    public long startTime = 0;
    public long endTime = 0;
    public int duration = 0;
    public int playPosition = 0;
    public boolean viewed = false;

    public RecordedContent() {
    }

    /** The recording as the search reply gives it: times in milliseconds, duration in seconds. */
    public RecordedContent(Session session) {
        this.contentId = session.id;
        this.deviceId = session.deviceId;
        this.title = session.title;
        this.startTime = session.startMs;
        this.endTime = session.endMs;
        this.duration = (int) ((session.endMs - session.startMs) / 1000);
        this.playPosition = session.position;
        this.viewed = session.completed;
    }
}
