/*
 * Shows one device's recorded programs together with its stored downloads in a filterable
 * RecyclerView, and lets the user start, cancel, play or delete downloads from each row. A reload
 * goes through refreshContents on a background handler. It first appends rows for records that
 * still have a task, then stored-record rows, whose count is kept in hiddenCount. It then pages
 * through the device list with loadContentsList and inserts device rows ahead of that stored tail.
 * visibleItems is the shared master list, locked where background code changes it. ProgramFilter
 * turns it into the adapter's displayedItems for the chosen spinner category, while
 * downloadListener copies task progress into matching rows and redraws them on the main thread.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.upnp.SearchDeviceResult;
import com.zennolor.ap.hebd.ford.download.DownloadRecord;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.ChannelRef;
import com.zennolor.ap.hebd.ford.model.RecordedItem;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.CrawlManager;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.HtmlDialogBuilder;
import com.zennolor.ap.hebd.ford.ui.utility.OkCancelDialog;
import com.zennolor.dokodemodiga.R;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The host activity receives play, download and export requests through DownloadContentsListener.
 * Listeners are registered in loadContents and removed in onDetach, and open dialogs are closed in
 * onStop.
 */
public class DownloadContentsFragment extends BaseFragment
{
    /**
     * Stays null when the attached activity does not implement DownloadContentsListener, so the
     * host must implement it for the play, download and export actions to reach it.
     */
    private DownloadContentsListener hostCallback = null;
    private ForDigaApplication app = null;
    private DownloadTaskManager downloadManager = null;
    private RequestManager contentsLoader = null;
    private DlnaManager dlnaController = null;

    private RecyclerView programList;
    private ProgramListAdapter programAdapter;
    private TextView noContentsText;
    private SwipeRefreshLayout swipeRefresh;
    private AlertDialog copyDialog = null;
    private OkCancelDialog copyOnceDialog = null;
    private OkCancelDialog confirmCopyDialog = null;
    private RelativeLayout warningLayout;
    private TextView warningText;
    private BackgroundHandler taskHandler = null;
    /**
     * Number of device list entries asked for per page; the last page asks only for what remains.
     */
    private final int pageSize = 16;
    private View loadingView = null;
    private AlertDialog overflowMenuDialog = null;
    private Spinner filterSpinner = null;
    /**
     * -1 until the stored-record rows are loaded, then the number of those rows. They sit at the
     * tail of visibleItems and are left out of the row count until paging of the device list ends.
     */
    private int hiddenCount = -1;
    /**
     * Value that refreshContents puts back into hiddenCount, marking the stored rows as not yet
     * loaded.
     */
    private final int defaultPosition = -1;

    private RendererManager deviceSearcher = null;
    /**
     * When false, the download button opens the host's export flow instead, swipe refresh is
     * disabled, and showWarning raises neither banner nor dialog.
     */
    private boolean online = true;
    private TransactionMonitor transactionMonitor = null;
    private final String defaultDeviceId = "0";
    private String deviceId = null;
    /**
     * Shared by every button in every row, so one accepted tap blocks all row buttons for this
     * many milliseconds.
     */
    private final long clickTimeoutMillis = 500;
    private long lastClickTime = 0;
    /**
     * Set at the end of onCreateView; onStart and setUserVisibleHint reload only after it, because
     * loading touches the views created there.
     */
    private boolean viewCreated = false;

    public interface DownloadContentsListener {
        void startPlayback(ContentInfo contentInfo, JsonParams params, int downloadId);
        void onDownloadRequested(String deviceId, int type, String mediaId);
        void onExportRequested();
    }

    /**
     * One list row. A downloadId of 0 means no download is attached. A sortOrder of 0 marks rows
     * built from stored records or tasks, which also carry an empty statusCode. Device rows carry
     * the device's sortOrder and statusCode, where "1" and "2" pick the creating and created
     * filters and labels.
     */
    private class ProgramItem {
        int downloadId;
        ChannelRef content;
        int sortOrder;
        String title;
        String subtitle;
        String statusCode;
        /**
         * Task state that updateItemView reads: 1 and 2 show a cancellable progress bar, 3 counts
         * as downloaded, 4 shows the error icon, 5 shows a bar that can't be tapped, and 6 is set
         * after an error is acknowledged.
         */
        int downloadState;
        int downloadProgress;
        String errorMessage;
    }

