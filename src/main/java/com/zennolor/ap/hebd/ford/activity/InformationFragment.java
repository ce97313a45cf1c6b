/*
 * Loads a list of notices on a worker thread each time the fragment starts, then on the UI thread
 * shows the list, a "no info" message or a failure message, and always hides the loading overlay.
 * The result list is written to the shared `infos` field, and the inner adapter reads that field
 * on every call, so swapping it and notifying is all a refresh needs. The fragment also calls the
 * polling methods it inherits at creation, stop, detach and page-visibility changes. Tapping an
 * entry opens its detail URL in whatever app handles ACTION_VIEW.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.InfoListLoader;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.Validity;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.LastItemFillDecoration;
import com.zennolor.dokodemodiga.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class InformationFragment extends BaseFragment {

    /**
     * Set in onAttach and used as the context for the adapter and layout manager, and to post load
     * results back to the UI thread, so onAttach must run before onCreateView and loadInfoList.
     */
    private Activity hostActivity = null;

    private RecyclerView recyclerView = null;
    private InfoAdapter adapter = null;
    /**
     * Starts empty, so before any load the adapter reports one item, the footer alone; it is
     * replaced whole on a successful load.
     */
    private ArrayList<Validity> infos = new ArrayList<>();

    private FrameLayout loadingLayout = null;
    private LinearLayout emptyLayout = null;
    private TextView emptyText = null;

    private void loadInfoList() {
        final InformationFragment self = this;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loader is built and queried on the worker thread; only result code 1 counts
                // as success, and every other code ends in the failure text.
                final InfoListLoader loader = new InfoListLoader();
                final int resultCode = loader.getResultCode();

                // Success side effects run here, off the UI thread, before the view update is
                // posted: the auto-play flag is cleared and the loader's last-update value is
                // stored as the confirmed notice date.
                if (resultCode == 1) {
                    // auto play flag update
                    ForDigaApplication.getInstance().setAutoPlay(false);
                    // acquired info date update
                    AppPreferences.setConfirmedNoticeUpdateDate(loader.getLastUpdate());
                }

                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The load can finish after the fragment lost its activity or was
                        // detached; returning here keeps the update from touching views of a
                        // fragment no longer shown.
                        if (self.getActivity() == null) return;
                        if (self.isDetached()) return;
                        if (resultCode == 1) {
                            // The list reference is replaced only on success, here on the UI thread
                            // with the notify below, so the list never lays out entries that its
                            // adapter was not told of.
                            infos = loader.getItems();
                            adapter.notifyDataSetChanged();
                            // An empty but successful load shows the no_info text, while a failed
                            // load (below) shows failed_info; both hide the list with INVISIBLE,
                            // so it keeps its space in the layout.
                            if (infos.size() > 0) {
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyLayout.setVisibility(View.INVISIBLE);
                                emptyText.setText("");
                            } else {
                                recyclerView.setVisibility(View.INVISIBLE);
                                emptyLayout.setVisibility(View.VISIBLE);
                                emptyText.setText(ForDigaApplication.getInstance().getString(R.string.no_info));

                            }
                        } else {
                            recyclerView.setVisibility(View.INVISIBLE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            emptyText.setText(ForDigaApplication.getInstance().getString(R.string.failed_info));
                        }
                        // Runs whatever the outcome, so the overlay never stays up after a load
                        // finishes.
                        loadingLayout.setVisibility(View.GONE);
                    }
                });
            }
        });
        t.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // The adapter is null when the configuration changes before onCreateView; otherwise every
        // visible cell is rebound.
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_information, null);

        recyclerView = (RecyclerView) root.findViewById(R.id.info_recycler);
        adapter = new InfoAdapter(hostActivity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(hostActivity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new LastItemFillDecoration());
        // Assumes the default item animator, which is a SimpleItemAnimator; switching off change
        // animations makes notifyDataSetChanged rebind cells in place without a cross-fade.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);

        loadingLayout = (FrameLayout) root.findViewById(R.id.info_list_loading);
        emptyLayout = (LinearLayout) root.findViewById(R.id.no_info_layout);
        emptyText = (TextView) root.findViewById(R.id.no_info_text);

        // Polling starts only under MainActivity, and is scheduled only if this page is currently
        // visible to the user.
        if (hostActivity instanceof MainActivity) {
            startPolling(getClass().getSimpleName());
        }
        if (getUserVisibleHint()) {
            schedulePolling();
        }

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        resetPolling();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading on every onStart means coming back to the screen refetches the list.
        loadInfoList();
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelPolling();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // cancel & resume when page change
        if (isVisibleToUser) {
            // Becoming visible resumes polling only if it is already active; leaving the page
            // always cancels it. The super call comes last, after polling is handled.
            if (isPollingActive()) {
                resumePolling();
            }
        } else {
            cancelPolling();
        }

        super.setUserVisibleHint(isVisibleToUser);
    }


    /**
     * Reads the fragment's infos field directly, so it always sees whichever list was last
     * assigned on the UI thread.
     */
    private class InfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int CELL_TYPE_INFO = 1;
        private static final int CELL_TYPE_FOOTER = 2;

        private LayoutInflater inflater;

        public InfoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // One extra slot for the footer: with 3 entries the count is 4, positions 0 to 2 are
            // entries and position 3 is the footer.
            return infos.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the footer return -1, which matches no case in onCreateViewHolder and
            // yields a null holder.
            int cellType = -1;
            if (position < infos.size()) {
                cellType = CELL_TYPE_INFO;
            } else if (position == infos.size()) {
                cellType = CELL_TYPE_FOOTER;
            }
            return cellType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup root, int viewType) {
            RecyclerView.ViewHolder holder = null;

            switch (viewType) {
                case CELL_TYPE_INFO: {
                    View view = inflater.inflate(R.layout.infolist_cell, root, false);
                    holder = new ItemViewHolder(view);
                } break;
                case CELL_TYPE_FOOTER: {
                    View footer = inflater.inflate(R.layout.pgmsearch_footer, root, false);
                    holder = new FooterViewHolder(footer);
                }
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            switch (getItemViewType(position)) {
                case CELL_TYPE_INFO: {
                    ItemViewHolder infoHolder = (ItemViewHolder) holder;
                    final Validity info = infos.get(position);
                    // Builds a formatter from the resource pattern on each bind, and formats
                    // endDate after AppUtils turns it into milliseconds.
                    SimpleDateFormat df = AppUtils.createTokyoDateFormat(getString(R.string.info_date_format));
                    String dateStr = df.format(new Date(AppUtils.parseTimestampMillis(info.endDate)));
                    String dateText = String.format("%s", dateStr);
                    infoHolder.dateView.setText(dateText);
                    // The NEW badge is shown only while the entry reports it is within its grace
                    // period; GONE otherwise, so a recycled cell never keeps a stale badge.
                    if (info.isWithinGracePeriod()) {
                        infoHolder.newBadge.setVisibility(View.VISIBLE);
                    } else {
                        infoHolder.newBadge.setVisibility(View.GONE);
                    }
                    infoHolder.titleView.setText(info.title);
                    infoHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The link opened is the entry's detailUrl field, read at click time.
                            final String url = infos.get(position).detailUrl;
                            openUrl(url);
                        }
                    });
                } break;
                // The footer has no data, so nothing is bound.
                case CELL_TYPE_FOOTER: {
                } break;
            }
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        TextView newBadge;
        TextView titleView;

        public ItemViewHolder(View view) {
            super(view);

            dateView = (TextView) view.findViewById(R.id.info_date);
            newBadge = (TextView) view.findViewById(R.id.info_new);
            titleView = (TextView) view.findViewById(R.id.info_title);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }

    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        // ACTION_VIEW with the parsed URI lets the system pick the app that opens the link.
        Intent it  = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(it);
    }
}
