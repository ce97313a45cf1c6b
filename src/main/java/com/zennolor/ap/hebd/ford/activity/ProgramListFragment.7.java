package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.ProgramSearchRequest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.SearchDefaults;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.Catalog;
import com.zennolor.ap.hebd.ford.model.ContentStatus.StatusInfo;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.FloatingButton;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tab 0 pages through performSearch and tabs 1 and 2 page through loadRecordings. Scene mode swaps
 * in a separate result list and suppresses loading frames, paging and recording updates.
 */
public class ProgramListFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {
    /**
     * Static, so the flag is shared by every instance of this fragment; reloadContent clears it.
     */
    private static boolean sSkipRefresh;
    private RelativeLayout crawlingArea;
    private RelativeLayout networkSwitchLayout;
    private EditText searchEditText;
    private TabHost tabHost;
    private TabWidget tabWidget;
    private ForDigaApplication app = null;
    private RequestManager searchApi = null;
    private DownloadTaskManager downloadManager = null;
    private TransactionMonitor settingsStore = null;
    private boolean isLoaded = false;
    private boolean isSceneMode = false;
    private boolean firstLoad = true;
    private boolean refreshing = false;
    private boolean editing = false;
    private boolean selectionMode = false;
    private JsonParams selectedItem = null;
    private float textSize = 14.0f;
    private AlertDialog confirmDialog = null;
    private AlertDialog confirmDialog2 = null;
    private final String tag;
    private FloatingButton floatingButton;
    private Timer refreshTimer;
    private Handler handler;
    private ImageView backButton;
    private AsyncRequestTask currentRequest;
    private BackgroundHandler loadQueue;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgramAdapter programAdapter;
    private RecordingAdapter defaultAdapter;
    private SceneResultAdapter sceneAdapter;
    private ImageView castIcon;
    private ArrayList<StatusInfo> selectedItems;
    private ArrayList<ItemHolder> sceneItems;
    private ArrayList<WeakReference<StatusInfo>> cachedViewRefs;
    private WeakReference<StatusInfo> lastItemRef;
    private RelativeLayout errorLayout;
    private ImageView networkSwitchImage;
    private View contentView;
    private FrameLayout loadingFrame;
    private LinearLayout footerLayout;
    private Button actionButton;
    private String channelKeyword;
    private String bandKey;
    private String channelKey;
    private String sortFilter;
    private String paramOne;
    private String paramThree;
    private String categoryFilter;
    private String serviceFilter;
    private String lastSearchText;
    private String startOffset;
    private String pageStep;
    private String extraKey;
    private String extraFilter;
    private String defaultLabelA;
    private String defaultLabelB;
    private String defaultLabelC;
    private int totalCount;
    private int pageOffset;
    private ArrayList<String> recentKeywords;
    private RecyclerView searchResultsView;
    private SearchWordAdapter recentAdapter;
    private ProgramListListener actionListener;
    private final String tagName;
    private long lastTapTime;
    private DownloadTaskManager.TaskStateListener downloadCallback;
    ArrayList<WeakReference<StatusInfo>> itemRefs;
    private TransactionMonitor.TransactionListener statusListener;
    private int pendingPremiumType;
    private int castColorIdle;
    private int castColorActive;

    /**
     * Timer callbacks run on the timer's own thread, so the fade is posted to the UI thread, where
     * animators and view changes must run. It fades alpha from 1 to 0 over 200 ms and sets the
     * view to GONE only once the animation has ended.
     */
    class FadeOutTask extends TimerTask {

        @Override
        public void run() {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    fadeAnimator = ObjectAnimator.ofFloat(fadeView, "alpha", new float[]{1.0f, 0.0f}).setDuration(200L);
                    fadeAnimator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            fadeView.setVisibility(View.GONE);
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
    }

    /**
     * The timer may fire after the fragment is gone, so tracking and setTabSaved run only while
     * the fragment is alive and the tab host exists.
     */
    private class TrackUnlockTask extends TimerTask {
        private boolean skipLog = false;

        public TrackUnlockTask(boolean skipLog) {
            this.skipLog = skipLog;
        }

