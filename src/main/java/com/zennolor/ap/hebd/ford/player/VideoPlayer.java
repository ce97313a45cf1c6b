/*
 * Plays one content item at a time on top of PlaybackController2. The item is either a local
 * MediaItem or a DownloadEntry streamed through the local HTTP proxy. Public calls post work to a
 * single BackgroundHandler thread, and each task holds lock while it reads or changes the state
 * machine and the player. Listener callbacks are posted to the main looper. setContent moves the
 * player to Loaded and calls play, which runs prepare, started, ready and then playing or paused
 * once the player reports ready. For streamed content, the source type comes from
 * DeviceSessionManager status updates, which start or restart playback, while stateHandler ticks
 * listeners about every 100 ms.
 */
package com.zennolor.ap.hebd.ford.player;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader.MediaType;
import com.zennolor.ap.hebd.ford.jni.HttpdProxyManager;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.MediaItem;
import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.LinkedList;

public class VideoPlayer {

    public interface PlayerListener {
        void onModeChanged(Object content, int mode);
        void onProgress(Object content, int width, int height, int rotation, float pixelAspectRatio);
        void onError(String message, int level);
        void onBuffering(Object content, boolean flag);
        void onPrepared(Object content);
        void onStarted(Object content);
        void onReady(Object content);
        void onStopped(Object content);
        void onPlaying(Object content);
        void onTick(Object content);
        void onPaused(Object content);
        void onStalled(Object content);
        void onCompleted(Object content);
        void onLoaded(Object content);
    }

    /**
     * A single worker thread runs all commands and player callbacks one at a time, in the order
     * they were posted.
     */
    private BackgroundHandler worker = null;
    private DeviceSessionManager sessionManager = null;
    private PlaybackController2 player = null;
    private Surface surface;

    private boolean isDownloaded = false;

    private ArrayList<String> pendingUrls = new ArrayList<>();
    private Object content = null;

    /**
     * Guarded by its own monitor rather than lock, so main-thread callbacks do not wait on
     * playback work held under lock.
     */
    LinkedList<PlayerListener> listeners = new LinkedList<>();

    /**
     * Internal state machine. The usual path is Viewer (no content), Loaded, Prepare, Player,
     * Preparing, then Playing or Pause, with Error on failure.
     */
    private static final int State_Viewer = 1;
    private static final int State_Prepare = 3;
    private static final int State_Player = 4;
    private static final int State_Preparing = 5;
    private static final int STATE_PLAYING = 6;
    private static final int State_Pause = 7;
    private static final int STATE_ERROR = 8;
    private static final int STATE_LOADED = 2;
    private static final int STATE_LOAD = 9;

    private static final int SOURCE_INTERNAL_STORAGE = 1;
    private static final int SOURCE_REMOTE = 2;
    private static final int SOURCE_CAROUSEL = 3;
    private static final int SOURCE_DEFAULT = 4;

    // playback states reported by the player
    private static final int STATE_BUFFERING = 2;
    /**
     * These share numbers with the state-machine constants: 2 is also STATE_LOADED and 3 is also
     * State_Prepare. They are therefore only ever compared with the player's playbackState, never
     * with state.
     */
    private static final int STATE_READY = 3;
    private static final int STATE_ENDED = 4;

    private int state = State_Viewer;

    /**
     * Held by every worker task that touches state, player, seekPosition or sourceType.
     */
    private Object lock = new Object();

    private Context context = null;

    /**
     * playAt or setSeeking sets seeking, which makes the next ready report pause instead of play.
     * A seekPosition above 0 is applied once and then reset to -1.
     */
    private boolean seeking = false;
    private long seekPosition = -1;

    private final int retryLimit = 1;

    /**
     * The stateHandler field initializer uses Handler's no-argument constructor, so this
     * constructor must run on a thread that has a Looper.
     */
    public VideoPlayer(Context context) {
        this.context = context;
        worker = new BackgroundHandler("FordVideoPlayer");
    }

