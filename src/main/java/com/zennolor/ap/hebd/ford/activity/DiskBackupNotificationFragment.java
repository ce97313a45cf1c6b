/*
 * Shows a disk-backup notification as a full-screen popup. setNotification stores the type,
 * parameter and detail URL, and turns a device name into a device identifier from DeviceHistory.
 * onCreateView then picks a message from the type, shows the device name, and wires a close button
 * that asks the host activity to dismiss the popup and a detail button that opens the URL. Polling
 * inherited from BaseFragment starts when the view is created, is cancelled on stop and is reset
 * on detach. setNotification must run before the view is created, because onCreateView reads the
 * stored values once.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class DiskBackupNotificationFragment extends BaseFragment {
	public interface NotificationListener {
	    void dismissFullScreenPopupFragment();
	}

	private NotificationListener listener = null;
	private int containerHeight;

	private TextView deviceNameView;
	private TextView messageView;

	private String notificationType = null;
	private String deviceIdentifier = null;
	private String notificationParam = null;
	private String detailUrl = null;

	private TextView closeButton;
	private TextView detailButton;
	/**
	 * Filled into the message for notification type "11".
	 */
	private final int maxRetentionDays = 200;


    /**
     * Returns the identifier of the first history entry whose sanitized name equals deviceId, or
     * null when none matches or the list is empty.
     */
    private String findDeviceIdentifier(String deviceId) {
    	ArrayList<DeviceSettings> historyList = DeviceHistory.getHistoryList();
    	for(int i = 0; i < historyList.size(); ++i) {
    		if(historyList.get(i).getSanitizedName().equals(deviceId)) {
    			return historyList.get(i).getDeviceIdentifier();
    		}
    	}
    	return null;
    }

    public void setNotification(String type, String deviceId, String param, String url) {
		notificationType = type;

		deviceIdentifier = findDeviceIdentifier(deviceId);

		notificationParam = param;

		detailUrl = url;
    }

    @Override
    public void onAttach(Activity activity) {
       super.onAttach(activity);

        // The listener is set only when the host activity implements NotificationListener;
        // otherwise the close button does nothing.
        if (activity instanceof NotificationListener) {
   	     listener = (NotificationListener) activity;
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_disk_backup_notification, container, false);

	    containerHeight = container.getHeight();

	    closeButton = (TextView)view.findViewById(R.id.close_button);
	    closeButton.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	if(listener != null) {
	        		listener.dismissFullScreenPopupFragment();
	        	}
	        }
	    });

	    detailButton = (TextView)view.findViewById(R.id.detail_button);
	    detailButton.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// With no URL the tap is ignored; otherwise ACTION_VIEW lets the system choose an
	        	// app to open the URI.
	        	if(detailUrl != null) {
		    		Uri uri = Uri.parse(detailUrl);
		    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    		getActivity().startActivity(intent);
	        	}
	        }
	    });

	    messageView = (TextView)view.findViewById(R.id.notification_message);
	    // Each known type selects its own description, and type "8" also fills in
	    // notificationParam. Any other type, null included, leaves the layout's default text.
	    if ( "8".equals(notificationType)) {
	    	messageView.setText(getString(R.string.disk_backup_notification_description_1, notificationParam));
	    }
	    else if ( "9".equals(notificationType)) {
	    	messageView.setText(getString(R.string.disk_backup_notification_description_2));
	    }
	    else if ( "10".equals(notificationType)) {
	    	messageView.setText(getString(R.string.disk_backup_notification_description_3));
	    }
	    else if ( "11".equals(notificationType)) {
	    	messageView.setText(getString(R.string.disk_backup_notification_description_4, maxRetentionDays));
	    }
	    else if ( "13".equals(notificationType)) {
	    	messageView.setText(getString(R.string.disk_backup_notification_description_5));
	    }

	    deviceNameView = (TextView)view.findViewById(R.id.device_name);
	    // The device name is filled in only when setNotification found a matching history entry.
	    if(deviceIdentifier != null) {
	    	// Looks up the identifier found in setNotification again.
	    	DeviceSettings device = DeviceHistory.findByDeviceId(deviceIdentifier);
			String deviceName = device.dlnaDevice.getName();
			deviceNameView.setText(getString(R.string.auto_reserve_setting_device_name, deviceName));
	    }

	    startPolling(getClass().getSimpleName());
	    schedulePolling();
	    return view;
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

}
