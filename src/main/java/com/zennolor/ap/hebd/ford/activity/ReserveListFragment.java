/*
 * Shows the selected recorder's reservations in a paged RecyclerView and lets the user cancel
 * them. loadReserveList fetches pages of PAGE_SIZE through RequestManager and appends wrapped
 * ReserveItem rows, which ReserveListAdapter binds. A scroll listener posts the next page to a
 * BackgroundHandler, and swipe-to-refresh starts a crawl and reloads from index zero.
 * CancelReserveDialog sends the cancel request, marks the row with status RR11 so the adapter
 * collapses it, and hands the transaction to TransactionMonitor, whose listener later removes or
 * flags the row. Crawl and transaction listeners are added in onStart and removed in onStop, and
 * they drive two status banners.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.model.ReservationItem;
import com.zennolor.ap.hebd.ford.model2.EventRecord;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.CrawlManager;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.dokodemodiga.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ReserveListFragment extends BaseFragment {

/*******************************************************************************
 * Private Fields
 ******************************************************************************/

    /** self reference */
    private ReserveListFragment self = this;
    /** ReserveListListener */
    private ReserveListListener listener = null;
    /** Activity */
    private Activity activity = null;
    /** singleton, request manager */
    private RequestManager reserveApi = null;
    /** loading screen */
    private FrameLayout loadingView = null;
    /** error dialog */
    private AlertDialog errorDialog = null;
    /** singleton, transaction manager */
    private TransactionMonitor errorManager;
    /** last click time for debounce */
    private long lastClickTime = 0;

/*******************************************************************************
 * Member Fields
 ******************************************************************************/
    
    // use Recycler View(V7) to display list
    /** SwipeRefresh */
    private SwipeRefreshLayout swipeRefresh = null;
    /** Count data loaded */
    private int loadedCount = 0;
    /** Range of data requested */
    private int lastRequestedCount = 0;
    /** Total items in list */
    private int totalCount = 0;
    /**
     * Page size for every reservation request. Paging state lives in three fields. loadedCount is
     * the start index plus the rows received, so it is where the next page starts.
     * lastRequestedCount is the start index last posted from the scroll listener and blocks repeat
     * requests. totalCount is the total reported by the server. Example: with a total of 120, the
     * first page returns 50, so loadedCount is 50 and scrolling to the end requests start index
     * 50; that response makes loadedCount 100.
     */
    static private int PAGE_SIZE = 50;
    /** Recycler View */
    private RecyclerView recyclerView = null;
    /**
     * The adapter reads items directly, so every change to items must be followed by the matching
     * notify call on this adapter, or positions and views get out of step.
     */
    private ReserveListAdapter adapter = null;

    /**
     * Rows from all pages loaded since the last reload, in server order. reload clears it, a page
     * response appends to it, and the transaction listener removes a row when its cancellation
     * succeeds.
     */
    private ArrayList<ReserveItem> items = new ArrayList<ReserveItem>();
    /**
     * Shown in place of recyclerView when a load leaves nothing to display.
     */
    private FrameLayout noItemsView = null;

    /**
     * Banner for crawl status. Its close button cancels the crawl, and the button is made visible
     * only when a crawl has stopped with a status or error to report.
     */
    private RelativeLayout crawlingStatusView = null;
    /**
     * Banner for transaction messages. Its tag holds the id of the transaction being shown, which
     * the close button and onTransactionCleared compare against.
     */
    private RelativeLayout transactionStatusView = null;

    /**
     * Wraps one server reservation. checked is set by the transaction listener when a cancel
     * transaction ends with a result other than OK, and it makes the adapter show the error icon
     * for that row.
     */
    private class ReserveItem {
        ReservationItem program;
        boolean checked = false;
    }

    /**
     * Implemented by the host activity and picked up in onAttach. The back button calls
     * onBackClicked only when the activity implements this interface, because it checks for null.
     */
    static public interface ReserveListListener {
            void onReserveSelected(EventRecord record);
            void onBackClicked();
    }

