package com.zennolor.ap.hebd.ford.dlna.dmp;

import com.zennolor.ap.hebd.ford.dlna.ConnectionState;

/**
 * Holder for audio file tags and a folder path. trackNumber is a primitive and defaults to 0 when
 * never set, while the string fields stay null.
 */
public class DmpFileInfo extends ConnectionState {

    /** Title of audio file */
    private String title = null;
    /** Artist name of audio file */
    private String artist = null;
    /** Album name of audio file */
    private String album = null;
    /** Genre of audio file */
    private String genre = null;
    /** Track number of audio file */
    private int trackNumber;
    /** Folder path */
    private String folderPath = null;

    /**
     * Sets title
     * @param title the title to be set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns Folder Path
     * @return media folder path
     */
    public String getFolderPath() {
        // folderPath is the only field with a getter; the others can be set but not read back
        // through this class.
        return folderPath;
    }

    /**
     * Sets trackNumber
     * @param trackNumber the track number
     */
    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    /**
     * Sets artist
     * @param artist the artist to be set
     */
    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * Sets album
     * @param album the album to be set
     */
    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * Sets genre
     * @param genre the genre to be set
     */
    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * Sets folderPath
     * @param folderPath the folder path to be set
     */
    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    /** Event fields of a UPnP event notice */
    private int code;
    private String eventType = null;
    private String serviceId = null;
    private String uri = null;
    private String udn = null;
    private String trackUri = null;

    public void setCode(int code) {
        this.code = code;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setUdn(String udn) {
        this.udn = udn;
    }

    public void setTrackUri(String trackUri) {
        this.trackUri = trackUri;
    }
}
