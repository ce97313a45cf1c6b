/*
 * Shows the results of one saved keyword search in three tabs: programs (0), recordings (1) and
 * channel recordings (2). All three are drawn by one RecyclerView, and adjustPrograms swaps its
 * container, adapter and lists. A reload clears the shared lists and posts searchPrograms or
 * searchRecords on a BackgroundHandler; each response listener appends rows and hands a Runnable
 * to the UI thread, and scrolling to the footer requests the next page of 30 at offset totalCount.
 * Deletes, title edits and record-mode conversions register transaction ids with
 * TransactionMonitor, and watchLaterListener later matches the reported ids to rows held weakly in
 * syncedRefs, while download progress reaches rows through downloadListener and the weak list
 * downloadingRecords. onCreateView assigns every view and manager before calling setup, and later
 * calls such as onLeave and the tab handlers rely on them.
 */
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
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.DeviceConstants;
import com.zennolor.ap.hebd.ford.api2.KeywordSearchRequest;
import com.zennolor.ap.hebd.ford.api2.ProgramSearchRequest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TakeoutListClient;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.dlna.upnp.SearchDeviceResult;
import com.zennolor.ap.hebd.ford.download.DownloadRecord;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.ChannelInfo;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.model.Profile;
import com.zennolor.ap.hebd.ford.model.Program;
import com.zennolor.ap.hebd.ford.model.RecordedContent;
import com.zennolor.ap.hebd.ford.model.Session;
import com.zennolor.ap.hebd.ford.data.status.StatusInfo;
import com.zennolor.ap.hebd.ford.model2.EventRecord;
import com.zennolor.ap.hebd.ford.model.item.RecordItem;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.OkCancelDialog;
import com.zennolor.ap.hebd.ford.ui.utility.DeleteDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.LastItemFillDecoration;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.HtmlDialogBuilder;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.RecordModeDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.TabBadgeWidget;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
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
 * The only ButtonClickListener method, onDialogButton, dismisses the dialog when which is -1, the
 * value of DialogInterface.BUTTON_POSITIVE; any other button leaves the dialog open.
 */
public class FavoriteSearchFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener
{
    /**
     * searchPrograms sends SEARCH_TYPE_CHANNEL, "2", as the type of every program search it makes.
     */
    public static String SEARCH_TYPE_PROGRAM = "0";
    private static boolean needsReload;
    /**
     * isTitleLengthValid requires the MS932 byte length of a new title to be strictly below this
     * value, so 510 bytes pass and 511 fail; a title of 255 two-byte characters passes, one of 256
     * does not.
     */
    private static int MAX_TITLE_BYTES = 511;
    public static String SEARCH_TYPE_RECORD = "1";
    public static String SEARCH_TYPE_CHANNEL = "2";

    /**
     * The sort keys come from KeywordSearchRequest; onCreateView pairs them with an order value in
     * each SortOption, and the chosen pair reaches searchRecords as sortCode and sortOrder.
     */
    private static final String SORT_BY_BROADCAST_DATE = KeywordSearchRequest.dateSortKey;
    private static final String SORT_BY_TITLE = KeywordSearchRequest.titleSortKey;
    private static final String SORT_BY_DURATION = KeywordSearchRequest.recModeKey;
    private static final String ORDER_ASCENDING = KeywordSearchRequest.descOrder;
    private static final String ORDER_DESCENDING = KeywordSearchRequest.ascOrder;

    private TextView headerTitle;
    private RelativeLayout crawlingLayout;
    /**
     * Daemon Timer, created with true, that runs CastTimerTask 5 s after cast mode is switched on;
     * tapping the notice or switching cast off cancels it and sets this back to null.
     */
    private Timer castNoticeTimer;
    private TabHost tabHost;
    private TabWidget tabWidget;
    private RelativeLayout programTab;
    private RelativeLayout recTab;
    private RelativeLayout channelTab;

    /**
     * Taken from ForDigaApplication.getInstance() in the constructor, so it exists before
     * onAttach; the managers below are fetched in onCreateView and stay null until then.
     */
    private ForDigaApplication application = null;
    private RendererManager deviceRegistry = null;
    private RequestManager searchApi = null;
    private DownloadTaskManager downloadManager = null;
    private TransactionMonitor watchLaterManager = null;

    /**
     * Set by setup and cleared by releaseResources; search responses, showMessage and
     * showPremiumInduction return early while it is false, so answers arriving after onStop change
     * nothing on screen.
     */
    private boolean isActive = false;
    private boolean firstLoad = true;
    /**
     * Set in onPause; the next setup call with reload true keeps whatever tab is current instead
     * of selecting the tab it was given, then resets this flag.
     */
    private boolean wasPaused = false;
    private boolean hasKeyword = false;
    /**
     * While true, record rows show check boxes instead of their buttons, swipe refresh and the
     * sort spinner are disabled, and a tap on a row toggles its check box.
     */
    private boolean isSelectMode = false;

    private JsonParams playRequest = null;
    private float tabTextSizeSmall = 13.0F;
    private float tabTextSizeLarge = 14.0F;

    /**
     * menuDialog holds the row overflow menu and actionDialog whichever of the quality, delete,
     * edit, premium or conversion dialogs is open; their callbacks dismiss them and set them to
     * null, and releaseResources cancels both.
     */
    private AlertDialog menuDialog = null;
    private AlertDialog actionDialog = null;

    private final String defaultDeviceId = "0";
    private RelativeLayout headerLayout = null;
    private FrameLayout castNoticeLayout = null;
    private ImageView backImage = null;
    private ImageView secondaryImage = null;
    private int pageIndex = 0;
    /**
     * Handle of the latest search request; each new page request replaces it, so only the latest
     * one can be cancelled by adjustPrograms or releaseResources.
     */
    private AsyncRequestTask currentRequest = null;
    /**
     * Background handler on which page searches run; adjustPrograms quits it and makes a new one
     * on every reload, and the scroll listener creates one when it is null, for example after
     * releaseResources.
     */
    private BackgroundHandler throttler = null;
    private FrameLayout loadingLayout = null;
    /**
     * The single list for all three tabs: adjustPrograms moves emptyText, swipeRefresh and
     * loadingLayout into the selected tab's container and gives this view programAdapter or
     * recAdapter.
     */
    private RecyclerView programRecycler = null;
    private TextView emptyText = null;
    private SwipeRefreshLayout swipeRefresh = null;
    private RecordListAdapter recAdapter = null;
    private ProgramListAdapter programAdapter = null;
    private ImageView castImage = null;
    private final int PAGE_LIMIT = 30;
    /**
     * programs backs ProgramListAdapter and records backs RecordListAdapter; the search callbacks
     * only append to them and adjustPrograms empties them, so positions below their size are rows
     * and the position equal to size is the footer.
     */
    private ArrayList<Program> programs = new ArrayList<>();
    private ArrayList<RecordItem> records = new ArrayList<>();
    /**
     * Rows ticked in select mode, at most 30 as the check box listener enforces; this same list is
     * handed to showDeleteDialog, and exitSelectMode clears it along with each item's selected
     * flag.
     */
    private ArrayList<RecordItem> selectedRecords = new ArrayList<>();
    /**
     * Each is non-null only while its step of the copy-once confirmation is open; copyOnceDialog
     * being non-null makes showCopyOnceConfirm ignore a second request.
     */
    private OkCancelDialog copyOnceDialog = null;
    private OkCancelDialog confirmCopyDialog = null;
    /**
     * Weak references to rows whose download task is tracked for live progress;
     * addDownloadingRecord skips a row already present by identity, and downloadListener drops a
     * row once its task reports status 3, 4 or 6.
     */
    private ArrayList<WeakReference<RecordItem>> downloadingRecords = new ArrayList<>();
    /**
     * Last record from tab 1 that was played or opened in detail; it is replaced on each such tap
     * and cleared by adjustPrograms.
     */
    private WeakReference<RecordItem> playingRecord = new WeakReference<>(null);
    /**
     * Banner for a failed transaction; its tag holds the transaction id whose message it shows,
     * which onTransactionCleared compares and the close button passes to clearTransaction.
     */
    private RelativeLayout errorStatusLayout = null;
    private View rootView = null;
    private FrameLayout spinnerArea = null;
    private LinearLayout sortSelectLayout = null;
    private Spinner sortSpinner = null;
    private Button selectButton = null;
    private String deviceId = "";
    /**
     * Record category sent with searchRecords: the tab 1 reload sets
     * KeywordSearchRequest.zeroValue and the tab 2 reload twoValue just before searching, and
     * later pages reuse whatever was set last.
     */
    private String searchCategory = KeywordSearchRequest.zeroValue;
    private ArrayList<ChannelInfo> channels = new ArrayList<>();
    /**
     * While this equals ProgramSearchRequest.defaultTitle, the program tab shows a prompt instead
     * of searching; setup replaces it only with a non-empty keyword.
     */
    private String keywordText = ProgramSearchRequest.defaultTitle;
    /**
     * Offset plus count of the last accepted page, used as the next offset. Example: a first page
     * of 30 gives 30, and 30 % 30 == 0 so the scroll listener asks for offset 30; a second page of
     * 12 gives 42, and 42 % 30 != 0 ends paging.
     */
    private int totalCount = 0;
    /**
     * Offset of the last page requested by the scroll listener; a request is skipped while this
     * equals totalCount, so reaching the footer again before a page arrives, or after an empty
     * page, does not repeat the same offset. Offset 0 searches reset it.
     */
    private int lastLoadedCount = 0;
    private String regionCode = null;
    private String keywordId = null;
    /**
     * Sort key and order sent with record searches; the spinner listener and the tab 1 and tab 2
     * touch handlers set them from the selected SortOption.
     */
    private String sortCode = null;
    private String sortOrder = null;
    private final int PAGE_SIZE = 30;
    private ObjectAnimator castAnimator = null;
    /**
     * The four sort choices in spinner order; a spinner position indexes this list, and the id (0,
     * 3, 1 or 4) is what AppPreferences stores.
     */
    private ArrayList<SortOption> sortOptions = new ArrayList<>();
    /**
     * Set in onAttach only when the host activity implements FragmentCallback, and cleared in
     * onDetach; every row action, back press and select-mode change is forwarded to it.
     */
    private FragmentCallback fragmentCallback = null;
    private AsyncRequestTask listRequest = null;
    private AsyncRequestTask recordRequest = null;
    private RequestManager.ResponseListener pendingRecordCmd = null;
    private RequestManager.BackgroundCallback pendingBgCmd = null;

    private final String KEY_STATUS = "status";
    private final String KEY_ERROR_CODE = "error_code";
    private final String KEY_ERROR_MSG = "error_msg";
    private final String KEY_TRAN_ID = "tranId";
    private final String KEY_JOB = "job";
    private final String KEY_RECORD = "record";
    private final String KEY_RESULT = "result";
    private final String RESULT_OK = "OK";
    private final String RESULT_NG = "NG";
    private final String ERROR_CODE_090 = "090";
    private final String KEY_PROGRESS = "progress";
    private final String PROGRESS_START = "0%";
    private final String PROGRESS_END = "100%";

    /**
     * Time of the last accepted tap; canClick compares against it, so taps within 500 ms of it are
     * ignored.
     */
    private long lastClickTime = 0L;

    /**
     * The one message dialog showMessage may have open; while it is non-null further messages are
     * dropped, and its OK action sets it back to null.
     */
    private AlertDialog serverErrorDialog = null;

    /**
     * Download status callback: it finds the tracked row with the reported taskId, copies state,
     * progress and error into it and redraws that row; an exception for one entry only skips that
     * entry.
     */
    private DownloadTaskManager.TaskStateListener downloadListener = new DownloadTaskManager.TaskStateListener()
    {
        @Override
        public void onTaskUpdated(int taskId, ContentInfo content, int status, int progress, String error) {
            if (isDetached()) {
                return;
            }
            if (downloadingRecords.size() == 0) {
                return;
            }
            // Rows are compared by taskId, so an entry whose row was collected (get() returns
            // null) is passed over rather than removed.
            for (int i = 0; i < downloadingRecords.size(); i++) {
                try {
                    RecordItem item = downloadingRecords.get(i).get();
                    if (item != null && item.taskId == taskId) {
                        item.downloadState = status;
                        item.downloadProgress = progress;
                        item.downloadError = error;
                        // Statuses 3, 4 and 6 stop tracking: the row keeps the values just copied,
                        // and later reports for that task find no entry here.
                        if (status == 3 || status == 6 || status == 4) {
                            removeDownloadingRecord(item);
                        }
                        // indexOf returns -1 when a reload has since cleared records; then only
                        // the item's fields change and nothing is redrawn. Either way the method
                        // returns after the first matching taskId.
                        int index = recAdapter.indexOf(item);
                        if (index >= 0) {
                            recAdapter.notifyItemChanged(index);
                            return;
                        }
                        return;
                    }
                } catch (Exception e) {}
            }
        }
    };

    /**
     * Rows waiting for a transaction result, held weakly so a reload lets them go; the list is
     * also the lock for every add and for onTransactionsUpdated, since adds come from request
     * callbacks as well as from the search thread.
     */
    ArrayList<WeakReference<RecordItem>> syncedRefs = new ArrayList<>();

    /**
     * Receives transaction results from TransactionMonitor: a failure fills the error banner, and
     * a result whose tranId matches a waiting row updates that row.
     */
    private TransactionMonitor.TransactionListener watchLaterListener = new TransactionMonitor.TransactionListener() {
        @Override
        public void onTransactionCleared(String transactionId) {
            // Hides the banner only when the cleared id is the one in its tag; a tag that is not a
            // String throws and is ignored.
            if (errorStatusLayout.isShown()) {
                try {
                    String transaction = (String) errorStatusLayout.getTag();
                    if (transaction != null && transaction.equals(transactionId)) {
                        hideView(errorStatusLayout);
                    }
                } catch (Exception exception) {}
            }
        }

        @Override
        public void onTransactionsUpdated(ArrayList<TransactionMonitor.TransactionUpdate> transactionUpdates) {
            synchronized (syncedRefs) {
                // Only the first failing update in a batch sets the banner text and tag; later
                // failures in the same batch only make sure the banner is shown.
                int isErrorShowed = 0;
                for (int i = 0; i < transactionUpdates.size(); i++) {
                    TransactionMonitor.TransactionUpdate transaction = transactionUpdates.get(i);
                    // Updates marked oldFlag are skipped entirely, for both the banner and the row
                    // matching.
                    if (!transaction.oldFlag) {
                        if (!transaction.result.equals("OK")) {
                            if (isErrorShowed == 0) {
                                ((TextView) errorStatusLayout.findViewById(R.id.error_text)).setText(transaction.result);
                                errorStatusLayout.setTag(transaction.tranId);
                                isErrorShowed = 1;
                            }
                            if (!errorStatusLayout.isShown()) {
                                showView(errorStatusLayout);
                            }
                        }
                        // Each update clears at most one waiting row: the first whose
                        // pendingTranId equals the update's tranId is handled and removed from
                        // syncedRefs, and the scan stops. A row whose pendingTranId is null throws
                        // and is skipped by the catch.
                        for (int j = 0; j < syncedRefs.size(); j++) {
                            try {
                                RecordItem item = syncedRefs.get(j).get();
                                if (item != null && item.record.pendingTranId.equals(transaction.tranId)) {
                                    int index;
                                    RecordListAdapter adapter;
                                    // Job "031" is what showEditTitleDialog stores. Whatever the
                                    // result, the pending fields are cleared and the title becomes
                                    // the one the update carries, with hasError set on failure.
                                    if (transaction.job.equals("031")) {
                                        if (!transaction.result.equals("OK")) {
                                            item.hasError = true;
                                        }
                                        item.record.pendingTranId = "";
                                        item.record.pendingJob = "";
                                        item.record.title = transaction.title;
                                        index = recAdapter.indexOf(item);
                                        if (index >= 0) {
                                            adapter = recAdapter;
                                            adapter.notifyItemChanged(index);
                                        }
                                    } else if (transaction.job.equals("030") && !transaction.result.equals("OK")) {
                                        item.hasError = true;
                                        item.record.pendingTranId = "";
                                        item.record.pendingJob = "";
                                        index = recAdapter.indexOf(item);
                                        if (index >= 0) {
                                            adapter = recAdapter;
                                            adapter.notifyItemChanged(index);
                                        }
                                    }
                                    // The reference is removed for any matched update, even one
                                    // whose job is neither "031" nor "030", so each row receives a
                                    // single result.
                                    syncedRefs.remove(j);
                                    break;
                                }
                            } catch (Exception e) {}
                        }
                    }
                }
                return;
            }
        }
    };

