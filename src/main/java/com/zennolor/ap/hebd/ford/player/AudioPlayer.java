/*
 * Streams audio from a URL through an ExoPlayer SimpleExoPlayer and exposes play, pause, seek,
 * stop and release. The constructor posts creation of the player to the main looper, and each
 * player call is posted there too; because that queue runs in order, calls made after construction
 * find the player built. Player state changes and errors reach this object as a listener and are
 * passed on to registered AudioPlayerListeners. A separate handler polls the position every 200 ms
 * until release().
 */
package com.zennolor.ap.hebd.ford.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public final class AudioPlayer implements Player.EventListener, AudioListener, TransferListener {

    /**
     * Copy-on-write, so notification loops run over a snapshot and a listener removed during a
     * callback still gets that event.
     */
    private CopyOnWriteArrayList<AudioPlayerListener> listeners;
    /**
     * Null until the constructor's posted runnable runs; each use checks it, since instanceof is
     * false for null.
     */
    private SimpleExoPlayer player;
    private Context context;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private DefaultTrackSelector trackSelector;

    private MediaSource mediaSource;
    private DataSource.Factory dataSourceFactory;

    /**
     * Starts at 0 and is set only when the player reports STATE_READY.
     */
    private Long duration;
    /**
     * Milliseconds from the last poll; -1 until a poll finds the player, and up to one 200 ms poll
     * behind a seek.
     */
    private Long position;
    /**
     * Bound to the constructing thread's Looper, which must exist; the poll loop runs there.
     */
    private final Handler handler;
    private final Runnable positionUpdater;

    /**
     * Set only by release() on the main thread; afterwards postToMain and schedulePositionUpdate
     * drop all work.
     */
    private boolean released;
    private AudioContent audioContent;
    private String url;

    /**
     * Stores the content and URL for the getters, builds a new data source factory with the app
     * user agent and a fresh bandwidth meter, and prepares an ExtractorMediaSource for the URI; a
     * repeat call replaces the source.
     */
    protected final void load(AudioContent audioContentData, String url) {
        audioContent = audioContentData;
        this.url = url;

        Uri uri = Uri.parse(url);
        String userAgent = AppUtils.getUserAgent(context);
        dataSourceFactory = new DefaultDataSourceFactory(this.context,
                userAgent,
                (TransferListener) new DefaultBandwidthMeter());
        mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

        prepare();
    }
    protected final void prepare() {

        // Runs on the main thread; if the player is still null, nothing happens and polling is not
        // started.
        postToMain(new Runnable() {
            @Override
            public final void run() {
                if (player instanceof SimpleExoPlayer) {
                    SimpleExoPlayer simpleExoPlayer = player;
                    if (simpleExoPlayer != null) {
                        simpleExoPlayer.prepare(mediaSource);
                    }
                    schedulePositionUpdate();
                }
            }
        });
    }
    /**
     * Empty callbacks here and below take no action; only state changes and errors are handled.
     */
    public void onSeekProcessed() {
    }
    public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
    }
    public void onRepeatModeChanged(int repeatMode) {
    }
    public void onLoadingChanged(boolean isLoading) {
    }
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Only forwards the error; the player is neither stopped nor released here.
        notifyError(error);
    }
    public void onPositionDiscontinuity(int reason) {
    }
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Duration is read before onReady so listeners see it through getDuration(). READY recurs
        // after buffering or seeking, so onReady can fire more than once, and the incoming
        // playWhenReady is simply set again.
        if (playbackState == Player.STATE_READY) {
            SimpleExoPlayer simpleExoPlayer = player;
            duration = (simpleExoPlayer != null) ? simpleExoPlayer.getDuration() : null;
            notifyReady();
            SimpleExoPlayer simpleExoPlayer1 = player;
            if (simpleExoPlayer1 != null) {
                simpleExoPlayer1.setPlayWhenReady(playWhenReady);
            }
        } else if (playbackState == Player.STATE_ENDED) {
            this.notifyEnded();
        }
    }
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }
    public void onAudioSessionId(int sessionId) {
    }
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
    }
    public void onVolumeChanged(float volume) {
    }
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }
    public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
    }
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }

    public AudioPlayer(Context context) {
        this.context = context;
        listeners = new CopyOnWriteArrayList<>();
        duration = 0L;
        position = -1L;
        final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this.context);
        // With extension renderers off, only the library's built-in renderers decode.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
        // Arguments: 10 s buffered before switching up, at most 25 s before switching down, 25 s
        // kept after discarding, and 0.75 of the estimated bandwidth used, so a 1000 kbit/s
        // estimate counts as 750.
        final ExoTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(10000,
                25000,
                25000,
                0.75F);
        trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
        DefaultTrackSelector defaultTrackSelector = this.trackSelector;
        if (defaultTrackSelector != null) {
            defaultTrackSelector.setParameters(this.trackSelectorParameters);
        }

        // Built on the main thread, where all commands run; ExoPlayer delivers events to its
        // creating thread, so listener callbacks arrive there.
        this.postToMain(new Runnable() {
            @Override
            public final void run() {
                player = ExoPlayerFactory.newSimpleInstance(context,
                        (RenderersFactory)renderersFactory,
                        (TrackSelector)trackSelector);
                SimpleExoPlayer simpleExoPlayer = player;
                if (simpleExoPlayer != null) {
                    simpleExoPlayer.addListener((Player.EventListener)AudioPlayer.this);
                }
                SimpleExoPlayer simpleExoPlayer1 = player;
                if (simpleExoPlayer1 != null) {
                    simpleExoPlayer1.addAudioListener((AudioListener)AudioPlayer.this);
                }
            }
        });

        this.handler = new Handler();
        // Polls the current playback position every 200 ms until released
        this.positionUpdater = new Runnable() {
            @Override
            public final void run() {
                // The read hops to the main thread where the player lives, while the next run is
                // rescheduled at once, so the interval does not wait for the read.
                postToMain(new Runnable() {
                    @Override
                    public final void run() {
                        AudioPlayer audioPlayer;
                        audioPlayer = AudioPlayer.this;
                        // With no player yet, instanceof is false and position becomes -1; the
                        // inner null branch is never reached.
                        long position = player instanceof SimpleExoPlayer
                                ? (Long)(player==null?null:player.getCurrentPosition())
                                : -1;
                        audioPlayer.position = position;
                    }
                });
                AudioPlayer audioPlayer2 = AudioPlayer.this;
                audioPlayer2.schedulePositionUpdate();
            }
        };
    }

    /**
     * A fresh main-looper Handler is made per call. Posts run in FIFO order, and once release()
     * has run everything is dropped, including a second release().
     */
    private final void postToMain(Runnable runnable) {
        if (this.released) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Each positionUpdater run calls this again, which makes the 200 ms loop; the released check
     * and removeCallbacks in release() end it.
     */
    private final void schedulePositionUpdate() {
        if (this.released) {
            return;
        }
        this.handler.postDelayed(this.positionUpdater, (long)200);
    }

    private final void notifyReady() {
        // The lock keeps add and remove from interleaving with a notification pass.
        synchronized (listeners) {
            for (AudioPlayerListener listener : listeners) {
                listener.onReady();
            }
        }
    }

    private final void notifyError(ExoPlaybackException error) {
        synchronized (listeners) {
            for (AudioPlayerListener listener : listeners) {
                listener.onError(error);
            }
        }
    }

    private final void notifyEnded() {
        synchronized (listeners) {
            for (AudioPlayerListener listener : listeners) {
                listener.onEnded();
            }
        }
    }

    /**
     * positionMs is in milliseconds; getPosition() reflects it only after the next poll.
     */
    protected final void seekTo(final long positionMs) {
        postToMain(new Runnable() {
            @Override
            public final void run() {
                if (player instanceof SimpleExoPlayer) {
                    SimpleExoPlayer simpleExoPlayer = player;
                    if (simpleExoPlayer != null) {
                        simpleExoPlayer.seekTo(positionMs);
                    }
                }
            }
        });
    }

    protected final void addListener(AudioPlayerListener listener) {
        // Locking makes contains and add one step, so a listener is never registered twice.
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    protected final void removeListener(AudioPlayerListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    protected final void pause() {
        this.postToMain(new Runnable() {
            @Override
            public final void run() {
                if (player instanceof SimpleExoPlayer) {
                    SimpleExoPlayer simpleExoPlayer = player;
                    if (simpleExoPlayer != null) {
                        simpleExoPlayer.setPlayWhenReady(false);
                    }
                }
            }
        });
    }

    protected final void play() {
        this.postToMain(new Runnable() {
            @Override
            public final void run() {
                if (player instanceof SimpleExoPlayer) {
                    SimpleExoPlayer simpleExoPlayer = player;
                    if (simpleExoPlayer != null) {
                        simpleExoPlayer.setPlayWhenReady(true);
                    }
                }
            }
        });
    }

    /**
     * Stops loading and playback; the player stays usable until release().
     */
    protected final void stop() {
        this.postToMain(new Runnable() {
            @Override
            public final void run() {
                // instanceof already rules out null, so stop() is called directly.
                if (player instanceof SimpleExoPlayer) {
                    player.stop();
                }
            }
        });
    }

    /**
     * Same effect as play(): sets playWhenReady to true, so playback starts once READY.
     */
    protected final void resume() {
        this.postToMain(new Runnable() {
            @Override
            public final void run() {
                if (player instanceof SimpleExoPlayer) {
                    SimpleExoPlayer simpleExoPlayer = player;
                    if (simpleExoPlayer != null) {
                        simpleExoPlayer.setPlayWhenReady(true);
                    }
                }
            }
        });
    }

    /**
     * Same effect as pause().
     */
    protected final void pausePlayback() {
        postToMain(new Runnable() {
            @Override
            public final void run() {
                if (player instanceof SimpleExoPlayer) {
                    SimpleExoPlayer simpleExoPlayer = player;
                    if (simpleExoPlayer != null) {
                        simpleExoPlayer.setPlayWhenReady(false);
                    }
                }
            }
        });
    }

    /**
     * Called on the main thread: onReady and onEnded come from player state changes, and onError
     * from player errors.
     */
    public static abstract interface AudioPlayerListener {
        public abstract void onReady();

        public abstract void onError(ExoPlaybackException exoPlaybackException);

        public abstract void onEnded();
    }

    /**
     * released is set inside the posted runnable, so commands queued earlier still run and later
     * ones are dropped; pending polls are removed only if a player exists.
     */
    protected final void release() {
        postToMain(new Runnable() {
            @Override
            public final void run() {
                released = true;
                if (player instanceof SimpleExoPlayer) {
                    handler.removeCallbacks(positionUpdater);
                    SimpleExoPlayer simpleExoPlayer = player;
                    if (simpleExoPlayer != null) {
                        simpleExoPlayer.release();
                    }
                }
            }
        });
    }

    protected final AudioContent getAudioContent() {
        return this.audioContent;
    }

    protected final String getUrl() {
        return this.url;
    }

    /**
     * 0 until the first READY, then the duration the player reports.
     */
    protected final Long getDuration() {
        return this.duration;
    }

    protected final Long getPosition() {
        return this.position;
    }
}
