/*
 * Lists one device's recordings in a RecyclerView. They show either as a flat list of StatusInfo
 * rows bound by RecordAdapter or as grouped StatusGroup rows bound by SummaryAdapter, and
 * summaryMode tells which adapter is set. Pages of 50 are requested on a BackgroundHandler through
 * RequestManager; each reply appends to recordItems or summaryGroups and moves nextOffset, and the
 * scroll listener asks for the next page when the end of the list shows. Delete and rename mark a
 * row with a pending job and transaction id, keep a weak reference in pendingRefs and register the
 * id with TransactionMonitor, whose listener settles the row later. Download progress reaches rows
 * through taskListener, and setup must run after onCreateView because it uses the views, managers
 * and adapters built there.
 */
package com.zennolor.ap.hebd.ford.activity;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.download.DownloadRecord;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.ProgramInfo;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.model.Session;
import com.zennolor.ap.hebd.ford.model2.EventRecord;
import com.zennolor.ap.hebd.ford.data.status.StatusGroup;
import com.zennolor.ap.hebd.ford.data.status.StatusInfo;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RecordingListingRequest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.CrawlManager;
import com.zennolor.ap.hebd.ford.ui.utility.DeleteDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.FloatingButton;
import com.zennolor.ap.hebd.ford.ui.utility.HtmlDialogBuilder;
import com.zennolor.ap.hebd.ford.ui.utility.LastItemFillDecoration;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.OkCancelDialog;
import com.zennolor.ap.hebd.ford.ui.utility.RecordModeDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