    /**
     * isValidTitle sets this to the number of characters it accepted before stopping; the edit
     * dialog reports shiftJisCharCount + 1 as the failing position. Example: for "ab" followed by
     * a control character, a and b are accepted, the count is 2, and the message names position 3.
     */
    private int shiftJisCharCount = 0;
    /**
     * Type of the premium dialog last shown. showPremiumInductionDialog stores it (3 from the
     * select button, 4 from the convert entry), both dismiss paths reset it to 0, and
     * applyTabRefresh maps 1 and 2 to notifyAction codes.
     */
    private int pendingDialogType = 0;
    /**
     * A Handler built with no Looper binds to the thread that creates the fragment; CastTimerTask
     * posts to it from the Timer thread to touch views.
     */
    private Handler uiHandler = new Handler();
    /**
     * Open bulk-delete dialog fragment; its callbacks dismiss it and set this to null, except that
     * a partly failed delete keeps it open to list the failures.
     */
    private DeleteDialogFragment deleteDialog = null;
    /**
     * Icon tints for the cast button, read from application resources in the constructor so they
     * exist before any view does.
     */
    private int inactiveIconColor;
    private int activeIconColor;

    /**
     * Runs before onAttach, so only the application context is available for resources.
     */
    public FavoriteSearchFragment() {
        application = ForDigaApplication.getInstance();
        inactiveIconColor = ContextCompat.getColor(application, R.color.menu_gray);
        activeIconColor = ContextCompat.getColor(application, R.color.white);
    }

    /**
     * Prepares the BaseFragment poll once: if a poll is already pending it does nothing, otherwise
     * it sets state 1, activates polling, tags it with the class name and installs a
     * TrackingTimerTask. onCreateView schedules it only when the fragment is visible to the user.
     */
    private void setupTimer() {
        if (isPollingPending()) {
            return;
        }
        setState(1);
        setActive(true);
        setTargetId(getClass().getSimpleName());
        createTimer();
        setPollTask(new TrackingTimerTask());
    }

