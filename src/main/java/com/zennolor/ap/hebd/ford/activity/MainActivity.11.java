package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.RegisteredDevice;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.RelatedProgramRequest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api3.OnAirListingRequest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.dlna.DlnaSyncScheduler;
import com.zennolor.ap.hebd.ford.download.DownloadRecord;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.Category;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.SearchCondition;
import com.zennolor.ap.hebd.ford.model2.OnAirChannel;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.cache2.ThumbnailManager;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.DeviceConnector;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.SwipeSwitchableViewPager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements EpgFragment.EpgListener, FavoriteSearchConditionFragment.OnCloseListener, FavoriteSearchFragment.FragmentCallback, PlaySceneListFragment.PlaySceneListener, RecommendFragment.Callback, InformationTabsFragment.TabHostListener, LauncherMenuFragment.LauncherMenuListener, PlayerFragment.PlayerCallback, MusicListFragment.MusicListListener, MusicPlayerFragment.PlayerCallback, MusicPlayerFragment2.PlayerCallbacks, MusicRendererPlayerFragment.PlayerListener, MusicRendererPlayerFragment2.PlayerCallback, MusicSettingFragment.SettingListener, ListenerFragment.Callback, ProgramListFragment.ProgramListListener, LimitNotificationFragment.LimitNotificationListener, AlbumListFragment.AlbumOperationListener, PhotoListFragment.PhotoActionCallback, SubContentFragment.Listener, ArticleDetailFragment.ArticleDetailCallback, PhotoMessageCreateFragment.PhotoMessageListener, PhotoMessageEditFragment.EditCallback, NetworkPrintDialog.Listener, ArticleListFragment.OnArticleSelectedListener, PhotoPlayerFragment.PlayerHost, RelatedPgmFragment.RelatedPgmListener, PhotoRendererPlayerFragment.PhotoRendererCallback, PhotoSettingFragment.PhotoSettingListener, PushSettingFragment.PushSettingListener, RecordSettingFragment.RecordSettingListener, AttentionSettingFragment.AttentionSettingListener, RecordRecommendSettingFragment.RecordRecommendListener, RecommendFragment2.ContentHost, RemotePairingNotificationFragment.RemotePairingListener, RendererPlayerFragment.RendererPlayerListener, ReserveListFragment.ReserveListListener, SettingTopFragment.SettingActionListener, SmaphoPhotoListFragment.UploadListener, TvRecordArticleFragment.ArticleListener, DramaListFragment.OnProgramActionListener, DramaSummaryFragment.DramaSummaryHost, DownloadContentsFragment.DownloadContentsListener, FavoriteWordRegistrationFragment.FavoriteWordListener, PlayHistoryFragment.PlayHistoryListener, ReclistFragment.ReclistListener, RecordSummaryDetailFragment.FragmentCallback, WatchLaterFragment.WatchLaterListener, VpaSettingFragment.OnVpaSelectedListener, BaseArticleFragment.ChromeController, CheckHddRemainFragment.Listener, DataCommSettingFragment.Host, DetailProgramFragment.DetailProgramListener, ProgramDetailFragment.ProgramDetailListener, RecordedProgramDetailFragment.ProgramActionListener, RecordedProgramTopFragment.OnMiniPlayerListener, DetailSceneListFragment.SceneActionListener, DiskBackupNotificationFragment.NotificationListener, Callbacks.StringRequester, MessageDialogFragment.CheckedChangeListener, MessageDialogFragment.ButtonClickListener {

    private ImageView logoImage = null;
    private RelativeLayout headerLayout2 = null;
    private ImageView menuIcon = null;
    private ImageView backIcon = null;
    private ImageView homeIcon = null;
    private Spinner deviceSpinner = null;
    private RelativeLayout footerLayout = null;
    private int footerHeight = -1;
    private Context appContext = null;
    private TabHost tabHost = null;
    private TabPagerAdapter pagerAdapter = null;
    private SwipeSwitchableViewPager viewPager = null;
    private Fragment currentFragment = null;
    private SmaphoPhotoListFragment homeFragment = null;
    private ForDigaApplication application = ForDigaApplication.getInstance();
    private DeviceSessionManager deviceManager = null;
    private boolean isBusy = false;

    private boolean castPending = false;

    private PlayerFragment confirmDialogHost = null;
    private MediaPlayerManager player = null;
    private RendererManager castSession = null;
    private DownloadTaskManager downloadManager = null;

    private PlaySceneListFragment activeDeviceTask = null;

    private LoadingDialog progressDialog = null;

    private LauncherKnobFragment bottomBar = null;
    private RemotePairingNotificationFragment detailFragment2 = null;

    private Object selectedItem = null;

    private FavoriteSearchConditionFragment menuFragment = null;
    private P2pCheckResultFragment contentFragment2 = null;
    // Device key checked against the spinner entries when the add-device dialog is declined.
    private String pendingTag = null;
    // Tab index restored when the tab-change reconnect dialog is declined.
    private int pendingId = -1;
    // Checkbox state of the start-renderer dialog, persisted on a positive answer.
    private boolean backgroundFlag = false;
    // Checkbox state of the EPG appeal dialog, persisted on either answer.
    private boolean dialogShown = false;

    // Guards permissionCallback while a permission request is in flight.
    private Object permissionLock = new Object();
    private Callbacks.IntCallback permissionCallback = null;
    private FordNotifier.Registration orientationListener = null;
    private MessageDialogFragment dialogFragment = null;

    // Dialog tags
    private static String TAG_RECONNECT = "reconnect";
    // Each tag is compared with equals in onDialogButton, and the two renderer and EPG tags also
    // in onSettingToggled. Renaming a value changes which branch handles that dialog.
    private static String TAG_RECONNECT_TAB_CHANGE = "reconnectTabChange";
    private static String TAG_RECONNECT_LAUNCHER_EPG_TAPPED = "reconnectLauncherEpgTapped";
    private static String TAG_RECONNECT_LAUNCHER_PHOTO_WATCH_TAPPED = "reconnectLauncherPhotoWatchTapped";
    private static String TAG_RECONNECT_LAUNCHER_PHOTO_UPLOAD_TAPPED = "reconnectLauncherPhotoUploadTapped";
    private static String TAG_ERROR = "error";
    private static String TAG_POWER_OFF = "poweroff";
    private static String TAG_START_RENDERER = "startRenderer";
    private static String TAG_START_PLAYER = "startPlayer";
    private static String TAG_START_PHOTO_PLAYER = "startPhotoPlayer";
    private static String TAG_DEVICE_ADD = "deviceAdd";
    private static String TAG_DEVICE_CHANGE = "deviceChange";
    private static String TAG_STOP_MUSIC_PLAYER = "stopMusicPlayer";
    private static String TAG_RECONNECT_OFFLINE_REMOTE_DEVICE = "reconnect_offline_remote_device";
    private static String TAG_EPG_APPEAL = "epgAppeal";
    private static String TAG_CHANGE_RENDERER_ERROR = "changeRendererError";
    private static String TAG_NEW_INFO_EXISTS = "newInfoExists";
    // Request code passed with the storage permission request.
    private static int PERMISSION_REQUEST_CODE = 1000;
    private ArrayAdapter<KeyValue> deviceAdapter;

    @Override
    public void showRendererScene(final ContentInfo contentInfo, final int position, final ArrayList<Category> categories, final HashMap<String, Boolean> headers) {
        dismissFullScreenPopup();
        // The new scene list replaces the reference in activeDeviceTask. It is not put on the back
        // stack, so Back does not reverse this transaction.
        activeDeviceTask = PlaySceneListFragment.newInstanceFromRenderer(contentInfo, position, categories, headers);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(4097);
        transaction.a(com.zennolor.dokodemodiga.R.id.renderer_frame, activeDeviceTask, "PlayerSceneList");
        transaction.c();
        fragmentManager.b();
    }

    @Override
    public void startPlayback(final ContentInfo contentInfo, final JsonParams params, final int playbackMode) {
        // With params present and the device's notice read, an error dialog is shown and nothing
        // is played.
        if (params != null && ForDigaApplication.getInstance().isNoticeRead(contentInfo.deviceId16)) {
            String msg = ForDigaApplication.getInstance().getResources().getString(com.zennolor.dokodemodiga.R.string.error_pairing_expired_for_play);
            Bundle arg = new Bundle();
            arg.putSerializable(MessageDialogFragment.titleKey, null);
            arg.putSerializable(MessageDialogFragment.messageKey, msg);
            arg.putInt(MessageDialogFragment.positiveKey, com.zennolor.dokodemodiga.R.string.ok);
            arg.putInt(MessageDialogFragment.typeKey, 1);
            arg.putInt(MessageDialogFragment.recommendKey, -1);
            showDialog(arg, TAG_ERROR);
            return;
        }

        // The renderer path needs both permission from the application and non-null params.
        // Anything else falls back to the local player after confirmation.
        if (application.isPlaybackAllowed() && params != null) {
            showRenderer(params, contentInfo);
        } else {
            stopPlaybackViews();
            playWithConfirm(contentInfo, playbackMode, new PanelListener() {
                @Override
                public void onShow() {
                    showMediaPlayer();
                    // Playback waits for two things, one inside the other: first the DLNA sync
                    // scheduler must be ready, then the thumbnail manager must stop. Only then
                    // does confirmDialogHost start playing.
                    DlnaSyncScheduler.getInstance().runWhenReady(new Runnable() {
                        @Override
                        public void run() {
                            ThumbnailManager.getInstance().runAfterStop(new Runnable() {
                                @Override
                                public void run() {
                                    confirmDialogHost.play(contentInfo, params, playbackMode);
                                }
                            });
                        }
                    });
                }

                // Hiding and resetting the panel need no action here; only onShow starts playback.
                @Override
                public void onHide() {
                }

                @Override
                public void onReset() {
                }
            });
        }
    }

    @Override
    public void playRemoteContent(final JsonParams item) {
        // The local player is hidden and the renderer's event thread is stopped before the item is
        // handed to awaitReady. The result of awaitReady is ignored.
        setPlayerVisible(false);
        castSession.stopEventThread();
        castSession.awaitReady(item, new RendererManager.ResultCallback() {
            @Override
            public void onResult(Object... args) {
            }
        });

        String contentSrcType = item.get("contentSourceType");
        if ("tuner".equals(contentSrcType)) {
            String deviceId16 = item.get("deviceId16");
            String devType = "";
            String reqSubInput = item.get("subInput");
            if ("arib_terr".equals(reqSubInput)) {
                devType = "OTD";
            } else if ("arib_bs".equals(reqSubInput)) {
                devType = "BS";
            } else if ("arib_cs".equals(reqSubInput)) {
                devType = "CS";
            } else if ("arib_4k".equals(reqSubInput)) {
                devType = "4K";
            }
            final String serviceId = item.get("serviceId");
            final String networkId = item.get("networkId");
            final String tsId = item.get("tsId");
            final String chNumber = item.get("chNumber");

            progressDialog.show();
            // devType stays "" when subInput matches none of the four tuner types, and that empty
            // value is still sent with the request.
            RequestManager.getInstance().requestTunerChannels(deviceId16, devType, new RequestManager.CategoryCallback() {
                @Override
                public void onResult(int code, String title, String msg, ArrayList<OnAirChannel> result) {
                    progressDialog.hide();
                    // Code 1 is handled as success and code 2 as failure. Any other code only
                    // hides the progress dialog.
                    if (code == 1) {
                        if (result.size() > 0) {
                            ArrayList<ContentInfo> selectedContents = new ArrayList<ContentInfo>();
                            ArrayList<JsonParams> selectedParams = new ArrayList<JsonParams>();
                            int selectedIndex = 0;
                            for (int i = 0; i < result.size(); i++) {
                                final OnAirChannel channel = result.get(i);
                                // A channel matching all four ids is added, and its position is
                                // recorded as the starting index. Channels with type 0 are added
                                // as extra entries. All other channels are dropped.
                                if (serviceId.equals(channel.serviceId) && networkId.equals(channel.networkId)
                                        && tsId.equals(channel.tsId) && chNumber.equals(channel.chNumber)) {
                                    String jsonString = OnAirListingRequest.buildChannelJson(channel);
                                    if (jsonString != null) {
                                        ContentInfo content = new ContentInfo();
                                        content.fromJson(jsonString);
                                        JsonParams params = new JsonParams(jsonString);
                                        selectedContents.add(content);
                                        selectedParams.add(params);
                                        // indexOf returns the entry just appended, or an earlier
                                        // equal one. Example: results [type 0 A, match B, type 1
                                        // C] give the list [A, B] and index 1.
                                        selectedIndex = selectedContents.indexOf(content);
                                    }
                                } else if (channel.type == 0) {
                                    String jsonString = OnAirListingRequest.buildChannelJson(channel);
                                    if (jsonString != null) {
                                        ContentInfo content = new ContentInfo();
                                        content.fromJson(jsonString);
                                        JsonParams params = new JsonParams(jsonString);
                                        selectedContents.add(content);
                                        selectedParams.add(params);
                                    }
                                }
                            }

                            // If nothing in the list could be converted, no player starts and no
                            // message is shown. If no channel matched, the index stays 0.
                            if (selectedContents.size() > 0) {
                                MainActivity.this.startPlayerWithList(0L, selectedContents, selectedParams, selectedIndex, false);
                            }
                        }
                    } else if (code == 2) {
                        // An empty or missing server message is replaced with the generic
                        // start-player error.
                        if (msg == null || msg.length() == 0) {
                            msg = MainActivity.this.getString(com.zennolor.dokodemodiga.R.string.error_start_player);
                        }

                        Bundle args = new Bundle();
                        args.putSerializable(MessageDialogFragment.titleKey, null);
                        args.putSerializable(MessageDialogFragment.messageKey, msg);
                        args.putInt(MessageDialogFragment.positiveKey, com.zennolor.dokodemodiga.R.string.ok);
                        args.putInt(MessageDialogFragment.typeKey, 1);
                        args.putInt(MessageDialogFragment.recommendKey, -1);
                        MainActivity.this.showDialog(args, MainActivity.TAG_ERROR);
                    }
                }
            });
        } else {
            ContentInfo primitive = new ContentInfo();
            primitive.fromJson(item.toString());
            // The resume point is reset before params is built from primitive, so the reset also
            // reaches params.
            primitive.resumePoint = "-1";
            JsonParams params = new JsonParams(primitive.toString());
            ArrayList<DownloadRecord> downloads = downloadManager.findDownloadsForRecord(primitive, 2);
            // The playback mode comes from the first matching download's status, or 0 when there
            // is none.
            int playbackMode = downloads != null && downloads.size() > 0 ? downloads.get(0).status : 0;
            startPlayback(primitive, params, playbackMode);
        }
    }

    @Override
    public void showPlayerScene(final MediaPlayerManager.PlaybackItem item, final ArrayList<Category> tabs, final HashMap<String, Boolean> activatedList) {
        // Tablets follow the user's rotation; phones are locked to portrait while the scene list
        // is shown.
        setRequestedOrientation(ForDigaApplication.getInstance().isTablet() ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        dismissFullScreenPopup();
        activeDeviceTask = PlaySceneListFragment.newInstanceFromPlayer(item, tabs, activatedList);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(4097);
        transaction.a(com.zennolor.dokodemodiga.R.id.full_screen_popup, activeDeviceTask, "PlayerSceneList");
        transaction.c();
        fragmentManager.b();
        // System UI is hidden only after the scene list transaction has been committed.
        hideSystemUi();
    }

    @Override
    public void showArticleDetail(final Object item) {
        RegisteredDevice device = DeviceHistory.getSelectedDevice();
        // Article details open only for a home-paired device. Otherwise the call does nothing.
        if (device.isHomePairing()) {
            dismissFullScreenPopup();
            String deviceId16 = device.getDeviceIdentifier();
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The tag check stops repeated taps from stacking copies. The full-screen popup has
            // already been dismissed by then.
            if (fragmentManager.findFragmentByTag("articleDetail") != null) {
                return;
            }
            ArticleDetailFragment detail = ArticleDetailFragment.newInstance(deviceId16, item);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(4097);
            transaction.a(com.zennolor.dokodemodiga.R.id.full_screen_popup, detail, "articleDetail");
            transaction.addToBackStack(null);
            transaction.c();
            fragmentManager.b();
        }
    }

    public void showPopupScene(String tag, int id, SearchCondition item) {
        dismissFullScreenPopup();
        FavoriteSearchFragment popup = FavoriteSearchFragment.newInstance(tag, id, item);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(4097);
        transaction.a(com.zennolor.dokodemodiga.R.id.full_screen_popup, popup);
        transaction.addToBackStack(null);
        transaction.c();
    }

    @Override
    public void showActivityPopup(String tag, int id, String extras) {
        dismissFullScreenPopup();
        ProgramListFragment popup = ProgramListFragment.newInstance(tag, id, extras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.a(com.zennolor.dokodemodiga.R.id.full_screen_popup, popup);
        transaction.addToBackStack(null);
        transaction.c();
        fragmentManager.b();
    }

    @Override
    public void onDialogButton(String tag, Dialog dialog, int which, Object obj) {
        Intent intent;
        // Only the standard dialog buttons are handled: -1 positive, -2 negative, -3 neutral. Any
        // other value returns without dismissing the dialog.
        switch (which) {
            default:
                return;
            // The neutral button only closes the dialog and never notifies obj, whatever the tag.
            case -3:
                dialog.dismiss();
                return;
            case -1:
                dialog.dismiss();
                if (tag.equals(TAG_RECONNECT)) {
                    intent = new Intent(this, InitializeActivity.class);
                    relaunchActivity(intent);
                    return;
                } else if (tag.equals(TAG_START_PLAYER)) {
                    if (obj == null) {
                        return;
                    }
                    if (!(obj instanceof ResultCallback)) {
                        return;
                    }
                } else if (tag.equals(TAG_START_PHOTO_PLAYER)) {
                    AppPreferences.setVideoStreamingMobile(true);
                    AnalyticsTracker.getInstance().trackFeatureFlags();
                    showFullScreenPopupAnimated();
                    return;
                } else if (tag.equals(TAG_DEVICE_CHANGE)) {
                    if (obj == null) {
                        return;
                    }
                    if (!(obj instanceof ResultCallback)) {
                        return;
                    }
                } else if (tag.equals(TAG_RECONNECT_TAB_CHANGE)) {
                    intent = new Intent(this, InitializeActivity.class);
                    relaunchActivity(intent);
                    return;
                } else if (tag.equals(TAG_DEVICE_ADD)) {
                    intent = new Intent(this, InitializeActivity.class);
                    relaunchActivity(intent);
                    return;
                } else if (tag.equals(TAG_STOP_MUSIC_PLAYER)) {
                    if (currentFragment != null) {
                        if (currentFragment instanceof MusicPlayerFragment) {
                            ((MusicPlayerFragment) currentFragment).showMainPlayerScreen();
                        } else if (currentFragment instanceof MusicPlayerFragment2) {
                            ((MusicPlayerFragment2) currentFragment).hidePlayer();
                        }
                    }
                    return;
                } else if (tag.equals(TAG_RECONNECT_OFFLINE_REMOTE_DEVICE)) {
                    intent = new Intent(this, InitializeActivity.class);
                    relaunchActivity(intent);
                    return;
                } else if (tag.equals(TAG_RECONNECT_LAUNCHER_EPG_TAPPED) || tag.equals(TAG_RECONNECT_LAUNCHER_PHOTO_WATCH_TAPPED) || tag.equals(TAG_RECONNECT_LAUNCHER_PHOTO_UPLOAD_TAPPED)) {
                    intent = new Intent(this, InitializeActivity.class);
                    relaunchActivity(intent);
                    return;
                } else if (tag.equals(TAG_POWER_OFF)) {
                    // The rendering listener is only re-registered when a cast session exists;
                    // otherwise the button has no further effect.
                    if (castSession != null) {
                        castSession.addPlaylistListener(renderingListener);
                    }
                    return;
                } else if (tag.equals(TAG_START_RENDERER)) {
                    // The checkbox state captured in onSettingToggled is persisted before the
                    // callback runs. The checkbox must therefore have been toggled before the
                    // button press for its value to be saved.
                    if (obj instanceof PlayerFragment.ActionCallback) {
                        AppPreferences.setKeyStartCastCheck(backgroundFlag);
                        final PlayerFragment.ActionCallback callback = (PlayerFragment.ActionCallback) obj;
                        callback.onChoice(true);
                        return;
                    } else if (obj instanceof PhotoPlayerFragment.CastCallback) {
                        AppPreferences.setKeyStartCastCheck(backgroundFlag);
                        final PhotoPlayerFragment.CastCallback callback = (PhotoPlayerFragment.CastCallback) obj;
                        callback.onChoice(true);
                        return;
                    }
                    if (!(obj instanceof ResultCallback)) {
                        return;
                    }
                    AppPreferences.setKeyStartCastCheck(backgroundFlag);
                } else if (tag.equals(TAG_EPG_APPEAL)) {
                    // Both buttons store the checkbox state; only the positive one also turns on
                    // touch-to-play.
                    AppPreferences.setEpgAppealCheck(dialogShown);
                    AppPreferences.setEpgTouchPlay(true);
                    return;
                } else if (tag.equals(TAG_CHANGE_RENDERER_ERROR)) {
                    if (obj == null) {
                        return;
                    }
                    // Player and photo callbacks are told the dialog was dismissed and return
                    // here. Only a ResultCallback goes on to receive the button code.
                    if (obj instanceof PlayerFragment.ActionCallback) {
                        PlayerFragment.ActionCallback callback = (PlayerFragment.ActionCallback) obj;
                        callback.onDismissed();
                        return;
                    } else if (obj instanceof PhotoPlayerFragment.CastCallback) {
                        PhotoPlayerFragment.CastCallback callback = (PhotoPlayerFragment.CastCallback) obj;
                        callback.onDismissed();
                        return;
                    } else if (!(obj instanceof ResultCallback)) {
                        return;
                    }
                } else if (tag.equals(TAG_NEW_INFO_EXISTS)) {
                    if (!(obj instanceof ResultCallback)) return;
                } else {
                    return;
                }
                // Branches that reach this break fall through to the shared onResult(which) call
                // below. Each one first checks obj with instanceof, which is also false for null,
                // so the cast below cannot fail.
                break;
            case -2:
                dialog.dismiss();
                if (tag.equals(TAG_START_PLAYER)) {
                    if (obj == null) {
                        return;
                    }
                    if (!(obj instanceof ResultCallback)) {
                        return;
                    }
                } else if (tag.equals(TAG_DEVICE_CHANGE)) {
                    if (obj == null) {
                        return;
                    }
                    if (!(obj instanceof ResultCallback)) {
                        return;
                    }
                } else if (tag.equals(TAG_RECONNECT_TAB_CHANGE)) {
                    // Declining the reconnect goes back to the tab stored in pendingId, so
                    // pendingId must hold a valid tab index before this dialog is shown.
                    tabHost.setCurrentTab(pendingId);
                    return;
                } else if (tag.equals(TAG_DEVICE_ADD)) {
                    // The spinner goes back to the device whose key equals pendingTag. If no key
                    // matches, the spinner is left unchanged.
                    int count = deviceAdapter.getCount();
                    // デバイス名表示更新.
                    for (int i = 0; i < count; i++) {
                        final KeyValue device = deviceAdapter.getItem(i);
                        if (device.getKey().equals(pendingTag)) {
                            // The listener is detached around setSelection so this programmatic
                            // change does not fire itemSelectedListener as if the user had picked
                            // a device.
                            deviceSpinner.setOnItemSelectedListener(null);
                            deviceSpinner.setSelection(i, false);
                            deviceSpinner.setOnItemSelectedListener(itemSelectedListener);
                            break;
                        }
                    }
                    return;
                } else if (tag.equals(TAG_RECONNECT_OFFLINE_REMOTE_DEVICE)) {
                    // Unlike the positive button, this path also marks the connector ready before
                    // relaunching.
                    DeviceConnector.getInstance().setReady(true);
                    intent = new Intent(this, InitializeActivity.class);
                    relaunchActivity(intent);
                    return;
                } else if (tag.equals(TAG_RECONNECT_LAUNCHER_EPG_TAPPED)) {
                    // Declining the launcher reconnect opens tab and page 0 and stores 0 as the
                    // last footer function, so the next launch starts there too.
                    tabHost.setCurrentTab(0);
                    viewPager.setCurrentItem(0);
                    AppPreferences.setLastFooterFunction(0);
                    bottomBar.collapse();
                    return;
                } else if (tag.equals(TAG_RECONNECT_LAUNCHER_PHOTO_WATCH_TAPPED) || tag.equals(TAG_RECONNECT_LAUNCHER_PHOTO_UPLOAD_TAPPED)) {
                    // Both photo launcher tags open tab and page 3, and 3 is stored as the last
                    // footer function.
                    tabHost.setCurrentTab(3);
                    viewPager.setCurrentItem(3);
                    AppPreferences.setLastFooterFunction(3);
                    bottomBar.collapse();
                    return;
                } else if (tag.equals(TAG_START_RENDERER)) {
                    // On the negative button the checkbox state is not persisted, so only a
                    // positive answer records it.
                    if (obj instanceof PlayerFragment.ActionCallback) {
                        PlayerFragment.ActionCallback callback = (PlayerFragment.ActionCallback) obj;
                        callback.onChoice(false);
                        return;
                    } else if (obj instanceof PhotoPlayerFragment.CastCallback) {
                        PhotoPlayerFragment.CastCallback callback = (PhotoPlayerFragment.CastCallback) obj;
                        callback.onChoice(false);
                        return;
                    }
                    if (obj == null) {
                        return;
                    }
                    if (!(obj instanceof ResultCallback)) {
                        return;
                    }
                } else if (tag.equals(TAG_EPG_APPEAL)) {
                    AppPreferences.setEpgAppealCheck(dialogShown);
                    return;
                } else if (tag.equals(TAG_NEW_INFO_EXISTS)) {
                    if (!(obj instanceof ResultCallback)) return;
                } else {
                    return;
                }
                // Same fall-through as the positive case: onResult receives -2, so one
                // ResultCallback can tell the two buttons apart.
                break;
        }

        ((ResultCallback) obj).onResult(which);
    }

    @Override
    public void onSettingToggled(String tag, CompoundButton button, boolean checked) {
        // The checkbox states are only recorded here. onDialogButton reads them when the matching
        // dialog's button is pressed.
        if (TAG_START_RENDERER.equals(tag)) {
            backgroundFlag = checked;
        } else if (TAG_EPG_APPEAL.equals(tag)) {
            dialogShown = checked;
        }
    }

    @Override
    public void showRelatedPopup(String tag, RelatedProgramRequest.RelatedListType type) {
        dismissFullScreenPopup();
        RelatedPgmFragment popup = RelatedPgmFragment.newInstance(tag, type);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(4097);
        transaction.a(com.zennolor.dokodemodiga.R.id.full_screen_popup, popup);
        transaction.addToBackStack(null);
        transaction.c();
        fragmentManager.b();
    }

    @Override
    public void requestPermission(String name, Callbacks.IntCallback callback) {
        // When the permission is already granted, the callback runs at once with
        // PERMISSION_GRANTED, and no request or stored callback is involved.
        int permission = ContextCompat.checkSelfPermission(this, name);
        if (permission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // permissionCallback is written under permissionLock. A later request replaces the
            // stored callback.
            synchronized (permissionLock) {
                permissionCallback = callback;
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        } else {
            callback.onResult(android.content.pm.PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public void sendToFragment(final String tag, final Class<?> type) {
        // The fragment is looked up on the UI thread from a new thread. The dispatch therefore
        // runs on a later pass of the UI loop, never inline in the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Page 1 is queried, and the message is delivered only if that page is an
                        // attached MainTabFragment.
                        Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, 1);
                        if (fragment != null && fragment instanceof MainTabFragment && !fragment.isDetached()) {
                            ((MainTabFragment) fragment).dispatchToFragment(tag, type);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void showGoPopup(String tag, Object item) {
        dismissFullScreenPopup();
        DramaSummaryFragment popup = DramaSummaryFragment.newInstance(tag);
        // The item is set before the transaction is committed, so the fragment has it before it is
        // attached.
        popup.setCurrentItem(item);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(4097);
        transaction.a(com.zennolor.dokodemodiga.R.id.full_screen_popup, popup);
        transaction.addToBackStack(null);
        transaction.c();
        fragmentManager.b();
    }

    // Being Parcelable, an implementation can be stored in a Bundle. onDialogButton calls it with
    // the pressed button code.
    private interface ResultCallback extends Parcelable {
        void onResult(int result);
    }

    public interface PanelListener {
        void onShow();

        void onHide();

        void onReset();
    }

    // The timer thread does not touch the view. The fade is posted to handler instead.
    class FadeOutTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Alpha goes from 1 to 0 over 200 ms. The view becomes GONE only when the fade
                    // ends, so it stops taking layout space and touches. A cancelled fade leaves
                    // it visible.
                    fadeAnimator2 = ObjectAnimator.ofFloat(castElement, "alpha", 1.0f, 0.0f).setDuration(200L);
                    fadeAnimator2.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            castElement.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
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

    private class IntPair {
        private int first;
        private int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }
}
