/*
 * Shows a full-screen dialog that lists the photo albums of the selected device, lets the user
 * check up to 20 of them or create a new one, and hands the checked albums to the target fragment.
 * The rows come from listItems: a "PLUS" marker for the create row first, then ServiceInfo albums,
 * then loadingRows trailing loading rows. Binding the loading row calls loadNextPage, which
 * browses 12 children on a worker thread; browseCallback appends the results on the main thread
 * and decides whether another loading row follows. A successful CreateAlbum stores the entered
 * name in pendingAlbumName, and the completion dialog's OK reloads the list so tryAddPendingAlbum
 * can select the new album.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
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
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.ScreenOnCounter;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.ServiceInfo;
import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.browse.BrowseClient;
import com.zennolor.ap.hebd.ford.dlna.browse.BrowseTaskManager;
import com.zennolor.ap.hebd.ford.jni.DmpContentsResponse;
import com.zennolor.ap.hebd.ford.jni.EditObjectRequest;
import com.zennolor.ap.hebd.ford.jni.EditObjectResponse;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.ContentXmlParser;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.FordPhotoMessageEditText;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * フォトアルバム選択ダイアログ
 */
public class AlbumSelectDialog extends BaseDialogFragment implements MessageDialogFragment.ButtonClickListener {

    /**
     * Callback to the target fragment. onAlbumsSelected comes from the OK button, and onCancel
     * comes from the Cancel button; each is followed by dismiss().
     */
    public interface AlbumSelectListener {
        // 選択完了時のコールバック
        void onAlbumsSelected(ArrayList<ServiceInfo> selectedAlbums);
        void onCancel();
    }

    /**
     * Set in onAttach only when the target fragment implements AlbumSelectListener; it stays null
     * otherwise.
     */
    AlbumSelectListener listener = null;
    /**
     * Created in onCreateView and used by the browse callbacks and resetList to refresh rows.
     */
    AlbumListAdapter albumAdapter;

    private RecyclerView recyclerView;
    private Button cancelButton;
    private Button okButton;
    private Activity activity = null;

    /**
     * Tag for every MessageDialogFragment shown through showMessageDialog, including create-album
     * errors that have a title; onDialogButton only dismisses dialogs with this tag.
     */
    private static String errorDialogTag = "ERROR";
    /**
     * Tag for the create-album success dialog; onDialogButton reloads the list when its button is
     * pressed.
     */
    private static String completeDialogTag = "EDIT_ALBUM_COMPLETE";

    // 選択可能なアルバム数
    private final int maxSelection = 20;
    /**
     * Albums the user has checked, in the order they were checked. onAlbumsSelected receives this
     * list object itself. Entries are matched by URL, not by object identity, because a reload
     * builds new ServiceInfo objects.
     */
    private ArrayList<ServiceInfo> selectedAlbums = new ArrayList<ServiceInfo>();

    /**
     * Row data for the adapter. Index 0 holds the "PLUS" string for the create row, and every
     * later entry is a ServiceInfo. Created in onCreateView and cleared back to the marker by
     * resetList.
     */
    private ArrayList<Object> listItems = null;

    /**
     * Container object ID passed to browseChildren. Results and errors are acted on only when
     * their requestId equals this value. It stays null when deviceId is null, and onResult then
     * appends nothing.
     */
    private String albumIdFilter = null;
    private String deviceId = null;
    /**
     * From the "albumID" argument. A browsed entry whose content ID equals this value is skipped
     * and never listed.
     */
    private String albumId = null;
    /**
     * Copied from the selected device's isRemotePairing() on each loadNextPage call and passed as
     * the first browseChildren argument.
     */
    private boolean useCache;

    private BrowseClient contentBrowser = new BrowseClient();

    /**
     * Number of loading rows after the albums, 1 or 0. It starts at 1 so the first layout binds a
     * loading row, and that bind triggers the first page load.
     */
    private int loadingRows = 1;
    // 連続クリックをしないために
    private long lastClickTime = 0;
    /**
     * Total count reported by the last matching result. A value of 0 means no count yet, and
     * loadNextPage then requests without a bound.
     */
    private int totalMatches = 0;
    /**
     * Start offset for the next browse: the previous startIndex plus the number of items returned.
     */
    private int nextStartIndex = 0;
    /**
     * Once true, onResult no longer restores the loading row. Only resetList clears it.
     */
    private boolean reachedEnd = false;
    /**
     * Guards against duplicate requests, because the loading row can be bound several times before
     * a result arrives.
     */
    private boolean isLoading = false;

