package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.ChannelInfo;
import com.zennolor.ap.hebd.ford.model.ProgramEntry;
import com.zennolor.ap.hebd.ford.model.SearchResult;
import com.zennolor.ap.hebd.ford.model.detail.ProgramDetail;
import com.zennolor.ap.hebd.ford.data.status.StatusInfo;
import com.zennolor.ap.hebd.ford.ui.utility.DateUtils;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ProgramListFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {
    private static final int DIALOG_TYPE_PURCHASE = 3;

    private LinearLayout search_history_area;
    private EditText editText;
    private TabHost tabHost;
    private TabWidget tabWidget;
    private RelativeLayout bg;
    private RelativeLayout hiddenPanel;
    private RelativeLayout hiddenPanel2;
    private ForDigaApplication app = null;
    private RequestManager searchApi = null;
    private DownloadTaskManager downloadManager = null;
    private TransactionMonitor settingsStore = null;
    private boolean firstLoad = true;
    private boolean refreshing = false;
    private boolean editing = false;
    private float textSize = 14.0f;
    private AlertDialog confirmDialog = null;
    private AlertDialog confirmDialog2 = null;
    private final String tag;
    private Timer refleshTimer;
    private Handler handler;
    private RelativeLayout overlayLayout;
    private FrameLayout fadeView;
    private ImageView back;
    private FrameLayout list_layout_page01;
    private SceneResultAdapter sceneAdapter;
    private ImageView searchicon;
    private ArrayList<ProgramEntry> channelList;
    private ArrayList<StatusInfo> programs;
    private LinearLayout footerlayout;
    private Spinner mySpinner;
    private String deviceId;
    private ArrayList<ChannelInfo> foundPrograms;
    private ArrayList<String> recentKeywords;
    private RecyclerView recycler;
    private SearchWordAdapter recentAdapter;
    private ArrayList<Integer> sortOrderValues;
    private ObjectAnimator fadeAnimator;
    private ListFragmentListener actionListener;
    private AsyncRequestTask firstRequest;
    private AsyncRequestTask secondRequest;
    private long lastTapTime;
    private DownloadTaskManager.TaskStateListener downloadCallback;
    ArrayList<WeakReference<StatusInfo>> itemRefs;
    private Handler uiHandler;

    /**
     * Holder for the trailing footer row shared by the list adapters. It holds an image and a
     * loading indicator.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public FrameLayout loadingView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            loadingView = itemView.findViewById(R.id.program_loading);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is dropped on detach so callbacks cannot reach the old host. The download
        // listener is removed only if a manager was obtained.
        actionListener = null;
        releaseViews();
        if (downloadManager != null) {
            downloadManager.removeTaskListener(downloadCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Flag is set on pause and kept while the fragment is in the background.
        refreshing = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        deviceId = args.getString("deviceId16");
        int tabIndex = args.getInt("focusedTab");
        String keyword = args.getString("keyword");

        // Tab 1 restores the all-recordings sort order, and other tabs restore the channel sort
        // order. The spinner index is the position of that value in sortOrderValues, so that list
        // must contain every stored order value.
        int order = tabIndex == 1 ? AppPreferences.getAllRecListSortOrder() :
                AppPreferences.getAllRecListChannelSortOrder();
        int pos = sortOrderValues.indexOf(order);
        mySpinner.setSelection(pos);
        // The spinner and tab buttons are set before initViews and the first load. The load then
        // runs with the restored tab and the keyword passed in the arguments.
        updateButtons(tabIndex);

        initViews();

        reloadContent(true, true, tabIndex, keyword);
    }

    @Override
    public void onStop() {
        // In-flight requests are cancelled and dropped so their results cannot arrive after the
        // fragment has stopped.
        if(firstRequest != null) {
            firstRequest.requestCancel();
            firstRequest = null;
        }
        if(secondRequest != null) {
            secondRequest.requestCancel();
            secondRequest = null;
        }
        editText.clearFocus();

        // Restores resize mode, which a history-row tap switches to ADJUST_NOTHING. getActivity()
        // can be null once the fragment is detached.
        if (this.getActivity() != null) {
            this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        exitSelectionMode();
        super.onStop();
        // These run after super.onStop(): resources are released first and then the tab state is
        // saved.
        release();
        saveTabState();
    }

    class FadeOutTask extends TimerTask {

        @Override
        public void run() {
            // TimerTask.run executes on the timer thread. Creating the animator and touching views
            // is posted to uiHandler so it happens on the main thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Fades over 200 ms from opaque to transparent.
                    fadeAnimator = ObjectAnimator.ofFloat(fadeView, "alpha", 1f, 0f).setDuration(200L);
                    fadeAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // After the fade the view is set to GONE, so it no longer takes part
                            // in layout.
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
     * Adapter over recentKeywords with a single row type and no header or footer. Rows at index 3
     * and above are locked for non-premium users.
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
                        showMessageOrRun(DIALOG_TYPE_PURCHASE, getString(R.string.induction_premium_member_for_favorite_function, 4));
                        return;
                    }
                    editText.setText(word);
                    // Move-to-front: the word is removed and reinserted at index 0, so tapping the
                    // entry at index 2 of [a, b, c, d] gives [c, a, b, d]. remove(Object) drops
                    // only the first equal entry, so if the list holds the same word twice, the
                    // earlier copy is the one moved.
                    recentKeywords.remove(word);
                    recentKeywords.add(0, word);
                    // Every row is rebound after the reorder. The position captured by each click
                    // listener is fixed at bind time, so without a full rebind the listeners and
                    // the premium lock would act on stale indexes.
                    recentAdapter.notifyDataSetChanged();
                    recycler.invalidate();
                    search_history_area.setVisibility(View.INVISIBLE);
                    if (getActivity() != null) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    }
                    hideKeyboard();
                }
            });
            holderView.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isDebounceElapsed())
                        return;
                    lastTapTime = System.currentTimeMillis();
                    if(!AppPreferences.isPremiumUser() && position >= 3){
                        showMessageOrRun(DIALOG_TYPE_PURCHASE, getString(R.string.induction_premium_member_for_favorite_function, 4));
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

            // Holders are recycled, so both branches must set the background and the filter. If
            // the unlocked branch did not reset them, a reused locked row would stay gray.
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

    private class TabSaveTask extends TimerTask {
        private boolean forceReload = false;
        public TabSaveTask(boolean reload){
            forceReload = reload;
        }
        @Override
        public void run() {
            // Runs on the timer thread and may fire after the views are gone, so it checks
            // readiness and tabHost first. The current tab is recorded before the refresh is
            // triggered.
            if(isReady() && tabHost != null) {
                AnalyticsTracker.getInstance().trackSearchTab(forceReload, tabHost.getCurrentTab());
                refreshTab(true);
            }
        }
    }

    private class ResultHolder {
        SearchResult result;
    }

    private interface KeywordListener {
        void onKeyword(String keyword);
    }

    /**
     * Scene list with a trailing footer row. The item count is always foundPrograms.size() + 1.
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
            // One extra slot is always counted for the footer. An empty list therefore still
            // yields one row, the footer alone. With 5 scenes, positions 0 to 4 are scenes and
            // position 5 is the footer.
            return foundPrograms.size() + footerCount;
        }

        @Override
        public int getItemViewType(int position) {
            // The footer sits exactly at index size(), so type 1 is only reported for the last
            // position. getItemCount and this check must use the same list.
            if (position == foundPrograms.size()) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new SceneViewHolder(inflater.inflate(R.layout.allreclist_scenesearch_list_cell, parent, false));
            }
            return new FooterViewHolder(inflater.inflate(R.layout.pgmsearch_footer, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A footer position binds nothing here and keeps whatever its layout sets.
            if (getItemViewType(position) == 0) {
                SceneViewHolder sceneHolder = (SceneViewHolder) holder;
                final ChannelInfo scene = foundPrograms.get(position);
                sceneHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isDebounceElapsed()) {
                            return;
                        }
                        if (!AppPreferences.isPremiumUser()) {
                            showMessageOrRun(1, getString(R.string.to_play_scene));
                            return;
                        }
                        // The tap time is recorded only after the premium check passes, so a
                        // rejected tap does not restart the debounce window.
                        lastTapTime = System.currentTimeMillis();
                        // A scene without contentInfo does nothing on tap. An expired pairing
                        // shows an error instead of starting playback.
                        if (scene.contentInfo != null) {
                            if (!scene.pairingExpired) {
                                int status = getPlayStatus(scene.contentInfo, scene.deviceId);
                                JsonParams params = new JsonParams(scene.contentInfo.toString());
                                actionListener.onEntryAction(scene.contentInfo, params, status);
                                return;
                            }
                            showErrorDialog(null, getString(R.string.error_pairing_expired_for_play));
                        }
                    }
                });
                long startTime = scene.startTime;
                SimpleDateFormat format = DateUtils.createDateFormat(getString(R.string.wal_date_format));
                // duration is in seconds and is split into minutes and remaining seconds, e.g. 125
                // gives 2 and 5.
                int minutes = scene.duration / 60;
                int seconds = scene.duration % 60;
                String duration = getString(R.string.wal_duration_format_ms, minutes, seconds);
                sceneHolder.extraInfoText.setText(format.format(new Date(startTime)) + duration);
                sceneHolder.sceneNameText.setText(scene.sceneName);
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

    private class SceneViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout itemLayout;
        public TextView extraInfoText;
        public TextView sceneNameText;
        public TextView titleText;
        public TextView serviceText;

        public SceneViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.linearLayout);
            extraInfoText = itemView.findViewById(R.id.program_extrainfo);
            sceneNameText = itemView.findViewById(R.id.program_scene_name);
            titleText = itemView.findViewById(R.id.program_title);
            serviceText = itemView.findViewById(R.id.program_service);
        }
    }

    /**
     * Program list with a trailing footer row that shows a loading indicator while loading is
     * true.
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
                return new ProgramViewHolder(inflater.inflate(R.layout.allreclist_list_cell, parent, false));
            }
            return new FooterViewHolder(inflater.inflate(R.layout.pgmsearch_footer, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                final ProgramEntry entry = channelList.get(position);
                ProgramViewHolder programHolder = (ProgramViewHolder) holder;
                programHolder.titleText.setText(entry.title);
                long startTime = entry.startTime;
                SimpleDateFormat format = DateUtils.createDateFormat(getString(R.string.wal_date_format));
                // Only whole minutes are shown and leftover seconds are truncated, e.g. 119
                // seconds shows as 1.
                int minutes = entry.duration / 60;
                programHolder.dateText.setText(format.format(new Date(startTime))
                        + getString(R.string.wal_duration_format_m, minutes));
                // These marks are hidden on every bind because the holder may come from a row that
                // showed them.
                programHolder.statusIcon.setVisibility(View.GONE);
                programHolder.downloadIcon.setVisibility(View.GONE);
                programHolder.newMark.setVisibility(View.GONE);
                programHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isDebounceElapsed()) {
                            return;
                        }
                        lastTapTime = System.currentTimeMillis();
                        View menuView = getActivity().getLayoutInflater()
                                .inflate(R.layout.reclist_list_submenu, null);
                        // The dialog is held in a field so the menu buttons can close it. Every
                        // close path, including a back-press cancel, resets the field to null.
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
                                // The confirm dialog is requested before the menu is cancelled.
                                // The entry title is passed as the keyword text.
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
                        // Gravity is applied to the shown dialog's window, which anchors the menu
                        // to the bottom of the screen.
                        WindowManager.LayoutParams attributes = confirmDialog.getWindow().getAttributes();
                        attributes.gravity = Gravity.BOTTOM;
                        confirmDialog.getWindow().setAttributes(attributes);
                    }
                });
                programHolder.checkBox.setVisibility(View.INVISIBLE);
                programHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isDebounceElapsed()) {
                            return;
                        }
                        lastTapTime = System.currentTimeMillis();
                        ProgramDetail detail = ProgramDetail.from(entry);
                        actionListener.showProgramDetail(detail);
                    }
                });
                // Content IDs that begin with "RR" show the remote mark. All others hide it
                // explicitly so recycled rows are cleared.
                if (entry.contentId.startsWith("RR")) {
                    programHolder.remoteMark.setVisibility(View.VISIBLE);
                } else {
                    programHolder.remoteMark.setVisibility(View.GONE);
                }
                programHolder.newMark.setVisibility(View.GONE);
                programHolder.protectMark.setVisibility(View.GONE);
                return;
            }
            // Only the footer reaches this point. Its image is always visible, and the spinner is
            // shown only while loading is set.
            FooterViewHolder footer = (FooterViewHolder) holder;
            footer.imageView.setVisibility(View.VISIBLE);
            if (loading) {
                footer.loadingView.setVisibility(View.VISIBLE);
                return;
            }
            footer.loadingView.setVisibility(View.GONE);
        }

        /**
         * IDs equal positions, so they follow the row index rather than the entry and change when
         * the list shifts.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The footer is redrawn only when the flag actually changes, and only the footer row at
         * index channelList.size() is notified.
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
     * Recording list over programs with a trailing footer row.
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
         * Returns -1 when the item is not in programs.
         */
        public int getPosition(StatusInfo item) {
            return programs.indexOf(item);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new ProgramViewHolder(inflater.inflate(R.layout.allreclist_list_cell, parent, false));
            }
            if (viewType == 1) {
                return new FooterViewHolder(inflater.inflate(R.layout.pgmsearch_footer, parent, false));
            }
            // Only types 0 and 1 are produced by getItemViewType.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }
}
