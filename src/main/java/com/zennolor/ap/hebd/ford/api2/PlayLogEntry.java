package com.zennolor.ap.hebd.ford.api2;

/**
 * One play action of the play log: what was done, at which position (seconds) and when.
 */
public class PlayLogEntry {
    private final int action;
    private final int position;
    private final String timestamp;

    public PlayLogEntry(int action, int position, String timestamp) {
        this.action = action;
        this.position = position;
        this.timestamp = timestamp;
    }

    public int getAction() {
        return action;
    }

    public int getPosition() {
        return position;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
