/*
 * Edits the HDD-remaining push notification for the selected device: a recording mode picked from
 * the device's tariff codes and a remaining time from 0 to 99. onCreateView first shows the values
 * stored in DevicePrefs, builds both choice lists, then asks the server for its values. When they
 * arrive, they are stored, shown, and settingsLoaded is set. Each choice made in a dialog updates
 * DevicePrefs, the index fields and the text. The server is updated only when the close animation
 * is created, and only after a successful load. If loading fails or no device is selected, a
 * message dialog opens, and its OK pops the back stack.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.auth.DevicePrefs;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

/**
 * HDD残量プッシュ通知設定
 */
public class HddRemainNotificationFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {
    private ConstraintLayout recModeArea;
    private ConstraintLayout timeArea;
    private TextView deviceNameText;
    private TextView settingTimeText;
    private TextView recModeText;

    private int slideDistance = 0;

    private DeviceSettings device = null;
    private FrameLayout loadingProgress = null;

    /**
     * Index into recModeNames. It is set by lookups or by the dialog, and saveSettings reads it to
     * pick the mode it sends.
     */
    private int recModeIndex; //録画モード
    /**
     * Index into timeOptions. Since timeOptions[i] is String.valueOf(i), the index equals the
     * hour.
     */
    private int timeIndex; //残り時間
    private String[] recModeNames; //選択ダイアログ表示用
    private String[] timeOptions;

    /**
     * Tariffs first, then extraTariffs, in that order. Position i here matches recModeNames[i].
     */
    private ArrayList<ServiceConfig.Tariff> modeItems = new ArrayList<>();
    /**
     * Non-null while either choice dialog is open. Both show methods return at once while it is
     * set, so only one dialog can be open at a time.
     */
    private AlertDialog dialog = null;

    /**
     * Marks the load-error dialog so that onDialogButton can tell its OK apart.
     */
    private String dialogTag = "GET_SETTING_PUSH"; //情報取得時エラーダイアログ

    /**
     * True once loadSettings has received the server values. Until then nothing is sent.
     */
    private boolean settingsLoaded = false;

    /**
     * ctor
     */
    public HddRemainNotificationFragment() {
    }

