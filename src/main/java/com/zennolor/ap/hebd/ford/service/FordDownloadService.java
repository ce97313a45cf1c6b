/*
 * Runs audio downloads as a foreground service. onCreate holds a partial wake lock and a Wi-Fi
 * lock, shows a starting notification through startForeground, and registers stateListener with
 * the DownloadManager singleton. Each state change then reaches that listener. It throttles
 * progress reports and rebuilds the foreground notification from the AudioContent's artwork and
 * title, or posts an error notification under a separate ID. The quit button sends the stop action
 * to onStartCommand, which cancels all downloads. onDestroy unregisters the listener and releases
 * both locks. Its notification IDs differ from those in FordDownloadPhotoService, though both use
 * the same channel ID.
 */
package com.zennolor.ap.hebd.ford.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.activity.SplashFromPushActivity;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.dokodemodiga.R;

public class FordDownloadService extends Service {
	/**
	 * Application context cast to ForDigaApplication; in this class it is used only to obtain the
	 * power service.
	 */
	private ForDigaApplication app = null;

	/**
	 * 通知管理クラスを宣言します.
	 */
	private NotificationManager notificationManager = null;

	/**
	 * ダウンローダーを宣言します.
	 */
	private DownloadManager downloadManager = null;

	/**
	 * 電源管理サービスを宣言します.
	 */
	private PowerManager powerManager = null;

	/**
	 * WakeLockを宣言します.
	 */
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * WifiLockを宣言します.
	 */
	private WifiManager.WifiLock wifiLock = null;

	/**
	 * 通知ビルダーを宣言します.
	 */
	private NotificationCompat.Builder notificationBuilder = null;

	/**
	 * サービスが動作中かどうかを保持する変数です.
	 */
	private static boolean running = false;

	/**
	 * foregroundに切り替える際の通知IDです.
	 */
	private final int FOREGROUND_ID = 0x02000000;

	/**
	 * 通知IDです.
	 */
	private final int NOTIFICATION_ID = 0x02000001;

	/**
	 * チャネルIDです.
	 */
	private final String CHANNEL_ID = "FORD_DOWNLOAD_CHANNEL";

	/**
	 * The simple class name tags both the wake lock and the Wi-Fi lock.
	 */
	private static final String TAG = FordDownloadService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		// No binder is returned; the service is controlled only through intents delivered to
		// onStartCommand.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Static flag exposed through isRunning; it is reset only at the end of onDestroy.
		running = true;
		app = (ForDigaApplication) this.getApplicationContext();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		powerManager = (PowerManager) app.getSystemService(POWER_SERVICE);
		downloadManager = DownloadManager.getInstance();

		stopForegroundNotification();
		// Clears an error notification left over from a previous run, since notifications under
		// NOTIFICATION_ID persist after the service is gone.
		cancelErrorNotification();

		// After this, every download state change is delivered to stateListener until onDestroy
		// passes null.
		downloadManager.setStateListener(stateListener);

