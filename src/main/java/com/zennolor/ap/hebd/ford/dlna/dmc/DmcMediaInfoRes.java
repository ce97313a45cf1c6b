/*
 * Result holder for a media-info query: DmcCommand passes an empty instance to the native
 * dmcGetMediaInfo call and keeps it only on a non-negative result. It declares no setters; its
 * getters return null, or 0 for the track, while the fields are unassigned.
 */
package com.zennolor.ap.hebd.ford.dlna.dmc;

public class DmcMediaInfoRes {

    private String mCurrentUri;

    private String mDuration;

    private String mNextUri;

    private String mNextUriMetaData;

    private String mCurrentUriMetaData;

    private int mTrack;

    public String getCurrentUri() {
        return mCurrentUri;
    }

    public String getCurrentUriMetaData() {
        return mCurrentUriMetaData;
    }

    public String getDuration() {
        return mDuration;
    }

    public String getNextUri() {
        return mNextUri;
    }

    public String getNextUriMetaData() {
        return mNextUriMetaData;
    }

    public int getTrack() {
        return mTrack;
    }
}
