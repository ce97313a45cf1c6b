package com.zennolor.ap.hebd.ford.cache;

/**
 * Public fields only; each starts null or zero until assigned.
 */
public class MediaEntry {
    public String url;
    public String mimeType;
    public long size;
    public String format;
}
