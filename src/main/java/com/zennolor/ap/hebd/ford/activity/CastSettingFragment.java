/*
 * Shows a settings list of remembered devices that can act as renderers and lets the user pick
 * one. onCreateView builds an empty list and a RecyclerView adapter that shares that same list
 * object. onStart fills the list from the device history and refreshes the adapter, and switches
 * the host header to the cast title with a back key and no footer. onStop puts back the settings
 * title and footer and hides the back key. Tapping a renderer row records it through DeviceHistory
 * and rebinds every row so the check mark follows the chosen device.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class CastSettingFragment extends BaseFragment {
  /**
   * Kept from onAttach(Activity) so the adapter can inflate cells and the list can get its layout
   * manager.
   */
  private Activity hostActivity = null; // reference for parent activity
  private ArrayList<DeviceSettings> renderers; // list of avail rend devices

  /**
   * Read from the container in onCreateView; it is the x offset the slide animations start from or
   * end at.
   */
  private int screenWidth = 0; // container width for slide animation

  private TextView deviceLabel;

  private RecyclerView recyclerView = null; // recycler view for list
  private RendererAdapter adapter = null; // adapter that populates list

  public CastSettingFragment() {
    super();
  }

  /**
   * Refills the shared list in place rather than replacing it, because the adapter holds this same
   * list object; a new list here would leave the adapter showing the old one. A device is kept
   * only if it is home-paired and its DLNA device offers the MC_DMRS service, and an empty history
   * leaves the list empty.
   */
  private void loadRenderers() {
    renderers.clear();

    // Get Device history list
    ArrayList<DeviceSettings> deviceList = DeviceHistory.getHistoryList();

    // Filter only home-paired devices that support MC_DMRS
    if (deviceList.size() > 0) {
      for (int i = 0; i < deviceList.size(); i++) {
        DeviceSettings device = deviceList.get(i);
        if (device.isHomePairing() && device.dlnaDevice.hasService("MC_DMRS")) {
          renderers.add(deviceList.get(i));
        }
      }
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The base call runs first, then the activity is stored for later inflation and layout.
    hostActivity = activity;
  }

  @Override
  public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

    // Only an opening transition that brings this page in and a closing one that takes it out are
    // animated, each as a 200 ms slide of the view's x between the container width and 0; with a
    // width of 1080 the page enters from x=1080 to 0 and leaves from 0 to 1080. Every other
    // combination falls back to the default animator.
    if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
      if (enter) {
        // if entering setting page, then slide in
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(getView(), "x", screenWidth, 0);
        slideIn.setDuration(200);
        return slideIn;
      } else {
        return super.onCreateAnimator(transit, enter, nextAnim);
      }
    } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
      if (!enter) {
        // if exiting from setting page, then slide off
        ObjectAnimator slideOff = ObjectAnimator.ofFloat(getView(), "x", 0, (float) screenWidth);
        slideOff.setDuration(200);
        return slideOff;
      } else {
        return super.onCreateAnimator(transit, enter, nextAnim);
      }
    } else {
      return super.onCreateAnimator(transit, enter, nextAnim);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // Inflate the layout for this fragment
    View v = inflater.inflate(R.layout.fragment_cast_setting, container, false);

    screenWidth = container.getWidth(); // container width for slide anim

    deviceLabel = (TextView) v.findViewById(R.id.renderer_device);

    // Created before the adapter so both refer to the one list that loadRenderers later refills.
    renderers = new ArrayList<DeviceSettings>(); // define the list

    // configure recycler view element
    recyclerView = (RecyclerView) v.findViewById(R.id.renderer_device_list);
    adapter = new RendererAdapter(renderers); // renderer cells adapter
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(hostActivity);
    recyclerView.setLayoutManager(mLayoutManager);
    recyclerView.setAdapter(adapter);

    return v;
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onStart() {
    super.onStart();

    showTitle(getString(R.string.cast_title));
    hideFooter();
    showBackKey();
    // Runs after onCreateView has created the list; notifyDataSetChanged then redraws every row,
    // including the trailing information cell.
    loadRenderers();
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Reverses the header and footer changes made in onStart.
    showTitle(getString(R.string.function_title_setting));
    showFooter();
    hideBackKey();
  }

  private class RendererAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * List of renderers
     */
    private ArrayList<DeviceSettings> items;

    /**
     * Constructor class for adapter using list
     * 
     * @param newItems list of renderers
     */
    public RendererAdapter(ArrayList<DeviceSettings> newItems) {

      items = newItems;

    }

    @Override
    public int getItemCount() {
      // One cell past the renderers holds the information text: with 2 renderers the count is 3,
      // positions 0 and 1 are renderer cells (type 1) and position 2 is the text cell (type 2);
      // with none the count is 1 and only the text cell shows.
      return items.size() + 1; // +1 for imformation cell
    }

    @Override
    public int getItemViewType(int position) {
      if (position < items.size()) { // renderer cell
        return 1;
      } else if (position == items.size()) { // extra text cell
        return 2;
      } else {
        return -1;
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      LayoutInflater inflater = LayoutInflater.from(hostActivity);
      switch (viewType) {
        case 1:
          return new SelectCellHolder(
              inflater.inflate(R.layout.select_string_cell, parent, false));
        case 2:
          return new TextCellHolder(inflater.inflate(R.layout.recycler_text_cell, parent, false));
        default:
          // getItemViewType returns a type other than 1 or 2 only for positions past getItemCount,
          // so this branch is not reached for shown positions.
          return null;
      }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      int viewType = getItemViewType(position); // view type for holder


      switch (viewType) {
        case 1: // view holder of renderer cells
          SelectCellHolder vh = (SelectCellHolder) holder;

          // The check mark is shown only when some renderer is selected and its device id equals
          // this row's device id.
          DeviceSettings select = DeviceHistory.getRendererDevice();
          final DeviceSettings deviceSettings = items.get(position);

          // show check mark when cell is selected as renderer device
          vh.checkIcon
              .setVisibility(select != null && select.dlnaDevice.getDeviceId().equals(deviceSettings.dlnaDevice.getDeviceId()) ? View.VISIBLE : View.GONE);

          // set onCLick Listener, for selecting devices
          vh.cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              DeviceHistory.selectRenderer(deviceSettings);
              // Rebinding the whole list moves the check mark: the newly selected row gets it and
              // the row selected before loses it.
              adapter.notifyDataSetChanged();
            }
          });

          vh.nameText.setText(deviceSettings.getDisplayName());

          break;
        case 2:
          TextCellHolder textHolder = (TextCellHolder) holder;
          // Binding the text cell also sets the separate deviceLabel: it is visible with the
          // renderer description when any renderer exists, and invisible with the no-renderer text
          // otherwise.
          if (items.size() > 0) {
            textHolder.textView.setText(R.string.renderer_description);
            deviceLabel.setVisibility(View.VISIBLE);
          } else {
            textHolder.textView.setText(R.string.no_renderer_description);
            deviceLabel.setVisibility(View.INVISIBLE);
          }
          break;
        default:
          break;
      }

    }

  }

  /**
   * Class for renderer cell Holder.
   */
  private class SelectCellHolder extends RecyclerView.ViewHolder {
    View cellView;
    TextView nameText;
    ImageView checkIcon;

    SelectCellHolder(View view) {
      super(view);
      this.cellView = view;
      this.nameText = (TextView) view.findViewById(R.id.select_str);
      this.checkIcon = (ImageView) view.findViewById(R.id.select_check);
    }

  }

  /**
   * class for recyclerview information cell.
   */
  private class TextCellHolder extends RecyclerView.ViewHolder {
    View cellView;
    TextView textView;

    TextCellHolder(View view) {
      super(view);
      this.cellView = view;
      this.textView = (TextView) view.findViewById(R.id.textview);
    }
  }

}
