/*
 * Shows the paged list of automatic recording results for one keyword on the selected device, with
 * a crawl-progress banner and a transaction-error banner above it. onCreateView reads the keyword
 * id and last-update value from the arguments, wires the views and requests the first page. Each
 * response appends ResultItem entries to the shared items list that ReserveListAdapter renders,
 * and scrolling to the end requests the next page on a background handler. Swipe-to-refresh and
 * pending action flags both go through reload, which clears the list and starts again from offset
 * 0. onStart registers the crawl and transaction listeners and restores both banners from their
 * managers' last state, and onStop removes the listeners and closes the detail dialog, so the two
 * must stay paired.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor.LastResult;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor.TransactionListener;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor.TransactionUpdate;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.model.ReservationRecord;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.CrawlManager;
import com.zennolor.ap.hebd.ford.ui.utility.HtmlDialogBuilder;
import com.zennolor.dokodemodiga.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 自動録画結果管理
 */
public class AutoReserveResultFragment extends BaseFragment {

    /**
     * Number of records asked for per request; only a full page, meaning loadedCount is a multiple
     * of this, lets scrolling ask for another.
     */
    private static int PAGE_SIZE = 50;

    /**
     * Keyword id and last-update value from the arguments bundle, passed unchanged with every page
     * request.
     */
    private String keywordId = null;
    private String lastUpdate = null;
    /**
     * Container width captured in onCreateView and used as the off-screen x position for the slide
     * animations; it stays 0 until the view has been created.
     */
    private int screenWidth = 0;
    private ImageView backImage = null;
    private BackListener backListener;

    private RecyclerView reserveRecycler = null;
    private ReserveListAdapter adapter = null;
    /**
     * Backing list shared by the adapter, the page callback and the transaction listener; it grows
     * page by page and is emptied only by reload.
     */
    private ArrayList<ResultItem> items = new ArrayList<ResultItem>();
    private FrameLayout noReservedView = null;
    private Activity activity = null;

    private com.zennolor.ap.hebd.ford.api2.RequestManager reserveManager = null;
    private com.zennolor.ap.hebd.ford.api2.TransactionMonitor transactionManager = null;

    private FrameLayout loadingView = null;
    
    /**
     * Non-null while an error dialog is open, so showErrorDialog shows at most one; cleared by the
     * dialog's OK action.
     */
    private Dialog errorDialog = null;

    private SwipeRefreshLayout swipeRefresh = null;

    /**
     * Offset the next page starts at: the offset of the last successful response plus the number
     * of records it returned.
     */
    private int loadedCount = 0;
    /**
     * Offset most recently requested by scrolling; comparing it with loadedCount stops repeated
     * scroll events from asking for the same page again before its response arrives.
     */
    private int lastRequestedCount = 0;
    /**
     * Passed to the base-class debounce check before a row tap may open the detail dialog.
     */
    private long lastActionTime = 0L;

    private RelativeLayout crawlingStatus = null;
    private RelativeLayout transactionStatus = null;

    /**
     * Status code that the cell treats as registered; any other code shows the record's own status
     * message in red.
     */
    private final String unregisteredSn = "TM_SN0000";

