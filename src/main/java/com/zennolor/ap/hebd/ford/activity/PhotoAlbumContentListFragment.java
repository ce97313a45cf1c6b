/*
 * Shows the contents of one album on the selected device as a grid and lets the user act on a
 * selection of them. Contents arrive in pages of 12 through BrowseClient, and
 * DmpContentsLoadListener writes each page into the adapter and then asks for the next one until
 * the reported total is reached. Whether loading starts, waits or gives up depends on the session
 * state that statusListener keeps. Retries run after one-second delays on handlerQueue, and
 * pollGeneration voids pending retries once onStop runs. Selection actions first fetch metadata on
 * a worker thread and then open a dialog, whose answer returns to onDialogButton by tag.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.ScreenOnCounter;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.NetworkMonitor;
import com.zennolor.ap.hebd.ford.dlna.browse.BrowseClient;
import com.zennolor.ap.hebd.ford.dlna.browse.BrowseTaskManager;
import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader;
import com.zennolor.ap.hebd.ford.jni.DmpContentsResponse;
import com.zennolor.ap.hebd.ford.jni.EditObjectRequest;
import com.zennolor.ap.hebd.ford.jni.EditObjectResponse;
import com.zennolor.ap.hebd.ford.model.AlbumLink;
import com.zennolor.ap.hebd.ford.media.DateGroup;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.EntryDetails;
import com.zennolor.ap.hebd.ford.media.ServiceInfo;
import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.ContentXmlParser;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.PhotoListAdapter;
import com.zennolor.ap.hebd.ford.ui.utility.PhotoSubmenuDialog;
import com.zennolor.dokodemodiga.R;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PhotoAlbumContentListFragment extends BaseFragment implements AlbumSelectDialog.AlbumSelectListener,
                                        DownloadProgressDialog.DownloadListener, PhotoSubmenuDialog.SubmenuListener,
                                        MessageDialogFragment.ButtonClickListener {
    /**
     * Dialogs are shown under these tags, and onDialogButton compares the tag it receives against
     * them to choose the next step, so every value here must stay distinct from the others.
     */
    private static String errorTag = "ERROR";
    private static String finishDeleteTag = "FINISH_DELETE";
    private static String downloadTag = "DOWNLOAD";
    private static String shareTag = "SHARE";
    private static String shareMobileTag = "SHARE_MOBILE";
    private static String printTag = "PRINT";
    private static String continuationPrintTag = "CONTINUATION_PRINT";
    private static String continuationEditTag = "CONTINUATION_EDIT_MSG";
    private static String continuationAddAlbumTag = "CONTINUATION_ADD_ALBUM";
    private static String deleteTag = "DELETE";
    private static String deleteFromAlbumSuccessTag = "DELETE_FROM_ALBUM_SUCCESS";
    private static String addToAlbumSuccessTag = "ADD_TO_ALBUM_SUCCESS";

    /**
     * A deferred action that can travel inside a dialog's arguments Bundle, which accepts only
     * Parcelable or Serializable values; onDialogButton runs execute when it receives one as data
     * under continuationPrintTag.
     */
    public interface ContentParcelableCallback extends Parcelable {
        public void execute();
    }

    private RecyclerView recyclerView;
    private PhotoListAdapter adapter;
    private GridLayoutManager gridLayoutManager;
    private Button selectButton;
    private TextView albumNameView;
    private LinearLayout noContentsLayout;
    private TextView initMessageView;
    private RelativeLayout loadingProgressView;

    private Activity activity;
    /**
     * Set in onStart from the selected device's identifier, and passed to every DownloadEntry and
     * to AlbumSelectDialog.
     */
    private String albumId;
    /**
     * Comes from the "OBJECTID" argument, or from albumObject's id when that is given. Page
     * results and failures carrying any other id are ignored by DmpContentsLoadListener.
     */
    private String objectId;
    /**
     * Set in onStart from the device's isRemotePairing flag and passed to every browse and
     * metadata request.
     */
    private boolean isServer;

    /**
     * Null means the album's own metadata is still unknown, so loadPage fetches it before browsing
     * contents. It is set from the "OBJECT" argument or from the first item parsed in loadPage.
     */
    private TvContentItem albumObject = null;
    /**
     * Read from the "FROMPUSH" argument. It chooses loadPage over loadRange and prepending over
     * appending the first section. onLeave resets it to false, so later reloads take the loadRange
     * path.
     */
    private boolean fromPush = false;
    /**
     * The total most recently reported by a page result. Zero means no page has arrived yet, and
     * hasMorePages treats that as more to load.
     */
    private int totalMatches = 0;

    private final String contentType = "content";

    /**
     * A serial background queue used both for delayed load attempts and for download enqueues.
     * onLeave flushes whatever is still pending on it.
     */
    private BackgroundHandler handlerQueue = new BackgroundHandler("PhotoAlbumContentListFragment");
    /**
     * These three fields are filled by countSelectedContents and read later by dialogs, the
     * message editor and logSnsShare, so that method must run before they are read.
     */
    private int imageCount = 0;
    private int videoCount = 0;
    private long totalSize = 0;
    /**
     * Set in onDetach. Every downloader callback returns early once it is set, so none of them
     * touches the adapter after the fragment has left its activity. This field is separate from
     * the Fragment method isDetached(), which other checks call.
     */
    private boolean isDetached = false;

    /**
     * Makes a pushed album scroll to its end only once, after the first page of results.
     */
    private boolean isLastPageLoaded = false;

    /**
     * Guards the creation and clearing of dmpListener, which the browse callback thread, loadRange
     * and onLeave can reach at the same time.
     */
    private Object lock = new Object();

    /**
     * The host activity must implement this, because onAttach casts the activity to it and a host
     * that does not would raise a ClassCastException.
     */
    public static interface AlbumActionListener {
        public void showPhotoMessageEdit(int imageCount, int videoCount, ArrayList<DownloadEntry> entries);
        public void onMessageReceived(String albumUpdateType, ArrayList<EntryDetails> entryList);
        public void showNetworkPrintDialog(int imageCount, long imageSize, ArrayList<DownloadEntry> entries, ArrayList<AlbumLink> links);
        public void setDeleteEnabled(boolean selected);
        public void setDeleteMode(boolean selected);
    }

    /**
     * Set in onAttach. Most callers use it without a null check; only the two success tags in
     * onDialogButton check for null first.
     */
    private AlbumActionListener callback = null;

    /**
     * The adapter calls these for visibility, thumbnails, selection changes, download state and
     * taps.
     */
    public static interface ContentActionListener {
        public void onPhotoVisible(DownloadEntry photo);
        public void requestThumbnail(DownloadEntry photo);
        public void onSelectionChanged(boolean hasSelection);
        public void cancelDownload(DownloadEntry photo);
        public void showDownloadError(DownloadEntry e);
        public void onItemClicked(ArrayList<Object> photos, Object content);
    }

    /**
     * This instance is handed to the adapter in onCreateView, and it forwards most events to the
     * PhotoDownloader singleton or to dispatchItem.
     */
    ContentActionListener contentActionListener = new ContentActionListener() {
        @Override
        public void onPhotoVisible(DownloadEntry photo) {

        }

        @Override
        public void requestThumbnail(DownloadEntry photo) {
            PhotoDownloader.getInstance().queueThumbnailRequest(photo);
        }

        @Override
        public void cancelDownload(DownloadEntry photo) {
            PhotoDownloader.getInstance().cancelPhotoDownload(photo);
        }

        @Override
        public void showDownloadError(DownloadEntry e) {
            // consumeError yields the pending message for this entry; null means there is nothing
            // to report, so no dialog is shown.
            String errorMsg = PhotoDownloader.getInstance().consumeError(e);
            if (errorMsg != null) {
                showErrorMessage(errorMsg);
            }
        }

        @Override
        public void onItemClicked(ArrayList<Object> photos, Object content) {
            dispatchItem(photos, content);
        }

        @Override
        public void onSelectionChanged(boolean hasSelection) {
            // The delete button state follows the selection only when the last photo function is
            // 1; in any other mode this call has no effect.
            if (AppPreferences.getLastPhotoFunction() == 1) {
                callback.setDeleteEnabled(hasSelection);
            }
        }
    };

    private DeviceSessionManager sessionManager = DeviceSessionManager.getInstance();
    private BrowseClient browseClient = new BrowseClient();

    /**
     * loadContents browses in states 1 and 3, waits and retries in 2, and in 4 either retries or
     * gives up depending on sameStatusCount. The starting value of 4 is replaced in onStart, in
     * onLeave and by statusListener.
     */
    private int sessionState = 4;
    /**
     * The sequence of the last status report, used to tell a fresh report from a repeated one.
     */
    private int lastSequence = 0;

    /**
     * Counts the state-4 reports received since the last reset. loadContents stops retrying as
     * soon as it is non-zero.
     */
    private int sameStatusCount = 0;

    /**
     * Volatile because onStop bumps it on the main thread while pending runnables read it on the
     * handlerQueue thread.
     */
    private volatile int pollGeneration = 0;

    /**
     * sameStatusCount drops to 0 whenever the sequence changes or the state becomes 1 or 3. It
     * only grows while reports keep arriving in mode 4, and loadContents uses that count to stop
     * retrying.
     */
    private DeviceSessionManager.StatusListener statusListener = new DeviceSessionManager.StatusListener() {
        @Override
        public void onStatusChanged(int state, String deviceId, int sequence) {
            sessionState = state;
            // The count restarts before the switch, so one state-4 report with a new sequence
            // leaves it at 1, and the next loadContents then gives up instead of retrying.
            if (sequence != lastSequence) {
                sameStatusCount = 0;
            }
            lastSequence = sequence;
            switch (state) {
                case 1:
                case 3:
                    sameStatusCount = 0;
                    break;
                case 4:
                    sameStatusCount++;
                    break;
            }
        }
    };

    /**
     * One listener serves every page of a browse. onLeave cancels it and sets it to null, so the
     * next browse gets a fresh listener and the cancelled one drops late results.
     */
    private DmpContentsLoadListener dmpListener = null;

    /**
     * The host, when it implements PlayerHost. While it is null, dispatchItem ignores item taps.
     */
    private PhotoPlayerFragment.PlayerHost selectionListener = null;

    /**
     * Runs on the handlerQueue thread through loadContentsLater, and returns early when the
     * fragment has no activity or is detached. Example: in state 4 with sameStatusCount at 0, it
     * shows the spinner and tries again a second later. Once a state-4 report has raised the
     * count, it resumes the session, stops the spinner and shows an error in delete mode.
     */
    private void loadContents() {
        if (getActivity() == null) {
            return;
        }
        if (this.isDetached()) {
            return;
        }
        switch (sessionState) {
            case 4:
                if (sameStatusCount != 0) {
                    sessionManager.resumeSelected();
                    if (AppPreferences.getLastPhotoFunction() == 1) {
                        showErrorMessage(getString(R.string.error_message_mobile_and_device_err));
                    }
                    // Only the spinner and message are hidden here; the loading container stays
                    // visible.
                    hideLoadingIndicator();
                    break;
                } else {
                    showLoading();
                    loadContentsLater();
                    break;
                }
            case 1:
            case 3:
                sessionManager.resumeSelected();
                // hasMorePages is true while totalMatches is still 0, so the first call here
                // always browses, starting at the adapter's current item count.
                if (this.hasMorePages()) {
                    if (fromPush) {
                        loadPage(adapter.getItemCount(), 12);
                    } else {
                        loadRange(isServer, objectId, adapter.getItemCount(), 12, getDlnaSortKey());
                    }
                } else {
                    hideLoading();
                }
                break;
            // State 2 keeps polling every second until statusListener reports another state or
            // onStop voids the pending call.
            case 2:
                showLoading();
                loadContentsLater();
                break;
            default:
                break;
        }
    }

    /**
     * Posted to the main thread because browse callbacks call this from other threads.
     */
    private void updateEmptyView() {
        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (adapter.getItemCount() == 0) {
                    noContentsLayout.setVisibility(View.VISIBLE);
                } else {
                    noContentsLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void logSuccess(String eventType) {
        AnalyticsTracker.getInstance().trackAlbumUpdate(eventType, 1, null, "");
    }

    @Override
    public void onCancel() {

    }

    /**
     * The initial message shows only in states 2 and 4, the states in which loading has to wait.
     * The spinner and its container are both made visible.
     */
    private void showLoading() {
        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                switch (sessionState) {
                    case 1:
                    case 3:
                        initMessageView.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                    case 4:
                        initMessageView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                View progress = loadingProgressView.findViewById(R.id.init_loading);
                progress.setVisibility(View.VISIBLE);
                loadingProgressView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the whole loading container, whereas hideLoadingIndicator hides only the spinner and
     * the message inside it.
     */
    private void hideLoading() {
        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingProgressView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void hideLoadingIndicator() {
        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                View progress = loadingProgressView.findViewById(R.id.init_loading);
                progress.setVisibility(View.INVISIBLE);
                initMessageView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The current selection is passed to the dialog, and this fragment is set as its target so the
     * dialog can reach it through getTargetFragment.
     */
    private void showSubmenu() {
        DialogFragment photoSubmenuDialog = PhotoSubmenuDialog.newInstance(adapter.getSelectedPhotos());
        photoSubmenuDialog.setTargetFragment(this, 0);
        photoSubmenuDialog.show(getFragmentManager(), "PHOTO_SUBMENU");
    }

    /**
     * Confirmation dialog with two buttons; a positive answer reaches onDialogButton under
     * deleteTag and starts removeFromAlbum.
     */
    private void showDeleteDialog() {
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey,
                getString(R.string.delete_contents_from_album));
        args.putSerializable(MessageDialogFragment.messageKey,
                getString(R.string.confirm_delete_contents_from_album));
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.negativeKey, R.string.cancel);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), deleteTag);
    }

    /**
     * Shown from the worker thread in removeFromAlbum once the last batch succeeds. Closing it
     * makes onDialogButton tell the host that the album changed.
     */
    private void showDeleteSuccessDialog() {
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey,
                getString(R.string.photo_submenu_delete_contents));
        args.putSerializable(MessageDialogFragment.messageKey,
                getString(R.string.deleted_contents_from_album));
        args.putInt(MessageDialogFragment.typeKey, MessageDialogFragment.singleButtonType);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), deleteFromAlbumSuccessTag);
    }

    /**
     * Shown after the last add-to-album batch succeeds; its tag makes onDialogButton send an album
     * update to the host.
     */
    private void showAddAlbumSuccessDialog() {
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey,
                getString(R.string.photo_submenu_add_album));
        args.putSerializable(MessageDialogFragment.messageKey,
                getString(R.string.added_to_album));
        args.putInt(MessageDialogFragment.typeKey, MessageDialogFragment.singleButtonType);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), addToAlbumSuccessTag);
    }

    /**
     * Returns false before onCreateView has created the adapter.
     */
    public boolean isSelectionMode() {
        if (adapter != null) {
            return adapter.isSelectionMode();
        }
        return false;
    }

    /**
     * Needs albumObject to be set from the arguments or by loadPage, or this throws a
     * NullPointerException.
     */
    public boolean isAlbumPrivate() {
        return albumObject.isTimeLimited();
    }

    /**
     * The ascending key that is passed to loadRange. Sort order 0 maps to date and 1 to recorded
     * date; any other stored value gives an empty string.
     */
    private String getDlnaSortKey() {
        int which = AppPreferences.getAlbumContentsSortOrder();
        if (which == 0) {
            return BrowseClient.sortDateAsc;
        } else if (which == 1) {
            return BrowseClient.sortRecordedAsc;
        }
        return "";
    }

    /**
     * The descending counterpart, used by loadPage when it calls browseContents, while the
     * loadRange paths use getDlnaSortKey.
     */
    private String getDlnaSortOrder() {
        int which = AppPreferences.getAlbumContentsSortOrder();
        if (which == 0) {
            return BrowseClient.sortDateDesc;
        } else if (which == 1) {
            return BrowseClient.sortRecordedDesc;
        }
        return "";
    }

    /**
     * A blocking call made from worker threads. The ScreenOnCounter is held for this fragment
     * around the request and released once it returns. A negative result means failure to the
     * callers.
     */
    private int editObject(String uri, String method, String param, EditObjectResponse response) {
        int result;

        ScreenOnCounter.getInstance().acquireFragment(this);
        result = DlnaManager.getInstance().editDmpObject(uri, method, param, response);
        ScreenOnCounter.getInstance().releaseFragment(this);

        return result;
    }

    /**
     * Blocks while BrowseTaskManager makes sure the entries carry their metadata. Every caller
     * treats 0 as success and does nothing more on any other value.
     */
    private int requestBrowse(boolean isRemote, ArrayList<DownloadEntry> items) {
        int result;

        ScreenOnCounter.getInstance().acquireFragment(this);
        result = BrowseTaskManager.getInstance().ensureMetadata(isRemote, items);
        ScreenOnCounter.getInstance().releaseFragment(this);

        return result;
    }

    /**
     * Synchronized so that two page requests cannot both start the metadata fetch. Without
     * albumObject, it first browses the album's metadata and requests the contents page from
     * inside that callback; otherwise it requests the page directly.
     */
    private synchronized void loadPage(final int fromIndex, final int count) {
        if (albumObject == null) {
            final DmpContentsResponse response = new DmpContentsResponse();
            // Returns false when the request could not be sent; the callback then never runs and
            // the response holds the error text.
            boolean requested = browseClient.browseMetadata(isServer, objectId, response, new Runnable() {
               @Override
               public void run() {
                   final String result = response.getResult();
                   if (result != null) {
                       List<TvContentItem> list = ContentXmlParser.parseContentList(result);
                       if (list != null && list.size() > 0) {
                           // The first parsed item becomes the album object. Later title updates
                           // and isAlbumPrivate depend on it being set here or in
                           // onCreateView.
                           albumObject = list.get(0);
                       }
                       runOnMainThread(new Runnable() {
                           @Override
                           public void run() {
                               if (getActivity() == null) {
                                   return;
                               }
                               if (isDetached()) {
                                   return;
                               }
                               Fragment parent = getParentFragment();
                               // The header title and album name are updated only when the parent
                               // is a TabBaseFragment whose tabHost exists.
                               if ((parent instanceof TabBaseFragment) &&
                                       (((TabBaseFragment) parent).tabHost != null)) {
                                   showTitle(getString(R.string.image_menu_album));
                                   if (albumObject != null) {
                                       albumNameView.setText(albumObject.getTitle());
                                   }
                               }
                           }
                       });
                   }

                   // The shared page listener is created lazily under lock. loadPage, loadRange
                   // and onLeave may touch it from different threads.
                   synchronized (lock) {
                       if (dmpListener == null) {
                           dmpListener = new DmpContentsLoadListener();
                       }
                   }
                   browseClient.browseContents(isServer, objectId, fromIndex, count, getDlnaSortOrder(), dmpListener);
               }
            });
            String message = null;
            if (!requested) {
                String error = response.getErrorMsg();
                this.hideLoading();
                if (error != null) {
                    try {
                        // The error text is URL-encoded in EUC-JP. If it cannot be decoded, the
                        // generic connection error is shown instead.
                        message = URLDecoder.decode(error, "EUC-JP");
                    } catch (Exception e) {
                        message = getString(R.string.error_message_connect_err);
                    }
                } else {
                    message = getString(R.string.error_message_connect_err);
                }
                showErrorMessage(message);
            }
        } else {
            synchronized (lock) {
                if (dmpListener == null) {
                    dmpListener = new DmpContentsLoadListener();
                }
            }
            browseClient.browseContents(isServer, objectId, fromIndex, count, getDlnaSortOrder(), dmpListener);
        }
    }

    /**
     * Counts entries flagged isNew; onAddAlbum treats each of them as an item it cannot send.
     */
    private int countSelectedChildAlbumItems(ArrayList<DownloadEntry> mediaItems) {
        int count = 0;
        for (DownloadEntry d : mediaItems) {
            TvContentItem media = d.getContent();
            if (media != null && media.isNew()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts entries with an AVC resource; onCreateMessage treats each of them as an item it
     * cannot send.
     */
    private int countSelectedVideos(ArrayList<DownloadEntry> mediaItems) {
        int count = 0;
        for (DownloadEntry d : mediaItems) {
            TvContentItem media = d.getContent();
            if (media != null && media.hasAvcResource()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Shows the overlay on the calling thread and then sends the edits from a new worker thread.
     * The overlay is hidden again on the main thread once every batch has run or one has failed.
     */
    private void removeFromAlbum(final String childItemId, final ArrayList<DownloadEntry> photos) {
        if (this.activity instanceof MainActivity) {
            ((MainActivity) this.activity).setOverlayVisible(true);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String sessionId = ForDigaApplication.getInstance().getSessionId();
                // getSelectedDevice is called without a null check, so a selected device must
                // exist when this runs.
                final String albumUrl = DeviceHistory.getSelectedDevice().getContentDirectoryControlUrl();
                if (albumUrl != null) {
                    // rebuild the control URL with the session id in place of the host part
                    String scheme = albumUrl.substring(0, "http://".length());
                    String remainingUrlString = albumUrl.substring("http://".length() + 1);
                    int hostEnd = AppUtils.hostEnd(remainingUrlString);
                    String portAndPath = remainingUrlString.substring(hostEnd);
                    final String controlUrl = scheme + sessionId + portAndPath;
                    boolean finished = false;
                    // The ids in selection order; each batch takes the next ones from the front.
                    LinkedList<String> items = new LinkedList<String>();
                    for (int i = 0; i < photos.size(); i++) {
                        items.add(photos.get(i).getContent().getId());
                    }
                    int errorCode;
                    EditObjectRequest request;
                    // Each pass sends at most 100 ids. Example: 250 ids go out as 100, 100 and
                    // then 50, and the success dialog follows the third batch. A failure stops the
                    // loop at once, and any batches sent before it stay applied.
                    do {
                        ArrayList<String> children = new ArrayList<String>();
                        // More than 100 left takes exactly 100; otherwise the rest is drained, so
                        // a list of exactly 100 goes out in one call. An empty selection still
                        // sends one request with no children.
                        if (items.size() > 100) {
                            for (int i = 0; i < 100; i++) {
                                children.add(items.pollFirst());
                            }
                        } else {
                            for (int i = 0, n = items.size(); i < n; i++) {
                                children.add(items.pollFirst());
                            }
                        }

                        EditObjectResponse response = new EditObjectResponse();
                        request = new EditObjectRequest();
                        request.makeEditParamForUpdateAlbumDestroyChildItem(childItemId, children);
                        final String extraData = request.getEditParam();
                        final String method = "UpdateAlbumDestroyChildItem";
                        errorCode = editObject(controlUrl, method, extraData, response);
                        // A negative code ends the loop and shows the decoded device error, or the
                        // generic edit error when there is none.
                        if (errorCode < 0) {
                            String reason = getString(R.string.error_message_edit_object);
                            if (response.getErrorDescription() != null) {
                                try {
                                    reason = URLDecoder.decode(response.getErrorDescription(), "EUC-JP");
                                } catch (Exception e) {

                                }
                            }
                            showSimpleAlert(finishDeleteTag, getString(R.string.delete_contents_from_album),
                                    reason);
                            // Analytics records 1102 for result code 712 and 9999 for any other
                            // failure; 1101 is used further down when the device has no control
                            // URL.
                            String errorCodeForAnalytics = "9999";
                            if (712 == response.getResultCode()) {
                                errorCodeForAnalytics = "1102";
                            }
                            logAlbumUpdate(method, reason, errorCodeForAnalytics);
                            finished = true;
                        } else {
                            // Posted after every successful batch, not just the last one.
                            FordNotifier.getInstance().postNotification(536870912);
                            if (items.size() == 0) {
                                showDeleteSuccessDialog();
                                finished = true;
                            }
                            logSuccess("UpdateAlbumDestroyChildItem");
                        }
                    } while (!finished);
                } else {
                    showSimpleAlert(finishDeleteTag, getString(R.string.delete_contents_from_album),
                            getString(R.string.error_message_edit_object));
                    logAlbumUpdate("UpdateAlbumDestroyChildItem",
                            getString(R.string.error_message_edit_object), "1101");
                }
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).setOverlayVisible(false);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs the same batching as removeFromAlbum, but only for entries that are not flagged isNew.
     * The flagged entries are never sent and only have their download state cleared in the
     * adapter.
     */
    private void addToAlbum(final ArrayList<ServiceInfo> albums, final ArrayList<DownloadEntry> photos) {
        if (activity instanceof MainActivity) {
            ((MainActivity) this.activity).setOverlayVisible(true);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String sessionId = ForDigaApplication.getInstance().getSessionId();
                final String albumUrl = DeviceHistory.getSelectedDevice().getContentDirectoryControlUrl();
                if (albumUrl != null) {
                    // rebuild the control URL with the session id in place of the host part
                    String scheme = albumUrl.substring(0, "http://".length());
                    String remainingUrlString = albumUrl.substring("http://".length() + 1);
                    int hostEnd = AppUtils.hostEnd(remainingUrlString);
                    String portAndPath = remainingUrlString.substring(hostEnd);
                    final String controlUrl = scheme + sessionId + portAndPath;
                    int errorCode;
                    boolean finished = false;
                    ArrayList<DownloadEntry> newItems = new ArrayList<>();
                    LinkedList<DownloadEntry> items = new LinkedList<>();
                    for (int i = 0; i < photos.size(); i++) {
                        DownloadEntry d = photos.get(i);
                        if (d.getContent().isNew()) {
                            newItems.add(d);
                        } else {
                            // push adds at the front, so batches go out in reverse selection
                            // order: selecting A, B and C sends C, B, A.
                            items.push(d);
                        }
                    }
                    removeAllFromAdapter(newItems);

                    do {
                        ArrayList<DownloadEntry> children = new ArrayList<DownloadEntry>();
                        if (items.size() > 100) {
                            for (int i = 0; i < 100; i++) {
                                children.add(items.pollFirst());
                            }
                        } else {
                            for (int i = 0, n = items.size(); i < n; i++) {
                                children.add(items.pollFirst());
                            }
                        }

                        EditObjectResponse response = new EditObjectResponse();
                        EditObjectRequest request = new EditObjectRequest();
                        final String method = "UpdateAlbumCreateChildItem";
                        request.makeEditParamForUpdateAlbumCreateChildItem(albums, children);
                        errorCode = editObject(controlUrl, method, request.getEditParam(), response);
                        if (errorCode < 0) {
                            String reason = getString(R.string.error_message_edit_object);
                            if (response.getErrorDescription() != null) {
                                try {
                                    reason = URLDecoder.decode(response.getErrorDescription(), "EUC-JP");
                                } catch (Exception e) {

                                }
                            }
                            showSimpleAlert(errorTag, getString(R.string.photo_submenu_add_album), reason);
                            String errorCodeForAnalytics = "9999";
                            if (712 == response.getResultCode()) {
                                errorCodeForAnalytics = "1102";
                            }
                            logAlbumUpdate(method, reason, errorCodeForAnalytics);
                            finished = true;
                        } else {
                            FordNotifier.getInstance().postNotification(268435456);
                            // Each successful batch has its entries' download state cleared before
                            // the next batch is sent.
                            removeAllFromAdapter(children);
                            if (items.size() == 0) {
                                showAddAlbumSuccessDialog();
                                finished = true;
                            }
                            logSuccess("UpdateAlbumCreateChildItem");
                        }
                    } while (!finished);

                } else {
                    showSimpleAlert(errorTag, getString(R.string.photo_submenu_add_album),
                            getString(R.string.error_message_edit_object));
                    logAlbumUpdate("UpdateAlbumCreateChildItem",
                            getString(R.string.error_message_edit_object), "1101");
                }
                runOnMainThread(() -> {
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).setOverlayVisible(false);
                    }
                });
            }
        }).start();
    }

    /**
     * Always posts, even when already on the main thread, so the action runs after the current
     * message and never inline.
     */
    private void runOnMainThread(Runnable action) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(action);
    }

    /**
     * A one-button notice whose callback is stored in the arguments. Pressing the button lets
     * onDialogButton run it under the tag given here.
     */
    private void showPrintDialog(String tag, ContentParcelableCallback callback) {
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, null);
        args.putSerializable(MessageDialogFragment.messageKey,
                getString(R.string.print_service_photo_only));
        args.putParcelable(MessageDialogFragment.callbackKey, callback);
        args.putInt(MessageDialogFragment.typeKey, MessageDialogFragment.singleButtonType);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTargetFragment(this, 0);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), tag);
    }

    /**
     * Records a failed album update with state 0, whereas logSuccess records state 1 with no
     * message.
     */
    private void logAlbumUpdate(String type, String message, String errorCode) {
        AnalyticsTracker.getInstance().trackAlbumUpdate(type, 0, message, errorCode);
    }

    /**
     * Requires 100 MiB (104857600 bytes) of headroom beyond the requested size, strictly. Example:
     * a size of 50 MiB needs more than 150 MiB free on external storage.
     */
    private boolean hasFreeSpace(long size) {
        long freeSpace = Environment.getExternalStorageDirectory().getFreeSpace();
        return ((size + 104857600L) < freeSpace); // 100MB
    }

    /**
     * The message is kept in the arguments under "message", so the dialog can rebuild its text
     * after being recreated. The OK button only closes it.
     */
    public static class ErrorDialogFragment extends BaseDialogFragment {
        static ErrorDialogFragment newInstance(String content) {
            ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();

            Bundle args = new Bundle();
            args.putString("message", content);
            errorDialogFragment.setArguments(args);

            return errorDialogFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String errorMessage = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(errorMessage)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();
        }
    }

    /**
     * At most one error dialog is kept; showing a new one dismisses the previous one first.
     */
    private ErrorDialogFragment errorDialog;

    private void showContinuationDialog(String errorMessage) {
        if (this.errorDialog != null) {
            this.errorDialog.dismiss();
            this.errorDialog = null;
        }
        this.errorDialog = ErrorDialogFragment.newInstance(errorMessage);
        this.errorDialog.show(getFragmentManager(), null);
    }

    private void showAlert(String tag, String message) {
        this.showSimpleAlert(tag, null, message);
    }

    /**
     * Shows nothing unless the last footer function is 3. Every alert and error routed through
     * showAlert or showErrorMessage is dropped in any other mode.
     */
    private void showSimpleAlert(String tag, String title, String message) {
        if (AppPreferences.getLastFooterFunction() != 3) {
            return;
        }
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, title);
        args.putSerializable(MessageDialogFragment.messageKey, message);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.typeKey, 1);
        args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTargetFragment(this, 0);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), tag);
    }

    private void showErrorMessage(String errorMsg) {
        this.showAlert(errorTag, errorMsg);
    }

    /**
     * The time of the last accepted submenu tap, compared by isDebounceElapsed.
     */
    private long lastSubmenuTime = 0;

    private void showSubmenuIfAllowed(boolean forCamera) {
        if (this.getActivity() == null) {
            return;
        }
        if (this.isDetached()) {
            return;
        }
        // Taps closer together than isDebounceElapsed permits are ignored. If the host asks for
        // confirmation, the submenu opens from tabSwitchListener.onConfirm instead.
        if (!isDebounceElapsed(lastSubmenuTime)) {
            return;
        }
        lastSubmenuTime = System.currentTimeMillis();
        if (this.activity instanceof MainActivity) {
            if (((MainActivity)this.activity).requestConfirm(tabSwitchListener)) {
                return;
            }
        }
        showSubmenu();
    }

    /**
     * Runs the deferred submenu once the host confirms; cancelling leaves the submenu closed.
     */
    private MainActivity.ActionCallback tabSwitchListener = new MainActivity.ActionCallback() {
        @Override
        public void onConfirm() {
            showSubmenu();
        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * Asks whether to allow transfers over a mobile network. The message depends on the tag, and
     * the negative "change later" button is the recommended one. A positive answer lets
     * onDialogButton store the preference and continue the action.
     */
    private void showDownloadPermissionDialog(String tag) {
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, null);
        if (downloadTag.equals(tag)) {
            args.putSerializable(MessageDialogFragment.messageKey,
                    getString(R.string.photo_download_mobile));
        } else if (shareMobileTag.equals(tag) || printTag.equals(tag)) {
            args.putSerializable(MessageDialogFragment.messageKey,
                    getString(R.string.photo_print_share_mobile));
        }
        args.putInt(MessageDialogFragment.positiveKey, R.string.preference_change_now);
        args.putInt(MessageDialogFragment.negativeKey, R.string.preference_change_after);
        args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_NEGATIVE);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTargetFragment(this, 0);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), tag);
    }

    /**
     * Entries whose share file is ready are collected and cleared from the adapter only when the
     * share finishes. onFinished empties the list so a new share starts clean.
     */
    private PhotoDownloader.ShareListener shareListener = new PhotoDownloader.ShareListener() {
        private ArrayList<DownloadEntry> pendingShares = new ArrayList<DownloadEntry>();

        @Override
        public void onFinished() {
            if (isDetached) {
                return;
            }
            pendingShares.clear();
        }

        @Override
        public void onCanceled(DownloadEntry photo) {
            if (isDetached) {
                return;
            }
            updatePhotoDownload(photo);
        }

        @Override
        public void onFailed(DownloadEntry photo, String message) {
            if (isDetached) {
                return;
            }
            updatePhotoDownload(photo);
        }

        @Override
        public void onCompleted(DownloadEntry photo, File result) {
            if (isDetached) {
                return;
            }
            // Kept until onAllDone, so entries are cleared from the adapter in one pass after the
            // whole share has ended.
            pendingShares.add(photo);
        }

        @Override
        public void onProgress(DownloadEntry photo, int progress) {
            if (isDetached) {
                return;
            }
            updatePhotoDownload(photo);
        }

        // Clears the download state of every finished entry, then empties the list for the next
        // share.
        @Override
        public void onAllDone(String message) {
            if (isDetached) {
                return;
            }
            for (int i = 0; i < pendingShares.size(); i++) {
                removeFromAdapter(pendingShares.get(i));
            }
            pendingShares.clear();
        }
    };

    /**
     * Runs its checks in a fixed order, and the first one that fails shows its message, logs its
     * code and returns false. The share files are cleared first. countSelectedContents runs before
     * any check so that logSnsShare reports this selection's counts.
     */
    private boolean checkShareSelection(ArrayList<DownloadEntry> mediaItems) {
        PhotoDownloader.getInstance().clearShareFiles();

        countSelectedContents(mediaItems);

        if (activity instanceof MainActivity) {
            if (((MainActivity) activity).hasActiveDownloads()) {
                showErrorMessage(getString(R.string.photo_share_other_downloading));
                logSnsShare(getString(R.string.photo_share_other_downloading), "9001");
                return false;
            }
        }

        // Sharing needs session state 1 or 3; the counts above are already set, so the 9003 log
        // carries them.
        if ((this.sessionState != 1) && (this.sessionState != 3)) {
            showErrorMessage(getString(R.string.photo_share_download_error_all));
            logSnsShare(getString(R.string.photo_share_download_error_all), "9003");
            return false;
        }
        if (!hasFreeSpace(totalSize)) {
            showErrorMessage(getString(R.string.photo_share_shortage_of_free_space_all));
            logSnsShare(getString(R.string.photo_share_shortage_of_free_space_all), "9002");
            return false;
        }
        // Entries whose first resource is a camera video are counted. If every entry qualifies the
        // share fails. If only some do, a confirmation is shown, and shareTag in onDialogButton
        // continues to the share dialog.
        boolean hasVideo = false;
        int videoCount = 0;
        for (DownloadEntry e : mediaItems) {
            // getResource(0) expects every entry to have at least one resource after
            // requestBrowse.
            if (e.getContent().getResource(0).isCamVideo()) {
                hasVideo = true;
                videoCount++;
            }
        }
        if (hasVideo) {
            // Example: with 3 selected entries, 3 camera videos fail with 9004, while 1 camera
            // video shows the shareTag confirmation. A positive answer there opens the share
            // dialog for the whole selection.
            if (videoCount >= mediaItems.size()) {
                showErrorMessage(getString(R.string.photo_share_cam_video_selected_all));
                logSnsShare(getString(R.string.photo_share_cam_video_selected_all), "9004");
                return false;
            } else {
                showAlert(shareTag, getString(R.string.photo_share_cam_video_selected_any));
                return false;
            }
        }

        return true;
    }

    /**
     * An empty selection opens no dialog.
     */
    private void showDialogForSelection(ArrayList<DownloadEntry> mediaItems) {
        if (mediaItems.isEmpty()) {
            return;
        }
        ShareDownloadDialog shareDownloadDialog = ShareDownloadDialog.newInstance(this, mediaItems);
        shareDownloadDialog.show(getFragmentManager(), null);
    }

    /**
     * Resets and refills the imageCount, videoCount and totalSize fields that dialogs and
     * analytics read afterwards. Videos with an AVC resource are skipped entirely, so they add
     * neither count nor size. Size is added only for entries whose first resource is not a camera video.
     */
    private void countSelectedContents(ArrayList<DownloadEntry> mediaItems) {
        imageCount = 0;
        videoCount = 0;
        long totalByteCount = 0;
        totalSize = 0;
        for (DownloadEntry d : mediaItems) {
            if (d.getContent().getMediaKind() == DlnaConstants.ObjectType.IMAGE) {
                imageCount++;
            } else if (d.getContent().getMediaKind() == DlnaConstants.ObjectType.VIDEO) {
                if (d.getContent().hasAvcResource()) {
                    continue;
                }
                videoCount++;
            }
            // Example: two images with bitrates 3000000 and 2000000 plus one video with an AVC
            // resource give imageCount 2, videoCount 0 and totalSize 5000000, because the AVC
            // video is skipped before its size is added.
            if (!d.getContent().getResource(0).isCamVideo()) {
                totalByteCount += d.getBitrate();
            }
        }
        totalSize = totalByteCount;
    }

    /**
     * Makes the overlay clickable, fetches metadata on a worker thread, then runs the share checks
     * and the dialog on the main thread. A metadata failure only removes the overlay.
     */
    private void shareSelected(final ArrayList<DownloadEntry> mediaItems) {
        if (this.activity instanceof MainActivity) {
            ((MainActivity) this.activity).setOverlayVisibleClickable(true);
        }
        new Thread(() -> {
            final int error = requestBrowse(isServer, mediaItems);
            runOnMainThread(() -> {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).setOverlayVisibleClickable(false);
                }
                if (error != 0) {
                    return;
                }
                if (!checkShareSelection(mediaItems)) {
                    return;
                }
                showDialogForSelection(mediaItems);
            });
        }).start();
    }

    /**
     * Unlike share and download, the success path stays on the worker thread and hands over to
     * printSelectedContents, whose service-list callback hides the overlay. Any non-zero result
     * hides the overlay here.
     */
    private void printSelected(final ArrayList<DownloadEntry> mediaItems) {
        if (this.activity instanceof MainActivity) {
            ((MainActivity) this.activity).setOverlayVisibleClickable(true);
        }
        new Thread(() -> {
            final int error = requestBrowse(isServer, mediaItems);
            if (error == 0) {
                printSelectedContents(mediaItems);
            } else if (error == 1) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).setOverlayVisibleClickable(false);
                        }
                    }
                });
            } else {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).setOverlayVisibleClickable(false);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The progress dialog gets the counts and size of this selection. Its confirmation comes back
     * through onDownloadContents, which queues the entries.
     */
    private void downloadSelected(final ArrayList<DownloadEntry> mediaItems) {
        if (this.activity instanceof MainActivity) {
            ((MainActivity) this.activity).setOverlayVisibleClickable(true);
        }
        new Thread(() -> {
            final int error = requestBrowse(isServer, mediaItems);
            runOnMainThread(() -> {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).setOverlayVisibleClickable(false);
                }
                if (error != 0) {
                    return;
                }

                countSelectedContents(mediaItems);

                FragmentManager fm = getFragmentManager();
                DownloadProgressDialog dpd = DownloadProgressDialog.newInstance(PhotoAlbumContentListFragment.this,
                        getString(R.string.download_dialog_title), imageCount, videoCount, totalSize, mediaItems);
                dpd.show(fm, null);
            });
        }).start();
    }

    /**
     * Each enqueue is posted to handlerQueue, so downloads start in selection order and a later
     * onLeave can discard the ones not yet posted.
     */
    private void queueDownloads(ArrayList<DownloadEntry> mediaItems) {
        for (int i = 0; i < mediaItems.size(); i++) {
            final DownloadEntry entry = mediaItems.get(i);
            handlerQueue.post(new Runnable() {
                @Override
                public void run() {
                    PhotoDownloader.getInstance().enqueuePhotoDownload(entry);
                }
            });
        }
    }

    /**
     * Only images add to the byte count, since only images are printed. If every entry is a video,
     * the print fails with code 9005; an empty list also matches (0 == 0) and takes that branch.
     */
    private void printSelectedContents(ArrayList<DownloadEntry> mediaItems) {
        int imageCount = 0;
        long byteCount = 0;
        int videoCount = 0;
        for (DownloadEntry d : mediaItems) {
            if (d.getContent().getMediaKind() == DlnaConstants.ObjectType.IMAGE) {
                imageCount++;
                byteCount += d.getBitrate();
            } else if (d.getContent().getMediaKind() == DlnaConstants.ObjectType.VIDEO) {
                videoCount++;
            }
        }
        if (videoCount == mediaItems.size()) {
            showErrorMessage(getString(R.string.error_message_video_print));
            logError(0, getString(R.string.error_message_video_print), "9005");
            runOnMainThread(() -> {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).setOverlayVisible(false);
                }
            });
            return;
        }
        boolean hasVideos = (videoCount > 0);
        final ArrayList<DownloadEntry> allMediaUris = mediaItems;
        final int photoCount = imageCount;
        final long totalBytes = byteCount;
        // A result code of 1 with a non-empty list yields the candidates, each link kept only if
        // isInRange accepts the returned message. The callback returns early when the fragment has
        // no activity or is detached, and the overlay is then left as it is.
        RequestManager.getInstance().requestServiceList((i, string, object, links, message) -> {
            if (getActivity() == null) {
                return;
            }
            if (isDetached()) {
                return;
            }
            ArrayList<AlbumLink> candidates = new ArrayList<AlbumLink>();
            if (1 == i && links != null && links.size() > 0) {
                for (AlbumLink link : links) {
                    if (link.isInRange(message)) {
                        candidates.add(link);
                    }
                }
                if (candidates.size() > 0) {
                    // The previously used print service, if it is still among the candidates, is
                    // marked selected so the dialog can preselect it.
                    String last = AppPreferences.getCurrentPrintService();
                    if (last != null) {
                        for (AlbumLink link : candidates) {
                            if (link.id.equals(last)) {
                                link.selected = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (candidates.size() == 0) {
                showErrorMessage(getString(R.string.no_use_print_service));
                logError(photoCount, getString(R.string.no_use_print_service), "9006");
            } else {
                // The free-space check uses the image bytes only. With videos in the selection,
                // startPrint first asks for confirmation, and the print dialog is then shown for
                // the images alone.
                if (hasFreeSpace(totalBytes)) {
                    if (hasVideos) {
                        startPrint(photoCount, totalBytes, allMediaUris, candidates);
                    } else {
                        callback.showNetworkPrintDialog(photoCount, totalBytes, allMediaUris, candidates);
                    }
                } else {
                    showErrorMessage(getString(R.string.photo_share_shortage_of_free_space_all));
                    logError(photoCount, getString(R.string.photo_share_shortage_of_free_space_all), "9002");
                }
            }
            runOnMainThread(() -> {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).setOverlayVisible(false);
                }
            });
        });
    }

    /**
     * Keeps only the images and wraps the print dialog call in a callback. That callback runs from
     * onDialogButton after the photo-only notice is acknowledged.
     */
    private void startPrint(int count, long size, ArrayList<DownloadEntry> entries, ArrayList<AlbumLink> links) {
        ArrayList<DownloadEntry> images = new ArrayList<DownloadEntry>();
        for (DownloadEntry photo : entries) {
            if (photo.getContent().getMediaKind() == DlnaConstants.ObjectType.IMAGE) {
                images.add(photo);
            }
        }
        ContentParcelableCallback callback = new ContentParcelableCallback() {
            @Override
            public void execute() {
                PhotoAlbumContentListFragment.this.callback.showNetworkPrintDialog(count, size, images, links);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }
        };
        this.showPrintDialog(continuationPrintTag, callback);
    }

    /**
     * Records a failed network print with the image count and a code such as 9002, 9005 or 9006.
     */
    private void logError(int count, String message, String code) {
        AnalyticsTracker.getInstance().trackNetPrint("", count, 0, message, code);
    }

    /**
     * Receives every browse page for this fragment. Results are accepted only from publisher 3 and
     * only for the current objectId.
     */
    private class DmpContentsLoadListener implements BrowseTaskManager.BrowseListener {
        private boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void onFailure(int publisher, String id) {
            if (publisher != 3) {
                return;
            }
            if (objectId == null) {
                return;
            }
            if (!(id.equals(objectId))) {
                return;
            }
            // A failure makes the list visible and shows the empty view when nothing has loaded,
            // with no error dialog.
            hideLoading();
            recyclerView.setVisibility(View.VISIBLE);
            updateEmptyView();
        }

        @Override
        public void onResult(int publisher, String id, int fromIndex, DmpContentsResponse response) {
            // Only onResult checks cancelled. onLeave cancels and drops the listener, so pages
            // from an earlier browse are ignored here.
            if (this.cancelled) {
                return;
            }
            if (publisher != 3) {
                return;
            }
            if (objectId == null) {
                return;
            }
            if (!(id.equals(objectId))) {
                return;
            }
            // Stored before parsing, so hasMorePages sees the new total even when this page turns
            // out to be empty.
            totalMatches = response.getTotalMatches();
            final List list = ContentXmlParser.parseContentList(response.getResult());
            if (list == null || list.isEmpty()) {
                hideLoading();
                updateEmptyView();
                return;
            }
            String sectionDate = String.valueOf(((TvContentItem)list.get(0)).getStartDate());
            AppUtils.hashSha1(sectionDate);

            // One placeholder is made for each reported match, indexed from 0. Example: a total of
            // 30 gives 30 entries. The group is built for every page but reaches the adapter only
            // while the adapter is empty.
            final DateGroup group = new DateGroup(((TvContentItem)list.get(0)).getStartDate());
            for (int i = 0; i < response.getTotalMatches(); i++) {
                DownloadEntry d = new DownloadEntry(albumId, id, i);
                group.addEntry(d);
            }

            // Example: fromIndex 12 with 12 returned out of 30 gives nextPage 24 and more to load;
            // the following page, 24 plus 6, reaches 30 and is the last.
            int nextPage = fromIndex + response.getNumberReturned();
            final int pageStart = fromIndex;
            // Equality is required, so a page count that never lands exactly on the total keeps
            // asking for more pages.
            boolean lastPage = (nextPage == response.getTotalMatches());

            {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter.getItemCount() == 0) {
                            if (fromPush) {
                                adapter.prependSection(group);
                            } else {
                                adapter.addSection(group);
                            }
                        }
                        if (fromPush) {
                            // Pushed albums refresh the range in place and jump to the end once;
                            // other albums update their range in place.
                            adapter.refreshPhotoRange(pageStart, list);
                            if (!isLastPageLoaded) {
                                isLastPageLoaded = true;
                                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                            }
                        } else {
                            adapter.updatePhotoRange(pageStart, list);
                        }
                        if (lastPage) {
                            adapter.updateHeaderRange();
                        } else {
                            adapter.updateHeaderDate();
                        }
                    }
                });
            }

            // Each page asks for the next, so the whole album loads page after page without the
            // user scrolling.
            if (!lastPage) {
                if (fromPush) {
                    loadPage(nextPage, 12);
                } else {
                    loadRange(isServer, objectId, nextPage, 12, getDlnaSortKey());
                }
            }

            hideLoading();
            updateEmptyView();
        }

        @Override
        public void onError(int publisher, String id, String msg) {
            if (publisher != 3) {
                return;
            }
            if (objectId == null) {
                return;
            }
            if (!(id.equals(objectId))) {
                return;
            }
            // An empty or missing message falls back to the default browse error, shown in the
            // single error dialog.
            hideLoading();
            if (msg == null || msg.length() <= 0) {
                msg = getString(R.string.photo_browse_error_default);
            }
            showContinuationDialog(msg);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses imageCount and videoCount from the last countSelectedContents call.
     */
    private void logSnsShare(String message, String errorCode) {
        AnalyticsTracker.getInstance().trackSnsShare(imageCount, videoCount, 0, message, errorCode);
    }

    @Override
    public void onSlideshow() {
    }

    @Override
    public void onShowDetail() {
    }

    /**
     * Counts the AVC videos in the selection after fetching its metadata. With none, the message
     * editor opens; when all are AVC videos, an error is shown; with a mix, an alert is shown
     * under continuationEditTag, and onDialogButton then opens the editor whatever button was
     * pressed.
     */
    @Override
    public void onCreateMessage() {
        if (this.activity instanceof MainActivity) {
            ((MainActivity) this.activity).setOverlayVisibleClickable(true);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int error = requestBrowse(isServer, adapter.getSelectedPhotos());
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).setOverlayVisible(false);
                        }
                        if (error != 0) {
                            return;
                        }
                        int videoCount = countSelectedVideos(adapter.getSelectedPhotos());
                        if (videoCount == 0) {
                            ArrayList<DownloadEntry> mediaItems = adapter.getSelectedPhotos();
                            countSelectedContents(mediaItems);
                            // The field videoCount, filled by countSelectedContents, is passed
                            // here, not the local count of AVC videos.
                            callback.showPhotoMessageEdit(imageCount, PhotoAlbumContentListFragment.this.videoCount, adapter.getSelectedPhotos());
                        } else if (videoCount >= adapter.getSelectedPhotos().size()) {
                            showErrorMessage(getString(R.string.photo_message_cam_video_only_selected));
                        } else {
                            showAlert(continuationEditTag, getString(R.string.photo_message_cam_video_selected));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The same pattern as onCreateMessage, but it counts entries flagged isNew. A mixed selection
     * shows an alert under continuationAddAlbumTag, whose handler opens the album picker.
     */
    @Override
    public void onAddAlbum() {
        if (this.activity instanceof MainActivity) {
            ((MainActivity) this.activity).setOverlayVisibleClickable(true);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int error = requestBrowse(isServer, adapter.getSelectedPhotos());
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).setOverlayVisible(false);
                        }
                        if (error != 0) {
                            return;
                        }
                        int videoCount = countSelectedChildAlbumItems(adapter.getSelectedPhotos());
                        if (videoCount == 0) {
                            FragmentManager fm = getFragmentManager();
                            AlbumSelectDialog ad = AlbumSelectDialog.newInstance(PhotoAlbumContentListFragment.this, adapter.getSelectedPhotos(), albumId, objectId);
                            ad.show(fm, null);
                        } else if (videoCount >= adapter.getSelectedPhotos().size()) {
                            showErrorMessage(getString(R.string.cannot_send_private_contents));
                        } else {
                            showAlert(continuationAddAlbumTag, getString(R.string.cannot_send_private_contents));
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onAddOtherAlbum() {
    }

    /**
     * Fetches metadata for the selection before showing the delete confirmation; a failure only
     * removes the overlay.
     */
    @Override
    public void onDeleteContents() {
        if (this.activity instanceof MainActivity) {
            ((MainActivity) this.activity).setOverlayVisibleClickable(true);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int error = requestBrowse(isServer, adapter.getSelectedPhotos());
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).setOverlayVisibleClickable(false);
                        }
                        if (error != 0) {
                            return;
                        }
                        showDeleteDialog();
                    }
                });
            }
        }).start();

    }

    /**
     * Routes the footer actions; download, share and print act on the current selection.
     */
    @Override
    public void onActionSelected(BaseFragment.ActionType type) {
        if (type == ActionType.ACTION_TYPE_DOWNLOAD) {
            onDownload(adapter.getSelectedPhotos());
        } else if (type == ActionType.ACTION_TYPE_SNS_SHARE) {
            onShareSns(adapter.getSelectedPhotos());
        } else if (type == ActionType.ACTION_TYPE_MESSAGE) {
            onCreateMessage();
        } else if (type == ActionType.ACTION_TYPE_PRINT) {
            onNetworkPrint(adapter.getSelectedPhotos());
        } else if (type == ActionType.ACTION_TYPE_SUBMENU) {
            showSubmenuIfAllowed(false);
        }
    }

    /**
     * Posted to the main thread, so the adapter and the delete button are updated after this call
     * returns.
     */
    public void setPhotoSelected(final DownloadEntry entry, final boolean selected) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                adapter.setPhotoSelected(entry, selected);
                if (adapter.hasSelection()) {
                    callback.setDeleteEnabled(true);
                } else {
                    callback.setDeleteEnabled(false);
                }
            }
        });
    }

    /**
     * AlbumSelectDialog returns the chosen albums here, and the current selection is sent to them.
     */
    @Override
    public void onAlbumsSelected(ArrayList<ServiceInfo> info) {
        this.addToAlbum(info, adapter.getSelectedPhotos());
    }

    /**
     * Dismisses the dialog first, then dispatches on its tag. The permission, share, delete and
     * print tags act only on the positive button.
     */
    @Override
    public void onDialogButton(String tag, Dialog dialog, int result, Object data) {
        dialog.dismiss();
        if (downloadTag.equals(tag)) {
            if (result == AlertDialog.BUTTON_POSITIVE) {
                AppPreferences.setVideoDownloadMobile(true);
                AnalyticsTracker.getInstance().trackFeatureFlags();
                this.downloadSelected(adapter.getSelectedPhotos());
            }
        } else if (shareMobileTag.equals(tag)) {
            if (result == AlertDialog.BUTTON_POSITIVE) {
                AppPreferences.setVideoShareMobile(true);
                AnalyticsTracker.getInstance().trackFeatureFlags();
                this.shareSelected(adapter.getSelectedPhotos());
            }
        } else if (shareTag.equals(tag)) {
            if (result == AlertDialog.BUTTON_POSITIVE) {
                this.showDialogForSelection(adapter.getSelectedPhotos());
            }
        } else if (deleteTag.equals(tag)) {
            if (result == AlertDialog.BUTTON_POSITIVE) {
                this.removeFromAlbum(objectId, adapter.getSelectedPhotos());
            }
        } else if (PhotoAlbumContentListFragment.printTag.equals(tag)) {
            if (result == AlertDialog.BUTTON_POSITIVE) {
                // Print confirmation stores the same share-over-mobile preference that
                // onNetworkPrint checks.
                AppPreferences.setVideoShareMobile(true);
                AnalyticsTracker.getInstance().trackFeatureFlags();
                this.printSelected(adapter.getSelectedPhotos());
            }
        } else if (deleteFromAlbumSuccessTag.equals(tag) || finishDeleteTag.equals(tag)) {
            if (this.callback == null) {
                return;
            }
            this.callback.onMessageReceived("UpdateAlbumDestroyChildItem", null);
        } else if (addToAlbumSuccessTag.equals(tag)) {
            if (this.callback == null) {
                return;
            }
            this.callback.onMessageReceived("UpdateOtherAlbumCreateChildItem", null);
        } else {
            // The continuation tags act whatever button was pressed, since these notices have a
            // single button.
            if (continuationPrintTag.equals(tag)) {
                if (data instanceof ContentParcelableCallback) {
                    ContentParcelableCallback callback = (ContentParcelableCallback)data;
                    callback.execute();
                }
            } else if (PhotoAlbumContentListFragment.continuationEditTag.equals(tag)) {
                this.countSelectedContents(adapter.getSelectedPhotos());
                callback.showPhotoMessageEdit(imageCount, videoCount, adapter.getSelectedPhotos());
            } else if (PhotoAlbumContentListFragment.continuationAddAlbumTag.equals(tag)) {
                FragmentManager fm = getFragmentManager();
                AlbumSelectDialog ad = AlbumSelectDialog.newInstance(PhotoAlbumContentListFragment.this, adapter.getSelectedPhotos(), albumId, objectId);
                ad.show(fm, null);
            } else if (errorTag.equals(tag)) {

            }
        }
    }

    @Override
    public void onDismissed(boolean isConfirm) {

    }

    /**
     * Videos with an AVC resource are refused with an error instead of being opened.
     */
    public void dispatchItem(ArrayList<Object> photos, Object item) {
        if (this.selectionListener != null) {
            if (item instanceof DownloadEntry) {
                if (((DownloadEntry)item).getContent().hasAvcResource()) {
                    showErrorMessage(getString(R.string.start_play_avchd));
                    return;
                }
            }
            selectionListener.onFragmentItemSelected(this, item);
        }
    }

    /**
     * Creates the shared listener if needed, under lock, before handing it to browseRecords.
     */
    public void loadRange(boolean isServer, String host, int recordingType, int watchSetting, String uri) {
        synchronized (lock) {
            if (this.dmpListener == null) {
                this.dmpListener = new DmpContentsLoadListener();
            }
        }
        browseClient.browseRecords(isServer, host, recordingType, watchSetting, uri, this.dmpListener);
    }

    public boolean isPhotoSelected(DownloadEntry content) {
        if (content == null) {
            return false;
        }
        return adapter.isPhotoSelected(content);
    }

    /**
     * Clears the entry's selection and tells whether it was selected. A null entry returns false.
     */
    public boolean deselectPhoto(DownloadEntry content) {
        boolean selected = isPhotoSelected(content);
        if (selected) {
            setPhotoSelected(content, false);
        }
        return selected;
    }

    public int getContentCount() {
        return adapter.getPhotoCount();
    }

    public Object getItem(int index) {
        return adapter.getPhoto(index);
    }

    public int indexOfPhoto(Object obj) {
        return adapter.indexOfPhoto(obj);
    }

    public int findPhotoPosition(Object photo) {
        return adapter.findPhotoPosition(photo);
    }

    /**
     * The list is read only when the posted task runs, so callers must not change it afterwards.
     * Items that are not DownloadEntry are skipped.
     */
    public void removeAllFromAdapter(final ArrayList<DownloadEntry> items) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (Object i : items) {
                    if (i instanceof DownloadEntry) {
                        adapter.clearPhotoDownload((DownloadEntry) i);
                    }
                }
            }
        });
    }

    public void removeFromAdapter(final Object item) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (item instanceof DownloadEntry) {
                    adapter.clearPhotoDownload((DownloadEntry)item);
                }
            }
        });
    }

    public Object getPhoto(int position) {
        return adapter.getPhoto(position);
    }

    /**
     * Registered in onCreateView and removed in onDetach. A completed download clears the entry,
     * and every other event refreshes its tile.
     */
    private PhotoDownloader.PhotoCallback photoCallback = new PhotoDownloader.PhotoCallback() {
        @Override
        public void onComplete(DownloadEntry photo) {
            if (isDetached) {
                return;
            }
            removeFromAdapter(photo);
        }

        @Override
        public void onError(DownloadEntry photo, String message) {
            if (isDetached) {
                return;
            }
            updatePhotoDownload(photo);
        }

        @Override
        public void onReset(DownloadEntry photo) {
            if (isDetached) {
                return;
            }
            updatePhotoDownload(photo);
        }

        @Override
        public void onCanceled(DownloadEntry photo) {
            if (isDetached) {
                return;
            }
            updatePhotoDownload(photo);
        }

        @Override
        public void onProgress(DownloadEntry photo, int progress) {
            if (isDetached) {
                return;
            }
            updatePhotoDownload(photo);
        }
    };

    private PhotoDownloader.ContentListener contentListener = new PhotoDownloader.ContentListener() {
        @Override
        public void onContentChanged(DownloadEntry e) {
            if (isDetached) {
                return;
            }
            updatePhotoDownload(e);
        }
    };

    /**
     * Copies the description, category and summary of each detail into the entry's content as URI,
     * thumbnail URL and media format, then refreshes each tile.
     */
    public void applyEntryDetails(ArrayList<EntryDetails> details) {
        clearActionFlag(16777216);
        for (int i = 0; i < details.size(); i++) {
            String media = details.get(i).getDescription();
            String thumbnail = details.get(i).getCategory();
            String format = details.get(i).getSummary();
            details.get(i).getEntry().getContent().setContentUri(media);
            details.get(i).getEntry().getContent().setThumbnailUrl(thumbnail);
            details.get(i).getEntry().getContent().setMediaFormat(format);
            updatePhotoDownload(details.get(i).getEntry());
        }
    }

    /**
     * Entries without a path are skipped, because the adapter finds a tile by path and order.
     */
    private void updatePhotoDownload(final DownloadEntry entry) {
        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (entry == null) {
                    return;
                }
                if (entry.getPath() == null) {
                    return;
                }
                adapter.updatePhotoDownload(entry.getPath(), entry.getOrder(), entry.getContent());
            }
        });
    }

    public void registerObserver(Object observer) {
        if (observer instanceof RecyclerView.AdapterDataObserver) {
            adapter.registerAdapterDataObserver((RecyclerView.AdapterDataObserver) observer);
        }
    }

    /**
     * Reloads only while the fragment is visible to the user.
     */
    public void refreshIfVisible() {
        if (!getUserVisibleHint()) {
            return;
        }
        onLeave();
    }

    /**
     * Fully reloads the list. It stops polling, drops queued work, cancels the shared listener and
     * the running browse, clears the adapter and selection, then starts again from the fresh
     * session state. It does nothing before onCreateView has made the adapter.
     */
    @Override
    public void onLeave() {
        if (adapter == null) {
            return;
        }
        cancelPolling();
        handlerQueue.flushPending();
        synchronized (lock) {
            if (dmpListener != null) {
                dmpListener.cancel();
                dmpListener = null;
            }
        }
        browseClient.cancelBrowse(1, objectId);
        showLoading();
        adapter.exitSelectionMode();
        adapter.clearAll();
        fromPush = false;
        // States 1 and 3 browse at once; 2 polls; 4 reconnects to the selected device and polls,
        // with its give-up count reset; any other state leaves the list empty.
        sessionState = DeviceSessionManager.getInstance().getSelectedStatus();
        if (sessionState != 1 && sessionState != 3) {
            if (sessionState == 2) {
                loadContentsLater();
            } else {
                if (sessionState != 4) {
                    return;
                }
                DeviceSettings device = DeviceHistory.getSelectedDevice();
                if (device == null) {
                    return;
                }
                sameStatusCount = 0;
                sessionManager.resetSelection();
                sessionManager.connect(ForDigaApplication.getInstance(), device);
                loadContentsLater();
            }
            return;
        }
        // Starts at the adapter's count after clearing, with the ascending sort key.
        loadRange(isServer, objectId, adapter.getItemCount(), 12, getDlnaSortKey());
    }

    public void unregisterObserver(Object observer) {
        if (observer instanceof RecyclerView.AdapterDataObserver) {
            adapter.unregisterAdapterDataObserver((RecyclerView.AdapterDataObserver) observer);
        }
    }

    /**
     * Example: an entry with order 29 requests the page that starts at 24.
     */
    public void loadPageFor(Object o) {
        if (o instanceof DownloadEntry) {
            DownloadEntry entry = (DownloadEntry) o;
            // start of the 12-item page that holds this entry
            int fromIndex = entry.getOrder() / 12 * 12;
            loadRange(isServer, entry.getPath(), fromIndex, 12, getDlnaSortKey());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Throws ClassCastException if the activity does not implement AlbumActionListener.
        this.callback = (AlbumActionListener)activity;
        if (this.activity instanceof PhotoPlayerFragment.PlayerHost) {
            this.selectionListener = (PhotoPlayerFragment.PlayerHost)this.activity;
        }
    }

    /**
     * Unregisters the three downloader listeners that onCreateView added, and sets isDetached so
     * that late callbacks return early.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.selectionListener = null;
        this.isDetached = true;
        PhotoDownloader.getInstance().removePhotoCallback(photoCallback);
        PhotoDownloader.getInstance().removeContentListener(contentListener);
        PhotoDownloader.getInstance().removeShareListener(shareListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_album_content_list, null);
        Bundle data = this.getArguments();
        // Missing or malformed arguments are ignored, leaving the fields at their defaults. A null
        // Bundle ends up here as well.
        try {
            this.albumObject = (TvContentItem)data.getSerializable("OBJECT");
            this.objectId = data.getString("OBJECTID");
            this.fromPush = data.getBoolean("FROMPUSH");
            if (this.albumObject != null) {
                this.objectId = this.albumObject.getId();
            }
        } catch (Exception e) {

        }

        this.albumNameView = (TextView)rootView.findViewById(R.id.album_name);
        String albumTitle = null;
        if (albumObject !=null) {
            albumTitle = albumObject.getTitle();
        }
        this.albumNameView.setText(albumTitle);

        this.recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        this.recyclerView.setHasFixedSize(false);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator)this.recyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        // Four columns on phones and six on tablets.
        int spanCount = 4;
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        if (isTablet) {
            spanCount = 6;
        }
        this.gridLayoutManager = new GridLayoutManager(this.activity, spanCount);
        this.gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 1 span the full row; every other item takes one column.
                int type = PhotoAlbumContentListFragment.this.adapter.getItemViewType(position);
                if (type == 1) {
                    return PhotoAlbumContentListFragment.this.gridLayoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        this.adapter = new PhotoListAdapter(this.activity);
        this.adapter.setListener(contentActionListener);
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean settled = false;

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                // Footer changes apply only while the list is settling after a fling; ordinary
                // drag scrolls leave the footer as it is.
                settled = (newState == RecyclerView.SCROLL_STATE_SETTLING);
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                if (!settled) {
                    return;
                }
                if (dy < 0) {
                    PhotoAlbumContentListFragment.this.listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
                } else if (dy > 0) {
                    // Scrolling down hides the footer unless selection mode is on, so the action
                    // footer stays reachable while items are selected.
                    if (!PhotoAlbumContentListFragment.this.adapter.isSelectionMode()) {
                        PhotoAlbumContentListFragment.this.listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
                    }
                }
            }
        });

        this.selectButton = (Button)rootView.findViewById(R.id.select_button);
        this.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles selection mode and keeps the button text and the host's delete controls
                // in step with it.
                if (adapter.isSelectionMode()) {
                    adapter.exitSelectionMode();
                    selectButton.setText(getString(R.string.select_mode_select));
                    callback.setDeleteMode(false);
                } else {
                    adapter.enterSelectionMode();
                    selectButton.setText(getString(R.string.cancel));
                    callback.setDeleteMode(true);
                    if (adapter.hasSelection()) {
                        callback.setDeleteEnabled(true);
                    } else {
                        callback.setDeleteEnabled(false);
                    }
                }

            }
        });
        this.noContentsLayout = (LinearLayout)rootView.findViewById(R.id.text_no_contents);
        this.initMessageView = (TextView)rootView.findViewById(R.id.init_message);
        this.loadingProgressView = (RelativeLayout)rootView.findViewById(R.id.loading_progress);

        Spinner spinner = (Spinner)rootView.findViewById(R.id.sort_select_spinner);
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.date_taken));
        list.add(getString(R.string.date_sent));
        SpinnerAdapter spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.layout_sort_spinner_item, list) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView)super.getDropDownView(position, convertView, parent);
                textView.setText(getItem(position));

                return textView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView)super.getView(position, convertView, parent);
                textView.setText(getItem(position));

                return textView;
            }
        };

        ((ArrayAdapter<String>)spinnerAdapter).setDropDownViewResource(R.layout.layout_sort_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        // The saved sort order is applied without animation; any stored value other than 0 or 1
        // leaves the spinner at its default.
        if (AppPreferences.getAlbumContentsSortOrder() == 0) {
            spinner.setSelection(0, false);
        } else if (AppPreferences.getAlbumContentsSortOrder() == 1) {
            spinner.setSelection(1, false);
        }

        final MainActivity.ActionCallback tabSwitch = new MainActivity.ActionCallback() {
            @Override
            public void onConfirm() {
                spinner.performClick();
            }

            @Override
            public void onCancel() {

            }
        };
        // When the host asks for confirmation, the touch is consumed and the spinner opens later
        // from tabSwitch.onConfirm.
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (activity instanceof MainActivity) {
                    return ((MainActivity) activity).requestConfirm(tabSwitch);
                }
                return false;
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the chosen order and reloads through onLeave, so the list is fetched
                // again in the new order.
                if (position == 0) {
                    AppPreferences.setAlbumContentsSortOrder(0);
                    onLeave();
                } else if (position == 1) {
                    AppPreferences.setAlbumContentsSortOrder(1);
                    onLeave();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        LinearLayout sorting = (LinearLayout)rootView.findViewById(R.id.sort_select);
        sorting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof MainActivity && !((MainActivity) activity).requestConfirm(tabSwitch)) {
                    spinner.performClick();
                }
            }
        });
        sorting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (activity instanceof MainActivity) {
                    return ((MainActivity) activity).requestConfirm(tabSwitch);
                }
                return false;
            }
        });

        // These three registrations are paired with the removals in onDetach.
        PhotoDownloader.getInstance().addPhotoCallback(photoCallback);
        PhotoDownloader.getInstance().addContentListener(contentListener);
        PhotoDownloader.getInstance().addShareListener(shareListener);

        refreshTitle();
        registerAction(822083840);
        cancelPolling();

        return rootView;
    }

    /**
     * Expects a selected device; getSelectedDevice is used without a null check. The listener is
     * added with the current state and the first load is queued a second later.
     */
    @Override
    public void onStart() {
        super.onStart();
        DeviceSettings device = DeviceHistory.getSelectedDevice();
        isServer = device.isRemotePairing();
        albumId = device.getDeviceIdentifier();
        sessionState = sessionManager.getSelectedStatus();
        sessionManager.addStatusListener(sessionState, statusListener);
        loadContentsLater();
    }

    /**
     * Loads the contents after 1000 ms on handlerQueue, unless the screen has stopped meanwhile.
     */
    private void loadContentsLater() {
        // The current generation is captured here; onStop increments pollGeneration, so a runnable
        // queued before the stop finds a different value and does nothing.
        final int generation = pollGeneration;
        handlerQueue.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (generation == pollGeneration) {
                    loadContents();
                }
            }
        }, 1000);
    }

    /**
     * Bumping the generation voids every delayed load queued before the stop, and the status
     * listener is removed so that state changes are not tracked while stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        pollGeneration++;
        sessionManager.removeStatusListener(statusListener);
    }

    public void refreshTitle() {
        showBackKey();
        showTitle(getString(R.string.image_menu_album));
    }

    /**
     * Brings the host's delete controls back in step with the adapter and shows the header. In
     * states 1 and 3 it continues loading missing pages; in states 2 and 4 it reloads fully
     * through onLeave while pages are still missing.
     */
    public void updateSelectionState() {
        if (adapter.isSelectionMode()) {
            callback.setDeleteMode(true);
            if (adapter.hasSelection()) {
                callback.setDeleteEnabled(true);
            } else {
                callback.setDeleteEnabled(false);
            }
        } else {
            callback.setDeleteMode(false);
        }
        this.listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
        if ((this.sessionState == 1) || (this.sessionState == 3)) {
            if (this.hasMorePages()) {
                showLoading();
                if (this.fromPush) {
                    loadPage(adapter.getItemCount(), 12);
                } else {
                    loadRange(isServer, objectId, adapter.getItemCount(), 12, getDlnaSortKey());
                }
            } else {
                hideLoading();
            }
        } else if ((this.sessionState == 2) ||
                (this.sessionState == 4)) {
            if (this.hasMorePages()) {
                onLeave();
            }
        }
    }

    /**
     * Example: a total of 30 with 24 items loaded means more pages; a total of 0 is also treated
     * as more to load.
     */
    public boolean hasMorePages() {
        if (totalMatches == 0 || (adapter.getItemCount() < totalMatches)) {
            return true;
        }
        return false;
    }

    /**
     * The write-storage permission is checked first. On network type 2, the mobile-data
     * confirmation is shown unless the video-download preference is already set; a denied
     * permission shows an error.
     */
    @Override
    public void onDownload(final ArrayList<DownloadEntry> mediaItems) {
        if (getActivity() instanceof Callbacks.StringRequester) {
            ((Callbacks.StringRequester)getActivity()).requestOne(Manifest.permission.WRITE_EXTERNAL_STORAGE, permission -> {
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    if (AppPreferences.isVideoDownloadMobile()) {
                        downloadSelected(mediaItems);
                    } else {
                        if (NetworkMonitor.getInstance().getNetworkType() == 2) {
                            showDownloadPermissionDialog(downloadTag);
                        } else {
                            downloadSelected(mediaItems);
                        }
                    }
                } else {
                    showErrorMessage(getString(R.string.require_write_permission));
                }
            });
        }
    }

    /**
     * The same flow as onDownload, but it depends on the share preference and continues with
     * shareSelected.
     */
    @Override
    public void onShareSns(final ArrayList<DownloadEntry> entries) {
        if (getActivity() instanceof Callbacks.StringRequester) {
            ((Callbacks.StringRequester)getActivity()).requestOne(Manifest.permission.WRITE_EXTERNAL_STORAGE, permission -> {
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    if (AppPreferences.isVideoShareMobile()) {
                        shareSelected(entries);
                    } else {
                        if (NetworkMonitor.getInstance().getNetworkType() == 2) {
                            showDownloadPermissionDialog(shareMobileTag);
                        } else {
                            shareSelected(entries);
                        }
                    }
                } else {
                    showErrorMessage(getString(R.string.require_write_permission));
                }
            });
        }
    }

    /**
     * Print shares the share-over-mobile preference and the printTag confirmation with sharing.
     */
    @Override
    public void onNetworkPrint(final ArrayList<DownloadEntry> entries) {
        if (getActivity() instanceof Callbacks.StringRequester) {
            ((Callbacks.StringRequester)getActivity()).requestOne(Manifest.permission.WRITE_EXTERNAL_STORAGE, permission -> {
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    if (AppPreferences.isVideoShareMobile()) {
                        printSelected(entries);
                    } else {
                        if (NetworkMonitor.getInstance().getNetworkType() == 2) {
                            showDownloadPermissionDialog(printTag);
                        } else {
                            printSelected(entries);
                        }
                    }
                } else {
                    showErrorMessage(getString(R.string.require_write_permission));
                }
            });
        }
    }

    @Override
    public void onEditMessage(ArrayList<DownloadEntry> entries) {

    }

    /**
     * The confirmed selection from DownloadProgressDialog is handed to queueDownloads.
     */
    @Override
    public void onDownloadContents(ArrayList<DownloadEntry> entries) {
        queueDownloads(entries);
    }
}
