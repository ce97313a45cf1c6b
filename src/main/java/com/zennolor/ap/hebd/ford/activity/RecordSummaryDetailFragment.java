package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.api2.MatomeListingRequest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.data.status.StatusGroup;
import com.zennolor.ap.hebd.ford.data.status.StatusInfo;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.model.ProgramInfo;
import com.zennolor.ap.hebd.ford.model.Session;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Full-screen list of the recordings of one summary group of the recordings list (its "show
 * grouped" mode). A tap plays the recording through the host; once every recording of the group
 * has been viewed, the recordings list is told to mark the group viewed.
 */
public class RecordSummaryDetailFragment extends BaseFragment {
    private String deviceId = null;
    private StatusGroup group = null;
    private FragmentCallback callback = null;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = null;

    /**
     * deviceId is the device id of the recordings list that opened the group.
     */
    public static RecordSummaryDetailFragment newInstance(String deviceId) {
        RecordSummaryDetailFragment fragment = new RecordSummaryDetailFragment();
        Bundle args = new Bundle();
        args.putString("deviceId", deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The StatusGroup to show; set before the fragment is added.
     */
    public void setSummaryItem(Object item) {
        if (item instanceof StatusGroup) {
            group = (StatusGroup) item;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentCallback) {
            callback = (FragmentCallback) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_summary_detail, container, false);
        deviceId = getArguments() != null ? getArguments().getString("deviceId") : null;

        TextView titleText = (TextView) view.findViewById(R.id.summary_title_text);
        TextView countText = (TextView) view.findViewById(R.id.summary_count_text);
        if (group != null && group.owner != null) {
            titleText.setText(group.owner.title);
            countText.setText(getString(R.string.matome_content_count, Integer.valueOf(group.entries.size())));
        }
        view.findViewById(R.id.summary_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFragmentManager() != null) {
                    getFragmentManager().beginTransaction().remove(RecordSummaryDetailFragment.this).commit();
                }
            }
        });

        RecyclerView list = (RecyclerView) view.findViewById(R.id.summary_record_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new EntryAdapter();
        list.setAdapter(adapter);
        if (group != null && group.owner != null && group.entries.isEmpty()) {
            loadEntries(countText);
        }
        return view;
    }

    /**
     * The lists hand the group over without its recordings: they are asked for by the group's id
     * (the drama list request for one series), all of them at once.
     */
    private void loadEntries(final TextView countText) {
        RequestManager.getInstance().requestDramaList(group.owner.id, null, group.owner.contentCount, 0, deviceId,
                MatomeListingRequest.sortByDate, MatomeListingRequest.sortDesc, new RequestManager.ProgramListCallback() {
                    @Override
                    public void onListLoaded(int status, String retCode, String errorCode, String errorMessage, int mode,
                                             int total, int count, ArrayList<ProgramInfo> programs, ArrayList<Session> records) {
                        if (getActivity() == null || adapter == null) {
                            return;
                        }
                        if (status != 1) {
                            new AlertDialog.Builder(getActivity()).setMessage(R.string.get_SummaryData_list_failed)
                                    .setPositiveButton(R.string.ok, null).show();
                            return;
                        }
                        for (Session record : records) {
                            StatusInfo entry = new StatusInfo();
                            entry.details = record;
                            group.entries.add(entry);
                        }
                        countText.setText(getString(R.string.matome_content_count, Integer.valueOf(group.entries.size())));
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Nothing is held back on this screen, so there is no premium action to resume; the rows are
     * shown again as they stand.
     */
    public void resumePendingAction(boolean fromTop) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The content of a recording was played or changed: its row is marked viewed and redrawn.
     */
    public void onContentUpdated(ContentInfo content) {
        if (group == null || content == null || content.contentId == null) {
            return;
        }
        for (int i = 0; i < group.entries.size(); i++) {
            StatusInfo entry = group.entries.get(i);
            ContentInfo info = entry.details != null ? entry.details.contentInfo : null;
            if (info != null && content.contentId.equals(info.contentId)) {
                markViewed(entry);
                if (adapter != null) {
                    adapter.notifyItemChanged(i);
                }
                return;
            }
        }
    }

    /**
     * Once every recording of the group has been viewed, the group is reported viewed by its id.
     */
    private void markViewed(StatusInfo entry) {
        entry.details.paused = true;
        for (StatusInfo e : group.entries) {
            if (!e.details.paused) {
                return;
            }
        }
        group.owner.viewed = true;
        if (callback != null) {
            callback.sendToFragment(group.owner.id, getClass());
        }
    }

    private void play(StatusInfo entry) {
        if (callback == null) {
            return;
        }
        // A recording whose pairing limit is set cannot be played, as in the recordings list.
        if (entry.details.active) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.error_pairing_expired_for_play)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }
        ContentInfo info = entry.details.contentInfo;
        callback.startPlayback(info, new JsonParams(info.toString()), 0);
        markViewed(entry);
        adapter.notifyDataSetChanged();
    }

    private class EntryHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView extraInfoText;
        final ImageView unviewedImage;

        EntryHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.wal_text_title);
            extraInfoText = (TextView) view.findViewById(R.id.wal_program_extrainfo);
            unviewedImage = (ImageView) view.findViewById(R.id.rec_unviewed_img);
        }
    }

    private class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return group == null ? 0 : group.entries.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EntryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.reclist_list_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final StatusInfo entry = group.entries.get(position);
            EntryHolder holder = (EntryHolder) viewHolder;
            holder.titleText.setText(entry.details.codec);
            // Start as date and time, then the length in whole minutes, as in the recordings list.
            SimpleDateFormat formatter = AppUtils.createTokyoDateFormat(getString(R.string.wal_date_format));
            holder.extraInfoText.setText(formatter.format(new Date(entry.details.startMs))
                    + getString(R.string.wal_duration_format_m, Integer.valueOf(entry.details.position / 60)));
            holder.unviewedImage.setVisibility(entry.details.paused ? View.INVISIBLE : View.VISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play(entry);
                }
            });
        }
    }

    /**
     * Host callbacks: playback, and passing the viewed group on to the recordings list.
     */
    public interface FragmentCallback {
        void startPlayback(ContentInfo contentInfo, JsonParams params, int downloadId);

        void sendToFragment(String tag, Class<?> type);
    }
}
