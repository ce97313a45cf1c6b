package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.model.AlbumLink;
import com.zennolor.ap.hebd.ford.model.SpinnerItem;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.player.PlaybackController;
import com.zennolor.ap.hebd.ford.task.TaskManager;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.ScreenHelper;
import com.zennolor.ap.hebd.ford.ui.utility.SwipeSwitchableViewPager;
import com.zennolor.dokodemodiga.R;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements
		EpgFragment.EpgListener, FavoriteSearchConditionFragment.OnCloseListener, FavoriteSearchFragment.FragmentCallback, PlaySceneListFragment.PlaySceneListener, RecommendFragment.Callback, InformationTabsFragment.TabHostListener, LauncherMenuFragment.LauncherMenuListener, PlayerFragment.PlayerCallback, MusicListFragment.MusicListListener, MusicPlayerFragment.PlayerCallback, MusicPlayerFragment2.PlayerCallbacks, MusicRendererPlayerFragment.PlayerListener, MusicRendererPlayerFragment2.PlayerCallback, MusicSettingFragment.SettingListener, ListenerFragment.Callback, ProgramListFragment.ProgramListListener, LimitNotificationFragment.LimitNotificationListener, PhotoAlbumContentListFragment.AlbumActionListener, AlbumListFragment.AlbumOperationListener, PhotoListFragment.PhotoActionCallback, ArticleDetailFragment.ArticleDetailCallback, PhotoMessageCreateFragment.PhotoMessageListener, PhotoMessageEditFragment.EditCallback, NetworkPrintDialog.Listener, ArticleListFragment.OnArticleSelectedListener, PhotoPlayerFragment.PlayerHost, RelatedPgmFragment.RelatedPgmListener, PhotoRendererPlayerFragment.PhotoRendererCallback, PhotoSettingFragment.PhotoSettingListener, PushSettingFragment.PushSettingListener, RecordSettingFragment.RecordSettingListener, AttentionSettingFragment.AttentionSettingListener, RecordRecommendSettingFragment.RecordRecommendListener, RecommendFragment2.ContentHost, RemotePairingNotificationFragment.RemotePairingListener, RendererPlayerFragment.RendererPlayerListener, ReserveListFragment.ReserveListListener, SettingTopFragment.SettingActionListener, SmaphoPhotoListFragment.UploadListener, TvRecordArticleFragment.ArticleListener, DramaListFragment.OnProgramActionListener, DramaSummaryFragment.DramaSummaryHost, DownloadContentsFragment.DownloadContentsListener, FavoriteWordRegistrationFragment.FavoriteWordListener, PlayHistoryFragment.PlayHistoryListener, ReclistFragment.ReclistListener, RecordSummaryDetailFragment.FragmentCallback, WatchLaterFragment.WatchLaterListener, VpaSettingFragment.OnVpaSelectedListener, BaseFragment.Listener,
        CheckHddRemainFragment.Listener, DataCommSettingFragment.Host, DetailProgramFragment.DetailProgramListener, ProgramDetailFragment.ProgramDetailListener, RecordedProgramDetailFragment.ProgramActionListener, RecordedProgramTopFragment.OnMiniPlayerListener, DetailSceneListFragment.SceneActionListener, DiskBackupNotificationFragment.NotificationListener, Callbacks.StringRequester, MessageDialogFragment.CheckedChangeListener, MessageDialogFragment.ButtonClickListener {

	private static String reconnectPhotoWatchAction = "reconnectLauncherPhotoWatchTapped";
	private static String reconnectPhotoUploadAction = "reconnectLauncherPhotoUploadTapped";
	private static String ACTION_ERROR = "error";
	private static String startRendererAction = "startRenderer";
	private static String epgAppealAction = "epgAppeal";

	private ArrayAdapter<SpinnerItem> spinnerAdapter;
	private ValueAnimator headerShowAnimator;
	private ValueAnimator headerHideAnimator;
	private ValueAnimator footerShowAnimator;
	private ValueAnimator footerHideAnimator;
	private ValueAnimator panelShowAnimator;
	private ValueAnimator panelHideAnimator;
	private ImageView logoImage = null;
	private RelativeLayout headerLayout = null;
	private ImageView castButton = null;
	private ImageView backIcon = null;
	private ImageView homeIcon = null;
	private ImageView epgIcon = null;
	private ImageView closeIcon = null;
	private ImageView helpIcon = null;
	private ImageView searchIcon = null;
	private TextView statusText = null;
	private Spinner deviceSpinner = null;
	private RelativeLayout titleLayout = null;
	private FrameLayout messageFrame = null;
	private LinearLayout headerLayout2 = null;
	private LinearLayout footerLayout2 = null;
	private LinearLayout controlsPanel = null;
	private LinearLayout tabLayout = null;
	private LinearLayout menuLayout = null;
	private TextView titleText = null;
	private RelativeLayout castLayout = null;
	private RelativeLayout playerLayout = null;
	private int currentTabIndex = -1;
	private int footerHeight = -1;
	private Context context = null;
	private TabHost tabHost = null;
	private TabPagerAdapter pagerAdapter = null;
	private SwipeSwitchableViewPager viewPager = null;
	private Fragment currentFragment = null;
	private SmaphoPhotoListFragment homeFragment = null;
	private ForDigaApplication application = ForDigaApplication.getInstance();
	private DeviceSessionManager deviceManager = null;
	private boolean castPending = false;
	private PlayerFragment confirmDialogHost = null;
	private TaskManager taskManager = null;
	private PlaybackController playerController = null;
	private PlaySceneListFragment activeDeviceTask = null;
	private Timer hideTimer = null;
	private ImageView bannerImage = null;
	private ImageView miniPauseButton = null;
	private FrameLayout leftOverlay = null;
	private FrameLayout miniPauseGray = null;
	private String lastDeviceName = null;
	private String idParam = null;
	private String disknameParam = null;
	private String helpUrlParam = null;
	private OverlayFragment overlayFragment = null;
	private boolean popupShown = false;
	private LimitNotificationFragment searchFragment = null;
	private CheckHddRemainFragment epgFragment = null;
	private RemotePairingNotificationFragment detailFragment2 = null;
	private DiskBackupNotificationFragment fullScreenPopupFragment = null;
	private InformationTabsFragment settingsFragment = null;
	private Fragment pendingFragment = null;
	private Object selectedItem = null;
	private PhotoPlayerFragment deviceSelectFragment = null;
	private Fragment pendingHost = null;
	private FavoriteSearchConditionFragment menuFragment = null;
	private RendererPlayerFragment homeFragment2 = null;
	private boolean systemUiHidden = false;
	private ScreenHelper.Callback screenCallback = null;
	private NetworkPrintDialog networkPrintDialog = null;
	private PhotoMessageEditFragment photoMessageEditFragment = null;
	private MessageDialogFragment messageDialog = null;
	// These colours are resolved from the application instance during construction, before
	// onCreate runs.
	private int menuGrayColor = ContextCompat.c(application, R.color.menu_gray);
	private int whiteColor = ContextCompat.c(application, R.color.white);

	public interface StepListener {
		void onStart();

		void onEnd();
	}

	// Fades the message frame out and hides it once the fade has finished.
	class HideMessageTask extends TimerTask {
		@Override
		public void run() {
			// TimerTask.run executes on the Timer's own thread, so the view work is posted to
			// handler instead of touching messageFrame here.
			handler.post(new Runnable() {
				@Override
				public void run() {
					fadeOutAnimator = ObjectAnimator.ofFloat(messageFrame, "alpha", new float[]{1.0F, 0.0F})
							.setDuration(200L);
					fadeOutAnimator.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationCancel(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// The frame goes GONE only when the fade ends normally. A cancelled
							// fade leaves it visible at whatever alpha it reached.
							messageFrame.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationStart(Animator animation) {
						}
					});
					fadeOutAnimator.start();
				}
			});
		}
	}

	// This extends Parcelable only so an instance can be put into the dialog's argument Bundle.
	// The implementations below write no fields.
	private interface ResultCallback extends Parcelable {
		void onResult(int which);
	}

	public interface StateListener {
		void onStart();

		void onStop();

		void onError();
	}

	private class IntPair {
		private int first;
		private int second;
		
		public IntPair(final int first, final int second) {
			this.first = first;
			this.second = second;
		}
	}

	// The flag is stored in the application first and then read back, so the icon follows the
	// application's value rather than the argument alone.
	private void updateCastIcon(boolean applyAllowed) {
		application.setPlaybackAllowed(applyAllowed);

		if (application.isPlaybackAllowed() == true) {
			castButton.setImageResource(R.drawable.btn_control_cast_smapho);
			castButton.setColorFilter(whiteColor);
		} else {
			castButton.setImageResource(R.drawable.icon_cast);
			castButton.setColorFilter(menuGrayColor);
		}

		updateCastModeColors();
		
		return;
	}

	// While the application is paused, the play state is left unchanged.
	private void applyPlaybackState(boolean enabled) {
		if (!application.isPaused()) {
			setPlayState(enabled);
		}
		return;
	}

	// true shows only the mini pause button, and false shows only the banner. leftOverlay and
	// miniPauseGray are hidden in both cases.
	private void setMiniPauseVisible(final boolean visible) {
		if (visible == true) {
			bannerImage.setVisibility(View.GONE);
			leftOverlay.setVisibility(View.GONE);
			miniPauseGray.setVisibility(View.GONE);
			miniPauseButton.setVisibility(View.VISIBLE);
		} else {
			bannerImage.setVisibility(View.VISIBLE);
			leftOverlay.setVisibility(View.GONE);
			miniPauseGray.setVisibility(View.GONE);
			miniPauseButton.setVisibility(View.GONE);
		}

		return;
	}
	
	// The field is cleared after the transaction, so a second call returns early.
	public void dismissEpgFragment() {
		if (epgFragment == null) {
			return;
		}
		
		FragmentManager fm = d();
		FragmentTransaction ft = fm.a();
		ft.a(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		ft.a(epgFragment);
		ft.c();
		fm.b();
		
		epgFragment = null;
		updateCastIcon();

		return;
	}
	
	@Override
	public void onPopupDismissed() {
		hideFullScreenPopup();
		
		return;
	}
	
	public void showFullScreenPopup() {
		if (fullScreenPopupFragment != null) {
			return;
		}
		
		dismissFullScreenPopup();

		FragmentManager fm = d();
		Fragment backFragment = fm.a(R.id.full_screen_popup);

		fullScreenPopupFragment = new DiskBackupNotificationFragment();
		fullScreenPopupFragment.setNotification(lastDeviceName, idParam, disknameParam, helpUrlParam);

		FragmentTransaction ft = fm.a();
		ft.a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// A null container and a null field also compare equal here, so an empty container with no
		// epg fragment takes the ft.b branch too.
		if (epgFragment == backFragment || detailFragment2 == backFragment || searchFragment == backFragment) {
			ft.b(R.id.full_screen_popup, fullScreenPopupFragment);
		} else {
			ft.a(R.id.full_screen_popup, fullScreenPopupFragment);
		}
		ft.c();
		fm.b();

		return;
	}
	
	// Only disknameParam and helpUrlParam are cleared here. lastDeviceName and idParam survive and
	// are reused by the next showFullScreenPopup.
	public void dismissFullScreenPopupFragment() {
		if (fullScreenPopupFragment == null) {
			return;
		}
		
		FragmentManager fm = d();
		FragmentTransaction ft = fm.a();
		ft.a(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		ft.a(fullScreenPopupFragment);
		ft.c();
		fm.b();
		
		fullScreenPopupFragment = null;
		updateCastIcon();
		
		disknameParam = null;
		helpUrlParam = null;

		return;
	}
	
	// This returns early while settingsFragment is set. Tab 4 is selected before the current page
	// is read, so the lookup sees the page after the switch.
	public void showSettingsFragment() {
		if (settingsFragment != null) {
			return;
		}
		
		dismissFullScreenPopup();

		settingsFragment = new InformationTabsFragment();
		attachFragment(settingsFragment);

		tabHost.setCurrentTab(4);
		
		Fragment fragment = (Fragment) pagerAdapter.a(viewPager, viewPager.getCurrentItem());

		if (fragment != null && fragment instanceof SettingTopFragment) {
			SettingTopFragment tabFragment = (SettingTopFragment)fragment;
			tabFragment.setSettingsShown(true);
		}

		return;
	}
	
	// Only the reference is cleared here. The current page is told that settings are hidden only
	// if it is a SettingTopFragment.
	public void releaseSettingsFragment() {
		if (settingsFragment == null) {
			return;
		}
		
		settingsFragment = null;

		Fragment fragment = (Fragment) pagerAdapter.a(viewPager, viewPager.getCurrentItem());

		if (fragment != null && fragment instanceof SettingTopFragment) {
			SettingTopFragment tabFragment = (SettingTopFragment)fragment;
			tabFragment.setSettingsShown(false);
		}

        return;
	}

	// Any pending hide timer is cancelled before the visibility checks, so calling this on an
	// already visible footer still stops it from being auto-hidden.
	public void showFooterPanel() {
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer.purge();
			hideTimer = null;
		}

		if (footerLayout2.getVisibility() == View.VISIBLE) {
			return;
		}
		
		// Only one show animation runs at a time. The field goes back to null on both end and
		// cancel, so a cancelled show does not block later calls.
		if (footerShowAnimator != null) {
			return;
		}

		setEnabledRecursive( footerLayout2, true );

		footerLayout2.setVisibility(View.VISIBLE);
		// Measuring with unspecified sizes gives the footer's full content height, which is the
		// end value of the animation that starts at 0.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		footerLayout2.measure(widthSpec, heightSpec);

		footerShowAnimator = createHeightAnimator( 0, footerLayout2.getMeasuredHeight(), footerLayout2);
		footerShowAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
				footerShowAnimator = null;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The progress frame is shown only after a completed animation, not after a
				// cancelled one.
				showProgressFrame();
				footerShowAnimator = null;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		});
		footerShowAnimator.start();
	}

	// A cancelled Timer cannot be scheduled again, so the reference is dropped. A new Timer is
	// needed for the next hide.
	public void cancelHideTimer() {
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer.purge();
			hideTimer = null;
		}
	}

	// Padding and pause change only when the current fragment is a MusicTabFragment. onPanelHidden
	// is the mirror case.
	@Override
	public void onPanelShown() {
		Fragment fragment = getCurrentFragment();

		if (fragment != null && fragment instanceof MusicTabFragment) {
			MusicTabFragment tabFragment = (MusicTabFragment)fragment;
			tabFragment.setPlayerPadding( true );

			setPlaybackPaused(true);
		}

		return;
	}

	@Override
	public void onPanelHidden() {
		Fragment fragment = getCurrentFragment();

		if (fragment != null && fragment instanceof MusicTabFragment) {
			MusicTabFragment tabFragment = (MusicTabFragment)fragment;
			tabFragment.setPlayerPadding( false );

			setPlaybackPaused(false);
		}

		return;
	}
	
	public SmaphoPhotoListFragment getHomeFragment() {
		return homeFragment;
	}
	
	@Override
	public void showSmaphoPhotoList() {
		if (homeFragment != null) {
			return;
		}
		
		dismissFullScreenPopup();

		homeFragment = new SmaphoPhotoListFragment();

		FragmentManager fm = d();
		FragmentTransaction ft = fm.a();
		ft.a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.a(R.id.full_screen_popup, homeFragment);
		ft.c();
		
		return;
	}
	
	// The media player is hidden before the home fragment is taken out.
	@Override
	public void dismissHomeFragment() {
		if (homeFragment == null) {
			return;
		}

		hideMediaPlayer();

		FragmentManager fm = d();
		FragmentTransaction ft = fm.a();
		ft.a(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		ft.a(homeFragment);
		ft.c();
		homeFragment = null;
		
		return;
	}
	
	// This acts only when the container's fragment is currentFragment and is a MusicPlayerFragment
	// or MusicPlayerFragment2 that reports idle. Any other fragment type is left in place.
	public void dismissMusicPlayerIfIdle() {
		FragmentManager fm = d();
		Fragment fragment = fm.a(R.id.music_player_container);

		if ((fragment == currentFragment)
				&& ((currentFragment instanceof MusicPlayerFragment)
						? ((MusicPlayerFragment) currentFragment).isIdle()
						: ((currentFragment instanceof MusicPlayerFragment2) && ((MusicPlayerFragment2) currentFragment).isIdle()))
		) {
			FragmentTransaction transaction = fm.a();
			transaction.c(currentFragment).c();
		}
		
		return;
	}
	
	// This returns when the container holds a fragment other than currentFragment. prepareToShow
	// runs before the transaction for either player type.
	public void showMusicPlayer() {
		FragmentManager fm = d();
		Fragment fragment = fm.a(R.id.music_player_container);
		if (fragment != currentFragment) {
			return;
		}
		
		if (currentFragment instanceof MusicPlayerFragment) {
			((MusicPlayerFragment) currentFragment).prepareToShow();
		} else if (currentFragment instanceof MusicPlayerFragment2) {
			((MusicPlayerFragment2) currentFragment).prepareToShow();
		}
		FragmentTransaction transaction = fm.a();
		transaction.b(currentFragment);
		transaction.c();
		
		// Page index 2 is looked up regardless of the current page. Padding changes only when that
		// page is a MusicTabFragment.
		Fragment tabFragment = (Fragment) pagerAdapter.a(viewPager, 2);

		if (tabFragment instanceof MusicTabFragment) {
			MusicTabFragment musicFragment = (MusicTabFragment) tabFragment;
			musicFragment.setPlayerPadding(false);
		}

		return;
	}
	
	public void refreshTabs() {
		pagerAdapter.c();
		
		return;
	}
	
	// The last functions are reset to 0 and saved only while the application is not paused.
	public void resetLastFunctions() {
		if (application.isPaused() == false) {
			AppPreferences.setLastFunction(0);
			AppPreferences.setLastSubFunction(0);
			AppPreferences.saveLastFunctions();
		}
		
		return;
	}

	public boolean isDeviceSelectShown() {
		if (deviceSelectFragment == null) {
			return false;
		}
		
		return true;
	}

	// The pending fragment and selected item are cleared together with the device select fragment,
	// so nothing from this selection survives the close.
	@Override
	public synchronized void hideDeviceSelect() {

		if (deviceSelectFragment == null) {
			return;
		}
		
		FragmentManager fm = d();
		FragmentTransaction ft = fm.a();
		ft.a(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		ft.a(deviceSelectFragment);
		ft.c();
		deviceSelectFragment = null;
		pendingFragment = null;
		selectedItem = null;
		hideSystemUi();

		return;
	}
	
	// This does the same steps as onBackStackCleared, onBackStackReset and refreshBackStack.
	@Override
	public void onBackStackPopped() {
		FragmentManager fm = d();
		fm.c();
		fm.b();
		
		updateCastIcon();

		return;
	}

	@Override
	public void onBackStackCleared() {
		FragmentManager fm = d();
		fm.c();
		fm.b();
		
		updateCastIcon();

		return;
	}

	@Override
	public void onBackStackReset() {
		FragmentManager fm = d();
		fm.c();
		fm.b();
		
		updateCastIcon();

		return;
	}
	
	public boolean hasActiveDeviceTask() {
		if (activeDeviceTask == null) {
			return false;
		}

		return true;
	}
	
	public void hideMenuFragment() {
		if (menuFragment == null) {
			return;
		}
		
		FragmentManager fm = d();
		FragmentTransaction ft = fm.a();
		ft.a(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		ft.a(menuFragment);
		ft.c();
		menuFragment = null;
		fm.b();
		
		updateCastIcon();

		return;
	}
	
	public void refreshBackStack() {
		FragmentManager fm = d();
		fm.c();
		fm.b();
		
		updateCastIcon();
		
		return;
	}

	@Override
	public void onStepOneRequested() {
		showStepOne();
		
		return;
	}

	@Override
	public void onCanceled() {
		
		return;
	}

	@Override
	public void checkRendererBeforeStart(final int type, final int index) {
		if (!DeviceSessionManager.getInstance().isSelectedConnectedHome()) {
			ResultCallback callback = new ResultCallback() {
				@Override
				public void onResult(int which) {
					// Type 7 never pauses playback when the home session check fails.
					if (type != 7) {
						playerController.pause();
					}
				}

				@Override
				public int describeContents() {
					return 0;
				}

				@Override
				public void writeToParcel(Parcel parcel, int flags) {
				}
			};
			
			showRendererError(callback);

			return;
		}

		// With no selected device or no renderer device, the method returns without any dialog or
		// message.
		if (DeviceHistory.getSelectedDevice() == null) {
			return;
		}

		DeviceSettings renderer = DeviceHistory.getRendererDevice();
		if (renderer == null) {
			return;
		}

		// When this preference is set, no confirmation is shown and the renderer switches at once.
		if (AppPreferences.isStartCastCheck() == true) {
			switchRenderer( index );

			return;
		}

		String name = renderer.getDisplayName();

		Bundle args = new Bundle();
		args.putString(MessageDialogFragment.KEY_MESSAGE, getString(R.string.renderer_msg_start));
		args.putString(MessageDialogFragment.KEY_SUB_MESSAGE, getString(R.string.renderer_msg_device_name, name));
		args.putString(MessageDialogFragment.KEY_CHECKBOX_TEXT, getString(R.string.photo_caution_never_show));
		args.putBoolean(MessageDialogFragment.KEY_CHECKED, false);
		args.putInt(MessageDialogFragment.KEY_POSITIVE_BUTTON, R.string.ok);
		args.putInt(MessageDialogFragment.KEY_NEGATIVE_BUTTON, R.string.cancel);
		args.putInt(MessageDialogFragment.KEY_BUTTON_TYPE, MessageDialogFragment.BUTTON_TYPE_OK_CANCEL);
		// -1 is the value of DialogInterface.BUTTON_POSITIVE.
		args.putInt(MessageDialogFragment.KEY_DEFAULT_RESULT, -1);
		ResultCallback callback = new ResultCallback() {
			@Override
			public void onResult(int which) {
				// A negative answer pauses playback unless type is 7. Only a positive answer
				// switches the renderer. Any other value does neither.
				if (type != 7 && which == DialogInterface.BUTTON_NEGATIVE) {
					playerController.pause();
				}

				if (which == DialogInterface.BUTTON_POSITIVE) {
					switchRenderer( index );
				}
			}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel parcel, int flags) {
			}
		};
		args.putParcelable(MessageDialogFragment.KEY_CALLBACK, callback);
		
		showDialog(args, startRendererAction);

		return;
	}
	
	// sourceType 1 opens the renderer and sourceType 2 adds to watch later. Any other value does
	// nothing. For sourceType 2, entry must not be null.
	@Override
	public void handleContentAction(final int action, final int actionType, final int sourceType, final JsonParams params, final ContentInfo entry) {
		if (params == null) {
			return;
		}
		
		if (sourceType == 1) {
			showRenderer(params, entry);
			return;
		}

		if (sourceType == 2) {
			if (entry.kind == null) {
				return;
			}
			
			final String type;
			// Only "rec" and "channel" are sent, as "0" and "1". Any other kind stops before a
			// request is made.
			if ("rec".equals(entry.kind)) {
				type = "0";
			} else if ("channel".equals(entry.kind)) {
				type = "1";
			} else {
				type = null;
			}

			if (type == null) {
				return;
			}
			
			final LoadingDialog dialog = new LoadingDialog( this );
			// Integer.parseInt throws NumberFormatException for a null or non-numeric position. A
			// negative position is sent as 0, so "-5" becomes 0.
			int progress = Integer.parseInt(entry.position);

			if (progress < 0) {
				progress = 0;
			}
			
			requestManager.addWatchLater(type, entry.id, entry.guid, progress,
					entry.title, new RequestManager.JsonCallback() {
						@Override
						public void onResponse(int result,
								final JSONObject response) {
							
							// The loading dialog is dismissed first, whatever the result.
							dialog.dismiss();
							
							String errorMessage = null;

							// For result 1 with status "OK", an optional "watchlater_msg" is still
							// shown in the dialog. Any other status shows "error_msg", or the
							// generic failure text when that is empty. Result 2 shows the generic
							// text, and any other result shows nothing. A missing "status" or
							// "error_msg" key, or a null response, throws inside the try and ends
							// in the generic failure text.
							try {
								if (result == 1) {
									if (response.getString("status").equals("OK")) {
										if (response.has("watchlater_msg")) {
											errorMessage = response.getString("watchlater_msg");
										}
									} else {
										errorMessage = response.getString("error_msg");
										if (errorMessage == null || errorMessage.isEmpty()) {
											errorMessage = getString(R.string.add_watch_later_failed);
										}
									}
								} else if (result == 2) {
									errorMessage = getString(R.string.add_watch_later_failed);
								}
							} catch (Exception e) {
								errorMessage = getString(R.string.add_watch_later_failed);
							}
							
							if (errorMessage != null) {
								Bundle args = new Bundle();
								args.putSerializable(MessageDialogFragment.KEY_TITLE, null);
								args.putSerializable(MessageDialogFragment.KEY_MESSAGE, errorMessage);
								args.putInt(MessageDialogFragment.KEY_POSITIVE_BUTTON, R.string.ok);
								args.putInt(MessageDialogFragment.KEY_BUTTON_TYPE, 1);
								args.putInt(MessageDialogFragment.KEY_DEFAULT_RESULT, -1);
								
								showDialog(args, ACTION_ERROR);
							}
							
							return;
						}
					});
		}
		
		return;
	}

	@Override
	public void showPhotoMessageEdit(int flags, int initialPosition, ArrayList<DownloadEntry> photoList) {

		FragmentManager fm;
		FragmentTransaction transaction;

		if (photoMessageEditFragment != null) {
			return;
		}

		photoMessageEditFragment = PhotoMessageEditFragment.newInstance(flags, initialPosition, photoList);

		fm = d();
		transaction = fm.a();
		transaction.a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.a(R.id.full_screen_popup, photoMessageEditFragment);
		transaction.c();
		hideSystemUi();

		return;
	}

	@Override
	public void showNetworkPrintDialog(int initialPosition, long contentId, ArrayList<DownloadEntry> photoList, ArrayList<AlbumLink> albumLinkList) {

		FragmentManager fm;
		FragmentTransaction transaction;

		if (networkPrintDialog != null) {
			return;
		}

		networkPrintDialog = NetworkPrintDialog.newInstance(initialPosition, contentId, photoList, albumLinkList);

		fm = d();
		transaction = fm.a();
		transaction.a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.a(R.id.full_screen_popup, networkPrintDialog);
		transaction.c();
		hideSystemUi();

		return;
	}

	@Override
	public void onSessionResult(final int result, final ContentInfo content, final boolean animate) {
		// The new thread only posts back to the UI thread, so every step below runs on the UI
		// thread in the order written.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Fragment fragment = null;
						
						updatePlayerState();

						// The counter is capped at the stored count plus one, and that value is
						// written back. With a counter of 5 and a stored count of 2, both become
						// 3. A counter at or below the stored count changes nothing.
						if (application.getCounter() > AppPreferences.getPlaySuccessCount()) {
							application.setCounter(AppPreferences.getPlaySuccessCount() + 1);
							AppPreferences.setPlaySuccessCount(application.getCounter());
						}

						// The rating prompt is considered only for result 0. The counter update
						// and the device refresh run for every result.
						if (result == 0) {
							showRatingPromptIfNeeded();
						}
						
						deviceManager.refreshSelected();

						// Only when animate is set is the popup container checked, for a summary,
						// drama summary or program list fragment, in that order. If none of them
						// holds it, pager page 1 is updated when it is a ContentTabFragment.
						if (animate) {
							FragmentManager fm = d();
							fragment = fm.a( R.id.full_screen_popup );
							if (fragment != null
									&& fragment instanceof RecordSummaryDetailFragment
									&& !fragment.isDetached()) {
								RecordSummaryDetailFragment summaryFragment = (RecordSummaryDetailFragment)fragment;

								summaryFragment.onContentUpdated(content);
							} else if (fragment != null
									&& fragment instanceof DramaSummaryFragment
									&& !fragment.isDetached()) {
								DramaSummaryFragment dramaFragment = (DramaSummaryFragment)fragment;
								dramaFragment.onContentUpdated(content);
							} else if (fragment != null
									&& fragment instanceof ProgramListFragment
									&& !fragment.isDetached()) {
								ProgramListFragment listFragment = (ProgramListFragment)fragment;
								listFragment.onContentUpdated( content );
							} else {
								fragment = (Fragment) pagerAdapter.a(viewPager, 1);
								if (fragment != null
										&& fragment instanceof ContentTabFragment
										&& !fragment.isDetached()) {
									ContentTabFragment tabFragment = (ContentTabFragment)fragment;

									tabFragment.onContentUpdated(content);
								}
							}
						}

						return;
					}
				});

				return;
			}
		});
		
		thread.start();

		return;
	}

	// flags 0 goes to confirmDialogHost and flags 1 to homeFragment2. Other flags, or a null
	// target, drop the message.
	@Override
	public void dispatchErrorMessage(int flags, String message) {
		if (flags == 0) {
			if (confirmDialogHost != null) {
				confirmDialogHost.markSceneWatched(message);
			}
		} else if (flags == 1) {
			if (homeFragment2 != null) {
				homeFragment2.showError(message);
			}
		}
		
		return;
	}
	
	// The host field is cleared before any refresh. With forceRefresh, only a ContentTabFragment
	// on the current page is refreshed, using the given type.
	@Override
	public void closePendingHost(final int type, final boolean forceRefresh) {
		FragmentManager fm;
		FragmentTransaction transaction;
		
		if (pendingHost == null) {
			return;
		}

		fm = d();
		transaction = fm.a();
		transaction.a(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		transaction.a(pendingHost);
		transaction.c();
		pendingHost = null;
		fm.b();
		updateCastIcon();
		
		if (forceRefresh == true) {
			Fragment tabFragment = (Fragment) pagerAdapter.a(viewPager, viewPager.getCurrentItem());

			if (tabFragment != null && tabFragment instanceof ContentTabFragment) {
				ContentTabFragment contentFragment = (ContentTabFragment) tabFragment;
				contentFragment.refreshTab(type);
			}
		}

		return;
	}
	
}
