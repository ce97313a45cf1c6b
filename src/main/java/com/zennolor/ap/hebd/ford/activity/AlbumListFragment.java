/*
 * Shows the photo albums of the selected DLNA device in a grid and lets the user open, create,
 * rename and delete them. Albums are fetched in pages of 12 through browseAlbums on a single
 * browse handler. BrowseCallback keeps only pages for the current root object, appends albums
 * through posts to the main thread, picks up to four children per album on listHandler as
 * thumbnail sources, and asks for the next page until the total is reached. Connection states from
 * browseListener drive scheduleBrowseRefresh, which browses, re-checks after a second or reports
 * an error. Edits run on new threads through sendEditRequest and end in MessageDialogFragment
 * dialogs that report back to onDialogButton, while an opened album is a
 * PhotoAlbumContentListFragment on the back stack that several public methods forward to.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.ScreenOnCounter;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.browse.BrowseClient;
import com.zennolor.ap.hebd.ford.dlna.browse.BrowseTaskManager;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader;
import com.zennolor.ap.hebd.ford.jni.DmpContentsResponse;
import com.zennolor.ap.hebd.ford.jni.EditObjectRequest;
import com.zennolor.ap.hebd.ford.jni.EditObjectResponse;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.EntryDetails;
import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.ColumnCounter;
import com.zennolor.ap.hebd.ford.ui.utility.ContentXmlParser;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.FordPhotoMessageEditText;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.DialogFragmentBase;
import com.zennolor.dokodemodiga.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlbumListFragment extends BaseFragment
        implements MessageDialogFragment.ButtonClickListener {

    /**
     * Dialog for a browse error text, created only through newInstance; its single OK button has
     * an empty handler, so pressing it just lets the dialog close.
     */
    public static class BrowseErrorDialogFragment extends DialogFragmentBase {

        /**
         * The message travels in the fragment arguments under "message" rather than a field, so
         * the framework can rebuild the dialog with the same text after recreation.
         */
        static BrowseErrorDialogFragment newInstance(String message) {
            BrowseErrorDialogFragment frag = new BrowseErrorDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getArguments is only filled when the fragment was made by newInstance; an instance
            // created any other way has no arguments here.
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
        }
    }

    /**
     * Set in onAttach; the methods below use getActivity instead.
     */
    private Activity activity;
    /** Runs delayed browse refreshes */
    private BackgroundHandler delayedRunner = new BackgroundHandler("PhotoAlbumListFragment");
    /** Album grid */
    private RecyclerView recyclerView = null;
    /** Layout holding the edit controls */
    private LinearLayout albumEditLayout = null;
    /** Edit button */
    private Button editButton = null;
    /** Add album button */
    private ImageView addAlbumButton = null;
    /** Album viewer adapter*/
    private AlbumAdapter albumAdapter = null;
    /** Album entry list*/
    private ArrayList<DownloadEntry> albumItems = new ArrayList<DownloadEntry>();
    /** Thumbnail keys of each album, keyed by album id */
    private HashMap<String, ArrayList<String>> albumThumbnailKeys = new HashMap<>();
    /** Album browser */
    private BrowseClient dlnaBrowser = new BrowseClient();
    /** Session of the selected device */
    private DeviceSessionManager sessionManager = DeviceSessionManager.getInstance();
    /** Loading message screen*/
    private RelativeLayout loadingLayout = null;
    /** Shown when there are no albums */
    private LinearLayout noContentsLayout = null;
    /** Message dialog error*/
    private BrowseErrorDialogFragment errorDialog = null;
    /** Whether the selected device is paired remotely */
    private boolean fromLocalServer;
    /** Device Id*/
    private String containerId;
    /** Root object id of the photo albums */
    private String rootObjectId = null;
    /** Total number of albums reported by the device */
    private int totalMatches = 0;
    /** Loads the thumbnails of each album */
    private BackgroundHandler listHandler = new BackgroundHandler("PhotoAlbumList");
    /** Connection state of the selected device */
    private int browseState = 4;
    /** Id from the last status change */
    private int lastStateId = 0;
    /** Set when the album browse fails */
    private boolean noResults = false;
    /** Initial loading message display*/
    private TextView initMessageText;
    /** Time of the last press in milliseconds */
    private long lastClickTime = 0;
    /** Lock object */
    private Object lock = new Object();
    /** Browse thread*/
    private BackgroundHandler browseHandler = new BackgroundHandler("BrowseHandler");
    /** Back stack listener added by onCreateView */
    private FragmentManager.OnBackStackChangedListener backStackListener = null;

    /**
     * Implemented by the hosting activity, which onAttach picks up. It is told "CreateAlbum" or
     * "DestroyAlbum", with null results, once the matching completion dialog has been dismissed.
     */
    public interface AlbumOperationListener {
        void onMessageReceived(final String command, final ArrayList<EntryDetails> results);
    }

    /**
     * Stays null when the activity does not implement AlbumOperationListener, and onDialogButton
     * checks for that.
     */
    private AlbumOperationListener albumOperationListener = null;
    /** Number of failed connection attempts */
    private int retryCount = 0;
    /**  DeviceSessionManager Status listener */
    private DeviceSessionManager.StatusListener browseListener = new DeviceSessionManager.StatusListener() {
        @Override
        public void onStatusChanged(int state, String statusTag, int id) {
            browseState = state;
            if (id != lastStateId) {
                retryCount = 0;
            }
            lastStateId = id;
            switch (state) {
                case 1:
                case 3:
                    retryCount = 0;
                    break;
                case 4:
                    ++retryCount;
                    break;
                default:
                    // Other states leave the counter as it is, apart from the reset for a new id
                    // above.
                    return;
            }
        }
    };

    /**
     * Created on the browse handler thread by browseAlbums, and set back to null there after a
     * cancel, so the next browse gets a fresh, uncancelled callback.
     */
    private BrowseCallback browseCallback = null;

    /**
     * Receives browse pages for the album root. It is cancelled as a whole object, so results
     * still in flight for a replaced callback are ignored.
     */
    private class BrowseCallback implements BrowseTaskManager.BrowseListener {

        /**
         * Volatile so that a cancel() from one thread is seen by result delivery and by the
         * runnables this callback posts to other threads.
         */
        private volatile boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        /**
         * Fills the grid from one page. It parses the items, builds an entry and thumbnail indices
         * per album, posts the album append and the thumbnail work, then chains the next page.
         * Each step re-checks cancelled so a reload stops it part way.
         */
        @Override
        public void onResult(int browseId, String objectId, int startIndex, DmpContentsResponse response) {

            if (cancelled) return;

            // Only browse id 3 is handled; results for other ids are passed over.
            if (browseId != 3) return;

            // A page for another container, such as the root of a device selected earlier, is
            // dropped because rootObjectId has moved on.
            if (rootObjectId == null) return;

            if (!objectId.equals(rootObjectId)) {
                return;
            }

            // A positive total clears a noResults flag left by an earlier onFailure, so later
            // refreshes browse again instead of just hiding the spinner.
            totalMatches = response.getTotalMatches();
            if (totalMatches > 0) {
                noResults = false;
            }

            List<TvContentItem> items = ContentXmlParser.parseContentList(response.getResult());

            for (int i = 0; i< items.size(); ++i) {

                if (cancelled) return;

                // The entry is identified by device, parent object and the item's position i
                // within this page.
                final DownloadEntry entry = new DownloadEntry(containerId, objectId, i);
                entry.setContent(items.get(i));

                // This is a blocking count made on the thread that delivers the result; the number
                // decides which children become thumbnail sources.
                int children = dlnaBrowser.countChildren(fromLocalServer, entry.getContent().getId(), 0, 1);
                final ArrayList<Integer> indices = new ArrayList<>();

                // Pick up to four evenly spaced children as thumbnails
                if (children >= 4) {
                    // Example: 10 children gives mod 2 and indices 0, 2, 4, 6 (the loop stops at
                    // four). Exactly 4 children gives mod 1 and indices 0 to 3. With 3 children
                    // the else branch takes 0, 1, 2, and with 0 children no thumbnails are chosen.
                    int mod = children / 4;
                    for (int index = 0; index < children; index += mod) {
                        indices.add(index);

                        if (indices.size() >= 4) break;
                    }
                } else {
                    for (int index = 0; index < children; index += 1) {
                        indices.add(index);
                    }
                }

                final String albumId = entry.getContent().getId();
                // The append is posted so albumItems, which the adapter reads, only grows on the
                // main thread. It is skipped when a reload cancelled this callback in the
                // meantime.
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) albumItems.add(entry);
                    }
                });

                // Runs on listHandler so slow child browses do not hold up paging. Each chosen
                // index is browsed alone and only the first item of the returned page is used.
                listHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        ArrayList<DownloadEntry> entries = new ArrayList<>();

                        ArrayList<String> imageList = new ArrayList<>();

                        for (int j = 0; j < indices.size(); j += 1) {

                            DmpContentsResponse response =
                                    dlnaBrowser.browseChildren(fromLocalServer, entry.getContent().getId(), indices.get(j));

                            if (response != null) {

                                List<TvContentItem> list =
                                        ContentXmlParser.parseContentList(response.getResult());

                                // A null or empty child page skips that index, so an album can end
                                // up with fewer thumbnail keys than chosen indices.
                                if ((list == null) || (list.size() == 0)) continue;

                                DownloadEntry childEntry =
                                        new DownloadEntry(containerId, entry.getContent().getId(), indices.get(j));
                                childEntry.setContent(list.get(0));
                                entries.add(childEntry);

                                // The key is the format name, falling back to the id. It gains
                                // "_TEMP" when the item has a thumbnail but no small thumbnail
                                // resource. onBindViewHolder joins these keys into the album's
                                // cache key, so a different key set points to a different cached
                                // image.
                                String imageId = childEntry.getContent().getFormatName();

                                if (imageId == null) {
                                    imageId = childEntry.getContent().getId();
                                }

                                if (imageId != null) {

                                    if (!childEntry.getContent().hasSmallThumbnailResource() && childEntry.getContent().hasThumbnail()) {
                                        imageId = imageId + "_TEMP";
                                    }

                                    imageList.add(imageId);
                                }
                            }
                        }

                        // Synchronized because onBindViewHolder reads the same map on the main
                        // thread while listHandler writes it.
                        synchronized (albumThumbnailKeys) { albumThumbnailKeys.put(albumId, imageList); }

                        // The downloader receives the album with its chosen children.
                        // downloadListener later refreshes rows whose entry path equals
                        // rootObjectId.
                        PhotoDownloader.getInstance().enqueueBatchDownload(entry, entries);
                    }
                });
            }

            // Posted after the loop, so it runs behind all album appends queued above and redraws
            // the grid once per page.
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    albumAdapter.notifyDataSetChanged();
                    hideLoadingLayout();
                }
            });

            // Paging example: startIndex 0, 12 returned, 30 total gives nextIndex 12, so the next
            // page of 12 starts there. Pages 12 and 24 follow, and 24 + 6 = 30 ends the chain. The
            // browse is done once the sum reaches a nonzero total, or when a page returns nothing.
            final int nextIndex = startIndex + response.getNumberReturned();

            // Worked against the example above: with 12 returned from startIndex 24 and a total of
            // 30, nextIndex is 36, which is at least 30, so paging stops.
            boolean isDone = (response.getNumberReturned() <= 0)
                    || ((response.getTotalMatches() > 0) && (nextIndex >= response.getTotalMatches()));

            // browseAlbums posts to browseHandler, so the next page is fetched only after this
            // callback returns, one page at a time.
            if (!isDone && !cancelled) {
                browseAlbums(fromLocalServer, rootObjectId, nextIndex, 12);
            }

            // Posted after the adapter refresh, so the empty-view decision sees the albums
            // appended from this page.
            updateNoContentsVisibility();
        }

        /**
         * Shows the device's error text, or the default photo error text when it is null or empty,
         * for a browse of the current root.
         */
        @Override
        public void onError(final int browseId, String objectId, final String errorMessage) {

            if (browseId != 3) return;

            if (rootObjectId == null) return;

            if (!objectId.equals(rootObjectId)) {
                return;
            }

            // An error is not treated as an empty result, so navigateBack and
            // scheduleBrowseRefresh may browse again instead of only hiding the spinner.
            noResults = false;

            showBrowseError(errorMessage == null || errorMessage.length() <= 0 ?
                    getString(R.string.photo_browse_error_default) : errorMessage);

            hideLoadingLayout();
        }

        /**
         * Marks the root browse as failed. With noResults set, navigateBack and
         * scheduleBrowseRefresh only hide the spinner until a later result with a positive total
         * clears the flag.
         */
        @Override
        public void onFailure(final int browseId, String objectId) {

            if (browseId != 3) return;

            if (rootObjectId == null) return;

            if (!objectId.equals(rootObjectId)) {
                return;
            }

            noResults = true;

            hideLoadingLayout();

            updateNoContentsVisibility();
        }
    }

    /**
     * Dialog tags that onDialogButton compares to decide which dialog a button press came from.
     */
    private static String ERROR_DIALOG_TAG = "ERROR";

    private static String DELETE_DIALOG_TAG = "DELETE";

    private static String EDIT_COMPLETE_TAG = "EDIT_ALBUM_COMPLETE";

    private static String DESTROY_COMPLETE_TAG = "DESTROY_ALBUM_COMPLETE";

    private static String CREATE_COMPLETE_TAG = "CREATE_ALBUM_COMPLETE";

    /** Album waiting for delete confirmation */
    private DownloadEntry pendingDeleteItem = null;

    /**
     * Posts to the main thread, so the browse callback and the edit threads can call it directly.
     */
    private void hideLoadingLayout() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Hides only the first-load spinner and message inside loadingLayout; the layout itself keeps
     * its visibility.
     */
    private void hideInitLoading() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.findViewById(R.id.init_loading).setVisibility(View.INVISIBLE);
                initMessageText.setVisibility(View.INVISIBLE);
            }
        });
    }
    
    /**
     * The target fragment makes the OK press come back to onDialogButton under
     * CREATE_COMPLETE_TAG, which then notifies albumOperationListener.
     */
    private void showCreateAlbumDialog() {
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, getString(R.string.create_album));
        args.putSerializable(MessageDialogFragment.messageKey, getString(R.string.create_album_complete));
        args.putInt(MessageDialogFragment.typeKey, MessageDialogFragment.singleButtonType);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), CREATE_COMPLETE_TAG);
    }

    /**
     * Same as the create dialog, but under DESTROY_COMPLETE_TAG, so the listener hears
     * "DestroyAlbum".
     */
    private void showDestroyAlbumDialog() {
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, getString(R.string.delete_album));
        args.putSerializable(MessageDialogFragment.messageKey, getString(R.string.done_delete_complete));
        args.putInt(MessageDialogFragment.typeKey, MessageDialogFragment.singleButtonType);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), DESTROY_COMPLETE_TAG);
    }

    /**
     * Posted so it runs after any album appends already queued; an empty albumItems shows the
     * no-contents view.
     */
    private void updateNoContentsVisibility() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (albumItems.size() == 0) {
                    noContentsLayout.setVisibility(View.VISIBLE);
                } else {
                    noContentsLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Measures the screen and lets ColumnCounter fit album items into it, with at least 2 columns.
     * Portrait puts the shorter side first and landscape the longer side. Example: metrics of 1080
     * by 1920 in portrait give 1080 and 1920; in landscape they give 1920 and 1080. Any other
     * orientation passes width and height as they are.
     */
    private int calculateColumnCount() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        Configuration configuration = ForDigaApplication.getInstance().getResources().getConfiguration();

        int orientation = configuration.orientation;

        int smaller = 0;
        int larger = 0;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            smaller = Math.min(metrics.widthPixels, metrics.heightPixels);
            larger = Math.max(metrics.widthPixels, metrics.heightPixels);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            smaller = Math.max(metrics.widthPixels, metrics.heightPixels);
            larger = Math.min(metrics.widthPixels, metrics.heightPixels);
        } else {
            smaller = metrics.widthPixels;
            larger = metrics.heightPixels;
        }

        ColumnCounter counter =
                new ColumnCounter(getActivity(), R.layout.layout_photo_album_list_item, smaller, larger);

        int numColumns = counter.columnCount();

        if (numColumns < 2) numColumns = 2;

        return numColumns;
    }

    /**
     * Skips the update once the fragment has no activity, because calculateColumnCount needs
     * resources and an activity.
     */
    private synchronized void updateGridColumns() {

        if (getActivity() == null || isDetached()) return;

        if ((recyclerView != null) && (recyclerView.getLayoutManager() instanceof GridLayoutManager)) {

            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanCount(calculateColumnCount());
        }
    }

    /**
     * Keeps the ScreenOnCounter hold for this fragment for the duration of the blocking editObject
     * call. Callers treat a negative result as failure and read the details from response.
     */
    private int sendEditRequest(String url, String action, String param, EditObjectResponse response) {

        int result;

        ScreenOnCounter.getInstance().acquireFragment(this);

        result = DlnaManager.getInstance().editObject(url, action, param, response);

        ScreenOnCounter.getInstance().releaseFragment(this);

        return result;
    }

    /**
     * A fresh handler on the main looper each time. Even a call from the main thread runs later,
     * so posts made in sequence run in the same order.
     */
    private void postToMainThread(Runnable task) {
        (new Handler(Looper.getMainLooper())).post(task);
    }

    /**
     * Renames an album on a new thread. The device control URL gets the session id as host, an
     * UpdateAlbumTitle request is sent, and on success the title is changed in place and the row
     * redrawn. Every path finally hides the dialog's spinner that the positive button showed.
     */
    private void updateAlbumTitle(final DownloadEntry entry, final String newTitle) {

        final String id = entry.getContent().getId();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String sessionId = ForDigaApplication.getInstance().getSessionId();
                String selectedURL = DeviceHistory.getSelectedDevice().getContentDirectoryControlUrl();
                if (selectedURL != null) {
                    // Replace the host of the control URL with the session address
                    String scheme = selectedURL.substring(0, "http://".length());
                    String rest = selectedURL.substring("http://".length() + 1);
                    String portAndPath = rest.substring(AppUtils.hostEnd(rest));
                    String url = scheme + sessionId + portAndPath;

                    String result = null;

                    EditObjectResponse response = new EditObjectResponse();
                    EditObjectRequest editRequest = new EditObjectRequest();

                    /*Send edit*/
                    editRequest.makeEditParamForUpdateAlbumTitle(id, newTitle);
                    String editParam = editRequest.getEditParam();
                    // Blocks this worker thread until the device answers; the dialog spinner stays
                    // visible meanwhile.
                    int editResult = sendEditRequest(url, "UpdateAlbumTitle", editParam, response);
                    if (editResult < 0) {
                        String errorStr = getString(R.string.error_message_edit_object);
                        String errorCode = "9999";
                        // Result code 712 is recorded as "1102" and leaves the edit dialog open so
                        // the name can be changed and sent again. Any other failure closes the
                        // dialog and is recorded as "9999".
                        if(response.getResultCode() == 712){
                            errorCode = "1102";
                        }
                        else{
                            editDialog.dismiss();
                        }
                        // The device description is URL-decoded as EUC-JP; if decoding throws, the
                        // generic edit error text is kept.
                        if(response.getErrorDescription() != null){
                            try {
                                errorStr = URLDecoder.decode(response.getErrorDescription(), "EUC-JP");
                            }
                            catch(Exception e){
                            }
                        }
                        result = errorStr;
                        showErrorDialog(getString(R.string.edit_album_name), result);
                        trackEvent("UpdateAlbumTitle", result, errorCode);
                    }else{
                        /*Successful*/
                        postToMainThread(new Runnable(){
                            @Override
                            public void run() {
                                editDialog.dismiss();
                                // The entry object itself is changed, so the adapter shows the new
                                // title as soon as the row is rebound.
                                int idx = albumItems.indexOf(entry);
                                entry.getContent().setTitle(newTitle);
                                albumAdapter.notifyItemChanged(idx);
                                showEditCompleteDialog(getString(R.string.edit_album_name), getString(R.string.rename_album_complete));
                                trackAlbumEvent("UpdateAlbumTitle");
                            }
                        });
                    }
                }
                else{
                    // No control URL for the device: the request is never sent, and the failure is
                    // recorded as "1101".
                    String errorStr = getString(R.string.error_message_edit_object);
                    String errorCode = "1101";

                    editDialog.dismiss();
                    showErrorDialog(getString(R.string.edit_album_name), errorStr);
                    trackEvent("UpdateAlbumTitle", errorStr, errorCode);
                }
                // Runs in every branch, after the dialog may already have been dismissed above.
                postToMainThread(new Runnable(){
                    @Override
                    public void run() {
                        editDialog.findViewById(R.id.loading_progress).setVisibility(View.GONE);
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * Shared by create (entry null) and rename. The positive button checks the length, then
     * irregular characters, then starts the background create or rename. Focus loss runs
     * AppUtils.validateTitle, and text changes enable the button only for a non-empty name that
     * differs from the current title.
     */
    private void showEditAlbumDialog(final String title, final String message, final DownloadEntry entry) {

        FrameLayout layout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_album, null);

        TextView alertTitle = (TextView) layout.findViewById(R.id.dialog_title_text);
        alertTitle.setText(title);

        final FordPhotoMessageEditText editText = (FordPhotoMessageEditText) layout.findViewById(R.id.edit_album_name);

        TextView text = (TextView) layout.findViewById(R.id.dialog_message_text);
        text.setText(message);

        final TextView inputErrorText = (TextView) layout.findViewById(R.id.input_error_text);
        final TextView positive = (TextView) layout.findViewById(R.id.positive);
        final TextView negative = (TextView) layout.findViewById(R.id.negative);
        final FrameLayout loadingProgress = (FrameLayout) layout.findViewById(R.id.loading_progress);

        positive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String fieldText = ((SpannableStringBuilder) editText.getText()).toString();

                // A name past AppUtils.maxNameLength stops here with the over-length message,
                // before the character check.
                if (AppUtils.isIndexPastEnd(fieldText, AppUtils.maxNameLength) == false) {

                    inputErrorText.setText(getString(R.string.over_character, String.valueOf(AppUtils.maxNameLength)));
                    inputErrorText.setVisibility(View.VISIBLE);

                    return;
                }

                boolean valid = false;

                int index = 0;

                try {
                    // An exception counts as invalid and leaves index at 0. The message shows
                    // index + 1, so position 2 is reported as 3, and an exception reports position
                    // 1.
                    index = AppUtils.findIrregularIndex(fieldText);

                    valid = index == AppUtils.noErrorIndex;
                }
                catch(Exception e) {
                    valid = false;
                }

                if (valid) {

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // The spinner stays until the background create or rename hides it in its
                    // final post.
                    loadingProgress.setVisibility(View.VISIBLE);

                    // A null entry means the dialog came from the add button, so a new album is
                    // created instead of renaming one.
                    if (entry == null) {
                        createAlbumInBackground(fieldText);
                    }
                    else {
                        updateAlbumTitle(entry, fieldText);
                    }

                }
                else {
                    inputErrorText.setText(getString(R.string.edit_title_containing_irregular_character, String.valueOf(index + 1)));
                    inputErrorText.setVisibility(View.VISIBLE);
                }
            }
        });

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDialog.dismiss();
            }
        });

        // On focus loss the keyboard is hidden and the full validateTitle check decides whether
        // positive is enabled. Empty text, or text equal to the current title, keeps it disabled.
        // On focus gain the dialog window asks for the soft keyboard to stay visible.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus == false) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    String replacement = editText.getText().toString();

                    if (replacement.length() > 0) {

                        if ((entry == null) || (!replacement.equals(entry.getContent().getTitle()))) {
                            StringBuilder error = new StringBuilder();
                            int result = AppUtils.validateTitle(editText.getText().toString(), AppUtils.maxNameLength, error);
                            if (result == 0) {
                                inputErrorText.setVisibility(View.GONE);
                                positive.setEnabled(true);
                            }
                            else {
                                inputErrorText.setText(error.toString());
                                inputErrorText.setVisibility(View.VISIBLE);
                                positive.setEnabled(false);
                            }
                        }
                        else {
                            positive.setEnabled(false);
                            inputErrorText.setVisibility(View.GONE);
                        }

                    }
                    else {
                        positive.setEnabled(false);
                        inputErrorText.setVisibility(View.GONE);
                    }

                }
                else {

                    if (editDialog != null) {
                        editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });

        // Only checks emptiness and difference from the current title; the full character check
        // happens on focus loss and again on the positive click.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String replacementName = s.toString();
                if (replacementName.length() > 0) {
                    if ((entry == null) || (!replacementName.equals(entry.getContent().getTitle()))) {
                        positive.setEnabled(true);
                    }else{
                        positive.setEnabled(false);
                    }
                }
                else{
                    positive.setEnabled(false);
                }
            }
        });

        // Enter moves focus to the parent, which triggers the focus-loss validation above.
        // Returning false lets the key be handled as usual.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    editText.moveFocusToParent();
                }

                return false;
            }
        });

        // Prefilling the current title also runs afterTextChanged, which disables positive because
        // the text equals the title.
        if (entry != null) {
            editText.setText(entry.getContent().getTitle());
        }

        // Not cancelable, so the dialog closes only through the negative button or the background
        // create and rename threads.
        editDialog = new AlertDialog.Builder(getActivity()).setView(layout).create();
        editDialog.setCancelable(false);
        editDialog.show();
    }

    /**
     * Holds the most recently shown edit dialog; the background threads dismiss it and reach its
     * spinner through this field.
     */
    AlertDialog editDialog = null;

    /**
     * Creates an album on a new thread with the same URL building and error handling as
     * updateAlbumTitle. On success it posts a notification, closes the edit dialog and shows the
     * create completion dialog. albumItems is not changed here; the listener hears about it when
     * that dialog is dismissed.
     */
    private void createAlbumInBackground(final String albumName) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String sessionId = ForDigaApplication.getInstance().getSessionId();
                String selectedURL = DeviceHistory.getSelectedDevice().getContentDirectoryControlUrl();
                if (selectedURL != null) {
                    String scheme = selectedURL.substring(0, "http://".length());
                    String rest = selectedURL.substring("http://".length() + 1);
                    String portAndPath = rest.substring(AppUtils.hostEnd(rest));
                    String url = scheme + sessionId + portAndPath;

                    String result = null;

                    EditObjectResponse response = new EditObjectResponse();
                    EditObjectRequest editRequest = new EditObjectRequest();

                    /*Send edit*/
                    editRequest.makeEditParamForCreateAlbum(albumName);
                    String editParam = editRequest.getEditParam();
                    int editResult = sendEditRequest(url, "CreateAlbum", editParam, response);
                    if (editResult < 0) {
                        String errorStr = getString(R.string.error_message_edit_object);
                        String errorCode = "9999";
                        if(response.getResultCode() == 712){
                            errorCode = "1102";
                        }
                        else{
                            editDialog.dismiss();
                        }
                        if(response.getErrorDescription() != null){
                            try {
                                errorStr = URLDecoder.decode(response.getErrorDescription(), "EUC-JP");
                            }
                            catch(Exception e){
                            }
                        }
                        result = errorStr;
                        showErrorDialog(getString(R.string.create_album), result);
                        trackEvent("CreateAlbum", result, errorCode);
                    }else{
                        /*Successful*/
                        FordNotifier.getInstance().postNotification(33554432);

                        editDialog.dismiss();

                        showCreateAlbumDialog();

                        trackAlbumEvent("CreateAlbum");
                    }
                }
                else{
                    String errorStr = getString(R.string.error_message_edit_object);
                    String errorCode = "1101";

                    editDialog.dismiss();
                    showErrorDialog(getString(R.string.create_album), errorStr);
                    trackEvent("CreateAlbum", errorStr, errorCode);
                }
                postToMainThread(new Runnable(){
                    @Override
                    public void run() {
                        editDialog.findViewById(R.id.loading_progress).setVisibility(View.GONE);
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * Deletes an album on a new thread. A MainActivity overlay is shown before the thread starts
     * and hidden by its final post in every branch, so it covers the whole request.
     */
    private void destroyAlbumInBackground(final String objectId) {

        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.setOverlayVisible(true);
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String sessionId = ForDigaApplication.getInstance().getSessionId();
                String selectedURL = DeviceHistory.getSelectedDevice().getContentDirectoryControlUrl();
                if (selectedURL != null) {
                    String scheme = selectedURL.substring(0, "http://".length());
                    String rest = selectedURL.substring("http://".length() + 1);
                    String portAndPath = rest.substring(AppUtils.hostEnd(rest));
                    String url = scheme + sessionId + portAndPath;

                    String result = null;

                    EditObjectResponse response = new EditObjectResponse();
                    EditObjectRequest editRequest = new EditObjectRequest();

                    /*Send edit*/
                    editRequest.makeEditParamForDestroyAlbum(objectId);
                    String editParam = editRequest.getEditParam();
                    int editResult = sendEditRequest(url, "DestroyAlbum", editParam, response);
                    if (editResult < 0) {
                        // No dialog is dismissed on failure here, because the delete confirmation
                        // was already closed in onDialogButton.
                        String errorStr = getString(R.string.error_message_edit_object);
                        String errorCode = "9999";
                        if(response.getResultCode() == 712){
                            errorCode = "1102";
                        }
                        if(response.getErrorDescription() != null){
                            try {
                                errorStr = URLDecoder.decode(response.getErrorDescription(), "EUC-JP");
                            }
                            catch(Exception e){
                            }
                        }
                        result = errorStr;
                        showErrorDialog(getString(R.string.delete_album), result);
                        trackEvent("DestroyAlbum", result, errorCode);
                    }else{
                        /*Successful*/
                        FordNotifier.getInstance().postNotification(67108864);

                        showDestroyAlbumDialog();
                        trackAlbumEvent("DestroyAlbum");
                    }
                }
                else{
                    String errorStr = getString(R.string.error_message_edit_object);
                    String errorCode = "1101";

                    showErrorDialog(getString(R.string.delete_album), errorStr);
                    trackEvent("DestroyAlbum", errorStr, errorCode);
                }
                postToMainThread(new Runnable(){
                    @Override
                    public void run() {
                        if (getActivity() instanceof MainActivity) {
                            MainActivity activity = (MainActivity) getActivity();
                            activity.setOverlayVisible(false);
                        }
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * Reports a failed album edit with 0, the error text and the error code; trackAlbumEvent
     * reports success with 1 and an empty code.
     */
    private void trackEvent(final String operation, final String errorMessage, final String errorCode) {

        AnalyticsTracker.getInstance().trackAlbumUpdate(operation, 0, errorMessage, errorCode);
    }

    private void trackAlbumEvent(final String operation) {

        AnalyticsTracker.getInstance().trackAlbumUpdate(operation, 1, null, "");
    }

    /**
     * Unlike the completion and delete dialogs, this one sets no target fragment. It is type 1,
     * with the positive button as the recommended button.
     */
    private void showErrorDialog(String title, String message) {

        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, title);
        args.putSerializable(MessageDialogFragment.messageKey, message);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.typeKey, 1);
        args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), ERROR_DIALOG_TAG);
    }

    private void showEditCompleteDialog(String title, String message) {

        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, title);
        args.putSerializable(MessageDialogFragment.messageKey, message);
        args.putInt(MessageDialogFragment.typeKey, MessageDialogFragment.singleButtonType);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), EDIT_COMPLETE_TAG);
    }

    /**
     * A null entry makes showEditAlbumDialog create a new album rather than rename one.
     */
    private void showNewAlbumNameDialog(String title, String message) {
        showEditAlbumDialog(title, message, null);
    }

    /**
     * Shown only when the last photo function is 3. Any earlier browse error dialog is dismissed
     * first, so at most one of them is kept in errorDialog.
     */
    private void showBrowseError(String errorText) {

        if (AppPreferences.getLastPhotoFunction() != 3) return;

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        errorDialog = BrowseErrorDialogFragment.newInstance(errorText);

        errorDialog.show(getFragmentManager(), null);
    }

    /**
     * Same error dialog, with no title.
     */
    private void showErrorMessage(String message) {
        showErrorDialog(null, message);
    }

    /**
     * Two-button dialog aimed back at this fragment under DELETE_DIALOG_TAG; the album it asks
     * about is kept in pendingDeleteItem.
     */
    private void showDeleteConfirmDialog(String name) {

        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, getString(R.string.delete_album));
        args.putSerializable(MessageDialogFragment.messageKey, getString(R.string.confirm_delete_album, name));
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.negativeKey, R.string.cancel);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), DELETE_DIALOG_TAG);
    }

    /** Handle response from message dialog*/
    @Override
    public void onDialogButton(String dialogTag, final Dialog dialog, int which, Object extraData) {

        // Every tag dismisses its own dialog. Only DELETE with the positive button starts work,
        // and the two completion tags inform albumOperationListener.
        if (dialogTag.equals(ERROR_DIALOG_TAG)) {
            dialog.dismiss();
        }
        if (dialogTag.equals(DELETE_DIALOG_TAG)) {
            dialog.dismiss();
            // Cancel, or a missing pending album, only closes the confirmation. pendingDeleteItem
            // is not cleared and is replaced on the next delete tap.
            if ((which == DialogInterface.BUTTON_POSITIVE) && (pendingDeleteItem != null)) {
                destroyAlbumInBackground(pendingDeleteItem.getContent().getId());
            }
        }
        if (dialogTag.equals(EDIT_COMPLETE_TAG)) {
            dialog.dismiss();
        }
        if (dialogTag.equals(CREATE_COMPLETE_TAG)) {
            dialog.dismiss();
            if (albumOperationListener != null) {
                albumOperationListener.onMessageReceived("CreateAlbum", null);
            }
        }
        if (dialogTag.equals(DESTROY_COMPLETE_TAG)) {
            dialog.dismiss();
            if (albumOperationListener != null) {
                albumOperationListener.onMessageReceived("DestroyAlbum", null);
            }
        }

    }
    /** Opens the contents of an album from a push notification */
    public void openAlbumContents(String id, String title) {

        // Unlike a tap in the grid, which passes the content as "OBJECT", this passes only the id
        // with "FROMPUSH". The fragment goes on the back stack, so going back pops it and
        // onBackStackChanged runs handleBack.
        Bundle args = new Bundle();
        args.putString("OBJECTID", id);
        args.putBoolean("FROMPUSH", true);

        PhotoAlbumContentListFragment fragment = new PhotoAlbumContentListFragment();
        fragment.setArguments(args);

        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.album_container_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
    }

    /** Passes updated details to the open album */
    public void refreshAlbumContents(String albumId, ArrayList<EntryDetails> detailsList) {

        // Does nothing when no album is open in album_container_layout.
        PhotoAlbumContentListFragment fragment = (PhotoAlbumContentListFragment) getFragmentManager().findFragmentById(R.id.album_container_layout);

        if (fragment != null) {
            fragment.applyEntryDetails(detailsList);
        }
    }

    /**
     * Removes the given entries from the open album's adapter. It returns when the fragment is not
     * attached to a manager, or when the container holds some other fragment.
     */
    public void updateContentsList(ArrayList<DownloadEntry> entries) {

        FragmentManager fragmentManager = getFragmentManager();

        if (fragmentManager == null) return;

        BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentById(R.id.album_container_layout);

        if (fragment != null && fragment instanceof PhotoAlbumContentListFragment) {
            ((PhotoAlbumContentListFragment) fragment).removeAllFromAdapter(entries);
        }
    }

    /**
     * Every browse is posted to the single browseHandler, so pages and cancel steps run in the
     * order they were posted. browseChildrenSync delivers its page to browseCallback, whose
     * onResult chains the next page.
     */
    public void browseAlbums(final boolean fromLikeLocalServer, final String theContainerId, final int index, final int count) {

        browseHandler.post(new Runnable() {

            @Override
            public void run() {

                // The cancel path also sets the field to null on this handler, so a browse posted
                // after a cancel gets a new, uncancelled callback.
                if (browseCallback == null) {
                    browseCallback = new BrowseCallback();
                }

                dlnaBrowser.browseChildrenSync(fromLikeLocalServer, theContainerId, index, count, browseCallback);
            }
        });
    }

    /**
     * With an album open it asks that album to refresh. At the grid it reloads only when
     * hasActionFlags reports a registered action since the last clearActionFlags.
     */
    public void handleBack() {

        PhotoAlbumContentListFragment fragment = (PhotoAlbumContentListFragment) getFragmentManager().findFragmentById(R.id.album_container_layout);

        if (fragment != null) {
            fragment.refreshIfVisible();
        }
        else {

            if (hasActionFlags()) {
                reloadAlbums();
            }
            else {
                return;
            }
        }
    }

    /**
     * Restarts the album list. Delayed refreshes are dropped and the current callback is cancelled
     * right away so pages in flight stop adding albums. Then, on the browse handler, the callback
     * is cleared and browse id 3 tasks are cancelled, and the list is emptied. What follows
     * depends on browseState: 1 or 3 browse at once, 2 checks again after a second, and 4
     * reselects the device first.
     */
    public void reloadAlbums() {

        if (albumAdapter == null) return;

        clearActionFlags();

        delayedRunner.flushPending();

        if (browseCallback != null) {
            browseCallback.cancel();
        }

        browseHandler.post(new Runnable() {
            @Override
            public void run() {
                if (browseCallback != null) {
                    browseCallback = null;
                }
                dlnaBrowser.cancelTasks(3, null);
            }
        });

        showLoadingState();

        albumItems.clear();

        albumAdapter.notifyDataSetChanged();

        if ((browseState == 1) || (browseState == 3)) {

            DeviceSettings settings = DeviceHistory.getSelectedDevice();
            // Device details are re-read because the selected device may have changed since
            // onStart.
            fromLocalServer = settings.isRemotePairing();
            containerId = settings.getDeviceIdentifier();

            if (containerId != null) {
                rootObjectId = settings.dlnaDevice.getRootObjectId(2);
            }

            // albumItems was just cleared, so getItemCount is 0 and browsing starts at the first
            // album.
            browseAlbums(fromLocalServer, rootObjectId, albumAdapter.getItemCount(), 12);
        }
        else if (browseState == 2) {
            delayedRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleBrowseRefresh();
                }
            }, 1000);
        }
        else if (browseState == 4) {

            DeviceSettings settings = DeviceHistory.getSelectedDevice();

            if (settings != null) {
                // Resetting the counter lets scheduleBrowseRefresh wait for the reconnect instead
                // of showing the error at once.
                retryCount = 0;
                sessionManager.pauseSelected();
                sessionManager.selectDevice(ForDigaApplication.getInstance(), settings);

                delayedRunner.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scheduleBrowseRefresh();
                    }
                }, 1000);
            }
        }

        resumePolling();
    }

    /**
     * With an album open, its selection state is updated only when it has more pages. At the grid,
     * the whole album list is reloaded.
     */
    @Override
    public void onLeave() {

        PhotoAlbumContentListFragment fragment = (PhotoAlbumContentListFragment) getFragmentManager().findFragmentById(R.id.album_container_layout);

        if (fragment != null) {
            if (fragment.hasMorePages()) {
                fragment.updateSelectionState();
            }
        }
        else {
            reloadAlbums();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Activities that do not implement the interface simply leave the listener null.
        if (activity instanceof AlbumOperationListener) {
            albumOperationListener = (AlbumOperationListener) activity;
        }
    }

    /**
     * On tablets the column count is recomputed and the grid redrawn 100 ms later. Phones react
     * only in multi-window mode, which needs API level N.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (ForDigaApplication.getInstance().isTablet()) {
            updateGridColumns();
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run(){
                    if (albumAdapter != null) {
                        albumAdapter.notifyDataSetChanged();
                    }
                }
            }, 100);
        }
        else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && getActivity().isInMultiWindowMode()) {
            updateGridColumns();
        }
    }

    /**
     * Builds the grid and its edit controls, hooks up back stack and layout listeners, and starts
     * polling. The edit controls show only for devices that report DLNA editing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_photo_album_list, null);

        albumEditLayout = (LinearLayout) view.findViewById(R.id.album_edit_layout);

        DeviceSettings settings = DeviceHistory.getSelectedDevice();
        if(settings.isDlnaEditable()){
            albumEditLayout.setVisibility(View.VISIBLE);
        }
        else{
            albumEditLayout.setVisibility(View.GONE);
        }
        editButton = (Button) view.findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // All buttons and rows share lastClickTime, so a press anywhere blocks others
                // until isDebounceElapsed allows it.
                if (isDebounceElapsed(lastClickTime) == false) return;

                lastClickTime = System.currentTimeMillis();

                // Edit mode toggles the button label and the add button, and makes the adapter
                // redraw every row with edit icons.
                if (albumAdapter.isEditMode()) {
                    albumAdapter.disableEditMode();
                    editButton.setText(R.string.device_select_edit);
                    addAlbumButton.setVisibility(View.INVISIBLE);
                }
                else {
                    albumAdapter.enableEditMode();
                    editButton.setText(R.string.done);
                    addAlbumButton.setVisibility(View.VISIBLE);
                }
            }
        });

        addAlbumButton = (ImageView) view.findViewById(R.id.add_album);
        addAlbumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isDebounceElapsed(lastClickTime) == false) return;

                lastClickTime = System.currentTimeMillis();

                showNewAlbumNameDialog(getString(R.string.create_album), getString(R.string.please_input_album_name));
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        albumAdapter = new AlbumAdapter(getActivity());

        recyclerView.setAdapter(albumAdapter);

        // The first column count comes from the screen size; layoutChangeListener later replaces
        // it using the view's actual size.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), calculateColumnCount(), GridLayoutManager.VERTICAL, false));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // True only while a fling settles, so slow drags leave the header and footer alone.
            private boolean settling = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                settling = newState == RecyclerView.SCROLL_STATE_SETTLING;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (settling == false) return;

                // Show the header and footer when flinging up, hide them when flinging down
                if (dy < 0) {
                    listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
                    listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
                } else if (dy > 0) {
                    listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, false);
                    listener.setElementHidden(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
                }
            }
        });

        initMessageText = (TextView) view.findViewById(R.id.init_message);

        loadingLayout = (RelativeLayout) view.findViewById(R.id.loading_progress);

        noContentsLayout = (LinearLayout) view.findViewById(R.id.text_no_contents);

        hideBackKey();

        // While albums are stacked, each change refreshes the title of the top album. When the
        // stack is empty the grid is showing again, so the back key is hidden, device selection
        // shown, handleBack run and the toolbar hidden.
        backStackListener =
                new FragmentManager.OnBackStackChangedListener() {

                    @Override
                    public void onBackStackChanged() {
                        FragmentManager fragmentManager = AlbumListFragment.this.getFragmentManager();

                        if (fragmentManager == null) return;

                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            BaseFragment frag = (BaseFragment) fragmentManager.findFragmentById(R.id.album_container_layout);
                            if (frag != null && frag instanceof PhotoAlbumContentListFragment) {
                                ((PhotoAlbumContentListFragment) frag).refreshTitle();
                            }
                        } else {
                            hideBackKey();
                            showDeviceSelect();
                            handleBack();

                            if (listener != null) {
                                listener.setElementVisible(ViewElement.VIEW_MAIN_TOOLBAR_LAYOUT, false);
                            }
                        }
                    }
                };

        // Removed again in onDestroyView, so a rebuilt view does not leave an old listener
        // registered.
        getFragmentManager().addOnBackStackChangedListener(backStackListener);

        view.addOnLayoutChangeListener(layoutChangeListener);

        startPolling(getClass().getSimpleName());

        // Polling is set up for every view but scheduled only when the fragment is visible;
        // setUserVisibleHint resumes or cancels it later.
        if (getUserVisibleHint()) {
            schedulePolling();
        }

        // The flags are cleared right after registering, so handleBack does not reload until an
        // action is actually flagged.
        registerAction(905969920);

        clearActionFlags();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Polling is reset on detach, matching the startPolling in onCreateView.
        resetPolling();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if ((getFragmentManager() != null) && (backStackListener != null)) {
            getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
    }

    /**
     * Shows the loading state, starts listening for connection status, and schedules the first
     * refresh one second later. It then opens any album left by a push, reloads the device
     * details, selects the device and listens for thumbnail downloads.
     */
    @Override
    public void onStart() {
        super.onStart();

        showLoadingState();

        browseState = sessionManager.getSelectedStatus();

        sessionManager.addStatusListener(browseState, browseListener);

        delayedRunner.postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleBrowseRefresh();
            }
        }, 1000);

        // The push labels are cleared after use, so the album opens only once and not on every
        // start.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                String id = ForDigaApplication.getInstance().getPrimaryLabel();
                if (id != null) {
                    String title = ForDigaApplication.getInstance().getSecondaryLabel();
                    openAlbumContents(id, title);
                    ForDigaApplication.getInstance().setPrimaryLabel(null);
                    ForDigaApplication.getInstance().setSecondaryLabel(null);
                }
            }
        });

        DeviceSettings settings = DeviceHistory.getSelectedDevice();
        fromLocalServer = settings.isRemotePairing();
        containerId = settings.getDeviceIdentifier();

        // Without a device identifier, rootObjectId keeps its previous value.
        if (containerId != null) {
            rootObjectId = settings.dlnaDevice.getRootObjectId(2);
        }

        sessionManager.selectDevice(ForDigaApplication.getInstance(), settings);

        sessionManager.addStatusListener(0, browseListener);

        PhotoDownloader.getInstance().addContentListener(downloadListener);
    }

    /**
     * Uses the same cancel order as reloadAlbums so no page arrives after stopping. It then drops
     * the status and download listeners added in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        delayedRunner.flushPending();

        if (browseCallback != null) {
            browseCallback.cancel();
        }

        browseHandler.post(new Runnable() {
            @Override
            public void run() {
                if (browseCallback != null) {
                    browseCallback = null;
                }
                dlnaBrowser.cancelTasks(3, null);
            }
        });

        sessionManager.removeStatusListener(browseListener);

        PhotoDownloader.getInstance().removeContentListener(downloadListener);
    }

    /**
     * Becoming visible resumes polling if it is active and lets handleBack decide whether to
     * refresh. Becoming hidden cancels browsing as reloadAlbums does and cancels polling. The base
     * call comes last.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {

            if (isPollingActive()) {
                resumePolling();
            }

            handleBack();
        }
        else {

            delayedRunner.flushPending();

            if (browseCallback != null) {
                browseCallback.cancel();
            }

            browseHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (browseCallback != null) {
                        browseCallback = null;
                    }
                    dlnaBrowser.cancelTasks(3, null);
                }
            });
            cancelPolling();
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    /** Forwards the selected action to the open album */
    @Override
    public void onActionSelected(ActionType actionType) {

        // Each of the five action types is passed unchanged to the open album. Without an open
        // album, or for other types, nothing happens.
        if (actionType == ActionType.ACTION_TYPE_DOWNLOAD) {
            PhotoAlbumContentListFragment fragment = (PhotoAlbumContentListFragment) getFragmentManager().findFragmentById(R.id.album_container_layout);

            if (fragment == null) {
                return;
            }

            fragment.onActionSelected(ActionType.ACTION_TYPE_DOWNLOAD);

        }
        else if (actionType == ActionType.ACTION_TYPE_SNS_SHARE) {
            PhotoAlbumContentListFragment fragment = (PhotoAlbumContentListFragment) getFragmentManager().findFragmentById(R.id.album_container_layout);

            if (fragment == null) {
                return;
            }

            fragment.onActionSelected(ActionType.ACTION_TYPE_SNS_SHARE);

        }
        else if (actionType == ActionType.ACTION_TYPE_MESSAGE) {
            PhotoAlbumContentListFragment fragment = (PhotoAlbumContentListFragment) getFragmentManager().findFragmentById(R.id.album_container_layout);

            if (fragment == null) {
                return;
            }

            fragment.onActionSelected(ActionType.ACTION_TYPE_MESSAGE);

        }
        else if (actionType == ActionType.ACTION_TYPE_PRINT) {
            PhotoAlbumContentListFragment fragment = (PhotoAlbumContentListFragment) getFragmentManager().findFragmentById(R.id.album_container_layout);

            if (fragment == null) {
                return;
            }

            fragment.onActionSelected(ActionType.ACTION_TYPE_PRINT);

        }
        else if (actionType == ActionType.ACTION_TYPE_SUBMENU) {

            PhotoAlbumContentListFragment fragment = (PhotoAlbumContentListFragment) getFragmentManager().findFragmentById(R.id.album_container_layout);

            if (fragment == null) {
                return;
            }

            fragment.onActionSelected(ActionType.ACTION_TYPE_SUBMENU);
        }
    }

    /**
     * With an album open it updates its selection state. At the grid it decides whether more
     * albums are needed. Example for states 1 and 3: totalMatches 30 with 24 albums browses again
     * from 24, while 30 albums, or a failed browse, just hides the spinner.
     */
    public void navigateBack() {

        FragmentManager fragmentManager = getFragmentManager();

        if (fragmentManager == null) return;

        PhotoAlbumContentListFragment fragment = (PhotoAlbumContentListFragment) fragmentManager.findFragmentById(R.id.album_container_layout);

        if (fragment != null) {
            fragment.updateSelectionState();
        }
        else {

            if (listener != null) {
                listener.setElementVisible(ViewElement.VIEW_MAIN_TOOLBAR_LAYOUT, false);
            }

            if ((browseState == 1) || (browseState == 3)) {

                if (noResults) {
                    hideLoadingLayout();
                }
                else if ((totalMatches != 0) && (albumAdapter.getItemCount() >= totalMatches)) {
                    hideLoadingLayout();
                }
                else {
                    showLoadingState();
                    browseAlbums(fromLocalServer, rootObjectId, albumAdapter.getItemCount(), 12);
                }
            }
            else if ((browseState == 2) || (browseState == 4)) {
                // In states 2 and 4 an unfinished list goes through onLeave. With no album
                // open, that reloads all albums.
                if ((totalMatches == 0) || (albumAdapter.getItemCount() < totalMatches)) {
                    onLeave();
                }
            }
        }
    }

    /**
     * Drives loading from the connection state. States 1 and 3 resume the session and, when the
     * last photo function is 1, browse from the current count unless the list is complete or
     * failed. State 2, or state 4 with retryCount 0, re-runs this in one second. State 4 after a
     * counted failure shows the error and stops the retry chain.
     */
    private void scheduleBrowseRefresh() {

        if (getActivity() == null || isDetached()) return;

        if ((browseState == 1) || (browseState == 3)) {
            sessionManager.resumeSelected();

            DeviceSettings settings = DeviceHistory.getSelectedDevice();
            fromLocalServer = settings.isRemotePairing();
            containerId = settings.getDeviceIdentifier();

            if (containerId != null) {
                rootObjectId = settings.dlnaDevice.getRootObjectId(2);
            }

            // Only photo function 1 triggers browsing here; for other values the session is
            // resumed but no page is requested.
            if (AppPreferences.getLastPhotoFunction() == 1) {
                if (noResults) {
                    hideLoadingLayout();
                }
                else if ((totalMatches != 0) && (albumAdapter.getItemCount() >= totalMatches)) {
                    hideLoadingLayout();
                }
                else {
                    browseAlbums(fromLocalServer, rootObjectId, albumAdapter.getItemCount(), 12);
                }
            }
        }
        else if (browseState == 2) {

            showLoadingState();

            delayedRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleBrowseRefresh();
                }
            }, 1000);
        }
        else if ((browseState == 4) && (retryCount == 0)) {
            showLoadingState();

            delayedRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleBrowseRefresh();
                }
            }, 1000);
        }
        else if (browseState == 4) {
            // After a counted failure the session is resumed, the init spinner hidden and nothing
            // is scheduled, so only another refresh trigger starts browsing again.
            sessionManager.resumeSelected();

            if (AppPreferences.getLastPhotoFunction() == 1) {
                showErrorMessage(getString(R.string.error_message_mobile_and_device_err));
            }

            hideInitLoading();
        }
    }

    /**
     * The init message is shown for states 2 and 4 and hidden for 1 and 3; any other state leaves
     * it unchanged. The spinner and layout are always made visible.
     */
    private void showLoadingState() {

        postToMainThread(new Runnable() {
            @Override
            public void run() {

                switch (browseState) {

                    case 1:
                    case 3:
                        initMessageText.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                    case 4:
                        initMessageText.setVisibility(View.VISIBLE);
                        break;
                }

                loadingLayout.findViewById(R.id.init_loading).setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Recomputes the span count from the grid view's own size on every layout with a positive
     * width and height, with at least 2 columns. Unlike calculateColumnCount, it does not swap the
     * dimensions by orientation.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {

            if (getActivity() == null || isDetached()) return;

            int width = right - left;
            int height = bottom - top;

            if ((width > 0) && (height > 0)) {

                ColumnCounter counter =
                        new ColumnCounter(getActivity(), R.layout.layout_photo_album_list_item, width, height);

                int numColumns = counter.columnCount();

                if (numColumns < 2) numColumns = 2;

                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                layoutManager.setSpanCount(numColumns);
            }
        }
    };

    /**
     * Reads albumItems directly, so item count and rows always reflect that list; callers must
     * notify it after changing the list.
     */
    private class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public class AlbumViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout mainLayout;
            public ImageView thumbnailImage;
            public TextView titleText;
            public ImageView deleteIcon;
            public TextView childCountText;
            public ImageView editIcon;

            /**
             * Binds the row views by id; the title is the view with id timeText.
             */
            AlbumViewHolder(View view) {

                super(view);

                mainLayout = (LinearLayout) view.findViewById(R.id.main_layout);
                thumbnailImage = (ImageView) view.findViewById(R.id.imageView);
                titleText = (TextView) view.findViewById(R.id.timeText);
                deleteIcon = (ImageView) view.findViewById(R.id.delete_icon);
                childCountText = (TextView) view.findViewById(R.id.child_count);
                editIcon = (ImageView) view.findViewById(R.id.edit_icon);
            }
        }

        private LayoutInflater inflater;

        /** Whether the albums can be renamed and deleted */
        private boolean editMode = false;

        public AlbumAdapter(Context c) {
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            return albumItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AlbumViewHolder(inflater.inflate(R.layout.layout_photo_album_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            // Position indexes straight into albumItems, which only changes on the main thread
            // where binding runs.
            final DownloadEntry item = albumItems.get(position);

            AlbumViewHolder viewHolder = (AlbumViewHolder) holder;

            // In edit mode a tap on the row acts as a tap on the title, which opens the rename
            // dialog. Otherwise it opens the album as a stacked PhotoAlbumContentListFragment and
            // shows the header.
            viewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (editMode) {
                        viewHolder.titleText.callOnClick();
                    }
                    else {

                        if (isDebounceElapsed(lastClickTime) == false) return;

                        lastClickTime = System.currentTimeMillis();

                        Bundle args = new Bundle();
                        args.putSerializable("OBJECT", item.getContent());

                        PhotoAlbumContentListFragment fragment = new PhotoAlbumContentListFragment();
                        fragment.setArguments(args);

                        FragmentManager fragmentManager = getFragmentManager();

                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.add(R.id.album_container_layout, fragment);
                        transaction.addToBackStack(null);
                        transaction.commit();

                        listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
                    }
                }
            });

            // The cache key is the album key followed by each thumbnail key. Example: key "K" with
            // thumbnails ["a", "b_TEMP"] gives "K-a-b_TEMP". Before listHandler stores the keys,
            // only the album key is used.
            String imageKey = item.getKey();

            ArrayList<String> keys;
            synchronized (albumThumbnailKeys) { keys = albumThumbnailKeys.get(item.getContent().getId()); }

            if (keys != null) {
                for (int i = 0; i < keys.size(); i += 1) {
                    imageKey += "-" + keys.get(i);
                }
            }

            // The memory cache is checked first, and the disk cache only on a miss.
            Bitmap bitmap =
                    ImageCache.getInstance().getFromMemoryCache(imageKey, "thumbnail");
            if (bitmap == null) {
                bitmap =
                        ImageCache.getInstance().getFromDiskCache(imageKey, "thumbnail");
            }

            if (bitmap != null) {
                viewHolder.thumbnailImage.setImageBitmap(bitmap);
            }
            else {
                // A miss clears the image, so a recycled row does not keep another album's
                // thumbnail.
                viewHolder.thumbnailImage.setImageBitmap(null);
            }

            viewHolder.titleText.setText(item.getContent().getTitle());
            viewHolder.titleText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Only items whose content reports isLocked go on to the rename dialog.
                    if (item.getContent().isLocked() == false) return;

                    if (isDebounceElapsed(lastClickTime) == false) return;

                    lastClickTime = System.currentTimeMillis();

                    if (editMode) {
                        showEditAlbumDialog(getString(R.string.edit_album_name), getString(R.string.please_input_album_name), item);
                    }
                }
            });

            // In edit mode the title is enabled only for locked items; outside edit mode it is
            // always enabled.
            viewHolder.titleText.setEnabled(editMode ? item.getContent().isLocked() : true);

            // The count shown comes from getStorageId; a null value hides the label.
            String childCount = item.getContent().getStorageId();

            if (childCount != null) {
                viewHolder.childCountText.setText(childCount);
                viewHolder.childCountText.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.childCountText.setVisibility(View.GONE);
            }

            // The delete icon appears only in edit mode for items reporting isTimeLimited.
            // INVISIBLE keeps its space in the layout, while the edit icon below uses GONE.
            if (editMode && item.getContent().isTimeLimited()) {
                viewHolder.deleteIcon.setVisibility(View.VISIBLE);
                viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (isDebounceElapsed(lastClickTime) == false) return;

                        lastClickTime = System.currentTimeMillis();

                        showDeleteConfirmDialog(item.getContent().getTitle());
                        // The album is remembered for the confirmation result that onDialogButton
                        // handles later.
                        pendingDeleteItem = item;
                    }
                });
            }
            else {
                viewHolder.deleteIcon.setVisibility(View.INVISIBLE);
            }

            if (editMode && item.getContent().isLocked()) {
                viewHolder.editIcon.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.editIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Calls while already in edit mode are ignored; otherwise every row is rebound so icons
         * and title states follow the new mode.
         */
        public void enableEditMode() {
            if (editMode) {
                return;
            }

            editMode = true;
            notifyDataSetChanged();
        }

        /**
         * Mirrors enableEditMode: ignored when already off, otherwise every row is rebound.
         */
        public void disableEditMode() {
            if (editMode == false) {
                return;
            }

            editMode = false;
            notifyDataSetChanged();
        }

        public boolean isEditMode() {
            return editMode;
        }

    }

    /** Refreshes an album once its thumbnails are downloaded */
    private PhotoDownloader.ContentListener downloadListener = new PhotoDownloader.ContentListener() {

        // Ignores entries without a path, and any whose path is not the current root. The row is
        // found with indexOf on the main thread, and the bounds check skips entries no longer in
        // the list.
        @Override
        public void onContentChanged(final DownloadEntry entry) {

            if ((entry == null) || (entry.getPath() == null)) return;

            if (!entry.getPath().equals(rootObjectId)) {
                return;
            }

            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    int index = albumItems.indexOf(entry);
                    if ((index >= 0) && (index < albumAdapter.getItemCount())) {
                        albumAdapter.notifyItemChanged(index);
                    }
                }
            });
        }
    };
}
