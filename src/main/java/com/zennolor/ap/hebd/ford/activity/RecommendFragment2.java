/*
 * Builds a vertical recommendation screen from one mixed list, items, which holds header strings,
 * one recommend carousel, two tuner-type spinner rows and six ranking carousels, split into
 * reserve and play rankings by genre. buildItems fills the list and RecommendAdapter maps each
 * element's class to a row type and binds it. Each carousel has its own RecommendListAdapter
 * seeded with one Flag(false) placeholder, and that adapter's onEmpty callback sends the request
 * through RequestManager. Responses store visibility flags and messages on the section object,
 * then post notifyItemChanged for the section's current index, so every bind reads its state back
 * from the section. reloadItems cancels pending requests and rebuilds everything, while a spinner
 * change resets only the ranking sections it drives.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api.response.KatanaRankRequest;
import com.zennolor.ap.hebd.ford.api.response.PlayRankRequest;
import com.zennolor.ap.hebd.ford.api2.response.RankGenre;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.cache2.ThumbnailManager;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.dlna.DlnaSyncScheduler;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model2.EventRecord;
import com.zennolor.ap.hebd.ford.data.settings.Flag;
import com.zennolor.ap.hebd.ford.data.settings.SettingsData;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.ui.utility.CrawlManager;
import com.zennolor.ap.hebd.ford.ui.utility.CustomRecyclerView;
import com.zennolor.ap.hebd.ford.ui.utility.LastItemFillDecoration;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.RecommendListAdapter;
import com.zennolor.ap.hebd.ford.ui.utility.RecommendSettingSpinner;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Serves as the click listener of every carousel adapter it creates and as the dialog button
 * listener. It also uses the inherited listener, hasActionFlags and clearActionFlags from its base
 * class.
 */
public class RecommendFragment2 extends BaseFragment implements RecommendListAdapter.ItemClickListener, MessageDialogFragment.ButtonClickListener {
	/*
	 * ---------------------------------------
	 * Host interface
	 * ---------------------------------------
	 */

	public interface ContentHost {
		/**
		 * Implemented by the hosting activity. onAttach keeps the activity only when it implements
		 * this interface; otherwise host stays null.
		 */
		void onContentSelected(EventRecord section);
		/**
		 * Called from onResumeFragment with the selected device id (an empty string when none is
		 * selected), the number 1 and an empty section.
		 */
		void onDeviceRequested(String type, int source, String section);
		/**
		 * Asked by attachScrollListener for the fragment that should receive carousel scroll state
		 * events.
		 */
		Fragment getCurrentFragment();
	}

	/*
	 * ---------------------------------------
	 * Constants
	 * ---------------------------------------
	 */

	private final int pageSize = 50;

	/*
	 * ---------------------------------------
	 * Class data
	 * ---------------------------------------
	 */

	// View Elements

	private RecommendAdapter adapter = null;
	/**
	 * The outer vertical list, whose adapter is the RecommendAdapter created in onCreateView.
	 */
	private RecyclerView recyclerView = null;
	private SwipeRefreshLayout swipeRefresh = null;
	/**
	 * Inflated once in onCreateView and used as the view of the single trailing footer row.
	 */
	private View spaceView = null;
	/**
	 * Every horizontal carousel a holder created for the current view, kept so listener changes
	 * reach rows already on screen. onDestroyView empties it.
	 */
	private ArrayList<CustomRecyclerView> carouselViews = new ArrayList<>();

	// Data Elements
	private ArrayList<Object> items = new ArrayList<Object>();

	private ContentHost host = null;

	/**
	 * Set in buildItems before any ReserveRankSection is added. onEmpty reads its options at the
	 * saved tuner index to choose the channel and record parameters.
	 */
	private CategoryFilter reserveFilter;
	/**
	 * Play ranking counterpart of reserveFilter, read with the play ranking preference index.
	 */
	private CategoryFilter playFilter;

	private DeviceSessionManager sessionManager = null;
	/**
	 * Last type reported by modeListener, starting at 4. onRecordRequest acts only when the value
	 * is 1 or 3.
	 */
	private int displayMode = 4;
	private RequestManager contentLoader = null;
	private ThumbnailManager thumbnailManager = null;
	private DlnaSyncScheduler dlnaManager = null;
	private DownloadTaskManager downloadManager = null;
	private RendererManager connectionMonitor = null;

	/**
	 * Mirrors the last setUserVisibleHint value. Together with viewReady it decides whether
	 * onStart and onLeave may reload.
	 */
	private boolean userVisible = false;
	/**
	 * Set once onCreateView has built the views. The scroll listener methods return false until
	 * then.
	 */
	private boolean viewReady = false;

	/**
	 * Passed to setDisableScrollHorizontally of each rank carousel on bind, so a change takes
	 * effect only when those rows rebind.
	 */
	private boolean scrollEnabled = true;
    /**
     * Given to each new carousel in its holder constructor, and to already tracked carousels by
     * attachScrollListener.
     */
    private CustomRecyclerView.ScrollStateListener scrollListener = null;
	/*
	 * ---------------------------------------
	 * Inner types
	 * ---------------------------------------
	 */

	private class WhiteSpaceItem {
    }

	/**
	 * Marker for the space row between top-level groups (VIEW_TYPE_DEFAULT); WhiteSpaceItem rows
	 * separate carousels inside a group.
	 */
	private class DividerItem {
	}

	/**
	 * State of the single recommend carousel. The outer adapter reads the visibility fields, text
	 * and scroll state on every bind, so the callbacks change these fields and then ask for a
	 * rebind.
	 */
	private class RecommendSection {
		/**
		 * Layout manager state, saved when the carousel goes idle and restored on bind, so a
		 * recycled row keeps its horizontal position.
		 */
		Parcelable scrollState;
		AsyncRequestTask loadTask = null;
		RecommendListAdapter itemAdapter = null;
		String emptyText;
		int progressVisibility = View.VISIBLE;
		int listVisibility = View.VISIBLE;
		int emptyVisibility = View.VISIBLE;
        /**
         * Stops onEmpty from sending a second request. Nothing resets it for this section, so a
         * new load needs the new section object that reloadItems builds.
         */
        boolean loadStarted = false;

