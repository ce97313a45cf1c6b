/*
 * Shows and edits the settings of one paired device, using the home layout when the
 * "pairing_type_tag" argument is "0" and the remote layout otherwise. The device is looked up in
 * DeviceHistory from the fragment arguments. onCreateView builds the views and starts a background
 * capability fetch; when the fetch succeeds, the UI thread reveals the encryption choices. Every
 * choice (nickname, encryption, home and internet quality, renderer) changes the same shared
 * device object and is recorded through DeviceHistory. The host must implement DetailListener,
 * which is called after nickname saves and renderer choices. Nickname edits must pass an MS932
 * byte limit and a Shift-JIS character whitelist before they are saved.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.RecordParser;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.dokodemodiga.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own click and touch listener: onClick dispatches by view id, and onTouch
 * only dims the back button while it is pressed.
 */
public class PairingDeviceDetailFragment extends ListenableFragment implements View.OnClickListener, View.OnTouchListener {
    private final static String TAG = "ca";
    private ForDigaApplication application = null;
    private LinearLayout encryptionSettingHomeLayout;         // 暗号化設定(ホーム)の設定エリア
    private LinearLayout doEncryptionHome;                    // 暗号化する(ホーム)
    private LinearLayout doNotEncryptionHome;                 // 暗号化しない(ホーム)
    private ImageView doEncryptionHomeCheck;                  // 暗号化する(ホーム)用チェックマーク
    private ImageView doNotEncryptionHomeCheck;               // 暗号化しない(ホーム)用チェックマーク
    private LinearLayout remoteEncryptionLayout;              // 暗号化設定(リモート)の設定エリア
    private LinearLayout doEncryptionRemoteButton;            // 暗号化する(リモート)ボタン
    private LinearLayout doNotEncryptionRemoteButton;         // 暗号化しない(リモート)ボタン
    private ImageView doEncryptionRemoteCheck;                // 暗号化する(リモート)用チェックマーク
    private ImageView doNotEncryptionRemoteCheck;             // 暗号化しない(リモート)用チェックマーク
    private TextView friendlyNameRemote;                      // フレンドリ名表示領域(リモート)
    private TextView deviceNameHome;                          // デバイス名表示領域(ホーム)
    private TextView friendlyNameHome;                        // フレンドリ名表示領域(ホーム)
    private TextView pictureQualityHomeDescription;           // 画質設定 解説文(ホーム)
    private TextView pictureQualityInetDescription;           // 画質設定 解説文(インターネット)
    private ImageView backImage;                              // 戻るボタン
    private EditText editNameField;                           // 編集ダイアログ内の入力ボックス
    private QualityAdapter homeQualityAdapter;                // 画質(ホーム)のリストデータの管理クラス
    private RecyclerView homeQualityList;                     // 画質(ホーム)のリスト
    private QualityAdapter inetQualityAdapter;                // 画質(インターネット)のリストデータの管理クラス
    private RecyclerView inetQualityList;                     // 画質(インターネット)のリスト
    /**
     * Edited names must encode to fewer than this many MS932 bytes, so 510 bytes is the longest
     * name fitsByteLimit accepts.
     */
    private static int MAX_NAME_BYTES = 511;
    /**
     * containsOnlyValidChars sets this to the number of characters accepted before it stopped. The
     * OK handler shows that value plus one as the 1-based position of the rejected character.
     */
    private int convertedNameLength = 0;                      // 入力文字の長さ
    private AlertDialog editNameDialog;                       // 名前編集ダイアログ
    private ImageView notSettingRendererCheck;                // 連携機器として設定しない用チェックマーク
    private ImageView settingRendererCheck;                   // 連携機器として設定する用チェックマーク
    private LinearLayout notSettingRenderer;                  // 連携機器として設定しない
    private LinearLayout settingRenderer;                     // 連携機器として設定する
    /**
     * Read from the container in onCreateView; onCreateAnimator uses it as the off-screen x offset
     * for the slide.
     */
    private int slideWidth = 0;                               // スライドの幅
    private Activity activity = null;                         // Activityオブジェクト
    private DetailListener listener;                          // リスナ
    /**
     * Written on the worker thread in checkDeviceStatus and read inside that method's
     * runOnUiThread callback.
     */
    private boolean isLoaded = false;                         // DigaのSetings情報取得 true:成功 false:失敗

