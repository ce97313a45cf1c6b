/*
 * Runs one process-wide playback session as a numeric state machine. A start call
 * (startNormalPlay, startChasePlay or startTunerPlayback) fills a playlist of PlaybackItems, and
 * startPlayer binds the device connection, tuner session and output detection; the current item
 * then moves through connecting (3), connected (4), preparing (5) and playing (6), with 7 for
 * paused, 9 for suspended, 8 after a forced stop and 1 once finished. Most control methods and
 * most PlayerController callbacks post a Runnable to taskHandler and work under playerLock, so
 * state changes run one at a time on that thread, while listener notifications go to the main
 * looper, usually as item copies. Connection changes, resource events and player errors lead back
 * into restartMediaPlayer or end in a delayed error that messageHandler turns into
 * notifyFatalError.
 */
package com.zennolor.ap.hebd.ford.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zennolor.app.hebd.ford.ActivityTracker;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.ContentUrls;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpFileInfo;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpManager;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpPlaybackInfo;
import com.zennolor.ap.hebd.ford.download.DownloadRecord;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.dtcp.DtcpManager;
import com.zennolor.ap.hebd.ford.model.RecordInfoParser;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.service.MOJService;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.DigitalOutDetectionManager;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

/**
 * The single instance registers itself as the completion, resource, item, error, progress and
 * prepared listener of each PlayerController it creates. Most of these callbacks re-post onto
 * taskHandler and check that the calling controller is still dlnaPlayer, so events from a
 * controller that has already been replaced are dropped.
 */
