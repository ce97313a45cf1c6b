package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.SearchConditionDefaults;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.Catalog;
import com.zennolor.ap.hebd.ford.model.DeviceInfo;
import com.zennolor.ap.hebd.ford.model.ProgramEntry;
import com.zennolor.ap.hebd.ford.data.status.StatusInfo;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.FloatingButton;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Shows the search results for one device and lets the user pick rows in a selection mode. While
 * that mode is on, the search inputs and pull-to-refresh are locked.
 */
public class ProgramListFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {
    private TableLayout allrecRecSearchCondition;
    private EditText searchEditText;
    private ForDigaApplication app = null;
    private RequestManager searchApi = null;
    private DownloadTaskManager downloadManager = null;
    private TransactionMonitor settingsStore = null;
    private boolean isSceneMode = false;
    private boolean refreshing = false;
    private boolean selectionMode = false;
    private float textSize = 14.0F;
    private FloatingButton floatingButton;
    private Handler handler;
    private RelativeLayout headerLayout;
    private FrameLayout fadeView;
    private TextView headerText;
    private ImageView backButton;
    private ImageView closeButton;
    private int downloadCount;
    private AsyncRequestTask currentRequest;
    private BackgroundHandler loadQueue;
    private FrameLayout emptyLayout;
    private RecyclerView recyclerView;
    private TextView emptyMessage;
    private SwipeRefreshLayout swipeRefresh;
    private ProgramAdapter programAdapter;
    private RecordingAdapter defaultAdapter;
    private ImageView headerIcon;
    private ArrayList<ProgramEntry> channelList;
    private ArrayList<StatusInfo> programs;
    private ArrayList<StatusInfo> selectedItems;
    private Button searchButton;
    private LinearLayout footerLayout;
    private Spinner sortButton;
    private Button actionButton;
    private String deviceId;
    private String defaultLabelA;
    private String defaultLabelB;
    private String defaultLabelC;
    private int totalCount;
    private int pageOffset;
    private int lastStatus;
    private ArrayList<String> recentKeywords;
    private ProgramListListener actionListener;
    ArrayList<WeakReference<StatusInfo>> itemRefs;
    private int[] counterA;
    private int[] counterB;
    private int[] counterC;
    private int[] counterD;
    private int[] counterE;
    private String[] labelsA;
    private String[] labelsB;
    private String[] sceneParamsA;
    private String[] defaultValues;
    private Handler uiHandler;

