/*
 * Builds the music section, which shows either an unsupported-function message with secondary
 * polling or two MusicRootFragment tabs, depending on the selected device read in onCreateView.
 * Most later calls, such as page changes, visibility hints, leave, polling cancel and player
 * refresh, look up the current pager page and the fragment in its child container
 * R.id.music_tab_container, cast it to MusicListFragment and forward the event. The viewReady flag
 * gates the pager lookups, and musicDevice decides whether the DLNA-dependent paths run. Header
 * elements such as cast, title and device select are switched through listener.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.player.PlaybackController;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class MusicTabFragment extends TabBaseFragment implements MusicRootFragment.MusicRootListener {

    private FrameLayout unsupportedFrame = null;
    private LinearLayout unsupportedLayout = null;
    private ImageView unsupportedImage = null;
    private TextView unsupportedMessage = null;
    private TextView attractionText = null;
    private TextView cloudDigaText = null;
    private TextView detailButton = null;
    /**
     * Selected device captured in onCreateView; it stays null when the footer check there returns
     * early or no device is selected, and then every DLNA-dependent path is skipped.
     */
    private DeviceSettings musicDevice = null;
    /**
     * True from the end of view creation until onDestroyView; setUserVisibleHint uses it to choose
     * between forwarding hints and scheduling a tab refresh.
     */
    private boolean viewReady = false;

    /**
     * Counts onMusicRootClosed calls so that the saved tab is restored on every second one.
     */
    private int tabSwitchCount = 0;

    /**
     * Binds the unsupported-function layout: it shows the music appeal image and texts, hides the
     * plain message line and makes the detail button open UrlConstants.getCname() through
     * ACTION_VIEW. Each lookup is dereferenced without a check, so the view must come from
     * layout_main_unsupport_message.
     */
    private void initViews(View view) {

        unsupportedFrame = (FrameLayout) view.findViewById(R.id.unsupported_function);

        unsupportedImage = (ImageView) view.findViewById(R.id.unsupported_function_image);
        unsupportedImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icn_appeal_music, null));
        unsupportedImage.setVisibility(View.VISIBLE);

        unsupportedMessage = (TextView) view.findViewById(R.id.unsupported_function_message);
        unsupportedMessage.setVisibility(View.GONE);

        unsupportedLayout = (LinearLayout) view.findViewById(R.id.unsupported_function_layout);
        unsupportedLayout.setVisibility(View.VISIBLE);

        attractionText = (TextView) view.findViewById(R.id.function_attractiveness);
        attractionText.setText(getText(R.string.function_unsupported_message_music));
        cloudDigaText = (TextView) view.findViewById(R.id.if_home_cloud_diga);
        cloudDigaText.setText(getText(R.string.if_home_cloud_diga_music));

        detailButton = (TextView) view.findViewById(R.id.detail);
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = UrlConstants.getCname();
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);
            }
        });

        unsupportedFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMusicRootClosed() {

        // Example: the first close raises the count to 1 and does nothing; the second raises it to
        // 2, switches tabHost to the index stored by onPageChanged and sets the count back to 0.
        tabSwitchCount++;
        if (tabSwitchCount == 2) {
            tabHost.setCurrentTab(AppPreferences.getLastMusicFunction());
            tabSwitchCount = 0;
        }

    }

    @Override
    public void setTabs(ArrayList<TabInfo> tabInfos) {
        super.setTabs(tabInfos);
    }

    /**
     * Forwards the visibility hint to the list fragment inside the current tab. It returns quietly
     * outside MainActivity, without a DLNA-capable device, or when the container is empty. The
     * cast to MusicRootFragment relies on the tabs being created as such in onCreateView.
     */
    public void setChildVisibleHint(boolean active) {

        if (!(getActivity() instanceof MainActivity)) {
            return;
        }

        if (musicDevice == null || !musicDevice.isDlnaSupported()) {
            return;
        }

        MusicRootFragment fragment = (MusicRootFragment) pagerAdapter.getItem(pager.getCurrentItem());
        FragmentManager manager = fragment.getChildFragmentManager();

        if (manager == null) {
            return;
        }

        Fragment musicFragment = manager.findFragmentById(R.id.music_tab_container);

        if (musicFragment == null) {
            return;
        }

        MusicListFragment listFragment = (MusicListFragment) musicFragment;
        listFragment.setUserVisibleHint(active);
    }

    @Override
    public void onPageChanged() {

        // While paused, only the export-list tab is built, so it sits at index 0; saving that
        // index would name a different tab once both tabs exist, which is why the index is stored
        // only when not paused.
        if (!ForDigaApplication.getInstance().isPaused()) {
            AppPreferences.setLastMusicFunction(tabHost.getCurrentTab());
        }

        updateCastElements();

        // Cast elements are updated before this check, so they change even when the page is not a
        // MusicRootFragment.
        Fragment fragment = pagerAdapter.getItem(pager.getCurrentItem());

        if (fragment == null || !(fragment instanceof MusicRootFragment)) {
            return;
        }

        MusicRootFragment musicRootFragment = (MusicRootFragment) fragment;
        musicRootFragment.refreshMusicFragments();
    }

    @Override
    public boolean allowsFragment(Fragment fragment) {

        // Returns true only when the given fragment equals the one held in the current tab's child
        // container; an empty container gives false.
        Fragment rootFragment = pagerAdapter.getItem(pager.getCurrentItem());
        FragmentManager manager = rootFragment.getChildFragmentManager();

        Fragment musicFragment = manager.findFragmentById(R.id.music_tab_container);

        if (musicFragment == null) {
            return false;
        }

        return musicFragment.equals(fragment);
    }

    @Override
    public void goBack() {
        // Delegates back navigation to the current tab; a null page is ignored.
        Fragment fragment = pagerAdapter.getItem(pager.getCurrentItem());
        if (fragment != null) {
            MusicRootFragment rootFragment = (MusicRootFragment) fragment;
            rootFragment.goBack();
        }
    }

    @Override
    public void onLeave() {

        // Returns early once the fragment has no activity or is detached. Otherwise it tells the
        // current list fragment that the section is being left, but only for a DLNA-capable device
        // and only when the container holds a MusicListFragment.
        if ((getActivity() == null) || isDetached()) {
            return;
        }

        if (getActivity() instanceof MainActivity && musicDevice != null && musicDevice.isDlnaSupported()) {
            MusicRootFragment fragment = (MusicRootFragment) pagerAdapter.getItem(pager.getCurrentItem());
            FragmentManager manager = fragment.getChildFragmentManager();
            Fragment musicFragment = manager.findFragmentById(R.id.music_tab_container);
            if (musicFragment instanceof MusicListFragment) {
                MusicListFragment listFragment = (MusicListFragment) musicFragment;
                listFragment.onLeave();
            }
        }
    }

    /**
     * Turns tab switching by swipe and by tab touch on or off, for instance while a list is
     * edited.
     */
    public void setTabSwitchEnabled(boolean enabled) {
        if (pager != null) {
            pager.setSwipeable(enabled);
        }
        if (tabHost != null) {
            // Each tab indicator view is enabled or disabled separately; both pager and tabHost
            // are checked because they may not exist yet.
            for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
                tabHost.getTabWidget().getChildAt(i).setEnabled(enabled);
            }
        }
    }

    /**
     * Pads the bottom of tabHost by music_small_player_height when active and by 0 otherwise; it
     * does nothing before tabHost exists.
     */
    public void setPlayerPadding(boolean active) {
        if (tabHost == null) {
            return;
        }
        int newHeight = active ? (int) getResources().getDimension(R.dimen.music_small_player_height): 0;
        tabHost.setPadding(0, 0, 0, newHeight);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {

        // When the stored footer function is not 2, the superclass layout is returned as is, so no
        // tabs are built and musicDevice stays null.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        if (AppPreferences.getLastFooterFunction() != 2) {
            return root;
        }

        // Three outcomes: a remote-paired device, or a non-null device without DLNA support, gets
        // the unsupported layout with secondary polling; a null device or a DLNA-capable device
        // that is not remote-paired falls through to the tab setup. Example: isRemotePairing false
        // with isDlnaSupported false takes the first branch.
        musicDevice = DeviceHistory.getSelectedDevice();
        if (musicDevice == null || !musicDevice.isRemotePairing()) {
            if ((musicDevice != null) && !musicDevice.isDlnaSupported()) {
                root = (View) inflater.inflate(R.layout.layout_main_unsupport_message, null);
                initViews(root);
                viewReady = true;

                // Polling is named with the music title, force refresh follows the application's
                // paused state, and the first schedule happens here only if the fragment is
                // already visible.
                startSecondaryPolling(getString(R.string.function_title_music));
                setForceRefresh(ForDigaApplication.getInstance().isPaused());
                if (getUserVisibleHint()) {
                    schedulePolling();
                }
                return root;
            }
        } else {
            root = (View) inflater.inflate(R.layout.layout_main_unsupport_message, null);
            initViews(root);
            viewReady = true;

            startSecondaryPolling(getString(R.string.function_title_music));
            setForceRefresh(ForDigaApplication.getInstance().isPaused());
            // Only the remote-pairing branch also turns on silent mode.
            setSilentMode(true);
            if (getUserVisibleHint()) {
                schedulePolling();
            }
            return root;
        }

        ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

        // The list tab is skipped while paused, which leaves the export-list tab at index 0;
        // setUserVisibleHint depends on this when it picks item 0 during a pause.
        if (!ForDigaApplication.getInstance().isPaused()) {
            Bundle args1 = new Bundle();
            args1.putInt("LISTTYPE", 0);
            args1.putString("LISTTYTLE", null);
            args1.putInt("SELECTEDMENU", 0);
            args1.putSerializable("PARENTOBJ", null);
            args1.putBoolean("TAB", true);
            MusicRootFragment tab1 = new MusicRootFragment();
            tab1.setArguments(args1);
            TabInfo tabInfo1 = new TabInfo(tab1, getString(R.string.music_tab_list));
            tabs.add(tabInfo1);
        }

        Bundle args2 = new Bundle();
        args2.putInt("LISTTYPE", 0);
        args2.putString("LISTTYTLE", null);
        args2.putInt("SELECTEDMENU", 0);
        args2.putSerializable("PARENTOBJ", null);
        // Both tabs get the same arguments except TAB, which is true only for the list tab.
        args2.putBoolean("TAB", false);
        MusicRootFragment tab2 = new MusicRootFragment();
        tab2.setArguments(args2);
        TabInfo tabInfo2 = new TabInfo(tab2, getString(R.string.music_tab_exportlist));
        tabs.add(tabInfo2);
        setTabs(tabs);

        // Set only after setTabs, so visibility callbacks that arrive earlier skip the pager
        // lookups.
        viewReady = true;

        listener.setElementVisible(ViewElement.VIEW_MAIN_BACKKEY_ELEMENT, false);
        listener.setElementVisible(ViewElement.VIEW_MAIN_TITLE_ELEMENT, false);
        listener.setElementVisible(ViewElement.VIEW_MAIN_DEVICESELECT_ELEMENT, true);

        // Cast is shown only when a renderer device exists, the selected device supports DLNA and
        // the renderer's isDlnaFlagX is true. Example: a null renderer hides it whatever
        // musicDevice is.
        boolean showCast = true;
        DeviceSettings castDestination = DeviceHistory.getRendererDevice();
        if (castDestination == null) {
            showCast = false;
        } else if (musicDevice == null || !musicDevice.isDlnaSupported() || !castDestination.isDlnaFlagX()) {
            showCast = false;
        }

        listener.setElementVisible(ViewElement.VIEW_MAIN_CAST_ELEMENT, showCast);
        listener.setElementVisible(ViewElement.VIEW_MAIN_CRAWLING_ELEMENT, false);
        listener.setElementVisible(ViewElement.VIEW_MAIN_SEARCH_ELEMENT, false);
        listener.setElementVisible(ViewElement.VIEW_MAIN_SUBMENU_ELEMENT, false);

        return root;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that later visibility hints stop reaching into pager children and schedule a
        // tab refresh instead.
        viewReady = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resets the polling started in onCreateView once the fragment leaves its activity.
        resetPolling();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (AppPreferences.getLastFooterFunction() != 2) {
            return;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // With a built view and pager, the hint goes to the page saved by onPageChanged, or to
        // page 0 while paused because only one tab exists then. Otherwise, in secondary mode,
        // polling resumes only if the fragment is visible and polling is active, and is cancelled
        // in every other case.
        if (viewReady && pagerAdapter != null) {
            Fragment fragment = null;
            if (!ForDigaApplication.getInstance().isPaused()) {
                int lastActiveFunction = AppPreferences.getLastMusicFunction();
                fragment = pagerAdapter.getItem(lastActiveFunction);
            } else {
                fragment = pagerAdapter.getItem(0);
            }
            fragment.setUserVisibleHint(isVisibleToUser);
        } else if (isSecondaryMode()) {
            if (isVisibleToUser && isPollingActive()) {
                resumePolling();
            } else {
                cancelPolling();
            }
        }

        // In this case the pages are rebuilt 100 ms later and the method returns without
        // calling super, so neither cast updates nor player padding run.
        if (isVisibleToUser && !viewReady) {
            Activity activity = getActivity();
            if (activity instanceof MainActivity) {
                final Activity finalCopy = activity;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed task checks again, because the fragment may lose its
                        // activity within the 100 ms.
                        if ((getActivity() == null) || isDetached()) {
                            return;
                        }

                        ((MainActivity)finalCopy).refreshTabs();
                    }
                }, 100);

                return;
            }
        }

        super.setUserVisibleHint(isVisibleToUser);

        // Cast elements are refreshed only when the fragment becomes visible with its view built.
        if (isVisibleToUser && viewReady) {
            updateCastElements();
        }

        // Everything below needs a built view and a DLNA-capable device, so the unsupported layout
        // stops here.
        if (!viewReady || musicDevice == null || !musicDevice.isDlnaSupported()) {
            return;
        }

        MusicRootFragment fragment = (MusicRootFragment) pagerAdapter.getItem(pager.getCurrentItem());
        FragmentManager manager = fragment.getChildFragmentManager();

        Fragment subFragment = manager.findFragmentById(R.id.music_tab_container);

        if (subFragment != null) {
            MusicListFragment musicListFragment = (MusicListFragment) subFragment;
            // The list fragment receives the same visibility flag through loadNextPage.
            musicListFragment.loadNextPage(isVisibleToUser);
        }

        // avoid empty media player space at bottom of screen
        FragmentManager mainManager = ((MainActivity)getActivity()).getSupportFragmentManager();
        // Padding is chosen in this order: no player fragment means no padding; otherwise padding
        // is kept when local playback is active or the renderer is playing the current item.
        // Example: a player fragment exists, local playback is inactive and the renderer is
        // playing, so the bottom gets the small player height.
        Fragment playerFragment = mainManager.findFragmentById(R.id.music_player_container);
        if (playerFragment == null) {
            setPlayerPadding(false);
        } else if (PlaybackController.getInstance().isActive()) {
            setPlayerPadding(true);
        } else if (RendererManager.getInstance().isPlayingCurrentItem()) {
            setPlayerPadding(true);
        } else {
            setPlayerPadding(false);
        }

    }

    /**
     * Cancels this fragment's own polling through super. For a DLNA-capable device that is not
     * remote-paired, it then also cancels the polling of the list fragment shown in the current
     * tab.
     */
    @Override
    public void cancelPolling() {
        super.cancelPolling();
        if (getActivity() instanceof MainActivity && musicDevice != null && musicDevice.isDlnaSupported()
                && !musicDevice.isRemotePairing()) {
            MusicRootFragment fragment = (MusicRootFragment) pagerAdapter.getItem(pager.getCurrentItem());
            FragmentManager manager = fragment.getChildFragmentManager();
            Fragment subFragment = manager.findFragmentById(R.id.music_tab_container);
            if (subFragment instanceof MusicListFragment) {
                MusicListFragment musicListFragment = (MusicListFragment) subFragment;
                musicListFragment.cancelPolling();
            }
        }
    }

    /**
     * Changes nothing outside MainActivity. For a DLNA-capable device it first passes the list
     * fragment's search state to onVisibilityChange, where a non-null search key counts as
     * searching. It then shows cast only on the main music page or on a list in tab mode. Without
     * such a device, the header falls back to device select only. Inside MainActivity, crawling,
     * search and submenu are hidden on both paths.
     */
    public void updateCastElements() {
        if (getActivity() instanceof MainActivity) {

            if (musicDevice != null && musicDevice.isDlnaSupported()) {

                MusicRootFragment fragment = (MusicRootFragment) pagerAdapter.getItem(pager.getCurrentItem());
                FragmentManager manager = fragment.getChildFragmentManager();
                Fragment subFragment = manager.findFragmentById(R.id.music_tab_container);

                if (subFragment != null) {
                    MusicListFragment listFragment = (MusicListFragment) subFragment;
                    listFragment.onVisibilityChange(listFragment.getSearchKey() == null ? false : true, listFragment.getSearchKey());
                }

                boolean showCast = true;
                DeviceSettings castDestination = DeviceHistory.getRendererDevice();
                if (castDestination == null) {
                    showCast = false;
                } else if (!musicDevice.isDlnaSupported() || !castDestination.isDlnaFlagX()) {
                    showCast = false;
                }

                if (subFragment == null ||      // main music page
                        ((MusicListFragment)subFragment).params.isTabMode()) {
                    listener.setElementVisible(ViewElement.VIEW_MAIN_CAST_ELEMENT, showCast);
                } else {
                    listener.setElementVisible(ViewElement.VIEW_MAIN_CAST_ELEMENT, false);
                }
            } else {
                listener.setElementVisible(ViewElement.VIEW_MAIN_BACKKEY_ELEMENT, false);
                listener.setElementVisible(ViewElement.VIEW_MAIN_TITLE_ELEMENT, false);
                listener.setElementVisible(ViewElement.VIEW_MAIN_DEVICESELECT_ELEMENT, true);
                listener.setElementVisible(ViewElement.VIEW_MAIN_CAST_ELEMENT, false);
            }

            listener.setElementVisible(ViewElement.VIEW_MAIN_CRAWLING_ELEMENT, false);
            listener.setElementVisible(ViewElement.VIEW_MAIN_SEARCH_ELEMENT, false);
            listener.setElementVisible(ViewElement.VIEW_MAIN_SUBMENU_ELEMENT, false);
        }
    }

    /**
     * Calls showPending(true) on the current tab's list fragment, but only inside MainActivity,
     * with a DLNA-capable device, and when the container holds a MusicListFragment.
     */
    public void refreshChildPlayer() {

        if (!(getActivity() instanceof MainActivity)) {
            return;
        }

        if ((musicDevice == null) || !musicDevice.isDlnaSupported()) {
            return;
        }

        MusicRootFragment masterFragment = (MusicRootFragment) pagerAdapter.getItem(pager.getCurrentItem());
        FragmentManager manager = masterFragment.getChildFragmentManager();
        Fragment slaveFragment = manager.findFragmentById(R.id.music_tab_container);

        if ((slaveFragment == null) || !(slaveFragment instanceof MusicListFragment)) {
            return;
        }

        MusicListFragment listFragment = (MusicListFragment) slaveFragment;
        listFragment.showPending(true);
    }
}
