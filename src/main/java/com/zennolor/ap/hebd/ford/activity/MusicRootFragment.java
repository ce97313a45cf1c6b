/*
 * Manages a stack of MusicListFragment children in the child fragment manager. Phones, and tablets
 * in portrait, use one tab container. Tablets in landscape add a right container whose list is
 * tagged "MUSIC_RIGHT". onNavigate pushes a list, goBack pops one, and onConfigurationChanged
 * moves lists between the containers when the tablet rotates. Each move removes the fragment,
 * flushes with executePendingTransactions, and re-adds the same instance in a new transaction. A
 * parent fragment that implements MusicRootListener decides search visibility and is told after
 * rotations. The stopped flag follows onStart and onStop so that rotations are ignored while
 * stopped.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;

import java.util.ArrayList;

/**
 * 音楽 / トラック選択画面を管理するフラグメントクラスです。<br>
 *
 */
public class MusicRootFragment extends BaseFragment implements MusicListFragment.ParentListener {

    /**
     * Starts true and becomes false only in onStart. onConfigurationChanged returns early while it
     * is true, and rotations missed this way are not replayed later.
     */
    private boolean stopped = true;

    /**
     * Assigned only by attachListener from onCreateView, and stays null when the parent fragment
     * does not implement MusicRootListener.
     */
    MusicRootListener listener = null;

    /**
     * A parent becomes the listener only if it implements MusicRootListener. Otherwise the
     * listener stays null and onChildCreated does nothing.
     */
    private void attachListener(Fragment parent) {
        if (parent instanceof MusicRootListener) {
            listener = (MusicRootListener) parent;
        }
    }

    /**
     * Called at the end of every rotation that onConfigurationChanged handles, and forwards to the
     * parent's onMusicRootClosed.
     */
    @Override
    public void onChildCreated() {
        if (listener != null) {
            listener.onMusicRootClosed();
        }
    }

    /**
     * With no listener, every child counts as active. Otherwise the parent's allowsFragment
     * decides.
     */
    @Override
    public boolean isActiveChild(final MusicListFragment fragment) {
        getParentFragment();
        return listener == null || listener.allowsFragment(fragment);
    }

    /**
     * On a landscape tablet below the root, the new list always goes into the right container and
     * the old right list moves left only if its parent key differs. Root lists, and lists in any
     * other layout, are added on top of the tab container, so earlier lists stay underneath for
     * goBack.
     */
    @Override
    public void onNavigate(boolean isRoot, int playCount, String genre, int pnID, AudioContent parent, boolean isExpired) {

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        MusicListFragment musicList = MusicListFragment.newInstance(playCount, genre, pnID, parent, isExpired);

        // check orientation
        if (ForDigaApplication.getInstance().isTablet() &&
                ForDigaApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // not first hierarchy
            if (isRoot == false) {

                Fragment rightTopFragment = fragmentManager.findFragmentByTag("MUSIC_RIGHT");
                // rightTopFragment is exist
                if (rightTopFragment != null) {
                    // The cast requires the tagged fragment to be a MusicListFragment. The key is
                    // read before removal because the same instance may be re-added on the left.
                    String prevParentId = ((MusicListFragment) rightTopFragment).params.getParentKey();
                    fragmentTransaction.remove(rightTopFragment).commit();
                    // Flushing makes the removal take effect, so the detached instance can be
                    // added to another container in the next transaction.
                    fragmentManager.executePendingTransactions();
                    // Each step gets its own transaction, and the one above is not reused after
                    // commit().
                    fragmentTransaction = fragmentManager.beginTransaction();

                    // move the previous right pane to the left pane when the parent has changed
                    if (prevParentId == null || !prevParentId.equals(parent.getParentId())) {
                        // Example: the old right list has parent key "A" and the new parent's
                        // parent id is "B", so the old list moves left. If both are "A", the old
                        // list is dropped and only replaced. This branch dereferences parent, so
                        // parent must be non-null here.
                        fragmentTransaction.add(R.id.music_tab_container, rightTopFragment);
                    }

                    fragmentTransaction.replace(R.id.music_right_container, musicList, "MUSIC_RIGHT");
                    fragmentTransaction.commit();

                } else { // rightTopFragment is null
                    fragmentTransaction.replace(R.id.music_right_container, musicList, "MUSIC_RIGHT").commit();
                }

                // The right container may have been hidden by goBack or by a portrait rotation, so
                // it is shown again before the new right list appears.
                View rightContainer = getView().findViewById(R.id.music_right_container);
                if (rightContainer != null && rightContainer.getVisibility() == View.GONE) {
                    rightContainer.setVisibility(View.VISIBLE);
                }

            } else { // first hierarchy
                // On a landscape tablet, the first level of lists always starts in the left tab
                // container.
                fragmentTransaction.add(R.id.music_tab_container, musicList).commit();
            }

        } else { // other than tablet or Portrait
            fragmentTransaction.add(R.id.music_tab_container, musicList).commit();
        }
        // Flushes all commits so the new child exists before this method returns.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Refreshes download state on the top tab list, and in landscape also on the right list. The
     * landscape check is not limited to tablets, but on phones no "MUSIC_RIGHT" list is ever
     * created, so the lookup finds nothing.
     */
    public void refreshMusicFragments() {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.music_tab_container);
        if (fragment != null && fragment instanceof MusicListFragment) {
            MusicListFragment musicList = (MusicListFragment) fragment;
            musicList.refreshDownloadState();
        }

        if (ForDigaApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fragment = getChildFragmentManager().findFragmentByTag("MUSIC_RIGHT");
            if (fragment != null && fragment instanceof MusicListFragment) {
                MusicListFragment musicList = (MusicListFragment) fragment;
                musicList.refreshDownloadState();
            }
        }
    }

