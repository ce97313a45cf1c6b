package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.ProgramSearchRequest;
import com.zennolor.ap.hebd.ford.api2.RecordingListRequest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TakeoutListClient;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.data.status.StatusInfo;
import com.zennolor.ap.hebd.ford.dlna.upnp.SearchDeviceResult;
import com.zennolor.ap.hebd.ford.download.DownloadRecord;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.model.Catalog;
import com.zennolor.ap.hebd.ford.model.ChannelInfo;
import com.zennolor.ap.hebd.ford.model.ProgramEntry;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.model.Session;
import com.zennolor.ap.hebd.ford.model2.EventRecord;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.DeleteDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.FloatingButton;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.HtmlDialogBuilder;
import com.zennolor.ap.hebd.ford.ui.utility.LastItemFillDecoration;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.OkCancelDialog;
import com.zennolor.ap.hebd.ford.ui.utility.RecordModeDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.TabBadgeWidget;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * 番組一覧サブ画面
 *
 * Lists programs in tabs and offers actions for each entry. Tab 0 pages through performSearch and
 * tabs 1 and 2 page through loadRecordings. Scene mode swaps in a separate result list and
 * suppresses loading frames, paging and recording updates. Shows the search results for one
 * device and lets the user pick rows in a selection mode. While that mode is on, the search inputs
 * and pull-to-refresh are locked.
 */
public class ProgramListFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {
	/**
	 * Fades the overlay view out once the timer fires.
	 */
	class FadeOutTask extends TimerTask {
		/**
		 * Runs on the Timer's own thread, so building and starting the animator is handed to
		 * uiHandler rather than touching fadeView from the timer thread. The fade lasts 200 ms and
		 * ends with the view set GONE.
		 */
		@Override
		public void run() {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The new animator replaces whatever the castIcon handler left in
					// fadeAnimator, which brought the same view from alpha 0 to 1 with a 0 ms
					// duration.
					fadeAnimator = ObjectAnimator.ofFloat(fadeView, "alpha", 1.0F, 0.0F).setDuration(200L);
					fadeAnimator.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationCancel(Animator animator) {}

						@Override
						public void onAnimationEnd(Animator animator) {
							// GONE rather than alpha 0 takes the notice out of layout and stops
							// its click listener from catching taps meant for the list, since a
							// fully transparent view still receives touches.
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
	 * Poll task that reports which tab is shown. restartSearch and refreshResults install it with
	 * setPollTask and pass isSceneMode as the flag; when it fires it reports only if polling is
	 * still active and the tab host exists, then calls setSent(true).
	 */
	private class TabSaveTask extends TimerTask {
		/**
		 * Captured at construction, so a task queued before the mode changes still reports the old
		 * mode; refreshResults installs a new task after each tab or mode change.
		 */
		private boolean flag = false;

		public TabSaveTask(boolean flag) {
			this.flag = flag;
		}

		@Override
		public void run() {
			// tabHost stays null until onCreateView has run, so a task that fires early reports
			// nothing and leaves the sent flag unset.
			if (isPollingActive() && tabHost != null) {
				AnalyticsTracker.getInstance().trackSearchTab(flag, tabHost.getCurrentTab());
				setSent(true);
			}
		}
	}

	/**
	 * Callbacks into the host activity. onAttach sets actionListener only when the activity
	 * implements this interface, and onDetach sets it back to null, so every call through
	 * actionListener assumes an attached activity of that kind.
	 */
	public interface ProgramListListener {
		void onUpdate();

		/**
		 * Called from a ProgramAdapter row menu with reqId 0, the row's resumePoint parsed as the
		 * mode, flags 2, and a JsonParams built from the content's toString.
		 */
		void onRecordRequested(int reqId, int mode, int flags, JsonParams selectedItem, ContentInfo cdsObject);

		void onRecordingUpdated(EventRecord eventRecord);

		void onDeviceSelected(ContentInfo cdsDevice);

		/**
		 * Called for playback with the first non-zero id found by findDownloadId, or 0 when no
		 * download matches.
		 */
		void onEntryAction(ContentInfo contentInfo, JsonParams selectedItem, int downloadId);

		/**
		 * Set true while selectedItems holds at least one row and false when it empties or
		 * selection mode ends.
		 */
		void setEditMode(boolean isEdit);

		/**
		 * Used for the favourite keyword action with removeTran false; the Runnable reports the
		 * action to AnalyticsTracker.
		 */
		void showConfirmDialog(boolean removeTran, String message, String tag, Runnable runnable);

		/**
		 * Both the list and each row with content forward raw touch events here, and its return
		 * value decides whether the event is consumed.
		 */
		boolean onTouch2(MotionEvent motionEvent);

		/**
		 * Mirrors enterSelectionMode and exitSelectionMode, so the activity can change its own
		 * controls with the list.
		 */
		void setSelectionMode(boolean isSelect);

		void setLoading(boolean isLoaded);

		void onListReset();

		void onContentSelected(ContentInfo item);

		void openProgramDetail(EventRecord entry);

		/**
		 * The header back button calls this with false, but only once the search history panel is
		 * already closed.
		 */
		void goBack(boolean animate);

		/**
		 * Asked for when casting is switched on while DeviceSessionManager reports no selected
		 * connected home.
		 */
		void showCastDeviceList();

		void onErrorClick();
	}

    /**
     * Wraps one Catalog entry from requestCatalogList; loadSceneItems adds these to sceneItems.
     */
    private class ItemHolder {
        Catalog item;
    }

    /**
     * showQualityDialog reports the chosen name through this, or null when the dialog is
     * cancelled.
     */
    private interface StringCallback {
        void onResult(String result);
    }

    /**
     * Row holder for scene results, inflated from allreclist_scenesearch_list_cell by
     * SceneResultAdapter.
     */
    private class ProgramViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView extraInfoText;
        public TextView sceneNameView;
        public TextView titleText;
        public TextView serviceText;

        public ProgramViewHolder(View v) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.linearLayout);
            extraInfoText = (TextView) v.findViewById(R.id.program_extrainfo);
            sceneNameView = (TextView) v.findViewById(R.id.program_scene_name);
            titleText = (TextView) v.findViewById(R.id.program_title);
            serviceText = (TextView) v.findViewById(R.id.program_service);
        }
    }

    /**
     * Footer holder used by all three adapters; loadingView is the paging spinner shown while the
     * next page is being fetched.
     */
    private class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public FrameLayout loadingView;

