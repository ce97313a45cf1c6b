/*
 * Shows the photos a user picked, lets them type one message, and writes that message to every
 * picked photo on the selected media server. onCreateView splits the selected entries into images
 * and videos, shows the image thumbnails in a horizontal list, and validates the text when the
 * field loses focus. The OK button calls updateItemMessages. On editHandler it works out per-image
 * colours in toEditItems, sends UpdateItemMessage requests in batches of at most 100, and reports
 * progress through EditCallback. Success and error dialogs call back into onDialogButton, which
 * hands the edited items to the host and closes the screen.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.ScreenOnCounter;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.EntryDetails;
import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants;
import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants.ObjectType;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader;
import com.zennolor.ap.hebd.ford.jni.EditObjectRequest;
import com.zennolor.ap.hebd.ford.jni.EditObjectResponse;
import com.zennolor.ap.hebd.ford.jni.HttpdProxyManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.ColorScheme;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.FordPhotoMessageEditText;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Fragment for entering a photo message. It must be created through newInstance, because
 * onCreateView reads its arguments without a null check. The host activity receives results
 * through EditCallback.
 */
@SuppressLint("InflateParams")
public class PhotoMessageEditFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {
	/**
	 * Dialog tags that onDialogButton uses to route button presses.
	 */
	static private  String successTag	= "EDIT_SUCCESS";
	static private  String errorTag		= "ERROR";
	private RecyclerView			thumbnailsView;
	private ThumbnailAdapter 		thumbnailAdapter;
	
	private Button					cancelButton;
	private Button					okButton;
	private TextView				selectedInfoText;
	private TextView				counterText;
	private TextView				inputErrorText;
	private LinearLayout 			confirmLayout;
	private FordPhotoMessageEditText	messageEditText;
	private FrameLayout 			progressLayout;

	private Activity				activity = null;

	/**
	 * Read from the arguments and used only to fill the selected-contents info text.
	 */
	private int						photoNum = 0;
	private int						videoNum = 0;
	/**
	 * Selected entries without an AVC resource, sorted by date. Only these are shown and sent for
	 * editing.
	 */
	private ArrayList<DownloadEntry> imageItems;
	/**
	 * Selected entries with an AVC resource. They are reported through updateListing but never
	 * edited.
	 */
	private ArrayList<DownloadEntry> videoItems;
	/**
	 * Items updated so far, each with its description set to the new message. They are handed to
	 * onMessageReceived after the success dialog.
	 */
	public  ArrayList<EntryDetails> editedItems;
	
	/**
	 * Assigned in onAttach only when the host activity implements EditCallback.
	 */
	private EditCallback			callback = null;
	/**
	 * Backing list of ThumbnailAdapter, filled once from imageItems in onCreateView.
	 */
	private	ArrayList<Object>		displayItems;
	/**
	 * Runs the whole edit sequence, including the thumbnail downloads in toEditItems, as one
	 * posted task.
	 */
	private BackgroundHandler		editHandler;
	/**
	 * Lets only one downloadBitmap request be in flight at a time.
	 */
	private Object					syncLock = new Object();
	
	/**
	 * Contract the host activity implements to close this screen, refresh its listing and receive
	 * the edited items.
	 */
	public interface EditCallback {
		public void onMessageEditClosed();
		public void updateListing(ArrayList<DownloadEntry> items);
		public void onMessageReceived(String action, ArrayList<EntryDetails> items);
	}
	
	/**
	 * The lists and the handler are created here, so they exist before onAttach or onCreateView
	 * run.
	 */
	public PhotoMessageEditFragment(){
		super();
		
		imageItems    = new ArrayList<DownloadEntry>();
		videoItems    = new ArrayList<DownloadEntry>();
		editedItems   = new ArrayList<EntryDetails>();
		displayItems  = new ArrayList<Object>();
		editHandler        = new BackgroundHandler("UpdateMessageOnEditFragment");
	}
	
	/**
	 * Wraps the blocking server edit call in an acquire/release pair on ScreenOnCounter. The
	 * caller treats a negative result as failure and reads the details from response.
	 */
	private int sendEditRequest(String url, String action, String param, EditObjectResponse response) {
		ScreenOnCounter.getInstance().acquireFragment(this);
		int res= DlnaManager.getInstance().editDmpObject(url, action, param, response);
		ScreenOnCounter.getInstance().releaseFragment(this);
		
		return res;
	}

