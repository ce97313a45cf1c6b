/*
 * Collects DownloadEntry objects under one Date, with a display label derived from that date once
 * at construction; entries keep insertion order unless added at an explicit position.
 */
package com.zennolor.ap.hebd.ford.media;

import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * This class represents a group of download entries that have the same date.
 */
public class DateGroup {

    private ArrayList<DownloadEntry> entries = new ArrayList<DownloadEntry>();
    private Date date;
    private String label;

    public DateGroup(Date date)
    {
        this.date = date;
        this.label = AppUtils.formatRelativeDay(date);
    }

    // SELECTORS
    public DownloadEntry getEntry(int position) {
        // Positions at or past the end give null instead of throwing; a negative position still
        // throws from ArrayList.get.
        return position >= this.entries.size() ? null : this.entries.get(position);
    }

    public String getLabel() {
        return this.label;
    }

    // MUTATORS
    public void addEntry(int position, DownloadEntry entry)
    {
        this.entries.add(position, entry);
    }

    public void addEntry(DownloadEntry entry)
    {
        this.entries.add(entry);
    }

    public Date getDate()
    {
        return this.date;
    }

    public int getEntryCount()
    {
        return this.entries.size();
    }

    public ArrayList<DownloadEntry> getEntries() {
        // Returns the backing list itself, so callers that change it change the group.
        return this.entries;
    }
}
