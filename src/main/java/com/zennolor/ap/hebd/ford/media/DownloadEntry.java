/*
 * Tracks one download: the baseId, file path and order fixed at construction, plus the
 * TvContentItem, download state, progress and status message set later. getKey combines baseId
 * with the content's id, and DateComparator orders entries by their content's start or end date,
 * reading stored preferences on every comparison to choose which.
 */
package com.zennolor.ap.hebd.ford.media;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader.DownloadState;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * An entry for a downloaded content with its state and progress.
 */
public class DownloadEntry implements Serializable {

    TvContentItem content = null;
    PhotoDownloader.DownloadState state = DownloadState.NONE;

    String baseId;
    String filePath;
    int order;
    int progress = 0;
    String statusMessage = "";

    public DownloadEntry(String baseId, String path, int order) {
        this.baseId = baseId;
        this.filePath = path;
        this.order = order;
    }

    public static DownloadEntry.DateComparator dateComparator() {
        return new DownloadEntry.DateComparator();
    }

    // SELECTORS
    public TvContentItem getContent() {
        return this.content;
    }

    // MUTATORS
    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    public void setContent(TvContentItem content)
    {
        this.content = content;
    }

    public void setState(DownloadState state)
    {
        this.state = state;
    }

    public long getBitrate()
    {
        // Content must be set first; the text comes from the content's first resource, and a null
        // or non-numeric value such as "abc" yields 0, while "2000000" yields 2000000.
        String strBitrate = this.content.getBitrate();
        long bitrate = 0;

        if(strBitrate != null)
        {
            try
            {
                bitrate = Long.valueOf(strBitrate);
            }

            catch(Exception ex) {}
        }

        return bitrate;
    }

    public String getPath()
    {
        return this.filePath;
    }

    public int getOrder()
    {
        return this.order;
    }

    public String getKey()
    {
        // Null while no content is attached; with baseId "b1" and content id "42" the key is
        // "b1_42".
        return this.content != null ? this.baseId + "_" + this.content.getId() : null;
    }

    public DownloadState getState()
    {
        return this.state;
    }

    public int getProgress()
    {
        return this.progress;
    }

    public void setStatusMessage(String statusMessage)
    {
        this.statusMessage = statusMessage;
    }


    public static class DateComparator implements Comparator {

        /**
         * Evaluated on each comparison, so a preference change between sorts changes the order;
         * compareDates only cares whether the result is zero or not.
         */
        private int getSortMode() {
            // the sort setting depends on the last used photo function
            if (AppPreferences.getLastPhotoFunction() == 0)
                return AppPreferences.getPhotoSortOrder();
            else
                return AppPreferences.getAlbumContentsSortOrder();
        }


        public int compareDates(DownloadEntry left, DownloadEntry right)
        {
            Date leftDate;
            Date rightDate;

            // Mode 0 compares start dates and any other mode end dates, ascending in both cases;
            // both entries need content with the chosen date set, since Date.compareTo is called
            // directly.
            if (getSortMode() == 0) {
                leftDate = left.getContent().getStartDate();
                rightDate = right.getContent().getStartDate();
            }

            else {
                leftDate = left.getContent().getEndDate();
                rightDate = right.getContent().getEndDate();
            }
            return leftDate.compareTo(rightDate);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            DownloadEntry o1 = (DownloadEntry)lhs;
            DownloadEntry o2 = (DownloadEntry)rhs;

            return compareDates(o1, o2);
        }
    }

}
