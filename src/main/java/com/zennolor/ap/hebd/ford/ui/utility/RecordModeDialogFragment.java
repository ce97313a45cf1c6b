/*
 * Shows a bottom sheet that lists the recording modes a recording could be converted to. Its
 * current mode and service configuration come from the "record_mode" argument. onCreateView builds
 * displayedModes from the tariff list by how the current mode is classed: a speed rate, a bitrate
 * rate, or neither. Tapping a mode opens a confirmation dialog, and confirming sends a convert
 * request through RequestManager with the chosen mode code and the callback set by setCallback.
 * Then both dialogs close.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.ui.utility.DialogFragmentBase;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.data.status.StatusInfo;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

/**
 * recording mode list display
 * 録画モード一覧表示
 */
public class RecordModeDialogFragment extends DialogFragmentBase {
    /**
     * Read from the "record_mode" argument in onCreate, so the fragment must be created with that
     * argument.
     */
    StatusInfo recordMode = null;
    ServiceConfig modeInfo = null;
    /**
     * The same list instance is handed to the adapter, so adapter.items and displayedModes hold
     * the same data.
     */
    ArrayList<ServiceConfig.Tariff> displayedModes = new ArrayList<>();
    RecyclerView recyclerView = null;
    RecordModeAdapter adapter = null;
    AlertDialog confirmDialog = null;
    /**
     * Must be set before a mode is confirmed; it is passed as is to startConvertRequest.
     */
    RequestManager.LoginCallback callback = null;

