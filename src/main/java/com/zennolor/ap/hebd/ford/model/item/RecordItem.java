package com.zennolor.ap.hebd.ford.model.item;

import com.zennolor.ap.hebd.ford.model.RecordedContent;

import java.io.Serializable;

/**
 * One row of a recorded-program search list: the recording found, what its device can download,
 * the state of its download task and whether the row is selected.
 */
public class RecordItem implements Serializable {
    public RecordedContent record;
    public boolean downloadableRecord;
    public boolean downloadableChannel;
    /** Download task of the row; 0 when it has none. */
    public int taskId;
    public int downloadState;
    /** Percent, 0 to 100. */
    public int downloadProgress;
    public String downloadError = "";
    public boolean selected = false;
    /** Set when the row's pending job (a title change or deletion) failed. */
    public boolean hasError = false;
    /** Date and length line shown under the title. */
    public String infoText;
}