    /**
     * When a right list exists, it goes back and is removed, then the left list either stays on
     * the left or moves right. Otherwise the top tab list is popped and the list below has its
     * selection cleared. Either way, the list now on top gets its search state and download state
     * refreshed.
     */
    @Override
    public void goBack() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("MUSIC_RIGHT");

        // 右ペインが存在する場合
        if (fragment != null) {
            MusicListFragment frag = (MusicListFragment) fragment;
            frag.goBack();

            ft.remove(fragment).commit();
            fragmentManager.executePendingTransactions();
            ft = fragmentManager.beginTransaction();

            // The cast requires the top of the tab container to be a MusicListFragment. The lookup
            // returns the most recently added fragment in that container.
            MusicListFragment mainFrag = (MusicListFragment) fragmentManager.findFragmentById(R.id.music_tab_container);
            if (mainFrag != null) {
                String parentId = mainFrag.params.getCategoryKey();

                mainFrag.clearSelection();
                boolean existFlg = false;
                // This needs a selected device with a dlnaDevice. If the left list's category key
                // equals one of the server music menu ids, the left list is top-level and the
                // right pane is only hidden.
                ArrayList<AudioContent> list = DeviceHistory.getSelectedDevice().dlnaDevice.getServerMusicMenu();
                // A null category key skips the loop, which leaves existFlg false, so the left
                // list is moved into the right container.
                for (int i = 0; parentId != null && i < list.size(); i++) {
                    if (parentId.equals(list.get(i).getId())) {
                        existFlg = true;
                        break;
                    }
                }

                if (existFlg) {
                    View rightContainer = getView().findViewById(R.id.music_right_container);
                    if (rightContainer != null && rightContainer.getVisibility() == View.VISIBLE) {
                        rightContainer.setVisibility(View.GONE);
                    }
                } else {
                    // The same remove, flush and re-add sequence used in onNavigate lets one
                    // instance change containers.
                    ft.remove(mainFrag).commit();
                    fragmentManager.executePendingTransactions();

                    ft = fragmentManager.beginTransaction();
                    // move the left pane into the right container
                    ft.replace(R.id.music_right_container, mainFrag, "MUSIC_RIGHT").commit();
                    fragmentManager.executePendingTransactions();
                }
            }

        } else {

            fragment = fragmentManager.findFragmentById(R.id.music_tab_container);
            if (fragment != null) {
                MusicListFragment musicList = (MusicListFragment) fragment;
                // A list whose selected menu is 0 is not removed, so back on it only clears its
                // selection.
                if (musicList.params.getSelectedMenu() != 0) {
                    musicList.goBack();
                    ft.remove(musicList).commit();
                    fragmentManager.executePendingTransactions();
                }

                // The container is looked up again because removing the top list exposes the one
                // below it.
                fragment = fragmentManager.findFragmentById(R.id.music_tab_container);
                if (fragment != null) {
                    MusicListFragment frag = (MusicListFragment) fragment;
                    frag.clearSelection();
                }
            }
        }

