/*
 * Shows a full-screen dialog that uploads the chosen media to one primary device, from the
 * "deviceId16" argument, and to the other devices picked on the target fragment, with one progress
 * row per device. onCreateView reads the selection, builds the rows and item lists, starts the
 * primary upload, and then cleanUpPending starts or connects each pending device. The session
 * listener starts an upload when a pending device reaches status 1 or 3, and marks it failed on
 * status 4. UploadTask callbacks post their row updates to the main thread. Once uploadTasks and
 * selectedDevices are both empty, the close button appears, and onStop cancels every running
 * upload.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.ScreenOnCounter;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.media.MediaItem;
import com.zennolor.ap.hebd.ford.media.MediaSpec;
import com.zennolor.ap.hebd.ford.dlna.DeviceDescription;
import com.zennolor.ap.hebd.ford.jni.DLNAConnect;
import com.zennolor.ap.hebd.ford.upload.UploadTask;
import com.zennolor.ap.hebd.ford.upload.UploadTaskEntry;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.DialogFragmentBase;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Implements ButtonClickListener so that the cancel-confirmation dialog from showConfirmDialog
 * reports its result back through onDialogButton.
 */
public class UploadMultipleDialog extends DialogFragmentBase implements MessageDialogFragment.ButtonClickListener{
	
	/**
	 * Static, so it is shared by every instance; the UploadTask callbacks and the session listener
	 * synchronize on it.
	 */
	private static final Object uploadLock =new Object();
	/**
	 * The same tag is used to show the confirmation dialog and to recognise its result in
	 * onDialogButton.
	 */
	private static String CANCEL_DIALOG_TAG = "UPLOAD_CANCEL";
	private String deviceId = null;
	/**
	 * Taken from the target fragment in onCreateView; the primary device uploads this list.
	 */
	private ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();
	/**
	 * Both are rebuilt in buildProgressItems from selectedItems: online holds copies read with
	 * readMetadata(true), offline holds the shared objects read with readMetadata(false).
	 */
	private ArrayList<MediaItem> onlineItems = new ArrayList<MediaItem>();
	private ArrayList<MediaItem> offlineItems = new ArrayList<MediaItem>();
	private String folderPath = null;
	private TextView positiveButton = null;
	private TextView negativeButton = null;
	private View marginView = null;

	private FrameLayout headerLayout;
	private TextView headerTitle;

	/**
	 * Set in onAttach only when the target fragment implements UploadMultipleListener; otherwise
	 * it stays null and every call on it is skipped.
	 */
	UploadMultipleListener listener;
	/**
	 * Sum of getFileSize over selectedItems, passed unchanged to every UploadTask.
	 */
	private long totalBytes = 0;
	private TextView infoText = null;
	private TextView messageText = null;
	private TextView multiMessage = null;
	private TextView topMessage = null;
	private TextView bottomMessage = null;
	private String deviceName = null;
	private boolean finished = false;
	private Activity activity = null;
	/**
	 * True when the displayed size includes the estimated sizes of videos.
	 */
	boolean hasSizeDifference= false;
	private DeviceSessionManager sessionManager = null;
	/**
	 * Other devices still waiting to start. An id leaves this list when its upload starts or its
	 * session fails, so an empty list together with an empty uploadTasks means everything has
	 * ended.
	 */
	private ArrayList<String> selectedDevices = new ArrayList<String>();
	/**
	 * Set when a device fails and cleared once all uploads end, so it only affects the final
	 * message.
	 */
	boolean hasError = false;

	private RecyclerView deviceList = null;
	private DeviceListAdapter deviceAdapter = null;
	/**
	 * One row per device. uri holds the device id and is the key that updateProgress and the
	 * session listener search by.
	 */
	private ArrayList<MediaSpec> progressItems = null;
	boolean privateMode = false;
	private String albumList;
	/**
	 * Uploads still running. It stays null until onCreateView, and an entry is removed when its
	 * task ends, fails or is cancelled.
	 */
	private LinkedList<UploadTaskEntry> uploadTasks = null;
	/**
	 * Set by cancelAllUploads; onStart reads it to show the cancelled state instead of the
	 * progress list.
	 */
	private boolean cancelled = false;

	public interface UploadMultipleListener{
		void onItemUpdated(MediaItem item);
		void onFinished();
	}

