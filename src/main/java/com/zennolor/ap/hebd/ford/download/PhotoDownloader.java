/*
 * Manages three background queues for a single shared instance: saving device photos and videos
 * into the public Pictures folder, copying items for sharing or printing, and loading thumbnails
 * into the image cache. Each queue is drained by its own BackgroundHandler. A worker is posted
 * only when a flag shows no drain is active, and each drain loop takes entries until none are
 * left. Every state change goes through a setState method, which fans out to a progress listener
 * and the registered callbacks on the caller's thread, and may remove the entry, scan the saved
 * file into MediaStore or record analytics. Files are fetched through the local proxy URL built
 * from the session id and the resource port. On Android O and later, setContext must have been
 * given an Activity, or the foreground service that accompanies downloads is neither started nor
 * stopped.
 */
package com.zennolor.ap.hebd.ford.download;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.jni.HttpdProxyManager;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.service.FordDownloadPhotoService;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.dokodemodiga.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;

/**
 * Reached only through getInstance. All queues, listener lists and counters live in this one
 * object and are shared by the main thread and the three worker threads.
 */
public class PhotoDownloader {
  /**
   * Maximum number of one-second waits that startDownloadService spends waiting for a progress
   * listener, so a worker blocks for about five seconds at most.
   */
  private static final int RUN_LIMIT = 5;

  /**
   * PREPARE marks a queued entry and RUNNING an active transfer. CANCELING asks the copy loop to
   * stop at its next chunk, and the loop then sets CANCELED. NONE is set by consumeError and makes
   * the photo queue drop the entry.
   */
  public enum DownloadState {
    NONE, PREPARE, RUNNING, COMPLETE, ERROR, CANCELING, CANCELED
  }

  /**
   * Called once a thumbnail for the entry is in the image cache, whether it was already there or
   * was just stored. For batch requests the entry is the parent.
   */
  public interface ContentListener {
    void onContentChanged(DownloadEntry photo);
  }

  /**
   * A single listener that sees every state change of both the photo and the share queue. The
   * label it receives is the title plus the time of day of the start date. startDownloadService
   * waits until one is set.
   */
  public interface ProgressListener {
    void onStateChanged(DownloadState state, String key, String title, int progress);
  }

  /**
   * PREPARE, RUNNING and CANCELING all arrive as onProgress. COMPLETE, CANCELED, NONE and ERROR
   * map to onComplete, onCanceled, onReset and onError.
   */
  public interface PhotoCallback {
    void onProgress(DownloadEntry photo, int progress);

    void onComplete(DownloadEntry photo);

    void onCanceled(DownloadEntry photo);

    void onReset(DownloadEntry photo);

    void onError(DownloadEntry photo, String errorMessage);
  }

  /**
   * Progress here is the percentage of bytes read across the whole share batch, not the percentage
   * of one item.
   */
  public interface ShareListener {
    void onProgress(DownloadEntry photo, int progress);

    void onCompleted(DownloadEntry photo, File targetFile);

    void onFailed(DownloadEntry photo, String errorMessage);

    /**
     * Receives the stored print bucket id for kind 2 batches and null for every other kind.
     */
    void onAllDone(String printBucketId);

    void onCanceled(DownloadEntry photo);

    void onFinished();
  }

  /**
   * Used only by the full-photo network fetch path, fetchThumbnail.
   */
  public interface ThumbnailListener {
    void onThumbnailUpdated(DownloadEntry photo);

    /**
     * The bitmap is recycled as soon as this call returns, so a listener has to copy it or finish
     * drawing it during the call.
     */
    void onThumbnailLoaded(DownloadEntry photo, Bitmap bitmap, int[] size, ImageMetadata metadata);

    void onThumbnailFailed(DownloadEntry photo, String errorMessage);
  }

  /**
   * One entry of the save-to-Pictures queue, identified by the DownloadEntry key. targetFile is
   * set by runPhotoDownloads just before the copy starts.
   */
  public class PhotoDownload {
    DownloadEntry photo;
    String key;
    private int progress;
    private DownloadState state;
    private String errorMessage;
    /**
     * Read by dispatchPhotoState on COMPLETE to pass the saved path to the media scanner.
     */
    private File targetFile;

    public PhotoDownload(String key, final DownloadEntry photo) {
      this.key = key;
      this.photo = photo;
    }

    /**
     * Ignored unless the entry is RUNNING. A late chunk therefore cannot overwrite a CANCELING or
     * CANCELED state set from another thread.
     */
    private void reportProgress(int progress) {
      if (this.state == DownloadState.RUNNING) {
        this.progress = progress;
        dispatchPhotoState(this);
      }
    }

    public DownloadState getState() {
      return state;
    }

    /**
     * Dispatches synchronously on the calling thread. Depending on the new state, the dispatch may
     * remove this entry from photoDownloads.
     */
    public void setState(DownloadState state, int progress, String errorMessage) {
      this.state = state;
      this.progress = progress;
      this.errorMessage = errorMessage;
      dispatchPhotoState(this);
    }

    public int getProgress() {
      return progress;
    }

    public String getErrorMessage() {
      return errorMessage;
    }

    public DownloadEntry getPhoto() {
      return photo;
    }
  }

  /**
   * One entry of the share queue. kind 1 saves into the app's external share folder, kind 2 saves
   * into the public Downloads print folder, and any other kind ends in ERROR.
   */
  public class DownloadTask {
    DownloadEntry photo;
    String key;
    private int progress;
    private DownloadState state;
    private String errorMessage;
    private File targetFile;
    /**
     * Chooses the target folder and decides whether finished items are scanned into MediaStore at
     * the end of the batch.
     */
    private int kind;

    public DownloadTask(DownloadEntry photo, int kind) {
      this.key = photo.getKey();
      this.photo = photo;
      this.kind = kind;
    }

    /**
     * Only the value stored here goes to the progress listener. Share listeners get the batch-wide
     * percentage that dispatchShareState computes from the byte counters.
     */
    private void reportProgress(int progress) {
      if (this.state == DownloadState.RUNNING) {
        this.progress = progress;
        dispatchShareState(this);
      }
    }

    public DownloadState getState() {
      return state;
    }

    /**
     * Dispatches synchronously. A final state can remove this task from downloadTasks and may end
     * the batch.
     */
    public void setState(DownloadState state, int progress, String errorMessage) {
      this.state = state;
      this.progress = progress;
      this.errorMessage = errorMessage;
      dispatchShareState(this);
    }

    public int getProgress() {
      return progress;
    }

    public String getErrorMessage() {
      return errorMessage;
    }

    public DownloadEntry getPhoto() {
      return photo;
    }

    public int getKind() {
      return this.kind;
    }
  }

  /**
   * Maps a MIME type to the file extension used for saved items. MPO is also chosen for 3D
   * resources whatever their MIME type.
   */
  public enum MediaType {
    JPG("image/jpeg", ".jpg"), MPO("image/mpo", ".mpo"), MP4("video/mp4", ".mp4"), MOV(
        "video/quicktime", ".mov"), _3GP("video/3gpp", ".3gp");

    private String mimeType;

    private String extension;

    private MediaType(String mimeType, String extension) {
      this.mimeType = mimeType;
      this.extension = extension;
    }

    public String getMimeType() {
      return mimeType;
    }

    /**
     * Exact, case-sensitive match over all constants; for example, video/quicktime gives .mov. A
     * null or unknown type gives null, which both download loops report as unsupported.
     */
    public static String extensionForMime(String mimeType) {
      if (mimeType == null) {
        return null;
      }
      for (MediaType type : values()) {
        if (type.getMimeType().equals(mimeType)) {
          return type.extension;
        }
      }
      return null;
    }
  }

  /**
   * Created eagerly when the class loads.
   */
  private static PhotoDownloader instance = new PhotoDownloader();

  /**
   * Serialises connects and bitmap decodes across the worker threads. fetchThumbnail holds it for
   * a whole transfer and then calls decodeSampled, which takes it again. This works because Java
   * monitors are reentrant.
   */
  private Object lock = new Object();

  /**
   * Holds only an Activity, and is used only to start and stop the foreground service on Android O
   * and later.
   */
  private Context context = null;

  /**
   * Stays null until setProgressListener is called. startDownloadService polls this field to wait
   * for it.
   */
  private ProgressListener progressListener = null;

  /**
   * Guarded by its own monitor. Entries leave on COMPLETE, CANCELED or NONE. ERROR entries stay
   * until consumeError reads them.
   */
  private LinkedList<PhotoDownload> photoDownloads = new LinkedList<PhotoDownload>();

  /**
   * Set by cancelShareDownloads and cleared by startShareDownloads after its own cancel call. When
   * the share queue empties, it decides between onFinished and onAllDone.
   */
  private boolean cancelled = false;

  private ArrayList<PhotoCallback> photoCallbacks = new ArrayList<PhotoCallback>();

  /**
   * Runs runPhotoDownloads. runAfterCancel also posts onto it.
   */
  private BackgroundHandler contentWorker = new BackgroundHandler("PhotoContentDownload");

  /**
   * True from the first enqueue until runPhotoDownloads finds no PREPARE entry. Apart from
   * isDownloading, it is read and written only under this object's monitor.
   */
  private boolean downloading = false;

  /**
   * New and repeated requests go to the head and poll takes from the head, so the most recent
   * request is served first.
   */
  private LinkedList<ThumbnailRequest> thumbnailQueue = new LinkedList<ThumbnailRequest>();

  // The thumbnail thread walks this list while the main thread adds and removes listeners, so each walk goes over a snapshot.
  private CopyOnWriteArrayList<ContentListener> contentListeners = new CopyOnWriteArrayList<ContentListener>();