        // A non-null search key makes the list show search with that key. A null key hides it.
        fragment = fragmentManager.findFragmentById(R.id.music_tab_container);
        if (fragment != null && fragment instanceof MusicListFragment) {
            MusicListFragment musicList = (MusicListFragment) fragment;
            String key = musicList.getSearchKey();
            musicList.onVisibilityChange(key != null, key);
            musicList.refreshDownloadState();
        }
    }

    /**
     * Only tablets move lists. In landscape, a deeper top tab list moves to the right container
     * and the list beneath it stays on the left. In portrait, the right list is stacked back onto
     * the tab container and the right container is hidden. After that, every device type refreshes
     * the top list and notifies the parent.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        if (stopped) {
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (ForDigaApplication.getInstance().isTablet()) {

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // change from Portrait to Landscape
                Fragment fragment = fragmentManager.findFragmentById(R.id.music_tab_container);
                if (fragment != null) {
                    MusicListFragment musicList = (MusicListFragment) fragment;
                    // An empty list, or a top-level one below, returns early, which also skips the
                    // refresh and onChildCreated at the end.
                    if (musicList.params.getSelectedMenu() == 0) {
                        // Returning early here skips both the refresh of the top list and the
                        // parent notification.
                        return;
                    }
                    String parentId = musicList.params.getCategoryKey();

                    boolean existFlg = false;
                    ArrayList<AudioContent> list = DeviceHistory.getSelectedDevice().dlnaDevice.getServerMusicMenu();
                    for (int i = 0; parentId != null && i < list.size(); i++) {
                        if (parentId.equals(list.get(i).getId())) {
                            existFlg = true;
                            break;
                        }
                    }
                    if (existFlg) {
                        // A top-level list, whose category key is found in the server menu, stays
                        // on the left with no right pane.
                        return;
                    }

                    // re-attach frament
                    ft.remove(musicList).commit();
                    fragmentManager.executePendingTransactions();

                    ft = fragmentManager.beginTransaction();
                    // move the left pane into the right container
                    ft.replace(R.id.music_right_container, musicList, "MUSIC_RIGHT").commit();
                    fragmentManager.executePendingTransactions();

                    View rightContainer = getView().findViewById(R.id.music_right_container);
                    if (rightContainer != null && rightContainer.getVisibility() == View.GONE) {
                        rightContainer.setVisibility(View.VISIBLE);
                    }
                }

            } else { // Portrait
                // The right list is added on top of the tab stack instead of replacing it, so
                // portrait back navigation can still reach the lists beneath.
                Fragment fragment = fragmentManager.findFragmentByTag("MUSIC_RIGHT");
                if (fragment != null) {
                    ft.remove(fragment).commit();
                    fragmentManager.executePendingTransactions();
                    ft = fragmentManager.beginTransaction();
                    // move the right pane into the tab container
                    ft.add(R.id.music_tab_container, fragment).commit();
                    fragmentManager.executePendingTransactions();

                    View rightContainer = getView().findViewById(R.id.music_right_container);
                    if (rightContainer != null && rightContainer.getVisibility() == View.VISIBLE) {
                        rightContainer.setVisibility(View.GONE);
                    }
                }
            }
        }

        Fragment tabFragment = getChildFragmentManager().findFragmentById(R.id.music_tab_container);
        if (tabFragment != null && tabFragment instanceof MusicListFragment) {
            MusicListFragment musicList = (MusicListFragment) tabFragment;
            // Search visibility is applied only when the parent allows this list, but download
            // state is refreshed every time.
            if (isActiveChild(musicList)) {
                String key = musicList.getSearchKey();
                musicList.onVisibilityChange(key != null, key);
            }
            musicList.refreshDownloadState();
        }

        onChildCreated();
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The first list gets this fragment's own arguments and is placed by replace. Its commit
        // is not flushed here, so it attaches asynchronously.
        View view = inflater.inflate(R.layout.fragment_music_root, container, false);

        //child fragment
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment frag = new MusicListFragment();
        frag.setArguments(getArguments());
        ft.replace(R.id.music_tab_container, frag);
        ft.commit();

        // notify parent
        if (getParentFragment() != null) {
            // When this fragment is hosted directly by an activity, there is no parent fragment
            // and the listener stays null.
            attachListener(getParentFragment());
        }

        return view;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {

        // Apart from the super call, this method has no effect in either branch.
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (stopped) {
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    /**
     * Only the top list in the tab container receives the hint, and only when the host is
     * MainActivity. A right-pane list is never updated here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // check whether Activity is MainActivity
        if (getActivity() instanceof MainActivity) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.music_tab_container);
            if (fragment != null && fragment instanceof MusicListFragment) {
                MusicListFragment frag = (MusicListFragment) fragment;
                frag.setUserVisibleHint(isVisibleToUser);
            }
        }
    }

    /**
     * A callback interface that the parent fragment of this fragment may implement.
     */
    public interface MusicRootListener {
        /**
         * Consulted through isActiveChild before search visibility is applied to a list.
         */
        public boolean allowsFragment(Fragment fragment);

        /**
         * Called through onChildCreated, including after every rotation handled while started.
         */
        public void onMusicRootClosed();
    }
}
