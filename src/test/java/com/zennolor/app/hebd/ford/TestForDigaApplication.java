package com.zennolor.app.hebd.ford;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

/**
 * The application as the host (Robolectric) runs it, for the start and the tests alike: Robolectric takes this
 * class, by its name, in place of the manifest's ForDigaApplication. The host has no video decoder, so it gets one
 * for the recorder's MPEG-2 video, as a phone has; the host's codec hands each picture on undecoded, and the player
 * reports the stream's picture size. Nor has it an AAC decoder, so it gets one for the recorder's AAC tracks, as a
 * phone has; it hands on each frame as its 1024 samples of silence.
 */
public class TestForDigaApplication extends ForDigaApplication {
    @Override
    public void onCreate() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.mpeg2.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG2, 1920, 1080))
                        .setColorFormats(new int[] {0x7f420888}).build())
                .build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 8)).build())
                .build());
        ShadowMediaCodec.addDecoder("host.aac.decoder", new ShadowMediaCodec.CodecConfig(8192, 1024 * 2 * 8, new ShadowMediaCodec.CodecConfig.Codec() {
            private int channels;

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(new byte[in.hasRemaining() ? 1024 * 2 * channels : 0]);  // 16-bit PCM
            }
        }));
        super.onCreate();
    }
}
