package com.zennolor.ap.hebd.ford.program;

import com.zennolor.ap.hebd.ford.h.ContentInfo;

/**
 * The programme the player is on, as the host reports it to the play history: its kind ("rec"
 * for a recording, "channel" for a live channel), its id, the title, and the recorder it
 * comes from.
 */
public class ProgramInfo {
    public String type = null;
    public String id = null;
    public String channel = null;
    public String startTime = null;
    /** The content itself, for screens that show it */
    public final ContentInfo content;

    public ProgramInfo(ContentInfo content) {
        this.content = content;
        // A recording carries a content id, and the cloud knows it by its request id; a live channel only a service.
        if (content.contentId != null) {
            type = "rec";
            id = content.requestId;
        } else {
            type = "channel";
            id = content.serviceId;
        }
        channel = content.title;
        startTime = content.deviceId16;
    }
}