    /**
     * TimerTask runs off the main thread, so the fade is posted through uiHandler. It fades
     * fadeView from opaque to transparent over 200 ms.
     */
    class FadeOutTask extends TimerTask {
        @Override
        public void run() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    fadeAnimator = ObjectAnimator.ofFloat(fadeView, "alpha", 1.0f, 0.0f).setDuration(200);
                    fadeAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Setting GONE after the fade takes the view out of layout, not just
                            // out of sight.
                            fadeView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }
                    });
                    fadeAnimator.start();
                }
            });
        }
    }

    /**
     * Reports the current tab together with the reload flag. It reports only while polling is
     * active and tabHost exists.
     */
    private class TabSaveTask extends TimerTask {
        private boolean forceReload = false;

        public TabSaveTask(boolean isReload) {
            forceReload = isReload;
        }

        @Override
        public void run() {
            if (isPollingActive() && tabHost != null) {
                AnalyticsTracker.getInstance().trackSearchTab(forceReload, tabHost.getCurrentTab());
                // Marks the report as sent so it is counted as done.
                setSent(true);
            }
        }
    }

    private class ItemHolder {
        Catalog item;
    }

    private interface StringCallback {
        void onResult(String result);
    }

    private class ProgramViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView extraInfoText;
        public TextView sceneNameView;
        public TextView titleText;
        public TextView serviceText;

        public ProgramViewHolder(View v) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.linearLayout);
            extraInfoText = (TextView) v.findViewById(R.id.program_extrainfo);
            sceneNameView = (TextView) v.findViewById(R.id.program_scene_name);
            titleText = (TextView) v.findViewById(R.id.program_title);
            serviceText = (TextView) v.findViewById(R.id.program_service);
        }
    }

    private class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public FrameLayout loadingView;

        public ThumbnailViewHolder(View v) {
            super(v);
            thumbnail = (ImageView) v.findViewById(R.id.imageView);
            loadingView = (FrameLayout) v.findViewById(R.id.program_loading);
        }
    }

    /**
     * Clears the five counter arrays in place, so their lengths stay as allocated. labelsA and
     * labelsB need at least 7 slots, and sceneParamsA and defaultValues at least 4, or these
     * writes throw.
     */
    private void resetCounters() {
        for (int i = 0; i < counterA.length; i++) {
            counterA[i] = 0;
        }
        for (int i = 0; i < counterB.length; i++) {
            counterB[i] = 0;
        }
        for (int i = 0; i < counterC.length; i++) {
            counterC[i] = 0;
        }
        for (int i = 0; i < counterD.length; i++) {
            counterD[i] = 0;
        }
        for (int i = 0; i < counterE.length; i++) {
            counterE[i] = 0;
        }
        labelsA[0] = SearchConditionDefaults.FIRST;
        labelsA[1] = SearchConditionDefaults.SECOND;
        labelsA[2] = SearchConditionDefaults.THIRD;
        labelsA[3] = SearchConditionDefaults.FOURTH;
        labelsA[4] = SearchConditionDefaults.FIFTH;
        labelsA[5] = SearchConditionDefaults.SIXTH;
        labelsA[6] = SearchConditionDefaults.SEVENTH;
        labelsB[0] = SearchConditionDefaults.FIRST;
        labelsB[1] = SearchConditionDefaults.SECOND;
        labelsB[2] = SearchConditionDefaults.THIRD;
        labelsB[3] = SearchConditionDefaults.FOURTH;
        labelsB[4] = SearchConditionDefaults.FIFTH;
        labelsB[5] = SearchConditionDefaults.SIXTH;
        labelsB[6] = SearchConditionDefaults.SEVENTH;
        // sceneParamsA and defaultValues get the same four values.
        sceneParamsA[0] = "0";
        sceneParamsA[1] = "1";
        sceneParamsA[2] = "";
        sceneParamsA[3] = "";
        defaultValues[0] = "0";
        defaultValues[1] = "1";
        defaultValues[2] = "";
        defaultValues[3] = "";
    }

    /**
     * Needs an attached activity, because getActivity() is dereferenced directly.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * On API 28 and later the icons are decoded with ImageDecoder. Any failure there returns with
     * no icons set, because the ContextCompat path below runs only on older versions.
     */
    private void loadSearchIcons() {
        if (28 <= Build.VERSION.SDK_INT) {
            try {
                Drawable searchIcon = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(),
                        R.drawable.icon_search_m));
                // The close icon must decode to a BitmapDrawable, or the cast throws.
                Bitmap closeBitmap = ((BitmapDrawable) ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(),
                        R.drawable.icon_search_close_m))).getBitmap();
                // 24 dp in pixels, truncated to int. For example, density 2.0 gives 48 px and
                // density 1.5 gives 36 px.
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
                // The close icon is forced to a square with nearest-neighbour scaling. The search
                // icon keeps its intrinsic size.
                Bitmap b = Bitmap.createScaledBitmap(closeBitmap, size, size, false);
                Drawable closeIcon = new BitmapDrawable(getResources(), b);
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, closeIcon, null);
                return;
            } catch (Exception e) {
                return;
            }
        }
        Drawable searchIcon = ContextCompat.getDrawable(app, R.drawable.icon_search_m);
        Bitmap closeBitmap = ((BitmapDrawable) ContextCompat.getDrawable(app, R.drawable.icon_search_close_m)).getBitmap();
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        Bitmap b = Bitmap.createScaledBitmap(closeBitmap, size, size, false);
        Drawable closeIcon = new BitmapDrawable(getResources(), b);
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, closeIcon, null);
    }

    private Drawable getDialogOpenIcon() {
        Drawable drawable = ContextCompat.getDrawable(app, R.drawable.dialog_open);
        // SRC_IN paints the icon's opaque pixels light gray and keeps its alpha, so the shape
        // survives the tint.
        drawable.setColorFilter(ContextCompat.getColor(app, R.color.lightgray), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    // Pull-to-refresh is only allowed outside selection mode while the list is scrolled to the top.
    private void updateRefreshEnabled() {
        if (selectionMode) {
            swipeRefresh.setEnabled(false);
        } else if (recyclerView.getAdapter() == null) {
            swipeRefresh.setEnabled(true);
        } else if (recyclerView.getChildCount() == 0) {
            swipeRefresh.setEnabled(true);
        } else if (((LinearLayoutManager) recyclerView.getLayoutManager()).n() == 0
                && (int) recyclerView.getChildAt(0).getY() == 0) {
            swipeRefresh.setEnabled(true);
        } else {
            swipeRefresh.setEnabled(false);
        }
    }

    /**
     * Does nothing while a poll is pending, so repeated calls never stack a second timer.
     */
    private void restartSearch() {
        if (isPollingPending()) {
            return;
        }

        setState(1);
        setActive(true);

        setTargetId(getClass().getSimpleName());
        createTimer();

        // The scene-mode flag is handed to the task as its reload flag.
        setPollTask(new TabSaveTask(isSceneMode));
    }

    /**
     * Appends to recentKeywords rather than replacing it, so calling this twice duplicates the
     * entries. A null stored list leaves recentKeywords unchanged.
     */
    private void loadRecentKeywords() {
        new ArrayList<String>();

        ArrayList loadedWords = AppPreferences.loadSearchWordList();
        if (loadedWords != null) {
            for (int i = 0; i < loadedWords.size(); i++) {
                ((ArrayList) recentKeywords).add(loadedWords.get(i));
            }
        }
    }

    /**
     * Cast mode gets a colored header with white text. Only the back button image changes between
     * the two themes.
     */
    private void applyTheme() {
        ImageView view;
        int resId;
        if (app.isCastMode()) {
            headerLayout.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getContext(),
                    R.color.cast_mode_background_color));
            headerText.setTextColor(ContextCompat.getColor(ForDigaApplication.getContext(), R.color.white));
            view = backButton;
            resId = R.drawable.btn_return_white;
        } else {
            headerLayout.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getContext(), R.color.white));
            headerText.setTextColor(ContextCompat.getColor(ForDigaApplication.getContext(), R.color.black));
            view = backButton;
            resId = R.drawable.btn_return_b;
        }
        view.setImageResource(resId);
    }

    /**
     * Locks every search input, the sort control and the footer so the query cannot change while
     * rows are being selected.
     */
    private void enterSelectionMode() {
        actionButton.setText(R.string.cancel);
        // The flag has to be set before updateRefreshEnabled() runs, which reads it to turn
        // pull-to-refresh off.
        selectionMode = true;
        updateRefreshEnabled();

        searchEditText.setEnabled(false);
        footerLayout.setEnabled(false);
        searchButton.setEnabled(false);
        floatingButton.setVisibility(View.INVISIBLE);
        setEnabledRecursive(allrecRecSearchCondition, false);
        sortButton.setEnabled(false);

        programAdapter.d();
        actionListener.setSelectionMode(true);

        ImageView iv = (ImageView) footerLayout.findViewById(R.id.ic_cursor_down);
        iv.setColorFilter(ContextCompat.getColor(getActivity(), R.color.menu_gray_down), PorterDuff.Mode.SRC_IN);
    }

    /**
     * The guard makes repeated calls harmless when selection mode is already off.
     */
    private void exitSelectionMode() {
        if (selectionMode) {
            actionButton.setText(R.string.select_mode_select);
            // As on entry, the flag is cleared before updateRefreshEnabled() so refresh can come
            // back on.
            selectionMode = false;
            updateRefreshEnabled();

            floatingButton.setVisibility(View.VISIBLE);
            searchEditText.setEnabled(true);
            footerLayout.setEnabled(true);
            sortButton.setEnabled(true);
            searchButton.setEnabled(true);
            setEnabledRecursive(allrecRecSearchCondition, true);

            // Every selected item must still be in programs. indexOf matches with equals, and a
            // missing item gives -1, which get() rejects.
            for (StatusInfo sia : selectedItems) {
                int index = programs.indexOf(sia);
                programs.get(index).hidden = false;
            }
            // Cleared only after every selected item has been made visible again.
            selectedItems.clear();

            actionListener.setSelectionMode(false);
            actionListener.setEditMode(false);
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    programAdapter.d();
                }
            }, 250);

            // Restores the blue tint on the footer cursor. Entering selection mode grays it out.
            ImageView iv = (ImageView) footerLayout.findViewById(R.id.ic_cursor_down);
            iv.setColorFilter(ContextCompat.getColor(getActivity(), R.color.menu_blue1), PorterDuff.Mode.SRC_IN);
        }
    }

    // Returns the first non-zero download state of the content across the device's entries.
    private int findDownloadStatus(ContentInfo content, String deviceId16) {
        DeviceInfo deviceInfo = app.getDeviceInfo(deviceId16);
        boolean enabled = deviceInfo.isEnabled();
        // A device that is neither enabled nor active reports 0 without asking the download
        // manager.
        if (!enabled && !deviceInfo.isActive()) {
            return 0;
        }
        int status = 0;
        for (int i = 0; i < deviceInfo.entries.size(); i++) {
            String id = deviceInfo.entries.get(i).id;
            // Entries with a null id are skipped. If every entry reports 0, or the list is empty,
            // the result is 0.
            if (id != null) {
                status = downloadManager.getStatus(content, id, 2);
                if (status != 0) {
                    return status;
                }
            }
        }
        return status;
    }

    /**
     * The bundle keys must match the ones read back when the fragment starts. The keyword may be
     * null.
     */
    public static ProgramListFragment newInstance(String deviceId16, int focusedTab, String keyword) {
        ProgramListFragment fragment = new ProgramListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceId16", deviceId16);
        bundle.putInt("focusedTab", focusedTab);
        bundle.putString("keyword", keyword);
        fragment.setArguments(bundle);
        return fragment;
    }

    // An offset of 0 starts a new search; any other offset loads the next page.
    private void performSearch(int searchMode, final int offset) {
        if (offset == 0) {
            pageOffset = 0;
        } else {
            // The loading footer appears only when fetching a later page. It is posted to the UI
            // thread because the caller may be on another thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    defaultAdapter.setFooterVisible(true);
                }
            });
        }

        currentRequest = searchApi.search(searchMode, offset, defaultLabelA, defaultLabelB, defaultLabelC, deviceId, new RequestManager.NoteCallback() {
            @Override
            public void onSearchResult(int searchId, final String status, final String apiText, final String errorMessage, final int numberOfRecordings, final int totalHits, ArrayList<ProgramEntry> recordings) {
                // The callback can arrive after the fragment has left its activity. Posting to a
                // null activity would throw, so the result is dropped.
                if (isDetached() || getActivity() == null || !isLoaded()) {
                    return;
                }
                // searchId 1 carries a result. 3 only hides the footer, and any other value is
                // reported as a failure.
                if (searchId == 1) {
                    if (status.equals("OK")) {

                        lastStatus = numberOfRecordings;
                        // The total is the page offset plus the hits from this reply. For example,
                        // offset 40 with 20 hits gives 60.
                        totalCount = offset + totalHits;

                        // When there are no hits, recordings is not read and channelList stays as
                        // it was.
                        if (totalHits > 0) {

                            // New entries are appended after those already in channelList.
                            for (int i = 0; i < recordings.size(); i++) {
                                ProgramEntry recording = recordings.get(i);
                                channelList.add(recording);
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    defaultAdapter.setFooterVisible(false);
                                    if (emptyLayout.isShown()) {
                                        emptyLayout.setVisibility(View.INVISIBLE);
                                    }
                                    if (!recyclerView.isShown()) {
                                        recyclerView.setVisibility(View.VISIBLE);
                                    }
                                    if (emptyMessage.isShown()) {
                                        emptyMessage.setVisibility(View.INVISIBLE);
                                    }
                                    defaultAdapter.d();
                                    recyclerView.invalidate();
                                }
                            });
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    defaultAdapter.setFooterVisible(false);
                                    if (emptyLayout.isShown()) {
                                        emptyLayout.setVisibility(View.INVISIBLE);
                                    }
                                    // The empty message replaces the list only when the adapter
                                    // holds no rows. A failed or empty later page keeps the rows
                                    // already shown.
                                    if (defaultAdapter.getRecordingCount() == 0) {
                                        if (recyclerView.isShown()) {
                                            recyclerView.setVisibility(View.INVISIBLE);
                                        }
                                        if (!emptyMessage.isShown()) {
                                            emptyMessage.setText(R.string.allreclist_noprograms);
                                            emptyMessage.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        // The server's own error text is preferred. The generic message is used
                        // only when that text is null or empty.
                        if (errorMessage != null && !errorMessage.isEmpty()) {
                            showMessage(null, errorMessage);
                        } else {
                            showMessage(null, getString(R.string.error_searchpgm_failed));
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                defaultAdapter.setFooterVisible(false);
                                if (emptyLayout.isShown()) {
                                    emptyLayout.setVisibility(View.INVISIBLE);
                                }
                                if (defaultAdapter.getRecordingCount() == 0) {
                                    if (recyclerView.isShown()) {
                                        recyclerView.setVisibility(View.INVISIBLE);
                                    }
                                    if (!emptyMessage.isShown()) {
                                        emptyMessage.setText(R.string.allreclist_noprograms);
                                        emptyMessage.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    }
                } else if (searchId == 3) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            defaultAdapter.setFooterVisible(false);
                        }
                    });
                } else {
                    showMessage(null, getString(R.string.error_searchpgm_failed));
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            defaultAdapter.setFooterVisible(false);
                            if (emptyLayout.isShown()) {
                                emptyLayout.setVisibility(View.INVISIBLE);
                            }
                            if (defaultAdapter.getRecordingCount() == 0) {
                                if (recyclerView.isShown()) {
                                    recyclerView.setVisibility(View.INVISIBLE);
                                }
                                if (!emptyMessage.isShown()) {
                                    emptyMessage.setText(R.string.allreclist_noprograms);
                                    emptyMessage.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Does nothing once the fragment is no longer loaded. On the UI thread the message is shown at
     * once, keeping it in order with the caller's other UI work; otherwise it is posted.
     */
    private void postMessageWithCode(final int code, final String message) {
        if (!isLoaded()) {
            return;
        }
        if (isUiThread()) {
            showMessageWithCode(code, message);
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessageWithCode(code, message);
            }
        });
    }

    /**
     * Animates only views that are not already visible, so a second call does not restart the
     * grow.
     */
    private void expandView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            // Scales height from 0 to full over 100 ms. The default pivot is the top-left corner,
            // so the view grows downward.
            ScaleAnimation animation = new ScaleAnimation(1.0F, 1.0F, 0.0F, 1.0F);
            animation.setDuration(100L);
            animation.setFillAfter(false);
            // Fill-before applies the zero height from the first frame. Without fill-after, the
            // view ends at its normal size.
            animation.setFillBefore(true);
            animation.setFillEnabled(true);
            view.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }
    }
}
