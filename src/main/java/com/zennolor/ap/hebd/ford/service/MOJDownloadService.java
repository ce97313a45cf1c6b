/*
 * Keeps the app in the foreground while DownloadTaskManager runs download tasks, and shows their
 * progress in a custom notification. onCreate takes a partial wake lock and a Wi-Fi lock, goes
 * foreground with a start notification, and then registers downloadListener with the downloader
 * and progressListener with the ActivityTracker. onDestroy reverses each step. Task updates arrive
 * with a numeric status: 1, 2 and 5 rewrite the foreground notification text, 4 posts an error
 * notification, and 0 replaces the foreground notification with an empty one. The quit button
 * targets this service, and onStartCommand turns its action into cancelAll(true) on the
 * downloader.
 */
package com.zennolor.ap.hebd.ford.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.zennolor.app.hebd.ford.ActivityTracker;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.activity.SplashFromPushActivity;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.dokodemodiga.R;

public class MOJDownloadService extends Service {
    private static final String TAG = MOJDownloadService.class.getSimpleName();
    private ForDigaApplication app = null;
    private NotificationManager notificationManager = null;
    private ActivityTracker playerController = null;
    private DownloadTaskManager downloader = null;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Shared by showStartNotification and showDownloadProgress, so each update overwrites the same
     * builder. It is created in onCreate before either is used.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Used for the foreground notification, for the error notification and for cancellation. An
     * error therefore replaces whatever download notification is showing.
     */
    private final int downloadNotificationId = 4;
    private final int unusedNotificationId = 10;
    private final String channelId = "FORD_DOWNLOAD_CHANNEL";
    private static boolean running;
    /**
     * Incremented once per error notification shown.
     */
    private int errorCount = 0;


    private ActivityTracker.ForegroundListener progressListener = new ActivityTracker.ForegroundListener() {

        @Override
        public void onForegroundChanged(int state) {
            // State 1 cancels notification 4. State 2 only reads the background-play setting.
            if (state == 1) {
                cancelDownloadNotification();
            } else if (state == 2) {
                if (AppPreferences.getBackgroundPlaySetting() == 0) {
                }
            }
        }
    };

    private DownloadTaskManager.TaskStateListener downloadListener = new DownloadTaskManager.TaskStateListener() {
        @Override
        public void onTaskUpdated(int taskId, ContentInfo contentInfo, int status, int progress, String strExtra) {


            // Statuses 1, 2 and 5 update the progress text. Statuses 3 and 6 leave the
            // notification unchanged. Status 4 first shows the error, then reaches handleStatus
            // like 3 and 6.
            if (status == 1 || status == 2 || status == 5) {

                showDownloadProgress(contentInfo, status, progress, strExtra);


            } else if (status == 3 || status == 6) {
                handleStatus(contentInfo, status);


            } else if (status == 4) {
                showDownloadError(contentInfo, status);
                handleStatus(contentInfo, status);


            } else if (status == 0) {
                // Status 0 keeps the service in the foreground but swaps the progress view for an
                // empty notification under the same id.
                startIdleForeground();
            }

        }

    };

    /**
     * The notification has only a channel and no content or icon set, so it carries no task
     * details.
     */
    private void startIdleForeground() {
        //dummy idle notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        Notification notification = builder.build();

        startForeground(downloadNotificationId, notification);
    }

    private void handleStatus(ContentInfo contentInfo, int status) {
    }

    private void showDownloadProgress(ContentInfo contentInfo, int status, int progress, String strExtra) {

        String text = "";

        // Example: status 2 with progress 42 gives the downloading string followed by " (42%) ",
        // where %% prints a literal percent sign. Any status other than 1, 2 or 5 returns before
        // the notification is touched.
        if (status == 2) {
            text = getResources().getString(R.string.downloading) + String.format(" (%d%%) ", progress);
        } else if (status == 1) {
            text = getResources().getString(R.string.prepare_for_download);
        } else if (status == 5) {
            text = getResources().getString(R.string.download_canceling);
        } else {
            return;
        }

        RemoteViews view = new RemoteViews(getPackageName(), R.layout.download_notification);

        Intent button5Intent = new Intent("com.zennolor.ap.hebd.ford.service.ACTION_DOWNLOAD_VIDEO_STOP").setClass(this, MOJDownloadService.class);
        // Same action and request code as in showStartNotification, so both views share one
        // PendingIntent that FLAG_UPDATE_CURRENT refreshes.
        PendingIntent quitAction = PendingIntent.getService(getApplicationContext(), R.id.download_notification_quit_button, button5Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.download_notification_quit_button, quitAction);
        view.setViewVisibility(R.id.download_notification_quit_button, View.VISIBLE);
        view.setTextViewText(R.id.download_notification_title, contentInfo.title);
        view.setTextViewText(R.id.download_notification_status, text);
        view.setViewVisibility(R.id.download_notification_program_info, View.VISIBLE);


        Intent openIntent = new Intent(this, SplashFromPushActivity.class);
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(openPendingIntent);
        notificationBuilder.setContent(view);

        int smallIcon = R.mipmap.ic_notification_icon;

        notificationBuilder.setSmallIcon(smallIcon);
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        // Reposting under the foreground id updates the visible notification in place without
        // stopping foreground state.
        startForeground(downloadNotificationId, notificationBuilder.build());
    }


