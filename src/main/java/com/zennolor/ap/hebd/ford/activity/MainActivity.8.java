package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.Setting;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.player.PlaybackController;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.SwipeSwitchableViewPager;
import com.zennolor.dokodemodiga.R;
import java.util.ArrayList;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements EpgFragment.EpgListener,
		FavoriteSearchConditionFragment.OnCloseListener, FavoriteSearchFragment.FragmentCallback,
		PlaySceneListFragment.PlaySceneListener, RecommendFragment.Callback,
		InformationTabsFragment.TabHostListener, LauncherMenuFragment.LauncherMenuListener, 
		PlayerFragment.PlayerCallback, MusicListFragment.MusicListListener, MusicPlayerFragment.PlayerCallback,
		MusicPlayerFragment2.PlayerCallbacks, MusicRendererPlayerFragment.PlayerListener, MusicRendererPlayerFragment2.PlayerCallback,
		MusicSettingFragment.SettingListener, ListenerFragment.Callback, ProgramListFragment.ProgramListListener,
		LimitNotificationFragment.LimitNotificationListener, PhotoAlbumContentListFragment.AlbumActionListener,
		AlbumListFragment.AlbumOperationListener, PhotoListFragment.PhotoActionCallback, 
		ArticleDetailFragment.ArticleDetailCallback, PhotoMessageCreateFragment.PhotoMessageListener,
		PhotoMessageEditFragment.EditCallback, NetworkPrintDialog.Listener, ArticleListFragment.OnArticleSelectedListener,
		PhotoPlayerFragment.PlayerHost, RelatedPgmFragment.RelatedPgmListener, PhotoRendererPlayerFragment.PhotoRendererCallback,
		PhotoSettingFragment.PhotoSettingListener, PushSettingFragment.PushSettingListener,
		RecordSettingFragment.RecordSettingListener, AttentionSettingFragment.AttentionSettingListener,
		RecordRecommendSettingFragment.RecordRecommendListener, RecommendFragment2.ContentHost,
		RemotePairingNotificationFragment.RemotePairingListener, RendererPlayerFragment.RendererPlayerListener,
		ReserveListFragment.ReserveListListener, SettingTopFragment.SettingActionListener,
		SmaphoPhotoListFragment.UploadListener, TvRecordArticleFragment.ArticleListener,
		DramaListFragment.OnProgramActionListener, DramaSummaryFragment.DramaSummaryHost,
		DownloadContentsFragment.DownloadContentsListener, FavoriteWordRegistrationFragment.FavoriteWordListener,
		PlayHistoryFragment.PlayHistoryListener, ReclistFragment.ReclistListener,
		RecordSummaryDetailFragment.FragmentCallback, WatchLaterFragment.WatchLaterListener,
		VpaSettingFragment.OnVpaSelectedListener, BaseArticleFragment.ChromeController, 
		CheckHddRemainFragment.Listener, DataCommSettingFragment.Host,
		DetailProgramFragment.DetailProgramListener, ProgramDetailFragment.ProgramDetailListener,
		RecordedProgramDetailFragment.ProgramActionListener, RecordedProgramTopFragment.OnMiniPlayerListener,
		DetailSceneListFragment.SceneActionListener, DiskBackupNotificationFragment.NotificationListener,
		Callbacks.StringRequester, MessageDialogFragment.CheckedChangeListener, MessageDialogFragment.ButtonClickListener {

    // These are dialog tags passed to showDialog or dialog.show; each tag names the dialog whose
    // answer is coming back.
    private static String ACTION_RECONNECT_TAB_CHANGE = "reconnectTabChange";
    private static String reconnectPhotoUploadAction = "reconnectLauncherPhotoUploadTapped";
    private static String ACTION_ERROR = "error";
    private static String ACTION_POWER_OFF = "poweroff";
    private static String startPlayerAction = "startPlayer";
    private static String deviceAddAction = "deviceAdd";
    private static String epgAppealAction = "epgAppeal";
	
    private ValueAnimator fadeAnimator;
    // UI component references
	private ImageView logoImage = null;
	private RelativeLayout headerLayout2 = null;
	private ImageView castButton = null;
	private ImageView menuIcon = null;
	private ImageView backIcon = null;
	private RelativeLayout backKeyLayout = null;
	private RelativeLayout footerLayout = null;
	private Context appContext = null;
	// Holds exactly five tab views; the array size is fixed here.
	private View[] tabViews = new View[5];
	
	// Dependencies and state
	private TabPagerAdapter pagerAdapter = null;
	private SwipeSwitchableViewPager viewPager = null;
	private Fragment currentFragment = null;
	private SmaphoPhotoListFragment homeFragment = null;
	private ForDigaApplication application = ForDigaApplication.getInstance();
	private DeviceSessionManager deviceManager = null;
	private boolean isBusy = false;
	private PlayerFragment confirmDialogHost = null;
	private RendererManager castSession = null;
	private PlaybackController playerController = null;
    private String idParam = null;
    private String albumIdParam = null;
    private String lastMediaUri = null;
    private String pendingTitle = null;
    private LauncherKnobFragment bottomBar = null;
    private boolean castPending = false;
    private RemotePairingNotificationFragment detailFragment2 = null;
    private Fragment pendingFragment = null;
    private Object selectedItem = null;
    private PhotoPlayerFragment deviceSelectFragment = null;
    private Fragment pendingHost = null;
    private FavoriteSearchConditionFragment menuFragment2 = null;
    // 0: top step, 1: exec step, 2: result step
    private int flowState = 0;
	private ListenerFragment.NoticeItem callbackHolder = null;
	private P2pCheckTopFragment detailFragment3 = null;
	private P2pCheckExecFragment deviceListener = null;
	private P2pCheckResultFragment contentFragment2 = null;
	private PhotoRendererPlayerFragment detailFragment = null;
	private Fragment rendererFragment = null;
	private String pendingTag = null;
	// Starts at -1 until showReconnectTabDialog stores an id.
	private int pendingId = -1;
	private FordNotifier.Registration orientationListener = null;
	private MessageDialogFragment dialogFragment = null;
	static int pendingRequestCode;
	// Fields initialise in declaration order, so application, declared above, is already assigned
	// when these colours are resolved. Moving these lines above it would pass null.
	private int menuGrayColor = ContextCompat.getColor(application, R.color.menu_gray);
	private int whiteColor = ContextCompat.getColor(application, R.color.white);

    // A non-null deviceSelectFragment means the popup is already up, so a second call returns
    // without stacking another one. Playback views are stopped and any popup is dismissed before
    // the new fragment is added.
    private void showFullScreenPopupAnimated() {
        if (deviceSelectFragment != null) {
            return;
        }
        stopPlaybackViews();
        dismissFullScreenPopup();
        deviceSelectFragment = new PhotoPlayerFragment();
        // pendingFragment and selectedItem are assigned in onCastConnected and are null before
        // that.
        deviceSelectFragment.setHostItem(pendingFragment, selectedItem);
        FragmentTransaction transaction = d().a();
        // fragment open transition
        transaction.a(4097);
        transaction.a(R.id.full_screen_popup, deviceSelectFragment);
        transaction.c();
    }

    // Same as showFullScreenPopupAnimated, except no transition is set, so the popup appears
    // without the open animation.
    private void showFullScreenPopup2() {
        if (deviceSelectFragment != null) {
            return;
        }
        stopPlaybackViews();
        dismissFullScreenPopup();
        deviceSelectFragment = new PhotoPlayerFragment();
        deviceSelectFragment.setHostItem(pendingFragment, selectedItem);
        FragmentTransaction transaction = d().a();
        transaction.a(R.id.full_screen_popup, deviceSelectFragment);
        transaction.c();
    }

    private void showStepOne() {
        hideFooter(false);
        hideProgressFrame();
        flowState = 0;
        detailFragment3 = new P2pCheckTopFragment();
        showFragment(detailFragment3);
    }

    // callbackHolder is cleared when the exec step starts, so the result step only sees a result
    // delivered during this run.
    private void showStepTwo() {
        flowState = 1;
        callbackHolder = null;
        deviceListener = new P2pCheckExecFragment();
        showFragment(deviceListener);
    }

    // callbackHolder goes into the arguments under "RESULT". It is still null if nothing arrived
    // after showStepTwo cleared it.
    private void showStepThree() {
        flowState = 2;
        contentFragment2 = new P2pCheckResultFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("RESULT", callbackHolder);
        contentFragment2.setArguments(bundle);
        showFragment(contentFragment2);
    }

    // contentFragment2 must be non-null here, as set by showStepThree. Clearing callbackHolder
    // stops a later result step from showing this result again.
    private void removeStepThree() {
        FragmentTransaction transaction = d().a();
        transaction.a(contentFragment2);
        transaction.c();
        contentFragment2 = null;
        callbackHolder = null;
        flowState = 1;
    }

    // Moves the check flow forward one step: top (0) to exec (1), then exec to result (2). From
    // the result step it removes the detail fragments. A flowState outside 0..2 does nothing.
    private void advanceStep() {
        switch (flowState) {
            case 0:
                showStepTwo();
                break;
            case 1:
                showStepThree();
                break;
            case 2:
                removeDetailFragments();
                break;
        }
    }

    // Only the result step can be backed out of, which returns flowState to 1. The top and exec
    // steps ignore this call.
    private void removeCurrentStep() {
        switch (flowState) {
            case 0:
            case 1:
                break;
            case 2:
                removeStepThree();
                break;
        }
    }

    // Creates the host once and reuses it afterwards. It must run before showDeviceChangeDialog2,
    // which dereferences confirmDialogHost.
    private void initConfirmDialog() {
        if (confirmDialogHost == null) {
            confirmDialogHost = new PlayerFragment();
            confirmDialogHost.setListener(this);
        }
    }

    // The three device-change dialogs differ only in the fragment whose child manager hosts them:
    // confirmDialogHost here, deviceSelectFragment and detailFragment below. That fragment must be
    // non-null. All three share the startPlayerAction tag with showStopRendererDialog.
    private void showDeviceChangeDialog2(ResultCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(MessageDialogFragment.titleKey, getString(R.string.device_change_title));
        bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.device_change_message));
        bundle.putParcelable(MessageDialogFragment.callbackKey, callback);
        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        bundle.putInt(MessageDialogFragment.negativeKey, R.string.cancel);
        bundle.putInt(MessageDialogFragment.recommendKey, -2);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(bundle);
        dialog.show(confirmDialogHost.getChildFragmentManager(), startPlayerAction);
    }

    // Only devices that are home-paired or pairing-pending are listed, kept in input order. A
    // "sign_up" entry is always appended last, so the result is never empty. For example, three
    // devices with one paired give two entries. An empty input gives only "sign_up".
    private ArrayList<KeyValue> buildDeviceList(ArrayList<DeviceSettings> devices) {
        ArrayList<KeyValue> entries = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            DeviceSettings device = devices.get(i);
            if (device.isHomePairing() || device.isPairingPending()) {
                String id = device.getDeviceIdentifier();
                String name = device.getDisplayName();
                KeyValue entry = new KeyValue(id, name);
                entries.add(entry);
            }
        }
        entries.add(new KeyValue("sign_up", getString(R.string.sign_up)));
        return entries;
    }

    private void showDeviceChangeDialogOnPopup(ResultCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(MessageDialogFragment.titleKey, getString(R.string.device_change_title));
        bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.device_change_message));
        bundle.putParcelable(MessageDialogFragment.callbackKey, callback);
        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        bundle.putInt(MessageDialogFragment.negativeKey, R.string.cancel);
        bundle.putInt(MessageDialogFragment.recommendKey, -2);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(bundle);
        dialog.show(deviceSelectFragment.getChildFragmentManager(), startPlayerAction);
    }

    // deviceId must be non-null, and a device must currently be selected, since both are
    // dereferenced. Picking the device already selected stays here: it clears the panels, goes to
    // page 1 and resets the main tab. Any other id switches the session and opens
    // InitializeActivity. Both paths store footer function 1.
    private void selectDevice(String deviceId) {
        if (deviceId.equals(DeviceHistory.getSelectedDevice().getDeviceIdentifier())) {
            clearOpenPanels();
            viewPager.setCurrentItem(1);
            AppPreferences.setLastFooterFunction(1);
            Fragment fragment = pagerAdapter.getCurrentFragment();
            if (fragment != null && fragment instanceof MainTabFragment) {
                ((MainTabFragment) fragment).resetToFirstTab();
            }
        } else {
            AppPreferences.setLastFooterFunction(1);
            DeviceSettings device = DeviceHistory.findByDeviceId(deviceId);
            deviceManager.selectDevice(application, device);
            refreshMainScreen();
            openInitializeActivity();
        }
    }

    // This is static, so the value is shared by every MainActivity instance and outlives any one
    // of them.
    public static void setPlayerIndex(int index) {
        MainActivity.pendingRequestCode = index;
    }

    private void onCastConnected(Fragment fragment, final Object item) {
        application.setPlaybackAllowed(true);
        if (application.isPlaybackAllowed()) {
            castButton.setImageResource(R.drawable.btn_control_cast_smapho);
            castButton.setColorFilter(whiteColor);
        } else {
            castButton.setImageResource(R.drawable.icon_cast);
            castButton.setColorFilter(menuGrayColor);
        }
        updateCastModeColors();
        resetPanelState();
        pendingFragment = fragment;
        selectedItem = item;
        showRenderer();
    }

    private void showDeviceChangeDialogOnHost(ResultCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(MessageDialogFragment.titleKey, getString(R.string.device_change_title));
        bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.device_change_message));
        bundle.putParcelable(MessageDialogFragment.callbackKey, callback);
        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        bundle.putInt(MessageDialogFragment.negativeKey, R.string.cancel);
        bundle.putInt(MessageDialogFragment.recommendKey, -2);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(bundle);
        dialog.show(detailFragment.getChildFragmentManager(), startPlayerAction);
    }

    // deviceName is formatted into a second message line under the device name string.
    private void showPowerOffDialog(String deviceName) {
        Bundle bundle = new Bundle();
        bundle.putString(MessageDialogFragment.titleKey, getString(R.string.renderer_title_power_off));
        bundle.putString(MessageDialogFragment.messageKey, getString(R.string.renderer_msg_power_off));
        bundle.putString(MessageDialogFragment.secondMessageKey, getString(R.string.renderer_msg_device_name, deviceName));
        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        bundle.putInt(MessageDialogFragment.negativeKey, R.string.cancel);
        bundle.putInt(MessageDialogFragment.typeKey, 0);
        bundle.putInt(MessageDialogFragment.recommendKey, -1);
        showDialog(bundle, ACTION_POWER_OFF);
    }

    private void showStopRendererDialog(ResultCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(MessageDialogFragment.titleKey, getString(R.string.device_change_title));
        bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.stop_renderer_message));
        bundle.putParcelable(MessageDialogFragment.callbackKey, callback);
        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        bundle.putInt(MessageDialogFragment.negativeKey, R.string.cancel);
        bundle.putInt(MessageDialogFragment.recommendKey, -2);
        showDialog(bundle, startPlayerAction);
    }

    // pendingTag is stored before the dialog is shown so the deviceAdd answer can use it later.
    private void showDeviceAddConfirm(String tag) {
        pendingTag = tag;
        Bundle bundle = new Bundle();
        bundle.putSerializable(MessageDialogFragment.titleKey, null);
        bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.network_reconnect_confirm));
        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        bundle.putInt(MessageDialogFragment.negativeKey, R.string.cancel);
        bundle.putInt(MessageDialogFragment.recommendKey, -1);
        showDialog(bundle, deviceAddAction);
    }

    // Unlike the other confirm dialogs, the caller's tag becomes the dialog tag, so the caller
    // chooses how the answer is routed.
    private void showReconnectConfirm(String tag) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(MessageDialogFragment.titleKey, null);
        bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.network_reconnect_confirm));
        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        bundle.putInt(MessageDialogFragment.negativeKey, R.string.cancel);
        bundle.putInt(MessageDialogFragment.recommendKey, -1);
        showDialog(bundle, tag);
    }

    private void requestItemList(String deviceId) {
        RequestManager.getInstance().startHistoryTask(deviceId, new RequestManager.HistoryCallback() {
            @Override
            public void onHistoryResult(int code, String type, String title, ArrayList<Setting> elements) {
            }
        });
    }

    // The index reaches only whichever music renderer fragment type is current; any other fragment
    // type ignores it.
    private void switchRenderer(int index) {
        application.setPlaybackAllowed(true);
        if (application.isPlaybackAllowed()) {
            castButton.setImageResource(R.drawable.btn_control_cast_smapho);
            castButton.setColorFilter(whiteColor);
        } else {
            castButton.setImageResource(R.drawable.icon_cast);
            castButton.setColorFilter(menuGrayColor);
        }
        updateCastModeColors();
        if (rendererFragment instanceof MusicRendererPlayerFragment) {
            ((MusicRendererPlayerFragment) rendererFragment).seekToPosition(index);
        } else if (rendererFragment instanceof MusicRendererPlayerFragment2) {
            ((MusicRendererPlayerFragment2) rendererFragment).seekToPosition(index);
        }
        d().a().c(rendererFragment).c();
        d().b();
        stopPlayback();
        hideControlsPanel();
        hideFooter(false);
        hideProgressFrame();
    }

    // 24 * 60 * 60 is computed as int (86400) and then widened by 1000L, giving 86,400,000 ms.
    // Exactly one day counts as older. A timestamp in the future gives a negative difference and
    // returns false.
    private boolean isOlderThanOneDay(String timestamp) {
        long millis = AppUtils.parseTimestampMillis(timestamp);
        long now = AppUtils.getNowMillis();
        return now - millis >= 24 * 60 * 60 * 1000L;
    }

    // The parameter shadows the field, hence this.pendingId. The id is kept so the dialog's button
    // handler can act on it after the user answers.
    private void showReconnectTabDialog(int pendingId) {
        this.pendingId = pendingId;
        Bundle bundle = new Bundle();
        bundle.putSerializable(MessageDialogFragment.titleKey, null);
        bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.network_reconnect_confirm));
        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        bundle.putInt(MessageDialogFragment.negativeKey, R.string.cancel);
        bundle.putInt(MessageDialogFragment.recommendKey, -1);
        showDialog(bundle, ACTION_RECONNECT_TAB_CHANGE);
    }

    // Each optional extra is copied at most once. Its field is cleared right after, so a later
    // upload does not reuse a stale id, album id or nickname. lastMediaUri travels under the
    // "nickname" key.
    private void startPhotoUpload(String destination) {
        Intent intent = new Intent(this, InitializeActivity.class);
        intent.putExtra("photoDestination", destination);
        if (idParam != null) {
            intent.putExtra("id", idParam);
            idParam = null;
        }
        if (albumIdParam != null) {
            intent.putExtra("albumid", albumIdParam);
            albumIdParam = null;
        }
        if (lastMediaUri != null) {
            intent.putExtra("nickname", lastMediaUri);
            lastMediaUri = null;
        }
        relaunchActivity(intent);
    }

    // The fragments are swapped only when the current one is the other variant, so repeated calls
    // in the same mode do nothing. On API 24 and above in multi-window mode, the plain variants
    // are always used and index is ignored. Otherwise index 2 selects the "2" variants and any
    // other index selects the plain ones. The large and small player visibility carries across
    // each swap.
    private synchronized void refreshMusicFragments(int index) {
        boolean largeVisible;
        boolean smallVisible;
        // isInMultiWindowMode exists only from API 24, so the SDK check must stay first; the &&
        // keeps it from being called on older releases.
        if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
            if (currentFragment instanceof MusicPlayerFragment2) {
                largeVisible = ((MusicPlayerFragment2) currentFragment).isLargePlayerShown();
                smallVisible = ((MusicPlayerFragment2) currentFragment).isSmallPlayerVisible();
                FragmentTransaction transaction = d().a();
                currentFragment = MusicPlayerFragment.newInstance(largeVisible, smallVisible);
                transaction.b(R.id.music_player_container, currentFragment).c();
                d().b();
            }
            if (rendererFragment instanceof MusicRendererPlayerFragment2) {
                largeVisible = ((MusicRendererPlayerFragment2) rendererFragment).isLargePlayerShown();
                smallVisible = ((MusicRendererPlayerFragment2) rendererFragment).isSmallPlayerShown();
                // castSession must be non-null whenever a music renderer fragment is present, or
                // the swap throws before replacing anything.
                AudioContent item = castSession.getCurrentItem();
                FragmentTransaction transaction = d().a();
                rendererFragment = MusicRendererPlayerFragment.newInstance(largeVisible, smallVisible, item);
                transaction.b(R.id.music_renderer_frame, rendererFragment).c();
                d().b();
            }
        } else {
            if (index == 2) {
                if (currentFragment instanceof MusicPlayerFragment) {
                    largeVisible = ((MusicPlayerFragment) currentFragment).isLargePlayerVisible();
                    smallVisible = ((MusicPlayerFragment) currentFragment).isSmallPlayerVisible();
	                FragmentTransaction transaction = d().a();
	                currentFragment = MusicPlayerFragment2.newInstance(largeVisible, smallVisible);
	                transaction.b(R.id.music_player_container, currentFragment).c();
	                d().b();
                }
                if (rendererFragment instanceof MusicRendererPlayerFragment) {
	                largeVisible = ((MusicRendererPlayerFragment) rendererFragment).isLargePlayerShown();
	                smallVisible = ((MusicRendererPlayerFragment) rendererFragment).isSmallPlayerShown();
	                AudioContent item = castSession.getCurrentItem();
	                FragmentTransaction transaction = d().a();
	                rendererFragment = MusicRendererPlayerFragment2.newInstance(largeVisible, smallVisible, item);
	                transaction.b(R.id.music_renderer_frame, rendererFragment).c();
	                d().b();
                }
            } else {
                if (currentFragment instanceof MusicPlayerFragment2) {
                    largeVisible = ((MusicPlayerFragment2) currentFragment).isLargePlayerShown();
                    smallVisible = ((MusicPlayerFragment2) currentFragment).isSmallPlayerVisible();
	                FragmentTransaction transaction = d().a();
	                currentFragment = MusicPlayerFragment.newInstance(largeVisible, smallVisible);
	                transaction.b(R.id.music_player_container, currentFragment).c();
	                d().b();
                }
                if (rendererFragment instanceof MusicRendererPlayerFragment2) {
                    largeVisible = ((MusicRendererPlayerFragment2) rendererFragment).isLargePlayerShown();
                    smallVisible = ((MusicRendererPlayerFragment2) rendererFragment).isSmallPlayerShown();
	                AudioContent item = castSession.getCurrentItem();
	                FragmentTransaction transaction = d().a();
	                rendererFragment = MusicRendererPlayerFragment.newInstance(largeVisible, smallVisible, item);
	                transaction.b(R.id.music_renderer_frame, rendererFragment).c();
	                d().b();
                }
            }
        }
    }

    // Shows no title and only a positive button, with message as the whole body.
    private void showErrorDialog(String message) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(MessageDialogFragment.titleKey, null);
        bundle.putSerializable(MessageDialogFragment.messageKey, message);
        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        bundle.putInt(MessageDialogFragment.typeKey, 1);
        bundle.putInt(MessageDialogFragment.recommendKey, -1);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(bundle);
        dialog.show(d(), ACTION_ERROR);
    }

    public interface CompletionListener {
        void onComplete();

        void onCancel();
    }

    // run() executes on the Timer's own thread, not the UI thread. The fade is therefore posted
    // through handler instead of touching castElement here.
    class FadeOutTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // This fades alpha from 1 to 0 over 200 ms. castElement becomes GONE only when
                    // the animation ends. A cancelled fade leaves it visible at whatever alpha it
                    // had reached.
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

    // Extends Parcelable so a callback can be stored in the dialog's argument Bundle with
    // putParcelable and survive the dialog being recreated.
    private interface ResultCallback extends Parcelable {
        void onResult(int which);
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
}
