/*
 * Hosts the TV guide tab. onCreateView uses the selected device and app state to choose between
 * embedding an EpgFragment child in epg_container and showing one of three message screens:
 * unsupported function, offline, or usage exceeded. The viewCreated, isSupported and epgAttached
 * flags set there steer setUserVisibleHint. That method either toggles the EPG child's refresh or
 * resumes and cancels this fragment's own polling as the tab shows and hides. cancelPolling,
 * onLeave, enableEpgChild and onResumeFragment forward to the EPG child whenever one is found in
 * the container.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.dokodemodiga.R;

public class TvGuideFragment extends BaseFragment {
    /**
     * True only when a device is selected and that device is not remote paired.
     */
    boolean isSupported = false;
    /**
     * The selected device's usable flag. When it is false, the exceed message is shown instead of
     * the guide.
     */
    boolean epgAttached = false;
    private FrameLayout unsupportedLayout = null;
    private LinearLayout unsupportedContainer = null;
    private ImageView unsupportedImage = null;
    private TextView unsupportedMessage = null;
    private TextView attractivenessText = null;
    private TextView homeCloudText = null;
    private TextView detailText = null;
    /**
     * True between onCreateView and onDestroyView. setUserVisibleHint acts on visibility only
     * while it is set.
     */
    private boolean viewCreated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv_guide_top, null);
        // When the last footer function is not 0, the bare top layout is returned with no child
        // and no flags set. onStart returns early on the same check.
        if (AppPreferences.getLastFooterFunction() != 0) {
            return view;
        }

        DeviceSettings device = DeviceHistory.getSelectedDevice();
        isSupported = false;
        // A missing device leaves isSupported false, so the later branches that use device run
        // only when a device exists.
        if (device != null) {
            if (device.isRemotePairing())
                isSupported = false;
            else
                isSupported = true;
        }

        if (!isSupported) {
            View unsupportedView = inflater.inflate(R.layout.layout_main_unsupport_message, null);
            initUnsupportedViews(unsupportedView);
            viewCreated = true;
            // The unsupported screen runs this fragment's own polling under the TV guide title, in
            // silent mode. Polling is scheduled now only if the tab is already visible; otherwise
            // setUserVisibleHint resumes it later.
            startSecondaryPolling(getString(R.string.function_title_tv_guide));
            setSilentMode(true);
            if (getUserVisibleHint()) {
                schedulePolling();
            }
            return unsupportedView;
        }

        // Checked after support, so an unsupported device shows the unsupported screen even while
        // the app is paused.
        if (ForDigaApplication.getInstance().isPaused()) {
            View unsupportedView = inflater.inflate(R.layout.layout_main_unsupport_message, null);
            showOfflineMessage(unsupportedView);
            viewCreated = true;
            return unsupportedView;
        }

        epgAttached = device.isUsable();
        if (!epgAttached) {
            View unsupportedView = inflater.inflate(R.layout.layout_main_unsupport_message, null);
            showExceedMessage(unsupportedView);
            viewCreated = true;
            return unsupportedView;
        }

        // The EPG child is created for the device's identifier and placed in epg_container, where
        // every forwarding method looks it up.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.epg_container, EpgFragment.newInstance(device.getDeviceIdentifier()));
        transaction.commit();

        viewCreated = true;
        return view;
    }

    /**
     * Fills the unsupported screen: shows the icon, hides the plain message, sets the explanation
     * texts, and makes the detail link open the support URL with ACTION_VIEW.
     */
    private void initUnsupportedViews(View view) {
        unsupportedLayout = (FrameLayout) view.findViewById(R.id.unsupported_function);
        unsupportedImage = (ImageView) view.findViewById(R.id.unsupported_function_image);
        unsupportedImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icn_appeal_tv, null));
        unsupportedImage.setVisibility(View.VISIBLE);
        unsupportedMessage = (TextView) view.findViewById(R.id.unsupported_function_message);
        unsupportedMessage.setVisibility(View.GONE);

        unsupportedContainer = (LinearLayout) view.findViewById(R.id.unsupported_function_layout);
        unsupportedContainer.setVisibility(View.VISIBLE);

        attractivenessText = (TextView) view.findViewById(R.id.function_attractiveness);
        attractivenessText.setText(getText(R.string.function_unsupported_message_tv));
        homeCloudText = (TextView) view.findViewById(R.id.if_home_cloud_diga);
        homeCloudText.setText(getText(R.string.if_home_cloud_diga_rokuga));
        detailText = (TextView) view.findViewById(R.id.detail);
        detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(UrlConstants.getDiga6SupportUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);
            }
        });

        unsupportedLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Reuses the unsupported layout with only an HTML message, the same way showOfflineMessage
     * does.
     */
    private void showExceedMessage(View view) {
        unsupportedLayout = (FrameLayout) view.findViewById(R.id.unsupported_function);
        unsupportedMessage = (TextView) view.findViewById(R.id.unsupported_function_message);
        setHtmlText(unsupportedMessage, R.string.function_exceed_message);
        unsupportedLayout.setVisibility(View.VISIBLE);
    }

    private void showOfflineMessage(View view) {
        unsupportedLayout = (FrameLayout) view.findViewById(R.id.unsupported_function);
        unsupportedMessage = (TextView) view.findViewById(R.id.unsupported_function_message);
        setHtmlText(unsupportedMessage, R.string.function_unsupported_message_offline);
        unsupportedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the EPG child to reload with the flag true. Does nothing when the fragment has no
     * activity or no EpgFragment is in the container.
     */
    public void enableEpgChild() {
        if (getActivity() == null)
            return;

        FragmentManager manager = getChildFragmentManager();
        if (manager == null)
            return;

        Fragment fragment = manager.findFragmentById(R.id.epg_container);
        if (fragment != null) {
            if (fragment instanceof EpgFragment)
                ((EpgFragment) fragment).reloadData(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Resets the polling state once the fragment leaves its activity.
        resetPolling();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (AppPreferences.getLastFooterFunction() != 0) {
            return;
        }

        if (getUserVisibleHint()) {
            applyMainScreenElements();
        }
    }

    /**
     * Acts only when hosted by MainActivity. It shows device select, cast and submenu, and hides
     * the back key, title, search and crawling elements.
     */
    private void applyMainScreenElements() {
        if (getActivity() instanceof MainActivity) {
            listener.setElementVisible(ViewElement.VIEW_MAIN_BACKKEY_ELEMENT, false);
            listener.setElementVisible(ViewElement.VIEW_MAIN_TITLE_ELEMENT, false);
            listener.setElementVisible(ViewElement.VIEW_MAIN_DEVICESELECT_ELEMENT, true);
            listener.setElementVisible(ViewElement.VIEW_MAIN_SEARCH_ELEMENT, false);
            listener.setElementVisible(ViewElement.VIEW_MAIN_CRAWLING_ELEMENT, false);
            listener.setElementVisible(ViewElement.VIEW_MAIN_CAST_ELEMENT, true);
            listener.setElementVisible(ViewElement.VIEW_MAIN_SUBMENU_ELEMENT, true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        // When the fragment becomes visible before its view exists, MainActivity gets
        // refreshTabs after 100 ms. super is not called, so the hint is not recorded in this
        // case.
        if (isVisibleToUser && !viewCreated) {
            final Activity activity = getActivity();
            if (activity instanceof MainActivity) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            if (isDetached()) {
                                return;
                            }
                            ((MainActivity) activity).refreshTabs();
                        }
                    }
                }, 100);
                return;
            }
        }

        super.setUserVisibleHint(isVisibleToUser);

        // Each time the tab becomes visible with a view, the header elements are reset, onLeave
        // runs for this fragment and its EPG child, and the child is told settings may have
        // changed.
        if (isVisibleToUser && viewCreated) {
            applyMainScreenElements();
            onLeave();
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.epg_container);
            if (fragment != null) {
                if (fragment instanceof EpgFragment)
                    ((EpgFragment) fragment).onSettingsChanged();
            }
        }

        // On the guide screen the child's refresh follows visibility. On any message screen, this
        // fragment's own polling is resumed or cancelled instead.
        if (viewCreated) {
            /* show or hide our underlying EPG fragment */
            if (isSupported && epgAttached) {
                EpgFragment epgFragment = (EpgFragment) getChildFragmentManager().findFragmentById(R.id.epg_container);
                epgFragment.toggleRefresh(isVisibleToUser);
            } else {
                if (isVisibleToUser)
                    resumePolling();
                else
                    cancelPolling();
            }
        }
    }

    /**
     * Cancels this fragment's polling first, then the EPG child's if one is in the container.
     */
    @Override
    public void cancelPolling() {
        super.cancelPolling();

        if (getActivity() == null)
            return;

        FragmentManager manager = getChildFragmentManager();
        if (manager == null)
            return;

        Fragment fragment = manager.findFragmentById(R.id.epg_container);
        if (fragment != null) {
            if (fragment instanceof EpgFragment)
                ((EpgFragment) fragment).cancelPolling();
        }
    }

    /**
     * Runs this fragment's onLeave first, then the EPG child's if one is in the container.
     */
    @Override
    public void onLeave() {
        super.onLeave();

        if (getActivity() == null)
            return;

        FragmentManager manager = getChildFragmentManager();
        if (manager == null)
            return;

        Fragment fragment = manager.findFragmentById(R.id.epg_container);
        if (fragment != null) {
            if (fragment instanceof EpgFragment)
                ((EpgFragment) fragment).onLeave();
        }
    }

    /**
     * Asks the EPG child to report its current state. Has no effect when the container holds no
     * EpgFragment.
     */
    @Override public void onResumeFragment() {
        BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.epg_container);
        if (fragment != null) {
            if (fragment instanceof EpgFragment)
                ((EpgFragment) fragment).reportCurrentState();
        }
    }

    @Override
    public void goBack() {

    }
}