    /**
     * Reacts to updates pushed by TransactionMonitor: shows the first new error message in the
     * banner and updates the list row that carries the same transaction id.
     */
    private TransactionListener transactionListener = new TransactionListener() {

        @Override
        public void onTransactionsUpdated(final ArrayList<TransactionUpdate> updates) {
            // Only the first update carrying a message sets the banner text and tag, so the tag
            // names the transaction that the close icon and onTransactionCleared later refer to.
            boolean foundError = false;
            for (int c = 0; c < updates.size(); c++) {
                final TransactionUpdate update = updates.get(c);

                // Updates flagged as old are skipped entirely, both for the banner and for the
                // list.
                if (update.oldFlag)
                    continue;

                if (update.message != null) {
                    if (foundError == false) {
                        ((TextView) transactionStatus.findViewById(R.id.error_text)).setText(update.message);
                        transactionStatus.setTag(update.tranId);
                        foundError = true;
                    }

                    if (!transactionStatus.isShown()) {
                        showView(transactionStatus);
                    }

                }

                // Looks for the row whose reservation carries this transaction id; the loop breaks
                // after the first match, which also keeps the index valid after a removal. Any
                // exception for a row is swallowed and the search goes on.
                for(int i = 0; i < items.size(); i++) {
                    try {
                        ResultItem item = items.get(i);
                        if (item == null) continue;
                        if (update.tranId.equals(item.reserveInfo.transactionId)) {
                            // Only job 020 changes a row. A non-OK result clears the transaction
                            // fields and sets selected so the row shows its error icon; an OK
                            // result drops the row. Any other job leaves the matched row
                            // untouched.
                            if (update.job.equals("020")) {
                                if (!update.result.equals("OK")) {
                                    item.reserveInfo.transactionId = "";
                                    item.reserveInfo.transactionJob = "";
                                    item.selected = true;
                                    adapter.notifyItemChanged(i);
                                    break;
                                } else {
                                    item.reserveInfo.transactionId = "";
                                    item.reserveInfo.transactionJob = "";
                                    items.remove(i);
                                    adapter.notifyItemRemoved(i);
                                    break;
                                }
                            }
                            break;
                        }
                    } catch (Exception e) {
                        // do nothing.
                    }
                }
            }
        }

        @Override
        public void onTransactionCleared(final String tranId) {
            if (transactionStatus.isShown()) {
                try {
                    String tag = (String) transactionStatus.getTag();
                    if (tag != null && tag.equals(tranId)) {
                        hideView(transactionStatus);
                    }
                } catch (Exception e) {

                }
            }
        }
    };

    /**
     * Background handler created on the first end-of-list scroll and dropped in onStop;
     * scroll-triggered page requests are posted to it.
     */
    BackgroundHandler loadMoreScroller = null;

    /**
     * Request in flight, kept so reload and onDetach can cancel it.
     */
    AsyncRequestTask currentRequest = null;

