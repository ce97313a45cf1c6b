/*
 * Keeps a play queue, a single AudioPlayer and a device session in step through an integer state
 * code guarded by LOCK. Public methods mostly post work to one background worker: queue edits
 * change the queue, while play and skip calls run setupDlna() and beginPrepare(), and
 * startPlayer() picks a source URL from the download flag and device status, builds the player and
 * starts the load. Player callbacks (onReady, onEnded, onError) and session status callbacks feed
 * back into the same state, moving it through 3 (preparing), 4 and 5 (loading), 6 and 7 (after the
 * first progress event) and 8 (error). Listener callbacks are posted to the main thread, except
 * the progress ticks, which run on the worker. A queue must hold items (state 2) before play() or
 * skipToTrack() start anything.
 */
package com.zennolor.ap.hebd.ford.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.jni.HttpdProxyManager;
import com.zennolor.ap.hebd.ford.service.FordService;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.cache.AudioPlaybackManager;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.dlna.NetworkMonitor;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Singleton that coordinates audio playback, the play queue, the device
 * session and the foreground service.
 */
public class PlaybackController {

    /**
     * Created eagerly. The private constructor means every caller shares this one object, its
     * worker thread and its state.
     */
    private static PlaybackController instance = new PlaybackController();
    /**
     * Worker tasks and the ready, tick and status callbacks take this lock before reading or
     * changing state, trackPlayer or the pending fields, so these changes do not interleave.
     */
    private static final Object LOCK = new Object();

    /**
     * Created in the constructor. Tasks posted here run one at a time in post order, so a stop
     * queued before a seek runs first.
     */
    private BackgroundHandler worker = null;

    /**
     * Null whenever no session is held. setupDlna() fills it, and releaseDlna() and the
     * downloaded-content path in setupDlna() set it back to null.
     */
    private DeviceSessionManager sessionManager = null;

    /**
     * playAtSeconds() replaces this queue wholesale. Every other method changes it in place.
     */
    private AudioPlaybackManager playlist = AudioPlaybackManager.buildShuffledQueue();
    /**
     * Null between releasePlayer() or stop() and the next startPlayer(). seekTo(), resume(),
     * pause() and previous() return early on null.
     */
    private AudioPlayer trackPlayer = null;
    /**
     * Refreshed from the current item before each session setup. When true, setupDlna() drops the
     * session and the error paths pick the downloaded-content message.
     */
    private boolean playingDownloaded = false;

    // Cached error info for late-attaching listeners.
    private String errorMessage = null;
    /**
     * Replaced only when notifyError() gets non-null args, and replayed to listeners added while
     * in state 8.
     */
    private ArrayList<String> errorArgs = new ArrayList<>();

    /**
     * Guarded by synchronizing on the list itself, not on LOCK. notifyTrackAdvanced() iterates it
     * without that lock.
     */
    LinkedList<PlaybackListener> listeners = new LinkedList<>();

    // Playback state code; 1 while the queue is empty, 8 after an error.
    private int state = 1;

    /**
     * Milliseconds to seek to when the loaded player sends its first progress event. Cleared there
     * and by releasePlayer().
     */
    private long seekPosition = 0;
    /**
     * When true, the first progress event leaves the player in state 7 without calling resume().
     * playFrom() sets it from its pauseAfterPlay argument.
     */
    private boolean pendingResume = false;
    /**
     * Set by onEnded() in repeat mode 0. The next first progress event consumes it and pauses the
     * player in place of seeking or resuming.
     */
    private boolean pendingPause = false;

    // Index into the current item's resource list to play next, -1 for none.
    // Set by playTrackAt().
    int pendingTrackIndex = -1;

    /**
     * Callbacks are posted to the main thread except onTrackAdvanced, which runs on the worker,
     * and the replay in addListener(), which runs on the caller's thread. Reaching state 6 fires
     * onPaused and reaching state 7 fires onResumed, both live and in the replay.
     */
    public interface PlaybackListener {
        void onTrackSelected(AudioContent track);

        void onStatusChanged(AudioContent track, int status);

        void onError(String message, ArrayList<String> args);

        void onQueueChanged(ArrayList<AudioContent> queue);

        void onTrackStarted(AudioContent track);

        void onTrackReady(AudioContent track);

        void onPaused(AudioContent track);

        void onTrackAdvanced(AudioContent track);

        void onResumed(AudioContent track);

        void onStopped(AudioContent track);
    }