	/**
	 * newInstance
	 * @param photoNum
	 * @param videoNum
	 * @param selectedItems
	 * @return PhotoMessageEditFragment
	 */
	public static PhotoMessageEditFragment newInstance(int photoNum, int videoNum, ArrayList<DownloadEntry> selectedItems) {
		// These keys must match the ones onCreateView reads back.
		Bundle args = new Bundle();
		args.putInt("photoNum", photoNum);
		args.putInt("videoNum", videoNum);
		args.putSerializable("selectedContents", selectedItems);
		
		PhotoMessageEditFragment fragment = new PhotoMessageEditFragment();
		fragment.setArguments(args);

		return fragment;
	}
	
	/**
	 * Build thumbnail url through the local proxy
	 * @param  entry
	 * @param  highQuality
	 * @return url
	 */
	private String getThumbnailUrl(DownloadEntry entry, boolean highQuality) {
		// Rewrites a thumbnail resource URL so it goes through the local proxy. It returns null
		// when there is no content, no matching resource, or no port can be parsed. highQuality
		// picks the JPEG resource and otherwise the small thumbnail.
		TvContentItem content = entry.getContent();
		if (content == null) {
			return null;
		}
		
		ResourceInfo rinfo = null;
		if (!highQuality) {
			if (!content.hasSmallThumbnailResource()) {
				return null;
			}
			
			rinfo = content.getSmallThumbnailResource();
		} else {
			if (!content.hasThumbnail()) {
				return null;
			}
			
			rinfo =  content.getJpegResource();
		}
		
		if (rinfo == null) {
			return null;
		}

		String format = rinfo.getUrl();
		String session= ForDigaApplication.getInstance().getSessionId();

		String port = null;
		try {
			// A null format or a URL shorter than the scheme throws here; the exception is
			// swallowed and port stays null.
			String rootUrl = format.substring("http://".length());
			port = rootUrl.substring(rootUrl.indexOf(":") + 1, rootUrl.indexOf("/"));
		} catch (Exception e) {
		} 
		if (port == null) {
			return null;
		} 

		// Proxy root URL, then the session id, then ":" and the original port, then only the last
		// path segment. For the example above that is root + session + ":8080/thumb.jpg".
		String res = "";
		res = HttpdProxyManager.getInstance().getRootUrl() + session;
		res += ":";
		res += port;
		res += "/";
		res += format.substring(format.lastIndexOf("/") + 1);
		
		return res;
	}
	
