package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Parcel;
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
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.model2.EventRecord;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.ap.hebd.ford.player.PlaybackController;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.SwipeSwitchableViewPager;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements
        EpgFragment.EpgListener,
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
        PhotoPlayerFragment.PlayerHost,
        ArticleListFragment.OnArticleSelectedListener,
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
        DramaSummaryFragment.DramaSummaryHost,
        DownloadContentsFragment.DownloadContentsListener,
        FavoriteWordRegistrationFragment.FavoriteWordListener,
        PlayHistoryFragment.PlayHistoryListener,
        ReclistFragment.ReclistListener,
        RecordSummaryDetailFragment.FragmentCallback,
        WatchLaterFragment.WatchLaterListener,
        VpaSettingFragment.OnVpaSelectedListener,
        BaseArticleFragment.ChromeController,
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
    private ValueAnimator fadeAnimator;
    private ImageView logoImage;
    private RelativeLayout headerLayout2;
    private ImageView castButton;
    private ImageView menuIcon;
    private ImageView backIcon;
    private ImageView homeIcon;
    private ImageView epgIcon;
    private ImageView helpIcon;
    private LinearLayout footerLayout = null;

    private int pendingId = -1;
    private FordNotifier.Registration orientationListener = null;
    private MessageDialogFragment dialogFragment = null;

    // Runs on the Timer's own thread, so the fade is posted through handler to touch the view and
    // animator there instead.
    class FadeOutTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    // Fades castElement from fully opaque to transparent over 200 ms.
                    fadeAnimator2= ObjectAnimator.ofFloat(castElement, "alpha", 1f, 0f).setDuration(200L);
                    fadeAnimator2.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Sets GONE once the fade ends so the element no longer takes layout
                            // space or touches. Android also calls onAnimationEnd after a cancel,
                            // so a cancelled fade still hides the element.
                            castElement.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
                    fadeAnimator2.start();
                }
            });
        }
    }

    public interface ActionCallback {
        void onConfirm();
        void onCancel();
    }

    private static String ACTION_RECONNECT_LAUNCHER_EPG = "reconnectLauncherEpgTapped";
    private static String reconnectPhotoWatchAction = "reconnectLauncherPhotoWatchTapped";
    private static String reconnectPhotoUploadAction = "reconnectLauncherPhotoUploadTapped";
    private static String startRendererAction = "startRenderer";
    private static String startPlayerAction = "startPlayer";
    private static String startPhotoPlayerAction = "startPhotoPlayer";

    // Every implementation returns 0 from describeContents and writes nothing to the parcel. The
    // behaviour and captured values live only in the in-memory instance.
    private interface ResultCallback extends Parcelable {
        void onResult(int resultCode);
    }

    private Context appContext = null;

    private class IntPair {
        private int first;
        private int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

    // Carries out a pending launcher request, first asking to stop whatever playback is running.
    private void resumePendingNavigation() {
        // A non-null lastDeviceName is a pending launcher request code, consumed by
        // navigateToPendingScreen. In every confirm dialog below, a negative answer clears it and
        // drops the request.
        if (this.lastDeviceName != null) {
            // Nothing is playing here, so other busy states are checked in a fixed priority order.
            // The first match shows its own confirm dialog and defers navigation to the dialog's
            // answer.
            if (!playerController.isActive() && !castSession.isPlayingCurrentItem()) {
                final MediaPlayerManager playerManager = MediaPlayerManager.getInstance();
                if (playerManager.isActive()) {
                    showDeviceChangeDialog(new ResultCallback() {
                        @Override
                        public void onResult(int resultCode) {
                            if (resultCode == Dialog.BUTTON_POSITIVE) {
                                if (MainActivity.this.confirmDialogHost != null) {
                                    // Only finishes the player when a PlayerFragment is attached.
                                    // The media player view is hidden either way.
                                    playerManager.finishPlayer();
                                }
                                MainActivity.this.hideMediaPlayer();
                                MainActivity.this.navigateToPendingScreen();
                            } else {
                                MainActivity.this.lastDeviceName = null;
                            }
                        }
                        public int describeContents() { return 0; }
                        public void writeToParcel(Parcel dest, int flags) {}
                    });
                    return;
                }
                if (RendererManager.getInstance().isConnected()) {
                    showDeviceChangeDialog2(new ResultCallback() {
                        public void onResult(int resultCode) {
                            if (resultCode == Dialog.BUTTON_POSITIVE) {
                                if (MainActivity.this.homeFragment2 != null) {
                                    MainActivity.this.setPlayerActive(false);
                                }
                                MainActivity.this.navigateToPendingScreen();
                            } else {
                                MainActivity.this.lastDeviceName = null;
                            }
                        }
                        public int describeContents() { return 0; }
                        public void writeToParcel(Parcel dest, int flags) {}
                    });
                }
                // An open article list takes precedence over a photo renderer, downloads and
                // uploads.
                if (this.deviceSelectFragment != null) {
                    showDeviceChangeDialogOnPopup(new ResultCallback() {
                        @Override
                        public void onResult(int resultCode) {
                            if (resultCode == Dialog.BUTTON_POSITIVE) {
                                if (MainActivity.this.deviceSelectFragment != null) {
                                    MainActivity.this.clearDeviceSelect();
                                }
                                MainActivity.this.navigateToPendingScreen();
                            } else {
                                MainActivity.this.lastDeviceName = null;
                            }
                        }
                        public int describeContents() { return 0; }
                        public void writeToParcel(Parcel dest, int flags) {}
                    });
                    return;
                }
                if (this.detailFragment != null) {
                    showDeviceChangeDialogOnRenderer(new ResultCallback() {
                        public void onResult(int resultCode) {
                            if (resultCode == Dialog.BUTTON_POSITIVE) {
                                if (MainActivity.this.detailFragment != null) {
                                    MainActivity.this.releaseRendererConnection();
                                }
                                MainActivity.this.navigateToPendingScreen();
                            } else {
                                MainActivity.this.lastDeviceName = null;
                            }
                        }
                        public int describeContents() { return 0; }
                        public void writeToParcel(Parcel dest, int flags) {}
                    });
                    return;
                }
                // Active downloads are stopped only after the user confirms. Navigating first
                // would leave them running behind the new screen.
                if (hasActiveDownloads()) {
                    showDeviceChangeDialog2(new ResultCallback() {
                        public void onResult(int resultCode) {
                            if (resultCode == Dialog.BUTTON_POSITIVE) {
                                MainActivity.this.stopAllBackgroundTasks();
                                MainActivity.this.navigateToPendingScreen();
                            } else {
                                MainActivity.this.lastDeviceName = null;
                            }
                        }
                        public int describeContents() { return 0; }
                        public void writeToParcel(Parcel dest, int flags) {}
                    });
                    return;
                }
                // Only asks when the photo list reports an upload in progress, that is, when
                // getListener returns non-null.
                if (this.homeFragment != null) {
                    UploadMultipleDialog uploadDialog = this.homeFragment.getListener();
                    if (uploadDialog != null) {
                        showUploadConfirm(new ResultCallback() {
                            public void onResult(int resultCode) {
                                if (resultCode == Dialog.BUTTON_POSITIVE) {
                                    MainActivity.this.navigateToPendingScreen();
                                } else {
                                    MainActivity.this.lastDeviceName = null;
                                }
                            }
                            public int describeContents() { return 0; }
                            public void writeToParcel(Parcel dest, int flags) {}
                        }, uploadDialog);
                        return;
                    }
                }
                // Nothing is busy, so the request is carried out without asking.
                navigateToPendingScreen();
                return;
            }
            // The player controller or the cast session is playing, so leaving needs confirmation
            // first.
            showDeviceChangeDialogOnHost(new ResultCallback() {
                public void onResult(int resultCode) {
                    if (resultCode == Dialog.BUTTON_POSITIVE) {
                        if (MainActivity.this.currentFragment != null) {
                            // Collapses whichever music player variant is current before the
                            // screen changes. Other fragment types are left alone.
                            if (MainActivity.this.playerController.isActive()) {
                                if (MainActivity.this.currentFragment instanceof MusicPlayerFragment) {
                                    ((MusicPlayerFragment) MainActivity.this.currentFragment).showMainPlayerScreen();
                                } else if (MainActivity.this.currentFragment instanceof MusicPlayerFragment2) {
                                    ((MusicPlayerFragment2) MainActivity.this.currentFragment).hidePlayer();
                                }
                            }
                        }
                        // Disconnects only when castSession exists and is playing its current
                        // item.
                        if (!(MainActivity.this.castSession == null || !MainActivity.this.castSession.isPlayingCurrentItem())) {
                            MainActivity.this.disconnectDevice();
                        }
                        MainActivity.this.navigateToPendingScreen();
                        return;
                    }
                    MainActivity.this.lastDeviceName = null;
                }
                public int describeContents() { return 0; }
                public void writeToParcel(Parcel dest, int flags) {}
            });
            return;
        }
        // The authority is cleared before parsing, so a request that fails or is cancelled is
        // never retried on a later call.
        if (this.authorityParam != null) {
            String authority = this.authorityParam;
            this.authorityParam = null;
            // Without a selected device, or when it is not home-paired, the request is silently
            // dropped and only the lastMediaType step below runs.
            final DeviceSettings deviceSettings = DeviceHistory.getSelectedDevice();
            if (deviceSettings != null) {
                if (deviceSettings.isHomePairing()) {
                    EventRecord event;
                    if ("pgmsearch".equals(authority)) {
                        try {
                            // lastMediaGenre must be a JSON object with a "title" string. Anything
                            // unparsable, including a missing title, ends in the catch below and
                            // is ignored.
                            JSONObject json = new JSONObject(this.lastMediaGenre);
                            final String jstring = json.getString("title");
                            // "/future" opens the activity popup in mode 0 and "/rec" in mode 1.
                            // Any other pendingTitle does nothing.
                            if ("/future".equals(this.pendingTitle)) {
                                // With no active PlayerFragment, the popup opens at once.
                                // Otherwise the user must first confirm closing the player.
                                if (this.confirmDialogHost == null || !this.confirmDialogHost.isPlayerActive()) {
                                    if (this.playerController.isActive() && this.currentFragment != null) {
                                        // Resizes the current music player and shows the header
                                        // and footer, so the popup is not opened under a
                                        // full-screen player.
                                        if (this.currentFragment instanceof MusicPlayerFragment) {
                                            ((MusicPlayerFragment) this.currentFragment).expandToLargePlayer();
                                        } else if (this.currentFragment instanceof MusicPlayerFragment2) {
                                            ((MusicPlayerFragment2) this.currentFragment).showSmallPlayer();
                                        }
                                        setMainViewVisible(BaseArticleFragment.ChromeView.VIEW_MAIN_HEADER_LAYOUT, true);
                                        setMainViewVisible(BaseArticleFragment.ChromeView.VIEW_MAIN_FOOTER_LAYOUT, true);
                                    }
                                    if (this.deviceSelectFragment != null) {
                                        clearDeviceSelect();
                                    }
                                    // The popup is always opened from the first tab.
                                    this.tabHost.setCurrentTab(0);
                                    showActivityPopup(deviceSettings.getDeviceIdentifier(), 0, jstring);
                                    return;
                                }
                                // Unlike the launcher dialogs, a negative answer needs no cleanup
                                // because authorityParam was already cleared.
                                showDeviceChangeDialog(new ResultCallback() {
                                    @Override
                                    public void onResult(int resultCode) {
                                        if (resultCode == Dialog.BUTTON_POSITIVE) {
                                            // This dialog is shown only while confirmDialogHost is
                                            // non-null and active. isPlayerActive is checked again
                                            // because the player may have closed while the dialog
                                            // was up.
                                            if (MainActivity.this.confirmDialogHost.isPlayerActive()) {
                                                MainActivity.this.confirmDialogHost.closePlayer();
                                            }
                                            MainActivity.this.hideMediaPlayer();
                                            MainActivity.this.tabHost.setCurrentTab(0);
                                            MainActivity.this.showActivityPopup(deviceSettings.getDeviceIdentifier(), 0, jstring);
                                        }
                                    }
                                    @Override
                                    public int describeContents() { return 0; }
                                    @Override
                                    public void writeToParcel(Parcel dest, int flags) {}
                                });
                                return;
                            }
                            if ("/rec".equals(this.pendingTitle)) {
                                if (this.confirmDialogHost == null || !this.confirmDialogHost.isPlayerActive()) {
                                    if (this.playerController.isActive() && this.currentFragment != null) {
                                        if (this.currentFragment instanceof MusicPlayerFragment) {
                                            ((MusicPlayerFragment) this.currentFragment).expandToLargePlayer();
                                        } else if (this.currentFragment instanceof MusicPlayerFragment2) {
                                            ((MusicPlayerFragment2) this.currentFragment).showSmallPlayer();
                                        }
                                        setMainViewVisible(BaseArticleFragment.ChromeView.VIEW_MAIN_HEADER_LAYOUT, true);
                                        setMainViewVisible(BaseArticleFragment.ChromeView.VIEW_MAIN_FOOTER_LAYOUT, true);
                                    }
                                    if (this.deviceSelectFragment != null) {
                                        clearDeviceSelect();
                                    }
                                    this.tabHost.setCurrentTab(0);
                                    showActivityPopup(deviceSettings.getDeviceIdentifier(), 1, jstring);
                                    return;
                                }
                                showDeviceChangeDialog(new ResultCallback() {
                                    @Override
                                    public void onResult(int resultCode) {
                                        if (resultCode == Dialog.BUTTON_POSITIVE) {
                                            if (MainActivity.this.confirmDialogHost.isPlayerActive()) {
                                                MainActivity.this.confirmDialogHost.closePlayer();
                                            }
                                            MainActivity.this.hideMediaPlayer();
                                            MainActivity.this.tabHost.setCurrentTab(0);
                                            MainActivity.this.showActivityPopup(deviceSettings.getDeviceIdentifier(), 1, jstring);
                                        }
                                    }
                                    @Override
                                    public int describeContents() { return 0; }
                                    @Override
                                    public void writeToParcel(Parcel dest, int flags) {}
                                });
                                return;
                            }
                        } catch (Exception e) {
                            // Malformed parameters are ignored
                        }
                    } else if ("pgmdetail".equals(authority)) {
                        try {
                            JSONObject json = new JSONObject(this.lastMediaGenre);
                            // fromJson returns null for a record it cannot build. In that case
                            // nothing is shown and the request is dropped.
                            event = EventRecord.fromJson(deviceSettings.getDeviceIdentifier(), json);
                            if (event != null) {
                                if (this.confirmDialogHost == null || !this.confirmDialogHost.isPlayerActive()) {
                                    if (this.playerController.isActive() && this.currentFragment != null) {
                                        if (this.currentFragment instanceof MusicPlayerFragment) {
                                            ((MusicPlayerFragment) this.currentFragment).expandToLargePlayer();
                                        } else if (this.currentFragment instanceof MusicPlayerFragment2) {
                                            ((MusicPlayerFragment2) this.currentFragment).showSmallPlayer();
                                        }
                                        setMainViewVisible(BaseArticleFragment.ChromeView.VIEW_MAIN_HEADER_LAYOUT, true);
                                        setMainViewVisible(BaseArticleFragment.ChromeView.VIEW_MAIN_FOOTER_LAYOUT, true);
                                    }
                                    if (this.deviceSelectFragment != null) {
                                        clearDeviceSelect();
                                    }
                                    this.tabHost.setCurrentTab(0);
                                    showEventRecord(event);
                                    return;
                                }
                                // A final copy so the anonymous callback can capture the record.
                                final EventRecord eventRecord = event;
                                showDeviceChangeDialog(new ResultCallback() {
                                    @Override
                                    public void onResult(int resultCode) {
                                        if (resultCode == Dialog.BUTTON_POSITIVE) {
                                            if (MainActivity.this.confirmDialogHost.isPlayerActive()) {
                                                MainActivity.this.confirmDialogHost.closePlayer();
                                            }
                                            MainActivity.this.hideMediaPlayer();
                                            MainActivity.this.tabHost.setCurrentTab(0);
                                            MainActivity.this.showEventRecord(eventRecord);
                                        }
                                    }
                                    @Override
                                    public int describeContents() { return 0; }
                                    @Override
                                    public void writeToParcel(Parcel dest, int flags) {}
                                });
                                return;
                            }
                        } catch (Exception e) {
                            // Malformed parameters are ignored
                        }
                    }
                }
            }
        }
        // Each branch clears lastMediaType, so a media request is handled at most once.
        if (this.lastMediaType != null) {
            if (this.lastMediaType.equals("smaphoContents")) {
                // Smartphone photos open only while the pager shows page index 3. On any other
                // page the request is discarded rather than deferred.
                if (this.viewPager.getCurrentItem() != 3) {
                    this.lastMediaType = null;
                    return;
                }
                openSmaphoPhotos();
            } else if (this.lastMediaType.equals("albumContents") && this.viewPager.getCurrentItem() != 3) {
                this.lastMediaType = null;
                return;
            }
            this.lastMediaType = null;
        }
    }

    // Maps a launcher request code to a screen. Codes 8 to 11 and 13 all open the EPG screen.
    private void navigateToPendingScreen() {
        String deviceId = lastDeviceName;
        if ("2".equals(deviceId)) {
            showHomeScreen();
        } else if ("3".equals(deviceId)) {
            showFullScreenPopup3();
        } else if ("4".equals(deviceId)) {
            showFullScreenPopup();
        } else if ("6".equals(deviceId)) {
            openSmaphoContents();
        } else if ("5".equals(deviceId)) {
            returnToInitialize();
        } else if ("7".equals(deviceId)) {
            openAlbumContents();
        } else if ("8".equals(deviceId) || "9".equals(deviceId) || "10".equals(deviceId) || "11".equals(deviceId)) {
            showEpgScreen();
        } else if ("12".equals(deviceId)) {
            showSearchScreen();
        } else if ("13".equals(deviceId)) {
            showEpgScreen();
        }
        // Cleared for every code, including unrecognised ones, so a stale code cannot fire again.
        lastDeviceName = null;
    }

    private void showFullScreenPopup() {
        // Only one pairing notification is kept at a time; a second request while one is shown is
        // ignored.
        if (detailFragment2 != null) {
            return;
        }
        prepareFullScreenPopup();
        Fragment current = getSupportFragmentManager().findFragmentById(com.zennolor.dokodemodiga.R.id.full_screen_popup);
        detailFragment2 = new RemotePairingNotificationFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.a(4097);
        // When the popup container already holds one of the other notification fragments, a
        // different transaction call is used than for an empty container.
        if (epgFragment != current && searchFragment != current && fullScreenPopupFragment != current) {
            transaction.a(com.zennolor.dokodemodiga.R.id.full_screen_popup, detailFragment2);
        } else {
            transaction.b(com.zennolor.dokodemodiga.R.id.full_screen_popup, detailFragment2);
        }
        transaction.c();
        fragmentManager.b();
    }

    private void hideFullScreenPopup() {
        // Calling hide with nothing shown is a no-op and does not fire onFullScreenPopupClosed.
        if (detailFragment2 == null) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.a(8194);
        transaction.a(detailFragment2);
        transaction.c();
        fragmentManager.b();
        // Cleared before the close callback runs, so the callback sees the popup as gone and can
        // open a new one.
        detailFragment2 = null;
        onFullScreenPopupClosed();
    }

    private LauncherKnobFragment bottomBar = null;
    private boolean castPending = false;
    private LimitNotificationFragment searchFragment = null;
    private CheckHddRemainFragment epgFragment = null;
    private RemotePairingNotificationFragment detailFragment2 = null;
    private DiskBackupNotificationFragment fullScreenPopupFragment = null;

    private TabHost tabHost = null;
    private SwipeSwitchableViewPager viewPager = null;
    private Fragment currentFragment = null;
    private SmaphoPhotoListFragment homeFragment = null;
    private DeviceSessionManager deviceManager = null;
    private boolean isBusy = false;

    private PlayerFragment confirmDialogHost = null;
    private RendererManager castSession = null;
    private PlaybackController playerController = null;
    private LoadingDialog progressDialog = null;
    private FrameLayout miniPauseGray = null;
    private FrameLayout epgFrame = null;
    private ProgressBar progressBar = null;
    private Object selectedItem = null;

    private ArticleListFragment deviceSelectFragment = null;

    private FavoriteSearchConditionFragment menuFragment = null;
    private RendererPlayerFragment homeFragment2 = null;
    private PhotoRendererPlayerFragment detailFragment = null;

    private String lastDeviceName = null;
    private String lastMediaType = null;
    private String authorityParam = null;
    private String pendingTitle = null;
    private String lastMediaGenre = null;

    public interface PanelListener {
        void onReset();
        void onShow();
        void onHide();
    }
}
