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
    public String networkId = null;
    public String serviceId = null;
    public String eventId = null;
    public String reserveStatus = null;
}
