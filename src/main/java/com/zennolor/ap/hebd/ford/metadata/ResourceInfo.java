/*
 * Describes one DLNA resource of a content item and derives its media facts from the protocol info
 * string. setProtocolInfo stores the string and runs parseAll, whose steps each pull one field out
 * of it (profile tokens, MIME type, seek mode, flags) and set their own fields; the resolution
 * kind is recomputed at the same moment from the resolution already stored. The bitrate, sample
 * and channel setters and setRotation turn null into "0", while other setters store text as given.
 * ResourceComparator ranks audio resources by high resolution, MIME type index and bit depth.
 */
package com.zennolor.ap.hebd.ford.metadata;

import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants.ObjectType;
import com.zennolor.ap.hebd.ford.download.DownloadDatabase;
import com.zennolor.ap.hebd.ford.ui.utility.DlnaEnums.ProtectionType;
import com.zennolor.ap.hebd.ford.ui.utility.DlnaEnums.ResolutionType;
import com.zennolor.ap.hebd.ford.ui.utility.DlnaEnums.SeekMode;

import java.io.Serializable;
import java.util.Comparator;

public class ResourceInfo implements Serializable {

    /**
     * The three tags below are matched as substrings of the value after this prefix.
     */
    private static String PANASONIC_PN_PREFIX = "PANASONIC.COM_PN=";
    private static String JPEG_SM_TN_TAG = "JPEG_SM_TN";
    private static String MPO_3D_TAG = "MPO_3D";
    private static String AVC_HD_TAG = "AVC_HD";

    private static String DLNA_PN_PREFIX = "DLNA.ORG_PN=";
    private static String DTV_MVP_PN_PREFIX = "DTV_MVP_PN=";
    private static String DTCP_PREFIX = "DTCP_";
    private static String JPEG_TN_TAG = "JPEG_TN";

    private static String IMAGE_MIME_PREFIX = "image/";
    private static String AUDIO_MIME_PREFIX = "audio/";
    private static String VIDEO_MIME_PREFIX = "video/";
    private static String APPLICATION_MIME_PREFIX = "application/";
    private static String DTCP1_MIME = "application/x-dtcp1";

    private static String DLNA_OP_PREFIX = "DLNA.ORG_OP=";
    private static String DLNA_FLAGS_PREFIX = "DLNA.ORG_FLAGS=";

    /**
     * Seek codes are matched exactly against the whole OP value.
     */
    private static String BYTE_RANGE_CODE = "01";
    private static String TIME_BASE_CODE = "10";
    private static String BYTE_AND_TIME_CODE = "11";

    /**
     * Resolutions must match these strings exactly to count as VGA or HD.
     */
    private static String VGA_RESOLUTION = "640x360";
    private static String HD_RESOLUTION = "1280x720";

    private static String MPEG_TS_SUFFIX = "/vnd.dlna.mpeg-tts";
    private static String MPEG_SUFFIX = "/mpeg";

    /**
     * Written on every setProtocolInfo call, UNKNOWN when no profile token matches.
     */
    private ProtectionType thumbnailType;
    /**
     * These three flags are only ever set to true by parsePanasonicPn, so a later protocol info
     * without the tag keeps them true.
     */
    private boolean smallThumbnail = false;
    private boolean mpo3d = false;
    private boolean avcHd = false;
    private boolean unsupported = false;
    private boolean playable = false;


    private String vgaContentProtocolInfo;

    private String protocolInfo;
    private String duration;
    private String vgaContentUri;
    private String bitrate;
    private String bitsPerSample;
    private String sampleRate;
    private String nrAudioChannels;
    private String mimeType;
    /**
     * Null until parseMimeType finds a known MIME prefix or setMediaKind is called.
     */
    private ObjectType mediaKind;
    private SeekMode seekType;
    private String resolution;
    private ResolutionType resolutionKind;
    private String url;
    private String profile;
    private String rotationAngle;
    private String rotation = "0";

    private boolean flagSet;
    /**
     * Zero until setContentLength receives a number.
     */
    private int contentLength;

    /**
     * The end of the field that starts at start: the next ';', or the end of the protocol info.
     */
    private int fieldEnd(int start)
    {
        int end = protocolInfo.indexOf(";", start);
        // For "DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=01" and a start of 12, the ';' at 19 ends the
        // field, giving "JPEG_TN".
        return (end < 0) ? protocolInfo.length() : end;
    }

