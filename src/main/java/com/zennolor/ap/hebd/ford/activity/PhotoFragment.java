/*
 * Hosts the photo feature as a page of MainActivity: a pager with a list tab and, for home-paired
 * devices, an album tab. onCreateView picks the tabbed view, a connecting view, an offline message
 * or an unsupported-function message from the selected device's pairing and search flags and the
 * application's paused state. onStart registers connectionListener with DeviceSessionManager and
 * onStop removes it; the listener's view work is posted to the main looper, where it builds the
 * tabs or shows the caution and error dialogs. Actions, page changes and polling calls are
 * forwarded to the child fragment the pager currently shows, cast by tab index 0 or 1. The chosen
 * tab index is stored in AppPreferences, and setupTabs, syncCurrentTab and setUserVisibleHint read
 * it back.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.EntryDetails;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.DialogFragmentBase;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class PhotoFragment extends TabBaseFragment implements MessageDialogFragment.ButtonClickListener {

    /**
     * Static, so every instance shows its error dialogs under this same tag and matches it in
     * onDialogButton.
     */
    private static String dialogTag = "ERROR";

    /**
     * Read once when the fragment is constructed; only the status-3 branch of connectionListener
     * reads DeviceHistory again, so every other method sees the device as it was at construction
     * until then.
     */
    private DeviceSettings selectedDevice = DeviceHistory.getSelectedDevice();

    /**
     * The views from here to detailLink belong to the inflated unsupported-message layout and are
     * filled by setupUnsupportedPhoto or setupOfflineView.
     */
    private FrameLayout unsupportedFrame = null;
    private LinearLayout unsupportedLayout = null;
    /**
     * Set only in the branch of onCreateView for a remote-paired device without a device;
     * setupTabs hides it once the tabs exist.
     */
    private View connectingView = null;
    private ImageView unsupportedImage = null;
    private TextView unsupportedMessage = null;
    private TextView attractivenessText = null;
    private TextView cloudDigaText = null;
    private TextView detailLink = null;

    /**
     * Set on each return from onCreateView that gets past the footer-function check, and cleared
     * in onDestroyView. setUserVisibleHint uses it to choose between forwarding visibility to a
     * child fragment and handling polling and refresh itself.
     */
    private boolean viewCreated = false;

    /**
     * Last status given to connectionListener. It starts at 4, so the caution check in
     * setUserVisibleHint, which needs status 3, stays off until a status-3 callback arrives.
     */
    private int connectionStatus = 4;

    /**
     * Passed to MainActivity.requestConfirm from tab touches and pager drags. Both paths re-enable
     * swiping; only the tab indexes 0 and 1 are handled, and any other index changes nothing.
     */
    MainActivity.ActionCallback tabSwitchListener = new MainActivity.ActionCallback() {
        @Override
        public void onConfirm() {
            // Confirmed: the host moves to the other of the two tabs, for example from 0 to 1.
            pager.setSwipeable(true);
            int idx = tabHost.getCurrentTab();
            if (idx == 0) {
                tabHost.setCurrentTab(1);
            } else if (idx == 1) {
                tabHost.setCurrentTab(0);
            }
        }

        @Override
        public void onCancel() {
            // Cancelled: the other tab is selected and then the original one again, so the host
            // ends on the tab it showed before.
            pager.setSwipeable(true);
            int idx = tabHost.getCurrentTab();
            if (idx == 0) {
                tabHost.setCurrentTab(1);
                tabHost.setCurrentTab(0);
            } else if (idx == 1) {
                tabHost.setCurrentTab(0);
                tabHost.setCurrentTab(1);
            }
        }
    };

    /**
     * Handles two statuses: 4 for a remote-paired selection without a device, and 3, which may
     * bring in a newly paired device and can raise the caution dialog. Other statuses are only
     * recorded.
     */
    DeviceSessionManager.StatusListener connectionListener = new DeviceSessionManager.StatusListener() {
        @Override
        public void onStatusChanged(int status, String message, int direction) {
            // Recorded before any branch, so setUserVisibleHint sees the latest status even when
            // no branch below runs.
            connectionStatus = status;

            if (status == 4) {

                if (selectedDevice.isRemotePairing() && !selectedDevice.hasDevice()) {
                    runOnMainThread(new Runnable() {
                        public void run() {
                            // The lookup is null-checked, so a root view without connecting_layout
                            // leaves visibility alone while the session is still resumed.
                            final RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.connecting_layout);
                            if (layout != null) {
                                layout.setVisibility(View.INVISIBLE);
                            }

                            DeviceSessionManager.getInstance().resumeSelected();
                            // The stored value is the tab index written by onPageChanged and
                            // setupTabs, so the error appears only when the list tab was the last
                            // one chosen.
                            if (AppPreferences.getLastPhotoFunction() == 0) {
                                showErrorDialog(getString(R.string.error_message_mobile_and_device_err));
                            }
                        }
                    });
                }
            } else if (status == 3) {

                if (selectedDevice.isRemotePairing() && !selectedDevice.hasDevice()) {
                    // Read again because the field was captured at construction; the history may
                    // now return a device that has one.
                    selectedDevice = DeviceHistory.getSelectedDevice();
                    if (selectedDevice.isRemotePairing() && selectedDevice.hasDevice()) {
                        runOnMainThread(new Runnable() {
                            public void run() {
                                DeviceSessionManager.getInstance().resumeSelected();
                                // The listener removes itself once the tabs are built, so later
                                // status changes do not build them again until onStart registers
                                // it anew.
                                DeviceSessionManager.getInstance().removeStatusListener(connectionListener);
                                // setupTabs reads the selectedDevice that was just refreshed, so a
                                // home-paired device gets its album tab.
                                setupTabs();
                            }
                        });
                    }
                }

                // This runnable is posted after the setupTabs one above, so on the main looper the
                // tabs are built before the caution check runs.
                if (selectedDevice.hasDevice()) {
                    runOnMainThread(new Runnable() {
                        public void run() {
                    boolean isCheck = AppPreferences.isPhotoConnectCautionSkipped();
                    boolean isCurrent = (listener.getCurrentFragment() == PhotoFragment.this);
                    boolean isMenuShown = false;
                    android.support.v4.app.FragmentActivity activity = getActivity();

                    if (activity instanceof MainActivity) {
                        isMenuShown = ((MainActivity) activity).isMenuShown();
                    }

                    // The caution shows only when the user has not chosen to skip it, the
                    // MainActivity menu is closed and this fragment is the host's current one.
                    if (!isCheck && !isMenuShown && isCurrent) {
                        showCautionDialog();
                    }
                        }
                    });
                }
            }
        }
    };

    /**
     * Sets MainActivity's header for this page: search, crawling and submenu elements are always
     * hidden. Paused or without a device, it shows the device selector and hides cast. For a
     * cast-capable device, cast follows the renderer's W flag and the header depends on the
     * current page. For any other device, it shows the device selector with cast hidden.
     */
    private void updateMainViews() {
        if (getActivity() instanceof MainActivity) {
            listener.setElementVisible(ViewElement.VIEW_MAIN_SEARCH_ELEMENT, false);
            listener.setElementVisible(ViewElement.VIEW_MAIN_CRAWLING_ELEMENT, false);
            listener.setElementVisible(ViewElement.VIEW_MAIN_SUBMENU_ELEMENT, false);

            if (ForDigaApplication.getInstance().isPaused() || !selectedDevice.hasDevice()) {
                hideBackKey();
                showDeviceSelect();
                listener.setElementVisible(ViewElement.VIEW_MAIN_CAST_ELEMENT, false);
            } else if (selectedDevice.dlnaDevice.isCastSupported()) {
                DeviceSettings deviceS = DeviceHistory.getRendererDevice();
                boolean isFlagW = false;
                // With no renderer device, the flag stays false and the cast element is hidden.
                if (deviceS != null) {
                    isFlagW = deviceS.isDlnaFlagW();
                }
                listener.setElementVisible(ViewElement.VIEW_MAIN_CAST_ELEMENT, isFlagW);
                BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(pager.getCurrentItem());
                // The list page falls through to the device-select header below.
                if (fragment instanceof PhotoListFragment) {
                    // 特に無し
                } else if (fragment instanceof AlbumListFragment) {
                    // An album page with a fragment in album_container_layout keeps that
                    // fragment's header, and only PhotoAlbumContentListFragment gets its title
                    // refreshed. Without a manager or a child, it falls through to the
                    // device-select header.
                    FragmentManager manager = fragment.getFragmentManager();
                    if (manager != null) {
                        fragment = (BaseFragment) manager.findFragmentById(R.id.album_container_layout);
                        if (fragment != null) {
                            if (fragment instanceof PhotoAlbumContentListFragment) {
                                ((PhotoAlbumContentListFragment) fragment).refreshTitle();
                            }
                            return;
                        }
                    }
                } else {
                    // Any other page type leaves the header unchanged.
                    return;
                }

                hideBackKey();
                showDeviceSelect();
            } else {
                hideBackKey();
                showDeviceSelect();
                listener.setElementVisible(ViewElement.VIEW_MAIN_CAST_ELEMENT, false);
            }
        }
    }

    /**
     * Non-cancelable caution with a centered custom title and a checkbox layout. Only the positive
     * view closes it; that click saves the checkbox state as the skip preference and then
     * dismisses.
     */
    public static class CautionDialog extends DialogFragmentBase {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            this.setCancelable(false);

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
            TextView titleView = new TextView(getActivity());
            titleView.setText(getString(R.string.photo_caution_title));
            titleView.setGravity(Gravity.CENTER);
            int padding = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
            titleView.setPadding(padding, padding, padding, padding);
            mBuilder.setCustomTitle(titleView);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_custom_checkbox, null);
            mBuilder.setView(dialogView);

            TextView textView = (TextView) dialogView.findViewById(R.id.message);
            textView.setText(getString(R.string.photo_caution_connect_with_p2pwifi));

            final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkbox);
            // Unchecked on every build, and the click writes isChecked as it is, so leaving the
            // box unticked stores false.
            checkBox.setChecked(false);

            TextView positive = (TextView) dialogView.findViewById(R.id.positive);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppPreferences.setPhotoConnectCautionSkip(checkBox.isChecked());
                    dismiss();
                }
            });

            return mBuilder.create();
        }
    }

    /**
     * Returns early when the application's device details for the selected device's identifier
     * disable the caution. Otherwise it shows CautionDialog under "dialog_system" and sets the
     * pending flag on a MainActivity host.
     */
    private void showCautionDialog() {
        if (ForDigaApplication.getInstance().getDeviceDetails(selectedDevice.getDeviceIdentifier()).isPhotoCautionDisabled()) {
            return;
        }

        DialogFragmentBase dialog = new CautionDialog();
        dialog.show(getFragmentManager(), "dialog_system");
        android.support.v4.app.FragmentActivity activity = getActivity();

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setPendingFlag(true);
        }
    }

    /**
     * Fills the unsupported layout: the appeal image and text are shown and the plain message is
     * hidden. The detail link opens the support URL from UrlConstants with an ACTION_VIEW intent.
     */
    private void setupUnsupportedPhoto(View view) {
        unsupportedFrame = (FrameLayout) view.findViewById(R.id.unsupported_function);
        unsupportedImage = (ImageView) view.findViewById(R.id.unsupported_function_image);

        unsupportedImage.setImageDrawable(android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.icn_appeal_photo, null));
        unsupportedImage.setVisibility(View.VISIBLE);
        unsupportedMessage = (TextView) view.findViewById(R.id.unsupported_function_message);
        unsupportedMessage.setVisibility(View.GONE);
        unsupportedLayout = (LinearLayout) view.findViewById(R.id.unsupported_function_layout);
        unsupportedLayout.setVisibility(View.VISIBLE);

        attractivenessText = (TextView) view.findViewById(R.id.function_attractiveness);
        attractivenessText.setText(getText(R.string.function_unsupported_message_photo));

        cloudDigaText = (TextView) view.findViewById(R.id.if_home_cloud_diga);
        cloudDigaText.setText(getText(R.string.if_home_cloud_diga_photo));

        detailLink = (TextView) view.findViewById(R.id.detail);
        detailLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri uri = Uri.parse(UrlConstants.getDiga8SupportUrl());
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(i);
            }
        });

        unsupportedFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Posts even when already on the main thread, so the runnable always runs after the current
     * callback has returned.
     */
    private void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Offline variant: only the message is set, through setHtmlText, and the frame is made
     * visible.
     */
    private void setupOfflineView(View view) {
        unsupportedFrame = (FrameLayout) view.findViewById(R.id.unsupported_function);
        unsupportedMessage = (TextView) view.findViewById(R.id.unsupported_function_message);
        setHtmlText(unsupportedMessage, R.string.function_unsupported_message_offline);

        unsupportedFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Shown under dialogTag, which onDialogButton matches to dismiss it.
     */
    private void showErrorDialog(String errorMessage) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(MessageDialogFragment.titleKey, null);
        bundle.putSerializable(MessageDialogFragment.messageKey, errorMessage);
        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        bundle.putInt(MessageDialogFragment.typeKey, 1);
        bundle.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), dialogTag);
    }

    /**
     * Builds the tabs once a remote-paired selection gains a device. For example, a home-paired
     * device with stored index 1 opens on the album tab. Without home pairing the index is reset
     * to 0 first, so the restore below cannot select a second tab that was never added.
     */
    private void setupTabs() {
        ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
        tabs.add(new TabInfo(new PhotoListFragment(), getString(R.string.photo_tab_list)));

        if (selectedDevice.isHomePairing()) {
            tabs.add(new TabInfo(new AlbumListFragment(), getString(R.string.photo_tab_album)));
        } else {
            AppPreferences.setLastPhotoFunction(0);
        }

        setTabs(tabs);

        // Remote pairing hides the tab strips, so only the page content is shown.
        if (selectedDevice.isRemotePairing()) {
            hideTabStrips();
        }

        int lastIndex = AppPreferences.getLastPhotoFunction();
        tabHost.setCurrentTab(lastIndex);

        if (connectingView != null) connectingView.setVisibility(View.GONE);
    }

    /**
     * Forwards the download, share, message, print and submenu actions to the current child: tab 0
     * casts the pager's item to PhotoListFragment and tab 1 to AlbumListFragment. Nothing happens
     * unless the host is MainActivity and the device is DLNA searchable; other action types are
     * ignored.
     */
    @Override
    public void onActionSelected(ActionType type) {
        if (!(getActivity() instanceof MainActivity)) return;

        if (type == ActionType.ACTION_TYPE_DOWNLOAD) {
            if (!(getActivity() instanceof MainActivity)) return;
            if (!selectedDevice.isDlnaSearchable()) {
                return;
            }

            int idx = tabHost.getCurrentTab();
            if (idx == 0) {
                PhotoListFragment fragment = (PhotoListFragment) pagerAdapter.getItem(pager.getCurrentItem());
                fragment.onActionSelected(ActionType.ACTION_TYPE_DOWNLOAD);
            } else if (idx == 1) {
                AlbumListFragment fragment = (AlbumListFragment) pagerAdapter.getItem(pager.getCurrentItem());
                fragment.onActionSelected(ActionType.ACTION_TYPE_DOWNLOAD);
            }
        } else if (type == ActionType.ACTION_TYPE_SNS_SHARE) {
            if (!(getActivity() instanceof MainActivity)) return;
            if (!selectedDevice.isDlnaSearchable()) {
                return;
            }

            int idx = tabHost.getCurrentTab();
            if (idx == 0) {
                PhotoListFragment fragment = (PhotoListFragment) pagerAdapter.getItem(pager.getCurrentItem());
                fragment.onActionSelected(ActionType.ACTION_TYPE_SNS_SHARE);
            } else if (idx == 1) {
                AlbumListFragment fragment = (AlbumListFragment) pagerAdapter.getItem(pager.getCurrentItem());
                fragment.onActionSelected(ActionType.ACTION_TYPE_SNS_SHARE);
            }
        } else if (type == ActionType.ACTION_TYPE_MESSAGE) {
            if (!(getActivity() instanceof MainActivity)) return;
            if (!selectedDevice.isDlnaSearchable()) {
                return;
            }

            int idx = tabHost.getCurrentTab();
            if (idx == 0) {
                PhotoListFragment fragment = (PhotoListFragment) pagerAdapter.getItem(pager.getCurrentItem());
                fragment.onActionSelected(ActionType.ACTION_TYPE_MESSAGE);
            } else if (idx == 1) {
                AlbumListFragment fragment = (AlbumListFragment) pagerAdapter.getItem(pager.getCurrentItem());
                fragment.onActionSelected(ActionType.ACTION_TYPE_MESSAGE);
            }
        } else if (type == ActionType.ACTION_TYPE_PRINT) {
            if (!(getActivity() instanceof MainActivity)) return;
            if (!selectedDevice.isDlnaSearchable()) {
                return;
            }

            int idx = tabHost.getCurrentTab();
            if (idx == 0) {
                PhotoListFragment fragment = (PhotoListFragment) pagerAdapter.getItem(pager.getCurrentItem());
                fragment.onActionSelected(ActionType.ACTION_TYPE_PRINT);
            } else if (idx == 1) {
                AlbumListFragment fragment = (AlbumListFragment) pagerAdapter.getItem(pager.getCurrentItem());
                fragment.onActionSelected(ActionType.ACTION_TYPE_PRINT);
            }
        } else if (type == ActionType.ACTION_TYPE_SUBMENU) {
            if (!(getActivity() instanceof MainActivity)) return;
            if (!selectedDevice.isDlnaSearchable()) {
                return;
            }

            int idx = tabHost.getCurrentTab();
            if (idx == 0) {
                PhotoListFragment fragment = (PhotoListFragment) pagerAdapter.getItem(pager.getCurrentItem());
                fragment.onActionSelected(ActionType.ACTION_TYPE_SUBMENU);
            } else if (idx == 1) {
                AlbumListFragment fragment = (AlbumListFragment) pagerAdapter.getItem(pager.getCurrentItem());
                fragment.onActionSelected(ActionType.ACTION_TYPE_SUBMENU);
            }
        }
    }

    /**
     * Dismisses only dialogs shown under dialogTag; clicks from dialogs with any other tag are
     * ignored here.
     */
    @Override
    public void onDialogButton(String tag, Dialog dialog, int id, Object data) {
        if (tag.equals(dialogTag)) {
            dialog.dismiss();
        }
    }

    /**
     * Routes events by name to the current child. "UpdateItemMessage" applies edited items on the
     * list or refreshes album contents with the event and data. The album create and destroy
     * events, and their child-item variants, make an album page handle back. On the list page
     * those album events are ignored, as are unknown events.
     */
    public void onMessageReceived(String event, ArrayList<EntryDetails> data) {
        if (event.equals("UpdateItemMessage")) {
            BaseFragment fragment = null;

            fragment = (BaseFragment) pagerAdapter.getItem(pager.getCurrentItem());
            if (fragment instanceof PhotoListFragment) {
                if (fragment != null) {
                    ((PhotoListFragment) fragment).applyEditedItems(data);
                }
            } else if (fragment instanceof AlbumListFragment) {
                if (fragment != null) {
                    ((AlbumListFragment) fragment).refreshAlbumContents(event, data);
                }
            }
        } else if (event.equals("CreateAlbum") || event.equals("DestroyAlbum")) {
            BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(pager.getCurrentItem());
            if (fragment instanceof AlbumListFragment) {
                ((AlbumListFragment) fragment).handleBack();
            }
        } else if (event.equals("UpdateAlbumCreateChildItem") || event.equals("UpdateAlbumDestroyChildItem")) {
            BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(pager.getCurrentItem());
            if (fragment instanceof AlbumListFragment) {
                ((AlbumListFragment) fragment).handleBack();
            }
        } else if (event.equals("UpdateOtherAlbumCreateChildItem")) {
            // nothing to do for this event
        }
    }

    @Override
    public void setTabs(ArrayList<TabInfo> entries) {
        super.setTabs(entries);
    }

    /**
     * Shows header and footer, then stores the new tab index, which setupTabs, syncCurrentTab,
     * setUserVisibleHint and connectionListener read later. Finally it calls updateMainViews so
     * the header matches the page just selected.
     */
    @Override
    public void onPageChanged() {
        listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
        listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);

        int tabIndex = tabHost.getCurrentTab();
        AppPreferences.setLastPhotoFunction(tabIndex);

        // The list refreshes its selection state; the album navigates back.
        if (tabIndex == 0) {
            PhotoListFragment fragment = (PhotoListFragment) pagerAdapter.getItem(pager.getCurrentItem());
            fragment.refreshSelectionState();
        } else if (tabIndex == 1) {
            AlbumListFragment fragment = (AlbumListFragment) pagerAdapter.getItem(pager.getCurrentItem());
            fragment.navigateBack();
        }

        updateMainViews();
    }

    /**
     * The list deselects the given entries; the album updates its contents list with them.
     */
    public void updateItemList(ArrayList<DownloadEntry> entries) {
        BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(pager.getCurrentItem());
        if (fragment instanceof PhotoListFragment) {
            ((PhotoListFragment) fragment).deselectItems(entries);
        } else if (fragment instanceof AlbumListFragment) {
            ((AlbumListFragment) fragment).updateContentsList(entries);
        }
    }

    /**
     * Uses the tab index as the pager position and pops one entry from the child fragment's
     * manager; with an empty back stack it does nothing.
     */
    @Override
    public void goBack() {
        int tabIndex = tabHost.getCurrentTab();
        BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(tabIndex);
        if (fragment != null) {
            FragmentManager fm = fragment.getFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        }
    }

    /**
     * setUserVisibleHint calls this each time the fragment becomes visible with a view. On a
     * MainActivity host with a DLNA-searchable device, it forwards to the current child and
     * returns; the list child is called only when canLoadMore is true. Otherwise, for a
     * remote-paired selection without a device and a session status of 4, it pauses the session,
     * selects the device again and shows the connecting layout.
     */
    @Override
    public void onLeave() {
        if (getActivity() == null) return;

        if (isDetached()) return;

        if (getActivity() instanceof MainActivity && selectedDevice != null && selectedDevice.isDlnaSearchable()) {
            int idx = tabHost.getCurrentTab();
            if (idx == 0) {
                PhotoListFragment fragment = (PhotoListFragment) pagerAdapter.getItem(pager.getCurrentItem());
                if (fragment.canLoadMore()) {
                    fragment.onLeave();
                }
            } else if (idx == 1) {
                AlbumListFragment fragment = (AlbumListFragment) pagerAdapter.getItem(pager.getCurrentItem());
                fragment.onLeave();
            }
            return;
        }

        if (selectedDevice != null && selectedDevice.isRemotePairing() && !selectedDevice.hasDevice()) {
            if (DeviceSessionManager.getInstance().getSelectedStatus() == 4) {
                DeviceSessionManager.getInstance().pauseSelected();
                DeviceSessionManager.getInstance().selectDevice(ForDigaApplication.getInstance(), selectedDevice);

                RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.connecting_layout);
                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Does nothing beyond the base view unless the stored footer function is 3. A remote-paired
     * selection gets the offline layout when paused or the connecting view without a device;
     * connectionListener builds its tabs later. Any other selection gets the unsupported layout
     * when not DLNA searchable, with secondary polling started, or the offline layout when paused.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        if (AppPreferences.getLastFooterFunction() != 3) {
            return view;
        }

        if (selectedDevice != null) {
            if (selectedDevice.isRemotePairing()) {
                if (ForDigaApplication.getInstance().isPaused()) {
                    View unsupportLayout = inflater.inflate(R.layout.layout_main_unsupport_message, null);
                    setupOfflineView(unsupportLayout);
                    viewCreated = true;
                    return unsupportLayout;
                }
                if (!selectedDevice.hasDevice()) {
                    connectingView = view.findViewById(R.id.connecting_layout);
                    connectingView.setVisibility(View.VISIBLE);
                    viewCreated = true;
                    return view;
                }
            } else {
                if (!selectedDevice.isDlnaSearchable()) {
                    View unsupportLayout = inflater.inflate(R.layout.layout_main_unsupport_message, null);
                    setupUnsupportedPhoto(unsupportLayout);
                    viewCreated = true;
                    // Polling is started with the photo title, but schedulePolling runs only while
                    // the fragment is visible to the user.
                    startSecondaryPolling(getString(R.string.function_title_photo));
                    if (getUserVisibleHint()) {
                        schedulePolling();
                    }
                    return unsupportLayout;
                } else if (ForDigaApplication.getInstance().isPaused()) {
                    View unsupportLayout = inflater.inflate(R.layout.layout_main_unsupport_message, null);
                    setupOfflineView(unsupportLayout);
                    viewCreated = true;
                    return unsupportLayout;
                }
            }
        }

        Bundle bundle = new Bundle();

        // Paused, or with a null selectedDevice: the base view is returned without tabs.
        if (ForDigaApplication.getInstance().isPaused() || selectedDevice == null) {
            viewCreated = true;
            return view;
        }

        // This repeats the tab building in setupTabs but does not restore the stored tab, which
        // syncCurrentTab does from onStart and setUserVisibleHint.
        ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
        tabs.add(new TabInfo(new PhotoListFragment(), getString(R.string.photo_tab_list)));

        if (selectedDevice.isHomePairing()) {
            tabs.add(new TabInfo(new AlbumListFragment(), getString(R.string.photo_tab_album)));
        } else {
            AppPreferences.setLastPhotoFunction(0);
        }

        setTabs(tabs);

        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            // Every tab touch asks MainActivity to confirm. Returning its result from onTouch
            // consumes the touch when it is true, so the tab then changes only through
            // tabSwitchListener.
            tabHost.getTabWidget().getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    pager.setSwipeable(true);
                    if (getActivity() instanceof MainActivity) {
                        return ((MainActivity) getActivity()).requestConfirm(tabSwitchListener);
                    }
                    return false;
                }
            });
        }

        if (selectedDevice.isRemotePairing()) {
            hideTabStrips();
        }

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // At the start of a drag, a true result from requestConfirm disables swiping until
                // tabSwitchListener turns it back on.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    if (getActivity() instanceof MainActivity) {
                        if (((MainActivity) getActivity()).requestConfirm(tabSwitchListener)) {
                            pager.setSwipeable(false);
                        }
                    }
                }
            }
        });

        viewCreated = true;

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so setUserVisibleHint stops forwarding to child fragments whose views are gone.
        viewCreated = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resets the polling that onCreateView may have started with startSecondaryPolling.
        resetPolling();
    }

    /**
     * Acts only when the stored footer function is 3. When visible, it updates the header and
     * restores the stored tab. It skips registration for home-paired devices that are not DLNA
     * searchable; otherwise it registers connectionListener together with the current session
     * status.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (AppPreferences.getLastFooterFunction() != 3) {
            return;
        }

        boolean resume = getUserVisibleHint();
        if (resume) {
            updateMainViews();
            syncCurrentTab();
        }

        if (selectedDevice != null &&
                selectedDevice.isHomePairing() &&
                !selectedDevice.isDlnaSearchable()) {
            return;
        }

        int status = DeviceSessionManager.getInstance().getSelectedStatus();
        DeviceSessionManager.getInstance().addStatusListener(status, connectionListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so callbacks stop while the fragment is
        // stopped.
        DeviceSessionManager.getInstance().removeStatusListener(connectionListener);
    }

    /**
     * With a view and an adapter, visibility goes to the child at the stored tab index. Otherwise,
     * in secondary mode, polling resumes when visible and active and is cancelled in every other
     * case.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        if (viewCreated && pagerAdapter != null) {
            pagerAdapter.getItem(AppPreferences.getLastPhotoFunction()).setUserVisibleHint(isVisible);
        } else {
            if (isSecondaryMode()) {
                if (isVisible && isPollingActive()) {
                    resumePolling();
                } else {
                    cancelPolling();
                }
            }
        }

        if (isVisible && !viewCreated) {
            final android.support.v4.app.FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                // A Handler bound to the calling thread's looper runs refreshTabs after 100 ms.
                // The runnable checks the activity and detach state again because either can
                // change during the delay.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (getActivity() == null) return;

                        if (isDetached()) return;

                        ((MainActivity) activity).refreshTabs();
                    }
                }, 100);
                // This path returns without calling super.setUserVisibleHint or the steps below
                // it.
                return;
            }
        }

        super.setUserVisibleHint(isVisible);

        if (isVisible && viewCreated) {
            updateMainViews();
            syncCurrentTab();
            // onLeave runs on each becoming-visible, here after the header and tab are restored.
            onLeave();
        }

        boolean isCheck = AppPreferences.isPhotoConnectCautionSkipped();
        boolean isMenuShown = false;
        android.support.v4.app.FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            isMenuShown = ((MainActivity) activity).isMenuShown();
        }

        // This mirrors the check in connectionListener but uses the recorded connectionStatus, so
        // a fragment shown after a status-3 callback still gets the caution.
        if (isVisible && !isCheck && !isMenuShown && connectionStatus == 3) {
            showCautionDialog();
        }

        if (!isVisible) {
            // When hidden, retainSelectedOnly is called only while getSessionCount reports more
            // than one session.
            if (DeviceSessionManager.getInstance().getSessionCount() > 1) {
                DeviceSessionManager.getInstance().retainSelectedOnly(ForDigaApplication.getInstance());
            }
        }
    }

    /**
     * Cancels the base polling first, then the current child's, using the same tab-index casts as
     * onActionSelected. Children are reached only on a MainActivity host with a DLNA-searchable
     * device.
     */
    @Override
    public void cancelPolling() {
        super.cancelPolling();

        if (getActivity() instanceof MainActivity) {
            if (!selectedDevice.isDlnaSearchable()) {
                return;
            }

            int idx = tabHost.getCurrentTab();
            if (idx == 0) {
                PhotoListFragment fragment = (PhotoListFragment) pagerAdapter.getItem(pager.getCurrentItem());
                fragment.cancelPolling();
            } else if (idx == 1) {
                AlbumListFragment fragment = (AlbumListFragment) pagerAdapter.getItem(pager.getCurrentItem());
                fragment.cancelPolling();
            }
        }
    }

    /**
     * Selects the stored tab only when the selected device has a device; otherwise the current tab
     * stays as it is.
     */
    public void syncCurrentTab() {
        if (selectedDevice.hasDevice()) {
            int tabIndex = AppPreferences.getLastPhotoFunction();
            tabHost.setCurrentTab(tabIndex);
        }
    }

    /**
     * Uses the pager's position rather than the tab index. The list refreshes only if visible, and
     * the album handles back.
     */
    public void refreshCurrentTab() {
        int tabIndex = pager.getCurrentItem();
        BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(tabIndex);
        if (fragment instanceof PhotoListFragment) {
            ((PhotoListFragment) fragment).refreshIfVisible();
        } else if (fragment instanceof AlbumListFragment) {
            ((AlbumListFragment) fragment).handleBack();
        }
    }
}
