package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.AppStateManager;
import com.zennolor.app.hebd.ford.Device;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.device.DeviceManager;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.download.DownloadQueue;
import com.zennolor.ap.hebd.ford.download.TransferQueue;
import com.zennolor.ap.hebd.ford.jni.HttpdProxyManager;
import com.zennolor.ap.hebd.ford.media.MediaRequest;
import com.zennolor.ap.hebd.ford.media.MediaSource;
import com.zennolor.ap.hebd.ford.model.photo.PhotoContent;
import com.zennolor.ap.hebd.ford.player.MusicPlayerController;
import com.zennolor.ap.hebd.ford.player.PlayerManager;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.service.ErrorMonitor;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.settings.DeviceRegistry;
import com.zennolor.ap.hebd.ford.setup.AppInitializer;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.CrawlManager;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.SwipeSwitchableViewPager;
import com.zennolor.dokodemodiga.R;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements EpgFragment.EpgListener, FavoriteSearchConditionFragment.OnCloseListener,
        FavoriteSearchFragment.FragmentCallback, PlaySceneListFragment.PlaySceneListener, Callback.CallbackListener, TabHostFragment.TabHostListener,
        LauncherMenuFragment.LauncherMenuListener, BaseFragment.Listener, MusicListFragment.MusicListListener, MusicPlayerFragment.PlayerCallback,
        MusicPlayerFragment2.PlayerCallbacks, MusicRendererPlayerFragment.PlayerListener, MusicRendererPlayerFragment2.PlayerCallback, SettingFragment.SettingListener,
        ListenerFragment.Callback, ProgramListFragment.ProgramListListener, ArticleDetailFragment.ArticleDetailCallback,
        LimitNotificationFragment.LimitNotificationListener, AlbumFragment.AlbumActionListener, AlbumOperationFragment.AlbumOperationListener,
        PhotoFragment.PhotoActionCallback, PhotoMessageFragment.PhotoMessageListener,
        EditFragment.EditCallback, NetworkPrintDialog.Listener, ArticleListFragment.OnArticleSelectedListener, PlayerFragment.PlayerHost,
        RelatedPgmFragment.RelatedPgmListener,
        PhotoRendererPlayerFragment.PhotoRendererCallback, PhotoSettingFragment.PhotoSettingListener, PushSettingFragment.PushSettingListener,
        RecordSettingFragment.RecordSettingListener, AttentionSettingFragment.AttentionSettingListener, RecordRecommendFragment.RecordRecommendListener,
        ContentFragment.ContentHost, RemotePairingNotificationFragment.RemotePairingListener, RendererPlayerFragment.RendererPlayerListener,
        ReserveListFragment.ReserveListListener, SettingMenuFragment.SettingActionListener, UploadFragment.UploadListener, ArticleFragment.ArticleListener,
        ProgramActionFragment.OnProgramActionListener, DramaSummaryFragment.DramaSummaryHost, DownloadContentsFragment.DownloadContentsListener,
        FavoriteWordFragment.FavoriteWordListener, PlayHistoryFragment.PlayHistoryListener, ReclistFragment.ReclistListener, TopFragment.FragmentCallback,
        WatchLaterFragment.WatchLaterListener, VpaFragment.OnVpaSelectedListener, MainLayout.ChromeController, CheckHddRemainFragment.Listener,
        HostFragment.Host, DetailProgramFragment.DetailProgramListener,
        ProgramDetailFragment.ProgramDetailListener, RecordedProgramDetailFragment.ProgramActionListener, RecordedProgramTopFragment.OnMiniPlayerListener,
        DetailSceneListFragment.SceneActionListener, NotificationFragment.NotificationListener, Callbacks.StringRequester,
        MessageDialogFragment.CheckedChangeListener, MessageDialogFragment.ButtonClickListener {
    private static String ACTION_RECONNECT_LAUNCHER_EPG = "reconnectLauncherEpgTapped";
    private static String reconnectPhotoWatchAction = "reconnectLauncherPhotoWatchTapped";
    private static String reconnectPhotoUploadAction = "reconnectLauncherPhotoUploadTapped";
    private static String ACTION_POWER_OFF = "poweroff";
    private static String stopMusicPlayerAction = "stopMusicPlayer";
    private static String epgAppealAction = "epgAppeal";
    private static String changeRendererErrorAction = "changeRendererError";
    // Must match the code compared in onRequestPermissionsResult; results with any other code do
    // not touch permissionCallback.
    private static int permissionRequestCode = 1000;
    // Public tag, so other classes can find the photo message fragment by the same string.
    public static String PHOTO_MESSAGE_FRAGMENT_TAG = "photoMessageCreateFragment";
    // Static, so it outlives a single activity instance and is shared between instances.
    static int pendingRequestCode;
    private ValueAnimator collapseAnimator;
    private LinearLayout dateInfoLayout;
    private TextView dateText;
    private TextView infoSubtitleView;
    private FrameLayout infoSubtitleFrame;
    private FrameLayout overlayFrame;
    private LinearLayout headerLayout;
    private ImageView helpIcon = null;
    private RelativeLayout headerBar = null;
    private ImageView footerIcon = null;
    private ImageView backIcon = null;
    private ImageView homeIcon = null;
    private ImageView epgIcon = null;
    private ImageView hideFullScreenPopup = null;
    private ImageView settingsIcon = null;
    private TextView deleteText = null;
    private LinearLayout collapseMusicPlayer = null;
    private LinearLayout expandMusicPlayer = null;
    private RelativeLayout rootLayout = null;
    private int currentTabIndex = -1;
    private Context appContext = null;
    private TabHost tabHost = null;
    private SwipeSwitchableViewPager viewPager = null;
    private Fragment currentFragment = null;
    private AppStateManager appSettings = AppStateManager.getInstance();
    private ForDigaApplication application = ForDigaApplication.getInstance();
    private DeviceManager deviceManager = null;
    private boolean isResumed = false;
    private long lastBackTime = 0L;
    private boolean isFirstLaunch = true;
    private boolean isMenuOpen = false;
    private boolean isBusy = false;
    private PlayerManager player = null;
    private RendererManager castSession = null;
    private MusicPlayerController playerController = null;
    private DownloadManager downloadManager = null;
    private DownloadQueue downloadQueue = null;
    private TransferQueue downloadQueue2 = null;
    private PlaySceneListFragment activeDeviceTask = null;
    private LoadingDialog progressDialog = null;
    private ForDigaApplication.ChangeListener appListener = null;
    private ImageView bannerImage = null;
    private ImageView miniPauseButton = null;
    private FrameLayout leftOverlay = null;
    private FrameLayout miniPauseGray = null;
    private FrameLayout epgFrame = null;
    private ProgressBar progressBar = null;
    private String lastDeviceName = null;
    private String idParam = null;
    private String albumIdParam = null;
    private String lastMediaUri = null;
    private String lastMediaType = null;
    private String disknameParam = null;
    private String helpUrlParam = null;
    private String authorityParam = null;
    private String pendingTitle = null;
    private String lastMediaGenre = null;
    private boolean hasNoLogin = false;
    private LauncherMenuFragment contentFragment = null;
    private LauncherKnobFragment bottomBar = null;
    private MainActivity.ActivityLifecycleTracker lifecycleCallbacks = null;
    private ObjectAnimator fadeAnimator2 = null;
    private boolean castPending = false;
    private RemotePairingNotificationFragment detailFragment2 = null;
    private Object selectedItem = null;
    private FavoriteSearchConditionFragment menuFragment = null;
    private RendererPlayerFragment homeFragment2 = null;
    private PhotoRendererPlayerFragment detailFragment = null;
    private Fragment rendererFragment = null;
    private Object permissionLock = new Object();
    private Callbacks.IntCallback permissionCallback = null;
    private FordNotifier.Registration orientationListener = null;
    // onNotify may arrive off the main thread, so the cast icon update is posted to the UI thread.
    private FordNotifier.NotificationListener networkCallback = new FordNotifier.NotificationListener() {
        @Override
        public void onNotify(int value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCastIcon();
                }
            });
        }
    };
    private int firstCount = 0;
    private int landscapeTab = 0;
    // Any renderer result, whatever its arguments, hides both gray overlays placed by the mini
    // player's play and pause buttons.
    private RendererManager.ResultCallback playerProgressCallback = new RendererManager.ResultCallback() {
        @Override
        public void onResult(Object... args) {
            leftOverlay.setVisibility(View.INVISIBLE);
            miniPauseGray.setVisibility(View.INVISIBLE);
        }
    };
    private MessageDialogFragment messageDialog = null;

    public interface ActionCallback {
        void onConfirm();

        void onCancel();
    }

    // The timer thread only posts to the handler; the alpha animation and visibility change must
    // run on the handler's thread.
    class FadeOutTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A 200 ms fade from fully opaque to transparent; the element is set to GONE
                    // only when the animation ends.
                    fadeAnimator2 = ObjectAnimator.ofFloat(castElement, "alpha", 1.f, 0.f);
                    fadeAnimator2.setDuration(200);
                    fadeAnimator2.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            castElement.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    fadeAnimator2.start();
                }
            });
        }
    }

    // An action that can be stored in a Bundle or Intent and later run with one int argument.
    private interface ParcelableAction extends Parcelable {
        void execute(int value);
    }

    public interface DialogResultListener {
        void onPositive();

        void onNegative();

        void onCancel();
    }

    // Pairs an icon resource id with a text resource id for one menu item.
    private class MenuEntry {
        private int iconResId;
        private int textResId;

        public MenuEntry(int iconResId, int textResId) {
            this.iconResId = iconResId;
            this.textResId = textResId;
        }
    }

    @Override
    public void showReserveList() {
        // Any open full-screen popup is dismissed before the reserve list is placed into the same
        // container.
        dismissFullScreenPopup();
        ReserveListFragment reserveFragment = new ReserveListFragment();

        FragmentManager fragmentMgr = d();
        FragmentTransaction transaction = fragmentMgr.a();
        transaction.a(4097);
        transaction.a(R.id.full_screen_popup, reserveFragment);

        transaction.a((String) null);

        transaction.c();
        fragmentMgr.b();
    }

    // active=true disables the five bottom icons, shows the main toolbar and hides the footer;
    // active=false only hides the toolbar and leaves the footer as it was.
    @Override
    public void setBottomButtonsEnabled(boolean active) {
        boolean isBannerVisible = false;
        MainLayout.ViewElement toolbarLayout;
        if (active) {
            backIcon.setEnabled(false);
            homeIcon.setEnabled(false);
            epgIcon.setEnabled(false);
            hideFullScreenPopup.setEnabled(false);
            settingsIcon.setEnabled(false);
            updateActionButtons(MainLayout.ActionType.ACTION_TYPE_DOWNLOAD);
            MainLayout.ViewElement mainToolbar = MainLayout.ViewElement.VIEW_MAIN_TOOLBAR_LAYOUT;
            isBannerVisible = true;
            setMainViewVisible(mainToolbar, true);
            toolbarLayout = MainLayout.ViewElement.VIEW_MAIN_FOOTER_LAYOUT;
        } else {
            toolbarLayout = MainLayout.ViewElement.VIEW_MAIN_TOOLBAR_LAYOUT;
        }
        setMainViewVisible(toolbarLayout, isBannerVisible);
    }

    @Override
    public void onOverlayClosed() {
        dismissOverlay();
    }

    @Override
    public void removeHomeFragment(boolean hideMiniPlayer) {
        if (hideMiniPlayer) {
            dateInfoLayout.setVisibility(View.GONE);
        }

        if (activeDeviceTask != null) {
            exitPlayer();
        }

        // A second call after removal returns here, though it still hides the mini player and
        // exits the player if asked.
        if (homeFragment2 == null) return;
        FragmentTransaction tx = d().a();
        tx.a(8194);
        tx.a(homeFragment2);
        tx.c();
        // The reference is dropped so the null test above treats the fragment as gone.
        homeFragment2 = null;
        d().b();
        updateCastIcon();
    }

    @Override
    public void onOverlayToggled() {
        toggleOverlay();
    }

    @Override
    public void onPlaybackPaused(boolean playing) {
        setPlaybackUi(playing);
    }

    @Override
    public void onRendererErrorDismissed() {
        showRendererError((Object) null);
    }

    @Override
    public void removeDetailFragment(boolean remove) {
        if (detailFragment == null) return;
        FragmentTransaction tx = d().a();
        // With remove=false the fragment stays referenced, so a later call can still remove it.
        if (remove) {
            tx.a(8194);
            tx.a(detailFragment);
            tx.c();
            detailFragment = null;
        } else {
            tx.b(detailFragment);
            tx.c();
        }
        d().b();
    }

    @Override
    public void openLauncherTab() {
        // In remote mode the tab is not switched; a reconnect prompt appears only if the device
        // requires it, otherwise nothing happens.
        if (application.isRemoteMode()) {
            Device connectedDevice = DeviceRegistry.getCurrentDevice();
            if (connectedDevice.isReconnectRequired()) {
                showReconnectConfirm(reconnectPhotoWatchAction);
            }
        } else {
            // The tab host, the pager and the saved last tab must get the same index, here 3, or a
            // restart reopens a different tab.
            tabHost.setCurrentTab(3);
            viewPager.setCurrentItem(3);
            AppPreferences.setLastTab(3);
            bottomBar.close();
        }

    }

    @Override
    public Fragment getDisplayedFragment() {
        return getCurrentFragment();
    }

    public void setPendingFlag(boolean isMenuOpen) {
        this.isMenuOpen = isMenuOpen;
    }

    @Override
    public void onPairingFinished() {
        refreshPairingState();
    }

    @Override
    public void setRendererVisible(boolean visible) {
        updateRendererVisibility(visible);
    }

    @Override
    public void showEpgLauncher() {
        if (application.isRemoteMode()) {
            Device connectedDevice = DeviceRegistry.getCurrentDevice();
            if (connectedDevice.isReconnectRequired()) {
                showReconnectConfirm(ACTION_RECONNECT_LAUNCHER_EPG);
            }
        } else {
            // Same rule as openLauncherTab, with index 0.
            tabHost.setCurrentTab(0);
            viewPager.setCurrentItem(0);
            AppPreferences.setLastTab(0);
            bottomBar.close();

            Device manualDevice = DeviceRegistry.getCurrentDevice();
            if (manualDevice != null) {
                // The EPG appeal is offered only for a known device with EPG disabled and only
                // while neither the "never show" nor the "already shown" preference is set.
                if (!manualDevice.isEpgEnabled() && !AppPreferences.isEpgAppealNeverShow() && !AppPreferences.isEpgAppealShown()) {
                    Bundle args = new Bundle();
                    args.putString(MessageDialogFragment.titleKey, getString(R.string.epg_appeal_dialog_title));
                    args.putString(MessageDialogFragment.messageKey, getString(R.string.epg_appeal_dialog_message));
                    args.putString(MessageDialogFragment.checkBoxMessageKey, getString(R.string.epg_appeal_dialog_never_show));
                    args.putBoolean(MessageDialogFragment.checkBoxValueKey, false);
                    args.putInt(MessageDialogFragment.positiveKey, R.string.epg_appeal_dialog_change_now);
                    args.putInt(MessageDialogFragment.negativeKey, R.string.epg_appeal_dialog_cancel);
                    args.putInt(MessageDialogFragment.typeKey, MessageDialogFragment.singleButtonType);
                    showDialog(args, epgAppealAction);
                }
            }
        }

    }

    public void setLauncherClickable(boolean clickable) {
        overlayFrame.setClickable(clickable);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes that arrive while isFirstLaunch is still set are ignored.
        if (isFirstLaunch) return;
        // isInMultiWindowMode exists only from API 24, so the version test must stay ahead of the
        // call; in multi-window mode the tablet layout and renderer handling below are skipped.
        if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) return;

        if (application.isTablet()) {
            refreshMusicFragments(newConfig.orientation);
            // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE and 1 is ORIENTATION_PORTRAIT;
            // each orientation restores its own saved index, landscapeTab or firstCount.
            if (newConfig.orientation == 2) {
                setPlayerIndex(landscapeTab);
                // pendingRequestCode is static, so the tab index it holds is shared by every
                // instance of this activity; it is restored only while the launcher knob is
                // closed.
                if (!bottomBar.isOpen()) {
                    setTabIndex(pendingRequestCode);
                }
            } else if (newConfig.orientation == 1) {
                setPlayerIndex(firstCount);
                if (!bottomBar.isOpen()) {
                    setTabIndex(pendingRequestCode);
                }
            }
        }

        // Music controls are enabled only on tab 2 with an active music controller; every other
        // combination disables them.
        if (tabHost.getCurrentTab() == 2 && playerController.isActive()) {
            enableMusicControls();
        } else {
            disableMusicControls();
        }

        // Only a renderer on tab 2 that is playing or paused skips the final pause; no selected
        // renderer, or a renderer that is idle, ends in pauseMusicRenderer.
        if (tabHost.getCurrentTab() == 2) {
            if (rendererFragment instanceof MusicRendererPlayerFragment) {
                if (castSession.getSelectedRenderer() == null) {
                    pauseMusicRenderer();
                    return;
                }
                if (((MusicRendererPlayerFragment) rendererFragment).isPlaying() || ((MusicRendererPlayerFragment) rendererFragment).isPaused()) {
                    hideRendererIfPlaying();
                    return;
                }
            } else if (rendererFragment instanceof MusicRendererPlayerFragment2) {
                if (castSession.getSelectedRenderer() == null) {
                    pauseMusicRenderer();
                    return;
                }
                if (((MusicRendererPlayerFragment2) rendererFragment).isPlaying() || ((MusicRendererPlayerFragment2) rendererFragment).isPaused()) {
                    hideRendererIfPlaying();
                    return;
                }
            }
        }
        pauseMusicRenderer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets follow the user's rotation; phones stay portrait, so the orientation handling
        // below applies to tablets only.
        if (application.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_main);
        appContext = this;
        AppInitializer.initialize();
        AppInitializer.start();

        if (!AppPreferences.isLoggedIn()) {
            hasNoLogin = true;
        }

        // Every extra is read with Bundle.getString, so a missing key yields null; the "nickname"
        // extra is kept in lastMediaUri. onNewIntent parses the same keys and must be kept in step
        // with this block.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            lastDeviceName = bundle.getString("sctr");
            idParam = bundle.getString("id");
            albumIdParam = bundle.getString("albumid");
            lastMediaUri = bundle.getString("nickname");
            disknameParam = bundle.getString("diskname");
            helpUrlParam = bundle.getString("helpurl");
            application.setAlbumId(albumIdParam);
            application.setNickname(lastMediaUri);

            lastMediaType = bundle.getString("photoDestination");
            authorityParam = bundle.getString("authority");
            pendingTitle = bundle.getString("path");
            lastMediaGenre = bundle.getString("params");
            checkMusicAvailability();
        }

        deviceManager = DeviceManager.getInstance();

        initHeaderViews();
        initFooterViews();
        bindToolbarViews();

        // tabHost is read below to decide whether the players start visible, so it must already be
        // set up by the view setup calls above.
        DeviceManager.getInstance().registerContext(application);

        HttpdProxyManager.getInstance().start();

        // The player fragment variant is picked once from device type and current orientation; its
        // visibility depends on active content and tab 2 being current.
        boolean hasCurrentContent = MusicPlayerController.getInstance().isActive();
        if (application.isTablet() && ForDigaApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            currentFragment = MusicPlayerFragment2.newInstance(false, hasCurrentContent);
        } else {
            currentFragment = MusicPlayerFragment.newInstance(false, hasCurrentContent);
        }
        if (hasCurrentContent && tabHost.getCurrentTab() == 2) {
            d().a().a(R.id.music_player_container, currentFragment).c(currentFragment).c();
        } else {
            d().a().a(R.id.music_player_container, currentFragment).b(currentFragment).c();
        }

        // Same rule for the renderer fragment: the landscape-tablet variant, visible only when a
        // renderer is active and tab 2 is current.
        boolean isCastActive = RendererManager.getInstance().isActive();
        if (application.isTablet() && ForDigaApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rendererFragment = MusicRendererPlayerFragment2.newInstance(false, isCastActive, false);
        } else {
            rendererFragment = MusicRendererPlayerFragment.newInstance(false, isCastActive, false);
        }
        if (isCastActive && tabHost.getCurrentTab() == 2) {
            d().a().a(R.id.music_renderer_frame, rendererFragment).c(rendererFragment).c();
        } else {
            d().a().a(R.id.music_renderer_frame, rendererFragment).b(rendererFragment).c();
        }

        progressDialog = new LoadingDialog(this);

        appSettings.addListener(powerListener);
        lifecycleCallbacks = new MainActivity.ActivityLifecycleTracker();
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        player = PlayerManager.getInstance();
        castSession = RendererManager.getInstance();
        playerController = MusicPlayerController.getInstance();
        downloadManager = DownloadManager.getInstance();
        downloadQueue = DownloadQueue.getInstance();
        downloadQueue.setContext(this);
        downloadQueue2 = TransferQueue.getInstance();
        downloadQueue2.setContext(this);

        CrawlManager.getInstance().addListener(crawlingListener);

        // The registration is kept in a field so onDestroy can remove exactly this listener.
        orientationListener = new FordNotifier.Registration(158, networkCallback);
        FordNotifier.getInstance().addFirstListener(orientationListener);
        dateInfoLayout = (LinearLayout) findViewById(R.id.renderer_mini_player);
        dateInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object source = castSession.getCurrentSource();
                // A String source opens the renderer player and PhotoContent opens the photo
                // renderer; any other source type leaves the click unanswered.
                if (source instanceof String) {
                    showRendererPlayer((MediaSource) null, (MediaRequest) null);
                    return;
                }
                if (source instanceof PhotoContent) {
                    showRenderer();
                }
            }
        });
        dateInfoLayout.setVisibility(View.GONE);

        dateText = (TextView) findViewById(R.id.smallplayer_title_text);
        infoSubtitleView = (TextView) findViewById(R.id.smallplayer_date_text);
        infoSubtitleFrame = (FrameLayout) findViewById(R.id.smallplayer_button_layout);

        bannerImage = (ImageView) findViewById(R.id.smallplayer_play_button);
        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gray overlay stays up until playerProgressCallback hides it when the
                // renderer answers.
                leftOverlay.setVisibility(View.VISIBLE);
                if (castSession.getCurrentSource() instanceof PhotoContent) {
                    detailFragment.togglePlayPause();
                } else {
                    castSession.requestAction(null, playerProgressCallback);
                }
                setPlaybackUi(true);
            }
        });

        miniPauseButton = (ImageView) findViewById(R.id.smallplayer_pause_button);
        miniPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the pause button's gray overlay; for non-photo sources
                // playerProgressCallback hides it again on the renderer's answer.
                miniPauseGray.setVisibility(View.VISIBLE);
                if (castSession.getCurrentSource() instanceof PhotoContent) {
                    if (detailFragment != null) {
                        detailFragment.togglePlayPause();
                    }
                } else {
                    castSession.pausePlayback(null, playerProgressCallback);
                }
                setPlaybackUi(false);
            }
        });

        // These overlays are looked up after the click listeners that use them, which is fine
        // because clicks can only come once onCreate has finished.
        leftOverlay = (FrameLayout) findViewById(R.id.smallplayer_play_button_gray);
        miniPauseGray = (FrameLayout) findViewById(R.id.smallplayer_pause_button_gray);
        ErrorMonitor.getInstance().addListener(errorListener);
        overlayFrame = (FrameLayout) findViewById(R.id.launcher_container_wrapper);
        headerLayout = (LinearLayout) findViewById(R.id.launcher_container);
        bottomBar = new LauncherKnobFragment();
        d().a().b(R.id.launcher_container_wrapper, bottomBar, null).d();
        contentFragment = new LauncherMenuFragment();
        d().a().b(R.id.launcher_container, contentFragment, "LauncherMenuFragment").d();
        epgFrame = (FrameLayout) findViewById(R.id.loading_progress);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        checkAutoUpdate();
        showInformationDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The proxy keeps running while music playback, the download queue or the transfer queue
        // is still active, since those can outlive this activity; it is stopped only when all
        // three are idle.
        if (!MusicPlayerController.getInstance().isActive() && !DownloadQueue.getInstance().isRunning() && !TransferQueue.getInstance().isRunning()) {
            HttpdProxyManager.getInstance().stop();
        }
        isResumed = false;
        lastBackTime = 0L;
        // Listeners registered in onCreate are removed here so the singletons stop calling back
        // into a destroyed activity.
        deviceManager.unregisterContext(this);
        deviceManager.addSessionListener(loadListener);
        deviceManager.unregisterContext(application);
        appSettings.removeListener(powerListener);
        application.removeChangeListener(appListener);
        ErrorMonitor.getInstance().removeListener(errorListener);
        FordNotifier.getInstance().removeListener(orientationListener);
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // From API 26 the framework calls the two-argument overload below, whose default
        // implementation calls this one, so returning here keeps the change from being handled
        // twice.
        if (Build.VERSION.SDK_INT >= 26) return;
        if (isFirstLaunch) return;

        if (isInMultiWindowMode) {
            // The value 1 is Configuration.ORIENTATION_PORTRAIT, so entering multi-window mode
            // uses the portrait fragments whatever the screen orientation.
            refreshMusicFragments(1);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (isFirstLaunch) return;
        if (isInMultiWindowMode) {
            // The portrait fragments are forced only when the window reports landscape while in
            // multi-window mode.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                refreshMusicFragments(1);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Fields are overwritten on every new intent, so a key missing here clears the value taken
        // from an earlier intent.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            lastDeviceName = bundle.getString("sctr");
            idParam = bundle.getString("id");
            albumIdParam = bundle.getString("albumid");
            lastMediaUri = bundle.getString("nickname");
            disknameParam = bundle.getString("diskname");
            helpUrlParam = bundle.getString("helpurl");
            application.setAlbumId(albumIdParam);
            application.setNickname(lastMediaUri);
            lastMediaType = bundle.getString("photoDestination");
            authorityParam = bundle.getString("authority");
            pendingTitle = bundle.getString("path");
            lastMediaGenre = bundle.getString("params");
            checkMusicAvailability();
        }
        // Pending navigation resumes only after the first launch; before that the new values stay
        // stored.
        if (!isFirstLaunch) {
            resumePendingNavigation();
        }
    }

    @Override
    public void onPause() {
        // Pause work runs before the superclass pause.
        prepareForPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // The lock guards permissionCallback, which is read and cleared here as one step.
            synchronized (permissionLock) {
                if (permissionCallback != null) {
                    // An empty result array, as Android delivers when the request is interrupted,
                    // skips the callback but still clears it, so each stored callback is used at
                    // most once.
                    if (grantResults != null && grantResults.length > 0)
                        permissionCallback.onResult(grantResults[0]);
                    permissionCallback = null;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
