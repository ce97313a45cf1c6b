package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ActivityTracker;
import com.zennolor.app.hebd.ford.Device;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.RelatedProgramRequest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.download.DownloadItem;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.download.DownloadScheduler;
import com.zennolor.ap.hebd.ford.download.DownloadTaskQueue;
import com.zennolor.ap.hebd.ford.model.ProgramItem;
import com.zennolor.ap.hebd.ford.model.music.MusicItem;
import com.zennolor.ap.hebd.ford.model.photo.PhotoUpdateMessage;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.ap.hebd.ford.player.PlaybackController;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.preference.DevicePreferences;
import com.zennolor.ap.hebd.ford.program.ProgramInfo;
import com.zennolor.ap.hebd.ford.program.ProgramSource;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.SwipeSwitchableViewPager;
import com.zennolor.ap.hebd.ford.ui.utility.TimeUtil;
import com.zennolor.dokodemodiga.R;
import java.util.ArrayList;
import java.util.Timer;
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
    ReclistFragment.ReclistListener,
    RecordSummaryDetailFragment.FragmentCallback,
    WatchLaterFragment.WatchLaterListener,
    VpaSettingFragment.OnVpaSelectedListener,
    ContentSelectFragment.SelectListener,
    BaseFragment.Listener,
    CheckHddRemainFragment.Listener,
    DataCommSettingFragment.Host, DetailProgramFragment.DetailProgramListener,
    ProgramDetailFragment.ProgramDetailListener, RecordedProgramDetailFragment.ProgramActionListener,
    RecordedProgramTopFragment.OnMiniPlayerListener, DetailSceneListFragment.SceneActionListener,
    DiskBackupNotificationFragment.NotificationListener, Callbacks.StringRequester,
    MessageDialogFragment.CheckedChangeListener, MessageDialogFragment.ButtonClickListener {

    // Permission requests are sent with this code, so results must be matched against it.
    private static int permissionRequestCode = 1000;
    static int pendingRequestCode = 0;

    public interface StateListener {
        void onStart();

        void onStop();

        void onReset();
    }

    // For "UpdateItemMessage" only the first element is used, so the list must not be empty. Its
    // title, comment and date are copied onto the photo's detail before the photo is handed on.
    // Every message type is still forwarded to a current PhotoFragment.
    @Override
    public void onMessageReceived(String type, ArrayList<PhotoUpdateMessage> list) {
        if (type.equals("UpdateItemMessage") && deviceSelectFragment != null) {
            String title = list.get(0).getTitle();
            String comment = list.get(0).getComment();
            String date = list.get(0).getDate();
            list.get(0).getPhoto().getDetail().setTitle(title);
            list.get(0).getPhoto().getDetail().setComment(comment);
            list.get(0).getPhoto().getDetail().setDate(date);
            deviceSelectFragment.updatePhoto(list.get(0).getPhoto());
        }
        Fragment current = pagerAdapter.getCurrentFragment();
        if (current instanceof PhotoFragment) {
            ((PhotoFragment) current).onMessageReceived(type, list);
        }
    }

    // Nothing is sent for a null token. With no stored token, or when the new token matches the
    // stored one, fullRegistration picks the full register call over the short update. A token
    // that differs from the stored one sends no request from here.
    @Override
    protected void onTokenReceived(String token, boolean fullRegistration) {
        super.onTokenReceived(token, fullRegistration);
        if (token == null) {
            return;
        }
        String serviceId = AppPreferences.serviceId;
        String deviceModel = AppPreferences.getDeviceModel();
        String osVersion = AppPreferences.getOsVersion();
        String serviceId2 = AppPreferences.serviceId;
        String appVersion = AppPreferences.getAppVersion();
        String locale = AppPreferences.getLocale();
        String registeredToken = AppPreferences.getRegisteredToken();
        if (registeredToken == null) {
            if (fullRegistration) {
                requestManager.registerPushToken(token, serviceId, deviceModel, osVersion, serviceId2, appVersion, locale,
                        messageListener);
                return;
            }
            requestManager.updatePushToken(token, appVersion, messageListener);
            return;
        }
        if (token.equals(registeredToken)) {
            if (fullRegistration) {
                requestManager.registerPushToken(token, serviceId, deviceModel, osVersion, serviceId2, appVersion, locale,
                        messageListener);
                return;
            }
            requestManager.updatePushToken(token, appVersion, messageListener);
        }
    }

    // A null list, or one with fewer than two items, is ignored. Whether the list is remote or
    // local is judged only from the item at index 1, not from every item.
    @Override
    public void playAll(ArrayList<MusicItem> list) {
        if (list != null) {
            if (list.size() <= 1) {
                return;
            }
            Fragment tabFragment;
            // The renderer path stops local playback before showing the renderer player. The local
            // path below drops the cast device only when it is playing the current item.
            if (application.isRendererConnected() && list.get(1).isRemote()) {
                stopPlayback();
                d().a().c(musicRendererFragment).c();
                if (musicRendererFragment instanceof MusicRendererPlayerFragment) {
                    ((MusicRendererPlayerFragment) musicRendererFragment).setPlayList(list);
                } else if (musicRendererFragment instanceof MusicRendererPlayerFragment2) {
                    ((MusicRendererPlayerFragment2) musicRendererFragment).setPlayList(list);
                }
                // The music tab is assumed to sit at pager position 2. If that page is not a
                // MusicTabFragment, the playlist is still set but the mini player is not shown.
                tabFragment = (Fragment) pagerAdapter.instantiateItem(viewPager, 2);
                if (!(tabFragment instanceof MusicTabFragment)) {
                    return;
                }
            } else {
                if (castSession != null && castSession.isPlayingCurrentItem()) {
                    disconnectDevice();
                }
                d().a().c(currentFragment).c();
                if (currentFragment instanceof MusicPlayerFragment) {
                    ((MusicPlayerFragment) currentFragment).setPlayList(list);
                } else if (currentFragment instanceof MusicPlayerFragment2) {
                    ((MusicPlayerFragment2) currentFragment).setPlayList(list);
                }
                tabFragment = (Fragment) pagerAdapter.instantiateItem(viewPager, 2);
                if (!(tabFragment instanceof MusicTabFragment)) {
                    return;
                }
            }
            ((MusicTabFragment) tabFragment).setMiniPlayerShown(true);
        }
    }

    // There is no null or range check here. The list must be non-null and index must lie within
    // it, because the item at index decides between the renderer and the local player.
    @Override
    public void playTrackAt(ArrayList<MusicItem> list, int index) {
        Fragment tabFragment;
        if (application.isRendererConnected() && list.get(index).isRemote()) {
            stopPlayback();
            d().a().c(musicRendererFragment).c();
            if (musicRendererFragment instanceof MusicRendererPlayerFragment) {
                ((MusicRendererPlayerFragment) musicRendererFragment).playFrom(list, index);
            } else if (musicRendererFragment instanceof MusicRendererPlayerFragment2) {
                ((MusicRendererPlayerFragment2) musicRendererFragment).playFrom(list, index);
            }
            tabFragment = (Fragment) pagerAdapter.instantiateItem(viewPager, 2);
            if (!(tabFragment instanceof MusicTabFragment)) {
                return;
            }
        } else {
            // Playback views are stopped first, so that starting the local player does not overlap
            // a renderer or media stream still in use.
            stopPlaybackViews();
            if (castSession != null && castSession.isPlayingCurrentItem()) {
                disconnectDevice();
            }
            d().a().c(currentFragment).c();
            if (currentFragment instanceof MusicPlayerFragment) {
                ((MusicPlayerFragment) currentFragment).playFrom(list, index);
            } else if (currentFragment instanceof MusicPlayerFragment2) {
                ((MusicPlayerFragment2) currentFragment).playFrom(list, index);
            }
            tabFragment = (Fragment) pagerAdapter.instantiateItem(viewPager, 2);
            if (!(tabFragment instanceof MusicTabFragment)) {
                return;
            }
        }
        ((MusicTabFragment) tabFragment).setMiniPlayerShown(true);
    }

    @Override
    public void onPopupClosed(boolean closed) {
        FragmentManager manager = d();
        manager.c();
        manager.b();
        updateCastIcon();
    }

    @Override
    public void onProgramSelected(boolean played, int position, ProgramInfo program, ProgramSource source) {
        if (source == null) {
            return;
        }
        // A null source is ignored, and the open detail page is only updated for a played item
        // while the player is not shown. A detached detail fragment is left alone.
        if (!confirmDialogHost.isPlayerShown() && played) {
            Fragment detail = d().findFragmentByTag("PgmDetail");
            if (detail != null && detail instanceof ProgramDetailFragment && !detail.isDetached()) {
                ((ProgramDetailFragment) detail).updateProgram(program, position);
            }
        }
    }

    // Nothing is recorded while the player is shown, or when the item was not played. A non-null
    // source means a streamed program. A null source means a downloaded item looked up by
    // downloadIndex, and that item must exist.
    @Override
    public void onPlaybackEnded(boolean played, int position, ProgramInfo program, ProgramSource source,
            int downloadIndex) {
        if (confirmDialogHost.isPlayerShown()) {
            return;
        }
        if (source != null) {
            if (!played) {
                return;
            }
            // Only "rec" (kind "0") and "channel" (kind "1") send history and count requests.
            // Other types skip the requests but still reach the notify call. The request results
            // are ignored.
            String kind = null;
            if ("rec".equals(program.type)) {
                kind = "0";
            } else if ("channel".equals(program.type)) {
                kind = "1";
            }
            if (kind != null) {
                requestManager.sendPlayHistory(kind, program.id, program.channel, program.startTime,
                        new RequestManager.PlayHistoryCallback() {
                            @Override
                            public void onPlayHistorySent(int result, String id, String detail) {}
                        });
                requestManager.sendPlayCount(program.id, program.startTime, new RequestManager.PlayCountCallback() {
                    @Override
                    public void onPlayCountSent(int result, String id, String detail) {}
                });
            }
        } else {
            if (!played) {
                return;
            }
            DownloadItem item = DownloadManager.getInstance().getItem(downloadIndex);
            // Stamps the current time on the download so it can be ordered by last play.
            long now = TimeUtil.now();
            DownloadManager.getInstance().setLastPlayedTime(item.contentId, now);
        }
        FordNotifier.getInstance().notifyChange(4);
    }

    @Override
    public void onConfirmRequested(boolean cancelable, String title, String message, Runnable runnable) {
        showConfirmDialog(cancelable, false, title, message, runnable);
    }

    // A status other than 0 (PERMISSION_GRANTED) counts as missing. If nothing is missing, or the
    // array is empty, the callback fires at once with 0. Otherwise only one callback is kept, so a
    // second request before the result replaces the first.
    @Override
    public void requestPermissionsIfNeeded(String[] permissions, Callbacks.PermissionCallback callback) {
        ArrayList list = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != 0) {
                list.add(permissions[i]);
            }
        }
        if (list.size() > 0) {
            permissionCallback = callback;
            ActivityCompat.requestPermissions(this, (String[]) list.toArray(new String[list.size()]),
                    permissionRequestCode);
            return;
        }
        callback.onResult(0);
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        return false;
    }

    public void refreshPhotoPage() {
        Fragment current = pagerAdapter.getCurrentFragment();
        if (current instanceof PhotoFragment) {
            ((PhotoFragment) current).refreshCurrentTab();
        }
    }

    @Override
    public void onCastStateChanged(boolean visible) {
        FragmentManager manager = d();
        manager.c();
        manager.b();
        Fragment popup = manager.findFragmentById(R.id.full_screen_popup);
        // The full-screen popup gets onLeave unless it is a program detail or player. In that case
        // the current page gets it instead. Any other popup in that frame must be a BaseFragment
        // or the cast throws.
        if (popup != null && !(popup instanceof ProgramDetailFragment) && !(popup instanceof PlayerFragment)) {
            ((BaseFragment) popup).onLeave();
        }
        else {
            Fragment fragment = pagerAdapter.getCurrentFragment();
            if (fragment != null && fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onLeave();
            }
        }
        int color;
        // The icon and tint follow whether playback is allowed: white with the phone icon, gray
        // with the plain cast icon.
        if (application.isPlaybackAllowed()) {
            castButton.setImageResource(R.drawable.btn_control_cast_smapho);
            color = whiteColor;
        } else {
            castButton.setImageResource(R.drawable.icon_cast);
            color = menuGrayColor;
        }
        castButton.setColorFilter(color);
        updateCastModeColors();
    }

    @Override
    public void onNextStep() {
        advanceStep();
    }

    @Override
    public void onStepBack() {
        removeCurrentStep();
    }

    @Override
    public void onCheckFinished() {
        removeDetailFragments();
    }

    // Each field is cleared after its removal is queued, so a repeat call skips what is already
    // gone. callbackHolder is cleared together with contentFragment2.
    public void removeDetailFragments() {
        FragmentManager manager = d();
        FragmentTransaction transaction = manager.a();
        transaction.a(8194);
        if (contentFragment2 != null) {
            transaction.a(contentFragment2);
            contentFragment2 = null;
            callbackHolder = null;
        }
        if (deviceListener != null) {
            transaction.a(deviceListener);
            deviceListener = null;
        }
        transaction.a(detailFragment3);
        detailFragment3 = null;
        transaction.c();
        manager.b();
        updateCastIcon();
    }

    // Only a hidden renderer fragment is removed. A visible one stays, but the overlay is always
    // hidden.
    @Override
    public void onPhotoRendererClosed() {
        if (detailFragment != null && detailFragment.isHidden()) {
            FragmentManager manager = d();
            FragmentTransaction transaction = manager.a();
            transaction.a(8194);
            transaction.a(detailFragment);
            transaction.c();
            detailFragment = null;
            manager.b();
        }
        hideOverlay();
    }

    // The renderer is re-shown only when it is in its frame, the session's current item is music,
    // and that player reports playing.
    public void showRendererIfPlaying() {
        if (d().findFragmentById(R.id.music_renderer_frame) == musicRendererFragment
                && castSession.getCurrentItem() instanceof MusicItem
                && (musicRendererFragment instanceof MusicRendererPlayerFragment
                        ? ((MusicRendererPlayerFragment) musicRendererFragment).isPlaying()
                        : musicRendererFragment instanceof MusicRendererPlayerFragment2
                                && ((MusicRendererPlayerFragment2) musicRendererFragment).isPlaying())) {
            d().a().c(musicRendererFragment).c();
            return;
        }
    }

    // onHide runs before the hide transaction, and the mini player on the music tab is turned off
    // with it.
    public void hideMusicRenderer() {
        if (d().findFragmentById(R.id.music_renderer_frame) == musicRendererFragment) {
            if (musicRendererFragment instanceof MusicRendererPlayerFragment) {
                ((MusicRendererPlayerFragment) musicRendererFragment).onHide();
            } else if (musicRendererFragment instanceof MusicRendererPlayerFragment2) {
                ((MusicRendererPlayerFragment2) musicRendererFragment).onHide();
            }
            d().a().b(musicRendererFragment).c();
            Fragment tabFragment = (Fragment) pagerAdapter.instantiateItem(viewPager, 2);
            if (tabFragment instanceof MusicTabFragment) {
                ((MusicTabFragment) tabFragment).setMiniPlayerShown(false);
            }
        }
    }

    // Order matters: the renderer device is dropped first, then the streaming connection, then the
    // photo renderer connection, and finally the music renderer view is hidden.
    public void stopPlaybackViews() {
        if (castSession != null) {
            if (castSession.isRendererActive()) {
                disconnectDevice();
            }
            if (castSession.isStreamingUri()) {
                releaseMediaPlayerConnection();
            }
        }
        if (detailFragment != null) {
            releaseRendererConnection();
        }
        setViewShown(BaseFragment.ViewId.VIEW_MUSIC_RENDERER_PLAYER, false);
    }

    // Reconnects only when a device is selected, it has an id, and a cast session exists.
    // Otherwise nothing happens.
    @Override
    public void onReconnectDevice() {
        Device device = DevicePreferences.getSelectedDevice();
        if (device == null) {
            return;
        }
        String deviceId = device.getDeviceId();
        if (deviceId == null) {
            return;
        }
        if (castSession != null) {
            reconnectDevice(deviceId);
        }
    }

    @Override
    public void confirmReconnect() {
        Bundle bundle = new Bundle();
        bundle.putSerializable(MessageDialogFragment.KEY_TITLE, null);
        bundle.putSerializable(MessageDialogFragment.KEY_MESSAGE,
                getString(R.string.network_reconnect_confirm));
        bundle.putInt(MessageDialogFragment.KEY_POSITIVE_BUTTON, R.string.ok);
        bundle.putInt(MessageDialogFragment.KEY_NEGATIVE_BUTTON, R.string.cancel);
        bundle.putInt(MessageDialogFragment.KEY_NEUTRAL_BUTTON, -1);
        showDialog(bundle, reconnectAction);
    }

    // The prompt appears at most once, since the flag is set right after showing it. It also needs
    // at least 5 launches (4 is too few, 5 is enough) and must not run during initialization.
    public void showRatingPromptIfNeeded() {
        if (AppPreferences.isRatingPromptShown()) {
            return;
        }
        if (AppPreferences.getLaunchCount() < 5) {
            return;
        }
        if (isInitializing) {
            return;
        }
        mediaController = new SatisfactionSurveyDialog();
        mediaController.show(d(), null);
        AppPreferences.setRatingPromptShown(true);
    }

    // Dismissing with state loss lets this run after the state is saved. Clearing the field makes
    // a repeat call do nothing.
    public void dismissRatingDialog() {
        if (mediaController != null) {
            mediaController.dismissAllowingStateLoss();
            mediaController = null;
        }
    }

    // Applies only on tabs 0 and 1 with the default streaming URI. Two or more entries fill both
    // lines. One entry hides the subtitle, leaving its frame INVISIBLE so it still takes space. An
    // empty list leaves the texts unchanged but still shows the info layout.
    @Override
    public void onSubtitleUpdated() {
        if (tabHost.getCurrentTab() == 1 || tabHost.getCurrentTab() == 0) {
            if (castSession.isStreamingUri() && castSession.isCurrentUriDefault()) {
                ArrayList<String> items = castSession.getSubtitles();

                if (items.size() > 1) {
                    dateText.setText(items.get(0));
                    infoSubtitleView.setText(items.get(1));
                    infoSubtitleView.setVisibility(View.VISIBLE);
                    infoSubtitleFrame.setVisibility(View.VISIBLE);
                } else if (items.size() > 0) {
                    dateText.setText(items.get(0));
                    infoSubtitleView.setVisibility(View.GONE);
                    infoSubtitleFrame.setVisibility(View.INVISIBLE);
                }
                showInfoLayout();
            }
        }
    }

    @Override
    public void onStateIdle() {
    }

    public boolean isSelectionMode() {
        if (currentFragment instanceof MusicPlayerFragment) {
            return ((MusicPlayerFragment) currentFragment).isSelectionMode();
        }
        if (currentFragment instanceof MusicPlayerFragment2) {
            return ((MusicPlayerFragment2) currentFragment).isSelectionMode();
        }
        return false;
    }

    // Reads a static field that is shared by every instance of this activity.
    public int getPrimaryIndex() {
        return pendingRequestCode;
    }

    public int getSecondaryIndex() {
        return currentPage;
    }

    // While the collapse animation runs, the overlay is always shown. Otherwise it is suppressed
    // when the collapsed player or delete toolbar is visible.
    public void showProgressFrame() {
        if (collapseAnimator != null && collapseAnimator.isRunning()) {
            // no-op
        } else {
            if (collapseMusicPlayer.getVisibility() == View.VISIBLE || deleteToolbarLayout.getVisibility() == View.VISIBLE) {
                return;
            }
        }
        overlayFrame.setVisibility(View.VISIBLE);
    }

    public void hideProgressFrame() {
        overlayFrame.setVisibility(View.GONE);
    }

    @Override
    public void onDismissSubFragment() {
        removeSubFragment();
    }

    // The null guard makes repeat calls do nothing. The photo player is refreshed after the
    // removal is queued.
    public void removeSubFragment() {
        if (adapterA == null) {
            return;
        }
        FragmentManager manager = d();
        FragmentTransaction transaction = manager.a();
        transaction.a(8194);
        transaction.a(adapterA);
        transaction.c();
        adapterA = null;
        if (deviceSelectFragment != null) {
            deviceSelectFragment.refresh();
        }
    }

    @Override
    public void onAdapterBClosed() {
        if (adapterB == null) return;
        FragmentManager manager = d();
        FragmentTransaction transaction = manager.a();
        transaction.a(8194);
        transaction.a(adapterB);
        transaction.c();
        if (deviceSelectFragment != null) {
            deviceSelectFragment.refresh();
        }
        adapterB = null;
    }

    @Override
    public void onAdapterCClosed() {
        if (adapterC == null) {
            return;
        }
        FragmentManager manager = d();
        FragmentTransaction transaction = manager.a();
        transaction.a(8194);
        transaction.a(adapterC);
        transaction.c();
        if (deviceSelectFragment != null) {
            deviceSelectFragment.refresh();
        }
        adapterC = null;
    }

    // True if any of the three download runners is active.
    public boolean hasActiveDownloads() {
        return downloadManager.isRunning() || downloadQueue.isRunning() || downloadQueue2.isRunning();
    }

    // Returns null when no ArticleDetailFragment is registered under "articleDetail".
    @Override
    public ArrayList<ProgramItem> getRelatedList(String id, RelatedProgramRequest.RelatedListType type) {
        FragmentManager manager = d();
        Fragment related = manager.findFragmentByTag("articleDetail");
        if (related == null || !(related instanceof ArticleDetailFragment)) {
            return null;
        }
        return ((ArticleDetailFragment) related).getRelatedList(id, type);
    }

    private class IntPair {
        private int first, second;

        public IntPair(int a, int b) {
            first = a;
            second = b;
        }
    }

    // TimerTask runs on the Timer's own thread, so the animation and view change are posted to the
    // handler rather than run here. The view fades from alpha 1 to 0 over 200 ms and then becomes
    // GONE.
    class FadeOutTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fadeAnimator2 = ObjectAnimator.ofFloat(castElement, "alpha", 1f, 0f).setDuration(200);
                    fadeAnimator2.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            castElement.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    fadeAnimator2.start();
                }
            });
        }
    }

    // Returns false, with no callback, when no cast is pending or a confirm is already open. When
    // it returns true, exactly one of onConfirm or onCancel follows.
    public boolean requestConfirm(final ActionCallback callback) {
        if (!castPending || isConfirmPending) {
            return false;
        }
        isConfirmPending = true;
        showStopRendererDialog(new ResultCallback() {

            @Override
            public void onResult(int result) {
                // A result of -1 stops background work and the renderer connection before
                // confirming. isConfirmPending is reset on both paths so the next request can
                // open.
                if (result == -1) {
                    stopAllBackgroundTasks();
                    releaseRendererConnection();
                    if (callback != null) callback.onConfirm();
                } else if (callback != null) {
                    callback.onCancel();
                }
                isConfirmPending = false;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {
            }
        });
        return true;
    }

    public interface ActionCallback {
        public void onConfirm();
        public void onCancel();
    }

    // Parcelable, but nothing is written to the parcel.
    private interface ResultCallback extends Parcelable {
        void onResult(int result);
    }

    // Checked in order: cast state on the default URI, then tab 0 on the default URI, then active
    // downloads, then the playback controller.
    public boolean shouldShowPlayer() {
        if (castSession.isCurrentUriDefault() && (castPending || castSession.isPlayingCurrentItem()
                || ((castSession.isStreamingUri() && !castSession.isTunerPlaying())))) {
            return true;
        }
        if (castSession.isCurrentUriDefault() && tabHost.getCurrentTab() == 0) {
            return true;
        }
        if (hasActiveDownloads()) {
            return true;
        }
        if (playerController.isActive()) {
            return true;
        }
        return false;
    }

    // Clearing castPending also makes requestConfirm return false until showOverlay sets it again.
    public void hideOverlay() {
        castPending = false;
        dateInfoLayout.setVisibility(View.GONE);
    }

    // castPending is set only on tab 3. The date layout is shown only when the date text is
    // non-empty.
    public void showOverlay() {
        if (tabHost.getCurrentTab() == 3) {
            castPending = true;
            if (!dateText.getText().toString().isEmpty()) {
                dateInfoLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void setTitle(String title) {
        statusText.setText(title);
    }

    private static String reconnectAction = "reconnect";
    private static String ACTION_RECONNECT_LAUNCHER_EPG = "reconnectLauncherEpgTapped";
    private static String reconnectPhotoWatchAction = "reconnectLauncherPhotoWatchTapped";
    private static String epgAppealAction = "epgAppeal";

    private ImageView logoImage = null;
    private RelativeLayout headerLayout2 = null;
    private ImageView castButton = null;
    private ImageView menuIcon = null;
    private LinearLayout deleteToolbarLayout = null;
    private LinearLayout collapseMusicPlayer = null;
    private TextView statusText = null;
    private int lastSelectedTab = -1;
    private Context appContext = null;
    private TabHost tabHost = null;
    private View[] tabViews = new View[5];
    private TabPagerAdapter pagerAdapter = null;
    private SwipeSwitchableViewPager viewPager = null;
    private Fragment currentFragment = null;
    private SmaphoPhotoListFragment homeFragment = null;
    private ActivityTracker appSettings = ActivityTracker.getInstance();
    private ForDigaApplication application = ForDigaApplication.getInstance();
    private DeviceSessionManager deviceManager = null;
    private boolean isStarted = false;
    private boolean isFirstLaunch = true;
    private boolean isInitializing = true;
    private boolean isMenuOpen = false;
    private boolean isBusy = false;
    private PlayerFragment confirmDialogHost = null;
    private MediaPlayerManager player = null;

    private RendererManager castSession = null;

    private PlaybackController playerController = null;

    private DownloadManager downloadManager = null;
    private DownloadTaskQueue downloadQueue = null;
    private DownloadScheduler downloadQueue2 = null;

    private PlaySceneListFragment activeDeviceTask = null;
    private LoadingDialog progressDialog = null;
    private ForDigaApplication.StateListener applicationListener = null;
    private Timer fadeTimer = null;

    private LauncherKnobFragment bottomBar = null;


    private FrameLayout overlayFrame;

    private TextView dateText;
    private TextView infoSubtitleView;
    private FrameLayout infoSubtitleFrame;
    private LinearLayout dateInfoLayout;
    private ValueAnimator collapseAnimator;

    private boolean castPending = false;

    private RemotePairingNotificationFragment detailFragment2 = null;
    private Object selectedItem = null;

    private PhotoPlayerFragment deviceSelectFragment = null;

    private FavoriteSearchConditionFragment menuFragment = null;

    private ListenerFragment.NoticeItem callbackHolder = null;
    private P2pCheckTopFragment detailFragment3 = null;
    private P2pCheckExecFragment deviceListener = null;

    private P2pCheckResultFragment contentFragment2 = null;

    private PhotoRendererPlayerFragment detailFragment = null;

    private Fragment musicRendererFragment = null;
    private String pendingDeviceId = null;
    private int pendingPosition = -1;
    private boolean needsRefresh = false;
    private Callbacks.PermissionCallback permissionCallback = null;
    private FordNotifier.Listener notifierListener = null;


    private SatisfactionSurveyDialog mediaController;

    private EvaluateDialogFragment contentHelper;

    // Only a result of 1 stores the returned regId. Any other result leaves the stored value as it
    // was.
    private RequestManager.DetailCallback messageListener = new RequestManager.DetailCallback() {
        @Override
        public void onComplete(int firstResult,
                      String id,
                      String detail,
                      String regId) {
            if (1 == firstResult)
            {
                AppPreferences.setRegId(regId);
            }
        }
    };
    public EvaluateDialogFragment createPagerAdapter() {
        contentHelper = new EvaluateDialogFragment();
        return contentHelper;
    }

    public boolean isMenuShown() {
        return isMenuOpen;
    }

    int currentPage = 0;
    private PhotoMessageCreateFragment adapterA = null;
    private NetworkPrintDialog adapterB = null;
    private PhotoMessageEditFragment adapterC = null;
    private MessageDialogFragment dialogFragment = null;
    private boolean isConfirmPending = false;
    // Field initializers run in order, so application (set earlier) is already available when
    // these colors are read.
    private int menuGrayColor = ContextCompat.c(application, R.color.menu_gray);
    private int whiteColor = ContextCompat.c(application, R.color.white);
}
