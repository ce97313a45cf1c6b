/*
 * Shows one device's play history as a list that mixes entries from the server with local
 * downloads, ordered by last play time. loadPlayHistory fetches the server list, merges it with
 * the download manager's records into the shared items list, and PlayHistoryAdapter binds each
 * HistoryEntry to a row. Taps, long presses and touches on a row go to the host activity through
 * PlayHistoryListener. Deleting a server entry calls the server, while deleting a download sets
 * its last play time to zero so later loads skip it. onCreateView must run before refresh or any
 * adapter callback, because it creates the list, the adapter, the views and the managers they use.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.download.DownloadRecord;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.PlayHistoryItem;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.model2.EventRecord;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.CrawlManager;
import com.zennolor.ap.hebd.ford.ui.utility.HtmlDialogBuilder;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.OkCancelDialog;
import com.zennolor.dokodemodiga.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class PlayHistoryFragment extends BaseFragment
{
    /**
     * A row can be played only when its pairingStatus equals this value. addDownloadItem sets "0"
     * on every download row, so downloads always pass this check.
     */
    private final String defaultCode = "0";

    /**
     * These manager references are fetched from singletons in onCreateView and stay null until
     * then. Code that uses them assumes the view has been created.
     */
    private ForDigaApplication app = null;
    private DlnaManager dlnaManager = null;
    private DownloadTaskManager downloadManager = null;
    private RendererManager serviceManager = null;
    private RequestManager playHistoryApi = null;
    private TransactionMonitor transactionMonitor = null;
    private JsonParams streamHolder = null;

    private TextView emptyView = null;
    private RecyclerView recyclerView = null;
    private PlayHistoryAdapter adapter = null;
    private AlertDialog alertDialog = null;
    private SwipeRefreshLayout refreshLayout = null;

    /**
     * Backing list shared by the adapter and loadPlayHistory. Rows are read by adapter position,
     * so every add or remove must be followed by the matching notify call on the adapter.
     */
    private ArrayList<HistoryEntry> items = null;
    /**
     * Set by setUserVisibleHint and forced to true by refresh. It gates showAlertOnUiThread and
     * the reloads in onStart, setUserVisibleHint and onLeave.
     */
    private boolean visibleToUser = false;
    /**
     * refresh reloads when this is true even if showLoadingProgress is false, and clears it after
     * the load starts.
     */
    private boolean reloadPending = false;
    /**
     * Time in milliseconds of the last accepted click. Every row and button shares it, so a quick
     * tap on a different row is filtered too.
     */
    private long lastClickTime = 0;

    /**
     * Comes from the "DEVICEID16" argument written by newInstance, and is an empty string when
     * there are no arguments.
     */
    private String deviceId = null;
    /**
     * The last isDeviceHistory value given to refresh. The refreshes started by lifecycle hooks
     * and by swipe pass it back in.
     */
    private boolean showPlayHistory = true;

    /**
     * Overlay shown while a history load or a server delete is running. Each callback branch sets
     * it back to INVISIBLE.
     */
    private FrameLayout loadingView = null;

    /**
     * The latest dialog opened from a row: either the submenu or the delete confirmation. The
     * submenu buttons call cancel on whatever this holds when they are clicked, and onStop cancels
     * it.
     */
    private AlertDialog activeDialog = null;
    /**
     * Size in dip applied to the delete confirmation's message and buttons.
     */
    private float textSize = 14.0f;
    /**
     * onStop cancels these and resets them to null.
     */
    private OkCancelDialog firstProgress = null;
    private OkCancelDialog secondProgress = null;
    /**
     * Set at the end of onCreateView. The lifecycle reload checks use it so that no load starts
     * before the views and the list exist.
     */
    private boolean viewCreated = false;

    /**
     * The host activity, set in onAttach when it implements PlayHistoryListener. Row handlers and
     * onResumeFragment call it directly, so the host must implement the interface.
     */
    private PlayHistoryListener historyListener = null;

    //JSON keys and values of the server responses
    private final String KEY_STATUS = "status";
    private final String KEY_ERROR_CODE = "error_code";
    private final String KEY_ERROR_MSG = "error_msg";
    private final String KEY_TRAN_ID = "tranId";
    private final String KEY_JOB = "job";
    private final String KEY_RECORD = "record";
    private final String KEY_RESULT = "result";
    private final String VALUE_OK = "OK";
    private final String VALUE_NG = "NG";
    private final String CODE_NOT_PAIRED = "090";
    private final String KEY_PROGRESS = "progress";
    private final String VALUE_PROGRESS_START = "0%";
    private final String VALUE_PROGRESS_END = "100%";

    /**
     * Registered with the transaction monitor on each refresh call and removed in onDetach.
     */
    private TransactionMonitor.TransactionListener stateListener = new TransactionMonitor.TransactionListener()
    {
        @Override
        public void onTransactionCleared(String tranId)
        {
        }

        @Override
        public void onTransactionsUpdated(ArrayList<TransactionMonitor.TransactionUpdate> transactions)
        {
        }
    };

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The listener is kept only when the host implements the interface; otherwise
        // historyListener stays null.
        if (activity instanceof PlayHistoryListener)
        {
            historyListener = (PlayHistoryListener)activity;
        }
    }

    /**
     * One list row. For a server entry, programId holds the history id used for deletion and
     * downloadId is 0. For a download, programId is null and downloadId is the record id.
     * isDownload selects the play and delete paths, and downloadId == 0 selects the detail path.
     */
    private class HistoryEntry
    {
        PlayHistoryItem program;
        String programId;
        int downloadId;
        boolean isDownload;
    }

    /**
     * Reuses the watch-later cell layout and hides its progress, status and download sections when
     * the holder is created.
     */
    private class ProgramViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleText;
        ImageView overflowButton;
        ImageView detailButton;
        TextView extraInfoText;
        View rowLayout;

        public ProgramViewHolder(View view)
        {
            super(view);
            titleText = (TextView)view.findViewById(R.id.wal_text_title);

            overflowButton = (ImageView)view.findViewById(R.id.wal_overflow_img);
            detailButton = (ImageView)view.findViewById(R.id.wal_detail_img);

            extraInfoText = (TextView)view.findViewById(R.id.wal_program_extrainfo);
            rowLayout = view.findViewById(R.id.linearLayout);
            view.findViewById(R.id.wal_progressLayout).setVisibility(View.GONE);
            view.findViewById(R.id.wal_program_st).setVisibility(View.GONE);
            view.findViewById(R.id.wal_download_Layout).setVisibility(View.GONE);
        }
    }

    /**
     * Looks for a local download of the given content on the device. It tries each non-null
     * channel id from the device's ServiceConfig in order, with type argument 2, and returns the
     * first non-zero id. It returns 0 when the device is neither enabled nor active, or when no
     * channel matches. A device that is enabled or active is searched, since the early return
     * needs both flags to be false.
     */
    private int checkResponseItems(ContentInfo contentInfo, String deviceId)
    {
        int dcId = 0;
        ServiceConfig details = app.getDeviceDetails(deviceId);
        if (!details.isEnabled() && !details.isActive())
            return 0;

        for (int i = 0; i < details.channels.size(); i++)
        {
            String id = details.channels.get(i).id;
            if (id == null)
                continue;
            dcId = downloadManager.queryDownloadIdByRecord(contentInfo, id, 2);
            // The first match wins, so a lower channel index takes priority when several channels
            // would match.
            if (dcId != 0)
                break;

        }
        return dcId;
    }


    /**
     * Reads the outer items list directly. items must be created before the adapter is attached,
     * and onCreateView does this in that order.
     */
    private class PlayHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {

        private LayoutInflater inflater;

        public PlayHistoryAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The row is inflated against the parent for its layout params but not attached,
            // because RecyclerView attaches it itself.
            return new ProgramViewHolder(inflater.inflate(R.layout.wal_list_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // The cast holds because onCreateViewHolder only creates ProgramViewHolder. The entry
            // is captured, not the position, so later handlers act on this entry and find its
            // current index with indexOf.
            final ProgramViewHolder viewHolder = (ProgramViewHolder)holder;
            final HistoryEntry entry = items.get(position);

            viewHolder.titleText.setText(entry.program.title);

            // Opens a submenu dialog for this entry, anchored at the bottom of the window.
            viewHolder.overflowButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!canClick())
                        return;
                    lastClickTime = System.currentTimeMillis();

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View submenu = inflater.inflate(R.layout.playhistory_list_submenu, null);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setView(submenu);
                    // show() returns the dialog. It is stored so the submenu buttons can close it
                    // and onStop can cancel it.
                    activeDialog = dialogBuilder.show();

                    TextView dialogTitle = (TextView)submenu.findViewById(R.id.program_title);
                    dialogTitle.setText(entry.program.title);

                    View playButton = submenu.findViewById(R.id.overflow_play_top);
                    playButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            activeDialog.cancel();
                            // Same play path as a row tap, except that the resume position is
                            // reset first.
                            if (entry.program.pairingStatus.equals(defaultCode))
                            {
                                int dcId = 0;
                                JsonParams streamInfo = null;
                                // A server entry passes a JsonParams built from its content's
                                // string form, and dcId stays 0. A download passes a null stream
                                // and its own download id.
                                if (!entry.isDownload)
                                    streamInfo = new JsonParams(entry.program.content.toString());
                                else
                                    dcId = entry.downloadId;

                                // Resetting both positions to "0" makes playback from the submenu
                                // start from the beginning, while a row tap keeps the stored
                                // resume point. The change is made on the entry itself, so later
                                // taps also start at 0 until the list reloads.
                                entry.program.position = "0";
                                entry.program.content.resumePoint = "0";

                                // resolve the download id from the content's device
                                if (dcId == 0)
                                    dcId = checkResponseItems(entry.program.content, entry.program.content.deviceId16);

                                // For a server entry, dcId is 0 before the lookup, so a matching
                                // local download on any channel of the content's device is used
                                // when one exists. If none exists, 0 is passed.
                                historyListener.startPlayback(entry.program.content, streamInfo, dcId);
                            }
                            else
                            {
                                // The alert appears only if the fragment is visible and the last
                                // footer function is 1, as checked in showAlertOnUiThread.
                                showAlertOnUiThread(null, getString(R.string.error_pairing_expired_for_play));
                            }
                        }
                    });

                    View addWalButton = submenu.findViewById(R.id.overflow_add_wal);
                    addWalButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            activeDialog.dismiss();
                            addWatchLaterItem(entry.program.content);
                        }
                    });
                    addWalButton.setVisibility(View.GONE);

                    View deleteButton = submenu.findViewById(R.id.overflow_delete);
                    deleteButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View arg)
                        {
                            // The submenu is closed before the confirmation opens. activeDialog is
                            // then reassigned to the confirmation below.
                            activeDialog.cancel();

                            final AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(getActivity());
                            deleteBuilder.setIcon(android.R.drawable.ic_dialog_alert);

                            deleteBuilder.setMessage(getString(R.string.delete_play_history_list_q));

                            deleteBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Download rows are never deleted on the server. Setting
                                    // lastPlayTime to 0 makes loadPlayHistory skip the record on
                                    // every later reload.
                                    if (entry.isDownload)
                                    {
                                        downloadManager.updateLastPlayTime(entry.downloadId, 0);
                                        // The index is looked up again because removals may have
                                        // shifted positions since binding. It is -1 when a reload
                                        // has already replaced the list, and then nothing is
                                        // removed.
                                        int index = items.indexOf(entry);
                                        if (index >= 0)
                                        {
                                            items.remove(index);
                                            adapter.notifyItemRemoved(index);
                                        }

                                        // The last row was removed, so the empty message replaces
                                        // the list.
                                        if (items.size() == 0)
                                        {
                                            emptyView.setVisibility(View.VISIBLE);
                                            recyclerView.setVisibility(View.GONE);
                                        }
                                    }
                                    else
                                    {
                                        // The overlay stays up until the server answers. The row
                                        // is removed only when status is 1. Otherwise the server's
                                        // message is shown, or the default failure text when that
                                        // message is null.
                                        loadingView.setVisibility(View.VISIBLE);
                                        playHistoryApi.deleteHistory(entry.programId, new RequestManager.ErrorCallback2()
                                        {
                                            @Override
                                            public void onResult(int status, String errorCode, String apiErrorMessage)
                                            {
                                                loadingView.setVisibility(View.INVISIBLE);
                                                if (status == 1)
                                                {
                                                    int index = items.indexOf(entry);
                                                    if (index >= 0)
                                                    {
                                                        items.remove(index);
                                                        adapter.notifyItemRemoved(index);
                                                    }
                                                }
                                                else
                                                {
                                                    String toastMessage = apiErrorMessage != null ? apiErrorMessage
                                                            : getString(R.string.delete_playhistory_list_failed);
                                                    showAlertOnUiThread(null, toastMessage);
                                                }
                                                // This check runs after a failure too. It is
                                                // harmless there, because a failed delete leaves the
                                                // list size unchanged.
                                                if (items.size() == 0)
                                                {
                                                    emptyView.setVisibility(View.VISIBLE);
                                                    recyclerView.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                        // The confirmation is cancelled right away, and the delete
                                        // callback runs later.
                                        dialog.cancel();
                                    }
                                }
                            });

                            deleteBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dlg, int w)
                                {
                                    dlg.cancel();
                                }
                            });
                            // activeDialog now refers to the confirmation, so onStop cancels it
                            // instead of the already closed submenu.
                            activeDialog = deleteBuilder.show();

                            // apply the text size to the message and buttons
                            TextView tv = (TextView)activeDialog.findViewById(android.R.id.message);
                            // The message and buttons can only be found after show(), which builds
                            // the dialog's content. Before that, findViewById and getButton would
                            // return null.
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

                            activeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                    textSize);
                            activeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                    textSize);
                        }
                    });

                    View cancelButton = submenu.findViewById(R.id.overflow_cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            activeDialog.cancel();
                        }
                    });

                    // The window attributes are changed after show(), on the live window, so the
                    // submenu sits at the bottom of the screen.
                    WindowManager.LayoutParams params = activeDialog.getWindow().getAttributes();
                    params.gravity = Gravity.BOTTOM;
                    activeDialog.getWindow().setAttributes(params);
                }
            });

            viewHolder.detailButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!canClick())
                        return;
                    lastClickTime = System.currentTimeMillis();

                    // Details are available only for server entries. Downloads get an alert and
                    // the grey icon set below.
                    if (entry.downloadId == 0)
                    {
                        EventRecord record = EventRecord.fromListing(entry.program);
                        historyListener.openProgramDetail(record);
                    }
                    else
                    {
                        showAlertOnUiThread(null, getString(R.string.dlc_content_show_detail));
                    }
                }
            });

            // The icon is set on every bind because holders are recycled between server rows and
            // download rows.
            Drawable detailIcon = ContextCompat.getDrawable(getActivity(),
                    entry.downloadId == 0 ? R.drawable.lbtn_detail : R.drawable.lbtn_detail_g);

            viewHolder.detailButton.setImageDrawable(detailIcon);
            viewHolder.detailButton.setEnabled(true);
            // startTime is parsed to milliseconds and formatted with the pattern from
            // wal_date_format. duration is divided by 60 with integer division, so "5430" gives
            // 90. parseInt throws if duration is not an integer string.
            long startTime = AppUtils.parseTimestampMillis(entry.program.startTime);
            SimpleDateFormat dateFormat = AppUtils.createTokyoDateFormat(getString(R.string.wal_date_format));
            int minutes = Integer.parseInt(entry.program.duration) / 60;
            String extraInfo = getString(R.string.wal_duration_format_m, minutes);
            viewHolder.extraInfoText.setText(dateFormat.format(new Date(startTime)) + extraInfo);
            // A row tap plays from the stored resume point. It uses the same stream and download
            // id rules as the submenu's play button.
            viewHolder.rowLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!canClick())
                        return;
                    lastClickTime = System.currentTimeMillis();

                    // start play history
                    if (entry.program.pairingStatus.equals(defaultCode))
                    {
                        int dcId = 0;
                        JsonParams streamInfo = null;
                        if (!entry.isDownload)
                            streamInfo = new JsonParams(entry.program.content.toString());
                        else
                            dcId = entry.downloadId;

                        // resolve the download id from the content's device
                        if (dcId == 0)
                            dcId = checkResponseItems(entry.program.content, entry.program.content.deviceId16);

                        historyListener.startPlayback(entry.program.content, streamInfo, dcId);
                    }
                    else
                    {
                        showAlertOnUiThread(null, getString(R.string.error_pairing_expired_for_play));
                    }
                }
            });
            // With content present, pull-to-refresh is turned off and the content goes to the
            // host. The method returns false so the long press is not consumed. Without content,
            // it returns true and consumes the press without doing anything.
            viewHolder.rowLayout.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    if (entry.program.content != null)
                    {
                        // disable the pull to refresh when the drag starts
                        refreshLayout.setEnabled(false);
                        historyListener.onContentInfoSelected(entry.program.content);
                        return false;
                    }
                    return true;
                }
            });
            // Each touch on a row with content is forwarded to the host, and the host's result
            // decides whether the row consumes the event. Rows without content never consume
            // touches.
            viewHolder.rowLayout.setOnTouchListener(new View.OnTouchListener()
            {

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    boolean draggable = false;
                    if (entry.program.content != null)
                    {
                        draggable = historyListener.handleTouchEvent(event);

                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            // need to manually deselect the view on a drag end by the user
                            v.setPressed(false);
                        }

                        return draggable;
                    }
                    return draggable;
                }
            });
        }


    }


    /**
     * Wraps a server history item as a row. For the ctrlType flag change, "7" becomes 7 & ~2 = 5,
     * saved as "5", and "2" becomes "0". Integer.valueOf throws if ctrlType is not an integer
     * string.
     */
    private void addProgramItem(PlayHistoryItem program)
    {
        HistoryEntry entry = new HistoryEntry();
        // clear the 0x2 flag of the content
        if (program.content.drag != null)
        {
            int flags = Integer.valueOf(program.content.drag.ctrlType) & ~2;
            program.content.drag.ctrlType = String.valueOf(flags);
        }
        entry.program = program;
        entry.isDownload = false;
        entry.programId = program.historyId;
        entry.downloadId = 0;
        items.add(entry);
    }

    /**
     * Turns a DownloadRecord into a PlayHistoryItem so downloads render through the same row code.
     * The null historyId marks it as having no server entry to delete.
     */
    private void addDownloadItem(DownloadRecord record)
    {
        HistoryEntry entry = new HistoryEntry();

        PlayHistoryItem item = new PlayHistoryItem();
        item.historyId = null;
        item.deviceId = record.deviceId16;
        item.pairingStatus = "0";
        // Times are stored through formatIsoTimestamp. loadPlayHistory converts a download's
        // lastPlayTime the same way before comparing it with server play times.
        item.startTime = AppUtils.formatIsoTimestamp(record.startTime);
        item.title = record.title;
        item.duration = String.valueOf(record.duration);
        item.position = String.valueOf(record.resumePoint);
        item.playedTime = AppUtils.formatIsoTimestamp(record.lastPlayTime);

        ContentInfo contInfo = new ContentInfo();
        contInfo.fromRecord(record);
        // The content position is the item position divided by 1000 with integer division. For
        // example, a resumePoint of 125400 gives "125400" on the item and "125" on the content.
        contInfo.resumePoint = String.valueOf(record.resumePoint / 1000);
        item.content = contInfo;

        entry.program = item;
        entry.isDownload = true;
        entry.programId = null;
        entry.downloadId = record.id;
        items.add(entry);
    }

    /**
     * Sends the content to the watch-later list. Source type "rec" maps to "0" and "channel" maps
     * to "1"; any other type returns without a request. A loading dialog covers the request until
     * the response arrives. Then one of these is shown: the server's watchlater_msg on OK, the
     * server's error_msg on failure, or the default failure text.
     */
    private void addWatchLaterItem(ContentInfo contentInfo)
    {
        String type;
        if (contentInfo.contentSourceType.equals("rec"))
            type = "0";
        else if (contentInfo.contentSourceType.equals("channel"))
            type = "1";
        else
            return;

        final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.show();

        // resumePoint must be an integer string, or parseInt throws before any request is sent. A
        // negative value such as "-5" is sent as 0.
        int duration = Integer.parseInt(contentInfo.resumePoint);
        if (duration < 0)
            duration = 0;

        playHistoryApi.addWatchLater(type, contentInfo.requestId, contentInfo.title, duration, contentInfo.deviceId16,
                new RequestManager.JsonCallback()
                {
                    @Override
                    public void onResponse(int status, JSONObject response)
                    {
                        loadingDialog.dismiss();

                        String alertMessage = null;
                        String title = null;

                        try
                        {
                            if (status == 1)
                            {
                                String resultValue = response.getString(KEY_STATUS);
                                if (resultValue.equals(VALUE_OK))
                                {
                                    if (response.has("watchlater_msg"))
                                    {
                                        alertMessage = response.getString("watchlater_msg");
                                    }
                                }
                                else
                                {
                                    // If error_code is missing, getString throws JSONException.
                                    // That ends in the catch block, so the default failure text is
                                    // shown instead of error_msg.
                                    response.getString(KEY_ERROR_CODE);
                                    alertMessage = response.getString(KEY_ERROR_MSG);
                                    if (alertMessage == null || alertMessage.isEmpty())
                                    {
                                        alertMessage = getString(R.string.add_watch_later_failed);
                                    }
                                }
                            }
                            else
                            {
                                alertMessage = getString(R.string.add_watch_later_failed);
                            }
                        }
                        catch (Exception e)
                        {
                            alertMessage = getString(R.string.add_watch_later_failed);
                        }

                        // On OK without watchlater_msg, alertMessage stays null and no dialog is
                        // shown.
                        if (alertMessage != null)
                        {
                            showAlert(title, alertMessage);
                        }

                    }
                });
    }

    /**
     * Shows at most one alert at a time. While alertDialog is non-null, new messages are dropped.
     * The dialog cannot be cancelled by the user, so only its OK action or onStop clears the field
     * and allows the next alert.
     */
    private void showAlert(String title, String message)
    {
        if (alertDialog == null)
        {
            HtmlDialogBuilder builder = new HtmlDialogBuilder(getActivity());
            builder.setHtmlContent(title, message);

            builder.setCancelable(false);
            builder.setPositiveAction(getResources().getString(R.string.ok), new Runnable()
            {
                @Override
                public void run()
                {
                    alertDialog = null;
                }
            });

            alertDialog = (AlertDialog)builder.create();
            alertDialog.show();
        }
    }

    /**
     * Drops the message unless the fragment is visible and AppPreferences.getLastFooterFunction()
     * returns 1. Calls from other threads are posted to the activity's UI thread, because dialogs
     * must be built on the main thread.
     */
    private void showAlertOnUiThread(final String str, final String det)
    {
        if (!isVisibleToUser())
            return;
        if (AppPreferences.getLastFooterFunction() != 1)
            return;

        if (isMainThread())
        {
            showAlert(str, det);
        }
        else
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showAlert(str, det);
                }
            });
        }
    }

    static boolean isMainThread()
    {
        // True only on the thread that owns the main looper.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Factory method to get an instance of the fragment bound to a device id
     *
     * @param deviceId - The device id
     * @return - The Play History Fragment
     */
    public static PlayHistoryFragment newInstance(String deviceId)
    {
        Bundle data = new Bundle();
        // The key must match the one read in onCreateView.
        data.putString("DEVICEID16", deviceId);

        PlayHistoryFragment fragment = new PlayHistoryFragment();
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Reloads the whole list. The history request runs with this fragment's device id, and the
     * overlay is hidden in each of the three result branches: transport failure, server OK, and
     * server non-OK.
     */
    private void loadPlayHistory()
    {
        loadingView.setVisibility(View.VISIBLE);
        RequestManager playhistApi = RequestManager.getInstance();

        playhistApi.startHistoryTask(deviceId, new RequestManager.PlayHistoryCallback()
        {
            @Override
            public void onHistoryLoaded(int status, String resultStatus, String errorCode, String errorMessage,
                          ArrayList<PlayHistoryItem> history)
            {
                // Status other than 1 means the request itself failed. That shows the generic
                // text, while a non-OK server result below shows the server's own message.
                if (status != 1)
                {
                    loadingView.setVisibility(View.INVISIBLE);

                    String toastMessage = getString(R.string.get_playhistory_list_failed);
                    showAlertOnUiThread(null, toastMessage);
                }
                else if (resultStatus.equals("OK"))
                {
                    // The old rows are cleared and the adapter is told before the merge, so the
                    // adapter never reads a list that changed without notice.
                    items.clear();
                    adapter.notifyDataSetChanged();

                    int programIndex = 0;
                    int downloadIndex = 0;

                    // The merge always takes the newer of the two list heads. The rows come out
                    // newest first only if both the downloads and the server history arrive newest
                    // first.
                    ArrayList<DownloadRecord> downloads = downloadManager.getDownloads(deviceId);

                    // merge downloads and history entries by date, in at most 50 steps
                    for (int i = 0; i < 50; i++)
                    {
                        // get item date to determine the order to display
                        Long programTimestamp = 0L;
                        Long downloadTimestamp = 0L;

                        // skip the items whose device is not known
                        DownloadRecord download = null;
                        // Each pass uses up at most one element: a skipped item, a download with
                        // zero play time, or an added row. Skips count toward the 50 passes, so
                        // for example 10 skipped items leave room for at most 40 rows even when
                        // both lists are longer.
                        if (downloadIndex < downloads.size())
                        {
                            download = downloads.get(downloadIndex);
                            // Items whose device has no DeviceHistory entry are skipped. The index
                            // advances, and the pass continues without comparing times.
                            if (DeviceHistory.findByDeviceId(download.deviceId16) == null)
                            {
                                downloadIndex++;
                                continue;
                            }
                        }

                        PlayHistoryItem program = null;
                        if (programIndex < history.size())
                        {
                            program = history.get(programIndex);
                            if (DeviceHistory.findByDeviceId(program.deviceId) == null)
                            {
                                programIndex++;
                                continue;
                            }
                        }

                        // Both lists are used up, so the loop stops before 50 passes.
                        if (download == null && program == null)
                        {
                            break;
                        }

                        // Times are compared only when both heads exist. Long.valueOf needs plain
                        // digit strings: playedTime is parsed as given, while the download time is
                        // formatted, has each "T" removed and is cut to 14 characters to match.
                        if (program != null && download != null)
                        {
                            programTimestamp = Long.valueOf(program.playedTime);
                            downloadTimestamp = Long.valueOf(AppUtils.formatIsoTimestamp(download.lastPlayTime)
                                    .replaceAll("T", "").substring(0, 14));
                        }
                        // add the download
                        if (download != null && (programTimestamp < downloadTimestamp || program == null))
                        {
                            // A lastPlayTime of 0 marks a download removed from history by the
                            // delete action. Its index still advances, so it is consumed without a
                            // row.
                            if (download.lastPlayTime != 0)
                                addDownloadItem(download);
                            downloadIndex++;
                        }
                        // else add the program
                        else if (program != null && (programTimestamp >= downloadTimestamp || download == null))
                        {
                            // On equal times the history entry goes first, because the download
                            // branch needs a strictly larger download time. For example, program
                            // 150 against download 120 adds the program. When only one list has
                            // items left, both times stay 0 and the null checks choose that list.
                            addProgramItem(program);
                            programIndex++;
                        }
                    }

                    // A single full notify follows the merge instead of one insert notice per row.
                    adapter.notifyDataSetChanged();

                    // show "no item" message
                    if (items.size() == 0)
                    {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                    else
                    {
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    loadingView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    loadingView.setVisibility(View.INVISIBLE);

                    showAlertOnUiThread(null, errorMessage);
                }
            }
        });
    }

    /**
     * A click counts only when strictly more than 500 ms have passed since the last accepted one.
     * With lastClickTime at 1000, a click at 1500 is rejected and one at 1501 passes. The initial
     * value of 0 lets the first click through.
     */
    private boolean canClick()
    {
        return System.currentTimeMillis() > lastClickTime + 500;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_play_history, container, false);
        Bundle data = getArguments();

        // Without arguments the device id is an empty string, not null.
        deviceId = (data != null) ? data.getString("DEVICEID16") : "";
        app = ForDigaApplication.getInstance();
        dlnaManager = DlnaManager.getInstance();
        playHistoryApi = RequestManager.getInstance();
        downloadManager = DownloadTaskManager.getInstance();
        serviceManager = RendererManager.getInstance();
        transactionMonitor = TransactionMonitor.getInstance();

        // The list and adapter are created before setAdapter, because getItemCount reads items as
        // soon as the adapter is attached.
        items = new ArrayList<HistoryEntry>();
        adapter = new PlayHistoryAdapter(getActivity());

        emptyView = (TextView)view.findViewById(R.id.play_history_list_nocontents);
        recyclerView = (RecyclerView)view.findViewById(R.id.play_history_program_list);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // add a divider between the items
        recyclerView.addItemDecoration(
                new DividerItemDecoration(recyclerView.getContext(), new LinearLayoutManager(getActivity()).getOrientation()));

        // disable the change animation
        ((SimpleItemAnimator)recyclerView.getItemAnimator())
                .setSupportsChangeAnimations(false);

        // Shows or hides the host's header and footer based on how far the first visible row
        // moves. The anchor position is set on the first onScrolled after a drag starts. It then
        // acts only when the first visible row is 2 or more away from the anchor, and moves the
        // anchor there. For example, anchor 3 and first visible 5 is a scroll down, while first
        // visible 4 does nothing.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            private int previousPosition = -1;
            private boolean scrolling = false;

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState)
            {
                super.onScrollStateChanged(view, newState);

                // Only SCROLL_STATE_DRAGGING sets the flag. Settling after a fling does not reset
                // the anchor, so the movement during a fling is measured from where the drag
                // began.
                scrolling = (newState == RecyclerView.SCROLL_STATE_DRAGGING);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy)
            {
                super.onScrolled(view, dx, dy);

                int currentPosition = layoutManager.findFirstVisibleItemPosition();
                // If we are scrolling now then save the current position
                if (scrolling)
                {
                    previousPosition = currentPosition;
                    scrolling = false;
                }

                // Check if the currentPosition and previousPosition differ by at least 2
                if (previousPosition != -1 && (currentPosition > previousPosition ? currentPosition > previousPosition
                        + 1
                        : (currentPosition < previousPosition ? currentPosition < previousPosition - 1 : false)))
                {
                    // Scrolling up makes the header and footer visible. Scrolling down calls
                    // setViewVisible(false) for the header and setElementHidden with false for the
                    // footer.
                    if (previousPosition > currentPosition)
                    {
                        // scrolling up
                        listener.setViewVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
                        listener.setViewVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
                    }
                    else if (previousPosition < currentPosition)
                    {
                        // scrolling down
                        listener.setViewVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, false);
                        listener.setElementHidden(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
                    }
                    previousPosition = currentPosition;
                }

            }
        });

        loadingView = (FrameLayout)view.findViewById(R.id.wal_loading);

        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
        refreshLayout.setDistanceToTriggerSync(300);
        refreshLayout.setColorSchemeResources(R.color.menu_blue1);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {

                // The swipe spinner is turned off at once. The loading overlay shown by
                // loadPlayHistory serves as the progress indicator instead.
                if (refreshLayout.isRefreshing())
                {
                    refreshLayout.setRefreshing(false);
                }
                // The crawl for this device starts before the reload. showLoadingProgress is true,
                // so the list always reloads.
                CrawlManager.getInstance().start(deviceId);
                refresh(showPlayHistory, true);
            }
        });

        // Set only after every view and the list exist, so the lifecycle reload checks cannot run
        // too early.
        viewCreated = true;

        // Polling is started under the class's simple name. It is scheduled here only if the
        // fragment is already visible; otherwise setUserVisibleHint resumes it when the fragment
        // becomes visible.
        registerAction(2097293);
        startPolling(getClass().getSimpleName());
        if (this.getUserVisibleHint())
        {
            schedulePolling();
        }
        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // transactionMonitor is null when the view was never created, so the listener is removed
        // only after onCreateView has run.
        resetPolling();
        if (transactionMonitor != null)
            transactionMonitor.removeListener(stateListener);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A pending action flag causes one reload on start, but only once the view exists and the
        // fragment is visible. The flags are cleared first, so the reload consumes them.
        if (isVisibleToUser() && viewCreated && hasActionFlags())
        {
            clearActionFlags();
            refresh(showPlayHistory, true);
        }
    }

    @Override
    public void onStop()
    {
        // Every dialog is cancelled and its field cleared. This means no dialog outlives the stop,
        // and showAlert can open a new alert later.
        if (activeDialog != null)
        {
            activeDialog.cancel();
            activeDialog = null;
        }

        if (alertDialog != null)
        {
            alertDialog.cancel();
            alertDialog = null;
        }

        if (firstProgress != null)
        {
            firstProgress.cancel();
            firstProgress = null;
        }

        if (secondProgress != null)
        {
            secondProgress.cancel();
            secondProgress = null;
        }
        super.onStop();
    }

    public boolean isVisibleToUser()
    {
        return visibleToUser;
    }

    /**
     * Marks the fragment visible and registers the transaction listener. When isDeviceHistory is
     * false, it saves the watch-later list as the offline last screen. It reloads only if
     * showLoadingProgress is true or a reload is pending.
     */
    public void refresh(boolean isDeviceHistory, boolean showLoadingProgress)
    {
        // This is set even when the caller is hidden, which also allows alerts from the load that
        // follows.
        visibleToUser = true;
        showPlayHistory = isDeviceHistory;
        transactionMonitor.addListener(stateListener);
        if (!isDeviceHistory)// if the watch later active initiate the offline last one screen as watch later
        {
            JSONObject lastOneScreenRequest = new JSONObject();
            try
            {
                // Stored as the JSON string {"item":"watch_later_list"}.
                lastOneScreenRequest.put("item", "watch_later_list");
                AppPreferences.setOfflineLastOneScreen(lastOneScreenRequest.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        if (showLoadingProgress || reloadPending)
        {
            loadPlayHistory();
            reloadPending = false;
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // The field is updated before the checks below, so they see the new visibility. The
        // superclass call comes last.
        visibleToUser = isVisibleToUser;
        if (isVisibleToUser() && viewCreated && hasActionFlags())
        {
            clearActionFlags();
            refresh(showPlayHistory, true);
        }
        // Polling resumes on show only if it is marked active, and is cancelled on hide.
        if (visibleToUser)
        {
            // start polling if it is not paused
            if (isPollingActive())
                resumePolling();
        }
        else
        {
            // cancel polling when the fragment is not visible anymore
            cancelPolling();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Callbacks the host activity must provide. Row handlers use them for playback, drag
     * selection, details and touch handling, and onResumeFragment uses them for history requests.
     */
    public interface PlayHistoryListener
    {
        /**
         * dcId is 0 when no local download was found. streamInfo is null for download rows.
         */
        public void startPlayback(ContentInfo program, JsonParams streamInfo, int dcId);

        public void onContentInfoSelected(ContentInfo program);

        public void openProgramDetail(EventRecord program);

        /**
         * onResumeFragment calls this with this fragment's device id, 1 and an empty string.
         */
        public void onHistoryRequest(String deviceId, int shortTermTime, String walTxn);

        /**
         * Returning true makes the row consume the touch event.
         */
        public boolean handleTouchEvent(MotionEvent event);
    }

    @Override
    public void onLeave()
    {
        // Runs the same reload check as onStart, then resumes polling whether or not a reload
        // happened.
        if (isVisibleToUser() && viewCreated && hasActionFlags())
        {
            clearActionFlags();
            refresh(showPlayHistory, true);
        }
        resumePolling();
    }

    @Override
    public void onResumeFragment()
    {
        // Passes this fragment's device id with fixed arguments. historyListener must be set, or
        // this call fails.
        historyListener.onHistoryRequest(deviceId, 1, "");
    }
}
