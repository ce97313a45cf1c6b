/*
 * Shows the programs related to one article inside a RecyclerView. The list type in the arguments
 * picks upcoming reservations or recordings, and a single empty-message row appears when no rows
 * are left. onCreateView takes the first list from the host activity through RelatedPgmListener. A
 * swipe, or a pending update seen in onLeave, clears that list and fetches it again through
 * RequestManager, whose callback filters the rows and rebinds the adapter. Row taps go back to the
 * host to open an article or, for recordings, to play with a download id found per channel. A
 * header cast toggle switches the header theme, and polling through the base class reports the
 * list type to analytics.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RelatedProgramRequest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.model.ProgramItem;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.model2.EventRecord;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RelatedPgmFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {

    /**
     * Tag passed to showDialog for the pairing error shown when a recording row is tapped.
     */
    private static String errorTag = "ERROR";

    // ======================================================
    //  Public Inner Types
    // ======================================================

    public interface RelatedPgmListener {
        /**
         * Called from the back button and from both exits of the fetch error dialog, so the host
         * decides how this screen is closed.
         */
        void onCloseRequested();
        /**
         * Called when cast is being turned on but DeviceSessionManager reports no connected home;
         * the toggle then stays off.
         */
        void onCastDeviceUnavailable();
        /**
         * Receives a row converted with EventRecord.fromSegment, from the detail icon of recording
         * rows or from a tap on any other row.
         */
        void onArticleSelected(EventRecord article);
        /**
         * Supplies the rows shown before any fetch; onCreateView accepts null or empty and
         * replaces either with a fresh empty list.
         */
        ArrayList<ProgramItem> getRelatedList(String articleId, RelatedProgramRequest.RelatedListType type);
        /**
         * downloadId is whatever downloadAll found, and 0 when no download task matched.
         */
        void onPlayRequested(ContentInfo info, JsonParams presentation, int downloadId);
    }

    // ======================================================
    //  Private Inner Types
    // ======================================================

	private class RelatedPgmAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Used both to inflate cells and to resolve row text colours with ContextCompat.
         */
        private Context context = null;
        private LayoutInflater inflater = null;

		/**
		 * The inflater comes from the given context's system service; onCreateView passes the
		 * attached activity.
		 */
		public RelatedPgmAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

        @Override
        public int getItemCount() {
            // An empty list still reports one item so the empty-message cell is drawn. For
            // example, 0 rows gives a count of 1, and 3 rows gives 3. This reads the field each
            // time, so replacing relatedList in onCreateView is picked up without a new adapter.
            if (relatedList.size() > 0) {
                return relatedList.size();
            } else {
                return 1;
            }
        }

        // 1: empty view, 2: program cell
        @Override
        public int getItemViewType(int position) {
            // The type depends only on whether the list is empty, never on the position, so every
            // row shares one type: 1 for the single empty cell, 2 for program rows.
            if (relatedList == null || relatedList.size() == 0) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflated layout must match the view type, because onBindViewHolder casts the
            // holder on the same type.
            switch (viewType) {
                case 1:
                    View emptyCellView = inflater.inflate(R.layout.layout_empty_view, parent, false);
                    return new EmptyViewHolder(emptyCellView);
                case 2:
                    View cellView = inflater.inflate(R.layout.relatedpgm_list_cell, parent, false);
                    return new RelatedPgmViewHolder(cellView);
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // The type is checked again here rather than taken from the holder. Since
            // relatedList.get(position) is only reached for type 2, position 0 of an empty list
            // never indexes the list.
            switch (getItemViewType(position)) {
                case 1:
                    EmptyViewHolder viewHolder = (EmptyViewHolder) holder;
                    viewHolder.emptyTextView.setText(R.string.no_relatedpgmlist);
                    break;
                case 2:
                    RelatedPgmViewHolder holderView = (RelatedPgmViewHolder) holder;

                    // Holders are reused across rows, so every branch below resets the colour,
                    // visibility, enabled state and click listeners instead of relying on what an
                    // earlier bind left behind.
                    final ProgramItem programItem = relatedList.get(position);
                    int textColor = R.color.black;
                    // Only FUTURE rows whose reserve id starts with "RR" get the read-only colour and
                    // the visible thumbnail.
                    if (programItem.reserveId != null && programItem.reserveId.startsWith("RR") && programType.equals(RelatedProgramRequest.RelatedListType.FUTURE)) {
                        textColor = R.color.setting_text_rdonly;
                        holderView.thumbnailView.setVisibility(View.VISIBLE);
                    } else {
                        holderView.thumbnailView.setVisibility(View.GONE);
                    }

                    // The same colour is applied to title, date and service so a reused holder
                    // never keeps the read-only colour from an earlier row.
                    holderView.titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, textColor));
                    holderView.dateView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, textColor));
                    holderView.serviceView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, textColor));

                    holderView.titleView.setText(programItem.title);
                    holderView.serviceView.setText(programItem.serviceName);

                    // start time format
                    long startTime = AppUtils.parseTimestampMillis(programItem.startTime);
                    long endTime = AppUtils.parseTimestampMillis(programItem.endTime);
                    // Upcoming rows and recorded rows use different start-time pattern resources.
                    // The end time always uses its own pattern.
                    SimpleDateFormat startTimeTokyo = (programType.equals(RelatedProgramRequest.RelatedListType.FUTURE))
                            ? AppUtils.createTokyoDateFormat(getString(R.string.relatedpgm_starttime_format))
                            : AppUtils.createTokyoDateFormat(getString(R.string.relatedpgm_recoded_starttime_format));
                    SimpleDateFormat endTimeTokyo = AppUtils.createTokyoDateFormat(getString(R.string.relatedpgm_endtime_format));
                    // The two formatted times are concatenated with nothing in between, so any
                    // separator must come from the format pattern resources.
                    String dateStr = String.format("%s%s", startTimeTokyo.format(new Date(startTime)), endTimeTokyo.format(new Date(endTime)));
                    holderView.dateView.setText(dateStr);

                    // Only recording rows get the detail icon and the play action on the row.
                    // Every other type uses the row tap to open the article.
                    if (programType.equals(RelatedProgramRequest.RelatedListType.RECORD)) {
                        holderView.detailIcon.setVisibility(View.VISIBLE);
                        holderView.detailIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // lastClickTime is one field shared by every row and listener, so
                                // a tap anywhere blocks taps on all rows until isDebounceElapsed
                                // allows the next one.
                                if (!isDebounceElapsed(lastClickTime)) {
                                    return;
                                }
                                lastClickTime = System.currentTimeMillis();
                                relatedPgmListener.onArticleSelected(EventRecord.fromSegment(programItem));
                            }
                        });

                        holderView.itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!isDebounceElapsed(lastClickTime)) {
                                    return;
                                }
                                lastClickTime = System.currentTimeMillis();
                                // A pairingState of "0" is the only value that plays. Any other
                                // value shows the pairing-expired message instead.
                                if (programItem.pairingState.equals("0")) {
                                    JsonParams params = new JsonParams(programItem.content.toString());
                                    // The download id is looked up on the device whose id is
                                    // carried in the content, then passed to the host along with
                                    // the content and its parsed parameters.
                                    int downloadId = downloadAll(programItem.content, programItem.content.deviceId16);
                                    relatedPgmListener.onPlayRequested(programItem.content, params, downloadId);
                                } else {
                                    showDialog(getString(R.string.error_pairing_expired_for_play), errorTag);
                                }

                            }
                        });

                        // The play click reads programItem.content without a null check, so rows
                        // with no record id or no content are disabled to keep that click from
                        // firing.
                        if (TextUtils.isEmpty(programItem.recordId) || programItem.content == null) {
                            holderView.itemLayout.setEnabled(false);
                        } else {
                            holderView.itemLayout.setEnabled(true);
                        }
                    } else {
                        holderView.detailIcon.setVisibility(View.GONE);
                        // Re-enabled explicitly because this holder may have been a disabled
                        // recording row before it was recycled.
                        holderView.itemLayout.setEnabled(true);
                        holderView.itemLayout.setOnClickListener(new View.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(View view) {
                                                                         if (!isDebounceElapsed(lastClickTime)) {
                                                                             return;
                                                                         }
                                                                         lastClickTime = System.currentTimeMillis();
                                                                         relatedPgmListener.onArticleSelected(EventRecord.fromSegment(programItem));
                            }
                        });
                    }
                    break;
            }
        }
    }

    // ViewHolder for Content
    private class RelatedPgmViewHolder extends RecyclerView.ViewHolder {

        /**
         * Views of one program cell, looked up once per holder so binding does not search the view
         * tree again.
         */
        ImageView thumbnailView;
        TextView titleView;
        TextView dateView;
        TextView serviceView;
        ImageView detailIcon;
        LinearLayout itemLayout;

        public RelatedPgmViewHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.relatedpgmimage);
            titleView = (TextView) itemView.findViewById(R.id.relatedpgmtitle);
            dateView = (TextView) itemView.findViewById(R.id.relatedpgmdate);
            serviceView = (TextView) itemView.findViewById(R.id.relatedpgmservice);
            detailIcon = (ImageView) itemView.findViewById(R.id.relatedpgm_detail_img);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.relatedpgm_item);
        }
    }

    // ViewHolder for Empty
    private class EmptyViewHolder extends RecyclerView.ViewHolder {

        /**
         * Text of the empty cell; onBindViewHolder fills it with the no-related-programs string.
         */
        TextView emptyTextView;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            emptyTextView = (TextView) itemView.findViewById(R.id.emptyText);
        }
    }

    // Timer Task for Polling Threads.
    private class ReloadTask extends TimerTask {
        /**
         * Runs on the Timer thread. While isPollingPending holds, it reports the list type once
         * and calls setSent(true) so later runs skip until resumePolling resets the flag with
         * setSent(false).
         */
        public void run() {
            if (isPollingPending()) {
                AnalyticsTracker.getInstance().trackRelatedList(programType);
                setSent(true);
            }
        }
    }

    // ======================================================
    //  Private Variables
    // ======================================================

    private ForDigaApplication app = null;
    /**
     * Set in onAttach and used as the context for the adapter, the layout manager and the error
     * dialog builder.
     */
    private Activity activity = null;
    private RequestManager relatedManager = null;

    /**
     * Full-screen loading overlay, shown when a fetch starts and hidden when its result or error
     * arrives.
     */
    private FrameLayout loadingView = null;
    /**
     * Non-null only while a fetch error dialog is open; errorHandler relies on it to show just one
     * dialog at a time.
     */
    private AlertDialog.Builder errorDialogBuilder = null;

    private String articleId = null;
    private RelatedProgramRequest.RelatedListType programType = null;
    /**
     * Time of the last accepted row tap, shared by every row so the debounce applies across the
     * whole list.
     */
    private long lastClickTime = 0;
    /**
     * Set in onStart and cleared in onStop, so despite its name it tracks the started state that
     * isStarted and setUserVisibleHint read.
     */
    private boolean resumed = false;
    private RelativeLayout headerLayout = null;
    private FrameLayout castNoticeLayout = null;
    private TextView headerTitle = null;
    private ImageView backImage = null;
    private RecyclerView recyclerView = null;
    private RelatedPgmAdapter adapter = null;
    /**
     * Shared by the adapter and the fetch callback. The callback appends to it, so callers clear
     * it before each fetch. onCreateView replaces it with the host's list.
     */
    private ArrayList<ProgramItem> relatedList = new ArrayList<ProgramItem>();
    private SwipeRefreshLayout swipeRefresh = null;
    private ImageView castImage = null;
    /**
     * Handle of the in-flight fetch, kept so onStop can cancel it.
     */
    private AsyncRequestTask fetchRequest = null;
    private RelatedPgmListener relatedPgmListener = null;
    private ObjectAnimator fadeAnimator = null;
    /**
     * Non-null only between showing the cast notice and hiding it or cancelling it; the tap
     * handlers cancel it and set it back to null.
     */
    private Timer castNoticeTimer;
    /**
     * Bound to the thread that constructs the fragment. HideNoticeTask posts through it so the
     * fade runs off the Timer thread.
     */
    private Handler handler = new Handler();
    /**
     * Icon tints for cast off (gray) and cast on (white), resolved once in the constructor.
     */
    private int grayColor;
    private int whiteColor;

    // ======================================================
    //  Constructor(s)
    // ======================================================

    public RelatedPgmFragment() {
        // Colours are resolved from the application context because no activity is attached yet
        // when the constructor runs.
        app = ForDigaApplication.getInstance();
        grayColor = android.support.v4.content.ContextCompat.getColor(app, R.color.menu_gray);
        whiteColor = android.support.v4.content.ContextCompat.getColor(app, R.color.white);
    }

    // ======================================================
    //  Factories/Initializers
    // ======================================================

    public static RelatedPgmFragment newInstance(String articleId, RelatedProgramRequest.RelatedListType type) {
        // The argument keys must match the ones onCreateView reads back. The type is stored as a
        // Serializable and cast back there.
        final Bundle bundle = new Bundle();
        bundle.putString("ARTICLE_ID", articleId);
        bundle.putSerializable("RELATED_PGM_TYPE", type);

        final RelatedPgmFragment fragment = new RelatedPgmFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Walks the channels of the device's service config and returns the first non-zero download id
     * from DownloadTaskManager, or 0 when the config is neither enabled nor active. For example,
     * with channels [null id, B, C], the null id is skipped; if B gives 0 and C gives 17, the
     * result is 17, and if all give 0 the result is 0.
     */
    private int downloadAll(ContentInfo article, String deviceRecordId) {
        ServiceConfig channel = ForDigaApplication.getInstance().getDeviceDetails(deviceRecordId);

        if (channel.isEnabled() || channel.isActive()) {
            int taskId = 0;
            for (int i=0; i<channel.channels.size(); i++) {
                String channelId = channel.channels.get(i).id;
                if (channelId != null) {
                    taskId = DownloadTaskManager.getInstance().queryDownloadIdByRecord(article, channelId, 2);
                }
                if (taskId != 0) {
                    return taskId;
                }
            }

            return taskId;
        } else {
            return 0;
        }
    }

    private void showDialog(String message, String tag) {
        // The message dialog is a fragment transaction, so it is skipped while the fragment is
        // stopped rather than committed after its state may have been saved.
        if (!isStarted()) {
            // Do not display dialog.
            return;
        }

        Bundle bundle = new Bundle();
        // The null title and the fixed type and recommend values shape the MessageDialogFragment
        // as a plain message with one OK button. Its button presses come back through
        // onDialogButton because this fragment is set as the target.
        bundle.putSerializable(MessageDialogFragment.titleKey, null);
        bundle.putSerializable(MessageDialogFragment.messageKey, message);
        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        bundle.putInt(MessageDialogFragment.typeKey, 1);
        bundle.putInt(MessageDialogFragment.recommendKey, -1);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTargetFragment(RelatedPgmFragment.this, 0);
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), tag);
    }

    private boolean isStarted() {
        return resumed;
    }

    private void loadRelatedList(String articleId) {
        // The overlay stays up until the callback below runs, whatever the status.
        loadingView.setVisibility(View.VISIBLE);
        // The request is bound to the currently selected device, taken from DeviceHistory at call
        // time.
        String deviceId = DeviceHistory.getSelectedDevice().dlnaDevice.getDeviceId();
        fetchRequest = relatedManager.fetchRelatedList(articleId, programType, deviceId, new RequestManager.TagCallback() {
            @Override
            public void onResult(int status, String statusMsg, String tagMessage, ArrayList<ProgramItem> list) {
                loadingView.setVisibility(View.GONE);
                // Status 1 merges the filtered rows, status 3 only rebinds what is already there,
                // and every other status shows an error dialog and empties the list.
                if (status == 1) {
                    if (list != null && list.size() != 0) {
                        for (ProgramItem program : list) {
                            // Upcoming lists keep only items with a reserve id and recording lists
                            // only items with a record id. Other list types add nothing, so the
                            // empty cell shows.
                            if (programType == RelatedProgramRequest.RelatedListType.FUTURE) {
                                if (!TextUtils.isEmpty(program.reserveId)) {
                                    relatedList.add(program);
                                }
                            } else if (programType == RelatedProgramRequest.RelatedListType.RECORD) {
                                if (!TextUtils.isEmpty(program.recordId)) {
                                    relatedList.add(program);
                                }
                            }
                        }
                        if (relatedList.size() != 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            relatedList.clear();
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        relatedList.clear();
                        adapter.notifyDataSetChanged();
                    }
                } else if (status == 3) {
                    adapter.notifyDataSetChanged();
                    return;
                } else {
                    // The error text is posted through errorHandler instead of building the dialog
                    // inside the callback.
                    Message errorMsg = Message.obtain();
                    errorMsg.obj = getResources().getString(R.string.get_relatedpgmlist_failed);
                    errorHandler.sendMessage(errorMsg);
                    relatedList.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private Handler errorHandler =  new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String errorMsg = (String) msg.obj;

            // A non-null builder means an error dialog is already open, so later errors are
            // dropped until OK or back resets it. Either also asks the host to close this screen. Touching
            // outside the dialog cannot dismiss it.
            if (errorDialogBuilder == null) {
                loadingView.setVisibility(View.GONE);
                // The builder uses the attached activity, so this needs the fragment to still be
                // attached when the message is handled.
                errorDialogBuilder = new AlertDialog.Builder(activity);
                errorDialogBuilder.setMessage(errorMsg);
                errorDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (relatedPgmListener != null) {
                            relatedPgmListener.onCloseRequested();
                        }
                        errorDialogBuilder = null;
                    }
                });
                errorDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (relatedPgmListener != null) {
                            relatedPgmListener.onCloseRequested();
                        }
                        errorDialogBuilder = null;
                    }
                });
                // The AlertDialog returned by show() is configured after it is shown, because the
                // builder itself has no touch-outside setting.
                errorDialogBuilder.show().setCanceledOnTouchOutside(false);
            }
        }
    };

    /**
     * The header colours and the back icon follow the application-wide playback flag. This is
     * called again after every change to that flag so the header matches the cast icon.
     */
    private void updateCastTheme() {
        if (app.isPlaybackAllowed()) {
            headerLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(ForDigaApplication.getInstance(),R.color.cast_mode_background_color));
            headerTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(ForDigaApplication.getInstance(),R.color.white));
            backImage.setImageResource(R.drawable.btn_return_white);
        } else {
            headerLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(ForDigaApplication.getInstance(),R.color.white));
            headerTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(ForDigaApplication.getInstance(),R.color.black));
            backImage.setImageResource(R.drawable.btn_return_b);
        }
    }

    private void loadInitialData() {
        // Returns early when polling is already active, so a second onCreateView does not create
        // another timer or task.
        if (isPollingActive()) {
            return;
        }

        // The state, active flag and target id are set before createTimer, and the task is
        // installed only after the timer exists.
        setState(1);
        setActive(true);
        setTargetId(getClass().getSimpleName());
        createTimer();
        setPollTask(new ReloadTask());
    }

    @Override
    public void onDialogButton(String tag, Dialog dialog, int which, Object result) {
        // Only the three standard dialog buttons dismiss the dialog; any other value leaves it
        // open.
        if (which != DialogInterface.BUTTON_POSITIVE && which != DialogInterface.BUTTON_NEUTRAL && which != DialogInterface.BUTTON_NEGATIVE) {
            return;
        }
        dialog.dismiss();
    }

    @Override
    public void resumePolling() {
        // The old task is cancelled before a fresh ReloadTask is installed, because a TimerTask
        // cannot be scheduled twice. Resetting the sent flag lets the new task report once more.
        cancelPolling();
        setSent(false);
        setPollTask(new ReloadTask());
        schedulePolling();
    }

    @Override
    public void onLeave() {
        // Refetches only when the base class reports a pending update. The list is cleared first
        // because the fetch callback appends to it.
        if (hasPendingUpdate()) {
            clearActionFlags();
            relatedList.clear();
            loadRelatedList(articleId);
        }
        // The null check covers calls made before onCreateView has created the views.
        if (castImage != null) {
            if (app.isPlaybackAllowed()) {
                castImage.setImageResource(R.drawable.btn_control_cast_smapho);
                castImage.setColorFilter(whiteColor);
            } else {
                castImage.setImageResource(R.drawable.icon_cast);
                castImage.setColorFilter(grayColor);
            }
            updateCastTheme();
        }
        resumePolling();
    }

    class HideNoticeTask extends TimerTask {
        /**
         * Runs on the Timer thread, so the view work is posted to handler instead of touching the
         * notice layout here.
         */
        public void run()
        {
            handler.post(new Runnable() {
                public void run()
                {
                    // Fades the notice from fully shown to hidden over 200 ms and sets it to GONE
                    // at the end, so the invisible layout no longer takes taps.
                    fadeAnimator = ObjectAnimator.ofFloat(castNoticeLayout, "alpha", 1, 0).setDuration(200);
                    fadeAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            castNoticeLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    fadeAnimator.start();
                }
            });
        }
    };

    // ======================================================
    //  Overidden/Implemented Methods
    // ======================================================

    @Override
    public void onAttach(Activity activity) {
        // The activity is kept because the adapter, the layout manager and the error dialog
        // builder all need it.
        super.onAttach(activity);

        this.activity = activity;

        // onCreateView and the row clicks call relatedPgmListener without checking it, so the host
        // activity must implement RelatedPgmListener.
        if (activity instanceof RelatedPgmListener) {
            this.relatedPgmListener = (RelatedPgmListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article_relation, container, false);
        relatedManager = RequestManager.getInstance();
        Bundle arguments = getArguments();

        // The list type must be read before the adapter binds, since every bind compares against
        // programType.
        articleId = arguments.getString("ARTICLE_ID");
        programType = (RelatedProgramRequest.RelatedListType) arguments.getSerializable("RELATED_PGM_TYPE");

        headerLayout = (RelativeLayout) view.findViewById(R.id.layout_header);
        castNoticeLayout = (FrameLayout) view.findViewById(R.id.notice_start_cast);
        // A tap on the notice hides it at once and cancels the pending fade so the timer never
        // posts for a notice that is already gone.
        castNoticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                castNoticeLayout.setVisibility(View.GONE);
                if(castNoticeTimer!=null) {
                    castNoticeTimer.cancel();
                    castNoticeTimer = null;
                }
            }
        });

        headerTitle = (TextView) view.findViewById(R.id.header_title_text);
        backImage = (ImageView) view.findViewById(R.id.back_img);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (relatedPgmListener != null) {
                    relatedPgmListener.onCloseRequested();
                }
            }
        });
        loadingView = (FrameLayout) view.findViewById(R.id.article_list_loading);
        // Initialize RecyclerView
        recyclerView = (RecyclerView) view.findViewById(R.id.article_relation_recycler);
        ((android.support.v7.widget.SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
       //  Initialize Adapter
        adapter = new RelatedPgmAdapter(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Initialize SwipeRefresh View
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // The pull distance needed to trigger a refresh is raised to 300 pixels.
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setColorSchemeResources(R.color.menu_blue1);
        //set refresh listener to SwipeRefresh View
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once, and loadRelatedList shows its own loading
                // overlay in its place.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                relatedList.clear();
                loadRelatedList(articleId);
            }
        });

        castImage = (ImageView) view.findViewById(R.id.cast_img);
        castImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the application-wide playback flag. Turning it on needs a connected home
                // device, and otherwise the host is told and the method returns before the icon or
                // theme changes.
                if (app.isPlaybackAllowed()) {
                    app.setPlaybackAllowed(false);
                    castNoticeLayout.setVisibility(View.GONE);
                    if(castNoticeTimer!=null) {
                        castNoticeTimer.cancel();
                        castNoticeTimer = null;
                    }
                } else {
                    if (!DeviceSessionManager.getInstance().isSelectedConnectedHome()) {
                        relatedPgmListener.onCastDeviceUnavailable();
                        return;
                    }
                    app.setPlaybackAllowed(true);
                    castNoticeLayout.setVisibility(View.VISIBLE);
                    // Alpha is set back to 1 immediately because an earlier fade may have left the
                    // notice at 0.
                    fadeAnimator = ObjectAnimator.ofFloat(castNoticeLayout, "alpha", 0, 1).setDuration(0);
                    fadeAnimator.start();
                    // A daemon timer hides the notice after 5000 ms through HideNoticeTask unless
                    // the notice is tapped or cast is turned off first.
                    castNoticeTimer = new Timer(true);
                    castNoticeTimer.schedule(new HideNoticeTask(),5000);
                }
                if (app.isPlaybackAllowed()) {
                    castImage.setImageResource(R.drawable.btn_control_cast_smapho);
                    castImage.setColorFilter(whiteColor);
                } else {
                    castImage.setImageResource(R.drawable.icon_cast);
                    castImage.setColorFilter(grayColor);
                }
                updateCastTheme();
            }
        });
        // Sets the starting icon and header theme from the current playback flag; the same choice
        // is repeated in the click handler and in onLeave.
        if (app.isPlaybackAllowed()) {
            castImage.setImageResource(R.drawable.btn_control_cast_smapho);
            castImage.setColorFilter(whiteColor);
        } else {
            castImage.setImageResource(R.drawable.icon_cast);
            castImage.setColorFilter(grayColor);
        }
        updateCastTheme();
        DeviceSettings device = DeviceHistory.getRendererDevice();
        // The cast button appears only when a renderer device exists and reports the "MC_DMRS"
        // capability. INVISIBLE still keeps its space in the header.
        if (device != null && device.dlnaDevice.hasCapability("MC_DMRS")) {
            castImage.setVisibility(View.VISIBLE);
        } else {
            castImage.setVisibility(View.INVISIBLE);
        }

        registerAction(130);
        clearActionFlags();
        // No fetch is made here. The first rows come from the host, and a fetch happens only on a
        // swipe or on a pending update in onLeave.
        relatedList = relatedPgmListener.getRelatedList(articleId, programType);
        boolean isValidList = false;
        if (relatedList != null && relatedList.size() > 0 ) {
            isValidList = true;
        }
        if (isValidList == false) {
            if (relatedList == null) {
                relatedList = new ArrayList<ProgramItem>();
            }
            // A null list is replaced with a new one and an empty one is cleared, so the adapter
            // always has a non-null list and draws the empty cell.
            relatedList.clear();
        }

        adapter.notifyDataSetChanged();

        loadInitialData();

        // Polling is scheduled only when the fragment is already marked visible;
        // setUserVisibleHint handles later visibility changes.
        if (getUserVisibleHint()) {
            schedulePolling();
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Polling is reset once the fragment loses its activity, so the Timer does not outlive it.
        resetPolling();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here rather than in onResume, so dialogs and polling restarts are allowed from
        // onStart on.
        resumed = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        resumed = false;

        // Cancels the fetch still running when the fragment stops and drops the handle, so onStop
        // can run twice without cancelling again.
        if (fetchRequest != null) {
            fetchRequest.requestCancel();
            fetchRequest = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // While started, an active poll is restarted on any visibility change, whether the
        // fragment becomes visible or not. While stopped, polling is always cancelled.
        if (resumed) {
            if (isPollingActive()) {
                resumePolling();
            }
        } else {
            cancelPolling();
        }
    }
}
