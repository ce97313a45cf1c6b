package com.zennolor.ap.hebd.ford.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.pushnotice.PushNoticeRequest;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.Validity;
import com.zennolor.ap.hebd.ford.model.VersionInfo;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.CrawlManager;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.SwipeSwitchableViewPager;
import com.zennolor.dokodemodiga.R;
import java.util.ArrayList;
import java.util.TimerTask;

public class MainActivity extends BaseActivity
        implements EpgFragment.EpgListener,
                   FavoriteSearchConditionFragment.OnCloseListener,
                   FavoriteSearchFragment.FragmentCallback,
                   PlaySceneListFragment.PlaySceneListener,
                   RecommendFragment.Callback,
                   InformationTabsFragment.TabHostListener,
                   LauncherMenuFragment.LauncherMenuListener,
                   PlayerFragment.PlayerCallback,
                   MusicListFragment.MusicListListener,
                   MusicPlayerFragment.PlayerCallback,
                   MusicPlayerFragment2.PlayerCallbacks,
                   MusicRendererPlayerFragment.PlayerListener,
                   MusicRendererPlayerFragment2.PlayerCallback,
                   MusicSettingFragment.SettingListener,
                   ListenerFragment.Callback,
                   ProgramListFragment.ProgramListListener,
                   LimitNotificationFragment.LimitNotificationListener,
                   PhotoAlbumContentListFragment.AlbumActionListener,
                   AlbumListFragment.AlbumOperationListener,
                   PhotoListFragment.PhotoActionCallback,
                   ArticleDetailFragment.ArticleDetailCallback,
                   PhotoMessageCreateFragment.PhotoMessageListener,
                   PhotoMessageEditFragment.EditCallback,
                   NetworkPrintDialog.Listener,
                   ArticleListFragment.OnArticleSelectedListener,
                   PhotoPlayerFragment.PlayerHost,
                   RelatedPgmFragment.RelatedPgmListener,
                   PhotoRendererPlayerFragment.PhotoRendererCallback,
                   PhotoSettingFragment.PhotoSettingListener,
                   PushSettingFragment.PushSettingListener,
                   RecordSettingFragment.RecordSettingListener,
                   AttentionSettingFragment.AttentionSettingListener,
                   RecordRecommendSettingFragment.RecordRecommendListener,
                   RecommendFragment2.ContentHost,
                   RemotePairingNotificationFragment.RemotePairingListener,
                   RendererPlayerFragment.RendererPlayerListener,
                   ReserveListFragment.ReserveListListener,
                   SettingTopFragment.SettingActionListener,
                   SmaphoPhotoListFragment.UploadListener,
                   TvRecordArticleFragment.ArticleListener,
                   DramaListFragment.OnProgramActionListener,
                   DownloadContentsFragment.DownloadContentsListener,
                   FavoriteWordRegistrationFragment.FavoriteWordListener,
                   PlayHistoryFragment.PlayHistoryListener,
                   ProgramSearchFragment.SearchListener,
                   ReclistFragment.ReclistListener,
                   RecordSummaryDetailFragment.FragmentCallback,
                   WatchLaterFragment.WatchLaterListener,
                   VpaSettingFragment.OnVpaSelectedListener,
                   BaseFragment.Listener,
                   CheckHddRemainFragment.Listener,
                   DataCommSettingFragment.Host,
                   DetailProgramFragment.DetailProgramListener,
                   ProgramDetailFragment.ProgramDetailListener,
                   RecordedProgramDetailFragment.ProgramActionListener,
                   RecordedProgramTopFragment.OnMiniPlayerListener,
                   DetailSceneListFragment.SceneActionListener,
                   DiskBackupNotificationFragment.NotificationListener,
                   Callbacks.StringRequester,
                   MessageDialogFragment.CheckedChangeListener,
                   MessageDialogFragment.ButtonClickListener
{

	private LauncherKnobFragment bottomBar = null;
	private ActivityLifecycleTracker lifecycleCallbacks = null;
	private LinearLayout deleteToolbarLayout;
	private LinearLayout controlsPanel;
	private LinearLayout collapseMusicPlayer;
	private LinearLayout footerLayout2;
	private RelativeLayout headerLayout2;
	private ObjectAnimator fadeAnimator2 = null;
	private boolean castPending = false;
	private LinearLayout deviceSelectLayout = null;
	private TextView statusText = null;
	private ImageView backIcon = null;
	private RelativeLayout footerLayout, searchContainer;
	private RelativeLayout mainLayout = null;
	private ImageView searchButton, castButton, submenuButton, dropdownIcon;
	private Spinner deviceSpinner;
	private TextView dateText;
	private LinearLayout dateInfoLayout;

	private ValueAnimator fadeAnimator;
	private ValueAnimator fadeInAnimator;
	private ValueAnimator collapseAnimator;

	public interface PanelListener
	{
		void onShow();

		void onHide();

		void onReset();
	}

	public interface ActionCallback
	{
		void onConfirm();

		void onCancel();
	}

	private int currentTabIndex = -1;
	private int lastSelectedTab = -1;
	private Context appContext = null;
	private TabHost tabHost = null;
	private TabPagerAdapter pagerAdapter = null;
	private SwipeSwitchableViewPager viewPager = null;
	private Fragment currentFragment = null;
	private ForDigaApplication application = ForDigaApplication.getInstance();
	private DeviceSessionManager deviceManager = null;
	private boolean isBusy = false;

	private String idParam = null;

	private String authorityParam = null;

	private static String deviceAddAction = "deviceAdd";
	private static String deviceChangeAction = "deviceChange";

	private static String stopMusicPlayerAction = "stopMusicPlayer";

	private static String ACTION_RECONNECT_OFFLINE_REMOTE_DEVICE = "reconnect_offline_remote_device";

	private static String epgAppealAction = "epgAppeal";

	private static String changeRendererErrorAction = "changeRendererError";

	private static String newInfoExistsAction = "newInfoExists";

	private static boolean infoDialogShown;

	private LimitNotificationFragment searchFragment = null;
	private CheckHddRemainFragment epgFragment = null;

	private RemotePairingNotificationFragment detailFragment2 = null;

	private DiskBackupNotificationFragment fullScreenPopupFragment = null;

	private InformationTabsFragment settingsFragment = null;

	private final IntPair[] menuItems = {
			new IntPair(R.string.epg_submenu_program_search, R.drawable.btn_search),
			new IntPair(R.string.epg_submenu_update, R.drawable.btn_update)
	};

	private Object selectedItem = null;

	private FavoriteSearchConditionFragment menuFragment = null;

	private boolean backgroundFlag = false;

	private boolean dialogShown = false;

	private FordNotifier.Registration orientationListener = null;

	private PushNoticeRequest eventListener = null;

	private MessageDialogFragment dialogFragment = null;

	private ArrayAdapter<KeyValue> deviceAdapter;

	// Field initializers run in declaration order, so these colors rely on application being
	// assigned above. The activity is not yet attached to a context here, so the application
	// context is used.
	private int menuGrayColor = ContextCompat.getColor(application, R.color.menu_gray);
	private int whiteColor = ContextCompat.getColor(application, R.color.white);

	/**
	 * Fades the overlay layout out and hides it when the animation ends.
	 */
	class FadeOutTask extends TimerTask
	{
		@Override
		public void run()
		{
			// TimerTask runs on the timer's own thread, so the animator and the view changes are
			// posted to the UI handler.
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Fades alpha from 1 to 0 over 200 ms. Visibility becomes GONE only when the
					// fade finishes.
					fadeAnimator2 = ObjectAnimator.ofFloat(overlayLayout, "alpha", new float[]{1.0F, 0.0F}).setDuration(200L);
					fadeAnimator2.addListener(new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationCancel(Animator animator)
						{

						}

						@Override
						public void onAnimationEnd(Animator animator)
						{
							overlayLayout.setVisibility(View.GONE);
						}

						// Cancelling the fade skips onAnimationEnd, which leaves the overlay
						// visible at whatever alpha it reached.
						@Override
						public void onAnimationRepeat(Animator animator)
						{

						}

						@Override
						public void onAnimationStart(Animator animator)
						{

						}
					});
					fadeAnimator2.start();
				}
			});
		}
	}

	private void restoreSelectedDevice()
	{
		ArrayList<DeviceSettings> list = DeviceHistory.getHistoryList();
		DeviceSettings target = null;

		// target is reset to null on every mismatch, so after the loop it is non-null only for an
		// exact name match with idParam. A null idParam or an empty history selects nothing.
		for (int i = 0; i < list.size(); i++)
		{
			target = list.get(i);

			if (target.getSanitizedName().equals(idParam))
			{
				target = list.get(i);
				break;
			}
			else
			{
				target = null;
			}
		}

		if (target != null)
		{
			DeviceHistory.selectDevice(target);
		}
	}

	private void updateDeviceInfo()
	{
		// The selected device must exist here; it is dereferenced without a check.
		DeviceSettings device = DeviceHistory.getSelectedDevice();
		String deviceId = device.getDeviceIdentifier();
		eventListener = requestManager.startSimpleRequest("6", deviceId, new RequestManager.SendMailCallback() {
			@Override
			public void onResponse(int status, String result, String value, String desc)
			{
				// The notification date is recorded only for status 1 with result "OK".
				if (status == 1 && result.equals("OK"))
				{
					// The selected device is read again when the response arrives, so the
					// timestamp goes to whatever device is selected at that moment.
					DeviceSettings device = DeviceHistory.getSelectedDevice();
					device.setLastNotificationDate(AppUtils.getNowIsoTimestamp());
					DeviceHistory.selectDevice(device);
				}
			}
		});
	}

	private void checkMusicAvailability()
	{
		RequestManager.getInstance().startVersionCheck(new RequestManager.FavoriteListCallback()
		{
			@Override
			public void onVersionResult(int status, String result, String value, ArrayList<VersionInfo> versions)
			{
				if (status == 1)
				{
					for (int i = 0; i < versions.size(); i++)
					{
						VersionInfo info = versions.get(i);

						// A version entry with no message applies to every device. Otherwise it
						// counts only if that device is enabled. The first matching entry that
						// requires an update sets the flag and stops the scan.
						if (info.message == null || DeviceHistory.isDeviceEnabled(info.message))
						{
							if (info.isUpdateRequired())
							{
								ForDigaApplication.getInstance().setTabletLayout(true);
								break;
							}
						}
					}
				}
			}
		});
	}

	private void openStorageTab()
	{
		// Tab index 3 is written to the tab host, the pager and the saved footer function. All
		// three must stay in step.
		tabHost.setCurrentTab(3);
		viewPager.setCurrentItem(3);
		AppPreferences.setLastFooterFunction(3);
		bottomBar.collapse();

		DeviceSettings device = DeviceHistory.getSelectedDevice();

		// The tab switch happens even with no device. Storage permission is asked for only when a
		// device is selected and DLNA-searchable.
		if (device != null)
		{
			if (!device.isDlnaSearchable())
			{
				return;
			}

			requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new Callbacks.IntCallback()
			{
				@Override
				public void onResult(int value)
				{
					if (value == PackageManager.PERMISSION_GRANTED)
					{
						loadLocalContent();
					}
					else
					{
						showErrorDialog(getString(R.string.require_read_permission));
					}
				}
			});
		}
	}

	private void updateCastModeColors()
	{
		boolean currentMode = application.isPlaybackAllowed();
		// Cast colors apply only while playback is allowed and the cast button is visible. Callers
		// must set that visibility before calling this.
		boolean result = (currentMode && castButton.getVisibility() == View.VISIBLE);

		if (result)
		{
			footerLayout.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.cast_mode_background_color));
			statusText.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.white));
			// Refreshes the spinner rows so they are redrawn in the new mode.
			deviceAdapter.notifyDataSetChanged();

			Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_cursor_down);
			drawable = DrawableCompat.wrap(drawable);
			DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.white));
			DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
			dropdownIcon.setImageDrawable(drawable);

			backIcon.setImageResource(R.drawable.btn_return_white);
			searchButton.setImageResource(R.drawable.btn_search_w);

			drawable = ContextCompat.getDrawable(this, R.drawable.lbtn_submenu_epg);
			drawable = DrawableCompat.wrap(drawable);
			DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.white));
			DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
			submenuButton.setImageDrawable(drawable);
		}
		else
		{
			// Each branch must restyle the same set of views, or colors from the other mode stay
			// on screen.
			footerLayout.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.white));
			statusText.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.black));
			deviceAdapter.notifyDataSetChanged();

			Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_cursor_down);
			drawable = DrawableCompat.wrap(drawable);
			DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.menu_blue1));
			DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
			dropdownIcon.setImageDrawable(drawable);

			backIcon.setImageResource(R.drawable.btn_return_b);
			searchButton.setImageResource(R.drawable.btn_search);
			// A plain resource replaces the white-tinted drawable set in cast mode, so that tint
			// does not carry over.
			submenuButton.setImageResource(R.drawable.lbtn_submenu);
		}
	}

	private void showInformationDialog()
	{
		// Before the welcome screen has been shown, the flag is set so the notice is skipped for
		// as long as this static value lives.
		if (!AppPreferences.isWelcomeDigaShown())
		{
			infoDialogShown = true;
			return;
		}
		else if (infoDialogShown)
		{
			return;
		}
		else if (authorityParam != null)
		{
			return;
		}

		// No dialog is built when history is missing or empty, or when there is no source info.
		ArrayList<DeviceSettings> list = DeviceHistory.getHistoryList();

		if (list == null)
		{
			return;
		}
		else if (list.size() == 0)
		{
			return;
		}

		final Validity info = application.getSourceInfo();

		if (info == null)
		{
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putSerializable(MessageDialogFragment.titleKey, getString(R.string.tab_information));
		// The issue date goes on its own line below the title.
		bundle.putSerializable(MessageDialogFragment.messageKey, "\n" + info.issueDate);
		bundle.putSerializable(MessageDialogFragment.secondMessageKey, getString(R.string.check_information_detail));
		bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
		bundle.putInt(MessageDialogFragment.negativeKey, R.string.cancel);
		bundle.putInt(MessageDialogFragment.recommendKey, -1);
		bundle.putParcelable(MessageDialogFragment.callbackKey, new ResultCallback()
		{
			@Override
			public void onResult(int value)
			{
				// The notice is marked confirmed whichever button closes the dialog.
				AppPreferences.setConfirmedNoticeUpdateDate(application.getSourceTag());

				if (value == Dialog.BUTTON_POSITIVE)
				{
					// Auto play is switched off before leaving for the browser view of info.plan.
					ForDigaApplication.getInstance().setAutoPlay(false);

					Uri uri = Uri.parse(info.plan);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}

				dialogFragment = null;
			}

			@Override
			public int describeContents()
			{
				return 0;
			}

			@Override
			public void writeToParcel(Parcel parcel, int i)
			{

			}
		});

		// This only builds the dialog. showInfoDialog displays it.
		dialogFragment = new MessageDialogFragment();
		dialogFragment.setArguments(bundle);
	}

	private void showInfoDialog()
	{
		// Does nothing unless showInformationDialog built a dialog. Marking it shown makes later
		// showInformationDialog calls return early.
		if (dialogFragment != null)
		{
			dialogFragment.show(getSupportFragmentManager(), newInfoExistsAction);
			infoDialogShown = true;
		}
	}

	private void showInfoLayout()
	{
		// The date layout is only ever shown here, never hidden. An empty date leaves it as it
		// was.
		boolean visible = !(dateText.getText().toString().isEmpty());

		if (visible)
		{
			dateInfoLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Briefly hides the navigation bar, then restores the normal system UI.
	 */
	private void hideSystemUi()
	{
		// Applies only on Android 10 and later. The navigation bar is hidden, then after 100 ms
		// the flags are reset to 0. Any exception is swallowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			try
			{
				runOnUiThread(() ->
				{
					int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
					getWindow().getDecorView().setSystemUiVisibility(flags);

					// Created inside runOnUiThread, so the handler is bound to the main looper.
					Handler handler = new Handler();
					handler.postDelayed(() -> getWindow().getDecorView().setSystemUiVisibility(0), 100L);
				});
			}
			catch (Exception ex)
			{
			}
		}
	}

	private void hideCastButton()
	{
		castButton.setVisibility(View.GONE);
	}

	private void hideMenuBar()
	{
		headerLayout2.setVisibility(View.GONE);
	}

	private void expandPanel()
	{
		// fadeAnimator works as a lock: a second call during the animation is ignored.
		// currentTabIndex is the target height, and -1 means it is not known yet.
		if (controlsPanel.getVisibility() == View.VISIBLE)
		{
			return;
		}
		else if (fadeAnimator != null)
		{
			return;
		}
		else if (currentTabIndex == -1)
		{
			return;
		}

		setEnabledRecursive(controlsPanel, true);
		controlsPanel.setVisibility(View.VISIBLE);
		fadeAnimator = createHeightAnimator(0, currentTabIndex, controlsPanel);
		fadeAnimator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator)
			{

			}

			@Override
			public void onAnimationEnd(Animator animator)
			{
				// Both end and cancel clear the lock, so the panel can expand again.
				fadeAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animator)
			{
				fadeAnimator = null;
			}

			@Override
			public void onAnimationRepeat(Animator animator)
			{

			}
		});
		fadeAnimator.start();
	}

	private void showReturnButton()
	{
		backIcon.setVisibility(View.VISIBLE);
	}

	private void showEpgPanel()
	{
		deviceSelectLayout.setVisibility(View.VISIBLE);
	}

	private void showTitleText()
	{
		statusText.setVisibility(View.VISIBLE);
	}

	private void showSearchButton()
	{
		DeviceSettings device = DeviceHistory.getSelectedDevice();

		boolean paired = false;

		// Shown only when a paired, usable device is selected and the app is not paused. None of
		// these show* methods ever hide.
		if (device != null)
		{
			if (device.isPairedWithHome() && device.isUsable())
			{
				paired = true;
			}
		}

		if (!ForDigaApplication.getInstance().isPaused() && paired)
		{
			searchButton.setVisibility(View.VISIBLE);
		}
	}

	private void showSearchContainer()
	{
		DeviceSettings device = DeviceHistory.getSelectedDevice();

		boolean paired = false;

		if (device != null)
		{
			if (device.isPairedWithHome() && device.isUsable())
			{
				paired = true;
			}
		}

		if (!ForDigaApplication.getInstance().isPaused() && paired)
		{
			searchContainer.setVisibility(View.VISIBLE);
		}
	}

	private void showCastButton()
	{
		DeviceSettings device = DeviceHistory.getSelectedDevice();

		boolean validDevice = false;

		if (device != null)
		{
			if (device.isPairedWithHome() && device.isUsable())
			{
				validDevice = true;
			}
		}

		if (!ForDigaApplication.getInstance().isPaused() && validDevice)
		{
			castButton.setVisibility(View.VISIBLE);

			// Icon and tint follow whether playback is allowed.
			if (application.isPlaybackAllowed())
			{
				castButton.setImageResource(R.drawable.btn_control_cast_smapho);
				castButton.setColorFilter(whiteColor);
			}
			else
			{
				castButton.setImageResource(R.drawable.icon_cast);
				castButton.setColorFilter(menuGrayColor);
			}

			// Must run after the button is made visible, because updateCastModeColors checks that
			// visibility.
			updateCastModeColors();
		}
	}

	private void showMenuBar()
	{
		DeviceSettings device = DeviceHistory.getSelectedDevice();

		boolean valid = false;

		if (device != null)
		{
			if (device.isPairedWithHome() && device.isUsable())
			{
				valid = true;
			}
		}

		if (!ForDigaApplication.getInstance().isPaused() && valid)
		{
			headerLayout2.setVisibility(View.VISIBLE);
		}
	}

	private void slideInTabPanel()
	{
		if (deleteToolbarLayout.getVisibility() == View.VISIBLE)
		{
			return;
		}
		else if (fadeInAnimator != null)
		{
			return;
		}
		else if (lastSelectedTab == -1)
		{
			return;
		}

        setEnabledRecursive(deleteToolbarLayout, true);
		// INVISIBLE rather than GONE keeps the footer's space in the layout while the panel grows
		// to lastSelectedTab.
		footerLayout2.setVisibility(View.INVISIBLE);
		deleteToolbarLayout.setVisibility(View.VISIBLE);
		fadeInAnimator = createHeightAnimator(0, lastSelectedTab, deleteToolbarLayout);
		fadeInAnimator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator)
			{

			}

			@Override
			public void onAnimationEnd(Animator animator)
			{
				fadeInAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animator)
			{
				fadeInAnimator = null;
			}

			@Override
			public void onAnimationRepeat(Animator animator)
			{

			}
		});
		fadeInAnimator.start();
	}

	private void slideOutTabPanel()
	{
		if (deleteToolbarLayout.getVisibility() != View.VISIBLE)
		{
			return;
		}
		else if (collapseAnimator != null)
		{
			return;
		}

        // Disabled before collapsing so taps during the animation are ignored.
        setEnabledRecursive(deleteToolbarLayout, false);
		collapseAnimator = createHeightAnimator(deleteToolbarLayout.getHeight(), 0, deleteToolbarLayout);
		collapseAnimator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator)
			{

			}

			@Override
			public void onAnimationEnd(Animator animator)
			{
				deleteToolbarLayout.setVisibility(View.GONE);
				footerLayout2.setVisibility(View.VISIBLE);
				collapseAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animator)
			{
				// On cancel only the lock is cleared. The panel stays visible at its partial
				// height and the footer stays invisible.
				collapseAnimator = null;
			}

			@Override
			public void onAnimationRepeat(Animator animator)
			{

			}
		});
		collapseAnimator.start();
	}

	private void slideInSearchPanel()
	{
		if (collapseMusicPlayer.getVisibility() == View.VISIBLE)
		{
			return;
		}
		else if (fadeInAnimator != null)
		{
			return;
		}
		else if (lastSelectedTab == -1)
		{
			return;
		}

        setEnabledRecursive(collapseMusicPlayer, false);
		footerLayout2.setVisibility(View.INVISIBLE);
		collapseMusicPlayer.setVisibility(View.VISIBLE);
		fadeInAnimator = createHeightAnimator(0, lastSelectedTab, collapseMusicPlayer);
		fadeInAnimator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator)
			{

			}

			@Override
			public void onAnimationEnd(Animator animator)
			{
				fadeInAnimator = null;

				// After the panel opens, a ReclistFragment showing in the current inner tab of the
				// main tab fragment has its adapter refreshed.
				if (pagerAdapter != null)
				{
					Fragment fragment = pagerAdapter.getCurrentFragment();

					if (fragment != null && fragment instanceof MainTabFragment)
					{
						MainTabFragment mainFragment = (MainTabFragment) fragment;
						int index = mainFragment.tabHost.getCurrentTab();
						fragment = mainFragment.pagerAdapter.getItem(index);

						if (fragment != null && fragment instanceof ReclistFragment)
						{
							ReclistFragment reclistFragment = (ReclistFragment) fragment;
							reclistFragment.refreshAdapter();
						}
					}
				}
			}

			@Override
			public void onAnimationCancel(Animator animator)
			{
				fadeInAnimator = null;
			}

			@Override
			public void onAnimationRepeat(Animator animator)
			{

			}
		});
		fadeInAnimator.start();
	}

	private void slideOutSearchPanel()
	{
		if (collapseMusicPlayer.getVisibility() != View.VISIBLE)
		{
			return;
		}
		else if (collapseAnimator != null)
		{
			return;
		}

        setEnabledRecursive(collapseMusicPlayer, false);
		collapseAnimator = createHeightAnimator(collapseMusicPlayer.getHeight(), 0, collapseMusicPlayer);
		collapseAnimator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator)
			{

			}

			@Override
			public void onAnimationEnd(Animator animator)
			{
				collapseMusicPlayer.setVisibility(View.GONE);
				footerLayout2.setVisibility(View.VISIBLE);
				collapseAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animator)
			{
				collapseAnimator = null;
			}

			@Override
			public void onAnimationRepeat(Animator animator)
			{

			}
		});
		collapseAnimator.start();
	}

	private boolean isDeviceReady()
	{
		ArrayList<DeviceSettings> devices = DeviceHistory.getHistoryList();

		// A false result also schedules a move to pairing one second later, so callers should stop
		// their own work.
		if (deviceManager == null || devices == null || devices.size() == 0)
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					openPairing();
				}
			}, 1000L);

			return false;
		}

		return true;
	}

	private void openPairing()
	{
		// Crawling is stopped and the last transaction result is cleared before the pairing screen
		// replaces this one.
		CrawlManager.getInstance().stop();
		TransactionMonitor.getInstance().clearLastResult();
		Intent intent = new Intent(this, PairingActivity.class);
		relaunchActivity(intent);
	}

	private void refreshDeviceList()
	{
		// The listener is detached while the list is rebuilt and the selection restored, so
		// setSelection does not run the user-selection handler.
		deviceSpinner.setFocusable(false);
		deviceSpinner.setOnItemSelectedListener(null);

		ArrayList<DeviceSettings> devices = DeviceHistory.getHistoryList();

		ArrayList<KeyValue> list = buildDeviceList(devices);

		deviceAdapter.clear();
		deviceAdapter.addAll(list);
		deviceAdapter.notifyDataSetChanged();

		DeviceSettings device = DeviceHistory.getSelectedDevice();

		if (device != null)
		{
			// The last adapter entry is never compared. If nothing matches, the spinner keeps
			// whatever position the adapter gives it.
			for (int i = 0; i < deviceAdapter.getCount() - 1; i++)
			{
				KeyValue item = deviceAdapter.getItem(i);

				if (item.getKey().equals(device.getDeviceIdentifier()))
				{
					deviceSpinner.setSelection(i, false);
					break;
				}
			}
		}

		deviceSpinner.setOnItemSelectedListener(itemSelectedListener);
		deviceSpinner.invalidate();
	}

	// Pairs a string resource with a drawable resource for a submenu entry.
	private class IntPair
	{
		private int first;
		private int second;

		public IntPair(int first, int second)
		{
			this.first = first;
			this.second = second;
		}
	}

	private interface ResultCallback extends Parcelable
	{
		void onResult(int value);
	}
}