/*******************************************************************************
 * Private Methods
 ******************************************************************************/

    private boolean hasRecTime(ReserveItem item) {
        // Null and empty both count as no recording time. A click on such a row shows the
        // no_reserved_program error instead of opening the detail.
        if (item.program.recTime == null) {
            return false;
        } else {
            return !item.program.recTime.equals("");
        }
    }

    /**
     * Null or empty recCycle means there is no repeat. The cancel dialog uses this to choose its
     * message.
     */
    private boolean hasRecCycle(ReserveItem item) {
        if (item.program.recCycle == null) {
            return false;
        } else {
            return !item.program.recCycle.equals("");
        }
    }

    /**
     * Only the exact string 1 counts as weekly; null or any other value is false. A weekly row
     * cannot be opened from the list and shows an error instead.
     */
    private boolean isWeekly(ReserveItem item) {
        if (item.program.weekly == null) {
            return false;
        } else {
            return item.program.weekly.equals("1");
        }
    }

    /**
     * Maps the destination code to a label: 0, 1 and 2 pick the HDD, BD and USB strings. Any other
     * code returns an empty string, so the cell shows the template with nothing filled in.
     */
    private String describeRecDestination(String recDest) {
        int resId = 0;

        if (recDest.equals("0")) {
            resId = R.string.reserve_to_hdd;
        } else if (recDest.equals("1")) {
            resId = R.string.reserve_to_bd;
        } else if (recDest.equals("2")) {
            resId = R.string.reserve_to_usb;
        } else {
            return "";
        }

        return getString(resId);
    }

    // Describe a recording cycle given as a day-of-week bit mask
    private String describeRecCycle(int recCycle) {
        // Bits 0x02 through 0x80 stand for Sunday through Saturday, as the default branch shows,
        // and bit 0x01 is never read. Whole masks with their own wording are matched first. 0xFE
        // has all seven day bits set, 0xFC has every day but Sunday, and 0x7C is Monday to Friday
        // (0x04+0x08+0x10+0x20+0x40).
        int resId = 0;

        switch(recCycle) {
        case 0x00FE:
            resId = R.string.detail_program_rec_cycle_day_every;
            break;
        case 0x00FC:
            resId = R.string.detail_program_rec_cycle_day_every_except_sun;
            break;
        case 0x0002:
            resId = R.string.detail_program_rec_cycle_day_sun;
            break;
        case 0x0004:
            resId = R.string.detail_program_rec_cycle_day_mon;
            break;
        case 0x0008:
            resId = R.string.detail_program_rec_cycle_day_tue;
            break;
        case 0x0010:
            resId = R.string.detail_program_rec_cycle_day_wed;
            break;
        case 0x0020:
            resId = R.string.detail_program_rec_cycle_day_thu;
            break;
        case 0x0040:
            resId = R.string.detail_program_rec_cycle_day_fri;
            break;
        case 0x007C:
            resId = R.string.detail_program_rec_cycle_day_week;
            break;
        case 0x0080:
            resId = R.string.detail_program_rec_cycle_day_sat;
            break;
        default:
            // Any other mask joins the short names of its set days in Sunday-to-Saturday order and
            // fills them into the every-week template. For 0x0A that is the Sunday name followed
            // by the Tuesday name. A mask with no day bits, such as 0 or 0x01, falls through to
            // the generic other wording.
            String dayOfWeekStr = "";

            if ((recCycle & 0x002) != 0) {
                dayOfWeekStr += getString(R.string.detail_program_cycle_day_sun);
            }
            if ((recCycle & 0x004) != 0) {
                dayOfWeekStr += getString(R.string.detail_program_cycle_day_mon);
            }
            if ((recCycle & 0x008) != 0) {
                dayOfWeekStr += getString(R.string.detail_program_cycle_day_tue);
            }
            if ((recCycle & 0x010) != 0) {
                dayOfWeekStr += getString(R.string.detail_program_cycle_day_wed);
            }
            if ((recCycle & 0x020) != 0) {
                dayOfWeekStr += getString(R.string.detail_program_cycle_day_thu);
            }
            if ((recCycle & 0x040) != 0) {
                dayOfWeekStr += getString(R.string.detail_program_cycle_day_fri);
            }
            if ((recCycle & 0x080) != 0) {
                dayOfWeekStr += getString(R.string.detail_program_cycle_day_sat);
            }

            if (!TextUtils.isEmpty(dayOfWeekStr)) {
                return getString(R.string.detail_program_rec_cycle_day_every_week,
                        dayOfWeekStr);
            }

            resId = R.string.detail_program_rec_cycle_day_other;
            break;
        }

        // Only the named masks and the no-day fallback reach this line with resId set; the
        // multi-day case has already returned its own string.
        return getString(resId);
    }

    /**
     * Makes a hidden view visible and grows it vertically from zero to full height over 100 ms. A
     * view that is already visible is left alone, so repeated calls do not restart the animation.
     */
    private void showView(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            final Animation expand = new ScaleAnimation(1f, 1f, 0f, 1f);
            expand.setDuration(100);
            expand.setFillAfter(false);
            expand.setFillBefore(true);
            expand.setFillEnabled(true);
            view.startAnimation(expand);
        }
    }

    /**
     * Shrinks a visible view vertically over 100 ms and sets it GONE only when the animation ends,
     * so the view keeps its space while it shrinks. fillAfter is false, so the collapsed frame
     * does not stay applied after the end.
     */
    private void hideView(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            final Animation shrink = new ScaleAnimation(1f, 1f, 1f, 0f);
            shrink.setDuration(100);
            shrink.setFillAfter(false);
            shrink.setFillBefore(true);
            shrink.setFillEnabled(true);
            shrink.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationRepeat(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
            view.startAnimation(shrink);
        }
    }

    /**
     * Requests one page of reservations for the selected device, starting at startIndex, and keeps
     * the request handle in reserveRequest so reload can cancel it. A start index of zero marks a
     * fresh load and resets lastRequestedCount, so the scroll listener's duplicate check starts
     * over.
     */
    private void loadReserveList(final int pageSize, final int startIndex) {
        // Get current device UDN
        String deviceUdn = DeviceHistory.getSelectedDevice()
                .dlnaDevice.getRemoteDeviceId();

        // Set done flag for reload
        if (startIndex == 0) {
            lastRequestedCount = 0;
        }

        // Load Reserve list
        reserveRequest = reserveApi.loadReserves(
                deviceUdn, pageSize, startIndex,
                new RequestManager.SubjectCallback() {
                    @Override
                    public void onResult(int responseCode, final String transactionId,
                               String errorMessage, int totalItems, ArrayList<ReservationItem> reserveItems) {

                        // Finish loading screen
                        loadingView.setVisibility(View.GONE);

                        // Response code 1 is success and 2 is an error. Any other code returns
                        // right after the loading view is hidden, and leaves the list and empty
                        // views as they were.
                        switch (responseCode) {
                        // Success
                        case 1:
                            // loadedCount becomes where the next page starts. For example,
                            // startIndex 50 with 50 rows returned gives 100. The scroll listener
                            // compares this value with totalCount to decide whether more pages
                            // exist.
                            totalCount = totalItems;
                            loadedCount = startIndex + reserveItems.size();

                            // A total of zero skips the append step and drops to the empty view at
                            // the end of the callback.
                            if (totalCount == 0) {
                                break;
                            }

                            // Add each item to list
                            int dropped = 0;
                            // Every returned row is appended, including cancelled rows (status
                            // RR11) and hidden rows (hiddenFlag 0). They stay in items so adapter
                            // positions match, and onBindViewHolder collapses them to zero height.
                            // dropped counts them for the empty check below.
                            for (int index = 0; index < reserveItems.size(); index++) {
                                ReserveItem newItem = new ReserveItem();
                                ReservationItem program = reserveItems.get(index);
                                newItem.program = program;
                                items.add(newItem);

                                // Is it iteminlist canceled, or hidden?
                                if ((program.status != null && program.status.equals("RR11")) ||
                                     program.hiddenFlag.equals("0")) {
                                    dropped++;
                                }                                   
                            }

                            // Tell adapter list is updated
                            adapter.notifyItemRangeInserted(items.size() - reserveItems.size(),
                                    reserveItems.size());

                            // The inserted range starts at items.size() minus the page length,
                            // which is where this page's rows were appended. The list is shown
                            // unless this page's hidden count equals the whole accumulated size.
                            // On a first page of 3 rows that are all hidden, 3 == 3, so the code
                            // falls through to the empty view. On a later page the accumulated
                            // size is larger, so the list stays visible.
                            if (dropped != items.size()) {
                                recyclerView.setVisibility(View.VISIBLE);
                                noItemsView.setVisibility(View.INVISIBLE);

                                return;
                            }

                            break;
                        // Error
                        case 2:
                            // On error the failure text is shown, with the server's message
                            // appended after a blank line when one is given.
                            String message = activity.getResources()
                                    .getString(R.string.get_reservedlist_failed);

                            if (errorMessage != null) {
                                message += "\n\n" + errorMessage;
                            }

                            // Show error dialog
                            showErrorDialog(message);

                            // Break to empty list if we don't have any yet
                            if (items.size() != 0) {
                                // Rows already loaded stay on screen after a failed page; only an
                                // empty list switches to the no-items view.
                                return;
                            }

                            break;
                        default:
                            return;
                        }

                        // Nothing to show, show empty list
                        recyclerView.setVisibility(View.INVISIBLE);
                        noItemsView.setVisibility(View.VISIBLE);
                    }
                }
        );
    }

    /**
     * Only one error dialog exists at a time: while errorDialog is set, later messages are
     * dropped. The field is cleared only by the OK button, and the dialog cannot be cancelled any
     * other way, so OK must be pressed before another message can appear. The loading view is
     * hidden before the dialog is built.
     */
    private void showErrorDialog(String message) {
        if (errorDialog == null) {
            // Show error dialog
            loadingView.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Line breaks in the message are kept as they are for display.
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            errorDialog = null;
                        }
                    }
            );

            errorDialog = builder.setCancelable(false).create();
            errorDialog.show();
        }
    }

