package com.zennolor.ap.hebd.ford.model;

import java.io.Serializable;

/**
 * A programme of a keyword search result. startTime in epoch milliseconds, duration in seconds.
 */
public class Program implements Serializable {
    public String title = null;
    public String detail = null;
    public long startTime = 0;
    public int duration = 0;
    public String eventId = null;
    public int networkId = -1;
    public int tsId = -1;
    public int serviceId = -1;
    public String reserveStatus = null;
}
