package com.zennolor.app.hebd.ford;

import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The application as the host (Robolectric) runs it, for the start and the tests alike: Robolectric takes this
 * class, by its name, in place of the manifest's ForDigaApplication. The host has no video decoder, so it gets one
 * for the recorder's MPEG-2 video, as a phone has; the host's codec hands each picture on undecoded, and the player
 * reports the stream's picture size.
 */
public class TestForDigaApplication extends ForDigaApplication {
    @Override
    public void onCreate() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.mpeg2.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG2, 1920, 1080))
                        .setColorFormats(new int[] {0x7f420888}).build())
                .build());
        super.onCreate();
    }
}
