/*
 * Shows one device's watch-later list and merges each row with local download state. When online
 * the list comes from the server and is saved through DeviceHistory; when offline the saved copy
 * is read back. In both cases the parsed result goes to applyWatchLaterResult, which fills the
 * shared items list that WatchLaterAdapter reads. Each bind lays out a row's badge and download
 * controls through updateItemView and wires its taps to playback, detail, download, delete or
 * cancel. Those actions run through the host activity's WatchLaterListener and the
 * DownloadTaskManager singleton, whose task updates come back through downloadCallback and redraw
 * single rows. refresh registers the listeners and triggers loading, onStop closes every dialog
 * the fragment opened, and onDetach unregisters.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.api2.WatchLaterParser;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.download.DownloadRecord;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.model.ContentItem;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.model2.EventRecord;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.ui.utility.CrawlManager;
import com.zennolor.ap.hebd.ford.ui.utility.HtmlDialogBuilder;
import com.zennolor.ap.hebd.ford.ui.utility.ObjectCopier;
import com.zennolor.ap.hebd.ford.ui.utility.OkCancelDialog;
import com.zennolor.dokodemodiga.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * The host activity must implement WatchLaterListener, because onAttach takes the listener from it
 * and every row action, as well as onResumeFragment, dispatches through that field.
 */
public class WatchLaterFragment extends BaseFragment {

    /**
     * Callbacks the host activity provides for navigation, playback, errors and touch handling;
     * the fragment holds no other route to screens outside its own list.
     */
    public interface WatchLaterListener {
        public void openProgramDetail(EventRecord record);

        public void onContentInfoSelected(ContentInfo cInfo);

        /**
         * offlineInfo is a JsonParams built from the content info's string form when online and
         * null when offline; downloadId is the id of a matching download task in state 2, or 0
         * when the row is not selectable or has no such task.
         */
        public void startPlayback(ContentInfo cInfo, JsonParams offlineInfo,
                int downloadId);

        public void onDeviceError(String deviceId, int step, String errMsg);

        /**
         * The returned value becomes the result of each row's touch listener, but only for rows
         * whose content item carries content info.
         */
        public boolean handleTouchEvent(MotionEvent event);

        /**
         * Called in place of an action that needs the network when online is false, or when a play
         * request has neither a network connection nor a local download.
         */
        public void onRemoteUnavailable();
    }

    /**
     * Stays null until onAttach, and stays null after it if the activity does not implement
     * WatchLaterListener.
     */
    private WatchLaterListener watchLaterListener = null;

    private ForDigaApplication app = null;
    private DlnaManager dlnaManager = null;
    private DownloadTaskManager downloadManager = null;
    private RendererManager deviceManager = null;
    /**
     * The same RequestManager singleton that loadWatchLaterList reaches through getInstance();
     * this field is only used for deleting entries.
     */
    private RequestManager watchLaterApi = null;
    private TransactionMonitor transactionMonitor = null;
    private JsonParams settings = null;
    private TextView emptyText = null;
    private RecyclerView recyclerView = null;
    private WatchLaterAdapter adapter = null;
    private AlertDialog alertDialog = null;
    private AlertDialog.Builder alertBuilder = null;
    private SwipeRefreshLayout swipeRefresh = null;
    /**
     * Takes the numeric value of takeoutQuality from the last parsed result when the fragment's
     * device is enabled or active, and is passed to ServiceConfig.getNameByNumber; it stays 0
     * until such a result arrives.
     */
    private int transferId = 0;
    /**
     * Backing list shared by the adapter, downloadCallback, the delete callback and
     * applyWatchLaterResult. It is created in onCreateView, and every one of these mutates or
     * reads it in place without taking a copy.
     */
    private ArrayList<ListItem> items = null;
    /**
     * Set by refresh and setUserVisibleHint. showMessage drops any message while it is false.
     */
    private boolean visibleToUser = false;
    /**
     * Starts true so that the first refresh loads the list even when force is false; it is cleared
     * after each load is started.
     */
    private boolean needsReload = true;
    private String deviceId = null;
    /**
     * Initialised from the ONLINE argument, then overwritten by each refresh call; it decides
     * between the server request and the saved copy, and enables or blocks row actions.
     */
    private boolean online = true;
    private FrameLayout loadingView = null;
    private AlertDialog qualityDialog = null;
    private AlertDialog menuDialog = null;
    /**
     * Size in dip applied to the delete confirmation's message and both of its buttons.
     */
    private float dialogTextSize = (float) 14.0;
    private final String sortOrder = "0";
    /**
     * A single timestamp shared by every row action, so a tap on any row blocks taps on all rows
     * for the next 500 ms (see isClickAllowed).
     */
    private long lastActionTime = 0;
    /**
     * Non-null while the first copy-once dialog is open; confirmCopyOnce returns early while it is
     * set, so only one confirmation chain runs at a time.
     */
    private OkCancelDialog copyOnceDialog = null;
    /**
     * Non-null while the second copy-once confirmation is open, so onStop can cancel it.
     */
    private OkCancelDialog confirmCopyOnceDialog = null;