    private void parsePanasonicPn()
    {
        // The value is read from just after the prefix up to the next ';' or the end.
        if(protocolInfo.indexOf(PANASONIC_PN_PREFIX) >= 0)
        {
            int start = protocolInfo.indexOf(PANASONIC_PN_PREFIX) + PANASONIC_PN_PREFIX.length();
            int end = fieldEnd(start);
            String token = protocolInfo.substring(start, end);

            // Only the first matching tag in this order is recorded, so at most one of the three
            // flags changes per call.
            if(token.indexOf(JPEG_SM_TN_TAG) >= 0)
                smallThumbnail = true;

            else if(token.indexOf(MPO_3D_TAG) >= 0)
                mpo3d = true;

            else if(token.indexOf(AVC_HD_TAG) >= 0)
                avcHd = true;
        }
    }

    private void parseDlnaPn()
    {
        String prefix = null;

        // DLNA.ORG_PN takes precedence; DTV_MVP_PN is read only when the DLNA prefix is absent.
        if(protocolInfo.indexOf(DLNA_PN_PREFIX) >= 0)
            prefix = DLNA_PN_PREFIX;

        else if(protocolInfo.indexOf(DTV_MVP_PN_PREFIX) >= 0)
            prefix = DTV_MVP_PN_PREFIX;

        ProtectionType temp = ProtectionType.UNKNOWN;

        if(prefix != null)
        {
            int start = protocolInfo.indexOf(prefix) + prefix.length();
            int end = fieldEnd(start);
            String token = protocolInfo.substring(start, end);

            // JPEG_TN is checked before DTCP_; a profile such as "JPEG_SM" matches neither and
            // stays UNKNOWN.
            if(token.indexOf(JPEG_TN_TAG) >= 0)
                temp = ProtectionType.JPEG_TN;

            else if(token.indexOf(DTCP_PREFIX) >= 0)
                temp = ProtectionType.DTCP;
        }

        this.setThumbnailType(temp);
    }

    private void parseMimeType()
    {
        // find which MIME prefix follows a ':' in the protocol info
        String prefix = null;
        // When no prefix matches, mediaKind and mimeType keep whatever they held before.
        ObjectType temp = null;

        // The checks run image, audio, video, application, and the first one found after a ':'
        // wins regardless of where it sits in the text.
        if(protocolInfo.indexOf(":" + IMAGE_MIME_PREFIX) >= 0) {
            prefix = IMAGE_MIME_PREFIX;
            temp = ObjectType.IMAGE;
            this.setMediaKind(temp);
        }
        else if(protocolInfo.indexOf(":" + AUDIO_MIME_PREFIX) >= 0) {
            prefix = AUDIO_MIME_PREFIX;
            temp = ObjectType.AUDIO;
            this.setMediaKind(temp);
        }
        else if(protocolInfo.indexOf(":" + VIDEO_MIME_PREFIX) >= 0) {
            prefix = VIDEO_MIME_PREFIX;
            temp = ObjectType.VIDEO;
            this.setMediaKind(temp);
        }
        else if(protocolInfo.indexOf(":" + APPLICATION_MIME_PREFIX) >= 0) {
            prefix = APPLICATION_MIME_PREFIX;
            temp = ObjectType.VIDEO;
            this.setMediaKind(temp);
        }

        // extract the MIME substring
        if(prefix != null)
        {
            int start = protocolInfo.indexOf(prefix);

            // The type ends at the next ':' or, for application/ types, at the earlier of the next
            // ';' and ':', and at the string end when neither is found; for
            // "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN" this yields "image/jpeg".
            int end = prefix.equals(APPLICATION_MIME_PREFIX) ? protocolInfo.indexOf(";", start) :
                    protocolInfo.indexOf(":", start);
            int colon = protocolInfo.indexOf(":", start);
            if (end < 0 || (colon >= 0 && colon < end))
                end = colon;
            if (end < 0)
                end = protocolInfo.length();

            String token = protocolInfo.substring(start, end);
            this.setMimeType(token);
        }
    }

    private void parseOperation()
    {
        // Without an OP field the seek type becomes UNKNOWN.
        int start = protocolInfo.indexOf(DLNA_OP_PREFIX);

        SeekMode temp = SeekMode.UNKNOWN;

        if(start >= 0)
        {
            start += DLNA_OP_PREFIX.length();
            int end = fieldEnd(start);
            String token = protocolInfo.substring(start, end);

            // Exact match: "11" gives BYTE_AND_TIME, while "00" or any longer text gives UNKNOWN.
            if(token.equals(BYTE_RANGE_CODE))
                temp = SeekMode.BYTE_RANGE;

            else if(token.equals(TIME_BASE_CODE))
                temp = SeekMode.TIME_BASE;

            else if(token.equals(BYTE_AND_TIME_CODE))
                temp = SeekMode.BYTE_AND_TIME;
        }

        this.setSeekType(temp);
    }

