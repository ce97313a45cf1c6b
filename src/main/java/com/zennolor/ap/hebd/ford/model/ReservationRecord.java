package com.zennolor.ap.hebd.ford.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One result of the automatic reservation by keyword: which programme it reserved, when, and with what status.
 */
public class ReservationRecord implements Serializable {
    public String transactionId = null;
    public String transactionJob = null;
    public String title = null;
    public String recordTime = null;
    public String channelName = null;
    public String statusCode = null;
    public String statusMessage = null;
    public String startDate = null;
    public ArrayList<String> keywords = new ArrayList<String>();
    public String deviceId = null;
    public String arsvDate = null;
    public String msgCode = null;
    public String msg = null;
    public String pgTitle = null;
    public String pgStartDate = null;
}
