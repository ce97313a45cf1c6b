package com.google.android.exoplayer;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;

/**
 * Stand-in for the decoder queries of ExoPlayer v1 (package com.google.android.exoplayer), which no
 * registry serves: hands on to com.google.android.exoplayer2.mediacodec.MediaCodecUtil of the
 * served exoplayer-core 2.14.2.
 */
public final class MediaCodecUtil {

    private MediaCodecUtil() {
    }

    /** Whether the platform's decoder for mimeType can decode frames of width x height. */
    public static boolean isSizeSupportedV21(String mimeType, boolean secure, int width, int height)
            throws com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException {
        return isSizeAndRateSupportedV21(mimeType, secure, width, height, Format.NO_VALUE);
    }

    /** Whether the platform's decoder for mimeType can decode width x height at frameRate. */
    public static boolean isSizeAndRateSupportedV21(String mimeType, boolean secure, int width, int height,
            double frameRate) throws com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException {
        MediaCodecInfo info = com.google.android.exoplayer2.mediacodec.MediaCodecUtil.getDecoderInfo(mimeType, secure, false);
        return info != null && info.isVideoSizeAndRateSupportedV21(width, height, frameRate);
    }

    public static int maxH264DecodableFrameSize()
            throws com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException {
        return com.google.android.exoplayer2.mediacodec.MediaCodecUtil.maxH264DecodableFrameSize();
    }
}
