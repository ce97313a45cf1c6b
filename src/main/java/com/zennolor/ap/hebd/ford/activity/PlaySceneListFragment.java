/*
 * Shows the scenes of the content being played, grouped into categories, over either the local
 * media player (listType 0) or a remote renderer (listType 1), and lets the user move playback to
 * a scene. A factory method packs the content, the start position, the scene categories and a
 * per-title expansion map into arguments. onCreateView reads them, flattens the categories into
 * adapter rows and marks the scene that holds the current position. Player ticks (onItemEvent) and
 * renderer status updates then move that marker. A change of renderer source, a player finish in
 * state 6, the back button or onStop close the list through the host activity's PlaySceneListener,
 * and a bottom submenu dialog offers play-from-start, a favorite confirmation and expanding every
 * scene description.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.CornerSearchRequest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api3.SceneListingRequest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.Category;
import com.zennolor.ap.hebd.ford.model.RecordInfoParser;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.HtmlDialogBuilder;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;

public class PlaySceneListFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {
    private final String defaultId = "0";
    private RecyclerView sceneRecyclerView;
    private LinearLayoutManager layoutManager;

    private View rootView = null;
    private SceneListAdapter sceneAdapter;
    private ImageView backButtonImage;
    private TextView titleText;
    private ImageView submenuImage;
    private TextView timeText;
    private ContentInfo contentParam;
    /**
     * Playback position in milliseconds when the list was opened, taken from the factory
     * arguments. populateItems divides it by 1000 to compare it with scene resume points, which
     * are in seconds.
     */
    private int currentTime;
    /**
     * Renderer source captured in onCreateView. A later position event with a different String
     * source closes the list. playContent seeks instead of restarting only while the renderer
     * still reports this source.
     */
    private Object currentSceneKey = null;
    private ArrayList<Category> sceneData = null;
    /**
     * 0 when opened over the local media player, 1 over the renderer. It picks the seek path in
     * playContent, the background, the overlay colours and the slide animation, and decides
     * whether the adapter listens to renderer status.
     */
    private int listType = 0;
    /**
     * Container width read in onCreateView and used as the off-screen x position for the renderer
     * slide animation.
     */
    private int panelWidth = 0;
    private String contentId = null;
    private RequestManager requestManager = null;
    /**
     * Single slot shared by the premium and alert dialogs. While it is non-null, both show methods
     * return without showing anything, so only one of these dialogs is up at a time. Each dialog's
     * positive action clears it, and so does onStop.
     */
    private AlertDialog menuDialog = null;
    private RendererManager playerManager = null;
    /**
     * Time of the last accepted scene or category tap, checked by canClickNow. It starts at 0, so
     * the first tap always passes.
     */
    private long lastClickTime = 0L;
    private AlertDialog premiumDialog = null;
    /**
     * Current submenu dialog, replaced on each showSubmenu. The dialog's items dismiss it through
     * this field.
     */
    private SubmenuDialogFragment submenuFragment = null;
    private PlaySceneListener playSceneListener = null;
    /**
     * Each handled message posts another empty message with what 1 after 100 ms. Once a message
     * reaches this handler, it keeps re-posting itself until its messages are removed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sendEmptyMessageDelayed(1, 100);
        }
    };
    /**
     * Records which gated action the premium dialog was shown for. Scene and category taps set 1;
     * the dialog's dismiss listener reads it through setListVisible and then resets it to 0.
     * Nothing in this class sets 2.
     */
    private int pendingAction = 0;

    /**
     * Maps pendingAction to a notifyAction code: 1 goes to 1, 2 goes to 4, and 0 does nothing.
     */
    public void setListVisible(boolean visible) {
        if (this.pendingAction == 1) {
            super.notifyAction(1, visible);
        } else if (this.pendingAction == 2) {
            super.notifyAction(4, visible);
        }
    }

    private class RefreshTimerTask extends TimerTask {
        public void run() {
            // Poll body: when a poll is pending, it reports the renderer as the target if it
            // streams a URI, else the local player if that is active, else none. It then marks the
            // poll as sent; resumePolling clears that flag again.
            if (isPollingPending()) {
                int targetMode = AnalyticsTracker.PLAYBACK_TARGET_NONE;
                if (RendererManager.getInstance().isStreamingUri()) {
                    targetMode = AnalyticsTracker.PLAYBACK_TARGET_DEVICE;
                } else if (MediaPlayerManager.getInstance().isActive()) {
                    targetMode = AnalyticsTracker.PLAYBACK_TARGET_PLAYER;
                }
                AnalyticsTracker.getInstance().trackPlaybackTarget(targetMode);
                setSent(true);
            }
        }
    }

    /**
     * Sets up the inherited polling once. If polling is already active it returns. Otherwise it
     * records state 1, the active flag and this class's simple name as the target, then creates
     * the timer and installs a fresh task. Scheduling is separate: onCreateView does it when the
     * fragment is visible.
     */
    private void startTimer() {
        if (isPollingActive()) return;
        setState(1);
        setActive(true);
        setTargetId(getClass().getSimpleName());
        createTimer();
        setPollTask(new PlaySceneListFragment.RefreshTimerTask());
    }

    /**
     * A new task is made on each restart, because a java.util.TimerTask that has already been
     * scheduled cannot be scheduled again. The old one is cancelled first, and the sent flag is
     * cleared so the next run reports again.
     */
    @Override public void resumePolling() {
        cancelPolling();
        setSent(false);
        setPollTask(new PlaySceneListFragment.RefreshTimerTask());
        schedulePolling();
    }

    /**
     * Callbacks the host activity provides. exitPlayer closes the list. handleTouchEvent gets list
     * and scene touches first. dispatchErrorMessage receives the list type and title of each scene
     * whose description is expanded. showConfirmDialog serves the submenu's favorite item.
     */
    public interface PlaySceneListener {
        void dispatchErrorMessage(int playMode, String title);
        void exitPlayer();
        void showConfirmDialog(boolean checkOnly, String keyword, String exceptionMessage, Runnable updateCallback);
        boolean handleTouchEvent(MotionEvent ev);
    }

    /**
     * Row model for the title cell (view type 1): a timestamp string parsed as the program start,
     * and a title.
     */
    private class CornerItem {
        public String timestamp;
        public String title;
    }

    /**
     * Row model for one scene. highlighted marks the scene that holds the playback position and
     * shows its play icon. contextOpen true means the description is collapsed under its overlay;
     * false means it is shown in full.
     */
    private class SceneItem {
        public boolean highlighted = false;
        public Category.Item item;
        public boolean contextOpen = true;
    }

    RendererManager.PositionListener positionListener = new RendererManager.PositionListener() {
        @Override
        public void onPositionChanged(int status, Object source) {
            String key = source instanceof String ? (String) source : null;
            if (key == null && status == 0) {
                if (PlaySceneListFragment.this.sceneAdapter != null) PlaySceneListFragment.this.sceneAdapter.clearHighlights();
            } else if (key != null) {
                if (PlaySceneListFragment.this.currentSceneKey == null || PlaySceneListFragment.this.currentSceneKey.equals(key)) return;
                PlaySceneListFragment.this.dismissList();
            }
        }
    };

    /**
     * playSceneListener is set only in onAttach, and only when the activity implements PlaySceneListener.
     */
    private void dismissList() {
        this.playSceneListener.exitPlayer();
    }

    @Override
    public void onDetach() {
        // Resets the polling that startTimer set up in onCreateView, once the fragment leaves its
        // activity.
        super.onDetach();
        resetPolling();
    }


    /**
     * Local player callbacks. Only onItemEvent and onFinish act; the rest are empty. The listener
     * is added in onCreateView and removed in onStop.
     */
    MediaPlayerManager.PlayerListener playerListener = new MediaPlayerManager.PlayerListener() {

        @Override public void onContentListCreated(final ArrayList<MediaPlayerManager.PlaybackItem> items, final int autoPlayIndex) { }
        @Override public void onConnecting(final MediaPlayerManager.PlaybackItem item) { }
        @Override public void onConnectStateChanged(final MediaPlayerManager.PlaybackItem item, final int mode) { }
        @Override public void onFixPlayResult(final MediaPlayerManager.PlaybackItem item, final int lastSeconds, final int downloadId) { }
        @Override public void onPossibleChasePlay(final RecordInfoParser result) { }
        @Override public void onConnected(final MediaPlayerManager.PlaybackItem item) { }

        // The position tick: startOffsetMs is converted to whole seconds. For example, 125400
        // becomes 125.
        @Override public void onItemEvent(final MediaPlayerManager.PlaybackItem item) {
            // The whole list is redrawn only when shouldRefresh reports that the highlighted scene
            // changed, so ticks inside the same scene cost no rebind.
            if (PlaySceneListFragment.this.sceneAdapter.shouldRefresh(item.contentInfo, item.startOffsetMs / 1000)) {
                PlaySceneListFragment.this.sceneAdapter.notifyDataSetChanged();
            }
        }

        @Override public void onError(final String errorMessage, final ArrayList<String> errors) { }
        @Override public void onPreparing(final MediaPlayerManager.PlaybackItem item) { }
        @Override public void onVideoSizeChanged(final int width, final int height, final int cropLeft, final float pixelRatio) { }
        @Override public void onStart(final MediaPlayerManager.PlaybackItem item) { }
        @Override public void onPlaybackSpeedChanged(final float rate) { }
        @Override public void onPause(final MediaPlayerManager.PlaybackItem item) { }
        @Override public void onDurationUpdate(final RecordInfoParser result) { }
        @Override public void onFinish(final MediaPlayerManager.PlaybackItem item) {
            // Only state 6 of the local player closes the list when an item finishes; any other
            // state leaves it open.
            if (MediaPlayerManager.getInstance().getState() == 6)
                PlaySceneListFragment.this.dismissList();
        }

        @Override public void onSuspend(final MediaPlayerManager.PlaybackItem item) { }
        @Override public void onDebugDetected() { }
        @Override public void onDigitalOutDetect(final boolean isDetected) { }
        @Override public void onWillContentChange(final MediaPlayerManager.PlaybackItem item) { }
    };

    /**
     * Holds the flattened rows (Category headers and SceneItem scenes) and keeps one scene
     * highlighted as the one holding the playback position. It follows player ticks through
     * shouldRefresh and, for the renderer list, status updates through statusListener.
     */
    private class SceneListAdapter extends RecyclerView.Adapter {
        private ArrayList<Object> items = new ArrayList<>();
        /**
         * Seconds before the end of the content in which shouldRefresh stops moving the highlight.
         */
        private int lookAhead = 5;

        public SceneListAdapter() {
            // For the renderer list it registers statusListener with playerManager, so listType
            // and playerManager must already be set when the adapter is built. unregisterListener
            // removes it again.
            if (PlaySceneListFragment.this.listType == 1) {
                PlaySceneListFragment.this.playerManager.addStatusListener(statusListener);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the end and unknown objects give -1, for which createHolder returns
            // null.
            if (position >= items.size()) return -1;
            Object o = items.get(position);
            if (o instanceof Category) return 3;
            if (o instanceof SceneItem) return 2;
            if (o instanceof CornerItem) return 1;
            return -1;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Flattens the categories into rows: each Category is followed by its items, except items
         * whose quality equals the skip flag. Because the visibility map is keyed by title,
         * scenes with the same title share one open or closed state.
         */
        private void populateItems(ArrayList<Category> data, HashMap<String, Boolean> visibility) {
            for (Category cat : data) {
                items.add(cat);
                for (Category.Item item : cat.getItems()) {
                    if (item.getQuality() != SceneListingRequest.Companion.getSkipFlag()) {
                        PlaySceneListFragment.SceneItem newItem = new SceneItem();
                        newItem.item = item;
                        // A title missing from the map defaults to true, which leaves that scene's
                        // description collapsed under its overlay.
                        newItem.contextOpen = visibility.containsKey(item.getTitle()) ? visibility.get(item.getTitle()) : true;
                        items.add(newItem);
                    }
                }
            }

            // Mark the last scene that starts before the current position, or the first scene if none does.
            boolean hit = true;
            for (int i = items.size() - 1; i >= 0; --i) {
                Object o = items.get(i);
                if (o instanceof SceneItem) {
                    SceneItem s = (SceneItem) o;
                    // resumePoint is parsed as whole seconds; a non-numeric value throws
                    // NumberFormatException here.
                    int sec = Integer.parseInt(s.item.getDevice().resumePoint);
                    // Example: currentTime 125400 gives 125. With scenes at 0, 60, 120 and 180,
                    // the backward scan stops at 120 and highlights that scene. Because the test
                    // is strict, a position of exactly 120000 still highlights the 60 s scene.
                    if ((currentTime / 1000) > sec) {
                        s.highlighted = true;
                        hit = false;
                        break;
                    }
                }
            }

            // Reached when no scene starts strictly before the position, for example with
            // currentTime 0, so the first scene gets the marker. With no scenes at all, nothing is
            // marked.
            if (hit) {
                for (Object o : items) {
                    if (o instanceof SceneItem) {
                        ((SceneItem) o).highlighted = true;
                        break;
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((PlaySceneListFragment.BaseViewHolder) holder, position);
        }

        /**
         * Type 1 (CornerItem) inflates the title cell, type 2 (SceneItem) the topic cell and type
         * 3 (Category) the corner cell. Any other type returns null.
         */
        public PlaySceneListFragment.BaseViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(PlaySceneListFragment.this.getActivity());
            switch (viewType) {
                case 1: {
                        View v = inflater.inflate(R.layout.scene_list_title_cell, parent, false);
                        return new PlaySceneListFragment.TitleViewHolder(v);
                    }
                case 2: {
                        View v = inflater.inflate(R.layout.scene_list_topic_cell_player, parent, false);
                        return new PlaySceneListFragment.TopicViewHolder(v);
                    }
                case 3: {
                        View v = inflater.inflate(R.layout.scene_list_corner_cell_player, parent, false);
                        return new PlaySceneListFragment.CornerViewHolder(v);
                    }
            }
            return null;
        }

        /**
         * Binds by row type. Listeners are attached again on every bind, so a recycled holder
         * always acts on the row it shows now, through the captured item and position.
         */
        public void bindItem(BaseViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case 1: {
                    PlaySceneListFragment.TitleViewHolder titleViewHolder = (PlaySceneListFragment.TitleViewHolder) holder;
                    Object o = items.get(position);
                    if (o instanceof CornerItem) {
                        CornerItem cornerItem = (CornerItem) o;
                        SimpleDateFormat detailDateFormat = AppUtils.createTokyoDateFormat(getString(R.string.detail_program_date_format_start));
                        SimpleDateFormat detailDateFormatEnd = AppUtils.createTokyoDateFormat(getString(R.string.detail_program_date_format_end));

                        // The end time is the start plus the content duration, which is in
                        // seconds. Example: duration "1800" adds 1,800,000 ms, so a start at 20:00
                        // shows an end of 20:30.
                        long startTime = AppUtils.parseTimestampMillis(cornerItem.timestamp);
                        long endTime = Long.valueOf(contentParam.duration) * 1000; //seconds -> milliseconds
                        endTime = endTime + startTime;
                        if (cornerItem != null) {
                            titleViewHolder.programDateInfo.setText(detailDateFormat.format(new Date(startTime)) + detailDateFormatEnd.format(new Date(endTime)));
                            titleViewHolder.programTitle.setText(cornerItem.title);
                        }
                        // The title row's button opens the same submenu as the header icon, after
                        // clearing any text selection.
                        titleViewHolder.submenuButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clearTextSelection();
                                showSubmenu();
                            }
                        });
                    }
                    break;
                }
                case 3: {
                    final PlaySceneListFragment.CornerViewHolder cornerViewHolder = (PlaySceneListFragment.CornerViewHolder) holder;
                    Object o = items.get(position);
                    if (o instanceof Category) {
                        final Category category = (Category) o;
                        cornerViewHolder.cornerText.setText(category.getName());
                        // Touches on the text are also passed to the cell, so the whole row shows
                        // its pressed state and can register a click, unless a text selection is
                        // active. Returning false lets the TextView still handle its own selection
                        // gestures.
                        cornerViewHolder.cornerText.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    cornerViewHolder.cell.setPressed(true);
                                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                    cornerViewHolder.cell.setPressed(false);
                                }
                                if (!PlaySceneListFragment.this.hasTextSelection()) {
                                    cornerViewHolder.cell.onTouchEvent(event);
                                }
                                return false;
                            }
                        });
                        cornerViewHolder.cell.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Gate order: a tap that only clears a text selection does nothing
                                // more. A non-premium user gets the premium dialog, with
                                // pendingAction set to 1. With no listener, or within 500 ms of
                                // the last accepted tap, nothing happens. Only after these checks
                                // is the tap time recorded.
                                if (PlaySceneListFragment.this.clearTextSelection()) {
                                    return;
                                }
                                if (!AppPreferences.isPremiumUser()) {
                                    PlaySceneListFragment.this.pendingAction = 1;
                                    String message = getString(R.string.to_play_scene);
                                    PlaySceneListFragment.this.showPremiumDialog(null, message);
                                    return;
                                }
                                if (PlaySceneListFragment.this.playSceneListener == null) {
                                    return;
                                }
                                if (!canClickNow()) {
                                    return;
                                }

                                lastClickTime = System.currentTimeMillis();
                                // A category plays the first entry of its full item list; with no
                                // items the tap does nothing.
                                ArrayList<Category.Item> items = category.getItems();
                                if (items.size() > 0) {
                                    playSceneItem(items.get(0));
                                }
                            }
                        });
                    } else {
                        return;
                    }
                    break;
                }
                case 2: {
                    PlaySceneListFragment.TopicViewHolder topicHolder = (PlaySceneListFragment.TopicViewHolder) holder;
                    Object o = items.get(position);
                    if (o instanceof SceneItem) {
                        final SceneItem sceneItem = (SceneItem) o;
                        final Category.Item item = sceneItem.item;
                        topicHolder.topicText.setText(item.getSubtitle());
                        // Calling cell.onTouchEvent directly skips the cell's own OnTouchListener
                        // set further down, so touches on the text reach press and click handling
                        // without going through handleTouchEvent.
                        topicHolder.topicText.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    topicHolder.cell.setPressed(true);
                                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                    topicHolder.cell.setPressed(false);
                                }
                                if (!PlaySceneListFragment.this.hasTextSelection()) {
                                    topicHolder.cell.onTouchEvent(event);
                                }
                                return false;
                            }
                        });

                        SimpleDateFormat detailDateFormat = AppUtils.createTokyoDateFormat(getString(R.string.detail_program_scene_format_start));
                        // The scene's start time minus the parsed program date is cast to int and
                        // then formatted by formatSecondsClock. The cast keeps only the low 32
                        // bits if the difference is out of int range.
                        long timeDifference = item.getStartTime() - AppUtils.parseTimestampMillis(contentParam.date);
                        topicHolder.timeText.setText(detailDateFormat.format(new Date(item.getStartTime())) + getString(R.string.detail_program_scene_time_diff, AppUtils.formatSecondsClock((int) timeDifference)));
                        // INVISIBLE rather than GONE keeps the icon's space, so text stays aligned
                        // whether or not the scene is highlighted.
                        topicHolder.playIcon.setVisibility(sceneItem.highlighted ? View.VISIBLE : View.INVISIBLE);

                        boolean bShowBalloon = sceneItem.contextOpen;
                        // Rows without a description URL hide the whole context area; the text and
                        // overlay below are still bound.
                        if (item.getUrl() == null || item.getUrl().isEmpty()) {
                            topicHolder.contextLayout.setVisibility(View.GONE);
                        } else {
                            topicHolder.contextLayout.setVisibility(View.VISIBLE);
                        }

                        topicHolder.contextText.setText(item.getUrl());
                        // With contextOpen true the text is held to two lines and hidden while the
                        // overlay covers it. With false the text has no line limit, is visible,
                        // and the overlay is hidden.
                        if (bShowBalloon) {
                            topicHolder.contextText.setLines(2);
                        } else {
                            topicHolder.contextText.setMinLines(0);
                            topicHolder.contextText.setMaxLines(Integer.MAX_VALUE);
                        }
                        topicHolder.contextText.setVisibility(bShowBalloon ? View.INVISIBLE : View.VISIBLE);
                        topicHolder.contextText.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    topicHolder.cell.setPressed(true);
                                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                    topicHolder.cell.setPressed(false);
                                }
                                if (!PlaySceneListFragment.this.hasTextSelection()) {
                                    topicHolder.cell.onTouchEvent(event);
                                }
                                return false;
                            }
                        });
                        topicHolder.contextOverlay.setVisibility(bShowBalloon ? View.VISIBLE : View.INVISIBLE);
                        // Expanding goes one way only. The overlay sets contextOpen to false,
                        // reports the title with the list type, rebinds just this row and scrolls
                        // to it. The state lives in the SceneItem, so the row stays expanded after
                        // recycling.
                        topicHolder.contextOverlay.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                clearTextSelection();
                                sceneItem.contextOpen = false;
                                playSceneListener.dispatchErrorMessage(listType, item.getTitle());
                                notifyItemChanged(position);
                                sceneRecyclerView.smoothScrollToPosition(position);
                            }
                        });

                        ImageView img = (ImageView) topicHolder.contextOverlay.findViewById(R.id.context_overlay_image);
                        TextView txt = (TextView) topicHolder.contextOverlay.findViewById(R.id.context_overlay_text);
                        // The renderer list uses a white overlay label and the player list a navy
                        // one; any other listType keeps whatever the recycled view had.
                        if (PlaySceneListFragment.this.listType == 1) {
                            img.setImageResource(R.drawable.overlay_scene_detail);
                            txt.setTextColor(ContextCompat.getColor(
                                    PlaySceneListFragment.this.getActivity(), R.color.white));
                        } else if (PlaySceneListFragment.this.listType == 0) {
                            img.setImageResource(R.drawable.overlay_scene_detail_navy);
                            txt.setTextColor(ContextCompat.getColor(PlaySceneListFragment.this.getActivity(), R.color.scene_list_blue_player));
                        }

                        topicHolder.cell.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Same gates as the category row. A scene that passes them is
                                // played directly.
                                if (PlaySceneListFragment.this.clearTextSelection()) {
                                    return;
                                }
                                if (!AppPreferences.isPremiumUser()) {
                                    PlaySceneListFragment.this.pendingAction = 1;
                                    String message = getString(R.string.to_play_scene);
                                    PlaySceneListFragment.this.showPremiumDialog(null, message);
                                    return;
                                }
                                if (PlaySceneListFragment.this.playSceneListener == null) {
                                    return;
                                }
                                if (!canClickNow()) {
                                    return;
                                }
                                lastClickTime = System.currentTimeMillis();
                                playSceneItem(item);
                            }
                        });
                        // Scenes that have device content pass each touch to handleTouchEvent
                        // first. If it returns true, the cell's own handling, including the click
                        // listener above, is skipped. Without device content the listener returns
                        // false and normal handling runs.
                        topicHolder.cell.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                boolean consumed = false;
                                if (item.getDevice() != null) {
                                    consumed = PlaySceneListFragment.this.playSceneListener.handleTouchEvent(event);
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        v.setPressed(false);
                                    }
                                }
                                return consumed;
                            }
                        });
                    }
                    break;
                }
            }
        }

        /**
         * Moves the highlight for a player tick at pollTime seconds and returns true when a redraw
         * is needed. The tick's content must first match the list's content: the source types must
         * be equal, "rec" and "channel" get the field checks below, and any other type returns
         * false.
         */
        public boolean shouldRefresh(ContentInfo contentInfo, final int pollTime) {
            if (PlaySceneListFragment.this.contentParam == null) return false;
            final ContentInfo contentParam = PlaySceneListFragment.this.contentParam;
            if (contentParam == null) return false;
            if (!contentParam.contentSourceType.equals(contentInfo.contentSourceType)) return false;

            if ("rec".equals(contentInfo.contentSourceType)) {
                // For "rec", this returns false only when disk, content, duration, date, network
                // and transport ids all match but the service id differs. Every other combination
                // goes on to the scan.
                if (contentInfo.diskId.equals(contentParam.diskId) &&
                        contentInfo.contentId.equals(contentParam.contentId) &&
                        contentInfo.duration.equals(contentParam.duration) &&
                        contentInfo.date.equals(contentParam.date) && contentInfo.networkId.equals(contentParam.networkId) && contentInfo.tsId.equals(contentParam.tsId) && !contentInfo.serviceId.equals(contentParam.serviceId)) return false;

            } else if ("channel".equals(contentInfo.contentSourceType)) {
                // For "channel", a match on input, network, transport, service, physical channel
                // and date returns false when the duration differs. Otherwise the scan runs.
                if (contentInfo.input.equals(contentParam.input) && contentInfo.networkId.equals(contentParam.networkId) && contentInfo.tsId.equals(contentParam.tsId) && contentInfo.serviceId.equals(contentParam.serviceId) && contentInfo.physicalCh.equals(contentParam.physicalCh) && contentInfo.date.equals(contentParam.date)) {
                    if (!contentInfo.duration.equals(contentParam.duration)) return false;
                }
            } else {
                return false;
            }

            final int durationSeconds = Integer.parseInt(contentInfo.duration);
            // Near the end nothing moves. With duration "1800" and lookAhead 5, ticks from 1796 up
            // return false. A non-numeric duration throws.
            if (lookAhead + pollTime > durationSeconds) return false;
            boolean result = false;
            boolean hit = true;
            int prevIndex = 0;
            // Scans from the last row backwards. The first scene whose resume point is strictly
            // below pollTime keeps or gains the highlight, and every other scene loses it. result
            // is true only if that scene was not highlighted before. prevIndex ends as the lowest
            // row that lost a highlight, or 0.
            for (int i = items.size() - 1; i >= 0; --i) {
                Object o = items.get(i);
                if (o instanceof SceneItem) {
                    SceneItem s = (SceneItem) o;
                    int sec = Integer.parseInt(s.item.getDevice().resumePoint);
                    // Example: scenes at 0, 60 and 120 in rows 1 to 3, row 3 highlighted, pollTime
                    // 90. Row 3 is cleared and prevIndex becomes 3. Row 2 gains the highlight, so
                    // result is true. Row 1 stays clear.
                    if (hit && pollTime > sec) {
                        if (!s.highlighted) {
                            s.highlighted = true;
                            hit = false;
                            result = true;
                        } else {
                            hit = false;
                        }
                    } else {
                        if (s.highlighted) prevIndex = i;
                        s.highlighted = false;
                    }
                }
            }

           // When no scene starts before pollTime, the first scene is highlighted, and true is
           // returned only if its row index differs from prevIndex.
           if (hit) {
                for (Object o : items) {
                    if (o instanceof SceneItem) {
                        ((SceneItem) o).highlighted = true;
                        if (items.indexOf(o) != prevIndex) return true;
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Called from onStop for both list types.
         */
        public void unregisterListener() {
            PlaySceneListFragment.this.playerManager.removeStatusListener(statusListener);
        }

        RendererManager.StatusListener statusListener = new RendererManager.StatusListener() {
            @Override
            public void onStatusChanged(Object source, int uriChangeCtl, int current, int duration, int durationSeconds) {
                int currentInt = current;
                boolean hit = true;
                boolean present = false;
                for (int i = items.size() - 1; i >= 0; --i) {
                    if (items.get(i) instanceof SceneItem) {
                        SceneItem s = (SceneItem) items.get(i);
                        int sec = Integer.parseInt(s.item.getDevice().resumePoint);
                        if (hit && currentInt > sec) {
                            hit = false;
                            if (!s.highlighted) {
                                s.highlighted = true;
                                present = true;
                            }
                        } else {
                            s.highlighted = false;
                        }
                    }
                }
                if (present) {
                    notifyDataSetChanged();
                }
            }
        };

        /**
         * Removes every scene marker and redraws. The renderer position listener calls it on
         * status 0 with no source.
         */
        public void clearHighlights() {
            if (items != null) {
                for (Object o : items) {
                    if (o instanceof SceneItem) {
                        ((SceneItem) o).highlighted = false;
                    }
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Expands every collapsed description, reporting each title with the list type to the
         * listener, then redraws. Scenes that share a title are each reported, once per scene.
         */
        public void scrollToCurrentScene() {
            for (Object o : items) {
                if (o instanceof SceneItem) {
                    SceneItem s = (SceneItem) o;
                    if (s.contextOpen) {
                        s.contextOpen = false;
                        playSceneListener.dispatchErrorMessage(listType, s.item.getTitle());
                    }
                }
            }
            notifyDataSetChanged();

            // Keep the first visible row at the same offset after the rows change height.
            View firstVisibleItem = sceneRecyclerView.getChildAt(0);
            int topOffset = 0;
            if (firstVisibleItem != null) {
                topOffset = firstVisibleItem.getTop() - sceneRecyclerView.getPaddingTop();
            }
            layoutManager.scrollToPositionWithOffset(layoutManager.findFirstVisibleItemPosition(), topOffset);
        }
    }

    /**
     * Common holder type, so bindItem can take any of the three cells and cast by view type.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the title cell: program date range, title and a submenu button.
     */
    public class TitleViewHolder extends BaseViewHolder {
        View cell;
        public TextView programDateInfo;
        public ImageView submenuButton;
        public TextView programTitle;

        public TitleViewHolder(View itemView) {
            super(itemView);
            cell = itemView;
            programDateInfo = (TextView) itemView.findViewById(R.id.program_date_info);
            submenuButton = (ImageView) itemView.findViewById(R.id.submenu_button);
            programTitle = (TextView) itemView.findViewById(R.id.program_title);
        }
    }

    /**
     * Holder for a scene cell. cell is the whole row and takes clicks, presses and forwarded
     * touches; the context views show the collapsible description.
     */
    public class TopicViewHolder extends BaseViewHolder {
        public TextView timeText;
        public TextView topicText;
        public ImageView playIcon;
        public FrameLayout contextOverlay;
        public TextView contextText;
        public ConstraintLayout contextLayout;
        View cell;

        public TopicViewHolder(View itemView) {
            super(itemView);
            cell = itemView;
            timeText = (TextView) itemView.findViewById(R.id.time_text);
            topicText = (TextView) itemView.findViewById(R.id.topic_text);
            playIcon = (ImageView) itemView.findViewById(R.id.play_icon);
            contextLayout = (ConstraintLayout) itemView.findViewById(R.id.contextlayout);
            contextOverlay = (FrameLayout) itemView.findViewById(R.id.context_overlay);
            contextText = (TextView) itemView.findViewById(R.id.context_text);
        }
    }

    /**
     * Holder for a category header, whose whole cell plays the category's first item.
     */
    public class CornerViewHolder extends BaseViewHolder {
        public TextView cornerText;
        View cell;

        public CornerViewHolder(View itemView) {
            super(itemView);
            cell = itemView;
            cornerText = (TextView) itemView.findViewById(R.id.corner_text);
        }
    }

    /**
     * Looks up a download id for the content on the given device. It returns 0 when the device has
     * no config, or when the device is neither enabled nor active. Otherwise it asks
     * DownloadTaskManager, with mode 2, about each channel whose id is not null, and returns the
     * first non-zero answer, or 0 when none matches.
     */
    private int findDownloadId(ContentInfo content, String deviceId) {
        ServiceConfig config = ForDigaApplication.getInstance().getDeviceDetails(deviceId);
        if (config == null) {
            return 0;
        }
        if (!config.isEnabled() && !config.isActive()) return 0;
        int downloadId = 0;
        for (int i = 0; i < config.channels.size(); ++i) {
            String id = config.channels.get(i).id;
            if (id != null) {
                DownloadTaskManager tm = DownloadTaskManager.getInstance();
                downloadId = tm.queryDownloadIdByRecord(content, id, 2);
                if (downloadId != 0)
                    return downloadId;
            }
        }
        return downloadId;
    }

    /**
     * Builds the renderer variant (listType 1), with the position in milliseconds and a copy of
     * the content. A null item leaves the fragment without arguments.
     */
    public static PlaySceneListFragment newInstanceFromRenderer(ContentInfo item, int positionMs, ArrayList<Category> sceneData, HashMap<String, Boolean> hm_layout) {
        PlaySceneListFragment ret = new PlaySceneListFragment();
        if (item != null) {
            Bundle args = new Bundle();
            args.putSerializable("contentParam", item.copy());
            args.putInt("currentTime", positionMs);
            args.putSerializable("sceneData", sceneData);
            args.putInt("listType", 1);
            args.putSerializable("visibleSeal", hm_layout);
            ret.setArguments(args);
        }
        return ret;
    }

    /**
     * Builds the player variant (listType 0), taking a copy of the content and the start offset in
     * milliseconds from the playback item.
     */
    public static PlaySceneListFragment newInstanceFromPlayer(MediaPlayerManager.PlaybackItem playItem, ArrayList<Category> sceneData, HashMap<String, Boolean> hm_layout) {
        PlaySceneListFragment ret = new PlaySceneListFragment();
        if (playItem != null) {
            Bundle args = new Bundle();

            args.putSerializable("contentParam", playItem.contentInfo.copy());
            args.putSerializable("sceneData", sceneData);
            args.putInt("currentTime", playItem.startOffsetMs);
            args.putInt("listType", 0);
            args.putSerializable("visibleSeal", hm_layout);
            ret.setArguments(args);
        }
        return ret;
    }

    private void playSceneItem(Category.Item item) {
        // A scene is played only when its pair limit flag equals the number parsed from
        // CornerSearchRequest's constant, and the list closes after playback starts. Any other
        // flag shows the pairing-expired message and the list stays open.
        if (item.getPairLimitFlag() == Integer.parseInt(CornerSearchRequest.constants.getValue())) {
            playContent(item.getDevice());
            dismissList();
        } else {
            showMessageDialog(null, getString(R.string.error_pairing_expired_for_play));
        }
    }

    private void playContent(ContentInfo content) {
        // Does nothing without a listener. The JSON parameters are built from the content's string
        // form and passed to the renderer calls.
        if (playSceneListener == null)
            return;
        final JsonParams json = new JsonParams(content.toString());
        findDownloadId(content, content.deviceId16);
        if (listType == 0) {
            // The local player seeks in milliseconds: resumePoint "125" seeks to 125000.
            MediaPlayerManager.getInstance().seekPlayer(Integer.parseInt(content.resumePoint) * 1000);
        } else {
            // The renderer seeks only while it still plays the source captured when the list
            // opened. Otherwise it starts the scene's content anew, with a callback that ignores
            // the result.
            if (currentSceneKey != null && currentSceneKey.equals(playerManager.getCurrentSource()))
                playerManager.seekTo(content.resumePoint, json, null);
            else
                playerManager.playFromContentInfo(content, json, new RendererManager.PlayCallback() {

                    @Override
                    public void onPlayResult(Object sender, Object extra, int resultCode, int reason) {
                    }
                });
        }
    }

    /**
     * Runs the alert on the UI thread, posting through the activity when called from another
     * thread.
     */
    private void showMessageDialog(final String title, final String message) {
        if (isMainThread()) {
            showAlertDialog(title, message);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PlaySceneListFragment.this.showAlertDialog(title, message);
                }
            });
        }
    }

    /**
     * Plays the content from its beginning by passing a copy whose resumePoint is "0".
     */
    private void recordAndPlay(ContentInfo content) {
        ContentInfo copy = content.copy();
        copy.resumePoint = "0";
        this.playContent(copy);
    }

    /**
     * Same thread handling as showMessageDialog, for the premium dialog.
     */
    private void showPremiumDialog(final String title, final String message) {
        if (isMainThread()) {
            showPremiumIntroduction(title, message);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PlaySceneListFragment.this.showPremiumIntroduction(title, message);
                }
            });
        }
    }

    /**
     * True when the calling thread is the thread of the main Looper.
     */
    static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Does nothing while another dialog holds menuDialog. Back and outside taps cannot cancel the
     * dialog. Its link opens the product URL with ACTION_VIEW, and Close clears the slot.
     */
    private void showPremiumIntroduction(String title, String message) {
        if (menuDialog != null) return;
        HtmlDialogBuilder builder = new HtmlDialogBuilder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.dialog_premium_introduction, null);
        TextView premiumInductionMessage = (TextView) layout
                .findViewById(R.id.induction_premium_member_message);
        premiumInductionMessage.setText(message);
        layout.findViewById(R.id.show_premium_discripiton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            Uri uri = Uri.parse(UrlConstants.getDimoraProductUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            getActivity().startActivity(intent);
                    }

                });

        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveAction(getResources().getString(R.string.close_text), new Runnable() {
            @Override
            public void run() {
                menuDialog = null;
            }
        });

        menuDialog = (AlertDialog) builder.create();
        menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // setListVisible reads pendingAction, so it must run before pendingAction is reset
                // to 0. Without a pending update it notifies with visible false; the pending flag
                // and the action are cleared either way.
                if (!hasPendingUpdate())
                    setListVisible(false);
                setPendingUpdate(false);
                pendingAction = 0;
            }
        });
        menuDialog.show();
    }

    private void showAlertDialog(String title, String message) {
        // The message is shown as HTML, so newlines become <BR>. OK clears the slot; this dialog
        // has no dismiss listener.
        if (menuDialog != null) return;
        HtmlDialogBuilder builder = new HtmlDialogBuilder(getActivity());
        builder.setHtmlContent(title, message.replace("\n", "<BR>"));
        builder.setCancelable(false);
        builder.setPositiveAction(getResources().getString(R.string.ok), new Runnable() {

            @Override
            public void run() {
                menuDialog = null;
            }
        });

        menuDialog = (AlertDialog) builder.create();
        menuDialog.show();
    }

    /**
     * True only when the focused view is a TextView with a selection. The touch forwarders use it
     * to leave selection gestures to the text.
     */
    private boolean hasTextSelection() {
        View currentFocus = getActivity().getCurrentFocus();
        return currentFocus instanceof TextView && (((TextView) currentFocus).hasSelection());
    }

    /**
     * Clears focus to drop the selection and returns true, so click handlers treat that tap as
     * "clear selection" only.
     */
    private boolean clearTextSelection() {
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus instanceof TextView && (((TextView) currentFocus).hasSelection())) {
            currentFocus.clearFocus();
            return true;
        }
        return false;
    }

    /**
     * Example: with lastClickTime 10000, a tap at 10500 is rejected and one at 10501 is accepted.
     */
    private boolean canClickNow() {
        long currentTime = System.currentTimeMillis();
        return currentTime > (this.lastClickTime + 500L);
    }

    /**
     * Bottom dialog of actions on the whole program. It holds the list fragment only through a
     * weak reference set before show, and every item reaches the list through parentRef.get().
     */
    public static class SubmenuDialogFragment extends BaseDialogFragment {
        private ContentInfo contentInfo;
        private WeakReference<PlaySceneListFragment> parentRef = null;


        public void setParent(PlaySceneListFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // getDialog() is used here, after the dialog exists, to dock its window to the bottom
            // edge at full width.
            Window window = getDialog().getWindow();
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams layoutParameters = window.getAttributes();
            layoutParameters.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParameters);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A dialog that the system recreates (rotation, process restore) has no parent, so it
            // closes.
            if (parentRef == null) {
                dismissAllowingStateLoss();
                return;
            }

            PlaySceneListFragment parent = parentRef.get();
            // The copy of the list's content supplies the title and is what play-from-start
            // receives.
            this.contentInfo = parent.contentParam.copy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View parentView = inflater.inflate(R.layout.fragment_detailrecordedprogram_submenu,
                    container, false);

            TextView playItem = (TextView) parentView.findViewById(R.id.submenu_play_top);
            playItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Plays from the start, then dismisses this dialog and closes the list.
                    parentRef.get().recordAndPlay(contentInfo);
                    parentRef.get().submenuFragment.dismiss();
                    parentRef.get().dismissList();
                }
            });
            TextView titleItem = (TextView) parentView.findViewById(R.id.program_title);
            titleItem.setText(contentInfo.title);

            TextView addWalItem = (TextView) parentView.findViewById(R.id.submenu_add_wal);
            // This item is always hidden in this dialog.
            addWalItem.setVisibility(View.GONE);


            TextView addFavoriteItem = (TextView) parentView.findViewById(R.id.submenu_add_favorite);
            addFavoriteItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Asks the host for a confirm dialog with the program title. Its callback
                    // records favorite action 3, and the submenu closes straight away.
                    parentRef.get().playSceneListener.showConfirmDialog(false, contentInfo.title,
                            getString(R.string.input_keyword_dialog_message_for_program), new Runnable() {
                                @Override
                                public void run() {
                                    AnalyticsTracker.getInstance().trackFavoriteAction(3);
                                }
                            });
                    parentRef.get().submenuFragment.dismiss();
                }
            });

            TextView contextItem = (TextView) parentView.findViewById(R.id.submenu_show_context);
            contextItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Expands every scene description in the list, then closes the dialog.
                    parentRef.get().sceneAdapter.scrollToCurrentScene();
                    parentRef.get().submenuFragment.dismiss();
                }
            });
            TextView cancelItem = (TextView) parentView.findViewById(R.id.submenu_cancel);
            cancelItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    parentRef.get().submenuFragment.dismiss();
                }
            });

            // requestFeature must come before the window gets its content, which a DialogFragment
            // sets after onCreateView returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return parentView;
        }
    }

    private void showSubmenu() {
        // A new dialog is made each time. setParent must come before show, because onCreate
        // dismisses a dialog that has no parent.
        submenuFragment = new PlaySceneListFragment.SubmenuDialogFragment();
        submenuFragment.setParent(this);
        submenuFragment.show(getFragmentManager(), "dialog_normal");
    }

    @Override
    public void onDialogButton(String tag, Dialog dialog, int which, Object value) {
        // Only the positive button dismisses the dialog; the negative and other buttons leave it
        // open.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                break;
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Only the renderer list slides. Example: with a 1080 px container it enters from x 1080
        // to 0 and leaves from 0 to 1080, each over 200 ms. The player list and other transitions
        // use the default animator.
        if (listType == 1) {
            ObjectAnimator animation = null;
            if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
                if (enter) {
                    animation = ObjectAnimator.ofFloat(getView(), "x", panelWidth, 0);
                }
            } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
                if (!enter) {
                    animation = ObjectAnimator.ofFloat(getView(), "x", 0, panelWidth);
                }
            }

            if (animation != null) {
                animation.setDuration(200l);
                return animation;
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PlaySceneListener) {
            playSceneListener = (PlaySceneListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_playscenelist, container, false);

        // If the container has not been laid out yet its width is 0, and the slide then covers no
        // distance.
        panelWidth = container.getWidth();
        Bundle args = getArguments();
        HashMap<String, Boolean> hm_layout = new HashMap<String, Boolean>();
        // Without arguments the fields keep their defaults: listType 0, currentTime 0, and no
        // content or scenes.
        if (args != null) {
            contentParam = (ContentInfo) args.getSerializable("contentParam");
            currentTime = args.getInt("currentTime");
            sceneData = (ArrayList<Category>) AppUtils.castTo(args.getSerializable("sceneData"));
            listType = args.getInt("listType");
            // A missing visibility map becomes an empty one, so every scene starts collapsed.
            hm_layout = (HashMap<String, Boolean>) AppUtils.castTo(args.getSerializable("visibleSeal"));
            if (hm_layout == null)
                hm_layout = new HashMap<String, Boolean>();
        }
        // playerManager and listType must be set before SceneListAdapter is built, since its
        // constructor registers the status listener for listType 1.
        playerManager = RendererManager.getInstance();
        if (listType == 1) {
            rootView.setBackgroundResource(R.drawable.cast_background);

        } else {
            rootView.setBackgroundResource(R.color.black);

        }
        backButtonImage = (ImageView) rootView.findViewById(R.id.back_button_img);
        backButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the list and, if the local player is active, unpauses it with false.
                dismissList();
                if (MediaPlayerManager.getInstance().isActive()) {
                    MediaPlayerManager.getInstance().unpausePlayer(false);
                }
            }
        });
        titleText = (TextView) rootView.findViewById(R.id.title_text);
        titleText.setText(contentParam.title);

        SimpleDateFormat detailDateFormat = AppUtils.createTokyoDateFormat(getString(R.string.detail_program_date_format_start));
        long date = AppUtils.parseTimestampMillis(contentParam.date);
        timeText = (TextView) rootView.findViewById(R.id.time_text);
        timeText.setText(detailDateFormat.format(new Date(date)));

        submenuImage = (ImageView) rootView.findViewById(R.id.submenu_img);
        submenuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTextSelection();
                showSubmenu();
            }
        });
        sceneRecyclerView = (RecyclerView) rootView.findViewById(R.id.scene_recycler_list);

        sceneAdapter = new SceneListAdapter();
        sceneRecyclerView.setAdapter(sceneAdapter);
        layoutManager = new LinearLayoutManager(getActivity());
        sceneRecyclerView.setLayoutManager(layoutManager);
        requestManager = RequestManager.getInstance();
        DeviceSettings device = DeviceHistory.getSelectedDevice();
        if(device != null){
            // Left null when no device is selected.
            contentId = device.dlnaDevice.getId();
        }
        sceneRecyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the list is passed to the listener, so playSceneListener must be set
                // here.
                return PlaySceneListFragment.this.playSceneListener.handleTouchEvent(event);
            }
        });

        // Captured before any scene is played. This source decides whether later renderer position
        // events close the list and whether playContent seeks.
        currentSceneKey = playerManager.getCurrentSource();
        // Rows are built after the adapter is attached, and the initial highlight uses currentTime
        // from the arguments.
        sceneAdapter.populateItems(sceneData, hm_layout);
        startTimer();
        // Polling is scheduled here only when the fragment is visible to the user.
        if (getUserVisibleHint())
            schedulePolling();

        // Both listeners are removed in onStop, together with the adapter's status listener.
        RendererManager.getInstance().addPositionListener(positionListener);
        MediaPlayerManager.getInstance().addPlayerListener(playerListener);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Cancelling the dialogs and clearing their slots leaves no dialog on a stopped activity,
        // and keeps a stale menuDialog from blocking later dialogs.
        if (menuDialog != null) {
            menuDialog.cancel();
            menuDialog = null;
        }

        if (premiumDialog != null) {
            premiumDialog.cancel();
            premiumDialog = null;
        }

        MediaPlayerManager.getInstance().removePlayerListener(playerListener);
        RendererManager.getInstance().removePositionListener(positionListener);
        if (sceneAdapter != null) {
            sceneAdapter.unregisterListener();
        }

        // The list is closed on every stop, after all its listeners are removed.
        dismissList();
        super.onStop();
    }
}
