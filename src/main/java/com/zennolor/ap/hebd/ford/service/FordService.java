/*
 * Runs as a started Android service that mirrors the shared PlaybackController in a custom
 * RemoteViews notification and turns taps on that notification back into player commands. onCreate
 * registers playerCallback with the player and playerListener with the application's
 * ActivityTracker, then goes foreground with an idle notification. onDestroy removes both
 * listeners and releases everything. Each player event calls showPlayNotification with a numeric
 * state: 3 and 4 show a status line with progress, and 6 and 7 show the controls. onTrackSelected
 * and onPaused also take audio focus, a partial wake lock and a Wi-Fi lock, which onStopped gives
 * back. The notification's buttons target this same service, so each tap arrives in onStartCommand
 * as an action string.
 */
package com.zennolor.ap.hebd.ford.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.zennolor.app.hebd.ford.ActivityTracker;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.activity.SplashFromPushActivity;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.player.PlaybackController;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;


public class FordService extends Service {
    private static final String TAG = FordService.class.getSimpleName();
    private ForDigaApplication app = null;
    private NotificationManager notificationManager = null;
    /**
     * Comes from app.getSettings(). Its foreground changes decide whether the playback
     * notification is rebuilt or the error notification is cleared.
     */
    private ActivityTracker playerController = null;
    private PlaybackController player = null;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;
    private AudioManager audioManager = null;
    /**
     * Used only on API 26 and above. Together with focusListener it acts as the "focus already
     * requested" flag, since releaseAudioFocus sets both fields back to null.
     */
    private AudioFocusRequest focusRequest = null;
    private AudioFocusListener focusListener = null;
    /**
     * Shared by showPlayNotification and showIdleNotification, so each call overwrites the content
     * of the same builder. It must be created in onCreate before the first of these calls.
     */
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * Playback goes out as foreground notification 5, and errors are posted separately as 6. As a
     * result, stopForeground(true) removes only the playback one and an error message stays
     * visible.
     */
    private final int playNotificationId = 5;
    private final int errorNotificationId = 6;
    private final String playChannelId = "FORD_PLAY_CHANNEL";
    /**
     * Static, so isRunning can report whether a service instance exists. It is set true at the
     * start of onCreate and false at the end of onDestroy.
     */
    private static boolean running;

    private ActivityTracker.ForegroundListener playerListener = new ActivityTracker.ForegroundListener() {

        @Override
        public void onForegroundChanged(int state) {
            // State 1 clears only the error notification (id 6). State 2 redraws the playback
            // notification from a copy of the current track and the player's present state, but
            // only while the player is active and has a track.
            if (state == 1) {
                cancelPlayNotification();
            } else if (state == 2) {
                if (player.isActive()) {
                    AudioContent track = player.getCurrentTrack();
                    if (track != null) {
                        showPlayNotification(track.copy(), player.getState());
                    }
                }
            }
        }
    };