    // 作成した直後のアルバムを一時的にユーザに表示するための変数
    private String pendingAlbumName;

    /**
     * @param targetFragment AlbumSelectListener のインターフェースを実装する Fragment
     * @param photoList 登録対象となる写真群（複数枚を一括登録可能）
     * @param deviceId 対象デバイスの"DUID"末尾16桁
     * @param albumId 選択済みアルバムのID
     * @return AlbumSelectDialog
     */
    public static AlbumSelectDialog newInstance(Fragment targetFragment, ArrayList<DownloadEntry> photoList,
                                                String deviceId, String albumId) {
        // Argument keys here must match those read in onCreateView ("deviceId16", "albumID").
        Bundle args = new Bundle();
        args.putSerializable("photoList", photoList);
        args.putString("deviceId16", deviceId);
        args.putString("albumID", albumId);
        AlbumSelectDialog fragment = new AlbumSelectDialog();
        fragment.setArguments(args);
        // The target fragment is where onAttach looks for the AlbumSelectListener.
        fragment.setTargetFragment(targetFragment, 0);
        return fragment;
    }

    /**
     * @param targetFragment AlbumSelectListener のインターフェースを実装する Fragment
     * @param photoList 登録対象となる写真群（複数枚を一括登録可能）
     * @param deviceId 対象デバイスの"DUID"末尾16桁
     * @return AlbumSelectDialog
     */
    public static AlbumSelectDialog newInstance(Fragment targetFragment, ArrayList<DownloadEntry> photoList, String deviceId) {
        // No "albumID" is stored, so albumId is null and onResult takes the branch that excludes
        // no album.
        Bundle args = new Bundle();
        args.putSerializable("photoList", photoList);
        args.putString("deviceId16", deviceId);
        AlbumSelectDialog fragment = new AlbumSelectDialog();
        fragment.setArguments(args);
        fragment.setTargetFragment(targetFragment, 0);
        return fragment;
    }

    /**
     * Stretches the dialog window to full screen. This runs after super, when getDialog() has its
     * window.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // On API 23 and above the Context overload sets up activity and listener, so this version
        // only calls super there.
        if (Build.VERSION.SDK_INT >= 23) {
            return;
        }
        this.activity = activity;
        Fragment target = getTargetFragment();
        if (target != null && target instanceof AlbumSelectListener) {
            listener = (AlbumSelectListener) target;
        }
    }

    // Android 6.0以上用のメソッド
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host context is an Activity.
        this.activity = (Activity) context;
        Fragment target = getTargetFragment();
        if (target != null && target instanceof AlbumSelectListener) {
            listener = (AlbumSelectListener) target;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1: タイトルなしスタイル
        setStyle(1, R.style.Theme_SubMenuDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_custom_double_button_add_photo, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        cancelButton = (Button) view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is not null-checked here; it is set only when the target fragment
                // implements the interface.
                listener.onCancel();
                dismiss();
            }
        });

        okButton = (Button) view.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the live selectedAlbums list, not a copy, to the callback.
                listener.onAlbumsSelected(selectedAlbums);
                dismiss();
            }
        });

        // The adapter reads listItems lazily in getItemCount, so listItems only has to be filled
        // before the first layout pass, as it is below.
        albumAdapter = new AlbumListAdapter(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), new LinearLayoutManager(
                getActivity()).getOrientation()));
        recyclerView.setAdapter(albumAdapter);

        Bundle args = getArguments();
        // Keys written by newInstance; albumId is null when the three-argument factory was used.
        deviceId = args.getString("deviceId16");
        albumId = args.getString("albumID");

        listItems = new ArrayList<Object>();
        // The marker makes listItems.size() equal the album count plus one, so album rows keep
        // their list index as their adapter position.
        listItems.add("PLUS");

        return view;
    }

    /**
     * Overridden with an empty body.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * Holder for the fixed "create album" row at position 0.
     */
    private class NewAlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView plusButton;
        TextView label;
        View itemView;

