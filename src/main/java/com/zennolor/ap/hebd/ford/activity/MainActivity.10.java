package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.s;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.ContentUrls;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.DlnaSyncScheduler;
import com.zennolor.ap.hebd.ford.dlna.NetworkMonitor;
import com.zennolor.ap.hebd.ford.model.DlnaObject;
import com.zennolor.ap.hebd.ford.model.Profile;
import com.zennolor.ap.hebd.ford.model2.EventRecord;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.MediaItem;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.player.PlaybackController;
import com.zennolor.ap.hebd.ford.task.TaskRunner;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.SwipeSwitchableViewPager;
import com.zennolor.ap.hebd.ford.ui.utility.TimeUtils;
import com.zennolor.dokodemodiga.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements EpgFragment.EpgListener,
        FavoriteSearchConditionFragment.OnCloseListener, FavoriteSearchFragment.FragmentCallback,
        PlaySceneListFragment.PlaySceneListener, RecommendFragment.Callback,
        InformationTabsFragment.TabHostListener, LauncherMenuFragment.LauncherMenuListener,
        PlayerFragment.PlayerCallback, MusicListFragment.MusicListListener,
        MusicPlayerFragment.PlayerCallback, MusicPlayerFragment2.PlayerCallbacks,
        MusicRendererPlayerFragment.PlayerListener, MusicRendererPlayerFragment2.PlayerCallback,
        MusicSettingFragment.SettingListener, ListenerFragment.Callback,
        ProgramListFragment.ProgramListListener, LimitNotificationFragment.LimitNotificationListener,
        PhotoAlbumContentListFragment.AlbumActionListener, AlbumListFragment.AlbumOperationListener,
        PhotoListFragment.PhotoActionCallback, ArticleDetailFragment.ArticleDetailCallback,
        PhotoMessageCreateFragment.PhotoMessageListener, PhotoMessageEditFragment.EditCallback,
        NetworkPrintDialog.Listener, ArticleListFragment.OnArticleSelectedListener,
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
        ReclistFragment.ReclistListener, RecordSummaryDetailFragment.FragmentCallback,
        WatchLaterFragment.WatchLaterListener, VpaSettingFragment.OnVpaSelectedListener,
        BaseFragment.Listener, CheckHddRemainFragment.Listener, DataCommSettingFragment.Host,
        DetailProgramFragment.DetailProgramListener, ProgramDetailFragment.ProgramDetailListener,
        RecordedProgramDetailFragment.ProgramActionListener, RecordedProgramTopFragment.OnMiniPlayerListener,
        DetailSceneListFragment.SceneActionListener, DiskBackupNotificationFragment.NotificationListener,
        Callbacks.StringRequester, MessageDialogFragment.CheckedChangeListener, MessageDialogFragment.ButtonClickListener {
    public static String PHOTO_MESSAGE_FRAGMENT_TAG = "photoMessageCreateFragment";
    private static String reconnectPhotoUploadAction = "reconnectLauncherPhotoUploadTapped";
    // This tag is shared by the dialogs from onRendererPlayRequested() and onActionRequested(), so
    // a result for this tag can come from either request.
    private static String startRendererAction = "startRenderer";
    private static String startPlayerAction = "startPlayer";
    private static String startPhotoPlayerAction = "startPhotoPlayer";
    private static String epgAppealAction = "epgAppeal";
    // The order here is the submenu order: search first, then update.
    private final IntPair[] menuItems = new IntPair[]{
            new IntPair(R.string.epg_submenu_program_search, R.drawable.btn_search),
            new IntPair(R.string.epg_submenu_update, R.drawable.btn_update)};
    private ImageView logoImage = null;
    private RelativeLayout headerLayout2 = null;
    private ImageView menuIcon = null;
    private ImageView backIcon = null;
    private ImageView homeIcon = null;
    private ImageView epgIcon = null;
    private ImageView hideFullScreenPopup = null;
    private ImageView helpIcon = null;
    private Spinner deviceSpinner = null;
    private LinearLayout headerLayout;
    private FrameLayout castElement = null;
    private LinearLayout footerLayout2 = null;
    private LinearLayout collapseMusicPlayer = null;
    private LinearLayout deviceSelectLayout = null;
    private RelativeLayout backKeyLayout = null;
    private RelativeLayout toolbarLayout = null;
    private FrameLayout overlayFrame;
    private int footerHeight = -1;
    private Context appContext = null;
    private TabPagerAdapter pagerAdapter = null;
    private SwipeSwitchableViewPager viewPager = null;
    private android.support.v4.app.g currentFragment = null;
    private SmaphoPhotoListFragment homeFragment = null;
    private ForDigaApplication application = ForDigaApplication.getInstance();
    private DeviceSessionManager deviceManager = null;
    private boolean isBusy = false;
    private PlayerFragment confirmDialogHost = null;
    private RendererManager castSession = null;
    private PlaybackController playerController = null;
    private String pendingTitle = null;
    private String lastMediaGenre = null;
    private boolean hasNoLogin = false;
    private LauncherMenuFragment contentFragment = null;
    private LauncherKnobFragment bottomBar = null;
    private ActivityLifecycleTracker lifecycleCallbacks = null;
    private Timer hideNoticeTimer;
    private ObjectAnimator fadeAnimator2 = null;
    private boolean castPending = false;
    private LimitNotificationFragment searchFragment = null;
    private CheckHddRemainFragment epgFragment = null;
    private RemotePairingNotificationFragment detailFragment2 = null;
    private DiskBackupNotificationFragment fullScreenPopupFragment = null;
    private InformationTabsFragment settingsFragment = null;
    private android.support.v4.app.g pendingFragment = null;
    private Object selectedItem = null;
    private PhotoPlayerFragment deviceSelectFragment = null;
    private FavoriteSearchConditionFragment menuFragment = null;
    private ListenerFragment.NoticeItem callbackHolder = null;
    private P2pCheckResultFragment contentFragment2 = null;
    private PhotoRendererPlayerFragment detailFragment = null;
    private android.support.v4.app.g rendererFragment = null;
    private boolean dialogShown = false;
    private FordNotifier.Registration orientationListener = null;
    private PhotoMessageCreateFragment photoMessageFragment = null;
    private MessageDialogFragment dialogFragment = null;
    // Fields initialise in declaration order, so application must stay declared above these color
    // lookups.
    private int menuGrayColor = ContextCompat.getColor(application, R.color.menu_gray);
    private int whiteColor = ContextCompat.getColor(application, R.color.white);

    // position must be a valid index into both contentInfos and contentParams, and the two lists
    // must line up item for item. When local play is enabled, playback starts at once. Otherwise
    // it waits for the confirmation panel to be shown.
    @Override
    public void onPlayRequested(long startTime, final ArrayList<ContentInfo> contentInfos,
            final ArrayList<JsonParams> contentParams, final int position, boolean remote) {
        JsonParams params = contentParams.get(position);
        ContentInfo info = contentInfos.get(position);
        if (application.isLocalPlayEnabled()) {
            // When a renderer is in use, resolve the item again through the recorder's URL
            if (remote && deviceManager.getSelectedStatus() == 1 && DeviceHistory.isRendererSelected()) {
                DeviceSettings selected = DeviceHistory.getSelectedDevice();
                DeviceSettings renderer = DeviceHistory.getRendererDevice();
                if (selected != null && renderer != null && selected.isRemoteAccessible()) {
                    // A startTime of 0 means "NOWRECORDING". Any other value is formatted as an
                    // offset from ContentInfo.BASE_TIME, and each '+' in that text becomes 'P'
                    // before it goes into the URLs.
                    String timeText = startTime != 0L
                            ? TimeUtils.formatTime(startTime - ContentInfo.BASE_TIME).replace("+", "P")
                            : "NOWRECORDING";
                    if (selected.getDescription() != null) {
                        String address = ForDigaApplication.getInstance().getLocalAddress();
                        String path = selected.server.getPath();
                        String serverUrl = "http://" + address + ":" + selected.server.getPort() + path;
                        // The two URLs differ only in the boolean flag, and resolveItem() gets
                        // both as alternatives.
                        String url = ContentUrls.build(address, selected, info, selected.getDescription(), false,
                                timeText);
                        String altUrl = ContentUrls.build(address, selected, info, selected.getDescription(), true,
                                timeText);
                        DlnaObject item = DlnaManager.getInstance().resolveItem(serverUrl, url, altUrl);
                        // If nothing resolves, or merge() reports failure, the original params and
                        // info are kept and still played.
                        if (item != null) {
                            ContentInfo merged = new ContentInfo();
                            // On success both params and info are replaced together, so the JSON
                            // parameters always come from the same merged info that is played.
                            if (merged.merge(info.toString(), item, Integer.toString(0), "1")) {
                                params = new JsonParams(merged.toString());
                                info = merged;
                            }
                        }
                        // Tracking runs whenever the device has a description, whether or not the
                        // lookup found an item.
                        AnalyticsTracker.trackRemotePlayback();
                    }
                }
            }
            // The return keeps this path away from the confirmation flow below.
            playContent(params, info);
            return;
        }
        // Only onShow() starts playback. Hiding or resetting the panel does nothing, so no
        // playback begins from those events.
        preparePlayback();
        confirmPlayback(info, 0, new PanelListener() {
            @Override
            public void onShow() {
                beginPlayback();
                // Playback is handed first to DlnaSyncScheduler and then posted to TaskRunner.
                // confirmDialogHost is read only when the inner runnable runs, so it must be set
                // by then.
                DlnaSyncScheduler.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        TaskRunner.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                confirmDialogHost.startPlayback(contentParams, contentInfos, position);
                            }
                        });
                    }
                });
            }

            @Override
            public void onHide() {
            }

            @Override
            public void onReset() {
            }
        });
    }

    @Override
    public void replaceMainFragment(android.support.v4.app.g fragment) {
        android.support.v4.app.l fm = d();
        s tx = fm.a();
        tx.a(4097);
        tx.a(R.id.main_container, fragment);
        tx.a((String) null);
        tx.c();
        fm.b();
    }

    @Override
    public void showPhotoMessageCreate(android.support.v4.app.g fragment, int type, int count, long size, String id) {
        // A request is dropped while photoMessageFragment is non-null, so only one create screen
        // exists at a time.
        if (photoMessageFragment != null) {
            return;
        }

        photoMessageFragment = PhotoMessageCreateFragment.newInstance(fragment, type, count, size, id);

        s tx = d().a();
        tx.a(4097);
        tx.a(R.id.full_screen_popup, photoMessageFragment);
        tx.c();
        hideSystemUi();
    }

    // The fragment and item are stored before any branch returns, so they always hold the latest
    // selection, even when an error dialog ends the call.
    @Override
    public void onFragmentItemSelected(android.support.v4.app.g fragment, Object item) {
        pendingFragment = fragment;
        selectedItem = item;

        // A DownloadEntry goes to the renderer when remote play is possible. Private content is
        // refused with an error dialog and never reaches showRenderer().
        if (application.canPlayRemote() && item instanceof DownloadEntry) {
            DownloadEntry entry = (DownloadEntry) item;
            if (entry.getContent().isPrivate()) {
                showErrorDialog(getString(R.string.cannot_cast_private_contents));
                return;
            }
            showRenderer();
            return;
        }

        // Selections from SmaphoPhotoListFragment, and the mobile streaming preference, skip the
        // network check and open the popup directly.
        if ((fragment instanceof SmaphoPhotoListFragment) || AppPreferences.isVideoStreamingMobile()) {
            showFullScreenPopupAnimated();
            return;
        }

        int networkType = NetworkMonitor.getInstance().getNetworkType();
        // On network type 2 the popup is not opened yet. The user is asked first in a dialog
        // tagged startPhotoPlayerAction.
        if (networkType == 2) {
            Bundle args = new Bundle();
            args.putSerializable(MessageDialogFragment.titleKey, null);
            args.putSerializable(MessageDialogFragment.messageKey, getString(R.string.photo_play_mobile));
            args.putInt(MessageDialogFragment.positiveKey, R.string.preference_change_now);
            args.putInt(MessageDialogFragment.negativeKey, R.string.preference_change_after);
            args.putInt(MessageDialogFragment.recommendKey, -2);
            MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setArguments(args);
            dialog.show(d(), startPhotoPlayerAction);
        } else {
            showFullScreenPopupAnimated();
        }
    }

    @Override
    public void onRendererPlayRequested(android.support.v4.app.g fragment, Object item, PhotoPlayerFragment.CastCallback callback) {
        // When the selected device is not connected at home, the cast fallback handles the request
        // and no dialog is shown.
        if (!DeviceSessionManager.getInstance().isSelectedConnectedHome()) {
            fallbackToCast(callback);
            return;
        }

        DeviceSettings selected = DeviceHistory.getSelectedDevice();
        // A missing selected or renderer device ends the call silently, and the callback is never
        // notified.
        if (selected == null) {
            return;
        }

        DeviceSettings renderer = DeviceHistory.getRendererDevice();
        if (renderer == null) {
            return;
        }

        // When isStartCastCheck() is set, the start confirmation is skipped and casting begins at
        // once.
        if (AppPreferences.isStartCastCheck()) {
            onCastConnected(fragment, item);
            return;
        }

        String name = renderer.getDisplayName();
        Bundle args = new Bundle();
        args.putString(MessageDialogFragment.messageKey, getString(R.string.renderer_msg_start));
        args.putString(MessageDialogFragment.secondMessageKey, getString(R.string.renderer_msg_device_name, name));
        args.putString(MessageDialogFragment.checkBoxMessageKey, getString(R.string.photo_caution_never_show));
        args.putBoolean(MessageDialogFragment.checkBoxValueKey, false);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.negativeKey, R.string.cancel);
        args.putInt(MessageDialogFragment.typeKey, MessageDialogFragment.checkBoxFlag);
        args.putInt(MessageDialogFragment.recommendKey, -1);
        // The callback travels inside the dialog arguments, which is why it has to be Parcelable.
        args.putParcelable(MessageDialogFragment.callbackKey, callback);
        showDialog(args, startRendererAction);
    }

    // The item's type must match the fragment: DownloadEntry for the two photo list fragments and
    // MediaItem for SmaphoPhotoListFragment, or the cast throws ClassCastException. Any other
    // fragment is ignored.
    @Override
    public void onItemSelectionChanged(android.support.v4.app.g fragment, Object item, boolean selected) {
        if (fragment instanceof PhotoListFragment) {
            ((PhotoListFragment) fragment).updateItemSelection((DownloadEntry) item, selected);
        } else if (fragment instanceof PhotoAlbumContentListFragment) {
            ((PhotoAlbumContentListFragment) fragment).updateItemSelection((DownloadEntry) item, selected);
        } else if (fragment instanceof SmaphoPhotoListFragment) {
            ((SmaphoPhotoListFragment) fragment).setPhotoSelected((MediaItem) item, selected);
        }
    }

    // The dialog is shown through the parent dialog's child fragment manager, so it belongs to
    // that dialog rather than to this activity.
    public void showDeviceChangeDialogOnDialog(ResultCallback callback, UploadMultipleDialog parentDialog) {
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, getString(R.string.device_change_title));
        args.putSerializable(MessageDialogFragment.messageKey, getString(R.string.device_change_message));
        args.putParcelable(MessageDialogFragment.callbackKey, callback);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.negativeKey, R.string.cancel);
        args.putInt(MessageDialogFragment.recommendKey, -2);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(args);
        dialog.show(parentDialog.getChildFragmentManager(), startPlayerAction);
    }

    // This uses the same start confirmation as onRendererPlayRequested(). A missing device returns
    // without calling the callback. With the check preference set, onChoice(true) is reported
    // immediately.
    @Override
    public void onActionRequested(PlayerFragment.ActionCallback callback) {
        DeviceSettings selected = DeviceHistory.getSelectedDevice();
        if (selected == null) {
            return;
        }

        DeviceSettings renderer = DeviceHistory.getRendererDevice();
        if (renderer == null) {
            return;
        }

        if (AppPreferences.isStartCastCheck()) {
            callback.onChoice(true);
        } else {
            String name = renderer.getDisplayName();
            Bundle args = new Bundle();
            args.putString(MessageDialogFragment.messageKey, getString(R.string.renderer_msg_start));
            args.putString(MessageDialogFragment.secondMessageKey, getString(R.string.renderer_msg_device_name, name));
            args.putString(MessageDialogFragment.checkBoxMessageKey, getString(R.string.photo_caution_never_show));
            args.putBoolean(MessageDialogFragment.checkBoxValueKey, false);
            args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
            args.putInt(MessageDialogFragment.negativeKey, R.string.cancel);
            args.putInt(MessageDialogFragment.typeKey, MessageDialogFragment.checkBoxFlag);
            args.putInt(MessageDialogFragment.recommendKey, -1);
            args.putParcelable(MessageDialogFragment.callbackKey, callback);
            showDialog(args, startRendererAction);
        }
    }

    @Override
    public void onItem(ListenerFragment.NoticeItem item) {
        callbackHolder = item;
    }

    // The download type needs a selected device, because copy support decides whether epgIcon is
    // shown. The delete type only makes the back icon invisible; its space is kept and the other
    // icons are left alone.
    public void updateActionIcons(BaseFragment.ActionType actionType) {
        if (actionType == BaseFragment.ActionType.ACTION_TYPE_DOWNLOAD) {
            backIcon.setVisibility(View.VISIBLE);
            DeviceSettings selected = DeviceHistory.getSelectedDevice();
            homeIcon.setVisibility(View.VISIBLE);
            if (selected.isCopySupported()) {
                epgIcon.setVisibility(View.VISIBLE);
            } else {
                epgIcon.setVisibility(View.GONE);
            }
            hideFullScreenPopup.setVisibility(View.VISIBLE);
            helpIcon.setVisibility(View.VISIBLE);
        }
        if (actionType == BaseFragment.ActionType.ACTION_TYPE_DELETE) {
            backIcon.setVisibility(View.INVISIBLE);
        }
    }

    // Only the hidden footer and the shown main or delete toolbar leave the switch with break and
    // reach updateFooterLayout() at the end. Every other case returns first, so a new case that
    // changes the footer must break rather than return.
    @Override
    public void setViewVisible(BaseFragment.ViewElement element, boolean visible) {
        switch (element) {
            case VIEW_MAIN_HEADER_LAYOUT:
                if (visible) {
                    showHeader();
                    return;
                }
                hideHeader();
                return;
            case VIEW_MAIN_FOOTER_LAYOUT:
                if (visible) {
                    showFooter();
                    return;
                }
                hideFooter(false);
                break;
            case VIEW_MAIN_BACKKEY_ELEMENT:
                if (visible) {
                    showBackKey();
                    return;
                }
                hideBackKey();
                return;
            case VIEW_MAIN_DEVICESELECT_ELEMENT:
                if (visible) {
                    showDeviceSelect();
                    return;
                }
                hideDeviceSelect();
                return;
            case VIEW_MAIN_TITLE_ELEMENT:
                if (visible) {
                    showTitle();
                    return;
                }
                hideTitle();
                return;
            case VIEW_MAIN_SEARCH_ELEMENT:
                if (visible) {
                    showSearch();
                    return;
                }
                hideSearch();
                return;
            case VIEW_MAIN_CRAWLING_ELEMENT:
                if (visible) {
                    showCrawling();
                    return;
                }
                hideCrawling();
                return;
            case VIEW_MAIN_CAST_ELEMENT:
                if (visible) {
                    showCast();
                    return;
                }
                // Hiding the cast element also stops its pending fade. The timer is cancelled and
                // cleared only while castElement is still visible; once the fade has hidden it,
                // the timer is left as it is.
                hideCast();
                resetCastIcon();
                if (castElement.getVisibility() == View.VISIBLE) {
                    castElement.setVisibility(View.GONE);
                    if (hideNoticeTimer != null) {
                        hideNoticeTimer.cancel();
                        hideNoticeTimer = null;
                        return;
                    }
                }
                return;
            case VIEW_MAIN_SUBMENU_ELEMENT:
                if (visible) {
                    showSubmenu();
                    return;
                }
                hideSubmenu();
                return;
            case VIEW_MAIN_TOOLBAR_LAYOUT:
                if (visible) {
                    showToolbar();
                    break;
                }
                hideToolbar();
                // Hiding a toolbar returns without calling updateFooterLayout(). The footer is
                // only adjusted when footerLayout2 is still visible.
                if (footerLayout2.getVisibility() == View.VISIBLE) {
                    adjustFooter();
                    return;
                }
                return;
            case VIEW_DELETE_TOOLBAR_LAYOUT:
                if (visible) {
                    showDeleteToolbar();
                    break;
                }
                hideDeleteToolbar();
                if (footerLayout2.getVisibility() == View.VISIBLE) {
                    adjustFooter();
                    return;
                }
                return;
            case VIEW_MUSIC_PLAYER:
                if (visible) {
                    showMusicPlayer();
                    return;
                }
                hideMusicPlayer();
                return;
            case VIEW_MUSIC_RENDERER_PLAYER:
                if (visible) {
                    showMusicRendererPlayer();
                    return;
                }
                hideMusicRendererPlayer();
                return;
            default:
                return;
        }
        updateFooterLayout();
    }

    @Override
    public void onContentInfoSelected(ContentInfo info) {
    }

    // Remote content, when local content playback is allowed, goes to rendererFragment after local
    // playback stops. Everything else goes to currentFragment, and an active cast of the current
    // item is disconnected first.
    @Override
    public void onTrackSelected(AudioContent content) {
        if (application.canPlayLocalContent() && content.isRemoteContent()) {
            stopPlayback();
            d().a().c(rendererFragment).c();
            if (rendererFragment instanceof MusicRendererPlayerFragment) {
                ((MusicRendererPlayerFragment) rendererFragment).playTrack(content);
            } else if (rendererFragment instanceof MusicRendererPlayerFragment2) {
                ((MusicRendererPlayerFragment2) rendererFragment).playTrack(content);
            }
            // In both branches the page at index 2 gets player padding only if it is a
            // MusicTabFragment.
            android.support.v4.app.g tab = (android.support.v4.app.g) pagerAdapter.fragmentAt(viewPager, 2);
            if (tab instanceof MusicTabFragment) {
                ((MusicTabFragment) tab).setPlayerPadding(true);
            }
        } else {
            if (castSession != null && castSession.isPlayingCurrentItem()) {
                disconnectDevice();
            }
            d().a().c(currentFragment).c();
            if (currentFragment instanceof MusicPlayerFragment) {
                ((MusicPlayerFragment) currentFragment).enqueue(content);
            } else if (currentFragment instanceof MusicPlayerFragment2) {
                ((MusicPlayerFragment2) currentFragment).playTrack(content);
            }
            android.support.v4.app.g tab = (android.support.v4.app.g) pagerAdapter.fragmentAt(viewPager, 2);
            if (tab instanceof MusicTabFragment) {
                ((MusicTabFragment) tab).setPlayerPadding(true);
            }
        }
    }

    @Override
    public void openProgramDetail(EventRecord event) {
        dismissFullScreenPopup();

        ProgramDetailFragment detailFrag = ProgramDetailFragment.newInstance(event);
        android.support.v4.app.l fm = d();
        s tx = fm.a();
        tx.a(4097);
        tx.a(R.id.full_screen_popup, detailFrag, "PgmDetail");
        tx.a((String) null);
        tx.c();
        fm.b();
    }

    @Override
    public void onMediaItemSelected(MediaItem mediaItem) {
        // Without homeFragment the selection is dropped and notification 0x100 is not posted.
        if (homeFragment != null) {
            homeFragment.selectPhoto(mediaItem);
            FordNotifier.getInstance().postNotification(0x100);
        }
    }

    @Override
    public void showVideoPopup(MediaItem item, int photoCount, int videoCount) {
        // File.length() returns 0 for a path that does not exist, so a missing file is passed on
        // with size 0. A selected device is required for its identifier.
        File file = new File(item.getPath());
        long fileSize = file.length();
        DeviceSettings selected = DeviceHistory.getSelectedDevice();
        String deviceId = selected.getDeviceIdentifier();

        // Same single-instance rule as showPhotoMessageCreate().
        if (photoMessageFragment != null) {
            return;
        }

        photoMessageFragment = PhotoMessageCreateFragment.newInstance(item, photoCount, videoCount, fileSize, deviceId);

        s tx = d().a();
        tx.a(4097);
        tx.a(R.id.full_screen_popup, photoMessageFragment, PHOTO_MESSAGE_FRAGMENT_TAG);
        tx.c();
        d().b();
        hideSystemUi();
    }

    public void showPopup(Profile profile, String id) {
        // Only one condition popup is allowed at a time. Any other full-screen popup is dismissed
        // before this one is added.
        if (menuFragment != null) {
            return;
        }

        dismissFullScreenPopup();
        menuFragment = FavoriteSearchConditionFragment.newInstance(profile, id);

        s tx = d().a();
        tx.a(4097);
        tx.a(R.id.full_screen_popup, menuFragment);
        tx.c();
    }

    public interface ActionCallback {
        void onConfirm();
        void onCancel();
    }

    public interface PanelListener {
        void onShow();
        void onHide();
        void onReset();
    }

    // Extends Parcelable so instances can be put into dialog arguments with putParcelable().
    private interface ResultCallback extends Parcelable {
        void onResult(int dialogResult);
    }

    // In menuItems, first holds a string resource and second a drawable resource.
    private class IntPair {
        private int first;
        private int second;

        public IntPair(int a, int b) {
            first = a;
            second = b;
        }
    }

    // java.util.Timer runs tasks on its own thread, so the view animation is posted through
    // handler instead of running here.
    class FadeOutTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The element fades from alpha 1 to 0 over 200 ms and is set to GONE when the
                    // animation ends.
                    fadeAnimator2 = ObjectAnimator.ofFloat(
                            castElement, "alpha", new float[]{1.0F, 0.0F}).setDuration(200L);
                    fadeAnimator2.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            castElement.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }

                        @Override
                        public void onAnimationStart(Animator animator) {
                        }
                    });
                    fadeAnimator2.start();
                }
            });
        }
    }
}