	/**
	 * photoNum, videoNum and size go into the arguments, but onCreateView recounts photos, videos
	 * and bytes from the target fragment's selection. The target fragment also receives the
	 * UploadMultipleListener callbacks.
	 */
	public static UploadMultipleDialog newInstance(android.support.v4.app.Fragment target, int photoNum, int videoNum, long size, String deviceId, ArrayList<MediaItem> items, String albumList) {
		Bundle args = new Bundle();
		args.putInt("photoNum", photoNum);
		args.putInt("videoNum", videoNum);
		args.putLong("size", size);
		args.putString("deviceId16", deviceId);	
		args.putString("albumList", albumList);
		UploadMultipleDialog f = new UploadMultipleDialog();
		f.setArguments(args);
		f.setTargetFragment(target, 0);
		return f;
	}

	public UploadMultipleDialog() {
	}

	/**
	 * A Handler on the main looper lets the upload callbacks touch views and uploadTasks from the
	 * main thread.
	 */
	private void postToMainThread(Runnable action) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(action);
	}

	/**
	 * Chooses the item list for the device, wraps the task in an entry keyed by device id, and
	 * adds the entry to uploadTasks before start so that every callback can find it. It needs
	 * buildProgressItems and the uploadTasks list to be set up first.
	 */
	private synchronized void startUpload(final String uploadId) {
		finished = false;
		UploadTask uploadTask = null;
		// The currently selected device gets selectedItems unchanged. Another device gets the
		// online copies if its capability says it is available, or the offline objects if not.
		if(DeviceHistory.getSelectedDevice().getDeviceIdentifier().equals(uploadId)) {
			uploadTask = new UploadTask(uploadId, selectedItems, totalBytes, privateMode, folderPath, albumList);
		} else if(DeviceHistory.findByDeviceId(uploadId).getDeviceCapability().isAvailable()) {
			uploadTask = new UploadTask(uploadId, onlineItems, totalBytes, privateMode, folderPath, albumList); 
		}else {
			uploadTask = new UploadTask(uploadId, offlineItems, totalBytes, privateMode, folderPath, albumList);
		}
		final UploadTaskEntry entryTask = new UploadTaskEntry(uploadTask, uploadId);
		uploadTasks.add(entryTask);
		// Every callback returns early once the fragment has no activity or is detached, so
		// nothing touches views that are gone.
		uploadTask.setListener(new UploadTask.UploadListener() {

			@Override
			public void onItemDone(final MediaItem item) {
				synchronized (uploadLock) {
					if (getActivity() == null || isDetached()) {
						return;
					}
					if(listener != null) {
						// Only the item is passed on; listener is read again on the main thread
						// when the runnable runs.
						postToMainThread(new Runnable() {
							@Override
							public void run() {
								listener.onItemUpdated(item);
							}
						});
					}
				}
			}

			@Override
			public void onError(final String entryId) {
				synchronized (uploadLock) {
					if (getActivity() == null || isDetached()) {
						return;
					}

					// Ends the upload successfully: the entry is removed and the row is set to
					// status 1 at 100 percent with the completion text.
					postToMainThread(new Runnable() {
						@Override
						public void run() {
							// Removing the entry is what lets the emptiness check below decide
							// whether every device has ended.
							for(int count = 0; count < uploadTasks.size(); count++) {
								if(uploadTasks.get(count).getEntryId().equals(entryId)) {
									uploadTasks.remove(count);
									break;
								}
							}
							updateProgress(entryId, getString(R.string.upload_smapho_photo_multi_complete), 1, 100);

							// Both lists empty means no upload runs and no device waits for a
							// session, so the progress text and the cancel button give way to the
							// close button.
							if (uploadTasks.size() == 0 && selectedDevices.size() == 0) {
								finished = true;
								unregisterListener();
								multiMessage.setVisibility(View.GONE);
								negativeButton.setVisibility(View.GONE);
								hasError = false;
								positiveButton.setVisibility(View.VISIBLE);
							}
							DeviceSettings device = DeviceHistory.getSelectedDevice();
							// Another device whose session status is 1 is disconnected once its
							// upload has ended; the selected device stays connected.
							if((!device.getDeviceIdentifier().equals(entryId)) && (sessionManager.getSession(entryId).getStatus() == 1)) {
								sessionManager.disconnectDevice(ForDigaApplication.getInstance(), entryId);
							}
							// The close button notifies the listener, asks a
							// PhotoMessageCreateFragment target to reset its other devices, and
							// dismisses the dialog through dismissDialog so the session listener
							// is removed.
							positiveButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if(listener != null) {
										listener.onFinished();
									}
									android.support.v4.app.Fragment target = getTargetFragment();
									if(target instanceof PhotoMessageCreateFragment) {
										((PhotoMessageCreateFragment) target).resetOtherDevices();
									}
									dismissDialog();
								}
							});
						}
					});

				}
			}

			@Override
			public void onProgress(final String entryId, final int progress) {
				if (getActivity() == null || isDetached()) {
					return;
				}

				postToMainThread(new Runnable() {
					@Override
					public void run() {
						// Like the end callbacks, a report finds its upload by id: one handled after
						// the end removed the entry would take the finished row back to in progress.
						for (UploadTaskEntry entry : uploadTasks) {
							if (entry.getEntryId().equals(entryId)) {
								updateProgress(entryId, "", 0, progress);
							}
						}
					}
				});
			}

			@Override
			public void onMessage(final String entryId, final String message) {
				synchronized (uploadLock) {
					if (getActivity() == null || isDetached()) {
						return;
					}

					// This is the failure path: the entry is removed, hasError is set, and the row
					// turns red with status 2.
					postToMainThread(new Runnable() {
						@Override
						public void run() {
							for(int count = 0; count < uploadTasks.size(); count++) {
								if(uploadTasks.get(count).getEntryId().equals(entryId)) {
									uploadTasks.remove(count);
									break;
								}
							}
							hasError = true;
                            String moreMess = null;
                            // "sizeOverError" shows the size message, while "curlError", null or
                            // empty show the connection message. Any other text is shown as it is;
                            // for example, "timeout" appears in the row verbatim.
                            if(message != null && message.length() > 0){
                                if(message.equals("sizeOverError") == true){
                                    moreMess = getString(R.string.upload_size_over_error_message);
                                }else  if(message.equals("curlError") == true){
                                    moreMess = getString(R.string.upload_photo_connect);
                                }else{
                                    moreMess = message;
                                }
                            }else{
                                moreMess = getString(R.string.upload_photo_connect);
                            }
							updateProgress(entryId, moreMess, 2, 0);
							if (uploadTasks.size() == 0 && selectedDevices.size() == 0) {
								finished = true;
								unregisterListener();
								multiMessage.setVisibility(View.GONE);
								negativeButton.setVisibility(View.GONE);
								if (!hasError) {
									messageText.setText(getString(R.string.upload_smapho_photo_multi_all_complete));
									messageText.setVisibility(View.VISIBLE);
								}
								hasError = false;
								positiveButton.setVisibility(View.VISIBLE);
							}
							DeviceSettings device = DeviceHistory.getSelectedDevice();
							// A "curlError" disconnects the device even if its session status is
							// not 1.
							if((!device.getDeviceIdentifier().equals(entryId)) && (sessionManager.getSession(entryId).getStatus() == 1 || "curlError".equals(message))) {
								sessionManager.disconnectDevice(ForDigaApplication.getInstance(), entryId);
							}
							positiveButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if(listener != null) {
										listener.onFinished();
									}
									android.support.v4.app.Fragment target = getTargetFragment();
									if(target instanceof PhotoMessageCreateFragment) {
										((PhotoMessageCreateFragment) target).resetOtherDevices();
									}
									dismissDialog();
								}
							});
						}
					});

				}
			}
		});

		// The message views are changed only while the fragment is added to its activity.
		if(isAdded()) {
			messageText.setVisibility(View.GONE);
			multiMessage.setText(getString(R.string.upload_smapho_photo_milti_progress_bottom));
		}
		
		// Each upload start hides the close button again and replaces the negative button's
		// handler installed in onCreateView.
		uploadTask.start();
		positiveButton.setVisibility(View.GONE);
		marginView.setVisibility(View.GONE);
		negativeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean hasContent = false;
				android.support.v4.app.Fragment target = getTargetFragment();
				if(target instanceof PhotoMessageCreateFragment) {
					hasContent = !((PhotoMessageCreateFragment) target).isMessageEmpty();
				}


				// If the target fragment holds a non-empty message, cancelling needs confirmation
				// through onDialogButton. Otherwise uploads are cancelled and the dialog closes at
				// once.
				if (hasContent) {
					showConfirmDialog(getString(R.string.upload_cancel_dialog_title), getString(R.string.upload_cancel_dialog_message));
				} else {
					cancelAllUploads();
					if (listener != null) {
						listener.onFinished();
					}
					dismissDialog();
				}

			}
		});
	}


	/**
	 * MediaSpec fields are reused per row: uri is the device id, label the row text, status the
	 * state (0 in progress, 2 error in red, anything else finished) and progress the percent. If no
	 * row matches, nothing changes but the list still refreshes.
	 */
	private void updateProgress(String uploadId, String message, int status, int progress) {
		for(int count = 0; count < progressItems.size(); count++) {
			if(progressItems.get(count).uri.equals(uploadId)) {
				MediaSpec temp = progressItems.get(count);
				temp.uri = uploadId;
				temp.label = message;
				temp.status = status;
				temp.progress = progress;
				progressItems.set(count, temp);
				break;
			}
		}
		// The whole list is refreshed; change animations are turned off in onCreateView, so rows
		// do not cross-fade on each progress report.
		deviceAdapter.notifyDataSetChanged();
	}
	/**
	 * Returns when there is no activity, because the colours are resolved against it.
	 */
	private void updateHeaderStyle(boolean isPrivate) {
		if(activity == null) {
			return;
		}
		if (isPrivate) {
			headerTitle.setText(R.string.private_mode_upload_header_title);
			headerTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white));
			headerLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.darkgray));
		} else {
			headerTitle.setText(R.string.upload);
			headerTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white));
			headerLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.menu_blue1));
		}
	}
	
	
	/**
	 * Registers this fragment with ScreenOnCounter only when there is an activity and at least one
	 * upload is running.
	 */
	private void registerListener() {

		if(activity == null || null == uploadTasks){
			return;
		}
		if(null != uploadTasks && uploadTasks.size() == 0){
			return;
		}

		ScreenOnCounter.getInstance().acquireFragment(this);
	}

	/**
	 * Release counterpart, called once every upload has ended and in onStop.
	 */
	private void unregisterListener() {

		if(activity == null ){
			return;
		}

		ScreenOnCounter.getInstance().releaseFragment(this);
	};

	/**
	 * Removes the session listener before dismissing, so later session changes no longer start
	 * uploads or update rows of this dialog.
	 */
	private void dismissDialog() {
		sessionManager.removeSessionListener(sessionListener);
		dismiss();
	}

	/**
	 * Clears the rows and rebuilds them: the primary device first, then each pending device in
	 * selectedDevices order, all labelled as preparing. For example, primary A with pending B and
	 * C gives three rows, A, B and C.
	 */
	private void buildProgressItems() {
		progressItems.clear();
		MediaSpec item = new MediaSpec();	
		item.uri = deviceId;
		item.label = getString(R.string.upload_smapho_photo_multi_progress_prepare);
		progressItems.add(item);
		for (int i = 0; i < selectedDevices.size(); i++) {
			String cellId = selectedDevices.get(i);
			MediaSpec device = new MediaSpec();	
			device.uri = cellId;
			device.label = getString(R.string.upload_smapho_photo_multi_progress_prepare);
			progressItems.add(device);
		}
		
		// ArrayList.clone is shallow, so offlineItems and selectedItems hold the same MediaItem
		// objects. Each online item is replaced by its own copy, so the online metadata is not
		// overwritten by the offline read of the same item.
		onlineItems = (ArrayList<MediaItem>)AppUtils.castTo(selectedItems.clone());
		offlineItems = (ArrayList<MediaItem>)AppUtils.castTo(selectedItems.clone());
		for(int count = 0; count < onlineItems.size(); count++) {
			onlineItems.set(count, onlineItems.get(count).copy());
			onlineItems.get(count).readMetadata(true);
			// This offline read changes the shared objects that selectedItems also holds.
			offlineItems.get(count).readMetadata(false);
		}
	}

	/**
	 * Adds a row for each history device except remote-paired devices that are no longer pending,
	 * the primary device, and devices without upload support. The local deviceId shadows the
	 * field, hence this.deviceId.
	 */
	private void loadDevices() {
		ArrayList<DeviceSettings> list = DeviceHistory.getHistoryList();

		for(int i = 0; i < list.size(); i++) {
			DeviceSettings device = list.get(i);
			String deviceId = device.getDeviceIdentifier();
			if(device.isRemotePairing() && !device.isPairingPending()){
				continue;
			}
			if(deviceId.equals(this.deviceId)) {
				continue;
			} 
			if(!device.dlnaDevice.supportsUpload()) {
				continue;
			}

			MediaSpec spec = new MediaSpec();
			spec.uri = deviceId;
			progressItems.add(spec);
		}
	}

	// Starts uploads to the pending devices that have a session, reconnecting the others
	private void cleanUpPending() {
		// For each pending id with a session: status 4 disconnects and then falls through to
		// connectDevice, status 2 keeps waiting, and any other status leaves the list and starts
		// uploading. An id with no session is connected, and the session listener later starts or
		// fails it.
		if (selectedDevices != null && selectedDevices.size() > 0) {
			Iterator<String> iter = selectedDevices.iterator();

			while (iter.hasNext()) {
				String uploadId = iter.next();
				if (sessionManager.getSession(uploadId) != null) {
					if (selectedDevices.indexOf(uploadId) == -1) {
						continue;
					}

					int status = sessionManager.getSession(uploadId).getStatus();
					if(status == 4) {
						sessionManager.disconnectDevice(ForDigaApplication.getInstance(), uploadId);
					} else if (status == 2) {
						continue;
					} else {
						// The id is removed through the iterator before startUpload, so the loop
						// stays valid and the session listener cannot start the same device again.
						iter.remove();
						startUpload(uploadId);
						continue;
					}
				}
				sessionManager.connectDevice(ForDigaApplication.getInstance(), uploadId);
			}
		}
	}

	/**
	 * Marks the dialog as cancelled, then cancels each task and empties uploadTasks. The pending
	 * DLNA HTTP request is cancelled only if at least one task was running. selectedDevices is
	 * left unchanged.
	 */
	private void cancelAllUploads() {
		cancelled = true;
		if(uploadTasks != null && uploadTasks.size() > 0) {
			Iterator<UploadTaskEntry> iter = uploadTasks.iterator();
			while(iter.hasNext()) {
				UploadTaskEntry task = iter.next();
				task.getTask().cancel();
				iter.remove();
			}
			DLNAConnect.getInstance().cancelHttpRequest();
		}
	}

	@Override
	public void onDialogButton(String tag, Dialog dialog, int result, Object extra) {

		if( tag.equals(CANCEL_DIALOG_TAG) ){
			dialog.dismiss();



			if ( result == Dialog.BUTTON_POSITIVE ) {
				if(uploadTasks.size() == 0 && selectedDevices.size() == 0) {
					return;
				}
				cancelAllUploads();
				if(listener != null) {
					listener.onFinished();
				}
				dismissDialog();
			}
		}
	}

	/**
	 * Targeting this fragment is what routes the OK or Cancel button back to onDialogButton with
	 * CANCEL_DIALOG_TAG.
	 */
	public void showConfirmDialog(String title, String message) {
		Bundle args		= new Bundle();
		args.putSerializable(MessageDialogFragment.titleKey, title);
		args.putSerializable(MessageDialogFragment.messageKey, message);
		args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
		args.putInt(MessageDialogFragment.negativeKey, R.string.cancel);

		MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.setArguments(args);
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), CANCEL_DIALOG_TAG);
	}


	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Dialog dialog = getDialog();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(params);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		
		// From API 23 on, onAttach(Context) sets up the activity and listener
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			return;
		}
		
		this.activity = activity;

		android.support.v4.app.Fragment target = getTargetFragment();

		if(target != null && target instanceof UploadMultipleListener) {
			listener = (UploadMultipleListener)target;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		this.activity =(Activity) context;

		android.support.v4.app.Fragment target = getTargetFragment();

		if(target != null && target instanceof UploadMultipleListener) {
			listener = (UploadMultipleListener)target;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_SubMenuDialog);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		Bundle arg = this.getArguments();
		deviceId = arg.getString("deviceId16");
		albumList = arg.getString("albumList");
		DeviceSettings currentDevice = DeviceHistory.getSelectedDevice();
		// privateMode comes from the selected device, not from the primary device id, and is
		// passed to every UploadTask.
		if(currentDevice.isDlnaCapable() && currentDevice.isPrivateMode()) {
			privateMode = true;
		}
		View view = inflater.inflate(R.layout.dialog_custom_double_button_upload_multiple, container, false);
		progressItems = new ArrayList<MediaSpec>();

		loadDevices();

		deviceList = (RecyclerView) view.findViewById(R.id.upload_device_list);
		LinearLayoutManager manager = new LinearLayoutManager(activity);
	        deviceList.setLayoutManager(manager);
		deviceAdapter = new DeviceListAdapter(getActivity());
		deviceList.setAdapter(deviceAdapter);
		((SimpleItemAnimator)deviceList.getItemAnimator()).setSupportsChangeAnimations(false);

		// Only a PhotoMessageCreateFragment target supplies the items, the pending devices and
		// folderPath; with any other target, selectedItems and selectedDevices stay empty.
		android.support.v4.app.Fragment target = getTargetFragment();
		if(target instanceof PhotoMessageCreateFragment) {
			PhotoMessageCreateFragment f = (PhotoMessageCreateFragment)target;
			selectedItems = f.getSelectedContents(); 
			ArrayList<MediaSpec> devices = f.getOtherDevices();
			for(int count = 0; count < devices.size(); count++) {
				selectedDevices.add(devices.get(count).uri);
			}
			folderPath = f.getMessageText();
		}

		// Each video adds its estimated size to actualBytes only. For example, a 2 MB photo and a
		// 10 MB video with a 5 MB estimate give totalBytes 12 MB and actualBytes 17 MB.
		totalBytes = 0;
		long actualBytes = 0;
		int numPhoto = 0;
		int numVideo = 0;
		for(int i = 0; i < selectedItems.size(); i++) {
			MediaItem item = selectedItems.get(i);
			totalBytes += item.getFileSize();
			actualBytes += item.getFileSize();
			if(item.isImage()) {
				numPhoto++;
			} else if(item.isVideo()) {
				numVideo++;
				actualBytes += item.getEstimatedSize();
			}
		}

		sessionManager = DeviceSessionManager.getInstance();
		sessionManager.addSessionListener(sessionListener);
		DeviceSettings device = DeviceHistory.findByDeviceId(deviceId);
		deviceName = device.isHomePairing() ? device.dlnaDevice.getFriendlyName() : device.getDisplayName();
		// For a primary device without the V flag, the displayed size falls back to the plain sum.
		if(!device.isDlnaFlagV()) {
			actualBytes = totalBytes;
		}

		// Not cancelable, so back and outside touches do not close the dialog; it closes only
		// through its buttons.
		setCancelable(false);
		infoText = (TextView) view.findViewById(R.id.info);
		String sizeText;
		if(totalBytes == actualBytes) {
			hasSizeDifference = false;
		}else {
			hasSizeDifference = true;
		}
		
		// Below 1048576 bytes the size is shown in KB, from 1073741824 in GB, and in MB otherwise;
		// 17 MB therefore takes the MB string.
		if (actualBytes < 1048576L) {
			sizeText = getString(R.string.smapho_photo_kbyte, AppUtils.bytesToKilobytes(actualBytes));
		} else if (actualBytes >= 1073741824L ) {
			sizeText = getString(R.string.smapho_photo_gbyte, AppUtils.bytesToGigabytes(actualBytes));
		} else {
			sizeText = getString(R.string.smapho_photo_mbyte, AppUtils.bytesToMegabytes(actualBytes));
		}

		infoText.setText(getString(R.string.upload_smapho_photo_info, numPhoto, numVideo) + '\n' + sizeText + '\n');

		multiMessage = (TextView)view.findViewById(R.id.message_multi);
		multiMessage.setText(getString(R.string.upload_smapho_photo_multi_start));

		messageText = (TextView) view.findViewById(R.id.message);
		messageText.setText(getString(R.string.upload_smapho_photo_start, deviceName));

		topMessage = (TextView) view.findViewById(R.id.message_top);
		bottomMessage = (TextView) view.findViewById(R.id.message_bottom);
		topMessage.setVisibility(View.GONE);
		bottomMessage.setVisibility(View.GONE);

		positiveButton = (TextView)view.findViewById(R.id.positive);
		negativeButton = (TextView)view.findViewById(R.id.negative);
		negativeButton.setText(getString(R.string.cancel_upload));
		marginView = (View)view.findViewById(R.id.margin);
		// This first handler only closes the dialog; startUpload replaces it with the cancelling
		// one before the view is returned.
		negativeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onFinished();
				}
				dismissDialog();
			}
		});

		headerLayout = (FrameLayout) view.findViewById(R.id.header_layout);
		headerTitle = (TextView) view.findViewById(R.id.header_layout_title_text);

		if(currentDevice.isDlnaCapable() && currentDevice.isPrivateMode()) {
			updateHeaderStyle(true);
		} else {
			updateHeaderStyle(false);
		}

		// The device count includes the primary device, hence the + 1.
		AnalyticsTracker.getInstance().trackTransmission((selectedDevices.size() + 1), selectedItems.size(), privateMode);
		buildProgressItems();
		uploadTasks = new LinkedList<UploadTaskEntry>();
		startUpload(deviceId);
		cleanUpPending();

		return view;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		this.activity = null;
	}

	@Override
	public void onDestroyView() {
		// Paired with addSessionListener in onCreateView, so a recreated view does not leave an
		// extra listener behind.
		sessionManager.removeSessionListener(sessionListener);
		super.onDestroyView();
	}
	 

	@Override
	public void onStart() {
		super.onStart();
		if(finished){
			return;
		}
		if(uploadTasks != null) {
			if(cancelled){
				multiMessage.setVisibility(View.INVISIBLE);
				deviceList.setVisibility(View.INVISIBLE);
				bottomMessage.setText(getString(R.string.upload_smapho_photo_multi_cancel));
				bottomMessage.setVisibility(View.VISIBLE);
				topMessage.setVisibility(View.INVISIBLE);
				negativeButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog();
					}
				});
				negativeButton.setText(R.string.ok);
				return;
			}
		}
		registerListener();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (uploadTasks != null) {
			cancelAllUploads();
		}
		unregisterListener();
	}

	/**
	 * Holds the views of one upload_multiple_list_cell row.
	 */
	private class DeviceViewHolder extends RecyclerView.ViewHolder {
		TextView deviceNameText;
		TextView uploadMessageText;
		CheckBox checkBox;
		ProgressBar progressBar;
		TextView doneUploadText;


		public DeviceViewHolder(View itemView) {
			super(itemView);
			deviceNameText = (TextView)itemView.findViewById(R.id.deviceName);
			uploadMessageText = (TextView)itemView.findViewById(R.id.uploadMessage);
			checkBox = (CheckBox)itemView.findViewById(R.id.check_box);
			progressBar = (ProgressBar)itemView.findViewById(R.id.progress);
			doneUploadText = (TextView)itemView.findViewById(R.id.done_upload_text);

		}

	}

	/**
	 * Binds progressItems in order, so row positions match the list built in buildProgressItems.
	 */
	private class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private LayoutInflater inflater;

		public DeviceListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getItemCount() {
			return progressItems.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new DeviceViewHolder(inflater.inflate(R.layout.upload_multiple_list_cell, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			DeviceViewHolder deviceHolder = (DeviceViewHolder)holder;
			final MediaSpec spec = progressItems.get(position);
			DeviceSettings device = DeviceHistory.findByDeviceId(spec.uri);
			String deviceName = device.isHomePairing() ? device.dlnaDevice.getFriendlyName() : device.getDisplayName();
			deviceHolder.deviceNameText.setText(deviceName);
			// While onlineItems is non-empty, names are bold and checkboxes are hidden.
			if (onlineItems.size() > 0) {
				deviceHolder.deviceNameText.setTypeface(Typeface.DEFAULT_BOLD);
			}
			deviceHolder.uploadMessageText.setText(getString(R.string.upload_smapho_photo_progress, spec.progress));
			deviceHolder.doneUploadText.setText(spec.label);
			deviceHolder.progressBar.setProgress(spec.progress);
			// Status 0 shows the bar and the percent text. Status 2 shows the label in red. Any
			// other status shows the label in the normal text colour.
			if (spec.status == 0) {
				deviceHolder.doneUploadText.setVisibility(View.INVISIBLE);
				deviceHolder.progressBar.setVisibility(View.VISIBLE);
				deviceHolder.uploadMessageText.setVisibility(View.VISIBLE);
			} else {
				if(spec.status == 2 ) {
					deviceHolder.doneUploadText.setVisibility(View.VISIBLE);	
					deviceHolder.progressBar.setVisibility(View.INVISIBLE);	
					deviceHolder.uploadMessageText.setVisibility(View.INVISIBLE);
					deviceHolder.doneUploadText.setTextColor(android.support.v4.content.ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.red));
				} else {
					deviceHolder.doneUploadText.setVisibility(View.VISIBLE);	
					deviceHolder.progressBar.setVisibility(View.INVISIBLE);	
					deviceHolder.uploadMessageText.setVisibility(View.INVISIBLE);
					deviceHolder.doneUploadText.setTextColor(android.support.v4.content.ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.setting_text_color));
				}
			}
			// The listener is installed before setChecked below. Because of the isSelected guards,
			// re-binding a row does not add the same id to selectedDevices twice, and an uncheck
			// removes the id only when there are no online items.
			deviceHolder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if(!spec.isSelected) {
							spec.isSelected = true;
							selectedDevices.add(spec.uri);
						}
					} else {
						if (selectedDevices.indexOf(spec.uri) != -1 && onlineItems.size() == 0) {
							selectedDevices.remove(selectedDevices.indexOf(spec.uri));
						}
						spec.isSelected = false;
					}
				}
			});
			deviceHolder.checkBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					return;
				}
			});
			deviceHolder.checkBox.setChecked(spec.isSelected);
			if (onlineItems.size() > 0) {
				deviceHolder.checkBox.setVisibility(View.GONE);
			} else {
				deviceHolder.checkBox.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs under uploadLock. Status 1 or 3 starts the upload of a pending device. Status 4 drops
	 * the device, disconnects it, records the failure for a matching task, and marks its row red
	 * unless it is already at status 2. Ids that are not pending are ignored.
	 */
	private DeviceSessionManager.SessionListener sessionListener = new DeviceSessionManager.SessionListener() {

		@Override
		public void onSessionChanged(String deviceId, int status, String message, int errorCode) {
			synchronized (uploadLock) {

				// statuses 1 and 3 start the upload, 4 marks the device as failed
				switch (status) {
				case 1:
				case 3:
					if(selectedDevices.size() <= 0 || selectedDevices.indexOf(deviceId) == -1) {
						break;
					}
					selectedDevices.remove(selectedDevices.indexOf(deviceId));
					startUpload(deviceId);
					break;
				case 4:
					if(selectedDevices.size() <= 0 || selectedDevices.indexOf(deviceId) == -1) {
						break;
					}
					selectedDevices.remove(selectedDevices.indexOf(deviceId));
					sessionManager.disconnectDevice(ForDigaApplication.getInstance(), deviceId);
					for (int i = 0; i < progressItems.size(); i++) {
						if (progressItems.get(i).uri.equals(deviceId)) {
							if (progressItems.get(i).status != 2) {
								DeviceSettings device = DeviceHistory.findByDeviceId(deviceId);
								DeviceDescription item = device.dlnaDevice;
								for(UploadTaskEntry entryTask : uploadTasks) {
									if(entryTask.getEntryId().equals(deviceId)) {
										boolean downloadMethod = folderPath != null ? !folderPath.isEmpty() : false;
										AnalyticsTracker.getInstance().trackPhotoUpload(onlineItems.get(0), item, 
												downloadMethod, albumList, entryTask.getTask().isFailed(), privateMode,deviceId,0, getString(R.string.upload_smapho_photo_multi_device_failure),"4010","");
									}
								}
							
								updateProgress(deviceId, getString(R.string.upload_smapho_photo_multi_device_failure), 2, 0);
								hasError = true;
							}
							break;
						}
					}
					// The same end check as in the upload callbacks, except that here it does not
					// unregister or set finished.
					if (uploadTasks.size() <= 0 && selectedDevices.size() <= 0) {
						multiMessage.setVisibility(View.GONE);
						negativeButton.setVisibility(View.GONE);
						if (!hasError) {
							messageText.setText(getString(R.string.upload_smapho_photo_multi_all_complete));
							messageText.setVisibility(View.VISIBLE);
						}
						hasError = false;
						positiveButton.setVisibility(View.VISIBLE);
					}

					break;
				default:
					break;
				}

			}
		}
	};

}
