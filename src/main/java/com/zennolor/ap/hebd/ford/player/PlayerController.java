/*
 * Wraps one concrete DlnaMediaPlayer, chosen by a mode number, behind a single playback API and
 * records play actions for the play log. The usual order of calls is: construct, optionally
 * openSession, set listeners and surface, open, prepare, then play, pause and seek, and finally
 * stopPlayback. open starts two HandlerThreads. After a successful open, each seek rebuilds the
 * player on the seek thread, and load posts resume-point updates to the player on the resume
 * thread. The listener wrappers share the completed flag, and stopPlayback hands the finished
 * logger to PlayLogQueue.
 */
package com.zennolor.ap.hebd.ford.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpFileInfo;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpPlaybackInfo;
import com.zennolor.ap.hebd.ford.model.RecordInfoParser;

import java.util.ArrayList;
import java.util.Date;

public class PlayerController {
    /**
     * Replaced by restartAt on every rebuild, so anything attached to it must be applied again
     * afterwards; the saved listener, surface and session fields below make that possible.
     */
    private DlnaMediaPlayer	player					= null;
    
    /**
     * Saved by openSession so that a rebuilt player can reopen its session with the same values.
     */
    private boolean			reuseSession			= false;
    private String			sessionId				= null;
    private String			cookie					= null;
    
    /**
     * Set by startPlayback and cleared by seek and stopPlayback; play and pause log only while it
     * is true, and stopPlayback logs when either this flag or paused is set.
     */
    private boolean			playing					= false;
    private boolean			paused					= false;
    /**
     * Set by startPlayback and read by elapsedTime for tuner sources.
     */
    private Date			startTime				= null;
    private boolean			logEnabled				= false;
    private PlayLogger		playLogger				= null;
    private ForDigaApplication	app						= null;
    private int				downloadId			= 0;
    
    private int				mode					= 0;
    
    private SurfaceHolder	surface					= null;
    private PlayerController	self					= this;
    /**
     * Set by the first completion, resource or error callback and never reset after construction,
     * so each controller reports at most one of these events.
     */
    private boolean			completed				= false;
    /**
     * Set only after open's setDataSource returns without throwing; a non-null value makes seek
     * rebuild the player instead of seeking in place.
     */
    private String			uri						= null;
    private ContentInfo contentInfo = null;
    
    private PlaybackPreparedListener	preparedListener	= null;
    private PlaybackCompletionListener	completionListener	= null;
    private PlaybackErrorListener		errorListener		= null;
    private PlaybackResourceListener	resourceListener	= null;
    private PlaybackItemListener		itemListener		= null;
    private PlaybackProgressListener	progressListener	= null;
    private HandlerThread				seekThread			= null;
    private Handler						seekHandler			= null;
    private HandlerThread				resumeThread		= null;
    private Handler						resumeHandler		= null;
    
    public static interface PlaybackPreparedListener {
        public void onPrepared2(PlayerController controller);
    }
    
    public static interface PlaybackCompletionListener {
        public void onCompletion2(PlayerController controller);
    }
    
    public static interface PlaybackErrorListener {
        public boolean onError2(PlayerController controller, int what, int extra);
    }
    
    public static interface PlaybackResourceListener {
        public void onResource(PlayerController controller, DmpPlaybackInfo info);
    }
    
    public static interface PlaybackItemListener {
        public void onItem(PlayerController controller, DmpFileInfo info);
    }
    
    public static interface PlaybackProgressListener {
        public void onRateChanged(float rate);
        public void onProgress(int current, int duration, int state, float options);
    }
    
    /**
     * Drops any resume update still waiting and posts a new one, so only the latest load reaches
     * configure. The arguments are copied first so the posted task works on a snapshot.
     * contentInfo must be non-null because copy is called on it unconditionally, while a null
     * resource passes through as null. Nothing happens until open has started the resume thread.
     */
    private void notifyItem(final String uri, final String pid, final JsonParams resource, final ContentInfo contentInfo) {
        if (resumeHandler == null) {
            return;
        }
        resumeHandler.removeCallbacksAndMessages(null);
        
        final JsonParams copiedResource = resource != null ? resource.copy() : null;
        final ContentInfo copiedContentInfo = contentInfo.copy();
        
        resumeHandler.post(new Runnable() {
            @Override
            public void run() {
                player.configure(uri, pid, copiedResource, copiedContentInfo);
            }
        });
    }
    
