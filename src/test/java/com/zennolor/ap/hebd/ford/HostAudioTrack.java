package com.zennolor.ap.hebd.ford;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host (Robolectric) plays a track's audio as a phone's AudioTrack does, in time: Robolectric's own counts
 * each frame as played once written, so a player wrote a whole track out at once and ended it. Here the playback
 * head moves on with the host's clock while the track plays, up to the frames written. Listed in
 * robolectric.properties.
 */
@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long played;      // frames played until the last start or pause
    private long since = -1;  // uptime of the last start, -1 while paused

    @Implementation
    protected void native_start() {
        since = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        played = head();
        since = -1;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        played = 0;
        since = since < 0 ? -1 : SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) head();
    }

    private long head() {
        long running = since < 0 ? 0 : (SystemClock.uptimeMillis() - since) * track.getSampleRate() / 1000;
        return Math.min(super.getPlaybackHeadPosition(), played + running);
    }
}