    /**
     * Builds a fresh RemoteViews on every call, so any view this method does not set keeps its
     * layout default for the given state.
     */
    private void showPlayNotification(AudioContent track, int state) {

        RemoteViews view = new RemoteViews(getPackageName(), R.layout.music_player_notification);
        setArtwork(track, view);

        // State 8 leaves title and artist as the layout defines them. Every other state writes
        // them, using an empty string for a null title or artist.
        if (state != 8) {
            if (track.getTitle() != null) {
                view.setTextViewText(R.id.player_notification_title, track.getTitle());
            } else {
                view.setTextViewText(R.id.player_notification_title, "");
            }

            if (track.getArtist() != null) {
                view.setTextViewText(R.id.player_notification_artist, track.getArtist());
            } else {
                view.setTextViewText(R.id.player_notification_artist, "");
            }

        }

        // States 6 and 7 show the control row and hide the status text and spinner. States 3 and 4
        // do the reverse, differing only in the status string. Any other state, such as 5 from
        // onTrackReady, sets none of these four views.
        if ((state == 6) || (state == 7)) {

            view.setViewVisibility(R.id.player_connect_state, View.GONE);
            view.setViewVisibility(R.id.player_control, View.VISIBLE);
            view.setViewVisibility(R.id.player_notification_status, View.INVISIBLE);
            view.setViewVisibility(R.id.player_notificadtion_progress, View.INVISIBLE);

        } else if (state == 3) {
            view.setViewVisibility(R.id.player_connect_state, View.VISIBLE);
            view.setViewVisibility(R.id.player_control, View.GONE);
            view.setViewVisibility(R.id.player_notification_status, View.VISIBLE);
            view.setViewVisibility(R.id.player_notificadtion_progress, View.VISIBLE);
            view.setTextViewText(R.id.player_notification_status, getString(R.string.connecting_to_device));

        } else if (state == 4) {
            view.setViewVisibility(R.id.player_connect_state, View.VISIBLE);
            view.setViewVisibility(R.id.player_control, View.GONE);
            view.setViewVisibility(R.id.player_notification_status, View.VISIBLE);
            view.setViewVisibility(R.id.player_notificadtion_progress, View.VISIBLE);
            view.setTextViewText(R.id.player_notification_status, getString(R.string.prepare_for_play));
        }


        //**************************************
        //Music Control button actions
        //**************************************

        Intent button1Intent = new Intent("com.zennolor.ap.hebd.ford.service.ACTION_MUSIC_PREV").setClass(this, FordService.class);
        // Each button's PendingIntent uses that button's view id as its request code and carries
        // its own action, so the four stay distinct. FLAG_UPDATE_CURRENT reuses them on every
        // rebuild.
        PendingIntent prevAction = PendingIntent.getService(getApplicationContext(), R.id.player_notification_action_button1, button1Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.player_notification_action_button1, prevAction);


        Intent button2Intent = new Intent("com.zennolor.ap.hebd.ford.service.ACTION_MUSIC_UNPAUSE").setClass(this, FordService.class);
        PendingIntent playAction = PendingIntent.getService(getApplicationContext(), R.id.player_notification_action_button2, button2Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.player_notification_action_button2, playAction);


        Intent button3Intent = new Intent("com.zennolor.ap.hebd.ford.service.ACTION_MUSIC_PAUSE").setClass(this, FordService.class);
        PendingIntent pauseAction = PendingIntent.getService(getApplicationContext(), R.id.player_notification_action_button3, button3Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.player_notification_action_button3, pauseAction);


        Intent button4Intent = new Intent("com.zennolor.ap.hebd.ford.service.ACTION_MUSIC_NEXT").setClass(this, FordService.class);
        PendingIntent nextAction = PendingIntent.getService(getApplicationContext(), R.id.player_notification_action_button4, button4Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.player_notification_action_button4, nextAction);

        // Only the button whose action can have an effect is shown. onStartCommand acts on
        // ACTION_MUSIC_PAUSE (button 3) only in state 6, and on ACTION_MUSIC_UNPAUSE (button 2)
        // only in state 7. Other states leave both buttons visible as the layout sets them.
        if (state == 6) {
            view.setViewVisibility(R.id.player_notification_action_button2, View.GONE);
            view.setViewVisibility(R.id.player_notification_action_button3, View.VISIBLE);
        } else if (state == 7) {
            view.setViewVisibility(R.id.player_notification_action_button2, View.VISIBLE);
            view.setViewVisibility(R.id.player_notification_action_button3, View.GONE);
        }

        //**************************************
        //Quit button action
        //**************************************

        view.setViewVisibility(R.id.player_notification_quit_button, View.GONE);
        // The quit button is hidden in every state, even though the lines below still attach
        // ACTION_MUSIC_STOP to it.
        view.setViewVisibility(R.id.player_notification_result, View.GONE);

        Intent button5Intent = new Intent("com.zennolor.ap.hebd.ford.service.ACTION_MUSIC_STOP").setClass(this, FordService.class);
        PendingIntent quitAction = PendingIntent.getService(getApplicationContext(), R.id.player_notification_quit_button, button5Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.player_notification_quit_button, quitAction);


        Intent openIntent = new Intent(this, SplashFromPushActivity.class);
        // Request code 0 is also used by the open intents in showErrorNotification and
        // showIdleNotification. These therefore resolve to one PendingIntent, updated in place.
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(openPendingIntent);
        notificationBuilder.setContent(view);

        int smallIcon = R.mipmap.ic_notification_icon;

        notificationBuilder.setSmallIcon(smallIcon);
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);