	/**
	 * convert downloadEntry to internal format
	 * @param items
	 * @return
	 */
	private LinkedList<EntryDetails> toEditItems(ArrayList<DownloadEntry> items) {
		// Builds one EntryDetails per input entry, in the same order, so the caller's batches line
		// up with the selection. For images the foreground and background colours come from the
		// thumbnail, which may need a network download. That is why this runs on editHandler.
		LinkedList<EntryDetails> editItems = new LinkedList<EntryDetails>();
		for (int i=0; i<items.size(); i++) {
			EntryDetails editEntry = new EntryDetails();
			
			DownloadEntry entry = items.get(i);
			TvContentItem content = entry.getContent();
			// An entry with no content is still added, as an EntryDetails with none of its fields
			// set.
			if (null != content) {
				editEntry.setTitle(content.getId());
				editEntry.setEntry(entry);
				
				String objectId 		= content.getContentUri();
				String thumbnailUrl 	= content.getThumbnailUrl();
				String objectType		= content.getMediaFormat();
				
				// When both the content URI and the thumbnail URL exist, they and the media format
				// fill description, category and summary. No colours are computed in that case.
				if (null != objectId && null != thumbnailUrl) {
					editEntry.setDescription(objectId);
					editEntry.setCategory(content.getThumbnailUrl());
					editEntry.setSummary(content.getMediaFormat());
				} else if (content.getMediaKind() == ObjectType.VIDEO) {
					// Color.WHITE and Color.BLACK as upper-case hex, so a video is sent with
					// colours "FFFFFFFF" and "FF000000".
					String foregroundColor = Integer.toHexString(Color.WHITE).toUpperCase();;
					String backgroundColor = Integer.toHexString(Color.BLACK).toUpperCase();;
					editEntry.setCategory(foregroundColor);
					editEntry.setSummary(backgroundColor);
				} else if (content.getMediaKind() == ObjectType.IMAGE) {
					Bitmap bitmap = null;
					// The cached thumbnail is tried first, so a download is needed only on a cache
					// miss.
					String cacheKey = entry.getKey();
					if (null != cacheKey) {
						bitmap    = ImageCache.getInstance().getBitmap(cacheKey, "thumbnail");
					}
				
					ColorScheme scheme = null;
					if (null != bitmap) {
						scheme = AppUtils.extractColorScheme(bitmap);
					} else {
						// A do/while(false) block, so each failed step can break out and leave
						// scheme null. The entry then keeps its category and summary unset.
						do {
							if (!content.hasSmallThumbnailResource() && !content.hasThumbnail()) {
								break;
							}
								
							String url = getThumbnailUrl(entry, true);
							if (null == url) {
								break;
							}
					
							// Fetches the high-quality JPEG through the proxy URL built by
							// getThumbnailUrl.
							bitmap = downloadBitmap(url);
							if (null == bitmap) {
								break;
							}
							
							scheme = AppUtils.extractColorScheme(bitmap);
						} while(false);
					}
					
					if (null != scheme) {
						String foregroundColor = Integer.toHexString(scheme.getForegroundColor()).toUpperCase();;
						String backgroundColor = Integer.toHexString(scheme.getBackgroundColor()).toUpperCase();;

						editEntry.setCategory(foregroundColor);
						editEntry.setSummary(backgroundColor);
					}
				}
			}
	
			editItems.add(editEntry);
		}
		
		return editItems;
	}
	
	/**
	 * A Handler on the main looper, so UI changes made from the editHandler task happen on the UI
	 * thread.
	 */
	private void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
	
	/**
	 * Post operation history
	 */
	private void postItemMessage(final String errorMessage, final String resultCode) {
		// Logs a failed album update with status 0. notifyItemMessageDone logs success with status
		// 1.
		AnalyticsTracker.getInstance().trackAlbumUpdate("UpdateItemMessage", 
				                                        0, errorMessage, resultCode);
	}
	
