package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.s;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader;
import com.zennolor.ap.hebd.ford.model.Profile;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.MediaItem;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.ap.hebd.ford.player.PlaybackController;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.CrawlManager;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.SwipeSwitchableViewPager;
import com.zennolor.dokodemodiga.R;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hub activity that implements every fragment callback listed here. The nullable fragment fields
 * record which overlay is open, and dispatchKeyEvent uses them to decide what the back key closes.
 */
public class MainActivity extends BaseActivity implements EpgFragment.EpgListener, FavoriteSearchConditionFragment.OnCloseListener, FavoriteSearchFragment.FragmentCallback, PlaySceneListFragment.PlaySceneListener, RecommendFragment.Callback, InformationTabsFragment.TabHostListener, LauncherMenuFragment.LauncherMenuListener, PlayerFragment.PlayerCallback, MusicListFragment.MusicListListener, MusicPlayerFragment.PlayerCallback, MusicPlayerFragment2.PlayerCallbacks, MusicRendererPlayerFragment.PlayerListener, MusicRendererPlayerFragment2.PlayerCallback, MusicSettingFragment.SettingListener, ListenerFragment.Callback, ProgramListFragment.ProgramListListener, LimitNotificationFragment.LimitNotificationListener, PhotoAlbumContentListFragment.AlbumActionListener, AlbumListFragment.AlbumOperationListener, PhotoListFragment.PhotoActionCallback, ArticleDetailFragment.ArticleDetailCallback, PhotoMessageCreateFragment.PhotoMessageListener, PhotoMessageEditFragment.EditCallback, NetworkPrintDialog.Listener, ArticleListFragment.OnArticleSelectedListener, PhotoPlayerFragment.PlayerHost, RelatedPgmFragment.RelatedPgmListener, PhotoRendererPlayerFragment.PhotoRendererCallback, PhotoSettingFragment.PhotoSettingListener, PushSettingFragment.PushSettingListener, RecordSettingFragment.RecordSettingListener, AttentionSettingFragment.AttentionSettingListener, RecordRecommendSettingFragment.RecordRecommendListener, RecommendFragment2.ContentHost, RemotePairingNotificationFragment.RemotePairingListener, RendererPlayerFragment.RendererPlayerListener, ReserveListFragment.ReserveListListener, SettingTopFragment.SettingActionListener, SmaphoPhotoListFragment.UploadListener, TvRecordArticleFragment.ArticleListener, DramaListFragment.OnProgramActionListener, DramaSummaryFragment.DramaSummaryHost, DownloadContentsFragment.DownloadContentsListener, FavoriteWordRegistrationFragment.FavoriteWordListener, PlayHistoryFragment.PlayHistoryListener, ReclistFragment.ReclistListener, RecordSummaryDetailFragment.FragmentCallback, WatchLaterFragment.WatchLaterListener, VpaSettingFragment.OnVpaSelectedListener, BaseFragment.Listener, CheckHddRemainFragment.Listener, DataCommSettingFragment.Host, DetailProgramFragment.DetailProgramListener, ProgramDetailFragment.ProgramDetailListener, RecordedProgramDetailFragment.ProgramActionListener, RecordedProgramTopFragment.OnMiniPlayerListener, DetailSceneListFragment.SceneActionListener, DiskBackupNotificationFragment.NotificationListener, Callbacks.StringRequester, MessageDialogFragment.CheckedChangeListener, MessageDialogFragment.ButtonClickListener{
	private static String ACTION_RECONNECT_LAUNCHER_EPG = "reconnectLauncherEpgTapped";
	private static String reconnectPhotoWatchAction = "reconnectLauncherPhotoWatchTapped";
	private static String reconnectPhotoUploadAction = "reconnectLauncherPhotoUploadTapped";
	private static String epgAppealAction = "epgAppeal";
	private static String changeRendererErrorAction = "changeRendererError";
	private ImageView logoImage = null;
	private LinearLayout headerLayout;
	private RelativeLayout headerLayout2 = null;
	private FrameLayout overlayFrame;
	private ImageView submenuButton = null;
	private ImageView castButton = null;
	private ImageView menuIcon = null;
	private ImageView backIcon = null;
	private ImageView homeIcon = null;
	private ImageView epgIcon = null;
	private ImageView toolbarIcon = null;
	private ImageView helpIcon = null;
	private Spinner deviceSpinner = null;
	private LinearLayout footerLayout = null;
	private LinearLayout footerLayout2 = null;
    private LinearLayout deleteToolbarLayout = null;
    private RelativeLayout deleteHeaderLayout = null;
	private ValueAnimator fadeAnimator;
	private ValueAnimator footerAnimator;
	private ValueAnimator fadeInAnimator;
	private Context appContext = null;
	private View[] tabViews = new View[5];
	private TabPagerAdapter pagerAdapter = null;
	private SwipeSwitchableViewPager viewPager = null;
	private android.support.v4.app.g currentFragment = null;
	private SmaphoPhotoListFragment homeFragment = null;
	private ForDigaApplication application = ForDigaApplication.getInstance();
	private DeviceSessionManager deviceManager = null;

