/*
 * Plain serializable holder for one related programme. Every field is public and starts as null
 * until the reply is read into it, so a value the reply lacks reads as null, not as a default.
 */
package com.zennolor.ap.hebd.ford.model;

import com.zennolor.ap.hebd.ford.h.ContentInfo;
import java.io.Serializable;

/**
 * A programme related to another one (past recording or future broadcast), as the cloud returns it.
 */
public class ProgramItem implements Serializable {
    public String requestId = null;
    public String deviceId16 = null;
    public String pairLimitFlg = null;
    public String eventId = null;
    public String networkId = null;
    public String tsId = null;
    public String serviceId = null;
    public String title = null;
    public String serviceName = null;
    public String startTime = null;
    public String endTime = null;
    public String duration = null;
    public String resumePoint = null;
    public String reserveFlag = null;
    public String recFlag = null;
    /**
     * contentInfo and content are two independent ContentInfo fields, and either one may be null.
     */
    public ContentInfo contentInfo = null;
    public String recordId = null;
    public String futureId = null;
    public String reserveId = null;
    public String pairingState = null;
    public ContentInfo content = null;
}