    /**
     * set callback
     * コールバックセット
     * @param callback callback コールバック
     */
    public void setCallback(RequestManager.LoginCallback callback) {
        this.callback = callback;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get arguments
        // 引数の取得
        recordMode = (StatusInfo) getArguments().getSerializable("record_mode");
        // window setting
        // ウインドウの設定
        setStyle(STYLE_NO_TITLE, R.style.Theme_SubMenuDialog);

        // record mode information acquisition
        // 録画モード情報取得
        modeInfo = ForDigaApplication.getInstance().getDeviceDetails(recordMode.details.id);
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout
        // レイアウトInflate
        View view = inflator.inflate(R.layout.dialog_record_mode_list, container, false);

        // create recycler and list
        // リサイクラー・リスト作成
        recyclerView = (RecyclerView)view.findViewById(R.id.rec_mode_list);
        // The candidate list is built in one of three ways, chosen by which rate table holds the
        // current mode's message.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        int defaultPos;
        String curTariff = recordMode.details.message;
        // current recording mode, 1st level recording mode~
        // 現在の録画モード、一段目以降の録画モード
        if (ServiceConfig.speedRates.containsKey(curTariff)) {
            // A speed-rate mode lists every tariff except index 0.
            for(defaultPos = 1; defaultPos < modeInfo.tariffs.size(); defaultPos++) {
                displayedModes.add(modeInfo.tariffs.get(defaultPos));
            }
        } else if (ServiceConfig.bitrateRates.containsKey(curTariff)) {
            double rate = ServiceConfig.bitrateRates.get(curTariff).doubleValue();
            // A bitrate mode lists tariffs from index 1 whose rate is higher than the current
            // mode's bitrate.
            for(defaultPos = 1; defaultPos < modeInfo.tariffs.size(); defaultPos++) {
                if (modeInfo.tariffs.get(defaultPos).rate > rate) {
                    displayedModes.add(modeInfo.tariffs.get(defaultPos));
                }
            }
        } else {
            // Otherwise tariffs are walked from last to first and the walk stops at the first one
            // whose rate is not above the current rate, with "DR" left out. Inserting at index 0
            // keeps the original order: rates X=1, Y=2, Z=3 with a current rate of 1.5 give [Y,
            // Z].
            double currentRate = modeInfo.getRate(recordMode.details.message);
            defaultPos = 0;
            for(int pos = modeInfo.tariffs.size() - 1; pos >= 0; pos--) {
                if (currentRate >= modeInfo.tariffs.get(pos).rate) break;
                if (!modeInfo.tariffs.get(pos).code.equals("DR")) {
                    displayedModes.add(defaultPos, modeInfo.tariffs.get(pos));
                }
            }
            // For a "4K" mode with an extended config, higher extra tariffs other than "4KDR" are
            // collected the same way. They are inserted at index 0 as well, so they come before
            // the standard ones.
            if (recordMode.details.message.startsWith("4K") && modeInfo.isExtended()) {
                for(int pos = modeInfo.extraTariffs.size() - 1; pos >= 0; pos--) {
                    if (currentRate >= modeInfo.extraTariffs.get(pos).rate) break;
                    if (!modeInfo.extraTariffs.get(pos).code.equals("4KDR")) {
                        displayedModes.add(defaultPos, modeInfo.extraTariffs.get(pos));
                    }
                }
            }
        }

        adapter = new RecordModeAdapter(getActivity(), displayedModes);
        recyclerView.setAdapter(adapter);

        // Runs on each layout pass and sets the dialog width to 80% of the screen width, for
        // example 864 px on a 1080 px wide display.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

                DisplayMetrics metrics = getResources().getDisplayMetrics();

                final Dialog dialog = getDialog();
                params.width = (int) (metrics.widthPixels * 0.8);
                dialog.getWindow().setAttributes(params);
            }
        });

        TextView textView = (TextView)view.findViewById(R.id.overflow_cancel);
        textView.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Allows state loss so that the dialog can be dismissed even after the activity
                // has saved its state.
                dismissAllowingStateLoss();
            }
        });
        textView.setVisibility(View.VISIBLE);

        // Pins the dialog to the bottom of the screen.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Mode information list adapter
     * 録画モード情報リスト用アダプター
     */
    private class RecordModeAdapter extends RecyclerView.Adapter<RecordModeViewHolder> {
        private LayoutInflater inflator;
        private ArrayList<ServiceConfig.Tariff> items;

        public RecordModeAdapter(Context context, ArrayList<ServiceConfig.Tariff> items) {
            inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecordModeViewHolder holder, int position) {
            holder.nameText.setText(items.get(position).code);
        }

        @Override
        public RecordModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflator.inflate(R.layout.layout_rec_mode_list_cell, parent, false);
            return new RecordModeViewHolder(view);
        }
    }

    /**
     * Mode information list view holder
     * 録画モード情報リスト用ビューホルダ
     */
    private class RecordModeViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private View rootView;

        /**
         * 構築
         * @param itemView item view rootアイテムのビュー
         */
        public RecordModeViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            nameText = (TextView)itemView.findViewById(R.id.rec_mode);

            rootView.setOnClickListener(new View.OnClickListener() {
                /**
                 * on click
                 * クリックされた
                 * @param view view
                 */
                @Override
                public void onClick(View view) {
                    // Activity None?
                    if (getActivity() == null) return;
                    // get the selected position
                    // 選択位置の取得
                    final int itemPos = getAdapterPosition();

                    // itemPos is captured when the row is tapped and used later in the confirm
                    // handler to pick the chosen mode.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v = inflater.inflate(R.layout.dialog_convert_record_mode_confirmation, null);

                    // message
                    // メッセージ
                    TextView text;
                    text = (TextView)v.findViewById(R.id.description);
                    text.setText(getString(R.string.convert_description, String.valueOf(recordMode.details.message), displayedModes.get(itemPos).code));

                    // cancel
                    // キャンセル
                    v.findViewById(R.id.negative).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Setting confirmDialog to null here and in the positive handler marks
                            // the dialog as closed.
                            confirmDialog.cancel();
                            confirmDialog = null;
                        }
                    });

                    //ok
                    v.findViewById(R.id.positive).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A second tap after the dialog has closed finds null and returns, so
                            // only one convert request is sent per confirmation.
                            if (confirmDialog == null) return;
                            confirmDialog.dismiss();
                            confirmDialog = null;

                            // "10" is passed as is, next to the recording's id, url and device id
                            // and the chosen mode code.
                            RequestManager.getInstance().startConvertRequest(recordMode.details.id, recordMode.details.url, recordMode.details.deviceId, "10", adapter.items.get(itemPos).code, callback);

                            dismissAllowingStateLoss();
                        }
                    });

                    confirmDialog = builder.setView(v).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Covers back-press or outside-tap cancels, which skip the button
                            // handlers.
                            confirmDialog = null;
                        }
                    }).create();

                    confirmDialog.show();
                }
            });
        }
    }
}
