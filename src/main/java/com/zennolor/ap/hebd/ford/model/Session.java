/*
 * Holds the state of one content item as plain public fields with no logic of its own, so any code
 * holding the object reads or changes each value directly.
 */
package com.zennolor.ap.hebd.ford.model;

import com.zennolor.ap.hebd.ford.h.ContentInfo;

import java.io.Serializable;

/**
 * Holds playback or download state for a single content item.
 */
public class Session implements Serializable {
    public String id = null;
    public boolean active = true;
    public String title = null;
    public String url = null;
    public String token = null;
    public String user = null;
    /**
     * Width, height, bitrate, retryCount, errorCode, state and priority start at -1 rather than 0,
     * so a check for 0 does not detect them as unset.
     */
    public int width = -1;
    public int height = -1;
    public int bitrate = -1;
    public String codec = null;
    public String format = null;
    public long startMs = 0;
    public long endMs = 0;
    public int position = 0;
    public boolean paused = false;
    public boolean muted = false;
    public boolean autoplay = true;
    public int retryCount = -1;
    public int errorCode = -1;
    public int state = -1;
    public String message = null;
    public boolean completed = false;

    public String deviceId = null;
    public String channel = null;
    public String region = null;
    public int priority = -1;

    public String device = null;

    public ContentInfo contentInfo = null;

       /**
     * Creates a Session with default field values.
     */
    public Session() {
    }

}
