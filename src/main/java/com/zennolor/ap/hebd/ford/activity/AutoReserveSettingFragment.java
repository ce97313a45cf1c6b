/*
 * Shows and edits a device's automatic reservation settings: recording mode, 4K recording mode,
 * download picture quality, number of programs to reserve and remaining-time threshold.
 * onCreateView builds the views and the quality choices from the selected device's ServiceConfig.
 * It then calls fetchSetting, which requests the current values through RequestManager and fills
 * the screen when the callback reports success. Each setting row opens a single-choice
 * AlertDialog; picking a different item calls updateSetting with that one value changed and every
 * other current value. Only a successful reply copies the new values into the fields and labels.
 * The shared dialog field allows one choice dialog at a time, and leaving the screen is delegated
 * to the BackListener set by the host.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api4.AutoRecordUpdateRequest;
import com.zennolor.ap.hebd.ford.api4.GetAutoReserveRequest;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

/**
 * Acts as its own click listener for the setting rows and as the target of MessageDialogFragment,
 * so error dialogs report their button presses back here.
 */
public class AutoReserveSettingFragment extends BaseFragment implements View.OnClickListener,
        MessageDialogFragment.ButtonClickListener {

    private RelativeLayout titleLayout;
    private ImageView backButton;
    private TextView deviceNameText;
    private TextView recModeText;
    private TextView rec4kModeText;
    private TextView qualityText;
    private TextView reserveProgramsNumText;
    private TextView remainingTimeText;
    private TextView stopAutoReserveText;
    private TextView recModeDescriptionText;
    private TextView programNumberDescriptionText;
    private TextView stopAutoReserveDescriptionText;

    private LinearLayout settingArea;
    private FrameLayout loadingProgress;

    private ForDigaApplication app = null;
    /**
     * Width of the container captured in onCreateView; the slide animations use it as the
     * off-screen x offset.
     */
    private int slideWidth = 0;
    /**
     * Time of the last accepted row click, passed to isDebounceElapsed so that rapid repeat taps
     * are dropped.
     */
    private long lastClickTime = 0;

    private RequestManager reserveManager = null;
    private String deviceId = null;
    /**
     * Replaced by the lists delivered to fetchSetting's callback; while empty, the mode dialogs
     * have no items to show.
     */
    private ArrayList<String> recModeOptions = new ArrayList<>();
    private ArrayList<String> rec4kModeOptions = new ArrayList<>();

    /**
     * Implemented by the host to remove this screen; called from the back button, the hardware
     * back key and the OK button of a fetch-failure dialog.
     */
    public interface BackListener {
        public abstract void onBackRequested();
    }

    private BackListener backListener = null;

    /**
     * The currently open choice dialog, or null; each show*Dialog method returns early while it is
     * set, and both the dismiss listeners and onStop clear it.
     */
    private AlertDialog dialog = null;

    private String[] recModeItems;
    private String[] rec4kModeItems;
    private String[] qualityItems;
    /**
     * Parallel to qualityItems: index 0 holds -1 for the no-download item, and later entries hold
     * channel numbers from the device's ServiceConfig.
     */
    private int[] qualityIds;
    private String[] programCountItems;

    /**
     * Zero-based, so a program count of 5 is stored as 4 and sent back as programCountIndex + 1.
     */
    private int programCountIndex = 0;
    private final int defaultProgramCount = 20;
    /**
     * Number of choices in the program count dialog: the server's limit when it is positive,
     * otherwise defaultProgramCount.
     */
    private int programCountMax = 0;

    private int remainingTime = 0;
    private final int maxRemainingTime = 1000; // Number of remaining time choices
    /**
     * Filled in showRemainingTimeDialog; index i holds the label for value i, so the stored
     * remainingTime is also the selected index.
     */
    private String[] remainingTimeItems = new String[maxRemainingTime];

    private int recModeIndex = 0;
    private int rec4kModeIndex = 0;

    private String recMode;
    private String rec4kMode;

    private int qualityIndex = 0;
    /**
     * Channel number sent in updates; it starts at -1, the same id as the no-download item, until
     * a fetch matches a quality.
     */
    private int qualityId = -1;

    private GetAutoReserveRequest getSettingTask = null;
    private AutoRecordUpdateRequest updateSettingTask = null;

    private static final String isFromSearchConditionScreen = "isFromSearchConditionScreen";
    
    /**
     * Tag given to fetch-failure dialogs; onDialogButton goes back only for this tag, while update
     * failures pass a null tag and just close.
     */
    private String messageTag = "GET_SETTING";

    /**
     * Starts the asynchronous read of the current settings for deviceId and keeps the task so that
     * onDetach can cancel it; the results arrive in the callback below.
     */
    private void fetchSetting() {
        getSettingTask = reserveManager
                .startGetSettingTask(deviceId, new RequestManager.DetailCallback2() {

                    @Override
                    public void onDetailResult(int resultCode, String status, String reserveProgramsNumMax,
                            String errorMessage, String picture_quality, String recMode, String rec4kMode,
                            int picture_quality_index, int reserveProgramsNum, int remainingTime, int programCountLimit,
                            ArrayList<String> recModeOptions, ArrayList<String> rec4kModeOptions) {
                        // The reply can arrive after the fragment has left its activity; views and
                        // getString would then act on a screen that is gone, so the reply is
                        // dropped.
                        if (getActivity() == null || isDetached()) {
                            return;
                        }

                        // With resultCode 1 the status string decides between filling the screen
                        // and showing the server's error; code 3 ends silently, and any other code
                        // shows the generic failure message.
                        if (resultCode == 1) {
                            if (status.equals("OK")) {

                                // The loading overlay goes away and the setting rows appear only
                                // once real values are present.
                                loadingProgress.setVisibility(View.INVISIBLE);
                                settingArea.setVisibility(View.VISIBLE);

                                // Set the layout text items with the received data
                                recModeText.setText(recMode);
                                rec4kModeText.setText(rec4kMode);
                                reserveProgramsNumText.setText(Integer.toString(reserveProgramsNum));
                                remainingTimeText.setText(getString(R.string.remaining_time,
                                        Integer.toString(remainingTime)));
                                stopAutoReserveText.setText(getString(R.string.stop_auto_reserve,
                                        recMode));

                                // Set the settings item data with the received data
                                AutoReserveSettingFragment.this.recMode = recMode;
                                AutoReserveSettingFragment.this.rec4kMode = rec4kMode;
                                // Stored zero-based: a server count of 5 becomes index 4, which is
                                // the dialog item labelled 5.
                                programCountIndex = reserveProgramsNum - 1;
                                AutoReserveSettingFragment.this.remainingTime = remainingTime;

                                // Use the supplied maximum program count if there is one
                                if (programCountLimit > 0) {
                                    programCountMax = programCountLimit;
                                } else {
                                    // Use the default (defaultProgramCount)
                                    programCountMax = defaultProgramCount;
                                }

                                // Initialize the options
                                AutoReserveSettingFragment.this.recModeOptions = recModeOptions;
                                AutoReserveSettingFragment.this.rec4kModeOptions = rec4kModeOptions;

                                // Set up the indices for the options
                                for (int i = 0; i < AutoReserveSettingFragment.this.recModeOptions.size(); i++) {
                                    if (AutoReserveSettingFragment.this.recModeOptions.get(i).equals(
                                            AutoReserveSettingFragment.this.recMode)) {
                                        recModeIndex = i;
                                        break;
                                    }
                                }

                                for (int i = 0; i < AutoReserveSettingFragment.this.rec4kModeOptions.size(); i++) {
                                    if (AutoReserveSettingFragment.this.rec4kModeOptions.get(i).equals(
                                            AutoReserveSettingFragment.this.rec4kMode)) {
                                        rec4kModeIndex = i;
                                        break;
                                    }
                                }

                                // Select the matching picture quality item
                                for (int i = 0; i < qualityIds.length; i++) {
                                    if (qualityIds[i] == picture_quality_index) {
                                        qualityIndex = i;
                                        qualityId = qualityIds[i];
                                        qualityText.setText(qualityItems[i]);
                                        break;
                                    }
                                }

                            } else {
                            	// On this failure settingArea stays hidden, and the dialog's OK,
                            	// tagged with messageTag, asks the host to go back.
                            	loadingProgress.setVisibility(View.INVISIBLE);
                            	String msg = (errorMessage == null) || errorMessage.isEmpty()
                                        ? getString(R.string.favorite_auto_reserve_get_setting_failed)
                                        : errorMessage;
                                showMessageDialog(msg, messageTag);
                            }
                        } else if (resultCode == 3) {
                            // Result code 3 ends here with no message, and the loading overlay is
                            // left as it is.
                            return;
                        } else {
                            loadingProgress.setVisibility(View.INVISIBLE);
                            String msg = getString(R.string.favorite_auto_reserve_get_setting_failed);
                            showMessageDialog(msg, messageTag);
                        }
                    }

                });
    }

    /**
     * The flag is stored in the arguments, which onCreateView reads to decide whether the title
     * header is shown.
     */
    public static AutoReserveSettingFragment newInstance(boolean isSearchConditionSelectScreen) {
        AutoReserveSettingFragment fragment = new AutoReserveSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(isFromSearchConditionScreen, isSearchConditionSelectScreen);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Builds a MessageDialogFragment with no title and a single OK button; making this fragment
     * its target routes the button press to onDialogButton with the given tag.
     */
    private void showMessageDialog(String message, String tag) {
        Bundle b = new Bundle();
        b.putSerializable(MessageDialogFragment.titleKey, null);
        b.putSerializable(MessageDialogFragment.messageKey, message);
        b.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        b.putInt(MessageDialogFragment.typeKey, 1);
        b.putInt(MessageDialogFragment.recommendKey, -1);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTargetFragment(this, 0);
        dialog.setArguments(b);
        dialog.show(getFragmentManager(), tag);
    }

    /**
     * Sends the full set of settings with one value changed, because each dialog passes the
     * current values for all the others. Local fields and labels change only after an OK status,
     * so a failed update leaves the screen showing the last confirmed values.
     */
    private void updateSetting(final String newRecMode, final String newRec4kMode,
            final int newPictureQualityId, final int newProgramCount,
            final int newRemainingTime, final String deviceId) {
        // The overlay covers the screen during the request; the callback hides it on every result
        // while the fragment is still attached.
        loadingProgress.setVisibility(View.VISIBLE);
        updateSettingTask = reserveManager.startUpdateSettingTask(newRecMode, newRec4kMode,
                newPictureQualityId, newProgramCount, newRemainingTime, deviceId,
                new RequestManager.UpdateCallback() {
                    @Override
                    public void onUpdateResult(int resultCode, String status, String errorCode,
                            String errorMessage) {
                        if (getActivity() != null && !isDetached()) {
                            loadingProgress.setVisibility(View.INVISIBLE);
                            if (resultCode == 1) {
                                if (status.equals("OK")) {
                                    recMode = newRecMode;
                                    rec4kMode = newRec4kMode;
                                    // Converted back to zero-based: a new count of 7 is stored as
                                    // 6.
                                    programCountIndex = newProgramCount - 1;
                                    remainingTime = newRemainingTime;

                                    for (int i = 0; i < recModeOptions.size(); i++) {
                                        if (recModeOptions.get(i).equals(recMode)) {
                                            recModeIndex = i;
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < rec4kModeOptions.size(); i++) {
                                        if (rec4kModeOptions.get(i).equals(rec4kMode)) {
                                            rec4kModeIndex = i;
                                            break;
                                        }
                                    }

                                    // Looks up the id that was sent, not one from the reply, to
                                    // find the list position and the label.
                                    for (int i = 0; i < qualityIds.length; i++) {
                                        if (qualityIds[i] == newPictureQualityId) {
                                            qualityIndex = i;
                                            qualityId = qualityIds[i];
                                            qualityText.setText(qualityItems[i]);
                                            break;
                                        }
                                    }

                                    recModeText.setText(newRecMode);
                                    rec4kModeText.setText(newRec4kMode);
                                    reserveProgramsNumText.setText(Integer.toString(newProgramCount));
                                    remainingTimeText.setText(getString(R.string.remaining_time,
                                            Integer.toString(newRemainingTime)));
                                    stopAutoReserveText.setText(getString(R.string.stop_auto_reserve, newRecMode));
                                    

                                } else {
                                    String msg = (errorMessage == null) || errorMessage.isEmpty()
                                            ? getString(R.string.favorite_auto_reserve_update_setting_failed)
                                            : errorMessage;
                                    // A null tag means OK only closes the dialog and the screen
                                    // stays open.
                                    showMessageDialog(msg, null);
                                }
                            } else if (resultCode == 3) {
                                return;
                            } else {
                                String msg = getString(R.string.favorite_auto_reserve_update_setting_failed);
                                showMessageDialog(msg, null);
                            }
                        }
                    }
                });
    }

    /**
     * Offers counts 1 to programCountMax, with item i labelled i + 1; with the default of 20 the
     * items run from 1 to 20, and choosing item 4 requests a count of 5.
     */
    private void showProgramCountDialog() {
        if (dialog != null) {
            return;
        }

        programCountItems = new String[programCountMax];
        for (int i = 0; i < programCountMax; ++i) {
            programCountItems[i] = Integer.toString(i + 1);
        }

        dialog = new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(programCountItems, programCountIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // Choosing the current item again sends nothing; either way the
                                // dialog closes, and its dismiss listener clears the dialog field.
                                if (which != programCountIndex) {
                                    updateSetting(recMode, rec4kMode, qualityId, which + 1,
                                            remainingTime, deviceId);
                                }
                                d.dismiss();
                            }
                        }).show();
        // Clearing the field on dismiss lets the next row click open a dialog again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                AutoReserveSettingFragment.this.dialog = null;
            }
        });

    }

    /**
     * Lists the values 0 to 999 in the remaining_time format; the chosen index is itself the value
     * sent, so item 12 sends 12.
     */
    private void showRemainingTimeDialog() {
        if (dialog != null) {
            return;
        }

        // The labels are rebuilt each time this dialog opens.
        for (int i = 0; i < maxRemainingTime; ++i) {
            remainingTimeItems[i] = getString(R.string.remaining_time, Integer.toString(i));
        }

        dialog = new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(remainingTimeItems, remainingTime,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                if (which != remainingTime) {
                                    updateSetting(recMode, rec4kMode, qualityId,
                                            programCountIndex + 1, which, deviceId);
                                }
                                d.dismiss();
                            }
                        }).show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                AutoReserveSettingFragment.this.dialog = null;
            }
        });
    }

    /**
     * Copies the fetched recording modes into the array shown; the preselected item is
     * recModeIndex, and the chosen string is sent as the new mode.
     */
    private void showRecModeDialog() {
        if (dialog != null) {
            return;
        }

        recModeItems = new String[recModeOptions.size()];

        for (int i = 0; i < recModeOptions.size(); ++i) {
            recModeItems[i] = recModeOptions.get(i);
        }

        dialog = new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(recModeItems, recModeIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                if (which != recModeIndex) {
                                    updateSetting(recModeItems[which], rec4kMode, qualityId,
                                            programCountIndex + 1, remainingTime, deviceId);
                                }
                                d.dismiss();
                            }
                        }).show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                AutoReserveSettingFragment.this.dialog = null;
            }
        });
    }

    /**
     * Works like showRecModeDialog, but for the 4K mode: it shows rec4kModeOptions, preselects
     * rec4kModeIndex and sends the chosen string as the new 4K mode.
     */
    private void show4kModeDialog() {
        if (dialog != null) {
            return;
        }

        rec4kModeItems = new String[rec4kModeOptions.size()];

        for (int i = 0; i < rec4kModeOptions.size(); ++i) {
            rec4kModeItems[i] = rec4kModeOptions.get(i);
        }

        dialog = new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(rec4kModeItems, rec4kModeIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                if (which != rec4kModeIndex) {
                                    updateSetting(recMode, rec4kModeItems[which], qualityId,
                                            programCountIndex + 1, remainingTime, deviceId);
                                }
                                d.dismiss();
                            }
                        }).show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                AutoReserveSettingFragment.this.dialog = null;
            }
        });
    }

    /**
     * Uses the arrays built in onCreateView; the chosen position is mapped back through
     * qualityIds, so the server receives a channel number or -1 rather than the list position.
     */
    private void showQualityDialog() {
        if (dialog != null) {
            return;
        }

        dialog = new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(qualityItems, qualityIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                if (which != qualityIndex) {
                                    updateSetting(recMode, rec4kMode, qualityIds[which],
                                            programCountIndex + 1, remainingTime, deviceId);
                                }
                                d.dismiss();
                            }
                        }).show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                AutoReserveSettingFragment.this.dialog = null;
            }
        });
    }

    public void setBackListener(BackListener l) {
        backListener = l;
    }

    /**
     * Every button dismisses the dialog; only the positive button of a dialog tagged messageTag,
     * which fetch failures use, sends the user back.
     */
    @Override
    public void onDialogButton(String tag, Dialog dialog, int which, Object tag2) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE && tag != null) {
            if (tag.equals(messageTag)) {
                backListener.onBackRequested();
            }
        }
    }

    /**
     * Ignores a tap that comes before the debounce interval has passed since the last accepted
     * one, then opens the dialog for the tapped row, matched by its view id.
     */
    @Override
    public void onClick(View v) {
        if (isDebounceElapsed(lastClickTime) == false) {
            return;
        }

        lastClickTime = System.currentTimeMillis();

        switch (v.getId()) {
        case R.id.download_quality_register:
            showQualityDialog();
            break;

        case R.id.number_record_reserved_program_register:
            showProgramCountDialog();
            break;

        case R.id.stop_reserve_function_register:
            showRemainingTimeDialog();
            break;

        case R.id.rec_mode_register:
            showRecModeDialog();
            break;

        case R.id.rec_mode_4k_register:
            show4kModeDialog();
            break;

        default:
            break;
        }
    }

    /**
     * Slides the view in from the right when it is pushed and out to the right when it is popped,
     * over 200 ms; other transitions get the default animation.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        ObjectAnimator animator;
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                animator = ObjectAnimator.ofFloat(getView(), "x", slideWidth, 0);    // Push
                animator.setDuration(200);
                return animator;
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {    // Pop
            if (!enter) {
                animator = ObjectAnimator.ofFloat(getView(), "x", 0, slideWidth);
                animator.setDuration(200);
                return animator;
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favorite_auto_reserve_setting, container, false);
        // Taken here for the slide animators; the value is 0 if the container has not yet been
        // laid out.
        slideWidth = container.getWidth();
        app = (ForDigaApplication) getActivity().getApplication();
        reserveManager = RequestManager.getInstance();
        // When no device is selected deviceId stays null, and that null is what getDeviceDetails
        // and the requests receive.
        DeviceSettings setting = DeviceHistory.getSelectedDevice();
        if (setting != null) {
            deviceId = setting.dlnaDevice.getDeviceIdentifier();
        }

        // Phones are locked to portrait, while tablets follow the user's rotation.
        if (app.isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // The rows stay hidden behind the loading overlay until fetchSetting succeeds.
        settingArea = (LinearLayout) v.findViewById(R.id.auto_reserve_setting_area);
        settingArea.setVisibility(View.INVISIBLE);
        loadingProgress = (FrameLayout) v.findViewById(R.id.loading_progress);
        loadingProgress.setVisibility(View.VISIBLE);

        backButton = (ImageView) v.findViewById(R.id.auto_reserve_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                backListener.onBackRequested();
                
            }
        });
        
        // Show the title header only when launched from the search condition selection screen.
        titleLayout = (RelativeLayout) v.findViewById(R.id.favorite_auto_reserve_setting_title_layout);
        if (getArguments().getBoolean(isFromSearchConditionScreen) == true) {
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            titleLayout.setVisibility(View.GONE);
        }

        // The device's configuration decides the quality list and which rows are visible.
        ServiceConfig serviceConfig = app.getDeviceDetails(deviceId);
 
        // The first quality item means "do not download"
        int channelCount = serviceConfig.channels.size();
        // For example, with three channels both arrays get four entries: first the no-download
        // item with id -1, then each channel's name with its number.
        qualityItems = new String[channelCount + 1];
        qualityIds = new int[channelCount + 1];
        qualityItems[0] = getString(R.string.auto_reserve_download_not_do);
        qualityIds[0] = -1;
        for (int i = 0; i < channelCount; i++) {
            qualityItems[i + 1] = serviceConfig.channels.get(i).name;
            qualityIds[i + 1] = serviceConfig.channels.get(i).number;
        }
        
        deviceNameText = (TextView) v.findViewById(R.id.device_name);
        String deviceName = (setting != null) ? setting.dlnaDevice.getDeviceName() : "";
        deviceNameText.setText(getString(R.string.auto_reserve_setting_device_name,deviceName));
        // The 4K mode row is shown only when the configuration reports extended support.
        RelativeLayout recMode4kRegisterLayout = (RelativeLayout) v.findViewById(R.id.rec_mode_4k_register);
        recMode4kRegisterLayout.setOnClickListener(this);
        if(serviceConfig.isExtended()){
            recMode4kRegisterLayout.setVisibility(View.VISIBLE);
        } else {
            recMode4kRegisterLayout.setVisibility(View.GONE);
        }
        
        RelativeLayout recModeRegisterLayout = (RelativeLayout) v.findViewById(R.id.rec_mode_register);
        recModeRegisterLayout.setOnClickListener(this);
        
        RelativeLayout downloadQualityRegisterLayout = (RelativeLayout) v.findViewById(R.id.download_quality_register);
        downloadQualityRegisterLayout.setOnClickListener(this);
        TextView downloadQualityDescriptionLayout = (TextView) v.findViewById(R.id.download_quality_description_text);
        // The quality row and its description are shown when the configuration is enabled or
        // active, and hidden otherwise.
        if(serviceConfig.isEnabled() || serviceConfig.isActive()){
            downloadQualityRegisterLayout.setVisibility(View.VISIBLE);
            downloadQualityDescriptionLayout.setVisibility(View.VISIBLE);
        } else {
            downloadQualityRegisterLayout.setVisibility(View.GONE);
            downloadQualityDescriptionLayout.setVisibility(View.GONE);
        }
        
        RelativeLayout numberRecordedRegisterLayout = (RelativeLayout) v.findViewById(R.id.number_record_reserved_program_register);
        numberRecordedRegisterLayout.setOnClickListener(this);
        
        RelativeLayout stopReserveFunctionRegisterLayout = (RelativeLayout) v.findViewById(R.id.stop_reserve_function_register);
        stopReserveFunctionRegisterLayout.setOnClickListener(this);
        
        recModeText = (TextView) v.findViewById(R.id.rec_mode_text);
        rec4kModeText = (TextView) v.findViewById(R.id.rec_mode_4k_text);
        qualityText = (TextView) v.findViewById(R.id.download_quality_text);
        reserveProgramsNumText = (TextView) v.findViewById(R.id.reserve_programs_num_text);
        remainingTimeText = (TextView) v.findViewById(R.id.remaining_time_text);
        stopAutoReserveText = (TextView) v.findViewById(R.id.stop_auto_reserve_text);
        recModeDescriptionText = (TextView) v.findViewById(R.id.rec_mode_description_text);
        programNumberDescriptionText = (TextView) v.findViewById(R.id.program_number_description_text);
        stopAutoReserveDescriptionText = (TextView) v.findViewById(R.id.stop_auto_reserve_description_text);

        // Giving the root focus lets its key listener receive the hardware back key.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    backListener.onBackRequested();
                    return true;
                }

                return false;
            }
        });

        // The fetch starts only after every view is bound, because its callback writes to these
        // views.
        fetchSetting();
        
        return v;
    }

    /**
     * Asks any pending fetch or update to cancel; the callbacks also check getActivity and
     * isDetached in case a result still arrives.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (getSettingTask != null) {
            getSettingTask.requestCancel();
        }
        if (updateSettingTask != null) {
            updateSettingTask.requestCancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Cancels any open choice dialog and clears the field, so no dialog outlives the visible
     * screen and a later click can open a new one.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }

    }

}
