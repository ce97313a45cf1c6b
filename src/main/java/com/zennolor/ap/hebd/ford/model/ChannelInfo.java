package com.zennolor.ap.hebd.ford.model;

import com.zennolor.ap.hebd.ford.h.ContentInfo;
import java.io.Serializable;

/**
 * A scene found by the scene search: which recording, where in it (times in epoch milliseconds) and how to play it.
 */
public class ChannelInfo implements Serializable {
    public String sceneId = null;
    public String sceneName = null;
    public long startTime = 0;
    public long endTime = 0;
    public int duration = 0;
    public String sceneType = null;
    public String title = null;
    public String serviceName = null;
    public String deviceId = null;
    public boolean pairLimit = false;
    public ContentInfo contentInfo = null;
    public boolean pairingExpired = false;
}
