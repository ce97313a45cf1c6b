/*
 * Screen fragment for the program passed to newInstance, with a header holding a back button and a
 * cast toggle, two tabs whose content fragments are made on first selection, an error banner and a
 * mini player. onCreateView reads the program, unit and request id from the arguments, builds the
 * views and opens the detail tab. Between onStart and onStop it listens to the transaction monitor
 * to show or hide the error banner, and to the renderer manager to update the mini player and its
 * play and pause buttons. Header colors and the cast icon follow the application's
 * playback-allowed flag.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.model2.ChannelInfo;
import com.zennolor.ap.hebd.ford.model2.UnitInfo;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.ui.utility.TabBadgeWidget;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RecordedProgramTopFragment extends BaseFragment {
	/**
	 * Taken once in the constructor and used for the playback flag and color lookups.
	 */
	private ForDigaApplication app = null;
	private ChannelInfo programData;
	private UnitInfo unitInfo;
	private String requestId;

	private RelativeLayout header = null;
	private FrameLayout castNotice = null;
	private TextView headerTitle = null;
	private ImageView menuButton = null;
	private ImageView castButton = null;
	private TabWidget tabWidget;
	/**
	 * These indexes match the order in which onCreateView adds the tabs: detail first, then scene.
	 */
	private final int TAB_DETAIL = 0;
	private final int TAB_SCENE = 1;
	private LinearLayout miniPlayer;
	private TextView miniPlayerTitle;
	private TextView miniPlayerDate;
	private FrameLayout miniPlayerButtons;
	private ImageView playButton = null;
	private ImageView pauseButton = null;
	private FrameLayout playButtonGray = null;
	private FrameLayout pauseButtonGray = null;
	private int menuGrayColor;
	private int whiteColor;
	/**
	 * Tab title size in dip, applied to both tab titles.
	 */
	private float tabTextSize = 15;
	private TabHost tabHost;
	private TransactionMonitor transactionMonitor = TransactionMonitor.getInstance();
	private RelativeLayout errorStatus = null;
	/**
	 * Pending fade-out of the cast notice; it is cancelled and set to null whenever the notice is
	 * closed by hand or playback is turned off.
	 */
	private Timer hideTimer;
	private ObjectAnimator castNoticeAnimator = null;
	private OnMiniPlayerListener miniPlayerListener = null;
	private RecordedProgramDetailFragment detailFragment = null;
	private DetailSceneListFragment sceneFragment = null;

	/**
	 * Set in onAttach only when the activity implements the listener and cleared in onDetach; the
	 * back and cast buttons call into it.
	 */
	ProgramDetailFragment.ProgramDetailListener activityListener = null;

	/**
	 * The keys used here are the ones onCreateView reads back; the request id goes in as a
	 * Serializable string.
	 */
	public static RecordedProgramTopFragment newInstance(ChannelInfo data, UnitInfo unitInfo, String requestId) {
		RecordedProgramTopFragment f = new RecordedProgramTopFragment();
		Bundle args = new Bundle();
		args.putSerializable("programData", data);
		args.putSerializable("unitInfoData", unitInfo);
		args.putSerializable("requestId", requestId);

		f.setArguments(args);

		return f;
	}

	/**
	 * Shows the first update that is not marked old and carries a message, and tags the banner
	 * with its transaction id so a later clear of that id can hide it; updates after that one in
	 * the list are not looked at.
	 */
	private TransactionMonitor.TransactionListener managerListener = new TransactionMonitor.TransactionListener() {
		@Override
		public void onTransactionsUpdated(ArrayList<TransactionMonitor.TransactionUpdate> updates) {
			for (int i = 0; i < updates.size(); i++) {
				TransactionMonitor.TransactionUpdate item = updates.get(i);
				if (item.oldFlag) {
					continue;
				}

				if (item.message != null) {
					TextView errorText = (TextView) errorStatus.findViewById(R.id.error_text);
					errorText.setText(item.message);
					errorStatus.setTag(item.tranId);
					if (!errorStatus.isShown()) {
						showView(errorStatus);
					}
					break;
				}
			}
		}

		@Override
		public void onTransactionCleared(String tranId) {
			// Hides the banner only when it shows the cleared transaction, so a clear for another
			// id leaves it up; an exception from reading the tag is ignored.
			if (errorStatus.isShown()) {
				try {
					String id = (String) errorStatus.getTag();
					if (id != null && id.equals(tranId)) {
						hideView(errorStatus);
					}
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * A view that is already visible is left alone, so repeated calls don't restart the animation.
	 * Otherwise it grows vertically from zero to full height over 100 ms, and fill-before makes it
	 * start collapsed.
	 */
	private void showView(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			ScaleAnimation anime = new ScaleAnimation(1f, 1f, 0f, 1f);
			anime.setDuration(100);
			anime.setFillAfter(false);
			anime.setFillBefore(true);
			anime.setFillEnabled(true);
			view.startAnimation(anime);
		}
	}

	/**
	 * Shrinks the view vertically to zero over 100 ms and sets it GONE only when the animation
	 * ends, so it keeps its layout space while it shrinks.
	 */
	private void hideView(final View view) {
		if (view.getVisibility() == View.VISIBLE) {
			ScaleAnimation anime = new ScaleAnimation(1f, 1f, 1f, 0f);
			anime.setDuration(100);
			anime.setFillAfter(false);
			anime.setFillBefore(true);
			anime.setFillEnabled(true);

			anime.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});
			view.startAnimation(anime);
		}
	}

	/**
	 * Hides the mini player when the current URI is not the default one or the change count is
	 * zero. Otherwise it is shown only for a String tag: the first track-info entry becomes the
	 * title, and a second entry becomes the date and shows the buttons. With a single entry the
	 * date is hidden and the buttons turn invisible but keep their space. Only a String tag starts
	 * the event thread.
	 */
	private RendererManager.PositionListener rendererListener = new RendererManager.PositionListener() {
		@Override
		public void onPositionChanged(int changeCount, Object tag) {
			if (!RendererManager.getInstance().isCurrentUriDefault() || changeCount == 0) {
				miniPlayer.setVisibility(View.GONE);
				return;
			}

			boolean eventThreadLock = !(tag instanceof String);

			if (!eventThreadLock) {
				miniPlayer.setVisibility(View.VISIBLE);
				ArrayList<String> info = RendererManager.getInstance().getTrackInfo();
				if (info.size() > 1) {
					miniPlayerTitle.setText(info.get(0));
					miniPlayerDate.setText(info.get(1));
					miniPlayerDate.setVisibility(View.VISIBLE);
					miniPlayerButtons.setVisibility(View.VISIBLE);
				} else if (info.size() > 0) {
					miniPlayerTitle.setText(info.get(0));
					miniPlayerDate.setVisibility(View.GONE);
					miniPlayerButtons.setVisibility(View.INVISIBLE);
				}
			} else {
				miniPlayer.setVisibility(View.GONE);
			}

			if (!eventThreadLock) {
				RendererManager.getInstance().startEventThread(tag);
			}
		}
	};

	private RendererManager.StatusListener playerListener = new RendererManager.StatusListener() {
		@Override
		public void onStatusChanged(Object source, int error, int position, int duration, int state) {
			// A nonzero error leaves the buttons as they are. States 2 and 3 show the play button,
			// state 1 shows the pause button, and any other state changes nothing.
			if (error != 0) {
				return;
			}

			if (state == 3 || state == 2) {
				setPlayingState(false);
			} else if (state == 1) {
				setPlayingState(true);
			}
		}
	};

	/**
	 * Keeps exactly one of the two buttons visible: true shows pause, false shows play.
	 */
	private void setPlayingState(boolean flag) {
		if (flag) {
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Called when a play or pause request returns; it hides both gray overlays that the button
	 * clicks made visible.
	 */
	private RendererManager.ResultCallback playCallback = new RendererManager.ResultCallback() {
		@Override
		public void onResult(Object... thisObj) {
			playButtonGray.setVisibility(View.INVISIBLE);
			pauseButtonGray.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Colors are resolved from the application context here, so they are ready before any view
	 * exists.
	 */
	public RecordedProgramTopFragment() {
		super();
		app = ForDigaApplication.getInstance();
		menuGrayColor = android.support.v4.content.ContextCompat.getColor(app, R.color.menu_gray);
		whiteColor = android.support.v4.content.ContextCompat.getColor(app, R.color.white);
	}

	/**
	 * Makes the detail fragment and places it in its container on first use; later calls only
	 * change visibility hints. Callers run this before setCurrentTab, so getCurrentTab still
	 * returns the tab being left. When that is the scene tab, the detail fragment is marked
	 * visible and the scene fragment hidden.
	 */
	private void showDetailTab(ChannelInfo data, UnitInfo unitInfo, String reqId) {
		if (detailFragment == null) {
			detailFragment = RecordedProgramDetailFragment.newInstance(data, unitInfo, reqId);
			FragmentTransaction fragmentTransaction =
				 getFragmentManager().beginTransaction();
			fragmentTransaction.replace(
				 R.id.tab_container_detail, detailFragment);
			fragmentTransaction.commit();
		} else {
			if (tabHost.getCurrentTab() != TAB_DETAIL) {
				detailFragment.setUserVisibleHint(true);
			}
		}

		if (tabHost.getCurrentTab() != TAB_DETAIL && sceneFragment != null) {
			sceneFragment.setUserVisibleHint(false);
		}
	}

	/**
	 * Mirror of showDetailTab for the scene fragment and its container, and it runs before
	 * setCurrentTab in the same way.
	 */
	private void showSceneTab(ChannelInfo data, UnitInfo unitInfo, String reqId) {
		if (sceneFragment == null) {
			sceneFragment = DetailSceneListFragment.newInstance(data, unitInfo, reqId);
			FragmentTransaction fragmentTransaction =
				 getFragmentManager().beginTransaction();
			fragmentTransaction.replace(
				 R.id.tab_container_scene, sceneFragment);
			fragmentTransaction.commit();
		} else {
			if (tabHost.getCurrentTab() != TAB_SCENE) {
				sceneFragment.setUserVisibleHint(true);
			}
		}

		if (tabHost.getCurrentTab() != TAB_SCENE && detailFragment != null) {
			detailFragment.setUserVisibleHint(false);
		}
	}

	/**
	 * When playback is allowed, the header uses the cast-mode background with a white title and
	 * back icon; otherwise it uses a white background with a black title.
	 */
	private void updateHeaderTheme() {
		if (app.isPlaybackAllowed()) {
			header.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(
				 ForDigaApplication.getInstance(), R.color.cast_mode_background_color));
			headerTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(
				 ForDigaApplication.getInstance(), R.color.white));
			menuButton.setImageResource(R.drawable.btn_return_white);
		} else {
			header.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(
				 ForDigaApplication.getInstance(), R.color.white));
			headerTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(
				 ForDigaApplication.getInstance(), R.color.black));
			menuButton.setImageResource(R.drawable.btn_return_b);
		}
	}

	/**
	 * Refreshes the cast icon and header from the playback flag. It passes the content and
	 * position to the scene list only while the scene tab is selected and its fragment exists.
	 */
	public void updateCastState(ContentInfo contentInfo, int position) {
		if (app.isPlaybackAllowed()) {
			castButton.setImageResource(R.drawable.btn_control_cast_smapho);
			castButton.setColorFilter(whiteColor);
		} else {
			castButton.setImageResource(R.drawable.icon_cast);
			castButton.setColorFilter(menuGrayColor);
		}

		updateHeaderTheme();

		if (tabHost.getCurrentTab() == TAB_SCENE && sceneFragment != null) {
			sceneFragment.updateAdapter(contentInfo, position);
		}
	}

	public interface OnMiniPlayerListener {
		void onStreamChecked();
	}

	/**
	 * Acts only on the fragment of the selected tab; a tab that was never opened has a null
	 * fragment and is skipped.
	 */
	public void pauseCurrentTab() {
		if (detailFragment != null && tabHost.getCurrentTab() == TAB_DETAIL) {
			detailFragment.resumePolling();
		} else if (sceneFragment != null && tabHost.getCurrentTab() == TAB_SCENE) {
			sceneFragment.resumePolling();
		}
	}

	public void resumeCurrentTab() {
		if (detailFragment != null && tabHost.getCurrentTab() == TAB_DETAIL) {
			detailFragment.cancelPolling();
		} else if (sceneFragment != null && tabHost.getCurrentTab() == TAB_SCENE) {
			sceneFragment.cancelPolling();
		}
	}

	@Override
	public void onLeave() {
		// This can run before the view exists, so the icon and header are refreshed only once the
		// cast button has been found.
		if (castButton != null) {
			if (app.isPlaybackAllowed()) {
				castButton.setImageResource(R.drawable.btn_control_cast_smapho);
				castButton.setColorFilter(whiteColor);
			} else {
				castButton.setImageResource(R.drawable.icon_cast);
				castButton.setColorFilter(menuGrayColor);
			}

			updateHeaderTheme();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activityListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		transactionMonitor.addListener(managerListener);
		// Rebuilds the banner from the monitor's last result, because this fragment does not
		// listen while stopped. An empty id or message hides the banner instead. Either way
		// visibility is set directly, without the animation.
		TransactionMonitor.LastResult lastResult = transactionMonitor.getLastResult();
		if (lastResult.tranId.isEmpty() || lastResult.message.isEmpty()) {
			if (errorStatus.isShown()) {
				errorStatus.setVisibility(View.GONE);
			}
		} else {
			TextView errorText = (TextView) errorStatus.findViewById(R.id.error_text);
			errorText.setText(lastResult.message);
			errorStatus.setTag(lastResult.tranId);
			errorStatus.setVisibility(View.VISIBLE);
		}

		// Added here and removed in onStop, so renderer callbacks reach these views only while the
		// fragment is started.
		RendererManager.getInstance().addPositionListener(rendererListener);
		RendererManager.getInstance().addStatusListener(playerListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		transactionMonitor.removeListener(managerListener);
		RendererManager.getInstance().removePositionListener(rendererListener);
		RendererManager.getInstance().removeStatusListener(playerListener);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ProgramDetailFragment.ProgramDetailListener) {
			activityListener = (ProgramDetailFragment.ProgramDetailListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_detailrecordedprogram_top, container, false);

		// Mini player clicks are forwarded to the activity, which is captured only when it
		// implements OnMiniPlayerListener.
		if (getActivity() != null
				 && getActivity() instanceof OnMiniPlayerListener) {
			miniPlayerListener = (OnMiniPlayerListener) getActivity();
		}

		Bundle args = getArguments();
		// The arguments must have been set by newInstance; a fragment created without them has a
		// null bundle here.
		programData = (ChannelInfo) args.getSerializable("programData");
		unitInfo = (UnitInfo) args.getSerializable("unitInfoData");
		requestId = (String) args.getSerializable("requestId");

		header = (RelativeLayout) v.findViewById(R.id.view_main_header);
		castNotice = (FrameLayout) v.findViewById(R.id.notice_start_cast);
		// Tapping the notice hides it at once and cancels the pending fade-out.
		castNotice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				castNotice.setVisibility(View.GONE);
				if (hideTimer != null) {
					hideTimer.cancel();
					hideTimer = null;
				}
			}
		});
		headerTitle = (TextView) v.findViewById(R.id.wal_title);
		menuButton = (ImageView) v.findViewById(R.id.wal_menu_img);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activityListener != null) {
					activityListener.close(false);
				}
			}
		});
		castButton = (ImageView) v.findViewById(R.id.cast_img);
		castButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the playback flag. Turning it on needs a connected selected home device;
				// without one the activity is told the detail was dismissed, and the flag and icon
				// stay unchanged. Turning it on shows the notice and schedules a fade on a daemon
				// timer; turning it off hides the notice and cancels that timer.
				if (app.isPlaybackAllowed()) {
					app.setPlaybackAllowed(false);
					castNotice.setVisibility(View.GONE);
					if (hideTimer != null) {
						hideTimer.cancel();
						hideTimer = null;
					}
				} else {
					if (!DeviceSessionManager.getInstance().isSelectedConnectedHome()) {
						activityListener.onDetailDismissed();
						return;
					}

					app.setPlaybackAllowed(true);

					castNotice.setVisibility(View.VISIBLE);
					// A zero duration makes the fade-in jump straight to full opacity.
					int duration = 0;
					castNoticeAnimator =
						 ObjectAnimator
							.ofFloat(castNotice, "alpha",
								 new float[] {0.0f, 1.0f})
							.setDuration(duration);
					castNoticeAnimator.start();

					// fade the notice out again after five seconds
					hideTimer = new Timer(true);
					hideTimer.schedule(new HideNoticeTask(), 5000);
				}
				if (app.isPlaybackAllowed()) {
					castButton.setImageResource(R.drawable.btn_control_cast_smapho);
					castButton.setColorFilter(whiteColor);
				} else {
					castButton.setImageResource(R.drawable.icon_cast);
					castButton.setColorFilter(menuGrayColor);
				}

				updateHeaderTheme();
			}
		});
		if (app.isPlaybackAllowed()) {
			castButton.setImageResource(R.drawable.btn_control_cast_smapho);
			castButton.setColorFilter(whiteColor);
		} else {
			castButton.setImageResource(R.drawable.icon_cast);
			castButton.setColorFilter(menuGrayColor);
		}
		updateHeaderTheme();

		// The cast button keeps its space but stays invisible unless the current renderer device
		// reports the MC_DMRS capability.
		DeviceSettings currentDevice = DeviceHistory.getRendererDevice();
		if (currentDevice != null && currentDevice.dlnaDevice.hasCapability("MC_DMRS")) {
			castButton.setVisibility(View.VISIBLE);
		} else {
			castButton.setVisibility(View.INVISIBLE);
		}

		tabHost = (TabHost) v.findViewById(R.id.tabHost);
		tabHost.setup();
		TabHost.TabSpec spec = tabHost.newTabSpec(getString(R.string.tab_detail));
		TabBadgeWidget indicator = new TabBadgeWidget(getActivity(), getString(R.string.date));
		spec.setIndicator(indicator);
		spec.setContent(R.id.detail_tab);
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec(getString(R.string.tab_scene));
		// The scene tab's badge widget is given the program's segment count.
		indicator = new TabBadgeWidget(getActivity(), getString(R.string.title), programData.segmentCount);

		spec.setIndicator(indicator);
		spec.setContent(R.id.scene_tab);
		tabHost.addTab(spec);
		// Only the detail fragment is created up front; the scene fragment waits for the first
		// switch to its tab.
		showDetailTab(programData, unitInfo, requestId);
		tabHost.setCurrentTab(TAB_DETAIL);

		tabWidget = tabHost.getTabWidget();
		tabWidget.setStripEnabled(false);
		tabWidget.setShowDividers(TabWidget.SHOW_DIVIDER_NONE);
		// Child indexes 0 and 1 are the same tabs as TAB_DETAIL and TAB_SCENE.
		tabWidget.getChildTabViewAt(0).setFocusable(false);
		tabWidget.getChildTabViewAt(1).setFocusable(false);

		TextView tabTitle0 =
			(TextView) tabWidget.getChildTabViewAt(TAB_DETAIL).findViewById(R.id.tab_title);
		tabTitle0.setText(R.string.tab_detail);
		tabTitle0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tabTextSize);

		TextView tabTitle1 =
			(TextView) tabWidget.getChildTabViewAt(TAB_SCENE).findViewById(R.id.tab_title);
		tabTitle1.setText(R.string.tab_scene);
		tabTitle1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tabTextSize);

		// switch tabs only when the touch is released inside the tab
		tabWidget.getChildTabViewAt(TAB_DETAIL).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every release, so the tab view's own click handling does
				// not run. A release outside the bounds, for example with x equal to the width,
				// switches nothing; all other events return false.
				if (MotionEvent.ACTION_UP == event.getAction()) {
					if (0 < event.getX() && event.getX() < v.getWidth() && 0 < event.getY()
						 && event.getY() < v.getHeight()) {
						showDetailTab(programData, unitInfo, requestId);
						tabHost.setCurrentTab(TAB_DETAIL);
					}
					return true;
				}

				return false;
			}
		});

		// The scene tab uses the same rule, and its first switch creates the scene fragment.
		tabWidget.getChildTabViewAt(TAB_SCENE).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_UP == event.getAction()) {
					if (0 < event.getX() && event.getX() < v.getWidth() && 0 < event.getY()
						 && event.getY() < v.getHeight()) {
						showSceneTab(programData, unitInfo, requestId);
						tabHost.setCurrentTab(TAB_SCENE);
					}
					return true;
				}

				return false;
			}
		});

		errorStatus = (RelativeLayout) v.findViewById(R.id.error_status);
		View errorClose = v.findViewById(R.id.error_close);
		// Asks the monitor to clear the transaction whose id tags the banner, then hides the
		// banner without animation; a failure while clearing is ignored.
		errorClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String id = (String) errorStatus.getTag();
					transactionMonitor.clearTransaction(id);
				} catch (Exception e) {
				}

				errorStatus.setVisibility(View.GONE);
			}
		});

		miniPlayer = (LinearLayout) v.findViewById(R.id.renderer_mini_player);
		miniPlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miniPlayerListener.onStreamChecked();
			}
		});
		miniPlayerTitle = (TextView) v.findViewById(R.id.smallplayer_title_text);
		miniPlayerDate = (TextView) v.findViewById(R.id.smallplayer_date_text);
		miniPlayerButtons = (FrameLayout) v.findViewById(R.id.smallplayer_button_layout);

		// Play and pause update the buttons at once and show a gray overlay, which playCallback
		// hides when the renderer call returns.
		playButton = (ImageView) v.findViewById(R.id.smallplayer_play_button);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playButtonGray.setVisibility(View.VISIBLE);
				setPlayingState(true);
				RendererManager.getInstance().checkRendererReady(null, playCallback);
			}
		});
		pauseButton = (ImageView) v.findViewById(R.id.smallplayer_pause_button);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pauseButtonGray.setVisibility(View.VISIBLE);
				setPlayingState(false);
				RendererManager.getInstance().checkPlaybackState(null, playCallback);
			}
		});
		playButtonGray = (FrameLayout) v.findViewById(R.id.smallplayer_play_button_gray);
		pauseButtonGray = (FrameLayout) v.findViewById(R.id.smallplayer_pause_button_gray);

		return v;
	}

	/**
	 * Does nothing before the view exists, or when the scene tab is not selected or its fragment
	 * is missing.
	 */
	public void refreshSceneTab() {
		if (tabHost == null) {
			return;
		}

		if (sceneFragment != null && tabHost.getCurrentTab() == TAB_SCENE) {
			sceneFragment.handlePendingAction(true);
		}
	}

	/**
	 * Runs on the timer's background thread, so it posts the fade to the handler instead of
	 * touching the view itself. The fade takes 200 ms from full to zero alpha, and the notice is
	 * set GONE only when it ends.
	 */
	class HideNoticeTask extends TimerTask {
		public void run() {
			handler.post(new Runnable() {
				public void run() {
					int duration = 200;
					castNoticeAnimator =
						 ObjectAnimator
							.ofFloat(castNotice, "alpha",
								 new float[] {1.0f, 0.0f})
							.setDuration(duration);
					castNoticeAnimator
						 .addListener(new Animator.AnimatorListener() {
							 @Override
							 public void onAnimationStart(Animator animation) {
							 }

							 @Override
							 public void onAnimationRepeat(Animator animation) {
							 }

							 @Override
							 public void onAnimationEnd(Animator animation) {
								 castNotice.setVisibility(View.GONE);
							 }

							 @Override
							 public void onAnimationCancel(Animator animation) {
							 }
						 });
					castNoticeAnimator.start();
				}
			});
		}
	}

	/**
	 * Created with the fragment, so posted work runs on the looper of the thread that constructed
	 * it.
	 */
	private Handler handler = new Handler();
}