        @Override
        public void run() {
            // The tab index is read at the moment the task fires, not when it was scheduled.
            if (isAlive() && tabHost != null) {
                AnalyticsTracker.getInstance().trackUnlock(skipLog, tabHost.getCurrentTab());
                setTabSaved(true);
            }
        }
    }

    private class ItemHolder {
        Catalog item;
    }

    private static interface StringCallback {
        public void onResult(String value);
    }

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
        public ImageView image;
        public FrameLayout loading;

        public ThumbnailViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.imageView);
            loading = (FrameLayout) view.findViewById(R.id.program_loading);
        }
    }

    /**
     * Null and empty keywords are ignored. A keyword already in the list is moved to the front
     * rather than duplicated, so entries stay unique and newest-first. The list is capped at 30 by
     * dropping the last (oldest) entry, one per call. For example, a new word added to a list of
     * 30 makes 31, and the 31st is removed before the list is saved and redrawn.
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
            AppPreferences.setSearchWordList(recentKeywords);
            recentAdapter.notifyDataSetChanged();
            searchResultsView.invalidate();
        }
    }

    /**
     * Search parameters are reset before the tab changes, so the new tab starts from default
     * filters. Leaving scene mode restores the floating button to its scene-search action.
     */
    private void switchTab(int tab) {
        resetSearchParams();
        tabHost.setCurrentTab(tab);
        if (isSceneMode) {
            floatingButton.setButton(3, getString(R.string.disp_scenesearch),
                    R.drawable.btn_search_w);
            isSceneMode = false;
        }
    }

    private boolean containsSearch(String keyword) {
        for (int i = 0; i < recentKeywords.size(); i++) {
            if (keyword.equals(recentKeywords.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first match is moved; addRecentSearch never stores duplicates, so there is at most
     * one.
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
        // Values must be unsigned 0–255. A Java byte needs masking with & 0xFF first, since a
        // negative value never falls in these ranges.
        return 129 <= value && value <= 132 || 136 <= value && value <= 159 || 224 <= value && value <= 234;
    }

    private boolean isShiftJisUpperTrailByte(int value) {
        return 159 <= value && value <= 252;
    }

    private boolean isShiftJisTrailByte(int value) {
        // 127 is excluded from the trail range.
        return 64 <= value && value <= 126 || 128 <= value && value <= 252;
    }

    /**
     * State 0 or scene mode hides the frame. State 1 shows it with the action button, and any
     * other state shows it without the button. Nothing happens until contentView is set.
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
     * Strictly greater: with lastTapTime 1000, this is false at 1500 and true from 1501.
     */
    private boolean isDebounceElapsed() {
        return System.currentTimeMillis() > lastTapTime + 500L;
    }

    /**
     * The list is cleared at once on the calling thread and refilled from a background request.
     * Only status 1 adds items, so any other status leaves the list empty.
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
                                // Copying stops once sceneItems holds as many entries as the
                                // result list.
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
     * Scene items, counters and list views are cleared before the filters return to defaults.
     * Offset "0" and step "1" are kept as strings.
     */
    private void resetSearchParams() {
        sceneItems.clear();
        searchEditText.getEditableText().clear();
        resetCounters();
        clearTableViews();
        channelKeyword = SearchDefaults.DEFAULT_KEYWORD;
        bandKey = SearchDefaults.DEFAULT_BAND;
        channelKey = SearchDefaults.DEFAULT_CHANNEL;
        sortFilter = SearchDefaults.DEFAULT_SORT;
        paramOne = SearchDefaults.DEFAULT_PARAM_ONE;
        paramThree = SearchDefaults.DEFAULT_PARAM_THREE;
        categoryFilter = SearchDefaults.DEFAULT_CATEGORY;
        serviceFilter = SearchDefaults.DEFAULT_SERVICE;
        lastSearchText = "";
        startOffset = "0";
        pageStep = "1";
        extraKey = "";
        extraFilter = "";
        defaultLabelA = ProgramSearchRequest.DEFAULT_LABEL_A;
        defaultLabelB = ProgramSearchRequest.DEFAULT_LABEL_B;
        defaultLabelC = ProgramSearchRequest.DEFAULT_LABEL_C;
    }

    /**
     * This undoes reloadContent. It closes both dialogs, flushes queued page loads, cancels the
     * running request, marks the fragment unloaded and unregisters the status listener that
     * reloadContent added.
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

    @Override
    public void onActionSelected(BaseFragment.ActionType action) {
        // The delete confirmation opens only when at least one item is selected; an empty
        // selection does nothing.
        if (action == BaseFragment.ActionType.ACTION_TYPE_DELETE) {
            if (!selectedItems.isEmpty()) {
                showDeleteConfirm(selectedItems);
            }
        }
    }

    /**
     * item.count selects the state of the download controls. Holders are recycled by RecyclerView,
     * so every branch sets each control rather than relying on its earlier state. A non-playable
     * item returns early with a disabled download icon, which leaves errorIcon's enabled state and
     * downloadLayout's visibility unchanged.
     */
    public void bindProgramView(StatusInfo item, final ProgramViewHolder2 holder) {
        if (!item.details.playable) {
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
                        // Only state 2 shows real progress, taken from item.priority. State 3
                        // fixes progress at 100, and the other states use 0.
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
        // The download area shows for visible items on tab 1 and for active items on tab 2. On tab
        // 0 it is always hidden.
        if ((item.visible && this.tabHost.getCurrentTab() == 1)
                || (item.active && this.tabHost.getCurrentTab() == 2)) {
            holder.downloadLayout.setVisibility(View.VISIBLE);
        } else {
            holder.downloadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * This acts only for "rec" content while tab 1 is showing outside scene mode. A row matches
     * only when device, disk and content ids are all equal. The item is marked updated even when
     * its row is off screen, and the row is redrawn only if its view is currently attached.
     */
    public void onRecordingUpdated(final ContentInfo info) {
        if (!"rec".equals(info.contentSourceType)) {
            return;
        }
        if (tabHost.getCurrentTab() != 1) {
            return;
        }
        if (isSceneMode) {
            return;
        }
        // The last item is held weakly. If it has been collected, the method does nothing and no
        // scan runs.
        StatusInfo item = lastItemRef.get();
        if (item != null) {
            if (item.details.deviceId.equals(info.deviceId16)
                    && item.details.diskId.equals(info.diskId)
                    && item.details.contentId.equals(info.contentId)) {
                item.details.updated = true;
                if (programAdapter != null) {
                    int index = programAdapter.indexOfProgram(item);
                    View view = recyclerView.findViewWithTag(item);
                    if (index >= 0 && view != null) {
                        programAdapter.c(index);
                        return;
                    }
                }
            } else {
                // When the last item does not match, the adapter is scanned off the UI thread. The
                // row refresh is posted back, because adapter notifications must run on the UI
                // thread. The scan stops at the first match.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        for (int i = 0; i < programAdapter.getProgramCount();
                             i++) {
                            final StatusInfo item = programAdapter.getProgram(i);
                            if (item.details.deviceId.equals(info.deviceId16)
                                    && item.details.diskId.equals(info.diskId)
                                    && item.details.contentId.equals(info.contentId)) {
                                item.details.updated = true;
                                if (programAdapter != null) {
                                    final int index = programAdapter.indexOfProgram(item);
                                    View view = recyclerView.findViewWithTag(item);
                                    if (index >= 0 && view != null) {
                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                programAdapter.c(index);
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
        // Only button offset -1 dismisses the dialog; other buttons leave it open.
        if (buttonsOffset == -1) {
            dialog.dismiss();
        }
    }

    /**
     * pendingPremiumType maps 1 to 2, 2 to 5 and 3 to 10. Any other value returns without a
     * request.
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
        requestPremium(tabType, targetTab);
    }

    /**
     * Listeners registered here are removed by release. When skipAuthCheck is false, only
     * listeners, scroll handling, pull-to-refresh and the error banner are set up, and tab and
     * search state stay as they are. selectedItemId must not be null.
     */
    public void reloadContent(boolean firstLoad, boolean skipAuthCheck, int requestedTab, String selectedItemId) {
        isLoaded = true;
        this.firstLoad = firstLoad;
        downloadManager.addTaskListener(downloadCallback);
        settingsStore.addListener(statusListener);
        recyclerView.a(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Pull-to-refresh is disabled while the list scrolls and re-evaluated once it is
                // idle (state 0), so a fling cannot start a refresh.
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
                int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).n();
                int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).o();
                int count = recyclerView.getAdapter().getItemCount();
                // This is true when the last item is on screen and the list is not at its first
                // position. A list that fits on one screen therefore never triggers paging.
                if (count != 0 && first != 0 && count == (first + recyclerView.getChildCount())) {
                    if (currentTab != 0) {
                        floatingButton.setVisibility(View.INVISIBLE);
                    }
                    if (!isSceneMode) {
                        // Pages hold 50 items, so a total that is a multiple of 50 may have more
                        // to load. A total such as 73 means the last page has arrived, and the
                        // footer or edit state is cleared instead.
                        if (totalCount % 50 == 0) {
                            if (loadQueue == null) {
                                loadQueue =
                                        new BackgroundHandler(ProgramListFragment.class.getSimpleName());
                            }
                            loadQueue.post(new Runnable() {

                                @Override
                                public void run() {
                                    // pageOffset blocks repeat requests for the same offset. With
                                    // totalCount 100, the first scroll event requests 50 items
                                    // from 100 and sets pageOffset to 100. Later events are
                                    // skipped until totalCount changes.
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
                                            .setFooterVisible(
                                                    false);
                                }
                            }
                        });
                    }
                } else if (currentTab != 0) {
                    View lastView;
                    View nextToLastView = null;
                    // last2 is the last adapter position, and count - 2 the one before it.
                    int last2 = count - 1;
                    if (recyclerView.e(last2) != null) {
                        lastView = recyclerView.e(last2).itemView;
                    } else {
                        lastView = null;
                    }
                    count -= 2;
                    if (recyclerView.e(count) != null) {
                        nextToLastView = recyclerView.e(count).itemView;
                    }
                    if (lastView != null && nextToLastView != null) {
                        // The floating button is hidden when the last row is the last visible one
                        // and at least half of it is on screen, so the button does not cover it.
                        // Otherwise it is shown, unless it is already visible or selection mode is
                        // on.
                        if (last == last2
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
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once; resetForTab does the reload.
                if (swipeRefresh.b()) {
                    swipeRefresh.setRefreshing(false);
                }

                if (floatingButton.getVisibility() == View.VISIBLE) {
                    floatingButton.setVisibility(View.INVISIBLE);
                }
                // After 3 s, the button reappears on tabs other than 0, but only in selection
                // mode.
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
        TransactionMonitor.LastResult status = settingsStore.getLastResult();
        // The error banner shows only when both the transaction id and the message are non-empty.
        // The id is kept in the view tag.
        if (status.tranId.isEmpty() || status.message.isEmpty()) {
            errorLayout.setVisibility(View.GONE);
        } else {
            TextView text = (TextView) errorLayout.findViewById(R.id.error_text);
            text.setText(status.message);
            errorLayout.setTag(status.tranId);
            errorLayout.setVisibility(View.VISIBLE);
        }
        if (!skipAuthCheck) {
            return;
        }
        // During a refresh, the current tab is kept and requestedTab is ignored. Otherwise the
        // network switch panel is closed and switchTab resets the search state.
        if (!refreshing) {
            if (networkSwitchLayout.getVisibility() == View.VISIBLE) {
                animateHide(networkSwitchLayout);
                networkSwitchImage.setImageDrawable(ContextCompat.a(app, R.drawable.btn_net_switch));
            }
            switchTab(requestedTab);
        } else {
            refreshing = false;
            requestedTab = tabHost.getCurrentTab();
        }
        editing = false;
        // A non-empty id becomes the search keyword and the default label and is added to recent
        // searches. An empty id only sets the hint for the tab.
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
        // The flag is cleared before resetForTab reloads the tab.
        sSkipRefresh = false;
        animateHide(crawlingArea);
        updateRefreshEnabled();
        resetForTab(requestedTab);
    }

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

    @Override
    public void onLeave() {
        // After 3 s, the button reappears on tabs other than 0, but only outside selection mode.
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
        // If the activity does not implement ProgramListListener, actionListener stays null, and
        // forwardEvent cannot be used.
        if (activity instanceof ProgramListListener) {
            actionListener = (ProgramListListener) activity;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The notified adapter follows the tab and scene mode, matching the adapter that is bound.
        // With no adapter there is nothing to redraw.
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
}