	private boolean isBusy = false;

	private PlayerFragment confirmDialogHost = null;
	private MediaPlayerManager player = null;
	private RendererManager castSession = null;

	private PlaybackController playerController = null;
	private DownloadManager downloadQueue = null;
	private PhotoDownloader downloadQueue2 = null;
	private PlaySceneListFragment activeDeviceTask = null;

	private LoadingDialog progressDialog = null;

	private Timer hideTimer = null;                     // Shows the footer again a while after it was hidden
	private String lastDeviceName = null;

	private String pendingTitle = null;

    private LauncherMenuFragment contentFragment = null;
    private LauncherKnobFragment bottomBar = null;


	private boolean castPending = false;

	private LimitNotificationFragment searchFragment = null;
	private CheckHddRemainFragment epgFragment = null;

	private RemotePairingNotificationFragment detailFragment2 = null;
	private android.support.v4.app.g pendingFragment = null;
	private Object selectedItem = null;

	private PhotoPlayerFragment deviceSelectFragment = null;
	private android.support.v4.app.g pendingHost = null;

	private FavoriteSearchConditionFragment menuFragment = null;

	private P2pCheckTopFragment detailFragment3 = null;
	private P2pCheckExecFragment deviceListener = null;
	private P2pCheckResultFragment contentFragment2 = null;

	private RendererPlayerFragment homeFragment2 = null;
	private android.support.v4.app.g rendererFragment = null;

	private FordNotifier.Registration orientationListener = null;


	// Package-private. setPage and selectPage write it before they forward the page, so it always
	// holds the last page requested.
	int currentPage = 0;


	private PhotoMessageCreateFragment adapterA = null;
	private NetworkPrintDialog adapterB = null;
	private PhotoMessageEditFragment adapterC = null;

	private MessageDialogFragment dialogFragment = null;

	// These initializers read application, so they must stay below its declaration. Java runs
	// field initializers in source order, and moving them above it would pass null.
	private int menuGrayColor = android.support.v4.content.a_2.c(application, R.color.menu_gray);
	private int whiteColor = android.support.v4.content.a_2.c(application, R.color.white);

    public static interface ActionCallback {
    	public void onConfirm();
    	public void onCancel();
    }

    // Runs on the Timer thread, so it posts to handler and the animator is built and started on
    // that handler's thread. It fades alpha from 1 to 0 over 200 ms.
    class FadeOutTask extends TimerTask{
    	public void run(){
        	handler.post(new Runnable(){
        		public void run(){    
    		    	fadeAnimator2 = ObjectAnimator.ofFloat(castElement,"alpha", 1, 0).setDuration(200);
    		    	fadeAnimator2.addListener(new Animator.AnimatorListener(){
						@Override
						public void onAnimationCancel(Animator arg0) {
						}

						@Override
						public void onAnimationEnd(Animator arg0) {
							// GONE is set only when the fade ends, so the element stops taking
							// layout space. A cancelled fade leaves it at partial alpha and still
							// laid out.
							castElement.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animator arg0) {
						}

						@Override
						public void onAnimationStart(Animator arg0) {
						}
    		    	});
    		    	fadeAnimator2.start();					
        		}
        	});        
    	}
    }

    // Extends Parcelable so an instance can go into the dialog argument Bundle through
    // putParcelable, as showRendererError does.
    private interface ResultCallback extends Parcelable {

		void onResult(int result);
	}

    public static interface PanelListener 
    {
        void onShow();
        void onHide();
        void onReset();
    }

    private class IntPair
    {
    	public IntPair(int first, int second)
    	{
    		this.first = first;
    		this.second = second;
    	}

    	private int first = 0;
    	private int second = 0;
    }