    private String getSourceUrl() {
        if (isDownloaded) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return ((MediaItem)this.content).getOriginalUri();
            }
            return "file://"+((MediaItem)this.content).getPath();
        }
        // The file name is the value returned by getDuration(), cut after its last '/'. For
        // example, "a/b/c.mp4" gives "c.mp4", and a value without '/' is used whole.
        String videoPath = ((DownloadEntry) content).getContent().getVgaResource().getDuration();

        String sessionId = ForDigaApplication.getInstance().getSessionId();
        String port = String.valueOf(HTTP_PORT);
        // The URL is built as the proxy root URL, then the session id, ':' and HTTP_PORT, then '/'
        // and that file name.
        return HttpdProxyManager.getInstance().getRootUrl() + sessionId + ":" + port + "/" + videoPath.substring(videoPath.lastIndexOf("/") + 1);

    }

    /**
     * Downloaded items play from storage with no session. Otherwise the first call registers with
     * DeviceSessionManager under SOURCE_DEFAULT; later calls keep whatever source type the last
     * status update set. Every call that gets past the downloaded check resets the retry count.
     */
    private void prepareEngine() {
        if (isDownloaded) {
            sourceType = SOURCE_INTERNAL_STORAGE;
            return;
        }
        if (this.sessionManager == null) {
            sourceType = SOURCE_DEFAULT;
            this.sessionManager = DeviceSessionManager.getInstance();
            sessionManager.registerContext(ForDigaApplication.getInstance());
            sessionManager.addStatusListener(sourceType, statusListener);
            sessionManager.pauseSelected();
        }
        this.retryCount = 0;
    }

    /**
     * Each notify method posts to the main thread and walks the listeners under their monitor.
     * content is read when the runnable runs, so a setContent in between changes what listeners
     * receive.
     */
    private void notifyModeChanged(final int mode) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlayerListener listener : listeners) listener.onModeChanged(content, mode);
                }
            }
        });
    }


    private void notifyProgress(final int width, final int height, final int rotation, final float ratio) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlayerListener listener : listeners) listener.onProgress(content, width, height, rotation, ratio);
                }
            }
        });
    }

    /**
     * Creates a new Handler on the main looper for each call; runnables posted this way run in
     * posting order.
     */
    private void postToMain(Runnable command) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(command);
    }

    private void notifyError(final String error, final int level) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlayerListener listener : listeners) listener.onError(error, level);
                }
            }
        });
    }

    private void notifyBuffering(final boolean flag) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlayerListener listener : listeners) listener.onBuffering(content, flag);
                }
            }
        });
    }

    /**
     * The mime type is read only from a DownloadEntry. For a MediaItem, a cast or null failure is
     * swallowed and the type stays "".
     */
    private void logEvent(boolean isSuccess, String msg, String errorCode) {
        String type = "";
        try {
            type = ((DownloadEntry)getContent()).getContent().getMimeType();
            if (type == null) type = "";
        } catch (Exception ignored) {
        }
        AnalyticsTracker.getInstance().trackPhotoPlayerStatus(type, isSuccess, msg, errorCode);
    }

    /**
     * Supported means the mime type equals the type of some PhotoDownloader.MediaType value. Other
     * object types, and a DownloadEntry without content, return false.
     */
    public static boolean isSupported(Object content) {
        String mimeType;
        if (content instanceof DownloadEntry) {
            TvContentItem video = ((DownloadEntry)content).getContent();
            if (video == null) return false;
            mimeType = video.getMimeType();
        } else if (content instanceof MediaItem) {
            mimeType = ((MediaItem)content).getMimeType();
        } else {
            return false;
        }
        for (MediaType type : MediaType.values()) {
            if (type.getMimeType().equals(mimeType)) {
                return true;
            }
        }
        return false;
    }


    private void notifyPrepared() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlayerListener listener : listeners) listener.onPrepared(content);
                }
            }
        });
    }

    private void notifyStarted() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlayerListener listener : listeners) listener.onStarted(content);
                }
            }
        });
    }

    private void notifyReady() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlayerListener listener : listeners) listener.onReady(content);
                }
            }
        });
    }

    private void notifyStopped() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlayerListener listener : listeners) listener.onStopped(content);
                }
            }
        });
    }

    private void notifyPlaying() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlayerListener listener : listeners) listener.onPlaying(content);
                }
            }
        });
    }

    private void notifyTick() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlayerListener listener : listeners) listener.onTick(content);
                }
            }
        });
    }

    private void notifyPaused() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlayerListener listener : listeners) listener.onPaused(content);
                }
            }
        });
    }

    private void notifyStalled() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlayerListener listener : listeners) listener.onStalled(content);
                }
            }
        });
    }

    private void notifyCompleted() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlayerListener listener : listeners) listener.onCompleted(content);
                }
            }
        });
    }

    private void notifyLoaded() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlayerListener listener : listeners) listener.onLoaded(content);
                }
            }
        });
    }


    /**
     * Viewer and Error are left alone. Any active state releases the current player and starts
     * over from Prepare.
     */
    private void reset() {
        if (state == State_Viewer || state == STATE_ERROR) {
            // do nothing...
        } else if (state == STATE_LOAD) {
        } else {
            releasePlayer();
            prepare();
        }
    }

    /**
     * Prepare notifies listeners at once. With SOURCE_DEFAULT, startPlayback waits for a status
     * update to supply the real source type.
     */
    private void prepare() {
        if (state == STATE_ERROR) return;
        state = State_Prepare;
        notifyPrepared();
        if (sourceType != SOURCE_DEFAULT) {
            startPlayback();
        }
    }

    /**
     * The callback is removed before release, so the released player cannot report into this
     * object's state.
     */
    private void releasePlayer() {
        synchronized (lock) {
            if (player != null) {
                player.removeListener(playerCallback);
                player.pausePlayback();
                player.release();
                player = null;
            }
        }
    }

    private PlaybackController2.PlaybackListener playerCallback = new PlaybackController2.PlaybackListener() {
        @Override
        public void onPlaybackSpeedChanged(float playbackSpeed) {
        }

        @Override
        public void onVideoSizeChanged2(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            notifyProgress(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }

        // An unrecognized format is reported at level 1; other failures are reported at level 0,
        // and each reported failure is also logged with the player error code.
        @Override
        public void onError(Exception exception) {
            state = STATE_ERROR;
            String reasonText;
            int level = 0;
            if (exception instanceof ExoPlaybackException) {
                if (exception.getCause() instanceof UnrecognizedInputFormatException) {
                    reasonText = ForDigaApplication.getInstance().getString(R.string.error_message_player_err);
                    level = 1;
                } else if (exception.getCause() instanceof IllegalStateException) {
                    state = State_Pause;
                    return;
                } else {
                    reasonText = ForDigaApplication.getInstance().getString(R.string.error_message_player_dlna_err);
                }
            } else {
                reasonText = ForDigaApplication.getInstance().getString(R.string.error_message_player_dlna_err);
            }
            notifyError(reasonText, level);
            logEvent(false, reasonText, DMP_PLAYER_ERROR_CODE);
        }

        @Override
        public void onStateChanged(final boolean playWhenReady, final int playbackState) {
            // Player callbacks are re-posted to the worker so they run after earlier queued
            // commands and under lock.
            worker.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (playbackState == STATE_READY) {
                            if (state == State_Preparing) {
                                // The seek happens before starting; a seekPosition of 0 or -1 is
                                // skipped. For example, playAt(30000) seeks to 30000 ms here,
                                // clears seeking and ends in Pause.
                                if (seekPosition > 0) {
                                    player.seekTo(seekPosition);
                                    seekPosition = -1;
                                }
                                // Listeners get onStopped before onPlaying or onPaused at this
                                // point, and addListener replays the same order.
                                notifyStopped();
                                if (!seeking) {
                                    player.resume();
                                    state = STATE_PLAYING;
                                    notifyPlaying();
                                } else {
                                    seeking = false;
                                    player.pause();
                                    state = State_Pause;
                                    notifyPaused();
                                }
                            } else if (state == STATE_PLAYING) {
                                // A ready report that arrives while already playing is passed on
                                // to listeners as onCompleted.
                                notifyCompleted();
                            }
                        } else if (playbackState == STATE_BUFFERING) {
                            if (state == STATE_PLAYING) {
                                notifyStalled();
                            }
                        } else if (playbackState == STATE_ENDED) {
                            // The end of the stream only counts while playing. Returning here also
                            // skips the tick scheduling below.
                            if (state != STATE_PLAYING) {
                                return;
                            }
                            // At least one whole second of playback is logged as a successful
                            // view.
                            if (getPositionSeconds() >= 1) {
                                logEvent(true, "", "");
                            }
                            // Rather than finishing, the player rewinds to 0 and rests in Pause,
                            // so resume plays again from the start.
                            player.pausePlayback();
                            player.seekTo(0);
                            state = State_Pause;
                            notifyBuffering(true);
                        }
                    }
                    // The first tick comes about 200 ms later: 100 ms on the worker, then 100 ms
                    // on stateHandler.
                    worker.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stateHandler.sendEmptyMessageDelayed(1, 100L);
                        }
                    }, 100);
                }
            });
        }
    };


    /**
     * Each message hops to the worker, ticks listeners only in Playing or Pause, and reschedules
     * itself 100 ms later, so once started it keeps running.
     */
    private Handler stateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            worker.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (state == STATE_PLAYING || state == State_Pause) {
                            notifyTick();
                        }
                        stateHandler.sendEmptyMessageDelayed(1, 100L);
                    }
                }
            });
        }
    };

    /**
     * Runs only from Prepare. Storage and carousel sources build a PlaybackController2.
     * SOURCE_REMOTE stays in Prepare, and SOURCE_DEFAULT counts as a failed connection.
     */
    private void startPlayback() {
        synchronized (lock) {
            if (state != State_Prepare) return;
            if (sourceType == SOURCE_INTERNAL_STORAGE ||
                    sourceType == SOURCE_CAROUSEL) {
                String sourceUrl = getSourceUrl();
                state = State_Player;
                notifyStarted();
                // The surface and callback are attached before setUri and prepare, so the ready
                // report reaches onStateChanged while the state is still Preparing.
                player = new PlaybackController2(this.context, PlaybackController2.DEFAULT_STREAM_TYPE);
                player.setVideoSurface(surface);
                player.addListener(playerCallback);
                state = State_Preparing;
                notifyReady();
                player.setUri(sourceUrl);
                player.prepare();

            } else if (sourceType == SOURCE_REMOTE) {
                // do nothing...
            } else if (sourceType == SOURCE_DEFAULT) {
                // retryCount is 0 after prepareEngine, so the first call here already reaches 1
                // and reports a connection error.
                this.retryCount++;
                if (retryCount >= 1) {
                    state = STATE_ERROR;
                    String message = ForDigaApplication.getInstance().getString(R.string.error_message_mobile_and_device_err);
                    notifyError(message, 0);
                    logEvent(false, message, DEVICE_CONNECT_ERROR_CODE);
                }
            }
        }
    }

    /**
     * Ignored until content is set. A matching update records the new source type and URL, tells
     * listeners the mode, and either starts or restarts playback.
     */
    private DeviceSessionManager.StatusListener statusListener = new DeviceSessionManager.StatusListener() {
        @Override
        public void onStatusChanged(final int type, final String url, final int itemIndex) {
            worker.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (state == State_Viewer) {
                            return;
                        } else if (itemIndex != sessionManager.getSelectedFlags()) {
                            return;
                        }
                        // Switching to a new item gives it a fresh retry count.
                        if (itemIndex != currentIndex) {
                            retryCount = 0;
                        }
                        sourceType = type;
                        errorDetail = url;
                        currentIndex = itemIndex;
                        notifyModeChanged(type);
                        // Only Prepare and Player react. Prepare starts playback with the new
                        // source type, and Player restarts through reset. Later states keep their
                        // current player.
                        if (state == STATE_LOADED) {
                        } else if (state == State_Prepare) {
                            startPlayback();
                        } else if (state == State_Player) {
                            reset();
                        } else if (state == State_Preparing || state == STATE_PLAYING || state == State_Pause || state == STATE_ERROR) {
                        } else if (state == STATE_LOAD) {
                        }
                    }
                }
            });
        }
    };

    /**
     * Clears any pending seek, then on the worker either prepares a freshly loaded item or
     * restarts the current one from the beginning.
     */
    public void play() {
        seekPosition = -1;
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (state == State_Viewer) return;
                    if (state != STATE_LOADED && state != STATE_LOAD) {
                        // After an error, moving to Loaded lets reset release and prepare again
                        // instead of ignoring the call. prepareEngine is not called on this path,
                        // so retryCount is kept.
                        if (state == STATE_ERROR) {
                            state = STATE_LOADED;
                        }
                        reset();
                    } else {
                        prepareEngine();
                        prepare();
                    }
                }
            }
        });
    }

    /**
     * Same flow as play, but the recorded position is sought once the player is ready, and
     * playback then stays paused.
     */
    public void playAt(final long positionMsec) {
        seeking = true;
        seekPosition = positionMsec;
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (state == State_Viewer) return;
                    if (state != STATE_LOADED && state != STATE_LOAD) {
                        if (state == STATE_ERROR) {
                            state = STATE_LOADED;
                        }
                        reset();
                    } else {
                        prepareEngine();
                        prepare();
                    }
                }
            }
        });
    }



    /**
     * Only applied when startPlayback creates the next player.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }


    /**
     * A duplicate is ignored. A new listener gets the callbacks for the current state replayed at
     * once on the caller's thread, in the order a live run would send them.
     */
    public void addListener(PlayerListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                if (state == State_Viewer || state == STATE_LOADED) {
                } else if (state == State_Prepare) {
                    listener.onPrepared(content);
                } else if (state == State_Player) {
                    listener.onPrepared(content);
                    listener.onStarted(content);
                } else if (state == State_Preparing) {
                    listener.onPrepared(content);
                    listener.onStarted(content);
                    listener.onReady(content);
                } else if (state == STATE_PLAYING) {
                    listener.onPrepared(content);
                    listener.onStarted(content);
                    listener.onReady(content);
                    listener.onStopped(content);
                    listener.onPlaying(content);
                } else if (state == State_Pause) {
                    listener.onPrepared(content);
                    listener.onStarted(content);
                    listener.onReady(content);
                    listener.onStopped(content);
                    listener.onPlaying(content);
                    listener.onPaused(content);
                } else if (state == STATE_ERROR) {
                } else if (state == STATE_LOAD) {
                }
            }
        }
    }

    /**
     * Set by prepareEngine for downloaded content and otherwise by each status update; getMode
     * returns it.
     */
    private int sourceType = SOURCE_DEFAULT;
    /**
     * errorDetail keeps the URL and currentIndex the item index from the last accepted status
     * update.
     */
    private String errorDetail = null;
    private int currentIndex = 0;

    private int retryCount = 0;

    private final static int HTTP_PORT = 60014;
    /**
     * Codes sent to analytics with failure events.
     */
    private final static String DMP_PLAYER_ERROR_CODE = "8006";
    private final static String DEVICE_CONNECT_ERROR_CODE = "8002";
    private final static String DMP_PLAYER_UNSUPPORTED_FILE = "8004";
    private final static String LOCAL_PLAYER_UNSUPPORTED_FILE = "8005";

    public void clearCallbacks() {
    }

    /**
     * A DownloadEntry without content is ignored without any notice. Unsupported items are
     * reported at level 1 and logged with a code that depends on their type.
     */
    public void setContent(final Object target) {
        if (target instanceof DownloadEntry) {
            if (((DownloadEntry)target).getContent() == null) {
                return;
            }
            if (!isSupported(target)) {
                notifyError(ForDigaApplication.getInstance().getString(R.string.error_message_player_unsupport_content), 1);
                logEvent(false, ForDigaApplication.getInstance().getString(R.string.error_message_player_unsupport_content), DMP_PLAYER_UNSUPPORTED_FILE);
                return;
            }
            this.isDownloaded = false;
        } else if (target instanceof MediaItem) {
            if (!isSupported(target)) {
                notifyError(ForDigaApplication.getInstance().getString(R.string.error_message_player_unsupport_content), 1);
                logEvent(false, ForDigaApplication.getInstance().getString(R.string.error_message_player_unsupport_content), LOCAL_PLAYER_UNSUPPORTED_FILE);
                return;
            }
            this.isDownloaded = true;
        }
        // Other target types pass through unchecked and keep the previous isDownloaded value. On
        // the worker, the old player is released, the state becomes Loaded, and play() queues
        // another task that prepares the engine.
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    releasePlayer();
                    content = null;
                    state = State_Viewer;
                    content = target;
                    state = STATE_LOADED;
                    notifyLoaded();
                    play();
                }
            }
        });
    }

    /**
     * Does nothing when no player exists. Otherwise it drops back to Loaded, so a later play
     * prepares again.
     */
    public void stop() {
        if (player == null) return;
        this.worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // The position is read before release, because getPositionSeconds gives 0 once
                    // player is null.
                    int playTime = getPositionSeconds();
                    notifyBuffering(false);
                    if (player != null) {
                        player.removeListener(playerCallback);
                        player.pausePlayback();
                        player.release();
                    }
                    player = null;
                    state = STATE_LOADED;
                    if (playTime >= 1) {
                        logEvent(true, "", "");
                    }
                }
            }
        });
    }

    /**
     * The null check on the caller thread skips the post when idle. The worker checks again
     * because the player may be released by the time the task runs.
     */
    public void seek(final long positionMsec) {
        if (player == null) return;
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (player != null) {
                        player.seekTo(positionMsec);
                    }
                }
            }
        });
    }

    /**
     * Only Playing moves to Pause; calls in any other state are dropped.
     */
    public void pause() {
        if (player == null) return;
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (state == STATE_PLAYING) {
                        player.pause();
                        state = State_Pause;
                        notifyPaused();
                    }
                }
            }
        });
    }

    /**
     * Only Pause moves to Playing; calls in any other state are dropped.
     */
    public void resume() {
        if (player == null) return;
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (state == State_Pause) {
                        player.play();
                        state = STATE_PLAYING;
                        notifyPlaying();
                    }
                }
            }
        });
    }

    /**
     * Milliseconds are truncated to whole seconds, so 1999 ms gives 1; without a player the result
     * is 0.
     */
    public int getPositionSeconds() {
        if (player == null) return 0;
        return (int)(player.getPosition()/1000);
    }

    public int getDurationSeconds() {
        if (player == null) return 0;
        return (int)(player.getDuration()/1000);
    }

    public Object getContent() {
        return this.content;
    }

    /**
     * Playing or paused counts as active; preparing does not.
     */
    public boolean isActive() {
        return state == STATE_PLAYING || state == State_Pause;
    }

    public boolean isPaused() {
        return state == State_Pause;
    }

    public int getMode() {
        return sourceType;
    }

    /**
     * Makes the next ready report in Preparing pause instead of play. It is not cleared until that
     * report arrives.
     */
    public void setSeeking() {
        seeking = true;
    }
}
