/*
 * Plain holder for one watch-later entry. Every field is public, no method checks or converts
 * anything, and each field starts as null or 0 until the code reading the reply sets it.
 * Serializing an item also serializes its ContentInfo fields, so those must be serializable or
 * null.
 */
package com.zennolor.ap.hebd.ford.model;

import com.zennolor.ap.hebd.ford.h.ContentInfo;
import java.io.Serializable;

/**
 * An entry of the watch-later list as the cloud returns it. Ids are hex strings, times are server or iCal stamps.
 */
public class ContentItem implements Serializable {
    public String deviceId = null;
    public String recFlag = null;
    public String type = null;
    /**
     * content, inputObject and contentInfo are three separate ContentInfo fields. Nothing here
     * links them, so each has to be read and null-checked on its own.
     */
    public ContentInfo content = null;
    public String startDateTime = null;
    public String updatedAt = null;
    public String resumePoint = null;
    public String objectId = null;
    public String copyFlag = null;
    public String watchLaterId = null;
    public String updateResumePoint = null;
    public String deviceId16 = null;
    public String pairLimitFlag = null;
    public String encryption = null;
    public String requestId = null;
    public String diskType = null;
    public String diskId = null;
    public String contentId = null;
    public String tsId = null;
    public String serviceId = null;
    public String networkId = null;
    public String startTime = null;
    public String title = null;
    public String eventId = null;
    public String reserveFlag = null;
    public String duration = null;
    /**
     * The int fields default to 0, so an entry whose reply omitted them cannot be told apart from
     * one that sent 0.
     */
    public int recTakeout = 0;
    public int recQuality = 0;
    public int recMoveMethod = 0;
    public ContentInfo inputObject = null;
    public ContentInfo contentInfo = null;
    public String contentType = null;
    public String reserveStatus = null;
    public String recordStatus = null;
    public String pairingStatus = null;
    public String position = null;
    public int transferType = 0;
    public int highSpeedFlag = 0;
    public int highSpeedQuality = 0;
    public String itemId = null;
    public String flag = null;
    public String contentKey = null;
    public String positionUpdatedAt = null;
}