        public NewAlbumViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            plusButton = (ImageView)itemView.findViewById(R.id.plus_button);
            label = (TextView)itemView.findViewById(R.id.new_regist_text);
        }
    }

    /**
     * Holder with no fields. Binding it is what triggers loadNextPage.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for one album row: a checkbox and the album title.
     */
    private class AlbumViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView titleText;
        View itemView;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            checkBox = (CheckBox)itemView.findViewById(R.id.check_box);
            titleText = (TextView)itemView.findViewById(R.id.album_title_text);
        }
    }

    private class AlbumListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int typeAlbum = 0;
        private final int typeNew = 1;
        private final int typeLoading = 2;

        private Context context;

        public AlbumListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Example: the marker plus 5 albums gives 6 items; with loadingRows 1 there are 7
            // rows, and position 6 is the loading row.
            return listItems.size() + loadingRows;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always the create row; positions below listItems.size() are albums;
            // later ones are loading rows. With 6 list items, position 3 is typeAlbum and position
            // 6 is typeLoading.
            return position == 0 ? typeNew : position < listItems.size() ? typeAlbum : typeLoading;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            View itemView;

            if (viewType == typeAlbum) {
                itemView = inflater.inflate(R.layout.photo_message_create_registed_album_cell, parent, false);
                return new AlbumViewHolder(itemView);
            } else if (viewType == typeLoading) {
                return new LoadingViewHolder(inflater.inflate(R.layout.loading, parent, false));
            } else {
                itemView = inflater.inflate(R.layout.photo_message_create_new_album_regist_cell, parent, false);
                return new NewAlbumViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof AlbumViewHolder) {
                final AlbumViewHolder albumHolder = (AlbumViewHolder)holder;
                final ServiceInfo album = (ServiceInfo)listItems.get(position);
                albumHolder.titleText.setText(album.getName());

                albumHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Routes a tap anywhere on the row through the checkbox, so the same
                        // change listener handles both.
                        albumHolder.checkBox.performClick();
                    }
                });

                albumHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            // Removal compares URLs. The break right after remove keeps the
                            // for-each loop from touching the list after it changes.
                            for (ServiceInfo addedAlbum : selectedAlbums) {
                                if (addedAlbum.getUrl().equals(album.getUrl())) {
                                    selectedAlbums.remove(addedAlbum);
                                    break;
                                }
                            }
                            album.enabled = false;
                        } else {
                            // The enabled check stops a second add when setChecked(true) at bind
                            // time fires this listener for an album that is already selected.
                            if (!album.enabled) {
                                // Example: with 20 albums selected, checking a 21st shows the
                                // limit error and unchecks the box. That uncheck re-enters this
                                // listener with false, finds nothing to remove and refreshes the
                                // OK button.
                                if (selectedAlbums.size() >= maxSelection) {
                                    showError(getString(R.string.error_selection_limit_album));
                                    // イベント発火時に holder.checkBox#setChecked(true)すると次の行、トグルされてしまうので、異常ケースでいったんfalseにする。
                                    albumHolder.checkBox.setChecked(false);
                                    return;
                                }
                                album.enabled = true;
                                selectedAlbums.add(album);
                            }
                        }
                        updateOkButton();
                    }
                });

                // Called after the listener is attached, so the listener sees this state change,
                // and the enabled guards keep it from changing selectedAlbums.
                albumHolder.checkBox.setChecked(album.enabled);
            } else if (holder instanceof AlbumSelectDialog.NewAlbumViewHolder) {
                AlbumSelectDialog.NewAlbumViewHolder newHolder = (AlbumSelectDialog.NewAlbumViewHolder)holder;
                newHolder.label.setText(R.string.create_album);

                newHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 連続クリックを防ぐ
                        if (!hasElapsed(lastClickTime)) return;
                        lastClickTime = System.currentTimeMillis();

                        // A newly created album is auto-selected on reload, so creation is refused
                        // once the selection is already full.
                        if (selectedAlbums.size() >= maxSelection) {
                            showError(getString(R.string.error_selection_limit_album));
                            return;
                        }
                        // Opens the name-entry AlertDialog; the CreateAlbum request starts only
                        // from its positive button.
                        showCreateAlbumDialog(getString(R.string.create_album),
                                getString(R.string.please_input_album_name));
                    }
                });
            } else {
                LoadingViewHolder loadingHolder = (LoadingViewHolder)holder;
                // isLoading makes repeated binds of this row before a result arrives send only one
                // request.
                loadNextPage();
            }
        }
    }

    /**
     * Receives browse results on any thread and turns transaction 3 results for albumIdFilter into
     * album rows.
     */
    private BrowseTaskManager.BrowseListener browseCallback = new BrowseTaskManager.BrowseListener() {


        @Override
        public void onResult(final int transactionId, final String requestId, final int startIndex, final DmpContentsResponse result) {
            // List data and the loading row are changed only on the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onResult(transactionId, requestId, startIndex, result);
                    }
                });
                return;
            }
            // The loading row is dropped first and restored below only if more pages remain.
            loadingRows = 0;
            isLoading = false;

            // Only transaction 3 appends albums; any other ID only refreshes the row at the end of
            // the list.
            switch (transactionId) {
                case 3:
                    // Without a filter there is no request to match, so only the row where the
                    // loading row was gets refreshed.
                    if (albumIdFilter == null)
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                albumAdapter.notifyItemChanged(listItems.size()); // end of list
                            }
                        });
                    else if (albumIdFilter.equals(requestId)) {
                        // Stored for loadNextPage, which stops requesting once nextStartIndex
                        // reaches this count.
                        totalMatches = result.getTotalMatches();
                        List<TvContentItem> items = ContentXmlParser.parseContentList(result.getResult());
                        for (int i = 0; i < items.size(); i++) {
                            // Each entry is wrapped in a DownloadEntry, keyed by device, request
                            // and index in the page, before its content ID and title are read.
                            DownloadEntry entry = new DownloadEntry(deviceId, requestId, i);
                            entry.setContent(items.get(i));

                            ServiceInfo album = new ServiceInfo();
                            album.setUrl(entry.getContent().getId());
                            album.setName(entry.getContent().getTitle());

                            boolean doesContain = false;
                            // Both branches apply the same rules in the same order, and the
                            // albumId branch adds only the skip of the excluded album. The first
                            // entry that is not copy-protected ends the listing for good. Example:
                            // if item 7 of a 12-item page is not copy-protected, items 0 to 6 are
                            // listed and no loading row returns.
                            if (albumId != null) {
                                if (albumId.equals(entry.getContent().getId())) {
                                    continue;
                                } else if (!entry.getContent().isCopyProtected()) {
                                    reachedEnd = true;
                                    break;
                                } else if (tryAddPendingAlbum(album)) {
                                    continue;
                                }

                                // An album already in selectedAlbums, for example after a reload,
                                // is shown checked again by URL match.
                                for (ServiceInfo service : selectedAlbums) {
                                    if (album.getUrl().equals(service.url)) {
                                        doesContain = true;
                                        break;
                                    }
                                }
                            } else if (!entry.getContent().isCopyProtected()) {
                                reachedEnd = true;
                                break;
                            } else if (tryAddPendingAlbum(album)) {
                                continue;
                            } else {
                                for (ServiceInfo service : selectedAlbums) {
                                    if (album.getUrl().equals(service.url)) {
                                        doesContain = true;
                                        break;
                                    }
                                }
                            }

                            if (doesContain) {
                                album.enabled = true;
                            }
                            listItems.add(album);
                        }

                        // Example: startIndex 12 and 12 returned gives 24; with totalMatches 20
                        // the end is reached. When the total is 0, only an empty page ends the
                        // list.
                        nextStartIndex = startIndex + result.getNumberReturned();
                        if (!reachedEnd) {
                            reachedEnd = (result.getNumberReturned() <= 0)
                                    || ((result.getTotalMatches() > 0) && (nextStartIndex >= result.getTotalMatches()));
                        }
                        if (!reachedEnd) {
                            loadingRows = 1;
                        }
                        // Already on the main thread here, so runOnMainThread runs the
                        // notification inline.
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                albumAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                albumAdapter.notifyItemChanged(listItems.size()); // end of list
                            }
                        });
                    }
                    break;
                default:
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            albumAdapter.notifyItemChanged(listItems.size()); // end of list
                        }
                    });
            }
        }

        @Override
        public void onError(final int transactionId, String requestId, final String reason) {
            // Clears the loading state so a later bind of a loading row can request again.
            loadingRows = 0;
            isLoading = false;

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    albumAdapter.notifyItemChanged(listItems.size()); // end of list
                }
            });

            switch (transactionId) {
                case 3:
                    // An error is shown only for the album request this dialog sent. The device's
                    // reason text is preferred, and the generic title string is used when the
                    // reason is null or empty.
                    if (albumIdFilter != null && requestId.equals(albumIdFilter)) {
                        String message;
                        if (reason != null && reason.length() > 0) {
                            message = reason;
                        } else {
                            message = getString(R.string.error_get_photo_album_title);
                        }
                        showError(message);
                    }
                    break;
            }
        }

        @Override
        public void onFailure(int transactionId, String requestId) {
            // Failure only clears the loading state and refreshes the row; no message is shown.
            loadingRows = 0;
            isLoading = false;

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    albumAdapter.notifyItemChanged(listItems.size());
                }
            });

            switch (transactionId) {
                case 3:
                    if (albumIdFilter != null && requestId.equals(albumIdFilter)) {
                        // nop
                    }
                    break;
            }
        }
    };

    private void runOnMainThread(Runnable action) {
        // Runs inline when already on the main thread, so adapter notifications follow data
        // changes immediately. Otherwise posts to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(action);
    }

    /**
     * Requests up to 12 children of the album container starting at nextStartIndex on a new
     * thread. isLoading blocks overlapping calls until a callback clears it.
     */
    private void loadNextPage() {
        if (isLoading) {
            return;
        }
        isLoading = true;

        DeviceSettings device = DeviceHistory.getSelectedDevice();
        // The selected device is read fresh on each call, so the cache flag and container ID
        // follow the current device.
        useCache = device.isRemotePairing();

        if (deviceId != null)
            albumIdFilter = device.dlnaDevice.getObjectId(2);

        // Example: totalMatches 30 and nextStartIndex 24 requests items 24 to 35; with
        // nextStartIndex 30 no request is sent.
        if (totalMatches == 0 || nextStartIndex < totalMatches) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    contentBrowser.browseChildren(useCache, albumIdFilter, nextStartIndex, 12, browseCallback);
                }
            }).start();
        }
    }

    /**
     * Error messages have no title.
     */
    private void showError(String message) {
        showMessageDialog(null, message);
    }

    /**
     * The name-entry dialog from showCreateAlbumDialog; createAlbum and its negative button close
     * it.
     */
    AlertDialog editDialog = null;
    private void showMessageDialog(String title, String message) {
        Activity activity = getActivity();
        // Skips the dialog when the fragment is no longer attached to an activity.
        if (activity == null) {
            return;
        }

        if(isDetached())
            return;

        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, title);
        args.putSerializable(MessageDialogFragment.messageKey, message);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.typeKey, 1);
        args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(args);
        // Targeting this fragment sends the button press to onDialogButton under errorDialogTag.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), errorDialogTag);
    }

    /**
     * Keeps the ScreenOnCounter held for this fragment for the length of the blocking
     * editDmpObject call. It returns that call's code; createAlbum treats a negative value as
     * failure.
     */
    private int editObject(final String controlURL, final String action,
                           final String editParam, final EditObjectResponse resultArgs) {
        int ret;
        ScreenOnCounter.getInstance().acquireFragment(this);
        ret = DlnaManager.getInstance().editDmpObject(controlURL, action, editParam, resultArgs);
        ScreenOnCounter.getInstance().releaseFragment(this);
        return ret;
    }

    // 作成直後のアルバムが一覧に現れたら、選択済みとして追加する
    private boolean tryAddPendingAlbum(final ServiceInfo album) {
        // pendingAlbumName holds the name the user entered, so the match uses getName. It
        // is cleared after the first match, so later albums with the same name are listed as
        // normal rows. If the selection is already full, the album is listed unselected and
        // pendingAlbumName stays set.
        if (pendingAlbumName == null) return false;

        if (selectedAlbums.size() >= maxSelection) {
            return false;
        } else if (pendingAlbumName.equals(album.getName())) {
            album.enabled = true;
            pendingAlbumName = null;
            selectedAlbums.add(album);
            listItems.add(album);
            // Called from onResult on the main thread, so this update runs inline.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    updateOkButton();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Runs CreateAlbum on a new thread because editObject blocks. The outcome picks the analytics
     * code: "1101" when there is no control URL, "1102" for result code 712, and "9999" for other
     * failures.
     */
    private void createAlbum(final String albumName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sessionId = ForDigaApplication.getInstance().getSessionId();
                String saveControlUrl = DeviceHistory.getSelectedDevice().getContentDirectoryControlUrl();
                String controlURL = null;

                if (saveControlUrl != null) {
                    String head = "";

                    head = saveControlUrl.substring(0, "http://".length());
                    controlURL = saveControlUrl.substring("http://".length() + 1);
                    controlURL = controlURL.substring(AppUtils.hostEnd(controlURL));
                    controlURL = head + sessionId + controlURL;
                    EditObjectResponse resultArgs = new EditObjectResponse();
                    EditObjectRequest editObjectRequest = new EditObjectRequest();

                    editObjectRequest.makeEditParamForCreateAlbum(albumName);
                    final String editParam = editObjectRequest.getEditParam();
                    final String action = "CreateAlbum";

                    if (editObject(controlURL, action, editParam, resultArgs) < 0) {
                        int result =  resultArgs.getResultCode();
                        String message = getString(R.string.error_message_edit_object);
                        String resultCode = "9999";
                        // For result 712 the name dialog stays open so the user can enter another
                        // name; other failures close it.
                        if (result == 712) {
                            resultCode = "1102";
                        } else {
                            editDialog.dismiss();
                        }
                        // The device's error description, URL-decoded as EUC-JP, replaces the
                        // generic message; if decoding throws, the generic message stays.
                        if (resultArgs.getErrorDescription() != null) {
                            try {
                                message = URLDecoder.decode(resultArgs.getErrorDescription(),"EUC-JP");
                            }catch(Exception e) {
                            }
                        }
                        showMessageDialog(getString(R.string.create_album), message);
                        logCreateAlbumResult(message, resultCode);
                    } else {
                        // 登録完了イベント通知
                        FordNotifier.getInstance().postNotification(33554432);
                        editDialog.dismiss();

                        // Set before the completion dialog, whose OK reloads the list so
                        // tryAddPendingAlbum can select the new album.
                        pendingAlbumName = albumName;
                        showCompleteDialog(getString(R.string.create_album), getString(R.string.create_album_complete));
                        logAlbumCreated();
                    }
                } else {
                    editDialog.dismiss();
                    showMessageDialog(getString(R.string.create_album), getString(R.string.error_message_edit_object));
                    logCreateAlbumResult(getString(R.string.error_message_edit_object), "1101");
                }

                // The progress overlay is hidden on the main thread after every outcome.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        editDialog.findViewById(R.id.loading_progress).setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Builds and shows the album-name dialog. Its positive button checks the name and calls
     * createAlbum; focus and text listeners keep the button enabled only while the input looks
     * valid.
     */
    private void showCreateAlbumDialog(String title, String message) {
        FrameLayout editTitleDialog = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_album, null);
        TextView dialogTitle = (TextView) editTitleDialog.findViewById(R.id.dialog_title_text);
        dialogTitle.setText(title);

        final FordPhotoMessageEditText nameEdit = (FordPhotoMessageEditText) editTitleDialog.findViewById(R.id.edit_album_name);
        TextView dialogMessage = (TextView) editTitleDialog.findViewById(R.id.dialog_message_text);
        dialogMessage.setText(message);

        final TextView errorText = (TextView) editTitleDialog.findViewById(R.id.input_error_text);
        final TextView positiveButton = (TextView) editTitleDialog.findViewById(R.id.positive);
        TextView negativeButton = (TextView) editTitleDialog.findViewById(R.id.negative);
        final FrameLayout loadingLayout = (FrameLayout) editTitleDialog.findViewById(R.id.loading_progress);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String editTitle = ((SpannableStringBuilder) nameEdit.getText()).toString();
                boolean isTitleErrorLengthOver = false;
                boolean isTitleErrorIrregularCharactor = false;
                int index = 0;

                // The name passes only when AppUtils.isIndexPastEnd returns true; false shows the
                // over_character error with the limit.
                isTitleErrorLengthOver = AppUtils.isIndexPastEnd(editTitle, AppUtils.maxNameLength);
                if(!isTitleErrorLengthOver) {
                    errorText.setText(
                            getString(R.string.over_character,
                                    String.valueOf(AppUtils.maxNameLength)));
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }

                try {
                    // A valid name returns AppUtils.noErrorIndex. If the call throws, the flag
                    // stays false and the error is shown. The shown position is index + 1, so
                    // index 0 reads as character 1.
                    index = AppUtils.findIrregularIndex(editTitle);
                    isTitleErrorIrregularCharactor = (index == AppUtils.noErrorIndex);
                }catch (Exception e) {
                }

                if(!isTitleErrorIrregularCharactor) {
                    errorText.setText(
                            getString(R.string.edit_title_containing_irregular_character,
                                    String.valueOf(index + 1)));
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }

                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // The overlay stays visible until createAlbum hides it on the main thread.
                loadingLayout.setVisibility(View.VISIBLE);
                createAlbum(editTitle);
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editDialog.dismiss();
            }
        });

        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean focus) {

                // Losing focus hides the keyboard and validates with validateTitle, where 0 means
                // valid. Any non-zero result shows its message and disables the positive button.
                if (focus == false) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(nameEdit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                    if (nameEdit.getText().toString().length() <= 0) {
                        positiveButton.setEnabled(false);
                    } else {
                        StringBuilder errorMessage = new StringBuilder();
                        int errorIndex = AppUtils.validateTitle(nameEdit.getText().toString(), AppUtils.maxNameLength, errorMessage);
                        if (errorIndex == 0) {
                            errorText.setVisibility(View.GONE);
                            positiveButton.setEnabled(true);
                        } else {
                            errorText.setText(errorMessage.toString());
                            errorText.setVisibility(View.VISIBLE);
                            positiveButton.setEnabled(false);
                        }
                    }
                } else {
                    // Gaining focus forces the keyboard to show for the dialog window.
                    if (editDialog != null) editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher()  {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text re-enables the positive button, even after a focus-loss
                // error; the click handler repeats the checks.
                if (editable.toString().length() <= 0) {
                    positiveButton.setEnabled(false);
                } else {
                    positiveButton.setEnabled(true);
                }
            }
        });

        nameEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter moves focus away from the field, which runs the focus-loss validation.
                // Returning false lets the key continue to normal handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    nameEdit.moveFocusToParent();
                }
                return false;
            }
        });

        editDialog = new AlertDialog.Builder(getActivity()).setView(editTitleDialog).create();
        // Not cancelable, so it closes only through the negative button or createAlbum.
        editDialog.setCancelable(false);
        editDialog.show();
    }

    private void logCreateAlbumResult(String message, String errorCode) {
        // Records a failed CreateAlbum with status 0, the shown message and the analytics code.
        AnalyticsTracker.getInstance().trackAlbumUpdate("CreateAlbum", 0, message, errorCode);
    }

    private void logAlbumCreated() {
        // Records a successful CreateAlbum with status 1 and an empty code.
        AnalyticsTracker.getInstance().trackAlbumUpdate("CreateAlbum", 1, null, "");
    }

    private void showCompleteDialog(String title, String message) {
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, title);
        args.putSerializable(MessageDialogFragment.messageKey, message);
        // Uses completeDialogTag, so pressing its button reloads the list through onDialogButton.
        args.putInt(MessageDialogFragment.typeKey, MessageDialogFragment.singleButtonType);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), completeDialogTag);
    }

    private void resetList() {
        // Returns paging to its first-page state but keeps selectedAlbums, so reloaded albums with
        // matching URLs come back checked. Setting loadingRows to 1 brings back the loading row,
        // and binding it starts the reload.
        listItems.clear();
        listItems.add("PLUS");
        loadingRows = 1;
        totalMatches = 0;
        nextStartIndex = 0;
        reachedEnd = false;
        isLoading = false;

        albumAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDialogButton(String tag, Dialog dialog, int which, Object data) {
        // Error dialogs are only closed; the completion dialog also reloads the album list.
        if (tag.equals(errorDialogTag)) {
            dialog.dismiss();
        } else if (completeDialogTag.equals(tag)) {
            dialog.dismiss();
            resetList();
        }
    }

    private void updateOkButton() {
        // OK is enabled only while at least one album is selected.
        okButton.setEnabled(selectedAlbums.size() > 0);
    }
}
