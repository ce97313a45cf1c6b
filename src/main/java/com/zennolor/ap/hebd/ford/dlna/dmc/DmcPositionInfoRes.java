/*
 * Result holder for a position query, which DmcCommand passes empty to the native
 * dmcGetPositionInfo call. It has getters only. DmcCommand reads just getRelTime and
 * getTrackDuration and stores them as CURRENT_POSITION and TRACK_DURATION.
 */
package com.zennolor.ap.hebd.ford.dlna.dmc;

public class DmcPositionInfoRes {

    private String AbsCount;

    private String AbsTime;

    private String RelCount;

    private String RelTime;

    private int Track;

    private String TrackDuration;

    private String TrackMetaData;

    private String TrackURI;

    public String getAbsCount() {
        return AbsCount;
    }

    public String getAbsTime() {
        return AbsTime;
    }

    public String getRelCount() {
        return RelCount;
    }

    public String getRelTime() {
        return RelTime;
    }

    public int getTrack() {
        return Track;
    }

    public String getTrackDuration() {
        return TrackDuration;
    }

    public String getTrackMetaData() {
        return TrackMetaData;
    }

    public String getTrackURI() {
        return TrackURI;
    }
}
