package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.download.DownloadRecord;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.Catalog;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.model.Session;
import com.zennolor.ap.hebd.ford.data.status.StatusInfo;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.DeleteDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class ProgramListFragment extends BaseFragment
    implements MessageDialogFragment.ButtonClickListener
{
    private TableLayout allrecRecSearchCondition;
    private TableLayout allrecChannelSearchCondition;
    private RelativeLayout recConditionLayout;
    private RelativeLayout channelConditionLayout;
    private ForDigaApplication app = null;
    private RequestManager searchApi = null;
    private DownloadTaskManager downloadManager = null;
    private TransactionMonitor settingsStore = null;
    private boolean refreshing = false;
    private boolean editing = false;
    private boolean selectionMode = false;
    private float smallTextSize = 13.0F;
    private float textSize = 14.0F;
    private AlertDialog confirmDialog = null;
    private AlertDialog confirmDialog2 = null;
    private final String tag;
    private Handler handler;
    private TextView headerText;
    private AsyncRequestTask currentRequest;
    private FrameLayout emptyLayout;
    private RecyclerView recyclerView;
    private TextView emptyMessage;
    private ProgramAdapter programAdapter;
    private ImageView iconView;
    private ArrayList<StatusInfo> programs;
    private ArrayList<WeakReference<StatusInfo>> cachedViewRefs;
    private LinearLayout bottomPanel;
    private String deviceId;
    private String channelKeyword;
    private String bandKey;
    private String channelFilter;
    private String channelKey;
    private String sortFilter;
    private String lastSearchKey;
    private String categoryFilter;
    private String serviceFilter;
    private String extraKey;
    private int totalCount;
    private int pageOffset;
    private int lastStatus;
    /**
     * Shared between the delete callbacks and the search reply handler. Every add synchronizes on
     * this list.
     */
    ArrayList<WeakReference<StatusInfo>> itemRefs;
    private int[][] conditionLabelIds;
    private int[][] conditionValueIds;
    private int[][] conditionButtonIds;
    private int pendingPremiumType;
    private DeleteDialogFragment deleteDialog;

    // Fades the overlay out on the UI thread and hides it once the animation ends.
    class FadeOutTask extends TimerTask
    {
        @Override
        public void run()
        {
            // A TimerTask runs on the timer thread, so the animator is created and started on the
            // UI thread through uiHandler.
            ProgramListFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Alpha fades from 1 to 0 over 200 ms. The animator is kept in fadeAnimator.
                    ProgramListFragment.this.fadeAnimator = ObjectAnimator.ofFloat(ProgramListFragment.this.fadeView, "alpha", new float[]{1.0F, 0.0F}).setDuration(200L);
                    ProgramListFragment.this.fadeAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {}

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The view is set to GONE only when the fade ends. A cancelled fade
                            // leaves it visible at its current alpha.
                            ProgramListFragment.this.fadeView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {}

                        @Override
                        public void onAnimationStart(Animator animator) {}
                    });
                    ProgramListFragment.this.fadeAnimator.start();
                }
            });
        }
    }

    private class TabSaveTask extends TimerTask
    {
        private boolean forceReload = false;
        
        public TabSaveTask(boolean forceRebuild)
        {
        	forceReload = forceRebuild;
        }

        @Override
        public void run()
        {
            // Nothing is reported unless polling is pending and tabHost exists. When both hold,
            // the current tab and the reload flag go to analytics before the tab is marked
            // changed.
            if (isPollingPending() && ProgramListFragment.this.tabHost != null)
            {
                AnalyticsTracker.getInstance().trackSearchTab(this.forceReload, ProgramListFragment.this.tabHost.getCurrentTab());
                ProgramListFragment.this.markTabChanged(true);
            }
        }
    }

    private class ItemHolder
    {
        Catalog item;
    }

    private interface StringCallback
    {
        void onResult(String value);
    }

    private class ProgramViewHolder extends RecyclerView.ViewHolder
    {
    	public LinearLayout container;
        public TextView extraInfoText;
        public TextView sceneNameView;
        public TextView titleText;
        public TextView serviceText;

        public ProgramViewHolder(View view)
        {
            super(view);
            this.container = (LinearLayout)view.findViewById(com.zennolor.dokodemodiga.R.id.linearLayout);
            this.extraInfoText = (TextView)view.findViewById(com.zennolor.dokodemodiga.R.id.program_extrainfo);
            this.sceneNameView = (TextView)view.findViewById(com.zennolor.dokodemodiga.R.id.program_scene_name);
            this.titleText = (TextView)view.findViewById(com.zennolor.dokodemodiga.R.id.program_title);
            this.serviceText = (TextView)view.findViewById(com.zennolor.dokodemodiga.R.id.program_service);
        }
    }

    private class ThumbnailViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView thumbnail;
        public FrameLayout loadingView;

        public ThumbnailViewHolder(View view)
        {
            super(view);
            this.thumbnail = (ImageView)view.findViewById(com.zennolor.dokodemodiga.R.id.imageView);
            this.loadingView = (FrameLayout)view.findViewById(com.zennolor.dokodemodiga.R.id.program_loading);
        }
    }

    private void showDeleteConfirm(final ArrayList<StatusInfo> items)
    {
        // At most one fragment tagged "dialog" is shown. A second request while one is up is
        // ignored.
        if (getFragmentManager().findFragmentByTag("dialog") == null) {
            deleteDialog = new DeleteDialogFragment();
            Bundle args = new Bundle();
            args.putSerializable("dialog_delete", items);
            deleteDialog.setArguments(args);
            deleteDialog.setCallback(new DeleteDialogFragment.Callback() {
                @Override
                public void onDelete() {
                    // An empty selection does nothing. No progress dialog appears, and the delete
                    // dialog stays open.
                    if (items.isEmpty()) {
                        return;
                    }
                    final LoadingDialog progress = new LoadingDialog(getActivity());
                    progress.show();
                    // The latch is sized to one count per item, and each reply counts it down
                    // exactly once, whether the delete succeeded or failed. The await below
                    // therefore returns only after every request has answered.
                    final CountDownLatch latch = new CountDownLatch(items.size());
                    // The dialog buttons stay disabled for the rest of the batch. They are only
                    // dismissed with the dialog, or left to the failed-items view.
                    deleteDialog.setButtonsEnabled(false);
                    // The requests and the latch wait run on a separate thread because await
                    // blocks. Results go back to the UI thread through runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final ArrayList failed = new ArrayList();
                            // The batch size is captured up front for the analytics call made
                            // after every reply is in.
                            final int size = items.size();
                            int i = 0;
                            while (i < items.size()) {
                                final StatusInfo item = items.get(i);
                                searchApi.deleteRecording(deviceId, item.details.url, item.details.contentId, new RequestManager.DeleteCallback() {
                                    @Override
                                    public void onResult(int statusCode, String responseText, String param2, String param3, String value) {
                                        // The count drops before the reply is classified, so a
                                        // failed reply releases the latch just as a successful one
                                        // does.
                                        latch.countDown();
                                        // A delete counts as successful only with status code 1
                                        // and the exact body "OK". Anything else puts the item in
                                        // the failed list.
                                        if (statusCode != 1 || !responseText.equals("OK")) {
                                            failed.add(item);
                                        } else {
                                            item.details.transactionId = value;
                                            item.details.transactionStatus = "030";
                                            // itemRefs is also filled by the search reply handler,
                                            // so every add synchronizes on the list itself.
                                            synchronized (itemRefs) {
                                                itemRefs.add(new WeakReference(item));
                                            }
                                            settingsStore.addTransaction(value);
                                            int itemIndex = programAdapter.indexOfProgram(item);
                                            // A negative index means the adapter no longer holds
                                            // this item, and the adapter call is skipped.
                                            if (itemIndex >= 0) {
                                                programAdapter.c(itemIndex);
                                            }
                                        }
                                    }
                                });
                                i++;
                            }

                            // Selection mode is left as soon as all requests are issued, before
                            // any reply is guaranteed to have arrived.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    exitSelectionMode();
                                }
                            });
                            // An interrupted wait is swallowed, and the thread goes straight on to
                            // report results.
                            try {
                                latch.await();
                            } catch (Exception ex) {
                            }

                            // If any delete failed, the dialog stays open and shows the failed
                            // items. Only a fully successful batch records the bulk-delete count
                            // and closes the dialog.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.dismiss();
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

                // Cancel and close both clear deleteDialog, so the next call builds a fresh
                // dialog.
                @Override
                public void onCancel() {
                    deleteDialog.getDialog().dismiss();
                    deleteDialog = null;
                }

                @Override
                public void onClose() {
                    deleteDialog.getDialog().dismiss();
                    deleteDialog = null;
                }
            });
            deleteDialog.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Offset 0 starts a new listing and resets pageOffset. A later page turns the adapter's edit
     * mode on until the reply switches it off.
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
        this.currentRequest = this.searchApi.searchRecordings(pageSize, offset, this.channelFilter, this.deviceId,
                this.serviceFilter, this.extraKey, this.channelKeyword, this.channelKey,
                this.sortFilter, this.categoryFilter, this.lastSearchKey, this.bandKey,
                new RequestManager.ReplyCallback()
        {
            @Override
            public void onReply(int resultCode, final String result, String detail, String errorMessage, final int status, int count, final ArrayList<Session> list)
            {
                // Replies that arrive after the fragment is detached, has lost its activity, or
                // has no ready view are dropped, with no UI change.
                if (isDetached() || getActivity() == null) return;
                if (!ProgramListFragment.this.isViewReady()) return;
                if (resultCode == 1)
                {
                    if (result.equals("OK"))
                    {
                        if (count > 0)
                        {
                            lastStatus = status;
                            // totalCount is the number of rows reached so far. For example, offset
                            // 40 with 20 returned gives 60.
                            totalCount = offset + count;
                            // New rows are appended to programs. Nothing in this handler clears
                            // the list, even for offset 0.
                            for (int idx = 0; idx < list.size(); ++idx)
                            {
                                final StatusInfo statusInfo = new StatusInfo();
                                statusInfo.details = list.get(idx);
                                
                                ServiceConfig configInfo = app.getDeviceDetails(statusInfo.details.deviceKey);
                                statusInfo.visible = configInfo.isEnabled();
                                statusInfo.active = configInfo.isActive();
                                ArrayList<DownloadRecord> downloads;
                                // Download state is looked up only for rows whose device is
                                // visible or active and whose download key yields at least one
                                // record. Otherwise level is 0.
                                if ((statusInfo.visible || statusInfo.active)
                                        && (downloads = downloadManager.estimateFileSize(statusInfo.details.downloadKey, 0)) != null
                                        && downloads.size() > 0) {
                                    for (int i = 0; i < downloads.size(); i++) {
                                    	int a = downloads.get(i).status;
                                        // Records are checked in order, and the first one that
                                        // resolves wins. A record with retries == 2 sets fixed
                                        // values: count 3, priority 100 and an empty message.
                                        if (downloads.get(i).retries == 2) {
                                            statusInfo.level = a;
                                            statusInfo.count = 3;
                                            statusInfo.priority = 100;
                                            statusInfo.message = "";
                                            break;
                                        }

                                        // A record that is not at the retries == 2 mark wins if a
                                        // task exists for its status id. The task's state,
                                        // progress and message are copied, and the row is passed
                                        // to onActionSelected. Records matching neither case are
                                        // skipped.
                                        DownloadTaskManager.DownloadTask a2 = downloadManager.findTaskById(a);
                                        if (a2 != null) {
                                            statusInfo.level = a;
                                            statusInfo.count = a2.getState();
                                            statusInfo.priority = a2.getProgress();
                                            statusInfo.message = a2.getMessage();
                                            onActionSelected(statusInfo);
                                            break;
                                        }
                                    }
                                } else {
                                    statusInfo.level = 0;
                                }

                                // Only rows carrying both a non-empty transaction status and a
                                // non-empty transaction id are tracked in itemRefs.
                                if (statusInfo.details.transactionStatus != null && !statusInfo.details.transactionStatus.isEmpty()
                                    && statusInfo.details.transactionId != null && !statusInfo.details.transactionId.isEmpty())
                                {
                                    synchronized (itemRefs) {
                                        itemRefs.add(new WeakReference(statusInfo));
                                    }
                                }

                                long startTime = statusInfo.details.startTime;
                                // A formatter is built for every row from the wal_date_format
                                // pattern. The label is the formatted start time followed by the
                                // duration in minutes.
                                SimpleDateFormat dateFormatter = AppUtils.createTokyoDateFormat(getString(com.zennolor.dokodemodiga.R.string.wal_date_format));
                                // Seconds are integer-divided into whole minutes. For example,
                                // 5430 s becomes 90 and 59 s becomes 0.
                                int durationMin = statusInfo.details.durationSec / 60;
                                statusInfo.name = dateFormatter.format(new Date(startTime)) + getString(com.zennolor.dokodemodiga.R.string.wal_duration_format_m, Integer.valueOf(durationMin));
                                programs.add(statusInfo);
                            }
                            // View changes are posted to the UI thread, because this reply handler
                            // may run elsewhere.
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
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
                                    programAdapter.d();
                                    recyclerView.invalidate();
                                }
                            });
                            return;
                        } else {
                            // A reply of zero rows shows the no-contents message only if the
                            // adapter is empty, so previously loaded pages stay visible.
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
                        // A non-empty server error message is preferred over the generic search
                        // failure text.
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
                    // Any other result code shows the generic failure and falls back to the empty
                    // message when nothing is loaded.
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
                                    recyclerView.setVisibility(4);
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

    private void showPremiumDialog(int type, String message)
    {
        // pendingPremiumType holds the type only while this dialog is up. The dismiss listener
        // resets it to 0.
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
                        // A cancel only clears the field here. The shared cleanup happens in the
                        // dismiss listener.
                        confirmDialog2 = null;
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    // Dismiss runs for both the close button and a cancel. The list refreshes only
                    // when no update is pending, and the dialog-showing flag is always cleared.
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        if (!hasPendingUpdate()) {
                            refreshForMode(false);
                        }
                        setDialogShowing(false);
                        pendingPremiumType = 0;
                    }
                }).show();
    }

    private void animateHide(final View view)
    {
        // Only a view that is currently VISIBLE (0) is animated. Hidden or gone views are left as
        // they are.
        if (view.getVisibility() == 0) {
            // The height collapses from full to zero over 100 ms, with the width unchanged,
            // scaling from the top-left pivot.
            ScaleAnimation animation = new ScaleAnimation(1.0F, 1.0F, 1.0F, 0.0F);
            animation.setDuration(100L);
            // No fill after the end, so the view is not left scaled. Hiding it at the end with
            // GONE removes it instead.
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
     * Three rows are built once per table. A table already holding three or more children is left
     * untouched, so repeated calls are harmless.
     */
    private void setupConditionRows(View v, final int tab)
    {
        Drawable icon = createTintedDialogIcon();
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
                // Inflating with the table as root attaches the new row. The row is then read back
                // by its index.
                getActivity().getLayoutInflater().inflate(com.zennolor.dokodemodiga.R.layout.search_condition_talbe_row, this.allrecRecSearchCondition);
            } else {
                parentTable = allrecChannelSearchCondition;
                getActivity().getLayoutInflater().inflate(com.zennolor.dokodemodiga.R.layout.search_condition_talbe_row, allrecChannelSearchCondition);
            }
            TableRow row = (TableRow)parentTable.getChildAt(rowIdx);
            for (int cellIdx = 0; cellIdx < row.getChildCount(); cellIdx++)
            {
                LinearLayout cell = (LinearLayout)row.getChildAt(cellIdx);
                // The resolved strings are compared, not the ids. A cell whose value reads as
                // search_none has its button made invisible, and it keeps its layout space.
                if (getString(com.zennolor.dokodemodiga.R.string.search_none).equals(getString(this.conditionValueIds[rowIdx][cellIdx])))
                {
                    ((Button)cell.getChildAt(1)).setVisibility(4);
                }
                else
                {
                    ((TextView)cell.getChildAt(0)).setText(getString(this.conditionLabelIds[rowIdx][cellIdx]));
                    ((Button)cell.getChildAt(1)).setText(getString(this.conditionValueIds[rowIdx][cellIdx]));
                    ((Button)cell.getChildAt(1)).setId(this.conditionButtonIds[rowIdx][cellIdx]);
                    // On tab 2 the view/unview, auto reservation and genre buttons are disabled,
                    // and other buttons keep their inflated state. On tab 1 every button is
                    // enabled.
                    if (tab == 2) {
                        if (getString(com.zennolor.dokodemodiga.R.string.view_unview).equals(
                                        getString(this.conditionLabelIds[rowIdx][cellIdx])) 
                        		|| getString(com.zennolor.dokodemodiga.R.string.auto_reservation).equals(
                                        getString(this.conditionLabelIds[rowIdx][cellIdx])) 
                        		|| getString(com.zennolor.dokodemodiga.R.string.genre).equals(
                                        getString(this.conditionLabelIds[rowIdx][cellIdx])) ) {
                            ((Button)cell.getChildAt(1)).setEnabled(false);
                        }
                    } else {
                        ((Button)cell.getChildAt(1)).setEnabled(true);
                    }
                    // The search order cell is made invisible but still keeps its space in the
                    // row.
                    if (getString(com.zennolor.dokodemodiga.R.string.search_order).equals(
                                    getString(this.conditionLabelIds[rowIdx][cellIdx]))) {
                        cell.setVisibility(4);
                    }
                    ((Button)cell.getChildAt(1)).setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                    ((Button)cell.getChildAt(1)).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Clicks pass through isClickAllowed before the condition dialog
                            // opens.
                            if(!isClickAllowed()) {
                                return;
                            }
                            showSearchConditionDialog(v, tab);
                        }
                    });
                }
            }
        }
    }

    private void removeFromSelection(StatusInfo item)
    {
        if (!cachedViewRefs.contains(item)) {
            return;
        }
        cachedViewRefs.remove(item);
    }

    private void showMessage(final String title, final String message)
    {
    	// The alert is shown directly on the main thread and posted through the activity
    	// otherwise. The search reply handler calls this from an unknown thread.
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
}