    /**
     * While playback is allowed the header gets white text and a white return icon on the
     * cast-mode background, otherwise black on white; callers run it after every change of that
     * setting.
     */
    private void updateHeaderColors() {
        ImageView view;
        int resId;
        if (application.isPlaybackAllowed()) {
            headerLayout.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getInstance(),
                    R.color.cast_mode_background_color));
            headerTitle.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.white));
            view = backImage;
            resId = R.drawable.btn_return_white;
        } else {
            headerLayout.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.white));
            headerTitle.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.black));
            view = backImage;
            resId = R.drawable.btn_return_b;
        }
        view.setImageResource(resId);
    }

    /**
     * Entering select mode disables swipe refresh and the sort controls, rebinds every row so
     * check boxes replace buttons, and tells the host; the select button becomes cancel.
     */
    private void enterSelectMode() {
        selectButton.setText(R.string.cancel);
        isSelectMode = true;
        updateRefreshEnabled();
        sortSelectLayout.setEnabled(false);
        sortSpinner.setEnabled(false);
        recAdapter.notifyDataSetChanged();
        fragmentCallback.setSelectMode(true);
        ((ImageView) sortSelectLayout.findViewById(R.id.ic_cursor_down))
                .setColorFilter(ContextCompat.getColor(getActivity(), R.color.menu_gray_down), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Does nothing unless select mode is on. The selected flags are cleared before the list so no
     * row stays ticked, and the full rebind is posted 250 ms later on the list view.
     */
    private void exitSelectMode() {
        if (isSelectMode) {
            selectButton.setText(R.string.select_mode_select);
            isSelectMode = false;
            updateRefreshEnabled();
            sortSelectLayout.setEnabled(true);
            sortSpinner.setEnabled(true);
            for (RecordItem item : selectedRecords) {
                item.selected = false;
            }
            selectedRecords.clear();
            fragmentCallback.setSelectMode(false);
            fragmentCallback.setDeleteEnabled(false);
            programRecycler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recAdapter.notifyDataSetChanged();
                }
            }, 250L);
            ((ImageView) sortSelectLayout.findViewById(R.id.ic_cursor_down))
                    .setColorFilter(ContextCompat.getColor(getActivity(), R.color.menu_blue1), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns the id of a download of this content found under one of the owning device's channel
     * ids, or 0, which callers treat as streaming. It gives 0 at once when the device allows
     * neither record nor channel downloads; otherwise it queries each non-null channel id in order
     * and returns the first nonzero id. Example: ids [null, "a", "b"] where only "b" matches
     * return that match's id.
     */
    private int findLocalTaskId(ContentInfo content, String ownerDeviceId) {
        ServiceConfig capability = application.getDeviceDetails(ownerDeviceId);
        boolean downloadable = capability.isEnabled();
        int i = 0;
        if (!downloadable && !capability.isActive()) {
            return 0;
        }
        int taskId = 0;
        for (; i < capability.channels.size(); i++) {
            String driveId = capability.channels.get(i).id;
            if (driveId != null) {
                taskId = downloadManager.queryDownloadIdByRecord(content, driveId, 2);
                if (taskId != 0) {
                    return taskId;
                }
            }
        }
        return taskId;
    }

    /**
     * The argument keys are read back in onCreateView: "deviceId16" as the device id, "focusedTab"
     * as the first tab, "keywordData" as the search text and "keywordId" as the keyword name.
     */
    public static FavoriteSearchFragment newInstance(String deviceId, int focusedTab, Profile keyword) {
        FavoriteSearchFragment fragment = new FavoriteSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceId16", deviceId);
        bundle.putInt("focusedTab", focusedTab);
        // Only the first keyword word is passed, so keyword.tags must not be empty.
        bundle.putString("keywordData", keyword.tags.get(0));
        bundle.putString("keywordId", keyword.name);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Requests one page of programs. It runs on the throttler thread, which is why every view
     * change goes through runOnUiThread. An offset of 0 resets lastLoadedCount, and a later offset
     * shows the footer spinner first.
     */
    private void searchPrograms(int limit, int offset) {
        if (offset == 0) {
            lastLoadedCount = 0;
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    programAdapter.setLoading(true);
                }
            });
        }
        currentRequest = searchApi.searchPrograms(limit, offset, regionCode, SEARCH_TYPE_CHANNEL, keywordId, deviceId,
                new RequestManager.ProgramSearchListener() {
            @Override
            public void onProgramsFound(int result, String status, String errorCode, String errorMessage, int total,
                    int count, ArrayList<Program> list) {
                // The answer is dropped when the fragment is detached, has no activity or was
                // released, so callbacks after onStop touch no views.
                if (!isDetached() && getActivity() != null) {
                    if (!isFragmentActive()) {
                        return;
                    }
                    FragmentActivity activity;
                    Runnable runnable;
                    if (result == 1) {
                        if (status.equals("OK")) {
                            // Set even for an empty page: offset 30 with count 0 gives 30, which
                            // lastLoadedCount already equals, so the scroll listener asks for
                            // nothing more.
                            totalCount = offset + count;
                            // count decides whether rows were found, but every element of list is
                            // appended, whatever its length.
                            if (count > 0) {
                                for (int i = 0; i < list.size(); i++) {
                                    Program program = list.get(i);
                                    programs.add(program);
                                }
                                activity = getActivity();
                                runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        programAdapter.setLoading(false);
                                        if (loadingLayout.isShown()) {
                                            loadingLayout.setVisibility(View.INVISIBLE);
                                        }
                                        if (!programRecycler.isShown()) {
                                            programRecycler.setVisibility(View.VISIBLE);
                                        }
                                        if (emptyText.isShown()) {
                                            emptyText.setVisibility(View.INVISIBLE);
                                        }
                                        programAdapter.notifyDataSetChanged();
                                        programRecycler.invalidate();
                                    }
                                };
                            } else {
                                activity = getActivity();
                                runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        programAdapter.setLoading(false);
                                        if (loadingLayout.isShown()) {
                                            loadingLayout.setVisibility(View.INVISIBLE);
                                        }
                                        if (programAdapter.getDataCount() == 0) {
                                            if (programRecycler.isShown()) {
                                                programRecycler.setVisibility(View.INVISIBLE);
                                            }
                                            if (!emptyText.isShown()) {
                                                emptyText.setText(R.string.allreclist_noprograms);
                                                emptyText.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                };
                            }
                        } else {
                            // A non-OK status shows the server's error message when it has one,
                            // otherwise the generic search failure, and then treats the view like
                            // an empty page.
                            if (errorMessage != null && !errorMessage.isEmpty()) {
                                postMessage(null, errorMessage);
                            } else {
                                postMessage(null, getString(R.string.error_searchpgm_failed));
                            }
                            activity = getActivity();
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    programAdapter.setLoading(false);
                                    if (loadingLayout.isShown()) {
                                        loadingLayout.setVisibility(View.INVISIBLE);
                                    }
                                    if (programAdapter.getDataCount() == 0) {
                                        if (programRecycler.isShown()) {
                                            programRecycler.setVisibility(View.INVISIBLE);
                                        }
                                        if (!emptyText.isShown()) {
                                            emptyText.setText(R.string.allreclist_noprograms);
                                            emptyText.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            };
                        }
                    } else if (result == 3) {
                        activity = getActivity();
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                programAdapter.setLoading(false);
                            }
                        };
                    } else {
                        postMessage(null, getString(R.string.error_searchpgm_failed));
                        activity = getActivity();
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                programAdapter.setLoading(false);
                                if (loadingLayout.isShown()) {
                                    loadingLayout.setVisibility(View.INVISIBLE);
                                }
                                if (programAdapter.getDataCount() == 0) {
                                    if (programRecycler.isShown()) {
                                        programRecycler.setVisibility(View.INVISIBLE);
                                    }
                                    if (!emptyText.isShown()) {
                                        emptyText.setText(R.string.allreclist_noprograms);
                                        emptyText.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        };
                    }
                    // Every branch above builds a Runnable so that views are touched only on the
                    // UI thread.
                    activity.runOnUiThread(runnable);
                    return;
                }
            }
        });
    }

    /**
     * Shows the dialog at once on the UI thread and posts it there from any other thread; nothing
     * is shown once the fragment is released.
     */
    private void showPremiumInduction(int type, String message) {
        if (!isFragmentActive()) {
            return;
        }
        if (isMainThread()) {
            showPremiumInductionDialog(type, message);
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPremiumInductionDialog(type, message);
            }
        });
    }

    /**
     * Acts only on a view that is not already visible; the view is made visible first so the
     * animation has something to draw.
     */
    private void showView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            // x stays at full size while y grows from 0 to 1 over 100 ms, with the default pivot
            // at the top-left, so the view unrolls downward from its top edge.
            ScaleAnimation animation = new ScaleAnimation(1.0F, 1.0F, 0.0F, 1.0F);
            animation.setDuration(100L);
            animation.setFillAfter(false);
            animation.setFillBefore(true);
            animation.setFillEnabled(true);
            view.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
        }
    }

    /**
     * Two-step confirmation before a copy-once download: the second dialog opens only after OK on
     * the first, and onConfirmed runs on the UI thread after OK on the second. Cancelling either
     * step makes the button clickable again; confirming leaves it as it was.
     */
    private void showCopyOnceConfirm(View button, Runnable onConfirmed) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (copyOnceDialog != null) {
                    return;
                }
                copyOnceDialog = new OkCancelDialog(getActivity(),
                        getString(R.string.alert_download_copyonce_content),
                        new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onPositive() {
                        copyOnceDialog = null;
                        confirmCopyDialog = new OkCancelDialog(getActivity(),
                                getString(R.string.alert_confirm_download_copyonce_content),
                                new OkCancelDialog.OkCancelListener() {
                            @Override
                            public void onPositive() {
                                confirmCopyDialog = null;
                                onConfirmed.run();
                            }

                            @Override
                            public void onNegative() {
                                button.setClickable(true);
                                confirmCopyDialog = null;
                            }
                        });
                        confirmCopyDialog.show();
                    }

                    @Override
                    public void onNegative() {
                        button.setClickable(true);
                        copyOnceDialog = null;
                    }
                });
                copyOnceDialog.show();
            }
        });
    }

    /**
     * Identity comparison keeps one entry per row object, so a row found again by searchRecords or
     * started twice is not tracked twice.
     */
    private void addDownloadingRecord(RecordItem item) {
        for (WeakReference<RecordItem> ref : downloadingRecords) {
            if (ref.get() == item) {
                return;
            }
        }
        downloadingRecords.add(new WeakReference<>(item));
    }

    /**
     * Offers the download qualities the owning device supports and passes the choice to listener:
     * the value from capability.getNameByNumber, or null when cancelled. It does nothing while
     * another action dialog is showing.
     */
    private void showQualityDialog(RecordItem item, QualitySelectListener listener) {
        if (actionDialog != null && actionDialog.isShowing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ServiceConfig capability = application.getDeviceDetails(item.record.deviceId);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater()
                        .inflate(R.layout.dialog_quality, null);
                actionDialog = builder.setView(layout).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        actionDialog = null;
                        listener.onSelected(null);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        actionDialog.dismiss();
                        actionDialog = null;
                        listener.onSelected(null);
                    }
                }).create();
                TextView highSpeedText = (TextView) layout.findViewById(R.id.high_speed_transfer);
                int transferType = item.record.transferType;
                // Used only as the visibility of the last entry: 0 is View.VISIBLE and 8 is
                // View.GONE, the same values set for the other entries.
                int lowestVisibility = 0;
                // The high-speed label is shown only for transfer type 2 with highSpeedTransfer 1,
                // placed on the entry whose number equals transferQuality.
                if (transferType == 2 && item.record.highSpeedTransfer == 1) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    int transferQuality = item.record.transferQuality;
                    int anchorId;
                    // Each transferQuality maps to the entry that the same number selects in the
                    // click handlers below: 1, 3, 4, 5, 6 and 7 each have one. Any other number
                    // leaves anchorId 0 and the label hidden.
                    if (transferQuality != 1) {
                        switch (transferQuality) {
                            case 3:
                                anchorId = R.id.quality_T720P1500;
                                break;
                            case 4:
                                anchorId = R.id.quality_TVGA650;
                                break;
                            case 5:
                                anchorId = R.id.quality_TQVGA150;
                                break;
                            case 6:
                                anchorId = R.id.quality_T720P3500;
                                break;
                            case 7:
                                anchorId = R.id.quality_TQVGA400;
                                break;
                            default:
                                anchorId = 0;
                                break;
                        }
                    } else {
                        anchorId = R.id.quality_TVGA1500;
                    }
                    if (anchorId != 0) {
                        // Rule 7 is RelativeLayout.ALIGN_RIGHT and rule 6 ALIGN_TOP, so the label
                        // sits at the top right of the chosen entry.
                        params.addRule(7, anchorId);
                        params.addRule(6, anchorId);
                        highSpeedText.setLayoutParams(params);
                        highSpeedText.setVisibility(View.VISIBLE);
                    }
                }
                // Each entry is shown only when getIdByNumber returns a label for its number, and
                // that label becomes its text; tapping it closes the dialog and passes
                // getNameByNumber for the same number. This entry uses 6; the ones below use 3, 1,
                // 4, 7 and 5.
                TextView quality3500 = (TextView) layout.findViewById(R.id.quality_T720P3500);
                layout.findViewById(R.id.quality_T720P3500).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionDialog.dismiss();
                        actionDialog = null;
                        String quality = capability.getNameByNumber(6);
                        listener.onSelected(quality);
                    }
                });
                String label3500 = capability.getIdByNumber(6);
                int visibility3500;
                if (label3500 != null) {
                    quality3500.setText(label3500);
                    visibility3500 = 0;
                } else {
                    visibility3500 = 8;
                }
                quality3500.setVisibility(visibility3500);
                TextView quality720p1500 = (TextView) layout.findViewById(R.id.quality_T720P1500);
                layout.findViewById(R.id.quality_T720P1500).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionDialog.dismiss();
                        actionDialog = null;
                        String quality = capability.getNameByNumber(3);
                        listener.onSelected(quality);
                    }
                });
                String label720p1500 = capability.getIdByNumber(3);
                int visibility720p1500;
                if (label720p1500 != null) {
                    quality720p1500.setText(label720p1500);
                    visibility720p1500 = 0;
                } else {
                    visibility720p1500 = 8;
                }
                quality720p1500.setVisibility(visibility720p1500);
                TextView qualityVga1500 = (TextView) layout.findViewById(R.id.quality_TVGA1500);
                qualityVga1500.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionDialog.dismiss();
                        actionDialog = null;
                        String quality = capability.getNameByNumber(1);
                        listener.onSelected(quality);
                    }
                });
                String labelVga1500 = capability.getIdByNumber(1);
                int visibilityVga1500;
                if (labelVga1500 != null) {
                    qualityVga1500.setText(labelVga1500);
                    visibilityVga1500 = 0;
                } else {
                    visibilityVga1500 = 8;
                }
                qualityVga1500.setVisibility(visibilityVga1500);
                TextView qualityVga650 = (TextView) layout.findViewById(R.id.quality_TVGA650);
                qualityVga650.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionDialog.dismiss();
                        actionDialog = null;
                        String quality = capability.getNameByNumber(4);
                        listener.onSelected(quality);
                    }
                });
                String labelVga650 = capability.getIdByNumber(4);
                int visibilityVga650;
                if (labelVga650 != null) {
                    qualityVga650.setText(labelVga650);
                    visibilityVga650 = 0;
                } else {
                    visibilityVga650 = 8;
                }
                qualityVga650.setVisibility(visibilityVga650);
                TextView qualityQvga400 = (TextView) layout.findViewById(R.id.quality_TQVGA400);
                qualityQvga400.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionDialog.dismiss();
                        actionDialog = null;
                        String quality = capability.getNameByNumber(7);
                        listener.onSelected(quality);
                    }
                });
                String labelQvga400 = capability.getIdByNumber(7);
                int visibilityQvga400;
                if (labelQvga400 != null) {
                    qualityQvga400.setText(labelQvga400);
                    visibilityQvga400 = 0;
                } else {
                    visibilityQvga400 = 8;
                }
                qualityQvga400.setVisibility(visibilityQvga400);
                TextView qualityQvga150 = (TextView) layout.findViewById(R.id.quality_TQVGA150);
                qualityQvga150.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionDialog.dismiss();
                        actionDialog = null;
                        String quality = capability.getNameByNumber(5);
                        listener.onSelected(quality);
                    }
                });
                String labelQvga150 = capability.getIdByNumber(5);
                if (labelQvga150 != null) {
                    qualityQvga150.setText(labelQvga150);
                } else {
                    lowestVisibility = 8;
                }
                qualityQvga150.setVisibility(lowestVisibility);
                actionDialog.show();
            }
        });
    }

    /**
     * Adds a program to watch-later on the selected device with a loading dialog in front. The end
     * time is the start plus the duration in seconds turned into ms: start 1,000,000 with duration
     * 1,800 gives 2,800,000.
     */
    private void addWatchLater(Program program) {
        DeviceSettings device = DeviceHistory.getSelectedDevice();
        LoadingDialog loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.show();
        searchApi.addWatchLater(program.title, program.eventId, program.startTime,
                program.startTime + program.duration * 1000L, program.networkId, program.tsId, program.serviceId,
                device.dlnaDevice.getDeviceId(), new RequestManager.JsonResponseListener() {
            @Override
            public void onResponse(int result, JSONObject object) {
                loadingDialog.dismiss();
                String message;
                // The labelled block exits with message set to one of three values: null after an
                // OK reply without watchlater_msg, which shows nothing; the server's text; or the
                // default failure text.
                handled: {
                    if (result == 1) {
                        try {
                            if (object.getString("status").equals("OK")) {
                                if (object.has("watchlater_msg")) {
                                    message = object.getString("watchlater_msg");
                                } else {
                                    message = null;
                                }
                                // A returned tranId is handed to the transaction monitor, so its
                                // result arrives later through watchLaterListener; a notification
                                // with code 64 is posted as well.
                                if (object.has("tranId")) {
                                    String tranId = object.getString("tranId");
                                    watchLaterManager.addTransaction(tranId);
                                    FordNotifier.getInstance().postNotification(64);
                                }
                                break handled;
                            }
                            // A reply without error_code or error_msg throws here, and the catch
                            // falls through to the default failure text.
                            object.getString("error_code");
                            message = object.getString("error_msg");
                            if (message != null && !message.isEmpty()) {
                                break handled;
                            }
                            message = getString(R.string.add_watch_later_failed);
                            break handled;
                        } catch (Exception e) {}
                    }
                    message = getString(R.string.add_watch_later_failed);
                }
                if (message != null) {
                    showMessage((String) null, message);
                }
            }
        });
    }

    /**
     * Must run on the UI thread, as postMessage arranges. Line breaks become <BR> because the
     * builder renders HTML. A message that arrives while another is open is dropped; OK triggers
     * applyTabRefresh unless an update is pending, then clears the premium type and this dialog.
     */
    private void showMessage(String title, String message) {
        if (!isFragmentActive()) {
            return;
        }
        if (serverErrorDialog == null) {
            setPendingUpdate(false);
            HtmlDialogBuilder builder = new HtmlDialogBuilder(getActivity());
            builder.setHtmlContent(title, message.replace("\n", "<BR>"));
            builder.setCancelable(false);
            builder.setPositiveAction(getResources().getString(R.string.ok), new Runnable() {
                @Override
                public void run() {
                    if (!hasPendingUpdate()) {
                        applyTabRefresh(false);
                    }
                    pendingDialogType = 0;
                    setPendingUpdate(false);
                    serverErrorDialog = null;
                }
            });
            serverErrorDialog = (AlertDialog) builder.create();
            serverErrorDialog.show();
        }
    }

    /** The recordings as the delete dialog lists them: title, start, length, mode and disk of each. */
    private static ArrayList<StatusInfo> toStatusInfos(ArrayList<RecordItem> items) {
        ArrayList<StatusInfo> list = new ArrayList<>();
        for (RecordItem item : items) {
            // Each recording field goes into a Session field of another name: codec takes the
            // title, startMs the start, position the duration, message the record mode and title
            // the storage type.
            StatusInfo info = new StatusInfo();
            info.details = new Session();
            info.details.codec = item.record.title;
            info.details.startMs = item.record.startTime;
            info.details.position = item.record.duration;
            info.details.message = item.record.recMode;
            info.details.title = item.record.storageType;
            list.add(info);
        }
        return list;
    }

    /**
     * Shows at most one delete dialog, found by the fragment tag "dialog". OK sends one delete per
     * item from a worker thread and waits on a latch that every response counts down, success or
     * failure. Then it lists the failures in the same dialog or, when all succeeded, reports the
     * count and closes it.
     */
    private void showDeleteDialog(ArrayList<RecordItem> items) {
        if (getFragmentManager().findFragmentByTag("dialog") == null) {
            deleteDialog = new DeleteDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("dialog_delete", toStatusInfos(items));
            deleteDialog.setArguments(bundle);
            deleteDialog.setCallback(new DeleteDialogFragment.Callback() {
                @Override
                public void onPositive() {
                    if (items.isEmpty()) {
                        return;
                    }
                    LoadingDialog loadingDialog = new LoadingDialog(getActivity());
                    loadingDialog.show();
                    // The latch starts at the item count, so the wait ends only when every delete
                    // has answered.
                    CountDownLatch latch = new CountDownLatch(items.size());
                    deleteDialog.setButtonsEnabled(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<RecordItem> failed = new ArrayList<>();
                            // Read before the loop because items is selectedRecords from
                            // onActionSelected, and exitSelectMode, posted right after the loop,
                            // clears that list.
                            int size = items.size();
                            for (RecordItem item : items) {
                                searchApi.deleteRecord(deviceId, item.record.contentId, item.record.version,
                                        new RequestManager.DeleteRecordListener() {
                                    @Override
                                    public void onDeleted(int result, String status, String errorCode,
                                            String errorMessage, String tranId) {
                                        // A successful delete marks the row with job "030", which
                                        // collapses it on the next bind, and registers it so that
                                        // a later failure from the transaction can bring it back.
                                        if (result == 1 && status.equals("OK")) {
                                            latch.countDown();
                                            item.record.pendingTranId = tranId;
                                            item.record.pendingJob = "030";
                                            synchronized (syncedRefs) {
                                                syncedRefs.add(new WeakReference<>(item));
                                            }
                                            watchLaterManager.addTransaction(tranId);
                                            int index = recAdapter.indexOf(item);
                                            if (index >= 0) {
                                                recAdapter.notifyItemChanged(index);
                                                return;
                                            }
                                        } else {
                                            synchronized (failed) {
                                                failed.add(item);
                                            }
                                            latch.countDown();
                                        }
                                    }
                                });
                            }
                            // Select mode ends as soon as the requests are sent, before any answer
                            // arrives.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    exitSelectMode();
                                }
                            });
                            try {
                                latch.await();
                            } catch (Exception e) {}
                            // After the wait, the loading dialog closes. Failed deletes stay
                            // listed in the open dialog; otherwise the bulk count is tracked and
                            // the dialog is dismissed.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    if (!failed.isEmpty()) {
                                        deleteDialog.showFailedDialog(toStatusInfos(failed));
                                        return;
                                    }
                                    AnalyticsTracker.getInstance().trackBulkDelete(size);
                                    deleteDialog.getDialog().dismiss();
                                    deleteDialog = null;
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
     * Requests one page of recordings for the current category and sort, turns each into a
     * RecordItem with download state and an info line, and appends them to records. Like
     * searchPrograms it runs off the UI thread and changes views through runOnUiThread.
     */
    private void searchRecords(int limit, int offset) {
        if (offset == 0) {
            lastLoadedCount = 0;
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recAdapter.setLoading(true);
                }
            });
        }
        currentRequest = searchApi.searchRecords(limit, offset, searchCategory, deviceId, regionCode, keywordId,
                sortCode, sortOrder, new RequestManager.RecordSearchListener() {
            @Override
            public void onRecordsFound(int result, String status, String errorCode, String errorMessage, int total,
                    int count, ArrayList<RecordedContent> list) {
                if (!isDetached() && getActivity() != null) {
                    if (!isFragmentActive()) {
                        return;
                    }
                    FragmentActivity activity;
                    Runnable runnable;
                    if (result == 1) {
                        if (status.equals("OK")) {
                            if (count > 0) {
                                // Unlike the program search, totalCount changes only when the page
                                // has rows, so an empty later page leaves it at the previous
                                // value, which lastLoadedCount already holds.
                                totalCount = offset + count;
                                for (int i = 0; i < list.size(); i++) {
                                    RecordItem item = new RecordItem();
                                    item.record = list.get(i);
                                    ServiceConfig capability = application.getDeviceDetails(item.record.deviceId);
                                    item.downloadableRecord = capability.isEnabled();
                                    item.downloadableChannel = capability.isActive();
                                    ArrayList<DownloadRecord> tasks;
                                    // Download state is looked up only when the owning device
                                    // allows record or channel downloads. A task with dlcStatus 2
                                    // sets the row to state 3 at 100% without tracking; otherwise
                                    // the first task still known to downloadManager gives the live
                                    // state and starts tracking.
                                    if ((item.downloadableRecord || item.downloadableChannel)
                                            && (tasks = downloadManager.findDownloadsForRecord(item.record.content, 0)) != null
                                            && tasks.size() > 0) {
                                        for (int j = 0; j < tasks.size(); j++) {
                                            int taskId = tasks.get(j).id;
                                            if (tasks.get(j).dlcStatus == 2) {
                                                item.taskId = taskId;
                                                item.downloadState = 3;
                                                item.downloadProgress = 100;
                                                item.downloadError = "";
                                                break;
                                            }
                                            // A task that downloadManager no longer knows is
                                            // passed over, and the next task of the same content
                                            // is tried.
                                            DownloadTaskManager.DownloadTask taskStatus = downloadManager.findTaskById(taskId);
                                            if (taskStatus != null) {
                                                item.taskId = taskId;
                                                item.downloadState = taskStatus.getState();
                                                item.downloadProgress = taskStatus.getProgress();
                                                item.downloadError = taskStatus.getMessage();
                                                addDownloadingRecord(item);
                                                break;
                                            }
                                        }
                                    } else {
                                        // Devices without downloads get taskId 0; a row whose
                                        // tasks match neither case keeps whatever taskId the new
                                        // RecordItem starts with.
                                        item.taskId = 0;
                                    }
                                    // A row returned with both a pending job and a transaction id
                                    // is watched, so its result still reaches it after a reload.
                                    if (item.record.pendingJob != null && !item.record.pendingJob.isEmpty()
                                            && item.record.pendingTranId != null && !item.record.pendingTranId.isEmpty()) {
                                        synchronized (syncedRefs) {
                                            syncedRefs.add(new WeakReference<>(item));
                                        }
                                    }
                                    // The info line is the formatted start followed by the length
                                    // in whole minutes: a duration of 5,430 seconds gives 90.
                                    long startTime = item.record.startTime;
                                    SimpleDateFormat format = AppUtils.createDateFormat(getString(R.string.wal_date_format));
                                    int minutes = item.record.duration / 60;
                                    item.infoText = format.format(new Date(startTime))
                                            + getString(R.string.wal_duration_format_m, Integer.valueOf(minutes));
                                    records.add(item);
                                }
                                activity = getActivity();
                                runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        recAdapter.setLoading(false);
                                        if (loadingLayout.isShown()) {
                                            loadingLayout.setVisibility(View.INVISIBLE);
                                        }
                                        if (!programRecycler.isShown()) {
                                            programRecycler.setVisibility(View.VISIBLE);
                                        }
                                        if (emptyText.isShown()) {
                                            emptyText.setVisibility(View.INVISIBLE);
                                        }
                                        recAdapter.notifyDataSetChanged();
                                        programRecycler.invalidate();
                                    }
                                };
                            } else {
                                activity = getActivity();
                                runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        recAdapter.setLoading(false);
                                        if (loadingLayout.isShown()) {
                                            loadingLayout.setVisibility(View.INVISIBLE);
                                        }
                                        if (recAdapter.getDataCount() == 0) {
                                            if (programRecycler.isShown()) {
                                                programRecycler.setVisibility(View.INVISIBLE);
                                            }
                                            if (!emptyText.isShown()) {
                                                emptyText.setText(R.string.allreclist_nocontents);
                                                emptyText.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                };
                            }
                        } else {
                            if (errorMessage != null && !errorMessage.isEmpty()) {
                                postMessage(null, errorMessage);
                            } else {
                                postMessage(null, getString(R.string.error_searchrec_failed));
                            }
                            activity = getActivity();
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    recAdapter.setLoading(false);
                                    if (loadingLayout.isShown()) {
                                        loadingLayout.setVisibility(View.INVISIBLE);
                                    }
                                    if (recAdapter.getDataCount() == 0) {
                                        if (programRecycler.isShown()) {
                                            programRecycler.setVisibility(View.INVISIBLE);
                                        }
                                        if (!emptyText.isShown()) {
                                            emptyText.setText(R.string.allreclist_nocontents);
                                            emptyText.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            };
                        }
                    } else if (result == 3) {
                        activity = getActivity();
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                recAdapter.setLoading(false);
                            }
                        };
                    } else {
                        postMessage(null, getString(R.string.error_searchrec_failed));
                        activity = getActivity();
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                recAdapter.setLoading(false);
                                if (loadingLayout.isShown()) {
                                    loadingLayout.setVisibility(View.INVISIBLE);
                                }
                                if (recAdapter.getDataCount() == 0) {
                                    if (programRecycler.isShown()) {
                                        programRecycler.setVisibility(View.INVISIBLE);
                                    }
                                    if (!emptyText.isShown()) {
                                        emptyText.setText(R.string.allreclist_nocontents);
                                        emptyText.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        };
                    }
                    activity.runOnUiThread(runnable);
                    return;
                }
            }
        });
    }

    /**
     * Records the dialog type and shows the premium notice with message; its link opens the
     * product URL in whatever app handles ACTION_VIEW. Closing it by any path refreshes the tab
     * unless an update is pending and resets the type to 0; the close button and cancel also drop
     * actionDialog.
     */
    private void showPremiumInductionDialog(int type, String message) {
        this.pendingDialogType = type;
        LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_induction_premium_member, null);
        ((TextView) layout.findViewById(R.id.induction_premium_member_message)).setText(message);
        layout.findViewById(R.id.show_premium_discripiton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(UrlConstants.getDimoraProductUrl());
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                getActivity().startActivity(intent);
            }
        });
        actionDialog = new AlertDialog.Builder(getActivity()).setView(layout)
                .setPositiveButton(R.string.close_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actionDialog.dismiss();
                actionDialog = null;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                actionDialog = null;
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!hasPendingUpdate()) {
                    applyTabRefresh(false);
                }
                setPendingUpdate(false);
                pendingDialogType = 0;
            }
        }).show();
    }

    /**
     * Acts only on a visible view. y shrinks from full to 0 over 100 ms and the view becomes GONE
     * when the animation ends, so it keeps its space while collapsing.
     */
    private void hideView(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            ScaleAnimation animation = new ScaleAnimation(1.0F, 1.0F, 1.0F, 0.0F);
            animation.setDuration(100L);
            animation.setFillAfter(false);
            animation.setFillBefore(true);
            animation.setFillEnabled(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation endedAnimation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            view.startAnimation(animation);
        }
    }

    /**
     * Removes the first entry whose row is this object; the scan stops there because
     * addDownloadingRecord keeps at most one.
     */
    private void removeDownloadingRecord(RecordItem item) {
        for (int i = 0; i < downloadingRecords.size(); i++) {
            if (downloadingRecords.get(i).get() == item) {
                downloadingRecords.remove(i);
                return;
            }
        }
    }

    /**
     * Calls showMessage directly on the UI thread and posts it there from any other thread, so
     * request callbacks and worker threads can call it.
     */
    private void postMessage(String title, String message) {
        if (isMainThread()) {
            showMessage(title, message);
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(title, message);
            }
        });
    }

    /**
     * Deletes one recording after a confirmation. The request runs on a new thread, and its answer
     * closes the loading dialog and the row menu. Success marks the row with job "030" so it
     * collapses and waits for the transaction result; failure shows the server message or the
     * default one.
     */
    private void confirmDelete(RecordItem item) {
        actionDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirm_delete_content)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoadingDialog loadingDialog = new LoadingDialog(getActivity());
                loadingDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        searchApi.deleteRecord(item.record.deviceId, item.record.contentId, item.record.version,
                                new RequestManager.DeleteRecordListener() {
                            @Override
                            public void onDeleted(int result, String status, String errorCode, String errorMessage,
                                    String tranId) {
                                loadingDialog.dismiss();
                                menuDialog.dismiss();
                                menuDialog = null;
                                if (result == 1 && status.equals("OK")) {
                                    item.record.pendingTranId = tranId;
                                    item.record.pendingJob = "030";
                                    synchronized (syncedRefs) {
                                        syncedRefs.add(new WeakReference<>(item));
                                    }
                                    watchLaterManager.addTransaction(tranId);
                                    int index = recAdapter.indexOf(item);
                                    if (index >= 0) {
                                        recAdapter.notifyItemChanged(index);
                                        return;
                                    }
                                } else {
                                    if (errorMessage != null) {
                                        postMessage(null, errorMessage);
                                        return;
                                    }
                                    postMessage(null, getString(R.string.error_delete_content));
                                }
                            }
                        });
                    }
                }).start();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actionDialog.dismiss();
                actionDialog = null;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                actionDialog = null;
            }
        }).show();
    }

    /**
     * Reloads tab 0, 1 or 2 from scratch: it cancels the running search, replaces the throttler,
     * empties every list and tab container, moves emptyText, swipeRefresh and loadingLayout into
     * the chosen tab and posts its first page. Any other id returns after the cancel and the
     * throttler swap.
     */
    private void adjustPrograms(int tabId) {
        if (currentRequest != null) {
            currentRequest.requestCancel();
            currentRequest = null;
        }
        if (throttler != null) {
            throttler.quit();
            throttler = null;
        }
        throttler = new BackgroundHandler(FavoriteSearchFragment.class.getSimpleName());
        int channelReady = 1;
        BackgroundHandler handler;
        Runnable runnable;
        switch (tabId) {
            case 0:
                records.clear();
                downloadingRecords.clear();
                syncedRefs.clear();
                playingRecord.clear();
                programs.clear();
                channels.clear();
                // All three containers are emptied first because emptyText, swipeRefresh and
                // loadingLayout are single views and can have only one parent; the adds below give
                // loadingLayout the last place, so it is drawn on top.
                programTab.removeAllViews();
                recTab.removeAllViews();
                channelTab.removeAllViews();
                loadingLayout.setVisibility(View.VISIBLE);
                programRecycler.setVisibility(View.INVISIBLE);
                emptyText.setVisibility(View.INVISIBLE);
                programTab.addView(emptyText);
                programTab.addView(swipeRefresh);
                programTab.addView(loadingLayout);
                programRecycler.setAdapter(programAdapter);
                // Without a keyword the program tab shows the input prompt and no request is made.
                if (keywordText.equals(ProgramSearchRequest.defaultTitle)) {
                    loadingLayout.setVisibility(View.INVISIBLE);
                    if (programRecycler.isShown()) {
                        programRecycler.setVisibility(View.INVISIBLE);
                    }
                    if (!emptyText.isShown()) {
                        emptyText.setText(R.string.msg_search_inputpgmname);
                        emptyText.setVisibility(View.VISIBLE);
                        return;
                    }
                    return;
                }
                programRecycler.setAdapter(programAdapter);
                handler = throttler;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        searchPrograms(30, 0);
                    }
                };
                break;
            case 1:
                records.clear();
                downloadingRecords.clear();
                syncedRefs.clear();
                playingRecord.clear();
                programs.clear();
                channels.clear();
                programTab.removeAllViews();
                recTab.removeAllViews();
                channelTab.removeAllViews();
                loadingLayout.setVisibility(View.VISIBLE);
                programRecycler.setVisibility(View.INVISIBLE);
                emptyText.setVisibility(View.INVISIBLE);
                recTab.addView(emptyText);
                recTab.addView(swipeRefresh);
                recTab.addView(loadingLayout);
                programRecycler.setAdapter(recAdapter);
                handler = throttler;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The category is set inside the posted Runnable, just before the first
                        // page, and later pages reuse it.
                        searchCategory = KeywordSearchRequest.zeroValue;
                        searchRecords(30, 0);
                    }
                };
                break;
            case 2:
                {
                    records.clear();
                    downloadingRecords.clear();
                    syncedRefs.clear();
                    playingRecord.clear();
                    programs.clear();
                    channels.clear();
                    programTab.removeAllViews();
                    recTab.removeAllViews();
                    channelTab.removeAllViews();
                    loadingLayout.setVisibility(View.VISIBLE);
                    programRecycler.setVisibility(View.INVISIBLE);
                    emptyText.setVisibility(View.INVISIBLE);
                    channelTab.addView(emptyText);
                    channelTab.addView(swipeRefresh);
                    channelTab.addView(loadingLayout);
                    ServiceConfig capability = application.getDeviceDetails(deviceId);
                    String channelSetting = application.getNoticeValue(deviceId);
                    // The channel tab searches only when the channel setting is present and not
                    // "0" and the device is playable, and, for a device other than
                    // DeviceConstants.DEFAULT_DEVICE_ID, when that device is playable. Example:
                    // setting "1" with a playable default device searches; setting "0" shows the
                    // not-selected message.
                    if ((channelSetting == null || channelSetting.equals("0") || !capability.isPlayable() ? 0 : channelReady) == 0
                            || !deviceId.equals(DeviceConstants.DEFAULT_DEVICE_ID)
                            && !application.getDeviceDetails(deviceId).isPlayable()) {
                        showDeviceNotRegistered(false);
                        return;
                    }
                    programRecycler.setAdapter(recAdapter);
                    handler = throttler;
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            searchCategory = KeywordSearchRequest.twoValue;
                            searchRecords(30, 0);
                        }
                    };
                    break;
                }
            default:
                return;
        }
        handler.post(runnable);
    }

    /**
     * Edits a recording's title. The OK listener is replaced after show(), so a rejected title
     * keeps the dialog open with the error text. A valid title is sent from a new thread; success
     * updates the row at once and marks it with job "031" so the transaction result can confirm or
     * replace the title.
     */
    private void showEditTitleDialog(RecordItem item) {
        LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_edittitle, null);
        EditText titleEdit = (EditText) layout.findViewById(R.id.edittitle);
        TextView errorText = (TextView) layout.findViewById(R.id.edit_title_error_message);
        titleEdit.setText(item.record.title);
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Hides the keyboard when the field loses focus.
                if (!hasFocus) {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(titleEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return;
                }
                if (actionDialog != null) {
                    // Opens the keyboard when the field gains focus inside the dialog.
                    actionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                Button button;
                boolean enabled;
                // OK is disabled while the field is empty, so an empty title reaches the checks
                // only if the dialog opened with one.
                if (editable.toString().length() == 0) {
                    // -1 is DialogInterface.BUTTON_POSITIVE.
                    button = actionDialog.getButton(-1);
                    enabled = false;
                } else {
                    button = actionDialog.getButton(-1);
                    enabled = true;
                }
                button.setEnabled(enabled);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        actionDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.confirm_edit_title)
                .setView(layout).setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(titleEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                actionDialog.dismiss();
                actionDialog = null;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                actionDialog = null;
            }
        }).show();
        actionDialog.getButton(-1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = titleEdit.getText().toString();
                // The byte length is checked before the characters, so an over-long title always
                // gets the length message.
                if (!isTitleLengthValid(title)) {
                    errorText.setText(R.string.edit_title_over_limit);
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }
                boolean valid = false;
                try {
                    // An empty title makes isValidTitle throw; the catch leaves valid false and
                    // the character error is shown.
                    valid = isValidTitle(title);
                } catch (Exception e) {}
                if (!valid) {
                    String message = getString(R.string.edit_title_containing_irregular_character,
                            String.valueOf(shiftJisCharCount + 1));
                    errorText.setText(message);
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }
                errorText.setVisibility(View.GONE);
                actionDialog.dismiss();
                actionDialog = null;
                LoadingDialog loadingDialog = new LoadingDialog(getActivity());
                loadingDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        searchApi.editTitle(item.record.deviceId, item.record.contentId, title, item.record.version,
                                new RequestManager.EditTitleListener() {
                            @Override
                            public void onTitleEdited(int result, String status, String errorCode,
                                    String errorMessage, String tranId) {
                                loadingDialog.dismiss();
                                menuDialog.dismiss();
                                menuDialog = null;
                                // Success updates the title at once and marks the row with job
                                // "031"; watchLaterListener later takes the title from the
                                // transaction result.
                                if (result == 1 && status.equals("OK")) {
                                    item.record.title = title;
                                    item.record.pendingTranId = tranId;
                                    item.record.pendingJob = "031";
                                    synchronized (syncedRefs) {
                                        syncedRefs.add(new WeakReference<>(item));
                                    }
                                    watchLaterManager.addTransaction(tranId);
                                    int index = recAdapter.indexOf(item);
                                    if (index >= 0) {
                                        recAdapter.notifyItemChanged(index);
                                        return;
                                    }
                                } else {
                                    if (errorMessage != null) {
                                        postMessage(null, errorMessage);
                                        return;
                                    }
                                    postMessage(null, getString(R.string.error_edit_title));
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * setCurrentTab alone does not reload; callers run adjustPrograms themselves.
     */
    private void selectTab(int tab) {
        tabHost.setCurrentTab(tab);
    }

    // MS932 lead byte of a double-byte character
    private boolean isLeadByte(int value) {
        // Together with the single-byte check in isValidTitle, any byte outside these ranges must
        // be 32–126 or 161–223, so a byte of 133 or 235 rejects the title.
        return 129 <= value && value <= 132 || 136 <= value && value <= 159 || 224 <= value && value <= 234;
    }

    /**
     * An unsupported encoding counts as invalid. Example: 255 two-byte characters make 510 bytes
     * and pass; 256 make 512 and fail.
     */
    private boolean isTitleLengthValid(String title) {
        int length;
        int maxBytes;
        try {
            length = title.getBytes("MS932").length;
            maxBytes = FavoriteSearchFragment.MAX_TITLE_BYTES;
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        return length < maxBytes;
    }

    /**
     * Shows a message with clickable links in the channel tab instead of the list. Both choices
     * pass the same two link strings and differ only in the message resource. emptyText is removed
     * and added again so it ends as the container's last child.
     */
    private void showDeviceNotRegistered(boolean notRegistered) {
        loadingLayout.setVisibility(View.INVISIBLE);
        channelTab.removeView(emptyText);
        int messageId;
        Object[] args;
        if (notRegistered) {
            messageId = R.string.not_registration_channel_device;
            args = new Object[]{getString(R.string.all_exported_contents_list_device_not_registered_ataghead),
                    getString(R.string.all_exported_contents_list_device_not_registered_atagtail)};
        } else {
            messageId = R.string.not_selected_channel_device;
            args = new Object[]{getString(R.string.all_exported_contents_list_device_not_registered_ataghead),
                    getString(R.string.all_exported_contents_list_device_not_registered_atagtail)};
        }
        Spanned spanned = AppUtils.fromHtml(getString(messageId, args));
        emptyText.setMovementMethod(LinkMovementMethod.getInstance());
        emptyText.setText(spanned);
        emptyText.setVisibility(View.VISIBLE);
        channelTab.addView(emptyText);
    }

    // MS932 trail byte allowed after the lead byte 0x88
    private boolean isTrailByteFor88(int value) {
        // Narrower than isTrailByte: after lead 136, trail values 64–158 are rejected.
        return 159 <= value && value <= 252;
    }

    // Checks that every character of the title is an MS932 character the recorder accepts;
    // shiftJisCharCount ends at the position of the first rejected character
    private boolean isValidTitle(String title) throws UnsupportedEncodingException {
        // A title whose first character has the code 301c in hex passes without any byte check; an
        // empty title makes charAt throw.
        if (Integer.toHexString(Integer.valueOf(title.charAt(0))).equals("301c")) {
            return true;
        }
        byte[] bytes = title.getBytes("MS932");
        shiftJisCharCount = 0;
        int charIndex = 0;
        // i walks the MS932 bytes while charIndex walks the string's characters, one per single-
        // or double-byte unit; a double-byte unit moves i by two and charIndex by one.
        for (int i = 0; i < bytes.length; i++) {
            int lead = bytes[i] & 0xff;
            int isLead88 = 136 == lead ? 1 : 0;
            if (isLeadByte(lead)) {
                i++;
                // A lead byte as the last byte leaves the unit incomplete and fails the title.
                if (i >= bytes.length) {
                    return false;
                }
                int trail = bytes[i] & 0xff;
                if (isLead88 != 0) {
                    if (!isTrailByteFor88(trail)) {
                        return false;
                    }
                } else if (!isTrailByte(trail)) {
                    return false;
                }
                // The two bytes form one code that must lie in one of four fixed ranges. Example:
                // lead 136 with trail 159 gives 136 × 256 + 159 = 34975, the start of the second
                // range, so it passes.
                int code = lead << 8 | trail;
                if ((33088 > code || code > 34046) && (34975 > code || code > 39070) && (39071 > code || code > 40956)
                        && (57408 > code || code > 60156)) {
                    return false;
                }
            } else {
                // String.getBytes writes 63 for a character the charset cannot map, so a 63 byte
                // where the string holds no question mark means the character could not be mapped.
                if ('?' != title.charAt(charIndex) && 63 == lead) {
                    return false;
                }
                // Single bytes must be 32–126 or 161–223; control bytes such as 9 or 10 fail.
                if ((32 > lead || lead > 126) && (161 > lead || lead > 223)) {
                    return false;
                }
            }
            charIndex++;
            shiftJisCharCount++;
        }
        return true;
    }

    /**
     * "0" maps to the reserve_to_hdd string and "1" to reserve_to_usb; any other value gives an
     * empty label.
     */
    private String getStorageLabel(String storageType) {
        int labelId;
        if (storageType.equals("0")) {
            labelId = R.string.reserve_to_hdd;
        } else {
            if (!storageType.equals("1")) {
                return "";
            }
            labelId = R.string.reserve_to_usb;
        }
        return getString(labelId);
    }

    // MS932 trail byte of a double-byte character
    private boolean isTrailByte(int value) {
        return 64 <= value && value <= 126 || 128 <= value && value <= 252;
    }

    /**
     * Returns before onCreateView has set rootView. Tab 0 hides the sort area, tab 1 shows it with
     * the select button, and tab 2 shows it without.
     */
    private void updateSpinnerArea(int tab) {
        if (rootView == null) {
            return;
        }
        if (tab == 0) {
            spinnerArea.setVisibility(View.GONE);
            return;
        }
        if (tab == 1) {
            spinnerArea.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.VISIBLE);
            return;
        }
        spinnerArea.setVisibility(View.VISIBLE);
        selectButton.setVisibility(View.GONE);
    }

    /**
     * Compares with the main looper's thread; postMessage and showPremiumInduction use it to run
     * at once or post.
     */
    static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    // Ignores taps that follow the previous one within 500 ms
    private boolean canClick() {
        return System.currentTimeMillis() > lastClickTime + 500L;
    }

    /**
     * Swipe refresh is allowed only outside select mode and when the list has no adapter, has no
     * children, or shows its first item with its top at y 0; a pull inside a scrolled list
     * therefore scrolls instead of reloading.
     */
    private void updateRefreshEnabled() {
        if (isSelectMode) {
            swipeRefresh.setEnabled(false);
            return;
        }
        if (programRecycler.getAdapter() == null) {
            swipeRefresh.setEnabled(true);
            return;
        }
        if (programRecycler.getChildCount() == 0) {
            swipeRefresh.setEnabled(true);
            return;
        }
        if (((LinearLayoutManager) programRecycler.getLayoutManager()).findFirstVisibleItemPosition() == 0
                && (int) programRecycler.getChildAt(0).getY() == 0) {
            swipeRefresh.setEnabled(true);
            return;
        }
        swipeRefresh.setEnabled(false);
    }

    /**
     * Bulk delete starts only for a delete action with at least one ticked row, and the selection
     * list itself is passed on.
     */
    @Override
    public void onActionSelected(BaseFragment.ActionType type) {
        if (type == BaseFragment.ActionType.ACTION_TYPE_DELETE && !selectedRecords.isEmpty()) {
            showDeleteDialog(selectedRecords);
        }
    }

    /**
     * Sets a row's download button, progress bar and error button from item.downloadState. An
     * unavailable recording gets a disabled button and returns before the last step. State 1 shows
     * an empty bar, 2 the current progress, 3 a disabled button, 4 the error button, 5 a disabled
     * empty bar, and any other an enabled button.
     */
    public void updateDownloadState(RecordItem item, RecordViewHolder holder) {
        if (!item.record.available) {
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.downloadButton.setEnabled(false);
            holder.errorButton.setVisibility(View.INVISIBLE);
            holder.downloadProgress.setVisibility(View.INVISIBLE);
            return;
        }
        if (item.downloadState == 1) {
            holder.downloadButton.setVisibility(View.INVISIBLE);
            holder.downloadButton.setEnabled(true);
            holder.downloadProgress.setProgress(0);
            holder.downloadProgress.setVisibility(View.VISIBLE);
            holder.downloadProgress.setEnabled(true);
            holder.errorButton.setVisibility(View.INVISIBLE);
        } else if (item.downloadState != 2) {
            if (item.downloadState == 3) {
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setEnabled(false);
                holder.downloadProgress.setProgress(100);
                holder.downloadProgress.setVisibility(View.INVISIBLE);
                holder.downloadProgress.setEnabled(true);
                holder.errorButton.setVisibility(View.INVISIBLE);
            } else if (item.downloadState == 4) {
                holder.downloadButton.setVisibility(View.INVISIBLE);
                holder.downloadButton.setEnabled(true);
                holder.downloadProgress.setProgress(0);
                holder.downloadProgress.setVisibility(View.INVISIBLE);
                holder.downloadProgress.setEnabled(true);
                holder.errorButton.setVisibility(View.VISIBLE);
            } else {
                if (item.downloadState == 5) {
                    holder.downloadButton.setVisibility(View.INVISIBLE);
                    holder.downloadButton.setEnabled(true);
                    holder.downloadProgress.setProgress(0);
                    holder.downloadProgress.setVisibility(View.VISIBLE);
                    holder.downloadProgress.setEnabled(false);
                } else {
                    int state = item.downloadState;
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.downloadButton.setEnabled(true);
                    holder.downloadProgress.setProgress(0);
                    holder.downloadProgress.setVisibility(View.INVISIBLE);
                    holder.downloadProgress.setEnabled(true);
                }
                holder.errorButton.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.downloadButton.setVisibility(View.INVISIBLE);
            holder.downloadButton.setEnabled(true);
            holder.downloadProgress.setProgress(item.downloadProgress);
            holder.downloadProgress.setVisibility(View.VISIBLE);
            holder.downloadProgress.setEnabled(true);
            holder.errorButton.setVisibility(View.INVISIBLE);
        }
        holder.errorButton.setEnabled(true);
        // This overrides the visibility onBindViewHolder set from the device capability just
        // before, except for unavailable recordings, which returned above.
        if (item.downloadableRecord && tabHost.getCurrentTab() == 1
                || item.downloadableChannel && tabHost.getCurrentTab() == 2) {
            holder.downloadLayout.setVisibility(View.VISIBLE);
            return;
        }
        holder.downloadLayout.setVisibility(View.GONE);
    }

    /**
     * Swipe refresh is turned off during a long press; updateRefreshEnabled turns it back on when
     * scrolling next goes idle.
     */
    public void onItemLongPressed(ContentInfo content) {
        fragmentCallback.onContentLongPressed(content);
        swipeRefresh.setEnabled(false);
    }

    @Override
    public void onDialogButton(String tag, Dialog dialog, int which, Object data) {
        if (which == -1) {
            dialog.dismiss();
        }
    }

    /**
     * pendingDialogType 1 gives notifyAction(2) and 2 gives notifyAction(5); any other value does
     * nothing.
     */
    public void applyTabRefresh(boolean animate) {
        if (pendingDialogType == 1) {
            super.notifyAction(2, animate);
            return;
        }
        if (pendingDialogType == 2) {
            super.notifyAction(5, animate);
        }
    }

    /**
     * Activates the fragment and binds it to the managers and the list: it registers the download
     * and transaction listeners, replaces the scroll listener, sets the pull-to-refresh action and
     * restores the banner from the last transaction result. With reload true it also selects the
     * tab, takes a non-empty keyword as search text and title, and reloads that tab.
     */
    public void setup(boolean firstLoad, boolean reload, int tab, String keyword) {
        isActive = true;
        this.firstLoad = firstLoad;
        downloadManager.addTaskListener(downloadListener);
        watchLaterManager.addListener(watchLaterListener);
        // Clearing first keeps repeated setup calls from stacking scroll listeners.
        programRecycler.clearOnScrollListeners();
        programRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int state) {
                // State 0 is SCROLL_STATE_IDLE: refresh is re-evaluated when the list stops and
                // disabled while it moves.
                if (state == 0) {
                    updateRefreshEnabled();
                    return;
                }
                swipeRefresh.setEnabled(false);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                int currentTab = tabHost.getCurrentTab();
                int firstVisible = ((LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition();
                ((LinearLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition();
                int itemCount = view.getAdapter().getItemCount();
                // The footer is in view when the first visible position plus the child count
                // reaches itemCount, and firstVisible != 0 means the list has scrolled. Example:
                // 30 rows and a footer make 31; first visible 22 with 9 children gives 31, so the
                // next page is considered.
                if (itemCount != 0 && firstVisible != 0 && itemCount == firstVisible + view.getChildCount()) {
                    // A full last page (a multiple of 30) may have more behind it, so the next
                    // offset is posted; any other total means the end, and the footer spinner is
                    // hidden instead.
                    if (totalCount % 30 == 0) {
                        if (throttler == null) {
                            throttler = new BackgroundHandler(FavoriteSearchFragment.class.getSimpleName());
                        }
                        throttler.post(new Runnable() {
                            @Override
                            public void run() {
                                // currentTab is read when the scroll happens: tab 0 loads
                                // programs, tabs 1 and 2 load records with the category last set.
                                if (lastLoadedCount != totalCount) {
                                    if (currentTab != 0) {
                                        searchRecords(30, totalCount);
                                    } else {
                                        searchPrograms(30, totalCount);
                                    }
                                    lastLoadedCount = totalCount;
                                }
                            }
                        });
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RecyclerView.Adapter adapter = view.getAdapter();
                            if (adapter instanceof RecordListAdapter) {
                                ((RecordListAdapter) adapter).setLoading(false);
                                return;
                            }
                            if (adapter instanceof ProgramListAdapter) {
                                ((ProgramListAdapter) adapter).setLoading(false);
                            }
                        }
                    });
                }
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once, and adjustPrograms shows loadingLayout in its
                // place.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                adjustPrograms(tabHost.getCurrentTab());
            }
        });
        TransactionMonitor.LastResult lastError = watchLaterManager.getLastResult();
        // Restores the banner from TransactionMonitor's last result, so an error raised while the
        // fragment was away is still shown.
        if (!lastError.tranId.isEmpty() && !lastError.message.isEmpty()) {
            ((TextView) errorStatusLayout.findViewById(R.id.error_text)).setText(lastError.message);
            errorStatusLayout.setTag(lastError.tranId);
            errorStatusLayout.setVisibility(View.VISIBLE);
        } else {
            errorStatusLayout.setVisibility(View.GONE);
        }
        if (reload) {
            // After a pause, the tab the user last had wins over the requested one.
            if (!wasPaused) {
                selectTab(tab);
            } else {
                wasPaused = false;
                tab = tabHost.getCurrentTab();
            }
            hasKeyword = false;
            // An empty keyword keeps the previous search text and header.
            if (!keyword.isEmpty()) {
                hasKeyword = true;
                this.keywordText = keyword;
                headerTitle.setText(keyword);
                this.keywordText = keyword;
            }
            needsReload = false;
            hideView(crawlingLayout);
            updateRefreshEnabled();
            adjustPrograms(tab);
        }
    }

    /**
     * Restarts the poll: cancels the current one, resets the sent flag that TrackingTimerTask
     * sets, and schedules a fresh task.
     */
    @Override
    public void resumePolling() {
        cancelPolling();
        setSent(false);
        setPollTask(new TrackingTimerTask());
        schedulePolling();
    }

    /**
     * Closes dialogs, stops the search thread and request, deactivates the fragment and detaches
     * the transaction listener. The download listener stays registered until onDetach, and its
     * callback checks isDetached.
     */
    public void releaseResources() {
        if (actionDialog != null) {
            actionDialog.cancel();
            actionDialog = null;
        }
        if (menuDialog != null) {
            menuDialog.cancel();
            menuDialog = null;
        }
        if (throttler != null) {
            throttler.quit();
            throttler = null;
        }
        if (currentRequest != null) {
            currentRequest.requestCancel();
            currentRequest = null;
        }
        isActive = false;
        watchLaterManager.removeListener(watchLaterListener);
    }

    @Override
    public void onResumeFragment() {}

    public boolean isFragmentActive() {
        return isActive;
    }

    /**
     * When actions were flagged while away, clears them and reruns setup with the current tab and
     * the header text as keyword; then it refreshes the cast icon and header and restarts the
     * poll.
     */
    @Override
    public void onLeave() {
        if (hasActionFlags()) {
            clearActionFlags();
            setup(true, true, tabHost.getCurrentTab(), (String) headerTitle.getText());
        }
        if (castImage != null) {
            ImageView view;
            int color;
            if (application.isPlaybackAllowed()) {
                castImage.setImageResource(R.drawable.btn_control_cast_smapho);
                view = castImage;
                color = this.activeIconColor;
            } else {
                castImage.setImageResource(R.drawable.icon_cast);
                view = castImage;
                color = inactiveIconColor;
            }
            view.setColorFilter(color);
            updateHeaderColors();
        }
        resumePolling();
    }

    /**
     * A host that does not implement FragmentCallback leaves fragmentCallback null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentCallback) {
            fragmentCallback = (FragmentCallback) activity;
        }
    }

    /**
     * Rebinding the current tab's adapter lets rows pick up resources for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (programRecycler.getAdapter() == null) {
            return;
        }
        if (tabHost.getCurrentTab() == 0) {
            programAdapter.notifyDataSetChanged();
        } else {
            recAdapter.notifyDataSetChanged();
        }
        programRecycler.invalidate();
    }

    /**
     * Builds the view and wires everything, then reads the arguments, restores the saved sort, and
     * calls setup and setupTimer. The order matters: setup uses the views, adapters and managers
     * assigned here, and the sort options must exist before the saved sort is looked up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_favorite_search_result, group, false);
        rootView = view;
        searchApi = RequestManager.getInstance();
        deviceRegistry = RendererManager.getInstance();
        downloadManager = DownloadTaskManager.getInstance();
        watchLaterManager = TransactionMonitor.getInstance();
        headerLayout = (RelativeLayout) view.findViewById(R.id.view_main_header);
        castNoticeLayout = (FrameLayout) view.findViewById(R.id.notice_start_cast);
        // Tapping the cast notice hides it and cancels its pending fade.
        castNoticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                castNoticeLayout.setVisibility(View.GONE);
                if (castNoticeTimer != null) {
                    castNoticeTimer.cancel();
                    castNoticeTimer = null;
                }
            }
        });
        headerTitle = (TextView) view.findViewById(R.id.wal_title);
        backImage = (ImageView) view.findViewById(R.id.back_img);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentCallback.onBackClicked();
            }
        });
        crawlingLayout = (RelativeLayout) view.findViewById(R.id.wal_crawling);
        castImage = (ImageView) view.findViewById(R.id.cast_img);
        // Toggles cast mode. Turning it on requires the selected home to be connected; otherwise
        // the host shows the device list and nothing changes. On success the notice appears at
        // once and CastTimerTask fades it 5 s later.
        castImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (application.isPlaybackAllowed()) {
                    application.setPlaybackAllowed(false);
                    castNoticeLayout.setVisibility(View.GONE);
                    if (castNoticeTimer != null) {
                        castNoticeTimer.cancel();
                        castNoticeTimer = null;
                    }
                } else {
                    if (!DeviceSessionManager.getInstance().isSelectedConnectedHome()) {
                        fragmentCallback.showCastDeviceList();
                        return;
                    }
                    application.setPlaybackAllowed(true);
                    castNoticeLayout.setVisibility(View.VISIBLE);
                    // A zero-length animation to alpha 1 makes the notice opaque at once, since an
                    // earlier fade by CastTimerTask leaves its alpha at 0.
                    castAnimator = ObjectAnimator.ofFloat(castNoticeLayout, "alpha", new float[]{0.0F, 1.0F}).setDuration(0L);
                    castAnimator.start();
                    castNoticeTimer = new Timer(true);
                    castNoticeTimer.schedule(new CastTimerTask(), 5000L);
                }
                ImageView iconView;
                int color;
                if (application.isPlaybackAllowed()) {
                    castImage.setImageResource(R.drawable.btn_control_cast_smapho);
                    iconView = castImage;
                    color = activeIconColor;
                } else {
                    castImage.setImageResource(R.drawable.icon_cast);
                    iconView = castImage;
                    color = inactiveIconColor;
                }
                iconView.setColorFilter(color);
                updateHeaderColors();
            }
        });
        ImageView iconView;
        int color;
        if (application.isPlaybackAllowed()) {
            castImage.setImageResource(R.drawable.btn_control_cast_smapho);
            iconView = castImage;
            color = this.activeIconColor;
        } else {
            castImage.setImageResource(R.drawable.icon_cast);
            iconView = castImage;
            color = inactiveIconColor;
        }
        iconView.setColorFilter(color);
        updateHeaderColors();
        DeviceSettings castDevice = DeviceHistory.getRendererDevice();
        // The cast button appears only when the renderer device reports the MC_DMRS capability.
        if (castDevice != null && castDevice.dlnaDevice.hasCapability("MC_DMRS")) {
            castImage.setVisibility(View.VISIBLE);
        } else {
            castImage.setVisibility(View.INVISIBLE);
        }
        tabHost = (TabHost) view.findViewById(R.id.tabHost);
        tabHost.setup();
        // Tabs are added in the order programs, recordings, channel, which gives the indices 0, 1
        // and 2 used everywhere; the host starts on tab 1.
        TabHost.TabSpec programSpec = tabHost.newTabSpec(getString(R.string.tab_program));
        View programIndicator = new TabBadgeWidget(getActivity(), getString(R.string.tab_program));
        ((TextView) programIndicator.findViewById(R.id.tab_title)).setTextSize(1, tabTextSizeSmall);
        programSpec.setIndicator(programIndicator);
        programSpec.setContent(R.id.program_tab);
        tabHost.addTab(programSpec);
        TabHost.TabSpec recSpec = tabHost.newTabSpec(getString(R.string.tab_rec));
        View recIndicator = new TabBadgeWidget(getActivity(), getString(R.string.tab_rec));
        ((TextView) recIndicator.findViewById(R.id.tab_title)).setTextSize(1, tabTextSizeSmall);
        recSpec.setIndicator(recIndicator);
        recSpec.setContent(R.id.rec_tab);
        tabHost.addTab(recSpec);
        TabHost.TabSpec channelSpec = tabHost.newTabSpec(getString(R.string.tab_channel));
        View channelIndicator = new TabBadgeWidget(getActivity(), getString(R.string.tab_channel));
        ((TextView) channelIndicator.findViewById(R.id.tab_title)).setTextSize(1, tabTextSizeSmall);
        channelSpec.setIndicator(channelIndicator);
        channelSpec.setContent(R.id.channel_tab);
        tabHost.addTab(channelSpec);
        tabHost.setCurrentTab(1);
        tabWidget = tabHost.getTabWidget();
        tabWidget.setStripEnabled(false);
        // 0 is LinearLayout.SHOW_DIVIDER_NONE.
        tabWidget.setShowDividers(0);
        programTab = (RelativeLayout) view.findViewById(R.id.program_tab);
        recTab = (RelativeLayout) view.findViewById(R.id.rec_tab);
        channelTab = (RelativeLayout) view.findViewById(R.id.channel_tab);
        // The touch listeners below switch tabs themselves: they consume ACTION_UP (1), so the tab
        // view's own click never fires, and they return false for other actions so those pass on.
        tabWidget.getChildTabViewAt(0).setFocusable(false);
        tabWidget.getChildTabViewAt(1).setFocusable(false);
        tabWidget.getChildTabViewAt(2).setFocusable(false);
        tabWidget.getChildTabViewAt(0).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (1 == event.getAction()) {
                    // Only a release inside the tab's bounds switches; a release outside is
                    // consumed without effect.
                    if (0.0F < event.getX() && event.getX() < view.getWidth() && 0.0F < event.getY()
                            && event.getY() < view.getHeight()) {
                        updateSpinnerArea(0);
                        exitSelectMode();
                        // The poll restarts only when the user comes from another tab.
                        if (tabHost.getCurrentTab() == 1 || tabHost.getCurrentTab() == 2) {
                            resumePolling();
                        }
                        adjustPrograms(0);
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
                        updateSpinnerArea(1);
                        if (tabHost.getCurrentTab() == 0 || tabHost.getCurrentTab() == 2) {
                            resumePolling();
                        }
                        tabHost.setCurrentTab(1);
                        // The saved record sort is looked up by id; an id not in sortOptions falls
                        // back to position 0 without changing sortCode or sortOrder.
                        int savedSortId = AppPreferences.getFavoriteResultSortOrder();
                        int position = 0;
                        while (true) {
                            if (position >= sortOptions.size()) {
                                position = 0;
                                break;
                            }
                            if (savedSortId == sortOptions.get(position).id) {
                                sortCode = sortOptions.get(position).getSortKey();
                                sortOrder = sortOptions.get(position).getOrder();
                                break;
                            }
                            position++;
                        }
                        sortSpinner.setSelection(position, false);
                        adjustPrograms(1);
                        return true;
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
                        updateSpinnerArea(2);
                        exitSelectMode();
                        if (tabHost.getCurrentTab() == 0 || tabHost.getCurrentTab() == 1) {
                            resumePolling();
                        }
                        tabHost.setCurrentTab(2);
                        // The channel tab keeps its own saved sort, separate from tab 1.
                        int savedSortId = AppPreferences.getFavoriteResultChannelSortOrder();
                        int position = 0;
                        while (true) {
                            if (position >= sortOptions.size()) {
                                position = 0;
                                break;
                            }
                            if (savedSortId == sortOptions.get(position).id) {
                                sortCode = sortOptions.get(position).getSortKey();
                                sortOrder = sortOptions.get(position).getOrder();
                                break;
                            }
                            position++;
                        }
                        sortSpinner.setSelection(position, false);
                        adjustPrograms(2);
                        return true;
                    }
                    return true;
                }
                return false;
            }
        });
        spinnerArea = (FrameLayout) view.findViewById(R.id.spinner_area);
        sortSpinner = (Spinner) view.findViewById(R.id.broadcast_or_title_sort_select_spinner);
        String[] labels = getResources().getStringArray(R.array.search_order_label);
        // Ids 0, 3, 1 and 4 go to positions 0 to 3, and labels come from search_order_label in
        // that order. Example: a saved id 1 selects position 2.
        sortOptions.add(new SortOption(0, labels[0], SORT_BY_BROADCAST_DATE, ORDER_ASCENDING));
        sortOptions.add(new SortOption(3, labels[1], SORT_BY_BROADCAST_DATE, ORDER_DESCENDING));
        sortOptions.add(new SortOption(1, labels[2], SORT_BY_TITLE, ORDER_ASCENDING));
        sortOptions.add(new SortOption(4, labels[3], SORT_BY_TITLE, ORDER_DESCENDING));
        // ArrayAdapter would show toString(); both overrides show the label instead.
        ArrayAdapter<SortOption> adapter = new ArrayAdapter<SortOption>(getActivity(),
                R.layout.layout_sort_spinner_item, sortOptions) {
            @Override
            public View getDropDownView(int position, View view, ViewGroup group) {
                TextView dropDownView = (TextView) super.getDropDownView(position, view, group);
                dropDownView.setText(getItem(position).getLabel());
                return dropDownView;
            }

            @Override
            public View getView(int position, View view, ViewGroup group) {
                TextView itemView = (TextView) super.getView(position, view, group);
                itemView.setText(getItem(position).getLabel());
                return itemView;
            }
        };
        adapter.setDropDownViewResource(R.layout.layout_sort_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);
        sortSpinner.setFocusable(false);
        // Saves the chosen id as the record sort on tab 1 and as the channel sort otherwise, then
        // reloads the current tab with the new key and order.
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!sortSpinner.isFocusable()) {
                    sortSpinner.setFocusable(true);
                }
                SortOption option = sortOptions.get(position);
                int sortId = option.getId();
                if (tabHost.getCurrentTab() == 1) {
                    AppPreferences.setFavoriteResultSortOrder(sortId);
                } else {
                    AppPreferences.setFavoriteResultChannelSortOrder(sortId);
                }
                sortCode = option.getSortKey();
                sortOrder = option.getOrder();
                adjustPrograms(tabHost.getCurrentTab());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        sortSelectLayout = (LinearLayout) view.findViewById(R.id.broadcast_or_title_sort_select);
        sortSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortSpinner.performClick();
            }
        });
        selectButton = (Button) view.findViewById(R.id.select_button);
        // Non-premium users get the premium notice with type 3 instead; premium users toggle
        // select mode.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppPreferences.isPremiumUser()) {
                    String description = getString(R.string.record_select_button_description) + "\n\n";
                    String message = description
                            + getString(R.string.induction_premium_member_for_favorite_function_overlay_tap);
                    showPremiumInduction(3, message);
                    return;
                }
                if (isSelectMode) {
                    exitSelectMode();
                    return;
                }
                enterSelectMode();
            }
        });
        loadingLayout = (FrameLayout) view.findViewById(R.id.program_loading);
        programRecycler = (RecyclerView) view.findViewById(R.id.program_list);
        programRecycler.addItemDecoration(new LastItemFillDecoration());
        programRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        programRecycler.addItemDecoration(new DividerItemDecoration(programRecycler.getContext(),
                new LinearLayoutManager(getActivity()).getOrientation()));
        ((SimpleItemAnimator) programRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        // List touches go to the host first, and its return value decides whether the list still
        // handles them.
        programRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return fragmentCallback.onListTouch(event);
            }
        });
        emptyText = (TextView) view.findViewById(R.id.program_nocontents);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setColorSchemeResources(R.color.menu_blue1);
        recAdapter = new RecordListAdapter(getActivity().getApplicationContext());
        programAdapter = new ProgramListAdapter(getActivity().getApplicationContext());
        errorStatusLayout = (RelativeLayout) view.findViewById(R.id.error_status);
        // Tapping the banner text is forwarded to the host.
        errorStatusLayout.findViewById(R.id.error_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentCallback.onErrorStatusClicked();
            }
        });
        // Clears the shown transaction in the monitor and hides the banner; any exception is
        // ignored and leaves the banner as it is.
        errorStatusLayout.findViewById(R.id.error_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String tag = (String) errorStatusLayout.getTag();
                    watchLaterManager.clearTransaction(tag);
                    errorStatusLayout.setVisibility(View.GONE);
                } catch (Exception e) {}
            }
        });
        Bundle arguments = getArguments();
        deviceId = arguments.getString("deviceId16");
        int focusedTab = arguments.getInt("focusedTab");
        String keyword = arguments.getString("keywordData");
        keywordId = arguments.getString("keywordId");
        regionCode = ForDigaApplication.getInstance().getRegionCode();
        int position;
        // Picks the spinner position for the first tab from its saved sort id: tab 1 reads the
        // record sort, any other tab the channel sort, and an unknown id gives 0.
        found: {
            if (focusedTab == 1) {
                int savedSortId = AppPreferences.getFavoriteResultSortOrder();
                for (position = 0; position < sortOptions.size(); position++) {
                    if (savedSortId == sortOptions.get(position).id) {
                        break found;
                    }
                }
            } else {
                int savedSortId = AppPreferences.getFavoriteResultChannelSortOrder();
                for (position = 0; position < sortOptions.size(); position++) {
                    if (savedSortId == sortOptions.get(position).id) {
                        break found;
                    }
                }
            }
            position = 0;
        }
        sortSpinner.setSelection(position, false);
        // Clearing right after registering means onLeave reruns setup only if hasActionFlags
        // becomes true later.
        registerAction(139);
        clearActionFlags();
        updateSpinnerArea(focusedTab);
        // firstLoad and reload are true here, so the first tab loads at once.
        setup(true, true, focusedTab, keyword);
        setupTimer();
        if (getUserVisibleHint()) {
            schedulePolling();
        }
        return view;
    }

    /**
     * The download listener is removed here rather than in releaseResources, so it stays
     * registered from the first setup until detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        fragmentCallback = null;
        resetPolling();
        if (downloadManager != null) {
            downloadManager.removeTaskListener(downloadListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        wasPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Requests are cancelled and select mode ended before super.onStop; releaseResources then
     * closes dialogs and the search thread, and the poll is cancelled last.
     */
    @Override
    public void onStop() {
        if (listRequest != null) {
            listRequest.requestCancel();
            listRequest = null;
        }
        if (recordRequest != null) {
            recordRequest.requestCancel();
            recordRequest = null;
        }
        exitSelectMode();
        super.onStop();
        releaseResources();
        cancelPolling();
    }

    /**
     * Fades the cast notice from opaque to clear over 200 ms and then hides it; the Timer thread
     * cannot touch views, so the work is posted to uiHandler.
     */
    class CastTimerTask extends TimerTask {
        @Override
        public void run() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    castAnimator = ObjectAnimator.ofFloat(castNoticeLayout, "alpha", new float[]{1.0F, 0.0F}).setDuration(200L);
                    castAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {}

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            castNoticeLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {}

                        @Override
                        public void onAnimationStart(Animator animator) {}
                    });
                    castAnimator.start();
                }
            });
        }
    }

    /**
     * Reports the current tab to analytics when the poll is active and the tab host exists, then
     * marks the report as sent.
     */
    private class TrackingTimerTask extends TimerTask {
        @Override
        public void run() {
            if (isPollingActive() && tabHost != null) {
                AnalyticsTracker.getInstance().trackFavoriteResult(tabHost.getCurrentTab());
                setSent(true);
            }
        }
    }

    /**
     * Receives the quality value for a download, or null when the dialog was cancelled.
     */
    private interface QualitySelectListener {
        void onSelected(String quality);
    }

    /**
     * Program rows plus one footer. It reuses the record cell layout and hides the disk, device
     * and button parts; a tap opens the program's detail, and the overflow menu hides play, delete
     * and title edit.
     */
    private class ProgramListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int footerCount = 1;
        private boolean showLoading = false;
        private final int TYPE_ITEM;
        private final int TYPE_FOOTER;
        private LayoutInflater inflater;

        public ProgramListAdapter(Context context) {
            TYPE_ITEM = 0;
            TYPE_FOOTER = 1;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            return programs.size() + footerCount;
        }

        @Override
        public int getItemViewType(int position) {
            // The footer sits at position programs.size(), one past the last row.
            if (position == programs.size()) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            if (viewType == 0) {
                return new RecordViewHolder(inflater.inflate(R.layout.allreclist_list_cell, group, false));
            }
            return new FooterViewHolder(inflater.inflate(R.layout.pgmsearch_footer, group, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (getItemViewType(position) == 0) {
                Program program = programs.get(position);
                RecordViewHolder holder = (RecordViewHolder) viewHolder;
                holder.titleText.setText(program.title);
                long startTime = program.startTime;
                SimpleDateFormat format = AppUtils.createDateFormat(getString(R.string.wal_date_format));
                int minutes = program.duration / 60;
                holder.extraInfoText.setText(format.format(new Date(startTime))
                        + getString(R.string.wal_duration_format_m, Integer.valueOf(minutes)));
                holder.diskInfoLayout.setVisibility(View.GONE);
                holder.deviceNameText.setVisibility(View.GONE);
                holder.buttonLayout.setVisibility(View.GONE);
                // Opens the overflow menu at the bottom of the screen (gravity 80 is
                // Gravity.BOTTOM); taps within 500 ms of the last one are ignored.
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!canClick()) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                        View menuView = getActivity().getLayoutInflater().inflate(R.layout.reclist_list_submenu, null);
                        menuDialog = new AlertDialog.Builder(getActivity()).setView(menuView)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                menuDialog = null;
                            }
                        }).show();
                        ((TextView) menuView.findViewById(R.id.program_title)).setText(program.title);
                        menuView.findViewById(R.id.overflow_play_top).setVisibility(View.GONE);
                        menuView.findViewById(R.id.overflow_delete_content).setVisibility(View.GONE);
                        menuView.findViewById(R.id.overflow_edit_title).setVisibility(View.GONE);
                        menuView.findViewById(R.id.overflow_add_wal).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                menuDialog.cancel();
                                menuDialog = null;
                                addWatchLater(program);
                            }
                        });
                        menuView.findViewById(R.id.overflow_add_favorite).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                fragmentCallback.addFavoriteKeyword(false, program.title,
                                        getString(R.string.input_keyword_dialog_message_for_program),
                                        new Runnable() {
                                    @Override
                                    public void run() {
                                        AnalyticsTracker.getInstance().trackFavoriteAction(3);
                                    }
                                });
                                menuDialog.cancel();
                                menuDialog = null;
                            }
                        });
                        menuView.findViewById(R.id.overflow_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                menuDialog.cancel();
                                menuDialog = null;
                            }
                        });
                        WindowManager.LayoutParams attributes = menuDialog.getWindow().getAttributes();
                        attributes.gravity = 80;
                        menuDialog.getWindow().setAttributes(attributes);
                    }
                });
                holder.detailButton.setVisibility(View.INVISIBLE);
                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!canClick()) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                        EventRecord request = EventRecord.fromProgram(program);
                        fragmentCallback.showDetail(request);
                    }
                });
                // A reserveStatus starting with "RR" shows the reserve label.
                if (program.reserveStatus.startsWith("RR")) {
                    holder.reserveText.setVisibility(View.VISIBLE);
                } else {
                    holder.reserveText.setVisibility(View.GONE);
                }
                holder.buttonLayout.setVisibility(View.GONE);
                holder.unviewedImage.setVisibility(View.GONE);
                return;
            }
            FooterViewHolder footer = (FooterViewHolder) viewHolder;
            footer.footerImage.setVisibility(View.VISIBLE);
            if (showLoading) {
                footer.loadingLayout.setVisibility(View.VISIBLE);
                return;
            }
            footer.loadingLayout.setVisibility(View.GONE);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Only the footer is redrawn, and only when the flag actually changes.
         */
        public void setLoading(boolean loading) {
            if (showLoading != loading) {
                showLoading = loading;
                notifyItemChanged(programs.size());
            }
        }

        public int getDataCount() {
            return programs.size();
        }
    }

    /**
     * Recording rows for tabs 1 and 2 plus one footer. Binding sets the text, select state, menus,
     * download controls and tab-specific visibility, and every listener is set again on each bind
     * because holders are reused for other rows.
     */
    private class RecordListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int footerCount = 1;
        private boolean showLoading = false;
        private final int TYPE_ITEM;
        private final int TYPE_FOOTER;
        private LayoutInflater inflater;

        public RecordListAdapter(Context context) {
            TYPE_ITEM = 0;
            TYPE_FOOTER = 1;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            return records.size() + footerCount;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == records.size()) {
                return 1;
            }
            return 0;
        }

        public int indexOf(RecordItem item) {
            return records.indexOf(item);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            if (viewType == 0) {
                return new RecordViewHolder(inflater.inflate(R.layout.allreclist_list_cell, group, false));
            }
            if (viewType == 1) {
                return new FooterViewHolder(inflater.inflate(R.layout.pgmsearch_footer, group, false));
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (getItemViewType(position) == 0) {
                // Read once per bind; only tab 1 shows disk info, the menu's delete, convert and
                // edit entries, and the viewed, pending and error marks.
                int currentTab = tabHost.getCurrentTab();
                RecordViewHolder holder = (RecordViewHolder) viewHolder;
                RecordItem item = records.get(position);
                holder.cellView.setTag(item);
                holder.titleText.setText(item.record.title);
                holder.extraInfoText.setText(item.infoText);
                DeviceSettings device = DeviceHistory.findByDeviceId(item.record.deviceId);
                if (currentTab == 1) {
                    holder.diskInfoLayout.setVisibility(View.VISIBLE);
                    // The record mode is shown unless it is empty or "F".
                    if (item.record.recMode != null && item.record.recMode.length() > 0 && !"F".equals(item.record.recMode)) {
                        String recModeText = getString(R.string.reserve_style_input_template, item.record.recMode);
                        holder.recModeText.setText(recModeText);
                        holder.recModeText.setVisibility(View.VISIBLE);
                    } else {
                        holder.recModeText.setVisibility(View.GONE);
                    }
                    holder.divisionText.setText(getString(R.string.reserve_style_input_template,
                            getStorageLabel(item.record.storageType)));
                } else {
                    holder.diskInfoLayout.setVisibility(View.GONE);
                }
                if (device != null && device.dlnaDevice != null) {
                    holder.deviceNameText.setText(getString(R.string.rec_devicename, device.dlnaDevice.getName()));
                } else {
                    holder.deviceNameText.setText(getString(R.string.rec_devicename,
                            getString(R.string.not_registered_device)));
                }
                holder.buttonLayout.setVisibility(View.VISIBLE);
                // The listener is set before setChecked, so changing the check state of a reused
                // holder affects only this row; with the old listener still attached, setChecked
                // would change the row the holder showed before.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        if (checked) {
                            if (!item.selected) {
                                // At 30 ticked rows a further tick shows the limit and unticks;
                                // the untick re-enters this listener, which removes nothing and
                                // keeps delete enabled.
                                if (selectedRecords.size() < 30) {
                                    item.selected = true;
                                    selectedRecords.add(item);
                                } else {
                                    showMessage((String) null,
                                            getString(R.string.program_select_limit, String.valueOf(30)));
                                    holder.checkBox.setChecked(false);
                                }
                            }
                        } else {
                            selectedRecords.remove(item);
                            item.selected = false;
                        }
                        // The host's delete button follows whether any row is ticked.
                        if (selectedRecords.isEmpty()) {
                            fragmentCallback.setDeleteEnabled(false);
                            return;
                        }
                        fragmentCallback.setDeleteEnabled(true);
                    }
                });
                holder.checkBox.setChecked(item.selected);
                if (isSelectMode) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.btnLayout.setVisibility(View.GONE);
                    holder.menuButton.setVisibility(View.GONE);
                } else {
                    holder.btnLayout.setVisibility(View.VISIBLE);
                    holder.menuButton.setVisibility(View.VISIBLE);
                    holder.checkBox.setVisibility(View.GONE);
                }
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!canClick()) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                        View menuView = getActivity().getLayoutInflater().inflate(R.layout.reclist_list_submenu, null);
                        menuDialog = new AlertDialog.Builder(getActivity()).setView(menuView)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                menuDialog = null;
                            }
                        }).show();
                        ((TextView) menuView.findViewById(R.id.program_title)).setText(item.record.title);
                        View playView = menuView.findViewById(R.id.overflow_play_top);
                        playView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                menuDialog.dismiss();
                                FavoriteSearchFragment fragment = FavoriteSearchFragment.this;
                                JsonParams request = null;
                                fragment.menuDialog = null;
                                // A pairing-expired record shows a message instead of playing.
                                if (!item.record.pairingExpired) {
                                    int taskId = findLocalTaskId(item.record.content, item.record.content.deviceId16);
                                    // When a local download exists, no JsonParams is passed and
                                    // playback gets the task id. Only a 0 task id builds a
                                    // streaming request.
                                    if (taskId == 0) {
                                        request = new JsonParams(item.record.content.toString());
                                    }
                                    // Menu play starts from the beginning: the stored position and
                                    // resumePoint are reset first.
                                    item.record.playPosition = 0;
                                    item.record.content.resumePoint = "0";
                                    // Only tab 1 remembers the played row.
                                    if (tabHost.getCurrentTab() == 1) {
                                        playingRecord.clear();
                                        playingRecord = new WeakReference<>(item);
                                    }
                                    fragmentCallback.play(item.record.content, request, taskId);
                                    return;
                                }
                                postMessage(null, getString(R.string.error_pairing_expired_for_play));
                            }
                        });
                        if (currentTab == 0) {
                            playView.setVisibility(View.GONE);
                        } else {
                            playView.setVisibility(View.VISIBLE);
                        }
                        View deleteView = menuView.findViewById(R.id.overflow_delete_content);
                        deleteView.setVisibility(View.VISIBLE);
                        deleteView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmDelete(item);
                            }
                        });
                        if (currentTab == 1) {
                            deleteView.setVisibility(View.VISIBLE);
                        } else {
                            deleteView.setVisibility(View.GONE);
                        }
                        // Record-mode conversion needs premium; otherwise the premium notice with
                        // type 4 appears. The dialog reports 1 with a transaction id, which is
                        // registered, or 2, which shows the conversion error with any detail.
                        View convertView = menuView.findViewById(R.id.convert_record_mode);
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!AppPreferences.isPremiumUser()) {
                                    String message = getString(R.string.induction_premium_member_for_favorite_function_overlay_tap);
                                    showPremiumInduction(4, message);
                                    return;
                                }
                                RecordModeDialogFragment dialog = new RecordModeDialogFragment();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("record_mode", item);
                                dialog.setArguments(bundle);
                                dialog.setCallback(new RequestManager.LoginCallback() {
                                    @Override
                                    public void onLoginResult(int result, String status, String errorDetail, String tranId) {
                                        if (actionDialog != null) {
                                            actionDialog.dismiss();
                                        }
                                        actionDialog = null;
                                        if (result == 1) {
                                            watchLaterManager.addTransaction(tranId);
                                            return;
                                        }
                                        if (result == 2) {
                                            String message = getString(R.string.convert_error);
                                            String text = errorDetail != null ? message + "\n" + errorDetail : message;
                                            postMessage(null, text);
                                        }
                                    }
                                });
                                dialog.show(getFragmentManager(), null);
                            }
                        });
                        // Decides whether conversion is greyed out. It is off for a converted
                        // record on a device without sponsored, for no record mode, and for a mode
                        // in fareRates. A mode in bitrateRates is off when its rate is above the
                        // device's last tariff rate; any other mode is off when its getRate value
                        // is at least that rate, and a 4K mode on an extended device also needs at
                        // least the last extra tariff rate. Example: a last tariff of 2.0 with a
                        // listed rate of 1.5 leaves it on.
                        ServiceConfig capability = application.getDeviceDetails(deviceId);
                        int disabled;
                        if ((!item.record.converted || capability.sponsored) && item.record.recMode != null
                                && !ServiceConfig.fareRates.containsKey(item.record.recMode)) {
                            if (ServiceConfig.bitrateRates.containsKey(item.record.recMode)) {
                                double bitrate = ServiceConfig.bitrateRates.get(item.record.recMode).doubleValue();
                                ArrayList<ServiceConfig.Tariff> modes = capability.tariffs;
                                if (bitrate > modes.get(modes.size() - 1).rate) {
                                    disabled = 1;
                                } else {
                                    disabled = 0;
                                }
                            } else {
                                double bitrate = capability.getRate(item.record.recMode);
                                ArrayList<ServiceConfig.Tariff> modes = capability.tariffs;
                                double lowest = modes.get(modes.size() - 1).rate;
                                if (capability.isExtended() && item.record.recMode.startsWith("4K")) {
                                    ArrayList<ServiceConfig.Tariff> modes4K = capability.extraTariffs;
                                    double lowest4K = modes4K.get(modes4K.size() - 1).rate;
                                    if (bitrate >= lowest && bitrate >= lowest4K) {
                                        disabled = 1;
                                    } else {
                                        disabled = 0;
                                    }
                                } else if (bitrate >= lowest) {
                                    disabled = 1;
                                } else {
                                    disabled = 0;
                                }
                            }
                        } else {
                            disabled = 1;
                        }
                        // A disabled view does not fire its click listener, so greying the entry
                        // also blocks it; a fresh menu is inflated each time, so nothing needs
                        // re-enabling.
                        if (disabled != 0) {
                            convertView.setEnabled(false);
                            ((TextView) convertView).setTextColor(ContextCompat.getColor(application,
                                    R.color.menu_gray_down));
                        }
                        if (currentTab == 1) {
                            convertView.setVisibility(View.VISIBLE);
                        } else {
                            convertView.setVisibility(View.GONE);
                        }
                        View editView = menuView.findViewById(R.id.overflow_edit_title);
                        editView.setVisibility(View.VISIBLE);
                        editView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showEditTitleDialog(item);
                            }
                        });
                        if (currentTab == 1) {
                            editView.setVisibility(View.VISIBLE);
                        } else {
                            editView.setVisibility(View.GONE);
                        }
                        View watchLaterView = menuView.findViewById(R.id.overflow_add_wal);
                        watchLaterView.setVisibility(View.VISIBLE);
                        watchLaterView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                menuDialog.dismiss();
                                menuDialog = null;
                                // Adds the record at its stored resumePoint; the 0 and 2 arguments
                                // go to the host as they are.
                                JsonParams request = new JsonParams(item.record.content.toString());
                                ContentInfo content = item.record.content;
                                // content.resumePoint is parsed as an int, so it must hold a decimal
                                // number. Menu play sets it to "0".
                                fragmentCallback.addToWatchLater(0, Integer.valueOf(content.resumePoint).intValue(), 2,
                                        request, content);
                            }
                        });
                        menuView.findViewById(R.id.overflow_add_favorite).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                fragmentCallback.addFavoriteKeyword(false, item.record.title,
                                        getString(R.string.input_keyword_dialog_message_for_program),
                                        new Runnable() {
                                    @Override
                                    public void run() {
                                        AnalyticsTracker.getInstance().trackFavoriteAction(3);
                                    }
                                });
                                menuDialog.dismiss();
                                menuDialog = null;
                            }
                        });
                        menuView.findViewById(R.id.overflow_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                menuDialog.dismiss();
                                menuDialog = null;
                            }
                        });
                        WindowManager.LayoutParams attributes = menuDialog.getWindow().getAttributes();
                        attributes.gravity = 80;
                        menuDialog.getWindow().setAttributes(attributes);
                    }
                });
                // The detail button remembers the row for tab 1 and opens the recording's detail.
                holder.detailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!canClick()) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                        if (tabHost.getCurrentTab() == 1) {
                            playingRecord.clear();
                            playingRecord = new WeakReference<>(item);
                        }
                        EventRecord request = EventRecord.fromRecord(item.record);
                        fragmentCallback.showDetail(request);
                    }
                });
                if (currentTab != 0) {
                    holder.detailButton.setVisibility(View.VISIBLE);
                    holder.detailButton.setEnabled(true);
                } else {
                    holder.detailButton.setVisibility(View.INVISIBLE);
                    holder.diskInfoLayout.setVisibility(View.GONE);
                }
                // Starts a download: the button is made unclickable, a worker thread looks up the
                // owning device on the network, and a quality dialog follows. A device that cannot
                // be found, a cancelled dialog and each failed list lookup make the button
                // clickable again; a queued download leaves it to the state updates.
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!canClick()) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                        holder.downloadButton.setClickable(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                DeviceSettings owner = DeviceHistory.findByDeviceId(item.record.deviceId);
                                // An owner not in DeviceHistory counts as not found.
                                SearchDeviceResult result = owner == null ? null
                                        : downloadManager.findDeviceWithRetry(owner.dlnaDevice.getUdn());
                                if (result == null) {
                                    postMessage(null, getString(R.string.device_is_not_found_in_same_network));
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            holder.downloadButton.setClickable(true);
                                        }
                                    });
                                    return;
                                }
                                showQualityDialog(item, new QualitySelectListener() {
                                    @Override
                                    public void onSelected(String quality) {
                                        if (quality != null) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String ipAddress = result.getIpAddress();
                                                    String authKey = owner.dlnaDevice.getToken();
                                                    TakeoutListClient.TakeoutListResponse takeoutResult;
                                                    String storageType;
                                                    // Channel content is looked up by its ids and a time
                                                    // window; any other content by storage, content id
                                                    // and a slice of the object id.
                                                    if (item.record.content.contentSourceType.equals("channel")) {
                                                        // Each id becomes four upper-case hex digits: 32736
                                                        // gives "7FE0".
                                                        String networkId = String.format("%04X", Integer.valueOf(item.record.networkId));
                                                        String streamId = String.format("%04X", Integer.valueOf(item.record.transportStreamId));
                                                        String serviceId = String.format("%04X", Integer.valueOf(item.record.serviceId));
                                                        // The window is widened by
                                                        // ContentInfo.timeOffsetMillis on both sides, and
                                                        // each time keeps its first 14 characters after
                                                        // every "T" is removed.
                                                        String startTime = AppUtils.formatIsoTimestamp(item.record.startTime
                                                                - ContentInfo.timeOffsetMillis).replace("T", "")
                                                                .substring(0, 14);
                                                        String endTime = AppUtils.formatIsoTimestamp(item.record.endTime
                                                                + ContentInfo.timeOffsetMillis).replace("T", "")
                                                                .substring(0, 14);
                                                        takeoutResult = searchApi.getChannelTakeoutList(networkId, streamId,
                                                                serviceId, startTime, endTime, ipAddress, authKey);
                                                        storageType = null;
                                                    } else {
                                                        // Storage "1" is sent as "2" and anything else as
                                                        // "0"; the same value is later given to
                                                        // enqueueDownload.
                                                        storageType = item.record.storageType.equals("1") ? "2" : "0";
                                                        String startTime = AppUtils.formatIsoTimestamp(item.record.startTime)
                                                                .replace("T", "").substring(0, 14);
                                                        takeoutResult = searchApi.getTakeoutList(storageType,
                                                                item.record.contentId, item.record.objectId.substring(32, 40),
                                                                startTime, 0, 1, ipAddress, authKey);
                                                    }
                                                    FragmentActivity activity;
                                                    Runnable runnable;
                                                    if (takeoutResult == null) {
                                                        postMessage(null, getString(R.string.download_error_others));
                                                        activity = getActivity();
                                                        runnable = new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                holder.downloadButton.setClickable(true);
                                                            }
                                                        };
                                                    } else if (!takeoutResult.status.equals("OK")) {
                                                        if (takeoutResult.errorMsg != null && !takeoutResult.errorMsg.isEmpty()) {
                                                            postMessage(null, takeoutResult.errorMsg);
                                                        } else {
                                                            postMessage(null, getString(R.string.download_error_others));
                                                        }
                                                        activity = getActivity();
                                                        runnable = new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                holder.downloadButton.setClickable(true);
                                                            }
                                                        };
                                                    } else {
                                                        if (takeoutResult.items.size() != 0) {
                                                            // A dubbingCount of 1 requires the two-step
                                                            // copy-once confirmation before the download is
                                                            // queued.
                                                            if (takeoutResult.items.get(0).dubbingCount == 1) {
                                                                // storageType is assigned in both branches and so is
                                                                // not effectively final; this copy lets the Runnable
                                                                // capture it.
                                                                String copyStorageType = storageType;
                                                                showCopyOnceConfirm(holder.downloadButton, new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        addDownloadingRecord(item);
                                                                        item.taskId = downloadManager.enqueueDownload(copyStorageType,
                                                                                item.record.contentId, item.record.content,
                                                                                quality, true, false, false);
                                                                    }
                                                                });
                                                                return;
                                                            }
                                                            // The row is tracked before enqueueDownload, so
                                                            // updates for the new task can be matched as soon as
                                                            // taskId is set.
                                                            addDownloadingRecord(item);
                                                            item.taskId = downloadManager.enqueueDownload(storageType,
                                                                    item.record.contentId, item.record.content, quality,
                                                                    false, false, false);
                                                            return;
                                                        }
                                                        postMessage(null, getString(R.string.download_error_content_not_found));
                                                        activity = getActivity();
                                                        runnable = new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                holder.downloadButton.setClickable(true);
                                                            }
                                                        };
                                                    }
                                                    activity.runOnUiThread(runnable);
                                                }
                                            }).start();
                                            return;
                                        }
                                        holder.downloadButton.setClickable(true);
                                    }
                                });
                            }
                        }).start();
                    }
                });
                // Shows the stored download error, then resets the first task of this content in
                // state 4 back to 0 and shows the download button again so the download can be
                // started anew.
                holder.errorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!canClick()) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                        String title = getString(R.string.wal_download_error_title);
                        String header = getString(R.string.wal_download_error_msg) + "<BR><BR>";
                        String message = header + item.downloadError;
                        postMessage(title, message);
                        ArrayList<DownloadRecord> tasks = downloadManager.findDownloadsForRecord(item.record.content, 0);
                        for (int i = 0; i < tasks.size(); i++) {
                            int taskId = tasks.get(i).id;
                            DownloadTaskManager.DownloadTask taskStatus = downloadManager.findTaskById(taskId);
                            if (taskStatus != null && taskStatus.getState() == 4) {
                                taskStatus.setState(0, 0, null);
                                downloadManager.resetTask(item.taskId);
                                item.downloadState = 0;
                                break;
                            }
                        }
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        holder.downloadButton.setClickable(true);
                        holder.downloadButton.setEnabled(true);
                        holder.errorButton.setVisibility(View.INVISIBLE);
                    }
                });
                // Tapping the progress bar cancels the row's task, if it has one, and blocks
                // further taps on the bar.
                holder.downloadProgress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!canClick()) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                        if (item.taskId != 0) {
                            holder.downloadProgress.setClickable(false);
                            downloadManager.cancelDownload(item.taskId, true);
                        }
                    }
                });
                // A long press on a row with content goes to the host and hides the scroll bar;
                // returning false leaves the event unconsumed, while a row without content
                // consumes it.
                holder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (item.record.content != null) {
                            onItemLongPressed(item.record.content);
                            programRecycler.setVerticalScrollBarEnabled(false);
                            return false;
                        }
                        return true;
                    }
                });
                // Events go to the host first, and if it returns true the row's own click and
                // long-click handling does not see them. On ACTION_UP the pressed look is cleared.
                // Rows without content pass every event on.
                holder.contentLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        boolean handled;
                        if (item.record.content != null) {
                            handled = fragmentCallback.onListTouch(event);
                            if (event.getAction() == 1) {
                                view.setPressed(false);
                                return handled;
                            }
                        } else {
                            handled = false;
                        }
                        return handled;
                    }
                });
                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!canClick()) {
                            return;
                        }
                        // In select mode a tap toggles the check box; lastClickTime is not updated
                        // on this path, so quick taps each toggle.
                        if (isSelectMode) {
                            holder.checkBox.performClick();
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                        if (item.record.content != null) {
                            if (!item.record.pairingExpired) {
                                // Unlike menu play, a tap always builds a JsonParams and keeps
                                // the record's stored position.
                                int taskId = findLocalTaskId(item.record.content, item.record.deviceId);
                                JsonParams request = new JsonParams(item.record.content.toString());
                                if (tabHost.getCurrentTab() == 1) {
                                    playingRecord.clear();
                                    playingRecord = new WeakReference<>(item);
                                }
                                fragmentCallback.play(item.record.content, request, taskId);
                                return;
                            }
                            postMessage(null, getString(R.string.error_pairing_expired_for_play));
                            return;
                        }
                        // A row without content opens its detail instead of playing.
                        EventRecord request = EventRecord.fromRecord(item.record);
                        fragmentCallback.showDetail(request);
                    }
                });
                // An unavailable recording disables the detail button, the row, the menu and the
                // cell.
                if (!item.record.available) {
                    holder.detailButton.setEnabled(false);
                    holder.contentLayout.setEnabled(false);
                    holder.menuButton.setEnabled(false);
                    holder.cellView.setEnabled(false);
                } else {
                    holder.detailButton.setEnabled(true);
                    holder.contentLayout.setEnabled(true);
                    holder.menuButton.setEnabled(true);
                    holder.cellView.setEnabled(true);
                }
                // Download controls are hidden when the device allows neither kind of download;
                // updateDownloadState may then narrow this by tab.
                ServiceConfig capability = application.getDeviceDetails(item.record.deviceId);
                if (!capability.isEnabled() && !capability.isActive()) {
                    holder.downloadLayout.setVisibility(View.INVISIBLE);
                } else {
                    holder.downloadLayout.setVisibility(View.VISIBLE);
                }
                if (currentTab == 1) {
                    if (item.record.viewed) {
                        holder.buttonLayout.setVisibility(View.INVISIBLE);
                        holder.unviewedImage.setVisibility(View.INVISIBLE);
                    } else {
                        holder.buttonLayout.setVisibility(View.VISIBLE);
                        holder.unviewedImage.setVisibility(View.VISIBLE);
                    }
                    // A row pending delete (job "030") collapses to height 1 and GONE. Any other
                    // row that was collapsed gets WRAP_CONTENT (-2) and becomes visible again,
                    // since holders are reused.
                    if (item.record.pendingJob != null && item.record.pendingJob.equals("030")) {
                        if (holder.cellView.getVisibility() == View.VISIBLE) {
                            holder.cellView.getLayoutParams().height = 1;
                            holder.cellView.requestLayout();
                            holder.cellView.setVisibility(View.GONE);
                        }
                    } else if (holder.cellView.getVisibility() == View.GONE) {
                        holder.cellView.getLayoutParams().height = -2;
                        holder.cellView.requestLayout();
                        holder.cellView.setVisibility(View.VISIBLE);
                    }
                    // An error mark overrides the unviewed look: the button area stays visible
                    // with the error image in place of the unviewed one.
                    if (item.hasError) {
                        holder.buttonLayout.setVisibility(View.VISIBLE);
                        holder.unviewedImage.setVisibility(View.INVISIBLE);
                        holder.errorDetectImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.errorDetectImage.setVisibility(View.INVISIBLE);
                    }
                }
                holder.reserveText.setVisibility(View.GONE);
                updateDownloadState(item, holder);
                return;
            }
            // This footer never shows its image, unlike the program list footer.
            if (getItemViewType(position) == 1) {
                FooterViewHolder footer = (FooterViewHolder) viewHolder;
                footer.footerImage.setVisibility(View.GONE);
                if (showLoading) {
                    footer.loadingLayout.setVisibility(View.VISIBLE);
                    return;
                }
                footer.loadingLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setLoading(boolean loading) {
            if (this.showLoading != loading) {
                this.showLoading = loading;
                notifyItemChanged(records.size());
            }
        }

        public int getDataCount() {
            return records.size();
        }
    }

    /**
     * Footer row of both lists: an image and a loading area that setLoading switches.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        public ImageView footerImage;
        public FrameLayout loadingLayout;

        public FooterViewHolder(View view) {
            super(view);
            footerImage = (ImageView) view.findViewById(R.id.imageView);
            loadingLayout = (FrameLayout) view.findViewById(R.id.program_loading);
        }
    }

    /**
     * Views of one list cell, shared by both adapters; the program adapter leaves the record-only
     * parts hidden.
     */
    private class RecordViewHolder extends RecyclerView.ViewHolder {
        public View cellView;
        public LinearLayout contentLayout;
        public RelativeLayout buttonLayout;
        public ImageView unviewedImage;
        public ImageView errorDetectImage;
        public TextView reserveText;
        public TextView titleText;
        public ImageView menuButton;
        public TextView extraInfoText;
        public TextView deviceNameText;
        public LinearLayout btnLayout;
        public CheckBox checkBox;
        public LinearLayout diskInfoLayout;
        public TextView recModeText;
        public TextView divisionText;
        public ImageView detailButton;
        public RelativeLayout downloadLayout;
        public ImageView downloadButton;
        public ImageView errorButton;
        public ProgressBar downloadProgress;

        public RecordViewHolder(View view) {
            super(view);
            cellView = view;
            contentLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
            buttonLayout = (RelativeLayout) view.findViewById(R.id.program_btn_layout);
            unviewedImage = (ImageView) view.findViewById(R.id.program_unviewed_img);
            errorDetectImage = (ImageView) view.findViewById(R.id.program_errordetect_img);
            reserveText = (TextView) view.findViewById(R.id.program_reserve);
            titleText = (TextView) view.findViewById(R.id.program_title);
            menuButton = (ImageView) view.findViewById(R.id.program_menu);
            extraInfoText = (TextView) view.findViewById(R.id.program_extrainfo);
            deviceNameText = (TextView) view.findViewById(R.id.program_devicename);
            btnLayout = (LinearLayout) view.findViewById(R.id.btn_layout);
            checkBox = (CheckBox) view.findViewById(R.id.check_box);
            diskInfoLayout = (LinearLayout) view.findViewById(R.id.disk_info_layout);
            recModeText = (TextView) view.findViewById(R.id.program_recmode);
            divisionText = (TextView) view.findViewById(R.id.program_division);
            detailButton = (ImageView) view.findViewById(R.id.program_detail);
            downloadLayout = (RelativeLayout) view.findViewById(R.id.btn_download_Layout);
            downloadButton = (ImageView) view.findViewById(R.id.btn_download_img);
            errorButton = (ImageView) view.findViewById(R.id.btn_error_img);
            downloadProgress = (ProgressBar) view.findViewById(R.id.btn_download_progress);
        }
    }

    /**
     * What the host activity must provide: playback, detail, watch-later and favorite actions,
     * touch forwarding, select-mode and delete-button state, back navigation and the cast device
     * list.
     */
    public interface FragmentCallback {
        void onErrorStatusClicked();

        void addToWatchLater(int type, int position, int mode, JsonParams request, ContentInfo content);

        void showDetail(EventRecord request);

        void onContentLongPressed(ContentInfo content);

        void play(ContentInfo content, JsonParams request, int taskId);

        void addFavoriteKeyword(boolean edit, String keyword, String message, Runnable onAdded);

        boolean onListTouch(MotionEvent event);

        void setDeleteEnabled(boolean enabled);

        void setSelectMode(boolean selectMode);

        void onBackClicked();

        void showCastDeviceList();
    }

    /**
     * One sort choice: id is what AppPreferences stores, label what the spinner shows, and sortKey
     * and order what searchRecords sends.
     */
    private class SortOption {
        int id;
        String label;
        String sortKey;
        String order;

        public SortOption(int id, String label, String sortKey, String order) {
            this.id = id;
            this.label = label;
            this.sortKey = sortKey;
            this.order = order;
        }

        public int getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getSortKey() {
            return sortKey;
        }

        public String getOrder() {
            return order;
        }
    }
}
