package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.pushnotice.PushNoticeRequest;
import com.zennolor.ap.hebd.ford.cache2.ThumbnailManager;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.player.PlaybackController;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;
import java.util.ArrayList;
import java.util.Date;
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
		PhotoAlbumContentListFragment.AlbumActionListener,
		AlbumListFragment.AlbumOperationListener,
		PhotoListFragment.PhotoActionCallback, ArticleDetailFragment.ArticleDetailCallback,
		PhotoMessageCreateFragment.PhotoMessageListener, PhotoMessageEditFragment.EditCallback,
		NetworkPrintDialog.Listener, ArticleListFragment.OnArticleSelectedListener,
		PhotoPlayerFragment.PlayerHost, RelatedPgmFragment.RelatedPgmListener,
		PhotoRendererPlayerFragment.PhotoRendererCallback, PhotoSettingFragment.PhotoSettingListener,
		PushSettingFragment.PushSettingListener,
		RecordSettingFragment.RecordSettingListener, AttentionSettingFragment.AttentionSettingListener,
		RecordRecommendSettingFragment.RecordRecommendListener, RecommendFragment2.ContentHost,
		RemotePairingNotificationFragment.RemotePairingListener,
		RendererPlayerFragment.RendererPlayerListener,
		ReserveListFragment.ReserveListListener, SettingTopFragment.SettingActionListener,
		SmaphoPhotoListFragment.UploadListener, TvRecordArticleFragment.ArticleListener,
		DramaListFragment.OnProgramActionListener, DramaSummaryFragment.DramaSummaryHost,
		DownloadContentsFragment.DownloadContentsListener,
		FavoriteWordRegistrationFragment.FavoriteWordListener, PlayHistoryFragment.PlayHistoryListener,
		ReclistFragment.ReclistListener, RecordSummaryDetailFragment.FragmentCallback,
		WatchLaterFragment.WatchLaterListener, VpaSettingFragment.OnVpaSelectedListener,
		BaseFragment.Listener, CheckHddRemainFragment.Listener, DataCommSettingFragment.Host,
		DetailProgramFragment.DetailProgramListener,
		ProgramDetailFragment.ProgramDetailListener,
		RecordedProgramDetailFragment.ProgramActionListener,
		RecordedProgramTopFragment.OnMiniPlayerListener,
		DetailSceneListFragment.SceneActionListener,
		DiskBackupNotificationFragment.NotificationListener,
		Callbacks.StringRequester
		, MessageDialogFragment.CheckedChangeListener, MessageDialogFragment.ButtonClickListener {

	public static String PHOTO_MESSAGE_FRAGMENT_TAG = "photoMessageCreateFragment";

	private static String reconnectPhotoUploadAction = "reconnectLauncherPhotoUploadTapped";

	private static String startPlayerAction = "startPlayer";

	private ImageView logoImage = null;
	private RelativeLayout headerLayout2 = null;
	private ImageView menuIcon = null;
	private RelativeLayout errorNoticeLayout = null;


	private Context appContext = null;
	private Fragment currentFragment = null;
	private ForDigaApplication application = ForDigaApplication.getInstance();
	private DeviceSessionManager deviceManager = null;
	private boolean isFirstLaunch = true;

	private boolean isBusy = false;
	private PlayerFragment confirmDialogHost = null;

	private PlaybackController playerController = null;
	private DownloadTaskManager downloadManager = null;
	private PhotoDownloader downloadQueue2 = null;
	private LoadingDialog progressDialog = null;


	private FrameLayout leftOverlay = null;
	private FrameLayout miniPauseGray = null;
	private LauncherKnobFragment bottomBar = null;
	private boolean castPending = false;
	private RemotePairingNotificationFragment detailFragment2 = null;

	private Fragment pendingFragment = null;
	private Object selectedItem = null;
	private FavoriteSearchConditionFragment menuFragment = null;
	private P2pCheckTopFragment detailFragment3 = null;
	private RendererPlayerFragment homeFragment2 = null;


	private FordNotifier.Registration orientationListener = null;


	public interface ActionCallback {
		void onConfirm();
		void onCancel();
	}



	// Animates only when the view is not already visible, so repeated calls do not restart the
	// animation. Height scales from 0 to full over 100 ms. fillBefore keeps the first frame
	// collapsed.
	private void showWithScale(View view){
		if(view.getVisibility() != View.VISIBLE){
			view.setVisibility(View.VISIBLE);
			ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
			anim.setDuration(100);
			anim.setFillAfter(false);
			anim.setFillBefore(true);
			anim.setFillEnabled(true);
			view.startAnimation(anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
	}

	// Walks the whole subtree depth-first; a view that is not a ViewGroup ends the descent.
	private void setEnabledRecursive(View view, boolean enabled){
		view.setEnabled(enabled);
		if(view instanceof ViewGroup){
			ViewGroup vg = (ViewGroup)view;
			for(int i = 0; i < vg.getChildCount(); i++){
				setEnabledRecursive(vg.getChildAt(i), enabled);
			}
		}
	}
	// Uses the same tag as the playback download prompt, with Cancel as the recommended button.
	private void showDeviceChangeDialog(ResultCallback callback) {
		Bundle args = new Bundle();
		args.putSerializable(MessageDialogFragment.titleKey, getString(R.string.device_change_title));
		args.putSerializable(MessageDialogFragment.messageKey, getString(R.string.device_change_message));
		args.putParcelable(MessageDialogFragment.callbackKey, callback);
		args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
		args.putInt(MessageDialogFragment.negativeKey, R.string.cancel);
		args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_NEGATIVE);
		showDialog(args, startPlayerAction);

	}

	// Any existing popup is removed first, so only one fragment occupies full_screen_popup. The
	// callback is set before the fragment is added.
	private void showFullScreenPopup(ListenerFragment fragment){
		dismissFullScreenPopup();
		fragment.setCallback(this);
		FragmentManager manager = d();
		FragmentTransaction trans = manager.a();
		trans.a(4097);

		if (fragment instanceof P2pCheckTopFragment) {
			manager.c();
		}
		trans.a(R.id.full_screen_popup, fragment);
		trans.c();
		manager.b();
	}

	// Does nothing on the first launch, and the callback gets no notice then. A player that is
	// already active ends with onHide, and no playback starts. Otherwise any running controller is
	// stopped first, even if the user then declines the download prompt.
	private void playWithConfirm(final ContentInfo content, final int from, final PanelListener callback){
		if (isFirstLaunch) {
			return;
		}

		if (confirmDialogHost.isPlayerActive()) {
			callback.onHide();
			return;
		}

		if (playerController.isActive()) {
			playerController.stop();
		}

		if (downloadManager.isDownloadInProgress()) {
			// Implements Parcelable only so it can travel in the dialog's argument Bundle. It
			// writes no fields; the captured content and callback exist only in this instance.
			ResultCallback listener = new ResultCallback() {
				@Override
				public int describeContents() {
					return 0;
				}

				@Override
				public void writeToParcel(Parcel dest, int flags) {
				}

				@Override
				public void onResult(int which) {
					// OK cancels every download and starts playback only after the cancel
					// completes, with the progress dialog covering the wait. Cancel resets the
					// panel. Any other button code calls no panel method.
					if (DialogInterface.BUTTON_POSITIVE == which) {
						progressDialog.show();
						downloadManager.cancelAllAndRun(false, new Runnable() {
							public void run() {
								progressDialog.dismiss();
								startContentPlayback(content);
								callback.onShow();
							}
						});
					} else if (DialogInterface.BUTTON_NEGATIVE == which) {
						callback.onReset();
					}
				}
			};

			Bundle args = new Bundle();
			// A null title leaves the prompt with a message only.
			args.putSerializable(MessageDialogFragment.titleKey, null);
			args.putSerializable(MessageDialogFragment.messageKey, getString(R.string.alert_cancel_download_for_play));
			args.putParcelable(MessageDialogFragment.callbackKey, listener);
			args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
			args.putInt(MessageDialogFragment.negativeKey, R.string.cancel);
			// Cancel is the recommended button, so the default leans toward keeping the downloads.
			args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_NEGATIVE);
			showDialog(args, startPlayerAction);
		} else {
			startContentPlayback(content);
			callback.onShow();
		}
	}


	// Only one renderer player exists at a time; the call is ignored while homeFragment2 is set.
	// When content is given, the passed attributes are replaced by ones built from the content's
	// string form.
	private void showRendererPlayer(JsonParams attributes, final ContentInfo content) {
		if(this.homeFragment2 != null){
			return;
		}
		this.castPending = false;

		if (content != null) {
			content.withAppId(content.toString());
			attributes = new JsonParams(content.toString());
		}

		dismissFullScreenPopup();
		this.homeFragment2 = RendererPlayerFragment.newInstance(attributes, content);

		FragmentManager manager = d();
		FragmentTransaction trans = manager.a();
		trans.a(4097);
		trans.a(R.id.renderer_frame, this.homeFragment2);
		trans.c();
	}

	// The caller must start the returned animator. Each frame rewrites the target's layout height.
	// For example, 0 to 120 reaches 120 px after 200 ms, with most of the change early because of
	// the deceleration.
	private ValueAnimator createHeightAnimator(int from, int to, final View target) {
		ValueAnimator valueAnimator = ValueAnimator.ofInt(from, to);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			 public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int value = (Integer) valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams lp = target.getLayoutParams();
				lp.height= value;
				target.setLayoutParams(lp);
			 }
		});
		valueAnimator.setDuration(200);
		valueAnimator.setInterpolator(new DecelerateInterpolator());
		return valueAnimator;
	}

	// TimerTask runs on the timer's thread, so view work is posted through handler. That Handler
	// is created with the activity and is bound to the main looper.
	class FadeOutTask extends TimerTask {
		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					fadeAnimator2 = ObjectAnimator.ofFloat(castElement, "alpha", 1f, 0f).setDuration(200);
					fadeAnimator2.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// The view is hidden only after the fade ends, so it keeps its layout
							// space while fading.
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



	private RendererManager.PositionListener viewListener = new RendererManager.PositionListener() {
		@Override
		public void onPositionChanged(int page, Object data) {

			// A non-zero page showing AudioContent hides the header and footer. Every other
			// position restores them and pauses the music renderer.
			if (page != 0 && data instanceof AudioContent) {
				setMainViewVisible(BaseFragment.ViewElement.VIEW_MAIN_HEADER_LAYOUT, false);
				setMainViewVisible(BaseFragment.ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
				hideRendererIfPlaying();
				return;
			}

			setMainViewVisible(BaseFragment.ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
			setMainViewVisible(BaseFragment.ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
			pauseMusicRenderer();
		}
	};

	/*! Listener to receive response of requests. */
	private RequestManager.DetailCallback messageListener = new RequestManager.DetailCallback() {
		@Override
		public void onDetailResult(int resultCode, String message, String acceptMessage, String resultParams) {
			// Only result code 1 stores resultParams as the registration id; other codes leave the
			// stored value as it is.
			if (resultCode == 1) {
				AppPreferences.setRegId(resultParams);
			}
		}
	};

	/*! Listener to receive transaction update. */
	private TransactionMonitor.TransactionListener errorListener = new TransactionMonitor.TransactionListener() {
		@Override
		public void onTransactionsUpdated(ArrayList<TransactionMonitor.TransactionUpdate> transactions) {
			for (int i = 0; i < transactions.size(); i++) {
				TransactionMonitor.TransactionUpdate update = transactions.get(i);
				// Only the first update that is not old and carries a message is shown; the rest
				// of the batch is skipped.
				if (update.oldFlag) {
					continue;
				}

				if (update.message != null) {
					final String message = update.message;
					TextView error_text = (TextView)errorNoticeLayout.findViewById(R.id.error_text);
					error_text.setText(message);
					// The tag holds the transaction id of the notice currently shown.
					errorNoticeLayout.setTag(update.tranId);

					if (errorNoticeLayout.isShown() == false) {
						showWithScale(errorNoticeLayout);
					}
					break;
				}
			}
		}

		@Override
		public void onTransactionCleared(final String tranId) {
			// Touches views, so it runs on the UI thread. The cleared tranId is not compared with
			// the tag, so any clear hides the notice on screen.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (errorNoticeLayout.isShown()) {
						hideWithScale(errorNoticeLayout);
					}
				}
			});
		}
	};
	private PushNoticeRequest eventListener = null;


	// Starts at -1 so that the first reported state is always applied.
	private int lastState = -1;
	private RendererManager.StatusListener stateListener = new RendererManager.StatusListener() {
		@Override
		public void onStatusChanged(Object who, int type, int position, int time, int state) {

			// Only type 0 updates are tracked. Repeats of the last state are dropped, so
			// applyPlayingState runs once per change.
			if (type != 0) {
				return;
			}

			if (state == lastState) {
				return;
			}

			// States 2 and 3 map to not playing and 1 to playing. Other states apply nothing but
			// still update lastState.
			if (state == 3 || state == 2) {
				applyPlayingState(false);
			} else if (state == 1) {
				applyPlayingState(true);
			}

			lastState = state;
		}
	};

	private RendererManager.ResultCallback playerProgressCallback = new RendererManager.ResultCallback() {
		@Override
		public void onResult(Object... values) {
			// Any result hides both overlays, whatever values are passed.
			leftOverlay.setVisibility(View.INVISIBLE);
			miniPauseGray.setVisibility(View.INVISIBLE);
		}
	};



	private int firstCount = 0;


	private MessageDialogFragment dialogFragment = null;
	private boolean isConfirmPending = false;


	int currentTab = 0;
	private int landscapeTab = 0;


	// Resolved once, when the activity's fields are initialized, from the application context.
	private int menuGrayColor = ContextCompat.c(this.application, R.color.menu_gray);
	private int whiteColor = ContextCompat.c(this.application, R.color.white);






	private class IntPair {
		public IntPair(int first1, int second1) {
			this.first = first1;
			this.second = second1;
		}
		private int first;
		private int second;
	}

	public interface PanelListener {
		void onShow();
		void onHide();
		void onReset();
	}


	private PhotoMessageCreateFragment adapterA = null;
	private NetworkPrintDialog adapterB = null;

	private PhotoMessageEditFragment adapterC = null;

	private Handler handler = new Handler();

	private static interface ResultCallback extends Parcelable {
		void onResult(int code);
	}

	// Looks up entry by content id among the non-expired DownloadEntry items of pendingFragment's
	// list. Returns null when pendingFragment is neither list type or no item matches, and
	// selectedItem is then left unchanged.
	private Date playRemoteContent(DownloadEntry entry) {
		boolean found = false;
		Date start = null;
		Object selected = null;
		if (pendingFragment instanceof PhotoListFragment) {
			int count = ((PhotoListFragment) pendingFragment).getItemCount();
			for (int i = 0; i < count; i++) {
				selected = ((PhotoListFragment) pendingFragment).getItem2(i);
				if (selected instanceof DownloadEntry) {
					if (((DownloadEntry)selected).getContent().isExpired() == false &&
							((DownloadEntry)selected).getContent().getId().equals(entry.getContent().getId())) {
						found = true;
						break;
					}
				}
			}

			if (!found) {
				return null;
			}
			// Sort order 0 yields the start date and 1 the end date. Any other value returns null
			// but still records selectedItem.
			if (AppPreferences.getPhotoSortOrder() == 0) {
				start = ((DownloadEntry)selected).getContent().getStartDate();
			} else if (AppPreferences.getPhotoSortOrder() == 1) {
				start = ((DownloadEntry)selected).getContent().getEndDate();
			}
		} else if (pendingFragment instanceof PhotoAlbumContentListFragment) {
			int count = ((PhotoAlbumContentListFragment) pendingFragment).getContentCount();
			for (int i = 0; i < count; i++) {
				selected = ((PhotoAlbumContentListFragment) pendingFragment).getItem(i);
				if (selected instanceof DownloadEntry) {
					if (((DownloadEntry)selected).getContent().isExpired() == false &&
							((DownloadEntry)selected).getContent().getId().equals(entry.getContent().getId())) {
						found = true;
						break;
					}
				}
			}

			if (!found) {
				return null;
			}
			if (AppPreferences.getAlbumContentsSortOrder() == 0) {
				start = ((DownloadEntry)selected).getContent().getStartDate();
			} else if (AppPreferences.getAlbumContentsSortOrder() == 1) {
				start = ((DownloadEntry)selected).getContent().getEndDate();
			}
		} else {
			return null;
		}

		selectedItem = selected;
		return start;
	}

	// The new activity starts only after ThumbnailManager reports it has stopped. Starting it
	// earlier could overlap with thumbnail work still running.
	private void relaunchActivity(final Intent intent) {
		downloadQueue2.clearThumbnails();
		ThumbnailManager.getInstance().runAfterStop(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startActivity(intent);
						finish();
						// Must follow startActivity and finish; passing 0, 0 suppresses both
						// transition animations.
						overridePendingTransition(0, 0);
					}
				});
			}
		});
	}

	// A new dialog fragment is created on every call; tag only labels it in the fragment manager.
	private void showDialog(Bundle arguments, String tag)
	{
		MessageDialogFragment fragment = new MessageDialogFragment();
		fragment.setArguments(arguments);
		fragment.show(this.d(), tag);
	}

	private void showKeywordDialog(boolean showTv, boolean isProgramNotice, String ts, String noTs, Runnable action) {
		AddFavoriteWordDialog dialog = AddFavoriteWordDialog.newInstance(isProgramNotice);
		dialog.configure(showTv, ts, noTs, action);
		dialog.show(d(), "addKeyword");
	}
}