/*******************************************************************************
 * Public Methods
 ******************************************************************************/

    /** */
    @Override
    public void onLeave() {
        // When the user comes back to this screen, set action flags from BaseFragment cause the
        // flags to be cleared and a fresh reload from index zero to run, and then polling resumes.
        // Without flags the current list is kept as it is.
        super.onLeave();

        // If reserve list has some dirty action
        if (hasActionFlags()) {
            // Clear flags and re-request fresh list
            clearActionFlags();
            reload();
        }

        // Resume polling
        resumePolling();
    }

    /**
     * During Create
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept for building dialogs and reading resources. The listener is set only when the
        // activity implements ReserveListListener; otherwise it stays null.
        this.activity = activity;

        // check if the activity supports Listener
        if (activity instanceof ReserveListListener) {
            listener = (ReserveListListener) activity;
        }
    }

    /**
     * onCreateView
     * @param inflater Layout
     * @param container ViewGroup
     * @param savedState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedState) {

        // inflate the fragment layout
        View view = inflater.inflate(R.layout.fragment_reserve_list, container, false);

        // singleton
        reserveApi = RequestManager.getInstance();
        // Both singletons are fetched here, before onStart, which relies on errorManager to
        // register the transaction listener.
        errorManager = TransactionMonitor.getInstance();

        // Set down arrow (back)
        View backButton = view.findViewById(R.id.back_img);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onBackClicked();
                }
            }
        });

        // Load No Reservations view
        noItemsView = (FrameLayout) view.findViewById(R.id.no_reserved_item);

        // Setup Crawling status view
        crawlingStatusView = (RelativeLayout) view.findViewById(R.id.crawling_status);
        // The crawl close button cancels the running crawl through CrawlManager. It starts hidden,
        // and onStart and the crawl listener show it only when a crawl has stopped with a status
        // to report.
        crawlingStatusView.findViewById(R.id.crawling_close)
                .setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CrawlManager.getInstance().cancel();
                        }
                    }
                );
        // Hidden until properly configured
        crawlingStatusView.findViewById(R.id.crawling_close).setVisibility(View.GONE);
        // Load Transaction error status view
        transactionStatusView = (RelativeLayout) view.findViewById(R.id.transaction_status);
        // Closing the transaction banner clears the transaction whose id is stored in the banner's
        // tag, then hides the banner. Any exception from the cast or the clear is ignored, so the
        // banner still hides.
        ImageView closeBtn = (ImageView) view.findViewById(R.id.error_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String tranId = (String) transactionStatusView.getTag();
                    errorManager.clearTransaction(tranId);
                } catch (Exception e) { }
                transactionStatusView.setVisibility(View.GONE);
            }
        });

        // Initialize loading view
        loadingView = (FrameLayout)view.findViewById(R.id.reserve_list_loading);

        // Setup recycler view
        recyclerView = (RecyclerView) view.findViewById(R.id.reserve_recycler);

        // Disable item change animations
        ((android.support.v7.widget.SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Set list(RecyclerView) adapter.
        adapter = new ReserveListAdapter(activity);
        // The scroll listener casts this manager back to LinearLayoutManager, so the two must stay
        // the same type.
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recView, final int dx, final int dy) {
                super.onScrolled(recView, dx, dy);
                final LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                final int lastVisisbleItemPosition = manager.getItemCount();
                final int firstVisisbleItemPosition = manager.findFirstVisibleItemPosition();
                final int totalItems = recView.getChildCount();

                // The next page is requested when three things hold: the first visible position is
                // not zero, the adapter count equals the first visible position plus the number of
                // laid-out children (the last row is on screen), and fewer rows are loaded than
                // the total. Example: 50 items, first visible 42 and 8 children gives 50 == 42 +
                // 8, and with a total of 120 the request for index 50 is posted.
                if (lastVisisbleItemPosition != 0 && firstVisisbleItemPosition != 0 &&
                    lastVisisbleItemPosition == (firstVisisbleItemPosition + totalItems) &&
                    loadedCount < totalCount) {

                    // Create background handler if needed
                    if (self.pageLoadTask == null) {
                        // The handler is created lazily here. onStop flushes it and sets it to
                        // null, so a later scroll creates a new one.
                        self.pageLoadTask = new BackgroundHandler(ReserveListFragment.class.getSimpleName());
                    }

                    // Scrolling fires many events, so many runnables can be queued. Inside the
                    // runnable, the lastRequestedCount check lets only the first one for a given
                    // loadedCount send a request. Later ones do nothing until a response moves
                    // loadedCount forward.
                    self.pageLoadTask.post(new Runnable() {
                        @Override
                        public void run() {
                            // If last request is not same as where we currently
                            // are, request new page
                            if (lastRequestedCount != loadedCount) {
                                loadReserveList(PAGE_SIZE, loadedCount);
                                lastRequestedCount = loadedCount;
                            }
                        }
                    });
                }
            }
        });

        // Setup SwipeRefresh
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // A pull of 300 triggers a refresh. The spinner is stopped at once, because reload shows
        // the loading view instead. A manual crawl is then started for the selected device, and
        // the list reloads from index zero.
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setColorSchemeResources(R.color.menu_blue1);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setup Swipe Refresh
                if (swipeRefresh.isRefreshing()) {
                  swipeRefresh.setRefreshing(false);
                }

                String deviceUdn = DeviceHistory.getSelectedDevice()
                        .dlnaDevice.getRemoteDeviceId();

                // Request manual crawl
                CrawlManager.getInstance().start(deviceUdn);
                reload();
            }
        });

        registerAction(130);

        // Show loading and start load
        loadingView.setVisibility(View.VISIBLE);
        // The first load starts from loadedCount, which is zero when the fragment is first
        // created. The list and empty views stay hidden until the callback decides which one to
        // show.
        recyclerView.setVisibility(View.INVISIBLE);
        noItemsView.setVisibility(View.INVISIBLE);
        loadReserveList(PAGE_SIZE, loadedCount);

        // Polling is set up under the class name and is scheduled right away only if the fragment
        // is visible to the user. onLeave resumes it, onStop cancels it and onDetach resets it.
        startPolling(getClass().getSimpleName());

        // Start polling if fragment is visible at start
        if (this.getUserVisibleHint()) {
            schedulePolling();
        }

        // Return view back to activity
        return view;
    }

    /** Leave */
    @Override
    public void onDetach() {
        super.onDetach();

        // Reset polling state
        resetPolling();
    }

    /** */
    @Override
    public void onStart() {
        super.onStart();

        // Start listening for crawling progress
        CrawlManager.getInstance().addListener(crawlListener);
        // Listen for transactions and check the last result
        errorManager.addListener(errorListener);
        // The monitor's last result is shown on start when both its id and its message are
        // non-empty, with the id stored in the tag for the close button. Otherwise a banner that
        // is still showing is hidden.
        TransactionMonitor.LastResult lastResult = errorManager.getLastResult();
        if (!lastResult.tranId.isEmpty() && !lastResult.message.isEmpty()) {
            TextView errorText = (TextView) transactionStatusView.findViewById(R.id.error_text);
            errorText.setText(lastResult.message);
            transactionStatusView.setTag(lastResult.tranId);
            transactionStatusView.setVisibility(View.VISIBLE);
        } else if (transactionStatusView.isShown()) {
            transactionStatusView.setVisibility(View.GONE);
        }

        // The crawl banner is rebuilt from CrawlManager's last status. While a crawl runs, it
        // shows the device template and the progress text. Otherwise the status itself becomes the
        // message, the progress text is blanked and the close button appears. A null status
        // returns early and leaves the banner untouched.
        String deviceName;
        // obtain crawl status
        if (CrawlManager.getInstance().isRunning()) {
            // obtain crawl status
            String progress = CrawlManager.getInstance().getLastStatus();
            if (progress == null) {
                return;
            }
            deviceName = DeviceHistory.getSelectedDevice().dlnaDevice.getDeviceName();
            // Set crawl message template
            String template = ForDigaApplication.getInstance().getString(R.string.wal_crawling_device, deviceName);
            TextView message = (TextView) crawlingStatusView.findViewById(R.id.wal_crawling_message);
            message.setText(template);
            // Set progress
            TextView progressTextView = (TextView) crawlingStatusView.findViewById(R.id.wal_crawling_progress);
            progressTextView.setText(progress);
        } else {
            // obtain crawl status
            String progress = CrawlManager.getInstance().getLastStatus();
            if (progress == null) {
                return;
            }
            // Set crawl error message
            TextView templateTextView = (TextView) crawlingStatusView.findViewById(R.id.wal_crawling_message);
            templateTextView.setText(progress);
            // hide progress
            TextView progressTextView = (TextView) crawlingStatusView.findViewById(R.id.wal_crawling_progress);
            progressTextView.setText("");
            // Allow dismissal
            crawlingStatusView.findViewById(R.id.crawling_close).setVisibility(View.VISIBLE);
        }
        // Show view with final status
        crawlingStatusView.setVisibility(View.VISIBLE);
    }

    /** Leave */
    @Override
    public void onStop() {
        // Undoes the live work of onStart and onCreateView. It closes an open cancel dialog,
        // discards queued page loads, unregisters both listeners added in onStart and cancels
        // polling.
        super.onStop();

        // Cancel dialog
        if (cancelDialog != null) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }
        // Shut down running background tasks
        if (pageLoadTask != null) {
            pageLoadTask.flushPending();
            pageLoadTask = null;
        }
        // Remove transaction listener
        errorManager.removeListener(errorListener);
        // Stop listening for crawling progress
        CrawlManager.getInstance().removeListener(crawlListener);

        cancelPolling();
    }

