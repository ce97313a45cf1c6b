/*
 * Holds an UploadTask together with a string entry id; both are fixed at construction, since there
 * are no setters.
 */
package com.zennolor.ap.hebd.ford.upload;

public class UploadTaskEntry {
    private UploadTask task = null;
    private String entryId = null;

    public UploadTaskEntry(UploadTask task, String entryId) {
        this.task = task;
        this.entryId = entryId;
    }

    public UploadTask getTask() { return task; }

    public String getEntryId() { return entryId; }
}
