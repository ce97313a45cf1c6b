/*
 * Shows the selected device's photos and videos in a grid and runs the actions a user applies to a
 * selection: download, share, print, message editing and adding to an album. onStart reads the
 * session status and schedules updateState, which waits on that status and then calls onLeave to
 * clear the grid and start browsing. BrowseCallback first pages through the listing at
 * currentAlbumId to collect ids into pendingIds, then pages through each collected id in turn and
 * feeds its items into PhotoAdapter. Each action asks the host for a permission, fetches metadata
 * on a worker thread through submitDownloadRequest, and finishes on the main thread with a dialog
 * or a PhotoActionCallback call. Dialog buttons return through onDialogButton keyed by tag, and
 * PhotoDownloader listeners repaint cells until onDetach sets detached and unregisters them.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.ScreenOnCounter;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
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
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.EntryDetails;
import com.zennolor.ap.hebd.ford.media.ServiceInfo;
import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.ContentXmlParser;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.PhotoAdapter;
import com.zennolor.ap.hebd.ford.ui.utility.PhotoRecyclerFastScroller;
import com.zennolor.ap.hebd.ford.ui.utility.PhotoSubmenuDialog;
import com.zennolor.dokodemodiga.R;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The dialog listener interfaces let the dialogs this fragment opens call back into it, either
 * through setTargetFragment(this, 0) or by receiving the fragment in newInstance.
 */
