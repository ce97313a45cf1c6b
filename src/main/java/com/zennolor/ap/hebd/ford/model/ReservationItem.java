/*
 * Plain serializable holder for one reservation. Every field is a public String starting as null,
 * so numbers such as recTimeSec keep their text form and the reader must parse them.
 */
package com.zennolor.ap.hebd.ford.model;

import java.io.Serializable;

/**
 * A reservation on the recorder as the cloud's reservation list returns it. Dates are iCal stamps (yyyyMMddTHHmmss+0900), ids hex strings.
 */
public class ReservationItem implements Serializable {
    public String reserveFlag = null;
    public String requestId = null;
    public String eventId = null;
    public String rsvStartDt = null;
    public String rsvEndDt = null;
    public String rsvTitle = null;
    public String pgStartDt = null;
    public String pgEndDt = null;
    public String pgTitle = null;
    public String networkId = null;
    public String tsId = null;
    public String serviceId = null;
    public String bcsName = null;
    public String dispCh = null;
    public String recMode = null;
    public String recTimeSec = null;
    public String recCycle = null;
    /**
     * onOffFlg, hiddenFlag and the other flags stay as strings, so checks on them compare text
     * rather than booleans.
     */
    public String onOffFlg = null;
    public String division = null;
    public String diskId = null;
    public String deviceId16 = null;
    public String rsvType = null;
    public String timeSetRsv = null;
    public String transactionId = null;
    public String recTime = null;
    public String weekly = null;
    public String status = null;
    public String hiddenFlag = null;
    /**
     * title, startTime and endTime are separate from the rsv and pg fields above, and nothing here
     * copies values between them.
     */
    public String title = null;
    public String startTime = null;
    public String endTime = null;
    public String channelName = null;
    public String destination = null;
    public String reserveId = null;
}
