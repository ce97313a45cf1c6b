/*
 * Serializable set of public fields describing one listed programme, whose ids and times
 * EventRecord.fromMediaItem copies directly.
 */
package com.zennolor.ap.hebd.ford.model2;

import com.zennolor.ap.hebd.ford.h.ContentInfo;

import java.io.Serializable;

public class MediaItem implements Serializable
{
    public String title = null;
    public String requestId = null;
    public String source = null;
    public String description = null;
    public String category = null;
    public String subtitle = null;
    public boolean enabled = true;
    public String eventId = null;
    /**
     * The ids are already ints here; -1 means unset and carries over unchanged into the copied
     * record.
     */
    public int networkId = -1;
    public int tsId = -1;
    public int serviceId = -1;
    public String genre = null;
    public String rating = null;
    public long startTime = 0;
    public long endTime = 0;
    public int thumbnailUrl = 0;
    public int imageUrl = -1;
    public boolean isLive = false;
    public boolean isRecorded = false;
    public boolean isVisible = true;
    public String url = null;
    public ContentInfo eventRecord = null;
}