  private ArrayList<ThumbnailListener> thumbnailListeners = new ArrayList<ThumbnailListener>();

  private BackgroundHandler thumbnailWorker = new BackgroundHandler("ThumbnailDownload");

  /**
   * Guarded by this object's monitor, so at most one processThumbnailQueue drain is posted at a
   * time.
   */
  private boolean thumbnailRunning = false;

  /**
   * Path and MIME pairs of items completed in a kind 2 batch. It is replaced with a new list at
   * the start of each batch.
   */
  private ArrayList<KeyValue> pendingScans = new ArrayList<KeyValue>();

  /**
   * A concurrent queue, so the share worker can iterate it while the main thread adds or cancels
   * tasks.
   */
  private ConcurrentLinkedQueue<DownloadTask> downloadTasks =
      new ConcurrentLinkedQueue<PhotoDownloader.DownloadTask>();

  private ConcurrentLinkedQueue<ShareListener> shareListeners =
      new ConcurrentLinkedQueue<PhotoDownloader.ShareListener>();

  private BackgroundHandler shareWorker = new BackgroundHandler("ShareContentDownload");

  /**
   * Sum of getBitrate over the batch's non-AVCHD entries. The download code treats this value as a
   * byte count and uses it as the denominator of the batch percentage.
   */
  private long totalBytes = 0;

  /**
   * Bytes read so far across the whole batch, added to by downloadShareItem.
   */
  private long downloadedBytes = 0;

  public static PhotoDownloader getInstance() {
    return instance;
  }

  /**
   * A non-Activity context is ignored, and the previously stored Activity is kept.
   */
  public void setContext(Context context) {
    if (context instanceof Activity) {
      this.context = context;
    }
  }

  /**
   * Returns the first entry whose key matches. A null key throws NullPointerException once the
   * list is not empty.
   */
  public synchronized PhotoDownload findPhotoDownload(String key) {
    synchronized (photoDownloads) {
      for (int i = 0; i < photoDownloads.size(); i++) {
        if (key.equals(photoDownloads.get(i).key)) {
          return photoDownloads.get(i);
        }
      }
    }
    return null;
  }

  /**
   * If the key is already queued, addPhotoDownload keeps the existing entry, but setState still
   * dispatches PREPARE for the new object, which is not in the list.
   */
  public synchronized void enqueuePhotoDownload(final DownloadEntry photo) {
    String key = photo.getKey();
    if (key == null) {
      return;
    }
    PhotoDownload download = new PhotoDownload(key, photo);
    addPhotoDownload(download);
    download.setState(DownloadState.PREPARE, 0, "");
    // A drain that is already running picks up new PREPARE entries itself, so a new post is needed
    // only when none is active.
    if (!downloading) {
      downloading = true;
      contentWorker.post(new Runnable() {
        @Override
        public void run() {
          runPhotoDownloads();
        }
      });
    }
  }

  /**
   * Builds a composite cache key. Each child appends "-" plus its format name, or its id when that
   * is null. Children that have only the full JPEG thumbnail also add "_TEMP". For example, parent
   * P with child A, which has a small thumbnail, and child B, which has only the full one, gives
   * P-A-B_TEMP.
   */
  public synchronized void enqueueBatchDownload(DownloadEntry parent, ArrayList<DownloadEntry> list) {
    String key = parent.getKey();
    if (key == null) {
      return;
    }
    for (int i = 0; i < list.size(); i++) {
      DownloadEntry photo = list.get(i);
      String k = photo.getContent().getFormatName();
      if (k == null) {
        k = photo.getContent().getId();
      }
      if (k == null) {
        continue;
      }
      key += "-" + k;
      // Children with a small thumbnail resource, or with no thumbnail at all, add no suffix.
      if ((photo.getContent().hasSmallThumbnailResource()) || (!photo.getContent().hasThumbnail())) {
        continue;
      }
      key += "_TEMP";
    }
    // An empty list queues nothing, even though the key loop has already run.
    if (list.size() <= 0) {
      return;
    } else {
      ThumbnailRequest request = new ThumbnailRequest(key, parent, list);
      if (!addTaskListenerWithState(request)) {
        return;
      }
      // Starts a drain only if none is active. A running drain will poll the new head itself.
      if (!thumbnailRunning) {
        thumbnailRunning = true;
        thumbnailWorker.post(new Runnable() {
          @Override
          public void run() {
            processThumbnailQueue();
          }
        });
      }
    }
  }

  /**
   * A callback already registered is not added again.
   */
  public void addPhotoCallback(PhotoCallback callback) {
    synchronized (photoCallbacks) {
      if (photoCallbacks.contains(callback)) {
        return;
      }
      photoCallbacks.add(callback);
    }
  }

  public void addThumbnailListener(ThumbnailListener callback) {
    synchronized (thumbnailListeners) {
      if (thumbnailListeners.contains(callback)) {
        return;
      }
      thumbnailListeners.add(callback);
    }
  }

  public void setProgressListener(ProgressListener listener) {
    this.progressListener = listener;
  }

  /**
   * One queued thumbnail job. batch builds a grid from several children, fromNetwork fetches the
   * whole photo through the proxy, and otherwise a single thumbnail URL is loaded into the cache.
   */
  private class ThumbnailRequest {
    String key;
    DownloadEntry photo;
    ArrayList<DownloadEntry> photos = new ArrayList<DownloadEntry>();
    boolean batch = false;
    boolean fromNetwork = false;
    boolean temporary = false;

    /**
     * The caller has already built the composite key. photo is the parent, so content listeners
     * are told about the parent rather than the children.
     */
    public ThumbnailRequest(String key, DownloadEntry photo, ArrayList<DownloadEntry> photos) {
      this.key = key;
      this.batch = true;
      this.photo = photo;
      this.photos = photos;
    }

    public ThumbnailRequest(String key, DownloadEntry photo, boolean fromNetwork) {
      this.key = key;
      this.batch = false;
      this.fromNetwork = fromNetwork;
      this.photo = photo;
      // Network requests keep the plain key and never use the JPEG-resource variant.
      if (fromNetwork) {
        return;
      }
      // When an item has no small thumbnail but does have a full thumbnail, its key gets "_TEMP".
      // That keeps its cache entry apart, and temporary makes getThumbnailUrl use the JPEG
      // resource.
      if ((photo.getContent().hasSmallThumbnailResource()) || (!photo.getContent().hasThumbnail())) {
        return;
      }
      this.key += "_TEMP";
      this.temporary = true;
    }
  }

  /**
   * Puts the request at the head of the thumbnail queue, moving a queued request with the same key
   * and source there instead.
   */
  private boolean addTaskListenerWithState(ThumbnailRequest task) {
    synchronized (thumbnailQueue) {
      // ThumbnailRequest does not override equals, so contains matches only the same object. A
      // fresh request whose key and source are already queued is dropped, and the queued one moves
      // to the head instead. The method always returns true.
      if (!thumbnailQueue.contains(task)) {
        for (int i = 0; i < thumbnailQueue.size(); i++) {
          ThumbnailRequest queued = thumbnailQueue.get(i);
          if (task.key.equals(queued.key) && task.fromNetwork == queued.fromNetwork) {
            thumbnailQueue.remove(queued);
            thumbnailQueue.offerFirst(queued);
            return true;
          }
        }
        thumbnailQueue.offerFirst(task);
        return true;
      }
      // The very same object already in the queue is moved to the head.
      thumbnailQueue.remove(task);
      thumbnailQueue.offerFirst(task);
      return true;
    }
  }

  /**
   * Duplicate listeners are ignored.
   */
  public void addShareListener(ShareListener callback) {
    if (shareListeners.contains(callback)) {
      return;
    }
    shareListeners.add(callback);

  }

  public void addContentListener(ContentListener callback) {
    if (contentListeners.contains(callback)) {
      return;
    }
    contentListeners.add(callback);
  }

  /**
   * First marks every queued photo CANCELED and every running one CANCELING. It then posts to
   * contentWorker, which hands the action to the main thread.
   */
  public void runAfterCancel(final Runnable action) {
    cancelAll();
    contentWorker.post(new Runnable() {
      @Override
      public void run() {
        postToMainThread(action);
      }
    });
  }

  /**
   * Creates a new Handler on the main looper for each call.
   */
  private void postToMainThread(Runnable action) {
    new Handler(Looper.getMainLooper()).post(action);
  }

