/*
 * Builds the settings top menu and routes its taps. onCreateView inflates the layout and wires the
 * menu rows to onClick. It then sets row visibility and enabled state from the login type, private
 * mode (application.isPaused) and the registered-device history. onStart refreshes the login text
 * and row enablement, and setUserVisibleHint drives action-bar updates and polling. onClick either
 * opens a lower settings fragment through onItemUpdated or delegates to the host activity's
 * SettingActionListener. Logout runs through ConfirmDialogFragment, which calls
 * unregisterAllDevices; that method's callback clears session, device and download state and
 * restarts at InitializeActivity.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.ui.utility.AlertDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.DialogFragmentBase;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.dokodemodiga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 *
 *  設定トップメニュー
 *
 * @note 設定メニュートップ画面
 */
public class SettingTopFragment extends BaseFragment implements View.OnClickListener, MessageDialogFragment.ButtonClickListener {
    /**
     * Handed to ConfirmDialogFragment.setOwner in onClick so the logout dialog can reach
     * loadingDialog and unregisterAllDevices through its weak reference.
     */
    private SettingTopFragment self = this;
    /** アクションリスナー.  */
    private SettingActionListener actionListener = null;

    /**
     * Assigned only in onCreateView once past its early returns; onDestroyView null-checks it
     * because those returns leave it unset.
     */
    private ForDigaApplication application = null;

    /**
     * Singletons fetched in onCreateView for the logout sequence: requestManager deletes pairings
     * and clears the session, taskManager cancels and resets downloads, and downloadManager clears
     * stored downloads.
     */
    private RequestManager requestManager = null;
    private DownloadTaskManager taskManager = null;
    private DownloadManager downloadManager = null;

    /** クリック時刻.  */
    private long lastClickTime = 0;
    /** 初期化フラグ.  */
    boolean initialized = true;
    /** 未対応機能. */
    private FrameLayout unsupportedLayout = null;
    /** 未対応機能(メッセージ用). */
    private TextView unsupportedMessage = null;
    /** 表示完了フラグ.  */
    private boolean viewReady = false;

    /**
     * Shown by ConfirmDialogFragment when OK is pressed, and dismissed in the deletePairings error
     * callback whatever reason it reports.
     */
    private LoadingDialog loadingDialog = null;
    /** バーの戻るボタン. (必要な場合のみ) */
    private boolean backKeyVisible = false;
    /** 確認ダイアログ. */
    ConfirmDialogFragment confirmDialog;

    /** ユーザステータス. */
    RelativeLayout userStatusLayout = null;
    /** アカウント. */
    RelativeLayout accountLayout = null;
    /** ログイン/ログアウト. */
    RelativeLayout loginLogoutLayout = null;
    /** 機器登録/解除. */
    RelativeLayout deviceRegisterLayout = null;
    /** キャスト・スマートフォン. */
    RelativeLayout castSettingLayout = null;
    /** データ通信. */
    RelativeLayout datacommSettingLayout = null;
    /** 機器通知設定. */
    RelativeLayout changePushSettingLayout = null;
    /** HDD残量. */
    RelativeLayout hddRemainSettingLayout = null;
    /** EPG設定. */
    RelativeLayout epgSettingLayout = null;
    /** 録画設定. */
    RelativeLayout recSettingLayout = null;
    /** 音楽. */
    RelativeLayout musicSettingLayout = null;
    /** 写真. */
    RelativeLayout photoSettingLayout = null;
    /** スマートスピーカー. */
    RelativeLayout vpaSettingLayout = null;
    /** ご利用上の注意. */
    RelativeLayout helpEulaLayout = null;
    /** P2P通信確認. */
    RelativeLayout helpP2pLayout = null;
    /** 取扱説明書. */
    RelativeLayout helpManualLayout = null;
    /** お知らせ. */
    RelativeLayout helpInfoLayout = null;

