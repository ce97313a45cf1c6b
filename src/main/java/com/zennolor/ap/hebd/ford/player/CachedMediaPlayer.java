/*
 * Plays a stored download record through a PlaybackController2 engine behind a MediaPlayer-style
 * API of prepare, start, pause, seek and listener calls, on a stream that dlnaManager serves from
 * the record's folder. init2 must run first so the record can be looked up by id. setDataSource
 * then has dlnaManager prepare a stream from that folder and keeps the returned path. prepareAsync
 * builds the engine on the main thread and prepares it on a worker once the stream reports ready,
 * and engine callbacks come back through the PlaybackListener methods to the registered listeners.
 * The stopped flag makes late callbacks and pending preparation give up.
 */
package com.zennolor.ap.hebd.ford.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpPlaybackInfo;
import com.zennolor.ap.hebd.ford.download.DownloadRecord;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class CachedMediaPlayer extends DlnaMediaPlayer
  implements PlaybackController2.PlaybackListener
{
  private static final String TAG = "h";
  /**
   * Static, so one lock is shared by every instance of this class; engine creation and
   * preparation, seeks, surface changes and listener calls all serialize on it.
   */
  private static final Object LOCK = new Object();

  /**
   * Handed to the engine and to listeners; inside the anonymous Runnables it stands for the outer
   * instance.
   */
  private CachedMediaPlayer self = this;
  private Context engineContext = null;
  private String dataSource = null;
  /**
   * Offset in ms set by seekTo; getCurrentPosition adds the engine's own position to it, so after
   * seekTo(60000) an engine position of 1500 reports 61500.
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
   * Last playbackState reported by the engine, starting at 1; isPlaying tests for 3 and
   * onStateChanged reacts to 2 and 4.
   */
  private int state = 1;
  /**
   * Set only by stop() and never cleared here, so afterwards setDataSource, prepareAsync and
   * engine state callbacks do nothing.
   */
  private boolean stopped = false;
  private boolean cacheOpened = false;
  private DownloadTaskManager downloadManager = null;
  private DownloadRecord downloadItem = null;

  /**
   * A new Handler on the main Looper each call; the runnable runs later on the main thread, never
   * inline.
   */
  private void postOnMainThread(Runnable runnable)
  {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  @Override
  public int getPosition()
  {
    // Gives only the last seek offset, not the live position that getCurrentPosition reports.
    return this.basePosition;
  }

  @Override
  public int openSession(boolean useCredential, String sessionId, String cookie)
  {
    int result = 0;

    // The credential, session id and cookie are not used; only openStream(2) runs, a non-negative
    // result marks the cache opened, and a negative one is returned unchanged.
    if ((result = this.dlnaManager.openStream(2)) >= 0) {
      this.cacheOpened = true;
    }
    return result;
  }

  @Override
  public ArrayList<Integer> getTrackIds(String pid)
  {
    // The folder name is the record's id as eight lowercase hex digits, e.g. 255 gives
    // ".../000000ff/chap.dat". setDataSource builds the same folder and the two must stay in step.
    String chapterPath = this.downloadManager.getExternalDirPath() + "/" +
      String.format("%08x", new Object[] { Integer.valueOf(this.downloadItem.id) }) + "/chap.dat";
    // A missing or unreadable file yields an empty string, and that is what parseChapters
    // receives.
    String text = readTextFile(chapterPath);

    return this.dlnaManager.parseChapters(text);
  }

  @Override
  public void onPlaybackSpeedChanged(float speed)
  {
    if (this.renderListener != null)
      this.renderListener.onSpeedChanged(speed);
  }

  @Override
  public void onVideoSizeChanged2(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
  {
    // Cached so the size getters answer without the engine; both stay 0 until the first size
    // callback.
    this.videoWidth = width;
    this.videoHeight = height;
    if (this.renderListener != null)
      this.renderListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
  }

  @Override
  public void seekTo2(long timeOffset)
  {
    // Does nothing before prepareAsync has built the engine; unlike seekTo(int) it leaves
    // basePosition and dlnaManager alone.
    synchronized (LOCK) {
      if (this.engine != null)
        this.engine.seekTo(timeOffset);
      return;
    }
  }

  @Override
  public void init2(Context context, int downloadId)
  {
    super.init2(context, downloadId);

    this.engineContext = context;
    this.downloadManager = DownloadTaskManager.getInstance();
    // setDataSource checks for a null record, but getTrackIds, configure and getRemoteInfo read it
    // directly, so they need a found record.
    this.downloadItem = this.downloadManager.getDownloadRecord(downloadId);
  }

  @Override
  public void onError(Exception error)
  {
    Logger.log(TAG, "onError " + error);
    synchronized (LOCK) {
      // Every engine exception is reported as what 1, extra 0 whatever its type; the exception
      // itself is only logged.
      if (this.errorListener != null)
        this.errorListener.onError(this.self, 1, 0);
      return;
    }
  }

  @Override
  public void configure(String uri, String pid, JsonParams resource, ContentInfo contentInfo)
  {
    // In both branches pid is parsed as a duration in ms; "temp" content also stamps the current
    // time and sends a viewing log unless the app is paused.
    if ("temp".equals(contentInfo.contMngType)) {
      int duration = AppUtils.parseDurationMs(pid);
      long now = AppUtils.getNowMillis();
      this.downloadManager.updateWalResumePoint(this.downloadItem.id, duration, now);
      if (!this.app.isPaused())
        RequestManager.getInstance().sendViewingLog(pid, contentInfo, resource);
    }
    else {
      int duration = AppUtils.parseDurationMs(pid);
      this.downloadManager.setResumePoint(this.downloadItem.id, duration);
    }
  }

  @Override
  public void onStateChanged(boolean playWhenReady, int playbackState)
  {
    // Callbacks after stop() are dropped and leave state unchanged.
    if (this.stopped) {
      return;
    }
    this.state = playbackState;
    // State 2 fires onPrepared and 4 fires onCompletion; other values are only stored, and
    // playWhenReady is not checked.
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
    float f = 1.0F;
    if (this.engine != null)
      f = this.engine.getSpeed();
    return f;
  }

  /**
   * pid is not used; the answer comes from the stored record's resume value in whole seconds.
   */
  @Override
  public String getRemoteInfo(String pid)
  {
    // Integer division: an updateWalResumePoint of 2500 gives "2".
    return String.valueOf(this.downloadItem.updateWalResumePoint / 1000);
  }

  @Override
  public void setSpeed(float speed)
  {
    if (this.engine != null)
      this.engine.setPlaybackSpeed(speed);
  }

  /**
   * Lines are joined without their line breaks, so a file of "a" and "b" reads as "ab"; any
   * exception ends reading and returns the text gathered so far, empty if the file cannot be
   * opened.
   */
  public String readTextFile(String path) {
    String text = "";
    try {
      File file = new File(path);
      BufferedReader reader = new BufferedReader(new FileReader(file));

      for (String line = reader.readLine(); line != null; line = reader.readLine())
      {
        text = text + line;
      }

      reader.close();
    } catch (Exception e) {
    }
    return text;
  }

  @Override
  public int getCurrentPosition() {
    synchronized (LOCK) {
      // Returns 0 until prepareAsync has created the engine, even when seekTo has set
      // basePosition.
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
  public void pause() {
    synchronized (LOCK) {
      if (this.engine != null)
        this.engine.setPlayWhenReady(false);
      return;
    }
  }

  @Override
  public void prepareAsync() {
    // The caller returns at once; nothing is built if setDataSource left dataSource null.
    postOnMainThread(new Runnable() {
      @Override
      public void run() {
        if (CachedMediaPlayer.this.stopped) {
          return;
        }
        synchronized (CachedMediaPlayer.LOCK) {
          if (CachedMediaPlayer.this.dataSource != null) {
            CachedMediaPlayer.this.engine = new PlaybackController2(CachedMediaPlayer.this.engineContext, PlaybackController2.HLS_STREAM_TYPE);
            CachedMediaPlayer.this.engine.addListener(CachedMediaPlayer.this.self);
            CachedMediaPlayer.this.engine.setUri(CachedMediaPlayer.this.dataSource);
            // Polling runs on its own thread so the main thread is not blocked, and the stopped
            // check after each 100 ms sleep lets stop() end the wait.
            new Thread(new Runnable() {
              @Override
              public void run() {
                // Wait until the stream is ready before preparing the engine
                try {
                  while (!CachedMediaPlayer.this.dlnaManager.isStreamReady()) {
                    Thread.sleep(100L);
                    if (CachedMediaPlayer.this.stopped) {
                      return;
                    }
                  }
                } catch (Exception e) {
                }
                // If the wait loop throws, for example on interrupt, preparation still goes ahead;
                // the stopped check under LOCK keeps it from preparing an engine that stop() has
                // released.
                synchronized (CachedMediaPlayer.LOCK) {
                  if (CachedMediaPlayer.this.stopped) {
                    return;
                  }
                  if (CachedMediaPlayer.this.surfaceHolder != null)
                    CachedMediaPlayer.this.engine.setVideoSurface(CachedMediaPlayer.this.surfaceHolder.getSurface());
                  else {
                    CachedMediaPlayer.this.engine.setVideoSurface((Surface) null);
                  }
                  // Prepared with playWhenReady false, so playback begins only when start() sets
                  // it true.
                  CachedMediaPlayer.this.engine.prepare();
                  CachedMediaPlayer.this.engine.setPlayWhenReady(false);
                }
              }
            }).start();
          }
        }
      }
    });
  }

  @Override
  public void release() {
    synchronized (LOCK) {
      // Releases the dlnaManager stream and clears cacheOpened; the engine is released by stop().
      this.dlnaManager.releaseStream();

      if (this.cacheOpened)
        this.cacheOpened = false;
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
      // basePosition changes together with the stream seek so getCurrentPosition adds the engine
      // position to the new offset; the engine itself is not seeked.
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
      // Without a record there is no folder to open, so an error item of type 1 with offsets 0 and
      // 0 is dispatched and dataSource is left as it was.
      if (this.downloadItem == null) {
        DmpPlaybackInfo info = new DmpPlaybackInfo();
        info.setType(1);
        info.setStartOffset(0);
        info.setEndOffset(0);
        dispatchItem(info);
        return;
      }

      String folder = this.downloadManager.getExternalDirPath() + "/" +
        String.format("%08x", new Object[] { Integer.valueOf(this.downloadItem.id) });
      String streamPath = this.dlnaManager.prepareStream(folder, this.downloadItem.contentId);
      // A null path is treated as failure: the manager's error step and code are dispatched and
      // dataSource keeps its previous value.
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
      // Kept so the prepareAsync worker can attach it later; an existing engine switches surface
      // at once, and a null holder detaches it.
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
    // Set before acquiring LOCK so the polling worker and engine callbacks see it even while
    // stop() waits for the lock.
    this.stopped = true;
    synchronized (LOCK) {
      this.dlnaManager.stopStream();

      if (this.engine != null)
        this.engine.release();
      return;
    }
  }
}