		// A single builder is reused by showStartNotification and showForeground, so it has to
		// exist before showStartNotification is called.
		notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID);

		// The CPU stays awake with the screen off while this partial wake lock is held, which
		// lasts until onDestroy.
		acquireWakeLock();
		acquireWifiLock();
		// Enters the foreground immediately with a generic starting message, before any download
		// state has arrived.
		showStartNotification();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Detaching the listener first keeps late callbacks from posting notifications during
		// teardown.
		downloadManager.setStateListener(null);
		releaseWakeLock();
		releaseWifiLock();
		cancelErrorNotification();
		stopForegroundNotification();

		running = false;
	}

	/**
	 * サービス起動.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the stop action from the notification's quit button has an effect; any other action
		// falls through to the return.
		if ("com.zennolor.ap.hebd.ford.service.ACTION_DOWNLOAD_AUDIO_STOP".equals(intent.getAction())) {
			downloadManager.cancelAll();
			// This drops the foreground notification; stopForeground does not stop the service
			// itself.
			stopForegroundNotification();
		}

		// START_NOT_STICKY means the system will not restart the service after killing its
		// process.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client later binds again.
		return true;
	}

	/**
	 * Foregroundサービス開始(Background→Foreground).
	 */
	private void showForeground(AudioContent output, String status) {
		RemoteViews contentView = new RemoteViews(ForDigaApplication.getInstance().getPackageName(), R.layout.download_notification);
		Intent intent = new Intent("com.zennolor.ap.hebd.ford.service.ACTION_DOWNLOAD_AUDIO_STOP").setClass(this, FordDownloadService.class);
		// The quit button ID serves as the request code for this service PendingIntent;
		// FLAG_UPDATE_CURRENT updates the extras of a matching existing one.
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), R.id.download_notification_quit_button, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		contentView.setOnClickPendingIntent(R.id.download_notification_quit_button, pendingIntent);

		// The cache key joins objectId and parentId with an underscore under the artwork key; for
		// objectId a and parentId b the key is "a_b". On a miss the small app icon is shown.
		Bitmap artwork = ImageCache.getInstance().getFromMemoryCache(output.getObjectId() + "_" + output.getParentId(), "artwork");
		if (artwork != null) {
			// Example: at density 3.0, 50dp gives iconSize 150. A 600x600 artwork gets scale
			// 150/600 = 0.25 and becomes 150x150, since the same factor is applied to height.
			int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, getResources().getDisplayMetrics());
			int width = artwork.getWidth();
			int height = artwork.getHeight();
			float density = (float) iconSize / width;
			Matrix matrix = new Matrix();
			matrix.postScale(density, density);
			artwork = Bitmap.createBitmap(artwork, 0, 0, width, height, matrix, true);
			contentView.setImageViewBitmap(R.id.download_notification_icon, artwork);
		} else {
			contentView.setImageViewResource(R.id.download_notification_icon, R.mipmap.ic_small_icon);
		}

		contentView.setViewVisibility(R.id.download_notification_quit_button, View.VISIBLE);
		contentView.setTextViewText(R.id.download_notification_title, output.getTitle());
		contentView.setTextViewText(R.id.download_notification_status, status);
		contentView.setViewVisibility(R.id.download_notification_program_info, View.VISIBLE);

		Intent notificationIntent = new Intent(this, SplashFromPushActivity.class);
		PendingIntent pender = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(pender);
		notificationBuilder.setContent(contentView);

		notificationBuilder.setSmallIcon(R.mipmap.ic_notification_icon);
		notificationBuilder.setPriority(0);

		// The same FOREGROUND_ID means each call replaces the current foreground notification.
		startForeground(FOREGROUND_ID, notificationBuilder.build());
	}

	/**
	 * Forgroundサービスが動いているかどうかを判断します.
	 *
	 * @return true・・・動いている、false・・・動いていない。
	 */
	public static boolean isRunning() {
		return running;
	}

	/**
	 * WakeLockを取得します.
	 */
	private void acquireWakeLock() {
		// Acquiring only when the field is null keeps one lock held, matched by the single release
		// in releaseWakeLock.
		if (wakeLock == null) {
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			wakeLock.acquire();
		}
	}

	/**
	 * 通知を表示します。(Foregroundserviceを開始する際に使用します。)
	 */
	private void showStartNotification() {
		RemoteViews contentView = new RemoteViews(ForDigaApplication.getInstance().getPackageName(), R.layout.download_notification);
		contentView.setImageViewResource(R.id.download_notification_icon, R.mipmap.ic_small_icon);
		// No download is running yet, so the quit button is hidden and the status text is empty.
		contentView.setViewVisibility(R.id.download_notification_quit_button, View.GONE);
		contentView.setTextViewText(R.id.download_notification_title, getResources().getString(R.string.notification_start_download_audio));
		contentView.setTextViewText(R.id.download_notification_status, "");
		contentView.setViewVisibility(R.id.download_notification_program_info, View.VISIBLE);

		Intent notificationIntent = new Intent(this, SplashFromPushActivity.class);
		PendingIntent pender = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(pender);
		notificationBuilder.setContent(contentView);

		notificationBuilder.setSmallIcon(R.mipmap.ic_notification_icon);
		notificationBuilder.setPriority(0);

		startForeground(FOREGROUND_ID, notificationBuilder.build());
	}

	/**
	 * エラー通知を表示します.
	 */
	private void showErrorNotification(AudioContent file, String status) {
		RemoteViews contentView = new RemoteViews(ForDigaApplication.getInstance().getPackageName(), R.layout.download_notification);

		// The error notification looks up and scales artwork the same way as showForeground, so
		// the failed item stays recognizable.
		Bitmap artwork = ImageCache.getInstance().getFromMemoryCache(file.getObjectId() + "_" + file.getParentId(), "artwork");
		if (artwork != null) {
			int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, getResources().getDisplayMetrics());
			int width = artwork.getWidth();
			int height = artwork.getHeight();
			float density = (float) iconSize / width;
			Matrix matrix = new Matrix();
			matrix.postScale(density, density);
			artwork = Bitmap.createBitmap(artwork, 0, 0, width, height, matrix, true);
			contentView.setImageViewBitmap(R.id.download_notification_icon, artwork);
		} else {
			contentView.setImageViewResource(R.id.download_notification_icon, R.mipmap.ic_small_icon);
		}

		contentView.setTextViewText(R.id.download_notification_status, status);
		contentView.setTextViewText(R.id.download_notification_title, file.getTitle());
		contentView.setViewVisibility(R.id.download_notification_program_info, View.VISIBLE);
		contentView.setViewVisibility(R.id.download_notification_quit_button, View.GONE);

		// A separate builder posted under NOTIFICATION_ID keeps this notification visible after
		// stopForeground(true) clears the foreground one.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
		Intent intent = new Intent(this, SplashFromPushActivity.class);
		PendingIntent pender = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pender);
		builder.setContent(contentView);

		builder.setSmallIcon(R.mipmap.ic_notification_icon);
		builder.setPriority(0);

		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * WakeLockを解放します.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			// Clearing the reference lets acquireWakeLock obtain a new lock on a later call.
			wakeLock = null;
		}
	}

	/**
	 * フォアグランドで動作しているserviceのnotificationを解除します.
	 */
	private void stopForegroundNotification() {
		// Passing true also removes the foreground notification.
		stopForeground(true);
	}

	/**
	 * エラー通知を解除します.
	 */
	private void cancelErrorNotification() {
		notificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * WifiLockを取得します.
	 */
	private void acquireWifiLock() {
		if (wifiLock == null) {
			WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
			// WIFI_MODE_FULL keeps the Wi-Fi radio fully active while the lock is held.
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
			wifiLock.acquire();
		}
	}

	/**
	 * Wifiロックを解放します.
	 */
	private void releaseWifiLock() {
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	/**
	 * Throttle state shared by stateListener callbacks: the last progress shown (-1 before the
	 * first) and the wall-clock time of that update.
	 */
	private int lastProgress = -1;
	private long lastUpdateTime = 0;
	private DownloadManager.StateListener stateListener = new DownloadManager.StateListener() {
		@Override
		public void onStateChanged(DownloadManager.TaskState taskState, AudioContent file, int progress) {
			String status = "";
			switch (taskState) {
				case RUNNING:
				case CANCELING:
					// 進捗が増え、前回更新から200ms以上経過した場合のみ通知を更新します.
					if (progress > lastProgress) {
						long currentTime = System.currentTimeMillis();
						long duration = currentTime - lastUpdateTime;
						// Example: lastProgress 10 shown at 5000 ms. Progress 11 at 5100 ms is
						// skipped because only 100 ms have passed; progress 12 at 5300 ms is shown
						// and stored. Progress at or below lastProgress is always skipped. The
						// initial lastUpdateTime of 0 lets the first report through.
						if (duration > 200) {
							lastProgress = progress;
							lastUpdateTime = currentTime;
							// Example: progress 7 yields the downloading text followed by " (7%)
							// "; %% prints a literal percent sign.
							status = getResources().getString(R.string.downloading) + String.format(" (%d%%) ", progress);
						} else {
							return;
						}
					} else {
						return;
					}
					break;
				case ERROR:
					String errorMessage = getResources().getString(R.string.download_error);
					// The error is posted as its own notification and the return skips
					// showForeground, so the foreground notification keeps its last content.
					showErrorNotification(file, errorMessage);
					lastProgress = -1;
					return;
				case COMPLETE:
					// Resetting lastProgress lets the next download be shown from 0%.
					lastProgress = -1;
					return;
				case CANCELED:
					lastProgress = -1;
					return;
				case PREPARE:
					// Preparation bypasses the progress and time checks and leaves the throttle
					// state unchanged.
					status = getResources().getString(R.string.prepare_for_download);
					break;
				default:
					return;
			}

			// Reached only from PREPARE or from a progress report that passed both throttle
			// checks.
			showForeground(file, status);
		}
	};
}
