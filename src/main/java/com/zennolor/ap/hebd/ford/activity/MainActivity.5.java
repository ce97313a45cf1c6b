package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.SwipeSwitchableViewPager;
import com.zennolor.ap.hebd.ford.ui.utility.TextImageTabWidget;
import com.zennolor.dokodemodiga.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements
        EpgFragment.EpgListener, FavoriteSearchConditionFragment.OnCloseListener,
        FavoriteSearchFragment.FragmentCallback, PlaySceneListFragment.PlaySceneListener,
        RecommendFragment.Callback, InformationTabsFragment.TabHostListener,
        LauncherMenuFragment.LauncherMenuListener, PlayerFragment.PlayerCallback,
        MusicListFragment.MusicListListener,
        MusicPlayerFragment.PlayerCallback, MusicPlayerFragment2.PlayerCallbacks,
        MusicRendererPlayerFragment.PlayerListener, MusicRendererPlayerFragment2.PlayerCallback,
        MusicSettingFragment.SettingListener, ListenerFragment.Callback, ProgramListFragment.ProgramListListener,
        LimitNotificationFragment.LimitNotificationListener, PhotoAlbumContentListFragment.AlbumActionListener,
        AlbumListFragment.AlbumOperationListener, PhotoListFragment.PhotoActionCallback,
        ArticleDetailFragment.ArticleDetailCallback, PhotoMessageCreateFragment.PhotoMessageListener,
        PhotoMessageEditFragment.EditCallback, NetworkPrintDialog.Listener, ArticleListFragment.OnArticleSelectedListener,
        PhotoPlayerFragment.PlayerHost, RelatedPgmFragment.RelatedPgmListener,
        PhotoRendererPlayerFragment.PhotoRendererCallback, PhotoSettingFragment.PhotoSettingListener,
        PushSettingFragment.PushSettingListener, RecordSettingFragment.RecordSettingListener,
        AttentionSettingFragment.AttentionSettingListener, RecordRecommendSettingFragment.RecordRecommendListener,
        RecommendFragment2.ContentHost, RemotePairingNotificationFragment.RemotePairingListener,
        RendererPlayerFragment.RendererPlayerListener, ReserveListFragment.ReserveListListener,
        SettingTopFragment.SettingActionListener, SmaphoPhotoListFragment.UploadListener,
        TvRecordArticleFragment.ArticleListener, DramaListFragment.OnProgramActionListener,
        DramaSummaryFragment.DramaSummaryHost, DownloadContentsFragment.DownloadContentsListener,
        FavoriteWordRegistrationFragment.FavoriteWordListener, PlayHistoryFragment.PlayHistoryListener,
        ReclistFragment.ReclistListener, RecordSummaryDetailFragment.FragmentCallback, WatchLaterFragment.WatchLaterListener,
        VpaSettingFragment.OnVpaSelectedListener, BaseFragment.Listener, CheckHddRemainFragment.Listener,
        DataCommSettingFragment.Host, DetailProgramFragment.DetailProgramListener, ProgramDetailFragment.ProgramDetailListener,
        RecordedProgramDetailFragment.ProgramActionListener, RecordedProgramTopFragment.OnMiniPlayerListener,
        DetailSceneListFragment.SceneActionListener, DiskBackupNotificationFragment.NotificationListener,
        Callbacks.StringRequester, MessageDialogFragment.CheckedChangeListener,
        MessageDialogFragment.ButtonClickListener {
    private static String ACTION_RECONNECT_LAUNCHER_EPG = "reconnectLauncherEpgTapped";
    private static String epgAppealAction = "epgAppeal";
    public static String PHOTO_MESSAGE_FRAGMENT_TAG = "photoMessageCreateFragment";

    private ValueAnimator footerShowAnimator;
    private ValueAnimator footerAnimator;

    private LinearLayout dateInfoLayout;
    private TextView dateText;
    private TextView infoSubtitleView;
    private FrameLayout infoSubtitleFrame;

    private ImageView logoImage = null;
    private RelativeLayout headerLayout2 = null;
    private ImageView castButton = null;
    private ImageView menuIcon = null;

    private ImageView backIcon = null;
    private ImageView homeIcon = null;
    private ImageView epgIcon = null;

    private ImageView hideFullScreenPopup = null;
    private ImageView helpIcon = null;
    private TextView deleteText = null;
    private Spinner deviceSpinner = null;
    private LinearLayout deleteToolbarLayout = null;
    private LinearLayout collapseMusicPlayer = null;
    private LinearLayout secondaryToolbar = null;
    private RelativeLayout popupLayout = null;

    private int lastSelectedTab = -1;
    // Stays -1 until the toolbar's first pre-draw pass measures it.
    private int footerHeight = -1;

    private Context appContext = null;
    private TabHost tabHost = null;
    // Slot indices follow the addTab order below: 0 TV guide, 1 record, 2 music, 3 photo, 4
    // setting. The touch handler indexes this array by getCurrentTab, so both must keep five
    // entries in the same order.
    private View[] tabViews = new View[5];
    private TabPagerAdapter pagerAdapter = null;
    private SwipeSwitchableViewPager viewPager = null;
    private Fragment currentFragment = null;
    private ForDigaApplication application = ForDigaApplication.getInstance();
    private DeviceSessionManager deviceManager = null;
    private boolean firstRun = true;
    private boolean isBusy = false;

    private RendererManager castSession = null;

    private ForDigaApplication.ChangeListener appListener = null;

    private String disknameParam = null;
    private String helpUrlParam = null;
    private String authorityParam = null;

    private LauncherKnobFragment bottomBar = null;
    private boolean castPending = false;
    private RemotePairingNotificationFragment detailFragment2 = null;

    private Object selectedItem = null;
    private FavoriteSearchConditionFragment menuFragment = null;
    private String pendingTag = null;
    private int pendingId = -1;
    private boolean backgroundFlag = false;

    private FordNotifier.Registration orientationListener = null;

    private MessageDialogFragment dialogFragment = null;

    // Color filter for Cast Mode icons
    private int menuGrayColor = ContextCompat.getColor(application, R.color.menu_gray);
    // Field initializers run in declaration order, so the application field must stay declared
    // above these two colors that are read from it.
    private int whiteColor = ContextCompat.getColor(application, R.color.white);

    public interface ActionCallback {
        void onConfirm();

        void onCancel();
    }

    // Fades the cast element out on the UI thread and hides it afterwards
    class FadeOutTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fade lasts 200 ms. The element is set to GONE only when the fade ends. A
                    // cancelled fade leaves it visible at whatever alpha it had reached.
                    fadeAnimator2 = ObjectAnimator.ofFloat(castElement, "alpha", 1f, 0.0f).setDuration(200);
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

    // Extends Parcelable so an instance can be put into a Bundle or Parcel.
    private interface ResultCallback extends Parcelable {
        void onResult(int resultCode);
    }

    public interface PanelListener {
        void onShow();

        void onHide();

        void onReset();
    }

    private class IntPair {

        private int first;
        private int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

    }

    private void setupToolbars() {
        deleteToolbarLayout = (LinearLayout) findViewById(R.id.main_toolbar);
        backIcon = (ImageView) findViewById(R.id.download_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each toolbar action goes to the current page, which must be a BaseFragment or
                // the cast fails.
                Fragment photoFragment = (Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                ((BaseFragment) photoFragment).onActionSelected(BaseFragment.ActionType.ACTION_TYPE_DOWNLOAD);
            }
        });
        homeIcon = (ImageView) findViewById(R.id.upload_android_img);
        homeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment photoFragment = (Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                ((BaseFragment) photoFragment).onActionSelected(BaseFragment.ActionType.ACTION_TYPE_SNS_SHARE);
            }
        });
        epgIcon = (ImageView) findViewById(R.id.message_img);
        epgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment photoFragment = (Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                ((BaseFragment) photoFragment).onActionSelected(BaseFragment.ActionType.ACTION_TYPE_MESSAGE);
            }
        });

        hideFullScreenPopup = (ImageView) findViewById(R.id.print_img);
        hideFullScreenPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment photoFragment = (Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                ((BaseFragment) photoFragment).onActionSelected(BaseFragment.ActionType.ACTION_TYPE_PRINT);
            }
        });

        helpIcon = (ImageView) findViewById(R.id.sub_menu_img);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment photoFragment = (Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                ((BaseFragment) photoFragment).onActionSelected(BaseFragment.ActionType.ACTION_TYPE_SUBMENU);
            }
        });
        collapseMusicPlayer = (LinearLayout) findViewById(R.id.delete_toolbar);
        findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A full screen popup that supports deletion takes precedence over the current page
                Fragment photoFragment = getSupportFragmentManager().findFragmentById(R.id.full_screen_popup);
                // Only these three popup types receive delete. With no popup, findFragmentById
                // gives null, which fails every instanceof, so the current page gets the action.
                if (!(photoFragment instanceof RecordSummaryDetailFragment)
                        && !(photoFragment instanceof ProgramListFragment)
                        && !(photoFragment instanceof FavoriteSearchFragment)) {
                    photoFragment = (Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                }

                ((BaseFragment) photoFragment).onActionSelected(BaseFragment.ActionType.ACTION_TYPE_DELETE);
            }
        });

        // Unlike delete_button above, this delete action always goes to the current page and never
        // to a full screen popup.
        deleteText = (TextView) collapseMusicPlayer.findViewById(R.id.delete);
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment photoFragment = (Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                ((BaseFragment) photoFragment).onActionSelected(BaseFragment.ActionType.ACTION_TYPE_DELETE);
            }
        });

        // Measure the toolbar height once before its first draw
        deleteToolbarLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so the measurement runs once. Measuring with
                // UNSPECIFIED gives the toolbar's natural height whatever its current layout size.
                // Returning true lets the frame draw.
                deleteToolbarLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                deleteToolbarLayout.measure(width, height);
                footerHeight = deleteToolbarLayout.getMeasuredHeight();
                return true;
            }
        });
    }

    //设置下方的几个fragment的tab
    private void setupTabs() {

        /**Set information of each tab and create tabs for footer*/
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();

        /**Create tehe "TV GUIDE" tabs*/
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(getString(R.string.function_title_tv_guide));
        // Every tab points at the same empty tabcontent. The real content lives in the ViewPager.
        tabSpec.setContent(android.R.id.tabcontent);
        tabViews[0] = new TextImageTabWidget(this, getString(R.string.function_title_tv_guide), R.drawable.selector_icon_tv_guide);
        tabSpec.setIndicator(tabViews[0]);
        tabHost.addTab(tabSpec);

        /**Create the "RECORD" tab*/
        tabSpec = tabHost.newTabSpec(getString(R.string.function_title_tv_record));
        tabSpec.setContent(android.R.id.tabcontent);
        tabViews[1] = new TextImageTabWidget(this, getString(R.string.function_title_tv_record), R.drawable.selector_icon_tv_record);
        tabSpec.setIndicator(tabViews[1]);
        tabHost.addTab(tabSpec);

        /**create the "MUSIC" tab*/
        tabSpec = tabHost.newTabSpec(getString(R.string.function_title_music));
        tabSpec.setContent(android.R.id.tabcontent);
        tabViews[2] = new TextImageTabWidget(this, getString(R.string.function_title_music), R.drawable.selector_icon_music);
        tabSpec.setIndicator(tabViews[2]);
        tabHost.addTab(tabSpec);

        /**Create the "PHOTO" tab*/
        tabSpec = tabHost.newTabSpec(getString(R.string.function_title_photo));
        tabSpec.setContent(android.R.id.tabcontent);
        tabViews[3] = new TextImageTabWidget(this, getString(R.string.function_title_photo), R.drawable.selector_icon_photo);
        tabSpec.setIndicator(tabViews[3]);
        tabHost.addTab(tabSpec);

        /**create the "SETTING" tab*/
        tabSpec = tabHost.newTabSpec(getString(R.string.function_title_setting));
        tabSpec.setContent(android.R.id.tabcontent);

        // The icon rule here must match the one used when tabViews[4] is built below. Otherwise a
        // change would switch the icon to a different variant than the first one.
        appListener = new ForDigaApplication.ChangeListener() {
            @Override
            public void onChanged() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (application.isAutoPlayEnabled() || application.isTabletLayout()) {
                            ((TextImageTabWidget) tabViews[4]).setIconResource(R.drawable.selector_icon_setting_new);
                        } else {
                            ((TextImageTabWidget) tabViews[4]).setIconResource(R.drawable.selector_icon_setting);
                        }
                    }
                });
            }
        };
        application.addChangeListener(appListener);
        if (application.isAutoPlayEnabled() || application.isTabletLayout()) {
            tabViews[4] = new TextImageTabWidget(this, getString(R.string.function_title_setting), R.drawable.selector_icon_setting_new);
        } else {
            tabViews[4] = new TextImageTabWidget(this, getString(R.string.function_title_setting), R.drawable.selector_icon_setting);
        }
        tabSpec.setIndicator(tabViews[4]);
        tabHost.addTab(tabSpec);

        /**set the current fragment index*/
        int currentFooterFunction = AppPreferences.getLastFooterFunction();
        // While the application is paused, a home-paired device cannot open tab 0 or tab 3 and
        // falls back to tab 1. Any other selected device falls back to tab 4. With no selected
        // device, the stored tab is kept.
        if (application.isPaused()) {
            DeviceSettings currentDevice = DeviceHistory.getSelectedDevice();
            if (currentDevice != null) {
                if (currentDevice.isHomePairing()) {
                    if (currentFooterFunction == 0 || currentFooterFunction == 3) {
                        currentFooterFunction = 1;
                    }

                } else {
                    currentFooterFunction = 4;
                }
            }
        }

        // Writes the adjusted tab back, so the stored value always matches what is shown.
        AppPreferences.setLastFooterFunction(currentFooterFunction);
        // The tab is selected before the change listener is attached, so this first selection
        // skips the onTabChanged work (cast icon, info bar, music toolbar).
        tabHost.setCurrentTab(currentFooterFunction);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                AppPreferences.setLastFooterFunction(tabHost.getCurrentTab());

                syncPagerToTab();

                expandPanel();

                refreshTabState();

                showProgressFrame();

                // Leaving playback allowed as false on the setting tab must come before the check
                // below, so the cast button turns gray there.
                if (tabHost.getCurrentTab() == 4) {
                    application.setPlaybackAllowed(false);
                }

                if (application.isPlaybackAllowed()) {
                    castButton.setImageResource(R.drawable.btn_control_cast_smapho);
                    castButton.setColorFilter(whiteColor);
                } else {
                    castButton.setImageResource(R.drawable.icon_cast);
                    castButton.setColorFilter(menuGrayColor);
                }

                updateCastModeColors();
                // On tabs 0 and 1, two track entries give a title and subtitle. One entry gives
                // only a title, and the subtitle frame goes INVISIBLE so its space is kept. With
                // no entries, the previous texts stay, but the info bar is still shown.
                if (tabHost.getCurrentTab() == 1 || tabHost.getCurrentTab() == 0) {
                    if (castSession.isStreamingUri() && castSession.isCurrentUriDefault()) {
                        ArrayList<String> trackInfo = castSession.getTrackInfo();
                        if (trackInfo.size() > 1) {
                            dateText.setText(trackInfo.get(0));
                            infoSubtitleView.setText(trackInfo.get(1));
                            infoSubtitleView.setVisibility(View.VISIBLE);
                            infoSubtitleFrame.setVisibility(View.VISIBLE);
                        } else if (trackInfo.size() > 0) {
                            dateText.setText(trackInfo.get(0));
                            infoSubtitleView.setVisibility(View.GONE);
                            infoSubtitleFrame.setVisibility(View.INVISIBLE);
                        }

                        showInfoLayout();
                    } else {
                        dateInfoLayout.setVisibility(View.GONE);
                    }
                } else {
                    // On the photo tab, a pending cast of a selected DownloadEntry starts only
                    // when the session has no URI or the default one. A null date leaves the old
                    // texts in place, but the bar is still shown.
                    if (tabHost.getCurrentTab() == 3 && castPending && (castSession.isCurrentUriDefault() || castSession.getCurrentUri() == null) && (selectedItem instanceof DownloadEntry)) {


                        Date date = playRemoteContent((DownloadEntry) selectedItem);
                        if (date != null) {
                            String day = AppUtils.formatRelativeDay(date);
                            CharSequence time = AppUtils.formatTimeOfDay(date);
                            dateText.setText(day);
                            infoSubtitleView.setText(time);
                            infoSubtitleView.setVisibility(View.VISIBLE);
                            infoSubtitleFrame.setVisibility(View.VISIBLE);
                        }

                        showInfoLayout();
                    } else {
                        dateInfoLayout.setVisibility(View.GONE);
                    }
                }

                DeviceSettings deviceSettings = DeviceHistory.getSelectedDevice();
                // The music toolbar and renderer are touched only for a selected DLNA device. For
                // other devices their state is left as it was.
                if (deviceSettings != null && deviceSettings.isDlnaSupported()) {
                    if (tabHost.getCurrentTab() == 2) {
                        showMusicToolbar();
                        hideRendererIfPlaying();
                    } else {
                        hideMusicToolbar();
                        pauseMusicRenderer();
                    }
                }

                if (tabHost.getCurrentTab() == 0) {
                    Fragment fr = pagerAdapter.getCurrentFragment();
                    if (fr instanceof TvGuideFragment) {
                        ((TvGuideFragment) fr).enableEpgChild();
                    }
                }
            }
        });

        /*对touch event的响应*/
        final int count = tabHost.getTabWidget().getChildCount();
        for (int i = 0; i < count; i++) {
            tabHost.getTabWidget().getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    bottomBar.handleTouch(null, event);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A release over the current tab's own indicator (a tap on the tab already
                        // shown) tells the current page to leave.
                        if (tabViews[tabHost.getCurrentTab()].isPressed()) {
                            getSupportFragmentManager();
                            Fragment childFragment = (Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                            if (childFragment != null) {
                                ((BaseFragment) childFragment).onLeave();
                            }
                        }

                        if (view.equals(tabViews[0])) {
                            if (tabViews[0].isPressed()) {
                                DeviceSettings mSelectedMediaDevice = DeviceHistory.getSelectedDevice();
                                if (mSelectedMediaDevice != null) {
                                    if (!mSelectedMediaDevice.isRemotePairing() && !application.isPaused()) {
                                        // The EPG appeal dialog appears only when both preferences
                                        // are unset. This applies only to a device that is not
                                        // remote-paired and only while the application is not
                                        // paused.
                                        if (!AppPreferences.isEpgTouchPlay() && !AppPreferences.isEpgAppealCheck()) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString(MessageDialogFragment.titleKey, getString(R.string.epg_appeal_dialog_title));
                                            bundle.putString(MessageDialogFragment.messageKey, getString(R.string.epg_appeal_dialog_message));
                                            bundle.putString(MessageDialogFragment.checkBoxMessageKey, getString(R.string.epg_appeal_dialog_never_show));
                                            bundle.putBoolean(MessageDialogFragment.checkBoxValueKey, false);
                                            bundle.putInt(MessageDialogFragment.positiveKey, R.string.epg_appeal_dialog_change_now);
                                            bundle.putInt(MessageDialogFragment.negativeKey, R.string.epg_appeal_dialog_cancel);
                                            bundle.putInt(MessageDialogFragment.typeKey, MessageDialogFragment.checkBoxFlag);
                                            showDialog(bundle, epgAppealAction);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Returning true on ACTION_DOWN consumes the touch, so the tab does not switch
                    // and the dialog is shown instead. While paused, tab 0 is blocked only for a
                    // home-paired device, and tab 3 always is.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (application.isPaused()) {
                            if (view.equals(tabViews[0])) {
                                if (DeviceHistory.getSelectedDevice().isHomePairing()) {
                                    showReconnectTabDialog(0);
                                    return true;
                                }
                            } else if (view.equals(tabViews[3])) {
                                showReconnectTabDialog(3);
                                return true;
                            }
                        }
                        // While a player is shown, the setting tab opens only after the user
                        // confirms. The callback stops background work and releases the active
                        // media and renderer connections before it switches to tab 4 itself.
                        if (view.equals(tabViews[4])) {
                            if (shouldShowPlayer()) {
                                showDeviceChangeDialog(new ResultCallback() {
                                    @Override
                                    public int describeContents() {
                                        return 0;
                                    }

                                    @Override
                                    public void writeToParcel(Parcel dest, int flags) {
                                    }

                                    @Override
                                    public void onResult(int resultCode) {
                                        if (resultCode == Dialog.BUTTON_POSITIVE) {
                                            stopAllBackgroundTasks();
                                            if (castSession.isStreamingUri()) {
                                                releaseMediaPlayerConnection();
                                            }
                                            if (castPending) {
                                                releaseRendererConnection();
                                            }
                                            tabHost.setCurrentTab(4);
                                        }
                                    }
                                });
                                return true;
                            }
                        }
                    }
                    // Returning false leaves normal tab selection to the TabWidget.
                    return false;
                }
            });
        }

        /**Attach pager to footer*/
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager = (SwipeSwitchableViewPager) findViewById(R.id.pager);
        // A limit of count - 1 keeps every page alive (five pages give a limit of four). Pages
        // keep their state across tab switches, and instantiateItem on the current position finds
        // a live page.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        // Swiping is off, so pages change only through the footer tabs.
        viewPager.setSwipeable(false);
        viewPager.setAdapter(pagerAdapter);
        // Pages and tabs drive each other: a tab change calls syncPagerToTab and a page change
        // selects the tab. This does not loop, because TabHost ignores setCurrentTab for the tab
        // that is already current.
        viewPager.a(new ViewPager.j() {
            @Override
            public void a(int position) {
                super.a(position);
                tabHost.setCurrentTab(position);
            }
        });
    }
}
