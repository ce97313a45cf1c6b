package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.model2.ChannelInfo;
import com.zennolor.ap.hebd.ford.model2.UnitInfo;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.WebImageView;
import com.zennolor.dokodemodiga.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 番組詳細 (a programme still to be broadcast), shown by ProgramDetailFragment when the selected
 * recorder holds no recording of it: title, air time, channel, description and cast from the
 * detail reply, and the recorder's reservation of it. Tapping a cast member opens CastInfoDialog;
 * a reserved programme links to the reservation list. Polls while visible, as the recorded
 * detail does.
 */
public class DetailProgramFragment extends BaseFragment {
    private ChannelInfo programData;
    private UnitInfo unitInfo;
    private DetailProgramListener listener = null;

    /**
     * Host callbacks.
     */
    public interface DetailProgramListener {
        void showReserveList();
    }

    /**
     * The argument keys must match the ones read in onCreateView.
     */
    public static DetailProgramFragment newInstance(ChannelInfo programData, UnitInfo unitInfo) {
        DetailProgramFragment fragment = new DetailProgramFragment();
        Bundle args = new Bundle();
        args.putSerializable("programData", programData);
        args.putSerializable("unitInfoData", unitInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DetailProgramListener) {
            listener = (DetailProgramListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detailprogram, container, false);

        Bundle args = getArguments();
        programData = (ChannelInfo) args.getSerializable("programData");
        unitInfo = (UnitInfo) args.getSerializable("unitInfoData");

        // The detail reply puts the programme title in description and its text in title (see
        // ProgramDetailParser); rating is the displayed channel number and synopsis the station.
        SimpleDateFormat formatStart = AppUtils.createTokyoDateFormat(getString(R.string.detail_program_date_format_start));
        SimpleDateFormat formatEnd = AppUtils.createTokyoDateFormat(getString(R.string.detail_program_date_format_end));
        ((TextView) rootView.findViewById(R.id.detail_program_title)).setText(programData.description);
        ((TextView) rootView.findViewById(R.id.detail_program_time)).setText(
                formatStart.format(new Date(programData.startTime)) + formatEnd.format(new Date(programData.endTime)));
        ((TextView) rootView.findViewById(R.id.detail_program_channel)).setText(
                channelLine(programData));
        ((TextView) rootView.findViewById(R.id.detail_program_description)).setText(programData.title);
        if (!TextUtils.isEmpty(programData.contentUrl)) {
            ((WebImageView) rootView.findViewById(R.id.detail_program_image)).setImage(programData.contentUrl);
        }

        // A reservation on the selected recorder shows its record mode and a link to the list;
        // without one the programme is marked as not reserved yet.
        TextView reserveStatus = (TextView) rootView.findViewById(R.id.detail_program_reserve_status);
        View reserveList = rootView.findViewById(R.id.detail_program_reserve_list);
        if (unitInfo != null && unitInfo.reserve != null) {
            reserveStatus.setText(getString(R.string.detail_program_reserved,
                    unitInfo.reserve.recMode != null ? unitInfo.reserve.recMode : ""));
            reserveList.setVisibility(listener != null ? View.VISIBLE : View.GONE);
        } else {
            reserveStatus.setText(R.string.detail_program_not_record_yet);
            reserveList.setVisibility(View.GONE);
        }
        reserveList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.showReserveList();
                }
            }
        });

        // One row per cast member of the reply (index is the cast id, label the name).
        LinearLayout castList = (LinearLayout) rootView.findViewById(R.id.detail_program_cast_list);
        if (programData.segments == null || programData.segments.isEmpty()) {
            rootView.findViewById(R.id.detail_program_cast_title).setVisibility(View.GONE);
        } else {
            for (final ChannelInfo.Segment cast : programData.segments) {
                TextView row = (TextView) inflater.inflate(R.layout.detail_program_cast_cell, castList, false);
                row.setText(cast.label);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getFragmentManager().findFragmentByTag("cast") != null) {
                            return;
                        }
                        CastInfoDialog dialog = new CastInfoDialog();
                        dialog.setCastId(cast.index);
                        dialog.show(getFragmentManager(), "cast");
                    }
                });
                castList.addView(row);
            }
        }

        // Polling is keyed by the simple class name and runs only while this screen is visible.
        startPolling(getClass().getSimpleName());
        if (getUserVisibleHint()) {
            schedulePolling();
        }
        return rootView;
    }

    /** The channel as the detail shows it: its displayed number (rating), if any, and the station (synopsis). */
    static String channelLine(ChannelInfo programData) {
        return TextUtils.isEmpty(programData.rating) ? programData.synopsis : programData.rating + " " + programData.synopsis;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        resetPolling();
    }
}
