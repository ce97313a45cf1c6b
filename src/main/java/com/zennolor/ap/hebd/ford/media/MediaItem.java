/*
 * Holds one media-store entry (id, path, MIME type, size, title, thumbnail) plus data derived from
 * it: thumbnails loaded from the media store, video metadata with a scaled output plan, formatted
 * date text, hex labels, and an unsent flag checked against the selected device's last send date.
 * readMetadata first reads the video's rotation, size, bitrate and duration, then the MIME type
 * and frame rate of its first video track. For AVC or HEVC videos that need it, it then computes
 * an output size capped to 1920x1080, a proportional bitrate and an estimated byte size, and sets
 * processed. Call readMetadata before the output getters, setTimestamp before the date getters,
 * and updateUnsent before isUnsent.
 */
package com.zennolor.ap.hebd.ford.media;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import com.google.android.exoplayer.MediaCodecUtil;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MediaItem implements Serializable, Cloneable {

    /**
     * Leaves rotation null, so before Android 10 JPEG thumbnails are not rotated until
     * readMetadata or the other constructor sets it.
     */
    public MediaItem(boolean enabled, long mediaId, String path, long fileSize, String mimeType, String title, Bitmap thumbnail, boolean starred) {
        this.enabled = enabled;
        this.mediaId = mediaId;
        this.path = path;
        this.fileSize = fileSize;
        this.mimeType = mimeType;
        this.title = title;
        this.thumbnail = thumbnail;
        this.starred = starred;
    }

    /**
     * Same as the other constructor, but also takes the rotation as a string of degrees, which
     * loadThumbnail and readMetadata parse as an integer.
     */
    public MediaItem(boolean enabled, long mediaId, String path, long fileSize, String mimeType, String rotation, String title, Bitmap thumbnail, boolean starred) {
        this.enabled = enabled;
        this.mediaId = mediaId;
        this.path = path;
        this.fileSize = fileSize;
        this.mimeType = mimeType;
        this.rotation = rotation;
        this.title = title;
        this.thumbnail = thumbnail;
        this.starred = starred;
    }

    public String getHexIdentifier() { return hexIdentifier; }

    public String getHexCode() { return hexCode; }

    /**
     * Returns a new comparator on each call; it orders items by getDate ascending, so setTimestamp
     * must have run on both items.
     */
    public static DateComparator dateComparator() {
        return new DateComparator();
    }

    public Bitmap loadThumbnail(Context context) {
        // Load Thumbnail
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri;
            // Picks the collection from the MIME type: image/jpeg uses images, and mp4, 3gpp and
            // quicktime use videos. Any other type yields null.
            if (mimeType.equals("image/jpeg")) {
                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
            } else if (mimeType.equals("video/mp4") || mimeType.equals("video/3gpp") || mimeType.equals("video/quicktime")) {
                uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
            } else {
                uri = null;
            }
            if (uri != null) {
                try {
                    // Asks for a 512x384 thumbnail; an IOException is swallowed and falls through
                    // to the null return.
                    return resolver.loadThumbnail(uri, new Size(512, 384), null);
                } catch (IOException e) {
                }
            }
            return null;
        } else {
            // Older releases use the legacy mini thumbnails, and JPEG thumbnails are rotated here
            // by the stored rotation, so with "90" a wide thumbnail becomes tall.
            if (mimeType.equals("image/jpeg")) {
                int orientation = rotation != null ? Integer.parseInt(rotation) : 0;

                Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (bitmap == null) {
                    return null;
                }

                if (orientation == 0) {
                    return bitmap;
                }

                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);

                // Creates a new, filtered bitmap through the rotation matrix; width and height
                // swap for 90 or 270 degrees.
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } else if (mimeType.equals("video/mp4") || mimeType.equals("video/3gpp") || mimeType.equals("video/quicktime")) {
                return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, MediaStore.Video.Thumbnails.MINI_KIND, null);
            } else {
                return null;
            }
        }
    }

    /**
     * Object.clone copies each field's value, so the copy shares the same thumbnail Bitmap and
     * Date objects; null is returned if cloning fails.
     */
    public MediaItem copy() {
        try {
            return (MediaItem) super.clone();
        } catch (Exception e) {
            return null;
        }
    }

    public void setPosition(int index) {
        position = index;
    }

    public void setDuration(long duration) {
    }

    /**
     * Raw Comparator that casts both arguments to MediaItem, so it only works on collections of
     * items.
     */
    static public class DateComparator implements Comparator {
        public int compareDates(MediaItem m1, MediaItem m2) {
            return m1.getDate().compareTo(m2.getDate());
        }

        @Override
        public int compare(Object m1, Object m2) {
            return compareDates((MediaItem) m1, (MediaItem) m2);
        }
    }

    /**
     * Does nothing before Lollipop or for a non-video MIME type. When ignoreHevc720pOrMore is
     * true, unrotated HEVC videos are skipped, just as all unrotated AVC videos are.
     */
    public void readMetadata(boolean ignoreHevc720pOrMore) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (!isVideo()) {
            return;
        }

        // Milliseconds from the metadata; kept local because only the size estimate uses it.
        long duration = 0;

        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                try {
                    // A missing rotation is stored as "0" so the later string tests and
                    // Integer.parseInt see a number.
                    this.rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    if (this.rotation == null) {
                        this.rotation = "0";
                    }

                    String v;
                    v = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

                    // A missing or non-numeric value falls back to 0, here and for the height,
                    // bitrate and duration below.
                    try {
                        this.videoWidth = Integer.parseInt(v);
                    } catch (Exception e) {
                        this.videoWidth = 0;
                    }

                    v = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                    try {
                        this.videoHeight = Integer.parseInt(v);
                    } catch (Exception e) {
                        this.videoHeight = 0;
                    }

                    v = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

                    try {
                        this.videoBitrate = Integer.parseInt(v);
                    } catch (Exception e) {
                        this.videoBitrate = 0;
                    }

                    v = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try {
                        duration = Long.parseLong(v);
                    } catch (Exception e) {
                        duration = 0;
                    }
                } catch (Exception e) {
                    this.rotation = "0";
                }
            } catch (Exception e) {
                // If the source cannot be opened, rotation is still set to "0", and the numeric
                // fields keep whatever values they had before.
                this.rotation = "0";
            } finally {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (java.io.IOException e) {
                        // Released all the same; API 29 declares the exception.
                    }
                }
            }
        }

        // Default used when the track gives no frame rate or the container cannot be read.
        frameRate = 30.0;

        {
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(path);
                // Only the first video track is inspected
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (!mime.startsWith("video/")) {
                        continue;
                    }
                    this.videoMime = mime;
                    // The frame rate may be stored as an integer or as a float, so the integer
                    // read falls back to getFloat on ClassCastException.
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        try {
                            frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                        } catch (ClassCastException e) {
                            frameRate = format.getFloat(MediaFormat.KEY_FRAME_RATE);
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                frameRate = 30.0;
            } finally {
                if (extractor != null) {
                    extractor.release();
                }
            }
        }

        // Only AVC and HEVC are planned; other codecs, or no video track at all, leave processed
        // false.
        if (!"video/avc".equals(this.videoMime) && !"video/hevc".equals(this.videoMime)) {
            return;
        }

        Logger.log("Video", "" + path + " VideoMime=" + videoMime + " Orientation=" + rotation + " VideoWidth=" + videoWidth + " VideoHeight=" + videoHeight + " VideoBitrate=" + videoBitrate + " VideoFramerate=" + frameRate);

        // An unrotated AVC video needs no output plan; an unrotated HEVC video is skipped only
        // when the caller asks for it.
        if ("0".equals(rotation)) {
            if ("video/avc".equals(this.videoMime)) {
                return;
            }
            if ("video/hevc".equals(this.videoMime) && ignoreHevc720pOrMore) {
                return;
            }
        }

        // A size and rate the decoder does not support stop here; isCodecSupported may set
        // unsupported.
        if (!isCodecSupported(videoMime, this.videoWidth, this.videoHeight, frameRate)) {
            return;
        }

        // Orients the size as landscape before fitting it into 1920x1080, so a 1080x1920 video is
        // bounded the same way as a 1920x1080 one.
        int width, height;
        if (videoHeight > videoWidth) {
            width = videoHeight;
            height = videoWidth;
        } else {
            width = videoWidth;
            height = videoHeight;
        }
        float ratioWidth = 1920.0f / width;
        float ratioHeight = 1080.0f / height;
        // The smaller ratio fits both sides, and the cap at 1 means small videos are never scaled
        // up. For example, 3840x2160 gives 0.5 for both ratios, so the output is 1920x1080 at half
        // the bitrate, while 1280x720 keeps a ratio of 1.
        float ratio;
        if (ratioHeight < ratioWidth) {
            ratio = ratioHeight;
        } else {
            ratio = ratioWidth;
        }
        if (1.0f < ratio) {
            ratio = 1.0f;
        }
        // The ratio is applied to the stored dimensions, not the swapped ones, and the casts
        // truncate toward zero.
        outputWidth = (int) (videoWidth * ratio);
        outputHeight = (int) (videoHeight * ratio);
        outputBitrate = (int) (videoBitrate * ratio);
        // For 90, 270 or -90 degrees the output is swapped to the displayed orientation, so
        // 1920x1080 with rotation "90" becomes 1080x1920.
        int rot = Integer.parseInt(rotation);
        if (rot == 90 || rot == 270 || rot == -90) {
            {
                int a;
                a = outputWidth;
                outputWidth = outputHeight;
                outputHeight = a;
            }
        }
        // Milliseconds times bits per second divided by 8000 gives bytes; for example, 10000 ms at
        // 8000000 bps is 10000000 bytes.
        estimatedSize = duration * outputBitrate / 8000;
        processed = true;

        Logger.log("Video",
                "Output"
                        + " OutputVideoWidth"
                        + "=" + outputWidth
                        + " OutputVideoHeight"
                        + "=" + outputHeight
                        + " OutputVideoBitrate"
                        + "=" + outputBitrate
                        + " OutputFileSize"
                        + "=" + estimatedSize
        );

        Log.d("Video", "In(" + videoWidth + "," + videoHeight + ") Out(" + outputWidth + "," + outputHeight + ")");
    }

    /**
     * Returns false before Lollipop. unsupported becomes true only when the check completes and
     * answers no; an exception also returns false but leaves the flag as it was.
     */
    public boolean isCodecSupported(String mimeType, int width, int height, double frameRate) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        try {
            if (MediaCodecUtil.isSizeAndRateSupportedV21(mimeType, false, width, height, frameRate)) {
                return true;
            }
            unsupported = true;
        } catch (Exception e) {
        }
        return false;
    }

    public long getMediaId() {
        return mediaId;
    }

    /**
     * Stores the value as uppercase hex, so 255 becomes "FF" and -1 becomes "FFFFFFFF".
     */
    public void setHexIdentifier(int hexIdentifier) {
        this.hexIdentifier = Integer.toHexString(hexIdentifier).toUpperCase();
    }

    /**
     * Keeps the instant both as milliseconds and as a Date, then fills dateText and timeText
     * through AppUtils for display.
     */
    public void setTimestamp(long timestampMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestampMillis);
        Date d = calendar.getTime();

        dateMillis = timestampMillis;
        date = new Date(timestampMillis);
        dateText = AppUtils.formatRelativeDay(date);
        timeText = AppUtils.formatTimeOfDay(d);
    }

    /**
     * Always builds a URI in the video collection from mediaId and marks it with
     * setRequireOriginal; it can only be called on Android 10 and later.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public String getOriginalUri() {
        return MediaStore
                .setRequireOriginal(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId)))
                .toString();
    }

    /**
     * Same uppercase hex form as setHexIdentifier.
     */
    public void setHexCode(int hexCode) {
        this.hexCode = Integer.toHexString(hexCode).toUpperCase();
    }

    /**
     * unsent becomes true when there is no selected device, no last send date, or the media
     * time is at or after the last send time.
     */
    public void updateUnsent(long timestampMillis) {
        // Both instants are put into Tokyo-zone calendars, but Calendar.compareTo compares
        // millisecond instants, so the result depends only on the two timestamps.
        TimeZone timeZone = TimeZone.getTimeZone("Asia/Tokyo");
        Locale locale = Locale.JAPAN;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestampMillis);
        Date mediaDate = calendar.getTime();

        Calendar mediaTimesJapan = Calendar.getInstance(timeZone, locale);
        mediaTimesJapan.setTime(mediaDate);

        DeviceSettings device = DeviceHistory.getSelectedDevice();
        if (device == null) {
            unsent = true;
            return;
        }
        String lastSendDateString = device.getLastSendDate();
        if (lastSendDateString == null) {
            unsent = true;
            return;
        }
        // AppUtils.parseTimestampMillis turns the stored last send date string into milliseconds,
        // reusing the same calendar.
        calendar.setTimeInMillis(AppUtils.parseTimestampMillis(lastSendDateString));
        Date cutOffDate = calendar.getTime();

        Calendar cutOffTimesJapan = Calendar.getInstance(timeZone, locale);
        cutOffTimesJapan.setTime(cutOffDate);

        // A media time equal to the last send time counts as unsent.
        if (mediaTimesJapan.compareTo(cutOffTimesJapan) >= 0) {
            unsent = true;
        } else {
            unsent = false;
        }
    }

    /**
     * Package-visible index, set by setPosition and read by getPosition.
     */
    int position;

    private long mediaId;
    /**
     * The output fields are filled only by readMetadata. estimatedSize is in bytes, sizes are in
     * pixels and bitrates are in bits per second.
     */
    private long estimatedSize = 0;
    private double frameRate;
    private int videoWidth;
    private int videoHeight;
    private int videoBitrate;
    private int outputWidth;
    private int outputHeight;
    private int outputBitrate;

    private String path;
    private long fileSize;
    /**
     * Degrees as text; null until the constructor or readMetadata sets it.
     */
    private String rotation = null;
    private String videoMime;
    private String mimeType;
    private String title;

    private Date date;
    private String dateText;
    private String timeText;
    private long dateMillis;

    private Bitmap thumbnail;

    private boolean starred = false;
    private boolean unsent = false;

    private String hexIdentifier = null;
    private String hexCode = null;
    /**
     * processed becomes true once readMetadata has computed an output plan; unsupported becomes
     * true once the codec check answered no.
     */
    private boolean processed = false;
    private boolean unsupported = false;

    private boolean enabled = false;

    /**
     * Delegates to copy, so a failed clone returns null instead of throwing.
     */
    @Override
    public Object clone() { return this.copy(); }

    public String getPath() { return path; }

    public String getRotation() { return rotation; }

    public boolean isUnsupported() { return unsupported; }

    public String getMimeType() { return mimeType; }

    public String getTitle() { return title; }

    public Date getDate() { return date; }

    public String getDateText() { return dateText; }

    public String getTimeText() { return timeText; }

    public long getFileSize() { return fileSize; }

    public long getEstimatedSize() { return estimatedSize; }

    public String getVideoMime() { return videoMime; }

    public int getVideoWidth() { return videoWidth; }

    public int getVideoHeight() { return videoHeight; }

    public int getOutputWidth() { return outputWidth; }

    public int getOutputHeight() { return outputHeight; }

    public int getOutputBitrate() { return outputBitrate; }

    public boolean isProcessed() { return processed; }

    public int getPosition() { return position; }

    public boolean isImage() {
        String type = getMimeType();
        // Matches the prefix anywhere in the MIME string through indexOf; a null type is not an
        // image, video or audio.
        return type == null ? false : type.indexOf("image/") >= 0;
    }

    public boolean isVideo() {
        String type = getMimeType();
        return type == null ? false : type.indexOf("video/") >= 0;
    }

    /**
     * Relies on readMetadata having set videoMime from the video track.
     */
    public boolean isHevc() { return isVideo() && "video/hevc".equals(getVideoMime()); }

    public boolean isAudio() {
        String type = getMimeType();
        return type == null ? false : type.indexOf("audio/") >= 0;
    }

    public boolean isUnsent() { return unsent; }
}
