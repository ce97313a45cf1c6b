package com.zennolor.ap.hebd.ford.model;

import com.zennolor.ap.hebd.ford.h.ContentInfo;

/**
 * Lightweight reference to a channel, combining a channel identifier with its source device descriptor.
 *
 * Both fields are null-initialised and are expected to be populated by the caller.
 */
public class ChannelRef {

    /**
     * Channel identifier string. Defaults to null.
     */
    public String id = null;

    /**
     * Source device descriptor for the channel. Defaults to null.
     */
    public ContentInfo device = null;

    /**
     * Leaves id and device null; callers assign the public fields directly after construction.
     */
    public ChannelRef() {
    }
}
