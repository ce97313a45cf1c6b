package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.ProgramSearchRequest;
import com.zennolor.ap.hebd.ford.api2.RecordingListRequest;
import com.zennolor.ap.hebd.ford.api2.SearchManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.Catalog;
import com.zennolor.ap.hebd.ford.model.ChannelInfo;
import com.zennolor.ap.hebd.ford.model.ProgramEntry;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.data.status.StatusInfo;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.FloatingButton;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimerTask;

public class ProgramListFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {

    /**
     * TimerTask runs on a timer thread, so the animation is posted to uiHandler, because views and
     * animators must be used on the UI thread.
     */
    class FadeOutTask extends TimerTask {
        @Override
        public void run() {

            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Fades fadeView from fully opaque to transparent over 200 ms.
                    fadeAnimator = ObjectAnimator.ofFloat(fadeView, "alpha", 1f, 0f).setDuration(200);
                    fadeAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // After the fade the view is set to GONE, so it no longer takes space
                            // or touches. A cancelled fade leaves the view visible.
                            fadeView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }

                    });
                    fadeAnimator.start();
                }
            });
        }
    }

    /**
     * True only when called on the thread of the main Looper.
     */
    static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Looks up the row's child views once, so binding a row does not repeat findViewById.
     */
    private class ProgramViewHolder extends RecyclerView.ViewHolder {

        public TextView sceneNameView;
        public TextView titleText;
        public TextView serviceText;
        public TextView extraInfoText;
        public LinearLayout container;

        public ProgramViewHolder(View v) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.linearLayout);
            extraInfoText = (TextView) v.findViewById(R.id.program_extrainfo);
            sceneNameView = (TextView) v.findViewById(R.id.program_scene_name);
            titleText = (TextView) v.findViewById(R.id.program_title);
            serviceText = (TextView) v.findViewById(R.id.program_service);
        }
    }

    private class ItemHolder {
        Catalog item;
    }

    private interface TextListener {
        void onText(String text);
    }


    /**
     * An exclusive limit: fitsSjis accepts at most 510 bytes.
     */
    private static int maxSjisBytes = 511;

    private final String tag;

    private ArrayList<StatusInfo> programs;
    ArrayList<WeakReference<StatusInfo>> itemRefs;
    private ArrayList<WeakReference<StatusInfo>> cachedViewRefs;
    private WeakReference<StatusInfo> lastItemRef;


    private TabHost tabHost;

    private ForDigaApplication app = null;
    private SearchManager searchApi = null;
    private DownloadTaskManager downloadManager = null;
    private TransactionMonitor settingsStore = null;


    // Views
    private View contentView;
    private RelativeLayout containerOne;
    private RelativeLayout containerTwo;
    private RelativeLayout bottomPanel;
    private LinearLayout footerLayout;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyMessage;
    private FrameLayout emptyLayout;
    private ImageView iconView;
    private RecyclerView recyclerView;
    private FloatingButton floatingButton;

    private RecordingAdapter defaultAdapter;
    private ProgramAdapter programAdapter;
    private SceneResultAdapter sceneAdapter;

    private TableLayout pgmSearchCondition;
    private TableLayout allrecRecSearchCondition;
    private TableLayout allrecChannelSearchCondition;
    private TableLayout sceneRecSearchCondition;
    private TableLayout sceneChannelSearchCondition;

    private String bandKey;
    private String channelKeyword;
    private String channelFilter;
    private String sortFilter;
    private String categoryFilter;
    private String serviceFilter;
    private String extraFilter;

    private String channelKey;
    private String lastSearchKey;
    private String extraKey;

    private String sceneIndex;


    private String deviceId;
    private ArrayList<ProgramEntry> channelList;
    private ArrayList<ChannelInfo> foundPrograms;

    private String defaultLabelA;


    private boolean isSceneMode = false;
    private boolean refreshing = false;
    private boolean editing = false;
    private boolean selectionMode = false;

    private BackgroundHandler loadQueue;
    private AsyncRequestTask currentRequest = null;


    private String lastSearchText;//シーン検索キーワード。
    private String paramOne;
    private String pageStep;
    private String paramThree;
    private String[] sceneParamsA;
    private String[] labelsA;

    // APIの引数(シーン検索用）
    private String[] labelsB;
    private String[] defaultValues;

    private float textSize = 14;
    /**
     * Set by isAllSjis. It counts characters, with a two-byte pair counted as one.
     */
    private int byteCount;

    private class TabSaveTask extends TimerTask {
        private boolean forceReload = false;

        public TabSaveTask(boolean param) {
            super();
            forceReload = param;
        }

        /**
         * Runs on the timer thread. It reports only while polling is still pending and the tab
         * host exists, then marks the report as sent.
         */
        @Override
        public void run() {
            if (isPollingPending()) {
                if (tabHost != null) {
                    AnalyticsTracker.getInstance().trackSearchTab(forceReload, tabHost.getCurrentTab());
                    setSent(true);
                }
            }
        }
    }

    /**
     * The old request and queue are shut down before loadParams and the new BackgroundHandler.
     * Work queued for the previous tab must not run against the lists cleared below.
     */
    private void resetForTab(int i) {
        // Cancel current network operation
        if (currentRequest != null) {
            currentRequest.requestCancel();
            currentRequest = null;
        }
        // Kill existing handler
        if (loadQueue != null) {
            loadQueue.flushPending();
            loadQueue = null;
        }

        loadParams(i);

        // Setup new worker handler
        loadQueue = new BackgroundHandler(ProgramListFragment.class.getSimpleName());

        // Every case empties all three containers before adding to one of them. emptyMessage,
        // swipeRefresh and emptyLayout are shared views, and addView throws if a child still has a
        // parent.
        switch (i) {
            case 0:
                programs.clear();
                cachedViewRefs.clear();
                itemRefs.clear();
                lastItemRef.clear();
                channelList.clear();

                foundPrograms.clear();
                containerOne.removeAllViews();
                containerTwo.removeAllViews();
                bottomPanel.removeAllViews();
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                emptyMessage.setVisibility(View.INVISIBLE);
                containerOne.addView(emptyMessage);
                containerOne.addView(swipeRefresh);
                containerOne.addView(emptyLayout);
                floatingButton.setVisibility(View.GONE);

                recyclerView.setAdapter(defaultAdapter);

                if (defaultLabelA.equals(ProgramSearchRequest.defaultTitle)) {
                    //初期文言
                    emptyLayout.setVisibility(View.INVISIBLE);

                    if (recyclerView.isShown()) {
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                    if (!emptyMessage.isShown()) {
                        emptyMessage.setText(R.string.msg_search_inputpgmname);
                        emptyMessage.setVisibility(View.VISIBLE);
                    }

                } else {
                    // --------------------------------
                    // Start the search
                    // --------------------------------

                    recyclerView.setAdapter(defaultAdapter);

                    // The search runs on the worker handler's thread, not the UI thread.
                    loadQueue.post(new Runnable() {
                        @Override
                        public void run() {
                            performSearch(50, 0);
                        }
                    });
                }
                break;
            case 1:
                programs.clear();
                cachedViewRefs.clear();
                itemRefs.clear();
                lastItemRef.clear();
                channelList.clear();

                foundPrograms.clear();
                containerOne.removeAllViews();
                containerTwo.removeAllViews();
                bottomPanel.removeAllViews();
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                emptyMessage.setVisibility(View.INVISIBLE);
                containerTwo.addView(emptyMessage);
                containerTwo.addView(swipeRefresh);
                containerTwo.addView(emptyLayout);

                if (!selectionMode) {
                    floatingButton.setVisibility(View.VISIBLE);
                }

                if (!isSceneMode) {
                    if (channelKeyword.equals(RecordingListRequest.emptyValueI)) {
                        //初期文言
                        emptyLayout.setVisibility(View.INVISIBLE);

                        if (recyclerView.isShown()) {
                            recyclerView.setVisibility(View.INVISIBLE);
                        }
                        if (!emptyMessage.isShown()) {
                            emptyMessage.setText(R.string.msg_search_inputpgmname);
                            emptyMessage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        recyclerView.setAdapter(programAdapter);
                        loadQueue.post(new Runnable() {
                            @Override
                            public void run() {
                                // channelFilter is set inside the posted task, so it is written on
                                // the worker thread just before loadRecordings reads it. Tab 1
                                // uses zeroValueB and tab 2 uses oneValueC.
                                channelFilter = RecordingListRequest.zeroValueB;
                                loadRecordings(50, 0);
                            }
                        });
                    }

                } else {

                    // シーン検索で使う機能（シーン）
                    if (lastSearchText.equals("")) {
                        //初期文言
                        emptyLayout.setVisibility(View.INVISIBLE);

                        if (recyclerView.isShown()) {
                            recyclerView.setVisibility(View.GONE);
                        }
                        if (!emptyMessage.isShown()) {
                            emptyMessage.setText(R.string.msg_search_inputscene);
                            emptyMessage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Fetch the list of program scenes
                        recyclerView.setAdapter(sceneAdapter);
                        loadQueue.post(new Runnable() {
                            @Override
                            public void run() {
                                // The scene index tells searchPrograms which tab asked: "0" for
                                // tab 1 and "1" for tab 2.
                                sceneIndex = "0";
                                searchPrograms(300);
                            }
                        });
                    }
                }
                break;

            case 2:
                programs.clear();
                cachedViewRefs.clear();
                itemRefs.clear();
                lastItemRef.clear();
                channelList.clear();

                foundPrograms.clear();
                containerOne.removeAllViews();
                containerTwo.removeAllViews();
                bottomPanel.removeAllViews();
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                emptyMessage.setVisibility(View.INVISIBLE);
                bottomPanel.addView(emptyMessage);
                bottomPanel.addView(swipeRefresh);
                bottomPanel.addView(emptyLayout);

                if (!selectionMode) {
                    floatingButton.setVisibility(View.VISIBLE);
                }

                // デバイスの状態により一覧取得可否を判定
                ServiceConfig config = app.getDeviceDetails(deviceId);
                String minRev = app.getNoticeValue(deviceId);
                // && binds tighter than ?:, so all three conditions must hold. Short-circuiting
                // means config.isPlayable() is called only when minRev is non-null and not "0".
                boolean isAbleToGetList = minRev != null && !minRev.equals("0") && config.isPlayable() ? true : false;

                // When the device check fails, both scene and non-scene modes show the same
                // unregistered message in bottomPanel.
                if (isAbleToGetList) {

                    if (!isSceneMode) {

                        if (deviceId.equals(RecordingListRequest.emptyValueD) || app.getDeviceDetails(deviceId).isPlayable() == true) {
                            if (channelKeyword.equals(RecordingListRequest.emptyValueI)) {
                                //初期文言
                                emptyLayout.setVisibility(View.INVISIBLE);

                                if (recyclerView.isShown()) {
                                    recyclerView.setVisibility(View.INVISIBLE);
                                }
                                if (!emptyMessage.isShown()) {
                                    emptyMessage.setText(R.string.msg_search_inputpgmname);
                                    emptyMessage.setVisibility(View.VISIBLE);
                                }
                            } else {
                                recyclerView.setAdapter(programAdapter);
                                loadQueue.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        channelFilter = RecordingListRequest.oneValueC;
                                        loadRecordings(50, 0);
                                    }
                                });
                            }
                        } else {
                            showUnregistered(false);
                        }

                    } else {
                        if (deviceId.equals("") || app.getDeviceDetails(deviceId).isPlayable() == true) {
                            // シーン検索で使う機能（シーン）
                            if (lastSearchText.equals("")) {
                                //初期文言
                                emptyLayout.setVisibility(View.INVISIBLE);

                                if (recyclerView.isShown()) {
                                    recyclerView.setVisibility(View.INVISIBLE);
                                }
                                if (!emptyMessage.isShown()) {
                                    emptyMessage.setText(R.string.msg_search_inputscene);
                                    emptyMessage.setVisibility(View.VISIBLE);
                                }
                            } else {

                                // Fetch the list of program scenes
                                recyclerView.setAdapter(sceneAdapter);
                                loadQueue.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sceneIndex = "1";
                                        searchPrograms(300);
                                    }
                                });
                            }
                        } else {
                            showUnregistered(false);
                        }
                    }
                } else {
                    showUnregistered(false);
                }
                break;
        }
    }

    /**
     * dest must not be null. "0" and "1" map to their destination labels, and any other value
     * gives an empty string.
     */
    private String getRecordDestLabel(String dest) {
        if (dest.equals("0")) {
            return getString(R.string.reserve_to_hdd);
        } else if (dest.equals("1")) {
            return getString(R.string.reserve_to_usb);
        }
        return "";
    }

    /**
     * Results are appended to foundPrograms, never replaced. resetForTab clears the list before a
     * new search starts.
     */
    private void searchPrograms(int delay) {

        currentRequest = searchApi.startSearch(
                delay,
                deviceId,
                lastSearchText,
                sceneIndex,
                paramOne,
                pageStep,
                paramThree,
                extraFilter,
                new SearchManager.ScheduleCallback() {
                    @Override
                    public void onScheduleResult(int mode, String status, String errorCode, String errorMessage, int itemCount, ArrayList<ChannelInfo> channels) {
                        // The callback can arrive after the fragment has left its activity. It is
                        // ignored then, and also while isLoaded() is false.
                        if (!isDetached() && getActivity() != null) {
                            if (!isLoaded()) {
                                return;
                            }

                            // Handle the response to search
                            if (mode == 1) {
                                if (status.equals("OK")) {

                                    if (itemCount > 0) {

                                        // Items are added on the callback's thread. The adapter is
                                        // told only afterwards, through runOnUiThread.
                                        for (int i = 0; i < channels.size(); i++) {
                                                // プログラム情報を追加する
                                                ChannelInfo catalog = channels.get(i);
                                                foundPrograms.add(catalog);
                                        }

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (emptyLayout.isShown()) {
                                                    emptyLayout.setVisibility(View.INVISIBLE);
                                                }

                                                if (!recyclerView.isShown()) {
                                                    recyclerView.setVisibility(View.VISIBLE);
                                                }

                                                if (emptyMessage.isShown()) {
                                                    emptyMessage.setVisibility(View.INVISIBLE);
                                                }
                                                sceneAdapter.notifyDataSetChanged();
                                                recyclerView.invalidate();
                                            }
                                        });

                                    } else {

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (emptyLayout.isShown()) {
                                                    emptyLayout.setVisibility(View.INVISIBLE);
                                                }

                                                if (recyclerView.isShown()) {
                                                    recyclerView.setVisibility(View.INVISIBLE);
                                                }

                                                if (!emptyMessage.isShown()) {
                                                    emptyMessage.setText(R.string.msg_search_noscene);
                                                    emptyMessage.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // A non-empty message from the server is shown as is;
                                    // otherwise the generic search failure text is used.
                                    if (errorMessage != null && !errorMessage.isEmpty()) {
                                        showMessage(null, errorMessage);
                                    } else {
                                        showMessage(null, getString(R.string.error_searchrec_failed));
                                    }

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (emptyLayout.isShown()) {
                                                emptyLayout.setVisibility(View.INVISIBLE);
                                            }

                                            // 検索結果アダプタ内の件数を確認して、0件の場合は「結果無し」表示
                                            if (sceneAdapter.getSceneCount() == 0) {
                                                if (recyclerView.isShown()) {
                                                    recyclerView.setVisibility(View.INVISIBLE);
                                                }

                                                if (!emptyMessage.isShown()) {
                                                    emptyMessage.setText(R.string.msg_search_noscene);
                                                    emptyMessage.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    });
                                }
                            } else {
                                /*
                                  リクエストキャンセルによる終了をエラーとして扱わない
                                */
                                if (mode == 3) {
                                    return;
                                }

                                // Every mode other than 1 and 3 is treated as a failed search.
                                showMessage(null, getString(R.string.error_searchrec_failed));

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (emptyLayout.isShown()) {
                                            emptyLayout.setVisibility(View.INVISIBLE);
                                        }

                                        // 検索結果アダプタ内の件数を確認して、0件の場合は「結果無し」表示
                                        if (sceneAdapter.getSceneCount() == 0) {
                                            if (recyclerView.isShown()) {
                                                recyclerView.setVisibility(View.INVISIBLE);
                                            }

                                            if (!emptyMessage.isShown()) {
                                                emptyMessage.setText(R.string.msg_search_noscene);
                                                emptyMessage.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Tab 0 takes no parameters. Other tabs copy from labelsA or sceneParamsA, which need seven
     * slots, or in scene mode from labelsB or defaultValues, which need four slots.
     */
    private void loadParams(int i) {
        if (i == 0) return;

        if (!isSceneMode) {
            if (i == 1) {
                bandKey = labelsA[0];
                channelKey = labelsA[1];
                sortFilter = labelsA[2];
                lastSearchKey = labelsA[3];
                categoryFilter = labelsA[4];
                serviceFilter = labelsA[5];
                extraKey = labelsA[6];
            } else {
                bandKey = sceneParamsA[0];
                channelKey = sceneParamsA[1];
                sortFilter = sceneParamsA[2];
                lastSearchKey = sceneParamsA[3];
                categoryFilter = sceneParamsA[4];
                serviceFilter = sceneParamsA[5];
                extraKey = sceneParamsA[6];
            }
        } else {

            if (i == 1) {
                paramOne = labelsB[0];
                pageStep = labelsB[1];
                paramThree = labelsB[2];
                extraFilter = labelsB[3];
            } else {
                paramOne = defaultValues[0];
                pageStep = defaultValues[1];
                paramThree = defaultValues[2];
                extraFilter = defaultValues[3];
            }
        }
    }

    /**
     * emptyMessage is taken out of bottomPanel before it is added back, so it is never added
     * twice. It must be in bottomPanel or have no parent, or addView throws.
     */
    private void showUnregistered(boolean isScene) {
        String message;
        emptyLayout.setVisibility(View.INVISIBLE);
        bottomPanel.removeView(emptyMessage);

        if (!isScene) {
            // The two strings are passed as format arguments, so they wrap the text in the message
            // resource.
            message = getString(R.string.not_selected_channel_device, new Object[]{getString(R.string.all_exported_contents_list_device_not_registered_ataghead), getString(R.string.all_exported_contents_list_device_not_registered_atagtail)});
        } else {
            message = getString(R.string.not_registration_channel_device, new Object[]{getString(R.string.all_exported_contents_list_device_not_registered_ataghead), getString(R.string.all_exported_contents_list_device_not_registered_atagtail)});
        }
        Spanned styled = AppUtils.fromHtml(message);
        // LinkMovementMethod is needed so that links in the HTML text respond to taps.
        emptyMessage.setMovementMethod(LinkMovementMethod.getInstance());
        emptyMessage.setText(styled);
        emptyMessage.setVisibility(View.VISIBLE);
        bottomPanel.addView(emptyMessage);
    }

    /**
     * True only when the MS932 form is strictly shorter than maxSjisBytes, so at most 510 bytes.
     * For example, 255 two-byte characters (510 bytes) pass and 256 (512 bytes) fail. If the
     * charset is unsupported, the text counts as not fitting.
     */
    private boolean fitsSjis(String text) {
        try {
            byte[] collection = text.getBytes("MS932");
            return collection.length < maxSjisBytes;
        } catch (UnsupportedEncodingException e) {
            return false;
        }

    }

    /**
     * Writes the chosen sort into slots 5 and 6 of the current tab's array. loadParams later
     * copies these into serviceFilter and extraKey, so the choice takes effect on the next
     * resetForTab. For example, choice 3 on tab 1 sets labelsA[5] to dateSortKey and labelsA[6] to
     * ascOrder. Choice 2 and unknown values change nothing.
     */
    private void setReserveDest(int newItem) {
        switch (newItem) {
            case 0:
                // Tab 1 uses labelsA and any other tab uses sceneParamsA, matching the split in
                // loadParams.
                if (tabHost.getCurrentTab() == 1) {
                    labelsA[5] = RecordingListRequest.dateSortKey;
                    labelsA[6] = RecordingListRequest.descOrder;
                } else {
                    sceneParamsA[5] = RecordingListRequest.dateSortKey;
                    sceneParamsA[6] = RecordingListRequest.descOrder;
                }
                break;
            case 1:
                if (tabHost.getCurrentTab() == 1) {
                    labelsA[5] = RecordingListRequest.titleSortKey;
                    labelsA[6] = RecordingListRequest.descOrder;
                } else {
                    sceneParamsA[5] = RecordingListRequest.titleSortKey;
                    sceneParamsA[6] = RecordingListRequest.descOrder;
                }
                break;
            case 3:
                if (tabHost.getCurrentTab() == 1) {
                    labelsA[5] = RecordingListRequest.dateSortKey;
                    labelsA[6] = RecordingListRequest.ascOrder;
                } else {
                    sceneParamsA[5] = RecordingListRequest.dateSortKey;
                    sceneParamsA[6] = RecordingListRequest.ascOrder;
                }
                break;
            case 4:
                if (tabHost.getCurrentTab() == 1) {
                    labelsA[5] = RecordingListRequest.titleSortKey;
                    labelsA[6] = RecordingListRequest.ascOrder;
                } else {
                    sceneParamsA[5] = RecordingListRequest.titleSortKey;
                    sceneParamsA[6] = RecordingListRequest.ascOrder;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any pending task is cancelled first, so only one TabSaveTask waits at a time. setSent(false)
     * lets the new task report once.
     */
    private void refreshResults(boolean isClick) {
        //これから検索を実行するので、保留されている検索をキャンセルする
        cancelPolling();
        setSent(false);

        setPollTask(new ProgramListFragment.TabSaveTask(isClick));
        schedulePolling();
    }

    /**
     * Checks that every character of input encodes to a Shift_JIS code the search accepts. input
     * must not be empty, because charAt(0) throws on an empty string. byteCount is reset first
     * and, on an early false, keeps only the count reached so far.
     */
    private boolean isAllSjis(String input) throws UnsupportedEncodingException {
        String head = Integer.toHexString(Integer.valueOf(input.charAt(0)));
        // A first character whose hex code is "301c" passes at once, without checking the rest of
        // the string.
        if (head.equals("301c")) return true;

        byte[] sjis = input.getBytes("MS932");
        byteCount = 0;
        int n = 0;

        // i walks the MS932 bytes while n walks the characters of input. n advances once per pair
        // or single byte, so input.charAt(n) is the character those bytes came from.
        for (int i = 0; i < sjis.length; i++, n++) {
            int s = sjis[i] & 0x000000FF;

            boolean isFF = false;
            // The lead byte 0x88 has its own trail-byte rule, so it is noted before i moves on to
            // the trail byte.
            if (0x88 == s) {
                isFF = true;
            }
            if (isShiftJisLead(s)) {
                i++;
                // A lead byte at the very end has no trail byte, so the text is rejected rather
                // than read past the array.
                if (i >= sjis.length) {
                    return false;
                }
                int s2 = sjis[i] & 0x000000FF;
                if (isFF) {
                    if (!isShiftJisTrail2(s2)) {
                        return false;
                    }
                } else {
                    if (!isShiftJisTrail(s2)) {
                        return false;
                    }
                }

                // Joins lead and trail into one 16-bit code. For example, lead 0x88 and trail 0x9f
                // give 0x889f, the lowest code in the second accepted range.
                int c = s << 8 | s2;
                if (!((0x8140 <= c && c <= 0x84fe) || (0x889f <= c && c <= 0x989e) ||
                        (0x989f <= c && c <= 0x9ffc) || (0xe040 <= c && c <= 0xeafc))) {
                    return false;
                }

            } else {
                // String.getBytes writes the replacement byte '?' for a character the charset
                // cannot map. A '?' byte where the input has no literal '?' therefore means an
                // unmappable character.
                if ('?' != input.charAt(n) && '?' == s) {
                    return false;
                }

                if (!((0x20 <= s && s <= 0x7e) || (0xa1 <= s && s <= 0xdf))) {
                    return false;
                }
            }

            // Counts characters, not bytes. A one-byte character plus a two-byte pair makes three
            // bytes but a count of 2.
            byteCount++;
        }

        return true;
    }

    /**
     * Does nothing until contentView exists. Otherwise it builds the rows for the tab and leaves
     * exactly one of the five condition tables visible.
     */
    private void switchTabView(int tabId) {
        if (contentView == null) return;

        if (tabId == 0) {
            addSearchRows(contentView);

            pgmSearchCondition.setVisibility(View.VISIBLE);

            allrecRecSearchCondition.setVisibility(View.GONE);
            allrecChannelSearchCondition.setVisibility(View.GONE);

            sceneRecSearchCondition.setVisibility(View.GONE);
            sceneChannelSearchCondition.setVisibility(View.GONE);
        } else {
            if (!isSceneMode) {
                // In non-scene mode tab 1 shows the recording conditions and any other tab shows
                // the channel conditions. Scene mode makes the same split with the scene tables.
                setupConditionRows(contentView, tabId);
                if (tabId == 1) {
                    allrecRecSearchCondition.setVisibility(View.VISIBLE);
                    allrecChannelSearchCondition.setVisibility(View.GONE);
                } else {
                    allrecRecSearchCondition.setVisibility(View.GONE);
                    allrecChannelSearchCondition.setVisibility(View.VISIBLE);
                }
                pgmSearchCondition.setVisibility(View.GONE);
                sceneRecSearchCondition.setVisibility(View.GONE);
                sceneChannelSearchCondition.setVisibility(View.GONE);
            } else {
                addSearchTableRows(contentView, tabId);

                if (tabId == 1) {
                    sceneRecSearchCondition.setVisibility(View.VISIBLE);
                    sceneChannelSearchCondition.setVisibility(View.GONE);
                } else {
                    sceneChannelSearchCondition.setVisibility(View.VISIBLE);
                    sceneRecSearchCondition.setVisibility(View.GONE);
                }

                pgmSearchCondition.setVisibility(View.GONE);

                allrecRecSearchCondition.setVisibility(View.GONE);
                allrecChannelSearchCondition.setVisibility(View.GONE);
            }
        }
    }
}
