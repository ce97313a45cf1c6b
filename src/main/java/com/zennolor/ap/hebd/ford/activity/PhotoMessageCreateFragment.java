/*
 * Shows the upload confirmation screen for a set of selected photos and videos: their thumbnails,
 * counts and estimated size, the destination device and any extra devices, an optional message
 * whose hashtags are colored, and, on editable devices, a paged list of albums that can be picked
 * or created. onCreateView takes the selection either from a SmaphoPhotoListFragment target or
 * from the arguments, fills every view from the selected DeviceSettings, and starts album paging,
 * with later pages requested when the scroll view reaches its bottom. The OK button hands the
 * selection, counts, size and tab-joined album names to UploadMultipleDialog, whose onItemUpdated
 * and onFinished callbacks are forwarded to the activity's PhotoMessageListener. Creating an album
 * runs on a worker thread, and its completion dialog resets the album list so the new album
 * arrives already checked. Thumbnails come from the disk cache or from a de-duplicated pending
 * queue drained on a background handler.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.ScreenOnCounter;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.MediaItem;
import com.zennolor.ap.hebd.ford.media.MediaSpec;
import com.zennolor.ap.hebd.ford.media.ServiceInfo;
import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.browse.BrowseClient;
import com.zennolor.ap.hebd.ford.dlna.browse.BrowseTaskManager;
import com.zennolor.ap.hebd.ford.jni.DmpContentsResponse;
import com.zennolor.ap.hebd.ford.jni.EditObjectRequest;
import com.zennolor.ap.hebd.ford.jni.EditObjectResponse;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.ContentXmlParser;
import com.zennolor.ap.hebd.ford.ui.utility.DetailProgramScrollView;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.FordPhotoMessageEditText;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PhotoMessageCreateFragment extends BaseFragment implements UploadMultipleDialog.UploadMultipleListener, MessageDialogFragment.ButtonClickListener {

    /**
     * Holds the create-album AlertDialog built by showCreateAlbumDialog; the negative button, the
     * focus listener and the worker thread in createAlbum all reach the dialog through this field,
     * so opening a new one replaces what an earlier in-flight creation would dismiss.
     */
    AlertDialog dialog;
    /**
     * Each tag names a MessageDialogFragment in the FragmentManager and is also the key
     * onDialogButton compares against to decide how to react to its button.
     */
    private static String errorDialogTag = "ERROR";
    private static String editAlbumCompleteTag = "EDIT_ALBUM_COMPLETE";
    private static String deleteDisclaimerTag = "MESSAGE_DELETE_DISCLAIMER";

    /**
     * Used only to post the first album request after a one second delay in onCreateView.
     */
    private BackgroundHandler albumRequestHandler = new BackgroundHandler("PhotoMessageCreateFragment");

    /**
     * The same limit of 20 is checked in three places: the new-album cell, the album checkbox
     * listener and tryAddAlbum.
     */
    private final int maxSignageSelectedAlbum = 20;	//絵しゃべり選択可能アルバム数
    private LinearLayout registAlbumLayout;
    private RecyclerView albumListRecyclerView;
    private LinearLayoutManager albumLayoutManager;
    private AlbumListAdapter albumAdapter;
    /**
     * Id of the container whose children are browsed as albums; browse callbacks for any other id
     * are ignored, and while it is null every album result is dropped.
     */
    private String registeredAlbumId = null;
    private RelativeLayout loadingLayout = null;
    private BrowseClient contentBrowser = new BrowseClient();
    /**
     * Set to the title of an album just created; tryAddAlbum consumes it when a browsed album with
     * that exact name arrives, then clears it.
     */
    private String pendingAlbumName;
    private Activity activity = null;
    private DetailProgramScrollView scrollView = null;
    /**
     * The Editable taken from the message field in onCreateView; applyHashtagColor puts its color
     * spans on this object.
     */
    private Spannable messageText;

    private PhotoMessageListener listener = null;

    /**
     * Zero while no hashtag is being typed; once a '#' is entered it grows with every change so
     * later insertions are colored too, and it returns to zero when onTextChanged cannot read a
     * character at the change position.
     */
    private int hashtagCount = 0;
    /**
     * Height of the container captured in onCreateView; the open and close animations slide the
     * view by this distance.
     */
    private int parentHeight = 0;
    private String deviceId = null;
    private String deviceName = null;

    /**
     * Counts come from the arguments and are passed unchanged to UploadMultipleDialog;
     * onCreateView tallies its own counts separately for the info text.
     */
    private int photoCount = 0;
    private int videoCount = 0;
    /**
     * Recomputed in onCreateView as the sum of the selected items' file sizes, without the extra
     * estimate added for videos.
     */
    private long totalSize = 0;
    /**
     * True when the displayed size includes video size estimates, i.e. it differs from the plain
     * file-size total.
     */
    boolean isSizeAdjusted = false;

    /**
     * Items to upload, sorted by date in onCreateView; either the list returned by the target
     * fragment or a list holding the single argument item.
     */
    private ArrayList<MediaItem> selectedContents = new ArrayList<>();

    private LinearLayout editMessageLayout;
    private LinearLayout confirmDestinationLayout;
    private LinearLayout okCancelLayout;
    private RelativeLayout headerLayout;
    private RecyclerView thumbnailsRecyclerView;
    private FordPhotoMessageEditText messageEditText;
    private TextView headerTitle;
    private TextView destinationText;    //アップロード先の大元
    private TextView otherDeviceText;    //他x件
    private TextView destinationListText;//アップロード先の一覧
    private TextView multiMessageText;   //複数デバイスへのアップロード説明文
    private Button cancelButton;
    private Button okButton;

    private SelectedPhotosAdapter thumbnailAdapter;

    //画像・動画数・サイズ関連
    private TextView contentsInfoText;
    private TextView sizeText;
    private TextView counterText;
    private TextView inputErrorText;

    /**
     * Additional upload destinations; its size decides whether the "other x" text, the
     * multi-device explanation and the destination list are shown.
     */
    private ArrayList<MediaSpec> otherDevices = new ArrayList<>();
    /**
     * Albums the user has checked, in the order checked; matched to list entries by URL and joined
     * by name when OK is pressed.
     */
    private ArrayList<ServiceInfo> selectedAlbums = new ArrayList<>();
    /**
     * Shared by the OK button and the new-album cell, so a tap on either one also delays the next
     * accepted tap on the other.
     */
    private long lastClickTime = 0;
    // アップロード処理中プログレスダイアログ
    private UploadMultipleDialog uploadDialog = null;

    /**
     * Tab-separated album names built in the OK handler; it is only reassigned for editable
     * devices, so otherwise it keeps its earlier value, null if never set.
     */
    private String albumIds;

    // 静的生成メソッド
    public static PhotoMessageCreateFragment newInstance(
            MediaItem selectContent,
            int photoCount,
            int videoCount,
            long totalSize,
            String deviceId
    ) {
        // onCreateView reads "content" only when there is no SmaphoPhotoListFragment target; the
        // counts and device id are read in both cases.
        Bundle args = new Bundle();
        args.putSerializable("content", selectContent);
        args.putInt("photoNum", photoCount);
        args.putInt("videoNum", videoCount);
        args.putLong("size", totalSize);
        args.putString("deviceId16", deviceId);

        PhotoMessageCreateFragment frg = new PhotoMessageCreateFragment();
        frg.setArguments(args);
        return frg;
    }

    /**
     * Variant without a content item: onCreateView then takes the selected photos and other
     * devices from the target fragment when it is a SmaphoPhotoListFragment.
     */
    public static PhotoMessageCreateFragment newInstance(
            android.support.v4.app.Fragment target,
            int photoCount,
            int videoCount,
            long totalSize,
            String deviceId
    ) {
        Bundle args = new Bundle();
        args.putInt("photoNum", photoCount);
        args.putInt("videoNum", videoCount);
        args.putLong("size", totalSize);
        args.putString("deviceId16", deviceId);

        PhotoMessageCreateFragment frg = new PhotoMessageCreateFragment();
        frg.setArguments(args);
        frg.setTargetFragment(target, 0);
        return frg;
    }

    /**
     * Clears the local other-device list and, when launched from SmaphoPhotoListFragment, asks
     * that fragment to clear its own selection as well.
     */
    public void resetOtherDevices() {
        //他デバイスの選択をクリア
        otherDevices.clear();
        android.support.v4.app.Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof SmaphoPhotoListFragment) {
            ((SmaphoPhotoListFragment) targetFragment).clearOtherDevices();
        }
    }

    @Override
    public void onItemUpdated(MediaItem item) {
        // Forwards an item change from the upload dialog to the activity; this needs the activity
        // to implement PhotoMessageListener and the fragment to be attached, because listener is
        // null otherwise.
        listener.onMediaItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if (activity instanceof PhotoMessageListener) {
            listener = (PhotoMessageListener) activity;
        }
    }

    @Override
    public void onDialogButton(String tag, Dialog dialog, int result, Object data) {
        // Routes buttons from the dialogs shown by showMessageDialog, showCreateAlbumComplete and
        // showDeleteDisclaimer; tag must not be null for the first comparison.
        if (tag.equals(errorDialogTag)) {
            dialog.dismiss();
        }
        else if (editAlbumCompleteTag.equals(tag)) {
            dialog.dismiss();

            // Dismissing the creation-complete dialog reloads the album list from offset 0, so the
            // newly created album is fetched and picked up by tryAddAlbum.
            resetAlbumList();
        }
        else if(deleteDisclaimerTag.equals(tag)) {
            dialog.dismiss();
            // Only the OK button discards the message and
            // closes the screen.
            if (result == DialogInterface.BUTTON_POSITIVE) {
                this.listener.onDismissSubFragment();
            }
        }
    }

    /**
     * Two-button dialog with OK and Cancel; the answer comes back to onDialogButton under
     * deleteDisclaimerTag, where only OK closes the screen.
     */
    public void showDeleteDisclaimer(String title, String message) {
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, title);
        args.putSerializable(MessageDialogFragment.messageKey, message);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.negativeKey, R.string.cancel);

        MessageDialogFragment frg = new MessageDialogFragment();
        frg.setArguments(args);
        frg.setTargetFragment(this, 0);
        frg.show(getFragmentManager(), deleteDisclaimerTag);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Slides the view vertically: on open the entering view moves from parentHeight up to 0,
        // on close it moves from 0 down to parentHeight whether entering or not; every other
        // transition uses the default animator.
        ObjectAnimator animator = null;

        switch (transit) {
            case 4097: // TRANSIT_FRAGMENT_OPEN
                if (enter) {
                    animator = ObjectAnimator.ofFloat(getView(), "y", parentHeight, 0);
                    break;
                }
                return super.onCreateAnimator(transit, enter, nextAnim);
            case 8194: // TRANSIT_FRAGMENT_CLOSE
                animator = ObjectAnimator.ofFloat(getView(), "y", 0, parentHeight);
                break;
            default:
                return super.onCreateAnimator(transit, enter, nextAnim);
        }

        // Both slides last 200 ms.
        animator.setDuration(200);
        return animator;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // parentHeight is read here, before any transition animation is requested, so the slide
        // distance equals the container's current height.
        View view = inflater.inflate(R.layout.fragment_photo_message_create, null);
        parentHeight = container.getHeight();

        Bundle args = getArguments();
        photoCount = args.getInt("photoNum");
        videoCount = args.getInt("videoNum");
        deviceId = args.getString("deviceId16");

        // With a SmaphoPhotoListFragment target the selection and other devices come from it;
        // otherwise one item from the arguments is used and the other devices come from
        // MainActivity's home fragment when it exists.
        android.support.v4.app.Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof SmaphoPhotoListFragment) {
            SmaphoPhotoListFragment tmpFragment = (SmaphoPhotoListFragment) targetFragment;
            selectedContents = tmpFragment.getSelectedPhotos();
            otherDevices = tmpFragment.getOtherDevices();
        }
        else {
            MediaItem selectedItem = (MediaItem) args.getSerializable("content");
            selectedContents.add(selectedItem);

            // This branch requires the hosting activity to be a MainActivity; the cast fails
            // otherwise.
            MainActivity mainActivity = (MainActivity) this.activity;
            SmaphoPhotoListFragment tmpFragment = mainActivity.getHomeFragment();
            if (tmpFragment != null) {
                otherDevices = tmpFragment.getOtherDevices();
            }
        }

        // Sorting happens before the thumbnails are filled, so the strip shows the items in date
        // order.
        Collections.sort(selectedContents, MediaItem.dateComparator());

        /* --- ヘッダーを設定する --- */
        headerLayout = (RelativeLayout)view.findViewById(R.id.view_main_header);                //ヘッダのviewの色を変えるため
        headerTitle = (TextView)view.findViewById(R.id.header_title);                        //ヘッダのタイトルを切り替えるため

        // The currently selected device drives the header color, the displayed name, the size
        // estimate and which layouts are visible below.
        final DeviceSettings deviceSettings = DeviceHistory.getSelectedDevice();

        // Private-mode styling of the header is applied only to DLNA-capable devices; all others
        // get the normal header.
        if(deviceSettings.isDlnaCapable())
        {
            updateHeader(deviceSettings.isPrivateMode());
        }
        else
        {
            updateHeader(false);
        }

        // Home-paired devices are named by their DLNA device name, others by their display name;
        // the same rule is used for the other-device list further down.
        if(deviceSettings.isHomePairing())
        {
            deviceName = deviceSettings.dlnaDevice.getName();
        }
        else
        {
            deviceName = deviceSettings.getDisplayName();
        }

        /* --- 選択したサムネイルの設定 --- */
        thumbnailsRecyclerView = (RecyclerView) view.findViewById(R.id.selected_photos_thumbnails_recycler_view);
        // Horizontal strip of thumbnails; the adapter copies the selection into its own item list
        // and the strip is refreshed once after the copy.
        LinearLayoutManager selectedPhotosLayoutManager = new LinearLayoutManager(activity);
        selectedPhotosLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbnailsRecyclerView.setLayoutManager(selectedPhotosLayoutManager);
        thumbnailAdapter = new SelectedPhotosAdapter(this.activity);
        thumbnailsRecyclerView.setAdapter(thumbnailAdapter);
        thumbnailAdapter.addAll(selectedContents);
        thumbnailAdapter.notifyDataSetChanged();

        /* --- アップロード先の選択表示 --- */
        destinationText = (TextView)view.findViewById(R.id.upload_destination_device_text);
        otherDeviceText = (TextView)view.findViewById(R.id.other);
        multiMessageText = (TextView)view.findViewById(R.id.message_multi);

        /* --- 画像や動画の情報設定 --- */
        contentsInfoText = (TextView)view.findViewById(R.id.upload_contents_info_text);
        sizeText = (TextView)view.findViewById(R.id.upload_size_text);

        // Tallies counts and sizes in one pass: for a 2 MB photo and a 10 MB video with a 5 MB
        // estimate, totalSize is 12 MB and estimatedTotalSize is 17 MB.
        long estimatedTotalSize = 0;
        totalSize = 0;
        int photoNum = 0;
        int videoNum = 0;

        //選択内容の件数・サイズを集計
        for (int position = 0; position < selectedContents.size(); position++) {
            MediaItem photo = selectedContents.get(position);
            // Every selected item is given the device capability value before its size is read.
            photo.setPosition(deviceSettings.getDeviceCapability().getValue());
            totalSize += photo.getFileSize();
            estimatedTotalSize += photo.getFileSize();

            // Items that are neither image nor video add to the sizes but to neither count.
            if (photo.isImage()) {
                photoNum++;
            }
            else if (photo.isVideo()) {
                videoNum++;
                estimatedTotalSize += photo.getEstimatedSize();
            }
        }

        //アップロード先情報設定
        destinationText.setText(getString(R.string.upload_destination_device, deviceName));
        // With at least one other device the "other x" text and the multi-device explanation are
        // shown; with none both are removed from the layout.
        if (otherDevices.size() > 0) {
            //他x件
            otherDeviceText.setText(getString(R.string.other_device_num, String.valueOf(otherDevices.size())));
            otherDeviceText.setVisibility(View.VISIBLE);
            multiMessageText.setVisibility(View.VISIBLE);
        } else {
            otherDeviceText.setVisibility(View.GONE);
            multiMessageText.setVisibility(View.GONE);
        }

        //動画サイズに対応していなければファイルサイズのみを使う
        if (!deviceSettings.isDlnaFlagV()) {
            estimatedTotalSize = totalSize;
        }
        if (totalSize == estimatedTotalSize) {
            isSizeAdjusted = false;
        } else {
            isSizeAdjusted = true;
        }

        //サイズテキスト表示
        String sizeTextString = "";
        // Picks the unit from the estimated size: 500,000 bytes stays below 1,048,576 and is shown
        // in KB, 5,242,880 bytes is shown in MB, and anything from 1,073,741,824 bytes up is shown
        // in GB.
        if (estimatedTotalSize < 1024 * 1024) {	//1MB未満
            sizeTextString = getString(R.string.smapho_photo_kbyte, AppUtils.bytesToKilobytes(estimatedTotalSize));
        } else if(estimatedTotalSize >= 1024 * 1024 * 1024) { //1024^3 = 1GB
            sizeTextString = getString(R.string.smapho_photo_gbyte, AppUtils.bytesToGigabytes(estimatedTotalSize));
        } else {
            sizeTextString = getString(R.string.smapho_photo_mbyte, AppUtils.bytesToMegabytes(estimatedTotalSize));
        }

        contentsInfoText.setText(getString(R.string.upload_smapho_photo_info, photoNum, videoNum));
        sizeText.setText(sizeTextString);

        // メッセージ入力のあるレイアウト
        editMessageLayout = (LinearLayout)view.findViewById(R.id.edit_message_layout);
        counterText = (TextView)view.findViewById(R.id.text_counter);
        inputErrorText = (TextView)view.findViewById(R.id.input_error_text);
        messageEditText = (FordPhotoMessageEditText) view.findViewById(R.id.edittext_photo_message);

        messageText = messageEditText.getText();
        // Losing focus hides the keyboard, shows the OK/Cancel row again and validates the message
        // against AppUtils.maxTagLength, enabling OK only for valid text; gaining focus hides the
        // row while the user types.
        messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    okCancelLayout.setVisibility(View.VISIBLE);

                    //バリデーション確認
                    StringBuilder errorMessage = new StringBuilder();
                    // validateTitle returns 0 for valid text and otherwise writes the reason into
                    // errorMessage, which is then shown under the field.
                    if(AppUtils.validateTitle(messageEditText.getText().toString(), AppUtils.maxTagLength, errorMessage) == 0) {
                        inputErrorText.setVisibility(View.GONE);

                        okButton.setEnabled(true);
                    } else {
                        inputErrorText.setText(errorMessage.toString());
                        inputErrorText.setVisibility(View.VISIBLE);

                        okButton.setEnabled(false);
                    }
                } else {
                    okCancelLayout.setVisibility(View.GONE);
                }
            }
        });

        //エンターキー押下時の処理
        messageEditText.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        messageEditText.moveFocusToParent();
                    default:
                        break;
                }
            }
            return false;
        });
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            // Colors hashtags as they are typed. Typing "#a": '#' at start 0 colors [0,1) and,
            // because the count is now nonzero, colors it again, leaving hashtagCount at 2; 'a' at
            // start 1 then colors [1,2) and raises it to 3.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //ハッシュタグ色替え
                String operatedAt = "";

                // charAt throws when start is at or beyond the new end of the text, as after
                // deleting the last character; operatedAt then stays empty and the reset below
                // runs.
                try{
                    operatedAt = Character.toString(s.charAt(start));
                }catch(Exception e) {
                    //何もしない
                }

                if (operatedAt.equals("#")) {
                    applyHashtagColor(s.toString().substring(start), start, start+count);

                    hashtagCount++;													//初期値は0
                }

                // An unreadable change position ends the current hashtag run, so later insertions
                // are not colored until another '#' is typed.
                if (operatedAt.equals("")) {
                    hashtagCount = 0;
                }

                if (hashtagCount != 0) {
                    applyHashtagColor(s.toString().substring(start), start, start+count);

                    hashtagCount++;
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();

                counterText.setText(getString(R.string.text_counter, String.valueOf(text.length()), String.valueOf(AppUtils.maxTagLength)));
            }
        });
        // Sets the counter once at creation so it is correct before the first edit.
        counterText.setText(getString(R.string.text_counter, String.valueOf(messageEditText.getText().toString().length()), String.valueOf(AppUtils.maxTagLength)));

        //キャンセル・OKボタン設定
        okCancelLayout = (LinearLayout)view.findViewById(R.id.ok_cancel_button_layout);
        cancelButton = (Button)view.findViewById(R.id.button_cancel);
        cancelButton.setText(getString(R.string.cancel_button_back));
        // On copyable devices a non-empty message needs confirmation before the screen closes; on
        // other devices, or with an empty message, the screen is dismissed at once.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceSettings device = DeviceHistory.getSelectedDevice();
                if (device.isDlnaCopyable()) {
                    if (isMessageEmpty()) {
                        listener.onDismissSubFragment();
                    }
                    else {
                        showDeleteDisclaimer(null, getString(R.string.confirm_delete_message));
                    }
                }
                else {
                    listener.onDismissSubFragment();
                }
            }
        });

        okButton = (Button)view.findViewById(R.id.button_ok);
        okButton.setText(getString(R.string.upload));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //二重押し防止
                if(isDebounceElapsed(lastClickTime) == false) return;
                lastClickTime = System.currentTimeMillis();

                final DeviceSettings deviceSettings = DeviceHistory.getSelectedDevice();
                // Stamps the selected device with the current time and stores it back through
                // DeviceHistory before the upload starts.
                deviceSettings.setLastSendDate(AppUtils.getNowIsoTimestamp());
                DeviceHistory.selectDevice(deviceSettings);

                // 編集可能なデバイスなら選択アルバム名を連結する
                if (deviceSettings.isDlnaEditable()) {
                    albumIds = "";

                    if (selectedAlbums.size() > 0) {
                        for (int position = 0; position < selectedAlbums.size(); position++)
                        {
                            albumIds += selectedAlbums.get(position).getName();

                            //タブ区切りでつなげる
                            if(position < (selectedAlbums.size() - 1))
                            {
                                albumIds += "\t";
                            }
                        }
                    }
                }

                //ダイアログ表示処理(アップロード中に表示するダイアログ)
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        String deviceId = DeviceHistory.getSelectedDevice().getDeviceIdentifier();
                        uploadDialog = UploadMultipleDialog.newInstance(
                                PhotoMessageCreateFragment.this,
                                photoCount, videoCount, totalSize,
                                deviceId,
                                selectedContents,
                                albumIds
                        );
                        uploadDialog.show(getFragmentManager(), null);
                    }
                });
            }
        });

        // The album list always starts with the "PLUS" cell added by the adapter's constructor;
        // browsed albums are appended after it.
        registAlbumLayout = (LinearLayout)view.findViewById(R.id.regist_album_layout);
        albumListRecyclerView = (RecyclerView) view.findViewById(R.id.album_list_recycler_view);
        albumAdapter = new AlbumListAdapter();
        albumListRecyclerView.setAdapter(albumAdapter);
        albumLayoutManager = new LinearLayoutManager(getActivity());
        albumListRecyclerView.setLayoutManager(albumLayoutManager);
        // loadingLayout is toggled only through showLoading and hideLoading, which post to the
        // main thread.
        loadingLayout = (RelativeLayout)view.findViewById(R.id.loading_progress);
        scrollView = (DetailProgramScrollView)view.findViewById(R.id.scroll_view);

        confirmDestinationLayout = (LinearLayout)view.findViewById(R.id.confirm_upload_destination_device_layout);
        destinationListText = (TextView)view.findViewById(R.id.upload_destination_device_list_text);

        // Lists the other devices' names one per line: two devices "A" and "B" give "A\nB", with
        // no trailing newline.
        if (otherDevices.size() > 0) {
            //他x件
            otherDeviceText.setText(getString(R.string.other_device_num, String.valueOf(otherDevices.size())));
            otherDeviceText.setVisibility(View.VISIBLE);

            String tempItemsString = "";
            for (int i = 0; i < otherDevices.size(); i++) {
                // Each other device is looked up by its uri through DeviceHistory to get its
                // settings and name.
                final DeviceSettings tempDeviceSettings = DeviceHistory.findByDeviceId(otherDevices.get(i).uri);
                String tempDeviceName = "";
                if(tempDeviceSettings.isHomePairing())
                {
                    tempDeviceName = tempDeviceSettings.dlnaDevice.getName();
                }
                else
                {
                    tempDeviceName = tempDeviceSettings.getDisplayName();
                }
                tempItemsString += tempDeviceName;
                if(i != otherDevices.size() - 1)
                {
                    tempItemsString += "\n";
                }
            }
            destinationListText.setText(tempItemsString);
        } else {
            confirmDestinationLayout.setVisibility(View.GONE);
            otherDeviceText.setVisibility(View.GONE);
        }

        // Remote pairing is passed to every browse call and also hides album registration.
        isRestricted = deviceSettings.isRemotePairing();

        // registeredAlbumId is set only when a device id was supplied; without it the browse
        // callbacks discard every album result.
        if (deviceId != null)
        {
            registeredAlbumId = deviceSettings.dlnaDevice.getField(2);
        }

        // コメントをアップロードできるなら
        if (deviceSettings.isDlnaCopyable()) {
            editMessageLayout.setVisibility(View.VISIBLE);
        }
        else {
            editMessageLayout.setVisibility(View.GONE);
        }

        // 編集不可・リモート接続時・プライベートモード時はアルバム登録を非表示
        if (!deviceSettings.isDlnaEditable() || isRestricted || deviceSettings.isPrivateMode())
        {
            registAlbumLayout.setVisibility(View.GONE);

            return view;
        } else {
            registAlbumLayout.setVisibility(View.VISIBLE);
        }

        // スクロール監視
        scrollView.setScrollToBottomListener(new DetailProgramScrollView.ScrollPositionListener() {
            @Override
            public void onReachedBottom(DetailProgramScrollView scrollView) {
                if ( !allAlbumsLoaded ) {
                    showLoading();
                    requestMoreAlbums();
                }
            }

            @Override
            public void onLeftBottom(DetailProgramScrollView scrollView) {
            }
        });

        // The first page is requested one second after the view is created, on the background
        // handler, with the loading indicator shown first.
        showLoading();
        albumRequestHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestMoreAlbums();
            }
        }, 1000);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        activity = null;
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (ForDigaApplication.getInstance().isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The user orientation is restored only on a tablet, where the main screen follows rotation.
        if (activity instanceof MainActivity) {
            if (ForDigaApplication.getInstance().isTablet()) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }
    }

    /**
     * Adapter over albumItems, which mixes the "PLUS" string for the new-album cell with
     * ServiceInfo entries for browsed albums.
     */
    private class AlbumListAdapter extends RecyclerView.Adapter {
        public AlbumListAdapter() {
            super();

            albumItems.add("PLUS");
        }

        @Override
        public int getItemCount() {
            return albumItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position >= albumItems.size()) {
                return -1;
            }

            Object item = albumItems.get(position);
            if (item instanceof ServiceInfo) {
                return 2;
            } else if (item instanceof String) {
                return 1;
            }

            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createAlbumViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((BaseAlbumViewHolder)holder, position);
        }

        /**
         * Binds by type; items of type -1 get no binding.
         */
        public void bindItem(BaseAlbumViewHolder holder, int position) {
            final int viewType = getItemViewType(position);

            switch (viewType) {
                case 1:
                    NewAlbumViewHolder newHolder = (NewAlbumViewHolder)holder;

                    // Tapping the new-album cell is debounced with the shared lastClickTime and
                    // refused with an error once 20 albums are already checked.
                    newHolder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //二重押し防止
                            if(isDebounceElapsed(lastClickTime) == false) return;
                            lastClickTime = System.currentTimeMillis();

                            if (selectedAlbums.size() >= maxSignageSelectedAlbum) {
                                showError(getString(R.string.error_selection_limit_album));
                                return;
                            }
                            showCreateAlbumDialog(getString(R.string.create_album), getString(R.string.please_input_album_name));
                        }
                    });
                    break;
                case 2:
                    // The whole row forwards its click to the checkbox, so both paths go through
                    // the same checked-change listener.
                    final RegisteredAlbumViewHolder registeredHolder = (RegisteredAlbumViewHolder)holder;
                    final ServiceInfo album = (ServiceInfo)albumItems.get(position);
                    String title = album.getName();
                    registeredHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            registeredHolder.checkBox.performClick();
                        }
                    });

                    registeredHolder.titleText.setText(title);
                    // The listener is installed before setChecked below, so rebinding a recycled
                    // row also passes through it; the enabled flag keeps that call from adding an
                    // album twice.
                    registeredHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked == false) {

                                // Removal matches by URL rather than by object, so an equal album
                                // from a reloaded list is still found; the loop stops right after
                                // removing.
                                for (ServiceInfo info : selectedAlbums) {
                                    if (info.getUrl().equals(album.getUrl())) {
                                        selectedAlbums.remove(info);
                                        break;
                                    }
                                }

                                album.enabled = false;
                            } else {

                                // Only an album not already enabled is added, keeping
                                // selectedAlbums free of duplicates; at the limit the box is
                                // unchecked again, which re-enters this listener on the unchecked
                                // path.
                                if (album.enabled == false) {
                                    if (selectedAlbums.size() >= maxSignageSelectedAlbum) {
                                        showError(getString(R.string.error_selection_limit_album));
                                        registeredHolder.checkBox.setChecked(false);
                                        return;
                                    }

                                    album.enabled = true;
                                    selectedAlbums.add(album);
                                }
                            }
                        }
                    });
                    registeredHolder.checkBox.setChecked(album.enabled);
                    break;
                default:
                    break;
            }
        }

        /**
         * Returns null for any type other than 1 or 2.
         */
        public BaseAlbumViewHolder createAlbumViewHolder(ViewGroup parent, int viewType) {
            BaseAlbumViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(PhotoMessageCreateFragment.this.getActivity());
            switch (viewType) {
                case 1:
                    holder = new NewAlbumViewHolder(
                            inflater.inflate(R.layout.photo_message_create_new_album_regist_cell, parent, false)
                    );
                    break;
                case 2:
                    holder = new RegisteredAlbumViewHolder(
                            inflater.inflate(R.layout.photo_message_create_registed_album_cell, parent, false)
                    );
                    break;
                default:
                    holder = null;
                    break;
            }

            return holder;
        }
    }

    /**
     * Common base so bindItem can accept either album cell type.
     */
    public class BaseAlbumViewHolder extends RecyclerView.ViewHolder {
        public BaseAlbumViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holds the new-album cell; only its root view gets a click listener.
     */
    public class NewAlbumViewHolder extends BaseAlbumViewHolder {
        View view;
        ImageView plusButton;
        TextView newRegistText;

        public NewAlbumViewHolder(View view) {
            super(view);

            this.view = view;
            plusButton = (ImageView)view.findViewById(R.id.plus_button);
            newRegistText = (TextView)view.findViewById(R.id.new_regist_text);
        }
    }

    /**
     * Holds a browsed album row with its title and selection checkbox.
     */
    public class RegisteredAlbumViewHolder extends BaseAlbumViewHolder {
        View view;
        TextView titleText;
        CheckBox checkBox;

        public RegisteredAlbumViewHolder(View view) {
            super(view);

            this.view = view;
            titleText = (TextView)view.findViewById(R.id.album_title_text);
            checkBox = (CheckBox)view.findViewById(R.id.check_box);
        }
    }

    /**
     * Both indicator helpers post to the main looper, so the browse threads and callbacks can call
     * them directly.
     */
    private void showLoading() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE rather than GONE keeps the indicator's space in the layout.
                loadingLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Records a successful album creation; failures are recorded by trackCreateAlbumResult.
     */
    private void trackCreateAlbum() {

        AnalyticsTracker.getInstance().trackAlbumUpdate("CreateAlbum", 1, null, "");
    }

    /**
     * Runs the DLNA edit command while ScreenOnCounter holds this fragment, releasing it after the
     * call returns; createAlbum treats a negative result as failure.
     */
    private int editObject(String contentUrl, String itemType, String command, EditObjectResponse response) {
        ScreenOnCounter.getInstance().acquireFragment(this);

        int result = DlnaManager.getInstance().editDmpObject( contentUrl, itemType, command, response );

        ScreenOnCounter.getInstance().releaseFragment(this);
        return result;
    }

    /**
     * Builds a non-cancelable dialog asking for an album name; the positive button validates
     * length and characters, shows the progress overlay and starts createAlbum, which dismisses
     * the dialog on success and on most failures.
     */
    private void showCreateAlbumDialog(String title, String message) {

        FrameLayout layout = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_album, null);

        ((TextView) layout.findViewById(R.id.dialog_title_text)).setText(title);

        final FordPhotoMessageEditText editText = (FordPhotoMessageEditText) layout.findViewById(R.id.edit_album_name);
        ((TextView) layout.findViewById(R.id.dialog_message_text)).setText(message);

        final TextView errorText = (TextView) layout.findViewById(R.id.input_error_text);

        final TextView positiveButton = (TextView) layout.findViewById(R.id.positive);
        final TextView negativeButton = (TextView) layout.findViewById(R.id.negative);
        final FrameLayout progressLayout = (FrameLayout) layout.findViewById(R.id.loading_progress);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // バリデーションを行う。
                final String name = ((SpannableStringBuilder) editText.getText()).toString();

                // When isIndexPastEnd returns false for the name and AppUtils.maxNameLength, the
                // over-length message is shown and nothing is sent.
                if (!AppUtils.isIndexPastEnd(name, AppUtils.maxNameLength)) {
                    errorText.setText(getString(R.string.over_character, String.valueOf(AppUtils.maxNameLength)));
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }
                int index = 0;
                boolean success = false;
                // Any value other than AppUtils.noErrorIndex, or an exception, counts as an
                // invalid character; after an exception index is still 0.
                try {
                    index = AppUtils.findIrregularIndex(name);
                    if ( index == AppUtils.noErrorIndex) {
                        success = true;
                    }
                }
                catch (Exception e) {
                    success = false;
                }
                if ( !success ) {
                    // The position is shown one-based: an invalid character at index 3 is reported
                    // as position 4, and the exception case as position 1.
                    errorText.setText(getString(R.string.edit_title_containing_irregular_character, String.valueOf(index + 1)));
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }

                InputMethodManager imm = (InputMethodManager)PhotoMessageCreateFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // The overlay stays up until createAlbum's worker thread posts the hide at its
                // end.
                progressLayout.setVisibility(View.VISIBLE);

                createAlbum(name);
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Losing focus hides the keyboard and revalidates: an empty name just disables the
        // positive button, otherwise validateTitle decides the error text and the button state.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    if (editText.getText().toString().length() <= 0) {
                        positiveButton.setEnabled(false);
                        return;
                    }
                    StringBuilder errorMessage = new StringBuilder();

                    if(AppUtils.validateTitle(editText.getText().toString(), AppUtils.maxNameLength, errorMessage) == 0) {
                        errorText.setVisibility(View.GONE);
                        positiveButton.setEnabled(true);
                    } else {
                        errorText.setText(errorMessage.toString());
                        errorText.setVisibility(View.VISIBLE);
                        positiveButton.setEnabled(false);
                    }
                } else {
                    // Gaining focus asks the dialog window to keep the soft keyboard visible; this
                    // is skipped while the field dialog is still null.
                    if (dialog != null) {
                        dialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The positive button is enabled exactly when the name is non-empty after each edit.
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() <= 0) {
                    positiveButton.setEnabled(false);
                } else {
                    positiveButton.setEnabled(true);
                }
            }
        });

        // Enter moves focus away from the field, which triggers the focus-loss validation; the
        // event is not consumed.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            editText.moveFocusToParent();
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // Not cancelable, so the dialog closes only through its buttons or createAlbum.
        dialog = new AlertDialog.Builder(getActivity()).setView(layout).create();

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Runs the create request on a new thread: it rewrites the content directory control URL with
     * the session id, sends a CreateAlbum edit, reports the outcome in a message dialog and to
     * analytics, and finally hides the dialog's progress overlay on the main thread.
     */
    private void createAlbum(String albumTitle) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                String sessionId = ForDigaApplication.getInstance().getSessionId();
                final DeviceSettings device = DeviceHistory.getSelectedDevice();
                String url = device.getContentDirectoryControlUrl();
                // Without a control URL nothing is sent; the dialog is dismissed and the failure
                // is tracked with result "1101".
                if (url != null) {

                    // ホスト部分をセッションIDに置き換える
                    String host = url.substring(0, "http://".length());
                    String next = url.substring("http://".length() + 1);
                    url = host + sessionId + next.substring(AppUtils.hostEnd(next));

                    EditObjectResponse response = new EditObjectResponse();
                    EditObjectRequest request = new EditObjectRequest();
                    request.makeEditParamForCreateAlbum(albumTitle);
                    String param = request.getEditParam();

                    int result = editObject(url, "CreateAlbum", param, response);
                    // A negative result is a failure; for result code 712 the name dialog stays
                    // open, while any other code dismisses it.
                    if (result < 0) {

                        int resultCode = response.getResultCode();
                        String error = getString(R.string.error_message_edit_object);
                        String resultNo = null;
                        if (resultCode == 712) {
                            resultNo = "1102";
                        } else {
                            dialog.dismiss();
                            resultNo = "9999";
                        }
                        // The server's error description, when present, is URL-decoded as EUC-JP
                        // and replaces the default message; if decoding throws, the default text
                        // is kept.
                        if (response.getErrorDescription() != null) {
                            try {
                                error = URLDecoder.decode(response.getErrorDescription(), "EUC-JP");
                            } catch (Exception e) {
                            }
                        }
                        showMessageDialog(getString(R.string.create_album), error);
                        trackCreateAlbumResult(error, resultNo);

                    } else {
                        // On success the name is remembered in pendingAlbumName before the
                        // completion dialog appears; pressing its button resets the album list,
                        // and tryAddAlbum then checks the new album when it arrives.
                        FordNotifier.getInstance().postNotification(33554432);
                        dialog.dismiss();

                        pendingAlbumName = albumTitle;
                        showCreateAlbumComplete(getString(R.string.create_album), getString(R.string.create_album_complete));
                        trackCreateAlbum();
                    }
                } else {
                    dialog.dismiss();
                    showMessageDialog(getString(R.string.create_album), getString(R.string.error_message_edit_object));
                    trackCreateAlbumResult(getString(R.string.error_message_edit_object), "1101");

                }

                // This runs after every outcome, including when the dialog was already dismissed.
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.findViewById(R.id.loading_progress).setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    private void showError(String message) {
        showMessageDialog( null, message );
    }

    /**
     * Does nothing when the fragment has no activity or is detached, so late results from worker
     * threads show no dialog.
     */
    private void showMessageDialog(String title, String message) {

        if (getActivity() == null) {

            return;
        }
        if (isDetached()) {

            return;
        }
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, title);
        args.putSerializable(MessageDialogFragment.messageKey, message);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        // Single-button dialog tagged errorDialogTag; onDialogButton only dismisses it.
        args.putInt(MessageDialogFragment.typeKey, 1);
        args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);

        MessageDialogFragment frg = new MessageDialogFragment();
        frg.setArguments(args);
        frg.setTargetFragment(this, 0);
        frg.show(getFragmentManager(), errorDialogTag);
    }

    private void trackCreateAlbumResult(String error, String resultNo) {

        AnalyticsTracker.getInstance().trackAlbumUpdate("CreateAlbum", 0, error, resultNo);
    }

    /**
     * Restores the list to just the "PLUS" cell and resets the paging state so the next request
     * starts again at offset 0.
     */
    private void resetAlbumList() {
        albumItems.clear();
        albumItems.add("PLUS");
        albumAdapter.notifyDataSetChanged();

        showLoading();

        totalAlbums = 0;
        nextOffset = 0;
        // -1 differs from every real offset, so the request for offset 0 is not mistaken for a
        // repeat.
        lastRequestOffset = -1;
        allAlbumsLoaded = false;

        requestMoreAlbums();
    }

    /**
     * Its button reaches onDialogButton under editAlbumCompleteTag, which reloads the album list.
     */
    private void showCreateAlbumComplete(String title, String message) {

        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, title);
        args.putSerializable(MessageDialogFragment.messageKey, message);
        args.putInt(MessageDialogFragment.typeKey, MessageDialogFragment.singleButtonType);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);

        MessageDialogFragment frg = new MessageDialogFragment();
        frg.setArguments(args);
        frg.setTargetFragment(this, 0);
        frg.show(getFragmentManager(), editAlbumCompleteTag);
    }

    @Override
    public void onFinished() {
        this.listener.onDismissSubFragment();
    }

    //プライベートモードに応じてヘッダーの表示を切り替える
    private void updateHeader(boolean isPrivateMode) {
        if(this.activity == null)
        {
            return;
        }

        if(isPrivateMode)
        {
            headerTitle.setText(R.string.private_mode_upload_header_title);
            headerTitle.setTextColor(ContextCompat.getColor(this.activity, R.color.white));
            headerLayout.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.darkgray));
        }
        else
        {
            headerTitle.setText(R.string.upload);
            headerTitle.setTextColor(ContextCompat.getColor(this.activity, R.color.white));
            headerLayout.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.menu_blue1));
        }
    }

    /* --- 選択済みサムネイルのアダプター --- */
    public class SelectedPhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context = null;
        public SelectedPhotosAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return thumbnailItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            if(position >= thumbnailItems.size()) {
                return -1;
            }

            Object item = thumbnailItems.get(position);
            if(item instanceof MediaItem) {
                MediaItem photoItem = (MediaItem)item;
                if(photoItem.isImage()) {
                    return 0;
                } else if(photoItem.isVideo()) {
                    return 1;
                }
            }
            return -1;
        }

        public int indexOfItem(Object item) {
            return thumbnailItems.indexOf(item);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder = null;
            LayoutInflater inflater = LayoutInflater.from(context);

            switch (viewType) {
                case 0: {
                    holder = new PhotoViewHolder(
                            inflater.inflate(
                                    R.layout.layout_selected_photo_list_item, viewGroup, false
                            )
                    );
                    break;
                }
                case 1: {
                    holder = new VideoViewHolder(
                            inflater.inflate(
                                    R.layout.layout_selected_photo_list_item, viewGroup, false
                            )
                    );
                    break;
                }
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            switch (getItemViewType(position)) {
                case 0: {
                    final PhotoViewHolder photoHolder = (PhotoViewHolder) viewHolder;

                    Object item = thumbnailItems.get(position);

                    //MediaItem型であること
                    if(!(item instanceof MediaItem)) {
                        return;
                    }

                    final MediaItem content = (MediaItem) item;
                    photoHolder.thumbnail.setTag (content.getMediaId());
                    photoHolder.thumbnail.setImageBitmap(null);

                    if (ImageCache.getInstance().hasDiskCache(String.valueOf(content.getMediaId()), "smapho_thumbnail")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Bitmap bitmap = ImageCache.getInstance().getFromDiskCache(String.valueOf(content.getMediaId()), "smapho_thumbnail");
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The tag check skips the bitmap if the holder has since
                                        // been rebound to another item.
                                        if (photoHolder.thumbnail.getTag().equals(content.getMediaId())) {
                                            photoHolder.thumbnail.setImageBitmap(bitmap);
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        // Items whose media id is not positive are neither cached nor queued and
                        // keep an empty thumbnail.
                        if (content.getMediaId() > 0)
                            queueThumbnail(content);
                    }

                    photoHolder.timeLayout.setVisibility(View.GONE);
                    photoHolder.timeText.setText("");

                    break;
                }
                case 1: {
                    final VideoViewHolder videoHolder = (VideoViewHolder) viewHolder;

                    Object item = thumbnailItems.get(position);

                    //MediaItem型であること
                    if(!(item instanceof MediaItem)) {
                        return;
                    }

                    final MediaItem content = (MediaItem) item;

                    videoHolder.thumbnail.setTag (content.getMediaId());
                    videoHolder.thumbnail.setImageBitmap(null);

                    if (ImageCache.getInstance().hasDiskCache(String.valueOf(content.getMediaId()), "smapho_thumbnail")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Bitmap bitmap = ImageCache.getInstance().getFromDiskCache(String.valueOf(content.getMediaId()), "smapho_thumbnail");
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (videoHolder.thumbnail.getTag().equals(content.getMediaId())) {
                                            videoHolder.thumbnail.setImageBitmap(bitmap);
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        if (content.getMediaId() > 0)
                            queueThumbnail(content);
                    }

                    // The duration is parsed from the item's title; a null title leaves the text
                    // empty.
                    videoHolder.timeLayout.setVisibility(View.VISIBLE);
                    String timeString = "";
                    if(content.getTitle() != null) {
                        int timeMills = AppUtils.parseDurationMs(content.getTitle());
                        timeString = AppUtils.formatDurationMs(timeMills);
                    }
                    videoHolder.timeText.setText(timeString);
                    break;
                }
            }
        }

        /**
         * Appends to the existing items without clearing them; onCreateView calls it once with the
         * sorted selection.
         */
        public void addAll(ArrayList<MediaItem> items) {
            for(int i = 0; i < items.size(); i++) {
                thumbnailItems.add(items.get(i));
            }
        }
    }

    /**
     * Image cell; the time overlay exists in the shared layout but is hidden when bound.
     */
    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView thumbnail;
        View timeLayout;
        TextView timeText;

        public PhotoViewHolder(View view) {
            super(view);

            this.view = view;
            thumbnail = (ImageView)view.findViewById(R.id.imageView);
            timeLayout = (View)view.findViewById(R.id.time_layout);
            timeText = (TextView)view.findViewById(R.id.timeText);
            //メニュー関係のviewは無し
        }
    }

    /**
     * Video cell using the same layout as the image cell; the time overlay is made visible when
     * bound.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView thumbnail;
        View timeLayout;
        TextView timeText;

        public VideoViewHolder(View view) {
            super(view);

            this.view = view;
            thumbnail = (ImageView)view.findViewById(R.id.imageView);
            timeLayout = (View)view.findViewById(R.id.time_layout);
            timeText = (TextView)view.findViewById(R.id.timeText);
            //メニュー関係のviewは無し
        }
    }

    /**
     * Items shown in the thumbnail strip, filled by SelectedPhotosAdapter.addAll.
     */
    private ArrayList<Object> thumbnailItems = new ArrayList<Object>();
    /**
     * Thumbnails waiting to be loaded, guarded by its own monitor; newer entries go to the front.
     */
    private LinkedList<PendingPhoto> pendingQueue = new LinkedList<PendingPhoto>();

    private BackgroundHandler thumbnailHandler = new BackgroundHandler(PhotoMessageCreateFragment.class.getSimpleName());

    /**
     * True while a loader task is posted or running; it is cleared inside pollPendingItem when the
     * queue is found empty.
     */
    private boolean thumbnailLoading = false;

    /**
     * Posts a loader to thumbnailHandler only when none is active and the item was not already
     * queued, so one task drains the whole queue.
     */
    private void queueThumbnail(MediaItem content) {
        boolean added = addPendingItem( new PendingPhoto( content ) );

        if (!thumbnailLoading && added) {
            thumbnailLoading = true;
            thumbnailHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadPendingThumbnails();
                }
            });
        }
    }

    /**
     * Rejects an item whose media id is already queued; otherwise pushes it to the front, so the
     * most recently bound thumbnail loads first.
     */
    private boolean addPendingItem(PendingPhoto item) {
        synchronized (pendingQueue) {
            for (int i=0; i < pendingQueue.size(); i++) {
                if (pendingQueue.get(i).getContent().getMediaId() == item.getContent().getMediaId()) {
                    return false;
                }
            }

            pendingQueue.addFirst(item);
        }

        return true;
    }

    /**
     * Takes the front item, or clears thumbnailLoading and returns null once the queue is empty;
     * both happen under the queue's lock.
     */
    private WeakReference<PendingPhoto> pollPendingItem() {
        synchronized (pendingQueue) {
            if (pendingQueue.size() > 0) {
                return new WeakReference<>(pendingQueue.pollFirst());
            }
            thumbnailLoading = false;
        }

        return null;
    }

    /**
     * Drains the queue on the background handler, skipping entries whose weak reference is already
     * cleared; a null thumbnail is neither cached nor retried here.
     */
    private void loadPendingThumbnails() {
        while (true) {
            WeakReference<PendingPhoto> reference = pollPendingItem();
            if (reference == null) {
                break;
            }

            final PendingPhoto pending = reference.get();
            if (pending == null) {
                continue;
            }

            Bitmap photo = pending.getContent().loadThumbnail(activity);

            if (photo != null) {

                // Saving to the disk cache first means the rebind triggered below finds the bitmap
                // through hasDiskCache.
                ImageCache.getInstance().saveToDiskCache( String.valueOf( pending.getContent().getMediaId() ), "smapho_thumbnail", photo );

                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The item is looked up again by object; if it is no longer in the strip
                        // the index is -1 and no refresh happens.
                        int postion = thumbnailAdapter.indexOfItem( pending.getContent() );

                        if (postion >= 0) {

                            thumbnailAdapter.notifyItemChanged(postion);
                        }
                    }
                });
            }
        }
    }

    /**
     * Wraps one MediaItem waiting for its thumbnail; queue de-duplication compares the wrapped
     * items' media ids.
     */
    private class PendingPhoto {
        private MediaItem content;

        public PendingPhoto( MediaItem item ) {

            content = item;
        }

        public MediaItem getContent() {

            return content;
        }
    }

    /**
     * Paging state for the album list: nextOffset is the next child index to request,
     * lastRequestOffset the last one sent (-1 for none), and allAlbumsLoaded stops further
     * requests.
     */
    private int totalAlbums = 0;
    private int lastRequestOffset = -1;
    private int nextOffset = 0;
    private boolean allAlbumsLoaded = false;
    // リモート接続中かどうか
    private boolean isRestricted;
    private ArrayList<Object> albumItems = new ArrayList<Object>();

    /**
     * Guards the check and update of lastRequestOffset so two threads cannot both send the same
     * offset.
     */
    private Object requestLock = new Object();

    /**
     * Builds a main-looper Handler per call so view updates from worker threads and browse
     * callbacks run on the UI thread.
     */
    private void postToMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post( task );
    }

    /**
     * Starts a thread that sends one browse request for the next 12 children of registeredAlbumId;
     * the results arrive through albumCallback.
     */
    private void requestMoreAlbums() {
        if ( !allAlbumsLoaded ) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (requestLock) {
                        // A repeat of the last sent offset is dropped, e.g. a second
                        // bottom-reached event before the first page returns.
                        if ( lastRequestOffset == nextOffset ) {
                            return;
                        }
                        lastRequestOffset = nextOffset;
                    }

                    contentBrowser.browseChildren(isRestricted, registeredAlbumId, lastRequestOffset, 12, albumCallback);
                }
            })).start();
        }
    }

    /**
     * Handles browse results for the album list; every method ignores calls after detach and calls
     * whose id is not registeredAlbumId, and acts only for browse type 3.
     */
    private BrowseTaskManager.BrowseListener albumCallback = new BrowseTaskManager.BrowseListener() {

        @Override
        public void onFailure(int browse, String id) {
            // Results arriving after the fragment lost its activity or was detached are dropped.
            if (getActivity() == null) {
                return;
            }
            if (isDetached()) {
                return;
            }

            switch (browse) {

                case 3:

                    if (registeredAlbumId == null)
                        return;

                    if (!registeredAlbumId.equals(id))
                        return;

                    // A failure hides the indicator and lets the same offset be requested again.
                    // allAlbumsLoaded is left unchanged.
                    synchronized (requestLock) {
                        lastRequestOffset = -1;
                    }
                    hideLoading();
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onResult(int browse, String id, int offset, DmpContentsResponse response) {
            if (getActivity() == null) {
                return;
            }
            if (isDetached()) {
                return;
            }

            switch (browse) {

                case 3:

                    if (registeredAlbumId == null)
                        return;

                    if (!id.equals(registeredAlbumId))
                        return;

                    postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                    totalAlbums = response.getTotalMatches();

                    // The response's XML result is parsed into content items, each wrapped in a
                    // DownloadEntry to read its fields.
                    List<TvContentItem> items = ContentXmlParser.parseContentList(response.getResult());

                    for (int i = 0; i < items.size(); i++) {
                        DownloadEntry entry = new DownloadEntry(deviceId, id, i);
                        entry.setContent(items.get(i));

                        // The first item whose isCopyProtected() is false stops the loop and marks
                        // the list as fully loaded, so no later items of this page are added.
                        if (!entry.getContent().isCopyProtected())
                        {
                            allAlbumsLoaded = true;
                            break;
                        }

                        ServiceInfo album = new ServiceInfo();
                        album.setName(entry.getContent().getTitle());
                        album.setUrl(entry.getContent().getId()); /* 登録アルバムのIDをとる */

                        // A match for a just-created album is added and checked by tryAddAlbum;
                        // any other album is added here, checked again if its URL is among
                        // selectedAlbums.
                        if (!tryAddAlbum(album)) {
                            // 選択済みのアルバムかをチェックする
                            for (ServiceInfo selectedAlbum : selectedAlbums) {
                                if (album.getUrl().equals(selectedAlbum.getUrl())) {
                                    album.enabled = true;
                                    break;
                                }
                            }

                            albumItems.add(album);
                        }
                    }
                    // アルバム一覧のアダプターに反映
                    albumAdapter.notifyDataSetChanged();
                    hideLoading();

                    // Advances the paging: offset 0 with 12 returned out of 30 gives nextOffset 12
                    // and more to load; the page at 24 returns 6, giving 30 and marking all
                    // loaded.
                    nextOffset = offset + response.getNumberReturned();
                    if ( !allAlbumsLoaded ) {
                        allAlbumsLoaded = (nextOffset >= response.getTotalMatches()) ? true : false;
                    }
                    }
                    });

                    break;

                default:

                    break;
            }
        }

        @Override
        public void onError(int browse, String id, String errorMessage) {
            if (getActivity() == null) {
                return;
            }
            if (isDetached()) {
                return;
            }

            switch (browse) {

                case 3:

                    if (registeredAlbumId == null)
                        return;

                    if (!registeredAlbumId.equals(id))
                        return;

                    showError(errorMessage != null && errorMessage.length() > 0  ? errorMessage : getString(R.string.error_get_photo_album_title));
                    hideLoading();

                    allAlbumsLoaded = true;
                    break;

                default:

                    break;
            }
        }
    };

    /**
     * Adds and checks the browsed album only if its name equals pendingAlbumName and fewer than 20
     * albums are selected; on success pendingAlbumName is cleared so later albums with that name
     * are handled normally.
     */
    private boolean tryAddAlbum(ServiceInfo album) {
        if ( pendingAlbumName == null ) {

            return false;
        }

        if (selectedAlbums.size() >= maxSignageSelectedAlbum) {

            return false;
        }

        if (!pendingAlbumName.equals(album.getName())) {

            return false;
        }

        album.enabled = true;
        selectedAlbums.add(album);
        pendingAlbumName = null;

        albumItems.add(album);

        return true;
    }

    // 空文字の判定
    public boolean isMessageEmpty() {
        return getMessageText().isEmpty();
    }

    // メッセージの取得
    public String getMessageText() {
        return messageEditText.getText().toString();
    }

    public ArrayList<MediaItem> getSelectedContents() {
        return selectedContents;
    }

    public ArrayList<MediaSpec> getOtherDevices() {
        return otherDevices;
    }

    /**
     * Colors the range [start, end) of the message in menu_blue1; the exclusive-exclusive flag
     * keeps text typed at either edge from inheriting the color.
     */
    private void applyHashtagColor(String hashtagCandidate, int start, int end) {
        messageText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.menu_blue1)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Implemented by the hosting activity; onMediaItemSelected receives items forwarded from the
     * upload dialog and onDismissSubFragment closes this screen.
     */
    public interface PhotoMessageListener {
        void onMediaItemSelected(MediaItem item);
        void onDismissSubFragment();
    }
}
