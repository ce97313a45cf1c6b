package com.zennolor.ap.hebd.ford.utility.format;

import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.download.DownloadDatabase;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;

/**
 * Quality texts of a music resource for the players: the codec line ("FLAC 96kHz/24bit",
 * "AAC 320kbps") and the quality key that the quality settings store ("HIGH_RESO", "CD",
 * "STANDARD").
 */
public class QualityFormatter {

    /**
     * HIGH_RESO for more than 16 bit or 48 kHz, CD for the other lossless formats (WAV, FLAC),
     * STANDARD for the rest. A null resource gives STANDARD.
     */
    public static String qualityKey(ResourceInfo info) {
        if (info == null) {
            return "STANDARD";
        }
        if (isLossless(info)) {
            return isHighRes(info) ? "HIGH_RESO" : "CD";
        }
        return "STANDARD";
    }

    /**
     * Codec name followed by sample rate and bit depth for lossless resources, or by the bit
     * rate for compressed ones. A null resource gives "".
     */
    public static String formatLabel(ResourceInfo info) {
        if (info == null) {
            return "";
        }
        StringBuilder label = new StringBuilder(codecName(info.getMimeType()));
        if (isLossless(info)) {
            int sampleRate = parse(info.getSampleRate());
            int bits = parse(info.getBitsPerSample());
            if (sampleRate > 0) {
                label.append(' ').append(formatKhz(sampleRate));
                if (bits > 0) {
                    label.append('/').append(bits).append("bit");
                }
            }
        } else {
            // DLNA gives the bit rate in bytes per second.
            int bytesPerSecond = parse(info.getBitrate());
            if (bytesPerSecond > 0) {
                label.append(' ').append(bytesPerSecond * 8 / 1000).append("kbps");
            }
        }
        return label.toString().trim();
    }

    /**
     * The label of the resource that playback selects for the track with the given quality
     * choice.
     */
    public static String formatCodecInfo(AudioContent track, boolean selectHighQuality) {
        if (track == null) {
            return "";
        }
        ResourceInfo info = track.selectItemForPlayback(selectHighQuality);
        return formatLabel(info != null ? info : track.getSelectedItem());
    }

    private static boolean isLossless(ResourceInfo info) {
        String mime = info.getMimeType();
        return DownloadDatabase.AudioFormat.FLAC.getMimeType().equals(mime)
                || DownloadDatabase.AudioFormat.WAV.getMimeType().equals(mime)
                || (mime != null && (mime.startsWith("audio/L16") || mime.startsWith("audio/L24")));
    }

    private static boolean isHighRes(ResourceInfo info) {
        return parse(info.getBitsPerSample()) > 16 || parse(info.getSampleRate()) > 48000;
    }

    private static String codecName(String mime) {
        if (mime == null) {
            return "";
        }
        if (mime.equals(DownloadDatabase.AudioFormat.FLAC.getMimeType())) return "FLAC";
        if (mime.equals(DownloadDatabase.AudioFormat.WAV.getMimeType()) || mime.startsWith("audio/L")) return "WAV";
        if (mime.equals(DownloadDatabase.AudioFormat.AAC.getMimeType())) return "AAC";
        if (mime.equals("audio/mpeg")) return "MP3";
        int slash = mime.lastIndexOf('/');
        return mime.substring(slash + 1).toUpperCase();
    }

    /** 44100 gives "44.1kHz", 96000 gives "96kHz". */
    private static String formatKhz(int sampleRate) {
        if (sampleRate % 1000 == 0) {
            return (sampleRate / 1000) + "kHz";
        }
        return (sampleRate / 1000) + "." + ((sampleRate % 1000) / 100) + "kHz";
    }

    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