/*******************************************************************************
 * Inner-Classes(Reserve Adapter)
 ******************************************************************************/

    // Reserve List Adapter Definition
    private class ReserveListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater = null;

        public ReserveListAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        // Number of items in the list
        @Override
        public int getItemCount() {
            // Counts every stored row, including collapsed cancelled and hidden ones, so each
            // adapter position equals the index in items.
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return new ReserveViewHolder(inflater.inflate(
                    R.layout.reserve_list_cell, parent, false));
        }

        /**
         * Holders are recycled, so each bind sets every field and listener again. It also restores
         * the visibility and height that a row bound earlier, cancelled or hidden, may have
         * collapsed.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int posn) {
            // On the change we need to update the new content for cell
            ReserveViewHolder myCell =  (ReserveViewHolder) holder;
            final ReserveItem item = items.get(posn);

            // Check to display error icon on/off
            myCell.errorDetectIcon.setVisibility(
                item.checked ? View.VISIBLE : View.GONE
            );

            // Set delete action button
            myCell.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Delete reserve item
                    if (cancelDialog != null) {
                        return;
                    }

                    // cancelDialog also acts as a guard, so a second tap cannot open another
                    // confirmation. setItem and setParent must be called before show, because
                    // onCreateDialog reads both.
                    cancelDialog = new CancelReserveDialog();
                    cancelDialog.setItem(item);
                    cancelDialog.setParent(self);
                    cancelDialog.show(getFragmentManager(), null);
                }
            });

            // Set title
            myCell.titleText.setText(item.program.title);

            // Set date text
            long startTime = AppUtils.parseTimestampMillis(item.program.startTime);
            // Start and end timestamps are parsed to milliseconds, formatted with the two AppUtils
            // formatters built from string resources, and joined with no separator. Any dash or
            // spacing must therefore come from the format strings.
            long endTime = AppUtils.parseTimestampMillis(item.program.endTime);

            SimpleDateFormat startTimeFormat =
                    AppUtils.createTokyoDateFormat(getString(R.string.relatedpgm_recoded_starttime_format));
            SimpleDateFormat endTimeFormat =
                    AppUtils.createTokyoDateFormat(getString(R.string.relatedpgm_endtime_format));

            String timestampFormatted = String.format("%s%s",
                    startTimeFormat.format(new Date(startTime)),
                    endTimeFormat.format(new Date(endTime)));
             
            myCell.dateText.setText(timestampFormatted);

            // Set channel
            myCell.channelText.setText(item.program.channelName);

            // Set destination
            myCell.divisionText.setText(
                getString(R.string.reserve_style_input_template,
                describeRecDestination(item.program.destination)));

            // Set record mode
            myCell.recModeText.setText(
                getString(R.string.reserve_style_input_template,
                item.program.recMode));

            // Set recording cycle
            if (!TextUtils.isEmpty(item.program.recCycle)) {
                myCell.recCycleText.setVisibility(View.VISIBLE);
                // recCycle is read as hexadecimal. For example, the string 7C becomes 0x7C, the
                // Monday-to-Friday mask, and FE becomes the every-day mask.
                String recCycleDescription = describeRecCycle(
                    Integer.parseInt(item.program.recCycle, 16));
                    myCell.recCycleText.setText(
                getString(R.string.reserve_style_input_template,
                    recCycleDescription));
            } else {
                myCell.recCycleText.setVisibility(View.GONE);
            }

            // Set click listener for event detail
            myCell.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click is ignored until the debounce check passes. A weekly row, or a row with
                // no recording time, shows an error dialog instead of opening the detail. Any
                // other row goes to the listener as an EventRecord.
                if (!isDebounceElapsed(self.lastClickTime)) {
                    return;
                }

                // Check to see if weekly, show no event detail
                if (isWeekly(item)) {
                    showErrorDialog(activity.getResources()
                        .getString(R.string.reservelist_error_timeset));
                        return;
                }

                // Doesn't have a record time yet (show error)
                if (!hasRecTime(item)) {
                    showErrorDialog(activity.getResources()
                        .getString(R.string.no_reserved_program));
                    return;
                }

                    listener.onReserveSelected(EventRecord.fromTitle(item.program));
                }
            });

            // Set reserve status
            if (item.program.status != null &&
                (item.program.status.equals("RR11"))) 
            {
                // Rows with status RR11, which the cancel dialog sets after a successful request,
                // are collapsed to height zero and set GONE, so they vanish without being removed
                // from items. Otherwise, a recycled holder that was collapsed gets fresh
                // match-parent/wrap-content layout params and is shown again.
                if (myCell.itemView.getVisibility() == View.VISIBLE) {
                    myCell.itemView.getLayoutParams().height = 0;
                    myCell.itemView.requestLayout();
                    myCell.itemView.setVisibility(View.GONE);
                }
            } else {
                if (myCell.itemView.getVisibility() == View.GONE) {
                    myCell.itemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                    myCell.itemView.requestLayout();
                    myCell.itemView.setVisibility(View.VISIBLE);
                }
            }

            // Set reserve list hidden state
            if (item.program.hiddenFlag.equals("0")) {
                // Rows with hiddenFlag 0 are collapsed on every bind, after the status step, so
                // they stay hidden even when the status branch has just made the holder visible
                // again.
                myCell.itemView.getLayoutParams().height = 0;
                myCell.itemView.requestLayout();
                myCell.itemView.setVisibility(View.GONE);
            }
        }
    }

    // Setup reservation view holder
    private class ReserveViewHolder extends RecyclerView.ViewHolder {
        ImageView errorDetectIcon;
        ImageView deleteButton;
        TextView  titleText;
        TextView  dateText;
        TextView  channelText;
        TextView  divisionText;
        TextView  recModeText;
        TextView  recCycleText;
        LinearLayout container;

        /**
         * Looks up the cell's child views once per holder, so each bind only sets values on cached
         * views.
         */
        public ReserveViewHolder(View itemView) {
            super(itemView);

            errorDetectIcon = (ImageView)itemView.findViewById(R.id.reserve_errordetect_img);
            deleteButton    = (ImageView)itemView.findViewById(R.id.delete);
            titleText       = (TextView) itemView.findViewById(R.id.reserve_program_title);
            dateText        = (TextView) itemView.findViewById(R.id.reserve_program_date);
            channelText     = (TextView) itemView.findViewById(R.id.reserve_program_bcsname);
            divisionText    = (TextView) itemView.findViewById(R.id.reserve_program_division);
            recModeText     = (TextView) itemView.findViewById(R.id.reserve_program_recmode);
            recCycleText    = (TextView) itemView.findViewById(R.id.reserve_program_reccycle);
            container       = (LinearLayout)itemView.findViewById(R.id.linearLayout);
        }
    }

