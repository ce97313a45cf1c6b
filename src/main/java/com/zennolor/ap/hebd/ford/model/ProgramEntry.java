package com.zennolor.ap.hebd.ford.model;

import java.io.Serializable;

/**
 * A programme found by a search of the cloud guide. startTime is the start (iCal stamp), duration in seconds.
 */
public class ProgramEntry implements Serializable {
    public String serviceName = null;
    public int networkId = 0;
    public int tsId = 0;
    public int serviceId = 0;
    public long startTime = 0;
    public String title = null;
    public String eventId = null;
    public String reserveFlag = null;
    public int duration = 0;
    public String tranId = null;
    public String channel = null;
    public String service = null;
    public String programTitle = null;
    public String programId = null;
    public String contentId = null;
}
