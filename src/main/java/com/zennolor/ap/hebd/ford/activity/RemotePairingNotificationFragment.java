/*
 * Popup with two buttons that forward to the hosting activity: close calls onPopupDismissed and
 * the device setting button calls requestPairing. Each call happens only when the activity
 * implements RemotePairingListener; otherwise the taps do nothing. The listener is picked up in
 * onAttach, and onDetach and onStop add nothing beyond their superclass calls.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;

public class RemotePairingNotificationFragment extends BaseFragment
{
    private TextView closeButton;
    private TextView deviceSettingButton;

    private RemotePairingListener listener = null;

    public interface RemotePairingListener
    {
        void onPopupDismissed();
        void requestPairing();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof RemotePairingListener)
        {
            listener = (RemotePairingListener)activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing container with false resolves the root's layout params without attaching it; the
        // fragment manager attaches the view.
        View root = inflater.inflate(R.layout.fragment_remote_pairing_notification, container, false);

        closeButton = root.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no listener the popup stays open, because this fragment never removes
                // itself.
                if (listener != null)
                {
                    listener.onPopupDismissed();
                }
            }
        });

        deviceSettingButton = root.findViewById(R.id.device_setting_button);
        deviceSettingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.requestPairing();
                }
            }
        });

        return root;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