    // Stores the page before the animation starts, so currentPage already holds the target while
    // contentFragment animates.
    public void setPage(int position, int page)
    {
    
    	currentPage = page;
    	contentFragment.animateHeight(position, page);
    }

	@Override
	public void onCastSessionStarted(android.support.v4.app.g caller, Object item) {
        // Local playback is disallowed before anything else changes. The cast icon and its tint
        // then depend on whether the renderer is the smartphone: white for it, menu gray
        // otherwise.
        application.setPlaybackAllowed(false);
    	if(application.isSmaphoRenderer())
    	{
    		castButton.setImageResource(R.drawable.btn_control_cast_smapho);
    		castButton.setColorFilter(whiteColor);
    	}
    	else
    	{
    		castButton.setImageResource(R.drawable.icon_cast);
    		castButton.setColorFilter(menuGrayColor);
    	}
		updateCastModeColors();

		// Any open full-screen popup is dismissed first, so the popup for this cast is not stacked
		// on an older one.
		dismissFullScreenPopup();

		// Local playback is stopped when casting starts.
		if(playerController.isActive())
			playerController.stop();

		// If the photo player is already open it just scrolls to the new item. Otherwise the
		// caller and item are kept in pendingFragment and selectedItem for the popup that opens
		// next.
		if(deviceSelectFragment != null)
		{
			selectedItem = item;
			deviceSelectFragment.scrollToItem(selectedItem);
		}
		else
		{
			pendingFragment = caller;
			selectedItem = item;
			showFullScreenPopup2();
		}

		setOverlayVisibleClickable(true);
	}

