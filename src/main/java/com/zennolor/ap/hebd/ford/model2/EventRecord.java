/*
 * Converts many programme, recording, history and session models into one serializable record. The
 * record holds an event id, the network, transport stream and service ids, start and end times in
 * milliseconds, a source and a request id. Each static factory copies what its input carries and
 * leaves the rest at their defaults: null strings, -1 ids and 0 times. Inputs that hold ids as
 * strings are read as hex, with -1 on any failure. Inputs with a duration in seconds get an end
 * time of start plus duration × 1000. Only fromJson returns null, when a present field fails to
 * parse.
 */
package com.zennolor.ap.hebd.ford.model2;

import com.zennolor.ap.hebd.ford.model.ContentItem;
import com.zennolor.ap.hebd.ford.model.PlayHistoryItem;
import com.zennolor.ap.hebd.ford.model.ProgramEntry;
import com.zennolor.ap.hebd.ford.model.ProgramItem;
import com.zennolor.ap.hebd.ford.model.RecordedContent;
import com.zennolor.ap.hebd.ford.model.ReservationItem;
import com.zennolor.ap.hebd.ford.model.Session;
import com.zennolor.ap.hebd.ford.epg.Program;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class EventRecord implements Serializable
{
    private String eventId = null;
    /**
     * -1 marks an id that was absent or could not be parsed.
     */
    private int networkId = -1;
    private int tsId = -1;
    private int serviceId = -1;
    /**
     * Milliseconds, as the factories produce them; 0 when never set.
     */
    private long startTime = 0;
    private long endTime = 0;
    private String source = null;
    private String requestId = null;
    /** Serial number of the recorder the detail is asked of; the detail screen fills it in. */
    private String serialNumber = null;
    
    /**
     * MediaItem already holds int ids and millisecond times, so they are copied without
     * conversion; serialNumber is left null.
     */
    public static EventRecord fromMediaItem(MediaItem item)
    {
        EventRecord record = new EventRecord();
        
        record.setEventId(item.eventId);
        record.setNetworkId(item.networkId);
        record.setTsId(item.tsId);
        record.setServiceId(item.serviceId);
        record.setStartTime(item.startTime);
        record.setEndTime(item.endTime);
        record.setSource(item.source);
        record.setRequestId(item.requestId);
        
        return record;
    }
    
    /**
     * Example: startTime 1000000 with duration 1800 gives endTime 1000000 + 1800000 = 2800000. No
     * source or request id is set.
     */
    public static EventRecord fromRecord(ProgramEntry entry)
    {
        EventRecord record = new EventRecord();
        
        record.setEventId(entry.eventId);
        record.setNetworkId(entry.networkId);
        record.setTsId(entry.tsId);
        record.setServiceId(entry.serviceId);
        record.setStartTime(entry.startTime);
        // duration is given in seconds
        record.setEndTime(entry.startTime + (entry.duration * 1000));
        
        return record;
    }
    
    /** A programme found by a keyword search. */
    public static EventRecord fromProgram(com.zennolor.ap.hebd.ford.model.Program program)
    {
        EventRecord record = new EventRecord();
        
        record.setEventId(program.eventId);
        record.setNetworkId(program.networkId);
        record.setTsId(program.tsId);
        record.setServiceId(program.serviceId);
        record.setStartTime(program.startTime);
        // duration is given in seconds
        record.setEndTime(program.startTime + (program.duration * 1000L));
        
        return record;
    }
    
    /** A recording found by a keyword search. */
    public static EventRecord fromRecord(RecordedContent content)
    {
        EventRecord record = new EventRecord();
        
        // No event id or source is set, so both stay null; the recording supplies its own end
        // time.
        record.setNetworkId(content.networkId);
        record.setTsId(content.transportStreamId);
        record.setServiceId(content.serviceId);
        record.setStartTime(content.startTime);
        record.setEndTime(content.endTime);
        record.setRequestId(content.requestId);
        
        return record;
    }
    
    /**
     * Ids arrive as hex strings: "1a" becomes 26, while null or "zz" becomes -1. The start time is
     * parsed by AppUtils.parseTimestampMillis. A null duration counts as zero, but a non-numeric
     * one throws NumberFormatException out of the method because it is parsed outside any try.
     */
    public static EventRecord fromListing(PlayHistoryItem entry)
    {
        EventRecord record = new EventRecord();
        
        record.setEventId(entry.eventId);
        
        int networkId = -1;
        try {
            networkId = Integer.parseInt(entry.networkId, 16);
        } catch(Exception e) {
            networkId = -1;
        }
        // Each id has its own try, so one bad id does not discard the others.
        record.setNetworkId(networkId);
        
        int tsId = -1;
        try {
            tsId = Integer.parseInt(entry.tsId, 16);
        } catch(Exception e) {
            tsId = -1;
        }
        record.setTsId(tsId);
        
        int serviceId = -1;
        try {
            serviceId = Integer.parseInt(entry.serviceId, 16);
        } catch(Exception e) {
            serviceId = -1;
        }
        record.setServiceId(serviceId);

        long start = AppUtils.parseTimestampMillis(entry.startTime);
        record.setStartTime(start);
        // Example: a duration of "90" puts the end time 90000 ms after the start.
        record.setEndTime(start + ((entry.duration == null ? 0 : Integer.parseInt(entry.duration)) * 1000));
        
        record.setRequestId(entry.requestId);
        
        return record;
    }
    
    /**
     * Copies session fields one for one without parsing: user to the event id; width, height and
     * bitrate to the network, transport stream and service ids; startMs and endMs to the times; id
     * to source; deviceId to the request id.
     */
    public static EventRecord fromSummary(Session session)
    {
        EventRecord record = new EventRecord();
        
        record.setEventId(session.user);
        record.setNetworkId(session.width);
        record.setTsId(session.height);
        record.setServiceId(session.bitrate);
        record.setStartTime(session.startMs);
        record.setEndTime(session.endMs);
        record.setSource(session.id);
        record.setRequestId(session.deviceId);
        
        return record;
    }
    
    /**
     * Same hex id rules as fromListing, but start and end are both parsed timestamps rather than
     * start plus duration.
     */
    public static EventRecord fromSegment(ProgramItem item)
    {
        EventRecord record = new EventRecord();
        
        record.setEventId(item.eventId);
        
        int networkId = -1;
        try {
            networkId = Integer.parseInt(item.networkId, 16);
        } catch(Exception e) {
            networkId = -1;
        }
        record.setNetworkId(networkId);
        
        int tsId = -1;
        try {
            tsId = Integer.parseInt(item.tsId, 16);
        } catch(Exception e) {
            tsId = -1;
        }
        record.setTsId(tsId);
        
        int serviceId = -1;
        try {
            serviceId = Integer.parseInt(item.serviceId, 16);
        } catch(Exception e) {
            serviceId = -1;
        }
        record.setServiceId(serviceId);

        record.setStartTime(AppUtils.parseTimestampMillis(item.startTime));
        record.setEndTime(AppUtils.parseTimestampMillis(item.endTime));
        
        record.setRequestId(item.requestId);
        
        return record;
    }
    
    /**
     * Same conversion as fromSegment, read from a ReservationItem.
     */
    public static EventRecord fromTitle(ReservationItem entry)
    {
        EventRecord record = new EventRecord();
        
        record.setEventId(entry.eventId);
        
        int networkId = -1;
        try {
            networkId = Integer.parseInt(entry.networkId, 16);
        } catch(Exception e) {
            networkId = -1;
        }
        record.setNetworkId(networkId);
        
        int tsId = -1;
        try {
            tsId = Integer.parseInt(entry.tsId, 16);
        } catch(Exception e) {
            tsId = -1;
        }
        record.setTsId(tsId);
        
        int serviceId = -1;
        try {
            serviceId = Integer.parseInt(entry.serviceId, 16);
        } catch(Exception e) {
            serviceId = -1;
        }
        record.setServiceId(serviceId);

        record.setStartTime(AppUtils.parseTimestampMillis(entry.startTime));
        record.setEndTime(AppUtils.parseTimestampMillis(entry.endTime));
        
        record.setRequestId(entry.requestId);
        
        return record;
    }
    
    /**
     * Same conversion as fromListing, read from a ContentItem, including the duration handling.
     */
    public static EventRecord fromProgram(ContentItem item)
    {
        EventRecord record = new EventRecord();
        
        record.setEventId(item.eventId);
        
        int networkId = -1;
        try {
            networkId = Integer.parseInt(item.networkId, 16);
        } catch(Exception e) {
            networkId = -1;
        }
        record.setNetworkId(networkId);
        
        int tsId = -1;
        try {
            tsId = Integer.parseInt(item.tsId, 16);
        } catch(Exception e) {
            tsId = -1;
        }
        record.setTsId(tsId);
        
        int serviceId = -1;
        try {
            serviceId = Integer.parseInt(item.serviceId, 16);
        } catch(Exception e) {
            serviceId = -1;
        }
        record.setServiceId(serviceId);

        long start = AppUtils.parseTimestampMillis(item.startTime);
        record.setStartTime(start);
        record.setEndTime(start + ((item.duration == null ? 0 : Integer.parseInt(item.duration)) * 1000));
        
        record.setRequestId(item.requestId);
        
        return record;
    }
    
    /**
     * The start string passes through AppUtils.formatIcalTimestamp before parseTimestampMillis. No
     * request id or source is set.
     */
    public static EventRecord fromEpgProgram(Program program)
    {
        EventRecord record = new EventRecord();
        
        record.setEventId(program.getEventId());
        
        int networkId = -1;
        try {
            networkId = Integer.parseInt(program.getNetworkId(), 16);
        } catch(Exception e) {
            networkId = -1;
        }
        record.setNetworkId(networkId);
        
        int tsId = -1;
        try {
            tsId = Integer.parseInt(program.getTsId(), 16);
        } catch(Exception e) {
            tsId = -1;
        }
        record.setTsId(tsId);
        
        int serviceId = -1;
        try {
            serviceId = Integer.parseInt(program.getServiceId(), 16);
        } catch(Exception e) {
            serviceId = -1;
        }
        record.setServiceId(serviceId);

        long start = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(program.getStartTime()));
        record.setStartTime(start);
        record.setEndTime(start + ((program.getDuration() == null ? 0 : Integer.parseInt(program.getDuration())) * 1000));
        
        return record;
    }
    
    /**
     * Each key is optional and leaves its default when absent. Ids are hex strings, and times go
     * through formatIcalTimestamp and then parseTimestampMillis. Any exception, such as a
     * malformed hex id, makes the whole call return null rather than a partial record.
     */
    public static EventRecord fromJson(String source, JSONObject json)
    {
        EventRecord record = new EventRecord();
        
        try {
            record.setSource(source);
            
            if(json.has("tsid"))
                record.setTsId(Integer.parseInt(json.getString("tsid"), 16));
            
            if(json.has("networkid"))
                record.setNetworkId(Integer.parseInt(json.getString("networkid"), 16));
            
            if(json.has("serviceid"))
                record.setServiceId(Integer.parseInt(json.getString("serviceid"), 16));
            
            if(json.has("startdt"))
                record.setStartTime(AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(json.getString("startdt"))));
            
            if(json.has("enddt"))
                record.setEndTime(AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(json.getString("enddt"))));
            
            if(json.has("eventid"))
                record.setEventId(json.getString("eventid"));
            
            if(json.has("requestid"))
                record.setRequestId(json.getString("requestid"));
            
            return record;
        } catch(Exception e) {
            return null;
        }
    }
    
    public String getEventId() {
        return eventId;
    }
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }
    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    public void setSource(String source) {
        this.source = source;
    }
    public int getNetworkId() {
        return networkId;
    }
    public void setTsId(int tsId) {
        this.tsId = tsId;
    }
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    public int getTsId() {
        return tsId;
    }
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }
    public int getServiceId() {
        return serviceId;
    }
    public long getStartTime() {
        return startTime;
    }
    public long getEndTime() {
        return endTime;
    }
    public String getSource() {
        return source;
    }
    public String getRequestId() {
        return requestId;
    }
    public String getSerialNumber() {
        return serialNumber;
    }
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /** The record of a recommended programme, as fromSummary. */
    public static EventRecord create(Session session)
    {
        return fromSummary(session);
    }
}
