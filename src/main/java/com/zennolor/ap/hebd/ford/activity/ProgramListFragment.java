package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.model.Catalog;
import com.zennolor.ap.hebd.ford.model.ChannelInfo;
import com.zennolor.ap.hebd.ford.data.EventList;
import com.zennolor.ap.hebd.ford.model.ProgramEntry;
import com.zennolor.ap.hebd.ford.data.StatusList;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.ProgramSearchRequest;
import com.zennolor.ap.hebd.ford.api2.RecordingListRequest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.DeleteDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.FloatingButton;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.OkCancelDialog;
import com.zennolor.dokodemodiga.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ProgramListFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {

	/**
	 * Fades the overlay view out once the timer fires.
	 */
	class FadeOutTask extends TimerTask {
		@Override
		public void run() {
			// This run() executes on the Timer thread, so the animator is built and started
			// through uiHandler, which is bound to the thread that constructed the fragment.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Kept in a field so the running fade can be reached while it plays; each
					// timer firing replaces it with a new animator.
					fadeAnimator = ObjectAnimator.ofFloat(fadeView, "alpha", 1.0F, 0.0F).setDuration(200L);
					fadeAnimator.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationCancel(Animator animator) {}

						@Override
						public void onAnimationEnd(Animator animator) {
							// The view is hidden only after the fade ends, so it stays visible and
							// clickable for the 200 ms fade; an ObjectAnimator also calls
							// onAnimationEnd after cancel, so a cancelled fade still ends GONE.
							fadeView.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animator animator) {}

						@Override
						public void onAnimationStart(Animator animator) {}
					});
					fadeAnimator.start();
				}
			});
		}
	}

	/**
	 * The flag is forwarded unchanged to the analytics tab event along with the current tab index.
	 */
	private class TabEventTask extends TimerTask {
		private boolean flag = false;

		public TabEventTask(boolean flag) {
			this.flag = flag;
		}

		@Override
		public void run() {
			// Runs on the Timer thread after a delay; the check skips the analytics event and tab
			// refresh once the fragment is inactive or before tabHost is set.
			if (isActive() && tabHost != null) {
				AnalyticsTracker.getInstance().sendTabEvent(flag, tabHost.getCurrentTab());
				updateTabs(true);
			}
		}
	}

	private class ChannelItem {
		ChannelInfo channel;
	}

	private interface TextCallback {
		void onText(String text);
	}

	/**
	 * Holds the child views of a scene row so binding does not repeat findViewById.
	 */
	private class SceneViewHolder extends RecyclerView.ViewHolder {
		public LinearLayout layout;
		public TextView extraInfo;
		public TextView sceneName;
		public TextView title;
		public TextView service;

		public SceneViewHolder(View view) {
			super(view);
			layout = (LinearLayout) view.findViewById(R.id.linearLayout);
			extraInfo = (TextView) view.findViewById(R.id.program_extrainfo);
			sceneName = (TextView) view.findViewById(R.id.program_scene_name);
			title = (TextView) view.findViewById(R.id.program_title);
			service = (TextView) view.findViewById(R.id.program_service);
		}
	}

	private class ThumbnailViewHolder extends RecyclerView.ViewHolder {
		public ImageView imageView;
		public FrameLayout loadingFrame;

		public ThumbnailViewHolder(View view) {
			super(view);
			imageView = (ImageView) view.findViewById(R.id.imageView);
			loadingFrame = (FrameLayout) view.findViewById(R.id.program_loading);
		}
	}

	/**
	 * Callbacks through which the host reacts to list, recording, selection and loading changes in
	 * this fragment.
	 */
	public interface ProgramListListener {
		void onUpdate();

		void onRecordRequested(int reqId, int mode, int flags, JsonParams jsonParams, ContentInfo cdsObject);

		void onRecordingUpdated(EventList.EventRecord eventRecord);

		void onDeviceSelected(ContentInfo cdsDevice);

		void onEntryAction(ContentInfo contentInfo, JsonParams jsonParams, int i);

		void setEditMode(boolean isEdit);

		void showConfirmDialog(boolean removeTran, String message, String tag, Runnable runnable);

		boolean onTouch2(MotionEvent motionEvent);

		void setSelectionMode(boolean isSelect);

		void setLoading(boolean isLoading);

		void onListReset();
	}
	private static int maxSjisBytes = 511;
	/**
	 * Static, so it is shared by every instance of this fragment.
	 */
	private static boolean sSkipRefresh;
	private LinearLayout searchHistoryArea;
	private TextView eraseButton;
	private RelativeLayout searchLayout;
	private RelativeLayout conditionLayout;
	private RelativeLayout historyLayout;
	private TableLayout allrecChannelSearchCondition;
	private TableLayout sceneChannelSearchCondition;
	private TableLayout allrecRecSearchCondition;
	private TableLayout pgmSearchCondition;
	private TableLayout sceneRecSearchCondition;
	private EditText searchEditText;
	private String[] choiceLabels;
	private String[] choiceValues;
	private Timer tabTimer;
	private TabHost tabHost;
	private TabWidget tabWidget;
	private RelativeLayout headerLayout;
	private RelativeLayout footerLayout;
	private RelativeLayout bottomPanel;
	private ForDigaApplication app = null;
	private RendererManager rendererManager = null;
	private RequestManager requestManager = null;
	private DownloadTaskManager downloadManager = null;
	private TransactionMonitor transactionMonitor = null;
	private boolean isLoading = false;
	private boolean isEditMode = false;
	private boolean isFirstLoad = true;
	private boolean isSearching = false;
	private boolean isRefreshing = false;
	private boolean isSelectMode = false;
	private boolean isPaused = false;
	private JsonParams jsonParams = null;
	private float smallTextSize = 13.0F;
	private float largeTextSize = 14.0F;
	private AlertDialog confirmDialog = null;
	private AlertDialog confirmDialog2 = null;
	private final String initialValue;
	private FloatingButton floatingButton;
	private Timer fadeTimer;
	private Handler handler;
	private RelativeLayout overlayLayout;
	private FrameLayout fadeView;
	private TextView messageText;
	private ImageView iconImage;
	private ImageView closeImage;
	private int scrollPosition;
	private AsyncRequestTask listTask;
	private BackgroundHandler backgroundHandler;
	private FrameLayout loadingFrame;
	private RecyclerView recyclerView;
	private TextView emptyText;
	private SwipeRefreshLayout swipeRefreshLayout;
	private ProgramAdapter programAdapter;
	private RecordingAdapter recordingAdapter;
	private SceneResultAdapter sceneResultAdapter;
	private ImageView scrollTopButton;
	private final int pageSize;
	private ArrayList<ProgramEntry> programEntries;
	private ArrayList<StatusList.StatusInfo> programs;
	private ArrayList<StatusList.StatusInfo> selectedItems;
	private ArrayList<ChannelItem> channelItems;
	private OkCancelDialog okCancelDialog;
	private OkCancelDialog okCancelDialog2;
	/**
	 * Weak references let list items be collected while downloads are still reporting progress;
	 * readers must handle get() returning null.
	 */
	private ArrayList<WeakReference<StatusList.StatusInfo>> downloadItems;
	private WeakReference<StatusList.StatusInfo> selectedItem;
	private RelativeLayout errorLayout;
	private ImageView clearButton;
	private Button searchButton;
	private View dimView;
	private FrameLayout conditionFrame;
	private LinearLayout conditionArea;
	private Spinner spinner;
	private Button okButton;
	private String searchWord;
	private String searchTarget;
	private String searchType;
	private String broadcastType;
	private String viewStatus;
	private String autoReservation;
	private String genre;
	private String sortOrder;
	private String searchPeriod;
	private String channel;
	private int searchCount;
	private int searchOffset;
	private int searchTotal;
	private final int maxResults;
	private ArrayList<Catalog> catalogs;
	private String recSearchWord;
	private String recViewStatus;
	private String recAutoReservation;
	private String recPage;
	private String recGenre;
	private String recTitle;
	private String recSortKey;
	private String recSortOrder;
	private String recFilter;
	private int recCount;
	private int recOffset;
	private int recTotal;
	private ArrayList<String> searchWords;
	private RecyclerView searchWordList;
	private SearchWordAdapter searchWordAdapter;
	private final int wordListLimit;
	private final int retryCount;
	private final int scrollThreshold;
	private ArrayList<Integer> selectedPositions;
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
	private ObjectAnimator fadeAnimator;
	private ProgramListListener listener;
	private AsyncRequestTask searchTask;
	private AsyncRequestTask detailTask;
	private RequestManager.ListCallback listCallback;
	private RequestManager.DetailCallback detailCallback;
	private final String keyStatus;
	private final String keyErrorCode;
	private final String keyErrorMsg;
	private final String keyTranId;
	private final String keyJob;
	private final String keyRecord;
	private final String keyResult;
	private final String resultOk;
	private final String resultNg;
	private final String errorCode090;
	private final String keyProgress;
	private final String progressZero;
	private final String progressFull;
	private long lastClickTime;
	private AlertDialog progressDialog;
	private DownloadTaskManager.ProgressListener downloadListener;
	/**
	 * Package-private and locked on itself in onStatusChanged.
	 */
	ArrayList<WeakReference<StatusList.StatusInfo>> pendingItems;
	private TransactionMonitor.TransactionListener transactionListener;
	private int[] searchSelections;
	private int[] savedSearchSelections;
	private int[] recSelections;
	private int[] savedRecSelections;
	private int[] sceneSelections;
	private String[] searchValues;
	private String[] savedSearchValues;
	private String[] recValues;
	private String[] savedRecValues;
	private int[][] recLabelIds;
	private int[][] recDefaultIds;
	private int[][] recButtonIds;
	private int[][] sceneLabelIds;
	private int[][] sceneDefaultIds;
	private int[][] sceneButtonIds;
	private int[][] searchLabelIds;
	private int[][] searchDefaultIds;
	private int[][] searchButtonIds;
	private int currentTab;
	private int currentListType;
	private Handler uiHandler;
	private DeleteDialogFragment deleteDialog;
	private int grayColor;
	private int whiteColor;

	public ProgramListFragment() {
		initialValue = "0";
		floatingButton = null;
		fadeTimer = null;
		handler = new Handler();
		overlayLayout = null;
		fadeView = null;
		messageText = null;
		iconImage = null;
		closeImage = null;
		scrollPosition = 0;
		listTask = null;
		backgroundHandler = null;
		loadingFrame = null;
		recyclerView = null;
		emptyText = null;
		swipeRefreshLayout = null;
		programAdapter = null;
		recordingAdapter = null;
		sceneResultAdapter = null;
		scrollTopButton = null;
		pageSize = 50;
		programEntries = new ArrayList<>();
		programs = new ArrayList<>();
		selectedItems = new ArrayList<>();
		channelItems = null;
		okCancelDialog = null;
		okCancelDialog2 = null;
		downloadItems = new ArrayList<>();
		// Starts as a reference to null rather than a null field, so get() can be called without a
		// null check on the reference.
		selectedItem = new WeakReference<>(null);
		errorLayout = null;
		clearButton = null;
		searchButton = null;
		dimView = null;
		conditionFrame = null;
		conditionArea = null;
		spinner = null;
		okButton = null;
		searchWord = "";
		searchTarget = ProgramSearchRequest.DEFAULT_TARGET;
		searchType = ProgramSearchRequest.DEFAULT_TYPE;
		broadcastType = ProgramSearchRequest.DEFAULT_BROADCAST;
		viewStatus = ProgramSearchRequest.DEFAULT_VIEW;
		autoReservation = ProgramSearchRequest.DEFAULT_RESERVATION;
		genre = ProgramSearchRequest.DEFAULT_GENRE;
		sortOrder = ProgramSearchRequest.DEFAULT_ORDER;
		searchPeriod = ProgramSearchRequest.DEFAULT_PERIOD;
		channel = ProgramSearchRequest.DEFAULT_CHANNEL;
		searchCount = 0;
		searchOffset = 0;
		searchTotal = 0;
		maxResults = 300;
		catalogs = new ArrayList<>();
		recSearchWord = "";
		recViewStatus = "0";
		recAutoReservation = "0";
		recPage = "1";
		recGenre = "";
		recTitle = "";
		recSortKey = RecordingListRequest.dateSortKey;
		recSortOrder = RecordingListRequest.descOrder;
		recFilter = RecordingListRequest.allFilter;
		recCount = 0;
		recOffset = 0;
		recTotal = 0;
		searchWords = new ArrayList<>();
		searchWordList = null;
		searchWordAdapter = null;
		wordListLimit = 30;
		retryCount = 3;
		scrollThreshold = 50;
		selectedPositions = new ArrayList<>();
		globalLayoutListener = null;
		fadeAnimator = null;
		listener = null;
		searchTask = null;
		detailTask = null;
		listCallback = null;
		detailCallback = null;
		keyStatus = "status";
		keyErrorCode = "error_code";
		keyErrorMsg = "error_msg";
		keyTranId = "tranId";
		keyJob = "job";
		keyRecord = "record";
		keyResult = "result";
		resultOk = "OK";
		resultNg = "NG";
		errorCode090 = "090";
		keyProgress = "progress";
		progressZero = "0%";
		progressFull = "100%";
		lastClickTime = 0L;
		progressDialog = null;
		downloadListener = new DownloadTaskManager.ProgressListener() {
			@Override
			public void onProgress(int id, ContentInfo content, int state, int progress, String message) {
				// Progress can arrive after the fragment is detached or when nothing is tracked;
				// both return before touching the adapter.
				if (isDetached()) {
					return;
				}
				if (downloadItems.size() == 0) {
					return;
				}
				for (int i = 0; i < downloadItems.size(); i++) {
					try {
						// Entries are weak references, so items already collected come back null
						// and are passed over.
						StatusList.StatusInfo item = downloadItems.get(i).get();
						if (item != null && item.downloadId == id) {
							item.downloadState = state;
							item.progress = progress;
							item.message = message;
							// The item's fields are updated before the visibility check, so an
							// item scrolled out of view still carries the latest state when
							// rebound. States 3, 6 and 4 also drop it from the selection.
							if (state == 3 || state == 6 || state == 4) {
								removeFromSelection(item);
							}
							int position = programAdapter.indexOf(item);
							if (position >= 0) {
								programAdapter.notifyItemChanged(position);
								return;
							}
							// Returns after the first item with this downloadId, whether or not
							// the adapter holds it.
							return;
						}
					} catch (Exception e) {}
				}
			}
		};
		pendingItems = new ArrayList<>();
		// Keeps the error bar and pending items in step with transaction results from
		// TransactionMonitor.
		transactionListener = new TransactionMonitor.TransactionListener() {
			@Override
			public void onFinished(String tranId) {
				// Hides the bar only when its tag, set in onStatusChanged to the tranId of the
				// shown message, matches the finished transaction, so finishing an unrelated
				// transaction leaves the message up.
				if (errorLayout.isShown()) {
					try {
						String tag = (String) errorLayout.getTag();
						if (tag != null && tag.equals(tranId)) {
							animateHide(errorLayout);
						}
					} catch (Exception e) {}
				}
			}

			@Override
			public void onStatusChanged(ArrayList<TransactionMonitor.Status> list) {
				// pendingItems is guarded by its own monitor here; any other code that adds or
				// removes entries should lock the same list.
				synchronized (pendingItems) {
					int shown = 0;
					for (int i = 0; i < list.size(); i++) {
						TransactionMonitor.Status status = list.get(i);
						// Statuses already marked handled are skipped entirely: they neither show
						// an error nor resolve a pending item.
						if (!status.handled) {
							if (status.errorMessage != null) {
								// Only the first error message is written into the error bar
								if (shown == 0) {
									((TextView) errorLayout.findViewById(R.id.error_text))
											.setText(status.errorMessage);
									errorLayout.setTag(status.tranId);
									shown = 1;
								}
								// Any unhandled error re-shows the bar, but its text and tag stay
								// with the first error in this batch.
								if (!errorLayout.isShown()) {
									animateShow(errorLayout);
								}
							}
							for (int j = 0; j < pendingItems.size(); j++) {
								try {
									StatusList.StatusInfo item = pendingItems.get(j).get();
									// A pending item matches a status by tranId, and only the
									// first match is resolved per status; the break right after
									// remove(j) also keeps the shifted indexes from being walked.
									if (item != null && item.content.tranId.equals(status.tranId)) {
										int position;
										// For job "031", the item gets the record id from the
										// status whatever the result; for "030", the item changes
										// only on a result other than "OK". Any matched item
										// leaves pendingItems, even for another job, and clearing
										// tranId stops later statuses from matching it.
										if (status.job.equals("031")) {
											if (!status.result.equals("OK")) {
												item.hasError = true;
											}
											item.content.tranId = "";
											item.content.jobId = "";
											item.content.recordId = status.record;
											position = programAdapter.indexOf(item);
											if (position >= 0) {
												programAdapter.notifyItemChanged(position);
											}
										} else if (status.job.equals("030") && !status.result.equals("OK")) {
											item.hasError = true;
											item.content.tranId = "";
											item.content.jobId = "";
											position = programAdapter.indexOf(item);
											if (position >= 0) {
												programAdapter.notifyItemChanged(position);
											}
										}
										pendingItems.remove(j);
										break;
									}
								} catch (Exception e) {}
							}
						}
					}
				}
			}
		};
		// Seven slots, one per entry of searchValues; both the working and saved arrays start at
		// index 0 and at the ProgramSearchRequest defaults.
		searchSelections = new int[]{0, 0, 0, 0, 0, 0, 0};
		savedSearchSelections = new int[]{0, 0, 0, 0, 0, 0, 0};
		recSelections = new int[]{0, 0, 0, 0, 0};
		savedRecSelections = new int[]{0, 0, 0, 0, 0};
		sceneSelections = new int[]{0, 0};
		searchValues = new String[]{ProgramSearchRequest.DEFAULT_TYPE, ProgramSearchRequest.DEFAULT_VIEW,
				ProgramSearchRequest.DEFAULT_RESERVATION, ProgramSearchRequest.DEFAULT_GENRE,
				ProgramSearchRequest.DEFAULT_ORDER, ProgramSearchRequest.DEFAULT_PERIOD,
				ProgramSearchRequest.DEFAULT_CHANNEL};
		savedSearchValues = new String[]{ProgramSearchRequest.DEFAULT_TYPE, ProgramSearchRequest.DEFAULT_VIEW,
				ProgramSearchRequest.DEFAULT_RESERVATION, ProgramSearchRequest.DEFAULT_GENRE,
				ProgramSearchRequest.DEFAULT_ORDER, ProgramSearchRequest.DEFAULT_PERIOD,
				ProgramSearchRequest.DEFAULT_CHANNEL};
		recValues = new String[]{"0", "1", "", ""};
		savedRecValues = new String[]{"0", "1", "", ""};
		// The rec tables are indexed alike: recLabelIds[r][c], recDefaultIds[r][c] and
		// recButtonIds[r][c] describe the same button, 3 rows of 2 giving buttons 1 to 6.
		recLabelIds = new int[][]{{R.string.search_type, R.string.broadcast_type},
				{R.string.view_unview, R.string.auto_reservation},
				{R.string.genre, R.string.search_order}};
		recDefaultIds = new int[][]{{R.string.program_name, R.string.all},
				{R.string.all, R.string.all},
				{R.string.all, R.string.date_desc}};
		recButtonIds = new int[][]{{R.id.reclist_search_conditions_button_1,
				R.id.reclist_search_conditions_button_2},
				{R.id.reclist_search_conditions_button_3,
				R.id.reclist_search_conditions_button_4},
				{R.id.reclist_search_conditions_button_5,
				R.id.reclist_search_conditions_button_6}};
		// The scene condition is a single row of two and reuses the ids of buttons 1 and 2 from
		// the rec layout.
		sceneLabelIds = new int[][]{{R.string.broadcast_type, R.string.genre}};
		sceneDefaultIds = new int[][]{{R.string.all, R.string.all}};
		sceneButtonIds = new int[][]{{R.id.reclist_search_conditions_button_1,
				R.id.reclist_search_conditions_button_2}};
		searchLabelIds = new int[][]{{R.string.search_target, R.string.search_period},
				{R.string.search_type, R.string.genre}};
		searchDefaultIds = new int[][]{{R.string.program, R.string.oneweek},
				{R.string.all, R.string.all}};
		searchButtonIds = new int[][]{{R.id.reclist_search_conditions_button_1,
				R.id.reclist_search_conditions_button_2},
				{R.id.reclist_search_conditions_button_3,
				R.id.reclist_search_conditions_button_4},
				{R.id.reclist_search_conditions_button_5,
				R.id.reclist_search_conditions_button_6}};
		currentTab = 0;
		currentListType = 0;
		// A Handler built with no Looper argument binds to the constructing thread's Looper and
		// throws if that thread has none, so this fragment must be constructed on a thread with a
		// Looper.
		uiHandler = new Handler();
		deleteDialog = null;
		// Colors are resolved from the application context so the constructor does not need an
		// attached Activity.
		app = ForDigaApplication.getInstance();
		grayColor = ContextCompat.getColor(app, R.color.menu_gray);
		whiteColor = ContextCompat.getColor(app, R.color.white);
	}

	/**
	 * All five tables must already be set, since each is dereferenced without a null check.
	 */
	private void clearConditionTables() {
		allrecChannelSearchCondition.removeAllViews();
		sceneChannelSearchCondition.removeAllViews();
		allrecRecSearchCondition.removeAllViews();
		pgmSearchCondition.removeAllViews();
		sceneRecSearchCondition.removeAllViews();
	}
}
