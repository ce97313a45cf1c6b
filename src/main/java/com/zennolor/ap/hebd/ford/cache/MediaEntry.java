/*
 * Plain public-field record with no logic; strings start null, id zero.
 */
package com.zennolor.ap.hebd.ford.cache;

public class MediaEntry {
    public String artistId;
    public String name;
    public long id;
    public String deviceId16;
}