    /**
     * The player calls these on its own callback thread. onReady and onEnded post their state
     * changes to the worker so they run in order with the public methods' tasks.
     */
    private AudioPlayer.AudioPlayerListener playerListener = new AudioPlayer.AudioPlayerListener() {
        @Override
        public void onReady() {
            // Each call writes the current position in whole seconds to the current item, e.g.
            // 12345 ms becomes 12. Downloaded items record it through their selected item.
            long elapsed = trackPlayer.getPosition();
            if (playlist.getCurrent().isDownloaded()) {
                playlist.getCurrent().setSelectedItemDuration((int) (elapsed / 1000));
            } else {
                playlist.getCurrent().setItemDuration((int) (elapsed / 1000), true);
            }

            worker.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (LOCK) {
                        // Only the first progress event after load (state 5) settles the player
                        // into playing (6) or paused (7). Later events just update the durations
                        // above.
                        if (state != 5) {
                            return;
                        }

                        // A pause requested by onEnded() takes precedence. seekPosition is then
                        // left as is, and the next releasePlayer() clears it.
                        if (pendingPause) {
                            pendingPause = false;
                            trackPlayer.pausePlayback();
                            state = 7;
                            notifyResumed();
                        } else {
                            // The seek runs before the resume so playback starts at the requested
                            // point. For example, playAtSeconds(90) leaves 90000 here.
                            if (seekPosition > 0) {
                                trackPlayer.seekTo(seekPosition);
                                seekPosition = 0;
                            }
                            if (!pendingResume) {
                                pendingResume = false;
                                trackPlayer.resume();
                                state = 6;
                                notifyPaused();
                            } else {
                                state = 7;
                                notifyResumed();
                            }
                        }
                    }

                    // Starts the 100 ms tick loop about 200 ms later: 100 ms before this post
                    // runs, then the delayed message. Only the event that settled state 5 gets
                    // here; the others returned above.
                    worker.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tickHandler.sendEmptyMessageDelayed(1, 100);
                        }
                    }, 100);
                }
            });
        }

        @Override
        public void onError(ExoPlaybackException error) {
            // State 8 makes status events, playFrom() and reloadSource() do nothing until play()
            // or skipToTrack() set it back to 2.
            state = 8;
            String message;
            // Downloaded content takes precedence. Otherwise a non-null player error gets the
            // unsupported-format text and a null error gets the device error text.
            if (playingDownloaded) {
                message = ForDigaApplication.getInstance()
                        .getString(R.string.music_error_play_unsupported_for_downloaded_content);
            } else if (error != null) {
                message = ForDigaApplication.getInstance()
                        .getString(R.string.music_error_play_unsupported);
            } else {
                message = ForDigaApplication.getInstance()
                        .getString(R.string.error_message_player_dlna_err);
            }
            notifyError(message, null);
            // Reported as a failed play of type 7002. The player is not released here, so
            // getCurrentUrl() inside reportEvent() still returns its URL.
            reportEvent(trackPlayer.getAudioContent(), false, message, "7002");
        }

        @Override
        public void onEnded() {
            worker.post(new Runnable() {
                @Override
                public void run() {
                    // The item ended while still in state 5, before any first progress event could
                    // move it to 6 or 7, so it is treated as unplayable and not advanced.
                    if (state == 5) {
                        state = 8;
                        pendingTrackIndex = -1;

                        String message;
                        if (playingDownloaded) {
                            message = ForDigaApplication.getInstance()
                                    .getString(R.string.music_error_play_unsupported_for_downloaded_content);
                        } else {
                            message = ForDigaApplication.getInstance()
                                    .getString(R.string.music_error_play_unsupported);
                        }
                        notifyError(message, null);
                        return;
                    }

                    // Repeat mode 1 reloads the same item from position 0, because reloadSource()
                    // keeps the zeros left by releasePlayer().
                    int repeatMode = AppPreferences.getAudioRepeat();
                    if (repeatMode == 1) {
                        reloadSource();
                        return;
                    }
                    synchronized (playlist) {
                        // A positive queueSize() advances the queue. Otherwise the queue restarts
                        // and state drops to 2 before the reload.
                        if (playlist.queueSize() > 0) {
                            playlist.next();
                            notifyQueueChanged();
                        } else {
                            playlist.restart();
                            notifyQueueChanged();
                            state = 2;
                            // Repeat mode 0 holds playback once the restarted queue is loaded.
                            pendingPause = repeatMode == 0;
                        }
                        // reloadSource() rejects only states 1, 8 and 9, so the reload runs from
                        // state 2 or from the playing state the item ended in.
                        reloadSource();
                    }
                }
            });
        }
    };

    /**
     * Progress ticker driven by message 1. onReady starts it, and it stops on its own once state
     * leaves 6 and 7.
     */
    private Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            worker.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (LOCK) {
                        // Progress is pushed, and the message reposted every 100 ms, only in
                        // state 6 or 7, so the loop ends when playback stops or a track is
                        // reloaded. A tick already queued by a newly loaded track is not doubled.
                        if (state == 6 || state == 7) {
                            // Runs on the worker thread. This makes onTrackAdvanced the one live
                            // callback not posted to the main thread.
                            notifyTrackAdvanced(getCurrentTrack());
                            if (!hasMessages(1)) {
                                sendEmptyMessageDelayed(1, 100);
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * play() and skipToTrack() register it when starting from state 2 or 9. stop() unregisters it
     * when isActive() is true.
     */
    private NoisyReceiver noisyReceiver;

    private class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                // Fires when audio output is about to become noisy, such as when headphones are
                // removed. resume() moves state 6 to 7 here, so playback is held.
                resume();
            }
        }
    }

    // Device session status reported by DeviceSessionManager.
    private int deviceStatus = 4;
    /**
     * Stored with each accepted status event; no method shown here reads it.
     */
    private String deviceMessage = null;
    /**
     * Flags of the last accepted status event. A change of flags resets retryCount.
     */
    private int deviceId = 0;
    /**
     * Incremented by startPlayer() when the status is 4. Reset by setupDlna() and when a status
     * event arrives for different flags.
     */
    private int retryCount = 0;

    private final int sourceType = 1;

    /**
     * Session status events are handled on the worker under LOCK, ignored when the queue is empty
     * or in error, and otherwise used to start, reload or restart the current item.
     */
    private DeviceSessionManager.StatusListener dlnaListener = new DeviceSessionManager.StatusListener() {
        @Override
        public void onStatusChanged(int status, String message, int flags) {
            worker.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (LOCK) {
                        // No item is loading or playing in state 1 or 8, so nothing reacts to the
                        // status.
                        if (state == 1 || state == 8) {
                            return;
                        }

                        if (sessionManager == null) {
                            return;
                        }

                        // Events that don't carry the selected device's flags are dropped.
                        if (flags != sessionManager.getSelectedFlags()) {
                            return;
                        }

                        if (flags != deviceId) {
                            retryCount = 0;
                        }

                        deviceStatus = status;
                        deviceMessage = message;
                        deviceId = flags;

                        notifyDeviceStatus(status);

                        // Status 3 on network type 2 while the streaming-on-mobile preference is
                        // off ends in error state 8. The session and player are released first.
                        if (status == 3
                                && NetworkMonitor.getInstance().getNetworkType() == 2
                                && !AppPreferences.isAudioStreamingMobile()) {
                            releaseDlna();
                            releasePlayer();

                            state = 8;
                            String errorText = ForDigaApplication.getInstance()
                                    .getString(R.string.error_message_player_dlna_err);
                            notifyError(errorText, null);
                            return;
                        }

                        // State 2 ignores status. State 3 was waiting in beginPrepare() for a
                        // usable status and now builds the player. States 5 to 7 restart the
                        // current item from its elapsed position and keep it paused only when it
                        // was in state 7.
                        if (state != 2) {
                            if (state == 3) {
                                startPlayer();
                            } else if (state == 4) {
                                reloadSource();
                            } else {
                                long position = 0;
                                if (state == 5 || state == 6) {
                                    if (trackPlayer != null) {
                                        position = trackPlayer.getPosition();
                                    }
                                    // Status 4 pauses the selected device first. playFrom() then
                                    // releases the session and sets it up again.
                                    if (status == 4 && sessionManager != null) {
                                        sessionManager.pauseSelected();
                                    }
                                    // For example, in state 6 at 42000 ms the item is reloaded,
                                    // seeks to 42000 at its first progress event and plays in
                                    // state 6.
                                    playFrom(position, false);
                                } else if (state == 7) {
                                    if (trackPlayer != null) {
                                        position = trackPlayer.getPosition();
                                    }
                                    if (status == 4 && sessionManager != null) {
                                        sessionManager.pauseSelected();
                                    }
                                    // Example: in state 7 at 15000 ms, pendingResume is set, so
                                    // after the seek the reloaded item stays in state 7.
                                    playFrom(position, true);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Moves to state 3 and announces the selected item. The player is built at once only when
     * deviceStatus is already something other than 4; otherwise dlnaListener calls startPlayer()
     * once a status arrives. State 8 is left alone so a failed item does not restart.
     */
    private void beginPrepare() {
        if (state == 8) {
            return;
        }

        state = 3;
        notifyTrackSelected();

        if (deviceStatus != 4) {
            startPlayer();
        }
    }

    /**
     * Releases the player and clears the per-load fields. Callers that need seekPosition or
     * pendingResume set them after this call, as playFrom() does, because this resets them.
     */
    private void releasePlayer() {
        synchronized (LOCK) {
            if (trackPlayer != null) {
                // At least 1000 ms played counts as a successful play. It is reported before the
                // release because reportEvent() reads the URL from the live player.
                if (trackPlayer.getPosition() >= 1000) {
                    reportEvent(trackPlayer.getAudioContent(), true, "", "");
                }
                trackPlayer.removeListener(playerListener);
                trackPlayer.stop();
                trackPlayer.release();
                trackPlayer = null;
            }
            seekPosition = 0;
            pendingResume = false;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Picks the source URL, then moves state through 4 and 5 and starts loading. Device status 2
     * or an unknown value returns with state still 3, so a later status event can call this again.
     */
    private void startPlayer() {
        synchronized (LOCK) {
            if (state != 3) {
                return;
            }

            String sourceUrl;
            // Example: with three resource items, index 3 uses the selected URL, index 1 uses item
            // 1's URL through the proxy, and -1 falls through to the item-level rules below.
            boolean hasOpenSlot = (pendingTrackIndex >= 0
                    && pendingTrackIndex >= playlist.getCurrent().getItems().size());
            if (hasOpenSlot) {
                // Index past the resource list: use the selected URL.
                sourceUrl = playlist.getCurrent().getSelectedUrl();
            } else if (pendingTrackIndex >= 0
                    && pendingTrackIndex < playlist.getCurrent().getItems().size()) {
                String format;
                // Status 1 and 3 both use the indexed resource's URL. Status 2 waits without
                // changing anything.
                if (deviceStatus == 1) {
                    format = playlist.getCurrent().getItems()
                            .get(pendingTrackIndex).getUrl();
                } else if (deviceStatus == 3) {
                    format = playlist.getCurrent().getItems()
                            .get(pendingTrackIndex).getUrl();
                } else if (deviceStatus == 2) {
                    return;
                } else if (deviceStatus == 4) {
                    // retryCount is set only to 0 or incremented, so after this increment it is at
                    // least 1. Status 4 here therefore always ends in state 8 with a 7001 report.
                    retryCount++;
                    if (retryCount >= 1) {
                        state = 8;
                        pendingTrackIndex = -1;
                        String message = ForDigaApplication.getInstance()
                                .getString(R.string.error_message_mobile_and_device_err);
                        notifyError(message, null);
                        reportEvent(getCurrentTrack(), false, message, "7001");
                        return;
                    }
                    return;
                } else {
                    return;
                }
                sourceUrl = buildProxyUrl(format);
            } else if (playlist.getCurrent().isDownloaded()) {
                sourceUrl = resolveTrackUrl();
                if (sourceUrl == null) {
                    notifyError(ForDigaApplication.getInstance()
                            .getString(R.string.music_error_play_unsupported_for_downloaded_content), null);
                    return;
                }
            } else if (deviceStatus == 1) {
                sourceUrl = resolveTrackUrl();
                if (sourceUrl == null) {
                    AudioContent current = playlist.getCurrent();
                    // With no URL, a null item or one with a downloadable resource gets the
                    // quality-setting message, and any other item gets the downloaded-content
                    // message. State stays 3.
                    String message = (current == null || current.hasDownloadableItem())
                            ? ForDigaApplication.getInstance().getString(R.string.music_error_play_setting_quality)
                            : ForDigaApplication.getInstance()
                                    .getString(R.string.music_error_play_unsupported_for_downloaded_content);
                    notifyError(message, null);
                    return;
                }
            } else if (deviceStatus == 3) {
                sourceUrl = resolveTrackUrl();
                if (sourceUrl == null) {
                    AudioContent current = playlist.getCurrent();
                    String message = (current == null || current.hasDownloadableItem())
                            ? ForDigaApplication.getInstance().getString(R.string.music_error_play_setting_quality)
                            : ForDigaApplication.getInstance()
                                    .getString(R.string.music_error_play_unsupported_for_downloaded_content);
                    notifyError(message, null);
                    return;
                }
            } else if (deviceStatus == 2) {
                return;
            } else if (deviceStatus == 4) {
                retryCount++;
                if (retryCount >= 1) {
                    state = 8;
                    pendingTrackIndex = -1;
                    String message = ForDigaApplication.getInstance()
                            .getString(R.string.error_message_mobile_and_device_err);
                    notifyError(message, null);
                    reportEvent(getCurrentTrack(), false, message, "7001");
                    return;
                }
                return;
            } else {
                return;
            }

            // Listeners get track started (4) and ready (5) before load() is called. LOCK is held
            // here, so a queued onReady task cannot settle state until this method returns.
            state = 4;
            notifyTrackStarted();

            trackPlayer = new AudioPlayer(ForDigaApplication.getInstance().getApplicationContext());
            trackPlayer.addListener(playerListener);
            state = 5;
            notifyTrackReady();

            trackPlayer.load(getCurrentTrack(), sourceUrl);
            // Cleared after the load, so the index applies to this one load only.
            pendingTrackIndex = -1;
        }
    }

    // Selected URL first, else the default playback URL routed through the local proxy.
    private String resolveTrackUrl() {
        // A selected URL is returned as it is. Only the default playback URL goes through
        // buildProxyUrl(), and a null or empty default yields null.
        AudioContent current = playlist.getCurrent();
        if (current.hasSelectedUrl()) {
            return current.getSelectedUrl();
        }
        String defaultUrl = current.getPlaybackUrl(true);
        if (defaultUrl == null || defaultUrl.isEmpty()) {
            return null;
        }
        return buildProxyUrl(defaultUrl);
    }

    /**
     * Downloaded content plays without a session: any session is let go and status 1 lets
     * beginPrepare() start the player at once. Otherwise a new session starts at status 4 and an
     * existing one reports its selected status.
     */
    private void setupDlna() {
        if (playingDownloaded) {
            if (sessionManager != null) {
                sessionManager.resumeSelected();
                sessionManager.removeStatusListener(dlnaListener);
                sessionManager = null;
            }
            deviceStatus = 1;
            return;
        }

        if (sessionManager == null) {
            deviceStatus = 4;
            sessionManager = DeviceSessionManager.getInstance();
            sessionManager.registerContext(ForDigaApplication.getInstance());
        } else {
            deviceStatus = sessionManager.getSelectedStatus();
        }

        // Registers with the starting status, pauses the selected device and clears retries for
        // this attempt.
        sessionManager.addStatusListener(deviceStatus, dlnaListener);
        sessionManager.pauseSelected();
        retryCount = 0;
    }

    /**
     * Resumes the selected device before letting go of the session, matching pauseSelected() in
     * setupDlna().
     */
    private void releaseDlna() {
        if (sessionManager != null) {
            sessionManager.resumeSelected();
            sessionManager.removeStatusListener(dlnaListener);
            sessionManager = null;
        }
    }

    /**
     * Called on each start from state 2 or 9 in play() and skipToTrack().
     */
    private void registerNoisyReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        ForDigaApplication.getInstance().registerReceiver(noisyReceiver, filter);
    }

    private void unregisterNoisyReceiver() {
        ForDigaApplication.getInstance().unregisterReceiver(noisyReceiver);
    }

    /**
     * Skipped when the service is already running. On API 26 and later the service is started with
     * startForegroundService().
     */
    private void startService2() {
        if (FordService.isRunning()) {
            return;
        }
        Intent serviceIntent = new Intent(ForDigaApplication.getInstance(), FordService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ForDigaApplication.getInstance().startForegroundService(serviceIntent);
        } else {
            ForDigaApplication.getInstance().startService(serviceIntent);
        }
    }

    private void stopService2() {
        Intent serviceIntent = new Intent(ForDigaApplication.getInstance(), FordService.class);
        ForDigaApplication.getInstance().stopService(serviceIntent);
    }

    public static PlaybackController getInstance() {
        return instance;
    }

    /**
     * Private, so the static field holds the only instance.
     */
    private PlaybackController() {
        noisyReceiver = new NoisyReceiver();
        worker = new BackgroundHandler("FordAudioPlayer");
    }

    /**
     * Keeps only the text after the last slash: "a/b/t.mp3" gives "t.mp3", and a string with no
     * slash is kept whole because lastIndexOf returns -1. The result joins the proxy root, session
     * id, ":", the fixed port, "/" and the file name.
     */
    private String buildProxyUrl(String format) {
        String sessionId = ForDigaApplication.getInstance().getSessionId();
        String hostPort = String.valueOf(60014);
        String proxyRoot = HttpdProxyManager.getInstance().getRootUrl();
        String fileName = format.substring(format.lastIndexOf("/") + 1);
        return proxyRoot + sessionId + ":" + hostPort + "/" + fileName;
    }

    /**
     * Restarts the current item from startAt milliseconds. pauseAfterPlay keeps it in state 7
     * after the load. States 1, 8 and 9 are rejected.
     */
    private void playFrom(long startAt, boolean pauseAfterPlay) {
        if (state == 1 || state == 8) {
            return;
        } else if (state == 9) {
            return;
        }

        releaseDlna();
        releasePlayer();

        // Set after releasePlayer(), which zeros both fields.
        seekPosition = startAt;
        pendingResume = pauseAfterPlay;
        // Reread so setupDlna() chooses the session path for the item that is current now.
        playingDownloaded = playlist.getCurrent().isDownloaded();

        setupDlna();
        beginPrepare();
    }

    /**
     * getCurrentUrl() returns null once the player is released, so reports made after a release
     * carry a null URL.
     */
    private void reportEvent(AudioContent track, boolean success, String errorCode, String errorType) {
        AnalyticsTracker.getInstance().trackMusicPlayer(track, getCurrentUrl(), success, errorCode, errorType);
    }

    private void postToMain(Runnable runnable) {
        // Creates a new handler on the main looper for each call; runnables posted this way run
        // there in post order.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void notifyError(String message, ArrayList<String> args) {
        // Cached before posting so a listener added before the post runs still gets the error
        // through addListener().
        errorMessage = message;
        if (args != null) {
            errorArgs = new ArrayList<>(args);
        }
        // Listeners get the args exactly as passed, which may be null; only the cached copy is
        // changed.
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlaybackListener l : listeners) {
                        l.onError(message, args);
                    }
                }
            }
        });
    }

    /**
     * Notification runnables read playlist.getCurrent() when they run on the main thread, not
     * when posted, so listeners may see a later item.
     */
    private void notifyDeviceStatus(int status) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlaybackListener l : listeners) {
                        l.onStatusChanged(playlist.getCurrent(), status);
                    }
                }
            }
        });
    }

    private void notifyTrackAdvanced(AudioContent position) {
        // Listeners get copy() of the item rather than the live queue item.
        AudioContent snapshot = position.copy();
        try {
            for (PlaybackListener l : listeners) {
                l.onTrackAdvanced(snapshot);
            }
        } catch (Exception e) {
            // Listeners are iterated unsynchronized here; failures are ignored.
        }
    }

    private void notifyTrackSelected() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlaybackListener l : listeners) {
                        l.onTrackSelected(playlist.getCurrent());
                    }
                }
            }
        });
    }

    private void notifyTrackStarted() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlaybackListener l : listeners) {
                        l.onTrackStarted(playlist.getCurrent());
                    }
                }
            }
        });
    }

    private void notifyTrackReady() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlaybackListener l : listeners) {
                        l.onTrackReady(playlist.getCurrent());
                    }
                }
            }
        });
    }

    private void notifyPaused() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlaybackListener l : listeners) {
                        l.onPaused(playlist.getCurrent());
                    }
                }
            }
        });
    }

    private void notifyResumed() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlaybackListener l : listeners) {
                        l.onResumed(playlist.getCurrent());
                    }
                }
            }
        });
    }

    private void notifyStopped() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlaybackListener l : listeners) {
                        l.onStopped(playlist.getCurrent());
                    }
                }
            }
        });
    }

    private void notifyQueueChanged() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlaybackListener l : listeners) {
                        // getTrackList() runs on the main thread when the post runs, so each
                        // listener gets a fresh list holding the queue at that moment.
                        l.onQueueChanged(getTrackList());
                    }
                }
            }
        });
    }

    /**
     * Like playFrom(), but keeps the zeros left by releasePlayer(). The item therefore starts at
     * 0, and its first progress event plays it in state 6.
     */
    private void reloadSource() {
        if (state == 1 || state == 8) {
            return;
        } else if (state == 9) {
            return;
        }

        releaseDlna();
        releasePlayer();

        playingDownloaded = playlist.getCurrent().isDownloaded();
        setupDlna();
        beginPrepare();
    }

    // ---------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------

    public void playAtSeconds(final int position) {
        playlist = AudioPlaybackManager.buildShuffledQueue();
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    releaseDlna();
                    releasePlayer();

                    state = 2;
                    notifyQueueChanged();
                    seekPosition = position * 1000;
                    play();
                }
            }
        });
    }

    /**
     * Restarts the current item at resource index index; the first argument is not used.
     * startPlayer() reads the index, and an index past the resource list plays the selected URL.
     */
    public void playTrackAt(final int ignored, final int index) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    releaseDlna();
                    releasePlayer();

                    state = 2;
                    notifyQueueChanged();
                    seekPosition = 0;
                    pendingTrackIndex = index;
                    play();
                }
            }
        });
    }

    /**
     * The player is checked on the caller's thread here and again on the worker.
     */
    public void seekTo(final long timeMs) {
        if (trackPlayer == null) {
            return;
        }
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    // A stop or track change queued before the seek has released the player.
                    if (trackPlayer != null) {
                        trackPlayer.seekTo(timeMs);
                    }
                }
            }
        });
    }

    /**
     * Appends a copy. When the queue was empty (state 1), state becomes 2 so play() can start it.
     */
    public void addTrack(final AudioContent item) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    AudioContent copy = item.copy();
                    playlist.appendItem(copy);
                    if (state == 1 && playlist.queueSize() > 0) {
                        state = 2;
                    }
                    notifyQueueChanged();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and replays the current state to the new listener synchronously.
     * A listener already in the list is ignored.
     */
    public void addListener(PlaybackListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);

                // Replay the callbacks the new listener missed for the current state.
                if (state != 1 && state != 2) {
                    if (state == 3) {
                        listener.onTrackSelected(playlist.getCurrent());
                    } else if (state == 4) {
                        listener.onTrackSelected(playlist.getCurrent());
                        listener.onTrackStarted(playlist.getCurrent());
                    } else if (state == 5) {
                        listener.onTrackSelected(playlist.getCurrent());
                        listener.onTrackStarted(playlist.getCurrent());
                        listener.onTrackReady(playlist.getCurrent());
                    } else if (state == 6) {
                        listener.onTrackSelected(playlist.getCurrent());
                        listener.onTrackStarted(playlist.getCurrent());
                        listener.onTrackReady(playlist.getCurrent());
                        listener.onPaused(playlist.getCurrent());
                    } else if (state == 7) {
                        listener.onTrackSelected(playlist.getCurrent());
                        listener.onTrackStarted(playlist.getCurrent());
                        listener.onTrackReady(playlist.getCurrent());
                        listener.onPaused(playlist.getCurrent());
                        listener.onResumed(playlist.getCurrent());
                    } else if (state == 8) {
                        if (errorMessage != null) {
                            listener.onError(errorMessage, errorArgs);
                        }
                    }
                }
            }
        }
    }

    /**
     * Items with an unsupported codec are dropped. Unlike addTrack() and insertTracks(), this
     * method calls no copy() before appending.
     */
    public void appendTracks(final ArrayList<AudioContent> items) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    ArrayList<AudioContent> working = new ArrayList<>(items);
                    for (Iterator<AudioContent> it = working.iterator(); it.hasNext(); ) {
                        AudioContent item = it.next();
                        if (!item.hasSupportedCodec()) {
                            it.remove();
                        }
                    }
                    playlist.appendAll(working);
                    if (state == 1 && playlist.queueSize() > 0) {
                        state = 2;
                    }
                    notifyQueueChanged();
                }
            }
        });
    }

    /**
     * Puts the track right after the current one, so it plays next.
     */
    public void insertTrack(final AudioContent item) {
        ArrayList<AudioContent> items = new ArrayList<>();
        items.add(item);
        insertTracks(items);
    }

    /**
     * Puts the tracks, in order, right after the current one. Like appendTracks, tracks with an
     * unsupported codec are left out.
     */
    public void insertTracks(final ArrayList<AudioContent> items) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    ArrayList<AudioContent> working = new ArrayList<>();
                    for (AudioContent item : items) {
                        if (item.hasSupportedCodec()) {
                            working.add(item.copy());
                        }
                    }
                    playlist.insertNext(working);
                    if (state == 1 && playlist.queueSize() > 0) {
                        state = 2;
                    }
                    notifyQueueChanged();
                }
            }
        });
    }

    public void playTracks(ArrayList<AudioContent> items, int startIndex) {
        // Empty input, or input with no supported item, leaves the queue and playback untouched.
        // Filtering runs on the caller's thread before the task is queued.
        if (items.size() == 0) {
            return;
        }

        final ArrayList<AudioContent> working = new ArrayList<>(items);
        int firstUnsupported = 0;
        int resolvedIndex = startIndex;
        // Drop unsupported items and shift the start index past removed ones.
        for (Iterator<AudioContent> it = working.iterator(); it.hasNext(); firstUnsupported++) {
            AudioContent item = it.next();
            if (!item.hasSupportedCodec()) {
                it.remove();
                if (startIndex != 0 && firstUnsupported <= startIndex) {
                    resolvedIndex--;
                }
            }
        }
        if (working.size() == 0) {
            return;
        }
        final int finalStartIndex = resolvedIndex;

        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    releaseDlna();
                    releasePlayer();

                    // State goes from 1 to 2 around the load, so the play() call below starts the
                    // new queue from its resolved index.
                    playlist.clear();
                    state = 1;
                    playlist.load(working, finalStartIndex);
                    state = 2;
                    notifyQueueChanged();
                    play();
                }
            }
        });
    }

    /**
     * From state 2 or 9 this starts fully: noisy receiver, service, session and preparation. State
     * 1 does nothing. Any other state reloads the current item, after 8 is set back to 2, because
     * reloadSource() ignores state 8.
     */
    public void play() {
        playlist.setEnabled(false);
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (state == 1) {
                        return;
                    } else if (state == 2 || state == 9) {
                        playingDownloaded = playlist.getCurrent().isDownloaded();
                        registerNoisyReceiver();
                        startService2();
                        setupDlna();
                        beginPrepare();
                    } else {
                        if (state == 8) {
                            state = 2;
                        }
                        reloadSource();
                    }
                }
            }
        });
    }

    /**
     * Only the queue changes here; state and the loaded player stay as they are.
     */
    public void removeTrackAt(final int index) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    playlist.removeAt(index);
                    notifyQueueChanged();
                }
            }
        });
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(PlaybackListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Removes a copy of the item, so removal depends on how the queue matches items.
     */
    public void removeTrack(final AudioContent item) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    AudioContent copy = item.copy();
                    playlist.removeItem(copy);
                    if (state == 1 && playlist.queueSize() > 0) {
                        state = 2;
                    }
                    notifyQueueChanged();
                }
            }
        });
    }

    /**
     * Only items with a supported codec are removed, so an unsupported item passed here stays in
     * the queue. The caller's list is read on the worker when the task runs.
     */
    public void removeTracks(ArrayList<AudioContent> items) {
        final ArrayList<AudioContent> snapshot = items;
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    ArrayList<AudioContent> working = new ArrayList<>(snapshot);
                    for (Iterator<AudioContent> it = working.iterator(); it.hasNext(); ) {
                        AudioContent item = it.next();
                        if (!item.hasSupportedCodec()) {
                            it.remove();
                        }
                    }
                    playlist.removeAll(working);
                    if (state == 1 && playlist.queueSize() > 0) {
                        state = 2;
                    }
                    notifyQueueChanged();
                }
            }
        });
    }

    /**
     * Stops playback but keeps the queue, ending in state 2. The player is released directly, not
     * through releasePlayer(), so seekPosition, pendingResume and pendingTrackIndex keep their
     * values.
     */
    public void stop() {
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    // Same 1000 ms success rule as releasePlayer().
                    if (trackPlayer != null && trackPlayer.getPosition() >= 1000) {
                        reportEvent(trackPlayer.getAudioContent(), true, "", "");
                    }

                    // From state 2 nothing was playing, so no stopped callback is sent.
                    if (state != 2) {
                        notifyStopped();
                    }

                    if (trackPlayer != null) {
                        trackPlayer.removeListener(playerListener);
                        trackPlayer.stop();
                        trackPlayer.release();
                        trackPlayer = null;
                    }

                    stopService2();
                    releaseDlna();
                    // Nothing plays in state 1 or 2 (a second stop), so no receiver is registered.
                    if (isActive()) {
                        unregisterNoisyReceiver();
                    }

                    state = 2;
                    notifyQueueChanged();
                }
            }
        });
    }

    /**
     * The index is checked on the caller's thread against the current size. For example, with
     * three items an index of 3 is ignored.
     */
    public void skipToTrack(final int index) {
        playlist.setEnabled(false);
        if (index >= playlist.queueSize()) {
            return;
        }

        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (state == 1) {
                        return;
                    } else if (state == 2 || state == 9) {
                        // Starts from idle like play(), but clears the cached error args and does
                        // not start the foreground service.
                        errorArgs.clear();
                        state = 2;
                        playlist.skipForward(index);
                        notifyQueueChanged();

                        playingDownloaded = playlist.getCurrent().isDownloaded();
                        registerNoisyReceiver();
                        setupDlna();
                        beginPrepare();
                    } else {
                        // Set back to 2 so the reloadSource() call below is not ignored.
                        if (state == 8) {
                            state = 2;
                        }
                        playlist.skipForward(index);
                        notifyQueueChanged();
                        reloadSource();
                    }
                }
            }
        });
    }

    public boolean isCurrentTrack(AudioContent item) {
        // No current item means no match.
        AudioContent current = getCurrentTrack();
        if (current == null) {
            return false;
        }
        return current.equals(item);
    }

    public int indexOfTrack(AudioContent item) {
        return playlist.indexOf(item);
    }

    public AudioContent trackAt(int index) {
        return playlist.itemAt(index);
    }

    public void resume() {
        // Checked on the caller's thread. The existing comment inside describes the state change.
        if (trackPlayer == null) {
            return;
        }
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    // Only a playing player (state 6) pauses here, to 7; pause() does the reverse,
                    // from 7 to 6 (as the phone's pause and play buttons call them).
                    if (state == 6) {
                        trackPlayer.pause();
                        state = 7;
                        notifyResumed();
                    }
                }
            }
        });
    }

    public void pause() {
        // Returns on the caller's thread when there is no player; only state 7 changes below.
        if (trackPlayer == null) {
            return;
        }
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (state == 7) {
                        trackPlayer.resume();
                        state = 6;
                        notifyPaused();
                    }
                }
            }
        });
    }

    /**
     * Back-button rule: at 3000 ms or later the item restarts; earlier it moves to the previous
     * item if one exists. Example: at 2500 ms with a previous item, that item is reloaded; at 3200
     * ms the player seeks to 0.
     */
    public void previous() {
        if (trackPlayer == null) {
            return;
        }
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    // A press queued behind one that reloaded (and so released the player) is
                    // dropped, as a press with no player is.
                    if (trackPlayer == null) {
                        return;
                    }
                    if (trackPlayer.getPosition() >= 3000) {
                        trackPlayer.seekTo(0);
                    } else if (playlist.hasPrevious()) {
                        playlist.previous();
                        reloadSource();
                    } else {
                        trackPlayer.seekTo(0);
                    }
                    notifyQueueChanged();
                }
            }
        });
    }

    /**
     * Advances, or restarts when queueSize() is not positive, then reloads. In states 1, 8 and 9
     * reloadSource() does nothing, so only the queue moves.
     */
    public void next() {
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (playlist.queueSize() > 0) {
                        playlist.next();
                    } else {
                        playlist.restart();
                    }
                    reloadSource();
                    notifyQueueChanged();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, not through the worker.
     */
    public void enableShuffle() {
        playlist.enableShuffle();
        notifyQueueChanged();
    }

    /**
     * Turns shuffle off on the queue and reports the change. Like enableShuffle(), it runs on the
     * caller's thread.
     */
    public void enableRepeat() {
        playlist.disableShuffle();
        notifyQueueChanged();
    }

    /**
     * Truncates to whole seconds, so 5999 ms gives 5.
     */
    public int getPositionSeconds() {
        if (trackPlayer == null) {
            return 0;
        }
        return (int) (trackPlayer.getPosition() / 1000);
    }

    public AudioContent getCurrentTrack() {
        return playlist.getCurrent();
    }

    public String getCurrentUrl() {
        if (trackPlayer == null) {
            return null;
        }
        return trackPlayer.getUrl();
    }

    /**
     * Returns a new ArrayList, so caller changes do not touch the queue's snapshot.
     */
    public ArrayList<AudioContent> getTrackList() {
        LinkedList<AudioContent> base = playlist.snapshot();
        return new ArrayList<>(base);
    }

    /**
     * True in states 3 through 9, which includes error state 8.
     */
    public boolean isActive() {
        return state != 1 && state != 2;
    }

    /**
     * Only state 6 counts as playing; a held player in state 7 does not.
     */
    public boolean isPlaying() {
        return state == 6;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public int getState() {
        return state;
    }
}
