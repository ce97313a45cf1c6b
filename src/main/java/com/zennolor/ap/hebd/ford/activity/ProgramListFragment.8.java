package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceInfo;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.ContentSearcher;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.data.SearchCondition;
import com.zennolor.ap.hebd.ford.data.status.StatusInfo;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.settings.AppSettings;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.ui.utility.DialogFactory;
import com.zennolor.ap.hebd.ford.ui.utility.FloatingButton;
import com.zennolor.ap.hebd.ford.ui.utility.ListBehavior;
import com.zennolor.ap.hebd.ford.ui.utility.SelectionHelper;
import com.zennolor.ap.hebd.ford.ui.utility.TabIndicatorView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ProgramListFragment extends BaseFragment implements DialogFactory.ButtonClickListener {
    private LinearLayout searchHistoryArea;
    private TextView eraseButton;
    private RelativeLayout crawlingLayout;
    private RelativeLayout searchBox;
    private RelativeLayout searchCondition;
    private TableLayout programSearchCondition;
    private TableLayout recSearchCondition;
    private TableLayout channelSearchCondition;
    private TableLayout sceneRecSearchCondition;
    private TableLayout sceneChannelSearchCondition;
    private EditText searchEditText;
    private Timer castNoticeTimer;
    private TabHost tabHost;
    private TabWidget tabWidget;
    private RelativeLayout programTab;
    private RelativeLayout recTab;
    private RelativeLayout channelTab;
    private ForDigaApplication app = null;
    private RendererManager rendererManager = null;
    private RequestManager requestManager = null;
    private DownloadTaskManager downloadTaskManager = null;
    private TransactionMonitor transactionMonitor = null;
    private boolean isSceneSearch = false;
    private boolean isFirstDisplay = true;
    private boolean isBusy = false;
    private boolean ignoreTextChange = false;
    private boolean isSelectMode = false;
    private boolean isSortSelectedByUser = false;
    private float tabTextSize = 13.0F;
    private float largeTextSize = 14.0F;
    private AlertDialog alertDialog = null;
    private final String logTag;
    private FloatingButton sceneSearchButton;
    private Timer searchDelayTimer;
    private Handler searchHandler;
    private RelativeLayout mainHeader;
    private FrameLayout castNotice;
    private TextView titleText;
    private ImageView backButton;
    private ImageView headerImage;
    private int listPosition;
    private ContentSearcher contentSearcher;
    private SelectionHelper selectionHelper;
    private FrameLayout loadingView;
    private RecyclerView programList;
    private TextView noContentsText;
    private SwipeRefreshLayout swipeRefresh;
    private ProgramAdapter programAdapter;
    private RecAdapter recAdapter;
    private ChannelAdapter channelAdapter;
    private ImageView castButton;
    private ArrayList<ConditionEntry> conditionEntries;
    private ArrayList<WeakReference<StatusInfo>> pendingStatusListeners;
    private RelativeLayout errorStatus;
    private ImageView networkSwitchImage;
    private Button searchButton;
    private View rootView;
    private FrameLayout spinnerArea;
    private LinearLayout sortSelect;
    private Spinner sortSpinner;
    private Button selectButton;
    private String recKeyword;
    private int recSortOrder;
    private int channelSortOrder;
    private String sceneKeyword;
    private String programKeyword;
    private ArrayList<String> searchHistory;
    private RecyclerView searchWordList;
    private SearchWordAdapter searchWordAdapter;
    private final int maxSearchHistory;
    private ArrayList<Integer> sortOrders;
    private ObjectAnimator castNoticeAnimator;
    private FragmentCallback callback;
    private long lastSearchTime;
    ArrayList<WeakReference<StatusInfo>> statusListeners;
    private int castIconColor;
    private int castActiveColor;

    /**
     * Fades the cast notice out after it has been shown. It runs on the timer thread, so the view
     * work is posted to uiHandler, because views may only be changed on the main thread.
     */
    class FadeOutTask extends TimerTask {
        @Override
        public void run() {
            ProgramListFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The fade takes 200 ms and leaves alpha at 0. The cast button later resets
                    // alpha to 1 before showing the notice again.
                    castNoticeAnimator = ObjectAnimator.ofFloat(castNotice, "alpha", new float[]{1.0F, 0.0F}).setDuration(200L);
                    castNoticeAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {}

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // GONE, not just transparent, so the hidden notice no longer takes
                            // clicks or layout space.
                            castNotice.setVisibility(8);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {}

                        @Override
                        public void onAnimationStart(Animator animator) {}
                    });
                    castNoticeAnimator.start();
                }
            });
        }
    }

    /**
     * Sends an analytics event for the current tab and asks for a list update. It runs off the
     * main thread.
     */
    private class TrackPageTask extends TimerTask {
        private boolean isFirst = false;

        public TrackPageTask(boolean isFirst) {
            this.isFirst = isFirst;
        }

        @Override
        public void run() {
            // Does nothing once the fragment is inactive or before the tabs exist, so a late timer
            // cannot touch a torn-down view.
            if (ProgramListFragment.this.isFragmentActive() && tabHost != null) {
                AnalyticsTracker.getInstance().trackTab(isFirst, tabHost.getCurrentTab());
                ProgramListFragment.this.requestUpdate(true);
            }
        }
    }

    /**
     * One loaded search condition. The list of entries is filled lazily the first time the
     * condition panel is opened.
     */
    private class ConditionEntry {
        SearchCondition condition;
    }

    private interface WordListener {
        void onWord(String word);
    }

    private class ProgramViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;
        public TextView extraInfo;
        public TextView sceneName;
        public TextView title;
        public TextView service;

        public ProgramViewHolder(View view) {
            super(view);
            layout = (LinearLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.linearLayout);
            extraInfo = (TextView) view.findViewById(com.zennolor.dokodemodiga.R.id.program_extrainfo);
            sceneName = (TextView) view.findViewById(com.zennolor.dokodemodiga.R.id.program_scene_name);
            title = (TextView) view.findViewById(com.zennolor.dokodemodiga.R.id.program_title);
            service = (TextView) view.findViewById(com.zennolor.dokodemodiga.R.id.program_service);
        }
    }

    private class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public FrameLayout loadingView;

        public ThumbnailViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(com.zennolor.dokodemodiga.R.id.imageView);
            loadingView = (FrameLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.program_loading);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(com.zennolor.dokodemodiga.R.layout.fragment_allreclist, group, false);
        rootView = view;
        requestManager = RequestManager.getInstance();
        rendererManager = RendererManager.getInstance();
        downloadTaskManager = DownloadTaskManager.getInstance();
        transactionMonitor = TransactionMonitor.getInstance();
        mainHeader = (RelativeLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.view_main_header);
        castNotice = (FrameLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.notice_start_cast);
        castNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing the notice by tap also cancels the pending fade, so FadeOutTask does
                // not animate a view that is already gone.
                castNotice.setVisibility(8);
                if (castNoticeTimer != null) {
                    castNoticeTimer.cancel();
                    castNoticeTimer = null;
                }
            }
        });
        titleText = (TextView) view.findViewById(com.zennolor.dokodemodiga.R.id.wal_title);
        backButton = (ImageView) view.findViewById(com.zennolor.dokodemodiga.R.id.back_img);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the history panel is visible (0), the first back press only hides it (4)
                // and goes back to adjust-nothing (48). Only a second press navigates back.
                if (searchHistoryArea.getVisibility() == 0) {
                    searchHistoryArea.setVisibility(4);
                    if (getActivity() != null) {
                        getActivity().getWindow().setSoftInputMode(48);
                    }
                    return;
                }
                callback.goBack(false);
            }
        });
        crawlingLayout = (RelativeLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.wal_crawling);
        programSearchCondition = (TableLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.pgm_search_condition);
        recSearchCondition = (TableLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.allrec_rec_search_condition);
        channelSearchCondition = (TableLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.allrec_channel_search_condition);
        sceneRecSearchCondition = (TableLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.scene_rec_search_condition);
        sceneChannelSearchCondition = (TableLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.scene_channel_search_condition);
        FragmentActivity activity = getActivity();
        // Default soft-input mode is adjust-nothing (48). It switches to adjust-resize (16)
        // further down only when the history panel is shown at start.
        int softInputMode = 48;
        if (activity != null) {
            getActivity().getWindow().setSoftInputMode(48);
        }
        searchEditText = (EditText) view.findViewById(com.zennolor.dokodemodiga.R.id.edit_text);
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Window window;
                int mode;
                // Losing focus hides the keyboard (flag 2, hide-not-always) and the history panel,
                // then uses adjust-nothing.
                if (!hasFocus) {
                    ((InputMethodManager) getActivity().getSystemService("input_method"))
                            .hideSoftInputFromWindow(view.getWindowToken(), 2);
                    searchHistoryArea.setVisibility(4);
                    if (getActivity() == null) {
                        return;
                    }
                    window = getActivity().getWindow();
                    mode = 48;
                } else {
                    // Gaining focus with an empty history changes nothing. Otherwise the history
                    // panel opens and the window resizes around the keyboard (16).
                    if (searchHistory.size() <= 0) {
                        return;
                    }
                    searchHistoryArea.setVisibility(0);
                    if (getActivity() == null) {
                        return;
                    }
                    window = getActivity().getWindow();
                    mode = 16;
                }
                window.setSoftInputMode(mode);
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // One-shot flag. It skips exactly one text change and then clears itself, so the
                // next edit is handled again.
                if (ignoreTextChange) {
                    ignoreTextChange = false;
                    return;
                }
                // Debounce: each edit cancels the earlier timer. A search runs only 2000 ms after
                // the last keystroke. Typing "abc" quickly gives one search, not three.
                if (searchDelayTimer != null) {
                    searchDelayTimer.cancel();
                    searchDelayTimer.purge();
                    searchDelayTimer = null;
                }
                searchDelayTimer = new Timer();
                searchDelayTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread cannot touch views, so the work is posted to
                        // searchHandler.
                        searchHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                int currentTab = tabHost.getCurrentTab();
                                if (searchEditText.getText().length() == 0) {
                                    updateSearchHint(currentTab);
                                }
                                // The debounced path writes the text into all three keywords at
                                // once, unlike Enter and the search button, which write only the
                                // keyword of the active mode.
                                programKeyword = sceneKeyword = recKeyword = searchEditText.getText().toString();
                                resetForTab(currentTab);
                            }
                        });
                    }
                }, 2000L);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Any text hides the history panel and shows the clear icon. Empty text puts the
                // search icon back on the left.
                if (sequence.length() >= 1) {
                    showClearIcon();
                    searchHistoryArea.setVisibility(4);
                    if (getActivity() != null) {
                        getActivity().getWindow().setSoftInputMode(48);
                        return;
                    }
                } else {
                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(com.zennolor.dokodemodiga.R.drawable.icon_search_m,
                            0, 0, 0);
                }
            }
        });
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Reacts only to key-down (0) of Enter (66). Returning true consumes the key so
                // the field does not get a new line.
                if (event.getAction() == 0 && keyCode == 66) {
                    // Tab 0 always uses the program keyword. The other tabs use the scene keyword
                    // in scene search and the rec keyword otherwise.
                    if (tabHost.getCurrentTab() == 0) {
                        programKeyword = searchEditText.getText().toString();
                    } else if (isSceneSearch) {
                        sceneKeyword = searchEditText.getText().toString();
                    } else {
                        recKeyword = searchEditText.getText().toString();
                    }
                    if (searchCondition.isShown()) {
                        hideWithSlide(searchCondition);
                        networkSwitchImage.setImageDrawable(ContextCompat.getDrawable(app,
                                com.zennolor.dokodemodiga.R.drawable.btn_net_switch));
                    }
                    // Enter stores the keyword and adds it to history but does not call
                    // resetForTab itself. The list reload comes from resetForTab elsewhere.
                    addRecentSearch(searchEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Handles only finger-up (1). Returning false otherwise keeps normal cursor
                // handling and focus in the field.
                if (event.getAction() == 1) {
                    if (searchHistory.size() > 0) {
                        searchHistoryArea.setVisibility(0);
                        if (getActivity() != null) {
                            getActivity().getWindow().setSoftInputMode(16);
                        }
                    }
                    // The clear zone is the width of the right drawable, measured from the field's
                    // right edge. For example, right = 1000 and drawable width = 60 clears for
                    // rawX of 940 or more.
                    if (searchEditText.getText().toString().length() >= 1) {
                        showClearIcon();
                        // A tap on the right-hand drawable clears the text
                        if (event.getRawX()
                                >= searchEditText.getRight() - searchEditText.getCompoundDrawables()[2].getBounds().width()) {
                            // Returning true stops the tap from also placing the cursor.
                            searchEditText.getEditableText().clear();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(com.zennolor.dokodemodiga.R.drawable.icon_search_m, 0, 0, 0);
        spinnerArea = (FrameLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.spinner_area);
        sortSpinner = (Spinner) view.findViewById(com.zennolor.dokodemodiga.R.id.broadcast_or_title_sort_select_spinner);
        // Spinner position i maps to sortOrders[i], in the same order as the search_order_label
        // entries. Position 1 gives order 3 and position 2 gives order 1. The tab handlers use
        // indexOf for the reverse lookup.
        sortOrders.add(Integer.valueOf(0));
        sortOrders.add(Integer.valueOf(3));
        sortOrders.add(Integer.valueOf(1));
        sortOrders.add(Integer.valueOf(4));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                com.zennolor.dokodemodiga.R.layout.layout_sort_spinner_item,
                getResources().getStringArray(com.zennolor.dokodemodiga.R.array.search_order_label)) {
            @Override
            public View getDropDownView(int position, View view, ViewGroup group) {
                TextView dropDownView = (TextView) super.getDropDownView(position, view, group);
                dropDownView.setText(getItem(position));
                // Building a drop-down row means the user opened the list. This flag separates a
                // user pick from a setSelection call made by the code.
                isSortSelectedByUser = true;
                return dropDownView;
            }

            @Override
            public View getView(int position, View view, ViewGroup group) {
                TextView itemView = (TextView) super.getView(position, view, group);
                itemView.setText(getItem(position));
                return itemView;
            }
        };
        adapter.setDropDownViewResource(com.zennolor.dokodemodiga.R.layout.layout_sort_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);
        sortSpinner.setFocusable(false);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selection applies to the rec sort order on tab 1. Every other tab, including tab
                // 0, writes the channel sort order.
                if (!sortSpinner.isFocusable()) {
                    sortSpinner.setFocusable(true);
                }
                int intValue = sortOrders.get(position);
                if (tabHost.getCurrentTab() == 1) {
                    AppSettings.setRecSortOrder(intValue);
                } else {
                    AppSettings.setChannelSortOrder(intValue);
                }
                applySortOrder(intValue);
                // A selection made by the code, such as on tab switch, only saves and applies the
                // order. Only a user pick reloads the list. The flag is cleared after each
                // selection in both cases.
                if (isSortSelectedByUser) {
                    resetForTab(tabHost.getCurrentTab());
                }
                isSortSelectedByUser = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                isSortSelectedByUser = false;
            }
        });
        sortSelect = (LinearLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.broadcast_or_title_sort_select);
        sortSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortSpinner.performClick();
            }
        });
        searchHistoryArea = (LinearLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.search_history_area);
        eraseButton = (TextView) view.findViewById(com.zennolor.dokodemodiga.R.id.erase_button);
        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.clearSearchHistory();
                // Clears both the stored history and the in-memory copy, so a later load does not
                // bring the words back.
                searchHistory.clear();
                searchWordAdapter.d();
                searchWordList.invalidate();
            }
        });
        selectButton = (Button) view.findViewById(com.zennolor.dokodemodiga.R.id.select_button);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Non-members get the induction dialog instead of select mode. The message is the
                // description, a blank line, then the overlay text.
                if (!AppSettings.isPremiumMember()) {
                    String description = getString(com.zennolor.dokodemodiga.R.string.record_select_button_description)
                            + "\n\n";
                    String message = description
                            + getString(com.zennolor.dokodemodiga.R.string.induction_premium_member_for_favorite_function_overlay_tap);
                    showInductionDialog(4, message);
                    return;
                }
                // The same button toggles: it leaves select mode when active and enters it
                // otherwise.
                if (isSelectMode) {
                    exitSelectMode();
                    return;
                }
                enterSelectMode();
            }
        });
        searchWordList = (RecyclerView) view.findViewById(com.zennolor.dokodemodiga.R.id.search_word_list);
        searchWordAdapter = new SearchWordAdapter(getActivity());
        searchWordList.setAdapter(searchWordAdapter);
        searchWordList.setLayoutManager(new LinearLayoutManager(getActivity()));
        searchWordList.addItemDecoration(new DividerItemDecoration(searchWordList.getContext(), new LinearLayoutManager(getActivity()).h()));
        loadRecentKeywords();
        Window window;
        if (searchHistory.size() > 0) {
            searchHistoryArea.setVisibility(0);
            if (getActivity() != null) {
                window = getActivity().getWindow();
                softInputMode = 16;
                window.setSoftInputMode(softInputMode);
            }
        } else {
            searchHistoryArea.setVisibility(4);
            if (getActivity() != null) {
                window = getActivity().getWindow();
                window.setSoftInputMode(softInputMode);
            }
        }
        searchButton = (Button) view.findViewById(com.zennolor.dokodemodiga.R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gated by canSearch. lastSearchTime is recorded only for searches that pass the
                // gate.
                if (!canSearch()) {
                    return;
                }
                lastSearchTime = System.currentTimeMillis();
                // Cancels a pending debounced search so the same text is not searched again 2000
                // ms later.
                if (searchDelayTimer != null) {
                    searchDelayTimer.cancel();
                    searchDelayTimer.purge();
                    searchDelayTimer = null;
                }
                int currentTab = tabHost.getCurrentTab();
                ProgramListFragment fragment;
                String word;
                if (currentTab == 0) {
                    programKeyword = searchEditText.getText().toString();
                    fragment = ProgramListFragment.this;
                    word = programKeyword;
                } else if (isSceneSearch) {
                    sceneKeyword = searchEditText.getText().toString();
                    fragment = ProgramListFragment.this;
                    word = sceneKeyword;
                } else {
                    recKeyword = searchEditText.getText().toString();
                    fragment = ProgramListFragment.this;
                    word = recKeyword;
                }
                // Stores the keyword of the active mode, following the same rule as the Enter key.
                fragment.addRecentSearch(word);
                // After the search: the keyboard is hidden, the history panel closes,
                // adjust-nothing is restored, and an open condition panel slides shut.
                resetForTab(currentTab);
                ((InputMethodManager) getActivity().getSystemService("input_method"))
                        .hideSoftInputFromWindow(view.getWindowToken(), 2);
                searchHistoryArea.setVisibility(4);
                if (getActivity() != null) {
                    getActivity().getWindow().setSoftInputMode(48);
                }
                if (searchCondition.isShown()) {
                    hideWithSlide(searchCondition);
                    networkSwitchImage.setImageDrawable(ContextCompat.getDrawable(app,
                            com.zennolor.dokodemodiga.R.drawable.btn_net_switch));
                }
            }
        });
        searchBox = (RelativeLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.search_box);
        searchCondition = (RelativeLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.search_condition);
        conditionEntries = new ArrayList<>();
        networkSwitchImage = (ImageView) view.findViewById(com.zennolor.dokodemodiga.R.id.search_select_img);
        networkSwitchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentTab = tabHost.getCurrentTab();
                ImageView imageView;
                ForDigaApplication application;
                int drawableId;
                // Toggles the condition panel. The icon shows btn_net_switch2 while the panel is
                // open and btn_net_switch while it is closed.
                if (searchCondition.isShown()) {
                    hideWithSlide(searchCondition);
                    imageView = networkSwitchImage;
                    application = app;
                    drawableId = com.zennolor.dokodemodiga.R.drawable.btn_net_switch;
                } else {
                    // Conditions load once, on the first open. Later opens reuse the entries and
                    // only refresh them for the current tab.
                    if (conditionEntries.size() == 0) {
                        loadSearchConditions();
                    }
                    updateSearchCondition(currentTab);
                    showWithSlide(searchCondition);
                    imageView = networkSwitchImage;
                    application = app;
                    drawableId = com.zennolor.dokodemodiga.R.drawable.btn_net_switch2;
                }
                imageView.setImageDrawable(ContextCompat.getDrawable(application, drawableId));
            }
        });
        castButton = (ImageView) view.findViewById(com.zennolor.dokodemodiga.R.id.cast_img);
        castButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning cast off hides the notice and cancels its fade timer.
                if (app.isCastMode()) {
                    app.setCastMode(false);
                    castNotice.setVisibility(8);
                    if (castNoticeTimer != null) {
                        castNoticeTimer.cancel();
                        castNoticeTimer = null;
                    }
                } else {
                    // Without a connected session, cast mode stays off and the device list opens.
                    // The return skips the icon update because the state did not change.
                    if (!DeviceSessionManager.getInstance().isConnected()) {
                        callback.showCastDeviceList();
                        return;
                    }
                    app.setCastMode(true);
                    castNotice.setVisibility(0);
                    // A zero-length animator puts alpha back to 1, since the last fade left it at
                    // 0.
                    castNoticeAnimator = ObjectAnimator.ofFloat(castNotice, "alpha", new float[]{0.0F, 1.0F}).setDuration(0L);
                    castNoticeAnimator.start();
                    // Daemon timer, so a pending fade never keeps the process alive. The notice
                    // fades out after 5000 ms.
                    castNoticeTimer = new Timer(true);
                    castNoticeTimer.schedule(new FadeOutTask(), 5000L);
                }
                ImageView imageView;
                int color;
                if (app.isCastMode()) {
                    castButton.setImageResource(com.zennolor.dokodemodiga.R.drawable.btn_control_cast_smapho);
                    imageView = castButton;
                    color = castActiveColor;
                } else {
                    castButton.setImageResource(com.zennolor.dokodemodiga.R.drawable.icon_cast);
                    imageView = castButton;
                    color = castIconColor;
                }
                imageView.setColorFilter(color);
                updateCastState();
            }
        });
        ImageView castImage;
        int castColor;
        // Same icon and tint rule as the cast click handler, applied to the cast mode held when
        // the view is created.
        if (app.isCastMode()) {
            castButton.setImageResource(com.zennolor.dokodemodiga.R.drawable.btn_control_cast_smapho);
            castImage = castButton;
            castColor = this.castActiveColor;
        } else {
            castButton.setImageResource(com.zennolor.dokodemodiga.R.drawable.icon_cast);
            castImage = castButton;
            castColor = castIconColor;
        }
        castImage.setColorFilter(castColor);
        updateCastState();
        DeviceInfo deviceInfo = DeviceSettings.getCurrentDevice();
        // INVISIBLE (4) rather than GONE keeps the button's space in the header when the device
        // lacks the capability.
        if (deviceInfo != null && deviceInfo.capabilities.hasCapability("MC_DMRS")) {
            castButton.setVisibility(0);
        } else {
            castButton.setVisibility(4);
        }
        tabHost = (TabHost) view.findViewById(com.zennolor.dokodemodiga.R.id.tabHost);
        // setup must come before addTab for a TabHost found by id.
        tabHost.setup();
        TabHost.TabSpec programSpec = tabHost.newTabSpec(getString(com.zennolor.dokodemodiga.R.string.tab_program));
        View programIndicator = new TabIndicatorView(getActivity(),
                getString(com.zennolor.dokodemodiga.R.string.tab_program));
        ((TextView) programIndicator.findViewById(com.zennolor.dokodemodiga.R.id.tab_title)).setTextSize(1, tabTextSize);
        programSpec.setIndicator(programIndicator);
        programSpec.setContent(com.zennolor.dokodemodiga.R.id.program_tab);
        // Tabs are added in a fixed order: 0 program, 1 rec, 2 channel. Every tab index in this
        // class relies on that order.
        tabHost.addTab(programSpec);
        TabHost.TabSpec recSpec = tabHost.newTabSpec(getString(com.zennolor.dokodemodiga.R.string.tab_rec));
        View recIndicator = new TabIndicatorView(getActivity(),
                getString(com.zennolor.dokodemodiga.R.string.tab_rec));
        ((TextView) recIndicator.findViewById(com.zennolor.dokodemodiga.R.id.tab_title)).setTextSize(1, tabTextSize);
        recSpec.setIndicator(recIndicator);
        recSpec.setContent(com.zennolor.dokodemodiga.R.id.rec_tab);
        tabHost.addTab(recSpec);
        TabHost.TabSpec channelSpec = tabHost.newTabSpec(getString(com.zennolor.dokodemodiga.R.string.tab_channel));
        View channelIndicator = new TabIndicatorView(getActivity(),
                getString(com.zennolor.dokodemodiga.R.string.tab_channel));
        ((TextView) channelIndicator.findViewById(com.zennolor.dokodemodiga.R.id.tab_title)).setTextSize(1, tabTextSize);
        channelSpec.setIndicator(channelIndicator);
        channelSpec.setContent(com.zennolor.dokodemodiga.R.id.channel_tab);
        tabHost.addTab(channelSpec);
        // The rec tab is the starting tab.
        tabHost.setCurrentTab(1);
        tabWidget = tabHost.getTabWidget();
        tabWidget.setStripEnabled(false);
        tabWidget.setShowDividers(0);
        programTab = (RelativeLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.program_tab);
        recTab = (RelativeLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.rec_tab);
        channelTab = (RelativeLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.channel_tab);
        tabWidget.getChildTabViewAt(0).setFocusable(false);
        tabWidget.getChildTabViewAt(1).setFocusable(false);
        tabWidget.getChildTabViewAt(2).setFocusable(false);
        // Tab switching is done here rather than by TabHost. Returning true on finger-up consumes
        // the event, so the tab's own click never fires. A release outside the tab is consumed
        // without switching.
        tabWidget.getChildTabViewAt(0).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (1 == event.getAction()) {
                    // Only react when the finger is released inside the tab
                    if (0.0F < event.getX() && event.getX() < view.getWidth() && 0.0F < event.getY()
                            && event.getY() < view.getHeight()) {
                        updateSearchCondition(0);
                        updateTabAppearance(0);
                        exitSelectMode();
                        updateSearchHint(0);
                        // Checked before setCurrentTab, so the search mode is refreshed only when
                        // coming from another tab.
                        if (tabHost.getCurrentTab() == 1 || tabHost.getCurrentTab() == 2) {
                            updateSearchMode(isSceneSearch);
                        }
                        resetForTab(0);
                        // setCurrentTab comes after resetForTab, so the reset sees the tab that is
                        // being left as current.
                        tabHost.setCurrentTab(0);
                    }
                    return true;
                }
                return false;
            }
        });
        tabWidget.getChildTabViewAt(1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (1 == event.getAction()) {
                    if (0.0F < event.getX() && event.getX() < view.getWidth() && 0.0F < event.getY()
                            && event.getY() < view.getHeight()) {
                        updateSearchCondition(1);
                        updateSearchHint(1);
                        updateTabAppearance(1);
                        // Unlike tabs 0 and 2, this tab does not leave select mode, so a selection
                        // made on the rec tab is kept.
                        if (tabHost.getCurrentTab() == 0 || tabHost.getCurrentTab() == 2) {
                            updateSearchMode(isSceneSearch);
                        }
                        resetForTab(1);
                        tabHost.setCurrentTab(1);
                        int sortOrder = AppSettings.getRecSortOrder();
                        int indexOf = sortOrders.indexOf(sortOrder);
                        // Restores the stored rec order in the spinner. That triggers a save and
                        // apply without a reload.
                        sortSpinner.setSelection(indexOf);
                    }
                    return true;
                }
                return false;
            }
        });
        tabWidget.getChildTabViewAt(2).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (1 == event.getAction()) {
                    if (0.0F < event.getX() && event.getX() < view.getWidth() && 0.0F < event.getY()
                            && event.getY() < view.getHeight()) {
                        updateSearchCondition(2);
                        updateSearchHint(2);
                        updateTabAppearance(2);
                        exitSelectMode();
                        if (tabHost.getCurrentTab() == 0 || tabHost.getCurrentTab() == 1) {
                            updateSearchMode(isSceneSearch);
                        }
                        resetForTab(2);
                        tabHost.setCurrentTab(2);
                        int sortOrder = AppSettings.getChannelSortOrder();
                        int indexOf = sortOrders.indexOf(sortOrder);
                        // Restores the stored channel order in the spinner, with the same effect
                        // as on the rec tab.
                        sortSpinner.setSelection(indexOf);
                    }
                    return true;
                }
                return false;
            }
        });
        loadingView = (FrameLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.program_loading);
        programList = (RecyclerView) view.findViewById(com.zennolor.dokodemodiga.R.id.program_list);
        programList.a(new ListBehavior());
        programList.setLayoutManager(new LinearLayoutManager(getActivity()));
        programList.addItemDecoration(new DividerItemDecoration(programList.getContext(), new LinearLayoutManager(getActivity()).h()));
        ((SimpleItemAnimator) programList.getItemAnimator()).setSupportsChangeAnimations(false);
        programList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any touch on the list first clears focus from the search field. Whether the
                // touch is consumed is decided by the callback.
                clearSearchFocus();
                return callback.onListTouch(event);
            }
        });
        noContentsText = (TextView) view.findViewById(com.zennolor.dokodemodiga.R.id.program_nocontents);
        sceneSearchButton = (FloatingButton) view.findViewById(com.zennolor.dokodemodiga.R.id.allrec_scenesearch_button);
        sceneSearchButton.setContent(3, getString(com.zennolor.dokodemodiga.R.string.disp_scenesearch),
                com.zennolor.dokodemodiga.R.drawable.btn_search_w);
        sceneSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSearchFocus();
                int currentTab = tabHost.getCurrentTab();
                ProgramListFragment fragment;
                boolean sceneSearch;
                // The button label names the mode the next tap switches to. In scene search it
                // offers program search, and the reverse.
                if (!isSceneSearch) {
                    sceneSearchButton.setContent(3, getString(com.zennolor.dokodemodiga.R.string.disp_programsearch),
                            com.zennolor.dokodemodiga.R.drawable.btn_search_w);
                    fragment = ProgramListFragment.this;
                    sceneSearch = true;
                } else {
                    sceneSearchButton.setContent(3, getString(com.zennolor.dokodemodiga.R.string.disp_scenesearch),
                            com.zennolor.dokodemodiga.R.drawable.btn_search_w);
                    fragment = ProgramListFragment.this;
                    sceneSearch = false;
                }
                // The flag changes before updateSearchMode and the later calls, so they all see
                // the new mode.
                fragment.isSceneSearch = sceneSearch;
                updateSearchMode(isSceneSearch);
                // The condition panel is refreshed only when it is open. It is refreshed again
                // whenever it is opened.
                if (searchCondition.isShown()) {
                    updateSearchCondition(currentTab);
                }
                updateTabAppearance(currentTab);
                updateSearchHint(currentTab);
                resetForTab(currentTab);
            }
        });
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.swipe_refresh);
        // Pull distance in pixels that triggers a refresh.
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setColorSchemeResources(com.zennolor.dokodemodiga.R.color.menu_blue1);
        programAdapter = new ProgramAdapter(getActivity().getApplicationContext());
        recAdapter = new RecAdapter(getActivity().getApplicationContext());
        channelAdapter = new ChannelAdapter(getActivity().getApplicationContext());
        errorStatus = (RelativeLayout) view.findViewById(com.zennolor.dokodemodiga.R.id.error_status);
        errorStatus.findViewById(com.zennolor.dokodemodiga.R.id.error_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onErrorClick();
            }
        });
        errorStatus.findViewById(com.zennolor.dokodemodiga.R.id.error_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing or non-String tag, or a failing clearError, is ignored. In that case
                // the error panel stays visible.
                try {
                    String tag = (String) errorStatus.getTag();
                    transactionMonitor.clearError(tag);
                    errorStatus.setVisibility(8);
                } catch (Exception e1) {}
            }
        });
        setPageId(139);
        initLists();
        // If the fragment is already visible to the user when its view is created, onShown runs
        // now.
        if (getUserVisibleHint()) {
            onShown();
        }
        return view;
    }
}