        // startForeground under id 5 posts or replaces the ongoing notification. The following
        // call then removes any error notification (id 6) from an earlier failure.
        startForeground(playNotificationId, notificationBuilder.build());
        cancelPlayNotification();

    }

    private void setArtwork(AudioContent track, RemoteViews view) {
        // Looks first for a notification-sized copy cached under
        // "objectId_referenceId_notification". Next it tries the full artwork under
        // "objectId_referenceId". If neither is cached, it falls back to the app icon.
        Bitmap notificationArtwork = ImageCache.getInstance().getFromMemoryCache(track.getObjectId() + "_" + track.getReferenceId() + "_notification", "artwork");
        if (notificationArtwork != null) {
            view.setImageViewBitmap(R.id.player_notification_icon, notificationArtwork);
            return;
        }
        Bitmap albumArt = ImageCache.getInstance().getFromMemoryCache(track.getObjectId() + "_" + track.getReferenceId(), "artwork");
        if (albumArt != null) {
            // 50dp converted to pixels for the current screen, e.g. 150 px at density 3.0.
            int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            int width = albumArt.getWidth();
            int height = albumArt.getHeight();
            // Scale uniformly so that the width becomes 50dp
            float scale = ((float) w) / width;

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // Height is scaled by the same factor, so the aspect ratio is kept. For example,
            // 600x400 art with w = 150 gives scale 0.25 and a 150x100 bitmap. That bitmap is
            // cached so later calls take the first lookup path.
            Bitmap resizedBitmap = Bitmap.createBitmap(albumArt, 0, 0, width, height, matrix, true);
            ImageCache.getInstance().putToMemoryCache(track.getObjectId() + "_" + track.getReferenceId() + "_notification", "artwork", resizedBitmap);
            view.setImageViewBitmap(R.id.player_notification_icon, resizedBitmap);
        } else {
            view.setImageViewResource(R.id.player_notification_icon, R.mipmap.ic_small_icon);
        }
    }

    /**
     * Uses its own layout and a new builder rather than the shared notificationBuilder, and posts
     * under id 6. It then calls stopForeground(true), which drops the playback notification, so
     * only the error remains. The service itself keeps running.
     */
    private void showErrorNotification(String message) {
        RemoteViews view = new RemoteViews(getPackageName(), R.layout.player_notification);


        view.setTextViewText(R.id.player_notification_result, message);

        view.setViewVisibility(R.id.player_notification_result, View.VISIBLE);
        view.setViewVisibility(R.id.player_notification_program_info, View.GONE);
        view.setViewVisibility(R.id.player_notification_action_button1, View.GONE);
        view.setViewVisibility(R.id.player_notification_action_button2, View.GONE);

        view.setViewVisibility(R.id.player_notification_quit_button, View.GONE);
        view.setViewVisibility(R.id.player_notification_button_caption, View.GONE);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), playChannelId);

        Intent openIntent = new Intent(this, SplashFromPushActivity.class);
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(openPendingIntent);
        builder.setContent(view);


        int smallIcon = R.mipmap.ic_notification_icon;

        builder.setSmallIcon(smallIcon);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        notificationManager.notify(errorNotificationId, builder.build());

        stopForegroundNotification();

    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * The null check makes repeated calls, such as onTrackSelected followed by onPaused, hold a
     * single lock. The lock has no timeout and is held until releaseWakeLock.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
        }
    }


    /**
     * Registered with PlaybackController in onCreate and removed in onDestroy. Its events decide
     * which state number the notification is drawn with and when the locks and audio focus are
     * taken or released.
     */
    PlaybackController.PlaybackListener playerCallback = new PlaybackController.PlaybackListener() {
        @Override
        public void onTrackSelected(AudioContent track) {

            // Focus and both locks are taken before the notification is drawn. Each helper does
            // nothing if its resource is already held.
            requestAudioFocus();
            acquireWakeLock();
            acquireWifiLock();
            showPlayNotification(track, 3);

        }

        // onStatusChanged, onQueueChanged and onTrackAdvanced leave the notification as it is.
        @Override
        public void onStatusChanged(AudioContent track, int state) {

        }

        @Override
        public void onError(String message, ArrayList<String> failedObjectsIds) {

            // The callback's message and failed ids are not used; the notification always shows
            // the fixed background-play error string.
            String error = getApplicationContext().getString(R.string.background_play_music_error);
            showErrorNotification(error);

        }

        @Override
        public void onQueueChanged(ArrayList<AudioContent> tracks) {

        }

        @Override
        public void onTrackStarted(AudioContent track) {

            showPlayNotification(track, 4);

        }

        @Override
        public void onTrackReady(AudioContent track) {

            // State 5 matches none of the layout branches in showPlayNotification, so only the
            // title, artist, artwork and click intents are refreshed.
            showPlayNotification(track, 5);

        }

        @Override
        public void onPaused(AudioContent track) {

            requestAudioFocus();
            acquireWakeLock();
            acquireWifiLock();
            // Drawn as state 6, which shows button 3, the one that sends ACTION_MUSIC_PAUSE.
            showPlayNotification(track, 6);

        }

        @Override
        public void onTrackAdvanced(AudioContent track) {


        }

        @Override
        public void onResumed(AudioContent track) {

            showPlayNotification(track, 7);

        }

        @Override
        public void onStopped(AudioContent track) {

            // Releases in the reverse order of onTrackSelected. Afterwards the foreground
            // notification is gone but the service instance remains.
            releaseAudioFocus();
            releaseWakeLock();
            releaseWifiLock();
            stopForegroundNotification();

        }
    };

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void acquireWifiLock() {
        if (wifiLock == null) {
            // WIFI_MODE_FULL keeps Wi-Fi connected while the screen is off, for as long as the
            // lock is held. The null guard works as in acquireWakeLock.
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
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
     * Receives focus changes for both the API 26+ AudioFocusRequest and the older
     * requestAudioFocus call.
     */
    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {


        private void handleFocusChange(int focusChange) {
            switch (focusChange) {

                // resume playback
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Acts only in state 7. By the convention stated in onStartCommand, pause()
                    // there moves the player from 7 to 6.
                    if (player.getState() == 7) {
                        player.pause();
                    }
                    break;
                // Transient gains change nothing.
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    break;
                // The three loss cases call resume() only when isPlaying() is true. A full loss
                // also gives up focus, so the next requestAudioFocus asks again from scratch.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (player.isPlaying()) {
                        player.resume();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:


                    if (player.isPlaying()) {
                        player.resume();
                    }

                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (player.isPlaying()) {
                        player.resume();
                    }
                    releaseAudioFocus();
                    break;
            }
        }


        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes that arrive while the player is inactive are ignored.
            if (player.isActive()) {

                handleFocusChange(focusChange);
            }

        }
    }

    private void requestAudioFocus() {

        // On API 26+, a non-null focusRequest means focus was already requested, and
        // setAcceptsDelayedFocusGain lets the system grant it later. On older versions, a non-null
        // focusListener plays that role.
        if (Build.VERSION.SDK_INT >= 26) {
            if (focusRequest == null) {
                focusListener = new AudioFocusListener();
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build();
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
                audioManager.requestAudioFocus(focusRequest);
            }
        } else {
            if (focusListener == null) {
                focusListener = new AudioFocusListener();
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        }

    }

    private void releaseAudioFocus() {

        if (Build.VERSION.SDK_INT >= 26) {
            // Returns early when nothing was requested. Otherwise it abandons focus and clears
            // both fields, so a later requestAudioFocus builds a new request.
            if (focusRequest == null) {
                return;
            }
            audioManager.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        } else {

            if (focusListener == null) {
                return;
            }
            audioManager.abandonAudioFocus(focusListener);
        }


        focusListener = null;
    }

    /**
     * Called once from onCreate. It shows blank text with the program info and no controls, under
     * the same id 5 that showPlayNotification later replaces.
     */
    private void showIdleNotification() {

        RemoteViews view = new RemoteViews(getPackageName(), R.layout.music_player_notification);

        view.setTextViewText(R.id.player_notification_title, "");
        view.setTextViewText(R.id.player_notification_artist, "");

        view.setViewVisibility(R.id.player_notification_program_info, View.VISIBLE);
        view.setViewVisibility(R.id.player_control, View.GONE);
        view.setViewVisibility(R.id.player_connect_state, View.GONE);


        Intent openIntent = new Intent(this, SplashFromPushActivity.class);
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(openPendingIntent);
        notificationBuilder.setContent(view);

        int smallIcon = R.mipmap.ic_notification_icon;

        notificationBuilder.setSmallIcon(smallIcon);
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        startForeground(playNotificationId, notificationBuilder.build());

    }


    private void stopForegroundNotification() {
        stopForeground(true);
    }

    /**
     * Cancels only the error notification id (6), not the playback id.
     */
    private void cancelPlayNotification() {
        notificationManager.cancel(errorNotificationId);
    }

    /**
     * Returns null, so clients can start the service but not bind to it.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        app = (ForDigaApplication) getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        playerController = app.getSettings();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        player = PlaybackController.getInstance();
        IntentFilter ifilter = new IntentFilter();

        ifilter.addAction(Intent.ACTION_MEDIA_BUTTON);

        // Clears any foreground or error notification before the builder is created and the idle
        // notification is posted.
        stopForegroundNotification();
        cancelPlayNotification();
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), playChannelId);

        // The listeners are attached only after player and notificationBuilder are set, because
        // their callbacks use both.
        player.addListener(playerCallback);
        playerController.addListener(playerListener);
        showIdleNotification();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playerController != null) {
            playerController.removeListener(playerListener);
        }
        if (playerCallback != null) {
            player.removeListener(playerCallback);
        }
        // Each release helper checks its own null state, so this teardown also works when no track
        // was ever selected.
        releaseAudioFocus();
        releaseWakeLock();
        releaseWifiLock();
        stopForegroundNotification();
        cancelPlayNotification();
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Actions come from the notification buttons built in showPlayNotification, plus
        // ACTION_MUSIC_PAUSE_UNPAUSE, which toggles between 6 and 7. Unknown actions fall through
        // without effect.
        String action = intent.getAction();

        // player state 6 is playing, 7 is paused: as the phone's player buttons do, resume() goes
        // from 6 to 7 and pause() from 7 to 6
        if ("com.zennolor.ap.hebd.ford.service.ACTION_MUSIC_PAUSE".equals(action)) {
            if (player.getState() == 6) {
                player.resume();
            }
        } else if ("com.zennolor.ap.hebd.ford.service.ACTION_MUSIC_UNPAUSE".equals(action)) {
            if (player.getState() == 7) {
                player.pause();
            }
        } else if ("com.zennolor.ap.hebd.ford.service.ACTION_MUSIC_PAUSE_UNPAUSE".equals(action)) {
            if (player.getState() == 6) {
                player.resume();
            } else if (player.getState() == 7) {
                player.pause();
            }
        } else if ("com.zennolor.ap.hebd.ford.service.ACTION_MUSIC_NEXT".equals(action)) {
            // Next, previous and stop are sent only while the player is active.
            if (player.isActive()) {
                player.next();
            }
        } else if ("com.zennolor.ap.hebd.ford.service.ACTION_MUSIC_PREV".equals(action)) {
            if (player.isActive()) {
                player.previous();
            }
        } else if ("com.zennolor.ap.hebd.ford.service.ACTION_MUSIC_STOP".equals(action)) {
            if (player.isActive()) {
                player.stop();
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

}
