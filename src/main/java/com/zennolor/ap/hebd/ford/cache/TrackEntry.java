/*
 * Plain public-field record with no logic; strings start null, id zero.
 */
package com.zennolor.ap.hebd.ford.cache;

public class TrackEntry {
    public long id;
    public String profile;
    public String albumId;
    public String deviceId16;
    public String name;
    public String artistName;
}