    private void showDownloadError(ContentInfo contentInfo, int status) {

        RemoteViews view = new RemoteViews(getPackageName(), R.layout.download_notification);


        String text = "";

        // Only status 4 gets a message. Any other status returns before anything is posted.
        if (status == 4) {
            text = getResources().getString(R.string.download_error);
        } else {
            return;
        }
        view.setTextViewText(R.id.download_notification_status, text);
        view.setTextViewText(R.id.download_notification_title, contentInfo.title);

        view.setViewVisibility(R.id.download_notification_program_info, View.VISIBLE);


        // The quit button is hidden because the error view offers no cancel action.
        view.setViewVisibility(R.id.download_notification_quit_button, View.GONE);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);

        Intent openIntent = new Intent(this, SplashFromPushActivity.class);
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(openPendingIntent);
        builder.setContent(view);


        int smallIcon = R.mipmap.ic_notification_icon;

        builder.setSmallIcon(smallIcon);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        // Goes through NotificationManager with a new builder rather than startForeground,
        // replacing the content shown under id 4.
        notificationManager.notify(downloadNotificationId, builder.build());
        errorCount++;

    }


    public static boolean isRunning() {
        return running;
    }


    /**
     * Called only from onCreate, so the lock lasts for the whole service lifetime and is released
     * in onDestroy.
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

    private void acquireWifiLock() {
        if (wifiLock == null) {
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
     * Sets only the status text and the quit button. The title view keeps its layout default until
     * the first progress update.
     */
    private void showStartNotification() {

        RemoteViews view = new RemoteViews(getPackageName(), R.layout.download_notification);

        Intent button5Intent = new Intent("com.zennolor.ap.hebd.ford.service.ACTION_DOWNLOAD_VIDEO_STOP").setClass(this, MOJDownloadService.class);
        PendingIntent quitAction = PendingIntent.getService(getApplicationContext(), R.id.download_notification_quit_button, button5Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.download_notification_quit_button, quitAction);

        view.setTextViewText(R.id.download_notification_status, getResources().getString(R.string.notification_start_download_video));
        view.setViewVisibility(R.id.download_notification_quit_button, View.VISIBLE);



        Intent openIntent = new Intent(this, SplashFromPushActivity.class);
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(openPendingIntent);
        notificationBuilder.setContent(view);

        int smallIcon = R.mipmap.ic_notification_icon;

        notificationBuilder.setSmallIcon(smallIcon);
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        startForeground(downloadNotificationId, notificationBuilder.build());

    }


    private void stopDownloadForeground() {
        // Cancelling id 4 after stopForeground(true) also removes an error notification that was
        // posted through notify under that id.
        stopForeground(true);
        cancelDownloadNotification();
    }

    private void cancelDownloadNotification() {
        notificationManager.cancel(downloadNotificationId);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        Logger.logWithContext(getApplicationContext(), "TEST", "Service onCreate");
        app = (ForDigaApplication) getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        playerController = app.getSettings();
        downloader = app.getDownloader();
        powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);

        // The locks and the start notification come before the listener registrations, so the
        // device stays awake and the service is foreground before any task update arrives.
        acquireWakeLock();
        acquireWifiLock();
        showStartNotification();
        downloader.addTaskListenerWithState(downloadListener);
        playerController.addListener(progressListener);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logWithContext(getApplicationContext(), "TEST", "Service onDestroy");
        // Each step is null-checked, so teardown does not touch a downloader or tracker that was
        // never fetched.
        if (downloader != null) {
            downloader.removeTaskListener(downloadListener);
        }
        if (playerController != null) {
            playerController.removeListener(progressListener);
        }


        releaseWakeLock();
        releaseWifiLock();
        stopDownloadForeground();
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if ("com.zennolor.ap.hebd.ford.service.ACTION_DOWNLOAD_VIDEO_STOP".equals(action)) {
            // The only action handled. Any other intent is ignored, and START_NOT_STICKY keeps the
            // system from restarting the service after it is killed.
            downloader.cancelAll(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