		RecommendSection() {
			// The Flag(false) placeholder is the only element until a response replaces it. The
			// onEmpty callback below is what starts loading.
			itemAdapter = new RecommendListAdapter(getActivity(), ITEM_TYPE_RECOMMEND);

			ArrayList<Object> deviceList = new ArrayList<Object>();
			deviceList.add(new Flag(false));
			itemAdapter.setItems(deviceList);
			itemAdapter.setClickListener(RecommendFragment2.this);

			itemAdapter.setEmptyListener(new RecommendListAdapter.EmptyListener() {
				@Override
				public void onEmpty() {
					// The detached and missing-activity checks keep a request from starting when
					// the fragment can no longer show its result.
					if (isDetached() == true) {
						return;
					}

					if (getActivity() == null) {
						return;
					}

					if (loadStarted == true) {
						return;
					}

					// With no selected device, null is passed as the device id.
					String deviceId = null;
					DeviceSettings curDevice = DeviceHistory.getSelectedDevice();
					if (curDevice != null) {
						deviceId = curDevice.dlnaDevice.getDeviceId();
					}

					// The index is looked up at call time because reloadItems may have replaced
					// the list; -1 means this section is no longer shown, so nothing is notified.
					// Posting moves the change out of any bind or layout pass in progress, because
					// RecyclerView does not allow change notifications during one.
					final int indexOfSection = items.indexOf(RecommendSection.this);
					if (indexOfSection >= 0) {
						postToMainThread(new Runnable() {

							@Override
							public void run() {
								adapter.notifyItemChanged(indexOfSection);
							}
						});
					}

					// The flags are set after the post is queued but before it runs, so the rebind
					// shows progress, keeps the list visible and hides the empty view.
					loadStarted = true;
					progressVisibility = View.VISIBLE;
					listVisibility = View.VISIBLE;
					emptyVisibility = View.GONE;

					// Sends an empty first argument and the page size of 50. The returned task is
					// kept so onDetach and reloadItems can cancel it.
					loadTask = contentLoader.requestRecommend("", pageSize, deviceId, new RequestManager.PlaylistCallback() {

						@Override
						public void onResponse(int status, String errorCode, String errorMessage, String errorDescription, int categoryCount, ArrayList<SettingsData> results) {
							// A cancelled task means the list was rebuilt or the fragment
							// detached, so the result is dropped.
							if (loadTask.isCancelled() == true) {
								return;
							}

							if (isDetached() == true) {
								return;
							}

							if (getActivity() == null) {
								return;
							}

							// Status 1 with a positive count shows the results; status 1 with a
							// count of 0 shows the no-recommendation text; status 2 shows the
							// error text. Any other status keeps the loading flags set when the
							// request started, so the row keeps showing progress.
							if (status == 1) {
								if (categoryCount > 0) {
									// Copied into a new ArrayList<Object>, the element type the
									// carousel adapter takes.
									itemAdapter.setItems(new ArrayList<Object>(results));
									progressVisibility = View.GONE;
									listVisibility = View.VISIBLE;
									emptyVisibility = View.GONE;
								} else {
									progressVisibility = View.GONE;
									listVisibility = View.GONE;
									emptyVisibility = View.VISIBLE;
									emptyText = (String) getText(R.string.no_recommend);
								}
							} else if (status == 2) {
								progressVisibility = View.GONE;
								listVisibility = View.GONE;
								emptyVisibility = View.VISIBLE;
								emptyText = (String) getText(R.string.error_recommend);
							}

							// Looked up again because the list may have been rebuilt while the
							// request ran. A replaced section gets -1 and is skipped.
							final int indexOfSection = items.indexOf(RecommendSection.this);
							if (indexOfSection >= 0) {
								postToMainThread(new Runnable() {

									@Override
									public void run() {
										adapter.notifyItemChanged(indexOfSection);
									}
								});
							}
						}
					});
				}
			});
		}
	}

	/**
	 * One reserve ranking carousel for a genre. buildItems sets filter right after construction,
	 * before the first bind can trigger onEmpty.
	 */
	private class ReserveRankSection {
		RecommendListAdapter itemAdapter = null;
		/**
		 * The key is the genre label shown above the row (empty for the all-genres row); the value
		 * is the genre code sent with the request.
		 */
		KeyValue filter;
		String emptyMessage;
		AsyncRequestTask loadTask = null;
		Parcelable scrollState;
        /**
         * Set by the reserve spinner when the tuner type changes. The next bind clears it,
         * restores the placeholder and clears loadStarted, so onEmpty loads again with the new
         * type.
         */
        boolean reloadPending = false;
        boolean loadStarted = false;
		int progressVisibility = View.VISIBLE;
		int listVisibility = View.VISIBLE;
		int emptyVisibility = View.VISIBLE;