        public ThumbnailViewHolder(View v) {
            super(v);
            thumbnail = (ImageView) v.findViewById(R.id.imageView);
            loadingView = (FrameLayout) v.findViewById(R.id.program_loading);
        }
    }


    /**
     * fitsSjis passes a title only when its MS932 bytes are strictly fewer than this, so 510 bytes
     * is the longest title accepted.
     */
    private static int maxSjisBytes = 511;
	/**
	 * Static, so it is shared by every instance of the fragment; reloadContent sets it back to
	 * false on each load.
	 */
	private static boolean sSkipRefresh;
	private LinearLayout searchHistoryArea;
	private TextView eraseButton;
	private RelativeLayout crawlingArea;
	private RelativeLayout searchBox;
	private RelativeLayout networkSwitchLayout;
	private TableLayout allrecChannelSearchCondition;
	private TableLayout sceneChannelSearchCondition;
	private TableLayout allrecRecSearchCondition;
	private TableLayout pgmSearchCondition;
	private TableLayout sceneRecSearchCondition;
	private EditText searchEditText;
	/**
	 * Parallel to choiceValues: every condition dialog loads both arrays from matching label and
	 * value resources and uses the same index which on both, label for the button text and value
	 * for the request.
	 */
	private String[] choiceLabels;
	private String[] choiceValues;
	/**
	 * Daemon timer that runs FadeOutTask 5 s after casting is turned on; tapping the notice or
	 * turning casting off cancels it and sets it to null.
	 */
	private Timer castNoticeTimer;
	private TabHost tabHost;
	private TabWidget tabWidget;
	private RelativeLayout containerOne;
	private RelativeLayout containerTwo;
	private RelativeLayout bottomPanel;
	/**
	 * Application singleton read in the constructor, so device details, cast state and colours are
	 * available before the view exists.
	 */
	private ForDigaApplication app = null;
	private RendererManager rendererManager = null;
	private RequestManager searchApi = null;
	private DownloadTaskManager downloadManager = null;
	/**
	 * TransactionMonitor singleton: delete, rename, watch-later and conversion replies add their
	 * transaction ids here, and its updates reach statusListener.
	 */
	private TransactionMonitor settingsStore = null;
	/**
	 * True from reloadContent until release; reply callbacks and dialogs check it through
	 * isLoaded() so replies that arrive after onStop change nothing.
	 */
	private boolean isLoaded = false;
	private boolean editing = false;
	private boolean firstLoad = true;
	/**
	 * Toggled by the floating button and cleared by switchTab; picks the scene adapter, the scene
	 * condition tables, the hint text and which parameter arrays loadParams reads.
	 */
	private boolean isSceneMode = false;
	/**
	 * Set by onPause; the next reloadContent keeps the current tab and its conditions instead of
	 * switching to the requested one, then clears it.
	 */
	private boolean refreshing = false;
	/**
	 * While true, rows show checkboxes, pull-to-refresh is off and the search controls are
	 * disabled.
	 */
	private boolean selectionMode = false;
	private boolean isPaused = false;
	private JsonParams selectedItem = null;
	private float smallTextSize = 13.0F;
	private float textSize = 14.0F;
	/**
	 * The row menu dialog of either adapter; its item handlers close it and set this back to null,
	 * and the single delete reply closes it too.
	 */
	private AlertDialog confirmDialog = null;
	/**
	 * Shared by the quality, premium, edit-title and single-delete dialogs; showQualityDialog
	 * returns early while one of these is showing.
	 */
	private AlertDialog confirmDialog2 = null;
	private final String tag;
	private FloatingButton floatingButton;
	/**
	 * Restarted by every text change and cancelled by the search button, so the delayed search
	 * runs once, 2 s after the last edit.
	 */
	private Timer refreshTimer;
	/**
	 * Created in the constructor on the creating thread's looper; the refreshTimer task posts its
	 * view work through it.
	 */
	private Handler handler;
	private RelativeLayout headerLayout;
	private FrameLayout fadeView;
	private TextView headerText;
	private ImageView backButton;
	private ImageView closeButton;
	private int downloadCount;
	/**
	 * The single list request in flight; performSearch, loadRecordings and searchPrograms replace
	 * it, and resetForTab, release and onStop cancel it.
	 */
	private AsyncRequestTask currentRequest;
	/**
	 * Background queue that runs page loads off the UI thread; resetForTab flushes it and makes a
	 * new one, and onScrolled recreates it if release has cleared it.
	 */
	private BackgroundHandler loadQueue;
	private FrameLayout emptyLayout;
	private RecyclerView recyclerView;
	private TextView emptyMessage;
	private SwipeRefreshLayout swipeRefresh;
	private ProgramAdapter programAdapter;
	private RecordingAdapter defaultAdapter;
	private SceneResultAdapter sceneAdapter;
	private ImageView castIcon;
	private final int pageSize;
	/**
	 * Tab 0 search results, appended page by page by performSearch and read by RecordingAdapter;
	 * resetForTab clears it.
	 */
	private ArrayList<ProgramEntry> channelList;
	/**
	 * Rows for tabs 1 and 2, appended by loadRecordings and read by ProgramAdapter; getPosition
	 * looks rows up here by equals.
	 */
	private ArrayList<StatusInfo> programs;
	/**
	 * Rows checked in selection mode, at most 30; showDeleteConfirm receives this list itself
	 * rather than a copy.
	 */
	private ArrayList<StatusInfo> selectedItems;
	private ArrayList<ItemHolder> sceneItems;
	private OkCancelDialog copyOnceDialog;
	private OkCancelDialog copyOnceConfirmDialog;
	/**
	 * Weak references to rows that have a download task; downloadCallback scans them for the row
	 * whose level matches the task id.
	 */
	private ArrayList<WeakReference<StatusInfo>> cachedViewRefs;
    /**
     * The tab 1 row last played or opened; onContentUpdated checks it before scanning every row.
     */
    private WeakReference<StatusInfo> lastItemRef;
	private RelativeLayout errorLayout;
	private ImageView networkSwitchImage;
	private Button searchButton;
	private View contentView;
	private FrameLayout loadingFrame;
	private LinearLayout footerLayout;
	private Spinner sortButton;
	private Button actionButton;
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
	/**
	 * Keyword for tabs 1 and 2 outside scene mode; the default title value means nothing has been
	 * searched yet.
	 */
	private String channelKeyword;
	private String bandKey;
	/**
	 * Set inside the page-load runnable just before loadRecordings: zeroValueB for tab 1 and
	 * oneValueC for tab 2.
	 */
	private String channelFilter;
	private String channelKey;
	private String sortFilter;
	private String lastSearchKey;
	private String categoryFilter;
	private String serviceFilter;
	private String extraKey;
	/**
	 * Offset plus item count of the last page; onScrolled asks for more only when it is a multiple
	 * of 50, so a short page ends paging. Example: offset 50 with 50 items gives 100 and the next
	 * page starts at 100; 37 items gives 87 and paging stops.
	 */
	private int totalCount;
	/**
	 * Offset of the last page already requested; when it equals totalCount, the queued page load
	 * posts no further request for that offset.
	 */
	private int pageOffset;
	private int lastStatus;
	/**
	 * Search history, newest first and at most 30 entries, saved with AppPreferences after each
	 * change made by addRecentSearch.
	 */
	private ArrayList<String> recentKeywords;
	private RecyclerView searchResultsView;
	private SearchWordAdapter recentAdapter;
	private final int maxSearchHistory;
	private final int retryCount;
	private final int scrollThreshold;
	/**
	 * Sort codes by spinner position, filled in onCreateView; setReserveDest and the saved
	 * preferences use the code, the spinner uses the position.
	 */
	private ArrayList<Integer> sortOrderValues;
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
	private ObjectAnimator fadeAnimator;
	private ProgramListListener actionListener;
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

    /**
     * Shared time of the last accepted tap; isDebounceElapsed ignores any tap within 500 ms of it.
     */
    private long lastTapTime;
	private AlertDialog progressDialog;
	private DownloadTaskManager.TaskStateListener downloadCallback;
	/**
	 * Weak references to rows waiting for a server transaction; every add and the scan in
	 * onTransactionsUpdated lock the list itself.
	 */
	ArrayList<WeakReference<StatusInfo>> itemRefs;
	private TransactionMonitor.TransactionListener statusListener;
	/**
	 * Selected index per condition button, passed as the checked item when a dialog reopens: A and
	 * B for the recording conditions of tab 1 and the other tab, C and D for the scene conditions,
	 * E for the programme search row.
	 */
	private int[] counterA;
	private int[] counterB;
	private int[] counterC;
	private int[] counterD;
	private int[] counterE;
	/**
	 * Chosen values for tab 1; loadParams copies slots 0 to 6 into bandKey, channelKey,
	 * sortFilter, lastSearchKey, categoryFilter, serviceFilter and extraKey. Slots 5 and 6 are
	 * written only by setReserveDest, as sort key and order.
	 */
	private String[] labelsA;
	/**
	 * Same layout as labelsA, used for any tab other than 1.
	 */
	private String[] labelsB;
	/**
	 * Scene conditions for tab 1; loadParams copies them into sceneTarget, pageStep, paramThree
	 * and extraFilter in slot order.
	 */
	private String[] sceneParamsA;
	/**
	 * Scene conditions for the other tab, same layout as sceneParamsA.
	 */
	private String[] defaultValues;
	/**
	 * Three rows of two: setupConditionRows gives cell [row][col] the label from recLabelIds, the
	 * text from recDefaultIds and the id from recButtonIds, and showSearchConditionDialog maps the
	 * button ids 1 to 6 to slots 0 to 5.
	 */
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
	private int castColorIdle;
	private int castColorActive;
    /**
     * Read from the arguments in onStart under the key deviceId16; used for device details and
     * every list request.
     */
    private String deviceId;
    /**
     * Tab 0 keyword; the default title value makes resetForTab show the input prompt instead of
     * searching.
     */
    private String defaultLabelA;
    /**
     * Tab 0 channel type and genre values, set by showReclistChoice and sent by performSearch.
     */
    private String defaultLabelB;
    private String defaultLabelC;
	private AlertDialog alertDialog;
    /**
     * Dialog code held while the premium dialog is open; refreshForMode reads it on dismiss before
     * it is reset to 0.
     */
    private int pendingPremiumType;
    /**
     * Number of characters isAllSjis accepted in its last full run; it is reset at the start of
     * each full check.
     */
    private int byteCount;
    private String extraFilter;

    /**
     * Sent with the scene search: "0" when loaded for tab 1, "1" for tab 2.
     */
    private String sceneIndex;
    /**
     * Scene search results read by SceneResultAdapter; cleared by resetForTab.
     */
    private ArrayList<ChannelInfo> foundPrograms;


    private String lastSearchText;//シーン検索キーワード。
    private String sceneTarget;
    private String pageStep;
    private String paramThree;
    private String startOffset;
    /**
     * A true value makes the next afterTextChanged clear it and return without scheduling the
     * delayed search.
     */
    private boolean ignoreTextChange = false;
    /**
     * Set when the spinner builds its dropdown, which happens when the user opens it;
     * onItemSelected reloads the tab only while it is true, so programmatic setSelection calls
     * change the sort without a reload.
     */
    private boolean isSortSelectedByUser = false;
    private String recKeyword;
    private String sceneKeyword;
    private String programKeyword;
    /**
     * Passed to postMessageWithCode by the history rows; refreshForMode maps this code to action
     * 10.
     */
    private static final int DIALOG_TYPE_PURCHASE = 3;

	/**
	 * Only plain state is set up here; view fields stay null until onCreateView. app and the cast
	 * colours are read now, so the application object must exist before the fragment is built.
	 */
	public ProgramListFragment() {
		tag = "0";
		floatingButton = null;
		refreshTimer = null;
		handler = new Handler();
		headerLayout = null;
		fadeView = null;
		headerText = null;
		backButton = null;
		closeButton = null;
		downloadCount = 0;
		currentRequest = null;
		loadQueue = null;
		emptyLayout = null;
		recyclerView = null;
		emptyMessage = null;
		swipeRefresh = null;
		programAdapter = null;
		defaultAdapter = null;
		sceneAdapter = null;
		castIcon = null;
		// The load calls pass the literal 50 and onScrolled checks totalCount % 50, so those and
		// this value must change together.
		pageSize = 50;
		channelList = new ArrayList<>();
		programs = new ArrayList<>();
		selectedItems = new ArrayList<>();
		sceneItems = null;
		copyOnceDialog = null;
		copyOnceConfirmDialog = null;
		cachedViewRefs = new ArrayList<>();
		lastItemRef = new WeakReference<>(null);
		errorLayout = null;
		networkSwitchImage = null;
		searchButton = null;
		contentView = null;
		loadingFrame = null;
		footerLayout = null;
		sortButton = null;
		actionButton = null;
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
		foundPrograms = new ArrayList<>();
		channelKeyword = "";
		bandKey = "0";
		channelFilter = "0";
		channelKey = "1";
		sortFilter = "";
		lastSearchKey = "";
		serviceFilter = RecordingListRequest.dateSortKey;
		extraKey = RecordingListRequest.descOrder;
		categoryFilter = RecordingListRequest.allFilter;
		totalCount = 0;
		pageOffset = 0;
		lastStatus = 0;
		recentKeywords = new ArrayList<>();
		searchResultsView = null;
		recentAdapter = null;
		maxSearchHistory = 30;
		retryCount = 3;
		scrollThreshold = 50;
		sortOrderValues = new ArrayList<>();
		globalLayoutListener = null;
		fadeAnimator = null;
		actionListener = null;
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
		lastTapTime = 0L;
		progressDialog = null;
		// Registered with the download manager in reloadContent and removed in onDetach. Each
		// update finds the first cached row whose level equals the task id, copies state, progress
		// and message into count, priority and message, and redraws that one row.
		downloadCallback = new DownloadTaskManager.TaskStateListener() {
			@Override
			public void onTaskUpdated(int id, ContentInfo content, int state, int progress, String message) {
				// Updates can still arrive after the fragment has left its activity; they are
				// ignored then.
				if (isDetached()) {
					return;
				}
				if (cachedViewRefs.size() == 0) {
					return;
				}
				for (int i = 0; i < cachedViewRefs.size(); i++) {
					try {
						StatusInfo item = cachedViewRefs.get(i).get();
						// level holds the task id that enqueueDownload returned or that
						// loadRecordings found for the record.
						if (item != null && item.level == id) {
							item.count = state;
							item.priority = progress;
							item.message = message;
							// bindProgramView draws count 3 as finished and 4 with the error icon;
							// for these states and 6 the row is also passed to
							// removeFromSelection.
							if (state == 3 || state == 6 || state == 4) {
								removeFromSelection(item);
							}
							// -1 means a tab reload has dropped the row from programs, so nothing
							// is redrawn; the scan stops at the first match either way.
							int position = programAdapter.getPosition(item);
							if (position >= 0) {
								programAdapter.notifyItemChanged(position);
								return;
							}
							return;
						}
					} catch (Exception e) {}
				}
			}
		};
		itemRefs = new ArrayList<>();
		// Registered in reloadContent and removed in release; it hides the error bar when its
		// transaction is cleared and settles rows whose pending job has ended.
		statusListener = new TransactionMonitor.TransactionListener() {
			@Override
			public void onTransactionCleared(String tranId) {
				// The error bar's tag holds the transaction id whose message it shows, so only
				// clearing that transaction hides it.
				if (errorLayout.isShown()) {
					try {
						String tag = (String) errorLayout.getTag();
						if (tag != null && tag.equals(tranId)) {
							animateHide(errorLayout);
						}
					} catch (Exception e) {}
				}
			}

			// Runs for a batch of updates. Updates with oldFlag set are skipped; each remaining
			// update may show the error bar and settles at most one row in itemRefs.
			@Override
			public void onTransactionsUpdated(ArrayList<TransactionMonitor.TransactionUpdate> list) {
				// itemRefs is guarded by its own monitor here; any other code that adds or
				// removes entries should lock the same list.
				synchronized (itemRefs) {
					int shown = 0;
					for (int i = 0; i < list.size(); i++) {
						TransactionMonitor.TransactionUpdate status = list.get(i);
						if (!status.oldFlag) {
							if (status.message != null) {
								// Only the first error message is written into the error bar
								if (shown == 0) {
									((TextView) errorLayout.findViewById(R.id.error_text))
											.setText(status.message);
									errorLayout.setTag(status.tranId);
									shown = 1;
								}
								if (!errorLayout.isShown()) {
									expandView(errorLayout);
								}
							}
							// Rows are matched on details.region, which the delete and rename
							// callbacks set to the returned transaction id; the break ends the
							// scan right after remove(j), so no shifted index is walked over.
							for (int j = 0; j < itemRefs.size(); j++) {
								try {
									StatusInfo item = itemRefs.get(j).get();
									if (item != null && item.details.region.equals(status.tranId)) {
										int position;
										// For job "031", the item gets the record id from the
										// status whatever the result; for "030", the item changes
										// only on a result other than "OK". Any matched item
										// leaves itemRefs, even for another job, and clearing
										// tranId stops later statuses from matching it.
										if (status.job.equals("031")) {
											if (!status.result.equals("OK")) {
												item.locked = true;
											}
											item.details.region = "";
											item.details.channel = "";
											// codec is the title shown in the row, so the title
											// carried by the status replaces the one set at once
											// by the rename dialog.
											item.details.codec = status.title;
											position = programAdapter.getPosition(item);
											if (position >= 0) {
												programAdapter.notifyItemChanged(position);
											}
										} else if (status.job.equals("030") && !status.result.equals("OK")) {
											item.locked = true;
											item.details.region = "";
											item.details.channel = "";
											position = programAdapter.getPosition(item);
											if (position >= 0) {
												programAdapter.notifyItemChanged(position);
											}
										}
										itemRefs.remove(j);
										break;
									}
								} catch (Exception e) {}
							}
						}
					}
				}
			}
		};
		// Seven slots, one per entry of labelsA; both the working and saved arrays start at
		// index 0 and at the ProgramSearchRequest defaults.
		counterA = new int[]{0, 0, 0, 0, 0, 0, 0};
		counterB = new int[]{0, 0, 0, 0, 0, 0, 0};
		counterC = new int[]{0, 0, 0, 0, 0};
		counterD = new int[]{0, 0, 0, 0, 0};
		counterE = new int[]{0, 0};
		labelsA = new String[]{ProgramSearchRequest.DEFAULT_TYPE, ProgramSearchRequest.DEFAULT_BROADCAST,
				ProgramSearchRequest.DEFAULT_VIEW, ProgramSearchRequest.DEFAULT_RESERVATION,
				ProgramSearchRequest.DEFAULT_GENRE, ProgramSearchRequest.DEFAULT_PERIOD,
				ProgramSearchRequest.DEFAULT_CHANNEL};
		labelsB = new String[]{ProgramSearchRequest.DEFAULT_TYPE, ProgramSearchRequest.DEFAULT_BROADCAST,
				ProgramSearchRequest.DEFAULT_VIEW, ProgramSearchRequest.DEFAULT_RESERVATION,
				ProgramSearchRequest.DEFAULT_GENRE, ProgramSearchRequest.DEFAULT_PERIOD,
				ProgramSearchRequest.DEFAULT_CHANNEL};
		// Four slots matching sceneLabelIds in reading order: target, period, type and genre;
		// defaults are "0", "1" and two empty strings.
		sceneParamsA = new String[]{"0", "1", "", ""};
		defaultValues = new String[]{"0", "1", "", ""};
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
		// The programme search condition is a single row of two and reuses the ids of buttons 1
		// and 2 from the rec container. The scene condition fills two rows of two, buttons 1 to 4.
		searchLabelIds = new int[][]{{R.string.broadcast_type, R.string.genre}};
		searchDefaultIds = new int[][]{{R.string.all, R.string.all}};
		searchButtonIds = new int[][]{{R.id.reclist_search_conditions_button_1,
				R.id.reclist_search_conditions_button_2}};
		// Only two rows; addSearchTableRows inflates two rows, so only the first two rows of
		// sceneButtonIds are used.
		sceneLabelIds = new int[][]{{R.string.search_target, R.string.search_period},
				{R.string.search_type, R.string.genre}};
		sceneDefaultIds = new int[][]{{R.string.program, R.string.oneweek},
				{R.string.all, R.string.all}};
		sceneButtonIds = new int[][]{{R.id.reclist_search_conditions_button_1,
				R.id.reclist_search_conditions_button_2},
				{R.id.reclist_search_conditions_button_3,
				R.id.reclist_search_conditions_button_4},
				{R.id.reclist_search_conditions_button_5,
				R.id.reclist_search_conditions_button_6}};
		currentTab = 0;
		currentListType = 0;
		// Handler on the creating thread's looper; FadeOutTask posts its animation through it.
		uiHandler = new Handler();
		deleteDialog = null;
		app = ForDigaApplication.getInstance();
		castColorIdle = ContextCompat.getColor(app, R.color.menu_gray);
		castColorActive = ContextCompat.getColor(app, R.color.white);
	}

	/**
	 * Removes the inflated condition rows so the next setupConditionRows, addSearchRows or
	 * addSearchTableRows call finds the table empty and rebuilds it with default texts; called
	 * from resetSearchParams and onDetach.
	 */
	private void clearConditionTables() {
		allrecChannelSearchCondition.removeAllViews();
		sceneChannelSearchCondition.removeAllViews();
		allrecRecSearchCondition.removeAllViews();
		pgmSearchCondition.removeAllViews();
		sceneRecSearchCondition.removeAllViews();
	}

    /**
     * Puts every selected index back to 0 and the value arrays back to the request defaults.
     * Button texts are not touched here; resetSearchParams calls clearConditionTables afterwards
     * so the rows are rebuilt showing defaults.
     */
    private void resetCounters() {
        for (int i = 0; i < counterA.length; i++) {
            counterA[i] = 0;
        }
        for (int i = 0; i < counterB.length; i++) {
            counterB[i] = 0;
        }
        for (int i = 0; i < counterC.length; i++) {
            counterC[i] = 0;
        }
        for (int i = 0; i < counterD.length; i++) {
            counterD[i] = 0;
        }
        for (int i = 0; i < counterE.length; i++) {
            counterE[i] = 0;
        }
        labelsA[0] = ProgramSearchRequest.DEFAULT_TYPE;
        labelsA[1] = ProgramSearchRequest.DEFAULT_BROADCAST;
        labelsA[2] = ProgramSearchRequest.DEFAULT_VIEW;
        labelsA[3] = ProgramSearchRequest.DEFAULT_RESERVATION;
        labelsA[4] = ProgramSearchRequest.DEFAULT_GENRE;
        labelsA[5] = ProgramSearchRequest.DEFAULT_PERIOD;
        labelsA[6] = ProgramSearchRequest.DEFAULT_CHANNEL;
        labelsB[0] = ProgramSearchRequest.DEFAULT_TYPE;
        labelsB[1] = ProgramSearchRequest.DEFAULT_BROADCAST;
        labelsB[2] = ProgramSearchRequest.DEFAULT_VIEW;
        labelsB[3] = ProgramSearchRequest.DEFAULT_RESERVATION;
        labelsB[4] = ProgramSearchRequest.DEFAULT_GENRE;
        labelsB[5] = ProgramSearchRequest.DEFAULT_PERIOD;
        labelsB[6] = ProgramSearchRequest.DEFAULT_CHANNEL;
        sceneParamsA[0] = "0";
        sceneParamsA[1] = "1";
        sceneParamsA[2] = "";
        sceneParamsA[3] = "";
        defaultValues[0] = "0";
        defaultValues[1] = "1";
        defaultValues[2] = "";
        defaultValues[3] = "";
    }

    /**
     * Uses the search field's window token, so it closes the keyboard for the whole window;
     * getActivity() must not be null when it runs.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Sets the search icon on the left and a 24 dp close icon on the right of the field; the touch
     * listener uses that right drawable's width to tell a clear tap. On API 28 and up the icons
     * come from ImageDecoder and any failure leaves the field unchanged; older versions use
     * ContextCompat.
     */
    private void loadSearchIcons() {
        if (28 <= Build.VERSION.SDK_INT) {
            try {
                Drawable searchIcon = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(),
                        R.drawable.icon_search_m));
                Bitmap closeBitmap = ((BitmapDrawable) ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(),
                        R.drawable.icon_search_close_m))).getBitmap();
                // Example: at a display density of 2.0, 24 dp gives 48 px, so the close bitmap is
                // scaled to 48 by 48.
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
                Bitmap b = Bitmap.createScaledBitmap(closeBitmap, size, size, false);
                Drawable closeIcon = new BitmapDrawable(getResources(), b);
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, closeIcon, null);
                return;
            } catch (Exception e) {
                return;
            }
        }
        // The close resource must be a bitmap here, since the drawable is cast to BitmapDrawable
        // before scaling.
        Drawable searchIcon = ContextCompat.getDrawable(app, R.drawable.icon_search_m);
        Bitmap closeBitmap = ((BitmapDrawable) ContextCompat.getDrawable(app, R.drawable.icon_search_close_m)).getBitmap();
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        Bitmap b = Bitmap.createScaledBitmap(closeBitmap, size, size, false);
        Drawable closeIcon = new BitmapDrawable(getResources(), b);
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, closeIcon, null);
    }

    /**
     * Arrow drawn on the right of every condition button, tinted lightgray with SRC_IN so only its
     * shape takes the colour.
     */
    private Drawable getDialogOpenIcon() {
        Drawable drawable = ContextCompat.getDrawable(app, R.drawable.dialog_open);
        drawable.setColorFilter(ContextCompat.getColor(app, R.color.lightgray), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    // Pull-to-refresh is only allowed outside selection mode while the list is scrolled to the top.
    private void updateRefreshEnabled() {
        if (selectionMode) {
            swipeRefresh.setEnabled(false);
        } else if (recyclerView.getAdapter() == null) {
            swipeRefresh.setEnabled(true);
        } else if (recyclerView.getChildCount() == 0) {
            swipeRefresh.setEnabled(true);
        } else if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0
                && (int) recyclerView.getChildAt(0).getY() == 0) {
            swipeRefresh.setEnabled(true);
        } else {
            swipeRefresh.setEnabled(false);
        }
    }

    /**
     * Called once from onCreateView when the fragment is already visible. Unless a poll is
     * pending, it sets up the BaseFragment polling state, creates its timer and installs a
     * TabSaveTask carrying the current scene mode.
     */
    private void restartSearch() {
        if (isPollingPending()) {
            return;
        }

        setState(1);
        setActive(true);

        setTargetId(getClass().getSimpleName());
        createTimer();

        setPollTask(new TabSaveTask(isSceneMode));
    }

    /**
     * Appends the saved words without clearing recentKeywords first, so it suits the single call
     * in onCreateView; a null saved list leaves the history empty.
     */
    private void loadRecentKeywords() {
        new ArrayList<String>();

        ArrayList loadedWords = AppPreferences.loadSearchWordList();
        if (loadedWords != null) {
            for (int i = 0; i < loadedWords.size(); i++) {
                ((ArrayList) recentKeywords).add(loadedWords.get(i));
            }
        }
    }

    /**
     * Header colours follow app.isPlaybackAllowed(): while casting, the cast background with white
     * text and the white back arrow; otherwise a white header with black text and the dark arrow.
     * Called from onCreateView, onStart, onLeave and the cast toggle.
     */
    private void applyTheme() {
        ImageView view;
        int resId;
        if (app.isPlaybackAllowed()) {
            headerLayout.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getInstance(),
                    R.color.cast_mode_background_color));
            headerText.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.white));
            view = backButton;
            resId = R.drawable.btn_return_white;
        } else {
            headerLayout.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.white));
            headerText.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.black));
            view = backButton;
            resId = R.drawable.btn_return_b;
        }
        view.setImageResource(resId);
    }

    /**
     * Locks the search field, sort spinner, search button and the tab 1 condition table, and hides
     * the floating button. notifyDataSetChanged makes every bound row rebind, which shows its
     * checkbox in place of the buttons.
     */
    private void enterSelectionMode() {
        actionButton.setText(R.string.cancel);
        selectionMode = true;
        // selectionMode must be set first, since updateRefreshEnabled reads it to turn
        // pull-to-refresh off.
        updateRefreshEnabled();

        searchEditText.setEnabled(false);
        footerLayout.setEnabled(false);
        searchButton.setEnabled(false);
        floatingButton.setVisibility(View.INVISIBLE);
        setEnabledRecursive(allrecRecSearchCondition, false);
        sortButton.setEnabled(false);

        programAdapter.notifyDataSetChanged();
        actionListener.setSelectionMode(true);

        // Greys the footer's down arrow to match the disabled sort control; exitSelectionMode
        // restores the blue tint.
        ImageView iv = (ImageView) footerLayout.findViewById(R.id.ic_cursor_down);
        iv.setColorFilter(ContextCompat.getColor(getActivity(), R.color.menu_gray_down), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Does nothing unless selection mode is on, so onStop and the tab handlers can call it at any
     * time. It unlocks the controls, clears the hidden flag of each selected row still listed,
     * empties selectedItems and turns off the activity's edit and selection modes.
     */
    private void exitSelectionMode() {
        if (selectionMode) {
            actionButton.setText(R.string.select_mode_select);
            selectionMode = false;
            updateRefreshEnabled();

            floatingButton.setVisibility(View.VISIBLE);
            searchEditText.setEnabled(true);
            footerLayout.setEnabled(true);
            sortButton.setEnabled(true);
            searchButton.setEnabled(true);
            setEnabledRecursive(allrecRecSearchCondition, true);

            // indexOf matches with equals. A selected item that a reload of the tab has dropped
            // from programs gives -1 and is skipped.
            for (StatusInfo sia : selectedItems) {
                int index = programs.indexOf(sia);
                if (index >= 0) {
                    programs.get(index).hidden = false;
                }
            }
            selectedItems.clear();

            actionListener.setSelectionMode(false);
            actionListener.setEditMode(false);
            // All rows rebind 250 ms later, which swaps the checkboxes back for the row buttons.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    programAdapter.notifyDataSetChanged();
                }
            }, 250);

            ImageView iv = (ImageView) footerLayout.findViewById(R.id.ic_cursor_down);
            iv.setColorFilter(ContextCompat.getColor(getActivity(), R.color.menu_blue1), PorterDuff.Mode.SRC_IN);
        }
    }

    // Returns the first non-zero download id of the content across the device's entries.
    private int findDownloadId(ContentInfo content, String deviceId16) {
        ServiceConfig deviceInfo = app.getDeviceDetails(deviceId16);
        boolean enabled = deviceInfo.isEnabled();
        // A device that is neither enabled nor active gives 0 at once without asking the download
        // manager.
        if (!enabled && !deviceInfo.isActive()) {
            return 0;
        }
        int downloadId = 0;
        for (int i = 0; i < deviceInfo.channels.size(); i++) {
            String id = deviceInfo.channels.get(i).id;
            if (id != null) {
                // Each channel id of the device is tried with query type 2 in list order; null ids
                // are skipped. Example: ids a and b where only b has a download returns b's id; if
                // neither has one, 0.
                downloadId = downloadManager.queryDownloadIdByRecord(content, id, 2);
                if (downloadId != 0) {
                    return downloadId;
                }
            }
        }
        return downloadId;
    }

    /**
     * Arguments are read back in onStart; keyword may be null, which onStart treats as empty.
     */
    public static ProgramListFragment newInstance(String deviceId16, int focusedTab, String keyword) {
        ProgramListFragment fragment = new ProgramListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceId16", deviceId16);
        bundle.putInt("focusedTab", focusedTab);
        bundle.putString("keyword", keyword);
        fragment.setArguments(bundle);
        return fragment;
    }

    // An offset of 0 starts a new search; any other offset loads the next page.
    private void performSearch(int searchMode, final int offset) {
        // A new search resets pageOffset so the duplicate check in onScrolled starts again at 0;
        // the rows themselves were already cleared by resetForTab before this was posted.
        if (offset == 0) {
            pageOffset = 0;
        } else {
            // Later pages run on loadQueue, so the footer spinner is switched on through the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    defaultAdapter.setLoading(true);
                }
            });
        }

        // Sends the tab 0 keyword, channel type and genre for this device; callers pass 50 as the
        // first argument. The returned task becomes currentRequest so a tab reset can cancel it.
        currentRequest = searchApi.search(searchMode, offset, defaultLabelA, defaultLabelB, defaultLabelC, deviceId, new RequestManager.NoteCallback() {
            @Override
            public void onSearchResult(int searchId, final String status, final String apiText, final String errorMessage, final int numberOfRecordings, final int totalHits, ArrayList<ProgramEntry> recordings) {
                // Replies arriving after detach or after release cleared isLoaded are dropped
                // without touching views.
                if (isDetached() || getActivity() == null || !isLoaded()) {
                    return;
                }
                // searchId 1 carries a result; 3 only stops the footer spinner with no message;
                // any other value shows the generic failure and, if nothing is listed, the empty
                // message.
                if (searchId == 1) {
                    if (status.equals("OK")) {

                        lastStatus = numberOfRecordings;
                        // Example: offset 50 with 50 hits gives totalCount 100, a multiple of 50,
                        // so onScrolled will request offset 100; 12 hits gives 62 and paging
                        // stops.
                        totalCount = offset + totalHits;

                        // Zero hits keeps rows from earlier pages; the empty message appears only
                        // when the adapter holds nothing.
                        if (totalHits > 0) {

                            for (int i = 0; i < recordings.size(); i++) {
                                ProgramEntry recording = recordings.get(i);
                                channelList.add(recording);
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    defaultAdapter.setLoading(false);
                                    if (emptyLayout.isShown()) {
                                        emptyLayout.setVisibility(View.INVISIBLE);
                                    }
                                    if (!recyclerView.isShown()) {
                                        recyclerView.setVisibility(View.VISIBLE);
                                    }
                                    if (emptyMessage.isShown()) {
                                        emptyMessage.setVisibility(View.INVISIBLE);
                                    }
                                    defaultAdapter.notifyDataSetChanged();
                                    recyclerView.invalidate();
                                }
                            });
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    defaultAdapter.setLoading(false);
                                    if (emptyLayout.isShown()) {
                                        emptyLayout.setVisibility(View.INVISIBLE);
                                    }
                                    if (defaultAdapter.getContentCount() == 0) {
                                        if (recyclerView.isShown()) {
                                            recyclerView.setVisibility(View.INVISIBLE);
                                        }
                                        if (!emptyMessage.isShown()) {
                                            emptyMessage.setText(R.string.allreclist_noprograms);
                                            emptyMessage.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        // The server's error text wins when present; otherwise the generic
                        // programme search failure string is shown.
                        if (errorMessage != null && !errorMessage.isEmpty()) {
                            showMessage(null, errorMessage);
                        } else {
                            showMessage(null, getString(R.string.error_searchpgm_failed));
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                defaultAdapter.setLoading(false);
                                if (emptyLayout.isShown()) {
                                    emptyLayout.setVisibility(View.INVISIBLE);
                                }
                                if (defaultAdapter.getContentCount() == 0) {
                                    if (recyclerView.isShown()) {
                                        recyclerView.setVisibility(View.INVISIBLE);
                                    }
                                    if (!emptyMessage.isShown()) {
                                        emptyMessage.setText(R.string.allreclist_noprograms);
                                        emptyMessage.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    }
                } else if (searchId == 3) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            defaultAdapter.setLoading(false);
                        }
                    });
                } else {
                    showMessage(null, getString(R.string.error_searchpgm_failed));
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            defaultAdapter.setLoading(false);
                            if (emptyLayout.isShown()) {
                                emptyLayout.setVisibility(View.INVISIBLE);
                            }
                            if (defaultAdapter.getContentCount() == 0) {
                                if (recyclerView.isShown()) {
                                    recyclerView.setVisibility(View.INVISIBLE);
                                }
                                if (!emptyMessage.isShown()) {
                                    emptyMessage.setText(R.string.allreclist_noprograms);
                                    emptyMessage.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the premium dialog on the main thread, directly or by posting, and does nothing once
     * the fragment is released. Codes used here: 1 for scene playback, 3 for history rows, 4 for
     * the select button and 5 for record-mode conversion.
     */
    private void postMessageWithCode(final int code, final String message) {
        if (!isLoaded()) {
            return;
        }
        if (isMainThread()) {
            showPremiumDialog(code, message);
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPremiumDialog(code, message);
            }
        });
    }

    /**
     * Only a view that is not yet VISIBLE is shown and animated, so repeated calls do not restart
     * the animation. Y scales from 0 to 1 in 100 ms around the default top-left pivot, so the view
     * unrolls downward.
     */
    private void expandView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            ScaleAnimation animation = new ScaleAnimation(1.0F, 1.0F, 0.0F, 1.0F);
            animation.setDuration(100L);
            animation.setFillAfter(false);
            animation.setFillBefore(true);
            animation.setFillEnabled(true);
            view.startAnimation(animation);
            // The listener is attached after startAnimation and has empty callbacks; nothing waits
            // on this animation's end.
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }
    }

	// listType 1 edits the first condition set, any other value the second one.
	private void showSearchConditionDialog(final View parent, int listType) {
		if (!isLoaded()) {
			return;
		}

		// The button id, assigned by setupConditionRows from recButtonIds, decides both the option
		// list and the slot idx used for the checked item.
		final int viewId = parent.getId();
		final Button button = (Button) parent;

		int idx; // Selected sub-item index.

		switch (viewId) {
		case R.id.reclist_search_conditions_button_1:
			choiceLabels = getResources().getStringArray(
					R.array.search_type_label);
			choiceValues = getResources().getStringArray(
					R.array.search_type_value);
			idx = 0;
			break;
		case R.id.reclist_search_conditions_button_2:
			// Extended devices get the option list from the broadcast_type_4k arrays, so the
			// stored index refers to that list.
			if (app.getDeviceDetails(deviceId).isExtended()) {
				choiceLabels = getResources().getStringArray(
						R.array.broadcast_type_4k_label);
				choiceValues = getResources().getStringArray(
						R.array.broadcast_type_4k_value);
			} else {
				choiceLabels = getResources().getStringArray(
						R.array.broadcast_type_label);
				choiceValues = getResources().getStringArray(
						R.array.broadcast_type_value);
			}
			idx = 1;
			break;
		case R.id.reclist_search_conditions_button_3:
			choiceLabels = getResources().getStringArray(
					R.array.view_unview_label);
			choiceValues = getResources().getStringArray(
					R.array.view_unview_value);
			idx = 2;
			break;
		case R.id.reclist_search_conditions_button_4:
			choiceLabels = getResources().getStringArray(
					R.array.auto_reservation_label);
			choiceValues = getResources().getStringArray(
					R.array.auto_reservation_value);
			idx = 3;
			break;
		case R.id.reclist_search_conditions_button_5:
			choiceLabels = getResources().getStringArray(R.array.genre_label);
			choiceValues = getResources().getStringArray(R.array.genre_value);
			idx = 4;
			break;
		case R.id.reclist_search_conditions_button_6:
			choiceLabels = getResources().getStringArray(R.array.search_order_label);
			choiceValues = getResources().getStringArray(R.array.search_order_value);
			idx = 5;
			break;
		default:
			idx = 0;
			break;
		}

		// listType is the tab number setupConditionRows captured; 1 reads and writes counterA and
		// labelsA, any other value counterB and labelsB.
		if (listType == 1) {
			new AlertDialog.Builder(getActivity())
					.setSingleChoiceItems(
							choiceLabels,
							counterA[idx],
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// The button shows the label while the matching value goes
									// into the slot; both come from the same index which.
									button.setText(choiceLabels[which]);

									switch (viewId) {
									case R.id.reclist_search_conditions_button_1:
										labelsA[0] = choiceValues[which];
										counterA[0] = which;
										break;
									case R.id.reclist_search_conditions_button_2:
										labelsA[1] = choiceValues[which];
										counterA[1] = which;
										break;
									case R.id.reclist_search_conditions_button_3:
										labelsA[2] = choiceValues[which];
										counterA[2] = which;
										break;
									case R.id.reclist_search_conditions_button_4:
										labelsA[3] = choiceValues[which];
										counterA[3] = which;
										break;
									case R.id.reclist_search_conditions_button_5:
										labelsA[4] = choiceValues[which];
										counterA[4] = which;
										break;
									case R.id.reclist_search_conditions_button_6:
										// Button 6 stores no value directly: setReserveDest turns
										// the index into sort key and order in slots 5 and 6,
										// choosing labelsA or labelsB by the tab shown at that
										// moment.
										setReserveDest(which);
										counterA[5] = which;
										break;
									default:
										break;
									}
									// Picking a value only records it; the list reloads on the
									// next search or tab reset.
									dialog.dismiss();
								}
							}).show();
		} else {
			new AlertDialog.Builder(getActivity())
					.setSingleChoiceItems(
							choiceLabels,
							counterB[idx],
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									button.setText(choiceLabels[which]);

									switch (viewId) {
									case R.id.reclist_search_conditions_button_1:
										labelsB[0] = choiceValues[which];
										counterB[0] = which;
										break;
									case R.id.reclist_search_conditions_button_2:
										labelsB[1] = choiceValues[which];
										counterB[1] = which;
										break;
									case R.id.reclist_search_conditions_button_3:
										labelsB[2] = choiceValues[which];
										counterB[2] = which;
										break;
									case R.id.reclist_search_conditions_button_4:
										labelsB[3] = choiceValues[which];
										counterB[3] = which;
										break;
									case R.id.reclist_search_conditions_button_5:
										labelsB[4] = choiceValues[which];
										counterB[4] = which;
										break;
									case R.id.reclist_search_conditions_button_6:
										setReserveDest(which);
										counterB[5] = which;
										break;
									default:
										break;
									}
									dialog.dismiss();
								}
							}).show();
		}
	}

	/**
	 * Asks twice before a copy-once download and runs action only after both dialogs are accepted.
	 * Declining either one makes view clickable again, since the download tap left it unclickable.
	 * While the first dialog exists a second request is ignored. Work is posted to the UI thread
	 * because the callers are worker threads.
	 */
	private void confirmCopyOnceThenRun(final View view,
			final Runnable action) {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (copyOnceDialog != null) {
					return;
				}

				copyOnceDialog = new OkCancelDialog(
						getActivity(),
						getString(R.string.alert_download_copyonce_content),
						new OkCancelDialog.OkCancelListener() {

							// The guard field is cleared as soon as the first dialog is accepted;
							// the second dialog is tracked in copyOnceConfirmDialog instead.
							@Override
							public void onPositive() {
								copyOnceDialog = null;

								copyOnceConfirmDialog = new OkCancelDialog(
										getActivity(),
										getString(R.string.alert_confirm_download_copyonce_content),
										new OkCancelDialog.OkCancelListener() {
											@Override
											public void onPositive() {
												copyOnceConfirmDialog = null;
												action.run();
											}

											@Override
											public void onNegative() {
												view.setClickable(true);
												copyOnceConfirmDialog = null;
											}
										});

								copyOnceConfirmDialog.show();
							}

							@Override
							public void onNegative() {
								view.setClickable(true);
								copyOnceDialog = null;
							}
						});

				// Show the dialog
				copyOnceDialog.show();
			}
		});
	}

	/**
	 * Applies enabled to the view and, depth first, to every descendant, so a whole condition
	 * table is switched with one call.
	 */
	private void setEnabledRecursive(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				setEnabledRecursive(viewGroup.getChildAt(i), enabled);
			}
		}
	}

	/**
	 * Adds a weak reference for the row so downloadCallback can find it by level without keeping a
	 * row alive after a tab reload clears programs.
	 */
	private void addCachedRef(StatusInfo status) {
		if (cachedViewRefs.contains(status)) {
			return;
		}
		cachedViewRefs.add(new WeakReference<StatusInfo>(status));
	}

	/**
	 * Builds a quality picker on the UI thread, since callers are worker threads, and reports the
	 * chosen name through callback, or null when cancelled. It returns at once when confirmDialog2
	 * is already showing.
	 */
	private void showQualityDialog(final StatusInfo status, final StringCallback callback) {

		if (confirmDialog2 != null && confirmDialog2.isShowing()) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Option labels and names come from the device of this row, not from the
				// fragment's deviceId.
				ServiceConfig config = app.getDeviceDetails(status.details.id);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				LayoutInflater inflater = getActivity().getLayoutInflater();
				LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_quality, null);
				builder.setView(layout);
				// Back or an outside-touch cancel also reports null, like the Cancel button, so
				// the download icon can be made clickable again.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						confirmDialog2 = null;
						callback.onResult(null);
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmDialog2.dismiss();
						confirmDialog2 = null;
						callback.onResult(null);
					}
				});

				confirmDialog2 = builder.create();
				TextView highSpeed = (TextView) layout.findViewById(R.id.high_speed_transfer);
				// The high-speed badge appears only when details.state is 2 and retryCount is 1,
				// pinned to the top-right of the option chosen by errorCode 1, 3, 4, 5, 6 or 7.
				// Example: errorCode 4 aligns it to quality_TVGA650; any other code leaves it
				// hidden.
				if (status.details.state == 2 && status.details.retryCount == 1) {
					RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					int widgetId = 0;
					switch (status.details.errorCode) {
					case 1:
						widgetId = R.id.quality_TVGA1500;
						break;
					case 3:
						widgetId = R.id.quality_T720P1500;
						break;
					case 4:
						widgetId = R.id.quality_TVGA650;
						break;
					case 5:
						widgetId = R.id.quality_TQVGA150;
						break;
					case 6:
						widgetId = R.id.quality_T720P3500;
						break;
					case 7:
						widgetId = R.id.quality_TQVGA400;
						break;
					default:
						break;
					}

					if (widgetId != 0) {
						lparams.addRule(RelativeLayout.ALIGN_RIGHT, widgetId);
						lparams.addRule(RelativeLayout.ALIGN_TOP, widgetId);
						highSpeed.setLayoutParams(lparams);
						highSpeed.setVisibility(View.VISIBLE);
					}
				}

				// Each option follows one pattern with its own number: shown with getIdByNumber as
				// its text when that is non-null, hidden otherwise, and a tap closes the dialog
				// and reports getNameByNumber for the same number. The numbers used are 6, 3, 1,
				// 4, 7 and 5.
				TextView mode6 = (TextView) layout.findViewById(R.id.quality_T720P3500);
				layout.findViewById(R.id.quality_T720P3500).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog2.dismiss();
						confirmDialog2 = null;
						String name = config.getNameByNumber(6);
						callback.onResult(name);
					}
				});

				String id = config.getIdByNumber(6);
				if (id != null) {
					mode6.setText(id);
					mode6.setVisibility(View.VISIBLE);
				} else {
					mode6.setVisibility(View.GONE);
				}

				TextView mode3 = (TextView) layout.findViewById(R.id.quality_T720P1500);
				layout.findViewById(R.id.quality_T720P1500).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog2.dismiss();
						confirmDialog2 = null;
						String name = config.getNameByNumber(3);
						callback.onResult(name);
					}
				});

				id = config.getIdByNumber(3);
				if (id != null) {
					mode3.setText(id);
					mode3.setVisibility(View.VISIBLE);
				} else {
					mode3.setVisibility(View.GONE);
				}

				TextView mode1 = (TextView) layout.findViewById(R.id.quality_TVGA1500);
				mode1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog2.dismiss();
						confirmDialog2 = null;
						String name = config.getNameByNumber(1);
						callback.onResult(name);
					}
				});

				id = config.getIdByNumber(1);
				if (id != null) {
					mode1.setText(id);
					mode1.setVisibility(View.VISIBLE);
				} else {
					mode1.setVisibility(View.GONE);
				}

				TextView mode4 = (TextView) layout.findViewById(R.id.quality_TVGA650);
				mode4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog2.dismiss();
						confirmDialog2 = null;
						String name = config.getNameByNumber(4);
						callback.onResult(name);
					}
				});

				id = config.getIdByNumber(4);
				if (id != null) {
					mode4.setText(id);
					mode4.setVisibility(View.VISIBLE);
				} else {
					mode4.setVisibility(View.GONE);
				}

				TextView mode7 = (TextView) layout.findViewById(R.id.quality_TQVGA400);
				mode7.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog2.dismiss();
						confirmDialog2 = null;
						String name = config.getNameByNumber(7);
						callback.onResult(name);
					}
				});

				id = config.getIdByNumber(7);
				if (id != null) {
					mode7.setText(id);
					mode7.setVisibility(View.VISIBLE);
				} else {
					mode7.setVisibility(View.GONE);
				}

				TextView mode5 = (TextView) layout.findViewById(R.id.quality_TQVGA150);
				mode5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog2.dismiss();
						confirmDialog2 = null;
						String name = config.getNameByNumber(5);
						callback.onResult(name);
					}
				});

				id = config.getIdByNumber(5);
				if (id != null) {
					mode5.setText(id);
					mode5.setVisibility(View.VISIBLE);
				} else {
					mode5.setVisibility(View.GONE);
				}

				confirmDialog2.show();
			}
		});
	}

	/**
	 * Adds the entry to the watch-later list of the selected device. The end time is startTime
	 * plus duration in seconds times 1000; example: duration 1800 ends 1,800,000 ms after start. A
	 * loading dialog covers the request and is dismissed first in the reply.
	 */
	private void addWatchLater(ProgramEntry entry) {
		DeviceSettings device = DeviceHistory.getSelectedDevice();
		final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
		loadingDialog.show();
		searchApi.addWatchLaterRequest(
				entry.channel,
				entry.service,
				entry.startTime,
				entry.startTime + entry.duration * 1000L,
				entry.tsId,
				entry.programTitle,
				entry.programId,
				device.dlnaDevice.getDeviceId(),
				new RequestManager.JsonCallback() {
					@Override
					public void onResponse(int errorCode, JSONObject data) {
						loadingDialog.dismiss();
						String errorMessage = null;
						boolean handled = false;
						// Only errorCode 1 is parsed; any other value, or any JSON exception while
						// reading, gives the generic failure message.
						if (errorCode == 1) {
							try {
								if (data.getString("status").equals("OK")) {

									// A successful reply may still carry a message for the user,
									// which is shown through showAlert.
									if (data.has("watchlater_msg")) {
										errorMessage = data.getString("watchlater_msg");
									}

									// A returned tranId is followed by settingsStore like the
									// other row actions, and the notifier is told with code 64.
									if (data.has("tranId")) {
										settingsStore.addTransaction(data.getString("tranId"));
										FordNotifier.getInstance().postNotification(64);
									}
								} else {
									// The value is unused, but getString throws when error_code is
									// absent, so such a reply goes to the catch and gets the
									// generic message.
									data.getString("error_code");
									errorMessage = data.getString("error_msg");
									if (errorMessage == null || errorMessage.isEmpty()) {
										errorMessage = getString(R.string.add_watch_later_failed);
									}
								}
								handled = true;
							} catch (Exception ex) {
								// Falls back to the generic failure message below.
							}
						}
						// handled stays false when errorCode is not 1 or parsing threw.
						if (!handled) {
							errorMessage = getString(R.string.add_watch_later_failed);
						}
						if (errorMessage != null) {
							showAlert(null, errorMessage);
						}
					}
				});

	}

	/**
	 * Shows one HTML alert at a time: while alertDialog is non-null later messages are dropped,
	 * not queued. The dialog is not cancelable, so OK is the only way to clear the field. Newlines
	 * become <BR> because the body is HTML.
	 */
	private void showAlert(String title, String body) {
		if (!isLoaded()) {
			return;
		}
		if (alertDialog == null) {
			HtmlDialogBuilder dialogBuilder = new HtmlDialogBuilder(getActivity());
			dialogBuilder.setHtmlContent(title, body.replace("\n", "<BR>"));
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveAction(getResources().getString(R.string.ok), new Runnable() {
				@Override
				public void run() {
					alertDialog = null;
				}
			});
			alertDialog = (AlertDialog) dialogBuilder.create();
			alertDialog.show();
		}
	}

    /**
     * Bulk delete for the selected rows. Opens only when no fragment tagged "dialog" exists. On OK
     * it sends one delete per row from a worker thread, leaves selection mode once all are sent,
     * waits for every reply, then shows the failures or closes.
     */
    private void showDeleteConfirm(final ArrayList<StatusInfo> items)
    {
        if (getFragmentManager().findFragmentByTag("dialog") == null) {
            deleteDialog = new DeleteDialogFragment();
            Bundle args = new Bundle();
            args.putSerializable("dialog_delete", items);
            deleteDialog.setArguments(args);
            deleteDialog.setCallback(new DeleteDialogFragment.Callback() {
                @Override
                public void onPositive() {
                    // Nothing to delete leaves the dialog open without starting work.
                    if (items.isEmpty()) {
                        return;
                    }
                    final LoadingDialog progress = new LoadingDialog(getActivity());
                    progress.show();
                    // One count per row; each reply counts down whether it succeeded or not, so
                    // await returns only after every row has answered.
                    final CountDownLatch latch = new CountDownLatch(items.size());
                    // The dialog's buttons stay disabled until the outcome is known.
                    deleteDialog.setButtonsEnabled(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final ArrayList failed = new ArrayList();
                            // size is read before exitSelectionMode runs on the UI thread and
                            // clears selectedItems, which is this same list.
                            final int size = items.size();
                            int i = 0;
                            while (i < items.size()) {
                                final StatusInfo item = items.get(i);
                                // Requests are only started here; results come back through the
                                // callback, possibly on other threads, which is why itemRefs is
                                // locked there.
                                searchApi.deleteRecording(deviceId, item.details.url, item.details.deviceId, new RequestManager.DeleteCallback() {
                                    @Override
                                    public void onResult(int statusCode, String responseText, String param2, String param3, String value) {
                                        latch.countDown();
                                        if (statusCode != 1 || !responseText.equals("OK")) {
                                            failed.add(item);
                                        } else {
                                            // The row is marked pending with the transaction id
                                            // and channel "030"; ProgramAdapter collapses such
                                            // rows on tab 1, and statusListener restores the row
                                            // if the job fails.
                                            item.details.region = value;
                                            item.details.channel = "030";
                                            synchronized (itemRefs) {
                                                itemRefs.add(new WeakReference(item));
                                            }
                                            settingsStore.addTransaction(value);
                                            int itemIndex = programAdapter.getPosition(item);
                                            if (itemIndex >= 0) {
                                                programAdapter.notifyItemChanged(itemIndex);
                                            }
                                        }
                                    }
                                });
                                i++;
                            }

                            // Selection ends as soon as every request is sent, before the replies
                            // arrive.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    exitSelectionMode();
                                }
                            });
                            try {
                                latch.await();
                            } catch (Exception ex) {
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.dismiss();
                                    // Any failure keeps the dialog open listing the failed rows;
                                    // full success records the count with AnalyticsTracker and
                                    // closes it.
                                    if (!failed.isEmpty()) {
                                        deleteDialog.showFailedDialog(failed);
                                    } else {
                                        AnalyticsTracker.getInstance().trackBulkDelete(size);
                                        deleteDialog.getDialog().dismiss();
                                        deleteDialog = null;
                                    }
                                }
                            });
                        }
                    }).start();
                }

                @Override
                public void onNegative() {
                    deleteDialog.getDialog().dismiss();
                    deleteDialog = null;
                }

                @Override
                public void onDismiss() {
                    deleteDialog.getDialog().dismiss();
                    deleteDialog = null;
                }
            });
            deleteDialog.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Loads one page of recordings for tabs 1 and 2 with the filters that loadParams and the
     * posting runnable set. Offset 0 resets pageOffset; a later page turns on the footer spinner
     * through setEditMode(true), since ProgramAdapter's footer follows editMode.
     */
    private void loadRecordings(int pageSize, final int offset) {
        if (offset == 0) {
            this.pageOffset = 0;
        } else {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    programAdapter.setEditMode(true);
                }
            });
        }
        // Passes channelFilter, the condition values and channelKeyword; the task becomes
        // currentRequest so a tab reset can cancel it.
        this.currentRequest = this.searchApi.searchRecordings(pageSize, offset, this.channelFilter, this.deviceId,
                this.serviceFilter, this.extraKey, this.channelKeyword, this.channelKey,
                this.sortFilter, this.categoryFilter, this.lastSearchKey, this.bandKey,
                new RequestManager.ReplyCallback()
        {
            @Override
            public void onReply(int resultCode, final String result, String detail, String errorMessage, final int status, int count, final ArrayList<Session> list)
            {
                // Late replies after detach or release are dropped.
                if (isDetached() || getActivity() == null) return;
                if (!ProgramListFragment.this.isLoaded()) return;
                if (resultCode == 1)
                {
                    if (result.equals("OK"))
                    {
                        // count is the number of items in this page; zero shows the empty message
                        // only when no rows are listed yet.
                        if (count > 0)
                        {
                            lastStatus = status;
                            // Same paging rule as performSearch: a full page of 50 leaves
                            // totalCount a multiple of 50 and lets onScrolled ask for more.
                            totalCount = offset + count;
                            for (int idx = 0; idx < list.size(); ++idx)
                            {
                                final StatusInfo statusInfo = new StatusInfo();
                                statusInfo.details = list.get(idx);
                                
                                ServiceConfig configInfo = app.getDeviceDetails(statusInfo.details.id);
                                // bindProgramView shows the download layout for visible rows on
                                // tab 1 and active rows on tab 2, and downloads are looked up only
                                // for such rows.
                                statusInfo.visible = configInfo.isEnabled();
                                statusInfo.active = configInfo.isActive();
                                ArrayList<DownloadRecord> downloads;
                                if ((statusInfo.visible || statusInfo.active)
                                        && (downloads = downloadManager.findDownloadsForRecord(statusInfo.details.contentInfo, 0)) != null
                                        && downloads.size() > 0) {
                                    for (int i = 0; i < downloads.size(); i++) {
                                    	int taskId = downloads.get(i).id;
                                        // Records are checked in order, and the first one that
                                        // resolves wins. A record with dlcStatus == 2 sets fixed
                                        // values: count 3, priority 100 and an empty message.
                                        if (downloads.get(i).dlcStatus == 2) {
                                            statusInfo.level = taskId;
                                            statusInfo.count = 3;
                                            statusInfo.priority = 100;
                                            statusInfo.message = "";
                                            break;
                                        }

                                        // A record that is not at the dlcStatus == 2 mark wins if a
                                        // task exists for its id. The task's state,
                                        // progress and message are copied, and the row is passed
                                        // to onActionSelected. Records matching neither case are
                                        // skipped.
                                        DownloadTaskManager.DownloadTask task = downloadManager.findTaskById(taskId);
                                        if (task != null) {
                                            statusInfo.level = taskId;
                                            statusInfo.count = task.getState();
                                            statusInfo.priority = task.getProgress();
                                            statusInfo.message = task.getMessage();
                                            addCachedRef(statusInfo);
                                            break;
                                        }
                                    }
                                } else {
                                    // level 0 marks a row with no download task, so
                                    // downloadCallback never matches it.
                                    statusInfo.level = 0;
                                }

                                // A row arriving with both channel and region set still has a job
                                // pending from an earlier action, so it is tracked in itemRefs
                                // until statusListener settles it.
                                if (statusInfo.details.channel != null && !statusInfo.details.channel.isEmpty()
                                    && statusInfo.details.region != null && !statusInfo.details.region.isEmpty())
                                {
                                    synchronized (itemRefs) {
                                        itemRefs.add(new WeakReference(statusInfo));
                                    }
                                }

                                long startTime = statusInfo.details.startMs;
                                SimpleDateFormat dateFormatter = AppUtils.createTokyoDateFormat(getString(com.zennolor.dokodemodiga.R.string.wal_date_format));
                                // position is in seconds and the division truncates: 1799 gives 29
                                // minutes.
                                int durationMin = statusInfo.details.position / 60;
                                // name is the start date in the wal_date_format pattern from
                                // createTokyoDateFormat followed by the minutes; ProgramAdapter
                                // shows it as the row's second line.
                                statusInfo.name = dateFormatter.format(new Date(startTime)) + getString(com.zennolor.dokodemodiga.R.string.wal_duration_format_m, Integer.valueOf(durationMin));
                                // Rows are appended in reply order; the view learns of them only
                                // from the notifyDataSetChanged posted below.
                                programs.add(statusInfo);
                            }
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                	// Switching editMode off rebinds the footer to hide its
                                	// spinner.
                                	programAdapter.setEditMode(false);
                                    if (emptyLayout.isShown()) {
                                        emptyLayout.setVisibility(View.INVISIBLE);
                                    }
                                    if (!recyclerView.isShown()) {
                                        recyclerView.setVisibility(View.VISIBLE);
                                    }
                                    if (emptyMessage.isShown()) {
                                        emptyMessage.setVisibility(View.INVISIBLE);
                                    }
                                    programAdapter.notifyDataSetChanged();
                                    recyclerView.invalidate();
                                }
                            });
                            return;
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                	programAdapter.setEditMode(false);
                                    if (emptyLayout.isShown()) {
                                        emptyLayout.setVisibility(View.INVISIBLE);
                                    }
                                    if (programAdapter.getProgramCount() == 0) {
                                        if (recyclerView.isShown()) {
                                            recyclerView.setVisibility(View.INVISIBLE);
                                        }
                                        if (!emptyMessage.isShown()) {
                                            emptyMessage.setText(com.zennolor.dokodemodiga.R.string.allreclist_nocontents);
                                            emptyMessage.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                            return;
                        }
                    } else {
                        if (errorMessage != null && !errorMessage.isEmpty()) {
                            showMessage(null, errorMessage);
                        } else {
                            showMessage(null, getString(com.zennolor.dokodemodiga.R.string.error_searchrec_failed));
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (emptyLayout.isShown()) {
                                    emptyLayout.setVisibility(View.INVISIBLE);
                                }
                                if (programAdapter.getProgramCount() == 0) {
                                    if (recyclerView.isShown()) {
                                        recyclerView.setVisibility(View.INVISIBLE);
                                    }
                                    if (!emptyMessage.isShown()) {
                                        emptyMessage.setText(com.zennolor.dokodemodiga.R.string.allreclist_nocontents);
                                        emptyMessage.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                        return;
                    }
                } else if (resultCode == 3) {
                    // resultCode 3 only stops the footer spinner, with no message.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        	programAdapter.setEditMode(false);
                        }
                    });
                    return;
                } else {
                    // Any resultCode other than 1 and 3 shows the generic failure; the empty
                    // message is shown only if nothing is listed yet.
                    showMessage(null, getString(com.zennolor.dokodemodiga.R.string.error_searchrec_failed));
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	programAdapter.setEditMode(false);
                            if (emptyLayout.isShown()) {
                                emptyLayout.setVisibility(View.INVISIBLE);
                            }
                            if (programAdapter.getProgramCount() == 0) {
                                if (recyclerView.isShown()) {
                                    recyclerView.setVisibility(View.INVISIBLE);
                                }
                                if (!emptyMessage.isShown()) {
                                    emptyMessage.setText(com.zennolor.dokodemodiga.R.string.allreclist_nocontents);
                                    emptyMessage.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                    return;
                }
            }
        });
    }

    /**
     * Shows the premium prompt with message and a link that opens the UrlConstants product page in
     * a VIEW intent. On dismiss, refreshForMode(false) runs unless an update is pending, then the
     * pending flag is cleared and pendingPremiumType reset to 0, in that order so refreshForMode
     * still sees the type.
     */
    private void showPremiumDialog(int type, String message)
    {
        this.pendingPremiumType = type;
        LinearLayout layout = (LinearLayout)getActivity().getLayoutInflater().inflate(com.zennolor.dokodemodiga.R.layout.dialog_induction_premium_member, null);
        TextView textView = (TextView)layout.findViewById(com.zennolor.dokodemodiga.R.id.induction_premium_member_message);
        textView.setText(message);
        layout.findViewById(com.zennolor.dokodemodiga.R.id.show_premium_discripiton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Uri uri = Uri.parse(UrlConstants.getDimoraProductUrl());
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                getActivity().startActivity(intent);
            }
        });
        this.confirmDialog2 = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(com.zennolor.dokodemodiga.R.string.close_text, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        confirmDialog2.dismiss();
                        confirmDialog2 = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        confirmDialog2 = null;
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        if (!hasPendingUpdate()) {
                            refreshForMode(false);
                        }
                        setPendingUpdate(false);
                        pendingPremiumType = 0;
                    }
                }).show();
    }

    /**
     * Counterpart of expandView: only a VISIBLE view is animated, Y scaling from 1 to 0 in 100 ms,
     * and at the end it is set GONE so the layout reclaims the space.
     */
    private void animateHide(final View view)
    {
        if (view.getVisibility() == View.VISIBLE) {
            ScaleAnimation animation = new ScaleAnimation(1.0F, 1.0F, 1.0F, 0.0F);
            animation.setDuration(100L);
            animation.setFillAfter(false);
            animation.setFillBefore(true);
            animation.setFillEnabled(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            view.startAnimation(animation);
        }
    }

    /**
     * Builds three rows of two condition buttons into the tab 1 table or, for any other tab, the
     * other recording table. A table that already has three rows is left as it is, so repeated
     * switchTabView calls add nothing; clearConditionTables empties them.
     */
    private void setupConditionRows(View v, final int tab)
    {
        Drawable icon = getDialogOpenIcon();
        if (tab == 1) {
            if (this.allrecRecSearchCondition.getChildCount() >= 3) {
                return;
            }
        } else if (this.allrecChannelSearchCondition.getChildCount() >= 3) {
            return;
        }
        for (int rowIdx = 0; rowIdx < 3; rowIdx++)
        {
            TableLayout parentTable;
            if (tab == 1) {
                parentTable = this.allrecRecSearchCondition;
                // Each inflate appends one row to the table, so child rowIdx is the row just
                // added.
                getActivity().getLayoutInflater().inflate(com.zennolor.dokodemodiga.R.layout.search_condition_talbe_row, this.allrecRecSearchCondition);
            } else {
                parentTable = allrecChannelSearchCondition;
                getActivity().getLayoutInflater().inflate(com.zennolor.dokodemodiga.R.layout.search_condition_talbe_row, allrecChannelSearchCondition);
            }
            TableRow row = (TableRow)parentTable.getChildAt(rowIdx);
            for (int cellIdx = 0; cellIdx < row.getChildCount(); cellIdx++)
            {
                LinearLayout cell = (LinearLayout)row.getChildAt(cellIdx);
                // A cell whose default text equals search_none keeps only an invisible button with
                // no id, label or listener.
                if (getString(com.zennolor.dokodemodiga.R.string.search_none).equals(getString(this.recDefaultIds[rowIdx][cellIdx])))
                {
                    ((Button)cell.getChildAt(1)).setVisibility(View.INVISIBLE);
                }
                else
                {
                    ((TextView)cell.getChildAt(0)).setText(getString(this.recLabelIds[rowIdx][cellIdx]));
                    ((Button)cell.getChildAt(1)).setText(getString(this.recDefaultIds[rowIdx][cellIdx]));
                    ((Button)cell.getChildAt(1)).setId(this.recButtonIds[rowIdx][cellIdx]);
                    // On tab 2 the cells labelled view_unview, auto_reservation and genre are
                    // disabled; the match is on label text, so those strings must stay distinct
                    // from the other labels.
                    if (tab == 2) {
                        if (getString(com.zennolor.dokodemodiga.R.string.view_unview).equals(
                                        getString(this.recLabelIds[rowIdx][cellIdx])) 
                        		|| getString(com.zennolor.dokodemodiga.R.string.auto_reservation).equals(
                                        getString(this.recLabelIds[rowIdx][cellIdx])) 
                        		|| getString(com.zennolor.dokodemodiga.R.string.genre).equals(
                                        getString(this.recLabelIds[rowIdx][cellIdx])) ) {
                            ((Button)cell.getChildAt(1)).setEnabled(false);
                        }
                    } else {
                        ((Button)cell.getChildAt(1)).setEnabled(true);
                    }
                    // The search_order cell is kept in the row but hidden; the sort spinner covers
                    // that choice.
                    if (getString(com.zennolor.dokodemodiga.R.string.search_order).equals(
                                    getString(this.recLabelIds[rowIdx][cellIdx]))) {
                        cell.setVisibility(View.INVISIBLE);
                    }
                    ((Button)cell.getChildAt(1)).setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                    ((Button)cell.getChildAt(1)).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Clicks pass through isDebounceElapsed before the condition dialog
                            // opens.
                            if(!isDebounceElapsed()) {
                                return;
                            }
                            showSearchConditionDialog(v, tab);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called by downloadCallback for states 3, 4 and 6 with the row itself; contains and remove
     * look it up with equals against the stored weak references.
     */
    private void removeFromSelection(StatusInfo item)
    {
        if (!cachedViewRefs.contains(item)) {
            return;
        }
        cachedViewRefs.remove(item);
    }

    /**
     * Thread-independent wrapper around showAlert: it runs at once on the main thread and is
     * posted from any other thread.
     */
    private void showMessage(final String title, final String message)
    {
    	if (isMainThread())
    	{
    		showAlert(title, message);
    		return;
    	}
    	getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAlert(title, message);
            }
        });
    }

	/**
	 * Condition picker for tab 0: button 1 sets the channel type into defaultLabelB and button 2
	 * the genre into defaultLabelC, with the checked index kept in counterE. Values take effect at
	 * the next resetForTab(0).
	 */
	private void showReclistChoice(View v) {

		if(!isLoaded()) return;

		int id = v.getId();
		final Button button = (Button) v;

		int searchTab = 0;
		switch(id)
		{
			case R.id.reclist_search_conditions_button_1:
				int channelsId = R.array.broadcast_type_label;
				int channelsVal = R.array.broadcast_type_value;
				// Extended devices use the broadcast_type_4k arrays, as in
				// showSearchConditionDialog.
				if(app.getDeviceDetails(deviceId).isExtended()) {
					channelsId = R.array.broadcast_type_4k_label;
					channelsVal = R.array.broadcast_type_4k_value;
				}
				choiceLabels = getResources().getStringArray(channelsId);
				choiceValues = getResources().getStringArray(channelsVal);
				break;
			case R.id.reclist_search_conditions_button_2:
				choiceLabels = getResources().getStringArray(R.array.genre_label);
				choiceValues = getResources().getStringArray(R.array.genre_value);
				searchTab = 1;
				break;
		}

		new AlertDialog.Builder(getActivity())
			.setSingleChoiceItems(choiceLabels, counterE[searchTab], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					button.setText(choiceLabels[which]);
					
					switch(id)
					{
						case R.id.reclist_search_conditions_button_1:
							defaultLabelB=choiceValues[which];
							counterE[0] = which;
							break;
						case R.id.reclist_search_conditions_button_2:
							defaultLabelC=choiceValues[which];
							counterE[1] = which;
							break;
					}
					dialog.dismiss();
				}
			})
			.show();
	}

	/**
	 * Scene condition picker: buttons 1 to 4 set target, period, type and genre. mode 1 writes
	 * sceneParamsA and counterC, any other mode defaultValues and counterD; loadParams reads them
	 * on the next reset.
	 */
	private void showSearchConditionChoice(View v, final int mode) {

		if(!isLoaded()) return;

		int id = v.getId();
		final Button button = (Button) v;

		int searchTab = 0;
		switch(id)
		{
			case R.id.reclist_search_conditions_button_1:
				choiceLabels = getResources().getStringArray(R.array.search_target_label);
				choiceValues = getResources().getStringArray(R.array.search_target_value);
				searchTab = 0;
				break;
			case R.id.reclist_search_conditions_button_2:
				choiceLabels = getResources().getStringArray(R.array.search_period_label);
				choiceValues = getResources().getStringArray(R.array.search_period_value);
				searchTab = 1;
				break;
			case R.id.reclist_search_conditions_button_3:
				choiceLabels = getResources().getStringArray(R.array.search_sceneType_label);
				choiceValues = getResources().getStringArray(R.array.search_sceneType_value);
				searchTab = 2;
				break;
			case R.id.reclist_search_conditions_button_4:
				choiceLabels = getResources().getStringArray(R.array.genre_scene_label);
				choiceValues = getResources().getStringArray(R.array.genre_scene_value);
				searchTab = 3;
				break;
		}

		if(mode==1)
			new AlertDialog.Builder(getActivity())
				.setSingleChoiceItems(choiceLabels, counterC[searchTab], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
						button.setText(choiceLabels[which]);

						switch(id)
						{
							case R.id.reclist_search_conditions_button_1:
								sceneParamsA[0]=choiceValues[which];
								counterC[0] = which;
								break;
							case R.id.reclist_search_conditions_button_2:
								sceneParamsA[1]=choiceValues[which];
								counterC[1] = which;
								break;
							case R.id.reclist_search_conditions_button_3:
								sceneParamsA[2]=choiceValues[which];
								counterC[2] = which;
								break;
							case R.id.reclist_search_conditions_button_4:
								sceneParamsA[3]=choiceValues[which];
								counterC[3] = which;
								break;
						}
						dialog.dismiss();
					}
				})
				.show();
		else
			new AlertDialog.Builder(getActivity())
				.setSingleChoiceItems(choiceLabels, counterD[searchTab], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						button.setText(choiceLabels[which]);

						switch(id)
						{
							case R.id.reclist_search_conditions_button_1:
								defaultValues[0]=choiceValues[which];
								counterD[0] = which;
								break;
							case R.id.reclist_search_conditions_button_2:
								defaultValues[1]=choiceValues[which];
								counterD[1] = which;
								break;
							case R.id.reclist_search_conditions_button_3:
								defaultValues[2]=choiceValues[which];
								counterD[2] = which;
								break;
							case R.id.reclist_search_conditions_button_4:
								defaultValues[3]=choiceValues[which];
								counterD[3] = which;
								break;
						}
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Deletes one recording after a confirmation. The request runs on a worker thread; the reply
	 * closes the loading dialog and the row menu still held in confirmDialog, then marks the row
	 * pending or shows an error.
	 */
	private void confirmDeleteItem(final StatusInfo item)
	{
		confirmDialog2 = new AlertDialog.Builder(getActivity())
			.setMessage(R.string.confirm_delete_content)
			.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener(){
				@Override
				public void onClick(
					DialogInterface dialog, int which)
				{
					final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
					loadingDialog.show();
					new Thread(new Runnable(){
						@Override
						public void run()
						{
							searchApi.deleteContent(item.details.id, item.details.url,item.details.deviceId, new RequestManager.DeleteCallback() {
								@Override
								public void onResponse(int status, String str, String hex, String errorMessage,String transactionId) {
									loadingDialog.dismiss();

									confirmDialog.dismiss();
									confirmDialog = null;
									if(status == 1 && str.equals("OK"))
									{
										// Same pending marking as a bulk delete: region gets the
										// transaction id, channel "030" collapses the row on tab
										// 1, and itemRefs with settingsStore let statusListener
										// settle it.
										item.details.region = transactionId;
										item.details.channel = "030";
										synchronized (itemRefs) {
											itemRefs.add(new WeakReference<StatusInfo>(item));
										}
										// follow the pending transaction until it completes
										settingsStore.addTransaction(transactionId);
										int index = programAdapter.getPosition(item);
										if(index >= 0)
											programAdapter.notifyItemChanged(index);
										return;
									}
									// The server's message is preferred; otherwise the generic
									// delete error string is shown.
									if(errorMessage!=null)
										showMessage(null, errorMessage);
									else
										showMessage(null, getString(R.string.error_delete_content));
								}
							});
						}
					}).start();
				}})
			.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener(){
				@Override
				public void onClick(
					DialogInterface dialog,
					int which)
				{
					confirmDialog2.dismiss();
					confirmDialog2 = null;
				}})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					confirmDialog2 = null;
				}})
			.show();
	}


	/**
	 * Hint for the search field: tab 0 uses the programme hint; other tabs use the scene or
	 * recording hint by isSceneMode. Does nothing before onCreateView.
	 */
	private void updateSearchHint(int i)
	{
		if(searchEditText == null) return;

		if(i == 0)
			searchEditText.setHint(R.string.allreclist_program_search_hint);
		else{
			if(isSceneMode)
				searchEditText.setHint(R.string.allreclist_scene_search_hint);
			else
				searchEditText.setHint(R.string.allreclist_search_hint);
		}
	}

	/**
	 * Builds the single condition row of tab 0 once; the child-count check keeps later calls from
	 * adding rows. Its buttons reuse the rec button ids 1 and 2 and open showReclistChoice.
	 */
	private void addSearchRows(View v)
	{
		Drawable drawable = getDialogOpenIcon();
		int count = pgmSearchCondition.getChildCount();
		if(count>=1) return;

		for(int i = 0; i < 1; i++)
		{

			getActivity().getLayoutInflater().inflate(R.layout.search_condition_talbe_row, pgmSearchCondition);
			TableRow tr = (TableRow)pgmSearchCondition.getChildAt(i);
			for(int j = 0; j < tr.getChildCount(); j++)
			{
				LinearLayout layout = (LinearLayout)tr.getChildAt(j);

				TextView textView = (TextView)layout.getChildAt(0);
				textView.setText(getString(searchLabelIds[i][j]));

				Button button = (Button)layout.getChildAt(1);
				button.setText(getString(searchDefaultIds[i][j]));
				button.setId(searchButtonIds[i][j]);
				button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

				button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						if(!isDebounceElapsed()) return;
						showReclistChoice(v);
					}
				});
			}
		}
	}

	/**
	 * Builds the two scene condition rows once into the table for mode 1 or for any other mode;
	 * buttons 1 to 4 open showSearchConditionChoice with the same mode.
	 */
	private void addSearchTableRows(View v, final int mode)
	{
		Drawable drawable = getDialogOpenIcon();
		if(mode==1){
			int count = sceneRecSearchCondition.getChildCount();
			if(count>=2) return;
		}else{
			int count = sceneChannelSearchCondition.getChildCount();
			if(count>=2) return;
		}

		for(int i = 0; i < 2; i++)
		{
			if(mode==1)
				getActivity().getLayoutInflater().inflate(R.layout.search_condition_talbe_row, sceneRecSearchCondition);
			else
				getActivity().getLayoutInflater().inflate(R.layout.search_condition_talbe_row, sceneChannelSearchCondition);

			TableRow tr;
			if(mode==1)
				tr = (TableRow)sceneRecSearchCondition.getChildAt(i);
			else
				tr = (TableRow)sceneChannelSearchCondition.getChildAt(i);

			for(int j = 0; j < tr.getChildCount(); j++)
			{
				LinearLayout layout = (LinearLayout)tr.getChildAt(j);

				// A default of search_none hides the button and leaves it without a label, id or
				// listener.
				boolean none = getString(R.string.search_none).equals(getString(sceneDefaultIds[i][j]));

				if(none)
				{
					Button button = (Button)layout.getChildAt(1);
					button.setVisibility(View.INVISIBLE);
				}
				else 
				{
					TextView textView = (TextView)layout.getChildAt(0);
					textView.setText(getString(sceneLabelIds[i][j]));
	
					Button button = (Button)layout.getChildAt(1);
					button.setText(getString(sceneDefaultIds[i][j]));
					button.setId(sceneButtonIds[i][j]);
					button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
	
					button.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v)
						{
							if(!isDebounceElapsed()) return;
							showSearchConditionChoice(v, mode);
						}
					});
	
	
				}
			}
		}
	}
	
	
	/**
	 * The editable title is read from and written back to details.codec.
	 */
	private void showEditTitleDialog(final StatusInfo item)
	{
		// Builds the rename dialog; on OK the input is checked for byte length and character set
		// before any request is sent, and the dialog stays open with an error line when either
		// check fails.
		LinearLayout dialog = (LinearLayout)(getActivity().getLayoutInflater().inflate(R.layout.dialog_edittitle, null));
		final EditText editText = (EditText)dialog.findViewById(R.id.edittitle);
		final TextView errorText = (TextView)dialog.findViewById(R.id.edit_title_error_message);
		String title = item.details.codec;
		editText.setText(title);
		// Losing focus closes the keyboard; gaining it forces the soft keyboard visible for the
		// dialog window once confirmDialog2 exists.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
                    if(confirmDialog2!=null){
                        confirmDialog2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
				}
			}
		});
		
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// After any edit, an empty field disables OK and a non-empty one enables it again.
			@Override
			public void afterTextChanged(Editable s)
			{
				String str = s.toString();
				if(str.length() == 0)
					confirmDialog2.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				else
					confirmDialog2.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		});

		confirmDialog2 = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.confirm_edit_title)
			.setView(dialog)
			.setPositiveButton(R.string.ok, null)
			.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					confirmDialog2.dismiss();
					confirmDialog2 = null;
				}})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					confirmDialog2 = null;
				}})
			.show();
		
		// The positive button is wired here so the dialog stays open on invalid input.
		Button okButton = confirmDialog2.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v)
			{
				final String editeText = editText.getText().toString();
				boolean chk=false;
				// First check: the MS932 encoding must be under maxSjisBytes. Example: 255
				// two-byte characters make 510 bytes and pass, 256 make 512 and fail.
				if(!fitsSjis(editeText)){
					errorText.setText(R.string.edit_title_over_limit);
					errorText.setVisibility(View.VISIBLE);
				}else{
					int result = byteCount+1;
					try {
						// Second check: every character must fall in the ranges isAllSjis accepts;
						// an exception while checking counts as failure.
						chk = isAllSjis(editeText);
					} catch (Exception e) {
						chk = false;
					}
					if(chk){
						errorText.setVisibility(View.GONE);
						confirmDialog2.dismiss();
						confirmDialog2 = null;

						// The rename runs on a worker thread behind a loading dialog; the edit
						// dialog is already closed at this point.
						final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
						loadingDialog.show();
						new Thread(new Runnable(){
							@Override
							public void run()
							{
								searchApi.renameContent(item.details.id, item.details.url, editeText, item.details.deviceId, new RequestManager.RenameCallback() {
									@Override
									public void onResponse(int status, String str, String hex, String errorMessage,final String transactionId) {
										loadingDialog.dismiss();

										confirmDialog.dismiss();
										confirmDialog = null;
										if(status == 1 && str.equals("OK"))
										{
											// codec gets the new title at once and channel "031";
											// statusListener later applies the title the server
											// reports for that job and clears the pending marks.
											item.details.codec = editeText;
											item.details.region = transactionId;
											item.details.channel = "031";
											synchronized (itemRefs) {
												itemRefs.add(new WeakReference<StatusInfo>(item));
											}
											settingsStore.addTransaction(transactionId);
											int index = programAdapter.getPosition(item);
											if(index >= 0)
												programAdapter.notifyItemChanged(index);
											return;
										}

										if(errorMessage!=null)
											showMessage(null, errorMessage);
										else
											showMessage(null, getString(R.string.error_edit_title));
									}
								});
							}
						}).start();
					}else{
						String msg = getString(R.string.edit_title_containing_irregular_character,result+"");
						errorText.setText(msg);
						errorText.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

    /**
     * True only on the thread that owns the main looper.
     */
    static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Reloads one tab from scratch: cancels the current request, drops queued page loads, copies
     * the chosen conditions with loadParams, starts a new queue, clears every shared list and
     * moves the list views into the tab's container. It then either shows a prompt or posts the
     * first page load to loadQueue.
     */
    private void resetForTab(int i) {
        // Cancel current network operation
        if (currentRequest != null) {
            currentRequest.requestCancel();
            currentRequest = null;
        }
        // Kill existing handler
        if (loadQueue != null) {
            loadQueue.flushPending();
            loadQueue = null;
        }

        // Conditions are copied before the queue is made, so the posted load sends the values
        // picked so far.
        loadParams(i);

        // Setup new worker handler
        loadQueue = new BackgroundHandler(ProgramListFragment.class.getSimpleName());

        switch (i) {
            case 0:
                // All row lists and weak-reference lists are cleared for every tab, so later
                // download and transaction updates for old rows find nothing.
                programs.clear();
                cachedViewRefs.clear();
                itemRefs.clear();
                lastItemRef.clear();
                channelList.clear();

                foundPrograms.clear();
                // All three containers are emptied first because a view that has a parent cannot
                // be added to another; emptyMessage, swipeRefresh and emptyLayout then join this
                // tab's container.
                containerOne.removeAllViews();
                containerTwo.removeAllViews();
                bottomPanel.removeAllViews();
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                emptyMessage.setVisibility(View.INVISIBLE);
                containerOne.addView(emptyMessage);
                containerOne.addView(swipeRefresh);
                containerOne.addView(emptyLayout);
                // Tab 0 never shows the floating button.
                floatingButton.setVisibility(View.GONE);

                recyclerView.setAdapter(defaultAdapter);

                // The default title means no keyword yet, so a prompt replaces the search and the
                // loading view is hidden.
                if (defaultLabelA.equals(ProgramSearchRequest.defaultTitle)) {
                    //初期文言
                    emptyLayout.setVisibility(View.INVISIBLE);

                    if (recyclerView.isShown()) {
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                    if (!emptyMessage.isShown()) {
                        emptyMessage.setText(R.string.msg_search_inputpgmname);
                        emptyMessage.setVisibility(View.VISIBLE);
                    }

                } else {
                    // --------------------------------
                    // Start the search
                    // --------------------------------

                    recyclerView.setAdapter(defaultAdapter);

                    loadQueue.post(new Runnable() {
                        @Override
                        public void run() {
                            performSearch(50, 0);
                        }
                    });
                }
                break;
            case 1:
                programs.clear();
                cachedViewRefs.clear();
                itemRefs.clear();
                lastItemRef.clear();
                channelList.clear();

                foundPrograms.clear();
                containerOne.removeAllViews();
                containerTwo.removeAllViews();
                bottomPanel.removeAllViews();
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                emptyMessage.setVisibility(View.INVISIBLE);
                containerTwo.addView(emptyMessage);
                containerTwo.addView(swipeRefresh);
                containerTwo.addView(emptyLayout);

                // The floating button returns on tabs 1 and 2 unless rows are being selected.
                if (!selectionMode) {
                    floatingButton.setVisibility(View.VISIBLE);
                }

                if (!isSceneMode) {
                    if (channelKeyword.equals(RecordingListRequest.defaultTitle)) {
                        //初期文言
                        emptyLayout.setVisibility(View.INVISIBLE);

                        if (recyclerView.isShown()) {
                            recyclerView.setVisibility(View.INVISIBLE);
                        }
                        if (!emptyMessage.isShown()) {
                            emptyMessage.setText(R.string.msg_search_inputpgmname);
                            emptyMessage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        recyclerView.setAdapter(programAdapter);
                        loadQueue.post(new Runnable() {
                            @Override
                            public void run() {
                                // Set just before the call on the queue thread: tab 1 sends
                                // zeroValueB.
                                channelFilter = RecordingListRequest.zeroValueB;
                                loadRecordings(50, 0);
                            }
                        });
                    }

                } else {

                    // シーン検索で使う機能（シーン）
                    if (lastSearchText.equals("")) {
                        //初期文言
                        emptyLayout.setVisibility(View.INVISIBLE);

                        if (recyclerView.isShown()) {
                            recyclerView.setVisibility(View.GONE);
                        }
                        if (!emptyMessage.isShown()) {
                            emptyMessage.setText(R.string.msg_search_inputscene);
                            emptyMessage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Fetch the list of program scenes
                        recyclerView.setAdapter(sceneAdapter);
                        loadQueue.post(new Runnable() {
                            @Override
                            public void run() {
                                // sceneIndex "0" marks a tab 1 scene search; the 300 is passed
                                // straight through as startSceneSearch's first argument.
                                sceneIndex = "0";
                                searchPrograms(300);
                            }
                        });
                    }
                }
                break;

            case 2:
                programs.clear();
                cachedViewRefs.clear();
                itemRefs.clear();
                lastItemRef.clear();
                channelList.clear();

                foundPrograms.clear();
                containerOne.removeAllViews();
                containerTwo.removeAllViews();
                bottomPanel.removeAllViews();
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                emptyMessage.setVisibility(View.INVISIBLE);
                bottomPanel.addView(emptyMessage);
                bottomPanel.addView(swipeRefresh);
                bottomPanel.addView(emptyLayout);

                if (!selectionMode) {
                    floatingButton.setVisibility(View.VISIBLE);
                }

                // デバイスの状態により一覧取得可否を判定
                ServiceConfig config = app.getDeviceDetails(deviceId);
                // Tab 2 lists only when the device's notice value is non-null and not "0" and the
                // device is playable; otherwise showUnregistered replaces the list.
                String minRev = app.getNoticeValue(deviceId);
                boolean isAbleToGetList = minRev != null && !minRev.equals("0") && config.isPlayable() ? true : false;

                if (isAbleToGetList) {

                    if (!isSceneMode) {

                        // The default device id also passes, without the playable check.
                        if (deviceId.equals(RecordingListRequest.defaultDeviceId) || app.getDeviceDetails(deviceId).isPlayable() == true) {
                            if (channelKeyword.equals(RecordingListRequest.defaultTitle)) {
                                //初期文言
                                emptyLayout.setVisibility(View.INVISIBLE);

                                if (recyclerView.isShown()) {
                                    recyclerView.setVisibility(View.INVISIBLE);
                                }
                                if (!emptyMessage.isShown()) {
                                    emptyMessage.setText(R.string.msg_search_inputpgmname);
                                    emptyMessage.setVisibility(View.VISIBLE);
                                }
                            } else {
                                recyclerView.setAdapter(programAdapter);
                                loadQueue.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Tab 2 sends oneValueC.
                                        channelFilter = RecordingListRequest.oneValueC;
                                        loadRecordings(50, 0);
                                    }
                                });
                            }
                        } else {
                            showUnregistered(false);
                        }

                    } else {
                        if (deviceId.equals("") || app.getDeviceDetails(deviceId).isPlayable() == true) {
                            // シーン検索で使う機能（シーン）
                            if (lastSearchText.equals("")) {
                                //初期文言
                                emptyLayout.setVisibility(View.INVISIBLE);

                                if (recyclerView.isShown()) {
                                    recyclerView.setVisibility(View.INVISIBLE);
                                }
                                if (!emptyMessage.isShown()) {
                                    emptyMessage.setText(R.string.msg_search_inputscene);
                                    emptyMessage.setVisibility(View.VISIBLE);
                                }
                            } else {

                                // Fetch the list of program scenes
                                recyclerView.setAdapter(sceneAdapter);
                                loadQueue.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // sceneIndex "1" marks a tab 2 scene search.
                                        sceneIndex = "1";
                                        searchPrograms(300);
                                    }
                                });
                            }
                        } else {
                            showUnregistered(false);
                        }
                    }
                } else {
                    showUnregistered(false);
                }
                break;
        }
    }

    /**
     * Text for a recording's destination: "0" and "1" map to the reserve_to_hdd and reserve_to_usb
     * strings, anything else to an empty string.
     */
    private String getRecordDestLabel(String dest) {
        if (dest.equals("0")) {
            return getString(R.string.reserve_to_hdd);
        } else if (dest.equals("1")) {
            return getString(R.string.reserve_to_usb);
        }
        return "";
    }

    /**
     * Scene search with the loaded scene parameters; results are appended to foundPrograms. Scene
     * results are not paged, since onScrolled skips scene mode.
     */
    private void searchPrograms(int delay) {

        currentRequest = searchApi.startSceneSearch(
                delay,
                deviceId,
                lastSearchText,
                sceneIndex,
                sceneTarget,
                pageStep,
                paramThree,
                extraFilter,
                new RequestManager.ScheduleCallback() {
                    @Override
                    public void onScheduleResult(int mode, String status, String errorCode, String errorMessage, int itemCount, ArrayList<ChannelInfo> channels) {
                        // Replies after detach or release are dropped.
                        if (!isDetached() && getActivity() != null) {
                            if (!isLoaded()) {
                                return;
                            }

                            // Handle the response to search
                            if (mode == 1) {
                                // mode 1 carries a result; 3 is the cancellation ignored below;
                                // any other mode shows the generic failure.
                                if (status.equals("OK")) {

                                    // itemCount 0 always shows the no-scene message, while the
                                    // error paths show it only when the adapter is empty.
                                    if (itemCount > 0) {

                                        for (int i = 0; i < channels.size(); i++) {
                                                // プログラム情報を追加する
                                                ChannelInfo catalog = channels.get(i);
                                                foundPrograms.add(catalog);
                                        }

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (emptyLayout.isShown()) {
                                                    emptyLayout.setVisibility(View.INVISIBLE);
                                                }

                                                if (!recyclerView.isShown()) {
                                                    recyclerView.setVisibility(View.VISIBLE);
                                                }

                                                if (emptyMessage.isShown()) {
                                                    emptyMessage.setVisibility(View.INVISIBLE);
                                                }
                                                sceneAdapter.notifyDataSetChanged();
                                                recyclerView.invalidate();
                                            }
                                        });

                                    } else {

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (emptyLayout.isShown()) {
                                                    emptyLayout.setVisibility(View.INVISIBLE);
                                                }

                                                if (recyclerView.isShown()) {
                                                    recyclerView.setVisibility(View.INVISIBLE);
                                                }

                                                if (!emptyMessage.isShown()) {
                                                    emptyMessage.setText(R.string.msg_search_noscene);
                                                    emptyMessage.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    if (errorMessage != null && !errorMessage.isEmpty()) {
                                        showMessage(null, errorMessage);
                                    } else {
                                        showMessage(null, getString(R.string.error_searchrec_failed));
                                    }

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (emptyLayout.isShown()) {
                                                emptyLayout.setVisibility(View.INVISIBLE);
                                            }

                                            // 検索結果アダプタ内の件数を確認して、0件の場合は「結果無し」表示
                                            if (sceneAdapter.getContentCount() == 0) {
                                                if (recyclerView.isShown()) {
                                                    recyclerView.setVisibility(View.INVISIBLE);
                                                }

                                                if (!emptyMessage.isShown()) {
                                                    emptyMessage.setText(R.string.msg_search_noscene);
                                                    emptyMessage.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    });
                                }
                            } else {
                                /*
                                  リクエストキャンセルによる終了をエラーとして扱わない
                                */
                                if (mode == 3) {
                                    return;
                                }

                                showMessage(null, getString(R.string.error_searchrec_failed));

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (emptyLayout.isShown()) {
                                            emptyLayout.setVisibility(View.INVISIBLE);
                                        }

                                        // 検索結果アダプタ内の件数を確認して、0件の場合は「結果無し」表示
                                        if (sceneAdapter.getContentCount() == 0) {
                                            if (recyclerView.isShown()) {
                                                recyclerView.setVisibility(View.INVISIBLE);
                                            }

                                            if (!emptyMessage.isShown()) {
                                                emptyMessage.setText(R.string.msg_search_noscene);
                                                emptyMessage.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Tab 0 takes no parameters. Other tabs copy from labelsA or labelsB, which need seven
     * slots, or in scene mode from sceneParamsA or defaultValues, which need four slots.
     */
    private void loadParams(int i) {
        // Tab 0 reads its conditions from defaultLabelA, B and C directly, so nothing is copied.
        if (i == 0) return;

        // Outside scene mode, tab 1 copies labelsA and any other tab labelsB; in scene mode, tab 1
        // copies sceneParamsA and any other tab defaultValues.
        if (!isSceneMode) {
            if (i == 1) {
                bandKey = labelsA[0];
                channelKey = labelsA[1];
                sortFilter = labelsA[2];
                lastSearchKey = labelsA[3];
                categoryFilter = labelsA[4];
                serviceFilter = labelsA[5];
                extraKey = labelsA[6];
            } else {
                bandKey = labelsB[0];
                channelKey = labelsB[1];
                sortFilter = labelsB[2];
                lastSearchKey = labelsB[3];
                categoryFilter = labelsB[4];
                serviceFilter = labelsB[5];
                extraKey = labelsB[6];
            }
        } else {

            if (i == 1) {
                sceneTarget = sceneParamsA[0];
                pageStep = sceneParamsA[1];
                paramThree = sceneParamsA[2];
                extraFilter = sceneParamsA[3];
            } else {
                sceneTarget = defaultValues[0];
                pageStep = defaultValues[1];
                paramThree = defaultValues[2];
                extraFilter = defaultValues[3];
            }
        }
    }

    /**
     * Replaces the list of the bottom tab with an HTML message whose link tags come from two
     * strings; LinkMovementMethod makes the link tappable. isScene picks between the two message
     * texts; the calls shown all pass false.
     */
    private void showUnregistered(boolean isScene) {
        String message;
        emptyLayout.setVisibility(View.INVISIBLE);
        // removeView first, so addView below never meets a view that already has this parent.
        bottomPanel.removeView(emptyMessage);

        if (!isScene) {
            message = getString(R.string.not_selected_channel_device, new Object[]{getString(R.string.all_exported_contents_list_device_not_registered_ataghead), getString(R.string.all_exported_contents_list_device_not_registered_atagtail)});
        } else {
            message = getString(R.string.not_registration_channel_device, new Object[]{getString(R.string.all_exported_contents_list_device_not_registered_ataghead), getString(R.string.all_exported_contents_list_device_not_registered_atagtail)});
        }
        Spanned styled = AppUtils.fromHtml(message);
        emptyMessage.setMovementMethod(LinkMovementMethod.getInstance());
        emptyMessage.setText(styled);
        emptyMessage.setVisibility(View.VISIBLE);
        bottomPanel.addView(emptyMessage);
    }

    /**
     * Byte-length check on the MS932 encoding, strictly below maxSjisBytes. An encoding the
     * runtime lacks counts as too long.
     */
    private boolean fitsSjis(String text) {
        try {
            byte[] collection = text.getBytes("MS932");
            return collection.length < maxSjisBytes;
        } catch (UnsupportedEncodingException e) {
            return false;
        }

    }

    /**
     * Maps a sort choice to a sort key in slot 5 and an order in slot 6 of the current tab's
     * array: 0 date descending, 1 title descending, 3 date ascending, 4 title ascending. Any other
     * value, 2 for instance, changes nothing. The spinner passes codes from sortOrderValues; the
     * condition dialog passes its raw index.
     */
    private void setReserveDest(int newItem) {
        switch (newItem) {
            case 0:
                // Tab 1 uses labelsA and any other tab uses labelsB, matching the split in
                // loadParams.
                if (tabHost.getCurrentTab() == 1) {
                    labelsA[5] = RecordingListRequest.dateSortKey;
                    labelsA[6] = RecordingListRequest.descOrder;
                } else {
                    labelsB[5] = RecordingListRequest.dateSortKey;
                    labelsB[6] = RecordingListRequest.descOrder;
                }
                break;
            case 1:
                if (tabHost.getCurrentTab() == 1) {
                    labelsA[5] = RecordingListRequest.titleSortKey;
                    labelsA[6] = RecordingListRequest.descOrder;
                } else {
                    labelsB[5] = RecordingListRequest.titleSortKey;
                    labelsB[6] = RecordingListRequest.descOrder;
                }
                break;
            case 3:
                if (tabHost.getCurrentTab() == 1) {
                    labelsA[5] = RecordingListRequest.dateSortKey;
                    labelsA[6] = RecordingListRequest.ascOrder;
                } else {
                    labelsB[5] = RecordingListRequest.dateSortKey;
                    labelsB[6] = RecordingListRequest.ascOrder;
                }
                break;
            case 4:
                if (tabHost.getCurrentTab() == 1) {
                    labelsA[5] = RecordingListRequest.titleSortKey;
                    labelsA[6] = RecordingListRequest.ascOrder;
                } else {
                    labelsB[5] = RecordingListRequest.titleSortKey;
                    labelsB[6] = RecordingListRequest.ascOrder;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the tab report: any pending poll is cancelled, the sent flag cleared, and a new
     * TabSaveTask carrying isClick is scheduled.
     */
    private void refreshResults(boolean isClick) {
        //これから検索を実行するので、保留されている検索をキャンセルする
        cancelPolling();
        setSent(false);

        setPollTask(new ProgramListFragment.TabSaveTask(isClick));
        schedulePolling();
    }

    /**
     * Walks the MS932 bytes of input one character at a time, with i over bytes and n over
     * characters. Single bytes must be 0x20 to 0x7E or 0xA1 to 0xDF; a lead byte must be followed
     * by a trail byte and the pair must fall in the listed code ranges. byteCount ends as the
     * number of characters accepted before the first failure.
     */
    private boolean isAllSjis(String input) throws UnsupportedEncodingException {
        // An input whose first char has the hex code 301c is accepted at once, without checking
        // the rest. An empty input throws here, and the caller's catch turns that into a failure.
        String head = Integer.toHexString(Integer.valueOf(input.charAt(0)));
        if (head.equals("301c")) return true;

        byte[] sjis = input.getBytes("MS932");
        byteCount = 0;
        int n = 0;

        for (int i = 0; i < sjis.length; i++, n++) {
            int s = sjis[i] & 0x000000FF;

            boolean isFF = false;
            // A pair led by 0x88 takes its trail from isShiftJisUpperTrailByte, which starts at
            // 0x9F; other leads allow the full trail range.
            if (0x88 == s) {
                isFF = true;
            }
            if (isShiftJisLead(s)) {
                i++;
                // A lead byte at the end of the array has no trail, so the text fails.
                if (i >= sjis.length) {
                    return false;
                }
                int s2 = sjis[i] & 0x000000FF;
                if (isFF) {
                    if (!isShiftJisUpperTrailByte(s2)) {
                        return false;
                    }
                } else {
                    if (!isShiftJisTrailByte(s2)) {
                        return false;
                    }
                }

                // Example: lead 0x83 with trail 0x41 gives c = 0x8341, inside 0x8140 to 0x84FE, so
                // the character passes and byteCount goes up by one.
                int c = s << 8 | s2;
                if (!((0x8140 <= c && c <= 0x84fe) || (0x889f <= c && c <= 0x989e) ||
                        (0x989f <= c && c <= 0x9ffc) || (0xe040 <= c && c <= 0xeafc))) {
                    return false;
                }

            } else {
                // String.getBytes writes '?' for a character MS932 cannot encode, so a '?' byte is
                // accepted only when the input really has '?' at character position n.
                if ('?' != input.charAt(n) && '?' == s) {
                    return false;
                }

                if (!((0x20 <= s && s <= 0x7e) || (0xa1 <= s && s <= 0xdf))) {
                    return false;
                }
            }

            byteCount++;
        }

        return true;
    }

    /**
     * Shows exactly one condition table for the tab and mode and hides the other four; the needed
     * rows are built on first use. Does nothing before onCreateView.
     */
    private void switchTabView(int tabId) {
        if (contentView == null) return;

        if (tabId == 0) {
            addSearchRows(contentView);

            pgmSearchCondition.setVisibility(View.VISIBLE);

            allrecRecSearchCondition.setVisibility(View.GONE);
            allrecChannelSearchCondition.setVisibility(View.GONE);

            sceneRecSearchCondition.setVisibility(View.GONE);
            sceneChannelSearchCondition.setVisibility(View.GONE);
        } else {
            if (!isSceneMode) {
                setupConditionRows(contentView, tabId);
                if (tabId == 1) {
                    allrecRecSearchCondition.setVisibility(View.VISIBLE);
                    allrecChannelSearchCondition.setVisibility(View.GONE);
                } else {
                    allrecRecSearchCondition.setVisibility(View.GONE);
                    allrecChannelSearchCondition.setVisibility(View.VISIBLE);
                }
                pgmSearchCondition.setVisibility(View.GONE);
                sceneRecSearchCondition.setVisibility(View.GONE);
                sceneChannelSearchCondition.setVisibility(View.GONE);
            } else {
                addSearchTableRows(contentView, tabId);

                if (tabId == 1) {
                    sceneRecSearchCondition.setVisibility(View.VISIBLE);
                    sceneChannelSearchCondition.setVisibility(View.GONE);
                } else {
                    sceneChannelSearchCondition.setVisibility(View.VISIBLE);
                    sceneRecSearchCondition.setVisibility(View.GONE);
                }

                pgmSearchCondition.setVisibility(View.GONE);

                allrecRecSearchCondition.setVisibility(View.GONE);
                allrecChannelSearchCondition.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts keyword at the front of the history, moving it if present, keeps at most 30 entries,
     * saves the list and redraws. null and empty keywords are ignored. Example: 30 entries plus a
     * new word gives 31, and the oldest at the end is dropped.
     */
    private void addRecentSearch(String keyword) {
        if (keyword != null) {
            if (keyword.equals("")) {
                return;
            }
            if (containsSearch(keyword)) {
                moveToFront(keyword);
            } else {
                recentKeywords.add(0, keyword);
            }
            if (recentKeywords.size() > 30) {
                recentKeywords.remove(recentKeywords.size() - 1);
            }
            AppPreferences.saveSearchWordList(recentKeywords);
            recentAdapter.notifyDataSetChanged();
            searchResultsView.invalidate();
        }
    }

    /**
     * Clears every condition and keyword, selects tab, and leaves scene mode, restoring the
     * floating button's scene-search label.
     */
    private void switchTab(int tab) {
        resetSearchParams();
        tabHost.setCurrentTab(tab);
        if (isSceneMode) {
            floatingButton.setContent(3, getString(R.string.disp_scenesearch),
                    R.drawable.btn_search_w);
            isSceneMode = false;
        }
    }

    /**
     * Exact, case-sensitive match with equals.
     */
    private boolean containsSearch(String keyword) {
        for (int i = 0; i < recentKeywords.size(); i++) {
            if (keyword.equals(recentKeywords.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the first equal entry to index 0; the other entries keep their order.
     */
    private void moveToFront(String keyword) {
        for (int i = 0; i < recentKeywords.size(); i++) {
            if (keyword.equals(recentKeywords.get(i))) {
                recentKeywords.remove(i);
                recentKeywords.add(0, keyword);
                return;
            }
        }
    }

    // Shift_JIS byte range checks
    private boolean isShiftJisLead(int value) {
        // In hex: 0x81 to 0x84, 0x88 to 0x9F and 0xE0 to 0xEA, the lead bytes of the code ranges
        // checked in isAllSjis.
        return 129 <= value && value <= 132 || 136 <= value && value <= 159 || 224 <= value && value <= 234;
    }

    private boolean isShiftJisUpperTrailByte(int value) {
        // In hex: 0x9F to 0xFC.
        return 159 <= value && value <= 252;
    }

    private boolean isShiftJisTrailByte(int value) {
        // In hex: 0x40 to 0x7E and 0x80 to 0xFC.
        return 64 <= value && value <= 126 || 128 <= value && value <= 252;
    }

    /**
     * Callers pass the tab index. Tab 0 or scene mode hides the sort and select frame; tab 1 shows
     * it with the select button; any other tab shows it without, so selection mode can be entered
     * only from tab 1. Does nothing before onCreateView.
     */
    private void updateLoadingFrame(int state) {
        if (contentView == null) {
            return;
        }
        if (state == 0 || isSceneMode) {
            loadingFrame.setVisibility(View.GONE);
            return;
        }
        if (state == 1) {
            loadingFrame.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
            return;
        }
        loadingFrame.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.GONE);
    }

    /**
     * Example: with lastTapTime at t, a tap at t + 300 ms is ignored and one at t + 501 ms passes.
     * Callers record lastTapTime themselves.
     */
    private boolean isDebounceElapsed() {
        return System.currentTimeMillis() > lastTapTime + 500L;
    }

    /**
     * Refills sceneItems from the catalog list on a worker thread; the callback adds entries until
     * sceneItems holds as many as the list. Called when the condition panel opens with sceneItems
     * empty.
     */
    private void loadSceneItems() {
        sceneItems.clear();
        new Thread(new Runnable() {

            @Override
            public void run() {
                searchApi.requestCatalogList(new RequestManager.CatalogListCallback() {

                    @Override
                    public void onResult(int statusCode, String errorDetail, String fallbackDetail,
                                         String resultPayload, ArrayList<Catalog> list) {
                        if (statusCode == 1) {
                            for (int i = 0; i < list.size(); i++) {
                                ItemHolder holder = new ItemHolder();
                                holder.item = list.get(i);
                                if (sceneItems.size() == list.size()) {
                                    return;
                                }
                                sceneItems.add(holder);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns every keyword and condition to its default: clears the search text, resets the index
     * and value arrays, removes the built condition rows and restores the request fields.
     * switchTab calls it before a tab is chosen.
     */
    private void resetSearchParams() {
        sceneItems.clear();
        searchEditText.getEditableText().clear();
        resetCounters();
        clearConditionTables();
        channelKeyword = ProgramSearchRequest.defaultTitle;
        bandKey = ProgramSearchRequest.DEFAULT_BROADCAST;
        channelKey = ProgramSearchRequest.DEFAULT_CHANNEL;
        sortFilter = ProgramSearchRequest.DEFAULT_ORDER;
        sceneTarget = ProgramSearchRequest.DEFAULT_TARGET;
        paramThree = ProgramSearchRequest.DEFAULT_PERIOD;
        categoryFilter = ProgramSearchRequest.DEFAULT_GENRE;
        serviceFilter = ProgramSearchRequest.DEFAULT_TYPE;
        lastSearchText = "";
        startOffset = "0";
        pageStep = "1";
        extraKey = "";
        extraFilter = "";
        defaultLabelA = ProgramSearchRequest.defaultTitle;
        defaultLabelB = ProgramSearchRequest.defaultChannelType;
        defaultLabelC = ProgramSearchRequest.defaultGenre;
    }

    /**
     * Closes both dialog fields, drops queued loads, cancels the request and clears isLoaded so
     * late replies change nothing, then unregisters statusListener. downloadCallback stays
     * registered until onDetach. Called from onStop.
     */
    public void release() {
        if (confirmDialog2 != null) {
            confirmDialog2.cancel();
            confirmDialog2 = null;
        }
        if (confirmDialog != null) {
            confirmDialog.cancel();
            confirmDialog = null;
        }
        if (loadQueue != null) {
            loadQueue.flushPending();
            loadQueue = null;
        }
        if (currentRequest != null) {
            currentRequest.requestCancel();
            currentRequest = null;
        }
        isLoaded = false;
        settingsStore.removeListener(statusListener);
    }

    /**
     * Delete from the activity's action bar opens the bulk delete for the selected rows; an empty
     * selection or any other action does nothing.
     */
    @Override
    public void onActionSelected(BaseFragment.ActionType action) {
        if (action == BaseFragment.ActionType.ACTION_TYPE_DELETE) {
            if (!selectedItems.isEmpty()) {
                showDeleteConfirm(selectedItems);
            }
        }
    }

    /**
     * Draws the download controls from item.count and item.priority. A row whose details.muted is
     * false gets a disabled download icon and returns before the layout decision below. count 1
     * and 2 show the progress bar, at 0 and at priority; 3 a disabled icon with progress 100
     * hidden; 4 the error icon; 5 a disabled progress bar; any other value an enabled icon.
     */
    public void bindProgramView(StatusInfo item, final ProgramViewHolder2 holder) {
        if (!item.details.muted) {
            holder.downloadIcon.setVisibility(View.VISIBLE);
            holder.downloadIcon.setEnabled(false);
            holder.errorIcon.setVisibility(View.INVISIBLE);
            holder.downloadProgress.setVisibility(View.INVISIBLE);
            return;
        } else {
            if (item.count == 1) {
                holder.downloadIcon.setVisibility(View.INVISIBLE);
                holder.downloadIcon.setEnabled(true);
                holder.downloadProgress.setProgress(0);
                holder.downloadProgress.setVisibility(View.VISIBLE);
                holder.downloadProgress.setEnabled(true);
                holder.errorIcon.setVisibility(View.INVISIBLE);
            } else {
                switch (item.count) {
                    case 2: {
                        holder.downloadIcon.setVisibility(View.INVISIBLE);
                        holder.downloadIcon.setEnabled(true);
                        holder.downloadProgress.setProgress(item.priority);
                        holder.downloadProgress.setVisibility(View.VISIBLE);
                        holder.downloadProgress.setEnabled(true);
                        holder.errorIcon.setVisibility(View.INVISIBLE);
                        break;
                    }
                    case 3: {
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                        holder.downloadIcon.setEnabled(false);
                        holder.downloadProgress.setProgress(100);
                        holder.downloadProgress.setVisibility(View.INVISIBLE);
                        holder.downloadProgress.setEnabled(true);
                        holder.errorIcon.setVisibility(View.INVISIBLE);
                        break;
                    }
                    case 4: {
                        holder.downloadIcon.setVisibility(View.INVISIBLE);
                        holder.downloadIcon.setEnabled(true);
                        holder.downloadProgress.setProgress(0);
                        holder.downloadProgress.setVisibility(View.INVISIBLE);
                        holder.downloadProgress.setEnabled(true);
                        holder.errorIcon.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 5: {
                        holder.downloadIcon.setVisibility(View.INVISIBLE);
                        holder.downloadIcon.setEnabled(true);
                        holder.downloadProgress.setProgress(0);
                        holder.downloadProgress.setVisibility(View.VISIBLE);
                        holder.downloadProgress.setEnabled(false);
                        holder.errorIcon.setVisibility(View.INVISIBLE);
                        break;
                    }
                    default: {
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                        holder.downloadIcon.setEnabled(true);
                        holder.downloadProgress.setProgress(0);
                        holder.downloadProgress.setVisibility(View.INVISIBLE);
                        holder.downloadProgress.setEnabled(true);
                        holder.errorIcon.setVisibility(View.INVISIBLE);
                        break;
                    }
                }
            }
        }

        holder.errorIcon.setEnabled(true);
        // Runs after ProgramAdapter's own downloadLayout choice and overrides it: the layout shows
        // for visible rows on tab 1 and active rows on tab 2.
        if ((item.visible && this.tabHost.getCurrentTab() == 1)
                || (item.active && this.tabHost.getCurrentTab() == 2)) {
            holder.downloadLayout.setVisibility(View.VISIBLE);
        } else {
            holder.downloadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Marks a tab 1 recording as paused when a matching rec content is updated, matching device
     * id, disk id and content id. The last opened row is checked first; if it is set but differs,
     * every row is scanned on a new thread. Nothing happens while lastItemRef is empty, and only
     * rows with a bound view are redrawn.
     */
    public void onContentUpdated(final ContentInfo info) {
        if (!"rec".equals(info.contentSourceType)) {
            return;
        }
        if (tabHost.getCurrentTab() != 1) {
            return;
        }
        if (isSceneMode) {
            return;
        }
        StatusInfo item = lastItemRef.get();
        if (item != null) {
            if (item.details.id.equals(info.deviceId16)
                    && item.details.url.equals(info.diskId)
                    && item.details.token.equals(info.contentId)) {
                item.details.paused = true;
                if (programAdapter != null) {
                    int index = programAdapter.getPosition(item);
                    // findViewWithTag works because onBindViewHolder tags each row view with its
                    // StatusInfo; a row scrolled out of view is not redrawn now but shows the
                    // change when next bound.
                    View view = recyclerView.findViewWithTag(item);
                    if (index >= 0 && view != null) {
                        programAdapter.notifyItemChanged(index);
                        return;
                    }
                }
            } else {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The scan reads programs from a worker thread and posts only the redraw
                        // to the UI thread.
                        for (int i = 0; i < programAdapter.getProgramCount();
                             i++) {
                            final StatusInfo item = programAdapter.getProgram(i);
                            if (item.details.id.equals(info.deviceId16)
                                    && item.details.url.equals(info.diskId)
                                    && item.details.token.equals(info.contentId)) {
                                item.details.paused = true;
                                if (programAdapter != null) {
                                    final int index = programAdapter.getPosition(item);
                                    View view = recyclerView.findViewWithTag(item);
                                    if (index >= 0 && view != null) {
                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                programAdapter.notifyItemChanged(index);
                                            }
                                        });
                                        return;
                                    }
                                }
                                return;
                            }
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public void onDialogButton(String tag, Dialog dialog, int buttonsOffset, Object flag) {
        if (buttonsOffset == -1) {
            dialog.dismiss();
        }
    }

    /**
     * Maps the pending dialog code to an action type for notifyAction: 1 to 2, 2 to 5 and 3 to 10.
     * Other codes, such as 4 and 5, notify nothing.
     */
    public void refreshForMode(boolean targetTab) {
        int tabType;
        if (pendingPremiumType == 1) {
            tabType = 2;
        } else if (pendingPremiumType == 2) {
            tabType = 5;
        } else {
            if (pendingPremiumType != 3) {
                return;
            }
            tabType = 10;
        }
        notifyAction(tabType, targetTab);
    }

    /**
     * Called from onStart with firstLoad and skipAuthCheck true. Registers the download and
     * transaction listeners, adds the scroll and refresh listeners and restores the error bar from
     * the last result; with skipAuthCheck it then picks the tab, applies the keyword and reloads
     * through resetForTab.
     */
    public void reloadContent(boolean firstLoad, boolean skipAuthCheck, int requestedTab, String selectedItemId) {
        isLoaded = true;
        this.firstLoad = firstLoad;
        downloadManager.addTaskListener(downloadCallback);
        settingsStore.addListener(statusListener);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // State 0 is RecyclerView.SCROLL_STATE_IDLE; pull-to-refresh is off during any scroll
            // and re-evaluated once the list settles.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == 0) {
                    updateRefreshEnabled();
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final int currentTab = tabHost.getCurrentTab();
                int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                int count = recyclerView.getAdapter().getItemCount();
                // The footer is visible when first plus child count equals the item count.
                // Example: 50 rows and a footer give count 51; with first 45 and 6 children the
                // end is reached. first != 0 keeps a list that fits on one screen from paging.
                if (count != 0 && first != 0 && count == (first + recyclerView.getChildCount())) {
                    if (currentTab != 0) {
                        floatingButton.setVisibility(View.INVISIBLE);
                    }
                    if (!isSceneMode) {
                        // A multiple of 50 means the last page was full, so another may follow;
                        // the next page is loaded at offset totalCount on loadQueue.
                        if (totalCount % 50 == 0) {
                            if (loadQueue == null) {
                                loadQueue =
                                        new BackgroundHandler(ProgramListFragment.class.getSimpleName());
                            }
                            loadQueue.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Rechecked on the queue, so several scroll events that posted
                                    // before the first run request the page once: the first run
                                    // sets pageOffset to totalCount and the rest skip. With
                                    // totalCount 0 the check also fails, so an empty list requests
                                    // nothing.
                                    if (pageOffset != totalCount) {
                                        if (currentTab != 0) {
                                            loadRecordings(50,
                                                    totalCount);
                                        } else {
                                            performSearch(50,
                                                    totalCount);
                                        }
                                        pageOffset = totalCount;
                                    }
                                }
                            });
                            return;
                        }
                        // A short last page ends paging: the footer spinner of whichever adapter
                        // is attached is switched off.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter instanceof ProgramAdapter) {
                                    ((ProgramAdapter) adapter).setEditMode(false);
                                    return;
                                }
                                if (adapter instanceof RecordingAdapter) {
                                    ((RecordingAdapter) adapter)
                                            .setLoading(
                                                    false);
                                }
                            }
                        });
                    }
                } else if (currentTab != 0) {
                    // Away from the end on tabs 1 and 2, the floating button is hidden while the
                    // last row sits mostly on screen at the bottom, so it does not cover that row,
                    // and is otherwise shown again unless selection mode is on or it is already
                    // visible.
                    View lastView;
                    View nextToLastView = null;
                    // count - 2 is the adapter position before lastPosition.
                    int lastPosition = count - 1;
                    if (recyclerView.findViewHolderForAdapterPosition(lastPosition) != null) {
                        lastView = recyclerView.findViewHolderForAdapterPosition(lastPosition).itemView;
                    } else {
                        lastView = null;
                    }
                    count -= 2;
                    if (recyclerView.findViewHolderForAdapterPosition(count) != null) {
                        nextToLastView = recyclerView.findViewHolderForAdapterPosition(count).itemView;
                    }
                    if (lastView != null && nextToLastView != null) {
                        // Three conditions: the last row is the last visible item, the row before
                        // it ends at or below the list height minus the last row's height, and the
                        // last row's middle lies within the list.
                        if (last == lastPosition
                                && (recyclerView.getHeight() - lastView.getHeight()) <= nextToLastView
                                .getBottom()
                                && (lastView.getBottom() - (lastView.getHeight() / 2)) <= recyclerView
                                .getHeight()) {
                            floatingButton.setVisibility(View.INVISIBLE);
                            return;
                        }
                        if (floatingButton.getVisibility() == View.VISIBLE || selectionMode) {
                            return;
                        }
                    } else if (floatingButton.getVisibility() == View.VISIBLE || selectionMode) {
                        return;
                    }
                    floatingButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // Pull-to-refresh stops the spinner at once, hides the floating button and reloads the
        // current tab. After 3 s, on tabs 1 and 2, the button is shown again if selection mode is
        // on and it is hidden.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                if (floatingButton.getVisibility() == View.VISIBLE) {
                    floatingButton.setVisibility(View.INVISIBLE);
                }
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (tabHost.getCurrentTab() == 0) {
                            return;
                        }

                        if (selectionMode && floatingButton.getVisibility() != View.VISIBLE) {
                            floatingButton.setVisibility(View.VISIBLE);
                        }
                    }
                }, 3000);

                resetForTab(tabHost.getCurrentTab());
            }
        });
        // The error bar comes back only when the last result has both a transaction id and a
        // message; the id goes into the tag so the close button and statusListener can match it.
        TransactionMonitor.LastResult status = settingsStore.getLastResult();
        if (status.tranId.isEmpty() || status.message.isEmpty()) {
            errorLayout.setVisibility(View.GONE);
        } else {
            TextView text = (TextView) errorLayout.findViewById(R.id.error_text);
            text.setText(status.message);
            errorLayout.setTag(status.tranId);
            errorLayout.setVisibility(View.VISIBLE);
        }
        // Without skipAuthCheck the listeners are wired but no tab is loaded.
        if (!skipAuthCheck) {
            return;
        }
        // On a fresh start switchTab resets all conditions and shows the requested tab. After
        // onPause, refreshing keeps the current tab and its conditions, and requestedTab is
        // replaced by that tab.
        if (!refreshing) {
            if (networkSwitchLayout.getVisibility() == View.VISIBLE) {
                animateHide(networkSwitchLayout);
                networkSwitchImage.setImageDrawable(ContextCompat.getDrawable(app, R.drawable.btn_net_switch));
            }
            switchTab(requestedTab);
        } else {
            refreshing = false;
            requestedTab = tabHost.getCurrentTab();
        }
        editing = false;
        // An empty keyword only sets the hint; a non-empty one fills the field and all three
        // keyword fields, so whichever tab loads searches it, and records it in history.
        if (selectedItemId.isEmpty()) {
            updateSearchHint(requestedTab);
        } else {
            editing = true;
            searchEditText.setText(selectedItemId);
            channelKeyword = selectedItemId;
            lastSearchText = selectedItemId;
            defaultLabelA = selectedItemId;
            addRecentSearch(selectedItemId);
        }
        sSkipRefresh = false;
        animateHide(crawlingArea);
        updateRefreshEnabled();
        // The tab load starts last, after the keyword and conditions are in place.
        resetForTab(requestedTab);
    }

    /**
     * Long-press path: hands the content to the activity and turns pull-to-refresh off.
     */
    public void forwardEvent(ContentInfo payload) {
        actionListener.onDeviceSelected(payload);
        swipeRefresh.setEnabled(false);
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    @Override
    public void goBack() {
    }

    /**
     * When BaseFragment reports action flags, they are cleared and the current tab reloads, with
     * the floating button hidden and brought back after 3 s on tabs 1 and 2 unless rows are being
     * selected. The cast icon and header theme are refreshed and the tab report restarted on every
     * call.
     */
    @Override
    public void onLeave() {
        if (hasActionFlags()) {
            clearActionFlags();
            if (floatingButton.getVisibility() == View.VISIBLE) {
                floatingButton.setVisibility(View.INVISIBLE);
            }
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (tabHost.getCurrentTab() == 0) {
                        return;
                    }

                    if (!selectionMode && floatingButton.getVisibility() != View.VISIBLE) {
                        floatingButton.setVisibility(View.VISIBLE);
                    }
                }
            }, 3000);

            resetForTab(tabHost.getCurrentTab());
        }
        if (castIcon != null) {
            if (app.isPlaybackAllowed()) {
                castIcon.setImageResource(R.drawable.btn_control_cast_smapho);
                castIcon.setColorFilter(castColorActive);
            } else {
                castIcon.setImageResource(R.drawable.icon_cast);
                castIcon.setColorFilter(castColorIdle);
            }
            applyTheme();
        }
        refreshResults(isSceneMode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity that implements ProgramListListener is kept; calls through
        // actionListener assume one.
        if (activity instanceof ProgramListListener) {
            actionListener = (ProgramListListener) activity;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (recyclerView.getAdapter() == null) {
            return;
        }
        if (tabHost.getCurrentTab() == 0) {
            defaultAdapter.notifyDataSetChanged();
        } else {
            if (isSceneMode) {
                sceneAdapter.notifyDataSetChanged();
            } else {
                programAdapter.notifyDataSetChanged();
            }
        }
        recyclerView.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(com.zennolor.dokodemodiga.R.layout.fragment_allreclist, group, false);
        contentView = view;
        searchApi = RequestManager.getInstance();
        rendererManager = RendererManager.getInstance();
        downloadManager = DownloadTaskManager.getInstance();
        settingsStore = TransactionMonitor.getInstance();
        headerLayout = (RelativeLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.view_main_header);
        fadeView = (FrameLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.notice_start_cast);
        // Tapping the cast notice hides it and cancels castNoticeTimer, so FadeOutTask will not
        // run later on a hidden view.
        fadeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fadeView.setVisibility(View.GONE);
                if (castNoticeTimer != null) {
                    castNoticeTimer.cancel();
                    castNoticeTimer = null;
                }
            }
        });
        headerText = (TextView) view.findViewById(com.zennolor.dokodemodiga.R.id.wal_title);
        backButton = (ImageView) view.findViewById(com.zennolor.dokodemodiga.R.id.back_img);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back first closes an open history panel and restores ADJUST_NOTHING; only a
                // press with the panel closed leaves the screen.
                if (searchHistoryArea.getVisibility() == View.VISIBLE) {
                    searchHistoryArea.setVisibility(View.INVISIBLE);
                    if (getActivity() != null) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    }
                    return;
                }
                actionListener.goBack(false);
            }
        });
        crawlingArea = (RelativeLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.wal_crawling);
        pgmSearchCondition = (TableLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.pgm_search_condition);
        allrecRecSearchCondition = (TableLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.allrec_rec_search_condition);
        allrecChannelSearchCondition = (TableLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.allrec_channel_search_condition);
        sceneRecSearchCondition = (TableLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.scene_rec_search_condition);
        sceneChannelSearchCondition = (TableLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.scene_channel_search_condition);
        FragmentActivity activity = getActivity();
        int softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        if (activity != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        searchEditText = (EditText) view.findViewById(com.zennolor.dokodemodiga.R.id.edit_text);
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Window window;
                int mode;
                // 48 equals SOFT_INPUT_ADJUST_NOTHING and 16 equals SOFT_INPUT_ADJUST_RESIZE: the
                // window resizes for the history panel while the field has focus and stops once it
                // loses it. Focus with an empty history changes nothing.
                if (!hasFocus) {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    searchHistoryArea.setVisibility(View.INVISIBLE);
                    if (getActivity() == null) {
                        return;
                    }
                    window = getActivity().getWindow();
                    mode = 48;
                } else {
                    if (recentKeywords.size() <= 0) {
                        return;
                    }
                    searchHistoryArea.setVisibility(View.VISIBLE);
                    if (getActivity() == null) {
                        return;
                    }
                    window = getActivity().getWindow();
                    mode = 16;
                }
                window.setSoftInputMode(mode);
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (ignoreTextChange) {
                    ignoreTextChange = false;
                    return;
                }
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer.purge();
                    refreshTimer = null;
                }
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread cannot touch views, so the work is posted to
                        // handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The typed text goes into all three keyword fields at once, so
                                // the reload uses it whatever the tab or mode.
                                int currentTab = tabHost.getCurrentTab();
                                if (searchEditText.getText().length() == 0) {
                                    updateSearchHint(currentTab);
                                }
                                defaultLabelA = lastSearchText = channelKeyword = searchEditText.getText().toString();
                                resetForTab(currentTab);
                            }
                        });
                    }
                }, 2000L);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Non-empty text shows the close icon and hides the history panel; empty text
                // leaves only the search icon.
                if (sequence.length() >= 1) {
                    loadSearchIcons();
                    searchHistoryArea.setVisibility(View.INVISIBLE);
                    if (getActivity() != null) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        return;
                    }
                } else {
                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(com.zennolor.dokodemodiga.R.drawable.icon_search_m,
                            0, 0, 0);
                }
            }
        });
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Action 0 with key code 66 is Enter going down (KeyEvent.ACTION_DOWN,
                // KEYCODE_ENTER). The text is stored in the keyword field for the tab and mode,
                // the condition panel closes and the word enters history; returning true consumes
                // the key.
                if (event.getAction() == 0 && keyCode == 66) {
                    if (tabHost.getCurrentTab() == 0) {
                        defaultLabelA = searchEditText.getText().toString();
                    } else if (isSceneMode) {
                        lastSearchText = searchEditText.getText().toString();
                    } else {
                        channelKeyword = searchEditText.getText().toString();
                    }
                    if (networkSwitchLayout.isShown()) {
                        animateHide(networkSwitchLayout);
                        networkSwitchImage.setImageDrawable(ContextCompat.getDrawable(app,
                                com.zennolor.dokodemodiga.R.drawable.btn_net_switch));
                    }
                    addRecentSearch(searchEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Action 1 is ACTION_UP. Lifting the finger shows history if any; with text
                // present, a release within the right drawable's width of the field's right edge
                // clears the text, which the TextWatcher then handles.
                if (event.getAction() == 1) {
                    if (recentKeywords.size() > 0) {
                        searchHistoryArea.setVisibility(View.VISIBLE);
                        if (getActivity() != null) {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        }
                    }
                    if (searchEditText.getText().toString().length() >= 1) {
                        loadSearchIcons();
                        // A tap on the right-hand drawable clears the text
                        if (event.getRawX()
                                >= searchEditText.getRight() - searchEditText.getCompoundDrawables()[2].getBounds().width()) {
                            searchEditText.getEditableText().clear();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(com.zennolor.dokodemodiga.R.drawable.icon_search_m, 0, 0, 0);
        loadingFrame = (FrameLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.spinner_area);
        sortButton = (Spinner) view.findViewById(com.zennolor.dokodemodiga.R.id.broadcast_or_title_sort_select_spinner);
        // Spinner position i maps to sortOrderValues[i], in the same order as the search_order_label
        // entries. Position 1 gives order 3 and position 2 gives order 1. The tab handlers use
        // indexOf for the reverse lookup.
        sortOrderValues.add(Integer.valueOf(0));
        sortOrderValues.add(Integer.valueOf(3));
        sortOrderValues.add(Integer.valueOf(1));
        sortOrderValues.add(Integer.valueOf(4));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                com.zennolor.dokodemodiga.R.layout.layout_sort_spinner_item,
                getResources().getStringArray(com.zennolor.dokodemodiga.R.array.search_order_label)) {
            // Dropdown rows are built when the list is opened, so this marks a selection made by
            // the user.
            @Override
            public View getDropDownView(int position, View view, ViewGroup group) {
                TextView dropDownView = (TextView) super.getDropDownView(position, view, group);
                dropDownView.setText(getItem(position));
                isSortSelectedByUser = true;
                return dropDownView;
            }

            @Override
            public View getView(int position, View view, ViewGroup group) {
                TextView itemView = (TextView) super.getView(position, view, group);
                itemView.setText(getItem(position));
                return itemView;
            }
        };
        adapter.setDropDownViewResource(com.zennolor.dokodemodiga.R.layout.layout_sort_spinner_dropdown_item);
        sortButton.setAdapter(adapter);
        sortButton.setFocusable(false);
        sortButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner starts unfocusable in setup and becomes focusable after its first
                // selection.
                if (!sortButton.isFocusable()) {
                    sortButton.setFocusable(true);
                }
                // Example: position 1 gives code 3, saved for the current tab and passed to
                // setReserveDest as date ascending. The reload follows only a user pick.
                int intValue = sortOrderValues.get(position);
                if (tabHost.getCurrentTab() == 1) {
                    AppPreferences.setAllRecListSortOrder(intValue);
                } else {
                    AppPreferences.setAllRecListChannelSortOrder(intValue);
                }
                setReserveDest(intValue);
                if (isSortSelectedByUser) {
                    resetForTab(tabHost.getCurrentTab());
                }
                isSortSelectedByUser = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                isSortSelectedByUser = false;
            }
        });
        footerLayout = (LinearLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.broadcast_or_title_sort_select);
        // Tapping anywhere on the footer opens the sort spinner.
        footerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortButton.performClick();
            }
        });
        searchHistoryArea = (LinearLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.search_history_area);
        eraseButton = (TextView) view.findViewById(com.zennolor.dokodemodiga.R.id.erase_button);
        // Clears the saved history and the in-memory list together, then redraws the empty
        // history.
        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPreferences.clearSearchWordList();
                recentKeywords.clear();
                recentAdapter.notifyDataSetChanged();
                searchResultsView.invalidate();
            }
        });
        actionButton = (Button) view.findViewById(com.zennolor.dokodemodiga.R.id.select_button);
        // Free users get the premium dialog with code 4; premium users toggle selection mode.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppPreferences.isPremiumUser()) {
                    String description = getString(com.zennolor.dokodemodiga.R.string.record_select_button_description)
                            + "\n\n";
                    String message = description
                            + getString(com.zennolor.dokodemodiga.R.string.induction_premium_member_for_favorite_function_overlay_tap);
                    postMessageWithCode(4, message);
                    return;
                }
                if (selectionMode) {
                    exitSelectionMode();
                    return;
                }
                enterSelectionMode();
            }
        });
        searchResultsView = (RecyclerView) view.findViewById(com.zennolor.dokodemodiga.R.id.search_word_list);
        recentAdapter = new SearchWordAdapter(getActivity());
        searchResultsView.setAdapter(recentAdapter);
        searchResultsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        searchResultsView.addItemDecoration(new DividerItemDecoration(searchResultsView.getContext(), new LinearLayoutManager(getActivity()).getOrientation()));
        loadRecentKeywords();
        Window window;
        // With history present the window resizes for the keyboard so the history panel stays
        // visible; otherwise ADJUST_NOTHING is kept.
        if (recentKeywords.size() > 0) {
            searchHistoryArea.setVisibility(View.VISIBLE);
            if (getActivity() != null) {
                window = getActivity().getWindow();
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                window.setSoftInputMode(softInputMode);
            }
        } else {
            searchHistoryArea.setVisibility(View.INVISIBLE);
            if (getActivity() != null) {
                window = getActivity().getWindow();
                window.setSoftInputMode(softInputMode);
            }
        }
        searchButton = (Button) view.findViewById(com.zennolor.dokodemodiga.R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gated by isDebounceElapsed. lastTapTime is recorded only for searches that pass the
                // gate.
                if (!isDebounceElapsed()) {
                    return;
                }
                lastTapTime = System.currentTimeMillis();
                // The pending typing timer is cancelled so the same text is not searched a second
                // time 2 s later.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer.purge();
                    refreshTimer = null;
                }
                int currentTab = tabHost.getCurrentTab();
                ProgramListFragment fragment;
                String word;
                if (currentTab == 0) {
                    defaultLabelA = searchEditText.getText().toString();
                    fragment = ProgramListFragment.this;
                    word = defaultLabelA;
                } else if (isSceneMode) {
                    lastSearchText = searchEditText.getText().toString();
                    fragment = ProgramListFragment.this;
                    word = lastSearchText;
                } else {
                    channelKeyword = searchEditText.getText().toString();
                    fragment = ProgramListFragment.this;
                    word = channelKeyword;
                }
                // History is updated before the reload, using the keyword for the tab and mode.
                fragment.addRecentSearch(word);
                resetForTab(currentTab);
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                searchHistoryArea.setVisibility(View.INVISIBLE);
                if (getActivity() != null) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
                if (networkSwitchLayout.isShown()) {
                    animateHide(networkSwitchLayout);
                    networkSwitchImage.setImageDrawable(ContextCompat.getDrawable(app,
                            com.zennolor.dokodemodiga.R.drawable.btn_net_switch));
                }
            }
        });
        searchBox = (RelativeLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.search_box);
        networkSwitchLayout = (RelativeLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.search_condition);
        sceneItems = new ArrayList<>();
        networkSwitchImage = (ImageView) view.findViewById(com.zennolor.dokodemodiga.R.id.search_select_img);
        // Toggles the condition panel. Opening builds the rows for the current tab and mode first,
        // and while sceneItems is empty also starts loading the catalog.
        networkSwitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentTab = tabHost.getCurrentTab();
                ImageView imageView;
                ForDigaApplication application;
                int drawableId;
                if (networkSwitchLayout.isShown()) {
                    animateHide(networkSwitchLayout);
                    imageView = networkSwitchImage;
                    application = app;
                    drawableId = com.zennolor.dokodemodiga.R.drawable.btn_net_switch;
                } else {
                    if (sceneItems.size() == 0) {
                        loadSceneItems();
                    }
                    switchTabView(currentTab);
                    expandView(networkSwitchLayout);
                    imageView = networkSwitchImage;
                    application = app;
                    drawableId = com.zennolor.dokodemodiga.R.drawable.btn_net_switch2;
                }
                imageView.setImageDrawable(ContextCompat.getDrawable(application, drawableId));
            }
        });
        castIcon = (ImageView) view.findViewById(com.zennolor.dokodemodiga.R.id.cast_img);
        // Toggles casting. Turning it on requires a selected connected home, else the activity
        // shows the device list and nothing changes. The notice appears at full alpha at once and
        // FadeOutTask hides it 5 s later on a daemon timer; turning casting off hides it and
        // cancels the timer.
        castIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app.isPlaybackAllowed()) {
                    app.setPlaybackAllowed(false);
                    fadeView.setVisibility(View.GONE);
                    if (castNoticeTimer != null) {
                        castNoticeTimer.cancel();
                        castNoticeTimer = null;
                    }
                } else {
                    if (!DeviceSessionManager.getInstance().isSelectedConnectedHome()) {
                        actionListener.showCastDeviceList();
                        return;
                    }
                    app.setPlaybackAllowed(true);
                    fadeView.setVisibility(View.VISIBLE);
                    fadeAnimator = ObjectAnimator.ofFloat(fadeView, "alpha", new float[]{0.0F, 1.0F}).setDuration(0L);
                    fadeAnimator.start();
                    castNoticeTimer = new Timer(true);
                    castNoticeTimer.schedule(new FadeOutTask(), 5000L);
                }
                ImageView imageView;
                int color;
                if (app.isPlaybackAllowed()) {
                    castIcon.setImageResource(com.zennolor.dokodemodiga.R.drawable.btn_control_cast_smapho);
                    imageView = castIcon;
                    color = castColorActive;
                } else {
                    castIcon.setImageResource(com.zennolor.dokodemodiga.R.drawable.icon_cast);
                    imageView = castIcon;
                    color = castColorIdle;
                }
                imageView.setColorFilter(color);
                applyTheme();
            }
        });
        ImageView castImage;
        int castColor;
        if (app.isPlaybackAllowed()) {
            castIcon.setImageResource(com.zennolor.dokodemodiga.R.drawable.btn_control_cast_smapho);
            castImage = castIcon;
            castColor = this.castColorActive;
        } else {
            castIcon.setImageResource(com.zennolor.dokodemodiga.R.drawable.icon_cast);
            castImage = castIcon;
            castColor = castColorIdle;
        }
        castImage.setColorFilter(castColor);
        applyTheme();
        DeviceSettings deviceInfo = DeviceHistory.getRendererDevice();
        // The cast icon is shown only when the renderer device has the capability MC_DMRS.
        if (deviceInfo != null && deviceInfo.dlnaDevice.hasCapability("MC_DMRS")) {
            castIcon.setVisibility(View.VISIBLE);
        } else {
            castIcon.setVisibility(View.INVISIBLE);
        }
        tabHost = (TabHost) view.findViewById(com.zennolor.dokodemodiga.R.id.tabHost);
        // setup() is required before adding tabs to a TabHost taken from a layout rather than
        // hosted by a TabActivity.
        tabHost.setup();
        // Three tabs in order: index 0 programme, 1 rec, 2 channel; their contents are the
        // containers resetForTab moves the shared list views into.
        TabHost.TabSpec programSpec = tabHost.newTabSpec(getString(com.zennolor.dokodemodiga.R.string.tab_program));
        View programIndicator = new TabBadgeWidget(getActivity(),
                getString(com.zennolor.dokodemodiga.R.string.tab_program));
        ((TextView) programIndicator.findViewById(com.zennolor.dokodemodiga.R.id.tab_title)).setTextSize(1, smallTextSize);
        programSpec.setIndicator(programIndicator);
        programSpec.setContent(com.zennolor.dokodemodiga.R.id.program_tab);
        tabHost.addTab(programSpec);
        TabHost.TabSpec recSpec = tabHost.newTabSpec(getString(com.zennolor.dokodemodiga.R.string.tab_rec));
        View recIndicator = new TabBadgeWidget(getActivity(),
                getString(com.zennolor.dokodemodiga.R.string.tab_rec));
        ((TextView) recIndicator.findViewById(com.zennolor.dokodemodiga.R.id.tab_title)).setTextSize(1, smallTextSize);
        recSpec.setIndicator(recIndicator);
        recSpec.setContent(com.zennolor.dokodemodiga.R.id.rec_tab);
        tabHost.addTab(recSpec);
        TabHost.TabSpec channelSpec = tabHost.newTabSpec(getString(com.zennolor.dokodemodiga.R.string.tab_channel));
        View channelIndicator = new TabBadgeWidget(getActivity(),
                getString(com.zennolor.dokodemodiga.R.string.tab_channel));
        ((TextView) channelIndicator.findViewById(com.zennolor.dokodemodiga.R.id.tab_title)).setTextSize(1, smallTextSize);
        channelSpec.setIndicator(channelIndicator);
        channelSpec.setContent(com.zennolor.dokodemodiga.R.id.channel_tab);
        tabHost.addTab(channelSpec);
        // Starts on tab 1; the reloadContent call from onStart then switches to the requested tab.
        tabHost.setCurrentTab(1);
        tabWidget = tabHost.getTabWidget();
        tabWidget.setStripEnabled(false);
        tabWidget.setShowDividers(0);
        containerOne = (RelativeLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.program_tab);
        containerTwo = (RelativeLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.rec_tab);
        bottomPanel = (RelativeLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.channel_tab);
        // Tab views are not focusable; switching is done entirely by the touch listeners below.
        tabWidget.getChildTabViewAt(0).setFocusable(false);
        tabWidget.getChildTabViewAt(1).setFocusable(false);
        tabWidget.getChildTabViewAt(2).setFocusable(false);
        // Tab switching is handled here rather than by TabHost: every ACTION_UP is consumed, and
        // only a release inside the tab's bounds switches. getCurrentTab still returns the old tab
        // until setCurrentTab at the end, which is how the tab report restarts only on a real
        // change.
        tabWidget.getChildTabViewAt(0).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (1 == event.getAction()) {
                    // Only react when the finger is released inside the tab
                    if (0.0F < event.getX() && event.getX() < view.getWidth() && 0.0F < event.getY()
                            && event.getY() < view.getHeight()) {
                        switchTabView(0);
                        updateLoadingFrame(0);
                        exitSelectionMode();
                        updateSearchHint(0);
                        if (tabHost.getCurrentTab() == 1 || tabHost.getCurrentTab() == 2) {
                            refreshResults(isSceneMode);
                        }
                        // Tab 0 leaves selection mode and reloads before being selected.
                        resetForTab(0);
                        tabHost.setCurrentTab(0);
                    }
                    return true;
                }
                return false;
            }
        });
        tabWidget.getChildTabViewAt(1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (1 == event.getAction()) {
                    if (0.0F < event.getX() && event.getX() < view.getWidth() && 0.0F < event.getY()
                            && event.getY() < view.getHeight()) {
                        switchTabView(1);
                        updateSearchHint(1);
                        updateLoadingFrame(1);
                        // Coming from tab 0 or 2 restarts the tab report; selection mode is kept
                        // when tab 1 is tapped.
                        if (tabHost.getCurrentTab() == 0 || tabHost.getCurrentTab() == 2) {
                            refreshResults(isSceneMode);
                        }
                        resetForTab(1);
                        tabHost.setCurrentTab(1);
                        // The spinner is set to the saved tab 1 order; isSortSelectedByUser is
                        // false for this programmatic call, so any onItemSelected it triggers
                        // updates the sort slots without a second reload.
                        int sortOrder = AppPreferences.getAllRecListSortOrder();
                        int indexOf = sortOrderValues.indexOf(sortOrder);
                        sortButton.setSelection(indexOf);
                    }
                    return true;
                }
                return false;
            }
        });
        tabWidget.getChildTabViewAt(2).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (1 == event.getAction()) {
                    if (0.0F < event.getX() && event.getX() < view.getWidth() && 0.0F < event.getY()
                            && event.getY() < view.getHeight()) {
                        switchTabView(2);
                        updateSearchHint(2);
                        updateLoadingFrame(2);
                        exitSelectionMode();
                        if (tabHost.getCurrentTab() == 0 || tabHost.getCurrentTab() == 1) {
                            refreshResults(isSceneMode);
                        }
                        resetForTab(2);
                        tabHost.setCurrentTab(2);
                        // Tab 2 restores its own saved order the same way.
                        int sortOrder = AppPreferences.getAllRecListChannelSortOrder();
                        int indexOf = sortOrderValues.indexOf(sortOrder);
                        sortButton.setSelection(indexOf);
                    }
                    return true;
                }
                return false;
            }
        });
        emptyLayout = (FrameLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.program_loading);
        recyclerView = (RecyclerView) view.findViewById(com.zennolor.dokodemodiga.R.id.program_list);
        recyclerView.addItemDecoration(new LastItemFillDecoration());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), new LinearLayoutManager(getActivity()).getOrientation()));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any touch on the list first clears focus from the search field. Whether the
                // touch is consumed is decided by the actionListener.
                hideKeyboard();
                return actionListener.onTouch2(event);
            }
        });
        emptyMessage = (TextView) view.findViewById(com.zennolor.dokodemodiga.R.id.program_nocontents);
        // The floating button starts with the scene-search label; its handler flips the label and
        // isSceneMode together.
        floatingButton = (FloatingButton) view.findViewById(com.zennolor.dokodemodiga.R.id.allrec_scenesearch_button);
        floatingButton.setContent(3, getString(com.zennolor.dokodemodiga.R.string.disp_scenesearch),
                com.zennolor.dokodemodiga.R.drawable.btn_search_w);
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                int currentTab = tabHost.getCurrentTab();
                ProgramListFragment fragment;
                boolean sceneSearch;
                // The label names the mode the next tap switches to: scene search while in
                // programme mode, programme search while in scene mode.
                if (!isSceneMode) {
                    floatingButton.setContent(3, getString(com.zennolor.dokodemodiga.R.string.disp_programsearch),
                            com.zennolor.dokodemodiga.R.drawable.btn_search_w);
                    fragment = ProgramListFragment.this;
                    sceneSearch = true;
                } else {
                    floatingButton.setContent(3, getString(com.zennolor.dokodemodiga.R.string.disp_scenesearch),
                            com.zennolor.dokodemodiga.R.drawable.btn_search_w);
                    fragment = ProgramListFragment.this;
                    sceneSearch = false;
                }
                // The flag changes before refreshResults and the later calls, so they all see
                // the new mode.
                fragment.isSceneMode = sceneSearch;
                refreshResults(isSceneMode);
                if (networkSwitchLayout.isShown()) {
                    switchTabView(currentTab);
                }
                updateLoadingFrame(currentTab);
                updateSearchHint(currentTab);
                // The reload comes last so it sees the new mode, hint and loading frame.
                resetForTab(currentTab);
            }
        });
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.swipe_refresh);
        // The pull must travel 300 px before a refresh starts.
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setColorSchemeResources(com.zennolor.dokodemodiga.R.color.menu_blue1);
        // The three adapters are created once and swapped by resetForTab; each inflates with the
        // application context.
        programAdapter = new ProgramAdapter(getActivity().getApplicationContext());
        defaultAdapter = new RecordingAdapter(getActivity().getApplicationContext());
        sceneAdapter = new SceneResultAdapter(getActivity().getApplicationContext());
        errorLayout = (RelativeLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.error_status);
        // Tapping the error text hands control to the activity.
        errorLayout.findViewById(com.zennolor.dokodemodiga.R.id.error_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onErrorClick();
            }
        });
        // Closing the bar clears its transaction in settingsStore by the tag; a failing cast or
        // call is caught and leaves the bar as it is.
        errorLayout.findViewById(com.zennolor.dokodemodiga.R.id.error_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String tag = (String) errorLayout.getTag();
                    settingsStore.clearTransaction(tag);
                    errorLayout.setVisibility(View.GONE);
                } catch (Exception e1) {}
            }
        });
        // Registers action code 139 with BaseFragment.
        registerAction(139);
        // Starts from default condition indexes and values before anything is shown.
        resetCounters();
        // If the fragment is already visible to the user when its view is created, restartSearch runs
        // now.
        if (getUserVisibleHint()) {
            restartSearch();
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        actionListener = null;
        clearConditionTables();
        if (downloadManager != null) {
            downloadManager.removeTaskListener(downloadCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshing = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the device id, requested tab and keyword on each start, sets the sort spinner from the
     * saved order of that tab, shows the matching loading frame and theme, then calls
     * reloadContent with firstLoad and skipAuthCheck true.
     */
    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        deviceId = args.getString("deviceId16");
        int tabIndex = args.getInt("focusedTab");
        // A null keyword (newInstance allows one) is taken as none, the empty keyword.
        String keyword = args.getString("keyword", "");

        // Tab 1 uses the recordings sort order; any other tab uses the channel order.
        int order = tabIndex == 1 ? AppPreferences.getAllRecListSortOrder() :
                AppPreferences.getAllRecListChannelSortOrder();
        // indexOf gives -1 when the saved code is not one of 0, 3, 1 or 4.
        int pos = sortOrderValues.indexOf(order);
        sortButton.setSelection(pos);
        updateLoadingFrame(tabIndex);

        applyTheme();

        reloadContent(true, true, tabIndex, keyword);
    }

    /**
     * Keeps the sort order picked in the spinner under the key onStart restores it from: the
     * recordings order on tab 1, the channel order on the other tabs.
     */
    private void saveTabState() {
        int position = sortButton.getSelectedItemPosition();
        // Nothing is saved when the spinner has no selection.
        if (position == AdapterView.INVALID_POSITION) {
            return;
        }
        if (tabHost.getCurrentTab() == 1) {
            AppPreferences.setAllRecListSortOrder(sortOrderValues.get(position));
        } else {
            AppPreferences.setAllRecListChannelSortOrder(sortOrderValues.get(position));
        }
    }

    @Override
    public void onStop() {
        if(currentRequest != null) {
            currentRequest.requestCancel();
            currentRequest = null;
        }
        if(searchTask != null) {
            searchTask.requestCancel();
            searchTask = null;
        }
        searchEditText.clearFocus();

        if (this.getActivity() != null) {
            this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        exitSelectionMode();
        super.onStop();
        release();
        saveTabState();
    }

    /**
     * History list adapter over recentKeywords with a single row type and no footer; rows are
     * redrawn through notifyDataSetChanged after each history change.
     */
    private class SearchWordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int headerCount;
        private LayoutInflater inflater;

        public SearchWordAdapter(Context context) {
            headerCount = 0;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            return recentKeywords.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.search_word_list_cell, parent, false);
            return new SearchWordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final String word = recentKeywords.get(position);
            SearchWordViewHolder holderView = (SearchWordViewHolder) holder;
            holderView.wordText.setText(word);
            holderView.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isDebounceElapsed())
                        return;

                    lastTapTime = System.currentTimeMillis();
                    // Free users may only use the first three history entries
                    if(!AppPreferences.isPremiumUser() && position >= 3){
                        // 4 is the format argument of the premium string.
                        postMessageWithCode(DIALOG_TYPE_PURCHASE, getString(R.string.induction_premium_member_for_favorite_function, 4));
                        return;
                    }
                    searchEditText.setText(word);
                    recentKeywords.remove(word);
                    recentKeywords.add(0, word);
                    recentAdapter.notifyDataSetChanged();
                    searchResultsView.invalidate();
                    searchHistoryArea.setVisibility(View.INVISIBLE);
                    if (getActivity() != null) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    }
                    hideKeyboard();
                }
            });
            // The favourite button asks the activity to confirm registering the word, with the
            // same free-user limit as the row.
            holderView.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isDebounceElapsed())
                        return;
                    lastTapTime = System.currentTimeMillis();
                    if(!AppPreferences.isPremiumUser() && position >= 3){
                        postMessageWithCode(DIALOG_TYPE_PURCHASE, getString(R.string.induction_premium_member_for_favorite_function, 4));
                        return;
                    }
                    actionListener.showConfirmDialog(false, word, getString(R.string.input_keyword_dialog_message_for_search_history), new Runnable() {
                        @Override
                        public void run() {
                            AnalyticsTracker.getInstance().trackFavoriteAction(2);
                        }
                    });
                }

            });

            // Rows from index 3 are greyed for free users; the return skips the reset below, which
            // restores recycled rows to the normal look.
            if(!AppPreferences.isPremiumUser() && position >= 3) {
                holderView.rowLayout.setBackgroundColor(ContextCompat.getColor(app, R.color.gray));
                holderView.favoriteButton.setColorFilter(ContextCompat.getColor(app, R.color.darkgray), PorterDuff.Mode.SRC_IN);
                return;
            }
            holderView.rowLayout.setBackgroundResource(R.drawable.wal_listbg_color);
            holderView.favoriteButton.setColorFilter(null);
        }

        public class SearchWordViewHolder extends RecyclerView.ViewHolder {
            public ConstraintLayout rowLayout;
            public TextView wordText;
            public ImageView favoriteButton;

            public SearchWordViewHolder(View itemView) {
                super(itemView);
                rowLayout = itemView.findViewById(R.id.relativeLayout);
                wordText = itemView.findViewById(R.id.search_word_text);
                favoriteButton = itemView.findViewById(R.id.favorite_button);
            }
        }
    }

    /**
     * Scene results over foundPrograms plus one footer position, which uses the paging footer
     * layout and gets no binding.
     */
    private class SceneResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int footerCount = 1;
        private boolean loading = false;
        private final int itemViewType;
        private final int footerViewType;
        private LayoutInflater inflater;

        public SceneResultAdapter(Context context) {
            itemViewType = 0;
            footerViewType = 1;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            return foundPrograms.size() + footerCount;
        }

        @Override
        public int getItemViewType(int position) {
            // The footer sits at position foundPrograms.size(), one past the last result.
            if (position == foundPrograms.size()) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new ProgramViewHolder(inflater.inflate(R.layout.allreclist_scenesearch_list_cell, parent, false));
            }
            return new ThumbnailViewHolder(inflater.inflate(R.layout.pgmsearch_footer, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                ProgramViewHolder sceneHolder = (ProgramViewHolder) holder;
                final ChannelInfo scene = foundPrograms.get(position);
                // A tap passes the debounce, then the premium check, and only then records
                // lastTapTime. Content past its pairing shows an error instead of playing; rows
                // without contentInfo do nothing.
                sceneHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isDebounceElapsed()) {
                            return;
                        }
                        if (!AppPreferences.isPremiumUser()) {
                            postMessageWithCode(1, getString(R.string.to_play_scene));
                            return;
                        }
                        lastTapTime = System.currentTimeMillis();
                        if (scene.contentInfo != null) {
                            if (!scene.pairingExpired) {
                                // findDownloadId lets the activity use a download of this scene's
                                // content if one exists.
                                int downloadId = findDownloadId(scene.contentInfo, scene.deviceId);
                                JsonParams params = new JsonParams(scene.contentInfo.toString());
                                actionListener.onEntryAction(scene.contentInfo, params, downloadId);
                                return;
                            }
                            showMessage(null, getString(R.string.error_pairing_expired_for_play));
                        }
                    }
                });
                long startTime = scene.startTime;
                SimpleDateFormat format = AppUtils.createDateFormat(getString(R.string.wal_date_format));
                // duration is in seconds: 125 shows as 2 minutes 5 seconds.
                int minutes = scene.duration / 60;
                int seconds = scene.duration % 60;
                String duration = getString(R.string.wal_duration_format_ms, minutes, seconds);
                sceneHolder.extraInfoText.setText(format.format(new Date(startTime)) + duration);
                sceneHolder.sceneNameView.setText(scene.sceneName);
                sceneHolder.titleText.setText(scene.title);
                sceneHolder.serviceText.setText(scene.serviceName);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public int getContentCount() {
            return foundPrograms.size();
        }
    }

    /**
     * Tab 0 search results over channelList plus a footer whose spinner follows setLoading. Rows
     * offer detail, watch-later and favourite actions only; the icons used by recordings are
     * hidden.
     */
    private class RecordingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int footerCount = 1;
        private boolean loading = false;
        private final int itemViewType;
        private final int footerViewType;
        private LayoutInflater inflater;

        public RecordingAdapter(Context context) {
            itemViewType = 0;
            footerViewType = 1;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            return channelList.size() + footerCount;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == channelList.size()) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new ProgramViewHolder2(inflater.inflate(R.layout.allreclist_list_cell, parent, false));
            }
            return new ThumbnailViewHolder(inflater.inflate(R.layout.pgmsearch_footer, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                final ProgramEntry entry = channelList.get(position);
                ProgramViewHolder2 programHolder = (ProgramViewHolder2) holder;
                programHolder.titleText.setText(entry.title);
                long startTime = entry.startTime;
                SimpleDateFormat format = AppUtils.createDateFormat(getString(R.string.wal_date_format));
                int minutes = entry.duration / 60;
                programHolder.extraInfoText.setText(format.format(new Date(startTime))
                        + getString(R.string.wal_duration_format_m, minutes));
                programHolder.errorIcon.setVisibility(View.GONE);
                programHolder.downloadIcon.setVisibility(View.GONE);
                programHolder.unviewedIcon.setVisibility(View.GONE);
                // Opens a bottom-anchored menu with only watch later, favourite and cancel; play,
                // delete and edit title are hidden for search results.
                programHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isDebounceElapsed()) {
                            return;
                        }
                        lastTapTime = System.currentTimeMillis();
                        View menuView = getActivity().getLayoutInflater()
                                .inflate(R.layout.reclist_list_submenu, null);
                        // The dialog is held in a field so the menu buttons can close it. Every
                        // close path, including a backButton-press cancel, resets the field to null.
                        confirmDialog = new AlertDialog.Builder(getActivity()).setView(menuView)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                confirmDialog = null;
                            }
                        }).show();
                        ((TextView) menuView.findViewById(R.id.program_title)).setText(entry.title);
                        menuView.findViewById(R.id.overflow_play_top).setVisibility(View.GONE);
                        menuView.findViewById(R.id.overflow_delete_content).setVisibility(View.GONE);
                        menuView.findViewById(R.id.overflow_edit_title).setVisibility(View.GONE);
                        menuView.findViewById(R.id.overflow_add_wal)
                                .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.cancel();
                                confirmDialog = null;
                                addWatchLater(entry);
                            }
                        });
                        menuView.findViewById(R.id.overflow_add_favorite)
                                .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                actionListener.showConfirmDialog(false, entry.title,
                                        getString(R.string.input_keyword_dialog_message_for_program),
                                        new Runnable() {
                                    @Override
                                    public void run() {
                                        AnalyticsTracker.getInstance().trackFavoriteAction(3);
                                    }
                                });
                                confirmDialog.cancel();
                                confirmDialog = null;
                            }
                        });
                        menuView.findViewById(R.id.overflow_cancel)
                                .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.cancel();
                                confirmDialog = null;
                            }
                        });
                        WindowManager.LayoutParams attributes = confirmDialog.getWindow().getAttributes();
                        attributes.gravity = Gravity.BOTTOM;
                        confirmDialog.getWindow().setAttributes(attributes);
                    }
                });
                programHolder.checkBox.setVisibility(View.INVISIBLE);
                programHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isDebounceElapsed()) {
                            return;
                        }
                        lastTapTime = System.currentTimeMillis();
                        // A tap opens the programme detail built from the entry.
                        EventRecord detail = EventRecord.fromRecord(entry);
                        actionListener.openProgramDetail(detail);
                    }
                });
                // Content ids starting with RR show the remote mark.
                if (entry.contentId.startsWith("RR")) {
                    programHolder.remoteMark.setVisibility(View.VISIBLE);
                } else {
                    programHolder.remoteMark.setVisibility(View.GONE);
                }
                programHolder.unviewedIcon.setVisibility(View.GONE);
                programHolder.protectMark.setVisibility(View.GONE);
                return;
            }
            // Footer: the thumbnail view is shown and the spinner follows loading.
            ThumbnailViewHolder footer = (ThumbnailViewHolder) holder;
            footer.thumbnail.setVisibility(View.VISIBLE);
            if (loading) {
                footer.loadingView.setVisibility(View.VISIBLE);
                return;
            }
            footer.loadingView.setVisibility(View.GONE);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rebinds only the footer and only when the state changes.
         */
        public void setLoading(boolean isLoading) {
            if (loading != isLoading) {
                loading = isLoading;
                notifyItemChanged(channelList.size());
            }
        }

        public int getContentCount() {
            return channelList.size();
        }
    }

    /**
     * Recordings for tabs 1 and 2 over programs plus a footer whose spinner follows editMode. Each
     * bind rewires the row's listeners for its current StatusInfo and hides or shows controls by
     * tab, selection mode and pending state.
     */
    private class ProgramAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int footerCount = 1;
        private boolean loading = false;
        private final int itemViewType;
        private final int footerViewType;
        private LayoutInflater inflater;

        public ProgramAdapter(Context context) {
            itemViewType = 0;
            footerViewType = 1;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            return programs.size() + footerCount;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == programs.size()) {
                return 1;
            }
            return 0;
        }

        /**
         * Lookup by equals; -1 when a reload has removed the row.
         */
        public int getPosition(StatusInfo item) {
            return programs.indexOf(item);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new ProgramViewHolder2(inflater.inflate(R.layout.allreclist_list_cell, parent, false));
            }
            if (viewType == 1) {
                return new ThumbnailViewHolder(inflater.inflate(R.layout.pgmsearch_footer, parent, false));
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            if (getItemViewType(position) == 0) {
                int tabIndex = tabHost.getCurrentTab();
                final ProgramViewHolder2 holder = (ProgramViewHolder2)viewHolder;
                final StatusInfo item = programs.get(position);
                // The tag lets onContentUpdated find the row's view with findViewWithTag.
                holder.rootView.setTag(item);
                holder.titleText.setText(item.details.codec);
                holder.extraInfoText.setText(item.name);
                DeviceHistory.findByDeviceId(item.details.id);
                // Tab 1 shows record mode and destination; record mode is hidden when empty or
                // "F".
                if (tabIndex == 1) {
                    holder.diskInfoLayout.setVisibility(View.VISIBLE);
                    if (item.details.message != null && item.details.message.length() > 0 && !"F".equals(item.details.message)) {
                        holder.recModeText.setText(getString(R.string.reserve_style_input_template, item.details.message));
                        holder.recModeText.setVisibility(View.VISIBLE);
                    } else {
                        holder.recModeText.setVisibility(View.GONE);
                    }
                    holder.divisionText.setText(getString(R.string.reserve_style_input_template, getRecordDestLabel(item.details.title)));
                } else {
                    holder.diskInfoLayout.setVisibility(View.GONE);
                }
                holder.buttonLayout.setVisibility(View.VISIBLE);
                // The listener is set before setChecked restores the state, so the restore call
                // runs it; both branches leave a row whose hidden flag already matches unchanged.
                // hidden doubles as the checked flag and survives rebinding.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (!item.hidden) {
                                // Example: with 30 rows checked, a 31st is unchecked again and the
                                // limit alert shows 30.
                                if (selectedItems.size() < 30) {
                                    item.hidden = true;
                                    selectedItems.add(item);
                                } else {
                                    showAlert(null, getString(R.string.program_select_limit, String.valueOf(30)));
                                    holder.checkBox.setChecked(false);
                                }
                            }
                        } else {
                            selectedItems.remove(item);
                            item.hidden = false;
                        }
                        // The activity's edit mode follows whether anything is selected.
                        if (selectedItems.isEmpty()) {
                            actionListener.setEditMode(false);
                        } else {
                            actionListener.setEditMode(true);
                        }
                    }
                });
                holder.checkBox.setChecked(item.hidden);
                if (selectionMode) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.btnLayoutView.setVisibility(View.GONE);
                    holder.menuButton.setVisibility(View.GONE);
                } else {
                    holder.btnLayoutView.setVisibility(View.VISIBLE);
                    holder.menuButton.setVisibility(View.VISIBLE);
                    holder.checkBox.setVisibility(View.GONE);
                }
                // Builds the row menu per tap. Play from top shows on tabs 1 and 2; delete,
                // record-mode conversion and edit title only on tab 1; watch later, favourite and
                // cancel always.
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isDebounceElapsed()) {
                            return;
                        }
                        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        lastTapTime = System.currentTimeMillis();
                        View submenu = getActivity().getLayoutInflater().inflate(R.layout.reclist_list_submenu, null);
                        confirmDialog = (AlertDialog) new AlertDialog.Builder(getActivity()).setView(submenu).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                confirmDialog = null;
                            }
                        }).show();
                        TextView titleLabel = (TextView)submenu.findViewById(R.id.program_title);
                        titleLabel.setText(item.details.codec);
                        View topPlayAction = submenu.findViewById(R.id.overflow_play_top);
                        topPlayAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.dismiss();
                                confirmDialog = null;
                                if (item.details.active) {
                                    int downloadId = findDownloadId(item.details.contentInfo, item.details.contentInfo.deviceId16);
                                    JsonParams extras = new JsonParams(item.details.contentInfo.toString());
                                    // Play from top resets the stored priority and the resume
                                    // point to 0 before handing the content over.
                                    item.details.priority = 0;
                                    item.details.contentInfo.resumePoint = "0";
                                    // Only tab 1 remembers the played row for onContentUpdated.
                                    if (tabHost.getCurrentTab() == 1) {
                                        lastItemRef.clear();
                                        lastItemRef = new WeakReference<>(item);
                                    }
                                    actionListener.onEntryAction(item.details.contentInfo, extras, downloadId);
                                } else {
                                    showMessage(null, getString(R.string.error_pairing_expired_for_play));
                                }
                            }
                        });
                        if (tabIndex == 0) {
                            topPlayAction.setVisibility(View.GONE);
                        } else {
                            topPlayAction.setVisibility(View.VISIBLE);
                        }
                        View deleteAction = submenu.findViewById(R.id.overflow_delete_content);
                        deleteAction.setVisibility(View.VISIBLE);
                        // Delete leaves this menu open; the reply handled in confirmDeleteItem
                        // closes it through confirmDialog.
                        deleteAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDeleteItem(item);
                            }
                        });
                        if (tabIndex == 1) {
                            deleteAction.setVisibility(View.VISIBLE);
                        } else {
                            deleteAction.setVisibility(View.GONE);
                        }
                        View convertAction = submenu.findViewById(R.id.convert_record_mode);
                        convertAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Free users get the premium dialog with code 5; otherwise the
                                // record-mode dialog sends the request, and resultCode 1 tracks
                                // the returned transaction while 2 shows the conversion error with
                                // any detail.
                                if (!AppPreferences.isPremiumUser()) {
                                    String message = getString(R.string.induction_premium_member_for_favorite_function_overlay_tap);
                                    postMessageWithCode(5, message);
                                    return;
                                }
                                RecordModeDialogFragment dialogFragment = new RecordModeDialogFragment();
                                Bundle args = new Bundle();
                                args.putSerializable("record_mode", item);
                                dialogFragment.setArguments(args);
                                dialogFragment.setCallback(new RequestManager.LoginCallback() {
                                    @Override
                                    public void onLoginResult(int resultCode, String title, String errorDetail, String transactionId) {
                                        if (confirmDialog2 != null) {
                                            confirmDialog2.dismiss();
                                        }
                                        confirmDialog2 = null;
                                        if (resultCode == 1) {
                                            settingsStore.addTransaction(transactionId);
                                    } else if (resultCode == 2) {
                                        String reason = getString(R.string.convert_error);
                                        if (errorDetail != null) {
                                            reason = reason + "\n" + errorDetail;
                                        }
                                        showMessage(null, reason);
                                    }
                                    }
                                });
                                dialogFragment.show(getFragmentManager(), null);
                            }
                        });
                        ServiceConfig deviceServices = app.getDeviceDetails(deviceId);
                        boolean conversionRestricted = false;
                        // restricted if premium-only and not sponsored
                        if (item.details.completed && !deviceServices.sponsored) {
                            conversionRestricted = true;
                        }
                        if (item.details.message != null && !ServiceConfig.fareRates.containsKey(item.details.message)) {
                            if (!ServiceConfig.bitrateRates.containsKey(item.details.message)) {
                                // compare bitrate rate with highest defined tariff
                                double bitRate = deviceServices.getRate(item.details.message);
                                ArrayList<ServiceConfig.Tariff> tiers = deviceServices.tariffs;
                                double topRate = tiers.get((tiers.size() - 1)).rate;
                                // For messages starting with 4K on extended devices, the rate must
                                // reach both the top normal tariff and the top extra tariff to be
                                // restricted.
                                if (!deviceServices.isExtended() || !item.details.message.startsWith("4K")) {
                                    if (bitRate >= topRate) {
                                        conversionRestricted = true;
                                    }
                                } else {
                                    ArrayList<ServiceConfig.Tariff> ultraTiers = deviceServices.extraTariffs;
                                    double ultraHigh = ultraTiers.get((ultraTiers.size() - 1)).rate;
                                    if (bitRate >= topRate && bitRate >= ultraHigh) {
                                        conversionRestricted = true;
                                    }
                                }
                            } else {
                                double bitRate = ServiceConfig.bitrateRates.get(item.details.message);
                                ArrayList<ServiceConfig.Tariff> tiers = deviceServices.tariffs;
                                double maxRate = tiers.get((tiers.size() - 1)).rate;
                                if (bitRate > maxRate) {
                                    conversionRestricted = true;
                                }
                            }
                        } else {
                            conversionRestricted = true;
                        }
                        // A restricted conversion stays visible on tab 1 but is disabled and
                        // greyed.
                        if (conversionRestricted) {
                            convertAction.setEnabled(false);
                            ((TextView)convertAction).setTextColor(ContextCompat.getColor(app, R.color.menu_gray_down));
                        }
                        if (tabIndex == 1) {
                            convertAction.setVisibility(View.VISIBLE);
                        } else {
                            convertAction.setVisibility(View.GONE);
                        }
                        View editTitleAction = submenu.findViewById(R.id.overflow_edit_title);
                        editTitleAction.setVisibility(View.VISIBLE);
                        editTitleAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showEditTitleDialog(item);
                            }
                        });
                        if (tabIndex == 1) {
                            editTitleAction.setVisibility(View.VISIBLE);
                        } else {
                            editTitleAction.setVisibility(View.GONE);
                        }
                        View walAction = submenu.findViewById(R.id.overflow_add_wal);
                        walAction.setVisibility(View.VISIBLE);
                        walAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.dismiss();
                                confirmDialog = null;
                                JsonParams params = new JsonParams(item.details.contentInfo.toString());
                                ContentInfo ci = item.details.contentInfo;
                                // resumePoint is parsed as an int and passed as the mode with
                                // reqId 0 and flags 2.
                                actionListener.onRecordRequested(0, Integer.valueOf(ci.resumePoint).intValue(), 2, params, ci);
                                return;
                            }
                        });
                        View keywordAction = submenu.findViewById(R.id.overflow_add_favorite);
                        keywordAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                actionListener.showConfirmDialog(false, item.details.codec, getString(R.string.input_keyword_dialog_message_for_program), new Runnable() {
                                    @Override
                                    public void run() {
                                        AnalyticsTracker.getInstance().trackFavoriteAction(3);
                                    }
                                });
                                confirmDialog.dismiss();
                                confirmDialog = null;
                                return;
                            }
                        });
                        View cancelAction = submenu.findViewById(R.id.overflow_cancel);
                        cancelAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmDialog.dismiss();
                                confirmDialog = null;
                                return;
                            }
                        });
                        Window window = confirmDialog.getWindow();
                        WindowManager.LayoutParams windowLayout = window.getAttributes();
                        // 80 is Gravity.BOTTOM, the same placement RecordingAdapter's menu sets by
                        // name.
                        windowLayout.gravity = 80;
                        confirmDialog.getWindow().setAttributes(windowLayout);
                        return;
                    }
                });
                holder.detailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isDebounceElapsed()) {
                            return;
                        }
                        lastTapTime = System.currentTimeMillis();
                        // Only tab 1 remembers the opened row for onContentUpdated.
                        if (tabHost.getCurrentTab() == 1) {
                            lastItemRef.clear();
                            lastItemRef = new WeakReference<>(item);
                        }
                        EventRecord eventRec = EventRecord.fromSummary(item.details);
                        actionListener.openProgramDetail(eventRec);
                    }
                });
                if (tabIndex != 0) {
                    holder.detailButton.setVisibility(View.VISIBLE);
                    holder.detailButton.setEnabled(true);
                } else {
                    holder.detailButton.setVisibility(View.INVISIBLE);
                    holder.diskInfoLayout.setVisibility(View.GONE);
                }
                // Download flow: the icon becomes unclickable, a worker finds the device on the
                // local network, the user picks a quality, and a second worker asks the device for
                // the item and queues the download. Each failure shows a message and makes the
                // icon clickable again.
                holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isDebounceElapsed()) {
                            return;
                        }
                        hideKeyboard();
                        lastTapTime = System.currentTimeMillis();
                        holder.downloadIcon.setClickable(false);
                        Thread task = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                DeviceSettings settings = DeviceHistory.findByDeviceId(item.details.id);
                                // A row whose device is unknown to DeviceHistory is treated like a
                                // device that was not found.
                                SearchDeviceResult device = settings == null ? null
                                        : downloadManager.findDeviceWithRetry(settings.dlnaDevice.getUdn());
                                if (device == null) {
                                    String message = getString(R.string.device_is_not_found_in_same_network);
                                    showMessage(null, message);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            holder.downloadIcon.setClickable(true);
                                        }
                                    });
                                    return;
                                }
                                showQualityDialog(item, new StringCallback() {
                                    @Override
                                    public void onResult(String fileName) {
                                        // A cancelled quality dialog just restores the icon.
                                        if (fileName == null) {
                                            holder.downloadIcon.setClickable(true);
                                            return;
                                        }
                                        Thread queueThread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String ipAddress = device.getIpAddress();
                                                String userToken = settings.dlnaDevice.getToken();
                                                TakeoutListClient.TakeoutListResponse downloadResult;
                                                String requestType = null;
                                                // Channel rows send width, height and bitrate as
                                                // four-digit upper-case hex, example 32736 as 7FE0,
                                                // and a window widened by timeOffsetMillis on both
                                                // sides. Each stamp is the ISO text with every 'T'
                                                // removed, cut to its first 14 characters.
                                                if (item.details.contentInfo.contentSourceType.equals("channel")) {
                                                    String networkHex = String.format("%04X", item.details.width);
                                                    String a1Hex = String.format("%04X", item.details.height);
                                                    String a2Hex = String.format("%04X", item.details.bitrate);
                                                    String startBase = AppUtils.formatIsoTimestamp(item.details.startMs - ContentInfo.timeOffsetMillis);
                                                    String startStamp = startBase.replace("T", "").substring(0, 14);
                                                    String endBase = AppUtils.formatIsoTimestamp(item.details.endMs + ContentInfo.timeOffsetMillis);
                                                    String endStamp = endBase.replace("T", "").substring(0, 14);
                                                    downloadResult = searchApi.startChannelDownloadRequest(networkHex, a1Hex, a2Hex, startStamp, endStamp, ipAddress, userToken);
                                                } else {
                                                    // Recording rows send kind "2" when title is "1" and
                                                    // "0" otherwise, with token characters 32 to 39; the
                                                    // kind is also passed on to enqueueDownload.
                                                    String reserveKind = item.details.title.equals("1") ? "2" : "0";
                                                    requestType = reserveKind;
                                                    String baseStart = AppUtils.formatIsoTimestamp(item.details.startMs);
                                                    String startStamp = baseStart.replace("T", "").substring(0, 14);
                                                    downloadResult = searchApi.startRecordingDownloadRequest(reserveKind, item.details.url, item.details.token.substring(32, 40), startStamp, 0, 1, ipAddress, userToken);
                                                }
                                                if (downloadResult == null) {
                                                    String message = getString(R.string.download_error_others);
                                                    showMessage(null, message);
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            holder.downloadIcon.setClickable(true);
                                                        }
                                                    });
                                                    return;
                                                }
                                            if (!downloadResult.status.equals("OK")) {
                                                    String reason = downloadResult.errorMsg;
                                                    if (reason != null && !reason.isEmpty()) {
                                                        showMessage(null, reason);
                                                    } else {
                                                        showMessage(null, getString(R.string.download_error_others));
                                                    }
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            holder.downloadIcon.setClickable(true);
                                                        }
                                                    });
                                                    return;
                                                }
                                            if (downloadResult.items.size() == 0) {
                                                String message = getString(R.string.download_error_content_not_found);
                                                showMessage(null, message);
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        holder.downloadIcon.setClickable(true);
                                                    }
                                                });
                                                return;
                                            }
                                            // An item with dubbingCount 1 must pass
                                            // confirmCopyOnceThenRun before queuing; others queue
                                            // at once. The fourth argument to enqueueDownload
                                            // follows the same choice.
                                            if (downloadResult.items.get(0).dubbingCount == 1) {
                                                    final String queuedType = requestType;
                                                    confirmCopyOnceThenRun(holder.downloadIcon, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The row is cached before the task id is stored in
                                                            // level, so downloadCallback can find it once level
                                                            // is set.
                                                            addCachedRef(item);
                                                            item.level = downloadManager.enqueueDownload(queuedType, item.details.url, item.details.contentInfo, fileName, true, false, false);
                                                        }
                                                    });
                                                } else {
                                                    addCachedRef(item);
                                                    item.level = downloadManager.enqueueDownload(requestType, item.details.url, item.details.contentInfo, fileName, false, false, false);
                                                }
                                                return;
                                            }
                                        });
                                        queueThread.start();
                                    }
                                });
                            }
                        });
                        task.start();
                    }
                });
                holder.errorIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isDebounceElapsed()) {
                            return;
                        }
                        lastTapTime = System.currentTimeMillis();
                        String heading = getString(R.string.wal_download_error_title);
                        // The body is HTML, so <BR> separates the fixed text from the row's last
                        // download message.
                        String body = getString(R.string.wal_download_error_msg) + "<BR><BR>" + item.message;
                        showMessage(heading, body);
                        ArrayList<DownloadRecord> records = downloadManager.findDownloadsForRecord(item.details.contentInfo, 0);
                        for (int i = 0; i < records.size(); ++i) {
                            int taskId = records.get(i).id;
                            DownloadTaskManager.DownloadTask task = downloadManager.findTaskById(taskId);
                            // The first task of this record in state 4 is reset to state 0, the
                            // download stored in level is removed and the row's count goes back to
                            // 0, so the icon can start a new download.
                            if (task != null && task.getState() == 4) {
                                task.setState(0, 0, null);
                                downloadManager.removeDownload(item.level);
                                item.count = 0;
                                break;
                            }
                        }
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                        holder.downloadIcon.setClickable(true);
                        holder.downloadIcon.setEnabled(true);
                        holder.errorIcon.setVisibility(View.INVISIBLE);
                    }
                });
                holder.downloadProgress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isDebounceElapsed()) {
                            return;
                        }
                        lastTapTime = System.currentTimeMillis();
                        // Only a row with a task id cancels anything; the bar is made unclickable
                        // first so the cancel is not sent twice.
                        if (item.level != 0) {
                            holder.downloadProgress.setClickable(false);
                            downloadManager.cancelDownload(item.level, true);
                        }
                    }
                });
                // Returning false leaves the long press unhandled, so the platform still delivers
                // a click when the finger lifts; rows without content consume it.
                holder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (item.details.contentInfo != null) {
                            forwardEvent(item.details.contentInfo);
                            recyclerView.setVerticalScrollBarEnabled(false);
                            return false;
                        }
                        return true;
                    }
                });
                holder.contentLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean consumed = false;
                        if (item.details.contentInfo != null) {
                            // Touches on rows with content are forwarded to the activity, and the
                            // pressed state is cleared on ACTION_UP (action 1).
                            consumed = actionListener.onTouch2(event);
                            if (event.getAction() == 1) {
                                v.setPressed(false);
                            }
                        }
                        return consumed;
                    }
                });
                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isDebounceElapsed()) {
                            return;
                        }
                        hideKeyboard();
                        // In selection mode a row tap toggles its checkbox and does not record
                        // lastTapTime.
                        if (selectionMode) {
                            holder.checkBox.performClick();
                            return;
                        }
                        lastTapTime = System.currentTimeMillis();
                        if (item.details.contentInfo != null) {
                            // Active content plays; inactive content shows the pairing error; a
                            // row without contentInfo opens its detail instead.
                            if (item.details.active) {
                                int downloadId = findDownloadId(item.details.contentInfo, item.details.id);
                                JsonParams extras = new JsonParams(item.details.contentInfo.toString());
                                if (tabHost.getCurrentTab() == 1) {
                                    lastItemRef.clear();
                                    lastItemRef = new WeakReference<>(item);
                                }
                                actionListener.onEntryAction(item.details.contentInfo, extras, downloadId);
                                return;
                            }
                            showMessage(null, getString(R.string.error_pairing_expired_for_play));
                        } else {
                            EventRecord record = EventRecord.fromSummary(item.details);
                            actionListener.openProgramDetail(record);
                        }

                        return;
                    }
                });
                // Inactive rows disable detail, content, menu and the root view; active rows
                // re-enable them, since holders are reused.
                if (!item.details.active) {
                    holder.detailButton.setEnabled(false);
                    holder.contentLayout.setEnabled(false);
                    holder.menuButton.setEnabled(false);
                    holder.rootView.setEnabled(false);
                } else {
                    holder.detailButton.setEnabled(true);
                    holder.contentLayout.setEnabled(true);
                    holder.menuButton.setEnabled(true);
                    holder.rootView.setEnabled(true);
                }
                ServiceConfig serviceConfig = app.getDeviceDetails(item.details.id);
                if (serviceConfig.isActive() || serviceConfig.isRecordable()) {
                    holder.downloadLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.downloadLayout.setVisibility(View.INVISIBLE);
                }
                if (tabIndex == 1) {
                    if (item.details.paused) {
                        holder.buttonLayout.setVisibility(View.INVISIBLE);
                        holder.unviewedIcon.setVisibility(View.INVISIBLE);
                    } else {
                        holder.buttonLayout.setVisibility(View.VISIBLE);
                        holder.unviewedIcon.setVisibility(View.VISIBLE);
                    }
                    // A row pending job "030" is collapsed on tab 1 by height 1 and GONE; once
                    // statusListener clears channel it grows back with height -2, WRAP_CONTENT.
                    // Only a change of state touches the layout, since holders are reused.
                    if (item.details.channel != null && item.details.channel.equals("030")) {
                        if (holder.rootView.getVisibility() == View.VISIBLE) {
                            holder.rootView.getLayoutParams().height = 1;
                            holder.rootView.requestLayout();
                            holder.rootView.setVisibility(View.GONE);
                        }
                    } else {
                        if (holder.rootView.getVisibility() == View.GONE) {
                            holder.rootView.getLayoutParams().height = -2;
                            holder.rootView.requestLayout();
                            holder.rootView.setVisibility(View.VISIBLE);
                        }
                    }
                    // locked, set by statusListener when a job fails, shows the error-detect icon
                    // and the buttons.
                    if (item.locked) {
                        holder.buttonLayout.setVisibility(View.VISIBLE);
                        holder.unviewedIcon.setVisibility(View.INVISIBLE);
                        holder.errorDetectIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.errorDetectIcon.setVisibility(View.INVISIBLE);
                    }
                }
                holder.reserveText.setVisibility(View.GONE);
                // Download controls are drawn last, so bindProgramView's downloadLayout choice
                // wins.
                bindProgramView(item, holder);
            } else if (getItemViewType(position) == 1) {
                ProgramListFragment.ThumbnailViewHolder holder = (ProgramListFragment.ThumbnailViewHolder) viewHolder;
                holder.thumbnail.setVisibility(View.GONE);
                // The footer spinner shows while editMode is on, that is while loadRecordings
                // fetches a later page.
                if (editMode) {
                    holder.loadingView.setVisibility(View.VISIBLE);
                } else {
                    holder.loadingView.setVisibility(View.GONE);
                }
            }
        }
        private int itemHeight;
        private int itemWidth;
        /**
         * Drives the footer spinner; set true by loadRecordings for a later page and false when
         * the reply arrives.
         */
        private boolean editMode = false;

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Rebinds only the footer and only on a change.
		 */
		public void setEditMode(boolean editing) {

			if(this.editMode != editing) {
				this.editMode = editing;
				notifyItemChanged(programs.size());
			}
		}

		public int getProgramCount() {
			return programs.size();
		}

		public StatusInfo getProgram(int index) {
			return programs.get(index);
		}}

	/**
	 * Holder for the list cell shared by RecordingAdapter and ProgramAdapter; RecordingAdapter
	 * leaves the download and selection controls hidden.
	 */
	private class ProgramViewHolder2 extends RecyclerView.ViewHolder {
		public View rootView;
		public LinearLayout contentLayout;
		public RelativeLayout downloadLayout;
		public RelativeLayout buttonLayout;
		public ImageView downloadIcon;
		public ImageView errorIcon;
		public ImageView unviewedIcon;
		public ImageView errorDetectIcon;
		public TextView reserveText;
		public TextView titleText;
		public TextView extraInfoText;
		public TextView recModeText;
		public TextView deviceNameText;
		public TextView divisionText;
		public LinearLayout diskInfoLayout;
		public ProgressBar downloadProgress;
		public LinearLayout btnLayoutView;
		public CheckBox checkBox;

		public ImageView menuButton;
		public ImageView detailButton;
		public ImageView remoteMark;
		public ImageView protectMark;

		public ProgramViewHolder2(View itemView) {
			super(itemView);

			rootView = itemView;

			contentLayout = (LinearLayout)itemView.findViewById(R.id.linearLayout);
			buttonLayout = (RelativeLayout)itemView.findViewById(R.id.program_btn_layout);
			unviewedIcon = (ImageView)itemView.findViewById(R.id.program_unviewed_img);
			errorDetectIcon = (ImageView)itemView.findViewById(R.id.program_errordetect_img);
			reserveText = (TextView)itemView.findViewById(R.id.program_reserve);
			titleText = (TextView)itemView.findViewById(R.id.program_title);
			menuButton = (ImageView)itemView.findViewById(R.id.program_menu);
			extraInfoText = (TextView)itemView.findViewById(R.id.program_extrainfo);
			deviceNameText = (TextView)itemView.findViewById(R.id.program_devicename);
			btnLayoutView = (LinearLayout)itemView.findViewById(R.id.btn_layout);
			checkBox = (CheckBox)itemView.findViewById(R.id.check_box);
			diskInfoLayout = (LinearLayout)itemView.findViewById(R.id.disk_info_layout);
			recModeText = (TextView)itemView.findViewById(R.id.program_recmode);
			divisionText = (TextView)itemView.findViewById(R.id.program_division);
			detailButton = (ImageView)itemView.findViewById(R.id.program_detail);
			downloadLayout = (RelativeLayout)itemView.findViewById(R.id.btn_download_Layout);
			downloadIcon = (ImageView)itemView.findViewById(R.id.btn_download_img);
			errorIcon = (ImageView)itemView.findViewById(R.id.btn_error_img);
			downloadProgress = (ProgressBar)itemView.findViewById(R.id.btn_download_progress);
			remoteMark = (ImageView)itemView.findViewById(R.id.program_remote_img);
			protectMark = (ImageView)itemView.findViewById(R.id.program_protect_img);

		}
	}
}