public class ReclistFragment extends BaseFragment
        implements MessageDialogFragment.ButtonClickListener {

    private final int optionZero = 0;

    private final int optionOne = 1;

    private final int optionTwo = 2;

    private final int codeZero = 0;

    private final int codeOne = 1;

    /**
     * Host callbacks, taken from the activity in onAttach only when it implements ReclistListener.
     * The handlers in this class call it without a null check, so an attached host is expected to
     * implement the interface.
     */
    private ReclistListener reclistListener = null;

    /**
     * Worker thread that runs list requests. loadRecordList and loadSummaryList quit it and make a
     * fresh one, and the scroll listener creates one when it is null. loadRecordPage and
     * loadSummaryPage return without doing anything while it is null, so a page load needs one of
     * those to have run first.
     */
    BackgroundHandler backgroundHandler = null;

    private ForDigaApplication app = null;

    private DlnaManager dlnaManager = null;

    private DownloadTaskManager downloadManager = null;

    private RendererManager rendererManager = null;

    private RequestManager requestManager = null;

    private TransactionMonitor transactionMonitor = null;

    private JsonParams jsonParams = null;

    /**
     * Device whose recordings are shown. onCreateView reads it from the DEVICEID16 argument, and
     * setup overwrites it with the value the host passes.
     */
    private String deviceId = null;

    private LinearLayout noContentsLayout = null;

    private RecyclerView recyclerView = null;

    private SwipeRefreshLayout swipeRefresh = null;

    private SummaryAdapter summaryAdapter = null;

    private RecordAdapter recordAdapter = null;

    private AlertDialog dialog = null;

    /**
     * Groups bound by SummaryAdapter; its size is also the footer's position in that adapter.
     */
    private ArrayList<StatusGroup> summaryGroups = null;

    /**
     * Groups checked in select mode. The checkbox listener keeps this list in step with each
     * group's expanded flag, and a reload swaps in the new group objects with the same deviceId16
     * and id.
     */
    private ArrayList<StatusGroup> selectedGroups = null;

    /**
     * Rows for RecordAdapter. StatusInfo elements bind as records, and any other element, such as
     * the empty String that loadRecordList puts at index 0 on a first run, binds as the HDD notice
     * row. The footer is not stored here; it sits at position size().
     */
    private ArrayList<Object> recordItems = null;

    /**
     * Records checked in select mode. At most 30 get in, each one in the list has hidden set to
     * true, and a reload replaces the old objects with the new ones that have the same id and
     * token.
     */
    private ArrayList<StatusInfo> selectedRecords = null;

    /**
     * Record last played or opened for detail. onRecordEvent tries it before scanning the list,
     * and the weak reference keeps a cleared list from staying reachable through it.
     */
    private WeakReference<StatusInfo> lastSelectedRef =
            new WeakReference<StatusInfo>(null);

    /**
     * Copy of the user-visible hint. While it is false, list replies, alerts and the premium
     * dialog return without touching the UI.
     */
    private boolean visible = false;

    /**
     * True while SummaryAdapter is on the list; the switch button and a forced setup change it.
     */
    private boolean summaryMode = false;

    /**
     * Makes the first setup call load the list even when forceReload is false; setup clears it
     * after that load.
     */
    private boolean initialLoad = true;

    /**
     * True while checkboxes are shown. It turns off swipe refresh, the sort spinner and the switch
     * button, and loadRecordList and loadSummaryList return at once while it is set.
     */
    private boolean selectMode = false;

    /**
     * When true, a spinner selection reloads the list without calling the host's onSortChanged;
     * setup sets it from its first argument.
     */
    private boolean suppressReload = true;

    /**
     * Set by onPause and cleared again by the full load in setup.
     */
    private boolean paused = false;

    private FrameLayout loadingLayout = null;

    /**
     * The open overflow menu or quality dialog. onStop cancels it and sets it to null, so request
     * replies that arrive later find null and skip their dismiss, and showQualityDialog opens
     * nothing while it is showing.
     */
    private AlertDialog popupDialog = null;

    /**
     * Shared by the single delete confirmation and the rename dialog; the rename dialog's focus
     * and text listeners read it, and onStop cancels it.
     */
    private AlertDialog confirmDialog = null;

    private AlertDialog extraDialog = null;

    private final String zeroValue = "0";

    /**
     * Receives the quality name chosen in showQualityDialog, or null when the dialog is cancelled.
     */
    private interface OnQualitySelectedListener {

        void onQualitySelected(String quality);
    }

    /**
     * Adapter for the flat list. Positions below recordItems.size() map to recordItems and the
     * next position is the footer, so getItemCount is one more than the list: with 3 records the
     * count is 4 and position 3 is the footer.
     */
    private class RecordAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;

        /**
         * Counts the footer row in getItemCount; nothing in this class changes it from 1.
         */
        private int footerCount = 1;

        /**
         * Whether the footer shows its loading view; it is changed only through setFooterLoading,
         * which also redraws the footer.
         */
        private boolean loadingFooter = false;

        private final int typeHdd = 0;

        private final int typeRecord = 1;

        private final int typeFooter = 2;

        public RecordAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Maps a record's title field to the storage label shown in the row: "0" gives the HDD
         * reserve string, "1" the USB one, and any other value an empty string. label must not be
         * null, since equals is called on it.
         */
        private String getReserveLabel(String label) {
            String rec;
            if (label.equals(zeroValue)) {
                rec = getString(R.string.reserve_to_hdd);
            } else if (label.equals("1")) {
                rec = getString(R.string.reserve_to_usb);
            } else {
                rec = "";
            }
            return rec;
        }

        @Override
        public int getItemCount() {
            return recordItems.size() + footerCount;
        }

        /**
         * The footer is checked by position first, so recordItems.get is not reached with the
         * footer index, which lies one past the end of the list.
         */
        @Override
        public int getItemViewType(int position) {
            int type = -1;
            if (position == recordItems.size()) {
                type = typeFooter;
            } else {
                if (recordItems.get(position) instanceof StatusInfo) {
                    type = typeRecord;
                } else {
                    type = typeHdd;
                }
            }
            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup list, int type) {
            RecyclerView.ViewHolder holder = null;
            if (type == typeRecord) {
                View view = inflater
                        .inflate(R.layout.reclist_list_cell, list, false);
                holder = new RecordHolder(view);
            } else {
                if (type == typeHdd) {
                    View view = inflater.inflate(
                            R.layout.reclist_hdd_remain_notification, list, false
                    );
                    holder = new HddHolder(view);
                } else {
                    if (type == typeFooter) {
                        View view = inflater.inflate(
                                R.layout.pgmsearch_footer, list, false
                        );
                        holder = new FooterHolder(view);
                    }
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder cell, final int position) {
            int type = getItemViewType(position);
            if (type == typeRecord) {
                final StatusInfo record = (StatusInfo) recordItems.get(position);
                final RecordHolder holder = (RecordHolder) cell;
                // details.codec holds the display title; rename and transactionListener write the
                // new title into the same field.
                holder.titleText.setText(record.details.codec);
                // Set before setChecked below, so restoring the box on a recycled holder runs
                // through this listener; when hidden already matches the new state,
                // selectedRecords does not change. The delete action stays enabled while any
                // record remains selected.
                holder.checkBox.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(
                                    CompoundButton button, boolean isChecked) {
                                if (isChecked) {
                                    if (!record.hidden) {
                                        // The limit is checked before adding, so at most 30
                                        // records are selected: with 29 selected the next one is
                                        // added, with 30 it gets an alert and the box is
                                        // unchecked, which comes back through this listener with
                                        // false and removes nothing.
                                        if (selectedRecords.size() < 30) {
                                            record.hidden = true;
                                            selectedRecords.add(record);
                                        } else {
                                            showAlert(null, getString(
                                                    R.string.program_select_limit,
                                                    String.valueOf(30))
                                            );
                                            holder.checkBox.setChecked(false);
                                        }
                                    }
                                } else {
                                    selectedRecords.remove(record);
                                    record.hidden = false;
                                }
                                if (selectedRecords.isEmpty()) {
                                    reclistListener.setDeleteEnabled(false);
                                } else {
                                    reclistListener.setDeleteEnabled(true);
                                }
                            }
                        });
                // Clicks on the box have an empty handler; the check-state listener above does the
                // work, and wholeRow uses performClick on this box in select mode.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // Restores the box from hidden; a box left checked by another record turns off
                // here, which only clears hidden for this record.
                holder.checkBox.setChecked(record.hidden);
                // Select mode swaps the play buttons and the overflow icon for the checkbox; the
                // next bind after a mode change applies it.
                if (selectMode) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.buttonLayout.setVisibility(View.GONE);
                    holder.overflowImage.setVisibility(View.GONE);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                    holder.buttonLayout.setVisibility(View.VISIBLE);
                    holder.overflowImage.setVisibility(View.VISIBLE);
                }
                // Opens the row's action menu as an AlertDialog and moves it to the bottom of the
                // window. isClickAllowed and lastClickTime ignore taps within 500 ms of the last
                // accepted one, so a quick double tap does not open two menus.
                holder.overflowImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isClickAllowed()) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                        View menu = getActivity()
                                .getLayoutInflater()
                                .inflate(R.layout.reclist_list_submenu, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                getActivity());
                        // Cancelling by back or an outside tap clears popupDialog, so
                        // showQualityDialog can open again later.
                        builder.setView(menu).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        popupDialog = null;
                                    }
                                });
                        // The dialog is shown before the menu's views are looked up; the lookups
                        // only need the inflated menu view, which the builder already holds.
                        popupDialog = builder.show();
                        TextView title = (TextView) menu.findViewById(
                                R.id.program_title
                        );
                        title.setText(record.details.codec);
                        View playTopButton = menu.findViewById(
                                R.id.overflow_play_top
                        );
                        playTopButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupDialog.dismiss();
                                popupDialog = null;
                                // An expired pairing shows an error instead of playing. Otherwise
                                // playback starts from the top: both resume points are reset to 0
                                // first. A downloaded record plays its own download id
                                // (record.level) with no params. Any other record gets params
                                // built from its content, plus the id from resolveDownloadId,
                                // which is 0 when no download is found.
                                if (!record.details.active) {
                                    JsonParams params = null;
                                    int externalId = 0;
                                    if (record.connected) {
                                        externalId = record.level;
                                    } else {
                                        params = new JsonParams(
                                                record.details.contentInfo.toString());
                                    }
                                    record.details.priority = 0;
                                    record.details.contentInfo.resumePoint = "0";
                                    int downloadId = externalId;
                                    if (downloadId == 0) {
                                        downloadId = resolveDownloadId(
                                                record.details.contentInfo,
                                                record.details.contentInfo.deviceId16
                                        );
                                    }
                                    // Remembered so onRecordEvent can mark this record as viewed
                                    // without scanning recordItems.
                                    lastSelectedRef.clear();
                                    lastSelectedRef = new WeakReference<StatusInfo>(
                                            record);
                                    reclistListener.startPlayback(
                                            record.details.contentInfo, params, downloadId);
                                } else {
                                    showAlertAsync(null, getString(
                                            R.string.error_pairing_expired_for_play)
                                    );
                                }
                            }
                        });
                        // Delete asks for confirmation first; the menu stays open until the delete
                        // reply dismisses it.
                        View deleteButton = menu.findViewById(
                                R.id.overflow_delete_content
                        );
                        deleteButton.setVisibility(View.VISIBLE);
                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDeleteItem(record);
                            }
                        });
                        // Rename opens the title editor; the menu stays open behind it until the
                        // rename reply dismisses it.
                        View editTitlecontent = menu.findViewById(
                                R.id.overflow_edit_title
                        );
                        editTitlecontent.setVisibility(View.VISIBLE);
                        editTitlecontent.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showEditTitleDialog(record);
                                    }
                                });
                        View convertMode = menu.findViewById(
                                R.id.convert_record_mode);
                        convertMode.setVisibility(View.VISIBLE);
                        // Convert is for premium users. Others get the premium introduction with
                        // pendingAction 1, which setDialogMode later turns into action
                        // notification 13; a premium user gets RecordModeDialogFragment with the
                        // whole record as its argument.
                        convertMode.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!AppPreferences.isPremiumUser()) {
                                            pendingAction = 1;
                                            String message = getString(R.string.induction_premium_member_for_favorite_function_overlay_tap);
                                            showDialogAsync(null, message);
                                            return;
                                        }
                                        final RecordModeDialogFragment dialog =
                                                new RecordModeDialogFragment();
                                        Bundle args = new Bundle();
                                        args.putSerializable("record_mode", record);
                                        dialog.setArguments(args);
                                        // Any result closes the menu. resultCode 1 hands the
                                        // transaction id to TransactionMonitor, 2 shows the
                                        // convert error followed on a new line by the server
                                        // message when there is one, and other codes do nothing
                                        // more.
                                        dialog.setCallback(
                                                new RequestManager.LoginCallback() {
                                                    @Override
                                                    public void onResult(
                                                            int resultCode,
                                                            String retCode,
                                                            String errorMessage,
                                                            String tranId) {
                                                        if (popupDialog != null) {
                                                            popupDialog.dismiss();
                                                        }
                                                        popupDialog = null;
                                                        if (resultCode == 1) {
                                                            transactionMonitor.addTransaction(tranId);
                                                        } else if (resultCode == 2) {
                                                            String error = getString(R.string.convert_error);
                                                            String msg = error;
                                                            if (errorMessage != null) {
                                                                msg += "\n" + errorMessage;
                                                            }
                                                            showAlertAsync(null, msg);
                                                        }
                                                    }
                                                });
                                        dialog.show(getFragmentManager(), null);
                                    }
                                }
                        );
                        // convertFlag true means the convert entry ends up disabled. It can be
                        // enabled only for a record that is not completed, or any record on a
                        // sponsored device, whose message is non-null and not a key of
                        // ServiceConfig.fareRates, by comparing its rate with the device's last
                        // tariff. The tariffs list must not be empty here, since its last entry is
                        // read.
                        ServiceConfig mode = app.getDeviceDetails(deviceId);
                        boolean convertFlag = true;
                        if ((!record.details.completed || mode.sponsored)
                                && record.details.message != null
                                && !ServiceConfig.fareRates.containsKey(record.details.message)) {
                            // A message with a known bitrate enables convert when the bitrate is
                            // not above the last tariff rate: 8.0 against a last rate of 10.0
                            // enables it, while 12.0 keeps it disabled.
                            if (ServiceConfig.bitrateRates.containsKey(record.details.message)) {
                                double bitrate = ServiceConfig.bitrateRates.get(
                                        record.details.message
                                ).doubleValue();
                                if (!(bitrate > mode.tariffs.get(mode.tariffs.size() - 1)
                                        .rate)) {
                                    convertFlag = false;
                                }
                            } else {
                                // Otherwise the rate comes from mode.getRate. On an extended
                                // device a message starting with "4K" is enabled when the rate is
                                // below either the last tariff rate or the last extra tariff rate:
                                // rate 6.0, last rate 8.0 and 4K rate 5.0 enable it because 6.0 is
                                // below 8.0. Any other message is enabled when its rate is below
                                // the last tariff rate.
                                double rate = mode.getRate(record.details.message);
                                double max = mode.tariffs.get(
                                        mode.tariffs.size() - 1
                                ).rate;
                                if (mode.isExtended()
                                        && record.details.message.startsWith("4K")) {
                                    double rate4k = mode.extraTariffs.get(
                                            mode.extraTariffs.size() - 1
                                    ).rate;
                                    if (!(rate >= max) || !(rate >= rate4k)) {
                                        convertFlag = false;
                                    }
                                } else if (!(rate >= max)) {
                                    convertFlag = false;
                                }
                            }
                        }
                        // A disabled entry is also drawn in the gray menu color.
                        if (convertFlag) {
                            convertMode.setEnabled(false);
                            ((TextView) convertMode).setTextColor(
                                    ContextCompat.getColor(app, R.color.menu_gray_down)
                            );
                        }
                        View addWatchLaterButton = menu.findViewById(
                                R.id.overflow_add_wal
                        );
                        addWatchLaterButton.setVisibility(View.VISIBLE);
                        // Watch later closes the menu first, then sends the request through
                        // addWatchLater with the record's content info.
                        addWatchLaterButton.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        popupDialog.dismiss();
                                        popupDialog = null;
                                        addWatchLater(record.details.contentInfo);
                                    }
                                });
                        View addFavorite = menu.findViewById(
                                R.id.overflow_add_favorite
                        );
                        addFavorite.setVisibility(View.VISIBLE);
                        // Favorite hands the title and a hint to the host's confirmation dialog
                        // and closes the menu at once; the analytics event with code 3 is sent
                        // from the Runnable the host is given.
                        addFavorite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reclistListener.showConfirmDialog(false, record.details.codec, getString(R.string.input_keyword_dialog_message_for_program), new Runnable() {
                                    @Override
                                    public void run() {
                                        AnalyticsTracker.getInstance().trackFavoriteAction(3);
                                    }
                                });
                                popupDialog.dismiss();
                                popupDialog = null;
                            }
                        });
                        View cancelButton = menu.findViewById(R.id.overflow_cancel);
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupDialog.dismiss();
                                popupDialog = null;
                            }
                        });
                        // Moves the shown menu window to the bottom of the screen.
                        WindowManager.LayoutParams params =
                                popupDialog.getWindow().getAttributes();
                        params.gravity = Gravity.BOTTOM;
                        popupDialog.getWindow().setAttributes(params);
                    }
                });
                // Opens program details built by EventRecord.fromSummary from the record's
                // session, and remembers the record in lastSelectedRef for onRecordEvent.
                holder.detailImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isClickAllowed()) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                        lastSelectedRef.clear();
                        lastSelectedRef = new WeakReference<StatusInfo>(record);
                        reclistListener.openProgramDetail(
                                EventRecord.fromSummary(record.details));
                    }
                });
                // The detail icon is usable only when details.muted is true; updateRecordEnabled
                // applies the same flag to the rest of the row.
                boolean canPlay = record.details.muted;
                holder.detailImage.setEnabled(canPlay);
                long startTime = record.details.startMs;
                SimpleDateFormat formatter = AppUtils.createTokyoDateFormat(
                        getString(R.string.wal_date_format));
                // details.position is taken as seconds and cut to whole minutes by integer
                // division: 5430 gives 90, shown after the formatted start time.
                int min = record.details.position / 60;
                String duration = getString(
                        R.string.wal_duration_format_m, Integer.valueOf(min));
                holder.extraInfoText
                        .setText(formatter.format(new Date(startTime)) + duration);
                // The record-mode label is hidden when the message is null, empty or "F".
                if ((record.details.message != null)
                        && (record.details.message.length() > 0)
                        && !"F".equals(record.details.message)) {
                    String msg = getString(R.string.reserve_style_input_template,
                            record.details.message);
                    holder.recModeText.setText(msg);
                    holder.recModeText.setVisibility(View.VISIBLE);
                } else {
                    holder.recModeText.setVisibility(View.GONE);
                }
                // Storage label from getReserveLabel, put in the same template as the record-mode
                // label.
                holder.divisionText.setText(getString(
                        R.string.reserve_style_input_template, getReserveLabel(
                                record.details.title))
                );
                holder.wholeRow.setTag(record);
                // Outside select mode a tap plays the record the same way as the menu's play
                // entry, except that priority and resume point are left as they are instead of
                // being reset to 0. In select mode the tap toggles the checkbox, and lastClickTime
                // is not updated.
                holder.wholeRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) {
                            return;
                        }
                        if (selectMode) {
                            holder.checkBox.performClick();
                        } else {
                            lastClickTime = System.currentTimeMillis();
                            JsonParams params = null;
                            int selectId = 0;
                            if (!record.details.active) {
                                if (record.connected) {
                                    selectId = record.level;
                                } else {
                                    params = new JsonParams(
                                            record.details.contentInfo.toString());
                                }
                                int downloadId = selectId;
                                if (downloadId == 0) {
                                    downloadId = resolveDownloadId(
                                            record.details.contentInfo,
                                            record.details.contentInfo.deviceId16
                                    );
                                }
                                lastSelectedRef.clear();
                                lastSelectedRef = new WeakReference<StatusInfo>(
                                        record);
                                reclistListener.startPlayback(record.details.contentInfo, params, downloadId);
                            } else {
                                showAlertAsync(null, getString(
                                        R.string.error_pairing_expired_for_play)
                                );
                            }
                        }
                    }
                });
                // Only rows with content forward touches to the host, and the host's result
                // decides whether the touch is consumed. On MotionEvent.ACTION_UP
                // the pressed state is cleared by hand.
                holder.wholeRow.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        boolean flag = false;
                        if (record.details.contentInfo != null) {
                            flag = reclistListener.handleTouchEvent(event);
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                view.setPressed(false);
                            }
                        }
                        return flag;
                    }
                });
                // The download checks run off the UI thread. The image is made unclickable at once
                // and made clickable again on each failure or cancel path; after a download is
                // queued it stays unclickable until updateRecordState sets it on a later bind.
                holder.downloadImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                        holder.downloadImage.setClickable(false);
                        final Runnable enableDownload = new Runnable() {
                            @Override
                            public void run() {
                                holder.downloadImage.setClickable(true);
                            }
                        };
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The device must be found through its DLNA device id by
                                // findDeviceWithRetry; when it is not, the user gets the
                                // same-network error and the image is re-enabled on the UI thread.
                                DeviceSettings info = DeviceHistory.findByDeviceId(deviceId);
                                if (downloadManager.findDeviceWithRetry(info.dlnaDevice.getId()) == null) {
                                    showAlertAsync(null, getString(R.string.device_is_not_found_in_same_network));
                                    getActivity().runOnUiThread(enableDownload);
                                    return;
                                }
                                // showQualityDialog builds its dialog on the UI thread, so this
                                // listener runs there too; a null quality means the user cancelled
                                // and only re-enables the image. While another popup is showing,
                                // showQualityDialog opens nothing and this listener is not called.
                                showQualityDialog(record.details, new OnQualitySelectedListener() {
                                    @Override
                                    public void onQualitySelected(final String quality) {
                                        if (quality == null) {
                                            holder.downloadImage.setClickable(true);
                                            return;
                                        }
                                        // The availability check and the enqueue run on another
                                        // worker thread, since onQualitySelected runs on the UI
                                        // thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Records whose title field is "1", the USB label in
                                                // getReserveLabel, use target "2"; all others use
                                                // "0".
                                                final String target = record.details.title.equals("1") ? "2" : "0";
                                                if (quality == null) {
                                                    showAlertAsync(null, getString(R.string.download_error_others));
                                                    getActivity().runOnUiThread(enableDownload);
                                                    return;
                                                }
                                                // A null result or a non-zero resultCode stops here;
                                                // the server's message is shown when it has one,
                                                // otherwise the generic download error.
                                                DownloadTaskManager.TakeoutCheckResult check = downloadManager.checkTakeoutAvailability(
                                                        target, record.details.url, record.details.contentInfo);
                                                if (check == null) {
                                                    showAlertAsync(null, getString(R.string.download_error_others));
                                                    getActivity().runOnUiThread(enableDownload);
                                                    return;
                                                }
                                                if (check.resultCode != 0) {
                                                    if (check.errorMessage != null && !check.errorMessage.isEmpty()) {
                                                        showAlertAsync(null, check.errorMessage);
                                                    } else {
                                                        showAlertAsync(null, getString(R.string.download_error_others));
                                                    }
                                                    getActivity().runOnUiThread(enableDownload);
                                                    return;
                                                }
                                                // A dubbingCount of 1 goes through the two-step
                                                // confirmation in confirmCopyOnceThen, and the
                                                // download is queued with its first flag true; any
                                                // other count queues it directly with false.
                                                // record.level keeps the returned download id so
                                                // taskListener and the cancel tap can find the task.
                                                if (check.dubbingCount == 1) {
                                                    confirmCopyOnceThen(holder.downloadImage, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (quality != null) {
                                                                record.level = downloadManager.enqueueDownload(target,
                                                                        record.details.url, record.details.contentInfo,
                                                                        quality, true, false, false);
                                                                return;
                                                            }
                                                            getActivity().runOnUiThread(enableDownload);
                                                        }
                                                    });
                                                    return;
                                                }
                                                if (quality != null) {
                                                    record.level = downloadManager.enqueueDownload(target,
                                                            record.details.url, record.details.contentInfo,
                                                            quality, false, false, false);
                                                    return;
                                                }
                                                getActivity().runOnUiThread(enableDownload);
                                            }
                                        }).start();
                                    }
                                });
                            }
                        }).start();
                    }
                });
                // Tapping the progress bar cancels the record's download when level holds an id;
                // the bar stays unclickable until the next bind.
                holder.downloadProgress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                        holder.downloadProgress.setClickable(false);
                        if (record.level != 0) {
                            downloadManager.cancelDownload(record.level, true);
                        }
                    }
                });
                // Shows the stored error message in the HTML alert after two <BR> tags, then takes
                // the first of the record's downloads whose task is in state 4, resets that task
                // to state 0, removes the download by record.level and sets count to 0. Last, the
                // download image is shown enabled again and the error icon hidden.
                holder.errorIcon.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!isClickAllowed()) {
                                    return;
                                }
                                lastClickTime = System.currentTimeMillis();
                                String title = getString(
                                        R.string.wal_download_error_title);
                                String message = getString(
                                        R.string.wal_download_error_msg) + "<BR><BR>";
                                message = message + record.message;
                                showAlertAsync(title, message);
                                ArrayList<DownloadRecord> list =
                                        downloadManager.findDownloadsForRecord(
                                                record.details.contentInfo, 0);
                                for (int i = 0; i < list.size(); i++) {
                                    int failedId = list.get(i).id;
                                    DownloadTaskManager.DownloadTask task =
                                            downloadManager.findTaskById(failedId);
                                    if (task != null
                                            && task.getState() == 4) {
                                        task.setState(0, 0, null);
                                        downloadManager.removeDownload(record.level);
                                        record.count = 0;
                                        break;
                                    }
                                }
                                holder.downloadImage.setVisibility(View.VISIBLE);
                                holder.downloadImage.setClickable(true);
                                holder.downloadImage.setEnabled(true);
                                holder.errorIcon.setVisibility(View.INVISIBLE);
                            }
                        });
                // The whole download area is hidden when the device is neither enabled nor active;
                // otherwise updateRecordState picks which download widget shows.
                ServiceConfig mode = app.getDeviceDetails(deviceId);
                if ((!mode.isEnabled())
                        && (!mode.isActive())) {
                    holder.downloadLayout.setVisibility(View.INVISIBLE);
                } else {
                    updateRecordState(record, holder);
                    holder.downloadLayout.setVisibility(View.VISIBLE);
                }
                // Applied after the download state, so a record with muted false ends up disabled
                // whatever updateRecordState set on the row.
                updateRecordEnabled(record, holder);
                // A record with job "030" pending (set by a successful delete request) is
                // collapsed to zero height and hidden. The else branch restores the list's own
                // params, full width (-1) and wrap-content height (-2), because a recycled holder
                // may still be collapsed from another record.
                if ((record.details.channel != null)
                        && (record.details.channel.equals("030"))) {
                    if (holder.itemView.getVisibility() == View.VISIBLE) {
                        holder.itemView
                                .getLayoutParams().height = 0;
                        holder.itemView.requestLayout();
                        holder.itemView.setVisibility(View.GONE);
                    }
                } else {
                    if (holder.itemView.getVisibility() == View.GONE) {
                        holder.itemView.getLayoutParams().height = 0;
                        holder.itemView.setLayoutParams(
                                new RecyclerView.LayoutParams(-1, -2));
                        holder.itemView.requestLayout();
                        holder.itemView.setVisibility(View.VISIBLE);
                    }
                }
                // transactionListener sets locked when a rename or delete ends with a result other
                // than "OK"; such a row shows the error image in place of the unviewed mark.
                if (record.locked) {
                    holder.unviewedImage.setVisibility(View.INVISIBLE);
                    holder.errorDetectImage.setVisibility(View.VISIBLE);
                } else {
                    holder.errorDetectImage.setVisibility(View.INVISIBLE);
                }
            } else {
                if (type == typeHdd) {
                    // The notice row is the notice text followed by the link text, built fresh on
                    // each bind.
                    HddHolder holder = (HddHolder) cell;
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    String noticeText = getString(
                            R.string.reclist_hdd_remain_notification);
                    builder.append(noticeText);
                    String linkText = getString(R.string.check_hdd_remain);
                    builder.append(linkText);
                    // Only linkText is clickable. For a noticeText of 10 characters and a linkText
                    // of 6, the span covers 10 to 16. LinkMovementMethod is needed for the span to
                    // receive taps.
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            reclistListener.requestCheckHddRemain();
                        }
                    };
                    builder.setSpan(clickableSpan, noticeText.length(),
                            noticeText.length() + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.descriptionText.setText(builder);
                    holder.descriptionText
                            .setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    if (type == typeFooter) {
                        // The footer shows its loading view only while loadingFooter is set.
                        FooterHolder holder = (FooterHolder) cell;
                        if (loadingFooter) {
                            holder.loadingView.setVisibility(View.VISIBLE);
                        } else {
                            holder.loadingView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        /**
         * Does nothing when the state is unchanged; otherwise it redraws only the footer, which
         * sits at position recordItems.size(), so with 5 records position 5 is redrawn.
         */
        public void setFooterLoading(boolean loading) {
            if (loadingFooter != loading) {
                loadingFooter = loading;
                notifyItemChanged(recordItems.size());
            }
        }

        /**
         * Views of one record row, looked up once when the holder is created and reused on every
         * bind.
         */
        public class RecordHolder
                extends RecyclerView.ViewHolder {

            public LinearLayout wholeRow;

            public TextView titleText;

            public TextView extraInfoText;

            public ImageView unviewedImage;

            public ImageView errorDetectImage;

            public ImageView overflowImage;

            public LinearLayout buttonLayout;

            public ImageView detailImage;

            public RelativeLayout downloadLayout;

            public ImageView downloadImage;

            public ImageView errorIcon;

            public ProgressBar downloadProgress;

            public CheckBox checkBox;

            public LinearLayout diskInfoLayout;

            public TextView recModeText;

            public TextView divisionText;

            public RecordHolder(View view) {
                super(view);
                wholeRow = (LinearLayout) view.findViewById(R.id.linearLayout);
                titleText = (TextView) view.findViewById(R.id.wal_text_title);
                extraInfoText = (TextView) view
                        .findViewById(R.id.wal_program_extrainfo);
                unviewedImage = (ImageView) view.findViewById(R.id.rec_unviewed_img);
                errorDetectImage = (ImageView) view
                        .findViewById(R.id.rec_errordetect_img);
                overflowImage = (ImageView) view
                        .findViewById(R.id.wal_overflow_img);
                buttonLayout = (LinearLayout) view
                        .findViewById(R.id.wal_btn_layout);
                detailImage = (ImageView) view.findViewById(R.id.wal_detail_img);
                downloadLayout = (RelativeLayout) view
                        .findViewById(R.id.wal_download_Layout);
                downloadImage = (ImageView) view
                        .findViewById(R.id.wal_download_img);
                errorIcon = (ImageView) view.findViewById(R.id.wal_error_img);
                downloadProgress = (ProgressBar) view
                        .findViewById(R.id.wal_download_progress);
                checkBox = (CheckBox) view.findViewById(R.id.check_box);
                diskInfoLayout = (LinearLayout) view
                        .findViewById(R.id.disk_info_layout);
                recModeText = (TextView) view.findViewById(R.id.program_recmode);
                divisionText = (TextView) view
                        .findViewById(R.id.program_division);
            }
        }

        /**
         * Text view of the HDD notice row.
         */
        private class HddHolder
                extends RecyclerView.ViewHolder {

            public TextView descriptionText;

            public HddHolder(View view) {
                super(view);
                descriptionText = (TextView) view
                        .findViewById(R.id.hdd_remain_description_text);
            }

        }

        /**
         * Loading view of the footer row.
         */
        private class FooterHolder
                extends RecyclerView.ViewHolder {

            public FrameLayout loadingView;

            public FooterHolder(View view) {
                super(view);
                loadingView = (FrameLayout) view
                        .findViewById(R.id.program_loading);
            }

        }

    }

    /**
     * Handles download task updates, and only the first matching record is updated. A record with
     * no known id (level 0) is matched through its download records and then adopts taskId as its
     * level. count takes the state and priority the progress;
     * updateRecordState reads them as state and progress. Any exception ends the update silently.
     */
    DownloadTaskManager.TaskStateListener taskListener = new DownloadTaskManager.TaskStateListener() {
        @Override
        public void onTaskUpdated(int taskId, ContentInfo info, int state, int progress, String errorMessage) {
            // Updates are ignored after detach and before the adapter exists; the try below also
            // swallows any exception from the scan.
            if (isDetached()) {
                return;
            }
            if (recordAdapter == null) {
                return;
            }
            try {
                for (int i = 0; i < recordItems.size(); i++) {
                    if (!(recordItems.get(i) instanceof StatusInfo)) {
                        continue;
                    }
                    StatusInfo status = (StatusInfo) recordItems.get(i);
                    if (status.details.contentInfo == null) {
                        continue;
                    }
                    int lastDownloadId;
                    if (status.level == 0) {
                        ArrayList<DownloadRecord> list = downloadManager.findDownloadsForRecord(status.details.contentInfo, 0);
                        for (int j = 0; j < list.size(); j++) {
                            lastDownloadId = list.get(j).id;
                            if (lastDownloadId == taskId) {
                                status.level = taskId;
                                status.count = state;
                                status.priority = progress;
                                status.message = errorMessage;
                                int index = recordItems.indexOf(status);
                                if (index >= 0) {
                                    recyclerView.getAdapter().notifyItemChanged(index);
                                }
                                return;
                            }
                        }
                    } else if (status.level == taskId) {
                        status.count = state;
                        status.priority = progress;
                        status.message = errorMessage;
                        int index = recordItems.indexOf(status);
                        if (index >= 0) {
                            recyclerView.getAdapter().notifyItemChanged(index);
                        }
                        return;
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Weak references to rows still waiting for a transaction: rows loaded with a non-empty
     * channel and region, and rows whose delete or rename was just accepted. Loader callbacks,
     * request replies and transactionListener all use it; the additions and the listener's scan
     * hold its monitor, and loadRecordList clears it on a full reload.
     */
    ArrayList<WeakReference<StatusInfo>> pendingRefs =
            new ArrayList<WeakReference<StatusInfo>>();

    /**
     * Settles pending rows as TransactionMonitor reports results. Each update whose oldFlag is
     * false is matched to the first pending row whose region equals its tranId, and that reference
     * is then removed. References whose record was collected are skipped but stay in the list, and
     * an exception on one entry moves on to the next.
     */
    TransactionMonitor.TransactionListener transactionListener = new TransactionMonitor.TransactionListener() {
        @Override
        public void onTransactionsUpdated(ArrayList<TransactionMonitor.TransactionUpdate> updates) {
            TransactionMonitor.TransactionUpdate update;
            synchronized (pendingRefs) {
                for (int i = 0; i < updates.size(); i++) {
                    update = updates.get(i);
                    if (!update.oldFlag) {
                        for (int j = 0; j < pendingRefs.size(); j++) {
                            try {
                                StatusInfo info = pendingRefs.get(j).get();
                                if ((info == null)
                                        || (!info.details.region
                                        .equals(update.tranId))) {
                                    continue;
                                }
                                int index;
                                // A finished job "031" clears the pending job, takes the title
                                // from the update and locks the row when the result is not "OK".
                                if (update.job.equals("031")) {
                                    if (!update.result.equals("OK")) {
                                        info.locked = true;
                                    }
                                    info.details.region = "";
                                    info.details.channel = "";
                                    info.details.codec = update.title;
                                    if (!summaryMode) {
                                        index = recordItems.indexOf(info);
                                        if (index >= 0) {
                                            recordAdapter.notifyItemChanged(index);
                                        }
                                    }
                                } else if (update.job.equals("030")) {
                                    if (!update.result.equals("OK")) {
                                        info.locked = true;
                                        info.details.region = "";
                                        info.details.channel = "";
                                        if (!summaryMode) {
                                            index = recordItems.indexOf(info);
                                            if (index >= 0) {
                                                recordAdapter.notifyItemChanged(index);
                                            }
                                        }
                                    }
                                }
                                // Removing and then breaking at once keeps the index loop from
                                // reading past the shortened list.
                                pendingRefs.remove(j);
                                break;
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onTransactionCleared(String tranId) {
        }
    };

    /**
     * Open bulk delete dialog; cleared when it closes, after a fully accepted delete, on cancel or
     * on dismiss.
     */
    private DeleteDialogFragment deleteDialog = null;

    /**
     * Bulk-delete replies still outstanding; the reply that brings it to 0 closes the loading
     * dialog and chooses between the failure list and closing the delete dialog.
     */
    private int pendingDeleteCount = 0;

    /**
     * Replies received by loadAllSummaryDetails; when it reaches the number of groups it goes back
     * to 0 and the delete confirmation opens.
     */
    private int loadedGroupCount = 0;

    /**
     * Last listing request started; loadRecordList and loadSummaryList cancel it before a full
     * reload.
     */
    private AsyncRequestTask currentRequest = null;

    /**
     * Offset of the next page: the requested offset plus the items received, so 50 after a first
     * page of 50.
     */
    private int nextOffset = 0;

    /**
     * Offset the scroll listener last asked for. A scroll whose nextOffset equals it sends
     * nothing, so each offset is requested once, and a first-page load resets it to 0.
     */
    private int requestedOffset = 0;

    /**
     * Total reported by the server for the current list; paging stops once nextOffset reaches it.
     */
    private int totalCount = 0;

    /**
     * Sort key and order of the current list, reused when the next page or group details are
     * loaded.
     */
    private String currentSortKey = RecordingListingRequest.sortByDate;

    private String currentOrderKey = RecordingListingRequest.sortDesc;

    /**
     * Which premium-only feature opened the premium introduction: 1 for convert, 2 for the select
     * button, 0 for none. setDialogMode reads it and the dialog's dismiss listener sets it back to
     * 0.
     */
    private int pendingAction = 0;

    /**
     * Open copy-once dialogs; while the first one is set, confirmCopyOnceThen opens nothing new,
     * and onStop cancels both.
     */
    private OkCancelDialog pendingCopyDialog = null;

    private OkCancelDialog pendingConfirmDialog = null;

    /**
     * Default filter values from RecordingListingRequest that loadRecordPage sends with every
     * request.
     */
    private String emptyC =
            RecordingListingRequest.defaultDiskId;

    private String defaultTitle =
            RecordingListingRequest.defaultTitle;

    private String defaultChType =
            RecordingListingRequest.defaultChType;

    private String defaultMylabelId =
            RecordingListingRequest.defaultMylabelId;

    private String defaultPlay =
            RecordingListingRequest.defaultPlay;

    private String defaultGenre =
            RecordingListingRequest.defaultGenre;

    private String autoReserveDefault =
            RecordingListingRequest.autoReserveDefault;

    private String typeZero =
            RecordingListingRequest.typeZero;

    /**
     * Sort keys and orders sent with listing requests; each spinner choice picks one pair.
     */
    private final String sortDate = "date";

    private final String sortTitle = "title";

    private final String sortRecMode = "recmode";

    private final String orderAsc = "asc";

    private final String orderDesc = "desc";

    /**
     * Maps spinner position to sort id, filled in onCreateView as 0, 3, 1, 4, 2. Position 1 gives
     * id 3, date ascending, and the record-mode entry added last at position 4 gives id 2.
     * AppPreferences stores the id, not the position.
     */
    private ArrayList<Integer> sortOptionValues = new ArrayList<Integer>();

    private final String okValue = "OK";

    private final String ngValue = "NG";

    /**
     * A title must encode to fewer than 511 MS932 bytes, so 510 is the most allowed.
     */
    private static int maxTitleBytes = 511;

    /**
     * Zero-based index of the character that made isTitleCharactersValid fail; the error message
     * shows it plus one.
     */
    private int charCount = 0;

    /**
     * Time in milliseconds of the last accepted tap, read by isClickAllowed.
     */
    private long lastClickTime = 0;

    private LinearLayout sortLayout = null;

    private Spinner sortSpinner = null;

    private Button selectButton = null;

    /**
     * Switches between the flat and summary lists; it is only made visible for recordable devices.
     */
    private FloatingButton changeListButton;

    /**
     * Set once onCreateView has built the views; onStart, onLeave and setUserVisibleHint check it
     * before touching them.
     */
    private boolean viewCreated = false;

    /**
     * Turns pendingAction into an action notification: 1 sends 13, 2 sends 14, and anything else
     * sends nothing. fromMenu is passed through to notifyAction.
     */
    public void setDialogMode(boolean fromMenu) {
        int actionNotification;
        if (pendingAction == 1) {
            actionNotification = 13;
        } else if (pendingAction == 2) {
            actionNotification = 14;
        } else {
            return;
        }
        notifyAction(actionNotification, fromMenu);
    }

    /**
     * Enters select mode: the select button becomes Cancel, swipe refresh is turned off, the
     * switch button is hidden, the sort control is disabled with its arrow grayed, and the host
     * switches to delete mode.
     */
    private void enterSelectMode() {
        selectButton.setText(R.string.cancel);
        selectMode = true;
        updateRefreshEnabled();
        hideChangeListButton();
        sortLayout.setEnabled(false);
        sortSpinner.setEnabled(false);
        ((ImageView) sortLayout.findViewById(R.id.ic_cursor_down))
                .setColorFilter(
                        ContextCompat.getColor(getActivity(), R.color.menu_gray_down),
                        PorterDuff.Mode.SRC_IN
                );
        reclistListener.setDeleteMode(true);
    }

    /**
     * Leaves select mode and undoes every selection: hidden flags in the flat list, or expanded
     * flags in the summary list, are cleared before the list is redrawn. The early return makes
     * repeated calls do nothing, and setUserVisibleHint and onResumeFragment call it whenever they
     * run.
     */
    private void exitSelectMode() {
        if (!selectMode) {
            return;
        }
        selectButton.setText(R.string.select_mode_select);
        selectMode = false;
        updateRefreshEnabled();
        showChangeListButton();
        sortLayout.setEnabled(true);
        sortSpinner.setEnabled(true);
        ((ImageView) sortLayout.findViewById(R.id.ic_cursor_down))
                .setColorFilter(ContextCompat.getColor(getActivity(), R.color.menu_blue1), PorterDuff.Mode.SRC_IN);
        selectedRecords.clear();
        selectedGroups.clear();
        if (!summaryMode) {
            for (int i = 0; i < recordItems.size(); i++) {
                if (recordItems.get(i) instanceof StatusInfo) {
                    if (((StatusInfo) recordItems.get(i)).hidden) {
                        ((StatusInfo) recordItems.get(i)).hidden = false;
                    }
                }
            }
        } else {
            for (int i = 0; i < summaryGroups.size(); i++) {
                if (summaryGroups.get(i).expanded) {
                    summaryGroups.get(i).expanded = false;
                }
            }
        }
        refreshAdapter();
        reclistListener.setDeleteMode(false);
        reclistListener.setDeleteEnabled(false);
    }

    /**
     * Outside select mode the host is told the panel is shown; the button itself is made visible
     * only for recordable devices.
     */
    private void showChangeListButton() {
        if (!selectMode) {
            if (app.getDeviceDetails(deviceId).isRecordable()) {
                changeListButton.setVisibility(View.VISIBLE);
            }
            reclistListener.onPanelShown();
        }
    }

    /**
     * Hides the switch button when it is showing on a recordable device; the host is told the
     * panel is hidden in every case, even in select mode.
     */
    private void hideChangeListButton() {
        if (app.getDeviceDetails(deviceId).isRecordable()
                && changeListButton.getVisibility() == View.VISIBLE) {
            changeListButton.setVisibility(View.GONE);
        }
        reclistListener.onPanelHidden();
    }

    /**
     * Looks up a download id for a record. It returns 0 when the device is neither enabled nor
     * active. Otherwise each channel id is tried in list order, null ids skipped, and the first
     * non-zero id wins: with channel ids null, "a" and "b" where only "b" yields 7, the result is
     * 7. The deviceId parameter hides the field of the same name.
     */
    private int resolveDownloadId(final ContentInfo record, final String deviceId) {
        int downloadId = 0;
        ServiceConfig settings = app.getDeviceDetails(deviceId);
        if ((!settings.isEnabled())
                && (!settings.isActive())) {
            downloadId = 0;
        } else {
            for (int i = 0; i < settings.channels.size(); i++) {
                String channel = settings.channels.get(i).id;
                if (channel != null) {
                    downloadId = downloadManager.queryDownloadIdByRecord(
                            record, channel, 2);
                    if (downloadId != 0) {
                        break;
                    }
                }
            }
        }
        return downloadId;
    }

    /**
     * Requests one page of the flat list on backgroundHandler. The reply is dropped when the
     * fragment is detached, has no activity or is not visible. Result 1 with "OK" stores the
     * total, moves nextOffset to offset plus itemCount and appends the page: offset 50, 50 items
     * and total 120 give nextOffset 100, and the footer keeps loading. Result 1 with another code,
     * and codes other than 1 and 3, show an error; result 3 only stops the footer.
     */
    private void loadRecordPage(final int limit, final int offset, final String sortKey, final String orderKey) {
        if (backgroundHandler == null) {
            return;
        }
        // Kept so the scroll listener asks for later pages with the same sort.
        currentSortKey = sortKey;
        currentOrderKey = orderKey;
        // A first-page load resets requestedOffset, so after a reload the scroll listener can ask
        // for offset 50 again.
        if (offset == 0) {
            requestedOffset = 0;
        }
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stored so a full reload can cancel it. The null argument is the slot where
                // loadAllSummaryDetails passes a group's owner id.
                currentRequest = requestManager.startRecordingListing(
                        limit, offset, null, deviceId,
                        emptyC, sortKey, orderKey,
                        defaultTitle, defaultChType,
                        defaultMylabelId, defaultPlay,
                        defaultGenre, autoReserveDefault,
                        typeZero,
                        new RequestManager.RecordingListCallback() {
                            @Override
                            public void onRecordingListResult(
                                    int resultCode,
                                    String retCode,
                                    String unusedText,
                                    String errorMessage,
                                    int totalCount,
                                    int itemCount,
                                    ArrayList<Session> responseData) {
                                if ((isDetached())
                                        || (ReclistFragment.this.getActivity() == null)) {
                                    return;
                                }
                                if (!isVisibleToUser()) {
                                    return;
                                }
                                if (resultCode == 1) {
                                    if (retCode.equals("OK")) {
                                        // The field is set from the reply's totalCount parameter,
                                        // which hides it inside this callback.
                                        ReclistFragment.this.totalCount = totalCount;
                                        nextOffset = offset + itemCount;
                                        if (itemCount > 0) {
                                            for (int i = 0; i < responseData.size(); i++) {
                                                // Each session becomes a StatusInfo; its download
                                                // fields are filled from the download manager, with
                                                // level holding the download id, count the state,
                                                // priority the progress and message the error text.
                                                StatusInfo record = new StatusInfo();
                                                record.details = responseData.get(i);
                                                ArrayList<DownloadRecord> list = downloadManager.findDownloadsForRecord(
                                                        record.details.contentInfo,
                                                        0
                                                );
                                                for (int j = 0; j < list.size(); j++) {
                                                    int id = list.get(j).id;
                                                    // A download record with dlcStatus 2 is shown as state
                                                    // 3 at progress 100, without looking up a task.
                                                    // Otherwise the first download that has a live task
                                                    // supplies the id, state, progress and message.
                                                    if (list.get(j).dlcStatus == 2) {
                                                        record.level = id;
                                                        record.count = 3;
                                                        record.priority = 100;
                                                        record.message = "";
                                                        break;
                                                    }
                                                    DownloadTaskManager.DownloadTask task = downloadManager.findTaskById(id);
                                                    if (task != null) {
                                                        record.level = id;
                                                        record.count = task.getState();
                                                        record.priority = task.getProgress();
                                                        record.message = task.getMessage();
                                                        break;
                                                    }
                                                }
                                                // A record selected before a reload is matched by id
                                                // and token; the new object replaces the old one in
                                                // selectedRecords and is marked hidden, so its box
                                                // stays checked. The loop breaks right after
                                                // changing the list, so the iteration does not go on
                                                // over the changed list.
                                                for (StatusInfo item : selectedRecords) {
                                                    if ((item.details.id.equals(record.details.id))
                                                            && (item.details.token.equals(record.details.token))) {
                                                        record.hidden = true;
                                                        selectedRecords.remove(item);
                                                        selectedRecords.add(record);
                                                        break;
                                                    }
                                                }
                                                // A non-empty channel and region mean a transaction
                                                // is still open for this row, so it is registered
                                                // again for transactionListener to settle.
                                                if ((record.details.channel != null)
                                                        && (!record.details.channel.isEmpty())
                                                        && (record.details.region != null)
                                                        && (!record.details.region.isEmpty())) {
                                                    synchronized (pendingRefs) {
                                                        pendingRefs.add(new WeakReference<StatusInfo>(record));
                                                    }
                                                }
                                                recordItems.add(record);
                                            }
                                            // Footer loading stops when the items received reach
                                            // the total, such as a total of 100 after pages at
                                            // offsets 0 and 50.
                                            if (ReclistFragment.this.totalCount == nextOffset) {
                                                recordAdapter.setFooterLoading(false);
                                            }
                                            // The adapter and view changes are posted to the UI
                                            // thread; an empty list shows the no-contents text in
                                            // place of the list.
                                            getActivity().runOnUiThread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            loadingLayout.setVisibility(View.INVISIBLE);
                                                            recordAdapter.notifyDataSetChanged();
                                                            recyclerView.invalidate();
                                                            if (recordItems.size() == 0) {
                                                                ((TextView) noContentsLayout
                                                                        .findViewById(R.id.text_nocontents))
                                                                        .setText(R.string.reclist_nocontents);
                                                                noContentsLayout.setVisibility(View.VISIBLE);
                                                                recyclerView.setVisibility(View.GONE);
                                                            } else {
                                                                noContentsLayout.setVisibility(View.GONE);
                                                                recyclerView.setVisibility(View.VISIBLE);
                                                            }
                                                        }
                                                    });
                                        }
                                        // A total of 0 shows the no-contents view; this test reads
                                        // the reply's parameter, not the field.
                                        if (totalCount == 0) {
                                            ((TextView) noContentsLayout
                                                    .findViewById(R.id.text_nocontents))
                                                    .setText(R.string.reclist_nocontents);
                                            noContentsLayout
                                                    .setVisibility(View.VISIBLE);
                                            recyclerView.setVisibility(View.GONE);
                                            loadingLayout.setVisibility(View.INVISIBLE);
                                            getActivity().runOnUiThread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            recordAdapter
                                                                    .setFooterLoading(false);
                                                        }
                                                    });
                                        }
                                    } else {
                                        // The server's message is shown when present, otherwise
                                        // the generic list error. The no-contents view appears
                                        // only when nothing is loaded yet, so earlier pages stay
                                        // on screen.
                                        if (errorMessage == null
                                                || errorMessage.isEmpty()) {
                                            errorMessage = getString(R.string.get_RecordData_list_failed);
                                        }
                                        showAlertAsync(null, errorMessage);
                                        if (recordItems.size() == 0) {
                                            ((TextView) noContentsLayout
                                                    .findViewById(R.id.text_nocontents))
                                                    .setText(R.string.reclist_nocontents);
                                            noContentsLayout
                                                    .setVisibility(View.VISIBLE);
                                            recyclerView.setVisibility(View.GONE);
                                        }
                                        loadingLayout.setVisibility(View.INVISIBLE);
                                        getActivity().runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        recordAdapter.setFooterLoading(false);
                                                    }
                                                });
                                    }
                                } else if (resultCode == 3) {
                                    getActivity().runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    recordAdapter.setFooterLoading(false);
                                                }
                                            });
                                } else {
                                    // Any other result shows the generic error and keeps rows that
                                    // are already loaded.
                                    showAlertAsync(null, getString(
                                            R.string.get_RecordData_list_failed));
                                    if (recordItems.size() == 0) {
                                        ((TextView) noContentsLayout
                                                .findViewById(R.id.text_nocontents))
                                                .setText(R.string.reclist_nocontents);
                                        noContentsLayout
                                                .setVisibility(View.VISIBLE);
                                        recyclerView.setVisibility(View.GONE);
                                    }
                                    loadingLayout.setVisibility(View.INVISIBLE);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            recordAdapter.setFooterLoading(false);
                                        }
                                    });
                                }
                            }
                        });
            }
        });
    }

    /**
     * Runs action only after two OK/Cancel confirmations in a row, built on the UI thread because
     * the download flow calls this from a worker thread. Cancelling either dialog makes anchor
     * clickable again. While the first dialog is open another call returns at once, so taps cannot
     * stack dialogs.
     */
    private void confirmCopyOnceThen(final View anchor, final Runnable action) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pendingCopyDialog != null) {
                    return;
                }
                pendingCopyDialog = new OkCancelDialog(
                        getActivity(),
                        getString(
                                R.string.alert_download_copyonce_content),
                        new OkCancelDialog.OkCancelListener() {
                            @Override
                            public void onPositive() {
                                pendingCopyDialog = null;
                                // The second confirmation opens only after the first is accepted;
                                // its field is cleared before action runs.
                                pendingConfirmDialog = new OkCancelDialog(
                                        getActivity(),
                                        getString(
                                                R.string.alert_confirm_download_copyonce_content),
                                        new OkCancelDialog.OkCancelListener() {
                                            @Override
                                            public void onPositive() {
                                                pendingConfirmDialog = null;
                                                action.run();
                                            }

                                            @Override
                                            public void onNegative() {
                                                anchor.setClickable(true);
                                                pendingConfirmDialog = null;
                                            }
                                        }
                                );
                                pendingConfirmDialog.show();
                            }

                            @Override
                            public void onNegative() {
                                anchor.setClickable(true);
                                pendingCopyDialog = null;
                            }
                        }
                );
                pendingCopyDialog.show();
            }
        });
    }

    /**
     * Deletes one record. An "OK" reply does not remove the row. Instead the row gets pending job
     * "030" and the transaction id, is watched through pendingRefs and TransactionMonitor, and is
     * collapsed on its next bind. popupDialog is null when the reply arrives after onStop.
     */
    private void confirmDeleteItem(final StatusInfo record) {
        confirmDialog = new AlertDialog.Builder(
                getActivity())
                .setMessage(R.string.confirm_delete_content)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The confirmation is closed and cleared before the request, which
                                // runs on its own thread behind a loading dialog.
                                confirmDialog.dismiss();
                                confirmDialog = null;
                                final LoadingDialog loading = new LoadingDialog(getActivity());
                                loading.show();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestManager.deleteRecording(
                                                deviceId,
                                                record.details.url,
                                                record.details.deviceId,
                                                new RequestManager.DeleteCallback() {
                                                    @Override
                                                    public void onDeleteResult(
                                                            int resultCode,
                                                            String retCode,
                                                            String unusedText,
                                                            String errorMessage,
                                                            String tranId) {
                                                        // Closes the loading dialog and any open menu before
                                                        // the result is read.
                                                        loading.dismiss();
                                                        if (popupDialog != null) {
                                                            popupDialog.dismiss();
                                                        }
                                                        popupDialog = null;
                                                        if ((resultCode == 1)
                                                                && (retCode
                                                                .equals("OK"))) {
                                                            // region keeps the transaction id that
                                                            // transactionListener matches on, and channel the
                                                            // job "030" that makes the next bind collapse the
                                                            // row.
                                                            record.details.region = tranId;
                                                            record.details.channel = "030";
                                                            synchronized (pendingRefs) {
                                                                pendingRefs
                                                                        .add(new WeakReference<StatusInfo>(
                                                                                record));
                                                            }
                                                            transactionMonitor.addTransaction(tranId);
                                                            if (!summaryMode) {
                                                                int index = recordItems
                                                                        .indexOf(record);
                                                                if (index >= 0) {
                                                                    recordAdapter
                                                                            .notifyItemChanged(index);
                                                                }
                                                            }
                                                        } else if (errorMessage != null) {
                                                            showAlertAsync(
                                                                    null,
                                                                    errorMessage);
                                                        } else {
                                                            showAlertAsync(
                                                                    null,
                                                                    getString(R.string.error_delete_content));
                                                        }
                                                    }
                                                });
                                    }
                                }).start();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Cancelling runs the cancel listener below, which clears
                                // confirmDialog.
                                dialog.cancel();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        confirmDialog = null;
                    }
                }).show();
    }

    /**
     * Shows the download widget that fits record.count. muted false shows a disabled download
     * image. Counts 1 and 5 show the progress bar, clickable for cancel only with 1; 2 shows it at
     * record.priority, so count 2 with priority 40 draws 40 percent. Count 3 shows a disabled
     * image, 6 an enabled one and 4 the clickable error icon; any other count looks up a download
     * with resolveDownloadId.
     */
    private void updateRecordState(final StatusInfo record, final RecordAdapter.RecordHolder holder) {
        if (!record.details.muted) {
            holder.downloadImage.setVisibility(View.VISIBLE);
            holder.downloadImage.setEnabled(false);
            holder.errorIcon.setVisibility(View.INVISIBLE);
            holder.downloadProgress.setVisibility(View.INVISIBLE);
            return;
        } else if (record.count == 1) {
            holder.downloadImage.setVisibility(View.INVISIBLE);
            holder.errorIcon.setClickable(false);
            holder.errorIcon.setVisibility(View.INVISIBLE);
            holder.downloadProgress.setEnabled(true);
            holder.downloadProgress.setClickable(true);
            holder.downloadProgress.setVisibility(View.VISIBLE);
        } else if (record.count == 2) {
            holder.downloadImage.setVisibility(View.INVISIBLE);
            holder.errorIcon.setClickable(false);
            holder.errorIcon.setVisibility(View.INVISIBLE);
            holder.downloadProgress.setEnabled(true);
            holder.downloadProgress.setClickable(true);
            holder.downloadProgress.setVisibility(View.VISIBLE);
            int progress = record.priority;
            holder.downloadProgress.setProgress(progress);
            return;
        } else if (record.count == 3) {
            holder.downloadImage.setEnabled(false);
            holder.downloadImage.setVisibility(View.VISIBLE);
            holder.errorIcon.setClickable(false);
            holder.errorIcon.setVisibility(View.INVISIBLE);
            holder.downloadProgress.setClickable(false);
            holder.downloadProgress.setVisibility(View.INVISIBLE);
        } else if (record.count == 5) {
            holder.downloadImage.setVisibility(View.INVISIBLE);
            holder.errorIcon.setClickable(false);
            holder.errorIcon.setVisibility(View.INVISIBLE);
            holder.downloadProgress.setClickable(false);
            holder.downloadProgress.setEnabled(false);
            holder.downloadProgress.setVisibility(View.VISIBLE);
            return;
        } else if (record.count == 6) {
            holder.downloadImage.setEnabled(true);
            holder.downloadImage.setClickable(true);
            holder.downloadImage.setVisibility(View.VISIBLE);
            holder.errorIcon.setClickable(false);
            holder.errorIcon.setVisibility(View.INVISIBLE);
            holder.downloadProgress.setClickable(false);
            holder.downloadProgress.setVisibility(View.INVISIBLE);
        } else if (record.count == 4) {
            holder.downloadImage.setVisibility(View.INVISIBLE);
            holder.errorIcon.setClickable(true);
            holder.errorIcon.setVisibility(View.VISIBLE);
            holder.downloadProgress.setClickable(false);
            holder.downloadProgress.setVisibility(View.INVISIBLE);
        } else {
            // With no known state, a found download id is stored in level so the cancel tap and
            // taskListener can use it, and the image is disabled; an exception in the lookup
            // counts as no download.
            int downloadId = 0;
            try {
                downloadId = resolveDownloadId(record.details.contentInfo, deviceId);
            } catch (Exception e) {
            }
            if (downloadId != 0) {
                record.level = downloadId;
                holder.downloadImage.setEnabled(false);
            } else {
                holder.downloadImage.setEnabled(true);
                holder.downloadImage.setClickable(true);
            }
            holder.downloadImage.setVisibility(View.VISIBLE);
            holder.errorIcon.setClickable(false);
            holder.errorIcon.setVisibility(View.INVISIBLE);
            holder.downloadProgress.setClickable(false);
            holder.downloadProgress.setVisibility(View.INVISIBLE);
        }
        // Reached by counts 1, 3, 6, 4 and the lookup case, which all draw the bar at 0; the
        // branches that return skip it, so count 2 keeps its progress.
        holder.downloadProgress.setProgress(0);
    }

    /**
     * paused false shows the unviewed mark. muted false disables the row, its overflow icon,
     * checkbox and disk area, which blocks taps and selection for that record.
     */
    private void updateRecordEnabled(final StatusInfo record, final RecordAdapter.RecordHolder holder) {
        View itemView = holder.itemView;
        if (!record.details.paused) {
            holder.unviewedImage.setVisibility(View.VISIBLE);
        } else {
            holder.unviewedImage.setVisibility(View.INVISIBLE);
        }
        if (!record.details.muted) {
            holder.wholeRow.setEnabled(false);
            holder.overflowImage.setEnabled(false);
            holder.checkBox.setEnabled(false);
            holder.diskInfoLayout.setEnabled(false);
            itemView.setEnabled(false);
        } else {
            holder.wholeRow.setEnabled(true);
            holder.overflowImage.setEnabled(true);
            holder.checkBox.setEnabled(true);
            holder.diskInfoLayout.setEnabled(true);
            itemView.setEnabled(true);
        }
        itemView.invalidate();
    }

    /**
     * Asks the user for a download quality and calls listener with the chosen name, or null on
     * cancel. While another popup is showing nothing happens and listener is not called. The
     * dialog is built on the UI thread, since the download flow calls this from a worker thread.
     */
    private void showQualityDialog(
            final Session session, final OnQualitySelectedListener listener) {
        if ((popupDialog == null)
                || (!popupDialog.isShowing())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ServiceConfig details = app
                            .getDeviceDetails(deviceId);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    LinearLayout view = (LinearLayout) getActivity()
                            .getLayoutInflater().inflate(R.layout.dialog_quality, null);
                    // Built with create and shown only after every option is set up; both the
                    // cancel listener and the Cancel button report null.
                    popupDialog = builder.setView(view)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    popupDialog = null;
                                    listener.onQualitySelected(null);
                                }
                            })
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            popupDialog.dismiss();
                                            popupDialog = null;
                                            listener.onQualitySelected(null);
                                        }
                                    })
                            .create();
                    TextView highSpeedTransfer = (TextView) view
                            .findViewById(R.id.high_speed_transfer);
                    // With retryCount 2 and state 1 a high-speed badge is aligned to the top right
                    // of the option chosen by errorCode; errorCode 3, for example, anchors it to
                    // the T720P1500 option. Codes not listed leave anchor at 0 and the badge
                    // hidden.
                    if ((session.retryCount == 2)
                            && (session.state == 1)) {
                        RelativeLayout.LayoutParams anchorLayoutParams = new RelativeLayout.LayoutParams(
                                -2, -2);
                        int anchor = 0;
                        switch (session.errorCode) {
                            case 7:
                                anchor = R.id.quality_TQVGA400;
                                break;
                            case 6:
                                anchor = R.id.quality_T720P3500;
                                break;
                            case 1:
                                anchor = R.id.quality_TVGA1500;
                                break;
                            case 3:
                                anchor = R.id.quality_T720P1500;
                                break;
                            case 5:
                                anchor = R.id.quality_TQVGA150;
                                break;
                            case 4:
                                anchor = R.id.quality_TVGA650;
                        }
                        if (anchor != 0) {
                            anchorLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
                                    anchor);
                            anchorLayoutParams.addRule(RelativeLayout.ALIGN_TOP,
                                    anchor);
                            highSpeedTransfer.setLayoutParams(anchorLayoutParams);
                            highSpeedTransfer.setVisibility(View.VISIBLE);
                        }
                    }
                    // Each option is tied to a quality number: its label is
                    // details.getIdByNumber(n) and a tap returns details.getNameByNumber(n). A
                    // null label hides the option, so only numbers the device knows are offered;
                    // the numbers used are 6, 3, 1, 4, 7 and 5.
                    TextView t720P6 = (TextView) view
                            .findViewById(R.id.quality_T720P3500);
                    view.findViewById(R.id.quality_T720P3500)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    popupDialog.dismiss();
                                    popupDialog = null;
                                    String mode = details.getNameByNumber(6);
                                    listener.onQualitySelected(mode);
                                }
                            });
                    String t720P6Id = details.getIdByNumber(6);
                    if (t720P6Id != null) {
                        t720P6.setText(t720P6Id);
                        t720P6.setVisibility(View.VISIBLE);
                    } else {
                        t720P6.setVisibility(View.GONE);
                    }
                    TextView t720P3 = (TextView) view.findViewById(R.id.quality_T720P1500);
                    view.findViewById(R.id.quality_T720P1500)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    popupDialog.dismiss();
                                    popupDialog = null;
                                    String mode = details.getNameByNumber(3);
                                    listener.onQualitySelected(mode);
                                }
                            });
                    String t720P3Id = details.getIdByNumber(3);
                    if (t720P3Id != null) {
                        t720P3.setText(t720P3Id);
                        t720P3.setVisibility(View.VISIBLE);
                    } else {
                        t720P3.setVisibility(View.GONE);
                    }
                    TextView tvga1 = (TextView) view.findViewById(R.id.quality_TVGA1500);
                    tvga1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupDialog.dismiss();
                            popupDialog = null;
                            String mode = details.getNameByNumber(1);
                            listener.onQualitySelected(mode);
                        }
                    });
                    String tvgaId1 = details.getIdByNumber(1);
                    if (tvgaId1 != null) {
                        tvga1.setText(tvgaId1);
                        tvga1.setVisibility(View.VISIBLE);
                    } else {
                        tvga1.setVisibility(View.GONE);
                    }
                    TextView tvga4 = (TextView) view.findViewById(R.id.quality_TVGA650);
                    tvga4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupDialog.dismiss();
                            popupDialog = null;
                            String mode = details.getNameByNumber(4);
                            listener.onQualitySelected(mode);
                        }
                    });
                    String tvgaId4 = details.getIdByNumber(4);
                    if (tvgaId4 != null) {
                        tvga4.setText(tvgaId4);
                        tvga4.setVisibility(View.VISIBLE);
                    } else {
                        tvga4.setVisibility(View.GONE);
                    }
                    TextView qvga7 = (TextView) view
                            .findViewById(R.id.quality_TQVGA400);
                    qvga7.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupDialog.dismiss();
                            popupDialog = null;
                            String mode = details
                                    .getNameByNumber(7);
                            listener.onQualitySelected(mode);
                        }
                    });
                    String qvgaId7 = details.getIdByNumber(7);
                    if (qvgaId7 != null) {
                        qvga7.setText(qvgaId7);
                        qvga7.setVisibility(View.VISIBLE);
                    } else {
                        qvga7.setVisibility(View.GONE);
                    }
                    TextView qvga5 = (TextView) view
                            .findViewById(R.id.quality_TQVGA150);
                    qvga5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupDialog.dismiss();
                            popupDialog = null;
                            String mode = details
                                    .getNameByNumber(5);
                            listener.onQualitySelected(mode);
                        }
                    });
                    String qvgaId = details.getIdByNumber(5);
                    if (qvgaId != null) {
                        qvga5.setText(qvgaId);
                        qvga5.setVisibility(View.VISIBLE);
                    } else {
                        qvga5.setVisibility(View.GONE);
                    }
                    popupDialog.show();
                }
            });
        }
    }

    /**
     * Shows one HTML alert at a time: while dialog is set a new message is dropped, and the OK
     * action clears the field. Newlines become <BR> because the text is read as HTML. message must
     * not be null, and nothing shows while the fragment is not visible.
     */
    private void showAlert(String title, String message) {
        if (!isVisibleToUser()) {
            return;
        }
        if (dialog == null) {
            HtmlDialogBuilder builder = new HtmlDialogBuilder(getActivity());
            builder.setHtmlContent(title, message.replace("\n", "<BR>"));
            builder.setCancelable(false);
            builder.setPositiveAction(getResources().getString(R.string.ok),
                    new Runnable() {
                        @Override
                        public void run() {
                            dialog = null;
                        }
                    });
            dialog = (AlertDialog) builder.create();
            dialog.show();
        }
    }

    /**
     * Opens the bulk delete dialog unless one tagged "dialog" already exists. On OK one delete
     * request per record goes out from a worker thread and pendingDeleteCount counts the replies.
     * Accepted records are marked like a single delete; once all replies are in, rejected ones are
     * listed in the dialog, or the bulk delete is tracked and the dialog closed.
     */
    private void confirmDeleteSelected(final ArrayList<StatusInfo> records) {
        if (getFragmentManager().findFragmentByTag("dialog") == null) {
            deleteDialog = new DeleteDialogFragment();
            Bundle args = new Bundle();
            args.putSerializable("dialog_delete", records);
            deleteDialog.setArguments(args);
            deleteDialog
                    .setCallback(new DeleteDialogFragment.Callback() {
                        @Override
                        public void onPositive() {
                            // An empty list does nothing and leaves the dialog open.
                            if (records.isEmpty()) {
                                return;
                            }
                            final LoadingDialog loading = new LoadingDialog(
                                    getActivity());
                            loading.show();
                            // The dialog's buttons are disabled so a second OK cannot send the
                            // requests again.
                            deleteDialog.setButtonsEnabled(false);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final ArrayList<StatusInfo> failed = new ArrayList<StatusInfo>();
                                    final int total = records.size();
                                    // Set before the first request, so every reply counts down
                                    // from the full number: with 3 records the third reply brings
                                    // it to 0.
                                    pendingDeleteCount = records.size();
                                    for (final StatusInfo u : records) {
                                        requestManager
                                                .deleteRecording(
                                                        deviceId,
                                                        u.details.url,
                                                        u.details.deviceId,
                                                        new RequestManager.DeleteCallback() {
                                                            @Override
                                                            public void onDeleteResult(
                                                                    int statusCode,
                                                                    String errorCode,
                                                                    String unusedText,
                                                                    String errorMessage,
                                                                    String transactionId) {
                                                                --pendingDeleteCount;
                                                                if ((statusCode == 1)
                                                                        && (errorCode
                                                                        .equals("OK"))) {
                                                                    // An accepted delete marks the record like
                                                                    // confirmDeleteItem: transaction id in region, job
                                                                    // "030" in channel, a weak reference in pendingRefs
                                                                    // and the id registered with TransactionMonitor.
                                                                    u.details.region = transactionId;
                                                                    u.details.channel = "030";
                                                                    synchronized (pendingRefs) {
                                                                        pendingRefs
                                                                                .add(new WeakReference<StatusInfo>(
                                                                                        u));
                                                                    }
                                                                    transactionMonitor
                                                                            .addTransaction(transactionId);
                                                                    int index = recordItems.indexOf(u);
                                                                    if (index >= 0) {
                                                                        recordAdapter.notifyItemChanged(index);
                                                                    }
                                                                } else {
                                                                    failed.add(u);
                                                                }
                                                                if (pendingDeleteCount == 0) {
                                                                    loading.dismiss();
                                                                    if (!failed
                                                                            .isEmpty()) {
                                                                        deleteDialog
                                                                                .showFailedDialog(failed);
                                                                    } else {
                                                                        AnalyticsTracker.getInstance()
                                                                                .trackBulkDelete(total);
                                                                        deleteDialog
                                                                                .getDialog()
                                                                                .dismiss();
                                                                        deleteDialog = null;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                );
                                    }
                                    // Posted as soon as every request has been sent, without
                                    // waiting for the replies.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            exitSelectMode();
                                        }
                                    });
                                }
                            }).start();
                        }

                        // Cancel and dismiss both close the dialog and clear deleteDialog.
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
     * Requests one page of the summary list along the same path and with the same result codes as
     * loadRecordPage. Each program becomes a StatusGroup with an empty entries list; its records
     * are fetched later, by loadAllSummaryDetails.
     */
    private void loadSummaryPage(
            final int limit, final int offset, final String sortKey, final String orderKey) {
        if (backgroundHandler == null) {
            return;
        }
        currentSortKey = sortKey;
        currentOrderKey = orderKey;
        if (offset == 0) {
            requestedOffset = 0;
        }
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                currentRequest = requestManager.startSummaryListing(
                        limit, offset, deviceId,
                        sortKey, orderKey, new RequestManager.SummaryListCallback() {
                            @Override
                            public void onSummaryListResult(
                                    int resultCode,
                                    String retCode,
                                    String unusedText,
                                    String errorMessage,
                                    int totalCount,
                                    int itemCount, ArrayList<ProgramInfo> responseData) {
                                if ((isDetached())
                                        || (ReclistFragment.this.getActivity() == null)) {
                                    return;
                                }
                                if (!isVisibleToUser()) {
                                    return;
                                }
                                if (resultCode == 1) {
                                    if (retCode.equals("OK")) {
                                        ReclistFragment.this.totalCount = totalCount;
                                        nextOffset = offset + itemCount;
                                        if (itemCount > 0) {
                                            for (int i = 0; i < responseData.size(); i++) {
                                                StatusGroup group = new StatusGroup();
                                                group.owner = responseData.get(i);
                                                group.entries = new ArrayList<StatusInfo>();
                                                // A group selected before a reload is matched by
                                                // deviceId16 and id, marked expanded and swapped
                                                // into selectedGroups, so its box stays checked.
                                                for (StatusGroup s : selectedGroups) {
                                                    if ((group.owner.deviceId16
                                                            .equals(s.owner.deviceId16))
                                                            && (group.owner.id
                                                            .equals(s.owner.id))) {
                                                        group.expanded = true;
                                                        selectedGroups.remove(s);
                                                        selectedGroups.add(group);
                                                        break;
                                                    }
                                                }
                                                summaryGroups.add(group);
                                            }
                                            // As in the flat list, footer loading stops once
                                            // nextOffset equals the total.
                                            if (ReclistFragment.this.totalCount == nextOffset) {
                                                summaryAdapter.setFooterLoading(false);
                                            }
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadingLayout.setVisibility(View.INVISIBLE);
                                                    summaryAdapter.notifyDataSetChanged();
                                                    recyclerView.invalidate();
                                                    if (summaryGroups.size() == 0) {
                                                        ((TextView) noContentsLayout
                                                                .findViewById(R.id.text_nocontents))
                                                                .setText(R.string.summarylist_nocontent);
                                                        noContentsLayout.setVisibility(View.VISIBLE);
                                                        recyclerView.setVisibility(View.GONE);
                                                    } else {
                                                        noContentsLayout.setVisibility(View.GONE);
                                                        recyclerView.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            });
                                        }
                                        if (totalCount == 0) {
                                            ((TextView) noContentsLayout
                                                    .findViewById(R.id.text_nocontents))
                                                    .setText(R.string.summarylist_nocontent);
                                            noContentsLayout.setVisibility(View.VISIBLE);
                                            recyclerView.setVisibility(View.GONE);
                                            loadingLayout.setVisibility(View.INVISIBLE);
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    summaryAdapter.setFooterLoading(false);
                                                }
                                            });
                                        }
                                    } else {
                                        if ((errorMessage != null)
                                                && (!errorMessage.isEmpty())) {
                                            showAlertAsync(null, errorMessage);
                                        } else {
                                            showAlertAsync(null, getString(R.string.get_SummaryData_list_failed));
                                        }
                                        if (summaryGroups.size() == 0) {
                                            ((TextView) noContentsLayout
                                                    .findViewById(R.id.text_nocontents))
                                                    .setText(R.string.summarylist_nocontent);
                                            noContentsLayout.setVisibility(View.VISIBLE);
                                            recyclerView.setVisibility(View.GONE);
                                        }
                                        loadingLayout.setVisibility(View.INVISIBLE);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                summaryAdapter.setFooterLoading(false);
                                            }
                                        });
                                    }
                                } else if (resultCode == 3) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            summaryAdapter.setFooterLoading(false);
                                        }
                                    });
                                } else {
                                    showAlertAsync(null,
                                            getString(R.string.get_SummaryData_list_failed));
                                    if (summaryGroups.size() == 0) {
                                        ((TextView) noContentsLayout
                                                .findViewById(R.id.text_nocontents))
                                                .setText(R.string.summarylist_nocontent);
                                        noContentsLayout.setVisibility(View.VISIBLE);
                                        recyclerView.setVisibility(View.GONE);
                                    }
                                    loadingLayout.setVisibility(View.INVISIBLE);
                                    getActivity().runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    summaryAdapter.setFooterLoading(false);
                                                }
                                            });
                                }
                            }
                        });
            }
        });
    }

    /**
     * Adapter for the summary list: one row per group in summaryGroups, then the footer. A
     * position past the footer gets type -1, for which onCreateViewHolder makes no holder.
     */
    private class SummaryAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;

        private int footerCount = 1;

        private boolean loadingFooter = false;

        private final int typeSummary = 1;

        private final int typeFooter = 2;

        public SummaryAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            return summaryGroups.size() + footerCount;
        }

        @Override
        public int getItemViewType(int position) {
            int type = -1;
            if (position < summaryGroups.size()) {
                type = typeSummary;
            } else if (position == summaryGroups.size()) {
                type = typeFooter;
            }
            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup list, int type) {
            RecyclerView.ViewHolder holder = null;
            if (type == typeSummary) {
                View view = inflater.inflate(
                        R.layout.reclist_summary_list_cell, list, false
                );
                holder = new SummaryAdapter.SummaryHolder(view);
            } else if (type == typeFooter) {
                View view = inflater.inflate(
                        R.layout.pgmsearch_footer, list, false
                );
                holder = new SummaryAdapter.FooterHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder cell, final int position) {
            int type = getItemViewType(position);
            if (type == typeSummary) {
                final StatusGroup group = summaryGroups.get(position);
                final SummaryAdapter.SummaryHolder summaryHolder = (SummaryAdapter.SummaryHolder) cell;
                summaryHolder.titleText.setText(group.owner.title);
                long startTime = group.owner.startTimeMs;
                SimpleDateFormat tokyoDate = AppUtils.createTokyoDateFormat(getString(R.string.matome_date_format));
                summaryHolder.checkBox.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(
                                    CompoundButton button, boolean isChecked) {
                                // A group counts for its contentCount records, and a new one is
                                // accepted only while the total stays below 30: with 20 already
                                // selected, a group of 9 is added (29), while a group of 10 (30)
                                // is refused with an alert and its box unchecked.
                                if (isChecked) {
                                    if (!group.expanded) {
                                        int count = 0;
                                        for (StatusGroup s : selectedGroups) {
                                            count += s.owner.contentCount;
                                        }
                                        if (group.owner.contentCount + count < 30) {
                                            selectedGroups.add(group);
                                            group.expanded = true;
                                        } else {
                                            showAlert(null, getString(
                                                    R.string.summary_select_limit));
                                            summaryHolder.checkBox.setChecked(false);
                                        }
                                    }
                                } else {
                                    selectedGroups.remove(group);
                                    group.expanded = false;
                                }
                                if (selectedGroups.isEmpty()) {
                                    reclistListener.setDeleteEnabled(false);
                                } else {
                                    reclistListener.setDeleteEnabled(true);
                                }
                            }
                        });
                summaryHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // Restoring the box runs the listener above, as in RecordAdapter; expanded
                // matching the box leaves selectedGroups as it is.
                summaryHolder.checkBox.setChecked(group.expanded);
                if (selectMode) {
                    summaryHolder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    summaryHolder.checkBox.setVisibility(View.GONE);
                }
                summaryHolder.serviceTypeText.setText(group.owner.serviceType);
                summaryHolder.serviceNumberText.setText(group.owner.serviceNumber);
                summaryHolder.startTimeText.setText(tokyoDate.format(new Date(startTime)));
                summaryHolder.countText.setText(getString(
                        R.string.matome_content_count, Integer.valueOf(group.owner.contentCount))
                );
                summaryHolder.linearLayout.setTag(group);
                // In select mode a tap toggles the checkbox; otherwise the host opens the group in
                // a full-screen popup.
                summaryHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) {
                            return;
                        }
                        if (selectMode) {
                            summaryHolder.checkBox.performClick();
                        } else {
                            lastClickTime = System.currentTimeMillis();
                            reclistListener.showFullScreenPopup(deviceId, group);
                        }
                    }
                });
                // The folder icon forwards to the row's click handler, which applies the same
                // debounce.
                summaryHolder.folderImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isClickAllowed()) {
                            return;
                        }
                        summaryHolder.linearLayout.performClick();
                    }
                });
                summaryHolder.downloadLayout.setVisibility(View.INVISIBLE);
                // Returns false so the row's own click handling still runs; summary rows do not
                // pass touches to the host.
                summaryHolder.linearLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        return false;
                    }
                });
                // Cancels downloads for the whole group, but only once all its entries are loaded,
                // that is when contentCount equals entries.size(). Each entry's level is used when
                // set; otherwise its first download with dlcStatus 1 is cancelled.
                summaryHolder.downloadProgress.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!isClickAllowed()) {
                                    return;
                                }
                                lastClickTime = System.currentTimeMillis();
                                if (group.owner.contentCount != group.entries.size()) {
                                    return;
                                }
                                for (int i = 0; i < group.entries.size(); i++) {
                                    StatusInfo record = group.entries.get(i);
                                    int matchId;
                                    if (record.level == 0) {
                                        ArrayList<DownloadRecord> list = downloadManager.findDownloadsForRecord(
                                                record.details.contentInfo, 0
                                        );
                                        matchId = 0;
                                        for (int j = 0; j < list.size(); j++) {
                                            if (list.get(j).dlcStatus == 1) {
                                                matchId = list.get(j).id;
                                                break;
                                            }
                                        }
                                    } else {
                                        matchId = record.level;
                                    }
                                    if (matchId != 0) {
                                        downloadManager.cancelDownload(matchId, true);
                                    }
                                }
                            }
                        });
                // The unviewed mark follows owner.viewed, which onRecordEvent and
                // onSummaryRecordReady update.
                if (group.owner.viewed) {
                    summaryHolder.unviewedImage.setVisibility(View.INVISIBLE);
                } else {
                    summaryHolder.unviewedImage.setVisibility(View.VISIBLE);
                }
            } else if (type == typeFooter) {
                SummaryAdapter.FooterHolder holder = (SummaryAdapter.FooterHolder) cell;
                if (loadingFooter) {
                    holder.loadingView.setVisibility(View.VISIBLE);
                } else {
                    holder.loadingView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Redraws only the footer, at position summaryGroups.size(), and only when the state
         * changes.
         */
        public void setFooterLoading(boolean loading) {
            if (loadingFooter != loading) {
                loadingFooter = loading;
                notifyItemChanged(summaryGroups.size());
            }
        }

        private class FooterHolder
                extends RecyclerView.ViewHolder {

            public FrameLayout loadingView;

            public FooterHolder(View view) {
                super(view);
                loadingView = (FrameLayout) view
                        .findViewById(R.id.program_loading);
            }
        }

        /**
         * Views of one group row, looked up once when the holder is created.
         */
        public class SummaryHolder
                extends RecyclerView.ViewHolder {

            public LinearLayout linearLayout;

            public TextView titleText;

            public TextView serviceTypeText;

            public TextView serviceNumberText;

            public TextView startTimeText;

            public TextView countText;

            public ImageView unviewedImage;

            public ImageView folderImage;

            public RelativeLayout downloadLayout;

            public ImageView downloadImage;

            public ProgressBar downloadProgress;

            public CheckBox checkBox;

            SummaryHolder(View view) {
                super(view);
                linearLayout = (LinearLayout) view
                        .findViewById(R.id.linearLayout);
                titleText = (TextView) view.findViewById(R.id.wal_text_title);
                serviceTypeText = (TextView) view.findViewById(R.id.serviceType);
                serviceNumberText = (TextView) view
                        .findViewById(R.id.serviceNumber);
                startTimeText = (TextView) view.findViewById(R.id.startime);
                countText = (TextView) view.findViewById(R.id.count);
                unviewedImage = (ImageView) view.findViewById(R.id.rec_unviewed_img);
                folderImage = (ImageView) view.findViewById(R.id.rec_folder_img);
                downloadLayout = (RelativeLayout) view
                        .findViewById(R.id.wal_download_Layout);
                downloadImage = (ImageView) view
                        .findViewById(R.id.wal_download_img);
                downloadProgress = (ProgressBar) view
                        .findViewById(R.id.wal_download_progress);
                checkBox = (CheckBox) view.findViewById(R.id.check_box);
            }
        }
    }

    /**
     * Opens the rename dialog with the current title. The OK listener is attached after show
     * rather than through the builder, because a builder button closes the dialog on every click;
     * this way a rejected title keeps the dialog open with an error. A valid title starts the
     * rename request on a worker thread.
     */
    private void showEditTitleDialog(final StatusInfo record) {
        LinearLayout view = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_edittitle, null);
        final EditText titleEdit = (EditText) view
                .findViewById(R.id.edittitle);
        final TextView errorText = (TextView) view
                .findViewById(R.id.edit_title_error_message);
        titleEdit.setText(record.details.codec);
        // While the field has focus the dialog keeps the keyboard visible; losing focus hides it.
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (confirmDialog != null) {
                        confirmDialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        );
                    }
                } else {
                    InputMethodManager inputManager =
                            (InputMethodManager) getActivity()
                                    .getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(
                            titleEdit.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        // OK is disabled for an empty field, which also keeps isTitleCharactersValid from reading
        // the first character of an empty string.
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 0) {
                    confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setEnabled(false);
                } else {
                    confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(
                    CharSequence s, int start, int before, int count) {
            }
        });
        confirmDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_edit_title).setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                InputMethodManager inputManager =
                                        (InputMethodManager) getActivity()
                                                .getSystemService(
                                                        Context.INPUT_METHOD_SERVICE);
                                inputManager
                                        .hideSoftInputFromWindow(
                                                titleEdit.getWindowToken(),
                                                InputMethodManager.HIDE_NOT_ALWAYS);
                                confirmDialog.dismiss();
                                confirmDialog = null;
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        confirmDialog = null;
                    }
                }).show();
        confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final String title = titleEdit.getText().toString();
                        // Length is checked before characters, and an exception from the character
                        // check counts as an invalid title.
                        if (!isTitleWithinLimit(title)) {
                            errorText.setText(R.string.edit_title_over_limit);
                            errorText.setVisibility(View.VISIBLE);
                            return;
                        }
                        boolean result = false;
                        try {
                            result = isTitleCharactersValid(title);
                        } catch (Exception e) {
                        }
                        if (!result) {
                            // charCount is zero-based, so a failure on the second character shows
                            // 2.
                            String message = getString(
                                    R.string.edit_title_containing_irregular_character,
                                    String.valueOf(charCount + 1)
                            );
                            errorText.setText(message);
                            errorText.setVisibility(View.VISIBLE);
                            return;
                        }
                        errorText.setVisibility(View.GONE);
                        confirmDialog.dismiss();
                        confirmDialog = null;
                        final LoadingDialog loading = new LoadingDialog(getActivity());
                        loading.show();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                requestManager.renameRecording(
                                        deviceId, record.details.url, title,
                                        record.details.deviceId, new RequestManager.RenameCallback() {
                                            @Override
                                            public void onRenameResult(
                                                    int resultCode,
                                                    String retCode,
                                                    String unusedText,
                                                    String errorMessage,
                                                    String tranId) {
                                                // popupDialog is null when the reply arrives after
                                                // onStop.
                                                loading.dismiss();
                                                if (popupDialog != null) {
                                                    popupDialog.dismiss();
                                                }
                                                popupDialog = null;
                                                // On "OK" the row takes the new title at once and is
                                                // marked with job "031" and the transaction id, then
                                                // watched through pendingRefs and TransactionMonitor
                                                // until transactionListener settles it.
                                                if ((resultCode == 1)
                                                        && (retCode
                                                        .equals("OK"))) {
                                                    record.details.codec = title;
                                                    record.details.region = tranId;
                                                    record.details.channel = "031";
                                                    synchronized (pendingRefs) {
                                                        pendingRefs
                                                                .add(new WeakReference<StatusInfo>(
                                                                        record));
                                                    }
                                                    transactionMonitor.addTransaction(tranId);
                                                    if (!summaryMode) {
                                                        int index = recordItems.indexOf(record);
                                                        if (index >= 0) {
                                                            recordAdapter.notifyItemChanged(index);
                                                        }
                                                    }
                                                } else if (errorMessage != null) {
                                                    showAlertAsync(null, errorMessage);
                                                } else {
                                                    showAlertAsync(
                                                            null,
                                                            getString(R.string.error_edit_title));
                                                }
                                            }
                                        });
                            }
                        }).start();
                    }
                });
    }

    /**
     * Adds a record to watch later. Only "rec" content sends a request; "channel" and other types
     * do nothing. The resume point is parsed as an int, so a non-numeric value throws
     * NumberFormatException, and a negative one is sent as 0.
     */
    private void addWatchLater(final ContentInfo record) {
        if (record.contentSourceType.equals("rec")) {
            final LoadingDialog loading = new LoadingDialog(getActivity());
            loading.show();
            int position = Integer.parseInt(record.resumePoint);
            if (position < 0) {
                position = 0;
            }
            requestManager.sendWatchLaterRequest(
                    "0",
                    record.requestId,
                    record.title,
                    position,
                    record.deviceId16, new RequestManager.JsonCallback() {
                        @Override
                        public void onResponse(
                                int resultCode, JSONObject data) {
                            loading.dismiss();
                            String msg = null;
                            // A reply with status "OK" shows watchlater_msg only when the reply
                            // has one. Any other status shows error_msg, or the default failure
                            // when that is empty; error_code must be present because
                            // JSONObject.getString throws for a missing key, and any such
                            // exception also ends in the default failure.
                            if (resultCode == 1) {
                                try {
                                    if (data.getString("status")
                                            .equals("OK")) {
                                        if (data.has("watchlater_msg")) {
                                            msg = data
                                                    .getString("watchlater_msg");
                                        }
                                    } else {
                                        data.getString("error_code");
                                        msg = data.getString("error_msg");
                                        if ((msg == null)
                                                || (msg.isEmpty())) {
                                            msg = getString(R.string.add_watch_later_failed);
                                        }
                                    }
                                } catch (Exception e) {
                                    msg = getString(R.string.add_watch_later_failed);
                                }
                            } else {
                                msg = getString(R.string.add_watch_later_failed);
                            }
                            if (msg != null) {
                                showAlert(null, msg);
                            }
                        }
                    });
        } else if (record.contentSourceType.equals("channel")) {
        }
    }

    /**
     * Shows the premium introduction in the same dialog field as showAlert, so at most one of the
     * two is open. The link opens the URL from UrlConstants with ACTION_VIEW. On dismiss
     * setDialogMode sends the pendingAction notification unless an update is pending, then the
     * pending update and pendingAction are both reset.
     */
    private void showPremiumIntroduction(String title, String message) {
        if (!isVisibleToUser()) {
            return;
        }
        if (dialog == null) {
            HtmlDialogBuilder builder = new HtmlDialogBuilder(getActivity());
            final LayoutInflater layoutInflater =
                    (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogContent = layoutInflater.inflate(
                    R.layout.dialog_premium_introduction, null);
            TextView induction = (TextView) dialogContent
                    .findViewById(R.id.induction_premium_member_message);
            induction.setText(message);
            dialogContent.findViewById(R.id.show_premium_discripiton)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri uri = Uri.parse(
                                    UrlConstants.getDimoraProductUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            getActivity().startActivity(intent);
                        }
                    });
            builder.setView(dialogContent);
            builder.setCancelable(false);
            builder.setPositiveAction(getResources().getString(R.string.close_text),
                    new Runnable() {
                        @Override
                        public void run() {
                            dialog = null;
                        }
                    });
            dialog = (AlertDialog) builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!hasPendingUpdate()) {
                        setDialogMode(false);
                    }
                    setPendingUpdate(false);
                    pendingAction = 0;
                }
            });
            dialog.show();
        }
    }

    /**
     * Loads the records of each selected group before a bulk delete. One request per group is
     * posted to backgroundHandler, asking for up to 50 records after the entries already loaded
     * and filtered by the group's owner id. When loadedGroupCount reaches the number of groups,
     * the loading dialog closes, the counter resets and all entries go to confirmDeleteSelected.
     * backgroundHandler must not be null here.
     */
    private void loadAllSummaryDetails(final ArrayList<StatusGroup> selected) {
        final LoadingDialog loading = new LoadingDialog(getActivity());
        loading.show();
        for (final StatusGroup summary : selected) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    currentRequest = requestManager.startRecordingListing(
                            50, summary.entries.size(),
                            summary.owner.id, deviceId,
                            RecordingListingRequest.defaultDiskId,
                            currentSortKey, currentOrderKey,
                            RecordingListingRequest.defaultTitle,
                            RecordingListingRequest.defaultChType,
                            RecordingListingRequest.defaultMylabelId,
                            RecordingListingRequest.defaultPlay,
                            RecordingListingRequest.defaultGenre,
                            RecordingListingRequest.autoReserveDefault,
                            RecordingListingRequest.typeZero,
                            new RequestManager.RecordingListCallback() {
                                @Override
                                public void onRecordingListResult(
                                        int resultCode,
                                        String retCode,
                                        String unusedText,
                                        String unusedErrorMessage,
                                        int totalCount,
                                        int itemCount,
                                        ArrayList<Session> responseData) {
                                    // Counted before the early returns, so each reply counts
                                    // toward the total whether or not its data is used.
                                    ++loadedGroupCount;
                                    if ((isDetached())
                                            || (ReclistFragment.this.getActivity() == null)) {
                                        return;
                                    }
                                    if (!isVisibleToUser()) {
                                        if (loadedGroupCount == selected.size()) {
                                            loading.dismiss();
                                            loadedGroupCount = 0;
                                        }
                                        return;
                                    }
                                    if (resultCode == 1) {
                                        if (itemCount > 0) {
                                            for (int i = 0; i < responseData
                                                    .size(); i++) {
                                                StatusInfo record = new StatusInfo();
                                                record.details = responseData.get(i);
                                                summary.entries.add(record);
                                            }
                                        }
                                    } else if (resultCode == 2) {
                                        showAlertAsync(null, getString(
                                                R.string.get_SummaryData_list_failed));
                                    }
                                    if (loadedGroupCount == selected.size()) {
                                        loading.dismiss();
                                        loadedGroupCount = 0;
                                        ArrayList<StatusInfo> allDetails = new ArrayList<StatusInfo>();
                                        for (StatusGroup group : selected) {
                                            allDetails.addAll(group.entries);
                                        }
                                        confirmDeleteSelected(allDetails);
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Shows an alert from any thread. Nothing is shown while the fragment is not visible or while
     * the last footer function stored in AppPreferences is not 1.
     */
    private void showAlertAsync(final String title, final String message) {
        if (!isVisibleToUser()) {
            return;
        }
        if (AppPreferences.getLastFooterFunction() != 1) {
            return;
        }
        if (isMainThread()) {
            showAlert(title, message);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert(title, message);
                }
            });
        }
    }

    /**
     * Same checks and thread handling as showAlertAsync, for the premium introduction; the first
     * argument is passed on as its title.
     */
    private void showDialogAsync(final String message, final String body) {
        if (!isVisibleToUser()) {
            return;
        }
        if (AppPreferences.getLastFooterFunction() != 1) {
            return;
        }
        if (isMainThread()) {
            showPremiumIntroduction(message, body);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPremiumIntroduction(message, body);
                }
            });
        }
    }

    /**
     * True on the thread of the main Looper, the UI thread.
     */
    static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Whether a byte, taken as 0 to 255, starts a two-byte character in the title check; 130 is in
     * the first range and 133 in none.
     */
    private boolean isShiftJisLeadByte(int b) {
        return ((129 <= b) && (b <= 132))
                || ((136 <= b) && (b <= 159))
                || ((224 <= b) && (b <= 234));
    }

    /**
     * Second bytes accepted after a first byte of 136.
     */
    private boolean isShiftJisTrailByte(int b) {
        return (159 <= b) && (b <= 252);
    }

    /**
     * Second bytes accepted after any other first byte: 64 to 126 and 128 to 252, so 127 is
     * refused.
     */
    private boolean isShiftJisTrailAny(int b) {
        return ((64 <= b) && (b <= 126))
                || ((128 <= b) && (b <= 252));
    }

    /**
     * The MS932 byte length must be below maxTitleBytes: 255 two-byte characters give 510 bytes
     * and pass, 256 give 512 and fail. An unsupported encoding counts as too long.
     */
    private boolean isTitleWithinLimit(String title) {
        try {
            byte[] bArray = title.getBytes("MS932");
            return bArray.length < maxTitleBytes;
        } catch (UnsupportedEncodingException uee) {
            return false;
        }
    }

    /**
     * Walks the MS932 bytes of the title and returns true only when every character is accepted,
     * leaving charCount at the index of the first rejected one. A title whose first character is
     * U+301C returns true at once, without the walk. The title must not be empty, since its first
     * character is read.
     */
    private boolean isTitleCharactersValid(String title) throws UnsupportedEncodingException {
        boolean result = false;
        boolean hasMacrons = false;
        String strChar = Integer.toHexString(Integer.valueOf(title.charAt(0)));
        if (strChar.equals("301c")) {
            return true;
        }
        byte[] bArray = title.getBytes("MS932");
        charCount = 0;
        int iCharArray = 0;
        // A first byte in a lead range takes the next byte with it, and a title that ends right
        // after a lead byte is rejected. The pair forms a 16-bit value that must fall in one of
        // the listed ranges: first byte 130 and second 160 give 130 * 256 + 160 = 33440, inside
        // 33088 to 34046, so that character passes.
        for (int i = 0; i < bArray.length; i++) {
            int iChar = bArray[i] & 0xFF;
            // Recomputed for every character: true only when its first byte is 136, which narrows
            // the second bytes allowed.
            hasMacrons = 136 == iChar;
            if (isShiftJisLeadByte(iChar)) {
                i++;
                if (i >= bArray.length) {
                    return false;
                }
                int iByteNext = bArray[i] & 0xFF;
                if (hasMacrons) {
                    if (!isShiftJisTrailByte(iByteNext)) {
                        return false;
                    }
                } else if (!isShiftJisTrailAny(iByteNext)) {
                    return false;
                }
                int doubleO = (iChar << 8) | iByteNext;
                if (((33088 <= doubleO) && (doubleO <= 34046))
                        || ((34975 <= doubleO) && (doubleO <= 39070))
                        || ((39071 <= doubleO) && (doubleO <= 40956))
                        || ((57408 <= doubleO) && (doubleO <= 60156))) {
                    result = true;
                } else {
                    return false;
                }
            } else {
                // String.getBytes writes '?' (63) for a character the charset cannot encode, so a
                // 63 byte where the title has no '?' marks such a character and rejects it. Other
                // single bytes must be in 32 to 126 or 161 to 223.
                if ((title.charAt(iCharArray) != '?') && (iChar == 63)) {
                    return false;
                }
                if (((32 <= iChar) && (iChar <= 126))
                        || ((161 <= iChar) && (iChar <= 223))) {
                    result = true;
                } else {
                    return false;
                }
            }
            // iCharArray moves once per character, not per byte, so it stays on the character that
            // produced the current bytes.
            iCharArray++;
            charCount++;
        }
        return result;
    }

    /**
     * Accepts a tap only when more than 500 ms have passed since lastClickTime: after a tap at
     * 10,000 ms, one at 10,500 is ignored and one at 10,501 accepted.
     */
    private boolean isClickAllowed() {
        return System.currentTimeMillis() > lastClickTime + 500L;
    }

    /**
     * Swipe refresh is allowed only outside select mode, and then only when no adapter is set, the
     * current list is empty, or the list is at its very top, with position 0 first and its Y at 0.
     */
    private void updateRefreshEnabled() {
        if (selectMode) {
            swipeRefresh.setEnabled(false);
            return;
        }
        if (recyclerView.getAdapter() == null) {
            swipeRefresh.setEnabled(true);
            return;
        }
        if (!summaryMode) {
            if (recordItems.size() == 0) {
                swipeRefresh.setEnabled(true);
                return;
            }
        } else if (summaryGroups.size() == 0) {
            swipeRefresh.setEnabled(true);
            return;
        }
        if ((((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0)
                && ((int) recyclerView.getChildAt(0).getY() == 0)) {
            swipeRefresh.setEnabled(true);
            return;
        }
        swipeRefresh.setEnabled(false);
    }

    /**
     * The host's delete action. The flat list confirms the selected records directly; the summary
     * list first loads every selected group's records through loadAllSummaryDetails. An empty
     * selection does nothing.
     */
    @Override
    public void onActionSelected(BaseFragment.ActionType type) {
        if (type == BaseFragment.ActionType.ACTION_TYPE_DELETE) {
            if (!summaryMode) {
                if (!selectedRecords.isEmpty()) {
                    confirmDeleteSelected(selectedRecords);
                }
            } else if (!selectedGroups.isEmpty()) {
                loadAllSummaryDetails(selectedGroups);
            }
        }
    }

    /**
     * Marks a played recording as viewed by setting details.paused. Only "rec" content is handled,
     * and a row matches when its details.id, url and token equal the event's deviceId16, diskId
     * and contentId. The row in lastSelectedRef is tried first; in the summary list its group's
     * viewed flag is then set to whether every loaded entry of that group is viewed.
     */
    public void onRecordEvent(final ContentInfo record) {
        if (!"rec".equals(record.contentSourceType)) {
            return;
        }
        // Nothing happens when lastSelectedRef holds no record. When it holds a different one, a
        // worker thread scans the flat list for the match and redraws that row on the UI thread;
        // the summary list is not searched then.
        StatusInfo r = lastSelectedRef.get();
        if (r != null) {
            if ((r.details.id
                    .equals(record.deviceId16))
                    && (r.details.url.equals(record.diskId))
                    && (r.details.token.equals(record.contentId))) {
                r.details.paused = true;
                if (!summaryMode) {
                    if (recordAdapter != null) {
                        int index = recordItems.indexOf(r);
                        if (index >= 0) {
                            recordAdapter.notifyItemChanged(index);
                        }
                    }
                } else if (summaryAdapter != null) {
                    for (int i = 0; i < summaryGroups.size(); i++) {
                        StatusGroup g = summaryGroups.get(i);
                        if (!g.entries.contains(r)) {
                            continue;
                        }
                        boolean allViewed = true;
                        for (int j = 0; j < g.entries.size(); j++) {
                            if (!g.entries.get(j).details.paused) {
                                allViewed = false;
                                break;
                            }
                        }
                        g.owner.viewed = allViewed;
                        summaryAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if ((!summaryMode)
                                && (recordAdapter != null)) {
                            for (int i = 0; i < recordItems.size(); i++) {
                                if (!(recordItems.get(i) instanceof StatusInfo)) {
                                    continue;
                                }
                                final StatusInfo item = (StatusInfo) recordItems.get(i);
                                if ((item.details.id
                                        .equals(record.deviceId16))
                                        && (item.details.url.equals(record.diskId))
                                        && (item.details.token.equals(record.contentId))) {
                                    item.details.paused = true;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (recordAdapter != null) {
                                                int index = recordItems.indexOf(item);
                                                if (index >= 0) {
                                                    recordAdapter.notifyItemChanged(index);
                                                }
                                            }
                                        }
                                    });
                                    break;
                                }
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Closes the message dialog on its positive button; other buttons leave it open.
     */
    @Override
    public void onDialogButton(
            String unusedTag, Dialog dialog, int which, Object item) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
        }
    }

    /**
     * Creates the fragment with the device id stored under DEVICEID16, which onCreateView reads
     * back.
     */
    public static ReclistFragment newInstance(String deviceId) {
        Bundle bundle = new Bundle();
        bundle.putString("DEVICEID16", deviceId);
        ReclistFragment tabPage = new ReclistFragment();
        tabPage.setArguments(bundle);
        return tabPage;
    }

    /**
     * Starts a full reload of the flat list with the given sort; in select mode it does nothing,
     * so a reload does not drop a selection. The old worker is quit and the last request cancelled
     * before a fresh worker is made. The list, pendingRefs and lastSelectedRef are cleared, and
     * rows with an open transaction are registered again when their page arrives. On a first run
     * an empty String at index 0 adds the HDD notice row.
     */
    private void loadRecordList(final String sortKey, final String orderKey) {
        if (selectMode) {
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        recordAdapter.setFooterLoading(true);
        noContentsLayout.setVisibility(View.INVISIBLE);
        if (backgroundHandler != null) {
            backgroundHandler.quit();
            backgroundHandler = null;
        }
        if (currentRequest != null) {
            currentRequest.requestCancel();
        }
        backgroundHandler = new BackgroundHandler(ReclistFragment.class.getSimpleName());
        recordItems.clear();
        recordAdapter.notifyDataSetChanged();
        pendingRefs.clear();
        lastSelectedRef.clear();
        if (app.isFirstRun()) {
            recordItems.add(0, new String());
        }
        loadRecordPage(50, 0, sortKey, orderKey);
    }

    /**
     * The same reset for the summary list, except that pendingRefs and lastSelectedRef are left as
     * they are.
     */
    private void loadSummaryList(final String sortKey, final String orderKey) {
        if (selectMode) {
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        summaryAdapter.setFooterLoading(true);
        noContentsLayout.setVisibility(View.INVISIBLE);
        if (backgroundHandler != null) {
            backgroundHandler.quit();
            backgroundHandler = null;
        }
        if (currentRequest != null) {
            currentRequest.requestCancel();
        }
        backgroundHandler = new BackgroundHandler(ReclistFragment.class.getSimpleName());
        summaryGroups.clear();
        summaryAdapter.notifyDataSetChanged();
        loadSummaryPage(50, 0, sortKey, orderKey);
    }

    public boolean isVisibleToUser() {
        return visible;
    }

    /**
     * Brings the fragment up for deviceId: registers the task and transaction listeners, replaces
     * the scroll listener and sets the refresh listener. The list is loaded only on the first call
     * or when forceReload is set, and that load always returns to the flat list sorted by the
     * spinner choice.
     */
    public void setup(boolean reloadFlag, String deviceId, boolean forceReload) {
        visible = true;
        suppressReload = reloadFlag;
        downloadManager.addTaskListener(taskListener);
        transactionMonitor.addListener(transactionListener);
        this.deviceId = deviceId;
        final ServiceConfig serviceConfig = app
                .getDeviceDetails(this.deviceId);
        recyclerView.clearOnScrollListeners();
        // Also handles header hiding and paging. A drag stores the first visible position; a later
        // jump of more than one row from it shows header and footer when going up and hides the
        // header when going down. From position 5, reaching 6 changes nothing and reaching 7 hides
        // the header, since small moves add up until they pass one row.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean dragging = false;

            // Stays -1 until the first drag, so scrolls before any drag never change the header.
            private int lastFirstPosition = -1;

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                // Refresh is re-evaluated only when scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    dragging = true;
                } else {
                    dragging = false;
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateRefreshEnabled();
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }

            @Override
            public void onScrolled(final RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                int first = ((LinearLayoutManager) view.getLayoutManager())
                        .findFirstVisibleItemPosition();
                int last = ((LinearLayoutManager) view.getLayoutManager())
                        .findLastVisibleItemPosition();
                int items = view.getAdapter().getItemCount();
                if (dragging) {
                    lastFirstPosition = first;
                    dragging = false;
                }
                if (lastFirstPosition != -1) {
                    boolean horizontal = false;
                    if (first > lastFirstPosition) {
                        horizontal = first > lastFirstPosition + 1;
                    } else if (first < lastFirstPosition) {
                        horizontal = first < lastFirstPosition - 1;
                    }
                    if (!selectMode) {
                        if (horizontal) {
                            if (lastFirstPosition > first) {
                                listener.setViewVisible(
                                        BaseFragment.ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
                                listener.setViewVisible(
                                        BaseFragment.ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
                                lastFirstPosition = first;
                            } else if (lastFirstPosition < first) {
                                listener.setViewVisible(
                                        BaseFragment.ViewElement.VIEW_MAIN_HEADER_LAYOUT, false);
                                listener.setElementHidden(
                                        BaseFragment.ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
                                lastFirstPosition = first;
                            }
                        }
                    }
                }
                if (serviceConfig.isRecordable()) {
                    // The end is reached when the first visible position plus the visible children
                    // equals the item count, and the first row is not at position 0: 51 items with
                    // 42 first and 9 children. Once nextOffset reaches the total the footer stops;
                    // otherwise the next page of 50 is posted unless that offset was already
                    // requested.
                    if ((items != 0) && (first != 0)
                            && (items == first + view.getChildCount())) {
                        hideChangeListButton();
                        if (nextOffset >= totalCount) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RecyclerView.Adapter adapter = view.getAdapter();
                                    if ((adapter instanceof RecordAdapter)) {
                                        ((RecordAdapter) adapter).setFooterLoading(false);
                                    } else if ((adapter instanceof SummaryAdapter)) {
                                        ((SummaryAdapter) adapter).setFooterLoading(false);
                                    }
                                }
                            });
                            return;
                        }
                        if (backgroundHandler == null) {
                            backgroundHandler = new BackgroundHandler(ReclistFragment.class.getSimpleName());
                        }
                        backgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (requestedOffset == nextOffset) {
                                    return;
                                }
                                // On a recordable device the page type follows summaryMode.
                                if (!summaryMode) {
                                    loadRecordPage(50, nextOffset, currentSortKey, currentOrderKey);
                                } else {
                                    loadSummaryPage(50, nextOffset, currentSortKey, currentOrderKey);
                                }
                                requestedOffset = nextOffset;
                            }
                        });
                        return;
                    }
                    // When the last row is the last visible one and at least its upper half lies
                    // inside the list, the switch button is hidden; otherwise it is shown again
                    // unless already visible.
                    View lastItem = null;
                    if (view.findViewHolderForAdapterPosition(items - 1) != null) {
                        lastItem = view.findViewHolderForAdapterPosition(items - 1).itemView;
                    }
                    View beforeLastItem = null;
                    if (view.findViewHolderForAdapterPosition(items - 2) != null) {
                        beforeLastItem = view.findViewHolderForAdapterPosition(items - 2).itemView;
                    }
                    if ((lastItem != null) && (beforeLastItem != null)) {
                        if ((last == items - 1)
                                && (view.getHeight()
                                - lastItem.getHeight() <= beforeLastItem.getBottom())
                                && (lastItem.getBottom()
                                - lastItem.getHeight() / 2 <= view.getHeight())) {
                            hideChangeListButton();
                            return;
                        }
                        if (changeListButton
                                .getVisibility() == View.VISIBLE) {
                            return;
                        }
                    } else if (changeListButton.getVisibility() == View.VISIBLE) {
                        return;
                    }
                } else {
                    // Devices that are not recordable page only the flat list, and
                    // showChangeListButton never makes the button visible for them.
                    if ((items != 0) && (first != 0)
                            && (items == first + view.getChildCount())) {
                        hideChangeListButton();
                        if (nextOffset >= totalCount) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RecyclerView.Adapter adapter = view.getAdapter();
                                    if ((adapter instanceof RecordAdapter)) {
                                        ((RecordAdapter) adapter).setFooterLoading(false);
                                    } else if ((adapter instanceof SummaryAdapter)) {
                                        ((SummaryAdapter) adapter).setFooterLoading(false);
                                    }
                                }
                            });
                            return;
                        }
                        if (backgroundHandler == null) {
                            backgroundHandler = new BackgroundHandler(ReclistFragment.class.getSimpleName());
                        }
                        backgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (requestedOffset == nextOffset) {
                                    return;
                                }
                                loadRecordPage(50, nextOffset, currentSortKey, currentOrderKey);
                                requestedOffset = nextOffset;
                            }
                        });
                        return;
                    }
                    View lastItem = null;
                    if (view.findViewHolderForAdapterPosition(items - 1) != null) {
                        lastItem = view.findViewHolderForAdapterPosition(items - 1).itemView;
                    }
                    View beforeLastItem = null;
                    if (view.findViewHolderForAdapterPosition(items - 2) != null) {
                        beforeLastItem = view.findViewHolderForAdapterPosition(items - 2).itemView;
                    }
                    if ((lastItem != null) && (beforeLastItem != null)) {
                        if ((last == items - 1)
                                && (view.getHeight()
                                - lastItem.getHeight() <= beforeLastItem.getBottom())
                                && (lastItem.getBottom()
                                - lastItem.getHeight() / 2 <= view.getHeight())) {
                            hideChangeListButton();
                            return;
                        }
                        if (selectMode) {
                            return;
                        }
                    } else if (selectMode) {
                        return;
                    }
                }
                showChangeListButton();
            }
        });
        // Pull to refresh stops the spinner at once, hides the switch button for 3 seconds, starts
        // a crawl for the device and reloads the current list with the spinner's sort.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                hideChangeListButton();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showChangeListButton();
                    }
                }, 3000L);
                CrawlManager.getInstance().start(ReclistFragment.this.deviceId);
                int matchId = sortOptionValues.get(
                        sortSpinner.getSelectedItemPosition());
                if (matchId == 0) {
                    if (!summaryMode) {
                        loadRecordList(sortDate, orderDesc);
                    } else {
                        loadSummaryList(sortDate, orderDesc);
                    }
                } else if (matchId == 1) {
                    if (!summaryMode) {
                        loadRecordList(sortTitle, orderDesc);
                    } else {
                        loadSummaryList(sortTitle, orderDesc);
                    }
                } else if (matchId == 2) {
                    if (!summaryMode) {
                        loadRecordList(sortRecMode, orderAsc);
                    } else {
                        loadSummaryList(sortRecMode, orderAsc);
                    }
                } else if (matchId == 3) {
                    if (!summaryMode) {
                        loadRecordList(sortDate, orderAsc);
                    } else {
                        loadSummaryList(sortDate, orderAsc);
                    }
                } else {
                    if (matchId == 4) {
                        if (!summaryMode) {
                            loadRecordList(sortTitle, orderAsc);
                        } else {
                            loadSummaryList(sortTitle, orderAsc);
                        }
                    }
                }
            }
        });
        // First call or forced reload: back to the flat list with its footer loading.
        // sortOptionValues turns the spinner position into a pair: id 0 date descending, 1 title
        // descending, 2 record mode ascending, 3 date ascending, 4 title ascending.
        if ((forceReload)
                || (initialLoad)) {
            initialLoad = false;
            if (paused) {
                paused = false;
            }
            summaryMode = false;
            if (serviceConfig.isRecordable()) {
                changeListButton.setVisibility(View.VISIBLE);
            } else {
                changeListButton.setVisibility(View.GONE);
            }
            reclistListener.onPanelShown();
            updateRefreshEnabled();
            recyclerView.setAdapter(recordAdapter);
            recordAdapter.setFooterLoading(true);
            changeListButton.setContent(3, getString(R.string.disp_matome_list), 0);
            int matchId = sortOptionValues.get(
                    sortSpinner.getSelectedItemPosition());
            if (matchId == 0) {
                loadRecordList(sortDate, orderDesc);
            } else if (matchId == 1) {
                loadRecordList(sortTitle, orderDesc);
            } else if (matchId == 2) {
                loadRecordList(sortRecMode, orderAsc);
            } else if (matchId == 3) {
                loadRecordList(sortDate, orderAsc);
            } else {
                if (matchId == 4) {
                    loadRecordList(sortTitle, orderAsc);
                }
            }
            return;
        }
    }

    /**
     * Marks the first summary group with the given owner id as viewed and redraws it; in the flat
     * list it does nothing.
     */
    public void onSummaryRecordReady(String groupId) {
        if (!summaryMode) {
            return;
        }
        if (summaryGroups == null) {
            return;
        }
        for (int i = 0; i < summaryGroups.size(); i++) {
            StatusGroup g = summaryGroups.get(i);
            if (!groupId.equals(g.owner.id)) {
                continue;
            }
            g.owner.viewed = true;
            int index = summaryGroups.indexOf(g);
            if (index >= 0) {
                summaryAdapter.notifyItemChanged(index);
                return;
            }
            break;
        }
    }

    /**
     * reclistListener stays null when the activity does not implement ReclistListener.
     */
    @Override
    public void onAttach(Activity ctx) {
        super.onAttach(ctx);
        if ((ctx instanceof ReclistListener)) {
            reclistListener = (ReclistListener) ctx;
        }
    }

    /**
     * Rebinds all rows of the current list after a configuration change, unless no adapter is set
     * yet.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (recyclerView.getAdapter() == null) {
            return;
        }
        refreshAdapter();
        recyclerView.invalidate();
    }

    /**
     * Builds the views, both adapters, the sort spinner and the buttons, and starts polling; the
     * list itself is loaded later, by setup.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_reclist, container, false);
        Bundle bundle = getArguments();
        // Without arguments the device id is an empty string.
        String deviceId = bundle != null ? bundle.getString("DEVICEID16") : "";
        this.deviceId = deviceId;
        app = ForDigaApplication.getInstance();
        dlnaManager = DlnaManager.getInstance();
        requestManager = RequestManager.getInstance();
        downloadManager = DownloadTaskManager.getInstance();
        rendererManager = RendererManager.getInstance();
        transactionMonitor = TransactionMonitor.getInstance();
        noContentsLayout = (LinearLayout) view
                .findViewById(R.id.program_list_nocontents);
        recyclerView = (RecyclerView) view
                .findViewById(R.id.recycler_view);
        swipeRefresh = (SwipeRefreshLayout) view
                .findViewById(R.id.swipe_refresh);
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setColorSchemeResources(R.color.menu_blue1);
        // The lists are created here and the adapters read them, so nothing can bind before this
        // runs.
        recordItems = new ArrayList<Object>();
        selectedRecords = new ArrayList<StatusInfo>();
        selectedGroups = new ArrayList<StatusGroup>();
        recordAdapter = new RecordAdapter(getActivity());
        recyclerView.setAdapter(recordAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new LastItemFillDecoration());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                new LinearLayoutManager(getActivity()).getOrientation()));
        // Touches on the list go to the host, whose result decides whether they are consumed.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                return reclistListener.handleTouchEvent(ev);
            }
        });
        ((SimpleItemAnimator) recyclerView
                .getItemAnimator()).setSupportsChangeAnimations(false);
        summaryGroups = new ArrayList<StatusGroup>();
        summaryAdapter = new SummaryAdapter(getActivity());
        sortSpinner = (Spinner) view.findViewById(R.id.broadcast_or_title_sort_select_spinner);
        // The record-mode label is added after the standard labels, at position 4; the adapter's
        // getCount below drops it in summary mode.
        ArrayList<String> sortLabels = new ArrayList<String>(
                Arrays.asList(getResources().getStringArray(R.array.search_order_label)));
        sortLabels.add(getString(R.string.recmode));
        sortOptionValues.add(Integer.valueOf(0));
        sortOptionValues.add(Integer.valueOf(3));
        sortOptionValues.add(Integer.valueOf(1));
        sortOptionValues.add(Integer.valueOf(4));
        sortOptionValues.add(Integer.valueOf(2));
        ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.layout_sort_spinner_item, sortLabels) {
            @Override
            public int getCount() {
                if (summaryMode) {
                    return super.getCount() - 1;
                }
                return super.getCount();
            }

            @Override
            public View getDropDownView(
                    int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setText(getItem(position));
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position));
                return view;
            }
        };
        sortAdapter.setDropDownViewResource(
                R.layout.layout_sort_spinner_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);
        // The spinner starts unfocusable so the selection restored from AppPreferences below loads
        // nothing: the first onItemSelected only makes it focusable. Later selections reload the
        // current list, notify the host unless suppressReload is set, and store the chosen id.
        sortSpinner.setFocusable(false);
        sortSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
                        if (!sortSpinner.isFocusable()) {
                            sortSpinner.setFocusable(true);
                        } else {
                            int matchId = sortOptionValues.get(position);
                            if (matchId == 0) {
                                if (!summaryMode) {
                                    loadRecordList(sortDate, orderDesc);
                                } else {
                                    loadSummaryList(sortDate, orderDesc);
                                }
                            } else if (matchId == 1) {
                                if (!summaryMode) {
                                    loadRecordList(sortTitle, orderDesc);
                                } else {
                                    loadSummaryList(sortTitle, orderDesc);
                                }
                            } else if (matchId == 2) {
                                if (!summaryMode) {
                                    loadRecordList(sortRecMode, orderAsc);
                                } else {
                                    loadSummaryList(sortRecMode, orderAsc);
                                }
                            } else if (matchId == 3) {
                                if (!summaryMode) {
                                    loadRecordList(sortDate, orderAsc);
                                } else {
                                    loadSummaryList(sortDate, orderAsc);
                                }
                            } else if (matchId == 4) {
                                if (!summaryMode) {
                                    loadRecordList(sortTitle, orderAsc);
                                } else {
                                    loadSummaryList(sortTitle, orderAsc);
                                }
                            }
                            if (!suppressReload) {
                                reclistListener.onSortChanged();
                            }
                            AppPreferences
                                    .setRecordListSortOrder(matchId);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        sortLayout = (LinearLayout) view.findViewById(
                R.id.broadcast_or_title_sort_select);
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortSpinner.performClick();
            }
        });
        // Restores the stored sort id by finding its position in sortOptionValues.
        int order = AppPreferences.getRecordListSortOrder();
        int index = sortOptionValues.indexOf(order);
        sortSpinner.setSelection(index);
        selectButton = (Button) view.findViewById(R.id.select_button);
        // Select mode is premium-only. Others see the feature text followed by the premium
        // introduction, with pendingAction 2.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppPreferences.isPremiumUser()) {
                    pendingAction = 2;
                    String message = getString(R.string.record_select_button_description) + "\n\n";
                    message += getString(R.string.induction_premium_member_for_favorite_function_overlay_tap);
                    showDialogAsync(null, message);
                    return;
                }
                if (selectMode) {
                    exitSelectMode();
                } else {
                    enterSelectMode();
                }
            }
        });
        loadingLayout = (FrameLayout) view.findViewById(R.id.rec_loading);
        changeListButton = (FloatingButton) view.findViewById(R.id.rec_changelist_control_button);
        changeListButton.setContent(3,
                getString(R.string.disp_matome_list), 0);
        // Switches lists and loads the new one. The summary list offers no record-mode sort, so
        // with id 2 chosen it sets summaryMode first and selects the position of id 0; the
        // spinner's listener then loads the summary list by date descending. The select button is
        // hidden in the summary list.
        changeListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int matchId;
                if (!summaryMode) {
                    changeListButton.setContent(3,
                            getString(R.string.disp_all_list), 0);
                    selectButton.setVisibility(View.GONE);
                    recyclerView.setAdapter(summaryAdapter);
                    summaryAdapter.setFooterLoading(true);
                    matchId = sortOptionValues.get(
                            sortSpinner.getSelectedItemPosition());
                    if (matchId == 0) {
                        loadSummaryList(sortDate, orderDesc);
                    } else if (matchId == 1) {
                        loadSummaryList(sortTitle, orderDesc);
                    } else if (matchId == 2) {
                        summaryMode = true;
                        int recmodeVal = sortOptionValues.indexOf(0);
                        sortSpinner.setSelection(recmodeVal);
                    } else if (matchId == 3) {
                        loadSummaryList(sortDate, orderAsc);
                    } else {
                        if (matchId == 4) {
                            loadSummaryList(sortTitle, orderAsc);
                        }
                    }
                    summaryMode = true;
                    return;
                }
                changeListButton.setContent(3,
                        getString(R.string.disp_matome_list), 0);
                selectButton.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(recordAdapter);
                recordAdapter.setFooterLoading(true);
                matchId = sortOptionValues.get(
                        sortSpinner.getSelectedItemPosition());
                if (matchId == 0) {
                    loadRecordList(sortDate, orderDesc);
                } else if (matchId == 1) {
                    loadRecordList(sortTitle, orderDesc);
                } else if (matchId == 2) {
                    loadRecordList(sortRecMode, orderAsc);
                } else if (matchId == 3) {
                    loadRecordList(sortDate, orderAsc);
                } else {
                    if (matchId == 4) {
                        loadRecordList(sortTitle, orderAsc);
                    }
                }
                summaryMode = false;
            }
        });
        viewCreated = true;
        registerAction(67720);
        // Polling starts under the class name and is scheduled at once only when the fragment is
        // visible.
        startPolling(this.getClass().getSimpleName());
        if (getUserVisibleHint()) {
            schedulePolling();
        }
        return view;
    }

    /**
     * Stops polling and removes the listeners that setup registered.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        resetPolling();
        if (downloadManager != null) {
            downloadManager.removeTaskListener(taskListener);
        }
        if (transactionMonitor != null) {
            transactionMonitor.removeListener(transactionListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When the host resumes the fragment it leaves select mode and asks the host to load content
     * for the device.
     */
    @Override
    public void onResumeFragment() {
        exitSelectMode();
        reclistListener.loadContent(deviceId, 1, "");
    }

    /**
     * Reloads on start when the fragment is visible, its view exists and action flags are pending,
     * clearing the flags first.
     */
    @Override
    public void onStart() {
        super.onStart();
        if ((isVisibleToUser())
                && (viewCreated)
                && (hasActionFlags())) {
            clearActionFlags();
            setup(suppressReload, deviceId, true);
        }
    }

    /**
     * Cancels every dialog the fragment tracks and clears the fields, so replies that arrive after
     * stopping find null and dismiss nothing.
     */
    @Override
    public void onStop() {
        if (popupDialog != null) {
            popupDialog.cancel();
            popupDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.cancel();
            confirmDialog = null;
        }
        if (extraDialog != null) {
            extraDialog.cancel();
            extraDialog = null;
        }
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        if (pendingCopyDialog != null) {
            pendingCopyDialog.cancel();
            pendingCopyDialog = null;
        }
        if (pendingConfirmDialog != null) {
            pendingConfirmDialog.cancel();
            pendingConfirmDialog = null;
        }
        super.onStop();
    }

    /**
     * Same checks as onStart, but reloads the current list by the spinner's sort without going
     * through setup, then resumes polling.
     */
    @Override
    public void onLeave() {
        super.onLeave();
        if ((isVisibleToUser())
                && (viewCreated)
                && (hasActionFlags())) {
            clearActionFlags();
            int matchId = sortOptionValues.get(
                    sortSpinner.getSelectedItemPosition());
            if (matchId == 0) {
                if (!summaryMode) {
                    loadRecordList(sortDate, orderDesc);
                } else {
                    loadSummaryList(sortDate, orderDesc);
                }
            } else if (matchId == 1) {
                if (!summaryMode) {
                    loadRecordList(sortTitle, orderDesc);
                } else {
                    loadSummaryList(sortTitle, orderDesc);
                }
            } else if (matchId == 2) {
                if (!summaryMode) {
                    loadRecordList(sortRecMode, orderAsc);
                } else {
                    loadSummaryList(sortRecMode, orderAsc);
                }
            } else if (matchId == 3) {
                if (!summaryMode) {
                    loadRecordList(sortDate, orderAsc);
                } else {
                    loadSummaryList(sortDate, orderAsc);
                }
            } else if (matchId == 4) {
                if (!summaryMode) {
                    loadRecordList(sortTitle, orderAsc);
                } else {
                    loadSummaryList(sortTitle, orderAsc);
                }
            }
        }
        resumePolling();
    }

    /**
     * visible is updated before the checks that read it. Hiding leaves select mode, and showing
     * with pending action flags runs a forced setup. Polling resumes when visible and active, and
     * is cancelled when hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        visible = isVisibleToUser;
        if ((!isVisibleToUser)
                && (viewCreated)) {
            exitSelectMode();
        }
        if ((isVisibleToUser())
                && (viewCreated)
                && (hasActionFlags())) {
            clearActionFlags();
            setup(suppressReload, deviceId, true);
        }
        if (visible) {
            if (isPollingActive()) {
                resumePolling();
            }
        } else {
            cancelPolling();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Rebinds every row of whichever list is showing.
     */
    public void refreshAdapter() {
        if (summaryMode) {
            summaryAdapter.notifyDataSetChanged();
        } else {
            recordAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Callbacks the host activity provides; onAttach takes them from the activity.
     */
    public interface ReclistListener {

        void openProgramDetail(EventRecord record);

        void startPlayback(
                ContentInfo info, JsonParams params, int downloadId);

        void loadContent(String deviceId, int unused, String unusedText);

        void showConfirmDialog(boolean editMode, String keyword, String hint, Runnable callback);

        /**
         * Gets touches on the list and on record rows with content; those touch listeners return
         * its result.
         */
        boolean handleTouchEvent(MotionEvent event);

        void onSortChanged();

        void onPanelShown();

        void onPanelHidden();

        void showFullScreenPopup(String deviceId, Object summary);

        /**
         * Called with true while any record or group is selected.
         */
        void setDeleteEnabled(boolean flag);

        void setDeleteMode(boolean flag);

        void requestCheckHddRemain();
    }

}