		ReserveRankSection() {
			itemAdapter = new RecommendListAdapter(getActivity(), ITEM_TYPE_RESERVE_RANK);

			ArrayList<Object> deviceList = new ArrayList<Object>();
			deviceList.add(new Flag(false));
			itemAdapter.setItems(deviceList);
			itemAdapter.setClickListener(RecommendFragment2.this);

			itemAdapter.setEmptyListener(new RecommendListAdapter.EmptyListener() {
				@Override
				public void onEmpty() {
					if (isDetached() == true) {
						return;
					}

					if (getActivity() == null) {
						return;
					}

					if (loadStarted == true) {
						return;
					}

					String channelCode = null;
					String recordState = null;

					// The tuner type comes from the reserve filter options at the saved preference
					// index. For example, index 3 gives OTDRECORDED_ONLY, which maps to
					// CHANNEL_OTD with VALUE_1. A value matching none of the branches leaves both
					// parameters null.
					String type = (String) reserveFilter.filter.options.get(AppPreferences.getRecommendTunerTypeIndex()).getValue();
					if (type != null) {
						if (type.equals("ALLRECORDED_ALL")) {
							channelCode = KatanaRankRequest.DEFAULT_CHTYPE;
							recordState = PlayRankRequest.DEFAULT_ISREC;
						} else if (type.equals("ALLRECORDED_ONLY")) {
							channelCode = KatanaRankRequest.DEFAULT_CHTYPE;
							recordState = PlayRankRequest.VALUE_1;
						} else if (type.equals("OTDRECORDED_ALL")) {
							channelCode = KatanaRankRequest.CHANNEL_OTD;
							recordState = PlayRankRequest.DEFAULT_ISREC;
						} else if (type.equals("OTDRECORDED_ONLY")) {
							channelCode = KatanaRankRequest.CHANNEL_OTD;
							recordState = PlayRankRequest.VALUE_1;
						} else if (type.equals("BSRECORDED_ALL")) {
							channelCode = KatanaRankRequest.CHANNEL_BS;
							recordState = PlayRankRequest.DEFAULT_ISREC;
						} else if (type.equals("BSRECORDED_ONLY")) {
							channelCode = KatanaRankRequest.CHANNEL_BS;
							recordState = PlayRankRequest.VALUE_1;
						}
					}

					String deviceId = null;
					DeviceSettings curDevice = DeviceHistory.getSelectedDevice();
					if (curDevice != null) {
						deviceId = curDevice.dlnaDevice.getDeviceId();
					}

					// The loading state is set before the post so the queued rebind shows it.
					progressVisibility = View.VISIBLE;
					listVisibility = View.VISIBLE;
					emptyVisibility = View.GONE;

                    loadStarted = true;

					final int indexOfSection = items.indexOf(ReserveRankSection.this);
					if (indexOfSection >= 0) {
						postToMainThread(new Runnable() {

							@Override
							public void run() {
								adapter.notifyItemChanged(indexOfSection);
							}
						});
					}

					// Sends this section's genre code with the channel and record values and the
					// page size of 50. The returned task is kept for cancellation.
					loadTask = contentLoader.requestReserveRank(channelCode, (String) filter.getValue(), recordState, pageSize, deviceId, new RequestManager.BackupCallback() {

						@Override
						public void onResponse(int status, String errorCode, String errorMessage, String errorDescription, int categoryCount, ArrayList<SettingsData> results) {
							if (isDetached() == true) {
								return;
							}

							if (getActivity() == null) {
								return;
							}

							if (loadTask.isCancelled() == true) {
								return;
							}

							// Same status handling as the recommend section, with ranking texts.
							// Status 1 with results shows them, status 1 with none or status 2
							// shows the empty view, and other statuses keep the loading state.
							if (status == 1) {
								if (categoryCount > 0) {
									itemAdapter.setItems(new ArrayList<Object>(results));
									progressVisibility = View.GONE;
									listVisibility = View.VISIBLE;
									emptyVisibility = View.GONE;
								} else {
									progressVisibility = View.GONE;
									listVisibility = View.GONE;
									emptyVisibility = View.VISIBLE;
									emptyMessage = (String)getText(R.string.no_ranking);
								}
							} else if (status == 2) {
								progressVisibility = View.GONE;
								listVisibility = View.GONE;
								emptyVisibility = View.VISIBLE;
								emptyMessage = (String)getText(R.string.error_ranking);
							}

							// Looked up again at response time; -1 after a rebuild skips the
							// notification.
							final int indexOfSection = items.indexOf(ReserveRankSection.this);
							if (indexOfSection >= 0) {
								postToMainThread(new Runnable() {

									@Override
									public void run() {
										adapter.notifyItemChanged(indexOfSection);
									}
								});
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Play ranking carousel. It follows ReserveRankSection but reads playFilter and its own
	 * preference index, and calls requestPlayRank.
	 */
	private class PlayRankSection {
		RecommendListAdapter itemAdapter = null;
		/**
		 * Label shown above the row (empty for all genres) and the genre code sent with the
		 * request.
		 */
		KeyValue genreFilter;
		String emptyMessage;
		Parcelable scrollState;
		AsyncRequestTask loadTask = null;
        boolean loadStarted = false;
        /**
         * Acts as this section's reload request: the play spinner sets it, and the next bind
         * clears it along with loadStarted and restores the placeholder, so onEmpty fetches again.
         */
        boolean loadFinished = false;
		int progressVisibility = View.VISIBLE;
		int listVisibility = View.VISIBLE;
		int emptyVisibility = View.VISIBLE;

		PlayRankSection() {
			itemAdapter = new RecommendListAdapter(getActivity(), ITEM_TYPE_PLAY_RANK);

			ArrayList<Object> deviceList = new ArrayList<Object>();
			deviceList.add(new Flag(false));
			itemAdapter.setItems(deviceList);
			itemAdapter.setClickListener(RecommendFragment2.this);

			itemAdapter.setEmptyListener(new RecommendListAdapter.EmptyListener() {
				@Override
				public void onEmpty() {
					if (isDetached() == true) {
						return;
					}

					if (getActivity() == null) {
						return;
					}

					if (loadStarted == true) {
						return;
					}

					String channelCode = null;
					String recordState = null;

					// Uses the play ranking preference index, kept separately from the reserve
					// one; the value-to-parameter mapping is the same.
					String type = (String) playFilter.filter.options.get(AppPreferences.getRecommendPlayrankTunerTypeIndex()).getValue();
					if (type != null) {
						if (type.equals("ALLRECORDED_ALL")) {
							channelCode = KatanaRankRequest.DEFAULT_CHTYPE;
							recordState = PlayRankRequest.DEFAULT_ISREC;
						} else if (type.equals("ALLRECORDED_ONLY")) {
							channelCode = KatanaRankRequest.DEFAULT_CHTYPE;
							recordState = PlayRankRequest.VALUE_1;
						} else if (type.equals("OTDRECORDED_ALL")) {
							channelCode = KatanaRankRequest.CHANNEL_OTD;
							recordState = PlayRankRequest.DEFAULT_ISREC;
						} else if (type.equals("OTDRECORDED_ONLY")) {
							channelCode = KatanaRankRequest.CHANNEL_OTD;
							recordState = PlayRankRequest.VALUE_1;
						} else if (type.equals("BSRECORDED_ALL")) {
							channelCode = KatanaRankRequest.CHANNEL_BS;
							recordState = PlayRankRequest.DEFAULT_ISREC;
						} else if (type.equals("BSRECORDED_ONLY")) {
							channelCode = KatanaRankRequest.CHANNEL_BS;
							recordState = PlayRankRequest.VALUE_1;
						}
					}

					String deviceId = null;
					DeviceSettings curDevice = DeviceHistory.getSelectedDevice();
					if (curDevice != null) {
						deviceId = curDevice.dlnaDevice.getDeviceId();
					}

					progressVisibility = View.VISIBLE;
					listVisibility = View.VISIBLE;
					emptyVisibility = View.GONE;

                    loadStarted = true;

					final int indexOfSection = items.indexOf(PlayRankSection.this);
					if (indexOfSection >= 0) {
						postToMainThread(new Runnable() {

							@Override
							public void run() {
								adapter.notifyItemChanged(indexOfSection);
							}
						});
					}

					// Sends the same parameters as the reserve ranking request, with genreFilter's
					// code; the task is kept for cancellation.
					loadTask = contentLoader.requestPlayRank(channelCode, (String) genreFilter.getValue(), recordState, pageSize, deviceId, new RequestManager.AlbumCallback() {

						@Override
						public void onResponse(int status, String errorCode, String errorMessage, String errorDescription, int categoryCount, ArrayList<SettingsData> results) {
							if (isDetached() == true) {
								return;
							}

							if (getActivity() == null) {
								return;
							}

							if (loadTask.isCancelled() == true) {
								return;
							}

							if (status == 1) {
								if (categoryCount > 0) {
									itemAdapter.setItems(new ArrayList<Object>(results));
									progressVisibility = View.GONE;
									listVisibility = View.VISIBLE;
									emptyVisibility = View.GONE;
								} else {
									progressVisibility = View.GONE;
									listVisibility = View.GONE;
									emptyVisibility = View.VISIBLE;
									emptyMessage = getString(R.string.no_ranking);
								}
							} else if (status == 2) {
								progressVisibility = View.GONE;
								listVisibility = View.GONE;
								emptyVisibility = View.VISIBLE;
								emptyMessage = getString(R.string.error_ranking);
							}

							// Looked up again at response time, since a rebuilt list no longer
							// contains this section.
							final int indexOfSectionFinal = items.indexOf(PlayRankSection.this);
							if (indexOfSectionFinal >= 0) {
								postToMainThread(new Runnable() {

									@Override
									public void run() {
										adapter.notifyItemChanged(indexOfSectionFinal);
									}
								});
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Options for a tuner-type spinner. selectedId is not a chosen option but the ranking the
	 * spinner drives: 0 for reserve, 1 for play, as read by bind and onItemSelected.
	 */
	private class SpinnerSetting {
		public ArrayList<KeyValue> options = new ArrayList<KeyValue>();
		public int selectedId;
	}

	/**
	 * List element for a spinner row: label fills its category text and filter supplies the
	 * options.
	 */
	private class CategoryFilter {
		String label;
		SpinnerSetting filter;
	}

	/*
	 * ---------------------------------------
	 * Life cycle methods
	 * ---------------------------------------
	 */

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// An activity that does not implement ContentHost leaves host null.
		if (activity instanceof ContentHost) {
			host = (ContentHost) activity;
		}
	}

	@Override
	public void onDetach() {
		// Requests still pending in any section are cancelled, so their callbacks find the task
		// cancelled. Items without a task are skipped.
		super.onDetach();

		host = null;

		for (Object item : items) {
			AsyncRequestTask requestTask = null;
			if (item instanceof RecommendSection) {
				if (((RecommendSection)item).loadTask == null) {
					continue;
				}
				requestTask = ((RecommendSection)item).loadTask;
			} else if (item instanceof PlayRankSection) {
				if (((PlayRankSection)item).loadTask == null) {
					continue;
				}
				requestTask = ((PlayRankSection)item).loadTask;

			} else if (item instanceof ReserveRankSection) {
				if (((ReserveRankSection)item).loadTask == null) {
					continue;
				}
				requestTask = ((ReserveRankSection)item).loadTask;
			} else {
				continue;
			}

			requestTask.requestCancel();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		// Super

		super.onCreate(icicle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Gets the shared managers, starts the thumbnail HTTP server, registers modeListener under
		// type 4 and selects the current device, all before building the views.
		contentLoader = RequestManager.getInstance();
		thumbnailManager = ThumbnailManager.getInstance();
		thumbnailManager.startHttpd();

		dlnaManager = DlnaSyncScheduler.getInstance();

		sessionManager = DeviceSessionManager.getInstance();
		if (sessionManager != null) {
			// This is null when no device is selected, and it is passed to selectDevice as is.
			DeviceSettings settings = DeviceHistory.getSelectedDevice();

			displayMode = 4;
			sessionManager.addStatusListener(displayMode, modeListener);

			sessionManager.selectDevice(ForDigaApplication.getInstance(), settings);
		}

		downloadManager = DownloadTaskManager.getInstance();
		connectionMonitor = RendererManager.getInstance();

		View view = inflater.inflate(R.layout.fragment_recommend_base, null);

		spaceView = inflater.inflate(R.layout.recommend_space, null);

		recyclerView = (RecyclerView) view.findViewById(R.id.recommend_base);
		// Rows stack vertically; each carousel row scrolls horizontally on its own.
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new RecommendAdapter(getActivity());
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(new LastItemFillDecoration());

		// Hides the header and footer while the list keeps moving down after a fling, and shows
		// them when it moves up. Plain drags are ignored because only the settling state counts.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			private boolean settling = false;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// 2: settling
				settling = newState == 2;
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				if (settling == false) {
					return;
				}

				// A dy of 0 changes nothing. The footer hides with animation; the header hides
				// directly.
				if (dy < 0) {
					listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
					listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
				} else if (dy > 0) {
					listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, false);
					listener.setElementVisibleAnimated(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
				}
			}
		});

		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
		// The user must pull 300 pixels before a refresh fires.
		swipeRefresh.setDistanceToTriggerSync(300);
		swipeRefresh.setColorSchemeResources(R.color.menu_blue1);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
		        // The indicator is turned off at once; progress then shows inside each rebuilt
		        // carousel.
		        if (swipeRefresh.isRefreshing()) {
		        	swipeRefresh.setRefreshing(false);
		        }

				// Starts a crawl for the selected device, if any, before the list is rebuilt.
				DeviceSettings curDevice = DeviceHistory.getSelectedDevice();
				if (curDevice != null) {
					String deviceId = curDevice.dlnaDevice.getDeviceId();
					CrawlManager.getInstance().start(deviceId);
				}

				reloadItems();
			}
		});
		swipeRefresh.setEnabled(true);

		// Set before attaching the scroll listener, because attachScrollListener returns early
		// while viewReady is false.
		viewReady = true;
		refreshScrollListener();

        // Items are built here only when the parent root fragment is visible and the list is still
        // empty. Otherwise setUserVisibleHint builds them once the page becomes visible.
        Fragment parent = getParentFragment();
        if (parent instanceof TvRecommendRootFragment) {
            boolean isTvRecommendVisible = ((TvRecommendRootFragment)parent).isUserVisible();
            if (isTvRecommendVisible == true) {
	            if (items.isEmpty() == true) {
	                // Populate initial set of items when the fragment is ready
	                buildItems();
	            }
	        }
        }

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Removing first avoids registering the same listener twice when it is still registered
		// from onCreateView.
		if (sessionManager != null) {
			sessionManager.removeStatusListener(modeListener);
			sessionManager.addStatusListener(4, modeListener);
		}

		// Action flags set while the fragment was away are cleared and consumed by one full
		// reload, but only when the page is visible and has a view.
		if (userVisible == true && viewReady == true && hasActionFlags() == true) {
			clearActionFlags();
			reloadItems();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (sessionManager != null) {
			// Between onStop and the next onStart, type changes are not recorded in displayMode.
			sessionManager.removeStatusListener(modeListener);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Carousels of the destroyed view are dropped so later listener updates do not reach them.
		carouselViews.clear();
	}

	/**
	 * Builds the items the first time the page becomes visible. The adapter is null if the view is
	 * not yet created; in that case the items are shown when onCreateView sets the adapter.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser == true && items.isEmpty() == true) {
			buildItems();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		userVisible = isVisibleToUser;
	}

	/*
	 * ---------------------------------------
	 * UI event callbacks
	 * ---------------------------------------
	 */

	@Override
	public void onItemClick(SettingsData data) {
		// Wraps the item's settings in an EventRecord and hands it to the host to open.
		EventRecord df = EventRecord.create(data.settings);
		host.onContentSelected(df);
	}

	/**
	 * Requests a thumbnail only when the session type is 1 or 3, no download is running and the
	 * renderer is not connected. Every other path, including an exception while building the
	 * request, marks the item updated instead. Results are applied on the main thread and only for
	 * the three carousel item types.
	 */
	@Override
	public void onRecordRequest(SettingsData data, final int position, final int viewType, final RecommendListAdapter adapter) {
		if (displayMode == 1 || displayMode == 3) {
			// Only when no download is running and nothing is streaming
			if (downloadManager.isDownloadInProgress() == false && connectionMonitor.isConnected() == false) {
				JSONObject tag = new JSONObject();
				try {
					final ContentInfo info = new ContentInfo();
					// If parsing or JSON building throws, the catch below marks the item as
					// updated.
					info.fromJson(data.settings.contentInfo.toString());

					// An empty id is sent when no device is selected.
					String deviceId = "";
					final DeviceSettings curDevice = DeviceHistory.getSelectedDevice();
					if (curDevice != null) {
						deviceId = curDevice.dlnaDevice.getDeviceId();
					}

					tag.put("deviceId16", deviceId);
					final JsonParams param = new JsonParams(tag.toString());

					// The thumbnail request waits until the DLNA scheduler is ready. A non-null
					// URL refreshes the item; a null one marks it updated.
					dlnaManager.runWhenReady(new Runnable() {
						@Override
						public void run() {
							thumbnailManager.requestThumbnail(info, param, new ThumbnailManager.ThumbnailCallback() {
								@Override
								public void onResult(String url, String statusCode, ContentInfo request, JsonParams device) {
									if (url != null) {
										postToMainThread(new Runnable() {
											@Override
											public void run() {
												if (viewType == ITEM_TYPE_RECOMMEND || viewType == ITEM_TYPE_RESERVE_RANK || viewType == ITEM_TYPE_PLAY_RANK) {
													adapter.notifyItemChanged(position);
												}
											}
										});
									} else {
										postToMainThread(new Runnable() {
											@Override
											public void run() {
												if (viewType == ITEM_TYPE_RECOMMEND || viewType == ITEM_TYPE_RESERVE_RANK || viewType == ITEM_TYPE_PLAY_RANK) {
													adapter.markItemUpdated(position);
												}
											}
										});
									}
								}
							});
						}
					});
				} catch (Exception e) {
					postToMainThread(new Runnable() {
						@Override
						public void run() {
							if (viewType == ITEM_TYPE_RECOMMEND || viewType == ITEM_TYPE_RESERVE_RANK || viewType == ITEM_TYPE_PLAY_RANK) {
								adapter.markItemUpdated(position);
							}
						}
					});
				}
			} else {
				postToMainThread(new Runnable() {
					@Override
					public void run() {
						if (viewType == ITEM_TYPE_RECOMMEND || viewType == ITEM_TYPE_RESERVE_RANK || viewType == ITEM_TYPE_PLAY_RANK) {
							adapter.markItemUpdated(position);
						}
					}
				});
			}
		} else {
			postToMainThread(new Runnable() {
				@Override
				public void run() {
					if (viewType == ITEM_TYPE_RECOMMEND || viewType == ITEM_TYPE_RESERVE_RANK || viewType == ITEM_TYPE_PLAY_RANK) {
						adapter.markItemUpdated(position);
					}
				}
			});
		}
	}

	@Override
	public void onDialogButton(String section, Dialog dialog, int event, Object dialogData) {
		// Any of the three standard buttons closes the dialog; other event codes leave it open.
		if (event == DialogInterface.BUTTON_POSITIVE || event == DialogInterface.BUTTON_NEGATIVE || event == DialogInterface.BUTTON_NEUTRAL) {
			dialog.dismiss();
		}
	}

	/**
	 * Creates a new main-looper Handler on each call. The runnable runs later, even when this is
	 * called from the main thread.
	 */
	private void postToMainThread(Runnable runner) {
		final Handler uiThread = new Handler(Looper.getMainLooper());
		uiThread.post(runner);
	}

	/*
	 * ---------------------------------------
	 * Other Helper Methods
	 * ---------------------------------------
	 */

	private void buildItems() {
		// Recommend

		items.add(getString(R.string.recommend_recommend));
		// Builds 18 items in a fixed order: recommend header at 0 and its carousel at 1, divider
		// at 2, reserve header at 3 and spinner at 4, reserve carousels at 5, 7 and 9 with white
		// space at 6 and 8, divider at 10, play header at 11 and spinner at 12, play carousels at
		// 13, 15 and 17 with white space at 14 and 16.
		items.add(new RecommendSection());
		items.add(new DividerItem());

		// Reserve Ranking
		items.add(getString(R.string.recommend_reserve_rank));

		// The saved tuner index points into this option order, so the preference index and this
		// list must keep the same order.
		SpinnerSetting options = new SpinnerSetting();
		// 0 marks this spinner as driving the reserve ranking.
		options.selectedId = 0;
		options.options.add(new KeyValue(getString(R.string.broadcast_type_td_and_bs_all), "ALLRECORDED_ALL"));
		options.options.add(new KeyValue(getString(R.string.broadcast_type_td_and_bs_record), "ALLRECORDED_ONLY"));
		options.options.add(new KeyValue(getString(R.string.broadcast_type_td_all), "OTDRECORDED_ALL"));
		options.options.add(new KeyValue(getString(R.string.broadcast_type_td_record), "OTDRECORDED_ONLY"));
		options.options.add(new KeyValue(getString(R.string.broadcast_type_bs_all), "BSRECORDED_ALL"));
		options.options.add(new KeyValue(getString(R.string.broadcast_type_bs_record), "BSRECORDED_ONLY"));

		reserveFilter = new CategoryFilter();
		reserveFilter.filter = options;
		reserveFilter.label = getString(R.string.all);
		items.add(reserveFilter);

		// Each section gets its filter right after construction. onEmpty reads it only later, when
		// the row binds.
		ReserveRankSection section1 = new ReserveRankSection();
		section1.filter = new KeyValue<>("", RankGenre.DEFAULT_GENRE);
		items.add(section1);
		items.add(new WhiteSpaceItem());

		ReserveRankSection section2 = new ReserveRankSection();
		section2.filter = new KeyValue<>(getString(R.string.genre_drama), RankGenre.GENRE_DRAMA);
		items.add(section2);
		items.add(new WhiteSpaceItem());

		ReserveRankSection section3 = new ReserveRankSection();
		section3.filter = new KeyValue<>(getString(R.string.genre_anime), RankGenre.GENRE_ANIME);
		items.add(section3);

		items.add(new DividerItem());

		// Play Ranking

		items.add(getString(R.string.recommend_play_rank));

		options = new SpinnerSetting();
		// 1 marks this spinner as driving the play ranking.
		options.selectedId = 1;
		options.options.add(new KeyValue(getString(R.string.broadcast_type_td_and_bs_all), "ALLRECORDED_ALL"));
		options.options.add(new KeyValue(getString(R.string.broadcast_type_td_and_bs_record), "ALLRECORDED_ONLY"));
		options.options.add(new KeyValue(getString(R.string.broadcast_type_td_all), "OTDRECORDED_ALL"));
		options.options.add(new KeyValue(getString(R.string.broadcast_type_td_record), "OTDRECORDED_ONLY"));
		options.options.add(new KeyValue(getString(R.string.broadcast_type_bs_all), "BSRECORDED_ALL"));
		options.options.add(new KeyValue(getString(R.string.broadcast_type_bs_record), "BSRECORDED_ONLY"));

		playFilter = new CategoryFilter();
		playFilter.filter = options;
		playFilter.label = getString(R.string.all);
		items.add(playFilter);

		PlayRankSection section4 = new PlayRankSection();
		section4.genreFilter = new KeyValue<>("", RankGenre.DEFAULT_GENRE);
		items.add(section4);
		items.add(new WhiteSpaceItem());

		PlayRankSection section5 = new PlayRankSection();
		section5.genreFilter = new KeyValue<>(getString(R.string.genre_drama), RankGenre.GENRE_DRAMA);
		items.add(section5);
		items.add(new WhiteSpaceItem());

		PlayRankSection section6 = new PlayRankSection();
		section6.genreFilter = new KeyValue<>(getString(R.string.genre_anime), RankGenre.GENRE_ANIME);
		items.add(section6);
	}

	/**
	 * Cancels every pending section request, removes all items with one range notification, then
	 * builds new sections and notifies their insertion. New sections start with loadStarted false,
	 * and late callbacks from the old ones no longer find their section in the list.
	 */
	private void reloadItems() {
		// Cancel all async tasks
		for (Object item : items) {
			AsyncRequestTask requestTask = null;
			if (item instanceof RecommendSection) {
				if (((RecommendSection)item).loadTask == null) {
					continue;
				}
				requestTask = ((RecommendSection)item).loadTask;
			} else if (item instanceof PlayRankSection) {
				if (((PlayRankSection)item).loadTask == null) {
					continue;
				}
				requestTask = ((PlayRankSection)item).loadTask;

			} else if (item instanceof ReserveRankSection) {
				if (((ReserveRankSection)item).loadTask == null) {
					continue;
				}
				requestTask = ((ReserveRankSection)item).loadTask;
			} else {
				continue;
			}

			requestTask.requestCancel();
		}

		// Removes indices items.size()-1 down to 0, for example 17 to 0 for a full list; the
		// footer row after them stays.
		adapter.removeRange(0, items.size());

        buildItems();
		// Reports the 18 rebuilt items as inserted at the top, ahead of the footer.
		adapter.notifyItemRangeInserted(0, items.size());
	}

	/**
	 * Left empty: hiding the page changes nothing here.
	 */
	public void onHidden() {

	}

	@Override
	public void onResumeFragment() {
		String deviceId = "";
		DeviceSettings curDevice = DeviceHistory.getSelectedDevice();
		if (curDevice != null) {
			deviceId = curDevice.dlnaDevice.getDeviceId();
		}

		// Sends the selected device id, or an empty string when none is selected.
		host.onDeviceRequested(deviceId, 1, "");
	}

	/**
	 * Rebuilds the whole list whenever data changes.
	 */
	public void onDataChanged() {
		reloadItems();
	}

	@Override
	public void onLeave() {
		// Uses the same one-time, flag-driven reload as onStart.
		if (userVisible == true && viewReady == true) {
			if (hasActionFlags() == true) {
				clearActionFlags();
				reloadItems();
			}
		}
	}

	/**
	 * Returns false until the view exists. The shared listener is cleared on every carousel
	 * created for the current view.
	 */
	public boolean setHorizontalScrollEnabled(boolean enabled) {
		if (viewReady == false) {
			return false;
		}

		scrollEnabled = enabled;

		scrollListener = null;
		for (CustomRecyclerView cView : carouselViews) {
			cView.setListener(scrollListener);
		}

		return true;
	}

	/**
	 * Gives every tracked carousel the host's current fragment when it implements
	 * ScrollStateListener. Returns true once the view exists, whether or not a listener was found.
	 * Carousels created later get the stored listener in their holder constructors.
	 */
	public boolean attachScrollListener() {
		if (viewReady == false) {
			return false;
		}

		if (host != null) {
			Fragment fragment = host.getCurrentFragment();
			if (fragment instanceof CustomRecyclerView.ScrollStateListener) {
				scrollListener = (CustomRecyclerView.ScrollStateListener) fragment;

				for (CustomRecyclerView cView : carouselViews) {
					cView.setListener(scrollListener);
				}
			}
		}
		return true;
	}

	/**
	 * Called from onCreateView once viewReady is set.
	 */
	private void refreshScrollListener() {
		attachScrollListener();
	}

	/*
	 * ---------------------------------------
	 * View type constants
	 * ---------------------------------------
	 */

	// View types of the recommend list

	private final static int VIEW_TYPE_CAROUSEL = 0;
	/**
	 * Row types of the outer list. getItemViewType maps item classes to them, and
	 * onCreateViewHolder inflates one layout per type; VIEW_TYPE_EMPTY_LAYOUT is the trailing
	 * footer.
	 */
	private final static int VIEW_TYPE_CATEGORY = 1;
	private final static int VIEW_TYPE_SPINNER = 2;
	private final static int VIEW_TYPE_EMPTY_LAYOUT = 4;
	private final static int VIEW_TYPE_CAROUSEL_RANK = 3;
	private final static int VIEW_TYPE_DEFAULT = 5;
	private final static int VIEW_TYPE_TV_RECOMMEND = 6;
	private final static int VIEW_TYPE_WHITE_SPACE = 7;

	// Item types of the carousel adapters
	private final static int ITEM_TYPE_RECOMMEND = 3;
	/**
	 * Item types passed to each carousel's RecommendListAdapter and checked again in
	 * onRecordRequest.
	 */
	private final static int ITEM_TYPE_RESERVE_RANK = 4;
	private final static int ITEM_TYPE_PLAY_RANK = 5;

	/*
	 * ---------------------------------------
	 * View storage classes
	 * ---------------------------------------
	 */

	private class CarouselViewHolder extends RecyclerView.ViewHolder {
		View itemView;
		TextView emptyText;
		CustomRecyclerView recyclerView;
		FrameLayout loadingView;
		FrameLayout emptyLayout;

		public CarouselViewHolder(View aView) {
			super(aView);
			itemView = aView;
			// The tag holds the recommend channel type preference, as read when the holder is
			// created.
			itemView.setTag(AppPreferences.getRecommendChannelType());
			recyclerView = (CustomRecyclerView) itemView.findViewById(R.id.recycler_view);
			recyclerView.setListener(scrollListener);
			// Every carousel created is kept in carouselViews until the view is destroyed, so
			// that later listener changes reach rows that have already been created.
			carouselViews.add(recyclerView);
			loadingView = (FrameLayout) itemView.findViewById(R.id.loading_progress);
			emptyLayout = (FrameLayout) itemView.findViewById(R.id.empty_layout);
			emptyText = (TextView)itemView.findViewById(R.id.empty_text);
			// Each carousel gets its own horizontal layout manager, whose state the bind saves
			// into the section.
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		}
	}

	/**
	 * Row for a reserve or play ranking carousel, with a sub-category label above the horizontal
	 * list.
	 */
	private class SubCategoryCarouselHolder extends RecyclerView.ViewHolder {
		View itemView;
		TextView emptyText;
		CustomRecyclerView recyclerView;
		FrameLayout container;
		TextView categoryText;
		LinearLayout subCategoryLayout;
		FrameLayout loadingView;
		FrameLayout emptyLayout;

		public SubCategoryCarouselHolder(View aView) {
			super(aView);
			itemView = aView;
			itemView.setTag(AppPreferences.getRecommendRankChannelType());
			container = (FrameLayout)itemView.findViewById(R.id.main_container);
			categoryText = (TextView) itemView.findViewById(R.id.category);
			subCategoryLayout = (LinearLayout)itemView.findViewById(R.id.sub_category);
			recyclerView = (CustomRecyclerView) itemView.findViewById(R.id.recycler_view);
			// Registered like the simple carousel so later listener changes reach it.
			recyclerView.setListener(scrollListener);
			carouselViews.add(recyclerView);
			loadingView = (FrameLayout) itemView.findViewById(R.id.loading_progress);
			emptyLayout = (FrameLayout) itemView.findViewById(R.id.empty_layout);
			emptyText = (TextView)itemView.findViewById(R.id.empty_text);
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		}
	}

	private class CategoryViewHolder extends RecyclerView.ViewHolder {
		View itemView;
		TextView descriptionText;

		public CategoryViewHolder(View aView) {
			super(aView);
			itemView = aView;
			descriptionText = (TextView) itemView.findViewById(R.id.top_description);
		}
	}

    private class SpaceViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        public SpaceViewHolder(View aView) {
            super(aView);
            itemView = aView;
        }
    }

	/**
	 * Spinner row. selectedType is copied from the item's selectedId on bind and decides which
	 * ranking a selection resets.
	 */
	private class SpinnerViewHolder extends RecyclerView.ViewHolder {
        int selectedType;
		View itemView;
		RecommendSettingSpinner spinner;

		public SpinnerViewHolder(View aView) {
			super(aView);
			itemView = aView;
			spinner = (RecommendSettingSpinner) itemView.findViewById(R.id.setting_spinner);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A selection equal to the saved index does nothing. This keeps the
                    // setSelection call in bind, which reports the saved position, from starting a
                    // reload.
                    if (selectedType == 0) {
                        if (AppPreferences.getRecommendTunerTypeIndex() != position) {
                            // Each reserve ranking section is set to loading, flagged for reload
                            // and has its request cancelled. notifyItemChanged then schedules the
                            // rebind that restores its placeholder.
                            for (int indexPos = 0; indexPos < items.size(); indexPos++) {
                                if (items.get(indexPos) instanceof ReserveRankSection) {
                                    ((ReserveRankSection) items.get(indexPos)).emptyVisibility = View.GONE;
                                    ((ReserveRankSection) items.get(indexPos)).progressVisibility = View.VISIBLE;
                                    ((ReserveRankSection) items.get(indexPos)).listVisibility = View.VISIBLE;
                                    ((ReserveRankSection) items.get(indexPos)).reloadPending = true;
                                    if (((ReserveRankSection) items.get(indexPos)).loadTask != null) {
									((ReserveRankSection) items.get(indexPos)).loadTask.requestCancel();
                                    }
									adapter.notifyItemChanged(indexPos);
                                }
                            }

                            // The new type and index are saved before the queued rebinds run, so
                            // the new onEmpty reads the new index. For example, moving from 0 to 4
                            // switches the requests to CHANNEL_BS with DEFAULT_ISREC.
                            AppPreferences.setRecommendTunerType((String)spinner.getOption(position).getValue());
							AppPreferences.setRecommendTunerTypeIndex(position);
                        }
                    } else if (selectedType == 1) {
                        // Same reset for play ranking sections, where loadFinished acts as the
                        // reload flag and the play preference index is compared and saved.
                        if (AppPreferences.getRecommendPlayrankTunerTypeIndex() != position) {
                            for (int indexPos = 0; indexPos < items.size(); indexPos++) {
                                if (items.get(indexPos) instanceof PlayRankSection) {
                                    ((PlayRankSection) items.get(indexPos)).emptyVisibility = View.GONE;
                                    ((PlayRankSection) items.get(indexPos)).progressVisibility = View.VISIBLE;
                                    ((PlayRankSection) items.get(indexPos)).listVisibility = View.VISIBLE;
                                    ((PlayRankSection) items.get(indexPos)).loadFinished = true;
                                    if (((PlayRankSection) items.get(indexPos)).loadTask != null) {
                                        ((PlayRankSection) items.get(indexPos)).loadTask.requestCancel();
                                    }
                                    adapter.notifyItemChanged(indexPos);
                                }
                            }

                            AppPreferences.setRecommendPlayrankTunerType((String)spinner.getOption(position).getValue());
							AppPreferences.setRecommendPlayrankTunerTypeIndex(position);
                        }
                    }
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

		}
	}

	/**
	 * Spinner row with a category label. Because it subclasses SpinnerViewHolder, bind must test
	 * for it first.
	 */
	private class SubCategorySpinnerHolder extends SpinnerViewHolder {
        /**
         * The field initializer runs after the base constructor has set itemView, so the lookup
         * finds the inflated view.
         */
        TextView categoryText = (TextView)itemView.findViewById(R.id.category);

		SubCategorySpinnerHolder(View aView) {
			super(aView);
		}
	}

    /**
     * Holder for the footer; bind leaves it untouched.
     */
    private class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View aView) {
            super(aView);
        }
    }

	/*
	 * ---------------------------------------
	 * Object Recycler View Adapter Implementation
	 * ---------------------------------------
	 */
	public class RecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * Used only to get the layout inflater in onCreateViewHolder.
		 */
		Context context = null;

        public RecommendAdapter(Context aContext) {
			super();
			this.context = aContext;
		}

		@Override
		public int getItemCount() {
			// One more than the item count, for the footer: 19 for the 18 built items, and 1 when
			// items is empty.
			return items.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			// Positions past the items, that is the footer, get the empty layout type. Strings are
			// headers, both ranking section classes share the rank carousel type, CategoryFilter
			// rows use the sub-category spinner layout, and unmatched classes fall back to
			// VIEW_TYPE_DEFAULT.
			if (items.size() <= position) {
				return VIEW_TYPE_EMPTY_LAYOUT;
			} else if (items.get(position) instanceof String) {
				return VIEW_TYPE_CATEGORY;
			} else if (items.get(position) instanceof RecommendSection) {
				return VIEW_TYPE_CAROUSEL;
			} else if (items.get(position) instanceof ReserveRankSection) {
				return VIEW_TYPE_CAROUSEL_RANK;
			} else if (items.get(position) instanceof PlayRankSection) {
				return VIEW_TYPE_CAROUSEL_RANK;
			} else if (items.get(position) instanceof SpinnerSetting) {
				return VIEW_TYPE_SPINNER;
			} else if (items.get(position) instanceof DividerItem) {
                return VIEW_TYPE_DEFAULT;
            } else if (items.get(position) instanceof CategoryFilter) {
                return VIEW_TYPE_TV_RECOMMEND;
            } else if (items.get(position) instanceof  WhiteSpaceItem) {
                return VIEW_TYPE_WHITE_SPACE;
            }

			return VIEW_TYPE_DEFAULT;
		}

		/**
		 * Inflates one layout per row type. Each carousel holder adds its list to carouselViews
		 * from its constructor.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RecyclerView.ViewHolder result = null;

			View view;

			if (viewType == VIEW_TYPE_CAROUSEL) {
				view = inflater.inflate(R.layout.recommend_simple_carousel, group, false);
				result = new CarouselViewHolder(view);
			} else if (viewType == VIEW_TYPE_CATEGORY) {
				view = inflater.inflate(R.layout.recommend_category, group, false);
				result = new CategoryViewHolder(view);
			} else if (viewType == VIEW_TYPE_SPINNER) {
				view = inflater.inflate(R.layout.recommend_two_spinner, group, false);
				result = new SpinnerViewHolder(view);
			} else if (viewType == VIEW_TYPE_DEFAULT) {
                // Inflated without a parent, unlike the other rows.
                view = inflater.inflate(R.layout.recommend_space, null);
                result = new SpaceViewHolder(view);
			} else if (viewType == VIEW_TYPE_WHITE_SPACE) {
                view = inflater.inflate(R.layout.recommend_white_space, group, false);
                result = new SpaceViewHolder(view);
            } else if (viewType == VIEW_TYPE_TV_RECOMMEND) {
                view = inflater.inflate(R.layout.recommend_subcategory_and_spinner, group, false);
                result = new SubCategorySpinnerHolder(view);
            } else if (viewType == VIEW_TYPE_CAROUSEL_RANK) {
				view = inflater.inflate(R.layout.recommend_subcategory_carousel, group, false);
				result = new SubCategoryCarouselHolder(view);
			} else {
                // The footer type reaches this branch and uses the single spaceView.
                result = new EmptyViewHolder(spaceView);
            }

			return result;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// SubCategorySpinnerHolder is tested before SpinnerViewHolder because it is a
			// subclass. Otherwise it would be bound as a plain spinner, and casting its
			// CategoryFilter item to SpinnerSetting would throw.
			if (holder instanceof EmptyViewHolder) {
				// Do nothing
				return;
			} else if (holder instanceof CategoryViewHolder) {
				CategoryViewHolder vh = (CategoryViewHolder) holder;
				String section = (String) items.get(position);
				vh.descriptionText.setText(section);
			} else if (holder instanceof CarouselViewHolder) {
				CarouselViewHolder viewHolder = (CarouselViewHolder) holder;
				final RecommendSection tag = (RecommendSection) items.get(position);

				viewHolder.emptyText.setText(tag.emptyText);
				viewHolder.recyclerView.setVisibility(tag.listVisibility);
				viewHolder.loadingView.setVisibility(tag.progressVisibility);
				viewHolder.emptyLayout.setVisibility(tag.emptyVisibility);

				// The section's own adapter is attached on each bind, so a recycled row switches
				// to this section's data.
				viewHolder.recyclerView.setAdapter(tag.itemAdapter);
				// Cleared because a recycled row would otherwise keep listeners that save state
				// into another section.
				viewHolder.recyclerView.clearOnScrollListeners();

				viewHolder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
						super.onScrollStateChanged(recyclerView, newState);
						// 0: idle
						if(newState == 0){
							tag.scrollState = recyclerView.getLayoutManager().onSaveInstanceState();
						}
					}

				});


				// Restores the position saved when this section last went idle; the state is null
				// until the first save.
				viewHolder.recyclerView.getLayoutManager().onRestoreInstanceState(tag.scrollState);
			} else if (holder instanceof SubCategorySpinnerHolder) {
				SubCategorySpinnerHolder viewHolder = (SubCategorySpinnerHolder) holder;

				CategoryFilter settings = (CategoryFilter) items.get(position);
				// selectedType tells onItemSelected which preference and which sections a change
				// affects.
				viewHolder.selectedType = settings.filter.selectedId;
				viewHolder.spinner.setArray(settings.filter.options);
				int selectedIndex = 0;
				// The selection comes from the saved preference index of the matching ranking, not
				// from the item.
				if (settings.filter.selectedId == 0) {
					selectedIndex = AppPreferences.getRecommendTunerTypeIndex();
					AppPreferences.getRecommendRecordStateIndex();
				} else if (settings.filter.selectedId == 1) {
					selectedIndex = AppPreferences.getRecommendPlayrankTunerTypeIndex();
					AppPreferences.getRecommendPlayrankRecordStateIndex();
				}

				viewHolder.spinner.setSelection(selectedIndex);
				viewHolder.categoryText.setText(settings.label);
			} else if (holder instanceof SpinnerViewHolder) {
				SpinnerViewHolder viewHolder = (SpinnerViewHolder) holder;

                SpinnerSetting setting = (SpinnerSetting) items.get(position);
                viewHolder.selectedType = setting.selectedId;
				viewHolder.spinner.setArray(setting.options);
                int selectedIndex = 0;
                if (setting.selectedId == 0) {
                    selectedIndex = AppPreferences.getRecommendTunerTypeIndex();
                    AppPreferences.getRecommendRecordStateIndex();
                } else if (setting.selectedId == 1) {
                    selectedIndex = AppPreferences.getRecommendPlayrankTunerTypeIndex();
                    AppPreferences.getRecommendPlayrankRecordStateIndex();
                }
				viewHolder.spinner.setSelection(selectedIndex);
			}  else if (holder instanceof SubCategoryCarouselHolder) {
				SubCategoryCarouselHolder viewHolder = (SubCategoryCarouselHolder) holder;
				// Applies scrollEnabled as stored by setHorizontalScrollEnabled.
				viewHolder.recyclerView.setDisableScrollHorizontally(scrollEnabled);

				if (items.get(position) instanceof ReserveRankSection) {
					final ReserveRankSection tag = (ReserveRankSection) items.get(position);

					viewHolder.container.setVisibility(tag.listVisibility);
					viewHolder.loadingView.setVisibility(tag.progressVisibility);
					viewHolder.emptyLayout.setVisibility(tag.emptyVisibility);

					viewHolder.emptyText.setText(tag.emptyMessage);
					// A non-empty genre label shows the sub-category line; the all-genres row
					// hides it.
					if (tag.filter.getKey().equals("") == false) {
						viewHolder.subCategoryLayout.setVisibility(View.VISIBLE);
						viewHolder.categoryText.setText(tag.filter.getKey());
					} else {
						viewHolder.subCategoryLayout.setVisibility(View.GONE);
					}

                    // A pending reload restores the single placeholder and clears loadStarted
                    // before the adapter is attached, so the adapter's onEmpty can start the new
                    // request.
                    if (tag.reloadPending == true) {
                        tag.reloadPending = false;
                        tag.loadStarted = false;
                        ArrayList<Object> devices = new ArrayList<Object>();
                        devices.add(new Flag(false));
                        tag.itemAdapter.setItems(devices);
                    }

					viewHolder.recyclerView.setAdapter(tag.itemAdapter);
					viewHolder.recyclerView.clearOnScrollListeners();

					viewHolder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
							super.onScrollStateChanged(recyclerView, newState);
							// 0: idle
							if(newState == 0){
								tag.scrollState = recyclerView.getLayoutManager().onSaveInstanceState();
							}
						}

					});


					viewHolder.recyclerView.getLayoutManager().onRestoreInstanceState(tag.scrollState);

				} else if (items.get(position) instanceof PlayRankSection) {
					final PlayRankSection tag = (PlayRankSection) items.get(position);

					viewHolder.container.setVisibility(tag.listVisibility);
                    viewHolder.loadingView.setVisibility(tag.progressVisibility);
					viewHolder.emptyLayout.setVisibility(tag.emptyVisibility);

					viewHolder.emptyText.setText(tag.emptyMessage);
					if (tag.genreFilter.getKey().equals("") == false) {
						viewHolder.subCategoryLayout.setVisibility(View.VISIBLE);
						viewHolder.categoryText.setText(tag.genreFilter.getKey());
					} else {
						viewHolder.subCategoryLayout.setVisibility(View.GONE);
					}

					// Same reset for play sections, driven by loadFinished.
					if (tag.loadFinished == true) {
						tag.loadFinished = false;
                        tag.loadStarted = false;
						ArrayList<Object> devices = new ArrayList<Object>();
						devices.add(new Flag(false));
						tag.itemAdapter.setItems(devices);
					}

					viewHolder.recyclerView.setAdapter(tag.itemAdapter);
					viewHolder.recyclerView.clearOnScrollListeners();

					viewHolder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
							super.onScrollStateChanged(recyclerView, newState);
							// 0: idle
							if(newState == 0){
								tag.scrollState = recyclerView.getLayoutManager().onSaveInstanceState();
							}
						}

					});


					viewHolder.recyclerView.getLayoutManager().onRestoreInstanceState(tag.scrollState);

				}
			}
		}

		/**
		 * Removes from the end so the remaining indices stay valid, then sends one range
		 * notification for the same span.
		 */
		public void removeRange(int start, int size) {
			for (int i = start + size - 1; i >= start; i--) {
				items.remove(i);
			}
			notifyItemRangeRemoved(start, size);
		}
	}

	/*
	 * ---------------------------------------
	 * Device Selection Methods
	 * ---------------------------------------
	 */

	private DeviceSessionManager.StatusListener modeListener = new DeviceSessionManager.StatusListener() {
		// Only the type is kept, for onRecordRequest to read. The listener is registered in
		// onCreateView and onStart and removed in onStop.
		@Override
		public void onStatusChanged(int type, String id, int currentStatus) {
			displayMode = type;
		}
	};

}
