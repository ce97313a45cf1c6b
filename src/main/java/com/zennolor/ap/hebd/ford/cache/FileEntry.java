/*
 * Plain public-field record with no logic; strings start null, id zero.
 */
package com.zennolor.ap.hebd.ford.cache;

public class FileEntry {
    public String genreName;
    public String genreId;
    public long id;
    public String deviceId16;
}