    /**
     * Reads the resolution field, not the protocol info, and runs only from parseAll, so
     * setResolution must come before setProtocolInfo for the kind to reflect it; "640x360" gives
     * VGA, "1920x1080" UNKNOWN.
     */
    private void parseResolution()
    {
        ResolutionType temp = ResolutionType.UNKNOWN;

        if(resolution != null)
        {
            if(resolution.equals(VGA_RESOLUTION))
                temp = ResolutionType.VGA;
            else if(resolution.equals(HD_RESOLUTION))
                temp = ResolutionType.HD;
        }

        this.resolutionKind = temp;
    }

    private void parseFlags() {
        int start = protocolInfo.indexOf(DLNA_FLAGS_PREFIX);

        // Without a flags field flagSet keeps its previous value.
        if (start >= 0) {
            start += DLNA_FLAGS_PREFIX.length();
            int end = protocolInfo.indexOf(";", start);

            if (end < 0)
                end = protocolInfo.length();

            String token = protocolInfo.substring(start, end);

            // test bit 2 of the third hex digit of the flags
            token = token.substring(2, 3);
            // The value needs at least three characters and the third must be a hex digit, else
            // parsing throws. For "01700000" the digit 7 is 0111, so (7 >> 2) & 1 is 1 and flagSet
            // is true; a digit 3 gives false.
            int val = Integer.parseInt(token, 16);

            if (((val >> 2) & 1) > 0) {
                flagSet = true;
            } else {
                flagSet = false;
            }
        }
    }

    // static function that returns comparator upon request for comparing resources
    public static ResourceComparator create() {
        return new ResourceComparator();
    }



    // Parses every attribute derived from the protocol info.
    private void parseAll() {
        // Each step writes only its own fields, so order matters only for failures: an exception
        // in parseFlags leaves the Panasonic tags unread.
        parseDlnaPn();
        parseMimeType();
        parseOperation();
        parseResolution();
        parseFlags();
        parsePanasonicPn();
    }

    public void setMediaKind(ObjectType mediaKind) {
        this.mediaKind = mediaKind;
    }

    public void setThumbnailType(ProtectionType thumbnailType) {
        this.thumbnailType = thumbnailType;
    }

    public void setSeekType(SeekMode seekType) {
        this.seekType = seekType;
    }

    public void setProtocolInfo(String v) {
        // The value must not be null, since the first parse step calls indexOf on it.
        this.protocolInfo = v;

        // Always call parseAll() as soon as PROTOCOL INFO is set
        this.parseAll();
    }

    public void setPlayable(boolean playable) {
        this.playable = playable;
    }

    public boolean isPlayable() {
        return this.playable;
    }

    public String getProtocolInfo() {
        return this.protocolInfo;
    }

    public void setVgaContentProtocolInfo(String vgaContentProtocolInfo) {
        this.vgaContentProtocolInfo = vgaContentProtocolInfo;
    }

    public ProtectionType getThumbnailType() {
        return this.thumbnailType;
    }

    public void setDuration(String v) {
        this.duration = v;
    }

    public String getDuration() {
        return this.duration;
    }

    public void setVgaContentUri(String w) {
        this.vgaContentUri = w;
    }

    public String getBitrate() {
        return this.bitrate;
    }

    public void setBitrate(String w) {
        // Null becomes "0", so once set the value parses as a number; a bitrate never set stays
        // null.
        this.bitrate = w == null ? "0" : w;
    }

    public String getBitsPerSample() {
        return this.bitsPerSample;
    }

    public void setBitsPerSample(String w) {
        this.bitsPerSample = w == null ? "0" : w;
    }

    public String getSampleRate() {
        return this.sampleRate;
    }

    public void setSampleRate(String w) {
        this.sampleRate = w == null ? "0" : w;
    }

    public String getNrAudioChannels() {
        return this.nrAudioChannels;
    }

    public void setNrAudioChannels(String w)
    {
        this.nrAudioChannels = w == null ? "0" : w;
    }

