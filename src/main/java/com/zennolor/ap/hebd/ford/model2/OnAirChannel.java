package com.zennolor.ap.hebd.ford.model2;

import java.io.Serializable;

/**
 * A channel of the on-air list: its ids (hex strings), number, name, logo and the programme now on air (start and end as iCal stamps).
 */
public class OnAirChannel implements Serializable {
    public String serviceId = null;
    public String networkId = null;
    public String tsId = null;
    public String chNumber = null;
    public String type = null;
    public String channel = null;
    public int channelFlag = 0;
    public String displayChannel = null;
    public String name = null;
    public String logoUrl = null;
    public boolean watched = false;
    public String startDate = null;
    public String endDate = null;
    public String deviceId16 = null;
}
