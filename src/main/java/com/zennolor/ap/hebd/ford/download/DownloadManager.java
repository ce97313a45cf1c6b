/*
 * Queues music tracks for download to local storage and keeps their state, files and database rows
 * in step. A caller adds a track with enqueue(), which stores a DownloadTask in PREPARE and posts
 * processTaskQueue() on a worker handler if no run is active. That run takes each PREPARE task in
 * turn, checks the selection, network, target directory and free space, then streams the audio
 * over HTTP in downloadFile(), fetches album art if there is any, and calls updateState(COMPLETE),
 * which writes the database row. Every state change goes through notifyTaskChanged() to one
 * StateListener and to every TaskListener, and finished tasks are removed from the list on the
 * main thread. A separate queue and handler fetch artwork bitmaps into ImageCache for
 * ArtWorkListeners, and the remaining methods read or delete the stored download tables and files.
 */
package com.zennolor.ap.hebd.ford.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.cache.AudioRow;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.dlna.NetworkMonitor;
import com.zennolor.ap.hebd.ford.download.DownloadDatabase.AlbumTable;
import com.zennolor.ap.hebd.ford.download.DownloadDatabase.ArtistTable;
import com.zennolor.ap.hebd.ford.download.DownloadDatabase.AudioFormat;
import com.zennolor.ap.hebd.ford.download.DownloadDatabase.AudioTable;
import com.zennolor.ap.hebd.ford.download.DownloadDatabase.CreatorTable;
import com.zennolor.ap.hebd.ford.download.DownloadDatabase.GenreTable;
import com.zennolor.ap.hebd.ford.jni.HttpdProxyManager;
import com.zennolor.ap.hebd.ford.service.FordDownloadService;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.dokodemodiga.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * 音楽データのダウンロードクラス
 */
public class DownloadManager {

    /**
     * Created eagerly when the class loads; getInstance() always returns this one object, so every
     * caller shares its task list, listeners and queues.
     */
    private static DownloadManager instance = new DownloadManager();

    /**
     * Task lifecycle. Tasks start in PREPARE, processTaskQueue moves them to RUNNING, and
     * downloadFile ends them in COMPLETE, ERROR or CANCELED. cancelTask/cancelAll set CANCELING on
     * a running task, and resetTask turns ERROR into NONE.
     */
    public enum TaskState {
        NONE, PREPARE, RUNNING, COMPLETE, ERROR, CANCELING, CANCELED
    }

    /**
     * Answer of getDownloadStatus() for one track, derived from its selected URL and the state of
     * any queued task.
     */
    public enum DownloadStatus {
        INVISIBLE, DOWNLOADABLE, CANCELABLE, NONCANCELABLE, COMPLETE, ERROR
    }

    /**
     * One queued track. tempFile and artWorkFile are set by processTaskQueue just before
     * downloadFile runs, and state, progress and errorCode are read from other threads through
     * notifyTaskChanged and the status getters.
     */
    public class DownloadTask {
        private long id;
        private AudioContent item;
        private String artistName;
        /**
         * Base download directory from preferences. processTaskQueue appends the object id, artist
         * and genre to it, and isWithinDir checks every built path against it.
         */
        private String destDir;
        private TaskState state;
        /**
         * Percentage 0 to 100 as computed in downloadFile from bytes written over the item's
         * declared size.
         */
        private int progress;
        /**
         * 0 when there is no error. Values 1 to 7 each pick a message in getErrorMessage, for
         * example 1 for canceled and 4 for not enough space.
         */
        private int errorCode;
        /**
         * File the audio bytes are written to, destDir plus reference id plus extension. It is
         * deleted on cancel, on an incomplete write and when the database insert fails.
         */
        private File tempFile;
        /**
         * Null unless the item has an artwork URL. updateState only publishes the album art URI
         * when this file exists.
         */
        private File artWorkFile;

        public DownloadTask(long id, AudioContent item, String artistName, String destDir) {
            this.id = id;
            this.item = item;
            this.artistName = artistName;
            this.destDir = destDir;
            // PREPARE is the only state findPendingTask picks up, so a new task is eligible for
            // the worker at once.
            state = TaskState.PREPARE;
            progress = 0;
            errorCode = 0;
        }

        /**
         * Ignored unless RUNNING, so once a cancel has set CANCELING the read loop can no longer
         * push progress updates. For example, 4096 of 8192 bytes gives 50.
         */
        private void setProgress(int progress) {
            if (state != TaskState.RUNNING) return;
            this.progress = progress;
            notifyTaskChanged(this);
        }

        public TaskState getState() {
            return state;
        }

        /**
         * All three fields are set before any side effect. On COMPLETE the track is inserted into
         * the database. A row id of 0 or less turns the task into ERROR with code 0 and deletes
         * both files. Listeners are notified in every case with the final state.
         */
        public void updateState(TaskState state, int progress, int errorCode) {
            this.state = state;
            this.progress = progress;
            this.errorCode = errorCode;
            if (this.state == TaskState.COMPLETE) {
                // アルバムアートおよびダウンロードした音楽データに関する情報をデータベースに保存
                long rowId = AudioTable.insertAudio(item, artistName, destDir);
                if (rowId > 0) {
                    // 選択クオリティを設定
                    ResourceInfo info = item.selectItemForQuality(AppPreferences.getDownloadQuality());
                    item.setSelectedItem(info);
                    // ダウンロードした音楽データのローカルURLを設定
                    item.setSelectedUrl(AudioTable.buildAudioFileUri(item));
                    if (artWorkFile != null && artWorkFile.exists()) {
                        // ダウンロードしたアルバムアートのローカルURLを設定
                        String albumArtUri = AudioTable.buildThumbnailUri(item);
                        item.setAlbumArtUri(albumArtUri);
                    }
                } else {
                    // データベースの格納を失敗した場合は音楽やアルバムアートを削除してエラーとする
                    this.state = TaskState.ERROR;
                    this.progress = progress;
                    this.errorCode = 0;
                    if (tempFile != null && tempFile.exists()) tempFile.delete();
                    if (artWorkFile != null && artWorkFile.exists()) artWorkFile.delete();
                }
            }
            // Runs on the caller's thread: the worker thread during a download, or whichever
            // thread called enqueue, cancelTask or resetTask.
            notifyTaskChanged(this);
        }