    /**
     * 各デバイスのクロールステータス監視設定
     */
    private CrawlManager.CrawlListener crawlingListener = new CrawlManager.CrawlListener() {

        // Starting a crawl for a known device hides the crawl banner one second later, on the main
        // thread; null or unknown ids are ignored.
        @Override
        public void onStart(final String id) {
            if (id == null)
                return;

            final DeviceSettings device = DeviceHistory.findByDeviceId(id);
            if (device == null)
                return;

            postToMain(new Runnable() {

                @Override
                public void run() {
                    crawlingStatus.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            crawlingStatus.setVisibility(RelativeLayout.GONE);
                        }
                    }, 1 * 1000);
                }
            });
        }

        // Shows the banner with the device's friendly name and the progress text, hiding the close
        // button while the crawl runs.
        @Override
        public void onProgress(final String id, final String progress_percentage) {
            if (id == null)
                return;

            final DeviceSettings device = DeviceHistory.findByDeviceId(id);
            if (device == null)
                return;

            postToMain(new Runnable() {

                @Override
                public void run() {
                    String disp = ForDigaApplication.getInstance().getString(R.string.wal_crawling_device, device.dlnaDevice.getFriendlyName());

                    // progress status change
                    ((TextView) crawlingStatus.findViewById(R.id.wal_crawling_message)).setText(disp);

                    // progress change
                    ((TextView) crawlingStatus.findViewById(R.id.wal_crawling_progress)).setText(progress_percentage);

                    crawlingStatus.findViewById(R.id.crawling_close).setVisibility(RelativeLayout.GONE);

                    crawlingStatus.setVisibility(RelativeLayout.VISIBLE);
                }
            });
        }

        // On completion the close button and the whole banner are hidden; no device lookup is
        // done, so any non-null id counts.
        @Override
        public void onComplete(final String id) {
            if (id == null)
                return;

            postToMain(new Runnable() {

                @Override
                public void run() {
                    crawlingStatus.findViewById(R.id.crawling_close).setVisibility(RelativeLayout.GONE);

                    // status change
                    crawlingStatus.setVisibility(RelativeLayout.GONE);
                }
            });
        }

        // On error the banner shows the error message with empty progress text and a visible close
        // button, whose click cancels the crawl through CrawlManager.
        @Override
        public void onError(final String id, final String errorMessage) {
            if (id == null)
                return;

            final DeviceSettings device = DeviceHistory.findByDeviceId(id);
            if (device == null)
                return;

            String disp = ForDigaApplication.getInstance().getString(R.string.wal_crawling_device, device.dlnaDevice.getFriendlyName());

            // status change
            ((TextView) crawlingStatus.findViewById(R.id.wal_crawling_message)).setText(errorMessage);

            // progress change
            ((TextView) crawlingStatus.findViewById(R.id.wal_crawling_progress)).setText("");

            crawlingStatus.findViewById(R.id.crawling_close).setVisibility(RelativeLayout.VISIBLE);

            crawlingStatus.setVisibility(RelativeLayout.VISIBLE);
        }

        // Cancel hides the banner for any id, null included, because no device lookup is done.
        @Override
        public void onCancel(final String id) {
            postToMain(new Runnable() {

                @Override
                public void run() {
                    crawlingStatus.findViewById(R.id.crawling_close).setVisibility(RelativeLayout.GONE);
                    // status change
                    crawlingStatus.setVisibility(RelativeLayout.GONE);
                }
            });
        }
    };
    /**
     * Detail dialog currently open, or null; showDetailDialog refuses to open a second one.
     */
    private AlertDialog detailDialog = null;

    /**
     * Implemented by the host to handle the back image; onCreateView calls it without a null
     * check, so it must be set before the user taps back.
     */
    public interface BackListener {
        void onBack4();
    }

    /**
     * Stores the keyword id under "keywordId" and the last-update value under "lastupdate";
     * onCreateView reads them back with these exact keys.
     */
    public static AutoReserveResultFragment newInstance(String keywordId, String lastUpdate) {
        AutoReserveResultFragment autoReserveResultFragment = new AutoReserveResultFragment();
        Bundle bundle = new Bundle();
        bundle.putString("keywordId", keywordId);
        bundle.putString("lastupdate", lastUpdate);
        autoReserveResultFragment.setArguments(bundle);
        return autoReserveResultFragment;
    }

    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }

    /**
     * When the base class reports pending action flags on leaving, the flags are cleared and the
     * list is reloaded from the start.
     */
    @Override
    public void onLeave() {
        super.onLeave();
        if (hasActionFlags()) {
            clearActionFlags();
            reload();
        }
    }

    /**
     * Keeps the activity for the layout manager, the adapter's inflater and the error texts.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Slides the view in from the right on open and out to the right on close, 200 ms each, using
     * screenWidth as the off-screen x; other transitions fall back to the base class.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "x", new float[] { screenWidth, 0 });
            anim.setDuration(200);
            return anim;
        }
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "x", new float[] { 0, screenWidth });
            anim.setDuration(200);
            return anim;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite_auto_reserve_result, container, false);

        // 画面サイズ幅を取得
        screenWidth = container.getWidth();

        backImage = (ImageView)view.findViewById(R.id.back_img);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backListener.onBack4();
            }
        });

        // Arguments are read without a null check, so the fragment must be built through
        // newInstance.
        Bundle args = getArguments();
        keywordId = args.getString("keywordId");
        lastUpdate = args.getString("lastupdate");

        // Both managers are process-wide instances obtained once here and used by the page
        // requests, the banners and the listener registration in onStart and onStop.
        reserveManager = RequestManager.getInstance();
        transactionManager = TransactionMonitor.getInstance();

        noReservedView = (FrameLayout)view.findViewById(R.id.no_reserved_item);

        // crawling message
        crawlingStatus = (RelativeLayout) view.findViewById(R.id.crawling_status);

        // クロール強制終了
        crawlingStatus.findViewById(R.id.crawling_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrawlManager.getInstance().cancel();
            }
        });

        crawlingStatus.findViewById(R.id.crawling_close).setVisibility(RelativeLayout.GONE);

        // The close icon clears the banner's transaction in the monitor and hides the banner at
        // once, without animation; a failure there is swallowed and the banner still hides.
        transactionStatus = (RelativeLayout) view.findViewById(R.id.transaction_status);
        ((ImageView) view.findViewById(R.id.error_close)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    String tag = (String) transactionStatus.getTag();
                    transactionManager.clearTransaction(tag);
                } catch (Exception e) {
                    
                }

                transactionStatus.setVisibility(RelativeLayout.GONE);
            }

        });

        loadingView = (FrameLayout) view.findViewById(R.id.reserve_list_loading);
        reserveRecycler = (RecyclerView) view.findViewById(R.id.reserve_recycler);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        reserveRecycler.setLayoutManager(layoutManager);
        adapter = new ReserveListAdapter(activity);
        reserveRecycler.setAdapter(adapter);
        // The divider orientation comes from a second LinearLayoutManager, vertical by default
        // like the list's own. Change animations are turned off so notifyItemChanged from the
        // transaction listener redraws a row without a cross-fade.
        reserveRecycler.addItemDecoration(new DividerItemDecoration(reserveRecycler.getContext(), ((LinearLayoutManager) (new LinearLayoutManager(getActivity())))
                .getOrientation()));
        ((SimpleItemAnimator) reserveRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

        reserveRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // 下スクロールを検知して追加読み込み実行
                super.onScrolled(recyclerView, dx, dy);

                // Here first holds the total item count and last the first visible position; when
                // first equals last plus the number of attached children, the final item is laid
                // out, so the list is at its end. Zero in either disables the check, so an empty
                // list or one still at its top never triggers paging.
                LinearLayoutManager mgr = (LinearLayoutManager) layoutManager;
                int first = mgr.getItemCount();
                int last = mgr.findFirstVisibleItemPosition();
                int length = recyclerView.getChildCount();

                if (first != 0 && last != 0 && (first == last + length)) {

                    // load as page
                    if (loadedCount % PAGE_SIZE == 0) {
                        if (loadMoreScroller == null) {
                            loadMoreScroller = new BackgroundHandler(AutoReserveResultFragment.class.getSimpleName());
                        }

                        loadMoreScroller.post(new Runnable() {
                            @Override
                            public void run() {
                                if (lastRequestedCount != loadedCount) {
                                    loadPage(PAGE_SIZE, loadedCount);
                                    lastRequestedCount = loadedCount;
                                }
                            }
                        });

                    }
                }
            }
        });

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // A refresh needs a pull of 300 pixels.
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setColorSchemeResources(R.color.menu_blue1);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once; the loading view that reload shows takes its
                // place. The refresh also restarts crawling for the currently selected device
                // before reloading the list.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                final DeviceSettings device = DeviceHistory.getSelectedDevice();
                CrawlManager.getInstance().start(device.dlnaDevice.getDeviceId());

                reload();
            }
        });

        registerAction(130);

        // Only the loading view shows until the first response chooses between list and empty
        // view; loadedCount is 0 for a new fragment, so this requests the first page.
        reserveRecycler.setVisibility(RecyclerView.INVISIBLE);
        noReservedView.setVisibility(RecyclerView.GONE);
        loadingView.setVisibility(View.VISIBLE);
        loadPage(PAGE_SIZE, loadedCount);


        return view;
    }

    /**
     * page and current go to the auto-reserve request together with the keyword id and last
     * update; current is also the number of items already held, and the response sets loadedCount
     * from it. Offset 0 resets lastRequestedCount so scroll paging can start over.
     */
    private void loadPage(final int page, final int current) {
        final DeviceSettings device = DeviceHistory.getSelectedDevice();
        final String deviceid = device.dlnaDevice.getDeviceId();

        if (current == 0) {
            lastRequestedCount = 0;
        }

        // search api
        currentRequest = reserveManager.requestAutoReserveMessages(deviceid, page, current, keywordId, lastUpdate,
                new RequestManager.SearchCallback2() {

                    @Override
                    public void onResult(int status, String responsecode, String message, ArrayList<ReservationRecord> records) {
                        // The response can arrive after the fragment lost its activity or was
                        // detached; its views are then left untouched.
                        if(AutoReserveResultFragment.this.getActivity() == null || AutoReserveResultFragment.this.isDetached()){
                            return;
                        }

                        // hide loading
                        loadingView.setVisibility(View.GONE);

                        // Status 1 is a loaded page and 2 a failure with an optional server
                        // message; any other status only hides the loading view.
                        if (status == 1) {

                            // add loaded_count
                            loadedCount = current + records.size();

                            // if empty return
                            if (records.size() == 0) {
                                // no additional records in this request
                                if (items.size() == 0) {
                                    // no records
                                    reserveRecycler.setVisibility(RecyclerView.INVISIBLE);
                                    noReservedView.setVisibility(RecyclerView.VISIBLE);
                                    return;
                                }
                                // An empty later page keeps the rows already shown and, since
                                // loadedCount does not grow, ends scroll paging.
                                return;
                            }

                            // có dữ liệu
                            for (int i = 0; i < records.size(); i++) {
                                // Each record is wrapped unselected and appended at the end, after
                                // which the whole list is rebound.
                                ResultItem newpost = new ResultItem();
                                newpost.reserveInfo = records.get(i);
                                items.add(newpost);

                            }

                            noReservedView.setVisibility(RecyclerView.GONE);
                            reserveRecycler.setVisibility(RecyclerView.VISIBLE);

                            // rebind all
                            adapter.notifyDataSetChanged();
                        } else if (status == 2) {
                            // thất bại
                            String text = activity.getResources().getString(R.string.auto_reserved_result_get_failed);
                            
                            // The server message is HTML-encoded because showErrorDialog renders
                            // the text as HTML and turns each newline into a line break; the
                            // resource text itself is not encoded.
                            if (message!= null && !message.isEmpty()) {
                                text += "\n\n" + TextUtils.htmlEncode(message);
                            }
                            
                            showErrorDialog(text);

                            // The empty view replaces the list only when nothing was loaded
                            // before; a failed later page keeps existing rows.
                            if (items.size() == 0) {
                                reserveRecycler.setVisibility(RecyclerView.INVISIBLE);
                                noReservedView.setVisibility(RecyclerView.VISIBLE);
                            }

                            return;
                        } else {
                            return;
                        }
                    }
                });
    }

    /**
     * Reveals a hidden view by scaling its height from 0 to full over 100 ms; a view that is
     * already visible is left alone, so repeated calls do not restart the animation.
     */
    private void showView(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            // setup animation
            ScaleAnimation scaleAnim = new ScaleAnimation(1, 1, 0, 1);
            scaleAnim.setDuration(100);
            scaleAnim.setFillAfter(false);
            scaleAnim.setFillBefore(true);
            scaleAnim.setFillEnabled(true);
            // start animation
            view.startAnimation(scaleAnim);

        }
    }

    /**
     * Queues the action on the main looper through a new Handler each call, so view updates from
     * the crawl listener run on the UI thread whichever thread calls it.
     */
    private void postToMain(Runnable action) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(action);
    }

    /**
     * Shrinks a visible view's height to 0 over 100 ms and sets it GONE only when the animation
     * ends; the view stays VISIBLE meanwhile, so isShown checks during those 100 ms still see it.
     */
    private void hideView(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            // setup animation
            ScaleAnimation scaleAnim = new ScaleAnimation(1, 1, 1, 0);
            scaleAnim.setDuration(100);
            scaleAnim.setFillAfter(false);
            scaleAnim.setFillBefore(true);
            scaleAnim.setFillEnabled(true);
            scaleAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // start animation
            view.startAnimation(scaleAnim);
        }
    }

    /**
     * Cancels the request in flight, empties the list and shows the loading view, then asks for
     * the first page; loadPage with offset 0 resets lastRequestedCount, and loadedCount is
     * replaced when that response arrives.
     */
    private void reload() {
        if (currentRequest != null) {
            currentRequest.requestCancel();
        }

        items.clear();
        adapter.notifyDataSetChanged();
        loadingView.setVisibility(View.VISIBLE);
        reserveRecycler.setVisibility(View.INVISIBLE);
        noReservedView.setVisibility(View.GONE);

        loadPage(PAGE_SIZE, 0);
    }

    /**
     * Shows at most one non-cancelable HTML dialog; messages arriving while one is open are
     * dropped. Only the OK action clears errorDialog and so allows the next dialog.
     */
    private void showErrorDialog(String messageText) {
        if (errorDialog == null) {
            loadingView.setVisibility(View.GONE);
            HtmlDialogBuilder errorDialogBuilder = new HtmlDialogBuilder(activity); 
            errorDialogBuilder.setHtmlContent(null, messageText.replace("\n", "<BR>"));
            errorDialogBuilder.setPositiveAction(getResources().getString(R.string.ok), new Runnable() {
                @Override
                public void run() {
                    errorDialog = null;
                }
            });
            
            errorDialogBuilder.setCancelable(false);
            errorDialog = errorDialogBuilder.create();
            errorDialog.show();
        }
    }
    
    /**
     * One row: the server record plus a selected flag that the transaction listener sets when job
     * 020 fails, which makes the cell show its error icon.
     */
    private class ResultItem {
        ReservationRecord reserveInfo = null;
        boolean selected = false;
    }

    /**
     * Looks up the cell's views once per inflated row so binding does not search the layout again.
     */
    private class ReserveViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView dateText;
        TextView channelText;
        TextView statusText;
        LinearLayout container;
        ImageView errorIcon;

        public ReserveViewHolder(View v) {
            super(v);
            errorIcon = (ImageView) v.findViewById(R.id.reserve_errordetect_img);
            titleText = (TextView) v.findViewById(R.id.reserve_program_title);
            dateText = (TextView) v.findViewById(R.id.reserve_program_date);
            channelText = (TextView) v.findViewById(R.id.reserve_program_bcsname);
            statusText = (TextView) v.findViewById(R.id.auto_reserve_status_text);
            container = (LinearLayout) v.findViewById(R.id.linearLayout);
        }
    }

    /**
     * Renders items directly; every change to items must be followed by the matching notify call,
     * as the page callback and transaction listener do.
     */
    private class ReserveListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater = null;

        public ReserveListAdapter(Context ctx) {
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ReserveViewHolder(inflater.inflate(R.layout.auto_reserve_list_cell_, parent, false));
        }

        /**
         * The record time goes through formatIcalTimestamp and parseTimestampMillis and is shown
         * with the Tokyo-time date format; the channel name is set but its view is hidden.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ReserveViewHolder v = (ReserveViewHolder) holder;

            final ResultItem item = items.get(position);

            // The icon is set on every bind both ways, because recycled holders keep the state of
            // their previous row.
            if (item.selected) {
                v.errorIcon.setVisibility(View.VISIBLE);
            } else {
                v.errorIcon.setVisibility(View.GONE);
            }

            v.titleText.setText(item.reserveInfo.title);
            long timestamp = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(item.reserveInfo.recordTime));
            v.dateText.setText(AppUtils.createTokyoDateFormat(getString(R.string.wal_date_format)).format(new Date(timestamp)));
            
            v.channelText.setText(item.reserveInfo.channelName);

            // 放送局を表示しない
            v.channelText.setVisibility(View.GONE);

            // Status code TM_SN0000 shows the fixed registered text in gray; any other code shows
            // the record's own status message in red.
            if (unregisteredSn.equals(item.reserveInfo.statusCode)) {
                // 獲得済み
                v.statusText.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.menu_gray));

                v.statusText.setText(R.string.auto_reserve_registered);
            } else {
                v.statusText.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.epg_red));

                v.statusText.setText(item.reserveInfo.statusMessage);
            }

            // Row taps open the detail dialog only when the base-class debounce check on
            // lastActionTime passes.
            v.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!isDebounceElapsed(lastActionTime))
                        return;

                    showDetailDialog(item);
                }
            });
        }
    }

    /**
     * 詳細ダイアログ表示
     */
    private void showDetailDialog(ResultItem item) {
        // Only one detail dialog at a time; a tap while one is open is ignored.
        if (this.detailDialog != null) {
            return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LinearLayout detailLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_auto_reserve_detail,
                null);
        
        WebView textView = (WebView)detailLayout.findViewById(R.id.textWebView);
        String contentText = new String();
        
        // 開始日
        SimpleDateFormat dateOnlyFormat = AppUtils.createTokyoDateFormat(getString(R.string.date_only_format));
        // Record dates are normalised by formatIcalTimestamp, parsed to epoch milliseconds and
        // formatted in Tokyo time: the start as a date only, the record time with the full date
        // format.
        String icalFormatStartTime = AppUtils.formatIcalTimestamp(item.reserveInfo.startDate);
        long startTimeMillis = AppUtils.parseTimestampMillis(icalFormatStartTime);
        String startDate = getString(R.string.auto_reserve_start_date, dateOnlyFormat.format(new Date(startTimeMillis)));
        
        // 番組名
        String programName = item.reserveInfo.title;
        
        // 録画開始時刻
        SimpleDateFormat dateFormat = AppUtils.createTokyoDateFormat(getString(R.string.wal_date_format));
        String icalFormatRegisterTime = AppUtils.formatIcalTimestamp(item.reserveInfo.recordTime);
        long registerTime = AppUtils.parseTimestampMillis(icalFormatRegisterTime);
        String recordRegisterDate = dateFormat.format(new Date(registerTime));
        
        // 状況
        String registerNumber = item.reserveInfo.statusCode;
        String status = item.reserveInfo.statusMessage;
        
        // 録画番組連携先機器
        final DeviceSettings device = DeviceHistory.getSelectedDevice();
        // The display name comes from the selected device's identifier; null becomes an empty
        // string so its line is blank.
        String recorderName = ForDigaApplication.getInstance().getDisplayName(device.getDeviceIdentifier());
        if (recorderName== null) {
            recorderName = "";
        }
        
        new ArrayList<String>();
        // Joins the keywords, each HTML-encoded, with ", " and no trailing separator: ["a", "b",
        // "c"] becomes "a, b, c", and an empty list gives an empty string.
        ArrayList<String> keywordList = item.reserveInfo.keywords;
        StringBuilder keywordText = new StringBuilder();
        for(int i = 0; i < keywordList.size(); i++) {
            keywordText.append(htmlText(keywordList.get(i)));
            if (i == keywordList.size()-1) {
                break;
            }
            keywordText.append(", ");
        }
        
        // Builds the dialog body as HTML lines; every value taken from the record goes through
        // htmlText, so markup in titles or messages shows as text, while the formatted dates are
        // inserted as they are.
        contentText = startDate + "<BR>"
                + htmlText(programName) + "<BR>"
                + recordRegisterDate + "<BR><BR>"
                + htmlText(registerNumber) + "<BR>"
                + htmlText(status) + "<BR>"
                + htmlText(recorderName) + "<BR>"
                + getString(R.string.auto_reserve_result_keyword, keywordText.toString());
        
        String base_url = null;
        textView.loadDataWithBaseURL(base_url, contentText, "text/html", "UTF8", null);
        
        // show() has to run before getButton, because the dialog's buttons exist only once it is
        // shown.
        detailDialog = builder.setView(detailLayout).setPositiveButton(R.string.ok, null).show();
        
        // Not cancelable, so back presses and outside taps do not close it. Both the dismiss
        // listener and the OK handler reset detailDialog, so any dismissal, including the one in
        // onStop, lets a later tap open a new dialog.
        detailDialog.setCancelable(false);
        detailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                detailDialog = null;
            }
        });
        
        // Replacing the positive button's click listener means the dialog closes only through the
        // explicit dismiss here.
        detailDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                detailDialog.dismiss();
                detailDialog = null;
                
            }
        });
    }
    
    /**
     * HTML-encodes a value for the detail page; null becomes the literal text "null" instead of
     * throwing.
     */
    private static String htmlText(String value) {
        return value == null ? "null" : TextUtils.htmlEncode(value);
    }

    /**
     * Cancels the outstanding page request when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (currentRequest != null) {
            currentRequest.requestCancel();
        }
    }
    
    /**
     * Registers both listeners, then restores the transaction banner from the monitor's last
     * result, shown only when both its id and message are non-empty and hidden otherwise.
     */
    @Override
    public void onStart() {
        super.onStart();
        CrawlManager.getInstance().addListener(crawlingListener);
        
        transactionManager.addListener(transactionListener);
        
        final LastResult result = transactionManager.getLastResult();
        if (!result.tranId.isEmpty() && !result.message.isEmpty()) {
            ((TextView) transactionStatus.findViewById(R.id.error_text)).setText(result.message);
            transactionStatus.setTag(result.tranId);
            transactionStatus.setVisibility(RelativeLayout.VISIBLE);
        } else {
            if (transactionStatus.isShown()) {
                transactionStatus.setVisibility(RelativeLayout.GONE);
            }
        }
        
        // A running crawl with a status shows the selected device's name and progress; otherwise
        // the last status is taken as an error message and the close button is shown. A null
        // status returns early and leaves the crawl banner as it was.
        if (CrawlManager.getInstance().isRunning()) {
            // running
            // crawling_messageはselectedDeviceから実行なので、選択されているデバイスを参照
            String progress = CrawlManager.getInstance().getLastStatus();
            if (progress == null)
                return;
            final DeviceSettings device = DeviceHistory.getSelectedDevice();
            String disp = device.dlnaDevice.getFriendlyName();
            String message = ForDigaApplication.getInstance().getString(R.string.wal_crawling_device, disp);
            ((TextView) crawlingStatus.findViewById(R.id.wal_crawling_message)).setText(message);
            ((TextView) crawlingStatus.findViewById(R.id.wal_crawling_progress)).setText(progress);
        } else {
            // error発生のため、Display for message保管を参照
            String message = CrawlManager.getInstance().getLastStatus();
            if (message == null) {
                return;
            }
            ((TextView) crawlingStatus.findViewById(R.id.wal_crawling_message)).setText(message);
            ((TextView) crawlingStatus.findViewById(R.id.wal_crawling_progress)).setText("");
            
            crawlingStatus.findViewById(R.id.crawling_close).setVisibility(RelativeLayout.VISIBLE);
        }
        crawlingStatus.setVisibility(RelativeLayout.VISIBLE);
    }
    
    /**
     * Undoes onStart: closes the detail dialog, calls flushPending on the background handler and
     * drops it so the next end-of-list scroll creates a new one, and removes both listeners.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.detailDialog != null) {
            this.detailDialog.dismiss();
            this.detailDialog = null;
        }
        
        if (loadMoreScroller != null) {
            loadMoreScroller.flushPending();
            loadMoreScroller = null;
        }
        
        transactionManager.removeListener(transactionListener);
        
        CrawlManager.getInstance().removeListener(crawlingListener);
    }
}
