/*
 * Edits recommendation preferences for one section chosen by the "SectionKey" argument. Keys 0 and
 * 2 show only the future channel choice (OTD or BS). Keys 4 and 5 show only the tuner choice (ALL,
 * OTD, BS) and the recorded-state choice (RECORDED_ALL, RECORDED_ONLY). Each row tap writes
 * straight to AppPreferences and redraws the check marks from the stored value. The values read at
 * creation are kept so the back button can compare them with the stored values and report
 * sectionKey and whether anything changed to a hosting activity that implements
 * RecordRecommendListener.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.dokodemodiga.R;

public class RecordRecommendSettingFragment extends Fragment implements View.OnClickListener
{
    private RelativeLayout  otdFutureTunerRow;
    private ImageView       otdFutureCheck;
    private RelativeLayout  bsFutureTunerRow;
    private ImageView       bsFutureCheck;
    private RelativeLayout  allTunerRow;
    private ImageView       allTunerCheck;
    private RelativeLayout  otdTunerRow;
    private ImageView       otdTunerCheck;
    private RelativeLayout  bsTunerRow;
    private ImageView       bsTunerCheck;
    private RelativeLayout  allRecordRow;
    private ImageView       allRecordCheck;
    private RelativeLayout  recordedOnlyRow;
    private ImageView       recordedOnlyCheck;
    private ImageView       backImage;

    // 初期設定の記録
    private String initialTuner  = null;
    /**
     * Read only for keys 4 and 5.
     */
    private String initialRecord = null;
    /**
     * -1 when no arguments are given, which takes the default branch below.
     */
    private int    sectionKey    = -1;

    private long lastClickTime         = 0;
    /**
     * isClickAllowed rejects a back tap within this many milliseconds of the last accepted one.
     */
    private long clickIntervalMillis = 500;      // ダブルタップ判定

    public interface RecordRecommendListener
    {
        void closePendingHost(int sectionKey, boolean changed);
    }

    private RecordRecommendListener  listener        = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_tv_record_recommend_setting, null);

        Bundle args = getArguments();
        if (args != null)
        {
            sectionKey = args.getInt("SectionKey", -1);
        }

        otdFutureTunerRow = root.findViewById(R.id.change_future_tuner_otd);
        otdFutureTunerRow.setOnClickListener(this);
        bsFutureTunerRow = root.findViewById(R.id.change_future_tuner_bs);
        bsFutureTunerRow.setOnClickListener(this);
        otdFutureCheck = root.findViewById(R.id.check_img_future_tuner_otdonly);
        bsFutureCheck = root.findViewById(R.id.check_img_future_tuner_bsonly);

        allTunerRow = root.findViewById(R.id.change_tuner_all);
        allTunerRow.setOnClickListener(this);
        otdTunerRow = root.findViewById(R.id.change_tuner_otd);
        otdTunerRow.setOnClickListener(this);
        bsTunerRow = root.findViewById(R.id.change_tuner_bs);
        bsTunerRow.setOnClickListener(this);
        allTunerCheck = root.findViewById(R.id.check_img_tuner_all);
        otdTunerCheck = root.findViewById(R.id.check_img_tuner_otd);
        bsTunerCheck = root.findViewById(R.id.check_img_tuner_bs);

        allRecordRow = root.findViewById(R.id.change_record_all);
        allRecordRow.setOnClickListener(this);
        recordedOnlyRow = root.findViewById(R.id.change_recorded_only);
        recordedOnlyRow.setOnClickListener(this);
        allRecordCheck = root.findViewById(R.id.check_img_recorded_all);
        recordedOnlyCheck = root.findViewById(R.id.check_img_recorded_only);

        final TextView titleText = root.findViewById(R.id.header_title_text);
        // Any key other than 0, 2, 4 or 5 gets an empty title, keeps both layouts visible and
        // records no initial values.
        switch (sectionKey)
        {
            // future の設定
            case 0:
            case 2:
            {
                titleText.setText(getString(R.string.recommend_setting_title_future));
                View recordLayout = root.findViewById(R.id.record_layout);
                recordLayout.setVisibility(View.GONE);

                // Read before updateFutureTunerView so the stored value at entry is kept for the
                // later comparison.
                initialTuner = AppPreferences.getRecommendChannelType();
                updateFutureTunerView();
                break;
            }

            // record の設定
            case 4:
            case 5:
            {
                titleText.setText(getString(R.string.recommend_setting_title_record));
                View futureLayout = root.findViewById(R.id.future_layout);
                futureLayout.setVisibility(View.GONE);

                initialTuner  = AppPreferences.getRecommendTunerType();
                // Read before updateRecordView, which stores RECORDED_ALL when nothing is stored
                // yet. In that case initialRecord stays null while the stored value becomes
                // RECORDED_ALL, so closing then reports changed as true.
                initialRecord = AppPreferences.getRecommendRecordState();
                updateRecordView();
                updateTunerView();
                break;
            }

            default:
                titleText.setText("");
                break;
        }

        // The host is notified only if the activity implements the interface.
        if (getActivity() instanceof RecordRecommendListener)
            listener = (RecordRecommendListener)getActivity();

        backImage = root.findViewById(R.id.back_img);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second back tap within 500 ms is dropped, so closePendingHost is not called
                // twice for one quick double tap.
                if (!isClickAllowed())
                    return;
                submitChanges();
            }
        });

        return root;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    /**
     * Only computes the changed flag and notifies the host; with no listener it does nothing, and
     * it never removes this fragment itself.
     */
    public void submitChanges()
    {
        // 完了リスナーを通知する
        if (listener != null)
        {
            boolean changed = false;

            if  (sectionKey == 0
              || sectionKey == 2)
            {
                String afterTuner = AppPreferences.getRecommendChannelType();
                // Compares final values, so tapping BS and then OTD when OTD was stored at entry
                // reports no change.
                if (!afterTuner.equals(initialTuner))
                    changed = true;
            }
            else if (sectionKey == 4
           ||        sectionKey == 5)
            {
                String afterTuner  = AppPreferences.getRecommendTunerType();
                String afterRecord = AppPreferences.getRecommendRecordState();
                if (!afterTuner.equals(initialTuner) || !afterRecord.equals(initialRecord))
                    changed = true;
            }
            else if (sectionKey == 1)
                changed = true;

            listener.closePendingHost(sectionKey, changed);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Row taps are not filtered by isClickAllowed; only the back button is.
        switch (v.getId())
        {
            case R.id.change_future_tuner_otd:
                // These strings must match the cases in the update methods, or the check marks are
                // not redrawn.
                AppPreferences.setRecommendChannelType("OTD");
                updateFutureTunerView();
                break;

            case R.id.change_future_tuner_bs:
                AppPreferences.setRecommendChannelType("BS");
                updateFutureTunerView();
                break;

            case R.id.change_tuner_all:
                AppPreferences.setRecommendTunerType("ALL");
                updateTunerView();
                break;

            case R.id.change_tuner_otd:
                AppPreferences.setRecommendTunerType("OTD");
                updateTunerView();
                break;

            case R.id.change_tuner_bs:
                AppPreferences.setRecommendTunerType("BS");
                updateTunerView();
                break;

            case R.id.change_record_all:
                AppPreferences.setRecommendRecordState("RECORDED_ALL");
                updateRecordView();
                break;

            case R.id.change_recorded_only:
                AppPreferences.setRecommendRecordState("RECORDED_ONLY");
                updateRecordView();
                break;
        }
    }

    /**
     * Example: a tap accepted at 1000 ms blocks taps up to and including 1500 ms; rejected taps do
     * not move lastClickTime.
     */
    private boolean isClickAllowed()
    {
        long currentTime = System.currentTimeMillis();
        if (currentTime > lastClickTime + clickIntervalMillis)
        {
            lastClickTime = currentTime;
            return true;
        }
        return false;
    }

    private void updateFutureTunerView()
    {
        String channelType  = AppPreferences.getRecommendChannelType();

        // With no stored value, and with any value other than BS or OTD, both checks keep their
        // current visibility.
        if (channelType == null)
            return;

        switch (channelType)
        {
            case "BS":
                // Uses GONE here, while the tuner and record checks use INVISIBLE.
                otdFutureCheck.setVisibility(View.GONE);
                bsFutureCheck.setVisibility(View.VISIBLE);
                break;

            case "OTD":
                otdFutureCheck.setVisibility(View.VISIBLE);
                bsFutureCheck.setVisibility(View.GONE);
                break;
        }
    }

    private void updateTunerView()
    {
        String tuners = AppPreferences.getRecommendTunerType();

        // A null or unknown tuner value leaves all three checks as they are.
        if (tuners == null)
            return;

        switch (tuners)
        {
            case "ALL":
                allTunerCheck.setVisibility(View.VISIBLE);
                otdTunerCheck.setVisibility(View.INVISIBLE);
                bsTunerCheck.setVisibility(View.INVISIBLE);
                break;

            case "OTD":
                allTunerCheck.setVisibility(View.INVISIBLE);
                otdTunerCheck.setVisibility(View.VISIBLE);
                bsTunerCheck.setVisibility(View.INVISIBLE);
                break;

            case "BS":
                allTunerCheck.setVisibility(View.INVISIBLE);
                otdTunerCheck.setVisibility(View.INVISIBLE);
                bsTunerCheck.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void updateRecordView()
    {
        String records = AppPreferences.getRecommendRecordState();

        // Nothing stored: RECORDED_ALL is saved and checked, so this method writes the preference.
        if (records == null)
        {
            // 未設定の時には RECORDED_ALL を初期値とする
            AppPreferences.setRecommendRecordState("RECORDED_ALL");
            allRecordCheck.setVisibility(View.VISIBLE);
            recordedOnlyCheck.setVisibility(View.INVISIBLE);
            return;
        }

        switch (records)
        {
            case "RECORDED_ALL":
                allRecordCheck.setVisibility(View.VISIBLE);
                recordedOnlyCheck.setVisibility(View.INVISIBLE);
                break;

            case "RECORDED_ONLY":
                allRecordCheck.setVisibility(View.INVISIBLE);
                recordedOnlyCheck.setVisibility(View.VISIBLE);
                break;
        }
    }
}