        public int getProgress() {
            return progress;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public AudioContent getItem() {
            return item;
        }
    }

    /**
     * Pairs a track with the caller's weak reference. The reference is handed back unchanged in
     * onArtWorkReady so the caller can match the answer to its view.
     */
    private class ArtWorkRequest {
        AudioContent item;
        WeakReference reference;

        public ArtWorkRequest(AudioContent item, WeakReference reference) {
            this.item = item;
            this.reference = reference;
        }
    }

    /**
     * Callbacks keyed by object id and reference id. PREPARE, RUNNING and CANCELING arrive as
     * onProgress; ERROR and CANCELED both arrive as onCanceled with the error code; NONE arrives
     * as onError.
     */
    public interface TaskListener {
        void onProgress(String id, String source, int progress);

        void onError(String id, String source);

        void onCanceled(String id, String source, int errorCode);

        void onCompleted(String id, String source);
    }

    /**
     * Single listener, told of every state change before the TaskListeners. startDownloadService
     * waits for it to be set.
     */
    public interface StateListener {
        void onStateChanged(TaskState state, AudioContent item, int progress);
    }

    public interface ArtWorkListener {
        void onArtWorkReady(AudioContent item, WeakReference reference);
    }

    /**
     * Holds only an Activity, as set through setContext. It is used to start and stop the service
     * on Android 8.0 and later; while it is null nothing is started there.
     */
    private Context context = null;
    /**
     * Guards enqueue and the started flag together. decodeBitmap also synchronizes on it, so
     * bitmap decoding and queue bookkeeping never overlap.
     */
    private Object lock = new Object();
    /**
     * Tasks in insertion order, guarded in most methods by synchronizing on the list itself.
     * findPendingTask takes the first PREPARE entry, so the queue is first in, first out.
     */
    private LinkedList<DownloadTask> tasks = new LinkedList<>();
    private LinkedList<TaskListener> taskListeners = new LinkedList<>();
    /**
     * processTaskQueue runs are posted here, and so is the runnable from runInBackground.
     */
    private BackgroundHandler taskWorker = new BackgroundHandler(DownloadManager.class.getSimpleName());
    private StateListener stateListener = null;
    /**
     * True from the moment enqueue posts a run until processTaskQueue finds no pending task. Both
     * sides change it under lock.
     */
    private boolean started = false;
    private LinkedList<ArtWorkRequest> artWorkQueue = new LinkedList<>();
    private ArrayList<ArtWorkListener> artWorkListeners = new ArrayList<>();
    private BackgroundHandler artWorkThread = new BackgroundHandler("ArtWorkDownload");
    /**
     * Same role as started for the artwork queue; it is changed only while holding the
     * artWorkQueue monitor.
     */
    private boolean artWorkRunning = false;
    /**
     * Last error code per reference id, written on ERROR and CANCELED and read by getErrorCode.
     */
    private HashMap<String, Integer> errorCodes = new HashMap<>();

    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * Analytics result 0 marks a failure, and the event string tells the failing step apart.
     * notifyCompleted sends 1 and notifyCanceled sends 2.
     */
    private void reportError(DownloadTask task, String eventInfo) {
        AnalyticsTracker.getInstance().trackMusicDownload(task, 0, eventInfo);
    }