    /**
     * The title is null and the message is the load error. The dialog is targeted at this
     * fragment, which implements the dialog's button listener, so the press comes back to
     * onDialogButton under dialogTag.
     */
    private void showLoadError() {
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, null);
        args.putSerializable(MessageDialogFragment.messageKey, getString(R.string.push_hdd_setting_get_error));
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.typeKey, 1);
        args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);

        MessageDialogFragment dlg = new MessageDialogFragment();
        dlg.setTargetFragment(this, 0);
        dlg.setArguments(args);
        dlg.show(getFragmentManager(), dialogTag);
    }

    /**
     * 録画モード、残り時間の選択肢をセットする
     */
    private void populateOptions() {
        // A null tariff list is skipped, which leaves only the extra tariffs.
        ArrayList<ServiceConfig.Tariff> tariffs = device.getDeviceCapability().tariffs;
        if(tariffs != null) {
            modeItems.addAll(tariffs);
        }

        ArrayList<ServiceConfig.Tariff> otherTariffs = device.getDeviceCapability().extraTariffs;
        modeItems.addAll(otherTariffs);

        //録画モード
        recModeNames = new String[modeItems.size()];
        for (int i = 0; i < modeItems.size(); i++) {
            recModeNames[i] = modeItems.get(i).code;
        }

        //残り時間（0～99）
        timeOptions = new String[100];
        for (int i = 0; i < 100; i++) {
            timeOptions[i] = String.valueOf(i);
        }
    }

    /**
     * 録画モード選択ダイアログを表示する
     */
    private void showRecModeDialog() {
        if(dialog != null) {
            return;
        }

        // If the stored mode matches no name, recModeIndex keeps its earlier value (0 at first),
        // and the dialog preselects that item.
        String recMode = DevicePrefs.getInstance().getHddPushRecMode(device.getDeviceIdentifier());
        for (int i = 0; i < modeItems.size(); i++) {
            String targetRecMode = recModeNames[i];
            if (targetRecMode.equals(recMode)) {
                recModeIndex = i;
                break;
            }
        }
        dialog = new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(recModeNames, recModeIndex, (d, which) -> {
                    if (which != recModeIndex) {
                        recModeIndex = which;
                        applyRecMode(recModeNames[which]);
                    }
                    d.dismiss();
                })
                .show();
        // The listener is attached after show and clears the field, which lets the next tap open a
        // dialog.
        dialog.setOnDismissListener(di -> dialog = null); // dismiss時はnullにする
    }

    /**
     * 残り時間を設定
     * @param hour 残り時間
     */
    private void setRecTime(int hour) {
        // For an hour from 0 to 99 this finds index == hour, for example 12 gives 12. An hour
        // outside that range leaves timeIndex as it was, yet is still stored and shown.
        for (int i = 0; i < timeOptions.length; i++) {
            String targetTimeOption = timeOptions[i];
            if (targetTimeOption.equals(String.valueOf(hour))) {
                timeIndex = i;
                break;
            }
        }
        DevicePrefs.getInstance().setHddPushHour(device.getDeviceIdentifier(), hour);
        settingTimeText.setText(getString(R.string.remaining_time, String.valueOf(hour)));
    }

    /**
     * 録画モードを設定
     */
    private void applyRecMode(String recMode) {
        // A mode missing from the list leaves recModeIndex unchanged, but it is still stored and
        // shown as text.
        for (int i = 0; i < recModeNames.length; i++) {
            String targetRecMode = recModeNames[i];
            if (targetRecMode.equals(recMode)) {
                recModeIndex = i;
                break;
            }
        }
        DevicePrefs.getInstance().setHddPushRecMode(device.getDeviceIdentifier(), recMode);
        recModeText.setText(recMode);
    }

    /**
     * 残り時間選択ダイアログを表示
     *
     * 0～99
     */
    private void showTimeDialog() {
        if(dialog != null) {
            return;
        }

        // The same lookup as setRecTime: a stored hour of 30 preselects item 30.
        String settingTimeString = String.valueOf(DevicePrefs.getInstance().getHddPushHour(device.getDeviceIdentifier()));
        for (int i = 0; i < 100; i++) {
            String targetSettingTimeString = (String.valueOf(i));
            if (settingTimeString.equals(targetSettingTimeString)) {
                timeIndex = i;
                break;
            }
        }
        dialog = new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(timeOptions, timeIndex, (d, which) -> {
                    if(which != timeIndex) {
                        timeIndex = which;
                        // Parses the chosen label back to a number, for example item 7 gives "7"
                        // and then 7.
                        int hour = Integer.valueOf(timeOptions[which]);
                        setRecTime(hour);
                    }
                    d.dismiss();
                })
                .show();
        dialog.setOnDismissListener(di -> dialog = null); // dismiss時はnullにする
    }

    /**
     * 保存されている設定内容を取得（プッシュ通知の設定取得）
     */
    private void loadSettings() {
        // Needs populateOptions to have run first, because applyRecMode and setRecTime look the
        // returned values up in recModeNames and timeOptions. The callback checks the activity and
        // detachment because the reply can arrive after the screen has gone.
        RequestManager.getInstance().getHddPushSetting(device.getDeviceIdentifier(), (mStatus, mErrCode, mErrMessage, mRecMode, mRecRemainTime) -> {
            if (getActivity() == null || isDetached()) {
                return;
            }
            // Status 1 hides the spinner and stores the server values in DevicePrefs, replacing
            // the local ones. Status 2 shows the error dialog. Any other status does nothing, and
            // the spinner stays visible.
            if (mStatus == 1) {
                loadingProgress.setVisibility(View.GONE);
                applyRecMode(mRecMode);
                setRecTime(mRecRemainTime);
                // Set only after both values are applied, so saveSettings never sends indices from
                // a partial load.
                settingsLoaded = true;
            } else if (mStatus == 2) {
                showLoadError();
            }
        });
    }

    /**
     * 設定内容を保存（プッシュ通知の設定を更新）
     */
    private void saveSettings() {
        // Without a successful load, closing sends nothing, so locally stored defaults are not
        // pushed to the server.
        if (!settingsLoaded) {
            return;
        }
        // The values sent are read from the current indices, not from DevicePrefs. The reply
        // callback is empty, so the result is not checked.
        String recMode = recModeNames[recModeIndex];

        int recRemainTime = Integer.valueOf(timeOptions[timeIndex]);
        RequestManager.getInstance().setHddPushSetting(device.getDeviceIdentifier(), recMode,
                recRemainTime, (mStatus, mErrCode, mErrMessage) -> {
                });
    }

    /**
     * MessageDialogFragmentクリック時コールバック
     *
     * @param tag ダイアログのタグ
     */
    @Override
    public void onDialogButton(String tag, Dialog dialog, int which, Object data) {
        // The dialog is dismissed for every button, but only a positive press on the load-error
        // dialog goes on to close the screen.
        dialog.dismiss();
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }

        if (tag != null && tag.equals(dialogTag)) {
            if(getActivity() != null || isDetached()) {
                getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void goBack() {
        super.goBack();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "x",
                        new float[]{slideDistance, 0f});
                anim.setDuration(200);
                return anim;
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (!enter) {
                // The only place where settings are sent to the server: when the leaving animation
                // of a close is built.
                saveSettings();
                ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "x",
                        new float[]{0f, slideDistance});
                anim.setDuration(200);
                return anim;
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.hdd_remain_notification_setting, container, false);
        // アニメーションパラメータ
        slideDistance = container.getWidth();

        //ローディング
        loadingProgress = root.findViewById(R.id.loading_progress);
        // Stays visible until a status-1 reply hides it.
        loadingProgress.setVisibility(View.VISIBLE);

        //デバイス名表示
        deviceNameText = root.findViewById(R.id.device_name);
        device = DeviceHistory.getSelectedDevice();
        // The device name is only shown when a device is selected. Without one there is no
        // setting to get: the load-error dialog shows, and its OK closes the screen.
        if (device != null) {
            String name = device.dlnaDevice.getName();
            deviceNameText.setText(getString(R.string.auto_reserve_setting_device_name, name));
        } else {
            showLoadError();
            // Returns before the click areas, text views and option lists are set up, so the areas
            // do nothing. settingsLoaded stays false, so closing sends nothing.
            return root;
        }

        recModeArea = root.findViewById(R.id.rec_mode_setting_area);
        recModeArea.setOnClickListener(v -> showRecModeDialog());

        timeArea = root.findViewById(R.id.time_setting_area);
        timeArea.setOnClickListener(v -> showTimeDialog());

        //録画モードの表示
        recModeText = root.findViewById(R.id.rec_mode_text);
        // The locally stored values are shown at once while the server request is still pending.
        String recMode = DevicePrefs.getInstance().getHddPushRecMode(device.getDeviceIdentifier());
        recModeText.setText(recMode);

        //プッシュ通知の時間表示
        settingTimeText = root.findViewById(R.id.setting_time_text);
        int hour = DevicePrefs.getInstance().getHddPushHour(device.getDeviceIdentifier());
        settingTimeText.setText(getString(R.string.remaining_time, String.valueOf(hour)));

        //選択肢文字列をセット
        populateOptions();

        //保存済みデータを読み込み
        loadSettings();

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart and onStop both hide the footer and show the back key, but swap the title
        // between this detail screen and the push settings title.
        showTitle(getString(R.string.hdd_remaining_notification_setting_detail_title));
        hideFooter();
        showBackKey();
    }

    @Override
    public void onStop() {
        super.onStop();
        showTitle(getString(R.string.push_setting));
        hideFooter();
        showBackKey();
    }
}
