package com.zennolor.ap.hebd.ford.dlna.dmp;

import com.zennolor.ap.hebd.ford.dlna.ConnectionState;

/**
 * Holder for a title, start and end times, and start and end file offsets; it adds no behavior to
 * ConnectionState.
 */
public class DmpPlaybackInfo extends ConnectionState {

	private String title;
    /**
     * The times are boxed Long and stay null until set, so unboxing one that was never set throws
     * NullPointerException.
     */
    private Long startTime;
    private Long endTime;

    /**
     * The offsets default to 0, which cannot be told apart from an offset explicitly set to 0.
     */
    private int startOffset;
    private int endOffset;


    /**
     * Sets start time
     * @param startTime the start time
     */
    public void setStartTime(Long startTime){
        this.startTime = startTime;
    }

    /**
     * Sets title
     * @param title title to be set
     */
    public void setTitle(String title){
        this.title = title;
    }

    /**
     * Returns File start Offset
     * @return start offset
     */
    public int getStartOffset() {
        return startOffset;
    }

    /**
     * Sets File start Offset
     * @param startOffset start offset
     */
    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    /**
     * Sets endTime
     * @param endTime the endTime to be set
     */
    public void setEndTime(Long endTime){
        this.endTime = endTime;
    }

    /**
     * Returns File end Offset
     * @return end offset
     */
    public int getEndOffset() {
        return endOffset;
    }

    /**
     * Sets File end Offset
     * @param endOffset end offset
     */
    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    /**
     * Returns start time
     * @return the start time
     */
    public Long getStartTime() {
        return startTime;
    }

    /**
     * Returns End Time
     * @return the end time
     */
    public Long getEndTime() {
        return endTime;
    }

    /**
     * Returns the title of the file
     * @return title of the file
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the media server's error count, reported like the other player errors in the end
     * offset.
     */
    public void setCount(int count) {
        this.endOffset = count;
    }
}