    public void markUnsupported()
    {
        this.unsupported = true;
    }

    public void setMimeType(String w)
    {
        this.mimeType = w;
    }

    public String getMimeType()
    {
        return this.mimeType;
    }

    public void setContentLength(String w)
    {
        // Null leaves the old length; text that is not numeric or is beyond the int range throws
        // NumberFormatException.
        if (w != null)
            this.contentLength = Integer.valueOf(w);
    }

    public SeekMode getSeekType() {
        return this.seekType;
    }

    public void setResolution(String w)
    {
        this.resolution = w;
    }

    public int getContentLength()
    {
        return this.contentLength;
    }

    public void setRotationAngle(String w)
    {
        this.rotationAngle = w;
    }

    public String getResolution()
    {
        return this.resolution;
    }

    public void setUrl(String w) {
        this.url = w;
    }

    public String getRotationAngle() {
        return this.rotationAngle;
    }

    public void setProfile(String w)
    {
        this.profile = w;
    }

    public ObjectType getMediaKind() {
        return this.mediaKind;
    }

    public ResolutionType getResolutionKind() {
        return this.resolutionKind;
    }

    public String getUrl() {
        return this.url;
    }

    public String getProfile() {
        return this.profile;
    }

    public boolean isJpegThumbnail() {
        // True only for DLNA profile tokens containing JPEG_TN, not for the Panasonic
        // small-thumbnail tag.
        return this.getThumbnailType() == ProtectionType.JPEG_TN;
    }

    public boolean is3D()  {
        return this.mpo3d;
    }

    public boolean isAvcHd() {
        return this.avcHd;
    }

    public boolean isSmallThumbnail() {
        return this.smallThumbnail;
    }

    public boolean isHighRes() {
        // Both values must be set and numeric; 44100 Hz at 24 bits is high resolution, while 48000
        // Hz at 16 bits is not.
        int sampleRate = Integer.parseInt(this.getSampleRate());
        int bitsPerSample = Integer.parseInt(this.getBitsPerSample());

        return (bitsPerSample > 16 || sampleRate > 48000) ? true : false;
    }

    public static class ResourceComparator implements Comparator {
        /**
         * A negative result puts first ahead: a high resolution resource precedes a normal one,
         * then a lower AudioFormat MIME index comes first, then "24" bits precedes "16".
         */
        public int compareResources(ResourceInfo first, ResourceInfo second) {
            // high resolution audio comes first
            if (first.isHighRes() && !second.isHighRes())
                return -1;
            else if (!first.isHighRes() && second.isHighRes())
                return 1;

            // then order by the index of the MIME type
            if (DownloadDatabase.AudioFormat.indexOfMimeType(first.getMimeType()) < DownloadDatabase.AudioFormat.indexOfMimeType(second.getMimeType()))
                return -1;
            else if (DownloadDatabase.AudioFormat.indexOfMimeType(first.getMimeType()) > DownloadDatabase.AudioFormat.indexOfMimeType(second.getMimeType()))
                return 1;

            // finally by bits per sample, compared as strings in descending order
            return second.getBitsPerSample().compareTo(first.getBitsPerSample());
        }

        @Override
        public int compare(Object object1, Object object2) {
            // Raw Comparator, so arguments that are not ResourceInfo throw ClassCastException.
            return compareResources((ResourceInfo) object1, (ResourceInfo) object2);
        }
    }

    /** Sampling frequency in Hz, as the sampleFrequency attribute gives it. */
    public String getSamplingFrequency() {
        return getSampleRate();
    }

    public String getBitDepth() {
        return getBitsPerSample();
    }

    /** Number of audio channels, as the nrAudioChannels attribute gives it. */
    public String getChannels() {
        return getNrAudioChannels();
    }

    /** A resource that this phone cannot play: AudioContent's selection marks it so (markUnsupported). */
    public boolean isUnsupported() {
        return this.unsupported;
    }

    /** A video from a camcorder, recorded as AVCHD. */
    public boolean isCamVideo() {
        return isAvcHd();
    }

    public boolean isImage() {
        // Requires the type to start with image/, while TvContentItem.isImage accepts it anywhere.
        return mimeType != null && mimeType.startsWith(IMAGE_MIME_PREFIX);
    }

    /** Clockwise rotation of the image in degrees, "0" when the server gives none. */
    public String getRotation() {
        return this.rotation;
    }

    public void setRotation(String w) {
        this.rotation = w == null ? "0" : w;
    }
}
