/*
 * Shows the phone's photos and videos in a grid, lets the user choose items and extra upload
 * destinations, and hands the selection counts and total size to the host activity so it can build
 * an upload message. A MediaLoader streams items in. Each item is posted to the main thread and
 * added to the adapter. The adapter calls back through selectionCallback, which queues thumbnail
 * work on a background handler; that work writes bitmaps to the disk cache and asks the adapter to
 * redraw the cell. The OK button and the mobile-network confirmation both pass through
 * verifyPrivateAccess when the selected device is in private mode, and then count the selection on
 * a worker thread. onAttach must run before onCreateView, because the adapter and layout manager
 * are built with the stored activity.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.cache2.TaskWorker;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.NetworkMonitor;
import com.zennolor.ap.hebd.ford.jni.GeneralInfoResponse;
import com.zennolor.ap.hebd.ford.media.MediaItem;
import com.zennolor.ap.hebd.ford.media.MediaSpec;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.LinkedList;

public class SmaphoPhotoListFragment extends BaseFragment
        implements View.OnClickListener, UploadDestinationDialog.UploadDestinationListener, PasswordDialogFragment.PasswordDialogListener, UploadMultipleDialog.UploadMultipleListener, MessageDialogFragment.ButtonClickListener {

    /**
     * Holds the select-all fade-in started by the scroll listener when the list comes to rest.
     */
    private ObjectAnimator alphaAnimator = null;

    /**
     * Wraps a media item waiting for thumbnail generation; the queue compares entries by the
     * wrapped item's media id.
     */
    private class QueuedPhoto {
        private MediaItem photo;

        public QueuedPhoto(MediaItem photo) {
            this.photo = photo;
        }

        public MediaItem getPhoto() {
            return photo;
        }
    }

    /**
     * Both call sites invoke showPhotoMessageCreate from a new background thread, not the main thread.
     */
    public interface UploadListener extends EventListener {
        /**
         * Receives the values countSelected has just computed, with the selected device's
         * identifier as destinationFolder.
         */
        public void showPhotoMessageCreate(Fragment parent, int photoCount, int videoCount, long totalSize, String destinationFolder);

        /**
         * Invoked by the cancel button.
         */
        public void dismissHomeFragment();
    }

    /**
     * Shows the spinner and starts a new MediaLoader whose callbacks post all view work to the
     * main thread, so they may arrive on any thread. Called once, near the end of onCreateView.
     */
    private void loadPhotos() {
        showProgress();
        photoLoader = new MediaLoader(ForDigaApplication.getInstance());
        photoLoader.setListener(new MediaLoader.LoadListener() {
            @Override
            public void onLoadComplete() {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        noContentsLayout.setVisibility(View.INVISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        hideProgress();
                    }
                });
            }

            @Override
            public void onItemLoaded(final MediaItem item) {
                // addPhoto posts to the same main looper before the runnable below, so the adapter
                // already holds this item when the runnable runs.
                addPhoto(item);
                // Incremented on the callback's thread; the runnable reads the value current when
                // it runs, not the value at posting time.
                loadedCount++;
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reveals the grid before loading finishes once 12 items are in, so a long
                        // list appears early; every later item repeats the same visibility calls.
                        if (loadedCount >= 12) {
                            noContentsLayout.setVisibility(View.INVISIBLE);
                            recyclerView.setVisibility(View.VISIBLE);
                            hideProgress();
                        }
                        // The select-all button is shown once, on the first item that is not
                        // unsent; selectAllShown stops later items from repeating this.
                        if (!selectAllShown && !item.isUnsent()) {
                            selectAllButton.setVisibility(View.VISIBLE);
                            selectAllButton.setEnabled(true);
                            selectAllShown = true;
                        }
                    }
                });
            }

            @Override
            public void onLoadEmpty() {
                // The recycler view stays GONE from onCreateView, so only the no-contents message
                // is shown.
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        noContentsLayout.setVisibility(View.VISIBLE);
                        hideProgress();
                    }
                });
            }
        });
        photoLoader.start();
    }

    /**
     * Posting lets this be called from any thread; the change appears on the next main-loop turn.
     */
    private void showProgress() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgress() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }


    /**
     * Callbacks the adapter makes into this fragment; it is registered through adapter.setListener
     * in onCreateView.
     */
    public interface SelectionCallback {
        void updateSelectAllVisibility();

        void setItemAnimator(RecyclerView.ItemAnimator itemAnimator);

        void queuePhoto(MediaItem photo);

        void notifyCallback(ArrayList<Object> nextParents, Object object);

        void setButtonEnabled(boolean enabled);

        void setSelectAllLabel(boolean showSelectAll);
    }

    /**
     * Adapter-facing implementation; each method touches views, so it expects to be called on the
     * main thread.
     */
    SelectionCallback selectionCallback = new SelectionCallback() {
        @Override
        public void updateSelectAllVisibility() {
            // findFirstGroupHeader returns a negative value when no header exists. With a header,
            // the list scrolls so that header sits 150 px below the top edge, unless the user has
            // already dragged the list.
            int firstHeaderPosition = adapter.findFirstGroupHeader();
            if (firstHeaderPosition >= 0) {
                if (!userScrolling) {
                    layoutManager.scrollToPositionWithOffset(firstHeaderPosition, 150);
                }
                selectAllButton.setVisibility(View.VISIBLE);
            } else {
                if (!userScrolling) {
                    // With no header, the list jumps to its last item and the select-all button is
                    // removed from layout.
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
                selectAllButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void setItemAnimator(RecyclerView.ItemAnimator itemAnimator) {
            recyclerView.setItemAnimator(itemAnimator);
        }

        @Override
        public void queuePhoto(MediaItem photo) {
            // enqueuePhoto rejects a media id that is already queued. A drain is posted only for a
            // new item when none is running, so at most one drain loop runs on the handler at a
            // time.
            boolean queued = enqueuePhoto(new QueuedPhoto(photo));
            if (!drainingQueue && queued) {
                drainingQueue = true;
                thumbnailHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        drainPendingQueue();
                    }
                });
            }
        }

        @Override
        public void notifyCallback(ArrayList<Object> nextParents, Object current) {
            // nextParents is not used by the fragment's notifyCallback; only the current item
            // reaches the host.
            SmaphoPhotoListFragment.this.notifyCallback(nextParents, current);
        }

        @Override
        public void setButtonEnabled(boolean enabled) {
            if (enabled) {
                okButton.setEnabled(true);
            } else {
                okButton.setEnabled(false);
            }
        }

        @Override
        public void setSelectAllLabel(boolean showSelectAll) {
            // allSelected records which label is showing; the select-all click handler reads it to
            // choose between selecting and deselecting all.
            if (showSelectAll) {
                allSelected = false;
                selectAllButton.setText(getString(R.string.select_new_all_photos));
            } else {
                allSelected = true;
                selectAllButton.setText(getString(R.string.deselect_all_photos));
            }
        }
    };

    /**
     * Registered with the TaskWorker singleton in onCreate; it overrides no methods.
     */
    TaskWorker.Listener listenerCallback = new TaskWorker.Listener() {
    };

    /**
     * Set in onAttach only when the activity implements PlayerHost; otherwise, and after onDetach,
     * item taps are not forwarded.
     */
    PhotoPlayerFragment.PlayerHost activityCallback = null;

    private Activity activity = null;

    private TextView headerTitle;
    private LinearLayout headerLayout;
    private LinearLayout privateUploadSelector;
    private ToggleButton privateUploadToggle;
    private PasswordDialogFragment viewTypeDialog;

    /**
     * Decides whether the plus button for extra destinations is shown; recomputed in onCreateView
     * and whenever the private toggle changes.
     */
    private boolean hasOtherDevices = false;


    private PhotoListAdapter adapter;
    private RecyclerView recyclerView;
    private View whiteGradation;
    private LinearLayout noContentsLayout;
    private FrameLayout progressBar;
    private Button cancelButton;
    private Button okButton;
    private TextView selectAllButton;

    private ImageView uploadPlusButton;

    /**
     * Extra destinations chosen in UploadDestinationDialog. getOtherDevices returns this same
     * list, not a copy.
     */
    private ArrayList<MediaSpec> otherDevices = new ArrayList<>();

    private GridLayoutManager layoutManager;

    private TaskWorker photoService;

    private TextView destinationText;

    /**
     * photoCount, videoCount and totalSize are written by countSelected on a worker thread and
     * read right after on that same thread.
     */
    private int photoCount = 0;
    private int videoCount = 0;
    private long totalSize = 0;
    /**
     * Container height captured in onCreateView; onCreateAnimator uses it as the slide distance.
     */
    private int groupHeight = 0;

    private boolean allSelected = false;
    private boolean selectAllShown = false;
    private int loadedCount = 0;
    /**
     * Guarded by its own monitor. New entries go to the front and are polled from the front, so
     * the most recently requested thumbnail is produced first.
     */
    private LinkedList<QueuedPhoto> pendingQueue = new LinkedList<>();
    private BackgroundHandler thumbnailHandler = new BackgroundHandler(SmaphoPhotoListFragment.class.getSimpleName());
    private MediaLoader photoLoader;
    private volatile boolean drainingQueue = false;
    /**
     * Keeps a strong reference to the item last taken from the queue, so the WeakReference
     * returned by pollPending stays reachable while it is processed.
     */
    private QueuedPhoto polledPhoto;
    /**
     * Set on the first drag and not cleared anywhere in this class, so automatic scrolling stops
     * for the life of the fragment.
     */
    private boolean userScrolling = false;

    private TextView otherDeviceText;

    private UploadDestinationDialog deviceSelectDialog = null;
    private UploadMultipleDialog uploadDialog = null;

    public UploadMultipleDialog getUploadDialog() {
        return uploadDialog;
    }

    /**
     * False until onCreateView has created the adapter.
     */
    public boolean hasSelection() {
        if (adapter != null) {
            return adapter.hasSelection();
        }
        return false;
    }

    /**
     * Also refreshes the label, which hides once the list is empty.
     */
    public void clearOtherDevices() {
        otherDevices.clear();
        updateOtherDeviceText();
    }

    private UploadListener uploadListener = null;

    public int indexOfPhoto(Object photo) {
        return adapter.positionOfPhoto(photo);
    }

    /**
     * Drops the destination dialog reference when that dialog is cancelled.
     */
    @Override
    public void onCancelled() {
        deviceSelectDialog = null;
    }

    /**
     * An updated item is always treated as selected.
     */
    @Override
    public void onItemUpdated(MediaItem item) {
        selectPhoto(item);
    }

    /**
     * Posted, so callers on any thread can change the adapter's selection.
     */
    public void setPhotoSelected(final MediaItem item, final boolean selected) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                adapter.setPhotoSelected(item, selected);
            }
        });
    }

    @Override
    public void onDialogButton(String dialogId, Dialog dialog, int result, Object object) {
        dialog.dismiss();
        if ("UPLOAD".equals(dialogId)) {
            if (result == DialogInterface.BUTTON_POSITIVE) {
                // Storing the permission makes onClick skip the mobile-network prompt on later OK
                // presses.
                AppPreferences.setVideoDownloadMobile(true);
                AnalyticsTracker.getInstance().trackFeatureFlags();

                final DeviceSettings device = DeviceHistory.getSelectedDevice();
                if (device.isPrivateMode()) {
                    // For private mode device, authentication is required.
                    if (!verifyPrivateAccess()) {
                        return;
                    }
                }
                // Counting reads file lengths from storage, so it runs on a worker thread, and
                // showPhotoMessageCreate is called from that thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String destinationFolder = device.getDeviceIdentifier();
                        countSelected(getSelectedPhotos());
                        uploadListener.showPhotoMessageCreate(SmaphoPhotoListFragment.this, photoCount, videoCount,
                                totalSize, destinationFolder);
                    }
                }).start();
            }
        }
    }

    @Override
    public void onSelectionChanged(ArrayList<MediaSpec> items) {
        otherDevices.clear();
        for (int i = 0; i < items.size(); i++) {
            otherDevices.add(items.get(i));
        }
        updateOtherDeviceText();
        deviceSelectDialog.dismiss();
        deviceSelectDialog = null;
    }

    /**
     * Forwards only the current item to the host, and only while a PlayerHost is attached.
     */
    public void notifyCallback(ArrayList<Object> nextParents, Object current) {
        if (activityCallback != null) {
            activityCallback.onFragmentItemSelected(this, current);
        }
    }

    public void setPrivateChecked(boolean checked){
        privateUploadToggle.setChecked(checked);
    }

    @Override
    public void onDismissed() {
        viewTypeDialog = null;
    }

    /**
     * Runs a blocking network request on the calling thread. It returns true only when the session
     * status is 1 or 3 and the device's reply matches. Status 2 or 4 shows a mobile-network error.
     * Any other status, or a missing path or port, returns false with no message.
     */
    private boolean verifyPrivateAccess() {
        boolean accessVerified = false;
        progressBar.setVisibility(View.VISIBLE);
        switch (DeviceSessionManager.getInstance().getSelectedStatus()) {
            case 1:
            case 3:
                DeviceSettings device = DeviceHistory.getSelectedDevice();
                String sessionId = ForDigaApplication.getInstance().getSessionId();
                String controlPath = device.dlnaDevice.getPath();
                String portNum = device.dlnaDevice.getPort();
                GeneralInfoResponse response = new GeneralInfoResponse();
                if (controlPath != null && portNum != null) {
                    String url = "http://" + sessionId + ":" + portNum + controlPath;
                    // A negative return from requestDmpInfo means the request failed, and a
                    // network error dialog is shown.
                    if (DlnaManager.getInstance().requestDmpInfo(url, "PrivateInfo", response) < 0) {
                        String message = getString(R.string.dialog_password_error_network);
                        showErrorDialog(message);
                    } else if (AppUtils.equalsIgnoreCaseSafe(response.getResult(), AppUtils.hashWithPrivatePrefix(device.getGeneralInfo()))) {
                        accessVerified = true;
                        privateUploadToggle.setChecked(true);
                    } else {
                        // A reply that does not match asks the user for a password instead.
                        showViewTypeDialog();
                    }
                }
                break;
            case 2:
            case 4:
                String message = getString(R.string.error_message_mobile_network_err);
                showErrorDialog(message);
                break;
        }
        progressBar.setVisibility(View.GONE);
        return accessVerified;
    }

    /**
     * At most one password dialog exists at a time; onDismissed clears the field so a
     * later mismatch can open another. viewType 1 is passed when the description was skipped and 0
     * otherwise.
     */
    private synchronized void showViewTypeDialog() {
        if (viewTypeDialog == null) {
            viewTypeDialog = new PasswordDialogFragment();
            viewTypeDialog.setTargetFragment(this, 0);
            Bundle dialogArgs = new Bundle();
            if (AppPreferences.isPhotoPrivateDescriptionSkipped()) {
                dialogArgs.putInt("viewType", 1);
            } else {
                dialogArgs.putInt("viewType", 0);
            }
            viewTypeDialog.setArguments(dialogArgs);
            viewTypeDialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Shows the count of extra destinations, for example "2" for two chosen devices, and hides the
     * label when the list is empty.
     */
    private void updateOtherDeviceText() {
        if (otherDeviceText != null && otherDevices.size() > 0) {
            otherDeviceText.setText(getString(R.string.other_device_num, String.valueOf(otherDevices.size())));
            otherDeviceText.setVisibility(View.VISIBLE);
        }
        else {
            otherDeviceText.setVisibility(View.GONE);
        }
    }

    /**
     * Always posts, even from the main thread, so the action runs after the current call returns.
     */
    private void postToMainThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * Scans the whole queue under its lock and returns false for a media id that is already
     * waiting, so repeated requests while scrolling produce only one thumbnail.
     */
    private boolean enqueuePhoto(QueuedPhoto item) {
        synchronized (pendingQueue) {
            for (int i = 0; i < pendingQueue.size(); i++) {
                if (pendingQueue.get(i).getPhoto().getMediaId() == item.getPhoto().getMediaId()) {
                    return false;
                }
            }
            pendingQueue.addFirst(item);
        }
        return true;
    }

    /**
     * Returns null when the queue is empty.
     */
    private WeakReference<QueuedPhoto> pollPending() {
        synchronized (pendingQueue) {
            if (pendingQueue.size() > 0) {
                QueuedPhoto item = pendingQueue.pollFirst();
                polledPhoto = item;
                return new WeakReference<>(item);
            }
        }
        return null;
    }

    private static final String THUMBNAIL_FOLDER_TYPE = "smapho_thumbnail";

    /**
     * Runs on the thumbnail handler's thread until the queue is empty. The empty check and the
     * flag reset share the queue lock with enqueuePhoto, so an item added before the reset is
     * picked up by this loop, and one added after it finds the flag false and posts a new drain.
     */
    private void drainPendingQueue() {
        for (; ; ) {
            final WeakReference<QueuedPhoto> itemReference = pollPending();
            if (itemReference != null) {
                final QueuedPhoto queuedPhoto = itemReference.get();
                // A null bitmap skips the item: nothing is cached and the cell is not redrawn.
                final Bitmap thumbnail = queuedPhoto.getPhoto().loadThumbnail(activity);
                if (thumbnail != null) {
                    // Cached under the media id as a string, in the thumbnail folder type, where
                    // the adapter can later read it.
                    ImageCache.getInstance().saveToDiskCache(
                            String.valueOf(queuedPhoto.getPhoto().getMediaId()),
                            THUMBNAIL_FOLDER_TYPE, thumbnail);
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The position is looked up when the runnable runs, because items may
                            // have been added since; a negative index means the item is not in the
                            // list.
                            int position = adapter.indexOfItem(queuedPhoto.getPhoto());
                            if (position >= 0) {
                                adapter.notifyItemChanged(position);
                            }
                        }
                    });
                }
            } else {
                synchronized (pendingQueue) {
                    if (pendingQueue.isEmpty()) {
                        drainingQueue = false;
                        break;
                    }
                }
            }
        }
    }

    /**
     * For example, two 3 MB images and one 10 MB video give photoCount 2, videoCount 1 and
     * totalSize 16 MB. Items that are neither image nor video still add their size, and
     * File.length gives 0 for a missing file.
     */
    private void countSelected(ArrayList<MediaItem> selected_photos) {
        photoCount = 0;
        videoCount = 0;
        // Sums into a local, so totalSize is written only once, after the loop.
        long total = 0;
        for (MediaItem item : selected_photos) {
            if (item.isImage()) {
                photoCount++;
            } else if (item.isVideo()) {
                videoCount++;
            }
            File file = new File(item.getPath());
            total += file.length();
        }
        totalSize = total;
    }

    /**
     * Posted, because loader callbacks may come from a background thread.
     */
    private void addPhoto(final MediaItem media) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                adapter.addPhoto(media);
            }
        });
    }

    /**
     * Builds a single-button message dialog with no title, targeted at this fragment so its button
     * reaches onDialogButton.
     */
    private void showErrorDialog(String message) {
        Bundle dialogArgs = new Bundle();
        dialogArgs.putSerializable(MessageDialogFragment.titleKey, null);
        dialogArgs.putSerializable(MessageDialogFragment.messageKey, message);
        dialogArgs.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        dialogArgs.putInt(MessageDialogFragment.typeKey, 1);
        dialogArgs.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTargetFragment(SmaphoPhotoListFragment.this, 0);
        dialog.setArguments(dialogArgs);
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Does nothing before onAttach, because the colours are resolved through the activity.
     */
    private void updatePrivateMode(boolean checked) {
        if (activity == null) {
            return;
        }
        if (checked) {
            headerTitle.setText(R.string.private_mode_upload_header_title);
            headerTitle.setTextColor(ContextCompat.getColor(activity, R.color.white));
            headerLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.darkgray));
        } else {
            headerTitle.setText(R.string.upload_smapho_photo);
            headerTitle.setTextColor(ContextCompat.getColor(activity, R.color.white));
            headerLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.menu_blue1));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoService = TaskWorker.getInstance();
        photoService.setListener(listenerCallback);
    }

    /**
     * An entering open transition slides the view up from groupHeight to 0. Any close transition
     * slides it down from 0 to groupHeight. Each takes 200 ms, and every other transition gets the
     * default.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (enter && transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "y", groupHeight, 0f);
            anim.setDuration(200);
            return anim;
        }
        else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "y", 0f, groupHeight);
            anim.setDuration(200);
            return anim;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_smapho_photo_list, null);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(false);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Uses the activity stored in onAttach.
        adapter = new PhotoListAdapter(activity);
        adapter.setListener(selectionCallback);
        recyclerView.setAdapter(adapter);

        // Once the user drags the list, automatic scrolling to the first group header stops
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch(newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        userScrolling = true;
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Five columns on tablets and four otherwise.
        int columnCount = getResources().getBoolean(R.bool.is_tablet) ? 5 : 4;
        layoutManager = new GridLayoutManager(activity, columnCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of type 1 take a whole row, for example 4 cells on a phone; every other
                // item takes one cell.
                switch (adapter.getItemViewType(position)) {
                    case 1:
                        return layoutManager.getSpanCount();
                    default:
                        return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        // Stays hidden until a load callback reveals it.
        recyclerView.setVisibility(View.GONE);
        recyclerView.setScrollContainer(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The gradation shows only when the first item is scrolled out of view.
                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    whiteGradation.setVisibility(View.INVISIBLE);
                } else {
                    whiteGradation.setVisibility(View.VISIBLE);
                }
                // The button is hidden on every state change, so the visibility test below always
                // holds and the fade-in depends only on the list coming to rest with a group
                // header present.
                selectAllButton.setVisibility(View.INVISIBLE);
                if (newState == RecyclerView.SCROLL_STATE_IDLE && selectAllButton.getVisibility() == View.INVISIBLE) {
                    int firstHeaderPosition = adapter.findFirstGroupHeader();
                    if (firstHeaderPosition < 0) {
                        return;
                    }
                    selectAllButton.setVisibility(View.VISIBLE);

                    // Fades the button from transparent to opaque over 200 ms.
                    final int enabledTime = 200;
                    alphaAnimator = ObjectAnimator.ofFloat(selectAllButton, "alpha", 0.0f, 1.0f)
                                                  .setDuration(enabledTime);
                    alphaAnimator.start();
                }
            }
        });

        // Found after the scroll listener is attached; that is enough, because the listener only
        // runs once the user scrolls.
        whiteGradation = (View) view.findViewById(R.id.white_gradation);

        otherDeviceText = (TextView) view.findViewById(R.id.other);

        noContentsLayout = (LinearLayout) view.findViewById(R.id.text_no_contents);

        progressBar = (FrameLayout) view.findViewById(R.id.progressBar);

        cancelButton = (Button) view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);
        okButton = (Button) view.findViewById(R.id.button_ok);
        okButton.setOnClickListener(this);

        selectAllButton = (TextView) view.findViewById(R.id.select_all_new_photos_button);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects or deselects depending on the label last set through setSelectAllLabel.
                if(!allSelected) {
                    adapter.selectAllProtected();
                }
                else {
                    adapter.deselectAllProtected();
                }
            }
        });

        // The container's current height; onCreateAnimator slides by this amount.
        groupHeight = container.getHeight();

        uploadPlusButton = (ImageView) view.findViewById(R.id.upload_device_plus_button);
        uploadPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current extra destinations and the selected device's id. The dialog's
                // result comes back through onSelectionChanged or onCancelled.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final DeviceSettings device = DeviceHistory.getSelectedDevice();
                        String selectedId = device.getDeviceIdentifier();
                        deviceSelectDialog = UploadDestinationDialog.newInstance(SmaphoPhotoListFragment.this, otherDevices, selectedId);
                        deviceSelectDialog.show(getFragmentManager(), null);
                    }
                }).start();
            }
        });

        // The selected device is read before the loop because every history entry is compared
        // against it.
        DeviceSettings device = DeviceHistory.getSelectedDevice();
        ArrayList<DeviceSettings> devices = DeviceHistory.getHistoryList();

        // A selected device in private mode allows no other destinations. Otherwise the loop stops
        // at the first history entry that is not a remote pairing, or is still pending, differs
        // from the selected device, and is selectable. For example, history [A selected, B local
        // and selectable] sets hasOtherDevices.
        for (int idx = 0; idx < devices.size(); idx++) {
            String id = devices.get(idx).getDeviceIdentifier();
            if (device.isPrivateMode()) {
                hasOtherDevices = false; break;
            }
            DeviceSettings next = devices.get(idx);
            if (!next.isRemotePairing() || next.isPairingPending()) {
                if (!id.equals(device.getDeviceIdentifier()) && next.dlnaDevice.isSelectable()) {
                    hasOtherDevices = true; break;
                }
            }
        }
        if (hasOtherDevices) {
            uploadPlusButton.setVisibility(View.VISIBLE);
        }

        // Header
        headerLayout = (LinearLayout) view.findViewById(R.id.header_layout);
        headerTitle = (TextView) view.findViewById(R.id.header_layout_title_text);
        privateUploadSelector = (LinearLayout) view.findViewById(R.id.private_upload_selector);
        privateUploadToggle = (ToggleButton) view.findViewById(R.id.private_upload_toggle);
        // Persists the new mode on the selected device, restyles the header, and redraws every
        // cell. It then recomputes the extra destinations and clears any chosen ones when none
        // remain available.
        privateUploadToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DeviceSettings device = DeviceHistory.getSelectedDevice();
                device.setPrivateMode(isChecked);
                DeviceHistory.recordDevice(device);
                updatePrivateMode(isChecked);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                ArrayList<DeviceSettings> devices = DeviceHistory.getHistoryList();

                for (int idx = 0; idx < devices.size(); idx++) {
                    String id = devices.get(idx).getDeviceIdentifier();
                    if (device.isPrivateMode()) {
                        hasOtherDevices = false; break;
                    }
                    DeviceSettings next = devices.get(idx);
                    if (!next.isRemotePairing() || next.isPairingPending()) {
                        if (!id.equals(device.getDeviceIdentifier()) && next.dlnaDevice.isSelectable()) {
                            hasOtherDevices = true; break;
                        }
                    }
                }
                if (hasOtherDevices) {
                    uploadPlusButton.setVisibility(View.VISIBLE);
                } else {
                    uploadPlusButton.setVisibility(View.GONE);
                    otherDevices.clear();
                    updateOtherDeviceText();
                }
            }
        });
        // While private mode is off, a press runs verifyPrivateAccess and consumes the event, so
        // the toggle turns on only through a successful check. While it is on, touches pass
        // through and the user can turn it off.
        privateUploadToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!DeviceHistory.getSelectedDevice().isPrivateMode() && event.getAction() == MotionEvent.ACTION_DOWN) {
                    verifyPrivateAccess();
                    return true;
                }
                return false;
            }
        });

        DeviceSettings selectedDevice = DeviceHistory.getSelectedDevice();
        // The private toggle is offered only for DLNA-capable devices; other devices keep the
        // normal header.
        if (selectedDevice.isDlnaCapable()) {
            privateUploadSelector.setVisibility(View.VISIBLE);
            // The change listener is already attached, so when this changes the checked state it
            // persists the mode and recomputes the extra destinations.
            privateUploadToggle.setChecked(selectedDevice.isPrivateMode());
            updatePrivateMode(selectedDevice.isPrivateMode());
        } else {
            privateUploadSelector.setVisibility(View.GONE);
            updatePrivateMode(false);
        }

        destinationText = (TextView) view.findViewById(R.id.upload_destination_device_text);

        // Home pairings show the DLNA friendly name; other pairings show their stored display
        // name.
        DeviceSettings changeDevice = DeviceHistory.findByDeviceId(selectedDevice.getDeviceIdentifier());
        String friendlyName = null;
        if (changeDevice.isHomePairing()) {
            friendlyName = changeDevice.dlnaDevice.getFriendlyName();
        } else {
            friendlyName = changeDevice.getDisplayName();
        }
        destinationText.setText(getString(R.string.upload_destination_device, friendlyName));

        // Loading starts after every view is bound, because the loader callbacks touch them.
        loadPhotos();

        return view;
    }

    /**
     * Clearing both host references stops later callbacks from reaching a detached activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        uploadListener = null;
        activityCallback = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Also called from the worker threads started by onClick and onDialogButton.
     */
    public ArrayList<MediaItem> getSelectedPhotos() {
        return adapter.getSelectedPhotos();
    }

    /**
     * Drops the multi-upload dialog reference when that dialog finishes.
     */
    @Override
    public void onFinished() {
        uploadDialog = null;
    }

    /**
     * Objects that are not adapter data observers are ignored.
     */
    public void addObserver(Object observer) {
        if (observer instanceof RecyclerView.AdapterDataObserver) {
            adapter.registerAdapterDataObserver((RecyclerView.AdapterDataObserver) observer);
        }
    }

    public void removeObserver(Object observer) {
        if (observer instanceof RecyclerView.AdapterDataObserver) {
            adapter.unregisterAdapterDataObserver((RecyclerView.AdapterDataObserver) observer);
        }
    }

    /**
     * The cast throws ClassCastException if the activity does not implement UploadListener;
     * implementing PlayerHost is optional.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        uploadListener = (UploadListener) activity;
        if(this.activity instanceof PhotoPlayerFragment.PlayerHost) {
            activityCallback = (PhotoPlayerFragment.PlayerHost) this.activity;
        }
    }

    public void selectPhoto(MediaItem photo) {
        adapter.setPhotoSelected(photo, true);
    }

    /**
     * Returns whether the photo was selected before the call; null returns false without touching
     * the adapter.
     */
    public boolean deselectPhoto(MediaItem photo) {
        if (photo == null) {
            return false;
        }
        boolean selected = adapter.isPhotoSelected(photo);
        adapter.deselectPhoto(photo);
        return selected;
    }

    /**
     * Cancel asks the host to dismiss. OK first asks for confirmation when mobile transfers are
     * not yet allowed and the network type is 2, recommending the negative button. Otherwise it
     * follows the same private check and counting path as the positive answer in onDialogButton.
     */
    @Override
    public void onClick(View v) {
        final DeviceSettings device = DeviceHistory.getSelectedDevice();
        switch (v.getId()) {
            case R.id.button_cancel:
                uploadListener.dismissHomeFragment();
                break;

            case R.id.button_ok:
                if (!AppPreferences.isVideoDownloadMobile() && NetworkMonitor.getInstance().getNetworkType() == 2) {
                    Bundle dialogArgs = new Bundle();
                    dialogArgs.putSerializable(MessageDialogFragment.titleKey, null);
                    dialogArgs.putSerializable(MessageDialogFragment.messageKey, getString(R.string.photo_download_mobile));
                    dialogArgs.putInt(MessageDialogFragment.positiveKey, R.string.preference_change_now);
                    dialogArgs.putInt(MessageDialogFragment.negativeKey, R.string.preference_change_after);
                    dialogArgs.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_NEGATIVE);
                    MessageDialogFragment dialog = new MessageDialogFragment();
                    dialog.setTargetFragment(this, 0);
                    dialog.setArguments(dialogArgs);
                    dialog.show(getFragmentManager(), "UPLOAD");
                } else {
                    if (device.isPrivateMode()) {
                        if (!verifyPrivateAccess()) {
                            return;
                        }
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String destinationFolder = device.getDeviceIdentifier();
                            countSelected(getSelectedPhotos());
                            uploadListener.showPhotoMessageCreate(SmaphoPhotoListFragment.this, photoCount, videoCount, totalSize, destinationFolder);
                        }
                    }).start();
                }
                break;
        }
    }

    /**
     * Returns the live list, so callers see later changes made by onSelectionChanged or the
     * toggle.
     */
    public ArrayList<MediaSpec> getOtherDevices() {
        return otherDevices;
    }

    /**
     * Delegates to the adapter, which must exist, so this is valid only after onCreateView.
     */
    public Object getItem(int position) {
        return adapter.getPhoto(position);
    }

    /**
     * Delegates to the adapter's photo count, which may differ from its total item count, since
     * group headers are also items.
     */
    public int getItemCount() {
        return adapter.getPhotoCount();
    }
}
