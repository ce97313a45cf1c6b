/*
 * Confirms deletion of a list of programs, passed in through the fragment arguments, in a
 * non-cancelable dialog that lists each one, shows how many there are and shows their total time
 * after converting each program's length by its rate code. Rates come from getConversionRate,
 * which looks through the fixed rate tables in ServiceConfig and then the selected device's
 * tariffs. getTotalTimeStandard and getTotalTime4k scale every length against the "DR" or "4KDR"
 * rate. The buttons only report to the Callback, which must be set before a click, and
 * showFailedDialog later opens a second dialog listing the programs that failed.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.activity.BaseDialogFragment;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.data.status.StatusInfo;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.dokodemodiga.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * @file   DeleteDialogFragment.java
 * @brief  Delete dialog for the fragment
 */
public class DeleteDialogFragment extends BaseDialogFragment {
    /**
     * Call back listener for this dialog
     */
    public interface Callback {
        /**
         * @brief Call back on user clicked positive button
         */
        void onPositive();
        /**
         * @brief Call back on user clicked negative button
         */
        void onNegative();
        /**
         * @brief Call back when the dialog is dismissed
         */
        void onDismiss();
    }
    /**
     * Programs to delete, read in onCreate; the list, the count and both totals are all built from
     * it.
     */
    private ArrayList<StatusInfo> programs;
    /**
     * Must be set through setCallback before the dialog is shown, since the click handlers call it
     * directly.
     */
    private Callback callback = null;
    private RecyclerView recyclerView;
    private DeleteListAdapter adapter;
    /**
     * Assigned in onCreateDialog, together with negativeButton; setButtonsEnabled relies on that
     * having run.
     */
    private TextView positiveButton;
    private TextView negativeButton;
    /**
     * Holds only the failure dialog from showFailedDialog, so that dialog's own button can dismiss
     * it and clear this field.
     */
    private AlertDialog dialog = null;

    /**
     * Returns the first rate found for the code, checking in order the bitrate, speed and fare
     * tables, then the selected device's capability tariffs, then the extra tariffs when the
     * device's config is extended. An unknown code yields 0, which the total-time methods treat as
     * "skip this program".
     */
    private double getConversionRate(String key) {
        if (ServiceConfig.bitrateRates.containsKey(key)) {
            return ServiceConfig.bitrateRates.get(key).doubleValue();
        }
        if (ServiceConfig.speedRates.containsKey(key)) {
            return ServiceConfig.speedRates.get(key).doubleValue();
        }
        if (ServiceConfig.fareRates.containsKey(key)) {
            return ServiceConfig.fareRates.get(key).doubleValue();
        }

        // Tariffs match on exact, case-sensitive code equality, and the first match wins.
        ArrayList<ServiceConfig.Tariff> tariffs = DeviceHistory.getSelectedDevice().getDeviceCapability().tariffs;
        for (int i = 0; i < tariffs.size(); i++) {
            if (key.equals(tariffs.get(i).code)) {
                return tariffs.get(i).rate;
            }
        }

        DeviceSettings selectedDevice = DeviceHistory.getSelectedDevice();
        ServiceConfig serviceConfig = ForDigaApplication.getInstance().getDeviceDetails(selectedDevice.getDeviceIdentifier());

        if (serviceConfig.isExtended()) {
            ArrayList<ServiceConfig.Tariff> tariffs2 = serviceConfig.extraTariffs;
            for (int i = 0; i < tariffs2.size(); i++) {
                if (key.equals(tariffs2.get(i).code)) {
                    return tariffs2.get(i).rate;
                }
            }
        }

        return 0;
    }

