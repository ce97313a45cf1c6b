/*
 * Wraps an ExoPlayer instance so that callers can load a progressive or HLS stream, control
 * playback and read its state. Every player call is posted to the main looper, so the constructor
 * queues player creation and later calls such as setUri, prepare and play run after it, in posting
 * order. Player callbacks update the cached duration, speed and state and pass them on to
 * registered PlaybackListener objects. From prepare until release, a repeating task samples the
 * play position every 200 ms.
 */
package com.zennolor.ap.hebd.ford.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registered with the player as both event listener and video listener, so the override methods
 * below are how player changes reach the cached fields and the listeners.
 */
public class PlaybackController2 implements Player.EventListener, TransferListener, com.google.android.exoplayer2.video.VideoListener {
    public static int HLS_STREAM_TYPE = 1;
    public static int DEFAULT_STREAM_TYPE = 0;

    /**
     * Fixed at construction; setUri treats HLS_STREAM_TYPE (1) as HLS and any other value as a
     * progressive file.
     */
    private int streamType = DEFAULT_STREAM_TYPE;
    private MediaSource mediaSource;

    private long duration = 0;
    /**
     * Stays -1 until the position updater first reads the player, so callers can tell that no
     * sample has been taken yet.
     */
    private long position = -1;
    private float speed = 1.0f;

    /**
     * Bound to the looper of the thread that constructs the controller, so that thread must have
     * one; the position ticks run there, not necessarily on the main thread.
     */
    private Handler handler = new Handler();

    /**
     * Set only inside release, after the player is released; it is checked before each reschedule
     * so that the update loop ends.
     */
    private boolean released = false;

    private Surface surface;
    private Context context;
    private CopyOnWriteArrayList<PlaybackListener> listeners;
    private SimpleExoPlayer player;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private DefaultTrackSelector trackSelector;
    private DataSource.Factory dataSourceFactory;

    public PlaybackController2(Context context, int streamType) {
        this.context = context;

        listeners = new CopyOnWriteArrayList<>();

        final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this.context);
        // Only the library's built-in renderers are used; extension decoders are not considered.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

        trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();

        // Adaptive selection switches up only with at least 10 s buffered and may switch down with
        // up to 25 s buffered. When it discards buffered media to upgrade, it keeps 25 s. It
        // budgets 0.75 of the measured bandwidth.
        ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(10000, 25000, 25000, 0.75f);

        trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        trackSelector.setParameters(trackSelectorParameters);

        this.streamType = streamType;