public class PhotoListFragment extends BaseFragment implements
		View.OnClickListener,
        AlbumSelectDialog.AlbumSelectListener,
        DownloadProgressDialog.DownloadListener,
        PhotoSubmenuDialog.SubmenuListener,
        MessageDialogFragment.ButtonClickListener {

    /**
     * Dialog tags. onDialogButton compares the tag a MessageDialogFragment reports against these
     * to choose the follow-up, so each value must stay distinct.
     */
    private static String ERROR_TAG = "ERROR";
    private static String DOWNLOAD_TAG = "DOWNLOAD";
    private static String SHARE_TAG = "SHARE";
    private static String SHARE_MOBILE_TAG = "SHARE_MOBILE";
    private static String PRINT_TAG = "PRINT";
    private static String CONTINUATION_PRINT_TAG = "CONTINUATION_PRINT";
    private static String CONTINUATION_EDIT_TAG = "CONTINUATION_EDIT_MSG";
	private static String CONTINUATION_ADD_ALBUM_TAG = "CONTINUATION_ADD_ALBUM";
    private static String ADD_TO_ALBUM_SUCCESS_TAG = "ADD_TO_ALBUM_SUCCESS";

    private RecyclerView recyclerView;
    private PhotoAdapter photoAdapter;
    private GridLayoutManager gridLayoutManager;
    private Button selectButton;
    private PhotoRecyclerFastScroller fastScroller;
    private ImageView floatingPlusButton;
    private View whiteGradation;
    private Activity activity;
    private LinearLayout touchPlusMsgOverlay;
    private View touchPlusMsgMargin;
    private TextView initMessage;
	private RelativeLayout progressLayout;

    private String currentServerId;
	/**
	 * Source of session status events and device selection. updateState, onLeave and the status
	 * listener all act on the status it reports.
	 */
	private DeviceSessionManager sessionManager = DeviceSessionManager.getInstance();
	private BrowseClient dlnaClient = new BrowseClient();
    /**
     * Runs delayed updateState checks and queued downloads off the main thread. onStop and onLeave
     * call flushPending on it.
     */
    private BackgroundHandler taskScheduler = new BackgroundHandler("PhotoListFragment");
    private boolean hasRemoteAccess; // TRUE if current server is remote
    private int imageCount = 0;
    private int videoCount = 0;
    private long totalSize = 0L;
    private String currentAlbumId = null;
    /**
     * Last status mode reported by the session manager. It starts at 4, the mode updateState
     * handles with retry-or-error logic, until onStart reads the real status.
     */
    private int sessionState = 4;
    /**
     * Sequence number of the last status event. A different sequence resets retryCount before the
     * new mode is counted.
     */
    private int sessionNumber = 0;
    /**
     * Set when a browse ends with nothing to show. updateState and refreshSelectionState then
     * reveal the touch-plus overlay instead of reloading. A result with any matches clears it.
     */
    private boolean fullyLoaded = false;
    /**
     * Guards the one-time reveal of the grid and the scroll to its last item after the first child
     * page arrives. onLeave clears it for the next browse.
     */
    private boolean firstPageShown = false;

    /**
     * Index into pendingIds of the id whose items are being paged. It stays -1 until the first
     * top-level page has been handled.
     */
    private int currentIndex = -1;
    /**
     * Ids collected from the top-level listing. BrowseCallback browses them one after another, in
     * the order they were added.
     */
    private ArrayList<String> pendingIds = new ArrayList<String>();
    /**
     * TotalMatches from the top-level listing. A value of 0 keeps canLoadMore true.
     */
    private int totalCount = 0;
    /**
     * Callback of the current browse run. loadPhotos creates it on demand and onLeave cancels and
     * drops it, both under lock.
     */
    private BrowseCallback dlnaListener = null;
    private Object lock = new Object();
    /**
     * Set in onDetach. Every downloader listener returns at once when it is true, so no adapter
     * work happens after detaching.
     */
    private boolean detached = false;

	/**
	 * Set on PhotoAdapter in onCreateView. It forwards cell events to permission handling,
	 * thumbnail queueing, playback and download control.
	 */
	PhotoItemListener photoItemListener = new PhotoItemListener() {
		@Override
		public void onReadPermissionNeeded() {
			requestReadPermission();
		}

		@Override
		public void onQueueThumbnail(DownloadEntry entry) {
			PhotoDownloader.getInstance().queueThumbnailRequest(entry);
		}

		@Override
		public void onItemAction(ArrayList<Object> loadedItems, Object currentItem) {
			PhotoListFragment.this.onItemAction(loadedItems, currentItem);
		}

		@Override
		public void onSelectAllChanged(boolean isSelectAll) {
			// Select-all toggles the delete action only when the last photo function is 0.
			if (AppPreferences.getLastPhotoFunction() == 0) {
				actionCallback.setDeleteEnabled(isSelectAll);
			}
		}

		@Override
		public void onCancelDownload(DownloadEntry entry) {
			PhotoDownloader.getInstance().cancelPhotoDownload(entry);
		}

		@Override
		public void onDownloadError(DownloadEntry entry) {
			// A null message shows no dialog.
			String message = PhotoDownloader.getInstance().consumeError(entry);
			if (message != null) {
				showError(message);
			}
		}
	};

    /**
     * Number of status-4 events within the current session sequence. While it is 0, updateState
     * waits and retries. Once it is above 0, updateState reports an error instead.
     */
    private int retryCount = 0;

	/**
	 * Records the status but changes no views. updateState reads sessionState and retryCount on
	 * its next scheduled pass.
	 */
	private DeviceSessionManager.StatusListener statusListener = new DeviceSessionManager.StatusListener() {
        @Override
        public void onStatusChanged(int mode, String udn, int sequence) {
            sessionState = mode;
            // reset retry counter every new pair of device
            if (sequence != sessionNumber) {
                retryCount = 0;
            }
            sessionNumber = sequence;
            // Modes 1 and 3 clear the count and mode 4 adds one. Example: a first mode-4 event
            // with a new sequence resets the count to 0 and then raises it to 1, so the next
            // updateState shows the error.
            switch (mode) {
                case 1:
                case 3:
                    retryCount = 0;
                    break;
                case 4:
                    retryCount++;
                    break;
                default:
                    break;
            }
        }
    };

	/**
	 * Per-item download events. Completion refreshes the item's state through deselectItem, and
	 * every other event repaints its cell through updateAdapterItem.
	 */
	private PhotoDownloader.PhotoCallback downloadEventListener = new PhotoDownloader.PhotoCallback() {
		@Override
		public void onComplete(DownloadEntry entry) {
			if (detached) {
				return;
			}
			deselectItem(entry);
		}

		@Override
		public void onProgress(DownloadEntry entry, int percentage) {
			if (detached) {
				return;
			}
			updateAdapterItem(entry);
		}

		@Override
		public void onError(DownloadEntry entry, String error) {
			if (detached) {
				return;
			}
			updateAdapterItem(entry);
		}

		@Override
		public void onCanceled(DownloadEntry entry) {
			if (detached) {
				return;
			}
			updateAdapterItem(entry);
		}

		@Override
		public void onReset(DownloadEntry entry) {
			if (detached) {
				return;
			}
			updateAdapterItem(entry);
		}
	};

	/**
	 * Repaints a cell whenever the downloader reports that the entry's content changed.
	 */
	private PhotoDownloader.ContentListener downloadItemListener = new PhotoDownloader.ContentListener() {
		@Override
		public void onContentChanged(DownloadEntry entry) {
			if (detached) {
				return;
			}
			updateAdapterItem(entry);
		}
	};

	/**
	 * Share-batch events. Progress, failure and cancel repaint at once, while completed entries
	 * are held back and refreshed together when onAllDone fires.
	 */
	private PhotoDownloader.ShareListener downloadBatchListener = new PhotoDownloader.ShareListener() {
		// Entries finished in the current batch. It is emptied by onFinished and after onAllDone.
		private ArrayList<DownloadEntry> completed = new ArrayList<DownloadEntry>();

		@Override
		public void onFinished() {
			if (detached) {
				return;
			}
			completed.clear();
		}

		@Override
		public void onCanceled(DownloadEntry entry) {
			if (detached) {
				return;
			}
			updateAdapterItem(entry);
		}

		@Override
		public void onProgress(DownloadEntry entry, int percentage) {
			if (detached) {
				return;
			}
			updateAdapterItem(entry);
		}

		@Override
		public void onCompleted(DownloadEntry entry, File file) {
			if (detached) {
				return;
			}
			completed.add(entry);
		}

		@Override
		public void onFailed(DownloadEntry entry, String reason) {
			if (detached) {
				return;
			}
			updateAdapterItem(entry);
		}

		@Override
		public void onAllDone(String albumId) {
			if (detached) {
				return;
			}
			// Every completed entry of the batch is refreshed in one pass, then the list is reset
			// for the next batch.
			for (int i = 0; i < completed.size(); i++) {
				deselectItem(completed.get(i));
			}
			completed.clear();
		}
	};

	/**
	 * Host activity cast in onAttach. A host that does not implement PhotoActionCallback makes
	 * onAttach throw ClassCastException.
	 */
	private PhotoActionCallback actionCallback = null;
	/**
	 * Non-null only while the host implements PlayerHost and the fragment is attached. When it is
	 * null, onItemAction does nothing after its AVC check.
	 */
	PhotoPlayerFragment.PlayerHost parentListener = null;

	/**
	 * Passed to MainActivity.requestConfirm. When the host defers the submenu, onConfirm opens it
	 * later and skips the debounce.
	 */
	private MainActivity.ActionCallback menuCallback = new MainActivity.ActionCallback() {
		@Override
		public void onConfirm() {
			showSubmenuDialog();
		}

		@Override
		public void onCancel() {}
	};

    /**
     * Time in milliseconds of the last submenu opening, checked by isDebounceElapsed in
     * showSubmenu.
     */
    private long lastSubmenuTime = 0;

    /**
     * Decides what the grid does for the current status. It returns early when detached or without
     * an activity, so a scheduled pass that runs after teardown does nothing.
     */
    private void updateState() {
		if (getActivity() == null) {
			return;
		}
		if (isDetached()) {
			return;
		}
		switch (sessionState) {
			case 1:
			case 3:
				// The server fields are refreshed before any reload, because the browse callbacks
				// read hasRemoteAccess and currentAlbumId. The album id changes only when the
				// device has an identifier.
				sessionManager.resumeSelected();
				DeviceSettings settings = DeviceHistory.getSelectedDevice();
				hasRemoteAccess = settings.isRemotePairing();
				currentServerId = settings.getDeviceIdentifier();
                if (currentServerId != null) {
					currentAlbumId = settings.dlnaDevice.getObjectId(1);
                }
                int photoFunction = AppPreferences.getLastPhotoFunction();
				if (photoFunction == 0) {
					// fullyLoaded is checked before canLoadMore. An empty finished browse shows
					// the overlay, a browse with ids still to collect restarts through onLeave,
					// and a complete one just hides the spinner.
					if (fullyLoaded) {
						hideLoading();
                        runOnUiThread(new Runnable() {
							@Override
							public void run() {
								touchPlusMsgOverlay.setVisibility(View.VISIBLE);
							}
						});
					} else if (canLoadMore()) {
                        runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// onLeave touches the adapter and views, so it is posted to the
								// main thread instead of being called from the scheduler thread.
								onLeave();
							}
						});
					} else {
						hideLoading();
					}
				}
				return;
			// Status 2 keeps the spinner up and checks again one second later. The check repeats
			// as long as the status stays 2.
			case 2:
				showLoading();
				taskScheduler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateState();
					}
				}, 1000);
				return;
			case 4:
				// Status 4 waits like status 2 while no status-4 event has raised retryCount.
				// After one has, the selection is resumed, the error is shown when the last photo
				// function is 0, and the initial spinner is hidden.
				if (retryCount == 0) {
					showLoading();
					taskScheduler.postDelayed(new Runnable() {
						@Override
						public void run() {
							updateState();
						}
					}, 1000);
				} else {
					sessionManager.resumeSelected();
                    if (AppPreferences.getLastPhotoFunction() == 0) {
						showError(getString(R.string.error_message_mobile_and_device_err));
					}
					hideInitLoading();
				}
				return;
			default:
				return;
		}
    }

	/**
	 * Posted to the main thread so the scheduler and browse threads can call it.
	 */
	private void showLoading() {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The init message shows only in states 2 and 4. States 1 and 3 show only the
				// spinner.
				switch (sessionState) {
					case 1:
					case 3:
						initMessage.setVisibility(View.INVISIBLE);
						break;
					case 2:
					case 4:
						initMessage.setVisibility(View.VISIBLE);
						break;
					default:
						break;
				}

				progressLayout.findViewById(R.id.init_loading).setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Hides the whole progress layout, both the spinner and the message.
	 */
	private void hideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressLayout.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Hides only the spinner and the message and leaves progressLayout itself visible. updateState
	 * uses it after a status-4 error.
	 */
	private void hideInitLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressLayout.findViewById(R.id.init_loading).setVisibility(View.INVISIBLE);
				initMessage.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * The host must implement Callbacks.StringRequester, or the cast throws.
	 */
	private void requestReadPermission() {
		Callbacks.StringRequester callback = ((Callbacks.StringRequester) getActivity());
		// From API 29 onward, media location is requested together with read storage. On either
		// path, the phone photo list opens only when the reported value is PERMISSION_GRANTED.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			callback.requestMany(new String[] {
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.ACCESS_MEDIA_LOCATION
			}, new Callbacks.IntCallback() {
				@Override
				public void onResult(int value) {
					if (value == PackageManager.PERMISSION_GRANTED) {
						actionCallback.showSmaphoPhotoList();
					} else {
						showError(getString(R.string.require_read_permission));
					}
				}
			});
		} else {
			callback.requestOne(Manifest.permission.READ_EXTERNAL_STORAGE, new Callbacks.IntCallback() {
				@Override
				public void onResult(int value) {
					if (value == PackageManager.PERMISSION_GRANTED) {
						actionCallback.showSmaphoPhotoList();
					} else {
						showError(getString(R.string.require_read_permission));
					}
				}
			});
		}
	}

	/**
	 * Sort string for the top-level listing. A stored index of 0 gives ascending date, 1 gives
	 * descending, and anything else gives the empty string.
	 */
	private String getSortCriteria() {
        int sortIndex = AppPreferences.getPhotoSortOrder();
        if (sortIndex == 0) {
            return BrowseClient.sortDateAsc;
        } else if (sortIndex == 1) {
            return BrowseClient.sortDateDesc;
        }
        return "";
    }

    /**
     * Sort string for child pages and openPhotoDetail. It uses the same index-to-string mapping as
     * getSortCriteria.
     */
    private String getSortCriteriaForSend() {
        int sortIndex = AppPreferences.getPhotoSortOrder();
        if (sortIndex == 0) {
            return BrowseClient.sortDateAsc;
        } else if (sortIndex == 1) {
            return BrowseClient.sortDateDesc;
        }
        return "";
    }

	private void showSubmenu() {
		if (getActivity() == null) {
			return;
		}
		if (isDetached()) {
			return;
		}
		// Ignores repeat taps until isDebounceElapsed accepts the last open time. The time is stamped
		// only when the submenu is allowed through.
		if (!isDebounceElapsed(lastSubmenuTime)) {
			return;
		}
		lastSubmenuTime = System.currentTimeMillis();
		// A MainActivity host may intercept through requestConfirm. A true result means it will
		// call menuCallback.onConfirm later, so the dialog is not opened now. The open time is
		// already stamped, so repeat taps stay debounced either way.
		MainActivity host = (activity instanceof MainActivity) ? (MainActivity) activity : null;
		if (host != null && host.requestConfirm(menuCallback)) {
			return;
		}
		showSubmenuDialog();
	}

	private void showSubmenuDialog() {
        // The dialog receives the current selection and reports the chosen action back through
        // SubmenuListener on this target fragment.
        android.support.v4.app.DialogFragment fragment = PhotoSubmenuDialog.newInstance(photoAdapter.getSelectedPhotos());
        fragment.setTargetFragment(this,0);
        fragment.show(getFragmentManager(),"PHOTO_SUBMENU");
    }

	/**
	 * Logs one successful UpdateAlbumCreateChildItem batch. startAddToAlbum calls it after every
	 * successful chunk, not once per run.
	 */
	private void notifyAlbumUpdated() {
		AnalyticsTracker.getInstance().trackAlbumUpdate("UpdateAlbumCreateChildItem", 1, null,"");
	}

	/**
	 * One-button success notice. Its OK reaches onDialogButton under ADD_TO_ALBUM_SUCCESS_TAG,
	 * which tells the host the album changed.
	 */
	private void showAddToAlbumDialog() {
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey,
                getString(R.string.photo_submenu_add_album));
        args.putSerializable(MessageDialogFragment.messageKey,
                getString(R.string.added_to_album));
        args.putInt(MessageDialogFragment.typeKey, MessageDialogFragment.singleButtonType);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getFragmentManager(), ADD_TO_ALBUM_SUCCESS_TAG);
    }

	/**
	 * Blocking edit request, called from the worker thread in startAddToAlbum. The ScreenOnCounter
	 * acquire and release bracket the call, and a negative result is treated as failure.
	 */
	private int editObject(String objectId, String action, String editParams, EditObjectResponse response) {
		ScreenOnCounter.getInstance().acquireFragment(this);
		int result = DlnaManager.getInstance().editDmpObject(objectId, action, editParams, response);
		ScreenOnCounter.getInstance().releaseFragment(this);
		return result;
	}

    /**
     * Blocking metadata request for the entries. Every caller runs it on a new thread and
     * continues only on a result of 0.
     */
    private int submitDownloadRequest(boolean remote, ArrayList<DownloadEntry> entries) {
		ScreenOnCounter.getInstance().acquireFragment(this);
        int result = BrowseTaskManager.getInstance().ensureMetadata(remote, entries);
		ScreenOnCounter.getInstance().releaseFragment(this);
        return result;
    }

    private void showContinuationPrint(final int imageCount,
									   final long totalSize,
									   final ArrayList<DownloadEntry> entries,
									   final ArrayList<AlbumLink> albumLinks) {
        // Only IMAGE entries reach showNetworkPrintDialog through the continuation. The imageCount and
        // totalSize passed in already cover images only.
        final ArrayList<DownloadEntry> images = new ArrayList<DownloadEntry>();
        // Example: three entries of image, video and image leave two images in the list passed to
        // showNetworkPrintDialog.
        for (DownloadEntry entry : entries) {
            if (entry.getContent().getMediaKind() == DlnaConstants.ObjectType.IMAGE) {
                images.add(entry);
            }
        }
        // Holds the print call in an anonymous ActionParcelable. onDialogButton runs it when the
        // dialog returns it for CONTINUATION_PRINT_TAG.
        ActionParcelable parcelable = new ActionParcelable() {
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {}

            @Override
            public void runAction() {
				actionCallback.showNetworkPrintDialog(imageCount, totalSize, images, albumLinks);
            }
        };
        showContinuationDialog(CONTINUATION_PRINT_TAG, parcelable);
    }

	/**
	 * Logs a network-print outcome with the given photo count, message and result code.
	 */
	private void reportAlbumEvent(int photoCount, String message, String code) {
		AnalyticsTracker.getInstance().trackNetPrint("", photoCount, 0, message, code);
	}

	/**
	 * Always posts to the main looper, even from the main thread, so the runnable runs after the
	 * current call returns and never inline.
	 */
	private void runOnUiThread(final Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * The message is always print_service_photo_only, whatever tag is passed. The parcelable rides
	 * in the arguments and comes back as attachedObject.
	 */
	private void showContinuationDialog(String tag, ActionParcelable parcelable) {
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, null);
        args.putSerializable(MessageDialogFragment.messageKey,
                getString(R.string.print_service_photo_only));
        args.putParcelable(MessageDialogFragment.callbackKey, parcelable);
        args.putInt(MessageDialogFragment.typeKey, MessageDialogFragment.singleButtonType);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), tag);
    }

	/**
	 * Same dialog as showInfoDialog but with no title, so it is subject to the same
	 * footer-function check.
	 */
	private void showMessageDialog(String tag, String message) {
		showInfoDialog(tag, null, message);
	}
	
	private void showInfoDialog(String tag, String header, String message) {
        // Shows nothing unless the last footer function is 3. Every notice routed here, showError
        // included, is silent on other footer screens.
        if (AppPreferences.getLastFooterFunction() != 3) {
            return;
        }
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, header);
        args.putSerializable(MessageDialogFragment.messageKey, message);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.typeKey, 1);
        args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), tag);
    }

	/**
	 * Adds the selection to the chosen services on a new thread while the MainActivity overlay
	 * covers the screen. The overlay is lowered on the main thread at the end of every path.
	 */
	private void startAddToAlbum(final ArrayList<ServiceInfo> services, final ArrayList<DownloadEntry> entries) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setOverlayVisible(true);
        }
        new Thread(new Runnable() {
			@Override
			public void run() {
				String session = ForDigaApplication.getInstance().getSessionId();
				String controlUrl = DeviceHistory.getSelectedDevice().getContentDirectoryControlUrl();
				if (controlUrl != null) {
					// Replace the host part of the control URL with the session
					String scheme = controlUrl.substring(0, "http://".length());
					String rest = controlUrl.substring("http://".length() + 1);
					String urlToUse = scheme + session + rest.substring(AppUtils.hostEnd(rest));
					ArrayList<DownloadEntry> updates = new ArrayList<DownloadEntry>();
					LinkedList<DownloadEntry> remaining = new LinkedList<DownloadEntry>();
					// Entries whose content reports isNew are only refreshed in the grid and are
					// not sent. push adds at the head, so pollFirst later takes the sent entries
					// in reverse selection order.
					for (int i = 0; i < entries.size(); i++) {
						DownloadEntry current = entries.get(i);
						if (current.getContent().isNew()) {
							updates.add(current);
						} else {
							remaining.push(current);
						}
					}
					deselectItems(updates);
					boolean finished = false;
					// Chunks hold at most 100 entries. Example: 250 sendable entries go out as
					// 100, 100, then 50, and the success dialog follows the last chunk. When every
					// entry is isNew, one request still goes out with an empty chunk.
					int limit = 100;
					do {
						ArrayList<DownloadEntry> addEntries = new ArrayList<DownloadEntry>();
						if (remaining.size() > limit) {
							for (int i = 0; i < limit; i++) {
								addEntries.add(remaining.pollFirst());
							}
						} else {
							int stack = remaining.size();
							for (int i = 0; i < stack; i++) {
								addEntries.add(remaining.pollFirst());
							}
						}
						EditObjectResponse response = new EditObjectResponse();
						EditObjectRequest request = new EditObjectRequest();
						request.makeEditParamForUpdateAlbumCreateChildItem(services, addEntries);
						String editParam = request.getEditParam();
						// A failed chunk ends the loop, and chunks sent before it stay added. When
						// present, the error description is URL-decoded as EUC-JP, and the generic
						// message is kept if decoding throws.
						if (editObject(urlToUse, "UpdateAlbumCreateChildItem", editParam, response) < 0) {
							String errorMessage = getString(R.string.error_message_edit_object);
							if (response.getErrorDescription() != null) {
								try {
									String encoding = "EUC-JP";
									errorMessage = URLDecoder.decode(response.getErrorDescription(), encoding);
								} catch (Exception e) {
									// Ignore
								}
							}
							showInfoDialog(ERROR_TAG,
									getString(R.string.photo_submenu_add_album),
									errorMessage);
							// Result code 712 is logged as 1102, and any other failure as 9999.
							String errorCode = (712 == response.getResultCode()) ? "1102" : "9999";
							reportError(errorMessage, errorCode);
							finished = true;
						} else {
							// Each successful chunk posts the same notifier event and refreshes
							// its entries. The success dialog waits until remaining is empty.
							FordNotifier.getInstance().postNotification(268435456);
							deselectItems(addEntries);
							if (remaining.size() == 0) {
								showAddToAlbumDialog();
								finished = true;
							}
							notifyAlbumUpdated();
						}
					} while (!finished);
				} else {
					// With no content directory control URL, nothing is sent and the failure is
					// logged with code 1101.
					showInfoDialog(ERROR_TAG, getString(R.string.photo_submenu_add_album),
							getString(R.string.error_message_edit_object));
					reportError(getString(R.string.error_message_edit_object), "1101");
				}
				runOnUiThread(() -> {
					if (activity instanceof MainActivity) {
						((MainActivity) activity).setOverlayVisible(false);
					}
				});
			}
        }).start();
    }

	/**
	 * Posted to the main thread, with a null entry ignored there. The downloader listeners call it
	 * from whatever thread they are notified on.
	 */
	private void updateAdapterItem(final DownloadEntry entry) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (entry == null) {
					return;
				}
				photoAdapter.refreshPhotoDownload(entry);
			}
		});
	}

	private void reportError(String message, String code) {
		AnalyticsTracker.getInstance().trackAlbumUpdate("UpdateAlbumCreateChildItem", 0, message, code);
	}

	/**
	 * Requires 100 MiB of headroom beyond the estimate on external storage. Example: a 50 MiB
	 * estimate needs more than 150 MiB free, and exactly 150 MiB fails because the comparison is
	 * strict.
	 */
	private boolean hasEnoughFreeSpace(long totalSize) {
		final int errorFreeSpace = 100 * 1024 * 1024;
		return totalSize + errorFreeSpace < Environment.getExternalStorageDirectory().getFreeSpace();
	}

	/**
	 * Reports the imageCount and videoCount fields, so computeCounts must have run for the same
	 * selection first. validateSelection does this before any call.
	 */
	private void reportEvent(String errorMessage, String errorCode) {
		AnalyticsTracker.getInstance().trackSnsShare(imageCount, videoCount, 0, errorMessage, errorCode);
	}

	/**
	 * Unlike showError, shows a plain AlertDialog directly, so the footer-function check in
	 * showInfoDialog does not apply. BrowseCallback.onError uses it for browse failures.
	 */
	private void showErrorDialog(final String message) {
		final String tag = "showErrorDialog";
		if (isDetached()) {
			return;
		}
		if (getActivity() == null) {
            return;
        }
		Log.d(tag, "" + message);
        runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			new AlertDialog.Builder(activity)
    				.setMessage(message)
    			    .setCancelable(false)
    			    .setPositiveButton("OK", null)
    			    .show();
    		}  		
    	});
	}

    private void showError(String message) {
		showMessageDialog(ERROR_TAG, message);
	}

	/**
	 * Confirmation before using network type 2. The negative button is recommended, and only the
	 * positive one continues the action in onDialogButton. Tags other than the three handled get
	 * no message.
	 */
	private void showConfirmDialog(String tag) {
		Bundle args = new Bundle();
		args.putSerializable(MessageDialogFragment.titleKey, null);
		if (DOWNLOAD_TAG.equals(tag)) {
			args.putSerializable(MessageDialogFragment.messageKey,
					getString(R.string.photo_download_mobile));
		} else if (SHARE_MOBILE_TAG.equals(tag) || PRINT_TAG.equals(tag)) {
			args.putSerializable(MessageDialogFragment.messageKey,
					getString(R.string.photo_print_share_mobile));
		}
		args.putInt(MessageDialogFragment.positiveKey, R.string.preference_change_now);
		args.putInt(MessageDialogFragment.negativeKey, R.string.preference_change_after);
		args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_NEGATIVE);

		MessageDialogFragment dialogFragment = new MessageDialogFragment();
		dialogFragment.setTargetFragment(this, 0);
		dialogFragment.setArguments(args);
		dialogFragment.show(getFragmentManager(), tag);
	}

    /**
     * Checks in a fixed order: another download running (9001), status not 1 or 3 (9003), not
     * enough free space (9002), then cam-video content. It returns true only when none of these
     * apply.
     */
    private boolean validateSelection(ArrayList<DownloadEntry> entries) {
	    // Remove old downloads
	    PhotoDownloader.getInstance().clearShareFiles();
        // Fills the count fields that reportEvent and the free-space check read below.
        computeCounts(entries);
        if (activity instanceof MainActivity && ((MainActivity) activity).hasActiveDownloads()) {
            showError(getString(R.string.photo_share_other_downloading));
            reportEvent(getString(R.string.photo_share_other_downloading), "9001");
            return false;
        }
		if (sessionState != 1 && sessionState != 3) {
			showError(getString(R.string.photo_share_download_error_all));
			reportEvent(getString(R.string.photo_share_download_error_all), "9003");
			return false;
		}
		if (!hasEnoughFreeSpace(totalSize)) {
			showError(getString(R.string.photo_share_shortage_of_free_space_all));
			reportEvent(getString(R.string.photo_share_shortage_of_free_space_all), "9002");
			return false;
		}
        int camVideoCount = 0;
        boolean hasCamVideos = false;
        for (DownloadEntry entry : entries) {
            if (entry.getContent().getResource(0).isCamVideo()) {
                hasCamVideos = true;
                camVideoCount++;
            }
        }
        // If every entry is a cam video, sharing is refused with 9004. A mix, such as 1 cam video
        // among 3 entries, shows a notice under SHARE_TAG whose positive button opens the share
        // dialog. This method still returns false in that case.
        if (hasCamVideos) {
            if (camVideoCount >= entries.size()) {
                showError(getString(R.string.photo_share_cam_video_selected_all));
                reportEvent(getString(R.string.photo_share_cam_video_selected_all), "9004");
                return false;
            }
            showMessageDialog(SHARE_TAG, getString(R.string.photo_share_cam_video_selected_any));
            return false;
        }
        return true;
    }

	/**
	 * An empty selection opens nothing. The share dialog reports back to this fragment as its
	 * listener.
	 */
	private void showDetailDialog(ArrayList<DownloadEntry> entries) {
		if (entries.isEmpty()) {
			return;
		}
		ShareDownloadDialog
				.newInstance(PhotoListFragment.this, entries)
				.show(getFragmentManager(), null);
	}

	/**
	 * Fetches metadata on a new thread, then validates and opens the share dialog on the main
	 * thread. A nonzero result only lowers the overlay.
	 */
	private void shareInBackground(final ArrayList<DownloadEntry> entries) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setOverlayVisibleClickable(true);
        }
        new Thread(() -> {
            int result = submitDownloadRequest(hasRemoteAccess, entries);
            runOnUiThread(() -> {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).setOverlayVisibleClickable(false);
                }
                if (result == 0) {
                    if (!validateSelection(entries)) {
                        return;
                    }
                    showDetailDialog(entries);
                }
            });
        }).start();
    }

	/**
	 * On success, the overlay is left to printPhotos, whose paths call setOverlayVisible(false)
	 * once video-only is refused or the service list answers. A nonzero result lowers it here.
	 */
	private void printInBackground(final ArrayList<DownloadEntry> entries) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setOverlayVisibleClickable(true);
        }
        new Thread(() -> {
            int result = submitDownloadRequest(hasRemoteAccess, entries);
            if (result == 0) {
                printPhotos(entries);
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).setOverlayVisibleClickable(false);
                    }
                }
            });
        }).start();
    }

	/**
	 * After metadata succeeds, the counts are recomputed for the progress dialog. Its confirmation
	 * comes back through onDownloadContents.
	 */
	private void downloadInBackground(final ArrayList<DownloadEntry> entries) {
		if (activity instanceof MainActivity) {
			((MainActivity) activity).setOverlayVisibleClickable(true);
		}
		new Thread(() -> {
			int result = submitDownloadRequest(hasRemoteAccess, entries);
			runOnUiThread(() -> {
				if (activity instanceof MainActivity) {
					((MainActivity) activity).setOverlayVisibleClickable(false);
				}
				if (result == 0) {
					computeCounts(entries);
					DownloadProgressDialog
							.newInstance(this, getString(R.string.download_dialog_title), imageCount, videoCount, totalSize, entries)
							.show(getFragmentManager(), null);
				}
			});
		}).start();
	}

	/**
	 * Resets and refills imageCount, videoCount and totalSize. totalSize is estimated from
	 * getBitrate for entries whose first resource is not a cam video. Each entry needs at least
	 * one resource.
	 */
	private void computeCounts(ArrayList<DownloadEntry> entries) {
		imageCount = 0;
		videoCount = 0;
		long total = 0;
		totalSize = 0;
		for (DownloadEntry entry : entries) {
			if (entry.getContent().getMediaKind() == DlnaConstants.ObjectType.IMAGE) {
				++imageCount;
			} else if (entry.getContent().getMediaKind() == DlnaConstants.ObjectType.VIDEO) {
				// Example: image A with bitrate 2,000,000, plain video B with 5,000,000 and AVC
				// video C give imageCount 1, videoCount 1 and totalSize 7,000,000. Entries that
				// are neither image nor video add size but no count.
				if (entry.getContent().hasAvcResource()) {
					// AVCHD videos are neither counted nor sized
					continue;
				}
				++videoCount;
			}
			// Estimate sizes only of files downloadable to the device
			if (entry.getContent().getResource(0).isCamVideo() == false) {
				total += entry.getBitrate();
			}
		}
		totalSize = total;
	}

	/**
	 * Each entry becomes its own task on taskScheduler, posted in list order.
	 */
	private void startDownloads(ArrayList<DownloadEntry> entries) {
		for (int i = 0; i < entries.size(); i++) {
			final DownloadEntry entry = entries.get(i);
			taskScheduler.post(new Runnable() {
				@Override
				public void run() {
					PhotoDownloader.getInstance().enqueuePhotoDownload(entry);
				}
			});
		}
	}

    /**
     * Runs on the worker thread from printInBackground. The local counts shadow the fields, so a
     * print leaves the share counts untouched. Only image bitrates add to the size.
     */
    private void printPhotos(final ArrayList<DownloadEntry> entries) {
        long totalSize = 0;
        int imageCount = 0;
        int videoCount = 0;
        for (DownloadEntry entry : entries) {
            if (entry.getContent().getMediaKind() == DlnaConstants.ObjectType.IMAGE) {
                ++imageCount;
                totalSize += entry.getBitrate();
            } else if (entry.getContent().getMediaKind() == DlnaConstants.ObjectType.VIDEO) {
                ++videoCount;
            }
        }
        // A selection made only of videos is refused with 9005 before any service list is
        // requested.
        if (videoCount == entries.size()) {
            showError(getString(R.string.error_message_video_print));
			reportAlbumEvent(0, getString(R.string.error_message_video_print), "9005");
            runOnUiThread(() -> {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).setOverlayVisible(false);
                }
            });
        } else {
            final int imageCountPrint = imageCount;
            final long totalSizePrint = totalSize;
            final boolean hasVideos = videoCount > 0;
			// The service-list answer is filtered only when action is 1 and links exist. It keeps
			// links in range of startIndex and preselects the one whose id matches the saved print
			// service.
			RequestManager.getInstance().startServiceListTask((action, httpCode, albumId, services, startIndex) -> {
				if (getActivity() == null) {
					return;
				}
				if (isDetached()) {
					return;
				}
                final ArrayList<AlbumLink> availableAlbums = new ArrayList<AlbumLink>();
                if (1 == action
                        && services != null
                        && services.size() > 0) {
                    for (AlbumLink link : services) {
                        if (link.isInRange(startIndex)) {
                            availableAlbums.add(link);
                        }
                    }
                    if(availableAlbums.size()>0) {
                        String targetServiceId = AppPreferences.getCurrentPrintService();
                        if (targetServiceId != null) {
                            for (AlbumLink link : availableAlbums) {
                                if (link.id.equals(targetServiceId)) {
                                    link.selected = true;
                                    break;
                                }
                            }
                        }
                    }
				}
                // With no usable link the print fails with 9006. Otherwise the image-only size
                // must pass the free-space check, or the print fails with 9002.
                if (availableAlbums.size() == 0) {
                    showError(getString(R.string.no_use_print_service));
                    reportAlbumEvent(imageCountPrint,
							getString(R.string.no_use_print_service),
							"9006");
                } else {
                    if (hasEnoughFreeSpace(totalSizePrint)) {
                        // When the selection mixes images and videos, a one-button notice appears
                        // first. Its OK then runs showNetworkPrintDialog with the images only.
                        if (hasVideos) {
                            // Mixed selections show a notice first, and its button continues with
                            // images only. Image-only selections go straight to the print dialog
                            // with the full list.
                            showContinuationPrint(imageCountPrint, totalSizePrint, entries, availableAlbums);
                        } else {
                            actionCallback.showNetworkPrintDialog(imageCountPrint, totalSizePrint, entries, availableAlbums);
                        }
                    } else {
                        showError(getString(R.string.photo_share_shortage_of_free_space_all));
                        reportAlbumEvent(imageCountPrint,
								getString(R.string.photo_share_shortage_of_free_space_all),
								"9002");
                    }
                }
                runOnUiThread(() -> {
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).setOverlayVisible(false);
                    }
                });
            });

        }
    }

	/**
	 * Counts entries with an AVC resource. Entries with null content are skipped.
	 */
	private int countCamVideo(ArrayList<DownloadEntry> entries) {
		int count = 0;
		for (DownloadEntry entry : entries) {
			TvContentItem item = entry.getContent();
			if (item != null && item.hasAvcResource()) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Counts entries whose content reports isNew. Entries with null content are skipped.
	 */
	private int countPrivateItems(ArrayList<DownloadEntry> entries) {
		int count = 0;
		for (DownloadEntry entry : entries) {
			TvContentItem item = entry.getContent();
			if (item != null && item.isNew()) {
				++count;
			}
		}
		return count;
	}

	@Override
	public void onSlideshow() {}

	@Override
	public void onShowDetail() {}

	/**
	 * After metadata succeeds, the AVC count decides the outcome. With none, the message editor
	 * opens. With all, an error shows. With some, a notice shows whose button continues under
	 * CONTINUATION_EDIT_TAG with the full selection.
	 */
	@Override
	public void onCreateMessage() {
		if (activity instanceof MainActivity) {
			((MainActivity) activity).setOverlayVisibleClickable(true);
		}
		new Thread(() -> {
			final int result = submitDownloadRequest(hasRemoteAccess, photoAdapter.getSelectedPhotos());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activity instanceof MainActivity) {
						((MainActivity) activity).setOverlayVisibleClickable(false);
					}
					if (result == 0) {
						int camVideoCount = countCamVideo(photoAdapter.getSelectedPhotos());
						if (camVideoCount == 0) {
							ArrayList<DownloadEntry> selectedPhotos = photoAdapter.getSelectedPhotos();
							computeCounts(selectedPhotos);
							actionCallback.showPhotoMessageEdit(imageCount, videoCount, photoAdapter.getSelectedPhotos());
						} else {
							if (camVideoCount >= photoAdapter.getSelectedPhotos().size()) {
								showError(getString(R.string.photo_message_cam_video_only_selected));
							} else {
								showMessageDialog(CONTINUATION_EDIT_TAG, getString(R.string.photo_message_cam_video_selected));
							}
						}
					}
				}
			});
		}).start();

    }

	@Override
	public void onAddOtherAlbum() {}

	/**
	 * After metadata succeeds, the isNew count decides the outcome. With none, album selection
	 * opens. With all, an error shows. With some, a notice shows whose button opens album
	 * selection under CONTINUATION_ADD_ALBUM_TAG.
	 */
	@Override
	public void onAddAlbum() {
		if (activity instanceof MainActivity) {
			((MainActivity) activity).setOverlayVisibleClickable(true);
		}
		new Thread(() -> {
			final int result = submitDownloadRequest(hasRemoteAccess, photoAdapter.getSelectedPhotos());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activity instanceof MainActivity) {
						((MainActivity) activity).setOverlayVisibleClickable(false);
					}
					if (result == 0) {
						int privateCount = countPrivateItems(photoAdapter.getSelectedPhotos());
						if (privateCount == 0) {
							AlbumSelectDialog
									.newInstance(PhotoListFragment.this,
											photoAdapter.getSelectedPhotos(),
											currentServerId)
									.show(getFragmentManager(), null);
						} else {
							if (privateCount >= photoAdapter.getSelectedPhotos().size()) {
								showError(getString(R.string.cannot_send_private_contents));
							} else {
								showMessageDialog(CONTINUATION_ADD_ALBUM_TAG, getString(R.string.cannot_send_private_contents));
							}
						}
					}
				}
			});
		}).start();
	}

	@Override
	public void onDeleteContents() {}

	public int getPositionOf(Object entry) {
		return photoAdapter.getPhotoPosition(entry);
	}

    @Override
	public void onCancel() {}

	/**
	 * Each action except message editing and the submenu acts on the adapter's selection as read
	 * at this moment.
	 */
	@Override
	public void onActionSelected(final ActionType type) {
		if (type == ActionType.ACTION_TYPE_DOWNLOAD) {
			onDownload(photoAdapter.getSelectedPhotos());
		} else if (type == ActionType.ACTION_TYPE_SNS_SHARE) {
			onShareSns(photoAdapter.getSelectedPhotos());
		} else if (type == ActionType.ACTION_TYPE_MESSAGE) {
			onCreateMessage();
		} else if (type == ActionType.ACTION_TYPE_PRINT) {
			onNetworkPrint(photoAdapter.getSelectedPhotos());
		} else if (type == ActionType.ACTION_TYPE_SUBMENU) {
			showSubmenu();
		}
	}

    /**
     * Clears the entry's selection and tells whether it was selected. A null entry returns false.
     */
    public boolean deselectPhoto(DownloadEntry entry) {
        if (entry == null || photoAdapter == null) {
            return false;
        }
        // The flag is read before the deselect, which is posted and so happens after this method
        // returns.
        boolean selected = photoAdapter.isPhotoSelected(entry);
        updateItemSelection(entry, false);
        return selected;
    }

    /**
     * Posted to the main thread. The delete action stays enabled exactly while any selection
     * remains after the change.
     */
    public void updateItemSelection(final DownloadEntry entry, final boolean isSelected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                photoAdapter.setPhotoSelected(entry,isSelected);
				if (photoAdapter.hasSelection()) {
					actionCallback.setDeleteEnabled(true);
				} else {
					actionCallback.setDeleteEnabled(false);
				}
			}
        });
    }

	@Override
	public void onDialogButton(String tag, Dialog dialog, int which, Object attachedObject) {
        // The dialog is dismissed first, then the follow-up is chosen by tag. Continuation tags
        // act on any button, while the consent tags act only on the positive button.
        dialog.dismiss();
        if (DOWNLOAD_TAG.equals(tag)) {
            // Accepting stores the consent so onDownload skips the question next time, then
            // downloads the current selection.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppPreferences.setVideoDownloadMobile(true);
				AnalyticsTracker.getInstance().trackFeatureFlags();
                downloadInBackground(photoAdapter.getSelectedPhotos());
            }
        } else if (SHARE_MOBILE_TAG.equals(tag)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppPreferences.setVideoShareMobile(true);
				AnalyticsTracker.getInstance().trackFeatureFlags();
				shareInBackground(photoAdapter.getSelectedPhotos());
            }
        } else if (SHARE_TAG.equals(tag)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
				showDetailDialog(photoAdapter.getSelectedPhotos());
            }
        } else if (PRINT_TAG.equals(tag)) {
            // Print stores the share consent flag, the same one onNetworkPrint checks, before
            // printing the current selection.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppPreferences.setVideoShareMobile(true);
				AnalyticsTracker.getInstance().trackFeatureFlags();
				printInBackground(photoAdapter.getSelectedPhotos());
            }
        } else if (ADD_TO_ALBUM_SUCCESS_TAG.equals(tag)) {
            if (actionCallback != null) {
                actionCallback.onMessageReceived("UpdateAlbumCreateChildItem", null);
            }
        } else if (CONTINUATION_PRINT_TAG.equals(tag)) {
            // Only an ActionParcelable returned by the dialog is run. Any other attached object is
            // ignored.
            if (attachedObject instanceof ActionParcelable) {
                ActionParcelable parcelable = (ActionParcelable) attachedObject;
                parcelable.runAction();
            }
        } else if (CONTINUATION_EDIT_TAG.equals(tag)) {
            ArrayList<DownloadEntry> selectedPhotos = photoAdapter.getSelectedPhotos();
            computeCounts(selectedPhotos);
            actionCallback.showPhotoMessageEdit(imageCount,videoCount,photoAdapter.getSelectedPhotos());
        } else if (CONTINUATION_ADD_ALBUM_TAG.equals(tag)) {
            AlbumSelectDialog
                    .newInstance(PhotoListFragment.this,
                            photoAdapter.getSelectedPhotos(),
                            currentServerId)
                    .show(getFragmentManager(), null);
        } else if (ERROR_TAG.equals(tag)) {
			// No action
		}
    }

    @Override
    public void onAlbumsSelected(ArrayList<ServiceInfo> selected) {
        // Albums chosen in AlbumSelectDialog start the chunked upload of the current selection.
        startAddToAlbum(selected, photoAdapter.getSelectedPhotos());
    }

	public void onItemAction(ArrayList<Object> loadedItems, Object currentItem) {
        // AVC content is not handed to the player, and an error is shown instead.
        if ((currentItem instanceof DownloadEntry)
                && ((DownloadEntry) currentItem).getContent().hasAvcResource()) {
            showError(getString(R.string.start_play_avchd));
            return;
        }
        if (parentListener != null) {
            parentListener.onFragmentItemSelected(this, currentItem);
        }
    }

	@Override
	public void onDismissed(boolean cancelled) {}

    public void loadPhotos(boolean isRemote, String albumId, int offset, int count, String order) {
        // Reuses the live BrowseCallback or creates one after onLeave dropped it. Every page of
        // one browse run therefore reports to the same cancellable instance.
        synchronized (lock) {
            if (dlnaListener == null) {
                dlnaListener = new BrowseCallback();
            }
        }
		dlnaClient.browseChildrenPage(isRemote, albumId, offset, count, order, dlnaListener);
    }

    /**
     * Returns the entry's selected state, or false for null.
     */
    public boolean isItemSelectable(DownloadEntry entry) {
        if (entry == null) {
            return false;
        }
        return photoAdapter.isPhotoSelected(entry);
    }

	public int getItemCount() {
		return photoAdapter.getPhotoCount();
	}

	public int getSelectedIndexOf(Object entry) {
		return photoAdapter.findPhotoIndexById(entry);
	}

    /**
     * Posted to the main thread so worker threads can call it. Each entry's state is refreshed
     * from the adapter's side.
     */
    public void deselectItems(final ArrayList<DownloadEntry> entries) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (DownloadEntry entry : entries) {
                    if (entry instanceof DownloadEntry) {
                        photoAdapter.refreshPhotoState(entry);
                    }
                }
            }
        });
    }

    /**
     * Accepts any object, and anything that is not a DownloadEntry is ignored.
     */
    public void deselectItem(final Object entry) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (entry instanceof DownloadEntry) {
                    photoAdapter.refreshPhotoState((DownloadEntry) entry);
                }
            }
        });
    }

	@Override
	public void onDownloadContents(ArrayList<DownloadEntry> entries) {
        startDownloads(entries);
	}

	public Object getItemAt(int position) {
		return photoAdapter.getPhotoAt(position);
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
	 * Observers of any other type are ignored.
	 */
	public void registerObserver(Object observer) {
		if (observer instanceof RecyclerView.AdapterDataObserver) {
            photoAdapter.registerAdapterDataObserver((RecyclerView.AdapterDataObserver) observer);
        }
	}

	@Override
	public void onDownload(final ArrayList<DownloadEntry> entries) {
        // Needs a StringRequester host, or nothing happens.
        if (getActivity() instanceof Callbacks.StringRequester) {
			Callbacks.StringRequester callback = ((Callbacks.StringRequester) getActivity());
            callback.requestOne(Manifest.permission.WRITE_EXTERNAL_STORAGE, new Callbacks.IntCallback() {
				@Override
				public void onResult(int value) {
					// With write permission, the download starts at once unless the network type
					// is 2 and no consent is stored, in which case DOWNLOAD_TAG asks first.
					if (value == PackageManager.PERMISSION_GRANTED) {
                        if (! AppPreferences.isVideoDownloadMobile() &&
                                NetworkMonitor.getInstance().getNetworkType() == 2) {
                            // Show popup asking for download consent
                            showConfirmDialog(DOWNLOAD_TAG);
                        } else {
                            // Proceed with task
                            downloadInBackground(entries);
                        }
					} else {
						showError(getString(R.string.require_write_permission));
                    }
                }
            });
        }
	}

	@Override
	public void onLeave() {
		// A null adapter means the view is not built yet, so a visibility change before
		// onCreateView does nothing.
		if (photoAdapter == null) {
			return;
		}
		clearActionFlags();
		taskScheduler.flushPending();
		// The old callback is cancelled so responses still in flight from the previous run are
		// dropped, and tasks for content type 1 are cancelled in the client.
		synchronized (lock) {
			if (dlnaListener != null) {
				dlnaListener.cancel();
				dlnaListener = null;
			}
		}
		dlnaClient.cancelTasks(1, null);
		showLoading();
		firstPageShown = false;
		// The grid, the collected ids and the child index are reset before the new run. totalCount
		// and fullyLoaded keep their values until a response updates them.
		photoAdapter.clear();
		photoAdapter.notifyDataSetChanged();
		pendingIds.clear();
		currentIndex = -1;
		if (sessionState == 1 || sessionState == 3) {
			DeviceSettings settings = DeviceHistory.getSelectedDevice();
			hasRemoteAccess = settings.isRemotePairing();
			currentServerId = settings.getDeviceIdentifier();
			if (currentServerId != null) {
				currentAlbumId = settings.dlnaDevice.getObjectId(1);
			}
			// States 1 and 3 start the top-level listing in pages of 12 at the adapter's section
			// count.
			loadPhotos(hasRemoteAccess, currentAlbumId, photoAdapter.getSectionCount(), 12, getSortCriteria());
		} else if (sessionState == 2) {
			taskScheduler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateState();
				}
			}, 1000);
		} else if (sessionState == 4) {
			// Status 4 with a saved device resets retries, re-selects the device, and checks again
			// one second later. With no saved device, nothing is scheduled.
			DeviceSettings settings = DeviceHistory.getSelectedDevice();
			if (settings != null) {
				retryCount = 0;
				sessionManager.pauseSelected();
				sessionManager.selectDevice(ForDigaApplication.getInstance(), settings);
				taskScheduler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateState();
					}
				}, 1000);
			}
		}
		resumePolling();
	}

	/**
	 * Detaches an observer added through registerObserver. Other types are ignored.
	 */
	public void onDownloadStart(Object observer) {
        if (observer instanceof RecyclerView.AdapterDataObserver) {
            photoAdapter.unregisterAdapterDataObserver((RecyclerView.AdapterDataObserver) observer);
        }
    }

	@Override
	public void onShareSns(final ArrayList<DownloadEntry> entries) {
        // Same consent flow as onDownload, but it uses the share consent and SHARE_MOBILE_TAG.
        if (getActivity() instanceof Callbacks.StringRequester) {
			Callbacks.StringRequester callback = ((Callbacks.StringRequester) getActivity());
            callback.requestOne(Manifest.permission.WRITE_EXTERNAL_STORAGE, new Callbacks.IntCallback() {
				@Override
				public void onResult(int value) {
					if (value == PackageManager.PERMISSION_GRANTED) {
                        if (!AppPreferences.isVideoShareMobile()
                                && NetworkMonitor.getInstance().getNetworkType() == 2) {
                            // Show popup asking for download/sharing consent
                            showConfirmDialog(SHARE_MOBILE_TAG);
                        } else {
                            // Proceed with task
                            shareInBackground(entries);
                        }
					} else {
						showError(getString(R.string.require_write_permission));
                    }
                }
            });
        }
    }

	public void openPhotoDetail(Object entry) {
		if (entry instanceof DownloadEntry) {
			DownloadEntry item = (DownloadEntry) entry;
			// Rounds the item's order down to its page of 12. Example: order 29 gives offset 24,
			// so the page holding items 24 to 35 of its parent is browsed.
			int offset =  (item.getOrder() / 12) * 12;
			loadPhotos(hasRemoteAccess, item.getContent().getParentId(), offset, 12, getSortCriteriaForSend());
		}
    }

	@Override
	public void onNetworkPrint(final ArrayList<DownloadEntry> entries) {
		// Same consent flow as onShareSns, but it uses PRINT_TAG. Accepting stores the share
		// consent flag.
		if (getActivity() instanceof Callbacks.StringRequester) {
			Callbacks.StringRequester callback = ((Callbacks.StringRequester) getActivity());
			callback.requestOne(Manifest.permission.WRITE_EXTERNAL_STORAGE, new Callbacks.IntCallback() {
				@Override
				public void onResult(int value) {
					if (value == PackageManager.PERMISSION_GRANTED) {
						if (!AppPreferences.isVideoShareMobile()
								&& NetworkMonitor.getInstance().getNetworkType() == 2) {
							// Show popup asking for download/sharing consent
							showConfirmDialog(PRINT_TAG);
						} else {
							// Proceed with task
							printInBackground(entries);
						}
					} else {
						showError(getString(R.string.require_write_permission));
					}
				}
			});
		}
	}

	@Override
	public void onEditMessage(final ArrayList<DownloadEntry> entries) {}

	public void applyEditedItems(ArrayList<EntryDetails> items) {
        clearActionFlag(16777216);
        // The description goes into the content URI and the summary into the media format, then
        // each cell is repainted.
        for (int j = 0; j < items.size(); j++) {
            String title = items.get(j).getTitle();
            String description = items.get(j).getDescription();
            String message = items.get(j).getSummary();
            items.get(j).getEntry().getContent().setTitle(title);
            items.get(j).getEntry().getContent().setContentUri(description);
            items.get(j).getEntry().getContent().setMediaFormat(message);
            updateAdapterItem(items.get(j).getEntry());
        }
    }
	
	@Override
	public void onAttach(Activity child) {
		super.onAttach(child);
		activity = child;
		// The host must implement PhotoActionCallback, and PlayerHost is optional.
		actionCallback = (PhotoActionCallback) activity;
		if (this.activity instanceof PhotoPlayerFragment.PlayerHost) {
			parentListener = (PhotoPlayerFragment.PlayerHost) this.activity;
		}
	}
	
	@Override
	public void onClick(View view) {}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = ForDigaApplication.getInstance().getDisplayMetrics(getActivity());
		// Keeps the overlay margin one grid cell tall. Example: a width of 1080 px over 4 columns
		// gives 270 px.
		touchPlusMsgMargin.getLayoutParams().height = metrics.widthPixels / gridLayoutManager.getSpanCount();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_photo_list, null);
		recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(false);
		((android.support.v7.widget.SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The phone grid uses 4 columns and the tablet grid 6, and the overlay margin below is
        // sized from the same count.
        int colNum = 4;
        if (getResources().getBoolean(R.bool.is_tablet)) {
            colNum = 6;
		}

        final MainActivity.ActionCallback addToAlbumCallback = new MainActivity.ActionCallback() {
			@Override
			public void onConfirm() {
                requestReadPermission();
            }

			@Override
			public void onCancel() {}
        };

		floatingPlusButton = (ImageView)root.findViewById(R.id.floating_plus_button);
		floatingPlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                MainActivity host = (activity instanceof MainActivity) ? (MainActivity) activity : null;
                if (host != null && host.requestConfirm(addToAlbumCallback)) {
                    return;
                }
                requestReadPermission();
            }
		});

		// Set grid Layout
		gridLayoutManager = new GridLayoutManager(activity, colNum);
		// View type 1 spans the whole row, and every other cell takes one column.
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				if (photoAdapter.getItemViewType(position) == 1) {
					return gridLayoutManager.getSpanCount();
				} else {
					return 1;
				}
			}
		});
		recyclerView.setLayoutManager(gridLayoutManager);

		// Set empty datas to adapter
		photoAdapter = new PhotoAdapter(activity);
        // The adapter must exist before the span lookup first runs, because getSpanSize asks it
        // for view types.
        photoAdapter.setListener(photoItemListener);
		recyclerView.setAdapter(photoAdapter);

		// Show/hide header layout through scroll
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // True only during a fling or settle, so drag scrolls do not toggle the header and
            // footer.
            private boolean settling = false;
			
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				
                // The header and footer respond only to scrolls made while settling.
                if( newState == RecyclerView.SCROLL_STATE_SETTLING ){
					settling = true;
				} else {
					settling = false;
				}
				
                // The top gradation hides only while the first item is visible.
                if (gridLayoutManager.findFirstVisibleItemPosition() == 0) {
                    whiteGradation.setVisibility(View.INVISIBLE);
                } else {
                    whiteGradation.setVisibility(View.VISIBLE);
                }
			} 
            
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// The floating plus hides once the adapter's PlusItem is the last visible item.
				int lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
				if( photoAdapter.getItem(lastVisibleItem) instanceof PhotoAdapter.PlusItem){
					floatingPlusButton.setVisibility(View.INVISIBLE);
				} else {
					floatingPlusButton.setVisibility(View.VISIBLE);
				}

				if (!settling) {
                    return;
                }

				// Scroll down, hide header layout, Scroll up, show header layout
                if( dy < 0 ){
					listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT,true);
					listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT,true); //show footer
				}else if( dy > 0 ){
					listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT,false);
					// A downward scroll hides the footer only outside selection mode, so the
					// action footer stays put while selecting.
					if( photoAdapter.isSelectionMode() == false ) {
						listener.setElementHidden(ViewElement.VIEW_MAIN_FOOTER_LAYOUT,false);
					}
				}
			}
		});

		// set fastScroller
		fastScroller = (PhotoRecyclerFastScroller) root.findViewById(R.id.fastscroller);
		fastScroller.setRecyclerView(recyclerView);
		fastScroller.setVisibility(View.INVISIBLE);


		// add touchPlusMsgOverlay view
		touchPlusMsgOverlay = (LinearLayout) root.findViewById(R.id.touch_plus_msg_overlay_view);
		touchPlusMsgMargin = root.findViewById(R.id.touch_plus_msg_margin);
        DisplayMetrics dm = ForDigaApplication.getInstance().getDisplayMetrics(getActivity());
		// Overlay margin set to one cell height, as in onConfigurationChanged.
		touchPlusMsgMargin.getLayoutParams().height = dm.widthPixels / gridLayoutManager.getSpanCount();

		whiteGradation = root.findViewById(R.id.white_gradation);
		
		//Loading Layout
        initMessage = (TextView) root.findViewById(R.id.init_message);
		progressLayout = (RelativeLayout) root.findViewById(R.id.progressBar);

		// set selectButton action
        selectButton = (Button) root.findViewById(R.id.select_button);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling selection mode updates the button text and the host's delete mode. On
				// entry, the delete action is enabled only if items are already selected.
				if (photoAdapter.isSelectionMode()) {
					photoAdapter.disableSelectionMode();
					selectButton.setText(getString(R.string.select_mode_select));
					actionCallback.setDeleteMode(false);
				} else {
					photoAdapter.enableSelectionMode();
					selectButton.setText(getString(R.string.cancel));
					actionCallback.setDeleteMode(true);
					if (photoAdapter.hasSelection()) {
						actionCallback.setDeleteEnabled(true);
					} else {
						actionCallback.setDeleteEnabled(false);
					}
				}
			}
		});
		
		//Set Date Selection
        final Spinner sortSelectSpinner = (Spinner) root.findViewById(R.id.sort_select_spinner);

        // Spinner Drop down elements
        List<String> categories = new ArrayList<String>();
        categories.add(getString(R.string.date_taken));
        categories.add(getString(R.string.date_sent));

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter;
        // Both views set the label text from the item again after the superclass builds them.
        dataAdapter = new ArrayAdapter<String>(getActivity(),R.layout.layout_sort_spinner_item,categories){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) v;
                tv.setText(getItem(position));
                return v;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v;
                tv.setText(getItem(position));
                return v;
            }

        };
        
        dataAdapter.setDropDownViewResource(R.layout.layout_sort_spinner_dropdown_item);

        // attaching data adapter to spinner
        sortSelectSpinner.setAdapter(dataAdapter);
        // When the host intercepts a touch, this reopens the spinner after the user confirms.
        final MainActivity.ActionCallback reopenSpinnerCallback = new MainActivity.ActionCallback() {
			@Override
			public void onConfirm() {
                sortSelectSpinner.performClick();
            }

			@Override
			public void onCancel() {}
        };
		// A touch is consumed when requestConfirm returns true, so the spinner opens only through
		// reopenSpinnerCallback.
		sortSelectSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                MainActivity host = (activity instanceof MainActivity) ? (MainActivity) activity : null;
                if (host != null) {
                    return host.requestConfirm(reopenSpinnerCallback);
                }
                return false;
            }
        });
        // Choosing date taken or date sent saves the order and reloads from scratch through
        // onLeave.
        sortSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    AppPreferences.setPhotoSortOrder(0);
                    onLeave();
                } else if (position == 1) {
                    AppPreferences.setPhotoSortOrder(1);
                    onLeave();
                }
            }

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
        });
        LinearLayout sortSelectLayout = (LinearLayout) root.findViewById(R.id.sort_select);
		sortSelectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The click opens the spinner only when the host is a MainActivity that does not
                // intercept.
                if (activity instanceof MainActivity
                        && !((MainActivity) activity).requestConfirm(reopenSpinnerCallback)) {
                    sortSelectSpinner.performClick();
                }
            }
        });
        sortSelectLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                MainActivity host = (activity instanceof MainActivity) ? (MainActivity) activity : null;
                if (host != null) {
                    return host.requestConfirm(reopenSpinnerCallback);
                }
                return false;
            }
        });
        // Restores the saved sort order into the spinner.
        if (AppPreferences.getPhotoSortOrder() == 0) {
            sortSelectSpinner.setSelection(0);
        } else if (AppPreferences.getPhotoSortOrder() == 1) {
            sortSelectSpinner.setSelection(1);
        }

		// Set the initial settings for each observer
		PhotoDownloader.getInstance().addPhotoCallback(downloadEventListener);
		// These registrations are undone in onDetach. The detached flag covers events delivered in
		// between.
		PhotoDownloader.getInstance().addContentListener(downloadItemListener);
		PhotoDownloader.getInstance().addShareListener(downloadBatchListener);

		setSilentMode(DeviceHistory.getSelectedDevice().isRemotePairing());
		// Polling starts here but is scheduled only when visible. setUserVisibleHint resumes or
		// cancels it afterwards.
		startPolling(getClass().getSimpleName());
		if (getUserVisibleHint() == true) {
			schedulePolling();
		}

		registerAction(16777472);

		return root;
	}
	
	@Override
	public void onDetach() {
		// detached is set before the listeners are removed, so any callback already running
		// returns without touching the adapter.
		super.onDetach();
		parentListener = null;
		detached = true;
		PhotoDownloader.getInstance().removePhotoCallback(downloadEventListener);
		PhotoDownloader.getInstance().removeContentListener(downloadItemListener);
		PhotoDownloader.getInstance().removeShareListener(downloadBatchListener);
		resetPolling();
	}

    @Override
	public void onStart() {
		super.onStart();
        // The current status is read, the listener subscribes, and the first updateState runs one
        // second later. onStop removes the subscription.
        showLoading();
		sessionState = sessionManager.getSelectedStatus();
		sessionManager.addStatusListener(sessionState, statusListener);
		taskScheduler.postDelayed(new Runnable() {
			@Override
			public void run() {
                updateState();
			}
		}, 1000);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pending scheduler tasks are flushed before unsubscribing, so queued updateState checks
		// do not keep running while stopped.
		taskScheduler.flushPending();
		sessionManager.removeStatusListener(statusListener);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible resumes polling if active and reloads the grid. Hiding cancels polling.
		if (isVisibleToUser) {
			if (isPollingActive()) {
				resumePolling();
			}
			refreshIfVisible();
		} else {
			cancelPolling();
		}
	}

	/**
	 * Syncs the host's delete mode with the adapter, then reloads only when updateState would. In
	 * states 1 and 3, a loaded or finished browse just hides the spinner. In states 2 and 4, a
	 * reload happens only while more ids can be collected.
	 */
	public void refreshSelectionState() {
	    if (photoAdapter.isSelectionMode()) {
            actionCallback.setDeleteMode(true);
            if (photoAdapter.hasSelection()) {
                actionCallback.setDeleteEnabled(true);
            } else {
                actionCallback.setDeleteEnabled(false);
            }
        } else {
            actionCallback.setDeleteMode(false);
        }
		if (sessionState == 1 || sessionState == 3) {
			if (fullyLoaded) {
				hideLoading();
				touchPlusMsgOverlay.setVisibility(View.VISIBLE);
				return;
			}
			if (canLoadMore() == false) {
				hideLoading();
				return;
			}
		} else if (sessionState == 2 || sessionState == 4) {
			if (canLoadMore() == false) {
				return;
			}
		} else {
			return;
		}
		onLeave();
	}

	/**
	 * Example: totalCount 30 with 12 ids collected gives true, and 30 collected gives false. A
	 * totalCount of 0 always gives true.
	 */
	public boolean canLoadMore() {
		return (totalCount == 0 || pendingIds.size() < totalCount);
	}

	/**
	 * Returns the adapter's selection mode, or false before the adapter exists.
	 */
	public boolean isAllSelected() {
		if (photoAdapter != null) {
			return photoAdapter.isSelectionMode();
		}
		return false;
	}

	/**
	 * One instance per browse run. cancel() marks it so that results arriving after onLeave are
	 * ignored. Its two phases page the listing at currentAlbumId into pendingIds, then page each
	 * pending id's items into the adapter.
	 */
	private class BrowseCallback implements BrowseTaskManager.BrowseListener {
		
		/**
		 * Written by cancel() and read by result callbacks and the posted adapter update.
		 */
		private boolean cancelled = false;
		
		@Override
		public void onFailure(int contentType, String albumId) {
			if (getActivity() == null) {
				return;
			}
            if (isDetached()) {
                return;
            }
            if (cancelled) {
                return;
            }
			if (contentType != 1) {
				return;
			}
            if (currentAlbumId == null) {
                return;
            }
			// A failure on the top-level listing ends the browse as fully loaded.
			hideLoading();
			recyclerView.setVisibility(View.VISIBLE);
            if (currentAlbumId.equals(albumId)) {
                fullyLoaded = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        touchPlusMsgOverlay.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // A failed child moves on to the next pending id from offset 0. When no ids remain
                // and nothing was shown, the browse counts as fully loaded.
                ++currentIndex;
                if (currentIndex < pendingIds.size()) {
                    String target = pendingIds.get(currentIndex);
                    loadPhotos(hasRemoteAccess, target, 0, 12, getSortCriteriaForSend());
                } else if (photoAdapter.getPhotoCount() <= 0) {
                    fullyLoaded = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            touchPlusMsgOverlay.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
		}

		@Override
		public void onResult(int contentType, String albumId, int offset, DmpContentsResponse response) {
			if (getActivity() == null) {
				return;
			}
            if (isDetached()) {
                return;
            }
            if (cancelled) {
                return;
            }
			if (contentType != 1) {
				return;
			}
            if (currentAlbumId == null) {
                return;
            }
			final List<TvContentItem> items = ContentXmlParser.parseContentList(response.getResult());
            // Any matches hide the overlay and clear fullyLoaded, in both phases.
            if (response.getTotalMatches() > 0) {
				fullyLoaded = false;
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
						touchPlusMsgOverlay.setVisibility(View.GONE);
					}
				});
            }
            // Top-level phase: it records the total, requests the next top-level page, and queues
            // the ids. Example: a total of 30 is fetched at offsets 0, 12 and 24, and the run
            // stops when 24 + 6 reaches 30.
            if (albumId.equals(currentAlbumId)) {
                totalCount = response.getTotalMatches();
                if (response.getNumberReturned() > 0 && response.getNumberReturned() + offset < response.getTotalMatches()) {
                    loadPhotos(hasRemoteAccess, currentAlbumId, offset + response.getNumberReturned(), 12, getSortCriteria());
                }
                for (int i = 0; i < items.size(); i++) {
                    pendingIds.add(items.get(i).getId());
                }
                // Child paging starts once, from the first top-level page. Ids from later pages
                // wait until currentIndex reaches them.
                if (currentIndex == -1) {
                    currentIndex = 0;
                    if (currentIndex < pendingIds.size()) {
                        String target = pendingIds.get(currentIndex);
                        loadPhotos(hasRemoteAccess, target, 0, 12, getSortCriteriaForSend());
                    }
                }
            } else {
                // Child phase: each item is rated with its absolute position. Example: a page at
                // offset 12 rates its items 12, 13 and so on.
                for (int i = 0; i < items.size(); i++) {
                    items.get(i).setRating(offset + i);
                }
                // A child ends when its page returns nothing or reaches its total. The next
                // request then moves to the next pending id from offset 0, and otherwise continues
                // the same id at the new offset.
                boolean endReached = (response.getNumberReturned() <= 0 || offset + response.getNumberReturned() >= response.getTotalMatches());
                final boolean last = endReached;
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        // The cancel check is repeated on the main thread because onLeave may run
                        // between posting and execution.
                        if (cancelled) {
                            return;
                        }
                        photoAdapter.addPhotos(items, last);
					}
				});
				if (endReached) {
					++currentIndex;
					offset = 0;
				} else {
					offset = offset + response.getNumberReturned();
				}
                if (currentIndex < pendingIds.size()) {
                    String target = pendingIds.get(currentIndex);
                    loadPhotos(hasRemoteAccess, target, offset, 12, getSortCriteriaForSend());
				}
				// The first child page reveals the grid, scrolls to its last item and hides the
				// spinner.
				if (!firstPageShown) {
					firstPageShown = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							recyclerView.setVisibility(View.VISIBLE);
							recyclerView.scrollToPosition(photoAdapter.getPhotoCount() - 1);
							hideLoading();
						}
					});
				}
            }
		}

		@Override
		public void onError(int contentType, String objectId, String message) {
			if (getActivity() == null) {
				return;
			}
            if (isDetached()) {
                return;
            }
			if (contentType != 1) {
				return;
			}
            if (currentAlbumId == null) {
                return;
            }
			fullyLoaded = false;
			hideLoading();
            String logMessage;
            // An empty or null message falls back to the default browse error text.
            if (message == null || message.length() <= 0) {
                logMessage = getString(R.string.photo_browse_error_default);
            } else {
                logMessage = message;
            }
			showErrorDialog(logMessage);
            runOnUiThread(new Runnable() {
				@Override
				public void run() {
					recyclerView.setVisibility(View.VISIBLE);
					touchPlusMsgOverlay.setVisibility(View.GONE);
				}
			});
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * A Parcelable carried in dialog arguments whose runAction is called from onDialogButton for
	 * CONTINUATION_PRINT_TAG.
	 */
	public interface ActionParcelable extends Parcelable {
		void runAction();
	}

	/**
	 * The host activity must implement this. onAttach casts to it, and actions finish through
	 * these calls.
	 */
	public interface PhotoActionCallback {
		void showSmaphoPhotoList();
		void showPhotoMessageEdit(int imageCount, int videoCount, ArrayList<DownloadEntry> entries);
		void showNetworkPrintDialog(int imageCount, long totalSize, ArrayList<DownloadEntry> entries, ArrayList<AlbumLink> availableAlbums);
        void onMessageReceived(String action, ArrayList<EntryDetails> details);
        void setDeleteEnabled(boolean enabled);
        void setDeleteMode(boolean enabled);
    }


	/**
	 * Cell events PhotoAdapter raises. photoItemListener is the implementation set on the adapter.
	 */
	public interface PhotoItemListener {

		void onReadPermissionNeeded();

		void onQueueThumbnail(DownloadEntry entry);

		void onItemAction(ArrayList<Object> loadedItems, Object currentItem);

		void onSelectAllChanged(boolean selected);

		void onCancelDownload(DownloadEntry entry);

		void onDownloadError(DownloadEntry entry);
	}
}
