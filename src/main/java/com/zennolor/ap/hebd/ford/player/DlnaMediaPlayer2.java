/*
 * Plays a stream from a path through a PlaybackController2 engine behind a MediaPlayer-style API,
 * and reads and writes resume points and metadata at a control URL built from the app's session id
 * and the selected device's port and control path. openSession opens the local stream and, when
 * asked, a remote session. setDataSource has dlnaManager prepare the given path and keeps the
 * returned stream path, and prepareAsync builds the engine on the main thread and prepares it on a
 * worker once the stream is ready. Engine callbacks update cached size and state and reach the
 * registered listeners, and the volatile stopped flag cancels pending work.
 */
package com.zennolor.ap.hebd.ford.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpManager;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpPlaybackInfo;
import com.zennolor.ap.hebd.ford.download.DownloadRecord;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.RecordInfoParser;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

public class DlnaMediaPlayer2 extends DlnaMediaPlayer
  implements PlaybackController2.PlaybackListener
{
  private static final String TAG = "i";
  /**
   * Static, so one lock is shared by every instance of this class for engine, surface, seek and
   * listener work.
   */
  private static final Object LOCK = new Object();

  private DlnaMediaPlayer2 self = this;
  private Context engineContext = null;
  private String dataSource = null;
  private String remoteHost = null;
  private String remotePort = null;
  /**
   * Offset in ms set by seekTo; getCurrentPosition adds the engine's position, so seekTo(30000)
   * plus an engine position of 2000 reports 32000.
   */
  private int basePosition = 0;
  private int videoWidth = 0;
  private int videoHeight = 0;
  private PlaybackController2 engine = null;
  private boolean displayLost = false;
  private MediaPlayer.OnPreparedListener preparedListener = null;
  private MediaPlayer.OnCompletionListener completionListener = null;
  private MediaPlayer.OnErrorListener errorListener = null;
  private SurfaceHolder surfaceHolder = null;
  /**
   * Last engine playbackState, starting at 1; isPlaying tests for 3, and 2 and 4 trigger the
   * prepared and completion listeners.
   */
  private int state = 1;
  /**
   * volatile so the polling worker and callbacks see a stop() or release() made on another thread
   * without holding LOCK.
   */
  private volatile boolean stopped = false;
  /**
   * These two flags record which steps of openSession succeeded; release closes the remote session
   * only when remoteOpened is set.
   */
  private boolean remoteOpened = false;
  private boolean localOpened = false;
  private DownloadTaskManager downloadManager = null;
  private DownloadRecord downloadItem = null;

  private void postOnMainThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  @Override
  public int getPosition() {
    return this.basePosition;
  }

  @Override
  public int openSession(boolean useCredential, String sessionId, String cookie) {
    int result = 0;

    // The remote session is tried only after openStream(0) succeeds and only when useCredential is
    // true. The last call's result is returned, so openStream 0 followed by openRemote -1 returns
    // -1 while localOpened stays true.
    if ((result = this.dlnaManager.openStream(0)) >= 0) {
      this.localOpened = true;
      if (useCredential) {
        if ((result = this.dlnaManager.openRemote(sessionId, cookie)) >= 0) {
          this.remoteOpened = true;
        }
      }
    }
    return result;
  }

  @Override
  public RecordInfoParser getRecordingInfo(String contentSource, String pid)
  {
    RecordInfoParser info = null;

    // Returns null when both arguments are null, or when the session id, control path or port is
    // missing.
    if ((contentSource == null) && (pid == null)) {
      return info;
    }
    String sessionId = ForDigaApplication.getInstance().getSessionId();

    String controlPath = DeviceHistory.getSelectedDevice().dlnaDevice.getControlPath();
    String port = DeviceHistory.getSelectedDevice().dlnaDevice.getPort();
    if ((sessionId == null) || (controlPath == null)) {
      return info;
    }
    if (port == null) {
      return info;
    }
    String controlUrl = "http://" + sessionId + ":" + port + controlPath;
    info = DmpManager.getInstance().getUriMetaData(controlUrl, contentSource, pid);
    return info;
  }

  @Override
  public ArrayList<Integer> getTrackIds(String pid) {
    // Chapters come from dlnaManager by pid; no file is read.
    return this.dlnaManager.getChapters(pid);
  }

  @Override
  public void onPlaybackSpeedChanged(float speed) {
    if (this.renderListener != null)
      this.renderListener.onSpeedChanged(speed);
  }

  @Override
  public void onVideoSizeChanged2(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    this.videoWidth = width;
    this.videoHeight = height;
    if (this.renderListener != null)
      this.renderListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
  }

  @Override
  public void seekTo2(long timeOffset)
  {
    synchronized (LOCK) {
      if (this.engine != null)
        this.engine.seekTo(timeOffset);
      return;
    }
  }

  @Override
  public void init2(Context context, int downloadId) {
    super.init2(context, downloadId);

    this.engineContext = context;
    this.downloadManager = DownloadTaskManager.getInstance();
    // An id of 0 means no record; configure then skips its local resume-point writes.
    this.downloadItem = (downloadId != 0 ? this.downloadManager.getDownloadRecord(downloadId) : null);
  }

  @Override
  public void onError(Exception error) {
    Logger.log(TAG, "onError " + error);
    synchronized (LOCK) {
      // Every engine exception is reported as what 1, extra 0; the exception itself is only
      // logged.
      if (this.errorListener != null)
        this.errorListener.onError(this.self, 1, 0);
      return;
    }
  }

  @Override
  public void configure(String uri, String pid, JsonParams resource, ContentInfo contentInfo) {
    // "temp" content stamps the local resume point when a record exists and always sends a viewing
    // log; other content stores the local resume point and also sends it to the device.
    if ("temp".equals(contentInfo.contMngType)) {
      if (this.downloadItem != null) {
        int duration = AppUtils.parseDurationMs(pid);
        long now = AppUtils.getNowMillis();
        this.downloadManager.updateWalResumePoint(this.downloadItem.id, duration, now);
      }

      RequestManager.getInstance().sendViewingLog(pid, contentInfo, resource);
    }
    else {
      if (this.downloadItem != null) {
        int duration = AppUtils.parseDurationMs(pid);
        this.downloadManager.setResumePoint(this.downloadItem.id, duration);
      }

      // The device update needs the MC_RP service and all three URL parts; if any is missing it is
      // skipped without error.
      if (!DeviceHistory.getSelectedDevice().dlnaDevice.hasService("MC_RP"))
        return;
      String sessionId = ForDigaApplication.getInstance().getSessionId();
      String controlPath = DeviceHistory.getSelectedDevice().dlnaDevice.getControlPath();
      String port = DeviceHistory.getSelectedDevice().dlnaDevice.getPort();
      if ((sessionId == null) || (controlPath == null)) return;
      if (port == null) {
        return;
      }
      String controlUrl = "http://" + sessionId + ":" + port + controlPath;
      DlnaManager.getInstance().updateDmpResumePoint(controlUrl, uri, pid);
    }
  }

  @Override
  public void onStateChanged(boolean playWhenReady, int playbackState) {
    // Callbacks after stop() or release() are dropped and leave state unchanged.
    if (this.stopped) {
      return;
    }
    this.state = playbackState;
    if (this.state == 2) {
      synchronized (LOCK) {
        if (this.preparedListener != null)
          this.preparedListener.onPrepared(this.self);
        return;
      }
    }if (this.state == 4)
    synchronized (LOCK) {
      if (this.completionListener != null)
        this.completionListener.onCompletion(this.self);
      return;
    }
  }

  @Override
  public float getSpeed()
  {
    // 1.0 until the engine exists.
    float f = 1.0F;
    if (this.engine != null)
      f = this.engine.getSpeed();
    return f;
  }

  @Override
  public String getRemoteInfo(String pid)
  {
    // Returns null when the device lacks MC_RP or any URL part is missing.
    DeviceSettings settings = DeviceHistory.getSelectedDevice();
    if (settings.dlnaDevice.hasService("MC_RP")) {
      String sessionId = this.app.getSessionId();
      String controlPath = settings.dlnaDevice.getControlPath();
      String port = settings.dlnaDevice.getPort();
      if ((sessionId == null) || (controlPath == null) || (port == null))
        return null;
      String controlUrl = "http://" + sessionId + ":" + port + controlPath;
      String value = DlnaManager.getInstance().getDmpResumePoint(controlUrl, pid);

      // The device value is parsed as ms and returned in whole seconds, so 90500 gives "90".
      int durationMs = AppUtils.parseDurationMs(value);
      return String.valueOf(durationMs / 1000);
    }

    return null;
  }

  @Override
  public void setSpeed(float speed)
  {
    if (this.engine != null)
      this.engine.setPlaybackSpeed(speed);
  }

  @Override
  public int getCurrentPosition()
  {
    synchronized (LOCK) {
      // Returns 0 until prepareAsync has created the engine.
      if (this.engine != null)
        return this.basePosition + (int)this.engine.getPosition();
      return 0;
    }
  }

  @Override
  public int getVideoHeight() {
    return this.videoHeight;
  }

  @Override
  public int getVideoWidth() {
    return this.videoWidth;
  }

  @Override
  public boolean isPlaying() {
    return this.state == 3;
  }

  @Override
  public void pause()
  {
    synchronized (LOCK) {
      if (this.engine != null)
        this.engine.setPlayWhenReady(false);
      return;
    }
  }

  @Override
  public void prepareAsync() {
    postOnMainThread(new Runnable()
    {
      @Override
      public void run() {
        // Checked on the main thread before building, so a stop() that came before the post ran
        // leaves no engine.
        if (DlnaMediaPlayer2.this.stopped)
          return;
        synchronized (DlnaMediaPlayer2.LOCK) {
          if (DlnaMediaPlayer2.this.dataSource != null) {
            DlnaMediaPlayer2.this.engine = new PlaybackController2(DlnaMediaPlayer2.this.engineContext, PlaybackController2.HLS_STREAM_TYPE);
            DlnaMediaPlayer2.this.engine.addListener(DlnaMediaPlayer2.this.self);
            DlnaMediaPlayer2.this.engine.setUri(DlnaMediaPlayer2.this.dataSource);
            // Polls on its own thread every 100 ms so the main thread is not blocked, and leaves
            // as soon as stopped is seen.
            new Thread(new Runnable() {
              @Override
              public void run() {
                // Wait until the stream is ready before preparing the engine
                try {
                  while (!DlnaMediaPlayer2.this.dlnaManager.isStreamReady()) {
                    Thread.sleep(100L);
                    if (DlnaMediaPlayer2.this.stopped)
                      return;
                  }
                }
                catch (Exception e) {
                }
                // Reached also if the wait loop throws; the stopped check under LOCK keeps a
                // released engine from being prepared.
                synchronized (DlnaMediaPlayer2.LOCK) {
                  if (DlnaMediaPlayer2.this.stopped)
                    return;
                  if (DlnaMediaPlayer2.this.surfaceHolder != null)
                    DlnaMediaPlayer2.this.engine.setVideoSurface(DlnaMediaPlayer2.this.surfaceHolder.getSurface());
                  else
                    DlnaMediaPlayer2.this.engine.setVideoSurface((Surface) null);
                  // Prepared with playWhenReady false, so playback begins only when start() sets
                  // it true.
                  DlnaMediaPlayer2.this.engine.prepare();
                  DlnaMediaPlayer2.this.engine.setPlayWhenReady(false);
                }
              }
            }).start();
          }
        }
      }
    });
  }

  @Override
  public void release()
  {
    synchronized (LOCK) {
      // Setting stopped here also makes a later setDataSource or prepareAsync do nothing and ends
      // a waiting worker.
      this.dlnaManager.releaseStream();
      // Only the remote link is closed here; the local flag is just cleared, and the engine is
      // released here only if stop() has not already released it.
      if (!this.stopped) {
        this.stopped = true;
        if (this.engine != null)
          this.engine.release();
      }
      if (this.remoteOpened) {
        this.dlnaManager.closeRemote();
        this.remoteOpened = false;
      }

      if (this.localOpened)
        this.localOpened = false;
      return;
    }
  }

  @Override
  public void reset()
  {
  }

  @Override
  public void seekTo(int msec) {
    synchronized (LOCK) {
      // basePosition changes together with the stream seek so getCurrentPosition counts from the
      // new offset; the engine is not seeked.
      this.basePosition = msec;
      this.dlnaManager.seek(msec);
      return;
    }
  }

  @Override
  public void setDataSource(String path) {
    synchronized (LOCK) {
      if (this.stopped) {
        return;
      }
      // The caller's path goes to dlnaManager with an empty second argument, and only the returned
      // stream path is played.
      String streamPath = this.dlnaManager.prepareStream(path, "");
      // A null path means failure: the error step and code are dispatched and no engine will be
      // built.
      if (streamPath == null) {
        int errorStep = this.dlnaManager.getStreamErrorStep();
        int errorCode = this.dlnaManager.getStreamErrorCode();
        DmpPlaybackInfo info = new DmpPlaybackInfo();
        info.setType(1);
        info.setStartOffset(errorStep);
        info.setEndOffset(errorCode);
        dispatchItem(info);
        return;
      }

      this.dataSource = streamPath;
    }
  }

  @Override
  public void setDisplay(SurfaceHolder holder) {
    synchronized (LOCK) {
      // Kept for the prepareAsync worker to attach later; an existing engine switches surface at
      // once, and null detaches it.
      this.surfaceHolder = holder;
      if (this.surfaceHolder == null)
        this.displayLost = true;
      else {
        this.displayLost = false;
      }
      if (this.engine != null)
        if (this.surfaceHolder != null)
          this.engine.setVideoSurface(this.surfaceHolder.getSurface());
        else
          this.engine.setVideoSurface((Surface) null);
    }
  }

  @Override
  public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
  {
    this.completionListener = listener;
  }

  @Override
  public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
  {
    this.errorListener = listener;
  }

  @Override
  public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
  {
    this.preparedListener = listener;
  }

  @Override
  public void start() {
    synchronized (LOCK) {
      // Before the engine exists only startStream runs.
      if (this.engine != null)
        this.engine.setPlayWhenReady(true);
      this.dlnaManager.startStream();
      return;
    }
  }

  @Override
  public void stop() {
    // Set before acquiring LOCK so the worker and callbacks see it even while stop() waits for the
    // lock.
    this.stopped = true;
    synchronized (LOCK) {
      this.dlnaManager.stopStream();

      if (this.engine != null)
        this.engine.release();
      return;
    }
  }
}
