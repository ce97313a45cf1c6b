/*
 * Runs the app's shared media player in the background as an Android service, turning player and
 * foreground-tracker events into a foreground notification, audio focus, and wake and Wi-Fi locks.
 * Preparing and starting events request audio focus, take the locks and rebuild the notification,
 * while finishing releases all of them and stops the service. Notification buttons send action
 * intents back to this same service, and onStartCommand maps them onto player calls such as pause,
 * unpause, skip and finish. When the foreground tracker reports status 2, a timer can end playback
 * after a set number of minutes and post a separate result notification. Notification work is
 * skipped whenever the background-play setting is 0.
 */
package com.zennolor.ap.hebd.ford.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zennolor.app.hebd.ford.ActivityTracker;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.activity.SplashFromPushActivity;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.RecordInfoParser;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class MOJService extends Service {

    private static final String TAG = "MOJService";

    /**
     * Static so other code can ask isRunning() without binding; it is set true in onCreate and
     * false at the end of onDestroy.
     */
    private static boolean running = false;
    private ForDigaApplication app = null;
    private NotificationManager notificationManager = null;
    private ActivityTracker playbackController = null;
    private MediaPlayerManager player = null;
    /**
     * Content type of the last item shown in the notification. It is written only after the
     * setting and AD checks pass, and onStartCommand reads it to decide whether NEXT and PREV
     * switch channels or skip chapters.
     */
    private MediaPlayerManager.ContentType currentMediaType;

    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;

    private AudioManager audioManager = null;
    private AudioFocusListener audioFocusListener = null;
    private AudioFocusRequest audioFocusRequest = null;

    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * True only after showNotification has called startForeground and cached its views;
     * removeForeground clears it, and updateNotificationTitle relies on it to know
     * notificationViews is non-null.
     */
    private boolean isForeground = false;

    /**
     * The ongoing playback notification uses id 2 and result messages use id 3, so cancelling or
     * replacing one never touches the other.
     */
    private final int notificationId = 2;
    private final int resultNotificationId = 3;
    /**
     * Cached layout reused across showNotification calls so that text set earlier, such as the
     * title, is kept; removeForeground resets it to null so the next call inflates a fresh layout.
     */
    private RemoteViews notificationViews = null;

    private final String channelId = "FORD_PLAY_CHANNEL";

    /**
     * Created on the thread that constructs the service, so the time-limit runnable runs on that
     * thread's looper.
     */
    private Handler handler = new Handler();
    private final ActivityTracker.ForegroundListener playbackListener = new ActivityTracker.ForegroundListener() {
        @Override
        public void onForegroundChanged(final int status) {
            // Status 1 clears every pending callback on the handler, which drops any running time
            // limit, and removes a result notification left from an earlier stop.
            if (status == 1) {
                handler.removeCallbacksAndMessages(null);
                cancelResultNotification();
            } else if (status == 2) {
                // With the background-play setting at 0 no time limit is scheduled at all.
                if (AppPreferences.getBackgroundPlaySetting() == 0) return;
                final int minutes = AppPreferences.getBackgroundPlayDuration();
                // A duration of 0 or less means no limit; for 30 minutes the delay is 30 * 60 *
                // 1000 = 1,800,000 milliseconds.
                if (minutes > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The player may have stopped on its own while waiting, so the message
                            // is shown and playback finished only if it is still active when the
                            // timer fires.
                            if (player.isActive()) {
                                String message = getString(R.string.background_play_duration_past, minutes);
                                showResultNotification(message);
                                player.finishPlayer();
                            }
                        }
                    }, minutes * 60 * 1000);
                }
            }
        }
    };

    /**
     * Registered on the shared player in onCreate and removed in onDestroy; callbacks with empty
     * bodies need no service action.
     */
    private final MediaPlayerManager.PlayerListener playerListener = new MediaPlayerManager.PlayerListener() {

        @Override
        public void onStart(MediaPlayerManager.PlaybackItem item) {
            // requestAudioFocus keeps its own marker fields, so calling it again from onPreparing
            // and onStart registers focus only once.
            requestAudioFocus();
            showNotification(item);
        }

        @Override
        public void onConnecting(MediaPlayerManager.PlaybackItem item) {
        }

        @Override
        public void onConnected(MediaPlayerManager.PlaybackItem item) {
            showNotification(item);
        }

        @Override
        public void onPreparing(MediaPlayerManager.PlaybackItem item) {
            // The wake and Wi-Fi locks are taken here, not in onStart, so they are held from
            // preparation until onFinish or onDestroy releases them.
            requestAudioFocus();
            acquireWakeLock();
            acquireWifiLock();
            showNotification(item);
        }

        @Override
        public void onPause(MediaPlayerManager.PlaybackItem item) {
        }

        @Override
        public void onWillContentChange(MediaPlayerManager.PlaybackItem item) {
            // Only the title text changes; the status and buttons stay as the last
            // showNotification left them.
            updateNotificationTitle(item);
        }

        @Override
        public void onItemEvent(MediaPlayerManager.PlaybackItem item) {
            showNotification(item);
        }

        @Override
        public void onFinish(MediaPlayerManager.PlaybackItem item) {
            // stopSelf leads to onDestroy, which repeats the focus and lock releases; those calls
            // find null fields and return without doing anything.
            Log.d(TAG, "onFinish");
            abandonAudioFocus();
            releaseWakeLock();
            releaseWifiLock();
            removeForeground();
            MOJService.this.stopSelf();
        }

        @Override
        public void onSuspend(MediaPlayerManager.PlaybackItem item) {
        }

        @Override
        public void onPlaybackSpeedChanged(float rate) {
        }

        @Override
        public void onDurationUpdate(RecordInfoParser content) {
            if (content == null) return;
            // Only in chase play is the reported duration copied into the item's duration.
            if (player.isChasePlay()) {
                MediaPlayerManager.PlaybackItem item = player.getCurrentItem();
                if (item == null) return;
                // The item is updated in place, so later reads of getCurrentItem() see the new
                // duration.
                int position = content.duration;
                item.durationSeconds = position;
            }
        }

        @Override
        public void onPossibleChasePlay(RecordInfoParser content) {
        }

        @Override
        public void onVideoSizeChanged(int index, int size, int total, float rate) {
        }

        @Override
        public void onContentListCreated(ArrayList<MediaPlayerManager.PlaybackItem> items, int index) {
        }

        @Override
        public void onFixPlayResult(MediaPlayerManager.PlaybackItem item, int lastSeconds, int downloadId) {
        }

        // When the app is not visible nobody can see an error on screen, so playback is ended and
        // a result notification explains why; when it is visible only the playback notification is
        // dropped and the player is left as it is.
        @Override
        public void onError(String error, ArrayList<String> addresses) {
            if (!playbackController.isInForeground()) {
                player.finishPlayer();
                showResultNotification(getString(R.string.background_play_error));
                return;
            }
            removeForeground();
        }

        @Override
        public void onConnectStateChanged(MediaPlayerManager.PlaybackItem item, int position) {
            showNotification(item);
        }

        @Override
        public void onDigitalOutDetect(boolean withActivity) {
            // The player stops only when digital output is detected; the all-clear changes nothing.
            if (!withActivity) return;
            // Same handling as onError: finish and notify when the app is not in the foreground,
            // otherwise only remove the playback notification.
            if (!playbackController.isInForeground()) {
                player.finishPlayer();
                showResultNotification(getString(R.string.background_play_error));
                return;
            }
            removeForeground();

        }

        @Override
        public void onDebugDetected() {
            // Same handling as onError and onDigitalOutDetect.
            if (!playbackController.isInForeground()) {
                player.finishPlayer();
                showResultNotification(getString(R.string.background_play_error));
                return;
            }
            removeForeground();

        }
    };

    /**
     * Fills the notification layout from the player's state and mode and the item's content type,
     * then refreshes the foreground notification. It returns early with no change when the setting
     * is 0, for AD items, and for content types other than REC, CHANNEL and TUNER. In that last
     * case currentMediaType has already been updated. notificationBuilder must have been created
     * in onCreate.
     */
    private void showNotification(MediaPlayerManager.PlaybackItem item) {
        if (AppPreferences.getBackgroundPlaySetting() == 0) return;
        if (item.contentType == MediaPlayerManager.ContentType.AD) return;

        currentMediaType = item.contentType;

        RemoteViews views;

        // showNotification never sets the title itself, so reusing the cached views keeps whatever
        // title updateNotificationTitle last wrote.
        if (notificationViews != null) {
            views = notificationViews;
        } else {
            views = new RemoteViews(getPackageName(), R.layout.player_notification);
        }

        int state = player.getState();

        // 6: playing, 7: paused
        if (state == 6) {
            views.setViewVisibility(R.id.player_notificadtion_progress, View.GONE);
            views.setTextViewText(R.id.player_notification_status, getString(R.string.background_play_playing));
        } else if (state == 7) {
            views.setViewVisibility(R.id.player_notificadtion_progress, View.GONE);
            views.setTextViewText(R.id.player_notification_status, getString(R.string.background_play_paused));
        } else {
            views.setViewVisibility(R.id.player_notificadtion_progress, View.VISIBLE);
            switch (player.getPlayerMode()) {
                case 1:
                case 3:
                    views.setTextViewText(R.id.player_notification_status, getString(R.string.prepare_for_play));
                    break;
                case 2:
                case 4:
                    views.setTextViewText(R.id.player_notification_status, getString(R.string.connecting_to_device));
                    break;
                default:
                    break;
            }
        }

        views.setViewVisibility(R.id.player_notification_program_info, View.VISIBLE);

        // REC and CHANNEL get a pause/play pair: in state 6 only the pause button shows, in state
        // 7 only the play button, and in any other state neither.
        if (item.contentType == MediaPlayerManager.ContentType.REC ||
                item.contentType == MediaPlayerManager.ContentType.CHANNEL) {
            views.setImageViewResource(R.id.player_notification_action_button1, R.drawable.player_notification_pause);
            views.setImageViewResource(R.id.player_notification_action_button2, R.drawable.player_notification_play);
            //　一時停止
            Intent pauseIntent = new Intent("com.zennolor.ap.hebd.ford.service.ACTION_PAUSE").setClass(this, MOJService.class);
            // The request code is the button's view id, and FLAG_UPDATE_CURRENT updates a matching
            // PendingIntent in place on each refresh instead of creating another one.
            views.setOnClickPendingIntent(R.id.player_notification_action_button1,
                    PendingIntent.getService(this.getApplicationContext(), R.id.player_notification_action_button1,
                            pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            // 再生
            Intent unpauseIntent = new Intent("com.zennolor.ap.hebd.ford.service.ACTION_UNPAUSE").setClass(this, MOJService.class);
            views.setOnClickPendingIntent(R.id.player_notification_action_button2,
                    PendingIntent.getService(this.getApplicationContext(), R.id.player_notification_action_button2,
                            unpauseIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            if (state == 6) {
                views.setViewVisibility(R.id.player_notification_action_button1, View.VISIBLE);
                views.setViewVisibility(R.id.player_notification_action_button2, View.GONE);
            } else if (state == 7) {
                views.setViewVisibility(R.id.player_notification_action_button1, View.GONE);
                views.setViewVisibility(R.id.player_notification_action_button2, View.VISIBLE);
            } else {

                views.setViewVisibility(R.id.player_notification_action_button1, View.GONE);
                views.setViewVisibility(R.id.player_notification_action_button2, View.GONE);
            }
            views.setViewVisibility(R.id.player_notification_button_caption, View.GONE);
        } else if (item.contentType == MediaPlayerManager.ContentType.TUNER) {
            views.setImageViewResource(R.id.player_notification_action_button1, R.drawable.player_notification_left);
            views.setImageViewResource(R.id.player_notification_action_button2, R.drawable.player_notification_right);
            // Prev Channel
            Intent prevIntent = new Intent("com.zennolor.ap.hebd.ford.service.ACTION_PREV").setClass(this, MOJService.class);
            views.setOnClickPendingIntent(R.id.player_notification_action_button1,
                    PendingIntent.getService(this.getApplicationContext(), R.id.player_notification_action_button1,
                            prevIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            // Next Channel
            Intent nextIntent = new Intent("com.zennolor.ap.hebd.ford.service.ACTION_NEXT").setClass(this, MOJService.class);
            views.setOnClickPendingIntent(R.id.player_notification_action_button2,
                    PendingIntent.getService(this.getApplicationContext(), R.id.player_notification_action_button2,
                            nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            views.setViewVisibility(R.id.player_notification_action_button1, View.VISIBLE);
            views.setViewVisibility(R.id.player_notification_action_button2, View.VISIBLE);
            views.setTextViewText(R.id.player_notification_button_caption , "チャンネル");
            views.setViewVisibility(R.id.player_notification_button_caption, View.VISIBLE);
        } else {
            return;
        }
        // 終了
        Intent stopIntent = new Intent("com.zennolor.ap.hebd.ford.service.ACTION_STOP").setClass(this, MOJService.class);
        views.setOnClickPendingIntent(R.id.player_notification_quit_button,
                PendingIntent.getService(this.getApplicationContext(), R.id.player_notification_quit_button, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setViewVisibility(R.id.player_notification_quit_button, View.VISIBLE);
        // The result text view shares this layout with showResultNotification and must stay hidden
        // in the playback notification.
        views.setViewVisibility(R.id.player_notification_result, View.GONE);

        // Pendingintentでintentが送られる
        Intent splashIntent = new Intent(this, SplashFromPushActivity.class);
        // Tapping the notification body opens SplashFromPushActivity. The same intent and request
        // code 0 are used in showResultNotification, so both notifications share one
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, splashIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setContent(views);
        notificationBuilder.setSmallIcon(R.mipmap.ic_notification_icon);
        notificationBuilder.setPriority(0);
        // Calling startForeground again with the same id replaces the visible notification, so
        // every call here acts as a refresh.
        startForeground(notificationId, notificationBuilder.build());

        // The views are cached only after they were posted, so isForeground and notificationViews
        // change together.
        notificationViews = views;
        isForeground = true;
    }

    /**
     * Posts a one-off message with id 3 through NotificationManager rather than startForeground,
     * so it stays visible after stopForeground and after the service stops. Only the result text
     * is visible; the program info, the buttons and the caption are hidden.
     */
    private void showResultNotification(String result) {
        if (AppPreferences.getBackgroundPlaySetting() == 0) return;

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.player_notification);
        views.setTextViewText(R.id.player_notification_result, result);
        views.setViewVisibility(R.id.player_notification_result, View.VISIBLE);
        views.setViewVisibility(R.id.player_notification_program_info, View.GONE);
        views.setViewVisibility(R.id.player_notification_action_button1, View.GONE);
        views.setViewVisibility(R.id.player_notification_action_button2, View.GONE);
        views.setViewVisibility(R.id.player_notification_quit_button, View.GONE);
        views.setViewVisibility(R.id.player_notification_button_caption, View.GONE);
        // A separate builder keeps the foreground notification's content and intent from being
        // overwritten.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), channelId);
        Intent splashIntent = new Intent(this, SplashFromPushActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, splashIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        builder.setContent(views);
        builder.setSmallIcon(R.mipmap.ic_notification_icon);

        notificationManager.notify(resultNotificationId, builder.build());
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Writes into the cached views, not a new layout, so the title survives the next
     * showNotification call; the isForeground check ensures those views exist.
     */
    private void updateNotificationTitle(MediaPlayerManager.PlaybackItem item) {
        if (AppPreferences.getBackgroundPlaySetting() == 0) return;
        if (!isForeground) return;

        RemoteViews views = this.notificationViews;
        views.setTextViewText(R.id.player_notification_title, item.title);

        notificationBuilder.setContent(views);

        startForeground(notificationId, notificationBuilder.build());
    }

    /**
     * stopForeground(true) also removes the notification. When the setting is 0 nothing here runs,
     * and isForeground stays as it is.
     */
    private void removeForeground() {
        if (AppPreferences.getBackgroundPlaySetting() == 0) return;
        stopForeground(true);
        notificationViews = null;
        isForeground = false;
    }

    /**
     * Used when status 1 arrives and in onCreate, so an old result message does not linger once
     * playback is back in view or restarts.
     */
    private void cancelResultNotification() {
        if (AppPreferences.getBackgroundPlaySetting() == 0) return;
        notificationManager.cancel(resultNotificationId);
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off. It is acquired without a
     * timeout and held until releaseWakeLock; the null check makes repeated onPreparing calls take
     * it only once.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * WIFI_MODE_FULL keeps the Wi-Fi radio active while streaming; like the wake lock, it is taken
     * once and held until released.
     */
    private void acquireWifiLock() {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);

            wifiLock.acquire();
        }
    }

    private void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Focus changes are ignored while the player is inactive, so a late callback cannot resume or
     * finish a stopped player.
     */
    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {

            if (player.isActive()) {
                handleFocusChange(focusChange);
            }
        }

        /**
         * Gaining focus resumes only a paused player. Ducking and transient loss both pause a
         * playing one, and the resume comes later through AUDIOFOCUS_GAIN. A permanent loss pauses
         * or finishes the player and then gives focus up. The transient-gain variants are only
         * logged.
         */
        private void handleFocusChange(int focusChange) {

            // Read before the switch but used only for AUDIOFOCUS_LOSS; a null item there leads to
            // finishPlayer.
            MediaPlayerManager.PlaybackItem item = MOJService.this.player.getCurrentItem();

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Logger.log(TAG, "AUDIOFOCUS_GAIN");

                    // These focus handlers pass true to pause and unpause, while the notification
                    // actions in onStartCommand pass false.
                    if (player.getState() == 7) {
                        player.unpausePlayer(true);
                    }

                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Logger.log(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    if (player.getState() == 6) {
                        player.pausePlayer(true);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Logger.log(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    if (player.getState() == 6) {
                        player.pausePlayer(true);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    Logger.log(TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Logger.log(TAG, "AUDIOFOCUS_LOSS");
                    // A permanent loss keeps the session only when the app is visible and the item
                    // allows pausing; in the background, or for a non-pausable or null item,
                    // playback ends.
                    if (ActivityTracker.getInstance().isInForeground()) {
                        if (item != null && (item.pausable)) {
                            player.pausePlayer(true);
                        } else {
                            player.finishPlayer();
                        }
                    } else {
                        player.finishPlayer();
                    }
                    // Giving focus up clears the marker fields, so the next onStart or onPreparing
                    // requests it again.
                    abandonAudioFocus();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    Logger.log(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    Logger.log(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE");
                    break;
            }
        }
    }

    /**
     * Synchronized with abandonAudioFocus so the marker fields change together. From Android O on,
     * a non-null audioFocusRequest marks focus as requested; on older versions the listener does.
     * The markers are set whatever requestAudioFocus returns. Delayed gain is accepted, so focus
     * may arrive later through the listener as AUDIOFOCUS_GAIN.
     */
    private synchronized void requestAudioFocus() {

        Log.d(TAG, "requestAudioFocus");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) {
                audioFocusListener = new AudioFocusListener();

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build();
                audioFocusRequest = new AudioFocusRequest
                        .Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .build();

                audioManager.requestAudioFocus(audioFocusRequest);
            }
        } else {
            if (audioFocusListener == null) {
                audioFocusListener = new AudioFocusListener();
                audioManager.requestAudioFocus(audioFocusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        }
    }

    /**
     * Returns early when nothing was requested, so repeated calls from onFinish, the focus
     * listener and onDestroy do no harm.
     */
    private synchronized void abandonAudioFocus() {
        Log.d(TAG, "abandonAudioFocus");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) {
                return;
            }
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
            audioFocusRequest = null;
        } else {
            if (audioFocusListener == null) {
                return;
            }
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        // Cleared on both paths so the pre-O check in requestAudioFocus sees no request
        // outstanding.
        audioFocusListener = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface; the service is driven only by start intents from the
        // notification buttons.
        Log.d(TAG, "Service onBind");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "Service onUnbind");
        return true;
    }


    /**
     * Gets the shared player and foreground tracker from the application, clears any leftover
     * notifications, then registers listeners. notificationManager must be set before
     * cancelResultNotification uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        Logger.logWithContext(getApplicationContext(), "TEST", "Service onCreate");
        Log.d(TAG, "Service onCreate");

        app = (ForDigaApplication) getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        playbackController = app.getSettings();
        player = app.getPlayer();
        powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_BUTTON);

        removeForeground();
        cancelResultNotification();

        // Reset here as well because removeForeground skips its own reset when the setting is 0.
        isForeground = false;

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);

        player.addPlayerListener(playerListener);
        playbackController.addListener(playbackListener);

        if (AppPreferences.getBackgroundPlaySetting() == 0) return;

        // Goes foreground at once with an empty notification under id 2; showNotification later
        // replaces it under the same id.
        startForeground(notificationId, notificationBuilder.build());
    }

    /**
     * The player and tracker come from the application and outlive this service, so the listeners
     * are removed to stop callbacks into a destroyed service. Focus, locks and any pending
     * time-limit runnable are released too.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.removePlayerListener(playerListener);
        }
        if (playbackController != null) {
            playbackController.removeListener(playbackListener);
        }
        abandonAudioFocus();
        releaseWakeLock();
        releaseWifiLock();
        handler.removeCallbacksAndMessages(null);

        running = false;
    }

    /**
     * Handles the action intents sent by the notification buttons. PAUSE acts only in state 6 and
     * UNPAUSE only in state 7, while PAUSE_UNPAUSE toggles between them. NEXT and PREV act only
     * while the player is active. An unknown action does nothing. START_NOT_STICKY means the
     * system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("com.zennolor.ap.hebd.ford.service.ACTION_PAUSE".equals(action)) {
            if (player.getState() != 6) {
                return START_NOT_STICKY;
            }
            player.pausePlayer(false);
        } else if ("com.zennolor.ap.hebd.ford.service.ACTION_UNPAUSE".equals(action)) {
            if (player.getState() != 7) {
                return START_NOT_STICKY;
            }
            player.unpausePlayer(false);
        } else if ("com.zennolor.ap.hebd.ford.service.ACTION_PAUSE_UNPAUSE".equals(action)) {
            if (player.getState() == 6) {
                player.pausePlayer(false);
            } else if (player.getState() == 7){
                player.unpausePlayer(false);
            }
        } else if ("com.zennolor.ap.hebd.ford.service.ACTION_NEXT".equals(action)) {
            if(player.isActive()) {
                // TUNER items move to the next or previous channel; any other content type skips
                // chapters within the current item.
                if (currentMediaType == MediaPlayerManager.ContentType.TUNER) {
                    player.startNextPlayer();
                } else {
                    player.chapterSkipPlayer();
                }
            }
        } else if ("com.zennolor.ap.hebd.ford.service.ACTION_PREV".equals(action)) {
            if (player.isActive()) {
                if (currentMediaType == MediaPlayerManager.ContentType.TUNER) {
                    player.startPrevPlayer();
                } else {
                    player.chapterBackPlayer();
                }
            }
        } else if ("com.zennolor.ap.hebd.ford.service.ACTION_STOP".equals(action)) {
            player.finishPlayer();
            // The playback notification is dropped right away rather than waiting for player
            // callbacks.
            removeForeground();
        }
        return START_NOT_STICKY;
    }
}
