package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.s;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.dlna.DlnaSyncScheduler;
import com.zennolor.ap.hebd.ford.dlna.browse.BrowseTaskManager;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.jni.HttpdProxyManager;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.ap.hebd.ford.player.PlaybackController;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.StateNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.SwipeSwitchableViewPager;
import com.zennolor.dokodemodiga.R;
import java.util.ArrayList;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements
		EpgFragment.EpgListener, FavoriteSearchConditionFragment.OnCloseListener,
		FavoriteSearchFragment.FragmentCallback, PlaySceneListFragment.PlaySceneListener,
		RecommendFragment.Callback, InformationTabsFragment.TabHostListener,
		LauncherMenuFragment.LauncherMenuListener, PlayerFragment.PlayerCallback,
		MusicListFragment.MusicListListener, MusicPlayerFragment.PlayerCallback,
		MusicPlayerFragment2.PlayerCallbacks, MusicRendererPlayerFragment.PlayerListener,
		MusicRendererPlayerFragment2.PlayerCallback, MusicSettingFragment.SettingListener,
		ListenerFragment.Callback, ProgramListFragment.ProgramListListener,
		LimitNotificationFragment.LimitNotificationListener,
		PhotoAlbumContentListFragment.AlbumActionListener, AlbumListFragment.AlbumOperationListener,
		PhotoListFragment.PhotoActionCallback, ArticleDetailFragment.ArticleDetailCallback,
		PhotoMessageCreateFragment.PhotoMessageListener, PhotoMessageEditFragment.EditCallback,
		NetworkPrintDialog.Listener, ArticleListFragment.OnArticleSelectedListener,
		PhotoPlayerFragment.PlayerHost, RelatedPgmFragment.RelatedPgmListener,
		PhotoRendererPlayerFragment.PhotoRendererCallback, PhotoSettingFragment.PhotoSettingListener,
		PushSettingFragment.PushSettingListener, RecordSettingFragment.RecordSettingListener,
		AttentionSettingFragment.AttentionSettingListener,
		RecordRecommendSettingFragment.RecordRecommendListener,
		RecommendFragment2.ContentHost, RemotePairingNotificationFragment.RemotePairingListener,
		RendererPlayerFragment.RendererPlayerListener, ReserveListFragment.ReserveListListener,
		SettingTopFragment.SettingActionListener, SmaphoPhotoListFragment.UploadListener,
		TvRecordArticleFragment.ArticleListener, DramaListFragment.OnProgramActionListener,
		DramaSummaryFragment.DramaSummaryHost, DownloadContentsFragment.DownloadContentsListener,
		FavoriteWordRegistrationFragment.FavoriteWordListener,
		PlayHistoryFragment.PlayHistoryListener, ReclistFragment.ReclistListener,
		RecordSummaryDetailFragment.FragmentCallback, WatchLaterFragment.WatchLaterListener,
		VpaSettingFragment.OnVpaSelectedListener, BaseArticleFragment.ChromeController,
		CheckHddRemainFragment.Listener, DataCommSettingFragment.Host,
		DetailProgramFragment.DetailProgramListener, ProgramDetailFragment.ProgramDetailListener,
		RecordedProgramDetailFragment.ProgramActionListener, RecordedProgramTopFragment.OnMiniPlayerListener,
		DetailSceneListFragment.SceneActionListener, DiskBackupNotificationFragment.NotificationListener,
		Callbacks.StringRequester, MessageDialogFragment.CheckedChangeListener,
		MessageDialogFragment.ButtonClickListener {
	private static String ACTION_RECONNECT_TAB_CHANGE = "reconnectTabChange";
	private static String ACTION_RECONNECT_LAUNCHER_EPG = "reconnectLauncherEpgTapped";
	private static String reconnectPhotoWatchAction = "reconnectLauncherPhotoWatchTapped";
	private static String reconnectPhotoUploadAction = "reconnectLauncherPhotoUploadTapped";
	private static String ACTION_ERROR = "error";
	private static String ACTION_RECONNECT_OFFLINE_REMOTE_DEVICE = "reconnect_offline_remote_device";
	private static String newInfoExistsAction = "newInfoExists";

	private ValueAnimator valueAnimator;
	private ImageView logoImage = null;
	private RelativeLayout headerLayout2 = null;
	private ImageView submenuButton = null;
	private ImageView searchButton = null;
	private ImageView castButton = null;
    private ImageView menuIcon = null;
	private FrameLayout castElement = null;
	private Context appContext = null;

	public static String PHOTO_MESSAGE_FRAGMENT_TAG = "photoMessageCreateFragment";

	private TabHost tabHost = null;
	private SwipeSwitchableViewPager viewPager = null;

	private ForDigaApplication application = ForDigaApplication.getInstance();
	private DeviceSessionManager deviceManager = null;
	private boolean isResumed = false;

	private boolean firstRun = true;

	private boolean isFirstLaunch = true;
	private boolean isBusy = false;

	private PlayerFragment confirmDialogHost = null;

	private MediaPlayerManager player = null;
	private RendererManager castSession = null;
	private PlaybackController playerController = null;
	private DownloadTaskManager downloadManager = null;
	private DownloadManager downloadQueue = null;

	private LoadingDialog progressDialog = null;

	private ForDigaApplication.ChangeListener appListener = null;

	private FrameLayout miniPauseGray = null;
	private FrameLayout epgFrame = null;
	private ProgressBar progressBar = null;
	private boolean hasNoLogin = false;
	private LauncherKnobFragment bottomBar = null;

	private ObjectAnimator fadeAnimator2 = null;
	private boolean castPending = false;
	// Static, so the value is shared by every MainActivity instance in the process.
	static int pendingRequestCode;

	private LimitNotificationFragment searchFragment = null;
	private CheckHddRemainFragment epgFragment = null;
	private RemotePairingNotificationFragment detailFragment2 = null;
	private DiskBackupNotificationFragment fullScreenPopupFragment = null;

	private ActionCallback reconnectCallback = new ActionCallback() {
		@Override
		public void onConfirm() {
			openStorageTab();
		}

		@Override
		public void onCancel() {
		}
	};

	private DeviceSessionManager.StatusListener loadListener = new DeviceSessionManager.StatusListener() {
		@Override
		public void onStatusChanged(int status, String message, int lastError) {
			if (isFirstLaunch) {
			}
		}
	};

	private Object pendingData = null;
	private PhotoPlayerFragment photoPlayerFragment = null;
	private FavoriteSearchConditionFragment favoriteSearchConditionFragment = null;
	private PopupFragment popupFragment = null;
	private RendererPlayerFragment rendererPlayerFragment = null;
	private String pendingTag = null;
	private int pendingPosition = -1;
	private StateNotifier.Listener notifierListener = null;
	private int firstCount = 0;
	private int landscapeTab = 0;
	private MessageDialogFragment messageDialog = null;

	public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			if (activity instanceof MainActivity) {
				// A pending configuration change takes priority: state is cleaned up and
				// initialization restarts, and the isResumed path below is skipped.
				if (application.consumeConfigChanged()) {
					isResumed = false;
					cleanUp();
					openInitializeActivity();
					return;
				}

				if (isResumed) {
					// The flag is cleared before the checks, so one setting of it triggers at most
					// one re-initialization.
					isResumed = false;
					// Re-initialization is skipped while a player, the playback controller or a
					// download is busy, so it cannot interrupt them.
					if (confirmDialogHost.isPlayerActive() || playerController.isActive() ||
							downloadManager.isDownloadInProgress()) {
						return;
					}
					if (downloadQueue.isStarted()) {
						return;
					}
					openInitializeActivity();
				}
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// isFirstLaunch is false from onStart until the next onStop.
		isFirstLaunch = false;
		AppPreferences.setWelcomeDiga(true);

		applyPlaybackState(!AppPreferences.isLoginType());

		if (!HttpdProxyManager.getInstance().isRunning()) {
			HttpdProxyManager.getInstance().start();
		}

		// Only a non-paused app selects the stored device and listens to its status; a paused app
		// registers the secondary listener only.
		if (!application.isPaused()) {
			attachListener(connectionListener);
			deviceManager.addStatusListener(deviceManager.getSelectedStatus(), loadListener);
			deviceManager.selectDevice(this, DeviceHistory.getSelectedDevice());
		} else {
			attachSecondaryListener(connectionListener);
		}

		initConfirmDialog();
		// Playback resumes with the last content only when the player was active; onStop hides it
		// under the same check.
		if ((confirmDialogHost != null) && confirmDialogHost.isPlayerActive()) {
			showMediaPlayer();
			confirmDialogHost.playLastContent();
		}

		if (application.isTablet()) {
			refreshMusicFragments(application.getResources().getConfiguration().orientation);
		}

		// Listeners added here are removed in onStop; keep the two lists in step.
		castSession.startSession();
		castSession.getInstance().addPositionListener(deviceStateListener);
		castSession.addStatusListener(stateListener);

		// DLNA sync runs only when the app is not paused and a player exists but is idle; onStop
		// stops it under the same condition.
		if (!application.isPaused() && (player != null) && !player.isActive()) {
			DlnaSyncScheduler.getInstance().start2();
		}

		resumePendingNavigation();
	}

	@Override
	public void onStop() {
		super.onStop();
		isFirstLaunch = true;
		if ((confirmDialogHost != null) && confirmDialogHost.isPlayerActive()) {
			confirmDialogHost.dismissAllDialogs();
			hideMediaPlayer();
		}

		if (!application.isPaused() && (player != null) && !player.isActive()) {
			DlnaSyncScheduler.getInstance().stop();
		}

		dismissRatingDialog();
		castSession.endSession();
		castSession.removePositionListener(deviceStateListener);
		castSession.removeStatusListener(stateListener);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// firstCount keeps the longer side and landscapeTab the shorter, e.g. 1080 wide and 1920
		// high gives 1920 and 1080. With equal sides the height goes to firstCount.
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.activity_main);
		int value1 = layout.getWidth();
		int value2 = layout.getHeight();
		if (value2 >= value1) {
			firstCount = value2;
			landscapeTab = value1;
		} else {
			firstCount = value1;
			landscapeTab = value2;
		}
		// The raw height is passed, whichever side is longer.
		setPlayerIndex(value2);

		// One-shot flag: it is consumed here and returns early, so the info dialog is not shown on
		// that focus change.
		if (hasNoLogin) {
			hasNoLogin = false;
			bottomBar.finishOpen(currentPage, pendingRequestCode);
			return;
		}
		if (hasFocus) {
			showInfoDialog();
		}
	}

	@Override
	public void openVideoTab() {
		// Tab host, pager and stored footer function get the same index. The pager adapter
		// rebuilds the page that matches the stored value, so all three must agree.
		tabHost.setCurrentTab(1);
		viewPager.setCurrentItem(1);
		AppPreferences.setLastFooterFunction(1);
		bottomBar.collapse();
	}

	public void showProgress(boolean value) {
		// Clears the cancel-on-tap listener and background that showBrowseProgress may have left.
		progressBar.setOnClickListener(null);
		progressBar.setBackground(null);
		epgFrame.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	public void showBrowseProgress(boolean value) {
		// Tapping the progress bar cancels the running browse task.
		progressBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BrowseTaskManager.getInstance().cancel();
			}
		});
		progressBar.setBackground(ContextCompat.getDrawable(ForDigaApplication.getInstance(), R.drawable.browse_progress_bg));
		epgFrame.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLauncherPhotoUploadTapped() {
		// While paused, only a home-paired device gets a reconnect prompt; the tap is otherwise
		// ignored.
		if (application.isPaused()) {
			if (DeviceHistory.getSelectedDevice().isHomePairing()) {
				showReconnectConfirm(reconnectPhotoUploadAction);
			}
			return;
		}
		// When a confirmation is shown, the storage tab opens later from
		// reconnectCallback.onConfirm.
		if (requestConfirm(reconnectCallback)) {
			return;
		}

		openStorageTab();
	}

	@Override
	public void openMusicTab() {
		tabHost.setCurrentTab(2);
		viewPager.setCurrentItem(2);
		AppPreferences.setLastFooterFunction(2);
		bottomBar.collapse();
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		// The one-time key page is opened only after a key has been fetched and appended to its URL
		if (intent != null && intent.getAction() != null && intent.getAction().equals("android.intent.action.VIEW")) {
			Uri uri = intent.getData();
			if (uri != null && uri.toString().equals(UrlConstants.getOneTimeKeyUrl())
					&& (options != null ? options.getBoolean("onetimekey", true) : true)) {
				prepareExternalLaunch();
				progressDialog.show();
				// The intent is launched again from the callback, so the page opens only after the
				// key request has answered.
				RequestManager.getInstance().requestOneTimeKey(new RequestManager.OneTimeKeyListener() {
					@Override
					public void onOneTimeKey(int result, String message, String detail, String oneTimeKey) {
						progressDialog.dismiss();
						// Result 3 drops the launch entirely; any other result still opens the
						// page.
						if (result == 3) {
							return;
						}
						// With a null or empty key the original URL is opened unchanged, without
						// the query parameter.
						if (oneTimeKey != null && !oneTimeKey.isEmpty()) {
							Uri keyUri = uri.buildUpon().appendQueryParameter("onetimekey", oneTimeKey).build();
							intent.setData(keyUri);
						}
						Bundle extras = new Bundle();
						// Passing false stops this override from fetching a key again for the same
						// intent, which would otherwise loop.
						extras.putBoolean("onetimekey", false);
						MainActivity.this.startActivity(intent, extras);
					}
				});
				return;
			}
		}
		super.startActivity(intent, options);
	}

	@Override
	public void openSettingTab() {
		// While playback is shown, the Settings tab opens only after the user accepts; background
		// tasks and connections are released first.
		if (shouldShowPlayer()) {
			showDeviceChangeDialog(new ResultCallback() {
				@Override
				public void onResult(int result) {
					if (result == AlertDialog.BUTTON_POSITIVE) {
						stopAllBackgroundTasks();
						if (castSession.isStreamingUri()) {
							releaseMediaPlayerConnection();
						}
						if (castPending) {
							releaseRendererConnection();
						}

						tabHost.setCurrentTab(4);
						viewPager.setCurrentItem(4);
						AppPreferences.setLastFooterFunction(4);
						bottomBar.collapse();
					}
				}

				@Override
				public int describeContents() {
					return 0;
				}

				@Override
				public void writeToParcel(Parcel dest, int flags) {
				}
			});
			return;
		}

		tabHost.setCurrentTab(4);
		viewPager.setCurrentItem(4);
		AppPreferences.setLastFooterFunction(4);
		bottomBar.collapse();
	}

	public void showLimitNotification() {
		// At most one limit notification exists; a second call does nothing until
		// hideLimitNotification clears the field.
		if (searchFragment != null) {
			return;
		}

		// Other full-screen popups are dismissed before this one goes into the same container.
		dismissFullScreenPopup();
		android.support.v4.app.g fragment = d().a(R.id.full_screen_popup);

		searchFragment = new LimitNotificationFragment();
		android.support.v4.app.l manager = d();
		s transaction = manager.a();
		transaction.a(4097);
		// The fragment now in the popup container decides which transaction call is used. One
		// branch covers the HDD check, remote pairing and disk backup popups, the other covers
		// anything else.
		if ((epgFragment == fragment) || (detailFragment2 == fragment) || (fullScreenPopupFragment == fragment)) {
			transaction.b(R.id.full_screen_popup, searchFragment);
		} else {
			transaction.a(R.id.full_screen_popup, searchFragment);
		}
		transaction.c();
		manager.b();
	}

	public void hideLimitNotification() {
		if (searchFragment == null) {
			return;
		}

		android.support.v4.app.l manager = d();
		s transaction = manager.a();
		transaction.a(8194);
		transaction.a(searchFragment);
		transaction.c();
		manager.b();
		// Cleared only after the transaction is issued, so showLimitNotification can create a new
		// one later.
		searchFragment = null;

		updateCastIcon();
	}

	@Override
	public void onLimitNotificationClosed() {
		hideLimitNotification();
	}

	@Override
	public void requestPairing() {
		// With no downloads and an idle controller, pairing opens straight away; otherwise the
		// user must accept stopping background tasks first.
		if (!hasActiveDownloads() && !playerController.isActive()) {
			openPairing(1);
			return;
		}

		showDeviceChangeDialog(new ResultCallback() {
			@Override
			public void onResult(int result) {
				if (result == AlertDialog.BUTTON_POSITIVE) {
					stopAllBackgroundTasks();
					openPairing(1);
				}
			}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
			}
		});
	}

	@Override
	public void requestCheckHddRemain() {
		if (epgFragment != null) {
			return;
		}

		// A streaming URI counts as busy only when the tuner is not playing.
		if (hasActiveDownloads() || playerController.isActive() || castPending ||
				castSession.isPlayingCurrentItem() || (castSession.isStreamingUri() && !castSession.isTunerPlaying())) {
			showDeviceChangeDialog(new ResultCallback() {
				@Override
				public void onResult(int result) {
					if (result == AlertDialog.BUTTON_POSITIVE) {
						stopAllBackgroundTasks();
						showCheckHddRemain();
					}
				}

				@Override
				public int describeContents() {
					return 0;
				}

				@Override
				public void writeToParcel(Parcel dest, int flags) {
				}
			});
		} else {
			showCheckHddRemain();
		}
	}

	@Override
	public void showCheckHddRemain() {
		// Checked again because this method is also called directly, not only from
		// requestCheckHddRemain.
		if (epgFragment != null) {
			return;
		}

		dismissFullScreenPopup();
		d().a(R.id.full_screen_popup);

		epgFragment = new CheckHddRemainFragment();
		android.support.v4.app.l manager = d();
		s transaction = manager.a();
		transaction.a(4097);
		transaction.b(R.id.full_screen_popup, epgFragment);
		transaction.c();
		manager.b();

		// Only the tab host moves to index 4; the pager and the stored footer function are left as
		// they are.
		tabHost.setCurrentTab(4);
	}

	public interface ActionCallback {
		void onConfirm();
		void onCancel();
	}

	// The implementations below write nothing in writeToParcel, so no callback state goes into a
	// parcel.
	private interface ResultCallback extends Parcelable {
		void onResult(int result);
	}

	private class TabPagerAdapter extends android.support.v4.app.r {

		private android.support.v4.app.g currentFragment;

		public TabPagerAdapter(android.support.v4.app.l fm){
			super(fm);
		}

		// -1 keeps the page, -2 makes the pager recreate it
		@Override
		public int a(Object entry) {

			int tabId = AppPreferences.getLastFooterFunction();

			if ((entry instanceof TvGuideFragment)) {
				if (tabId != 0) {
					return -1;
				}
				return -2;
			}
			if ((entry instanceof MainTabFragment)) {
				if (tabId != 1) {
					return -1;
				}
				return -2;
			}
			if ((entry instanceof MusicTabFragment)) {
				if (tabId != 2) {
					return -1;
				}
				return -2;
			}
			if ((entry instanceof PhotoFragment)) {
				if (tabId != 3) {
					return -1;
				}
				return -2;
			}
			if (entry instanceof SettingTopFragment) {
				if (tabId != 4) {
					return -1;
				}
				return -2;
			}

			return -1;
		}

		@Override
		public android.support.v4.app.g a(int position) {
			switch (position) {
				case 0: {
					return new TvGuideFragment();
				}

				case 1: {
					return new MainTabFragment();
				}

				case 2: {
					return new MusicTabFragment();
				}

				case 3: {
					return new PhotoFragment();
				}

				case 4: {
					return new SettingTopFragment();
				}
			}
			return null;
		}

		@Override
		public void a(ViewGroup container, int position, Object object) {
			super.a(container, position, object);

			// Only positions below the page count of 5 get the extra fragment transaction.
			if (position >= b()) {
				return;
			}
			android.support.v4.app.g fragment = (android.support.v4.app.g) object;
			android.support.v4.app.l manager = fragment.getFragmentManager();

			s trans = manager.a();
			trans.a(fragment);
			trans.c();
		}

		@Override
		public int b() {
			// Must match the cases handled in a(int).
			return 5;
		}

		@Override
		public void b(ViewGroup container, int position, Object object) {
			super.b(container, position, object);
			// Remembers the last object passed in; getCurrentFragment returns null until the first
			// call.
			if (currentFragment != object) {
				currentFragment =(android.support.v4.app.g) object;
			}
		}

		public android.support.v4.app.g getCurrentFragment() {
			return currentFragment;
		}
	}

	class FadeOutTask extends TimerTask {
		@Override
		public void run() {
			// TimerTask runs on the timer thread, so the animation and view changes are posted
			// through handler.
			handler.post(new Runnable() {
				@Override
				public void run(){
					// Fades the cast element from opaque to transparent over 200 ms.
					fadeAnimator2 = ObjectAnimator.ofFloat(castElement, "alpha", 1f, 0f).setDuration(200);
					fadeAnimator2.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animator) {
						}

						@Override
						public void onAnimationRepeat(Animator animator) {
						}

						@Override
						public void onAnimationCancel(Animator animator) {
						}

						@Override
						public void onAnimationEnd(Animator animator) {
							// Hidden only when the fade ends. A cancelled animator also reaches
							// onAnimationEnd, so cancelling still hides it.
							castElement.setVisibility(View.GONE);
						}
					});
					fadeAnimator2.start();
				}
			});
		}
	}

	// Created with no arguments during construction, so it posts to the looper of the thread that
	// builds the activity.
	private Handler handler = new Handler();

	public class MenuAdapter extends ArrayAdapter<IntPair> {
		private LayoutInflater inflater;
		private int layoutRes;
		private ArrayList<IntPair> items;

		public MenuAdapter(Context context, int layoutResource, ArrayList<IntPair> itemList) {
			super(context, layoutResource, itemList);
			inflater = LayoutInflater.from(context);
			layoutRes = layoutResource;
			items = itemList;
		}

		public int getCount() {
			return items.size();
		}

		public long getItemId(int position) {
			return position;
		}

		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			MenuItemHolder itemViewHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(layoutRes, null);

				itemViewHolder = new MenuItemHolder();
				itemViewHolder.icon = (ImageView) convertView.findViewById(R.id.submenu_image);
				itemViewHolder.title = (TextView) convertView.findViewById(R.id.submenu_text);
				// The holder is stored as the tag so a recycled view skips the findViewById
				// lookups.
				convertView.setTag(itemViewHolder);
			} else {
				itemViewHolder = (MenuItemHolder) convertView.getTag();
			}

			// second is used as a drawable resource and first as a string resource.
			itemViewHolder.icon.setImageResource(items.get(position).second);
			itemViewHolder.title.setText(items.get(position).first);

			return convertView;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItemHolder itemViewHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(layoutRes, null);

				itemViewHolder = new MenuItemHolder();
				itemViewHolder.icon = (ImageView) convertView.findViewById(R.id.submenu_image);
				itemViewHolder.title = (TextView) convertView.findViewById(R.id.submenu_text);
				convertView.setTag(itemViewHolder);
			} else {
				itemViewHolder = (MenuItemHolder) convertView.getTag();
			}

			itemViewHolder.icon.setImageResource(items.get(position).second);
			itemViewHolder.title.setText(items.get(position).first);

			// The collapsed view is bound but both parts are hidden; icon and text appear only in
			// the drop-down rows.
			itemViewHolder.icon.setVisibility(View.GONE);
			itemViewHolder.title.setVisibility(View.GONE);

			return convertView;
		}

		public class MenuItemHolder {
			ImageView icon;
			TextView title;
		}
	}

	// first holds a string resource ID and second a drawable resource ID, as MenuAdapter uses
	// them.
	private class IntPair {
		private int first;
		private int second;

		public IntPair(int first, int second) {
			super();
			this.first = first;
			this.second = second;
		}
	}

	int currentPage = 0;

	public interface PanelListener {
		public void onShow();
		public void onHide();
		public void onReset();
	}
}