/*******************************************************************************
 * Inner-Classes(Cancel Reserve Dialog)
 ******************************************************************************/

    private CancelReserveDialog cancelDialog = null;

    /**
     * Confirmation dialog for cancelling one reservation. It reaches its parent fragment through a
     * WeakReference and uses that reference to read the parent's private fields and call its
     * helpers.
     */
    public static class CancelReserveDialog extends BaseDialogFragment {
        private WeakReference<ReserveListFragment> parentRef = null;
        private ReserveItem item = null;

        public void setItem(ReserveItem item) {
            this.item = item;
        }

        public void setParent(ReserveListFragment parentFragment) {
            this.parentRef = new WeakReference<ReserveListFragment>(parentFragment);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The builder is given the parent's activity, while the inflater comes from
            // getActivity(). The custom two-button layout supplies the message and both buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(parentRef.get().activity);

            this.setCancelable(false);

            // Setup dialog.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            View dialogLayout = inflater.inflate(R.layout.dialog_custom_double_button, null);
            builder.setView(dialogLayout);

            // Set confirmation message
            TextView message = (TextView) dialogLayout.findViewById(R.id.message);
            int msgId = 0;
            // Message choice: a repeat cycle that is not weekly gives the weekly message, and a
            // cycle that is weekly gives the weekly-and-time message. Weekly without a cycle gives
            // the time message, and neither gives the single-reservation message.
            if (parentRef.get().hasRecCycle(item)) {
                // With time(weekly) repeat
                if (!parentRef.get().isWeekly(item)) {
                    msgId = R.string.delete_reserve_weekly_message;
                } else {
                    msgId = R.string.delete_reserve_weekly_and_time_message;
                }
            } else {
                // With time
                if (parentRef.get().isWeekly(item)) {
                    msgId = R.string.delete_reserve_time_message;
                } else {
                    // Single only
                    msgId = R.string.delete_reserve_message;
                }
            }

            message.setText(getString(msgId));

            TextView positiveText = (TextView) dialogLayout.findViewById(R.id.positive);
            positiveText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming first closes the dialog and clears the parent's reference. It
                    // then shows a loading dialog and sends cancelReserve from a new thread, and
                    // the callback dismisses the loading dialog.
                    parentRef.get().cancelDialog.dismiss();
                    parentRef.get().cancelDialog = null;

                    // Show 'cancel reserve' waiting-dialog
                    final LoadingDialog progress = new LoadingDialog(getActivity());
                    progress.show();

                    // Delete detail page's program
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Get current device UDN
                            String deviceUdn = DeviceHistory.getSelectedDevice()
                                    .dlnaDevice.getRemoteDeviceId();

                            parentRef.get().reserveApi.cancelReserve(
                                deviceUdn, item.program.reserveId,
                                new RequestManager.ScanCallback() {
                                @Override
                                public void onResult(
                                    int responseCode, String transactionId, String message,
                                    String errorCode, String tranId) {
                                    progress.dismiss();

                                    // Success needs code 1 and the string OK in the second
                                    // argument. The row then gets the returned transaction id and
                                    // status RR11, so rebinding it through notifyItemChanged
                                    // collapses it. The id is also handed to the monitor, whose
                                    // later update removes the row or flags it.
                                    if (responseCode == 1 &&
                                        transactionId.equals("OK")) {
                                        // Add transaction to error monitor
                                        item.program.transactionId = tranId;
                                        item.program.status = "RR11";

                                        // Monitor transaction
                                        parentRef.get().errorManager.addTransaction(tranId);

                                        // Change display item
                                        int idx = parentRef.get().items.indexOf(item);

                                        parentRef.get().adapter.notifyItemChanged(idx);
                                    } else {
                                        // Got error, show dialog if not null
                                        if (errorCode != null) {
                                            // On failure, the error code string is shown as the
                                            // message when it is present; otherwise the default
                                            // cancel error text is used.
                                            parentRef.get().showErrorDialog(errorCode);
                                        } else {
                                            String errorText = parentRef.get()
                                                    .activity.getResources()
                                                    .getString(R.string.error_cancel_reserve);
    
                                            // Use default error message
                                            parentRef.get().showErrorDialog(errorText);
                                        }
                                    }
                                }
                            });
                        }});
                    thread.start();
                }
            });

            TextView negativeText = (TextView) dialogLayout.findViewById(R.id.negative);
            negativeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling only closes the dialog and clears the parent's reference, so the
                    // delete button works again.
                    parentRef.get().cancelDialog.dismiss();
                    parentRef.get().cancelDialog = null;
                }
            });

            // The dialog cannot be closed by back or an outside touch, so the two buttons are the
            // only way to close it and clear cancelDialog.
            return builder.setCancelable(false).create();
        }
    }