	/**
	 * edit message
	 * 
	 * @param items
	 * @param message
	 */
	private void updateItemMessages(final ArrayList<DownloadEntry> items, final String message) {
		// The spinner is shown here and hidden on the main thread once every batch has finished or
		// one has failed. The edit work itself is posted to editHandler.
		progressLayout.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Because everything is one posted task, the batches are sent strictly one after
				// another, and the loop below waits on each response.
				editHandler.post(new Runnable() {
					@Override
					public void run() {
						// The video entries go to updateListing before any edit is sent. This
						// screen never edits them.
						callback.updateListing(videoItems);
						// Both values are read before any work is done. A null control URL ends
						// the run with an error dialog, and no request is sent.
						String sessionId = ForDigaApplication.getInstance().getSessionId();
						String deviceUrl = DeviceHistory.getSelectedDevice().getContentDirectoryControlUrl();
						
						String pendingUrl = "";
						LinkedList<EntryDetails>	editItems = new LinkedList<EntryDetails>();
						// Ends the batch loop when set, either after the last successful batch or
						// after the first failure.
						boolean shouldFinish = false;
						if (null != deviceUrl) {
							String prefix = deviceUrl.substring(0, "http://".length());
							String suffix = deviceUrl.substring("http://".length() + 1);
							suffix = suffix.substring(AppUtils.hostEnd(suffix));
							
							pendingUrl = prefix + sessionId + suffix;
							editItems  = toEditItems(items);
						} else {
							showErrorDialog(getString(R.string.error_message_edit_object));
							Math.min(items.size(), 100);
							// Post failure history
							postItemMessage(getString(R.string.error_message_edit_object), "1101");
							shouldFinish = true;
						}
						
						// Each pass takes up to 100 items from the front of editItems. Example:
						// 250 images give batches of 100, 100 and 50, and the success dialog
						// appears after the third. With no images, a single request is sent with
						// an empty list.
						while (false == shouldFinish) {
							ArrayList<EntryDetails> processedItems = new ArrayList<EntryDetails>();
							
							// Make edit parameter, at most 100 items per request
							ArrayList<DownloadEntry> batchEntries = new ArrayList<DownloadEntry>();
							// pollFirst removes the items, so editItems shrinks each pass and its
							// size reaching 0 marks the last batch.
							if (editItems.size() > 100) {
								for (int j=0; j<100; j++) {
									processedItems.add(editItems.pollFirst());
									batchEntries.add(processedItems.get(j).getEntry());
								}
							} else {
								int count = editItems.size();
								for (int j=0; j<count; j++) {
									processedItems.add(editItems.pollFirst());
									batchEntries.add(processedItems.get(j).getEntry());
								}
							}
							
							// Filled in by the edit call with the error description and result
							// code when the request fails.
							EditObjectResponse response = new EditObjectResponse();
							
							EditObjectRequest  request = new EditObjectRequest();
							// The same message goes into every item of the batch. The parameter
							// string is built from processedItems, not from the raw entries.
							request.makeEditParamForUpdateItemMessage(processedItems, message);
							String params = request.getEditParam();
							
							int res = sendEditRequest(pendingUrl, 
								                      "UpdateItemMessage", 
								                      params, 
								                      response);
							// On failure the loop stops at once. Batches sent earlier stay
							// applied, and the items left in editItems are never sent.
							if (res < 0) {
								String errMsg = ForDigaApplication.getInstance().getString(R.string.error_message_edit_object);
								if (response.getErrorDescription() != null) {
									// The server's error description is URL-decoded as EUC-JP. If
									// decoding throws, errMsg stays the empty string set just
									// before, not the default message.
									try {
										errMsg = "";
										errMsg = URLDecoder.decode(response.getErrorDescription(), "EUC-JP");
									} catch (Exception e) {
									}
								} 
									
								showErrorDialog(errMsg);
								// Result code 712 from the server is reported as "1102". Every
								// other failure is reported as "9999".
								String resultCode = "9999"; 
								if(712 == response.getResultCode()){
									resultCode ="1102";
								}
								// Post failure history
								postItemMessage(errMsg, resultCode);
								shouldFinish = true;
							} else {
								// Posts a FordNotifier notification after each successful batch.
								FordNotifier.getInstance().postNotification(16777216);
								
								// Only the entries of this batch go to the host listing, so the
								// host sees partial progress batch by batch.
								callback.updateListing(batchEntries);
								
								// Push processed items to callback items
								for (int j=0; j<processedItems.size(); j++) {
									// The description is overwritten with the new message, which
									// replaces the content URI toEditItems may have stored there.
									processedItems.get(j).setDescription(message);
									editedItems.add(processedItems.get(j));
								}
								
								// The success dialog appears only after the final batch. A failing
								// batch ends the loop, but items from earlier successful batches
								// stay in editedItems and have already been passed to
								// updateListing.
								if (editItems.size() == 0) {
									shouldFinish = true;
									showEditSuccessDialog();
								}
								notifyItemMessageDone();
							}
						}
						
						// Runs after the loop whether it ended by success, failure or a missing
						// device URL, so the spinner never stays visible.
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								progressLayout.setVisibility(View.GONE);
							}
						});
					}
				});
			}
		}).run();
	}
	
	/**
	 * Logs one successful batch with status 1. It is called once per batch, not once per run.
	 */
	private void notifyItemMessageDone() {
		AnalyticsTracker.getInstance().trackAlbumUpdate("UpdateItemMessage", 
                1, null, "");
	}
	
	/**
	 * The dialog targets this fragment, so its OK press reaches onDialogButton with successTag.
	 * Nothing is shown once the fragment has no activity, and the host callbacks then never fire.
	 */
	private void showEditSuccessDialog() {
		if (null == getActivity()) {
			return;
		}

		Bundle args = new Bundle();
		args.putSerializable(MessageDialogFragment.titleKey, getString(R.string.edit_message));
		args.putSerializable(MessageDialogFragment.messageKey, getString(R.string.success_edit_message));
		args.putInt(MessageDialogFragment.typeKey, MessageDialogFragment.singleButtonType);
		args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
		MessageDialogFragment dlg = new MessageDialogFragment();
		dlg.setArguments(args);
		dlg.setTargetFragment(this, 0);
		dlg.show(getFragmentManager(), successTag);
	}
	
	/**
	 * show error when editing contents
	 */
	private void showErrorDialog(String message) {
		// Skipped when the fragment has no activity or is detached, because getFragmentManager and
		// getString need an attached fragment.
		if (null == getActivity()) {
			return;
		}
		
		if (isDetached()) {
			return;
		}

		Bundle args    = new Bundle();
		args.putSerializable(MessageDialogFragment.titleKey, null);
		args.putSerializable(MessageDialogFragment.messageKey, message);
		args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
		args.putInt(MessageDialogFragment.typeKey, 1);
		args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
		MessageDialogFragment dlg = new MessageDialogFragment();
		dlg.setArguments(args);
		dlg.setTargetFragment(this, 0);
		dlg.show(getFragmentManager(), errorTag);
	}
	
	/**
	 * Plain GET of an image URL, decoded into a Bitmap. Any exception, or data BitmapFactory
	 * cannot decode, yields null. The stream and the connection are always closed in finally.
	 */
	private Bitmap downloadBitmap(String imageUrl)
	{
		InputStream is = null;
		HttpURLConnection httpUrlConnection = null;
		Bitmap  bitmap = null;
		try {
			// The whole request and decode hold syncLock, so concurrent callers download one at a
			// time.
			synchronized (syncLock) {
				URL url = new URL(imageUrl);
				httpUrlConnection = (HttpURLConnection)url.openConnection();

				// setting HTTP Header
				httpUrlConnection.setDoInput(true);
				httpUrlConnection.setDoOutput(false);
				httpUrlConnection.setUseCaches(false);
				httpUrlConnection.setAllowUserInteraction(false);

				// setting HTTP method
				httpUrlConnection.setRequestMethod("GET");

				// accept a Connection of single
				httpUrlConnection.setRequestProperty("Connection", "close");

				// set the timeout
				httpUrlConnection.setConnectTimeout(30000);
				httpUrlConnection.setReadTimeout(30000);

				// Forces the request to be sent before the input stream is read. A failing status
				// then throws from getInputStream and is caught below.
				httpUrlConnection.getResponseCode();

				is = httpUrlConnection.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}
			if (null != httpUrlConnection) {
				httpUrlConnection.disconnect();
			}
		}
		
		return bitmap;
	}
	
	@Override
	public void onDialogButton(String tag, Dialog dialog, int which, Object data) {
		// Error dialog: OK only dismisses, and the user stays on the edit screen.
		if(errorTag.equals(tag)){
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
			}
		}
		// Success dialog: OK passes every item edited in this session to the host, then asks it to
		// close this fragment, in that order.
		if(successTag.equals(tag)){
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
				if (null != callback) {
					callback.onMessageReceived("UpdateItemMessage", editedItems);
					callback.onMessageEditClosed();
				}
			}
		}
	
	}

	/*
	 * Life cycle methods
	 */
	@Override
	public void onAttach(Activity activity) {
		// On API 23 and later the framework's onAttach(Context) also calls this overload, so this
		// one returns early there and the Context overload sets the fields.
		super.onAttach(activity);
		if (Build.VERSION.SDK_INT >= 23) return;
		this.activity = activity;

		if (activity instanceof EditCallback) {
			callback = (EditCallback) activity;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onAttach(Context c) {
		// Assumes the context is an Activity. The cast throws otherwise.
		super.onAttach(c);
		this.activity = (Activity)c;
		if (activity instanceof EditCallback) {
			callback = (EditCallback) activity;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reads the arguments set by newInstance, splits the entries, wires the buttons and the
		// text field, then fills the thumbnail list. progressLayout is looked up last, and
		// updateItemMessages relies on it.
		View v = inflater.inflate(R.layout.fragment_photo_message_edit, null);
		
		// Parse bundle from caller
		Bundle processIn   = getArguments();
		this.photoNum      = processIn.getInt("photoNum");
		this.videoNum      = processIn.getInt("videoNum");
		
		// Any entry with an AVC resource counts as a video, whatever its media kind. Entries with
		// null content would throw here.
		ArrayList<DownloadEntry> selectedItems = (ArrayList<DownloadEntry>) AppUtils.castTo(processIn.getSerializable("selectedContents"));
		for (int i=0; i<selectedItems.size(); i++) {
			DownloadEntry entry = selectedItems.get(i);
			TvContentItem content = entry.getContent();
			if (content.hasAvcResource()) {
				videoItems.add(entry);
			} else {
				imageItems.add(entry);
			}
		}
		
		// Sorted before display and before editing, so thumbnails and batches follow the order set
		// by DownloadEntry.dateComparator.
		Collections.sort(imageItems, DownloadEntry.dateComparator());
		
		// Initial bottom operation bar
		this.cancelButton = (Button)v.findViewById(R.id.button_cancel);
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel asks the host to close the screen without sending anything.
				callback.onMessageEditClosed();
			}
		});
		this.okButton = (Button)v.findViewById(R.id.button_ok);
		this.okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = messageEditText.getText().toString();
				// Only imageItems are edited, with the text as it stands when OK is pressed.
				updateItemMessages(imageItems, message);
			}
		});

		// Selected information text
		selectedInfoText = (TextView) v.findViewById(R.id.selected_contents_info_text);
		selectedInfoText.setText(getString(R.string.download_photo_info, photoNum, videoNum));
		
		confirmLayout     = (LinearLayout)v.findViewById(R.id.confirm_layout);
		messageEditText   = (FordPhotoMessageEditText)v.findViewById(R.id.edit_text_photo_message);
		counterText       = (TextView) v.findViewById(R.id.text_counter);
		inputErrorText	  = (TextView) v.findViewById(R.id.input_error_text);
		
		messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus hides the keyboard, shows the confirm bar and validates the text.
				// OK is enabled only when validateTitle returns 0.
				if (false == hasFocus) {
					InputMethodManager inputMan = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMan.hideSoftInputFromWindow(messageEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					confirmLayout.setVisibility(View.VISIBLE);
					
					StringBuilder msg=new StringBuilder();
					String title = messageEditText.getText().toString();
					// Validates against AppUtils.maxTagLength; any non-zero code counts as
					// invalid, and msg receives the text to display.
					int errorCode = AppUtils.validateTitle(title, AppUtils.maxTagLength,msg);
					if (errorCode == 0) {
						inputErrorText.setVisibility(View.GONE);
						okButton.setEnabled(true);
					} else {
						inputErrorText.setText(msg.toString());
						inputErrorText.setVisibility(View.VISIBLE);
						//Disabling save button
						okButton.setEnabled(false);
					}
				} else {
					// While the field has focus the confirm bar is hidden, so OK cannot be pressed
					// with unvalidated text.
					confirmLayout.setVisibility(View.GONE);
				}
			}
		});
		
		// Keeps the "current/max" counter in step with every edit. Only afterTextChanged is used.
		messageEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String message = s.toString();
				String msgLen = String.valueOf(message.length());
				String maxLen = String.valueOf(AppUtils.maxTagLength);
				counterText.setText(getString(R.string.text_counter, msgLen, maxLen));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		// Enter moves focus away, which triggers the focus-loss validation above. Returning false
		// lets the key event continue to default handling.
		messageEditText.setOnKeyListener((v0,keyCode,event) -> {
		    if((event.getAction()==KeyEvent.ACTION_DOWN)
		            && (keyCode==KeyEvent.KEYCODE_ENTER)){
		        messageEditText.moveFocusToParent();
		    }
		    return false;
		});
		// Sets the counter once for the initial text, because the watcher fires only on later
		// changes.
		counterText.setText(getString(R.string.text_counter, String.valueOf(messageEditText.getText().toString().length()), String.valueOf(AppUtils.maxTagLength)));
		
		// With exactly one image, the field is prefilled with that item's content URI.
		if (imageItems.size() == 1) {
			DownloadEntry entry = imageItems.get(0);
			TvContentItem content = entry.getContent();
			messageEditText.setText(content.getContentUri());
		}
		
		// Initialize photo adapter
		thumbnailsView  = (RecyclerView)v.findViewById(R.id.selected_photos_thumbnails_recycler_view);
		// A horizontal linear list, despite the variable name.
		LinearLayoutManager gridLayoutManager = new LinearLayoutManager(activity);
		gridLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL); 
		thumbnailsView.setLayoutManager(gridLayoutManager);
		thumbnailAdapter =  new ThumbnailAdapter(activity);
		thumbnailsView.setAdapter(thumbnailAdapter);

		// Only images go into the adapter, so the list shows the same items that OK will edit.
		thumbnailAdapter.addDisplayItems(imageItems);
		thumbnailAdapter.notifyDataSetChanged();
		progressLayout = (FrameLayout)v.findViewById(R.id.loading_progress);
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so a detached fragment holds no reference to its old activity.
		activity = null;
	}

	/*
	 * Orientation related event handler
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Tablets follow user rotation, while phones are locked to portrait while this screen is
		// visible.
		if (ForDigaApplication.getInstance().isTablet()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// On stop, orientation goes back to user control on a tablet, where the main screen
		// follows rotation.
		if(activity instanceof MainActivity) {
			// Change screen mode according to app setting
			if (ForDigaApplication.getInstance().isTablet()) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			}
		}
	}
	
	/**
	 * Holds the views of one photo row. timeLayout and timeText are cleared for photos.
	 */
	private class PhotoViewHolder extends RecyclerView.ViewHolder {
		View       rootView;
		ImageView  thumbnail;
		View       timeLayout;
		TextView   timeText;
		
        public PhotoViewHolder(View itemView) {
        	super(itemView);
			
        	rootView    = itemView;
        	thumbnail   = (ImageView)itemView.findViewById(R.id.imageView);
        	timeLayout  = (View)itemView.findViewById(R.id.time_layout);
        	timeText    = (TextView)itemView.findViewById(R.id.timeText);
        }
    }
	
	/**
	 * Same layout as PhotoViewHolder, but the time area shows the video's duration.
	 */
	private class VideoViewHolder extends RecyclerView.ViewHolder {
		View       rootView;
		ImageView  thumbnail;
		View       timeLayout;
		TextView   timeText;
		
        public VideoViewHolder(View itemView) {
        	super(itemView);
			
        	rootView    = itemView;
        	thumbnail   = (ImageView)itemView.findViewById(R.id.imageView);
        	timeLayout  = (View)itemView.findViewById(R.id.time_layout);
        	timeText    = (TextView)itemView.findViewById(R.id.timeText);
        }
    }
	
	// View types: 0 = photo, 1 = video, -1 = none
	public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * Used only to inflate item layouts; the fragment passes its host activity.
		 */
		Context context = null;
		
		public ThumbnailAdapter(Context context) {
			this.context = context;
		}
		
		/**
		 * Hands the entry to the shared PhotoDownloader thumbnail queue, without tracking it here.
		 */
		private void queueDownload(DownloadEntry entry) {
			PhotoDownloader.getInstance().queueThumbnailRequest(entry);
		}

		@Override
		public int getItemCount() {
			return displayItems.size();
		}
		
		@Override
		public int getItemViewType(int position) {
			// Positions past the list, and entries that are neither image nor video, map to -1.
			if(position >= displayItems.size()) {
				return -1;
			}
			Object obj = displayItems.get(position);
			if (obj instanceof DownloadEntry) {
				DownloadEntry entry = (DownloadEntry) obj;
				TvContentItem content = entry.getContent();
				
				if (content.getMediaKind() == DlnaConstants.ObjectType.IMAGE) {
					return 0;
				} else if (content.getMediaKind() == DlnaConstants.ObjectType.VIDEO) {
					return 1;
				}
			}
			
			return -1;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(context);
			
			// Both view types inflate the same item layout. Only the holder class and the binding
			// differ.
			switch(viewType) {
			case 0:
				return new PhotoViewHolder(inflater.inflate(R.layout.layout_selected_photo_list_item,
						parent, false));
			case 1:
				return new VideoViewHolder(inflater.inflate(R.layout.layout_selected_photo_list_item, 
						parent, false));
			default:
				return null;
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)  {
			// The type is worked out again from position, so it matches the holder made in
			// onCreateViewHolder for that position.
			switch(getItemViewType(position)) {
			case 0:
				PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
				Object obj= displayItems.get(position);
				if(!(obj instanceof DownloadEntry)) {
					return;
				}
				DownloadEntry downloadEntry = (DownloadEntry) obj;
				TvContentItem content = downloadEntry.getContent();
				if (content == null) {
					holder.thumbnail.setImageBitmap(ImageCache.getInstance().loadResourceBitmap(
							R.drawable.image_thumbnail_image));
				} else {
					// Looks up the regular thumbnail cache key first, and the "_TEMP" key only
					// when the content has no small thumbnail resource.
					String cacheKey = downloadEntry.getKey();
					Bitmap bmp = ImageCache.getInstance().getBitmap(cacheKey, "thumbnail");
					if (null == bmp && !content.hasSmallThumbnailResource()) {
						bmp = ImageCache.getInstance().getBitmap(cacheKey + "_TEMP", "thumbnail");
					}
					
					// Check if this not in cache, queue for download
					if (bmp == null) {
						ObjectType type = content.getMediaKind();
						if (type == ObjectType.IMAGE) {
						} else if (type == ObjectType.VIDEO) {
						}
						
						// Give default photo
						holder.thumbnail.setImageBitmap(ImageCache.getInstance().loadResourceBitmap(
								R.drawable.image_thumbnail_image));
						
						// Queue to download image
						if (content.hasSmallThumbnailResource()
								|| content.hasThumbnail()) {
							// On a cache miss the placeholder stays until a later rebind after the
							// download. Nothing is queued when the content has no thumbnail
							// resource at all.
							queueDownload(downloadEntry);
						}
					} else {
						holder.thumbnail.setImageBitmap(bmp);
					}
				}
				
				// No time for photo
				holder.timeLayout.setVisibility(View.GONE);
				holder.timeText.setText("");
				break;
			case 1:
				VideoViewHolder videoHolder = (VideoViewHolder) viewHolder;
				Object videoObj = displayItems.get(position);
				if(!(videoObj instanceof DownloadEntry)) {
					return;
				}
				
				DownloadEntry videoDownloadEntry = (DownloadEntry) videoObj;
				TvContentItem videoContent = videoDownloadEntry.getContent();
				if (null == videoContent) {
					videoHolder.thumbnail.setImageBitmap(ImageCache.getInstance().loadResourceBitmap(R.drawable.image_thumbnail_image));
					videoHolder.timeLayout.setVisibility(View.GONE);
					videoHolder.timeText.setText("");
				} else {
					String cacheKey = videoDownloadEntry.getKey();
					Bitmap bmp = ImageCache.getInstance().getBitmap(cacheKey, "thumbnail");
					if (null == bmp && !videoContent.hasSmallThumbnailResource()) {
						bmp = ImageCache.getInstance().getBitmap(cacheKey + "_TEMP", "thumbnail");
					}
					
					// Check if this not in cache, queue for download
					if (bmp == null) {
						ObjectType type = videoContent.getMediaKind();
						
						if (type == ObjectType.IMAGE) {
						} else if (type == ObjectType.VIDEO) {
						}
						
						// Give default photo
						videoHolder.thumbnail.setImageBitmap(ImageCache.getInstance().loadResourceBitmap(
								R.drawable.image_thumbnail_image));
						
						// Queue to download image
						if (videoContent.hasSmallThumbnailResource()
								|| videoContent.hasThumbnail()) {
							queueDownload(videoDownloadEntry);
						}
					} else {
						videoHolder.thumbnail.setImageBitmap(bmp);
					}
					
					// The duration string is parsed to milliseconds and reformatted. A missing
					// duration leaves the time text empty while it stays visible.
					videoHolder.timeLayout.setVisibility(View.VISIBLE);
					String dur = "";
					if (null != videoContent.getDuration()) {
						long duration = AppUtils.parseDurationMs(videoContent.getDuration());
						dur = AppUtils.formatDurationMs(duration);
					}
					videoHolder.timeText.setText(dur);
				}
				break;
			}
		}
		
		/**
		 * Appends without clearing, so calling it twice would show duplicates. The caller must
		 * call notifyDataSetChanged afterwards.
		 */
		public void addDisplayItems(ArrayList<DownloadEntry> items) {
			for (int i=0; i<items.size(); i++) {
				displayItems.add(items.get(i));
			}
		}
	}
}