    /**
     * Reads the mode field, so mode must be assigned before this runs and must be 0 to 3, since
     * result is assigned only in those cases.
     */
    private DlnaMediaPlayer createPlayer(int downloadId) {
        DlnaMediaPlayer result = null;
        switch (mode) {
            case 0:
                result = new DlnaMediaPlayer2();
                break;
            case 1:
                result = new StreamingPlayer();
                break;
            case 2:
                result = new DefaultPlayer();
                break;
            case 3:
                result = new CachedMediaPlayer();
                break;
        }
        result.init2(app.getApplicationContext(), downloadId);
        return result;
    }
    
    /**
     * For a "tuner" source the result is milliseconds since startPlayback, for example 5250 if
     * playback started 5.25 seconds ago; for any other source it is the caller's current. A tuner
     * source needs startPlayback to have run first, because startTime starts out null.
     */
    private int elapsedTime(int current) {
        return contentInfo.contentSourceType.equals("tuner") ? (int)((new Date()).getTime() - startTime.getTime()) : current;
    }
    
    /**
     * The old player's listeners are detached first so that its stop and release cannot call back
     * into this controller; the display is detached only for local sources, before reset and
     * release.
     */
    private void restartAt(final int offset) {
        player.setOnCompletionListener(null);
        player.setOnErrorListener(null);
        player.setOnPreparedListener(null);
        player.dispatchItem(null);
        player.setDataListener(null);
        player.dispatchData(null);
        player.stop();
        if (isLocalSource()) {
            player.setDisplay(null);
        }
        player.reset();
        player.release();
        // The new player gets the constructor's downloadId. The seek target is applied
        // afterwards through seekTo.
        player = createPlayer(downloadId);
        // Reopens the session with the values saved by openSession, and stores the seek target
        // before the data source is set and preparation begins.
        player.openSession(reuseSession, sessionId, cookie);
        player.seekTo(offset);
        player.setDisplay(surface);
        // Installs the saved listeners again through the public setters, which wrap them for the
        // new player; the shared completed flag is not reset.
        setCompletionListener(completionListener);
        setErrorListener(errorListener);
        setPreparedListener(preparedListener);
        setResourceListener(resourceListener);
        setItemListener(itemListener);
        setProgressListener(progressListener);
        // A failing setDataSource is ignored and prepareAsync still runs.
        try { player.setDataSource(uri); }
        catch (Exception ex) {}
        player.prepareAsync();
    }
    
    /**
     * Clears pending restarts before posting, so rapid seeks to 30000 and then 60000 ms rebuild
     * only once, at 60000, if the first restart has not begun. Does nothing when the seek thread
     * was never started or has been stopped.
     */
    private void postRestart(final int offset) {
        if (seekHandler == null) {
            return;
        }
        seekHandler.removeCallbacksAndMessages(null);
        seekHandler.post(new Runnable() {
            @Override
            public void run() {
                restartAt(offset);
            }
        });
    }
    
    private void startSeekThread() {
        seekThread = new HandlerThread("seekHandlerThread");
        seekThread.start();
        seekHandler = new Handler(seekThread.getLooper());
    }
    
    /**
     * Unlike stopResumeThread, this discards pending restarts at once.
     */
    private void stopSeekThread() {
        if (seekThread != null) {
            seekThread.quit();
            seekThread = null;
        }
        if (seekHandler != null) {
            seekHandler.removeCallbacksAndMessages(null);
            seekHandler = null;
        }
    }
    
    private void startResumeThread() {
        resumeThread = new HandlerThread("updateResumePointThread");
        resumeThread.start();
        resumeHandler = new Handler(resumeThread.getLooper());
    }
    
