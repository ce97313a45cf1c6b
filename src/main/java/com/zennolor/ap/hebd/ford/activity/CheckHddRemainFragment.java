/*
 * Lists the remaining recording capacity of each paired recorder. onCreateView takes the devices
 * from DeviceHistory that are home-paired and usable and puts them into two parallel lists,
 * devices and deviceIds. It then requests capacity one device at a time: each callback of
 * loadDeviceRemain builds a row for devices.get(currentIndex), posts it to the adapter on the main
 * thread, advances currentIndex and sends the next request. After the last device the chain hides
 * the progress bar and shows the empty text if no row was added. Members whose label does not
 * start with the premium string also get a button that opens a product page. An activity that
 * implements Listener receives back navigation and each row's record-list button.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ContentInfo;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.auth.DevicePrefs;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Display HDD remain information
 */
public class CheckHddRemainFragment extends BaseFragment {

    private TextView hddSettingDescription;
    private TextView showPremiumButton;
    private RecyclerView deviceRecyclerList;
    private DeviceAdapter adapter;
    private TextView noDeviceText;
    private RelativeLayout premiumMemberLayout;
    private TextView premiumMemberText;
    private ImageView backButtonImage;

    private int groupHeight;
    private FrameLayout progressBar;

    private RequestManager hddManager;
    /**
     * Index of the device whose request is in flight. It is read by both onCreateView and the
     * callback chain, and it picks the same device in devices and deviceIds.
     */
    private int currentIndex;
    private Listener listener = null;
    private final String internalHddCode = "0";
    private final String usbHddCode = "1";
    /**
     * devices and deviceIds are filled together, so equal indices refer to the same device.
     */
    private ArrayList<DeviceSettings> devices = new ArrayList<>();
    private ArrayList<String> deviceIds = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement Listener, listener stays null and the back button
        // does nothing.
        if (activity != null && activity instanceof Listener) {
            listener = (Listener) activity;
        }
        hddManager = RequestManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_check_hdd_remain, container, false);

        // Reads container, so the fragment must be added with a parent view.
        groupHeight = container.getHeight();

        backButtonImage = (ImageView) v.findViewById(R.id.back_button_img);
        backButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    hddManager.cancelHistoryTask();
                    listener.onNavigateBack();
                }
            }
        });

        noDeviceText = (TextView) v.findViewById(R.id.no_device);
        progressBar = (FrameLayout) v.findViewById(R.id.progressBar);

        // Reading user type from preference
        premiumMemberLayout = (RelativeLayout) v.findViewById(R.id.induction_premium_member_layout);
        premiumMemberText = (TextView) v.findViewById(R.id.induction_premium_member_text);
        hddSettingDescription = (TextView) v.findViewById(R.id.hdd_setting_description);
        showPremiumButton = (Button) v.findViewById(R.id.show_premium_description);
        // The member code is matched by position: idArray[i] pairs with labelArray[i]. If no code
        // matches, label stays "".
        String userType = AppPreferences.getMemberKbn();
        String[] idArray = getResources().getStringArray(R.array.member_kbn_value);
        String[] labelArray = getResources().getStringArray(R.array.member_kbn_label);
        String label = "";
        for (int i = 0; i < idArray.length; i++) {
            if (userType.equals(idArray[i])) {
                label = labelArray[i];
                break;
            }
        }

        /* member type is premium */
        if (label.startsWith(getString(R.string.premium_member))) {
            hidePremiumMemberView();
        } else {
            premiumMemberText.setVisibility(View.VISIBLE);
            showPremiumButton.setVisibility(View.VISIBLE);
            showPremiumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Opens the product URL in whichever app handles ACTION_VIEW.
                    Uri uri = Uri.parse(UrlConstants.getDimoraProductUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getActivity().startActivity(intent);
                }
            });
        }

        deviceRecyclerList = (RecyclerView) v.findViewById(R.id.device_recycler_list);
        adapter = new DeviceAdapter();
        deviceRecyclerList.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        deviceRecyclerList.setLayoutManager(layoutManager);

        List<DeviceSettings> historyList = DeviceHistory.getHistoryList();

        /* collect the home-paired devices that are usable */
        for (int i = 0; i < historyList.size(); i++) {
            // Only devices that are both home-paired and usable are queried.
            if (historyList.get(i).isHomePairing() && historyList.get(i).isUsable()) {
                devices.add(historyList.get(i));
                deviceIds.add(historyList.get(i).dlnaDevice.getDeviceId());
            }
        }

        // Only the first device is requested here; each later request is sent from the previous
        // one's callback.
        if (deviceIds.size() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            String hmpMode = null;
            // The mode is looked up by the device identifier and may be null. It is passed to the
            // request and shown in that device's row.
            if (devices.get(currentIndex) != null) {
                hmpMode = DevicePrefs.getInstance().getHddPushRecMode(devices.get(currentIndex).getDeviceIdentifier());
            }
            loadDeviceRemain(deviceIds.get(currentIndex), hmpMode);


        } else {
            noDeviceText.setVisibility(View.VISIBLE);
        }

        // Polling starts with the view, is cancelled in onStop and reset in onDetach.
        startPolling(getClass().getSimpleName());
        schedulePolling();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        resetPolling();

    }

    @Override
    public void onStop() {
        super.onStop();
        cancelPolling();
    }


    /**
     * Items are held as Object, but only DeviceRemainInfo entries are added, and onBindViewHolder
     * skips anything else.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private ArrayList<Object> items;

        public DeviceAdapter() {
            items = new ArrayList<>();
        }

        private void addItem(DeviceRemainInfo data) {
            items.add(data);
        }

        private boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.device_hdd_remain_list_cell, parent, false);

            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder viewHolder, int position) {
            final DeviceViewHolder deviceViewHolder = (DeviceViewHolder) viewHolder;
            Object object = items.get(position);
            if (!(object instanceof DeviceRemainInfo)) {
                return;
            }
            final DeviceRemainInfo info = (DeviceRemainInfo) object;
            deviceViewHolder.deviceNameText.setText(String.format(getString(R.string.rec_devicename), info.deviceName));
            String remainTime;
            // Entries named "0" fill the internal HDD line and entries named "1" fill the USB HDD
            // line. Other names are ignored. Both lines show hmpMode, the mode the request was
            // made with.
            deviceViewHolder.hddRemainText.setVisibility(View.GONE);
            deviceViewHolder.usbHddRemainText.setVisibility(View.GONE);
            // If several entries share a name, the last one's text stays on that line.
            for (ContentInfo remain : info.remainList) {
                if (internalHddCode.equals(remain.name)) {
                    remainTime = String.format(getString(R.string.hdd_remain_text), remain.description, info.hmpMode);
                    deviceViewHolder.hddRemainText.setText(remainTime);
                    deviceViewHolder.hddRemainText.setVisibility(View.VISIBLE);
                } else if (usbHddCode.equals(remain.name)) {
                    remainTime = String.format(getString(R.string.usbhdd_remain_text), remain.description, info.hmpMode);
                    deviceViewHolder.usbHddRemainText.setText(remainTime);
                    deviceViewHolder.usbHddRemainText.setVisibility(View.VISIBLE);
                }
            }
            // Character positions 0 to 7 of the first entry's imageUrl are formatted as the update
            // date and 8 to 11 as the time, so that string needs at least twelve characters.
            if (!info.remainList.isEmpty()) {
                String updateDate = AppUtils.formatDateSlashed(info.remainList.get(0).imageUrl.substring(0, 8));
                String updateTime = AppUtils.formatTimeHhmm(info.remainList.get(0).imageUrl.substring(8, 12));
                String updateTimeString = String.format(getString(R.string.lastupdate_time_text), updateDate + " " + updateTime);
                deviceViewHolder.updateDateText.setText(updateTimeString);
                // Rows are added only when their remain list is non-empty, so every bound row gets
                // this click handler.
                deviceViewHolder.recordListButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.confirmThenRun(info.deviceId);
                    }
                });
            }

        }

    }

    public interface Listener {
        void confirmThenRun(String deviceId);

        void onNavigateBack();
    }

    public class DeviceViewHolder extends ItemViewHolder {
        TextView deviceNameText;
        TextView hddRemainText;
        TextView usbHddRemainText;
        TextView updateDateText;
        Button recordListButton;
        View rootView;

        public DeviceViewHolder(View view) {
            super(view);
            rootView = view;

            deviceNameText = (TextView) view.findViewById(R.id.device_name_text);
            hddRemainText = (TextView) view.findViewById(R.id.hdd_remain_text);
            usbHddRemainText = (TextView) view.findViewById(R.id.usb_hdd_remain_text);
            updateDateText = (TextView) view.findViewById(R.id.update_date_text);
            recordListButton = (Button) view.findViewById(R.id.record_list_button);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * hmpMode is set from the hmp mode in loadDeviceRemain, not from the response.
     */
    private class DeviceRemainInfo {
        public String deviceId;
        public String deviceName;
        public String hmpMode;
        public ArrayList<ContentInfo> remainList;
    }

    /**
     * Redraws the whole list after each added device.
     */
    private void addDevice(DeviceRemainInfo info) {
        adapter.addItem(info);
        adapter.notifyDataSetChanged();
    }


    /**
     * Run a task on the UI thread
     */
    private void runOnUiThread(Runnable r) {
        // Posts to the main looper, because request callbacks may run on another thread. Posts run
        // in order, so a device's row is added before the final empty check that follows it.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(r);
    }


    /**
     * Fetch HDD remain info of each device
     */
    private void loadDeviceRemain(final String hmpId, final String hmpMode) {
        // The reply is stored under devices.get(currentIndex), not looked up by hmpId, so
        // currentIndex must still point at the requested device when the callback runs.
        hddManager.requestDiskRemain(new RequestManager.ListCallback() {
            @Override
            public void onLoaded(int status, String resultStatus, String recMode, ArrayList<ContentInfo> results) {
                // On status 1 the device gets a row if it has entries. Status 3 ends the chain
                // without advancing or hiding the progress bar. Any other status skips the device
                // and moves on.
                if (status == 1) {
                    final DeviceSettings currentDevice = devices.get(currentIndex);
                    final DeviceRemainInfo info = new DeviceRemainInfo();
                    info.deviceId = currentDevice.dlnaDevice.getDeviceId();
                    info.deviceName = currentDevice.dlnaDevice.getDeviceName();
                    info.hmpMode = hmpMode;
                    info.remainList = results;
                    if (!info.remainList.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDevice(info);
                            }
                        });
                    }
                } else if (status == 3) {
                    return;
                }
                currentIndex++;
                // With two devices, the first reply moves the index to 1 and requests
                // deviceIds[1]; the second moves it to 2, which equals the size, so the chain
                // finishes.
                if (currentIndex == devices.size()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            if (adapter.isEmpty()) {
                                noDeviceText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    return;
                }
                String nextHmpMode = null;
                if (devices.get(currentIndex) != null) {
                    nextHmpMode = DevicePrefs.getInstance().getHddPushRecMode(devices.get(currentIndex).getDeviceIdentifier());
                }
                loadDeviceRemain(deviceIds.get(currentIndex), nextHmpMode);
            }
        }, hmpId, hmpMode);
    }

    private void hidePremiumMemberView() {
        // Shrinks the text to one pixel high while invisible, and the premium button is removed
        // from layout.
        premiumMemberText.getLayoutParams().height = 1;
        premiumMemberText.setVisibility(View.INVISIBLE);
        showPremiumButton.setVisibility(View.GONE);
    }

}