    /**
     * Reports the list view to analytics at most once per polling cycle. It tracks only while
     * isPollingPending() holds and then marks the cycle as sent. resumePolling clears that mark
     * with setSent(false). The first tracking argument is true when offline, and the second is the
     * spinner index.
     */
    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            if (isPollingPending()) {
                int filterIdx = filterSpinner.getSelectedItemPosition();
                AnalyticsTracker.getInstance().trackRecExportList(!online, filterIdx);
                setSent(true);
            }
        }
    }

    /**
     * Master row list, in this order: task rows, then device rows inserted at size - hiddenCount,
     * then the hiddenCount stored rows. The filter may hand this same list object to the adapter,
     * so any change here shows up in displayedItems too.
     */
    private ArrayList<ProgramItem> visibleItems = null;
    /**
     * Rows whose type 2 record was found while paging. loadItemsFromDevice adds them to
     * visibleItems when a record's id matches.
     */
    private ArrayList<ProgramItem> pendingItems = null;
    /**
     * The page request in flight; cancelPendingTasks cancels it and clears the field.
     */
    AsyncRequestTask contentsRequest = null;
    /**
     * Set by loadContents and setUserVisibleHint; error dialogs and flag-driven reloads happen
     * only while it is true.
     */
    private boolean userVisible = false;

    // View holder for a list cell
    private class ProgramViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleText;
        TextView extraInfoText;
        TextView qualityText;
        ImageView overflowButton;
        ImageView downloadButton;
        ImageView errorButton;
        ProgressBar progressBar;
        LinearLayout contentLayout;

        /**
         * Caches the cell's views once per holder. The status label dlc_program_stat is not cached
         * here and is looked up in updateItemView on every bind.
         */
        public ProgramViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.dlc_text_title);
            overflowButton = (ImageView) itemView.findViewById(R.id.dlc_overflow_img);
            downloadButton = (ImageView) itemView.findViewById(R.id.dlc_download_img);
            errorButton = (ImageView) itemView.findViewById(R.id.dlc_error_img);
            progressBar = (ProgressBar) itemView.findViewById(R.id.dlc_download_progress);
            extraInfoText = (TextView) itemView.findViewById(R.id.dlc_program_extrainfo);
            qualityText = (TextView) itemView.findViewById(R.id.dlc_program_quality);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout);
        }
    }

    // adapter used for list view
    private class ProgramListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private LayoutInflater inflater;
        private Filter filter;
        /**
         * False while the device list is still paging. Once true, the stored tail rows are counted
         * and shown as well.
         */
        private Boolean hideHeader = false;
        /**
         * Output of the last filter pass. For the all filter or an empty constraint it is
         * visibleItems itself, not a copy.
         */
        private ArrayList<ProgramItem> displayedItems = new ArrayList<ProgramItem>();

        public ProgramListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            filter = new ProgramFilter();
        }

        /**
         * Example: with 10 rows in visibleItems and hiddenCount 3 under the all filter, 7 rows
         * show while paging and all 10 show once setHideEmptyHeader(true) runs. The downloaded
         * filter counts every row it produced, so downloaded stored rows appear there even during
         * paging.
         */
        @Override
        public int getItemCount() {
            String filterName = (String)filterSpinner.getSelectedItem();

            if (filterName.equals(getString(R.string.downloaded))) {
                return displayedItems.size();
            }
            else if (hideHeader) {
                return displayedItems.size();
            }
            else {
                return (hiddenCount >= 0) ? displayedItems.size() - hiddenCount : displayedItems.size();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ProgramViewHolder(inflater.inflate(R.layout.dlc_list_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ProgramViewHolder cell = (ProgramViewHolder)holder;
            final ProgramItem item = displayedItems.get(position);

            cell.itemView.setTag(item);

            String title = item.content.device.title;
            cell.titleText.setText(title);

            // Opens a bottom-anchored menu with play-from-start, delete and cancel. The
            // overflowMenuDialog field first holds the menu and then the delete confirmation, so
            // onStop can cancel whichever one is open.
            cell.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() == null) {
                        return;
                    }

                    if (isDetached()) {
                        return;
                    }

                    if (!canHandleClick()) {
                        return;
                    }
                    // The time is recorded only after the guards pass, so ignored taps do not
                    // stretch the blocking window.
                    lastClickTime = System.currentTimeMillis();

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.dlc_list_submenu, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(dialogView);
                    overflowMenuDialog = builder.show();

                    TextView programTitle = (TextView)dialogView.findViewById(R.id.program_title);
                    programTitle.setText(item.content.device.title);

                    dialogView.findViewById(R.id.overflow_play_top).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            overflowMenuDialog.cancel();

                            int downloadId = item.downloadId;
                            // Playing from the start forces resumePoint to "0", replacing the
                            // value derived from the stored record.
                            item.content.device.resumePoint = "0";
                            hostCallback.startPlayback(item.content.device, null, downloadId);
                        }
                    });

                    dialogView.findViewById(R.id.overflow_delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            overflowMenuDialog.cancel();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            builder.setMessage(getString(R.string.alert_delete_download_content));
                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    loadingView.setVisibility(View.VISIBLE);
                                    // Resets the task and then clears the row's download fields,
                                    // so a redraw shows the download button again. A downloadId of
                                    // 0 also lets device rows match the created and creating
                                    // filters again.
                                    downloadManager.resetTask(item.downloadId);
                                    FordNotifier.getInstance().postNotification(1);
                                    item.downloadId = 0;
                                    item.downloadState = 0;
                                    item.downloadProgress = 0;
                                    item.errorMessage = null;
                                    loadingView.setVisibility(View.GONE);

                                     // Rows built from stored records have sortOrder 0 and are
                                     // removed from the list. Rows from the device list stay and
                                     // are redrawn without their download state.
                                     if (item.sortOrder == 0) {
                                        runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() == null) {
                                                    return;
                                                }

                                                if (isDetached()) {
                                                    return;
                                                }
                                                int pos = visibleItems.indexOf(item);
                                                if (pos >= 0) {
                                                    synchronized (visibleItems) {
                                                        visibleItems.remove(pos);
                                                    }
                                                    programAdapter.notifyItemRemoved(pos);
                                                }
                                            }
                                        });
                                    } else {
                                        runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                int pos = visibleItems.indexOf(item);
                                                if (pos >= 0) {
                                                    programAdapter.notifyItemChanged(pos);
                                                }
                                            }
                                        });
                                    }

                                    // Under the downloaded filter the row no longer qualifies, so
                                    // the filter is run again to drop it.
                                    final String selectedItem = (String) filterSpinner.getSelectedItem();
                                    if (selectedItem.equals(getString(R.string.downloaded))) {
                                        runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() == null) {
                                                    return;
                                                }

                                                if (isDetached()) {
                                                    return;
                                                }

                                                programAdapter.getFilter().filter(selectedItem);
                                                programAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            overflowMenuDialog = builder.show();
                        }
                    });

                    dialogView.findViewById(R.id.overflow_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            overflowMenuDialog.cancel();
                        }
                    });

                    // Moves the menu window to the bottom of the screen after it has been shown.
                    WindowManager.LayoutParams params = overflowMenuDialog.getWindow().getAttributes();
                    params.gravity = Gravity.BOTTOM;
                    overflowMenuDialog.getWindow().setAttributes(params);
                }
            });

            // The overflow menu is enabled only for rows with a download id whose record has
            // dlcStatus == 2.
            if (item.downloadId != 0) {
                DownloadRecord record = downloadManager.getDownloadRecord(item.downloadId);
                if (record != null && record.dlcStatus == 2) {
                    cell.overflowButton.setEnabled(true);
                }
                else {
                    cell.overflowButton.setEnabled(false);
                }
            }
            else {
                cell.overflowButton.setEnabled(false);
            }

            // Online, the takeout check and the enqueue run on a new thread. The button stays
            // unclickable until an error, a declined prompt or a later bind in the not-downloaded
            // state restores it. Offline, the host's export flow opens instead.
            cell.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canHandleClick()) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();

                    if (online) {
                        cell.downloadButton.setClickable(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }

                                if (isDetached()) {
                                    return;
                                }

                                final DownloadTaskManager.TakeoutCheckResult takeoutResult = downloadManager.checkTakeoutAvailability(item.title, item.subtitle, item.content.device);
                                // A negative resultCode refuses the takeout. Its errorMessage goes
                                // to showErrorMessage, which shows nothing for a null or empty
                                // text, and the button becomes clickable again.
                                if (takeoutResult.resultCode < 0) {
                                    runOnMainThread(new Runnable() {
                                        @Override
                                        public void run () {
                                            cell.downloadButton.setClickable(true);
                                            String errMsg = takeoutResult.errorMessage;

                                            showErrorMessage(null, errMsg);
                                        }
                                    });
                                }
                                else {
                                    // A dubbingCount of 1 needs both copy-once confirmations
                                    // before the download is enqueued with the first boolean flag
                                    // set to true. Any other count enqueues at once with that flag
                                    // set to false.
                                    if (takeoutResult.dubbingCount == 1) {
                                        showCopyOnceDialog(cell.downloadButton, new Runnable() {
                                            public void run() {
                                                if (getActivity() == null) {
                                                    return;
                                                }

                                                if (isDetached()) {
                                                    return;
                                                }

                                                int takeoutId = downloadManager.enqueueDownload(item.title, item.subtitle, item.content.device, item.content.id, true, false, false);
                                                // The new id links the row to its task, so
                                                // downloadListener updates reach it.
                                                // applyCurrentFilter then drops the row from the
                                                // created and creating views, which keep only rows
                                                // whose downloadId is 0.
                                                item.downloadId = takeoutId;
                                                applyCurrentFilter();
                                            }
                                        });
                                    }
                                    else {
                                        int takeoutId = downloadManager.enqueueDownload(item.title, item.subtitle, item.content.device, item.content.id, false, false, false);
                                        item.downloadId = takeoutId;
                                        applyCurrentFilter();
                                    }
                                }
                            }
                        }).start();
                    }
                    else {
                        hostCallback.onExportRequested();
                    }
                }
            });

            // Shows the failure text, then sets the task to state 6 and removes the download so
            // the row offers download again. State 6 also keeps updateItemView from falling back
            // to the stored record.
            cell.errorButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (!canHandleClick()) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();

                    String prefix = getString(R.string.wal_download_error_title);
                    // The dialog body is built as markup, with two <BR> breaks between the fixed
                    // error text and the row's errorMessage.
                    String message = getString(R.string.wal_download_error_msg) + "<BR><BR>";
                    message += item.errorMessage;

                    showErrorMessage(prefix, message);

                    DownloadTaskManager.DownloadTask task = downloadManager.findTaskById(item.downloadId);
                    if (task != null) {
                        task.setState(6, 0, null);
                    }
                    downloadManager.removeDownload(item.downloadId);

                    cell.downloadButton.setVisibility(View.VISIBLE);
                    cell.downloadButton.setClickable(true);
                    cell.downloadButton.setEnabled(true);
                    view.setVisibility(View.INVISIBLE);
                }
            });

            // Tapping the bar cancels the download. The bar stays unclickable until a later bind
            // in state 1 or 2 makes it clickable again.
            cell.progressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canHandleClick()) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();

                    cell.progressBar.setClickable(false);
                    downloadManager.cancelDownload(item.downloadId, false);
                }
            });

            // The date string is parsed to milliseconds and printed with the wal_date_format
            // pattern in the Tokyo-zone formatter from AppUtils.
            long dateTimestamp = AppUtils.parseTimestampMillis(item.content.device.date);
            SimpleDateFormat dateFormat = AppUtils.createTokyoDateFormat(getString(R.string.wal_date_format));

            String durationInfo = "";
            if (item.content.device.duration != null && !item.content.device.duration.isEmpty()) {
                // The duration string is divided by 60 with integer division before formatting:
                // "3599" gives 59 and "59" gives 0. An empty or null duration adds no text.
                int durationSeconds = Integer.parseInt(item.content.device.duration) / 60;
                durationInfo = getString(R.string.wal_duration_format_m, durationSeconds);
            }
            cell.extraInfoText.setText(dateFormat.format(new Date(dateTimestamp)) + durationInfo);

            // The channel label is config.getIdByName for the row's channel id. Any exception in
            // the lookup, including one from a null config, leaves the label empty.
            ServiceConfig config = app.getDeviceDetails(deviceId);
            String channelNumber = "";
            try {
                channelNumber = config.getIdByName(item.content.id);
            } catch (Exception ex) {
                // Keep the empty label when the lookup fails
            }
            cell.qualityText.setText(channelNumber);

            // A live task overrides the row's cached fields, so the bind shows the task's current
            // state and progress and not only what downloadListener last copied in.
            DownloadTaskManager.DownloadTask activeTask = downloadManager.findTaskById(item.downloadId);
            if (activeTask != null) {
                item.downloadState = activeTask.getState();
                item.downloadProgress = activeTask.getProgress();
                item.errorMessage = activeTask.getMessage();
            }
            updateItemView(cell.itemView, item);

            cell.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canHandleClick()) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();

                    DownloadRecord record = downloadManager.getDownloadRecord(item.downloadId);
                    if (record != null && record.dlcStatus == 2) {
                        // Tapping the row plays only downloaded rows, resuming at resumePoint / 1000.
                        item.content.device.resumePoint = String.valueOf(record.resumePoint / 1000);
                        hostCallback.startPlayback(item.content.device, null, item.downloadId);
                    }
                }
            });
        }

        /**
         * Called with true when paging ends or showWarning ends a load, and with false at the
         * start of refreshContents.
         */
        public void setHideEmptyHeader(Boolean hidden) {
            hideHeader = hidden;
        }

        /* Filter for category selector */
        public Filter getFilter() {
            return filter;
        }
        /**
         * performFiltering runs on the Filter's worker thread and publishResults on the main
         * thread. For this reason the worker copies visibleItems under its lock before walking it.
         */
        private class ProgramFilter extends Filter
        {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Any exception returns null results. publishResults ignores those, so the rows
                // shown before stay on screen.
                try {
                    FilterResults results = new FilterResults();

                    if (charSequence == null || charSequence.length() == 0) {
                        // Return unfiltered list
                        results.values = visibleItems;
                        results.count = visibleItems.size();
                    }
                    else if (charSequence.equals(getString(R.string.filter_all))) {
                        // Return unfiltered list
                        results.values = visibleItems;
                        results.count = visibleItems.size();
                    }
                    else {
                        ArrayList<ProgramItem> filteredList = new ArrayList<>();
                        ArrayList<ProgramItem> unfilteredList = new ArrayList<>();

                        synchronized (visibleItems) {
                            unfilteredList.addAll(visibleItems);
                        }

                        for (int i = 0 ; i < unfilteredList.size() ; i++) {
                            final ProgramItem item = unfilteredList.get(i);
                            final int downloadId = item.downloadId;

                            // Constraints are compared with the localized spinner labels. A label
                            // that matches none of the three categories keeps no rows.
                            if (charSequence.equals(getString(R.string.downloaded))) {
                                DownloadRecord record = downloadManager.getDownloadRecord(downloadId);
                                // The same dlcStatus == 2 test is used for the overflow button,
                                // row-click playback and updateItemView, so all four agree on
                                // which rows count as downloaded.
                                if (record == null || record.dlcStatus != 2) {
                                    continue;
                                }
                            }
                            else if (charSequence.equals(getString(R.string.creating))) {
                                // Creating keeps device rows with statusCode "1" and no download
                                // attached; created does the same for "2". Task and stored rows
                                // have an empty statusCode and never match either one.
                                if (!item.statusCode.equals("1") || downloadId != 0) {
                                    continue;
                                }
                            }
                            else if (charSequence.equals(getString(R.string.created))) {
                                if (!item.statusCode.equals("2") || downloadId != 0) {
                                    continue;
                                }
                            }
                            else {
                                continue;
                            }

                            filteredList.add(item);
                        }

                        results.values = filteredList;
                        results.count = filteredList.size();
                    }

                    return results;
                }
                catch (Exception ex) {
                    return null;
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                try {
                    // This guard returns only when there is no activity and the fragment is also
                    // detached.
                    if (getActivity() == null) {
                        if (isDetached()) {
                            return;
                        }
                    }

                    if (filterResults != null) {
                        // displayedItems is replaced before getItemCount is called, so the
                        // emptiness test uses the new results together with the hiddenCount rule.
                        displayedItems = AppUtils.castTo(filterResults.values);
                        if (programAdapter.getItemCount() > 0) {
                            programList.setVisibility(View.VISIBLE);
                            noContentsText.setVisibility(View.INVISIBLE);
                            loadingView.setVisibility(View.GONE);
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    if (isDetached()) {
                                        return;
                                    }
                                    ProgramListAdapter.this.notifyDataSetChanged();
                                }
                            });
                        } else {
                            // With nothing to show, the loading indicator stays up only while rows
                            // may still arrive. That means the header is not hidden yet, and
                            // either the category is not downloaded or the stored rows have not
                            // loaded.
                            if (hideHeader) {
                                loadingView.setVisibility(View.GONE);
                            } else if (!filterSpinner.getSelectedItem().equals(getString(R.string.downloaded)) || hiddenCount < 0) {
                                loadingView.setVisibility(View.VISIBLE);
                            } else {
                                loadingView.setVisibility(View.GONE);
                            }
                            programList.setVisibility(View.INVISIBLE);
                            noContentsText.setVisibility(View.VISIBLE);

                            // The empty text names the selected category. A label outside these
                            // four leaves the previous text in place.
                            String filterName = (String) filterSpinner.getSelectedItem();
                            if (filterName.equals(getString(R.string.filter_all))) {
                                noContentsText.setText(R.string.export_contents_list_nocontents);
                            } else if (filterName.equals(getString(R.string.created))) {
                                noContentsText.setText(R.string.export_contents_list_nocreated);
                            } else if (filterName.equals(getString(R.string.creating))) {
                                noContentsText.setText(R.string.export_contents_list_nocreating);
                            } else if (filterName.equals(getString(R.string.downloaded))) {
                                noContentsText.setText(R.string.export_contents_list_nodownloaded);
                            }
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) {
                                        return;
                                    }

                                    if (isDetached()) {
                                        return;
                                    }

                                    programAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    public DownloadContentsFragment() {
    }

    /**
     * Prepares polling. If polling is already active it does nothing. Otherwise it sets state 1,
     * activates polling under this class's simple name, creates the timer and installs a fresh
     * RefreshTask. Scheduling happens later, in schedulePolling or resumePolling.
     */
    private void scheduleRefresh()
    {
        if (isPollingActive()) {
            return;
        }

        setState(1);
        setActive(true);

        setTargetId(getClass().getSimpleName());

        createTimer();
        setPollTask(new RefreshTask());
    }

    /**
     * onCreateView reads these arguments back under the same keys "DEVICEID16" and "ONLINE".
     */
    public static DownloadContentsFragment newInstance(boolean online, String deviceId) {
        DownloadContentsFragment fragment = new DownloadContentsFragment();
        Bundle arguments = new Bundle();

        arguments.putString("DEVICEID16", deviceId);
        arguments.putBoolean("ONLINE", online);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Copies each task update into every row whose downloadId matches and redraws that row by
     * position on the main thread. Nothing happens before visibleItems exists or once the fragment
     * has lost its activity.
     */
    private DownloadTaskManager.TaskStateListener downloadListener = new DownloadTaskManager.TaskStateListener() {

        @Override
        public void onTaskUpdated(int id, ContentInfo contentInfo, int state, int progress, String message) {
            if (getActivity() == null) {

                return;
            }

            if (isDetached()) {
                return;
            }

            if (visibleItems == null) {
                return;
            }

            for (int i = 0; i < visibleItems.size(); i++) {
                final ProgramItem item = visibleItems.get(i);
                if (item.downloadId == id) {
                    item.downloadState = state;
                    item.downloadProgress = progress;
                    item.errorMessage = message;

                    final int position = i;
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }

                            if (isDetached()) {
                                return;
                            }
                            programAdapter.notifyItemChanged(position);
                        }
                    });

                    // State 3 is completion. The message is then read as the row's integer sort
                    // order. The downloaded, created and creating views are filtered again,
                    // because the row may now join or leave them.
                    if (item.downloadState == 3) {
                        item.sortOrder = Integer.valueOf(message);
                        final String selected = (String) filterSpinner.getSelectedItem();
                        if (selected.equals(getString(R.string.downloaded)) || selected.equals(getString(R.string.created)) || selected.equals(getString(R.string.creating))) {
                            programAdapter.getFilter().filter(selected);
                        }
                        final int pos = i;
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }

                                if (isDetached()) {
                                    return;
                                }

                                programAdapter.notifyItemChanged(pos);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Always posts, even when called from the main thread, so the runnable runs after the current
     * call has returned.
     */
    private void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Requests one page of the device's recording list and chains the next page on taskHandler
     * until offset + rcvCount reaches contentCount. Example with contentCount 40 and pageSize 16:
     * the pages are (0,16), (16,16) and (32,8), after which 32 + 8 >= 40 ends paging. Follow-up
     * pages pass a null timestamp.
     */
    private void loadContentsList(final String timestamp, final int offset, final int count, final String server, final String udn, final String deviceId) {
        contentsRequest = contentsLoader.startContentsListTask(timestamp, offset, count, server, udn, new RequestManager.ContentsListCallback() {

            @Override
            public void onContentsListResult(int resultCode, final String status, String errorCode, final String errorMessage, final int rcvCount, final int contentCount, final ArrayList<RecordedItem> results) {

                // Only result 1 carries a list. Result 3 is ignored, and any other result shows the
                // generic failure warning.
                switch (resultCode) {
                    case 1:
                        // Any status other than "OK" ends loading for this device with a
                        // warning that uses errorMessage.
                        if (!status.equals("OK")) {
                            showWarning(deviceId, errorMessage);
                            return;
                        }

                        for (int i = 0; i < results.size(); i++) {
                            final RecordedItem programItem = results.get(i);

                            // Only mediaType "1" entries become rows, and only when their channel
                            // number maps to a channel name known for this device.
                            if (programItem.mediaType.equals("1")) {
                                ChannelRef icon = new ChannelRef();
                                icon.id = app.getDeviceDetails(deviceId).getNameByNumber(Integer.valueOf(programItem.channelNumber));
                                if (icon.id != null) {
                                    ContentInfo contentInfo = new ContentInfo();
                                    contentInfo.fromSchedule(deviceId, programItem);
                                    icon.device = contentInfo;
                                    final ProgramItem pitem = new ProgramItem();
                                    pitem.content = icon;
                                    pitem.sortOrder = programItem.sortOrder;
                                    pitem.statusCode = programItem.statusCode;
                                    pitem.title = programItem.title;
                                    pitem.subtitle = programItem.subtitle;

                                    // Download records are looked up with 1, then 4, then 2. A hit
                                    // on 1 or 4 adds no device row. A hit on 2 sends the row to
                                    // pendingItems, replacing an earlier pending row with the same
                                    // downloadId. No hit inserts the row ahead of the stored tail.
                                    DownloadRecord record = downloadManager.findDownloadByRecord(icon.device, icon.id, 1);
                                    if (record == null)
                                        record = downloadManager.findDownloadByRecord(icon.device, icon.id, 4);
                                    if (record == null) {
                                        record = downloadManager.findDownloadByRecord(icon.device, icon.id, 2);
                                        if (record != null) {
                                            pitem.downloadId = record.id;
                                            for (int j = 0; j < pendingItems.size(); j++) {
                                                if (pendingItems.get(j).downloadId == pitem.downloadId) {
                                                    pendingItems.remove(j);
                                                    break;
                                                }
                                            }
                                            // The resume point is resumePoint divided by 1000 with
                                            // integer division. For example, 125999 becomes "125".
                                            icon.device.resumePoint = String.valueOf(record.resumePoint / 1000);
                                            pendingItems.add(pitem);
                                        }
                                        else {
                                            synchronized (visibleItems) {
                                                // Inserting at size - hiddenCount keeps the stored
                                                // rows last. This needs hiddenCount to be set before
                                                // the first page, which refreshContents does.
                                                // Example: with 12 rows and hiddenCount 4, the new
                                                // row goes to index 8.
                                                visibleItems.add((visibleItems.size() - hiddenCount), pitem);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (offset + rcvCount >= contentCount) {
                            programAdapter.setHideEmptyHeader(true);
                        }
                        else {
                            // A null taskHandler means cancelPendingTasks has run, so paging stops
                            // here.
                            if (taskHandler == null) {
                                return;
                            }

                            // Request the next page
                            taskHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) {
                                        return;
                                    }

                                    if (isDetached()) {
                                        return;
                                    }

                                    int newOffset = offset + rcvCount;
                                    // Asks for the smaller of count and what remains: with
                                    // contentCount 40 and newOffset 32 it asks for 8.
                                    int newCount = (count >= (contentCount - newOffset)) ? (contentCount - newOffset) : count;

                                    loadContentsList(null, newOffset, newCount, server, udn, deviceId);
                                }
                            });
                        }

                        // Each page runs the current filter again, so rows appear while paging
                        // continues.
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }

                                if (isDetached()) {
                                    return;
                                }
                                programAdapter.getFilter().filter((String)filterSpinner.getSelectedItem());
                                programAdapter.notifyDataSetChanged();
                            }
                        });
                        break;
                    // Result 3 changes nothing: no warning, no refilter and no further page.
                    case 3:
                        break;
                    default:
                        showWarning(deviceId, getString(R.string.get_download_contents_list_failed));
                        break;
                }
            }
        });
    }

    /**
     * Ends a load that can't use the device list. It loads the stored rows if they are not loaded
     * yet. Online, it then shows the no-device banner when stored rows exist, or else an error
     * dialog. In every case it filters again, hides the loading indicator and lets the stored tail
     * rows count.
     */
    private void showWarning(String deviceId, String message) {
        if (getActivity() == null) {
            return;
        }

        if (isDetached()) {
            return;
        }

        if (deviceId != null && hiddenCount < 0) {
            // Scan device items
            synchronized (visibleItems) {
                // A null deviceId skips loading, and stored rows are loaded only once per refresh
                // because hiddenCount is no longer negative afterwards.
                hiddenCount = loadItemsFromDevice(deviceId);
            }
        }

        if (online) {
            if (hiddenCount > 0) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        if (isDetached()) {
                            return;
                        }
                        warningText.setText(getString(R.string.export_contents_list_no_device));
                        warningLayout.setVisibility(View.VISIBLE);
                    }
                });

            }
            else {
                // An empty message, as sent when the device can't be found, shows nothing here.
                showErrorMessage(null, message);
            }
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (isDetached()) {
                    return;
                }
                programAdapter.getFilter().filter((String)filterSpinner.getSelectedItem());
                programAdapter.notifyDataSetChanged();
                loadingView.setVisibility(View.GONE);
            }
        });
        programAdapter.setHideEmptyHeader(true);
    }

    /**
     * Drops null or empty messages. Otherwise, on the main thread, it hides the loading indicator
     * and passes the message to showDialogIfReady.
     */
    private void showErrorMessage(final String errorTitle, final String message) {
        if (getActivity() == null) {
            return;
        }

        if (isDetached()) {
            return;
        }

        if (message == null || message.isEmpty()) {
            return;
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (isDetached()) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                showDialogIfReady(errorTitle, message);
            }
        });
    }

    /**
     * copyDialog allows one message dialog at a time. Later messages are dropped, not queued,
     * until OK clears the field or onStop cancels the dialog.
     */
    private void showAlertDialog(final String errorTitle, final String message) {

        if (getActivity() == null) {
            return;
        }

        if (isDetached()) {
            return;
        }

        if (copyDialog != null) {
            // dialog already exists, ignore
            return;
        }

        HtmlDialogBuilder dialogBuilder = new HtmlDialogBuilder(getActivity());
        dialogBuilder.setHtmlContent(errorTitle, message);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveAction(getResources().getString(R.string.ok), new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (isDetached()) {
                    return;
                }
                copyDialog = null;
            }
        });

        copyDialog = (AlertDialog) dialogBuilder.create();
        copyDialog.show();
    }

    /**
     * Shows messages only while this tab is visible and AppPreferences.getLastFooterFunction()
     * returns 1; in all other cases the message is discarded.
     */
    private void showDialogIfReady(final String errorTitle, final String message) {
        if (getActivity() == null) {
            return;
        }

        if (isDetached()) {
            return;
        }


        if (!isUserVisible()) {
            // User is not looking at the tab
            return;
        }

        if (AppPreferences.getLastFooterFunction() != 1) {
            return;
        }

        if (isMainThread()) {
            showAlertDialog(errorTitle, message);
        }
        else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    if (isDetached()) {
                        return;
                    }

                    showAlertDialog(errorTitle, message);
                }
            });
        }
    }

    static boolean isMainThread() {
        Thread t = Thread.currentThread();
        Looper mainLooper = Looper.getMainLooper();
        Thread mainThread = mainLooper.getThread();

        return (t == mainThread);
    }

    /**
     * Clears all row state and starts loading again. Online, with known device settings and a
     * device that is enabled or active, it posts work on a new BackgroundHandler. The first step
     * finds the device and adds task rows. The second step loads the stored rows and requests page
     * 0; it is posted separately and skipped if taskHandler was cleared in the meantime. Every
     * other path ends in showWarning.
     */
    private void refreshContents(final String deviceId) {
        if (getActivity() == null) {
            return;
        }

        if (isDetached()) {
            return;
        }

        // Setting hiddenCount back to -1 marks the stored rows as not loaded, which showWarning
        // and publishResults test.
        hiddenCount = defaultPosition;
        programAdapter.setHideEmptyHeader(false);
        loadingView.setVisibility(View.VISIBLE);
        synchronized (visibleItems) {
            visibleItems.clear();
        }
        pendingItems.clear();
        programAdapter.notifyDataSetChanged();
        // displayedItems is cleared as well, because it may be a separate filtered list that still
        // holds old rows.
        programAdapter.displayedItems.clear();
        warningLayout.setVisibility(View.GONE);

        final DeviceSettings settings = DeviceHistory.findByDeviceId(deviceId);
        if (online) {
            if (settings != null && settings.dlnaDevice != null) {
                ServiceConfig config = app.getDeviceDetails(settings.dlnaDevice.getDeviceIdentifier());
                // A device that is neither enabled nor active gets the failure warning without any
                // request to the device.
                if (!config.isEnabled() && !config.isActive()) {
                    // Device is not available anymore, show error
                    showWarning(deviceId, getString(R.string.get_download_contents_list_failed));
                }
                else {
                    // A fresh handler replaces the old one; on the loadContents path
                    // cancelPendingTasks has already flushed the earlier one.
                    taskHandler = new BackgroundHandler("DLCFragmentTaskHandler");
                    // Active device - fetch items from device
                    taskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }

                            if (isDetached()) {
                                return;
                            }
                            SearchDeviceResult deviceResult = downloadManager.findDeviceWithRetry(settings.dlnaDevice.getUdn());
                            if (deviceResult == null) {
                                // The empty message means only the stored rows, plus the no-device
                                // banner if there are any, appear; no dialog is raised.
                                showWarning(deviceId, "");
                                return;
                            }
                            final String deviceIpAddress = deviceResult.getIpAddress();
                            final String deviceUdn = settings.dlnaDevice.getUdn();
                            synchronized (visibleItems) {
                                loadDownloadedItems(deviceId);
                            }
                            if (taskHandler == null) {
                                return;
                            }

                            taskHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) {
                                        return;
                                    }

                                    if (isDetached()) {
                                        return;
                                    }

                                    synchronized (visibleItems) {
                                        // Stored rows are loaded for the deviceId field, not the
                                        // method argument; loadContents sets both to the same
                                        // value.
                                        hiddenCount = loadItemsFromDevice(DownloadContentsFragment.this.deviceId);
                                    }
                                    if (filterSpinner.getSelectedItem().equals(getString(R.string.downloaded))) {
                                        runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                programAdapter.getFilter().filter((String) filterSpinner.getSelectedItem());
                                                programAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                    // The first page starts at offset 0, asks for pageSize rows
                                    // and passes no timestamp.
                                    loadContentsList(null, 0, pageSize, deviceIpAddress, deviceUdn, deviceId);
                                }
                            });
                        }
                    });
                }
            }
            else {
                showWarning(deviceId, getString(R.string.get_download_contents_list_failed));
            }
        }
        else {
            // Offline shows no banner or dialog, since showWarning checks online, but the stored
            // rows are still loaded and filtered.
            showWarning(deviceId, getString(R.string.export_contents_list_nocontents));
        }
    }
    /**
     * Adds rows for the queued, running or failed records (status 1 or 4) that still have a task
     * with record info; finished rows come from loadItemsFromDevice. Records are walked from the
     * last to the first.
     */
    private void loadDownloadedItems(final String deviceId) {
        // Callers hold the visibleItems lock. These rows get sortOrder 0, so deleting one from the
        // overflow menu removes it from the list.
        final ArrayList<DownloadRecord> records = downloadManager.findAllDownloadsByDevice(deviceId);

        for (int i = records.size() - 1; i >= 0; i--) {
            DownloadRecord record = records.get(i);
            DownloadTaskManager.DownloadTask task = downloadManager.findTaskById(record.id);
            if (task != null) {
                // Records whose task has no record info add no row.
                ContentInfo recordInfo = task.getRecordInfo();
                if (recordInfo != null) {
                    ChannelRef icon = new ChannelRef();
                    icon.id = record.quality;
                    icon.device = recordInfo;
                    final ProgramItem newItem = new ProgramItem();
                    newItem.content = icon;
                    newItem.downloadId = record.id;
                    newItem.downloadProgress = task.getProgress();
                    newItem.downloadState = task.getState();
                    newItem.errorMessage = task.getMessage();
                    newItem.sortOrder = 0;
                    newItem.statusCode = "";
                    visibleItems.add(newItem);
                }
            }
        }
    }
    /**
     * Appends one row per stored record and returns that count, which becomes hiddenCount. A
     * record whose id equals a pending row's downloadId reuses that row instead of building a
     * new one.
     */
    private int loadItemsFromDevice(final String deviceId) {

        // Each caller holds the visibleItems lock while this appends.
        final ArrayList<DownloadRecord> items = downloadManager.findDownloadsByDevice(deviceId);

        for (int i = items.size() - 1; i >= 0; i--) {
            DownloadRecord record = items.get(i);
            boolean found = false;
            for (int j = 0; j < pendingItems.size(); j++) {
                // A reused pending row keeps its device title, statusCode and sortOrder, so it can
                // still match the created and creating filters.
                if (record.id == pendingItems.get(j).downloadId) {
                    visibleItems.add(pendingItems.get(j));
                    found = true;
                    break;
                }
            }
            if (!found) {
                ContentInfo recordInfo = new ContentInfo();
                recordInfo.fromRecord(record);
                // Integer division: a resumePoint of 90000 gives a resume point of "90".
                recordInfo.resumePoint = String.valueOf(record.resumePoint / 1000);
                ChannelRef icon = new ChannelRef();
                icon.id = record.quality;
                icon.device = recordInfo;
                final ProgramItem newItem = new ProgramItem();
                newItem.content = icon;
                newItem.downloadId = record.id;
                newItem.sortOrder = 0;
                newItem.statusCode = "";
                visibleItems.add(newItem);
            }
        }

        // Every record is counted, reused or new, so 3 records give a hiddenCount of 3.
        return items.size();
    }

    /**
     * Sets a row's icons from its downloadState. States 1 and 2 show a cancellable progress bar, 2
     * with its current progress. State 5 shows a bar that can't be tapped, and 4 shows the
     * clickable error icon. Any other state shows the download icon, disabled when the row counts
     * as downloaded.
     */
    private void updateItemView(View view, ProgramItem thisItem) {

        boolean isTransferring = false;
        boolean isDownloaded = false;

        if (thisItem.downloadState == 1) {
            // Transfer shown with an empty progress bar
            view.findViewById(R.id.dlc_download_img).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.dlc_error_img).setClickable(false);
            view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.dlc_download_progress).setEnabled(true);
            view.findViewById(R.id.dlc_download_progress).setClickable(true);
            view.findViewById(R.id.dlc_download_progress).setVisibility(View.VISIBLE);
            ((ProgressBar)view.findViewById(R.id.dlc_download_progress)).setProgress(0);
            isTransferring = true;

        } else if (thisItem.downloadState == 2) {
            // Transfer shown with its current progress
            view.findViewById(R.id.dlc_download_img).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.dlc_error_img).setClickable(false);
            view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.dlc_download_progress).setEnabled(true);
            view.findViewById(R.id.dlc_download_progress).setClickable(true);
            view.findViewById(R.id.dlc_download_progress).setVisibility(View.VISIBLE);

            int progress = thisItem.downloadProgress;
            ((ProgressBar)view.findViewById(R.id.dlc_download_progress)).setProgress(progress);
            isTransferring = true;

        } else if (thisItem.downloadState == 5) {
            // Progress bar shown but not cancellable
            view.findViewById(R.id.dlc_download_img).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.dlc_error_img).setClickable(false);
            view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.dlc_download_progress).setClickable(false);
            view.findViewById(R.id.dlc_download_progress).setEnabled(false);
            view.findViewById(R.id.dlc_download_progress).setVisibility(View.VISIBLE);
            isTransferring = true;

        } else if (thisItem.downloadState == 4) {
            // Error indicator
            view.findViewById(R.id.dlc_download_img).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.dlc_error_img).setClickable(true);
            view.findViewById(R.id.dlc_error_img).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dlc_download_progress).setClickable(false);
            view.findViewById(R.id.dlc_download_progress).setVisibility(View.INVISIBLE);
            ((ProgressBar)view.findViewById(R.id.dlc_download_progress)).setProgress(0);

        } else {
            // State 6, set after the error icon is tapped, skips the record lookup, so the row
            // offers download again even if a finished record still exists.
            boolean completed = (thisItem.downloadState == 3);
            if (!completed && thisItem.downloadState != 6) {
                // Fall back to the stored download record
                DownloadRecord record = downloadManager.getDownloadRecord(thisItem.downloadId);
                completed = (record != null && record.dlcStatus == 2);
            }

            if (completed) {
                view.findViewById(R.id.dlc_download_img).setEnabled(false);
                view.findViewById(R.id.dlc_download_img).setVisibility(View.VISIBLE);
                view.findViewById(R.id.dlc_error_img).setClickable(false);
                view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.dlc_download_progress).setClickable(false);
                view.findViewById(R.id.dlc_download_progress).setVisibility(View.INVISIBLE);
                ((ProgressBar)view.findViewById(R.id.dlc_download_progress)).setProgress(0);
                isDownloaded = true;
            } else {
                view.findViewById(R.id.dlc_download_img).setEnabled(true);
                view.findViewById(R.id.dlc_download_img).setClickable(true);
                view.findViewById(R.id.dlc_download_img).setVisibility(View.VISIBLE);
                view.findViewById(R.id.dlc_error_img).setClickable(false);
                view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.dlc_download_progress).setClickable(false);
                view.findViewById(R.id.dlc_download_progress).setVisibility(View.INVISIBLE);
                ((ProgressBar)view.findViewById(R.id.dlc_download_progress)).setProgress(0);
            }
        }

        // Status label is left empty while a transfer is shown
        if (isTransferring)
            ((TextView) view.findViewById(R.id.dlc_program_stat)).setText("");
        else if (isDownloaded)
            ((TextView) view.findViewById(R.id.dlc_program_stat)).setText(R.string.downloaded);
        else if (thisItem.statusCode.equals("1"))
            ((TextView) view.findViewById(R.id.dlc_program_stat)).setText(R.string.creating);
        else if (thisItem.statusCode.equals("2"))
            ((TextView) view.findViewById(R.id.dlc_program_stat)).setText(R.string.created);
        else
            ((TextView) view.findViewById(R.id.dlc_program_stat)).setText("");
    }

    /**
     * Passes only strictly after the window ends: with lastClickTime 1000, a tap at 1500 is
     * ignored and one at 1501 is accepted.
     */
    private boolean canHandleClick() {
        return (System.currentTimeMillis() > lastClickTime + clickTimeoutMillis);
    }

    // Asks twice before starting a copy-once download
    private void showCopyOnceDialog(final View view, final Runnable action) {
        if (getActivity() == null) {
            return;
        }

        if (isDetached()) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (isDetached()) {
                    return;
                }

                // Both dialog fields are cleared when the user answers, so a later download can
                // prompt again; while one is set, a second prompt is not shown.
                if (copyOnceDialog != null) {
                    // A dialog is already showing
                    return;
                }

                copyOnceDialog = new OkCancelDialog(getActivity(), getString(R.string.alert_download_copyonce_content), new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onPositive() {
                        if (getActivity() == null) {
                            return;
                        }

                        if (isDetached()) {
                            return;
                        }

                        copyOnceDialog = null;
                        confirmCopyDialog = new OkCancelDialog(getActivity(), getString(R.string.alert_confirm_download_copyonce_content), new OkCancelDialog.OkCancelListener() {
                            @Override
                            public void onPositive() {
                                confirmCopyDialog = null;
                                action.run();
                            }

                            @Override
                            public void onNegative() {
                                // Declining re-enables the download button that was made
                                // unclickable before the takeout check.
                                view.setClickable(true);
                                confirmCopyDialog = null;
                            }
                        });
                        confirmCopyDialog.show();
                    }

                    @Override
                    public void onNegative() {
                        view.setClickable(true);
                        copyOnceDialog = null;
                    }
                });
                copyOnceDialog.show();
            }
        });
    }

    /**
     * Flushes queued handler work and nulls taskHandler, which the background steps check before
     * posting further pages. The page request in flight is also cancelled.
     */
    private void cancelPendingTasks() {
        if (taskHandler != null) {
            taskHandler.flushPending();
            taskHandler = null;
        }
        if (contentsRequest != null) {
            contentsRequest.requestCancel();
            contentsRequest = null;
        }
    }

    /**
     * Only created and creating are filtered again, because both exclude rows with a downloadId
     * and the row has just received one.
     */
    private void applyCurrentFilter() {
        final String selected = (String) filterSpinner.getSelectedItem();
        if (selected.equals(getString(R.string.created)) || selected.equals(getString(R.string.creating))) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    if (isDetached()) {
                        return;
                    }
                    programAdapter.getFilter().filter(selected);
                    programAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Entry point for the host and for reloads. It marks the tab visible, registers both listeners
     * and stores the device. Offline, it saves this screen as the last offline screen in
     * preferences, and a JSON failure is only printed. Only when reload is true does it cancel
     * pending work and refresh.
     */
    public void loadContents(boolean onlineMode, String srcDevice, boolean reload) {
        userVisible = true;
        online = onlineMode;

        downloadManager.addTaskListener(downloadListener);
        transactionMonitor.addListener(contentsListener);

        deviceId = srcDevice;
        if (!online) {
            try {
                JSONObject rsrc = new JSONObject();
                rsrc.put("item", "dev_menu_export_content_list");
                rsrc.put("deviceId16", srcDevice);

                AppPreferences.setOfflineLastOneScreen(rsrc.toString());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (reload) {
            cancelPendingTasks();
            refreshContents(deviceId);
        }
    }


    /**
     * Restarts polling with a fresh RefreshTask and a cleared sent flag, so analytics is reported
     * again for the new cycle.
     */
    @Override
    public void resumePolling()
    {
        cancelPolling();
        setSent(false);
        setPollTask(new RefreshTask());
        schedulePolling();
    }

    public boolean isUserVisible() {
        return userVisible;
    }

    /**
     * Reloads when actions were flagged while the tab was visible, then restarts polling either
     * way.
     */
    @Override
    public void onLeave() {
        super.onLeave();
        if (isUserVisible() && hasActionFlags()) {
            clearActionFlags();
            loadContents(online, deviceId, true);
        }

        resumePolling();
    }

    /**
     * Asks the host for a download request of type 2 when the device is playable, else type 1,
     * with an empty media id.
     */
    @Override
    public void onResumeFragment() {
        int type = ForDigaApplication.getInstance().getDeviceDetails(deviceId).isPlayable() ? 2 : 1;
        hostCallback.onDownloadRequested(deviceId, type, "");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DownloadContentsFragment.DownloadContentsListener) {
            hostCallback = (DownloadContentsFragment.DownloadContentsListener) activity;
        }
    }

    /**
     * Reads the arguments, falling back to an empty device id and online when they are absent. It
     * then takes the singleton managers and creates both row lists and a BackgroundHandler. After
     * that it builds the spinner, list, warning banner and swipe refresh, registers an action and
     * prepares polling.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_contents, container, false);

        Bundle arguments = getArguments();
        if (arguments != null) {
            deviceId = arguments.getString("DEVICEID16");
            online = arguments.getBoolean("ONLINE");
        }
        else {
            deviceId = "";
            online = true;
        }

        app = ForDigaApplication.getInstance();

        dlnaController = DlnaManager.getInstance();
        downloadManager = DownloadTaskManager.getInstance();
        contentsLoader = RequestManager.getInstance();
        deviceSearcher = RendererManager.getInstance();
        transactionMonitor = TransactionMonitor.getInstance();

        taskHandler = new BackgroundHandler("DLCFragmentTaskHandler");

        visibleItems = new ArrayList<ProgramItem>();
        pendingItems = new ArrayList<ProgramItem>();

        filterSpinner = (Spinner) view.findViewById(R.id.dlc_filter_spinner);
        // The labels in R.array.dlc_filter must equal the filter_all, created, creating and
        // downloaded strings, because the filter and the empty text compare against them.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.dlc_filter, R.layout.layout_sort_spinner_item);
        adapter.setDropDownViewResource(R.layout.layout_sort_spinner_dropdown_item);
        filterSpinner.setAdapter(adapter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                final String selectedItem = (String) filterSpinner.getSelectedItem();
                programAdapter.getFilter().filter(selectedItem);
                if (isUserVisible() && isPollingActive()) {
                    resumePolling();
                }

                // The selected index is saved so the next onCreateView restores it through
                // setSelection.
                AppPreferences.setFilterType(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        view.findViewById(R.id.dlc_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterSpinner.performClick();
            }
        });
        filterSpinner.setSelection(AppPreferences.getFilterType());

        programList = (RecyclerView)view.findViewById(R.id.dlc_program_list);
        noContentsText = (TextView)view.findViewById(R.id.dlc_program_list_nocontents);
        programAdapter = new ProgramListAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        programList.setLayoutManager(layoutManager);
        programList.setAdapter(programAdapter);
        programList.addItemDecoration(new android.support.v7.widget.DividerItemDecoration(programList.getContext(), new LinearLayoutManager(getActivity()).getOrientation()));
        ((android.support.v7.widget.SimpleItemAnimator) programList.getItemAnimator()).setSupportsChangeAnimations(false);
        // Records the first visible row when a drag starts and switches the host's header and
        // footer once it has moved by more than one row. From 5 to 7 counts as forward, while 5 to
        // 6 does nothing until the next move.
        programList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            private boolean dragging = false;
            private int lastPosition = -1;

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                dragging = (newState == RecyclerView.SCROLL_STATE_DRAGGING);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                LinearLayoutManager manager = (LinearLayoutManager)view.getLayoutManager();
                int firstVisiblePosition = manager.findFirstVisibleItemPosition();

                if (dragging) {
                    lastPosition = firstVisiblePosition;
                    dragging = false;
                }

                if (lastPosition != -1 && ((firstVisiblePosition > lastPosition) ? firstVisiblePosition > (lastPosition + 1) : firstVisiblePosition < (lastPosition - 1))) {
                    if (lastPosition > firstVisiblePosition) {
                        // Scrolled back: show header and footer
                        listener.setViewVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
                        listener.setViewVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
                    }
                    else if (lastPosition < firstVisiblePosition) {
                        // Scrolled forward: hide header and footer
                        listener.setViewVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, false);
                        listener.setElementHidden(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
                    }
                    lastPosition = firstVisiblePosition;
                }
            }
        });
        // An initial pass with the all filter runs before any rows exist, so the empty text and
        // loading indicator show at once.
        programAdapter.getFilter().filter(getString(R.string.filter_all));

        loadingView = view.findViewById(R.id.loading_progress);

        warningText = (TextView) view.findViewById(R.id.dlc_warning_message);
        warningLayout = (RelativeLayout) view.findViewById(R.id.dlc_warning);
        warningLayout.setVisibility(View.GONE);

        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setColorSchemeResources(R.color.menu_blue1);
        // The pull spinner is stopped at once and loadingView shows the reload instead. A crawl
        // for the device is started before the reload.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                CrawlManager.getInstance().start(deviceId);
                loadContents(online, deviceId, true);
            }
        });

        swipeRefresh.setEnabled(online);
        viewCreated = true;

        registerAction(4198409);

        // Polling is prepared here but scheduled now only if the fragment is already visible;
        // otherwise setUserVisibleHint resumes it later.
        scheduleRefresh();
        if(getUserVisibleHint())
        {
            schedulePolling();
        }
        return view;
    }

    /**
     * Stops background paging, resets polling and unregisters both listeners, so no further
     * updates reach the detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        cancelPendingTasks();

        resetPolling();

        if (downloadManager != null) {
            downloadManager.removeTaskListener(downloadListener);
        }

        if (transactionMonitor != null) {
            transactionMonitor.removeListener(contentsListener);
        }
    }

    /**
     * A visible fragment whose view exists reloads on start when actions were flagged.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (isUserVisible() && viewCreated) {
            if (hasActionFlags()) {
                clearActionFlags();
                loadContents(online, deviceId, true);
            }
        }
    }

    /**
     * Calls Spinner's protected onDetachedFromWindow through reflection, printing any failure. It
     * then cancels each open dialog and clears its field. The clearing matters because copyDialog
     * and copyOnceDialog block new dialogs while they are set.
     */
    @Override
    public void onStop()
    {
        if (filterSpinner != null) {
            try {
                Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
                method.setAccessible(true);
                method.invoke(filterSpinner);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (overflowMenuDialog != null) {
            overflowMenuDialog.cancel();
            overflowMenuDialog = null;
        }
        if (copyDialog != null) {
            copyDialog.cancel();
            copyDialog = null;
        }
        if (copyOnceDialog != null) {
            copyOnceDialog.cancel();
            copyOnceDialog = null;
        }
        if (confirmCopyDialog != null) {
            confirmCopyDialog.cancel();
            confirmCopyDialog = null;
        }
        super.onStop();
    }

    /**
     * Tracks tab visibility. Becoming visible with flagged actions reloads the list. Polling
     * resumes while visible, if it is active, and is cancelled while hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        userVisible = isVisibleToUser;
        if (isUserVisible() && viewCreated) {
            if (hasActionFlags()) {
                clearActionFlags();
                loadContents(online, deviceId, true);
            }
        }
        if (userVisible) {
            if (isPollingActive()) {
                resumePolling();
            }
        } else {
            cancelPolling();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Both callbacks are empty; loadContents adds this listener and onDetach removes it.
     */
    TransactionMonitor.TransactionListener contentsListener = new TransactionMonitor.TransactionListener() {

        @Override
        public void onTransactionsUpdated(ArrayList<TransactionMonitor.TransactionUpdate> updates) {

        }

        @Override
        public void onTransactionCleared(String tran) {

        }
    };
}
