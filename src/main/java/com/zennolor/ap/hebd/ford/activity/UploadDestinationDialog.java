/*
 * Full-screen, non-cancelable dialog that lists paired devices able to take an upload and lets the
 * user tick up to five of them as upload destinations. newInstance packs the source device id and
 * the earlier chosen items into the arguments. onCreateView reads them and builds uploadItems (one
 * row per eligible device) and selectedDeviceIds (the ticked ids) through loadDevices, then gives
 * uploadItems to a RecyclerView adapter. Checkbox changes in the adapter keep both lists in step,
 * and the positive button turns selectedDeviceIds into new MediaSpec items for the listener.
 * Results go to the target fragment set in newInstance, and only if it implements
 * UploadDestinationListener.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.media.MediaSpec;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.DialogFragmentBase;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Iterator;

public class UploadDestinationDialog extends DialogFragmentBase implements MessageDialogFragment.ButtonClickListener {

  /**
   * Tag under which the limit error is shown; onDialogButton matches it to tell that this callback
   * belongs to that dialog.
   */
  private static String DIALOG_TAG = "ERROR";

  /**
   * Implemented by the target fragment. onSelectionChanged gets the chosen destinations from the
   * positive button, and onCancelled is sent just before the negative button dismisses the dialog.
   */
  public interface UploadDestinationListener {

    public void onSelectionChanged(ArrayList<MediaSpec> items);

    public void onCancelled();
  }

  /**
   * Stays null when there is no target fragment or it does not implement the interface; both
   * button paths check for this and then skip the callback.
   */
  UploadDestinationListener listener;
  /**
   * Cap on ticked devices; the adapter refuses the tick that would make a sixth.
   */
  private final int maxSelection = 5;
  private FrameLayout headerLayout;
  private TextView headerTitle;

  // For api 22 and below.
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // From Android M on, this overload returns early and the Context overload sets the fields;
    // below M, this one sets hostActivity and listener itself.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return;
    }

    hostActivity = activity;
    Fragment fragment = getTargetFragment();
    if (fragment != null) {
      if (fragment instanceof UploadDestinationListener) {
        listener = (UploadDestinationListener) fragment;
      }
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The cast assumes the context is an Activity.
    hostActivity = (Activity) context;
    Fragment fragment = getTargetFragment();
    if (fragment != null) {
      if (fragment instanceof UploadDestinationListener) {
        listener = (UploadDestinationListener) fragment;
      }
    }
  }

  /**
   * Id of the device the upload comes from; it is left out of the list, and its name fills the
   * single-device message.
   */
  private String deviceId = null;
  private TextView positiveButton = null;
  private TextView negativeButton = null;
  private View marginView = null;
  private TextView messageView = null;
  private TextView messageMultiView = null;
  private TextView messageTopView = null;
  private TextView messageBottomView = null;
  private String deviceName = null;
  private Activity hostActivity = null;
  private DeviceSessionManager sessionManager = null;
  /**
   * Ids of the ticked devices in tick order; startUpload reads this list, not the isSelected
   * flags.
   */
  private ArrayList<String> selectedDeviceIds = null;
  private RecyclerView recyclerView = null;

  private UploadDestinationDialog.DeviceAdapter deviceAdapter = null;

  /**
   * Rows of the list; each holds a device id in uri and its tick state in isSelected.
   */
  private ArrayList<MediaSpec> uploadItems = null;

  boolean hasAccess = false;

  /**
   * The uploads go in as a Serializable ArrayList under uploadDevice and the source id under
   * deviceId16; onCreateView reads both keys back, so the names must stay in sync.
   */
  public static UploadDestinationDialog newInstance(Fragment targetFragment, ArrayList<MediaSpec> uploadItems,
                                                    String deviceId) {
    Bundle bundle = new Bundle();
    bundle.putString("deviceId16", deviceId);
    bundle.putSerializable("uploadDevice", uploadItems);

    UploadDestinationDialog fragment = new UploadDestinationDialog();
    fragment.setArguments(bundle);
    fragment.setTargetFragment(targetFragment, 0);
    return fragment;
  }

  public UploadDestinationDialog() {
    super();
  }

  // Here we make a list of devices that appear in the Upload Destination
  // Display dialog. The items that are populated here are used
  // to maintain the state of the checkboxes in the DeviceAdapter.
  // Devices already in the original list start out selected.
  private void loadDevices(ArrayList<MediaSpec> originalList) {
    // Keeps a history entry only if it is not remote-paired or is still pending, is not the source
    // device, and its DLNA device accepts uploads. Example: with history A, B, C, source B and an
    // original list holding C, the rows become A (unticked) and C (ticked), and selectedDeviceIds
    // holds C. Both lists must exist before this runs.
    ArrayList<DeviceSettings> homeList = DeviceHistory.getHistoryList();

    for (int k = 0; k < homeList.size(); k++) {
      DeviceSettings entry = (DeviceSettings) homeList.get(k);
      String deviceId = entry.getDeviceIdentifier();

      if ((!entry.isRemotePairing() || entry.isPairingPending()) && (!deviceId.equals(this.deviceId))
              && entry.dlnaDevice.canAcceptUpload()) {
        MediaSpec upItem = new MediaSpec();
        upItem.uri = deviceId;
        Iterator it = originalList.iterator();
        while (it.hasNext()) {
          MediaSpec originalItem = (MediaSpec) it.next();
          // Stops at the first match, so an id listed twice in the original list is still added to
          // selectedDeviceIds only once.
          if (originalItem.uri.equals(upItem.uri)) {
            upItem.isSelected = true;
            selectedDeviceIds.add(originalItem.uri);
            break;
          }
        }
        uploadItems.add(upItem);
      }
    }

  }

  // the onCreateView method. This is called to create the view for the
  // fragment
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = null;
    Bundle args = getArguments();
    // The arguments must be present, so the dialog is expected to be built through newInstance.
    this.deviceId = args.getString("deviceId16");
    DeviceSettings selectedDevice = DeviceHistory.getSelectedDevice();
    if (selectedDevice.isDlnaCapable() && selectedDevice.isPrivateMode()) {
      hasAccess = true;
    }
    // Both lists are created before loadDevices, which fills them, and before the adapter, which
    // reads uploadItems.
    selectedDeviceIds = new ArrayList<String>();
    view = inflater.inflate(R.layout.dialog_custom_double_button_add_upload_destination_device, container, false);
    uploadItems = new ArrayList<MediaSpec>();

    // AppUtils.castTo turns the stored Serializable back into the list of earlier choices.
    loadDevices((ArrayList<MediaSpec>) AppUtils.castTo(args.getSerializable("uploadDevice")));

    // Get a reference to the recyclerView and add the adapter
    this.recyclerView = (RecyclerView) view.findViewById(R.id.upload_device_list);
    // use a linear layout manager
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.hostActivity);
    recyclerView.setLayoutManager(mLayoutManager);
    deviceAdapter = new DeviceAdapter(getActivity());
    // Change animations are turned off right after this, so a row that is bound again after a tick
    // does not flash.
    recyclerView.setAdapter(deviceAdapter);
    ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

    sessionManager = DeviceSessionManager.getInstance();

    // The source device is named by its DLNA name when home-paired, else by its display name; the
    // adapter names each row the same way.
    DeviceSettings deviceSetting = DeviceHistory.findByDeviceId(deviceId);
    this.deviceName = deviceSetting.isHomePairing() ? deviceSetting.dlnaDevice.getDeviceName() : deviceSetting.getDisplayName();
    // Back and outside taps do not close the dialog; only the negative button dismisses it.
    this.setCancelable(false);
    messageMultiView = (TextView) view.findViewById(R.id.message_multi);
    messageMultiView.setText(getString(R.string.upload_smapho_photo_multi_start));

    messageView = (TextView) view.findViewById(R.id.message);
    messageView.setText(getString(R.string.upload_smapho_photo_start, deviceName));
    messageTopView = (TextView) view.findViewById(R.id.message_top);
    messageBottomView = (TextView) view.findViewById(R.id.message_bottom);
    // The single-device message and the top and bottom lines are hidden; only the multi-device
    // message stays visible.
    messageTopView.setVisibility(View.GONE);
    messageBottomView.setVisibility(View.GONE);
    messageView.setVisibility(View.GONE);
    positiveButton = (TextView) view.findViewById(R.id.positive);
    negativeButton = (TextView) view.findViewById(R.id.negative);
    marginView = (View) view.findViewById(R.id.margin);
    // startUpload reports the selection but does not dismiss the dialog itself.
    positiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startUpload();
      }
    });
    // The listener is told first, then the dialog is dismissed.
    negativeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          listener.onCancelled();
        }
        close();
      }
    });
    this.headerLayout = (FrameLayout) view.findViewById(R.id.header_layout);
    this.headerTitle = (TextView) view.findViewById(R.id.header_layout_title_text);
    this.headerTitle.setText(R.string.add_upload_destination_device);
    this.headerTitle.setTextColor(ContextCompat.getColor(this.hostActivity, R.color.black));
    this.headerLayout.setBackgroundColor(ContextCompat.getColor(this.hostActivity, R.color.white));

    return view;
  }

  private void close() {
    this.dismiss();
  }

  @Override
  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);
    Dialog dialog = getDialog();
    // Runs after the dialog exists, so its window can be stretched to fill the screen in both
    // directions.
    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.MATCH_PARENT;
    dialog.getWindow().setAttributes((WindowManager.LayoutParams) params);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // No title bar; the layout has its own header, which onCreateView colours and labels.
    this.setStyle(STYLE_NO_TITLE, R.style.Theme_SubMenuDialog);
  }

  // Once the upload button is clicked, this method is called. It collects a final list of upload items that have
  // state as selected and passes it to the listener.
  private void startUpload() {
    // Walk through the list of checkbox statuses and make up the array of selected devices, if any.
    ArrayList<MediaSpec> uploadItems = new ArrayList<MediaSpec>();
    // Builds fresh items rather than reusing uploadItems: one per ticked id, in tick order, each
    // labelled with the preparing-progress string. An empty selection still calls the listener,
    // with an empty list.
    for (int index = 0; index < selectedDeviceIds.size(); index++) {
      String selectedDeviceId = selectedDeviceIds.get(index);
      MediaSpec upItem = new MediaSpec();
      upItem.uri = selectedDeviceId;
      upItem.label = getString(R.string.upload_smapho_photo_multi_progress_prepare);
      uploadItems.add(upItem);
    }

    if (listener != null) {
      listener.onSelectionChanged(uploadItems);
    }
  }

  private void showErrorDialog(String message) {
    // Nothing is shown once the dialog has no activity or is detached.
    if (getActivity() == null) {
      return;
    }
    if (this.isDetached()) {
      return;
    }
    Bundle args = new Bundle();
    args.putSerializable(MessageDialogFragment.titleKey, null);
    args.putSerializable(MessageDialogFragment.messageKey, message);
    args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
    args.putInt(MessageDialogFragment.typeKey, 1);
    args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
    MessageDialogFragment fragment = new MessageDialogFragment();
    fragment.setArguments(args);
    fragment.setTargetFragment(this, 0);
    fragment.show(getFragmentManager(), DIALOG_TAG);
  }

  /**
   * Dismisses the dialog only when it carries the limit-error tag; other ids are ignored.
   */
  @Override
  public void onDialogButton(String dialogId, Dialog dialog, int which, Object data) {
    if (dialogId.equals(DIALOG_TAG)) {
      dialog.dismiss();
    }
  }

  /**
   * This class represents the adapter for a list of devices.
   */
  private class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;

    public DeviceAdapter(Context context) {
      this.inflater = LayoutInflater.from(context);
    }

    /**
     * The row count follows uploadItems, which does not change after loadDevices.
     */
    @Override
    public int getItemCount() {
      return uploadItems.size();
    }

    // Invoked by the layoutManager (RecyclerView.LayoutManager) to create new
    // views upon request from the recycler view.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
      View view = this.inflater.inflate(R.layout.upload_multiple_list_cell, parent, false);

      return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
      // The cast holds because onCreateViewHolder creates only DeviceViewHolder.
      final DeviceViewHolder dvh = (DeviceViewHolder) holder;
      final MediaSpec item = (MediaSpec) uploadItems.get(position);

      // A tap anywhere on the row is passed on as a checkbox click, which toggles the box and runs
      // the checked-change listener.
      dvh.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dvh.checkBox.performClick();
        }
      });

      DeviceSettings deviceSetting = DeviceHistory.findByDeviceId(item.uri);
      String deviceName = deviceSetting.isHomePairing() ? deviceSetting.dlnaDevice.getDeviceName() : deviceSetting.getDisplayName();
      dvh.nameText.setText(deviceName);
      // The listener is replaced before setChecked at the end, so the call made while binding
      // reaches this row's item and not the one the recycled holder showed before.
      dvh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (!isChecked) {
            // The loop breaks right after the removal, so the iterator is never advanced on the
            // changed list.
            Iterator<String> it = selectedDeviceIds.iterator();
            while (it.hasNext()) {
              String deviceId = it.next();
              if (item.uri.equals(deviceId)) {
                selectedDeviceIds.remove(deviceId);
                break;
              }
            }
            item.isSelected = false;
          } else if (!item.isSelected) {
            // Reached only for a new tick. With five ids already stored, the error is shown and
            // the box is unticked; that untick runs this listener again, finds nothing to remove,
            // and leaves isSelected false.
            if (selectedDeviceIds.size() >= maxSelection) {
              String msgStr = getString(R.string.error_selection_limit_upload_destination_device);
              showErrorDialog(msgStr);
              dvh.checkBox.setChecked(false);
              return;
            }
            item.isSelected = true;
            selectedDeviceIds.add(item.uri);
          }

        }
      });
      dvh.checkBox.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Nothing to do; state changes are handled by the checked-change listener.
        }
      });
      // Restores the stored tick on every bind; when it already matches the item's state, the
      // listener changes nothing.
      dvh.checkBox.setChecked(item.isSelected);
    }
  }

  private class DeviceViewHolder extends RecyclerView.ViewHolder {

    TextView nameText;
    TextView messageText;
    CheckBox checkBox;

    public DeviceViewHolder(View itemView) {
      super(itemView);
      nameText = (TextView) itemView.findViewById(R.id.deviceName);
      messageText = (TextView) itemView.findViewById(R.id.uploadMessage);
      checkBox = (CheckBox) itemView.findViewById(R.id.check_box);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // The activity reference is dropped on detach, and onAttach sets it again on the next attach.
    this.hostActivity = null;
  }

  @Override
  public void onStart() {
    super.onStart();

  }

  @Override
  public void onStop() {
    super.onStop();

  }
}