/*******************************************************************************
 * Crawling status listener
 ******************************************************************************/
    private CrawlManager.CrawlListener crawlListener = new CrawlManager.CrawlListener() {
        @Override
        public void onStart(String udn) {
            // onStart, onProgress, onComplete and onError ignore a null device id. onStart,
            // onProgress and onError also ignore ids that DeviceHistory cannot find.
            if (udn == null) {
                return;
            }

            // Get device for crawl source
            DeviceSettings device = DeviceHistory.findByDeviceId(udn);
            if (device == null) {
                return;
            }

            // Hide one second after starting
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // On crawl start the banner is hidden one second later. The hide is posted to
                    // the main thread first and then delayed on the view itself.
                    crawlingStatusView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            crawlingStatusView.setVisibility(View.GONE);
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onProgress(String udn, final String progress) {
            if (udn == null) {
                return;
            }

            // Get device for crawl source
            final DeviceSettings device = DeviceHistory.findByDeviceId(udn);
            if (device == null) {
                return;
            }

            // Run message on main thread
            runOnMainThread(new Runnable() {
                // Progress updates run on the main thread: they rebuild the device template and
                // the progress text, hide the close button and show the banner.
                @Override
                public void run() {
                    // Set crawl message template
                    String template = ForDigaApplication.getInstance().getString(
                            R.string.wal_crawling_device, device.dlnaDevice.getDeviceName());
                    TextView message = (TextView) crawlingStatusView.findViewById(
                            R.id.wal_crawling_message);

                    message.setText(template);

                    // Set progress
                    TextView progressTextView = (TextView) crawlingStatusView
                    .findViewById(R.id.wal_crawling_progress);
                    
                    progressTextView.setText(progress);

                    // Hide Dismissal
                    crawlingStatusView.findViewById(R.id.crawling_close).setVisibility(View.GONE);

                    crawlingStatusView.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onComplete(String udn) {
            if (udn == null) {
                return;
            }

            // Hide status on main thread
            runOnMainThread(new Runnable() {
                // Completion hides both the close button and the banner on the main thread.
                @Override
                public void run() {
                    // Hide dismissal regardless of visibility settings
                    crawlingStatusView.findViewById(R.id.crawling_close).setVisibility(View.GONE);
                    // Hide crawling status view
                    crawlingStatusView.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onError(String udn, String errorMessage) {
            if (udn == null) {
                return;
            }

            // Get device for crawl source
            final DeviceSettings device = DeviceHistory.findByDeviceId(udn);
            if (device == null) {
                return;
            }

            ForDigaApplication.getInstance().getString(
                    R.string.wal_crawling_device, device.dlnaDevice.getDeviceName());
            TextView message = (TextView) crawlingStatusView.findViewById(
                    R.id.wal_crawling_message);

            // Unlike the other callbacks, onError writes to the views directly rather than through
            // runOnMainThread. The error text becomes the message, the progress text is blanked
            // and the close button is shown.
            message.setText(errorMessage);

            // Hide progress
            TextView progressTextView = (TextView) crawlingStatusView
            .findViewById(R.id.wal_crawling_progress);
            
            progressTextView.setText("");

            // Show Dismissal
            crawlingStatusView.findViewById(R.id.crawling_close).setVisibility(View.VISIBLE);

            crawlingStatusView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCancel(String udn) {
            // Hide status on main thread
            runOnMainThread(new Runnable() {
                // onCancel hides the banner even when the device id is null.
                @Override
                public void run() {
                    // Hide dismissal regardless of visibility settings
                    crawlingStatusView.findViewById(R.id.crawling_close).setVisibility(View.GONE);
                    // Hide crawling status view
                    crawlingStatusView.setVisibility(View.GONE);
                }
            });
        }
    };

    private TransactionMonitor.TransactionListener errorListener =
            new TransactionMonitor.TransactionListener()
    {
        @Override
        public void onTransactionsUpdated(final ArrayList<TransactionMonitor.TransactionUpdate> results) {
            // Process updated transactions
            boolean hasPrimaryError = false;
            // Updates are handled in order, and those flagged old are skipped. The first update
            // that carries a message fills the banner's text and tag; later messages only make
            // sure the banner is shown.
            for (int index = 0; index < results.size(); index += 1) {
                TransactionMonitor.TransactionUpdate result = results.get(index);
                // skip old ones
                if (result.oldFlag) {
                    continue;
                }
                // only define first available message
                if (result.message != null) {
                    if (!hasPrimaryError) {
                        TextView errorText = (TextView) transactionStatusView
                                .findViewById(R.id.error_text);
                        errorText.setText(result.message);
                        transactionStatusView.setTag(result.tranId);
                        hasPrimaryError = true;
                    }
                    if (!transactionStatusView.isShown()) {
                        showView(transactionStatusView);
                    }
                }
                // Attempt to remove item in the list if CANCEL / OK
                for (int itemIdx = 0; itemIdx < items.size(); itemIdx ++) {
                    try {
                        ReserveItem reserve = items.get(itemIdx);
                        // Skip items without latest job
                        if (reserve == null || !result.tranId.equals(reserve.program.transactionId)) {
                            continue;
                        }
                        // Cancelling reserve
                        if (result.job.equals("020")) {
                            // Always removing transaction id from current item
                            reserve.program.transactionId = "";
                            // For job 020, the id and the RR11 status are cleared, so the row
                            // shows again on its next bind. A result other than OK flags the row
                            // with the error icon. An OK result removes the row from items and
                            // from the adapter. Any exception while checking a row is ignored, and
                            // the loop moves to the next row.
                            reserve.program.status = "";
                            // Reappear in the list
                            if (!result.result.equals("OK")) {
                                // Flag failed cancellation
                                reserve.checked = true;
                                // Tell adapter list has changed
                                adapter.notifyItemChanged(itemIdx);
                                break;
                            }
                            // Cancellation good, remove from list
                            items.remove(itemIdx);
                            // Tell adapter list has changed
                            adapter.notifyItemRemoved(itemIdx);
                        }
                        // only do this for current item
                        break;
                    } catch (Exception e) { }
                }
            }
        }
        @Override
        public void onTransactionCleared(final String tranId) {
            // Hides the banner only when it is showing and its tag matches the cleared
            // transaction, so clearing a different transaction leaves the current message up.
            if (!transactionStatusView.isShown()) {
                return;
            }
            try {
                String viewTranId = (String) transactionStatusView.getTag();
                if (viewTranId != null && viewTranId.equals(tranId)) {
                    hideView(transactionStatusView);
                }
            } catch (Exception e) { }
        }
    };

/*******************************************************************************
 * Helpers
 ******************************************************************************/
    BackgroundHandler pageLoadTask = null;
    /**
     * Handle of the latest page request. Each loadReserveList call replaces it, and reload cancels
     * it.
     */
    AsyncRequestTask reserveRequest = null;

    /**
     * Posts through a new main-looper Handler each time, so the action runs later on the UI
     * thread, even when called from the UI thread.
     */
    private void runOnMainThread(Runnable action) {
        // Run message on main thread
        new Handler(Looper.getMainLooper())
                .post(action);
    }

    /**
     * Cancels the outstanding page request, shows the loading view, clears all rows with a full
     * adapter refresh, and loads from index zero. Loading from zero also resets
     * lastRequestedCount.
     */
    private void reload() {
        if (reserveRequest != null) reserveRequest.requestCancel();
        // Clear items and start load
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        noItemsView.setVisibility(View.INVISIBLE);
        items.clear();
        adapter.notifyDataSetChanged();
        loadReserveList(PAGE_SIZE, 0);
    }
}