    /**
     * Deletes depth first: children go before their directory, because File.delete does not remove
     * a directory that still has entries. A path that does not exist is a no-op.
     */
    private void deleteRecursive(File f) {
        if (!f.exists()) {
            return;
        }

        if (f.isFile()) {
            f.delete();
        } else if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteRecursive(files[i]);
            }
            f.delete();
        }
    }

    /**
     * The listeners are copied under the lock and called outside it, so a listener can add or
     * remove itself during the callback without changing the list being iterated.
     */
    private void notifyArtWork(AudioContent item, WeakReference reference) {
        ArrayList<ArtWorkListener> listeners;
        synchronized (artWorkListeners) {
            listeners = new ArrayList<>(artWorkListeners);
        }
        for (ArtWorkListener l : listeners) {
            l.onArtWorkReady(item, reference);
        }
    }

    /**
     * A new Handler per call is bound to the main looper, so the runnable runs on the UI thread
     * whatever thread posts it.
     */
    private void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Fans one state change out to the StateListener and then to each TaskListener. For terminal
     * states, removeTask is posted inside the listener loop, so it is queued once per registered
     * listener and not at all when none is registered; a repeated remove finds nothing. The
     * analytics call after the loop runs once per change.
     */
    private void notifyTaskChanged(final DownloadTask task) {
        if (stateListener != null) {
            stateListener.onStateChanged(task.getState(), task.item, task.getProgress());
        }

        synchronized (taskListeners) {
            for (int i = 0; i < taskListeners.size(); i++) {
                TaskListener l = taskListeners.get(i);
                if (task.getState() == TaskState.PREPARE) {
                    l.onProgress(task.item.getObjectId(), task.item.getReferenceId(), task.getProgress());
                } else if (task.getState() == TaskState.RUNNING) {
                    l.onProgress(task.item.getObjectId(), task.item.getReferenceId(), task.getProgress());
                } else if (task.getState() == TaskState.COMPLETE) {
                    l.onCompleted(task.item.getObjectId(), task.item.getReferenceId());
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            removeTask(task);
                        }
                    };
                    postToMain(r);
                } else if (task.getState() == TaskState.ERROR) {
                    l.onCanceled(task.item.getObjectId(), task.item.getReferenceId(), task.errorCode);
                    // Recorded per listener, but always with the same key and value, so only the
                    // last write matters.
                    errorCodes.put(task.item.getReferenceId(), task.errorCode);
                } else if (task.getState() == TaskState.CANCELING) {
                    l.onProgress(task.item.getObjectId(), task.item.getReferenceId(), task.getProgress());
                } else if (task.getState() == TaskState.CANCELED) {
                    l.onCanceled(task.item.getObjectId(), task.item.getReferenceId(), task.errorCode);
                    errorCodes.put(task.item.getReferenceId(), task.errorCode);
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            removeTask(task);
                        }
                    };
                    postToMain(r);
                } else if (task.getState() == TaskState.NONE) {
                    l.onError(task.item.getObjectId(), task.item.getReferenceId());
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            removeTask(task);
                        }
                    };
                    postToMain(r);
                }
            }
        }

        // Runs after all listeners have seen the final state, once per change.
        if (task.getState() == TaskState.COMPLETE) {
            notifyCompleted(task);
        } else if (task.getState() == TaskState.CANCELED) {
            notifyCanceled(task);
        }
    }

    /**
     * Streams one track to task.tempFile and always ends by setting a final state. A missing URL
     * gives code 3; connection, HTTP and length problems give code 5. Each failure sends its own
     * analytics event.
     */
    private void downloadFile(DownloadTask task) {
        String url = getStreamUrl(task.item);

        if (url == null) {
            task.updateState(TaskState.ERROR, task.getProgress(), 3);
            reportError(task, "2005");
            return;
        }

        int timeout = 30 * 1000;
        int buffsize = 8 * 1024;
        HttpURLConnection connection = null;
        InputStream is = null;
        BufferedOutputStream out = null;
        // The declared size is the yardstick for both progress and success. For example, 2,000,000
        // of 8,000,000 bytes gives 25, and COMPLETE needs done to equal this number exactly.
        int total = (int) task.item.getSizeBytes(false);
        byte[] buffer = new byte[buffsize];
        int done = 0;
        int retryCount = 0;
        URL _url = null;

        try {
            for (;;) {
                _url = new URL(url);
                connection = (HttpURLConnection) _url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(false);
                connection.setUseCaches(false);
                connection.setAllowUserInteraction(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Connection", "close");
                // The platform's http.agent value with the app's own string appended directly.
                connection.setRequestProperty("User-Agent", System.getProperty("http.agent") +
                        AppUtils.getUserAgent(ForDigaApplication.getInstance()));
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);

                int response = connection.getResponseCode();
                // A 408 reply retries at once with a new connection, three times at most. Any
                // other reply leaves the loop; only 200 opens the file, and every other code ends
                // in the "2008" error below.
                if (response != HttpURLConnection.HTTP_CLIENT_TIMEOUT || retryCount >= 3) {
                    if (response == HttpURLConnection.HTTP_OK) {
                        is = connection.getInputStream();
                        out = new BufferedOutputStream(new FileOutputStream(task.tempFile));
                    }
                    break;
                }
                connection.disconnect();
                retryCount++;
            }

            if (out != null) {
                if (is != null) {
                    // Ends when the stream returns no more bytes or when another thread moves the
                    // state off RUNNING through cancelTask or cancelAll.
                    while (task.getState() == TaskState.RUNNING) {
                        int r = is.read(buffer);
                        if (r <= 0) break;
                        out.write(buffer, 0, r);
                        done += r;
                        task.setProgress((int) (((double) done / (double) total) * 100.0f));
                    }

                    // Cancel path: the stream is closed and nulled so finally does not close it
                    // again, the partial file is deleted, and code 1 selects the canceled message.
                    if (task.getState() == TaskState.CANCELING) {
                        out.close();
                        out = null;
                        task.tempFile.delete();
                        task.updateState(TaskState.CANCELED, task.getProgress(), 1);
                    } else if (done == total) {
                        if (out != null) {
                            try {
                                out.close();
                                out = null;
                            } catch (Exception e) {
                            }
                        }

                        // The audio stream and connection are released before the art request and
                        // set to null, so finally skips them.
                        if (task.item.hasArtworkUrl()) {
                            // disconnect music file
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                }
                                is = null;
                            }
                            if (connection != null) {
                                connection.disconnect();
                                connection = null;
                            }
                            // Download album art
                            downloadArtWorkFile(task);
                        }

                        // Make task complete
                        task.updateState(TaskState.COMPLETE, 100, 0);
                    } else if (done != total) {
                        // Byte count differs from the declared size. out is still open here, so
                        // finally closes it and deletes the partial file.
                        task.updateState(TaskState.ERROR, task.getProgress(), 5);
                        reportError(task, "2006");
                    }
                } else {
                    // Output opened but no input stream, reported separately as 2007.
                    task.updateState(TaskState.ERROR, task.getProgress(), 5);
                    reportError(task, "2007");
                }
            } else {
                // out is only opened on 200, so this covers every other reply, including a fourth
                // 408.
                task.updateState(TaskState.ERROR, task.getProgress(), 5);
                reportError(task, "2008");
            }
        } catch (Exception e) {
            // Covers a malformed URL, connection failures and read or write errors. Any partial
            // file is deleted in finally.
            task.updateState(TaskState.ERROR, task.getProgress(), 5);
            reportError(task, "9999");
        } finally {
            // A still open output means the file is incomplete
            if (out != null) {
                try {
                    out.close();
                    task.tempFile.delete();
                } catch (Exception e) {
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Fetches the album art for a task into task.artWorkFile and returns true only after the whole
     * stream has been copied. Unlike downloadFile it sets no timeouts and does not retry.
     * getDownloadUrl prefers an existing album art URI over the proxied artwork URL.
     */
    private boolean downloadArtWorkFile(DownloadTask task) {
        String url = getDownloadUrl(task.item);

        if (url == null) {
            return false;
        }

        int buffsize = 8 * 1024;
        boolean success = false;
        HttpURLConnection connection = null;
        InputStream is = null;
        BufferedOutputStream out = null;
        byte[] buffer = new byte[buffsize];

        try {
            URL _url = new URL(url);
            connection = (HttpURLConnection) _url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("User-Agent", System.getProperty("http.agent") +
                    AppUtils.getUserAgent(ForDigaApplication.getInstance()));

            int response = connection.getResponseCode();
            is = connection.getInputStream();

            // A non-200 reply leaves before the file is created; finally still closes the stream
            // and connection.
            if (response != HttpURLConnection.HTTP_OK) {
                return false;
            }

            out = new BufferedOutputStream(new FileOutputStream(task.artWorkFile));

            if (is != null) {
                for (;;) {
                    int r = is.read(buffer);
                    if (r <= 0) break;
                    out.write(buffer, 0, r);
                }

                // Set only after the stream is read to its end; an exception during copying leaves
                // it false.
                success = true;
            }
        } catch (Exception e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
                // A partial file must not be taken as album art
                if (!success) task.artWorkFile.delete();
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        return success;
    }

    /**
     * Analytics result 1 marks a finished download.
     */
    private void notifyCompleted(DownloadTask task) {
        AnalyticsTracker.getInstance().trackMusicDownload(task, 1, "");
    }

    /**
     * Worker loop that runs until no PREPARE task is left. Each failed check sets ERROR and moves
     * on; ERROR is not PREPARE, so that task is not picked again. When the queue is empty the
     * service is stopped.
     */
    private void processTaskQueue() {
        for (; ; ) {
            WeakReference<DownloadTask> r;
            synchronized (lock) {
                // findPendingTask locks tasks while lock is held. enqueue takes the two locks in
                // the same order, lock and then tasks.
                r = findPendingTask();
                // Reset under the lock used by enqueue() so the next enqueue() posts a new run.
                if (r == null) started = false;
            }
            if (r == null) break;

            // Called for every task. It can block this worker for up to about five seconds while
            // it waits for the service's listener.
            startDownloadService();

            DownloadTask task = r.get();

            // No resource is selected for the chosen quality. Premium users get code 6 and other
            // users code 7, each with its own quality message.
            if (task.item.hasSelectedItem(false) == false) {
                if (AppPreferences.isPremiumUser() == true) {
                    task.updateState(TaskState.ERROR, 0, 6);
                } else {
                    task.updateState(TaskState.ERROR, 0, 7);
                }
                reportError(task, "2009");
                continue;
            }

            // check for wifi network and permit cellular network before download
            if (!AppPreferences.isAudioDownloadMobile()) {
                // Type 2 is refused unless mobile downloading is allowed, with code 2, the
                // mobile-network message.
                if (NetworkMonitor.getInstance().getNetworkType() == 2) {
                    task.updateState(TaskState.ERROR, 0, 2);
                    reportError(task, "2001");
                    continue;
                }
            }

            // A cancelTask that runs between findPendingTask and this point leaves the task
            // CANCELED, and it is skipped here.
            if (task.getState() == TaskState.PREPARE) {
                // RUNNING comes before the file checks so setProgress accepts updates and
                // getDownloadStatus reports CANCELABLE. Any check below that fails moves it on to
                // ERROR.
                task.updateState(TaskState.RUNNING, 0, 0);
                // Builds base/objectId/[artist/][genre/], with "%2F" turned into "_". For example,
                // base "/d", object "s1", artist "A%2FB" and genre "Rock" give "/d/s1/A_B/Rock/".
                String destDir = task.destDir + "/";
                destDir += task.item.getObjectId() + "/";
                String artistName = task.item.getArtist();
                if (artistName != null && artistName.length() > 0) {
                    artistName = artistName.replace("%2F", "_");
                    destDir += artistName + "/";
                }
                String genreName = task.item.getGenre();
                if (genreName != null && genreName.length() > 0) {
                    genreName = genreName.replace("%2F", "_");
                    destDir += genreName + "/";
                }

                File f = new File(destDir);
                // Checked before mkdirs, so a name that resolves outside the base never creates
                // directories there.
                if (!isWithinDir(task.destDir + "/", f)) {
                    task.updateState(TaskState.ERROR, 0, 3);
                    reportError(task, "2002");
                    continue;
                }
                f.mkdirs();

                if (f.exists() == false || f.isDirectory() == false) {
                    task.updateState(TaskState.ERROR, 0, 3);
                    reportError(task, "2002");
                    continue;
                }

                // Check for enough space
                long freeSpace = f.getFreeSpace();
                long required = 100 * 1024 * 1024 + task.item.getSizeBytes(false);
                if (required >= freeSpace) {
                    task.updateState(TaskState.ERROR, 0, 4);
                    reportError(task, "2003");
                    continue;
                }

                // The file is named after the reference id, with the extension taken from the MIME
                // type. An unknown type gives code 3 and event 2004.
                String trackTitle = task.item.getReferenceId();
                String ext = AudioFormat.extensionForMimeType(
                        task.item.getMimeType(false));
                if (ext == null) {
                    task.updateState(TaskState.ERROR, 0, 3);
                    reportError(task, "2004");
                    continue;
                }

                task.tempFile = new File(destDir + trackTitle + ext);
                if (!isWithinDir(task.destDir + "/", task.tempFile)) {
                    task.updateState(TaskState.ERROR, 0, 3);
                    reportError(task, "2002");
                    continue;
                }

                if (task.item.hasArtworkUrl()) {
                    String artUrl = task.item.getArtworkUrl();
                    // The extension keeps its dot, so "a/b/cover.jpg" gives ".jpg".
                    String artExt = artUrl.substring(artUrl.lastIndexOf("."));
                    // The art file takes the extension of the artwork URL and is named after the
                    // album, or the reference id when there is no album.
                    String artPath = destDir + (task.item.getAlbum() != null ?
                            task.item.getAlbum() : task.item.getReferenceId()) + artExt;
                    task.artWorkFile = new File(artPath);
                    if (!isWithinDir(task.destDir + "/", task.artWorkFile)) {
                        task.updateState(TaskState.ERROR, 0, 3);
                        reportError(task, "2002");
                        continue;
                    }
                }

                // Returns only after the task has reached its final state, so the next loop pass
                // sees it as no longer PREPARE.
                downloadFile(task);
            }
        }

        // Reached once findPendingTask returns null and started has been reset.
        stopDownloadService();
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The separator added
     * to the prefix stops "/d/music2" from matching the base "/d/music". An IOException counts as
     * outside.
     */
    private boolean isWithinDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Analytics result 2 marks a cancel.
     */
    private void notifyCanceled(DownloadTask task) {
        AnalyticsTracker.getInstance().trackMusicDownload(task, 2, "");
    }

    /**
     * Serves the artwork queue from its head. requestArtWork inserts at the head, so the newest
     * request is served first. Bitmaps are cached under objectId_referenceId in the "artwork"
     * space. A cache miss downloads to a temporary file, decodes a scaled bitmap, caches it and
     * deletes the file. Listeners are told only when a bitmap was obtained.
     */
    private void processArtWorkQueue() {
        for (; ; ) {
            ArtWorkRequest request;

            synchronized (artWorkQueue) {
                request = artWorkQueue.poll();
                if (request == null) {
                    // Cleared under the same monitor requestArtWork uses, so a request added after
                    // the last poll always starts a new run.
                    artWorkRunning = false;
                }
            }

            if (request == null) {
                break;
            }

            AudioContent item = request.item;
            WeakReference source = request.reference;

            if (item != null) {
                Bitmap bitmap = null;
                String url = getDownloadUrl(item);

                bitmap = ImageCache.getInstance().getFromMemoryCache(
                        item.getObjectId() + "_" + item.getReferenceId(), "artwork");

                if (bitmap == null) {
                    HttpURLConnection conn = null;
                    InputStream is = null;
                    File tempFile = null;
                    BufferedOutputStream out = null;

                    try {
                        // An album art URI, which is the local file set after a download, is
                        // opened through a plain URLConnection. Otherwise the proxied artwork URL
                        // is fetched over HTTP with 30 s timeouts.
                        if (item.hasAlbumArtUri()) {
                            is = new URL(url).openConnection().getInputStream();
                        } else if (item.hasArtworkUrl()) {
                            conn = (HttpURLConnection) new URL(url).openConnection();
                            conn.setDoInput(true);
                            conn.setDoOutput(false);
                            conn.setUseCaches(false);
                            conn.setAllowUserInteraction(false);
                            conn.setRequestMethod("GET");
                            conn.setRequestProperty("Connection", "close");
                            conn.setConnectTimeout(30 * 1000);
                            conn.setReadTimeout(30 * 1000);

                            conn.getResponseCode();
                            is = conn.getInputStream();
                        }

                        if (is != null) {
                            byte[] buffer = new byte[8192];
                            // The ".jpg" suffix is only a name; BitmapFactory detects the image
                            // format from the file's content.
                            tempFile = File.createTempFile("Ford_", ".jpg",
                                    ForDigaApplication.getInstance().getCacheDir());
                            out = new BufferedOutputStream(
                                    new FileOutputStream(tempFile));

                            for (; ; ) {
                                int r = is.read(buffer);
                                if (r <= 0) break;
                                out.write(buffer, 0, r);
                            }

                            // Closed before decoding so every buffered byte is in the file that
                            // BitmapFactory reads.
                            out.close();
                            bitmap = decodeBitmap(tempFile.getAbsolutePath());
                        }

                        if (bitmap != null) {
                            ImageCache.getInstance().putToMemoryCache(
                                    item.getObjectId() + "_" + item.getReferenceId(), "artwork", bitmap);
                        }
                    } catch (Exception e) {
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                            }
                        }
                        // The temporary file is removed on every path, whether the decode
                        // succeeded or not.
                        if (tempFile != null && tempFile.exists()) tempFile.delete();
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e) {
                            }
                        }
                        if (conn != null) conn.disconnect();
                    }
                }

                // Nothing is sent when the download or decode fails, so listeners simply hear
                // nothing for that item.
                if (bitmap != null) {
                    notifyArtWork(item, source);
                }
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes at a sample
     * size equal to the larger integer ratio of image to screen. For example, 3000x2000 on a
     * 1080x1920 screen gives max(2, 1) = 2, so the bitmap is 1500x1000. BitmapFactory treats a
     * ratio below 1 as 1. Returns null if decoding throws.
     */
    private Bitmap decodeBitmap(String name) {
        Bitmap bitmap = null;

        try {
            synchronized (lock) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true; // Just read size
                BitmapFactory.decodeFile(name, options);
                DisplayMetrics metrics = ForDigaApplication.getInstance().getDisplayMetrics();
                options.inSampleSize = Math.max(options.outWidth / metrics.widthPixels,
                        options.outHeight / metrics.heightPixels);
                options.inJustDecodeBounds = false; // Load the SMALLer bitmap into memory
                bitmap = BitmapFactory.decodeFile(name, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Linear search on object id and reference id together; the first match wins, and null means
     * the track is not queued.
     */
    private DownloadTask findTask(String id, String source) {
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                DownloadTask task = tasks.get(i);
                if (task.item.getObjectId().equals(id) &&
                        task.item.getReferenceId().equals(source)) {
                    return task;
                }
            }
            return null;
        }
    }

    /**
     * On Android 8.0 and later the service starts as a foreground service through the Activity
     * context, and only when one was set; earlier versions use the application. The method then
     * polls once a second for the state listener and gives up after five tries, so it returns
     * after at most about five seconds.
     */
    private void startDownloadService() {
        int timeo = 0;
        Intent intent = new Intent(ForDigaApplication.getInstance(), FordDownloadService.class);
        // Android 8.0 or more
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (context != null) {
                context.startForegroundService(intent);
            }
        } else {
            ForDigaApplication.getInstance().startService(intent);
        }

        // Wait up to five seconds for the service to register its state listener
        while (stateListener == null) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            timeo++;
            if (timeo >= 5) break;
        }
    }

    /**
     * Stops the service through the same context choice that startDownloadService uses.
     */
    private void stopDownloadService() {
        Intent intent = new Intent(ForDigaApplication.getInstance(), FordDownloadService.class);
        // Android 8.0 or more
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (context != null) {
                context.stopService(intent);
            }
        } else {
            ForDigaApplication.getInstance().stopService(intent);
        }
    }

    /**
     * Returns -1 on every path. Items with an unsupported codec and tracks whose stored row has
     * dlcStatus 2 are refused. Otherwise a task with the artist's name is added and announced in
     * PREPARE, and a worker run is posted unless one is active.
     */
    public long enqueue(AudioContent item, AudioContent artist) {
        synchronized (lock) {
            if (item.hasSupportedCodec() == false) {
                return -1;
            }

            String destDir = AppPreferences.getAudioDownloadDir();
            AudioRow row = AudioTable.getAudioRow(
                    item.getObjectId(), item.getReferenceId());

            if (row != null && row.dlcStatus == 2) {
                return -1; // already download completed
            }

            final DownloadTask task = new DownloadTask(-1, item, artist.getArtist(), destDir);
            addTask(task);
            // Announces the PREPARE state with progress 0, so listeners can show the track as
            // queued before the worker starts.
            task.updateState(TaskState.PREPARE, 0, 0);
            // Reset by processTaskQueue under this same lock, so at most one run is posted for
            // each stretch of queued work.
            if (started == false) {
                started = true;
                taskWorker.post(new Runnable() {
                    @Override
                    public void run() {
                        processTaskQueue();
                    }
                });
            }
        }

        return -1;
    }

    /**
     * INVISIBLE unless the codec is supported and a downloadable resource exists. A selected URL
     * means the track is already stored. Otherwise the queued task's state decides, and a track
     * without a task is DOWNLOADABLE.
     */
    public DownloadStatus getDownloadStatus(AudioContent item) {
        if (item.hasSupportedCodec() == false || item.hasDownloadableItem() == false) {
            return DownloadStatus.INVISIBLE;
        }

        // At this point, item has an downloadable resource
        if (item.hasSelectedUrl()) {
            return DownloadStatus.COMPLETE;
        } else {
            DownloadTask task = findTask(item.getObjectId(), item.getReferenceId());
            if (task != null) {
                TaskState state = task.getState();
                if (state == TaskState.NONE || state == TaskState.CANCELED) {
                    return DownloadStatus.DOWNLOADABLE;
                } else if (state == TaskState.PREPARE || state == TaskState.RUNNING) {
                    return DownloadStatus.CANCELABLE;
                } else if (state == TaskState.RUNNING) {
                    return DownloadStatus.CANCELABLE;
                } else if (state == TaskState.CANCELING) {
                    return DownloadStatus.NONCANCELABLE;
                } else if (state == TaskState.COMPLETE) {
                    return DownloadStatus.COMPLETE;
                } else if (state == TaskState.ERROR) {
                    return DownloadStatus.ERROR;
                }
            }
        }

        return DownloadStatus.DOWNLOADABLE;
    }

    /**
     * Codes 1 to 7 pick specific strings; every other value, including 0, keeps the generic
     * download_error text.
     */
    public String getErrorMessage(int errorCode) {
        String message = ForDigaApplication.getInstance().getString(R.string.download_error);

        switch (errorCode) {
            case 1:
                message = ForDigaApplication.getInstance().getString(R.string.download_canceled);
                break;
            case 2:
                message = ForDigaApplication.getInstance().getString(
                        R.string.music_download_error_mobile);
                break;
            case 3:
                message = ForDigaApplication.getInstance().getString(
                        R.string.download_photo_unsupport);
                break;
            case 4:
                message = ForDigaApplication.getInstance().getString(
                        R.string.download_photo_not_enough_space);
                break;
            case 5:
                message = ForDigaApplication.getInstance().getString(
                        R.string.download_music_connect);
                break;
            case 6:
                message = ForDigaApplication.getInstance().getString(
                        R.string.music_error_download_setting_quality);
                break;
            case 7:
                message = ForDigaApplication.getInstance().getString(
                        R.string.music_error_download_setting_quality_induction_premium);
                break;
        }

        return message;
    }

    /**
     * Stored audio file URI for the track, looked up in the audio table.
     */
    public String getDownloadPath(String objectId, String referenceId) {
        return AudioTable.findAudioFileUri(objectId, referenceId);
    }

    /**
     * All downloaded tracks recorded for one object id.
     */
    public ArrayList<AudioContent> getDeviceTracks(String objectId) {
        return AudioTable.getTracksForDevice(objectId);
    }

    /**
     * Anything that is not an Activity is ignored, and the previous value is kept.
     */
    public void setContext(Context context) {
        if (context instanceof Activity) {
            this.context = context;
        }
    }

    /**
     * Items without any art URL are dropped at once. The request goes to the head of the queue,
     * and a processing run is posted only when none is active.
     */
    public synchronized void requestArtWork(AudioContent item, WeakReference source) {
        if (getDownloadUrl(item) == null) return;

        ArtWorkRequest request = new ArtWorkRequest(item, source);
        synchronized (artWorkQueue) {
            artWorkQueue.addFirst(request);

            if (artWorkRunning == false) {
                artWorkRunning = true;
                artWorkThread.post(new Runnable() {
                    @Override
                    public void run() {
                        processArtWorkQueue();
                    }
                });
            }
        }
    }

    /**
     * Duplicate registrations are ignored, so each listener is called once per bitmap.
     */
    public void addArtWorkListener(ArtWorkListener listener) {
        synchronized (artWorkListeners) {
            if (artWorkListeners.contains(listener)) return;
            artWorkListeners.add(listener);
        }
    }

    public void addTask(DownloadTask task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public void addTaskListener(TaskListener listener) {
        synchronized (taskListeners) {
            if (taskListeners.contains(listener) == false) {
                taskListeners.add(listener);
            }
        }
    }

    /**
     * Plain field, written by the service and read from the worker thread in notifyTaskChanged and
     * startDownloadService.
     */
    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    /**
     * Cancels every task and flushes taskWorker's pending messages first. The runnable then passes
     * through taskWorker before it is posted to the main thread.
     */
    public void runInBackground(final Runnable runnable) {
        // Cancel all tasks first
        cancelAll();

        taskWorker.post(new Runnable() {
            @Override
            public void run() {
                postToMain(runnable);
            }
        });
    }

    public String getArtWorkPath(String id, String source) {
        return AudioTable.findThumbnailUri(id, source);
    }

    /**
     * Scans in insertion order and wraps the first PREPARE task in a weak reference; null means
     * the queue has no pending work.
     */
    public WeakReference<DownloadTask> findPendingTask() {
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                DownloadTask task = tasks.get(i);
                if (task.getState() == TaskState.PREPARE) {
                    return new WeakReference<>(task);
                }
            }

            return null;
        }
    }

    /**
     * Album containers stored for one object id.
     */
    public ArrayList<AudioContent> getAlbums(String objectId) {
        return AlbumTable.getAlbumContainers(objectId);
    }

    /**
     * Acts on the first matching task only. PREPARE becomes CANCELED at once with code 1, which
     * also queues its removal; RUNNING becomes CANCELING, and downloadFile's read loop finishes
     * the cancel. Tasks in any other state are left alone.
     */
    public void cancelTask(AudioContent item) {
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                DownloadTask task = tasks.get(i);
                if (task.item.getObjectId().equals(item.getObjectId()) &&
                        task.item.getReferenceId().equals(item.getReferenceId())) {
                    if (task.getState() == TaskState.PREPARE) {
                        task.updateState(TaskState.CANCELED, task.getProgress(), 1);
                    } else if (task.getState() == TaskState.RUNNING) {
                        // set progress variable will update listeners.
                        task.updateState(TaskState.CANCELING, task.getProgress(), 0);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Progress of the track's queued task; with no task, 100 once the track is stored as
     * downloaded and 0 otherwise.
     */
    public int getDownloadProgress(String objectId, String referenceId) {
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                DownloadTask task = tasks.get(i);
                if (task.item.getObjectId().equals(objectId) && task.item.getReferenceId().equals(referenceId)) {
                    return task.getProgress();
                }
            }
        }
        // Without a queued task, the stored row decides: 100 when dlcStatus is 2, otherwise 0.
        AudioRow row = AudioTable.getAudioRow(objectId, referenceId);
        return (row != null && row.dlcStatus == 2) ? 100 : 0;
    }

    public void removeArtWorkListener(ArtWorkListener listener) {
        synchronized (artWorkListeners) {
            if (artWorkListeners.contains(listener)) {
                artWorkListeners.remove(listener);
            }
        }
    }

    /**
     * Usually run on the main thread from the runnables posted by notifyTaskChanged; removing a
     * task that is already gone does nothing.
     */
    public void removeTask(DownloadTask task) {
        try {
            synchronized (tasks) {
                tasks.remove(task);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Removes the listener if present; it is not called for any later change.
     */
    public void removeTaskListener(TaskListener listener) {
        synchronized (taskListeners) {
            taskListeners.remove(listener);
        }
    }

    /**
     * Copies stored metadata of a downloaded track into a new ResourceInfo, formatting the
     * duration and turning the numbers into strings. The bitrate is filled from the row's size
     * field. Returns null when there is no row.
     */
    public ResourceInfo getDownloadInfo(String objectId, String referenceId) {
        DownloadManager dManager = DownloadManager.getInstance();
        AudioRow audioRow = dManager.getTrack(objectId, referenceId);
        ResourceInfo downloadInfo = new ResourceInfo();
        if(audioRow != null){
            downloadInfo.setMimeType(audioRow.mimeType);
            downloadInfo.setDuration(AppUtils.formatDuration(audioRow.duration));
            downloadInfo.setBitrate(String.valueOf(audioRow.size));
            downloadInfo.setBitsPerSample(String.valueOf(audioRow.bitsPerSample));
            downloadInfo.setSampleRate(String.valueOf(audioRow.sampleFrequency));
            downloadInfo.setNrAudioChannels(String.valueOf(audioRow.nrAudioChannels));
        }else {
            downloadInfo = null;
        }
        return downloadInfo;
    }

    /**
     * Artist containers stored for one object id.
     */
    public ArrayList<AudioContent> getArtists(String objectId) {
        return ArtistTable.getArtistContainers(objectId);
    }

    /**
     * Same per-task rule as cancelTask, applied to every task, iterating from the end of the list.
     */
    public void cancelAll() {
        synchronized (tasks) {
            for (int i = tasks.size() - 1; i >= 0; i--) {
                DownloadTask task = tasks.get(i);
                if (task.getState() == TaskState.PREPARE) {
                    task.updateState(TaskState.CANCELED, task.getProgress(), 1);
                } else if (task.getState() == TaskState.RUNNING) {
                    // set progress variable will update listeners.
                    task.updateState(TaskState.CANCELING, task.getProgress(), 0);
                }
            }
        }

        // Flush the pending messages
        taskWorker.flushPending();
    }

    /**
     * Only an ERROR task changes. NONE makes listeners get onError and queues the task's removal,
     * after which getDownloadStatus reports DOWNLOADABLE again.
     */
    public void resetTask(AudioContent item) {
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                DownloadTask task = tasks.get(i);
                if (task.item.getObjectId().equals(item.getObjectId()) &&
                        task.item.getReferenceId().equals(item.getReferenceId())) {
                    if (task.getState() == TaskState.ERROR) {
                        task.updateState(TaskState.NONE, task.getProgress(), 0);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Stored audio row for the track, or whatever the table returns when there is none.
     */
    public AudioRow getTrack(String objectId, String referenceId) {
        return AudioTable.getAudioRow(objectId, referenceId);
    }

    /**
     * A selected local URL is returned unchanged. A playback URL is rewritten to the local proxy
     * as root + session id + ":60014/" + last path segment, so "a/b/track.flac" ends in
     * ":60014/track.flac". Null means there is nothing to fetch.
     */
    public String getStreamUrl(AudioContent item) {
        if (item.hasSelectedUrl()) {
            return item.getSelectedUrl();
        } else if (item.hasPlaybackUrl(false)) {
            String url = item.getPlaybackUrl(false);
            String token = ForDigaApplication.getInstance().getSessionId();
            String port = String.valueOf(60014);
            return HttpdProxyManager.getInstance().getRootUrl() + token + ":" + port + "/" +
                    url.substring(url.lastIndexOf("/") + 1);
        }
        return null;
    }

    /**
     * Creator containers stored for one object id.
     */
    public ArrayList<AudioContent> getCreators(String objectId) {
        return CreatorTable.getCreatorContainers(objectId);
    }

    /**
     * Read without lock, so the value can change right after it is returned.
     */
    public boolean isStarted() {
        return started;
    }

    public String getDownloadUrl(AudioContent item) {
        // Same rules as getStreamUrl(), using the album art URI or the artwork URL.
        if (item.hasAlbumArtUri()) {
            // After a download, updateState sets this to the local thumbnail URI, so stored tracks
            // load their art from disk.
            return item.getAlbumArtUri();
        } else if (item.hasArtworkUrl()) {
            String url = item.getArtworkUrl();
            String token = ForDigaApplication.getInstance().getSessionId();
            String port = String.valueOf(60014);
            return HttpdProxyManager.getInstance().getRootUrl() + token + ":" + port + "/" +
                    url.substring(url.lastIndexOf("/") + 1);
        }

        return null;
    }

    /**
     * Genre containers stored for one object id.
     */
    public ArrayList<AudioContent> getGenres(String objectId) {
        return GenreTable.getGenreContainers(objectId);
    }

    /**
     * Stored tracks of one album for the given object id.
     */
    public ArrayList<AudioContent> getAlbumTracks(String id, String referenceId) {
        return AudioTable.getTracksForAlbum(id, referenceId);
    }

    /**
     * Empties both queues and deletes the whole download directory. The database rows are not
     * touched here.
     */
    public void clearAll() {
        tasks.clear();
        artWorkQueue.clear();
        String folder = AppPreferences.getAudioDownloadDir();
        deleteRecursive(new File(folder));
    }

    /**
     * Stored albums of one artist for the given object id.
     */
    public ArrayList<AudioContent> getArtistAlbums(String id, String referenceId) {
        return AlbumTable.getAlbumsByArtist(id, referenceId);
    }

    /**
     * Forgets every recorded error code, so getErrorCode returns 0 for every source afterwards.
     */
    public void clearErrors() {
        errorCodes.clear();
    }

    /**
     * Works only on local items. It deletes the track's row and audio file, then removes the album
     * and its art once the album has no tracks left. Artist, genre and creator entries are removed
     * once no album refers to them; these ids come from getAuthor, getPublisher and getComposer.
     */
    public void deleteItemFiles(AudioContent item) {
        if (item.isLocal() == false) return;
        String serverid = item.getObjectId();
        String trackid = item.getReferenceId();
        String albumid = item.getAlbum();
        String artistid = item.getAuthor();
        String genreid = item.getPublisher();
        String creatorid = item.getComposer();
        AudioTable.deleteAudio(serverid, trackid);

        String uri = item.getSelectedUrl();
        // Only file: URIs are deleted, using the decoded path of the URI.
        if (uri != null && uri.startsWith("file:")) {
            try {
                URI uri1 = new URI(uri);
                File file = new File(uri1.getPath());
                file.delete();
                item.setSelectedUrl("");
                item.setSelectedItem((ResourceInfo) null);
            } catch (Exception e) {
            }
        }

        ArrayList<AudioContent> result = AudioTable.getTracksForAlbum(
                serverid, albumid);
        // A null result skips the album cleanup, and so does an empty one unless size is exactly
        // 0.
        if (result != null && result.size() == 0) {
            // Delete album id
            long alid = AlbumTable.getAlbumId(serverid, albumid);
            if (alid > 0) {
                AlbumTable.deleteAlbum(serverid, alid);
            }

            // Delete album art
            uri = item.getAlbumArtUri();
            if (uri != null && uri.startsWith("file:")) {
                try {
                    URI uri1 = new URI(uri);
                    File file = new File(uri1.getPath());
                    file.delete();
                    item.setAlbumArtUri("");
                } catch (Exception e) {
                }
            }
        }

        result = AlbumTable.getAlbumsByArtist(serverid, artistid);
        if (result != null && result.size() == 0) {
            // Delete artist id
            long arid = ArtistTable.getArtistId(serverid, artistid);
            if (arid > 0) {
                ArtistTable.deleteArtist(serverid, arid);
            }
        }

        result = AlbumTable.getAlbumsByGenre(serverid, genreid);
        if (result != null && result.size() == 0) {
            // Delete genre id
            long grid = GenreTable.getGenreId(serverid, genreid);
            if (grid > 0) {
                GenreTable.deleteGenre(serverid, grid);
            }
        }

        result = AlbumTable.getAlbumsByCreator(serverid, creatorid);
        if (result != null && result.size() == 0) {
            // Delete creator id
            long cr = CreatorTable.getCreatorId(serverid, creatorid);
            if (cr > 0) {
                CreatorTable.deleteCreator(serverid, cr);
            }
        }
    }

    /**
     * Drops the server's queued tasks and artwork requests, deletes each stored track through
     * deleteItemFiles so its album, artist, genre and creator rows are cleaned up, and finally
     * removes the server's folder.
     */
    public void removeItemsOf(String objectId) {
        // Remove tasks for this server
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (tasks.get(i).item.getObjectId().equals(objectId)) {
                tasks.remove(i);
            }
        }

        // Remove art work items for this server
        for (int i = artWorkQueue.size() - 1; i >= 0; i--) {
            if (artWorkQueue.get(i).item.getObjectId().equals(objectId)) {
                artWorkQueue.remove(i);
            }
        }

        // Delete download database items and its related files if exists
        ArrayList<AudioContent> items = getDeviceTracks(objectId);
        int i = 0;
        while (items != null && i < items.size()) {
            deleteItemFiles(items.get(i));
            i++;
        }

        // Delete the download folder of this server
        String folder = AppPreferences.getAudioDownloadDir() + "/" + objectId + "/";
        deleteRecursive(new File(folder));

    }

    /**
     * For a source with no entry, get returns null and unboxing it throws, which the catch turns
     * into 0.
     */
    public int getErrorCode(String source) {
        try {
            return errorCodes.get(source);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Stored albums of one creator for the given object id.
     */
    public ArrayList<AudioContent> getCreatorAlbums(String id, String referenceId) {
        return AlbumTable.getAlbumsByCreator(id, referenceId);
    }

    /**
     * Stored albums of one genre for the given object id.
     */
    public ArrayList<AudioContent> getGenreAlbums(String id, String referenceId) {
        return AlbumTable.getAlbumsByGenre(id, referenceId);
    }

    /**
     * A null source does nothing. Otherwise the keys are copied to an array first so the map is
     * not changed while its key set is iterated, and the loop stops after the first matching key
     * is removed.
     */
    public void clearError(String source) {
        if (source == null) {
            return;
        }

        Object[] keys_ = errorCodes.keySet().toArray();
        String[] keys = Arrays.asList(keys_).toArray(new String[errorCodes.size()]);

        int i = 0;
        while (i < keys.length) {
            String key = keys[i];
            if (source.equals(key)) {
                errorCodes.remove(key);
                break;
            }
            i++;
        }
    }
}
