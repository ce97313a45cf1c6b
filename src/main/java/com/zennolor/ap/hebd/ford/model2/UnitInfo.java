package com.zennolor.ap.hebd.ford.model2;

import com.zennolor.ap.hebd.ford.h.ContentInfo;

import java.io.Serializable;

/**
 * One recorder's entry of a programme detail reply: the reservation, the recorded title and the
 * channel recording of the programme on that recorder, each null when the reply has none.
 * Times are epoch milliseconds.
 */
public class UnitInfo implements Serializable
{
    /** The reservation ("rsv"). */
    public static class ReserveInfo implements Serializable
    {
        public String requestId = null;
        public String title = null;
        public long startTime = 0;
        public long endTime = 0;
        public boolean onOff = false;
        public int division = 0;
        public String diskId = null;
        public String recMode = null;
        public String recCycle = null;
        public String rsvType = null;
        public boolean timeSet = false;
        public int watchRsv = 0;
        public int takeout = 0;
        public int quality = 0;
        public int moveMethod = 0;
        public int transSetting = 0;
    }

    /** The recorded title ("rec"). */
    public static class RecordInfo implements Serializable
    {
        public String titleId = null;
        public String requestId = null;
        public String title = null;
        public String diskId = null;
        public String contentId = null;
        public int duration = 0;
        public long startTime = 0;
        public long endTime = 0;
        public int takeout = 0;
        public int quality = 0;
        public int moveMethod = 0;
        public int transSetting = 0;
    }

    /** The channel recording ("chrec"). */
    public static class ChannelRecordInfo implements Serializable
    {
        public String titleId = null;
        public String title = null;
        public int duration = 0;
        public long startTime = 0;
        public long endTime = 0;
        public int takeout = 0;
        public int quality = 0;
        public int moveMethod = 0;
        public int transSetting = 0;
    }

    /** Name of a recording as the recorder lists it. */
    public static class RecordingInfo implements Serializable
    {
        public String name = null;
    }

    public String unitId = null;
    public String parentId = null;
    public String serialNumber = null;
    public String deviceId = null;
    public String deviceId16 = null;
    public String contentId = null;
    public String recordId = null;
    public String reserveFlag = null;
    public String recFlag = null;
    public boolean watchLaterFlag = false;
    public String watchLaterId = null;
    public String tranId = null;

    public ReserveInfo reserve = null;
    public RecordInfo record = null;
    public ChannelRecordInfo channelRecord = null;

    /** The recorded programme whose title and times the detail screens show first. */
    public RecordInfo program = null;
    /** The channel-recorded programme, shown when there is no recorded one. */
    public ChannelRecordInfo mhProgram = null;
    public RecordingInfo recordingInfo = null;
    public ReserveInfo reservationInfo = null;

    /** Playback parameters of the unit ("inputObject"). */
    public ContentInfo contentInfo = null;
    public ContentInfo content = null;
}