    /**
     * Set at the end of onCreateView; onStart and setUserVisibleHint check it before calling
     * refresh, because refresh uses views and managers assigned there.
     */
    private boolean viewCreated = false;
    /**
     * Registered in refresh and removed in onDetach; both callbacks have empty bodies.
     */
    private TransactionMonitor.TransactionListener transactionListener = new TransactionMonitor.TransactionListener() {

        @Override
        public void onTransactionCleared(String transactionId) {
        }

        @Override
        public void onTransactionsUpdated(
                ArrayList<TransactionMonitor.TransactionUpdate> updates) {
        }
    };
    /**
     * Receives progress for every download task and copies it into the rows whose content has a
     * download record with that task id.
     */
    private DownloadTaskManager.TaskStateListener downloadCallback = new DownloadTaskManager.TaskStateListener() {
        @Override
        public void onTaskUpdated(int taskId, ContentInfo cInfo, int state,
                int progress, String statusMessage) {
            // Updates can keep arriving after the fragment is detached and the rows are gone, so
            // they are ignored then.
            if (isDetached()) {
                return;
            }
            // items is only created in onCreateView, so updates that arrive before the view exists
            // are dropped.
            if (items == null) {
                return;
            }
            for (int i = 0; i < items.size(); i++) {
                ListItem item = items.get(i);
                // Rows without content info, and rows that are not selectable, never show download
                // state; onBindViewHolder skips the same rows when it looks up tasks.
                if (item.contentItem.contentInfo == null || item.selectable == false) {
                    continue;
                }
                // Lists every download record for this row's content type and info, so one row can
                // match a task through any of its records.
                ArrayList<DownloadRecord> downloadList = downloadManager
                        .findDownloadsByType(item.contentItem.contentType, item.contentItem.contentInfo);
                if (downloadList == null) {
                    continue;
                }

                for (int j = 0; j < downloadList.size(); j++) {
                    DownloadRecord download = downloadList.get(j);
                    // The break only leaves the inner loop, so if two rows share a record with
                    // this task id, both are updated and redrawn.
                    if (download.id == taskId) {
                        item.downloadState = state;
                        item.downloadProgress = progress;
                        item.downloadStatusText = statusMessage;
                        // Rebinding runs onBindViewHolder, which may overwrite these three fields
                        // again from findTaskById before updateItemView draws them.
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }

            }
        }
    };

    private final String STATUS_KEY = "status";
    private final String ERROR_CODE_KEY = "error_code";
    private final String ERROR_MSG_KEY = "error_msg";
    private final String TRAN_ID_KEY = "tranId";
    private final String JOB_KEY = "job";
    private final String RECORD_KEY = "record";
    private final String RESULT_KEY = "result";
    private final String OK_VALUE = "OK";
    private final String NG_VALUE = "NG";
    private final String ERROR_PAIRING_CODE = "090";
    private final String PROGRESS_KEY = "progress";
    private final String ZERO_PERCENT = "0%";
    private final String FULL_PERCENT = "100%";

    /**
     * The DEVICEID16 and ONLINE keys are read back in onCreateView; a null deviceId is stored as
     * given.
     */
    public static WatchLaterFragment newInstance(boolean isOnline, String deviceId) {
        Bundle args = new Bundle();
        args.putString("DEVICEID16", deviceId);
        args.putBoolean("ONLINE", isOnline);

        WatchLaterFragment fragment = new WatchLaterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Picks a row's status badge and the state of its download, progress, error and detail views
     * from the reserve status, the record status, the auto-download setting and downloadState.
     * Example: reserveStatus null, recordStatus "TR…", a selectable row and setting 1 gives the
     * title_rokuga_zumi_mochidashi badge; with downloadState 2 and downloadProgress 40, the
     * progress bar shows 40 and the badge becomes title_mochidashi_chu.
     */
    private void updateItemView(View rootView, ListItem listItem) {

        int resId = 0;
        // Holds View.INVISIBLE, not a resource id. Views are hidden but keep their layout space,
        // unlike GONE.
        int invisibleResId = View.INVISIBLE;
        boolean showIcon = false;
        // Set only for reserve status "NN". Such rows get no badge but stay enabled and keep the
        // detail button active.
        boolean futureOnly = false;
        ImageView iconView = (ImageView) rootView.findViewById(R.id.wal_program_st);
        // A value of 1 selects the _mochidashi variant of the recorded and reserved badges, in
        // most branches only for selectable rows.
        int downloadSetting = AppPreferences.getAutoDownloadSetting();
        // With no reserve status, the record status decides. Null or empty gives no badge, a "TR"
        // or "CR" prefix shows the recorded badge, and any other prefix leaves resId 0, so the row
        // is disabled below.
        if (listItem.contentItem.reserveStatus == null) {
            if (listItem.contentItem.recordStatus == null || listItem.contentItem.recordStatus.isEmpty()) {
                showIcon = false;
                resId = 0;
            } else if (listItem.contentItem.recordStatus.startsWith("TR")) {
                showIcon = true;
                if (listItem.selectable && downloadSetting == 1) {
                    resId = R.drawable.title_rokuga_zumi_mochidashi;
                } else {
                    resId = R.drawable.title_rokuga_zumi;
                }
            } else if (listItem.contentItem.recordStatus.startsWith("CR")) {
                showIcon = true;
                if (listItem.selectable && downloadSetting == 1) {
                    resId = R.drawable.title_rokuga_zumi_mochidashi;
                } else {
                    resId = R.drawable.title_rokuga_zumi;
                }
            }
            rootView.findViewById(R.id.wal_future_program).setVisibility(View.GONE);
        } else if (listItem.contentItem.reserveStatus.startsWith("RR")) {
            if (listItem.selectable && downloadSetting == 1) {
                resId = R.drawable.title_yoyaku_zumi_mochidashi;
            } else {
                resId = R.drawable.title_yoyaku_zumi_rokuga;
            }
            rootView.findViewById(R.id.wal_future_program).setVisibility(View.VISIBLE);
        } else if (listItem.contentItem.reserveStatus.startsWith("NN")) {
            rootView.findViewById(R.id.wal_future_program).setVisibility(View.VISIBLE);
            resId = 0;
            futureOnly = true;
        } else {
            rootView.findViewById(R.id.wal_future_program).setVisibility(View.GONE);
        }

        if (resId != 0) {
            // showIcon is true only for the TR/CR record-status rows, and only those show live
            // download controls.
            if (showIcon) {
                // States 1 and 2 both show a clickable progress bar, which cancels the download
                // when tapped; state 1 shows it at 0, state 2 at the stored downloadProgress.
                if (listItem.downloadState == 1) {
                    rootView.findViewById(R.id.wal_download_Layout).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.wal_download_img).setVisibility(
                            invisibleResId);
                    rootView.findViewById(R.id.wal_detail_img).setEnabled(true);
                    rootView.findViewById(R.id.wal_detail_img).setVisibility(
                            View.VISIBLE);
                    rootView.findViewById(R.id.wal_error_img).setVisibility(
                            invisibleResId);
                    rootView.findViewById(R.id.wal_download_progress).setEnabled(true);
                    rootView.findViewById(R.id.wal_download_progress).setClickable(true);
                    rootView.findViewById(R.id.wal_download_progress).setVisibility(
                            View.VISIBLE);
                    ((ProgressBar) rootView
                            .findViewById(R.id.wal_download_progress))
                            .setProgress(0);
                    resId = R.drawable.title_mochidashi_chu;
                } else if (listItem.downloadState == 2) {
                    rootView.findViewById(R.id.wal_download_Layout).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.wal_download_img).setVisibility(
                            invisibleResId);
                    rootView.findViewById(R.id.wal_detail_img).setEnabled(true);
                    rootView.findViewById(R.id.wal_detail_img)
                            .setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.wal_error_img).setVisibility(
                            invisibleResId);
                    rootView.findViewById(R.id.wal_download_progress)
                            .setEnabled(true);
                    rootView.findViewById(R.id.wal_download_progress)
                            .setClickable(true);
                    rootView.findViewById(R.id.wal_download_progress)
                            .setVisibility(View.VISIBLE);
                    int progress = listItem.downloadProgress;
                    ((ProgressBar) rootView
                            .findViewById(R.id.wal_download_progress))
                            .setProgress(progress);
                    resId = R.drawable.title_mochidashi_chu;
                } else if (listItem.downloadState == 3) {
                    resId = R.drawable.title_mochidashi_zumi;
                    rootView.findViewById(R.id.wal_download_Layout).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.wal_download_img).setEnabled(false);
                    rootView.findViewById(R.id.wal_download_img).setVisibility(
                            View.VISIBLE);
                    rootView.findViewById(R.id.wal_detail_img).setEnabled(true);
                    rootView.findViewById(R.id.wal_detail_img).setVisibility(
                            View.VISIBLE);
                    rootView.findViewById(R.id.wal_error_img).setVisibility(
                            invisibleResId);
                    rootView.findViewById(R.id.wal_download_progress).setVisibility(
                            invisibleResId);
                    ((ProgressBar) rootView
                            .findViewById(R.id.wal_download_progress))
                            .setProgress(0);
                } else if (listItem.downloadState == 5) {
                    // State 5 shows the progress bar but makes it disabled and not clickable, so
                    // cancelling is blocked; its progress value is left as it was.
                    rootView.findViewById(R.id.wal_download_Layout).setVisibility(
                            View.VISIBLE);
                    rootView.findViewById(R.id.wal_download_img).setVisibility(
                            invisibleResId);
                    rootView.findViewById(R.id.wal_detail_img).setEnabled(true);
                    rootView.findViewById(R.id.wal_detail_img).setVisibility(
                            View.VISIBLE);
                    rootView.findViewById(R.id.wal_error_img).setVisibility(
                            invisibleResId);
                    rootView.findViewById(R.id.wal_download_progress).setEnabled(false);
                    rootView.findViewById(R.id.wal_download_progress).setClickable(false);
                    rootView.findViewById(R.id.wal_download_progress).setVisibility(
                            View.VISIBLE);
                    resId = R.drawable.title_mochidashi_chu;
                } else if (listItem.downloadState == 6) {
                    if (downloadSetting == 1) {
                        resId = R.drawable.title_rokuga_zumi_mochidashi;
                    } else {
                        resId = R.drawable.title_rokuga_zumi;
                    }
                    rootView.findViewById(R.id.wal_download_Layout).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.wal_download_img).setEnabled(true);
                    rootView.findViewById(R.id.wal_download_img).setClickable(true);
                    rootView.findViewById(R.id.wal_error_img).setVisibility(
                            invisibleResId);
                    rootView.findViewById(R.id.wal_download_img).setVisibility(
                            View.VISIBLE);
                    rootView.findViewById(R.id.wal_detail_img).setEnabled(true);
                    rootView.findViewById(R.id.wal_detail_img).setVisibility(
                            View.VISIBLE);
                    rootView.findViewById(R.id.wal_download_progress).setVisibility(
                            invisibleResId);
                    ((ProgressBar) rootView
                            .findViewById(R.id.wal_download_progress))
                            .setProgress(0);
                } else if (listItem.downloadState == 4) {
                    if (downloadSetting == 1) {
                        resId = R.drawable.title_rokuga_zumi_mochidashi;
                    } else {
                        resId = R.drawable.title_rokuga_zumi;
                    }
                    rootView.findViewById(R.id.wal_download_Layout).setVisibility(
                            View.VISIBLE);
                    rootView.findViewById(R.id.wal_download_img).setVisibility(
                            invisibleResId);
                    rootView.findViewById(R.id.wal_detail_img).setEnabled(true);
                    rootView.findViewById(R.id.wal_detail_img).setVisibility(
                            View.VISIBLE);
                    rootView.findViewById(R.id.wal_error_img).setVisibility(
                            View.VISIBLE);
                    rootView.findViewById(R.id.wal_download_progress).setVisibility(
                            invisibleResId);
                    ((ProgressBar) rootView
                            .findViewById(R.id.wal_download_progress))
                            .setProgress(0);
                } else {
                    // Any other state, including 0, asks the download manager for a task in state
                    // 2 for this content. A non-zero id draws the row like state 3.
                    boolean downloaded = false;
                    int taskId = 0;
                    // Rows that are not selectable skip the lookup, so taskId stays 0 and they
                    // take the not-downloaded path.
                    if (listItem.selectable) {
                        ServiceConfig activeDevice = app
                                .getDeviceDetails(listItem.contentItem.deviceId);
                        activeDevice.getNameByNumber(transferId);
                        taskId = downloadManager
                                .queryDownloadIdByType(listItem.contentItem.contentType,
                                        listItem.contentItem.contentInfo, 2);

                    }
                    if (taskId != 0) {
                        resId = R.drawable.title_mochidashi_zumi;
                        rootView.findViewById(R.id.wal_download_Layout).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.wal_download_img).setEnabled(false);
                        rootView.findViewById(R.id.wal_download_img).setVisibility(
                                View.VISIBLE);
                        rootView.findViewById(R.id.wal_detail_img).setEnabled(true);
                        rootView.findViewById(R.id.wal_detail_img).setVisibility(
                                View.VISIBLE);
                        rootView.findViewById(R.id.wal_error_img).setVisibility(
                                invisibleResId);
                        rootView.findViewById(R.id.wal_download_progress).setVisibility(
                                invisibleResId);
                        ((ProgressBar) rootView
                                .findViewById(R.id.wal_download_progress))
                                .setProgress(0);
                        downloaded = true;
                    }
                    // With no such task, a selectable row gets an enabled download icon; any other
                    // row hides the download area and shows the plain recorded badge.
                    if (!downloaded) {
                        if (listItem.selectable) {
                            if (downloadSetting == 1) {
                                resId = R.drawable.title_rokuga_zumi_mochidashi;
                            } else {
                                resId = R.drawable.title_rokuga_zumi;
                            }
                            rootView.findViewById(R.id.wal_download_Layout).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.wal_download_img).setEnabled(true);
                            rootView.findViewById(R.id.wal_download_img).setClickable(true);
                            rootView.findViewById(R.id.wal_download_img).setVisibility(
                                    View.VISIBLE);
                        } else {
                            rootView.findViewById(R.id.wal_download_Layout).setVisibility(invisibleResId);
                            rootView.findViewById(R.id.wal_download_img).setEnabled(false);
                            rootView.findViewById(R.id.wal_download_img).setVisibility(
                                    invisibleResId);
                            resId = R.drawable.title_rokuga_zumi;
                        }
                        rootView.findViewById(R.id.wal_detail_img).setEnabled(true);
                        rootView.findViewById(R.id.wal_detail_img).setVisibility(
                                View.VISIBLE);
                        rootView.findViewById(R.id.wal_error_img).setVisibility(
                                invisibleResId);
                        rootView.findViewById(R.id.wal_download_progress).setVisibility(
                                invisibleResId);
                        ((ProgressBar) rootView
                                .findViewById(R.id.wal_download_progress))
                                .setProgress(0);
                    }
                }
            } else {
                // Reached only by "RR" rows. The download area is hidden while the detail button
                // stays enabled.
                rootView.findViewById(R.id.wal_download_Layout).setVisibility(invisibleResId);
                rootView.findViewById(R.id.wal_download_img).setEnabled(false);
                rootView.findViewById(R.id.wal_download_img).setVisibility(
                        View.VISIBLE);
                rootView.findViewById(R.id.wal_detail_img).setEnabled(true);
                rootView.findViewById(R.id.wal_detail_img).setVisibility(
                        View.VISIBLE);
                rootView.findViewById(R.id.wal_download_progress).setVisibility(
                        invisibleResId);
                ((ProgressBar) rootView
                        .findViewById(R.id.wal_download_progress))
                        .setProgress(0);
            }
            // getActivity() supplies the context for the drawable, so rows must only be bound
            // while the fragment is attached.
            iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), resId));
            iconView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.linearLayout).setEnabled(true);
            rootView.setEnabled(true);
        } else if (!futureOnly) {
            iconView.setImageDrawable(null);
            iconView.setVisibility(View.GONE);
            rootView.findViewById(R.id.wal_download_Layout).setVisibility(invisibleResId);
            rootView.findViewById(R.id.wal_download_img).setEnabled(false);
            rootView.findViewById(R.id.wal_download_img).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.wal_detail_img).setEnabled(false);
            rootView.findViewById(R.id.wal_detail_img).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.wal_download_progress).setVisibility(invisibleResId);
            rootView.findViewById(R.id.linearLayout).setEnabled(false);
            rootView.setEnabled(false);
        } else {
            iconView.setImageDrawable(null);
            iconView.setVisibility(View.GONE);
            rootView.findViewById(R.id.wal_download_Layout).setVisibility(invisibleResId);
            rootView.findViewById(R.id.wal_download_img).setEnabled(false);
            rootView.findViewById(R.id.wal_download_img).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.wal_detail_img).setEnabled(true);
            rootView.findViewById(R.id.wal_detail_img).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.wal_download_progress).setVisibility(invisibleResId);
            rootView.findViewById(R.id.linearLayout).setEnabled(true);
            rootView.setEnabled(true);
        }
        rootView.invalidate();
    }

    /**
     * Reads the fragment's items list directly. Every change made elsewhere must be followed by a
     * matching notify call for the view to stay in step.
     */
    private class WatchLaterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;

        public WatchLaterAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // items is created in onCreateView before the adapter is attached, so it is non-null
            // whenever the RecyclerView asks for a count.
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(inflater.inflate(R.layout.wal_list_cell, parent, false));
        }

        /**
         * Each bind attaches new listeners that capture this row's ListItem object, not its
         * position. Handlers therefore act on the row as it was bound, and the delete path looks
         * up the row's current index with indexOf.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
            final ItemViewHolder holder = (ItemViewHolder) baseHolder;
            final ListItem item = items.get(position);
            holder.titleText.setText(item.contentItem.title);

            holder.detailImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Every handler checks the shared debounce first and then stamps
                    // lastActionTime, so a double tap anywhere in the list fires once.
                    if (!isClickAllowed()) {
                        return;
                    }
                    lastActionTime = System.currentTimeMillis();
                    if (online) {
                        watchLaterListener.openProgramDetail(EventRecord.fromProgram(item.contentItem));
                    } else {
                        watchLaterListener.onRemoteUnavailable();
                    }
                }
            });

            // Download flow. A background thread checks that the device is reachable, the quality
            // dialog asks for a quality, a second thread checks takeout availability, and a
            // dubbingCount of 1 adds a two-step confirmation before the download is enqueued.
            // Every path that fails or is cancelled makes the icon clickable again.
            holder.downloadImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!isClickAllowed()) {
                        return;
                    }
                    lastActionTime = System.currentTimeMillis();
                    if (online) {
                        // The icon is made unclickable for the whole flow so that a second tap
                        // cannot start a parallel chain; each early exit below undoes this.
                        holder.downloadImage.setClickable(false);

                        if (item.contentItem.contentInfo == null) {
                            holder.downloadImage.setClickable(true);
                            return;
                        }

                        // The device lookup and the checks after it run on worker threads, and
                        // every view change is posted back with runOnUiThread.
                        new Thread(new Runnable() {
                            public void run() {
                                DeviceSettings deviceSettings = DeviceHistory.findByDeviceId(
                                        deviceId);
                                // The device is looked up by the UDN of the DLNA device saved for
                                // this fragment's deviceId. A null result ends the flow with a
                                // message.
                                if (downloadManager.findDeviceWithRetry(
                                        deviceSettings.dlnaDevice.getUdn()) == null) {
                                    showMessage(null, getString(
                                            R.string.device_is_not_found_in_same_network));
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            holder.downloadImage.setClickable(true);
                                        }
                                    });
                                    return;
                                }
                                // showQualityDialog posts its own work to the UI thread, so it can
                                // be called from this worker thread.
                                showQualityDialog(item.contentItem, new QualityCallback() {
                                    public void onQualitySelected(final String quality) {
                                        // A null quality means the dialog was cancelled. The
                                        // cancel and negative handlers run on the UI thread, so
                                        // the view is touched directly here.
                                        if (quality != null) {
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    if (quality == null) {
                                                        showMessage(null, getString(
                                                                R.string.download_error_others));
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                holder.downloadImage.setClickable(
                                                                        true);
                                                            }
                                                        });
                                                        return;
                                                    }

                                                    // Checks the takeout with the row's contentFlag and
                                                    // contentKey. A null result ends with a generic
                                                    // error, and a negative resultCode shows the
                                                    // result's own errorMessage.
                                                    DownloadTaskManager.TakeoutCheckResult result =
                                                            downloadManager.checkTakeoutAvailability(
                                                                    item.contentFlag,
                                                                    item.contentKey,
                                                                    item.contentItem.contentInfo
                                                            );
                                                    if (result == null) {
                                                        showMessage(
                                                                null, getString(
                                                                        R.string.download_error_others
                                                                )
                                                        );
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                holder.downloadImage.setClickable(
                                                                        true);
                                                            }
                                                        });
                                                        return;
                                                    }
                                                    if (result.resultCode < 0) {
                                                        showMessage(null, result.errorMessage);
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                holder.downloadImage.setClickable(
                                                                        true);
                                                            }
                                                        });
                                                    } else {
                                                        // A dubbingCount of 1 goes through the two
                                                        // confirmations in confirmCopyOnce, and that path
                                                        // passes true as the fifth enqueueDownload argument
                                                        // where the direct path passes false. After a
                                                        // successful enqueue the icon stays unclickable
                                                        // until a later bind reaches a branch that
                                                        // re-enables it.
                                                        if (result.dubbingCount == 1) {
                                                            // confirm copy-once
                                                            confirmCopyOnce(holder.downloadImage,
                                                                    new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (quality != null) {
                                                                                downloadManager
                                                                                        .enqueueDownload(
                                                                                                item.contentFlag,
                                                                                                item.contentKey,
                                                                                                item.contentItem.contentInfo,
                                                                                                quality,
                                                                                                true,
                                                                                                false,
                                                                                                false
                                                                                        );
                                                                            } else {
                                                                                getActivity().runOnUiThread(
                                                                                        new Runnable() {
                                                                                            public void run() {
                                                                                                holder.downloadImage.setClickable(
                                                                                                        true
                                                                                                );
                                                                                            }
                                                                                        }
                                                                                );
                                                                            }
                                                                        }
                                                                    }
                                                            );
                                                        } else {
                                                            if (quality != null) {
                                                                downloadManager.enqueueDownload(
                                                                        item.contentFlag,
                                                                        item.contentKey,
                                                                        item.contentItem.contentInfo,
                                                                        quality,
                                                                        false,
                                                                        false,
                                                                        false
                                                                );
                                                            } else {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        holder.downloadImage.setClickable(
                                                                                true
                                                                        );
                                                                    }
                                                                });
                                                            }

                                                        }
                                                    }
                                                }
                                            }).start();
                                        } else {
                                            holder.downloadImage.setClickable(true);
                                        }
                                    }
                                });

                            }
                        }).start();
                    } else {
                        watchLaterListener.onRemoteUnavailable();
                    }
                }
            });

            // Shows the failure message, then moves this content's state-4 task back to state 0,
            // so the next bind takes the default branch. The icons are switched here directly
            // rather than through a rebind.
            holder.errorImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!isClickAllowed()) {
                        return;
                    }
                    lastActionTime = System.currentTimeMillis();
                    String title = getString(R.string.wal_download_error_title);
                    // The line breaks are HTML because showMessage ends in HtmlDialogBuilder,
                    // which renders the text as HTML content.
                    String message = getString(R.string.wal_download_error_msg) + "<BR><BR>";
                    message += item.downloadStatusText;
                    showMessage(title, message);

                    ServiceConfig deviceInfo = app
                            .getDeviceDetails(item.contentItem.deviceId);
                    deviceInfo.getNameByNumber(transferId);
                    int taskId = downloadManager.queryDownloadIdByType(item.contentItem.contentType,
                            item.contentItem.contentInfo, 4);
                    DownloadTaskManager.DownloadTask task = downloadManager.findTaskById(
                            taskId);
                    if (task != null) {
                        task.setState(0, 0, null);
                    }

                    holder.downloadImage.setVisibility(View.VISIBLE);
                    holder.downloadImage.setClickable(true);
                    holder.downloadImage.setEnabled(true);
                    v.setVisibility(View.INVISIBLE);

                }
            });
            // Opens a menu dialog pinned to the bottom of the window with play-from-start, delete
            // and cancel entries. menuDialog is shown before the entries are wired so that their
            // handlers can cancel it.
            holder.overflowImage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (!isClickAllowed()) {
                        return;
                    }
                    lastActionTime = System.currentTimeMillis();
                    View subview = getActivity().getLayoutInflater().inflate(
                            R.layout.wal_list_submenu, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setView(subview);
                    menuDialog = builder.show();
                    TextView title = (TextView) subview.findViewById(R.id.program_title);
                    title.setText(item.contentItem.title);

                    View overflowPlay = subview
                            .findViewById(R.id.overflow_play_top);
                    overflowPlay.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            menuDialog.cancel();
                            // Playing needs pairingStatus "0"; any other value shows the
                            // pairing-expired message instead. A null pairingStatus would throw
                            // here.
                            if (item.contentItem.pairingStatus.equals("0")) {
                                JsonParams offlineInfo;
                                // Playing from the start writes "0" into the row's own content
                                // info and position, so the change remains on the row after the
                                // dialog closes.
                                item.contentItem.contentInfo.resumePoint = "0";
                                item.contentItem.position = "0";
                                int taskId = 0;
                                // The copy is built after the resume point is reset, so
                                // offlineInfo also starts from 0.
                                offlineInfo = new JsonParams(item.contentItem.contentInfo.toString());
                                if (item.selectable) {
                                    ServiceConfig deviceInfo = app
                                            .getDeviceDetails(item.contentItem.deviceId);
                                    deviceInfo.getNameByNumber(transferId);
                                    taskId = downloadManager.queryDownloadIdByType
                                            (item.contentItem.contentType, item.contentItem.contentInfo, 2);
                                }
                                // Offline playback passes null offlineInfo and relies on taskId,
                                // which is non-zero only for a selectable row with a task in state
                                // 2.
                                if (!online) {
                                    offlineInfo = null;
                                }
                                watchLaterListener.startPlayback(item.contentItem.contentInfo, offlineInfo, taskId);
                            } else {
                                showMessage(null,
                                        getString(R.string.error_pairing_expired_for_play));
                            }
                        }
                    });

                    // Rows with no duration cannot be played from the menu, so the entry is
                    // hidden.
                    if (item.contentItem.duration == null || item.contentItem.duration.isEmpty()) {
                        overflowPlay.setVisibility(View.GONE);
                    }

                    View overflowDelete = subview
                            .findViewById(R.id.overflow_delete);
                    overflowDelete
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The confirmation is stored in menuDialog as well, so onStop
                                    // cancels whichever of the two is open.
                                    menuDialog.cancel();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            getActivity());
                                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                                    builder.setMessage(getString(R.string.delete_watch_later_list_q));
                                    builder.setPositiveButton(R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // The loading overlay stays up until the delete
                                                    // callback hides it, whatever the result.
                                                    loadingView.setVisibility(View.VISIBLE);
                                                    watchLaterApi.deleteWatchLater(item.itemId,
                                                            new RequestManager.DeleteCallback() {
                                                                @Override
                                                                public void onResult(
                                                                        int status,
                                                                        String errorCode,
                                                                        String errorMessage) {
                                                                    loadingView.setVisibility(
                                                                            View.INVISIBLE);
                                                                    // Only status 1 removes the row and cancels its
                                                                    // download. A failure shows the server message if one
                                                                    // is given, or a generic message otherwise. The
                                                                    // empty check runs in both cases.
                                                                    if (status == 1) {
                                                                        // A selectable row's download task in state 1 is
                                                                        // looked up and cancelled along with the removal;
                                                                        // rows that are not selectable pass taskId 0 to
                                                                        // cancelDownload.
                                                                        int taskId = 0;
                                                                        if (item.selectable) {
                                                                            ServiceConfig deviceInfo = app
                                                                                    .getDeviceDetails(item.contentItem.deviceId);
                                                                            deviceInfo.getNameByNumber(transferId);
                                                                            taskId = downloadManager
                                                                                    .queryDownloadIdByType(item.contentItem.contentType,
                                                                                            item.contentItem.contentInfo, 1);
                                                                        }

                                                                        // The current index is looked up because earlier
                                                                        // removals can have shifted the position this row
                                                                        // was bound at; -1 means the row is already gone.
                                                                        int pos = items
                                                                                .indexOf(item);
                                                                        if (pos >= 0) {
                                                                            items.remove(pos);
                                                                            adapter.notifyItemRemoved(pos);
                                                                        }
                                                                        downloadManager.cancelDownload(taskId, true);
                                                                    } else if (errorMessage != null) {
                                                                        showMessage(null, errorMessage);
                                                                    } else {
                                                                        showMessage(
                                                                                null,
                                                                                getString(
                                                                                        R.string.delete_watch_later_list_failed
                                                                                )
                                                                        );
                                                                    }
                                                                    if (items.size() == 0) {
                                                                        emptyText.setVisibility(View.VISIBLE);
                                                                        recyclerView.setVisibility(View.GONE);
                                                                    }
                                                                }
                                                            });
                                                    dialog.cancel();
                                                }
                                            });
                                    builder.setNegativeButton(R.string.no,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    dialog.cancel();
                                                }
                                            });

                                    // The message view and the buttons only exist once the dialog
                                    // is shown, so the text sizes are applied after show().
                                    menuDialog = builder.show();
                                    ((TextView) menuDialog.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, dialogTextSize);
                                    menuDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, dialogTextSize);
                                    menuDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, dialogTextSize);
                                }

                            });

                    View overflowCancel = subview
                            .findViewById(R.id.overflow_cancel);
                    overflowCancel
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    menuDialog.cancel();
                                }
                            });
                    // The window attributes are changed after show(), so the menu appears anchored
                    // to the bottom edge of the screen.
                    WindowManager.LayoutParams wmlp = menuDialog.getWindow().getAttributes();
                    wmlp.gravity = Gravity.BOTTOM;
                    menuDialog.getWindow().setAttributes(wmlp);
                }
            });
            // Offline the overflow menu is disabled; play and delete there need the network.
            holder.overflowImage.setEnabled(online);

            // Tapping the progress bar cancels the row's task in state 1. The bar stays
            // unclickable until a rebind through state 1 or 2 makes it clickable again.
            holder.downloadProgress.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (!isClickAllowed()) {
                        return;
                    }
                    lastActionTime = System.currentTimeMillis();
                    holder.downloadProgress.setClickable(false);
                    int taskId = 0;
                    if (item.selectable) {
                        ServiceConfig deviceInfo = app.getDeviceDetails(item.contentItem.deviceId);
                        deviceInfo.getNameByNumber(transferId);
                        taskId = downloadManager.queryDownloadIdByType
                                (item.contentItem.contentType, item.contentItem.contentInfo, 1);
                    }
                    downloadManager.cancelDownload(taskId, true);
                }
            });

            // Start time is shown in the Tokyo time zone using the wal_date_format pattern.
            long timestamp = ObjectCopier.parseTimestampMillis(item.contentItem.startTime);
            SimpleDateFormat dateFormat = ObjectCopier.createTokyoDateFormat(
                    getString(R.string.wal_date_format));

            holder.progressLayout.setVisibility(View.GONE);

            // Without both duration and position, only the date is shown and the resume bar stays
            // hidden.
            if (item.contentItem.duration == null || item.contentItem.duration.isEmpty() ||
                    item.contentItem.position == null || item.contentItem.position.isEmpty()) {
                holder.extraInfoText.setText(
                        dateFormat.format(new Date(timestamp))
                );
            } else {
                // Duration is in seconds. Example: duration 5400 gives 90 minutes; a position of
                // 2700 gives 2700*100/5400 = 50 on the bar.
                int duration = Integer.parseInt(item.contentItem.duration);

                int minutes = duration / 60;
                String durationText =
                        getString(R.string.wal_duration_format_m, minutes);
                holder.extraInfoText.setText(
                        dateFormat.format(new Date(timestamp)) + durationText
                );
                try {
                    int currentPostion = Integer.parseInt(item.contentItem.position);
                    // A position past the end is clamped, so 6000 against 5400 shows 100. A
                    // negative position leaves the bar hidden.
                    if (currentPostion > duration) {
                        currentPostion = duration;
                    }
                    if (currentPostion >= 0) {
                        // A duration of 0 throws ArithmeticException here; the empty catch leaves
                        // the bar hidden, and the text already shows 0 minutes.
                        int progress = currentPostion * 100 / duration;
                        holder.progressBar.setProgress(progress);
                        holder.progressLayout.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }

            // Selectable rows take their live state from the first download record in state 2, 1
            // or 4. If none is found, downloadId stays 0 and the row keeps the fields that
            // downloadCallback last wrote.
            if (item.selectable) {
                int downloadId = 0;
                ServiceConfig deviceInfo = app.getDeviceDetails(item.contentItem.deviceId);
                deviceInfo.getNameByNumber(transferId);
                ArrayList<DownloadRecord> downloadList = downloadManager.findDownloadsByType
                        (item.contentItem.contentType, item.contentItem.contentInfo);
                if (downloadList != null) {
                    for (int j = 0; j < downloadList.size(); j++) {
                        int state = downloadList.get(j).dlcStatus;
                        if (state == 2 ||
                                state == 1 ||
                                state == 4) {
                            downloadId = downloadList.get(j).id;
                            break;
                        }
                    }
                }

                DownloadTaskManager.DownloadTask task = downloadManager.findTaskById(
                        downloadId);
                if (task != null) {
                    item.downloadState = task.getState();
                    item.downloadProgress = task.getProgress();
                    item.downloadStatusText = task.getMessage();
                }

            }

            // Runs after the task state is copied so that the layout reflects the latest download
            // state.
            updateItemView(holder.itemView, item);

            // Rows without content info open the program detail, which needs the network. Other
            // rows play, either from a state-2 download or over the network.
            holder.itemContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!isClickAllowed()) {
                        return;
                    }
                    lastActionTime = System.currentTimeMillis();
                    if (item.contentItem.contentInfo == null) {
                        if (online) {
                            watchLaterListener.openProgramDetail(EventRecord.fromProgram(item.contentItem));
                        } else {
                            watchLaterListener.onRemoteUnavailable();
                        }
                    } else {
                        int taskId = 0;
                        if (item.selectable) {
                            ServiceConfig deviceInfo = app.getDeviceDetails(item.contentItem.deviceId);
                            deviceInfo.getNameByNumber(transferId);
                            taskId = downloadManager.queryDownloadIdByType
                                    (item.contentItem.contentType, item.contentItem.contentInfo, 2);
                        }
                        // Playback is allowed offline only when a state-2 download exists; with
                        // neither that nor a connection, the host is told the remote is
                        // unavailable.
                        if (taskId != 0 || online) {
                            if (item.contentItem.pairingStatus.equals("0")) {
                                JsonParams offlineInfo =
                                        new JsonParams(item.contentItem.contentInfo.toString());
                                if (!online) {
                                    offlineInfo = null;
                                }
                                watchLaterListener.startPlayback(item.contentItem.contentInfo, offlineInfo, taskId);
                            } else {
                                showMessage(null,
                                        getString(R.string.error_pairing_expired_for_play));
                            }
                        } else {
                            watchLaterListener.onRemoteUnavailable();
                        }
                    }
                }
            });

            // Online rows with content info disable pull-to-refresh and hand the content to the
            // host. They return false so the long press is not consumed; all other rows consume it
            // and do nothing.
            holder.itemContainer.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    boolean consumed = true;
                    if (online && item.contentItem.contentInfo != null) {
                        consumed = false;
                        swipeRefresh.setEnabled(false);
                        watchLaterListener.onContentInfoSelected(item.contentItem.contentInfo);
                    }
                    return consumed;
                }
            });

            // Touches on rows with content info go to the host, whose answer decides whether they
            // are consumed; on ACTION_UP the pressed state is cleared.
            holder.itemContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    boolean consumed = false;
                    if (item.contentItem.contentInfo != null) {
                        consumed = watchLaterListener.handleTouchEvent(event);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            view.setPressed(false);
                        }
                    }
                    return consumed;
                }
            });
        }
    }

    /**
     * Looks up each child view once for the click wiring. updateItemView still finds the same
     * views by id on itemView.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View itemContainer;
        TextView titleText;
        ImageView detailImage;
        ImageView overflowImage;
        ProgressBar downloadProgress;
        ImageView downloadImage;
        ImageView errorImage;
        TextView extraInfoText;
        RelativeLayout progressLayout;
        ProgressBar progressBar;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.wal_text_title);
            detailImage = (ImageView) itemView.findViewById(R.id.wal_detail_img);
            overflowImage = (ImageView) itemView.findViewById(R.id.wal_overflow_img);
            downloadProgress = (ProgressBar) itemView.findViewById(R.id.wal_download_progress);
            downloadImage = (ImageView) itemView.findViewById(R.id.wal_download_img);
            errorImage = (ImageView) itemView.findViewById(R.id.wal_error_img);
            extraInfoText = (TextView) itemView.findViewById(R.id.wal_program_extrainfo);
            progressLayout = (RelativeLayout) itemView.findViewById(R.id.wal_progressLayout);
            progressBar = (ProgressBar) itemView.findViewById(R.id.wal_progressBar);
            itemContainer = itemView.findViewById(R.id.linearLayout);
        }
    }

    /**
     * Per-row model that pairs the parsed content with values derived in applyWatchLaterResult and
     * the latest download task state.
     */
    private class ListItem {
        ContentItem contentItem;
        /**
         * True when the device's config reports active (for "channel" content) or enabled (for
         * other content). Only selectable rows look up downloads.
         */
        boolean selectable;
        String itemId;
        /**
         * "2" when the item's flag is "1", otherwise "0", including when the flag is null; passed
         * to the takeout check and to enqueueDownload.
         */
        String contentFlag;
        String contentKey;
        /**
         * Mirrors the task's state, progress and message; written by downloadCallback and by
         * onBindViewHolder, and read by updateItemView.
         */
        int downloadState;
        int downloadProgress;
        String downloadStatusText;
    }

    /**
     * Two chained OK/Cancel dialogs. onConfirmed runs only after both are accepted, and cancelling
     * either one makes view clickable again. The work is posted to the UI thread because the
     * download flow calls this from a worker thread.
     */
    private void confirmCopyOnce(final View view, final Runnable onConfirmed) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A chain already in progress makes the second request a no-op, and that caller's
                // view is not re-enabled.
                if (copyOnceDialog != null) {
                    return;
                }
                copyOnceDialog = new OkCancelDialog(
                        getActivity(),
                        getString(R.string.alert_download_copyonce_content),
                        new OkCancelDialog.OkCancelListener() {
                            @Override
                            public void onPositive() {
                                copyOnceDialog = null;

                                confirmCopyOnceDialog = new OkCancelDialog(
                                        getActivity(),
                                        getString(R.string.alert_confirm_download_copyonce_content),
                                        new OkCancelDialog.OkCancelListener() {
                                            @Override
                                            public void onPositive() {
                                                confirmCopyOnceDialog = null;
                                                onConfirmed.run();
                                            }

                                            @Override
                                            public void onNegative() {
                                                view.setClickable(true);
                                                confirmCopyOnceDialog = null;
                                            }
                                        }
                                );
                                confirmCopyOnceDialog.show();
                            }

                            @Override
                            public void onNegative() {
                                view.setClickable(true);
                                copyOnceDialog = null;
                            }
                        }
                );
                copyOnceDialog.show();
            }
        });
    }

    /**
     * Receives the name of the chosen quality, or null when the dialog is cancelled by any route.
     */
    private interface QualityCallback {
        public void onQualitySelected(String quality);
    }

    /**
     * Builds a dialog that lists only the qualities the device config provides. The showing check
     * runs on the calling thread before the work is posted, so it only blocks while an earlier
     * dialog is on screen.
     */
    private void showQualityDialog(final ContentItem cInfo, final QualityCallback callback) {
        if (qualityDialog != null) {
            if (qualityDialog.isShowing()) {
                return;
            }
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Uses the fragment's deviceId rather than the row's, so the options come from the
                // device the list belongs to.
                final ServiceConfig serviceConfig = app.getDeviceDetails(deviceId);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                LinearLayout dialog = (LinearLayout) inflater.inflate(
                        R.layout.dialog_quality, null
                );
                builder.setView(dialog);
                // Both a cancel (back key or outside tap) and the Cancel button clear the field
                // and report null, which makes the download icon clickable again.
                qualityDialog = builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                qualityDialog = null;
                                callback.onQualitySelected(null);
                            }
                        }
                ).setNegativeButton(
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                                qualityDialog.dismiss();
                                qualityDialog = null;
                                callback.onQualitySelected(null);
                            }
                        }
                ).create();

                TextView highSpeed = (TextView) dialog.findViewById(R.id.high_speed_transfer);
                // For transferType 2 with highSpeedFlag 1, the high-speed label is aligned to the
                // top-right of the matching option. Example: highSpeedQuality 4 maps to
                // quality_TVGA650. A value with no case leaves the label hidden.
                if (cInfo.transferType == 2) {
                    if (cInfo.highSpeedFlag == 1) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        int downloadLevel = cInfo.highSpeedQuality;
                        switch (downloadLevel) {
                            case 1:
                                downloadLevel = R.id.quality_TVGA1500;
                                break;
                            case 3:
                                downloadLevel = R.id.quality_T720P1500;
                                break;
                            case 4:
                                downloadLevel = R.id.quality_TVGA650;
                                break;
                            case 5:
                                downloadLevel = R.id.quality_TQVGA150;
                                break;
                            case 6:
                                downloadLevel = R.id.quality_T720P3500;
                                break;
                            case 7:
                                downloadLevel = R.id.quality_TQVGA400;
                                break;
                            default:
                                downloadLevel = 0;
                                break;
                        }
                        if (downloadLevel != 0) {
                            params.addRule(RelativeLayout.ALIGN_RIGHT, downloadLevel);
                            params.addRule(RelativeLayout.ALIGN_TOP, downloadLevel);
                            highSpeed.setLayoutParams(params);
                            highSpeed.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Each option below uses one number: its label comes from getIdByNumber(n), it is
                // shown only when that label is non-null, and tapping it reports
                // getNameByNumber(n). The numbers 6, 3, 1, 4, 7 and 5 match the cases of the
                // high-speed switch above.
                final TextView quality3500 = (TextView) dialog.findViewById(R.id.quality_T720P3500);
                dialog.findViewById(R.id.quality_T720P3500).setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                qualityDialog.dismiss();
                                qualityDialog = null;
                                String quality = null;
                                quality = serviceConfig.getNameByNumber(6);
                                callback.onQualitySelected(quality);
                            }
                        }
                );
                String option =
                        serviceConfig.getIdByNumber(6);
                // 8 and 0 are the values of View.GONE and View.VISIBLE.
                int option_enable = 8;
                if (option != null) {
                    quality3500.setText(option);
                    option_enable = 0;
                }
                quality3500.setVisibility(option_enable);

                final TextView quality1500 = (TextView) dialog.findViewById(R.id.quality_T720P1500);
                dialog.findViewById(R.id.quality_T720P1500).setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                qualityDialog.dismiss();
                                qualityDialog = null;
                                String quality = null;
                                quality = serviceConfig.getNameByNumber(3);
                                callback.onQualitySelected(quality);
                            }
                        }
                );
                option = serviceConfig.getIdByNumber(3);
                option_enable = 8;
                if (option != null) {
                    quality1500.setText(option);
                    option_enable = 0;
                }
                quality1500.setVisibility(option_enable);

                final TextView qualityTVGA1500 = (TextView) dialog.findViewById(R.id.quality_TVGA1500);
                qualityTVGA1500.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                qualityDialog.dismiss();
                                qualityDialog = null;
                                String quality = null;
                                quality = serviceConfig.getNameByNumber(1);
                                callback.onQualitySelected(quality);
                            }
                        }
                );
                option = serviceConfig.getIdByNumber(1);
                option_enable = 8;
                if (option != null) {
                    qualityTVGA1500.setText(option);
                    option_enable = 0;
                }
                qualityTVGA1500.setVisibility(option_enable);

                final TextView qualityTVGA650 = (TextView) dialog.findViewById(R.id.quality_TVGA650);
                qualityTVGA650.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                qualityDialog.dismiss();
                                qualityDialog = null;
                                String quality = null;
                                quality = serviceConfig.getNameByNumber(4);
                                callback.onQualitySelected(quality);
                            }
                        }
                );
                option = serviceConfig.getIdByNumber(4);
                option_enable = 8;
                if (option != null) {
                    qualityTVGA650.setText(option);
                    option_enable = 0;
                }
                qualityTVGA650.setVisibility(option_enable);

                final TextView qualityTQVGA400 = (TextView) dialog.findViewById(R.id.quality_TQVGA400);
                qualityTQVGA400.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                qualityDialog.dismiss();
                                qualityDialog = null;
                                String quality = null;
                                quality = serviceConfig.getNameByNumber(7);
                                callback.onQualitySelected(quality);
                            }
                        }
                );
                option = serviceConfig.getIdByNumber(7);
                option_enable = 8;
                if (option != null) {
                    qualityTQVGA400.setText(option);
                    option_enable = 0;
                }
                qualityTQVGA400.setVisibility(option_enable);

                final TextView qualityTQVGA150 = (TextView) dialog.findViewById(R.id.quality_TQVGA150);

                qualityTQVGA150.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        qualityDialog.dismiss();
                        qualityDialog = null;
                        String quality = null;
                        quality = serviceConfig.getNameByNumber(5);
                        callback.onQualitySelected(quality);
                    }
                });
                option = serviceConfig.getIdByNumber(5);
                option_enable = 8;
                if (option != null) {
                    qualityTQVGA150.setText(option);
                    option_enable = 0;
                }
                qualityTQVGA150.setVisibility(option_enable);

                // The dialog is created before the options are wired so that their handlers can
                // dismiss it, and it is shown only once all six are set.
                qualityDialog.show();
            }
        });
    }

    /**
     * Appends the rows that belong to this fragment's deviceId to items; callers clear the list
     * first. A null result skips parsing and only refreshes the empty or list display and hides
     * the loading overlay.
     */
    private void applyWatchLaterResult(WatchLaterParser.ParseResult result) {
        if (result != null) {
            ServiceConfig deviceInfo = app.getDeviceDetails(deviceId);
            if (deviceInfo.isEnabled() || deviceInfo.isActive()) {
                // transferId changes only when the device is enabled or active; Integer.valueOf
                // throws on a null or non-numeric takeoutQuality.
                transferId = Integer.valueOf(result.takeoutQuality);
            }
            for (int i = 0; i < result.items.size(); i++) {
                ContentItem item = result.items.get(i);
                if (item.deviceId.equals(deviceId)) {
                    ListItem listItem = new ListItem();
                    listItem.contentItem = item;
                    ServiceConfig serviceConfig = app.getDeviceDetails(item.deviceId);
                    // "channel" content checks isActive and all other types check isEnabled.
                    if (listItem.contentItem.contentType.equals("channel") ?
                            serviceConfig.isActive() : serviceConfig.isEnabled()) {
                        listItem.selectable = true;
                    } else {
                        listItem.selectable = false;
                    }
                    // The item id is the key later passed to deleteWatchLater.
                    listItem.itemId = item.itemId;
                    listItem.contentFlag = item.flag != null && item.flag.equals("1") ? "2" : "0";
                    listItem.contentKey = item.contentKey;
                    if (listItem.selectable) {
                        String transferName = serviceConfig.getNameByNumber(
                                transferId);
                        // A selectable row whose device has no name for transferId is dropped from
                        // the list altogether, not just marked unselectable.
                        if (transferName == null) {
                            continue;
                        }

                        // Only a download record in state 2 is reconciled against the server
                        // position.
                        DownloadRecord download =
                                downloadManager.findDownloadByType(listItem.contentItem.contentType,
                                        listItem.contentItem.contentInfo, 2);
                        // Reconciliation runs only for items that have a download record in state
                        // 2 and a non-negative position. A null or empty position skips it, and
                        // Integer.valueOf throws on a non-numeric one, which leaves this method.
                        if (download != null && listItem.contentItem.position != null
                                && !listItem.contentItem.position.isEmpty()
                                && Integer.valueOf(listItem.contentItem.position) >= 0) {
                            // keep whichever resume position was updated last
                            Long localTimestamp = ObjectCopier.parseLong(
                                    ObjectCopier.parseDateInt(download.endTime).replaceAll("T",
                                            "").substring(0, 14));
                            // Both sides are compared as 14-digit numbers: the local one is the
                            // record's end time with "T" removed and cut to 14 characters. A
                            // server stamp equal to or newer than it wins and is written into the
                            // download record; its millisecond value is built by splitting the
                            // stamp at 8 and 14 characters and adding a +0900 offset.
                            if (Long.valueOf(ObjectCopier.parseLong(item.positionUpdatedAt)) >= localTimestamp) {
                                long serverUpdatedMillis = ObjectCopier.parseTimestampMillis(
                                        item.positionUpdatedAt.substring(0, 8) + "T"
                                                + item.positionUpdatedAt.substring(8, 14)
                                                + "+0900");
                                downloadManager.updateWalResumePoint(
                                        download.id, Integer.valueOf(item.position),
                                        serverUpdatedMillis
                                );
                            } else {
                                // resumePoint is divided by 1000 and written to both the position
                                // and the content info. Example: 95000 becomes "95", so the
                                // progress bar and playback start agree.
                                listItem.contentItem.position = String.valueOf(download.resumePoint / 1000);
                                listItem.contentItem.contentInfo.resumePoint = String.valueOf(download.resumePoint / 1000);
                            }
                        }
                    }
                    items.add(listItem);
                }
            }
        }
        // Runs for null results too, so a failed offline read still hides the loading overlay and
        // shows the empty text when no rows remain.
        adapter.notifyDataSetChanged();
        if (items.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        loadingView.setVisibility(View.INVISIBLE);

    }

    /**
     * Only one alert exists at a time; while one is open, later messages are dropped. It cannot be
     * cancelled by back or outside taps, and OK frees the slot.
     */
    private void showAlert(String title, String message) {
        if (alertDialog == null) {
            HtmlDialogBuilder builder = new HtmlDialogBuilder(getActivity());
            builder.setHtmlContent(title, message);
            builder.setCancelable(false);
            builder.setPositiveAction(getResources().getString(R.string.ok),
                    new Runnable() {
                        @Override
                        public void run() {
                            alertDialog = null;
                        }
                    });
            alertDialog = (AlertDialog) builder.create();
            alertDialog.show();
        }
    }

    /**
     * Messages are shown only while the fragment is visible and the last footer function is 1; all
     * others are silently dropped. Calls from worker threads are posted to the UI thread.
     */
    private void showMessage(final String title, final String message) {
        if (!isVisibleToUser()) {
            return;
        }
        int lastFooter = AppPreferences.getLastFooterFunction();
        if (lastFooter != 1) {
            return;
        }
        if (isMainThread()) {
            showAlert(title, message);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    showAlert(title, message);
                }
            });
        }
    }

    static boolean isMainThread() {
        return (Thread.currentThread() == Looper.getMainLooper().getThread());
    }

    /**
     * Shows the loading overlay and fills items from the server when online, or from the last
     * saved response when offline. Rows are cleared only once a usable response is in hand.
     */
    private void loadWatchLaterList() {
        loadingView.setVisibility(View.VISIBLE);
        if (online) {
            RequestManager.getInstance().getWatchLaterList(deviceId, new RequestManager.ResponseCallback() {
                @Override
                public void onResult(int responseStatus, JSONObject response) {
                    // On failure the overlay is hidden and the old rows are kept, because items is
                    // cleared only after a good response.
                    if (responseStatus != 1) {
                        loadingView.setVisibility(View.INVISIBLE);
                        showMessage(null,
                                getString(R.string.get_watch_later_list_failed));
                        return;
                    }
                    WatchLaterParser.ParseResult result = new WatchLaterParser().parse(response);
                    if (!result.status.equals("OK")) {
                        loadingView.setVisibility(View.INVISIBLE);
                        showMessage(null, result.errorMsg);
                        return;
                    }
                    items.clear();
                    adapter.notifyDataSetChanged();

                    // The raw response is saved before it is applied, so the offline branch can
                    // rebuild the same list later.
                    DeviceHistory.saveWatchLaterList(deviceId, response.toString());
                    applyWatchLaterResult(result);

                }
            });
        } else {
            // A missing saved list or invalid JSON lands in the catch, which passes null and keeps
            // whatever rows were already there.
            try {
                String responseStr = DeviceHistory.getWatchLaterList(deviceId);
                JSONObject response = new JSONObject(responseStr);
                WatchLaterParser.ParseResult result
                        = new WatchLaterParser().parse(response);
                items.clear();
                adapter.notifyDataSetChanged();
                applyWatchLaterResult(result);
            } catch (Exception e) {
                applyWatchLaterResult(null);
            }
        }
    }

    /**
     * Allows a tap only strictly more than 500 ms after the last one. Example: lastActionTime 1000
     * blocks a tap at 1500 and allows one at 1501.
     */
    private boolean isClickAllowed() {
        return (System.currentTimeMillis() > (lastActionTime + 500));
    }

    /**
     * Called when the list becomes current. It marks the fragment visible, records the online
     * state, registers both listeners and, when offline, stores a marker naming this list as the
     * last offline screen. The list reloads when forced or on the first call.
     */
    public void refresh(boolean isOnline, boolean force) {
        this.visibleToUser = true;
        this.online = isOnline;

        downloadManager.addTaskListener(downloadCallback);
        transactionMonitor.addListener(transactionListener);

        if (!isOnline) {
            try {
                JSONObject listTitle = new JSONObject();
                listTitle.put("item", "watch_later_list");
                AppPreferences.setOfflineLastOneScreen(listTitle.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (force || needsReload) {
            loadWatchLaterList();
            needsReload = false;
        }
    }

    public boolean isVisibleToUser() {
        return visibleToUser;
    }

    /**
     * Forces a reload when the fragment is visible and the base class reports pending action
     * flags, and resumes polling in either case.
     */
    @Override
    public void onLeave() {
        super.onLeave();

        if (isVisibleToUser()) {
            if (hasActionFlags()) {
                clearActionFlags();
                refresh(online, true);
            }
        }
        resumePolling();
    }

    /**
     * Reports to the host with step 1 and an empty message for this fragment's device.
     */
    @Override
    public void onResumeFragment() {
        watchLaterListener.onDeviceError(deviceId, 1, "");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof WatchLaterListener) {
            watchLaterListener = (WatchLaterListener) activity;
        }
    }

    /**
     * Reads the arguments, falling back to an empty deviceId and online, then takes the singletons
     * and creates items before the adapter, since getItemCount reads items.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_watch_later, container,
                false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceId = bundle.getString("DEVICEID16");
            online = bundle.getBoolean("ONLINE");
        } else {
            deviceId = "";
            online = true;
        }

        app = ForDigaApplication.getInstance();
        dlnaManager = DlnaManager.getInstance();
        watchLaterApi = RequestManager.getInstance();
        downloadManager = DownloadTaskManager.getInstance();
        deviceManager = RendererManager.getInstance();
        transactionMonitor = TransactionMonitor.getInstance();
        items = new ArrayList<ListItem>();

        emptyText = (TextView) view
                .findViewById(R.id.wal_program_list_nocontents);
        recyclerView = (RecyclerView) view.findViewById(R.id.wal_program_list);
        adapter = new WatchLaterAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(
                new DividerItemDecoration(
                        recyclerView.getContext(),
                        new LinearLayoutManager(getActivity()).getOrientation()
                )
        );
        ((SimpleItemAnimator) recyclerView.getItemAnimator())
                .setSupportsChangeAnimations(false);

        // Hides the header and footer on a downward scroll and shows them on an upward scroll,
        // once the first visible row has moved more than one position from a baseline taken at the
        // start of a drag. Example: baseline 3, first visible 5 hides; 4 does nothing.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int mPrevFirstVisiblePosition = -1;
            private boolean isDragging = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the start of a drag sets the flag, and the next onScrolled consumes it to
                // take the baseline.
                isDragging = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstPosition = lm.findFirstVisibleItemPosition();
                if (isDragging) {
                    mPrevFirstVisiblePosition = firstPosition;
                    isDragging = false;
                }
                // The baseline stays -1 until the user has dragged once, so scrolls made by code
                // before that change nothing.
                if (mPrevFirstVisiblePosition == -1) {
                    return;
                }
                boolean scrolledPast1Item = firstPosition > mPrevFirstVisiblePosition ?
                        (firstPosition > mPrevFirstVisiblePosition + 1) :
                        (firstPosition < mPrevFirstVisiblePosition &&
                                firstPosition < mPrevFirstVisiblePosition - 1);
                if (!scrolledPast1Item) {
                    return;
                }
                if (mPrevFirstVisiblePosition > firstPosition) {
                    listener.setViewVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
                    listener.setViewVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
                } else if (mPrevFirstVisiblePosition < firstPosition) {
                    listener.setViewVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, false);
                    listener.setElementHidden(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
                } else {
                    return;
                }
                // The baseline moves only after a change is applied, so each later show or hide
                // needs another move of more than one row.
                mPrevFirstVisiblePosition = firstPosition;
            }
        });

        loadingView = (FrameLayout) view.findViewById(R.id.wal_loading);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setColorSchemeResources(R.color.menu_blue1);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The built-in spinner is stopped at once; loadingView shows progress
                        // instead during the reload.
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        // Starts a crawl for this device, then forces a reload with the current
                        // online state.
                        CrawlManager.getInstance().start(deviceId);
                        refresh(online, true);
                    }
                }
        );
        // Pull-to-refresh is available only while online.
        swipeRefresh.setEnabled(online);

        viewCreated = true;
        registerAction(1048731);
        startPolling(getClass().getSimpleName());
        setForceRefresh(!online);
        // Polling is scheduled at once only when the fragment is already the visible page;
        // otherwise setUserVisibleHint manages it later.
        if (getUserVisibleHint()) {
            schedulePolling();
        }
        return view;
    }

    /**
     * Stops polling and removes both listeners so that download updates stop reaching this
     * fragment. The null checks cover a detach before onCreateView ran.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        resetPolling();
        if(downloadManager != null) {
            downloadManager.removeTaskListener(downloadCallback);
        }
        if(transactionMonitor != null) {
            transactionMonitor.removeListener(transactionListener);
        }
    }

    /**
     * Reloads on return to the foreground when the fragment is visible, its view exists and action
     * flags are pending.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isVisibleToUser() && viewCreated) {
            if (hasActionFlags()) {
                clearActionFlags();
                refresh(online, true);
            }
        }
    }

    /**
     * Cancels each open dialog and clears its field so the null checks in showAlert,
     * confirmCopyOnce and showQualityDialog do not block later dialogs. Cancelling the quality
     * dialog runs its cancel listener, which reports null and makes the download icon clickable
     * again.
     */
    @Override
    public void onStop() {
        if (menuDialog != null) {
            menuDialog.cancel();
            menuDialog = null;
        }
        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }
        if (copyOnceDialog != null) {
            copyOnceDialog.cancel();
            copyOnceDialog = null;
        }
        if (confirmCopyOnceDialog != null) {
            confirmCopyOnceDialog.cancel();
            confirmCopyOnceDialog = null;
        }
        if (qualityDialog != null) {
            qualityDialog.cancel();
            qualityDialog = null;
        }
        super.onStop();
    }

    /**
     * On becoming visible it reloads if action flags are pending and resumes polling if polling is
     * active; on becoming hidden it cancels polling.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        this.visibleToUser = visible;
        if (isVisibleToUser() && viewCreated) {
            if (hasActionFlags()) {
                clearActionFlags();
                refresh(online, true);
            }
        }
        if (visibleToUser) {
            if (isPollingActive()) {
                resumePolling();
            }
        } else {
            cancelPolling();
        }
        super.setUserVisibleHint(visible);
    }
}
