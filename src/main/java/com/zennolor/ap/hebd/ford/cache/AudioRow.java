package com.zennolor.ap.hebd.ford.cache;

/**
 * One row of the download database's audio table, as DownloadDatabase.AudioTable.readAudioRow
 * reads it: public fields named after the columns; the album, artist, creator and genre links
 * hold the linked rows' ids as text.
 */
public class AudioRow {
    public int id;
    public int dlcStatus;
    public String refId;
    public String deviceId16;
    public String name;
    public int size;
    public int duration;
    public String mimeType;
    public int trackNumber;
    public String albumId;
    public String artistId;
    public String creatorId;
    public String genreId;
    public String rootDir;
    public int version;
    public int bitsPerSample;
    public int sampleFrequency;
    public int nrAudioChannels;
}