    /**
     * Converts a length recorded at currentRate into the length it would take at baseRate, that is
     * duration × baseRate / currentRate, truncated toward zero by the int cast. Example: 3600 at
     * rate 8 against base 24 gives 3600 / (8 / 24) = 10800.
     */
    private int scaleDuration(int duration, double currentRate, double baseRate) {
        int scaledDuration = (int) (duration / (currentRate / baseRate));
        // A short length at a high rate can truncate to 0, e.g. 1 at rate 24 against base 8 gives
        // 1 / 3 → 0, which is counted here as 1. A base rate of 0 makes the divisor infinite and
        // also lands here.
        if (scaledDuration == 0) {
            scaledDuration = 1; // a result truncated to 0 counts as 1
        }
        return scaledDuration;
    }

    /**
     * Maps the destination code "0" to the HDD label and "1" to the USB label; every other code
     * gives an empty string.
     */
    private String getReserveLabel(String code) {
        int fragmentTextId = 0;
        if (code.equals("0")) {
            fragmentTextId = R.string.reserve_to_hdd;
        } else if (code.equals("1")) {
            fragmentTextId = R.string.reserve_to_usb;
        } else {
            return "";
        }
        return getString(fragmentTextId);
    }

    /**
     * Sums every program's length rescaled to the "DR" base rate, and programs whose rate code is
     * unknown add nothing. Each term is already an int from scaleDuration; the float sum is
     * truncated to int once at the end.
     */
    private int getTotalTimeStandard() {
        double baseRate = getConversionRate("DR");

        float wal_duration = 0;

        for (StatusInfo info : programs) {
            String code = info.details.message;
            double rate = getConversionRate(code);
            if (rate > 0) {
                wal_duration += scaleDuration(info.details.position, rate, baseRate);
            }
        }
        return (int) (wal_duration);
    }

    /**
     * Same sum as getTotalTimeStandard but against the "4KDR" base rate; it is shown only for
     * extended devices.
     */
    private int getTotalTime4k() {
        double baseRate = getConversionRate("4KDR");
        float wal_duration = 0;

        for (StatusInfo info : programs) {
            String code = info.details.message;
            double rate = getConversionRate(code);
            if (rate > 0) {
                wal_duration += scaleDuration(info.details.position, rate, baseRate);
            }
        }
        return (int) (wal_duration);
    }

