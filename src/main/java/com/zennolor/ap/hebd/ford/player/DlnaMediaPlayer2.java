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

/**
 * Plays a stream served by the selected DLNA device, optionally also opening a remote link, and
 * relays engine callbacks to MediaPlayer listeners.
 */
public class DlnaMediaPlayer2 extends DlnaMediaPlayer
  implements PlaybackController2.PlaybackListener
{
  private static final String TAG = "i";
  /**
   * Static, so shared by all instances of this class.
   */
  private static final Object LOCK = new Object();

  private DlnaMediaPlayer2 self = this;
  private Context context3 = null;
  private String dataSource = null;
  private String remoteHost = null;
  private String remotePort = null;
  private int basePosition = 0;
  private int videoWidth = 0;
  private int videoHeight = 0;
  private PlaybackController2 engine = null;
  private boolean displayLost = false;
  private MediaPlayer.OnPreparedListener preparedListener = null;
  private MediaPlayer.OnCompletionListener completionListener = null;
  private MediaPlayer.OnErrorListener errorListener = null;
  private SurfaceHolder surfaceHolder = null;
  private int state = 1;
  private volatile boolean stopped = false;
  private boolean remoteOpened = false;
  private boolean localOpened = false;
  private DownloadTaskManager downloadManager = null;
  private DownloadRecord downloadItem = null;

  private void postOnMainThread(Runnable paramRunnable) {
    new Handler(Looper.getMainLooper()).post(paramRunnable);
  }

  @Override
  public int getPosition() {
    return this.basePosition;
  }

  @Override
  public int reportStatus(boolean paramBoolean, String paramString1, String paramString2) {
    int i = 0;

    // The remote link is tried only if the local open succeeded and the flag is true. The returned
    // code comes from the last call made, so a failed remote open returns its negative code while
    // the local stream stays open.
    if ((i = this.dlnaManager.openStream(0)) >= 0) {
      this.localOpened = true;
      if (paramBoolean) {
        if ((i = this.dlnaManager.openRemote(paramString1, paramString2)) >= 0) {
          this.remoteOpened = true;
        }
      }
    }
    return i;
  }

  @Override
  public RecordInfoParser getRecordingInfo(String paramString1, String paramString2)
  {
    RecordInfoParser localRecordInfoParser = null;

    // Returns null when both ids are null, or when the session id, control path or port is
    // missing.
    if ((paramString1 == null) && (paramString2 == null)) {
      return localRecordInfoParser;
    }
    String str1 = ForDigaApplication.getInstance().getSessionId();

    String str2 = DeviceHistory.getSelectedDevice().dlnaDevice.getControlPath();
    String str3 = DeviceHistory.getSelectedDevice().dlnaDevice.getPort();
    if ((str1 == null) || (str2 == null)) {
      return localRecordInfoParser;
    }
    if (str3 == null) {
      return localRecordInfoParser;
    }
    String str4 = "http://" + str1 + ":" + str3 + str2;
    localRecordInfoParser = DmpManager.getInstance().getUriMetaData(str4, paramString1, paramString2);
    return localRecordInfoParser;
  }

  @Override
  public ArrayList<Integer> getTrackIds(String paramString) {
    return this.dlnaManager.getChapters(paramString);
  }

  @Override
  public void onPlaybackSpeedChanged(float paramFloat) {
    if (this.renderListener != null)
      this.renderListener.onSpeedChanged(paramFloat);
  }

  @Override
  public void onVideoSizeChanged2(int paramInt1, int paramInt2, int paramInt3, float paramFloat) {
    this.videoWidth = paramInt1;
    this.videoHeight = paramInt2;
    if (this.renderListener != null)
      this.renderListener.onVideoSizeChanged(paramInt1, paramInt2, paramInt3, paramFloat);
  }

  @Override
  public void seekTo2(long paramLong)
  {
    synchronized (LOCK) {
      if (this.engine != null)
        this.engine.seekTo(paramLong);
      return;
    }
  }

  @Override
  public void init2(Context paramContext, int paramInt) {
    super.init2(paramContext, paramInt);

    this.context3 = paramContext;
    this.downloadManager = DownloadTaskManager.getInstance();
    // A record id of 0 means no download record; every later use of downloadItem checks for null.
    this.downloadItem = (paramInt != 0 ? this.downloadManager.getDownloadRecord(paramInt) : null);
  }

  @Override
  public void onError(Exception paramException) {
    Logger.log(TAG, "onError " + paramException);
    synchronized (LOCK) {
      if (this.errorListener != null)
        this.errorListener.onError(this.self, 1, 0);
      return;
    }
  }

  @Override
  public void configure(String paramString1, String paramString2, JsonParams paramJsonParams, ContentInfo paramContentInfo) {
    if ("temp".equals(paramContentInfo.contMngType)) {
      if (this.downloadItem != null) {
        int i = AppUtils.parseDurationMs(paramString2);
        long l = AppUtils.getNowMillis();
        this.downloadManager.updateDownloadStatus(this.downloadItem.status, i, l);
      }

      // Unlike the cached player, the category request is sent regardless of whether the app is
      // paused.
      RequestManager.getInstance().sendCategoryRequest(paramString2, paramContentInfo, paramJsonParams);
    }
    else {
      if (this.downloadItem != null) {
        int j = AppUtils.parseDurationMs(paramString2);
        this.downloadManager.setDownloadStatus(this.downloadItem.status, j);
      }

      // For non-temp content the command is sent only if the device offers "MC_RP" and all URL
      // parts are present.
      if (!DeviceHistory.getSelectedDevice().dlnaDevice.hasService("MC_RP"))
        return;
      String str1 = ForDigaApplication.getInstance().getSessionId();
      String str2 = DeviceHistory.getSelectedDevice().dlnaDevice.getControlPath();
      String str3 = DeviceHistory.getSelectedDevice().dlnaDevice.getPort();
      if ((str1 == null) || (str2 == null)) return;
      if (str3 == null) {
        return;
      }
      String str4 = "http://" + str1 + ":" + str3 + str2;
      DlnaManager.getInstance().sendDmpCommand(str4, paramString1, paramString2);
    }
  }

  @Override
  public void onStateChanged(boolean paramBoolean, int paramInt) {
    if (this.stopped) {
      return;
    }
    this.state = paramInt;
    // Only states 2 and 4 notify listeners; 3 counts as playing.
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

  @Override
  public String getUserAgent(String paramString)
  {
    DeviceSettings localDeviceSettings = DeviceHistory.getSelectedDevice();
    if (localDeviceSettings.dlnaDevice.hasService("MC_RP")) {
      String str1 = this.app.getSessionId();
      String str2 = localDeviceSettings.dlnaDevice.getControlPath();
      String str3 = localDeviceSettings.dlnaDevice.getPort();
      if ((str1 == null) || (str2 == null) || (str3 == null))
        return null;
      String str4 = "http://" + str1 + ":" + str3 + str2;
      String str5 = DlnaManager.getInstance().getDmpFieldValue(str4, paramString);

      // The value is converted from milliseconds to whole seconds, e.g. 90500 gives "90".
      int i = AppUtils.parseDurationMs(str5);
      return String.valueOf(i / 1000);
    }

    // Returns null when the device lacks "MC_RP".
    return null;
  }

  @Override
  public void setSpeed(float paramFloat)
  {
    if (this.engine != null)
      this.engine.setPlaybackSpeed(paramFloat);
  }

  @Override
  public int getCurrentPosition()
  {
    synchronized (LOCK) {
      // Reports the seekTo target plus the engine's elapsed position.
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
        if (DlnaMediaPlayer2.this.stopped)
          return;
        synchronized (DlnaMediaPlayer2.LOCK) {
          if (DlnaMediaPlayer2.this.dataSource != null) {
            DlnaMediaPlayer2.this.engine = new PlaybackController2(DlnaMediaPlayer2.this.context3, PlaybackController2.HLS_STREAM_TYPE);
            DlnaMediaPlayer2.this.engine.addListener(DlnaMediaPlayer2.this.self);
            DlnaMediaPlayer2.this.engine.setUri(DlnaMediaPlayer2.this.dataSource);
            new Thread(new Runnable() {
              @Override
              public void run() {
                // Wait until the stream is ready before preparing the engine
                try {
                  // Polls every 100 ms off the main thread. An exception ends the wait and falls
                  // through to prepare.
                  while (!DlnaMediaPlayer2.this.dlnaManager.isStreamReady()) {
                    Thread.sleep(100L);
                    if (DlnaMediaPlayer2.this.stopped)
                      return;
                  }
                }
                catch (Exception localException) {
                }
                synchronized (DlnaMediaPlayer2.LOCK) {
                  // Checked again under the lock because stop() may have released the engine
                  // during the wait.
                  if (DlnaMediaPlayer2.this.stopped)
                    return;
                  if (DlnaMediaPlayer2.this.surfaceHolder != null)
                    DlnaMediaPlayer2.this.engine.setVideoSurface(DlnaMediaPlayer2.this.surfaceHolder.getSurface());
                  else
                    DlnaMediaPlayer2.this.engine.setVideoSurface((Surface) null);
                  DlnaMediaPlayer2.this.engine.prepare();
                  // Prepared paused; start() begins playback.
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
  public void seekTo(int paramInt) {
    synchronized (LOCK) {
      this.basePosition = paramInt;
      this.dlnaManager.seek(paramInt);
      return;
    }
  }

  @Override
  public void setDataSource(String paramString) {
    synchronized (LOCK) {
      if (this.stopped) {
        return;
      }
      String str = this.dlnaManager.prepareStream(paramString, "");
      // A null path means failure: the manager's offsets are dispatched and no engine will be
      // built.
      if (str == null) {
        int i = this.dlnaManager.getStartOffset();
        int j = this.dlnaManager.getEndOffset();
        DmpPlaybackInfo localDmpPlaybackInfo2 = new DmpPlaybackInfo();
        localDmpPlaybackInfo2.setType(1);
        localDmpPlaybackInfo2.setStartOffset(i);
        localDmpPlaybackInfo2.setEndOffset(j);
        dispatchItem(localDmpPlaybackInfo2);
        return;
      }

      this.dataSource = str;
    }
  }

  @Override
  public void setDisplay(SurfaceHolder paramSurfaceHolder) {
    synchronized (LOCK) {
      this.surfaceHolder = paramSurfaceHolder;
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
  public void setOnCompletionListener(MediaPlayer.OnCompletionListener paramOnCompletionListener)
  {
    this.completionListener = paramOnCompletionListener;
  }

  @Override
  public void setOnErrorListener(MediaPlayer.OnErrorListener paramOnErrorListener)
  {
    this.errorListener = paramOnErrorListener;
  }

  @Override
  public void setOnPreparedListener(MediaPlayer.OnPreparedListener paramOnPreparedListener)
  {
    this.preparedListener = paramOnPreparedListener;
  }

  @Override
  public void start() {
    synchronized (LOCK) {
      if (this.engine != null)
        this.engine.setPlayWhenReady(true);
      this.dlnaManager.startStream();
      return;
    }
  }

  @Override
  public void stop() {
    // Set before the lock so the unlocked polling loop sees it; it is never reset.
    this.stopped = true;
    synchronized (LOCK) {
      this.dlnaManager.stopStream();

      if (this.engine != null)
        this.engine.release();
      return;
    }
  }
}
