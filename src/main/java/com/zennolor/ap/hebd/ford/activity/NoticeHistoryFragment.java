/*
 * Shows pushed notices in a RecyclerView and opens a chosen one in MainActivity. Loading is lazy:
 * the first visible hint sets loaded and calls loadNotices, which requests the list from
 * RequestManager, keeps entries for enabled devices and updates the empty and loading views on the
 * UI thread. A view created after that first load requests the list again. Polling starts with the
 * view, follows visibility and is reset on detach, where the latest shown date and the tablet
 * layout flag are also stored.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.model.VersionInfo;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.LastItemFillDecoration;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Date;

public class NoticeHistoryFragment extends BaseFragment {

    /**
     * Set by the first visible hint and never cleared, so later hints do not reload; onCreateView
     * and onDetach also read it to know that data was requested.
     */
    private boolean loaded = false;
    private NoticeAdapter adapter = null;
    private RecyclerView recyclerView = null;
    private LinearLayout emptyView = null;
    private FrameLayout loadingView = null;
    /**
     * The same list object is handed to NoticeAdapter, so loadNotices fills it in place and only
     * notifies the adapter.
     */
    private ArrayList<VersionInfo> items;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Before a view exists there is nothing to redraw. Afterwards the rebind is posted 100 ms
        // later and redraws the whole list.
        if (adapter == null) {
            return;
        }

        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                recyclerView.invalidate();
            }
        }, 100);
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_notice_history, null);

        recyclerView = (RecyclerView) root.findViewById(R.id.notice_view_base);
        items = new ArrayList<VersionInfo>();
        adapter = new NoticeAdapter(items);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        LastItemFillDecoration fillDecoration = new LastItemFillDecoration();
        recyclerView.addItemDecoration(fillDecoration);

        emptyView = (LinearLayout) root.findViewById(R.id.no_notice_text);
        loadingView = (FrameLayout) root.findViewById(R.id.notice_loading);
        // If data was requested before this view existed, the list is requested again to fill the
        // new adapter.
        if (loaded) {
            loadNotices();
        }

        // Polling is named after the class and scheduled here only when the fragment is already
        // visible.
        startPolling(getClass().getSimpleName());
        if (getUserVisibleHint()) {
            schedulePolling();
        }

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Only after a load: a non-empty list records the current ISO timestamp as the latest
        // shown date, and the tablet layout flag becomes true if any loaded notice reports
        // isUpdateRequired, false otherwise. Example: three notices, only the second needing an
        // update, set the flag to true.
        if (loaded) {
            if (items.size() > 0) {
                AppPreferences.setNoticeLatestShownDate(AppUtils.getNowIsoTimestamp());
            }

            boolean tabletUpdateAvail = false;
            for (int index = 0; index < items.size(); index++) {
                if (items.get(index).isUpdateRequired()) {
                    tabletUpdateAvail = true;
                }
            }

            ForDigaApplication.getInstance().setTabletLayout(tabletUpdateAvail);
        }

        resetPolling();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // Polling resumes on becoming visible only if it is active, and it is cancelled on hiding.
        // The load below runs once, on the first visible hint.
        if (isVisibleToUser) {
            if (isPollingActive()) {
                resumePolling();
            }
        } else {
            cancelPolling();
        }

        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser || loaded) {
            return;
        }

        loaded = true;
        loadNotices();
    }

    private class NoticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<VersionInfo> items = null;

        public NoticeAdapter(ArrayList<VersionInfo> infos) {
            items = infos;
        }

        @Override
        public int getItemCount() {
            // One extra row holds the footer. With 3 notices the count is 4: positions 0 to 2 are
            // type 1 notice cells and position 3 is the type 2 footer. An empty list still shows
            // the footer.
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < items.size()) {
                return 1;
            } else if (position == items.size()) {
                return 2;
            } else {
                return -1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                default:
                    return null;
                case 1:
                    return new NoticeViewHolder(inflater.inflate(R.layout.noticelist_cell, parent, false));
                case 2:
                    return new FooterViewHolder(inflater.inflate(R.layout.pgmsearch_footer, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Footer rows carry no data, so only notice cells are bound.
            if (getItemViewType(position) != 1) {
                return;
            }

            NoticeViewHolder noticeHolder = (NoticeViewHolder) holder;
            final VersionInfo notice = items.get(position);
            noticeHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fast repeated taps are dropped by isClickAllowed before a notice opens.
                    if (!isClickAllowed()) {
                        return;
                    }
                    openNotice(notice);
                }
            });

            // latestVersion is parsed as a millisecond timestamp and formatted with the Tokyo date
            // format from info_date_format; isUpdateRequired drives the new badge and packageName
            // fills the title.
            String noticeDate = String.format("%s", AppUtils.createTokyoDateFormat(getString(R.string.info_date_format))
                    .format(new Date(AppUtils.parseTimestampMillis(notice.latestVersion))));
            noticeHolder.dateText.setText(noticeDate);

            if (notice.isUpdateRequired()) {
                noticeHolder.newBadge.setVisibility(View.VISIBLE);
            } else {
                noticeHolder.newBadge.setVisibility(View.GONE);
            }

            noticeHolder.titleText.setText(notice.packageName);
        }
    }

    private class NoticeViewHolder extends RecyclerView.ViewHolder {

        View itemView = null;
        TextView dateText = null;
        TextView newBadge = null;
        TextView titleText = null;

        public NoticeViewHolder(View view) {
            super(view);
            itemView = view;
            dateText = (TextView) view.findViewById(R.id.notice_date);
            newBadge = (TextView) view.findViewById(R.id.notice_new);
            titleText = (TextView) view.findViewById(R.id.notice_title);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Opens MainActivity with the notice's fields as extras, but only for the title values listed
     * below; a null notice or title does nothing. After starting it, the push is tracked with the
     * title, and 200 ms later the activity's fragment back stack is popped.
     */
    private void openNotice(VersionInfo notice) {

        if (notice == null) {
            return;
        }

        if (notice.title == null) {
            return;
        }

        // only these notice categories open the main screen
        if (!(("2".equals(notice.title)) ||
                ("3".equals(notice.title)) ||
                ("4".equals(notice.title)) ||
                ("5".equals(notice.title)) ||
                ("6".equals(notice.title)) ||
                ("7".equals(notice.title)) ||
                ("8".equals(notice.title)) ||
                ("9".equals(notice.title)) ||
                ("10".equals(notice.title)) ||
                ("11".equals(notice.title)) ||
                ("13".equals(notice.title)))) {
            return;
        }

        if ((getActivity() == null) && !isDetached()) {
            return;
        }

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtras(buildNoticeBundle(notice));
        getActivity().startActivity(intent);
        AnalyticsTracker.getInstance().trackPushFromHistory(notice.title);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                popBackStack();
            }
        }, 200);
    }

    private Bundle buildNoticeBundle(VersionInfo notice) {

        // Each non-null field goes under a fixed key: latestVersion to date, packageName to alert,
        // title to sctr, message to id, updateUrl to albumid, signature to nickname, buildDate to
        // diskname, checksum to helpurl. Null fields are left out rather than stored as null.
        Bundle bundle = new Bundle();

        if (notice.latestVersion != null) {
            bundle.putString("date", notice.latestVersion);
        }

        if (notice.packageName != null) {
            bundle.putString("alert", notice.packageName);
        }

        if (notice.title != null) {
            bundle.putString("sctr", notice.title);
        }

        if (notice.message != null) {
            bundle.putString("id", notice.message);
        }

        if (notice.updateUrl != null) {
            bundle.putString("albumid", notice.updateUrl);
        }

        if (notice.signature != null) {
            bundle.putString("nickname", notice.signature);
        }

        if (notice.buildDate != null) {
            bundle.putString("diskname", notice.buildDate);
        }

        if (notice.checksum != null) {
            bundle.putString("helpurl", notice.checksum);
        }

        return bundle;
    }

    /**
     * Empties the list, then keeps notices only when the result is 1. A notice with a non-null
     * message is kept only if DeviceHistory.isDeviceEnabled accepts it; one with a null message is
     * always kept. Example: A with a null message and B for a disabled device gives [A]. Any other
     * result leaves the list empty, which shows the empty view.
     */
    private void loadNotices() {
        items.clear();
        RequestManager.getInstance().requestPushedList(new RequestManager.FavoriteListCallback() {
            @Override
            public void onFavoriteListLoaded(int result, String message, String title, ArrayList<VersionInfo> notices) {

                if (result == 1) {
                    if (notices.size() > 0) {
                        for (int index = 0; index < notices.size(); index++) {
                            if (notices.get(index).message != null) {
                                if (!DeviceHistory.isDeviceEnabled(notices.get(index).message)) {
                                    continue;
                                }
                            }
                            items.add(notices.get(index));
                        }
                    }
                }

                // The view update is skipped once the fragment has no activity or is detached.
                if ((getActivity() == null) || isDetached()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loading indicator is hidden in both cases; the adapter is notified
                        // only when something was added.
                        if (items.size() > 0) {
                            adapter.notifyDataSetChanged();
                            emptyView.setVisibility(View.INVISIBLE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        loadingView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private void popBackStack() {
        // The delayed call from openNotice reaches this after 200 ms, so attachment is checked
        // again and only a non-empty back stack is popped.
        if ((getActivity() == null) || isDetached()) {
            return;
        }

        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        }
    }

    /**
     * Time of the last allowed click; it advances only when a click is allowed.
     */
    private long lastClickTime = 0;

    /**
     * Allows a click only when more than 500 ms have passed since the last allowed one. Example:
     * after a click at 1000 ms, one at 1400 ms is rejected, while one at 1600 ms passes and
     * becomes the new reference.
     */
    private boolean isClickAllowed() {
        long now = System.currentTimeMillis();
        if (now <= (lastClickTime + 500)) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