    /**
     * @brief Set call back
     * @param callback Call back listener
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * @brief Show failed info
     * @param list Fail list
     */
    public void showFailedDialog(ArrayList<StatusInfo> list) {
        // Builds a separate, non-cancelable dialog instead of reusing this fragment's own dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_delete_request_fail_confirmation, null);
        final DeleteListAdapter deleteListAdapter = new DeleteListAdapter(getActivity(), list);
        final RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.failed_program_list);
        TextView positiveButton = (TextView) dialogView.findViewById(R.id.positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field, which holds this failure dialog because it is assigned below
                // before show.
                dialog.dismiss();
                dialog = null;
                callback.onDismiss();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(deleteListAdapter);
        // A second layout manager used only to read the default orientation for the divider; the
        // list's own manager is set just above.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        builder.setView(dialogView);
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * @brief Set button enable/disable
     * @param enabled Enable button
     */
    public void setButtonsEnabled(boolean enabled) {
        // Both buttons are assigned in onCreateDialog, so a call made before then reaches null
        // views.
        negativeButton.setEnabled(enabled);
        positiveButton.setEnabled(enabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = "dialog_delete";
        Bundle args = getArguments();

        // The arguments must hold the list under "dialog_delete". onCreateDialog reads programs
        // right away, so this step has to come first.
        programs = (ArrayList<StatusInfo>) ObjectCopier.castTo(args.getSerializable(key));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press does not close this dialog; what happens after a button press is decided by
        // the Callback.
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View content = getActivity().getLayoutInflater().inflate(R.layout.delete_content_dialog, null, false);
        recyclerView = (RecyclerView) content.findViewById(R.id.delete_program_list);
        adapter = new DeleteListAdapter(getActivity(), programs);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Used only for its orientation when adding the divider; the list keeps the manager set
        // above.
        final LinearLayoutManager layoutManager_ = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager_.getOrientation()));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        TextView selectNumText = (TextView) content.findViewById(R.id.select_num);
        // The count is the list size, including programs whose rate code is unknown and so add
        // nothing to the totals.
        selectNumText.setText(getString(R.string.select_num, String.valueOf(programs.size())));

        TextView total_time = (TextView) content.findViewById(R.id.total_time);
        DeviceSettings device = DeviceHistory.getSelectedDevice();
        ServiceConfig config = ForDigaApplication.getInstance().getDeviceDetails(device.getDeviceIdentifier());

        int standard = getTotalTimeStandard();
        // Extended devices show the 4K-based total and the standard total side by side, while
        // others show only the standard total.
        if (config.isExtended()) {
            total_time.setText(getString(R.string.total_time_4k,
                    ObjectCopier.formatHourMinute(getTotalTime4k()),
                    ObjectCopier.formatHourMinute(standard)));
        } else {
            total_time.setText(getString(R.string.total_time,
                    ObjectCopier.formatHourMinute(standard)));
        }

        negativeButton = (TextView) content.findViewById(R.id.negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does not dismiss the dialog itself; closing is left to the callback's
                // owner.
                callback.onNegative();
            }
        });

        positiveButton = (TextView) content.findViewById(R.id.positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onPositive();
            }
        });
        builder.setView(content);

        return builder.create();
    }

    /**
     * Binds StatusInfo rows into delete_list_cell views and is used for both the main list and the
     * failure list.
     */
    private class DeleteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;
        private ArrayList<StatusInfo> items = null;

        /**
         * construction
         * @param context   context
         * @param items     list
         */
        public DeleteListAdapter(Context context, ArrayList<StatusInfo> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.delete_list_cell, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
            // Each row shows the codec field as its title, the start time plus length as extra
            // info, an optional recording mode and a destination label.
            StatusInfo contentInfo = items.get(position);

            itemViewHolder.titleView.setText(contentInfo.details.codec);
            long purchased = contentInfo.details.startMs;
            // A new date format is built each time a row is bound.
            SimpleDateFormat sdf = ObjectCopier.createTokyoDateFormat(getString(R.string.wal_date_format));
            // The whole quotient of position by 60 is what the duration format receives, e.g. 150
            // gives 2.
            int duration = contentInfo.details.position / 60;

            String format = getString(R.string.wal_duration_format_m, duration);

            // The mode label shows only for a non-empty message other than "F". Otherwise the view
            // is hidden, so a recycled row does not keep an old label.
            if (contentInfo.details.message != null && contentInfo.details.message.length() > 0 && !"F".equals(contentInfo.details.message)) {
                String division = getString(R.string.reserve_style_input_template, contentInfo.details.message);

                itemViewHolder.recModeView.setText(division);
                itemViewHolder.recModeView.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.recModeView.setVisibility(View.GONE);
            }
            // For a title other than "0" or "1" the template is filled with an empty string.
            String fareType = getReserveLabel(contentInfo.details.title);
            fareType = getString(R.string.reserve_style_input_template, fareType);
            itemViewHolder.divisionView.setText(fareType);
            // The date text and the duration text are joined with no separator added here.
            itemViewHolder.extraInfoView.setText(sdf.format(new Date(purchased)) + format);
        }
    }

    /**
     * Looks up the cell's child views once per created view, so binding does not search for them
     * again.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView titleView;
        public TextView extraInfoView;
        public LinearLayout diskInfoLayout;
        public TextView divisionView;
        public TextView recModeView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout)itemView.findViewById(R.id.linearLayout);
            titleView = (TextView)itemView.findViewById(R.id.wal_text_title);
            extraInfoView = (TextView)itemView.findViewById(R.id.wal_program_extrainfo);
            diskInfoLayout = (LinearLayout) itemView.findViewById(R.id.disk_info_layout);
            divisionView = (TextView) itemView.findViewById(R.id.program_division);
            recModeView = (TextView) itemView.findViewById(R.id.program_recmode);
        }
    }
}
