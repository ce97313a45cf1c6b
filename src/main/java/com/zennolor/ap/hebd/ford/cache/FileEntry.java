package com.zennolor.ap.hebd.ford.cache;

/**
 * Public fields only; each starts null or zero until assigned.
 */
public class FileEntry {
    public String hash;
    public String name;
    public long size;
    public String path;
}