    /**
     * The tear-down is posted behind resume updates already queued, so those still run; the
     * tear-down itself then clears the handler and quits the looper on a separate thread.
     */
    private void stopResumeThread() {
        if (resumeHandler == null) {
            return;
        }
        resumeHandler.post(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (resumeHandler != null) {
                            resumeHandler.removeCallbacksAndMessages(null);
                            resumeHandler = null;
                        }
                        if (resumeThread != null) {
                            resumeThread.quit();
                            resumeThread = null;
                        }
                    }
                }).start();
            }
        });
    }
    
    /**
     * mode is assigned before createPlayer because createPlayer reads the field rather than a
     * parameter.
     */
    public PlayerController(ForDigaApplication app, int mode, ContentInfo contentInfo, int downloadId, JsonParams resource) {
        this.app = app;
        this.mode = mode;
        
        player = createPlayer(downloadId);
        this.contentInfo = contentInfo;
        
        // Logging is on for modes 0 and 1, on for mode 3 only when a resource is given, and off
        // for mode 2; any other mode keeps the default false.
        switch (mode) {
            case 0:
            case 1:
                logEnabled = true;
                break;
            case 3:
                if (resource != null) {
                    logEnabled = true;
                    break;
                }
                // without a resource, mode 3 behaves like mode 2
            case 2:
                logEnabled = false;
                break;
            default:
                break;
        }
        
        // A paused application turns logging off whatever the mode.
        if (this.app.isPaused()) {
            logEnabled = false;
        }
        
        completed = false;
        
        this.downloadId = downloadId;
    }
    
    /**
     * The first argument is the reuse flag; all three values are saved for restartAt before being
     * forwarded, and the player's result is returned unchanged.
     */
    public int openSession(boolean result, String sessionId, String cookie) {
        reuseSession = result;
        this.sessionId = sessionId;
        this.cookie = cookie;
        
        return player.openSession(reuseSession, this.sessionId, this.cookie);
    }
    
    public RecordInfoParser browseItem(String contentSource, String pid) {
        return player.getRecordingInfo(contentSource, pid);
    }
    
    public ArrayList<Integer> getBookmarks(String pid) {
        return player.getTrackIds(pid);
    }
    
    public void prepare() {
        player.prepareAsync();
    }
    
    /**
     * Only DlnaMediaPlayer2, StreamingPlayer and CachedMediaPlayer take a speed; for any other
     * player the call is ignored.
     */
    public void setRate(float speed) {
        if ((player != null) && ((player instanceof DlnaMediaPlayer2) ||
                (player instanceof StreamingPlayer) || (player instanceof CachedMediaPlayer))) {
            player.setSpeed(speed);
        }
    }
    
    /**
     * This is the only method that sets playing, so it must run before play or pause can log
     * anything; it logs action 1 whenever a logger exists.
     */
    public void startPlayback(int current) {
        playing = true;
        paused = false;
        startTime = new Date();
        
        if (playing && (playLogger != null)) {
            playLogger.logAction(1/*play*/, elapsedTime(current));
        }
    }
    
    public void seek(int position, int current, int action) {
        // Action codes map to log IDs as follows: 2 to 6, 3 to 7, 4 to 8, 5 to 9, and 0 or any
        // other value to 11.
        int actionID = 11;
        if (action != 0) {
            switch (action) {
                case 2:
                    actionID = 6;
                    break;
                case 3:
                    actionID = 7;
                    break;
                case 4:
                    actionID = 8;
                    break;
                case 5:
                    actionID = 9;
                    break;
                default:
                    break;
            }
        }
        
        // A logged seek clears playing and sets paused, so later play and pause calls stay silent
        // until startPlayback runs again; stopPlayback still logs because paused is set.
        if (playing && (playLogger != null)) {
            playing = false;
            paused = true;
            playLogger.logAction(actionID, elapsedTime(current));
        }
        // After a successful open, the player is rebuilt on the seek thread at position; otherwise
        // the current player seeks directly.
        if (uri != null) {
            postRestart(position);
        } else {
            player.seekTo(position);
        }
    }
    
    public void setOffset(long timeOffset) {
        player.seekTo2(timeOffset);
    }
    
    public void setSurface(SurfaceHolder surface) {
        player.setDisplay(surface);
        this.surface = surface;
    }
    
    /**
     * Queued logs from earlier playbacks are pushed out before a new logger is made for this
     * playback. An exception from setDataSource is swallowed, which leaves uri null and neither
     * worker thread started.
     */
    public void open(final JsonParams resource, String uri) {
        try {
            if (logEnabled) {
                PlayLogQueue.getInstance().sendNext();
                playLogger = PlayLogQueue.getInstance().createLogger(resource, contentInfo);
            }
            player.setDataSource(uri);
            this.uri = uri;
            startSeekThread();
            startResumeThread();
            
        } catch (Exception ex) {}
    }
    
    public void setCompletionListener(PlaybackCompletionListener listener) {
        completionListener = listener;
        // The wrappers pass self, so listeners receive this controller rather than the underlying
        // player.
        player.setOnCompletionListener(listener != null ? new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!completed) {
                    completed = true;
                    completionListener.onCompletion2(self);
                }
            }
        } : null);
    }
    
    public void setResourceListener(PlaybackResourceListener listener) {
        resourceListener = listener;
        // A resource listener is wired to the player's item listener, while item listeners below
        // go to the data listener; only this resource path is gated by completed.
        player.setItemListener(listener != null ? new DlnaMediaPlayer.ItemListener() {
            @Override
            public void onItem(DmpPlaybackInfo info) {
                if (!completed) {
                    completed = true;
                    resourceListener.onResource(self, info);
                }
            }
        } : null);
    }
    
    public void setItemListener(PlaybackItemListener listener) {
        itemListener = listener;
        player.setDataListener(listener != null ? new DlnaMediaPlayer.DataListener() {
            @Override
            public void onData(DmpFileInfo info) {
                itemListener.onItem(self, info);
            }
        } : null);
    }
    
    public void setErrorListener(PlaybackErrorListener listener) {
        errorListener = listener;
        player.setOnErrorListener(listener != null ? new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (!completed) {
                    completed = true;
                    errorListener.onError2(self, what, extra);
                }
                return false;
            }
        } : null);
    }
    
    public void setProgressListener(PlaybackProgressListener listener) {
        progressListener = listener;
        player.setRenderListener(listener != null ? new DlnaMediaPlayer.RenderListener() {
            @Override
            public void onSpeedChanged(float speed) {
                progressListener.onRateChanged(speed);
            }
            @Override
            public void onVideoSizeChanged(int current, int position, int vol, float speed) {
                progressListener.onProgress(current, position, vol, speed);
            }
        } : null);
    }
    
    public void setPreparedListener(PlaybackPreparedListener listener) {
        preparedListener = listener;
        player.setOnPreparedListener(preparedListener != null ? new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                preparedListener.onPrepared2(self);
            }
        } : null);
    }
    
    public void load(String uri, String pid, JsonParams resource, ContentInfo contentInfo) {
        notifyItem(uri, pid, resource, contentInfo);
    }
    
    public String getRemoteInfo(String key) {
        return player.getRemoteInfo(key);
    }
    
    /**
     * Starts the player first, then logs action 1 only while playing is true.
     */
    public void play(int current) {
        player.start();
        if (playing && (playLogger != null)) {
            playLogger.logAction(1/*play*/, elapsedTime(current));
        }
    }
    
    public boolean isPlaying() {
        return player.isPlaying();
    }
    
    public int getVideoWidth() {
        return player.getVideoWidth();
    }
    
    public void pause(int current) {
        player.pause();
        if (playing && (playLogger != null)) {
            playLogger.logAction(3/*pause*/, elapsedTime(current));
        }
    }
    
    public int getVideoHeight() {
        return player.getVideoHeight();
    }
    
    /**
     * The worker threads stop before the player does. The logger records action 0, is queued and
     * sent, and is then dropped so that a second stop cannot queue it again.
     */
    public void stopPlayback(int current) {
        stopSeekThread();
        stopResumeThread();
        player.stop();
        if ((paused || playing) && (playLogger != null)) {
            playing = false;
            paused = false;
            playLogger.logAction(0/*stop*/, elapsedTime(current));
            PlayLogQueue.getInstance().enqueue(playLogger);
            PlayLogQueue.getInstance().sendNext();
            playLogger = null;
        }
    }
    
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }
    
    public int getDuration() {
        return player.getPosition();
    }
    
    public void reset() {
        player.reset();
    }
    
    public void release() {
        player.release();
    }
    
    /**
     * Decides whether restartAt detaches the display before releasing the old player.
     */
    public boolean isLocalSource() {
        return (player != null) && ((player instanceof DlnaMediaPlayer2) || (player instanceof StreamingPlayer));
    }
    
    /**
     * Players that cannot change speed report 1.
     */
    public float getRate() {
        return ((player != null) && ((player instanceof DlnaMediaPlayer2) ||
                (player instanceof StreamingPlayer) || (player instanceof CachedMediaPlayer)))
                ? player.getSpeed() : 1f;
    }
    
}