	@Override
	public void onViewVisibilityChanged(BaseFragment.ViewElement element, boolean isVisible) {
		switch(element) {			
		case VIEW_MAIN_FOOTER_LAYOUT:
			if(!isVisible) 
			{
				hideFooter(true);
				hideProgressFrame();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void showPlaybackContent(AudioContent content) {
		// Two paths: content playable locally goes to the renderer player fragment, anything else
		// to the local music player fragment. Both then pad the player on tab 2.
		if(application.canPlayLocalContent() && content.hasDownloadableItem()) {
			stopPlayback();
			d().a().c(rendererFragment).c();
			if(rendererFragment instanceof MusicRendererPlayerFragment) {
				((MusicRendererPlayerFragment)rendererFragment).queueTrack(content);
			} else if (rendererFragment instanceof MusicRendererPlayerFragment2) {
				((MusicRendererPlayerFragment2)rendererFragment).queueTrack(content);
			}
			android.support.v4.app.g fragment = (android.support.v4.app.g) pagerAdapter.a(viewPager, 2);
			// Tab index 2 must be a MusicTabFragment. For any other fragment the method returns
			// without setting padding.
			if(!(fragment instanceof MusicTabFragment)) return;
			((MusicTabFragment)fragment).setPlayerPadding(true);
		} else {
			// Before queueing on the local player, a renderer that is playing the current item is
			// disconnected.
			if(castSession != null && castSession.isPlayingCurrentItem()) {
				disconnectDevice();
			}
			d().a().c(currentFragment).c();
			if(currentFragment instanceof MusicPlayerFragment) {
				((MusicPlayerFragment)currentFragment).enqueueNext(content);
			} else if(currentFragment instanceof MusicPlayerFragment2) {
				((MusicPlayerFragment2)currentFragment).queueTrack(content);
			}
			android.support.v4.app.g fragment = (android.support.v4.app.g) pagerAdapter.a(viewPager, 2);
			if(!(fragment instanceof MusicTabFragment)) return;
			((MusicTabFragment)fragment).setPlayerPadding(true);
		}
	}

	@Override
	public void openItem(Profile item, String desc) {
		showPopup(item, desc);
	}

	@Override
	public void showRendererError(Object caller) {
		Bundle args = new Bundle();
		args.putSerializable(MessageDialogFragment.titleKey, null);
		args.putSerializable(MessageDialogFragment.messageKey, getString(R.string.renderer_error_not_home));
		args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
		args.putInt(MessageDialogFragment.typeKey, 1);
		args.putInt(MessageDialogFragment.recommendKey, -1);
		// The callback is stored under the first interface the caller matches. A null caller, or
		// one matching none, gives a dialog with no callback.
		if(caller != null) {
			if(caller instanceof PlayerFragment.ActionCallback) {
				args.putParcelable(MessageDialogFragment.callbackKey, (PlayerFragment.ActionCallback)caller);
			} else if(caller instanceof PhotoPlayerFragment.CastCallback) {
				args.putParcelable(MessageDialogFragment.callbackKey, (PhotoPlayerFragment.CastCallback)caller);
			} else if(caller instanceof ResultCallback) {
				args.putParcelable(MessageDialogFragment.callbackKey, (ResultCallback)caller);
			}
		}
		MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.setArguments(args);
		dialog.show(d(), changeRendererErrorAction);
	}

	@Override
	public void confirmThenRun(final String name) {
		// The device switches at once only when no device is ready and the player is inactive.
		// Otherwise the user must confirm with the positive button.
		if(!isDeviceReady() && !playerController.isActive()) {
			selectDevice(name);
		} else {
			showDeviceChangeDialog(new ResultCallback() {
				@Override
				public void onResult(int result) {
					if(result == DialogInterface.BUTTON_POSITIVE) {
						// Background tasks are stopped before the new device is selected. Any
						// other button leaves the current device as it is.
						stopAllBackgroundTasks();
						selectDevice(name);
					}
				}
				// 0 means the parcel holds no file descriptors. writeToParcel writes nothing, so
				// no state of this callback is parcelled.
				@Override
				public int describeContents() {
					return 0;
				}
				@Override
				public void writeToParcel(Parcel parcel, int i) { }
			});
		}
	}

	@Override
	public void openItemAt(String desc, int index, Profile item) {
		showPopupScene(desc, index, item);
	}

	@Override
	public void showFullScreenPopup(String tag, Object item) {
        // The current popup is dismissed first, so at most one summary popup is open in
        // full_screen_popup.
        dismissFullScreenPopup();
        android.support.v4.app.g fragment = RecordSummaryDetailFragment.newInstance(tag);
        ((RecordSummaryDetailFragment)fragment).setSummaryItem(item);
        android.support.v4.app.l manager = d();
        s transaction = manager.a();
        transaction.a(4097);
        transaction.a(R.id.full_screen_popup, fragment);
        transaction.a((String) null);
        transaction.c();
        manager.b();
	}

	@Override
	public void showPlaybackList(ArrayList<AudioContent> list) {
		// Needs at least two entries: null, empty and single-item lists do nothing. The path is
		// chosen from element 1, not 0, so for [a, b, c] only b.hasDownloadableItem() decides.
		if(list != null && list.size() > 1) {
			if(application.canPlayLocalContent() && list.get(1).hasDownloadableItem()) {
				stopPlayback();
				d().a().c(rendererFragment).c();
				if(rendererFragment instanceof MusicRendererPlayerFragment) {
					((MusicRendererPlayerFragment)rendererFragment).queueList(list);
				} else if (rendererFragment instanceof MusicRendererPlayerFragment2) {
					((MusicRendererPlayerFragment2)rendererFragment).queueList(list);
				}
				android.support.v4.app.g fragment = (android.support.v4.app.g) pagerAdapter.a(viewPager, 2);
				if(!(fragment instanceof MusicTabFragment)) return;
				((MusicTabFragment)fragment).setPlayerPadding(true);
			} else {
				if(castSession != null && castSession.isPlayingCurrentItem()) {
					disconnectDevice();
				}
				d().a().c(currentFragment).c();
				if(currentFragment instanceof MusicPlayerFragment) {
					((MusicPlayerFragment)currentFragment).enqueueAllNext(list);
				} else if(currentFragment instanceof MusicPlayerFragment2) {
					((MusicPlayerFragment2)currentFragment).queueTrackList(list);
				}
				android.support.v4.app.g fragment = (android.support.v4.app.g) pagerAdapter.a(viewPager, 2);
				if(!(fragment instanceof MusicTabFragment)) return;
				((MusicTabFragment)fragment).setPlayerPadding(true);
			}
		}
	}

	@Override
	public void setDeleteEnabled(boolean isEnabled) {
		// Enables or disables the header icons and every view in the delete toolbar together.
		backIcon.setEnabled(isEnabled);
		homeIcon.setEnabled(isEnabled);
		epgIcon.setEnabled(isEnabled);
		toolbarIcon.setEnabled(isEnabled);
		helpIcon.setEnabled(isEnabled);
		setEnabledRecursive(deleteToolbarLayout, isEnabled);
		((ImageView)deleteToolbarLayout.findViewById(R.id.delete_icon)).setColorFilter(android.support.v4.content.a_2.c(this, isEnabled ? R.color.menu_blue1 : R.color.menu_gray_down), PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void showConfirmDialog(boolean emptyString, String title, String message, Runnable action) {
		showKeywordDialog(emptyString, true, title, message, action);
	}

	@Override
	public void onPlayStateChanged(boolean playing) {
		// Acts only while SettingTopFragment is current. A stop is handled as a closed popup.
		android.support.v4.app.g fragment = getCurrentFragment();
		if(fragment != null && fragment instanceof SettingTopFragment) {
			if(playing) ((SettingTopFragment)fragment).updatePlayingState();
			else onFullScreenPopupClosed();
		}
	}

	@Override
	public void closeFullScreenPopup() {
    	// Same as closeFullScreenPopupSilently, plus the onFullScreenPopupClosed notification.
    	android.support.v4.app.l manager = d();
    	manager.c();
    	manager.b();
    	onFullScreenPopupClosed();		
	}

	@Override
	public void onDeviceSelected(int item) {
        // Same cast icon update as onCastSessionStarted, then the track is selected on the local
        // player.
        application.setPlaybackAllowed(false);
    	if(application.isSmaphoRenderer())
    	{
    		castButton.setImageResource(R.drawable.btn_control_cast_smapho);
    		castButton.setColorFilter(whiteColor);
    	}
    	else
    	{
    		castButton.setImageResource(R.drawable.icon_cast);
    		castButton.setColorFilter(menuGrayColor);
    	}
		updateCastModeColors();

		if(castSession != null && castSession.isPlayingCurrentItem()) {
			disconnectDevice();
		}
		d().a().c(currentFragment).c();
		if(currentFragment instanceof MusicPlayerFragment) {
			((MusicPlayerFragment)currentFragment).selectTrack(item);
		} else if (currentFragment instanceof MusicPlayerFragment2) {
			((MusicPlayerFragment2)currentFragment).selectTrack(item);
		}
		hideControlsPanel();
		// false: the footer stays hidden, with no timer to bring it back.
		hideFooter(false);
		hideProgressFrame();
	}

	@Override
	public void onFragmentResult(android.support.v4.app.g fragment, Object item) {
		onCastConnected(fragment, item);
	}

	@Override
	public void openPage(String page) {
		requestItemList(page);
	}

	@Override
	public void updateListing(ArrayList<DownloadEntry> items) {
		android.support.v4.app.g fragment = pagerAdapter.getCurrentFragment();
		if(fragment instanceof PhotoFragment) {
			((PhotoFragment)fragment).updateItemList(items);
		}
	}

	@Override
	public void setDeleteMode(boolean enabled) {
        // Enabling shows both the delete toolbar and the main footer. Disabling only hides the
        // delete toolbar and leaves the footer as it is.
        if(enabled)
        {
    		deleteToolbarLayout.setEnabled(true);
    		updateActionButtons(BaseFragment.ActionType.ACTION_TYPE_DELETE);
    	    setMainViewVisible(BaseFragment.ViewElement.VIEW_DELETE_TOOLBAR_LAYOUT, true);
    	}
        setMainViewVisible(enabled ? BaseFragment.ViewElement.VIEW_MAIN_FOOTER_LAYOUT : BaseFragment.ViewElement.VIEW_DELETE_TOOLBAR_LAYOUT, enabled);
	}



	@Override
	public void openPairing(int type) {
    	// Crawling stops and the last transaction result is cleared before the pairing activity is
    	// launched. The caller type goes in the "calling_activity_type" extra.
    	CrawlManager.getInstance().stop();
    	TransactionMonitor tm = TransactionMonitor.getInstance();
    	tm.clearLastResult();
    	Intent intent = new Intent(this,  PairingActivity.class);
    	intent.putExtra("calling_activity_type", type);
    	relaunchActivity(intent);
	}

	@Override
	public boolean handleItemSelection(android.support.v4.app.g fragment, Object item) {
		// The item's cast depends on the fragment: DownloadEntry for the photo and album lists,
		// MediaItem for the smartphone list. Any other type throws ClassCastException, and an
		// unlisted fragment returns false.
		if(fragment instanceof PhotoListFragment) return ((PhotoListFragment)fragment).deselectPhoto((DownloadEntry)item);
		if(fragment instanceof PhotoAlbumContentListFragment) return ((PhotoAlbumContentListFragment)fragment).deselectPhoto((DownloadEntry)item);
		if(fragment instanceof SmaphoPhotoListFragment) return ((SmaphoPhotoListFragment)fragment).deselectPhoto((MediaItem)item);
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent key) {
		// Back is handled on ACTION_DOWN only. The checks run from the topmost overlay down and
		// the first open one consumes the key, so reordering them changes what back closes.
		if ((key.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			if (key.getAction() == KeyEvent.ACTION_DOWN) {
				if(epgFragment != null) { closeCheckHddRemain(); return true; }
				if(searchFragment != null) { hideFullScreenPopup2(); return true; }
				if(detailFragment2 != null) { hideFullScreenPopup(); return true; }
				if(menuFragment != null) { menuFragment.handleBackPressed(); return true; }
				// With the scene list open, back leaves the scene list and resumes the player
				// instead of closing it.
				if(confirmDialogHost.isPlayerActive()) { if(isPlaySceneListShown()) { exitPlayer();  player.unpausePlayer(false); }  else confirmDialogHost.closePlayer(); return true; }
				if(adapterC != null) { closePhotoMessageEdit(); return true; }
				// The print dialog's service screen goes back first. Only from its main view does
				// back close the dialog.
				if(adapterB != null) { if(adapterB.isServiceFragmentShown()) adapterB.onBackPressed(); else  closeNetworkPrint(); return true; }
				// An empty message is removed at once. Otherwise a delete confirmation is shown
				// and the screen stays.
				if(adapterA != null) { if(adapterA.isMessageEmpty()) removeSubFragment(); else adapterA.showDeleteDisclaimer(null, getString(R.string.confirm_delete_message)); return true; }
				if(deviceSelectFragment != null) { closePhotoPlayer(); return true; }
				if(homeFragment != null) { closeSmaphoPhotoList(); return true; }
				// AttentionSettingFragment closes and RecordRecommendSettingFragment submits. Back
				// is consumed for any pendingHost type, even when neither matches.
				if(pendingHost != null) { if(pendingHost instanceof AttentionSettingFragment) ((AttentionSettingFragment)pendingHost).closeSettings(); else if (pendingHost instanceof RecordRecommendSettingFragment) ((RecordRecommendSettingFragment)pendingHost).submitChanges(); return true; }
				android.support.v4.app.l manager = d();
				if(manager != null && manager.e() > 0 && manager.a(R.id.full_screen_popup) != null) { manager.c(); manager.b(); onFullScreenPopupClosed(); return true; }
				if(contentFragment2 != null) { closeP2pCheck(); return true; }
				// While the check is showing progress, back is consumed but nothing closes.
				if(deviceListener != null) { if(!deviceListener.isProgressShown()) closeP2pCheck(); return true;}
				if(detailFragment3 != null) { closeP2pCheck(); return true; }
				if(currentFragment != null) 
				{
					// An expanded player collapses to the small one and restores header and
					// footer, rather than leaving the screen.
					if(currentFragment instanceof MusicPlayerFragment && ((MusicPlayerFragment)currentFragment).isLargePlayerVisible()) {
						((MusicPlayerFragment)currentFragment).showSmallPlayer();
						setMainViewVisible(BaseFragment.ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
						setMainViewVisible(BaseFragment.ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
						return true;
					}
					if(currentFragment instanceof MusicPlayerFragment2 && ((MusicPlayerFragment2)currentFragment).isLargePlayerShown()) {
						((MusicPlayerFragment2)currentFragment).collapsePlayer();
						setMainViewVisible(BaseFragment.ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
						setMainViewVisible(BaseFragment.ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
						return true;
					}
				}
				if(rendererFragment != null) { 
					if(rendererFragment instanceof MusicRendererPlayerFragment && ((MusicRendererPlayerFragment)rendererFragment).isLargePlayerShown()){
						((MusicRendererPlayerFragment)rendererFragment).showSmallPlayer();
						setMainViewVisible(BaseFragment.ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
						setMainViewVisible(BaseFragment.ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
						return true; 
					}
					if(rendererFragment instanceof MusicRendererPlayerFragment2 && ((MusicRendererPlayerFragment2)rendererFragment).isLargePlayerShown()){
						((MusicRendererPlayerFragment2)rendererFragment).showSmallPlayer();
						setMainViewVisible(BaseFragment.ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
						setMainViewVisible(BaseFragment.ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
						return true; 
					}
				}
				
                if(homeFragment2 != null){ if(isPlaySceneListShown()) { exitPlayer(); } else {closeRendererPlayer(false);} return true;   }
                // An expanded knob bar collapses before the logo is considered.
                if(bottomBar.isCloseButtonVisible()) { bottomBar.collapse(); return true; }
                // With the logo shown, back does the same as tapping the logo.
                if(logoImage.getVisibility() == View.VISIBLE)
                {
                	logoImage.callOnClick();
                	return true;
                }
                
			}
		}
		
		// Reached by every non-back key, back key-up events, and back presses that nothing above
		// consumed.
		return super.dispatchKeyEvent(key);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch-down re-enables swiping on the main tab. The event is still passed on.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			android.support.v4.app.g fragment = getCurrentFragment();
			if(fragment instanceof MainTabFragment) {
				((MainTabFragment)fragment).setSwipeable(true);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public android.support.v4.app.g getCurrentFragment() {
		return pagerAdapter.getCurrentFragment();
	}

	@Override
	public void onNavigateBack() {
		closeCheckHddRemain();				
	}

	public void selectPage(int page) {
		currentPage = page;
		contentFragment.setCurrentPage(page);
	}

	@Override
	public void onCloseRequested() {
		closeCurrentScreen();
	}

	@Override
	public void finish() {
		super.finish();
		// Called right after super.finish() so the activity closes with no exit animation.
		overridePendingTransition(0,0); 
	}		

	@Override
	public void onStreamChecked() {
		// Opens the renderer only when the current media is a String. Both arguments are passed as
		// null.
		if(castSession.getCurrentMedia() instanceof String) {
			showRenderer((JsonParams)null, (ContentInfo)null);
		}
	}

	public void setOverlayBackgroundColor(int color) {
		overlayFrame.setBackgroundColor(color);
	}

	public void hideFooter(boolean autoShow) {
		// Does nothing when the footer is already hidden or an animation is running. In that case
		// a pending re-show timer is not cancelled either.
		if(footerLayout.getVisibility() != View.VISIBLE) {
			return;
		}
		if(footerAnimator != null) {
			return;
		}
		// Footer children are disabled first, so taps during the slide-out are ignored.
		setEnabledRecursive(footerLayout, false);
		// Animates the height from its current value to 0. GONE is set only at the end, and a
		// cancel just clears footerAnimator.
		footerAnimator = createHeightAnimator(footerLayout.getHeight(), 0, footerLayout);
		footerAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator arg0) {
				footerAnimator = null;
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				footerLayout.setVisibility(View.GONE);
				footerAnimator = null;
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
			}
		});
		footerAnimator.start();
		// Any earlier re-show is cancelled, even when autoShow is false. So hideFooter(false) also
		// stops a pending 3 s re-show.
		if(hideTimer != null) {
			hideTimer.cancel();
			hideTimer.purge();
			hideTimer = null;
		}
		if(autoShow) {
			// Bring the footer back after three seconds
			hideTimer = new Timer();
			hideTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer fires on its own thread, so showFooter is moved to the UI thread
					// before it touches views.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showFooter();
						}
					});
				}
			}, 3000L);
		}
	}

	@Override
	public void closeFullScreenPopupSilently() {
		// Closes the popup without calling onFullScreenPopupClosed.
		android.support.v4.app.l manager = d();
		manager.c();
		manager.b();
	}

	public void setHeaderBackgroundColor(int color) {
		headerLayout.setBackgroundColor(color);
	}

	@Override
	public void onEditModeChanged(boolean editing) {
		android.support.v4.app.g fragment = getCurrentFragment();
		if(fragment != null && fragment instanceof MusicTabFragment) {
			((MusicTabFragment)fragment).setTabSwitchEnabled(!editing);
		}
	}

	@Override
	public void exitPlayer() {
		// The scene list is removed, and popup-closed handling runs, only if the list exists.
		if(activeDeviceTask != null) {
			s transaction = d().a();
			transaction.a(8194);
			transaction.a(activeDeviceTask).d();
			activeDeviceTask = null;
			onFullScreenPopupClosed();
		}
		// Only a player that locked orientation gets the orientation request changed and its
		// layout reset.
		if(player.isOrientationLocked()) {
			setRequestedOrientation(2);
			confirmDialogHost.resetPlayerLayout();
		}
	}
}