public class MediaPlayerManager
implements PlayerController.PlaybackCompletionListener, PlayerController.PlaybackResourceListener, PlayerController.PlaybackItemListener, PlayerController.PlaybackErrorListener, PlayerController.PlaybackProgressListener, PlayerController.PlaybackPreparedListener
{
    /**
     *  コンテンツタイプ
     */
    public enum ContentType
    {
        /**
         * Created only by createAdItem. For an AD item, startPlayback skips the connection and
         * opens the advertisement URL directly, resource and item listeners are not attached, no
         * resume position is saved, and completion or a player error moves on to the next playlist
         * entry.
         */
        AD,
        /**
         * Chosen when contentSourceType is "tuner". Such items get pausable false, pausePlayer and
         * unpausePlayer ignore them unless told otherwise, and unpause always reconnects them
         * instead of resuming in place.
         */
        TUNER,
        /**
         * Chosen for "rec" and also for any contentSourceType that createPlaybackItem does not
         * recognise.
         */
        REC,
        CHANNEL
    }

    /**
     * コンテンツ形式（プレーヤーモード）
     */
    private enum PlayerMode
    {
        /**
         * startPlaybackInternal sets NORMAL or CHASE and startTunerPlayback sets TUNER;
         * onPrepared2 reads the mode to decide whether a PollThread runs for duration updates.
         */
        MODE_NORMAL_PLAYER,
        MODE_TUNER_PLAYER,
        MODE_CHASE_PLAY
    }

    /**
     * リスナー
     */
    public interface PlayerListener
    {
        /**
         * notifyContentList passes a clone of the playlist list, while replayStateTo passes the
         * live playlist itself; curIdx is the index playback starts at.
         */
        void onContentListCreated(ArrayList<PlaybackItem> list, int curIdx);
        void onConnecting(PlaybackItem item);
        /**
         * mode is the connectMode value just taken from a DeviceSessionManager status callback.
         */
        void onConnectStateChanged(PlaybackItem item, int mode);
        /**
         * Sent at most once per item, guarded by resultSent, on the first confirmed start, on
         * suspend or on finish; downloadId is 0 unless the downloaded-content path is active.
         */
        void onFixPlayResult(PlaybackItem item, int lastSeconds, int downloadId);
        /**
         * Called in place of starting playback when a direct-play item in connect mode 3 has a
         * recording that findRecordedChaseSource can offer; playback then stays in state 3.
         */
        void onPossibleChasePlay(RecordInfoParser result);
        void onConnected(PlaybackItem item);
        /**
         * errorMessage may end with an HTML link added by showErrorMessage or showLinkError;
         * errors is the manager's own errorLog list, passed without copying.
         */
        void onError(String errorMessage, ArrayList<String> errors);
        void onPreparing(PlaybackItem item);
        /**
         * onProgress forwards its position and rate arguments unchanged into cropLeft and
         * pixelRatio.
         */
        void onVideoSizeChanged(int width, int height, int cropLeft, float pixelRatio);
        void onStart(PlaybackItem item);
        void onPlaybackSpeedChanged(float speed);
        void onPause(PlaybackItem item);
        /**
         * Receives PollThread results through infoListener, and null when startPlayerAt switches
         * to another item so the old duration can be cleared.
         */
        void onDurationUpdate(RecordInfoParser result);
        void onFinish(PlaybackItem item);
        void onSuspend(PlaybackItem item);
        /**
         * Only abortPlayback sends this, after a resource event carries one particular end offset.
         */
        void onDebugDetected();
        /**
         * true means playback has already been forced to state 8 and the player stopped; false is
         * passed straight through with no change to playback.
         */
        void onDigitalOutDetect(boolean isDetected);
        /**
         * Fired on every progress tick, about every 300 ms while the state is 6 or 7, with a copy
         * of the current item.
         */
        void onItemEvent(PlaybackItem item);
        void onWillContentChange(PlaybackItem item);
    }

    /**
     * エラーメッセージの保存
     */
    public class ErrorInfo
    {
        /**
         * message and errors travel as Message.obj from sendErrorDelayed to messageHandler, which
         * hands them to notifyFatalError.
         */
        String message;
        ArrayList<String> errors;
    }

    /**
     * 音声出力先の切り替え(BECOMING_NOISY)を受信する
     */
    private class NoisyReceiver extends BroadcastReceiver
    {
        /**
         * Registered only between registerNoisyReceiver and unregisterNoisyReceiver, so it acts
         * only during an active session.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction()))
            {
                // Pausing is tried only in the foreground and for pausable items.
                // pausePlayer(true) skips its tuner check but still does nothing unless the state
                // is 6.
                if (ActivityTracker.getInstance().isInForeground() && currentItem != null && currentItem.pausable)
                {
                    pausePlayer(true);
                    return;
                }

                // In the background, or for non-pausable content, the whole session ends instead
                // of pausing.
                finishPlayer();
            }
        }
    }

    // ロックオブジェクト
    static final Object playerLock = new Object();

    // サポートURL
    private static String supportUrl = " https://support.example/av/";
    private static String faqUrl = " http://support.example/global/faq.html";
    private static String homeCloudFaqUrl = " https://cloud.example/faq";
    private static final String logTag = "k";
    /**
     * Created eagerly during class initialisation, so the private constructor runs then and
     * ForDigaApplication.getInstance() must already return the application object.
     */
    private static MediaPlayerManager instance = new MediaPlayerManager();
    /**
     * null until a start method runs; while null, isNormalPlayer, isTunerPlayer and isChasePlay
     * all return false.
     */
    private PlayerMode playerMode;

    /**
     * Serial worker on which most state changes run. The start, restart and finish entry points
     * call flushPending before posting and removePending inside their Runnable, and
     * startPlayerWithIndex and restartMediaPlayer check hasPending, so a newer queued request
     * takes precedence.
     */
    BackgroundHandler taskHandler = null;

    // 通信サービス接続
    private DeviceSessionManager sessionManager = null;

    // チューナ排他制御
    private DtcpManager tunerSession = null;

    // デジタル出力検出関連
    private boolean volumeControlEnabled = true;
    /**
     * Non-null only between acquireAudioFocus and releaseAudioFocus, and never when
     * volumeControlEnabled is false.
     */
    private DigitalOutDetectionManager audioFocusHelper = null;

    // DMP REGISTRATION関連
    private boolean dlnaStarted = false;

    // 接続状態
    private int connectMode = 4;
    /**
     * Error string from the latest status callback. When connect retries run out in mode 4, a
     * value starting with "4026" selects the NAT-type error message and link instead of the
     * generic one.
     */
    private String lastErrorCode = null;

    // 現在の接続
    private int currentContentId = 0;

    // プレイヤー
    PlayerController dlnaPlayer = null;

    /**
     * Stays -1 unless an AD item is playing; the progress handler then stores the ad position in
     * whole seconds, and the value goes out with onFixPlayResult.
     */
    int lastSeconds = -1;

    // 描画先
    private SurfaceView surfaceView = null;

    // チャプター処理
    private int lastChapterResult = -1;

    // スキップ秒数設定
    private int backSkipMs = 10 * 1000;
    /**
     * Forward step for skipPlayer. A step that would pass the end is refused: at 1,780,000 ms in
     * an 1,800 s item, 1,810,000 is above 1,800,000, so nothing happens.
     */
    private int skipMs = 30 * 1000;
    private int longSkipMs = 60 * 1000;

    // 一時停止解除時に再接続する
    boolean resumeAfterBuffering = false;

    // コンテンツ再生失敗分（LOG表示用）
    private ArrayList<String> errorLog = new ArrayList<String>();

    // BECOMING_NOISYイベント処理
    private IntentFilter noisyFilter = null;
    /**
     * Non-null only while registered, which keeps registration and unregistration idempotent.
     */
    private NoisyReceiver noisyReceiver = null;

    // ダウンロード済みコンテンツの再生中か
    private boolean isRestart = false;

    // ダウンロードコンテンツの識別番号
    private int downloadId = 0;

    // 停止時に再生位置をリセットする
    private boolean stopAfterError = false;

    // プログレスポーリング
    private PollThread progressThread = null;

    // 対応状況
    public boolean recordSupported = false;
    /**
     * Set only by startTunerPlayback and reset by every start call; in tuner mode, recordSupported
     * or playSupported must be true for onPrepared2 to start a PollThread.
     */
    public boolean playSupported = false;

    // コンテンツ一覧
    private ArrayList<PlaybackItem> playlist = new ArrayList<PlaybackItem>();

    // 現在のコンテンツ
    private int currentIndex = 0;

    // 現在のコンテンツ状態
    PlaybackItem currentItem = null;

    // MediaPlayerManager状態
    int state = 1;

    /**
     * Created in the constructor. addPlayerListener appends and addListenerFirst prepends, and the
     * notify Runnables call listeners in list order on the main thread.
     */
    private LinkedList<PlayerListener> listeners = null;


    // コンテンツアイテム
    public class PlaybackItem implements Cloneable
    {
        /**
         * Stored by setItemSpeed and onRateChanged, and reapplied by onPrepared2 after every
         * start, so a restart keeps the chosen speed.
         */
        public float playbackSpeed = 1.0f;

        public ContentType contentType;

        /**
         * From the source type alone: false for tuner and ad items. NoisyReceiver reads it to
         * decide between pausing and finishing.
         */
        public boolean pausable;
        public JsonParams params;
        public ContentInfo contentInfo;

        /**
         * Resume position in seconds, -1 when createPlaybackItem finds no resumePoint;
         * startTsPlayback recomputes it from resumePoint before each connection.
         */
        public int resumeSeconds;
        /**
         * 0 means unknown. Progress polling starts only when it is non-zero, and a started item
         * with duration 0 always gets the error retries instead of finishing.
         */
        public int durationSeconds;

        public String title;
        public String fullTitle;

        /**
         * For TS content it is built by ContentUrls.thumbnailUrlWithKey with the chosen quality;
         * for ads it is the advertisement URL. It is also the key for saveResumePosition and
         * getChapterName.
         */
        public String contentUrl;

        public String chNumber;
        public String serviceLogoUrl;

        /**
         * Filled only in connect modes 1 and 3; both chapter skip methods do nothing while it is
         * null.
         */
        public ArrayList<Integer> chapterTimes;

        /**
         * Current position in milliseconds. The progress handler refreshes it from the player, and
         * seeks, skips and error retries change it; it is the play position on each start and the
         * source of the saved resume point.
         */
        public int startOffsetMs;

        /**
         * Counts connect attempts while connectMode is 4; reset to 0 once a session connects or
         * the connection flags change.
         */
        public int connectRetries;
        /**
         * 1 for a new item, so the first failed attempt in mode 4 already shows an error;
         * onPrepared2 raises it to 3 after the first successful start.
         */
        public int maxConnectRetries;
        /**
         * Error retries for the current failure chain, at most 2 before an error is shown; reset
         * on start, seek, skip and connection change.
         */
        public int playRetries;
        /**
         * -1 means no limit. A resource event sets it to the end of the playable range, and the
         * progress handler restarts playback past it once the position comes within 2000 ms.
         */
        public int seekLimitMs;
        /**
         * Set on the first confirmed start of non-ad content; it decides whether errors retry and
         * whether stopMediaPlayer saves the current position.
         */
        public boolean started;
        /**
         * Set after a start in connect mode 1; a later direct-play attempt in mode 3 then shows an
         * error instead of checking for chase play.
         */
        public boolean errorNotified;
        public boolean resultSent;

        /**
         * True when bit 0 of contentCapability is clear. In connect mode 3 such items never open a
         * session.
         */
        public boolean directPlay;

        /**
         * Parsed from the advertisement for AD items; 0 for all other items.
         */
        public int adKind;

        /**
         * Only incremented, by incrementRetry; nothing in this class reads it.
         */
        public int resumeCount = 0;
        /**
         * Quality asked for, from setRequestedUrl or filled in by startTsPlayback with the quality
         * actually used.
         */
        public String requestedUrl;
        /**
         * Quality string from the recording lookup. null means not fetched yet, and "NONE" means
         * no lookup applies for this item.
         */
        public String resolvedUrl;

        /**
         * Shallow clone, plus new copies of params, contentInfo and chapterTimes, so a listener or
         * the playlist can change its copy without touching currentItem.
         */
        public PlaybackItem copy()
        {
            try
            {
                PlaybackItem object = (PlaybackItem)super.clone();

                if (params != null)
                {
                    object.params = params.copy();
                }

                // Copied without a null check; a null contentInfo throws here, the catch below
                // prints the trace and copy returns null.
                object.contentInfo = contentInfo.copy();

                if (chapterTimes != null)
                {
                    object.chapterTimes = new ArrayList<Integer>();
                    object.chapterTimes.addAll(chapterTimes);
                }

                return object;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public Object clone()
        {
            // Delegates to copy so Object.clone callers also get the copied params, contentInfo
            // and chapters.
            return copy();
        }

        @Override
        public boolean equals(Object object)
        {
            if (this == object)
            {
                return true;
            }

            if (!(object instanceof PlaybackItem))
            {
                return false;
            }

            PlaybackItem other = (PlaybackItem)object;

            if (contentType != other.contentType)
            {
                return false;
            }

            ContentInfo savedInfo = other.contentInfo;

            if (contentType == ContentType.REC)
            {
                // REC compares disk, content, duration (null-safe), date, network (which must be
                // non-null on this side), transport stream and service. The other equals calls
                // throw NullPointerException when this side's field is null.
                return contentInfo.diskId.equals(savedInfo.diskId) &&
                       contentInfo.contentId.equals(savedInfo.contentId) &&
                       java.util.Objects.equals(contentInfo.duration, savedInfo.duration) &&
                       contentInfo.date.equals(savedInfo.date) &&
                       contentInfo.networkId != null && contentInfo.networkId.equals(savedInfo.networkId) &&
                       contentInfo.tsId.equals(savedInfo.tsId) &&
                       contentInfo.serviceId.equals(savedInfo.serviceId);
            }
            else
            if (contentType == ContentType.CHANNEL)
            {
                // CHANNEL also compares input and physical channel, and here duration is compared
                // without a null check.
                return contentInfo.input.equals(savedInfo.input) &&
                       contentInfo.networkId.equals(savedInfo.networkId) &&
                       contentInfo.tsId.equals(savedInfo.tsId) &&
                       contentInfo.serviceId.equals(savedInfo.serviceId) &&
                       contentInfo.physicalCh.equals(savedInfo.physicalCh) &&
                       contentInfo.date.equals(savedInfo.date) &&
                       contentInfo.duration.equals(savedInfo.duration);
            }
            else
            if (contentType == ContentType.TUNER)
            {
                // TUNER uses the CHANNEL keys minus duration.
                return contentInfo.input.equals(savedInfo.input) &&
                       contentInfo.networkId.equals(savedInfo.networkId) &&
                       contentInfo.tsId.equals(savedInfo.tsId) &&
                       contentInfo.serviceId.equals(savedInfo.serviceId) &&
                       contentInfo.physicalCh.equals(savedInfo.physicalCh) &&
                       contentInfo.date.equals(savedInfo.date);
            }

            return false;
        }
    }

    /**
     * Private so the eagerly created instance is the only one; the feature flag is read once here
     * and fixes whether digital output detection is ever used.
     */
    private MediaPlayerManager()
    {
        listeners = new LinkedList<PlayerListener>();

        volumeControlEnabled = ForDigaApplication.getInstance().isFeatureEnabled();

        taskHandler = new BackgroundHandler("MOJMediaPlayerTaskHandler");
    }

    /**
     * Copies nothing, because the callback has no arguments; the loop runs later on the main
     * thread.
     */
    private void notifyDebugDetected()
    {
        Logger.log(logTag, "notifyDebuggerDetect");

        postToMainThread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onDebugDetected();
                    }
                }
            }
        );

    }

    /**
     * プレイリストクリア
     */
    private void clearPlaylist()
    {
        // Only empties the list; callers reset currentItem and currentIndex themselves.
        playlist.clear();
    }

    /**
     * 再生を開始
     */
    private void startPlayback()
    {
        // Moves to state 3 and announces the item, then starts an ad at once or a TS session only
        // when a connection mode is already known. State 8 blocks it until startPlayer rebinds.
        Logger.log(logTag, "startMediaPlayer " + state);

        if (state == 8)
        {
            return;
        }

        if (currentItem == null)
        {
            // Takes a copy from the playlist, so changes to currentItem never flow back into the
            // playlist entry.
            currentItem = getItemAt(currentIndex);
        }

        state = 3;
        notifyConnecting(currentItem);

        notifyContentList(playlist, currentIndex);
        notifyWillContentChange(currentItem);

        if (currentItem.contentType != ContentType.AD)
        {
            // connectMode 4 is the value bindConnector sets before any status arrives; playback
            // then waits in state 3, and connectListener calls startTsPlayback when the status
            // comes in.
            if (connectMode != 4)
            {
                startTsPlayback();
            }
        }
        else
        {
            startAdPlayback();
        }
    }

    /**
     * 広告再生を開始
     */
    private void startAdPlayback()
    {
        Logger.log(logTag, "startAdMediaPlayer " + state);

        // Ad controllers use kind 2 and download id 0, and take no connection or tuner step.
        dlnaPlayer = new PlayerController(ForDigaApplication.getInstance(), 2, currentItem.contentInfo, 0, currentItem.params);

        // Ads have no seek limit and go straight to state 4, so prepareMediaPlayer accepts them at
        // once.
        currentItem.seekLimitMs = -1;
        state = 4;

        notifyConnected(currentItem);
        currentItem.contentUrl = currentItem.contentInfo.advertisement.contentUrl;
        currentItem.startOffsetMs = 0;
        prepareMediaPlayer();
    }

    /**
     * TS再生を開始
     */
    private void startTsPlayback()
    {
        // Runs under playerLock and only while the state is still 3, so a stale request after a
        // stop or a second connection attempt returns at once.
        Logger.log(logTag, "startTsMediaPlayer " + state);

        synchronized (playerLock)
        {
            if (state != 3)
            {
                return;
            }

            String sessionPath = null;
            String quality = null;
            String sessionId = ForDigaApplication.getInstance().getSessionId();
            DeviceSettings settings = DeviceHistory.getSelectedDevice();

            // Blocks this task thread until the tuner service finishes initialising;
            // initTunerSession must have run first or tunerSession is null.
            waitTunerReady();

            /**
             * 現在の接続モードごとの処理
             */
            if (isRestart == false)
            {
                // An expired pairing for the item's device ends with an error at once, with no
                // retry and no support link.
                if (ForDigaApplication.getInstance().isNoticeRead(currentItem.contentInfo.deviceId16))
                {
                    String message = ForDigaApplication.getInstance().getResources().getString(R.string.error_pairing_expired_for_play);
                    trackPlayerEvent(currentItem, message, "5001");
                    showErrorMessage(message, false, 0);
                    return;
                }

                // Each connect mode picks the controller kind, session path and quality string;
                // modes 2 and unknown values return with the state left at 3 and no error.
                switch (connectMode)
                {
                    case 1:
                        dlnaPlayer = new PlayerController(ForDigaApplication.getInstance(), 0, currentItem.contentInfo, downloadId, currentItem.params);
                        sessionPath = settings.dlnaDevice.getPlaybackPath();

                        // Quality rule: with nothing requested, the device's default; a request
                        // equal to the looked-up value is used as is; any other request is mapped
                        // by the device settings.
                        if (currentItem.requestedUrl == null)
                        {
                            quality = settings.getEncQualityHome();
                        }
                        else
                        if (currentItem.requestedUrl.equals(currentItem.resolvedUrl))
                        {
                            quality = currentItem.requestedUrl;
                        }
                        else
                        {
                            quality = settings.chooseEncQualityHome(currentItem.requestedUrl);
                        }
                    break;

                    // Leaves the state at 3 so a later status change can call startTsPlayback
                    // again.
                    case 2:
                        return;

                    case 3:
                        // Direct-play items in mode 3 never open a session: they report an earlier
                        // error, offer chase play or show the playback error.
                        if (currentItem.directPlay)
                        {
                            // errorNotified is set only after a start in mode 1, so an item that
                            // played at home and then falls to mode 3 gets the error with a
                            // support link.
                            if (currentItem.errorNotified)
                            {
                                String message = ForDigaApplication.getInstance().getResources().getString(R.string.error_message_mobile_and_device_err);
                                trackPlayerEvent(currentItem, message, "5002");
                                showErrorMessage(message, true, 0);
                                return;
                            }

                            RecordInfoParser chaseResult;
                            // The chase lookup runs only in the foreground; a hit goes to
                            // onPossibleChasePlay and this attempt ends with no error.
                            if (ActivityTracker.getInstance().isInForeground())
                            {
                                chaseResult = findRecordedChaseSource();
                                if (chaseResult != null)
                                {
                                    notifyPossibleChasePlay(chaseResult);
                                    return;
                                }
                            }

                            showPlaybackError(0);
                            return;
                        }
                        else
                        {
                            dlnaPlayer = new PlayerController(ForDigaApplication.getInstance(), 1, currentItem.contentInfo, downloadId, currentItem.params);
                            sessionPath = settings.dlnaDevice.getRecordPath();

                            if (currentItem.requestedUrl == null)
                            {
                                quality = settings.getEncQualityInet();
                            }
                            else
                            if (currentItem.requestedUrl.equals(currentItem.resolvedUrl))
                            {
                                quality = currentItem.requestedUrl;
                            }
                            else
                            {
                                quality = settings.chooseEncQualityInet(currentItem.requestedUrl);
                            }
                        }
                    break;
                    case 4:
                        // Mode 4 here means there is still no usable connection, and each call
                        // counts one attempt. Before the first start the limit is 1, so the first
                        // call already errors; after a start the limit is 3, so the third call
                        // errors.
                        currentItem.connectRetries++;

                        Logger.logWithContext(ForDigaApplication.getInstance().getApplicationContext(), logTag, "DISCONNECT retry" + currentItem.connectRetries);
                        Logger.log("TEST", "TEST startTsMediaPlayer connectRetry = " + currentItem.connectRetries + "/" + currentItem.maxConnectRetries + " playRetry =" + currentItem.playRetries);

                        if (currentItem.connectRetries >= currentItem.maxConnectRetries)
                        {
                            // Once the retries are exhausted, lastErrorCode picks the NAT message
                            // with the connection help link, else the generic message with the
                            // support link; below the limit the state stays 3 to wait for another
                            // status.
                            if (lastErrorCode != null && lastErrorCode.startsWith("4026"))
                            {
                                errorLog.add("[D]");
                                String message = ForDigaApplication.getInstance().getResources().getString(R.string.error_message_nat_type_error);
                                trackPlayerEvent(currentItem, message, "5003");
                                showLinkError(message, true, 0);
                            }
                            else
                            {
                                errorLog.add("[A]");
                                String message = ForDigaApplication.getInstance().getResources().getString(R.string.error_message_mobile_and_device_err);
                                trackPlayerEvent(currentItem, message, "5004");
                                showErrorMessage(message, true, 0);
                            }
                        }

                        return;

                    default:
                        return;
                }

            }
            else
            {
                // Restart path for downloaded content. downloadId is used as the download
                // record key. The record's quality replaces the quality string, and the home
                // default is the fallback when the record is missing.
                dlnaPlayer = new PlayerController(ForDigaApplication.getInstance(), 3, currentItem.contentInfo, downloadId, currentItem.params);
                // The downloaded-content path reuses the playback session path.
                sessionPath = settings.dlnaDevice.getPlaybackPath();

                DownloadRecord record;
                record = DownloadTaskManager.getInstance().getDownloadRecord(downloadId);

                if (record != null)
                {
                    quality = record.quality;
                }
                else
                {
                    quality = settings.getEncQualityHome();
                }
            }

            // 接続済み
            state = 4;
            ForDigaApplication.getInstance().ignoreValue("PLAYER_STATE_CONNECTED");

            notifyConnected(currentItem);

            // リトライ回数をリセット
            currentItem.connectRetries = 0;

            boolean useEncryption = currentItem.contentInfo.encryption ? true : false;

            // A negative result from openSession retries at most twice, each after a 5 s wait:
            // playRetries goes 0 to 1, 1 to 2, and on the third failure error 5005 is shown.
            if (dlnaPlayer.openSession(useEncryption, sessionId, sessionPath) < 0)
            {
                errorLog.add("[E]");
                Logger.log("TEST", "TEST startTsMediaPlayer [E] connectRetry = " + currentItem.connectRetries + "/" + currentItem.maxConnectRetries + " playRetry =" + currentItem.playRetries);

                if (currentItem.playRetries < 2)
                {
                    currentItem.playRetries++;

                    // The 5 s sleep runs inside the posted Runnable, so it holds up everything
                    // queued behind it on taskHandler for that time.
                    taskHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Thread.sleep(5000);
                            }
                            catch (Exception e2)
                            {
                            }

                            // isRestart is read when the Runnable runs, not when it was posted.
                            restartMediaPlayer(isRestart);
                        }
                    }
                    );
                    return;
                }

                String message = ForDigaApplication.getInstance().getResources().getString(R.string.error_message_player_dlna_err);
                trackPlayerEvent(currentItem, message, "5005");
                showErrorMessage(message, true, 0);
                return;
            }

            // Starts the DLNA event monitor before the content URL is built; the call does nothing
            // on the downloaded-content path.
            registerDlnaPlayback();
            currentItem.contentUrl = ContentUrls.thumbnailUrlWithKey(sessionId, settings, currentItem.contentInfo, quality);

            // resumePoint holds seconds as a string. A negative value asks the controller for the
            // remote position instead, and that reply is later parsed as seconds, so it must be a
            // decimal integer string.
            String offsetUrl = currentItem.contentInfo.resumePoint;

            if (offsetUrl != null)
            {
                if (Integer.valueOf(offsetUrl) < 0)
                {
                    offsetUrl = getDlnaUrl(currentItem.contentUrl);
                }
            }

            // On recording-capable devices and outside the restart path, rec and channel items
            // look up a recording result once (while resolvedUrl is null); other source types and
            // other devices are marked "NONE".
            if (settings.dlnaDevice.isRecordingCapable())
            {
                if (isRestart == false)
                {
                   if ("rec".equals(currentItem.contentInfo.contentSourceType) || "channel".equals(currentItem.contentInfo.contentSourceType))
                   {
                       if (currentItem.resolvedUrl == null)
                       {
                           // Called for its side effect: getChapterName stores
                           // getRecordingResult(contentUrl) in resolvedUrl, and its return value
                           // is ignored here.
                           getChapterName();

                           // If no quality was requested and the lookup returned a real value, the
                           // URL is rebuilt with it and recorded as requestedUrl, so later
                           // connections take the requested-equals-resolved branch and reuse it.
                           if (currentItem.requestedUrl == null && currentItem.resolvedUrl != null && !"NONE".equals(currentItem.resolvedUrl))
                           {
                               currentItem.contentUrl = ContentUrls.thumbnailUrlWithKey(sessionId, settings, currentItem.contentInfo, currentItem.resolvedUrl);
                               currentItem.requestedUrl = currentItem.resolvedUrl;
                           }
                       }
                   }
                   else
                   {
                       currentItem.resolvedUrl = "NONE";
                   }
               }
            }
            else
            {
                currentItem.resolvedUrl = "NONE";
            }

            // Without a usable lookup result, requestedUrl records the quality actually used for
            // this connection.
            if (currentItem.resolvedUrl == null || "NONE".equals(currentItem.resolvedUrl))
            {
                currentItem.requestedUrl = quality;
            }

            // チャプター一覧を取得
            if (connectMode == 1 || connectMode == 3)
            {
                String url = ContentUrls.chapterListUrl(sessionId, settings, currentItem.contentInfo);
                currentItem.chapterTimes = dlnaPlayer.getBookmarks(url);
            }

            if (offsetUrl == null)
            {
                offsetUrl = "0";
            }

            // resumePoint must parse as an integer; a missing value counts as 0.
            currentItem.resumeSeconds = Integer.parseInt(offsetUrl);

            // A resume point within 5 s of the end starts from the beginning: with 1,800 s, 1,795
            // + 5 reaches 1,800, so 0 is used. With duration 0, any resume point of -5 or more
            // becomes 0.
            if (currentItem.resumeSeconds + 5 >= currentItem.durationSeconds)
            {
                currentItem.resumeSeconds = 0;
            }

            currentItem.startOffsetMs = currentItem.resumeSeconds * 1000;

            currentItem.seekLimitMs = -1;

            // 再生準備
            prepareMediaPlayer();
        }

    }

    /**
     * 再生前の準備を行う
     */
    private void prepareMediaPlayer()
    {
        // Continues only from state 4 with a session that is still current; otherwise it returns
        // silently and the state stays unchanged.
        Logger.log(logTag, "prepare " + state);

        if (state != 4)
        {
            return;
        }

        if (isStaleSession())
        {
            return;
        }

        state = 5;
        ForDigaApplication.getInstance().ignoreValue("PLAYER_STATE_PREPARING");
        notifyPreparing(currentItem);

        // The surface may still be null here; setSurfaceView or resumePlayer attach it later.
        dlnaPlayer.setSurface(surfaceView != null ? surfaceView.getHolder() : null);
        dlnaPlayer.setCompletionListener(this);
        dlnaPlayer.setErrorListener(this);
        dlnaPlayer.setPreparedListener(this);

        // Ads get no resource or item listener, so DLNA resource and item events never reach this
        // manager during an ad.
        if (isAdContent() == false)
        {
            dlnaPlayer.setResourceListener(this);
            dlnaPlayer.setItemListener(this);
        }

        dlnaPlayer.setProgressListener(this);

        // 再生を始める前にシークを試行する
        if (currentItem.resumeSeconds > 0)
        {
            currentItem.seekLimitMs = -1;
            // A resume point is passed to the controller before open, with the same value as the
            // new and old position and mode 1.
            dlnaPlayer.seek(currentItem.resumeSeconds * 1000, currentItem.resumeSeconds * 1000, 1);
        }

        try
        {
            // open and prepare only start the work; onPrepared2 continues it. On an exception,
            // error 5007 is queued with no delay and no link, and the state stays 5 until
            // messageHandler runs notifyFatalError.
            dlnaPlayer.open(currentItem.params, currentItem.contentUrl);
            dlnaPlayer.prepare();
        }
        catch (Exception e)
        {
            String message = ForDigaApplication.getInstance().getResources().getString(R.string.error_message_player_mediaplayer_err);
            trackPlayerEvent(currentItem, message, "5007");
            showErrorMessage(message, false, 0);
        }
    }

    /**
     * チェイス再生可能なコンテンツがあるかチェックする
     *
     * @return the chase-playable content, or null if there is none
     */
    private RecordInfoParser findRecordedChaseSource()
    {
        // Returns the device's currently recording programme for the current item only when the
        // DMP query succeeds with resultCode 0. Otherwise it returns null. Both lookup URLs use
        // the quality string that the mode picked.
        String sessionId = ForDigaApplication.getInstance().getSessionId();
        DeviceSettings settings = DeviceHistory.getSelectedDevice();
        String quality = null;

        // Devices that support neither tuner nor recording cannot have a chase source.
        if (settings.dlnaDevice.isTunerSupported() == false && settings.dlnaDevice.isRecordSupported() == false)
        {
            return null;
        }

        // Only modes 1 and 3 have a quality for the lookup; in any other mode the method returns
        // null.
        if (connectMode == 1)
        {
            quality = settings.getEncQualityHome();
        }
        else
        if (connectMode == 3)
        {
            quality = settings.getEncQualityInet();
        }

        if (quality == null)
        {
            return null;
        }

        // The two lookup URLs differ only in their boolean flag; the query still runs if just one
        // of them could be built.
        String channelUrl = ContentUrls.thumbnailUrlByFlags(sessionId, settings, getCurrentItem().contentInfo, quality, false, "NOWRECORDING");
        String genreUrl = ContentUrls.thumbnailUrlByFlags(sessionId, settings, getCurrentItem().contentInfo, quality, true, "NOWRECORDING");

        if (channelUrl == null && genreUrl == null)
        {
            return null;
        }

        String path = DeviceHistory.getSelectedDevice().dlnaDevice.getDmpPath();
        String port = DeviceHistory.getSelectedDevice().dlnaDevice.getDmpPort();

        if (sessionId == null || path == null)
        {
            return null;
        }

        if (port == null)
        {
            return null;
        }

        String url = "http://" + sessionId + ":" + port + path;
        RecordInfoParser result;

        result = DmpManager.getInstance().getUriMetaData(url, channelUrl, genreUrl);

        if (result == null)
        {
            return null;
        }

        // Only resultCode 0 counts as a hit; any other code is treated as no chase source.
        if (result.resultCode == 0)
        {
            return result;
        }

        return null;
    }

    /**
     * プレーヤをリリースする
     */
    private void releaseMediaPlayer()
    {
        // The order matters. The player is stopped first so the resume position is saved while the
        // connection is still bound. After that the session manager, tuner session, receiver, output
        // detection and service are released.
        Logger.log(logTag, "finishMediaPlayer " + state);

        // Runs the same resume-saving stop as every other stop path; see stopMediaPlayer for how
        // the position is chosen.
        stopMediaPlayer();

        // Does nothing on the downloaded-content path, because bindConnector keeps no
        // sessionManager there.
        unbindConnector();
        releaseTunerSession();
        unregisterNoisyReceiver();
        releaseAudioFocus();
        stopMobService();
    }

    /**
     * 再生位置を保存する
     */
    final void saveResumePosition()
    {
        // 広告再生中は処理を行わない
        if (isAdContent())
        {
            // Ads never write a resume position.
            return;
        }

        int offset = currentItem.startOffsetMs;
        boolean ended = false;

        // 最後まで再生した場合はリセットする
        if (currentItem.durationSeconds <= 5 || (currentItem.startOffsetMs / 1000) >= currentItem.durationSeconds - 5)
        {
            // Playback counts as ended when the duration is 5 s or less, or the position is in the
            // last 5 s: with 1,800 s and 1,796,000 ms, 1,796 is at least 1,795, so 0 is saved.
            ended = true;
        }

        if (ended == true)
        {
            offset = 0;
        }

        // Without a controller nothing is saved, so this must run before stopMediaPlayer releases
        // dlnaPlayer.
        if (dlnaPlayer != null)
        {
            // The offset goes to the controller formatted by AppUtils.formatMillisHms, together
            // with the content URL, params and contentInfo.
            dlnaPlayer.load(currentItem.contentUrl, AppUtils.formatMillisHms(offset), currentItem.params, currentItem.contentInfo);
        }
    }

    /**
     * Starts the DLNA event monitor for the device's DMC endpoint and records that in dlnaStarted,
     * so unregisterDlnaPlayback stops it only once. It is skipped on the restart path or when path
     * or port is missing.
     */
    private void registerDlnaPlayback()
    {
        if (isRestart)
        {
            return;
        }

        DeviceSettings settings = DeviceHistory.getSelectedDevice();
        String sessionId = ForDigaApplication.getInstance().getSessionId();
        String path = settings.dlnaDevice.getDmcPath();
        String port = settings.dlnaDevice.getDmcPort();

        if (path == null)
        {
            return;
        }

        if (port == null)
        {
            return;
        }

        String url = "http://" + sessionId + ":" + port + path;

        DlnaManager.getInstance().startEventMonitor(Locale.getDefault().toString(), url);
        dlnaStarted = true;
    }

    /**
     * Skipped on the restart path, matching registerDlnaPlayback; otherwise the monitor is stopped
     * only if this manager started it.
     */
    private void unregisterDlnaPlayback()
    {
        if (isRestart)
        {
            return;
        }

        if (dlnaStarted)
        {
           DlnaManager.getInstance().stopDmpEventMonitor();
           dlnaStarted = false;
        }
    }

    /**
     * Same teardown as notifyFatalError, but listeners get onDebugDetected instead of onError; it
     * ends in state 8, so startPlayer can rebind later.
     */
    private void abortPlayback()
    {
        releaseTunerSession();

        // Drops delayed errors that are still queued, so no fatal error arrives after this stop.
        messageHandler.removeCallbacksAndMessages(null);

        state = 8;

        notifyDebugDetected();
        stopMediaPlayer();

        unbindConnector();
        releaseTunerSession();
    }

    /**
     * サービスコネクタの取得
     */
    private void bindConnector()
    {
        // The restart path never waits for a status callback and sets connectMode to 1 directly.
        // It only registers the context on a recording-capable device when noTunerRecord is false,
        // and it keeps no session manager reference.
        if (isRestart)
        {
            connectMode = 1;

            DeviceSettings settings = DeviceHistory.getSelectedDevice();

            if (settings != null)
            {
                if (settings.dlnaDevice.isRecordingCapable() && noTunerRecord == false)
                {
                    DeviceSessionManager.getInstance().registerContext(ForDigaApplication.getInstance());
                }
            }

            return;
        }

        // Connects only once per session manager lifetime. Status callbacks later set connectMode and
        // currentContentId.
        if (sessionManager == null)
        {
            // Marks the connection as unknown until the first status callback, so startPlayback
            // waits instead of opening a session.
            connectMode = 4;

            sessionManager = DeviceSessionManager.getInstance();
            sessionManager.registerContext(ForDigaApplication.getInstance());
            sessionManager.addStatusListener(connectMode, connectListener);
            // pauseSelected here pairs with resumeSelected in unbindConnector.
            sessionManager.pauseSelected();
        }
    }

    /**
     * サービスの切断を行う
     */
    private void unbindConnector()
    {
        // Undoes bindConnector in reverse order and clears the reference, so a later bindConnector
        // registers again; calling it twice is harmless.
        if (sessionManager != null)
        {
            sessionManager.resumeSelected();
            sessionManager.removeStatusListener(connectListener);
            sessionManager.unregisterContext(ForDigaApplication.getInstance());
            sessionManager = null;
        }
    }

    /**
     * 現在のセッションが失効しているかチェック
     *
     * return true if the current session is stale or false if it is still active
     */
    private boolean isStaleSession()
    {
        // True when the connection that opened the session has changed or been released. The
        // restart path and ads have no session manager and are never stale.
        if (isRestart)
        {
            return false;
        }

        if (isAdContent())
        {
            return false;
        }

        // Example: a session opened while the selected flags were 5; if the manager now reports 6
        // before connectListener has run, this returns true, and prepareMediaPlayer and
        // onPrepared2 stop quietly.
        return (sessionManager == null || currentContentId != sessionManager.getSelectedFlags());
    }

    /**
     * チューナー排他処理を開始
     */
    private void initTunerSession()
    {
        // Attaches once per tuner lifetime with mode 2 on the restart path and 1 otherwise, so a
        // change of isRestart needs releaseTunerSession first, as restartMediaPlayer does.
        if (tunerSession == null)
        {
            tunerSession = DtcpManager.getInstance();

            if (isRestart)
            {
                tunerSession.attachContext(ForDigaApplication.getInstance(), null, 2);
            }
            else
            {
                tunerSession.attachContext(ForDigaApplication.getInstance(), null, 1);
            }
        }
    }

    /**
     * チューナー排他制御サービスの準備完了待ち
     */
    private void waitTunerReady()
    {
        // Polls every 100 ms with no timeout and swallows interrupts, so the task thread waits as
        // long as initialisation lasts.
        while (tunerSession.isInitializing())
        {
            try
            {
                Thread.sleep(100);
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * チューナーセッションを排他処理を終了
     */
    private void releaseTunerSession()
    {
        // Idempotent: the field is cleared, so a second call does nothing.
        if (tunerSession != null)
        {
            tunerSession.detachContext(ForDigaApplication.getInstance());
            tunerSession = null;
        }
    }

    /**
     * Noise通知のレシーバを登録
     */
    private void registerNoisyReceiver()
    {
        // Idempotent: the receiver is registered once, until unregisterNoisyReceiver clears it.
        if (noisyReceiver == null)
        {
            noisyReceiver = new NoisyReceiver();
            noisyFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
            ForDigaApplication.getInstance().registerReceiver(noisyReceiver, noisyFilter);
        }
    }

    /*
     * Noise通知のレシーバを削除
     */
    private void unregisterNoisyReceiver()
    {
        if (noisyReceiver != null)
        {
            ForDigaApplication.getInstance().unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }
    }

    /**
     * デジタル出力検出を開始し、リスナーを登録する
     */
    private void acquireAudioFocus()
    {
        // Registers audioListener once and only when the feature flag allows; the listener is
        // added before the context is registered.
        if (volumeControlEnabled && audioFocusHelper == null)
        {
            audioFocusHelper = DigitalOutDetectionManager.getInstance();
            audioFocusHelper.addListener(audioListener);
            audioFocusHelper.registerContext(ForDigaApplication.getInstance());
        }
    }

    /**
     * デジタル出力検出とリスナーをリリースする
     */
    private void releaseAudioFocus()
    {
        // Reverses acquireAudioFocus in the opposite order.
        if (volumeControlEnabled && audioFocusHelper != null)
        {
            audioFocusHelper.removeListener(audioListener);
            audioFocusHelper.unregisterContext(ForDigaApplication.getInstance());
            audioFocusHelper = null;
        }
    }

    /**
     * 現在動画が広告動画かチェックする
     */
    final boolean isAdContent()
    {
        // Requires a non-null currentItem; callers run on the task thread once an item is
        // selected.
        return (currentItem.contentType == ContentType.AD);
    }

    /**
     * Builds a non-ad item. The source type sets contentType and pausable, bit 0 of
     * contentCapability sets directPlay, and the date-suffixed title survives only in fullTitle.
     * contentSourceType must be non-null and contentCapability must parse as an integer.
     */
    private PlaybackItem createPlaybackItem(ContentInfo contentInfo, JsonParams params)
    {
        ContentType type;
        String title = contentInfo.title;
        String fullTitle;
        boolean pausable;

        if (contentInfo.contentSourceType.equals("tuner"))
        {
            type = ContentType.TUNER;
        }
        else
        if (contentInfo.contentSourceType.equals("rec"))
        {
            type = ContentType.REC;
        }
        else
        if (contentInfo.contentSourceType.equals("channel"))
        {
            type = ContentType.CHANNEL;
        }
        else
        {
            // Unrecognised source types are handled as recordings.
            type = ContentType.REC;
        }

        if (type == ContentType.CHANNEL || type == ContentType.REC)
        {
            // For rec and channel items the formatted date is appended first, so fullTitle becomes
            // title, date and service name, each separated by a space.
            if (title != null && contentInfo.date != null)
            {
                title += " " + AppUtils.formatDateYmd(contentInfo.date, ForDigaApplication.getInstance());
            }
        }

        fullTitle = title;

        if (fullTitle != null && contentInfo.serviceName != null)
        {
            fullTitle += " " + contentInfo.serviceName;
        }

        // Example: capability "6" gives 6 & 1 = 0, so directPlay is true; "7" gives 1, so it is
        // false.
        if ((Integer.parseInt(contentInfo.contentCapability) & 1) == 0)
        {
            pausable = true;
        }
        else
        {
            pausable = false;
        }

        // The short title drops the date: the programme title for rec and channel items, the
        // service name for tuner items.
        if (type == ContentType.CHANNEL || type == ContentType.REC)
        {
            title = contentInfo.title;
        }
        else
        {
            title = contentInfo.serviceName;
        }

        PlaybackItem item = new PlaybackItem();

        item.contentType = type;
        // pausable depends only on the source type, not on the capability bit used for directPlay.
        item.pausable = !contentInfo.contentSourceType.equals(("tuner"));
        item.contentInfo = contentInfo;
        item.params = params;
        // A missing duration becomes 0 and marks the item as having no known length.
        item.durationSeconds = contentInfo.duration == null ? 0 : Integer.parseInt(contentInfo.duration);
        // A missing resume point gives -1, so startOffsetMs starts at -1,000 until startTsPlayback
        // recomputes it.
        item.resumeSeconds = contentInfo.resumePoint == null ? -1 : Integer.valueOf(contentInfo.resumePoint).intValue();
        item.startOffsetMs = item.resumeSeconds * 1000;

        item.title = title;
        item.fullTitle = fullTitle;

        item.chNumber = contentInfo.chNumber;
        item.serviceLogoUrl = contentInfo.serviceLogoUrl;

        item.connectRetries = 0;
        // One connect attempt is allowed before the first start; onPrepared2 raises it to 3.
        item.maxConnectRetries = 1;
        item.playRetries = 0;
        item.started = false;
        item.errorNotified = false;
        item.resultSent = false;
        item.directPlay = pausable;
        item.seekLimitMs = -1;
        item.adKind = 0;

        return item;
    }

    /**
     * Builds the ad entry from contentInfo.advertisement; its duration and adKind strings must
     * parse as integers or this throws.
     */
    private PlaybackItem createAdItem(ContentInfo contentInfo, JsonParams params)
    {
        ContentType type = ContentType.AD;

        PlaybackItem item = new PlaybackItem();

        item.contentType = type;
        item.pausable = false;
        item.contentInfo = contentInfo;
        item.params = params;
        item.durationSeconds = Integer.parseInt(contentInfo.advertisement.duration);
        item.resumeSeconds = 0;
        item.startOffsetMs = 0;

        item.title = contentInfo.advertisement.title;
        item.fullTitle = contentInfo.advertisement.title;

        item.chNumber = null;
        item.serviceLogoUrl = null;

        item.connectRetries = 0;
        item.maxConnectRetries = 1;
        item.playRetries = 0;
        item.seekLimitMs = -1;
        item.started = false;
        item.errorNotified = false;
        item.resultSent = false;
        item.directPlay = false;
        item.adKind = Integer.parseInt(contentInfo.advertisement.adKind);

        return item;
    }

    /**
     * Returns the eagerly created singleton.
     */
    public static MediaPlayerManager getInstance()
    {
        return instance;
    }

    /**
     * The result is not copied, and it may be null when startPlayerAt clears the display.
     */
    private void notifyDurationUpdate(final RecordInfoParser result)
    {
        Logger.log(logTag, "notifyUpdateDuration " + state);

        postToMainThread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onDurationUpdate(result);
                    }
                }
            }
        );

    }

    /**
     * 再生開始処理（通常再生、追っかけ再生、ダウンロード再生の準備を行う）
     */
    private void startPlaybackInternal(final ContentInfo contentInfo, final JsonParams params, final int restartDownloadId, final boolean possibleCatchup)
    {
        // Set on the caller thread before the post; bindConnector reads it on the restart path.
        // The posted work only prepares the playlist, and startPlayer must follow to begin
        // playing.
        noTunerRecord = (params == null && restartDownloadId != 0);

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    // Every new start request resets the state to 2 and rebuilds the playlist,
                    // whatever was playing before.
                    state = 2;

                    if (possibleCatchup)
                    {
                        playerMode = PlayerMode.MODE_CHASE_PLAY;
                    }
                    else
                    {
                        playerMode = PlayerMode.MODE_NORMAL_PLAYER;
                    }

                    recordSupported = false;
                    playSupported = false;

                    lastSeconds = -1;

                    clearPlaylist();

                    // A non-zero restartDownloadId selects the downloaded-content path, and the
                    // value is kept as the download record key.
                    if (restartDownloadId != 0)
                    {
                        isRestart = true;
                        downloadId = restartDownloadId;
                    }
                    else
                    {
                        isRestart = false;
                        downloadId = 0;
                    }

                    currentItem = null;
                    currentIndex = 0;

                    // An ad goes in at index 0 and the content at index 1; currentIndex is 0, so
                    // the ad plays first and its completion moves on to the content through
                    // startNextPlayer.
                    if (contentInfo.advertisement != null)
                    {
                        PlaybackItem advertisement = createAdItem(contentInfo, params);
                        playlist.add(advertisement);
                    }

                    PlaybackItem item = createPlaybackItem(contentInfo, params);
                    playlist.add(item);
                    notifyContentList(playlist, currentIndex);
                }
            }
        });
    }

    /**
     * The copy is taken now on the task thread, so listeners see the item as it was when the event
     * happened, even if currentItem changes before the main thread runs.
     */
    private void notifyConnecting(final PlaybackItem info)
    {
        Logger.log(logTag, "notifyConnecting " + state);

        final PlaybackItem item = info.copy();

        postToMainThread(
            new Runnable()
            {
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onConnecting(item);
                    }
                }
            }
        );
    }

    private void notifyConnectStateChanged(final PlaybackItem info, final int connectMode)
    {
        Logger.log(logTag, "notifyConnectStateChanged " + state);

        final PlaybackItem item = info.copy();

        postToMainThread(
            new Runnable()
            {
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onConnectStateChanged(item, connectMode);
                    }
                }
            }
        );
    }

    private void notifyFixPlayResult(final PlaybackItem info, final int lastSeconds, final int downloadId)
    {
        Logger.log(logTag, "notifyFixPlayResult " + state);

        final PlaybackItem item = info.copy();

        postToMainThread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onFixPlayResult(item, lastSeconds, downloadId);
                    }
                }
            }
        );
    }

    private void trackPlayerEvent(final PlaybackItem item, String errorMessage, String errorCode)
    {
        AnalyticsTracker.getInstance().trackRecPlayer(item, false, errorMessage, errorCode);
    }

    /**
     * A new Handler on the main looper is made for each call; Runnables posted this way run in
     * posting order.
     */
    private void postToMainThread(Runnable task)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(task);
    }

    private void notifyError(final String errorMessage, final ArrayList<String> errors)
    {
        Logger.log(logTag, "notifyError " + state);

        postToMainThread(
            new Runnable()
            {
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onError(errorMessage, errors);
                    }
                }
            }
        );
    }

    /**
     * エラーを遅延して通知する
     */
    private void sendErrorDelayed(String message, ArrayList<String> errors, int delay)
    {
        // The Message is sent to messageHandler with the given delay in milliseconds;
        // finishPlayer, abortPlayback and notifyFatalError remove such pending messages.
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.message = message;
        errorInfo.errors = errors;

        Message emsg = Message.obtain();
        emsg.obj = errorInfo;
        messageHandler.sendMessageDelayed(emsg, delay);
    }

    /**
     * エラーを告知
     */
    private void showErrorMessage(String message, boolean detail, int delay)
    {
        // With detail, an HTML line break and a link to supportUrl with a localised label are
        // appended, so a message X becomes X, then <BR>, then the anchor.
        if (detail)
        {
            message = message + "<BR>";
            message = message + " <a href=";
            message = message + supportUrl;
            message = message + ">";
            message = message + ForDigaApplication.getInstance().getResources().getString(R.string.error_message_more_info);
            message = message + "</a>";
        }

        // errorLog is passed by reference, so entries added before the delayed message is handled
        // still reach the listener.
        sendErrorDelayed(message, errorLog, delay);
    }

    private void notifyContentList(final ArrayList<PlaybackItem> items, final int startIndex)
    {
        Logger.log(logTag, "notifyCreateContentList " + state);

        // The list is built from a shallow ArrayList.clone of playlist, so clearing the playlist
        // later does not empty it, but the item objects are shared.
        final ArrayList<PlaybackItem> content = AppUtils.castTo(items.clone());

        postToMainThread(
            new Runnable()
            {
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onContentListCreated(content, startIndex);
                    }
                }
            }
        );
    }

    /**
     * Does nothing while the service is already running. On Android O and later, a non-zero
     * background play setting uses startForegroundService, and the platform then requires the
     * service to call startForeground within its time limit.
     */
    private void startMobService()
    {
        if (MOJService.isRunning())
        {
            return;
        }

        Intent mobService = new Intent(ForDigaApplication.getInstance(), MOJService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (AppPreferences.getBackgroundPlaySetting() != 0)
            {
                ForDigaApplication.getInstance().startForegroundService(mobService);
            }
            else
            {
                ForDigaApplication.getInstance().startService(mobService);
            }
        }
        else
        {
            ForDigaApplication.getInstance().startService(mobService);
        }
    }

    /**
     * Stops the service unconditionally, whether or not it is running.
     */
    private void stopMobService()
    {
        Intent mobService = new Intent(ForDigaApplication.getInstance(), MOJService.class);
        ForDigaApplication.getInstance().stopService(mobService);
    }

    private void notifyVideoSizeChanged(final int width, final int height, final int cropOffset, final float pixelRatio)
    {
        Logger.log(logTag, "notifyVideoSizeChanged " + state);

        postToMainThread(
            new Runnable()
            {
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onVideoSizeChanged(width, height, cropOffset, pixelRatio);
                    }
                }
            }
        );

    }

    /**
     * The result object goes to listeners without copying.
     */
    private void notifyPossibleChasePlay(final RecordInfoParser result)
    {
        Logger.log(logTag, "notifyPossibleChasePlay " + state);

        postToMainThread(
            new Runnable()
            {
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onPossibleChasePlay(result);
                    }
                }
            }
        );
    }

    private void notifyConnected(final PlaybackItem info)
    {
        Logger.log(logTag, "notifyConnected " + state);

        final PlaybackItem item = info.copy();

        postToMainThread(
            new Runnable()
            {
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onConnected(item);
                    }
                }
            }
        );
    }

    /**
     * Ends in state 8 so startPlayer can rebind. Queued delayed errors are dropped first, the
     * error is posted before the player stops, and stopMediaPlayer still saves the resume
     * position.
     */
    private void notifyFatalError(String errorMessage, ArrayList<String> errors)
    {
        releaseTunerSession();

        messageHandler.removeCallbacksAndMessages(null);

        state = 8;

        notifyError(errorMessage, errors);
        stopMediaPlayer();

        unbindConnector();
        releaseTunerSession();
    }

    /**
     * Like showErrorMessage, but the link points to UrlConstants.getP2pErrorLinkUrl with the
     * more-detail label.
     */
    private void showLinkError(String message, boolean submitForLink, int delay)
    {
        if (submitForLink)
        {
            message = message + "<BR>";
            message = message + " <a href=";
            message = message + UrlConstants.getP2pErrorLinkUrl();
            message = message + ">";
            message = message + ForDigaApplication.getInstance().getResources().getString(R.string.link_to_more_detail);
            message = message + "</a>";
        }

        sendErrorDelayed(message, errorLog, delay);
    }

    /**
     * Returns a copy of the entry, or null for an index past the end; a negative index makes
     * ArrayList.get throw.
     */
    private PlaybackItem getItemAt(int index)
    {
        if (index < playlist.size())
        {
            return playlist.get(index).copy();
        }

        return null;
    }

    /**
     * Requires dlnaPlayer to exist; the reply is used as a resume position in seconds.
     */
    private String getDlnaUrl(String sourceUrl)
    {
        return dlnaPlayer.getRemoteInfo(sourceUrl);
    }

    private void notifyPreparing(final PlaybackItem info)
    {
        Logger.log(logTag, "notifyPreparing " + state);

        final PlaybackItem item = info.copy();

        postToMainThread(
            new Runnable()
            {
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onPreparing(item);
                    }
                }
            }
        );
    }

    private void notifyPlaybackSpeedChanged(final float speed)
    {
        Logger.log(logTag, "notifyPlaybackSpeedChanged " + state);

        postToMainThread(
            new Runnable()
            {
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onPlaybackSpeedChanged(speed);
                    }
                }
            }
        );
    }

    /**
     * 再生を開始 (index)
     */
    private void startPlayerWithIndex(int index)
    {
        // Refuses to act when finished, stopped or suspended. Setting state 3 before the stop
        // keeps stopMediaPlayer from resetting a near-end resume point, which happens only in
        // state 1. If another request is queued, it returns after the stop and lets that one start
        // playback.
        Logger.log(logTag, "startMediaPlayerWithContentIdx " + state);

        if (state == 1 || state == 8)
        {
            return;
        }

        if (state == 9)
        {
            return;
        }

        state = 3;
        // Connecting is announced with the old item, because currentItem changes only after the
        // stop saves the old position.
        notifyConnecting(currentItem);

        stopMediaPlayer();

        currentItem = getItemAt(index);

        if (taskHandler.hasPending())
        {
            return;
        }

        startPlayback();
    }

    private void notifyStart(final PlaybackItem info)
    {
        Logger.log(logTag, "notifyStart " + state);

        final PlaybackItem item = info.copy();

        postToMainThread(
            new Runnable()
            {
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onStart(item);
                    }
                }
            }
        );
    }

    /**
     * Replays, synchronously on the caller's thread, every callback for the stages already
     * reached, using the live playlist and currentItem rather than copies. Example: in state 7 a
     * new listener gets list, connecting, will-change, connected, preparing, start and pause;
     * state 1 and 8 give nothing, and 9 gives only onSuspend.
     */
    private void replayStateTo(PlayerListener listener)
    {
        if (state == 1)
        {
            return;
        }

        if (state == 2)
        {
            listener.onContentListCreated(playlist, currentIndex);
        }
        else
        if (state == 3)
        {
            listener.onContentListCreated(playlist, currentIndex);
            listener.onConnecting(currentItem);
            listener.onWillContentChange(currentItem);
        }
        else
        if (state == 4)
        {
            listener.onContentListCreated(playlist, currentIndex);
            listener.onConnecting(currentItem);
            listener.onWillContentChange(currentItem);
            listener.onConnected(currentItem);
        }
        else
        if (state == 5)
        {
            listener.onContentListCreated(playlist, currentIndex);
            listener.onConnecting(currentItem);
            listener.onWillContentChange(currentItem);
            listener.onConnected(currentItem);
            listener.onPreparing(currentItem);
        }
        else
        if (state == 6)
        {
            listener.onContentListCreated(playlist, currentIndex);
            listener.onConnecting(currentItem);
            listener.onWillContentChange(currentItem);
            listener.onConnected(currentItem);
            listener.onPreparing(currentItem);
            listener.onStart(currentItem);
        }
        else
        if (state == 7)
        {
            listener.onContentListCreated(playlist, currentIndex);
            listener.onConnecting(currentItem);
            listener.onWillContentChange(currentItem);
            listener.onConnected(currentItem);
            listener.onPreparing(currentItem);
            listener.onStart(currentItem);
            listener.onPause(currentItem);
        }
        else
        if (state == 8)
        {
            return;
        }
        else
        if (state == 9)
        {
            listener.onSuspend(currentItem);
        }
    }

    private void notifyDigitalOutDetect(final boolean detect)
    {
        Logger.log(logTag, "notifyDigitalOutDetect " + detect);

        postToMainThread(
            new Runnable()
            {
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onDigitalOutDetect(detect);
                    }
                }
            }
        );
    }

    /**
     * 再生できない場合のエラーを告知
     */
    private void showPlaybackError(int delay)
    {
        // Tuner items get the broadcast-prohibited message with code 5012; anything else gets the
        // generic device message with code 9999, with no link in either case.
        String message;
        PlaybackItem item;
        String errorCode;

        if (currentItem.contentInfo.contentSourceType.equals("tuner"))
        {
            message = ForDigaApplication.getInstance().getResources().getString(R.string.error_message_p2p_bc_prohibited);
            item = currentItem;
            errorCode = "5012";
        }
        else
        {
            message = ForDigaApplication.getInstance().getResources().getString(R.string.error_message_mobile_and_device_err);
            item = currentItem;
            errorCode = "9999";
        }

        trackPlayerEvent(item, message, errorCode);
        sendErrorDelayed(message, errorLog, delay);
    }

    /**
     * プレーヤを再起動する
     */
    private void restartMediaPlayer(boolean restart)
    {
        // Stops the current player and starts the current item again. It does nothing when
        // finished, stopped or suspended. When the restart flag changes, session manager and tuner are
        // rebuilt first, because both depend on isRestart.
        Logger.log(logTag, "restartMediaPlayer " + state);

        if (state == 1 || state == 8)
        {
            return;
        }

        if (state == 9)
        {
            return;
        }

        // State 3 is set before stopMediaPlayer, so the stop saves the exact position instead of
        // resetting a near-end one.
        state = 3;
        notifyConnecting(currentItem);

        stopMediaPlayer();

        if (restart != isRestart)
        {
            unbindConnector();
            releaseTunerSession();

            isRestart = restart;

            initTunerSession();
            bindConnector();
        }

        // A queued start, restart or finish request takes over; this call then leaves the state at
        // 3 with the player stopped.
        if (taskHandler.hasPending())
        {
            return;
        }

        startPlayback();
    }

    private void notifySuspend(final PlaybackItem info)
    {
        Logger.log(logTag, "notifySuspend " + state);

        final PlaybackItem item = info.copy();

        postToMainThread(
            new Runnable()
            {
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onSuspend(item);
                    }
                }
            }
        );
    }

    private void notifyPause(final PlaybackItem info)
    {
        Logger.log(logTag, "notifyPause " + state);

        final PlaybackItem item = info.copy();

        postToMainThread(
            new Runnable()
            {
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onPause(item);
                    }
                }
            }
        );
    }

    private void notifyWillContentChange(final PlaybackItem info)
    {
        Logger.log(logTag, "notifyWillContentChange " + state);

        final PlaybackItem item = info.copy();

        postToMainThread(
            new Runnable()
            {
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onWillContentChange(item);
                    }
                }
            }
        );
    }

    /**
     * Records a successful session in analytics, with empty message and code.
     */
    private void trackPlayback(final PlaybackItem item)
    {
        AnalyticsTracker.getInstance().trackRecPlayer(item, true, "", "");
    }

    /**
     * Status can arrive on any thread; it is handled on the task thread under playerLock.
     * Callbacks after finish, after unbinding, or for flags that are no longer selected are
     * dropped.
     */
    private DeviceSessionManager.StatusListener connectListener = new DeviceSessionManager.StatusListener()
    {
        @Override
        public void onStatusChanged(int mode, String error, int flags)
        {
            taskHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (playerLock)
                    {
                        if (state == 1)
                        {
                            return;
                        }

                        if (sessionManager == null)
                        {
                            return;
                        }

                        // Only the currently selected connection may change the mode; events for
                        // an earlier selection are ignored.
                        if (flags != sessionManager.getSelectedFlags())
                        {
                            return;
                        }

                        // A new connection resets both retry counters, so the new path gets the
                        // full retry budget.
                        if (flags != currentContentId)
                        {
                            if (currentItem != null)
                            {
                                currentItem.connectRetries = 0;
                                currentItem.playRetries = 0;
                            }
                        }

                        connectMode = mode;
                        lastErrorCode = error;
                        currentContentId = flags;

                        // 現在の接続タイプに変化したことを通知
                        notifyConnectStateChanged(currentItem, mode);

                        // Ads keep playing across connection changes.
                        if (isAdContent())
                        {
                            return;
                        }

                        if (state == 2)
                        {
                            // 初期化中は何もしない
                        }
                        else
                        if (state == 3)
                        {
                            // State 3 means a connection was awaited, so the TS session is opened
                            // now.
                            startTsPlayback();
                        }
                        else
                        if (state == 4 || state == 5 || state == 6)
                        {
                            // 接続経路が変わったので再接続する
                            restartMediaPlayer(isRestart);
                        }
                        else
                        if (state == 7)
                        {
                            // 一時停止解除時に再接続する
                            resumeAfterBuffering = true;
                        }
                    }
                }
            });
        }
    };

    /**
     * Created with the no-argument Handler constructor during class initialisation, so the first
     * thread to use this class must have a Looper. The counters live in this object and carry over
     * between items; each tick reschedules itself every 300 ms.
     */
    private Handler progressHandler = new Handler()
    {
        int retryCount = 0;
        int lastPosition = 0;
        int stallCount = 0;
        int chaseStallCount = 0;

        @Override
        public void handleMessage(Message msg)
        {
            // The message only triggers; the work runs on the task thread under playerLock.
            taskHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (playerLock)
                    {
                        // Outside states 6 and 7 the tick neither works nor reschedules, which
                        // ends the loop; onPrepared2 starts a new one.
                        if (state != 6 && state != 7)
                        {
                            return;
                        }

                        currentItem.startOffsetMs = dlnaPlayer.getCurrentPosition();

                        // Example: with seekLimitMs 600,000 and position 598,500, 600,000 is below
                        // 600,500, so the position jumps to 602,000 and playback restarts now, or
                        // on unpause if paused.
                        if (currentItem.seekLimitMs > 0 && currentItem.seekLimitMs < currentItem.startOffsetMs + 2000)
                        {
                            currentItem.startOffsetMs = currentItem.seekLimitMs + 2000;

                            if (state == 7)
                            {
                                resumeAfterBuffering = true;
                            }
                            else
                            {
                                restartMediaPlayer(isRestart);
                            }

                            return;
                        }

                        notifyItemEvent(currentItem);

                        if (isAdContent() == false)
                        {
                            int interval;

                            // Save interval in seconds: for "temp" content management it is
                            // updateResumeInterval, and 0 or missing means no periodic save; for
                            // everything else it is 5.
                            if ("temp".equals(currentItem.contentInfo.contMngType))
                            {
                                if (currentItem.contentInfo.updateResumeInterval != null)
                                {
                                    interval = Integer.valueOf(currentItem.contentInfo.updateResumeInterval);
                                }
                                else
                                {
                                    interval = 0;
                                }
                            }
                            else
                            {
                                interval = 5;
                            }

                            if (interval > 0)
                            {
                                // retryCount counts ticks since the last save. With 5 s, 17 ticks
                                // give 5,100 ms, above 5,000, so the position is saved and
                                // counting restarts.
                                if (retryCount > 0 && (retryCount * 300) > (interval * 1000))
                                {
                                    saveResumePosition();
                                    retryCount = 0;
                                }
                            }
                        }

                        if (isAdContent())
                        {
                            // Only ads record lastSeconds, in whole seconds.
                            lastSeconds = currentItem.startOffsetMs / 1000;
                        }

                        // stallCount grows only when the position has not moved and is in the last
                        // 5 s, or the duration is 5 s or less; 17 unchanged ticks give 5,100 ms,
                        // at least 5,000, and the session finishes.
                        if ((currentItem.durationSeconds > 5 && (currentItem.startOffsetMs / 1000) < (currentItem.durationSeconds - 5)) || lastPosition != currentItem.startOffsetMs)
                        {
                            stallCount = 0;
                        }
                        else
                        {
                            stallCount++;

                            if (stallCount * 300 >= (5 * 1000))
                            {
                                stallCount = 0;
                                finishPlayer();
                                return;
                            }
                        }

                        // With a seek limit set, an unmoving position counts toward a jump past
                        // the limit; 11 ticks give 3,300 ms, above 3,000, so the position moves to
                        // seekLimitMs + 2000 and playback restarts or waits for unpause. Without a
                        // limit the count does not grow.
                        if (lastPosition == currentItem.startOffsetMs)
                        {
                            if (currentItem.seekLimitMs >= 0)
                            {
                                chaseStallCount++;
                            }

                            if ((chaseStallCount * 300) > (3 * 1000))
                            {
                                chaseStallCount = 0;
                                currentItem.startOffsetMs = currentItem.seekLimitMs + 2000;

                                if (state == 7)
                                {
                                    resumeAfterBuffering = true;
                                }
                                else
                                {
                                    restartMediaPlayer(isRestart);
                                }

                                return;
                            }
                        }
                        else
                        {
                            chaseStallCount = 0;
                        }

                        lastPosition = currentItem.startOffsetMs;

                        retryCount++;
                        // Schedules the next tick 300 ms later.
                        sendEmptyMessageDelayed(1, 300);
                    }
                }
            });
        }
    };

    /**
     * Detection tears down the connection, tuner and player on the task thread and ends in state
     * 8; startPlayer must be called again to rebind. Loss of detection only notifies listeners.
     */
    private DigitalOutDetectionManager.DigitalOutListener audioListener = new DigitalOutDetectionManager.DigitalOutListener()
    {
        @Override
        public void onDigitalOutChanged(boolean isDetected)
        {
            if (isDetected)
            {
                taskHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (playerLock)
                        {
                            unbindConnector();
                            releaseTunerSession();

                            state = 8;
                            notifyDigitalOutDetect(true);
                            stopMediaPlayer();
                        }
                    }
                });
            }
            else
            {
                notifyDigitalOutDetect(isDetected);
            }
        }
    };

    /**
     * Also created during class initialisation with the no-argument Handler constructor. It turns
     * each ErrorInfo from sendErrorDelayed into notifyFatalError on the task thread under
     * playerLock; only sendErrorDelayed sends messages here.
     */
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            final ErrorInfo info = (ErrorInfo)msg.obj;

            taskHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (playerLock)
                    {
                        notifyFatalError(info.message, info.errors);
                    }
                }
            });
        }
    };

    /**
     * Passes each PollThread result straight to notifyDurationUpdate.
     */
    PollThread.InfoListener infoListener = new PollThread.InfoListener()
    {
        @Override
        public void onInfo(RecordInfoParser result)
        {
            notifyDurationUpdate(result);
        }
    };

    /**
     *  リトライカウント
     */
    public void incrementRetry()
    {
        // Does nothing before an item is selected.
        if (currentItem != null)
        {
            currentItem.resumeCount++;
        }
    }

    /**
     * Returns null without a controller; otherwise the controller's browse result as is.
     */
    public RecordInfoParser browseItem(String customUrl, String contentIndex)
    {
        if (dlnaPlayer == null)
        {
            return null;
        }

        return dlnaPlayer.browseItem(customUrl, contentIndex);
    }

    public String getRecordingResult(String deviceId)
    {
        if (deviceId == null)
        {
            return null;
        }

        String sessionId = ForDigaApplication.getInstance().getSessionId();
        String path = DeviceHistory.getSelectedDevice().dlnaDevice.getDmpPath();
        String port = DeviceHistory.getSelectedDevice().dlnaDevice.getDmpPort();

        if (sessionId == null || path == null)
        {
            return null;
        }

        if (port == null)
        {
            return null;
        }

        String url = "http://" + sessionId + ":" + port + path;

        return DmpManager.getInstance().getRecResult(url, deviceId);
    }

    /**
     * 再生速度の変更通知
     */
    @Override
    public void onRateChanged(float speed)
    {
        // Stored on the item first, so the next start reapplies the speed, then announced on the
        // main thread.
        setItemSpeed(speed);
        notifyPlaybackSpeedChanged(speed);
    }

    /**
     * 映像サイズの変更通知
     */
    @Override
    public void onProgress(int actualWidth, int actualHeight, int position, float rate)
    {
       // Runs on the caller's thread with no state check; the values go straight to listeners.
       notifyVideoSizeChanged(actualWidth, actualHeight, position, rate);
    }

    /**
     * 再生を開始(index)
     */
    public void startPlayerAt(final int index)
    {
        // Queued work is flushed first, so a quick run of next or previous presses acts only on
        // the latest index.
        Logger.log(logTag, "startPlayerWithContentIdx" + state);

        taskHandler.flushPending();

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    // Clears the duration display for the item being left.
                    notifyDurationUpdate((RecordInfoParser)null);

                    currentIndex = index;

                    // The will-change notification uses a fresh copy of the target entry;
                    // startPlayerWithIndex selects it as currentItem after the stop.
                    PlaybackItem item = getItemAt(index);
                    notifyWillContentChange(item);

                    taskHandler.removePending();
                    startPlayerWithIndex(index);
                }
            }
        });
    }

    /**
     * 再生サーフェイスを設定
     */
    public void setSurfaceView(SurfaceView view)
    {
        // Runs on the caller's thread; a controller that already exists is moved to the new
        // surface at once, and null detaches it.
        surfaceView = view;

        if (dlnaPlayer != null)
        {
            dlnaPlayer.setSurface(surfaceView != null ? surfaceView.getHolder() : null);
        }
    }

    /**
     * 追っかけ再生を開始
     */
    public void startChasePlay(ContentInfo contentInfo, JsonParams params, int downloadId)
    {
        // A non-zero downloadId selects the downloaded-content path.
        startPlaybackInternal(contentInfo, params, downloadId, true);
    }

    /**
     * 再生完了
     */
    @Override
    public void onCompletion2(final PlayerController player)
    {
        // Events from a controller that has been replaced are dropped. An ad moves on to the next
        // entry; content finishes the session unless it was already stopped in state 8.
        Logger.log(logTag, "onCompletion " + state);

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    if (dlnaPlayer == null || dlnaPlayer.equals(player) == false)
                    {
                        return;
                    }

                    if (isAdContent())
                    {
                        startNextPlayer();
                    }
                    else
                    {
                        if (state != 8)
                        {
                            finishPlayer();
                        }
                    }
                }
            }
        });
    }

    /**
     *  DLNAエラーが発生
     */
    @Override
    public void onResource(final PlayerController player, final DmpPlaybackInfo info)
    {
        // The player is compared before taking the lock and again inside it, so events from an old
        // controller are dropped.
        Logger.log(logTag, "onDLNAError " + state);

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (player != dlnaPlayer)
                {
                    return;
                }

                synchronized (playerLock)
                {
                    if (state == 1)
                    {
                        return;
                    }

                    int startOffset = info.getStartOffset();
                    int endOffset = info.getEndOffset();

                    // This end offset aborts playback; listeners get onDebugDetected rather than
                    // onError, and the state becomes 8.
                    if (info.getEndOffset() == -2146959341)
                    {
                        String message = ForDigaApplication.getInstance().getResources().getString(R.string.error_message_unsupported_device);
                        trackPlayerEvent(currentItem, message, "5009");
                        abortPlayback();
                        return;
                    }

                    // For this end offset stopAfterError makes stopMediaPlayer write resume 0 when
                    // the item had not started; the session then finishes.
                    if (info.getEndOffset() == -2146959346)
                    {
                        stopAfterError = true;
                        finishPlayer();
                        return;
                    }

                    if (dlnaPlayer == null || dlnaPlayer.equals(player) == false)
                    {
                        return;
                    }

                    if (state == 8)
                    {
                        return;
                    }

                    // Before playback is confirmed (states 3 to 5), the position moves past the
                    // available range to getDuration() + startOffset + 2000 and playback restarts.
                    // Once playing, only the first report sets seekLimitMs, for example 600,000
                    // plus -30,000 gives 570,000, and the progress handler enforces it.
                    if (info.getEndOffset() == -2146959349)
                    {
                        if (state == 3 || state == 4 || state == 5)
                        {
                            currentItem.startOffsetMs = dlnaPlayer.getDuration() + startOffset + 2000;
                            restartMediaPlayer(isRestart);
                        }
                        else
                        {
                            if (currentItem.seekLimitMs < 0)
                            {
                                currentItem.seekLimitMs = dlnaPlayer.getDuration() + startOffset;
                            }
                        }

                        return;
                    }

                    // Both offsets go into the log as eight hex digits, for example 255 becomes
                    // 000000ff and negative values show their two's-complement form.
                    String message = "[C]" + "[" + String.format("%1$08x", (Integer)startOffset) + "]" + "[" + String.format("%1$08x", (Integer)endOffset) + "]";
                    errorLog.add(message);
                    Logger.logWithContext(ForDigaApplication.getInstance(), logTag, "DLNA Error " + message);

                    // A started item that is not near its end retries up to twice, moving forward
                    // 1 s and then 2 s more: 100,000 ms becomes 101,000 and then 103,000. Near the
                    // end the session finishes, and a duration of 0 always retries.
                    if (currentItem.started)
                    {
                        if (currentItem.durationSeconds == 0 || (currentItem.durationSeconds > 5 && (currentItem.startOffsetMs / 1000) < (currentItem.durationSeconds - 5)))
                        {
                            if (currentItem.playRetries < 2)
                            {
                                currentItem.playRetries++;
                                currentItem.startOffsetMs += currentItem.playRetries * 1000;

                                if (state == 7)
                                {
                                    resumeAfterBuffering = true;
                                }
                                else
                                {
                                    restartMediaPlayer(isRestart);
                                }

                                return;
                            }
                        }
                        else
                        {
                            finishPlayer();
                            return;
                        }
                    }

                    // This end offset selects the device error with code 5010; all others give the
                    // DLNA error with code 5008. Both carry the support link and arrive after 2 s.
                    if (info.getEndOffset() == -2146959347)
                    {
                        message = ForDigaApplication.getInstance().getResources().getString(R.string.error_message_player_device_err);
                        trackPlayerEvent(currentItem, message, "5010");
                    }
                    else
                    {
                        message = ForDigaApplication.getInstance().getResources().getString(R.string.error_message_player_dlna_err);
                        trackPlayerEvent(currentItem, message, "5008");
                    }

                    showErrorMessage(message, true, 2000);
                }
            }
        });
    }

    /**
     * A non-null folder path in the item info becomes the error message and ends playback at once
     * through notifyFatalError, not through the delayed path.
     */
    @Override
    public void onItem(final PlayerController player, final DmpFileInfo info)
    {
        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (player != dlnaPlayer)
                {
                    return;
                }

                synchronized (playerLock)
                {
                    if (state == 1)
                    {
                        return;
                    }

                    if (info.getFolderPath() != null)
                    {
                        trackPlayerEvent(currentItem, info.getFolderPath(), "5011");
                        notifyFatalError(info.getFolderPath(), errorLog);
                    }
                }
            }
        });
    }

    /**
     * リスナーを追加 (リスナー)
     */
    public void addPlayerListener(PlayerListener listener)
    {
        // Ignores null and duplicates; a new listener is appended and caught up on the current
        // state at once on the caller's thread.
        if (listeners == null)
        {
            return;
        }

        if (listener == null)
        {
            return;
        }

        if (listeners.contains(listener))
        {
            return;
        }

        listeners.add(listener);
        replayStateTo(listener);
    }

    /**
     * チューナー再生を開始
     */
    public void startTunerPlayback(ArrayList<JsonParams> paramsList, ArrayList<ContentInfo> contentList, final int index)
    {
        // paramsList and contentList are paired by index; the loop follows paramsList, so
        // contentList needs at least as many entries. Support flags come from the device of the
        // entry at index, and no ad items are added.
        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    state = 2;

                    playerMode = PlayerMode.MODE_TUNER_PLAYER;

                    recordSupported = false;
                    playSupported = false;

                    ContentInfo currentContentInfo = contentList.get(index);
                    DeviceSettings settings = DeviceHistory.findByDeviceId(currentContentInfo.deviceId16);
                    ServiceConfig config = ForDigaApplication.getInstance().getDeviceDetails(currentContentInfo.deviceId16);

                    // Without saved settings or details for that device, both support flags stay
                    // false, so no PollThread runs in tuner mode.
                    if (settings == null || config == null)
                    {
                        // ignore
                    }
                    else
                    {
                        recordSupported = settings.dlnaDevice.isTunerSupported();

                        if (config.isPlayable())
                        {
                            playSupported = settings.dlnaDevice.isRecordSupported();
                        }
                    }

                    lastSeconds = -1;
                    clearPlaylist();

                    isRestart = false;

                    downloadId = 0;

                    currentItem = null;
                    currentIndex = index;

                    for (int i = 0; i < paramsList.size(); i++)
                    {
                        ContentInfo info = contentList.get(i);
                        JsonParams params = paramsList.get(i);
                        PlaybackItem item = createPlaybackItem(info, params);
                        playlist.add(item);
                    }

                    notifyContentList(playlist, currentIndex);
                }
            }
        });
    }

    /**
     * 再生を再開
     */
    public void restartPlayer(final boolean possibleChase)
    {
        Logger.log(logTag, "restartPlayer " + state);

        // The argument becomes the new isRestart value, and a change rebuilds session manager and tuner.
        taskHandler.flushPending();

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    taskHandler.removePending();
                    restartMediaPlayer(possibleChase);
                }
            }
        });
    }


    /**
     * プレイヤーでエラーが発生
     */
    @Override
    public boolean onError2(PlayerController player, final int what, final int extra)
    {
        // The work is deferred to the task thread, and false is returned at once, before the error
        // is handled.
        Logger.log(logTag, "onError " + state);

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    if (state == 1)
                    {
                        return;
                    }

                    if (dlnaPlayer == null || dlnaPlayer.equals(player) == false)
                    {
                        return;
                    }

                    if (state == 8)
                    {
                        return;
                    }

                    // Logged as [B] followed by what and extra with explicit signs, for example
                    // [+1][-1004].
                    String message = "[B]" + "[" + String.format("%1$+d", (Integer)what) + "]" + "[" + String.format("%1$+d", (Integer)extra) + "]";
                    errorLog.add(message);
                    Logger.logWithContext(ForDigaApplication.getInstance(), logTag, "MediaPlayer Error " + message);

                    // An ad error moves on to the next entry instead of showing an error.
                    if (isAdContent())
                    {
                        startNextPlayer();
                        return;
                    }

                    // Same retry rule as onResource: up to two retries moving 1 s and then 2 s
                    // forward, or finish near the end.
                    if (currentItem.started)
                    {
                        if (currentItem.durationSeconds == 0 || (currentItem.durationSeconds > 5 && (currentItem.startOffsetMs / 1000) < (currentItem.durationSeconds - 5)))
                        {
                            if (currentItem.playRetries < 2)
                            {
                                currentItem.playRetries++;
                                currentItem.startOffsetMs += currentItem.playRetries * 1000;

                                if (state == 7)
                                {
                                    resumeAfterBuffering = true;
                                }
                                else
                                {
                                    restartMediaPlayer(isRestart);
                                }

                                return;
                            }
                        }
                        else
                        {
                            finishPlayer();
                            return;
                        }
                    }

                    // Shows the player error with code 5008, no link, after 2 s.
                    message = ForDigaApplication.getInstance().getResources().getString(R.string.error_message_player_mediaplayer_err);
                    trackPlayerEvent(currentItem, message, "5008");
                    showErrorMessage(message, false, 2000);
                }
            }
        });

        return false;
    }

    public SurfaceView getSurfaceView()
    {
        return surfaceView;
    }

    /**
     * 再生速度を設定 1x等
     */
    public void setPlaybackSpeed(float rate)
    {
        // Takes effect only on an existing controller; the item's stored speed is not changed
        // here.
        if (dlnaPlayer != null)
        {
            dlnaPlayer.setRate(rate);
        }
    }

    /**
     * 指定位置へシーク（オフセット)
     */
    public void seekPlayer(final int offset)
    {
        // offset is in milliseconds. A target in the last 5 s, or any target when the duration is
        // 5 s or less, finishes the session: with 1,800 s, 1,796,000 ms gives 1,796, above 1,795,
        // so it finishes, while 1,795,000 seeks.
        Logger.log(logTag, "seekPlayer " + state);

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    int oldOffset = currentItem.startOffsetMs;

                    currentItem.startOffsetMs = offset;

                    // There is no state check; this Runnable needs a selected currentItem and a
                    // live controller.
                    boolean finish = (currentItem.durationSeconds <= 5 || (currentItem.startOffsetMs / 1000) > (currentItem.durationSeconds - 5));
                    if (!finish)
                    {
                        currentItem.contentInfo.resumePoint = Integer.toString(currentItem.startOffsetMs / 1000);
                        currentItem.resumeSeconds = currentItem.startOffsetMs / 1000;
                        state = 5;
                        notifyPreparing(currentItem);

                        // The new position is saved before seeking, so it survives if the seek
                        // fails.
                        saveResumePosition();

                        currentItem.playRetries = 0;
                        currentItem.seekLimitMs = -1;
                        dlnaPlayer.seek(currentItem.startOffsetMs, oldOffset, 0);
                        return;
                    }

                    finishPlayer();
                }
            }
        });
    }

    /**
     * 通常再生を開始
     */
    public void startNormalPlay(ContentInfo contentInfo, JsonParams params, int downloadId)
    {
        // A non-zero downloadId selects the downloaded-content path.
        startPlaybackInternal(contentInfo, params, downloadId, false);
    }

    /**
     * 準備完了
     */
    @Override
    public void onPrepared2(final PlayerController player)
    {
        // Works in two steps: play starts at once from startOffsetMs, then a Runnable polls every
        // 100 ms until the controller plays, and with a surface until the video size is known,
        // before state 6 is set.
        Logger.log(logTag, "onPrepared " + state);

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    if (state != 5)
                    {
                        return;
                    }

                    if (isStaleSession())
                    {
                        return;
                    }

                    dlnaPlayer.setOffset(0);
                    dlnaPlayer.play(currentItem.startOffsetMs);
                }

                // The polling Runnable is posted after the lock is released and rechecks state,
                // staleness and controller on each run, so a stop or reconnect ends the loop.
                taskHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (playerLock)
                        {
                            if (state != 5)
                            {
                                return;
                            }

                            if (isStaleSession())
                            {
                                return;
                            }

                            if (dlnaPlayer == null)
                            {
                                return;
                            }

                            if (surfaceView != null)
                            {
                                // 再生中で映像サイズが確定しているかチェック
                                if (dlnaPlayer.isPlaying() == false || dlnaPlayer.getVideoWidth() == 0 || dlnaPlayer.getVideoHeight() == 0)
                                {
                                    // Reposting this same Runnable keeps the poll going without
                                    // creating new objects.
                                    taskHandler.postDelayed(this, 100);
                                    return;
                                }
                            }
                            else
                            {
                                if (dlnaPlayer.isPlaying() == false)
                                {
                                    taskHandler.postDelayed(this, 100);
                                    return;
                                }
                            }

                            state = 6;
                            ForDigaApplication.getInstance().ignoreValue("PLAYER_STATE_PLAYING");

                            notifyStart(currentItem);

                            // Playback is confirmed to the controller at the same position play
                            // started from.
                            dlnaPlayer.startPlayback(currentItem.startOffsetMs);

                            // 速度設定
                            setPlaybackSpeed(currentItem.playbackSpeed);

                            if (isAdContent() == false)
                            {
                                currentItem.started = true;
                                ForDigaApplication.getInstance().incrementCounter();

                                // Marks a success in mode 1 for the mode 3 direct-play check in
                                // startTsPlayback.
                                if (connectMode == 1)
                                {
                                    currentItem.errorNotified = true;
                                }

                                // 初回再生後は接続リトライを３回までにする
                                currentItem.maxConnectRetries = 3;
                                currentItem.playRetries = 0;

                                // エラーログを初期化
                                errorLog.clear();

                                // The first confirmed start reports the result; resultSent keeps
                                // suspend and finish from reporting it again.
                                if (currentItem.resultSent == false)
                                {
                                    notifyFixPlayResult(currentItem, lastSeconds, isRestart ? downloadId : 0);
                                    currentItem.resultSent = true;
                                }
                            }

                            // Progress polling needs a known duration; live items with 0 get none.
                            if (currentItem.durationSeconds != 0)
                            {
                                progressHandler.sendEmptyMessageDelayed(1, 300);
                            }

                            // Tuner sessions with any support flag and chase sessions start a
                            // PollThread once; normal sessions stop one left over from before. The
                            // early returns are the last steps, so they skip nothing else.
                            if (isTunerPlayer())
                            {
                                if (recordSupported || playSupported)
                                {
                                    if (progressThread != null)
                                    {
                                       return;
                                    }

                                    progressThread = new PollThread(MediaPlayerManager.this, infoListener);
                                    progressThread.start();
                                }
                            }
                            else
                            if (isChasePlay())
                            {
                                if (progressThread != null)
                                {
                                   return;
                                }

                                progressThread = new PollThread(MediaPlayerManager.this, infoListener);
                                progressThread.start();
                            }
                            else
                            {
                                if (progressThread != null)
                                {
                                    progressThread.stopPolling();
                                    progressThread = null;
                                }
                            }
                        }
                    }
                }, 100);
            }
        });
    }

    /**
     * リスナーを先頭に追加 (リスナー)
     */
    public void addListenerFirst(PlayerListener listener)
    {
        // Same as addPlayerListener, but the listener is called before the existing ones.
        if (listeners == null)
        {
            return;
        }

        if (listener == null)
        {
            return;
        }

        if (listeners.contains(listener))
        {
            return;
        }

        listeners.addFirst(listener);
        replayStateTo(listener);
    }

    /**
     * URLを設定
     */
    public void setRequestedUrl(String requestedUrl)
    {
        // Runs on the caller's thread and only stores the value; it takes effect at the next
        // startTsPlayback, for example after restartPlayer.
        if (currentItem == null)
        {
            return;
        }

        currentItem.requestedUrl = requestedUrl;
    }

    /**
     * 一時停止 (チューナー再生でも停止するか)
     */
    public void pausePlayer(final boolean ignoreNoTuner)
    {
        // Tuner items are ignored unless ignoreNoTuner is true, and only state 6 can pause. The
        // reconnect flag is cleared, so only connection changes during this pause force a
        // reconnect on unpause.
        Logger.log(logTag, "pausePlayer " + state);

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    if (ignoreNoTuner == false && currentItem.contentInfo.contentSourceType.equals("tuner"))
                    {
                        return;
                    }

                    if (state != 6)
                    {
                        return;
                    }

                    dlnaPlayer.pause(currentItem.startOffsetMs);
                    state = 7;

                    notifyPause(currentItem);

                    resumeAfterBuffering = false;
                }
            }
        });
    }

    /**
     * 再生を開始
     */
    public void startPlayer()
    {
        // Starts or restarts the current playlist on the task thread. When finished (1), nothing
        // happens, because the final restartMediaPlayer returns at once. From 2 or 9, everything
        // is set up. From 8, session manager and tuner are rebound and then the item restarts.
        Logger.log(logTag, "startPlayer " + state);

        ForDigaApplication.getInstance().ignoreValue("startPlayer");

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    if (state == 1)
                    {
                        // ignore
                    }
                    else
                    if (state == 2 || state == 9)
                    {
                        dlnaPlayer = null;
                        errorLog.clear();

                        state = 2;

                        // Order matters: receiver and output detection first, then the tuner
                        // before the connector so waitTunerReady has a session, then the service,
                        // then playback.
                        registerNoisyReceiver();
                        acquireAudioFocus();

                        initTunerSession();
                        bindConnector();

                        startMobService();
                        startPlayback();

                        return;
                    }
                    else
                    if (state == 8)
                    {
                        // From state 8 the tuner and connector are bound again, and state 2 lets
                        // restartMediaPlayer start the current item.
                        state = 2;
                        initTunerSession();
                        bindConnector();
                    }

                    restartMediaPlayer(isRestart);
                }
            }
        });
    }

    /**
     * 再生速度を保存
     */
    public void setItemSpeed(float speed)
    {
        // Does nothing before an item is selected; onPrepared2 reapplies the value on the next
        // start.
        if (currentItem != null)
        {
            currentItem.playbackSpeed = speed;
        }
    }

    /**
     * リスナーを削除 (リスナー)
     */
    public void removePlayerListener(PlayerListener listener)
    {
        // Runs on the caller's thread; notifications already posted still reach the listener if
        // they run before this removal.
        listeners.remove(listener);
    }

    /**
     *  一時停止を解除 (チューナー再生でも解除するか)
     */
    public void unpausePlayer(final boolean ignoreNoTuner)
    {
        // Only state 7 can unpause. A pending reconnect restarts with the current isRestart, a
        // tuner item always restarts with isRestart false, and anything else resumes in place at
        // startOffsetMs.
        Logger.log(logTag, "unpausePlayer " + state);

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    if (ignoreNoTuner == false && currentItem.contentInfo.contentSourceType.equals("tuner"))
                    {
                        return;
                    }

                    if (state != 7)
                    {
                        return;
                    }

                    boolean restartPossibleRequest = false;

                    if (resumeAfterBuffering)
                    {
                        resumeAfterBuffering = false;
                        restartPossibleRequest = isRestart;
                    }
                    else
                    if (currentItem.contentInfo.contentSourceType.equals("tuner"))
                    {
                        restartPossibleRequest = false;
                    }
                    else
                    {
                        dlnaPlayer.play(currentItem.startOffsetMs);
                        state = 6;

                        notifyStart(currentItem);
                        return;
                    }

                    restartMediaPlayer(restartPossibleRequest);
                }
            }
        });
    }

    /**
     * 再生を再開
     */
    public void resumePlayer()
    {
        // Playing or paused sessions only get the surface back; any other state calls startPlayer,
        // whose own Runnable runs after this one.
        Logger.log(logTag, "resumePlayer " + state);

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    if (state == 6 || state == 7)
                    {
                        if (surfaceView != null)
                        {
                            dlnaPlayer.setSurface(surfaceView.getHolder());
                        }

                        return;
                    }

                    startPlayer();
                }
            }
        });
    }

    /**
     *  再生を中断
     */
    public void suspendPlayer()
    {
        // State 1 and 9 are ignored, and 2 and 8 finish the session. Otherwise it suspends only
        // when background play is off or an ad is playing; else playback continues in the
        // background.
        Logger.log(logTag, "suspendPlayer " + state);

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    if (state == 1)
                    {
                        return;
                    }

                    if (state == 2 || state == 8)
                    {
                        finishPlayer();
                        return;
                    }

                    if (state == 9)
                    {
                        return;
                    }

                    if (AppPreferences.getBackgroundPlaySetting() == 0 || isAdContent())
                    {
                        // The playlist and currentItem are kept, so startPlayer from state 9
                        // rebinds and starts the same item again.
                        state = 9;

                        if (currentItem.resultSent == false)
                        {
                            notifyFixPlayResult(currentItem, lastSeconds, isRestart ? downloadId : 0);
                            currentItem.resultSent = true;
                        }

                        notifySuspend(currentItem);
                        releaseMediaPlayer();
                    }
                }
            }
        });
    }

    /**
     * Listeners get a copy; analytics then runs on the main thread with the original item, and
     * only if it had started.
     */
    private void notifyFinish(final PlaybackItem info)
    {
        Logger.log(logTag, "notifyFinish " + state);

        final PlaybackItem item = info.copy();

        postToMainThread(
            new Runnable()
            {
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onFinish(item);
                    }

                    if (info.started)
                    {
                        trackPlayback(info);
                    }
                }
            }
        );
    }

    /**
     * 再生を終了
     */
    public void finishPlayer()
    {
        // Ends the session. State 1 is set before the release, so stopMediaPlayer saves a near-end
        // position as 0. At state 2 no item is selected yet (the flush dropped the queued
        // startPlayer, or suspendPlayer finishes while initialising), so the one at currentIndex is
        // taken, as startPlayback would. currentItem is cleared last.
        Logger.log(logTag, "finishPlayer " + state);

        taskHandler.flushPending();

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    taskHandler.removePending();

                    if (state == 1)
                    {
                        return;
                    }

                    state = 1;

                    // Delayed fatal errors still queued are dropped, so no error follows a finish.
                    messageHandler.removeCallbacksAndMessages(null);

                    if (currentItem == null)
                    {
                        currentItem = getItemAt(currentIndex);
                    }

                    if (currentItem.resultSent == false)
                    {
                        notifyFixPlayResult(currentItem, lastSeconds, isRestart ? downloadId : 0);
                        currentItem.resultSent = true;
                    }

                    // The release saves the resume position before onFinish is posted; the
                    // playlist and item are cleared afterwards, so onFinish still has the copy.
                    releaseMediaPlayer();
                    notifyFinish(currentItem);

                    clearPlaylist();
                    currentItem = null;
                }
            }
        });
    }

    /**
     * 再生を停止
     */
    public synchronized void stopMediaPlayer()
    {
        // Synchronized on the instance, not on playerLock. If the item never started, the resume
        // point is written as 0 only when stopAfterError is set; otherwise the current second is
        // saved, or 0 in state 1 within 5 s of the end: 1,796,000 ms with 1,800 s gives 1,796 + 5
        // at least 1,800, so 0.
        Logger.log(logTag, "stopMediaPlayer " + state);

        if (currentItem == null || currentItem.started == false)
        {
            if (stopAfterError)
            {
                if (currentItem != null)
                {
                    currentItem.contentInfo.resumePoint = "0";
                    saveResumePosition();
                }
            }
        }
        else
        {
            currentItem.contentInfo.resumePoint = Integer.toString(currentItem.startOffsetMs / 1000);

            if (state == 1 && (currentItem.startOffsetMs / 1000) + 5 >= currentItem.durationSeconds)
            {
                currentItem.contentInfo.resumePoint = "0";
            }

            saveResumePosition();
        }

        // The flag applies to one stop only.
        stopAfterError = false;

        unregisterDlnaPlayback();

        if (dlnaPlayer != null)
        {
            // All listeners are removed before stopping, so late callbacks from this controller
            // cannot reach the manager.
            dlnaPlayer.setCompletionListener(null);
            dlnaPlayer.setErrorListener(null);
            dlnaPlayer.setPreparedListener(null);
            dlnaPlayer.setResourceListener(null);
            dlnaPlayer.setItemListener(null);
            dlnaPlayer.setProgressListener(null);
            // Needs currentItem whenever a controller exists, because its position goes into the
            // stop.
            dlnaPlayer.stopPlayback(currentItem.startOffsetMs);

            // The surface is detached only for non-local sources.
            if (dlnaPlayer.isLocalSource() == false)
            {
                dlnaPlayer.setSurface((SurfaceHolder)null);
            }

            dlnaPlayer.reset();
            dlnaPlayer.release();
            dlnaPlayer = null;
        }
    }

    /**
     * 次の番号のプレイヤーを開始
     */
    public void startNextPlayer()
    {
        Logger.log(logTag, "startNextPlayer " + state);

        // Wraps around: with two entries at index 1 the next is 0. With an empty playlist the
        // modulo by zero throws ArithmeticException.
        startPlayerAt((currentIndex + 1) % playlist.size());
    }

    /**
     * 前のプレイヤーを開始
     */
    public void startPrevPlayer()
    {
        Logger.log(logTag, "startPrevPlayer " + state);

        // Wraps backwards: at index 0 with three entries the previous is 2.
        int index = (currentIndex > 0 ? currentIndex : playlist.size()) - 1;

        startPlayerAt(index);
    }

    /**
     * 後方スキップ
     */
    public void backSkipPlayer()
    {
        // Moves back 10 s, not below 0: 4,000 ms gives -6,000, clamped to 0. The position is
        // saved, then the seek runs with mode 5.
        Logger.log(logTag, "backSkipPlayer " + state);

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    int oldOffset = currentItem.startOffsetMs;

                    state = 5;

                    currentItem.startOffsetMs -= backSkipMs;

                    if (currentItem.startOffsetMs < 0)
                    {
                        currentItem.startOffsetMs = 0;
                    }

                    currentItem.contentInfo.resumePoint = Integer.toString(currentItem.startOffsetMs / 1000);
                    currentItem.resumeSeconds = currentItem.startOffsetMs / 1000;

                    state = 5;
                    notifyPreparing(currentItem);

                    saveResumePosition();

                    currentItem.playRetries = 0;
                    currentItem.seekLimitMs = -1;
                    dlnaPlayer.seek(currentItem.startOffsetMs, oldOffset, 5);
                }
            }
        });
    }

    /**
     * 再生のスキップ
     */
    public void skipPlayer()
    {
        // A step beyond the duration is ignored; otherwise the position is saved and the seek runs
        // with mode 4.
        Logger.log(logTag, "skipPlayer " + state);

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    int oldOffset = currentItem.startOffsetMs;

                    int nextOffset = currentItem.startOffsetMs + skipMs;

                    if (nextOffset > currentItem.durationSeconds * 1000)
                    {
                        return;
                    }

                    currentItem.startOffsetMs = nextOffset;
                    currentItem.resumeSeconds = currentItem.startOffsetMs / 1000;

                    state = 5;
                    notifyPreparing(currentItem);

                    saveResumePosition();

                    currentItem.playRetries = 0;
                    currentItem.seekLimitMs = -1;
                    dlnaPlayer.seek(currentItem.startOffsetMs, oldOffset, 4);
                }
            }
        });
    }

    /**
     * 次のチャプターへ
     */
    public void chapterSkipPlayer()
    {
        // findDmpChapterTime with direction 0 gives the target second; a result equal to
        // lastChapterResult or to 3 leaves the position unchanged, and the seek uses mode 2.
        Logger.log(logTag, "chapterSkipPlayer " + state);

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    int oldOffset = currentItem.startOffsetMs;

                    if (currentItem.chapterTimes != null)
                    {
                        int chapterSeconds = DlnaManager.getInstance().findDmpChapterTime(0, currentItem.startOffsetMs / 1000, currentItem.chapterTimes);

                        if (chapterSeconds == lastChapterResult)
                        {
                            return;
                        }

                        if (chapterSeconds == 3)
                        {
                            return;
                        }

                        currentItem.startOffsetMs = chapterSeconds * 1000;
                        currentItem.resumeSeconds = currentItem.startOffsetMs / 1000;

                        state = 5;
                        notifyPreparing(currentItem);

                        saveResumePosition();

                        currentItem.playRetries = 0;
                        currentItem.seekLimitMs = -1;
                        dlnaPlayer.seek(currentItem.startOffsetMs, oldOffset, 2);
                    }
                }
            }
        });
    }

    /**
     * 前のチャプターへ
     */
    public void chapterBackPlayer()
    {
        // Direction 1 gives the previous chapter; a result of 3 leaves the position unchanged, and
        // the seek uses mode 3.
        Logger.log(logTag, "chapterBackPlayer " + state);

        taskHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (playerLock)
                {
                    int oldOffset = currentItem.startOffsetMs;

                    if (currentItem.chapterTimes != null)
                    {
                        int chapterSeconds = DlnaManager.getInstance().findDmpChapterTime(1, currentItem.startOffsetMs / 1000, currentItem.chapterTimes);

                        if (chapterSeconds == 3)
                        {
                            return;
                        }

                        currentItem.startOffsetMs = chapterSeconds * 1000;
                        currentItem.resumeSeconds = currentItem.startOffsetMs / 1000;

                        state = 5;
                        notifyPreparing(currentItem);

                        saveResumePosition();

                        currentItem.playRetries = 0;
                        currentItem.seekLimitMs = -1;
                        dlnaPlayer.seek(currentItem.startOffsetMs, oldOffset, 3);
                    }
                }
            }
        });
    }

    /**
     * ホーム接続中かチェック
     */
    public boolean isNormalMode()
    {
        // True in connect mode 1, which the restart path also sets.
        return connectMode == 1;
    }

    public int getPlayerMode()
    {
        // Returns connectMode, the value from the last status callback or from bindConnector, not
        // playerMode.
        return connectMode;
    }

    public int getState()
    {
        return state;
    }

    /**
     * False only when finished or still preparing the playlist.
     */
    public boolean isActive()
    {
        return (state != 1 && state != 2);
    }

    public boolean isNormalPlayer()
    {
        return playerMode == PlayerMode.MODE_NORMAL_PLAYER;
    }

    public boolean isTunerPlayer()
    {
        return playerMode == PlayerMode.MODE_TUNER_PLAYER;
    }

    public boolean isChasePlay()
    {
        return playerMode == PlayerMode.MODE_CHASE_PLAY;
    }

    /**
     * Returns the live object, not a copy, so callers see and can change the manager's state.
     */
    public PlaybackItem getCurrentItem()
    {
        return currentItem;
    }

    /** Set while the phone's player holds the screen in landscape. */
    private boolean orientationLocked = false;

    public boolean isOrientationLocked()
    {
        return orientationLocked;
    }

    public void setOrientationLocked(boolean locked)
    {
        orientationLocked = locked;
    }

    public boolean isRestarting()
    {
        return isRestart;
    }

    public int getDownloadId()
    {
        return downloadId;
    }

    /**
     * Looks up getRecordingResult with the content URL once and keeps the answer in resolvedUrl; a
     * null answer is not cached, so the next call asks again.
     */
    public String getChapterName()
    {
        if (currentItem == null)
        {
            return null;
        }

        if (currentItem.resolvedUrl == null)
        {
            currentItem.resolvedUrl = getRecordingResult(currentItem.contentUrl);
        }

        return currentItem.resolvedUrl;
    }

    /**
     * True only when a quality was requested, the restart path is off, a real lookup value exists
     * and the two match.
     */
    public boolean isCurrentTunerItem()
    {
        if (currentItem == null)
        {
            return false;
        }

        if (currentItem.requestedUrl == null)
        {
            return false;
        }

        if (isRestarting())
        {
            return false;
        }

        if ("NONE".equals(currentItem.resolvedUrl))
        {
            return false;
        }

        return (currentItem.requestedUrl.equals(currentItem.resolvedUrl));
    }

    /**
     * 1.0 when no controller exists; otherwise the controller's current rate.
     */
    public float getPlaybackSpeed()
    {
        float speed = 1.0f;

        if (dlnaPlayer != null)
        {
            speed = dlnaPlayer.getRate();
        }

        return speed;
    }

    private void notifyItemEvent(final PlaybackItem info)
    {
        final PlaybackItem item = info.copy();

        postToMainThread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    for (PlayerListener listener : listeners)
                    {
                        listener.onItemEvent(item);
                    }
                }
            }
        );
    }

    /**
     * Set by startPlaybackInternal when params is null and restartDownloadId is non-zero. Read by
     * bindConnector on the restart path.
     */
    private boolean noTunerRecord = false;
}
