package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.dlna.NetworkMonitor;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.player.PlaybackController;
import com.zennolor.ap.hebd.ford.upload.MediaCountTask;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.SwipeSwitchableViewPager;
import com.zennolor.ap.hebd.ford.ui.utility.TaskHelper;
import com.zennolor.dokodemodiga.R;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity
		implements EpgFragment.EpgListener, FavoriteSearchConditionFragment.OnCloseListener, FavoriteSearchFragment.FragmentCallback, PlaySceneListFragment.PlaySceneListener,
		RecommendFragment.Callback, InformationTabsFragment.TabHostListener, LauncherMenuFragment.LauncherMenuListener, PlayerFragment.PlayerCallback,
		MusicListFragment.MusicListListener, MusicPlayerFragment.PlayerCallback, MusicPlayerFragment2.PlayerCallbacks, MusicRendererPlayerFragment.PlayerListener,
		MusicRendererPlayerFragment2.PlayerCallback, MusicSettingFragment.SettingListener, ListenerFragment.Callback, ProgramListFragment.ProgramListListener,
		LimitNotificationFragment.LimitNotificationListener, PhotoAlbumContentListFragment.AlbumActionListener, AlbumListFragment.AlbumOperationListener,
		PhotoListFragment.PhotoActionCallback, ArticleDetailFragment.ArticleDetailCallback, PhotoMessageCreateFragment.PhotoMessageListener, PhotoMessageEditFragment.EditCallback,
		NetworkPrintDialog.Listener, ArticleListFragment.OnArticleSelectedListener, PhotoPlayerFragment.PlayerHost, RelatedPgmFragment.RelatedPgmListener,
		PhotoRendererPlayerFragment.PhotoRendererCallback, PhotoSettingFragment.PhotoSettingListener, PushSettingFragment.PushSettingListener, RecordSettingFragment.RecordSettingListener,
		AttentionSettingFragment.AttentionSettingListener, RecordRecommendSettingFragment.RecordRecommendListener, RecommendFragment2.ContentHost, RemotePairingNotificationFragment.RemotePairingListener,
		RendererPlayerFragment.RendererPlayerListener, ReserveListFragment.ReserveListListener, SettingTopFragment.SettingActionListener, SmaphoPhotoListFragment.UploadListener,
		TvRecordArticleFragment.ArticleListener, DramaListFragment.OnProgramActionListener, DramaSummaryFragment.DramaSummaryHost, DownloadContentsFragment.DownloadContentsListener,
		FavoriteWordRegistrationFragment.FavoriteWordListener, PlayHistoryFragment.PlayHistoryListener, ReclistFragment.ReclistListener,
		RecordSummaryDetailFragment.FragmentCallback, WatchLaterFragment.WatchLaterListener, VpaSettingFragment.OnVpaSelectedListener, BaseFragment.Listener, CheckHddRemainFragment.Listener,
		DataCommSettingFragment.Host, DetailProgramFragment.DetailProgramListener, ProgramDetailFragment.ProgramDetailListener, RecordedProgramDetailFragment.ProgramActionListener,
		RecordedProgramTopFragment.OnMiniPlayerListener, DetailSceneListFragment.SceneActionListener, DiskBackupNotificationFragment.NotificationListener, Callbacks.StringRequester,
		MessageDialogFragment.CheckedChangeListener, MessageDialogFragment.ButtonClickListener {
	// ── Constants ──

	private static String reconnectAction = "reconnect";
	private static String ACTION_RECONNECT_TAB_CHANGE = "reconnectTabChange";
	private static String ACTION_RECONNECT_LAUNCHER_EPG = "reconnectLauncherEpgTapped";
	private static String reconnectPhotoWatchAction = "reconnectLauncherPhotoWatchTapped";
	private static String reconnectPhotoUploadAction = "reconnectLauncherPhotoUploadTapped";

	private static String ACTION_ERROR = "error";
	private static String ACTION_POWER_OFF = "poweroff";
	private static String startRendererAction = "startRenderer";
	private static String startPlayerAction = "startPlayer";
	private static String startPhotoPlayerAction = "startPhotoPlayer";
	private static String deviceAddAction = "deviceAdd";
	private static String deviceChangeAction = "deviceChange";
	private static String epgAppealAction = "epgAppeal";
	public static String PHOTO_MESSAGE_FRAGMENT_TAG = "photoMessageCreateFragment";

	// ── View references ──
	private LinearLayout dateInfoLayout;
	private LinearLayout headerLayout;
	private FrameLayout overlayFrame;

	private ImageView logoImage = null;
	private RelativeLayout headerLayout2 = null;
	private ImageView searchButton = null;
	private ImageView castButton = null;
	private ImageView menuIcon = null;
	private RelativeLayout searchContainer = null;
	private ImageView backIcon = null;
	private FrameLayout castElement = null;
	private ValueAnimator controlsAnimator;
	private LinearLayout controlsPanel = null;

	private LinearLayout deleteToolbarLayout = null;
	private LinearLayout deviceSelectLayout = null;
	private TextView statusText = null;
	private RelativeLayout backKeyLayout = null;
	private RelativeLayout headerBackLayout = null;

	private Context appContext = null;
	private TabHost tabHost = null;
	private TabPagerAdapter pagerAdapter = null;
	private SwipeSwitchableViewPager viewPager = null;
	private Fragment currentFragment = null;
	private ForDigaApplication application = ForDigaApplication.getInstance();
	private DeviceSessionManager deviceManager = null;
	private boolean isBusy = false;
	private PlayerFragment confirmDialogHost = null;
	private RendererManager castSession = null;
	private PlaybackController playerController = null;

	private DownloadTaskManager downloadManager = null;
	private DownloadManager downloadQueue = null;
	private PhotoDownloader downloadQueue2 = null;

	private PlaySceneListFragment activeDeviceTask = null;
	private String lastDeviceName = null;
	private String authorityParam = null;
	private String pendingTitle = null;
	private String lastMediaGenre = null;
	private boolean hasNoLogin = false;
	private int pendingId = -1;
	private LauncherMenuFragment contentFragment = null;
	private LauncherKnobFragment bottomBar = null;
	private boolean castPending = false;
	private RemotePairingNotificationFragment remotePairingFragment = null;
	private Fragment pendingFragment = null;
	private Object selectedItem = null;
	private PhotoPlayerFragment photoPlayerFragment = null;
	private FavoriteSearchConditionFragment searchConditionFragment = null;
	private PanelFragment panelFragment = null;
	private RendererPlayerFragment homeFragment2 = null;
	private PhotoRendererPlayerFragment detailFragment = null;
	private Fragment rendererFragment = null;
	private String pendingAction = null;
	private boolean needsRefresh = false;
	private TaskHelper.Listener taskListener = null;
	private MessageDialogFragment messageDialog = null;
	// Resolved at construction, so the application instance must already exist when the activity
	// is created.
	private int menuGrayColor = ContextCompat.getColor(application, R.color.menu_gray);
	private int whiteColor = ContextCompat.getColor(application, R.color.white);

	private class IntPair {

		private int first;
		private int second;

		public IntPair(int i, int j) {
			this.first = i;
			this.second = j;
		}
	}
	private void syncPagerToTab() {
		// Tabs 0 to 4 map to the same pager index. Any other tab index returns without moving the
		// pager.
		int position = 0;
		switch (this.tabHost.getCurrentTab()) {
			default:
				return;
			case 0:
				break;
			case 1:
				position = 1;
				break;
			case 2:
				position = 2;
				break;
			case 3:
				position = 3;
				break;
			case 4:
				position = 4;
				break;
		}
		this.viewPager.setCurrentItem(position);
	}

	private void hideControlsPanel() {
		// Does nothing if the panel is already hidden or an animation is running, so only one
		// collapse animator exists at a time.
		if (this.controlsPanel.getVisibility() != View.VISIBLE) return;
		if (this.controlsAnimator != null) return;

		// Controls are disabled before the collapse so taps during the animation are ignored. A
		// cancel only clears the animator, which leaves the panel visible but disabled.
		this.setEnabledRecursive(this.controlsPanel, false);
		this.controlsAnimator = this.createHeightAnimator(this.controlsPanel.getHeight(), 0, this.controlsPanel);
		this.controlsAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
				MainActivity.this.controlsAnimator = null;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				MainActivity.this.controlsPanel.setVisibility(View.GONE);
				MainActivity.this.controlsAnimator = null;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		});
		this.controlsAnimator.start();
	}

	private void hideTabIcon() {
		this.logoImage.setVisibility(View.INVISIBLE);
	}

	private void hideInfoPanel() {
		this.deviceSelectLayout.setVisibility(View.GONE);
	}

	private void hideStatusText() {
		this.statusText.setVisibility(View.GONE);
	}

	private void hideSearchIcon() {
		this.searchButton.setVisibility(View.GONE);
	}

	private void hidePlayerLayout() {
		this.searchContainer.setVisibility(View.GONE);
	}
	private void hideWithScale(final View view) {
		// Views that are not visible are left untouched.
		if (view.getVisibility() == View.VISIBLE) {
			// Collapses vertically from full height to zero in 100 ms. fillAfter is off, so the
			// view returns to full scale, but by then it is already GONE.
			ScaleAnimation scaleAnim = new ScaleAnimation(1.0F, 1.0F, 1.0F, 0.0F);
			scaleAnim.setDuration(100L);
			scaleAnim.setFillAfter(false);
			scaleAnim.setFillBefore(true);
			scaleAnim.setFillEnabled(true);
			scaleAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			view.startAnimation(scaleAnim);
		}
	}
	private void selectDevice(MainActivity.ResultCallback callback) {
		Bundle args = new Bundle();
		args.putSerializable(MessageDialogFragment.titleKey, this.getString(R.string.device_change_title));
		args.putSerializable(MessageDialogFragment.messageKey, this.getString(R.string.device_change_message));
		args.putParcelable(MessageDialogFragment.callbackKey, callback);
		args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
		args.putInt(MessageDialogFragment.negativeKey, R.string.cancel);
		args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_NEGATIVE);
		MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.setArguments(args);
		// Shown on the current fragment's child manager, so currentFragment must be set. The
		// negative button is marked as recommended.
		dialog.show(this.currentFragment.getChildFragmentManager(), startPlayerAction);
	}

	private void selectContentDevice(ContentInfo info) {
		// Switches device only when the content belongs to another device. This requires a
		// selected device to exist.
		if (!DeviceHistory.getSelectedDevice().dlnaDevice.getDeviceId().equals(info.deviceId16)) {
			DeviceSettings device = DeviceHistory.findByDeviceId(info.deviceId16);
			this.deviceManager.selectDevice(this.application, device);
		}
	}

	private void showMediaPlayer() {
		this.dismissFullScreenPopup();
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();
		Fragment existing = fm.findFragmentById(R.id.full_screen_popup);
		// Adds the player only when it is not already in the popup container, so repeated calls do
		// not stack it.
		if (this.confirmDialogHost != existing) {
			tx.a(4097);
			tx.a(R.id.full_screen_popup, this.confirmDialogHost, "mediaPlayer").c();
			fm.b();
		}
	}

	private void hideMediaPlayer() {
		// Leaves the player first if a scene list task is active, before the fragment is removed.
		if (this.activeDeviceTask != null) {
			this.exitPlayer();
		}
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();
		Fragment existing = fm.findFragmentByTag("mediaPlayer");
		// Removes only when the tagged fragment is this player instance. Otherwise nothing
		// changes, including the system UI and the cast icon.
		if (this.confirmDialogHost == existing) {
			tx.a(8194);
			tx.a(this.confirmDialogHost).d();
			fm.b();
			this.hideSystemUi();
			this.updateCastIcon();
		}
	}
	private void showRenderer() {
		FragmentTransaction tx;
		if (this.detailFragment != null) {
			Object currentSource = this.castSession.getCurrentSource();
			if (currentSource instanceof DownloadEntry && this.selectedItem instanceof DownloadEntry) {
				DownloadEntry currentEntry = (DownloadEntry) currentSource;
				DownloadEntry selectedEntry = (DownloadEntry) this.selectedItem;
				// Reselects the item unless the same content is already the renderer's current
				// source and a cast is pending. This avoids restarting what is already playing.
				if (!currentEntry.getContent().getId().equals(selectedEntry.getContent().getId()) || !this.castPending) {
					this.detailFragment.selectItem(this.selectedItem);
				}
			} else if (this.selectedItem instanceof DownloadEntry) {
				this.detailFragment.selectItem(this.selectedItem);
			}
			tx = this.getSupportFragmentManager().beginTransaction();
			tx.c(this.detailFragment);
		} else {
			this.dismissFullScreenPopup();
			this.detailFragment = PhotoRendererPlayerFragment.newInstance();
			this.detailFragment.setContent(this.pendingFragment, this.selectedItem);
			tx = this.getSupportFragmentManager().beginTransaction();
			tx.a(4097);
			tx.a(R.id.renderer_frame, this.detailFragment);
		}
		tx.c();
	}


	private void stopPlayback() {
		if (this.playerController.isActive()) {
			this.playerController.stop();
		}
		this.clearPlaybackUi();
	}

	private void disconnectDevice() {
		this.castSession.stopEventThread();
		// One-shot latch released by the renderer callback. The wait is capped at one second and
		// its result is ignored, so playback is disabled whether or not the callback arrived in
		// time. An interrupt is swallowed the same way.
		final CountDownLatch latch = new CountDownLatch(1);
		this.castSession.awaitReady(null, new RendererManager.ResultCallback() {
			@Override
			public void onResult(Object... results) {
				latch.countDown();
			}
		});
		try {
			latch.await(1000L, TimeUnit.MILLISECONDS);
		} catch (Exception ignored) {}
		this.castSession.disablePlayback();
		this.pauseMusicRenderer();
	}

	private void releaseMediaPlayerConnection() {
		this.castSession.stopEventThread();
		// Does not wait for the callback. The overlay is hidden later, only when the first two
		// results match the listed values, while the home fragment is notified immediately.
		this.castSession.awaitReady(null, new RendererManager.ResultCallback() {
			@Override
			public void onResult(Object... results) {
				if ("success" == results[0] && "0000000000" == results[1]) {
					MainActivity.this.hideOverlay();
				}
			}
		});
		if (this.homeFragment2 != null) {
			this.homeFragment2.notifyPlayerVisibility(true);
		}
	}

	private void releaseRendererConnection() {
		this.castSession.stopEventThread();
		this.castSession.awaitReady(null, new RendererManager.ResultCallback() {
			@Override
			public void onResult(Object... results) {
				if ("success" == results[0] && "0000000000" == results[1]) {
					MainActivity.this.hideOverlay();
				}
			}
		});
		if (this.detailFragment != null) {
			this.detailFragment.stopPlayback(true);
		}
	}

	private void reconnectWithDelay() {
		// Blocks the calling thread for one second before touching the renderer fragments.
		try {
			Thread.sleep(1000L);
		} catch (Exception e) {
			// ignored
		}
		if (this.rendererFragment != null) {
			this.pauseMusicRenderer();
		}
		if (this.homeFragment2 != null) {
			this.setHomeVisible(false);
		}
		if (this.detailFragment != null) {
			this.setDetailVisible(true);
		}
	}

	private void openInitializeActivity() {
		Intent intent = new Intent(this, InitializeActivity.class);
		this.relaunchActivity(intent);
	}
	// Stops everything in a fixed order: local playback, renderer playback, the music renderer,
	// then the three downloaders. Each renderer or download wait is bounded, so the worst case is
	// about 1000 + 500 × 3 = 2500 ms on the calling thread before this returns.
	private void stopAllBackgroundTasks() {
		if (this.playerController.isActive()) {
			this.playerController.stop();
		}
		this.clearPlaybackUi();
		if (this.castSession.isPlayingCurrentItem()) {
			final CountDownLatch latch = new CountDownLatch(1);
			this.castSession.awaitReady(null, new RendererManager.ResultCallback() {
				@Override
				public void onResult(Object... results) {
					latch.countDown();
				}
			});
			try {
				latch.await(1000L, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				// ignored
			}
			this.castSession.disablePlayback();
		}
		this.pauseMusicRenderer();
		if (this.downloadManager.isDownloadInProgress()) {
			final CountDownLatch latch = new CountDownLatch(1);
			this.downloadManager.cancelAllAndRun(false, new Runnable() {
				@Override
				public void run() {
					latch.countDown();
				}
			});
			try {
				latch.await(500L, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				// ignored
			}
		}
		if (this.downloadQueue2.isDownloading()) {
			final CountDownLatch latch = new CountDownLatch(1);
			this.downloadQueue2.runAfterCancel(new Runnable() {
				@Override
				public void run() {
					latch.countDown();
				}
			});
			try {
				latch.await(500L, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				// ignored
			}
		}
		if (this.downloadQueue.isStarted()) {
			final CountDownLatch latch = new CountDownLatch(1);
			this.downloadQueue.runInBackground(new Runnable() {
				@Override
				public void run() {
					latch.countDown();
				}
			});
			try {
				latch.await(500L, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				// ignored
			}
		}
	}

	public interface ActionCallback {

		void onConfirm();

		void onCancel();
	}

	// Parcelable so the callback can travel in the dialog's argument bundle.
	private interface ResultCallback extends Parcelable {

		void onResult(int which);
	}

	public interface ProcessCallback {

		void onStart();

		void onComplete();

		void onCancel();
	}

	class FadeOutTask extends TimerTask {
		@Override
		public void run() {
			// The timer runs off the main thread, so the fade is posted to the handler. The cast
			// element fades out over 200 ms and is then hidden.
			MainActivity.this.handler.post(new Runnable() {
				@Override
				public void run() {
					MainActivity.this.fadeAnimator2 = ObjectAnimator.ofFloat(MainActivity.this.castElement, "alpha", new float[]{ 1.0F, 0.0F }).setDuration(200L);
					MainActivity.this.fadeAnimator2.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationCancel(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							MainActivity.this.castElement.setVisibility(8);
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationStart(Animator animation) {
						}
					});
					MainActivity.this.fadeAnimator2.start();
				}
			});
		}
	}

	private synchronized void updateCastIcon() {
		Fragment popup = this.getSupportFragmentManager().findFragmentById(R.id.full_screen_popup);
		// A visible popup takes precedence over the pager page. Only one of them receives onLeave,
		// and the cast icon is refreshed either way.
		if (popup != null && popup instanceof BaseFragment && popup.isAdded()) {
			((BaseFragment) popup).onLeave();
			// The smartphone-renderer icon is tinted white and the default cast icon menu gray.
			if (this.application.isSmaphoRenderer()) {
				this.castButton.setImageResource(R.drawable.btn_control_cast_smapho);
				this.castButton.setColorFilter(this.whiteColor);
			} else {
				this.castButton.setImageResource(R.drawable.icon_cast);
				this.castButton.setColorFilter(this.menuGrayColor);
			}
			this.updateCastModeColors();
		} else {
			Fragment current = this.pagerAdapter.getCurrentFragment();
			if (current != null && current instanceof BaseFragment) {
				((BaseFragment) current).onLeave();
			}

			if (this.application.isSmaphoRenderer()) {
				this.castButton.setImageResource(R.drawable.btn_control_cast_smapho);
				this.castButton.setColorFilter(this.whiteColor);
			} else {
				this.castButton.setImageResource(R.drawable.icon_cast);
				this.castButton.setColorFilter(this.menuGrayColor);
			}
			this.updateCastModeColors();
		}
	}

	private void dismissFullScreenPopup() {
		Fragment popup = this.getSupportFragmentManager().findFragmentById(R.id.full_screen_popup);
		// Polling is cancelled in the popup if one is added, otherwise in the current pager page,
		// never in both.
		if (popup != null && popup instanceof BaseFragment && popup.isAdded()) {
			((BaseFragment) popup).cancelPolling();
		} else {
			Fragment current = this.pagerAdapter.getCurrentFragment();
			if (current != null && current instanceof BaseFragment) {
				((BaseFragment) current).cancelPolling();
			}
		}
	}

	// The first matching handler consumes the key, so the order of these checks is the priority.
	// It goes keyword dialog, then player, then music player during playback, then the full-screen
	// popup, then the main container, and finally the current pager tab.
	private void handleBackPress() {
		FragmentManager fm = this.getSupportFragmentManager();
		Fragment dialog = fm.findFragmentByTag("addKeyword");
		if (dialog != null && dialog.isAdded()) {
			((AddFavoriteWordDialog) dialog).reportResult(true);
			return;
		} else if (this.confirmDialogHost.isPlayerActive()) {
			this.confirmDialogHost.logPremiumResult(true);
			return;
		} else if (this.currentFragment != null && this.playerController.isActive()) {
			if (this.currentFragment instanceof MusicPlayerFragment) {
				((MusicPlayerFragment) this.currentFragment).handleKey(12, true);
				return;
			}
			if (this.currentFragment instanceof MusicPlayerFragment2) {
				((MusicPlayerFragment2) this.currentFragment).handleKey(12, true);
				return;
			}
		}

		Fragment popup = fm.findFragmentById(R.id.full_screen_popup);
		if (popup != null && popup.isAdded()) {
			if (popup instanceof ProgramListFragment) {
				((ProgramListFragment) popup).refreshForMode(true);
				return;
			}
			if (popup instanceof CheckHddRemainFragment) {
				((CheckHddRemainFragment) popup).handleKey(8, true);
				return;
			}
			if (popup instanceof FavoriteSearchFragment) {
				((FavoriteSearchFragment) popup).applyTabRefresh(true);
				return;
			}
			if (popup instanceof FavoriteSearchConditionFragment) {
				((FavoriteSearchConditionFragment) popup).setPremiumOverlayChecked(true);
				return;
			}
			if (popup instanceof ProgramDetailFragment) {
				((ProgramDetailFragment) popup).scrollToTop();
				return;
			}
			if (popup instanceof RecordSummaryDetailFragment) {
				((RecordSummaryDetailFragment) popup).resumePendingAction(true);
				return;
			}
		}

		Fragment mainFragment = fm.findFragmentById(R.id.main_container);
		if (mainFragment != null && mainFragment.isAdded()) {
			if (mainFragment instanceof PushSettingFragment) {
				((PushSettingFragment) mainFragment).handleKey(9, true);
				return;
			}
			if (mainFragment instanceof MusicSettingFragment) {
				((MusicSettingFragment) mainFragment).handleKey(11, true);
				return;
			}
		}

		Fragment current = this.pagerAdapter.getCurrentFragment();
		if (current != null) {
			if (current instanceof MainTabFragment) {
				((MainTabFragment) current).onPlayCurrent();
			} else if (current instanceof MusicTabFragment) {
				((MusicTabFragment) current).refreshChildPlayer();
			}
		}
	}

	private void checkAutoUpdate() {
		// Every guard below returns silently. The media count runs only when all of them pass: no
		// pending device name or authority, a network, push photo set to on, storage permission
		// granted, and a usable, searchable device with a send date.
		if (ForDigaApplication.getInstance().isEulaUpdateNeeded()) return;
		if (ForDigaApplication.getInstance().isPaused()) return;
		if (this.lastDeviceName != null) return;
		if (this.authorityParam != null) return;
		if (NetworkMonitor.getInstance().getNetworkType() == 0) return;

		// Check push photo preference
		String pushPhotoSetting = AppPreferences.getPushPhoto();
		if (pushPhotoSetting == null) return;
		if (!AppPreferences.FLAG_ON.equals(pushPhotoSetting)) return;

		// Check storage permission
		if (PermissionChecker.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) return;

		DeviceSettings device = DeviceHistory.getSelectedDevice();
		if (device == null) return;
		if (!device.isUsable()) return;
		if (!device.isDlnaSearchable()) return;

		String baseDate = device.getLastSendDate();
		String effectiveDate;
		if (baseDate == null) {
			return;
		}

		String lastNotify = device.getLastNotificationDate();
		if (lastNotify != null) {
			// Notifies at most once per day: a recent notification ends the check here, before any
			// parsing.
			if (!this.isOlderThanOneDay(lastNotify)) return;

			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);

			Date baseDateParsed = null;
			cal.setTimeInMillis(AppUtils.parseTimestampMillis(baseDate));
			baseDateParsed = cal.getTime();
			Calendar baseCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
			baseCal.setTime(baseDateParsed);

			Date notifyParsed;
			cal.setTimeInMillis(AppUtils.parseTimestampMillis(lastNotify));
			notifyParsed = cal.getTime();
			Calendar notifyCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
			notifyCal.setTime(notifyParsed);

			// Counts from whichever date is later, so items already reported are not counted
			// again. For example, a send date of 10:00 and a notification at 12:00 the same day
			// pick 12:00. On a tie the send date is used.
			effectiveDate = (baseCal.compareTo(notifyCal) >= 0) ? baseDate : lastNotify;
		} else {
			effectiveDate = baseDate;
		}

		// Count new media items since effectiveDate
		MediaCountTask countTask = new MediaCountTask(this.appContext, effectiveDate);
		countTask.setListener(new MediaCountTask.MediaCountListener() {
			@Override
			public void onResult(String result, boolean newFiles) {
				super.onResult(result, newFiles);
				if (newFiles) {
					DeviceSettings device = DeviceHistory.getSelectedDevice();
					// Stamps the notification time only when new files were found. The next run
					// then needs another day to pass before it counts again.
					device.setLastNotificationDate(AppUtils.getNowIsoTimestamp());
					DeviceHistory.selectDevice(device);
					MainActivity.this.updateDeviceInfo();
				}
			}
		});
		countTask.execute();
	}

	private void openSmaphoContents() {
		// The footer function is stored before the device is restored and navigation starts.
		AppPreferences.setLastFooterFunction(3);
		this.restoreSelectedDevice();
		this.prepareNavigation();
		this.startPhotoUpload("smaphoContents");
	}

	private void returnToInitialize() {
		AppPreferences.setLastFooterFunction(3);
		this.restoreSelectedDevice();
		this.prepareNavigation();
		this.openInitializeActivity();
	}

	private void openAlbumContents() {
		AppPreferences.setLastFooterFunction(3);
		this.restoreSelectedDevice();
		this.prepareNavigation();
		// The album path also stores the photo function before starting the upload screen.
		AppPreferences.setLastPhotoFunction(1);
		this.startPhotoUpload("albumContents");
	}
}