    private JsonParams selectedDevice = null;

    private String pairingType;                        // 各ペアリング画面の表示をするタイプ(0:ホーム、1:リモート)
    private String referRemoteId;                      // リモートのデバイス参照文字列
    private String referHomeId;                        // ホームのデバイス参照文字列

    private DeviceSettings device;                     // 前画面から送られたデバイス情報
    /**
     * Only ever assigned the same object as device, so writes through it also change device.
     */
    private DeviceSettings changedDevice;              // 変更したデバイス情報

    /**
     * The singleton obtained in onAttach; checkDeviceStatus calls it from a background thread.
     */
    private RequestManager requestManager;
    private DeviceSettings renderingDevice;            // 連携機器として設定されているデバイス
    private FrameLayout loadingView = null;            // ローディング画像
    /**
     * Kept so the delayed UI callback in checkDeviceStatus can find the encryption views after
     * onCreateView has returned.
     */
    private View rootView;


    /**
     * The host activity must implement this, or onAttach throws. onSettingsChanged is called after
     * a nickname save and after either renderer choice.
     */
    public interface DetailListener {
        void onSettingsChanged();
    }

    /** 編集ダイアログを表示する。 */
    private void showEditNameDialog() {
        LinearLayout layout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.view_edit_device_name, null);
        editNameField = (EditText)layout.findViewById(R.id.editarea);
        // The field is filled before the watcher is added, so this initial setText does not reach
        // afterTextChanged while editNameDialog is not yet created. As a result the OK button
        // starts enabled whatever the text is.
        editNameField.setText(friendlyNameRemote.getText().toString());
        final TextView errorView = (TextView)layout.findViewById(R.id.edit_devicname_error_message);
        editNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables OK only while the field is non-empty. The watcher reaches the button
                // through the editNameDialog field, so it relies on that field holding the open
                // dialog.
                if (s.length() > 0) {
                    editNameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    editNameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        TextView titleView = new TextView(getActivity());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setText(getString(R.string.edit_name_dialog_title));
        // Runs only when the positive button's own listener calls it below. A failed check returns
        // early, which leaves the dialog open with the error shown.
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String txt = editNameField.getText().toString();

                        // The byte size is checked first. For example, 300 double-byte characters
                        // encode to 600 MS932 bytes and fail here before any character check runs.
                        if (!fitsByteLimit(txt)) {
                            errorView.setText(R.string.edit_title_over_limit);
                            errorView.setVisibility(View.VISIBLE);
                            return;
                        }

                        // Any exception from the check counts as invalid, including the one
                        // charAt(0) throws on empty text.
                        boolean containsOnlyValidChars = false;
                        try {
                            containsOnlyValidChars = containsOnlyValidChars(txt);
                        } catch(Exception e) {
                            // noop
                        }
                        if (!containsOnlyValidChars) {
                            // convertedNameLength counts the characters accepted before the
                            // failure, so adding one gives a 1-based position. For "ab" followed
                            // by a control character, 2 characters pass and the message reports
                            // position 3.
                            String msg = getString(R.string.edit_title_containing_irregular_character, String.valueOf(convertedNameLength+1));
                            errorView.setText(msg);
                            errorView.setVisibility(View.VISIBLE);
                            return;
                        }
                        errorView.setVisibility(View.GONE);
                        // The displayed name and the saved nickname change only after both checks
                        // pass.
                        friendlyNameRemote.setText(editNameField.getText().toString());
                        DeviceSettings device = PairingDeviceDetailFragment.this.device;
                        device.setNickname(txt);
                        DeviceHistory.recordDevice(device);

                        listener.onSettingsChanged();

                        dialog.dismiss();
                        // Clearing the field marks that no edit dialog is open; the cancel path
                        // does the same.
                        editNameDialog = null;
                    }
                };
        // The dialog is non-cancelable, so only OK with valid text or Cancel closes it. The
        // positive button gets a null listener here because a listener set through the builder
        // would dismiss the dialog on every click, even with invalid input.
        editNameDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setCustomTitle(titleView)
                .setView(layout)
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        editNameDialog = null;
                    }
                })
                .create();
        // getButton returns the button only after show(), so the real OK handler has to be
        // attached after this call.
        editNameDialog.show();
        // Captured in a final local so the lambda can pass this dialog even after the field has
        // been set to null.
        final AlertDialog shownDialog = editNameDialog;
        editNameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                v -> okListener.onClick(shownDialog, DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * DIGAの設定情報を取得し、取得できた場合は暗号化設定を表示する
     */
    private void checkDeviceStatus() {
        // Shown before the worker starts and hidden in the UI callback. If the fragment is
        // detached first, that callback is skipped.
        loadingView.setVisibility(View.VISIBLE);

        // The capability fetch runs off the UI thread; only its outcome is passed back through
        // runOnUiThread.
        new Thread(() -> {
            RecordParser.ParseResult ret = requestManager.fetchCapListing();
            // A null result, or any status other than "OK", counts as a failure, and then no
            // encryption section is shown.
            if (ret != null && ret.status.equals("OK")) {
                isLoaded = true;
            } else {
                isLoaded = false;
            }

            // getActivity() returns null once the fragment is detached, so there is no activity to
            // post to and the result is dropped.
            Activity hostActivity = getActivity();
            if (hostActivity == null) {
                return;
            }
            hostActivity.runOnUiThread(() -> {
                if (isLoaded) {
                    // After a successful fetch, home devices always get the encryption setup;
                    // remote devices get it only while their pairing is pending.
                    if (pairingType.equals("0")) {
                        setupHomeEncryption(rootView);
                    } else if (pairingType.equals("1")) {
                        if (device.isPairingPending()) {
                            setupRemoteEncryption(rootView);
                        }
                    }
                }
                loadingView.setVisibility(View.GONE);
            });
        }).start();
    }

    /**
     *  ホーム用暗号化セットアップ
     */
    private void setupHomeEncryption(View rootView) {
        // Does nothing unless the application's stored details for this device report encryption
        // support; in that case the views stay as inflated.
        if (application.getDeviceDetails(device.getDeviceIdentifier()).isEncryptionSupported()) {
            // 暗号化設定(ホーム)
            encryptionSettingHomeLayout = (LinearLayout)rootView.findViewById(R.id.encryption_setting_home_layout);
            // 暗号化する
            doEncryptionHome = (LinearLayout)rootView.findViewById(R.id.do_encryption_home);
            doEncryptionHome.setOnClickListener(this);
            // 暗号化しない
            doNotEncryptionHome = (LinearLayout)rootView.findViewById(R.id.do_not_encryption_home);
            doNotEncryptionHome.setOnClickListener(this);
            // 暗号化する(ホーム)用チェックマーク
            doEncryptionHomeCheck = (ImageView)rootView.findViewById(R.id.do_encryption_home_check);
            // 暗号化しない(ホーム)用チェックマーク
            doNotEncryptionHomeCheck = (ImageView)rootView.findViewById(R.id.do_not_encryption_home_check);

            // 連携機器として設定するを不可視
            View space = (View)rootView.findViewById(R.id.renderer_space);
            // The renderer spacer is removed whenever the home encryption section is shown.
            space.setVisibility(View.GONE);

            // 画面表示設定
            encryptionSettingHomeLayout.setVisibility(View.VISIBLE);
            // Exactly one of the two check marks is visible, matching the device's saved flag;
            // onClick keeps them in step after that.
            if (device.isEncryptionData()) {
                doEncryptionHomeCheck.setVisibility(View.VISIBLE);
                doNotEncryptionHomeCheck.setVisibility(View.GONE);
            } else {
                doEncryptionHomeCheck.setVisibility(View.GONE);
                doNotEncryptionHomeCheck.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     *  リモート用暗号化セットアップ
     */
    private void setupRemoteEncryption(View rootView) {
        // Same support check as the home variant; it is only reached for remote devices whose
        // pairing is pending.
        if (application.getDeviceDetails(device.getDeviceIdentifier()).isEncryptionSupported()) {
            // 暗号化設定(リモート)
            remoteEncryptionLayout = (LinearLayout)rootView.findViewById(R.id.encryption_setting_remote_layout);
            // 暗号化する
            doEncryptionRemoteButton = (LinearLayout)rootView.findViewById(R.id.do_encryption_remote);
            doEncryptionRemoteButton.setOnClickListener(this);
            // 暗号化しない
            doNotEncryptionRemoteButton = (LinearLayout)rootView.findViewById(R.id.do_not_encryption_remote);
            doNotEncryptionRemoteButton.setOnClickListener(this);
            // 暗号化する(リモート)用チェックマーク
            doEncryptionRemoteCheck = (ImageView)rootView.findViewById(R.id.do_encryption_remote_check);
            // 暗号化しない(リモート)用チェックマーク
            doNotEncryptionRemoteCheck = (ImageView)rootView.findViewById(R.id.do_not_encryption_remote_check);

            // 画面表示設定
            remoteEncryptionLayout.setVisibility(View.VISIBLE);
            if (device.isEncryptionData()) {
                doEncryptionRemoteCheck.setVisibility(View.VISIBLE);
                doNotEncryptionRemoteCheck.setVisibility(View.GONE);
            } else {
                doEncryptionRemoteCheck.setVisibility(View.GONE);
                doNotEncryptionRemoteCheck.setVisibility(View.VISIBLE);
            }
        }
    }

    // Shift-JISの1バイト目か判定する
    private boolean isLeadByte(int code) {
        // containsOnlyValidChars treats a byte outside these ranges as a single-byte character.
        // For example, 0x85 or 0xEB then fails its single-byte range check.
        return (0x81 <= code && code <= 0x84)
                || (0x88 <= code && code <= 0x9F)
                || (0xE0 <= code && code <= 0xEA);
    }
    // Shift-JISの2バイト目か判定する(1バイト目が0x88の場合)
    private boolean isSpecialSecondByte(int code) {
        // Used only after the 0x88 lead byte, where the accepted second byte starts at 0x9F
        // instead of 0x40.
        return (0x9F<= code && code <= 0xFC);
    }
    // Shift-JISの2バイト目か判定する
    private boolean isSecondByte(int code) {
        // Accepts 0x40–0x7E and 0x80–0xFC; 0x7F is excluded.
        return (0x40<= code && code <= 0x7E) || (0x80<=code && code <=0xFC);
    }

    /**
     * Encodes with MS932 and compares the byte count, so each double-byte character counts twice.
     * If the runtime lacks MS932, every name fails.
     */
    private boolean fitsByteLimit(String text) {
        try {
            final byte[] bytes = text.getBytes("MS932");
            return (bytes.length < MAX_NAME_BYTES);
        } catch (UnsupportedEncodingException e) {
        }
        return false;
    }

    /**
     * Walks the MS932 bytes, pairing lead bytes with second bytes, and accepts only the listed
     * double-byte ranges, printable ASCII and the half-width katakana range. i indexes bytes,
     * while j and convertedNameLength advance once per character.
     */
    private boolean containsOnlyValidChars(String text) throws UnsupportedEncodingException {
        // 波ダッシュ(U+301C)で始まる場合は許可する
        int start = 0;
        if ( Integer.toHexString(Integer.valueOf(text.charAt(0))).equals("301c") ) {
            // A leading U+301C, which MS932 cannot map, is skipped; the rest is checked.
            start = 1;
        }

        // Only the remainder is encoded, so the bytes line up with text from index start onward;
        // that is why j also starts there.
        byte[] bytes = text.substring(start).getBytes("MS932");
        // Counts the skipped leading wave dash as one accepted character.
        convertedNameLength = start;
        // The update clause also runs after each continue, so j and convertedNameLength step once
        // per character even when i has consumed two bytes.
        for (int i = 0, j = start; i < bytes.length; ++i, ++j, ++convertedNameLength) {
            // Masks to 0–255 because Java bytes are signed.
            int code = bytes[i] & 0xff;
            // Evaluated on the first byte, before i moves to the second.
            boolean isKanji = (0x88 == code);
            if (isLeadByte(code)) {
                ++i;
                // A lead byte in the last position is a truncated pair and is rejected.
                if (i >= bytes.length) {
                    return false;
                }
                int code2 = bytes[i] & 0xff;
                if (isKanji) {
                    if (!isSpecialSecondByte(code2)) {
                        return false;
                    }
                } else {
                    if (!isSecondByte(code2)) {
                        return false;
                    }
                }
                // Combines the pair into one value; for example, lead 0x88 and second 0x9F give
                // 0x889F, which the ranges below accept.
                code = (code << 8) | code2;
                if (0x8140<=code && code<=0x84fe) continue;
                if (0x889f<=code && code<=0x989e) continue;
                if (0x989f<=code && code<=0x9ffc) continue;
                if (0xe040<=code && code<=0xeafc) continue;
                return false;
            }

            // 元の文字が'?'でないのに0x3Fに変換された場合は不正
            if ( '?' != text.charAt(j) ) {
                // Only single-byte codes reach this point, since the double-byte branch always
                // continues or returns. Java's encoder writes 0x3F for characters MS932 cannot
                // map, so a 0x3F from any other character marks an unmappable one.
                if (0x3f == code) {
                    return false;
                }
            }

            // A single byte passes only as printable ASCII (32–126) or half-width katakana
            // (161–223); control characters such as tab (9) fail.
            if (32 <= code && code <= 126) continue;
            if (161 <= code && code <= 223) continue;
            return false;
        }
        // Reached only when every byte has been consumed by an accepted character.
        return true;
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the host activity does not implement DetailListener, attaching fails with
        // UnsupportedOperationException before any view is built.
        if ( activity instanceof DetailListener ) {
            // 正しく型が取れた時
            listener = (DetailListener)activity;
        } else {
            // 型が取れなかった時。例外を投げる。
            throw new UnsupportedOperationException("Listener is not Implementation.");
        }

        requestManager = RequestManager.getInstance();
        this.activity = activity;
    }

    /**
     * 画面を生成する。
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pairing_device_detail, container, false);
        // Stored before checkDeviceStatus runs so that its delayed callback can use it.
        this.rootView = rootView;

        // スライドの幅を取得
        slideWidth = container.getWidth();

        Logger.log(TAG, "onCreate");
        application = ForDigaApplication.getInstance();

        // The argument chooses the lookup: "0" finds the device by device id for the home layout,
        // and "1" finds it by match id for the remote layout. Any other value leaves device unset.
        pairingType = getArguments().getString("pairing_type_tag");
        if (pairingType.equals("0")) {
            referHomeId = getArguments().getString("refer_string_tag");
            device = DeviceHistory.findByDeviceId(referHomeId);
        } else if (pairingType.equals("1")) {
            referRemoteId = getArguments().getString("refer_string_tag");
            device = DeviceHistory.findByMatchId(referRemoteId);
        }

        // デバイス名
        deviceNameHome = (TextView)rootView.findViewById(R.id.device_name_home);
        // フレンドリ名
        friendlyNameHome = (TextView)rootView.findViewById(R.id.friendly_name_home);

        // フレンドリ名長押し
        friendlyNameHome.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press replaces the device name line with a string built from the home
                // reference id, which is set only for type "0". Returning false leaves the press
                // unconsumed.
                if(PairingDeviceDetailFragment.this.referHomeId != null){
                    deviceNameHome.setText(getString(R.string.device_name_with_id, referHomeId));
                }
                return false;
            }
        });

        // フレンドリ名
        friendlyNameRemote = (TextView)rootView.findViewById(R.id.friendly_name_remote);
        // 戻るボタン
        backImage = (ImageView)rootView.findViewById(R.id.device_detail_back_img);
        backImage.setOnClickListener(this);
        backImage.setOnTouchListener(this);

        //ローディング画面
        loadingView = (FrameLayout)rootView.findViewById(R.id.detail_loading);

        // 編集ボタン
        ((LinearLayout)rootView.findViewById(R.id.edit_name_remote)).setOnClickListener(this);
        // Called after loadingView is looked up, because it shows that view at once; the layout
        // code below runs while the fetch is in progress.
        checkDeviceStatus();

        if(pairingType.equals("0")){
            // フレンドリ名
            friendlyNameHome.setText(device.dlnaDevice.getFriendlyName());

            ScrollView layout_home = (ScrollView)rootView.findViewById(R.id.layout_home);
            layout_home.setVisibility(View.VISIBLE);

            // 画質設定 解説文
            pictureQualityHomeDescription = (TextView)rootView.findViewById(R.id.picture_quality_descripttion_home);
            pictureQualityInetDescription = (TextView)rootView.findViewById(R.id.picture_quality_descripttion_inet);
            pictureQualityHomeDescription.setVisibility(View.GONE);
            pictureQualityInetDescription.setVisibility(View.GONE);

            /** 画質(ホーム)のリスト */
            ArrayList<QualityItem> homeDataSet = new ArrayList<>();
            // 選択項目の値を設定
            List<KeyValue> homeQualities = device.dlnaDevice.getHomeQualities();
            // Each option stores the KeyValue key as its saved value and the KeyValue value as its
            // label; type 1 marks a home-quality item.
            for (int i=0; i < homeQualities.size(); i++) {
                homeDataSet.add(new QualityItem(1, homeQualities.get(i).getKey(),
                        (String) homeQualities.get(i).getValue()));
            }
            homeQualityAdapter = new QualityAdapter(activity, homeDataSet);

            //リサイクラビューにレイアウトマネージャーを設定（LayoutManagerは必須）
            homeQualityList = (RecyclerView)rootView.findViewById(R.id.picture_quality_options_of_home);
            android.view.ViewGroup.LayoutParams params = homeQualityList.getLayoutParams();
            // The RecyclerView's XML height is treated as one row's height and multiplied by the
            // option count. For example, 48 px with 3 options gives 144 px, and no options give 0.
            params.height = (int) (params.height * homeDataSet.size());
            homeQualityList.setLayoutParams(params);
            LinearLayoutManager midi = new LinearLayoutManager(activity);
            homeQualityList.setLayoutManager(midi);

            //アダプターを設定してデータをセット
            homeQualityList.setAdapter(homeQualityAdapter);

            //アイテムの変化のアニメーションを切る
            SimpleItemAnimator animator = (SimpleItemAnimator) homeQualityList.getItemAnimator();
            // Turning off change animations stops the check marks from cross-fading when a
            // selection calls notifyDataSetChanged.
            animator.setSupportsChangeAnimations(false);

            //リストの表示
            homeQualityList.setVisibility(View.VISIBLE);

            /** 画質(インターネット)のリスト */
            ArrayList<QualityItem> inetDataSet = new ArrayList<>();
            // 選択項目をの値を設定
            List<KeyValue> inetQualities = device.dlnaDevice.getInetQualities();
            // Built the same way as the home list, but type 2 makes the adapter read and write the
            // internet quality.
            for (int i=0; i < inetQualities.size(); i++) {
                inetDataSet.add(new QualityItem(2, inetQualities.get(i).getKey(),
                        (String) inetQualities.get(i).getValue()));
            }
            inetQualityAdapter = new QualityAdapter(activity, inetDataSet);

            //リサイクラビューにレイアウトマネージャーを設定（LayoutManagerは必須）
            inetQualityList = (RecyclerView)rootView.findViewById(R.id.picture_quality_options_of_inet);
            android.view.ViewGroup.LayoutParams inetParams = inetQualityList.getLayoutParams();
            inetParams.height = (int) (inetParams.height * inetDataSet.size());
            inetQualityList.setLayoutParams(inetParams);
            LinearLayoutManager inetLayout = new LinearLayoutManager(activity);
            inetQualityList.setLayoutManager(inetLayout);

            //アダプターを設定してデータをセット
            inetQualityList.setAdapter(inetQualityAdapter);

            //アイテムの変化のアニメーションを切る
            SimpleItemAnimator inetAnimator = (SimpleItemAnimator) inetQualityList.getItemAnimator();
            inetAnimator.setSupportsChangeAnimations(false);

            //リストの表示
            inetQualityList.setVisibility(View.VISIBLE);

            // The renderer rows get click listeners only when the device reports the "MC_DMRS"
            // capability.
            if (device.dlnaDevice.hasCapability("MC_DMRS")) {
                // 連携機器として設定しないエリア
                notSettingRenderer = (LinearLayout)rootView.findViewById(R.id.not_setting_renderer);
                notSettingRenderer.setOnClickListener(this);

                // 連携機器として設定するエリア
                settingRenderer = (LinearLayout)rootView.findViewById(R.id.setting_renderer);
                settingRenderer.setOnClickListener(this);

                // 連携機器として設定しない
                notSettingRendererCheck = (ImageView)rootView.findViewById(R.id.not_setting_renderer_check);
                // 連携機器として設定する
                settingRendererCheck = (ImageView)rootView.findViewById(R.id.setting_renderer_check);

                // 連携機器として登録されているデバイスを取得する。
                renderingDevice = DeviceHistory.getRendererDevice();

                // The device shows as renderer only when the stored renderer's device id equals
                // this device's id; with no stored renderer, "not set" is checked.
                if (renderingDevice != null && renderingDevice.dlnaDevice.getDeviceId().equals(device.dlnaDevice.getDeviceId())) {
                    notSettingRendererCheck.setVisibility(View.GONE);
                    settingRendererCheck.setVisibility(View.VISIBLE);
                } else {
                    notSettingRendererCheck.setVisibility(View.VISIBLE);
                    settingRendererCheck.setVisibility(View.GONE);
                }
            }



        } else {
            // Every pairing type other than "0" lands here. The shown name is the nickname, then
            // the cname, then the passcode.
            if (device.getNickname() != null)
                friendlyNameRemote.setText(device.getNickname());
            else if (device.getCname() != null)
                friendlyNameRemote.setText(device.getCname());
            else
                friendlyNameRemote.setText(device.getPasscode());
            LinearLayout layout_remote = (LinearLayout)rootView.findViewById(R.id.layout_remote);
            layout_remote.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * タップした時の処理
     */
    @Override
    public void onClick(View v) {

        // Encryption and renderer ids only arrive after their setup code has registered this
        // fragment as listener, so the check-mark fields they use are already bound.
        switch (v.getId()) {
            // 名前変更
            case R.id.edit_name_remote:
                showEditNameDialog();
                break;

            case R.id.device_detail_back_img:
                getFragmentManager().popBackStack();
                break;

            // 暗号化する(ホーム)
            case R.id.do_encryption_home:
                // チェックを変える
                doEncryptionHomeCheck.setVisibility(View.VISIBLE);
                doNotEncryptionHomeCheck.setVisibility(View.GONE);
                // 変更したデバイス情報を保持して保存
                changedDevice = device;
                changedDevice.setEncryptionData(true);
                DeviceHistory.recordDevice(changedDevice);
                break;
            // 暗号化しない(ホーム)
            case R.id.do_not_encryption_home:
                // チェックを変える
                doEncryptionHomeCheck.setVisibility(View.GONE);
                doNotEncryptionHomeCheck.setVisibility(View.VISIBLE);
                // 変更したデバイス情報を保持して保存
                changedDevice = device;
                changedDevice.setEncryptionData(false);
                DeviceHistory.recordDevice(changedDevice);
                break;
            // 暗号化する(リモート)
            case R.id.do_encryption_remote:
                // チェックを変える
                doEncryptionRemoteCheck.setVisibility(View.VISIBLE);
                doNotEncryptionRemoteCheck.setVisibility(View.GONE);
                // 変更したデバイス情報を保持して保存
                changedDevice = device;
                changedDevice.setEncryptionData(true);
                DeviceHistory.recordDevice(changedDevice);
                break;
            // 暗号化しない(リモート)
            case R.id.do_not_encryption_remote:
                // チェックを変える
                doEncryptionRemoteCheck.setVisibility(View.GONE);
                doNotEncryptionRemoteCheck.setVisibility(View.VISIBLE);
                // 変更したデバイス情報を保持して保存
                changedDevice = device;
                changedDevice.setEncryptionData(false);
                DeviceHistory.recordDevice(changedDevice);
                break;

            // 連携機器として設定しない
            case R.id.not_setting_renderer:
                // Clears the stored renderer only if it is this device; if another device is the
                // renderer, only the check marks change here.
                if (renderingDevice != null && renderingDevice.dlnaDevice.getDeviceId().equals(device.dlnaDevice.getDeviceId())) {
                    // 連携機器の設定を解除する。
                    DeviceHistory.clearRendererDevice();
                    renderingDevice = null;
                }
                notSettingRendererCheck.setVisibility(View.VISIBLE);
                settingRendererCheck.setVisibility(View.GONE);

                listener.onSettingsChanged();
                break;
            // 連携機器として設定する
            case R.id.setting_renderer:
                // デバイスを連携機器として登録する。
                DeviceHistory.selectRenderer(device);
                renderingDevice = device;

                notSettingRendererCheck.setVisibility(View.GONE);
                settingRendererCheck.setVisibility(View.VISIBLE);
                listener.onSettingsChanged();
                break;
        }
    }

    /**
     * 遷移アニメーションを作成する。
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // 画面を開く時
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            // On open, the entering view slides from x = slideWidth to 0 in 200 ms. On close, the
            // exiting view slides back out. Every other case uses the default animator.
            if (enter) {
                ObjectAnimator enterAnim = ObjectAnimator.ofFloat(getView(), "x", slideWidth, 0);
                enterAnim.setDuration(200);
                return enterAnim;
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (!enter) {
                ObjectAnimator exitAnim = ObjectAnimator.ofFloat(getView(), "x", 0, slideWidth);
                exitAnim.setDuration(200);
                return exitAnim;
            }
        }

        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    /**
     * ImageBtn Touch
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v.getId() == R.id.device_detail_back_img){
            // Dims the back button on press and restores full opacity on release; returning false
            // lets the click listener still pop the back stack.
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                backImage.setAlpha(0.09803922f);	//Set alpha

            if(event.getAction() == MotionEvent.ACTION_UP)
                backImage.setAlpha(1.0f);	//Set alpha

        }
        return false;
    }

//**********************************************************************************************************************
//	画質調整　アダプター
//**********************************************************************************************************************

    /**
     * Quality Adapter
     */
    private class QualityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /** データを保持するArrayList */
        private ArrayList<QualityItem> items;
        /** XMLからViewを生成するためのクラス */
        private LayoutInflater inflater;

        //コンストラクタでデータをセット
        public QualityAdapter(Context context, final ArrayList<QualityItem> items){
            super();
            //XMLをViewに変換するためにLayoutInflaterを取得
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Holds the caller's list by reference; getItemCount and binding read it directly.
            this.items = items;
        }

        /** Item の個数を返す */
        @Override
        public int getItemCount() {
                return items.size();
        }

        /** Item の生成時の処理を行う。*/
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return new QualityViewHolder(inflater.inflate(R.layout.quality_list_cell, parent, false));
        }

        //アイテムの表示内容を設定
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            QualityViewHolder quality = (QualityViewHolder) holder;
            // A null entry returns early, leaving the recycled row with its previous content and
            // listener.
            final QualityItem item = items.get(position);
            if(item == null)
                return;

            final int type = item.getType();
            final String value = item.getValue();
            quality.labelView.setText(item.getLabel());

            final DeviceSettings device = PairingDeviceDetailFragment.this.device;
            // Without a device, the label is shown but neither the check mark nor click handling
            // is set.
            if (device == null)
                return;

            // 選択されている場合、チェックを表示
            String setting;
            // Type 1 reads the home setting; any other type reads the internet setting.
            if (type == 1) {
                setting = device.getEncQualityHome();
            } else {
                setting = device.getEncQualityInet();
            }

            // The check shows on the row whose stored value equals the device's current setting.
            if (setting.equals(value)) {
                quality.checkIcon.setVisibility(View.VISIBLE);
            } else {
                quality.checkIcon.setVisibility(View.GONE);
            }

            // クリックイベント受信設定
            quality.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // デバイスの登録を行う。
                    if (type == 1) {
                        device.setEncQualityHome(value);
                        DeviceHistory.recordDevice(device);
                        // Rebinding the whole list moves the check mark to the newly chosen row.
                        homeQualityAdapter.notifyDataSetChanged();
                    } else {
                        device.setEncQualityInet(value);
                        DeviceHistory.recordDevice(device);
                        inetQualityAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Quality ViewHolder
     */
    private class QualityViewHolder extends RecyclerView.ViewHolder {
        /** 画質表示名 */
        TextView labelView;
        /** 画質選択チェック */
        ImageView checkIcon;

        public QualityViewHolder(View itemView) {
            super(itemView);
            // Looks up the label and check views once per row view so binding does not search for
            // them again.
            labelView = (TextView)itemView.findViewById(R.id.text_quality_option);
            checkIcon = (ImageView)itemView.findViewById(R.id.ic_quality_option_check);
        }
    }

    /**
     * 画質設定の項目クラス
     */
    private class QualityItem {
        /** 画質の種別 */
        int type;
        /** 画質の値 */
        String value;
        /** 画質の表示名 */
        String label;

        /**
         * コンストラクタ
         */
        public QualityItem(int type, String value, String label) {
            // onCreateView creates items with type 1 for home and type 2 for internet.
            this.type = type;
            this.value = value;
            this.label = label;
        }

        /** 画質の種別を取得 */
        public int getType() {
            return type;
        }

        /** 画質の値を取得 */
        public String getValue() {
            return value;
        }

        /** 画質の表示名を取得 */
        public String getLabel() {
            return label;
        }

    }
}

//END