  /**
   * Returns the input unchanged when rotation is 0 or no rotated bitmap is produced. On success
   * the input is recycled, so callers must use only the returned bitmap; for example, 90 degrees
   * turns 160x120 into 120x160.
   */
  private Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
    if (rotation == 0) {
      return bitmap;
    }
    Matrix matrix = new Matrix();
    matrix.postRotate(rotation);
    Bitmap rotated =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    if (rotated == null) {
      return bitmap;
    }
    bitmap.recycle();
    return rotated;
  }

  /**
   * With forCache false, uses the small thumbnail resource. With forCache true, meaning a
   * temporary request, uses the JPEG resource. The device URL is then rewritten onto the local
   * proxy root.
   */
  private String getThumbnailUrl(DownloadEntry photo, boolean forCache) {
    TvContentItem item = photo.getContent();
    if (item == null) {
      return null;
    }
    ResourceInfo resource = null;
    if (!forCache) {
      if (!item.hasSmallThumbnailResource()) {
        return null;
      }
      resource = item.getSmallThumbnailResource();
    } else if (!item.hasThumbnail()) {
      return null;
    } else {
      resource = item.getJpegResource();
    }
    if (resource == null) {
      return null;
    }
    String url = resource.getUrl();
    String session = ForDigaApplication.getInstance().getSessionId();
    String port = null;
    try {
      port =
          url.substring("http://".length())
              .substring(url.substring("http://".length()).indexOf(":") + 1,
                  url.substring("http://".length()).indexOf("/"));
    } catch (Exception e) {
    }
    if (port == null) {
      return null;
    }
    // Only the last path segment of the device URL is kept. It is appended to proxy root, session
    // id, colon, port and a slash.
    String rootUrl = HttpdProxyManager.getInstance().getRootUrl() + session + ":" + port + "/";
    String fileName = url.substring(url.lastIndexOf("/") + 1);
    return rootUrl + fileName;
  }

  /**
   * Chooses the resource with the same forCache rule as getThumbnailUrl, so the rotation always
   * belongs to the image that was downloaded. The result is parsed as whole degrees by the
   * callers.
   */
  private String getThumbnailRotation(DownloadEntry photo, boolean forCache) {
    TvContentItem item = photo.getContent();
    if (item == null) {
      return null;
    }
    ResourceInfo resource = null;
    if (!forCache) {
      if (!item.hasSmallThumbnailResource()) {
        return null;
      }
      resource = item.getSmallThumbnailResource();
    } else if (!item.hasThumbnail()) {
      return null;
    } else {
      resource = item.getJpegResource();
    }
    if (resource == null) {
      return null;
    }
    return resource.getRotation();
  }

  /**
   * Skips the entry if the same object or any entry with the same key is already listed, so the
   * first entry for a key wins.
   */
  private void addPhotoDownload(PhotoDownload photoDownload) {
    synchronized (photoDownloads) {
      if (photoDownloads.contains(photoDownload)) {
        return;
      }
      for (int i = 0; i < photoDownloads.size(); i++) {
        if (photoDownload.key.equals(photoDownloads.get(i).key)) {
          return;
        }
      }
      photoDownloads.add(photoDownload);
    }
  }

  /**
   * Removes the same object if it is present. Otherwise removes the first entry with an equal key,
   * so a different object with the same key can remove the listed entry.
   */
  private void removePhotoDownload(PhotoDownload photoDownload) {
    synchronized (photoDownloads) {
      if (photoDownloads.contains(photoDownload)) {
        photoDownloads.remove(photoDownload);
        return;
      }
      for (int i = 0; i < photoDownloads.size(); i++) {
        if (photoDownload.key.equals(photoDownloads.get(i).key)) {
          photoDownloads.remove(i);
          return;
        }
      }
    }
  }

  /**
   * DownloadTask does not override equals, so the check matches only the same object.
   */
  private void addTask(DownloadTask task) {
    if (downloadTasks.contains(task)) {
      return;
    }
    downloadTasks.add(task);
  }

  private void removeTask(DownloadTask task) {
    if (downloadTasks.contains(task)) {
      downloadTasks.remove(task);
    }
  }

  /**
   * Cancels the running batch first, which sets cancelled. It then resets the byte counters and
   * clears cancelled. Each entry's getResource(0) is read directly, so an entry without one throws
   * to the caller.
   */
  public synchronized void startShareDownloads(final ArrayList<DownloadEntry> photos, final int kind) {
    cancelShareDownloads();
    pendingScans = new ArrayList<KeyValue>();
    totalBytes = 0;
    downloadedBytes = 0;
    cancelled = false;
    for (DownloadEntry photo : photos) {
      // AVCHD items are left out of both the queue and the byte total.
      if (photo.getContent().getResource(0).isAvcHd()) {
        continue;
      }
      totalBytes += photo.getBitrate();
      enqueueShareItem(photo, kind);
    }
  }

  /**
   * Each item posts its own runShareTasks. Every run takes whatever PREPARE tasks remain, so a
   * later run may find none and only stop the service.
   */
  private synchronized void enqueueShareItem(DownloadEntry photo, int kind) {
    if (photo == null) {
      return;
    }

    DownloadTask task = new DownloadTask(photo, kind);
    addTask(task);
    task.setState(DownloadState.PREPARE, 0, "");

    final int fKind = kind;
    shareWorker.post(new Runnable() {
      public void run() {
        runShareTasks(fKind);
      }
    });
  }

  /**
   * Reports status 0 with an error code. reportCompletion passes 1 and reportCancel passes 2.
   */
  private void reportDownloadError(PhotoDownload download, String errCode) {
    AnalyticsTracker.getInstance().trackPhotoDownload(download, 0, errCode);
  }

  private void reportCompletion(PhotoDownload download) {
    AnalyticsTracker.getInstance().trackPhotoDownload(download, 1, "");
  }

  private void reportCancel(PhotoDownload download) {
    AnalyticsTracker.getInstance().trackPhotoDownload(download, 2, "");
  }

  /**
   * Builds the same proxy rewrite as getThumbnailUrl, but from resource 0, the full file. Any
   * parse failure yields null.
   */
  private String getProxyUrl(DownloadEntry photo) {
    TvContentItem item = photo.getContent();
    if (item == null) {
      return null;
    }
    ResourceInfo info = item.getResource(0);
    if (info == null) {
      return null;
    }

    String url = info.getUrl();

    String session = ForDigaApplication.getInstance().getSessionId();
    String port = null;
    try {
      port =
          url.substring("http://".length())
              .substring(url.substring("http://".length()).indexOf(":") + 1,
                  url.substring("http://".length()).indexOf("/"));
    } catch (Exception e) {}
    if (port == null) {
      return null;
    }
    String rootUrl = HttpdProxyManager.getInstance().getRootUrl() + session + ":" + port + "/";
    String fileName = url.substring(url.lastIndexOf("/") + 1);
    return rootUrl + fileName;
  }

  /**
   * Needs outWidth and outHeight already filled by an earlier decode into the same options.
   */
  public int[] getOrientedSize(int orientation, BitmapFactory.Options options) {
    return getOrientedSize(orientation, new int[] {options.outWidth, options.outHeight});
  }

  /**
   * EXIF orientations 5 to 8 include a quarter turn, so width and height swap; for example,
   * orientation 6 on {4000, 3000} gives {3000, 4000}. Every other value, 0 included, keeps the
   * order. A new array is returned each time.
   */
  public int[] getOrientedSize(int orientation, int[] size) {
    switch (orientation) {
      case 8:
      case 6:
      case 5:
      case 7:
        return new int[] {size[1], size[0]};
    }
    return new int[] {size[0], size[1]};
  }

  /**
   * Returns the matrix that turns an image with the given EXIF orientation upright.
   * 
   * @return the matrix, or null if the orientation needs no change
   */
  public Matrix orientationMatrix(int orientationAttribute) {
    // Created even for orientations that end up returning null.
    Matrix matrix = new Matrix();
    switch (orientationAttribute) {
      // A positive angle turns clockwise in Android's graphics coordinates, so 6 is a quarter turn
      // clockwise.
      case 6:
        matrix.postRotate(90);
        return matrix;

      case 3:
        matrix.postRotate(180);
        return matrix;

      // Orientation 8 is a quarter turn counter-clockwise.
      case 8:
        matrix.postRotate(-90);
        return matrix;

      case 4:
        // flipped vertically
        matrix.postScale(1, -1);
        return matrix;

      case 2:
        // flipped horizontally
        matrix.postScale(-1, 1);
        return matrix;

      // postScale applies after the rotation, so 5 and 7 are a quarter turn followed by a mirror
      // across the horizontal axis.
      case 5:
        matrix.postRotate(-90);
        matrix.postScale(1, -1);
        return matrix;

      case 7:
        matrix.postRotate(90);
        matrix.postScale(1, -1);
        return matrix;

      default:
        return null;
    }
  }

  /**
   * Runs on the thread that called setState. The progress listener is notified first, then each
   * callback under the list's lock. After that come the MediaStore scan and list removal for final
   * states, and analytics last.
   */
  private void dispatchPhotoState(final PhotoDownload download) {
    if (progressListener != null) {
      String title = download.getPhoto().getContent().getTitle();
      // Builds the time-of-day part of the label sent to the progress listener.
      String date = AppUtils.formatTimeOfDay(download.getPhoto().getContent().getStartDate());
      progressListener.onStateChanged(download.getState(), download.key, title + " " + date,
          download.getProgress());
    }
    // The MediaStore scan and the removal from photoDownloads run once per state change, after the
    // callback loop, whether or not any callback is registered.
    synchronized (photoCallbacks) {
      for (PhotoCallback callback : photoCallbacks) {
        // PREPARE, RUNNING and CANCELING all reach callbacks as progress. A queued entry therefore
        // shows 0 and a canceling entry keeps its last value.
        if (download.getState() == DownloadState.PREPARE) {
          callback.onProgress(download.photo, download.getProgress());
        } else if (download.getState() == DownloadState.RUNNING) {
          callback.onProgress(download.photo, download.getProgress());
        } else if (download.getState() == DownloadState.COMPLETE) {
          callback.onComplete(download.photo);
        } else if (download.getState() == DownloadState.CANCELING) {
          callback.onProgress(download.photo, download.getProgress());
        } else if (download.getState() == DownloadState.CANCELED) {
          callback.onCanceled(download.photo);
        } else if (download.getState() == DownloadState.NONE) {
          callback.onReset(download.photo);
        } else if (download.getState() == DownloadState.ERROR) {
          // A null or empty error message is replaced by the generic download failure string.
          String errMsg = download.getErrorMessage();
          if (errMsg == null || errMsg.isEmpty()) {
            errMsg = ForDigaApplication.getInstance().getString(R.string.download_photo_other);
          }
          callback.onError(download.photo, errMsg);
        }
      }
    }
    // targetFile was set by runPhotoDownloads before the copy, so it is present whenever COMPLETE
    // is reached here.
    if (download.getState() == DownloadState.COMPLETE) {
      // add photo item to MediaStore
      ForDigaApplication.getInstance().scanFile(download.targetFile.getAbsolutePath(),
          download.photo.getContent().getMimeType(),
          new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
              try {
                // The content's start date, in milliseconds since the epoch, becomes the
                // MediaStore datetaken value.
                long time = download.photo.getContent().getStartDate().getTime();
                ContentResolver resolver = ForDigaApplication.getInstance()
                    .getContentResolver();
                // A null cursor or a failure while recording the row is skipped, and datetaken is
                // still set. The saved file is left in place.
                Cursor c = resolver.query(uri, null, null, null, null);
                if (c != null) {
                  try {
                    if (c.moveToFirst()) {
                      // Stores the new MediaStore _id together with the selected device's cache id
                      // in DownloadDatabase2.
                      DownloadDatabase2.insertRecord(c.getLong(c.getColumnIndexOrThrow("_id")),
                          DeviceHistory.getSelectedDevice().getCacheId());
                    }
                  } catch (Exception e) {
                    // do nothing
                  } finally {
                    c.close();
                  }
                }
                ContentValues values = new ContentValues();
                values.put("datetaken", time);
                resolver.update(uri, values, null, null);
              } catch (Exception e) {
                // do nothing
              }
            }
          });
      // The cast is a no-op, since the parameter is already a PhotoDownload.
      removePhotoDownload((PhotoDownload) download);
    } else if (download.getState() == DownloadState.CANCELED
        || download.getState() == DownloadState.NONE) {
      removePhotoDownload((PhotoDownload) download);
    }
    // Analytics run after the list update. ERROR is reported by the download code itself, with its
    // own code.
    if (download.getState() == DownloadState.COMPLETE) {
      reportCompletion(download);
    } else if (download.getState() == DownloadState.CANCELED) {
      reportCancel(download);
    }
  }

  /**
   * Mirrors dispatchPhotoState for the share queue. It also decides when the whole batch has ended
   * and whether a kind 2 batch is scanned first.
   */
  private void dispatchShareState(DownloadTask download) {
    if (progressListener != null) {
      String title = download.getPhoto().getContent().getTitle();
      String date = AppUtils.formatTimeOfDay(download.getPhoto().getContent().getStartDate());
      progressListener.onStateChanged(download.getState(), download.key, title + " " + date,
          download.getProgress());
    }
    // Percentage of the batch read so far; for example, 2,000,000 of 8,000,000 bytes gives 25.
    // With totalBytes at 0, 0/0 is NaN and casts to 0.
    int progress = (int) ((double) downloadedBytes / (double) totalBytes * 100d);
    boolean done = false;
    // done is set only inside this loop. With no share listener registered, a finished task stays
    // in downloadTasks.
    for (ShareListener listener : shareListeners) {
      if (download.getState() == DownloadState.PREPARE) {
        listener.onProgress(download.photo, progress);
      } else if (download.getState() == DownloadState.RUNNING) {
        listener.onProgress(download.photo, progress);
      } else if (download.getState() == DownloadState.COMPLETE) {
        listener.onCompleted(download.photo, download.targetFile);
        done = true;
      } else if (download.getState() == DownloadState.CANCELING) {
        listener.onProgress(download.photo, progress);
      } else if (download.getState() == DownloadState.CANCELED) {
        listener.onCanceled(download.photo);
        done = true;
      } else if (download.getState() == DownloadState.NONE) {
        // NONE sends no listener callback but still ends the task.
        done = true;
      } else if (download.getState() == DownloadState.ERROR) {
        String errMsg = download.getErrorMessage();
        if (errMsg == null || errMsg.isEmpty()) {
          errMsg = ForDigaApplication.getInstance().getString(R.string.download_photo_other);
        }
        listener.onFailed(download.photo, errMsg);
        done = true;
      }
    }
    if (done) {
      removeTask((DownloadTask) download);

      // Only kind 2 collects finished files for a MediaStore scan before announcing the end of the
      // batch.
      if (2 == download.kind) {
        if (DownloadState.COMPLETE == download.getState()) {
          String path = download.targetFile.getAbsolutePath();
          String mime = download.photo.getContent().getMimeType();
          // Only COMPLETE tasks are scanned. Canceled and failed ones add nothing.
          pendingScans.add(new KeyValue(path, mime));
        }

        // The batch has ended once no task of any state is left in the queue.
        if (downloadTasks.isEmpty()) {

          // A canceled batch, or one with no completed file, skips the scan and goes straight to
          // the listener loop.
          if (!cancelled && pendingScans.size() > 0) {
            // Counts down once per scanned path. A null uri counts down without updating the
            // stored bucket id.
            final CountDownLatch latch = new CountDownLatch(pendingScans.size());
            ForDigaApplication.getInstance().scanFiles(pendingScans,
                new MediaScannerConnection.OnScanCompletedListener() {
                  @Override
                  public void onScanCompleted(String path, Uri uri) {
                    if (uri == null) {
                      latch.countDown();
                      return;
                    }
                    String bucketid = null;
                    // Looks for the scanned file's row in the bucket named after the print folder
                    // and reads that bucket's id.
                    Cursor cursor =
                        ForDigaApplication.getInstance().getContentResolver()
                            .query(uri, null, "bucket_display_name = ?",
                                new String[] {ForDigaApplication.getInstance().getString(
                                        R.string.app_name_print_dir)}, null);
                    if (cursor != null) {
                      try {
                        if (cursor.moveToFirst()) {
                          do {
                            bucketid =
                                cursor.getString(cursor.getColumnIndexOrThrow("bucket_id"));
                          } while (bucketid == null);
                        }
                      } catch (Exception e) {
                        // do nothing
                      } finally {
                        cursor.close();
                      }

                    }
                    // Stores whatever was found. A null result also overwrites the earlier value.
                    AppPreferences.setPrintBucketId(bucketid);
                    latch.countDown();
                  }
                });
            try {
              // Waits at most ten seconds. On timeout or interrupt, onAllDone reads whatever
              // bucket id has been stored by then.
              latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
              // interrupted
            }
          }
          // A canceled batch gets onFinished. Otherwise each listener gets onAllDone with the
          // stored print bucket id.
          for (ShareListener listener : shareListeners) {
            if (cancelled) {
              listener.onFinished();
            } else {
              listener.onAllDone(AppPreferences.getPrintBucketId());
            }
          }
        }
      } else {
        // Kinds other than 2 end with onAllDone(null), or with onFinished when the batch was
        // canceled.
        if (downloadTasks.isEmpty()) {
          for (ShareListener listener : shareListeners) {
            if (cancelled) {
              listener.onFinished();
            } else {
              listener.onAllDone(null);
            }
          }
        }
      }
    }
  }

  /**
   * Passes request.photo, which for a batch request is the parent entry.
   */
  private void notifyContentListeners(ThumbnailRequest request) {
    final DownloadEntry photo = request.photo;
    for (ContentListener listener : contentListeners) {
      listener.onContentChanged(photo);
    }
  }

  /**
   * Sent by fetchThumbnail when a non-empty file could not be decoded, so no bitmap is attached.
   */
  private void notifyThumbnailListeners(ThumbnailRequest request) {
    DownloadEntry photo = request.photo;
    synchronized (thumbnailListeners) {
      for (ThumbnailListener listener : thumbnailListeners) {
        listener.onThumbnailUpdated(photo);
      }
    }
  }

  /**
   * Passes the upright size, with width and height swapped for quarter-turn orientations, and the
   * parsed metadata, which may be null.
   */
  private void notifyThumbnailListenerSuccess(ThumbnailRequest request, Bitmap bitmap,
      int[] size, ImageMetadata metadata) {
    DownloadEntry photo = request.photo;
    synchronized (thumbnailListeners) {
      for (ThumbnailListener listener : thumbnailListeners) {
        listener.onThumbnailLoaded(photo, bitmap, size, metadata);
      }
    }
  }

  private void notifyThumbnailListenerFailure(ThumbnailRequest request, String errMsg) {
    DownloadEntry photo = request.photo;
    synchronized (thumbnailListeners) {
      for (ThumbnailListener listener : thumbnailListeners) {
        listener.onThumbnailFailed(photo, errMsg);
      }
    }
  }

  /**
   * Fetches the whole photo through the proxy and hands a scaled, upright bitmap to the thumbnail
   * listeners.
   */
  private void fetchThumbnail(ThumbnailRequest request) {
    // prepare URL
    String proxied = getProxyUrl(request.photo);

    // Without a proxy URL the request ends silently, and no listener is told.
    if (proxied == null) {
      return;
    }
    // 512 KiB read buffer.
    byte[] buffer = new byte[512 * 1024];
    long size;
    try {
      // getBitrate is taken as the expected byte count. An unparsable value fails the request
      // before any connection is made.
      size = Long.parseLong(request.photo.getContent().getResource(0).getBitrate());
    } catch (Exception e) {
      notifyThumbnailListenerFailure(request,
          ForDigaApplication.getInstance().getString(R.string.error_message_mobile_and_device_err));
      return;
    }

    // The lock is held for the whole transfer, so connects from the other workers wait until this
    // fetch ends.
    synchronized (lock) {
      HttpURLConnection connection = null;
      File temp = null;
      try {
        URL url = new URL(proxied);
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Connection", "close");

        InputStream inputStream = connection.getInputStream();
        if (inputStream != null) {
          // save a copy of the photo
          temp =
              File.createTempFile("Ford_",
                  ".jpg", ForDigaApplication.getInstance().getCacheDir());

          BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
          long total = 0;
          try {
            while (true) {
              int readCount = inputStream.read(buffer);
              if (readCount <= 0) {
                break;
              }
              out.write(buffer, 0, readCount);
              total += readCount;
            }
          } finally {
            out.close();
          }
          inputStream.close();

          // Only a copy of exactly the expected length is decoded. A short or long copy falls
          // through to the failure report after the finally block.
          if (total == size) {
            int orientation = 0;
            Matrix matrix = null;
            ImageMetadata metadata = null;
            try {
              // Metadata is read with Commons Imaging. Non-JPEG metadata, or a failure here,
              // leaves orientation 0 and the matrix null.
              metadata = org.apache.commons.imaging.Imaging.getMetadata(new File(temp.getAbsolutePath()));
              if (metadata != null && metadata instanceof org.apache.commons.imaging.formats.jpeg.JpegImageMetadata) {
                org.apache.commons.imaging.formats.tiff.TiffField directory = ((org.apache.commons.imaging.formats.jpeg.JpegImageMetadata) metadata).findEXIFValueWithExactMatch(TiffTagConstants.TIFF_TAG_ORIENTATION);

                if (directory != null) {
                  orientation = directory.getIntValue();

                  matrix = orientationMatrix(orientation);
                }
              }
            } catch (Exception e) {
              // do nothing
            }
            // Decoding with default options fills outWidth and outHeight for the size calculation.
            BitmapFactory.Options options = new BitmapFactory.Options();
            BitmapFactory.decodeFile(temp.getAbsolutePath(), options);
            // Size of the picture after it is turned upright, used both for sampling and for the
            // success callback.
            int[] orientedSize = getOrientedSize(orientation, options);
            Bitmap bitmap = decodeSampled(temp.getAbsolutePath(), orientedSize);
            // A failed decode of a non-empty file sends onThumbnailUpdated and returns. The
            // finally block still deletes the copy.
            if (bitmap == null) {
              if (temp.length() > 0) {
                notifyThumbnailListeners(request);
                return;
              }
            } else {
              // rotate the picture if needed
              if (matrix != null) {
                Bitmap rotated =
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        matrix, true);
                if (rotated != null) {
                  bitmap.recycle();
                  bitmap = rotated;
                }
              }
              notifyThumbnailListenerSuccess(request, bitmap, orientedSize, metadata);

              // Recycled right after the listeners return, and System.gc is requested.
              bitmap.recycle();
              System.gc();
              return;
            }
          }
        }
      } catch (Exception e) {
        // reported below
      } finally {
        if (temp != null && temp.exists()) {
          temp.delete();
        }
        if (connection != null) {
          connection.disconnect();
        }
      }
      // Reached by every path that did not return: a size mismatch, a null stream, an empty
      // undecodable file, or any exception.
      notifyThumbnailListenerFailure(request,
          ForDigaApplication.getInstance().getString(R.string.error_message_mobile_and_device_err));
    }
  }

  /**
   * First pass reads only the bounds. The second pass decodes with inSampleSize set to the larger
   * of the integer ratios of target size to screen size. For example, 3000x4000 on a 1080x1920
   * screen gives max(2, 2) = 2. A ratio of 0, from a picture smaller than the screen, is treated
   * by BitmapFactory as 1. Returns null on any exception.
   */
  private Bitmap decodeSampled(String pathName, int[] targetSize) {
    Bitmap bitmap = null;
    try {
      synchronized (lock) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        DisplayMetrics metrics = ForDigaApplication.getInstance().getDisplayMetrics();
        int scaleWidth = targetSize[0] / metrics.widthPixels;
        int scaleHeight = targetSize[1] / metrics.heightPixels;
        options.inSampleSize = Math.max(scaleWidth, scaleHeight);

        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(pathName, options);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  /**
   * Holds the lock for the connect and the full decode, with 30-second connect and read timeouts.
   * An error status makes getInputStream throw, and any failure returns null.
   */
  private Bitmap downloadBitmap(String address) {
    InputStream input = null;
    HttpURLConnection connection = null;
    Bitmap bitmap = null;
    try {
      synchronized (lock) {
        connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Connection", "close");
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.getResponseCode();
        input = connection.getInputStream();
        bitmap = BitmapFactory.decodeStream(input);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (Exception e) {
        }
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
    return bitmap;
  }

  /**
   * Drops only the queued requests. One already being processed continues.
   */
  private void clearThumbnailQueue() {
    synchronized (thumbnailQueue) {
      thumbnailQueue.clear();
    }
  }

  /**
   * The empty check and the reset of thumbnailRunning happen under this object's monitor. The
   * synchronized enqueue methods test that flag under the same monitor, so a request added just as
   * the queue empties still gets a new drain.
   */
  private void processThumbnailQueue() {
    while (true) {
      ThumbnailRequest request = null;
      synchronized (this) {
        synchronized (thumbnailQueue) {
          request = thumbnailQueue.poll();
        }
        if (request == null) {
          thumbnailRunning = false;
          return;
        }
      }
      // Network requests skip the cache lookup and always fetch the full photo.
      if (request.fromNetwork) {
        fetchThumbnail(request);
      } else {
        // A cache hit only notifies content listeners, and nothing is downloaded.
        Bitmap cached = ImageCache.getInstance().getBitmap(request.key, "thumbnail");
        if (cached != null) {
          notifyContentListeners(request);
        } else {
          if (request.batch) {
            buildThumbnailGrid(request);
          } else {
            loadThumbnail(request);
          }
        }
      }
    }
  }

  /**
   * Puts the request at the head of the thumbnail queue, moving a queued request with the same key
   * and source there instead.
   */
  private boolean promoteThumbnailKey(ThumbnailRequest request) {
    synchronized (thumbnailQueue) {
      if (!thumbnailQueue.contains(request)) {
        for (int i = 0; i < thumbnailQueue.size(); i++) {
          ThumbnailRequest task = thumbnailQueue.get(i);
          // Matches only requests from the same source, so a network request and a cache request
          // for one key can both be queued.
          if (request.key.equals(task.key) && request.fromNetwork == task.fromNetwork) {
            thumbnailQueue.remove(task);
            thumbnailQueue.offerFirst(task);
            return true;
          }
        }
        thumbnailQueue.offerFirst(request);
        return true;
      }
      thumbnailQueue.remove(request);
      thumbnailQueue.offerFirst(request);
      return true;
    }
  }

  /**
   * For each child, uses the same "_TEMP" rule as the single-request constructor. Each thumbnail
   * is taken from the cache, or else downloaded, turned upright and cached. Up to four are then
   * combined into one grid bitmap, stored under the request's composite key.
   */
  private void buildThumbnailGrid(ThumbnailRequest request) {
    ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
    for (int i = 0; i < request.photos.size(); i++) {
      DownloadEntry entry = request.photos.get(i);
      String key = entry.getKey();
      boolean temporary;
      if (entry.getContent().hasSmallThumbnailResource() || !entry.getContent().hasThumbnail()) {
        temporary = false;
      } else {
        key = key + "_TEMP";
        temporary = true;
      }
      String url = getThumbnailUrl(entry, temporary);
      if (url == null) {
        continue;
      }
      // The per-child key matches the one a single request would use, so grid building and single
      // thumbnails share cache entries.
      Bitmap thumbnail = ImageCache.getInstance().getBitmap(key, "thumbnail");
      if (thumbnail == null) {
        thumbnail = downloadBitmap(url);
        if (thumbnail == null) {
          continue;
        }
        String rotation = getThumbnailRotation(entry, temporary);
        if (rotation != null) {
          int degrees = 0;
          try {
            // An unparsable rotation counts as 0 degrees and leaves the bitmap as it is.
            degrees = Integer.parseInt(rotation);
          } catch (Exception e) {
          }
          if (degrees != 0) {
            thumbnail = rotateBitmap(thumbnail, degrees);
          }
        }
        ImageCache.getInstance().putToMemoryCache(key, "thumbnail", thumbnail);
        ImageCache.getInstance().saveToDiskCache(key, "thumbnail", thumbnail);
      }
      thumbnails.add(thumbnail);
      // the grid holds at most four thumbnails
      if (thumbnails.size() >= 4) {
        break;
      }
    }
    // If every child was skipped, or combining failed, nothing is cached and no listener is told.
    if (thumbnails.size() > 0) {
      Bitmap grid = AppUtils.combineBitmaps(thumbnails);
      if (grid != null) {
        ImageCache.getInstance().putToMemoryCache(request.key, "thumbnail", grid);
        ImageCache.getInstance().saveToDiskCache(request.key, "thumbnail", grid);
        notifyContentListeners(request);
      }
    }
  }

  /**
   * A missing URL or a failed download ends silently, without caching or notifying.
   */
  private void loadThumbnail(ThumbnailRequest thumbRequest) {
    String url = getThumbnailUrl(thumbRequest.photo, thumbRequest.temporary);
    if (url == null) {
      return;
    }
    Bitmap frame = downloadBitmap(url);
    if (frame != null) {
      String rotation = getThumbnailRotation(thumbRequest.photo, thumbRequest.temporary);
      if (rotation != null) {
        int degrees = 0;
        try {
          degrees = Integer.parseInt(rotation);
        } catch (Exception e) {
        }
        if (degrees != 0) {
          frame = rotateBitmap(frame, degrees);
        }
      }
      ImageCache.getInstance().putToMemoryCache(thumbRequest.key, "thumbnail", frame);
      ImageCache.getInstance().saveToDiskCache(thumbRequest.key, "thumbnail", frame);
      notifyContentListeners(thumbRequest);
    }
  }

  /**
   * Takes PREPARE entries one at a time and sets each to RUNNING. It then checks storage, folder,
   * format, free space and the file index, each failure ending as ERROR with its own analytics
   * code, and finally copies the file. The next number in the index is stored before the copy
   * starts.
   */
  private void runPhotoDownloads() {
    PhotoDownload download = null;

    while ((download = nextPendingPhoto()) != null) {
      // Returns at once when the service is already running, so only the first entry can block on
      // the listener wait.
      startDownloadService();
      // Set before the checks, so a failed check moves the entry from RUNNING to ERROR.
      download.setState(DownloadState.RUNNING, 0, "");
      String state = Environment.getExternalStorageState();
      // check media mounted
      if (!Environment.MEDIA_MOUNTED.equals(state)) {
        download.setState(DownloadState.ERROR, 0, ForDigaApplication.getInstance().getString(
                R.string.download_photo_not_found_storage));
        reportDownloadError(download, "3001");
        continue;
      }

      File picsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      picsDir.mkdirs();
      String picDir = picsDir.toString() + "/";
      picDir += "/";
      picDir += (ForDigaApplication.getInstance().getString(R.string.app_name) + "/");
      final File destDir = new File(picDir);
      destDir.mkdirs();
      if (!destDir.exists() || !destDir.isDirectory()) {
        download.setState(DownloadState.ERROR, 0, ForDigaApplication.getInstance().getString(
                R.string.download_photo_not_found_storage));
        reportDownloadError(download, "3002");
        continue;
      }
      // Free space of the volume that holds the destination folder.
      long freeSpace = destDir.getFreeSpace();
      ResourceInfo resource;
      try {
        resource = download.photo.getContent().getResource(0);
        if (resource.isAvcHd()) {
          String errMsg =
              ForDigaApplication.getInstance().getString(R.string.download_photo_isavchd);
          download.setState(DownloadState.ERROR, 0, errMsg);
          reportDownloadError(download, "3003");
          continue;
        }
        // Requires at least 100 MiB to remain after the copy. For a 20,000,000-byte file, free
        // space must exceed 124,857,600 bytes.
        long bitrate = Long.parseLong(resource.getBitrate());
        // make sure there is 100MB left after download
        if ((bitrate + 100 * 1024 * 1024) >= freeSpace) {
          download.setState(DownloadState.ERROR, 0, ForDigaApplication.getInstance().getString(
                  R.string.download_photo_not_enough_space));
          reportDownloadError(download, "3004");
          continue;
        }
      } catch (Exception e1) {
        download.setState(DownloadState.ERROR, 0, ForDigaApplication.getInstance().getString(
                R.string.download_photo_unsupport));
        reportDownloadError(download, "9999");
        continue;
      }

      // .INDEX holds the number for the next saved file. Without the file, numbering starts at 0.
      String indexPath = picDir + ".INDEX";
      File indexFile = new File(indexPath);
      long index = 0;
      if (indexFile.exists()) {
        FileReader fr = null;
        BufferedReader br = null;
        try {
          fr = new FileReader(indexFile);
          br = new BufferedReader(fr);
          String temp = br.readLine();
          try {
            // An empty file makes readLine return null, which Long.valueOf rejects, so it also
            // takes the fallback below.
            index = Long.valueOf(temp);
          } catch (Exception e) {
            // the index is unreadable: continue after the highest numbered file
            FileFilter fileFilter = new FileFilter() {
              @Override
              public boolean accept(File file) {
                try {
                  // Accepts names that are exactly ten digits, or ten digits followed by a dot, as
                  // written by this method.
                  Pattern pattern = Pattern.compile("^[0-9]{10}$|^[0-9]{10}\\.");
                  Matcher matcher = pattern.matcher(file.getName());
                  return matcher.find();
                } catch (Exception e) {
                  return false;
                }
              }
            };
            ArrayList<File> fileList = new ArrayList<File>();
            // If the folder cannot be listed, the exception reaches the outer catch and the entry
            // fails with an unreadable index.
            for (int i = 0; i < destDir.listFiles(fileFilter).length; i++) {
              fileList.add(destDir.listFiles(fileFilter)[i]);
            }
            // descend sorting
            Collections.sort(fileList);
            Collections.reverse(fileList);
            if (!fileList.isEmpty()) {
              // The names sort as text, and the ten-digit padding makes that the numeric order, so
              // after reversing, the first entry is the highest; 0000000007.mpo gives index 8.
              // With no matching file, numbering starts again at 0.
              index = Long.valueOf((fileList.get(0).getName()).substring(0, 10)) + 1;
            } else {
              index = 0;
            }
          }
        } catch (Exception e) {
          // A failure reading the file sets -1, which the check below reports as unsupported.
          index = -1;
        } finally {
          try {
            if (br != null) {
              br.close();
            }
          } catch (Exception e) {
          }

          try {
            if (fr != null) {
              fr.close();
            }
          } catch (Exception e) {
          }
        }
      }
      if (index < 0) {
        download.setState(DownloadState.ERROR, 0, ForDigaApplication.getInstance().getString(
                R.string.download_photo_unsupport));
        reportDownloadError(download, "3005");
        continue;
      }
      String mimeType = resource.getMimeType();
      String extension = MediaType.extensionForMime(mimeType);
      if (extension == null) {
        download.setState(DownloadState.ERROR, 0, ForDigaApplication.getInstance().getString(
                R.string.download_photo_unsupport));
        reportDownloadError(download, "3006");
        continue;
      }

      // 3D pictures are saved as .mpo
      boolean is3D = resource.is3D();
      if (is3D) {
        extension = MediaType.MPO.extension;
      }

      // Zero-padded to ten digits; for example, index 42 with .jpg gives 0000000042.jpg.
      String name = String.format("%010d", index) + extension;
      download.targetFile = new File(picDir + name);
      // The incremented number is written to a separate .TEMP file and then renamed onto .INDEX,
      // replacing it by rename rather than rewriting it in place. The number is used up even if
      // the copy later fails.
      index++;
      String tempPath = picDir + ".TEMP" + String.format("%010d", index);
      File tempFile = new File(tempPath);
      FileWriter fw = null;
      BufferedWriter bw = null;
      try {
        fw = new FileWriter(tempFile);
        bw = new BufferedWriter(fw);
        String temp = "" + index;
        bw.write(temp);

      } catch (Exception e) {
        // do nothing
      } finally {
        if (bw != null)
          try {
            bw.close();
          } catch (Exception e) {
          }
        if (fw != null)
          try {
            fw.close();
          } catch (Exception e) {
          }
      }
      tempFile.renameTo(indexFile);

      // downloadPhoto sets the final state itself: COMPLETE, CANCELED or ERROR.
      downloadPhoto(download);

    }

    // Stops the service once this drain finds nothing left. A new enqueue starts it again.
    stopDownloadService();

    synchronized (this) {
      // An entry queued after the loop found none is taken by a new run.
      if (nextPendingPhoto() != null) {
        contentWorker.post(new Runnable() {
          @Override
          public void run() {
            runPhotoDownloads();
          }
        });
        return;
      }
      // Cleared under the same monitor that enqueuePhotoDownload holds, so an enqueue either sees
      // the flag still set or sees it cleared and posts a new run.
      downloading = false;
    }
  }

  /**
   * Streams the proxy URL into targetFile while the entry stays RUNNING. It ends in COMPLETE only
   * when exactly the expected byte count arrived. Each error path gets its own analytics code, and
   * a partial file is deleted.
   */
  private void downloadPhoto(PhotoDownload download) {
    byte[] buffer = new byte[512 * 1024];
    InputStream input = null;
    HttpURLConnection connection = null;
    try {
      String proxied = getProxyUrl(download.photo);
      if (proxied == null) {
        download.setState(DownloadState.ERROR, download.getProgress(),
            ForDigaApplication.getInstance().getString(R.string.download_photo_unsupport));
        reportDownloadError(download, "3007");
        return;
      }
      // A size that cannot be parsed throws to the outer catch, which reports code 9999.
      long size = Long.parseLong(download.photo.getContent().getResource(0).getBitrate());
      int retryCount = 0;
      int responseCode;
      while (true) {
        connection = (HttpURLConnection) new URL(proxied).openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("User-Agent",
            System.getProperty("http.agent")
                + AppUtils.getUserAgentSuffix(ForDigaApplication.getInstance()));
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        AppUtils.prepareConnection();
        // Only connect and stream setup are under the lock. Reading the body happens outside it.
        synchronized (lock) {
          connection.connect();
          responseCode = connection.getResponseCode();
          input = connection.getInputStream();
        }
        // request timeout: connect again
        if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
          retryCount++;
          continue;
        }
        break;
      }
      // A 4xx or 5xx reply already made getInputStream throw, so the non-200 branch below sees
      // only other codes.
      if (responseCode == HttpURLConnection.HTTP_OK) {
        BufferedOutputStream out =
            new BufferedOutputStream(new FileOutputStream(download.targetFile));
        try {
          long total = 0;
          if (input != null) {
            // Ends early when another thread changes the state to CANCELING, checked after each
            // chunk.
            while (download.state == DownloadState.RUNNING) {
              int readCount = input.read(buffer);
              if (readCount <= 0) {
                break;
              }
              out.write(buffer, 0, readCount);
              total += readCount;
              // Per-file percentage; for example, 1,048,576 of 4,194,304 bytes gives 25.
              download.reportProgress((int) ((double) total / size * 100.0));
            }
            // Closes and deletes the partial file before CANCELED is dispatched, so the entry is
            // removed and the cancel is reported.
            if (download.state == DownloadState.CANCELING) {
              if (out != null) {
                out.close();
              }
              out = null;
              download.targetFile.delete();
              download.setState(DownloadState.CANCELED, download.getProgress(), "");
              return;
            }
            // The stream is closed before COMPLETE is dispatched, so the scanner sees the finished
            // file.
            if (total == size) {
              if (out != null) {
                try {
                  out.close();
                  out = null;
                } catch (Exception e) {
                }
              }
              download.setState(DownloadState.COMPLETE, 100, "");
            } else {
              // A length other than the expected one is an error. The still-open stream makes the
              // finally block close the file and delete it.
              download.setState(DownloadState.ERROR, download.getProgress(),
                  ForDigaApplication.getInstance().getString(R.string.download_photo_connect));
              reportDownloadError(download, "3008");
            }
          } else {
            download.setState(DownloadState.ERROR, download.getProgress(),
                ForDigaApplication.getInstance().getString(R.string.download_photo_connect));
            reportDownloadError(download, "3009");
          }
        } catch (Exception e) {
          download.setState(DownloadState.ERROR, download.getProgress(),
              ForDigaApplication.getInstance().getString(R.string.download_photo_connect));
          reportDownloadError(download, "9999");
        } finally {
          // a file still open here is incomplete
          if (out != null) {
            try {
              out.close();
              download.targetFile.delete();
            } catch (IOException e) {
            }
          }
        }
      } else {
        download.setState(DownloadState.ERROR, download.getProgress(),
            ForDigaApplication.getInstance().getString(R.string.download_photo_connect));
        reportDownloadError(download, "3010");
      }
    } catch (Exception e) {
      download.setState(DownloadState.ERROR, download.getProgress(),
          ForDigaApplication.getInstance().getString(R.string.download_photo_connect));
      reportDownloadError(download, "9999");
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
        }
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Returns the first PREPARE entry in insertion order, so photos are saved in the order they were
   * queued.
   */
  private PhotoDownload nextPendingPhoto() {
    synchronized (photoDownloads) {
      for (int i = 0; i < photoDownloads.size(); i++) {
        PhotoDownload download = photoDownloads.get(i);
        if (download.getState() == DownloadState.PREPARE) {
          return download;
        }
      }
      return null;
    }
  }

  /**
   * Follows the same check sequence and index numbering as runPhotoDownloads, but reports no
   * analytics and chooses the folder by the task's kind. It takes PREPARE tasks until none remain,
   * then stops the service.
   */
  private void runShareTasks(int kind) {
    DownloadTask task = null;

    while ((task = nextPendingTask()) != null) {
      startDownloadService();
      task.setState(DownloadState.RUNNING, 0, "");
      String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state)) {
        task.setState(DownloadState.ERROR, 0, ForDigaApplication.getInstance().getString(
                R.string.download_photo_not_found_storage));
        continue;
      }

      String dirPath;
      switch (task.getKind()) {
        case 1: {
          // App-specific external folder, whose files clearShareFiles later deletes.
          File shareDir = ForDigaApplication.getInstance().getExternalFilesDir("share");
          shareDir.mkdirs();
          dirPath = shareDir.toString() + "/";
          break;
        }
        case 2: {
          File downloadsDir =
              Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
          downloadsDir.mkdirs();
          // Print folder named by the print-directory string under the public Downloads folder.
          // Its bucket name is matched by the scan callback in dispatchShareState.
          dirPath = downloadsDir.toString() + "/"
              + ForDigaApplication.getInstance().getString(R.string.app_name_print_dir) + "/";
          break;
        }
        default:
          task.setState(DownloadState.ERROR, 0, ForDigaApplication.getInstance().getString(
                  R.string.download_photo_not_found_storage));
          continue;
      }
      final File destDir = new File(dirPath);
      destDir.mkdirs();
      if (!destDir.exists() || !destDir.isDirectory()) {
        task.setState(DownloadState.ERROR, 0, ForDigaApplication.getInstance().getString(
                R.string.download_photo_not_found_storage));
        continue;
      }
      long freeSpace = destDir.getFreeSpace();
      ResourceInfo resource;
      long bitrate;
      try {
        resource = task.photo.getContent().getResource(0);
        if (resource.isAvcHd()) {
          String errMsg =
              ForDigaApplication.getInstance().getString(R.string.download_photo_isavchd);
          task.setState(DownloadState.ERROR, 0, errMsg);
          continue;
        }
        bitrate = Long.parseLong(resource.getBitrate());
      } catch (Exception e1) {
        task.setState(DownloadState.ERROR, 0, ForDigaApplication.getInstance().getString(
                R.string.download_photo_unsupport));
        continue;
      }
      // make sure there is 100MB left after download
      if ((bitrate + 100 * 1024 * 1024) >= freeSpace) {
        task.setState(DownloadState.ERROR, 0, ForDigaApplication.getInstance().getString(
                R.string.download_photo_not_enough_space));
        continue;
      }

      String indexPath = dirPath + ".INDEX";
      File indexFile = new File(indexPath);
      long index = 0;
      if (indexFile.exists()) {
        FileReader fr = null;
        BufferedReader br = null;
        try {
          fr = new FileReader(indexFile);
          br = new BufferedReader(fr);
          String temp = br.readLine();
          try {
            index = Long.valueOf(temp);
          } catch (Exception e) {
            // the index is unreadable: continue after the highest numbered file
            FileFilter fileFilter = new FileFilter() {
              @Override
              public boolean accept(File file) {
                try {
                  Pattern pattern = Pattern.compile("^[0-9]{10}$|^[0-9]{10}\\.");
                  Matcher matcher = pattern.matcher(file.getName());
                  return matcher.find();
                } catch (Exception e) {
                  return false;
                }
              }
            };
            ArrayList<File> fileList = new ArrayList<File>();
            for (int i = 0; i < destDir.listFiles(fileFilter).length; i++) {
              fileList.add(destDir.listFiles(fileFilter)[i]);
            }
            // descend sorting
            Collections.sort(fileList);
            Collections.reverse(fileList);
            if (!fileList.isEmpty()) {
              index = Long.valueOf((fileList.get(0).getName()).substring(0, 10)) + 1;
            } else {
              index = 0;
            }
          }
        } catch (Exception e) {
          index = -1;
        } finally {
          try {
            if (br != null) {
              br.close();
            }
          } catch (Exception e) {
          }

          try {
            if (fr != null) {
              fr.close();
            }
          } catch (Exception e) {
          }
        }
      }
      if (index < 0) {
        task.setState(DownloadState.ERROR, 0, ForDigaApplication.getInstance().getString(
                R.string.download_photo_unsupport));
        continue;
      }
      String extension = MediaType.extensionForMime(resource.getMimeType());
      if (extension == null) {
        task.setState(DownloadState.ERROR, 0, ForDigaApplication.getInstance().getString(
                R.string.download_photo_unsupport));
        continue;
      }

      // 3D pictures are saved as .mpo
      if (resource.is3D()) {
        extension = MediaType.MPO.extension;
      }

      String name = String.format("%010d", index) + extension;
      task.targetFile = new File(dirPath + name);
      index++;
      String tempPath = dirPath + ".TEMP" + String.format("%010d", index);
      File tempFile = new File(tempPath);
      FileWriter fw = null;
      BufferedWriter bw = null;
      try {
        fw = new FileWriter(tempFile);
        bw = new BufferedWriter(fw);
        String temp = "" + index;
        bw.write(temp);

      } catch (Exception e) {
        // do nothing
      } finally {
        if (bw != null)
          try {
            bw.close();
          } catch (Exception e) {
          }
        if (fw != null)
          try {
            fw.close();
          } catch (Exception e) {
          }
      }
      tempFile.renameTo(indexFile);

      // COMPLETE is set here only on success. Every failure or cancel has already set its own
      // state inside downloadShareItem.
      if (downloadShareItem(task)) {
        task.setState(DownloadState.COMPLETE, 100, "");
      }
    }

    stopDownloadService();
  }

  /**
   * Copies the item into targetFile and returns true only after exactly the expected bytes
   * arrived. In that case the task is still RUNNING and the caller sets COMPLETE. On every false
   * return the task has already been moved to ERROR or CANCELED.
   */
  private boolean downloadShareItem(DownloadTask task) {
    byte[] buffer = new byte[512 * 1024];
    InputStream input = null;
    HttpURLConnection connection = null;
    try {
      String proxied = getProxyUrl(task.photo);
      if (proxied == null) {
        task.setState(DownloadState.ERROR, task.getProgress(),
            ForDigaApplication.getInstance().getString(R.string.download_photo_unsupport));
        return false;
      }
      long size = Long.parseLong(task.photo.getContent().getResource(0).getBitrate());
      int retryCount = 0;
      int responseCode;
      while (true) {
        connection = (HttpURLConnection) new URL(proxied).openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("User-Agent",
            System.getProperty("http.agent")
                + AppUtils.getUserAgentSuffix(ForDigaApplication.getInstance()));
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        synchronized (lock) {
          connection.connect();
          responseCode = connection.getResponseCode();
          input = connection.getInputStream();
        }
        // request timeout: connect again
        if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
          retryCount++;
          continue;
        }
        break;
      }
      if (responseCode != HttpURLConnection.HTTP_OK) {
        task.setState(DownloadState.ERROR, task.getProgress(),
            ForDigaApplication.getInstance().getString(R.string.download_photo_connect));
        return false;
      }
      BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(task.targetFile));
      long total = 0;
      try {
        if (input == null) {
          task.setState(DownloadState.ERROR, task.getProgress(),
              ForDigaApplication.getInstance().getString(R.string.download_photo_connect));
          return false;
        }
        while (task.state == DownloadState.RUNNING) {
          int readCount = input.read(buffer);
          if (readCount <= 0) {
            break;
          }
          out.write(buffer, 0, readCount);
          total += readCount;
          int progress = (int) ((double) total / size * 100.0);
          // Added per chunk, so the batch percentage grows with every item's reads.
          downloadedBytes += readCount;
          task.reportProgress(progress);
        }
        // The finally block deletes the partial file, because the state is no longer RUNNING or
        // COMPLETE.
        if (task.state == DownloadState.CANCELING) {
          if (out != null) {
            out.close();
          }
          out = null;
          task.setState(DownloadState.CANCELED, task.getProgress(), "");
          return false;
        }
        if (total == size) {
          if (out != null) {
            try {
              out.close();
              out = null;
            } catch (Exception e) {
            }
          }
          // Returning while still RUNNING is what makes the finally block keep the file.
          return true;
        }
        task.setState(DownloadState.ERROR, task.getProgress(),
            ForDigaApplication.getInstance().getString(R.string.download_photo_connect));
        return false;
      } catch (Exception e) {
        task.setState(DownloadState.ERROR, task.getProgress(),
            ForDigaApplication.getInstance().getString(R.string.download_photo_connect));
        return false;
      } finally {
        // the file is removed unless the download is still running or complete
        try {
          if (out != null) {
            out.close();
          }
          // Deletes the file for ERROR and CANCELED. A successful copy, still RUNNING here, keeps
          // it.
          if (DownloadState.COMPLETE != task.state && DownloadState.RUNNING != task.state) {
            task.targetFile.delete();
          }
        } catch (IOException e) {
        }
      }
    } catch (Exception e) {
      task.setState(DownloadState.ERROR, task.getProgress(),
          ForDigaApplication.getInstance().getString(R.string.download_photo_connect));
      return false;
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
        }
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * On Android O and later, starts the service as a foreground service only through the stored
   * Activity. It then polls for a progress listener once a second, up to RUN_LIMIT times. That
   * blocks the calling worker thread, but not when a listener is already set.
   */
  private void startDownloadService() {
    if (FordDownloadPhotoService.isRunning()) {
      return;
    }

    Intent intent = new Intent(ForDigaApplication.getInstance(), FordDownloadPhotoService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (context != null) {
        context.startForegroundService(intent);
      }
    } else {
      ForDigaApplication.getInstance().startService(intent);
    }
    int count = 0;
    // Wait for creation of the service
    while (progressListener == null) {
      // delay 1sec...
      try {
        Thread.sleep(1000);
      } catch (Exception e) {
        // do nothing
      }
      count++;
      if (count >= RUN_LIMIT) {
        break;
      }
    }
  }

  /**
   * Uses the same context rule as startDownloadService.
   */
  private void stopDownloadService() {
    Intent intent = new Intent(ForDigaApplication.getInstance(), FordDownloadPhotoService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (context != null) {
        context.stopService(intent);
      }
    } else {
      ForDigaApplication.getInstance().stopService(intent);
    }
  }

  /**
   * Returns the first PREPARE task in insertion order.
   */
  private DownloadTask nextPendingTask() {
    for (DownloadTask task : downloadTasks) {
      if (task.state == DownloadState.PREPARE) {
        return task;
      }
    }
    return null;
  }

  /**
   * Walks backwards because CANCELED dispatches removal from this same list. The photoDownloads
   * monitor is reentrant, and removal behind the index keeps the remaining indexes valid. Running
   * entries are only flagged CANCELING, and downloadPhoto finishes them.
   */
  public synchronized void cancelAll() {
    synchronized (photoDownloads) {
      for (int i = photoDownloads.size() - 1; i >= 0; i--) {
        PhotoDownload download = photoDownloads.get(i);
        if (download.getState() == DownloadState.PREPARE) {
          download.setState(DownloadState.CANCELED, download.getProgress(), "");
        } else if (download.getState() == DownloadState.RUNNING) {
          download.setState(DownloadState.CANCELING, download.getProgress(), "");
        }
      }
    }
  }

  /**
   * Acts only on the first entry with the key. An entry that is neither PREPARE nor RUNNING is
   * left unchanged.
   */
  public synchronized void cancelPhotoDownload(DownloadEntry photo) {
    String key = photo.getKey();
    if (key == null) {
      return;
    }
    synchronized (photoDownloads) {
      for (int i = 0; i < photoDownloads.size(); i++) {
        PhotoDownload download = photoDownloads.get(i);
        if (download.key.equals(key)) {
          if (download.getState() == DownloadState.PREPARE) {
            download.setState(DownloadState.CANCELED, download.getProgress(), "");
          } else if (download.getState() == DownloadState.RUNNING) {
            download.setState(DownloadState.CANCELING, download.getProgress(), "");
          } else {
            break;
          }
          break;
        }
      }
    }
  }

  public void removePhotoCallback(PhotoCallback callback) {
    synchronized (photoCallbacks) {
      if (photoCallbacks.contains(callback)) {
        photoCallbacks.remove(callback);
      }
    }
  }

  public void removeThumbnailListener(ThumbnailListener callback) {
    synchronized (thumbnailListeners) {
      if (thumbnailListeners.contains(callback)) {
        thumbnailListeners.remove(callback);
      }
    }
  }

  public void removeShareListener(ShareListener listener) {
    if (shareListeners.contains(listener)) {
      shareListeners.remove(listener);
    }
  }

  public void removeContentListener(ContentListener callback) {
    if (contentListeners.contains(callback)) {
      contentListeners.remove(callback);
    }
  }

  /**
   * Matches by content id, not key. It returns the first ERROR entry's message and resets that
   * entry to NONE, which removes it from the list. The method returns right after, so the removal
   * does not affect the loop.
   */
  public synchronized String consumeError(DownloadEntry photo) {
    if (photo.getKey() == null) {
      return null;
    }
    synchronized (photoDownloads) {
      for (int i = 0; i < photoDownloads.size(); i++) {
        PhotoDownload download = photoDownloads.get(i);
        if (download.getState() == DownloadState.ERROR) {
          if (download.getPhoto().getContent().getId().equals(photo.getContent().getId())) {
            String errMsg = download.getErrorMessage();
            download.setState(DownloadState.NONE, 0, "");
            return errMsg;
          }
        }
      }
    }
    return null;
  }

  public void clearThumbnails() {
    clearThumbnailQueue();
  }

  /**
   * The concurrent queue's iterator tolerates the removals that CANCELED dispatches during this
   * loop. RUNNING tasks become CANCELING and are finished by downloadShareItem.
   */
  public synchronized void cancelShareDownloads() {
    cancelled = true;
    for (DownloadTask task : downloadTasks) {
      if (task.getState() == DownloadState.PREPARE) {
        task.setState(DownloadState.CANCELED, task.getProgress(), "");
      } else if (task.getState() == DownloadState.RUNNING) {
        task.setState(DownloadState.CANCELING, task.getProgress(), "");
      } else {
        continue;
      }
    }
  }

  /**
   * Removes a queued network thumbnail request from the thumbnail queue.
   * 
   * @param key : ID of the thumbnail request to be removed.
   */
  private void removeThumbnailRequest(String key) {
    synchronized (thumbnailQueue) {
      for (int i = 0; i < thumbnailQueue.size(); i++) {
        if (key.equals(thumbnailQueue.get(i).key) && thumbnailQueue.get(i).fromNetwork) {
          thumbnailQueue.remove(i);
          return;
        }
      }
    }
  }

  /**
   * Queues a full-photo network fetch at the head of the thumbnail queue and starts a drain if
   * none is active.
   */
  public synchronized void prioritizeThumbnailRequest(DownloadEntry photo) {
    String key = photo.getKey();
    if (key == null) {
      return;
    } else {
      ThumbnailRequest request = new ThumbnailRequest(key, photo, true);
      if (!promoteThumbnailKey(request)) {
        return;
      }
    }
    if (!thumbnailRunning) {
      thumbnailRunning = true;
      thumbnailWorker.post(new Runnable() {
        @Override
        public void run() {
          processThumbnailQueue();
        }
      });
    }
  }

  /**
   * Queues a cache-backed thumbnail request at the head of the queue and starts a drain if none is
   * active.
   */
  public synchronized void queueThumbnailRequest(DownloadEntry photo) {
    String key = photo.getKey();
    if (key == null) {
      return;
    } else {
      ThumbnailRequest request = new ThumbnailRequest(key, photo, false);
      if (!addTaskListenerWithState(request)) {
        return;
      }
    }
    if (!thumbnailRunning) {
      thumbnailRunning = true;
      thumbnailWorker.post(new Runnable() {
        @Override
        public void run() {
          processThumbnailQueue();
        }
      });
    }
  }

  /**
   * Read without the monitor, so the value may lag a change made by the worker.
   */
  public boolean isDownloading() {
    return downloading;
  }

  /**
   * Deletes the files in the share folder only while external storage is mounted. A non-empty
   * subfolder is not removed by File.delete.
   */
  public void clearShareFiles() {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      File shareDir = ForDigaApplication.getInstance().getExternalFilesDir("share");
      if (shareDir.exists()) {
        File[] contents = shareDir.listFiles();
        for (File file : contents) {
          file.delete();
        }
      }
    }
  }

  /**
   * Removes only a queued network request with this key. Cache-backed requests and the request
   * being processed stay.
   */
  public void cancelThumbnailRequest(DownloadEntry photo) {
    String key = photo.getKey();
    if (key == null) {
      return;
    }
    removeThumbnailRequest(key);
  }

}
