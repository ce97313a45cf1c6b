package com.zennolor.ap.hebd.ford.model;

/**
 * One row of a recorder's recorded-programme lists: the takeout list (ttl_takeout_list.cgi, filled
 * field by field by TakeoutListRequest and TakeoutListClient) and the contents list that the
 * downloaded-contents screen reads. ContentInfo.fromSchedule turns a row into a playable content.
 * Fields a list does not carry stay at their defaults.
 */
public class RecordedItem {

    // Fields of a takeout-list CSV row, by column.
    public String networkId;
    public String title;
    public String subtitle;
    public String serviceId;
    public String startTime;
    public String endTime;
    public String channelName;
    public String genre;
    /** Length as "HHMMSS". */
    public String duration;
    public String recordedAt;
    public String size;
    public String thumbnail;
    public String url;
    public String description;
    public String status;
    public int rating;
    public String category;
    public String deviceName;
    /** Order on the recorder; -1 when the row has none. */
    public int sortOrder = -1;
    /** 0 for a plain recording; 1 and 2 mark the rows a channel-recording search asks for. */
    public int type;

    // Fields of the contents list and of the takeout details.
    /** "1" for a video recording. */
    public String mediaType = "";
    public String channelNumber;
    /** "1" or "2" marks a row that is being taken out, as the downloaded-contents list reads it. */
    public String statusCode = "";
    /** 0 for a recording, anything else for a channel. */
    public int recordType;
    public String serviceName;
    public String tsId;
    public String diskId;
    /** The content id is prefix followed by suffix. */
    public String contentIdPrefix = "";
    public String contentIdSuffix = "";
    /** Length as "HHMMSS". */
    public String durationHms;
    /** "yyyy-MM-dd" of the start; startTime holds its time of day. */
    public String startDate;
    /** "1" when the stream is encrypted. */
    public String encryptionFlag = "0";
    /** Copies left; 1 means the last copy, which is not taken out automatically. */
    public int dubbingCount;
    /** Quality number, looked up in the device's quality names. */
    public String quality;
    /** "1" when the recording can be taken out over the network. */
    public String takeoutMethod = "";
    /** "2" when the takeout file has been made. */
    public String createStatus = "";
    public String typeCode;
    public String objectId;

    public RecordedItem() {
    }
}
