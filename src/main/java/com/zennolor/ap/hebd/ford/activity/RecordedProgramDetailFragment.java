package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.model2.ChannelInfo;
import com.zennolor.ap.hebd.ford.model2.UnitInfo;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Detail tab of a recorded program (RecordedProgramTopFragment): its title, air time, channel and
 * description, and a button that plays it from the top. Polls while visible, as the scene tab does.
 */
public class RecordedProgramDetailFragment extends BaseFragment {
    private ChannelInfo programData;
    private UnitInfo unitInfo;
    private String requestId;
    private ProgramActionListener actionListener = null;

    /**
     * The argument keys must match the ones read in onCreateView.
     */
    public static RecordedProgramDetailFragment newInstance(ChannelInfo programData, UnitInfo unitInfo, String requestId) {
        RecordedProgramDetailFragment fragment = new RecordedProgramDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("programData", programData);
        args.putSerializable("unitInfoData", unitInfo);
        args.putSerializable("requestId", requestId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ProgramActionListener)
            actionListener = (ProgramActionListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detailrecordedprogram, container, false);

        Bundle args = getArguments();
        programData = (ChannelInfo) args.getSerializable("programData");
        unitInfo = (UnitInfo) args.getSerializable("unitInfoData");
        requestId = (String) args.getSerializable("requestId");

        // Title and time come from program, then mhProgram, then programData, as in the scene tab.
        long timeFrom = 0, timeTo = 0;
        String title = null;
        if (unitInfo != null && unitInfo.program != null) {
            timeFrom = unitInfo.program.startTime;
            timeTo = unitInfo.program.endTime;
            title = unitInfo.program.title;
        } else if (unitInfo != null && unitInfo.mhProgram != null) {
            timeFrom = unitInfo.mhProgram.startTime;
            timeTo = unitInfo.mhProgram.endTime;
            title = unitInfo.mhProgram.title;
        } else if (programData != null) {
            timeFrom = programData.startTime;
            timeTo = programData.endTime;
            title = programData.description;
        }
        SimpleDateFormat formatStart = AppUtils.createTokyoDateFormat(getString(R.string.detail_program_date_format_start));
        SimpleDateFormat formatEnd = AppUtils.createTokyoDateFormat(getString(R.string.detail_program_date_format_end));

        ((TextView) rootView.findViewById(R.id.recorded_detail_title)).setText(title);
        ((TextView) rootView.findViewById(R.id.recorded_detail_time)).setText(
                formatStart.format(new Date(timeFrom)) + formatEnd.format(new Date(timeTo)));
        if (programData != null) {
            // The parser keeps the title as description, the text as title, the channel as rating and synopsis.
            ((TextView) rootView.findViewById(R.id.recorded_detail_channel)).setText(DetailProgramFragment.channelLine(programData));
            ((TextView) rootView.findViewById(R.id.recorded_detail_description)).setText(programData.title);
        }

        View playButton = rootView.findViewById(R.id.recorded_detail_play);
        // Without a content to play, or a host to play it, the button stays hidden.
        if (actionListener == null || unitInfo == null || unitInfo.contentInfo == null) {
            playButton.setVisibility(View.GONE);
        }
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentInfo data = unitInfo.contentInfo.copy();
                data.resumePoint = "0";
                actionListener.startPlayback(data, new JsonParams(data.toString()), 0);
            }
        });

        // Polling is keyed by the simple class name and runs only while this tab is visible.
        startPolling(getClass().getSimpleName());
        if (getUserVisibleHint())
            schedulePolling();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        actionListener = null;
        resetPolling();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            resumePolling();
        } else {
            cancelPolling();
        }
    }

    /**
     * Host callbacks; the same play call as the scene tab's.
     */
    public interface ProgramActionListener {
        void startPlayback(ContentInfo data, JsonParams params, int downloadID);
    }
}