        // Creation is posted, so player stays null until this task runs; the other controls depend
        // on being posted after it.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                player = ExoPlayerFactory.newSimpleInstance(PlaybackController2.this.context, renderersFactory, trackSelector);
                player.addListener(PlaybackController2.this);
                player.addVideoListener(PlaybackController2.this);
            }
        });
    }

    /**
     * Creates a new main-looper Handler on each call; posted tasks still run in the order they
     * were posted.
     */
    private void runOnMainThread(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The read itself is posted to the main thread, where the player is used, and the next tick is
     * scheduled without waiting for that read to run.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            //update position
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (player != null) {
                        position = player.getCurrentPosition();
                    }
                }
            });
            // Keeps the loop going every 200 ms until released becomes true.
            schedulePositionUpdate();
        }
    };

    private void schedulePositionUpdate() {
        if (released) {
            return;
        }
        handler.postDelayed(positionUpdater, 200);
    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytes) {

    }

    private int playbackState;
    private boolean playWhenReady;

    /**
     * Notifies listeners only when playWhenReady or the playback state differs from the cached
     * pair. The cache starts at false and 0, and ExoPlayer's state constants start at 1, so the
     * first call always notifies.
     */
    private void updateState() {
        boolean playWhenReady = player.getPlayWhenReady();
        int playbackState = player.getPlaybackState();
        if (this.playWhenReady != playWhenReady || this.playbackState != playbackState) {
            // Duration is refreshed only on reaching STATE_READY, so it stays 0 until the media is
            // first ready.
            if (playbackState == Player.STATE_READY) {
                duration = player.getDuration();
            }
            for (PlaybackListener listener : listeners) {
                listener.onStateChanged(playWhenReady, playbackState);
            }
            this.playWhenReady = playWhenReady;
            this.playbackState = playbackState;
        }
    }

    /**
     * mediaSource is assigned inside setUri's own posted task, so setUri must be called first;
     * posting order then keeps that task ahead of this one. This is also the point where the
     * position loop starts.
     */
    public void prepare() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                player.prepare(mediaSource);
                updateState();
                schedulePositionUpdate();
            }
        });

    }

    /**
     * The null check runs on the calling thread and may run before player creation has run; if
     * player is still null, the request is skipped. The speed field is updated later by
     * onPlaybackParametersChanged, not here.
     */
    public void setPlaybackSpeed(final float speed) {
        if (player != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    player.setPlaybackParameters(new PlaybackParameters(speed));
                }
            });
        }
    }

    public void seekTo(final long position) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                player.seekTo(position);
            }
        });

    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Reads the field when run, so the latest surface wins
                if (PlaybackController2.this.surface != null) {
                    player.setVideoSurface(PlaybackController2.this.surface);
                } else {
                    player.clearVideoSurface();
                }
            }
        });
    }

    /**
     * CopyOnWriteArrayList lets a listener add or remove listeners during a callback without
     * breaking the iteration; a listener added twice is notified twice.
     */
    public void addListener(PlaybackListener listener) {
        listeners.add(listener);
    }

    /**
     * Builds a new data source factory from the application's user agent and a new bandwidth
     * meter, then creates an HLS or extractor media source according to streamType. The source is
     * only stored here; prepare must run afterwards to load it.
     */
    protected void setUri(final String url) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(url);
                String userAgent = AppUtils.getUserAgent(ForDigaApplication.getInstance());
                dataSourceFactory = new DefaultDataSourceFactory(context,
                        userAgent, new DefaultBandwidthMeter());
                if (streamType == HLS_STREAM_TYPE) {
                    mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

                } else {
                    mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                }
            }
        });
    }

    /**
     * Playback starts once the player is ready, and the resulting state change reaches listeners
     * through onPlayerStateChanged.
     */
    public void setPlayWhenReady(final boolean playWhenReady) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                player.setPlayWhenReady(playWhenReady);
            }
        });
    }

    /**
     * Has the same effect as pausePlayback: both clear playWhenReady on the main thread.
     */
    public void pause() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                player.setPlayWhenReady(false);
            }
        });

    }

    public void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    /**
     * Has the same effect as resume: both set playWhenReady on the main thread.
     */
    public void play() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                player.setPlayWhenReady(true);
            }
        });

    }

    /**
     * Resume playback controller
     */
    public void resume() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                player.setPlayWhenReady(true);
            }
        });
    }

    public void pausePlayback() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                player.setPlayWhenReady(false);
            }
        });
    }

    /**
     * Call when needed to destroy the controller.
     */
    public void release() {
        // Posted like the other controls, so calls queued before release still run first; controls
        // must not be called after release.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Removes a pending tick; a tick that is already running still calls
                // schedulePositionUpdate, and the released flag stops it there.
                handler.removeCallbacks(positionUpdater);
                surface = null;
                player.release();
                released = true;
            }
        });
    }

    /**
     * Value cached at the last READY state; 0 before that.
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Last sampled position in milliseconds, up to about 200 ms old, or -1 before the first
     * sample.
     */
    public long getPosition() {
        return position;
    }

    /**
     * Last speed the player reported; 1.0 until a change is reported.
     */
    public float getSpeed() {
        return speed;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    /**
     * Keeps speed in step with the player, whether the change came from setPlaybackSpeed or from
     * elsewhere, then tells each listener.
     */
    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        speed = playbackParameters.speed;
        for (PlaybackListener listener : listeners) {
            listener.onPlaybackSpeedChanged(playbackParameters.speed);
        }
    }

    /**
     * Passes the player error on unchanged; listeners receive it typed as Exception.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        for (PlaybackListener listener : listeners) {
            listener.onError(error);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {

    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {

    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {

    }

    /**
     * The arguments are ignored; updateState reads both values again from the player and drops
     * repeats.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        updateState();
    }

    /**
     * Passes the video size straight through to each listener's onVideoSizeChanged2.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (PlaybackListener listener : listeners) {
            listener.onVideoSizeChanged2(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onRenderedFirstFrame() {

    }

    /**
     * Callbacks a client registers through addListener; they are called in registration order from
     * the player event handlers above.
     */
    public interface PlaybackListener {

        void onPlaybackSpeedChanged(float speed);

        void onVideoSizeChanged2(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onError(Exception error);

        void onStateChanged(boolean playWhenReady, int playbackState);
    }
}
