package com.zennolor.ap.hebd.ford.cache;

/**
 * Public fields only; each starts null or zero until assigned.
 */
public class TrackEntry {
    public long size;
    public String path;
    public String title;
    public String artist;
    public String album;
    public String genre;
}
