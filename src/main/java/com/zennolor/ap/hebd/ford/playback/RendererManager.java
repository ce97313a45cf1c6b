package com.zennolor.ap.hebd.ford.playback;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpRequest;
import com.zennolor.ap.hebd.ford.dlna.upnp.SearchDeviceResult;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.cache.AudioPlaybackManager;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class RendererManager {
    /**
     * Created once in the static initializer, so getInstance never returns null and every caller
     * shares one queue, one listener set and one session state.
     */
    private static RendererManager instance;

    static { instance = new RendererManager(); }

    /**
     * PlaybackMonitor created by startSession; it holds the renderer's current item (a JSON
     * string, an AudioContent or a DownloadEntry), a change count and a retry counter, and is null
     * outside a session.
     */
    private PlaybackMonitor connection;
    /**
     * PositionPoller whose reports arrive in StateListener; started by startEventThread or
     * startDefaultEventThread and cleared by stopEventThread.
     */
    private PositionPoller eventThread;
    /**
     * Holds the UriMetaThread from startMetaThread; each play path stops and clears it before
     * starting a PlaybackTask, so a metadata thread never outlives the item it was started for.
     */
    private UriMetaThread seekThread;
    // 0 = idle, 1 = connected to the renderer, 2 = session ended
    private int state;
    /**
     * Chapter list from the last PlaybackTask that returned 0; skipTrack refuses to run while it
     * is null, and getSkipHistory returns it unchanged.
     */
    private ArrayList<Integer> playList;
    /**
     * Capability bits from the last successful PlaybackTask: 0x01 gates play and pause, 0x02 seek,
     * 0x04 chapter skip, 0x08 volume, and 0x100 the tuner metadata thread.
     */
    private int flags;
    /**
     * Set from the snapshot uri on every position message and from "appId" of a content source
     * after a successful play; PowerStateHandler clears it.
     */
    private String currentUri;

    /**
     * Each listener list is locked on itself while it is iterated, added to or removed from.
     */
    private LinkedList<PositionListener> positionListeners;
    private LinkedList<StatusListener> statusListeners;
    private LinkedList<ReleaseListener> releaseListeners;

    private AudioPlaybackManager playbackManager;
    private StateCallback stateCallback;
    private StateCallback extraStateCallback;
    /**
     * Last transport-state string; starts at NO_MEDIA_PRESENT so isStopped is true before any
     * renderer report arrives.
     */
    private String currentState;

    /**
     * Notified on the main thread through notifyPlaylistUpdated and notifyPlaylistRemoved;
     * endSession leaves this list intact.
     */
    LinkedList<PlaylistListener> playlistListeners;
    /**
     * Play and queue-edit work is posted here, so AudioPlaybackManager changes and PlaybackTask
     * launches happen off the caller's thread.
     */
    private BackgroundHandler taskQueue;
    /**
     * Held around queue edits posted to taskQueue (insert, append, remove, reload); the play paths
     * that only move the queue cursor do not take it.
     */
    private Object lock;
    LinkedList<Object> pendingItems;

    /**
     * All shown callers pass three values: a status word ("success" or "error"), a code string,
     * and the request params given by the caller.
     */
    public interface ResultCallback {
        void onResult(Object... params);
    }

    /**
     * resultCode is the PlaybackTask result, where 0 means success; before any task runs this
     * class itself reports 2 (no renderer device), 3 (no item or no matching device), 5 (monitor
     * present but not playing), 7, and 8 or 10 from playFromContentInfo. The fourth argument
     * carries the capability bits from PlaybackTask and 0 otherwise.
     */
    public interface PlayCallback {
        void onPlayResult(Object item, Object source, int resultCode, int queueSize);
    }

    /**
     * resultCode comes from PowerStateTask or PositionTask, or is 8 or 10 when set here; status is
     * a StatusInfo for requestAction and null for power-state requests.
     */
    public interface RequestCallback {
        void onRequestResult(Object request, int resultCode, Object status);
    }

    public interface PlaylistListener {
        void onPlaylistUpdated(ArrayList<AudioContent> items);
        void onPlaylistRemoved(ArrayList<AudioContent> items);
    }

    /**
     * changeCount and current come from a PlaybackMonitor snapshot; addPositionListener also
     * delivers them once at registration.
     */
    public interface PositionListener {
        void onPositionChanged(int changeCount, Object current);
    }

    /**
     * Values come from the PositionPoller through StateListener; request is the converted current
     * item for status 0 and 7 and null otherwise.
     */
    public interface StatusListener {
        void onStatusChanged(Object request, int status, int code, int detail, int flags);

        /** Reports a status to this listener, as the renderer does. */
        default void onStatus(Object request, int status, int code, int detail, int flags) {
            onStatusChanged(request, status, code, detail, flags);
        }
    }

    /**
     * Called from stopEventThread, and only when a poller was actually running.
     */
    public interface ReleaseListener {
        void onRelease();
    }

    /**
     * Passed as the opaque request object into PowerStateTask and PositionTask, which hand it back
     * so the result can reach the caller's payload and callback.
     */
    private class RequestHolder {
        Object payload;
        RequestCallback requestCallback;
    }

    /**
     * Passed into PlaybackTask and returned to PlayTaskCallback; source is non-null only for
     * playFromContentInfo, where its "appId" becomes currentUri on success.
     */
    private class PlayRequest {
        Object item;
        JsonParams source;
        PlayCallback callback;
    }

    public interface StateCallback {
        void onStateChange(String state);
    }

    /**
     * Receives transport-state strings from PlaybackMonitor and stores them before forwarding, so
     * the is... predicates already see the new state while callbacks run; a null message object is
     * ignored.
     */
    private class StateHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            String state = (String) message.obj;
            if (state != null) {
                currentState = state;
                onStateChanged(currentState);
            }
        }
    }

    /**
     * The field is cleared before release listeners run, so a listener that calls startEventThread
     * gets a fresh poller instead of the no-op for a running one.
     */
    public void stopEventThread() {
        if (eventThread != null) {
            eventThread.requestStop();
            eventThread = null;
            synchronized (releaseListeners) {
                for (final Object m : releaseListeners) {
                    ((ReleaseListener) m).onRelease();
                }
            }
        }
    }

    /**
     * Does nothing while a poller is running; unlike startEventThread it starts the poller with a
     * null request.
     */
    public void startDefaultEventThread() {
        if (eventThread == null) {
            eventThread = new PositionPoller(ForDigaApplication.getInstance(), null, new StateListener());
            eventThread.start();
        }
    }

    /**
     * StateHandler stores every state before calling here, so this method only needs to store
     * TRANSITIONING_TIMEOUT; a direct call with any other value is forwarded but leaves
     * currentState unchanged.
     */
    public void onStateChanged(String state) {
        if ("TRANSITIONING_TIMEOUT".equals(state)) {
            currentState = state;
        }
        // The backup callback is told first, then the main one; either may be null.
        if (extraStateCallback != null) {
            extraStateCallback.onStateChange(state);
        }
        if (stateCallback != null) {
            stateCallback.onStateChange(state);
        }
    }

    /**
     * Translates poller reports into StatusListener calls, attaching the monitor's current item
     * for status 0 and 7.
     */
    private class StateListener implements PositionPoller.PositionListener {
        @Override
        public void onPosition(final int status, final int code, final int detail, final int flags) {
            // Reports arriving after endSession are dropped.
            if (state == 2) {
                return;
            }
            Object request = null;
            // Status 7 consumes the current item: it is converted (a JSON string becomes
            // JsonParams, other unknown types become null), passed on, and then cleared from the
            // monitor so later reports carry no item.
            if (status == 7) {
                if (connection != null) {
                    request = connection.getCurrent();
                    if (request != null) {
                        if (request instanceof String) {
                            request = new JsonParams((String) request);
                        } else if (!(request instanceof AudioContent)
                                && !(request instanceof DownloadEntry)) {
                            request = null;
                        }
                    } else {
                        request = null;
                    }
                    connection.setCurrent((Object) null);
                }
            } else if (status == 0 && connection != null) {
                Object current = connection.getCurrent();
                if (current != null) {
                    if (current instanceof String) {
                        request = new JsonParams((String) current);
                    } else if (current instanceof AudioContent
                            || current instanceof DownloadEntry) {
                        request = current;
                    }
                    state = 1;
                }
            }
            // Every status reaches the listeners, including ones with a null request.
            synchronized (statusListeners) {
                for (final Object m : statusListeners) {
                    ((StatusListener) m).onStatusChanged(request, status, code, detail, flags);
                }
            }
        }
    }

    /**
     * Expects message.obj to be a PlaybackMonitor.PlaybackSnapshot; messages after endSession are
     * ignored.
     */
    private class ListenerHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            if (state != 2) {
                PlaybackMonitor.PlaybackSnapshot snap = (PlaybackMonitor.PlaybackSnapshot) message.obj;
                // The uri is stored before listeners run, so getCurrentUri inside a callback
                // already returns the new value.
                setCurrentUri(snap.uri);
                synchronized (positionListeners) {
                    for (final Object m : positionListeners) {
                        PositionListener posList = (PositionListener) m;
                        posList.onPositionChanged(snap.changeCount, snap.target);
                    }
                }
            }
        }
    }

    /**
     * Both Handlers use the no-argument Handler constructor, so they bind to the Looper of the
     * thread calling startSession; a second call while a monitor exists does nothing.
     */
    private void startConnection() {
        if (connection == null) {
            connection = new PlaybackMonitor(ForDigaApplication.getInstance(),
                    new ListenerHandler(),
                    new StateHandler());
            connection.start();
        }
    }

    private void stopConnection() {
        if (connection != null) {
            connection.requestStop();
            connection = null;
        }
    }

    /**
     * getPlaylist runs inside the posted Runnable for each listener, so every listener gets its
     * own copy of the queue as it stands when the main thread runs, not when the notification was
     * posted.
     */
    private void notifyPlaylistUpdated() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (playlistListeners) {
                    for (final PlaylistListener listener : playlistListeners) {
                        listener.onPlaylistUpdated(getPlaylist());
                    }
                }
            }
        });
    }

    /**
     * Same delivery as notifyPlaylistUpdated but through onPlaylistRemoved; only nextTrack and
     * previousTrack use it.
     */
    private void notifyPlaylistRemoved() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (playlistListeners) {
                    for (final PlaylistListener listener : playlistListeners) {
                        listener.onPlaylistRemoved(getPlaylist());
                    }
                }
            }
        });
    }

    public RendererManager() {
        connection = null;
        eventThread = null;
        seekThread = null;
        // Starts in the ended state (2), so work is refused until startSession sets 0.
        state = 2;
        playList = null;
        flags = 0;
        currentUri = null;
        positionListeners = new LinkedList<>();
        statusListeners = new LinkedList<>();
        releaseListeners = new LinkedList<>();
        playbackManager = AudioPlaybackManager.buildShuffledQueue();
        stateCallback = null;
        extraStateCallback = null;
        currentState = "NO_MEDIA_PRESENT";
        playlistListeners = new LinkedList<>();
        taskQueue = new BackgroundHandler("RendererPlayerTask");
        lock = new Object();
        pendingItems = new LinkedList<>();
    }

    public static RendererManager getInstance() {
        return instance;
    }

    /**
     * A new Handler on the main Looper per call; the Runnable always runs on the main thread, even
     * when posted from it.
     */
    private void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void setCurrentUri(String uri) {
        currentUri = uri;
    }

    /**
     * Returns an empty list when there is no monitor, the current item is not a JSON string, or
     * fromJson fails; tuner items give one entry, other items give the title followed by a date
     * line.
     */
    public ArrayList<String> getTrackInfo() {
        ArrayList<String> results = new ArrayList();
        if (connection == null) {
            return results;
        }
        Object target = connection.getCurrent();
        if (!(target instanceof String)) {
            return results;
        }
        ContentInfo content = new ContentInfo();
        if (content.fromJson((String) target)) {
            String info;
            if ("tuner".equals(content.contentSourceType)) {
                // tuner content is shown by its service name only
                info = content.serviceName;
            } else {
                results.add(content.title);
                // The date is formatted in Tokyo time using the renderer_date_format_mmdd resource
                // pattern.
                Long time = AppUtils.parseTimestampMillis(content.date);
                int duration = 0;
                try {
                    duration = Integer.parseInt(content.duration);
                } catch (Exception ex) { };
                info = AppUtils.createTokyoDateFormat(ForDigaApplication.getInstance().
                        getString(R.string.renderer_date_format_mmdd)).format(new Date(time));
                if (duration > 0) {
                    // Integer division rounds down, so a duration of "3599" appends 59 and "59"
                    // appends nothing because the result is 0 but duration is still positive; "59"
                    // gives dur 0 and the suffix is added with 0.
                    int dur = duration / 60;
                    info += ForDigaApplication.getInstance().getString(R.string.wal_duration_format_m,
                            dur);
                }
            }
            results.add(info);
        }
        return results;
    }

    /**
     * False when no uri has been set; otherwise compares with the display device id from
     * AppPreferences.
     */
    public boolean isCurrentUriDefault() {
        String uri = getCurrentUri();
        if (uri == null) {
            return false;
        }
        return uri.equals(AppPreferences.getDispDeviceId());
    }

    public AudioContent getPlaybackItem(int index) {
        return playbackManager.itemAt(index);
    }

    /**
     * channel is the chapter index; not connected gives 3000000012 (silent after endSession), and
     * a missing 0x04 bit or a null chapter list gives 3500000001.
     */
    public void skipTrack(int channel, JsonParams request, ResultCallback callback) {
        if (state != 1) {
            if (state != 2) {
                callback.onResult("error", "3000000012", request);
            }
            return;
        } else if ((flags & 0x04) == 0) {
            callback.onResult("error", "3500000001", request);
            return;
        } else if (playList == null) {
            callback.onResult("error", "3500000001", request);
            return;
        }
        new AsyncTask<Object, Void, Void>() {

            String status;
            String code;
            JsonParams params;
            ResultCallback callback;

            @Override
            protected Void doInBackground(Object... params) {
                if (state == 2) {
                    return null;
                }
                // The AsyncTask is executed with exactly three arguments, so the 3000000002 branch
                // only guards the argument shape.
                if (params.length != 3) {
                    status = "error";
                    code = "3000000002";
                } else {
                    int index = (Integer) params[0];
                    this.params = (JsonParams) params[1];
                    callback = (ResultCallback) params[2];
                    DlnaManager manager = DlnaManager.getInstance();
                    HashMap<String, String> map = manager.getDmcRemoteInfo();
                    if (map != null) {
                        // The renderer position is reported as a duration string, converted to
                        // milliseconds and truncated to whole seconds.
                        String current = map.get("CURRENT_POSITION");
                        if (current != null) {
                            int position = AppUtils.parseDurationMs(current) / 1000;
                            // A negative result means no chapter time fits; the time found is
                            // treated as seconds.
                            int chapter = DmpRequest.findChapterTime(index, position, playList);
                            if (chapter >= 0) {
                                // For example a chapter time of 125 becomes 125000 ms before
                                // formatting and is sent as the seek target.
                                int millis = chapter * 1000;
                                String time = AppUtils.formatMillisHms(millis);
                                int result = DlnaManager.getInstance().seekDmc(String.valueOf(time));
                                if (result >= 0) {
                                    status = "success";
                                    code = "0000000000";
                                } else {
                                    status = "error";
                                    code = "3000000011";
                                }
                            } else {
                                status = "error";
                                code = "3000000011";
                            }
                        } else {
                            status = "error";
                            code = "3000000011";
                        }
                    } else {
                        status = "error";
                        code = "3000000011";
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // callback is only set from the argument array, so when doInBackground returned
                // early because the session ended, nothing is reported.
                if (callback == null) {
                    return;
                }
                callback.onResult(status, code, params);
            }

        }.execute(channel, request, callback);
    }

    /**
     * Replaces the queue manager with a freshly built shuffled queue, so a reference taken earlier
     * from getPlaybackManager keeps the old one; playback starts on the selected device with
     * replace false.
     */
    public void resumePlayback(int status, PlayCallback playCallback) {
        playbackManager = AudioPlaybackManager.buildShuffledQueue();
        notifyPlaylistUpdated();
        AudioContent item = playbackManager.getCurrent();
        String uri = DeviceHistory.getSelectedDevice().getDeviceIdentifier();
        playItem(item, uri, false, playCallback);
    }

    /**
     * setEnabled runs on the caller's thread before the task is posted; the rest runs on
     * taskQueue.
     */
    public void playIndex(final int index, final String uri, final PlayCallback callback) {
        playbackManager.setEnabled(true);
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                if (state == 2) {
                    return;
                }
                // An index past the end returns without any callback; with a queue of 5, index 5
                // is dropped silently.
                if (index > playbackManager.queueSize() - 1) {
                    return;
                }
                // Moves the queue cursor by index before reading the current item, so the later
                // checks apply to the item now under the cursor.
                playbackManager.skipForward(index);
                AudioContent original = playbackManager.getCurrent();
                if (original == null) {
                    callback.onPlayResult(null, null, 3, 0);
                    return;
                } else if (!original.hasDownloadableItem() && original.hasSelectedUrl()) {
                    callback.onPlayResult(null, null, 7, 0);
                    return;
                }
                notifyPlaylistUpdated();
                DeviceSettings device = DeviceHistory.getRendererDevice();
                if (device == null) {
                    callback.onPlayResult(null, null, 2, 0);
                    return;
                }
                // A task starts when there is no monitor or the monitor reports playing; a monitor
                // that is not playing gives 5.
                if (connection == null || connection.isPlaying()) {
                    // uri names the source device in DeviceHistory; an unknown id gives 3.
                    DeviceSettings account = DeviceHistory.findByDeviceId(uri);
                    if (account == null) {
                        callback.onPlayResult(null, null, 3, 0);
                        return;
                    }
                    PlayRequest play = new PlayRequest();
                    play.item = original;
                    play.source = null;
                    play.callback = callback;
                    if (seekThread != null) {
                        seekThread.requestStop();
                        seekThread = null;
                    }
                    PlayTaskCallback done = new PlayTaskCallback();
                    PlaybackTask task = new PlaybackTask(ForDigaApplication.getInstance(),
                            original,
                            device,
                            account,
                            play,
                            done);
                    task.execute();
                } else {
                    callback.onPlayResult(null, null, 5, 0);
                }
            }
        });
    }

    /**
     * The result of item.copy(), not item itself, is pushed to the front of the queue.
     */
    public void updateItem(final AudioContent item) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    AudioContent processed = item.copy();
                    playbackManager.pushFront(processed);
                    notifyPlaylistUpdated();
                }
            }
        });
    }

    /**
     * Same checks as playIndex without moving the cursor; replace is forwarded to PlaybackTask,
     * which the other play paths do not pass.
     */
    public void playItem(final AudioContent item, final String uri, final boolean replace, final PlayCallback callback) {
        playbackManager.setEnabled(true);
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                if (state == 2) {
                    return;
                }
                if (item == null) {
                    callback.onPlayResult(null, null, 3, 0);
                    return;
                } else if (!item.hasDownloadableItem() && item.hasSelectedUrl()) {
                    callback.onPlayResult(null, null, 7, 0);
                    return;
                }
                notifyPlaylistUpdated();
                DeviceSettings device = DeviceHistory.getRendererDevice();
                if (device == null) {
                    callback.onPlayResult(null, null, 2, 0);
                    return;
                }
                if (connection == null || connection.isPlaying()) {
                    DeviceSettings account = DeviceHistory.findByDeviceId(uri);
                    if (account == null) {
                        callback.onPlayResult(null, null, 3, 0);
                        return;
                    }
                    PlayRequest play = new PlayRequest();
                    play.item = item;
                    play.source = null;
                    play.callback = callback;
                    if (seekThread != null) {
                        seekThread.requestStop();
                        seekThread = null;
                    }
                    PlayTaskCallback done = new PlayTaskCallback();
                    PlaybackTask task = new PlaybackTask(ForDigaApplication.getInstance(),
                            item,
                            device,
                            account,
                            replace,
                            play,
                            done);
                    task.execute();
                } else {
                    callback.onPlayResult(null, null, 5, 0);
                }
            }
        });
    }

    /**
     * Unlike playItem it skips the 7 check, the playlist notification and setEnabled, and echoes
     * the entry in every callback.
     */
    public void playDownloadItem(final DownloadEntry item, final String uri, final PlayCallback callback) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                if (state == 2) {
                    return;
                }
                if (item == null) {
                    callback.onPlayResult(item, null, 3, 0);
                    return;
                }
                DeviceSettings device = DeviceHistory.getRendererDevice();
                if (device == null) {
                    callback.onPlayResult(item, null, 2, 0);
                    return;
                }
                if (connection == null || connection.isPlaying()) {
                    DeviceSettings account = DeviceHistory.findByDeviceId(uri);
                    if (account == null) {
                        callback.onPlayResult(item, null, 3, 0);
                        return;
                    }
                    PlayRequest play = new PlayRequest();
                    play.item = item;
                    play.source = null;
                    play.callback = callback;
                    if (seekThread != null) {
                        seekThread.requestStop();
                        seekThread = null;
                    }
                    PlayTaskCallback done = new PlayTaskCallback();
                    PlaybackTask task = new PlaybackTask(ForDigaApplication.getInstance(),
                            item,
                            device,
                            account,
                            play,
                            done);
                    task.execute();
                } else {
                    callback.onPlayResult(item, null, 5, 0);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, not taskQueue; after endSession it returns without calling
     * back.
     */
    public void playFromContentInfo(ContentInfo content, JsonParams params, final PlayCallback callback) {
        int status;
        if (state == 2) {
            return;
        }
        DeviceSettings rndr = DeviceHistory.getRendererDevice();
        if (rndr == null) {
            callback.onPlayResult(params, null, 2, 0);
            return;
        }
        // A monitor that exists but is not playing gives 5 before content is looked at.
        if (connection != null && !(connection.isPlaying())) {
            status = 5;
        } else {
            boolean trans = (content == null);
            if (!trans) {
                // With content, the source device comes from the "deviceId16" param and
                // PlaybackTask runs in mode 0; an unknown id gives 3.
                DeviceSettings account = DeviceHistory.findByDeviceId(params.get("deviceId16"));
                if (account != null) {
                    PlayRequest play = new PlayRequest();
                    play.item = params;
                    play.source = params;
                    play.callback = callback;
                    if (seekThread != null) {
                        seekThread.requestStop();
                        seekThread = null;
                    }
                    PlayTaskCallback done = new PlayTaskCallback();
                    PlaybackTask task = new PlaybackTask(ForDigaApplication.getInstance(),
                            0,
                            params,
                            content,
                            rndr,
                            account,
                            play,
                            done);
                    task.execute();
                    return;
                }
                status = 3;
            } else if (connection == null) {
                status = 10;
            } else {
                // Without content, the monitor's current JSON item is sent again with its last id
                // in mode 1; a non-string current item gives 8.
                String currentId = connection.getLastId();
                Object current = connection.getCurrent();
                String metaXml;
                if (current instanceof String) {
                    metaXml = (String) current;
                } else {
                    metaXml = null;
                }
                JsonParams currentParams = null;
                if (metaXml != null) {
                    currentParams = new JsonParams(metaXml);
                }
                if (currentParams != null) {
                    PlayRequest play = new PlayRequest();
                    play.item = params;
                    play.source = currentParams;
                    play.callback = callback;
                    if (seekThread != null) {
                        seekThread.requestStop();
                        seekThread = null;
                    }
                    PlayTaskCallback done = new PlayTaskCallback();
                    PlaybackTask task = new PlaybackTask(ForDigaApplication.getInstance(),
                            1,
                            currentParams,
                            rndr,
                            currentId,
                            play,
                            done);
                    task.execute();
                    return;
                }
                status = 8;
            }
        }
        // Shared exit for the failure statuses 3, 5, 8 and 10.
        callback.onPlayResult(params, null, status, 0);
    }

    /**
     * Starts only for tuner content, when the selected device is the renderer, the 0x100
     * capability bit is set and no metadata thread is running.
     */
    public void startMetaThread(ContentInfo config, UriMetaThread.MetaListener meta) {
        if (config == null || !("tuner".equals(config.contentSourceType))) {
            return;
        }
        if (DeviceHistory.isSelectedMatchingRenderer() &&
                ((flags & 0x100) == 256) &&
                seekThread == null) {
            seekThread = new UriMetaThread(config, meta);
            seekThread.start();
        }
    }

    /**
     * Runs in state 1 or 2 and answers 8 in state 0; endSession calls it with nulls after setting
     * state 2, and PowerStateHandler then drops the result, so the null callback is never invoked.
     */
    public void requestPowerState(final JsonParams request, final RequestCallback callback) {
        if (state != 1 &&
            state != 2) {
            callback.onRequestResult(request, 8, null);
            return;
        }
        PowerStateHandler handler = new PowerStateHandler();
        RequestHolder req = new RequestHolder();
        req.payload = request;
        req.requestCallback = callback;
        PowerStateTask task = new PowerStateTask(ForDigaApplication.getInstance(), req, handler);
        task.execute();
    }

    /**
     * Sends play to the renderer; requires state 1 and the 0x01 bit, otherwise 3000000012 or
     * 3500000001, and stays silent after endSession.
     */
    public void checkRendererReady(final JsonParams request, final ResultCallback callback) {
        if (state == 2) {
            return;
        } else if (state != 1) {
            callback.onResult("error", "3000000012", request);
        } else if ((flags & 0x01) != 0) {
            new AsyncTask<Object, Void, Void>() {

                String status;
                String code;
                JsonParams params;
                ResultCallback callback;

                @Override
                protected Void doInBackground(Object... params) {
                    if (state == 2) {
                        return null;
                    }
                    if (params.length != 2) {
                        status = "error";
                        code = "3000000002";
                    } else {
                        this.params = (JsonParams) params[0];
                        callback = (ResultCallback) params[1];
                        int result = DlnaManager.getInstance().playDmc();
                        if (result >= 0) {
                            status = "success";
                            code = "0000000000";
                        } else {
                            status = "error";
                            // A play failure of -705 gets its own code; every other negative
                            // result gives 3000000011.
                            code = ((result == -705) ? "3000000013" : "3000000011");
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (callback == null) {
                        return;
                    }
                    callback.onResult(status, code, params);
                }

            }.execute(request, callback);
        } else {
            callback.onResult("error", "3500000001", request);
        }
    }

    /**
     * Returns silently when there is no renderer device or no search result for its UDN; the
     * RemoteTarget carries host, port and listener through both requests that follow.
     */
    public void fetchNonce(com.zennolor.ap.hebd.ford.playback.StatusListener callback) {
        DeviceSettings account = DeviceHistory.getRendererDevice();
        if (account == null) {
            return;
        }
        DlnaManager manager = DlnaManager.getInstance();
        SearchDeviceResult result = manager.getDeviceResult(account.dlnaDevice.getUdn());
        if (result == null) {
            return;
        }
        RemoteTarget remote = new RemoteTarget();
        remote.host = result.getIpAddress();
        remote.port = account.dlnaDevice.getPort();
        remote.listener = callback;
        NonceRequest req = new NonceRequest(ForDigaApplication.getInstance().getApplicationContext(),
                connectCallback, remote);
        req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * First step of the chain: stage 1 carries the nonce result, stage 3 is ignored, and any other
     * stage or failure reports 2 with the message and code2 when a result exists, or nulls when it
     * does not.
     */
    private AsyncRequestTask.Callback connectCallback = new AsyncRequestTask.Callback() {
        @Override
        public void onComplete(int stage, int id, int flags, AsyncRequestTask.TaskResult task, Object req) {
            RemoteTarget remote = (RemoteTarget) req;
            com.zennolor.ap.hebd.ford.playback.StatusListener callback = remote.listener;
            String status = null;
            String code;
            if (stage == 1) {
                NonceRequest.NonceResult result = (NonceRequest.NonceResult) task;
                if (result != null) {
                    if ("OK".equals(result.status)) {
                        // the nonce is handed on to the power-off request
                        remote.password = result.nonce;
                        PowerOffRequest request = new PowerOffRequest(ForDigaApplication.getInstance().getApplicationContext(),
                                resultCallback, req);
                        // The failure report below is skipped here; the outcome of the chain now
                        // comes from resultCallback.
                        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        return;
                    }
                    status = result.message;
                    code = result.code2;
                } else {
                    code = null;
                }
            } else {
                if (stage == 3) {
                    return;
                }
                code = null;
            }
            if (callback != null) {
                callback.onStatus(2, status, code);
            }
        }
    };

    /**
     * Handles the power-off step. It reports 1 on "OK" and 2 otherwise, with message and errorCode
     * when a result exists. Stage 3 produces no callback.
     */
    private AsyncRequestTask.Callback resultCallback = new AsyncRequestTask.Callback() {
        @Override
        public void onComplete(int stage, int id, int flags, AsyncRequestTask.TaskResult task, Object req) {
            RemoteTarget remote = (RemoteTarget) req;
            com.zennolor.ap.hebd.ford.playback.StatusListener callback = remote.listener;
            String status = null;
            int resultCode = 2;
            String code;
            if (stage == 1) {
                PowerOffRequest.PowerOffResult result = (PowerOffRequest.PowerOffResult) task;
                if (result != null) {
                    if ("OK".equals(result.status)) {
                        code = null;
                        resultCode = 1;
                    } else {
                        status = result.message;
                        code = result.errorCode;
                    }
                } else {
                    code = null;
                }
            } else {
                if (stage == 3) {
                    return;
                }
                code = null;
            }
            if (callback != null) {
                callback.onStatus(resultCode, status, code);
            }
        }
    };

    /**
     * Null and already-registered listeners are ignored; with a monitor present the new listener
     * immediately gets the current change count and item on the caller's thread.
     */
    public void addPositionListener(PositionListener listener) {
        if (listener == null) {
            return;
        } else if (positionListeners.contains(listener)) {
            return;
        }
        synchronized (positionListeners) {
            positionListeners.add(listener);
        }
        if (listener != null) {
            if (connection != null) {
                listener.onPositionChanged(connection.getChangeCount(), connection.getCurrent());
            }
        }
    }

    /**
     * Unlike the other add methods it does not reject null.
     */
    public void addPlaylistListener(PlaylistListener listener) {
        synchronized (playlistListeners) {
            if (!(playlistListeners.contains(listener))) {
                playlistListeners.add(listener);
            }
        }
    }

    /**
     * The duplicate check runs before the list lock is taken, as in addPositionListener and
     * addStatusListener.
     */
    public void addReleaseListener(ReleaseListener listener) {
        if (listener == null) {
            return;
        } else if (releaseListeners.contains(listener)) {
            return;
        }
        synchronized (releaseListeners) {
            releaseListeners.add(listener);
        }
    }

    public void addStatusListener(StatusListener listener) {
        if (listener == null) {
            return;
        } else if (statusListeners.contains(listener)) {
            return;
        }
        synchronized (statusListeners) {
            statusListeners.add(listener);
        }
    }

    public void setStateCallback(StateCallback callback) {
        stateCallback = callback;
    }

    /**
     * Does nothing while a poller is running; request is passed to the new PositionPoller.
     */
    public void startEventThread(Object request) {
        if (eventThread == null) {
            eventThread = new PositionPoller(ForDigaApplication.getInstance(), request, new StateListener());
            eventThread.start();
        }
    }

    /**
     * Filled by ConnectCallback. changeCount is the monitor's change count, or 0 when there is no
     * monitor.
     */
    public class StatusInfo {
        /**
         * state holds 1 to 4 copied from the task's code and stays 0 for any other code; code
         * holds the task's state value.
         */
        public int state;
        public int code;
        public int flags;
        public int level;
        public int changeCount;
    }

    /**
     * The parameter named state shadows the field, so the field is reached as
     * RendererManager.this.state.
     */
    public class ConnectCallback implements PositionTask.PositionCallback {
        @Override
        public void onPosition(int request, int state, int code, int flags, int level, Object source) {
            if (RendererManager.this.state == 2) {
                return;
            }
            RequestHolder holder = (RequestHolder) source;
            Object payload = holder.payload;
            RequestCallback cb = holder.requestCallback;
            StatusInfo status = new StatusInfo();
            status.code = state;
            // Only codes 1 to 4 are copied; any other code leaves status.state at 0.
            switch (code) {
                case 1:
                    status.state = 1;
                    break;
                case 2:
                    status.state = 2;
                    break;
                case 3:
                    status.state = 3;
                    break;
                case 4:
                    status.state = 4;
                    break;
            }
            status.flags = flags;
            status.level = level;
            // With no monitor the task result is replaced by 10 and changeCount stays 0; with one,
            // the session is marked connected.
            if (RendererManager.this.connection == null) {
                request = 10;
            } else {
                status.changeCount = connection.getChangeCount();
                RendererManager.this.state = 1;
            }
            cb.onRequestResult(payload, request, status);
        }
    }

    /**
     * After the callback, state drops to 0 and currentUri is cleared, so transport controls answer
     * 3000000012 until a status report or play result sets state 1 again.
     */
    public class PowerStateHandler implements PowerStateTask.ResultCallback {
        @Override
        public void onResult(int result, Object request) {
            if (state == 2) {
                return;
            }
            RequestHolder holder = (RequestHolder) request;
            Object payload = holder.payload;
            RequestCallback cb = holder.requestCallback;
            if (cb != null) {
                cb.onRequestResult(payload, result, null);
            }
            state = 0;
            currentUri = null;
        }
    }

    /**
     * A result of 0 marks the session connected and replaces the chapter list and capability bits;
     * on failure the previous values stay, but capabilities are still passed to the callback.
     */
    private class PlayTaskCallback implements PlaybackTask.ResultListener {
        @Override
        public void onResult(int result, ArrayList<Integer> chapters, int capabilities, Object source) {
            if (state == 2) {
                return;
            }
            PlayRequest req = (PlayRequest) source;
            Object item = req.item;
            JsonParams params = req.source;
            PlayCallback cb = req.callback;
            if (result == 0) {
                state = 1;
                playList = chapters;
                flags = capabilities;
                if (req.source != null) {
                    setCurrentUri(req.source.get("appId"));
                }
            }
            cb.onPlayResult(item, params, result, capabilities);
        }
    }

    /**
     * Silent after endSession; the result arrives through ConnectCallback with a StatusInfo.
     */
    public void requestAction(Object request, RequestCallback callback) {
        if (state == 2) {
            return;
        }
        ConnectCallback cb = new ConnectCallback();
        RequestHolder holder = new RequestHolder();
        holder.payload = request;
        holder.requestCallback = callback;
        PositionTask task = new PositionTask(ForDigaApplication.getInstance(), holder, cb);
        task.execute();
    }

    /**
     * position is a number of seconds as a string; requires state 1 and the 0x02 bit, otherwise
     * 3000000012 or 3500000001.
     */
    public void seekTo(final String position, final JsonParams request, final ResultCallback callback) {
        if (state == 2) {
            return;
        } else if (state != 1) {
            callback.onResult("error", "3000000012", request);
        } else if ((flags & 0x02) != 0) {
            new AsyncTask<Object, Void, Void>() {

                String status;
                String code;
                JsonParams params;
                ResultCallback callback;

                @Override
                protected Void doInBackground(Object... params) {
                    if (state == 2) {
                        return null;
                    }
                    if (params.length != 3) {
                        status = "error";
                        code = "3000000002";
                    } else {
                        String time = (String) params[0];
                        this.params = (JsonParams) params[1];
                        callback = (ResultCallback) params[2];
                        String format = null;
                        try {
                            Object current = connection.getCurrent();
                            if (current instanceof String) {
                                // JSON items are formatted as hours, minutes and seconds; "90"
                                // becomes 90000 ms here.
                                int millis = Integer.valueOf(time) * 1000;
                                format = AppUtils.formatMillisHms(millis);
                            } else if (current instanceof AudioContent) {
                                long millis = Integer.valueOf(time) * 1000;
                                format = AppUtils.formatDurationShort(millis);
                            } else if (current instanceof DownloadEntry) {
                                long millis = Integer.valueOf(time) * 1000;
                                format = AppUtils.formatDurationShort(millis);
                            }
                            // A current item of any other type, or none, leaves format null and
                            // gives 1000000002.
                            if (format == null) {
                                status = "error";
                                code = "1000000002";
                                return null;
                            }
                        } catch (Exception ex) {
                            status = "error";
                            code = "1000000002";
                            return null;
                        }
                        int result = DlnaManager.getInstance().seekDmc(String.valueOf(format));
                        if (result < 0) {
                            status = "error";
                            code = "3000000011";
                        } else {
                            status = "success";
                            code = "0000000000";
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (callback == null) {
                        return;
                    }
                    callback.onResult(status, code, params);
                }

            }.execute(position, request, callback);
        } else {
            callback.onResult("error", "3500000001", request);
        }
    }

    /**
     * Replays the monitor's current AudioContent; PlaybackTask gets 3 in place of a source device.
     */
    public void playCurrentTrack(final String uri, final PlayCallback callback) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                if (state == 2) {
                    return;
                }
                Object item = connection.getCurrent();
                AudioContent original = null;
                if (item instanceof AudioContent) {
                    original = (AudioContent) item;
                }
                if (original == null) {
                    callback.onPlayResult(null, null, 3, 0);
                    return;
                } else if (!original.hasDownloadableItem() && original.hasSelectedUrl()) {
                    callback.onPlayResult(null, null, 7, 0);
                    return;
                }
                notifyPlaylistUpdated();
                DeviceSettings device = DeviceHistory.getRendererDevice();
                if (device == null) {
                    callback.onPlayResult(null, null, 2, 0);
                    return;
                }
                if (connection == null || connection.isPlaying()) {
                    if (connection == null) {
                        callback.onPlayResult(null, null, 10, 0);
                    }
                    PlayRequest play = new PlayRequest();
                    play.item = original;
                    play.source = null;
                    play.callback = callback;
                    if (seekThread != null) {
                        seekThread.requestStop();
                        seekThread = null;
                    }
                    PlayTaskCallback done = new PlayTaskCallback();
                    PlaybackTask task = new PlaybackTask(ForDigaApplication.getInstance(),
                            original,
                            device,
                            3,
                            play,
                            done);
                    task.execute();
                } else {
                    callback.onPlayResult(null, null, 5, 0);
                }
            }
        });
    }

    /**
     * Works on a copy, so the caller's list is not changed; items without a supported codec are
     * dropped before insertNext.
     */
    public void replacePlaylist(final ArrayList<AudioContent> items) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    ArrayList<AudioContent> playable = new ArrayList(items);
                    Iterator<AudioContent> it = playable.iterator();
                    while (it.hasNext()) {
                        AudioContent item = it.next();
                        if (!(item.hasSupportedCodec())) {
                            it.remove();
                        }
                    }
                    playbackManager.insertNext(playable);
                    notifyPlaylistUpdated();
                }
            }
        });
    }

    /**
     * An empty list returns without a callback; filtering runs on the caller's thread, the queue
     * rebuild runs on taskQueue, and playItem posts yet another task, so playback starts in a
     * later taskQueue run.
     */
    public void playFromList(final ArrayList<AudioContent> items, final int index, final PlayCallback callback) {
        if (items.size() == 0) {
            return;
        }
        final ArrayList<AudioContent> playable = new ArrayList(items);
        int check = -1;
        Iterator<AudioContent> it = playable.iterator();
        int maxIndex = index;
        while (it.hasNext()) {
            check++;
            AudioContent item = it.next();
            boolean removed;
            if (item.isContainer()) {
                it.remove();
                removed = true;
            } else if (!(item.hasSupportedCodec())) {
                it.remove();
                removed = true;
            } else {
                removed = false;
            }
            // index is shifted down once for each item removed at or before it, unless index is 0.
            // With [container, B, C] and index 2, the container is removed at position 0, so
            // startIndex is 1 and still points to C.
            if (removed && (index != 0) && (check <= index)) {
                maxIndex -= 1;
            }
        }
        final int startIndex = maxIndex;
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    playbackManager.clear();
                    playbackManager.load(playable, startIndex);
                    notifyPlaylistUpdated();
                    AudioContent selected = playbackManager.getCurrent();
                    String key = DeviceHistory.getSelectedDevice().getDeviceIdentifier();
                    // playItem only posts, so calling it while holding lock does not run the play
                    // checks under the lock.
                    playItem(selected, key, false, callback);
                }
            }
        });
    }

    /**
     * removeAt runs under lock on taskQueue, after any edits posted earlier.
     */
    public void removePlaylistItem(final int index) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    playbackManager.removeAt(index);
                    notifyPlaylistUpdated();
                }
            }
        });
    }

    /**
     * Appends the result of item.copy() rather than item itself.
     */
    public void enqueueNext(final AudioContent item) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    AudioContent processed = item.copy();
                    playbackManager.appendItem(processed);
                    notifyPlaylistUpdated();
                }
            }
        });
    }

    /**
     * Sends pause to the renderer; requires state 1 and the 0x01 bit, otherwise 3000000012 or
     * 3500000001, and stays silent after endSession.
     */
    public void checkPlaybackState(final JsonParams request, final ResultCallback callback) {
        if (state == 2) {
            return;
        } else if (state != 1) {
            callback.onResult("error", "3000000012", request);
        } else if ((flags & 0x01) != 0) {
            new AsyncTask<Object, Void, Void>() {

                String status;
                String code;
                JsonParams params;
                ResultCallback callback;

                @Override
                protected Void doInBackground(Object... params) {
                    if (state == 2) {
                        return null;
                    }
                    if (params.length != 2) {
                        status = "error";
                        code = "3000000002";
                    } else {
                        this.params = (JsonParams) params[0];
                        callback = (ResultCallback) params[1];
                        int result = DlnaManager.getInstance().pauseDmc();
                        if (result < 0) {
                            status = "error";
                            code = "3000000011";
                        } else {
                            status = "success";
                            code = "0000000000";
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (callback == null) {
                        return;
                    }
                    callback.onResult(status, code, params);
                }

            }.execute(request, callback);
        } else {
            callback.onResult("error", "3500000001", request);
        }
    }

    public void removePositionListener(PositionListener listener) {
        synchronized (positionListeners) {
            positionListeners.remove(listener);
        }
    }

    public void removePlaylistListener(PlaylistListener listener) {
        synchronized (playlistListeners) {
            if ((playlistListeners.contains(listener))) {
                playlistListeners.remove(listener);
            }
        }
    }

    public void removeReleaseListener(ReleaseListener listener) {
        synchronized (releaseListeners) {
            releaseListeners.remove(listener);
        }
    }

    public void removeStatusListener(StatusListener listener) {
        synchronized (statusListeners) {
            statusListeners.remove(listener);
        }
    }

    /**
     * This callback is told before the one from setStateCallback; endSession clears both.
     */
    public void setBackupStateCallback(StateCallback callback) {
        extraStateCallback = callback;
    }

    /**
     * The level is checked on the caller's thread after the state and 0x08 checks; null or values
     * outside 0 to 100 inclusive, such as "101", give 1000000002.
     */
    public void setVolumeLevel(final String level, final JsonParams request, final ResultCallback callback) {
        if (state == 2) {
            return;
        } else if (state != 1) {
            callback.onResult("error", "3000000012", request);
        } else if ((flags & 0x08) == 0) {
            callback.onResult("error", "3500000001", request);
        } else if (level != null &&
                   (Integer.valueOf(level) >= 0 &&
                    Integer.valueOf(level) <= 100)) {
            new AsyncTask<Object, Void, Void>() {

                String status;
                String code;
                JsonParams params;
                ResultCallback callback;

                @Override
                protected Void doInBackground(Object... params) {
                    if (state == 2) {
                        return null;
                    }
                    if (params.length != 3) {
                        status = "error";
                        code = "3000000002";
                    } else {
                        String volume = (String) params[0];
                        this.params = (JsonParams) params[1];
                        callback = (ResultCallback) params[2];
                        int result = DlnaManager.getInstance().setDmcVolume(Integer.valueOf(volume));
                        if (result < 0) {
                            status = "error";
                            code = "3000000011";
                        } else {
                            status = "success";
                            code = "0000000000";
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (callback == null) {
                        return;
                    }
                    callback.onResult(status, code, params);
                }

            }.execute(level, request, callback);
        } else {
            callback.onResult("error", "1000000002", request);
        }
    }

    /**
     * With a non-empty queue snapshot the queue's next() is used, and with an empty one restart();
     * the item then goes through the same checks as playIndex.
     */
    public void playPrevious(final String uri, final PlayCallback callback) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                if (state == 2) {
                    return;
                }
                if (playbackManager.snapshot().size() > 0) {
                    playbackManager.next();
                } else {
                    playbackManager.restart();
                }
                AudioContent original = playbackManager.getCurrent();
                if (original == null) {
                    callback.onPlayResult(null, null, 3, 0);
                    return;
                } else if (!original.hasDownloadableItem() && original.hasSelectedUrl()) {
                    callback.onPlayResult(null, null, 7, 0);
                    return;
                }
                notifyPlaylistUpdated();
                DeviceSettings device = DeviceHistory.getRendererDevice();
                if (device == null) {
                    callback.onPlayResult(null, null, 2, 0);
                    return;
                }
                if (connection == null || connection.isPlaying()) {
                    DeviceSettings account = DeviceHistory.findByDeviceId(uri);
                    if (account == null) {
                        callback.onPlayResult(null, null, 3, 0);
                        return;
                    }
                    PlayRequest play = new PlayRequest();
                    play.item = original;
                    play.source = null;
                    play.callback = callback;
                    if (seekThread != null) {
                        seekThread.requestStop();
                        seekThread = null;
                    }
                    PlayTaskCallback done = new PlayTaskCallback();
                    PlaybackTask task = new PlaybackTask(ForDigaApplication.getInstance(),
                            original,
                            device,
                            account,
                            play,
                            done);
                    task.execute();
                } else {
                    callback.onPlayResult(null, null, 5, 0);
                }
            }
        });
    }

    /**
     * Items without a supported codec are dropped from a copy, and the rest are added to the queue
     * through appendAll.
     */
    public void removeFromPlaylist(final ArrayList<AudioContent> items) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    ArrayList<AudioContent> playable = new ArrayList(items);
                    Iterator<AudioContent> it = playable.iterator();
                    while (it.hasNext()) {
                        AudioContent item = it.next();
                        if (!(item.hasSupportedCodec())) {
                            it.remove();
                        }
                    }
                    playbackManager.appendAll(playable);
                    notifyPlaylistUpdated();
                }
            }
        });
    }

    public boolean isConnected() {
        return state == 1;
    }

    /**
     * Stops the renderer without checking capability bits; a stop failure gives 3000000011 before
     * any waiting.
     */
    public void awaitReady(final JsonParams request, final ResultCallback callback) {
        if (state == 2) {
            return;
        } else if (state != 1) {
            callback.onResult("error", "3000000012", request);
        } else {
            new AsyncTask<Object, Void, Void>() {

                String status;
                String code;
                JsonParams params;
                ResultCallback callback;

                @Override
                protected Void doInBackground(Object... params) {
                    if (state == 2) {
                        return null;
                    }
                    if (params.length != 2) {
                        status = "error";
                        code = "3000000002";
                    } else {
                        this.params = (JsonParams) params[0];
                        callback = (ResultCallback) params[1];
                        int result = DlnaManager.getInstance().stopDmcPlayback();
                        if (result >= 0) {
                            status = "success";
                            code = "0000000000";
                        } else {
                            status = "error";
                            code = "3000000011";
                            return null;
                        }
                        // wait up to about 11 seconds for the renderer to report state 3
                        for (int index = 0; index <= 110; index++) {
                            boolean connected = (DlnaManager.getInstance().getDmcTransportState() == 3);
                            if (connected) {
                                break;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException iex) {
                                break;
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (callback == null) {
                        return;
                    }
                    callback.onResult(status, code, params);
                }

            }.execute(request, callback);
        }
    }

    /**
     * Returns without a callback when the queue reports no earlier item; otherwise steps back with
     * previous() and plays the result.
     */
    public void playNext(final String uri, final PlayCallback callback) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                if (state == 2) {
                    return;
                }
                boolean back = playbackManager.hasPrevious();
                if (!back) {
                    return;
                }
                playbackManager.previous();
                AudioContent original = playbackManager.getCurrent();
                if (original == null) {
                    callback.onPlayResult(null, null, 3, 0);
                    return;
                } else if (!original.hasDownloadableItem() && original.hasSelectedUrl()) {
                    callback.onPlayResult(null, null, 7, 0);
                    return;
                }
                notifyPlaylistUpdated();
                DeviceSettings device = DeviceHistory.getRendererDevice();
                if (device == null) {
                    callback.onPlayResult(null, null, 2, 0);
                    return;
                }
                if (connection == null || connection.isPlaying()) {
                    DeviceSettings account = DeviceHistory.findByDeviceId(uri);
                    if (account == null) {
                        callback.onPlayResult(null, null, 3, 0);
                        return;
                    }
                    PlayRequest play = new PlayRequest();
                    play.item = original;
                    play.source = null;
                    play.callback = callback;
                    if (seekThread != null) {
                        seekThread.requestStop();
                        seekThread = null;
                    }
                    PlayTaskCallback done = new PlayTaskCallback();
                    PlaybackTask task = new PlaybackTask(ForDigaApplication.getInstance(),
                            original,
                            device,
                            account,
                            play,
                            done);
                    task.execute();
                } else {
                    callback.onPlayResult(null, null, 5, 0);
                }
            }
        });
    }

    /**
     * True only in state 1 with a JSON string as the monitor's current item.
     */
    public boolean isStreamingUri() {
        return (isConnected() && (getCurrentSource() instanceof String));
    }

    /**
     * Parses the current JSON item each call; only meaningful when the selected device is the
     * renderer.
     */
    public boolean isTunerPlaying() {
        if (DeviceHistory.isSelectedMatchingRenderer()) {
            if (isStreamingUri()) {
                ContentInfo config = new ContentInfo();
                config.fromJson((String) getCurrentSource());
                return(("tuner").equals(config.contentSourceType));
            }
        }
        return false;
    }

    /**
     * True only when the ordered queue builds and its current item has the same id as the
     * AudioContent the renderer holds.
     */
    public boolean isPlayingCurrentItem() {
        if (isConnected() && (getCurrentSource() instanceof AudioContent)) {
            boolean available = playbackManager.buildOrderedQueue();
            if (available) {
                AudioContent playing = playbackManager.getCurrent();
                if (playing == null) {
                    return false;
                } else if (playing.getId().equals(((AudioContent) getCurrentSource()).getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isPlayingContent() {
        return (isConnected() && (getCurrentSource() instanceof AudioContent));
    }

    /**
     * The monitor starts before state becomes 0; state 1 only follows from a status report, play
     * result or position request.
     */
    public void startSession() {
        startConnection();
        state = 0;
    }

    /**
     * state is set to 2 first so handlers, pollers and background tasks that finish later drop
     * their results; playlist listeners are kept.
     */
    public void endSession() {
        state = 2;
        stopConnection();
        RendererManager.getInstance().requestPowerState(null, null);
        synchronized (positionListeners) {
            positionListeners.clear();
        }
        synchronized (statusListeners) {
            statusListeners.clear();
        }
        synchronized (releaseListeners) {
            releaseListeners.clear();
        }
        stateCallback = null;
        extraStateCallback = null;
    }

    /**
     * currentState holds UPnP AVTransport transport-state strings plus this class's own
     * TRANSITIONING_TIMEOUT.
     */
    public boolean isStopped() {
        return ("STOPPED".equals(currentState) ||
                "NO_MEDIA_PRESENT".equals(currentState));
    }

    public boolean isPlaying() {
        return "PLAYING".equals(currentState);
    }

    public boolean isPaused() {
        return "PAUSED_PLAYBACK".equals(currentState);
    }

    public boolean isTransitioning() {
        return ("TRANSITIONING".equals(currentState) ||
                "TRANSITIONING_TIMEOUT".equals(currentState));
    }

    public AudioPlaybackManager getPlaybackManager() {
        return playbackManager;
    }

    /**
     * playIndex and playItem (also used by resumePlayback and playFromList) set it enabled again.
     */
    public void disablePlayback() {
        playbackManager.setEnabled(false);
    }

    /**
     * Null when the ordered queue cannot be built.
     */
    public AudioContent getCurrentItem() {
        boolean ready = playbackManager.buildOrderedQueue();
        if (ready) {
            return playbackManager.getCurrent();
        }
        return null;
    }

    /**
     * snapshot() is copied into a new ArrayList, so callers can change the result without touching
     * the queue.
     */
    public ArrayList<AudioContent> getPlaylist() {
        LinkedList orig = playbackManager.snapshot();
        return new ArrayList(orig);
    }

    /**
     * Turns shuffle on in the queue and tells playlist listeners through onPlaylistRemoved;
     * previousTrack does the same with shuffle off.
     */
    public void nextTrack() {
        playbackManager.enableShuffle();
        notifyPlaylistRemoved();
    }

    public void previousTrack() {
        playbackManager.disableShuffle();
        notifyPlaylistRemoved();
    }

    public Object getCurrentSource() {
        if (connection != null) {
            return connection.getCurrent();
        }
        return null;
    }

    /**
     * Only increments the monitor's retry counter; getCurrentStatus reads it (0 without a monitor)
     * and resumeRenderer resets it.
     */
    public void pausePlayback() {
        if (connection != null) {
            connection.incrementRetry();
        }
    }

    public int getCurrentStatus() {
        if (connection != null) {
            return connection.getRetryCount();
        }
        return 0;
    }

    public void resumeRenderer() {
        if (connection != null) {
            connection.resetRetry();
        }
    }

    /**
     * Returns the field itself, which is null until a PlaybackTask has returned 0.
     */
    public ArrayList<Integer> getSkipHistory() {
        return playList;
    }

    public String getCurrentUri() {
        return currentUri;
    }

    public void playEntry(DownloadEntry item, String uri, PlayCallback callback) {
        playDownloadItem(item, uri, callback);
    }

    /** Resumes play on the renderer, which still holds the current item. */
    public void requestResume(JsonParams request, ResultCallback callback) {
        checkRendererReady(request, callback);
    }

    /**
     * Same call as requestResume: it sends play through checkRendererReady.
     */
    public void fetchDeviceInfo(JsonParams request, ResultCallback callback) {
        checkRendererReady(request, callback);
    }

    /** Makes target (a JSON item string, an AudioContent or a DownloadEntry) the current item. */
    public void select(Object target) {
        if (connection != null) {
            connection.setCurrent(target);
        }
    }

    public Object getCurrentMedia() {
        return getCurrentSource();
    }

    public ArrayList<String> getSubtitles() {
        return getTrackInfo();
    }

    /**
     * Returns the queue's current item, not a renderer device.
     */
    public AudioContent getSelectedRenderer() {
        return getCurrentItem();
    }

    public boolean isActive() {
        return isConnected();
    }

    public boolean isRendererActive() {
        return isPlayingContent();
    }

    /** True while the renderer plays the app's own playlist (an AudioContent source). */
    public boolean isLocalPlayer() {
        return getCurrentSource() instanceof AudioContent;
    }

    /**
     * Matches the UPnP PAUSED_RECORDING state, which isPaused does not cover.
     */
    public boolean isPausing() {
        return "PAUSED_RECORDING".equals(currentState);
    }

    /** Pauses play on the renderer. */
    public void pausePlayback(JsonParams request, ResultCallback callback) {
        checkPlaybackState(request, callback);
    }
}
