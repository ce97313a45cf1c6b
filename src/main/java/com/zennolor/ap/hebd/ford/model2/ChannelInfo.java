/*
 * Serializable holder for a channel's identity and one programme's details, with public fields
 * read and written directly and an optional list of labelled segments.
 */
package com.zennolor.ap.hebd.ford.model2;

import java.io.Serializable;
import java.util.ArrayList;

public class ChannelInfo implements Serializable
{
    public String channelId = null;
    public String channelName = null;
    public String logoUrl = null;
    public String description = null;
    public long startTime = 0;
    public long endTime = 0;
    public String title = null;
    public String subtitle = null;
    public int tsId = -1;
    public int networkId = -1;
    public int serviceId = -1;
    public String category = null;
    public String rating = null;
    public String synopsis = null;
    public int duration = 0;
    public String imageUrl = null;
    public String contentUrl = null;
    public ArrayList<Segment> segments = null;
    public int segmentCount = 0;

    /**
     * True only for the two category codes below; a null category gives false because equals is
     * called on the literals.
     */
    public boolean is4k()
    {
        return
                "4KBS".equals(category) ||
                "4KCS".equals(category);
    }

    /**
     * One entry of the segments list, holding an index, a label and a value.
     */
    public static class Segment implements Serializable
    {
        public int index = 0;
        public String label = null;
        public String value = null;
    }
}