    /** 設定項目. */
    private int[] settingIds = {
            R.id.kiki_setting_img,
            R.id.kiki_setting_text,
            R.id.cast_setting_img,
            R.id.cast_setting_text,
            R.id.datacomm_setting_img,
            R.id.datacomm_setting_text,
            R.id.push_setting_img,
            R.id.push_setting_text,
            R.id.hdd_remain_setting_img,
            R.id.hdd_remain_setting_text,
            R.id.epg_setting_img,
            R.id.epg_setting_text,
            R.id.music_setting_img,
            R.id.music_setting_text,
            R.id.photo_setting_img,
            R.id.photo_setting_text,
            R.id.smartspk_setting_img,
            R.id.smartspk_setting_text,
            R.id.info,
            R.id.help_p2p_text};

    /**  ログイン/ログアウト. */
    TextView loginLogoutText;
    /**  ユーザID. */
    TextView userIdText;

    /**
     * Registered with the application in onCreateView and removed in onDestroyView; on each change
     * it re-evaluates the new-mark visibility on the UI thread.
     */
    private ForDigaApplication.ChangeListener appChangeListener = null;
    /** 新着情報. */
    TextView markNewView;

    /**
     * Filled by unregisterAllDevices with the registered devices and read again by its
     * asynchronous callback to remove them from history, so it has to hold that list until the
     * callback runs.
     */
    private ArrayList<DeviceSettings> selectedDevices = new ArrayList<>();

    /**
     * プライベートモードメッセージを表示.
     */
    private void showPrivateModeMessage() {
        // actionListener is the host activity cast in onAttach, so this null check covers calls
        // made before attachment.
        if (actionListener != null) {
            // 「プライベートモード」メッセージを表示
            actionListener.showPrivateModeAlert();
        }
    }

