/*
 * Plain public-field record with no logic; strings start null, id zero.
 */
package com.zennolor.ap.hebd.ford.cache;

public class ContainerEntry {
    public String creatorName;
    public String creatorId;
    public long id;
    public String deviceId16;
}