    /**
     *  未対応機能の画面を表示する.
     *
     * @param [in] viewMain viewMain
     */
    private void showUnsupported(View viewMain) {
        // Reached from onCreateView only when the footer function is 4 but initialized is false;
        // the normal menu rows are then left without listeners.
        unsupportedLayout = (FrameLayout) viewMain.findViewById(R.id.unsupported_function);
        unsupportedMessage = (TextView) viewMain.findViewById(R.id.unsupported_function_message);
        setHtmlText(unsupportedMessage, R.string.function_title_setting);
        unsupportedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * ユーザIDの表示を更新.
     *
     */
    private void updateUserId() {
        // A null username is treated as no logged-in user and shown with the nologin string.
        String id = AppPreferences.getCpUsername();
        if (id == null) {
            userIdText.setText(R.string.nologin);
        } else {
            userIdText.setText(id);
        }
    }
    /**
     * 各種設定のenabled状態を更新.
     *
     */
    private void updateSettingEnabled() {
        // Non-login-type users get the EPG, recording, cast, music and smart-speaker rows enabled.
        // The HDD-remaining row is enabled only through the early return, when some history device
        // is both registered and supports the HDD check. For example, with history [unregistered
        // A, registered B supporting HDD], the loop skips A, stops at B and returns. All other
        // paths fall through and disable that row.
        if (!AppPreferences.isLoginType()) {
            epgSettingLayout.setEnabled(true);
            recSettingLayout.setEnabled(true);
            castSettingLayout.setEnabled(true);
            musicSettingLayout.setEnabled(true);
            vpaSettingLayout.setEnabled(true);
            boolean  hasSupportDevice = false;
            ArrayList<DeviceSettings> deviceList = DeviceHistory.getHistoryList();
            // The null check sits in the loop condition, so a null history behaves like an empty
            // one and leaves hasSupportDevice false.
            for (int i = 0; deviceList != null && i < deviceList.size(); i++) {
                DeviceSettings selectedDevice = deviceList.get(i);
                if (selectedDevice.isRegistered() && selectedDevice.supportsHddRemain()) {
                    hasSupportDevice = true;
                    break;
                }

            }
            if (hasSupportDevice) {
                hddRemainSettingLayout.setEnabled(true);
                return;
            }
        } else {
            epgSettingLayout.setEnabled(false);
            recSettingLayout.setEnabled(false);
            castSettingLayout.setEnabled(false);
            musicSettingLayout.setEnabled(false);
            vpaSettingLayout.setEnabled(false);
        }
        // Shared tail for login type and for no qualifying device; in both cases the HDD-remaining
        // row ends disabled.
        hddRemainSettingLayout.setEnabled(false);

    }

    /**
     * バー表示を変更.
     *
     */
    public void updateActionBar() {
        Listener listener = null;
        // Only a MainActivity host gets bar changes; listener is the field inherited from the base
        // class, not declared here.
        if (getActivity() instanceof MainActivity) {
            listener = this.listener;
            // With backKeyVisible set through setSettingsShown, the back key shows and the footer
            // hides while the title is left unchanged; otherwise the settings title shows and the
            // back key hides.
            if (backKeyVisible) {
                listener.setElementVisible(ViewElement.VIEW_MAIN_BACKKEY_ELEMENT, true);
                this.listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
            } else {
                showTitle(getString(R.string.function_title_setting));
                listener.setElementVisible(ViewElement.VIEW_MAIN_BACKKEY_ELEMENT, false);
            }
            // Search, crawling, cast and submenu elements are hidden in both branches.
            listener.setElementVisible(ViewElement.VIEW_MAIN_SEARCH_ELEMENT, false);
            listener.setElementVisible(ViewElement.VIEW_MAIN_CRAWLING_ELEMENT, false);
            listener.setElementVisible(ViewElement.VIEW_MAIN_CAST_ELEMENT, false);
            listener.setElementVisible(ViewElement.VIEW_MAIN_SUBMENU_ELEMENT, false);
        }
    }

    private void showDeletePairingDialog() {
        // Error dialog for a failed pairing deletion: no title, a single OK button marked as
        // recommended, with this fragment as target so onDialogButton receives the press.
        MessageDialogFragment deleteLocalPairingDialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, null);
        args.putSerializable(MessageDialogFragment.messageKey, this.getString(R.string.error_message_delete_pairing))   ;
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.typeKey,  1);
        args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
        deleteLocalPairingDialog.setArguments(args);
        deleteLocalPairingDialog.setTargetFragment(this, 0);
        deleteLocalPairingDialog.show(getFragmentManager(), "dialog_error");
    }

    @Override
    public void onDialogButton(final String tag, android.app.Dialog dialog, int buttonType, Object param) {
        // Every button of the pairing-deletion error dialog only dismisses it; the tag, button
        // type and param are ignored.
        dialog.dismiss();
    }

    public void setSettingsShown(boolean visibility) {
        // Read by updateActionBar, which onStart and setUserVisibleHint call, so the value has to
        // be set before either of those runs for the bar to reflect it.
        this.backKeyVisible = visibility;
    }

    /**
     * 登録済み機器の登録を解除してログアウトする.
     */
    public void unregisterAllDevices() {
        // Collects every registered device into selectedDevices and its DLNA UDN into the request
        // list, then asks requestManager to delete those pairings in one call.
        final ArrayList<DeviceSettings> deviceList = DeviceHistory.getHistoryList();
        final ArrayList<String> unregisteredDlnaDeviceUdnList = new ArrayList<>();
        selectedDevices.clear();
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).isRegistered()) {
                selectedDevices.add(deviceList.get(i));
                final String dlnaDeviceUdn = deviceList.get(i).dlnaDevice.getUdn();
                unregisteredDlnaDeviceUdnList.add(dlnaDeviceUdn);
            }
        }
        // Only an error callback is supplied, and it dismisses the loading dialog in every case.
        // Reason 1 hands the full logout cleanup to taskManager.cancelAllAndRun after cancelling
        // download tasks. Any other reason only shows the error dialog and leaves session and
        // history untouched.
        requestManager.deletePairings(new RequestManager.ErrorCallback() {
            @Override
            public void onOperationError(final int reason, final String deviceName, final String message) {
                loadingDialog.dismiss();

                if (reason == 1) {
                    taskManager.cancelAllAndRun(false, new Runnable() {
                        @Override
                        public void run() {

                            // Cleanup order: reset the transaction monitor, clear the login
                            // session, reset analytics to the default category, remove the
                            // collected devices from history, clear downloads, then clear the
                            // server session.
                            TransactionMonitor.getInstance().reset();

                            AppPreferences.clearLoginSession();
                            AnalyticsTracker.getInstance().trackDefaultCategory();

                            //  端末情報クリア
                            for (int i = 0; i < selectedDevices.size(); i++) {
                                DeviceHistory.removeDevice(selectedDevices.get(i));
                            }
                            //  ダウンロード履歴クリア
                            taskManager.resetDownloads();
                            downloadManager.clearAll();

                            requestManager.clearSession(new RequestManager.DetailCallback() {
                                @Override
                                public void onOperationResult(int result, String displayMessage, String reason1, String reason2) {
                                }
                            });
                            // Checked after the removals, so it reports no login to analytics only
                            // when no selected device remains.
                            if (DeviceHistory.getSelectedDevice() == null) {
                                AnalyticsTracker.getInstance().trackNoLogin();
                            }
                            //  初期画面に遷移
                            Intent intent = new Intent(getActivity(), InitializeActivity.class);
                            // The host activity is finished so the app restarts from
                            // InitializeActivity with no earlier screen to return to.
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                } else {
                    showDeletePairingDialog();
                }
            }
        }, unregisteredDlnaDeviceUdnList, null);
    }

    @Override
    public void goBack() {
        super.goBack();
    }

    @Override
    public void onLeave() {
        // Resumes polling through the base class when this screen is left.
        super.onLeave();
        resumePolling();

    }

    @Override
    public void onAttach(Activity activity) {
        // The hosting activity has to implement SettingActionListener; otherwise this cast throws
        // ClassCastException.
        super.onAttach(activity);
        // リスナの取得
        actionListener = (SettingActionListener) activity;
    }

    @Override
    public void onClick(View view) {
        // Taps on this menu are ignored while a lower-level settings screen or the P2P check
        // screen is the current fragment.
        Fragment f = getCurrentFragment();
        if (f instanceof EpgSettingFragment
                || f instanceof RecordSettingFragment
                || f instanceof DataCommSettingFragment
                || f instanceof PushSettingFragment
                || f instanceof InformationFragment
                || f instanceof EulaFragment) {
            // 下位層でボタン押下された場合は無視
            return;
        } else if (f instanceof P2pCheckTopFragment) {
            return;
        }
        //メニューの連打をできないようにする
        if (!isDebounceElapsed(lastClickTime)) {
            return;
        }
        // Only accepted taps refresh the timestamp, so the debounce window always runs from the
        // last tap that was handled.
        lastClickTime = System.currentTimeMillis();

        // Viewの種別に応じて表示遷移
        int id = view.getId();
        BaseFragment tempFragment = null;
        // Most rows show the private-mode alert instead of acting while the application is paused;
        // recording settings, EULA and manual stay reachable. Rows that open a fragment break out
        // to onItemUpdated, and the others return after delegating. The account row has a listener
        // but falls to default and does nothing.
        switch (id) {
            case R.id.device_register:
                if (application.isPaused()) {
                    showPrivateModeMessage();
                    return;
                }
                actionListener.openPairing(1);
                return;
            case R.id.login_logout:
                if (application.isPaused()) {
                    showPrivateModeMessage();
                    return;
                }
                // Login-type users go to LoginActivity and this activity finishes; logged-in users
                // get the confirm dialog, whose OK starts unregisterAllDevices.
                if (AppPreferences.isLoginType()) {
                    //  ログイン
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    //  ログアウトダイアログを表示
                    confirmDialog.setTitle(getString(R.string.confirm));
                    confirmDialog.setMessage(getString(R.string.logout_message));
                    confirmDialog.setPositiveLabel(getString(R.string.ok));
                    confirmDialog.setNegativeLabel(getString(R.string.cancel));
                    // The owner is kept weakly by the dialog, which needs it to show loadingDialog
                    // and start the unregistration.
                    confirmDialog.setOwner(self);
                    confirmDialog.show(getFragmentManager(), null);
                }
                return;

            case R.id.cast_setting:
                if (application.isPaused()) {
                    showPrivateModeMessage();
                    return;
                }
                tempFragment = new CastSettingFragment();
                break;
            case R.id.hdd_remain_setting:
                if (application.isPaused()) {
                    showPrivateModeMessage();
                    return;
                }
                actionListener.showCheckHddRemain();
                return;
            case R.id.vpa_setting:
                if (application.isPaused()) {
                    showPrivateModeMessage();
                    return;
                }
                tempFragment = new VpaSettingFragment();
                break;
            case R.id.datacomm_setting:
                if (application.isPaused()) {
                    showPrivateModeMessage();
                    return;
                }
                tempFragment = new DataCommSettingFragment();
                break;
            case R.id.change_push_setting:
                if (application.isPaused()) {
                    showPrivateModeMessage();
                    return;
                }
                tempFragment = new PushSettingFragment();
                break;
            case R.id.epg_setting:
                if (application.isPaused()) {
                    showPrivateModeMessage();
                    return;
                }
                tempFragment = new EpgSettingFragment();
                break;
            case R.id.rec_setting:
                tempFragment = new RecordSettingFragment();
                break;
            case R.id.music_setting:
                if (application.isPaused()) {
                    showPrivateModeMessage();
                    return;
                }
                tempFragment = new MusicSettingFragment();
                break;
            case R.id.photo_setting:
                if (application.isPaused()) {
                    showPrivateModeMessage();
                    return;
                }
                tempFragment = new PhotoSettingFragment();
                break;
            case R.id.help_eula:
                tempFragment = new EulaFragment();
                break;
            case R.id.help_p2p:
                if (application.isPaused()) {
                    showPrivateModeMessage();
                    return;
                }
                actionListener.onStepOneRequested();
                return;
            case R.id.help_manual:
                // Opens the manual page with an ACTION_VIEW intent, with no private-mode check.
                Uri uri = Uri.parse("https://manual.example/support/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return;
            case R.id.help_info:
                if (application.isPaused()) {
                    showPrivateModeMessage();
                    return;
                }
                tempFragment = new InformationTabsFragment();
                break;
            // Ids without a case, including the account row, are ignored.
            default:
                return;
        }

        // コンテンツ表示
        onItemUpdated(tempFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the root's layout params come from the container only once
        // it is attached.
        View viewMain = inflater.inflate(R.layout.fragment_setting_top, null);

        // Everything below runs only when the last footer function is 4; otherwise the bare layout
        // is returned with no listeners, managers or viewReady, and onStart then returns early.
        // With initialized false, the unsupported message is shown instead.
        if (AppPreferences.getLastFooterFunction() != 4) {
            return viewMain;
        } else if (!initialized) {
            // 未対応機能の画面を表示する.
            showUnsupported(viewMain);
            return viewMain;
        }
        application = ForDigaApplication.getInstance();
        confirmDialog = new ConfirmDialogFragment();
        loadingDialog = new LoadingDialog(getActivity());
        requestManager = RequestManager.getInstance();
        taskManager = DownloadTaskManager.getInstance();
        downloadManager = DownloadManager.getInstance();
        // Tablets follow the user's rotation, and phones are locked to portrait.
        if (application.isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // ユーザステータス
        userStatusLayout = (RelativeLayout) viewMain.findViewById(R.id.user_status);
        TextView userStatusTxt = (TextView) viewMain.findViewById(R.id.user_status_txt);

        SpannableStringBuilder userStatusTxtStr = new SpannableStringBuilder();
        String memberKbn = AppPreferences.getMemberKbn();
        String[] memberKbnValues = getResources().getStringArray(R.array.member_kbn_value);
        String[] memberKbnLabels = getResources().getStringArray(R.array.member_kbn_label);
        // Finds the label at the same index as the stored member code in the paired value array;
        // no match leaves the text empty.
        for (int i = 0; i < memberKbnValues.length; i++) {
            if (memberKbn.equals(memberKbnValues[i])) {
                userStatusTxtStr.append(memberKbnLabels[i]);
                break;
            }
        }
        // A label with exactly one space is split into two lines, and the second part is drawn at
        // 70% size. For example, "Gold Member" becomes "Gold" then a smaller "Member". Labels with
        // no space or with two or more spaces stay as they are.
        String[] subStr = userStatusTxtStr.toString().split(" ");
        if (subStr.length == 2) {
            userStatusTxtStr = new SpannableStringBuilder();
            userStatusTxtStr.append(subStr[0] + "\n");
            int point = userStatusTxtStr.length();
            userStatusTxtStr.append(subStr[1]);
            userStatusTxtStr.setSpan(new RelativeSizeSpan(0.7f), point, userStatusTxtStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        userStatusTxt.setText(userStatusTxtStr);

        TextView userStatusJumpLinkText = (TextView) viewMain.findViewById(R.id.user_status_jump_link_text);
        // The string resource takes the anchor open and close tags as format arguments. Newlines
        // become <BR> before HTML parsing, and LinkMovementMethod makes the link tappable in
        // white.
        String htmlStr = getString(R.string.user_status_jump_link, String.format("<a href=%s>", UrlConstants.getDimoraExplainUrl()), "</a>");
        htmlStr = htmlStr.replace("\n", "<BR>");
        Spanned html = AppUtils.fromHtml(htmlStr);
        userStatusJumpLinkText.setMovementMethod(LinkMovementMethod.getInstance());
        userStatusJumpLinkText.setText(html);
        userStatusJumpLinkText.setLinkTextColor(Color.WHITE);

        accountLayout = (RelativeLayout) viewMain.findViewById(R.id.account);
        accountLayout.setOnClickListener(this);

        loginLogoutLayout = (RelativeLayout) viewMain.findViewById(R.id.login_logout);
        loginLogoutLayout.setOnClickListener(this);

        deviceRegisterLayout = (RelativeLayout) viewMain.findViewById(R.id.device_register);
        deviceRegisterLayout.setOnClickListener(this);

        castSettingLayout = (RelativeLayout) viewMain.findViewById(R.id.cast_setting);
        castSettingLayout.setOnClickListener(this);

        datacommSettingLayout = (RelativeLayout) viewMain.findViewById(R.id.datacomm_setting);
        datacommSettingLayout.setOnClickListener(this);

        changePushSettingLayout = (RelativeLayout) viewMain.findViewById(R.id.change_push_setting);
        changePushSettingLayout.setOnClickListener(this);

        hddRemainSettingLayout = (RelativeLayout) viewMain.findViewById(R.id.hdd_remain_setting);
        hddRemainSettingLayout.setOnClickListener(this);

        epgSettingLayout = (RelativeLayout) viewMain.findViewById(R.id.epg_setting);
        epgSettingLayout.setOnClickListener(this);

        recSettingLayout = (RelativeLayout) viewMain.findViewById(R.id.rec_setting);
        recSettingLayout.setOnClickListener(this);

        musicSettingLayout = (RelativeLayout) viewMain.findViewById(R.id.music_setting);
        musicSettingLayout.setOnClickListener(this);

        photoSettingLayout = (RelativeLayout) viewMain.findViewById(R.id.photo_setting);
        photoSettingLayout.setOnClickListener(this);

        vpaSettingLayout = (RelativeLayout) viewMain.findViewById(R.id.vpa_setting);
        vpaSettingLayout.setOnClickListener(this);

        helpEulaLayout = (RelativeLayout) viewMain.findViewById(R.id.help_eula);
        helpEulaLayout.setOnClickListener(this);

        helpP2pLayout = (RelativeLayout) viewMain.findViewById(R.id.help_p2p);
        helpP2pLayout.setOnClickListener(this);

        helpManualLayout = (RelativeLayout) viewMain.findViewById(R.id.help_manual);
        helpManualLayout.setOnClickListener(this);

        helpInfoLayout = (RelativeLayout) viewMain.findViewById(R.id.help_info);
        helpInfoLayout.setOnClickListener(this);

        loginLogoutText = (TextView) viewMain.findViewById(R.id.login_logout_text);
        userIdText = (TextView) viewMain.findViewById(R.id.userid);

        // Posts to the UI thread because the handler changes view visibility; it applies the same
        // auto-play or tablet-layout rule as the initial check below.
        appChangeListener = new ForDigaApplication.ChangeListener() {
            @Override
            public void onChanged() {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        //  新着マークの表示を更新する
                        if (application.isAutoPlayEnabled() || application.isTabletLayout()) {
                            markNewView.setVisibility(View.VISIBLE);
                        } else {
                            markNewView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        };
        application.addListener(appChangeListener);

        markNewView = (TextView) viewMain.findViewById(R.id.mark_new);
        // The new mark shows when auto-play is enabled or the tablet layout applies, and hides
        // otherwise.
        if (application.isAutoPlayEnabled() || application.isTabletLayout()) {
            markNewView.setVisibility(View.VISIBLE);
        } else {
            markNewView.setVisibility(View.GONE);
        }


        // Login-type users see the login label and no status or account rows; otherwise the logout
        // label, the username and the status row are shown.
        if (AppPreferences.isLoginType()) {
            loginLogoutText.setText(R.string.login);
            userStatusLayout.setVisibility(View.GONE);
            accountLayout.setVisibility(View.GONE);
        } else {
            loginLogoutText.setText(R.string.logout);
            updateUserId();
            userStatusLayout.setVisibility(View.VISIBLE);
        }
        //  プライベートモード中は各ビューの表示状態を変更する
        if (ForDigaApplication.getInstance().isPaused()) {
            // In private mode the status and login rows hide, and each icon and text child listed
            // in settingIds is disabled on its own. duplicateParentState is turned off first so
            // these children keep their own disabled state rather than following the parent row.
            userStatusLayout.setVisibility(View.GONE);
            loginLogoutLayout.setVisibility(View.GONE);
            //  設定項目を無効化する
            for (int i = 0; i < settingIds.length; i++) {
                View childView = viewMain.findViewById(settingIds[i]);
                // Ids in settingIds that are not present in this layout are skipped.
                if (null != childView) {
                    childView.setDuplicateParentStateEnabled(false);
                    childView.setEnabled(false);
                }
            }
        } else {
            if (!AppPreferences.isLoginType()) {
                userStatusLayout.setVisibility(View.VISIBLE);
            }
            loginLogoutLayout.setVisibility(View.VISIBLE);
        }

        //  未ログインかつ非対応の場合、設定項目を非表示にする
        if (AppPreferences.isLoginType() && !((ForDigaApplication) getActivity().getApplication()).supportsJellyBean()) {
            ((LinearLayout) viewMain.findViewById(R.id.setting)).setVisibility(View.GONE);
        }

        // Runs after the visibility setup so row enablement reflects the current login type and
        // device history.
        updateSettingEnabled();

        // viewReady gates onStart and setUserVisibleHint, which otherwise would touch views that
        // were never found.
        viewReady = true;

        // Polling is keyed by this class's simple name.
        startPolling(getClass().getSimpleName());

        DeviceSettings currentDevice = DeviceHistory.getSelectedDevice();
        // Silent mode is turned on only when a device is selected and that device asks for it.
        if (currentDevice != null && currentDevice.needsSilentMode()) {
            setSilentMode(true);
        }

        // Polling is scheduled only if the fragment is already visible; otherwise
        // setUserVisibleHint handles it later.
        if (getUserVisibleHint()) {
            schedulePolling();
        }
        return viewMain;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (application != null) {
            // Unregisters the change listener so the application stops calling back into a
            // destroyed view; viewReady is then cleared to block view updates.
            application.removeListener(appChangeListener);
        }
        viewReady = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Polling state is reset once the fragment leaves its activity.
        resetPolling();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Same guard as onCreateView, plus a check that the views were built. Past it the views are known to be set up.
        if (AppPreferences.getLastFooterFunction() != 4 || !viewReady) {
            return;
        }
        // The bar is updated only when this tab is the visible one.
        if (getUserVisibleHint()) {
            updateActionBar();
        }
        // The login label and user id are refreshed on every start, since login state can change
        // while the fragment is stopped; here the stored username is shown directly.
        if (AppPreferences.isLoginType()) {
            loginLogoutText.setText(R.string.login);
            userIdText.setText("");
        } else {
            loginLogoutText.setText(R.string.logout);
            String id = AppPreferences.getCpUsername();
            userIdText.setText(id);
        }
        updateSettingEnabled();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When made visible before the view is built, MainActivity.refreshTabs runs 100 ms later,
        // skipped if by then the fragment has lost its activity or been detached.
        if (isVisibleToUser && !viewReady) {
            final Activity activity = getActivity();
            if (activity instanceof MainActivity) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || isDetached()) {
                            return;
                        }
                        ((MainActivity) activity).refreshTabs();
                    }
                }, 100);
            }
        }

        super.setUserVisibleHint(isVisibleToUser);

        // Action-bar updates need the views, so they wait for viewReady.
        if (isVisibleToUser && viewReady) {
            updateActionBar();
        }

        // Becoming visible resumes polling only if it is already active; becoming hidden always
        // cancels it.
        if (isVisibleToUser) {
            if (isPollingActive()) {
                resumePolling();
            }
        } else {
            cancelPolling();
        }
    }

    /**
     * Implemented by the host activity, which onAttach casts to this type; onClick routes the P2P
     * check, the private-mode alert, pairing with argument 1 and the HDD check through it.
     */
    public interface SettingActionListener {
        void onStepOneRequested();
        void showPrivateModeAlert();
        void openPairing(int pairingFrom);
        void showCheckHddRemain();
    }

    /**
     *  確認ダイアログ.
     */
    public static class ConfirmDialogFragment extends AlertDialogFragment {
        /** オーナー(弱参照).  */
        private WeakReference<SettingTopFragment> owner = null;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public void onDialogButton(int id, DialogFragmentBase dialog, String tag) {
            // OK shows the owner's loading dialog, starts unregisterAllDevices and dismisses;
            // Cancel only dismisses; any other button id returns and leaves the dialog open.
            if (DialogInterface.BUTTON_POSITIVE == id) {

                //  登録解除実行中、ローディングダイアログを表示する
                owner.get().loadingDialog.show();

                //  ログアウト要求を実施する.
                owner.get().unregisterAllDevices();
            } else if (DialogInterface.BUTTON_NEGATIVE != id) {
                return;
            }
            dismiss();
        }

        /**
         * オーナーの設定
         *
         * @param fragment オーナー
         */
        public void setOwner(SettingTopFragment fragment) {
            // Held weakly so the dialog does not keep the settings fragment alive.
            owner = new WeakReference<>(fragment);
        }
    }
}
